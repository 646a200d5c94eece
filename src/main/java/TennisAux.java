/**
 * Runs the loading that TennisCanvas.loadForState does for the state on top (11 or 13) on the
 * canvas's loader thread.
 */
final class TennisAux implements Runnable {
  private final TennisCanvas canvas;

  TennisAux(TennisCanvas canvas) {
    this.canvas = canvas;
  }

  public void run() {
    TennisCanvas.callLoadForState(canvas);
  }
}
