/*
 * Moves non-player characters placed on a 16 px tile grid. While MainGameCanvas.storyMode is on,
 * update() runs cutscenes: each typeId reacts to the current value of
 * MainGameCanvas.progressSteps, and some cases advance that shared counter to move the whole scene
 * forward. Outside story mode most types wander, picking a random direction, moving by speed, and
 * then resolving collisions with the hero, the tiles and the objects, and finally keeping inside
 * the scene. frameIndex works in groups of four per facing: 0-3 up, 4-7 down, 8-11 left and 12-15
 * right. paint() draws relative to the scene camera and adds a talk icon for the current speaker.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MovingSprite extends Sprite2 {
    /**
     * Pixels moved per update while wandering, and by type 3 during story step 106; it is fixed at
     * construction.
     */
    private int speed;

    /**
     * col and row are tile coordinates; shifting left by 4 turns them into pixels, so col 3 gives
     * x 48. prevX and prevY start equal to the position so that a restore before any move stays in
     * place.
     */
    public MovingSprite(String spritePath, Image image, int col, int row, int width, int height, int startFrame, int eventId) {
        super(spritePath, image);
        this.prevX = col << 4;
        this.posX = col << 4;
        this.prevY = row << 4;
        this.posY = row << 4;
        this.width = width;
        this.height = height;
        this.speed = DrawUtil.randomInt(1, true) + 1;
        this.typeId = eventId;
        this.direction = DrawUtil.randomInt(4, true);
        this.idleTimer = DrawUtil.randomInt(20, true);
        this.frameIndex = startFrame;

        // Types 1 and 2 start inactive when progressSteps[1] is already 168, and type 9 when
        // progressSteps[0] is 89. Story steps 170 (types 1 and 2) and 171-172 (type 9) set active
        // back to true.
        switch (eventId) {
            case 1:
            case 2:
                if (MainGameCanvas.progressSteps[1] == 168) {
                    this.active = false;
                }
                break;
            case 9:
                if (MainGameCanvas.progressSteps[0] == 89) {
                    this.active = false;
                }
                break;
        }
    }

    public final void update(MapScene scene, Hero player, Vector objects, Vector npcs, TileMap tileMap) {
        // A dead sprite skips all updates and is not painted, and nothing in this class sets alive
        // back to true.
        if (!this.alive) {
            return;
        }

        // 类型 21：只播放动画
        if (this.typeId == 21) {
            // 每三帧推进一次动画帧
            if (MainGameCanvas.animFrame % 3 == 0) {
                // With animFrame counting frames, the animation advances on one frame in three.
                this.frameIndex++;
            }

            // 剧情模式下的动画行为
            if (MainGameCanvas.storyMode) {
                // In story mode, step 128 is handled only once: the sprite bumps progressSteps[1]
                // to 129 on its first update there. Steps 129-133 then loop frames 2-7 until
                // something else advances the step. Any other step holds frames 0-1.
                switch (MainGameCanvas.progressSteps[1]) {
                    case 128:
                        if (this.frameIndex > 7) {
                            this.frameIndex = 2;
                        }
                        MainGameCanvas.progressSteps[1]++;
                        break;
                    case 129:
                    case 130:
                    case 131:
                    case 132:
                    case 133:
                        if (this.frameIndex > 7) {
                            this.frameIndex = 2;
                        }
                        break;
                    default:
                        if (this.frameIndex > 1) {
                            this.frameIndex = 0;
                        }
                        break;
                }
            } else {
                // 非剧情模式下的普通动画循环
                if (this.frameIndex > 7) {
                    this.frameIndex = 2;
                }
            }
            return; // 类型 21 更新结束
        }

        // ↓ 下面是其他角色的动画逻辑
        if (MainGameCanvas.storyMode) {
            // Types with no case here do nothing at all in story mode, because the return at the
            // end skips the wandering code.
            switch (this.typeId) {
                case 1:
                    // 检查进度索引 1
                    if (MainGameCanvas.progressSteps[1] > 0) {
                        // 处理不同进度位置下的行为
                        switch (MainGameCanvas.progressSteps[1]) {
                            // Steps 10 and 24 walk right at 2 px per update using the frames
                            // 12-15. The wrap increments before testing: from 3 the frame is
                            // clamped to 12 and becomes 13, and from 15 it becomes 16, which wraps
                            // to 12. Passing x 64 kills the sprite and advances progressSteps[1];
                            // type 2 dies at the same point without advancing, so type 1 is the
                            // one that ends these steps.
                            case 10:
                            case 24:
                                // 处理 frameIndex，如果小于 12 则置为 12
                                if (this.frameIndex < 12) {
                                    this.frameIndex = 12;
                                }
                                // 递增 frameIndex，如果大于 15，则重置为 12
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;

                                // 更新位置
                                this.posX += 2;

                                // 离开屏幕后移除并改变进度
                                if (this.posX > 64) {
                                    this.alive = false;
                                    MainGameCanvas.progressSteps[1]++;
                                }
                                break;
                            // There is no clamp here, so a frame below 12 counts up through the
                            // lower groups first; from 5 it shows 6, 7 and so on until it wraps
                            // after 15. There is no end condition either, so the walk lasts until
                            // another part of the program changes the step.
                            case 26:
                                this.posX += 2;
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                break;
                            case 27:
                                this.frameIndex = 1;
                                break;
                            case 40:
                                this.posX += 2;
                                // 处理 frameIndex，如果小于 12 则置为 12
                                if (this.frameIndex < 12) {
                                    this.frameIndex = 12;
                                }
                                // 递增 frameIndex，如果大于 15，则重置为 12
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;

                                // 离开屏幕后移除，并将进度加一
                                if (this.posX > 176) {
                                    this.alive = false;
                                    MainGameCanvas.progressSteps[1]++;
                                }
                                break;
                            // The effect is restarted on every update while the step holds,
                            // because the step is never advanced here.
                            case 80:
                            case 84:
                                startEffect(1);
                                break;
                            case 106:
                            case 123:
                                this.posX += 2;
                                if (this.frameIndex < 12) {
                                    this.frameIndex = 12;
                                }
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                if (this.posX > 144) {
                                    this.alive = false;
                                    MainGameCanvas.progressSteps[1]++;
                                }
                                break;
                            // Moves left at 4 px per update with frames 8-11, and dies below x 32
                            // without changing the step.
                            case 167:
                                // Move the sprite left (posX decreases)
                                this.posX -= 4;

                                // Ensure frameIndex starts at 8 and resets after reaching 11
                                if (this.frameIndex < 8) {
                                    this.frameIndex = 8;
                                }
                                this.frameIndex = (++this.frameIndex > 11) ? 8 : this.frameIndex;

                                // If the sprite reaches the left boundary, deactivate it
                                if (this.posX < 32) {
                                    this.alive = false;
                                }
                                break;
                            // Reveals the sprite hidden by the constructor's step-168 check and
                            // walks it left. Below x 128 it faces right with frame 12 and moves
                            // the step to 171, so it stops after that update.
                            case 170:
                                this.active = true;
                                this.posX -= 4;

                                this.frameIndex = (++this.frameIndex > 11) ? 8 : this.frameIndex;

                                if (this.posX < 128) {
                                    this.frameIndex = 12;
                                    MainGameCanvas.progressSteps[1]++;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // 处理不同进度位置下的行为
                    else {
                        // progressSteps[0] drives this sprite only while progressSteps[1] is not
                        // positive, so the two counters act as separate scripts.
                        switch (MainGameCanvas.progressSteps[0]) {
                            case 0:
                            case 27:
                                // 递增 frameIndex，如果大于 15，则重置为 12
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                // 移动 sprite
                                this.posX += 2;
                                break;
                            case 26:
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                this.posX += 2;
                                this.posY += 2;

                                // 离开屏幕后移除
                                if (this.posX > 48) {
                                    this.alive = false;
                                }
                                break;
                            // Type 1 walking past x 240 is what advances step 77; type 2 only
                            // walks beside it. Step 83 works the same way on the way back, ending
                            // below x 80.
                            case 77:
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                this.posX += 4;
                                if (this.posX > 240) {
                                    MainGameCanvas.progressSteps[0]++;
                                }
                                break;
                            case 83:
                                this.posX -= 4;
                                // 递增 frameIndex，如果大于 11，则重置为 8
                                this.frameIndex = (++this.frameIndex > 11) ? 8 : this.frameIndex;
                                if (this.posX < 80) {
                                    MainGameCanvas.progressSteps[0]++;
                                }
                                break;
                            // Both steps start effect 0 and advance once. Only 124 leads into 125,
                            // which holds until getEffectTimer(0) reaches 0; 161 goes straight to
                            // 162.
                            case 124:
                            case 161:
                                // 启动特效
                                startEffect(0);
                                MainGameCanvas.progressSteps[0]++;
                                break;
                            case 125:
                                // 等待特效，特效结束后开启下一步剧情
                                if (getEffectTimer(0) == 0) {
                                    MainGameCanvas.progressSteps[0]++;
                                }
                                break;
                            case 128:
                                startEffect(3);
                                MainGameCanvas.progressSteps[0]++;
                                break;
                            // Each update advances the step, so four updates move by +6, -6, +6
                            // and -6 (even steps down, odd steps up). That is a short shake that
                            // ends where it began, at step 140.
                            case 136:
                            case 137:
                            case 138:
                            case 139:
                                if (MainGameCanvas.progressSteps[0] % 2 == 0) {
                                    this.posY += 6;
                                } else {
                                    this.posY -= 6;
                                }
                                MainGameCanvas.progressSteps[0]++;
                                break;
                            // Walks up 2 px and right 1 px per update. Once y is below 192 it
                            // advances to 209 and dies, and step 209 is also what removes type 2.
                            case 208:
                                this.posY -= 2;
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                this.posX++;
                                if (this.posY < 192) {
                                    MainGameCanvas.progressSteps[0]++;
                                    this.alive = false;
                                }
                                break;
                        }

                    }
                    break;
                case 2:
                    // 检查进度索引 1
                    if (MainGameCanvas.progressSteps[1] > 0) {
                        // 处理不同进度位置下的行为
                        switch (MainGameCanvas.progressSteps[1]) {
                            case 10:
                            case 24:
                                // 处理 frameIndex，如果小于 12 则置为 12
                                if (this.frameIndex < 12) {
                                    this.frameIndex = 12;
                                }
                                // 递增 frameIndex，如果大于 15，则重置为 12
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;

                                // 更新位置
                                this.posX += 2;

                                // 离开屏幕后移除
                                if (this.posX > 64) {
                                    this.alive = false;
                                }
                                break;
                            case 26:
                                this.posX += 2;
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                break;
                            case 27:
                                this.frameIndex = 1;
                                break;
                            case 40:
                                // 处理 frameIndex，如果小于 12 则置为 12
                                if (this.frameIndex < 12) {
                                    this.frameIndex = 12;
                                }
                                // 递增 frameIndex，如果大于 15，则重置为 12
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;

                                this.posX += 2;

                                // 离开屏幕后移除
                                if (this.posX > 176) {
                                    this.alive = false;
                                }
                                break;
                            case 80:
                            case 84:
                                startEffect(1);
                                break;
                            case 106:
                            case 123:
                                this.posX += 2;
                                if (this.frameIndex < 12) {
                                    this.frameIndex = 12;
                                }
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                if (this.posX > 144) {
                                    this.alive = false;
                                }
                                break;
                            case 170:
                                this.active = true;
                                this.posX += 6;
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;

                                if (this.posX > 176) {
                                    this.frameIndex = 9;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // 处理不同进度位置下的行为
                    else {
                        switch (MainGameCanvas.progressSteps[0]) {
                            case 0:
                            case 27:
                                // 递增 frameIndex，如果大于 15，则重置为 12
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                // 移动 sprite
                                this.posX += 2;
                                break;
                            // Holds the right-facing frame 13 while the step stays at 1.
                            case 1:
                                this.frameIndex = 13;
                                break;
                            // In the same step 26, type 1 heads down-right while this type heads
                            // up-right. Only this type turns storyMode off, once it passes x 48.
                            case 26:
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                this.posX += 2;
                                this.posY -= 2;

                                // 离开屏幕后移除，并退出剧情模式
                                if (this.posX > 48) {
                                    this.alive = false;
                                    MainGameCanvas.storyMode = false;
                                }
                                break;
                            case 77:
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                this.posX += 4;
                                break;
                            case 83:
                                this.posX -= 4;
                                // 递增 frameIndex，如果大于 11，则重置为 8
                                this.frameIndex = (++this.frameIndex > 11) ? 8 : this.frameIndex;
                                break;
                            // Starts effect 1 once and advances the step; 100 goes to 101 and 110
                            // to 111.
                            case 100:
                            case 110:
                                // 启动特效
                                startEffect(1);
                                MainGameCanvas.progressSteps[0]++;
                                break;
                            // Walks right at 4 px per update, and passing x 240 advances the step.
                            case 112:
                                this.posX += 4;
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                if (this.posX > 240) {
                                    MainGameCanvas.progressSteps[0]++;
                                }
                                break;
                            case 129:
                                this.posX -= 4;
                                // 递增 frameIndex，如果大于 11，则重置为 8
                                this.frameIndex = (++this.frameIndex > 11) ? 8 : this.frameIndex;
                                break;
                            case 167:
                            case 168:
                                this.frameIndex = 13;
                                break;
                            // Lifts the sprite 32 px once. Step 190 drops it back by the same
                            // amount, so between 186 and 190 it is drawn raised.
                            case 186:
                                this.posY -= 32;
                                MainGameCanvas.progressSteps[0]++;
                                break;
                            case 190:
                                this.posY += 32;
                                // Adding 4 jumps to the same frame in the next facing group and
                                // wraps to 0 after 15: from 1 it shows 5, 9, 13 and then 0, which
                                // turns the sprite through all four facings. Steps 191-200 keep
                                // this turning going every update.
                                this.frameIndex = (this.frameIndex + 4 > 15) ? 0 : this.frameIndex + 4;
                                MainGameCanvas.progressSteps[0]++;
                                break;
                            case 191:
                            case 192:
                            case 193:
                            case 194:
                            case 195:
                            case 196:
                            case 197:
                            case 198:
                            case 199:
                            case 200:
                                this.frameIndex = (this.frameIndex + 4 > 15) ? 0 : this.frameIndex + 4;
                                break;
                            case 201:
                            case 202:
                                this.frameIndex = 1;
                                break;
                            // Rises 4 px per update with the frames 0-3, until type 1's step 208
                            // moves the counter to 209, which kills this sprite.
                            case 208:
                                this.posY -= 4;
                                this.frameIndex = (++this.frameIndex > 3) ? 0 : this.frameIndex;
                                break;
                            case 209:
                                this.alive = false;
                                break;
                        }

                    }
                    break;
                // Only progressSteps[1] is checked, with no test for a positive value as types 1,
                // 2 and 9 have. Each step ends by killing the sprite; only step 180 also turns
                // storyMode off.
                case 3:
                    // 处理特定状态和位置下的动画移动行为
                    switch (MainGameCanvas.progressSteps[1]) {
                        case 106:
                            // This is the only scripted move that uses the random speed, so how
                            // long step 106 lasts differs from sprite to sprite.
                            this.posX -= this.speed;
                            if (this.frameIndex < 8) {
                                this.frameIndex = 8;
                            }
                            this.frameIndex = (++this.frameIndex > 11) ? 8 : this.frameIndex;
                            if (this.posX < 144) {
                                this.alive = false;
                            }
                            break;
                        case 123:
                            this.posX += 2;
                            if (this.frameIndex < 12) {
                                this.frameIndex = 12;
                            }
                            this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                            if (this.posX > 144) {
                                this.alive = false;
                            }
                            break;
                        case 180:
                            if (this.frameIndex < 12) {
                                this.frameIndex = 12;
                            }
                            this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                            this.posX += 4;
                            if (this.posX > 144) {
                                this.alive = false;
                                MainGameCanvas.storyMode = false;
                            }
                            break;
                    }
                    break;
                // Both steps only kill this sprite once it is out of range; neither advances a
                // counter.
                case 4:
                    switch (MainGameCanvas.progressSteps[1]) {
                        case 167:
                            if (this.frameIndex < 12) {
                                this.frameIndex = 12;
                            }
                            this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                            this.posX += 2;
                            if (this.posX > 32) {
                                this.alive = false;
                            }
                            break;
                        case 180:
                            if (this.frameIndex < 8) {
                                this.frameIndex = 8;
                            }
                            this.frameIndex = (++this.frameIndex > 11) ? 8 : this.frameIndex;
                            this.posX -= 8;
                            if (this.posX < 144) {
                                this.alive = false;
                            }
                            break;
                    }
                    break;
                case 9:
                    // 处理不同进度位置下的行为
                    if (MainGameCanvas.progressSteps[1] > 0) {
                        switch (MainGameCanvas.progressSteps[1]) {
                            // Step 45 fixes frame 5 and restarts effect 1 on every update. Step 51
                            // runs right at 8 px per update, and step 52 removes the sprite.
                            case 45:
                                this.frameIndex = 5;
                                startEffect(1);
                                break;
                            case 51:
                                this.posX += 8;
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                break;
                            case 52:
                                this.alive = false;
                                break;
                        }
                    }
                    // 处理不同进度位置下的行为
                    else {
                        switch (MainGameCanvas.progressSteps[0]) {
                            // Reveals the sprite hidden by the constructor's step-89 check; it
                            // stays at its last position.
                            case 171:
                            case 172:
                                // 激活精灵
                                this.active = true;
                                break;
                            // The x test comes before the frame advance, so a sprite that dies on
                            // this update still has its frame advanced once.
                            case 199:
                            case 200:
                            case 201:
                            case 202:
                            case 203:
                                // 处理 frameIndex，如果小于 12 则置为 12
                                if (this.frameIndex < 12) {
                                    this.frameIndex = 12;
                                }
                                // 移动 sprite
                                this.posX += 8;
                                // 离开屏幕后移除
                                if (this.posX > 240) {
                                    this.alive = false;
                                }
                                // 递增 frameIndex，如果大于 15，则重置为 12
                                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                                break;
                            case 204:
                                // 移除精灵
                                this.alive = false;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Runs right at 6 px per update; passing x 240 kills the sprite and advances step
                // 17 to 18.
                case 10:
                    switch (MainGameCanvas.progressSteps[1]) {
                        case 17:
                            if (this.frameIndex < 12) {
                                this.frameIndex = 12;
                            }
                            this.posX += 6;
                            this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;

                            if (this.posX > 240) {
                                this.alive = false;
                                // 递增进度
                                MainGameCanvas.progressSteps[1]++;
                            }
                            break;
                    }
                    break;
            }
            // Because of this return, story mode never runs the wandering, collision or boundary
            // code below.
            return; // 剧情模式逻辑结束
        }

        // 非剧情模式
        switch (MainGameCanvas.progressSteps[0]) {
            case 17:
            case 34:
                if (this.posX > -20) {
                    this.posX -= 6;
                    this.frameIndex = (++this.frameIndex > 11) ? 8 : this.frameIndex;
                }
                break;
        }

        // Types 1-3 only play scripts and never wander, so they are skipped from here on.
        if (this.typeId == 1 || this.typeId == 2 || this.typeId == 3) {
            return; // 对这些角色不执行后续
        }

        // The current position is saved before the move so that engage can undo this update's step
        // with restorePosition.
        savePosition();

        // Directions 0-3 move up, down, left and right. Each case first forces the frame into its
        // facing group and then advances it with a wrap.
        switch (this.direction) {
            case 1:
                this.posY += this.speed;

                // A frame from another group resets to the group start before the increment, so a
                // sprite turning from frame 9 to direction 1 shows 5 on this update.
                if (this.frameIndex < 4 || this.frameIndex > 7) {
                    this.frameIndex = 4;
                }
                this.frameIndex = (++this.frameIndex > 7) ? 4 : this.frameIndex;
                break;

            case 2:
                this.posX -= this.speed;
                if (this.frameIndex < 8 || this.frameIndex > 11) {
                    this.frameIndex = 8;
                }
                this.frameIndex = (++this.frameIndex > 11) ? 8 : this.frameIndex;
                break;
            case 3:
                this.posX += this.speed;
                if (this.frameIndex < 12 || this.frameIndex > 15) {
                    this.frameIndex = 12;
                }
                this.frameIndex = (++this.frameIndex > 15) ? 12 : this.frameIndex;
                break;
            // Only the upper bound is tested because the frames of the up group begin at 0.
            case 0:
                this.posY -= this.speed;


                if (this.frameIndex > 3) {
                    this.frameIndex = 0;
                }
                this.frameIndex = (++this.frameIndex > 3) ? 0 : this.frameIndex;
                break;
        }

        // 随机方向逻辑
        if (this.idleTimer >= 0 && --this.idleTimer <= 0) {
            this.direction = DrawUtil.randomInt(4, true);
            this.idleTimer = DrawUtil.randomInt(20, true);
        }

        // 与主角碰撞
        engage(player);

        // 与地图元素碰撞
        blockedBy(tileMap);

        // 与道具互动
        hitsObjects(objects);

        // 边界约束
        keepInside(scene);
    }

    // 判断是否与主角碰撞
    public final void engage(Hero player) {
        // On overlap with the hero the sprite goes back to its position from before this update's
        // move and picks a new random direction; the hero is left unchanged.
        if (this.getBounds().intersects(player.getBounds())) {
            restorePosition();
            this.direction = DrawUtil.randomInt(4, true);
        }
    }

    /**
     * Draws nothing for dead sprites or sprites off screen; isOnScreen decides the second case
     * using the scene.
     */
    public final void paint(Graphics g, MapScene scene) {
        if (this.alive && isOnScreen(scene)) {
            // 绘制精灵
            int camX = scene.cameraX;
            int camY = scene.cameraY;

            // Subtracting the camera offset turns world pixels into screen pixels.
            drawSprite(g, this.posX - camX, this.posY - camY);


            // The match is by typeId, so every live, visible sprite of the speaker's type gets the
            // icon drawn 12 px above it.
            if (MainGameCanvas.speakerId == this.typeId) {
                DrawUtil.drawTalkIcon(g, this.posX - camX, this.posY - camY - 12);
            }


        }
    }

}
