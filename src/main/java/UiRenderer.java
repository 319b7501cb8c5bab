/*
 * Shared drawing helpers that build panels, banners and buttons from the AssetLoader board
 * sprites. The 9-frame tile sprite is laid out as a bordered grid and the 3-frame button sprite as
 * a row of left, middle and right pieces, all sized from the widths and heights AssetLoader
 * measured. These need the loader's board group to have finished first, since they read those
 * sprites and sizes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * UI描画ヘルパ。文字列描画やボタン描画を共通化。
 */
public final class UiRenderer
{
	// ボタン行の縦位置をタイル高さ単位で求める
	public static int rowPosition(int row)
	{
		// A remainder of at least a quarter tile rounds up to the next tile; with buttonHeight 12
		// and tileHeight 16, row 1 gives 12 → offset 1, d = 2 → 32, and row 3 gives 36, remainder
		// 4, which is not under 4 → d = 4 → 64.
		int offsets = (((row * AssetLoader.buttonHeight) % AssetLoader.tileHeight) < (AssetLoader.tileHeight / 4)) ? 0 : 1;
		int d = 1 + ((row * AssetLoader.buttonHeight) / AssetLoader.tileHeight) + offsets;
		return d * AssetLoader.tileHeight;
	}

	// タイルを連ねて画面描画（横位置は画面中央に寄せ、xoffset は使わない）
	public static void drawGrid(Graphics graphics, int xoffset, int gridHeight)
	{
		int cols = (GomokuMidlet.screenWidth / AssetLoader.tileWidth);
		// One column is dropped when the width is an exact multiple, so a margin remains; for
		// example 240 / 16 = 15 becomes 14 columns with an 8 px left margin.
		cols -= ((GomokuMidlet.screenWidth % AssetLoader.tileWidth) == 0) ? 1 : 0;
		int rows = (gridHeight / AssetLoader.tileHeight);
		int left = (GomokuMidlet.screenWidth - (cols * AssetLoader.tileWidth)) / 2;
		for (int col = 0; col < cols; col++)
		{
			for (int row = 0; row < rows; row++)
			{
				// Corners use frames 0, 2, 6 and 8, edges 1, 3, 5 and 7, and the inside 4,
				// matching the 3x3 slicing of c0.png; rows start at y = 20.
				if (row == 0)
				{
					if (col == 0)
					{
						AssetLoader.boardSprites[0].setFrame(0);
					}
					else if (col == (cols - 1))
					{
						AssetLoader.boardSprites[0].setFrame(2);
					}
					else
					{
						AssetLoader.boardSprites[0].setFrame(1);
					}
				}
				else if (row == (rows - 1))
				{
					if (col == 0)
					{
						AssetLoader.boardSprites[0].setFrame(6);
					}
					else if (col == (cols - 1))
					{
						AssetLoader.boardSprites[0].setFrame(8);
					}
					else
					{
						AssetLoader.boardSprites[0].setFrame(7);
					}
				}
				else if (col == 0)
				{
					AssetLoader.boardSprites[0].setFrame(3);
				}
				else if (col == (cols - 1))
				{
					AssetLoader.boardSprites[0].setFrame(5);
				}
				else
				{
					AssetLoader.boardSprites[0].setFrame(4);
				}
				AssetLoader.boardSprites[0].setPosition(left + (col * AssetLoader.tileWidth), 20 + (row * AssetLoader.tileHeight));
				AssetLoader.boardSprites[0].paint(graphics);
			}
		}
	}

	// 影付き文字
	public static void drawOutlinedText(Graphics graphics, String str, int pX, int pY, int anchor, boolean isRev)
	{
		// The shadow is drawn first, one pixel down and right, then the text on top; isRev picks
		// the color pair.
		graphics.setColor(isRev ? 0x89c9b8 : 0);
		graphics.drawString(str, pX + 1, pY + 1, anchor);
		graphics.setColor(isRev ? 0 : 0xffd900);
		graphics.drawString(str, pX, pY, anchor);

	}

	// ダイアログ(画面中央)
	public static void drawBanner(Graphics graphics, String msg)
	{
		// Segments are the width in button units plus 1 when exact and 2 otherwise; with 16 px
		// buttons, text 48 px wide gives 4 and 50 px gives 5.
		int tail = GomokuMidlet.font.stringWidth(msg) % AssetLoader.buttonWidth;
		int d = (tail == 0) ? 1 : 2;
		tail = (GomokuMidlet.font.stringWidth(msg) / AssetLoader.buttonWidth) + d;
		int xPos = (GomokuMidlet.screenWidth - (tail * AssetLoader.buttonWidth)) / 2;
		int yPos = (GomokuMidlet.screenHeight - AssetLoader.buttonHeight) / 2;
		for (int i = 0; i < tail; i++)
		{
			if (i == 0)
			{
				AssetLoader.boardSprites[1].setFrame(0);
			}
			else if (i == (tail - 1))
			{
				AssetLoader.boardSprites[1].setFrame(2);
			}
			else
			{
				AssetLoader.boardSprites[1].setFrame(1);
			}
			AssetLoader.boardSprites[1].setPosition(xPos + (i * AssetLoader.buttonWidth), yPos);
			AssetLoader.boardSprites[1].paint(graphics);
		}
		// The text is centered on the segment row horizontally and inside the button height
		// vertically.
		drawOutlinedText(graphics, msg, xPos + (tail * AssetLoader.buttonWidth) / 2, yPos + (AssetLoader.buttonHeight - GomokuMidlet.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, true);

	}

	// 画面下端の左右ボタン（YES/NOなど）
	public static void drawSideButton(Graphics graphics, String str, boolean leftJust)
	{
		// At least 3 segments, so a short word still gets both ends and a middle piece.
		int cnt = GomokuMidlet.font.stringWidth(str) / AssetLoader.buttonWidth;
		cnt += 1;
		if (cnt < 3)
		{
			cnt = 3;
		}
		int xPos;
		if (leftJust)
		{
			xPos = 2;
		}
		else
		{
			// The right-hand button ends 2 px from the right edge; both sit 2 px above the bottom.
			xPos = ((GomokuMidlet.screenWidth) - (cnt * AssetLoader.buttonWidth) - 2);
		}
		int yPos = GomokuMidlet.screenHeight - AssetLoader.buttonHeight - 2;

		for (int i = 0; i < cnt; i++)
		{
			if (i == 0)
			{
				AssetLoader.boardSprites[1].setFrame(0);
			}
			else if (i == (cnt - 1))
			{
				AssetLoader.boardSprites[1].setFrame(2);
			}
			else
			{
				AssetLoader.boardSprites[1].setFrame(1);
			}
			AssetLoader.boardSprites[1].setPosition(xPos + (i * AssetLoader.buttonWidth), yPos);
			AssetLoader.boardSprites[1].paint(graphics);
		}
		drawOutlinedText(graphics, str, xPos + (cnt * AssetLoader.buttonWidth) / 2, yPos + (AssetLoader.buttonHeight - GomokuMidlet.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP, true);

	}

}
