/*
 * Runs one close-range enemy through walking, attacking, being hit and dying, and draws it with
 * pain text and a talk icon. update first checks the story script, which is keyed on
 * progressSteps[1]. Otherwise it saves the position, runs the state machine, and then calls
 * engage, blockedBy and keepInside on the new position. setState records prevState, which lets
 * knockBack resume an interrupted attack. Frames are grouped by direction: walk frames run from
 * direction*4 to direction*4+3 and attack frames from direction*10 to direction*10+9.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Enemy extends Enemy2 {
	private Box hitBox;// 攻击判定区域

	public Enemy(String spritePath, Image sheet, int tileX, int tileY, int pixW, int pixH, int typeId, boolean aggressive, int level) {
		super(spritePath, sheet, tileX, tileY, pixW, pixH, typeId, aggressive, level);
		initStats();
	}

	/**
	 * aggressive ends up true whatever the constructor argument was, because this runs after the
	 * superclass constructor.
	 */
	private void initStats() {
		aggressive = true;
		hp = maxHp = DrawUtil.baseHp(level, 1);
		// Damage is a quarter of baseAttack(level), rounded down; e.g. 100 gives 25.
		attackDamage = DrawUtil.baseAttack(level) >> 2;
		direction = 1;// 面朝下
		frameIndex = 13;
		sightRange = 200;
		speed = 2;
		hitBox = new Box(16, 16, 0);
	}

	public final void update(MapScene scene, Hero player, Vector objects, Vector monsters, TileMap tileMap, Vector bullets) {
		// While an effect timer runs the enemy is frozen, except when dying, so the death block
		// below still runs.
		if (effectTimer > 0 && state != 4) {
			return;
		}
		// Scripted mode depends only on the story step. Step 45 holds frame 5. Step 70 walks right
		// 4 pixels a tick through frames 12 to 15 and removes the enemy once posX passes 176.
		if (MainGameCanvas.storyMode) { // 剧情模式
			state = 0;
			switch (MainGameCanvas.progressSteps[1]) {
				case 45:
					frameIndex = 5;
					break;
				case 70:
					posX += 4;
					frameIndex = ++frameIndex > 15 ? 12 : frameIndex;
					if (posX > 176) {
						alive = false;
					}
					break;
			}
			return;
		}
		savePosition();
		switch (state) {
			case 0:// 站立
				// 朝上、下、左或者右
				switch (direction) {
					// 朝上
					case 0:
						posY -= speed;
						// Walk cycle for up: the clamp plus the increment gives frames 1, 2, 3, 0
						// and repeats. Each other direction does the same within its own four
						// frames.
						if (frameIndex > 3) {
							frameIndex = 0;
						}
						frameIndex = ++frameIndex > 3 ? 0 : frameIndex;
						break;
					// 朝下
					case 1:
						posY += speed;
						if (frameIndex < 4 || frameIndex > 7) {
							frameIndex = 4;
						}
						frameIndex = ++frameIndex > 7 ? 4 : frameIndex;
						break;
					// 朝左
					case 2:
						posX -= speed;
						if (frameIndex < 8 || frameIndex > 11) {
							frameIndex = 8;
						}
						frameIndex = ++frameIndex > 11 ? 8 : frameIndex;
						break;
					// 朝右
					case 3:
						posX += speed;
						if (frameIndex < 12 || frameIndex > 15) {
							frameIndex = 12;
						}
						frameIndex = ++frameIndex > 15 ? 12 : frameIndex;
						break;
				}
				// 障碍物
				if (blockedBy(tileMap)) {
					waitTimer = 10;
					direction = DrawUtil.randomInt(4, true);// 更换方向
				} else if (waitTimer > 0) {
					waitTimer--;
				} else {
					direction = chooseDirection(player);// 面朝玩家
				}
				// 随机攻击
				if (DrawUtil.chance(3) && DrawUtil.distance(this.posX, this.posY, player.posX, player.posY) < 48) {
					direction = chooseDirection(player);// 面朝玩家
					setState((byte) 1);
					frameIndex = direction * 10;
				}
				break;
			case 1:// 攻击
				// Attack frames advance only on even animFrame ticks. Example facing left: frames
				// start at 20. From frame 26 on, every tick checks for a hit and rolls chance(50)
				// again. At frame 30 the enemy returns to standing.
				if (MainGameCanvas.animFrame % 2 == 0) {
					frameIndex++;
				}
				switch (direction) {
					case 0:// 上
						if (frameIndex > 5) {
							if (inAttackRange(player)) {
								if (DrawUtil.chance(50)) {
									player.takeHit(attackDamage, level);// 命中率
								}
							}
							if (frameIndex > 9) {
								setState((byte) 0);
							}
						}
						break;
					case 1:// 下
						if (frameIndex > 15) {
							if (inAttackRange(player)) {
								if (DrawUtil.chance(50)) {
									player.takeHit(attackDamage, level);// 命中率
								}
							}
							if (frameIndex > 19) {
								setState((byte) 0);
							}
						}
						break;
					case 2:// 左
						if (frameIndex > 25) {
							if (inAttackRange(player)) {
								if (DrawUtil.chance(50)) {
									player.takeHit(attackDamage, level);// 命中率
								}
							}
							if (frameIndex > 29) {
								setState((byte) 0);
							}
						}
						break;
					case 3:// 右
						if (frameIndex > 35) {
							if (inAttackRange(player)) {
								if (DrawUtil.chance(50)) {
									player.takeHit(attackDamage, level);// 命中率
								}
							}
							if (frameIndex > 39) {
								setState((byte) 0);
							}
						}
						break;
				}
				break;
			// When hit, chance(80) picks no push; otherwise the enemy is pushed 2 pixels. Either
			// way, knockBack also leaves the hit state.
			case 3:// 受击
				if (DrawUtil.chance(80)) {
					knockBack(scene, player, 0);
				} else {
					knockBack(scene, player, 2);
				}
				break;
			case 4:// 死亡
				// Death runs once. Setting storyMode makes the next update take the scripted
				// branch, which resets state to 0 before this switch is reached.
				MainGameCanvas.storyMode = true;
				MainGameCanvas.progressSteps[1]++;// 歼灭野猪党
				setAnimation(0);
				frameIndex = direction * 4 + 1;
				MainGameCanvas.setHardMode(false);
				MainGameCanvas.showMessage("\u4efb\u52a1\u5b8c\u6210");
				player.quest = null;
				// 任务完成：回村找高员外
				player.quest = new Dialog(2, "\u527f\u706d\u91ce\u732a\u515a",
						"\u4efb\u52a1\u5df2\u5b8c\u6210\uff0c\u56de\u6751\u627e\u9ad8\u5458\u5916\u8c08\u8c08\u3002");
				return;
		}
		engage(player);
		blockedBy(tileMap);
		keepInside(scene);
	}

	public final void paint(Graphics g, MapScene scene) {
		if (alive && isOnScreen(scene)) { // 只绘制屏幕中显示的精灵
			int cameraX = scene.cameraX;
			int cameraY = scene.cameraY;
			if (state == 4 && MainGameCanvas.animFrame % 2 != 0) {
				// 闪烁效果
			} else {
				drawSprite(g, posX - cameraX, posY - cameraY);
			}
			// 受伤文字
			if (ouchTimer > 0) {
				ouchTimer--;
				DrawUtil.drawColoredString(g, GameData.painTexts[0], posX - cameraX, posY - 10 - cameraY + ouchTimer, 12846855, 16768815, Graphics.BOTTOM | Graphics.LEFT);
			} else if (hurtTimer > 0) {
				hurtTimer--;
				DrawUtil.drawColoredString(g, GameData.painTexts[1], posX - cameraX, posY - 10 - cameraY + hurtTimer, 12846855, 16768815, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (MainGameCanvas.speakerId == typeId) {
				// 绘制说话图标
				DrawUtil.drawTalkIcon(g, posX - cameraX, posY - 15 - cameraY);
			}
		}
	}

	/**
	 * 击退事件
	 */
	public final void knockBack(MapScene scene, Hero player, int amount) {
		int right = scene.getPixelWidth();
		int bottom = scene.getPixelHeight();
		// The push follows the hero's facing direction. Top and left stop at 0, bottom at the map
		// height minus 40, and right at the width minus 32.
		switch (player.direction) {
			case 0:// 上
				posY = posY - amount < 0 ? 0 : (posY - amount);
				break;
			case 1:// 下
				posY += amount;
				if (posY > bottom - 40) { // 防止超出地图
					posY = bottom - 40;
				}
				break;
			case 2:// 左
				posX = posX - amount < 0 ? 0 : posX - amount;
				break;
			case 3:// 右
				posX += amount;
				if (posX > right - 32) { // 防止超出地图
					posX = right - 32;
				}
				break;
		}
		// An interrupted attack resumes at its current frameIndex, because setState would reset
		// the frame. Any other earlier state returns to standing.
		if (prevState == 1) {
			state = 1;
			setAnimation(1);
		} else {
			setState((byte) 0);
		}
	}

	/**
	 * 是否在攻击范围
	 */
	private boolean inAttackRange(Hero player) {
		if (state == 4) {
			return false;
		}
		if (getHitBox().intersects(player.getBodyBox())) {
			return true;
		}
		return false;
	}

	/**
	 * 与主角的交互
	 */
	public final void engage(Hero player) {
		if (state == 4) {
			return;
		}
		if (getBounds().intersects(player.getBodyBox())) {
			restorePosition();
			if (aggressive && DrawUtil.chance(10)) {
				setState((byte) 1);
				frameIndex = direction * 10;
			}
		}
	}

	private Box getHitBox() {
		// The reused box sits 16 above for up, 32 below for down, and 24 to the side and 8 lower
		// for left and right.
		switch (direction) {
			case 0:
				hitBox.x = posX;
				hitBox.y = posY - 16;
				break;
			case 1:
				hitBox.x = posX;
				hitBox.y = posY + 32;
				break;
			case 2:
				hitBox.x = posX - 24;
				hitBox.y = posY + 8;
				break;
			case 3:
				hitBox.x = posX + 24;
				hitBox.y = posY + 8;
				break;
		}
		return hitBox;
	}

	/**
	 * 设置状态
	 */
	public final void setState(byte state) {
		// Every state first gets animation 0, and attack then switches to 1. Standing snaps to the
		// direction's first walk frame; for example, direction 2 gives frame 8.
		this.prevState = this.state;
		this.state = state;
		setAnimation(0);
		switch (state) {
			case 0:// 站立
				frameIndex = direction * 4;
				break;
			case 1:// 攻击
				setAnimation(1);
				frameIndex = direction * 10;
				break;
			case 4:// 死亡
				startSkillEffect(0);
				startHitFlash(0);
				break;
			case 3:// 受击
				if (DrawUtil.chance(20)) {
					showHitEffect(DrawUtil.randomInt(2, true));
				}
				break;
		}
	}
}
