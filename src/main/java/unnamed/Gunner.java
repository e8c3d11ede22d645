/*
 * An enemy that wanders in four directions and, when aggressive and within sight of the hero,
 * sometimes turns toward the hero and plays a firing animation. That animation adds one bullet, or
 * three for a non-zero variant, to the shared enemyBullets vector. update is a state machine over
 * state 0 (walk), 1 (fire), 3 (hit) and 4 (dying), followed each update by the Enemy2 collision
 * helpers. setState sets the animation and the starting frameIndex that the update branches
 * expect, so state changes go through it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Gunner extends Enemy2 {

    private Image bulletImage;
    private int variant;

    public Gunner(String spritePath, Image sheet, Image bullet, int tileX, int tileY, int pixW, int pixH, int typeId, boolean aggressive, int level, int variant) {
        super(spritePath, sheet, tileX, tileY, pixW, pixH, typeId, aggressive, level);
        bulletImage = bullet;
        // Sight range is 150 plus level plus a random part from DrawUtil.randomInt(20, true).
        sightRange = DrawUtil.randomInt(20, true) + 150 + level;

        this.variant = variant;
        
        if (variant == 1) {
            // Variant 1 starts on frame 9, inside the left-walk range 8..11.
            frameIndex = 9;
        }
    }

    public final void update(MapScene scene, Hero hero, Vector objs, Vector targets, TileMap tilemap, Vector enemyBullets) {
        // While effectTimer runs the gunner is frozen, except when dying, so the death countdown
        // still advances.
        if (effectTimer > 0 && state != 4) {
            return;
        }
        
        // Story mode freezes the gunner completely, including its collision helpers.
        if (MainGameCanvas.storyMode) {
            return;
        }
        
        savePosition();
        
        switch (state) {
            case 0:
                // check trigger attack
                if (aggressive && !isHeroOutOfSight(hero)) {
                    // Only in the walk state: a random DrawUtil.chance(5) check turns toward the
                    // hero via chooseDirection and starts firing. The return skips this update's
                    // collision helpers.
                    if (DrawUtil.chance(5)) {
                        direction = chooseDirection(hero);
                        setState((byte) 1);
                        return;
                    }
                }

                // Four walk frames per direction: up 0..3, down 4..7, left 8..11, right 12..15. An
                // index outside the range is reset to its start before advancing, e.g. frameIndex
                // 7 while moving down becomes 8, which is above 7, so it wraps to 4.
                switch (direction) {
                    case 0:
                        posY -= speed;
                        
                        if (frameIndex > 3) {
                            frameIndex = 0;
                        }
                        
                        frameIndex = ++frameIndex > 3 ? 0 : frameIndex;
                        break;
                        
                    case 1:
                        posY += speed;
                        
                        if (frameIndex < 4 || frameIndex > 7) {
                            frameIndex = 4;
                        }
                        
                        frameIndex = ++frameIndex > 7 ? 4 : frameIndex;
                        break;
                        
                    case 2:
                        posX -= speed;
                        
                        if (frameIndex < 8 || frameIndex > 11) {
                            frameIndex = 8;
                        }
                        
                        frameIndex = ++frameIndex > 11 ? 8 : frameIndex;
                        break;
                        
                    case 3:
                        posX += speed;
                        if (frameIndex < 12 || frameIndex > 15) {
                            frameIndex = 12;
                        }
                        
                        frameIndex = ++frameIndex > 15 ? 12 : frameIndex;
                        break;
                }
                
                // Counts down the current wander leg; at zero or below it picks a new random
                // direction and leg length.
                if (idleTimer >= 0) {
                    idleTimer--;
                    
                    if (idleTimer <= 0) {
                        direction = DrawUtil.randomInt(4, true);
                        idleTimer = DrawUtil.randomInt(10, true);
                    }
                }
                break;
                
            case 1:
                // The fire animation advances one frame every third animFrame.
                if (MainGameCanvas.animFrame % 3 == 0) {
                    frameIndex++;
                }
                
                switch (direction) {
                    case 0:
                        // setState(1) starts at direction * 3, so up fires on frame 2, down on 5,
                        // left on 8 and right on 11. The extra animFrame % 3 test matches only the
                        // tick on which the index just advanced, so each attack fires one volley
                        // before the next advance ends the state.
                        if (frameIndex == 2 && MainGameCanvas.animFrame % 3 == 0) { // fire event
                            // create bullet
                            if (variant != 0) {
                                // The three-way spread takes its sideways speeds from
                                // GameData.moveDeltas[0..2]; the single shot gets a random one.
                                // All are type 0 bullets with life 30 carrying level as
                                // attackerLevel, so they test only against the hero.
                                for (int i =0 ; i < 3; i++) {
                                    enemyBullets.addElement(new Bullet(bulletImage, posX + 4, posY, GameData.moveDeltas[i], -4, attackDamage, 0, 30, level));
                                }
                            } else {
                                enemyBullets.addElement(new Bullet(bulletImage, posX + 4, posY, DrawUtil.randomInt(3, false), -4, attackDamage, 0, 30, level));
                            }
                        }

                        if (frameIndex > 2) {
                            setState((byte) 0);
                        }
                        break;
                        
                    case 1:
                        if (frameIndex == 5 && MainGameCanvas.animFrame % 3 == 0) { // fire event
                            if (variant != 0) {
                                for (int i =0 ; i < 3; i++) {
                                    enemyBullets.addElement(new Bullet(bulletImage, posX, posY + 8, GameData.moveDeltas[i], 4, attackDamage, 0, 30, level));
                                }
                            } else {
                                enemyBullets.addElement(new Bullet(bulletImage, posX, posY + 8, DrawUtil.randomInt(3, false), 4, attackDamage, 0, 30, level));
                            }
                        }
                        
                        if (frameIndex > 5) {
                            setState((byte) 0);
                        }
                        break;
                        
                    case 2:
                        if (frameIndex == 8 && MainGameCanvas.animFrame % 3 == 0) { // fire event
                            // create bullet
                            if (variant != 0) {
                                for (int i =0 ; i < 3; i++) {
                                    enemyBullets.addElement(new Bullet(bulletImage, posX - 4, posY + 6, -4, GameData.moveDeltas[i], attackDamage, 0, 30, level));
                                }
                            } else {
                                enemyBullets.addElement(new Bullet(bulletImage, posX - 4, posY + 6, -4, DrawUtil.randomInt(3, false), attackDamage, 0, 30, level));
                            }
                        }

                        if (frameIndex > 8) {
                            setState((byte) 0);
                        }
                        break;

                    case 3:
                        if (frameIndex == 11 && MainGameCanvas.animFrame % 3 == 0) { // fire event
                            if (variant != 0) {
                                for (int i =0 ; i < 3; i++) {
                                    enemyBullets.addElement(new Bullet(bulletImage, posX + 4, posY + 4, 4, GameData.moveDeltas[i], attackDamage, 0, 30, level));
                                }
                            } else {
                                enemyBullets.addElement(new Bullet(bulletImage, posX + 4, posY + 4, 4, DrawUtil.randomInt(3, false), attackDamage, 0, 30, level));
                            }
                        }
                        if (frameIndex > 11) {
                            setState((byte) 0);
                        }
                        break;
                }
                break;
                
            case 3:
                // Being hit pushes the gunner back 4 px along the hero's facing, then returns it
                // to walking.
                knockBack(scene, hero, 4);
                setState((byte) 0);
                break;
                
            case 4:
                // Removal happens when the countdown reaches exactly 0; hard mode is switched off
                // on each dying update.
                deathTimer--;
                
                if (deathTimer == 0) {
                    alive = false;
                }
                
                if (MainGameCanvas.hardMode) {
                    MainGameCanvas.setHardMode(false);
                }
                break;
        }
        
        // These helpers also run in the dying state, after the state logic of this update.
        engage(hero);
        blockedBy(tilemap);
        hitsObjects(objs);
        collidesWithSprites(targets);
        keepInside(scene);
    }

    public final void setState(byte state) {
        prevState = this.state;
        this.state = state;
        
        // Dying starts the skill effect and hit flash with no animation change.
        if (state == 4) {
            startSkillEffect(0);
            startHitFlash(0);
            
        } else if (state == 1) {
            setAnimation(1);
            // Fire frames start at direction * 3, matching the fire-event checks in update.
            frameIndex = direction * 3;
            
        } else {
            if (state == 3) {
                // Once hit, the gunner stays aggressive, and on a DrawUtil.chance(20) check it
                // shows one of two hit effects.
                aggressive = true;
                
                if (DrawUtil.chance(20)) {
                    showHitEffect(DrawUtil.randomInt(2, true));
                }
            }

            setAnimation(0);
            // A new random direction, with frameIndex at the start of its four-frame walk range,
            // e.g. direction 2 gives 8.
            direction = DrawUtil.randomInt(4, true);
            frameIndex = direction * 4;
        }
    }

    /**
     * Ties favour horizontal: hero to the right gives 3 and to the left gives 2, else hero above
     * gives 0, else 1. E.g. a gunner at (0, 0) and a hero at (10, -10) gives 3 because 10 >= 10; a
     * hero on the same spot gives 1.
     */
    public final byte chooseDirection(Hero hero) {
        final int heroX = hero.posX;
        final int heroY = hero.posY;

        if (this.posX < heroX && Math.abs(heroX - posX) >= Math.abs(heroY - posY)) {
            return 3;
        }
        
        if (this.posX > heroX && Math.abs(heroX - posX) >= Math.abs(heroY - posY)) {
            return 2;
        }
        
        if (this.posY > heroY && Math.abs(heroY - posY) >= Math.abs(heroX - posX)) {
            return 0;
        }
        
        return 1;
    }
}
