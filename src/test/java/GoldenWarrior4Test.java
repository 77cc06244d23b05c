/*
 * Runs the game under MicroEmulator's Headless runner and checks it through the MIDlet's own entry
 * points. start() launches the MIDlet once for the whole class, and reflection then exposes its
 * private display, canvas and menu, and the canvas's fields, so tests can read and set game state
 * directly. Menu tests go through commandAction with List.SELECT_COMMAND and poll the display
 * until the expected screen is shown. Gameplay tests first call play(), then drive the game one
 * tick() at a time so each step is repeatable. All tests share one MIDlet, canvas and record
 * store, so each one starts by returning to the menu or beginning a new game instead of assuming a
 * fresh state.
 */
import com.bsg.nokiacolor.BSCanvas;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * The MIDlet as MicroEmulator's Headless starts it, with the shipped resources and /level. Gameplay
 * tests hide the canvas, so its game thread stops, and run the thread's tick themselves.
 */
public class GoldenWarrior4Test {
    private static GoldenWarrior4MIDlet midlet;
    private static Display display;
    private static GoldenWarrior4Canvas canvas;
    private static List menu;
    private static Displayable firstScreen;

    @BeforeClass
    public static void start() throws Exception {
        // With "--rms memory" the "save" store starts empty on every run, which
        // saveThenLoadRestoresTheGame relies on when it expects Load game to leave the menu in
        // place. The MIDlet class must come from the same loader as this test, or the cast on the
        // next line would fail.
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GoldenWarrior4MIDlet"});
        midlet = (GoldenWarrior4MIDlet) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        // Polls up to 100 times 50 ms, so 5 s. firstScreen is captured once here so a later test
        // can still check what startApp showed first.
        for (int t = 0; t < 100 && display.getCurrent() == null; t++) Thread.sleep(50);
        firstScreen = display.getCurrent();
        // The fields are private, so they are read through field() rather than getters.
        canvas = (GoldenWarrior4Canvas) field(midlet, "canvas").get(midlet);
        menu = (List) field(midlet, "menu").get(midlet);
    }

    // helpers

    private static Field field(Object o, String name) throws Exception {
        // Walks up the superclasses because getDeclaredField sees only one class, and fields such
        // as paused, score and langT are declared in BSCanvas. The loop ends either by returning
        // or by rethrowing once the class with no superclass has been searched.
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    private static Object get(String name) throws Exception {
        return field(canvas, name).get(canvas);
    }

    /**
     * Going through Number lets one helper read any numeric field as an int.
     */
    private static int i(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    private static void set(String name, Object value) throws Exception {
        field(canvas, name).set(canvas, value);
    }

    private static void call(String name) throws Exception {
        // Looks only at GoldenWarrior4Canvas and only at methods with no parameters, so methods
        // declared in BSCanvas cannot be reached this way.
        Method m = GoldenWarrior4Canvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(canvas);
    }

    private static byte[][][] map() throws Exception {
        return (byte[][][]) get("map");
    }

    private static boolean playing() throws Exception {
        return ((Boolean) field(midlet, "playing").get(midlet)).booleanValue();
    }

    private static void select(int item) {
        // The index must be set before commandAction, because the MIDlet reads getSelectedIndex to
        // choose the item.
        menu.setSelectedIndex(item, true);
        midlet.commandAction(List.SELECT_COMMAND, menu);
    }

    private static void waitFor(Displayable d) throws Exception {
        // Requires isShown as well as getCurrent, since a setCurrent can return before the screen
        // is shown. If nothing changes within 5 s, assertSame fails and reports the screen
        // actually current.
        for (int t = 0; t < 100 && !(display.getCurrent() == d && d.isShown()); t++) Thread.sleep(50);
        assertSame(d, display.getCurrent());
    }

    private static void waitForGameEnded() throws Exception {
        // Waits up to 10 s; only GAME_ENDED clears playing.
        for (int t = 0; t < 200 && playing(); t++) Thread.sleep(50);
        assertFalse(playing());
        waitFor(menu);
    }

    private static void toMenu() throws Exception {
        // DISPLAY_MENU only switches screens and leaves playing true, so Continue and Save game
        // still act afterwards.
        midlet.commandAction(BSCanvas.DISPLAY_MENU, canvas);
        waitFor(menu);
    }

    private static void newGame() throws Exception {
        toMenu();
        select(0);
        // Waiting for the canvas means the loading thread has finished and DISPLAY_CANVAS has
        // arrived.
        waitFor(canvas);
    }

    /** A new game with the canvas behind the menu: its game thread ends at the first key. */
    private static void play() throws Exception {
        newGame();
        toMenu();
        type(Canvas.KEY_NUM3);
    }

    /** One tick of the game thread. */
    private static void tick() {
        // Calls UnifiedMethod with codes 2 to 7 in ascending order and a null argument. The tests
        // treat this sequence as one tick; leavingEachEdge calls code 4 alone.
        for (int c = 2; c <= 7; c++) canvas.UnifiedMethod(c, null);
    }

    /** A key held for one tick. */
    private static void press(int key) {
        // Pressing before the tick and releasing after it holds the key for exactly one tick. With
        // KEY_NUM6 that moves the warrior 5 px.
        canvas.keyPressed(key);
        tick();
        canvas.keyReleased(key);
    }

    private static void type(int... keys) {
        for (int k : keys) {
            // No tick runs between the two calls, so the key reaches only the key handlers. Cheat
            // codes and the end-of-game prompts are sent this way.
            canvas.keyPressed(k);
            canvas.keyReleased(k);
        }
    }

    /** Puts the warrior on a screen as cheat 4 does. */
    private static void goTo(int screen, int x, int y) throws Exception {
        set("UserScreen", screen);
        set("UserX", x);
        set("UserY", y);
        // The position is set first so that both calls work on the new UserScreen.
        call("DrawBackGround");
        call("SetupMonsters");
    }

    // start, menu and MIDlet

    @Test
    public void startShowsMenuWithEverythingLoaded() throws Exception {
        assertSame(menu, firstScreen);
        assertEquals(5, menu.size());
        // endScreen is used as the sign that loading the resources got through, and the 7 texts
        // come from /lang.
        assertNotNull("a resource failed to load", get("endScreen"));
        assertEquals(7, ((String[]) get("langT")).length);
    }

    @Test
    public void newGameLoadsLevelAndTheThreadMovesTheWarrior() throws Exception {
        newGame();
        assertEquals(32, map().length);
        // The expected value is computed in integers, 3100 / 32 = 96, for a level of 32 screens.
        assertEquals(100 * 31 / 32, ((Gauge) field(midlet, "gauge").get(midlet)).getValue());
        assertEquals(120, i("UserX"));
        canvas.keyPressed(Canvas.KEY_NUM6);
        // The real game thread is running here, so the test polls up to 2 s for the move instead
        // of ticking.
        for (int t = 0; t < 40 && i("UserX") == 120; t++) Thread.sleep(50);
        canvas.keyReleased(Canvas.KEY_NUM6);
        assertTrue(i("UserX") > 120);
        toMenu();
    }

    @Test
    public void saveThenLoadRestoresTheGame() throws Exception {
        toMenu();
        select(3);
        // A failed load is caught without changing screens, so the pause only gives a wrong switch
        // time to show.
        Thread.sleep(300);
        assertSame("nothing saved: the menu stays", menu, display.getCurrent());

        play();
        goTo(0, 15, 60);
        tick();
        assertEquals(10, i("score"));
        select(2);
        waitFor(canvas);

        play();
        // The coin tile is back to 4 in the new game. After loading it is 0 again, which shows the
        // map is saved along with the score. GameOver is set to 4 first so the test can check that
        // loading resets it.
        assertEquals(4, map()[0][5][1]);
        set("GameOver", 4);
        select(3);
        waitFor(canvas);
        assertEquals(10, i("score"));
        assertEquals(0, map()[0][5][1]);
        assertEquals(15, i("UserX"));
        assertEquals("a loaded game is played, not the last game's end", 0, i("GameOver"));
    }

    @Test
    public void gameEndedReturnsToMenuAndContinueDoesNothing() throws Exception {
        newGame();
        // GAME_ENDED clears playing, and Continue only acts while playing is true.
        midlet.commandAction(BSCanvas.GAME_ENDED, canvas);
        waitFor(menu);
        select(1);
        Thread.sleep(300);
        assertSame(menu, display.getCurrent());
    }

    @Test
    public void pauseShowsPausedCanvasAndContinueEndsIt() throws Exception {
        newGame();
        midlet.pauseApp();
        assertTrue(canvas.paused);
        midlet.startApp();
        waitFor(canvas);
        // -6 is BSCanvas.KEY_OPTIONS, the left soft key.
        canvas.keyPressed(-6);
        waitFor(menu);
        select(1);
        waitFor(canvas);
        assertFalse(canvas.paused);
    }

    @Test
    public void chopOutAndMirrorGiveTheFrameWithColumnsReversed() throws Exception {
        // 4x2 sheet, no transparency, palette black, red, green, blue
        byte[] sheet = {0, 18, 0, 4, 0, 2, (byte) 0x43, 4, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255, 0, 0, 0, (byte) 255,
            0, 1, 2, 3,
            0, 3, 2, 1};
        // Takes columns 1 to 3 of both rows: red, green, blue over blue, green, red. Mirroring
        // reverses each row, which gives the expected array.
        byte[] frame = canvas.chopOutImage(sheet, 1, 0, 3, 2);
        canvas.transformImage(frame, new int[]{1});
        Method png = GoldenWarrior4Canvas.class.getDeclaredMethod("createPNG", byte[].class);
        png.setAccessible(true);
        Image image = (Image) png.invoke(canvas, frame);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        int[] rgb = new int[6];
        image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
        assertArrayEquals(new int[]{0xff0000ff, 0xff00ff00, 0xffff0000, 0xffff0000, 0xff00ff00, 0xff0000ff}, rgb);
    }

    // gameplay

    @Test
    public void moveFivePixelsATickUntilGroundDoorOrSpikes() throws Exception {
        play();
        goTo(0, 60, 60);
        // getKeyCode(RIGHT) tests the game-action path alongside the number keys.
        press(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(65, i("UserX"));
        press(Canvas.KEY_NUM4);
        assertEquals(60, i("UserX"));
        press(Canvas.KEY_NUM2);
        assertEquals(55, i("UserY"));
        // The first down returns to 60. The second is blocked by ground, so UserY stays at 60.
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        assertEquals("ground", 60, i("UserY"));
        goTo(0, 15, 60);
        press(Canvas.KEY_NUM4);
        assertEquals("ground", 15, i("UserX"));
        goTo(3, 90, 60);
        press(Canvas.KEY_NUM4);
        assertEquals("door", 90, i("UserX"));
        goTo(2, 105, 60);
        press(Canvas.KEY_NUM4);
        assertEquals("spikes", 105, i("UserX"));
    }

    @Test
    public void attackKillsMonsterInReach() throws Exception {
        play();
        goTo(1, 60, 60);
        canvas.keyPressed(Canvas.KEY_NUM5);
        tick();
        // After one tick with 5 held, Hitting is 5. The next tick drops the monster's element 5 to
        // zero or below, and ten more ticks remove it without costing the warrior any health.
        assertEquals(5, i("Hitting"));
        tick();
        Vector monsters = (Vector) get("ActiveMonsters");
        assertTrue(((int[]) monsters.elementAt(0))[5] <= 0);
        canvas.keyReleased(Canvas.KEY_NUM5);
        for (int t = 0; t < 10; t++) tick();
        assertEquals(0, monsters.size());
        assertEquals(5, i("UserHealth"));
    }

    @Test
    public void monsterContactKnocksBackThenCostsLivesUntilGameOver() throws Exception {
        play();
        goTo(1, 45, 60);
        tick();
        // One tick of contact costs one health, 5 to 4, and the tick after that pushes the warrior
        // to a larger x.
        assertEquals(4, i("UserHealth"));
        tick();
        assertTrue("knocked away from the monster", i("UserX") > 45);

        set("UserHealth", 1);
        set("BeenHit", 0);
        goTo(1, 45, 60);
        tick();
        // With one health left, contact costs a life instead: health is refilled to 5 and the
        // warrior returns to 120, 60.
        assertEquals(4, i("Lives"));
        assertEquals(5, i("UserHealth"));
        assertEquals("back at the start", 120, i("UserX"));
        assertEquals(60, i("UserY"));
        canvas.hideNotify();
        type(Canvas.KEY_NUM3);

        set("Lives", 1);
        set("UserHealth", 1);
        goTo(1, 45, 60);
        tick();
        // Losing the last life sets GameOver to 1, and the game is then expected to send
        // GAME_ENDED without any further ticks.
        assertEquals(1, i("GameOver"));
        waitForGameEnded();
    }

    @Test
    public void coinAndStarsScoreAndSixthStarGivesTheKey() throws Exception {
        play();
        goTo(0, 15, 60);
        tick();
        assertEquals(10, i("score"));
        assertEquals(0, map()[0][5][1]);
        set("UserStarsCollected", 5);
        goTo(0, 30, 60);
        tick();
        assertEquals(20, i("score"));
        assertEquals(0, map()[0][5][2]);
        assertEquals(Boolean.TRUE, get("CarryingKey"));
        assertEquals(0, i("UserStarsCollected"));
        goTo(0, 90, 60);
        tick();
        // The star tile at x 90 keeps its value 5 and adds nothing to the score while the key is
        // held.
        assertEquals("no star while the key is carried", 5, map()[0][5][6]);
        assertEquals(20, i("score"));
    }

    @Test
    public void keyOneOpensTheDoorColumnOnlyWithTheKey() throws Exception {
        play();
        goTo(3, 90, 60);
        press(Canvas.KEY_NUM1);
        // Without the key the door tile keeps -2. With the key, both rows 4 and 5 of the column
        // are cleared and the key is used up.
        assertEquals(-2, map()[3][4][5]);
        set("CarryingKey", Boolean.TRUE);
        press(Canvas.KEY_NUM1);
        assertEquals(0, map()[3][4][5]);
        assertEquals(0, map()[3][5][5]);
        assertEquals(Boolean.FALSE, get("CarryingKey"));
    }

    @Test
    public void leavingEachEdgeGoesToTheScreenMoveDirectionsNames() throws Exception {
        play();
        // screen 1 leads up to 5, down to 2, left to 0 and right to 6
        int[][] leave = {{45, -25, 5, 45, 90}, {45, 105, 2, 45, 0}, {-15, 60, 0, 145, 60}, {150, 60, 6, -10, 60}};
        for (int[] l : leave) {
            goTo(1, l[0], l[1]);
            canvas.UnifiedMethod(4, null);
            assertEquals(l[2], i("UserScreen"));
            assertEquals(l[3], i("PrevUX"));
            assertEquals(l[4], i("PrevUY"));
        }
    }

    @Test
    public void goalAddsTimeBonusAndAKeyMovesOnToTheBonusScreen() throws Exception {
        play();
        // Read right after play(), so at the goal the whole score equals the bonus.
        int bonus = i("TimeBonus");
        goTo(31, 120, 60);
        tick();
        assertEquals(2, i("GameOver"));
        assertEquals(bonus, i("score"));
        set("GameOver", 3);
        type(Canvas.KEY_NUM3);
        assertEquals(4, i("GameOver"));
        waitForGameEnded();

        // a key starts the end text before the thread's 10 s wait ends; the win is not run again
        newGame();
        set("TextSleepTimer", 1);
        goTo(31, 120, 60);
        type(Canvas.KEY_NUM3);
        for (int t = 0; t < 40 && i("GameOver") != 2; t++) Thread.sleep(50);
        int score = i("score");
        type(Canvas.KEY_NUM3);
        for (int t = 0; t < 40 && i("GameOver") != 3; t++) Thread.sleep(50);
        // Sleeps past the thread's 10 s wait. GameOver staying at 3 and the score staying the same
        // show that the win was not applied a second time.
        Thread.sleep(10500);
        assertEquals(3, i("GameOver"));
        assertEquals(score, i("score"));
        toMenu();
    }

    @Test
    public void statusBarShowsHealthColoursAndTheKey() throws Exception {
        play();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        int[] colours = {0, 0xff0000, 0xff0000, 0xff, 0xff00, 0xff00};
        int[] pixel = new int[1];
        // The status bar starts 109 px from the right edge. Its health pixel, 29 px in and 8 px
        // from the bottom, is black at 0 health, red at 1 or 2, blue at 3 and green at 4 or 5.
        int left = canvas.getWidth() - 109;
        for (int health = 0; health <= 5; health++) {
            set("UserHealth", health);
            canvas.paint(image.getGraphics());
            image.getRGB(pixel, 0, 1, left + 29, canvas.getHeight() - 8, 1, 1);
            assertEquals(0xff000000 | colours[health], pixel[0]);
        }
        set("CarryingKey", Boolean.TRUE);
        canvas.paint(image.getGraphics());
        image.getRGB(pixel, 0, 1, left + 100, canvas.getHeight() - 8, 1, 1);
        assertEquals("key icon", 0xffffc800, pixel[0]);
    }

    @Test
    public void cheatCodesWorkOnlyWhilePaused() throws Exception {
        play();
        midlet.pauseApp();
        // These are the standard MIDP key codes for the digits, '#' (35) and '*' (42). 57140 gives
        // 9 lives, #2*#2 refills health, 11370 gives the key, and 54058 moves the warrior to
        // screen 31 at 75, 15.
        type(53, 55, 49, 52, 48);
        assertEquals(9, i("Lives"));
        set("UserHealth", 2);
        type(35, 50, 42, 35, 50);
        assertEquals(5, i("UserHealth"));
        type(49, 53, 57, 42, 42);
        type(49, 49, 51, 55, 48);
        assertEquals(Boolean.TRUE, get("CarryingKey"));
        type(53, 52, 48, 53, 56);
        assertEquals(31, i("UserScreen"));
        assertEquals(75, i("UserX"));
        assertEquals(15, i("UserY"));

        canvas.paused = false;
        goTo(1, 45, 60);
        tick();
        // After unpausing, contact no longer costs health; one of the codes typed above turned
        // this on. Typing the lives code again now changes nothing.
        assertEquals("invulnerable", 5, i("UserHealth"));
        set("Lives", 5);
        type(53, 55, 49, 52, 48);
        assertEquals(5, i("Lives"));
    }
}
