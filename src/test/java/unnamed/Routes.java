package unnamed;

import java.util.Vector;

/**
 * The exits of MapScene.checkExits outside the story, and the way a test walks through them.
 */
final class Routes {

    // {stage, marker, destination, column, row} for every exit that MapScene.checkExits opens
    // outside the story. Stages 11 and 33 have marker 1 on the top and the bottom edge.
    static final int[][] EXITS = {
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
        { 35, 4, 36, 1, 14 }, { 36, 1, 37, 2, 27 }, { 36, 3, 35, 28, 14 }, { 37, 1, 38, 9, 15 }, { 37, 2, 36, 3, 5 },
        { 38, 2, 37, 14, 1 }, { 39, 4, 40, 1, 10 } };

    /** Puts the hero against the middle of an edge marker, facing it; -1 is marker 1 at the bottom. */
    static void faceMarker(Object hero, int marker) throws Exception {
        int[][] place = { { 440, 1 }, { 208, 0, 0 }, { 208, 440, 1 }, { 0, 208, 2 }, { 452, 208, 3 } };
        int[] p = marker == -1 ? new int[] { 208, 440, 1 } : place[marker];
        Phone.call(hero, "setPosition", p[0], p[1]);
        Phone.set(hero, "direction", p[2]);
    }

    /** The first exit {stage, marker, ...} on a shortest way from one stage to another. */
    static int[] firstExit(int from, int to) {
        int[] via = new int[42];
        java.util.Arrays.fill(via, -1);
        Vector<Integer> queue = new Vector<Integer>();
        queue.add(to);
        via[to] = to;
        // Backwards from the goal: via[s] is the exit index taken from s.
        while (!queue.isEmpty()) {
            int stage = queue.remove(0);
            for (int i = 0; i < EXITS.length; i++) {
                int source = EXITS[i][0];
                if (EXITS[i][2] == stage && via[source] == -1) {
                    via[source] = i;
                    queue.add(source);
                }
            }
        }
        return EXITS[via[from]];
    }

    /** Walks the hero into an exit marker of the current stage: placed before it, then a step. */
    static void walkThrough(Phone phone, Object hero, int marker) throws Exception {
        int[] keys = { '2', '2', '8', '4', '6' };
        phone.hold(() -> faceMarker(hero, marker));
        int key = keys[marker == -1 ? 2 : marker];
        phone.press(key);
        phone.tick();
        phone.release(key);
        phone.tick();
    }
}
