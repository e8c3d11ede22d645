/*
 * A stationary trap on the 16-pixel tile grid. When a chance roll passes and the hero is in sight,
 * it flickers for eight ticks and then adds eight bullets to the shared bullets vector. setState
 * chooses the animation and frame for each state, and death counts deathTimer down until the trap
 * is removed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Trap extends Sprite2 {
	private int kind;
	private Image bulletImage;
	private byte countdown;

	public Trap(String spritePath, Image sheet, Image bulletImage, int tileX, int tileY, int kind, int level) {
		super(spritePath, sheet);
		this.bulletImage = bulletImage;
		this.posX = tileX << 4;
		this.posY = tileY << 4;
		this.prevX = this.posX;
		this.prevY = this.posY;
		this.kind = kind;
		this.level = level;
		init();
	}

	private void init() {
		aggressive = true;
		typeId = 35;
		width = 16;
		height = 32;
		hp = maxHp = DrawUtil.baseHp(level, -1);// 初始HP
		attackDamage = DrawUtil.baseAttack(level);
		sightRange = (DrawUtil.randomInt(50, true) + 100);
	}

	public final void update(MapScene scene, Hero player, Vector objects, Vector monsters, TileMap tileMap, Vector bullets) {
		switch (state) {
			case 0:// 静止
			// A hit trap keeps its idle animation and can still start an attack.
			case 3:// 受击
				if (MainGameCanvas.animFrame % 3 == 0) {
					frameIndex = ++frameIndex > 15 ? 0 : frameIndex;// 帧索引递增，超过最大帧数则回到第一帧
				}
				if (DrawUtil.chance(10)) {
					if (!isHeroOutOfSight(player)) {
						setState((byte) 1);// 触发攻击状态
						// This is set after setState. countdown is 0 after every volley, so each
						// attack lasts 8 ticks.
						countdown = countdown == 0 ? (byte) 8 : countdown;// 攻击状态倒计时
					}
				}
				break;
			case 1:// 攻击
				countdown--;// 倒计时递减
				frameIndex = frameIndex == 0 ? 1 : 0;// 在第一帧和第二帧之间切换
				if (countdown == 0) {
					// One bullet per bulletVelocities row, added to the bullet list.
					for (int i = 0; i < 8; i++) {
						bullets.addElement(new Bullet(bulletImage, posX + 2, posY, GameData.bulletVelocities[i][0], GameData.bulletVelocities[i][1],
								attackDamage, kind + 2, level, level));
					}
					setState((byte) 0);
				}
				break;
			case 4:// 死亡
				deathTimer--;// 死亡倒计时递减
				if (deathTimer == 0) {
					alive = false;
				}
				break;
		}
	}

	public final void paint(Graphics g, MapScene scene) {
		if (alive && isOnScreen(scene)) { // 只绘制屏幕中显示的精灵
			int cameraX = scene.cameraX;
			int cameraY = scene.cameraY;
			if (state == 4 && MainGameCanvas.animFrame % 2 != 0) { // 死亡时闪烁
			} else {
				drawSprite(g, posX - cameraX, posY - cameraY);
			}
		}
	}

	public final void setState(byte state) {
		this.prevState = this.state; // 保存之前的状态
		this.state = state; // 设置新的状态
		if (state == 4) { // 死亡
			startSkillEffect(0); // 清除技能效果
			startHitFlash(0); // 清除闪烁效果
		} else if (state == 1) { // 攻击
			// 播放攻击动画
			setAnimation(1);
			frameIndex = 0;
		} else {
			// 播放待机动画
			setAnimation(0);
			// Idle restarts on an even frame: if the sum is 7 it becomes 6, and an even sum stays
			// as it is.
			frameIndex = DrawUtil.randomInt(15, true) + 1; // 随机一个起始帧
			if (frameIndex % 2 != 0) {
				frameIndex--;
			}
		}
	}
}
