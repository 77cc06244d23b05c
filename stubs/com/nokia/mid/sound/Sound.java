package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia phone's sound API, which no registry serves: it takes the tone data and
 * plays nothing.
 */
public class Sound {
    public static final int FORMAT_TONE=1;
    
    public Sound(byte[] data,int type){
    }
    
    public void play(int loop){
    }
}
