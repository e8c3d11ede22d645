/*
 * Projectiles that either move by a fixed velocity or orbit the hero (type 6), and lose one life
 * per update until they turn inactive. Types below 5 test a small area around the hero and damage
 * it. Types 5 and above place a Box hitbox and damage every active overlapping enemy in the given
 * Vector. paint picks a sprite-sheet region per type from the shared MainGameCanvas.animFrame.
 * Within one update the bullet moves, then syncBounds moves the hitbox, then collision runs, then
 * life drops.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet {

    /**
     * When false, update and paint return at once; it turns false when life runs out or when
     * checkHit lands a hit.
     */
    public boolean active = true;
    public int type;
    private int posX;
    private int posY;
    private int velX;
    private int velY;
    private int damage;
    private int life;
    private Image image;
    /**
     * Built only for types 5 and 9 and by the five-argument constructor; a null hitbox makes
     * syncBounds and hitTargets return, so such a bullet never damages enemies.
     */
    private Box hitbox;
    /**
     * Index into GameData.circleOffsets for type 6; update keeps it in 0..11.
     */
    private int frame;
    private int attackerLevel;
    
    public Bullet(Image sprite, int posX, int posY, int velX, int velY, int damage, int type, int life, int attackerLevel) {
        image = sprite;
        this.posX = posX;
        this.posY = posY;
        this.velX = velX;
        this.velY = velY;
        this.damage = damage;
        this.life = life;
        this.type = type;
        this.attackerLevel = attackerLevel;
        
        switch (type) {
            case 5:
                hitbox = new Box(24, 18, -1);
                break;

            case 9:
                hitbox = new Box(40, 40, -1);
                break;
            
            default:
                break;
        }
    }
    
    /**
     * Same as the constructor above, but attackerLevel stays 0.
     */
    public Bullet(Image sprite, int posX, int posY, int velX, int velY, int damage, int type, int life) {
        image = sprite;
        this.posX = posX;
        this.posY = posY;
        this.velX = velX;
        this.velY = velY;
        this.damage = damage;
        this.life = life;
        this.type = type;
        
        switch (type) {
            case 5:
                hitbox = new Box(24, 18, -1);
                break;

            case 9:
                hitbox = new Box(40, 40, -1);
                break;
            
            default:
                break;
        }
    }

    /**
     * Life starts at 26. Damage and attackerLevel are 0 and there is no hitbox.
     */
    public Bullet(Image sprite, int posX, int posY, int type) {
        image = sprite;
        this.posX = posX;
        this.posY = posY;
        this.type = type;
        // Fixed drift of 12 px down and 1 px left per update; with life 26 it travels 312 px down
        // before turning inactive.
        velX = -1;
        velY = 12;
        
        this.life = 26;
    }

    /**
     * Position and velocity stay 0 and every type gets a 20x20 hitbox; frame seeds the orbit
     * position for type 6.
     */
    public Bullet(Image sprite, int life, int damage, int type, int frame) {
        image = sprite;
        this.type = type;
        
        this.damage = damage;
        this.frame = frame;

        this.life = life;
        
        hitbox = new Box(20, 20, -1);
    }
    
    private void syncBounds() {
        if (hitbox == null) {
            return;
        }

        // Type 6 is drawn 12 px up and left of its position (paint case 6), so its box uses the
        // same offset; other types inset the box by 2 px.
        if (type != 6) {
            hitbox.x = posX + 2;
            hitbox.y = posY + 2;
        } else {
            hitbox.x = posX - 12;
            hitbox.y = posY - 12;
        }
    }
    
    public final void update(Hero hero, Vector monsters) {
        if (!active) {
            return;
        }
        
        if (type != 6) {
            posX += velX;
            posY += velY;
        } else { // circles around the hero
            // Pre-increment then wrap: frame 11 becomes 12 and is reset to 0, so the orbit cycles
            // through 12 offsets.
            frame = ++frame > 11 ? 0 : frame;
            posX = hero.posX + 8 + GameData.circleOffsets[frame][0];
            posY = hero.posY + 12 + GameData.circleOffsets[frame][1];
        }
        
        // checkHit needs no hitbox, while the enemy path must call syncBounds first so the box
        // sits at the position just computed.
        if (type < 5) { // hits the hero
            checkHit(hero);
        } else { // hits enemies
            syncBounds();
            hitTargets(hero, monsters);
        }
        
        // Life drops after the collision test, so a bullet with life 1 still gets one last hit
        // test; a life of 30 lasts 30 updates.
        life--;
        
        if (life <= 0) {
            active = false;
        }
    }

    public final void paint(Graphics g, MapScene scene) {
        if (!active) {
            return;
        }
        
        int width = image.getWidth();
        int height = image.getHeight();
        int screenX = this.posX - scene.cameraX;
        int screenY = this.posY - scene.cameraY;
        
        
        switch (type) {
            case -1:
                // Two frames stacked vertically; animFrame / 3 picks the row, e.g. animFrame 4
                // gives row 1, the lower half.
                DrawUtil.drawImagePart(g, this.image, screenX, screenY, 0, MainGameCanvas.animFrame / 3 * (height >> 1), width, height >> 1);
                break;
            
            case 0:
                g.drawImage(image, screenX, screenY, 0);
                break;

            case 1:
                g.drawImage(image, screenX, screenY, 0);
                break;
            
            case 2:
                // Sheet of three columns; animFrame >> 1 picks the column, e.g. animFrame 5 gives
                // 2 and x = 2 * width / 3. Type 3 uses the lower half, and type 4 switches halves
                // on animFrame parity.
                DrawUtil.drawImagePart(g, image, screenX, screenY, (MainGameCanvas.animFrame >> 1) * width / 3, 0, width / 3, height >> 1);
                break;
            
            case 3:
                DrawUtil.drawImagePart(g, image, screenX, screenY, (MainGameCanvas.animFrame >> 1) * width / 3, height >> 1, width / 3, height >> 1);
                break;
            
            case 4:
                DrawUtil.drawImagePart(g, image, screenX, screenY, (MainGameCanvas.animFrame >> 1) * width / 3, MainGameCanvas.animFrame % 2 * (height >> 1), width / 3, height >> 1);
                break;
            
            case 5:
                DrawUtil.drawImagePart(g, image, screenX, screenY, MainGameCanvas.animFrame % 2 * (width >> 1), 0, width >> 1, height);
                break;
            
            case 6:
                DrawUtil.drawImagePart(g, image, screenX - 12, screenY - 12, MainGameCanvas.animFrame % 2 * (width >> 1), 0, width >> 1, height);
                break;
            
            case 7:
                // Draws by remaining life: above 5 it flickers between two narrow regions, at 3 to
                // 5 a middle region, and in the last two updates the region from (35, 13).
                if (life > 5) {
                    if (MainGameCanvas.animFrame % 2 != 0) {
                        DrawUtil.drawImagePart(g, image, screenX, screenY, 0, 0, 15, height);
                    } else {
                        DrawUtil.drawImagePart(g, image, screenX, screenY, 15, 0, 18, height);
                    }
                } else if (life > 2) {
                    DrawUtil.drawImagePart(g, image, screenX, screenY, 30, 0, 20, 13);
                } else {
                    DrawUtil.drawImagePart(g, image, screenX, screenY, 35, 13, width - 35, height - 13);
                }
                break;

            case 8:
            case 9:
                DrawUtil.drawImagePart(g, image, screenX, screenY, (MainGameCanvas.animFrame >> 1) * width / 3, 0, width / 3, height);
                break;
            
            default:
                break;
        }
    }

    private void checkHit(Hero hero) {
        int heroX = hero.posX;
        int heroY = hero.posY;
        
        // A hit needs posX from heroX + 1 to heroX + 19 and posY from heroY - 3 to heroY + 27;
        // e.g. a hero at (100, 100) is hit by a bullet at (110, 120) but not by one at (100, 120).
        if (heroX >= posX || (posX - heroX) >= 20) {
            return;
        }
        
        if  (heroY - 4 >= posY || (posY - heroY) >= 28) {
            return;
        }
        
        // Deactivated before the effects so one bullet hits the hero at most once.
        active = false;
        
        switch (type) {
            case 3:
                // Unary minus binds before the shift, so damage 20 gives -20 >> 3 = -3 magic for
                // type 3 and -20 >> 2 = -5 for type 4.
                hero.addMagic(-damage >> 3);
                break;
            
            case 4:
                hero.addMagic(-damage >> 2);
                break;
            
            default:
                break;
        }
        
        hero.takeHit(damage, attackerLevel);
    }

    /* col with enemy */
    private void hitTargets(Hero hero, Vector targets) {
        if (hitbox == null) {
            return;
        }
        
        final int sz = targets.size();
        // Worked out once per call, and before the empty check: 1000 in story mode, otherwise
        // damage plus DrawUtil.randomInt with bound damage >> 2, e.g. a bound of 10 for damage 40.
        final int dmg = MainGameCanvas.storyMode ? 1000 : (damage + DrawUtil.randomInt(damage >> 2, false));
        
        if (sz <= 0) {
            return;
        }
        
        // The bullet stays active after a hit, so every overlapping target in the list is struck,
        // and the same one again on later updates until life ends.
        for (int i = 0 ; i < sz; i++) {
            Sprite2 target = (Sprite2) targets.elementAt(i);
            
            if (!target.active || !hitbox.intersects(target.getBounds())) {
                continue;
            }
            
            // State 4 is the dying state in the enemy classes here, counting deathTimer down to
            // removal, so dying targets take no more damage.
            if (target.state == 4) {
                continue;
            }
            
            // Damage lands only on even animFrame, so overlap across consecutive frames hits at
            // most every other frame.
            if (MainGameCanvas.animFrame % 2 == 0) {
                target.setState((byte) 3);
                target.startAttackEffect();
                target.takeDamage(hero, dmg);
            }
        }
    }
    
    /**
     * Reactivation resets life to 30, which lets Shooter.fire reuse the same bullet objects for
     * each volley.
     */
    public final void setActive(boolean active) {
        this.active = active;
        
        if (active) {
            life = 30;
        }
    }
    
    /**
     * The hitbox is not moved here; syncBounds places it on the next update.
     */
    public final void setPosition(int posX, int posY, int velX, int velY) {
        this.posX = posX;
        this.posY = posY;
        this.velX = velX;
        this.velY = velY;
    }
}
