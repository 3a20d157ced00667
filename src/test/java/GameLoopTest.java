/*
 * Shows a TestGame on the emulator display and follows the calls it records: an event first, then
 * update, frameTask and render in each frame, further events on hiding and reshowing, and, once
 * handleEvent(3) is called from an update, a destroyed MIDlet and no more updates.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameLoopTest {
    /**
     * Polls every 10 ms, for up to 2 s, until the call has been recorded.
     */
    private static void waitFor(TestGame game, String call) throws InterruptedException {
        for (int i = 0; i < 200 && !game.calls.contains(call); i++) {
            Thread.sleep(10);
        }
        assertTrue(call, game.calls.contains(call));
    }

    @Test
    public void shownCanvasRunsFramesUntilExit() throws Exception {
        final TestGame game = new TestGame();
        game.frameTask = new Runnable() {
            public void run() {
                game.calls.addElement("task");
            }
        };
        game.setScreenSize(160, 200);
        game.requestRepaint();

        Display display = Display.getDisplay(game.midlet);
        display.setCurrent(game);
        for (int i = 0; i < 200 && game.calls.size() < 7; i++) {
            Thread.sleep(10);
        }

        assertEquals(Arrays.asList(new String[] { "event 0", "update", "task", "render", "update", "task", "render" }), Arrays.asList(game.calls.toArray()).subList(0, 7));
        // the 160x200 scene is centred on the 176x208 canvas, with black bars around it
        assertEquals(0xFF000000, Emulator.pixel(88, 1));
        assertEquals(0xFF000000, Emulator.pixel(88, 206));
        assertEquals(0xFF000000, Emulator.pixel(3, 100));
        assertEquals(0xFF000000, Emulator.pixel(172, 100));
        assertEquals(0xFFFFFFFF, Emulator.pixel(88, 100));

        display.setCurrent(new Form("menu"));
        waitFor(game, "event 1");
        display.setCurrent(game);
        waitFor(game, "event 2");

        game.onUpdate = new Runnable() {
            public void run() {
                game.handleEvent(3);
            }
        };
        waitFor(game, "event 3");
        for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(game.midlet) != null; i++) {
            Thread.sleep(10);
        }
        assertNull("the MIDlet was destroyed", MIDletBridge.getMIDletContext(game.midlet));

        // The last update's index must stay the same over the next 200 ms.
        int updates = game.calls.lastIndexOf("update");
        Thread.sleep(200);
        assertEquals("the loop has ended", updates, game.calls.lastIndexOf("update"));
    }
}
