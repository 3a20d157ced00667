import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/** The part a game writes: a TiledGameCanvas subclass and its MIDlet, here noting what the engine calls. */
public class TestGame extends TiledGameCanvas {
    /**
     * Lifecycle calls do nothing; destroyed only shows whether destroyApp ran.
     */
    public static class Midlet extends MIDlet {
        public volatile boolean destroyed;

        protected void startApp() {
        }

        protected void pauseApp() {
        }

        protected void destroyApp(boolean unconditional) {
            destroyed = true;
        }
    }

    // what the engine called, in order: "event N", "update", "task", "render"
    public final Vector calls = new Vector();
    // run once per update, after the call is noted
    public Runnable onUpdate;

    public TestGame() {
        super(Emulator.start(Midlet.class));
    }

    public void handleEvent(int event) {
        calls.addElement("event " + event);

        // Passes the event on after noting it, so the engine still handles it.
        super.handleEvent(event);
    }

    public void updateGame() {
        calls.addElement("update");

        if (onUpdate != null) {
            onUpdate.run();
        }
    }

    public void renderFrame(Graphics g) {
        calls.addElement("render");

        g.setColor(0xFFFFFF);
        // Clears 176x208 to white so every frame starts from the same background.
        g.fillRect(0, 0, 176, 208);
    }
}
