/*
 * Serves as the base for animated map creatures. The constructor loads a binary animation resource
 * made of clip rectangles, multi-part frames and animations. Drawing then builds the current frame
 * from pieces of the sprite sheet. The class also holds shared combat state: a position with a
 * saved copy that the collision helpers restore, hp and level for takeDamage, and timers for pain
 * text, damage numbers, dying, icon effects and two overlays. takeDamage and engage call setState
 * virtually, so a subclass's version runs. Callers save the position before moving and then run
 * the collision checks.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite2 {

    /**
     * One int array per frame: [0] length, [1] part count, [2] box count, [3] point count, [4..7]
     * four header values, then 4 ints per part, 4 per box and 2 per point.
     */
    private int[][] frameData;
    private int frameCount;
    /**
     * Clip rectangles on the sprite sheet, as x, y, width, height; frame parts refer to them by
     * index.
     */
    private int[][] sourceRects;
    private int sourceRectCount;
    /**
     * One int array per animation: [0] length, [1] entry count, [2] type, [3] one header value,
     * then the entries. Type 1 stores two ints per entry.
     */
    private int[][] animFrames;
    private int animCount;
    private int currentAnim;
    private Image spriteSheet;
    public int posX;
    public int posY;
    public int prevX;
    public int prevY;
    /**
     * Index into the current animation's ints after its 4-int header; an out-of-range index falls
     * back to frame 0.
     */
    public int frameIndex;
    public int direction;
    public int width;
    public int height;
    public boolean active = true;
    public int level;
    public boolean aggressive = false;
    /**
     * State 4 means dying: contact, the health bar and the aggression switch all skip it.
     */
    public byte state;
    private int flashTimer;
    public int effectTimer;
    public byte prevState;
    public int hp;
    public int maxHp;
    public int attackDamage;
    public int lastDamage;
    public boolean alive;
    public int idleTimer;
    public int sightRange;
    public int typeId;
    /**
     * Pain text timers start at 8 through showHitEffect, and only one runs at a time.
     */
    public byte ouchTimer;
    public byte hurtTimer;
    public byte attackEffectTimer;
    public byte deathTimer;
    /**
     * Five 20-tick icon timers, counted down by drawEffects.
     */
    private byte[] effectTimers;
    /**
     * A single Box reused by getBounds.
     */
    private Box bounds;

    /**
     * Starting one pain text cancels the other. Index 0 picks the first text, and any other value
     * picks the second.
     */
    public final void showHitEffect(int textIndex) {
        if (textIndex == 0) {
            this.ouchTimer = 8;
            this.hurtTimer = 0;
        } else {
            this.hurtTimer = 8;
            this.ouchTimer = 0;
        }
    }

    public abstract void paint(Graphics g, MapScene mapScene);

    /**
     * Does nothing by default; subclasses supply the per-tick behaviour.
     */
    public void update(MapScene mapScene, Hero hero, Vector objects, Vector monsters, TileMap tileMap, Vector bullets) {
    }

    public Sprite2(String resourcePath, Image spriteSheet) {
        this.alive = true;

        try {
            // Reads big-endian ints and bytes through DataInputStream. If reading fails, the
            // exception is printed, and the sprite keeps whatever was already parsed, with
            // spriteSheet left null.
            InputStream is = getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);

            // One int and two bytes of file header are skipped.
            dis.readInt();
            dis.readByte();
            dis.readByte();

            // clip rectangles on the sprite sheet
            this.sourceRectCount = dis.readInt();
            this.sourceRects = new int[this.sourceRectCount][4];
            for (int i = 0; i < this.sourceRectCount; i++) {
                this.sourceRects[i][0] = dis.readInt();
                this.sourceRects[i][1] = dis.readInt();
                this.sourceRects[i][2] = dis.readInt();
                this.sourceRects[i][3] = dis.readInt();
            }

            // frames: header of 8 ints, then parts (4 ints each), boxes (4 ints each) and points (2 ints each)
            this.frameCount = dis.readInt();
            this.frameData = new int[this.frameCount][];
            for (int i = 0; i < this.frameCount; i++) {
                int partCount = dis.readInt();
                int boxCount = dis.readInt();
                int pointCount = dis.readInt();

                // Example: 2 parts, 1 box and no points give 8 + 8 + 4 = 20 ints.
                int totalSize = 8 + partCount * 4 + boxCount * 4 + pointCount * 2;
                this.frameData[i] = new int[totalSize];

                this.frameData[i][0] = totalSize;
                this.frameData[i][1] = partCount;
                this.frameData[i][2] = boxCount;
                this.frameData[i][3] = pointCount;

                this.frameData[i][4] = dis.readInt();
                this.frameData[i][5] = dis.readInt();
                this.frameData[i][6] = dis.readInt();
                this.frameData[i][7] = dis.readInt();

                int offset = 8;
                for (int j = 0; j < partCount; j++) {
                    this.frameData[i][(0 + offset)] = dis.readInt();
                    this.frameData[i][(1 + offset)] = dis.readInt();
                    this.frameData[i][(2 + offset)] = dis.readInt();
                    this.frameData[i][(3 + offset)] = dis.readInt();
                    offset += 4;
                }

                for (int j = 0; j < boxCount; j++) {
                    this.frameData[i][(0 + offset)] = dis.readInt();
                    this.frameData[i][(1 + offset)] = dis.readInt();
                    this.frameData[i][(2 + offset)] = dis.readInt();
                    this.frameData[i][(3 + offset)] = dis.readInt();
                    offset += 4;
                }

                for (int j = 0; j < pointCount; j++) {
                    this.frameData[i][(0 + offset)] = dis.readInt();
                    this.frameData[i][(1 + offset)] = dis.readInt();
                    offset += 2;
                }
            }

            // animations: header of 4 ints, then frame entries
            this.animCount = dis.readInt();
            this.animFrames = new int[this.animCount][];
            for (int i = 0; i < this.animCount; i++) {
                int entryCount = dis.readInt();
                byte animType = dis.readByte();

                // Type 1 entries take two ints each, so 3 entries give 4 + 6 = 10 ints; other
                // types give 4 + 3 = 7.
                int animSize = (animType == 1) ? 4 + entryCount * 2 : 4 + entryCount;

                this.animFrames[i] = new int[animSize];
                this.animFrames[i][0] = animSize;
                this.animFrames[i][1] = entryCount;
                this.animFrames[i][2] = animType;
                this.animFrames[i][3] = dis.readInt();

                int offset = 4;
                if (animType == 1) {
                    for (int j = 0; j < entryCount; j++) {
                        this.animFrames[i][offset] = dis.readInt();
                        this.animFrames[i][(offset + 1)] = dis.readInt();
                        offset += 2;
                    }
                } else {
                    for (int j = 0; j < entryCount; j++) {
                        this.animFrames[i][offset] = dis.readInt();
                        offset++;
                    }
                }

            }

            this.spriteSheet = spriteSheet;
            this.active = true;

            is.close();
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Allocated outside the try, so the effect timers work even when loading failed.
        this.effectTimers = new byte[5];
    }

    public final void startEffect(int index) {
        // The index must be 0 to 4; it also picks the icon's 17-pixel column in drawEffects.
        this.effectTimers[index] = 20;
    }

    public final int getEffectTimer(int index) {
        // Returns the ticks left in slot index.
        return this.effectTimers[index];
    }

    public final void drawEffects(MapScene mapScene, Graphics g, Image icon) {
        if (!this.active) {
            return;
        }
        int cameraX = mapScene.cameraX;
        int cameraY = mapScene.cameraY;

        // Each active slot draws its 17 by 18 piece of the icon strip 20 pixels above the sprite
        // and counts down by one per call. Several active slots overlap at the same spot.
        for (int index = 0; index < 5; index++) {
            if (this.effectTimers[index] > 0) {
                this.effectTimers[index]--;
                DrawUtil.drawImagePart(g, icon, this.posX - cameraX, this.posY - cameraY - 20, index * 17, 0, 17, 18);
            }
        }
    }

    /**
     * Returns the same Box on every call, moved to the current position, so a caller that holds it
     * sees it move. Width and height are fixed when it is first created.
     */
    public Box getBounds() {
        if (this.bounds == null) {
            this.bounds = new Box(this.posX, this.posY, this.width, this.height, -1);
        }
        this.bounds.x = this.posX;
        this.bounds.y = this.posY;
        return this.bounds;
    }

    public final void savePosition() {
        // Call this before moving, so the collision checks have a position to fall back to.
        this.prevX = this.posX;
        this.prevY = this.posY;
    }

    public final void restorePosition() {
        this.posX = this.prevX;
        this.posY = this.prevY;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public final boolean collidesWithSprites(Vector sprites) {
        int size;
        // Lists with fewer than two sprites are skipped. On the first overlap, both sprites go
        // back to their saved positions.
        if ((size = sprites.size()) > 1) {
            for (int i = 0; i < size; i++) {
                Sprite2 other = (Sprite2) sprites.elementAt(i);
                if ((this != other) && (getBounds().intersects(other.getBounds()))) {
                    restorePosition();
                    other.restorePosition();
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean blockedBy(TileMap mapLayer) {
        // Wall contact undoes the move, and the return value lets update react.
        if (getBounds().hitsWall(mapLayer)) {
            restorePosition();
            return true;
        }
        return false;
    }

    public void engage(Hero hero) {
        if (this.state == 4) {
            return;
        }

        // Touching the hero undoes the move. An aggressive enemy then starts an attack on a
        // DrawUtil.chance(10) roll.
        if (getBounds().intersects(hero.getBodyBox())) {
            restorePosition();
            if ((this.aggressive) && (DrawUtil.chance(10))) {
                setState((byte) 1);

                byte hitChance = hero.skills[1].grade;

                // The counter damage is attackPower plus DrawUtil.randomInt of a quarter of it.
                int damage = hero.attackPower + DrawUtil.randomInt(hero.attackPower >> 2, false);

                // The grade of the hero's counter skill (skills[1]) is the chance for a counter hit.
                if ((hitChance > 0) && (DrawUtil.chance(hitChance))) {
                    // A counter puts the enemy into state 3 and starts the floating damage number.
                    // It then applies takeDamage, which may switch to state 4.
                    setState((byte) 3);

                    startAttackEffect();
                    takeDamage(hero, damage);
                }
            }
        }
    }

    public final boolean hitsObjects(Vector objects) {
        int size;
        if ((size = objects.size()) > 0) {
            for (int i = 0; i < size; i++) {
                // Objects are Sprite instances, checked against their hit box; the first overlap
                // restores the position.
                Sprite object = (Sprite) objects.elementAt(i);
                if (getBounds().intersects(object.getHitBox())) {
                    restorePosition();
                    return true;
                }
            }
        }
        return false;
    }

    public final void keepInside(MapScene mapScene) {
        int worldWidth = mapScene.getPixelWidth();
        int worldHeight = mapScene.getPixelHeight();

        // Margins are 2 pixels on the left and top and 6 on the right and bottom. Any breach
        // restores the saved position instead of clamping.
        if ((this.posX - 2 < 0) || (this.posY - 2 < 0) || (this.posX + this.width > worldWidth - 6) || (this.posY + this.height > worldHeight - 6)) {
            restorePosition();
        }
    }

    public final void drawHealthBar(Graphics g, MapScene mapScene) {
        if ((!isOnScreen(mapScene)) || (this.state == 4)) {
            return;
        }
        int cameraX = mapScene.cameraX;
        int cameraY = mapScene.cameraY;

        // Example: hp 5 out of maxHp 200 gives 150 / 200 = 0 by integer division, so a 1-pixel
        // sliver is drawn while hp is above 0.
        int barWidth = 30 * this.hp / this.maxHp;

        // Draws the background bar first, then the filled part, then a frame one pixel larger on
        // every side.
        g.setColor(16768815);
        g.fillRect(this.posX - cameraX, this.posY - cameraY - 7, 30, 2);

        g.setColor(16711872);
        g.fillRect(this.posX - cameraX, this.posY - cameraY - 7, barWidth == 0 && this.hp > 0 ? 1 : barWidth, 2);

        g.setColor(-1);
        g.drawRect(this.posX - cameraX - 1, this.posY - cameraY - 8, 31, 3);
    }

    public final void startAttackEffect() {
        this.attackEffectTimer = 8;
    }

    public final void startDeathEffect() {
        this.deathTimer = 8;
    }

    public final void drawAttackEffect(Graphics g, MapScene mapScene, int damage) {
        int cameraX = mapScene.cameraX;
        int cameraY = mapScene.cameraY;

        int x = this.posX - cameraX;
        int y = this.posY - cameraY;

        // The number follows an arc as the timer falls from 8 to 1. The offsets are (+10,-8) at 8,
        // (+4,-20) at 7, (0,-30) at 6 and 5, (-4,-22) at 4 and 3, and (-8,-13) at 2 and 1. Each
        // call draws before counting down.
        if (this.attackEffectTimer > 0) {
            switch (this.attackEffectTimer) {
                case 1:
                case 2:
                    DrawUtil.drawSmallNumber(g, damage, x - 8, y - 13);
                    break;
                case 3:
                case 4:
                    DrawUtil.drawSmallNumber(g, damage, x - 4, y - 22);
                    break;
                case 5:
                case 6:
                    DrawUtil.drawSmallNumber(g, damage, x, y - 30);
                    break;
                case 7:
                    DrawUtil.drawSmallNumber(g, damage, x + 4, y - 20);
                    break;
                case 8:
                    DrawUtil.drawSmallNumber(g, damage, x + 10, y - 8);
                    break;
            }

            this.attackEffectTimer--;
            // Once the timer is below 6, a living enemy turns aggressive.
            if ((this.attackEffectTimer < 6) && (this.state != 4)) {
                this.aggressive = true;
            }
        }
    }

    public final void takeDamage(Hero hero, int damage) {
        // Hero level 14 against enemy level 10 gives 2 + 14 - 10 = 6.
        int levelDiff = hero.heroLevel / 7 + hero.heroLevel - this.level;
        // The damage is damage/4, plus damage/80 for each level point (at least 1), plus a random
        // part from (damage + equipHit)/50. For damage 160 and levelDiff 6 that is 40 + 2 * 6 =
        // 52, plus the random part.
        int effectiveDamage = (damage >> 2) + damage / 80 * (levelDiff < 1 ? 1 : levelDiff) + DrawUtil.randomInt((damage + hero.equipHit) / 50, false);

        // lastDamage is capped at the remaining hp, so the number shown is exactly what hp loses.
        if (effectiveDamage >= this.hp) {
            this.lastDamage = this.hp;
        } else {
            this.lastDamage = effectiveDamage;
        }

        this.hp = ((this.hp - this.lastDamage) <= 0 ? 0 : this.hp - this.lastDamage);

        // Death stops both overlay timers and sets state 4 through the virtual setState.
        if (this.hp <= 0) {
            startDeathEffect();
            startSkillEffect(0);
            startHitFlash(0);
            setState((byte) 4);
            // Experience is expReward(level) scaled by the global multiplier.
            hero.gainExp(DrawUtil.expReward(this.level) * MainGameCanvas.expMultiplier);
        }
    }

    public final boolean isHeroOutOfSight(Hero hero) {
        int dx = Math.abs(this.posX - hero.posX);
        int dy = Math.abs(this.posY - hero.posY);

        // Uses straight-line distance: dx 30 and dy 40 give 2500 under the root, and that root is
        // compared against sightRange.
        if (DrawUtil.roundSqrt(dx * dx + dy * dy) > this.sightRange) {
            return true;
        }
        return false;
    }

    public final void setAnimation(int animIndex) {
        // Indices outside the loaded animations throw rather than being clamped.
        if ((animIndex < 0) || (animIndex >= this.animCount)) {
            throw new IndexOutOfBoundsException();
        }
        this.currentAnim = animIndex;
    }

    private int currentFrame() {
        // The +4 skips the animation header, and an index past the end yields frame 0.
        if (4 + this.frameIndex > this.animFrames[this.currentAnim].length - 1) {
            return 0;
        }
        return this.animFrames[this.currentAnim][(4 + this.frameIndex)];
    }

    public final void drawSprite(Graphics g, int x, int y) {
        if (!this.active) {
            return;
        }

        int frame = currentFrame();
        int partCount = this.frameData[frame][1];

        // Only parts are drawn here. Each one uses its clip rectangle index plus x and y offsets
        // from the given position; the fourth part value, the boxes and the points are not read.
        int offset = 8;
        for (int i = 0; i < partCount; i++) {
            int rectIndex = this.frameData[frame][(0 + offset)];
            int drawX = this.frameData[frame][(1 + offset)] + x;
            int drawY = this.frameData[frame][(2 + offset)] + y;

            int clipX = this.sourceRects[rectIndex][0];
            int clipY = this.sourceRects[rectIndex][1];
            int clipW = this.sourceRects[rectIndex][2];
            int clipH = this.sourceRects[rectIndex][3];

            DrawUtil.drawImagePart(g, this.spriteSheet, drawX, drawY, clipX, clipY, clipW, clipH);
            offset += 4;
        }
    }

    /**
     * Returns the axis on which the hero is farther away: 0 up, 1 down, 2 left, 3 right, matching
     * the walk cases in update. On a DrawUtil.chance(15) roll it tries the other axis instead,
     * when that offset is over 2 pixels.
     */
    public byte chooseDirection(Hero hero) {
        int tx = hero.posX;
        int ty = hero.posY;
        // Example: enemy at (100,100), hero at (110,150). Since 50 >= 10 the result is 1 (down);
        // on the roll, 100 - 110 = -10 gives 3 (right). Equal offsets with the hero below go down,
        // because this test uses >= while the others use >.
        if ((ty > this.posY) && (ty - this.posY >= Math.abs(this.posX - tx))) {
            if (DrawUtil.chance(15)) {
                if (this.posX - tx > 2) {
                    return 2;
                }
                if (this.posX - tx < -2) {
                    return 3;
                }

            }

            return 1;
        }
        if ((this.posY > ty) && (this.posY - ty > Math.abs(this.posX - tx))) {
            if (DrawUtil.chance(15)) {
                if (this.posX - tx > 2) {
                    return 2;
                }
                if (tx - this.posX > 2) {
                    return 3;
                }

            }

            return 0;
        }
        if ((this.posX > tx) && (this.posX - tx > Math.abs(this.posY - ty))) {
            if (DrawUtil.chance(15)) {
                if (this.posY - ty > 2) {
                    return 0;
                }
                if (ty - this.posY > 2) {
                    return 1;
                }

            }

            return 2;
        }

        if (DrawUtil.chance(15)) {
            if (this.posY - ty > 2) {
                return 0;
            }

            if (ty - this.posY > 2) {
                return 1;
            }

        }

        // Every remaining case ends at 3, including a hero standing on the same spot.
        return 3;
    }

    public void setState(byte state) {
        // Only records the previous state here; subclasses add animation changes.
        this.prevState = this.state;
        this.state = state;
        if ((this.state == 3) && (DrawUtil.chance(20))) {
            showHitEffect(DrawUtil.randomInt(2, true));
        }
    }

    public final boolean isOnScreen(MapScene mapScene) {
        int cameraX = mapScene.cameraX;
        int cameraY = mapScene.cameraY;
        // The view is 240 by 320 pixels from the camera, and a sprite touching its edge counts as
        // on screen.
        if ((this.posX + this.width >= cameraX) && (this.posY + this.height >= cameraY) && (this.posX <= cameraX + 240) && (this.posY <= cameraY + 320)) {
            return true;
        }
        return false;
    }

    public final void startHitFlash(int time) {
        // A new flash is ignored once hp is 0; 0 always clears it.
        if (this.hp > 0 || time == 0) {
            this.flashTimer = time;
        }
    }

    public final void startSkillEffect(int time) {
        // Follows the same rule as startHitFlash.
        if (this.hp > 0 || time == 0) {
            this.effectTimer = time;
        }
    }

    /**
     * Draws the skill and flash overlays and also applies the flash's periodic damage, so drawing
     * changes hp.
     */
    public final void drawOverlays(MapScene mapScene, Graphics g, Hero hero, Image[] effects) {
        int cameraX = mapScene.cameraX;
        int cameraY = mapScene.cameraY;

        if (this.effectTimer > 0) {
            this.effectTimer = this.effectTimer - 1;
            // The overlay blinks during its last 10 ticks.
            if ((this.effectTimer > 10) || (MainGameCanvas.animFrame % 2 != 0)) {
                // Both overlays are anchored 10 pixels above the sprite: effects[4] for the skill
                // timer and effects[5] for the flash.
                g.drawImage(effects[4], this.posX - cameraX, this.posY - cameraY - 10, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (this.flashTimer > 0) {
            // periodic damage every 10 ticks
            if (this.flashTimer % 10 == 0) {
                takeDamage(hero, hero.attackPower >> 3);
            }
            this.flashTimer = this.flashTimer - 1;
            if ((this.flashTimer > 10) || (MainGameCanvas.animFrame % 2 != 0)) {
                g.drawImage(effects[5], this.posX - cameraX, this.posY - cameraY - 10, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
    }
}
