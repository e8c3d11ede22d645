/*
 * A stationary turret placed on a 16-pixel tile grid (tile 3 becomes pixel 48) that adds bullets
 * to the shared bullets vector. When idle it refills its shot count, cycles frames and switches to
 * attack once the hero is in sight. In attack, kind selects one of three patterns: a burst of
 * eight bullets, one bullet per tick for eight ticks, or six bullets aimed along chooseDirection.
 * Each attack ends with setState(0), and dying only counts deathTimer down until the turret is
 * removed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 子弹发射器
 */
public final class Shooter2 extends Sprite2 {
	private int kind;// 子弹类型
	private Image bulletImage;// 子弹图片
	private int shots;// 子弹数量

	public Shooter2(String spritePath, Image sheet, Image bulletImage, int tileX, int tileY, int kind, int level) {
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
		typeId = 33;
		width = 16;
		height = 40;
		hp = maxHp = DrawUtil.baseHp(level, -1);// 初始HP
		attackDamage = DrawUtil.baseAttack(level);
		sightRange = (DrawUtil.randomInt(60, true) + 80);
	}

	public final void update(MapScene scene, Hero player, Vector objects, Vector monsters, TileMap tileMap, Vector bullets) {
		switch (state) {
			case 0:// 静止
			case 3:
				shots = 7;
				if (MainGameCanvas.animFrame % 3 == 0) {
					frameIndex = ++frameIndex > 10 ? 0 : frameIndex;// 帧索引递增，超过最大帧数则回到第一帧
				}
				// Attacks as soon as the hero is in sight, with no random roll.
				if (!isHeroOutOfSight(player)) {
					setState((byte) 1);// 触发攻击状态
				}
				break;
			case 1:// 攻击
				switch (kind) {
					case 0:// 散射
						// Advances only on ticks where animFrame equals 3. setState left
						// frameIndex at 0, so the first such tick reaches 1 and fires
						// bulletVelocities rows 0 to 7. The next such tick reaches 2 and ends the
						// attack.
						if (MainGameCanvas.animFrame == 3) {
							frameIndex = ++frameIndex > 2 ? 0 : frameIndex;// 帧索引递增，超过最大帧数则回到第一帧
							if (frameIndex == 1) {
								for (int i = 0; i < 8; i++) {
									bullets.addElement(new Bullet(
											bulletImage,
											posX + 5,
											posY + 14,
											GameData.bulletVelocities[i][0],
											GameData.bulletVelocities[i][1],
											attackDamage, 1, 30, level));
								}
							}
							if (frameIndex == 2) {
								setState((byte) 0);
							}
						}
						break;
					case 1:// 弧形
						frameIndex = 1;
						// 添加子弹
						bullets.addElement(new Bullet(
								bulletImage,
								posX + 5,
								posY + 14,
								GameData.bulletVelocities[shots][0],
								GameData.bulletVelocities[shots][1],
								attackDamage, 1, 30, level));
						shots--;// 子弹数量递减
						if (shots < 0) {
							setState((byte) 0);// 攻击结束后返回空闲状态
						}
						break;
					case 2:// 瞄准
						if (MainGameCanvas.animFrame == 3) {
							frameIndex = ++frameIndex > 2 ? 0 : frameIndex;
							if (frameIndex == 1) {// 判断是否是发射子弹的第一帧
								// Six bullets move 4 pixels a tick toward the hero, with sideways
								// speeds of i * 2 - 6: -6, -4, -2, 0, 2 and 4.
								for (int i = 0; i < 6; i++) {
									switch (chooseDirection(player)) {
										case 0:// 玩家在上方
											bullets.addElement(new Bullet(bulletImage, posX + 5, posY + 14, i * 2 - 6, -4, attackDamage, 1, 30, level));
											break;
										case 1:// 玩家在下方
											bullets.addElement(new Bullet(bulletImage, posX + 5, posY + 14, i * 2 - 6, 4, attackDamage, 1, 30, level));
											break;
										case 2:// 玩家在左方
											bullets.addElement(new Bullet(bulletImage, posX + 5, posY + 14, -4, i * 2 - 6, attackDamage, 1, 30, level));
											break;
										case 3:// 玩家在右方
											bullets.addElement(new Bullet(bulletImage, posX + 5, posY + 14, 4, i * 2 - 6, attackDamage, 1, 30, level));
											break;
									}
								}
							}
							if (frameIndex == 2) {
								setState((byte) 0);
							}
						}
						break;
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
		frameIndex = 0;
		if (state == 1) {
			// 播放攻击动画
			setAnimation(1);
		} else {
			// 播放待机动画
			setAnimation(0);
		}
	}

	/**
	 * 判断玩家所在方向
	 */
	public final byte chooseDirection(Hero player) {
		// Down is the default, and horizontal wins ties. Example: shooter at (0, 0) and hero at
		// (10, -20). Since 10 is less than 20, the result is neither right nor left, and because
		// the hero is above it is 0 (up). Equal positions give 1.
		byte dir = 1;
		int herox = player.posX;
		int heroy = player.posY;
		if (posX < herox && Math.abs(herox - posX) >= Math.abs(heroy - posY)) {
			dir = 3;
		} else if (posX > herox
				&& Math.abs(herox - posX) >= Math.abs(heroy - posY)) {
			dir = 2;
		} else {
			if (posY > heroy && Math.abs(heroy - posY) >= Math.abs(herox - posX)) {
				dir = 0;
			}
		}
		return dir;
	}
}
