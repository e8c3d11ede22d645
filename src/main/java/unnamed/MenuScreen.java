/*
 * Runs the front end shown before play: an intro animation, a seven-entry main menu, and the
 * sound, help, game list, about and exit-confirm screens. The canvas calls update() and paint()
 * each frame, and both switch on the same screen byte, so a screen's input handler and its drawing
 * always agree. Input arrives as static key flags on MainGameCanvas; each handler clears the flags
 * it consumes, so one press acts once. The menu images are loaded by the constructor and dropped
 * when a game starts, so loadImages() must run again before the intro or menu is painted.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.AppMid;

public final class MenuScreen {
    /**
     * Index of the highlighted entry in the game list, kept in 0-3 by handleLinks; it is not
     * reset, so the list reopens on the last entry.
     */
    private int selected;
    /**
     * Intro stage 0-2, advanced only by updateIntro and read by drawIntro.
     */
    private byte phase;
    /**
     * Current screen: -1 intro, 0 main menu, 1 sound, 2 and 6 help, 3 game list, 4 about, 5 exit
     * confirm. Values outside these make both update and paint do nothing.
     */
    private byte screen;
    private MusicPlayer sound;
    private MainGameCanvas game;
    /**
     * Main menu entry 0-6; it also picks which of the seven stacked labels in menuLetter shows
     * through the clip window.
     */
    private byte cursor;
    /**
     * Shared by two intro phases: in phase 0 it is the title's y, and in phase 1 it is the hero's
     * x.
     */
    private int offsetY;
    /**
     * Update count within the current intro phase; it drives the quadratic easing and is zeroed at
     * each phase change.
     */
    private int frame;
    private int titleY = 115;
    private int heroY = 60;

    private String soundOnLabel;
    private String soundOffLabel;
    private String changeLabel;

    private Image background;
    private Image cloud;
    private Image title;
    private Image menuLetter;
    private Image arrow;
    private Image hero;

    /**
     * The highlight box is 8 characters wide and centred in the 240 px width, and its y is 60 +
     * selected*30, 5 px above the text rows at 65, 95, 125 and 155. For example, selected 2 puts
     * the box at y 120 around the row at 125.
     */
    private void drawGameList(Graphics g) {
        int rectWidth = GameData.charWidth * 8;
        int rectX = (240 - rectWidth) >> 1;
        int rectY = 60 + this.selected * 30;
        DrawUtil.drawFrameBox(g, rectX, rectY, rectWidth, GameData.lineHeight + 10);

        int listY0 = 65;
        int listY1 = listY0 + 30;
        int listY2 = listY1 + 30;
        int listY3 = listY2 + 30;

        // Each title is centred as (240 - charWidth*n) >> 1, with n the title's character count
        // including the brackets, 6 or 7 here.
        DrawUtil.drawColoredString(g, "《英魂战士》", (240 - GameData.charWidth * 6) >> 1, listY0, 0xFFDF2F, 0xC40707, 0);
        DrawUtil.drawColoredString(g, "《新夺宝奇兵》", (240 - GameData.charWidth * 7) >> 1, listY1, 0xFFDF2F, 0xC40707, 0);
        DrawUtil.drawColoredString(g, "《爆笑西游》", (240 - GameData.charWidth * 6) >> 1, listY2, 0xFFDF2F, 0xC40707, 0);
        DrawUtil.drawColoredString(g, "《热血海贼王》", (240 - GameData.charWidth * 7) >> 1, listY3, 0xFFDF2F, 0xC40707, 0);

        // The left soft key label sits in the bottom-left corner of the 320 px tall screen;
        // handleLinks acts on that key.
        DrawUtil.drawColoredString(g, "链接", 0, 320, 0xFFDF2F, 0x10A7, Graphics.BOTTOM | Graphics.LEFT);
        DrawUtil.drawCloseButton(g);

    }

    /**
     * Up and down wrap around 0-3. The left soft key hands the selected entry to platformRequest
     * and returns. Exceptions are printed, and the screen stays open.
     */
    private void handleLinks() {
        if (MainGameCanvas.keyUp) {
            MainGameCanvas.keyUp = false;
            this.selected--;
            if (this.selected < 0) {
                this.selected = 3;
            }
        } else if (MainGameCanvas.keyDown) {
            MainGameCanvas.keyDown = false;
            this.selected++;
            if (this.selected > 3) {
                this.selected = 0;
            }
        }
        if (MainGameCanvas.softKeyLeft) {
            MainGameCanvas.softKeyLeft = false;
            try {
                switch (this.selected) {
                    case 0:

                        AppMid.getInstance().platformRequest("http://wap.portal.example/cshow.php?id=16344&gz=5Mkx4H");

                        break;
                    case 1:

                        AppMid.getInstance().platformRequest("http://wap.portal.example/cshow.php?id=17229&gz=vIACtb");

                        break;
                    case 2:

                        AppMid.getInstance().platformRequest("http://wap.portal.example/cshow.php?id=17657&gz=pAlFYd");

                        break;
                    case 3:

                        AppMid.getInstance().platformRequest("http://wap.portal.example/cshow.php?id=17756&gz=G3PDLf");

                        break;
                    default:
                        break;
                }
                // Returning right after a request means a right soft key pressed in the same frame
                // is handled only on the next update.
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // The right soft key goes back to the main menu without touching selected.
        if (MainGameCanvas.softKeyRight) {
            MainGameCanvas.softKeyRight = false;
            this.screen = 0;
        }
    }

    /**
     * Sound comes from the shared MusicPlayer instance. offsetY starts at 1, the value the phase 0
     * formula gives on its first frame, so the first intro frame draws the title where the easing
     * begins.
     */
    public MenuScreen(MainGameCanvas canvas) {
        this.sound = null;
        this.offsetY = 1;
        this.soundOnLabel = "音乐：开";
        this.soundOffLabel = "音乐：关";
        this.changeLabel = "更改";
        this.game = canvas;
        this.sound = MusicPlayer.getInstance();
        loadImages();
        this.screen = -1;
        this.phase = 0;
    }

    public final void paint(Graphics g) {
        switch (this.screen) {
            case -1:
                drawIntro(g);
                break;
            case 0:
                drawMenu(g);
                break;
            case 1:
                drawSound(g);
                break;
            case 2:
            case 6:
                drawHelp(g);
                break;
            case 3:
                drawGameList(g);
                break;
            case 4:
                drawAbout(g);
                break;
            case 5:
                drawExitConfirm(g);
                break;
        }
    }

    /**
     * Used by screen 6. Besides returning to the menu it sets MainGameCanvas.state to 7, which
     * hands control back to the canvas. Screen 2 shows the same help text but returns through
     * handleBack, which leaves the state alone.
     */
    private void handleReturn() {
        if (MainGameCanvas.softKeyRight) {
            this.screen = 0;
            MainGameCanvas.softKeyRight = false;

            MainGameCanvas.state = 7;
        }
    }

    /**
     * Phase 0 drops the title in from the top, phase 1 slides the hero in from the right, and
     * phase 2 shows the final layout that drawMenu reuses, with a prompt that blinks while
     * animFrame is below 4.
     */
    private void drawIntro(Graphics g) {
        switch (this.phase) {
            case 0:
                g.drawImage(this.background, 0, 0, 0);
                g.drawImage(this.title, 6, this.offsetY, 0);

                break;
            case 1:
                g.drawImage(this.background, 0, 0, 0);
                g.drawImage(this.hero, this.offsetY, this.heroY, 0);
                g.drawImage(this.title, 6, this.titleY, 0);
                break;
            case 2:
                g.drawImage(this.background, 0, 0, 0);
                g.drawImage(this.hero, 80, this.heroY, 0);
                g.drawImage(this.title, 6, this.titleY, 0);
                if (MainGameCanvas.animFrame < 4) {

                    DrawUtil.drawColoredString(g, "[mirror.example破解]", (240 - GameData.charWidth * 5) >> 1, 295, 0xFFDF2F, 0xC40707, 0);
                }
                break;
        }

    }

    /**
     * Phase 0 sets offsetY to frame squared: 1, 4, 9, and so on to 121 at frame 11, which passes
     * 110 and starts phase 1 with the hero at x 240, just off the right edge. Phase 1 subtracts
     * frame squared each step: 239, 235, 226, 210, 185, 149, 100, then 36 at frame 8, which is at
     * most 80 and ends the slide. The title then stays at titleY 115 and the hero at x 80.
     */
    private void updateIntro() {
        switch (this.phase) {
            case 0:
                this.frame++;
                this.offsetY = 1 * this.frame * this.frame;
                if (this.offsetY >= 110) {
                    this.offsetY = 240;
                    this.frame = 0;
                    this.phase = 1;
                }
                break;
            case 1:
                this.frame++;
                this.offsetY -= 1 * this.frame * this.frame;
                if (this.offsetY <= 80) {
                    this.offsetY = 0;
                    this.frame = 0;
                    this.phase = 2;
                    // Clearing keys here drops presses made during the animation, so only a fresh
                    // press in phase 2 leaves the intro.
                    MainGameCanvas.clearKeys();
                }
                break;
            case 2:
                if (MainGameCanvas.anyKeyPressed) {
                    this.screen = 0;
                    MainGameCanvas.clearKeys();
                    break;
                }
                break;
        }
    }

    /**
     * menuLetter holds seven labels stacked vertically, each height/7 tall. The clip window is one
     * label high, and the image is shifted up by height*cursor, so only the selected label shows.
     * The two arrows are the left and right 19 px halves of the arrow image, and they move outward
     * by animFrame. The clip is set after everything else is drawn so that it only limits the
     * label, and it is left set when the method returns.
     */
    private void drawMenu(Graphics g) {
        int arrowWidth = 19;
        g.drawImage(this.background, 0, 0, 0);
        g.drawImage(this.hero, 80, this.heroY, 0);
        g.drawImage(this.title, 6, this.titleY, 0);
        int width = this.menuLetter.getWidth();
        int height = this.menuLetter.getHeight() / 7;
        int letterX = (240 - width) >> 1;
        int letterY = 305 - height;
        g.drawImage(this.cloud, (240 - this.cloud.getWidth()) >> 1, letterY - 6, 0);
        DrawUtil.drawImagePart(g, this.arrow, (letterX - 4) - MainGameCanvas.animFrame - arrowWidth, letterY + 2, 0, 0, arrowWidth, 12);
        DrawUtil.drawImagePart(g, this.arrow, width + letterX + 4 + MainGameCanvas.animFrame, letterY + 2, arrowWidth, 0, arrowWidth, 12);
        g.setClip(letterX, letterY, width, height);
        g.drawImage(this.menuLetter, letterX, letterY - height * this.cursor, 0);
    }

    /**
     * Left and right wrap the cursor through 0-6. Fire or the left soft key acts on the entry: 0
     * starts a new game and 1 continues. Both first release the menu images and then call
     * resetGame; entry 1 also sets continueRequested before the reset so the reset can see it.
     */
    private void handleMenu() {
        if (MainGameCanvas.keyLeft) {
            MainGameCanvas.keyLeft = false;
            this.cursor = (byte) (this.cursor - 1);
            if (this.cursor < 0) {
                this.cursor = 6;
            }
        } else if (MainGameCanvas.keyRight) {
            MainGameCanvas.keyRight = false;
            this.cursor = (byte) (this.cursor + 1);
            if (this.cursor > 6) {
                this.cursor = 0;
            }
        } else if (MainGameCanvas.softKeyLeft || MainGameCanvas.keyFire) {
            switch (this.cursor) {
                case 0:
                case 1:
                    if (this.cursor == 1) {
                        MainGameCanvas.continueRequested = true;
                    }
                    // The images are dropped before resetGame, so anything that shows this menu
                    // again must call loadImages first, because drawIntro and drawMenu use them
                    // without a null check.
                    releaseImages();
                    this.game.resetGame();
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    // Resetting the scroll makes a help screen start at its top.
                    DrawUtil.resetScroll();
                    // Cursor 2-6 maps to screens 1-5, so this menu never reaches screen 6. That
                    // screen is entered through setScreen.
                    this.screen = (byte) (this.cursor - 1);
                    break;
            }
            // The fire and left soft key flags are not cleared one by one in this branch;
            // clearKeys is what stops the selection from firing again next frame.
            MainGameCanvas.clearKeys();
        }
    }

    /**
     * Both labels are four characters, so the same width, charWidth*4, centres either one; only
     * the outline colour differs between on and off.
     */
    private void drawSound(Graphics g) {
        int textLen;
        if (this.sound.enabled) {
            textLen = GameData.charWidth << 2;
            DrawUtil.drawColoredString(g, this.soundOnLabel, (240 - textLen) >> 1, 160, 0xFFDF2F, 0xC40707, 0);
        } else {
            textLen = GameData.charWidth << 2;
            DrawUtil.drawColoredString(g, this.soundOffLabel, (240 - textLen) >> 1, 160, 0xFFDF2F, 0x0D8D00, 0);
        }
        DrawUtil.drawColoredString(g, this.changeLabel, 0, 320, 0xFFDF2F, 0x10A7, Graphics.BOTTOM | Graphics.LEFT);

        DrawUtil.drawCloseButton(g);


    }

    /**
     * The left soft key flips enabled, then starts track 0 when sound is now on or releases the
     * player when it is off.
     */
    private void handleSound() {
        if (MainGameCanvas.softKeyLeft) {
            MainGameCanvas.softKeyLeft = false;
            this.sound.setEnabled(!this.sound.enabled);
            if (this.sound.enabled) {
                this.sound.play(0);
            } else {
                this.sound.release();
            }
        } else if (MainGameCanvas.softKeyRight) {
            MainGameCanvas.softKeyRight = false;
            this.screen = 0;

        }
    }

    /**
     * The text fills (320 / lineHeight) - 1 rows, which leaves the bottom row for the close
     * button; with a lineHeight of 20 that is 15 rows of helpCharsPerLine characters.
     */
    private void drawHelp(Graphics g) {
        String help
                = "介绍：悟空护送唐僧前往西天拉斯维加斯极乐大赌城……\u3000\u3000"
                + "操作：数字键2、4、6、8：对应上下左右移动；数字键5：普通攻击、确定；"
                + "按住变成蓄力攻击；数字键1、3：对应快捷栏中道具；7、9、*、#键：使用爆发技能；"
                + "数字键0：切换蓄力技能；左软键：弹出系统菜单；右软键：弹出属性菜单。";
        DrawUtil.drawScrollableText(g, help, GameData.helpCharsPerLine, 0, (320 / GameData.lineHeight) - 1, true);

        DrawUtil.drawCloseButton(g);

    }

    private void handleBack() {
        if (MainGameCanvas.softKeyRight) {
            MainGameCanvas.softKeyRight = false;
            this.screen = 0;
        }
    }

    private void drawAbout(Graphics g) {
        DrawUtil.drawCloseButton(g);
        DrawUtil.drawColoredString(g, "关于", (240 - GameData.charWidth * 2) >> 1, 40, 0xFFDF2F, 0xC40707, 0);
        DrawUtil.drawColoredString(g, "示例公司荣誉出品", (240 - GameData.charWidth * 8) >> 1, 40 + GameData.lineHeight * 1, 0xFFDF2F, 0xC40707, 0);
        DrawUtil.drawColoredString(g, "客服电话：", (240 - GameData.charWidth * 5) >> 1, 40 + GameData.lineHeight * 2, 0xFFDF2F, 0xC40707, 0);
        DrawUtil.drawColoredString(g, "010-55501234", (240 - GameData.charWidth * 6) >> 1, 40 + GameData.lineHeight * 3, 0xFFDF2F, 0xC40707, 0);
    }

    private void handleAbout() {
        if (MainGameCanvas.softKeyRight) {
            MainGameCanvas.softKeyRight = false;
            this.screen = 0;
        }
    }

    private void drawExitConfirm(Graphics g) {
        int msgY = 160;
        DrawUtil.drawWrapped(g, "确认退出？", 5, msgY);
        DrawUtil.drawButtons(g);
    }

    /**
     * The left soft key flag is not cleared because the application exits; sound is released first
     * so the player is freed before exit.
     */
    private void handleExit() {
        if (MainGameCanvas.softKeyLeft) {
            this.sound.release();
            AppMid.exit();
        } else if (MainGameCanvas.softKeyRight) {
            MainGameCanvas.softKeyRight = false;
            this.screen = 0;
        }
    }

    /**
     * Each screen routes to its own input handler. Screens 2 and 6 draw the same help, but only 6
     * changes MainGameCanvas.state on return.
     */
    public final void update() {
        switch (this.screen) {
            case -1:
                updateIntro();
                break;
            case 0:
                handleMenu();
                break;
            case 1:
                handleSound();
                break;
            case 2:
                handleBack();
                break;
            case 3:
                handleLinks();
                break;
            case 4:
                handleAbout();
                break;
            case 5:
                handleExit();
                break;
            case 6:
                handleReturn();
                break;
        }
    }

    /**
     * Only background is tested, which works because all six images are loaded together here and
     * cleared together in releaseImages. A second call while they are loaded does nothing.
     */
    public final void loadImages() {
        if (this.background == null) {
            this.background = DrawUtil.loadImage("/menu/main.png");


            this.arrow = DrawUtil.loadImage("/menu/arrow.png");
            this.menuLetter = DrawUtil.loadImage("/menu/menu_letter.png");
            this.cloud = DrawUtil.loadImage("/menu/cloud.png");
            this.title = DrawUtil.loadImage("/menu/title.png");
            this.hero = DrawUtil.loadImage("/menu/hero.png");

        }
    }

    /**
     * Clearing every reference and then requesting a collection frees the menu art before the game
     * loads its own assets.
     */
    private void releaseImages() {
        this.background = null;
        this.menuLetter = null;
        this.title = null;
        this.cloud = null;
        this.arrow = null;
        this.hero = null;
        System.gc();
    }

    /**
     * The value is narrowed to a byte. Screen 6 is reached only through this method, since the
     * menu cursor can select at most screen 5.
     */
    public final void setScreen(int screen) {
        this.screen = (byte) screen;
    }
}
