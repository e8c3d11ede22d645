/*
 * Holds a grid of tile numbers indexed [row][col] and draws the part that falls on screen, shifted
 * by the offset set through setOffset. tileAt reads a tile with out-of-range coordinates clamped,
 * and draw skips tile 0 and can limit itself to tiles numbered 5 and up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    private byte[][] tiles;
    private int columns;
    private int rows;
    private Image[] tileImages;
    private int offsetX;
    private int offsetY;

    public TileMap(Image[] tileImages, byte[][] tiles, int columns, int rows) {
        this.tileImages = tileImages;
        this.tiles = tiles;
        this.columns = columns;
        this.rows = rows;
    }

    // coordinates outside the map are clamped to the nearest edge tile
    public final byte tileAt(int col, int row) {
        if (row > this.rows - 1)
            row = this.rows - 1;
        else if (row < 0)
            row = 0;
        if (col > this.columns - 1)
            col = this.columns - 1;
        else if (col < 0)
            col = 0;
        return this.tiles[row][col];
    }

    public final void draw(Graphics graphics, boolean highLayerOnly) {
        // The offset is negative once the map scrolls, so negating it and shifting by 4 gives the
        // first visible 16 px tile; e.g. offsetX -40 starts at column 2.
        int startCol = -this.offsetX >> 4;
        int startRow = -this.offsetY >> 4;

        if (startCol < 0)
            startCol = 0;
        if (startRow < 0)
            startRow = 0;

        // tiles are 16 px; the screen holds 15 columns and 20 rows
        int endCol = startCol + 15 + 1;
        // One extra column and two extra rows cover tiles that are only partly on screen.
        int endRow = startRow + 20 + 2;

        endCol = endCol > this.columns ? this.columns : endCol;
        endRow = endRow > rows ? rows : endRow;

        for (int col = startCol; col < endCol; col++) {
            for (int row = startRow; row < endRow; row++) {
                byte tile = tiles[row][col];
                if (tile != 0 && (!highLayerOnly || tile >= 5)) {
                    // Tile numbers start at 1, so tile n uses image n-1.
                    graphics.drawImage(this.tileImages[tile - 1], this.offsetX + (col << 4), this.offsetY + (row << 4), 0);
                }
            }
        }
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
