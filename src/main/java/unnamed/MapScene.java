/*
 * Runs one explorable stage of the game. loadStage reads a stage's tile grids from a map resource,
 * cuts a tile strip into 16-pixel tiles, and fills the object, NPC and monster lists from the
 * stage id and the two story counters in MainGameCanvas.progressSteps. update advances story
 * triggers, moves the hero, pans or follows the camera and checks exit tiles; render draws layers,
 * actors, bullets, a minimap and the stage-name banner back to front. Exits in checkExits call
 * loadStage and then focusOn or scrollTo, which place the hero and clamp a 240 by 320 pixel camera
 * inside the new map. Camera and stage id persist in record 2 of the "bx2" record store. Monster,
 * NPC and bullet updates run inside render's helpers, so draw order is also update order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All fields here are per instance, but story progress, the story and hard mode flags, the game
 * state and the animation frame are static fields of MainGameCanvas, which many branches below
 * both read and advance.
 */
public final class MapScene {
    /**
     * Built in loadTileset over exitTiles rather than the ground grid, drawn second with draw(g,
     * true), and the layer handed to the hero, NPC and monster updates.
     */
    private TileMap topLayer;
    /**
     * Built over groundTiles and drawn first so everything else covers it; both layers share
     * tileImages and are given the same offset in every call that sets one.
     */
    private TileMap groundLayer;
    /**
     * Row-major grid indexed [row][column], read by loadMap; its column count becomes tileWidth
     * and its row count tileHeight.
     */
    private byte[][] groundTiles;
    /**
     * Second grid of the same size; values 1 to 4 mark exits, which drawExits shows as arrows and
     * checkExits turns into stage changes, while other values are read but start no stage change.
     */
    private byte[][] exitTiles;
    /**
     * Held only while loadTileset cuts it into tiles, then set to null so it can be collected.
     */
    private Image tileSheet;
    /**
     * 71 slots allocated once; each loadTileset overwrites the first sheetWidth / 16 entries and
     * leaves later slots holding tiles from an earlier strip, so a strip may be at most 71 tiles
     * (1136 pixels) wide.
     */
    private Image[] tileImages;

    /**
     * Scenery rebuilt by loadObjects; render draws each entry before or after the hero depending
     * on its positionY against the hero's bottom edge.
     */
    private Vector objects;
    /**
     * Sprite2 instances from loadMonsters; drawMonsterLayer updates them and removes dead ones,
     * and several story steps in update wait for this list to be empty.
     */
    private Vector monsters;
    /**
     * Static Decorations; update's steps 79, 83 and 89 reach elements 0 and 1 directly, so the
     * order loadNpcs adds them in matters.
     */
    private Vector npcs;
    /**
     * MovingSprites that drawNpcs updates and paints on every render call, whatever
     * MainGameCanvas.state is.
     */
    private Vector dynamicNpcs;
    /**
     * Emptied on each stage load by loadMonsters; drawBullets advances them and removes the
     * inactive ones.
     */
    private Vector bullets;

    /**
     * Shared with the canvas; focusOn and the scripted branches of checkExits set its position.
     */
    public Hero player;

    /**
     * Sheet handed to every drawEffects call for the hero, decorations and moving NPCs.
     */
    private Image emotionIcons;
    /**
     * Loaded before effectManager is constructed, because the pool takes it in its constructor.
     */
    private Image dropImage;
    /**
     * Pool cleared at each loadStage, filled by monster deaths and by stage 40's load, and drawn
     * right after the tile layers and exit arrows.
     */
    private EffectPool effectManager;
    /**
     * Loaded once in loadImages; drawGuanyin returns without drawing while it is null.
     */
    private Image guanyinImage;

    /**
     * World pixel position of this figure; the defaults 240 and 208 are restored by update at
     * progressSteps[0] 123 and 163, while loadNpcs and checkExits move it off-map before a
     * scripted slide.
     */
    private int guanyinX = 240;
    private int guanyinY = 208;
    /**
     * Gates drawGuanyin in render; drawGuanyin clears it when an exit slide ends, and update
     * clears it at the two reset steps.
     */
    public boolean showGuanyin = false;

    /**
     * Current stage id; it keys every switch in checkExits, indexes GameData.mapNames for the
     * banner, and scales the drop chance in drawMonsterLayer.
     */
    public int stage;
    /**
     * World pixel of the view's top-left corner; layers are offset by its negation, and
     * drawGuanyin and drawExits subtract it to get screen positions.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Snapshot taken at the start of each non-panning update and by focusOn and scrollTo;
     * restoreCamera copies it back.
     */
    private int savedCameraX;
    private int savedCameraY;

    /**
     * Number of render calls the stage-name banner stays visible; loadStage sets 30 and render
     * counts it down by one per call.
     */
    private byte messageTimer;

    /**
     * Positions recorded by drawMonsterLayer for drawMinimap; it has 10 rows, the largest stage
     * here adds 9 monsters, and an eleventh live monster would index past the end.
     */
    private int[][] monsterPositions = new int[10][2];
    /**
     * List size read at the start of drawMonsterLayer, before dead monsters are removed, so the
     * minimap still marks a monster during the frame it dies.
     */
    private int monsterCount;

    /**
     * One row per exit code 1 to 4 holding column, row and code of the last such tile in row-major
     * order; drawMinimap treats column 0 with row 0 as no exit, so an exit on the top-left tile is
     * not marked.
     */
    private byte[][] exitPoints = new byte[4][3];

    /**
     * True while panCamera moves the view; during that time update skips drop pickup, setting
     * layer offsets from the camera, and exit checks.
     */
    private boolean cameraMoving;
    /**
     * Current pan point in world pixels, which scrollTo turns into a view centre by subtracting
     * 120 and 160; it keeps its unclamped value even when scrollTo clamps the camera.
     */
    private int cameraPanX;
    private int cameraPanY;
    /**
     * Pan goal; panCamera steps 4 pixels and stops only on exact equality, so each axis must lie a
     * multiple of 4 from the starting point.
     */
    private int targetPanX;
    private int targetPanY;

    /**
     * Update calls left in the current shake; update calls updateShake only while this is
     * positive.
     */
    private int shakeTimer;
    /**
     * When true the timer is not decremented, so the shake lasts until shake is called again, for
     * example with a duration of 0.
     */
    private boolean shakeHold;

    /**
     * Map width in tiles (columns); stored as a byte, so a map wider than 127 tiles would not be
     * kept correctly, and the same holds for tileHeight.
     */
    private byte tileWidth;
    private byte tileHeight;
    /**
     * Canvas used for repaints during loading and for updatePanelLayout after camera moves;
     * focusOn and scrollTo skip that call when it is null.
     */
    private MainGameCanvas game;

    /**
     * Replaces every stage-dependent grid, layer and list for stageId, which must be 0 to 41:
     * loadTileset has no strip for any other id and would throw on the null sheet. The loaders
     * read MainGameCanvas.progressSteps as it stands during this call, so callers that want a
     * stage to spawn the NPCs of a given step must set that step before calling, or raise it only
     * afterwards.
     */
    public final void loadStage(int stageId) {
        // Flushes pending paints, then starts the loading screen and forces it onto the display
        // before the blocking resource loads begin.
        game.serviceRepaints();
        LoadingScreen.getInstance().start(true);
        game.repaintNow();
        MainGameCanvas.clearKeys();
        // Cleared before loadObjects, which at stage 40 puts a starting entry into this same pool.
        this.effectManager.clear();
        // Shows the new stage's name banner for 30 render calls.
        this.messageTimer = 30;
        // Stored after a byte cast, matching saveProgress, which writes the stage with writeByte.
        this.stage = (byte) stageId;
        // Must come before loadTileset, which takes both layers' sizes from the grids read here.
        this.loadMap(stageId);
        this.loadObjects(stageId);
        this.loadTileset(stageId);
        this.loadMonsters(stageId);
        this.loadNpcs(stageId);
    }

    /**
     * Rebuilds both NPC lists for the stage. Most cases add NPCs only at specific progressSteps
     * values, so one stage shows different characters at different story points, and a stage with
     * no case ends with both lists empty. Each image is loaded once per branch and shared by the
     * sprites that use it.
     */
    private void loadNpcs(int stageId) {
        this.npcs.removeAllElements();
        this.dynamicNpcs.removeAllElements();
        // Requests a collection after the old NPCs are dropped and before the new images are
        // loaded.
        System.gc();
        Image image = null;
        switch (stageId) {
            case 0:
                // Stage 0's decoration image comes from a packed binary file, unlike the PNG files
                // the other cases load.
                image = DrawUtil.loadBinaryImage("/obj/ta.bin", 716);
                this.npcs.addElement(new Decoration(image, 15, 11, 16, 21, 100));
                // The three moving NPCs on this stage exist only when it is loaded in story mode.
                if (MainGameCanvas.storyMode) {
                    Image tangseng = DrawUtil.loadImage("/dynamic_npc/tangseng.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/tangseng.sprite", tangseng, 1, 14, 16, 24, 12, 1));
                    Image horse = DrawUtil.loadImage("/dynamic_npc/horse.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/horse.sprite", horse, 2, 16, 16, 20, 13, 2));
                    Image lvniang = DrawUtil.loadImage("/dynamic_npc/lvniang.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/lvniang.sprite", lvniang, 5, 16, 16, 20, 1, 9));
                }
                break;
            case 3:
                image = DrawUtil.loadImage("/static_npc/taibai.png");
                this.npcs.addElement(new Decoration(image, 7, 17, 24, 24, 20));
                // Exact-value tests: these NPCs appear only if the stage is entered at step 108 or
                // 153. checkExits raises 107 to 108 before loading this stage from stage 4, and
                // loads it from stage 19 while the step is still 153.
                if (MainGameCanvas.progressSteps[1] == 108) {
                    Image tangseng = DrawUtil.loadImage("/dynamic_npc/tangseng.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/tangseng.sprite", tangseng, 5, 19, 16, 24, 1, 1));
                    Image horse = DrawUtil.loadImage("/dynamic_npc/horse.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/horse.sprite", horse, 6, 19, 16, 20, 1, 2));
                    Image zhuzaiNpc = DrawUtil.loadImage("/spx/bajie.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/spx/bajie.sprite", zhuzaiNpc, 7, 19, 11, 24, 1, 3));
                } else if (MainGameCanvas.progressSteps[1] == 153) {
                    Image tangseng = DrawUtil.loadImage("/dynamic_npc/tangseng.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/tangseng.sprite", tangseng, 4, 19, 16, 24, 1, 1));
                    Image shasengNpc = DrawUtil.loadImage("/spx/shaseng.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/spx/shaseng.sprite", shasengNpc, 1, 19, 11, 24, 1, 4));
                }
                break;
            case 4:
                // At step 20 this block and the next both run, adding three moving NPCs here plus
                // two dogs and four decorations below; at step 1 only these three appear.
                if (MainGameCanvas.progressSteps[1] == 1 || MainGameCanvas.progressSteps[1] == 20) {
                    Image tangseng = DrawUtil.loadImage("/dynamic_npc/tangseng.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/tangseng.sprite", tangseng, 1, 19, 16, 24, 1, 1));
                    Image horse = DrawUtil.loadImage("/dynamic_npc/horse.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/horse.sprite", horse, 2, 19, 16, 20, 1, 2));
                    Image laoyu = DrawUtil.loadImage("/dynamic_npc/laoyu.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/laoyu.sprite", laoyu, 4, 15, 16, 24, 5, 10));
                }
                // Both dogs share one image and sprite file, and the two laoren decorations share
                // one image.
                if (MainGameCanvas.progressSteps[1] > 19) {
                    Image dog = DrawUtil.loadImage("/dynamic_npc/dog.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/dog.sprite", dog, 3, 7, 16, 16, 5, 19));
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/dog.sprite", dog, 15, 11, 16, 16, 5, 19));
                    Image shopNpc = DrawUtil.loadImage("/static_npc/shop.png");
                    this.npcs.addElement(new Decoration(shopNpc, 13, 16, 16, 28, 17));
                    Image laorenNpc = DrawUtil.loadImage("/static_npc/laoren.png");
                    this.npcs.addElement(new Decoration(laorenNpc, 10, 8, 16, 28, 18));
                    this.npcs.addElement(new Decoration(laorenNpc, 21, 21, 16, 28, 18));
                    Image manNpc = DrawUtil.loadImage("/static_npc/man.png");
                    this.npcs.addElement(new Decoration(manNpc, 20, 8, 16, 28, 16));
                }
                break;
            case 5:
                Image pigNpc;
                // checkExits loads this stage from stage 4 while the step is still 25 and from
                // stage 6 while it is still 71, raising it only afterwards, so those entries get
                // these escort NPCs; step 104 gives the same set as 71.
                if (MainGameCanvas.progressSteps[1] == 25) {
                    Image tangseng = DrawUtil.loadImage("/dynamic_npc/tangseng.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/tangseng.sprite", tangseng, 1, 14, 16, 24, 12, 1));
                    Image horse = DrawUtil.loadImage("/dynamic_npc/horse.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/horse.sprite", horse, 2, 14, 16, 20, 12, 2));
                } else if (MainGameCanvas.progressSteps[1] == 71 || MainGameCanvas.progressSteps[1] == 104) {
                    Image tangseng = DrawUtil.loadImage("/dynamic_npc/tangseng.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/tangseng.sprite", tangseng, 7, 14, 16, 24, 1, 1));
                    Image horse = DrawUtil.loadImage("/dynamic_npc/horse.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/horse.sprite", horse, 8, 14, 16, 20, 1, 2));
                    Image zhuzaiNpc = DrawUtil.loadImage("/spx/bajie.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/spx/bajie.sprite", zhuzaiNpc, 10, 14, 11, 24, 1, 3));
                }
                // This decoration is added first and so becomes npcs element 0, whose image update
                // replaces at steps 79, 83 and 89; the laoren decoration added next is element 1,
                // the one those steps call triggerEffect on.
                if (MainGameCanvas.progressSteps[1] < 72) {
                    pigNpc = DrawUtil.loadImage("/static_npc/pig.png");
                } else {
                    pigNpc = DrawUtil.loadImage("/static_npc/mm.png");
                }
                this.npcs.addElement(new Decoration(pigNpc, 9, 11, 16, 28, 14));
                Image laorenNpc = DrawUtil.loadImage("/static_npc/laoren.png");
                this.npcs.addElement(new Decoration(laorenNpc, 11, 11, 16, 28, 13));
                break;
            case 18:
                // Step 42 adds one moving NPC; step 53 only moves the figure above the map so
                // drawGuanyin's step 56 can slide it down. From y = -60 at 4 pixels per frame it
                // first passes 60 after 31 frames, at 64.
                if (MainGameCanvas.progressSteps[1] == 42) {
                    Image lvniang = DrawUtil.loadImage("/dynamic_npc/lvniang.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/lvniang.sprite", lvniang, 11, 8, 16, 24, 9, 9));
                } else if (MainGameCanvas.progressSteps[1] == 53) {
                    guanyinY = -60;
                    guanyinX = 160;
                }
                break;
            case 20:
                // Stage 20 always gets this NPC, whatever the progress.
                Image gui = DrawUtil.loadImage("/dynamic_npc/gui.png");
                this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/gui.sprite", gui, 9, 5, 16, 24, 0, 21));
                break;
            case 24:
                Image shopNpc2 = DrawUtil.loadImage("/static_npc/shop.png");
                this.npcs.addElement(new Decoration(shopNpc2, 21, 12, 16, 28, 17));
                Image dog2 = DrawUtil.loadImage("/dynamic_npc/dog.png");
                this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/dog.sprite", dog2, 3, 7, 16, 16, 5, 19));
                this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/dog.sprite", dog2, 15, 11, 16, 16, 5, 19));
                break;
            case 33:
                // Step 168 and every later step give the same two NPCs at different start
                // positions; earlier steps give none.
                if (MainGameCanvas.progressSteps[1] == 168) {
                    Image tangseng = DrawUtil.loadImage("/dynamic_npc/tangseng.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/tangseng.sprite", tangseng, 10, 11, 16, 24, 8, 1));
                    Image horse = DrawUtil.loadImage("/dynamic_npc/horse.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/horse.sprite", horse, 10, 11, 16, 20, 12, 2));
                } else if (MainGameCanvas.progressSteps[1] > 168) {
                    Image tangseng = DrawUtil.loadImage("/dynamic_npc/tangseng.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/tangseng.sprite", tangseng, 8, 12, 16, 24, 12, 1));
                    Image horse = DrawUtil.loadImage("/dynamic_npc/horse.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/horse.sprite", horse, 12, 12, 16, 20, 9, 2));
                }
                break;
            case 38:
                if (MainGameCanvas.progressSteps[1] == 96) {
                    Image lvniang = DrawUtil.loadImage("/dynamic_npc/lvniang.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/lvniang.sprite", lvniang, 7, 12, 16, 24, 13, 9));
                } else if (MainGameCanvas.progressSteps[1] == 175) {
                    Image shasengNpc = DrawUtil.loadImage("/spx/shaseng.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/spx/shaseng.sprite", shasengNpc, 11, 15, 16, 32, 1, 4));
                    Image zhuzaiNpc = DrawUtil.loadImage("/spx/bajie.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/spx/bajie.sprite", zhuzaiNpc, 7, 15, 20, 32, 1, 3));
                }
                break;
            case 39:
            // Stages 39 and 40 share these two NPCs with no progress test.
            case 40: {
                Image tangseng = DrawUtil.loadImage("/dynamic_npc/tangseng.png");
                this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/tangseng.sprite", tangseng, 1, 8, 16, 24, 12, 1));
                Image horse = DrawUtil.loadImage("/dynamic_npc/horse.png");
                this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/horse.sprite", horse, 1, 12, 16, 20, 13, 2));
                break;
            }
            case 41:
                // Uses the first progress counter; update raises it from 79 to 80 once stage 41's
                // bandits are gone, so these NPCs appear when the stage is loaded at 80.
                if (MainGameCanvas.progressSteps[0] == 80) {
                    Image tangseng = DrawUtil.loadImage("/dynamic_npc/tangseng.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/tangseng.sprite", tangseng, 16, 2, 16, 24, 12, 1));
                    Image horse = DrawUtil.loadImage("/dynamic_npc/horse.png");
                    this.dynamicNpcs.addElement(new MovingSprite("/dynamic_npc/horse.sprite", horse, 16, 4, 16, 20, 13, 2));
                }
                break;
            default:
                break;
        }
        image = null;
    }

    /**
     * Moves and draws the scripted figure. Only one counter drives it: progressSteps[1] when
     * positive, otherwise progressSteps[0]. At the listed steps it slides 4 pixels per call and
     * raises the step once it passes a limit; the slides at 70 and 167 also hide it and leave
     * story mode. At any other step it is drawn in place.
     */
    private void drawGuanyin(Graphics graphics) {
        if (guanyinImage == null) {
            return;
        }
        int animFrame;
        if (MainGameCanvas.progressSteps[1] > 0) {
            switch (MainGameCanvas.progressSteps[1]) {
                // Slide down: from the y of -60 that loadNpcs sets for stage 18, 31 calls bring it
                // to 64, the first value past 60.
                case 56:
                    this.guanyinY += 4;
                    if (this.guanyinY > 60) {
                        MainGameCanvas.progressSteps[1]++;
                    }
                    break;
                case 70:
                    this.guanyinY -= 4;
                    if (this.guanyinY < -60) {
                        this.showGuanyin = false;
                        MainGameCanvas.progressSteps[1]++;
                        MainGameCanvas.storyMode = false;
                    }
                    break;
                // Slide right from the x of -60 that checkExits sets: 24 calls bring it to 36, the
                // first value past 32.
                case 157:
                    this.guanyinX += 4;
                    if (this.guanyinX > 32) {
                        MainGameCanvas.progressSteps[1]++;
                    }
                    break;
                case 167:
                    this.guanyinX -= 4;
                    if (this.guanyinX < -50) {
                        this.showGuanyin = false;
                        MainGameCanvas.progressSteps[1]++;
                        MainGameCanvas.storyMode = false;
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch (MainGameCanvas.progressSteps[0]) {
                // From the default x of 240 it takes 49 calls to drop below 48, ending at 44.
                case 114:
                    this.guanyinX -= 4;
                    if (this.guanyinX < 48) {
                        MainGameCanvas.progressSteps[0]++;
                    }
                    break;
                // From the default 240, 41 calls bring it to 76, the first value below 80.
                case 153:
                    this.guanyinX -= 4;
                    if (this.guanyinX < 80) {
                        MainGameCanvas.progressSteps[0]++;
                    }
                    break;
                default:
                    break;
            }
        }

        // Subtracts the camera and bobs by half the shared animation frame; animFrame is captured
        // in this expression so the talk icon below uses the same bob.
        graphics.drawImage(guanyinImage, this.guanyinX - cameraX, this.guanyinY + ((animFrame = MainGameCanvas.animFrame) >> 1) - cameraY, 0);
        // Speaker 7 adds a talk icon 12 pixels right of and 15 pixels above the figure's drawn
        // corner.
        if (MainGameCanvas.speakerId == 7) {
            DrawUtil.drawTalkIcon(graphics, (this.guanyinX - cameraX) + 12, (this.guanyinY + (animFrame >> 1) - cameraY) - 15);
        }
    }

    /**
     * Renders decorations, then updates and paints each moving NPC in a single loop, so moving
     * NPCs advance once per render call regardless of MainGameCanvas.state. Each list's size is
     * read before its loop: an NPC added during an update is first visited next frame, and an
     * update that removed one would make a later elementAt fail.
     */
    private void drawNpcs(Graphics graphics) {
        int size;
        Decoration deco;
        if ((size = this.npcs.size()) > 0) {
            for (int idx = 0; idx < size; idx++) {
                deco = (Decoration) this.npcs.elementAt(idx);
                deco.render(graphics, this);
                deco.drawEffects(this, graphics, this.emotionIcons);
            }
        }
        MovingSprite npc;
        if ((size = this.dynamicNpcs.size()) > 0) {
            for (int idx = 0; idx < size; idx++) {
                npc = (MovingSprite) this.dynamicNpcs.elementAt(idx);
                // Gets the hero, the objects, its own list and the top layer, and runs before
                // paint so the sprite is drawn where this update left it.
                npc.update(this, this.player, this.objects, this.dynamicNpcs, this.topLayer);
                npc.paint(graphics, this);
                npc.drawEffects(this, graphics, this.emotionIcons);
            }
        }
    }

    /**
     * Rebuilds the monster list and empties bullets for the stage. Most stages spawn their full
     * set on every load with no progress test, so leaving and re-entering brings cleared monsters
     * back; stages 0, 4, 18, 22, 40 and 41 test story mode or a progress counter. Each case loads
     * one image per kind and shares it among that kind's monsters. No stage adds more than 9,
     * which keeps within monsterPositions' 10 rows.
     */
    private void loadMonsters(int stageId) {
        Image sheet;
        this.monsters.removeAllElements();
        this.bullets.removeAllElements();
        System.gc();
        Image shami;
        switch (stageId) {
            case 0:
                // In story mode stage 0 also gets a Shooter built with the longshe sheet followed
                // by the long image, the same argument order stage 38 uses.
                if (MainGameCanvas.storyMode) {
                    Image long1 = DrawUtil.loadImage("/spx/long.png");
                    Image long2 = DrawUtil.loadImage("/spx/longshe.png");
                    this.monsters.addElement(new Shooter("/spx/longshe.sprite", long2, long1, 10, 19, 40, 40, 8, true, 150));
                }
                shami = DrawUtil.loadImage("/spx/shami.png");
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 19, 1, 16, 24, 0, true, 5));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 17, 1, 16, 24, 0, true, 5));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 19, 8, 16, 24, 0, true, 5));
                break;

            case 1:
                Image flower = DrawUtil.loadImage("/spx/flower.png");
                Image zi = DrawUtil.loadImage("/spx/zi.png");
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower, zi, 14, 1, 0, 5));
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower, zi, 14, 11, 1, 5));
                break;

            case 2:
                shami = DrawUtil.loadImage("/spx/shami.png");
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 10, 1, 16, 24, 0, true, 5));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 6, 4, 16, 24, 0, true, 5));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 10, 18, 16, 24, 0, true, 5));
                break;

            case 4:
                // These two pigs exist only before step 19; update raises 18 to 19 once the
                // monster list is empty, and checkExits keeps this stage's exits 1, 3 and 4 shut
                // up to step 18.
                if (MainGameCanvas.progressSteps[1] < 19) {
                    Image pigImage = DrawUtil.loadImage("/spx/pig.png");
                    this.monsters.addElement(new Enemy2("/spx/pig.sprite", pigImage, 2, 16, 16, 24, 11, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/pig.sprite", pigImage, 6, 16, 16, 24, 12, true, 1));
                }
                break;

            case 6:
                shami = DrawUtil.loadImage("/spx/shami.png");
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 24, 2, 16, 24, 0, true, 11));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 2, 3, 16, 24, 0, true, 11));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 16, 15, 16, 24, 0, true, 11));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 24, 17, 16, 24, 0, true, 11));
                Image flower2 = DrawUtil.loadImage("/spx/flower.png");
                Image zi2 = DrawUtil.loadImage("/spx/zi.png");
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower2, zi2, 24, 5, 2, 10));
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower2, zi2, 3, 20, 2, 10));
                break;

            case 7:
                shami = DrawUtil.loadImage("/spx/shami.png");
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 2, 7, 16, 24, 0, true, 11));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 10, 8, 16, 24, 0, true, 11));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 5, 5, 16, 24, 0, true, 12));
                break;

            case 8:
                shami = DrawUtil.loadImage("/spx/shami.png");
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 2, 3, 16, 24, 0, true, 13));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 4, 14, 16, 24, 0, true, 13));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 16, 15, 16, 24, 0, true, 13));
                break;

            case 9:
                shami = DrawUtil.loadImage("/spx/shami.png");
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 1, 7, 16, 24, 0, true, 15));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 4, 15, 16, 24, 0, true, 15));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 16, 15, 16, 24, 0, true, 15));
                Image flower3 = DrawUtil.loadImage("/spx/flower.png");
                Image zi3 = DrawUtil.loadImage("/spx/zi.png");
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower3, zi3, 9, 2, 2, 10));
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower3, zi3, 16, 11, 1, 10));
                break;

            case 10:
                shami = DrawUtil.loadImage("/spx/shami.png");
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 24, 2, 16, 24, 0, true, 16));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 4, 17, 16, 24, 0, true, 16));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 24, 17, 16, 24, 0, true, 16));
                Image flower4 = DrawUtil.loadImage("/spx/flower.png");
                Image zi4 = DrawUtil.loadImage("/spx/zi.png");
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower4, zi4, 16, 11, 1, 10));
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower4, zi4, 3, 11, 2, 10));
                break;

            case 11:
                shami = DrawUtil.loadImage("/spx/shami.png");
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 2, 3, 16, 24, 0, true, 18));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 4, 17, 16, 24, 0, true, 18));
                this.monsters.addElement(new Enemy2("/spx/shami.sprite", shami, 16, 15, 16, 24, 0, true, 18));
                break;

            case 12:
                Image pig1 = DrawUtil.loadImage("/spx/pig.png");
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig1, 1, 1, 16, 24, 0, true, 23));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig1, 4, 7, 16, 24, 0, true, 23));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig1, 9, 15, 16, 24, 0, true, 23));
                break;

            case 13:
            case 14:
                Image pig2 = DrawUtil.loadImage("/spx/pig.png");
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig2, 1, 1, 16, 24, 0, true, 25));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig2, 3, 16, 16, 24, 0, true, 25));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig2, 1, 5, 16, 24, 0, true, 25));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig2, 7, 9, 16, 24, 0, true, 25));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig2, 14, 2, 16, 24, 0, true, 25));
                break;

            case 15:
                Image pig3 = DrawUtil.loadImage("/spx/pig.png");
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig3, 1, 15, 16, 24, 0, true, 27));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig3, 5, 14, 16, 24, 0, true, 27));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig3, 13, 5, 16, 24, 0, true, 27));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig3, 7, 11, 16, 24, 0, true, 27));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig3, 1, 4, 16, 24, 0, true, 27));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig3, 1, 9, 16, 24, 0, true, 27));
                break;

            case 16:
                Image pig4 = DrawUtil.loadImage("/spx/pig.png");
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig4, 2, 26, 16, 24, 0, true, 31));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig4, 4, 18, 16, 24, 0, true, 31));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig4, 27, 5, 16, 24, 0, true, 31));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig4, 1, 17, 16, 24, 0, true, 31));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig4, 15, 26, 16, 24, 0, true, 31));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig4, 9, 26, 16, 24, 0, true, 31));
                break;

            case 17:
                Image pig5 = DrawUtil.loadImage("/spx/pig.png");
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig5, 16, 26, 16, 24, 0, true, 33));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig5, 25, 26, 16, 24, 0, true, 33));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig5, 16, 17, 16, 24, 0, true, 33));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig5, 5, 17, 16, 24, 0, true, 33));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig5, 9, 7, 16, 24, 0, true, 33));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig5, 15, 17, 16, 24, 0, true, 33));
                this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig5, 22, 7, 16, 24, 0, true, 33));
                break;

            case 18:
                // From step 42 to 53 inclusive the stage holds a single Enemy instead of three
                // pigs; stage 17's exit 1 loads this stage at step 42.
                if (MainGameCanvas.progressSteps[1] >= 42 && MainGameCanvas.progressSteps[1] <= 53) {
                    sheet = DrawUtil.loadImage("/spx/bajie.png");
                    this.monsters.addElement(new Enemy("/spx/bajie.sprite", sheet, 9, 8, 20, 32, 3, true, 43));
                } else {
                    Image pig6 = DrawUtil.loadImage("/spx/pig.png");
                    this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig6, 7, 8, 16, 24, 0, true, 40));
                    this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig6, 6, 9, 16, 24, 0, true, 40));
                    this.monsters.addElement(new Enemy2("/spx/pig.sprite", pig6, 10, 10, 16, 24, 0, true, 40));
                }
                break;

            case 19:
                sheet = DrawUtil.loadImage("/spx/yecha.png");
                Image ball = DrawUtil.loadImage("/spx/ball.png");
                // All five Gunners share one sheet and the ball image and pass 0 as the last
                // argument, where stage 23's single Gunner passes 1.
                this.monsters.addElement(new Gunner("/spx/yecha.sprite", sheet, ball, 16, 16, 20, 28, 0, true, 32, 0));
                this.monsters.addElement(new Gunner("/spx/yecha.sprite", sheet, ball, 5, 16, 20, 28, 0, true, 32, 0));
                this.monsters.addElement(new Gunner("/spx/yecha.sprite", sheet, ball, 5, 7, 20, 28, 0, true, 32, 0));
                this.monsters.addElement(new Gunner("/spx/yecha.sprite", sheet, ball, 5, 3, 20, 28, 0, true, 32, 0));
                this.monsters.addElement(new Gunner("/spx/yecha.sprite", sheet, ball, 14, 3, 20, 28, 0, true, 32, 0));
                break;

            case 21:
                shami = DrawUtil.loadImage("/spx/xiabing.png");
                this.monsters.addElement(new Enemy2("/spx/xiabing.sprite", shami, 16, 16, 16, 24, 0, true, 37));
                this.monsters.addElement(new Enemy2("/spx/xiabing.sprite", shami, 21, 8, 16, 24, 0, true, 37));
                this.monsters.addElement(new Enemy2("/spx/xiabing.sprite", shami, 11, 7, 16, 24, 0, true, 37));
                this.monsters.addElement(new Enemy2("/spx/xiabing.sprite", shami, 6, 17, 16, 24, 0, true, 37));
                this.monsters.addElement(new Enemy2("/spx/xiabing.sprite", shami, 14, 21, 16, 24, 0, true, 37));
                break;

            case 22:
                // The QuestNpc is kept through step 150; stage 21's exit 3 loads this stage at
                // 142, so it is present for that scene.
                if (MainGameCanvas.progressSteps[1] <= 150) {
                    Image shaseng = DrawUtil.loadImage("/spx/shaseng.png");
                    this.monsters.addElement(new QuestNpc("/spx/shaseng.sprite", shaseng, 5, 3, 16, 32, 4, true, 52));
                }
                break;

            case 23:
                Image yecha2 = DrawUtil.loadImage("/spx/yecha.png");
                Image ball2 = DrawUtil.loadImage("/spx/ball.png");
                this.monsters.addElement(new Gunner("/spx/yecha.sprite", yecha2, ball2, 4, 2, 20, 28, 22, true, 46, 1));
                break;

            case 25:
                Image xiejiang1 = DrawUtil.loadImage("/spx/xiejiang.png");
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang1, 8, 14, 16, 24, 0, true, 42));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang1, 17, 2, 16, 24, 0, true, 42));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang1, 11, 7, 16, 24, 0, true, 42));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang1, 5, 7, 16, 24, 0, true, 42));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang1, 9, 2, 16, 24, 0, true, 42));
                break;

            case 26:
                Image xiejiang2 = DrawUtil.loadImage("/spx/xiejiang.png");
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang2, 9, 12, 16, 24, 0, true, 45));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang2, 17, 4, 16, 24, 0, true, 45));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang2, 11, 7, 16, 24, 0, true, 45));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang2, 5, 7, 16, 24, 0, true, 45));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang2, 9, 2, 16, 24, 0, true, 45));
                break;

            case 27:
                Image xiejiang3 = DrawUtil.loadImage("/spx/xiejiang.png");
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang3, 9, 12, 16, 24, 0, true, 48));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang3, 13, 6, 16, 24, 0, true, 48));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang3, 3, 5, 16, 24, 0, true, 48));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang3, 9, 14, 16, 24, 0, true, 48));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang3, 13, 13, 16, 24, 0, true, 48));
                break;

            case 28:
                Image flower5 = DrawUtil.loadImage("/spx/flower.png");
                Image zi5 = DrawUtil.loadImage("/spx/zi.png");
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower5, zi5, 6, 2, 1, 40));
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower5, zi5, 10, 6, 2, 40));
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower5, zi5, 14, 10, 0, 51));
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower5, zi5, 18, 14, 2, 51));
                break;

            case 29:
                Image xiejiang4 = DrawUtil.loadImage("/spx/xiejiang.png");
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang4, 7, 12, 16, 24, 0, true, 54));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang4, 13, 6, 16, 24, 0, true, 54));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang4, 11, 6, 16, 24, 0, true, 54));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang4, 5, 14, 16, 24, 0, true, 54));
                break;

            case 30:
                Image xiejiang5 = DrawUtil.loadImage("/spx/xiejiang.png");
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang5, 9, 12, 16, 24, 0, true, 54));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang5, 13, 6, 16, 24, 0, true, 54));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang5, 3, 5, 16, 24, 0, true, 54));
                this.monsters.addElement(new Enemy2("/spx/xiejiang.sprite", xiejiang5, 9, 14, 16, 24, 0, true, 54));
                break;

            case 31:
                Image flower6 = DrawUtil.loadImage("/spx/flower.png");
                Image zi6 = DrawUtil.loadImage("/spx/zi.png");
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower6, zi6, 6, 12, 2, 43));
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower6, zi6, 10, 12, 0, 43));
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower6, zi6, 6, 7, 1, 43));
                break;

            case 32:
                Image flower7 = DrawUtil.loadImage("/spx/flower.png");
                Image zi7 = DrawUtil.loadImage("/spx/zi.png");
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower7, zi7, 12, 9, 2, 43));
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower7, zi7, 1, 16, 0, 43));
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower7, zi7, 6, 7, 1, 43));
                this.monsters.addElement(new Shooter2("/spx/flower.sprite", flower7, zi7, 13, 16, 1, 43));
                break;

            case 34:
                Image kulou1 = DrawUtil.loadImage("/spx/kulou.png");
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou1, 9, 12, 16, 24, 0, true, 64));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou1, 3, 6, 16, 24, 0, true, 64));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou1, 2, 14, 16, 24, 0, true, 64));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou1, 13, 15, 16, 24, 0, true, 64));
                break;

            case 35:
                Image kulou2 = DrawUtil.loadImage("/spx/kulou.png");
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou2, 11, 22, 16, 24, 0, true, 67));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou2, 5, 14, 16, 24, 0, true, 67));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou2, 17, 14, 16, 24, 0, true, 67));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou2, 22, 24, 16, 24, 0, true, 67));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou2, 23, 3, 16, 24, 0, true, 67));
                Image huo = DrawUtil.loadImage("/spx/huo.png");
                Image huoku = DrawUtil.loadImage("/spx/huoku.png");
                // Traps join the monster list, so they count toward the 10 minimap rows and keep
                // any wait-for-empty test in update from passing while they remain.
                this.monsters.addElement(new Trap("/spx/huoku.sprite", huoku, huo, 21, 5, 1, 46));
                this.monsters.addElement(new Trap("/spx/huoku.sprite", huoku, huo, 9, 14, 2, 46));
                break;

            case 36:
                Image kulou3 = DrawUtil.loadImage("/spx/kulou.png");
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou3, 11, 22, 16, 24, 0, true, 67));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou3, 17, 14, 16, 24, 0, true, 67));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou3, 22, 24, 16, 24, 0, true, 67));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou3, 23, 3, 16, 24, 0, true, 67));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou3, 9, 5, 16, 24, 0, true, 67));
                Image huo2 = DrawUtil.loadImage("/spx/huo.png");
                Image huoku2 = DrawUtil.loadImage("/spx/huoku.png");
                this.monsters.addElement(new Trap("/spx/huoku.sprite", huoku2, huo2, 21, 5, 1, 47));
                this.monsters.addElement(new Trap("/spx/huoku.sprite", huoku2, huo2, 26, 13, 0, 47));
                break;

            case 37:
                Image kulou4 = DrawUtil.loadImage("/spx/kulou.png");
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou4, 11, 22, 16, 24, 0, true, 73));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou4, 5, 14, 16, 24, 0, true, 73));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou4, 17, 14, 16, 24, 0, true, 73));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou4, 22, 24, 16, 24, 0, true, 73));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou4, 26, 3, 16, 24, 0, true, 73));
                this.monsters.addElement(new Enemy2("/spx/kulou.sprite", kulou4, 9, 8, 16, 24, 0, true, 73));
                break;

            case 38:
                Image longshe = DrawUtil.loadImage("/spx/longshe.png");
                Image longBullet = DrawUtil.loadImage("/spx/long.png");
                this.monsters.addElement(new Shooter("/spx/longshe.sprite", longshe, longBullet, 9, 11, 40, 40, 8, true, 86));
                break;

            // Stage 39's single monster always spawns; update raises progressSteps[0] from 17 to
            // 18 when the list empties, and stage 39's exit 4 opens only above 17.
            case 39:
                Image shanzei1 = DrawUtil.loadImage("/spx/shanzei.png");
                this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei1, 19, 10, 16, 24, 1, true, 1));
                break;

            case 40:
                // Bandits spawn only while progressSteps[0] is below 36; update raises 34 to 35
                // once they have all been removed.
                if (MainGameCanvas.progressSteps[0] < 36) {
                    Image shanzei2 = DrawUtil.loadImage("/spx/shanzei.png");
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei2, 19, 8, 16, 24, 4, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei2, 21, 9, 16, 24, 0, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei2, 20, 10, 16, 24, 2, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei2, 21, 11, 16, 24, 3, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei2, 19, 12, 16, 24, 5, true, 1));
                }
                break;

            case 41:
                // Nine bandits while progressSteps[0] is below 80; update's step 79 waits for the
                // list to empty, shows a message and raises it to 80, after which reloading gives
                // no monsters and loadNpcs adds two NPCs instead.
                if (MainGameCanvas.progressSteps[0] < 80) {
                    Image shanzei3 = DrawUtil.loadImage("/spx/shanzei.png");
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei3, 17, 8, 16, 24, 4, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei3, 10, 9, 16, 24, 0, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei3, 9, 8, 16, 24, 4, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei3, 6, 9, 16, 24, 0, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei3, 18, 8, 16, 24, 4, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei3, 20, 9, 16, 24, 0, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei3, 19, 10, 16, 24, 2, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei3, 20, 11, 16, 24, 3, true, 1));
                    this.monsters.addElement(new Enemy2("/spx/shanzei.sprite", shanzei3, 18, 12, 16, 24, 5, true, 1));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the scenery list for the stage. The images come from packed binary files, and the
     * same file read with different second arguments gives different images; objects within one
     * case share a single loaded image. Stages without a case end with no objects.
     */
    private void loadObjects(int stageId) {
        this.objects.removeAllElements();
        Image ye;
        Image bx0;
        switch (stageId) {
            case 0:
                ye = DrawUtil.loadBinaryImage("/obj/ye.bin", 1474);
                this.objects.addElement(new Sprite(ye, 112, 112, 24, 32, true));
                this.objects.addElement(new Sprite(ye, 176, 112, 24, 32, true));
                this.objects.addElement(new Sprite(ye, 240, 112, 24, 32, true));
                this.objects.addElement(new Sprite(ye, 320, 192, 24, 32, true));
                this.objects.addElement(new Sprite(ye, 240, 336, 24, 32, true));
                this.objects.addElement(new Sprite(ye, 304, 304, 24, 32, true));
                break;
            case 1:
                bx0 = DrawUtil.loadBinaryImage("/obj/ye.bin", 0);
                this.objects.addElement(new Sprite(bx0, 16, 48, 24, 16, true));
                this.objects.addElement(new Sprite(bx0, 0, 176, 24, 16, true));
                this.objects.addElement(new Sprite(bx0, 272, 192, 24, 16, true));
                break;
            case 2:
                bx0 = DrawUtil.loadBinaryImage("/obj/ye.bin", 0);
                this.objects.addElement(new Sprite(bx0, 16, 128, 24, 16, true));
                this.objects.addElement(new Sprite(bx0, 208, 80, 24, 16, true));
                this.objects.addElement(new Sprite(bx0, 144, 288, 24, 16, true));
                this.objects.addElement(new Sprite(bx0, 16, 352, 24, 16, true));
                break;
            case 3:
                bx0 = DrawUtil.loadBinaryImage("/obj/ye.bin", 0);
                this.objects.addElement(new Sprite(bx0, 16, 144, 24, 16, true));
                this.objects.addElement(new Sprite(bx0, 176, 336, 24, 16, true));
                break;
            case 4:
                ye = DrawUtil.loadBinaryImage("/obj/house.bin", 0);
                this.objects.addElement(new Sprite(ye, 112, 112, 110, 64, true));
                this.objects.addElement(new Sprite(ye, 272, 112, 110, 64, true));
                this.objects.addElement(new Sprite(ye, 288, 320, 110, 64, true));
                break;
            case 5:
                ye = DrawUtil.loadBinaryImage("/obj/house.bin", 0);
                this.objects.addElement(new Sprite(ye, 112, 144, 110, 64, true));
                break;
            case 6:
                ye = DrawUtil.loadBinaryImage("/obj/ye.bin", 1474);
                this.objects.addElement(new Sprite(ye, 64, 96, 24, 32, true));
                this.objects.addElement(new Sprite(ye, 0, 320, 24, 32, true));
                this.objects.addElement(new Sprite(ye, 160, 224, 24, 32, true));
                this.objects.addElement(new Sprite(ye, 336, 144, 24, 32, true));
                break;
            case 7:
                bx0 = DrawUtil.loadBinaryImage("/obj/ye.bin", 0);
                this.objects.addElement(new Sprite(bx0, 16, 64, 24, 16, true));
                this.objects.addElement(new Sprite(bx0, 160, 96, 24, 16, true));
                break;
            case 8:
                Image bx01 = DrawUtil.loadBinaryImage("/obj/ye.bin", 0);
                this.objects.addElement(new Sprite(bx01, 0, 160, 24, 16, true));
                this.objects.addElement(new Sprite(bx01, 224, 96, 24, 16, true));
                break;

            case 9:
                ye = DrawUtil.loadBinaryImage("/obj/ye.bin", 1474);
                this.objects.addElement(new Sprite(ye, 144, 112, 24, 32, true));
                this.objects.addElement(new Sprite(ye, 112, 240, 24, 32, true));
                this.objects.addElement(new Sprite(ye, 272, 320, 24, 32, true));
                break;

            case 10:
                Image bx = DrawUtil.loadBinaryImage("/obj/ye.bin", 1474);
                this.objects.addElement(new Sprite(bx, 416, 80, 24, 32, true));
                this.objects.addElement(new Sprite(bx, 304, 192, 24, 32, true));
                this.objects.addElement(new Sprite(bx, 176, 336, 24, 32, true));
                this.objects.addElement(new Sprite(bx, 16, 176, 24, 32, true));
                break;

            case 11:
                Image bx2 = DrawUtil.loadBinaryImage("/obj/ye.bin", 0);
                this.objects.addElement(new Sprite(bx2, 0, 96, 24, 16, true));
                this.objects.addElement(new Sprite(bx2, 224, 224, 24, 16, true));
                break;

            // Stages 15 to 17, 35 and 36 build 8 by 8 objects with false as the last argument;
            // every other stage passes true.
            case 15:
                ye = DrawUtil.loadBinaryImage("/obj/dong.bin", 1303);
                this.objects.addElement(new Sprite(ye, 90, 64, 8, 8, false));
                break;
            case 16:
                ye = DrawUtil.loadBinaryImage("/obj/dong.bin", 1303);
                this.objects.addElement(new Sprite(ye, 10, 64, 8, 8, false));
                Image bx3 = DrawUtil.loadBinaryImage("/obj/dong.bin", 0);
                this.objects.addElement(new Sprite(bx3, 8, 240, 8, 8, false));
                this.objects.addElement(new Sprite(bx3, 216, 240, 8, 8, false));
                this.objects.addElement(new Sprite(bx3, 376, 240, 8, 8, false));
                this.objects.addElement(new Sprite(bx3, 40, 400, 8, 8, false));
                this.objects.addElement(new Sprite(bx3, 216, 400, 8, 8, false));
                this.objects.addElement(new Sprite(bx3, 376, 400, 8, 8, false));
                break;
            case 17:
                ye = DrawUtil.loadBinaryImage("/obj/dong.bin", 1303);
                this.objects.addElement(new Sprite(ye, 362, 64, 8, 8, false));
                Image bx4 = DrawUtil.loadBinaryImage("/obj/dong.bin", 0);
                this.objects.addElement(new Sprite(bx4, 8, 240, 8, 8, false));
                this.objects.addElement(new Sprite(bx4, 216, 240, 8, 8, false));
                this.objects.addElement(new Sprite(bx4, 376, 400, 8, 8, false));
                break;
            // Stages 19 to 22 share one layout; stage 23 repeats it with only the last object
            // moved.
            case 19:
            case 20:
            case 21:
            case 22:
                ye = DrawUtil.loadBinaryImage("/obj/hai.bin", 2101);
                this.objects.addElement(new Sprite(ye, 48, 224, 16, 16, true));
                Image bx5 = DrawUtil.loadBinaryImage("/obj/hai.bin", 2362);
                this.objects.addElement(new Sprite(bx5, 256, 112, 16, 16, true));
                this.objects.addElement(new Sprite(bx5, 272, 192, 16, 16, true));
                Image bx6 = DrawUtil.loadBinaryImage("/obj/hai.bin", 0);
                this.objects.addElement(new Sprite(bx6, 0, 144, 50, 32, true));
                break;
            case 23:
                Image ye2 = DrawUtil.loadBinaryImage("/obj/hai.bin", 2101);
                this.objects.addElement(new Sprite(ye2, 48, 224, 16, 16, true));
                Image bx7 = DrawUtil.loadBinaryImage("/obj/hai.bin", 2362);
                this.objects.addElement(new Sprite(bx7, 256, 112, 16, 16, true));
                this.objects.addElement(new Sprite(bx7, 272, 192, 16, 16, true));
                Image bx8 = DrawUtil.loadBinaryImage("/obj/hai.bin", 0);
                this.objects.addElement(new Sprite(bx8, 240, 304, 50, 32, true));
                break;

            case 24:
                Image ye3 = DrawUtil.loadBinaryImage("/obj/ye.bin", 1474);
                this.objects.addElement(new Sprite(ye3, 416, 80, 24, 32, true));
                this.objects.addElement(new Sprite(ye3, 304, 128, 24, 32, true));
                this.objects.addElement(new Sprite(ye3, 240, 336, 24, 32, true));
                this.objects.addElement(new Sprite(ye3, 16, 176, 24, 32, true));
                break;

            // These seven stages share the same two objects.
            case 25:
            case 26:
            case 27:
            case 29:
            case 30:
            case 31:
            case 33:
                Image bx9 = DrawUtil.loadBinaryImage("/obj/ye.bin", 0);
                this.objects.addElement(new Sprite(bx9, 160, 64, 24, 16, true));
                this.objects.addElement(new Sprite(bx9, 0, 112, 24, 16, true));
                break;

            case 28:
                Image bx10 = DrawUtil.loadBinaryImage("/obj/ye.bin", 0);
                this.objects.addElement(new Sprite(bx10, 176, 288, 24, 16, true));
                break;

            case 32:
                Image bx11 = DrawUtil.loadBinaryImage("/obj/ye.bin", 0);
                this.objects.addElement(new Sprite(bx11, 160, 64, 24, 16, true));
                this.objects.addElement(new Sprite(bx11, 0, 192, 24, 16, true));
                break;

            case 35:
                Image bx12 = DrawUtil.loadBinaryImage("/obj/dong.bin", 0);
                this.objects.addElement(new Sprite(bx12, 360, 224, 8, 8, false));
                this.objects.addElement(new Sprite(bx12, 56, 352, 8, 8, false));
                this.objects.addElement(new Sprite(bx12, 344, 352, 8, 8, false));
                break;

            case 36:
                Image bx13 = DrawUtil.loadBinaryImage("/obj/dong.bin", 1303);
                this.objects.addElement(new Sprite(bx13, 26, 64, 8, 8, false));
                Image bx14 = DrawUtil.loadBinaryImage("/obj/dong.bin", 0);
                this.objects.addElement(new Sprite(bx14, 344, 352, 8, 8, false));
                break;

            case 40:
                // Stage 40 gets no scenery; at progressSteps[0] 35 it adds one entry to
                // effectManager instead, and update's step 42 waits for that pool to empty before
                // activating the monsters.
                if (MainGameCanvas.progressSteps[0] == 35) {
                    this.effectManager.add(80, 176, 10, 2);
                }
                break;
            default:
                break;
        }
        ye = null;
        bx0 = null;
    }

    /**
     * Picks one of four tile strips from the same resource by stage group, cuts it into tiles and
     * builds both layers from the grids loadMap just read, so loadMap must run first. The strip is
     * one tile high: tile i is the 16 by 16 square at x = 16 * i.
     */
    private void loadTileset(int stageId) {
        this.tileSheet = null;
        this.groundLayer = null;
        this.topLayer = null;
        // The old strip and layers are released before the new strip is loaded so both are never
        // held at once.
        System.gc();
        switch (stageId) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
            case 24:
            case 39:
            case 40:
            case 41:
                this.tileSheet = DrawUtil.loadBinaryImage(GameData.resourcePaths[0], GameData.tileStripOffsets[3]);
                break;
            case 1:
            case 2:
            case 3:
            case 7:
            case 8:
            case 11:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                this.tileSheet = DrawUtil.loadBinaryImage(GameData.resourcePaths[0], GameData.tileStripOffsets[2]);
                break;
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
                this.tileSheet = DrawUtil.loadBinaryImage(GameData.resourcePaths[0], GameData.tileStripOffsets[0]);
                break;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
                this.tileSheet = DrawUtil.loadBinaryImage(GameData.resourcePaths[0], GameData.tileStripOffsets[1]);
                break;
            // Every id from 0 to 41 is in one of the four groups; any other id leaves tileSheet
            // null and getWidth below throws.
            default:
                break;
        }
        // Cut the sheet into 16x16 tiles
        int tileCount = this.tileSheet.getWidth() >> 4;
        // Example: a 320-pixel strip gives 20 tiles, tile 5 cropped from x = 80; the count must
        // not exceed the 71 slots of tileImages.
        for (int idx = 0; idx < tileCount; idx++) {
            this.tileImages[idx] = null;
            this.tileImages[idx] = DrawUtil.cropImage(this.tileSheet, 16, 16, idx << 4, 0);
        }
        // Columns become the width and rows the height; both go through a byte cast, so 127 is the
        // largest size kept correctly.
        this.tileWidth = (byte) this.groundTiles[0].length;
        this.tileHeight = (byte) this.groundTiles.length;
        // Both layers use the same tile images and size; only the grid differs.
        this.groundLayer = new TileMap(this.tileImages, this.groundTiles, this.tileWidth, this.tileHeight);
        this.topLayer = new TileMap(this.tileImages, this.exitTiles, this.tileWidth, this.tileHeight);
        // Drops the strip reference now that the tiles are cut.
        this.tileSheet = null;
        System.gc();
    }

    /**
     * Draws a bobbing arrow on each visible exit tile. Only tiles that can be on screen are
     * scanned: 16 columns and 21 rows from the camera's tile, capped at the map edge, covering the
     * 240 by 320 view's 15 by 20 tiles plus one partly shown tile at the far edge.
     */
    private void drawExits(Graphics graphics) {
        // A negative camera, which focusOn and scrollTo leave on a map smaller than the view,
        // starts the scan at tile 0.
        int startX = this.cameraX < 0 ? 0 : this.cameraX >> 4;
        int startY = this.cameraY < 0 ? 0 : this.cameraY >> 4;
        // Example: cameraX 100 gives startX 6 and endX 22, or tileWidth if the map has fewer
        // columns.
        int endX = startX + 15 + 1 > this.tileWidth ? this.tileWidth : startX + 15 + 1;
        int endY = startY + 20 + 1 > this.tileHeight ? this.tileHeight : startY + 20 + 1;
        graphics.setColor(16711680);
        for (int tx = startX; tx < endX; tx++) {
            for (int ty = startY; ty < endY; ty++) {
                byte exitType = this.exitTiles[ty][tx];
                // Screen position of the tile, inset 2 pixels for the 11-pixel arrow.
                int drawX = (tx << 4) - this.cameraX + 2;
                int drawY = (ty << 4) - this.cameraY + 2;
                if (exitType != 0) {
                    switch (exitType) {
                        case 0:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        default:
                            break;
                        // Codes 1 to 4 take successive 11-pixel slices of arrowImage at x 0, 11,
                        // 22 and 33 and bob by animFrame along one axis: 1 down the screen, 2 up,
                        // 3 right, 4 left.
                        case 1:
                            DrawUtil.drawImagePart(graphics, DrawUtil.arrowImage, drawX, drawY + MainGameCanvas.animFrame, 0, 0, 11, 11);
                            break;
                        case 2:
                            DrawUtil.drawImagePart(graphics, DrawUtil.arrowImage, drawX, drawY - MainGameCanvas.animFrame, 11, 0, 11, 11);
                            break;
                        case 3:
                            DrawUtil.drawImagePart(graphics, DrawUtil.arrowImage, drawX + MainGameCanvas.animFrame, drawY, 22, 0, 11, 11);
                            break;
                        case 4:
                            DrawUtil.drawImagePart(graphics, DrawUtil.arrowImage, drawX - MainGameCanvas.animFrame, drawY, 33, 0, 11, 11);
                            break;
                    }
                }
            }
        }
    }

    // Exit tile under a pixel position; the row is clamped to the last one
    private int tileAt(int x, int y) {
        // Example: on a 20-row map y = 330 gives row 20, clamped to 19; x is not clamped and y
        // must not be negative.
        return this.exitTiles[y >> 4 > this.tileHeight - 1 ? this.tileHeight - 1 : y >> 4][x >> 4];
    }

    /**
     * Samples the exit grid along the hero's leading edge and, for codes 1 to 4, switches stage
     * and places the hero. Story and hard modes turn it off, which lets scripted scenes move the
     * hero over exit tiles. Several branches refuse an exit with a message and
     * hero.restorePosition, and some also raise a progress step, enter story mode or set
     * MainGameCanvas.state to 11 as part of the move.
     */
    private void checkExits(Hero hero) {
        if (MainGameCanvas.storyMode || MainGameCanvas.hardMode) {
            return;
        }
        int tileLeft = 0;
        int tileRight = 0;
        int tileMid = 0;
        int heroWidth = hero.width;
        int heroHeight = hero.height;
        // Direction 0 probes three points 8 pixels below the hero's top, 1 three points on its
        // bottom edge, 2 two points on its left edge and 3 two points 4 pixels in from its right
        // edge; for 2 and 3 tileLeft stays 0.
        switch (hero.direction) {
            case 0:
                tileLeft = tileAt(hero.posX + 4, hero.posY + 8);
                tileRight = tileAt((hero.posX + heroWidth) - 4, hero.posY + 8);
                tileMid = tileAt(hero.posX + (heroWidth >> 1), hero.posY + 8);
                break;
            case 1:
                tileLeft = tileAt(hero.posX + 4, hero.posY + heroHeight);
                tileRight = tileAt((hero.posX + heroWidth) - 4, hero.posY + heroHeight);
                tileMid = tileAt(hero.posX + (heroWidth >> 1), hero.posY + heroHeight);
                break;
            case 2:
                tileRight = tileAt(hero.posX, hero.posY + 8);
                tileMid = tileAt(hero.posX, (hero.posY + heroHeight) - 4);
                break;
            case 3:
                tileRight = tileAt((hero.posX + heroWidth) - 4, hero.posY + 8);
                tileMid = tileAt((hero.posX + heroWidth) - 4, (hero.posY + heroHeight) - 4);
                break;
            default:
                break;
        }
        // The largest probe value is used: probes reading 0, 3 and 0 give exit 3, and if two
        // different codes are hit the higher one wins.
        int exitTile = tileLeft > tileRight ? tileLeft > tileMid ? tileLeft : tileMid : tileRight > tileMid ? tileRight : tileMid;
        if (exitTile == 0) {
            return;
        }
        // Every branch calls loadStage before focusOn or scrollTo. Those methods clamp the camera
        // against the new map's size and set offsets on the layers loadStage just built; called
        // before loadStage, they would place the hero against the previous map.
        switch (this.stage) {
            case 0:
                if (exitTile == 4) {
                    this.loadStage(1);
                    this.focusOn(hero, 1, 13);
                }
                break;
            case 1:
                switch (exitTile) {
                    case 3:
                        this.loadStage(0);
                        this.focusOn(hero, 20, 3);
                        return;
                    case 4:
                        this.loadStage(2);
                        this.focusOn(hero, 1, 1);
                        break;
                }
                return;
            case 2:
                switch (exitTile) {
                    case 3:
                        this.loadStage(1);
                        this.focusOn(hero, 18, 13);
                        return;
                    case 4:
                        // At step 1 the move into stage 4 starts a scene: story mode is set before
                        // loading, so checkExits returns at once on later frames, and the hero
                        // arrives at a different tile with frame 1.
                        if (MainGameCanvas.progressSteps[1] == 1) {
                            MainGameCanvas.storyMode = true;
                            hero.frameIndex = 1;
                            this.loadStage(4);
                            this.focusOn(hero, 4, 19);
                            return;
                        }
                        this.loadStage(4);
                        this.focusOn(hero, 1, 22);
                        break;
                }
                return;
            case 3:
                if (exitTile == 2) {
                    this.loadStage(4);
                    this.focusOn(hero, 1, 1);
                } else if (exitTile == 1) {
                    // Stage 19 opens only once chapterFinished is set; otherwise only a message is
                    // shown.
                    if (MainGameCanvas.chapterFinished) {
                        this.loadStage(19);
                        this.focusOn(hero, 10, 17);
                    } else {
                        MainGameCanvas.showMessage("\u9700\u8981\u901a\u5f80\u9f99\u5bab\u7684\u673a\u7968");
                    }
                }
                return;
            case 4:
                // Up to step 18 exits 1, 3 and 4 are shut; that is the same span in which
                // loadMonsters gives this stage its pigs, and update's step 18 waits for them to
                // be gone.
                if (MainGameCanvas.progressSteps[1] <= 18) {
                    switch (exitTile) {
                        case 1:
                        case 3:
                        case 4:
                            MainGameCanvas.showMessage("\u4e0d\u80fd\u51fa\u53bb");
                            hero.restorePosition();
                            return;
                    }
                }
                switch (exitTile) {
                    case 1:
                        if (MainGameCanvas.progressSteps[1] < 107) {
                            MainGameCanvas.showMessage("\u4e0d\u80fd\u51fa\u53bb");
                            hero.restorePosition();
                            return;
                        }
                        // At exactly 107 the step is raised to 108 before loadStage(3), so stage
                        // 3's loader sees 108 and spawns its three escort NPCs; later steps arrive
                        // at another tile with no scene.
                        if (MainGameCanvas.progressSteps[1] == 107) {
                            MainGameCanvas.storyMode = true;
                            MainGameCanvas.progressSteps[1]++;
                            this.loadStage(3);
                            this.focusOn(hero, 9, 19);
                            hero.frameIndex = 1;
                        } else {
                            this.loadStage(3);
                            this.focusOn(hero, 7, 22);
                            MainGameCanvas.state = 11;
                        }
                        return;
                    case 3:
                        this.loadStage(2);
                        this.focusOn(hero, 13, 21);
                        MainGameCanvas.state = 11;
                        return;
                    case 4:
                        this.loadStage(5);
                        // loadStage(5) ran while the step was still 25, so stage 5 got its step-25
                        // NPCs; the step is raised afterwards. The camera is aimed at (160, 176)
                        // while the hero goes to (64, 224), so the view is not centred on the
                        // hero.
                        if (MainGameCanvas.progressSteps[1] == 25) {
                            MainGameCanvas.progressSteps[1]++;
                            MainGameCanvas.storyMode = true;
                            this.scrollTo(160, 176);
                            hero.setPosition(64, 224);
                            hero.frameIndex = 13;
                        } else {
                            this.focusOn(hero, 1, 0);
                        }
                        return;
                }
                break;
            case 5:
                switch (exitTile) {
                    case 2:
                        this.loadStage(6);
                        this.focusOn(hero, 15, 1);
                        MainGameCanvas.state = 11;
                        return;
                    case 3:
                        this.loadStage(4);
                        this.focusOn(hero, 28, 10);
                        MainGameCanvas.state = 11;
                        return;
                    default:
                        break;
                }
                break;
            case 6:
                switch (exitTile) {
                    case 1:
                        this.loadStage(5);
                        // The stage loads while the step is 71, which gives stage 5 its escort
                        // NPCs and the decoration image chosen below 72, and only then does the
                        // step become 72.
                        if (MainGameCanvas.progressSteps[1] == 71) {
                            MainGameCanvas.progressSteps[1]++;
                            MainGameCanvas.storyMode = true;
                            this.focusOn(hero, 9, 14);
                            hero.frameIndex = 1;
                        } else {
                            this.focusOn(hero, 9, 19);
                        }
                        return;
                    case 2:
                        this.loadStage(7);
                        this.focusOn(hero, 7, 1);
                        return;
                    case 3:
                        this.loadStage(9);
                        this.focusOn(hero, 20, 3);
                        return;
                    default:
                        break;
                }
                break;
            case 7:
                switch (exitTile) {
                    case 1:
                        this.loadStage(6);
                        this.focusOn(hero, 4, 22);
                        return;
                    case 2:
                        this.loadStage(8);
                        this.focusOn(hero, 4, 1);
                        return;
                    default:
                        break;
                }
                break;
            case 8:
                switch (exitTile) {
                    case 1:
                        this.loadStage(7);
                        this.focusOn(hero, 7, 22);
                        return;
                    case 4:
                        // Stage 24 opens only after step 167.
                        if (MainGameCanvas.progressSteps[1] > 167) {
                            this.loadStage(24);
                            this.focusOn(hero, 1, 17);
                        } else {
                            hero.restorePosition();
                            MainGameCanvas.showMessage("\u73b0\u5728\u8fd8\u4e0d\u80fd\u53bb\u4e16\u5916\u6843\u6e90");
                        }
                        return;
                    default:
                        break;
                }
                break;
            case 9:
                switch (exitTile) {
                    case 3:
                        this.loadStage(10);
                        this.focusOn(hero, 28, 10);
                        return;
                    case 4:
                        this.loadStage(6);
                        this.focusOn(hero, 1, 6);
                        return;
                    default:
                        break;
                }
                break;
            case 10:
                switch (exitTile) {
                    case 2:
                        this.loadStage(11);
                        this.focusOn(hero, 5, 1);
                        return;
                    case 4:
                        this.loadStage(9);
                        this.focusOn(hero, 1, 15);
                        return;
                    default:
                        break;
                }
                break;
            case 11:
                if (exitTile == 1) {
                    // Exit code 1 leads two ways here: within 20 pixels of the top the hero
                    // returns to stage 10, elsewhere it goes on to stage 12.
                    if (hero.posY < 20) {
                        this.loadStage(10);
                        this.focusOn(hero, 7, 22);
                    } else {
                        this.loadStage(12);
                        this.focusOn(hero, 7, 17);
                    }
                }
                return;
            case 12:
                switch (exitTile) {
                    case 1:
                        this.loadStage(13);
                        this.focusOn(hero, 9, 17);
                        return;
                    case 2:
                        this.loadStage(11);
                        this.focusOn(hero, 10, 10);
                        return;
                    default:
                        break;
                }
                break;
            case 13:
                switch (exitTile) {
                    case 2:
                        this.loadStage(12);
                        this.focusOn(hero, 7, 1);
                        return;
                    case 4:
                        this.loadStage(14);
                        this.focusOn(hero, 1, 16);
                        return;
                    default:
                        break;
                }
                break;
            case 14:
                switch (exitTile) {
                    case 1:
                        this.loadStage(15);
                        this.focusOn(hero, 7, 17);
                        return;
                    case 3:
                        this.loadStage(13);
                        this.focusOn(hero, 18, 1);
                        return;
                    default:
                        break;
                }
                break;
            case 15:
                switch (exitTile) {
                    case 1:
                        this.loadStage(16);
                        this.focusOn(hero, 27, 27);
                        return;
                    case 2:
                        this.loadStage(14);
                        this.focusOn(hero, 17, 1);
                        return;
                    default:
                        break;
                }
                break;
            case 16:
                switch (exitTile) {
                    case 1:
                        this.loadStage(17);
                        this.focusOn(hero, 2, 27);
                        return;
                    case 2:
                        this.loadStage(15);
                        this.focusOn(hero, 7, 5);
                        return;
                    default:
                        break;
                }
                break;
            case 17:
                switch (exitTile) {
                    case 1:
                        this.loadStage(18);
                        // At step 42 the hero and camera are placed by pixel rather than by tile;
                        // stage 18 loaded at 42, so its single Enemy and moving NPC are present
                        // for the scene.
                        if (MainGameCanvas.progressSteps[1] == 42) {
                            MainGameCanvas.storyMode = true;
                            hero.setPosition(160, 192);
                            this.scrollTo(160, 176);
                            hero.frameIndex = 1;
                        } else {
                            this.focusOn(hero, 9, 17);
                        }
                        return;
                    case 2:
                        this.loadStage(16);
                        this.focusOn(hero, 3, 5);
                        return;
                    default:
                        break;
                }
                break;
            case 18:
                if (exitTile == 2) {
                    this.loadStage(17);
                    this.focusOn(hero, 25, 5);
                }
                break;
            case 19:
                switch (exitTile) {
                    case 1:
                        this.loadStage(20);
                        // At 124 only the hero's y is set to 272, keeping its x, and the camera is
                        // aimed at (144, 112).
                        if (MainGameCanvas.progressSteps[1] == 124) {
                            MainGameCanvas.progressSteps[1]++;
                            this.scrollTo(144, 112);
                            hero.posY = 272;
                            MainGameCanvas.storyMode = true;
                        } else {
                            this.focusOn(hero, 10, 17);
                        }
                        return;
                    case 2:
                        this.loadStage(3);
                        // Loading at 153 gives stage 3 its two scene NPCs; the step then becomes
                        // 154 and the figure is shown at (-60, 240), where drawGuanyin's step-157
                        // slide starts from.
                        if (MainGameCanvas.progressSteps[1] == 153) {
                            MainGameCanvas.progressSteps[1]++;
                            MainGameCanvas.storyMode = true;
                            hero.frameIndex = 1;
                            this.focusOn(hero, 2, 19);
                            this.showGuanyin = true;
                            this.guanyinX = -60;
                            this.guanyinY = 240;
                        } else {
                            this.focusOn(hero, 0, 17);
                        }
                        return;
                    default:
                        break;
                }
                break;
            case 20:
                switch (exitTile) {
                    case 2:
                        this.loadStage(19);
                        this.focusOn(hero, 10, 1);
                        return;
                    case 3:
                        // Stage 21 opens from step 138; step 137 becomes 138 when the hero enters
                        // stage 23 through exit 4.
                        if (MainGameCanvas.progressSteps[1] < 138) {
                            MainGameCanvas.showMessage("\u53bb\u53f3\u8fb9\u7684\u623f\u95f4");
                            hero.restorePosition();
                            return;
                        }
                        this.loadStage(21);
                        this.focusOn(hero, 23, 3);
                        return;
                    case 4:
                        // Raised before loadStage(23), whose loaders test no progress, so the
                        // order does not change what spawns there.
                        if (MainGameCanvas.progressSteps[1] == 137) {
                            MainGameCanvas.progressSteps[1]++;
                            MainGameCanvas.storyMode = true;
                            hero.frameIndex = 13;
                        }
                        this.loadStage(23);
                        this.focusOn(hero, 1, 2);
                        return;
                    default:
                        break;
                }
                break;
            case 21:
                switch (exitTile) {
                    case 3:
                        this.loadStage(22);
                        // Stage 22 loads at 142, so its QuestNpc (kept through 150) is present;
                        // setHardMode(true) also stops checkExits until hard mode ends.
                        if (MainGameCanvas.progressSteps[1] == 142) {
                            MainGameCanvas.progressSteps[1]++;
                            MainGameCanvas.storyMode = true;
                            hero.setPosition(80, 352);
                            this.scrollTo(80, 80);
                            MainGameCanvas.setHardMode(true);
                        } else {
                            this.focusOn(hero, 23, 3);
                        }
                        return;
                    case 4:
                        this.loadStage(20);
                        this.focusOn(hero, 1, 9);
                        return;
                    default:
                        break;
                }
                break;
            case 22:
                if (exitTile == 4) {
                    this.loadStage(21);
                    this.focusOn(hero, 1, 3);
                }
                break;
            case 23:
                if (exitTile == 3) {
                    this.loadStage(20);
                    this.focusOn(hero, 18, 9);
                }
                break;
            case 24:
                switch (exitTile) {
                    case 3:
                        this.loadStage(8);
                        this.focusOn(hero, 18, 10);
                        MainGameCanvas.state = 11;
                        return;
                    case 4:
                        this.loadStage(25);
                        this.focusOn(hero, 1, 17);
                        MainGameCanvas.state = 11;
                        return;
                    default:
                        break;
                }
                break;
            case 25:
                switch (exitTile) {
                    case 1:
                        this.loadStage(26);
                        this.focusOn(hero, 3, 17);
                        return;
                    case 3:
                        this.loadStage(24);
                        this.focusOn(hero, 28, 14);
                        return;
                    default:
                        break;
                }
                break;
            case 26:
                switch (exitTile) {
                    case 1:
                        this.loadStage(27);
                        this.focusOn(hero, 7, 17);
                        return;
                    case 2:
                        this.loadStage(25);
                        this.focusOn(hero, 2, 1);
                        return;
                    default:
                        break;
                }
                break;
            case 27:
                switch (exitTile) {
                    case 1:
                        this.loadStage(28);
                        this.focusOn(hero, 7, 17);
                        return;
                    case 2:
                        this.loadStage(26);
                        this.focusOn(hero, 17, 1);
                        return;
                    default:
                        break;
                }
                break;
            case 28:
                switch (exitTile) {
                    case 2:
                        this.loadStage(27);
                        this.focusOn(hero, 12, 1);
                        return;
                    case 4:
                        this.loadStage(29);
                        this.focusOn(hero, 1, 4);
                        return;
                    default:
                        break;
                }
                break;
            case 29:
                switch (exitTile) {
                    case 3:
                        this.loadStage(28);
                        this.focusOn(hero, 18, 5);
                        return;
                    case 4:
                        this.loadStage(30);
                        this.focusOn(hero, 1, 13);
                        return;
                    default:
                        break;
                }
                break;
            case 30:
                switch (exitTile) {
                    case 2:
                        this.loadStage(31);
                        this.focusOn(hero, 7, 1);
                        return;
                    case 3:
                        this.loadStage(29);
                        this.focusOn(hero, 13, 13);
                        return;
                    default:
                        break;
                }
                break;
            case 31:
                switch (exitTile) {
                    case 1:
                        this.loadStage(30);
                        this.focusOn(hero, 12, 17);
                        return;
                    case 2:
                        this.loadStage(32);
                        this.focusOn(hero, 7, 1);
                        return;
                    default:
                        break;
                }
                break;
            case 32:
                switch (exitTile) {
                    case 1:
                        this.loadStage(31);
                        this.focusOn(hero, 7, 22);
                        return;
                    case 2:
                        this.loadStage(33);
                        // Stage 33 loads at 168 and places its escort NPCs at their first
                        // positions; the step then becomes 169, which selects the other positions
                        // on later loads.
                        if (MainGameCanvas.progressSteps[1] == 168) {
                            MainGameCanvas.progressSteps[1]++;
                            MainGameCanvas.storyMode = true;
                        }
                        this.focusOn(hero, 5, 1);
                        return;
                    default:
                        break;
                }
                break;
            case 33:
                if (exitTile == 1) {
                    // As on stage 11, exit code 1 within 20 pixels of the top goes back, here to
                    // stage 32, and elsewhere on to stage 34.
                    if (hero.posY < 20) {
                        this.loadStage(32);
                        this.focusOn(hero, 7, 22);
                    } else {
                        this.loadStage(34);
                        this.focusOn(hero, 7, 17);
                    }
                }
                return;
            case 34:
                switch (exitTile) {
                    case 1:
                        this.loadStage(35);
                        this.focusOn(hero, 2, 27);
                        return;
                    case 2:
                        this.loadStage(33);
                        this.focusOn(hero, 10, 11);
                        return;
                    default:
                        break;
                }
                break;
            case 35:
                switch (exitTile) {
                    case 2:
                        this.loadStage(34);
                        this.focusOn(hero, 7, 2);
                        return;
                    case 4:
                        this.loadStage(36);
                        this.focusOn(hero, 1, 14);
                        return;
                    default:
                        break;
                }
                break;
            case 36:
                switch (exitTile) {
                    case 1:
                        this.loadStage(37);
                        this.focusOn(hero, 2, 27);
                        return;
                    case 3:
                        this.loadStage(35);
                        this.focusOn(hero, 28, 14);
                        return;
                    default:
                        break;
                }
                break;
            case 37:
                switch (exitTile) {
                    case 1:
                        this.loadStage(38);
                        this.focusOn(hero, 9, 15);
                        // Here focusOn runs before the step is raised; both follow loadStage(38),
                        // which saw 175 and spawned the two scene NPCs.
                        if (MainGameCanvas.progressSteps[1] == 175) {
                            MainGameCanvas.progressSteps[1]++;
                            MainGameCanvas.storyMode = true;
                            hero.frameIndex = 1;
                            MainGameCanvas.setHardMode(true);
                        }
                        return;
                    case 2:
                        this.loadStage(36);
                        this.focusOn(hero, 3, 5);
                        return;
                    default:
                        break;
                }
                break;
            case 38:
                if (exitTile == 2) {
                    this.loadStage(37);
                    this.focusOn(hero, 14, 1);
                }
                break;
            case 39:
                if (exitTile == 4) {
                    // Story mode is set before loading, and the loaders read the old step before
                    // it is set to 27: bandits spawn only if it was below 36, and loadObjects adds
                    // its effect only at 35.
                    if (MainGameCanvas.progressSteps[0] > 17) {
                        MainGameCanvas.storyMode = true;
                        this.loadStage(40);
                        this.focusOn(hero, 1, 10);
                        MainGameCanvas.progressSteps[0] = 27;
                    } else {
                        MainGameCanvas.showMessage("\u73b0\u5728\u8fd8\u4e0d\u80fd\u8fc7\u53bb");
                        hero.restorePosition();
                    }
                }
                break;
            // Stage 41 refuses exits 1 and 3 outright; codes 2 and 4 do nothing.
            case 41:
                switch (exitTile) {
                    case 1:
                    case 3:
                        MainGameCanvas.showMessage("\u4e0d\u80fd\u8fc7\u53bb");
                        hero.restorePosition();
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the camera to the last snapshot and reapplies it to both layers. The snapshot is
     * taken before the hero's update in each non-panning frame, and by focusOn and scrollTo.
     */
    public final void restoreCamera() {
        this.cameraX = this.savedCameraX;
        this.cameraY = this.savedCameraY;
        this.groundLayer.setOffset(-this.cameraX, -this.cameraY);
        this.topLayer.setOffset(-this.cameraX, -this.cameraY);
    }

    /**
     * Per-frame step: story triggers keyed on progressSteps[1] when positive, else on
     * progressSteps[0]; then the hero update with camera handling that depends on whether a pan is
     * running; then the shake, which overrides the layer offsets last.
     */
    public final void update() {
        if (MainGameCanvas.progressSteps[1] > 0) {
            switch (MainGameCanvas.progressSteps[1]) {
                case 18:
                    // Waits for stage 4's pigs to be cleared, then enters story mode.
                    if (this.monsters.size() == 0) {
                        MainGameCanvas.progressSteps[1]++;
                        MainGameCanvas.storyMode = true;
                    }
                    break;
                case 79:
                    ((Decoration) this.npcs.elementAt(0)).setImage(DrawUtil.loadImage("/static_npc/cat.png"));
                    MainGameCanvas.progressSteps[1]++;
                    ((Decoration) this.npcs.elementAt(1)).triggerEffect(1);
                    break;
                case 83:
                    ((Decoration) this.npcs.elementAt(0)).setImage(DrawUtil.loadImage("/static_npc/horse.png"));
                    MainGameCanvas.progressSteps[1]++;
                    ((Decoration) this.npcs.elementAt(1)).triggerEffect(1);
                    break;
                case 89:
                    ((Decoration) this.npcs.elementAt(0)).setImage(DrawUtil.loadImage("/static_npc/mm.png"));
                    MainGameCanvas.progressSteps[1]++;
                    ((Decoration) this.npcs.elementAt(1)).triggerEffect(3);
                    break;
            }
        } else {
            switch (MainGameCanvas.progressSteps[0]) {
                case 17:
                    if (this.monsters.size() == 0) {
                        MainGameCanvas.storyMode = true;
                        MainGameCanvas.progressSteps[0]++;
                    }
                    break;
                case 34:
                    if (this.monsters.size() == 0) {
                        MainGameCanvas.storyMode = true;
                        MainGameCanvas.progressSteps[0]++;
                    }
                    break;
                case 42:
                    // Waits until effectManager is empty, as after the single entry stage 40's
                    // load adds at step 35, then activates every monster and sets hero frame 8.
                    if (this.effectManager.size == 0) {
                        MainGameCanvas.progressSteps[0]++;
                        MainGameCanvas.storyMode = true;
                        this.player.frameIndex = 8;
                        for (int idx = 0; idx < this.monsters.size(); idx++) {
                            ((Sprite2) this.monsters.elementAt(idx)).active = true;
                        }
                    }
                    break;
                case 62:
                    // Removes all monsters directly, so no drops are made; drops come only from
                    // dead monsters in drawMonsterLayer.
                    this.monsters.removeAllElements();
                    MainGameCanvas.progressSteps[0]++;
                    break;
                case 79:
                    if (this.monsters.size() == 0) {
                        MainGameCanvas.showMessage("\u4efb\u52a1\u5b8c\u6210");
                        MainGameCanvas.storyMode = true;
                        MainGameCanvas.progressSteps[0]++;
                    }
                    break;
                case 123:
                case 163:
                    // Neither step is raised here, so the figure is hidden and reset to its
                    // default position every frame the counter stays at 123 or 163.
                    this.showGuanyin = false;
                    this.guanyinX = 240;
                    this.guanyinY = 208;
                    break;
                case 164:
                    ((Sprite2) this.monsters.elementAt(0)).active = true;
                    MainGameCanvas.progressSteps[0]++;
                    break;
            }
        }
        // During a pan the camera is driven by panCamera; the hero still updates, but drop pickup,
        // layer offsets from the camera and exit checks wait until the pan ends.
        if (this.cameraMoving) {
            this.panCamera();
            this.player.update(this, this.monsters, this.bullets, this.topLayer, this.objects, this.npcs, this.dynamicNpcs);
        } else {
            // Snapshot first, so restoreCamera returns to the camera as it was before this frame's
            // hero update.
            this.savedCameraX = this.cameraX;
            this.savedCameraY = this.cameraY;
            this.player.update(this, this.monsters, this.bullets, this.topLayer, this.objects, this.npcs, this.dynamicNpcs);
            this.player.collectDrops(this.effectManager);
            // Offsets follow the hero update, so a camera change made during it shows this frame,
            // and precede checkExits, whose stage change resets them through focusOn or scrollTo.
            this.groundLayer.setOffset(-this.cameraX, -this.cameraY);
            this.topLayer.setOffset(-this.cameraX, -this.cameraY);
            this.checkExits(this.player);
        }
        // Runs after the offsets above, so its one-pixel jitter replaces them for this frame.
        if (this.shakeTimer > 0) {
            this.updateShake();
        }
    }

    /**
     * Moves the pan point 4 pixels per axis toward the target and recentres the camera on it
     * through scrollTo. Example: from (220, 300) to (160, 176), x arrives after 15 calls and y
     * after 31; the next call sees both equal, clears cameraMoving and, at progressSteps[0] 0, 46,
     * 49 or 103, raises that counter.
     */
    private void panCamera() {
        if (this.cameraPanX == this.targetPanX && this.cameraPanY == this.targetPanY) {
            this.cameraMoving = false;
            switch (MainGameCanvas.progressSteps[0]) {
                case 0:
                case 46:
                case 49:
                case 103:
                    MainGameCanvas.progressSteps[0]++;
                    break;
            }
        } else {
            this.cameraMoving = true;
            if (this.cameraPanX < this.targetPanX) {
                this.cameraPanX += 4;
            } else if (this.cameraPanX > this.targetPanX) {
                this.cameraPanX -= 4;
            }
            if (this.cameraPanY > this.targetPanY) {
                this.cameraPanY -= 4;
            } else if (this.cameraPanY < this.targetPanY) {
                this.cameraPanY += 4;
            }
        }
        // Also runs on the finishing call, so the camera rests exactly on the target.
        this.scrollTo(this.cameraPanX, this.cameraPanY);
    }

    /**
     * Starts a pan from the point the camera now centres on to (x, y); panCamera moves it there.
     */
    public final void panTo(int x, int y) {
        // The distance from this starting point to (x, y) must be a multiple of 4 on each axis, or
        // panCamera never sees equality and cameraMoving stays true.
        this.cameraPanX = this.cameraX + 120;
        this.cameraPanY = this.cameraY + 160;
        this.targetPanX = x;
        this.targetPanY = y;
        this.cameraMoving = true;
    }

    /**
     * duration counts update calls; with persistent true it is never counted down, and shake(0,
     * false) stops any shake because update calls updateShake only while the timer is positive.
     */
    public final void shake(int duration, boolean persistent) {
        this.shakeHold = persistent;
        this.shakeTimer = duration;
    }

    /**
     * Offsets both layers by one pixel chosen by animFrame: along x for frames 0 and 2, along y
     * for 3 and 5, none for 1 and 4. Other animFrame values leave the offsets update already set.
     */
    private void updateShake() {
        if (!this.shakeHold) {
            this.shakeTimer--;
            // When a counted shake ends while progressSteps[0] is 180, the step moves to 181.
            if (this.shakeTimer == 0 && MainGameCanvas.progressSteps[0] == 180) {
                MainGameCanvas.progressSteps[0] = 181;
            }
        }
        switch (MainGameCanvas.animFrame) {
            case 0:
                this.groundLayer.setOffset(-this.cameraX + 1, -this.cameraY);
                this.topLayer.setOffset(-this.cameraX + 1, -this.cameraY);
                break;
            case 1:
                this.groundLayer.setOffset(-this.cameraX, -this.cameraY);
                this.topLayer.setOffset(-this.cameraX, -this.cameraY);
                break;
            case 2:
                this.groundLayer.setOffset(-this.cameraX - 1, -this.cameraY);
                this.topLayer.setOffset(-this.cameraX - 1, -this.cameraY);
                break;
            case 3:
                this.groundLayer.setOffset(-this.cameraX, -this.cameraY - 1);
                this.topLayer.setOffset(-this.cameraX, -this.cameraY - 1);
                break;
            case 4:
                this.groundLayer.setOffset(-this.cameraX, -this.cameraY);
                this.topLayer.setOffset(-this.cameraX, -this.cameraY);
                break;
            case 5:
                this.groundLayer.setOffset(-this.cameraX, -this.cameraY + 1);
                this.topLayer.setOffset(-this.cameraX, -this.cameraY + 1);
                break;
        }
    }

    /**
     * Rows times 16; a 20-row map is 320 pixels high.
     */
    public final int getPixelHeight() {
        return this.tileHeight << 4;
    }

    /**
     * Columns times 16; a 30-column map is 480 pixels wide.
     */
    public final int getPixelWidth() {
        return this.tileWidth << 4;
    }

    /**
     * player and game are set first because loadStage uses game for repaints. After a successful
     * loadProgress the saved stage is reloaded and focusOn snaps the hero to the tile holding its
     * position, e.g. (100, 200) to cell (6, 12) at (96, 192), recomputing the camera and replacing
     * the loaded camera values; otherwise play starts on stage 39.
     */
    public MapScene(Hero hero, MainGameCanvas canvas) {
        this.player = hero;
        this.game = canvas;
        this.objects = new Vector(10, 2);
        this.npcs = new Vector(10, 2);
        this.bullets = new Vector(10, 5);
        this.monsters = new Vector(10, 2);
        this.dynamicNpcs = new Vector(10, 5);
        // Sized once for the largest strip any stage may use.
        this.tileImages = new Image[71];
        this.loadImages();
        // Built after loadImages because the pool takes dropImage.
        this.effectManager = new EffectPool(this.dropImage);
        if (this.loadProgress(MainGameCanvas.continueRequested)) {
            this.loadStage(this.stage);
            this.focusOn(hero, hero.posX >> 4, hero.posY >> 4);
        } else {
            this.loadStage(39);
        }
        System.out.println("map single");
    }

    /**
     * Loads the three images kept for the scene's lifetime; the constructor builds effectManager
     * from dropImage right after this call.
     */
    private void loadImages() {
        this.emotionIcons = DrawUtil.loadBinaryImage(GameData.resourcePaths[2], GameData.uiImageOffsets[6]);
        this.dropImage = DrawUtil.loadBinaryImage("/obj/ta.bin", 502);
        this.guanyinImage = DrawUtil.loadImage("/static_npc/guanyin.png");
    }

    /**
     * Writes camera x and y as ints and the stage as a byte, 9 bytes in all, to record 2 of store
     * "bx2". With fewer than two records it appends instead, and a new record gets the store's
     * next record id, so the append lands in record 2 only when record 1 already exists. Any
     * exception closes the store through DrawUtil.closeStore.
     */
    public final void saveProgress() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("bx2", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(this.cameraX);
            dos.writeInt(this.cameraY);
            dos.writeByte(this.stage);
            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() < 2) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(2, data, 0, data.length);
            }

            baos.close();
            dos.close();
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save map rms error");
            DrawUtil.closeStore(rs);
        }
    }

    /**
     * Returns false without touching the store when fromSave is false. Returns true only after camera
     * and stage were read.
     */
    private boolean loadProgress(boolean fromSave) {
        boolean loaded = true;
        if (!fromSave) {
            return false;
        } else {
            RecordStore rs = null;
            try {
                // Opened with create set, so a missing store is created empty and then reported as
                // no save.
                rs = RecordStore.openRecordStore("bx2", true);
                if (rs.getNumRecords() == 0) {
                    rs.closeRecordStore();
                    return false;
                }

                // Reads record 2, the one saveProgress writes; a missing record or data shorter
                // than 9 bytes throws and the method returns false.
                byte[] data = rs.getRecord(2);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                // Fills both the camera and its snapshot; the constructor's focusOn then
                // recomputes the camera from the hero's position.
                this.savedCameraX = this.cameraX = dis.readInt();
                this.savedCameraY = this.cameraY = dis.readInt();
                this.stage = dis.readByte();
                bais.close();
                dis.close();
                rs.closeRecordStore();
            } catch (Exception e) {
                loaded = false;
                System.out.println("load map rms error");
                DrawUtil.closeStore(rs);
            }

            return loaded;
        }
    }

    /**
     * Reads /map/<stage>.map, e.g. /map/7.map for stage 7: an int row count, an int column count,
     * then rows × columns ground bytes and as many exit bytes, both row by row. The loop counters
     * are bytes, so rows and columns must not exceed 127. An IOException is only printed, leaving
     * the grids partly filled.
     */
    private void loadMap(int stage) {
        this.groundTiles = null;
        this.exitTiles = null;

        // Clears the column and row for each exit code but keeps the stored code, since
        // drawMinimap decides presence from the two coordinates alone.
        for (byte j = 0; j < 4; j++) {
            for (byte k = 0; k < 2; k++) {
                this.exitPoints[j][k] = 0;
            }
        }

        InputStream in = this.getClass().getResourceAsStream("/map/" + stage + ".map");
        DataInputStream stream = new DataInputStream(in);

        try {
            int rows = stream.readInt();
            int columns = stream.readInt();
            this.groundTiles = new byte[rows][columns];
            this.exitTiles = new byte[rows][columns];

            for (byte row = 0; row < rows; row++) {
                for (byte col = 0; col < columns; col++) {
                    this.groundTiles[row][col] = stream.readByte();
                }
            }

            // Second layer holds exit markers 1..4; remember where each one is
            for (byte row = 0; row < rows; row++) {
                for (byte col = 0; col < columns; col++) {
                    this.exitTiles[row][col] = stream.readByte();
                    // Example: exit 2 at column 4 of row 0 and again at column 9 of row 2 leaves
                    // exitPoints[1] = {9, 2, 2}; only the last tile of each code is kept for the
                    // minimap.
                    if (this.exitTiles[row][col] > 0 && this.exitTiles[row][col] < 5) {
                        switch (this.exitTiles[row][col]) {
                            case 0:
                            default:
                                break;
                            case 1:
                                this.exitPoints[0][0] = col;
                                this.exitPoints[0][1] = row;
                                this.exitPoints[0][2] = this.exitTiles[row][col];
                                break;
                            case 2:
                                this.exitPoints[1][0] = col;
                                this.exitPoints[1][1] = row;
                                this.exitPoints[1][2] = this.exitTiles[row][col];
                                break;
                            case 3:
                                this.exitPoints[2][0] = col;
                                this.exitPoints[2][1] = row;
                                this.exitPoints[2][2] = this.exitTiles[row][col];
                                break;
                            case 4:
                                this.exitPoints[3][0] = col;
                                this.exitPoints[3][1] = row;
                                this.exitPoints[3][2] = this.exitTiles[row][col];
                        }
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("load map error!@");
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                System.out.println("get map data error");
            }
        }

    }

    /**
     * Puts the hero on a tile's top-left pixel and centres a clamped camera on it. Example: on a
     * 30 by 20 tile map (480 by 320 pixels), cell (28, 1) puts the hero at (448, 16); camX 328 is
     * cut to 480 - 240 = 240 and camY -144 is raised to 0. On a map narrower than 240 the second
     * clamp leaves a negative camera. An exception is printed and swallowed, so the hero may move
     * without the camera following.
     */
    private void focusOn(Hero hero, int cellX, int cellY) {
        try {
            int mapWidth = this.tileWidth << 4;
            int mapHeight = this.tileHeight << 4;
            int newX = cellX << 4;
            int newY = cellY << 4;
            hero.setPosition(newX, newY);
            int camX = newX - 120;
            int camY = newY - 160;

            // Keep the camera inside the map
            camX = camX < 0 ? 0 : camX;
            camY = camY < 0 ? 0 : camY;
            camX = camX + 240 > mapWidth ? mapWidth - 240 : camX;
            camY = camY + 320 > mapHeight ? mapHeight - 320 : camY;

            // Store
            this.cameraX = camX;
            this.cameraY = camY;

            this.groundLayer.setOffset(-this.cameraX, -this.cameraY);
            this.topLayer.setOffset(-this.cameraX, -this.cameraY);
            // The snapshot is reset too, so restoreCamera cannot return to the previous stage's
            // camera.
            this.savedCameraX = this.cameraX;
            this.savedCameraY = this.cameraY;
            if (this.game != null) {
                this.game.updatePanelLayout();
            }
        } catch (Exception e) {
            System.out.println(e);
        }

    }

    /**
     * Applies the same clamping as focusOn to any world point without moving the hero; panCamera
     * calls it on every pan step and checkExits uses it for scripted arrivals. Example: on a 20 by
     * 30 tile map (320 by 480 pixels), (160, 176) gives camera (40, 16).
     */
    public final void scrollTo(int x, int y) {
		int mapWidth = this.tileWidth << 4;
		int mapHeight = this.tileHeight << 4;

		// Map so that (x, y) is roughly centered
		int camX = x - 120;
		int camY = y - 160;

		// Keep the camera inside the map
		camX = camX < 0 ? 0 : camX;
		camY = camY < 0 ? 0 : camY;
		camX = camX + 240 > mapWidth ? mapWidth - 240 : camX;
		camY = camY + 320 > mapHeight ? mapHeight - 320 : camY;

		// Store
		this.cameraX = camX;
		this.cameraY = camY;

		// Apply offsets to layers
		this.groundLayer.setOffset(-this.cameraX, -this.cameraY);
		this.topLayer.setOffset(-this.cameraX, -this.cameraY);

		// Remember for restoreCamera
		this.savedCameraX = this.cameraX;
		this.savedCameraY = this.cameraY;

		if (this.game != null) {
			this.game.updatePanelLayout();
		}
	}


    /**
     * Draws back to front, and also advances moving NPCs, monsters and bullets (the last two only
     * in state 2) because their updates sit inside the draw helpers. drawMonsterLayer must run
     * before drawMinimap, which plots the positions it records.
     */
    public final void render(Graphics g, Image[] skillIcons) {
        this.groundLayer.draw(g, false);
        this.topLayer.draw(g, true);
        this.drawExits(g);
        this.effectManager.draw(g, this);
        this.drawNpcs(g);
        this.drawMonsterLayer(g, skillIcons);
        int count = this.objects.size();

        int idx;
        Sprite obj;
        // Objects above the hero's feet are drawn behind the hero, the rest in front
        for (idx = 0; idx < count; idx++) {
            // Example: an object at positionY 112 with the hero's bottom at 130 is drawn in this
            // first pass; at 130 or more it waits for the second.
            if ((obj = (Sprite) this.objects.elementAt(idx)).positionY < this.player.getBottom()) {
                obj.draw(g, this, this.bullets);
            }
        }

        // Drawn between the two passes so objects are split around the hero by depth.
        this.player.paint(g, this);

        for (idx = 0; idx < count; idx++) {
            if ((obj = (Sprite) this.objects.elementAt(idx)).positionY >= this.player.getBottom()) {
                obj.draw(g, this, this.bullets);
            }
        }

        this.player.drawEffects(this, g, this.emotionIcons);
        if (this.showGuanyin) {
            this.drawGuanyin(g);
        }

        this.drawBullets(g);
        // Health bars are hidden during story scenes.
        if (!MainGameCanvas.storyMode) {
            this.drawHealthBars(g);
        }

        this.drawMinimap(g);
        // Example: a 4-character name with a cjkCharWidth of 12 is 58 pixels wide and starts at x
        // 91; the shift applies to 240 - msgWidth as a whole because subtraction binds tighter
        // than the shift.
        if (this.messageTimer > 0) {
            messageTimer--;
            int msgWidth = GameData.mapNames[this.stage].length() * GameData.cjkCharWidth + 10;
            DrawUtil.drawFrameBox(g, 240 - msgWidth >> 1, 80, msgWidth, GameData.fontHeight + 6);
            DrawUtil.drawColoredString(g, GameData.mapNames[this.stage], (240 - msgWidth >> 1) + 5, 84, 16768815, 12846855, 0);
        }

    }

    /**
     * Only monsters with active set get a bar and their last-damage effect.
     */
    private void drawHealthBars(Graphics g) {
        int count;
        Sprite2 monster;
        if ((count = this.monsters.size()) > 0) {
            for (int idx = 0; idx < count; ++idx) {
                if ((monster = (Sprite2) this.monsters.elementAt(idx)).active) {
                    monster.drawHealthBar(g, this);
                    monster.drawAttackEffect(g, this, monster.lastDamage);
                }
            }
        }

    }

    /**
     * Advances bullets only in state 2 but paints them in every state. The count is read once, so
     * bullets added during this pass wait a frame. The second pass removes inactive bullets and
     * steps idx back so the element that shifts into the gap is also tested: with inactive bullets
     * at 0 and 1, both are removed at index 0.
     */
    private void drawBullets(Graphics g) {
        int count;
        Bullet bullet;

        if ((count = this.bullets.size()) > 0) {
            for (int idx = 0; idx < count; ++idx) {
                bullet = (Bullet) this.bullets.elementAt(idx);
                if (MainGameCanvas.state == 2) {
                    bullet.update(this.player, this.monsters);
                }
                bullet.paint(g, this);
            }

            for (int idx = 0; idx < this.bullets.size(); ++idx) {
                if (!(bullet = (Bullet) this.bullets.elementAt(idx)).active) {
                    this.bullets.removeElementAt(idx--);
                }
            }
        }

    }

    /**
     * Draws a one-pixel-per-tile map in the top-right corner: a frame, monsters as 2 by 2 dots,
     * the hero, then exits. Example: on a 30-column map originX is 209, and a monster at (160, 96)
     * lands at (219, 6).
     */
    private void drawMinimap(Graphics g) {
        g.setColor(16768815);
        g.drawRect(240 - this.tileWidth - 1, 0, this.tileWidth, this.tileHeight);
        g.setColor(12846855);
        // One minimap pixel per tile, anchored to the top right corner
        int originX = 240 - this.tileWidth - 1;

        for (int idx = 0; idx < this.monsterCount; ++idx) {
            g.fillRect((this.monsterPositions[idx][0] >> 4) + originX, this.monsterPositions[idx][1] >> 4, 2, 2);
        }

        g.setColor(-1);
        // The hero's dot adds 8 to posY before dividing by 16.
        g.fillRect((this.player.posX >> 4) + originX, this.player.posY + 8 >> 4, 2, 2);
        g.setColor(1628159);

        for (int idx = 0; idx < 4; ++idx) {
            if (this.exitPoints[idx][0] != 0 || this.exitPoints[idx][1] != 0) {
                // Codes 1 and 2 get a 4 by 2 mark starting one pixel left of the tile; any other
                // code gets a 2 by 4 mark one pixel up.
                switch (this.exitPoints[idx][2]) {
                    case 1:
                    case 2:
                        g.fillRect(originX + this.exitPoints[idx][0] - 1, this.exitPoints[idx][1], 4, 2);
                        break;
                    case 3:
                    case 4:
                    default:
                        g.fillRect(originX + this.exitPoints[idx][0], this.exitPoints[idx][1] - 1, 2, 4);
                        break;
                }
            }
        }

    }

    /**
     * Updates (in state 2 only), paints and records each monster, then removes dead ones. The
     * count is read before the first loop, so a monster added during an update is first painted
     * next frame, and an update that removed one would make a later elementAt fail.
     */
    private void drawMonsterLayer(Graphics g, Image[] skillIcons) {
        this.monsterCount = this.monsters.size();
        if (this.monsterCount > 0) {
            for (int idx = 0; idx < this.monsterCount; ++idx) {
                Sprite2 monster = (Sprite2) this.monsters.elementAt(idx);
                if (MainGameCanvas.state == 2) {
                    monster.update(this, this.player, this.objects, this.monsters, this.topLayer, this.bullets);
                }
                monster.paint(g, this);
                monster.drawOverlays(this, g, this.player, skillIcons);
                // Written at index idx, so more than 10 monsters would run past the end of
                // monsterPositions.
                this.monsterPositions[idx][0] = monster.posX;
                this.monsterPositions[idx][1] = monster.posY;
            }

            // Remove dead monsters, possibly leaving a drop behind
            for (int idx = 0; idx < this.monsters.size(); ++idx) {
                Sprite2 monster = (Sprite2) this.monsters.elementAt(idx);
                if (!monster.alive) {
                    // No drops in story mode. Otherwise the tests run in order and the first to
                    // pass makes the single drop: a goldDrop entry, a soulDrop entry whose chance
                    // grows with the stage id, or a fixed entry; each is placed 4 pixels right of
                    // and 8 below the monster's position.
                    if (!MainGameCanvas.storyMode) {
                        if (DrawUtil.chance(50)) {
                            this.effectManager.add(monster.posX + 4, monster.posY + 8, DrawUtil.goldDrop(this.stage), 0);
                        } else if (DrawUtil.chance(40 + this.stage)) {
                            this.effectManager.add(monster.posX + 4, monster.posY + 8, DrawUtil.soulDrop(this.stage), DrawUtil.randomInt(3, true) + 1);
                        } else if (DrawUtil.chance(10)) {
                            this.effectManager.add(monster.posX + 4, monster.posY + 8, 1, 4);
                        }
                    }

                    // idx-- makes the next pass test the monster that shifted into this slot.
                    this.monsters.removeElementAt(idx--);
                }
            }
        }

    }
}
