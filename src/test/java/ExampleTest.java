/*
 * Builds the bank ExampleMIDlet reads as file 1 and checks that example/1 holds exactly those
 * bytes, rewriting the file first when the writeExampleBank property is true. A second test runs
 * ExampleMIDlet in the emulator from target/classes, finds the border, title and creature in
 * screen pixels, then presses keys to scroll, switch sound off and exit.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class ExampleTest {
    static final int[] TILE_COLOURS = { 0x000000, 0x2E8B3A, 0x4CAF50, 0x2060C0, 0x80B0F0, 0x808080, 0x505050, 0xF0D040 };
    static final int[] SPRITE_COLOURS = { 0x000000, 0xD03030, 0xFFFFFF };

    // grass, water, stone and flower tiles, each 8x8
    static int tilePixel(int tile, int x, int y) {
        // Returns indices into TILE_COLOURS: tile 1 from 3 and 4, tile 2 from 6 on its top and
        // left edges and 5 inside, tile 3 a 2x2 centre of 7 on grass, and grass of 1 and 2
        // otherwise.
        if (tile == 1) {
            return y % 4 == 1 && (x + y) % 4 < 2 ? 4 : 3;
        } else if (tile == 2) {
            return x == 0 || y == 0 ? 6 : 5;
        } else if (tile == 3 && x >= 3 && x <= 4 && y >= 3 && y <= 4) {
            return 7;
        }
        return (x + 3 * y) % 5 == 0 ? 2 : 1;
    }

    // two 8x8 frames of a round red creature, its eyes one row lower in the second
    static int spritePixel(int frame, int x, int y) {
        if ((x == 2 || x == 5) && y == 2 + frame) {
            return 2;
        }
        // A disc centred at (3.5, 3.5) of radius 3.5, tested on doubled coordinates to stay in
        // integers.
        return (2 * x - 7) * (2 * x - 7) + (2 * y - 7) * (2 * y - 7) <= 49 ? 1 : 0;
    }

    static byte[] exampleBank() throws Exception {
        byte[] tiles = new byte[32 * 8];
        byte[] creature = new byte[16 * 8];
        // The strip is 32x8, four tiles across: i % 32 / 8 picks the tile, i % 8 the column and i
        // / 32 the row.
        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = (byte) tilePixel(i % 32 / 8, i % 8, i / 32);
        }
        for (int i = 0; i < creature.length; i++) {
            creature[i] = (byte) spritePixel(i % 16 / 8, i % 8, i / 16);
        }
        BankWriter bank = new BankWriter();
        // Record order gives the indices ExampleMIDlet reads: 0 strings, 1 tiles, 2 sprite sheet,
        // 3 sprites over record 2, 4 animation, 5 sound.
        bank.add(3, BankWriter.strings(new String[] { "TILED ENGINE" }));
        bank.addPacked(BankWriter.png(32, 8, TILE_COLOURS, tiles, false));
        bank.addPacked(BankWriter.sheet(16, 8, SPRITE_COLOURS, creature, 0));
        // Both sprites are 8x8 with offset (-4, -8), cut from x 0 and 8 of the sheet; only the
        // first two field groups are stored, one byte each.
        bank.add(2, BankWriter.sprites(2, new int[] { 1, 1, 1, 1, 1, 1, 0, 0, 0, 0 }, 0,
                new short[][] { { -4, -8, 0, 0, 8, 8, 0, 0, 0, 0 }, { -4, -8, 8, 0, 8, 8, 0, 0, 0, 0 } }));
        // hops 3 pixels up and back down, a quarter second each way
        bank.add(4, BankWriter.animation(new int[][] { { -1, 250, 0, -3, 0, 1, 250, 0, 0, 0, 0 } }, new int[][] { { 0, 0, 0 }, { 1, 0, 0 } }));
        bank.add(1, BankWriter.wav(800));
        return bank.toBytes();
    }

    @Test
    public void exampleBankIsTheBankWritersOutput() throws Exception {
        File file = new File("example/1");
        if (Boolean.getBoolean("writeExampleBank")) {
            FileOutputStream out = new FileOutputStream(file);
            out.write(exampleBank());
            out.close();
        }
        assertArrayEquals("run with -DwriteExampleBank=true to write example/1 anew", exampleBank(), Files.readAllBytes(file.toPath()));
    }

    private static int pixel(int x, int y) {
        return Emulator.pixel(x, y) & 0xFFFFFF;
    }

    private static boolean titleShown() {
        for (int x = 40; x < 136; x++) {
            for (int y = 4; y < 20; y++) {
                if (pixel(x, y) == 0xFFFFFF) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exampleRunsInTheEmulator() throws Exception {
        MIDlet midlet = Emulator.start(new String[] { "--appclasspath", "target/classes", "ExampleMIDlet" });
        DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        // Waits up to 5 s for a frame with the stone border's edge colour at the top left.
        for (int i = 0; i < 500 && (Emulator.screen() == null || pixel(0, 0) != TILE_COLOURS[6]); i++) {
            Thread.sleep(10);
        }

        assertEquals("stone border", TILE_COLOURS[6], pixel(0, 0));
        assertTrue("the title", titleShown());
        // (4, 12) lies inside the border tile at column 0, row 1, away from its darker top and
        // left edges.
        assertEquals(TILE_COLOURS[5], pixel(4, 12));
        // With offset (-4, -8) at (88, 140) the creature covers x 84-91, rows 132-139, or three
        // rows higher during the hop; (88, 135) is then local (4, 3) or (4, 6), both inside the
        // disc.
        assertEquals("the creature", SPRITE_COLOURS[1], pixel(88, 135));

        // Holds the key coded -4 until the border column leaves (4, 12), scrolling 4 pixels a
        // frame, for at most 2 s.
        keys.keyPressed(-4);
        for (int i = 0; i < 200 && pixel(4, 12) == TILE_COLOURS[5]; i++) {
            Thread.sleep(10);
        }
        keys.keyReleased(-4);
        assertTrue("scrolled past the border", pixel(4, 12) != TILE_COLOURS[5]);

        keys.keyPressed('#');
        keys.keyReleased('#');
        // The sound setting is read back from store -9, whose first byte is expected to become 0.
        for (int i = 0; i < 200 && TiledGameCanvas.readStore(-9)[0] != 0; i++) {
            Thread.sleep(10);
        }
        assertEquals("sound switched off", 0, TiledGameCanvas.readStore(-9)[0]);

        // The key coded -7 should end the MIDlet, after which the bridge holds no context for it.
        keys.keyPressed(-7);
        keys.keyReleased(-7);
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(10);
        }
        assertNull("the MIDlet ended", MIDletBridge.getMIDletContext(midlet));
    }
}
