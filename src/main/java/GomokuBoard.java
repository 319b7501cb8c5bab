/*
 * Plays Gomoku on a 20 by 20 grid stored with a one-cell border inside a 22-wide array, and picks
 * moves for the computer. placeStone puts down a stone, marks empty cells within two steps as
 * candidates (3) and rescores nearby candidates for both players into the two score planes.
 * chooseMove and evaluateMove rank moves by reading only those candidate marks and planes. Search
 * is negamax over copies of the board: inner levels try the score table's first ten entries with
 * narrow windows, and leaves play out forcing moves greedily. clear must run before the first
 * placement, because every line scan stops only at the border value 4.
 */
import java.util.Vector;

public final class GomokuBoard {
  // 0..483: board (0 empty, 1/2 stones, 3 candidate, 4 border),
  // 484..967: candidate scores for player 1, 968..1451: for player 2
  public int[] cells;

  /**
   * Step offsets for the eight neighbours on the 22-wide grid: up-left, up, up-right, left, right,
   * down-left, down, down-right.
   */
  private int[] directions;
  private static int[][][] patternScores;
  /**
   * Last search score per player, indexed by player number 1 or 2 with index 0 unused; chooseMove
   * centres its next aspiration window on it.
   */
  private int[] bestScores;

  public final MoveCandidate newMoveResult() {
    return new MoveCandidate(this);
  }

  public GomokuBoard() {
    directions = new int[] {-23, -22, -21, -1, 1, 21, 22, 23};
    bestScores = new int[] {0, 0, 0};
    cells = new int[1452];
  }

  /**
   * Copies the board and both score planes; bestScores is not copied.
   */
  private GomokuBoard copy() {
    GomokuBoard g = new GomokuBoard();

    for (int i = 0; i < 1452; i++) {
      g.cells[i] = this.cells[i];
    }

    return g;
  }

  public final void clear() {
    for (int i = 0; i < 1452; i++) {
      this.cells[i] = 0;
    }

    for (int i = 0; i < 22; i++) {
      for (int j = 0; j < 22; j++) {
        this.cells[i * 22 + j] = 0;
      }
    }

    // Columns 0 and 21 of each row become border, so horizontal and diagonal walks stop before
    // wrapping into the next row.
    for (int i = 0; i < 22; i++) {
      this.cells[i * 22] = 4;
      this.cells[(i + 1) * 22 - 1] = 4;
    }

    // Rows 0 and 21 become border; with the columns this frames indices 23..460, matching toIndex
    // for rows and columns 0..19.
    for (int i = 0; i < 22; i++) {
      this.cells[i] = 4;
      this.cells[483 - i] = 4;
    }
  }

  /**
   * Counts the player's stones running out from pos both ways along dir, not counting pos itself;
   * four or more means a stone at pos completes five. Each walk ends at the first non-matching
   * cell, which the border guarantees.
   */
  private boolean isFiveInLine(int pos, int dir, int player) {
    int j = 1;
    int k = 0;

    while (cells[pos + j * dir] == player) {
      j++;
      k++;
    }

    j = 1;

    while (cells[pos - j * dir] == player) {
      j++;
      k++;
    }

    if (k >= 4) {
      return true;
    }

    return false;
  }

  /**
   * Checks the four axes; each opposite direction is covered because isFiveInLine walks both ways.
   */
  private boolean makesFiveAt(int pos, int player) {
    if (isFiveInLine(pos, 21, player)) {
      return true;
    }

    if (isFiveInLine(pos, 22, player)) {
      return true;
    }

    if (isFiveInLine(pos, 23, player)) {
      return true;
    }

    if (isFiveInLine(pos, 1, player)) {
      return true;
    }

    return false;
  }

  /**
   * Same walk as isFiveInLine, but records each stone's index and then pos itself into v.
   */
  private boolean collectFiveInLine(Vector v, int pos, int dir, int player) {
    int j = 1;
    int k = 0;

    while (cells[pos + j * dir] == player) {
      v.addElement(new Integer(pos + j * dir));
      j++;
      k++;
    }

    j = 1;

    while (cells[pos - j * dir] == player) {
      v.addElement(new Integer(pos - j * dir));
      j++;
      k++;
    }

    v.addElement(new Integer(pos));

    if (k >= 4) {
      return true;
    }

    return false;
  }

  /**
   * v is emptied before each axis, so on true it holds exactly the winning axis's stones including
   * pos, e.g. five indices for a plain five.
   */
  public final boolean findFiveLine(Vector v, int pos, int player) {
    v.removeAllElements();

    if (collectFiveInLine(v, pos, 21, player)) {
      return true;
    }

    v.removeAllElements();

    if (collectFiveInLine(v, pos, 22, player)) {
      return true;
    }

    v.removeAllElements();

    if (collectFiveInLine(v, pos, 23, player)) {
      return true;
    }

    v.removeAllElements();

    if (collectFiveInLine(v, pos, 1, player)) {
      return true;
    }

    return false;
  }

  /**
   * Accepts only empty or candidate cells inside the array; border cells, stones and out-of-range
   * indices return false with nothing changed.
   */
  public final boolean placeStone(int pos, int player) {
    if (pos < 0 || pos >= 484) {
      return false;
    } else if (cells[pos] == 4) {
      return false;
    } else if (cells[pos] != 3 && cells[pos] != 0) {
      return false;
    } else {
      cells[pos] = player;

      // Marks empty cells one or two steps away in all eight directions as candidates; stones and
      // existing candidates are left as they are.
      for (int i = 0; i < 8; i++) {
        for (int j = 1; j <= 2; j++) {
          int target;

          if ((target = pos + directions[i] * j) >= 0 && target < 484 && cells[target] == 0) {
            cells[target] = 3;
          }
        }

      }

      // Rescores player 1's plane for candidates up to five steps along each ray, the reach of any
      // line the new stone can join; a border ends the ray.
      for (int i = 0; i < 8; i++) {
        for (int j = 1; j <= 5; j++) {
          int target;

          if ((target = pos + directions[i] * j) < 0 || target >= 484) {
            continue;
          }

          int cell;

          if ((cell = cells[target]) == 3) {
            int score = scorePosition(target, 1);
            cells[target + 484] = score;
          }

          if (cell == 4) {
            break;
          }
        }

      }

      // Same pass for player 2, since the stone changes both the attacking and the blocking value
      // of nearby cells.
      for (int i = 0; i < 8; i++) {
        for (int j = 1; j <= 5; j++) {
          int target;

          if ((target = pos + directions[i] * j) < 0 || target >= 484) {
            continue;
          }

          int cell;

          if ((cell = cells[target]) == 3) {
            int score = scorePosition(target, 2);
            cells[target + 968] = score;
          }

          if (cell == 4) {
            break;
          }
        }

      }

      return true;
    }
  }

  /**
   * Scans from pos along dir: firstRun is the unbroken run of the player's stones, length adds a
   * second run found after a single empty or candidate cell, and blocked marks a run ending on the
   * border or an opponent. Example for pos then X X . X O: firstRun 2, gap 1, length 3, blocked 1.
   */
  private void fillLineInfo(int pos, int dir, int player, LineInfo li) {
    li.gap = 0;
    li.blocked = 0;
    int opp = opponent(player);
    int j = 0;

    int i;

    do {
      j++;
    } while ((i = cells[pos + j * dir]) == player);

    li.firstRun = j - 1;
    li.length = j - 1;

    // No adjacent stone: blocked stays 0 even when the next cell is an opponent.
    if (li.length == 0) {
      return;
    }

    if (i == 4 || i == opp) {
      li.blocked = 1;
      return;
    }

    int k;

    if ((k = cells[pos + (j + 1) * dir]) == player) {
      li.gap = 1;

      do {
        j++;
      } while ((i = cells[pos + j * dir]) == player);

      if (i == 4 || i == opp) {
        li.blocked = 1;
      }

      li.length = j - 2;
    }
  }

  /**
   * Joins both half-lines through pos, pos excluded, and looks up patternScores. Example: two
   * stones one way ending on an opponent plus one open stone the other way gives length 3, gaps 0,
   * blocked 1, scoring 80.
   */
  private int scoreLine(int pos, int dir, int player) {
    LineInfo infoAlpha = new LineInfo(this);
    fillLineInfo(pos, dir, player, infoAlpha);
    int blocked = infoAlpha.blocked;
    int gaps = infoAlpha.gap;
    int length = infoAlpha.length;
    int firstRun = infoAlpha.firstRun;
    LineInfo infoBeta = new LineInfo(this);
    fillLineInfo(pos, -dir, player, infoBeta);
    blocked += infoBeta.blocked;
    gaps += infoBeta.gap;
    length += infoBeta.length;
    firstRun += infoBeta.firstRun;

    // Four unbroken stones around pos mean a stone there makes five.
    if (firstRun >= 4) {
      return 16384;
    }

    if (length > 4) {
      length = 4;
    }

    // Both ends closed: the line keeps value only if stones plus gaps reach four, and then counts
    // as singly blocked to fit the table.
    if (blocked == 2) {
      if (length + gaps < 4) {
        length = 0;
      }

      blocked = 1;
    }

    // Gaps on both sides are treated as one gap with two fewer stones, e.g. length 3 becomes 1.
    if (gaps == 2) {
      length -= 2;

      if (length < 0) {
        length = 0;
      }

      gaps = 1;
    }

    return patternScores[length][gaps][blocked];
  }

  /**
   * Sums the four axes and rewards crossings: two or more lines scoring at least 10 multiply the
   * total by 3/2, and three or more with a total under 80 double it again. Example: three lines of
   * 10 give 30, then 45, then 90. The result is capped at 16384.
   */
  private int scorePosition(int pos, int player) {
    int total = 0;
    int strongLines = 0;
    int lineScore = scoreLine(pos, 23, player);
    total += lineScore;

    if (lineScore >= 10) {
      strongLines++;
    }

    lineScore = scoreLine(pos, 21, player);
    total += lineScore;

    if (lineScore >= 10) {
      strongLines++;
    }

    lineScore = scoreLine(pos, 22, player);
    total += lineScore;

    if (lineScore >= 10) {
      strongLines++;
    }

    lineScore = scoreLine(pos, 1, player);
    total += lineScore;

    if (lineScore >= 10) {
      strongLines++;
    }

    if (strongLines > 1) {
      total = total * 3 / 2;
    }

    if (strongLines > 2 && total < 80) {
      total <<= 1;
    }

    if (total >= 16384) {
      total = 16384;
    }

    return total;
  }

  /**
   * Plain four-axis sum without the crossing bonuses; the leaf playout uses it to measure threats.
   */
  private int sumScores(int pos, int player) {
    int total = 0;
    int lineScore = 0;
    lineScore = scoreLine(pos, 23, player);
    total += lineScore;
    lineScore = scoreLine(pos, 22, player);
    total += lineScore;
    lineScore = scoreLine(pos, 21, player);
    total += lineScore;
    lineScore = scoreLine(pos, 1, player);
    total += lineScore;
    if (total >= 16384) {
      total = 16384;
    }
    return total;
  }

  /**
   * Ranks candidates by own score plus half the opponent's, so blocking weighs half as much as
   * attacking, capped at 16384; ties keep the lowest index, and with no candidates score stays -1.
   * Example: own 80, other 400 gives 280.
   */
  private MoveCandidate findBestCell(int player) {
    int ownOffset;
    int otherOffset;
    if (player == 1) {
      ownOffset = 484;
      otherOffset = 968;
    }
    else {
      ownOffset = 968;
      otherOffset = 484;
    }
    MoveCandidate result = new MoveCandidate(this);
    result.score = -1;
    for (int cell = 0; cell < 484; cell++) {
      if (cells[cell] != 3) {
        continue;
      }
      int score;
      if ((score = (cells[ownOffset + cell] + ((cells[otherOffset + cell] << 1) / 4))) > 16384) {
        score = 16384;
      }
      if (score > result.score) {
        result.score = score;
        result.cell = cell;
      }
    }
    return result;
  }

  /**
   * Negamax step: result receives a cell and a score from player's point of view, with alpha and
   * beta bounding the score worth finding.
   */
  private void evaluateMove(int player, MoveCandidate result, int depth, int alpha, int beta) {
    result.copyFrom(findBestCell(player));
    // An immediate five returns at once with findBestCell's choice and score.
    if (makesFiveAt(result.cell, player)) {
      return;
    }
    if (depth == 0) {
      // leaf: play out forcing moves greedily on a copy of the board
      int rootPlayer = player;
      GomokuBoard board = copy();
      Point point = new Point(this);
      point.player = 0;
      point.moves = 0;
      MoveCandidate candidate = new MoveCandidate(board);
      point.player = rootPlayer;
      point.moves = 0;
      candidate.copyFrom(board.findBestCell(point.player));
      boolean flag = false;
      int outcome = 0;
      // A round stops on a best score under 90, on a first-move 16384 counted as a win, or when
      // the combined threat (own sum plus half the opponent's) is 62 or less; otherwise the threat
      // is played, or a five ends the playout as a win or loss for rootPlayer.
      do {
        if (candidate.score < 90) {
          outcome = 0;
          flag = true;
        } else if (point.moves == 0 && candidate.score == 16384) {
          outcome = 1;
          flag = true;
        } else {
          int threat = board.sumScores(candidate.cell, opponent(point.player));
          threat /= 2;
          threat += board.sumScores(candidate.cell, point.player);
          if (threat > 62) {
            point.moves++;
            if (board.makesFiveAt(candidate.cell, point.player)) {
              flag = true;
              outcome = point.player == rootPlayer ? 1 : -1;
            } else {
              board.placeStone(candidate.cell, point.player);
              point.player = opponent(point.player);
              candidate.copyFrom(board.findBestCell(point.player));
            }
          } else {
            flag = true;
            outcome = 0;
          }
        }
      } while (!flag);
      // Win or loss: moves 0 gives 16384, otherwise 1400 minus 50 per forcing move with moves
      // capped at 12, so a win after 3 moves scores 1250 and a loss after 4 scores -1200.
      if (outcome != 0) {
        int score;
        if (point.moves == 0) {
          score = 16384;
        }
        else {
          if (point.moves > 12) {
            point.moves = 12;
          }
          score = 1400;
          for (; point.moves != 0; point.moves--) {
            score -= 50;
          }
          score *= outcome;
        }
        result.score = score;
        return;
      }
      // Quiet end: evaluates for the side to move by summing own minus opponent score over all
      // candidates plus the best own score, then flips the sign if that side is not rootPlayer.
      int lastPlayer = point.player;
      int ownOffset;
      int otherOffset;
      if (lastPlayer == 1) {
        ownOffset = 484;
        otherOffset = 968;
      } else {
        ownOffset = 968;
        otherOffset = 484;
      }
      int total = 0;
      int best = -5000;
      for (int i = 0; i < 484; i++) {
        if (board.cells[i] != 3) {
          continue;
        }
        int own = board.cells[ownOffset + i];
        total += own - board.cells[otherOffset + i];
        if (own > best) {
          best = own;
        }
      }

      if ((total += best) > 16384) {
        total = 16384;
      }
      if (total < -16384) {
        total = -16384;
      }
      result.score = point.player == rootPlayer ? total : -total;
    } else {
      // Fills the table with every candidate, scored by the same formula as findBestCell.
      ScoreTable table = new ScoreTable(this);
      MoveCandidate currCand = new MoveCandidate(this);
      table.resetEntries();
      MoveCandidate candidate1 = new MoveCandidate(this);
      int ownOffset;
      int otherOffset;
      if (player == 1) {
        ownOffset = 484;
        otherOffset = 968;
      } else {
        ownOffset = 968;
        otherOffset = 484;
      }
      for (int i = 0; i < 484; i++) {
        if (cells[i] != 3) {
          continue;
        }
        candidate1.cell = i;
        candidate1.score = cells[ownOffset + i] + ((cells[otherOffset + i] << 1) / 4);
        if (candidate1.score > 16384) {
          candidate1.score = 16384;
        }
        table.insertScore(candidate1);
      }

      int opp = opponent(player);
      // The first table entry is searched with the window negated and swapped, as negamax
      // requires.
      GomokuBoard child = copy();
      child.placeStone(table.entries[0].cell, player);
      child.evaluateMove(opp, currCand, depth - 1, -beta, -alpha);
      int score = -currCand.score;
      result.score = score;
      result.cell = table.entries[0].cell;
      // A first score above beta or a win leaves nothing to gain from the remaining entries.
      if (score <= beta && score < 16384) {
        if (score > alpha) {
          alpha = score;
        }
        // Entries 1..9 get a zero-width probe at -alpha, and only a probe beating alpha is
        // searched again with the full window. child can be reused because evaluateMove only
        // places stones on copies.
        for (int i = 1; i < 10; i++) {
          child = copy();
          child.placeStone(table.entries[i].cell, player);
          int windowAlpha = -alpha;
          int windowBeta = -alpha;
          child.evaluateMove(opp, currCand, depth - 1, windowAlpha, windowBeta);
          score = -currCand.score;
          if (score > result.score) {
            result.score = score;
            result.cell = table.entries[i].cell;
          }
          if (score > alpha) {
            if (score > beta) {
              break;
            }
            if (score >= 16384) {
              break;
            }
            child.evaluateMove(opp, currCand, depth - 1, -beta, -alpha);
            score = -currCand.score;
            if (score > alpha) {
              alpha = score;
            }
            if (score > result.score) {
              result.score = score;
              result.cell = table.entries[i].cell;
            }
            if (score > beta) {
              break;
            }
            if (score >= 16384) {
              break;
            }
          }
        }

      }
    }
  }

  /**
   * An own five is played first; otherwise a cell where the opponent would make five is blocked;
   * both return score 9999 without searching.
   */
  public final MoveCandidate chooseMove(int player, int lookAhead) {
    MoveCandidate result = new MoveCandidate(this);
    boolean makesFiveFlag = false;
    int i = 0;
    while (i < 484) {
      if (cells[i] == 3 && makesFiveAt(i, player)) {
        result.cell = i;
        makesFiveFlag = true;
        break;
      }
      i++;
    }
    if (!makesFiveFlag) {
      i = 0;
      while (i < 484) {
        if (cells[i] == 3 && makesFiveAt(i, opponent(player))) {
          result.cell = i;
          makesFiveFlag = true;
          break;
        }
        i++;
      }
    }
    if (makesFiveFlag) {
      result.score = 9999;
      return result;
    }
    // Aspiration window of width 100 around this player's last score.
    int alpha = bestScores[player] - 50;
    int beta = bestScores[player] + 50;
    int score = 0;
    do {
      if (alpha == beta || score >= 16384) {
        break;
      }
      // i holds the current width; a miss re-searches with a window twice as wide starting at the
      // failed score, e.g. last 300, window 250..350, result 500 gives 500..700. A hit collapses
      // the window, which ends the loop.
      i = beta - alpha;
      evaluateMove(player, result, lookAhead, alpha, beta);
      score = result.score;
      if (score > beta) { // failed high
        alpha = score;
        beta = score + (i << 1);
      }
      else if (score < alpha) { // failed low
        beta = score;
        alpha = score - (i << 1);
      }
      else { // within bounds
        alpha = score;
        beta = score;
      }
    }
    while (true);
    bestScores[player] = score;
    return result;
  }

  /**
   * Any value other than 1 maps to 1.
   */
  private static int opponent(int player) {
    if (player == 1) {
      return 2;
    } else {
      return 1;
    }
  }

  /**
   * Shifts zero-based row and column past the border, e.g. (0, 0) gives 23.
   */
  public static int toIndex(int row, int column) {
    return (row + 1) * 22 + (column + 1);
  }

  /**
   * Returns -1 for indices past the end of the score planes.
   */
  public final int getCell(int index) {
    if (index >= cells.length) {
      return -1;
    }

    return cells[index];
  }

  static {
    // Indexed [stones 0..4][gap 0/1][blocked 0/1]; e.g. an open four with no gap scores 1024, with
    // a gap 80, an open three 400, a blocked three 80.
    patternScores = new int[5][2][2];
    patternScores[0][0][0] = 0;
    patternScores[0][0][1] = 0;
    patternScores[0][1][0] = 0;
    patternScores[0][1][1] = 0;
    patternScores[1][0][0] = 10;
    patternScores[1][0][1] = 2;
    patternScores[1][1][0] = 8;
    patternScores[1][1][1] = 0;
    patternScores[2][0][0] = 42;
    patternScores[2][0][1] = 10;
    patternScores[2][1][0] = 42;
    patternScores[2][1][1] = 8;
    patternScores[3][0][0] = 400;
    patternScores[3][0][1] = 80;
    patternScores[3][1][0] = 120;
    patternScores[3][1][1] = 80;
    patternScores[4][0][0] = 1024;
    patternScores[4][0][1] = 1024;
    patternScores[4][1][0] = 80;
    patternScores[4][1][1] = 80;
  }
}
