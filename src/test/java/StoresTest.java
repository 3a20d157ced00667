/*
 * Checks the record store helpers. Settings under key -9 start with sound on and survive into a
 * new game instance. writeStore and readStore return a payload over 800 KB unchanged, and a key
 * that was never written reads back as null.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoresTest {
    @Test
    public void settingsStartOnAndSurviveReload() {
        TestGame game = new TestGame();
        game.persistSettings(false);
        assertTrue(game.soundEnabled);
        assertArrayEquals(new byte[] { -1, -1, -1 }, TiledGameCanvas.readStore(-9));

        game.soundEnabled = false;
        game.persistSettings(true);
        TestGame reloaded = new TestGame();
        reloaded.persistSettings(false);
        assertFalse(reloaded.soundEnabled);
        assertArrayEquals(new byte[] { 0, 1, 1 }, TiledGameCanvas.readStore(-9));
    }

    @Test
    public void storesRoundTripAcrossRecords() {
        byte[] payload = new byte[800 * 1024 + 3];
        for (int i = 0; i < payload.length; i++) {
            // The i >> 10 term shifts the pattern every 1024 bytes, so chunks joined in the wrong
            // order fail the comparison.
            payload[i] = (byte) (i * 31 + (i >> 10));
        }
        assertTrue(TiledGameCanvas.writeStore(7, payload));
        assertArrayEquals(payload, TiledGameCanvas.readStore(7));
        assertNull(TiledGameCanvas.readStore(8));
    }
}
