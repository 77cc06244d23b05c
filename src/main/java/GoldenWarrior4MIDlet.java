import com.bsg.nokiacolor.BSCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Starts the game: the menu, the loading screen, the saved game in RMS and the pause.
 */
public class GoldenWarrior4MIDlet extends MIDlet implements CommandListener {
    private Display display;
    private GoldenWarrior4Canvas canvas;
    private List menu;//0 New game, 1 Continue, 2 Save game, 3 Load game, 4 Exit
    private Form loading;
    private Gauge gauge;
    private boolean playing;//a game is in progress
    
    protected void startApp(){
        if (canvas==null){
            display=Display.getDisplay(this);
            canvas=new GoldenWarrior4Canvas();
            canvas.setCommandListener(this);
            menu=new List("Menu",List.IMPLICIT,new String[]{"New game","Continue","Save game","Load game","Exit"},null);
            menu.setCommandListener(this);
            gauge=new Gauge("Loading",false,100,0);
            loading=new Form("");
            loading.append(gauge);
            display.setCurrent(menu);
        }else if (playing){
            // Back from pauseApp: the paused canvas takes the cheat codes until Continue.
            display.setCurrent(canvas);
        }
    }
    
    protected void pauseApp(){
        canvas.paused=true;
    }
    
    protected void destroyApp(boolean unconditional){
    }
    
    public void commandAction(Command c,Displayable d){
        if (c==BSCanvas.DISPLAY_CANVAS){
            playing=true;
            display.setCurrent(canvas);
        }else if (c==BSCanvas.DISPLAY_MENU){
            display.setCurrent(menu);
        }else if (c==BSCanvas.GAME_ENDED){
            playing=false;
            display.setCurrent(menu);
        }else if (c==List.SELECT_COMMAND){
            int item=menu.getSelectedIndex();
            if (item==0){
                load(null);
            }else if ((item==1||item==2) && playing){
                if (item==2){
                    try{
                        byte[] data=canvas.saveGame(gauge);
                        RecordStore rs=RecordStore.openRecordStore("save",true);
                        if (rs.getNumRecords()==0){
                            rs.addRecord(data,0,data.length);
                        }else{
                            rs.setRecord(1,data,0,data.length);
                        }
                        rs.closeRecordStore();
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                canvas.paused=false;
                display.setCurrent(canvas);
            }else if (item==3){
                try{
                    RecordStore rs=RecordStore.openRecordStore("save",false);
                    byte[] data=rs.getRecord(1);
                    rs.closeRecordStore();
                    load(data);
                }catch(Exception e){
                    // Nothing saved: the menu stays.
                }
            }else if (item==4){
                destroyApp(true);
                notifyDestroyed();
            }
        }
    }
    
    /**
     * Shows the loading screen while a new game (data null) or the saved one is set up; the canvas
     * hands back DISPLAY_CANVAS when it is ready.
     */
    private void load(final byte[] data){
        gauge.setValue(0);
        display.setCurrent(loading);
        new Thread(){
            public void run(){
                if (data==null){
                    canvas.startGame(1,gauge);
                }else{
                    canvas.loadGame(data,gauge);
                }
            }
        }.start();
    }
}
