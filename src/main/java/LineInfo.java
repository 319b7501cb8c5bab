/**
 * Result of scanning one direction from a cell: runs, gap, blocking.
 */
final class LineInfo {
  public int length = 0;
  public int blocked = 0;
  public int gap = 0;
  public int firstRun = 0;

  public LineInfo(GomokuBoard board) {
  }
}
