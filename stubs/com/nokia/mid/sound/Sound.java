// Device stand-in for the phone's Nokia UI API (com.nokia.mid.sound.Sound), which no
// registry serves. It holds only what SoundPool calls and keeps the player state:
// playing after play, stopped after stop, uninitialized after release. It makes no sound.
package com.nokia.mid.sound;

public class Sound
{
  public static final int SOUND_PLAYING = 0;
  public static final int SOUND_STOPPED = 1;
  public static final int SOUND_UNINITIALIZED = 3;

  private int state;

  /**
   * Data and type are never read, so any non-null bytes load; the Nokia class parses them and
   * rejects an unsupported type.
   */
  public Sound(byte[] data, int type)
  {
    if(data == null) throw new NullPointerException();
    state = SOUND_STOPPED;
  }

  public void play(int loop)
  {
    if(state != SOUND_UNINITIALIZED) state = SOUND_PLAYING;
  }

  public void stop()
  {
    if(state == SOUND_PLAYING) state = SOUND_STOPPED;
  }

  public void release()
  {
    state = SOUND_UNINITIALIZED;
  }

  public int getState()
  {
    return state;
  }
}
