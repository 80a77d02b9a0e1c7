/*
 * Runs a MIDP canvas as the game's single frame loop. It owns the current Screen, builds or
 * re-initialises scenes through a small state machine, plays a 16-frame cover or reveal transition
 * around each change, and paces frames to GameUtils.framePeriod milliseconds. Key and pointer
 * callbacks OR bits into pending masks that update() snapshots once per frame, so scenes query the
 * wasPressed and wasHeld family rather than raw events. A second thread started by startLoading
 * animates a progress bar while a scene is being built. Settings live in two record slots: header
 * in slot 0 and the 42-byte saveData in slot 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameEngine extends Canvas implements Screen, Runnable {
    
    // System flags
    private static boolean firstInit = true;
    public static int[] intCache = new int[0];
    public static short[] shortCache = new short[0];
    /**
     * 42 bytes persisted as record slot 1 by saveSlot; the indices are the keys used by getVar
     * and setVar.
     */
    public static byte[] saveData = new byte[42]; 
    /**
     * Persisted as record slot 0. loadSlot(0) replaces this array with whatever record was read,
     * so its length follows the stored record; header[0] scales the sound volume in init.
     */
    public static byte[] header = new byte[2];
    private static String[] stringCache = new String[0];
    
    // Input state flags
    private static int heldKeys = 0;
    /**
     * Collects bits from every press since the last snapshot. saveInputState copies them to
     * lastPressed and clears them, so a press and release inside one frame still counts as pressed
     * for that frame.
     */
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    private static boolean dragging = false;
    private static int pointerX;
    private static int pointerY;
    
    // Input history
    private static int lastHeld = 0;
    /**
     * Per-frame snapshots that every wasPressed, wasHeld, wasActive and isTapped query reads, so
     * all scene code in one frame sees the same input.
     */
    private static int lastPressed = 0;
    private static int lastPointerX;
    private static int lastPointerY;
    public static GameEngine instance;
    /**
     * Active scene. It stays null until the first setScene target is built, which is why
     * setScene then asks for state 0 directly instead of a cover transition.
     */
    private static Screen scene = null;
    private static int frameCount = 0;
    public static boolean sceneVisible = false;
    public static boolean updating = true;
    private static int sceneId;
    /**
     * When true, each scene change picks a random transition style. setTransitionStyle(-2) turns
     * this back on, and any other style turns it off so that style is kept.
     */
    private static boolean randomTransitions = true;
    private static boolean transitioning = false;
    /**
     * Selects the case in paint: 0 grid, 1 vertical bars, 2 horizontal bars, 3 fade, 4 ellipse, 5
     * and 6 stripes; any other value ends the transition at once.
     */
    private static int transitionStyle;
    /**
     * Extra frames paint adds per drawn frame beyond the loop's own increment; at 1 it adds
     * nothing.
     */
    private static int frameStep = 1;
    private static int fillColor = -16777216;
    /**
     * 0 means the scene is shown and updated; 1 means the old scene is being covered before a new
     * one is built; 2 means it is being covered before the same object is re-initialised with a
     * new index.
     */
    private static byte currentState = 1;
    /**
     * -1 means no change is pending; the loop copies any other value into currentState at the
     * start of a frame.
     */
    private static byte nextState;
    private static boolean loading = false;
    /**
     * Percentage from 0 to 100, drawn by drawLoading and advanced toward GameUtils.loadTarget by run.
     */
    private static int loadProgress = 0;
    
    /**
     * The body runs once, guarded by firstInit. It restores or creates the settings records, registers
     * five sounds from the resource pack, and sets the volume from header[0]: the reset value 2
     * gives 2 * 100 / 3 = 66. It is called on the scene-2 path while the loading thread is
     * drawing.
     */
    public final void init() {
        if (firstInit) {
            updating = false;
            // Both records must load; otherwise every setting is reset to defaults and written
            // out.
            if (!hasSavedSettings()) {
                resetSettings();
            }
            // Writes both slots even when they loaded, so after start-up the stored records match
            // the in-memory arrays.
            saveSettings();
            GameUtils.loadResources("/snd.pak");
            for (int i = 0; i < 5; i++) {
                SoundPlayer.addSound(i, 0, 1);
            }
            GameUtils.releaseResources();
            SoundPlayer.setVolume(header[0] * 100 / 3);
            firstInit = false;
            return;
        }
    }
    
    /**
     * Registers the singleton that startLoading uses and queues scene 1. Because scene is still
     * null, the first loop frame builds it directly.
     */
    public GameEngine() {
        instance = this;
        setScene(1);
    }
    
    // Reset settings
    private static void resetSettings() {
        for (int i = 0; i < 42; i++) {
            saveData[i] = 0;
        }
        header[0] = 2;
        header[1] = 1;
        saveData[2] = -2;
        saveSettings();
    }
    
    // Check if settings are saved
    private static boolean hasSavedSettings() {
        // Short-circuit evaluation means slot 1 is read only when slot 0 loaded.
        if (loadSlot(0) && loadSlot(1)) {
            return true;
        }
        return false;
    }
    
    // Load save file slot
    public static boolean loadSlot(int slot) {
        byte[] data;
        // A null result is reported as false, so hasSavedSettings falls back to defaults.
        if ((data = GameUtils.loadRecord(slot)) == null) {
            return false;
        }
        if (slot == 0) {
            // Keeps the record array itself instead of copying it into the existing two bytes.
            header = data;
            return true;
        }
        try {
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            // A record shorter than 42 bytes makes readByte throw EOFException, an IOException.
            // This then returns false, with the bytes read so far already stored in saveData.
            for (int i = 0; i < 42; i++) {
                saveData[i] = stream.readByte();
            }
            stream.close();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
    
    // Save settings to slot
    public static void saveSettings() {
        saveSlot(0);
        saveSlot(1);
    }
    
    // Save specific slot
    public static void saveSlot(int slot) {
        // Slot 0 stores header as it is; any other slot number stores the 42 bytes of saveData.
        if (slot == 0) {
            GameUtils.saveRecord(slot, header);
            return;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(stream);
        try {
            // One writeByte per entry, so the record is exactly 42 bytes in saveData order,
            // matching what loadSlot reads back.
            for (int i = 0; i < 42; i++) {
                dataOut.writeByte(saveData[i]);
            }
            dataOut.close();
            byte[] data = stream.toByteArray();
            stream.close();
            GameUtils.saveRecord(slot, data);
            return;
        } catch (IOException ex) {
            return;
        }
    }

    // Get setting value
    public static byte getVar(int key) {
        // key must be in 0..41; other values throw ArrayIndexOutOfBoundsException.
        return saveData[key];
    }
    
    // Set setting value
    public static void setVar(int key, int value) {
        // The cast keeps the low 8 bits, so 200 is stored as -56 and getVar returns it signed.
        saveData[key] = (byte) value;
    }
    
    // Map key code to action
    private static final int mapKeyCode(int keyCode) {
        switch (keyCode) {
        case -50:
            return 0x400000;
        case -23:
        case 23:
            return 0x800000;
        case -22:
        case -7:
        case 22:
            return 0x20000;
        case -21:
        case -6:
        case 21:
            return 0x10000;
        case -20:
        case -5:
        case 20:
            return 0x40000;
        case -12:
            return 0x1000000;
        case -11:
            return 0x100000;
        case -10:
        case 10:
            return 0x80000;
        case -9:
            return 0x2000000;
        case -8:
            return 0x4200000;
        case -4:
        case 5:
            return 0x8000;
        case -3:
        case 2:
            return 0x4000;
        case -2:
        case 6:
            return 0x2000;
        case -1:
        case 1:
            return 0x1000;
        case 35:
            return 0x400;
        case 42:
            return 0x800;
        case 48:
            return 1;
        case 49:
            return 2;
        case 50:
            return 4;
        case 51:
            return 8;
        case 52:
            return 0x10;
        case 53:
            return 0x20;
        case 54:
            return 0x40;
        case 55:
            return 0x80;
        case 56:
            return 0x100;
        case 57:
            return 0x200;
        default:
            return Integer.MIN_VALUE;
        }
    }
    
    // Handle key press
    public final synchronized void keyPressed(int keyCode) {
        int mask = mapKeyCode(keyCode);
        pressedKeys |= mask;
        heldKeys |= mask;
    }
    
    // Handle key release
    public final void keyReleased(int keyCode) {
        int mask = mapKeyCode(keyCode);
        releasedKeys |= mask;
        heldKeys &= ~mask;
    }
    
    // Handle pointer press
    public final synchronized void pointerPressed(int x, int y) {
        // Pointer contact shares the key masks as bit 0x8000000, so isTapped and Menu's keyCodes
        // masks can treat a tap like a key.
        pressedKeys |= 0x8000000;
        heldKeys |= 0x8000000;
        dragging = false;
        pointerX = x;
        pointerY = y;
    }
    
    // Handle pointer release
    public final void pointerReleased(int x, int y) {
        releasedKeys |= 0x8000000;
        // 0xf7ffffff is the complement of 0x8000000, so only the pointer bit is cleared from
        // heldKeys.
        heldKeys &= 0xf7ffffff;
        dragging = false;
        pointerX = x;
        pointerY = y;
    }
    
    // Handle pointer drag
    public final void pointerDragged(int x, int y) {
        dragging = true;
        pointerX = x;
        pointerY = y;
    }
    
    // Save current input state
    private final synchronized void saveInputState() {
        // Called once per non-transition frame, before scene.update. Held bits are copied but not
        // cleared, because they persist until keyReleased. It holds the lock of keyPressed and
        // pointerPressed, so a press between the copy and the reset is not lost.
        lastPressed = pressedKeys;
        lastHeld = heldKeys;
        lastPointerX = pointerX;
        lastPointerY = pointerY;
        pressedKeys = 0;
        releasedKeys = 0;
    }
    
    // Clear all input state
    public static final void clearInput() {
        // Also drops held bits, so a key still down after a transition or showNotify is not seen
        // as held until it is pressed again.
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
        dragging = false;
        lastPressed = 0;
        lastHeld = 0;
    }
    
    // Check if key was pressed
    public static final boolean wasPressed(int key) {
        if ((lastPressed & key) != 0) {
            return true;
        }
        return false;
    }
    
    // Check if key was held
    public static final boolean wasHeld(int key) {
        if ((lastHeld & key) != 0) {
            return true;
        }
        return false;
    }
    
    // Check if key was active
    public static final boolean wasActive(int key) {
        if (((lastPressed | lastHeld) & key) != 0) {
            return true;
        }
        return false;
    }
    
    // Check if area was tapped
    public static final boolean isTapped(int key, int x, int y, int w, int h) {
        // Bounds are half-open: with x = 10 and w = 20 the tap must land on 10..29. The point is
        // the last snapshot, which pointerReleased and pointerDragged also move.
        if (wasPressed(key) && lastPointerX >= x && lastPointerX < x + w && lastPointerY >= y && lastPointerY < y + h) {
            return true;
        }
        return false;
    }
    
    // Fill screen with color
    public static final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(GameUtils.cameraX, GameUtils.cameraY, GameUtils.screenWidth, GameUtils.screenHeight);
    }
    
    // Set clipping area
    public static final void clipScreen(Graphics graphics) {
        graphics.setClip(GameUtils.cameraX, GameUtils.cameraY, GameUtils.screenWidth, GameUtils.screenHeight);
    }
    
    // Get frame count
    public static final int getTick() {
        return frameCount;
    }
    
    // Handle size change
    public final synchronized void sizeChanged(int width, int height) {
        // Width and height only grow. They are kept in GameUtils.canvasWidth and canvasHeight, which the
        // transitions use as the full canvas size. Because screenWidth and screenHeight are then
        // set to those same values, cameraX and cameraY always come out 0; subtraction binds
        // before >>.
        GameUtils.canvasWidth = Math.max(GameUtils.canvasWidth, width);
        GameUtils.canvasHeight = Math.max(GameUtils.canvasHeight, height);
        GameUtils.screenHeight = GameUtils.canvasHeight;
        GameUtils.screenWidth = GameUtils.canvasWidth;
        GameUtils.cameraX = GameUtils.canvasWidth - GameUtils.screenWidth >> 1;
        GameUtils.cameraY = GameUtils.canvasHeight - GameUtils.screenHeight >> 1;
    }
    
    // Scene index is not used by the engine itself
    public final void setIndex(int value) {}
    
    // Main loop
    public final void update() {
        // Takes over the display once, then loops until GameUtils.exitRequested becomes true.
        Display.getDisplay(GameUtils.midlet).setCurrent(this);
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        try {
            while (!GameUtils.exitRequested) {
                long currentTimeMillis = System.currentTimeMillis();
                // Pending changes are applied first. Setting transitioning here makes this same
                // frame clear input instead of snapshotting it, so the new scene starts with no
                // stale presses.
                if (nextState != -1) {
                    if (nextState == 0) {
                        GameUtils.framePeriod = 66;
                        // Entering state 0 from state 1 constructs a new object for sceneId.
                        // Entering it from state 2 keeps the object and re-initialises it with the
                        // new index.
                        if (currentState == 1) {
                            scene = null;
                            switch (sceneId) {
                                case 1:
                                    scene = new SplashScreen();
                                    break;
                                // Scene 2 is built behind the loading bar. The progress thread
                                // draws while init and the MenuScene constructor run, and raising
                                // the target to 100 lets the bar finish.
                                case 2:
                                    startLoading();
                                    init();
                                    scene = new MenuScene();
                                    setLoadTarget(100);
                                    break;
                                case 6:
                                    scene = new LevelScene();
                                    break;
                                // Any other id ends the program loop: header is saved, the sounds
                                // are released and the flag that the while condition tests is set.
                                default:
                                    saveSlot(0);
                                    GameUtils.exitRequested = true;
                                    SoundPlayer.unloadAll();
                                    return;
                            }
                        } else {
                            scene.setIndex(sceneId);
                            scene.init();
                        }
                    }
                    currentState = nextState;
                    nextState = -1;
                    // frameCount restarts so the 16-frame transition in paint begins from 0.
                    frameCount = 0;
                    transitioning = true;
                    // Only state 0 shows and updates the scene; during states 1 and 2 the scene is
                    // neither drawn nor updated while the cover grows.
                    if (currentState == 0) {
                        updating = true;
                        sceneVisible = true;
                    } else {
                        updating = false;
                        sceneVisible = false;
                    }
                }
                if (transitioning) {
                    clearInput();
                } else {
                    saveInputState();
                }
                if (updating) {
                    scene.update();
                }
                // After 16 frames of cover, state 0 is requested, so the next frame builds or
                // re-initialises the scene and starts the reveal.
                if (currentState != 0 && frameCount >= 16) {
                    nextState = 0;
                }
                repaint();
                serviceRepaints();
                frameCount++;
                // Sleeps for the rest of the framePeriod budget, at least 1 ms: with 66 ms and 20 ms
                // of work it sleeps 46 ms.
                Thread.sleep(Math.max(GameUtils.framePeriod - (System.currentTimeMillis() - currentTimeMillis), 1L));
            }
            SoundPlayer.unloadAll();
            return;
        } catch (Exception ex) {
            return;
        }
    }
    
    // Set transition style
    public static final void setTransitionStyle(int style) {
        transitionStyle = style;
        randomTransitions = transitionStyle == -2;
    }
    
    // Switch to scene
    public static final void setScene(int id) {
        // With no scene yet, the target is built on the next frame with only a reveal. Otherwise
        // the current scene is covered first and then replaced.
        sceneId = id;
        if (scene == null) {
            nextState = 0;
        } else {
            nextState = 1;
        }
        pickRandomTransition();
    }
    
    // Re-initialise the current scene with a new index
    public static final void reinitScene(int id) {
        // State 2 covers the current scene, then calls setIndex(id) and init() on that same object
        // instead of constructing a new one.
        nextState = 2;
        sceneId = id;
        pickRandomTransition();
    }
    
    // Pick random transition
    private static final void pickRandomTransition() {
        if (randomTransitions) {
            // Randomises only while randomTransitions is true; the result goes to transitionStyle, which
            // paint switches on.
            transitionStyle = GameUtils.randomInt(0, 6);
        }
    }
    
    // Start loading screen
    public static void startLoading() {
        // Resetting the target (GameUtils.loadTarget) to 0 keeps the bar from advancing until
        // setLoadTarget is called. The empty bar is painted here at once, because the main loop is
        // busy constructing the scene.
        GameUtils.loadTarget = 0;
        loadProgress = 0;
        loading = true;
        new Thread(instance).start();
        instance.repaint();
        instance.serviceRepaints();
    }
    
    // Set loading target
    public static void setLoadTarget(int target) {
        GameUtils.loadTarget = target;
    }
    
    // Draw loading screen
    private static void drawLoading(Graphics graphics) {
        fillScreen(graphics, -16777216);
        // A 240-pixel-wide screen gives margin 30: a 180-wide outer bar at x 30, and an inner fill
        // 178 * loadProgress / 100 wide from x 31. (margin + 1 << 1) is (margin + 1) * 2 because +
        // binds before <<.
        int margin = GameUtils.screenWidth >> 3;
        GameUtils.drawTextAligned(graphics, "加载中...", -8355712, 0, GameUtils.cameraX, 
            GameUtils.cameraY + (GameUtils.screenHeight >> 1) - 16, GameUtils.screenWidth, 0, 0, 3);
        GameUtils.fillRectColor(graphics, GameUtils.cameraX + margin, 
            GameUtils.cameraY + (GameUtils.screenHeight >> 1) - 3, 
            GameUtils.screenWidth - (margin << 1), 7, -8355712);
        GameUtils.fillRectColor(graphics, GameUtils.cameraX + margin + 1, 
            GameUtils.cameraY + (GameUtils.screenHeight >> 1) - 2, 
            (GameUtils.screenWidth - (margin + 1 << 1)) * loadProgress / 100, 5, -14671840);
    }
    
    // Run loading thread
    public final void run() {
        // Show loading
        while (loadProgress < 100) {
            // Holding frameCount at 0 and updating false each tick stops the transition and scene
            // updates from proceeding while the bar is shown.
            frameCount = 0;
            updating = false;
            long currentTimeMillis = System.currentTimeMillis();
            // Moves a quarter of the remaining gap per tick, at least 1, then clamps to the
            // target. With target 100, progress goes 0, 25, 43, 57, 67 and onward; with the target
            // still 0, the +1 is clamped back and the bar waits at 0.
            loadProgress += Math.max(1, GameUtils.loadTarget - loadProgress >> 2);
            if (loadProgress > GameUtils.loadTarget) {
                loadProgress = GameUtils.loadTarget;
            }
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(Math.max(1L, GameUtils.framePeriod - (System.currentTimeMillis() - currentTimeMillis)));
            } catch (InterruptedException ex) {}
        }
        // Hands control back: paint draws the scene again and the main loop resumes scene.update.
        loading = false;
        updating = true;
    }
    
    // Paint the game
    public final void paint(Graphics graphics) {
        clipScreen(graphics);
        // While loading, only the progress bar is drawn and no transition step is taken here.
        if (loading) {
            drawLoading(graphics);
            return;
        }
        
        // Paint the scene
        if (sceneVisible) {
            scene.paint(graphics);
        }
        if (transitioning) {
            switch (transitionStyle) {
                case 0:
                    // Grid transition
                    int size = currentState == 0 ? 16 - frameCount << 1 : frameCount << 1;
                    for (int row = GameUtils.canvasHeight; row > -16; row -= 16) {
                        for (int col = GameUtils.canvasWidth; col > -16; col -= 16) {
                            GameUtils.fillRectColor(graphics, col - (size >> 1), row - (size >> 1), size, size, fillColor);
                        }
                    }
                    break;
                case 1:
                    // Vertical transition
                    int band = currentState == 0 ? GameUtils.canvasHeight * (16 - frameCount) / 32 : GameUtils.canvasHeight * frameCount / 32;
                    GameUtils.fillRectColor(graphics, 0, 0, GameUtils.canvasWidth, band, fillColor);
                    GameUtils.fillRectColor(graphics, 0, GameUtils.canvasHeight - band, GameUtils.canvasWidth, band, fillColor);
                    break;
                case 2:
                    // Horizontal transition
                    band = currentState == 0 ? GameUtils.canvasWidth * (16 - frameCount) / 32 : GameUtils.canvasWidth * frameCount / 32;
                    GameUtils.fillRectColor(graphics, 0, 0, band, GameUtils.canvasHeight, fillColor);
                    GameUtils.fillRectColor(graphics, GameUtils.canvasWidth - band, 0, band, GameUtils.canvasHeight, fillColor);
                    break;
                case 3:
                    // Fade transition
                    int alpha = currentState == 0 ? 255 * (16 - frameCount) / 16 : 255 * frameCount / 16;
                    // Replaces the top byte of fillColor with the computed alpha and keeps its
                    // RGB; the alpha falls from 255 to 0 while revealing.
                    GameUtils.fillRectColor(graphics, 0, 0, GameUtils.canvasWidth, GameUtils.canvasHeight, alpha << 24 | fillColor & 0xffffff);
                    break;
                case 4:
                    // Zoom transition
                    int arcW = currentState == 0 ? GameUtils.canvasWidth * 3 * (16 - frameCount) / 32 : GameUtils.canvasWidth * 3 * frameCount / 32;
                    int arcH = currentState == 0 ? GameUtils.canvasHeight * 3 * (16 - frameCount) / 32 : GameUtils.canvasHeight * 3 * frameCount / 32;
                    graphics.setColor(fillColor);
                    graphics.fillArc(GameUtils.canvasWidth - arcW >> 1, GameUtils.canvasHeight - arcH >> 1, arcW, arcH, 0, 360);
                    break;
                case 5:
                    // Horizontal stripes
                    int steps = 10;
                    int stepSize;
                    // Stripe height is height / 10, and an 11th stripe is added when that leaves a
                    // remainder. Each stripe starts one frame later than the previous and spreads
                    // its change over 16 - steps frames. A height of 320 gives 32-pixel stripes,
                    // and at frame 8 stripe 5 has offset 32 * 3 / 6 = 16.
                    if ((stepSize = GameUtils.canvasHeight / 10) * 10 < GameUtils.canvasHeight) {
                        steps++;
                    }
                    for (int step = 0; step <= steps; step++) {
                        int offset = stepSize * (frameCount - step) / (16 - steps);
                        // Revealing moves each stripe's top down by offset and shrinks it to
                        // match; covering grows it from its own top.
                        if (currentState == 0) {
                            GameUtils.fillRectColor(graphics, 0, step * stepSize + offset, GameUtils.canvasWidth, stepSize - offset, fillColor);
                        } else {
                            GameUtils.fillRectColor(graphics, 0, step * stepSize, GameUtils.canvasWidth, offset, fillColor);
                        }
                    }
                    break;
                case 6:
                    // Vertical stripes
                    steps = 10;
                    if ((stepSize = GameUtils.canvasWidth / 10) * 10 < GameUtils.canvasWidth) {
                        steps++;
                    }
                    for (int step = 0; step <= steps; step++) {
                        int offset = stepSize * (frameCount - step) / (16 - steps);
                        if (currentState == 0) {
                            GameUtils.fillRectColor(graphics, step * stepSize + offset, 0, stepSize - offset, GameUtils.canvasHeight, fillColor);
                        } else {
                            GameUtils.fillRectColor(graphics, step * stepSize, 0, offset, GameUtils.canvasHeight, fillColor);
                        }
                    }
                    break;
                default:
                    // Unknown styles finish the transition on this frame.
                    frameCount = 16;
                    break;
            }
            if (frameCount >= 16) {
                transitioning = false;
                return;
            }
            // The update loop already adds 1 per frame; a frameStep above 1 speeds the transition
            // by the extra amount.
            frameCount += frameStep - 1;
        }
    }
    
    // Handle hide notify
    public final void hideNotify() {
        // Sets GameUtils.paused and passes the notification to the scene, if there is one.
        GameUtils.paused = true;
        if (scene != null) {
            scene.hideNotify();
        }
    }
    
    // Handle show notify
    public final void showNotify() {
        // Input bits from before the canvas was hidden are cleared, so the scene resumes with no
        // keys latched.
        clearInput();
        if (scene != null) {
            scene.showNotify();
        }
    }
}
