/*
 * Holds one inventory item, identified by kind and carrying a stack count. It draws the item's
 * icon and, for armour kinds, its defense text. Kind decides everything else. Kinds below 10 show
 * the count badge when equipped. Kinds 27 and above take defense from GameData.gearDefense, and
 * getCategory groups kinds into numbered slots.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Equipment {

    public Equipment(int kind) {
        // kind is stored as a byte, so values above 127 wrap negative and fall into no category.
        this.kind = (byte) kind;

        updateBadge();

        // A new item starts with a count of 1.
        setCount(1);

        loadDefense();
    }

    private void loadDefense() {
        if (this.kind > 26) {
            // Only kinds 27 and above carry defense: kind 30 reads gearDefense[3]. Other kinds
            // keep 0.
            this.defense = GameData.gearDefense[(this.kind - 27)];
        }
    }

    public final void draw(Graphics g, Image digits, Image icon, int x, int y, boolean equipped) {
        if (icon == null) {
            return;
        }
        g.drawImage(icon, x, y, 0);

        if ((equipped) && (this.showBadge)) {
            // The count is drawn 22 pixels right and 4 up from the icon corner.
            DrawUtil.drawNumber(g, digits, this.count, x + 22, y - 4);
        }
    }

    public final void drawDefense(Graphics g) {
        if (this.kind > 26) {
            DrawUtil.drawDialog(g, "防御力+" + this.defense, GameData.charsPerLine, 179);
        }
    }

    public final void setCount(int count) {
        this.count = (byte) count;
    }

    private void updateBadge() {
        if (this.kind < 10) {
            this.showBadge = true;
        } else {
            this.showBadge = false;
        }
    }

    /**
     * Mappings: kinds 3 to 5 give 3, other kinds below 9 give 4, 9 gives 5, and 15 gives 6. Kinds
     * 16 and 19 give 0, 17 and 20 give 1, and 18 and 21 give 2. Kinds 27 to 41 give 0, 42 to 56
     * give 1, and 57 to 71 give 2. Kinds 10 to 14, 22 to 26 and 72 or more give -1.
     */
    public final int getCategory() {
        if (this.kind < 9) {
            if ((this.kind > 2) && (this.kind < 6)) {
                return 3;
            }
            return 4;
        }
        if (this.kind == 9) {
            return 5;
        }
        if (this.kind == 15) {
            return 6;
        }
        if (this.kind < 26) {
            switch (this.kind) {
                case 16:
                case 19:
                    return 0;
                case 17:
                case 20:
                    return 1;
                case 18:
                case 21:
                    return 2;
            }
        } else {
            if ((this.kind > 26) && (this.kind < 42)) {
                return 0;
            }
            if ((this.kind > 41) && (this.kind < 57)) {
                return 1;
            }
            if ((this.kind > 56) && (this.kind < 72)) {
                return 2;
            }
        }
        return -1;
    }

    public byte kind;
    public byte count;
    public boolean selected;
    private boolean showBadge;
    private int defense;
}
