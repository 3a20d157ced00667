/*
 * Runs MicroEmulator inside the test JVM with a display component that opens no window, and starts
 * one MIDlet there. The MIDlet is cached in a static field, so the first start call fixes it for
 * the whole run and later calls return it whatever their arguments. The context serves display,
 * input, fonts and resources, and screen and pixel read back what that display holds.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts a MicroEmulator device in-process, with no window, and a MIDlet in it. */
final class Emulator {
    /**
     * Set once under the class lock in start and returned by every later call.
     */
    private static MIDlet midlet;
    private static EmulatorContext context;

    /** Starts the MIDlet on the class path the tests run from. */
    static MIDlet start(Class midletClass) {
        return start(new String[] { "--appclassloader", "system", midletClass.getName() });
    }

    /** Starts the emulator with these arguments, as the user's command line gives them. */
    static synchronized MIDlet start(String[] args) {
        if (midlet == null) {
            context = new EmulatorContext() {
                private DisplayComponent displayComponent = new NoUiDisplayComponent();
                private InputMethod inputMethod = new J2SEInputMethod();
                private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                // Resources resolve through the class of whichever MIDlet is current.
                public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
                // Platform requests are always declined.
                public boolean platformRequest(String url) { return false; }
            };
            Common common = new Common(context);
            ArrayList params = new ArrayList(Arrays.asList(args));
            // The --rms memory option is put ahead of the caller's arguments.
            params.add(0, "--rms");
            params.add(1, "memory");
            common.initParams(params,
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            common.initMIDlet(true);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** What the device's screen shows. */
    static Image screen() {
        // Can be null before anything has been shown, which ExampleTest waits out.
        return context.getDisplayComponent().getDisplayImage();
    }

    /** One pixel of the screen, as ARGB. */
    static int pixel(int x, int y) {
        // A one-pixel getRGB with scan length 1.
        int[] rgb = new int[1];
        screen().getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
