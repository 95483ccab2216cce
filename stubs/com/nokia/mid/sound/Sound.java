// Stand-in for Nokia's UI API Sound, the phone's sound device, which no registry serves. It keeps
// the clip it is given and plays nothing here. Only the members the game calls are here.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_WAV = 5;

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
    }
}
