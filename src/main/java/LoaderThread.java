/**
 * Runs in the background: syncs the scores into the canvas, saves them, sets the canvas to state 2
 * and redraws it.
 */
final class LoaderThread extends Thread
{

	private final ScoreEntryCanvas canvas;

	LoaderThread(ScoreEntryCanvas canvas)
	{
		this.canvas = canvas;
	}

	public final void run()
	{
		ScoreEntryCanvas.syncScores(canvas);
		canvas.saveScores();
		ScoreEntryCanvas.setStateOf(canvas, 2);
		canvas.render();
	}
}
