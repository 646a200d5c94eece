package tennis;

import static tennis.MicroEmuHarness.waitUntil;

import java.io.File;
import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** What the game tests share: the MIDlet jar, the keys, an RMS folder per test and the way to the menus. */
public abstract class GameTest {
    /**
     * The jar path comes from the midlet.jar system property, else target/tennis.jar relative to
     * the working directory.
     */
    static final File JAR = new File(System.getProperty("midlet.jar", "target/tennis.jar"));
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, HASH = 35;

    /**
     * Each test gets its own empty folder, so RMS starts fresh; only a restart on the same root
     * sees earlier records.
     */
    @Rule public TemporaryFolder rms = new TemporaryFolder();
    MicroEmuHarness h;

    /**
     * h is still null if the test failed before a start.
     */
    @After public void stop() throws Exception { if (h != null) h.stop(); }

    /** A press once the game has seen every key up: a key still held when the next frame reads it is no new press. */
    void key(int keyCode) throws Exception {
        waitUntil(() -> h.ints()[6] == 0, 10000);
        h.press(keyCode, 60);
    }

    /** Waits for state top on screen, with its soft-key Commands in place. */
    void waitFor(int top, int screen) throws Exception {
        try {
            // Also waiting for Commands means a soft key sent next has a Command to fire, not an
            // empty soft-key slot.
            waitUntil(() -> h.top() == top && h.screen() == screen && h.commands() > 0, 10000);
        } catch (AssertionError e) {
            // Replaces the bare timeout message with where the game actually stopped.
            throw new AssertionError("waiting for state " + top + " on screen " + screen + ", at state " + h.top()
                    + " on screen " + h.screen() + " with " + h.commands() + " commands");
        }
    }

    /** Fresh RMS: the loader (state 11) runs and the first start ends on the profile (state 21, screen 3). */
    void firstStartToProfile() throws Exception {
        h = MicroEmuHarness.start(JAR, rms.getRoot());
        // Seeing state 11 first shows the loader ran before the profile, as on a fresh RMS.
        waitUntil(() -> h.top() == 11, 10000);
        waitFor(21, 3);
    }

    void mainMenu() throws Exception {
        firstStartToProfile();
        key(FIRE);
        waitFor(12, 4);
    }

    /** From the main menu: the exhibition set-up (state 4), then the match loads and play starts (state 14). */
    void exhibition(int... setupKeys) throws Exception {
        key(FIRE);
        waitFor(4, 3);
        for (int k : setupKeys) {
            key(k);
        }
        key(FIRE);
        waitFor(14, 5);
    }

    /** Pauses the point in play, sets bytes of the score (pairs of index and value) and makes the ball bounce a
     *  second time, high and still, past the side that loses the point; continuing scores it (state 15). */
    void endPoint(boolean playerWins, int... score) throws Exception {
        key(LEFT_SOFT);
        waitFor(18, 10);
        byte[] g = h.game();
        int[] in = h.ints();
        // Score comes in index and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < score.length; i += 2) {
            g[score[i]] = (byte) score[i + 1];
        }
        // All these writes happen while paused (state 18), so no frame runs on a half-set state.
        for (int i = 124; i <= 129; i++) {
            in[i] = 0;
        }
        in[116] = 200 << 12;
        // Clears bits 3 to 7 (mask 0xf8), then sets 8 or 16, chosen by whether playerWins matches
        // g[4389] being 0.
        in[21] = (in[21] & ~0xf8) | (playerWins == (g[4389] == 0) ? 8 : 16); // the last hit
        g[4414] = 2;
        key(FIRE);
        // State 15 alone is not enough; bit 0x800 of ints[1] must also be set.
        waitUntil(() -> h.top() == 15 && (h.ints()[1] & 0x800) != 0, 10000);
    }
}
