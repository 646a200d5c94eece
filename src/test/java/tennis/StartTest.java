package tennis;

import static org.junit.Assert.*;
import static tennis.MicroEmuHarness.waitUntil;

import java.io.File;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 2: start, first-start profile, saved profile, exit; all through the MIDlet as MicroEmulator runs it. */
public class StartTest {
    static final File JAR = new File(System.getProperty("midlet.jar", "target/tennis.jar"));
    static final int DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6;

    @Rule public TemporaryFolder rms = new TemporaryFolder();
    MicroEmuHarness h;

    @After public void stop() throws Exception { if (h != null) h.stop(); }

    void key(int keyCode) throws Exception { h.press(keyCode, 60); }

    /** Waits for state top on screen, with its soft-key Commands in place. */
    void waitFor(int top, int screen) throws Exception {
        waitUntil(() -> h.top() == top && h.screen() == screen && h.commands() > 0, 10000);
    }

    /** Fresh RMS: the loader (state 11) runs and the first start ends on the profile (state 21, screen 3). */
    void firstStartToProfile() throws Exception {
        h = MicroEmuHarness.start(JAR, rms.getRoot());
        waitUntil(() -> h.top() == 11, 10000);
        waitFor(21, 3);
    }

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
        waitUntil(() -> h.game(49) == 1, 10000);
        assertEquals(1, h.game(4365));
        key(RIGHT); // row 1: character
        waitUntil(() -> h.game(4365) == 2, 10000);
        key(FIRE);
        waitFor(12, 4);
        h.stop();

        h = MicroEmuHarness.start(JAR, rms.getRoot());
        waitUntil(() -> {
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
