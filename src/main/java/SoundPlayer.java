/*
 * A background thread loads, plays and stops sounds through the Nokia Sound API. Callers post a
 * request in a static field (reqLoad, reqStop or reqPlay) and wake the thread. The run loop then
 * handles one request per wake-up, in that priority order. GameState.currentSound holds the index
 * of the playing sound, and the load, play and stop paths all read and reset it.
 */
import com.nokia.mid.sound.Sound;

public final class SoundPlayer extends Thread
{
    static Sound[] sounds;
    static Sound currentSound;
    
    /**
     * Linear search of GameState.loopSounds; ids found there are built as FORMAT_WAV, all others
     * as FORMAT_TONE.
     */
    private static boolean isLooping(int soundId)
    {
        boolean looping = false;
        for(int i=0; i<GameState.loopSounds.length; i++)
            if(soundId == GameState.loopSounds[i])
            {
                looping = true;
                break;
            }
        return looping;
    }
    
    /**
     * Synchronized on the same monitor as run, so this can only enter while the thread is parked
     * in wait().
     */
    final synchronized void requestPlay(int soundId)
    {
        reqPlay = soundId;
        notify();
    }
    
    final synchronized void requestStop()
    {
        // Any value other than -1 triggers a stop; 0 is just a marker.
        reqStop = 0;
        notify();
    }
    
    static int reqPlay = -1;
    static int reqLoad = -1;
    static int reqStop = -1;
    public static boolean running = true;
    
    public final void loadSounds(final int soundId)
    {
        try
        {
            String fileName = null;
            byte[] pcmData = null;
            int initMode = Sound.FORMAT_TONE;
            // For the game bank, entry i is read at i-3: a request for 3 loads only slot 3 from
            // entry 0.
            int first = soundId;
            int last = first + 13;
            int offset = 3;
            // ids 0 and 2 come from the menu bank, the rest from the game bank
            if(soundId == 0 || soundId == 2)
            {
                fileName = "/s_m.bin";
                offset = 0;
                first = soundId;
                last = first + 1;
                // From the menu bank, 0 loads slots 0 and 1, and 2 loads slot 2 alone.
                if(soundId == 0)
                    last = first + 2;
            }
            else
            {
                fileName = "/s_g.bin";
                if(soundId == 3)
                    last = soundId + 1;
            }
            if(sounds == null)
                sounds = new Sound[17];
            else
            {
                stopSound();
                // sound 3 stays loaded across reloads
                for(int i=0; i<sounds.length; i++)
                    if(sounds[i] != null && i != 3)
                    {
                        sounds[i].release();
                        sounds[i] = null;
                    }
            }
            // Cleared so stopSound and playSound don't act on an index whose Sound was just
            // released.
            GameState.currentSound = -1;
            for(int i=first; i<last; i++)
            {
                pcmData = GameState.getSoundData(GameState.loadResource(fileName), i-offset);
                initMode = isLooping(i) ? Sound.FORMAT_WAV : Sound.FORMAT_TONE;
                sounds[i] = new Sound(pcmData, initMode);
            }
        }
        catch(Exception e) { }
        GameState.flushSound();
    }
    
    /**
     * An out-of-range id is caught here and yields null, which playSound treats as nothing to
     * play.
     */
    private static Sound getSound(int soundId)
    {
        Sound sound = null;
        try
        {
            sound = sounds[soundId];
        }
        catch(Exception e)
        {
            currentSound = null;
        }
        GameState.flushSound();
        return sound;
    }
    
    private void playSound(int soundId)
    {
        if(GameState.soundEnabled[1] == 0)
            return;
        // Skips restarting ids 0 to 2 when already current, so a repeating sound is not cut off by
        // a repeat request.
        if(soundId == GameState.currentSound && soundId < 3)
            return;
        try
        {
            stopSound();
            currentSound = getSound(soundId);
            if(currentSound == null)
                return;
            if(!GameState.muted)
            {
                GameState.currentSound = soundId;
                // ids 0 to 2 repeat 32 times, the rest play once
                if(soundId == 1 || soundId == 0 || soundId == 2)
                    currentSound.play(32);
                else
                    currentSound.play(1);
                GameState.currentSound = soundId;
            }
        }
        catch(Exception e)
        {
            stopSound();
        }
    }
    
    public static void stopSound()
    {
        int index = -1;
        // Uses the stored index only to check that slot is loaded; the stop itself goes to the
        // currentSound object.
        if((index = GameState.currentSound) < 0)
            return;
        if(sounds[index] == null || sounds == null)
            return;
        try
        {
            try
            {
                if(currentSound.getState() == Sound.SOUND_PLAYING)
                {
                    currentSound.stop();
                    // Yields once so the stop can take effect before a new sound starts.
                    if(currentSound.getState() != Sound.SOUND_STOPPED)
                        Thread.yield();
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            GameState.currentSound = -1;
        }
        catch(Exception e)
        {
            
        }
    }
    
    public final synchronized void run()
    {
        while (running)
        {
            // Only one request is served per wake-up; the others stay set for a later notify, and
            // each is reset to -1 after handling.
            if(reqLoad != -1)
            {
                loadSounds(reqLoad);
                reqLoad = -1;
            }
            else if(reqStop != -1)
            {
                stopSound();
                reqStop = -1;
            }
            else if(reqPlay != -1)
            {
                playSound(reqPlay);
                reqPlay = -1;
            }
            try
            {   
                // Releases the monitor, letting requestPlay and requestStop store a request and
                // notify.
                wait();
            }
            catch (Exception e) { }
        }
    }
}
