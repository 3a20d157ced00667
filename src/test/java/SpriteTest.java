/*
 * Builds a bank from a packed 4x3 sheet and a sprite record, loads the sprites and compares each
 * drawing pixel by pixel with a reference built straight from SHEET. draw renders a sprite at (8,
 * 8) on a white 16x16 image. expected places the same pixels, skipping colour 0 and any pixel
 * outside the sheet, and mirrors across x on flag bit 2 and across y on flag bit 1.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SpriteTest {
    static final int[] COLOURS = BankTest.COLOURS;
    static final int[] OTHER_COLOURS = { 0x000000, 0x111111, 0x222222, 0x333333 };
    // a 4x3 sheet, colour 0 transparent
    static final byte[] SHEET = { 1, 2, 3, 0, 3, 0, 1, 2, 2, 1, 0, 3 };
    // offsetX, offsetY, srcX, srcY, width, height, originX, originY, extentX, metric
    static final short[][] FIELDS = {
            { -1, -2, 0, 0, 3, 2, -300, -5, 200, 1000 },
            { 2, 1, 1, 1, 3, 2, 7, 5, 9, 255 },
            // runs past the sheet's right and bottom edges
            { 0, 0, 3, 2, 2, 2, 0, 0, 0, 0 } };
    static final int[] WIDTHS = { 1, 1, 1, 1, 1, 1, 2, 1, 1, 2 };

    // the sprite drawn at (8, 8) of a white 16x16 image
    static int[] draw(TileSprite sprite, int flags) {
        Image image = Image.createImage(16, 16);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 16, 16);
        sprite.draw(g, 8, 8, flags);
        return BankTest.rgb(image);
    }

    // where each visible pixel of the sprite's region belongs, mirrored about (8, 8) by the flags
    static int[] expected(short[] f, int flags, int[] colours) {
        int[] rgb = new int[256];
        Arrays.fill(rgb, 0xFFFFFFFF);
        for (int j = 0; j < f[5]; j++) {
            for (int i = 0; i < f[4]; i++) {
                int sx = f[2] + i;
                int sy = f[3] + j;
                // The third field starts at (3, 2) with size 2x2, so only its top-left pixel lies
                // in the sheet, and SHEET[11] is 3, so exactly one pixel is drawn.
                if (sx < 4 && sy < 3 && SHEET[sy * 4 + sx] != 0) {
                    // For field 0, i = 0: unflipped x = 8 - 1 = 7, and mirrored x = 7 + 1 = 8,
                    // which is 15 - 7, the reflection about the line between columns 7 and 8.
                    int x = (flags & 2) != 0 ? 7 - f[0] - i : 8 + f[0] + i;
                    int y = (flags & 1) != 0 ? 7 - f[1] - j : 8 + f[1] + j;
                    rgb[y * 16 + x] = 0xFF000000 | colours[SHEET[sy * 4 + sx]];
                }
            }
        }
        return rgb;
    }

    static TestGame loadBank(int variants) throws Exception {
        TestGame game = new TestGame();
        BankWriter bank = new BankWriter();
        bank.addPacked(BankWriter.sheet(4, 3, COLOURS, SHEET, variants));
        // The sheet is added first and the sprites second, which is why loadSprites(1) finds the
        // sprites and loadSprites(0) in the last test finds the sheet.
        bank.add(2, BankWriter.sprites(0, WIDTHS, variants, FIELDS));
        assertTrue(game.loadBank(bank.stream()));
        return game;
    }

    @Test
    public void spritesLoadAndDrawMirrored() throws Exception {
        TestGame game = loadBank(3);
        TileSprite[] sprites = game.loadSprites(1);

        assertEquals(3, sprites.length);
        TileSprite s = sprites[0];
        // srcX and srcY are not read back here; the other stored fields must come back unchanged,
        // including values as far apart as -300 and 1000.
        assertArrayEquals(new short[] { -1, -2, 3, 2, -300, -5, 200, 1000 },
                new short[] { s.offsetX, s.offsetY, s.width, s.height, s.originX, s.originY, s.extentX, s.metric });
        assertEquals(255, sprites[1].metric);
        for (int k = 0; k < sprites.length; k++) {
            for (int flags = 0; flags < 4; flags++) {
                assertArrayEquals("sprite " + k + " flags " + flags, expected(FIELDS[k], flags, COLOURS), draw(sprites[k], flags));
            }
        }

        // Loading with another palette keeps the shapes but draws them in OTHER_COLOURS. The check
        // after it shows that a plain loadSprites afterwards still uses the bank's own colours.
        TileSprite[] repainted = game.loadSpritesWithPalette(1, BankWriter.palette(OTHER_COLOURS));
        for (int flags = 0; flags < 4; flags++) {
            assertArrayEquals(expected(FIELDS[0], flags, OTHER_COLOURS), draw(repainted[0], flags));
        }
        assertArrayEquals(expected(FIELDS[1], 3, COLOURS), draw(game.loadSprites(1)[1], 3));
    }

    @Test
    public void sheetWithOneVariantLoads() throws Exception {
        // With variants set to 2, sprite 1 must still draw correctly both unflipped and mirrored
        // across x.
        TileSprite[] sprites = loadBank(2).loadSprites(1);
        assertArrayEquals(expected(FIELDS[1], 0, COLOURS), draw(sprites[1], 0));
        assertArrayEquals(expected(FIELDS[1], 2, COLOURS), draw(sprites[1], 2));
    }

    @Test
    public void recordThatIsNoSpriteRecordGivesNull() throws Exception {
        assertNull(loadBank(1).loadSprites(0));
    }
}
