/*
 * Round-trips banks from BankWriter through loadBank: a plain record and a packed PNG must read
 * back byte for byte, the PNG must decode through its palette, a substitute palette must recolour
 * it without changing the record or the caller's array, and a cut-short bank must be refused.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BankTest {
    static final int[] COLOURS = { 0x000000, 0xFF0000, 0x00FF00, 0x0000FF };
    // a 3x2 image: red green blue / blue transparent red
    static final byte[] PIXELS = { 1, 2, 3, 3, 0, 1 };

    /**
     * Reads every ARGB pixel row by row, so pixel (x, y) lands at index y * width + x.
     */
    static int[] rgb(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void bankRecordsAndImagesLoad() throws Exception {
        TestGame game = new TestGame();
        byte[] plain = { 5, 6, 7, 8, 9 };
        byte[] png = BankWriter.png(3, 2, COLOURS, PIXELS, true);
        BankWriter bank = new BankWriter();
        bank.add(0, plain);
        bank.addPacked(png);
        assertTrue(game.loadBank(bank.stream()));

        assertArrayEquals(plain, game.readBytes(0));
        byte[] read = new byte[5];
        game.openStream(0).readFully(read);
        assertArrayEquals(plain, read);
        assertArrayEquals(png, game.readBytes(1));
        // The packed record, added as type -10, is expected to report type -3 once loaded.
        assertEquals(-3, game.recordTypes[1]);
        assertEquals(3, Image.createImage(png, 0, png.length).getWidth());

        // Indices 1, 2, 3, 3, 0, 1 become opaque palette colours; index 0, made transparent by the
        // tRNS chunk, becomes 0.
        int[] expected = { 0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF0000FF, 0, 0xFFFF0000 };
        Image image = game.loadImage(1);
        assertEquals(2, image.getHeight());
        assertArrayEquals(expected, rgb(image));

        byte[] palette = BankWriter.palette(new int[] { 0x000000, 0xFFFFFF, 0x808080, 0x00FFFF });
        byte[] given = palette.clone();
        int[] repainted = { 0xFFFFFFFF, 0xFF808080, 0xFF00FFFF, 0xFF00FFFF, 0, 0xFFFFFFFF };
        assertArrayEquals(repainted, rgb(game.loadImageWithPalette(1, palette)));
        assertArrayEquals(given, palette);
        assertArrayEquals(png, game.readBytes(1));
        assertArrayEquals(expected, rgb(game.loadImage(1)));
    }

    @Test
    public void truncatedBankFailsToLoad() throws Exception {
        TestGame game = new TestGame();
        BankWriter bank = new BankWriter();
        bank.addPacked(BankWriter.png(3, 2, COLOURS, PIXELS, false));
        byte[] bytes = bank.toBytes();
        // Ten bytes missing from the last record must make loadBank return false.
        assertFalse(game.loadBank(new DataInputStream(new ByteArrayInputStream(Arrays.copyOf(bytes, bytes.length - 10)))));
    }
}
