package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {
    // A state no screen uses: the loop then leaves the map alone while a test drives it.
    private static final int PAUSED = 99;

    private static Object pausedGame(Phone phone) throws Exception {
        phone.set("state", PAUSED);
        phone.ticks(2);
        phone.set("storyMode", false);
        phone.set("chapterFinished", true);
        // Past every story step that changes an exit.
        phone.steps()[1] = 190;
        return phone.get("map");
    }

    @Test
    public void newGameStartsTheOpeningOnStage39() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = phone.get("map");
        assertEquals(39, Phone.intField(map, "stage"));
        assertTrue(((Boolean) phone.get("storyMode")).booleanValue());
        // The opening's first scene walks the hero right, then moves on.
        phone.waitFor(() -> phone.steps()[0] == 1);
        assertTrue(Phone.intField(Phone.field(map, "player"), "posX") > 96);
    }

    @Test
    public void everyStageLoadsAndEachExitLeadsWhereCheckExitsSays() throws Exception {
        Phone phone = Phone.startNewGame();
        Object map = pausedGame(phone);
        Object hero = Phone.field(map, "player");
        Graphics g = Image.createImage(240, 320).getGraphics();
        for (int stage = 0; stage < 42; stage++) {
            Phone.call(map, "loadStage", stage);
            Phone.call(map, "render", g, phone.get("skillIcons"));
        }
        for (int[] exit : Routes.EXITS) {
            Phone.call(map, "loadStage", exit[0]);
            phone.steps()[0] = 18;
            Routes.faceMarker(hero, exit[1]);
            Phone.call(map, "checkExits", hero);
            String where = exit[0] + " marker " + exit[1];
            assertEquals(where, exit[2], Phone.intField(map, "stage"));
            assertEquals(where, exit[3], Phone.intField(hero, "posX") >> 4);
            assertEquals(where, exit[4], Phone.intField(hero, "posY") >> 4);
            phone.set("storyMode", false);
            phone.set("state", PAUSED);
        }
        // Stage 3's way to the sea stays shut without the ticket.
        phone.set("chapterFinished", false);
        Phone.call(map, "loadStage", 3);
        Routes.faceMarker(hero, 1);
        Phone.call(map, "checkExits", hero);
        assertEquals(3, Phone.intField(map, "stage"));
    }

    @Test
    public void wallsStopTheHero() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 2, 190);
        final Object hero = Phone.field(map, "player");
        // Two tiles left of the wall block at columns 26-27, rows 22-23, facing it.
        Phone.call(hero, "setPosition", 384, 344);
        phone.press('6');
        phone.waitFor(() -> Phone.intField(hero, "posX") > 392);
        phone.ticks(5);
        phone.release('6');
        // The foot box's right edge stops at the wall's first column.
        assertEquals(396, Phone.intField(hero, "posX"));
    }

    @Test
    public void leavingATownAsksToSaveAndContinueRestoresTheGame() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = pausedGame(phone);
        Object hero = Phone.field(map, "player");
        Phone.set(hero, "gold", 1234);
        Phone.set(hero, "heroLevel", 3);
        Phone.call(map, "loadStage", 5);
        Routes.faceMarker(hero, 2);
        Phone.call(map, "checkExits", hero);
        assertEquals(11, phone.state());
        // The prompt shows once the new stage has loaded. Confirm: saved, back to play.
        final Object loading = phone.gameClass("LoadingScreen").getMethod("getInstance").invoke(null);
        phone.waitFor(() -> !(Boolean) Phone.field(loading, "started"));
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.state() == 2);
        phone.steps()[1] = 0;
        Phone.set(hero, "gold", 0);

        // Back at the main menu, its continue entry.
        phone.set("state", PAUSED);
        phone.ticks(2);
        Object menu = phone.get("menu");
        Phone.call(menu, "loadImages");
        Phone.call(menu, "setScreen", 0);
        phone.set("state", 1);
        phone.key('6');
        phone.key('5');
        phone.waitFor(() -> phone.get("map") != map && phone.get("map") != null);
        Object again = phone.get("map");
        Object loaded = Phone.field(again, "player");
        assertEquals(6, Phone.intField(again, "stage"));
        assertEquals(15, Phone.intField(loaded, "posX") >> 4);
        assertEquals(1, Phone.intField(loaded, "posY") >> 4);
        assertEquals(1234, Phone.intField(loaded, "gold"));
        assertEquals(3, Phone.intField(loaded, "heroLevel"));
        assertEquals(190, phone.steps()[1]);
        assertEquals(2, ((java.util.Vector<?>) Phone.field(loaded, "inventory")).size());
    }
}
