/*
 * Builds the tennis canvas, shows it and starts play in the constructor, while startApp and
 * pauseApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Tennis extends MIDlet {
  private Display display;
  private TennisCanvas game;

  public Tennis() {
    game = new TennisCanvas(this);
    display = Display.getDisplay(this);
    display.setCurrent(game);

    game.startGame();
  }

  public final void startApp() {}

  public final void pauseApp() {}

  public final void destroyApp(boolean unconditional) {
    // The null check lets destroyApp run again safely, since the first call clears game.
    if (game != null) game.shutdown();
    game = null;
  }
}
