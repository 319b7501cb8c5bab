/**
 * 指し手1つぶんの評価情報。インデックスと優先度を保持する。
 */
public final class MoveCandidate
{
	/**
	 * Ranking value of the move; copyFrom copies it along with cell.
	 */
	int score;
	/**
	 * Board index of the move; GameScreen places the computer's stone here.
	 */
	int cell;

	public MoveCandidate(GomokuBoard board)
	{
	}

	/**
	 * 指し手候補のコピー。
	 */
	final void copyFrom(MoveCandidate other)
	{
		cell = other.cell;
		score = other.score;
	}
}
