/*
 * Drives SoundPool with a bank of one type 1 record and two type 7 records, and reads the pool's
 * private fields by reflection to see which sound is current. A pool of three slots installs
 * itself as the game's frame task. Queued requests start only when run() executes, from the game
 * loop while the canvas is shown or from direct calls here. The test covers priority rules,
 * locking against other threads, unload, disabling with the setting saved, and release.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class SoundPoolTest {
    /**
     * Looks the field up by name, so renaming a SoundPool field breaks this test when it runs, not
     * when it compiles.
     */
    private static Object field(SoundPool pool, String name) throws Exception {
        Field field = SoundPool.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(pool);
    }

    /**
     * Polls up to 200 times at 10 ms, about two seconds, then returns even if the sound never
     * started; the assert that follows reports that case.
     */
    private static void waitUntilPlaying(Sound sound) throws InterruptedException {
        for (int i = 0; i < 200 && sound.getState() != Sound.SOUND_PLAYING; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void poolPlaysByPriorityFromTheGameLoop() throws Exception {
        TestGame game = new TestGame();
        BankWriter bank = new BankWriter();
        bank.add(1, BankWriter.wav(800));
        bank.add(7, new byte[] { 2, 74, 58, 64 });
        bank.add(7, new byte[] { 2, 74, 58, 80 });
        assertTrue(game.loadBank(bank.stream()));

        SoundPool pool = new SoundPool(game, 3);
        assertSame(pool, game.frameTask);
        pool.load(0, 0, 1, 1);
        pool.load(1, 1, -1, 5);
        pool.load(2, 2, 1, 2);
        // The reads show that slot 0 is held as a Player and slots 1 and 2 as Sound objects; the
        // later asserts rank slot 1 above slot 2 and slot 2 above slot 0.
        Player player = ((Player[]) field(pool, "players"))[0];
        Sound[] sounds = (Sound[]) field(pool, "sounds");
        Sound high = sounds[1];
        Sound low = sounds[2];
        assertNotNull(player);
        assertNotNull(high);

        // the game loop starts what is queued
        Display.getDisplay(game.midlet).setCurrent(game);
        pool.queuePlay(1);
        waitUntilPlaying(high);
        assertEquals(Sound.SOUND_PLAYING, high.getState());
        Display.getDisplay(game.midlet).setCurrent(new Form("paused"));
        for (int i = 0; i < 200 && game.isShown(); i++) {
            Thread.sleep(10);
        }

        // an active higher-priority sound keeps playing; a higher-priority one replaces the active one
        pool.queuePlay(2);
        pool.run();
        assertEquals(Sound.SOUND_PLAYING, high.getState());
        assertEquals(Sound.SOUND_STOPPED, low.getState());
        pool.stopPlayback();
        assertEquals(Sound.SOUND_STOPPED, high.getState());
        pool.queuePlay(2);
        pool.run();
        // Slot 2 is playing here, and the higher ranked slot 1 stops it and takes over.
        pool.queuePlay(1);
        pool.run();
        assertEquals(Sound.SOUND_STOPPED, low.getState());
        assertEquals(Sound.SOUND_PLAYING, high.getState());

        // a pending request is replaced unless its priority is higher
        pool.stopPlayback();
        pool.queuePlay(0);
        pool.queuePlay(2);
        pool.run();
        assertEquals(Sound.SOUND_PLAYING, low.getState());
        pool.stopPlayback();
        pool.queuePlay(2);
        pool.queuePlay(0);
        pool.run();
        // Slot 0 ranks below the pending slot 2, so it never replaces it and no Player becomes
        // current.
        assertNull(field(pool, "currentPlayer"));
        assertEquals(Sound.SOUND_PLAYING, low.getState());
        pool.stopPlayback();
        pool.queuePlay(0);
        pool.run();
        assertSame(player, field(pool, "currentPlayer"));

        // a request from another thread waits while the pool starts or stops a sound
        pool.stopPlayback();
        Thread request = new Thread(new Runnable() {
            public void run() {
                pool.queuePlay(2);
            }
        });
        // Holding the pool's monitor blocks queuePlay in the other thread, so after 200 ms nothing
        // is pending; once the lock is released the request lands.
        synchronized (pool) {
            request.start();
            request.join(200);
            assertEquals(-1, ((Integer) field(pool, "pendingIndex")).intValue());
        }
        request.join();
        assertEquals(2, ((Integer) field(pool, "pendingIndex")).intValue());

        pool.queuePlay(1);
        pool.run();
        pool.unload(1);
        assertEquals(Sound.SOUND_UNINITIALIZED, high.getState());
        assertNull(sounds[1]);

        // disabled sound stops, is saved, and ignores requests
        pool.queuePlay(2);
        pool.run();
        // Disabling stops the playing sound and writes 0 as the first byte of store -9, the
        // settings store read in StoresTest.
        pool.setEnabled(false);
        assertEquals(Sound.SOUND_STOPPED, low.getState());
        assertEquals(0, TiledGameCanvas.readStore(-9)[0]);
        pool.queuePlay(2);
        pool.run();
        assertEquals(Sound.SOUND_STOPPED, low.getState());

        pool.setEnabled(true);
        // After release every slot is empty, so queuePlay leaves nothing pending even with sound
        // enabled.
        pool.release();
        assertEquals(Sound.SOUND_UNINITIALIZED, low.getState());
        assertNull(((Player[]) field(pool, "players"))[0]);
        pool.queuePlay(2);
        assertEquals(-1, ((Integer) field(pool, "pendingIndex")).intValue());
    }
}
