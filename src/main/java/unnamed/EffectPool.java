/*
 * Fixed pool of up to 9 on-map pickups. Position, kind and amount are kept in parallel arrays,
 * along with one reusable 17x17 Box per slot. add appends, remove shifts later entries down to
 * keep order, and draw runs a short bounce then draws the animated 17x17 frame relative to the
 * camera.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EffectPool
{
	//存放特效x,y坐标,类型
	private int[] xs, ys, kinds;
	//存放特效碰撞盒
	private Box[] boxes;
	//存放掉落数量
	private int[] amounts;
	//一个特效的位图
	private Image image;
	//特效数量
	public int size;	
	// 出现时弹跳位移的计时
	private byte frameTimer = 6;
	
	/**
	 * frameTimer counts down across draw iterations. At 0 the bounce stops, and only construction
	 * sets it.
	 */
	public EffectPool(Image image)
	{
		this.image = image;
		allocate();
	}
	
	// 初始化创建特效数组
	private void allocate()
	{
		xs = new int[9];
		ys = new int[9];
		kinds = new int[9];
		this.boxes = new Box[9];
		for (int i = 0; i < 9; i++)
		{
			boxes[i] = new Box(0, 0, 17, 17, 0);
		}
		amounts = new int[9];
		size = 0;
	}

	public final int getAmount(int index)
	{
		return amounts[index];
	}
	
	// add a element
	public final void add(int x, int y, int amount, int kind)
	{
		// When the pool is full a new entry is dropped without notice.
		if (size >= 9)
		{
			return;
		}
		if (size < 9)
		{
			xs[size] = x;
			ys[size] = y;
			kinds[size] = kind;
			amounts[size] = amount;
			boxes[size].x = x;
			boxes[size].y = y;
			boxes[size].kind = kind;
		}
		++size;
	}

	// remove the index-th element
	public final void remove(int index)
	{
		if (index < size - 1)
		{
			for (int i = index; i < size - 1; i++)
			{
				xs[i] = xs[i + 1];
				ys[i] = ys[i + 1];
				kinds[i] = kinds[i + 1];
				amounts[i] = amounts[i + 1];
				// The Box objects stay in their slots and only their fields are copied, so a Box
				// taken earlier from getBox now holds its neighbour's data.
				boxes[i].x = boxes[i + 1].x;
				boxes[i].y = boxes[i + 1].y;
				boxes[i].kind = boxes[i + 1].kind;
			}
		}
		// Removing from an empty pool leaves size at 0.
		size = --size < 0 ? 0 : size;
	}
	
	public final void clear()
	{
		size = 0;
	}

	public final Box getBox(int index)
	{
		return boxes[index];
	}

	public final void draw(Graphics g, MapScene map)
	{
		int cx = map.cameraX;
		int cy = map.cameraY;
		for (int i = 0; i < size; i++)
		{
			// The timer ticks once per entry, not once per call, so with several entries each one
			// gets a different bounce step. A single entry moves y by -6, -4, 0, -2, +1 and x by
			// +4 in total.
			if (frameTimer > 0)
			{
				--frameTimer;
				switch (frameTimer)
				{
				case 1:
					ys[i]++;
					xs[i]++;
					break;
				case 2:
					ys[i] -= 2;
					xs[i]++;
					break;
				case 4:
					ys[i] -= 4;
					xs[i]++;
					break;
				case 5:
					ys[i] -= 6;
					xs[i]++;
					break;
				default:
					break;
				}
			}
			DrawUtil.drawImagePart(g, image, xs[i] - cx,
					ys[i] - cy,
					(MainGameCanvas.animFrame >> 1) * 17, 0, 17, 17);
		}
	}

	public final int getKind(int index)
	{
		return kinds[index];
	}
}
