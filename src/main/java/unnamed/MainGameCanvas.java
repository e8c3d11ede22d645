package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import billing.Billing;

/**
 * The game's only screen. It runs the loop thread, keeps the key flags and hands every tick to
 * the screen of the current state: 0 the logo, 5 the music prompt, 1 the main menu, 2 play, 3 the
 * attribute menu, 4 a purchase offer, 7 the system menu, 9 the item shop, 11 the save prompt
 * after leaving a town, 16 the travelling merchant.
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
    public static boolean continueRequested;
    // The speaker of the current line; -1 when nobody speaks.
    public static int speakerId = -1;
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
    // The left soft key is the confirm side, the right one the back side.
    public static boolean softKeyLeft;
    public static boolean softKeyRight;
    public static boolean anyKeyPressed;
    public static boolean anyKeyHeld;

    public boolean scriptActive;
    public boolean eventsEnabled = true;
    public boolean topPanelVisible;
    public boolean bottomPanelVisible;

    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    // Milliseconds a tick.
    private static final int TICK = 80;

    // Keys released since the last tick. They are let go at its end, so even a tap shorter than a
    // tick is seen once by the update and the paint.
    private Vector releasedKeys = new Vector();
    private LogoScreen logo;
    private MenuScreen menu;
    private Hero hero;
    private MapScene map;
    private ItemMenu itemMenu;
    private ShopPanel shopPanel;

    // From GameData.resourcePaths[2]: the 8x12 digits, 16 item icons indexed by
    // DrawUtil.itemIconIndex, 12 skill icons, the shop and menu background, the quest icon and the
    // item cursor.
    private Image digits;
    private Image[] itemIcons;
    private Image[] skillIcons;
    private Image background;
    private Image questIcon;
    private Image cursor;

    // The story's entry for each step of progressSteps[0] and [1], read from /script/story.s:
    // what the canvas does when the step is reached, the speaker, three numbers and a line.
    private static final int WAIT = 0;
    private static final int LINE = 1;
    private static final int PLAY = 2;
    private static final int PAN = 3;
    private static final int SHAKE = 4;
    private static final int GUANYIN = 5;
    private static final int STAGE = 6;
    private static final int NEXT = 7;
    private static final int CHAPTER = 8;
    private static final int BOSS = 9;
    private static final int STRIKE = 10;
    private byte[][] storyActions;
    private byte[][] storySpeakers;
    private short[][][] storyNumbers;
    private String[][] storyLines;
    // The counter and step whose entry ran last; -1 makes the next step's entry run.
    private int storyCounter;
    private int storyStep = -1;
    // The line on screen, from the story or from an NPC's conversation, and the conversation's
    // lines still to come, each {speaker, text}.
    private String line;
    private Vector talk = new Vector();

    // The charge skills that 0 cycles through, and the burst skills of 7, 9, * and #.
    private static final int[] CHARGE_SKILLS = { 4, 5, 11 };
    private static final int[] BURST_SKILLS = { 8, 9, 7, 6 };
    // The system menu's entries and cursor; the attribute menu's page and, on the figures page,
    // the attribute that a level-up point goes to.
    private static final String[] SYSTEM_ENTRIES = { "返回游戏", "保存进度", "游戏帮助", "回主菜单" };
    private static final String[] PAGES = { "属性", "技能", "物品", "任务" };
    private static final String[] ATTRIBUTES = { "力量", "体质", "敏捷", "智慧" };
    private int systemCursor;
    private int page;
    private int attributeCursor;
    // The purchase offer that enterStage opened and the state it returns to.
    private static int offer;
    private static int offerReturn;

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
            repaint();
            serviceRepaints();
            letGoKeys();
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
                MusicPlayer.getInstance().handlePrompt();
                break;
            case 2:
                if (!LoadingScreen.getInstance().started) {
                    if (scriptActive) {
                        // A conversation holds the hero until its last line.
                        if (keyFire) {
                            keyFire = false;
                            nextTalkLine();
                        }
                    } else if (softKeyLeft) {
                        // The physical left soft key: the system menu.
                        systemCursor = 0;
                        state = 7;
                    } else if (softKeyRight) {
                        // The physical right soft key: the attribute menu.
                        page = 0;
                        hero.resetMenus();
                        state = 3;
                    } else {
                        updateStory();
                        map.update();
                    }
                    softKeyRight = softKeyLeft = false;
                }
                break;
            case 3:
                updateAttributeMenu();
                break;
            case 4:
                updateOffer();
                break;
            case 7:
                updateSystemMenu();
                break;
            case 9:
                itemMenu.update(hero);
                break;
            case 11:
                // Leaving a town asks, once the new stage shows, whether to save; either answer
                // goes back to play.
                if (LoadingScreen.getInstance().started) {
                    break;
                }
                if (softKeyLeft) {
                    save();
                    state = 2;
                } else if (softKeyRight) {
                    state = 2;
                }
                softKeyLeft = softKeyRight = false;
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
                    if (line != null) {
                        DrawUtil.drawDialog(g, line, 230);
                    }
                    if (state == 11) {
                        DrawUtil.drawDialog(g, "保存进度？", 160);
                        DrawUtil.drawButtons(g);
                    }
                }
                break;
            case 3:
                drawAttributeMenu(g);
                break;
            case 4:
                drawOffer(g);
                break;
            case 7:
                g.drawImage(background, 0, 0, 0);
                for (int i = 0; i < SYSTEM_ENTRIES.length; i++) {
                    DrawUtil.drawFrameBox(g, 70, 100 + i * 30, 100, GameData.fontHeight + 10);
                    DrawUtil.drawColoredString(g, SYSTEM_ENTRIES[i], 72 + (96 - 4 * GameData.cjkCharWidth) / 2, 105 + i * 30, 0, 0xC40707, 0);
                }
                DrawUtil.drawImagePart(g, DrawUtil.arrowImage, 56, 107 + systemCursor * 30, 33, 0, 11, 11);
                DrawUtil.drawButtons(g);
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
     * Up and down choose, 5 or the confirm key acts, the back key returns to the game.
     */
    private void updateSystemMenu() {
        if (keyUp) {
            systemCursor = (systemCursor + SYSTEM_ENTRIES.length - 1) % SYSTEM_ENTRIES.length;
        } else if (keyDown) {
            systemCursor = (systemCursor + 1) % SYSTEM_ENTRIES.length;
        } else if (softKeyRight) {
            state = 2;
        } else if (keyFire || softKeyLeft) {
            switch (systemCursor) {
                case 0:
                    state = 2;
                    break;
                case 1:
                    // A scene saved halfway would miss the actors its stage loads for it.
                    if (storyMode) {
                        showMessage("剧情中不能保存");
                    } else {
                        save();
                    }
                    state = 2;
                    break;
                case 2:
                    // The help page returns to this menu (MenuScreen.handleReturn).
                    DrawUtil.resetScroll();
                    menu.setScreen(6);
                    state = 1;
                    break;
                case 3:
                    backToMenu();
                    break;
            }
        }
        clearKeys();
    }

    private void backToMenu() {
        menu.loadImages();
        menu.setScreen(0);
        continueRequested = false;
        hardMode = false;
        state = 1;
        MusicPlayer.getInstance().play(0);
    }

    /**
     * Four pages: the figures, where an unspent level-up point goes to an attribute, the skills,
     * the items and the quest. The confirm key turns the page; left and right do too on the pages
     * that do not use them. The back key closes the menu.
     */
    private void updateAttributeMenu() {
        if (softKeyRight) {
            hero.resetMenus();
            state = 2;
        } else if (softKeyLeft || (keyRight && (page == 0 || page == 3))) {
            turnPage(1);
        } else if (keyLeft && (page == 0 || page == 3)) {
            turnPage(PAGES.length - 1);
        } else {
            switch (page) {
                case 0:
                    if (keyUp) {
                        attributeCursor = (attributeCursor + 3) % 4;
                    } else if (keyDown) {
                        attributeCursor = (attributeCursor + 1) % 4;
                    } else if (keyFire && hero.levelUps > 0) {
                        hero.levelUps--;
                        switch (attributeCursor) {
                            case 0:
                                hero.strength++;
                                break;
                            case 1:
                                hero.vitality++;
                                break;
                            case 2:
                                hero.agility++;
                                break;
                            default:
                                hero.wisdom++;
                                break;
                        }
                        hero.recalcStats();
                    }
                    break;
                case 1:
                    hero.handleSkillMenu();
                    break;
                case 2:
                    hero.handleInventory();
                    break;
            }
        }
        clearKeys();
    }

    private void turnPage(int by) {
        page = (page + by) % PAGES.length;
        DrawUtil.resetScroll();
        hero.resetMenus();
    }

    private void drawAttributeMenu(Graphics g) {
        g.drawImage(background, 0, 0, 0);
        for (int i = 0; i < PAGES.length; i++) {
            DrawUtil.drawColoredString(g, PAGES[i], 42 + i * 44, 30, i == page ? 0xFFDF2F : 0x808080, i == page ? 0xFFDF2F : 0x808080, 0);
        }
        byte offset = (byte) (animFrame >> 1);
        switch (page) {
            case 0:
                String[] rows = { "等级 " + hero.heroLevel, "生命 " + hero.hp + "/" + hero.maxHp, "真气 " + hero.magic + "/" + hero.maxMagic,
                    "经验 " + hero.exp + "/" + hero.nextExp, "金 " + hero.gold, "攻击 " + hero.attackPower, "剩余点数 " + hero.levelUps };
                for (int i = 0; i < rows.length; i++) {
                    DrawUtil.drawColoredString(g, rows[i], 40, 60 + i * GameData.fontHeight, 0xFFDF2F, 0xFFFFFF, 0);
                }
                int[] values = { hero.strength, hero.vitality, hero.agility, hero.wisdom };
                for (int i = 0; i < 4; i++) {
                    DrawUtil.drawColoredString(g, ATTRIBUTES[i] + " " + values[i], 56, 180 + i * 20, 0xFFDF2F, 0xFFDF2F, 0);
                }
                DrawUtil.drawImagePart(g, DrawUtil.arrowImage, 40, 182 + attributeCursor * 20, 33, 0, 11, 11);
                break;
            case 1:
                hero.drawSkills(g, skillIcons, digits);
                break;
            case 2:
                hero.drawInventory(g, digits, itemIcons, cursor, offset);
                break;
            case 3:
                hero.drawQuest(g, questIcon, cursor, offset);
                break;
        }
        DrawUtil.drawCloseButton(g);
    }

    /**
     * Opens the offer for what the player lacks. Play stops while it is open, so a dead hero who
     * is hit again changes nothing.
     */
    public static void enterStage(int id) {
        if (state == 4) {
            return;
        }
        offer = id;
        offerReturn = state;
        state = 4;
    }

    private String offerText() {
        switch (offer) {
            case 1:
            case 2:
                return "金子不够了，购买20000金？";
            case 10:
                return "开启技能" + hero.skills[hero.selectedSkill].name + "？";
            case 13:
            case 18:
                return "你倒下了，原地复活？";
            case 14:
                return "购买通往龙宫的机票？";
            case 15:
            case 16:
            case 17:
            case 19:
            case 20:
            case 21:
                return "魂魄不够了，购买500个" + GameData.soulRequirementNames[(offer - 15) % 4].substring(0, 2) + "？";
        }
        return "";
    }

    private void drawOffer(Graphics g) {
        DrawUtil.drawFrameBox(g, 0, 0, 240, 320);
        DrawUtil.drawWrapped(g, offerText(), GameData.charsPerLine, 150);
        DrawUtil.drawButtons(g);
    }

    /**
     * Confirm asks the billing service; what it grants is given only when it was paid. Back, or
     * a failed purchase, returns to the screen that opened the offer; after a death the game is
     * over.
     */
    private void updateOffer() {
        boolean dead = offer == 13 || offer == 18;
        if (softKeyLeft) {
            if (Billing.buy(offer)) {
                switch (offer) {
                    case 1:
                    case 2:
                        hero.addGold(20000);
                        break;
                    case 10:
                        hero.learnSkill();
                        break;
                    case 13:
                    case 18:
                        hero.reset();
                        break;
                    case 14:
                        chapterFinished = true;
                        break;
                    default:
                        hero.addPotion((offer - 15) % 4, 500);
                        break;
                }
                showMessage("购买成功");
                state = offerReturn;
            } else {
                showMessage("购买失败");
                state = dead ? 1 : offerReturn;
            }
        } else if (softKeyRight) {
            state = dead ? 1 : offerReturn;
        }
        if (state == 1) {
            showMessage("游戏结束");
            backToMenu();
        }
        clearKeys();
    }

    /**
     * Runs the entry of a story step once, when storyMode reaches it; a line waits for 5.
     */
    private void updateStory() {
        if (!storyMode) {
            storyStep = -1;
            return;
        }
        int k = progressSteps[1] > 0 ? 1 : 0;
        int step = progressSteps[k];
        if (step >= storyActions[k].length) {
            return;
        }
        if (k != storyCounter || step != storyStep) {
            storyCounter = k;
            storyStep = step;
            line = null;
            speakerId = -1;
            short[] args = storyNumbers[k][step];
            switch (storyActions[k][step]) {
                case LINE:
                    line = storyLines[k][step];
                    speakerId = storySpeakers[k][step];
                    keyFire = false;
                    break;
                case PLAY:
                    storyMode = false;
                    break;
                case PAN:
                    map.panTo(args[0], args[1]);
                    break;
                case SHAKE:
                    map.shake(args[0], false);
                    break;
                case GUANYIN:
                    map.showGuanyin = true;
                    progressSteps[k]++;
                    break;
                case STAGE:
                case CHAPTER:
                    // What the stage loads depends on the step, so a scene's stage loads at the
                    // step itself; the chapter begins outside any scene.
                    if (storyActions[k][step] == CHAPTER) {
                        progressSteps[1] = 1;
                        storyMode = false;
                    }
                    map.loadStage(args[0]);
                    hero.setPosition(args[1] << 4, args[2] << 4);
                    map.scrollTo(args[1] << 4, args[2] << 4);
                    if (storyActions[k][step] == STAGE) {
                        progressSteps[k]++;
                    }
                    break;
                case NEXT:
                    progressSteps[k]++;
                    break;
                case BOSS:
                    // A boss fight on the stage the entry names; elsewhere the player walks
                    // there first.
                    if (map.stage == args[0]) {
                        setHardMode(true);
                    }
                    storyMode = false;
                    break;
                case STRIKE:
                    // The hero's scripted special; Hero advances the step when it lands.
                    hero.setState((byte) 11);
                    break;
            }
        } else if (line != null && keyFire) {
            keyFire = false;
            line = null;
            speakerId = -1;
            progressSteps[k]++;
        }
    }

    private void loadStory() {
        if (storyActions != null) {
            return;
        }
        storyActions = new byte[2][];
        storySpeakers = new byte[2][];
        storyNumbers = new short[2][][];
        storyLines = new String[2][];
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/script/story.s"));
            for (int k = 0; k < 2; k++) {
                int count = in.readShort();
                storyActions[k] = new byte[count];
                storySpeakers[k] = new byte[count];
                storyNumbers[k] = new short[count][3];
                storyLines[k] = new String[count];
                for (int step = 0; step < count; step++) {
                    storyActions[k][step] = in.readByte();
                    storySpeakers[k][step] = in.readByte();
                    for (int i = 0; i < 3; i++) {
                        storyNumbers[k][step][i] = in.readShort();
                    }
                    storyLines[k][step] = in.readUTF();
                }
            }
            in.close();
        } catch (IOException e) {
            System.out.println("load story error!");
        }
    }

    /**
     * Plays conversation number index of /script/file: each conversation is a count of lines,
     * then each line's speaker and text.
     */
    public void loadScript(String file, int index) {
        talk.removeAllElements();
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/script/" + file));
            for (int i = 0; i <= index; i++) {
                talk.removeAllElements();
                int count = in.readByte();
                for (int j = 0; j < count; j++) {
                    talk.addElement(new Object[] { new Integer(in.readByte()), in.readUTF() });
                }
            }
            in.close();
        } catch (IOException e) {
            System.out.println("load script error!" + file);
            return;
        }
        scriptActive = true;
        eventsEnabled = false;
        clearKeys();
        nextTalkLine();
    }

    private void nextTalkLine() {
        if (talk.isEmpty()) {
            scriptActive = false;
            eventsEnabled = true;
            line = null;
            speakerId = -1;
            return;
        }
        Object[] next = (Object[]) talk.elementAt(0);
        talk.removeElementAt(0);
        speakerId = ((Integer) next[0]).intValue();
        line = (String) next[1];
    }

    /**
     * The top panel holds level, hp, magic, exp and gold; the bottom one the quick slots of 1 and
     * 3, the charge skill that 0 selects and the burst skills of 7, 9, * and # with their
     * cooldowns. Hero sets each flag while the hero is away from that edge of the map, and the
     * panel is drawn then: it gets out of the way when the hero comes near it.
     */
    private void drawHud(Graphics g) {
        if (topPanelVisible) {
            DrawUtil.drawColoredString(g, "Lv" + hero.heroLevel, 2, 2, 0xFFDF2F, 0xFFFFFF, 0);
            drawBar(g, 40, 3, hero.hp, hero.maxHp, 0xE02020);
            drawBar(g, 40, 11, hero.magic, hero.maxMagic, 0x2060E0);
            drawBar(g, 40, 19, hero.exp, hero.nextExp, 0xE0C020);
            DrawUtil.drawColoredString(g, "金" + hero.gold, 146, 2, 0xFFDF2F, 0xFFDF2F, 0);
        }
        if (bottomPanelVisible) {
            drawSlot(g, hero.equipped[4], 4);
            drawSlot(g, hero.equipped[3], 40);
            g.drawImage(skillIcons[CHARGE_SKILLS[hero.activeSkill]], 90, 296, 0);
            g.setColor(0xFFFFFF);
            g.drawRect(89, 295, 17, 17);
            for (int i = 0; i < 4; i++) {
                g.drawImage(skillIcons[BURST_SKILLS[i]], 130 + i * 27, 296, 0);
                DrawUtil.drawSmallNumber(g, hero.getBuffTime(BURST_SKILLS[i]), 130 + i * 27, 286);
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
            item.draw(g, digits, itemIcons[DrawUtil.itemIconIndex(item.kind)], x, 296, true);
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
                softKeyLeft |= down;
                return;
            case KEY_SOFT_RIGHT:
                softKeyRight |= down;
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
        softKeyRight = softKeyLeft = anyKeyPressed = anyKeyHeld = false;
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

    /**
     * A boss fight: its own music while it lasts, the normal track after.
     */
    public static void setHardMode(boolean on) {
        hardMode = on;
        MusicPlayer.getInstance().play(on ? 2 : 1);
    }

    public void showPopup(String text) {
        popup = text;
        popupTimer = 15;
    }

    /**
     * Sets the panel flags as Hero does while walking, after the hero or the camera jumped. The
     * map under construction calls this before the canvas holds it, so resetGame calls it again.
     */
    public void updatePanelLayout() {
        if (map != null) {
            topPanelVisible = hero.posY > 20;
            bottomPanelVisible = hero.posY < map.getPixelHeight() - 52 - 24;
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
        if (continueRequested && !loadRecord()) {
            continueRequested = false;
        }
        if (!continueRequested) {
            // A new game: the opening, from its first step, on stage 39.
            progressSteps[0] = 0;
            progressSteps[1] = 0;
            storyMode = true;
            chapterFinished = false;
        }
        hardMode = false;
        speakerId = -1;
        scriptActive = false;
        eventsEnabled = true;
        line = null;
        storyStep = -1;
        loadImages();
        loadStory();
        map = null;
        state = 2;
        hero = new Hero(GameData.resourcePaths[1], DrawUtil.loadImage("/spx/wukong.png"), this);
        if (!continueRequested) {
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
        digits = DrawUtil.loadBinaryImage(pack, GameData.uiImageOffsets[0]);
        itemIcons = cutStrip(DrawUtil.loadBinaryImage(pack, GameData.uiImageOffsets[1]), 16);
        skillIcons = cutStrip(DrawUtil.loadBinaryImage(pack, GameData.uiImageOffsets[2]), 12);
        questIcon = DrawUtil.loadBinaryImage(pack, GameData.uiImageOffsets[3]);
        cursor = DrawUtil.loadBinaryImage(pack, GameData.uiImageOffsets[4]);
        background = DrawUtil.loadBinaryImage(pack, GameData.uiImageOffsets[5]);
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
        RecordStore store = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(progressSteps[0]);
            out.writeInt(progressSteps[1]);
            out.writeBoolean(storyMode);
            out.writeBoolean(chapterFinished);
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("bx2", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save canvas rms error");
            DrawUtil.closeStore(store);
        }
        map.saveProgress();
        hero.saveGame();
    }

    /**
     * Returns false when nothing is saved.
     */
    private boolean loadRecord() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("bx2", true);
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
            DrawUtil.closeStore(store);
            return false;
        }
    }
}
