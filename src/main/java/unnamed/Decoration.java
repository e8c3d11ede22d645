/*
 * Places a static image on the map, aligned to the tile grid, and keeps a collision Box for it. It
 * draws the image relative to the MapScene camera. The constructor turns tile coordinates into
 * pixels and centres the image on its box. render skips anything outside the 240 by 320 view, adds
 * a colour-swapping label for type 17, and adds a talk icon when MainGameCanvas.speakerId equals
 * type. triggerEffect arms one of five 20-tick icon timers, and drawEffects counts them down on
 * each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Decoration {

    public Decoration(Image image, int tx, int ty, int width, int height, int type) {
        this.image = image;

        // Tile coordinates become pixels by shifting left 4, which gives 16 pixels per tile: tile
        // 3 becomes 48.
        this.x = (tx << 4);

        this.y = (ty << 4);

        this.width = width;
        this.height = height;
        this.type = type;
        this.effectTimers = new byte[5];

        // Moves the image so its centre sits over the box. (imageWidth - width) is halved because
        // subtraction binds tighter than >>. A 32-wide image on a 16-wide box at 48 starts at 40.
        // The Box below is built from these adjusted coordinates.
        this.x -= image.getWidth() - width >> 1;
        this.y -= image.getHeight() - height >> 1;

        this.box = new Box(this.x, this.y, width, height, type);
    }

    public final void render(Graphics g, MapScene mapScene) {
        if (!isOnScreen(mapScene)) {
            return;
        }
        int cameraX = mapScene.cameraX;
        int cameraY = mapScene.cameraY;

        g.drawImage(this.image, this.x - cameraX, this.y - cameraY, 0);

        if (this.type == 17) {
            int x = this.x - cameraX + (this.width >> 1);
            int y = this.y - cameraY;
            // The label's two colours swap depending on whether animFrame is below 3.
            if (MainGameCanvas.animFrame < 3) {
                DrawUtil.drawColoredString(g, "甩卖", x, y, 12846855, 16768815, Graphics.HCENTER | Graphics.BOTTOM);
            } else {
                DrawUtil.drawColoredString(g, "甩卖", x, y, 16768815, 12846855, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }

        if (MainGameCanvas.speakerId == this.type) {
            DrawUtil.drawTalkIcon(g, this.x - cameraX, this.y - cameraY - 15);
        }
    }

    private boolean isOnScreen(MapScene mapScene) {
        int cameraX = mapScene.cameraX;
        int cameraY = mapScene.cameraY;
        if ((this.x + this.width >= cameraX) && (this.y + this.height >= cameraY) && (this.x <= cameraX + 240) && (this.y <= cameraY + 320)) {
            return true;
        }
        return false;
    }

    public final void triggerEffect(int index) {
        // The index must be 0 to 4. It picks the 17-pixel column of the icon strip, and the slot
        // stays lit for 20 drawEffects calls.
        this.effectTimers[index] = 20;
    }

    public final void drawEffects(MapScene mapScene, Graphics g, Image icon) {
        int cameraX = mapScene.cameraX;
        int cameraY = mapScene.cameraY;

        for (int index = 0; index < 5; index++) {
            if (this.effectTimers[index] > 0) {
                this.effectTimers[index]--;
                DrawUtil.drawImagePart(g, icon, this.x - cameraX, this.y - cameraY - 20, index * 17, 0, 17, 18);
            }
        }
    }

    public final void setImage(Image image) {
        this.image = image;
    }

    private Image image;
    private int x;
    private int y;
    private int width;
    private int height;
    public int type;
    private byte[] effectTimers;
    public Box box;
}
