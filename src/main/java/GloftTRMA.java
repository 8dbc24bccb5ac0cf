import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the GameCanvas on the first start, shows it and starts its frame loop once.
 * Later starts (after the phone paused the MIDlet) only show the canvas again.
 */
public class GloftTRMA extends MIDlet
{
    public static GloftTRMA instance;
    public static MIDlet midlet;
    static GameCanvas canvas;

    public GloftTRMA() {
        instance = this;
        midlet = this;
    }

    protected void startApp() {
        // canvas is static and made only once, so later starts just show it and the frame loop is
        // never started twice.
        if (canvas == null) {
            canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startThread();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static void quit() {
        // quit goes through destroyApp, which calls notifyDestroyed.
        instance.destroyApp(true);
    }
}
