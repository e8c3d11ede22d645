/*
 * Walks the in-game menus by key presses from a new game: the system menu (state 7), the attribute
 * menu (state 3) with its figures, skills, items and quest pages, the item shop (state 9) and the
 * travelling merchant (state 16). Each test checks the state after a key, the message shown and
 * the hero fields the choice changes; state 2 is play throughout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenusTest {

    private static Object item(Phone phone, int kind) throws Exception {
        return phone.gameClass("Equipment").getConstructor(int.class).newInstance(kind);
    }

    @Test
    public void systemMenuResumesSavesShowsHelpAndLeavesForTheMainMenu() throws Exception {
        final Phone phone = Phone.startNewGame();
        Phone.playStage(phone, 2, 190);
        // The physical left soft key opens it; its first entry goes back.
        phone.key(Phone.SOFT_LEFT);
        assertEquals(7, phone.state());
        phone.key('5');
        assertEquals(2, phone.state());

        phone.key(Phone.SOFT_LEFT);
        // 8 then 5 picks the second entry, saving; the store bx2 must then hold three records.
        phone.key('8');
        phone.key('5');
        assertEquals(2, phone.state());
        assertEquals("保存成功", phone.get("message"));
        RecordStore store = RecordStore.openRecordStore("bx2", false);
        assertEquals(3, store.getNumRecords());
        store.closeRecordStore();

        phone.key(Phone.SOFT_LEFT);
        phone.key('8');
        phone.key('8');
        phone.key('5');
        assertEquals(1, phone.state());
        assertEquals(6, phone.menuScreen());
        // The help's back key returns to the system menu.
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(7, phone.state());
        // The cursor is still on help after coming back, so a single 8 reaches the entry that
        // leaves for the main menu.
        phone.key('8');
        phone.key('5');
        assertEquals(1, phone.state());
        assertEquals(0, phone.menuScreen());
        assertFalse(((Boolean) phone.get("continueRequested")).booleanValue());
    }

    @Test
    public void attributeMenuSpendsPointsUpgradesSkillsAndHandlesItems() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 2, 190);
        Object hero = Phone.field(map, "player");
        Phone.set(hero, "levelUps", 1);
        // The physical right soft key opens it on the figures page.
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(3, phone.state());
        // One level-up point goes into vitality, taking maxHp to 375 and levelUps back to 0.
        phone.key('8');
        phone.key('5');
        assertEquals(1, Phone.intField(hero, "vitality"));
        assertEquals(375, Phone.intField(hero, "maxHp"));
        assertEquals(0, Phone.intField(hero, "levelUps"));

        // Skills: skill 0 bought with souls of its row.
        phone.key(Phone.SOFT_LEFT);
        ((int[]) Phone.field(hero, "potions"))[0] = 100;
        // With 100 souls in row 0, grade 1 of skill 0 costs two, leaving 98.
        phone.key('5');
        Object[] skills = (Object[]) Phone.field(hero, "skills");
        assertEquals((byte) 1, Phone.field(skills[0], "grade"));
        assertEquals(98, ((int[]) Phone.field(hero, "potions"))[0]);

        // Items: a hat equipped, then sold.
        Vector<?> bag = (Vector<?>) Phone.field(hero, "inventory");
        Phone.call(hero, "addItem", item(phone, 27), 1);
        phone.key(Phone.SOFT_LEFT);
        // The bag ends at two items after the sale below, so two presses of 6 put the cursor on
        // the hat at index 2; 5 opens it and 5 again equips it into equipped[0].
        phone.key('6');
        phone.key('6');
        phone.key('5');
        phone.key('5');
        assertEquals(bag.elementAt(2), ((Object[]) Phone.field(hero, "equipped"))[0]);
        int gold = Phone.intField(hero, "gold");
        // The next 5, 8, 8, 5, 5 sell that hat: the bag is back to two items and gold rises by 40.
        phone.key('5');
        phone.key('8');
        phone.key('8');
        phone.key('5');
        phone.key('5');
        assertEquals(2, bag.size());
        assertEquals(gold + 40, Phone.intField(hero, "gold"));

        // A chest, in the slot the cursor is on, needs the golden key.
        Phone.call(hero, "addItem", item(phone, 9), 1);
        phone.key('5');
        phone.key('5');
        assertEquals("开乾坤盒需金钥匙，可在寿仙处获得", phone.get("message"));
        phone.key('8');
        phone.key('5');
        // Adding kind 15 lets the same two presses open the chest: the refusal message is gone and
        // no kind 9 item is left.
        Phone.call(hero, "addItem", item(phone, 15), 1);
        phone.key('5');
        phone.key('5');
        assertTrue(!"开乾坤盒需金钥匙，可在寿仙处获得".equals(phone.get("message")));
        for (Object left : bag) {
            assertTrue(((Byte) Phone.field(left, "kind")).intValue() != 9);
        }
        // With luck 20 a chest may raise the hero to level 60, whose next level is 61's.
        Phone.set(hero, "luck", 20);
        // Each try trims the bag to two so the new chest lands at index 2 under the cursor, then
        // opens it with a fresh kind 15; the loop stops at level 60 or after 100 tries.
        for (int i = 0; i < 100 && Phone.intField(hero, "heroLevel") < 60; i++) {
            while (bag.size() > 2) {
                bag.removeElementAt(2);
            }
            Phone.call(hero, "addItem", item(phone, 9), 1);
            Phone.call(hero, "addItem", item(phone, 15), 1);
            phone.key('5');
            phone.key('5');
        }
        // 1000 more exp must not move the hero past 60.
        Phone.call(hero, "gainExp", 1000);
        assertEquals(60, Phone.intField(hero, "heroLevel"));

        // The quest page, then back to play.
        phone.key(Phone.SOFT_LEFT);
        assertEquals(3, ((Integer) phone.get("page")).intValue());
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
    }

    @Test
    public void itemShopSellsAndRefusesWithoutGold() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 24, 190);
        Object hero = Phone.field(map, "player");
        // The 甩卖 NPC stands at cell (21,12): walk into it from the left.
        Phone.call(hero, "setPosition", 21 * 16 - 20, 12 * 16);
        for (int i = 0; i < 5 && phone.state() != 9; i++) {
            phone.key('6');
        }
        assertEquals(9, phone.state());
        // A step may still have been held as the shop opened, turning its tab: back to the food.
        Object shop = phone.get("itemMenu");
        for (int i = 0; i < 4 && ((Integer) Phone.field(shop, "tab")).intValue() != 0; i++) {
            phone.key('4');
        }
        // With 150 gold the first food item costs 100, leaving 50; the second purchase cannot be
        // paid and opens state 4, whose back key returns to the shop and the shop's back key to
        // play.
        Phone.set(hero, "gold", 150);
        phone.key('5');
        phone.key('5');
        assertEquals("购买成功", phone.get("message"));
        assertEquals(50, Phone.intField(hero, "gold"));
        phone.key('5');
        phone.key('5');
        assertEquals(4, phone.state());
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(9, phone.state());
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
    }

    @Test
    public void travellingMerchantGreetsSellsAndLeaves() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 2, 190);
        Object hero = Phone.field(map, "player");
        // The static setMode(0) picks the merchant's mode before state 16 is set directly.
        phone.gameClass("ShopPanel").getMethod("setMode", int.class).invoke(null, 0);
        phone.set("state", 16);
        Phone.set(hero, "gold", 5000);
        // Entry 5: the golden key.
        for (int i = 0; i < 5; i++) {
            phone.key('8');
        }
        phone.key('5');
        phone.key('5');
        assertEquals(1000, Phone.intField(hero, "gold"));
        assertEquals("购买成功", phone.get("message"));
        // A full bag refuses it and keeps the gold.
        Vector<?> bag = (Vector<?>) Phone.field(hero, "inventory");
        while (bag.size() < 30) {
            Phone.call(hero, "addItem", item(phone, 27), 1);
        }
        // Gold is reset to 5000 so the refusal can be seen to keep all of it.
        Phone.set(hero, "gold", 5000);
        phone.key('5');
        phone.key('5');
        assertEquals("道具栏已满", phone.get("message"));
        assertEquals(5000, Phone.intField(hero, "gold"));
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(2, phone.state());
        assertEquals(null, phone.get("message"));
    }
}
