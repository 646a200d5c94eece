/*
 * Opens the help from the main menu, checks that its first page holds exactly the strings stored
 * in res/help02.bin inside the jar and that page 0 is shown, then returns with FIRE.
 */
package tennis;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.EOFException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;
import org.junit.Test;

/** Issue 6: the help opens from the main menu and shows the help file's lines. */
public class HelpTest extends GameTest {
    @Test public void helpShowsTheHelpFile() throws Exception {
        mainMenu();
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        waitFor(22, 12);
        List<String> lines = new ArrayList<>();
        try (ZipFile jar = new ZipFile(JAR);
             DataInputStream in = new DataInputStream(jar.getInputStream(jar.getEntry("res/help02.bin")))) {
            // readUTF takes one length-prefixed string per call; the EOFException at the end of
            // the entry is how the loop stops.
            while (true) {
                lines.add(in.readUTF());
            }
        } catch (EOFException end) {
        }
        String[][] pages = (String[][]) h.getStatic("TennisCanvas", "helpLines");
        assertEquals(lines, Arrays.asList(pages[0]));
        assertEquals(0, h.getStatic("TennisCanvas", "helpPage"));
        key(FIRE);
        waitFor(12, 4);
    }
}
