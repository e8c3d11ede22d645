/*
 * Axis-aligned rectangle for collision. intersects compares the centres of two boxes, and hitsWall
 * checks the tiles under the four corners. The fields are public and callers move boxes by setting
 * them directly.
 */
package unnamed;

/**
 * 碰撞盒类
 */
public final class Box
{
	// 碰撞盒x 坐标
	public int x; 

	// 碰撞盒Y 坐标
	public int y; 

	// 碰撞盒宽
	public int width; 

	// 碰撞盒高
	public int height;  

	// 碰撞盒类型
	public int kind; 

	
	public Box(int x, int y, int width, int height, int kind)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.kind = kind;
	}

	public Box(int width, int height, int kind)
	{
		this.width = width;
		this.height = height;
		this.kind = kind;
	}

	/**
	 * 盒碰撞检测
	 */
	public final boolean intersects(Box other)
	{
		// Width and height are halved with integer division. Touching edges do not count: x=0,w=16
		// against x=16,w=16 gives |8-24|=16, which is not < 16.
		if (other != null
				&& Math.abs((this.x + this.width / 2) - other.x - other.width
						/ 2) < (this.width / 2 + other.width / 2)
				&& Math.abs((this.y + this.height / 2) - other.y - other.height
						/ 2) < (this.height / 2 + other.height / 2))
		{
			return true;
		}
		return false;
	}

	/**
	 * 判断盒是否与地形砖块碰撞
	 */
	public final boolean hitsWall(TileMap tileMap)
	{
		if (tileMap == null)
		{
			return false;
		}

		// 砖块大小为 16 像素
		int tileLeft = x >> 4;
		int tileTop = y >> 4;
		// The shift binds after the addition, so this is (x+width)/16. For x=10, width=16 that is
		// 26>>4 = 1, the tile just past the right edge.
		int tileRight = x + width >> 4;
		int tileBottom = y + height >> 4;
		// A tile value above 4 counts as solid.
		if (tileMap.tileAt(tileLeft, tileTop) > 4)
		{
			return true;
		}
		else if (tileMap.tileAt(tileLeft, tileBottom) > 4)
		{
			return true;
		}
		else if (tileMap.tileAt(tileRight, tileTop) > 4)
		{
			return true;
		}
		else if (tileMap.tileAt(tileRight, tileBottom) > 4)
		{
			return true;
		}
		return false;
	}
}
