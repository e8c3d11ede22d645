/*
 * Models the player character: its stats, the per-frame movement and combat state machine, skills
 * and charged attacks, the inventory and equipment menus, damage, levelling and saving to a record
 * store. The game canvas is expected to call update once per frame with the scene and its lists,
 * then paint. update either replays scripted motion keyed by game.progressSteps in story mode, or
 * runs tickSkillCharge and a switch on state. Hero shares input flags with the canvas: a handler
 * usually clears each key flag it acts on so the press is not handled twice. paint also counts
 * down recoverTimer, auraBonus and invulnerableTime, so how long those last depends on how often
 * paint runs. init must run after game is set and before loadGame, which overwrites the defaults
 * it writes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Player sprite built on Sprite2, which supplies posX, posY, hp, maxHp, state, direction and
 * frameIndex. Directions are 0 up, 1 down, 2 left and 3 right. Walking frames sit in blocks of
 * four per direction, and attack frames in blocks of three.
 */
public final class Hero extends Sprite2 {

   /**
    * Frames left for the floating damage number. startHitEffect sets it to 8 and paintDamageNumber
    * takes one off per call, so the number shows for eight painted frames.
    */
   private int hitFrame;
   /**
    * Damage from the last computeDamage call. It is never more than the hp the hero had, so
    * subtracting it leaves hp at zero or above.
    */
   public int damage;
   /**
    * Frames of immunity after reset(). While it is nonzero computeDamage gives 0.
    */
   private byte invulnerableTime;
   /**
    * Pixels moved per walking frame and by some scripted moves. update puts it back to 4 on any
    * frame where effectTimer is zero.
    */
   public int moveStep = 4;
   public int heroLevel;
   public int maxMagic;
   public int magic;
   public int attackPower;
   public int skillPower;
   private int defense;
   private int equipDefense;
   public int equipHit;
   public int vitality;
   public int strength;
   public int agility;
   public int wisdom;
   /**
    * Exact exp needed for the next level, always expForLevel(heroLevel + 1). checkLevelUp fires
    * only on equality, so exp must be clamped to it rather than allowed to pass it.
    */
   public int nextExp;
   public int exp;
   public String heroName = "悟空";
   public int gold;
   /**
    * Three soul counters, each capped at 999. Drop kinds 1 to 3 add to index kind - 1, and skill
    * upgrades pay from index selectedSkill >> 2, so each row of four skills spends one soul type.
    */
   public int[] potions;
   public int spare;
   /**
    * Popup labels for the three soul counters, indexed the same way as potions.
    */
   private String[] soulNames = new String[]{"佛魂", "仙魂", "妖魂"};
   public int levelUps;
   /**
    * Cursor in the 3-row by 4-column skill grid, range 0 to 11; row is index >> 2 and column is
    * index % 4.
    */
   public int selectedSkill;
   /**
    * Chooses the charged attack fired by holding fire: 0 needs skills[4] and ends in state 10, 1
    * needs skills[5] and ends in state 11, 2 needs skills[11] and ends in state 12.
    */
   public int activeSkill;
   public Item[] skills;
   /**
    * Item stacks, at most 30 entries. Each cell of the 3-wide inventory grid maps to one index.
    */
   private Vector inventory;
   private int inventoryCursor;
   /**
    * Five equipment slots indexed by Equipment.getCategory(). Slots 3 and 4 are the quick-use
    * slots drawn on the right and fired by key3 and key1. An equipped entry is the same object as
    * its inventory entry, and has selected set.
    */
   public Equipment[] equipped;
   public Dialog quest;
   /**
    * targetBox, skillBox and aimBox are reused on every call instead of being allocated. A
    * returned Box holds its values only until the next call to the same getter.
    */
   private Box targetBox;
   private Box skillBox;
   /**
    * Full-view box, 240 by 320, moved onto the camera so that states 10 and 11 hit every enemy on
    * screen.
    */
   private Box aimBox;
   private Image slashImage;
   private Image spellImage;
   private Image auraImage;
   private Image arrowImage;
   private MainGameCanvas game;
   /**
    * Cooldown counters in frames, each started at 30 by its skill. tickBuffs counts them down and
    * swallows the matching key until they reach zero; getBuffTime exposes them by skill index.
    */
   private int shieldTime;
   private int flameTime;
   private int sprintTime;
   private int guardTime;
   /**
    * Frames left of the guard buff. The hash key sets it to 200 + 2 * grade of skills[6] and paint
    * takes one off per call. While it is positive, normal attacks gain bonus power in applyAttack.
    */
   public int auraBonus;
   public Box bodyBox;
   /**
    * Charge counter while fire is held, also used as the width in pixels of the charge bar and as
    * a hold counter in story step 60.
    */
   private int actionTimer;
   /**
    * Blink and recovery counter. paint skips drawing the sprite on odd values, takeHit sets it to
    * 4 and setState(3) sets it to 2.
    */
   private int recoverTimer;
   private String arrow;
   /**
    * Menu state for the inventory screen: itemActionOpen shows the equip or chest menu, and
    * confirmOpen shows the yes/no sell dialog. actionIndex and confirmIndex are their cursors.
    */
   private boolean itemActionOpen;
   private byte actionIndex;
   private boolean confirmOpen;
   private byte confirmIndex;
   private String[] equipMenuItems = new String[]{"装　备", "返　回", "卖　出"};
   private String[] chestMenuItems = new String[]{"打　开", "返　回"};
   /**
    * 0 selects the three-entry equip/back/sell menu and 1 selects the two-entry open/back menu for
    * chests.
    */
   private byte actionType;
   /**
    * Saved with the hero. A value below 20 removes the last outcome from the chest roll in
    * handleInventory.
    */
   private int luck;


   /**
    * game is set before init because init reads game.continueRequested.
    */
   public Hero(String name, Image image, MainGameCanvas game) {  //主角对象的构造函数
      super(name, image);
      this.bodyBox = null;
      this.arrow = ">>";
      this.game = game;
      // init runs last because it reads game.continueRequested and may load a save over the
      // defaults.
      this.init();
   }

   /**
    * Maps a skill index to its cooldown counter: 6 uses guardTime, 7 sprintTime, 8 shieldTime and
    * 9 flameTime. Any other index returns 0.
    */
   public final int getBuffTime(int skillIndex) {  //获取技能冷却剩余时间
      switch(skillIndex) {
      case 6:
         return this.guardTime;
      case 7:
         return this.sprintTime;
      case 8:
         return this.shieldTime;
      case 9:
         return this.flameTime;
      default:
         return 0;
      }
   }

   /**
    * Rebuilds derived stats from the four attributes and clamps each to its cap. Example: strength
    * 5, vitality 4, wisdom 3 and equipDefense 0 give attack 130, defense 11, maxHp 450, skillPower
    * 19 and maxMagic 425. hp and magic are lowered only when they exceed the new maxima and are
    * never raised here.
    */
   public final void recalcStats() { //英雄数值重算
      this.attackPower = 80 + 10 * this.strength;
      if(this.attackPower > 9999) {
         this.attackPower = 9999;
      }

      this.defense = 7 + this.vitality + this.equipDefense;
      if(this.defense > 9999) {
         this.defense = 9999;
      }

      this.maxHp = 350 + this.vitality * 25;
      if(this.maxHp > 99999) {
         this.maxHp = 99999;
      }

      if(this.hp > this.maxHp) {
         this.hp = this.maxHp;
      }

      this.skillPower = 10 + this.wisdom * 3;
      if(this.skillPower > 9999) {
         this.skillPower = 9999;
      }

      this.maxMagic = 350 + this.wisdom * 25;
      if(this.maxMagic > 99999) {
         this.maxMagic = 99999;
      }

      if(this.magic > this.maxMagic) {
         this.magic = this.maxMagic;
      }

   }


   /**
    * Loads the four effect images once, guarded by slashImage being null. All four come from the
    * same resource at different offsets.
    */
   private void loadImages() {
      if(this.slashImage == null) {
         this.slashImage = DrawUtil.loadBinaryImage(GameData.resourcePaths[3], 3092);
         this.spellImage = DrawUtil.loadBinaryImage(GameData.resourcePaths[3], 947);
         this.auraImage = DrawUtil.loadBinaryImage(GameData.resourcePaths[3], 1291);
         this.arrowImage = DrawUtil.loadBinaryImage(GameData.resourcePaths[3], 1800);
      }

   }

   /**
    * Draws the damage number along a short arc keyed by hitFrame. startHitEffect starts it at 8,
    * so the offsets run (+10,-8), (+16,-20), (+20,-30) twice, (+24,-22) twice and (+28,-13) twice:
    * the number rises, then drifts right and down. hitFrame is decremented on every call, and
    * paint calls this only while hitFrame is above zero.
    */
   public final void paintDamageNumber(Graphics graphics, MapScene scene, int value) {
      int screenX = this.posX - scene.cameraX;  //主角受伤时飘出伤害数字
      int screenY = this.posY - scene.cameraY;
      switch(this.hitFrame) {
      case 1:
      case 2:
         DrawUtil.drawSmallNumber(graphics, value, screenX + 28, screenY - 13);
         break;
      case 3:
      case 4:
         DrawUtil.drawSmallNumber(graphics, value, screenX + 24, screenY - 22);
         break;
      case 5:
      case 6:
         DrawUtil.drawSmallNumber(graphics, value, screenX + 20, screenY - 30);
         break;
      case 7:
         DrawUtil.drawSmallNumber(graphics, value, screenX + 16, screenY - 20);
         break;
      case 8:
         DrawUtil.drawSmallNumber(graphics, value, screenX + 10, screenY - 8);
      }

      --this.hitFrame;  //飘字帧数减少
   }

   /**
    * Collision box of the feet: 16 by 16 at posX and posY + 12, so only the lower part of the
    * 24-pixel-tall sprite blocks movement or touches things.
    */
   public final Box getBounds() {
      this.targetBox.x = this.posX;  //用于碰撞检测的Box
      this.targetBox.y = this.posY + 12;
      this.targetBox.height = 16;
      this.targetBox.width = 16;
      return this.targetBox;
   }

   /**
    * Lazily creates a 24 by 32 box and moves it to 4 pixels up and left of the sprite on each
    * call.
    */
   public final Box getBodyBox() {
      if(this.bodyBox == null) {
         this.bodyBox = new Box(0, 0, 24, 32, 0);
      }

      this.bodyBox.x = this.posX - 4;
      this.bodyBox.y = this.posY - 4;
      return this.bodyBox;
   }

   /**
    * Returns true on the first drop overlapping the feet box; an empty list gives false. Movement
    * uses it to undo a step onto a drop.
    */
   public final boolean hitsDrops(Vector drops) {      //判断主角是否碰到掉落物
      Sprite drop = null;
      int count;
      if((count = drops.size()) > 0) {
         for(int i = 0; i < count; ++i) {
            drop = (Sprite)drops.elementAt(i);
            if(this.getBounds().intersects(drop.getHitBox())) {
               return true;
            }
         }
         return false;
      } else {
         return false;
      }
   }

   /**
    * Picks up every pooled effect the feet box overlaps. Kind 0 adds gold, kind 4 adds one chest
    * to the inventory stack, and any other kind adds to soul counter kind - 1 with a cap of 999. A
    * full inventory shows a message and returns at once, leaving that chest and any later entries
    * in the pool.
    */
   public final void collectDrops(EffectPool pool) { //拾取掉落道具并获得效果
      if(pool.size > 0) {
         for(int i = 0; i < pool.size; ++i) {
            if(this.getBounds().intersects(pool.getBox(i))) {
               int kind = pool.getKind(i);
               int amount = pool.getAmount(i);
               switch(kind) {
               case 0:
                  this.addGold(amount);
                  this.game.showPopup("金+" + amount);
                  break;
               case 4:
                  if(this.isInventoryFull()) {
                     this.game.showMessage("物品栏已满！");
                     return;
                  }

                  this.changeChestCount(true);
                  this.game.showPopup("乾坤盒+1");
                  break;
               default:
                  this.potions[kind - 1] += amount;
                  if(this.potions[kind - 1] > 999) {
                     this.potions[kind - 1] = 999;
                  }

                  this.game.showPopup(this.soulNames[kind - 1] + "+" + amount);
               }

               pool.remove(i);
            }
         }
      }

   }

   /**
    * True as soon as one enemy's bounds overlap the feet box. Movement treats that as blocking.
    */
   public final boolean hitsEnemies(MapScene scene, Vector enemies) {
      int count;
      if((count = enemies.size()) > 0) {
         for(int i = 0; i < count; ++i) {
            Sprite2 enemy = (Sprite2)enemies.elementAt(i);
            if(this.getBounds().intersects(enemy.getBounds())) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Checks decorations first, then NPCs, and returns true for the first overlap so the caller can
    * undo the step. A decoration overlap blocks even while a script runs and then skips the NPC
    * check. Each case starts its script, switches state or stage, or shows a message. NPCs must be
    * alive, and their scripts start without checking scriptActive.
    */
   public final boolean triggerEvents(Vector decorations, Vector npcs) {
      int count;
      if((count = decorations.size()) > 0) {
         for(int i = 0; i < count; ++i) {
            Decoration decoration;
            if(this.getBounds().intersects((decoration = (Decoration)decorations.elementAt(i)).box)) {
               // Decoration actions fire only when no script is running, so standing on a trigger
               // does not restart its script every frame.
               if(!this.game.scriptActive) {
                  switch(decoration.type) {
                  case 16:
                     this.game.loadScript("16.s", 0);
                     break;
                  case 17:
                     this.game.state = 9;
                     break;
                  case 18:
                     this.game.loadScript("18.s", DrawUtil.randomInt(2, true));
                     break;
                  case 20:
                     // Decoration 20 plays a script once the chapter is finished and otherwise
                     // enters stage 14.
                     if(this.game.chapterFinished) {
                        this.game.loadScript("20.s", 5);
                     } else {
                        this.game.enterStage(14);
                     }
                     break;
                  case 100:
                     this.game.showMessage("东  高老庄");
                  }
               }

               return true;
            }
         }
      }

      if((count = npcs.size()) > 0) {
         for(int i = 0; i < count; ++i) {
            Sprite2 npc;
            if((npc = (MovingSprite)npcs.elementAt(i)).alive && this.getBounds().intersects(npc.getBounds())) {
               switch(npc.typeId) {
               case 10:
                  this.game.loadScript("10.s", 4);
                  break;
               case 19:
                  this.game.loadScript("19.s", 0);
                  break;
               case 21:
                  this.game.loadScript("21.s", 2);
               }

               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   /**
    * Order matters. equipped, inventory and skills must exist before loadGame fills them, and game
    * must already be set because continueRequested is read here.
    */
   private void init() { //初始化参数
      // Fresh-game defaults. When continueRequested is set, loadGame at the end replaces almost
      // all of them.
      this.width = 16;
      this.height = 24;
      this.heroLevel = 1;  //主角等级
      this.maxHp = 350;
      this.hp = 350;
      this.magic = 350;
      this.maxMagic = 350;
      this.attackPower = 80;
      this.skillPower = 10;
      this.defense = 7;
      // With heroLevel 1 this is expForLevel(2) = 100 + 8 = 108.
      this.nextExp = this.expForLevel(this.heroLevel + 1);
      this.exp = 0;
      this.strength = 0;
      this.vitality = 0;
      this.agility = 0;
      this.wisdom = 0;
      this.gold = 0;
      this.direction = 3;
      this.potions = new int[3];
      // setState(0) with direction 3 leaves frameIndex at 12, the first right-facing walking
      // frame.
      this.setState((byte)0);
      this.active = true;
      this.equipped = new Equipment[5];
      // The starter pair goes only to a fresh game. Slots 3 and 4 are the quick-use slots fired by
      // key3 and key1, each a stack of 5.
      if(!this.game.continueRequested) {  //不读存档时赠送初始道具
         this.equipped[3] = new Equipment(3);
         this.equipped[3].setCount(5);
         this.equipped[3].selected = true;
         this.equipped[4] = new Equipment(0);
         this.equipped[4].setCount(5);
         this.equipped[4].selected = true;
      }

      // On a fresh game the starter stacks go in as the same objects held in equipped[3] and
      // equipped[4], so using one also updates the inventory stack.
      this.inventory = new Vector(30);
      if(!this.game.continueRequested) {
         this.inventory.addElement(this.equipped[3]);
         this.inventory.addElement(this.equipped[4]);
      }

      // One Item per skill index 0 to 11. Code elsewhere relies on fixed indices: 0 dodge, 2
      // faster charging, 6 guard, 7 bolt, 8 close burst, 9 slash, 10 attack reach and 11 range and
      // ring attack.
      this.skills = new Item[12];

      for(byte index = 0; index < 12; ++index) {  //初始化技能
         this.skills[index] = new Item(index);
      }

      this.targetBox = new Box(20, 16, -1);  //用于碰撞检测的Box
      this.skillBox = new Box(20, 16, -1);  //用于技能
      this.aimBox = new Box(0, 0, 240, 320, -2);
      this.loadImages();  //加载各图片
      this.loadGame(this.game.continueRequested); //读取存档
   }

   /**
    * Applies a consumable whose effect code is its item kind. Codes 0 to 2 restore hp: 600, half
    * of maxHp (>> 1) or all of it. Codes 3 to 5 do the same for magic with 500, half or full. Code
    * 6 gives 500 hp and 300 magic, code 7 a tenth of each and code 8 a quarter of each (>> 2).
    * Example: maxHp 500 with code 1 heals 250. Any other code does nothing. addHp and addMagic
    * clamp at the maximum.
    */
   private void useItemEffect(int effect) {
      switch(effect) {
      case 0:
         this.addHp(600);
         return;
      case 1:
         this.addHp(this.maxHp >> 1);
         return;
      case 2:
         this.addHp(this.maxHp);
         return;
      case 3:
         this.addMagic(500);
         return;
      case 4:
         this.addMagic(this.maxMagic >> 1);
         return;
      case 5:
         this.addMagic(this.maxMagic);
         return;
      case 6:
         this.addHp(500);
         this.addMagic(300);
         return;
      case 7:
         this.addHp(this.maxHp / 10);
         this.addMagic(this.maxMagic / 10);
         return;
      case 8:
         this.addHp(this.maxHp >> 2);
         this.addMagic(this.maxMagic >> 2);
      default:
      }
   }

   /**
    * Kinds above 26 use gearDefense[kind - 27]. Kinds 16 to 21 use godGearDefense and
    * godGearHit at kind - 16. Other kinds carry no bonus. Removal is floored at zero, and
    * defense is rebuilt the same way recalcStats does it.
    */
   private void changeEquipBonus(int kind, boolean equip) { //装备或卸下时调整装备加成
      if(equip) {
         if(kind > 26) {
            this.equipDefense += GameData.gearDefense[kind - 27];
         } else if(kind > 15 && kind < 22) {
            this.equipDefense += GameData.godGearDefense[kind - 16];
            this.equipHit += GameData.godGearHit[kind - 16];
         }
      } else {
         if(kind > 26) {
            this.equipDefense -= GameData.gearDefense[kind - 27];
         } else if(kind > 15 && kind < 22) {
            this.equipDefense -= GameData.godGearDefense[kind - 16];
            this.equipHit -= GameData.godGearHit[kind - 16];
         }

         if(this.equipDefense < 0) {
            this.equipDefense = 0;
         }

         if(this.equipHit < 0) {
            this.equipHit = 0;
         }
      }

      this.defense = 7 + this.vitality + this.equipDefense;
   }

   /**
    * Per-frame hero logic, skipped entirely while active is false. Story mode and free play are
    * exclusive branches. Both may then start the skill effect, or reset moveStep, through the
    * effectTimer check at the end.
    */
   public final void update(MapScene scene, Vector enemies, Vector bullets, TileMap tileMap, Vector drops, Vector decorations, Vector npcs) {
      if(this.active) {
         // The camera is captured before any movement. The scroll thresholds and the
         // camera-restore test on collision both use where the camera was when the frame began.
         int camX = scene.cameraX;
         int camY = scene.cameraY;
         int mapWidth = scene.getPixelWidth();
         int mapHeight = scene.getPixelHeight();
         // Runs first so that skill keys pressed during a cooldown are consumed before state 0
         // reads them.
         this.tickBuffs();  //技能冷却计时
         // In story mode a positive progressSteps[1] takes priority over progressSteps[0]. Each
         // case moves or animates the hero and increments the step once its end condition holds,
         // which is how the script learns that the motion has finished.
         if(this.game.storyMode) {
            if(this.game.progressSteps[1] > 0) {
               switch(this.game.progressSteps[1]) {
               case 26:
                  this.posX += 2;
                  // The pre-increment then wrap keeps a walk cycle: 15 becomes 16 and resets to
                  // 12, so right-walk frames loop 12 to 15. The same pattern with 3/0, 7/4 and
                  // 11/8 loops the up, down and left cycles.
                  this.frameIndex = ++this.frameIndex > 15?12:this.frameIndex;
                  if(this.posX > 176) {
                     ++this.game.progressSteps[1];
                     this.frameIndex = 1;
                     this.startEffect(1);
                  }
                  break;
               case 27:
                  // Waits until effect 1, started by the previous step, has run out.
                  if(this.getEffectTimer(1) == 0) {
                     ++this.game.progressSteps[1];
                  }
                  break;
               case 80:
               // These steps restart effect 1 on every frame and do not advance the step
               // themselves.
               case 84:
                  this.startEffect(1);
                  break;
               case 125:
                  this.posY -= this.moveStep;
                  this.frameIndex = ++this.frameIndex > 3?0:this.frameIndex;
                  if(this.posY < 128) {
                     this.frameIndex = 1;
                     ++this.game.progressSteps[1];
                  }
                  break;
               case 143:
                  this.posY -= this.moveStep;
                  this.frameIndex = ++this.frameIndex > 3?0:this.frameIndex;
                  if(this.posY < 96) {
                     this.frameIndex = 1;
                     ++this.game.progressSteps[1];
                  }
                  break;
               // Walks down until posY reaches 176, then right until posX reaches 160, forcing the
               // right-walk frames. scrollTo keeps the camera following during the walk.
               case 169:
                  if(this.posY < 176) {
                     this.posY += this.moveStep;
                     this.frameIndex = ++this.frameIndex > 7?4:this.frameIndex;
                  } else if(this.posX < 160) {
                     if(this.frameIndex < 12) {
                        this.frameIndex = 12;
                     }

                     this.frameIndex = ++this.frameIndex > 15?12:this.frameIndex;
                     this.posX += this.moveStep;
                  } else {
                     this.frameIndex = 1;
                     ++this.game.progressSteps[1];
                  }

                  scene.scrollTo(this.posX, this.posY);
                  break;
               case 191:
                  // Drops 4 pixels per frame. Past y 288 the step advances and the scene shakes.
                  this.posY += 4;
                  this.frameIndex = ++this.frameIndex > 7?4:this.frameIndex;
                  if(this.posY > 288) {
                     ++this.game.progressSteps[1];
                     scene.shake(0, false);
                  }
               }
            } else {
               switch(this.game.progressSteps[0]) {  //剧情模式下按进度自动演出
               case 0:
               // Steps 0 and 27 walk right at 3 pixels while the camera pans at 2, and end facing
               // right on frame 13 once posX passes 96.
               case 27:
                  this.posX += 3;
                  this.frameIndex = ++this.frameIndex > 15?12:this.frameIndex;
                  scene.cameraX += 2;
                  if(this.posX > 96) {
                     ++this.game.progressSteps[0];
                     this.frameIndex = 13;
                  }
                  break;
               case 43:
                  this.posX -= 3;
                  this.frameIndex = ++this.frameIndex > 11?8:this.frameIndex;
                  if(this.posX <= 48) {
                     ++this.game.progressSteps[0];
                     this.frameIndex = 9;
                  }
                  break;
               // Tutorial for charging: fire must stay held for more than 20 consecutive frames,
               // and releasing it resets the count. On success the hero enters state 11, which
               // step 61 then plays.
               case 60:
                  if(this.game.fireHeld) {
                     ++this.actionTimer;
                  } else {
                     this.actionTimer = 0;
                     this.game.fireHeld = false;
                  }

                  if(this.actionTimer > 20) {
                     this.actionTimer = 0;
                     this.game.fireHeld = false;
                     ++this.game.progressSteps[0];
                     this.setState((byte)11);
                  }
                  break;
               case 61:
               case 194:
                  // Advances one frame every second animFrame. On frame 13 it spawns twelve
                  // arrows, four per pass across the four quarters of the view. After frame 14 it
                  // hits, returns to idle and moves to the next step.
                  if(this.game.animFrame % 2 == 0) {
                     ++this.frameIndex;
                     if(this.frameIndex > 14) {
                        this.applyAttack(scene, enemies);
                        this.setState((byte)0);
                        this.frameIndex = 13;
                        ++this.game.progressSteps[0];
                        // Reaching step 62 sets exp to exactly nextExp, so checkLevelUp grants
                        // exactly one level.
                        if(this.game.progressSteps[0] == 62) {
                           this.exp = this.nextExp;
                           this.checkLevelUp();
                        }

                        return;
                     }

                     if(this.frameIndex == 13) {
                        for(int burst = 0; burst < 3; ++burst) {
                           // x is camX plus up to 80, or camX + 120 plus up to 80. y is camY plus
                           // up to 100, or camY + 130 plus up to 160, so each pass covers the left
                           // and right halves of the top and lower bands.
                           bullets.addElement(new Bullet(this.arrowImage, camX + DrawUtil.randomInt(80, true), camY + DrawUtil.randomInt(100, true), 0, 0, 0, 8, 20));
                           bullets.addElement(new Bullet(this.arrowImage, camX + 120 + DrawUtil.randomInt(80, true), camY + DrawUtil.randomInt(100, true), 0, 0, 0, 8, 20));
                           bullets.addElement(new Bullet(this.arrowImage, camX + DrawUtil.randomInt(80, true), camY + 160 - 30 + DrawUtil.randomInt(160, true), 0, 0, 0, 8, 20));
                           bullets.addElement(new Bullet(this.arrowImage, camX + 120 + DrawUtil.randomInt(80, true), camY + 160 - 30 + DrawUtil.randomInt(160, true), 0, 0, 0, 8, 20));
                        }
                     }
                  }
                  break;
               case 72:
                  this.posX += 6;
                  this.frameIndex = ++this.frameIndex > 15?12:this.frameIndex;
                  if(this.posX > 240) {
                     ++this.game.progressSteps[0];
                  }
                  break;
               case 99:
                  this.posX += 4;
                  this.frameIndex = ++this.frameIndex > 15?12:this.frameIndex;
                  this.startEffect(4);
                  if(this.posX > 240) {
                     ++this.game.progressSteps[0];
                  }
                  break;
               case 129:
                  this.posX -= 4;
                  this.frameIndex = ++this.frameIndex > 11?8:this.frameIndex;
                  // posY moves up one pixel only on frames where animFrame is 0, giving a slight
                  // upward drift while walking left.
                  if(this.game.animFrame == 0) {
                     --this.posY;
                  }

                  if(this.posX < 48) {
                     ++this.game.progressSteps[0];
                  }
                  break;
               case 144:
               case 145:
               case 146:
               case 147:
               case 148:
               case 149:
                  // Steps 144 to 149 alternate +6 on even steps and -6 on odd ones, one per frame.
                  // Three moves each way leave posY where it started, giving a six-frame shudder.
                  if(this.game.progressSteps[0] % 2 == 0) {
                     this.posY += 6;
                  } else {
                     this.posY -= 6;
                  }

                  ++this.game.progressSteps[0];
                  break;
               case 156:
                  this.startEffect(0);
                  ++this.game.progressSteps[0];
                  break;
               case 157:
                  if(this.getEffectTimer(0) == 0) {
                     ++this.game.progressSteps[0];
                  }
                  break;
               case 176:
                  // Waits for key9, then fires a pair of slashes to the right and advances.
                  if(this.game.key9) {
                     this.game.key9 = false;
                     bullets.addElement(new Bullet(this.slashImage, this.posX + 16, this.posY - 12, 4, 0, 100, 5, 20));
                     bullets.addElement(new Bullet(this.slashImage, this.posX + 16, this.posY + 12, 4, 0, 100, 5, 20));
                     ++this.game.progressSteps[0];
                  }
                  break;
               case 181:
                  this.posY -= 48;
                  ++this.game.progressSteps[0];
                  break;
               case 200:
               case 201:
                  // Steps 200 and 201 set every skill grade to 0 except skills[9], which is set to
                  // 1. This repeats on every frame while the step stays there.
                  for(int skill = 0; skill < 12; ++skill) {
                     this.skills[skill].setGrade(0);
                     if(skill == 9) {
                        this.skills[skill].setGrade(1);
                     }
                  }
               }
            }
         } else {
            // Charging may switch state to 2, 10, 11 or 12 before the state switch below runs.
            this.tickSkillCharge();
            switch(this.state) {
            case 0:
               // Action keys are read only when no script is running. A successful skill or the
               // attack returns at once, so the hero does not also walk on that frame. A refused
               // skill shows a message and falls through to movement.
               if(!this.game.scriptActive) {
                  int cost;
                  if(this.game.keyFire) {
                     this.game.keyFire = false;
                     this.setState((byte)1);
                     return;
                  }

                  if(this.game.key7) {
                     this.game.key7 = false;
                     // key7 casts skills[8]. getSellValue gives the magic cost, which is paid
                     // before entering state 6; setState(6) then starts the 30-frame shieldTime
                     // cooldown.
                     if(this.skills[8].grade == 0) {
                        this.game.showMessage("尚未修炼该技能");
                        return;
                     }

                     if((cost = this.skills[8].getSellValue()) <= this.magic) {
                        this.magic -= cost;
                        this.setState((byte)6);
                        return;
                     }

                     this.game.showMessage("没有足够的真气！");
                  } else if(this.game.key9) {
                     this.game.key9 = false;
                     if(this.skills[9].grade == 0) {
                        this.game.showMessage("尚未修炼该技能");
                        return;
                     }

                     if((cost = this.skills[9].getSellValue()) <= this.magic) {
                        this.magic -= cost;
                        this.setState((byte)7);
                        return;
                     }

                     this.game.showMessage("没有足够的真气！");
                  } else if(this.game.keyStar) {
                     this.game.keyStar = false;
                     // An unlearned bolt does not show a message. It selects skill 7 and opens
                     // stage 10 instead.
                     if(this.skills[7].grade == 0) {
                        this.selectedSkill = 7;
                        this.game.enterStage(10);
                        this.game.clearKeys();
                        return;
                     }

                     if((cost = this.skills[7].getSellValue()) <= this.magic) {
                        this.sprintTime = 30;
                        this.magic -= cost;
                        // Example: grade 5 with skillPower 40 gives boltLife 50 and boltDamage 10
                        // + 5 * 20 = 110.
                        int boltLife = this.skills[7].grade * 4 + 30;
                        int boltDamage = 10 + this.skills[7].grade * (this.skillPower >> 1);

                        //同一时间只保留一组此技能的弹道
                        for(int i = 0; i < bullets.size(); ++i) {
                           Bullet bullet = (Bullet)bullets.elementAt(i);
                           if(bullet.type == 6) {
                              bullets.removeElementAt(i);
                              // Steps back after a removal so the element that shifted into slot i
                              // is checked too.
                              --i;
                           }
                        }

                        byte grade = this.skills[7].grade;
                        // Grades 1 to 5 fire one bolt, 6 to 16 fire two and 17 or higher fire
                        // three. The copies differ only in the last constructor argument.
                        if(grade < 6) {
                           bullets.addElement(new Bullet(this.spellImage, boltLife, boltDamage, 6, 0));
                           return;
                        }

                        if(grade < 17) {
                           bullets.addElement(new Bullet(this.spellImage, boltLife, boltDamage, 6, 0));
                           bullets.addElement(new Bullet(this.spellImage, boltLife, boltDamage, 6, 6));
                           return;
                        }

                        bullets.addElement(new Bullet(this.spellImage, boltLife, boltDamage, 6, 0));
                        bullets.addElement(new Bullet(this.spellImage, boltLife, boltDamage, 6, 4));
                        bullets.addElement(new Bullet(this.spellImage, boltLife, boltDamage, 6, 8));
                        return;
                     }

                     this.game.showMessage("没有足够的真气！");
                  } else if(this.game.keyHash) {
                     this.game.keyHash = false;
                     if(this.skills[6].grade == 0) {
                        this.game.showMessage("尚未修炼该技能");
                        return;
                     }

                     if((cost = this.skills[6].getSellValue()) <= this.magic) {
                        this.guardTime = 30;
                        this.magic -= cost;
                        // Example: grade 10 sets auraBonus to 220, which lasts 220 paint calls.
                        // guardTime blocks recasting for the next 30 frames.
                        this.auraBonus = 200 + this.skills[6].grade * 2;
                        return;
                     }

                     this.game.showMessage("没有足够的真气！");
                  } else if(this.game.key1) {
                     this.game.key1 = false;
                     if(this.equipped[4] != null) {
                        // The item kind is the effect code. count is the stack size, and the
                        // item leaves inventory and its slot at zero.
                        this.useItemEffect(this.equipped[4].kind);
                        this.equipped[4].setCount(this.equipped[4].count - 1);
                        if(this.equipped[4].count == 0) {
                           this.inventory.removeElement(this.equipped[4]);
                           this.equipped[4] = null;
                        }
                     } else {
                        this.game.showMessage("请及时装备道具");
                     }
                  } else if(this.game.key3) {
                     this.game.key3 = false;
                     if(this.equipped[3] != null) {
                        this.useItemEffect(this.equipped[3].kind);
                        this.equipped[3].setCount(this.equipped[3].count - 1);
                        if(this.equipped[3].count == 0) {
                           this.inventory.removeElement(this.equipped[3]);
                           this.equipped[3] = null;
                        }
                     } else {
                        this.game.showMessage("请及时装备道具");
                     }
                  }
               }

               // The position is saved before any move so that a blocked step can be undone by
               // restorePosition.
               this.savePosition();
               if(this.game.keyUp) {
                  this.direction = 0;
                  if(this.frameIndex > 3) {
                     this.frameIndex = 0;
                  }

                  this.frameIndex = ++this.frameIndex > 3?0:this.frameIndex;
                  // Moves up, clamped at y 0. The camera scrolls up, clamped at 0, only while the
                  // hero was above the middle of the 320-pixel view, measured against the camera
                  // at frame start.
                  this.posY = this.posY - this.moveStep < 0?0:this.posY - this.moveStep;
                  if(this.posY - camY < 160) {
                     scene.cameraY = scene.cameraY - this.moveStep < 0?0:scene.cameraY - this.moveStep;
                  }

                  // The bottom panel shows once the hero is more than 76 pixels above the map
                  // bottom. The top panel hides near the top, and keyDown reverses both.
                  if(!this.game.bottomPanelVisible && this.posY < scene.getPixelHeight() - 52 - 24) {
                     this.game.bottomPanelVisible = true;
                  }

                  if(this.game.topPanelVisible && this.posY < 20) {
                     this.game.topPanelVisible = false;
                  }
               } else if(this.game.keyDown) {
                  this.direction = 1;
                  if(this.frameIndex < 4 || this.frameIndex > 7) {
                     this.frameIndex = 4;
                  }

                  this.frameIndex = ++this.frameIndex > 7?4:this.frameIndex;
                  // Clamps so that the sprite plus an 8-pixel margin stays inside the map.
                  // Example: a map 640 high and a sprite 24 high give a lowest posY of 608. The
                  // camera follows once the hero is below mid-view and stops at mapHeight - 320.
                  this.posY = this.posY + this.moveStep + this.height + 8 > scene.getPixelHeight()?scene.getPixelHeight() - this.height - 8:this.posY + this.moveStep;
                  if(this.posY - camY > 160) {
                     scene.cameraY = scene.cameraY + this.moveStep > mapHeight - 320?mapHeight - 320:scene.cameraY + this.moveStep;
                  }

                  if(this.game.bottomPanelVisible && this.posY > scene.getPixelHeight() - 52 - 24) {
                     this.game.bottomPanelVisible = false;
                  }

                  if(!this.game.topPanelVisible && this.posY > 20) {
                     this.game.topPanelVisible = true;
                  }
               } else if(this.game.keyLeft) {
                  this.direction = 2;
                  if(this.frameIndex < 8 || this.frameIndex > 11) {
                     this.frameIndex = 8;
                  }

                  this.frameIndex = ++this.frameIndex > 11?8:this.frameIndex;
                  // Horizontal moves mirror the vertical ones with the 240-pixel view: the camera
                  // follows past mid-view x 120 and is clamped between 0 and mapWidth - 240. The
                  // right edge keeps a 4-pixel margin beyond the sprite width.
                  this.posX = this.posX - this.moveStep < 0?0:this.posX - this.moveStep;
                  if(this.posX - camX < 120) {
                     scene.cameraX = scene.cameraX - this.moveStep < 0?0:scene.cameraX - this.moveStep;
                  }
               } else if(this.game.keyRight) {
                  this.direction = 3;
                  if(this.frameIndex < 12 || this.frameIndex > 15) {
                     this.frameIndex = 12;
                  }

                  this.frameIndex = ++this.frameIndex > 15?12:this.frameIndex;
                  this.posX = this.posX + this.moveStep + this.width + 4 > scene.getPixelWidth()?scene.getPixelWidth() - this.width - 4:this.posX + this.moveStep;
                  if(this.posX - camX > 120) {
                     scene.cameraX = scene.cameraX + this.moveStep > mapWidth - 240?mapWidth - 240:scene.cameraX + this.moveStep;
                  }
               } else {
                  // With no direction held the hero stands on the second frame of its walk block;
                  // facing right that is 3 * 4 + 1 = 13.
                  this.frameIndex = this.direction * 4 + 1;
               }

               // Collision checks run in this order and stop at the first hit, so triggerEvents
               // (which may start a script) runs only when no enemy blocks. Any hit undoes the
               // move.
               if(this.hitsEnemies(scene, enemies) || this.triggerEvents(decorations, npcs) || this.getBounds().hitsWall(tileMap) || this.hitsDrops(drops)) {
                  switch(this.direction) {
                  case 0:
                  case 1:
                     // When the camera was at its top or bottom limit at frame start, only the
                     // hero is put back; otherwise the camera is restored too. The horizontal case
                     // does the same with the left and right limits.
                     if(camY == 0 || camY == scene.getPixelHeight() - 320) {
                        this.restorePosition();
                        break;
                     }

                     scene.restoreCamera();
                     this.restorePosition();
                     break;
                  case 2:
                  case 3:
                     if(camX == 0 || camX == scene.getPixelWidth() - 240) {
                        this.restorePosition();
                        break;
                     }

                     scene.restoreCamera();
                     this.restorePosition();
                  }
               }
               break;
            // Normal attack. setState(1) starts at direction * 3 and one frame is added every
            // second animFrame. The hit lands on frame (direction + 1) * 3 - 1, and the next
            // advance ends the attack. Facing right: frames 9 and 10, hit on 11, back to idle at
            // 12.
            case 1:
               if(this.game.animFrame % 2 == 0) {
                  ++this.frameIndex;
                  if(this.frameIndex == (this.direction + 1) * 3 - 1) {
                     this.applyAttack(scene, enemies);
                  }

                  if(this.frameIndex > (this.direction + 1) * 3 - 1) {
                     this.setState((byte)0);
                     return;
                  }
               }
               break;
            // Charging pose toggles frames 0 and 1. Releasing fire ends it, facing down.
            case 2:
               if(this.game.animFrame % 2 == 0) {
                  this.frameIndex = ++this.frameIndex > 1?0:this.frameIndex;
               }

               if(!this.game.fireHeld) {
                  this.direction = 1;
                  this.setState((byte)0);
                  return;
               }
               break;
            case 3:
               // setState(3) sets recoverTimer to 2; idle resumes when the decrement here reaches
               // zero. paint also decrements the same counter.
               --this.recoverTimer;
               if(this.recoverTimer == 0) {
                  this.setState((byte)0);
               }
               break;
            case 5:
               if(this.game.animFrame % 2 == 0) {
                  ++this.frameIndex;
               }

               if(this.frameIndex > 1) {
                  this.setState((byte)0);
                  return;
               }
               break;
            case 6:
               // Close burst hits on every frame from direction * 8 until frameIndex passes
               // direction * 8 + 2 + grade / 10. Example: facing down at grade 25 it hits on
               // frames 8 to 12, five times.
               this.applyAttack(scene, enemies);
               ++this.frameIndex;
               if(this.frameIndex > this.direction * 8 + 2 + this.skills[8].grade / 10) {
                  this.setState((byte)0);
               }
               break;
            case 7: {
               // The range of this slash comes from skills[11], while its damage comes from
               // skills[9]. Example: skills[11] grade 5 gives range 25.
               int range = this.skills[11].grade * 2 + 15;
               byte grade;
               if((grade = this.skills[9].grade) < 18) {
                  // Bolts spawn only on the last frame of the three-frame swing, direction * 3 +
                  // 2. Example: grade 10 with skillPower 80 gives 10 + 10 * 10 = 110 per bolt.
                  if(this.frameIndex == this.direction * 3 + 2) {
                     int boltDamage = 10 + this.skills[9].grade * (this.skillPower >> 3);
                     switch(this.direction) {
                     case 0:
                        bullets.addElement(new Bullet(this.slashImage, this.posX - 20, this.posY - 16, 0, -4, boltDamage, 5, range));
                        bullets.addElement(new Bullet(this.slashImage, this.posX + 4, this.posY - 16, 0, -4, boltDamage, 5, range));
                        break;
                     case 1:
                        bullets.addElement(new Bullet(this.slashImage, this.posX - 20, this.posY + 24, 0, 4, boltDamage, 5, range));
                        bullets.addElement(new Bullet(this.slashImage, this.posX + 4, this.posY + 24, 0, 4, boltDamage, 5, range));
                        break;
                     case 2:
                        bullets.addElement(new Bullet(this.slashImage, this.posX - 24, this.posY - 12, -4, 0, boltDamage, 5, range));
                        bullets.addElement(new Bullet(this.slashImage, this.posX - 24, this.posY + 12, -4, 0, boltDamage, 5, range));
                        break;
                     case 3:
                        bullets.addElement(new Bullet(this.slashImage, this.posX + 16, this.posY - 12, 4, 0, boltDamage, 5, range));
                        bullets.addElement(new Bullet(this.slashImage, this.posX + 16, this.posY + 12, 4, 0, boltDamage, 5, range));
                     }
                  }
               } else if(this.frameIndex == this.direction * 3 + 2) {
                  int boltDamage = 10 + this.skills[9].grade * (this.skillPower >> 3);
                  switch(this.direction) {
                  case 0:
                     bullets.addElement(new Bullet(this.slashImage, this.posX - 20, this.posY - 16, 0, -4, boltDamage << 1, 5, range));
                     bullets.addElement(new Bullet(this.slashImage, this.posX + 4, this.posY - 16, 0, -4, boltDamage << 1, 5, range));
                     break;
                  case 1:
                     bullets.addElement(new Bullet(this.slashImage, this.posX - 20, this.posY + 24, 0, 4, boltDamage << 1, 5, range));
                     bullets.addElement(new Bullet(this.slashImage, this.posX + 4, this.posY + 24, 0, 4, boltDamage << 1, 5, range));
                     break;
                  case 2:
                     bullets.addElement(new Bullet(this.slashImage, this.posX - 24, this.posY - 12, -4, 0, boltDamage << 1, 5, range));
                     bullets.addElement(new Bullet(this.slashImage, this.posX - 24, this.posY + 12, -4, 0, boltDamage << 1, 5, range));
                     break;
                  case 3:
                     bullets.addElement(new Bullet(this.slashImage, this.posX + 16, this.posY - 12, 4, 0, boltDamage << 1, 5, range));
                     bullets.addElement(new Bullet(this.slashImage, this.posX + 16, this.posY + 12, 4, 0, boltDamage << 1, 5, range));
                  }
               }

               // Above grade 6 a second pair is added, angled outwards by 2 pixels per step on the
               // cross axis, at normal damage.
               if(grade > 6 && this.frameIndex == this.direction * 3 + 2) {
                  int sideDamage = 10 + this.skills[9].grade * (this.skillPower >> 3);
                  switch(this.direction) {
                  case 0:
                     bullets.addElement(new Bullet(this.slashImage, this.posX - 28, this.posY - 16, -2, -4, sideDamage, 5, range));
                     bullets.addElement(new Bullet(this.slashImage, this.posX + 12, this.posY - 16, 2, -4, sideDamage, 5, range));
                     break;
                  case 1:
                     bullets.addElement(new Bullet(this.slashImage, this.posX - 28, this.posY + 24, -2, 4, sideDamage, 5, range));
                     bullets.addElement(new Bullet(this.slashImage, this.posX + 12, this.posY + 24, 2, 4, sideDamage, 5, range));
                     break;
                  case 2:
                     bullets.addElement(new Bullet(this.slashImage, this.posX - 24, this.posY - 20, -4, -2, sideDamage, 5, range));
                     bullets.addElement(new Bullet(this.slashImage, this.posX - 24, this.posY + 20, -4, 2, sideDamage, 5, range));
                     break;
                  case 3:
                     bullets.addElement(new Bullet(this.slashImage, this.posX + 16, this.posY - 20, 4, -2, sideDamage, 5, range));
                     bullets.addElement(new Bullet(this.slashImage, this.posX + 16, this.posY + 20, 4, 2, sideDamage, 5, range));
                  }
               }

               ++this.frameIndex;
               if(this.frameIndex > this.direction * 3 + 2) {
                  this.setState((byte)0);
               }
               break;
            }
            case 10:
               // Charged attack 0: one frame every second animFrame. Frames 10 to 12 each add five
               // aura bullets at random x across the view and random y up to 320 above the camera.
               // After frame 14 the hero faces down and hits everything in view through aimBox.
               if(this.game.animFrame % 2 == 0) {
                  ++this.frameIndex;
                  if(this.frameIndex > 14) {
                     this.direction = 1;
                     this.applyAttack(scene, enemies);
                     this.setState((byte)0);
                     return;
                  }

                  switch(this.frameIndex) {
                  case 10:
                  case 11:
                  case 12:
                     for(int drop = 0; drop < 5; ++drop) {
                        bullets.addElement(new Bullet(this.auraImage, camX + 5 + DrawUtil.randomInt(220, true), camY - DrawUtil.randomInt(320, true), 7));
                     }
                  }
               }
               break;
            case 11:
               // Charged attack 1 plays the same twelve-arrow burst as story step 61, then hits
               // the whole view.
               if(this.game.animFrame % 2 == 0) {
                  ++this.frameIndex;
                  if(this.frameIndex > 14) {
                     this.direction = 1;
                     this.applyAttack(scene, enemies);
                     this.setState((byte)0);
                     return;
                  }

                  if(this.frameIndex == 13) {
                     for(int burst = 0; burst < 3; ++burst) {
                        bullets.addElement(new Bullet(this.arrowImage, camX + DrawUtil.randomInt(80, true), camY + DrawUtil.randomInt(100, true), 0, 0, 0, 8, 20));
                        bullets.addElement(new Bullet(this.arrowImage, camX + 120 + DrawUtil.randomInt(80, true), camY + DrawUtil.randomInt(100, true), 0, 0, 0, 8, 20));
                        bullets.addElement(new Bullet(this.arrowImage, camX + DrawUtil.randomInt(80, true), camY + 160 - 30 + DrawUtil.randomInt(160, true), 0, 0, 0, 8, 20));
                        bullets.addElement(new Bullet(this.arrowImage, camX + 120 + DrawUtil.randomInt(80, true), camY + 160 - 30 + DrawUtil.randomInt(160, true), 0, 0, 0, 8, 20));
                     }
                  }
               }
               break;
            case 12:
               // Charged attack 2 does not call applyAttack and deals damage only through bullets.
               // Frame 11 fires four bolts along the even rows of bulletVelocities at double
               // speed, and frame 14 fires four along the odd rows at normal speed. Example: grade
               // 4 with skillPower 40 gives 10 + 4 * 10 = 50 damage and range 19.
               if(this.game.animFrame % 2 == 0) {
                  ++this.frameIndex;
                  if(this.frameIndex > 14) {
                     this.direction = 1;
                     this.setState((byte)0);
                     return;
                  }

                  int range = this.skills[11].grade + 15;
                  int spellDamage;
                  if(this.frameIndex == 11) {
                     spellDamage = 10 + this.skills[11].grade * (this.skillPower >> 2);

                     for(int dir = 0; dir < 4; ++dir) {
                        bullets.addElement(new Bullet(this.arrowImage, this.posX - 10, this.posY - 15, GameData.bulletVelocities[dir << 1][0] << 1, GameData.bulletVelocities[dir << 1][1] << 1, spellDamage, 9, range));
                     }
                  } else if(this.frameIndex == 14) {
                     spellDamage = 10 + this.skills[11].grade * (this.skillPower >> 2);

                     for(int dir = 0; dir < 4; ++dir) {
                        bullets.addElement(new Bullet(this.arrowImage, this.posX - 10, this.posY - 15, GameData.bulletVelocities[(dir << 1) + 1][0], GameData.bulletVelocities[(dir << 1) + 1][1], spellDamage, 9, range));
                     }
                  }
               }
            }
         }

         // While effectTimer is positive, startSkillEffect is called again with one less. At zero,
         // moveStep goes back to the normal 4.
         if(this.effectTimer > 0) {
            this.startSkillEffect(this.effectTimer - 1);
         } else {
            this.moveStep = 4;
         }

      }
   }

   /**
    * For each running cooldown, a press of its key shows a not-ready message, the timer drops by
    * one and the key flag is cleared. That leaves the key unseen by update on that frame.
    */
   private void tickBuffs() {
      if(this.shieldTime > 0) {
         if(this.game.key7) {
            this.game.showMessage("还没有准备好！");
         }

         --this.shieldTime;
         this.game.key7 = false;
      }

      if(this.flameTime > 0) {
         if(this.game.key9) {
            this.game.showMessage("还没有准备好！");
         }

         --this.flameTime;
         this.game.key9 = false;
      }

      if(this.sprintTime > 0) {
         if(this.game.keyStar) {
            this.game.showMessage("还没有准备好！");
         }

         --this.sprintTime;
         this.game.keyStar = false;
      }

      if(this.guardTime > 0) {
         if(this.game.keyHash) {
            this.game.showMessage("还没有准备好！");
         }

         --this.guardTime;
         this.game.keyHash = false;
      }

   }

   /**
    * Builds the hold-to-charge meter. If the active charged skill is unlearned the method returns
    * without counting, so holding does nothing.
    */
   private void tickSkillCharge() {
      if(this.game.fireHeld && !this.game.scriptActive) {
         switch(this.activeSkill) {
         case 0:
            if(this.skills[4].grade == 0) {
               return;
            }
            break;
         case 1:
            if(this.skills[5].grade == 0) {
               return;
            }
            break;
         case 2:
            if(this.skills[11].grade == 0) {
               return;
            }
         }

         // One point per frame held, plus one more on every third animFrame once skills[2] is
         // learned, so reaching 21 takes fewer frames.
         ++this.actionTimer;
         if(this.skills[2].grade > 0 && this.game.animFrame % 3 == 0) {
            ++this.actionTimer;
         }

         // Crossing 10 pays the magic cost once and enters state 2; the state != 2 test stops it
         // being paid again. Without enough magic the charge is cancelled. Magic already paid is
         // not returned if fire is released before 21.
         if(this.actionTimer > 10 && this.state != 2) {
            int cost;
            switch(this.activeSkill) {
            case 0:
               if((cost = this.skills[4].getSellValue()) > this.magic) {
                  this.game.showMessage("没有足够的真气！");
                  this.actionTimer = 0;
                  this.game.fireHeld = false;
                  return;
               }

               this.magic -= cost;
               break;
            case 1:
               if((cost = this.skills[5].getSellValue()) > this.magic) {
                  this.game.showMessage("没有足够的真气！");
                  this.actionTimer = 0;
                  this.game.fireHeld = false;
                  return;
               }

               this.magic -= cost;
               break;
            case 2:
               if((cost = this.skills[11].getSellValue()) > this.magic) {
                  this.game.showMessage("没有足够的真气！");
                  this.actionTimer = 0;
                  this.game.fireHeld = false;
                  return;
               }

               this.magic -= cost;
            }

            this.setState((byte)2);
         }

         // Above 20 the charge fires: the counter and the held flag are cleared and the matching
         // attack state begins.
         if(this.actionTimer > 20) {
            this.actionTimer = 0;
            this.game.fireHeld = false;
            switch(this.activeSkill) {
            case 0:
               this.setState((byte)10);
               return;
            case 1:
               this.setState((byte)11);
               return;
            case 2:
               this.setState((byte)12);
            default:
            }
         }
      } else {
         // Releasing fire or starting a script resets the charge.
         this.actionTimer = 0;
         this.game.fireHeld = false;
      }

   }

   /**
    * Damages every enemy that the state's box overlaps, skipping enemies in state 4. One damage
    * roll is shared by all enemies hit: power plus a random part drawn from power >> 2. Story mode
    * fixes power at 1000, so the random part is drawn from 250.
    */
   public final void applyAttack(MapScene scene, Vector enemies) {
      byte grade = 0;
      int count = enemies.size();
      Box box = null;
      int power = this.attackPower;
      switch(this.state) {
      case 1:
         box = this.getAttackBox(32, 32 + (this.skills[10].grade << 1));
         if(this.auraBonus > 0) {
            // The shift applies to the product: power 200 with guard grade 4 adds (4 * 200) >> 2 =
            // 200, giving 400.
            power += this.skills[6].grade * power >> 2;
         }
         break;
      case 6:
         grade = this.skills[8].grade;
         // Reach grows by 12 pixels per grade and power is skillPower * grade. Example: grade 3
         // gives a 24-wide, 68-deep box.
         box = this.getAttackBox(24, 32 + grade * 12);
         power = this.skillPower * grade;
         break;
      case 10:
         grade = this.skills[4].grade;
         this.aimBox.x = scene.cameraX;
         this.aimBox.y = scene.cameraY;
         box = this.aimBox;
         box.kind = -2;
         power = this.skillPower * grade;
         break;
      case 11:
         grade = this.skills[5].grade;
         this.aimBox.x = scene.cameraX;
         this.aimBox.y = scene.cameraY;
         box = this.aimBox;
         box.kind = -3;
         power = this.skillPower * grade;
      }

      if(this.game.storyMode) {
         power = 1000;
      }

      // One roll is shared, so every enemy hit by this call takes the same amount.
      int hitDamage = power + DrawUtil.randomInt(power >> 2, false);
      if(count > 0) {
         for(int i = 0; i < count; ++i) {
            Sprite2 enemy = (Sprite2)enemies.elementAt(i);
            if(box.intersects(enemy.getBounds()) && enemy.state != 4) {
               switch(box.kind) {
               case -3:
                  enemy.setState((byte)3);
                  enemy.startAttackEffect();
                  enemy.takeDamage(this, hitDamage);
                  // Shift binds looser than plus, so the duration is (20 + grade) * 4; grade 5
                  // gives 100. Box kind -3 starts a hit flash and -2 starts a skill effect.
                  enemy.startHitFlash(20 + grade << 2);
                  break;
               case -2:
                  enemy.setState((byte)3);
                  enemy.startAttackEffect();
                  enemy.takeDamage(this, hitDamage);
                  enemy.startSkillEffect(20 + grade << 2);
                  break;
               default:
                  enemy.setState((byte)3);
                  enemy.startAttackEffect();
                  enemy.takeDamage(this, hitDamage);
               }
            }
         }

      }
   }

   /**
    * Places skillBox in front of the hero. width runs across the facing direction and height is
    * the reach, so the two swap for left and right. Example: facing right with reach 52 gives a
    * box at posX + 16, 52 wide and width tall.
    */
   public final Box getAttackBox(int width, int height) {
      switch(this.direction) {
      case 0:
         this.skillBox.x = this.posX - 4;
         this.skillBox.y = this.posY - height;
         this.skillBox.height = height;
         this.skillBox.width = width;
         break;
      case 1:
         this.skillBox.x = this.posX - 4;
         this.skillBox.y = this.posY + 24;
         this.skillBox.height = height;
         this.skillBox.width = width;
         break;
      case 2:
         this.skillBox.x = this.posX - height;
         this.skillBox.y = this.posY - 4;
         this.skillBox.height = width;
         this.skillBox.width = height;
         break;
      case 3:
         this.skillBox.x = this.posX + 16;
         this.skillBox.y = this.posY - 4;
         this.skillBox.height = width;
         this.skillBox.width = height;
      }

      return this.skillBox;
   }

   /**
    * Skill panel laid out as 3 rows of 4 icons 19 pixels apart; unlearned skills get no icon. For
    * the selected skill it draws the big icon and the name centred in 66 pixels, then either the
    * current and next grade with the soul type and price to upgrade, or the max-grade label. Last
    * come the three soul counts.
    */
   public final void drawSkills(Graphics graphics, Image[] icons, Image digits) {
      for(int i = 0; i < this.skills.length; ++i) {  //绘制技能面板
         int row = i >> 2;
         int column = i % 4;
         byte grade = this.skills[i].grade;
         byte maxGrade = this.skills[i].value;
         if(grade != 0) {
            this.skills[i].drawAt(icons[i], graphics, 87 + column * 19 + 32, 33 + row * 19 + 56);
            DrawUtil.drawNumber(graphics, digits, grade, 80 + column * 19 + 23 + 32, 40 + row * 19 - 2 + 56);
         }

         if(this.selectedSkill == i) {
            graphics.drawImage(icons[i], 91, 149, 0);
            String name = this.skills[i].name;
            // Centring: (66 - charWidth * length) >> 1 is added before the panel offset of 32.
            DrawUtil.drawColoredString(graphics, name, 90 + (66 - GameData.cjkCharWidth * name.length() >> 1) + 32, 149, 6316128, 16768815, 0);
            if(grade < maxGrade) {
               DrawUtil.drawNumber(graphics, digits, grade, 156, 194);
               DrawUtil.drawNumber(graphics, digits, grade + 1, 188, 194);
               DrawUtil.drawColoredString(graphics, this.arrow, 157, 194, 0, -1, 0);
               DrawUtil.drawColoredString(graphics, GameData.soulRequirementNames[this.selectedSkill >> 2] + this.skills[i].getPrice(), 42, 193, 16768815, 12846855, 0);
            } else {
               DrawUtil.drawNumber(graphics, digits, grade, 162, 194);
               DrawUtil.drawColoredString(graphics, "满级", 47, 193, 16768815, 12846855, 0);
            }

            DrawUtil.drawScrollableText(graphics, GameData.spellDescriptions[i], GameData.panelCharsPerLine, 209, 2, true);
         }
      }

      for(int type = 0; type < 3; ++type) {  //绘制三种魂的数量
         DrawUtil.drawNumber(graphics, digits, this.potions[type], 48 * type + 62 + 32, 172);
      }

   }

   public final void drawArrows(Graphics graphics, Image image, int x, int y, int offset) {
      graphics.drawImage(image, x + 3, y - 5, 0);
      DrawUtil.drawImagePart(graphics, DrawUtil.arrowImage, x + offset - 3, y, 33, 0, 11, 11);
      DrawUtil.drawImagePart(graphics, DrawUtil.arrowImage, x + 21 - offset, y, 22, 0, 11, 11);
   }

   public final void learnSkill() {
      this.skills[this.selectedSkill].setGrade(1);
   }

   /**
    * Upgrades with fire when the row's soul counter covers getPrice() and the grade is below the
    * skill's value, which acts as the maximum grade. Skills 4, 7 and 11 at grade 0 open stage 10
    * without paying. At max grade a message is shown; otherwise lacking souls opens stage 15, 16
    * or 17 by row.
    */
   public final void handleSkillMenu() {
      if(this.game.keyFire) {
         int price = this.skills[this.selectedSkill].getPrice();
         if(this.potions[this.selectedSkill >> 2] >= price && this.skills[this.selectedSkill].grade < this.skills[this.selectedSkill].value) {
            switch(this.selectedSkill) {
            case 4:
            case 7:
            case 11:
               if(this.skills[this.selectedSkill].grade == 0) {
                  this.game.enterStage(10);
                  this.game.clearKeys();
                  return;
               }
            }

            this.potions[this.selectedSkill >> 2] -= price;
            this.skills[this.selectedSkill].setGrade(this.skills[this.selectedSkill].grade + 1);
            this.game.showMessage("升级成功");
         } else if(this.skills[this.selectedSkill].grade == this.skills[this.selectedSkill].value) {
            this.game.showMessage("技能满级");
         } else {
            switch(this.selectedSkill >> 2) {
            case 0:
               this.game.enterStage(15);
               break;
            case 1:
               this.game.enterStage(16);
               break;
            case 2:
               this.game.enterStage(17);
            }
         }
      } else if(this.game.keyUp) {
         DrawUtil.resetScroll();
         // Vertical moves wrap across the three rows: up from 2 goes to 10, down from 9 goes to 1.
         this.selectedSkill = this.selectedSkill - 4 < 0?this.selectedSkill + 8:this.selectedSkill - 4;
      } else if(this.game.keyDown) {
         DrawUtil.resetScroll();
         this.selectedSkill = this.selectedSkill + 4 > 11?this.selectedSkill - 8:this.selectedSkill + 4;
      } else if(this.game.keyLeft) {
         DrawUtil.resetScroll();
         // Horizontal moves wrap inside a row: left from 4 gives 3, which is in the previous row,
         // so adding 4 makes it 7; right from 7 gives 8, minus 4 is 4.
         --this.selectedSkill;
         if((this.selectedSkill + 1) % 4 == 0) {
            this.selectedSkill += 4;
         }
      } else if(this.game.keyRight) {
         DrawUtil.resetScroll();
         ++this.selectedSkill;
         if(this.selectedSkill % 4 == 0) {
            this.selectedSkill -= 4;
         }
      }

      // Every key is cleared on each call, so a held key moves the cursor only once per press.
      this.game.clearKeys();
   }

   public final void drawQuest(Graphics graphics, Image icon, Image arrows, byte offset) {
      if(this.quest == null) {
         DrawUtil.drawWrapped(graphics, "没有任务可做", 38, 184);
      } else {
         if(this.quest != null) {
            DrawUtil.drawImagePart(graphics, icon, 47, 116, 0, 0, 14, 12);
            this.quest.draw(graphics);
         }
      }
   }

   /**
    * Yes/no dialog. The arrow sits on the yes row at confirmIndex 0 and the no row at 1, 20 pixels
    * apart.
    */
   private void drawSellConfirm(Graphics graphics, boolean selling) {
      DrawUtil.drawFrameBox(graphics, 2, 160, 236, 156);
      if(selling) {
         DrawUtil.drawWrapped(graphics, "确认卖出？", 5, 170);
      } else {
         DrawUtil.drawWrapped(graphics, "确认放弃？", 5, 170);
      }

      DrawUtil.drawWrapped(graphics, "是", 1, 190);
      DrawUtil.drawWrapped(graphics, "否", 1, 210);
      DrawUtil.drawImagePart(graphics, DrawUtil.arrowImage, 100, 193 + this.confirmIndex * 20, 33, 0, 11, 11);
   }

   public final void resetMenus() {
      this.itemActionOpen = false;
      this.confirmOpen = false;
      this.actionIndex = 0;
      this.confirmIndex = 0;
      this.actionType = 0;
   }

   /**
    * Label x centres three CJK characters in a 70-pixel box. The two arrows move towards each
    * other as offset grows, which animates the pointer on the actionIndex row.
    */
   private void drawActionMenu(Graphics graphics, byte offset, int menuType) {  //物品操作菜单
      int textX = 10 + (70 - GameData.cjkCharWidth * 3 >> 1);
      int boxHeight = GameData.fontHeight + 10;
      int i;
      if(menuType == 0) {
         for(i = 0; i < 3; ++i) {
            DrawUtil.drawFrameBox(graphics, 10, 220 + i * 30, 70, boxHeight);
            DrawUtil.drawColoredString(graphics, this.equipMenuItems[i], textX, 220 + i * 30 + 5, 6316128, 16768815, 0);
         }
      } else {
         for(i = 0; i < 2; ++i) {
            DrawUtil.drawFrameBox(graphics, 10, 220 + i * 30, 70, boxHeight);
            DrawUtil.drawColoredString(graphics, this.chestMenuItems[i], textX, 220 + i * 30 + 5, 6316128, 16768815, 0);
         }
      }

      DrawUtil.drawImagePart(graphics, DrawUtil.arrowImage, 5 + offset, 228 + this.actionIndex * 30, 33, 0, 11, 11);
      DrawUtil.drawImagePart(graphics, DrawUtil.arrowImage, 75 - offset, 228 + this.actionIndex * 30, 22, 0, 11, 11);
   }

   /**
    * Shows a 3 by 3 window of the 30-slot grid that follows the cursor. Cursors 0 to 2 show items
    * 0 to 8, cursors 27 to 29 show 21 to 29, and any other cursor shows the window starting one
    * row above its own row. The item under the cursor also gets its details pane, then the
    * equipped slots are drawn.
    */
   public final void drawInventory(Graphics graphics, Image digits, Image[] icons, Image arrows, byte offset) { //绘制物品栏与已装备道具
      int size = this.inventory.size();
      // Scroll marker y, 95 + (cursor / 3) * 3, moves 3 pixels per grid row.
      int barY = 39 + this.inventoryCursor / 3 * 3 + 56;
      if(size > 0) {
         graphics.setColor(-1);
         graphics.fillRect(105, barY, 5, 21);
         // While the action menu is open the cursor arrows freeze at offset 3 and the menu takes
         // the animated offset.
         if(this.inventoryCursor < 3) {
            for(int i = 0; i < size && i < 9; ++i) {
               Equipment item;
               (item = (Equipment)this.inventory.elementAt(i)).draw(graphics, digits, icons[DrawUtil.itemIconIndex(item.kind)], 14 + i % 3 * 19 + 32, 35 + i / 3 * 19 + 56, true);
               if(i == this.inventoryCursor) {
                  byte kind = item.kind;
                  item.drawDefense(graphics);
                  item.draw(graphics, digits, icons[DrawUtil.itemIconIndex(kind)], 43, 154, false);
                  DrawUtil.drawColoredString(graphics, GameData.itemInfo[kind][0], 35 + (70 - GameData.itemInfo[kind][0].length() * GameData.cjkCharWidth >> 1) + 32, 153, 13079144, 12846855, 0);
                  DrawUtil.drawScrollableText(graphics, GameData.itemInfo[kind][1], GameData.panelCharsPerLine, 199, 3, true);
               }
            }

            if(!this.itemActionOpen) {
               this.drawArrows(graphics, arrows, 14 + this.inventoryCursor % 3 * 19 - 7 + 32, 35 + this.inventoryCursor / 3 * 19 + 2 + 56, offset);
            } else {
               this.drawArrows(graphics, arrows, 14 + this.inventoryCursor % 3 * 19 - 7 + 32, 35 + this.inventoryCursor / 3 * 19 + 2 + 56, 3);
               this.drawActionMenu(graphics, offset, this.actionType);
            }
         } else if(this.inventoryCursor > 26) {
            for(int i = 21; i < size && i < 30; ++i) {
               Equipment item;
               (item = (Equipment)this.inventory.elementAt(i)).draw(graphics, digits, icons[DrawUtil.itemIconIndex(item.kind)], 14 + i % 3 * 19 + 32, 35 + (i - 21) / 3 * 19 + 56, true);
               if(i == this.inventoryCursor) {
                  byte kind = item.kind;
                  item.drawDefense(graphics);
                  item.draw(graphics, digits, icons[DrawUtil.itemIconIndex(kind)], 43, 154, false);
                  DrawUtil.drawColoredString(graphics, GameData.itemInfo[kind][0], 35 + (70 - GameData.itemInfo[kind][0].length() * GameData.cjkCharWidth >> 1) + 32, 153, 13079144, 12846855, 0);
                  DrawUtil.drawScrollableText(graphics, GameData.itemInfo[kind][1], GameData.panelCharsPerLine, 199, 3, true);
               }
            }

            if(!this.itemActionOpen) {
               this.drawArrows(graphics, arrows, 14 + this.inventoryCursor % 3 * 19 - 7 + 32, 35 + (this.inventoryCursor - 21) / 3 * 19 + 2 + 56, offset);
            } else {
               this.drawArrows(graphics, arrows, 14 + this.inventoryCursor % 3 * 19 - 7 + 32, 35 + (this.inventoryCursor - 21) / 3 * 19 + 2 + 56, 3);
               this.drawActionMenu(graphics, offset, this.actionType);
            }
         } else {
            // Example: cursor 13 gives (10 / 3) * 3 = 9, so items 9 to 17 are shown with the
            // cursor in the middle row.
            int first = (this.inventoryCursor - 3) / 3 * 3;

            for(int i = first; i < size && i < first + 9; ++i) {
               Equipment item;
               (item = (Equipment)this.inventory.elementAt(i)).draw(graphics, digits, icons[DrawUtil.itemIconIndex(item.kind)], 14 + i % 3 * 19 + 32, 35 + (i - first) / 3 * 19 + 56, true);
               if(i == this.inventoryCursor) {
                  byte kind = item.kind;
                  item.drawDefense(graphics);
                  item.draw(graphics, digits, icons[DrawUtil.itemIconIndex(kind)], 43, 154, false);
                  DrawUtil.drawColoredString(graphics, GameData.itemInfo[kind][0], 35 + (70 - GameData.itemInfo[kind][0].length() * GameData.cjkCharWidth >> 1) + 32, 153, 13079144, 12846855, 0);
                  DrawUtil.drawScrollableText(graphics, GameData.itemInfo[kind][1], GameData.panelCharsPerLine, 199, 3, true);
               }
            }

            if(!this.itemActionOpen) {
               this.drawArrows(graphics, arrows, 14 + this.inventoryCursor % 3 * 19 - 7 + 32, 35 + (this.inventoryCursor - first) / 3 * 19 + 2 + 56, offset);
            } else {
               this.drawArrows(graphics, arrows, 14 + this.inventoryCursor % 3 * 19 - 7 + 32, 35 + (this.inventoryCursor - first) / 3 * 19 + 2 + 56, 3);
               this.drawActionMenu(graphics, offset, this.actionType);
            }
         }
      }

      // Slots 0 to 2 are drawn down a column at x 120. The quick-use slots follow at x 183, slot 4
      // above slot 3.
      for(int slot = 0; slot < 3; ++slot) {
         if(this.equipped[slot] != null) {
            this.equipped[slot].draw(graphics, digits, icons[DrawUtil.itemIconIndex(this.equipped[slot].kind)], 120, 34 + slot * 20 + 56, true);
         }
      }

      if(this.equipped[3] != null) {
         this.equipped[3].draw(graphics, digits, icons[DrawUtil.itemIconIndex(this.equipped[3].kind)], 183, 109, true);
      }

      if(this.equipped[4] != null) {
         this.equipped[4].draw(graphics, digits, icons[DrawUtil.itemIconIndex(this.equipped[4].kind)], 183, 89, true);
      }

      if(this.confirmOpen) {
         this.drawSellConfirm(graphics, true);
      }

   }

   /**
    * Input works in three layers, innermost first: the sell dialog, then the action menu, then
    * grid movement. Only the grid and the dialog call clearKeys; the menu clears just the key it
    * used.
    */
   public final void handleInventory() {
      if(this.confirmOpen) {
         if(this.game.keyDown) {
            ++this.confirmIndex;
            if(this.confirmIndex > 1) {
               this.confirmIndex = 0;
            }
         } else if(this.game.keyUp) {
            --this.confirmIndex;
            if(this.confirmIndex < 0) {
               this.confirmIndex = 1;
            }
         } else if(this.game.keyFire) {
            this.game.keyFire = false;
            Equipment item;
            byte kind;
            switch(this.confirmIndex) {
            case 0:
               item = (Equipment)this.inventory.elementAt(this.inventoryCursor);
               // An equipped item loses its bonus and its slot before leaving the inventory.
               if(item.selected) {
                  this.changeEquipBonus(item.kind, false);
                  this.equipped[item.getCategory()] = null;
               }

               this.inventory.removeElementAt(this.inventoryCursor);
               // Kinds below 16 sell for 1 gold. Others sell for a fifth of itemPrices[kind].
               if((kind = item.kind) < 16) {
                  this.addGold(1);
                  this.resetMenus();
                  break;
               }

               this.addGold(GameData.itemPrices[kind] / 5);
               this.resetMenus();
               break;
            case 1:
               this.resetMenus();
               break;
            default:
               break;
            }
         }

         this.game.clearKeys();
      } else {
         int count;
         // actionType 0 is the equip, back and sell menu; actionType 1 is the open and back menu
         // for chests.
         if(this.itemActionOpen) {
            switch(this.actionType) {
            case 0:
               if(this.game.keyDown) {
                  this.game.keyDown = false;
                  ++this.actionIndex;
                  if(this.actionIndex > 2) {
                     this.actionIndex = 0;
                  }
               } else if(this.game.keyUp) {
                  this.game.keyUp = false;
                  --this.actionIndex;
                  if(this.actionIndex < 0) {
                     this.actionIndex = 2;
                  }
               } else if(this.game.keyFire) {
                  this.game.keyFire = false;
                  Equipment item;
                  int category;
                  switch(this.actionIndex) {
                  case 0:
                     // Any item already in the same category slot is unequipped and loses its
                     // bonus first. Re-equipping the same item removes and re-adds its bonus with
                     // no net change.
                     category = (item = (Equipment)this.inventory.elementAt(this.inventoryCursor)).getCategory();
                     if(this.equipped[category] != null) {
                        this.changeEquipBonus(this.equipped[category].kind, false);
                        this.equipped[category].selected = false;
                        this.equipped[category] = null;
                     }

                     this.equipped[category] = item;
                     item.selected = true;
                     this.changeEquipBonus(this.equipped[category].kind, true);
                  // After equipping, control falls through to back so the menus close.
                  case 1:
                     this.resetMenus();
                     return;
                  case 2:
                     this.confirmOpen = true;
                     return;
                  default:
                     return;
                  }
               }
               return;
            case 1:
               if(this.game.keyDown) {
                  this.game.keyDown = false;
                  ++this.actionIndex;
                  if(this.actionIndex > 1) {
                     this.actionIndex = 0;
                  }
               } else if(this.game.keyUp) {
                  this.game.keyUp = false;
                  --this.actionIndex;
                  if(this.actionIndex < 0) {
                     this.actionIndex = 1;
                  }
               } else if(this.game.keyFire) {
                  this.game.keyFire = false;
                  switch(this.actionIndex) {
                  case 0:
                     // Opening a chest needs a key item of kind 15. It uses one key and one chest,
                     // then rolls an outcome. Outcome 5, level 60, is possible only with luck of
                     // at least 20 and a level below 60, because otherwise count drops to 5.
                     // recalcStats then applies any attribute gain.
                     if(this.hasKey()) {
                        this.removeKey();
                        this.changeChestCount(false);
                        count = 6;
                        if(this.luck < 20) {
                           count = 5;
                        }

                        if(this.heroLevel >= 60) {
                           count = 5;
                        }

                        switch(DrawUtil.randomInt(count, true)) {
                        case 0:
                           this.game.showMessage("获得补血，补魔道具各四十个");
                           this.addItem(new Equipment(0), 40);
                           this.addItem(new Equipment(3), 40);
                           break;
                        case 1:
                           this.game.showMessage("力量永久提升5点");
                           this.strength += 5;
                           break;
                        case 2:
                           this.game.showMessage("智慧永久提升7点");
                           this.wisdom += 7;
                           break;
                        case 3:
                           this.game.showMessage("灵活永久提升9点");
                           this.agility += 9;
                           break;
                        case 4:
                           this.game.showMessage("得到五千银两");
                           this.addGold(5000);
                           break;
                        case 5:
                           this.game.showMessage("主角等级提升至60级");
                           this.heroLevel = 60;
                           this.nextExp = this.expForLevel(this.heroLevel + 1);
                        }

                        this.recalcStats();
                        this.resetMenus();
                        return;
                     }

                     this.game.showMessage("开乾坤盒需金钥匙，可在寿仙处获得");
                     return;
                  case 1:
                     this.resetMenus();
                  }
               }
               return;
            default:
               this.game.clearKeys();
            }
         }

         if((count = this.inventory.size()) > 0) {
            if(this.game.keyDown) {
               DrawUtil.resetScroll();
               // Down from the last row wraps to the top of the same column: 28 + 3 exceeds 29,
               // and 28 % 3 = 1. Up from 1 gives 1 + 27 = 28.
               this.inventoryCursor = this.inventoryCursor + 3 > 29?this.inventoryCursor % 3:this.inventoryCursor + 3;
            } else if(this.game.keyUp) {
               DrawUtil.resetScroll();
               this.inventoryCursor = this.inventoryCursor - 3 < 0?this.inventoryCursor + 30 - 3:this.inventoryCursor - 3;
            } else if(this.game.keyRight) {
               DrawUtil.resetScroll();
               ++this.inventoryCursor;
               if(this.inventoryCursor % 3 == 0) {
                  this.inventoryCursor -= 3;
               }
            } else if(this.game.keyLeft) {
               DrawUtil.resetScroll();
               --this.inventoryCursor;
               // Java keeps the sign in %, so left from 0 gives -1 % 3 = -1; the < 0 test is
               // needed to wrap it to 2.
               if(this.inventoryCursor % 3 == 2 || this.inventoryCursor < 0) {
                  this.inventoryCursor += 3;
               }
            } else if(this.game.keyFire && this.inventoryCursor < count) {
               Equipment selectedItem;
               if((selectedItem = (Equipment)this.inventory.elementAt(this.inventoryCursor)).kind == 15) {
                  return;
               }

               if(selectedItem.kind == 9) {
                  this.actionType = 1;
               } else {
                  this.actionType = 0;
               }

               this.itemActionOpen = true;
            }
         }

         this.game.clearKeys();
      }

   }

   /**
    * A full inventory of 30 drops the item silently. count is the stack size.
    */
   public final void addItem(Equipment item, int count) {
      if(this.inventory.size() > 29) {
         return;
      }
      this.inventory.addElement(item);  //添加掉落物
      item.setCount(count);
   }

   /**
    * Changes the first stack of kind 9 by one; a stack that reaches zero is removed. With no stack
    * present a new stack of 1 is added, which addItem skips when 30 entries already exist.
    */
   private void changeChestCount(boolean add) {  //添加乾坤盒+1  or 使用乾坤盒后-1
      int size = this.inventory.size();
      Equipment item = null;

      for(int i = 0; i < size; ++i) {
         if((item = (Equipment)this.inventory.elementAt(i)).kind == 9) {
            if(add) {
               item.setCount(item.count + 1);
               return;
            }

            item.setCount(item.count - 1);
            if(item.count == 0) {
               this.inventory.removeElementAt(i);
            }
            return;
         }
      }

      this.addItem(new Equipment(9), 1);
   }

   /**
    * hasKey and removeKey look only for the first entry of kind 15, and removeKey drops that entry
    * whole.
    */
   private boolean hasKey() {
      int size = this.inventory.size();

      for(int i = 0; i < size; ++i) {
         if(((Equipment)this.inventory.elementAt(i)).kind == 15) {
            return true;
         }
      }

      return false;
   }

   private void removeKey() {
      int size = this.inventory.size();

      for(int i = 0; i < size; ++i) {
         if(((Equipment)this.inventory.elementAt(i)).kind == 15) {
            this.inventory.removeElementAt(i);
            return;
         }
      }

   }

   public final boolean isInventoryFull() {
      return this.inventory.size() >= 30;
   }

   public final int getBottom() {
      return this.posY + this.height;
   }

   /**
    * Cubic curve: level 2 needs 108 and level 10 needs 1100.
    */
   public final int expForLevel(int level) {
      return 100 + level * level * level;
   }

   /**
    * Adds a signed amount and clamps the result to 0..maxMagic; addHp does the same for hp.
    */
   public final void addMagic(int amount) {
      this.magic += amount;
      if(this.magic < 0) {
         this.magic = 0;
         return;
      }

      if(this.magic > this.maxMagic) {
         this.magic = this.maxMagic;
      }

   }

   public final void addHp(int amount) {
      this.hp += amount;
      if(this.hp < 0) {
         this.hp = 0;
         return;
      }

      if(this.hp > this.maxHp) {
         this.hp = this.maxHp;
      }

   }

   /**
    * No damage while eventsEnabled is off or while invulnerableTime, set by reset(), runs.
    * Example: attack 200, defense 20, equipDefense 10, enemy level 10, hero level 8 gives
    * levelFactor 2 + 4 = 6, then (180 >> 3) = 22 plus 190/48 = 3 times 6 = 18, plus a random
    * part from attack/50.
    */
   public final void computeDamage(int attack, int enemyLevel) {
      if(game.eventsEnabled && this.invulnerableTime == 0) {
         int levelFactor = enemyLevel / 5 + (enemyLevel - this.heroLevel) * 2;
         int value = (attack - this.defense >> 3) + (attack - this.equipDefense) / 48 * (levelFactor < 1?1:levelFactor) + DrawUtil.randomInt(attack / 50, false);
         // A negative result becomes 1, while a result of exactly 0 stays 0.
         if(value < 0) {
            value = 1;
         }

         // Capping at hp means hp -= damage in takeHit lands on exactly zero at worst.
         if(value > this.hp) {
            this.damage = this.hp;
            return;
         }

         this.damage = value;
      } else {
         this.damage = 0;
      }

   }

   /**
    * The floating number starts only for a positive hit, so blocked or zero damage shows nothing.
    */
   public final void startHitEffect() {
      if(this.damage <= 0) {
         return;
      }

      this.hitFrame = 8;
   }

   /**
    * Levels up only when exp equals nextExp, which gainExp guarantees by clamping. It refills hp
    * and magic to the current maxima, which this method does not recalculate. At level 99 nothing
    * happens and exp stays at nextExp.
    */
   public final void checkLevelUp() {
      if(this.exp != this.nextExp) {
         return;
      }

      if(this.heroLevel < 99) {
         ++this.levelUps;
         ++this.heroLevel;
         this.hp = this.maxHp;
         this.magic = this.maxMagic;
         this.game.showPopup("升级");
         this.exp = 0;
         this.nextExp = this.expForLevel(this.heroLevel + 1);
         return;
      }

   }

   /**
    * Surplus exp is discarded. Example: exp 100 of 108 plus 50 clamps to 108, levels up, and
    * leaves exp 0.
    */
   public final void gainExp(int amount) {
      if(this.game.storyMode) {
         return;
      }

      if(this.exp + amount >= this.nextExp) {
         this.exp = this.nextExp;
      } else {
         this.exp += amount;
      }

      this.checkLevelUp();
   }

   /**
    * Sets the animation and first frame for each state. Normal attack starts at direction * 3 and
    * the close burst at direction * 8. States 6, 7 and 8 also start the 30-frame cooldowns for
    * shield, flame and sprint.
    */
   public final void setState(byte newState) {
      this.state = newState;
      switch(newState) {
      case 0:
         this.setAnimation(0);
         this.frameIndex = this.direction << 2;
         return;
      case 1:
         this.setAnimation(2);
         this.frameIndex = this.direction * 3;
         return;
      case 2:
      case 10:
      case 11:
      case 12:
         this.frameIndex = 0;
         this.setAnimation(3);
         return;
      case 3:
         this.recoverTimer = 2;
         return;
      case 5:
         this.frameIndex = 0;
         this.setAnimation(5);
         return;
      case 6:
         this.setAnimation(6);
         this.frameIndex = this.direction * 8;
         this.shieldTime = 30;
         return;
      case 7:
         this.setAnimation(2);
         this.frameIndex = this.direction * 3;
         this.flameTime = 30;
         return;
      case 8:
         this.setAnimation(2);
         this.frameIndex = this.direction * 3;
         this.sprintTime = 30;
      default:
      }
   }

   /**
    * Caps at 99999 and returns true. A change that would leave gold negative is undone and returns
    * false. Example: 30 + -50 goes back to 30 and gives false.
    */
   public final boolean addGold(int amount) {
      this.gold += amount;
      if(this.gold > 99999) {
         this.gold = 99999;
         return true;
      }

      if(this.gold < 0) {
         this.gold -= amount;
         return false;
      }

      return true;
   }

   /**
    * A dodge roll based on skills[0] grade avoids the hit entirely. Otherwise the hero blinks for
    * 4 frames and loses computeDamage's value. At hp 0 or below, stage 18 opens in hard mode and
    * stage 13 otherwise.
    */
   public final void takeHit(int attack, int enemyLevel) {
      if(DrawUtil.chance(this.skills[0].grade)) {
         this.game.showPopup("闪避");
      } else {
         this.recoverTimer = 4;
         this.computeDamage(attack, enemyLevel);
         this.hp -= this.damage;
         if(this.hp <= 0) {
            this.setState((byte)0);
            if(this.game.hardMode) {
               this.game.enterStage(18);
               return;
            }

            this.game.enterStage(13);
         } else {
            this.startHitEffect();
         }

      }
   }

   /**
    * invulnerableTime 20 blocks damage in computeDamage. It counts down in paint only while
    * game.state is 2.
    */
   public final void reset() {
      this.hp = this.maxHp;
      this.magic = this.maxMagic;
      this.state = 0;
      this.invulnerableTime = 20;
   }

   /**
    * Blinking comes from drawing only on even recoverTimer values; from 4 it draws, skips, draws,
    * skips. The timer, auraBonus and invulnerableTime all count down here, so their lengths are
    * measured in paint calls.
    */
   public final void paint(Graphics graphics, MapScene scene) {
      int camX = scene.cameraX;
      int camY = scene.cameraY;
      if(this.recoverTimer % 2 == 0) {
         this.drawSprite(graphics, this.posX - camX, this.posY - camY);
      }

      if(this.recoverTimer > 0) {
         --this.recoverTimer;
      }

      if(this.auraBonus > 0) {
         --this.auraBonus;
      }

      // The charge bar appears once the charge passes 3.
      if(this.actionTimer > 3) {
         this.drawChargeBar(graphics, scene);
      }

      if(this.hitFrame > 0) {
         this.paintDamageNumber(graphics, scene, this.damage);
      }

      // Tutorial key hints appear above the head at the listed progress steps before 177. They
      // flash by swapping the two colours when animFrame crosses 3.
      if(this.game.progressSteps[0] < 177) {
         int hintX = this.posX - camX;
         int hintY = this.posY - camY - GameData.fontHeight;
         switch(this.game.progressSteps[0]) {
         case 17:
            if(this.game.animFrame < 3) {
               DrawUtil.drawColoredString(graphics, GameData.keyNames[0], hintX, hintY, 16768815, 12846855, 0);
            } else {
               DrawUtil.drawColoredString(graphics, GameData.keyNames[0], hintX, hintY, 12846855, 16768815, 0);
            }
            break;
         case 39:
         case 46:
            if(this.game.animFrame < 3) {
               DrawUtil.drawColoredString(graphics, GameData.keyNames[1], hintX - 10, hintY, 16768815, 12846855, 0);
            } else {
               DrawUtil.drawColoredString(graphics, GameData.keyNames[1], hintX - 10, hintY, 12846855, 16768815, 0);
            }
            break;
         case 59:
            if(this.game.animFrame < 3) {
               DrawUtil.drawColoredString(graphics, GameData.keyNames[2], hintX, hintY, 16768815, 12846855, 0);
            } else {
               DrawUtil.drawColoredString(graphics, GameData.keyNames[2], hintX, hintY, 12846855, 16768815, 0);
            }
            break;
         case 60:
            if(!this.game.fireHeld) {
               if(this.game.animFrame < 3) {
                  DrawUtil.drawColoredString(graphics, GameData.keyNames[3], hintX - 10, hintY, 16768815, 12846855, 0);
               } else {
                  DrawUtil.drawColoredString(graphics, GameData.keyNames[3], hintX - 10, hintY, 12846855, 16768815, 0);
               }
            }
            break;
         case 176:
            if(this.game.animFrame < 3) {
               DrawUtil.drawColoredString(graphics, GameData.keyNames[4], hintX, hintY, 16768815, 12846855, 0);
            } else {
               DrawUtil.drawColoredString(graphics, GameData.keyNames[4], hintX, hintY, 12846855, 16768815, 0);
            }
         }
      }

      if(this.game.speakerId == 0) {
         DrawUtil.drawTalkIcon(graphics, this.posX - camX, this.posY - camY - 15);
      }

      // Immunity counts down only while game.state is 2, so time spent in other states does not
      // use it up.
      if(this.invulnerableTime > 0 && this.game.state == 2) {
         --this.invulnerableTime;
      }

   }

   /**
    * A 22 by 4 black frame with a white fill actionTimer pixels wide; a charge of 20 nearly fills
    * it.
    */
   public final void drawChargeBar(Graphics graphics, MapScene scene) {
      int screenX = this.posX - scene.cameraX;
      int screenY = this.posY - scene.cameraY;
      graphics.setColor(0);
      graphics.fillRect(screenX, screenY - 10, 22, 4);
      graphics.setColor(-1);
      graphics.fillRect(screenX + 1, screenY - 9, this.actionTimer, 2);
   }

   /**
    * Adds to one soul counter and caps it at 999. There is no lower clamp.
    */
   public final void addPotion(int type, int amount) {
      this.potions[type] += amount;
      if(this.potions[type] > 999) {
         this.potions[type] = 999;
      }

   }

   /**
    * Writes the hero as one record in store "bx2", created if missing. The order is 24 ints of
    * position and stats, 12 skill grades, the inventory count and entries, a quest flag with id,
    * title and text, then luck. loadGame reads the fields back in exactly this order.
    */
   public final void saveGame() {
      RecordStore store = null;
      ByteArrayOutputStream bytes = null;
      DataOutputStream out = null;

      try {
         store = RecordStore.openRecordStore("bx2", true);
         bytes = new ByteArrayOutputStream();
         out = new DataOutputStream(bytes);
         out.writeInt(this.posX);
         out.writeInt(this.posY);
         out.writeInt(this.direction);
         out.writeInt(this.frameIndex);
         out.writeInt(this.heroLevel);
         out.writeInt(this.hp);
         out.writeInt(this.maxHp);
         out.writeInt(this.magic);
         out.writeInt(this.maxMagic);
         out.writeInt(this.attackPower);
         out.writeInt(this.skillPower);
         out.writeInt(this.defense);
         out.writeInt(this.equipDefense);
         out.writeInt(this.equipHit);
         out.writeInt(this.exp);
         out.writeInt(this.strength);
         out.writeInt(this.vitality);
         out.writeInt(this.agility);
         out.writeInt(this.wisdom);
         out.writeInt(this.gold);
         out.writeInt(this.levelUps);
         out.writeInt(this.potions[0]);
         out.writeInt(this.potions[1]);
         out.writeInt(this.potions[2]);

         for(int i = 0; i < this.skills.length; ++i) {
            out.writeInt(this.skills[i].grade);
         }

         int size = this.inventory.size();
         out.writeInt(size);
         Equipment item = null;

         // Each inventory entry is written as kind, count and the equipped
         // flag, in that order.
         for(int i = 0; i < size; ++i) {
            item = (Equipment)this.inventory.elementAt(i);
            out.writeInt(item.kind);
            out.writeInt(item.count);
            out.writeBoolean(item.selected);
         }

         if(this.quest != null) {
            out.writeBoolean(true);
            out.writeInt(this.quest.id);
            out.writeUTF(this.quest.title);
            out.writeUTF(this.quest.text);
         } else {
            out.writeBoolean(false);
         }

         out.writeInt(this.luck);
         byte[] data = bytes.toByteArray();
         // With fewer than 3 records a new record is appended; otherwise record id 3 is
         // overwritten. loadGame reads id 3.
         if(store.getNumRecords() < 3) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(3, data, 0, data.length);
         }

         bytes.close();
         out.close();
         store.closeRecordStore();
         this.game.showMessage("保存成功");
      } catch (Exception e) {
         System.out.println("save hero rms error");
         this.game.showMessage("保存失败");
         DrawUtil.closeStore(store);
      }

   }

   /**
    * Restores the hero from record 3 when load is true; an empty store leaves init's defaults.
    * prevX and prevY are set too, so the first restorePosition does not send the hero back to the
    * spawn point.
    */
   private void loadGame(boolean load) {
      if(load) {
         RecordStore store = null;
         ByteArrayInputStream bytes = null;
         DataInputStream in = null;

         try {
            store = RecordStore.openRecordStore("bx2", true);
            if(store.getNumRecords() == 0) {
               store.closeRecordStore();
               return;
            } else {
               byte[] data = store.getRecord(3);
               bytes = new ByteArrayInputStream(data);
               in = new DataInputStream(bytes);
               this.prevX = this.posX = in.readInt();
               this.prevY = this.posY = in.readInt();
               this.active = true;
               // setState(0) runs before direction and frameIndex are read, and both are then
               // replaced by the saved values.
               this.setState((byte)0);
               this.direction = in.readInt();
               this.frameIndex = in.readInt();
               this.heroLevel = in.readInt();
               this.hp = in.readInt();
               this.maxHp = in.readInt();
               this.magic = in.readInt();
               this.maxMagic = in.readInt();
               this.attackPower = in.readInt();
               this.skillPower = in.readInt();
               this.defense = in.readInt();
               this.equipDefense = in.readInt();
               this.equipHit = in.readInt();
               this.exp = in.readInt();
               // nextExp is not stored and is rebuilt from the loaded level.
               this.nextExp = this.expForLevel(this.heroLevel + 1);
               this.strength = in.readInt();
               this.vitality = in.readInt();
               this.agility = in.readInt();
               this.wisdom = in.readInt();
               this.gold = in.readInt();
               this.levelUps = in.readInt();
               this.potions[0] = in.readInt();
               this.potions[1] = in.readInt();
               this.potions[2] = in.readInt();

               for(int i = 0; i < this.skills.length; ++i) {
                  this.skills[i].setGrade(in.readInt());
               }

               int count = in.readInt();
               Equipment item = null;

               for(int i = 0; i < count; ++i) {
                  (item = new Equipment(in.readInt())).setCount(in.readInt());
                  item.selected = in.readBoolean();
                  this.inventory.addElement(item);
                  // Equipped slots are rebuilt from each entry's saved selected flag by category,
                  // sharing the object with the inventory. The bonuses come back through the
                  // stored equipDefense and equipHit.
                  if(item.selected) {
                     this.equipped[item.getCategory()] = item;
                  }
               }

               if(in.readBoolean()) {
                  this.quest = new Dialog(in.readInt(), in.readUTF(), in.readUTF());
               }

               this.luck = in.readInt();
               bytes.close();
               in.close();
               store.closeRecordStore();
            }
         } catch (Exception e) {
            System.out.println("load hero rms error");
            DrawUtil.closeStore(store);
         }

      }
   }
}
