package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The hero's current quest: a number, a title and the text shown on the quest page.
 */
public final class Dialog {
    public int id;
    public String title;
    public String text;

    public Dialog(int id, String title, String text) {
        this.id = id;
        this.title = title;
        this.text = text;
    }

    /**
     * The title beside the quest icon, which the quest page draws at (47, 116), and the text
     * wrapped below it.
     */
    public final void draw(Graphics g) {
        DrawUtil.drawColoredString(g, title, 63, 116, 0xFFDF2F, 0xC40707, 0);
        DrawUtil.drawTextBlock(g, text, GameData.panelCharsPerLine, 140);
    }
}
