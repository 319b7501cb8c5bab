/**
 * Uploads one score-table entry in the background. It sets canvas state 3 and validates the typed
 * name and password. Only on a zero result does it store them in the selected row, upload that
 * row, mark the row uploaded on success, save the table and set state 2 if the upload succeeded. A
 * positive result from either step sets state 7, a negative one sets state 6, and the canvas is
 * redrawn in every case.
 */
final class TurnThread extends Thread
{
	private final ScoreEntryCanvas canvas;

	TurnThread(ScoreEntryCanvas canvas)
	{
		this.canvas = canvas;
	}

	public final void run()
	{
		ScoreEntryCanvas.setStateOf(canvas, 3);
		boolean proceed = true;
		int result;
		if ((result = ScoreEntryCanvas.validateAccount(canvas, ScoreEntryCanvas.getNameInput(canvas).toString(), ScoreEntryCanvas.getPassInput(canvas).toString())) != 0)
		{
			proceed = false;
		}
		if (proceed)
		{
			ScoreEntryCanvas.setStateOf(canvas, 5);
			ScoreEntryCanvas.getNames(canvas)[ScoreEntryCanvas.getTableIndex(canvas)][ScoreEntryCanvas.getSelectedRow(canvas)] = ScoreEntryCanvas.getNameInput(canvas).toString();
			ScoreEntryCanvas.getPasswords(canvas)[ScoreEntryCanvas.getTableIndex(canvas)][ScoreEntryCanvas.getSelectedRow(canvas)] = ScoreEntryCanvas.getPassInput(canvas).toString();
			if ((result = ScoreEntryCanvas.uploadEntryOf(canvas, ScoreEntryCanvas.getSelectedRow(canvas))) == 0)
			{
				ScoreEntryCanvas.getUploadedFlags(canvas)[ScoreEntryCanvas.getTableIndex(canvas)][ScoreEntryCanvas.getSelectedRow(canvas)] = true;
			}
			canvas.saveScores();
			if (result == 0)
			{
				ScoreEntryCanvas.setStateOf(canvas, 2);
			}
		}
		if (result > 0)
		{
			ScoreEntryCanvas.setStateOf(canvas, 7);
		}
		else if (result < 0)
		{
			ScoreEntryCanvas.setStateOf(canvas, 6);
		}
		canvas.render();
	}
}
