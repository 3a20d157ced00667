/*
 * Builds one animation record with BankWriter, loads it into a TestGame and checks, call by call,
 * the moves advanceAnimation reports in deltaX and deltaY, the bounds, quads and pixels of the
 * shown sequence, the looping of frame 1 and the state resetAnimations clears.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AnimationTest {
    // frame 0 plays once: 10 ms at (2, 1) showing sequence 0, then 20 ms moving linearly to (6, -3) showing sequence 1;
    // frame 1 loops: 5 ms at (1, 0), then 5 ms at (3, 0)
    static final int[][] FRAMES = { { 1, 10, 2, 1, 0, 0, 20, 6, -3, 0x40, 1 }, { -1, 5, 1, 0, 0, 1, 5, 3, 0, 0, 0 } };
    // sequence 0: sprite 0 alone; sequence 1: sprite 1 at (2, -1) and sprite 0 at (-3, 4)
    static final int[][] SEQUENCES = { { 0, 0, 0 }, { 1, 2, -1, 0, -3, 4 } };

    /**
     * Makes a solid w by h sprite with its offset and size in the data fields; sprite 0 drawn at
     * (10, 10) is then bounded from (10 - 1, 10 - 2) = (9, 8), 3 wide and 2 high, as the first
     * bounds check expects.
     */
    static TileSprite sprite(int colour, int offsetX, int offsetY, int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        TileSprite sprite = new TileSprite(image);
        sprite.setData(new short[] { (short) offsetX, (short) offsetY, 0, 0, (short) w, (short) h, 0, 0, 0, 0 });
        return sprite;
    }

    /**
     * Advances slot n by dt ms, then checks whether it still runs and the move made during that
     * call.
     */
    private static void step(TestGame game, int n, int dt, boolean going, int dx, int dy) {
        assertEquals(going, game.advanceAnimation(n, dt));
        assertEquals(dx, game.deltaX);
        assertEquals(dy, game.deltaY);
    }

    @Test
    public void animationsStepMoveAndDrawTheirSequences() throws Exception {
        TestGame game = new TestGame();
        BankWriter bank = new BankWriter();
        bank.add(4, BankWriter.animation(FRAMES, SEQUENCES));
        assertTrue(game.loadBank(bank.stream()));
        TileSprite[] sprites = { sprite(0xFFFF0000, -1, -2, 3, 2), sprite(0xFF00FF00, 0, 0, 2, 2) };
        int[] bounds = new int[4];

        game.loadAnimation(0);
        game.selectAnimFrame(0, 0, 0);
        game.getAnimBounds(sprites, 0, 10, 10, 0, bounds);
        assertArrayEquals(new int[] { 9, 8, 3, 2 }, bounds);

        // Deltas are the differences between the positions the steps name: over this call and the
        // next two, 2 + 1 + 3 = 6 and 1 - 1 - 3 = -3, ending at the second step's (6, -3).
        step(game, 0, 5, true, 2, 1);
        // halfway into the linear step, showing sequence 1
        step(game, 0, 10, true, 1, -1);
        // Sequence 1 at (10, 10) puts sprite 1 at (12, 9), 2x2, and sprite 0 at (10 - 3 - 1, 10 +
        // 4 - 2) = (6, 12), 3x2; their union runs over x 6 to 14 and y 9 to 14.
        game.getAnimBounds(sprites, 0, 10, 10, 0, bounds);
        assertArrayEquals(new int[] { 6, 9, 8, 5 }, bounds);
        game.getAnimBounds(sprites, 0, 10, 10, 1, bounds);
        assertArrayEquals(new int[] { 6, 6, 8, 5 }, bounds);
        short[] quads = new short[8];
        assertEquals(2, game.fillAnimQuads(quads, 0, 2));
        assertArrayEquals(new short[] { 1, -2, -1, 2, 0, 3, 4, 2 }, quads);

        Image image = Image.createImage(20, 20);
        game.drawAnim(image.getGraphics(), sprites, 0, 10, 10, 0);
        int[] rgb = BankTest.rgb(image);
        // Green falls inside sprite 1's square and red inside sprite 0's rectangle, while (9, 11)
        // between them keeps the new image's white.
        assertEquals(0xFF00FF00, rgb[9 * 20 + 12]);
        assertEquals(0xFF00FF00, rgb[10 * 20 + 13]);
        assertEquals(0xFFFF0000, rgb[12 * 20 + 6]);
        assertEquals(0xFFFF0000, rgb[13 * 20 + 8]);
        assertEquals(0xFFFFFFFF, rgb[11 * 20 + 9]);
        assertEquals(-1, sprites[0].offsetX);

        // the last step ends the single loop, then the frame stays still
        step(game, 0, 30, false, 3, -3);
        step(game, 0, 10, false, 0, 0);

        // a looping frame wraps to its first step
        game.selectAnimFrame(1, 0, 1);
        // 12 ms takes in the step starts at 0, 5 and 10 ms, the last after wrapping: 1 + 2 + 1 =
        // 4; the next 5 ms reaches the second step again, + 2.
        step(game, 1, 12, true, 4, 0);
        step(game, 1, 5, true, 2, 0);

        game.resetAnimations();
        assertEquals(0, game.animCount);
        assertNull(game.frameData);
        game.loadAnimation(0);
        game.selectAnimFrame(0, 0, 1);
        step(game, 0, 6, true, 3, 0);
    }
}
