/*
 * Static helpers for a 240x320 screen. They lay out text at a fixed number of characters per line,
 * draw slices of sprite sheets and digit strips, compute stat and reward formulas, produce random
 * numbers, and load images from resources or from offsets inside packed bin files. The images in
 * the static fields load when the class initialises, so arrowImage needs GameData.binFiles and
 * binOffsets to be ready first. scrollOffset is state shared by every caller of
 * drawScrollableText; resetScroll clears it before new text is shown.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class DrawUtil
{
	private DrawUtil()
	{
	}

	/**
	 * One generator shared by randomInt and chance.
	 */
	private static Random random = new Random();
	private static Image buttonImage = loadImage("/tool/yes_no.png");
	private static Image numberImage = loadImage("/tool/bloodnum.png");
	// 滚动箭头图片
	public static Image arrowImage = loadBinaryImage(GameData.binFiles[1],
			GameData.binOffsets[3]);
	private static Image talkImage = loadImage("/ui/talk.png");

	public static final void drawTalkIcon(Graphics g, int x, int y)
	{
		// animFrame>>1 picks a 15-pixel frame of the talk strip, so each frame stays up for two
		// animFrame values.
		drawImagePart(g, talkImage, x, y,
				(MainGameCanvas.animFrame >> 1) * 15, 0, 15, 15);
	}

	// 按等级和类型计算数值
	public static final int baseHp(int level, int type)
	{
		// Level 20, type 0 gives 320 + 400 + 500 + 0 + 3000 + 100 = 4320. Each bracket jump at
		// multiples of 5, 20 and 50 adds a lump on top of the linear part.
		return (level * 16) + (level / 5) * 100 + (level / 20) * 500
				+ (level / 50) * 1000 + (type + 1) * 3000 + 100;
	}

	// 等级平方加 80
	public static final int baseAttack(int level)
	{
		return (level * level) + 80;
	}

	// 等级超过 38 时为 1
	public static final int soulDrop(int stage)
	{
		if (stage > 38)
		{
			return 1;
		}
		// Stage 14 gives 4 + 10 + 1 = 15. Stage 38 gives 38, and above that the result drops to 1.
		return stage / 3 + (stage / 7) * 5 + 1;
	}

	// 平方加 17
	public static final int expReward(int level)
	{
		return (level * level) + 17;
	}

	// 随机金钱数
	public static final int goldDrop(int stage)
	{
		if (stage > 38)
		{
			return 1;
		}
		// Adds 0..2*stage+9, so stage 5 yields 5..24.
		return stage + randomInt((stage << 1) + 10, true);
	}

	// 按每行字数分行居中绘制文字
	public static final void drawWrapped(Graphics g, String text,
			int charsPerLine, int y)
	{
		// charsPerLine must be positive, because the division on the next line runs before the
		// empty check.
		int len = text.length();
		int lineCount = text.length() / charsPerLine;
		// The shift applies after the subtraction, so this centres one full line: a 12-pixel
		// character and 10 characters give (240-120)>>1 = 60.
		int startX = 240 - GameData.cjkCharWidth * charsPerLine >> 1;
		if (len == 0)
		{
			return;
		}
		else if (len < charsPerLine)
		{
			// Text shorter than one line is centred on its own length. Longer text starts every
			// line, the short last one included, at the full-line left edge.
			drawSubstringColored(g, text, 0, len, 240
					- GameData.cjkCharWidth * len >> 1, y, 0);
			return;
		}
		if (len % charsPerLine == 0)
		{
			for (int line = 0; line < lineCount; line++)
			{
				drawSubstringColored(g, text, line * charsPerLine,
						charsPerLine, startX, y + line
								* GameData.fontHeight, 0);
			}
			return;
		}
		else if (len % charsPerLine != 0)
		{
			int line;
			for (line = 0; line < lineCount; line++)
			{
				drawSubstringColored(g, text, line * charsPerLine,
						charsPerLine, startX, y + line
								* GameData.fontHeight, 0);
			}
			// After the loop, line equals lineCount, so the remainder goes on the row below the
			// last full line.
			drawSubstringColored(g, text, lineCount * charsPerLine, len
					- lineCount * charsPerLine, startX, y
					+ (line) * GameData.fontHeight, 0);
		}
	}

	public static int scrollOffset = 0;

	public static final void resetScroll()
	{
		scrollOffset = 0;
	}

	// 在限定行数内绘制文字，超出时可滚动
	public static final void drawScrollableText(Graphics g, String text,
			int charsPerLine, int y, int lineCount, boolean autoScroll)
	{
		int len = 0;
		if ((len = text.length()) == 0)
		{
			return;
		}
		// lineMax is the ceiling of len/charsPerLine: 25 characters at 10 per line give 3 lines.
		int lineMax = len / charsPerLine;
		int startX = 240 - GameData.cjkCharWidth * charsPerLine >> 1;
		if (len % charsPerLine != 0)
		{
			++lineMax;
		}
		// Scrolling is used only when the text needs more lines than the lineCount-line window.
		// Drawing is clipped to that window and every line moves up by scrollOffset.
		if (lineCount < lineMax)
		{
			int clipHeight = GameData.fontHeight * lineCount;
			g.setClip(0, y, 240, clipHeight);
			// Auto-scroll starts the text one clip height down and scrolls it up on its own.
			int textOffset = (autoScroll ? clipHeight : 0);
			int line;
			if (len % charsPerLine == 0)
			{
				for (line = 0; line < lineMax; line++)
				{
					drawSubstringColored(g, text, line * charsPerLine,
							charsPerLine, startX, y + line
									* GameData.fontHeight - scrollOffset
									+ textOffset, 0);
				}
			}
			else if (len % charsPerLine != 0)
			{
				for (line = 0; line < lineMax - 1; line++)
				{
					drawSubstringColored(g, text, line * charsPerLine,
							charsPerLine, startX, y + line
									* GameData.fontHeight - scrollOffset
									+ textOffset, 0);
				}
				drawSubstringColored(g, text, (lineMax - 1) * charsPerLine, len
						- (lineMax - 1) * charsPerLine, startX, y
						+ line * GameData.fontHeight - scrollOffset
						+ textOffset, 0);
			}
			if (autoScroll)
			{
				// Auto mode moves one pixel per call, or two while fire is held. After
				// 2*lineMax*fontHeight pixels it wraps to 0 and the text scrolls in again from
				// below.
				if (scrollOffset < lineMax * GameData.fontHeight * 2)
				{
					++scrollOffset;
					if (MainGameCanvas.keyFire)
					{
						++scrollOffset;
					}
				}
				else
				{
					scrollOffset = 0;
				}
			}
			else
			{
				// Manual mode has three cases. At the top only down input works and only the slice
				// at source x 11 is drawn below the window. In the middle both keys work and both
				// slices are drawn. At the bottom, where the offset reaches
				// (lineMax-lineCount)*fontHeight, only up works. animFrame bobs both arrows.
				int arrowX = 115;
				int arrowDownY = y + lineCount * GameData.fontHeight
						+ MainGameCanvas.animFrame;
				int arrowUpY = y - 11 - MainGameCanvas.animFrame;
				if (scrollOffset == 0)
				{
					if (MainGameCanvas.keyDown)
					{
						++scrollOffset;
					}
					drawImagePart(g, arrowImage, arrowX, arrowDownY, 11, 0,
							11, 11);
				}
				else if (scrollOffset < (lineMax - lineCount)
						* GameData.fontHeight)
				{
					if (MainGameCanvas.keyDown)
					{
						++scrollOffset;
					}
					else if (MainGameCanvas.keyUp)
					{
						--scrollOffset;
					}
					drawImagePart(g, arrowImage, arrowX, arrowDownY, 11, 0,
							11, 11);
					drawImagePart(g, arrowImage, arrowX, arrowUpY, 0, 0, 11,
							11);
				}
				else
				{
					if (MainGameCanvas.keyUp)
					{
						--scrollOffset;
					}
					drawImagePart(g, arrowImage, arrowX, arrowUpY, 0, 0, 11,
							11);
				}
			}
			// Restores the full-screen clip that the window clip replaced.
			g.setClip(0, 0, 240, 320);
			return;
		}
		else if (len < charsPerLine)
		{
			drawSubstringColored(g, text, 0, len, 240
					- GameData.cjkCharWidth * len >> 1, y, 0);
			return;
		}
		if (len % charsPerLine == 0)
		{
			for (int line = 0; line < lineMax; line++)
			{
				drawSubstringColored(g, text, line * charsPerLine,
						charsPerLine, startX, y + line
								* GameData.fontHeight, 0);
			}
			return;
		}
		else if (len % charsPerLine != 0)
		{
			int line;
			for (line = 0; line < lineMax - 1; line++)
			{
				drawSubstringColored(g, text, line * charsPerLine,
						charsPerLine, startX, y + line
								* GameData.fontHeight, 0);
			}
			drawSubstringColored(g, text, (lineMax - 1) * charsPerLine, len
					- (lineMax - 1) * charsPerLine, startX, y + line
					* GameData.fontHeight, 0);
		}
	}

	/**
	 * Lays out like the non-scrolling path of drawScrollableText, except that text shorter than
	 * one line is also placed at the full-line left edge rather than centred on its own length.
	 */
	public static final void drawTextBlock(Graphics g, String text,
			int charsPerLine, int y)
	{
		int len = 0;
		if ((len = text.length()) == 0)
		{
			return;
		}
		int lineCount = len / charsPerLine;
		int startX = 240 - GameData.cjkCharWidth * charsPerLine >> 1;
		if (len % charsPerLine != 0)
		{
			++lineCount;
		}
		if (len < charsPerLine)
		{
			drawSubstringColored(g, text, 0, len, startX, y, 0);
		}
		else if (len % charsPerLine == 0)
		{
			for (int line = 0; line < lineCount; line++)
			{
				drawSubstringColored(g, text, line * charsPerLine,
						charsPerLine, startX, y + line
								* GameData.fontHeight, 0);
			}
		}
		else if (len % charsPerLine != 0)
		{
			int line;
			for (line = 0; line < lineCount - 1; line++)
			{
				drawSubstringColored(g, text, line * charsPerLine,
						charsPerLine, startX, y + line
								* GameData.fontHeight, 0);
			}
			drawSubstringColored(g, text, (lineCount - 1) * charsPerLine, len
					- (lineCount - 1) * charsPerLine, startX, y + line
					* GameData.fontHeight, 0);
		}
	}

	/**
	 * Only color is applied; the fourth argument is never read.
	 */
	public static final void drawColoredString(Graphics g, String text, int x,
			int y, int unusedColor, int color, int anchor)
	{
		g.setColor(color);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Every wrapped or scrolled line goes through here, so all of that text is drawn in 0xc40707.
	 * Anchor 0 places the text by its top-left corner.
	 */
	private static final void drawSubstringColored(Graphics g, String text,
			int start, int len, int x, int y, int anchor)
	{
		g.setColor(0xc40707);
		g.drawSubstring(text, start, len, x, y, anchor);
	}

	// 产生指定范围的随机数
	public static final int randomInt(int range, boolean nonNegative)
	{
		if (range > 0)
		{
			if (nonNegative)
			{
				// With nonNegative the result is 0..range-1. Without it the sign of nextInt is kept,
				// giving -(range-1)..range-1. A range of 0 or less yields 0.
				return (random.nextInt() >>> 1) % range;
			}
			return random.nextInt() % range;
		}
		return 0;
	}

	public static final boolean chance(int percentage)
	{
		// The left side is 0..99, so chance(p) is true for p+1 of the 100 values: chance(3) hits 4
		// of them. Any p of 99 or more is always true, and a negative p is never true.
		if ((random.nextInt() >>> 1) % 100 <= percentage)
		{
			return true;
		}
		return false;
	}

	// 求平方根，取最接近的整数
	public static final int roundSqrt(int n)
	{
		if (n <= 0)
		{
			return 0;
		}
		// The loop searches upward for the i with i^2 <= n <= (i+1)^2 and returns whichever root
		// is closer; a tie goes to i+1. For n=2 it returns 1, for n=3 it returns 2.
		int i = 0;
		while (true)
		{
			i++;
			int s = i * i;
			int t = (i + 1) * (i + 1);
			if (s <= n && t >= n)
			{
				if (t - n > n - s)
				{
					return i;
				}
				return i + 1;
			}
		}
	}

	// 求两点间距离
	public static final int distance(int x1, int y1, int x2, int y2)
	{
		int deltaX;
		if ((deltaX = x1 - x2) < 0)
		{
			deltaX = -deltaX;
		}

		int deltaY;
		if ((deltaY = y1 - y2) < 0)
		{
			deltaY = -deltaY;
		}

		// The points (0,0) and (3,4) give roundSqrt(25) = 5.
		return roundSqrt(deltaX * deltaX + deltaY * deltaY);
	}

	public static final void drawFrameBox(Graphics g, int x, int y, int width,
			int height)
	{
		// A filled body under four one-pixel outlines inset by 1 to 4 pixels makes a bevelled
		// border.
		g.setColor(0xb6aa9b);
		g.fillRect(x, y, width, height);
		g.setColor(0xfef3d5);
		g.drawRect(x + 1, y + 1, width - 2, height - 2);
		g.setColor(0x7c625b);
		g.drawRect(x + 2, y + 2, width - 4, height - 4);
		g.setColor(0xc79268);
		g.drawRect(x + 3, y + 3, width - 6, height - 6);
		g.setColor(0xfef3d5);
		g.drawRect(x + 4, y + 4, width - 8, height - 8);
	}

	// 对话画框
	public static final void drawDialog(Graphics g, String text, int startY)
	{
		drawDialog(g, text, GameData.charsPerLine, startY);
	}

	public static final void drawDialog(Graphics g, String text,
			int charsPerLine, int startY)
	{
		// Always one line more than len/charsPerLine: 20 characters at 10 per line size the box
		// for 3 lines. The frame starts 5 pixels above the text.
		int lineCount = text.length() / charsPerLine + 1;
		drawFrameBox(g, 0, startY - 5, 240,
				lineCount * GameData.fontHeight + 8);
		drawWrapped(g, text, charsPerLine, startY);
	}

	// 画屏幕底部左右两个按键
	public static final void drawButtons(Graphics g)
	{
		// Two 14x12 slices, the left one at x 0 and the right one at x 226, so it ends at the 240
		// edge.
		drawImagePart(g, buttonImage, 0, 320 - 12, 0, 0, 14, 12);
		drawImagePart(g, buttonImage, 226, 320 - 12, 14, 0, 14, 12);
	}

	/**
	 * 只画右侧按键
	 */
	public static final void drawCloseButton(Graphics g)
	{
		drawImagePart(g, buttonImage, 226, 320 - 12, 14, 0, 14, 12);
	}

	/**
	 * From an image element,draw a part to the position that you want.
	 * 
	 * @param g
	 *            graphics to draw
	 * @param sourceImage
	 *            from where to draw,an image object
	 * @param targetX
	 *            the x position to draw in the graphic
	 * @param targetY
	 *            the y position to draw in the graphic
	 * @param partX
	 *            the x position to sourceImage that you want draw to target
	 * @param partY
	 *            the y position to sourceImage that you want draw to target
	 * @param partWidth
	 *            which part width to draw
	 * @param partHeight
	 *            which part height to draw
	 */
	public static final void drawImagePart(Graphics g, Image sourceImage,
			int targetX, int targetY, int partX, int partY, int partWidth,
			int partHeight)
	{
		if (sourceImage == null)
		{
			return;
		}
		// The clip window is set over the target rectangle and the whole sheet is drawn shifted by
		// the part offset, so only the wanted part shows. The clip is then reset to start at 0,0
		// with the earlier width and height.
		int originClipWidth = g.getClipWidth();
		int originClipHeight = g.getClipHeight();
		g.setClip(targetX, targetY, partWidth, partHeight);
		g.drawImage(sourceImage, targetX - partX, targetY - partY, 0);
		g.setClip(0, 0, originClipWidth, originClipHeight);
	}

	/**
	 * 用数字图片画数值
	 */
	public static final void drawSmallNumber(Graphics g, int value, int x, int y)
	{
		if (value <= 0)
		{
			return;
		}
		if (value < 10)
		{
			// Glyphs sit 8 pixels apart in the strip (digit<<3) but are 7 wide and placed 7 apart.
			// 305 draws 3, 0 and 5 at x, x+7 and x+14. Zero and negative values draw nothing.
			drawImagePart(g, numberImage, x, y, value << 3, 0, 7, 9);
		}
		else if (value < 100)
		{
			drawImagePart(g, numberImage, x, y, (value / 10) << 3, 0, 7, 9);
			drawImagePart(g, numberImage, x + 7, y, (value % 10) << 3, 0, 7, 9);
		}
		else if (value < 1000)
		{
			drawImagePart(g, numberImage, x, y, (value / 100) << 3, 0, 7, 9);
			drawImagePart(g, numberImage, x + 7, y, (value / 10 % 10) << 3, 0,
					7, 9);
			drawImagePart(g, numberImage, x + 14, y, (value % 10) << 3, 0, 7, 9);
		}
		else
		{
			drawImagePart(g, numberImage, x, y, (value / 1000) << 3, 0, 7, 9);
			drawImagePart(g, numberImage, x + 7, y, (value / 100 % 10) << 3, 0,
					7, 9);
			drawImagePart(g, numberImage, x + 14, y, (value / 10 % 10) << 3, 0,
					7, 9);
			drawImagePart(g, numberImage, x + 21, y, (value % 10) << 3, 0, 7, 9);
		}
	}

	/**
	 * 以右边为基准画数字图片，最大 99999
	 */
	public static final void drawNumber(Graphics g, Image image, int value,
			int right, int y)
	{
		// Digits run leftward from right in 8-pixel cells: 1234 with right=100 puts 1 at 68, 2 at
		// 76, 3 at 84 and 4 at 92.
		if (value > 99999)
		{
			value = 99999;
		}
		if (value < 10)
		{
			drawImagePart(g, image, (right - 8), y, value << 3,
					0, 8, 12);
		}
		else if (value < 100)
		{
			drawImagePart(g, image, right - 16, y, (value / 10) << 3,
					0, 8, 12);
			drawImagePart(g, image, right - 8, y, (value % 10) << 3,
					0, 8, 12);
		}
		else if (value < 1000)
		{
			drawImagePart(g, image,  right - 24, y, (value / 100) << 3,
					0, 8, 12);
			drawImagePart(g, image, right - 16, y, (value / 10 % 10) << 3,
					0, 8, 12);
			drawImagePart(g, image,  right - 8, y, (value % 10) << 3,
					0, 8, 12);
		}
		else if (value < 10000)
		{
			drawImagePart(g, image, right - 32, y, (value / 1000) << 3,
					0, 8, 12);
			drawImagePart(g, image,  right - 24, y, (value / 100 % 10) << 3,
					0, 8, 12);
			drawImagePart(g, image,  right - 16, y, (value / 10 % 10) << 3,
					0, 8, 12);
			drawImagePart(g, image,right - 8, y, (value % 10) << 3,
					0, 8, 12);
		}
		else
		{
			drawImagePart(g, image,  right - 40, y, (value / 10000) << 3,
					0, 8, 12);
			drawImagePart(g, image, right - 32, y, (value / 1000 % 10) << 3,
					0, 8, 12);
			drawImagePart(g, image,right - 24, y, (value / 100 % 10) << 3,
					0, 8, 12);
			drawImagePart(g, image,  right - 16, y, (value / 10 % 10) << 3,
					0, 8, 12);
			drawImagePart(g, image, right - 8, y, (value % 10) << 3,
					0, 8, 12);
		}
	}

	/**
	 * 加载图片
	 */
	public static final Image loadImage(String path)
	{
		Image image = null;
		try
		{
			// On an IOException this returns null, which drawImagePart treats as a no-op.
			image = Image.createImage(path);
		}
		catch (IOException e)
		{
			System.out.println("load image error!" + path + ".png");
		}
		return image;
	}

	// 按类型返回对应的分类序号，未知类型返回 -1
	public static final int itemIconIndex(int type)
	{
		// Several types share one index. Types 10-14 and 22-26 have no case and get -1.
		switch (type)
		{
		case 0:
			return 2;
		case 1:
		case 2:
			return 1;
		case 3:
		case 7:
			return 4;
		case 4:
		case 9:
		case 15:
			return 0;
		case 5:
			return 6;
		case 6:
			return 5;
		case 8:
			return 3;
		case 16:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
			return 8;
		case 17:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
			return 11;
		case 18:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
			return 14;
		case 19:
		case 32:
		case 33:
		case 34:
			return 7;
		case 20:
		case 47:
		case 48:
		case 49:
		case 50:
		case 51:
		case 52:
			return 10;
		case 21:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
			return 13;
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
			return 9;
		case 53:
		case 54:
		case 55:
		case 56:
			return 12;
		case 57:
		case 58:
		case 59:
		case 60:
			return 15;
		default:
			return -1;
		}
	}
	
	/**
	 *	裁剪一张图
	 */
	public static final Image cropImage(Image resource, int cropWidth,
			int cropHeight, int cropX, int cropY)
	{
		// The new image is filled with ARGB 0, and drawing the source at -cropX,-cropY moves the
		// wanted region to its origin.
		Image image = DirectUtils.createImage(cropWidth, cropHeight, 0);
		Graphics g = image.getGraphics();
		g.drawImage(resource, -cropX, -cropY, 0);
		return image;
	}

	/**
	 * load the bin file: skip to offset, read a 4-byte big-endian length,
	 * then that many bytes of image data, and create an image from them.
	 */
	public static final Image loadBinaryImage(String path, int offset)
	{
		byte[] bin = null;
		try
		{
			// The absolute resource path is looked up through String's class. A missing resource
			// or a short read throws inside the try and yields null.
			DataInputStream inputStream = new DataInputStream("".getClass().getResourceAsStream(path));
			inputStream.skipBytes(offset);
			int length = (inputStream.read() & 0xff) << 24 | (inputStream.read() & 0xff) << 16
					| (inputStream.read() & 0xff) << 8
					| inputStream.read() & 0xff;
			bin = new byte[length];
			inputStream.readFully(bin);
			inputStream.close();
			System.gc();
		}
		catch (Exception e)
		{
			System.out.println("load binfile error!" + path);
			return null;
		}
		// Decoding happens outside the try, so a failure to build the image is thrown to the
		// caller.
		return Image.createImage(bin, 0, bin.length);
	}

	/**
	 * Closes a record store left open by a failed read or write; null or a second close does
	 * nothing.
	 */
	public static final void closeStore(RecordStore store)
	{
		if (store != null)
		{
			try
			{
				store.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
	}
}
