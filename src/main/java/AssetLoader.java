/*
 * Loads the game's PNG images into shared static arrays and cuts some of them into Sprite frames,
 * on a background thread, for the other screens to read. run() loads the board textures first and
 * measures their frame sizes, then the menu group, then the game group. Each group has a static
 * flag, so a later run skips any group that already finished, and screens poll
 * isMenuLoaded/isGameLoaded before drawing. loadBackground and loadLineImages are called on their
 * own and replace one image. A failed load is logged and leaves null in its slot.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * ゲームで利用する画像リソースをバックグラウンドでロードするスレッド。
 */
public final class AssetLoader implements Runnable
{
	/** 背景画像 */
	public static Image background;

	/** メニュー用の画像集合 */
	public static Image[] menuImages = new Image[6];
	/** 盤面描画に使う画像 */
	public static Image[] gameImages = new Image[9];
	/** タイル等のテクスチャ画像 */
	private static Image[] boardImages = new Image[2];
	/** 盤面罫線の画像 */
	public static Image[] lineImages = new Image[1];
	/** メニュー用スプライト */
	public static Sprite[] menuSprites = new Sprite[6];
	/** ゲーム内アニメーションのスプライト群 */
	public static Sprite[] gameSprites = new Sprite[9];
	/** 盤面テクスチャの切り出しスプライト */
	public static Sprite[] boardSprites = new Sprite[2];
	/** 1回限りの初期化フラグ */
	private static boolean spritesLoaded;
	/**
	 * Set only at the end of loadMenuImages/loadGameImages, so true means the images, sprites and
	 * measured sizes of that group are all in place.
	 */
	private static boolean menuLoaded;
	private static boolean gameLoaded;

	/**
	 * Width of one frame of gameSprites[5], which is g5.png split into 2 columns; GameScreen
	 * subtracts half of it to center a stone on a grid point.
	 */
	public static int pieceFrameWidth;
	public static int buttonHeight;
	public static int tileHeight;

	/**
	 * Width of one of the 3x3 frames of c0.png; for example a 48 px wide image gives 16.
	 */
	public static int tileWidth;
	public static int buttonWidth;
	public static int pieceStripWidth;

	public static int menuHeight;

	public AssetLoader()
	{
		// The flags are static, so building a new loader makes its next run reload every group.
		spritesLoaded = false;
		menuLoaded = false;
		gameLoaded = false;
	}

	public final void run()
	{
		if (!spritesLoaded)
		{
			// 盤面タイル画像のロード
			for (int i = 0; i < AssetLoader.boardImages.length; i++)
			{
				AssetLoader.boardImages[i] = AssetLoader.loadImage("/c" + i + ".png");
				// Yielding between files lets the UI thread run while a slow decode is in
				// progress.
				Thread.yield();
			}
			// c0 becomes nine frames (3 by 3) that UiRenderer.drawGrid picks as corners, edges and
			// center; c1 becomes three frames (left, middle, right) for banners and buttons.
			AssetLoader.boardSprites[0] = AssetLoader.createSprite(AssetLoader.boardImages[0], 3, 3);
			AssetLoader.boardSprites[1] = AssetLoader.createSprite(AssetLoader.boardImages[1], 3, 1);
			AssetLoader.tileWidth = AssetLoader.boardSprites[0].getWidth();
			AssetLoader.tileHeight = AssetLoader.boardSprites[0].getHeight();

			AssetLoader.buttonWidth = AssetLoader.boardSprites[1].getWidth();
			AssetLoader.buttonHeight = AssetLoader.boardSprites[1].getHeight();
			spritesLoaded = true;
		}

		if (!menuLoaded)
		{
			AssetLoader.loadMenuImages();
		}
		if (!gameLoaded)
		{
			AssetLoader.loadGameImages();
		}
	}

	private static Image loadImage(String filename)
	{
		Image resImage = null;
		// Garbage is collected before and after each decode so old images can be freed while the
		// new one is allocated.
		System.gc();
		try
		{
			// イメージを作成します。
			resImage = Image.createImage(filename);

		}
		catch (Throwable e)
		{
			// Any Throwable, including running out of memory, is only logged, and the caller gets
			// null.
			System.out.println(e.toString());
		}
		System.gc();
		return resImage;
	}

	private static Sprite createSprite(Image resImage, int slicesX, int slicesY)
	{
		Sprite spt = null;
		try
		{
			// Frame size is the integer quotient; if the image is not an exact multiple of it, or
			// the image is null, the exception is caught, logged, and null is returned.
			int w = resImage.getWidth() / slicesX;
			int h = resImage.getHeight() / slicesY;

			spt = new Sprite(resImage, w, h);
		}
		catch (Exception e)
		{
			System.out.println("createSprite failed : " + e.toString());
			System.out.println("resImage : " + resImage);
			System.out.println("slicesX : " + slicesX);
			System.out.println("slicesY : " + slicesY);
		}

		return spt;
	}

	public static void loadBackground(byte type)
	{
		// The old background is dropped and collected first, so the old and new images are not
		// held at the same time; a type other than 0 to 2 leaves background null.
		if (background != null)
		{
			background = null;
			System.gc();
		}
		switch (type)
		{
		case 0:
			background = AssetLoader.loadImage("/l.png");
			break;
		case 1:
			background = AssetLoader.loadImage("/p.png");
			break;
		case 2:
			background = AssetLoader.loadImage("/s.png");
			break;
		}
	}

	private static void loadMenuImages()
	{
		for (int i = 0; i < AssetLoader.menuImages.length; i++)
		{
			AssetLoader.menuImages[i] = AssetLoader.loadImage("/m" + i + ".png");
			Thread.yield();
		}
		// Only menuImages[5] is sliced, into 4 frames side by side; menuHeight is the height of
		// one frame.
		AssetLoader.menuSprites[5] = AssetLoader.createSprite(AssetLoader.menuImages[5], 4, 1);
		AssetLoader.menuHeight = AssetLoader.menuSprites[5].getHeight();
		menuLoaded = true;
	}

	public static boolean isMenuLoaded()
	{
		return menuLoaded;
	}

	private static void loadGameImages()
	{
		for (int i = 0; i < AssetLoader.gameImages.length; i++)
		{
			AssetLoader.gameImages[i] = AssetLoader.loadImage("/g" + i + ".png");
			Thread.yield();
		}
		// gameSprites[0] gets 3 frames and is drawn as the board cursor; gameSprites[5] gets 2
		// frames, frame 0 for stone value 1 and frame 1 for value 2.
		AssetLoader.gameSprites[0] = AssetLoader.createSprite(AssetLoader.gameImages[0], 3, 1);
		AssetLoader.gameSprites[5] = AssetLoader.createSprite(AssetLoader.gameImages[5], 2, 1);
		AssetLoader.pieceFrameWidth = AssetLoader.gameSprites[5].getWidth();
		AssetLoader.pieceStripWidth = AssetLoader.gameSprites[0].getWidth();
		gameLoaded = true;
	}

	public static boolean isGameLoaded()
	{
		return gameLoaded;
	}

	// 引数に関わらず常に同じ罫線画像を読み込む
	public static void loadLineImages(int index)
	{
		// GameScreen clears lineImages[0] before loading a win picture, and resetGame calls this
		// to put it back.
		for (int i = 0; i < AssetLoader.lineImages.length; i++)
		{
			AssetLoader.lineImages[0] = AssetLoader.loadImage("/l0_0.png");
			Thread.yield();
		}
	}

}
