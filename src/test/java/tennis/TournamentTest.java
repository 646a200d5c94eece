package tennis;

import static org.junit.Assert.*;
import static tennis.MicroEmuHarness.waitUntil;

import java.lang.reflect.Method;
import org.junit.Test;

/** Issue 4: a tournament: a round won goes on to the next, a lost one offers the menu or a retry. */
public class TournamentTest extends GameTest {
    /** From the main menu, the tournament's match (the second menu item). */
    void tournament() throws Exception {
        mainMenu();
        key(DOWN);
        key(FIRE);
        waitFor(14, 5);
    }

    /** The set of the tournament's match (two games) decided by its last point, then the result panel. */
    void finishMatch(boolean playerWins) throws Exception {
        // Sets the winner's games to 1 and points to 3 (40), so this one point ends the two-game
        // set.
        endPoint(playerWins, playerWins ? 4391 : 4403, 1, playerWins ? 4396 : 4408, 3);
        key(FIRE);
        waitFor(17, 8);
    }

    @Test public void wonRoundGoesOnToTheNextOpponent() throws Exception {
        tournament();
        // loadRecord must come from the MIDlet's class loader to read the jar the running game
        // uses.
        Method load = h.midlet.getClass().getClassLoader().loadClass("TennisCanvas").getDeclaredMethod("loadRecord", int.class, int.class);
        load.setAccessible(true);
        byte[] draw = (byte[]) load.invoke(null, ((int[]) h.getStatic("TennisCanvas", "recordOffsets"))[5], 18);
        // The first round's opponent is draw[2], and after a win the next is draw[4].
        assertEquals(draw[2], h.game(4427));
        finishMatch(true);
        key(FIRE);
        // Round 2 (game[4385]) and play (state 14) must both be reached.
        waitUntil(() -> h.game(4385) == 2 && h.top() == 14, 10000);
        assertEquals(draw[4], h.game(4427));
    }

    @Test public void lostMatchOffersMenuAndRetry() throws Exception {
        tournament();
        finishMatch(false);
        short[] shorts = (short[]) h.getStatic("TennisCanvas", "shorts");
        // shorts[625] follows the highlighted choice: 1 for the main menu, 2 for play again.
        waitUntil(() -> shorts[625] == 1, 10000); // main menu
        key(DOWN);
        waitUntil(() -> shorts[625] == 2, 10000); // play again
        key(FIRE);
        waitFor(14, 5);
        // A retry replays the same round rather than moving on.
        assertEquals(1, h.game(4385));
        finishMatch(false);
        key(FIRE);
        waitFor(12, 4);
    }

    @Test public void tournamentNumberSurvivesRestart() throws Exception {
        tournament();
        // Round 3 is the final, so winning it ends the tournament and sets ints[20] to 2.
        h.game()[4385] = 3; // the final
        finishMatch(true);
        key(FIRE);
        waitFor(14, 5);
        assertEquals(2, h.ints()[20]);
        h.stop();
        h = MicroEmuHarness.start(JAR, rms.getRoot());
        // ints() is null until the new TennisCanvas sets it, hence the check first.
        waitUntil(() -> h.ints() != null && h.ints()[20] == 2 && h.top() == 18, 10000);
    }
}
