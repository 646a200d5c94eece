/*
 * Checks exhibition matches through the game's live state arrays: set-up choices, the serve's
 * bounce point, deuce and advantage by calling the private scorePoint through reflection, and a
 * one-game, one-set match reaching the result (state 16).
 */
package tennis;

import static org.junit.Assert.*;
import static tennis.MicroEmuHarness.waitUntil;

import java.lang.reflect.Method;
import org.junit.Test;

/** Issue 3: an exhibition match, from its set-up through the serve, the rally and the score to the result. */
public class MatchTest extends GameTest {
    @Test public void setupChoiceReachesTheMatch() throws Exception {
        mainMenu();
        exhibition(UP, RIGHT, DOWN, RIGHT); // opponent 1 -> 2, computer level 3 -> 4
        assertEquals(2, h.game(4427));
        assertEquals(9 - 4, h.game(4440));
    }

    @Test public void serveLandsInItsBoxAndTheReturnCrossesTheNet() throws Exception {
        mainMenu();
        exhibition();
        key(FIRE); // serve (automatic mode)
        waitUntil(() -> h.game(4414) == 1, 10000); // first bounce
        int[] in = h.ints();
        int target = h.game(4426);
        int[] box = (int[]) h.getStatic("TennisCanvas", "serveTargets");
        // Positions carry 12 fraction bits, so >> 12 gives whole units; serveTargets holds an x,y
        // pair per target counted from 1, hence target * 2 - 2 and target * 2 - 1.
        int x = in[114] >> 12, y = in[115] >> 12;
        // 323584 >> 12 is 79, so the bounce y must lie between 0 and 79.
        assertTrue("bounce " + x + "," + y, Math.abs(x - (box[target * 2 - 2] >> 12)) < 6 && 0 < y && y < 323584 >> 12);
        assertTrue(Math.abs(y - (box[target * 2 - 1] >> 12)) < 12);
        // Leaving state 14 also ends the wait, so a lost point fails on the assert below instead
        // of on a timeout.
        waitUntil(() -> h.ints()[115] < 0 || h.top() != 14, 10000); // returned over the net
        assertEquals(14, h.top());
    }

    @Test public void deuceAdvantageAndGame() throws Exception {
        mainMenu();
        exhibition();
        key(LEFT_SOFT);
        waitFor(18, 10);
        byte[] g = h.game();
        g[4396] = 2; // 30 - 30
        g[4408] = 2;
        Object canvas = javax.microedition.lcdui.Display.getDisplay(h.midlet).getCurrent();
        Method rally = canvas.getClass().getDeclaredMethod("scorePoint");
        rally.setAccessible(true);
        int[] in = h.ints();
        String score = "";
        for (boolean playerWins : new boolean[] {true, false, true, false, true, true}) {
            // Before each call the bits of mask 0xce0 are cleared and 0x20 set, and the sign of
            // the ball's y picks the winner: -4096 for the player, 4096 for the opponent.
            in[21] = (in[21] & ~0xce0) | 0x20;
            in[115] = playerWins ? -4096 : 4096;
            rally.invoke(canvas);
            score += " " + g[4396] + "-" + g[4408];
        }
        assertEquals(" 3-2 3-3 5-4 3-3 5-4 0-0", score); // 40-30, deuce, advantage, deuce, advantage, game
        assertEquals(1, g[4391]);
        assertEquals(0, g[4403]);
    }

    @Test public void oneGameOneSetMatchEndsOnTheResult() throws Exception {
        mainMenu();
        exhibition(DOWN, DOWN, LEFT, DOWN, LEFT); // games per set 3 -> 1, sets 3 -> 1
        assertEquals(1, h.game(4381));
        assertEquals(1, h.game(4382));
        endPoint(true, 4396, 3); // 40 - 0
        assertEquals(1, h.game(4390)); // the set, so the match
        key(FIRE);
        waitFor(16, 7);
    }
}
