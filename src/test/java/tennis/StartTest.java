/*
 * Checks start-up from a fresh RMS folder: the first-start profile, two profile settings kept
 * across a restart that skips the profile, and the main menu's left soft key ending the MIDlet.
 */
package tennis;

import static org.junit.Assert.*;
import static tennis.MicroEmuHarness.waitUntil;

import org.junit.Test;

/** Issue 2: start, first-start profile, saved profile, exit; all through the MIDlet as MicroEmulator runs it. */
public class StartTest extends GameTest {
    @Test public void startReachesMainMenu() throws Exception {
        firstStartToProfile();
        key(FIRE);
        waitFor(12, 4);
    }

    @Test public void profileIsSavedAndReadBack() throws Exception {
        firstStartToProfile();
        assertEquals(1, h.game(4364));
        key(RIGHT); // row 0: control mode
        waitUntil(() -> h.game(4364) == 2, 10000);
        key(DOWN);
        // Waiting for game[49] to reach 1 makes sure the cursor is on row 1 before RIGHT is sent.
        waitUntil(() -> h.game(49) == 1, 10000);
        assertEquals(1, h.game(4365));
        key(RIGHT); // row 1: character
        waitUntil(() -> h.game(4365) == 2, 10000);
        key(FIRE);
        waitFor(12, 4);
        h.stop();

        h = MicroEmuHarness.start(JAR, rms.getRoot());
        waitUntil(() -> {
            // Asserting inside the condition fails at once if the profile reappears, instead of
            // after the timeout.
            assertNotEquals("profile shown again", 21, h.top());
            return h.top() == 12 && h.screen() == 4 && h.commands() > 0;
        }, 10000);
        assertEquals(2, h.game(4364));
        assertEquals(2, h.game(4365));
    }

    @Test public void exitEndsTheMidlet() throws Exception {
        firstStartToProfile();
        key(FIRE);
        waitFor(12, 4);
        key(LEFT_SOFT);
        waitUntil(h::isDestroyed, 10000);
    }
}
