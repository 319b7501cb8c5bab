/*
 * Runs one game of five-in-a-row against the computer on a 20 by 20 grid held in GomokuBoard. A
 * single static state number drives both keyPressed, which reacts to input, and paint, which draws
 * the board plus a banner for that state. The run loop wakes roughly every 40 ms to animate the
 * cursor, count the bonus into points and blink the winning line, moving the state on as each
 * finishes. keyPressed handles a full exchange: place the player's stone, test for five, let the
 * AI pick a reply, test again, then test for a draw. startGame and resetGame set level and tokens
 * and return to state 0; most fields are static, so every instance shares them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 盤面描画とゲーム進行を扱う画面。
 */
public final class GameScreen extends GameCanvas implements Runnable
{
	// 現在の状態
	private static int state;

	// キー状態フラグ（ソフトキーはKeyCode利用）
	private static boolean softLeftPressed, softRightPressed;
	/**
	 * Recomputed on every key press and never cleared on release, so they describe the most recent
	 * press only.
	 */
	private static boolean actionPressed, leftPressed, rightPressed, upPressed, downPressed;

	/**
	 * Screen positions of the bottom-bar images, fixed in the constructor relative to the screen
	 * height.
	 */
	private int p2BtnY, p2BtnX, p1BtnY, p1BtnX;

	// AI の探索レベル（startGame で決定）
	private static int level;

	/**
	 * lastTick is when the previous loop iteration finished; animTick is when the last 120 ms
	 * animation step ran.
	 */
	private static long animTick, lastTick;

	private static GomokuBoard board;
	/**
	 * Set to 20 in resetGame; the cursor is clamped to 0..boardDim-1.
	 */
	private static int boardDim;

	private static int targetRow, targetCol;

	// --- ゲーム進行関連 ---
	private static int playerToken, enemyToken;
	/**
	 * turnCount counts stones placed; maxTurns is boardDim squared, 400, and reaching it ends the
	 * game as a draw.
	 */
	private static int turnCount;
	private static int maxTurns;

	// UI制御
	private static int points;
	/**
	 * bonus starts at 900 and is moved into points in state 4; a loss or a draw sets it to 0, so
	 * only a win adds to the score.
	 */
	private static int bonus;

	private int p1IconX, p1IconY;
	private int centerIconY, centerIconX;
	// 勝利ライン点滅用のカウンタ
	private int blinkCount;
	// カーソルを表示するか
	private boolean cursorVisible;

	// 成功判定用の線保持
	private Vector matchCells = new Vector(8);
	/**
	 * Token of the side that made five, or -9999 for a draw.
	 */
	private static int winner;
	private static Image winImage;

	// アニメーション
	private int axisAnimFrame;
	private int boardAnim;

	private int p2IconY, p2IconX;

	public GameScreen()
	{
		// Passing false keeps key events flowing to keyPressed instead of only the polled key
		// state.
		super(false);
		setFullScreenMode(true);
		board = new GomokuBoard();
		centerIconY = GomokuMidlet.screenHeight - 10;
		centerIconX = GomokuMidlet.screenWidth - 17;
		p2IconY = GomokuMidlet.screenHeight - 18;
		p2IconX = 20;
		p1BtnY = GomokuMidlet.screenHeight - 18;
		p1BtnX = 45;

		p2BtnY = GomokuMidlet.screenHeight - 14;
		p2BtnX = 60;
		p1IconY = GomokuMidlet.screenHeight - 14;
		p1IconX = 20;

		axisAnimFrame = 0;
		boardAnim = 0;

		// Starts the shared loader thread if the game images are not ready yet; paint shows a wait
		// message until they are.
		if (!AssetLoader.isGameLoaded())
		{
			Thread thread = new Thread(GomokuMidlet.resources);
			thread.start();
		}

		level = -1;
		lastTick = 0;
		animTick = 0;
	}

	protected final void hideNotify()
	{
		// Hiding the canvas mid-game returns to screen 1; states 7 and 8 are excluded so the
		// high-score flow they start is not interrupted.
		if ((state != 8) && (state != 7))
		{
			GomokuMidlet.showScreen(1);
		}
	}

	public final void run()
	{
		// The loop ends as soon as GomokuMidlet.gameThread points to another thread.
		while (GomokuMidlet.gameThread == Thread.currentThread())
		{
			Thread.yield();
			long now = System.currentTimeMillis();
			// Skips work when less than 40 ms have passed since the last iteration or another
			// displayable is on screen, giving about 25 updates a second.
			if (((now - lastTick) < 40) || (Display.getDisplay(GomokuMidlet.instance).getCurrent() != this))
			{
				continue;
			}

			switch (state)
			{
			case 0:
			case 9:
				repaint();
				break;
			case 1:
				// カーソルのアニメーション
				if ((now - animTick) > 120)
				{
					int target = GomokuBoard.toIndex(targetRow, targetCol);
					int cellValue = board.getCell(target);
					if ((cellValue == 1) || (cellValue == 2))
					{
						axisAnimFrame = 0;
					}
					else if (axisAnimFrame == -1)
					{
						axisAnimFrame = 0;
					}
					else
					{
						axisAnimFrame++;
					}

					// The frame goes 0,1,2, then 3 becomes -1, which paint draws as abs 1, then 0
					// again, so the cursor pulses 0,1,2,1,0; over an occupied cell it stays at 0.
					if (axisAnimFrame == 3)
					{
						axisAnimFrame = -1;
					}
					boardAnim = (boardAnim + 1) % 2;
					animTick = now;
				}
				repaint();
				break;
			case 4:
				// スコアのカウントアップ
				if (bonus >= 5)
				{
					// Moves 5 points per tick: a bonus of 900 takes 180 ticks; a remainder under
					// 5, such as 3, is added at once and the count ends in state 5.
					bonus = bonus - 5;
					points = points + 5;
				}
				else
				{
					points += bonus;
					state = 5;
				}
				repaint();
				break;
			case 10:
				// 勝敗決定後のライン点滅
				if ((now - animTick) > 120)
				{
					// 12 steps of 120 ms make about 1.4 s of blinking before the result state 2.
					blinkCount++;
					animTick = now;
					if (blinkCount >= 12)
					{
						// 結果表示へ
						state = 2; // プレイヤーの勝だったら
						if (winner == playerToken)
						{
							// レベルと手番に応じた勝利画像を読み込む
							int imgno = (level << 1) + ((playerToken == 1) ? 0 : 1);
							// The picture index is level*2 plus 0 when playing token 1 or 1
							// otherwise; for example level 1 as token 2 gives 3, loading e3.png
							// and flagging levelUnlocked[3].
							try
							{
								winImage = null;
								// The board line image is released to make room for the picture;
								// resetGame loads it again.
								AssetLoader.lineImages[0] = null;
								System.gc();
								winImage = Image.createImage("/e" + imgno + ".png");
							}
							catch (Exception e)
							{
							}
							// Settings are written only the first time that level and side are
							// beaten.
							if (!MainCanvas.levelUnlocked[imgno])
							{
								MainCanvas.levelUnlocked[imgno] = true;
								// 保存
								GomokuMidlet.saveSettings();
							}
						}
					}
				}
				repaint();
				break;
			default:
				break;
			}
			// Taken after the work, so the 40 ms gap is measured from the end of this iteration.
			lastTick = System.currentTimeMillis();
			try
			{
				Thread.sleep(5);
			}
			catch (Exception e)
			{
			}
		}
	}

	protected final void keyPressed(int key)
	{
		// Codes are compared by absolute value, so a match holds whichever sign the device
		// reports.
		softLeftPressed = (Math.abs(key) == Math.abs(GomokuMidlet.leftSoftKeyCode));
		softRightPressed = (Math.abs(key) == Math.abs(GomokuMidlet.rightSoftKeyCode));

		if (softLeftPressed || softRightPressed)
		{
			// A soft key press clears every direction and fire flag so it cannot also move the
			// cursor.
			actionPressed = leftPressed = rightPressed = upPressed = downPressed = false;
		}
		else
		{
			actionPressed = ((getGameAction(key) == Canvas.FIRE) || (key == Canvas.KEY_NUM5));
			// Keys 1, 3, 7 and 9 each set two flags for diagonal moves; for example 1 sets both
			// left and up.
			leftPressed = (getGameAction(key) == Canvas.LEFT) || (key == Canvas.KEY_NUM4) || (key == Canvas.KEY_NUM7)
					|| (key == Canvas.KEY_NUM1);
			rightPressed = (getGameAction(key) == Canvas.RIGHT) || (key == Canvas.KEY_NUM6) || (key == Canvas.KEY_NUM9)
					|| (key == Canvas.KEY_NUM3);
			upPressed = (getGameAction(key) == Canvas.UP) || (key == Canvas.KEY_NUM2) || (key == Canvas.KEY_NUM1)
					|| (key == Canvas.KEY_NUM3);
			downPressed = (getGameAction(key) == Canvas.DOWN) || (key == Canvas.KEY_NUM8) || (key == Canvas.KEY_NUM7)
					|| (key == Canvas.KEY_NUM9);
		}

		switch (state)
		{
		case 0:
			if (actionPressed)
			{
				if (AssetLoader.isGameLoaded())
				{
					state = 1;
					// Token 2 means the computer moves first, at index (10,10), which counts as
					// one turn.
					if (playerToken == 2)
					{
						// 敵が先手なら中央に置く
						board.placeStone(GomokuBoard.toIndex(10, 10), enemyToken);
						turnCount++;
					}
					repaint();
					return;
				}
			}
			break;
		case 1:
			if (leftPressed)
			{
				targetCol--;
				if (targetCol < 0)
				{
					targetCol = 0;
				}
			}

			if (rightPressed)
			{
				targetCol++;
				if (targetCol >= boardDim)
				{
					targetCol = boardDim - 1;
				}
			}

			if (upPressed)
			{
				targetRow--;
				if (targetRow < 0)
				{
					targetRow = 0;
				}
			}

			if (downPressed)
			{
				targetRow++;
				if (targetRow >= boardDim)
				{
					targetRow = boardDim - 1;
				}
			}

			if (actionPressed)
			{
				if (board.placeStone(GomokuBoard.toIndex(targetRow, targetCol), playerToken))
				{
					// 直ちにカーソルを消して画面に反映させてから勝利判定
					cursorVisible = false;
					repaint();
					serviceRepaints();

					// 勝利判定
					int target = GomokuBoard.toIndex(targetRow, targetCol);
					if (board.findFiveLine(matchCells, target, playerToken))
					{
						// プレイヤーの勝ち
						GomokuMidlet.sound.playWinTheme();
						SoundManager.vibrate(300);
						winner = playerToken;
						state = 10;
						repaint();
					}
					else
					{
						// 敵の思考（失敗したらレベルを下げて再試行）
						MoveCandidate candidate = board.newMoveResult();
						// Tries chooseMove at the current level and, on each exception, one level
						// lower, down to 0.
						boolean picked = false;
						for (int retry = level; retry >= 0; retry--)
						{
							try
							{
								candidate = board.chooseMove(enemyToken, retry);
								picked = true;
								break;
							}
							catch (Exception ignore)
							{
							}
						}
						// If every level failed, the move falls back to the first index of 484
						// whose cell value is 3.
						if (!picked && (level >= 0))
						{
							for (int i = 0; i < 484; i++)
							{
								if (board.cells[i] == 3)
								{
									candidate.cell = i;
									break;
								}
							}
						}
						// The computer's stone goes on the chosen index without checking
						// placeStone's result.
						board.placeStone(candidate.cell, enemyToken);

						target = candidate.cell;
						if (board.findFiveLine(matchCells, target, enemyToken))
						{
							// 敵の勝ち
							bonus = 0;
							GomokuMidlet.sound.playLoseTheme();
							SoundManager.vibrate(300);
							winner = enemyToken;
							state = 10;
							repaint();
						}
						else
						{
							// 引き分けを判定
							turnCount += 2;
							// Adds 2 for the player's and the computer's stones; at 400 or more
							// the game ends as a draw.
							if (turnCount >= maxTurns)
							{
								bonus = 0;
								SoundManager.vibrate(300);
								winner = -9999;
								state = 10;
								repaint();
							}
						}
					}
					// The cursor reappears after the whole exchange, including when the game has
					// just ended.
					cursorVisible = true;
				}

			}

			if (softRightPressed)
			{
				// The right soft key during play opens the quit prompt, state 9.
				state = 9;
				return;
			}
			break;
		case 2:
			if (actionPressed)
			{
				// A win goes to the win picture (14); a loss or a draw goes to the play-again
				// prompt (13).
				state = (winner == playerToken) ? 14 : 13;
				repaint();
				return;
			}
			break;
		case 3:
			if ((softRightPressed) || (actionPressed))
			{
				state = 4;
				return;
			}
			break;
		case 5:
			if ((softRightPressed) || (actionPressed))
			{
				// The sequence runs level 0 as token 1, level 0 as token 2, level 1 as token 1 and
				// so on, until level 2 as token 2 leads to state 7: six games, matching picture
				// indexes 0 to 5.
				if (playerToken == 1)
				{
					resetGame(level, 1); // 同じレベルで後手
				}
				else if (level < 2)
				{
					resetGame(level + 1, 0); // 次のレベルへ先手で
				}
				else
				{
					state = 7; // 最高レベルを後手まで終えた
					repaint();
				}
				return;
			}
			break;
		case 6:
			if (actionPressed)
			{
				resetGame(level, playerToken);
				return;
			}
			break;
		case 7:
		case 8:
			if (actionPressed)
			{
				// The table is opened for viewing first; if points qualify, the score is added and
				// the table reopened in entry mode.
				GomokuMidlet.instance.openHighScores(false);
				if (GomokuMidlet.highScores.canInsertScore(points))
				{
					GomokuMidlet.highScores.addScore(points);
					GomokuMidlet.instance.openHighScores(true);
					return;
				}
				GomokuMidlet.showScreen(1);
				return;
			}
			break;
		case 9:
			if (softLeftPressed)
			{
				GomokuMidlet.showScreen(1);
			}
			if (softRightPressed)
			{
				state = 1;
			}
			break;
		case 13:
			if (softLeftPressed)
			{
				// startGame zeroes points; passing 1 makes the computer token 1, so the player's
				// side is swapped.
				startGame(level, (playerToken == 1) ? 1 : 0); // 先手後手を入れ替えて同じレベルで再戦
			}
			if (softRightPressed)
			{
				state = 8;
				repaint();
				return;
			}
			break;
		case 14:
			if (actionPressed)
			{
				state = 3;
				repaint();
				return;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Nothing happens on release; the flags stay until the next press overwrites them.
	 */
	protected final void keyReleased(int key)
	{

	}

	public final void paint(Graphics graphics)
	{
		graphics.setFont(GomokuMidlet.font);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, GomokuMidlet.screenWidth, GomokuMidlet.screenHeight);
		if (!AssetLoader.isGameLoaded())
		{
			// データの読み込み中は待機メッセージを表示
			graphics.setColor(0xffffff);
			graphics.drawString(GomokuMidlet.strings.lookup("PLEASE_WAIT"), GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.BASELINE);
			return;
		}

		// The play-again prompt in state 13 is drawn over a black screen with no board.
		if (state != 13)
		{
			boolean blink = (state == 10);
			paintBoardLayer(graphics, blink);
		}

		drawBottomStatus(graphics);

		switch (state)
		{
		case 0:
			UiRenderer.drawBanner(graphics, GomokuMidlet.strings.lookup("PRESS_5"));
			break;
		case 2:
			if (winner == -9999)
			{
				UiRenderer.drawBanner(graphics, GomokuMidlet.strings.lookup("DRAW"));
			}
			else if (winner == playerToken)
			{
				graphics.drawImage(winImage, GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				UiRenderer.drawBanner(graphics, GomokuMidlet.strings.lookup("WIN"));
			}
			else
			{
				UiRenderer.drawBanner(graphics, GomokuMidlet.strings.lookup("LOSE"));
			}
			break;
		case 7:
			UiRenderer.drawBanner(graphics, GomokuMidlet.strings.lookup("GAME_END"));
			break;
		case 8:
			UiRenderer.drawBanner(graphics, GomokuMidlet.strings.lookup("GAME_OVER"));
			break;
		case 6:
			UiRenderer.drawBanner(graphics, GomokuMidlet.strings.lookup("DRAW"));
			break;
		case 9:
			UiRenderer.drawBanner(graphics, GomokuMidlet.strings.lookup("QUIT_TRAINING"));
			UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("YES"), true);
			UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("NO"), false);

			break;
		case 13:
			UiRenderer.drawBanner(graphics, GomokuMidlet.strings.lookup("PLAY_AGAIN"));
			UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("YES"), true);
			UiRenderer.drawSideButton(graphics, GomokuMidlet.strings.lookup("NO"), false);

			break;
		case 14:
			graphics.drawImage(winImage, GomokuMidlet.screenWidth / 2, GomokuMidlet.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			break;
		default:
			break;
		}
	}

	/**
	 * 盤面本体の描画処理。石とカーソル、勝利ラインの点滅を扱う。
	 */
	private void paintBoardLayer(Graphics g, boolean showWin)
	{
		if (AssetLoader.lineImages[0] != null)
		{
			// 盤面の罫線画像
			g.drawImage(AssetLoader.lineImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
		}

		for (int row = 0; row < boardDim; row++)
		{
			for (int col = 0; col < boardDim; col++)
			{
				int stone = board.cells[GomokuBoard.toIndex(row, col)];
				if ((stone == 1) || (stone == 2))
				{
					// During the blink state, stones on the winning line are hidden whenever
					// blinkCount is a multiple of 3, that is at counts 0, 3, 6 and 9.
					if (!showWin || !matchCells.contains(new Integer(GomokuBoard.toIndex(row, col))) || ((blinkCount % 3) != 0))
					{

						AssetLoader.gameSprites[5].setFrame((stone == 1) ? 0 : 1);
						// Grid points are 6 px apart from an origin at (7,15), and the frame is
						// centered by subtracting half its width; for example column 2 gives x =
						// 19 minus half the frame width.
						AssetLoader.gameSprites[5].setPosition(7 + (col * 6) - (AssetLoader.pieceFrameWidth / 2), 15 + (row * 6) - (AssetLoader.pieceFrameWidth / 2));
						AssetLoader.gameSprites[5].paint(g);
					}
				}
			}
		}

		if (cursorVisible)
		{
			AssetLoader.gameSprites[0].setFrame(Math.abs(axisAnimFrame));
			// The same half-width is subtracted for x and y, so the cursor is centered only if its
			// frames are square.
			AssetLoader.gameSprites[0].setPosition(7 + (targetCol * 6) - (AssetLoader.pieceStripWidth / 2), 15 + (targetRow * 6) - (AssetLoader.pieceStripWidth / 2));
			AssetLoader.gameSprites[0].paint(g);
		}
	}

	/**
	 * 画面下部のバーと手番アイコンの描画。
	 */
	private void drawBottomStatus(Graphics g)
	{
		g.drawImage(AssetLoader.gameImages[1], 0, GomokuMidlet.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawImage(AssetLoader.gameImages[2], GomokuMidlet.screenWidth, GomokuMidlet.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

		g.drawImage(AssetLoader.gameImages[8], centerIconX, centerIconY, Graphics.TOP | Graphics.LEFT);

		// Token 1 shows images 6 and 4, token 2 shows images 3 and 7.
		if (playerToken == 1)
		{
			g.drawImage(AssetLoader.gameImages[6], p1IconX, p1IconY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(AssetLoader.gameImages[4], p1BtnX, p1BtnY, Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			g.drawImage(AssetLoader.gameImages[3], p2BtnX, p2BtnY, Graphics.TOP | Graphics.LEFT);
			g.drawImage(AssetLoader.gameImages[7], p2IconX, p2IconY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void startGame(int enterLevel, int enemy)
	{
		points = 0;
		resetGame(enterLevel, enemy);
	}

	/**
	 * points is not touched here, so it builds up over the games chained from states 5 and 6; only
	 * startGame zeroes it.
	 */
	private void resetGame(int enterLevel, int enemy)
	{
		cursorVisible = true;
		level = enterLevel;
		winImage = null;
		System.gc();
		AssetLoader.loadLineImages(0);
		playerToken = 1;
		enemyToken = 2;
		if (enemy == 1)
		{
			playerToken = 2;
			enemyToken = 1;
		}
		board.clear();
		boardDim = 20;
		// The cursor starts at (9,9), just up and left of the center.
		targetRow = (boardDim / 2) - 1;
		targetCol = (boardDim / 2) - 1;
		turnCount = 0;
		maxTurns = (boardDim * boardDim); // 引き分けとなる手数
		bonus = 900;
		blinkCount = 0;
		state = 0;
	}

}
