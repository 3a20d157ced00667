/*
 * Checks that key presses collect into two bit masks at each latch: pressedKeys holds keys pressed
 * since the previous latch, and keyState holds those plus keys still held. Each code in the table
 * sets the bit beside it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class KeysTest {
    @Test
    public void keysAreLatchedOncePerUpdate() {
        TestGame game = new TestGame();
        int[] codes = { -1, -2, -3, -4, -5, -6, -7, '*', '#', '0', '5', '9' };
        int[] bits = { 1, 6, 2, 5, 8, 27, 29, 10, 3, 16, 21, 25 };
        int mask = 0;
        for (int i = 0; i < codes.length; i++) {
            game.keyPressed(codes[i]);
            mask |= 1 << bits[i];
        }
        // 100 has no entry in the table, so the mask gets no bit for it, and the asserts show the
        // game ignores it.
        game.keyPressed(100);
        game.latchKeys();
        assertEquals(mask, game.pressedKeys);
        assertEquals(mask, game.keyState);

        // held keys stay in keyState only; a key released before the latch counts once
        game.resetKeys();
        game.keyPressed(-1);
        game.keyPressed(-5);
        game.keyReleased(-5);
        game.latchKeys();
        assertEquals(1 << 1 | 1 << 8, game.pressedKeys);
        assertEquals(1 << 1 | 1 << 8, game.keyState);
        game.latchKeys();
        assertEquals(0, game.pressedKeys);
        // -1 was never released, so its bit stays in keyState while pressedKeys falls back to
        // zero.
        assertEquals(1 << 1, game.keyState);

        // resetKeys clears keyState even though -1 is still held, and the next latch does not
        // bring it back.
        game.resetKeys();
        assertEquals(0, game.keyState);
        game.latchKeys();
        assertEquals(0, game.keyState);
    }
}
