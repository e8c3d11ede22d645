/*
 * Quest fighter built on Enemy2. Each update walks toward or around the hero, sometimes starts an
 * attack, gets knocked back when hit, and in state 4 ends the quest by switching on story mode and
 * advancing progress. Position is saved before the move; engage calls restorePosition on body
 * contact, and blockedBy is run again at the end. setState records prevState, and knockBack reads
 * it to resume an attack.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 任务NPC怪物类，负责NPC特殊移动、攻击逻辑和任务完成
 */
public final class QuestNpc extends Enemy2
{

	/**
	 * 初始化NPC怪物基本数据。
	 */
	public QuestNpc(String spritePath, Image sheet, int tileX, int tileY, int pixW,
			int pixH, int typeId, boolean aggressive, int level)
	{
		super(spritePath, sheet, tileX, tileY, pixW, pixH, typeId, aggressive,
				level);
		resetState();
	}

	// 重置NPC特殊状态值。
	private void resetState()
	{
		aggressive = true;
		// Level 10 gives hp 12460 and attackDamage (100+80)/3 = 60.
		hp = this.maxHp = DrawUtil.baseHp(level, 3);
		attackDamage = (DrawUtil.baseAttack(level) / 3);
		direction = 1;
		frameIndex = 5;
		sightRange = 200;
		speed = 2;
	}

	/**
	 * 任务NPC特殊PK逻辑，和人打架
	 * 状态: 0 移动, 1 攻击, 3 受击, 4 任务完成
	 */
	public final void update(MapScene scene, Hero player, Vector objects,
			Vector monsters, TileMap tileMap, Vector bullets)
	{
		if (effectTimer > 0 && state != 4)
		{
			return;
		}
		if (MainGameCanvas.storyMode)
		{
			state = 0;
			return;
		}

		savePosition();

		switch (state)
		{
		case 0:
			// 方向: 0 上, 1 下, 2 左, 3 右
			switch (this.direction)
			{
			case 0:
				this.posY -= this.speed;
				// Direction d uses frames 4d..4d+3. A frame outside that range is reset first and
				// then stepped, so the first step after turning shows 4d+1.
				if (this.frameIndex > 3)
				{
					this.frameIndex = 0;
				}
				if (++this.frameIndex > 3)
				{
					this.frameIndex = 0;
				}
				break;
			case 1:
				this.posY += this.speed;
				if (this.frameIndex < 4 || this.frameIndex > 7)
				{
					this.frameIndex = 4;
				}
				if (++this.frameIndex > 7)
				{
					this.frameIndex = 4;
				}
				break;
			case 2:
				this.posX -= this.speed;
				if (this.frameIndex < 8 || this.frameIndex > 11)
				{
					this.frameIndex = 8;
				}
				if ((++this.frameIndex) > 11)
				{
					this.frameIndex = 8;
				}
				break;
			case 3:
				this.posX += this.speed;
				if (this.frameIndex < 12 || this.frameIndex > 15)
				{
					this.frameIndex = 12;
				}
				if (++this.frameIndex > 15)
				{
					this.frameIndex = 12;
				}
				break;
			default:
				break;
			}

			// A blocked move picks a random direction and holds it for 10 updates before steering
			// toward the hero again.
			if (blockedBy(tileMap))
			{
				waitTimer = 10;
				direction = DrawUtil.randomInt(4, true);
			}
			else if (waitTimer > 0)
			{
				--waitTimer;
			}
			else
			{
				direction = chooseDirection(player);
			}

			// 4 of 100 rolls start an attack, and only within 48 pixels of the hero.
			if (DrawUtil.chance(3)
					&& DrawUtil.distance(posX, posY, player.posX, player.posY) < 48)
			{
				direction = chooseDirection(player);
				setState((byte) 1);
				frameIndex = 0;
			}
			break;
			
		case 1:
			if (MainGameCanvas.animFrame % 2 == 0)
			{
				frameIndex++;
			}
			// takeHit runs on every update from frame 4 until the frame passes 6, so how often one
			// attack lands depends on how many updates that takes.
			if (frameIndex > 3)
			{
				player.takeHit(attackDamage, level);
				if (frameIndex > 6)
				{
					setState((byte) 0);
				}
			}
			break;
			
		case 3:

			if (DrawUtil.chance(50))
			{
				knockBack(scene, player, 4);
			}
			else
			{
				knockBack(scene, player, 2);
			}
			break;
			
		case 4:
			// While storyMode stays true, later updates take the early return above, which also
			// puts state back to 0.
			MainGameCanvas.storyMode = true;
			MainGameCanvas.progressSteps[1]++;
			player.frameIndex = 5;
			player.setAnimation(0);
			setAnimation(0);
			MainGameCanvas.setHardMode(false);
			MainGameCanvas.showMessage("\u4efb\u52a1\u5b8c\u6210");
			return;

		default:
			break;
		}

		engage(player);

		blockedBy(tileMap);

		keepInside(scene);
	}


	/**
	 * 绘制任务NPC,指示标记移动
	 */
	public final void paint(Graphics g, MapScene map)
	{
		if (!alive || !isOnScreen(map))
		{
			return;
		}
		int screenX = posX - map.cameraX;
		int screenY = posY - map.cameraY;
		// In state 4 the sprite is skipped on odd animFrame values, which makes it blink.
		if (!(state == 4 && MainGameCanvas.animFrame % 2 != 0))
		{
			drawSprite(g, screenX, screenY);
		}
		if (ouchTimer > 0)
		{
			--ouchTimer;
			// The text rises as the timer counts down, because y is screenY-10+timer. The ouch
			// text takes priority over the hurt text.
			DrawUtil.drawColoredString(g, GameData.painTexts[0], screenX,
					screenY - 10 + ouchTimer, 0xc40707, 0xffdf2f,
					Graphics.LEFT | Graphics.BOTTOM);
		}
		else if (hurtTimer > 0)
		{
			--hurtTimer;
			DrawUtil.drawColoredString(g, GameData.painTexts[1], screenX,
					screenY - 10 + hurtTimer, 0xc40707, 0xffdf2f,
					Graphics.LEFT | Graphics.BOTTOM);
		}
		if (MainGameCanvas.speakerId == typeId)
		{
			DrawUtil.drawTalkIcon(g, screenX, screenY - 15);
		}
	}

	/**
	 * 受击后NPC被击退移动
	 */
	public final void knockBack(MapScene map, Hero player, int steps)
	{
		int mapW = map.getPixelWidth();
		int mapH = map.getPixelHeight();
		// The push follows the hero's facing and is clamped at 0 and at the map size minus 40
		// (height) or 32 (width).
		switch (player.direction)
		{
		case 0:
			posY = posY - steps < 0 ? 0 : posY - steps;
			break;
		case 1:
			posY += steps;
			if (posY > mapH - 40)
			{
				posY = mapH - 40;
			}
			break;
		case 2:
			posX = posX - steps < 0 ? 0 : posX - steps;
			break;
		case 3:
			posX += steps;
			if (posX > mapW - 32)
			{
				posX = mapW - 32;
			}
			break;
		default:
			break;
		}
		if (prevState == 1)
		{
			// state is set directly, bypassing setState, so an interrupted attack resumes on its
			// current frame rather than frame 0.
			state = 1;
			setAnimation(1);
		}
		else
		{
			setState((byte) 0);
		}
	}

	// 与主角接触时的处理，可能转入攻击
	public final void engage(Hero player)
	{
		if (state == 4)
		{
			return;
		}
		if (getBounds().intersects(player.getBodyBox()))
		{
			restorePosition();
			// After contact, 11 of 100 rolls start an attack.
			if (aggressive
					&& DrawUtil.chance(10))
			{
				setState((byte) 1);
				frameIndex = 0;
			}
		}
	}

	public final void setState(byte state)
	{
		prevState = this.state;
		this.state = state;
		setAnimation(0);
		switch (this.state)
		{
		case 0:
			// Starts on the first frame of the current direction's four-frame row.
			frameIndex = direction * 4;
			break;
		case 1:
			setAnimation(1);
			frameIndex = 0;
			return;
		case 3:
			// 21 of 100 hits show hit effect 0 or 1, picked at random.
			if (DrawUtil.chance(20))
			{
				showHitEffect(DrawUtil.randomInt(2, true));
				return;
			}
			break;
		case 4:
			startSkillEffect(0);
			startHitFlash(0);
			return;
		default:
			break;
		}
	}
}
