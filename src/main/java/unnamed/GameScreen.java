/*
 * Runs a fixed-rate mobile game on a full-screen canvas. One thread loops in run(); on each frame
 * it reads key flags set by keyPressed and keyReleased, advances the logic for the integer state,
 * then repaints through paint(), which draws by the same state. Startup passes from the
 * constructor (settings, font, strings) through the logo and title fades and graphics loading to
 * the main menu, which leads to level select, play, dialogs, pause, game over and score entry. A
 * level is built from a resource pak read block by block in a fixed order, a per-level .lvl grid
 * and a .utf dialog script; buildWorld turns the grid into a collision map and a sprite list.
 * Sprites call back into public members such as blockedAt, clearTile, addScore, collideWithObjects
 * and spawnParticles, and share the camera, time and score fields with this class.
 */
package unnamed;

import Container.GameMIDlet;

import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Runs its frame loop on its own thread through Runnable. Every per-frame decision and every paint
 * branch keys off the integer state field, so a new screen needs matching cases in run(), paint()
 * or drawMenu(), and usually in setState().
 */
public final class GameScreen extends FullCanvas implements Runnable, Metrics {

    /**
     * The owning MIDlet; its quit() is called when the player leaves from the main menu or through
     * menu item 5.
     */
    private GameMIDlet midlet = null;
    public ScoreStore save;
    public Thread thread = null;
    /**
     * Set by stop(). run() tests it at the top of each loop pass and skips the final repaint once
     * it is true.
     */
    private boolean stopped = false;
    /**
     * When true, the next FIRE press is swallowed: keyPressed clears both fireHeld and this flag,
     * so exactly one press is ignored.
     */
    public boolean autoFire = false;
    /**
     * Read after every loop pass in run(), not only on frame ticks. From level 0 it jumps to level
     * 4, from level 4 to level 6, and otherwise back to the main menu; setState(1) clears it.
     */
    public boolean restartRequested = false;
    /**
     * Screen code read by run(), paint() and drawMenu(). Most changes go through setState(), but
     * pausing (2 to 119) and resuming (119 or 203 to 2) write it directly, which skips setState's
     * music and dialogStep side effects.
     */
    public int state;
    public int level = 0;
    public int worldType = 0;
    /**
     * Shared by randomInt() for all world generation and particle effects, and reseeded again in
     * the constructor.
     */
    public static Random random = new Random(System.currentTimeMillis());
    public DataReader pakReader = new DataReader();
    /**
     * Passed unchanged to every pakReader.open() call for the three paks.
     */
    public byte pakKey = 1;
    /**
     * Holds one pak block only while an image is decoded; readImage() and readSprite() null it
     * right afterwards so the raw bytes can be collected.
     */
    public byte byteBuffer[];
    /**
     * Counted down once per HUD paint; while it is odd, one fewer life icon is drawn, so the last
     * life blinks.
     */
    public int blinkTimer = 0;
    public int hitX = 0;
    public int hitY = 0;
    /**
     * Frames left to show heartImage at hitX/hitY. drawGame decrements it, and collideWithObjects
     * sets it to 1, so a hit marker lasts a single paint.
     */
    public int hitTimer = 0;
    public final TextRenderer textRenderer = new TextRenderer();
    public SoundPlayer soundPlayer;
    /**
     * Time in milliseconds at which run() opens the level's last dialog during play; -1 disables
     * it. enterLevel sets it to -1 and armTutorialEnd arms it.
     */
    public long deadline = 0L;
    public boolean sceneDirty = false;
    /**
     * Tile codes indexed [column][row]: 120 by 20 cells of 20 pixels, so the world is 2400 by 400
     * pixels. drawGame switches on these codes, and clearTile and openGates rewrite them.
     */
    public byte levelGrid[][];
    /**
     * Parallel to levelGrid. A 1 marks a solid cell for blockedAt; a 3 marks an idle '^' cell,
     * whose animation step is stored as the value minus 3.
     */
    public byte collisionMap[][];
    public byte dialogLines[][];
    public int cameraX;
    public int cameraY;
    public int prevCameraX;
    /**
     * -1 outside the intro. enterLevel sets it to 0 for level 0, advanceDialog counts lines up
     * from there, and drawIntro starts the walker parade once it reaches 2; setState(2) puts it
     * back to -1.
     */
    public int dialogStep;
    /**
     * A value of 1 makes the next play frame open dialog 10; enterLevel sets it only for level 0.
     */
    public int pendingAction;
    public Vector menuItems;
    /**
     * Target milliseconds per frame. run() schedules nextFrame this far ahead, about 16 frames per
     * second.
     */
    public long frameDelay;
    public long now;
    public long sleepTime;
    public long nextFrame;
    public boolean leftHeld;
    public boolean upHeld;
    public boolean downHeld;
    public boolean rightHeld;
    public boolean fireHeld;
    public boolean okPressed;
    public boolean cancelPressed;
    public int menuIndex;
    public long frameCount;
    public String resourcePath;
    public String interfacePath;
    public String midiPath;
    public String menuStrings[];
    public Image backgroundImage;
    public Image markerFrames[];
    public Image cornerButtonImage;
    public Image postButtonImage;
    public Image digitImage;
    public Image selectorImage;
    public Image rowImage;
    public Image tileIcons[];
    public Image iconSix;
    public Image iconSeven;
    public Image iconEight;
    public Image iconNine;
    public Image iconQuestion;
    public Image iconZero;
    public Image flameImage;
    public Image menuBackground;
    public Image logoImage;
    public Image titleImage;
    public Image titleOverlay;
    public Image splashImage;
    public Image splashOverlay;
    public Image bulletImage;
    public Image blobImage;
    public Image bubbleFrames[];
    public Image mapImage;
    public Image floorImage;
    public Image wallLeftImage;
    public Image wallRightImage;
    public Image skyImage;
    public Image heartImage;
    public Image heroFrames[][];
    public Image dyingHeroImage;
    public Image coinTileFrames[];
    public Image grassFrames[];
    public Image cloudFrames[];
    public Image bushImage;
    public Image ledgeFrames[];
    public Image shooter2Frames[][];
    public Image spitterFrames[][];
    public Image shooterFrames[][];
    public Image hillImage;
    public Image blockFrames[];
    public Image rabbitImage;
    public Image wolfImage;
    public Image foxImage;
    public Image bearImage;
    public Image groundImage;
    public Image letterImage;
    public Image dustImage;
    public Image coinImage;
    public Image walkerFrames[];
    /**
     * Incremented for each decoded image and reset at the start of each bundle load.
     */
    public int imagesLoaded;
    /**
     * Alpha of the black cover drawn by drawFade, from 0 (transparent) to 255 (opaque).
     */
    public int fadeLevel;
    /**
     * Paint counter that drives the logo and title fades in drawMenu; setState resets it on
     * entering 112 or 115.
     */
    public int fadeStep;
    /**
     * Percentage shown by the loading screen (state 117); drawMenu turns it into the position of
     * the splashOverlay window.
     */
    public int loadProgress;
    /**
     * Indexed 1 to 5. A 1 makes loadLevel decode the matching optional sprite group; a 0 makes it
     * skip the same number of pak blocks. Rebuilt for each level.
     */
    public byte unlockFlags[];
    /**
     * Index into dialogs of the current speaker header; each step moves it by two entries, one
     * header plus its text.
     */
    public int dialogPos;
    public Image portraitImage;
    public String currentLine;
    /**
     * Which dialog is open; compared with dialogCount to detect the level's closing dialog.
     */
    public int dialogNumber;
    /**
     * Reset for each dialog line and counted up to 5 in drawDialogBox; its low bit shifts the
     * portrait by one pixel.
     */
    public int portraitBob;
    /**
     * Scroll marker step count for the dialog or the scroll list; multiplied by scrollRange and
     * divided by 100 to give a pixel offset.
     */
    public int scrollPos;
    public int scrollRange;
    /**
     * Flat list filled by loadDialogs, alternating a text entry and a header line.
     */
    public Vector dialogs;
    /**
     * Index of the level's last dialog: loadDialogs counts "// - DIALOG" markers starting from -1.
     */
    public int dialogCount;
    /**
     * Every live actor, updated and painted in list order; sprites flagged removed are dropped
     * during updateActors.
     */
    public Vector sprites;
    public Player2 hero;
    /**
     * One entry per 48-pixel background column: the grass frame in levels 0–2, and the hill frame
     * offset in levels 6–7.
     */
    public byte flagRow[];
    /**
     * Two rows of 652 random vertical offsets in 0..19, one per 74-pixel bush slot, for the two
     * staggered bush rows.
     */
    public byte bushOffsets[][];
    /**
     * Per 48-pixel scenery column: [0] is a block frame index or 100 for none, [1] a vertical
     * offset, and [2] a horizontal jitter in -20..19 (levels 3–7 only).
     */
    public byte sceneryRows[][];
    /**
     * Frame order for the '^' tile animation, indexed by collision value minus 3; index 0 is the
     * idle frame.
     */
    public int dustSequence[];
    /**
     * Side outputs of blockedAt: the last queried tile's code, column and row.
     */
    public int tileValue;
    public int tileX;
    public int tileY;
    public int lives;
    public int displayScore;
    /**
     * The real total; displayScore counts up toward it by one per play frame for the HUD.
     */
    public int score;
    public int coinCount;
    public boolean gameOver;
    /**
     * addScore doubles points while now is before this time.
     */
    public long bonusUntil;
    /**
     * While now is before this time, collideWithObjects boosts damage and drawHud shows the shield
     * icon.
     */
    public long shieldUntil;
    public long invulnerableUntil;
    public int tileColumn;
    public int tileRow;
    /**
     * Horizontal offset of the repeating sky strip. updateActors shifts it against camera movement
     * and drawGame wraps it into -176..0.
     */
    public int bgOffset;
    public int grassOffsetX;
    public int grassColumn;
    public int bushOffsetX;
    public int bushColumn;
    public int sceneryOffsetX;
    public int sceneryColumn;
    public int hillOffsetX;
    public int hillColumn;
    public int bushShift;
    public int ledgePiece;
    /**
     * Frame index for each intro walker. The walkers start on different phases, so neighbours show
     * different frames.
     */
    public int animPhase[];
    public int scrollStep;
    /**
     * Starts at -315 = 7 × 45, which places the seven walkers, spaced 45 pixels apart, just left
     * of the screen.
     */
    public int scrollX;
    /**
     * Advances 50 per play frame and wraps at 400, so animTimer/100 runs 0,0,1,1,2,2,3,3 and
     * selects tile animation frames.
     */
    public int animTimer;
    /**
     * Vertical text offset in the dialog box: 0 at the top, negative as the player scrolls down.
     */
    public int dialogScroll;
    /**
     * Name entered for the high score table, at most 10 characters taken from menuStrings[0].
     */
    public String typedName;
    /**
     * Selected row, 0..7, on the level select screen.
     */
    public int levelCursor;
    /**
     * 0 draws the portrait on the left, 1 on the right.
     */
    public int portraitSide;
    /**
     * Cursor cell on the name entry grid, which is ten columns wide.
     */
    public int cursorX;
    public int cursorY;
    public int imageWidth;
    public int imageHeight;
    public Graphics currentGraphics;
    public String helpTexts[];
    /**
     * Per main menu row: x slides in from the left, and y with rowSpeed drives the drop animation
     * after a selection.
     */
    public int rowX[];
    public int rowY[];
    public int rowSpeed[];
    /**
     * 1 while the rows are dropping; it is added to every row speed each paint and blocks menu
     * navigation.
     */
    public int rowsMoving;
    public int fadeFrame;
    public int menuTimer;
    /**
     * First wrapped line shown on the help and about screens.
     */
    public int scrollIndex;
    /**
     * Number of lines that fit into the 146-pixel text panel, recomputed on each paint.
     */
    public int visibleRows;
    /**
     * Recomputed by drawScrollList on each paint and read by run() on the next frame.
     */
    public boolean canScrollDown;
    public boolean canScrollUp;
    /**
     * Highest unlocked level, loaded from save.settings[2] on entering level select.
     */
    public int maxLevel;
    /**
     * Wrapped help or about text shown in states 103 and 104.
     */
    public byte scrollData[][];
    /**
     * 0 left-aligns the scroll text; any other value centres it.
     */
    public int scrollMode;
    /**
     * Fixed pool of 100 particles. particleIndex is a ring cursor, so new bursts overwrite the
     * oldest slots.
     */
    public int particleX[];
    public int particleY[];
    public int particleVX[];
    public int particleVY[];
    public boolean particleAlive[];
    public int particleColor[];
    public int particleLife[];
    public int particleSize[];
    public int particleIndex;
    /**
     * Random drift last drawn in updateParticles, held between uses.
     */
    public int particleDY;
    public int particleDX;
    /**
     * Velocity scale: each frame a particle moves velocity × particleSpeed / particleScale pixels.
     */
    public int particleScale;
    public int particleSpeed;
    public int particleTint;

    /**
     * Order matters here. Settings load before SoundPlayer reads save.settings[0], and strings
     * load before the menu captions that use them. If font or string loading throws, the state
     * becomes 109, which run() ignores and drawMenu paints as nothing.
     */
    public GameScreen(GameMIDlet gamemidlet) {
        cameraX = 0;
        cameraY = 0;
        prevCameraX = 0;
        dialogStep = -1;
        pendingAction = -1;
        menuItems = new Vector();
        frameDelay = 62L;
        now = 0L;
        sleepTime = 0L;
        nextFrame = 0L;
        leftHeld = false;
        upHeld = false;
        downHeld = false;
        rightHeld = false;
        fireHeld = false;
        okPressed = false;
        cancelPressed = false;
        menuIndex = 0;
        frameCount = 0L;
        resourcePath = "res/res.pak";
        interfacePath = "res/interface.pak";
        midiPath = "res/midi.pak";
        menuStrings = new String[32];
        markerFrames = new Image[2];
        tileIcons = new Image[4];
        bubbleFrames = new Image[2];
        heroFrames = new Image[4][2];
        coinTileFrames = new Image[2];
        grassFrames = new Image[2];
        cloudFrames = new Image[2];
        ledgeFrames = new Image[3];
        shooter2Frames = new Image[3][2];
        spitterFrames = new Image[3][2];
        shooterFrames = new Image[2][2];
        blockFrames = new Image[4];
        walkerFrames = new Image[4];
        imagesLoaded = 0;
        fadeLevel = 0;
        loadProgress = 0;
        unlockFlags = new byte[6];
        dialogPos = 0;
        portraitImage = null;
        currentLine = "";
        dialogNumber = -1;
        portraitBob = 0;
        scrollPos = 0;
        scrollRange = 0;
        dialogs = new Vector();
        dialogCount = 0;
        sprites = new Vector();
        hero = null;
        bushOffsets = new byte[2][];
        sceneryRows = new byte[3][];
        dustSequence = (new int[]{
            0, 0, 1, 2, 3, 4, 3, 2, 1
        });
        tileValue = 0;
        lives = 0;
        displayScore = 0;
        score = 0;
        coinCount = 0;
        gameOver = false;
        bonusUntil = 0L;
        shieldUntil = 0L;
        invulnerableUntil = 0L;
        tileColumn = 0;
        tileRow = 0;
        bgOffset = 0;
        grassOffsetX = 0;
        grassColumn = 0;
        bushOffsetX = 0;
        bushColumn = 0;
        sceneryOffsetX = 0;
        sceneryColumn = 0;
        hillOffsetX = 0;
        hillColumn = 0;
        bushShift = 0;
        ledgePiece = 0;
        animPhase = (new int[]{
            0, 1, 3, 2, 1, 0, 3
        });
        scrollStep = 0;
        scrollX = -315;
        animTimer = 0;
        typedName = "";
        levelCursor = 0;
        portraitSide = 0;
        cursorX = 0;
        cursorY = 0;
        imageWidth = 0;
        imageHeight = 0;
        helpTexts = new String[20];
        rowX = new int[5];
        rowY = new int[5];
        rowSpeed = new int[5];
        rowsMoving = 0;
        fadeFrame = 0;
        menuTimer = 0;
        scrollIndex = 0;
        visibleRows = 0;
        scrollMode = 0;
        particleX = new int[100];
        particleY = new int[100];
        particleVX = new int[100];
        particleVY = new int[100];
        particleAlive = new boolean[100];
        particleColor = new int[100];
        particleLife = new int[100];
        particleSize = new int[100];
        particleIndex = 0;
        particleDY = 10;
        particleDX = 5;
        particleScale = 100;
        particleSpeed = 15;
        particleTint = 0;
        midlet = gamemidlet;
        random.setSeed(System.currentTimeMillis());
        save = new ScoreStore();
        save.load();
        soundPlayer = new SoundPlayer(5, save.settings[0]);
        try {
            textRenderer.load("font");
            loadStrings();
            // The third argument is the code activateMenuItem switches on: 0 level select, 1
            // rules, 2 sound toggle, 7 high scores, 4 about. drawMenu lays the rows out bottom-up
            // from the last element, so the first one added appears at the top.
            menuItems.addElement(new Caption(this, menuStrings[2], 0));
            menuItems.addElement(new Caption(this, menuStrings[3], 1));
            menuItems.addElement(new Caption(this, menuStrings[4], 2));
            menuItems.addElement(new Caption(this, menuStrings[21], 7));
            menuItems.addElement(new Caption(this, menuStrings[6], 4));
            // State 108 makes the first frame of run() load the interface bundle.
            setState(108);
        } catch (Exception e) {
            System.out.println(e);
            setState(109);
        }
        GameMIDlet.getInstance().setDisplayable(this);
    }

    /**
     * repaint() followed by serviceRepaints() paints synchronously, so the loaders can show
     * progress in the middle of a long call on the game thread.
     */
    private void flushScreen() {
        repaint();
        serviceRepaints();
    }

    /**
     * run() keeps looping only while its thread is the current value of thread, so a new start()
     * supersedes an older loop.
     */
    public final void start() {
        thread = new Thread(this);
        stopped = false;
        thread.start();
    }

    /**
     * Clearing thread ends the run loop after the current pass. State 100 has no case in run(),
     * and drawMenu paints nothing for it.
     */
    private void stop() {
        stopped = true;
        thread = null;
        setState(100);
    }

    /**
     * The music pak holds five tracks, read in order into slots 0–4. Elsewhere slot 0 is the menu
     * track, slot 1 plays when the timed closing dialog opens, and slot 3 plays on each hit.
     */
    private void loadMusic() {
        pakReader.open(midiPath, pakKey);
        soundPlayer.load(pakReader.readBlock(), 0);
        soundPlayer.load(pakReader.readBlock(), 1);
        soundPlayer.load(pakReader.readBlock(), 2);
        soundPlayer.load(pakReader.readBlock(), 3);
        soundPlayer.load(pakReader.readBlock(), 4);
        pakReader.close();
        soundPlayer.setVolume(50);
    }

    /**
     * Reads only the first three blocks of the interface pak (logo, title, title overlay);
     * loadGraphics later skips these three. State 112 starts the logo fade.
     */
    private void loadInterfaceBundle() {
        imagesLoaded = 0;
        pakReader.open(interfacePath, pakKey);
        logoImage = readImage();
        titleImage = readImage();
        titleOverlay = readImage();
        pakReader.close();
        fadeLevel = 0;
        setState(112);
    }

    /**
     * Runs from state 116, after the title. Frees the logo and title images, shows the loading
     * screen and reads the remaining interface images, repainting after each one so the progress
     * display moves. Any exception is swallowed and the menu still opens.
     */
    private void loadGraphics() {

        try {
            imagesLoaded = 0;
            logoImage = null;
            titleImage = null;
            System.gc();
            // State 117 is set before any further reads so each flushScreen below draws the
            // loading screen.
            setState(117);
            pakReader.open(interfacePath, pakKey);
            titleOverlay = null;
            // Block positions are fixed, so the three images already taken by loadInterfaceBundle
            // must be skipped.
            skipPakBlock(3);
            splashImage = readImage();
            loadProgress = 0;
            flushScreen();
            splashOverlay = readImage();
            loadProgress = 15;
            flushScreen();
            backgroundImage = readImage();
            loadProgress = 30;
            flushScreen();
            digitImage = readImage();
            loadProgress = 35;
            flushScreen();
            // This block is decoded and dropped, which keeps the reader on the next block.
            readImage();
            loadProgress = 40;

            flushScreen();
            cornerButtonImage = readImage();
            loadProgress = 50;
            flushScreen();
            postButtonImage = readImage();
            loadProgress = 75;
            flushScreen();
            menuBackground = readImage();
            loadProgress = 90;
            flushScreen();
            selectorImage = readImage();
            loadProgress = 95;
            flushScreen();
            rowImage = readImage();
            loadProgress = 100;
            flushScreen();
            // The interface pak is closed before loadMusic reopens pakReader on the music pak.
            pakReader.close();
            loadMusic();
        } catch (Exception e) {
        }
        // setState(1) starts the menu music if possible and releases level images; the interface
        // images read here stay loaded.
        setState(1);
    }

    private void skipPakBlock(int count) {
        pakReader.skipBlocks(count);
    }

    /**
     * Decodes the next pak block into an Image and counts it; the buffer is dropped before
     * returning.
     */
    private Image readImage() {
        byteBuffer = pakReader.readBlock();
        Image image = Image.createImage(byteBuffer, 0, byteBuffer.length);
        imagesLoaded++;
        byteBuffer=null;
        return image;
    }

    /**
     * Same decoding as readImage, used for level sprites.
     */
    private Image readSprite() {
        byteBuffer = pakReader.readBlock();
        Image image = Image.createImage(byteBuffer, 0, byteBuffer.length);
        imagesLoaded++;
        byteBuffer=null;
        return image;
    }

    private void setLoadProgress(int percent) {
        loadProgress = percent;
        flushScreen();
    }

    /**
     * Loads everything for the current level. The resource pak is read strictly in order, so each
     * branch must consume a fixed number of blocks, whether it keeps or skips them. Each theme
     * branch (levels 0–2, 3–5, 6–7) consumes 38 blocks; for example, levels 0–2 read 16 and skip
     * 22. The grid file, the dialogs and the world build follow.
     */
    private void loadLevel() {
        imagesLoaded = 0;
        unlockFlags = new byte[6];

        // unlockFlags decides which optional enemy and pickup groups are decoded. Later levels add
        // groups 2, 3 and 4 to the base groups 1 and 5.
        switch (level) {
            case 0: // '\0'
                unlockFlags[1] = 1;
                unlockFlags[5] = 1;
                break;

            case 1: // '\001'
            case 2: // '\002'
                unlockFlags[1] = 1;
                unlockFlags[5] = 1;
                unlockFlags[2] = 1;
                break;

            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
                unlockFlags[1] = 1;
                unlockFlags[5] = 1;
                unlockFlags[2] = 1;
                unlockFlags[3] = 1;
                break;

            case 6: // '\006'
                unlockFlags[1] = 1;
                unlockFlags[5] = 1;
                unlockFlags[3] = 1;
                unlockFlags[4] = 1;
                unlockFlags[2] = 1;
                break;
                
            case 7: // '\007'
                unlockFlags[1] = 1;
                unlockFlags[5] = 1;
                unlockFlags[2] = 1;
                unlockFlags[3] = 1;
                unlockFlags[4] = 1;
                break;

            default:
                break;
        }
        // Fresh sprite list; buildWorld fills it from the grid.
        sprites = new Vector();
        setState(117);
        pakReader.open(resourcePath, pakKey);
        if (level >= 0 && level < 3 ) {
            setLoadProgress(0);
            skyImage = readSprite();
            floorImage = readSprite();
            wallLeftImage = readSprite();
            wallRightImage = readSprite();
            setLoadProgress(5);
            grassFrames[0] = readSprite();
            grassFrames[1] = readSprite();
            blockFrames[0] = readSprite();
            blockFrames[1] = readSprite();
            setLoadProgress(20);
            hillImage = readSprite();
            bushImage = readSprite();
            setLoadProgress(22);
            cloudFrames[0] = readSprite();
            cloudFrames[1] = readSprite();
            setLoadProgress(27);
            ledgeFrames[0] = readSprite();
            ledgeFrames[1] = readSprite();
            ledgeFrames[2] = readSprite();
            groundImage = readSprite();
            setLoadProgress(30);
            // Levels 0–2 draw their backdrop instead of reading one: an 88×208 gradient that
            // drawBackground places twice, side by side.
            mapImage = Image.createImage(88, 208);
            Graphics graphics = mapImage.getGraphics();
            // vertical sky gradient; channels are kept scaled by 100
            int red = 0;
            // Trace: row k gets red (119k)/100, green (12400+61k)/100 and blue (23600−27k)/100, so
            // row 0 is (0,124,236) and row 207 is (246,250,180).
            int green = 12400;
            int blue = 23600;
            int shade = 0;
            for (int k = 0; k < 208; k++) {
                try {
                    graphics.setColor(red/100, green/100, blue/100);
                    graphics.drawLine(0, k, 88, k);
                } catch (Exception e) {
                    System.out.println("ex " + e);
                }
                red += 119;
                green += 61;
                blue -= 27;
            }
            // Skips the 22 blocks used only by the other themes, keeping this branch at 38
            // consumed blocks like the others.
            skipPakBlock(22);
        }
        if (level >= 3 && level < 6) {
            setLoadProgress(0);
            skyImage = readSprite();
            floorImage = readSprite();
            wallLeftImage = readSprite();
            wallRightImage = readSprite();
            setLoadProgress(5);
            grassFrames[0] = readSprite();
            skipPakBlock(1);
            blockFrames[0] = readSprite();
            skipPakBlock(1);
            setLoadProgress(20);
            hillImage = readSprite();
            skipPakBlock(3);
            setLoadProgress(22);
            setLoadProgress(27);
            ledgeFrames[0] = readSprite();
            ledgeFrames[1] = readSprite();
            ledgeFrames[2] = readSprite();
            groundImage = readSprite();
            skipPakBlock(15);
            
            bushImage = readSprite();
            grassFrames[1] = readSprite();
            blockFrames[1] = readSprite();
            setLoadProgress(30);
            // Levels 3–7 take the backdrop from the pak rather than building it.
            mapImage = readSprite();
            // These overwrite the three ledge frames read earlier in this branch; the earlier
            // reads still advance the reader.
            ledgeFrames[0] = readSprite();
            ledgeFrames[1] = readSprite();
            ledgeFrames[2] = readSprite();
        }
        if (level >= 6 && level < 8) {
            setLoadProgress(0);
            skipPakBlock(16);
            skyImage = readSprite();
            floorImage = readSprite();
            wallLeftImage = readSprite();
            wallRightImage = readSprite();
            setLoadProgress(5);
            grassFrames[0] = readSprite();
            blockFrames[0] = readSprite();
            blockFrames[1] = readSprite();
            blockFrames[2] = readSprite();
            blockFrames[3] = readSprite();
            setLoadProgress(20);
            
            bushImage = readSprite();
            setLoadProgress(22);
            ledgeFrames[0] = readSprite();
            ledgeFrames[1] = readSprite();
            ledgeFrames[2] = readSprite();
            setLoadProgress(30);
            mapImage = readSprite();
            groundImage = readSprite();
            skipPakBlock(7);
        }
        // The pak holds two sets of eight hero frames. worldType 1 skips the first set and
        // worldType 0 skips the second, so 16 blocks are consumed either way.
        if (worldType == 1) {
            skipPakBlock(8);
        }
        heroFrames[0][0] = readSprite();
        heroFrames[0][1] = readSprite();
        heroFrames[1][0] = readSprite();
        heroFrames[1][1] = readSprite();
        heroFrames[2][0] = readSprite();
        heroFrames[2][1] = readSprite();
        heroFrames[3][0] = readSprite();
        heroFrames[3][1] = readSprite();
        if (worldType == 0) {
            skipPakBlock(8);
        }
        setLoadProgress(35);
        wolfImage = readSprite();
        bearImage = readSprite();
        rabbitImage = readSprite();
        foxImage = readSprite();
        setLoadProgress(40);
        coinImage = readSprite();
        letterImage = readSprite();
        setLoadProgress(42);
        // Same pairing for the single dying-hero frame: one read and one skip in either world.
        if (worldType == 1) {
            skipPakBlock(1);
        }
        dyingHeroImage = readSprite();
        if (worldType == 0) {
        	skipPakBlock(1);
        }
        setLoadProgress(45);
        dustImage = readSprite();
        setLoadProgress(50);
        // Each optional group is read or skipped with the same block count, so the reader stays
        // aligned whatever unlockFlags holds.
        if (unlockFlags[1] == 1) {
            coinTileFrames[0] = readSprite();
            coinTileFrames[1] = readSprite();
        } else {
            skipPakBlock(2);
        }
        setLoadProgress(60);
        if (unlockFlags[5] == 1) {
            walkerFrames[0] = readSprite();
            walkerFrames[1] = readSprite();
            walkerFrames[2] = readSprite();
            walkerFrames[3] = readSprite();
            setLoadProgress(65);
        } else {
            skipPakBlock(4);
        }
        heartImage = readSprite();
        if (unlockFlags[2] == 1) {
            shooter2Frames[0][0] = readSprite();
            shooter2Frames[0][1] = readSprite();
            shooter2Frames[1][0] = readSprite();

            shooter2Frames[1][1] = readSprite();
        } else {
            pakReader.skipBlocks(4);
        }
        setLoadProgress(75);
        if (unlockFlags[3] == 1) {
            spitterFrames[0][0] = readSprite();
            spitterFrames[0][1] = readSprite();
            spitterFrames[1][0] = readSprite();
            spitterFrames[1][1] = readSprite();
        } else {
            skipPakBlock(4);
        }
        bulletImage = readSprite();
        blobImage = readSprite();
        bubbleFrames[0] = readSprite();
        bubbleFrames[1] = readSprite();
        setLoadProgress(80);
        if (unlockFlags[4] == 1) {
            shooterFrames[0][0] = readSprite();
            shooterFrames[0][1] = readSprite();
            shooterFrames[1][0] = readSprite();
            shooterFrames[1][1] = readSprite();
        } else {
            skipPakBlock(4);
        }
        tileIcons[0] = readSprite();
        tileIcons[1] = readSprite();
        tileIcons[2] = readSprite();
        tileIcons[3] = readSprite();
        iconSix = readSprite();
        iconSeven = readSprite();
        iconEight = readSprite();
        iconNine = readSprite();
        iconQuestion = readSprite();
        iconZero = readSprite();
        flameImage = readSprite();
        markerFrames[0] = readSprite();
        markerFrames[1] = readSprite();
        setLoadProgress(85);
        // The grid file holds 20 rows of 120 tile bytes, each row followed by two more bytes that
        // are read and discarded. The file is row-major while levelGrid is indexed [column][row].
        // A read error is printed and leaves the remaining cells 0.
        try {
            levelGrid = new byte[120][20];
            String s = "/levels/" + level + ".lvl";
            // s.getClass() is String, and the absolute path resolves from the root of the
            // application's resources.
            DataInputStream datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
            for (int i = 0; i < 20; i++) {
                for (int j = 0; j < 120; j++) {
                    levelGrid[j][i] = datainputstream.readByte();
                }
                datainputstream.readByte();
                datainputstream.readByte();
            }

            datainputstream.close();
        } catch (Exception e) {
            System.out.println("LoadLevel: " + e);
        }
        pakReader.close();
        loadDialogs();
        // buildWorld reads levelGrid, so it must follow the grid load above.
        buildWorld();
        // The two progress values are set back to back, so 100 follows at once.
        setLoadProgress(90);
        setLoadProgress(100);
    }

    /**
     * Finds the requested dialog by counting entries that start with "// -", then puts dialogPos
     * two entries later, on its first speaker header. Example: with entries ["", "// - DIALOG 0",
     * "", "// RABBIT", "hello", ...], dialog 0 is found at index 1, dialogPos becomes 3, and
     * advanceDialog(0) shows "hello". Held keys are cleared first so a press from gameplay does
     * not also scroll or advance the dialog.
     */
    public final void openDialog(int number) {
        upHeld = false;
        downHeld = false;
        okPressed = false;
        cancelPressed = false;
        dialogNumber = number;
        setState(120);
        dialogScroll = 0;
        int j = 0;
        for (int k = 0; k < dialogs.size(); k++) {
            if (!((String) dialogs.elementAt(k)).startsWith("// -")) {
                continue;
            }
            if (number == j) {
                dialogPos = k + 2;
                break;
            }
            j++;
        }
        // Step 0 loads the first line without moving.
        advanceDialog(0);
    }

    /**
     * Applies an attack at point (x, y) to every sprite whose kind is neither 0 nor 12, that still
     * has health and that reports a hit there; several sprites at the same point are all hit.
     * While the shield is active, damage grows by a third with integer division, so 30 becomes 40
     * and 10 becomes 13.
     */
    public final void collideWithObjects(int x, int y, int damage) {
        for (int i1 = 0; i1 < sprites.size(); i1++) {
            Sprite sprite = (Sprite) sprites.elementAt(i1);
            if (sprite.kind != 0 && sprite.kind != 12 && sprite.health > 0 && sprite.hitAt(x, y)) {
                hitX = x;
                hitY = y;
                // The heart marker shows on the next paint only.
                hitTimer = 1;
                // Cleared on each hit; resetting it is left to the hero's own code.
                hero.canHit = false;
                if (worldType == 1) {
                    // A burst in the wide spawn mode: colour 1, sizes 1–2, ten particles.
                    spawnParticles(x, y, 1, 1, 2, 10);
                }
                if (shieldUntil > now) {
                    sprite.takeDamage(damage + damage / 3);
                } else {
                    sprite.takeDamage(damage);
                }
                // Throughout this class, a settings[0] of 0 means sound is off.
                if (save.settings[0] != 0) {
                    soundPlayer.play(3);
                }
            }
        }
    }

    /**
     * Moves i lines forward (two entries each) and loads that line. It returns false when the
     * position lands on a "// -" header, meaning the dialog has ended. The text is wrapped to 150
     * pixels and scrollRange becomes the marker step: 9 wrapped lines leave 3 hidden, so 6000/3 =
     * 2000 and the marker moves 20 px per line, 60 px at the end.
     */
    private boolean advanceDialog(int i) {
        portraitBob = 0;
        if (dialogStep > -1) {
            dialogStep++;
        }
        dialogPos += 2 * i;
        if (((String) dialogs.elementAt(dialogPos)).startsWith("// -")) {
            return false;
        }
        currentLine = (String) dialogs.elementAt(dialogPos + 1);
        dialogLines = textRenderer.wrap(currentLine, 150);
        scrollRange = dialogLines.length - 6;
        scrollPos = 0;
        if (scrollRange > 0) {
            scrollRange = 6000 / scrollRange;
        } else {
            scrollRange = 0;
        }

        // The header above the text chooses the portrait and its side; an unknown speaker keeps
        // the previous portrait.
        currentLine = (String) dialogs.elementAt(dialogPos);
        if (currentLine.startsWith("// RABBIT")) {
            portraitSide = 0;
            portraitImage = rabbitImage;
        }
        if (currentLine.startsWith("// BEAR")) {
            portraitSide = 0;
            portraitImage = bearImage;
        }
        if (currentLine.startsWith("// FOX")) {
            portraitSide = 1;
            portraitImage = foxImage;
        }
        if (currentLine.startsWith("// WOLF")) {
            portraitSide = 1;
            portraitImage = wolfImage;
        }

        return true;
    }

    /**
     * Reads UTF strings until readUTF throws at the end of the stream, which is the only way out
     * of the loop; the stream is closed in that handler. Each line starting with "//" pushes the
     * text gathered since the previous header, then the header itself, while other lines are
     * joined with '\n'. The list therefore alternates text and header, and each speaker's text
     * sits one entry after their header.
     */
    private void loadDialogs() {
        dialogCount = -1;
        dialogs.removeAllElements();
        String s = "/levels/" + level + ".utf";
        DataInputStream datainputstream = new DataInputStream(s.getClass().getResourceAsStream(s));
        try {
            String text = "";
            do {
                String line = datainputstream.readUTF();
                if (line.startsWith("// - DIALOG")) {
                    dialogCount++;
                }
                if (line.startsWith("//")) {
                    dialogs.addElement(text);
                    dialogs.addElement(line);
                    text = "";
                } else {
                    if (text.length() > 0) {
                        text = text + '\n';
                    }
                    text = text + line;
                }
            } while (true);
        } catch (Exception e) {
            System.out.println("Dialogs " + e);
            try {
                datainputstream.close();
            } catch (Exception closing) {
            }
        }
    }

    /**
     * Turns each grid code into a collision value or a sprite. Solid codes ('/', '=', '-' and
     * three non-ASCII codes) get 1 and '^' gets 3. Spawn codes create actors at the centre-bottom
     * of their cell, so column 5, row 7 gives (110, 160). Other codes stay 0 here and are only
     * drawn. Random scenery rows are then generated for the level's theme.
     */
    private void buildWorld() {
        collisionMap = new byte[120][20];
        for (int i = 0; i < 20; i++) {
            for (int j = 0; j < 120; j++) {
                switch (levelGrid[j][i]) {
                    default:
                        break;

                    case 47: // '/'
                        collisionMap[j][i] = 1;
                        break;

                    case 94: // '^'
                        collisionMap[j][i] = 3;
                        break;

                    case 61: // '='
                        collisionMap[j][i] = 1;
                        break;

                    case 45: // '-'
                        collisionMap[j][i] = 1;
                        break;

                    case -114:
                        collisionMap[j][i] = 1;
                        break;

                    case -82:
                        collisionMap[j][i] = 1;
                        break;

                    case -113:
                        collisionMap[j][i] = 1;
                        break;

                    case 125: // '}'
                        sprites.addElement(new Walker(j * 20 + 10, i * 20 + 20, this));
                        break;

                    case 64: // '@'
                        sprites.addElement(new Shooter(j * 20 + 10, i * 20 + 20, this));
                        break;

                    case 38: // '&'
                        sprites.addElement(new Spitter(j * 20 + 10, i * 20 + 20, this));
                        break;

                    case 35: // '#'
                        sprites.addElement(new Shooter2(j * 20 + 10, i * 20 + 20, this));
                        break;

                    case 36: // '$'
                        sprites.addElement(new CoinTile(j * 20 + 10, i * 20 + 20, this));
                        break;

                    case 43: // '+'
                        // Each '+' cell adds a Player2, and hero keeps the last one created.
                        hero = new Player2(j * 20 + 10, i * 20 + 20, worldType, this);
                        hero.facingFrame = 1;
                        sprites.addElement(hero);
                        break;
                }
            }

        }

        // the hero is moved to the end so it is updated and painted last
        sprites.removeElement(hero);
        sprites.addElement(hero);
        // 54 entries, one per 48-pixel background column.
        flagRow = new byte[54];
        sceneryRows[0] = new byte[54];
        sceneryRows[1] = new byte[54];
        bushOffsets[0] = new byte[652];
        bushOffsets[1] = new byte[652];
        for (int k = 0; k < bushOffsets[0].length; k++) {
            bushOffsets[0][k] = (byte) randomInt(20);
            bushOffsets[1][k] = (byte) randomInt(20);
        }

        if (level >= 0 && level < 3) {
            sprites.addElement(new Cloud(44, 1, 2, this));
            sprites.addElement(new Cloud(175, 1, 2, this));
            sprites.addElement(new Cloud(176, 0, 4, this));
            sprites.addElement(new Cloud(307, 0, 4, this));

            // Levels 0–2: each column has a one-in-two chance of block frame 0 or 1 at a vertical
            // offset of 0..24; 100 means empty.
            for (int l = 0; l < sceneryRows[0].length; l++) {
                sceneryRows[0][l] = 100;
                if (randomInt(10) < 5) {
                    sceneryRows[0][l] = (byte) randomInt(2);
                    sceneryRows[1][l] = (byte) randomInt(25);
                }
            }

            // randomInt(10) yields 0..9, so values 1 and 2 give grass frame 1 in about one column
            // in five.
            for (int i1 = 0; i1 < flagRow.length; i1++) {
                switch (randomInt(10)) {
                    default:
                        flagRow[i1] = 0;
                        break;

                    case 2: // '\002'
                    case 1: // '\001'
                        flagRow[i1] = 1;
                        break;
                }
            }

        }
        // Levels 6–7: randomInt(10) below 6 picks frame 1 (offset 0..49), exactly 6 picks frame 0
        // (offset 0..24), and 7–9 leave the column empty.
        if (level >= 6 && level < 8) {
            sceneryRows[2] = new byte[54];
            for (int j1 = 0; j1 < sceneryRows[0].length; j1++) {
                sceneryRows[0][j1] = 100;
                sceneryRows[2][j1] = (byte) (randomInt(40) - 20);
                int k1 = randomInt(10);
                if (k1 < 6) {
                    sceneryRows[0][j1] = 1;
                }
                if (k1 == 6) {
                    sceneryRows[0][j1] = 0;
                }
                if (sceneryRows[0][j1] == 0) {
                    sceneryRows[1][j1] = (byte) randomInt(25);
                } else {
                    sceneryRows[1][j1] = (byte) randomInt(50);
                }
            }

            for (int l1 = 0; l1 < flagRow.length; l1++) {
                flagRow[l1] = (byte) randomInt(2);
            }

        }
        // Levels 3–5: only odd columns can get a block; even ones keep 100 but still receive
        // jitter.
        if (level >= 3 && level < 6) {
            sceneryRows[2] = new byte[54];
            for (int i2 = 0; i2 < sceneryRows[0].length; i2++) {
                sceneryRows[0][i2] = 100;
                sceneryRows[2][i2] = (byte) (randomInt(40) - 20);
                if ((i2 & 1) != 1) {
                    continue;
                }
                int j2 = randomInt(10);
                if (j2 < 6) {
                    sceneryRows[0][i2] = 1;
                }
                if (j2 == 6) {
                    sceneryRows[0][i2] = 0;
                }
                sceneryRows[1][i2] = (byte) randomInt(25);
            }

        }
    }

    /**
     * Converts pixel coordinates to a tile. Only the drawn code is erased; the collision value
     * stays.
     */
    public final void clearTile(int x, int y) {
        levelGrid[x / 20][y / 20] = 0;
    }

    /**
     * Returns 1 when the pixel lies outside 0..2400 × 0..400, sits on a solid cell, or the lookup
     * throws (x = 2400 maps to column 120, past the end). Example: (45, 130) checks tile (2, 6).
     * tileX and tileY are set on every call, and tileValue whenever the bounds test passes, for
     * callers that read them afterwards.
     */
    public final int blockedAt(int x, int y) {
        try {
            tileX = x / 20;
            tileY = y / 20;
            if (x < 0 || y < 0 || x > 2400 || y > 400) {
                return 1;
            }
            tileValue = levelGrid[tileX][tileY];
            if (collisionMap[tileX][tileY] == 1) {
                return 1;
            }

        } catch (Exception e) {
            return 1;
        }
        return 0;
    }

    /**
     * Starts a fresh run of level i with three lives, zero score and coins, and no timer. Levels 4
     * and up use worldType 1, which selects the second hero frame set and adds particle bursts on
     * hits. Level 0 opens with intro dialog 16 over the walker parade, because dialogStep is 0,
     * and queues dialog 10 for the first play frame.
     */
    private void enterLevel(int i) {
        gameOver = false;
        coinCount = 0;
        deadline = -1L;
        displayScore = 0;
        score = 0;
        lives = 3;
        level = i;
        worldType = 1;
        if (level < 4) {
            worldType = 0;
        }
        loadLevel();
        dialogStep = 0;
        if (level == 0) {
            // The camera is centred on the hero here because no play frame has run yet.
            updateCamera();
            openDialog(16);
        } else {
            setState(2);
        }
        // Reaching a new level unlocks it. The byte goes into settings[2] and is written out on
        // the next save.save().
        if (i > maxLevel) {
            maxLevel = i;
            save.settings[2] = (byte) maxLevel;
        }
        pendingAction = -1;
        if (level == 0) {
            pendingAction = 1;
        }
    }

    private Caption getMenuItem(int i) {
        return (Caption) menuItems.elementAt(i);
    }

    /**
     * A fixed-step loop: a frame runs only once now reaches nextFrame, then the thread sleeps
     * until the next one. Each frame checks the closing-dialog timer, runs the logic for the
     * current state and repaints. Key flags set by keyPressed are cleared here once consumed, so
     * one press acts once.
     */
    public final void run() {
        while (Thread.currentThread() == thread && !stopped) {
            now = System.currentTimeMillis();
            if (now >= nextFrame) {
                nextFrame = now + frameDelay;
                frameCount++;
                // The timed closing dialog fires once when deadline passes during play, then
                // disables itself.
                if (state == 2 && deadline >= 0L && deadline < now) {
                    openDialog(dialogCount);
                    deadline = -1L;
                    if (save.settings[0] != 0) {
                        soundPlayer.play(1);
                    }
                }

                switch (state) {
                    default:
                        break;

                    case 1: // '\001'
                        // Cancel on the main menu saves the settings and exits.
                        if (cancelPressed) {
                            cancelPressed = false;
                            save.save();
                            stop();
                            midlet.quit();
                        }
                        if (downHeld) {
                            downHeld = false;
                            // Moving is blocked while the rows are dropping; wrap-around still
                            // applies.
                            if (rowsMoving == 0) {
                                menuIndex++;
                            }
                            if (menuIndex == menuItems.size()) {
                                menuIndex = 0;
                            }
                        }
                        if (upHeld) {
                            upHeld = false;
                            if (rowsMoving == 0) {
                                menuIndex--;
                            }
                            if (menuIndex < 0) {
                                menuIndex = menuItems.size() - 1;
                            }
                        }
                        if (!fireHeld) {
                            break;
                        }
                        // The sound toggle acts at once, flipping settings[0] between 0 and 100
                        // and saving. It never starts the roll-in, so activateMenuItem never sees
                        // index 2. Other items start the drop animation, and drawMenu carries them
                        // out once row 0 has fallen far enough.
                        if (getMenuItem(menuIndex).index == 2) { // sound on/off toggle
                            if (save.settings[0] == 0) {
                                save.settings[0] = 100;
                                soundPlayer.play(0);
                            } else {
                                save.settings[0] = 0;
                                soundPlayer.stopAll();
                            }
                            save.save();
                        } else
                        if (rowsMoving == 0) {
                            startRollIn();
                        }
                        fireHeld = false;
                        break;

                    case 110: // 'n'
                        if (cancelPressed) {
                            cancelPressed = false;
                            setState(1);
                            resetMenu();
                        }
                        if (okPressed || fireHeld) {
                            okPressed = false;
                            fireHeld = false;
                            // Confirming a locked level (above maxLevel) does nothing.
                            if (levelCursor <= maxLevel) { // start level
                                enterLevel(levelCursor);
                            }
                        }
                        if (downHeld) {
                            downHeld = false;
                            levelCursor++;
                        }
                        if (upHeld) {
                            upHeld = false;
                            levelCursor--;
                        }
                        // Wraps the cursor around the eight levels.
                        if (levelCursor == 8) {
                            levelCursor = 0;
                        }
                        if (levelCursor == -1) {
                            levelCursor = 7;
                        }
                        break;

                    // Name entry over the menuStrings[0] alphabet, laid out ten per row; a move is
                    // accepted only if it stays inside the grid. Example: a 40-character alphabet
                    // gives rows 0..3, so pressing down on row 3 is ignored.
                    case 201: // 'ɩ'
                        int i = cursorX;
                        int j = cursorY;
                        if (upHeld) {
                            j--;
                            upHeld = false;
                        }
                        if (downHeld) {
                            j++;
                            downHeld = false;
                        }
                        if (leftHeld) {
                            i--;
                            leftHeld = false;
                        }
                        if (rightHeld) {
                            i++;
                            rightHeld = false;
                        }
                        if (i >= 0 && i < 10 && j >= 0 && j < menuStrings[0].length() / 10) {
                            cursorX = i;
                            cursorY = j;
                        }
                        if (fireHeld) {
                            appendLetter();
                            fireHeld = false;
                        }
                        if (cancelPressed) {
                            cancelPressed = false;
                            if (typedName.length() > 0) {
                                typedName = typedName.substring(0, typedName.length() - 1);
                            }
                        }
                        if (okPressed) {
                            okPressed = false;
                            // displayScore may still be counting up, so it is raised to the real
                            // score before storing.
                            if (score > displayScore) {
                                displayScore = score;
                            }

                            // An empty name is stored as a single space.
                            if (typedName.length() == 0) {
                                typedName = " ";
                            }
                            save.addScore(displayScore, encodeName(typedName));
                            setState(202);
                        }
                        break;

                    case 202: // 'ʩ'
                        if (cancelPressed) {
                            cancelPressed = false;
                            resetMenu();
                            setState(1);
                            
                        }
                        break;

                    case 104: // 'h'
                    case 103: // 'g'
                        // Up and down are not cleared here, so the list scrolls one line per frame
                        // while a key is held. The limit flags come from the last paint.
                        if (upHeld && canScrollUp) {
                            scrollIndex--;
                        }
                        if (downHeld && canScrollDown) {
                            scrollIndex++;
                            // Clamps overshoot: with 30 lines and 12 visible, index 20 is pulled
                            // back to 17.
                            if (scrollIndex + visibleRows > scrollData.length + 1) {
                                scrollIndex = scrollData.length - visibleRows - 1;
                            }
                            
                        }
                        if (cancelPressed) {
                            setState(1);
                            cancelPressed = false;
                        }
                        break;

                    case 116: // 't'
                        loadGraphics();
                        break;

                    // State 108 loads the logo bundle once; setState(112) starts the logo fade.
                    case 108: // 'l'
                        loadInterfaceBundle();
                        setState(112);
                        break;

                    case 118:
                        flushScreen();
                        break;

                    case 2: // '\002'
                        // Direction is recomputed each frame from held keys; right wins when both
                        // are held.
                        hero.direction = 0;
                        if (leftHeld) {
                            hero.direction = -1;
                        }
                        if (rightHeld) {
                            hero.direction = 1;
                        }
                        // Jumping and attacking are blocked while hero.state is 4.
                        if (hero.state != 4) {
                            if (upHeld) {
                                // upHeld is cleared so one press gives one jump; fireHeld below
                                // works the same way for attacks.
                                hero.jump(-9);
                                upHeld = false;
                            }
                            if (fireHeld) {
                                hero.attack();
                                fireHeld = false;
                            }
                        }
                        updateActors();
                        updateParticles();
                        // The HUD score rolls up by one point per frame.
                        if (score > displayScore) {
                            displayScore++;
                        }
                        // Pause writes state directly, bypassing setState, so music and dialogStep
                        // stay as they are.
                        if (cancelPressed && state != 119) {
                            state = 119;
                            cancelPressed = false;
                        }
                        // OK has no role during play; it is dropped so it does not carry into a
                        // later screen.
                        if (okPressed) {
                            okPressed = false;
                        }
                        if (pendingAction == 1) {
                            pendingAction = -1;
                            openDialog(10);
                        }
                        break;

                    // Pause: cancel resumes play, and OK opens the quit confirmation (203).
                    case 119: // 'w'
                        if (cancelPressed) {
                            state = 2;
                            cancelPressed = false;
                        }
                        if (okPressed) {
                            okPressed = false;
                            setState(203);
                        }
                        break;

                    // Up and down move the dialog text by one line height, between 0 and −(lines −
                    // 6) lines, and scrollPos follows to move the marker. Example: with lineHeight
                    // 12 and 9 lines, the lower limit is −36.
                    case 120: // 'x'
                        int k = dialogScroll;
                        if (upHeld) {
                            dialogScroll += textRenderer.lineHeight;
                            if (dialogScroll >= 0) {
                                dialogScroll = 0;
                            }
                            upHeld = false;
                        }
                        if (downHeld) {
                            if (dialogLines.length > 6) {
                                dialogScroll -= textRenderer.lineHeight;
                                if (dialogScroll <= -((dialogLines.length - 6) * textRenderer.lineHeight)) {
                                    dialogScroll = -(dialogLines.length - 6) * textRenderer.lineHeight;
                                }
                            }
                            downHeld = false;
                        }
                        if (k > dialogScroll) {
                            scrollPos++;
                        }
                        if (k < dialogScroll) {
                            scrollPos--;
                        }
                        // Cancel skips the rest of the dialog. Leaving the closing dialog
                        // (dialogNumber == dialogCount) advances to the next level, or to the end
                        // screen after level 7; any other dialog resumes play. gameOver overrides
                        // all of these with state 121.
                        if (cancelPressed) {
                            cancelPressed = false;
                            if (dialogNumber == dialogCount && level < 7) {
                                enterLevel(level + 1);
                            } else
                            if (dialogNumber == dialogCount && level == 7) {
                                setState(121);
                            } else {
                                setState(2);
                                armTutorialEnd();
                            }
                            if (gameOver) {
                                setState(121);
                            }
                        }
                        // OK advances one line; the same branching runs once advanceDialog reports
                        // the end.
                        if (okPressed) {
                            if (!advanceDialog(1)) {
                                if (dialogNumber == dialogCount && level < 7) {
                                    enterLevel(level + 1);
                                } else
                                if (dialogNumber == dialogCount && level == 7) {
                                    setState(121);
                                } else {
                                    setState(2);
                                    armTutorialEnd();
                                }
                            }
                            dialogScroll = 0;
                            okPressed = false;
                            if (gameOver) {
                                setState(121);
                            }
                        }
                        break;

                    // End screen: a score at least as high as the fifth entry of save.scores goes
                    // to name entry, otherwise straight to the table.
                    case 121: // 'y'
                        if (okPressed) {
                            if (score >= save.scores[4]) {
                                setState(201);
                            } else {
                                setState(202);
                            }
                            okPressed = false;
                        }
                        break;

                    // Quit confirmation: cancel returns to the menu, OK resumes play.
                    case 203: // '˛'
                        if (cancelPressed) {
                            setState(1);
                            cancelPressed = false;
                            resetMenu();
                        }
                        if (okPressed) {
                            state = 2;
                        }
                        break;
                }
                // No repaint once stop() has run.
                if (!stopped) {
                    flushScreen();
                }
            }
            // Checked on every loop pass, including passes that skip the frame.
            if (restartRequested) {
                restartRequested = false;
                if (level == 0) {
                    enterLevel(4);
                } else
                if (level == 4) {
                    enterLevel(6);
                } else {
                    setState(1);
                }
            }
            now = System.currentTimeMillis();
            // Sleeps until the next frame, at least 1 ms, so the loop yields even when running
            // behind.
            sleepTime = nextFrame - now;
            if (sleepTime < 1L) {
                sleepTime = 1L;
            }
            try {
                Thread.sleep(sleepTime);
            } catch (Exception e) {
                System.out.println("Run timing" + e);
            }
        }

    }

    /**
     * Arms a 3-second timer that opens the level's closing dialog, only when dialog 17 of level 0
     * is left.
     */
    private void armTutorialEnd() {
        if (level == 0 && dialogNumber == 17) {
            deadline = now + 3000L;
        }
    }

    /**
     * Points count double while bonusUntil is in the future, so 50 becomes 100.
     */
    public final void addScore(int points) {
        score += points;
        if (bonusUntil > now) {
            score += points;
        }
    }

    /**
     * Centres the hero on the 176×208 screen and clamps to the 2400×400 world, keeping x in
     * 0..2224 and y in 0..192. Example: a hero at (100, 300) gives a camera at (12, 192).
     */
    public final void updateCamera() {

        cameraX = hero.posX - 88;
        cameraY = hero.posY - 104;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > 2224) {
            cameraX = 2224;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY > 192) {
            cameraY = 192;
        }
    }

    /**
     * Updates every sprite in list order. Removed sprites are dropped in place, and i is stepped
     * back so the next sprite is not skipped. Afterwards the camera follows the hero and the sky
     * offset moves opposite to the camera's movement.
     */
    private void updateActors() {
        prevCameraX = cameraX;
        for (int i = 0; i < sprites.size(); i++) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            sprite.update();
            if (sprite.removed) {
                sprites.removeElementAt(i);
                i--;
            }
        }
        animTimer += 50;
        // Wraps at 400, so animTimer/100 runs 0..3.
        if (animTimer == 4 * 100) {
            animTimer = 0;
        }
        updateCamera();
        bgOffset -= cameraX - prevCameraX;
    }

    /**
     * Draws value right-aligned, with x as the left edge of the last digit. Each digit is a 14×16
     * window into a strip, and the strip is shifted left by digit × 14. Example: 305 at x 160 puts
     * 5 at 160, 0 at 146 and 3 at 132.
     */
    private void drawNumber(Graphics graphics, int value, int x, int y) {
        String s = "" + value;
        for (int l = s.length() - 1; l >= 0; l--) {
            int digit = s.charAt(l) - '0';
            graphics.setClip(x - (s.length() - 1 - l) * 14, y, 14, 16);
            graphics.drawImage(digitImage, x - (s.length() - 1 - l) * 14 - digit * 14, y, 0);
        }

    }

    /**
     * Intro backdrop while a dialog runs with dialogStep above -1: seven walkers 45 px apart, each
     * clipped to a 37 px frame of walkerFrames[0].
     */
    private void drawIntro(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(menuBackground, 0, 0, 0);
        // From the third dialog line on, the parade moves right by one pixel per paint.
        if (dialogStep >= 2) {
            scrollStep = 1;
        }
        for (int i = 0; i < 7; i++) {
            graphics.setClip(scrollX + i * 45, 208 - 51, 37, 46);
            graphics.drawImage(walkerFrames[0], scrollX + i * 45 - 37 * animPhase[i], 208 - 51, 0);
            // Frames step only while animTimer/100 is 0, and animTimer advances only in
            // updateActors during play.
            if (animTimer / 100 == 0) {
                animPhase[i]++;
                if (animPhase[i] == 4) {
                    animPhase[i] = 0;
                }
            }
        }

        scrollX += scrollStep;
    }

    /**
     * Paints one play frame: the intro instead while a level intro dialog is open, otherwise the
     * backdrop, parallax layers by theme, visible tiles, sprites, particles, hit marker and HUD.
     * Layers are anchored to the world floor at y 400, so their screen y is 400 − cameraY plus
     * offsets, and each is skipped until cameraY passes its threshold.
     */
    private void drawGame(Graphics graphics) {


        if (dialogStep > -1 && state == 120) {
            drawIntro(graphics);
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        drawBackground(graphics);
        // Grass scrolls with the camera in 48-px columns, and scenery at two thirds of camera
        // speed. Example: at cameraX 100, grass is at column 2 with offset −4; scenery uses
        // 100/3*2 = 66, giving column 1 with offset −18.
        grassColumn = cameraX / 48;
        grassOffsetX = cameraX - grassColumn * 48;
        grassOffsetX = -grassOffsetX;
        sceneryColumn = (cameraX / 3 * 2) / 48;
        sceneryOffsetX = (cameraX / 3 * 2) - sceneryColumn * 48;
        sceneryOffsetX = -sceneryOffsetX;

        // Wraps bgOffset into −176..0, so three 176-px copies cover the screen.
        for (; bgOffset > 0; bgOffset -= 176) {
        }
        for (; bgOffset < -176; bgOffset += 176) {
        }

        if (level >= 0 && level < 3) {
            // In levels 0–5 bushes scroll at a third of camera speed in 74-px slots; the second
            // row is shifted half a slot to the left.
            bushColumn = cameraX / 3 / 74;
            bushOffsetX = cameraX / 3 - bushColumn * 74;
            bushOffsetX = -bushOffsetX;

            if (cameraY > 86) {
                for (int j = 0; j < 5; j++) {
                    graphics.drawImage(bushImage, bushOffsetX + j * 74, 400 - cameraY - 40 + 2 + bushOffsets[0][j + bushColumn] + bushShift, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (cameraY > 86) {
                for (int k = 0; k < 5; k++) {
                    graphics.drawImage(bushImage, bushOffsetX + k * 74 - 37, 400 - cameraY - 40 + 2 + bushOffsets[1][k + bushColumn] + bushShift, Graphics.BOTTOM | Graphics.LEFT);
                }

            }
            if (cameraY > 12) {
                for (int l = -1; l < 5; l++) {
                    // The index is l + 1 because l starts at −1, covering the partly visible
                    // column on the left.
                    if (sceneryRows[0][l + sceneryColumn + 1] != 100) {
                        graphics.drawImage(blockFrames[sceneryRows[0][l + sceneryColumn + 1]], sceneryOffsetX + l * 48, 400 - cameraY - 40 + sceneryRows[1][l + sceneryColumn + 1], Graphics.BOTTOM | Graphics.LEFT);
                    }

                }

            }
            if (cameraY > 172) {
                for (int i1 = 0; i1 < 3; i1++) {
                    graphics.drawImage(skyImage, bgOffset + i1 * 176, 400 - cameraY - 20, 0);
                }

            }
            if (cameraY > 134) {
                for (int j1 = 0; j1 < 5; j1++) {
                    graphics.drawImage(grassFrames[flagRow[grassColumn + j1]], grassOffsetX + j1 * 48, 400 - cameraY - 20, Graphics.BOTTOM | Graphics.LEFT);
                }

            }
        }
        if (level >= 3 && level < 6) {
            bushColumn = cameraX / 3 / 74;
            bushOffsetX = cameraX / 3 - bushColumn * 74;
            bushOffsetX = -bushOffsetX;

            if (cameraY > 86) {
                for (int j = 0; j < 4; j++) {
                    graphics.drawImage(bushImage, bushOffsetX + j * 74 - 37, 400 - cameraY - 40 + 2 + bushOffsets[1][j + bushColumn] + bushShift - 20, Graphics.BOTTOM | Graphics.LEFT);
                }

            }
            if (cameraY > -26) {
                for (int l = -1; l < 5; l++) {
                    if (sceneryRows[0][l + sceneryColumn + 1] != 100) {
                        graphics.drawImage(blockFrames[sceneryRows[0][l + sceneryColumn + 1]], sceneryOffsetX + l * 48, 400 - cameraY - 40 + sceneryRows[1][l + sceneryColumn + 1] - 20, Graphics.BOTTOM | Graphics.LEFT);
                    }

                }

            }
            if (cameraY > 132) {
                for (int j1 = 0; j1 < 3; j1++) {
                    graphics.drawImage(skyImage, bgOffset + j1 * 176, 400 - cameraY - 20, 0);
                    graphics.drawImage(grassFrames[1], bgOffset + j1 * 176, 400 - cameraY - 20 - 20, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
            if (cameraY > 134) {
                for (int j1 = 0; j1 < 5; j1++) {
                    graphics.drawImage(grassFrames[0], grassOffsetX + j1 * 48, 400 - cameraY - 20, Graphics.BOTTOM | Graphics.LEFT);
                }

            }

        }
        if (level >= 6 && level < 8) {

            // Levels 6–7: bushes scroll at full speed and hills at a third of camera speed.
            bushColumn = cameraX / 74;
            bushOffsetX = cameraX - bushColumn * 74;
            bushOffsetX = -bushOffsetX;
            hillColumn = cameraX / 3 / 48;
            hillOffsetX = cameraX / 3 - hillColumn * 48;
            hillOffsetX = -hillOffsetX;
            if (cameraY > 12) {
                for (int j1 = 0; j1 < 5; j1++) {
                    // flagRow picks blockFrames[2] or blockFrames[3].
                    graphics.drawImage(blockFrames[2 + flagRow[hillColumn + j1]], hillOffsetX + j1 * 48, 400 - cameraY, Graphics.BOTTOM | Graphics.LEFT);
                }

            }
            if (cameraY > 12) {
                for (int k1 = -1; k1 < 5; k1++) {
                    if (sceneryRows[0][k1 + sceneryColumn + 1] != 100) {

                        graphics.drawImage(blockFrames[sceneryRows[0][k1 + sceneryColumn + 1]], sceneryOffsetX + k1 * 48 + sceneryRows[2][k1 + sceneryColumn + 1], 400 - cameraY - 40 + sceneryRows[1][k1 + sceneryColumn + 1] - 20, Graphics.BOTTOM | Graphics.LEFT);
                    }

                }

            }
            if (cameraY > 86) {
                for (int j = 0; j < 4; j++) {
                    graphics.drawImage(bushImage, bushOffsetX + j * 74, 400 - cameraY - 40 + 2 + bushOffsets[0][j + bushColumn] + bushShift, Graphics.BOTTOM | Graphics.LEFT);
                }

            }
            if (cameraY > 86) {
                for (int k1 = 0; k1 < 4; k1++) {
                    graphics.drawImage(bushImage, bushOffsetX + k1 * 74 - 37, 400 - cameraY - 40 + 2 + bushOffsets[1][k1 + bushColumn] + bushShift, Graphics.BOTTOM | Graphics.LEFT);
                }

            }
            if (cameraY > 172) {
                for (int k1 = 0; k1 < 5; k1++) {
                    graphics.drawImage(skyImage, bgOffset + k1 * 176, 400 - cameraY - 20, 0);
                }

            }
            if (cameraY > 134) {
                for (int l = 0; l < 5; l++) {
                    graphics.drawImage(grassFrames[0], grassOffsetX + l * 48, 400 - cameraY - 20, Graphics.BOTTOM | Graphics.LEFT);
                }

            }
        }

        // Visible tile window: from one cell before the camera, 12 columns and 14 rows. It is
        // painted from bottom-right to top-left, so upper and left tiles overlap their neighbours;
        // out-of-grid cells are skipped. Example: cameraX 100 and cameraY 40 give columns 4..15
        // and rows 1..14.
        tileColumn = (cameraX / 20) - 1;
        tileRow = (cameraY / 20) - 1;
        for (int l = (tileRow + 11 + 2); l >= tileRow; l--) {
            for (int j2 = (tileColumn + 9 + 2); j2 >= tileColumn; j2--) {
                if (j2 < 0 || j2 >= levelGrid.length || l < 0 || l >= levelGrid[0].length) {
                    continue;
                }
                switch (levelGrid[j2][l]) {
                    default:
                        break;

                    case 95: // '_'
                        graphics.setClip(0, 0, 176, 208);
                        // Floor pieces next to '=' get wall images: a left neighbour '=' picks
                        // wallLeftImage, otherwise a right neighbour '=' picks wallRightImage.
                        if (levelGrid[j2 - 1][l] == 61) {
                            graphics.drawImage(wallLeftImage, j2 * 20 - cameraX, l * 20 - cameraY, 0);
                        } else
                        if (levelGrid[j2 + 1][l] == 61) {
                            graphics.drawImage(wallRightImage, j2 * 20 - cameraX, l * 20 - cameraY, 0);
                        } else {
                            graphics.drawImage(floorImage, j2 * 20 - cameraX, l * 20 - cameraY, 0);
                        }
                        break;

                    case 49: // '1'
                        graphics.setClip(0, 0, 176, 208);
                        // Item tiles are drawn 7 px above their cell.
                        graphics.drawImage(tileIcons[0], j2 * 20 - cameraX, l * 20 - cameraY - 7, 0);
                        break;

                    case 50: // '2'
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(tileIcons[1], j2 * 20 - cameraX, l * 20 - cameraY - 7, 0);
                        break;

                    case 51: // '3'
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(tileIcons[2], j2 * 20 - cameraX, l * 20 - cameraY - 7, 0);
                        break;

                    case 52: // '4'
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(tileIcons[3], j2 * 20 - cameraX, l * 20 - cameraY - 7, 0);
                        break;

                    case 54: // '6'
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(iconSix, j2 * 20 - cameraX, l * 20 - cameraY - 7, 0);
                        break;

                    case 55: // '7'
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(iconSeven, j2 * 20 - cameraX, l * 20 - cameraY - 7, 0);
                        break;

                    case 56: // '8'
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(iconEight, j2 * 20 - cameraX, l * 20 - cameraY - 7, 0);
                        break;

                    case 57: // '9'
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(iconNine, j2 * 20 - cameraX, l * 20 - cameraY - 7, 0);
                        break;

                    case 48: // '0'
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(iconZero, j2 * 20 - cameraX, l * 20 - cameraY - 7, 0);
                        break;

                    case 63: // '?'
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(iconQuestion, j2 * 20 - cameraX, l * 20 - cameraY - 7, 0);
                        break;

                    case -113:
                        graphics.setClip(0, 0, 176, 208);

                        // Code −113 draws hillImage with its left edge 24 px left of the cell
                        // centre.
                        graphics.drawImage(hillImage, j2 * 20 - cameraX + 10 - 24, l * 20 - cameraY, 0);
                        break;

                    case 53: // '5'
                        // Animated 24-px frames from coinImage, selected by animTimer/100.
                        graphics.setClip(j2 * 20 - cameraX, l * 20 - cameraY - 3, 24, 20);
                        graphics.drawImage(coinImage, j2 * 20 - cameraX - 24 * (animTimer / 100), l * 20 - cameraY - 3, 0);
                        break;

                    case 45: // '-'
                        graphics.setClip(0, 0, 176, 208);
                        // Ledge piece: 0 at a left end, 2 at a right end, 1 in between. A single
                        // '-' gets 2 because the right-end test runs last.
                        ledgePiece = 1;
                        if (levelGrid[j2 - 1][l] != 45) {
                            ledgePiece = 0;
                        }
                        if (levelGrid[j2 + 1][l] != 45) {
                            ledgePiece = 2;
                        }
                        graphics.drawImage(ledgeFrames[ledgePiece], j2 * 20 - cameraX, l * 20 - cameraY, 0);
                        break;

                    case 126: // '~'
                        graphics.setClip(j2 * 20 - cameraX, l * 20 - cameraY + 20 - 13 + 3, 21, 13);
                        // Two 21-px flame frames alternate on bit 0 of animTimer/100.
                        graphics.drawImage(flameImage, j2 * 20 - cameraX - 21 * ((animTimer / 100) & 1), l * 20 - cameraY + 20 - 13 + 3, 0);
                        break;

                    case 94: // '^'
                        graphics.setClip(j2 * 20 - cameraX - 3, l * 20 - cameraY - 7, 26, 30);
                        // Value 3 is idle and shows dustSequence[0]. Once the value has been
                        // raised above 3, each paint advances one step, and after index 8 it
                        // returns to 3. Example: 4 shows frame 0, 5 shows 1, and so on to 11,
                        // which shows 1; then 12 resets to 3.
                        graphics.drawImage(dustImage, j2 * 20 - cameraX - 26 * dustSequence[collisionMap[j2][l] - 3] - 3, l * 20 - cameraY - 7, 0);
                        if (collisionMap[j2][l] - 3 > 0) {
                            collisionMap[j2][l]++;
                            if (collisionMap[j2][l] - 3 >= dustSequence.length) {
                                collisionMap[j2][l] = 3;
                            }
                        }
                        break;

                    case -82:
                        graphics.setClip(0, 0, 176, 208);
                        // Code −82 draws ground shifted 10 px left, plus an extra piece at the
                        // right end of a run to cover the 10 px the shift leaves open.
                        graphics.drawImage(groundImage, j2 * 20 - cameraX - 10, l * 20 - cameraY, 0);
                        if (levelGrid[j2 + 1][l] != -82) {
                            graphics.drawImage(groundImage, (j2 + 1) * 20 - cameraX - 10, l * 20 - cameraY, 0);
                        }
                        break;

                    case -114:
                    case 47: // '/'
                        graphics.setClip(0, 0, 176, 208);
                        graphics.drawImage(groundImage, j2 * 20 - cameraX, l * 20 - cameraY, 0);
                        break;
                }
                // Codes 65..90 (A–Z) draw an animated 17-px letter pickup on top of whatever else
                // the cell drew.
                if (levelGrid[j2][l] >= 65 && levelGrid[j2][l] < 91) {
                    graphics.setClip(j2 * 20 - cameraX, l * 20 - cameraY - 15, 17, 33);
                    graphics.drawImage(letterImage, j2 * 20 - cameraX - (animTimer / 100) * 17, l * 20 - cameraY - 15, 0);
                }
            }

        }

        graphics.setClip(0, 0, 176, 208);
        // Kind 12 sprites are skipped here; drawBackground paints them behind the terrain in
        // levels 0–2.
        for (int k2 = 0; k2 < sprites.size(); k2++) {
            Sprite sprite = (Sprite) sprites.elementAt(k2);
            if (sprite.kind != 12) {
                sprite.paint(graphics);
            }
        }

        drawParticles(graphics);
        if (hitTimer > 0) {
            hitTimer--;
            graphics.drawImage(heartImage, hitX, hitY, Graphics.HCENTER | Graphics.VCENTER);
        }
        drawHud(graphics);
        drawPostButton(graphics);

    }

    /**
     * Removes every '/' cell from both the grid and the collision map, turning those solid cells
     * into open space.
     */
    public final void openGates() {
        for (int i = 0; i < 120; i++) {
            for (int j = 0; j < 20; j++) {
                if (levelGrid[i][j] == 47) {
                    levelGrid[i][j] = 0;
                    collisionMap[i][j] = 0;
                }
            }

        }

    }

    /**
     * The health bar is a 52-px frame with a fill of 50 × health / 100 px, so health 60 fills 30
     * px. Lives use a 24×20 window into coinImage at −70, spaced 7 px apart. The coin counter
     * appears from level 2 on.
     */
    private void drawHud(Graphics graphics) {
        graphics.setColor(255, 124, 28);
        graphics.fillRect(65 - 3, 2 + 3, 52, 6);
        graphics.setColor(254, 201, 49);
        graphics.fillRect(66 - 3, 2 + 4, 50 * hero.health / 100, 4);

        drawNumber(graphics, displayScore, 160, 2 + 3);
        for (int i = 0; i < lives - (blinkTimer & 1); i++) {
            graphics.setClip(2 + 7 * i, 0, 24, 20);
            graphics.drawImage(coinImage, -70 + i * 7, 0, 0);
        }

        if (blinkTimer > 0) {
            blinkTimer--;
        }
        if (shieldUntil > now) {
            graphics.setClip(0, 0, 176, 208);
            graphics.drawImage(iconEight, 154, 24, 0);
        }
        if (level >= 2) {
            textRenderer.draw(menuStrings[8] + ":" + coinCount + "/4", 88, 16, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Draws mapImage at the left and, for levels 0–2, a second copy at x 88 because that gradient
     * is 88 px wide; kind-12 sprites follow.
     */
    private void drawBackground(Graphics graphics) {
        graphics.drawImage(mapImage, 0, 0, 0);
        if (level >= 0 && level < 3) {
            graphics.drawImage(mapImage, 88, 0, 0);
            for (int j = 0; j < sprites.size(); j++) {
                Sprite sprite = (Sprite) sprites.elementAt(j);
                if (sprite.kind == 12) {
                    sprite.paint(graphics);
                }
            }
        }
    }

    /**
     * Adds the character under the cursor; names stop at 10 characters.
     */
    private void appendLetter() {
        if (typedName.length() == 10) {
            return;
        }
        typedName = typedName + menuStrings[0].substring(cursorY * 10 + cursorX, cursorY * 10 + cursorX + 1);
    }

    /**
     * Stores each character as its index in menuStrings[0], and decodeName reverses this. A
     * character not in the alphabet is stored as −1 by indexOf.
     */
    private byte[] encodeName(String s) {
        byte codes[] = new byte[s.length()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = (byte) menuStrings[0].indexOf(s.substring(i, i + 1));
        }

        return codes;
    }

    private String decodeName(byte codes[]) {
        String s = "";
        for (int i = 0; i < codes.length; i++) {
            s = s + menuStrings[0].substring(codes[i], codes[i] + 1);
        }

        return s;
    }

    /**
     * Shows five stored names and scores, with names left-aligned at x 20, scores right-aligned at
     * 156, and rows 17 px apart.
     */
    private void drawHighScores(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(151, 208 - 25, 25, 25);
        graphics.setColor(83, 27, 34);
        graphics.fillRect(5, 44, 166, 150);
        graphics.setColor(255, 192, 102);
        graphics.drawRect(7, 46, 161, 145);
        for (int i = 0; i < 5; i++) {
            textRenderer.draw(decodeName(save.records[i]), 20, 70 + i * 17, 0);
            textRenderer.draw("" + save.scores[i], 156, 70 + i * 17, Graphics.TOP | Graphics.RIGHT);
        }

        textRenderer.draw(menuStrings[21], 88, 50, Graphics.TOP | Graphics.HCENTER);
        drawCornerButton(graphics);
    }

    /**
     * Eight level rows 13 px apart. Locked ones read "---", and the confirm label shows only when
     * the cursor row is unlocked.
     */
    private void drawLevelSelect(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(151, 208 - 25, 25, 25);
        graphics.setColor(83, 27, 34);
        graphics.fillRect(5, 44, 166, 150);
        graphics.setColor(255, 192, 102);
        graphics.drawRect(7, 46, 161, 145);
        for (int i = 0; i < 8; i++) {
            String s = "---";
            if (i <= maxLevel) {
                s = menuStrings[24 + i];
            }

            textRenderer.draw(s, 88, 65 + i * 13, Graphics.TOP | Graphics.HCENTER);
        }

        graphics.setColor(232, 138, 3);
        graphics.drawRect(10, 62 + 13 * levelCursor, 156, 15);
        textRenderer.draw(menuStrings[23], 88, 50, Graphics.TOP | Graphics.HCENTER);
        drawCornerButton(graphics);
        if (levelCursor <= maxLevel) {
            textRenderer.draw(menuStrings[2], 1, 208 - textRenderer.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Character j of the alphabet sits at column j mod 10 and row j / 10, in 14-px cells starting
     * at (18, 70); the cursor box uses the same grid.
     */
    private void drawNameEntry(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(151, 208 - 25, 25, 25);
        graphics.setColor(83, 27, 34);
        graphics.fillRect(5, 44, 166, 150);
        graphics.setColor(255, 192, 102);
        graphics.drawRect(7, 46, 161, 145);
        for (int j = 0; j < menuStrings[0].length(); j++) {
            int k = j / 10;
            textRenderer.draw(menuStrings[0].substring(j, j + 1), 18 + (j - k * 10) * 14, 70 + k * 14, 0);
        }

        textRenderer.draw(menuStrings[20], 88, 50, Graphics.TOP | Graphics.HCENTER);
        textRenderer.draw(typedName, 88, 172, Graphics.TOP | Graphics.HCENTER);
        textRenderer.draw(menuStrings[1], 1, 208 - textRenderer.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
        textRenderer.draw("<<", 175, 208 - textRenderer.lineHeight - 3, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(232, 138, 3);
        graphics.drawRect(18 + cursorX * 14 - 3, 70 + cursorY * 14 - 3, 15, 15);
    }



    /**
     * Wrapped text starts below the portrait; the scroll track and marker appear only when lines
     * are hidden.
     */
    private void drawDialogBox(Graphics graphics) {
        imageWidth = portraitImage.getWidth();
        imageHeight = portraitImage.getHeight();
        graphics.setColor(83, 27, 34);
        graphics.fillRect(5, 5, 166, 150);
        graphics.setColor(255, 192, 102);
        graphics.drawRect(7, 7, 161, 145);
        textRenderer.drawRows(dialogLines, 12, 25 + imageHeight, 60, dialogScroll, 20, true);
        if (scrollRange > 0) {
            graphics.setColor(232, 138, 3);
            graphics.drawLine(161, 20 + imageHeight, 161, 23 + imageHeight + 6 * textRenderer.lineHeight);
            textRenderer.draw("*", 160, 20 + imageHeight - 3 + scrollPos * scrollRange / 100, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.setColor(0xE88A03);

        // portraitBob runs from 0 to 5 on each new line, so bit 0 makes the portrait bob for five
        // paints, then rest one pixel lower.
        if (portraitSide == 0) {
            
            graphics.drawImage(portraitImage, 15, 15 + (portraitBob & 1), 0);
            graphics.drawRect(15 - 1, 15 - 1, portraitImage.getWidth() + 1, portraitImage.getHeight() + 1);
        } else {
            graphics.drawImage(portraitImage, 176 - 15, 15 + (portraitBob & 1), Graphics.TOP | Graphics.RIGHT);
            graphics.drawRect(162 - imageWidth, 15 - 1, portraitImage.getWidth() + 1, portraitImage.getHeight() + 1);
        }
        if (portraitBob < 5) {
            portraitBob++;
        }
        drawCornerButton(graphics);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Dispatches by state: play, pause, dialog and quit confirmation paint the game view, and
     * everything else goes to drawMenu. TextRenderer.bind receives this paint's graphics first so
     * text calls draw into it.
     */
    public final void paint(Graphics g2d) {
       currentGraphics = g2d;
        TextRenderer.bind(currentGraphics);

        switch (state) {
            case 2: // '\002'

                drawGame(g2d);
                return;

            case 119: // 'w'
            case 120: // 'x'
                drawGame(g2d);
                g2d.setClip(0, 0, 176, 208);
                // Pause shows menu strings 12, 1 and 7 over the box; dialogs draw the dialog panel
                // instead.
                if (state != 120) {
                    drawPauseFrame(g2d);
                    textRenderer.draw(menuStrings[12], 88, 99, Graphics.HCENTER | Graphics.VCENTER);
                    textRenderer.draw(menuStrings[1], 175, 208 - textRenderer.lineHeight - 3, Graphics.TOP | Graphics.RIGHT);
                    textRenderer.draw(menuStrings[7], 1, 208 - textRenderer.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                drawDialogBox(g2d);
                textRenderer.draw("<<", 1, 208 - textRenderer.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
                return;

            case 121: // 'y'
                drawPauseFrame(g2d);
                textRenderer.draw(menuStrings[18], 88, 99, Graphics.HCENTER | Graphics.VCENTER);
                textRenderer.draw(menuStrings[1], 1, 208 - textRenderer.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
                return;

            case 203: // '˛'
                drawGame(g2d);
                g2d.setClip(0, 0, 176, 208);
                drawPauseFrame(g2d);
                textRenderer.draw(menuStrings[22], 88, 99, Graphics.HCENTER | Graphics.VCENTER);
                textRenderer.draw(menuStrings[10], 175, 208 - textRenderer.lineHeight - 3, Graphics.TOP | Graphics.RIGHT);
                textRenderer.draw(menuStrings[11], 1, 208 - textRenderer.lineHeight - 3, Graphics.TOP | Graphics.LEFT);
                return;

            default:
                drawMenu(currentGraphics);
                return;
        }

    }

    /**
     * Repaints the game view, then a framed 120×30 box at the screen centre for a message.
     */
    private void drawPauseFrame(Graphics graphics) {
        drawGame(graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(83, 27, 34);
        graphics.fillRect(28, 89, 120, 30);
        graphics.setColor(232, 138, 3);
        graphics.drawRect(29, 90, 117, 27);
    }

    /**
     * Reads 32 menu strings, then the rules as 9 lines and the about text as 19 lines, each line
     * ended with '\n'. A read error is printed and leaves the later strings unset.
     */
    private void loadStrings() {
        try {
            DataInputStream menu = TextRenderer.openStream(getClass().getResourceAsStream("res/menuStr.utf"));
            for (int i = 0; i < menuStrings.length; i++) {
                menuStrings[i] = menu.readUTF();
            }

            menu.close();
            DataInputStream rules = TextRenderer.openStream(getClass().getResourceAsStream("res/rulesStr.utf"));
            for (int j = 0; j < 9; j++) {
                helpTexts[0] = helpTexts[0] + rules.readUTF() + '\n';
            }

            rules.close();
            // drops the leading "null" from the first append
            helpTexts[0] = helpTexts[0].substring(4);
            DataInputStream about = TextRenderer.openStream(getClass().getResourceAsStream("res/aboutStr.utf"));
            for (int k = 0; k < 19; k++) {
                helpTexts[2] = helpTexts[2] + about.readUTF() + '\n';
            }

            about.close();
            helpTexts[2] = helpTexts[2].substring(4);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * Starts the drop animation with staggered speeds. Each paint adds 1 to every speed, and a row
     * moves only once its speed is −3 or more. The bottom row starts falling at once; the others
     * rise briefly before falling faster, and row 0 starts moving after 9 paints.
     */
    private void startRollIn() {
        rowSpeed[0] = -12;
        rowSpeed[1] = -9;
        rowSpeed[2] = -6;
        rowSpeed[3] = -3;
        rowSpeed[4] = 0;
        rowsMoving = 1;
    }

    /**
     * Drops every level image so its memory can be reclaimed on return to the menu; the interface
     * images from loadGraphics stay.
     */
    private void releaseImages() {
        markerFrames = new Image[2];
        tileIcons = new Image[4];
        iconSix = null;
        iconSeven = null;
        iconEight = null;
        iconNine = null;
        iconQuestion = null;
        iconZero = null;
        flameImage = null;
        bulletImage = null;
        blobImage = null;
        bubbleFrames = new Image[2];
        mapImage = null;
        floorImage = null;
        wallLeftImage = null;
        wallRightImage = null;
        skyImage = null;
        heartImage = null;
        heroFrames = new Image[4][2];
        dyingHeroImage = null;
        coinTileFrames = new Image[2];
        grassFrames = new Image[2];
        cloudFrames = new Image[2];
        bushImage = null;
        ledgeFrames = new Image[3];
        shooter2Frames = new Image[3][2];
        spitterFrames = new Image[3][2];
        shooterFrames = new Image[2][2];
        hillImage = null;
        blockFrames = new Image[4];
        rabbitImage = null;
        wolfImage = null;
        foxImage = null;
        bearImage = null;
        groundImage = null;
        letterImage = null;
        dustImage = null;
        coinImage = null;
        walkerFrames = new Image[4];
        System.gc();
    }

    /**
     * Puts the rows back off-screen at −90..−130. drawMenu slides each in by 10 px per paint, so
     * row 0 arrives after 9 paints and row 4 after 13.
     */
    private void resetMenu() {
        rowsMoving = 0;
        rowX[0] = -90;
        rowX[1] = -100;
        rowX[2] = -110;
        rowX[3] = -120;
        rowX[4] = -130;
        rowY[0] = 0;
        rowY[1] = 0;
        rowY[2] = 0;
        rowY[3] = 0;
        rowY[4] = 0;
        rowSpeed[0] = 0;
        rowSpeed[1] = 0;
        rowSpeed[2] = 0;
        rowSpeed[3] = 0;
        rowSpeed[4] = 0;
    }

    /**
     * Draws menu-type screens by state. The main menu animates its rows on each paint and carries
     * out the selected action from here.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        menuTimer += 50;
        if (menuTimer / 100 == 3) {
            menuTimer = 0;
        }
        switch (state) {
            default:
                return;

            case 1:
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(backgroundImage, 0, 0, 0);
                int i = 0;
                // Rows are drawn from last to first, bottom to top, 19 px apart; odd rows are 4 px
                // wider.
                for (int j = menuItems.size() - 1; j >= 0; j--) {
                    String s2 = "";
                    Caption caption = (Caption) menuItems.elementAt(j);
                    // The sound row shows label 11 when sound is off and label 10 otherwise.
                    if (caption.index == 2) {
                        switch (save.settings[0]) {
                            default:
                                s2 = menuStrings[10];
                                break;

                            case 0: // '\0'
                                s2 = menuStrings[11];
                                break;
                        }
                    }
                    rowSpeed[j] += rowsMoving;
                    if (rowSpeed[j] >= -3) {
                        rowY[j] += rowSpeed[j];
                    }
                    graphics.setColor(232, 138, 3);
                    graphics.fillRect(rowX[j], 188 - 19 * i + rowY[j], 80 + 4 * (j & 1), 14);
                    graphics.setColor(255, 192, 102);
                    graphics.drawLine(rowX[j], 187 - 19 * i + rowY[j], 80 + rowX[j] + 4 * (j & 1), 187 - 19 * i + rowY[j]);
                    graphics.setColor(187, 110, 0);
                    graphics.drawLine(rowX[j], 202 - 19 * i + rowY[j], 80 + rowX[j] + 4 * (j & 1), 202 - 19 * i + rowY[j]);
                    graphics.drawImage(rowImage, rowX[j] + 70 + 4 * (j & 1), 187 - 19 * i + rowY[j], 0);
                    if (j == menuIndex) {
                        graphics.drawImage(selectorImage, rowX[j] + 70 + 4 * (j & 1), 187 - 19 * i + rowY[j], 0);
                    }
                    if (rowX[j] < 0) {
                        rowX[j] += 10;
                    }
                    caption.draw(graphics, 35 + rowX[j], 190 - 19 * i + rowY[j], s2);
                    i++;
                    // Once row 0 has dropped more than 130 px, the selection is carried out; the
                    // check runs inside the row loop.
                    if (rowY[0] > 130) {
                        activateMenuItem();
                    }
                }

                return;

            case 103: // 'g'
            case 104: // 'h'
                drawScrollList(graphics, scrollData);
                drawCornerButton(graphics);
                return;

            case 109: // 'm'
                return;

            case 110: // 'n'
                drawLevelSelect(graphics);
                return;

            case 202: // 'ʩ'
                drawHighScores(graphics);
                return;

            case 201: // 'ɩ'
                drawNameEntry(graphics);
                return;

            case 112: // 'p'
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(logoImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);

                // fadeStep grows by 8 per paint. Over 0..255 the cover fades out, between 556 and
                // 849 it fades back in, and values under 8 or from 245 up snap to 0 or 255. The
                // switch to the title comes at fadeStep 808, where the cover reaches 252 and snaps
                // to 255.
                fadeStep += 8;
                if (fadeStep >= 0 && fadeStep < 256) {
                    fadeLevel = 255 - fadeStep;
                }
                if (fadeStep >= 556 && fadeStep < 850) {
                    fadeLevel = fadeStep - 556;
                }
                if (fadeLevel < 8) {
                    fadeLevel = 0;
                }
                if (fadeLevel >= 245) {
                    fadeLevel = 255;
                }
                if (fadeStep >= 300 && fadeStep < 850 && fadeLevel >= 255) {
                    setState(115);
                }
                drawFade(graphics);
                return;

            case 115: // 's'
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(titleImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                // Title: fadeStep rises by 8 up to 272 while fading in, then by 1 per paint.
                // fadeFrame = fadeStep − 265 gates the overlay so it flickers at 16–17 and 20–21
                // and stays on from 34. At 345, state 116 starts loading graphics.
                if (fadeStep >= 265) {
                    fadeFrame = fadeStep - 265;
                    if (fadeFrame > 33 || fadeFrame > 15 && fadeFrame < 18 || fadeFrame >= 20 && fadeFrame < 22 || fadeFrame > 3 && fadeFrame <= 4) {
                        graphics.drawImage(titleOverlay, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (++fadeStep >= 345) {
                        setState(116);
                    }
                } else {
                    fadeStep += 8;
                }
                if (fadeStep >= 0 && fadeStep < 256) {
                    fadeLevel = 255 - fadeStep;
                }
                drawFade(graphics);
                return;

            case 117: // 'u'
                graphics.setColor(0);
                graphics.setClip(0, 0, 176, 208);
                graphics.fillRect(0, 0, 176, 208);
                graphics.drawImage(splashImage, 63, 72, 0);
                // A 64-px window into the overlay whose top moves up 2 px per 3 percent: 0% starts
                // at y 136 and 90% at y 76.
                graphics.setClip(63, 136 - loadProgress / 3 * 2, 49, 64);
                if (splashOverlay != null) {
                    graphics.drawImage(splashOverlay, 63, 72, 0);
                }
                return;
        }
    }

    // covers the screen with black of opacity fadeLevel
    private void drawFade(Graphics graphics) {
        // Builds a 176×1 black ARGB row with alpha fadeLevel and stamps it on all 208 rows; the
        // row is recreated on every call.
        int row[] = new int[176];
        for (int i = 0; i < row.length; i++) {
            row[i] = fadeLevel << 24;
        }
        Image cover = Image.createRGBImage(row, 176, 1, true);
        for (int j = 0; j < 208; j++) {
            graphics.drawImage(cover, 0, j, 0);
        }
    }

    /**
     * A 15×15 window showing the part of cornerButtonImage that starts 15 px from its left edge.
     */
    private void drawCornerButton(Graphics graphics) {
        graphics.setClip(156, 208 - 17, 15, 15);
        graphics.drawImage(cornerButtonImage, 156 - 15, 208 - 17, 0);
    }

    private void drawPostButton(Graphics graphics) {
        if (state != 2) {
            return;
        }
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(postButtonImage, 176 - 20, 208 - 17, 0);
    }



    /**
     * Shows help and about text in the standard panel, scrolled by whole lines, and sets the
     * scroll limit flags that run() reads on the next frame. The marker track is 125 px
     * (12500/100), so with 8 hidden lines each step moves about 15 px.
     */
    private void drawScrollList(Graphics graphics, byte msgLines[][]) {
        graphics.drawImage(backgroundImage, 0, 0, 0);
        graphics.setColor(0);
        graphics.fillRect(151, 208 - 25, 25, 25);
        graphics.setColor(83, 27, 34);
        graphics.fillRect(5, 44, 166, 150);
        graphics.setColor(255, 192, 102);
        graphics.drawRect(7, 46, 161, 145);
        visibleRows = 146 / textRenderer.lineHeight;
        if (scrollMode == 0) {
            textRenderer.drawRows(msgLines, 18, 48, 146, -scrollIndex * textRenderer.lineHeight, Graphics.BASELINE | Graphics.LEFT, true);
        } else {
            textRenderer.drawRows(msgLines, 86, 48, 146, -scrollIndex * textRenderer.lineHeight, Graphics.HCENTER, true);
        }
        canScrollUp = false;
        if (scrollIndex > 0) {
            canScrollUp = true;
        }
        canScrollDown = false;
        if (scrollIndex + visibleRows < msgLines.length) {
            canScrollDown = true;
        }
        if (msgLines.length > visibleRows) {
            scrollRange = 12500 / (msgLines.length - visibleRows);
            scrollPos = scrollIndex;
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(232, 138, 3);
            graphics.drawLine(164, 54, 164, 179);
            textRenderer.draw("*", 163, 49 + scrollPos * scrollRange / 100, Graphics.BASELINE | Graphics.HCENTER);
        }
    }

    /**
     * Any key skips the logo (to the title) or the title (to loading). Soft keys −6 and −7 and the
     * * and # keys act as OK and cancel; keys 1 and 3 set a direction together with up, for
     * diagonal jumps. Flags stay set until run() consumes them or the key is released.
     */
    public final void keyPressed(int keyPressed) {
        switch (state) {
            case 112: // 'p'
                setState(115);
                break;

            case 115: // 's'
                setState(116);
                break;
        }
        if (keyPressed == -6) {
            okPressed = true;
        }
        if (keyPressed == -7) {
            cancelPressed = true;
        }
        if (keyPressed == KEY_STAR) {
            okPressed = true;
        }
        if (keyPressed == KEY_POUND) {
            cancelPressed = true;
        }
        if (keyPressed == KEY_NUM1) {
            leftHeld = true;
            upHeld = true;
        }
        if (keyPressed == KEY_NUM3) {
            rightHeld = true;
            upHeld = true;
        }
        if (getGameAction(keyPressed) == LEFT) {
            leftHeld = true;
        }
        if (getGameAction(keyPressed) == RIGHT) {
            rightHeld = true;
        }
        if (getGameAction(keyPressed) == UP) {
            upHeld = true;
        }
        if (getGameAction(keyPressed) == DOWN) {
            downHeld = true;
        }
        if (getGameAction(keyPressed) == FIRE) {
            fireHeld = true;
            if (autoFire) {
                fireHeld = false;
                autoFire = false;
            }
        }
    }

    /**
     * Clears held flags. OK and cancel have no release handling and stay set until consumed.
     */
    public final void keyReleased(int keyRelease) {

        if (getGameAction(keyRelease) == LEFT) {
            leftHeld = false;
        }
        if (getGameAction(keyRelease) == RIGHT) {
            rightHeld = false;
        }
        if (getGameAction(keyRelease) == UP) {
            upHeld = false;
        }
        if (getGameAction(keyRelease) == DOWN) {
            downHeld = false;
        }
        if (getGameAction(keyRelease) == FIRE) {
            fireHeld = false;
        }
        if (keyRelease == KEY_NUM1) {
            leftHeld = false;
            upHeld = false;
        }
        if (keyRelease == KEY_NUM3) {
            rightHeld = false;
            upHeld = false;
        }
    }

    /**
     * Carries out the selected main menu item after the drop animation. Rules and about wrap their
     * text to 140 px and reset the scroll.
     */
    private void activateMenuItem() {
        switch (getMenuItem(menuIndex).index) {
            case 0:
                setState(110);
                return;

            case 1:
                setState(103);
                scrollIndex = 0;
                scrollData = textRenderer.wrap(helpTexts[0], 140);
                scrollMode = 0;
                return;

            case 4:
                setState(104);
                scrollIndex = 0;
                scrollData = textRenderer.wrap(helpTexts[2], 140);
                scrollMode = 1;
                return;

            case 5:
                save.save();
                stop();
                midlet.quit();
                break;

            case 6:
                setState(2);
                return;

            case 7:
                setState(202);
                return;

            case 8:
                setState(114);
                return;
        }
    }

    /**
     * Moves each live particle by velocity × 15/100 px, then adds random drift of −2..2 in x and
     * −1..3 in y, which pulls particles downward on average. Example: vx 40 moves 6 px. Life drops
     * by one per frame, and the particle dies at 0.
     */
    private void updateParticles() {
        for (int i = 0; i < 100; i++) {
            particleDX = randomInt(5) - 2;
            particleDY = randomInt(5) - 1;
            if (particleAlive[i]) {
                particleX[i] += particleVX[i] * particleSpeed / particleScale;
                particleY[i] += particleVY[i] * particleSpeed / particleScale;
                particleVX[i] += particleDX;
                particleVY[i] += particleDY;
                particleLife[i]--;
                if (particleLife[i] <= 0) {
                    particleAlive[i] = false;
                }
            }
        }

    }

    /**
     * Colour by type: 0 is a fixed green; 1 fades from orange toward red as life falls (green =
     * 255 × life / 8); 2 fades its red and blue with life, leaving pure green.
     */
    private void drawParticles(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        for (int i = 0; i < 100; i++) {
            if (!particleAlive[i]) {
                continue;
            }
            switch (particleColor[i]) {
                case 0: // '\0'
                    graphics.setColor(30, 255, 0);
                    break;

                case 1: // '\001'
                    particleTint = 255 * particleLife[i] / 8;
                    graphics.setColor(255, particleTint, 0);
                    break;

                case 2: // '\002'   
                    graphics.setColor(255 * particleLife[i] / 8, 255, 255 * particleLife[i] / 8);
                    break;

            }
            graphics.fillRect(particleX[i], particleY[i], particleSize[i], particleSize[i]);
        }

    }

    /**
     * Spawns count particles around (x, y) into the ring buffer, overwriting the oldest slots.
     * Mode 1 spreads ±20 px with faster velocities and life 5..7; any other mode spreads ±10 px
     * with life 3..7. Sizes are 1..maxSize.
     */
    public final void spawnParticles(int x, int y, int spread, int color, int maxSize, int count) {
        if (spread == 1) {
            for (int n = 0; n < count; n++) {
                particleX[particleIndex] = (x + randomInt(40)) - 20;
                particleY[particleIndex] = (y + randomInt(40)) - 20;
                particleSize[particleIndex] = randomInt(maxSize) + 1;
                particleVX[particleIndex] = randomInt(80) - 40;
                particleVY[particleIndex] = randomInt(40) - 20;
                particleLife[particleIndex] = randomInt(3) + 5;
                particleAlive[particleIndex] = true;
                particleColor[particleIndex] = color;
                particleIndex++;
                if (particleIndex >= 100) {
                    particleIndex = 0;
                }
            }

            return;
        }
        for (int n = 0; n < count; n++) {
            particleX[particleIndex] = (x + randomInt(20)) - 10;
            particleY[particleIndex] = (y + randomInt(20)) - 10;
            particleSize[particleIndex] = randomInt(maxSize) + 1;
            particleVX[particleIndex] = randomInt(30) - 15;
            particleVY[particleIndex] = randomInt(30) - 15;
            particleLife[particleIndex] = randomInt(5) + 3;
            particleAlive[particleIndex] = true;
            particleColor[particleIndex] = color;
            particleIndex++;
            if (particleIndex >= 100) {
                particleIndex = 0;
            }
        }

    }

    /**
     * nextInt() % bound lies in −(bound−1)..bound−1, so the absolute value is 0..bound−1; bound
     * must not be 0.
     */
    public static int randomInt(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    /**
     * The central transition, with side effects. Entering the menu restarts music if sound is on
     * and track 0 is not playing, releases level images and resets the rows. Entering play or
     * level select stops track 0; level select also reloads maxLevel and the cursor. Entering the
     * logo or title resets fadeStep, and entering play ends intro mode.
     */
    public final void setState(int newState) {
        if (newState == 1 && soundPlayer.players[0] != null && soundPlayer.players[0].getState() != Player.STARTED && save.settings[0] != 0) {
            soundPlayer.play(0);
        }
        if (newState == 2 || newState == 110) {
            soundPlayer.stop(0);
        }
        state = newState;
        if (state == 110) {
            maxLevel = save.settings[2];
            levelCursor = 0;
        }
        if (newState == 1) {
            releaseImages();
            resetMenu();
            restartRequested = false;
        }
        if (state == 115 || state == 112) {
            fadeStep = 0;
        }
        if (state == 2) {
            dialogStep = -1;
        }
    }

    /**
     * Called when the canvas is hidden. During play it abandons the level and returns to the main
     * menu with music.
     */
    public final void hideNotify() {
        if (state == 2) {
            setState(1);
            if (save.settings[0] != 0) {
                soundPlayer.play(0);
            }
            menuIndex = 0;
        }
    }
}
