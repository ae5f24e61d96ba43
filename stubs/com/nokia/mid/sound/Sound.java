// Stand-in for the Nokia sound API's Sound, which no registry serves. It stands for the phone's
// sound device and is not rebuilt: it plays nothing, but keeps its state like the real one
// (stopped after creation, playing after play() until stop() or release(), uninitialized after release()).
package com.nokia.mid.sound;

public class Sound {
    private static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    private static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_STOPPED;

    /** type is FORMAT_TONE (1) in this program; the data is not read. */
    public Sound(byte[] data, int type) {
    }

    public synchronized void play(int loop) {
        if (state != SOUND_UNINITIALIZED) {
            state = SOUND_PLAYING;
        }
    }

    public synchronized void stop() {
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
        }
    }

    public synchronized int getState() {
        return state;
    }

    public void setGain(int gain) {
    }

    public synchronized void release() {
        state = SOUND_UNINITIALIZED;
    }
}
