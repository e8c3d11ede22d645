/*
 * Tests the purchase offer screen, state 4, opened by the static MainGameCanvas.enterStage with an
 * offer number or by the game itself on death or at an NPC. Unpaid, the left soft key fails,
 * grants nothing and returns to the previous state; after paid sets the billing flag, each offer
 * grants its reward.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class OffersTest {

    private static void open(Phone phone, int offer) throws Exception {
        // enterStage is static, so null is the target; it must switch to state 4 at once.
        phone.gameClass("MainGameCanvas").getMethod("enterStage", int.class).invoke(null, offer);
        assertEquals(4, phone.state());
        // Lets the tick under way, which may have begun in play, finish.
        phone.tick();
    }

    /** Only a test may make the billing stand-in answer paid. */
    private static void paid(Phone phone) throws Exception {
        // Loading billing.Billing through the canvas's class loader reaches the class the game
        // itself uses; setAccessible allows the write even if the field is not public.
        Class<?> billing = Class.forName("billing.Billing", true, phone.canvas().getClass().getClassLoader());
        Field paid = billing.getDeclaredField("paid");
        paid.setAccessible(true);
        paid.set(null, true);
    }

    @Test
    public void unpaidOffersFailGiveNothingAndReturn() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 2, 190);
        Object hero = Phone.field(map, "player");
        // State 9 is set first so both answers can be seen to return there rather than to play.
        phone.set("state", 9);
        open(phone, 1);
        phone.key(Phone.SOFT_LEFT);
        assertEquals("购买失败", phone.get("message"));
        assertEquals(0, Phone.intField(hero, "gold"));
        assertEquals(9, phone.state());
        open(phone, 1);
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(9, phone.state());

        // The ticket: Taibai on stage 3 opens its offer, and the way to the sea stays shut.
        map = Phone.playStage(phone, 3, 190);
        // Cell (7,17) at 16 units per cell, starting 20 units to its left; 6 is held until the
        // offer appears.
        Phone.call(hero, "setPosition", 7 * 16 - 20, 17 * 16);
        phone.press('6');
        phone.waitFor(() -> phone.state() == 4);
        phone.release('6');
        assertEquals(14, ((Integer) phone.get("offer")).intValue());
        phone.key(Phone.SOFT_LEFT);
        assertEquals(false, phone.get("chapterFinished"));
    }

    @Test
    public void deathWithoutPayingEndsTheGameAndContinueReturnsToTheSave() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 2, 190);
        Object hero = Phone.field(map, "player");
        Phone.set(hero, "gold", 321);
        // Saves through the system menu with 321 gold so the continue below can be checked against
        // it.
        phone.key(Phone.SOFT_LEFT);
        phone.key('8');
        phone.key('5');
        Phone.set(hero, "hp", 1);
        Phone.call(hero, "takeHit", 5000, 40);
        assertEquals(13, ((Integer) phone.get("offer")).intValue());
        // Hit again while the offer is open: nothing changes.
        Phone.call(hero, "takeHit", 5000, 40);
        assertEquals(4, phone.state());
        phone.key(Phone.SOFT_LEFT);
        assertEquals(1, phone.state());
        assertEquals(0, phone.menuScreen());
        // 6 then 5 choose the second main-menu entry; the wait needs a map other than the old one.
        phone.key('6');
        phone.key('5');
        phone.waitFor(() -> phone.get("map") != map && phone.get("map") != null);
        assertEquals(321, Phone.intField(Phone.field(phone.get("map"), "player"), "gold"));
    }

    @Test
    public void paidOffersGrantWhatTheyOffer() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 2, 190);
        Object hero = Phone.field(map, "player");
        paid(phone);
        open(phone, 2);
        phone.key(Phone.SOFT_LEFT);
        assertEquals(20000, Phone.intField(hero, "gold"));
        assertEquals(2, phone.state());

        Object[] skills = (Object[]) Phone.field(hero, "skills");
        // skills[4] is the one expected to reach grade 1, so it is selected before offer 10.
        Phone.set(hero, "selectedSkill", 4);
        open(phone, 10);
        phone.key(Phone.SOFT_LEFT);
        assertEquals((byte) 1, Phone.field(skills[4], "grade"));

        Phone.set(hero, "hp", 0);
        open(phone, 13);
        phone.key(Phone.SOFT_LEFT);
        assertEquals(Phone.intField(hero, "maxHp"), Phone.intField(hero, "hp"));
        assertEquals(2, phone.state());

        open(phone, 14);
        phone.key(Phone.SOFT_LEFT);
        assertEquals(true, phone.get("chapterFinished"));

        // souls is read before offers 16 and 21, so the asserts pass only if the offers change
        // this same array.
        int[] souls = (int[]) Phone.field(hero, "potions");
        open(phone, 16);
        phone.key(Phone.SOFT_LEFT);
        open(phone, 21);
        phone.key(Phone.SOFT_LEFT);
        assertEquals(500, souls[1]);
        assertEquals(500, souls[2]);
        assertTrue(phone.state() == 2);
    }
}
