package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's only screen. It runs the loop thread, keeps the key flags and hands every tick to
 * the screen of the current state: 0 the logo, 5 the music prompt, 1 the main menu, 2 play, 9 the
 * item shop, 11 the save prompt after leaving a town, 16 the travelling merchant.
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
    private Hero hero;
    private MapScene map;
    private ItemMenu itemMenu;
    private ShopPanel shopPanel;

    // From GameData.resourcePaths[2]: the 8x12 digits, 16 item icons indexed by
    // DrawUtil.getCategory, 12 skill icons, the shop background.
    private Image digits;
    private Image[] itemIcons;
    private Image[] skillIcons;
    private Image background;

    // The text box of showMessage and the notice of showPopup, each with the ticks it has left.
    private static String message;
    private static int messageTimer;
    private String popup;
    private int popupTimer;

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
            case 2:
                if (!LoadingScreen.getInstance().started) {
                    map.update();
                }
                break;
            case 9:
                itemMenu.update(hero);
                break;
            case 11:
                // Leaving a town asks whether to save; either answer goes back to play.
                if (softKeyRight) {
                    save();
                    state = 2;
                } else if (softKeyLeft) {
                    state = 2;
                }
                softKeyRight = softKeyLeft = false;
                break;
            case 16:
                shopPanel.update(hero);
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
            case 2:
            case 11:
                // A stage load shows the loading screen until it ends itself.
                if (LoadingScreen.getInstance().started) {
                    LoadingScreen.getInstance().draw(g, 300);
                } else if (map != null) {
                    map.render(g, skillIcons);
                    drawHud(g);
                    if (state == 11) {
                        DrawUtil.drawDialog(g, "保存进度？", 160);
                        DrawUtil.drawButtons(g);
                    }
                }
                break;
            case 9:
                itemMenu.paint(g, itemIcons);
                break;
            case 16:
                shopPanel.paint(g, itemIcons);
                break;
        }
        drawNotices(g);
    }

    /**
     * The top panel holds level, hp, magic, exp and gold; the bottom one the quick slots of 1 and
     * 3, the charge skill that 0 selects and the burst skills of 7, 9, * and # with their
     * cooldowns. Hero sets each flag while the hero is away from that edge of the map, and the
     * panel is drawn then: it gets out of the way when the hero comes near it.
     */
    private void drawHud(Graphics g) {
        if (topPanelHidden) {
            DrawUtil.drawColoredString(g, "Lv" + hero.level2, 2, 2, 0xFFDF2F, 0xFFFFFF, 0);
            drawBar(g, 40, 3, hero.hp, hero.maxHp, 0xE02020);
            drawBar(g, 40, 11, hero.magic, hero.maxMagic, 0x2060E0);
            drawBar(g, 40, 19, hero.exp, hero.nextExp, 0xE0C020);
            DrawUtil.drawColoredString(g, "金" + hero.gold, 146, 2, 0xFFDF2F, 0xFFDF2F, 0);
        }
        if (bottomPanelHidden) {
            drawSlot(g, hero.equipped[4], 4);
            drawSlot(g, hero.equipped[3], 40);
            int[] charge = { 4, 5, 11 };
            g.drawImage(skillIcons[charge[hero.activeSkill]], 90, 296, 0);
            g.setColor(0xFFFFFF);
            g.drawRect(89, 295, 17, 17);
            int[] burst = { 8, 9, 7, 6 };
            for (int i = 0; i < 4; i++) {
                g.drawImage(skillIcons[burst[i]], 130 + i * 27, 296, 0);
                DrawUtil.drawSmallNumber(g, hero.getBuffTime(burst[i]), 130 + i * 27, 286);
            }
        }
    }

    private void drawBar(Graphics g, int x, int y, int value, int max, int color) {
        g.setColor(0x404040);
        g.fillRect(x, y, 100, 5);
        g.setColor(color);
        g.fillRect(x, y, max > 0 ? Math.min(value, max) * 100 / max : 0, 5);
    }

    private void drawSlot(Graphics g, Equipment item, int x) {
        g.setColor(0xFFFFFF);
        g.drawRect(x - 1, 295, 17, 17);
        if (item != null) {
            item.draw(g, digits, itemIcons[DrawUtil.getCategory(item.kind)], x, 296, true);
        }
    }

    /**
     * The message box and the popup over whatever the state shows, each for a while.
     */
    private void drawNotices(Graphics g) {
        if (message != null) {
            DrawUtil.drawDialog(g, message, 130);
            if (--messageTimer <= 0) {
                message = null;
            }
        }
        if (popup != null && map != null) {
            DrawUtil.drawColoredString(g, popup, hero.posX - map.cameraX, hero.posY - map.cameraY - 30 + popupTimer, 0xFFDF2F, 0xFFDF2F, 0);
            if (--popupTimer <= 0) {
                popup = null;
            }
        }
    }

    protected void keyPressed(int keyCode) {
        anyKeyPressed = true;
        anyKeyHeld = true;
        // 0 has no flag: in play it switches the charge skill.
        if (keyCode == KEY_NUM0 && state == 2 && hero != null) {
            hero.activeSkill = (hero.activeSkill + 1) % 3;
        }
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

    /**
     * Replaces the message on screen and shows it for another 30 ticks.
     */
    public static void showMessage(String msg) {
        message = msg;
        messageTimer = 30;
    }

    public static void clearMessages() {
        message = null;
    }

    public static void enterStage(int id) {
    }

    public static void setHardMode(boolean on) {
        hardMode = on;
    }

    public void showPopup(String text) {
        popup = text;
        popupTimer = 15;
    }

    public void loadScript(String file, int index) {
    }

    /**
     * Sets the panel flags as Hero does while walking, after the hero or the camera jumped. The
     * map under construction calls this before the canvas holds it, so resetGame calls it again.
     */
    public void updatePanelLayout() {
        if (map != null) {
            topPanelHidden = hero.posY > 20;
            bottomPanelHidden = hero.posY < map.getPixelHeight() - 52 - 24;
        }
    }

    public void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Menu entries 0 and 1. The story globals are set first, because the sprites and the map read
     * them while they are built, and the state leaves the menu, whose images are released, before
     * the map's first stage load repaints. A continue with nothing saved starts a new game.
     */
    public void resetGame() {
        if (resetRequested && !loadRecord()) {
            resetRequested = false;
        }
        if (!resetRequested) {
            // A new game: the opening, from its first step, on stage 39.
            progressSteps[0] = 0;
            progressSteps[1] = 0;
            storyMode = true;
            chapterFinished = false;
        }
        hardMode = false;
        scriptId = -1;
        loadImages();
        map = null;
        state = 2;
        hero = new Hero(GameData.resourcePaths[1], DrawUtil.loadImage("/spx/wukong.png"), this);
        if (!resetRequested) {
            // Between the monk and the horse, as on stage 40.
            hero.setPosition(16, 160);
        }
        map = new MapScene(hero, this);
        updatePanelLayout();
        MusicPlayer.getInstance().play(1);
        clearKeys();
    }

    private void loadImages() {
        if (digits != null) {
            return;
        }
        String pack = GameData.resourcePaths[2];
        digits = DrawUtil.loadBinaryImage(pack, GameData.sceneOffsets[0]);
        itemIcons = cutStrip(DrawUtil.loadBinaryImage(pack, GameData.sceneOffsets[1]), 16);
        skillIcons = cutStrip(DrawUtil.loadBinaryImage(pack, GameData.sceneOffsets[2]), 12);
        background = DrawUtil.loadBinaryImage(pack, GameData.sceneOffsets[5]);
        itemMenu = new ItemMenu(background);
        shopPanel = new ShopPanel(background);
    }

    /**
     * A strip of 16x16 icons side by side.
     */
    private Image[] cutStrip(Image strip, int count) {
        Image[] icons = new Image[count];
        for (int i = 0; i < count; i++) {
            icons[i] = DrawUtil.cropImage(strip, 16, 16, i << 4, 0);
        }
        return icons;
    }

    /**
     * Record 1 of "bx2", written before the map's record 2 and the hero's record 3: the story
     * counters and flags that the canvas restores itself.
     */
    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(progressSteps[0]);
            out.writeInt(progressSteps[1]);
            out.writeBoolean(storyMode);
            out.writeBoolean(chapterFinished);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("bx2", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save canvas rms error");
        }
        map.saveProgress();
        hero.saveGame();
    }

    /**
     * Returns false when nothing is saved.
     */
    private boolean loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("bx2", true);
            if (store.getNumRecords() < 3) {
                store.closeRecordStore();
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            progressSteps[0] = in.readInt();
            progressSteps[1] = in.readInt();
            storyMode = in.readBoolean();
            chapterFinished = in.readBoolean();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.out.println("load canvas rms error");
            return false;
        }
    }
}
