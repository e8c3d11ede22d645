/*
 * Shows a loading bar that fills over four seconds of wall-clock time, under a random line of text
 * read from /script/load.s. start records the start time and loads the line once per cycle. draw
 * is called each frame: it scales the bar and, once time is up, waits for a key, a state change or
 * story mode before clearing started. From game state 2 it sometimes moves to state 16 with a
 * random shop mode.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 加载场景
 */
public final class LoadingScreen {
	private static LoadingScreen instance = null;
	private int startTime;
	public boolean started = false;
	private static StringBuffer text;

	private LoadingScreen() {
		text = new StringBuffer();
	}

	public static final LoadingScreen getInstance() {
		if (instance == null) {
			instance = new LoadingScreen();
		}
		return instance;
	}

	public final void draw(Graphics g, int y) {
		// Elapsed milliseconds, capped at 4000, set the bar fill. For example, 2000 ms gives 2000
		// * 100 / 4000 = 50 pixels of the 100-pixel outline.
		int timer = (int) (System.currentTimeMillis() - this.startTime);
		int width = 100;
		int height = 4;
		if (timer >= 4000) {
			timer = 4000;
			if (MainGameCanvas.anyKeyHeld || MainGameCanvas.state != 2
					|| MainGameCanvas.storyMode) {
				started = false;
				if (!MainGameCanvas.storyMode && DrawUtil.chance(15) && MainGameCanvas.state == 2) {
					MainGameCanvas.state = 16;
					if (DrawUtil.chance(50)) {
						ShopPanel.setMode(0);
					} else {
						ShopPanel.setMode(1);
					}
				}
			}
			if (MainGameCanvas.state == 16) {
				MainGameCanvas.showMessage(GameData.npcDialogs[ShopPanel.getMode()]);
			}
			DrawUtil.drawImagePart(g, DrawUtil.arrowImage, 229 - MainGameCanvas.animFrame, 309, 33, 0, 11, 11);
			MainGameCanvas.fireHeld = false;
		}
		if ((MainGameCanvas.state == 16 || MainGameCanvas.state == 2)
				&& !MainGameCanvas.storyMode) {
			DrawUtil.drawDialog(g, text.toString(), GameData.loadingCharsPerLine, 10);
		}
		g.setColor(16768815);
		g.fillRoundRect(70, y, timer * width / 4000, height, height, height);
		g.setColor(12846855);
		g.drawRoundRect(70, y, width, height, height, height);
	}

	/**
	 * 加载事件-开始
	 */
	public final void start(boolean loaded) {
		if (started) {
			return;
		}
		// Passing false leaves started clear, so the next start call reloads the text and restarts
		// the timer.
		started = loaded;
		startTime = (int) System.currentTimeMillis();
		// 随机读取加载场景的对话文本
		loadScript(DrawUtil.randomInt(30, true));
	}

	/**
	 * 读取加载场景对话文本
	 */
	private void loadScript(int script) {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/script/load.s"));
		try {
			// readUTF skips entries until it reaches the chosen one. If reading fails before the
			// delete, the old text is kept.
			for (int i = 0; i < script; i++) {
				dis.readUTF();
			}
			text.delete(0, text.length());
			text.append(dis.readUTF());
			dis.close();
		} catch (IOException e) {
			System.out.println("load utf error!");
		}
	}
}
