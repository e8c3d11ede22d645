/*
 * Drives combat in a running game through the Phone helper: each test starts a new game, loads a
 * stage at a chapter step with playStage, then presses keys, runs ticks and reads or writes hero
 * and monster fields by name. faceFromLeft is the common setup: a hero with 99999 hp, 20 units
 * left of a monster on its row and facing it, so strikes land and enemy hits cannot end the test.
 * Effects that take game time are checked with waitFor on a condition, and instant ones right
 * after the key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class FightTest {

    private static int hp(Object sprite) throws Exception {
        return Phone.intField(sprite, "hp");
    }

    /** The hero, very hard to kill, standing left of the monster and facing it. */
    private static Object faceFromLeft(Object map, Object monster) throws Exception {
        Object hero = Phone.field(map, "player");
        Phone.set(hero, "maxHp", 99999);
        Phone.set(hero, "hp", 99999);
        // Same y as the monster and x 20 less; direction 3 is the facing these tests need for the
        // hero's strikes to reach it.
        Phone.call(hero, "setPosition", Phone.intField(monster, "posX") - 20, Phone.intField(monster, "posY"));
        Phone.set(hero, "direction", 3);
        return hero;
    }

    @Test
    public void fiveStrikesAndKnocksBackTheEnemyInFront() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 2, 190);
        final Object enemy = phone.monster(map, "Enemy2");
        Phone.set(enemy, "active", false);
        faceFromLeft(map, enemy);
        int before = hp(enemy);
        phone.key('5');
        // before is read ahead of the key, so any damage at all ends the wait; state 3 is then the
        // knocked-back state the test name asserts.
        phone.waitFor(() -> hp(enemy) < before);
        assertEquals(3, Phone.intField(enemy, "state"));
    }

    @Test
    public void holdingFiveChargesTheChosenSkillAndLettingGoEarlyCancels() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 2, 190);
        final Object hero = faceFromLeft(map, phone.monster(map, "Enemy2"));
        Object[] skills = (Object[]) Phone.field(hero, "skills");
        Phone.call(skills[4], "setGrade", 1);
        // Let go early: no special.
        phone.press('5');
        // Five ticks of holding fall short of the charge, and three ticks after release let the
        // hero settle; state 0 shows no special started.
        phone.ticks(5);
        phone.release('5');
        phone.ticks(3);
        assertEquals(0, Phone.intField(hero, "state"));
        // Held: the rain of skill 4 (state 10) hits every enemy on screen.
        phone.press('5');
        phone.waitFor(() -> Phone.intField(hero, "state") == 10);
        phone.release('5');
        // 0 picks the next charge skill.
        phone.key('0');
        assertEquals(1, Phone.intField(hero, "activeSkill"));
    }

    @Test
    public void burstSkillsCostMagicAndCoolDown() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 2, 190);
        final Object hero = Phone.field(map, "player");
        // Key 7 starts a burst; the two waits follow it from state 6 back to 0, and the second 7
        // right after that falls inside its cool-down.
        phone.key('7');
        phone.waitFor(() -> Phone.intField(hero, "state") == 6);
        phone.waitFor(() -> Phone.intField(hero, "state") == 0);
        phone.key('7');
        assertEquals("还没有准备好！", phone.get("message"));
        // With magic at 0, key 9 is refused for its cost, giving a different message from the
        // cool-down one.
        Phone.set(hero, "magic", 0);
        phone.key('9');
        assertEquals("没有足够的真气！", phone.get("message"));
        Phone.call(((Object[]) Phone.field(hero, "skills"))[7], "setGrade", 0);
        phone.key('*');
        // Skill 7 is not learned: its offer opens.
        assertEquals(4, phone.state());
    }

    @Test
    public void quickSlotsUseTheirItemsUntilEmpty() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 2, 190);
        Object hero = Phone.field(map, "player");
        Object[] slots = (Object[]) Phone.field(hero, "equipped");
        // From hp 1, key 1 brings the hero to 350, and the count then read is slots[4]'s, which
        // must be 4.
        Phone.set(hero, "hp", 1);
        phone.key('1');
        assertEquals(350, hp(hero));
        assertEquals((byte) 4, Phone.field(slots[4], "count"));
        // Five presses of key 3 use up slot 3; equipped is read again afterward, and one more
        // press only shows the expected message.
        for (int i = 0; i < 5; i++) {
            phone.key('3');
        }
        assertEquals(null, ((Object[]) Phone.field(hero, "equipped"))[3]);
        phone.key('3');
        assertEquals("请及时装备道具", phone.get("message"));
    }

    @Test
    public void everyKindOfEnemyHurtsTheHeroAndDies() throws Exception {
        // {class, stage, chapter step}
        Object[][] kinds = { { "Enemy2", 2, 190 }, { "Enemy", 18, 42 }, { "Gunner", 19, 190 }, { "Shooter", 38, 190 },
            { "Shooter2", 1, 190 }, { "Trap", 35, 190 }, { "QuestNpc", 22, 100 } };
        // One game serves all seven kinds in turn; assertNotNull names the class whose monster was
        // not found on its stage.
        final Phone phone = Phone.startNewGame();
        for (Object[] kind : kinds) {
            Object map = Phone.playStage(phone, (Integer) kind[1], (Integer) kind[2]);
            final Object monster = phone.monster(map, (String) kind[0]);
            assertNotNull((String) kind[0], monster);
            final Object hero = faceFromLeft(map, monster);
            // The kill starts only once this monster has hurt the hero, that is once hp is below
            // the 99999 faceFromLeft set.
            phone.waitFor(() -> hp(hero) < 99999);
            final Vector<?> monsters = (Vector<?>) Phone.field(map, "monsters");
            // count is taken before the kill so the wait can see removal; hp 1 and a 100-point
            // takeDamage make the kill independent of each kind's full hp.
            int count = monsters.size();
            Phone.set(monster, "hp", 1);
            Phone.call(monster, "takeDamage", hero, 100);
            // A boss that dies hands over to the story instead of leaving the list.
            phone.waitFor(() -> monsters.size() < count || (Boolean) phone.get("storyMode"));
        }
    }

    @Test
    public void dropsArePickedUpAndAFullBagRefusesTheChest() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 2, 190);
        final Object hero = Phone.field(map, "player");
        Object pool = Phone.field(map, "effectManager");
        // A drop with value 37 and kind 0 is put 12 below the hero; gold reaching 37 and the popup
        // show it was picked up.
        Phone.call(pool, "add", Phone.intField(hero, "posX"), Phone.intField(hero, "posY") + 12, 37, 0);
        phone.waitFor(() -> Phone.intField(hero, "gold") == 37);
        assertEquals("金+37", phone.get("popup"));
        Vector<?> bag = (Vector<?>) Phone.field(hero, "inventory");
        // Kind 27 items fill the bag to 30, where the kind 4 drop, the chest of the test name,
        // must be refused.
        while (bag.size() < 30) {
            Phone.call(hero, "addItem", phone.gameClass("Equipment").getConstructor(int.class).newInstance(27), 1);
        }
        Phone.call(pool, "add", Phone.intField(hero, "posX"), Phone.intField(hero, "posY") + 12, 1, 4);
        phone.waitFor(() -> "物品栏已满！".equals(phone.get("message")));
    }

    @Test
    public void killsGiveExperienceUpToALevelAndTheHeroCanDodgeAndDie() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 2, 190);
        final Object enemy = phone.monster(map, "Enemy2");
        Phone.set(enemy, "active", false);
        final Object hero = faceFromLeft(map, enemy);
        // One exp short of nextExp and an enemy at hp 1, so one strike both kills and levels up.
        Phone.set(hero, "exp", Phone.intField(hero, "nextExp") - 1);
        Phone.set(enemy, "hp", 1);
        phone.key('5');
        phone.waitFor(() -> Phone.intField(hero, "heroLevel") == 2);
        assertEquals(1, Phone.intField(hero, "levelUps"));
        assertEquals("升级", phone.get("popup"));

        // A monster killed while its flash runs gives its experience once.
        final Vector<?> monsters = (Vector<?>) Phone.field(map, "monsters");
        // One-element arrays carry the monster and exp out of the lambda, whose captured locals
        // must be effectively final.
        final Object[] killed = new Object[1];
        final int[] exp = new int[1];
        // Flash, kill and exp read happen in one hold call, so exp[0] already counts this kill;
        // after the monster leaves the list exp must be unchanged.
        phone.hold(() -> {
            for (Object monster : monsters) {
                if (hp(monster) > 0) {
                    Phone.call(monster, "startHitFlash", 11);
                    Phone.set(monster, "hp", 1);
                    Phone.call(monster, "takeDamage", hero, 100);
                    killed[0] = monster;
                    exp[0] = Phone.intField(hero, "exp");
                    break;
                }
            }
        });
        phone.waitFor(() -> !monsters.contains(killed[0]));
        assertEquals(exp[0], Phone.intField(hero, "exp"));

        Object[] skills = (Object[]) Phone.field(hero, "skills");
        // With skills[0] at grade 100 the 500 hit is expected to be dodged; grade -1 is set before
        // the lethal hit so it lands, and death opens offer 13 on state 4.
        Phone.call(skills[0], "setGrade", 100);
        Phone.call(hero, "takeHit", 500, 10);
        assertEquals("闪避", phone.get("popup"));
        Phone.call(skills[0], "setGrade", -1);
        Phone.set(hero, "hp", 1);
        Phone.call(hero, "takeHit", 5000, 40);
        assertEquals(4, phone.state());
        assertEquals(13, ((Integer) phone.get("offer")).intValue());
    }
}
