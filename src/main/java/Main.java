/*
 * Runs a 176x208 MIDP game in which a plane flies through gates and past stars in an M3G world,
 * and supplies the menus, HUD, fonts, audio, input and saved scores that GameFlow drives. The
 * constructor sets up the display, reads the level tables and splash logos, and hands itself to
 * GameFlow. startApp then resumes the game, which starts a loop thread that repaints about every
 * 60 ms, while a second thread loads fonts, outfits, audio, records and strings behind the splash.
 * Each paint goes through renderFrame, which advances GameFlow, clears released keys and has
 * GameFlow render by calling back into the draw methods here. Drawing uses a clip stack: each
 * clipTo or applyRect pushes a translated, clipped rectangle that a popClip must match, and the
 * shared 30000-byte buffer is overwritten by every resource read and record save.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.World;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as its own Runnable for three thread slots (background, loading, main loop), which run()
 * tells apart by looking up the current thread, and as the listener for every started audio
 * Player.
 */
public class Main extends MIDlet implements PlayerListener, Runnable {
    protected static final int WIDTH = 176;
    protected static final int HEIGHT = 208;
    protected static final int CLIP_FULL_W = 176;
    protected static final int CLIP_FULL_H = HEIGHT;
    /**
     * The Displayable made current by startApp; it also maps raw key codes to game actions and is
     * asked to repaint through render().
     */
    protected Context context;
    protected Display display;
    static Main instance;
    /**
     * Target of the 2D helpers; setGraphics resets the clip stack, so it must be called before any
     * clipTo in a frame.
     */
    protected Graphics graphics;
    /**
     * Width and height of the innermost clip; panels, arrows and aligned text use them as local
     * bounds, and popClip restores the enclosing values.
     */
    protected int clipW;
    protected int clipH;
    // Each pushed clip stores x, y, offsetX, offsetY, width and height
    private int[] clipStack = new int[72];
    /**
     * Index of the next free slot in clipStack; resetClip leaves it at 2 because slots 0 and 1
     * hold the full-screen size that the outermost popClip restores.
     */
    private int stackTop;
    /**
     * Sum of the origins of all pushed rects, without their extra dx/dy shifts; applyRect
     * subtracts it so nested rects can be given in absolute screen coordinates.
     */
    private int offsetX;
    private int offsetY;
    private long[] keyTimes = new long[10];
    private String title = "";
    private boolean soundOn = true;
    private boolean musicOn = true;
    private boolean sfxOn = true;
    /**
     * Bit 0x02 of playerStates marks a looping track; bit 0x01 marks a music track (see
     * isMusicTrack).
     */
    private static final int STATE_LOOPING = 2;
    private final byte[] playerStates = new byte[2];
    private final Object[] players = new Object[2];
    private final int[] playerFlags = new int[2];
    /**
     * Track number of the Player now attached, or -1; currentPlayer is that Player, or null when
     * sound is off or nothing plays.
     */
    private int currentTrack = -1;
    private Object currentPlayer;
    /**
     * Looping track to restart once audio is reloaded after a pause; -1 when none.
     */
    private int pendingTrack = -1;
    private boolean audioLoaded;
    /**
     * While true, playTrack does not start anything and only records a looping track in
     * pendingTrack; flushTrack sets it and reloadTrack clears it.
     */
    private boolean deferred;
    /**
     * Player volume on the 0 to 100 scale of VolumeControl; the options menu sets it in steps of
     * 20.
     */
    private int volume = 100;
    private int spareIndex = -1;
    private Object spare = null;
    /**
     * Text table indexed by string id as stored in the strings resource; ids without an entry stay
     * null.
     */
    private final String[] strings = new String[83];
    private final int[] stringFlags = new int[83];
    private String resourcePath;
    protected static final int[] EMPTY_INTS = {};
    private static Random random = new Random();
    /**
     * Shared scratch space for whole resource files, single images and the saved record; every
     * readResource, loadImage, readImage, loadRecords and saveRecords overwrites it, so a caller
     * must use the bytes before the next such call.
     */
    protected final byte[] buffer = new byte[30000];
    private byte[] scratch;
    /**
     * Per-outfit record: byte 0 anchor, 1 frame delay, 2 and 3 x/y offset, 4 and 5 frame
     * width/height (0 means the whole image), 6 frame count, then 4 bytes per explicit frame
     * (frame index, transform, x offset, y offset).
     */
    private byte[][] outfitData = new byte[51][];
    private Object[] outfitImages = new Object[51];
    private int outfitIndex;
    /**
     * Raw font records read from /fonts; byte 0 selects system (0), image (1) or other fonts, and
     * the meaning of the rest depends on that type.
     */
    private static byte[][] fontData = new byte[5][];
    private static Font[] fonts = new Font[5];
    /**
     * Hex value being typed after '*' for onCommand; -1 when no code entry is in progress.
     */
    private int codeInput = -1;
    /**
     * keyDownBits holds one bit per game action; keyPosBits and keyNegBits hold one bit per raw
     * key code 0..63 and -1..-63. The *Edges fields collect releases that clearKeyEdges applies
     * after a frame, so a key tapped between frames still reads as down for one update.
     */
    private long keyDownBits;
    private long keyDownEdges;
    private long keyPosBits;
    private long keyNegBits;
    private long keyPosEdges;
    private long keyNegEdges;
    /**
     * Raw code of the key currently held, 0 after a release; handleNameKey uses it with
     * lastKeyTime to see each press once.
     */
    private int lastKey;
    private long lastKeyTime;
    int[] savedX = new int[6];
    int[] savedY = new int[6];
    int spareCount = 0;
    /**
     * Tables from /tables stored row-major; levelWidths holds the column count of each table.
     */
    private static int[][] levelTable;
    private static int[] levelWidths;
    /**
     * Time source for play; resetLevel and resetAll drop it and buildWorld creates a new one, so
     * updatePlaying must not run between those calls.
     */
    protected Stopwatch stopwatch = new Stopwatch(GameFlow.getClock());
    private static final int[] EMPTY_INTS2 = {};
    /**
     * Six text pagers set up by initPagers; column 8 of table 0 picks which one the current
     * GameFlow state uses.
     */
    private final TextPager[] textPagers = new TextPager[6];
    private static final byte[] blank1 = toBytes("");
    private static final byte[] blank2 = toBytes("");
    private static final byte[] blank3 = toBytes("");
    private static final byte[] chunkEnd = toBytes("IEND");
    private static final byte[] blank4 = toBytes("");
    private static final byte[] chunkBuffer = new byte[196];
    private static int loadIndex;
    /**
     * Slot 0 background task, 1 loading, 2 main loop; a thread keeps running its task only while
     * its slot still refers to it.
     */
    private Thread[] threads = new Thread[3];
    /**
     * Splash logos; each is drawn once and then set to null, which drawSplashLogo uses as the sign
     * that it is on screen.
     */
    private Image[] logos;
    private int logoIndex;
    private int logoTime;
    /**
     * Set by the loading thread and read while painting, so it is volatile; false means the plain
     * white splash is still showing.
     */
    private volatile boolean splashDone;
    /**
     * Progress pair filled while outfits load: total image count at index 0, images done at index
     * 1.
     */
    private int[] outfitHeader = new int[2];
    /**
     * 0 before the first startApp, 1 running, 2 paused; the pause overlay is drawn whenever it is
     * 2.
     */
    private int appState = 0;
    boolean unusedFlag = false;
    private int spareInt = 0;
    /**
     * Multi-tap letters per digit key, indexed by digit; the last character of each entry is the
     * digit itself.
     */
    private static final String[] keyLabels;
    /**
     * Name entry state: lastDigit is the key being multi-tapped (-1 none), digitIndex its position
     * in keyLabels, digitTime when it was last pressed.
     */
    private int lastDigit;
    private int digitIndex;
    private int digitTime;
    String typedName = "";
    private int lastKeyCode;
    /**
     * The cursor in the name field blinks only once blinkArmed is set, 1000 ms after the last
     * digit; blinkStart is the phase origin.
     */
    private boolean blinkArmed;
    private int blinkStart;
    private int lastKeyTick;
    /**
     * State of the generator behind nextRandom, shared by all callers.
     */
    private static long seed;
    private World world;
    private Plane plane;
    private Camera camera;
    private Scene scene;
    private Light keyLight;
    private Light fillLight;
    boolean timerPaused;
    /**
     * Four gate or star actors that updateActors checks each frame and hands back to the scene
     * once inactive.
     */
    private Collision[] collisions = null;
    /**
     * Two cloud sprites that updateDecor swaps ahead of the plane; both slots are null when the
     * stage has no clouds.
     */
    private Sprite3D[] sprites = null;
    private Appearance spriteAppearance;
    private Appearance polyAppearance;
    private Image2D gate0Image;
    private Image2D gate0PassedImage;
    private Image2D gate1Image;
    private Image2D gate1PassedImage;
    private Image2D gate2Image;
    private Image2D gate2PassedImage;
    private Image2D gate3Image;
    private Image2D gate3PassedImage;
    private Image2D gate4Image;
    private Image2D gate4PassedImage;
    private Image2D starImage;
    private Image2D starCaughtImage;
    /**
     * Highest stage reached, saved with the records; stages above it are shown as locked.
     */
    private short level;
    private int score;
    private int bonusPoints;
    private short lives;
    /**
     * Set by a typed code; while set, hits and clipped gates cost no lives.
     */
    private boolean cheatEnabled = false;
    private int spareA;
    private int spareB;
    /**
     * Stage picked in the level list, or -1 for a new game from stage 0; high score table is
     * levelIndex + 1.
     */
    private int levelIndex;
    /**
     * Stopwatch time of the last frame that was processed; 0 forces a full first delta after a
     * reset.
     */
    private long lastFrameTime;
    boolean newGame;
    long frameDelta;
    boolean normalControls;
    /**
     * Volume step 1 to 5, turned into volume as step * 20; sound off is a separate flag.
     */
    int volumeStep;
    /**
     * Message shown in play: 1 turn bonus, 2 pickup, 3 hit, 4 star caught, 0 none; eventUntil is
     * the stopwatch time it ends.
     */
    int eventType;
    long eventUntil;
    private int comboCount;
    private int starStreak;
    /**
     * sideIndex alternates 0/1 between the two cloud sprites; nextY is the depth at which the next
     * swap happens.
     */
    private short sideIndex;
    private float nextY;
    /**
     * Eight tables of five entries each, best first; table t starts at index t * 5.
     */
    final int[] highScores = new int[40];
    final String[] highNames = new String[40];
    private boolean drawingTitle;
    /**
     * Set by loadTitle and cleared by the first frame update; while set, drawGame draws no game
     * layers.
     */
    boolean titleFresh;
    private int titleFrames;
    private int bgOffset;
    private Image titleImage;

    static {
        chunkBuffer[0] = 80;
        chunkBuffer[1] = 76;
        chunkBuffer[2] = 84;
        chunkBuffer[3] = 69;
        loadIndex = 1;
        // Index of each label is its digit key, so keyLabels[2] is "ABC2".
        keyLabels = new String[]{" 0", ".1-", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        seed = 5555555L;
    }

    /**
     * Order matters: the display and Context must exist before anything draws, and the tables and
     * logos are read before GameFlow.init receives this instance.
     */
    public Main() {
        initDisplay();
        onInit();
        loadTables();
        onConstruct();
        onCreated();
        loadLogo();
    }

    /**
     * Saves state through destroyApp before telling the platform the MIDlet is gone.
     */
    final void quit() {
        self().destroyApp(true);
        notifyDestroyed();
    }

    final void initDisplay() {
        Main main = self();
        display = Display.getDisplay(this);
        context = new Context(main);
    }

    final Main self() {
        return this;
    }

    /**
     * Each frame's Graphics starts with an empty clip stack, so nested clips from a previous frame
     * cannot leak into it.
     */
    public final void setGraphics(Graphics graphics) {
        this.graphics = graphics;
        resetClip();
    }

    public final void clearGraphics() {
        graphics = null;
    }

    /**
     * Returns the innermost pushed rect as packed x, y, width, height in the parent's coordinates,
     * or the full screen when nothing is pushed (stackTop below 6).
     */
    final long getClipBounds() {
        int top = stackTop;
        if (top < 6) {
            return packRect(0, 0, CLIP_FULL_W, CLIP_FULL_H);
        }
        return packRect(clipStack[top - 6], clipStack[top - 5], clipStack[top - 2], clipStack[top - 1]);
    }

    /**
     * Pushes an absolute rect with no extra shift; the caller must call popClip afterwards.
     */
    final void clipTo(long rect) {
        applyRect(rect, 0, 0);
    }

    /**
     * Converts the absolute rect to local coordinates by subtracting offsetX/offsetY, then
     * translates by that plus dx/dy. Example: with an outer clip at x 10, a rect at x 14 and dx 0
     * translates by 4 and raises offsetX to 14; with dy 13 the drawing moves 13 pixels down while
     * children still use unshifted absolute rects, which is how list rows reuse one layout.
     */
    final void applyRect(long rect, int dx, int dy) {
        int height = (int) rect & 0xFFFF;
        int width = (int) (rect >> 16) & 0xFFFF;
        int y = ((int) (rect >> 32) & 0xFFFF) - offsetY;
        int x = ((int) (rect >> 48) & 0xFFFF) - offsetX;
        pushClip(x + dx, y + dy, width, height, x, y);
    }

    /**
     * Unwinds the six values pushClip stored: skips width/height, reads the offsets and
     * translation, undoes them, and restores the clip size from the entry below, which for the
     * outermost pop is the full-screen pair written by resetClip.
     */
    final void popClip() {
        stackTop -= 2;
        int popOffsetY = clipStack[--stackTop];
        int popOffsetX = clipStack[--stackTop];
        int translateY = clipStack[--stackTop];
        int translateX = clipStack[--stackTop];
        int height = clipH = clipStack[stackTop - 1];
        int width = clipW = clipStack[stackTop - 2];
        graphics.translate(-translateX, -translateY);
        graphics.setClip(0, 0, width, height);
        offsetX -= popOffsetX;
        offsetY -= popOffsetY;
    }

    final void fillBackground(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, clipW, clipH);
    }

    /**
     * Places text at a corner, edge midpoint or baseline of the current clip from the LCDUI anchor
     * bits (RIGHT 8, HCENTER 1, BOTTOM 32, VCENTER 2, BASELINE 64) and passes the same anchor on,
     * returning the drawn width or 0 for null text.
     */
    final int drawAligned(int font, String s, int anchor) {
        if (s == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        Main main = self();
        if ((anchor & 0x08) != 0) {
            x += clipW;
        } else if ((anchor & 0x01) != 0) {
            x += clipW / 2;
        }
        if ((anchor & 0x20) != 0) {
            y += clipH;
        } else if ((anchor & 0x02) != 0) {
            y += clipH / 2;
        } else if ((anchor & 0x40) != 0) {
            y += main.getBaseline(font);
        }
        return main.drawStringAt(font, s, x, y, anchor);
    }

    /**
     * Stores x, y, dx, dy, width, height in that order, which is the exact layout popClip and
     * getClipBounds read back; the graphics translation accumulates, so each push must be popped
     * in reverse order.
     */
    private final void pushClip(int x, int y, int clipW, int clipH, int dx, int dy) {
        clipStack[stackTop++] = x;
        clipStack[stackTop++] = y;
        clipStack[stackTop++] = dx;
        clipStack[stackTop++] = dy;
        clipStack[stackTop++] = clipW;
        this.clipW = clipW;
        clipStack[stackTop++] = clipH;
        this.clipH = clipH;
        graphics.translate(x, y);
        graphics.setClip(0, 0, clipW, clipH);
        offsetX += dx;
        offsetY += dy;
    }

    // Packs x, y, width and height into 16 bits each
    static final long packRect(int x, int y, int width, int height) {
        // The width term is shifted as an int, so width must stay below 32768 or its sign bit
        // spreads into the x and y fields.
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    /**
     * Each field is masked with 0xFFFF, so values come back unsigned and a negative coordinate
     * does not survive a pack and unpack.
     */
    static final int unpackX(long rect) {
        return (int) (rect >> 48) & 0xFFFF;
    }

    static final int unpackY(long rect) {
        return (int) (rect >> 32) & 0xFFFF;
    }

    static final int unpackWidth(long rect) {
        return (int) (rect >> 16) & 0xFFFF;
    }

    static final int unpackHeight(long rect) {
        return (int) rect & 0xFFFF;
    }

    /**
     * Slots 0 and 1 hold the full-screen size only so that popping the outermost clip can restore
     * clipW and clipH.
     */
    private final void resetClip() {
        stackTop = 0;
        offsetX = 0;
        offsetY = 0;
        clipStack[stackTop++] = CLIP_FULL_W;
        clipW = CLIP_FULL_W;
        clipStack[stackTop++] = CLIP_FULL_H;
        clipH = CLIP_FULL_H;
    }

    /**
     * Reads /audio: a count byte, then per track a presence flag, a loop flag, a flags byte and a
     * source byte, where source -1 is followed by a length-prefixed MIDI file and any other value
     * shares the Player of that earlier track. Any exception ends the reading silently;
     * audioLoaded is set either way.
     */
    public final void loadAudio() {
        try {
            InputStream in = getClass().getResourceAsStream("/audio");
            if (in == null) {
                return;
            }
            DataInputStream stream = new DataInputStream(in);
            int count = stream.readUnsignedByte();
            for (int i = 0; i < count; i++) {
                if (stream.readBoolean()) {
                    boolean looping = stream.readBoolean();
                    int flags = stream.readUnsignedByte();
                    // The looping flag is folded into bit 0x02 next to the stored flags, so
                    // isLooping and isMusicTrack both read playerStates.
                    playerStates[i] = (byte) (flags | (looping ? STATE_LOOPING : 0));
                    byte source = stream.readByte();
                    if (source == -1) {
                        int length = stream.readUnsignedShort();
                        // On a reload only slots emptied by flushTrack get a new Player; data for
                        // slots still filled is skipped to keep the stream in step.
                        if (players[i] == null) {
                            players[i] = createPlayer(i, stream, length);
                        } else {
                            stream.skipBytes(length);
                        }
                    } else {
                        players[i] = players[source];
                    }
                }
            }
            stream.close();
        } catch (Throwable e) {
        }
        audioLoaded = true;
    }

    /**
     * Called on pause: stops and closes the current Player and empties its slot so reloadTrack
     * rebuilds it, and remembers a looping track in pendingTrack for restart. Before any audio has
     * loaded it only sets deferred.
     */
    public final void flushTrack() {
        if (!audioLoaded && currentTrack == -1) {
            deferred = true;
            return;
        }
        int track = currentTrack;
        Object player = currentPlayer;
        stopAll();
        releasePlayer(track, player);
        if (track != -1 && isLooping(track)) {
            pendingTrack = track;
        }
        deferred = true;
    }

    /**
     * Undoes flushTrack: flushes first if needed, reloads missing players from /audio, then
     * replays the remembered looping track. If audio never loaded it just clears deferred.
     */
    public final void reloadTrack() {
        if (!audioLoaded) {
            deferred = false;
            return;
        }
        if (!deferred) {
            flushTrack();
        }
        reloadAudio();
        deferred = false;
        if (pendingTrack != -1) {
            playTrack(pendingTrack);
        }
        pendingTrack = -1;
    }

    /**
     * Called after a sound setting changes or the device becomes available: restarts a looping
     * track that is now allowed to play, or stops the attached Player when its kind of sound is
     * now off. One-shot tracks are not restarted.
     */
    public final void resumeTrack() {
        if (currentTrack == -1) {
            return;
        }
        if (isPlayable(currentTrack)) {
            if (isLooping(currentTrack)) {
                int track = currentTrack;
                stopAll();
                playTrack(track);
            }
        } else if (currentPlayer != null) {
            stopPlayer(currentPlayer);
            detachPlayer(currentPlayer);
            currentPlayer = null;
        }
    }

    /**
     * Also clears pendingTrack, so a stop during a pause cancels the replay that reloadTrack would
     * do.
     */
    public final void stopAll() {
        if (currentPlayer != null) {
            stopPlayer(currentPlayer);
            detachPlayer(currentPlayer);
            currentPlayer = null;
        }
        pendingTrack = -1;
        currentTrack = -1;
    }

    /**
     * Skips tracks whose Player failed to load and music already playing; otherwise stops the
     * current sound and starts the track from the start. If the kind of sound is off, currentTrack
     * is still set so resumeTrack can start it when sound is turned on.
     */
    public final void playTrack(int track) {
        if (getPlayerObject(track) == null) {
            return;
        }
        if (isTrackActive(track) && isMusicTrack(track)) {
            return;
        }
        stopAll();
        if (deferred) {
            if (isLooping(track)) {
                pendingTrack = track;
            }
            return;
        }
        currentTrack = track;
        if (!isPlayable(track)) {
            return;
        }
        currentPlayer = startPlayer(track);
    }

    /**
     * A looping track counts as active whenever its Player is attached; a one-shot track only
     * while the Player reports STARTED.
     */
    private final boolean isTrackActive(int track) {
        if (currentTrack == track && currentPlayer != null) {
            if (isLooping(track)) {
                return true;
            }
            if (isStarted(currentPlayer)) {
                return true;
            }
        }
        return false;
    }

    final Object getPlayerObject(int track) {
        return players[track];
    }

    final boolean isMusicTrack(int track) {
        return (playerStates[track] & 0x01) == 0x01;
    }

    final boolean isLooping(int track) {
        return (playerStates[track] & STATE_LOOPING) != 0;
    }

    final void clearPlayer(int track) {
        players[track] = null;
    }

    /**
     * Master sound flag first, then the music or effects flag chosen by bit 0x01 of the track
     * state.
     */
    boolean isPlayable(int track) {
        if (!soundOn) {
            return false;
        }
        if (isMusicTrack(track)) {
            return musicOn;
        }
        return sfxOn;
    }

    /**
     * Only a real change calls resumeTrack, so repeated calls with the same value do not restart
     * music.
     */
    final void setSoundOn(boolean on) {
        if (on != soundOn) {
            soundOn = on;
            resumeTrack();
        }
    }

    /**
     * Stores the level for later players and applies it to the current Player if it has a
     * VolumeControl.
     */
    final void setVolume(int level) {
        volume = level;
        if (currentPlayer == null) {
            return;
        }
        Control control = ((Player) currentPlayer).getControl("VolumeControl");
        if (control != null) {
            ((VolumeControl) control).setLevel(volume);
        }
    }

    final int getVolume() {
        return volume;
    }

    final boolean isSoundOn() {
        return soundOn;
    }

    public final void initAudio() {
        loadAudio();
    }

    /**
     * Builds a MIDI Player from the next length bytes and prefetches it; returns null on any
     * failure, which playTrack treats as a track that cannot play.
     */
    public final Object createPlayer(int track, DataInputStream stream, int length) {
        try {
            byte[] data = new byte[length];
            readFully(stream, data, 0, length);
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            setLoop(player, isLooping(track));
            return player;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Attach rewinds the Player and applies the volume before start; start failures are ignored
     * and the Player is still returned.
     */
    public final Object startPlayer(int track) {
        Player player = attachPlayer(track);
        if (player != null) {
            try {
                player.start();
            } catch (Throwable e) {
            }
        }
        return player;
    }

    public final void stopPlayer(Object o) {
        Player player = (Player) o;
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }

    public final void detachPlayer(Object o) {
        ((Player) o).removePlayerListener(this);
    }

    /**
     * Empties the track's slot before closing, so loadAudio creates a fresh Player for it next
     * time.
     */
    public final void releasePlayer(int track, Object o) {
        if (track != -1) {
            clearPlayer(track);
        }
        if (o != null) {
            try {
                ((Player) o).close();
            } catch (Exception e) {
            }
        }
    }

    public final void reloadAudio() {
        loadAudio();
    }

    public final boolean isStarted(Object o) {
        return ((Player) o).getState() == Player.STARTED;
    }

    /**
     * Only the deviceAvailable event is handled, restarting a looping track after another
     * application released the audio device.
     */
    public final void playerUpdate(Player player, String s, Object o) {
        if ("deviceAvailable".equals(s)) {
            resumeTrack();
        }
    }

    /**
     * Registers this as listener, rewinds to time 0 and sets the stored volume; stopAll removes
     * the listener again through detachPlayer.
     */
    private final Player attachPlayer(int track) {
        Player player = null;
        try {
            player = (Player) getPlayerObject(track);
            player.addPlayerListener(this);
            player.setMediaTime(0L);
            Control control = player.getControl("VolumeControl");
            if (control != null) {
                ((VolumeControl) control).setLevel(getVolume());
            }
        } catch (Throwable e) {
        }
        return player;
    }

    /**
     * A loop count of -1 repeats without end; prefetching here lets later starts begin without
     * loading delay.
     */
    private final void setLoop(Player player, boolean loop) {
        player.setLoopCount(loop ? -1 : 1);
        try {
            player.prefetch();
        } catch (Throwable e) {
        }
    }

    final String getString(int id) {
        return strings[id];
    }

    /**
     * Reads from a second block of ids that starts 6 entries later.
     */
    final String getStringAlt(int id) {
        return strings[6 + id];
    }

    /**
     * The resource path is '/' plus getAppName, giving /strings.
     */
    final void loadStrings(int[] progress) {
        resourcePath = new StringBuffer().append('/').append(getAppName()).toString();
        readStrings(progress);
    }

    /**
     * Format: three header bytes, a string count, then for each string its id, a size and the
     * string in DataInput UTF form. An IOException leaves the strings read so far in place.
     */
    private final void readStrings(int[] progress) {
        try {
            int offset = 0;
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourcePath));
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            stream.readUnsignedByte();
            offset += 3;
            int count = stream.readUnsignedShort();
            offset += 2;
            for (int i = 0; i < count; i++) {
                int id = stream.readUnsignedShort();
                offset += 2;
                int size = stream.readUnsignedShort();
                offset += 2;
                strings[id] = stream.readUTF();
                offset += size;
            }
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Fills lineStarts with the start index of each wrapped line and returns the line count; each
     * line ends at the index wordEnd returns and the next starts one character later, so the break
     * character itself is dropped.
     */
    final int splitWords(char[] text, int length, int maxWidth, short[] lineStarts, int font, int linesPerPage, boolean skipBreaks) {
        int lines = 0;
        int end;
        for (int start = 0; start < length; start = end + 1) {
            lineStarts[lines++] = (short) start;
            end = wordEnd(text, length, start, maxWidth, font);
            // On the first line of each page (lines % linesPerPage == 1) with skipBreaks set, runs
            // of '|' forced breaks are stepped over without counting new lines, so a page does not
            // open with blank lines.
            if (skipBreaks && lines % linesPerPage == 1) {
                for (; end == start && text[start] == '|'; start++, end = wordEnd(text, length, start, maxWidth, font)) {
                }
            }
        }
        return lines;
    }

    /**
     * Returns the index where the line from start must end: at a '|', at the last allowed break
     * once the width reaches maxWidth, or before the overflowing character when there was no
     * break. Example with 6-pixel characters and maxWidth 20 on "ab cd": a 6, b 12, space marks
     * break 2 at width 18, c reaches 24, so it returns 2 and the next line starts at 3.
     */
    final int wordEnd(char[] text, int length, int start, int maxWidth, int font) {
        int breakAt = -1;
        int width = 0;
        int hyphenWidth = charAdvance(font, '-');
        for (int pos = start; pos < length; pos++) {
            char ch = text[pos];
            // A '§' at the very start of a line is skipped and takes no width.
            if (pos > start || ch != '\u00a7') {
                if (ch == '|') {
                    return pos;
                } else if (ch == '_') {
                    if (width + hyphenWidth <= maxWidth) {
                        breakAt = pos;
                    }
                } else {
                    if (ch == ' ' || ch == '-') {
                        if (pos < length - 1) {
                            char next = text[pos + 1];
                            // A space or hyphen before ':', '?' or '!' is not a break point, so
                            // such punctuation stays on the line with the preceding word.
                            if (next != ':' && next != '?' && next != '!') {
                                breakAt = pos;
                            }
                        } else {
                            breakAt = pos;
                        }
                    }
                    width += charAdvance(font, ch);
                }
                if (width >= maxWidth) {
                    if (breakAt < start) {
                        // With no break point on the line, it breaks just before the character
                        // that overflowed, but never before start, so each line holds at least one
                        // character.
                        return max(pos - 1, start);
                    }
                    return breakAt;
                }
            }
        }
        // Running out of text returns the array length rather than length; splitWords stops on
        // either.
        return text.length;
    }

    /**
     * Maps the bits of getDirectionBits (1 up, 2 right, 4 down, 8 left) to +1 for right, -1 for
     * left, 0 otherwise.
     */
    static final int turnRate(int steer) {
        return ((steer & 0x02) == 0 ? 0 : 1) + ((steer & 0x08) == 0 ? 0 : -1);
    }

    /**
     * Same bits as turnRate: +1 for down, -1 for up.
     */
    static final int lateralRate(int steer) {
        return ((steer & 0x04) == 0 ? 0 : 1) + ((steer & 0x01) == 0 ? 0 : -1);
    }

    static final int max(int a, int b) {
        return a > b ? a : b;
    }

    static final int min(int a, int b) {
        return a < b ? a : b;
    }

    /**
     * Keeps the low 8 bits of each char, so only text in the 0 to 255 range is kept exactly.
     */
    static final byte[] toBytes(String s) {
        byte[] data = new byte[s.length()];
        for (int i = 0; i < s.length(); i++) {
            data[i] = (byte) (0xFF & s.charAt(i));
        }
        return data;
    }

    /**
     * Returns the field at the given index between separators, or null when there are fewer
     * fields. Example: splitField("a,b,c", 1, ',') finds "a" ending at 1, drops index to 0, and
     * returns "b" from 2 to 3; text with no separator returns itself for index 0.
     */
    static final String splitField(String s, int index, char separator) {
        int length = s.length();
        int end;
        for (int start = 0; start < length - 1; start = end + 1) {
            end = s.indexOf(separator, start);
            if (end == -1) {
                end = length;
            }
            if (index == 0) {
                return s.substring(start, end);
            }
            index--;
        }
        return null;
    }

    /**
     * Decodes from the shared buffer, so the resource must fit in 30000 bytes.
     */
    final Image loadImage(String path) {
        int length = readResource(path);
        return decodeImage(buffer, length);
    }

    /**
     * Reads a 16-bit length and that many image bytes into the shared buffer, then decodes them.
     */
    final Image readImage(DataInputStream stream) throws IOException {
        int length = stream.readUnsignedShort();
        readFully(stream, buffer, 0, length);
        return decodeImage(buffer, length);
    }

    final int readFully(DataInputStream stream, byte[] data, int offset, int length) throws IOException {
        stream.readFully(data, offset, length);
        return length;
    }

    /**
     * Reads until the stream ends or the buffer is full; an IOException returns the bytes read so
     * far.
     */
    final int readResource(String path) {
        int length = 0;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            int read;
            while ((read = stream.read(buffer, length, buffer.length - length)) > 0) {
                length += read;
            }
            stream.close();
        } catch (IOException e) {
        }
        return length;
    }

    /**
     * Progress, when not null, is updated while images decode so a loading screen can show how
     * many are done.
     */
    final void loadResource(String path, int[] progress) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            readOutfitStream(stream, progress);
            stream.close();
        } catch (IOException e) {
        }
    }

    /**
     * Layout after three header bytes: palettes, images, then outfit entries that each point at
     * one of the images.
     */
    private final void readOutfitStream(DataInputStream stream, int[] progress) throws IOException {
        stream.readUnsignedByte();
        stream.readUnsignedByte();
        stream.readUnsignedByte();
        byte[][] palettes = readOutfitData(stream);
        Object[] images = readOutfitImages(stream, palettes, progress);
        int count = stream.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            readOutfitEntry(stream, palettes, images);
        }
    }

    /**
     * Each entry: outfit id, byte count, the outfit bytes, one unread byte, then the index of its
     * image.
     */
    private final void readOutfitEntry(DataInputStream stream, byte[][] palettes, Object[] images) throws IOException {
        int id = stream.readUnsignedShort();
        int size = stream.readUnsignedShort();
        byte[] data = new byte[size];
        readFully(stream, data, 0, size);
        stream.readUnsignedByte();
        Object image = images[stream.readUnsignedShort()];
        self().setOutfit(id, image, data);
    }

    /**
     * Each palette is a color count followed by three bytes per color; they are read to keep the
     * stream in step and passed along.
     */
    private byte[][] readOutfitData(DataInputStream stream) throws IOException {
        int count = stream.readUnsignedShort();
        byte[][] palettes = new byte[count][];
        for (int i = 0; i < count; i++) {
            int colors = stream.readUnsignedShort();
            byte[] palette = new byte[colors * 3];
            readFully(stream, palette, 0, colors * 3);
            palettes[i] = palette;
        }
        return palettes;
    }

    /**
     * Each image is one unread byte followed by a length-prefixed image; progress[0] is set to the
     * total first and progress[1] rises as each decodes.
     */
    private Object[] readOutfitImages(DataInputStream stream, byte[][] palettes, int[] progress) throws IOException {
        int count = stream.readUnsignedShort();
        if (progress != null) {
            progress[0] = count;
            progress[1] = 0;
        }
        Object[] images = new Object[count];
        for (int i = 0; i < images.length; i++) {
            stream.readUnsignedByte();
            images[i] = readImage(stream);
            if (progress != null) {
                progress[1]++;
            }
        }
        scratch = null;
        return images;
    }

    static final int imageWidth(Object o) {
        return ((Image) o).getWidth();
    }

    static final int imageHeight(Object o) {
        return ((Image) o).getHeight();
    }

    final void loadOutfits(int[] progress) {
        loadResource("outfits", progress);
    }

    /**
     * Byte 6 of the record is replaced with the computed frame count, which drawOutfitFrame
     * divides by.
     */
    final void setOutfit(int id, Object image, byte[] data) {
        data[6] = (byte) outfitFrames(data, image);
        outfitData[id] = data;
        outfitImages[id] = image;
    }

    final void drawOutfit(Graphics graphics, int id, int x, int y) {
        drawOutfitAt(graphics, id, x, y, outfitIndex);
    }

    /**
     * The time argument chooses the animation frame; drawOutfit passes outfitIndex and image fonts
     * pass a glyph number.
     */
    final void drawOutfitAt(Graphics graphics, int id, int x, int y, int time) {
        drawOutfitFrame(graphics, outfitData[id], outfitImages[id], x, y, time);
    }

    /**
     * Picks the frame from time and the delay, applies the anchor against the frame size, then
     * draws either the whole image or one cell of the sprite sheet with its transform.
     */
    private final void drawOutfitFrame(Graphics graphics, byte[] data, Object image, int baseX, int baseY, int time) {
        int x = baseX + data[2];
        int y = baseY + data[3];
        int frameW = data[4] & 0xFF;
        int frameH = data[5] & 0xFF;
        byte anchor = data[0];
        int frameCount = data[6] & 0xFF;
        byte speed = data[1];
        int delay;
        // A delay byte with the high bit set counts in tens. Example: 0x85 gives 50, so time 120
        // shows frame 120 / 50 = 2, modulo the frame count.
        if ((speed & 0x80) != 0) {
            delay = (speed & 0x7F) * 10;
        } else {
            delay = speed & 0x7F;
        }
        // A delay of 0 always shows frame 0; with delay 1 the time value is the frame number
        // itself.
        int frame = delay > 0 ? time / delay % frameCount : 0;
        byte transform = 0;
        // Records longer than 7 bytes list their frames explicitly: the chosen entry gives the
        // sheet cell, transform and an extra offset.
        if (data.length != 7) {
            int entry = 7 + frame * 4;
            transform = data[1 + entry];
            x += data[2 + entry];
            y += data[3 + entry];
            frame = data[0 + entry];
        }
        // A frame width of 0 draws the whole image with the stored anchor; otherwise the anchor is
        // applied here and the cell is drawn from its top-left corner.
        if (frameW == 0) {
            drawImageAt(graphics, pickFrame(image, frame), x, y, anchor, transform);
        } else {
            if ((anchor & 8) > 0) {
                x -= frameW;
            } else if ((anchor & 1) > 0) {
                x -= frameW / 2;
            }
            if ((anchor & 32) > 0) {
                y -= frameH;
            } else if ((anchor & 2) > 0) {
                y -= frameH / 2;
            }
            // Odd transform values pass width and height swapped to drawImageRegion.
            if (transform % 2 == 1) {
                drawImageRegion(graphics, x, y, frameH, frameW, pickFrame(image, 0), frame, transform);
            } else {
                drawImageRegion(graphics, x, y, frameW, frameH, pickFrame(image, 0), frame, transform);
            }
        }
    }

    /**
     * Falls back to the image width when the outfit is not cut into frames; outfitHeight does the
     * same for height.
     */
    final int outfitWidth(int id) {
        int width = outfitData[id][4] & 0xFF;
        if (width == 0) {
            return imageWidth(outfitImage(id, 0));
        }
        return width;
    }

    final int outfitHeight(int id) {
        int height = outfitData[id][5] & 0xFF;
        if (height == 0) {
            return imageHeight(outfitImage(id, 0));
        }
        return height;
    }

    final Object outfitImage(int id, int frame) {
        return pickFrame(outfitImages[id], frame);
    }

    /**
     * Every outfit uses a single image, so the frame number does not change which image is
     * returned.
     */
    private final Object pickFrame(Object image, int frame) {
        return image;
    }

    /**
     * Explicit frame lists give (length - 7) / 4 frames; sheets give columns times rows. Example:
     * a 64x32 image with 16x16 frames gives 4 * 2 = 8.
     */
    private final int outfitFrames(byte[] data, Object image) {
        int length = data.length;
        if (length != 7) {
            return (length - 7) / 4;
        }
        int frameW = data[4] & 0xFF;
        int frameH = data[5] & 0xFF;
        if (frameW == 0) {
            return 1;
        }
        Object frame = pickFrame(image, 0);
        return imageWidth(frame) / frameW * (imageHeight(frame) / frameH);
    }

    protected final void initFonts() {
        loadFontData();
        buildFonts();
    }

    final int drawStringAt(int font, String s, int x, int y, int anchor) {
        return drawText(font, graphics, s, x, y, anchor);
    }

    /**
     * Dispatches on byte 0 of the font record: 0 system font, 1 image font, any other value the
     * remaining path.
     */
    final int drawObjectText(int font, Graphics graphics, Object text, int offset, int length, int x, int y, int anchor) {
        int type = fontType(font);
        if (type == 0) {
            return drawPlainFont(font, graphics, text, offset, length, x, y, anchor);
        } else if (type == 1) {
            return drawImageFont(font, graphics, text, offset, length, x, y, anchor);
        } else {
            return drawCustomFont(font, graphics, text, offset, length, x, y, anchor);
        }
    }

    final int drawText(int font, Graphics graphics, String s, int x, int y, int anchor) {
        return drawObjectText(font, graphics, s, 0, s.length(), x, y, anchor);
    }

    /**
     * For the third type, byte 1 selects the rule: 0 defers to the font whose index is in byte 2,
     * 1 gives the fixed advance in byte 5, anything else uses the custom width.
     */
    final int charAdvance(int font, char ch) {
        int type = fontType(font);
        if (type == 0) {
            return plainCharWidth(font, ch);
        } else if (type == 1) {
            return imageCharWidth(font, ch);
        } else {
            byte[] data = fontData[font];
            switch (data[1]) {
            case 0:
                return charAdvance(data[2], ch);
            case 1:
                return data[5];
            default:
                return customCharWidth(font, ch);
            }
        }
    }

    /**
     * Width without trailing space: system fonts add the spacing byte per character and subtract
     * one. Example: three characters measuring 15 with spacing 2 give 15 + 6 - 2 = 19.
     */
    final int textWidth(int font, Object text, int offset, int length) {
        int type = fontType(font);
        if (type == 0) {
            if (length == 0) {
                return 0;
            }
            byte spacing = fontData[font][5];
            int width;
            if (text instanceof String) {
                width = fonts[font].substringWidth((String) text, offset, length) + length * fontData[font][5];
            } else {
                width = fonts[font].charsWidth((char[]) text, offset, length) + length * fontData[font][5];
            }
            return width - spacing;
        } else if (type == 1) {
            return imageTextWidth(font, text, offset, length);
        } else {
            byte[] data = fontData[font];
            switch (data[1]) {
            case 0:
                return textWidth(data[2], text, offset, length);
            case 1:
                return fixedTextWidth(font, text, offset, length);
            default:
                return customTextWidth(font, text, offset, length);
            }
        }
    }

    /**
     * System fonts add the y offset in byte 6 to the font baseline, matching where drawPlainFont
     * draws.
     */
    final int getBaseline(int font) {
        int type = fontType(font);
        if (type == 0) {
            return fonts[font].getBaselinePosition() + fontData[font][6];
        } else if (type == 1) {
            return imageBaseline(font);
        } else {
            byte[] data = fontData[font];
            switch (data[1]) {
            case 0:
                return getBaseline(data[2]);
            default:
                return data[4];
            }
        }
    }

    final int getFontHeight(int font) {
        int type = fontType(font);
        if (type == 0) {
            return fonts[font].getHeight();
        } else if (type == 1) {
            return imageFontHeight(font);
        } else {
            byte[] data = fontData[font];
            switch (data[1]) {
            case 0:
                return getFontHeight(data[2]);
            default:
                return data[3];
            }
        }
    }

    /**
     * Colors from bytes 2 to 4 (RGB), y offset from byte 6, extra spacing from byte 5; returns the
     * drawn width.
     */
    private final int drawPlainFont(int font, Graphics graphics, Object text, int offset, int length, int x, int y, int anchor) {
        if (length == 0) {
            return 0;
        }
        byte[] data = fontData[font];
        graphics.setColor((data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF);
        Font face = fonts[font];
        graphics.setFont(face);
        // LCDUI text drawing does not accept VCENTER, so it is swapped for TOP and the text is
        // moved up by half the font height.
        if ((anchor & 0x02) != 0) {
            anchor = anchor ^ 0x02 | 0x10;
            y -= getFontHeight(font) / 2;
        }
        int baseY = y + data[6];
        boolean isString = text instanceof String;
        byte spacing = data[5];
        // With extra spacing each character is drawn on its own, and the returned width drops the
        // spacing after the last one.
        if (spacing != 0) {
            int startX = x;
            for (; length > 0; length--) {
                char ch = isString ? ((String) text).charAt(offset) : ((char[]) text)[offset];
                graphics.drawChar(ch, x, baseY, anchor);
                x += face.charWidth(ch) + spacing;
                offset++;
            }
            return x - startX - spacing;
        }
        if (isString) {
            String s = (String) text;
            graphics.drawSubstring(s, offset, length, x, baseY, anchor);
            return face.substringWidth(s, offset, length);
        } else {
            char[] chars = (char[]) text;
            graphics.drawChars(chars, offset, length, x, baseY, anchor);
            return face.charsWidth(chars, offset, length);
        }
    }

    private final int plainCharWidth(int font, char ch) {
        return fonts[font].charWidth(ch);
    }

    /**
     * Layout of the record: 1 fixed advance, 2 top offset, 3 extra height, 4 baseline, 5 shadow y
     * offset, 6 glyph outfit, 7 shadow flag, 8 shadow outfit, 9 proportional flag, then glyph
     * frames from 10, shadow frames from 233 and advances from 456, each with 223 entries for
     * characters 0x21 to 0xFF.
     */
    private final int drawImageFont(int font, Graphics graphics, Object text, int offset, int length, int x, int y, int anchor) {
        if (length == 0) {
            return 0;
        }
        byte[] data = fontData[font];
        boolean isString = text instanceof String;
        int glyphY = y + data[2];
        byte glyphOutfit = data[6];
        byte shadowOutfit = data[8];
        int hasShadow = data[7] != 0 ? 1 : 0;
        int proportional = data[9] != 0 ? 1 : 0;
        int height = imageFontHeight(font);
        byte advance = data[1];
        byte shadowOffset = data[5];
        // Horizontal and vertical anchors are applied here, because glyphs are drawn one by one as
        // outfit frames.
        if ((anchor & 0x08) > 0) {
            x -= imageTextWidth(font, text, offset, length);
        } else if ((anchor & 0x01) > 0) {
            x -= imageTextWidth(font, text, offset, length) / 2;
        }
        if ((anchor & 0x20) > 0) {
            glyphY -= height;
        } else if ((anchor & 0x02) > 0) {
            glyphY -= height / 2;
        } else if ((anchor & 0x40) > 0) {
            glyphY -= height - data[3];
        }
        int startX = x;
        for (int pos = offset; pos < offset + length; pos++) {
            char ch = isString ? ((String) text).charAt(pos) : ((char[]) text)[pos];
            int glyph = imageGlyph(font, ch);
            if (glyph != -1) {
                // The glyph number is passed as the animation time, so the glyph outfit must use a
                // frame delay of 1 for it to pick that frame.
                drawOutfitAt(graphics, glyphOutfit, x, glyphY, glyph);
                if (hasShadow != 0) {
                    int shadow = shadowGlyph(font, ch);
                    if (shadow != -1) {
                        drawOutfitAt(graphics, shadowOutfit, x, glyphY + shadowOffset, shadow);
                    }
                }
                if (proportional != 0) {
                    x += glyphAdvance(data, ch);
                } else {
                    x += advance;
                }
            } else {
                x += advance;
            }
        }
        if (length == 0) {
            return 0;
        }
        // Replaces the last full advance with the glyph outfit width, so the result ends at the
        // last glyph's right edge.
        return x - startX - (advance - outfitWidth(glyphOutfit));
    }

    /**
     * Characters outside 0x21 to 0xFF use the fixed advance in byte 1.
     */
    private final int glyphAdvance(byte[] data, char ch) {
        if (ch >= 0x21 && ch <= '\u00ff') {
            return data[456 + ch - 0x21];
        } else {
            return data[1];
        }
    }

    /**
     * Returns -1 for characters outside the table, which the draw loop skips.
     */
    private final int imageGlyph(int font, char ch) {
        if (ch >= 0x21 && ch <= '\u00ff') {
            return fontData[font][10 + ch - 0x21];
        } else {
            return -1;
        }
    }

    private final int shadowGlyph(int font, char ch) {
        if (ch >= 0x21 && ch <= '\u00ff') {
            return fontData[font][233 + ch - 0x21];
        } else {
            return -1;
        }
    }

    private final int imageCharWidth(int font, char ch) {
        byte[] data = fontData[font];
        if (data[9] != 0) {
            return glyphAdvance(data, ch);
        } else {
            return outfitWidth(data[6]);
        }
    }

    private final int imageTextWidth(int font, Object text, int offset, int length) {
        byte[] data = fontData[font];
        if (length == 0) {
            return 0;
        }
        if (data[9] != 0) {
            int width = 0;
            if (text instanceof String) {
                String s = (String) text;
                for (int i = length - 1; i >= 0; i--) {
                    width += glyphAdvance(data, s.charAt(offset + i));
                }
            } else {
                char[] chars = (char[]) text;
                for (int i = length - 1; i >= 0; i--) {
                    width += glyphAdvance(data, chars[offset + i]);
                }
            }
            return width;
        } else {
            // Fixed spacing: every character but the last takes the advance and the last takes the
            // glyph width. Example: advance 7, glyph width 6, four characters give 3 * 7 + 6 = 27.
            return (length - 1) * data[1] + outfitWidth(data[6]);
        }
    }

    /**
     * Height is the glyph outfit height plus the top offset and extra height bytes.
     */
    private final int imageFontHeight(int font) {
        byte[] data = fontData[font];
        return outfitHeight(data[6]) + data[2] + data[3];
    }

    private final int imageBaseline(int font) {
        byte[] data = fontData[font];
        return outfitHeight(data[6]) + data[2] + fontData[font][4];
    }

    /**
     * Same rule as fixed image fonts, with the advance in byte 6 and the last character's width in
     * byte 5.
     */
    private final int fixedTextWidth(int font, Object text, int offset, int length) {
        byte[] data = fontData[font];
        if (length == 0) {
            return 0;
        }
        return (length - 1) * data[6] + data[5];
    }

    final int fontType(int font) {
        return fontData[font][0];
    }

    /**
     * Splits one flags byte into the Font.getFont arguments: face bits 0x60, style bits 0x07 and
     * size bits 0x18.
     */
    private final Font fontFromFlags(int flags) {
        return Font.getFont(flags & 0x60, flags & 0x07, flags & 0x18);
    }

    /**
     * Format of /fonts: three header bytes, a count byte, then per font a big-endian 16-bit size
     * and that many bytes.
     */
    private final void loadFontData() {
        readResource("/fonts");
        int pos = 3;
        byte count = buffer[pos++];
        for (int i = 0; i < count; i++) {
            int size = (buffer[pos++] & 0xFF) << 8 | buffer[pos++] & 0xFF;
            fontData[i] = new byte[size];
            System.arraycopy(buffer, pos, fontData[i], 0, size);
            pos += size;
        }
    }

    /**
     * Only system-type records get a Font; the other types draw from outfits and leave their slot
     * null.
     */
    private final void buildFonts() {
        for (int i = 0; i < 5; i++) {
            if (fontType(i) == 0) {
                fonts[i] = fontFromFlags(fontData[i][1]);
            }
        }
    }

    public final int drawCustomFont(int font, Graphics graphics, Object text, int offset, int length, int x, int y, int anchor) {
        return 0;
    }

    public final int customCharWidth(int font, char ch) {
        return 0;
    }

    public final int customTextWidth(int font, Object text, int offset, int length) {
        return 0;
    }

    /**
     * Returns one direction with priority up, down, left, right, using the same bit values as
     * getDirectionBits.
     */
    final int getPressedDirection() {
        if (isKeyPressed(Canvas.UP)) {
            return 1;
        }
        if (isKeyPressed(Canvas.DOWN)) {
            return 4;
        }
        if (isKeyPressed(Canvas.LEFT)) {
            return 8;
        }
        if (isKeyPressed(Canvas.RIGHT)) {
            return 2;
        }
        return 0;
    }

    /**
     * Uses the same priority and sets at most one bit, so diagonals never reach the plane's
     * steering.
     */
    final int getDirectionBits() {
        int bits = 0;
        if (isKeyPressed(Canvas.UP)) {
            bits |= 1;
        } else if (isKeyPressed(Canvas.DOWN)) {
            bits |= 4;
        } else if (isKeyPressed(Canvas.LEFT)) {
            bits |= 8;
        } else if (isKeyPressed(Canvas.RIGHT)) {
            bits |= 2;
        }
        return bits;
    }

    /**
     * Negative key codes are looked up in a separate mask by their absolute value.
     */
    final boolean isKeyDown(int keyCode) {
        if (keyCode >= 0) {
            return (keyPosBits & 1L << keyCode) > 0L;
        } else {
            return (keyNegBits & 1L << -keyCode) > 0L;
        }
    }

    final boolean isKeyPressed(int action) {
        return (keyDownBits & 1L << action) > 0L;
    }

    final void resetKeys() {
        keyDownBits = 0L;
    }

    final void resetKeyMasks() {
        keyPosBits = 0L;
        keyNegBits = 0L;
    }

    final int getLastKey() {
        return lastKey;
    }

    final long getLastKeyTime() {
        return lastKeyTime;
    }

    /**
     * Releases collected by onKeyUp take effect only here, after the frame has seen the press.
     */
    final void clearKeyEdges() {
        keyDownBits &= ~keyDownEdges;
        keyDownEdges = 0L;
        keyPosBits &= ~keyPosEdges;
        keyPosEdges = 0L;
        keyNegBits &= ~keyNegEdges;
        keyNegEdges = 0L;
    }

    /**
     * Up moves back and down moves forward, wrapping or clamping at the ends; resetKeys then
     * clears the action bits so one press moves the cursor once. Example: count 3 at cursor 2,
     * down gives 0 with wrap and 2 without.
     */
    final int moveCursor(int cursor, int count, boolean wrap) {
        switch (getPressedDirection()) {
        case 1:
            if (--cursor < 0) {
                cursor = wrap ? count - 1 : 0;
            }
            resetKeys();
            break;
        case 4:
            cursor++;
            if (cursor > count - 1) {
                cursor = wrap ? 0 : count - 1;
            }
            resetKeys();
            break;
        default:
            break;
        }
        return cursor;
    }

    /**
     * Synchronized with paint and key release, so input bits do not change while a frame is
     * processed. The raw code is recorded first, then soft keys, command keys before loading, the
     * game action, code entry, menu movement and GameFlow each get a chance to consume the press,
     * and a press none of them used raises event 42.
     */
    final synchronized void onKeyDown(int keyCode) {
        if (keyCode == 0) {
            return;
        }
        Main main = self();
        if (main.isActive()) {
            lastKey = keyCode;
            lastKeyTime = GameFlow.currentTime();
            if (keyCode >= 0 && keyCode <= 63) {
                keyPosBits |= 1L << keyCode;
            } else if (keyCode < 0 && keyCode >= -63) {
                keyNegBits |= 1L << -keyCode;
            }
        }
        // Soft keys and every key while paused stop here, before any game action bit is set.
        if (handleSoftKey(keyCode)) {
            return;
        }
        if (!main.isLoaded() && main.isKeyCommand(keyCode)) {
            return;
        }
        if (!main.isActive()) {
            return;
        }
        // The action bit stays set until clearKeyEdges runs after the release, or until resetKeys
        // clears it.
        int action = toGameAction(keyCode);
        if (action != 0) {
            keyDownBits |= 1L << action;
        }
        // Digit, '*' and '#' keys feed the code entry in every state as well as normal handling.
        handleDigitKey(keyCode);
        if (moveOnKey(keyCode)) {
            return;
        }
        if (action != 0 && GameFlow.handleKey(action)) {
            return;
        }
        GameFlow.triggerEvent(42);
    }

    /**
     * Only records release edges; the down bits stay set until clearKeyEdges after the next frame.
     */
    final synchronized void onKeyUp(int keyCode) {
        lastKey = 0;
        if (keyCode == 0) {
            return;
        }
        if (keyCode >= 0 && keyCode <= 63) {
            keyPosEdges |= 1L << keyCode;
        } else if (keyCode < 0 && keyCode >= -63) {
            keyNegEdges |= 1L << -keyCode;
        }
        int action = toGameAction(keyCode);
        if (action != 0) {
            keyDownEdges |= 1L << action;
        }
    }

    /**
     * In a list state, a press that moves the cursor or presses fire is consumed here; other keys
     * pass on.
     */
    private final boolean moveOnKey(int keyCode) {
        if (GameFlow.getItemCount() == 0) {
            return false;
        }
        int cursor = GameFlow.getCursor();
        int moved = moveCursor(GameFlow.getCursor(), GameFlow.getItemCount(), false);
        if (moved != cursor) {
            GameFlow.setCursor(moved);
            return true;
        } else if (isKeyPressed(Canvas.FIRE)) {
            GameFlow.triggerCurrent();
            return true;
        } else {
            return false;
        }
    }

    /**
     * -6 and -7 give no game action, because handleSoftKey treats them as the two soft keys.
     */
    final int toGameAction(int keyCode) {
        if (keyCode == 0) {
            return Canvas.FIRE;
        }
        if (keyCode == -6) {
            return 0;
        }
        if (keyCode == -7) {
            return 0;
        }
        return context.getGameAction(keyCode);
    }

    // Cheat codes: '*' starts, digits build a hex value, '#' submits
    final void handleDigitKey(int keyCode) {
        if (keyCode == '*') {
            codeInput = 0;
        } else if (keyCode == '#') {
            self().onCommand(codeInput);
            codeInput = -1;
        } else if (keyCode >= '0' && keyCode <= '9') {
            // Each digit shifts in one hex nibble. Example: '*', '1', '2', '#' sends 0x12, that is
            // 18, to onCommand; digits typed without '*' shift from -1 and give negative values.
            codeInput <<= 4;
            codeInput |= keyCode - '0';
        }
    }

    /**
     * Record 1 of "gamedata" holds the whole saved state; a missing store, an empty store or any
     * read failure falls back to resetProgress.
     */
    final void loadRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore("gamedata", false);
            if (store == null) {
                resetProgress();
                return;
            }
            if (store.getNumRecords() == 0) {
                store.closeRecordStore();
                resetProgress();
                return;
            }
            try {
                store.getRecord(1, buffer, 0);
                readState(buffer, 0);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            resetProgress();
        }
    }

    /**
     * The state is built in the shared buffer, then added as record 1 or written over it; failures
     * are ignored.
     */
    final void saveRecords() {
        try {
            int length = writeState(buffer, 0);
            RecordStore store = RecordStore.openRecordStore("gamedata", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, length);
            } else {
                store.setRecord(1, buffer, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes only the low 16 bits, little-endian, and returns the offset after them; readState
     * reads scores back the same way, so higher values do not survive a save.
     */
    final int writeInt(byte[] data, int offset, int value) {
        data[offset++] = (byte) (value & 0xFF);
        data[offset++] = (byte) (value >> 8 & 0xFF);
        return offset;
    }

    /**
     * Rows follow from the cell count divided by the column count.
     */
    static final int levelRowCount(int table) {
        return levelTable[table].length / levelWidths[table];
    }

    static final int levelCell(int table, int row, int column) {
        return levelTable[table][levelWidths[table] * row + column];
    }

    // Each table lists per-column byte sizes, a row count and big-endian cell values
    final void loadTables() {
        readResource("/tables");
        int pos = 3;
        byte tableCount = buffer[pos++];
        levelTable = new int[tableCount][];
        levelWidths = new int[tableCount];
        for (int table = 0; table < tableCount; table++) {
            byte columns = buffer[pos++];
            byte[] sizes = new byte[columns];
            for (int column = 0; column < columns; column++) {
                sizes[column] = buffer[pos++];
            }
            // The row count is one unsigned byte, so a table holds at most 255 rows.
            int rows = buffer[pos++] & 0xFF;
            int[] cells = new int[rows * columns];
            int cell = 0;
            for (int row = 0; row < rows; row++) {
                for (int column = 0; column < columns; column++) {
                    int value = 0;
                    for (int part = 0; part < sizes[column]; part++) {
                        int shifted = value << 8;
                        int next = buffer[pos++];
                        // Only the first byte of a cell keeps its sign, so values are signed
                        // big-endian. Example: bytes 0xFF 0x10 give -1, then (-1 << 8) | 0x10 =
                        // -240.
                        if (part > 0) {
                            next &= 0xFF;
                        }
                        value = shifted | next;
                    }
                    cells[cell++] = value;
                }
            }
            levelTable[table] = cells;
            levelWidths[table] = columns;
        }
    }

    final int elapsedTime() {
        return stopwatch.getElapsed();
    }

    /**
     * Transformed images are drawn from their top-left corner, so the anchor only applies without
     * a transform.
     */
    static final void drawImageAt(Graphics graphics, Object o, int x, int y, int anchor, int transform) {
        Image image = (Image) o;
        if (transform == 0) {
            graphics.drawImage(image, x, y, anchor);
        } else {
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, 20);
        }
    }

    static final Image decodeImage(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    /**
     * Frames are numbered row by row across the sheet. Example: a 64-wide sheet with 16x16 cells
     * has 4 per row, so frame 6 is taken from x 32, y 16.
     */
    static final void drawImageRegion(Graphics graphics, int x, int y, int width, int height, Object o, int frame, int transform) {
        Image image = (Image) o;
        int perRow = image.getWidth() / width;
        graphics.drawRegion(image, frame % perRow * width, frame / perRow * height, width, height, transform, x, y, 20);
    }

    /**
     * Runs on thread slot 2 until stopThread clears that slot, aiming for one tick every 60 ms.
     * Example: a 45 ms tick sleeps 15 ms; a tick over 50 ms still sleeps 10 ms so other threads
     * get time.
     */
    public final void runLoop() {
        try {
            while (!isOtherThread(2)) {
                long start = System.currentTimeMillis();
                self().tick();
                int spent = (int) (System.currentTimeMillis() - start);
                try {
                    Thread.sleep(max(10, 60 - spent));
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
        }
    }

    public final void onInit() {
    }

    public final void startThread() {
        startTask(2);
    }

    public final void stopThread() {
        clearThread(2);
    }

    public final void stopThread2() {
        clearThread(2);
    }

    /**
     * While paused, game state and key edges stay frozen and only rendering runs; otherwise the
     * update runs before release edges are cleared.
     */
    public final void renderFrame(Graphics graphics, int width, int height) {
        if (!self().isPaused()) {
            GameFlow.updateTick();
            GameFlow.resetTimer();
            self().clearKeyEdges();
        }
        graphics.setClip(0, 0, width, height);
        GameFlow.render(graphics);
    }

    public final void repaintCanvas() {
        context.render();
    }

    public final void onCreated() {
    }

    /**
     * While paused every key is consumed and only -6 resumes. When active, -6, -7 and 0 activate
     * soft key slots 0, 1 and 3, and other keys fall through to normal handling.
     */
    public final boolean handleSoftKey(int keyCode) {
        Main main = self();
        if (main.isPaused()) {
            if (keyCode == -6) {
                main.resume();
            }
            return true;
        }
        if (main.isDialogOpen()) {
            if (keyCode == -6) {
                main.closeDialog();
                return true;
            }
            return false;
        }
        if (!main.isActive()) {
            return false;
        }
        if (keyCode == -6) {
            GameFlow.activateSlot(0);
        } else if (keyCode == -7) {
            GameFlow.activateSlot(1);
        } else {
            if (keyCode != 0) {
                return false;
            }
            GameFlow.activateSlot(3);
        }
        return true;
    }

    public final void onPaused() {
    }

    public final void onStateChanged() {
    }

    public final void onBack() {
    }

    // No screen holds a value bar
    public final int getMaxValue() {
        return 0;
    }

    public final int getValue() {
        return 0;
    }

    public final void onValueChanged(int value) {
    }

    public final void onTick() {
    }

    public final String getAppName() {
        return "strings";
    }

    public final int getLanguageIndex() {
        return 0;
    }

    public final void onLoadStart() {
    }

    /**
     * Plain white fill shown until the loading thread sets splashDone.
     */
    public final void fillSplash(Graphics graphics, int width, int height) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, width, height);
    }

    public final boolean isKeyCommand(int keyCode) {
        return false;
    }

    public boolean isDialogOpen() {
        return false;
    }

    public void closeDialog() {
    }

    public final void drawLine(Graphics graphics, int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Loads the current state's text into its pager before returning it.
     */
    public final synchronized TextPager getTextPager() {
        TextPager pager = currentPager();
        pager.setText(pagerText());
        return pager;
    }

    final TextPager getPager(int index) {
        return textPagers[index];
    }

    /**
     * Column 8 of table 0, in the row for the current state, gives the pager index.
     */
    final TextPager currentPager() {
        return textPagers[levelCell(0, GameFlow.getState(), 8)];
    }

    /**
     * Column 9 gives a text id; 0 means the state label, otherwise the id counts from string 80.
     */
    private final String pagerText() {
        int textId = levelCell(0, GameFlow.getState(), 9);
        return textId == 0 ? currentLabel() : getString(80 + textId - 1);
    }

    /**
     * The packed rect sets the pager's area and the two fonts are passed to its layout.
     */
    final void setPager(int index, long rect, int font, int highlightFont) {
        TextPager pager = new TextPager(self());
        layoutPager(pager, rect, font, highlightFont);
        textPagers[index] = pager;
    }

    final void layoutPager(TextPager pager, long rect, int font, int highlightFont) {
        pager.layout(rect, font, highlightFont);
    }

    final void initPagers() {
        Main main = self();
        main.setPager(0, 3096589826130016L, 4, 4);
        main.setPager(1, 17170415968190532L, 4, 4);
        main.setPager(2, 3096602711031844L, 4, 4);
        main.setPager(3, 3096602706903076L, 4, 4);
        main.setPager(4, 3378047622774864L, 4, 4);
        main.setPager(5, 5348376753995826L, 4, 4);
    }

    public final String currentLabel() {
        switch (GameFlow.getState()) {
        default:
            return null;
        }
    }

    public final int getSelected() {
        return GameFlow.getCursor();
    }

    public final void setSelected(int index) {
        GameFlow.setCursor(index);
    }

    public final int getItemCount() {
        return GameFlow.getItemCount();
    }

    final String getItemName(int index) {
        return GameFlow.getItemName(index);
    }

    /**
     * Task numbers match thread slots: 0 background, 1 loading, 2 main loop.
     */
    final void runTask(int task) {
        switch (task) {
        case 0:
            runBackground();
            break;
        case 1:
            runIntro();
            break;
        case 2:
            runLoop();
            break;
        default:
            break;
        }
    }

    /**
     * The slot is found under the threads lock, so a thread started by startThreadWithPriority
     * always finds itself. After the task it clears its slot only if still owned, so a newer
     * thread already put there stays registered.
     */
    public final void run() {
        int index;
        synchronized (threads) {
            index = findThreadIndex();
            if (index == -1) {
                return;
            }
        }
        try {
            runTask(index);
        } catch (Exception e) {
        }
        synchronized (threads) {
            if (!isOtherThread(index)) {
                clearThread(index);
            }
        }
    }

    /**
     * True once the slot holds a different thread or null, which is how runLoop learns to stop.
     */
    final boolean isOtherThread(int index) {
        boolean other;
        synchronized (threads) {
            other = threads[index] != Thread.currentThread();
        }
        return other;
    }

    final void clearThread(int index) {
        synchronized (threads) {
            threads[index] = null;
        }
    }

    final void startTask(int index) {
        startThreadWithPriority(index, 1);
    }

    /**
     * The thread is placed in its slot before start so run can find it; priority 1 is the lowest
     * Java priority.
     */
    final void startThreadWithPriority(int index, int priority) {
        Thread thread = new Thread(this);
        thread.setPriority(priority);
        synchronized (threads) {
            threads[index] = thread;
        }
        thread.start();
    }

    private final int findThreadIndex() {
        Thread thread = Thread.currentThread();
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] == thread) {
                return i;
            }
        }
        return -1;
    }

    public final void startLoading() {
        startTask(1);
    }

    /**
     * Draws a white screen until loading has begun, then the logo sequence, and wakes any thread
     * waiting on this object.
     */
    public final void drawSplash() {
        if (!splashDone) {
            fillSplash(graphics, WIDTH, HEIGHT);
            return;
        }
        drawSplashLogo();
        notifyAll();
    }

    /**
     * Loading thread: waits 500 ms so the white splash shows, loads everything, keeps the splash
     * up for at least 6000 ms from the start of loading, then raises event 46. Outfits load before
     * initSprites, which builds its textures from outfit images.
     */
    public final void runIntro() {
        try {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
            Main main = self();
            onLoadStart();
            // From here paint shows logos and onKeyDown stops ignoring command keys.
            splashDone = true;
            int start = GameFlow.elapsed();
            initFonts();
            loadOutfits(outfitHeader);
            initPagers();
            main.loadTitle();
            initAudio();
            loadRecords();
            loadStrings(null);
            main.initSprites();
            // Example: loading that took 2500 ms sleeps another 3500 ms; less than 100 ms left
            // means no sleep.
            long remaining = 6000 - GameFlow.elapsed() + start;
            if (remaining >= 100L) {
                try {
                    Thread.sleep(remaining);
                } catch (InterruptedException e) {
                }
            }
            // The event is raised under this object's lock, the same lock paint and key handling
            // use.
            synchronized (this) {
                GameFlow.triggerEvent(46);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads /logo.png and /logo.png2 while constructing, then gives GameFlow this instance and the
     * Context.
     */
    final void loadLogo() {
        logos = new Image[2];
        logos[0] = loadImage("/logo.png");
        for (int i = 1; i < logos.length; i++) {
            logos[i] = loadImage(new StringBuffer().append("/logo.png").append(i + 1).toString());
        }
        GameFlow.init(self(), context);
    }

    final boolean isActive() {
        return true;
    }

    final boolean isLoaded() {
        return splashDone;
    }

    /**
     * Each logo is drawn once at the screen center (88, 104 with VCENTER | HCENTER) and dropped;
     * the next one follows 3000 ms later, and after the last the screen stays white.
     */
    private final void drawSplashLogo() {
        if (logoIndex < logos.length) {
            int now = GameFlow.elapsed();
            if (logos[logoIndex] != null) {
                clearScreen();
                graphics.drawImage(logos[logoIndex], 88, 104, 3);
                logos[logoIndex] = null;
                logoTime = now;
            } else {
                if (GameFlow.needsStaticClear()) {
                    clearScreen();
                }
                if (now - logoTime > 3000) {
                    logoIndex++;
                }
            }
        } else {
            clearScreen();
        }
    }

    private final void clearScreen() {
        graphics.setClip(0, 0, CLIP_FULL_W, CLIP_FULL_H);
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, CLIP_FULL_W, CLIP_FULL_H);
    }

    /**
     * Stops the timer and main loop first; while GameFlow is still loading it returns without
     * saving or stopping audio.
     */
    protected void destroyApp(boolean unconditional) {
        GameFlow.stopTimer();
        stopThread2();
        if (GameFlow.getState() == GameFlow.STATE_LOADING) {
            return;
        }
        saveRecords();
        stopAll();
    }

    /**
     * Acts only on the first call: setting state 2 lets resumeGame switch to running. Later calls
     * change nothing, so after a system pause the game waits on the pause overlay until -6 resumes
     * it.
     */
    protected void startApp() {
        if (appState == 0) {
            appState = 2;
            resumeGame();
            display.setCurrent(context);
        }
    }

    protected void pauseApp() {
        pauseGame();
    }

    final void tick() {
        repaintCanvas();
        self().onTick();
    }

    public void runBackground() {
    }

    final synchronized void onSuspend() {
    }

    final synchronized void pause() {
        pauseGame();
    }

    /**
     * State 2 counts as paused both before the first start and after pauseGame.
     */
    final boolean isPaused() {
        return appState == 2;
    }

    final void resume() {
        resumeGame();
    }

    /**
     * Clears input, restarts the timer and loop thread, reloads audio, resumes gameplay if flying
     * and forces a full repaint; does nothing unless paused.
     */
    private final void resumeGame() {
        resetKeys();
        resetKeyMasks();
        if (appState == 2) {
            appState = 1;
            GameFlow.startTimer();
            startThread();
            reloadTrack();
            onShow();
            GameFlow.markDirty(true);
            context.render();
        }
    }

    /**
     * Audio is flushed and a full frame with the pause overlay is drawn before the timer and loop
     * thread stop, so the paused screen is what remains on display.
     */
    private final void pauseGame() {
        if (appState == 1) {
            appState = 2;
            resetKeys();
            resetKeyMasks();
            onHide();
            flushTrack();
            GameFlow.markDirty(true);
            context.render();
            GameFlow.updateTimer();
            stopThread();
            onPaused();
        }
    }

    /**
     * Synchronized with key handling and the loading thread's final event.
     */
    final synchronized void paint(Graphics graphics, int width, int height) {
        renderFrame(graphics, width, height);
        if (appState == 2) {
            drawPauseMenu(graphics);
        }
    }

    /**
     * Bar of 69 pixels at the bottom of the 208-pixel screen with a title centered at the top (TOP
     * | HCENTER) and the resume label at the bottom left (BOTTOM | LEFT).
     */
    private final void drawPauseMenu(Graphics graphics) {
        int barHeight = max(44, 69);
        graphics.setColor(0);
        graphics.fillRect(0, 208 - barHeight, 176, barHeight);
        graphics.setColor(13421772);
        drawLine(graphics, 1, 208 - barHeight + 2, 174, 208 - barHeight + 2);
        graphics.setFont(Font.getFont(0, 0, 0));
        // Labels hold comma-separated translations; language index 0 takes the first field, which
        // is the whole string when there is no comma.
        drawPanelText(graphics, splitField("Paused", getLanguageIndex(), ','), 88, 208 - barHeight + 6, 17);
        drawPanelText(graphics, splitField("Resume", getLanguageIndex(), ','), 2, 206, 36);
    }

    private final void drawPanelText(Graphics graphics, String s, int x, int y, int anchor) {
        graphics.setColor(13421772);
        graphics.drawString(s, x, y, anchor);
    }

    final void requestRepaint() {
        GameFlow.markDirty(false);
    }

    final void markDirty(boolean full) {
        GameFlow.markDirty(full);
    }

    /**
     * Draws the typed name and a 2-pixel cursor just after it; the cursor appears 1000 ms after
     * the last digit and then blinks.
     */
    final void drawNameField(int font) {
        clipTo(19703699346882577L);
        int width = drawStringAt(font, typedName, 0, 0, 20);
        if (!blinkArmed && GameFlow.currentTime() - digitTime >= 1000) {
            blinkArmed = true;
            markBlink();
        }
        if (blinkArmed && isBlinkOn()) {
            graphics.setColor(16777215);
            graphics.fillRect(width + 1, 1, 2, clipH - 2);
        }
        popClip();
    }

    final boolean isNameEmpty() {
        return typedName.equals("");
    }

    /**
     * Pushing digitTime 1000 ms back ends any multi-tap sequence, so the next digit starts a new
     * character.
     */
    final void deleteNameChar() {
        if (typedName.length() > 0) {
            lastDigit = -1;
            digitTime = (int) (getLastKeyTime() - 1000L);
            typedName = typedName.substring(0, typedName.length() - 1);
            GameFlow.markDirty(false);
        }
    }

    // Multi-tap text entry for the high score name
    final void handleNameKey() {
        int time = (int) getLastKeyTime();
        // drawNameEntryScreen calls this every frame while a key is held; the press time makes
        // each press count once.
        if (time == lastKeyTick) {
            return;
        }
        // Presses closer than 200 ms to the last accepted digit are ignored.
        if (time - digitTime < 200) {
            return;
        }
        lastKeyCode = getLastKey();
        lastKeyTick = time;
        int digit = lastKeyCode - 48;
        if (digit >= 0 && digit <= 9) {
            // The same digit again within 1000 ms replaces the last character with the next label
            // letter. Example: pressing 2 three times quickly gives A, B, then C; a fourth gives
            // '2' and a fifth wraps to A.
            if (typedName.length() > 0 && digit == lastDigit && time - digitTime < 1000) {
                digitIndex++;
                if (digitIndex >= keyLabels[lastDigit].length()) {
                    digitIndex = 0;
                }
                typedName = new StringBuffer().append(typedName.substring(0, typedName.length()
                        - 1)).append(keyLabels[lastDigit].charAt(digitIndex)).toString();
            } else {
                lastDigit = digit;
                digitIndex = 0;
                // New characters stop at six; further digits are ignored.
                if (typedName.length() < 6) {
                    typedName = new StringBuffer().append(typedName).append(keyLabels[lastDigit]
                            .charAt(digitIndex)).toString();
                }
            }
            // Clearing the key state makes a held key count as a single tap.
            digitTime = time;
            resetKeyMasks();
            resetKeys();
            blinkArmed = false;
            GameFlow.markDirty(false);
        } else {
            // Left deletes, right adds a space and fire submits a non-empty name through event 0.
            switch (context.getGameAction(lastKeyCode)) {
                case Canvas.LEFT:
                    deleteNameChar();
                    resetKeyMasks();
                    resetKeys();
                    break;
                case Canvas.RIGHT:
                    addNameSpace();
                    resetKeyMasks();
                    resetKeys();
                    break;
                case Canvas.FIRE:
                    if (!isNameEmpty()) {
                        GameFlow.triggerEvent(0);
                    }
                    break;
                default:
                    break;
            }
            if (lastKeyCode == -8) {
                deleteNameChar();
                resetKeyMasks();
                resetKeys();
            }
            lastDigit = -1;
            // Any non-digit key ends the current multi-tap sequence.
            digitTime = (int) (getLastKeyTime() - 1000L);
        }
    }

    /**
     * Adds a space only between 1 and 5 characters and not while a multi-tap letter could still
     * change.
     */
    private final void addNameSpace() {
        int length = typedName.length();
        if (length > 0 && length < 6) {
            if (lastDigit != -1 && GameFlow.currentTime() - digitTime < 1000) {
                return;
            }
            typedName = new StringBuffer().append(typedName).append(' ').toString();
            GameFlow.markDirty(false);
            return;
        }
    }

    private final void markBlink() {
        blinkStart = GameFlow.currentTime();
    }

    /**
     * On for 300 ms, off for 300 ms, counted from blinkStart.
     */
    private final boolean isBlinkOn() {
        return (GameFlow.currentTime() - blinkStart) / 300 % 2 == 0;
    }

    // Linear congruential generator returning values in [0, 1)
    static double nextRandom() {
        // Dividing by the modulus maps the state into [0, 1), and results below 1e-5 are forced to
        // 0.
        seed = (16807L * seed + 3L) % 268435455L;
        double value = seed / 2.68435455E08;
        if (value < 9.999999747378752e-06) {
            value = 0.0;
        }
        return value;
    }

    static Image2D createImage2D(int format, Object image) {
        return new Image2D(format, image);
    }

    public final int getLevel() {
        return level;
    }

    public final int getScore() {
        return score;
    }

    public final int getLives() {
        return lives;
    }

    public void onConstruct() {
    }

    /**
     * Gate types 0 to 4 get their gate image at scale 25, type 5 the star at 12.5, type 7 is never
     * added, and other types are added with their current image.
     */
    public void addSprite(int type, Sprite3D sprite) {
        switch (type) {
        case 0:
            sprite.setImage(gate0Image);
            sprite.setScale(25.0F, 25.0F, 1.0F);
            break;
        case 1:
            sprite.setImage(gate1Image);
            sprite.setScale(25.0F, 25.0F, 1.0F);
            break;
        case 2:
            sprite.setImage(gate2Image);
            sprite.setScale(25.0F, 25.0F, 1.0F);
            break;
        case 3:
            sprite.setImage(gate3Image);
            sprite.setScale(25.0F, 25.0F, 1.0F);
            break;
        case 4:
            sprite.setImage(gate4Image);
            sprite.setScale(25.0F, 25.0F, 1.0F);
            break;
        case 5:
            sprite.setImage(starImage);
            sprite.setScale(12.5F, 12.5F, 1.0F);
            break;
        case 7:
            return;
        default:
            break;
        }
        world.addChild(sprite);
    }

    public World getWorld() {
        return world;
    }

    /**
     * Must run after outfits are loaded, since each texture is built from an outfit image; the
     * passed-gate and caught-star textures are kept for swapping in later.
     */
    public final void initSprites() {
        spriteAppearance = new Appearance();
        spriteAppearance.setCompositingMode(new CompositingMode());
        // Texels with alpha below 0.5 are discarded, so sprite cut-outs show no box.
        spriteAppearance.getCompositingMode().setAlphaThreshold(0.5F);
        polyAppearance = new Appearance();
        PolygonMode mode = new PolygonMode();
        mode.setPerspectiveCorrectionEnable(true);
        polyAppearance.setPolygonMode(mode);
        CompositingMode compositing = new CompositingMode();
        // The polygon appearance blends by alpha and writes alpha.
        compositing.setAlphaWriteEnable(true);
        compositing.setBlending(CompositingMode.ALPHA);
        polyAppearance.setCompositingMode(compositing);
        gate0Image = createImage2D(Image2D.RGBA, outfitImage(0, 0));
        gate0PassedImage = createImage2D(Image2D.RGBA, outfitImage(2, 0));
        gate1Image = createImage2D(Image2D.RGBA, outfitImage(3, 0));
        gate1PassedImage = createImage2D(Image2D.RGBA, outfitImage(5, 0));
        gate2Image = createImage2D(Image2D.RGBA, outfitImage(6, 0));
        gate2PassedImage = createImage2D(Image2D.RGBA, outfitImage(8, 0));
        gate3Image = createImage2D(Image2D.RGBA, outfitImage(9, 0));
        gate3PassedImage = createImage2D(Image2D.RGBA, outfitImage(11, 0));
        gate4Image = createImage2D(Image2D.RGBA, outfitImage(12, 0));
        gate4PassedImage = createImage2D(Image2D.RGBA, outfitImage(14, 0));
        starImage = createImage2D(Image2D.RGBA, outfitImage(15, 0));
        starCaughtImage = createImage2D(Image2D.RGBA, outfitImage(16, 0));
        if (collisions == null) {
            collisions = new Collision[4];
        }
        // Each actor starts with the star image; addSprite assigns the real image when the scene
        // places it.
        for (int i = 0; i < 4; i++) {
            collisions[i] = new Collision();
            collisions[i].setSprite(new Sprite3D(true, starImage, spriteAppearance));
        }
        if (sprites == null) {
            sprites = new Sprite3D[2];
        }
        for (int i = 0; i < 2; i++) {
            sprites[i] = null;
        }
    }

    /**
     * Gameplay timing only resumes or pauses in the flying state; other screens keep their own
     * flow.
     */
    public final void onShow() {
        if (GameFlow.getState() == GameFlow.STATE_FLYING) {
            resumeGameplay();
        }
    }

    public final void onHide() {
        if (GameFlow.getState() == GameFlow.STATE_FLYING) {
            pauseGameplay();
        }
    }

    /**
     * Receives values typed between '*' and '#': one enables cheatEnabled, one sets level to 7 so
     * stages up to 7 are not locked, and one raises event 43 while flying.
     */
    public final void onCommand(int code) {
        switch (code) {
        case 21555:
            cheatEnabled = true;
            break;
        case 22053:
            level = 7;
            break;
        case 29303:
            if (GameFlow.getState() == GameFlow.STATE_FLYING) {
                GameFlow.triggerEvent(43);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Layout: controls flag, volume step, sound flag, level, 40 scores as 16-bit little-endian,
     * then 40 names as a length byte followed by one byte per character; returns the offset after
     * the data.
     */
    public final int readState(byte[] data, int offset) {
        normalControls = data[offset++] != 0;
        volumeStep = data[offset++];
        setVolume(volumeStep * 20);
        self().setSoundOn(data[offset++] != 0);
        level = (short) data[offset++];
        for (int i = 0; i < highScores.length; i++) {
            // Both bytes are masked, so scores read back between 0 and 65535.
            highScores[i] = data[offset++] & 0xFF | (data[offset++] & 0xFF) << 8;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < highNames.length; i++) {
            text.setLength(0);
            byte length = data[offset++];
            for (int j = 0; j < length; j++) {
                text.append((char) data[offset++]);
            }
            highNames[i] = text.toString();
        }
        return offset;
    }

    /**
     * Writes the layout readState reads; names are stored one byte per character, so only the low
     * 8 bits of each char are kept.
     */
    public final int writeState(byte[] data, int offset) {
        data[offset++] = (byte) (normalControls ? 1 : 0);
        data[offset++] = (byte) volumeStep;
        data[offset++] = (byte) (self().isSoundOn() ? 1 : 0);
        data[offset++] = (byte) level;
        for (int i = 0; i < highScores.length; i++) {
            offset = writeInt(data, offset, highScores[i]);
        }
        for (int i = 0; i < highNames.length; i++) {
            String s = highNames[i];
            byte length = data[offset++] = (byte) s.length();
            for (int j = 0; j < length; j++) {
                data[offset++] = (byte) s.charAt(j);
            }
        }
        return offset;
    }

    /**
     * Defaults used when no record can be read: normal controls, volume step 3 (60), sound on,
     * level 0, zero scores and "-" for all 40 names.
     */
    public final void resetProgress() {
        normalControls = true;
        volumeStep = 3;
        setVolume(volumeStep * 20);
        self().setSoundOn(true);
        level = 0;
        for (int i = 0; i < highScores.length; i++) {
            highScores[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            highNames[0 + i * 5] = "-";
            highNames[1 + i * 5] = "-";
            highNames[2 + i * 5] = "-";
            highNames[3 + i * 5] = "-";
            highNames[4 + i * 5] = "-";
        }
    }

    /**
     * Result 1 from an actor check: a gate costs a life unless cheatEnabled, shows message 3 for
     * 1000 ms, clears bonus and combo, and makes the plane blink for 1000 ms; a star ends the star
     * streak.
     */
    public final void onActorHit(Collision actor, int type) {
        switch (type) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            if (!cheatEnabled) {
                lives--;
            }
            eventType = 3;
            eventUntil = 1000 + elapsedTime();
            bonusPoints = 0;
            comboCount = 0;
            plane.resetTurn();
            plane.setBlinkTime(elapsedTime() + 1000);
            break;
        case 5:
            starStreak = 0;
            break;
        default:
            break;
        }
    }

    /**
     * Flat 100 points with message 2 for 1000 ms.
     */
    private final void awardPickup() {
        eventType = 2;
        eventUntil = 1000 + elapsedTime();
        bonusPoints = 100;
        score += bonusPoints;
    }

    /**
     * Result 3: a gate switches to its passed image and awards the pickup; type 7 raises event 43
     * and awards nothing; other types award without an image change.
     */
    public final void onActorArrive(Collision actor, int type) {
        switch (type) {
        case 0:
            actor.setImage(gate0PassedImage);
            break;
        case 1:
            actor.setImage(gate1PassedImage);
            break;
        case 2:
            actor.setImage(gate2PassedImage);
            break;
        case 3:
            actor.setImage(gate3PassedImage);
            break;
        case 4:
            actor.setImage(gate4PassedImage);
            break;
        case 7:
            GameFlow.triggerEvent(43);
            return;
        default:
            break;
        }
        awardPickup();
    }

    /**
     * The plane is boosted and the combo cleared even when cheatEnabled keeps the life.
     */
    private final void clipGate() {
        plane.boost();
        comboCount = 0;
        plane.resetTurn();
        if (cheatEnabled) {
            return;
        }
        lives--;
        plane.setBlinkTime(elapsedTime() + 1000);
    }

    /**
     * Result 2: a star shows as caught and pays 150 plus 50 per star already in the streak, so the
     * third star in a row pays 250; any other type costs a life and raises event 44 once lives
     * reach 0.
     */
    public final void onActorLeave(Collision actor, int type) {
        switch (type) {
        case 5:
            actor.setImage(starCaughtImage);
            bonusPoints = 150;
            bonusPoints += 50 * starStreak;
            starStreak++;
            eventType = 4;
            eventUntil = 1000 + elapsedTime();
            score += bonusPoints;
            return;
        default:
            clipGate();
            if (lives <= 0) {
                GameFlow.triggerEvent(44);
            }
            return;
        }
    }

    /**
     * Inactive actors leave the world and go back to the scene to be placed again; active ones are
     * moved, checked against the plane, and routed by result code.
     */
    public void updateActors(long delta) {
        float depth = -plane.getDepth();
        for (int i = 0; i < 4; i++) {
            if (collisions[i].isInactive()) {
                world.removeChild(collisions[i].getSprite());
                scene.placeSprites(collisions[i]);
                continue;
            }
            collisions[i].check(delta, depth);
            int result = collisions[i].checkByType(plane);
            if (result == 1) {
                onActorHit(collisions[i], collisions[i].getType());
            } else if (result == 3) {
                onActorArrive(collisions[i], collisions[i].getType());
            } else if (result == 2) {
                onActorLeave(collisions[i], collisions[i].getType());
            }
        }
    }

    /**
     * When the plane passes nextY, the other cloud sprite is moved 500 units ahead and nextY moves
     * to the same depth, so the two sprites keep leapfrogging.
     */
    public void updateDecor(long time) {
        float depth = -plane.getDepth();
        if (nextY < depth) {
            sideIndex ^= 1;
            world.removeChild(sprites[sideIndex]);
            nextY = depth + 500.0F;
            scene.positionSprite(-nextY, sprites[sideIndex]);
            world.addChild(sprites[sideIndex]);
        }
    }

    /**
     * Item names are compared by identity, so this works only when GameFlow returns the same
     * String objects as getString. Volume stops at step 5; raising it while sound is off turns
     * sound on at step 1.
     */
    public void increaseOption() {
        if (getItemName(getSelected()) == getString(24)) {
            if (volumeStep == 5) {
                return;
            }
            volumeStep++;
            if (!isSoundOn()) {
                volumeStep = 1;
                setSoundOn(true);
            }
            setVolume(volumeStep * 20);
        } else if (getItemName(getSelected()) == getString(25)) {
            normalControls = !normalControls;
        }
    }

    /**
     * Lowering from step 1 turns sound off and keeps step 1, so raising again turns sound back on
     * at 20. Controls simply toggle in either direction.
     */
    public void decreaseOption() {
        if (getItemName(getSelected()) == getString(24)) {
            volumeStep--;
            if (volumeStep == 0) {
                setSoundOn(false);
                volumeStep = 1;
            }
            setVolume(volumeStep * 20);
        } else if (getItemName(getSelected()) == getString(25)) {
            normalControls = !normalControls;
        }
    }

    public void toggleControls() {
        normalControls = !normalControls;
    }

    public void toggleSound() {
        setSoundOn(!isSoundOn());
    }

    public boolean hasNormalControls() {
        return normalControls;
    }

    /**
     * Frame before play starts: the plane flies on without steering and any event message is
     * cleared. Frames less than 10 ms apart are skipped, so delta is at least 10.
     */
    public void onFrameStart(long time) {
        Main main = self();
        if (main.titleFresh) {
            main.titleFresh = false;
        }
        long delta = time - lastFrameTime;
        if (delta < 10L) {
            return;
        }
        lastFrameTime = time;
        frameDelta = delta;
        if (scene.hasClouds()) {
            updateDecor(time);
        }
        plane.setSteer(0);
        plane.update(delta);
        eventType = 0;
        eventUntil = 0L;
        bonusPoints = 0;
    }

    /**
     * Same 10 ms gate as onFrameStart; then actors, clouds, steering, key turns and the plane
     * update run in that order, expired messages are cleared, and game over and the turn bonus are
     * checked.
     */
    public void onFrameUpdate(long time) {
        Main main = self();
        if (main.titleFresh) {
            main.titleFresh = false;
        }
        long delta = time - lastFrameTime;
        if (delta < 10L) {
            return;
        }
        lastFrameTime = time;
        frameDelta = delta;
        updateActors(delta);
        if (scene.hasClouds()) {
            updateDecor(time);
        }
        plane.setSteer(self().getDirectionBits());
        // Keys '3' and '9' add a negative turn and '1' and '7' a positive one at 0.1 per ms.
        // Example: a 60 ms frame turns by 6 per key held.
        if (self().isKeyDown(51)) {
            plane.addTurn(-0.1F * delta);
        }
        if (self().isKeyDown(57)) {
            plane.addTurn(-0.1F * delta);
        }
        if (self().isKeyDown(49)) {
            plane.addTurn(0.1F * delta);
        }
        if (self().isKeyDown(55)) {
            plane.addTurn(0.1F * delta);
        }
        plane.update(delta);
        // eventUntil and time both come from the stopwatch, so a message lasts 1000 ms of play
        // time and stops ageing while paused.
        if (eventUntil < time) {
            eventType = 0;
            eventUntil = 0L;
            bonusPoints = 0;
        }
        if (lives <= 0) {
            GameFlow.triggerEvent(44);
        }
        checkBonus();
    }

    /**
     * One counted turn pays 50 plus 10 for each lap past the first (3 laps pay 70), shows message
     * 1 for 1000 ms, and sets the turn count back to 0 so it pays once.
     */
    private final void checkBonus() {
        int turns = plane.getTurnCount();
        if (turns == 1) {
            comboCount = plane.getLaps();
            bonusPoints = 50;
            bonusPoints += 10 * (comboCount - 1);
            score += bonusPoints;
            eventType = turns;
            eventUntil = 1000 + elapsedTime();
            plane.setTurnCount(0);
        }
    }

    public final int getCombo() {
        return comboCount;
    }

    public final int getStarStreak() {
        return starStreak;
    }

    public final int getBonusPoints() {
        return bonusPoints;
    }

    /**
     * Also moves the menu cursor back to the first item; repeated calls do nothing while already
     * paused.
     */
    public void pauseGameplay() {
        if (timerPaused) {
            return;
        }
        resetSelection();
        timerPaused = true;
        stopwatch.pause();
    }

    /**
     * Clears the world and actors and builds a new Scene for the next stage; buildWorld must
     * follow because the stopwatch is dropped here. Lives go back to 3 but the score carries over.
     */
    public void resetLevel() {
        if (sprites != null) {
            for (int i = 0; i < 2; i++) {
                sprites[i] = null;
            }
        }
        if (world != null) {
            while (world.getChildCount() > 0) {
                world.removeChild(world.getChild(0));
            }
        }
        if (collisions != null) {
            for (int i = 0; i < collisions.length; i++) {
                collisions[i].deactivate();
            }
        }
        // With no scene yet the stage comes from levelIndex (-1 starts a new game at stage 0);
        // otherwise play continues with the next stage.
        int stage;
        if (scene == null) {
            if (levelIndex == -1) {
                newGame = true;
                stage = 0;
            } else {
                newGame = false;
                stage = levelIndex;
            }
        } else {
            stage = scene.getStage() + 1;
        }
        comboCount = 0;
        eventType = 0;
        eventUntil = 0L;
        bonusPoints = 0;
        starStreak = 0;
        lives = 3;
        scene = null;
        timerPaused = true;
        lastFrameTime = 0L;
        scene = new Scene(self());
        scene.setStage(stage);
        // Reaching a stage raises level, which unlocks it in the level list and is saved with the
        // records.
        if (stage > level) {
            level = (short) stage;
        }
        if (stopwatch != null) {
            stopwatch.reset();
            stopwatch = null;
        }
    }

    public final boolean isNewGame() {
        return newGame;
    }

    /**
     * Compares with the fifth entry of table levelIndex + 1, so a new game (-1) uses table 0.
     */
    public final boolean isHighScore() {
        int table = levelIndex + 1;
        if (score > highScores[4 + table * 5]) {
            return true;
        }
        return false;
    }

    public final void resetSelection() {
        setSelected(0);
    }

    public final void selectLevel() {
        levelIndex = getSelected();
    }

    /**
     * A stage is locked when its index is above the highest stage reached.
     */
    public final boolean isLevelLocked() {
        if (levelIndex > level) {
            return true;
        }
        return false;
    }

    public final void startNewGame() {
        levelIndex = -1;
        resetLevel();
    }

    /**
     * Moves entries down from the bottom until one beats the score, then stores the score below
     * it; ties rank above older entries. Example: [500, 400, 300, 200, 100] with 350 becomes [500,
     * 400, 350, 300, 200].
     */
    public void insertHighScore() {
        if (typedName == null) {
            return;
        }
        int base = (levelIndex + 1) * 5;
        for (int row = 3; row >= 0; row--) {
            if (score < highScores[row + base]) {
                highNames[row + 1 + base] = typedName;
                highScores[row + 1 + base] = score;
                return;
            }
            highNames[row + 1 + base] = highNames[row + base];
            highScores[row + 1 + base] = highScores[row + base];
        }
        highNames[0 + base] = typedName;
        highScores[0 + base] = score;
    }

    public void clearName() {
        typedName = "";
    }

    /**
     * A game started from the level list can always continue; a new game only once it is at stage
     * 6.
     */
    public boolean canContinue() {
        if (!newGame) {
            return true;
        }
        if (scene.getStage() == 6) {
            return true;
        }
        return false;
    }

    public void onLevelEnd() {
    }

    public void playTitleMusic() {
        playTrack(0);
    }

    public void playGameMusic() {
        playTrack(1);
    }

    public void stopMusic() {
        stopAll();
    }

    /**
     * Builds or reuses the world, plane, camera and lights for the stage, adds the first cloud
     * sprite, aims the camera at the plane and raises event 45; resetLevel must have run first,
     * since it empties the world and creates the scene used here.
     */
    public void buildWorld() {
        // A fresh stopwatch for the stage; play time starts again from zero.
        stopwatch = new Stopwatch(null);
        Graphics3D.getInstance().resetLights();
        if (world == null) {
            world = new World();
        }
        Background background = new Background();
        // The world does not clear the color buffer, so the 2D background drawn before render3D
        // stays visible behind the 3D scene.
        background.setColorClearEnable(false);
        world.setBackground(background);
        if (plane == null) {
            plane = new Plane(self());
            plane.create();
        } else {
            plane.init();
        }
        if (camera == null) {
            camera = new Camera();
        }
        // Field of view 50 degrees, aspect 1, near plane 10 and far plane 1000.
        camera.setPerspective(50.0F, 1.0F, 10.0F, 1000.0F);
        camera.setTranslation(0.0F, 0.0F, 30.0F);
        world.addChild(camera);
        world.setActiveCamera(camera);
        if (keyLight == null) {
            keyLight = new Light();
            keyLight.setMode(Light.OMNI);
            keyLight.setIntensity(1.0F);
        }
        keyLight.setTranslation(0.0F, 30.0F, 30.0F);
        world.addChild(keyLight);
        if (fillLight == null) {
            fillLight = new Light();
            fillLight.setMode(Light.AMBIENT);
            fillLight.setIntensity(0.75F);
        }
        world.addChild(fillLight);
        world.addChild(plane.getGroup());
        if (scene.hasClouds()) {
            sideIndex = 0;
            nextY = 500.0F;
            // The first cloud starts 500 units ahead and the spare one is created but held back
            // until updateDecor swaps it in.
            sprites[sideIndex] = scene.createSprite(-nextY);
            world.addChild(sprites[sideIndex]);
            sprites[sideIndex ^ 1] = scene.createSprite(0.0F);
        }
        // The camera is mirrored on x and z and set to turn its z axis toward the plane group's
        // origin with y kept on the world y axis; renderWorld applies this each frame through
        // align.
        camera.setScale(-1.0F, 1.0F, -1.0F);
        camera.setAlignment(plane.getGroup(), Node.ORIGIN, world, Node.Y_AXIS);
        GameFlow.triggerEvent(45);
    }

    /**
     * Clears input so keys pressed during the pause do not act, then restarts the stopwatch; does
     * nothing unless paused.
     */
    public void resumeGameplay() {
        if (!timerPaused) {
            return;
        }
        resetKeyMasks();
        resetKeys();
        timerPaused = false;
        stopwatch.resume();
    }

    public void onGameRestart() {
    }

    /**
     * Full reset for a new session: the score, cheat and counters go, and the stopwatch is dropped
     * until buildWorld makes one.
     */
    public void resetAll() {
        resetSelection();
        comboCount = 0;
        starStreak = 0;
        eventType = 0;
        eventUntil = 0L;
        bonusPoints = 0;
        scene = null;
        lastFrameTime = 0L;
        score = 0;
        bonusPoints = 0;
        lives = 3;
        cheatEnabled = false;
        spareA = 0;
        spareB = 0;
        if (stopwatch != null) {
            stopwatch.reset();
            stopwatch = null;
        }
    }

    public Camera getCamera() {
        return camera;
    }

    public final Scene getScene() {
        return scene;
    }

    public final int getLevelIndex() {
        return levelIndex;
    }

    public final Plane getPlane() {
        return plane;
    }

    public final Light getLight() {
        return keyLight;
    }

    public final Appearance getAppearance() {
        return polyAppearance;
    }

    /**
     * Shifts the background opposite to the plane's x position by a share of the image's overflow
     * beyond 176 pixels. Example: a 276-wide image (overflow 100) with the plane at x 50 shifts by
     * -25.
     */
    public final int getImageOffsetX(Image image) {
        int range = image.getWidth() - 176;
        return -(int) (plane.getPosition()[0] * range / 2.0F / 100.0F);
    }

    /**
     * Same as the x offset but against the 188-pixel 3D viewport height, and in the same direction
     * as the plane's y.
     */
    public final int getImageOffsetY(Image image) {
        int range = image.getHeight() - 188;
        return (int) (plane.getPosition()[1] * range / 2.0F / 100.0F);
    }

    final void drawStoryText() {
        clipTo(19703622037274637L);
        drawAligned(4, getString(33), 20);
        popClip();
        TextPager pager = currentPager();
        pager.setText(getString(60));
        pager.draw(graphics);
        clipTo(2252186364149830L);
        drawOutfit(graphics, 21, 0, 0);
        popClip();
    }

    /**
     * Locked stages (index above level) show string 51 and the locked image at outfit 29 + index;
     * open ones show string 53 + index and outfit 22 + index.
     */
    final void drawSelectMenu() {
        int selected = getSelected();
        clipTo(42784552943353872L);
        drawOutfit(graphics, 42 + selected, 0, 0);
        popClip();
        clipTo(19703622037274637L);
        drawAligned(4, getItemName(selected), 20);
        popClip();
        TextPager pager = currentPager();
        if (selected > getLevel()) {
            pager.setText(getString(51));
        } else {
            pager.setText(getString(53 + selected));
        }
        pager.draw(graphics);
        clipTo(2252186364149830L);
        if (selected > getLevel()) {
            drawOutfit(graphics, 29 + selected, 0, 0);
        } else {
            drawOutfit(graphics, 22 + selected, 0, 0);
        }
        popClip();
    }

    final void drawMenuItems() {
        clipTo(9007723248091199L);
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            drawMenuItem(i);
        }
        popClip();
    }

    /**
     * Five rows 13 pixels apart starting at entry first; each row rect is pushed with a growing dy
     * so the rank, name and score rects inside keep one layout.
     */
    final void drawScoreRows(int first) {
        clipTo(563276382208110L);
        int rows = 5;
        for (int row = 0; row < rows; row++) {
            applyRect(8444687395520525L, 0, row * 13);
            drawRank(row);
            drawName(row + first);
            drawScore(row + first);
            popClip();
        }
        popClip();
    }

    private final void drawRank(int row) {
        clipTo(8444687388639245L);
        drawAligned(4, new StringBuffer().append(new Integer(row + 1).toString()).append(".").toString(), 20);
        popClip();
    }

    private final void drawName(int index) {
        clipTo(11822387112837133L);
        drawAligned(4, highNames[index], 20);
        popClip();
    }

    private final void drawScore(int index) {
        clipTo(30962685527130125L);
        drawAligned(4, new Integer(highScores[index]).toString(), 24);
        popClip();
    }

    private final void drawMenuItem(int index) {
        applyRect(13511344348790797L, 0, index * 13);
        drawMenuCursor(index);
        drawSelectedItem(index);
        popClip();
    }

    /**
     * Five icons right-aligned in the clip, filled for steps below volumeStep. Example: step 3
     * draws three filled and two empty.
     */
    private final void drawVolumeBar() {
        for (int i = 0; i < 5; i++) {
            if (i < self().volumeStep) {
                self().drawOutfit(graphics, 50, clipW - (5 - i) * self().outfitWidth(50), 0);
            } else {
                self().drawOutfit(graphics, 49, clipW - (5 - i) * self().outfitWidth(49), 0);
            }
        }
    }

    /**
     * Volume and controls rows add their current value at the right side of the row.
     */
    private final void drawSelectedItem(int index) {
        clipTo(13511344348790797L);
        String name = getItemName(index);
        drawAligned(4, name, 20);
        if (name == getString(24)) {
            if (isSoundOn()) {
                drawVolumeBar();
            } else {
                drawAligned(4, getString(48), 24);
            }
        } else if (name == getString(25)) {
            if (self().hasNormalControls()) {
                drawAligned(4, getString(46), 24);
            } else {
                drawAligned(4, getString(47), 24);
            }
        }
        popClip();
    }

    /**
     * Only the selected row draws the blinking arrow.
     */
    private final void drawMenuCursor(int index) {
        if (index != getSelected()) {
            return;
        }
        clipTo(10978065258053645L);
        self().drawLeftArrow();
        popClip();
    }

    /**
     * A missing title image is ignored and leaves titleImage null.
     */
    public final void loadTitle() {
        titleFrames = 0;
        titleFresh = true;
        drawingTitle = false;
        try {
            titleImage = Image.createImage("/title.png");
        } catch (IOException e) {
        }
    }

    /**
     * The last page is pageCount - 1, so a single-page text reports no next page.
     */
    public final boolean hasNextPage() {
        TextPager pager = currentPager();
        return pager.getPage() < pager.pageCount() - 1;
    }

    public final boolean hasPrevPage() {
        if (currentPager().getPage() > 0) {
            return true;
        }
        return false;
    }

    public final void nextPage() {
        currentPager().scroll();
        markDirty(true);
        requestRepaint();
    }

    public final void drawTitle() {
        clipTo(11534544L);
        graphics.drawImage(titleImage, 0, 0, 20);
        popClip();
    }

    public final void drawOptionsScreen() {
        drawTitleImage();
        drawMenuPanel();
        drawMenuItems();
        drawSoftKeys();
    }

    public final void drawOptionsOverlay() {
    }

    public final void drawPauseOverlay() {
    }

    public final void drawPauseOptions() {
        drawGame();
        drawMenuPanel();
        drawMenuItems();
        drawSoftKeys();
    }

    public final void drawBlank() {
        clipTo(11534544L);
        fillBackground(1118481);
        popClip();
    }

    public void drawBlankOverlay() {
    }

    public void drawIntroOverlay() {
    }

    public void drawLevelIntro() {
        TextPager pager = currentPager();
        Image image = self().getScene().getBackground();
        graphics.drawImage(image, 88, 114, 3);
        drawHud();
        clipTo(2252134831620176L);
        drawPanel(16777215, 16772829, 14531464);
        popClip();
        pager.setText(getString(61 + self().getScene().getStage()));
        pager.draw(graphics);
        drawSoftKeys();
    }

    public void drawLevelComplete() {
        Image image = self().getScene().getBackground();
        graphics.drawImage(image, 88, 114, 3);
        drawHud();
        clipTo(2252134831620176L);
        drawPanel(16777215, 16772829, 14531464);
        popClip();
        clipTo(3659569844060173L);
        drawAligned(4, getString(78), 3);
        popClip();
        clipTo(3659677218242573L);
        drawAligned(4, getString(68), 3);
        popClip();
        clipTo(3659737347784717L);
        drawAligned(4, getString(69), 3);
        popClip();
        drawSoftKeys();
    }

    public void drawLevelSummary() {
        drawLevelComplete();
    }

    /**
     * A new game at stage 6 shows the final text; a new game at the highest stage reached shows
     * the next stage's image with text 74; any other case shows text 73 in a box.
     */
    private void drawLevelResult() {
        int x = 7;
        int y = 65;
        int width = 162;
        int height = 76;
        if (getScene().getStage() == 6 && self().newGame) {
            TextPager pager = getPager(2);
            drawOutfit(graphics, 39, x, y);
            pager.setText(getString(76));
            pager.draw(graphics);
        } else if (getScene().getStage() == getLevel() && self().newGame) {
            TextPager pager = getPager(3);
            drawOutfit(graphics, 40, x, y);
            clipTo(29836639592513606L);
            drawOutfit(graphics, 22 + getScene().getStage() + 1, 0, 0);
            popClip();
            pager.setText(getString(74));
            pager.draw(graphics);
        } else {
            clipTo(1970604020465740L);
            drawOutfit(graphics, 39, 0, 0);
            popClip();
            clipTo(3096602711031844L);
            drawAligned(4, getString(73), 3);
            popClip();
        }
    }

    public void drawResultScreen() {
        drawGame();
        drawHud();
        drawLevelResult();
    }

    public void drawGameOverScreen() {
        drawGame();
        drawHud();
        drawMessageBox(75);
    }

    /**
     * Name keys are handled from the draw pass while a key is held, so they are processed at the
     * frame rate.
     */
    public void drawNameEntryScreen() {
        drawTitleImage();
        drawNameEntryPanel();
        if (self().getLastKey() != 0) {
            self().handleNameKey();
        }
        drawSoftKeys();
    }

    /**
     * The outer box clip stays pushed while the labels and name field draw inside it, and is
     * popped last.
     */
    private void drawNameEntryPanel() {
        clipTo(1970604020465740L);
        drawOutfit(graphics, 39, 0, 0);
        clipTo(6192836043472909L);
        drawText(4, graphics, getString(77), 0, 0, 20);
        popClip();
        clipTo(6192900462149645L);
        drawText(4, graphics, getString(50), 0, 0, 20);
        popClip();
        drawNameField(4);
        popClip();
    }

    public void drawHelpScreen() {
        drawTitleImage();
        drawTextPanel();
        currentPager().draw(graphics);
        if (hasNextPage()) {
            drawDownArrow();
        }
        if (hasPrevPage()) {
            drawUpArrow();
        }
        drawSoftKeys();
    }

    public void drawHelpOverlay() {
    }

    public void drawAboutScreen() {
        drawTitleImage();
        drawTextPanel();
        currentPager().draw(graphics);
        if (hasNextPage()) {
            drawDownArrow();
        }
        if (hasPrevPage()) {
            drawUpArrow();
        }
        drawSoftKeys();
    }

    /**
     * Six shrinking lines make a downward triangle whose color alternates every 500 ms;
     * drawUpArrow and drawLeftArrow use the same colors and timing.
     */
    public final void drawDownArrow() {
        clipTo(22800327812907015L);
        if (System.currentTimeMillis() % 1000L < 500L) {
            graphics.setColor(8921634);
        } else {
            graphics.setColor(15632520);
        }
        graphics.drawLine(1, 0, clipW - 1, 0);
        graphics.drawLine(2, 1, clipW - 2, 1);
        graphics.drawLine(3, 2, clipW - 3, 2);
        graphics.drawLine(4, 3, clipW - 4, 3);
        graphics.drawLine(5, 4, clipW - 5, 4);
        graphics.drawLine(6, 5, clipW - 6, 5);
        popClip();
    }

    public final void drawUpArrow() {
        clipTo(22800289158201351L);
        if (System.currentTimeMillis() % 1000L < 500L) {
            graphics.setColor(8921634);
        } else {
            graphics.setColor(15632520);
        }
        graphics.drawLine(1, 5, clipW - 1, 5);
        graphics.drawLine(2, 4, clipW - 2, 4);
        graphics.drawLine(3, 3, clipW - 3, 3);
        graphics.drawLine(4, 2, clipW - 4, 2);
        graphics.drawLine(5, 1, clipW - 5, 1);
        graphics.drawLine(6, 0, clipW - 6, 0);
        popClip();
    }

    public final void drawLeftArrow() {
        clipTo(10978065258053645L);
        if (System.currentTimeMillis() % 1000L < 500L) {
            graphics.setColor(8921634);
        } else {
            graphics.setColor(15632520);
        }
        graphics.drawLine(1, 2, 1, clipH - 2);
        graphics.drawLine(2, 3, 2, clipH - 3);
        graphics.drawLine(3, 4, 3, clipH - 4);
        graphics.drawLine(4, 5, 4, clipH - 5);
        graphics.drawLine(5, 6, 5, clipH - 6);
        popClip();
    }

    public void drawMenuOverlay() {
    }

    public void drawStoryScreen() {
        clipTo(11534544L);
        graphics.drawImage(titleImage, 0, 0, 20);
        popClip();
        clipTo(563276382208098L);
        drawPanel(16777215, 16772829, 14531464);
        popClip();
        drawStoryText();
        drawSoftKeys();
    }

    public void drawSelectOverlay() {
    }

    public void drawLevelSelect() {
        clipTo(11534544L);
        graphics.drawImage(titleImage, 0, 0, 20);
        popClip();
        drawSelectPanel();
        if (getSelected() > 0) {
            drawUpArrow();
        }
        if (getSelected() < getItemCount() - 1) {
            drawDownArrow();
        }
        drawSoftKeys();
    }

    public final void drawSelectPanel() {
        clipTo(563276382208098L);
        drawPanel(16777215, 16772829, 14531464);
        popClip();
        drawSelectMenu();
    }

    /**
     * Shows the table for the stage just played, starting at entry (levelIndex + 1) * 5.
     */
    public void drawHighScores() {
        int first = (getLevelIndex() + 1) * 5;
        drawTitleImage();
        drawHeader(getString(34 + getLevelIndex()));
        drawScoreRows(first);
        drawSoftKeys();
    }

    /**
     * The list cursor picks which of the eight tables is shown.
     */
    public void drawHighScoreBrowser() {
        int first = getSelected() * 5;
        drawTitleImage();
        drawHeader(GameFlow.getItemName(getSelected()));
        drawScoreRows(first);
        if (getSelected() > 0) {
            drawUpArrow();
        }
        if (getSelected() < getItemCount() - 1) {
            drawDownArrow();
        }
        drawSoftKeys();
    }

    public void drawScoresOverlay() {
    }

    public void drawBrowserOverlay() {
    }

    public void drawMenuScreen() {
        drawTitleImage();
        drawMenuPanel();
        drawMenuItems();
        drawSoftKeys();
    }

    /**
     * Tiles outfit 20 across the top strip, then draws the score and the lives inside their own
     * clips, all nested in the strip clip that the final pop removes.
     */
    public final void drawHud() {
        clipTo(11534356L);
        int tileWidth = self().outfitWidth(20);
        for (int x = 0; x < clipW; x += tileWidth) {
            drawOutfit(graphics, 20, x, 0);
        }
        clipTo(562958550368270L);
        String label = self().getString(49);
        String text = new StringBuffer().append(label).append(" ").append(self().getScore()).toString();
        drawText(4, graphics, text, 0, 3, 20);
        popClip();
        clipTo(30962260327268366L);
        int remaining = self().getLives();
        // Lives fill the four slots from the right: slot i shows when lives are at least 4 - i, so
        // 2 lives draw slots 2 and 3.
        for (int i = 0; i < 4; i++) {
            int x = 15 * i;
            int y = 0;
            if (remaining >= 4 - i) {
                drawOutfit(graphics, 36, x, y);
            }
        }
        popClip();
        popClip();
    }

    /**
     * While not paused the image jumps to a random vertical offset each frame and is drawn twice,
     * one copy a clip height above, so the clip stays covered.
     */
    public final void drawRain(boolean visible) {
        clipTo(85910880444L);
        Image image = self().getScene().getRainImage();
        if (!self().timerPaused) {
            bgOffset = (int) (nextRandom() * clipH);
        }
        graphics.drawImage(image, 0, bgOffset, 20);
        graphics.drawImage(image, 0, bgOffset - clipH, 20);
        popClip();
    }

    public final void drawInstructions() {
        drawGame();
        clipTo(3940984691097657L);
        drawPanel(16777215, 16772829, 14531464);
        popClip();
        TextPager pager = getPager(5);
        pager.setText(getString(79));
        pager.draw(graphics);
        drawSoftKeys();
    }

    /**
     * Layers, back to front: parallax background centered in the 3D area (y 94 is 20 + 188 / 2),
     * HUD, 3D world, rain on stages without clouds, event messages and the progress bar.
     */
    public final void drawGame() {
        drawingTitle = true;
        if (!titleFresh) {
            Scene current = self().getScene();
            Image image = current.getBackground();
            clipTo(85910880444L);
            graphics.drawImage(image, getImageOffsetX(image) + 88, getImageOffsetY(image) + 94, 3);
            popClip();
            drawHud();
            render3D(graphics);
            if (!current.hasClouds()) {
                drawRain(true);
            }
            drawEventText();
            drawProgressBar();
        }
        drawingTitle = false;
    }

    public final void drawMessageBox(int textId) {
        String text = getString(textId);
        clipTo(1970604020465740L);
        drawOutfit(graphics, 39, 0, 0);
        popClip();
        clipTo(3096602711031844L);
        drawAligned(4, text, 3);
        popClip();
    }

    /**
     * Turn bonus and star messages add a multiplier line for counts above 1, and any pending bonus
     * shows as +points lower down.
     */
    public final void drawEventText() {
        if (eventType == 1) {
            drawOutlinedText(new String(getString(70)), 50);
            int combo = getCombo();
            if (combo > 1) {
                drawOutlinedText(new String(new StringBuffer().append(getString(72)).append(" ").append(combo).toString()), 75);
            }
        }
        if (eventType == 4) {
            drawOutlinedText(new String(getString(71)), 50);
            int catches = getStarStreak();
            if (catches > 1) {
                drawOutlinedText(new String(new StringBuffer().append(getString(72)).append(" ").append(catches).toString()), 75);
            }
        }
        if (eventType == 3) {
            drawOutlinedText(getString(52), 50);
        }
        if (getBonusPoints() != 0) {
            drawOutlinedText(new String(new StringBuffer().append("+").append(getBonusPoints()).toString()), 160);
        }
    }

    private final int eventColor() {
        return (int) ((int) ((int) (15658513 + ((eventUntil - elapsedTime()) * 0 / 1000L & 0xff0000L))
                + ((eventUntil - elapsedTime()) * 0 / 1000L & 0xff00L)) + ((eventUntil - elapsedTime()) * 0 / 1000L & 0xffL));
    }

    /**
     * Four black copies offset diagonally by one pixel form an outline around the colored text,
     * centered across the clip width.
     */
    private final void drawOutlinedText(String text, int y) {
        graphics.setColor(0);
        graphics.setFont(Font.getFont(64, 0, 16));
        int x = (clipW - graphics.getFont().stringWidth(text)) / 2;
        graphics.drawString(text, x - 1, y - 1, 20);
        graphics.drawString(text, x + 1, y - 1, 20);
        graphics.drawString(text, x + 1, y + 1, 20);
        graphics.drawString(text, x - 1, y + 1, 20);
        graphics.setColor(eventColor());
        graphics.drawString(text, x, y, 20);
    }

    private final void drawProgressMarker(int x, int y) {
        drawOutfit(graphics, 37, 169, y);
    }

    /**
     * Scales the plane's z position so the last spawn value fills the 165-pixel bar. Example: a
     * plane halfway to that value puts the marker 82 pixels above the bar's bottom.
     */
    public final void drawProgressBar() {
        int x = 164;
        int y = 24;
        int height = 165;
        drawOutfit(graphics, 38, x, y);
        Scene current = getScene();
        float scale = (float) height / current.getSpawnData()[current.getCount() * 4 - 1];
        drawProgressMarker(x, y + height - (int) (getPlane().getPosition()[2] * scale));
    }

    /**
     * The viewport starts below the 20-pixel HUD strip; the target is released in finally so it is
     * never left bound after a failed render.
     */
    protected void render3D(Object target) {
        try {
            Graphics3D.getInstance().bindTarget(target);
            Graphics3D.getInstance().setViewport(0, 20, 176, 188);
            renderWorld();
        } finally {
            Graphics3D.getInstance().releaseTarget();
        }
    }

    /**
     * align applies the camera alignment set in buildWorld before each render.
     */
    protected void renderWorld() {
        getWorld().align(null);
        Graphics3D.getInstance().render(self().getWorld());
    }

    /**
     * The stopwatch is updated before the frame reads its time, so the delta checks see the
     * current time.
     */
    public void updatePlaying() {
        stopwatch.update();
        onFrameUpdate(stopwatch.getElapsed());
    }

    public void updateStarting() {
        stopwatch.update();
        onFrameStart(stopwatch.getElapsed());
    }

    /**
     * A soft key panel and label are drawn only when GameFlow gives a label for that side.
     */
    private final void drawSoftKeys() {
        clipTo(563770296893456L);
        String left = GameFlow.getSoftKeyLabel(0);
        if (left != null && left != "") {
            drawPanel(14535850, 14535850, 12290116);
            clipTo(1126733134954509L);
            drawAligned(1, left, 3);
            popClip();
        }
        popClip();
        clipTo(28711267967959056L);
        String right = GameFlow.getSoftKeyLabel(1);
        if (right != null && right != "") {
            drawPanel(14535850, 14535850, 12290116);
            clipTo(28992755829309453L);
            drawAligned(1, right, 3);
            popClip();
        }
        popClip();
    }

    private final void drawTitleImage() {
        clipTo(11534544L);
        graphics.drawImage(titleImage, 0, 0, 20);
        popClip();
    }

    private final void drawMenuPanel() {
        clipTo(9007723248091199L);
        drawPanel(16777215, 16772829, 14531464);
        popClip();
    }

    private final void drawTextPanel() {
        clipTo(563276382208110L);
        drawPanel(16777215, 16772829, 14531464);
        popClip();
    }

    private final void drawHeader(String text) {
        clipTo(7318671525085284L);
        drawPanel(16777215, 16772829, 14531464);
        popClip();
        clipTo(7600150796632089L);
        drawOutfit(graphics, 41, 0, 0);
        popClip();
        clipTo(10414939217068047L);
        drawAligned(4, text, 3);
        popClip();
    }

    // Rounded panel filling the current clip
    private void drawPanel(int fill, int border, int edge) {
        graphics.setColor(fill);
        graphics.fillRect(2, 2, clipW - 4, clipH - 4);
        graphics.setColor(border);
        graphics.drawRect(1, 1, clipW - 3, clipH - 3);
        graphics.setColor(edge);
        graphics.drawLine(3, 0, clipW - 4, 0);
        graphics.drawLine(0, 3, 0, clipH - 4);
        graphics.drawLine(clipW - 1, 3, clipW - 1, clipH - 4);
        graphics.drawLine(3, clipH - 1, clipW - 4, clipH - 1);
        graphics.drawLine(1, 2, 2, 1);
        graphics.drawLine(clipW - 3, 1, clipW - 2, 2);
        graphics.drawLine(clipW - 3, clipH - 2, clipW - 2, clipH - 3);
        graphics.drawLine(1, clipH - 3, 2, clipH - 2);
        graphics.setColor(edge);
        graphics.drawLine(0, 2, 2, 0);
        graphics.drawLine(clipW - 3, 0, clipW - 1, 2);
        graphics.drawLine(clipW - 3, clipH - 1, clipW - 1, clipH - 3);
        graphics.drawLine(0, clipH - 3, 2, clipH - 1);
    }
}
