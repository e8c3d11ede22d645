package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PlayTest {
    // A state no screen uses: the loop then leaves the map alone while a test drives it.
    private static final int PAUSED = 99;

    // {stage, marker, destination, column, row} for every exit that MapScene.checkExits opens
    // outside the story; -1 keeps the column the hero had. Stages 11 and 33 have marker 1 on the
    // top and the bottom edge.
    private static final int[][] EXITS = {
        { 0, 4, 1, 1, 13 }, { 1, 3, 0, 20, 3 }, { 1, 4, 2, 1, 1 }, { 2, 3, 1, 18, 13 }, { 2, 4, 4, 1, 22 },
        { 3, 2, 4, 1, 1 }, { 3, 1, 19, 10, 17 }, { 4, 1, 3, 7, 22 }, { 4, 3, 2, 13, 21 }, { 4, 4, 5, 1, 0 },
        { 5, 2, 6, 15, 1 }, { 5, 3, 4, 28, 10 }, { 6, 1, 5, 9, 19 }, { 6, 2, 7, 7, 1 }, { 6, 3, 9, 20, 3 },
        { 7, 1, 6, 4, 22 }, { 7, 2, 8, 4, 1 }, { 8, 1, 7, 7, 22 }, { 8, 4, 24, 1, 17 }, { 9, 3, 10, 28, 10 },
        { 9, 4, 6, 1, 6 }, { 10, 2, 11, 5, 1 }, { 10, 4, 9, 1, 15 }, { 11, 1, 10, 7, 22 }, { 11, -1, 12, 7, 17 },
        { 12, 1, 13, 9, 17 }, { 12, 2, 11, 10, 10 }, { 13, 2, 12, 7, 1 }, { 13, 4, 14, 1, 16 }, { 14, 1, 15, 7, 17 },
        { 14, 3, 13, 18, 1 }, { 15, 1, 16, 27, 27 }, { 15, 2, 14, 17, 1 }, { 16, 1, 17, 2, 27 }, { 16, 2, 15, 7, 5 },
        { 17, 1, 18, 9, 17 }, { 17, 2, 16, 3, 5 }, { 18, 2, 17, 25, 5 }, { 19, 1, 20, 10, 17 }, { 19, 2, 3, 0, 17 },
        { 20, 2, 19, 10, 1 }, { 20, 3, 21, 23, 3 }, { 20, 4, 23, 1, 2 }, { 21, 3, 22, 23, 3 }, { 21, 4, 20, 1, 9 },
        { 22, 4, 21, 1, 3 }, { 23, 3, 20, 18, 9 }, { 24, 3, 8, 18, 10 }, { 24, 4, 25, 1, 17 }, { 25, 1, 26, 3, 17 },
        { 25, 3, 24, 28, 14 }, { 26, 1, 27, 7, 17 }, { 26, 2, 25, 2, 1 }, { 27, 1, 28, 7, 17 }, { 27, 2, 26, 17, 1 },
        { 28, 2, 27, 12, 1 }, { 28, 4, 29, 1, 4 }, { 29, 3, 28, 18, 5 }, { 29, 4, 30, 1, 13 }, { 30, 2, 31, 7, 1 },
        { 30, 3, 29, 13, 13 }, { 31, 1, 30, 12, 17 }, { 31, 2, 32, 7, 1 }, { 32, 1, 31, 7, 22 }, { 32, 2, 33, 5, 1 },
        { 33, 1, 32, 7, 22 }, { 33, -1, 34, 7, 17 }, { 34, 1, 35, 2, 27 }, { 34, 2, 33, 10, 11 }, { 35, 2, 34, 7, 2 },
        { 35, 4, 36, 1, 14 }, { 36, 1, 37, 2, 27 }, { 36, 3, 35, 28, 14 }, { 37, 1, 38, -1, 0 }, { 37, 2, 36, 3, 5 },
        { 38, 2, 37, 14, 1 }, { 39, 4, 40, 1, 10 } };

    /** Puts the hero against the middle of an edge marker, facing it; -1 is marker 1 at the bottom. */
    private static void faceMarker(Object hero, int marker) throws Exception {
        int[][] place = { { 440, 1 }, { 208, 0, 0 }, { 208, 440, 1 }, { 0, 208, 2 }, { 452, 208, 3 } };
        int[] p = marker == -1 ? new int[] { 208, 440, 1 } : place[marker];
        Phone.call(hero, "setPosition", p[0], p[1]);
        Phone.set(hero, "direction", p[2]);
    }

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
        for (int[] exit : EXITS) {
            Phone.call(map, "loadStage", exit[0]);
            phone.steps()[0] = 18;
            faceMarker(hero, exit[1]);
            int column = Phone.intField(hero, "posX") >> 4;
            Phone.call(map, "checkExits", hero);
            String where = exit[0] + " marker " + exit[1];
            assertEquals(where, exit[2], Phone.intField(map, "stage"));
            assertEquals(where, exit[3] == -1 ? column : exit[3], Phone.intField(hero, "posX") >> 4);
            assertEquals(where, exit[4], Phone.intField(hero, "posY") >> 4);
            phone.set("storyMode", false);
            phone.set("state", PAUSED);
        }
        // Stage 3's way to the sea stays shut without the ticket.
        phone.set("chapterFinished", false);
        Phone.call(map, "loadStage", 3);
        faceMarker(hero, 1);
        Phone.call(map, "checkExits", hero);
        assertEquals(3, Phone.intField(map, "stage"));
    }

    @Test
    public void wallsStopTheHero() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = pausedGame(phone);
        final Object hero = Phone.field(map, "player");
        Phone.call(map, "loadStage", 2);
        // Two tiles left of the wall block at columns 26-27, rows 22-23, facing it.
        Phone.call(hero, "setPosition", 384, 344);
        phone.set("state", 2);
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
        Phone.set(hero, "level2", 3);
        Phone.call(map, "loadStage", 5);
        faceMarker(hero, 2);
        Phone.call(map, "checkExits", hero);
        assertEquals(11, phone.state());
        // Confirm: saved, back to play.
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(() -> phone.state() == 2);
        phone.steps()[1] = 0;
        Phone.set(hero, "gold", 0);

        // Back at the main menu, its continue entry.
        phone.set("state", PAUSED);
        phone.ticks(2);
        Object menu = phone.get("menu");
        Phone.call(menu, "loadImages");
        Phone.call(menu, "setState", 0);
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
        assertEquals(3, Phone.intField(loaded, "level2"));
        assertEquals(190, phone.steps()[1]);
        assertEquals(2, ((java.util.Vector<?>) Phone.field(loaded, "inventory")).size());
    }
}
