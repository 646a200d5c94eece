/*
 * Checks pausing and the score screen during an exhibition, and what a restart on the same RMS
 * folder brings back: the sound setting and an interrupted match, which reopens at the pause state
 * 18.
 */
package tennis;

import static org.junit.Assert.*;
import static tennis.MicroEmuHarness.waitUntil;

import org.junit.Test;

/** Issue 5: pause, the score screen with the sound key, and a match interrupted and resumed. */
public class PauseTest extends GameTest {
    @Test public void pauseAndContinue() throws Exception {
        mainMenu();
        exhibition();
        key(LEFT_SOFT);
        waitFor(18, 10);
        key(FIRE);
        waitFor(14, 5);
    }

    @Test public void soundToggleIsKept() throws Exception {
        mainMenu();
        exhibition();
        key(RIGHT_SOFT);
        waitFor(19, 9);
        // HASH on the score screen sets game[26] to 1; the restart below must read that value back
        // from RMS.
        key(HASH);
        waitUntil(() -> h.game(26) == 1, 10000);
        key(FIRE);
        waitFor(14, 5);
        h.stop();
        h = MicroEmuHarness.start(JAR, rms.getRoot());
        // The game comes back paused, at state 18, not in play.
        waitUntil(() -> h.top() == 18, 10000);
        assertEquals(1, h.game(26));
    }

    @Test public void interruptedMatchIsResumedWithItsScore() throws Exception {
        mainMenu();
        exhibition();
        h.game()[4396] = 2; // 30 - 15
        h.game()[4408] = 1;
        h.stop(); // destroyApp
        h = MicroEmuHarness.start(JAR, rms.getRoot());
        waitFor(18, 10); // the pause menu first
        assertEquals(2, h.game(4396));
        assertEquals(1, h.game(4408));
        key(FIRE);
        waitFor(14, 5);
    }
}
