/*
 * Full-screen GameCanvas that passes visibility and key callbacks to AppTHQplay and, on render,
 * lets AppTHQplay paint into its off-screen buffer before flushing it to the display.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

final class GameScreen extends GameCanvas
{
    GameScreen()
    {
        // False keeps key events flowing to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        this.graphics = getGraphics();
    }

    protected final void showNotify()
    {
        AppTHQplay.onShowNotify();
    }

    protected final void hideNotify()
    {
        AppTHQplay.onHideNotify();
    }

    protected final void keyPressed(int key)
    {
        AppTHQplay.onKeyPressed(key);
    }

    protected final void keyReleased(int key)
    {
        AppTHQplay.onKeyReleased(key);
    }

    protected final void sizeChanged(int width, int height)
    {
    }

    public final void render()
    {
        if (this.graphics == null)
        {
            // Graphics is fetched again if none was obtained earlier.
            this.graphics = getGraphics();
        }
        AppTHQplay.paintScreen(this.graphics, getWidth(), getHeight());
        flushGraphics();
    }

    private Graphics graphics;
}
