/*
 * Loads a bank with the SpriteTest sheet, a glyph sprite record and a UTF-8 string table, then
 * checks string lookup and text drawn with glyph sprites as the font. Each glyph's character code
 * is a running sum of the offsetY deltas: 65, 66, 67, then 67 + 166 = 233 for 'é'. drawString
 * renders at (16, 16) on a white 32x32 image so the anchors can be tested in every direction.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextTest {
    // glyphs 'A', 'B', 'C', 'é': code deltas in offsetX/offsetY, real offsets in originX/originY,
    // advance in extentX; metrics: font height 10, baseline 8, advance of a missing glyph 5, 255 marker
    static final short[][] GLYPHS = {
            { 0, 65, 0, 0, 1, 1, 0, 1, 3, 10 },
            { 0, 1, 1, 0, 1, 1, 1, 0, 4, 8 },
            { 0, 1, 2, 0, 1, 1, 0, 2, 2, 5 },
            { 0, 166, 0, 1, 1, 1, 0, 0, 6, 255 } };

    static TestGame loadBank() throws Exception {
        TestGame game = new TestGame();
        BankWriter bank = new BankWriter();
        bank.add(0, BankWriter.sheet(4, 3, SpriteTest.COLOURS, SpriteTest.SHEET, 0));
        bank.add(2, BankWriter.sprites(0, new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }, 0, GLYPHS));
        bank.add(3, BankWriter.strings(new String[] { "Hello", "Grüße €", "" }));
        assertTrue(game.loadBank(bank.stream()));
        return game;
    }

    static int[] drawString(TestGame game, String text, int anchor) {
        Image image = Image.createImage(32, 32);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 32, 32);
        g.setColor(0);
        game.drawString(g, text, 16, 16, anchor);
        return BankTest.rgb(image);
    }

    @Test
    public void stringTableReadsUtf8() throws Exception {
        TestGame game = loadBank();
        game.loadStrings(2);
        assertEquals("Hello", game.getString(0));
        assertEquals("Grüße €", game.getString(1));
        assertEquals("", game.getString(2));

        // A negative index clears the table, so getString then throws NullPointerException.
        game.loadStrings(-1);
        try {
            game.getString(0);
            fail("the table was cleared");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void glyphFontMeasuresAndDrawsAtAnchors() throws Exception {
        TestGame game = loadBank();
        game.setGlyphs(game.loadSprites(1));

        assertEquals(10, game.getFontHeight());
        // '?' has no glyph, so it takes the missing-glyph advance: 3 + 4 + 5 + 2 = 14.
        assertEquals(3 + 4 + 5 + 2, game.measureString("AB?C"));
        assertEquals(6, game.measureChar('é'));

        // "AB" is 7 wide: A's red pixel at (x, y + 1), B's green one at (x + 4, y)
        int[][] anchors = { { Graphics.LEFT | Graphics.TOP, 16, 16 }, { Graphics.HCENTER | Graphics.TOP, 13, 16 },
                { Graphics.RIGHT | Graphics.TOP, 9, 16 }, { Graphics.LEFT | Graphics.BOTTOM, 16, 6 },
                { Graphics.LEFT | Graphics.BASELINE, 16, 8 } };
        for (int i = 0; i < anchors.length; i++) {
            int[] expected = new int[32 * 32];
            Arrays.fill(expected, 0xFFFFFFFF);
            int x = anchors[i][1];
            int y = anchors[i][2];
            expected[(y + 1) * 32 + x] = 0xFFFF0000;
            // B starts after A's advance of 3, and its origin adds 1, giving x + 4.
            expected[y * 32 + x + 4] = 0xFF00FF00;
            assertArrayEquals("anchor " + anchors[i][0], expected, drawString(game, "AB", anchors[i][0]));
        }

        // With no glyphs, the font height and string width come from the default Font, and drawing
        // must still mark some pixels.
        game.setGlyphs(null);
        Font font = Font.getFont(0, 0, 0);
        assertEquals(font.getHeight(), game.getFontHeight());
        assertEquals(font.stringWidth("AB"), game.measureString("AB"));
        int[] white = new int[32 * 32];
        Arrays.fill(white, 0xFFFFFFFF);
        assertFalse(Arrays.equals(white, drawString(game, "AB", Graphics.LEFT | Graphics.TOP)));
    }
}
