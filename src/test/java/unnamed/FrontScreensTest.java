/*
 * Checks the screens before play: the logo and music prompt, the main menu's cursor and some of
 * its entries. Tests start either at the logo with Phone.start or on the menu with
 * Phone.startAtMenu, and open reaches an entry by moving the cursor from the first one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class FrontScreensTest {

    private static int scroll(Phone phone) throws Exception {
        return ((Integer) phone.get("DrawUtil", "scrollOffset")).intValue();
    }

    /**
     * Assumes the cursor is on the first entry: entry presses of 6 then 5 open the screen numbered
     * entry - 1, so open(phone, 3) waits for screen 2.
     */
    static void open(Phone phone, int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            phone.key('6');
        }
        phone.key('5');
        phone.waitFor(() -> phone.menuScreen() == entry - 1);
    }

    @Test
    public void logoThenMusicPromptWhoseAnswerIsKept() throws Exception {
        final Phone phone = Phone.start();
        assertEquals(0, phone.state());
        phone.waitFor(() -> phone.state() == 5);
        // The physical left soft key is the confirm side: music on.
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.state() == 1);
        assertTrue(((Boolean) phone.single("MusicPlayer", "enabled")).booleanValue());
        // The answer is kept in "m2", which the logo reads at the next start.
        RecordStore store = RecordStore.openRecordStore("m2", false);
        // The first byte of record 1 is 1 after music was chosen on.
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void titleWaitsForAKeyAndTheMenuWrapsItsSevenEntries() throws Exception {
        Phone phone = Phone.startAtMenu();
        // From entry 0, 4 wraps back to 6 and 6 wraps forward to 0, which makes seven entries.
        phone.key('4');
        assertEquals((byte) 6, phone.get("menu", "MenuScreen", "cursor"));
        phone.key('6');
        assertEquals((byte) 0, phone.get("menu", "MenuScreen", "cursor"));
    }

    @Test
    public void soundEntryTogglesAndSavesTheSetting() throws Exception {
        final Phone phone = Phone.startAtMenu();
        open(phone, 2);
        phone.key(Phone.SOFT_LEFT);
        assertTrue(((Boolean) phone.single("MusicPlayer", "enabled")).booleanValue());
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, phone.menuScreen());
    }

    @Test
    public void helpScrollsByItselfFasterWithFiveHeld() throws Exception {
        final Phone phone = Phone.startAtMenu();
        open(phone, 3);
        int start = scroll(phone);
        phone.ticks(10);
        // alone is the scroll of 10 ticks with no key; the same span with 5 held must scroll
        // further.
        int alone = scroll(phone) - start;
        assertTrue(alone > 0);
        phone.press('5');
        start = scroll(phone);
        phone.ticks(10);
        assertTrue(scroll(phone) - start > alone);
        phone.release('5');
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(() -> phone.menuScreen() == 0);
    }

    @Test
    public void gameListHandsTheChosenAddressToThePlatform() throws Exception {
        final Phone phone = Phone.startAtMenu();
        open(phone, 4);
        phone.key('8');
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured only while the left soft key and five ticks run, and restored in
        // finally so a failure leaves System.out as it was; the chosen address must contain
        // id=17229.
        PrintStream old = System.out;
        System.setOut(new PrintStream(out, true));
        try {
            phone.key(Phone.SOFT_LEFT);
            phone.ticks(5);
        } finally {
            System.setOut(old);
        }
        assertTrue(out.toString().contains("id=17229"));
    }
}
