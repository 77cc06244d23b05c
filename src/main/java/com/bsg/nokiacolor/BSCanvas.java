package com.bsg.nokiacolor;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;

/**
 * Full screen game canvas: the commands a game hands to its MIDlet, the texts of /lang, fonts,
 * sound and vibration.
 */
public abstract class BSCanvas extends Canvas {
    public static final Command DISPLAY_CANVAS=new Command("Game",Command.SCREEN,1);
    public static final Command DISPLAY_MENU=new Command("Menu",Command.SCREEN,1);
    public static final Command GAME_ENDED=new Command("Game ended",Command.SCREEN,1);
    
    //key code of the soft key that opens the menu (the left one)
    protected static final int KEY_OPTIONS=-6;
    
    //the MIDlet, which receives the commands above
    protected CommandListener commandListener;
    public boolean paused;
    protected int score;
    //the texts of /lang and the font attribute of each
    protected String[] langT;
    protected int[] langA;
    
    /**
     * Goes full screen and reads /lang: a short count, then per text an int font attribute and
     * the text in UTF.
     */
    public BSCanvas(){
        setFullScreenMode(true);
        try{
            DataInputStream dis=new DataInputStream(this.getClass().getResourceAsStream("/lang"));
            langT=new String[dis.readShort()];
            langA=new int[langT.length];
            for (int i=0;i<langT.length;i++){
                langA[i]=dis.readInt();
                langT[i]=dis.readUTF();
            }
            dis.close();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void setCommandListener(CommandListener l){
        super.setCommandListener(l);
        commandListener=l;
    }
    
    /**
     * The attribute is face|style|size, from Font's constants.
     */
    protected Font getFont(int attribute){
        return Font.getFont(attribute&(Font.FACE_MONOSPACE|Font.FACE_PROPORTIONAL),
            attribute&(Font.STYLE_BOLD|Font.STYLE_ITALIC|Font.STYLE_UNDERLINED),
            attribute&(Font.SIZE_SMALL|Font.SIZE_LARGE));
    }
    
    /**
     * Plays a com.nokia.mid.sound.Sound once.
     */
    protected void playSound(Object sound){
        ((Sound)sound).play(1);
    }
    
    protected void vibrate(int freq,int ms){
        DeviceControl.startVibra(freq,ms);
    }
}
