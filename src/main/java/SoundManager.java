/*
 * Plays MIDI tracks through one shared static Player and vibrates the device. playTrack stops
 * whatever is playing, builds a new player from a resource, registers this object as listener and
 * starts it. The listener rewinds and restarts the track at its end when loopMode is -1, which the
 * menu theme uses, and closes it otherwise; a closed event clears the shared reference. Sound and
 * vibration are each gated by a static flag.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI/BGM制御ユーティリティ。PlayerListenerと共通のplayerを管理する。
 */
public final class SoundManager implements PlayerListener
{
	/** 音声ON/OFF設定 */
	public static boolean soundEnabled;
	/** 音量（0〜100） */
	public static byte volume;

	private static Player player = null;
	private static int loopMode;
	private static final String MENU_THEME = "/m.mid";
	private static final String WIN_THEME = "/w.mid";
	private static final String LOSE_THEME = "/l.mid";

	SoundManager()
	{

	}

	/**
	 * MIDI再生状態が変わったときのコールバック。終端到達時にループ制御を行う。
	 *
	 * @param player 対象プレイヤー
	 * @param event 再生イベント（endOfMedia/stopped/closedなど）
	 * @param eventData 追加情報（未使用）
	 */
	public final void playerUpdate(Player player, String event, Object eventData)
	{

		// Handles events from the current player, plus a stopped event from any player.
		if (player == SoundManager.player || event.compareTo("stopped") == 0)
		{
			if (event.compareTo("endOfMedia") == 0)
			{
				if (loopMode == -1)
				{
					try
					{
						SoundManager.player.setMediaTime(0L);
						setVolume(volume);
						SoundManager.player.start();
					}
					catch (Exception e)
					{
					}
				}
				else
				{
					// One-shot tracks are closed at their end, and the resulting closed event
					// clears the shared reference.
					SoundManager.player.close();
				}
			}
			else if (event.compareTo("stopped") == 0)
			{
				// The player that reported the event is the one closed, which may be an old player
				// replaced by a newer track.
				player.close();
			}
			else if (event.compareTo("closed") == 0)
			{
				SoundManager.player = null;
			}
		}
	}

	/**
	 * 指定リソースのMIDIを読み込み・再生する。
	 *
	 * @param resourcePath 例: "/m.mid"
	 * @param loopFlag -1なら無限ループ、それ以外は1回再生
	 */
	private void playTrack(String resourcePath, int loopFlag)
	{
		if (!soundEnabled)
		{
			return;
		}
		// Stopping the previous player makes it report stopped, and the listener then closes it.
		stopPlayer();
		try
		{
			InputStream bgmStream;
			bgmStream = getClass().getResourceAsStream(resourcePath);
			player = Manager.createPlayer(bgmStream, "audio/midi");
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			setVolume(volume);
			// Set before start so the listener already knows how to handle the end of this track.
			loopMode = loopFlag;
			player.start();
		}
		catch (Throwable e)
		{
			System.out.println(e.toString());
		}
	}

	public static void setVolume(int volumeLevel)
	{
		if (player != null)
		{
			((VolumeControl) player.getControl("VolumeControl")).setLevel(volumeLevel);
		}
	}

	/**
	 * 振動が有効な場合のみ振動を発生させる。
	 *
	 * @param ms 振動時間（ミリ秒）
	 */
	static void vibrate(int ms)
	{
		if (vibrationEnabled)
		{

			try
			{
				Display.getDisplay(GomokuMidlet.instance).vibrate(ms);
			}
			catch (Throwable e)
			{
			}
		}
	}

	static void stopPlayer()
	{
		try
		{
			if (player != null)
			{
				player.stop();
			}
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * 勝利ジングル再生。
	 */
	final void playWinTheme()
	{
		playTrack(WIN_THEME, 1);
	}

	/**
	 * 敗北ジングル再生。
	 */
	final void playLoseTheme()
	{
		playTrack(LOSE_THEME, 1);
	}

	/**
	 * メニューBGM再生（既に再生中なら何もしない）。
	 */
	final void playMenuTheme()
	{
		boolean playing;
		// The menu theme is restarted only when nothing is in the STARTED state, so going back to
		// the menu keeps it playing.
		playing = (player == null) ? false : (player.getState() == Player.STARTED);
		if (!playing)
		{
			playTrack(MENU_THEME, -1);
		}
	}

	/**
	 * Read by vibrate; any failure inside the vibration call is swallowed.
	 */
	static boolean vibrationEnabled;

}
