/*
 * Runs a tile-based action game on a canvas, one 10 by 7 screen at a time. The constructor cuts
 * sprite frames out of packed resource files and turns them into PNG images in memory. loadLevel
 * reads every screen's tiles, scenery and monsters, and DrawBackGround paints the current screen's
 * static layer into an off-screen buffer. An EnvironmentThread waits for the first key, then each
 * tick calls the synchronized UnifiedMethod with codes 2 to 7 (input, timers, screen exits,
 * monster motion, hits, pickups) and repaints. Key handlers only record an action in KeyPressed,
 * or feed cheat matching while paused. Cleared cells are logged in levelStatus so saveGame and
 * loadGame can replay them over a freshly loaded map.
 */
import com.bsg.nokiacolor.BSCanvas;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Inherits from BSCanvas the pause flag, the score, the language text tables, the command
 * listener, the soft-key code and the font, sound and vibration helpers used below, as none of
 * them is declared in this class.
 */
public class GoldenWarrior4Canvas extends BSCanvas {
    //Status bar layout, depending on the side of the options soft key
    private int StatusBarOffset;
    /**
     * Both values are set in showNotify from which soft key opens the menu; they stay 0 if that
     * key is neither of the two codes tested there.
     */
    private int OptionsLocation;
    
    /**
     * Extra x shift that modifyForBeingHit adds when knockback carries the player across a side
     * edge. Row 0 is used for a left exit and row 1 for a right exit, and the column is the
     * absolute knockback speed, at most 9.
     */
    private byte[][] HSOffset= // Monster hit Screen offsets
    {
        {0,1,-2,1,0,0,1,-2,1,0,0,1,-2},
        {0,-1,2,-1,0,0,-1,2,-1,0,0,-1,2}
    };
    /**
     * Tile edge in pixels. The grid is 10 by 7 tiles, so the play area is 150 by 105; the player
     * is one tile wide and two tall, and walking monsters are two wide and one tall.
     */
    private static final int UnitSize=15;
    private static final int UnitSizeM1=UnitSize-1;
    private static final int UnitSizeMul2=UnitSize*2;
    private static final int UnitSizeMul2M1=UnitSizeMul2-1;
    private static final int UnitSizeM4=UnitSizeM1-3; //magic number
    private static final int UnitSizeMul3=UnitSize*3;
    private static final int UnitSizeM2=UnitSize-2;
    
    //the backbuffer (holds the drawn background of the current screen)
    private Image backbuffer;
    //the Graphics component of the backsurface.
    private Graphics backsurface;

    //CRC table for PNG encoder
    private long[] crcTable;
   
    //The player graphic, specifically a vertical slice from a horizontal
    //bitmap
    private Image[] Player;
    
    private Image[][] MonsterGraphics;//Monster Graphics
    //the large background layer images.
    private Image[] tileset;
    //image transform flags used by transformImage()
    private final int IMAGE_MIRROR=1;
    private final int IMAGE_FLIP=2;
    private final int IMAGE_ROTATE_90=4;
    private final int IMAGE_ROTATE_180=8;
    private final int IMAGE_ROTATE_270=16;
    private final int IMAGE_ROTATE_CLOCKWISE=0;
    private final int IMAGE_ROTATE_COUNTER_CLOCKWISE=32;
    //the tileset (used to draw tiles onto the backbuffer)
    private Image[] statictileset;
    
    /**
     * Indexed [direction][frame]: direction 0 is the mirrored, left-facing flame and 1 the
     * right-facing one, matching UserDirection; the frame is Hitting-1.
     */
    private Image[][] Flame;
    /**
     * Holds digits 0 to 9, read by paint for both the score and the lives count.
     */
    private Image[] Numbers;//digit images cut from the status bar image
    private Image Options;
    private Image KeyGraphic;
    private Image endScreen;
    private Image heart;
    //For easier door scanning
    private int ScanDoor[][]=
    {
        {-1, 0},
        {1, 0},
        {0,-1},
        {0, 1}
    };
    /**
     * X offset of the 30-pixel flame from the player, indexed by UserDirection. Facing left it
     * starts two tiles to the left, so it ends one tile short of the player; facing right it
     * starts one tile right, just past the 15-pixel-wide player.
     */
    private int FlameOffset[]={-2*UnitSize,1*UnitSize};
    
    //Index 0=ID of the image
    //1 = x-offset of image
    //2 = y-offset of image
    private int[][] backimages;//Background images
    /**
     * Same flattened [ID, x, y] triplets as backimages, but paint draws these after the sprites so
     * they cover them.
     */
    private int[][] frontimages;//Foreground images
    
    //[Level Screen][Tile refering to Y of screen][Tile refering to X of screen]
    private byte[][][] map;//the level map
    
    /**
     * For each screen, the screen entered on leaving by the top (index 0), bottom (1), left (2) or
     * right (3), as used by call 4 of UnifiedMethod.
     */
    private byte[][] movedirections;//the screen reached when leaving up, down, left or right
    //Index 0=X
    //1=Y
    //2=Monster type
    private int[][] monsterdata;//position data of the monsters
    
    //used for absolute positioning (relative to screen, draw offsets etc)
    private int HalfWidth=(getWidth()/2);
    
    /**
     * Together with HalfWidth, taken from the canvas size when the object is built, and read only
     * to centre the end screens.
     */
    private int HalfHeight=(getHeight()/2);
    
    /**
     * Centres the 150 by 105 play area on the canvas; every sprite position is kept in play-area
     * pixels and gets these offsets added when painted.
     */
    private int OffsetX;//The X offset of the top left hand corner of the backbuffer
    private int OffsetY;//The Y offset of the top left hand corner of the backbuffer
    
    /**
     * False until a game key is pressed. Each new EnvironmentThread spins until it becomes true,
     * and paint blacks out the screen while it is false. volatile so the spinning thread sees the
     * key handler's write.
     */
    private volatile boolean FirstMove;
    
    /**
     * Replaced rather than restarted: setting DieNow makes the old thread return at its next
     * check, and a new EnvironmentThread is created in its place.
     */
    private EnvironmentThread GameThread;//The main game thread
    
    /**
     * Each entry is an int[7]: graphic type, x, y, direction (0 left, 1 right), animation frame (0
     * or 1), health (zero or below while dying) and step in pixels per tick.
     */
    private Vector ActiveMonsters=new Vector();//the monsters active on the current screen
    /**
     * Indexed by UserHealth 0 to 5, so paint colours the health blocks red at 1 or 2, blue at 3
     * and green at 4 or 5.
     */
    private int[] HealthColours= //The different colours representing the users health level
    {0, 0xff0000,0xff0000,0xff,0xff00,0xff00};
    
    private int UserX=9;//The X position of the user.
    private int UserY=9;//The Y position of the user.
    private int UserHealth;//The current health of the user.
    /**
     * The score padded to at least four characters; paint maps each character to a digit image, so
     * it must hold digits only.
     */
    private String ScoreString;
    
    /**
     * Position where the player entered the current screen; losing a life puts the player back
     * here.
     */
    private int PrevUX;
    private int PrevUY;
    
    /**
     * Written to and read back from saved games, and not otherwise read here.
     */
    private int PrevS;
        
    /**
     * -1 none, 0 up, 1 right, 2 down, 3 left, 4 attack, 5 the 0 key, 6 the 1 key (opens doors).
     * Set by keyPressed, cleared on release or when hit, and read each tick by call 2.
     */
    private int KeyPressed=-1;//The current key being pressed.
    
    private byte UserDirection=0;//0='left', 1='right'
    private int UserScreen=0; //The current screen that the user is in.
    private int UserStarsCollected;//The number of stars collected. After 6 are collected a key is given (CarryingKey)
    private boolean Ducking=false;
    
    private int Jumping=0;
    private int Falling=0;
    
    /**
     * Knockback speed. TestMonster sets it to -9 or 9, call 3 moves the player by it and steps it
     * one toward zero each tick, so a hit pushes the player 9+8+...+1 = 45 pixels unless a wall
     * stops it.
     */
    private int BeenHit=0;
    /**
     * Attack countdown. It is set to 6 on fire and lowered by one per tick in call 3; values 4
     * down to 1 are the ticks on which the flame is drawn and can hurt monsters.
     */
    private int Hitting=0;
    private boolean DamagingHit=false;
    
    private boolean CarryingKey=false;//if the user has the key
    
    /**
     * Set by cheat 2; while true, ReduceUserHealth returns without any effect.
     */
    private boolean Invulnerable;
    
    /**
     * Starts at 5000 and drops by one per game tick. What remains is added to the score on
     * touching the win tile and is shown on the bonus screen.
     */
    private int TimeBonus;

    private int Lives;//the number of lives the user has left
    
    private int UserFrame=0;//the animation frame the user is on.
    
    private int GameOver=0;//1=lost, 2=won and scrolling the end text, 3=win screen, 4=bonus screen
    /**
     * -1 until the win text starts scrolling; after that, the index of the first visible character
     * of langT[1].
     */
    private int ScrollText;
    /**
     * Guards the one-time padding of langT[1] in showNotify, which would otherwise add more spaces
     * each time the canvas is shown again.
     */
    private boolean EndTextSetup=false;
    
    /**
     * Number of characters of the scrolling win text drawn at once.
     */
    private int TextDisplayLength;
    /**
     * Milliseconds between scroll steps of the win text.
     */
    private int TextSleepTimer;
    private Vector levelStatus;//everytime a star is collected/door is opened
                                //three bytes  are stored (screen,y,x)
                                //so a loaded game can reapply the changes to the map
    
    private Vector cheats=new Vector(5);
    /**
     * Recent key codes as Integer objects, oldest first, kept for getCheat while paused.
     */
    private Vector keyPresses=new Vector(5); //Keypress Vector
    /**
     * Upper bound on the keys kept in keyPresses; every cheat sequence has this length.
     */
    private int maxCheatLength=5;
    private Object[] Sounds=new Object[3];//0=fanfair, 1=collect star, 2=enemy death
    /**
     * This constructor is responsible for all configuration.
     */
    public GoldenWarrior4Canvas(){
        super();
        levelStatus = new Vector(); 
        try {
            Sounds[0]=new Sound(loadSound("/sound2.snd"),Sound.FORMAT_TONE);
            Sounds[1]=new Sound(loadSound("/sounda.snd"),Sound.FORMAT_TONE);
            Sounds[2]=new Sound(loadSound("/scream.snd"),Sound.FORMAT_TONE);
            
            // Ten by seven tiles of 15 pixels. DrawBackGround paints a screen's static scenery
            // here, so paint only copies this buffer instead of redrawing each tile every frame.
            backbuffer = Image.createImage(UnitSize*10,UnitSize*7);
            backsurface=backbuffer.getGraphics();
            // E.g. a 176-pixel-wide canvas gives OffsetX (176-150)/2 = 13.
            OffsetX=(getWidth()-backbuffer.getWidth())/2;
            OffsetY=(getHeight()-backbuffer.getHeight())/2;
            
            //Load Graphics
            tileset = new Image[15];
            
            Player=new Image[8];
            
            MonsterGraphics=new Image[3][8];
            
            statictileset=new Image[4];
            Flame=new Image[2][4];
            DataInputStream dis;
            int count;
            //Static tiles
            for (int i=0;i<statictileset.length;i++){
                statictileset[i]=Image.createImage("/e" + i + ".png");
            }
            //Flames
            dis=new DataInputStream(this.getClass().getResourceAsStream("/Flame.bsi"));
            count=dis.readInt();
            byte[] FlameImages=new byte[count];
            dis.readFully(FlameImages);
            dis.close();
            dis=null;
            // Frame i is cut from sheet column FlameFrames[i], so frame 3 comes from the first
            // 30-pixel column. paint shows frame Hitting-1 as Hitting counts down from 4, which
            // plays the columns left to right.
            int[] FlameFrames={3,2,1,0};
            byte[] FlameImage;
            for (int i=0;i<FlameFrames.length;i++){
                FlameImage=chopOutImage(FlameImages, UnitSizeMul2*FlameFrames[i], 0, UnitSizeMul2, UnitSizeMul2);
                // The unmirrored frame faces right and goes to index 1 to match UserDirection.
                // Mirroring the chopped copy in place then gives the left-facing frame at index 0
                // without touching the sheet.
                Flame[1][i]=createPNG(FlameImage);
                transformImage(FlameImage, new int[]{IMAGE_MIRROR});
                Flame[0][i]=createPNG(FlameImage);
            }
            //Monster Death
            dis=new DataInputStream(this.getClass().getResourceAsStream("/MDeath.bsi"));
            count=dis.readInt();
            byte[] MDeath=new byte[count];
            dis.readFully(MDeath);
            dis.close();
            dis=null;
            dis=new DataInputStream(this.getClass().getResourceAsStream("/M.bsi"));
            count=dis.readInt();
            byte[] Monsters=new byte[count];
            dis.readFully(Monsters);
            dis.close();
            dis=null;
            // Monster type i uses column i of both sheets. Walking frames are 30 by 15, taken from
            // rows 0 to 3 and stored at indices 0 to 3; dying frames are 30 by 30 and stored at 4
            // to 7.
            for (int i=0;i<3;i++){
                //Moving
                for (int j=0;j<4;j++){
                    MonsterGraphics[i][j]=
                        createPNG(chopOutImage(Monsters, UnitSizeMul2*i, UnitSize*j, UnitSizeMul2, UnitSize));//[Type][dir-frame]
                }
                //Dying
                for (int j=0;j<4;j++){
                    MonsterGraphics[i][j+4]=
                        createPNG(chopOutImage(MDeath, UnitSizeMul2*i, UnitSizeMul2*j, UnitSizeMul2, UnitSizeMul2));//[Type][dir-frame]
                }
            }
            
            for (int i=0;i<tileset.length;i++) {
                tileset[i]=Image.createImage("/" + i + ".png");
            }
            
            dis=new DataInputStream(this.getClass().getResourceAsStream("/C.bsi"));
            count=dis.readInt();
            byte[] PlayerImages=new byte[count];
            dis.readFully(PlayerImages);
            dis.close();
            dis=null;
            
            // Player frames are consecutive 15 by 30 columns of the sheet. paint uses 0 to 3 for
            // walking (two per direction) and 5 or 7 while attacking.
            for (int i=0;i<Player.length;i++){
                Player[i]=createPNG(chopOutImage(PlayerImages, UnitSize*i, 0, UnitSize, UnitSizeMul2));
            }
            
            //Options soft key label
            Image StatusBar=Image.createImage("/StatusBar.png");
            // Copies the 64 by 16 region starting 60 pixels into the status bar image, by drawing
            // the whole image shifted left onto a blank image of that size.
            Options=Image.createImage(64,16);
            Options.getGraphics().drawImage(StatusBar,-UnitSize*4,0,Graphics.TOP|Graphics.LEFT);
            
            //Score Graphics
            Numbers=new Image[10];
            
            // Digit i is the 6-pixel-wide slice starting at x = 6*i of the status bar image; e.g.
            // digit 3 covers x 18 to 23.
            for (int i=0;i<10;i++){
                Numbers[i]=Image.createImage(6,16);
                Numbers[i].getGraphics().drawImage(StatusBar, -(i*6), 0, Graphics.TOP|Graphics.LEFT);
            }
            KeyGraphic=Image.createImage("/key-icon.png");
            heart=Image.createImage("/heart.png");
            
            //load the End screen image.
            
            endScreen=Image.createImage("/end.png");
            
            System.gc();
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
        //Cheat codes, entered while paused: the cheat number and its key code sequence
        addCheatSequence(0,new int[]{KEY_NUM5,KEY_NUM7,KEY_NUM1,KEY_NUM4,KEY_NUM0});
        addCheatSequence(1,new int[]{KEY_POUND,KEY_NUM2,KEY_STAR,KEY_POUND,KEY_NUM2});
        addCheatSequence(2,new int[]{KEY_NUM1,KEY_NUM5,KEY_NUM9,KEY_STAR,KEY_STAR});
        addCheatSequence(3,new int[]{KEY_NUM1,KEY_NUM1,KEY_NUM3,KEY_NUM7,KEY_NUM0});
        addCheatSequence(4,new int[]{KEY_NUM5,KEY_NUM4,KEY_NUM0,KEY_NUM5,KEY_NUM8});
    }
    
    /**
     * Mirrors, flips or rotates the image data from chopOutImage() in place
     * and updates its dimensions.
     */
    public void transformImage(byte[] Data,int[] directions){
        // Reads the header length from bytes 0-1 and width and height from bytes 2-5. A buffer
        // from chopOutImage can therefore be transformed here and then passed straight to
        // createPNG.
        int dataoffset=(((Data[0]&0xff)<<8) | ((Data[1]&0xff)+2));//offset to start of pixel data
        int x=(Data[2]&0xff)<<8 | (Data[3]&0xff);
        int y=(Data[4]&0xff)<<8 | (Data[5]&0xff);
        if (directions!=null){
            // One scratch buffer of width*height is reused for every step. It still fits after a
            // quarter turn because only the two dimensions swap.
            byte[] Temp=new byte[x*y];
            int rx,ry;
            for (int j=0;j<directions.length;j++){
                rx=x-1;
                ry=y-1;
                // E.g. mirroring a 30 by 30 frame makes output column 0 of each row read source
                // column 29 of the same row.
                if ((directions[j]&IMAGE_MIRROR)==IMAGE_MIRROR){
                    for (int i=0;i<y;i++){
                        for (int k=0;k<x;k++){
                            Temp[(i*x)+k]=Data[dataoffset+(i*x)+(rx-k)];//(h*x+w)
                        }
                    }
                }else if ((directions[j]&IMAGE_FLIP)==IMAGE_FLIP){
                    for (int i=0;i<y;i++){
                        for (int k=0;k<x;k++){
                            Temp[(i*x)+k]=Data[dataoffset+((ry-i)*x)+k];//(h*x+w)
                        }
                    }
                }else if ((directions[j]&IMAGE_ROTATE_90)==IMAGE_ROTATE_90){
                    // Fills the output in row order with the new width y. Output index n is row
                    // n/y, column n%y, and reads source row ry-(n%y), column n/y, which turns the
                    // image a quarter clockwise.
                    for (int i=0;i<y;i++){
                        for (int k=0;k<x;k++){
                            Temp[(i*x)+k]=Data[dataoffset+((ry-((i*x)+k)%y)*x)+(((i*x)+k)/y)];//(h*x+w)
                        }
                    }
                }else if ((directions[j]&IMAGE_ROTATE_270)==IMAGE_ROTATE_270){
                    // Mirror of the case above: output index n reads source row n%y, column
                    // rx-(n/y), a quarter turn counter-clockwise.
                    for (int i=0;i<y;i++){
                        for (int k=0;k<x;k++){
                            Temp[(i*x)+k]=Data[dataoffset+((((i*x)+k)%y)*x)+(rx-(((i*x)+k)/y))];//(h*x+w)
                        }
                    }
                }
                // Reversing all pixels end to end turns the image half way. With the
                // counter-clockwise flag, the quarter turn just built in Temp is first copied
                // back, so 90 clockwise plus 180 gives 90 counter-clockwise.
                if ((directions[j]&IMAGE_ROTATE_180)==IMAGE_ROTATE_180 || (directions[j]&IMAGE_ROTATE_COUNTER_CLOCKWISE)==IMAGE_ROTATE_COUNTER_CLOCKWISE){
                    if ((directions[j]&IMAGE_ROTATE_COUNTER_CLOCKWISE)==IMAGE_ROTATE_COUNTER_CLOCKWISE){
                        System.arraycopy(Temp, 0, Data, dataoffset, Temp.length);
                    }
                    for (int i=0;i<y;i++){
                        for (int k=0;k<x;k++){
                            Temp[(i*x)+k]=Data[dataoffset+Temp.length-1-((i*x)+k)];//(h*x+w)
                        }
                    }
                }
                // Between steps the result is copied back so the next entry reads the pixels
                // already transformed; the last step's result is copied once after the loop.
                if (j<directions.length-1){
                    System.arraycopy(Temp, 0, Data, dataoffset, Temp.length);
                }
                //If the image is Rotating 90 degrees or 270, we have to adjust the x and y accordingly.
                if ((directions[j]&IMAGE_ROTATE_90)==IMAGE_ROTATE_90 || (directions[j]&IMAGE_ROTATE_270)==IMAGE_ROTATE_270){
                    int temp=x;
                    x=y;
                    y=temp;
                }
            }
            System.arraycopy(Temp, 0, Data, dataoffset, Temp.length);
        }
        //Replace the x and y values with the updated ones.
        Data[2]=(byte)(x>>8&0xff);
        Data[3]=(byte)(x&0xff);
        Data[4]=(byte)(y>>8&0xff);
        Data[5]=(byte)(y&0xff);
    }
    
    /**
     * Returns a new buffer holding the cx by cy rectangle whose top-left pixel is (x, y) in the
     * sheet. The sheet's header and palette are copied and its width and height fields replaced.
     */
    public byte[] chopOutImage(byte[] SpriteSheet, int x, int y, int cx, int cy) {
        int dataoffset=(((SpriteSheet[0]&0xff)<<8) | ((SpriteSheet[1]&0xff)+2));//offset to start of pixel data
        byte[] Chopped=new byte[dataoffset+(cx*cy)];
        //Copy the rest of the info(could be four bytes+ if we have been
        //altering the image)
        System.arraycopy(SpriteSheet, 0, Chopped, 0, dataoffset);
        //Insert our x and y values
        Chopped[2]=(byte)(cx>>8&0xff);
        Chopped[3]=(byte)(cx&0xff);
        Chopped[4]=(byte)(cy>>8&0xff);
        Chopped[5]=(byte)(cy&0xff);
        // Bytes 2-3 of the sheet give its width, used as the row stride. E.g. on a 120-pixel-wide
        // sheet, the 30-wide rectangle at (90, 0) takes its first row from pixels 90 to 119 and
        // its second from 210 to 239.
        int frameIndex=(((SpriteSheet[2]&0xff)<<8) | (SpriteSheet[3])&0xff);
        for (int row=0;row<cy;row++) {
            for (int col=0;col<cx;col++) {
                Chopped[dataoffset+(row*cx)+col]=SpriteSheet[dataoffset+(x+col)+((y+row)*frameIndex)];
            }
        }
        return Chopped;
    }
    
    /**
     * Builds a PNG from BSI data: bytes 2-5 hold width and height, byte 6 the
     * bit depth, colour type and transparency flag, byte 7 the palette size,
     * followed by the palette and the pixel data.
     */
    private Image createPNG(byte[] bsiData) throws Exception {
        Image image=null;
        int width,height,y,totalsize,ChunkStart,InputIndex;
        
        width=(bsiData[2]&0xff)<<8 | (bsiData[3]&0xff);
        height=(bsiData[4]&0xff)<<8 | (bsiData[5]&0xff);
        
        ByteArrayOutputStream dest = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(dest);
        
        //png signature and IHDR chunk header
        dos.write(new byte[]{(byte)0x89, (byte)0x50, (byte)0x4e, (byte)0x47, (byte)0x0d, (byte)0x0a, (byte)0x1a, (byte)0x0a, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0d, (byte)0x49, (byte)0x48, (byte)0x44, (byte)0x52});
        
        //The PNG crc covers the chunk type and the chunk data
        
        dos.writeInt(width);
        // IHDR data is 13 bytes: width, height, then bit depth, colour type and three zero bytes
        // for the compression, filter and interlace methods.
        dos.writeInt(height);
        dos.write(new byte[]{(byte)(bsiData[6]>>3&0xf), (byte)(bsiData[6]&7), (byte)0x00, (byte)0x00, (byte)0x00});
        // Offset of the IHDR type field: 8 signature bytes plus the 4-byte length. The step of 25
        // is type 4, data 13, CRC 4 and the next chunk's length 4, which lands on the PLTE type at
        // 37.
        ChunkStart=12;
        dos.writeInt(crc(dest.toByteArray(), ChunkStart));
        ChunkStart+=25;
        
        // PLTE holds three bytes (red, green, blue) per palette entry, with the entry count taken
        // from byte 7.
        dos.writeInt(bsiData[7]*3);
        dos.write(new byte[]{(byte)0x50, (byte)0x4c, (byte)0x54, (byte)0x45});//PLTE in hex
        dos.write(bsiData,8,bsiData[7]*3);
        dos.writeInt(crc(dest.toByteArray(), ChunkStart));
        
        // Skips the PLTE type, data, CRC and the next chunk's length; e.g. a 16-entry palette
        // moves ChunkStart by 12+48 = 60. The pixels follow the 8 header bytes and the palette.
        ChunkStart+=12+(bsiData[7]*3);
        InputIndex=8+(bsiData[7]*3);
        
        // A single tRNS entry of alpha 0 makes palette index 0 fully transparent.
        if ((bsiData[6]&0x80)>0){//if there is a hidden colour
            dos.writeInt(1);
            dos.write(new byte[]{(byte)0x74, (byte)0x52, (byte)0x4e, (byte)0x53});//tRNS in hex
            dos.writeByte(0);
            dos.writeInt(crc(dest.toByteArray(), ChunkStart));
            ChunkStart+=13;
        }
        
        // Adds one filter byte per row; e.g. a 15 by 30 frame gives 450 pixel bytes plus 30 filter
        // bytes, 480 in all.
        totalsize=height*width;
        totalsize+=(totalsize/width);//one filter byte per row
        
        byte[] imageData=new byte[11+totalsize];//zlib header, stored block header, data, adler32
        // The whole image goes into one stored (uncompressed) deflate block, whose 16-bit length
        // field limits totalsize to 65535 bytes.
        imageData[0]=(byte)0x78;
        imageData[1]=(byte)0xda;
        // Marks that block as the final one. Bytes 3-6 give its length low byte first and then the
        // bitwise complement of the length, as a stored deflate block requires.
        imageData[2]=(byte)0x1;
        
        imageData[3]=(byte)(totalsize&0xff);
        imageData[4]=(byte)(totalsize>>8&0xff);
        imageData[5]=(byte)((totalsize^0xff)&0xff);
        imageData[6]=(byte)((totalsize>>8^0xff)&0xff);
        
        // Row y starts at 8+y*(width+1), so the byte before it (index 7 for row 0) stays 0, which
        // PNG reads as no filter for that row.
        for (y=0;y<height;y++){
            System.arraycopy(bsiData, InputIndex+(y*width), imageData, 8+(y*(width+1)), width);
        }
        
        //Add the adler32 checksum
        
        int s1=1;
        int s2=0;
        
        // Adler-32 over the uncompressed stream, starting at the first filter byte (index 7) and
        // stopping before the four checksum bytes, then written big-endian.
        for (int i=7;i<(imageData.length-4);i++){
            s1=(s1+(imageData[i]&0xff))%65521;
            s2=(s2+s1)%65521;
        }
        
        s2 = (s2 << 16) + s1;
        
        imageData[imageData.length-4]=(byte)((s2>>24)&0xff);
        imageData[imageData.length-3]=(byte)((s2>>16)&0xff);
        imageData[imageData.length-2]=(byte)((s2>>8)&0xff);
        imageData[imageData.length-1]=(byte)((s2)&0xff);
        
        dos.writeInt(imageData.length);
        dos.write(new byte[]{(byte)0x49, (byte)0x44, (byte)0x41, (byte)0x54});//IDAT
        dos.write(imageData);
        // Taken over the IDAT type and data, the chunk written just before.
        dos.writeInt(crc(dest.toByteArray(), ChunkStart));
        
        // Fixed trailing chunk with no data that closes the PNG stream.
        dos.write(new byte[]{(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x49, (byte)0x45, (byte)0x4e, (byte)0x44, (byte)0xae, (byte)0x42, (byte)0x60, (byte)0x82});
        byte[] PNG=dest.toByteArray();
        dos.close();
        
        image = Image.createImage(PNG, 0, PNG.length);
        PNG=null;
        bsiData=null;
        return image;
    }
    
    /**
     * Returns the PNG CRC-32 of chunk from index to the end of the array. createPNG calls it right
     * after writing a chunk's data, so the range is exactly that chunk's type and data.
     */
    public int crc(byte[] chunk, int index)
    {
        // The 256-entry lookup table is built once, on the first call.
        if (crcTable==null){
            crcTable = new long[256];
            for (int n = 0; n < 256; n++) {
                long c = n;
                for (int k = 0; k < 8; k++) {
                    if((c&1) == 1){
                        c = 0xedb88320L ^ (c >> 1);
                    }else{
                        c >>= 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        // The register starts with all bits set and is inverted at the end, as PNG's CRC-32
        // specifies.
        long crc = 0xffffffffL;
        for (int n = index;n < chunk.length;n++)
            crc = crcTable[(int) ((crc ^ chunk[n]) & 0xff)] ^ (crc >> 8);
        return (int)(crc ^ 0xffffffffL);
    }
    
    public byte[] loadSound(String filename) {
        try{
            DataInputStream isIn=new DataInputStream(this.getClass().getResourceAsStream(filename));
            // A 2-byte length precedes the sound data. Any failure, including a missing resource,
            // ends in the catch and returns null.
            byte[] bytSound=new byte[isIn.readShort()];
            
            for (int x=0;x<bytSound.length;x++){
                bytSound[x]=isIn.readByte();
            }
            isIn.close();
            return bytSound;
        }catch(Exception ignore){
        }
        
        return null;
    }
    
    public void addCheatSequence(int cheatnumber, int[] sequence){
        // Stores each cheat as {{number}, key codes}; getCheat tries them in the order they were
        // added.
        cheats.addElement(new int[][]{new int[]{cheatnumber},sequence});
    }
    /**
     * Parses the event handler's key combination.
     */
    protected int getCheat(int keyCode){
        // Returns the number of the first cheat whose sequence matches, or -1. A match clears the
        // key history, so the same keys cannot trigger it again on the next press.
        int cheat=-1;
        keyPresses.addElement(new Integer(keyCode));
        Integer[] Keys = new Integer[keyPresses.size()];
        keyPresses.copyInto(Keys);
        for(int i=0; i<cheats.size(); i++){
            int[][] entry=(int[][])cheats.elementAt(i);
            // Each sequence is compared with the start of the buffer, which at this point holds
            // the last maxCheatLength keys; e.g. five keys pressed in order match a five-key
            // sequence on the fifth press.
            if(entry[1].length<=Keys.length){
                // Assumes a match and falls back to -1 on any key that differs.
                cheat=entry[0][0];
                for (int k=0; k<entry[1].length; k++){
                    if (entry[1][k]!=Keys[k].intValue()){
                        cheat=-1;
                    }
                }
                if (cheat!=-1){
                    keyPresses.removeAllElements();
                    i=cheats.size();
                }
            }
        }
        // Keeps at most maxCheatLength-1 keys between calls, so the next key fills the buffer to
        // exactly maxCheatLength and each comparison checks the latest five presses.
        if (keyPresses.size()>=maxCheatLength)keyPresses.removeElementAt(0);
        return(cheat);
    }
    
    private void loadLevel(Gauge gauge) {
        
        try{
            short TempShort;
            // Level format: a screen count, then per screen an int that is skipped, four exit
            // screen numbers, 70 tile bytes in rows of 10, and counted lists of background images,
            // foreground images and monsters.
            DataInputStream dis=new DataInputStream(this.getClass().getResourceAsStream("/level"));
            int screencount=dis.readInt();
            
            map=new byte[screencount][7][10];//build map data
            backimages=new int[screencount][];
            frontimages=new int[screencount][];
            movedirections=new byte[screencount][4];//build directions
            monsterdata=new int[screencount][];//build monsterdata
            
            for (int i=0;i<screencount;i++){//Screen numbers
                // Progress in percent before each screen; e.g. screen 10 of 40 sets 25.
                gauge.setValue(100*i/screencount);
                dis.readInt();
                
                for (int j=0;j<4;j++){//directions
                    movedirections[i][j]=dis.readByte();
                }
                for (int k=0;k<7;k++){
                    for (int l=0;l<10;l++){
                        map[i][k][l]=dis.readByte();
                        // Raw codes 1, 3 and 6 become -1, -2 and -3. Movement treats any negative
                        // tile as solid, and DrawBackGround draws -2 and -3 with their own tiles.
                        if (map[i][k][l]==1)map[i][k][l]=-1; //Ground
                        else if (map[i][k][l]==3)map[i][k][l]=-2;//Door
                        else if (map[i][k][l]==6)map[i][k][l]=-3;//Spikes
                    }
                }
                //Load the background images
                TempShort=dis.readShort();
                backimages[i]=new int[TempShort*3];
                for (int j=0;j<TempShort;j++){
                    int x=dis.readShort();
                    int y=dis.readShort();
                    int ID=dis.readShort();
                    // Stored as ID, x, y although the file gives x, y, ID, matching the [ID, x, y]
                    // layout that DrawBackGround and paint read.
                    backimages[i][(j*3)]=ID;
                    backimages[i][(j*3)+1]=x;
                    backimages[i][(j*3)+2]=y;
                }
                
                TempShort=dis.readShort();
                frontimages[i]=new int[TempShort*3];
                for (int j=0;j<TempShort;j++){
                    frontimages[i][(j*3)+1]=dis.readShort();//x
                    frontimages[i][(j*3)+2]=dis.readShort();//y
                    frontimages[i][(j*3)]=dis.readShort();//ID
                }
                
                //Monsters
                TempShort=dis.readShort();
                monsterdata[i]=new int[TempShort*3];
                for (int j=0;j<TempShort;j++){
                    // Monster x and y are play-area pixels. The type byte is used by SetupMonsters
                    // as a row of its eight-row table, so it must be 0 to 7.
                    monsterdata[i][(j*3)]=dis.readInt();//x
                    monsterdata[i][(j*3)+1]=dis.readInt();//y
                    monsterdata[i][(j*3)+2]=dis.readByte();//type
                }
            }
            dis.close();
            dis=null;
        }catch (Exception ex){
        }
    }
    
    /**
     * Starts the game's execution.
     */
    public void startGame(int level,Gauge gauge){
        // Resets every per-game field. loadLevel then replaces the map, so tiles taken in an
        // earlier game come back. DrawBackGround and SetupMonsters read loadLevel's arrays and
        // must run after it.
        UserDirection=0;
        
        Jumping=0;
        Falling=0;
        BeenHit=0;
        Hitting=0;
        UserFrame=0;
        levelStatus.removeAllElements();
        
        Lives=5;
        
        paused=false;
        
        // Starts at tile column 8, row 4 of screen 0, which is also the first respawn point.
        UserX=(UnitSize*8);
        UserY=(UnitSize*4);
        
        PrevUX=UserX;
        PrevUY=UserY;
        
        Invulnerable=false;
        
        UserStarsCollected=0;
        
        ScrollText=-1;
        GameOver=0;
        
        UserScreen=0;
        score=0;//game score
        TimeBonus=5000;
        
        loadLevel(gauge);
        UserHealth=5;
        
        CarryingKey=false;
        DamagingHit=false;
        
        // E.g. score 0 becomes "0000".
        ScoreString=ExtendString(score + "", 4);
        
        DrawBackGround();
        SetupMonsters();
        
        // Asks the listener to show this canvas; showNotify then creates the game thread, which
        // waits for a key.
        commandListener.commandAction(BSCanvas.DISPLAY_CANVAS,this);
    }
    
    public void nextLevel(Gauge gauge){
    }
    
    /**
     * Saves the current progress.
     */
    public byte[] saveGame(Gauge gauge){ //returns the serialized game state
        // The write order here defines the saved format, and loadGame must read the fields back in
        // exactly this order. Screen, health, lives, direction and the motion counters are stored
        // as single bytes.
        try{
            ByteArrayOutputStream bos=new ByteArrayOutputStream();
            DataOutputStream dos=new DataOutputStream(bos);
            
            dos.writeInt(UserStarsCollected);
            dos.writeInt(TimeBonus);
            dos.writeByte(UserScreen);
            dos.writeInt(UserX);
            dos.writeInt(UserY);
            dos.writeByte(UserHealth);
            dos.writeByte(Lives);
            dos.writeByte(Jumping);
            dos.writeByte(Falling);
            dos.writeByte(BeenHit);
            dos.writeByte(Hitting);
            dos.writeBoolean(CarryingKey);
            dos.writeBoolean(DamagingHit);
            dos.writeInt(score);
            dos.writeByte(UserDirection);
            dos.writeInt(PrevUX);
            dos.writeInt(PrevUY);
            dos.writeInt(PrevS);
            
            // Each levelStatus entry is the screen, row and column of a cell cleared since the
            // game began.
            dos.writeShort(levelStatus.size());
            for (int i=0;i<levelStatus.size();i++){
                byte[] Temp=(byte[])levelStatus.elementAt(i);
                dos.writeByte(Temp[0]);
                dos.writeByte(Temp[1]);
                dos.writeByte(Temp[2]);
            }
            
            // Each monster is written as all seven of its ints, the count loadGame reads back.
            dos.writeShort(ActiveMonsters.size());
            for (int i=0;i<ActiveMonsters.size();i++){
                int[] Temp=(int[])ActiveMonsters.elementAt(i);
                for (int x=0;x<Temp.length;x++)dos.writeInt(Temp[x]);
            }
            bos.flush();
            bos.close();
            return bos.toByteArray();
        }catch(Exception ex){
        }
        return null;
    }
    
    /**
     * Restores the progress written by saveGame().
     */
    public void loadGame(byte[] data,Gauge gauge){
        levelStatus.removeAllElements();
        ActiveMonsters.removeAllElements();
        Invulnerable=false;
        ScrollText=-1;
        GameOver=0;
        // loadLevel rebuilds the untouched map first; the saved levelStatus entries read below are
        // then replayed onto it, clearing each collected or opened cell again.
        loadLevel(gauge);
        try{
            DataInputStream dis=new DataInputStream(new ByteArrayInputStream(data));
            UserStarsCollected=dis.readInt();
            TimeBonus=dis.readInt();
            UserScreen=dis.readByte();
            UserX=dis.readInt();
            UserY=dis.readInt();
            UserHealth=dis.readByte();
            Lives=dis.readByte();
            Jumping=dis.readByte();
            Falling=dis.readByte();
            BeenHit=dis.readByte();
            Hitting=dis.readByte();
            CarryingKey=dis.readBoolean();
            DamagingHit=dis.readBoolean();
            score=dis.readInt();
            UserDirection=dis.readByte();
            paused=false;
            PrevUX=dis.readInt();
            PrevUY=dis.readInt();
            PrevS=dis.readInt();
            ScoreString=ExtendString(score + "", 4);
            
            short TempShort=dis.readShort();
            for (int i=0;i<TempShort;i++){
                byte[] Temp=new byte[3];
                Temp[0]=dis.readByte();
                Temp[1]=dis.readByte();
                Temp[2]=dis.readByte();
                levelStatus.addElement(Temp);
                map[Temp[0]][Temp[1]][Temp[2]]=0;
            }
            
            TempShort=dis.readShort();
            // The saved monster list takes the place of the one SetupMonsters would build, so
            // monsters killed before saving stay gone and the others keep their positions and
            // states.
            for (int i=0;i<TempShort;i++){
                int[] Temp=new int[7];
                for (int x=0;x<Temp.length;x++)Temp[x]=dis.readInt();
                ActiveMonsters.addElement(Temp);
            }
            // Redraws only after all map edits are replayed, because the buffer shows the map as
            // it was when drawn.
            DrawBackGround();
            dis.close();
        }catch(Exception ex){
            System.out.println(ex.toString());
        }
        // Shows the canvas even if reading failed part way.
        commandListener.commandAction(BSCanvas.DISPLAY_CANVAS,this);
    }
    protected void showNotify(){
        if (!EndTextSetup){
            // E.g. a value of 10 in langT[6] gives a 100 ms pause per scrolled character.
            TextSleepTimer=(1000/Integer.parseInt(langT[6]));
            Font fontToUse = getFont(langA[1]);
            int SpaceWidth=fontToUse.stringWidth(" ");
            // E.g. a 176-pixel canvas with 4-pixel spaces shows 176/4*3/2 = 66 characters at a
            // time.
            TextDisplayLength=getWidth()/SpaceWidth*3/2;
            int spaceCount=(getWidth()/2)/SpaceWidth;
            // Pads half a screen width of spaces onto both ends, so the text scrolls in from blank
            // and out to blank; e.g. 22 spaces a side on the same canvas.
            for (int i=0;i<spaceCount;i++)langT[1]=" " + langT[1] + " ";
            EndTextSetup=true;
            System.gc();
        }
        // The status bar sits opposite the 64-pixel Options label. With the menu on the left soft
        // key the bar is pushed to end 109 pixels from the left edge's opposite side; otherwise it
        // starts at x 0 and the label is right-aligned.
        if (KEY_OPTIONS==-6){//Left soft key
            StatusBarOffset=(getWidth()-109);
            OptionsLocation=0;
        }else if (KEY_OPTIONS==-7){//Right soft key
            StatusBarOffset=0;
            OptionsLocation=getWidth()-64;
        }
        // Resetting FirstMove after every return to the canvas makes paint show the blank screen
        // and the thread wait for a key.
        FirstMove=false;
        // A thread already running is kept; one that was told to stop, for example by hideNotify
        // or by pausing, is replaced.
        if (GameThread==null||GameThread.DieNow){
                                            GameThread=new EnvironmentThread(this);
        }
    }
    protected void hideNotify(){
        if (GameThread!=null)GameThread.DieNow=true;
    }
    
    /**
     * Forwards a key event.
     */
    protected void keyPressed(int keyCode){
        
        // While the game-over message or the bonus screen is up, their threads end the game on a
        // timer, so keys are ignored.
        if (GameOver==1||GameOver==4){
            return;
        }
        
        // During the wait after a win, a key starts the scroll at once through call 10; once
        // ScrollText is set, keys do nothing.
        if (GameOver==2){
            if (ScrollText<0){
                UnifiedMethod(10,null);
            }
            return;
        }
        
        // On the final win screen any key moves on to the bonus screen.
        if (GameOver==3){
            UnifiedMethod(102,null);
            return;
        }
        if (keyCode==KEY_OPTIONS){
        	commandListener.commandAction(BSCanvas.DISPLAY_MENU,this);
        	return;
        }
        // While paused, keys only feed cheat detection, then repaint so the pause message stays on
        // screen.
        if (paused){
            int TempValue=getCheat(keyCode);
            if (TempValue==0){
                Lives=9;
            }else if(TempValue==1){
                UserHealth=5;
            }else if(TempValue==2){
                Invulnerable=true;
            }else if(TempValue==3){
                CarryingKey=true;
            }else if(TempValue==4){
                // Cheat 4 moves to screen 31 at (75, 15) and makes that point the respawn point.
                UserX=75;
                UserY=15;
                PrevUX=75;
                PrevUY=15;
                UserScreen=31;
                DrawBackGround();
                SetupMonsters();
            }
            UnifiedMethod(-1,null);
            return;
        }
        // Marks that play has started, so a waiting EnvironmentThread leaves its spin loop.
        FirstMove=true;
        int gameAction=getGameAction(keyCode);

        // Keys pressed during an attack or knockback are not recorded and have to be pressed again
        // afterwards.
        if (BeenHit==0 && Hitting==0){

            if (gameAction==UP||keyCode==KEY_NUM2){
                KeyPressed=0;
            }else if (gameAction==DOWN||keyCode==KEY_NUM8){
                KeyPressed=2;
            }else if (gameAction==LEFT||keyCode==KEY_NUM4){
                KeyPressed=3;
            }else if (gameAction==RIGHT||keyCode==KEY_NUM6){
                KeyPressed=1;
            }else if (gameAction==FIRE||keyCode==KEY_NUM5){
                KeyPressed=4;
            }else if (keyCode==KEY_NUM0){
                KeyPressed=5;
            }else if (keyCode==KEY_NUM1){
                KeyPressed=6;
            }
        }
    }
    
    /**
     * Forwards a key event.
     */
    protected void keyReleased(int keyCode){
        // Any release stops the current action, even if another key is still held.
        KeyPressed=-1;
    }
    public synchronized void UnifiedMethod(int call,Object argument){
        // Runs the step chosen by call: -1 repaint, 2 input, 3 attack and knockback timers, 4
        // screen exits, 5 monster motion, 6 hits, 7 pickups, 10 start the win scroll, 101 end the
        // game, 102 advance from the win screen. argument is not read.
        if (call==-1){
            repaint();
        }else if (call==4){
            // Each exit moves the player to the opposite edge of the linked screen, redraws its
            // scenery, rebuilds its monsters and makes the new position the respawn point.
            if (UserY>100){
                //The user has left the bottom of the screen
                UserY=0;
                UserScreen=movedirections[UserScreen][1];
                DrawBackGround();
                SetupMonsters();
                PrevUX=UserX;
                PrevUY=UserY;
            }else if (UserY<(-20)){
                UserY=90;
                UserScreen=movedirections[UserScreen][0];
                DrawBackGround();
                SetupMonsters();
                PrevUX=UserX;
                PrevUY=UserY;
            }else if (UserX<-13){
                UserX=145;
                modifyForBeingHit(0);
                UserScreen=movedirections[UserScreen][2];
                DrawBackGround();
                SetupMonsters();
                PrevUX=UserX;
                PrevUY=UserY;
            }else if (UserX>148){
                UserX=-10;
                modifyForBeingHit(1);
                UserScreen=movedirections[UserScreen][3];
                DrawBackGround();
                SetupMonsters();
                PrevUX=UserX;
                PrevUY=UserY;
            }
        }else if (call==5){
            //Move and animate the monsters
            int[] Temp;
            boolean Moved;
            for (int i=0;i<ActiveMonsters.size();i++){
                Moved=false;
                Temp=(int[])ActiveMonsters.elementAt(i);
                // Health of zero or below is the death animation. It counts down once per tick,
                // and once it has passed -7 the monster screams and is removed; i-- keeps the loop
                // from skipping the next monster.
                if (Temp[5]<=0){
                    if (Temp[5]<-7){
                        playSound(Sounds[2]);
                        ActiveMonsters.removeElementAt(i);
                        i--;
                    }else{
                        Temp[5]--;
                    }
                }else{
                    Moved=true;
                    // Walks by its step each tick. When the step would take x below 0 or above
                    // 148, the step is undone and the monster turns around.
                    if (Temp[3]==0){
                        Temp[1]=Temp[1]-Temp[6];
                        if (Temp[1]<0){
                            Temp[1]+=Temp[6];
                            Temp[3]=1;
                        }
                    }else{
                        Temp[1]=Temp[1]+Temp[6];
                        if (Temp[1]>148){
                            Temp[1]-=Temp[6];
                            Temp[3]=0;
                        }
                    }
                }
                // Only walking monsters alternate between frames 0 and 1.
                if (Moved){
                    if (Temp[4]==0){
                        Temp[4]=1;
                    }else{
                        Temp[4]=0;
                    }
                }
            }
        }else if (call==6){
            int[] TempM;
            for (int i=0;i<ActiveMonsters.size();i++){//check if monster hits user/ user hits monster
                TempM=(int[])ActiveMonsters.elementAt(i);
                // On the four flame ticks, a living monster inside the flame's box loses one
                // health per tick instead of being tested for contact. Outside it, or when not
                // attacking, TestMonster checks whether it touches the player.
                if (Hitting!=0 && DamagingHit && (Hitting<5)){
                    if (UserDirection==0){
                        if (TempM[5]>0){
                            int dy=UserY-TempM[2];
                            // Facing left, the box covers monster x from UserX-60 to UserX-16,
                            // with the monster's top 13 above to 28 below the player's top; e.g.
                            // the player at x 75 hits monsters at x 15 to 59.
                            if (!(dy<(UnitSizeM1) && dy>-(UnitSizeMul2M1) && TempM[1]<=(UserX-16) && TempM[1]+UnitSizeMul2>=(UserX-UnitSizeMul2))){ //didnt hit on first case
                                TestMonster(TempM);
                            }else{
                                TempM[5]--;
                            }
                        }
                    }else{
                        if (TempM[5]>0){
                            int dy=UserY-TempM[2];
                            // Facing right, the box covers monster x from UserX to UserX+45; e.g.
                            // the player at x 75 hits monsters at x 75 to 120.
                            if (!(dy<(UnitSizeM1) && dy>-(UnitSizeMul2M1) && TempM[1]<=(UserX+UnitSizeMul3) && TempM[1]+UnitSizeMul2>=(UserX+UnitSizeMul2))){ //didnt hit on first case
                                TestMonster(TempM);
                            }else{
                                TempM[5]--;
                            }
                        }
                    }
                }else{
                    if (TempM[5]>0){
                        TestMonster(TempM);
                    }
                }
            }
        }else if (call==7){
            // Pickups check only the columns the player overlaps: one when x is a multiple of 15,
            // two otherwise. E.g. x 30 checks column 2 only, and x 35 checks columns 2 and 3.
            int remain=UserX%UnitSize;
            int TileBL;
            if (remain==0){
                TileBL=TestBL(UserX, UserY);
                // Tile 4 gives 10 points and is removed; the cleared cell is logged in levelStatus
                // so saved games replay it.
                if (TileBL==4||TestTL(UserX, UserY)==4){
                    score+=10;
                    ScoreString=ExtendString(score + "", 4);
                    int tx,ty;
                    tx=(UserX/UnitSize);
                    if (TileBL==4){
                        // Row of the matching probe: bottom is (y+29)/15, middle (y+14)/15 and top
                        // y/15; e.g. y 45 gives rows 4, 3 and 3.
                        ty=((UserY+UnitSizeMul2-1)/UnitSize);
                    }else{
                        ty=(UserY/UnitSize);
                    }
                    map[UserScreen][ty][tx]=0;
                    levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)ty,(byte)tx});
                    playSound(Sounds[1]);
                    DrawBackGround();
                }else if(TileBL==5||TestTL(UserX, UserY)==5||TestML(UserX, UserY)==5){
                    // Tile 5 is taken only while no key is carried. Every sixth one gives the key
                    // and restarts the count.
                    if (!CarryingKey){
                        score+=10;
                        ScoreString=ExtendString(score + "", 4);
                        int tx,ty;
                        tx=(UserX/UnitSize);
                        if (TileBL==5){
                            ty=((UserY+UnitSizeMul2-1)/UnitSize);
                        }else if (TestML(UserX,UserY)==5){
                            ty=((UserY+UnitSizeM1)/UnitSize);
                        }else{
                            ty=(UserY/UnitSize);
                        }
                        map[UserScreen][ty][tx]=0;
                        levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)ty,(byte)tx});
                        playSound(Sounds[1]);
                        DrawBackGround();
                        UserStarsCollected++;
                        if (UserStarsCollected==6){
                            UserStarsCollected=0;
                            CarryingKey=true;
                        }
                    }
                }else if(TestTL(UserX, UserY)==7){//win
                    GameOver=2;
                    score+=TimeBonus;
                }
            }else{
                TileBL=TestBL(UserX, UserY);
                int TileBR=TestBR(UserX, UserY),TileTL=TestTL(UserX, UserY),TileTR=TestTR(UserX, UserY);
                if (TileBL==4||TileTL==4){
                    score+=10;
                    ScoreString=ExtendString(score + "", 4);
                    int tx,ty;
                    tx=(UserX/UnitSize);
                    if (TileBL==4){
                        ty=((UserY+UnitSizeMul2-1)/UnitSize);
                    }else{
                        ty=(UserY/UnitSize);
                    }
                    map[UserScreen][ty][tx]=0;
                    levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)ty,(byte)tx});
                    playSound(Sounds[1]);
                    DrawBackGround();
                }else if(TileBR==4||TileTR==4){
                    score+=10;
                    ScoreString=ExtendString(score + "", 4);
                    int tx,ty;
                    tx=((UserX+UnitSizeM1)/UnitSize);
                    if (TileBR==4){
                        ty=((UserY+UnitSizeMul2-1)/UnitSize);
                    }else{
                        ty=(UserY/UnitSize);
                    }
                    map[UserScreen][ty][tx]=0;
                    levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)ty,(byte)tx});
                    playSound(Sounds[1]);
                    DrawBackGround();
                }else if(TileBL==5||TileTL==5||TestML(UserX, UserY)==5){
                    if (!CarryingKey){
                        score+=10;
                        ScoreString=ExtendString(score + "", 4);
                        int tx,ty;
                        tx=(UserX/UnitSize);
                        if (TileBL==5){
                            ty=((UserY+UnitSizeMul2-1)/UnitSize);
                        }else if (TestML(UserX,UserY)==5){
                            ty=((UserY+UnitSizeM1)/UnitSize);
                        }else{
                            ty=(UserY/UnitSize);
                        }
                        map[UserScreen][ty][tx]=0;
                        levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)ty,(byte)tx});
                        playSound(Sounds[1]);
                        DrawBackGround();
                        UserStarsCollected++;
                        if (UserStarsCollected==6){
                            UserStarsCollected=0;
                            CarryingKey=true;
                        }
                    }
                }else if(TileBR==5||TileTR==5||TestMR(UserX, UserY)==5){
                    if (!CarryingKey){
                        score+=10;
                        ScoreString=ExtendString(score + "", 4);
                        int tx,ty;
                        tx=((UserX+UnitSizeM1)/UnitSize);
                        if (TileBR==5){
                            ty=((UserY+UnitSizeMul2-1)/UnitSize);
                        }else if (TestMR(UserX,UserY)==5){
                            ty=((UserY+UnitSizeM1)/UnitSize);
                        }else{
                            ty=(UserY/UnitSize);
                        }
                        map[UserScreen][ty][tx]=0;
                        levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)ty,(byte)tx});
                        playSound(Sounds[1]);
                        DrawBackGround();
                        UserStarsCollected++;
                        if (UserStarsCollected==6){
                            UserStarsCollected=0;
                            CarryingKey=true;
                        }
                    }
                }else if(TileTL==7||TileTR==7){//win
                    GameOver=2;
                    score+=TimeBonus;
                }
                
            }
        }else if(call==101){
            commandListener.commandAction(BSCanvas.GAME_ENDED,this);
        }else if(call==10){
            // Creates a thread only if the current one has stopped; the new one sees GameOver 2
            // and runs the text scroll.
            if (GameThread.DieNow){
                GameThread=new EnvironmentThread(this);
            }
        }else if (call==2){
            // A door opens only with the key, while the player stands exactly on a column with a
            // door directly left or right at head height. The left door is used if both exist.
            if (KeyPressed==6){
                if (CarryingKey){
                    if (UserX%UnitSize==0){
                        int by,bx;
                        bx=(UserX/UnitSize);
                        by=(UserY/UnitSize);
                        if (TestGrid(bx-1, by)==-2||TestGrid(bx+1, by)==-2){//If there is a door
                            Vector doors = new Vector();
                            int doorx=bx;
                            if (TestGrid(bx-1, by)==-2){//left
                                doors.addElement(new int[]{bx-1,by});
                                doorx--;//mark left
                            }else{
                                doors.addElement(new int[]{bx+1,by});
                                doorx++;//mark right
                            }
                            // Adds every door cell connected to the first one through orthogonal
                            // neighbours, so a door several tiles tall opens at once.
                            TestForDoor(doorx,by,-1,-1,doors);
                            int[] temp;
                            for (int i=0;i<doors.size();i++){
                                temp=(int[])doors.elementAt(i);
                                map[UserScreen][temp[1]][temp[0]]=0;
                                levelStatus.addElement(new byte[]{(byte)UserScreen,(byte)temp[1],(byte)temp[0]});
                            }
                            // The key is used up after opening.
                            vibrate(50,500);
                            DrawBackGround();
                            CarryingKey=false;
                            return;
                        }
                    }
                }
            }else if(KeyPressed==4){
                // A new attack starts only after the previous countdown has finished, so holding
                // fire repeats it.
                if (Hitting==0){
                    Hitting=6;
                    DamagingHit=true;
                }
            }else if (KeyPressed==1){
                // Moves 5 pixels, then undoes the step if any of the top, middle and bottom probes
                // on the right side lands in a solid (negative) tile.
                UserX+=5;
                UserDirection=1;
                
                if (TestTR(UserX, UserY)<0||TestBR(UserX, UserY)<0||TestMR(UserX, UserY)<0)UserX-=5;
            }else if (KeyPressed==3){
                UserX-=5;
                UserDirection=0;
                if (TestTL(UserX, UserY)<0||TestBL(UserX, UserY)<0||TestML(UserX, UserY)<0)UserX+=5;
            }else if (KeyPressed==0){
                // Vertical moves check one column when x is aligned to the grid and both
                // overlapped columns otherwise.
                UserY-=5;
                if (UserX%UnitSize==0){
                    if (TestTL(UserX, UserY)<0)UserY+=5;
                }else{
                    if (TestTL(UserX, UserY)<0||TestTR(UserX, UserY)<0)UserY+=5;
                }
            }else if (KeyPressed==2){
                UserY+=5;
                if (UserX%UnitSize==0){
                    if (TestBL(UserX, UserY)<0)UserY-=5;
                }else{
                    if (TestBL(UserX, UserY)<0||TestBR(UserX, UserY)<0)UserY-=5;
                }
            }
        }else if (call==3){
            // The attack countdown goes first; knockback resumes only once Hitting is 0.
            if (Hitting!=0){
                Hitting--;
            }else if (BeenHit!=0){
                UserX+=BeenHit;
                int remainer=UserX%UnitSize;
                if (BeenHit<0){
                    // If the push lands inside a wall, x snaps right to the next column boundary;
                    // e.g. x 40 (remainder 10) becomes 45.
                    if (TestTL(UserX, UserY)<0||TestBL(UserX, UserY)<0||TestML(UserX, UserY)<0){
                            UserX+=UnitSize-remainer;
                    }
                    BeenHit++;
                }else{
                    // Pushed right into a wall, x snaps back left to the column boundary; e.g. x
                    // 52 becomes 45.
                    if (TestTR(UserX, UserY)<0||TestBR(UserX, UserY)<0||TestMR(UserX, UserY)<0){
                        UserX-=remainer;
                    }
                    BeenHit--;
                }
            }
        }else if (call==102){
            // Moves from the win screen (3) to the bonus screen (4) and replaces the thread so it
            // runs the bonus branch.
            GameOver++;
            GameThread.DieNow=true;
            GameThread=new EnvironmentThread(this);
        }
    }
    private void modifyForBeingHit(int side){
        // Adds the HSOffset entry for the current knockback speed; with no knockback nothing
        // changes.
        if (BeenHit!=0){//0=left, 1=right
            UserX+=HSOffset[side][Math.abs(BeenHit)];
        }
    }
    private void TestMonster(int[] TempM){
        // Overlap test of the 15 by 30 player against a 30 by 15 monster, edges included: rows y
        // to y+29 against rows my to my+14, and x to x+15 against mx to mx+30.
        if ((UserY+UnitSizeMul2-1)>=TempM[2] && UserY<=(TempM[2]+UnitSizeM1)){
            if (UserX<=TempM[1]+UnitSizeMul2 && UserX+UnitSize>=TempM[1]){
                // Pushes the player away from the monster and cancels the current action and
                // attack. The touch also costs the monster one health, which with the health
                // SetupMonsters gives starts its death.
                if (UserX<TempM[1]){
                    BeenHit=-9;
                }else{
                    BeenHit=9;
                }
                KeyPressed=-1;
                Jumping=0;
                Falling=0;
                Hitting=0;
                TempM[5]--;
                ReduceUserHealth();
            }
        }
    }
    /**
     * Depth-first walk that adds to TempList every door cell reachable from (x, y). Each branch
     * collects into its own list, which is merged in after the recursive call. It skips only the
     * cell it came from, so a straight run of doors is walked end to end without stepping back.
     */
    private void TestForDoor(int x, int y, int prevx, int prevy, Vector TempList){//Scan 'x' neighbourhood of the door and if its another door add it and then check its vacinity and so on..
        Vector AddDoor=new Vector();
        for (int i=0;i<4;i++){
            int tx=x+ScanDoor[i][0];
            int ty=y+ScanDoor[i][1];
            if (!((tx==prevx)&&(ty==prevy))){//to prevent it going forward and backward on the same space
                if (TestGrid(tx, ty)==-2){//if it is a door
                    AddDoor.addElement(new int[]{tx,ty});
                }
            }
        }
        for (int i=0;i<AddDoor.size();i++){
            int[] temp=(int[])AddDoor.elementAt(i);
            Vector TempList2=new Vector();
            TempList2.addElement(temp);
            TestForDoor(temp[0],temp[1],x,y,TempList2);
            for (int j=0;j<TempList2.size();j++){
                TempList.addElement(TempList2.elementAt(j));
            }
        }
        AddDoor=null;
    }
    private void ReduceUserHealth(){
        // Runs on the game thread inside UnifiedMethod. Any replacement thread started here takes
        // over once the current one sees DieNow and returns.
        if (Invulnerable){
            return;
        }
        UserHealth--;
        // Losing the last health point costs a life. With none left the game-over thread starts;
        // otherwise the player returns to the screen's entry point with full health, the screen
        // and its monsters are rebuilt, and play waits for a key again.
        if (UserHealth==0){
            Lives--;
            if (Lives==0){
                vibrate(50,500);
                GameThread.DieNow=true;
                GameOver=1;
                GameThread=new EnvironmentThread(this);
            }else{
                UserX=PrevUX;
                UserY=PrevUY;
                UserHealth=5;
                DamagingHit=false;
                BeenHit=0;
                DrawBackGround();
                SetupMonsters();
                FirstMove=false;
                GameThread.DieNow=true;
                GameThread=new EnvironmentThread(this);
            }
        }
    }
    private void LockToGrid(){
        // Rounds y down to a multiple of the 5-pixel step; e.g. 47 becomes 45.
        if (UserY%5!=0){
            UserY-=UserY%5;
        }
    }
    private int TestGrid(int ax, int ay){
        // Cells outside the 10 by 7 grid read as 0 (empty), so checks past an edge never block and
        // the player can walk off the screen to trigger a change of screen.
        if (ax>-1&&ax<10&&ay>-1&&ay<7){
            return map[UserScreen][ay][ax];
        }
        
        return 0;
    }
    /**
     * Checks the row just below the player's feet (y+30), in the left column.
     */
    private int TestBBL(int ux, int uy){//for 30 height mainly
        int tx=(ux/UnitSize);
        int ty=((uy+UnitSizeMul2)/UnitSize);
        
        if (tx>-1&&tx<10&&ty>-1&&ty<7){
            return map[UserScreen][ty][tx];
        }
        
        return 0;
    }
    private int TestBBR(int ux, int uy){//for 30 height mainly
        int tx=((ux+UnitSizeM1)/UnitSize);
        int ty=((uy+UnitSizeMul2)/UnitSize);
        
        if (tx>-1&&tx<10&&ty>-1&&ty<7){
            return map[UserScreen][ty][tx];
        }
        
        return 0;
    }
    /**
     * Corner and middle checks: L uses column x/15 and R uses column (x+14)/15; T uses row y/15, M
     * row (y+14)/15 and B row (y+29)/15. E.g. at x 20, y 45, TL is column 1 row 3, TR column 2 row
     * 3, and BL column 1 row 4.
     */
    private int TestTL(int ux, int uy){
        int tx=(ux/UnitSize);
        int ty=(uy/UnitSize);
        
        if (tx>-1&&tx<10&&ty>-1&&ty<7){
            return map[UserScreen][ty][tx];
        }
        
        return 0;
    }
    private int TestTR(int ux, int uy){
        int tx=((ux+UnitSizeM1)/UnitSize);
        int ty=(uy/UnitSize);
        
        if (tx>-1&&tx<10&&ty>-1&&ty<7){
            return map[UserScreen][ty][tx];
        }
        
        return 0;
    }
    private int TestBL(int ux, int uy){
        int tx=(ux/UnitSize);
        int ty=((uy+UnitSizeMul2M1)/UnitSize);
        
        if (tx>-1&&tx<10&&ty>-1&&ty<7){
            return map[UserScreen][ty][tx];
        }
        return 0;
    }
    private int TestBR(int ux, int uy){
        int tx=((ux+UnitSizeM1)/UnitSize);
        int ty=((uy+UnitSizeMul2M1)/UnitSize);
        
        if (tx>-1&&tx<10&&ty>-1&&ty<7){
            return map[UserScreen][ty][tx];
        }
        
        return 0;
    }
    private int TestML(int ux, int uy){
        int tx=(ux/UnitSize);
        int ty=((uy+UnitSizeM1)/UnitSize);
        
        if (tx>-1&&tx<10&&ty>-1&&ty<7){
            return map[UserScreen][ty][tx];
        }
        
        return 0;
    }
    private int TestMR(int ux, int uy){
        int tx=((ux+UnitSizeM1)/UnitSize);
        int ty=((uy+UnitSizeM1)/UnitSize);
        
        if (tx>-1&&tx<10&&ty>-1&&ty<7){
            return map[UserScreen][ty][tx];
        }
        
        return 0;
    }
    private void SetupMonsters(){
        // Rebuilds the list from the level data for UserScreen, so monsters killed on a screen
        // come back each time it is entered.
        ActiveMonsters.removeAllElements();
        byte[][] monsteroffset=new byte[][]{//[graphic type][direction][health][stepspeed]
            new byte[]{0,0,1,10},
            new byte[]{0,1,1,10},
            new byte[]{1,0,1,5},
            new byte[]{1,1,1,5},
            new byte[]{2,0,1,10},
            new byte[]{2,1,1,10},
            new byte[]{2,0,1,5},
            new byte[]{2,1,1,5}
        };
        int TempType;
        // Each level entry's type picks a row of the table above; e.g. type 3 gives graphic 1,
        // walking right, with 1 health and a 5-pixel step.
        for (int i=0;i<(monsterdata[UserScreen].length/3);i++){//Screen numbers
            TempType=monsterdata[UserScreen][(i*3)+2];
            ActiveMonsters.addElement(new int[]{
                monsteroffset[TempType][0],
                monsterdata[UserScreen][(i*3)+0],
                monsterdata[UserScreen][(i*3)+1],
                monsteroffset[TempType][1],//0=left 1=right
                0,//animation frame
                monsteroffset[TempType][2],//health, negative while dying
                monsteroffset[TempType][3]
            });
        }
    }
    private void DrawBackGround(){
        // Clears to white, draws the screen's background images, then the tile layer on top. It
        // must run after any change to map or UserScreen, since paint only copies this buffer.
        backsurface.setColor(0xffffff);
        backsurface.fillRect(0, 0, backbuffer.getWidth(), backbuffer.getHeight());
        for (int i=0;i<backimages[UserScreen].length/3;i++){
            int id=backimages[UserScreen][(i*3)+0];
            backsurface.drawImage(tileset[id], backimages[UserScreen][(i*3)+1], backimages[UserScreen][(i*3)+2], Graphics.TOP|Graphics.LEFT);
        }
        for (int i=0;i<7;i++){//y
            for (int k=0;k<10;k++){//x
                // Codes 3 to 6 use statictileset[code-3]; doors and spikes have their own entries.
                if (map[UserScreen][i][k]>2 && map[UserScreen][i][k]<7){
                    backsurface.drawImage(statictileset[map[UserScreen][i][k]-3], k*UnitSize, i*UnitSize, Graphics.TOP|Graphics.LEFT);
                }else if (map[UserScreen][i][k]==-3){//Spikes
                    backsurface.drawImage(statictileset[3], k*UnitSize, i*UnitSize, Graphics.TOP|Graphics.LEFT);
                }else if (map[UserScreen][i][k]==-2){//Door
                    backsurface.drawImage(statictileset[0], k*UnitSize, i*UnitSize, Graphics.TOP|Graphics.LEFT);
                }
            }
        }
    }
    
    /**
     * Draw to Graphics here.
     */
    public void paint(Graphics g){
        // Until the first key after showNotify or a respawn, the canvas is blacked out and the
        // boundary image, loaded again on each such paint, is drawn at y 39.
        if (!FirstMove){
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            try{
                g.drawImage(Image.createImage("/boundary.png"), 0, 39, Graphics.TOP|Graphics.LEFT);
            }catch (Exception ex){};
        }
        if (GameOver!=2 && GameOver!=3 && GameOver!=4){
            g.drawImage(backbuffer, OffsetX, OffsetY, Graphics.TOP|Graphics.LEFT);
            // Clips to the play area so sprites partly past an edge are not drawn outside it.
            g.setClip(OffsetX, OffsetY, backbuffer.getWidth(), backbuffer.getHeight());
            if (Hitting!=0){
                if (Hitting<5){
                    // The flame is drawn only on countdown values 4 to 1, the same ticks call 6
                    // treats as damaging.
                    g.drawImage(Flame[UserDirection][Hitting-1], UserX+OffsetX+FlameOffset[UserDirection], UserY+OffsetY, Graphics.TOP|Graphics.LEFT);
                }
                g.drawImage(Player[(UserDirection*2)+5], UserX+OffsetX, UserY+OffsetY, Graphics.TOP|Graphics.LEFT);
            }else{
                // UserFrame cycles 0 to 3, one step per tick, so each of the two walking frames
                // lasts two ticks.
                g.drawImage(Player[(UserDirection*2)+(UserFrame/2)], UserX+OffsetX, UserY+OffsetY, Graphics.TOP|Graphics.LEFT);
            }
            int[] tempInts;
            for (int i=0;i<ActiveMonsters.size();i++){
                tempInts=(int[])ActiveMonsters.elementAt(i);
                // Dying monsters show frames 4 to 6 as health falls: -1 and -2 give 4, -3 to -5
                // give 5, -6 to -8 give 6.
                if (tempInts[5]<0){
                    g.drawImage(MonsterGraphics[tempInts[0]][(-tempInts[5]/3)+4], tempInts[1]+OffsetX, tempInts[2]+OffsetY, Graphics.TOP|Graphics.LEFT);
                }else{
                    g.drawImage(MonsterGraphics[tempInts[0]][tempInts[4]+(tempInts[3]*2)], tempInts[1]+OffsetX, tempInts[2]+OffsetY, Graphics.TOP|Graphics.LEFT);
                }
            }
            
            for (int i=0;i<frontimages[UserScreen].length/3;i++){
                int id=frontimages[UserScreen][(i*3)+0];
                g.drawImage(tileset[id], frontimages[UserScreen][(i*3)+1]+OffsetX, frontimages[UserScreen][(i*3)+2]+OffsetY, Graphics.TOP|Graphics.LEFT);
            }
            
            //Status bar
            g.setColor(0);
            // Resets the clip so the status bar below the play area can be drawn.
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.fillRect(0,getHeight()-16,getWidth(),16);
            
            for (int i=0;i<ScoreString.length();i++){
                // Subtracting 48, the code of '0', turns each digit character into its Numbers
                // index; digits are drawn 7 pixels apart.
                g.drawImage(Numbers[ScoreString.charAt(i)-48], StatusBarOffset + (i*7), getHeight()-16,Graphics.TOP|Graphics.LEFT);
            }
            
            // One 7 by 14 block per health point, 8 pixels apart, coloured by the current health
            // from HealthColours.
            g.setColor(HealthColours[UserHealth]);
            for (int i=0;i<UserHealth;i++){
                g.fillRect(StatusBarOffset + 29+(i*8), getHeight()-15, 7, 14);
            }
            
            g.drawImage(heart, StatusBarOffset + 70,getHeight()-16,Graphics.TOP|Graphics.LEFT);
            // Lives is drawn as a single digit image, so it has to stay between 0 and 9.
            g.drawImage(Numbers[Lives],StatusBarOffset + 86,getHeight()-16,Graphics.TOP|Graphics.LEFT);
            g.drawImage(Options,OptionsLocation,getHeight()-16,Graphics.TOP|Graphics.LEFT);
            if (CarryingKey)g.drawImage(KeyGraphic,StatusBarOffset + 93,getHeight()-16,Graphics.TOP|Graphics.LEFT);
            if (GameOver==1){
                g.setFont(getFont(langA[2]));
                drawText(g,langT[2],getWidth()/2,getHeight()/2);
            }
            if (paused){
                g.setFont(getFont(langA[0]));
                drawText(g,langT[0],getWidth()/2,getHeight()/2);
            }
        }else{//End sequence screens
            g.setClip(0, 0, this.getWidth(), this.getHeight());
            g.drawImage(endScreen,HalfWidth,HalfHeight,Graphics.HCENTER|Graphics.VCENTER);
            // The visible window is TextDisplayLength characters starting at ScrollText, cut short
            // at the end of the padded text.
            if (ScrollText>=0&&GameOver==2){
                g.setFont(getFont(langA[1]));
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), g.getFont().getHeight()+1);
                g.setColor(0);
                int end=ScrollText+TextDisplayLength;
                if (end>=langT[1].length())end=langT[1].length();
                g.drawString(langT[1].substring(ScrollText,end),0,1,Graphics.TOP|Graphics.LEFT);
            }else if(GameOver==3){
                g.setColor(0xffffff);
                g.fillRect(0, 0, getWidth(), g.getFont().getHeight()+1);
                g.setColor(0);
                g.setFont(getFont(langA[3]));
                g.drawString(langT[3],1,1,Graphics.TOP|Graphics.LEFT);
            }else if(GameOver==4){
                g.setColor(0);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0xffffff);
                g.setFont(getFont(langA[4]));
                g.drawString(langT[4],HalfWidth,5,Graphics.TOP|Graphics.HCENTER);
                g.drawString(TimeBonus+"",HalfWidth,20,Graphics.TOP|Graphics.HCENTER);
                g.setFont(getFont(langA[5]));
                g.drawString(langT[5],HalfWidth,40,Graphics.TOP|Graphics.HCENTER);
                g.drawString(score+"",HalfWidth,55,Graphics.TOP|Graphics.HCENTER);
            }
        }
    }
    public void drawText(Graphics g, String str, int x, int y) {
        // Centres str on x with its top at y, over a filled box one pixel wider than the text that
        // starts two pixels above it.
        Font f = g.getFont();
        int len = f.stringWidth(str);
        int height = f.getHeight();
        g.setColor(0xffcc33);
        g.fillRect(x - (len / 2)-1, y - 2, len+1,height+1);
        g.setColor(0x000000);
        g.drawString(str,x,y,Graphics.TOP|Graphics.HCENTER);

    }
    private String ExtendString(String input, int count){
        // Pads with leading zeros up to count characters; longer input is returned unchanged, e.g.
        // "12345" with count 4.
        while(input.length()<count){
            input="0" + input;
        }
        return input;
    }
    /**
     * Each instance makes one run: either the game loop or one end sequence. The canvas replaces
     * it rather than restarting it.
     */
    private static class EnvironmentThread extends Thread {
        public boolean DieNow;
        private final GoldenWarrior4Canvas owner;
        
        /**
         * Starts the thread for the given canvas.
         */
        public EnvironmentThread(GoldenWarrior4Canvas canvas){
            owner=canvas;
            DieNow=false;
            // Starting here means creating the object is enough to run it.
            start();
        }
        /**
         * Run loop.
         */
        public void run(){
            // Sleep per tick, giving about ten ticks a second plus the time the steps take.
            int spd=100;
            //wait until the user presses a key
            while (!owner.FirstMove){
            }
            // Game over: shows the message, then sleeps 6 s for each unit of GameOver (a single
            // one after a loss) before ending the game through call 101.
            if (owner.GameOver==1){
                owner.UnifiedMethod(-1,null);
                while (owner.GameOver>0){
                    try{
                        sleep(6000);
                    }catch(Exception ex){
                    }
                    owner.GameOver--;
                }
                DieNow=true;
                owner.UnifiedMethod(101,null);
                return;
            }else if (owner.GameOver==2){
                owner.playSound(owner.Sounds[0]);
                owner.ScrollText=0;
                while(owner.ScrollText<owner.langT[1].length()){
                    try{
                        owner.UnifiedMethod(-1,null);
                        sleep(owner.TextSleepTimer);
                    }catch(Exception ex){
                    }
                    owner.ScrollText++;
                }
                DieNow=true;
                owner.GameOver++;
                
                owner.UnifiedMethod(-1,null);
                return;
            }else if (owner.GameOver==4){
                try{
                        owner.UnifiedMethod(-1,null);
                        sleep(5000);
                }catch(Exception ex){
                }
                owner.UnifiedMethod(101,null);
                DieNow=true;
                return;
            }

            while (true){
                // Pausing ends this thread; play resumes only when another EnvironmentThread is
                // created.
                if (owner.paused){
                    DieNow=true;
                }
                if (DieNow)return;
                
                // Tick order: input, attack and knockback timers, screen exits, monster motion,
                // hits, pickups. Knockback is applied before the exit check, so a push past an
                // edge changes screen in the same tick, and monsters move before hits are tested.
                owner.UnifiedMethod(2,null);
                owner.UnifiedMethod(3,null);
                owner.UnifiedMethod(4,null);
                owner.UnifiedMethod(5,null);
                owner.UnifiedMethod(6,null);
                owner.UnifiedMethod(7,null);

                // A win waits 10 s before call 10 starts the scroll thread; a key press can start
                // it sooner, and then the scroll has begun and this thread starts no other.
                if(owner.GameOver==2){
                    owner.UnifiedMethod(-1,null);
                    DieNow=true;
                    try{
                            sleep(10000);
                            if (owner.GameOver==2&&owner.ScrollText<0)owner.UnifiedMethod(10,null);
                    }catch(Exception ex){
                    }
                    return;
                }
                // Cycles 0 to 3, which paint halves to pick one of two walking frames.
                owner.UserFrame++;
                if (owner.UserFrame==4) owner.UserFrame=0;
                // At ten ticks a second the 5000-point bonus lasts at least about eight minutes.
                if (owner.TimeBonus>0)owner.TimeBonus--;

                owner.UnifiedMethod(-1,null);
                try{
                    sleep(spd);
                }catch(Exception ex){
                }
            }
        }
    }
}
