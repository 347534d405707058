/*
 * A placed tower that chooses enemies within range, fires Bullets at them on a timer, animates
 * itself and runs timed upgrades. selectTargets() drops stale targets and, when none is left,
 * takes the nearest eligible enemy and then refills up to the level's target count. Upgrades run
 * on two clocks: updateUpgrade() counts ticks up to upgradeSpeeds[level] and then calls
 * finishUpgrade(), while paint() steps the upgrade animation by wall-clock time. Type 4 towers
 * never fire; they mark the shielded enemies they lose, and every other type skips marked enemies
 * when choosing. The game canvas and the sprite sheets are static and shared by every tower.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A placed tower: selectTargets() picks enemies, update() prunes them and fires one Bullet per
 * held target each interval, and level indexes the columns of levelData.stats.
 */
public final class Tower extends Sprite implements Updatable {

    //=======================================field===========================//
    /**
     * 塔的属性数据。
     */
    public TowerType levelData;
    /**
     *
     * 塔类型。
     */
    public int towerType;

    /**
     *
     * 游戏实例的引用。
     */
    private static GameCanvas game;

    /**
     *
     * 塔的所有精灵表。
     */
    private static SpriteSheet[] towerSprites;

    /**
     * 用于显示升级动画的精灵表。
     */
    private static SpriteSheet missileSprite;

    /**
     * 塔所攻击的目标列表。
     */
    private Layer targets;

    /**
     *
     * 塔攻击伤害。
     */
    private int damage;

    /**
     * 塔射击间隔
     */
    private int fireInterval;

    /**
     * 塔的射击范围
     */
    public int range;

    /**
     * 塔上次射击的时间。
     */
    private long lastFireTime;


    /**
     * 射击动画阶段：0 = 空闲，1 = 射击。
     */
    private int attackPhase;

    /**
     * 当前精灵帧。
     */
    private int spriteFrame;

    /**
     * 动画计数器。
     */
    private int animTick;

    /**
     * 塔的当前等级。
     */
    public int level;

    /**
     * 升级进度计数。
     */
    private int upgradeTicks;


    /**
     * 升级动画的当前帧。
     */
    private int missileFrame;

    /**
     * 升级开始标志。
     */
    public boolean upgrading;


    /**
     * 升级开始时间。
     */
    private long upgradeStartTime;

    /**
     * paint() cuts a 10x7 region at y = level * 7 from this image, so at level 2 it reads the
     * strip starting at y 14.
     */
    private static Image levelImage;

    /**
     * 每次升级的持续时间。
     */
    private static int[] upgradeSpeeds = {3, 4, 5, 6, 7};


    //=======================================method=========================//

    /**
     * Creates a new instance of Tower
     */
    public Tower(GameCanvas game, Rect bounds, TowerType levelData) {
        super(bounds);

        // Assigning through this still sets the static field, so every tower uses the canvas
        // passed to the newest one.
        this.game = game;

        this.levelData = levelData;

        // 加载资源
        if (towerSprites == null) {
            // The array is sized once from the number of tower types; loadResources fills each
            // slot lazily, the first time a tower of that type is built.
            towerSprites = new SpriteSheet[this.game.towerTypes.length];
        }

        // 设置炮塔参数
        towerType = levelData.kind;

        // 塔的统计数据
        damage = levelData.stats[0][0];
        // RATE is counted in units of 100 ms: a rate of 8 gives an 800 ms interval, which update()
        // compares with System.currentTimeMillis().
        fireInterval = levelData.stats[TowerType.RATE][0] * 100;
        range = levelData.stats[TowerType.RANGE][0];
//        默认朝东
        direction = 1;
        spriteFrame = frameFor(direction, attackPhase);

        // The list is built with the last entry of the target-count row, the count for the final
        // level, so it is not rebuilt when an upgrade raises the count.
        targets = new Layer(levelData.stats[TowerType.TARGET_ROW][levelData.stats[TowerType.TARGET_ROW].length - 1]);

        loadResources(towerType);
    }

    public final void paint(Graphics graphics) {
        if (towerSprites == null) {
            return;
        }

        // 未绘制超出屏幕边界
        if (bounds.x + bounds.width <= 0 || bounds.x > 240
                || bounds.y + bounds.height <= 0 || bounds.y > 320)
            return;

        // 4 号塔持续播放动画
        if (towerType == 4 && ++animTick >= towerSprites[towerType].getFrameCount(0)) {
            // Type 4 wraps to the first frame after the last frame of animation 0, so it loops on
            // every paint whether or not it is attacking.
            animTick = 0;
        }

        // spriteFrame picks the animation (see frameFor) and animTick picks the frame within it.
        towerSprites[towerType].drawAnimation(graphics, spriteFrame, animTick, bounds.x, bounds.y);

        //绘制等级
        DrawUtil.drawRegion(graphics, bounds.x - 2 + (bounds.width >> 1), bounds.y - 3 + (bounds.height >> 1), levelImage, 0, level * 7, 10, 7, 40);

        // 如果升级，绘制升级动画
        if (upgrading) {
            missileSprite.drawAnimation(graphics, 0, missileFrame, bounds.x, bounds.y + 3);

            // 根据升级时长计算当前动画帧
            long frameTime = (upgradeSpeeds[level] * 1000) / missileSprite.getFrameCount(0);
            // frameTime spreads the animation over the upgrade's length in seconds: level 0 lasts
            // 3 s, so with 10 frames each frame shows for 300 ms.
            long now = System.currentTimeMillis();
            if (now - upgradeStartTime >= frameTime) {
                upgradeStartTime = now;
                missileFrame++;
                // The frame is clamped to the last one, so the animation holds there until
                // finishUpgrade clears upgrading.
                missileFrame = missileFrame >= missileSprite.getFrameCount(0) - 1 ? missileSprite.getFrameCount(0) - 1 : missileFrame;
            }

            // 绘制升级进度条
            graphics.setColor(0x00ff00);
            // The bar is 24 px times the share of ticks done: level 1 needs 4 ticks, so after 2
            // ticks it is 12 px wide. These ticks come from updateUpgrade, not from the clock used
            // above.
            graphics.fillRect(bounds.x - 12, bounds.y + 10, (((24 * upgradeTicks) / upgradeSpeeds[level])), 2);
            graphics.setColor(0);
            graphics.drawRect(bounds.x - 12, bounds.y + 10, 24, 2);
        }
    }

    /**
     * missileSprite is rebuilt on every call, while each tower sheet loads only once per type. Any
     * exception is printed and reported as false, and the constructor ignores the result.
     */
    private static boolean loadResources(int index) {
        try {
            // 级别的资产
            levelImage = DrawUtil.loadImage(levelImage, "/level.png");
            // 武器精灵,如果尚未加载
            if (towerSprites[index] == null) {
                towerSprites[index] = new SpriteSheet("/tower", "tower" + index, true);
            }
            // 升级动画
            missileSprite = new SpriteSheet("/missile", "towercreate", true);

            // 加载了所有内容！
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            // 出现加载错误
            return false;
        }
    }

    /**
     * An upgrading tower neither drops targets nor fires until finishUpgrade clears the flag.
     */
    public final void update() {
        // 如果正在升级，不要激活
        if (upgrading) {
            return;
        }

        // 移除死亡、逃脱或超出范围的目标
        for (int i = 0; i < targets.size(); i++) {
            Enemy target = (Enemy) targets.get(i);

            if (target == null
                    || target.dying
                    || isOutOfRange(target)
                    || target.escaped) {
                targets.remove(target);
                // Stepping i back makes the loop look at the same index again, which after the
                // removal holds the next enemy.
                i--;

                // When a type-4 tower drops a shielded enemy it marks it; the target choices of
                // other tower types then pass it over.
                if (towerType == 4 && target != null && target.shielded) {
                    target.marked = true;
                }
            }
        }

        // 4 号塔只跟踪目标，不发射
        if (towerType == 4) {
            // Each update of a type-4 tower unmarks the shielded enemies it still holds, so other
            // towers can choose them again.
            for (int i = 0; i < targets.size(); i++) {
                if (((Enemy) targets.get(i)).shielded) {
                    ((Enemy) targets.get(i)).marked = false;
                }
            }

            return;
        }

        Enemy first = (Enemy) targets.get(0);

        // The prune above already removed such enemies, so this mostly catches an empty list; the
        // tower then falls back to its idle frame.
        if (first == null || first.dying || isOutOfRange(first) || first.escaped) {
            // 如果没有目标
            attackPhase = 0;
            spriteFrame = frameFor(direction, attackPhase);

            // 重置动画帧（4 号塔除外）
            if (towerType != 4) {
                animTick = 0;
            }

            return;
        }

        // 是否准备好发射它？
        if (lastFireTime + fireInterval <= System.currentTimeMillis()) {
            // The interval restarts from now, so a late update fires one volley rather than
            // catching up on missed ones.
            lastFireTime = System.currentTimeMillis();

            // 对每个目标发射
            for (int i = 0; i < targets.size(); i++) {
                Enemy target = (Enemy) targets.get(i);

                // 根据敌人的防御力调整伤害
                int factor = levelData.damageFactors[target.typeIndex];
                // damageFactors works as a percentage: damage 40 with factor 50 gives 2000, which
                // DrawUtil.divide splits by 100.
                int projectileDamage = DrawUtil.divide(damage * factor, 100);

//                开火
                Bullet proj = new Bullet(
                        this,
                        target,
                        projectileDamage
                );
                // Damage is applied by the Bullet, not here.
                game.effects.add(proj);
            }
//            进入射击动画
            attackPhase = 1;
        }

        // 更新射击动画
        spriteFrame = frameFor(direction, attackPhase);

        // recalc animation frame
        if (++animTick >= towerSprites[towerType].getFrameCount(spriteFrame)) {
            // Reaching the end of the current animation wraps animTick and returns to the idle
            // phase, so the firing animation plays once per volley.
            animTick %= towerSprites[towerType].getFrameCount(spriteFrame);
            attackPhase = 0;
        }

    }

    /**
     * Hits every other enemy whose origin lies within radius of center's origin by squared
     * distance: radius 30 gives 900, so an enemy offset by (20, 20), at 800, is hit. Each hit
     * takes damage times its type's factor over 100 in integer division, so 40 and 75 give 30;
     * enemies with factor 0 are skipped.
     */
    public final void splashDamage(Enemy center, int radius) {
        radius = radius * radius;

        for (int i = 0; i < game.enemies.size(); i++) {
            Enemy enemy = (Enemy) game.enemies.get(i);

            // 避免伤害该敌人
            if (enemy == center) {
                continue;
            }

            // 计算距离，如果它在爆炸范围内，则执行一些伤害
            int xdist = enemy.bounds.x - center.bounds.x;
            int ydist = enemy.bounds.y - center.bounds.y;
            if (xdist * xdist + ydist * ydist <= radius) {
                // 根据敌人抵抗调整伤害
                int factor = levelData.damageFactors[enemy.typeIndex];
                if (factor != 0) {
                    int splash = (damage * factor) / (100);
                    enemy.damage(splash, this);
                    DrawUtil.log("(" + towerType + ")周边伤害：" + splash);
                }
            }
        }
    }

    /**
     * Check whether a target is out of range.
     */
    private boolean isOutOfRange(Enemy target) {
        // Squared distance between the two bounds origins avoids a square root: with range 50 an
        // enemy offset by (30, 40) stays in range, since 2500 is not greater than 2500.
        int xdist = bounds.x - target.bounds.x;
        int ydist = bounds.y - target.bounds.y;
        return xdist * xdist + ydist * ydist > range * range;
    }

    /**
     * Refill the targets list with targets that haven't been taken yet.
     */
    private void refillTargets() {
        // max is the target count for the current level; enemies are taken in game.enemies order,
        // not by distance.
        int max = levelData.stats[TowerType.TARGET_ROW][level];

        for (int i = 0; i < game.enemies.size() && targets.size() < max; i++) {
            Enemy enemy = (Enemy) game.enemies.get(i);

            if (isOutOfRange(enemy)) {
                continue;
            }

            // As in selectTargets, only type-4 towers take marked enemies.
            if (towerType != 4 && enemy.marked) {
                continue;
            }

            // 伤害系数为 0 的敌人只有 4、6 号塔可以瞄准
            if (levelData.damageFactors[enemy.typeIndex] == 0
                    && towerType != 6 && towerType != 4) {
                continue;
            }

            // 不要给予同一目标两次！
            if (!targets.contains(enemy)) {
                targets.add(enemy);
            }
            // 如果这是所有目标，我们完成了
            if (targets.size() >= levelData.stats[TowerType.TARGET_ROW][level]) {
                return;
            }
            // 如果用完目标，我们完成了
            if (targets.size() >= game.enemies.size()) {
                return;
            }
        }
    }

    /**
     * 更新目标选择。
     */
    public final void selectTargets() {

        // 移除死亡、逃脱、超出范围或已标记的目标
        for (int i = 0; i < targets.size(); i++) {
            Enemy target = (Enemy) targets.get(i);

            // Unlike the prune in update(), this one also drops marked enemies, for every tower
            // type including type 4.
            if (target == null || target.dying || isOutOfRange(target) || target.escaped || target.marked) {
                targets.remove(target);
                i--;
            }
        }

        Enemy first = (Enemy) targets.get(0);
        int maxTargets = levelData.stats[TowerType.TARGET_ROW][level];

        // 查找范围内距离塔最近的目标
        if (first == null || first.dying || first.escaped || isOutOfRange(first)) {
            // bestDist starts at 300 squared, so only enemies closer than 300 px can win;
            // candidates are compared by squared distance.
            int bestDist = (300 * 300); // 寻找最近的目标
            Enemy found = null;
            for (int i = 0; i < game.enemies.size(); i++) {
                Enemy enemy = (Enemy) game.enemies.get(i);
                if (isOutOfRange(enemy) || enemy.dying) {
                    continue;
                }
//                 除 4 号塔外，不瞄准已标记的敌人
                 if (towerType != 4 && enemy.marked) {
                    continue;
                }
//                 伤害系数为 0 的敌人只有 4、6 号塔可以瞄准
                if (levelData.damageFactors[enemy.typeIndex] == 0
                        && towerType != 6 && towerType != 4) {
                    continue;
                }
                int xdist = enemy.bounds.x - bounds.x;
                int ydist = enemy.bounds.y - bounds.y;
                int distance = xdist * xdist + ydist * ydist;
                // The strict comparison keeps the earlier enemy in game.enemies order when two are
                // equally close.
                if (bestDist > distance) {
                    bestDist = distance;
                    found = enemy;
                }
            }

//            没有可用目标
            if (found == null) {
                return;
            }

//            朝向新目标
            targets.add(found);
            aimAt((Enemy) targets.get(0));

//             使用最近的可用目标重新填充其他目标
            refillTargets();

            return;
        }
//        每 4 帧重新瞄准一次
        if (game.tick % 4 == 0) {
            // The facing follows the head target only on one tick in four; in between it stays as
            // it was.
            aimAt(first);
        }

        // 是否需要检查其他目标？

        // 目标已满
        if (maxTargets <= targets.size()) {
            return;
        }
        // 敌人已全部被追踪

        if (targets.size() >= game.enemies.size()) {
            return;
        }

        // 重新填充目标列表中的其他剩余目标
        refillTargets();
    }

    private void aimAt(Enemy target) {
        if (levelData.noTurn == 1) {
            return;
        }
        if (target == null) {
            return;
        }

        // 根据与目标的距离确定朝向
        int xdist = bounds.x - target.bounds.x;//东西向
        int ydist = bounds.y - target.bounds.y;//南北向

        // Ties, such as equal offsets, face east or west. A positive xdist puts the target left of
        // the tower, and a positive ydist puts it above, since screen y grows downward: a tower at
        // (100,100) and a target at (100,60) give ydist 40, so direction 0.
        if (Math.abs(xdist) < Math.abs(ydist)) {
            if (ydist > 0) {
                direction = 0;
            } else {
                direction = 2;
            }
//            orientation：北0东1南2西3（顺时针）
        } else {
            if (xdist > 0) {
                direction = 3;
            } else {
                direction = 1;
            }
        }


//        精灵专有帧
        spriteFrame = frameFor(direction, attackPhase);
    }

    /**
     * Type 6 has one idle and one firing animation and type 4 only one; every other type has two
     * per direction, so a south-facing tower that is firing uses 2*2+1 = 5.
     */
    private int frameFor(int direction, int phase) {
        if (towerType == 6) {
            return phase;
        } else if (towerType == 4) {
            return 0;
        } else {
//          每个方向两帧：空闲、射击
            return (direction << 1) + phase;
        }
    }

    public final void updateUpgrade() {
        if (!upgrading) {
            return;
        }

        // Each call counts one tick, so at level 0 the upgrade finishes on the third call. level
        // must stay below 5, the length of upgradeSpeeds.
        upgradeTicks++;
        if (upgradeTicks >= upgradeSpeeds[level]) {
            // 根据等级速度完成升级
            finishUpgrade();
        }
    }

    public final void startUpgrade() {
        missileFrame = 0;
        upgrading = true;
        upgradeTicks = 0;

        // 向玩家收费
        int cost = levelData.stats[TowerType.COST][level + 1];
        // The price is the next level's entry in the cost row; it is deducted only while
        // GameCanvas.upgradeConfirmed is false.
        if (!GameCanvas.upgradeConfirmed) {
            game.money -= cost;
        }


        DrawUtil.log(
                "炮塔升级 \n" + " 等级 " + level + " to " + (level + 1) + "\n"
                + " 攻击 "
                + levelData.stats[0][level] + " to " + levelData.stats[0][level + 1] + "\n"
                + " 花钱：" + cost
        );

        // Starts the wall-clock timer that paint() uses to step the upgrade animation.
        upgradeStartTime = System.currentTimeMillis();
    }

    public final void finishUpgrade() {
        upgrading = false;
        level++;

        // 使用新状态值升级炮塔
        damage = levelData.stats[0][level];
        // A rate of 0 at the new level keeps the previous fire interval.
        if (levelData.stats[TowerType.RATE][level] != 0) {
            fireInterval = levelData.stats[TowerType.RATE][level] * 100;
        }
        range = levelData.stats[TowerType.RANGE][level];

        Tower newTower = game.towerAt(game.frameX, game.frameY);
        game.towers.add(newTower);

        // In chapter 0 these checks move the tutorial on when the upgrade for its current event
        // (8, 11 or 12) brings tower type 0, 1 or 2 to level 1, setting a new state and clearing
        // the matching flags.
        if (game.eventIndex == 8 && towerType == 0 && level == 1 && game.chapter == 0) {
            game.setState(2);
            game.eventIndex = 8;
            game.needsM1891Upgrade = false;
        }
        if (game.eventIndex == 11 && towerType == 1 && level == 1 && game.chapter == 0) {
            game.setState(1);
            game.tutorialMode = false;
        }
        if (game.eventIndex == 12 && towerType == 2 && level == 1 && game.chapter == 0) {
            game.setState(1);
            game.tutorialMode = false;
            game.needsA19Upgrade = false;
        }
    }

    public final void sell() {
        // 计算可以返还的金额
        int cost = 0;
        // The refund is half of everything paid for levels 0 through level: costs of 100 and 60 at
        // level 1 add up to 160, so 80 is credited.
        for (int i = 0; i <= level; i++) {
            cost += levelData.stats[TowerType.COST][i];
        }
        game.money += DrawUtil.divide(cost, 2);

        // 将此塔从列表中删除
        game.towers.remove(this);

        DrawUtil.log("卖堡成功，得钱：" + cost / 2);

    }


}
