/*
 * Draws a fixed image placed by its bottom-left corner in map coordinates and, when built as
 * collidable, offers a Box centred horizontally on the image that sits just above that corner.
 * Drawing subtracts the scene camera, and isVisible tests the image against a 240 by 320 view.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private int positionX;
    public int positionY;
    private int width;
    private int height;
    private int boundsWidth;
    private int boundsHeight;
    private Box hitBox;
    private Image image;
    private boolean collidable;

    public Sprite(Image image, int x, int y, int boundsWidth, int boundsHeight, boolean collidable) {
        this.positionX = x;
        this.positionY = y;
        this.boundsWidth = boundsWidth;
        this.boundsHeight = boundsHeight;
        this.collidable = collidable;
        this.image = image;
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
        if (this.collidable) {
            // Non-collidable sprites keep hitBox null, so getHitBox returns null for them.
            this.hitBox = new Box(this.boundsWidth, this.boundsHeight, -1);
        }
    }

    public final Box getHitBox() {
        if (hitBox == null) {
            return null;
        }
        // The same Box is moved and returned on each call; e.g. x 100, image 32 wide and bounds 16
        // give hitBox.x = 108, and y is the anchor y minus the bounds height.
        this.hitBox.x = this.positionX + (this.width - this.boundsWidth) / 2;
        this.hitBox.y = this.positionY - this.boundsHeight;
        return this.hitBox;
    }

    public final void draw(Graphics graphics, MapScene scene, Vector bullets) {
        if (isVisible(scene))
            graphics.drawImage(this.image, this.positionX - scene.cameraX, this.positionY - scene.cameraY, (Graphics.BOTTOM | Graphics.LEFT));
    }

    // the sprite is anchored at its bottom-left corner
    public final boolean isVisible(MapScene scene) {
        int cameraX = scene.cameraX;
        int cameraY = scene.cameraY;
        return this.positionX + this.width >= cameraX && this.positionY >= cameraY && this.positionX <= cameraX + 240
                && this.positionY - this.height <= cameraY + 320;
    }
}
