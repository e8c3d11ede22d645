package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's only screen. It runs the loop thread, keeps the key flags and hands every tick to
 * the screen of the current state: 0 the logo, 5 the music prompt, 1 the main menu.
 */
public final class MainGameCanvas extends Canvas implements Runnable {
    // Story counters: [0] the opening, [1] the first chapter.
    public static int[] progressSteps = new int[2];
    // Cycles 0..5, one step a tick.
    public static int animFrame;
    public static int state;
    public static boolean storyMode;
    public static boolean hardMode;
    public static boolean chapterFinished;
    // Set by the menu's continue entry: the game is read from the save.
    public static boolean resetRequested;
    // The speaker of the current line; -1 when nobody speaks.
    public static int scriptId = -1;
    public static int expMultiplier = 1;

    // 2, 8, 4 and 6 (and the d-pad) stay set while held; 5 sets keyFire once and fireHeld while
    // held.
    public static boolean keyUp;
    public static boolean keyDown;
    public static boolean keyLeft;
    public static boolean keyRight;
    public static boolean keyFire;
    public static boolean fireHeld;
    public static boolean key1;
    public static boolean key3;
    public static boolean key7;
    public static boolean key9;
    public static boolean keyStar;
    public static boolean keyHash;
    // The physical left soft key is the confirm side and sets softKeyRight; the physical right
    // one is the back side and sets softKeyLeft.
    public static boolean softKeyLeft;
    public static boolean softKeyRight;
    public static boolean anyKeyPressed;
    public static boolean anyKeyHeld;

    public boolean scriptActive;
    public boolean eventsEnabled = true;
    public boolean topPanelHidden;
    public boolean bottomPanelHidden;

    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    // Milliseconds a tick.
    private static final int TICK = 80;

    // Keys released since the last update. They are let go after it, so even a tap shorter than
    // a tick is seen once.
    private Vector releasedKeys = new Vector();
    private LogoScreen logo;
    private MenuScreen menu;

    public MainGameCanvas() {
        setFullScreenMode(true);
        logo = new LogoScreen();
        new Thread(this).start();
    }

    /**
     * One update, then one paint, a tick: the screens count painted frames and do part of their
     * logic while painting.
     */
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            update();
            letGoKeys();
            repaint();
            serviceRepaints();
            animFrame = animFrame < 5 ? animFrame + 1 : 0;
            long rest = TICK - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void update() {
        switch (state) {
            case 0:
                logo.update();
                break;
            case 1:
                if (menu == null) {
                    menu = new MenuScreen(this);
                }
                menu.update();
                break;
            case 5:
                MusicPlayer.getInstance().toggleSound();
                break;
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (state) {
            case 0:
                logo.paint(g);
                break;
            case 1:
                if (menu != null) {
                    menu.paint(g);
                }
                break;
            case 5:
                MusicPlayer.getInstance().drawPrompt(g);
                break;
        }
    }

    protected void keyPressed(int keyCode) {
        anyKeyPressed = true;
        anyKeyHeld = true;
        setKey(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        releasedKeys.addElement(new Integer(keyCode));
    }

    private void letGoKeys() {
        while (!releasedKeys.isEmpty()) {
            anyKeyHeld = false;
            setKey(((Integer) releasedKeys.elementAt(0)).intValue(), false);
            releasedKeys.removeElementAt(0);
        }
    }

    /**
     * A press sets the key's flag. A release clears only the held keys: the direction keys,
     * keyFire and fireHeld. The others stay set until the screen that reads them clears them.
     */
    private void setKey(int keyCode, boolean down) {
        switch (keyCode) {
            case KEY_NUM2:
                keyUp = down;
                return;
            case KEY_NUM8:
                keyDown = down;
                return;
            case KEY_NUM4:
                keyLeft = down;
                return;
            case KEY_NUM6:
                keyRight = down;
                return;
            case KEY_NUM5:
                keyFire = down;
                fireHeld = down;
                return;
            case KEY_NUM1:
                key1 |= down;
                return;
            case KEY_NUM3:
                key3 |= down;
                return;
            case KEY_NUM7:
                key7 |= down;
                return;
            case KEY_NUM9:
                key9 |= down;
                return;
            case KEY_STAR:
                keyStar |= down;
                return;
            case KEY_POUND:
                keyHash |= down;
                return;
            case KEY_SOFT_LEFT:
                softKeyRight |= down;
                return;
            case KEY_SOFT_RIGHT:
                softKeyLeft |= down;
                return;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }
        switch (action) {
            case UP:
                keyUp = down;
                break;
            case DOWN:
                keyDown = down;
                break;
            case LEFT:
                keyLeft = down;
                break;
            case RIGHT:
                keyRight = down;
                break;
            case FIRE:
                keyFire = down;
                fireHeld = down;
                break;
        }
    }

    public static void clearKeys() {
        keyUp = keyDown = keyLeft = keyRight = keyFire = fireHeld = false;
        key1 = key3 = key7 = key9 = keyStar = keyHash = false;
        softKeyLeft = softKeyRight = anyKeyPressed = anyKeyHeld = false;
    }

    public static void showMessage(String msg) {
    }

    public static void clearMessages() {
    }

    public static void enterStage(int id) {
    }

    public static void setHardMode(boolean on) {
        hardMode = on;
    }

    public void showPopup(String text) {
    }

    public void loadScript(String file, int index) {
    }

    public void updatePanelLayout() {
    }

    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    public void resetGame() {
    }
}
