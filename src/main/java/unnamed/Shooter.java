/*
 * A melee and ranged enemy that owns three reusable Bullet objects of type -1, kept in its own
 * array rather than the shared enemy-bullet vector, and updates and paints them itself. In story
 * mode it follows scripted steps driven by MainGameCanvas.progressSteps and advances those steps.
 * Otherwise update runs state 0 (walk and chase), state 1 (attack, with phase 0 ranged or phase 1
 * close), state 3 (knockback) and state 4 (dying). knockBack and setState read phase to pick the
 * attack animation, so phase must be set before entering state 1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Shooter extends Enemy2 {

    private Image bulletImage;
    private Bullet[] bullets;
    /**
     * A 112x80 close-attack area, placed around the shooter by getHitbox each time it is read.
     */
    private Box hitbox;
    /**
     * Attack kind while in state 1: 0 fires the bullets when the animation ends, 1 strikes with
     * the hitbox.
     */
    private int phase;

    public Shooter(String spritePath, Image sheet, Image bullet, int tileX, int tileY, int pixW, int pixH, int typeId, boolean aggressive, int level) {
        super(spritePath, sheet, tileX, tileY, pixW, pixH, typeId, aggressive, level);
        bulletImage = bullet;
        init();
    }

    private void init() {
        this.aggressive = true;
        // Health and attack come from DrawUtil helpers keyed on level.
        maxHp = DrawUtil.baseHp(level, 4);
        hp = maxHp;
        attackDamage = DrawUtil.baseAttack(level);
        direction = 1;
        frameIndex = 5;
        sightRange = 600;
        speed = 2;
        
        hitbox = new Box(112, 80, 0);
        
        // shooter bullet
        bullets = new Bullet[3];
        
        // Type -1 bullets hit only the hero. They deal attack/5 and pass their level as
        // attackerLevel.
        for (int i = 0 ; i < bullets.length; i++) {
            bullets[i] = new Bullet(bulletImage, 0, 0, 0, 0, attackDamage / 5, -1, 30, level);
        }

        // At progress step 89 the shooter starts inactive at (80, 208).
        switch (MainGameCanvas.progressSteps[0]) {
            case 89:
                active = false;
                posX = 80;
                posY = 208;
                break;
            
            default:
                break;
        }
    }
    
    public final void fire() {
        final int originX = posX + 10;
        final int originY = posY + 10;
        
        // init bullets
        for (int i = 0 ; i < bullets.length; i++) {
            // setActive(true) resets each bullet's life to 30, so a new volley restarts all three,
            // even mid-flight.
            bullets[i].setActive(true);
        }
        
        switch (this.direction) {
            case 0:
                for (int i = 0 ; i < bullets.length; i++) {
                    // Speed 6 along the facing direction, with a random sideways speed from
                    // DrawUtil.randomInt(4, false) per bullet.
                    bullets[i].setPosition(originX, originY, DrawUtil.randomInt(4, false), -6);
                }
                break;
                
            case 1:
                for (int i = 0 ; i < bullets.length; i++) {
                    bullets[i].setPosition(originX, originY, DrawUtil.randomInt(4, false), 6);
                }
                break;
                
            case 2:
                for (int i = 0 ; i < bullets.length; i++) {
                    bullets[i].setPosition(originX, originY, -6, DrawUtil.randomInt(4, false));
                }
                break;
                
            case 3:
                for (int i = 0 ; i < bullets.length; i++) {
                    bullets[i].setPosition(originX, originY, 6, DrawUtil.randomInt(4, false));
                }
                break;
                
            default:
                break;
        }
    }

    public final void update(MapScene scene, Hero hero, Vector objs, Vector targets, TileMap tilemap, Vector enemyBullets) {
        if (effectTimer > 0 && state != 4) {
            return;
        }
        
        // Scripted path: progressSteps[1] takes priority, where 186 starts an 8-update death and
        // 187 counts it down, removes the shooter and advances the step. Otherwise
        // progressSteps[0] 182 walks left 2 px per update until x < 64, 199..203 run right 8 px
        // until past 240, and 204 removes it.
        if (MainGameCanvas.storyMode) {
            // Cycles frames 0..5 every third animFrame.
            if (MainGameCanvas.animFrame % 3 == 0) {
                frameIndex = ++frameIndex > 5 ? 0 : frameIndex;
            }
            
            if (MainGameCanvas.progressSteps[1] > 0) {
                switch (MainGameCanvas.progressSteps[1]) {
                    case 186:
                        state = 4;
                        deathTimer = 8;
                        MainGameCanvas.progressSteps[1]++;
                        break;
                        
                    case 187:
                        deathTimer--;
                        
                        if (deathTimer <= 0) {
                            alive = false;
                            MainGameCanvas.progressSteps[1]++;
                        }
                        break;
                }
                
                return;
            }
            
            switch (MainGameCanvas.progressSteps[0]) {
                case 182:
                    posX -= 2;
                    if (posX < 64) {
                        MainGameCanvas.progressSteps[0]++;
                    }
                    break;
                    
                case 199:
                case 200:
                case 201:
                case 202:
                case 203:
                    posX += 8;
                    if (posX > 240) {
                        alive = false;
                    }
                    break;
                    
                case 204:
                    alive = false;
                    break;
            }
            
            return;
        }
    
        savePosition();
        
        switch (state) {
            case 0:
                frameIndex = ++frameIndex > 5 ? 0 : frameIndex;
                
                switch (direction) {
                    case 0:
                        posY -= speed;
                        break;
                        
                    case 1:
                        posY += speed;
                        break;
                        
                    case 2:
                        posX -= speed;
                        break;
                        
                    case 3:
                        posX += speed;
                        break;
                }
                
                // When blocked, it picks a random direction and holds it for 10 updates before
                // chasing again via chooseDirection.
                if (blockedBy(tilemap)) {
                    waitTimer = 10;
                    direction = DrawUtil.randomInt(4, true);
                } else if (waitTimer > 0) {
                    waitTimer--;
                } else {
                    direction = chooseDirection(hero);
                }
                
                // The close attack is tried only within 100 px, otherwise the ranged attack gets
                // its own roll. State is set directly, so prevState keeps its old value.
                if (DrawUtil.chance(3) && DrawUtil.distance(posX, posY, hero.posX, hero.posY) < 100) {
                    state = 1;
                    frameIndex = 0;
                    phase = 1;
                    setAnimation(2);
                    break;
                    
                } else if (DrawUtil.chance(3)) {
                    state = 1;
                    frameIndex = 0;
                    phase = 0;
                    setAnimation(1);
                    break;
                }

                break;
                
            case 1:
                // Frames advance on even animFrame only; ranged fires after nine advances (frame
                // 9), close checks after twelve (frame 12).
                if (MainGameCanvas.animFrame % 2 == 0) {
                    frameIndex++;
                }
                
                switch (phase) {
                    case 0: // shoot bullets
                        if (frameIndex > 8) {
                            frameIndex = 0;
                            state = 0;
                            setAnimation(0);
                            fire();
                            break;
                        }
                        break;
                        
                    case 1: // close attack
                        if (frameIndex > 11) {
                            frameIndex = 0;
                            state = 0;
                            setAnimation(0);
                            // check hit
                            if (getHitbox().intersects(hero.getBodyBox())) {
                                hero.takeHit(attackDamage, level);
                            }
                        }
                        break;
                }

                break;
                
            case 3:
                // Called with distance 0: no movement, but knockBack puts the shooter back into an
                // attack state.
                knockBack(scene, hero, 0);
                break;
                
            case 4:
                // At progress step 180 its death switches the game into story mode instead of
                // counting down, and returns before the bullets update.
                if (MainGameCanvas.progressSteps[1] == 180) {
                    MainGameCanvas.storyMode = true;
                    MainGameCanvas.progressSteps[1]++;
                    MainGameCanvas.setHardMode(false);
                    setAnimation(0);
                    frameIndex = 0;
                    return;
                }
                
                deathTimer--;
                
                if (deathTimer <= 0) {
                    alive = false;
                }
                // Dying returns early, so bullets, engage and the bounds checks are skipped for
                // this update.
                return;
        }

        // update shooter bullets
        for (int i = 0; i < bullets.length; i++) {
            bullets[i].update(hero, targets);
        }
        
        // hit player
        engage(hero);
        blockedBy(tilemap);
        keepInside(scene);
    }

    public final void paint(Graphics g, MapScene scene) {
        if (!alive || !isOnScreen(scene)) {
            return;
        }
        
        final int screenX = posX - scene.cameraX;
        final int screenY = posY - scene.cameraY;

        // paint Shooter
        if (state != 4 || MainGameCanvas.animFrame % 2 == 0) {
            drawSprite(g, screenX, screenY);
        }
        
        // draw pain text
        if (ouchTimer > 0) {
            // The counter is decremented in paint, so the text rises one pixel per painted frame
            // until it reaches screenY-10.
            ouchTimer--;
            DrawUtil.drawColoredString(g, GameData.painTexts[0], screenX, screenY - 10 + ouchTimer, 0xc40707, 0xffdf2f, Graphics.BOTTOM | Graphics.LEFT);
        } else if (hurtTimer > 0) {
            hurtTimer--;
            DrawUtil.drawColoredString(g, GameData.painTexts[1], screenX, screenY - 10 + hurtTimer, 0xc40707, 0xffdf2f, Graphics.BOTTOM | Graphics.LEFT);
        }
        
        // The talk icon is drawn when this enemy's typeId is the current speaker.
        if (MainGameCanvas.speakerId == typeId) {
            DrawUtil.drawTalkIcon(g, screenX + 8, screenY - 15);
        }
        
        // paint bullet
        for (int i = 0; i < bullets.length; i++) {
            bullets[i].paint(g, scene);
        }
    }

    /**
     * Moves the shooter along the hero's facing, clamped to 0 and to the world size minus 40
     * (height) or 32 (width). It always ends in state 1: a previous attack resumes its phase
     * animation with frameIndex kept, while anything else starts a ranged attack from frame 0.
     */
    public final void knockBack(MapScene scene, Hero hero, int distance) {
        final int worldWidth = scene.getPixelWidth();
        final int worldHeight = scene.getPixelHeight();

        switch (hero.direction) {
            case 0: // player face top
                posY = posY - distance < 0 ? 0 : posY - distance;
                break;

            case 1: // player face down
                posY += distance;

                if (posY > worldHeight - 40) {
                    posY = worldHeight - 40;
                }
                break;

            case 2: // player face left
                posX = posX - distance < 0 ? 0 : posX - distance;
                break;

            case 3: // player face right
                posX += distance;

                if (posX > worldWidth - 32) {
                    posX = worldWidth - 32;
                }
                break;
        }
        
        if (prevState == 1) {
            state = 1;
            
            switch (phase) {
                case 0:
                    setAnimation(1);
                    break;
                    
                case 1:
                    setAnimation(2);
                    break;
            }
            
        } else {
            state = 1;
            frameIndex = 0;
            setAnimation(1);
            phase = 0;
        }
    }

    /**
     * Overlapping the hero undoes this update's move via restorePosition, and on a
     * DrawUtil.chance(5) check deals attackDamage >> 4, e.g. 64 gives 4.
     */
    public final void engage(Hero hero) {
        if (state == 4) {
            return;
        }
        
        if (getBounds().intersects(hero.getBodyBox())) {
            restorePosition();
            
            if (DrawUtil.chance(5)) {
                hero.takeHit(attackDamage >> 4, level);
            }
        }
    }

    private Box getHitbox() {
        // The box extends 40 px left and 24 px above the shooter's position.
        hitbox.x = posX - 40;
        hitbox.y = posY - 24;
        return hitbox;
    }

    /**
     * State 1 takes its animation from the current phase, so phase must be set first. Leaving an
     * attack for another state keeps the current animation and frame, and state 3 makes the
     * shooter aggressive with an occasional hit effect from a DrawUtil.chance(20) check.
     */
    public final void setState(byte state) {
        prevState = this.state;
        this.state = state;

        if (state == 4) {
            setAnimation(0);
            startSkillEffect(0);
            startHitFlash(0);

        } else if (state == 1) {
            if (phase == 0) {
                setAnimation(1);
            } else {
                setAnimation(2);
            }
            frameIndex = 0;
            
        } else {
            if (prevState != 1) {
                setAnimation(0);
                frameIndex = 0;
            }
            
            if (state == 3) {
                aggressive = true;
                
                if (DrawUtil.chance(20)) {
                    showHitEffect(DrawUtil.randomInt(2, true));
                }
            }
        }
    }
}
