/*
 * Plays the game's story as a player would and checks where it leads. play reads the screen state,
 * loading screen, dialogue line and live step counters on each pass and answers with one key or
 * one tick; when storyMode is off it hands over to act, which clears monsters or walks the hero to
 * the exit that the current step waits for, using Routes for both the route and the walk. The
 * static flags struck and walked are set during play and checked afterwards by the first test. The
 * other two tests start from a stage set up by Phone.playStage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Test;

public class StoryTest {

    /** Whether the hero was seen in its strike (state 11) at opening step 194. */
    private static boolean struck;

    /** Whether the moving NPC of type 3 was seen walking left at chapter step 106. */
    private static boolean walked;

    private static boolean flag(Phone phone, String name) throws Exception {
        return ((Boolean) phone.get(name)).booleanValue();
    }

    private static boolean walksLeft(Object map) throws Exception {
        // The copy is iterated because the game's loop may add or remove NPCs meanwhile.
        for (Object npc : new Vector<Object>((Vector<?>) Phone.field(map, "dynamicNpcs"))) {
            // Below x 160 means the type-3 NPC has left its starting x of 160 and moved left.
            if (Phone.intField(npc, "typeId") == 3 && (Boolean) Phone.field(npc, "alive") && Phone.intField(npc, "posX") < 160) {
                return true;
            }
        }
        return false;
    }

    private static void killAll(Phone phone, Object map, Object hero) throws Exception {
        // hp is set to 1 first, so the 100-point hit through the game's own takeDamage is enough
        // to end each monster that is still alive.
        phone.hold(() -> {
            for (Object monster : new Vector<Object>((Vector<?>) Phone.field(map, "monsters"))) {
                if (Phone.intField(monster, "hp") > 0) {
                    Phone.set(monster, "hp", 1);
                    Phone.call(monster, "takeDamage", hero, 100);
                }
            }
        });
    }

    /**
     * Plays as a player does until the step reaches the goal: 5 through every line, every fight
     * won, every walk taken to the exit the story waits for. Returns how many lines showed their
     * speaker's talk icon target (speakerId) while on screen.
     */
    private static int play(Phone phone, int counter, int goal) throws Exception {
        int spoken = 0;
        // The whole run is capped at 900000 ms, fifteen minutes.
        long end = System.currentTimeMillis() + 900000;
        // When counter is 0, the loop ends as soon as the chapter counter steps[1] turns positive,
        // even below goal, so the opening stops where chapter one begins. When counter is 1, it
        // runs until steps[1] reaches goal.
        while (phone.steps()[counter] < goal || (counter == 0 && phone.steps()[1] > 0)) {
            if (phone.steps()[1] > 0 && counter == 0) {
                break;
            }
            if (System.currentTimeMillis() > end) {
                fail("stuck at steps " + phone.steps()[0] + "/" + phone.steps()[1]);
            }
            int state = phone.state();
            // No screen in state 4 may open at any point of the run.
            assertTrue("an offer opened at " + phone.steps()[1], state != 4);
            Object map = phone.get("map");
            Object hero = Phone.field(map, "player");
            Object loading = phone.gameClass("LoadingScreen").getMethod("getInstance").invoke(null);
            if (state == 11 && (Boolean) Phone.field(loading, "started")) {
                // Outside state 2 the loading screen ends by itself; an answer given meanwhile
                // would wait, and one more would open the attribute menu.
                phone.tick();
            } else if (state == 11 || state == 16) {
                // State 11 is the save prompt that PlayTest sees on leaving a town, and it is
                // answered with the right soft key, as is state 16.
                phone.key(Phone.SOFT_RIGHT);
            } else if ((Boolean) Phone.field(loading, "started")) {
                phone.key('5');
            } else if (phone.get("line") != null) {
                if (((Integer) phone.get("speakerId")).intValue() >= 0) {
                    spoken++;
                }
                phone.key('5');
            } else if (!flag(phone, "storyMode")) {
                act(phone, map, hero);
            } else if (phone.steps()[1] == 0 && phone.steps()[0] == 60) {
                // The lesson: hold 5.
                phone.press('5');
                phone.waitFor(() -> phone.steps()[0] > 60);
                phone.release('5');
            } else if (phone.steps()[1] == 0 && phone.steps()[0] == 176) {
                phone.key('9');
            } else {
                // With |= the static flags stay true once seen, across passes and across calls of
                // play.
                struck |= phone.steps()[1] == 0 && phone.steps()[0] == 194 && Phone.intField(hero, "state") == 11;
                walked |= phone.steps()[1] == 106 && walksLeft(map);
                phone.tick();
            }
        }
        return spoken;
    }

    /** What the player does where the story hands over. */
    private static void act(Phone phone, Object map, Object hero) throws Exception {
        // The array is the live counters; steps[1] of 0 means the opening is still running.
        int[] steps = phone.steps();
        int stage = Phone.intField(map, "stage");
        Vector<?> monsters = (Vector<?>) Phone.field(map, "monsters");
        // A positive goal is a stage to reach by Routes, and -1, -2 and -3 pick a marker on the
        // current stage.
        int goal = -1;
        if (steps[1] == 0) {
            switch (steps[0]) {
                case 42:
                    // The item the reload left at (80,176).
                    Phone.call(hero, "setPosition", 76, 164);
                    phone.tick();
                    return;
                case 26:
                    goal = 40;
                    break;
                default:
                    killAll(phone, map, hero);
                    phone.tick();
                    return;
            }
        } else {
            switch (steps[1]) {
                case 1:
                    // At chapter step 1 the hero must reach stage 2 and then leave it by marker 4.
                    goal = stage == 2 ? -2 : 2;
                    break;
                case 18:
                    killAll(phone, map, hero);
                    phone.tick();
                    return;
                case 25:
                    goal = 5;
                    break;
                case 42:
                    if (stage == 18) {
                        killAll(phone, map, hero);
                        phone.tick();
                        return;
                    }
                    goal = 18;
                    break;
                case 71:
                    // At step 71 the hero heads to stage 6 and leaves by marker 1, and at step 107
                    // does the same for stage 4.
                    goal = stage == 6 ? -1 : 6;
                    break;
                case 107:
                    goal = stage == 4 ? -3 : 4;
                    break;
                default:
                    phone.tick();
                    return;
            }
        }
        int marker;
        if (goal == -2) {
            marker = 4;
        } else if (goal == -1 || goal == -3) {
            marker = 1;
        } else {
            // firstExit(3, 5), for example, searches back from 5 to 4 and then to 3 and returns
            // {3, 2, 4, 1, 1}, so the marker is 2.
            marker = Routes.firstExit(stage, goal)[1];
        }
        Routes.walkThrough(phone, hero, marker);
    }

    @Test
    public void theOpeningAndChapterOnePlayToTheTicketGate() throws Exception {
        final Phone phone = Phone.startNewGame();
        // The opening's goal of 210 is not reached; the run stops when steps[1] turns 1.
        int spoken = play(phone, 0, 210);
        assertTrue(struck);
        assertEquals(1, phone.steps()[1]);
        assertFalse(flag(phone, "storyMode"));
        assertTrue(spoken > 100);

        play(phone, 1, 124);
        // It walks left from x 160 toward the monk and leaves there.
        assertTrue(walked);
        Object map = phone.get("map");
        assertEquals(3, Phone.intField(map, "stage"));
        phone.waitFor(() -> !flag(phone, "storyMode"));
        // The ticket gate: the way to the sea stays shut.
        Routes.walkThrough(phone, Phone.field(map, "player"), 1);
        assertEquals(3, Phone.intField(map, "stage"));
        // The blocked gate leaves the chapter counter where play stopped.
        assertEquals(124, phone.steps()[1]);
    }

    @Test
    public void npcsTalkWhenTouchedAndThePlayerWalksAgain() throws Exception {
        final Phone phone = Phone.startNewGame();
        Object map = Phone.playStage(phone, 4, 190);
        final Object hero = Phone.field(map, "player");
        // The man (decoration 16) stands at cell (20,8).
        Phone.call(hero, "setPosition", 20 * 16 - 20, 8 * 16 + 8);
        phone.press('6');
        phone.waitFor(() -> flag(phone, "scriptActive"));
        phone.release('6');
        assertEquals(16, ((Integer) phone.get("speakerId")).intValue());
        assertNotNull(phone.get("line"));
        // 5 is tapped until the script flag clears.
        while (flag(phone, "scriptActive")) {
            phone.key('5');
        }
        assertEquals(null, phone.get("line"));
        int x = Phone.intField(hero, "posX");
        phone.key('4');
        // A smaller x after 4 shows the player controls the hero again.
        assertTrue(Phone.intField(hero, "posX") < x);
    }

    @Test
    public void theQuestOfTheStage18BossShowsAndSurvivesSaveAndContinue() throws Exception {
        final Phone phone = Phone.startNewGame();
        // At chapter step 42 on stage 18, act also treats the stage as a fight.
        final Object map = Phone.playStage(phone, 18, 42);
        final Object hero = Phone.field(map, "player");
        killAll(phone, map, hero);
        phone.waitFor(() -> Phone.field(hero, "quest") != null);
        // The quest's title is compared with the game's own text.
        assertEquals("剿灭野猪党", Phone.field(Phone.field(hero, "quest"), "title"));
        // The scene after the fight, to where the player walks again.
        play(phone, 1, 71);
        // The quest page draws it.
        phone.key(Phone.SOFT_RIGHT);
        phone.key(Phone.SOFT_LEFT);
        phone.key(Phone.SOFT_LEFT);
        phone.key(Phone.SOFT_LEFT);
        assertEquals(3, ((Integer) phone.get("page")).intValue());
        // The canvas is painted onto an off-screen 240 × 320 image, so drawing the quest page runs
        // in full.
        Phone.call(phone.canvas(), "paint", javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
        phone.key(Phone.SOFT_RIGHT);
        // Saved from the system menu, then back at the main menu, continued.
        phone.key(Phone.SOFT_LEFT);
        phone.key('8');
        phone.key('5');
        // The message is compared with the game's own save text.
        assertEquals("保存成功", phone.get("message"));
        phone.key(Phone.SOFT_LEFT);
        phone.key('2');
        phone.key('5');
        phone.key('6');
        phone.key('5');
        // Continue builds a new map object, so the wait ends only when the map differs from the
        // old one and is non-null.
        phone.waitFor(() -> phone.get("map") != map && phone.get("map") != null);
        Object quest = Phone.field(Phone.field(phone.get("map"), "player"), "quest");
        // The quest read from the continued game carries the completed quest's text, so that state
        // survived the save.
        assertEquals("任务已完成，回村找高员外谈谈。", Phone.field(quest, "text"));
    }
}
