/*
 * Drives a map enemy built on Sprite2. The constructor places it on a 16-pixel grid and rolls
 * level-based stats, update runs one tick, and paint draws it with floating pain text. In story
 * mode, update replaces normal behaviour with scripted walks keyed on
 * MainGameCanvas.progressSteps, and some of those walks advance the steps. Otherwise update runs a
 * state machine (0 walking, 1 attacking, 3 knock-back, 4 dying). It then resolves hero contact and
 * undoes the tick's movement on any wall, object, monster or border conflict. setState resets the
 * animation and the frame row for each state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Enemy2 extends Sprite2 {

    public Enemy2(String spritePath, Image sheet, int tileX, int tileY, int pixW, int pixH, int typeId, boolean aggressive, int level) {
        super(spritePath, sheet);
        // Current and previous positions both start at the tile's pixel corner (tile << 4), so an
        // early restorePosition keeps the enemy in place.
        this.posX = this.prevX = (tileX << 4);
        this.posY = this.prevY = (tileY << 4);
        this.width = pixW;
        this.height = pixH;
        this.aggressive = aggressive;
        this.typeId = typeId;
        this.level = level;
        // The random direction picks the walk row. frameIndex = direction * 4 is that row's first
        // frame, so direction 2 starts at frame 8.
        this.direction = DrawUtil.randomInt(4, true);
        this.frameIndex = this.direction << 2;
        this.speed = 1;
        this.idleTimer = DrawUtil.randomInt(30, true);
        // initStats also sets aggressive to true, replacing the value assigned above.
        initStats();

        // Story mode holds the scripted types on fixed frames and widens sightRange to 300 pixels.
        if (MainGameCanvas.storyMode) {
            switch (typeId) {
                case 1:
                case 12:
                    this.frameIndex = 9;
                    break;
                case 11:
                    this.frameIndex = 13;
                    break;
            }

            this.sightRange = 300;
        }

        // At step 35 of progressSteps[0] the enemy is created inactive. update then returns at
        // once, and drawSprite draws nothing.
        if (MainGameCanvas.progressSteps[0] == 35) {
            this.active = false;
        }
    }

    private void initStats() {
        this.aggressive = true;
        this.maxHp = this.hp = DrawUtil.baseHp(this.level, -1);
        this.attackDamage = DrawUtil.baseAttack(this.level);
        // Sight range is a random part plus twice the level plus 30. At level 10 that is 50 plus
        // the random part.
        this.sightRange = DrawUtil.randomInt(20, true) + (this.level << 1) + 30;
    }

    public void update(MapScene mapScene, Hero player, Vector objects, Vector monsters, TileMap tileMap, Vector bullets) {
        // While effectTimer is positive the enemy stays frozen unless it is dying; setState(4)
        // clears effectTimer anyway. Inactive enemies never update.
        if (this.effectTimer > 0 && this.state != 4 || !this.active) {
            return;
        }
        // Every collision check below restores this saved position, which undoes the whole tick's
        // movement.
        savePosition();

        // Scripted behaviour returns before the normal state machine and the collision checks run.
        if (MainGameCanvas.storyMode) {
            switch (this.typeId) {
                case 0:
                case 2:
                case 3:
                    switch (MainGameCanvas.progressSteps[0]) {
                        case 28:
                        case 54:
                            // Walks left 4 pixels per tick, cycling frames 8 to 11. Once x drops
                            // below 128 it advances the story step and faces frame 9. The changed
                            // step also stops this branch on later ticks.
                            this.posX -= 4;
                            this.frameIndex = ++this.frameIndex > 11 ? 8 : this.frameIndex;
                            if (this.posX < 128) {
                                MainGameCanvas.progressSteps[0]++;

                                this.frameIndex = 9;
                            }
                            return;
                    }
                    return;
                case 1:
                    switch (MainGameCanvas.progressSteps[0]) {
                        case 7:
                            this.posX -= 4;
                            this.frameIndex = ++this.frameIndex > 11 ? 8 : this.frameIndex;
                            if (this.posX < 128) {
                                MainGameCanvas.progressSteps[0]++;

                                this.frameIndex = 9;
                            }
                            return;
                        case 20:
                            // Step 20 snaps the enemy to x 96 and moves to step 21 on the same
                            // tick.
                            this.posX = 0x60;
                            this.frameIndex = 9;
                            this.idleTimer = 0;
                            MainGameCanvas.progressSteps[0]++;
                            return;
                        case 21:
                            // Step 21 runs right 8 pixels per tick on frames 12 to 15. Once x
                            // passes 240 the enemy is removed and the step advances.
                            this.frameIndex = ++this.frameIndex > 15 ? 12 : this.frameIndex;
                            this.posX += 8;
                            if (this.posX > 240) {
                                this.alive = false;
                                MainGameCanvas.progressSteps[0]++;
                            }
                            return;
                    }
                    return;
                case 4:
                case 5:
                    // Types 4 and 5 walk left at step 54, with no stop point or step change of
                    // their own.
                    if (MainGameCanvas.progressSteps[0] == 54) {
                        this.posX -= 4;
                        this.frameIndex = ++this.frameIndex > 11 ? 8 : this.frameIndex;
                    }
                    return;
                case 11:
                    switch (MainGameCanvas.progressSteps[1]) {
                        case 6:
                            this.frameIndex = 5;
                            break;
                    }
                    return;
                case 12:
                    switch (MainGameCanvas.progressSteps[1]) {
                        case 6:
                            this.frameIndex = 5;
                            // Type 12 advances progressSteps[1] from 6, so this branch fires for
                            // one tick; type 11 only sets the frame.
                            MainGameCanvas.progressSteps[1]++;
                            break;
                    }
            }
        } else {
            switch (this.state) {
                case 0:
                    // Walk rows: direction 0 moves up on frames 0 to 3, 1 down on 4 to 7, 2 left
                    // on 8 to 11, and 3 right on 12 to 15. Each case first pulls frameIndex back
                    // into its row, then advances and wraps within it.
                    switch (this.direction) {
                        case 0:
                            this.posY -= this.speed;
                            if (this.frameIndex > 3) {
                                this.frameIndex = 0;
                            }
                            this.frameIndex = ++this.frameIndex > 3 ? 0 : this.frameIndex;
                            break;
                        case 1:
                            this.posY += this.speed;
                            if ((this.frameIndex < 4) || (this.frameIndex > 7)) {
                                this.frameIndex = 4;
                            }
                            this.frameIndex = ++this.frameIndex > 7 ? 4 : this.frameIndex;
                            break;
                        case 2:
                            this.posX -= this.speed;
                            if ((this.frameIndex < 8) || (this.frameIndex > 11)) {
                                this.frameIndex = 8;
                            }
                            this.frameIndex = ++this.frameIndex > 11 ? 8 : this.frameIndex;
                            break;
                        case 3:
                            this.posX += this.speed;
                            if ((this.frameIndex < 12) || (this.frameIndex > 15)) {
                                this.frameIndex = 12;
                            }
                            this.frameIndex = ++this.frameIndex > 15 ? 12 : this.frameIndex;
                            break;
                    }
                    // Because of ||, only the first failing check runs, and it has already
                    // restored the position. A bump rolls a new direction and holds off chasing
                    // for 10 ticks through waitTimer.
                    if ((blockedBy(tileMap)) || (hitsObjects(objects)) || (collidesWithSprites(monsters))) {
                        this.waitTimer = 10;
                        this.direction = DrawUtil.randomInt(4, true);
                        break;
                    }
                    // Aggressive enemies within sightRange re-aim at the hero every tick once
                    // waitTimer has run out. Other enemies wander.
                    if ((this.aggressive) && (!isHeroOutOfSight(player))) {
                        if (this.waitTimer > 0) {
                            this.waitTimer--;
                            break;
                        }
                        this.direction = chooseDirection(player);
                        break;
                    }
                    // idleTimer counts down. At zero it rolls a new direction and duration, and
                    // setState(0) moves frameIndex to the new row.
                    if (this.idleTimer >= 0) {
                        this.idleTimer = this.idleTimer - 1;
                        if (this.idleTimer <= 0) {
                            this.direction = DrawUtil.randomInt(4, true);
                            this.idleTimer = DrawUtil.randomInt(30, true);
                            setState((byte) 0);
                        }
                    }
                    break;
                case 1:
                    // The attack starts at frame direction * 3, set by setState(1), and the hero
                    // is hit once, on the second tick. For direction 2 the frames go 6, 7, 8 with
                    // the hit at 8; at 9 the enemy returns to walking.
                    this.frameIndex = this.frameIndex + 1;
                    switch (this.direction) {
                        case 0:
                            if (this.frameIndex == 2) {
                                player.takeHit(this.attackDamage, this.level);
                            }
                            if (this.frameIndex > 2) {
                                setState((byte) 0);
                            }
                            break;
                        case 1:
                            if (this.frameIndex == 5) {
                                player.takeHit(this.attackDamage, this.level);
                            }
                            if (this.frameIndex > 5) {
                                setState((byte) 0);
                            }
                            break;
                        case 2:
                            if (this.frameIndex == 8) {
                                player.takeHit(this.attackDamage, this.level);
                            }
                            if (this.frameIndex > 8) {
                                setState((byte) 0);
                            }
                            break;
                        case 3:
                            if (this.frameIndex == 11) {
                                player.takeHit(this.attackDamage, this.level);
                            }
                            if (this.frameIndex > 11) {
                                setState((byte) 0);
                            }
                            break;
                    }
                    break;
                case 3:
                    // Distance 0 moves nothing beyond the clamps. It only returns the enemy to
                    // attacking or walking, based on the state it was in before the knock-back.
                    knockBack(mapScene, player, 0);
                    break;
                case 4:
                    // takeDamage sets deathTimer to 8, so a dying enemy disappears after 8 ticks.
                    this.deathTimer--;
                    if (this.deathTimer <= 0) {
                        this.alive = false;
                    }
                    break;
            }
            // These checks run in every state. Each restores the saved position on conflict, and
            // engage may also start an attack. keepInside runs last.
            engage(player);
            blockedBy(tileMap);
            collidesWithSprites(monsters);
            hitsObjects(objects);
            keepInside(mapScene);
        }
    }

    public void paint(Graphics g, MapScene mapScene) {
        if (!this.alive || !isOnScreen(mapScene)) {
            return;
        }
        int screenX = this.posX - mapScene.cameraX;
        int screenY = this.posY - mapScene.cameraY;

        // blink while dying
        if ((this.state != 4) || (MainGameCanvas.animFrame % 2 == 0)) {
            drawSprite(g, screenX, screenY);
        }

        // The timer only decrements here, so off-screen enemies keep it. The text rises from y-3
        // to y-10 as the timer drops from 8 to 0. The first pain text takes priority.
        if (this.ouchTimer > 0) {
            this.ouchTimer--;

            DrawUtil.drawColoredString(g, GameData.painTexts[0], screenX, screenY - 10 + this.ouchTimer, 12846855, 16768815, Graphics.BOTTOM | Graphics.LEFT);
        } else if (this.hurtTimer > 0) {
            this.hurtTimer--;

            DrawUtil.drawColoredString(g, GameData.painTexts[1], screenX, screenY - 10 + this.hurtTimer, 12846855, 16768815, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public void setState(byte state) {
        // prevState keeps the state being left; knockBack reads it to decide whether to resume
        // attacking.
        this.prevState = this.state;

        this.state = state;
        // Every state starts on animation 0; only attacking switches to animation 1.
        setAnimation(0);

        switch (this.state) {
            // Dying clears the skill and flash timers and keeps the current frame.
            case 4:
                startSkillEffect(0);

                startHitFlash(0);
                return;
            case 1:
                setAnimation(1);
                // Attacks use three frames per direction, so direction 3 starts at 9.
                this.frameIndex = (this.direction * 3);
                return;
            case 3:
                this.aggressive = true;
                // A DrawUtil.chance(20) roll shows one of the two pain texts.
                if (DrawUtil.chance(20)) {
                    showHitEffect(DrawUtil.randomInt(2, true));
                }
                break;
        }

        // Knock-back, walking and any other state restart on the first frame of the direction's
        // walk row.
        this.frameIndex = (this.direction << 2);
    }

    public void knockBack(MapScene mapScene, Hero player, int distance) {
        int worldWidth = mapScene.getPixelWidth();
        int worldHeight = mapScene.getPixelHeight();

        // The enemy is pushed in the hero's facing direction, not its own. Top and left clamp at
        // 0, bottom at worldHeight - 40, and right at worldWidth - 32. For example, distance 12
        // from x 5 with the hero facing left gives x 0.
        switch (player.direction) {
            case 0:
                this.posY = ((this.posY - distance) < 0 ? 0 : this.posY - distance);
                break;
            case 1:
                this.posY = (this.posY + distance);
                if (this.posY > worldHeight - 40) {
                    this.posY = (worldHeight - 40);
                }
                break;
            case 2:
                this.posX = ((this.posX - distance) < 0 ? 0 : this.posX - distance);
                break;
            case 3:
                this.posX = (this.posX + distance);
                if (this.posX > worldWidth - 32) {
                    this.posX = (worldWidth - 32);
                }
                break;
        }

        // The setState call below records 3 as prevState.
        if (this.prevState == 1) {
            setState((byte) 1);
        } else {
            setState((byte) 0);
        }
    }

    /**
     * Pixels moved per walking tick; the constructor sets it to 1.
     */
    public int speed;
    /**
     * Ticks left before an aggressive enemy aims at the hero again after a bump. Bumps set it to
     * 10.
     */
    public int waitTimer;
}
