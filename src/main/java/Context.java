/*
 * Full-screen GameCanvas that forwards key presses and releases to Main, marks Main dirty when
 * shown and pauses it when hidden; render has Main paint into the off-screen graphics and then
 * flushes them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Canvas wrapper for key events, lifecycle callbacks and rendering.
final class Context extends GameCanvas
{
    private final Main game;
    private Graphics g;

    Context(Main game) {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        this.game = game;
        super.setFullScreenMode(true);
        this.g = super.getGraphics();
    }

    protected final void showNotify() {
        this.game.markDirty(true);
    }

    protected final void hideNotify() {
        this.game.pause();
    }

    protected final void keyPressed(final int keyCode) {
        this.game.onKeyDown(keyCode);
    }

    protected final void keyReleased(final int keyCode) {
        this.game.onKeyUp(keyCode);
    }

    public final void render() {
        this.game.paint(this.g, this.getWidth(), this.getHeight());
        this.flushGraphics();
    }
}
