/*
 * Drives the main menu's exit prompt: after entry 6 is opened and left with the right soft key, 5
 * raises screen 5, the left soft key there ends the MIDlet, and the game loop's frame counter must
 * then stay still.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

    @Test
    public void exitAsksReturnsOnBackAndQuitsOnConfirm() throws Exception {
        final Phone phone = Phone.startAtMenu();
        Object midlet = MIDletBridge.getCurrentMIDlet();
        FrontScreensTest.open(phone, 6);
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, phone.menuScreen());
        phone.key('5');
        phone.waitFor(() -> phone.menuScreen() == 5);
        // The loop stops with the MIDlet, so the tap is not waited on.
        phone.press(Phone.SOFT_LEFT);
        phone.release(Phone.SOFT_LEFT);
        phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Three tick lengths (300 ms) with the same animFrame show that the loop no longer runs.
        int frame = ((Integer) phone.get("animFrame")).intValue();
        phone.ticks(3);
        assertEquals(frame, ((Integer) phone.get("animFrame")).intValue());
    }
}
