// Stand-in for Nokia's UI API Sound, the phone's sound device, which no registry serves. It takes
// the clip it is given and plays nothing here. Only the members the game calls are here.
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_WAV = 5;

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }
}
