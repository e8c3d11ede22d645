/*
 * Holds a name and value taken by id from GameData's spellNames and spellMaxGrades tables, plus a
 * grade that sets both getPrice and getSellValue; ids 6 to 9 start at grade 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Item {
    public byte value;
    public byte grade = 0;
    public String name;
    private static int baseValue = 2;

    public Item(byte id) {
        this.name = GameData.spellNames[id];
        this.value = GameData.spellMaxGrades[id];
        switch (id) {
            case 6:
            case 7:
            case 8:
            case 9:
                this.grade = 1;
                break;
        }
    }

    public final int getPrice() {
        // Each term adds on at grade thresholds 3, 5, 9, 15 and 25; e.g. grade 9 gives
        // 2+72+18+12+40 = 144.
        int price = baseValue + grade * 8 + (grade / 3) * 6 + (grade / 5) * 12 + (grade / 9) * 40 + (grade / 15) * 100 + (grade / 25) * 250;
        if (price > 999) {
            price = 999;
        }
        return price;
    }

    public final void drawAt(Image image, Graphics graphics, int x, int y) {
        graphics.drawImage(image, x, y, 0);
    }

    public final void setGrade(int grade) {
        this.grade = (byte) grade;
    }

    public final int getSellValue() {
        if (MainGameCanvas.progressSteps[0] < 100) {
            return 0;
        }
        // Grade 0 gives 25+1*1*5 = 30; grade 4 gives 25+1*2*5 = 35.
        return 25 + (grade % 4 + 1) * (grade / 2 == 0 ? 1 : grade / 2) * 5 + (grade / 5) * 70;
    }
}
