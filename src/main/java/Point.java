/**
 * Holds a player value and a move count, both starting at zero.
 */
final class Point
{
	public int player = 0;
	public int moves = 0;

	public Point(GomokuBoard board)
	{

	}

}
