import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Loaded sounds sit in fixed slots; queuePlay only marks one as pending, and run starts it.
 */
public final class SoundPool implements Runnable
{
  private TiledGameCanvas host;
  private volatile boolean released;
  // Track currently playing
  private Player currentPlayer;
  private Sound currentSound;
  private int currentIndex;
  private int pendingIndex;
  // One entry per pool slot
  private Player[] players;
  private Sound[] sounds;
  private int count;
  private int[] loops;
  private int[] priorities;
  
  public final synchronized void release() {
    if(released) return;
    // Set first so queued plays and later calls do nothing; repeat calls return early.
    released = true;
    unload(-1);
  }

  private boolean canPlay() {
    // Ensure host settings are up to date
    host.persistSettings(false);
    return host.soundEnabled && !released;
  }

  public final void setEnabled(boolean enabled) {
    // canPlay is checked so the refreshed setting is used. Playback stops before the flag changes.
    if(canPlay() != enabled) {
      stopPlayback();
      host.soundEnabled = enabled;
      host.persistSettings(true);
    }
  }

  private static String mimeType(byte fmt) {
    if(fmt == 1) { return "audio/x-wav"; }
    else if(fmt == 2) { return "audio/mpeg"; }
    else if(fmt == 3) { return "audio/amr"; }
    else if(fmt == 4) { return "audio/aac"; }
    else if(fmt == 7) { return "application/vnd.nokia.ringing-tone"; }
    else if(fmt == 8) { return "audio/x-tone-seq"; }
    // Any other format code falls back to MIDI.
    return "audio/midi";
  }

  // Called by the scheduler thread to start queued play
public final synchronized void run() {
  if(released || !canPlay() || pendingIndex < 0) return;
  // Read the slot before stopPlayback, which also clears pendingIndex.
  int idx = pendingIndex;
  // Stop any current playback
  if(currentIndex >= 0) stopPlayback();
  pendingIndex = -1;
  Player p;
  if((p = players[idx]) != null) {
    // If prefetch or start fails, the request is dropped and nothing is marked current.
    try { p.prefetch(); } catch(Throwable t) { return; }
    // Rewind to the start
    try { p.setMediaTime(0L); } catch(Throwable t) {}
    // Honor configured loop count
    try { p.setLoopCount(loops[idx]); } catch(Throwable t) {}
    try { p.start(); } catch(Throwable t) { return; }
    currentPlayer = p;
  } else {
    Sound s = sounds[idx];
    if(s != null) {
      int lp = loops[idx];
      // Player treats -1 as endless looping; Sound.play takes 0 for that.
      s.play(lp == -1 ? 0 : lp);
    }
    currentSound = s;
  }
  currentIndex = idx;
}

public final synchronized void load(int index, int id, int loopCount, int priority) {
  if(released) return;
  loops[index] = loopCount;
  priorities[index] = priority;
  try {
    byte[] data = host.readBytes(id);
    // determine format from stored records
    byte fmt = host.recordTypes[id & 0x3FF];
    if(fmt == 7) {
      // ringing tone
      sounds[index] = new Sound(data, 1);
    } else {
      players[index] = Manager.createPlayer(new ByteArrayInputStream(data), mimeType(fmt));
      players[index].realize();
      players[index].prefetch();
    }
  } catch(Throwable t) { }
}

  // -- Unload sounds --
public final synchronized void unload(int index) {
  if(index == -1) {
    // -1 unloads every slot.
    for(int i=0;i<count;i++) unload(i);
    return;
  }
  // Stop current playback if it uses this index
  if(currentIndex == index || pendingIndex == index) stopPlayback();
  if(players[index] != null) { players[index].close(); players[index] = null; }
  if(sounds[index] != null) { sounds[index].release(); sounds[index] = null; }
}

  // -- Play request: queue on scheduler thread --
  // Priority policy:
  //  - If something is pending, replace it unless its priority value is higher.
  //  - If something is active, ignore requests with a lower priority value.

public final synchronized void queuePlay(int index) {
  if(released) return;
  if(!canPlay()) return;

  if(players[index] == null && sounds[index] == null) return;

  // Replace pending request unless it has a higher priority value
  if(pendingIndex < 0 || priorities[pendingIndex] <= priorities[index]) {
    if(currentIndex >= 0) {
      // Let an active higher-priority sound keep playing
      if(currentPlayer != null && currentPlayer.getState() == Player.STARTED && priorities[currentIndex] > priorities[index]) return;
      if(currentSound != null && currentSound.getState() == Sound.SOUND_PLAYING && priorities[currentIndex] > priorities[index]) return;
    }
    pendingIndex = index;
  }
}

public final synchronized void stopPlayback() {
  if(currentPlayer != null) {
    try { if(currentPlayer.getState() == Player.STARTED) currentPlayer.stop(); } catch(Throwable t) {}
    currentPlayer = null;
  }
  if(currentSound != null) {
    try { if(currentSound.getState() == Sound.SOUND_PLAYING) currentSound.stop(); } catch(Throwable t) {}
    currentSound = null;
  }
  // This also cancels anything run would start next.
  pendingIndex = -1;
  currentIndex = -1;
}

  public SoundPool(TiledGameCanvas host, int maxPlayers)
  {
    this.host = host;
    // -1 marks no current and no pending slot.
    this.currentIndex = this.pendingIndex = -1;
    this.count = maxPlayers;
    loops = new int[count];
    priorities = new int[count];
    sounds = new Sound[count];
    players = new Player[count];
    // The host keeps this pool as its frameTask, and run picks up queued plays from there.
    host.frameTask = this;
  }
}
