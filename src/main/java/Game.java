/*
 * Runs the game on one thread: run calls tick and render once per TICK_MS while holding a lock on
 * Game.class, and the key callbacks take the same lock, so input never lands in the middle of a
 * frame. tick takes one path per frame by priority (level change, menu, revive, fade, dialog,
 * door, then normal play), updates the player before the other actors, then moves the camera,
 * streams nearby level objects into the actor list and frees the slots released that frame. Levels
 * are read from text resources holding the tile map, one object row per cell and keyframe tracks;
 * a level's object flags are stored when it is left. Keys pressed during a frame stay latched
 * until endInput clears them at the end of that frame.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game: the full-screen canvas, its frame loop, the level (tile map, objects, keyframe
 * scripts), the list of live actors, input, camera, HUD, dialogs and the game's flow between
 * levels. Every member the actors use is static.
 * <p>
 * The device's audio is a stand-in: {@link #playSound} and the music tracks (levelTrack,
 * musicMode, zoneTrack into playingTrack) are only recorded, as there are no sound files.
 */
public final class Game extends GameCanvas implements Runnable, CommandListener {

    /** Milliseconds per frame: about 16 frames a second. */
    static final int TICK_MS = 60;
    /**
     * Size of the slot arrays; once every slot is taken, addActor returns -1.
     */
    static final int MAX_ACTORS = 160;
    static final int VIEW_W = 240, VIEW_H = 320;
    /** The world shows above the HUD panel, which takes the screen's bottom from PLAY_H. */
    static final int PLAY_H = 224;

    // ---- world and tiles ----
    static byte[] map = new byte[0];
    /**
     * Map size in 16-px tiles; map is row-major and mapCols wide.
     */
    static int mapCols, mapRows;
    /** Floor line of the kind-25 arena, px. */
    static int floorY;

    // ---- the actor list ----
    static Actor[] actors = new Actor[MAX_ACTORS];
    /**
     * nextActor chains slots in insertion order from firstActor to -1. linked marks the slots in
     * that chain; taken marks the slots addActor may not reuse, and it stays set for one frame
     * after a slot is unlinked.
     */
    static short[] nextActor = new short[MAX_ACTORS];
    static int firstActor = -1;
    private static int lastActor = -1;
    private static final boolean[] linked = new boolean[MAX_ACTORS];
    private static final boolean[] taken = new boolean[MAX_ACTORS];
    /**
     * Slots unlinked this frame, freed by reclaim at the end of tick.
     */
    private static final Vector released = new Vector();

    // ---- level objects ----
    /** Per cell: 0x10 live here, 0x40 interpolate keyframes, 0x400 gone for good, 0x800 done this visit, 128 solid. */
    static int[] objectFlags = new int[1];
    static int flagCount;
    static short[][] objects = new short[0][];
    /**
     * One entry per level number: a level's objectFlags array is stored when the level is left,
     * and read back when the level is loaded again.
     */
    private static int[][] savedFlags = new int[16][];
    /** Cells that dropped themselves when streamed in: they stay out until the next warp. */
    private static boolean[] dropped = new boolean[0];

    // ---- input ----
    private static int held, pressed, tapped, lastTapBit, lastTapTick = -100;
    static int menuIndex = -1;
    static boolean inputLocked, inputBlocked;

    // ---- camera ----
    static int cameraX, cameraY;
    static boolean redraw, transitioning;
    static int viewLimit = 320;

    // ---- timing ----
    static int frameCounter, blinkCounter;
    /** Play state code: the actors' animations run only while it is 0xf, 0x1f or 0x104. */
    static int playState = 0xf;
    static int fadeTimer, respawnTimer;
    private static final Random random = new Random();

    // ---- items, specials, inventory ----
    /** Inventory: entry 2i+1 counts item i; item 6 (entry 13) revives. */
    static int[] inventory = new int[14];
    static int autoHpItem, autoMpItem = 2, autoUseMode;
    static int selectedSpecial = 35;
    static int learnedSpecials;
    /**
     * Indexed by special number minus 34: special 35 has bit 1 and special 39 has bit 16.
     */
    static int[] specialBits = {0, 1, 2, 4, 8, 16};
    static boolean specialActive, hintShown;
    static int hintCount = 1;
    static int[][] statRows;

    // ---- flow ----
    static int currentLevel, maxLevel, pendingLevel = -1;
    static boolean eventPending;
    static int eventTextId;
    static boolean frozen, dialogActive, triggerArmed = true, indicatorReady = true;
    /**
     * A dialog shows while either id is not -1, pendingId's text first. When doorAction is
     * non-zero the same two fields instead hold the warp's level and cell.
     */
    static int pendingId = -1, pendingParam = -1, doorAction;
    static int[] levelBits = new int[16];
    static int storyProgress, hitCount;
    static boolean doorOpen, bossAlert, needsRefresh, flashActive;
    static boolean sweepActive, strikesActive;
    static int mode;

    // ---- keyframe scripts, sound, HUD ----
    /** [group][track] keyframes, 8 bytes a key. */
    static byte[][][] sceneTracks = new byte[0][][];
    /** [group][track] the cell of the actor that plays the track. */
    static int[][] trackCells = new int[0][];
    static int sceneGroup, sceneCell;
    static Actor sceneActor;
    /**
     * sceneTick is -1 when no scene runs; during a scene it is sceneFrames / 3, so one key tick
     * lasts three frames.
     */
    static int sceneTick = -1, sceneFrames;
    static int sceneEvent, sceneEventTicks, sceneEventEnd;
    static int musicMode, levelTrack, zoneTrack, playingTrack;
    static int lastSound = -1;
    static Graphics screen;
    static AnimSet extra;
    static AnimSet[] animSets = new AnimSet[111];
    static int[] animTimes = {4, 4, 4, 4, 4, 4, 4, 4};
    static String[] texts = new String[0];

    // ---- presentation state ----
    private static int flashTicks, shakeTicks, hitTicks, levelUpTicks, sweepTicks, strikeCount;
    private static int dyingTicks, captionTicks, sceneLine;
    private static String caption;
    private static boolean sceneRunning, ridingLift;
    private static int[] menuItems = new int[0];
    private static String notice;
    private static int noticeTicks;

    private final GameMIDlet midlet;
    private volatile Thread thread;
    private volatile boolean running;

    Game(GameMIDlet midlet) {
        super(false);
        this.midlet = midlet;
        setFullScreenMode(true);
        addCommand(new Command("Exit", Command.EXIT, 1));
        setCommandListener(this);
    }

    /**
     * Exit is the only command added, so every command ends the MIDlet.
     */
    public void commandAction(Command c, Displayable d) {
        midlet.exit();
    }

    // ======================================================================
    // Start and frame loop

    void start() {
        // Calling start again while the thread runs does nothing.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * thread is cleared first so that a later start can begin a new loop. The join is skipped when
     * stop runs on the game thread itself, which would otherwise wait on itself forever.
     */
    void stop() {
        running = false;
        Thread t = thread;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public void run() {
        // after setFullScreenMode the canvas has a new buffer, so the graphics is taken here
        Graphics g = getGraphics();
        // newGame runs only when there is no player yet; a start after stop resumes the game where
        // it left off.
        synchronized (Game.class) {
            if (Actor.player == null) {
                newGame();
            }
        }
        while (running) {
            long t0 = System.currentTimeMillis();
            synchronized (Game.class) {
                tick();
                render(g);
            }
            flushGraphics();
            // Sleeps for what remains of the 60 ms frame, but never less than 5 ms: a frame that
            // took 42 ms sleeps 18, and one that took 70 ms sleeps 5.
            long wait = TICK_MS - (System.currentTimeMillis() - t0);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** Loads the shared data, builds the player and enters level 0. */
    static void newGame() {
        // A kind with no resource keeps a null set.
        for (int kind = 0; kind < animSets.length; kind++) {
            animSets[kind] = AnimSet.load(String.valueOf(kind));
        }
        extra = AnimSet.load("extra");
        Actor.viewW = VIEW_W;
        Actor.viewH = VIEW_H;
        // animSets[1] must exist, because the player's rows are also Actor.moveTable.
        Actor.moveTable = animSets[1].rows;
        Actor.hitTable = animSets[30] != null ? animSets[30].rows : null;
        statRows = table("/data/stats.txt");
        texts = uncommented(readLines(Game.class.getResourceAsStream("/data/text.txt")));
        held = 0;
        pressed = 0;
        tapped = 0;
        mode = 0;
        menuIndex = -1;
        learnedSpecials = 0;
        selectedSpecial = 35;
        Actor.anchor = null;
        Actor.altEffect = null;
        Actor.current = null;
        Actor.font = null;
        Actor.cutscene = 0;
        Actor.specialMode = 0;
        Actor.cooldown = 100;
        Actor.playerLevel = 0;
        Actor.xp = 0;
        Actor.money = 0;
        Actor.trapCount = 0;
        Actor.attackCount = 0;
        FloatingText.live.removeAllElements();
        inventory = new int[14];
        // Odd entries are counts: 5 each of items 0 and 2, 2 each of items 1 and 3, and no revive.
        inventory[1] = 5;
        inventory[3] = 2;
        inventory[5] = 5;
        inventory[7] = 2;
        levelBits = new int[16];
        savedFlags = new int[16][];
        // no level is left, so enterLevel saves no flags into the fresh table
        flagCount = 0;
        Actor p = new Actor();
        p.kind = 1;
        p.animSet = animSets[1];
        p.animData = Actor.moveTable;
        Actor.player = p;
        Actor.guard = new Actor();
        Actor.guard.animSet = extra;
        // The guard plays the extra set in mode 15, and in mode 16 while a dialog shows;
        // paintActors switches between the two.
        Actor.guard.setMode(15);
        maxLevel = 0;
        pendingLevel = -1;
        Actor.entryCell = 0;
        enterLevel(0);
    }

    /** One frame, in the order the actors need: timers, player, the others, camera. */
    static void tick() {
        frameCounter++;
        blinkCounter++;
        if (flashTicks > 0 && --flashTicks == 0) {
            flashActive = false;
        }
        if (shakeTicks > 0) {
            shakeTicks--;
        }
        if (hitTicks > 0) {
            hitTicks--;
        }
        if (levelUpTicks > 0) {
            levelUpTicks--;
        }
        if (noticeTicks > 0) {
            noticeTicks--;
        }
        // Mode 6 picks the next level. For example, with currentLevel 1, maxLevel 3 and nothing
        // pending the next level is 2; with currentLevel 2 and maxLevel 2 it wraps to 0.
        if (mode == 6) {
            mode = 0;
            // a newly reached level first; else the next one, and after the furthest back to 0
            if (pendingLevel == currentLevel) {
                pendingLevel = -1;
            }
            int next = pendingLevel >= 0 ? pendingLevel : currentLevel < maxLevel ? currentLevel + 1 : 0;
            // Health is carried over as at least 1, so a level change never brings in a dead
            // player.
            Actor.savedHealth = Math.max(1, Actor.player.health);
            Actor.savedMagic = Actor.player.flag;
            Actor.entryCell = 0;
            enterLevel(next);
            endInput();
            return;
        }
        if (mode == 10) {
            menuTick();
            endInput();
            return;
        }
        // Mode 35 spends one revive, restores full health and clears the cooldown, then the frame
        // goes on as normal play.
        if (mode == 35) {
            mode = 0;
            inventory[REVIVE]--;
            Actor.player.health = Actor.maxHealth;
            Actor.cooldown = 0;
            notice("REVIVED");
        }
        // While the fade counts down nothing else runs; when it reaches 0, respawn restarts the
        // level.
        if (fadeTimer > 0) {
            if (--fadeTimer == 0) {
                respawn();
            }
            endInput();
            return;
        }
        if (dialogShowing()) {
            playState = 0;
            // Fire clears pendingId first and pendingParam second, so a dialog holding two texts
            // takes two presses. Once both are cleared, a running scene keeps dialogActive set
            // until endScene clears it.
            if (isKeyPressed(1 << 20)) {
                if (pendingId != -1) {
                    pendingId = -1;
                } else {
                    pendingParam = -1;
                }
                if (pendingId == -1 && pendingParam == -1) {
                    if (!sceneRunning) {
                        dialogActive = false;
                    }
                    triggerArmed = true;
                    sceneEvent = 0;
                }
            }
            endInput();
            return;
        }
        playState = 0xf;
        // A warp goes to level pendingId at cell pendingParam. A negative level only clears the
        // door, and play goes on in this same frame.
        if (doorAction != 0) {
            int level = pendingId, cell = pendingParam;
            doorAction = 0;
            pendingId = -1;
            pendingParam = -1;
            triggerArmed = true;
            if (level >= 0) {
                Actor.savedHealth = Math.max(1, Actor.player.health);
                Actor.savedMagic = Actor.player.flag;
                // a door within the level keeps the save point the player comes back to
                int back = level == currentLevel ? Actor.entryCell : cell;
                Actor.entryCell = cell;
                enterLevel(level);
                // The player is placed from entryCell during the load, so the field holds the
                // door's cell only for enterLevel and then takes the cell to come back to.
                Actor.entryCell = back;
                endInput();
                return;
            }
        }
        if (eventPending) {
            eventPending = false;
            // The event's text becomes a dialog, which dialogShowing catches on the next frame.
            pendingId = eventTextId;
        }
        // A scene starts only once, on the first frame of play after the dialog that set
        // sceneActor.
        if (dialogActive && sceneActor != null && sceneTick == -1 && !sceneRunning) {
            startScene();
        }
        if (sceneRunning) {
            // On the scene's first frame sceneTick is -1, so sceneFrames stays 0; seven frames
            // later sceneFrames is 7 and sceneTick is 2.
            sceneFrames = sceneTick < 0 ? 0 : sceneFrames + 1;
            sceneTick = sceneFrames / 3;
        }
        // A zone's track plays only while the scene's musicMode is 0.
        if (musicMode == 0 && zoneTrack != 0) {
            playingTrack = zoneTrack;
        } else {
            playingTrack = musicMode;
        }
        if (sceneEvent != 0) {
            sceneStep();
        }
        if (needsRefresh) {
            needsRefresh = false;
            updateHud(true);
        }
        // the player first, then every other live actor in list order
        Actor p = Actor.player;
        // at a door (its indicator is up) or a save point Fire uses it instead of attacking
        inputLocked = Actor.inMenu || atSavePoint(p);
        if (sceneRunning && p.sceneTrack >= 0) {
            p.followTrack();
        } else {
            p.update();
        }
        // next is read before the update. A slot released during the walk keeps its own nextActor
        // entry until reclaim, so the walk can still pass through it, and linked[i] skips its
        // update.
        int i = firstActor;
        while (i >= 0) {
            int next = nextActor[i];
            Actor a = actors[i];
            // The player sits in the list but was already updated above.
            if (a != p && linked[i]) {
                if (sceneRunning && a.sceneTrack >= 0) {
                    a.followTrack();
                } else {
                    a.update();
                }
            }
            i = next;
        }
        // A scene ends on the first tick after its latest key.
        if (sceneRunning && sceneTick > sceneEnd()) {
            endScene();
        }
        FloatingText.tickAll();
        if (Actor.specialMode == 5 && dyingTicks > 0 && --dyingTicks == 0) {
            // the knock-out freeze ends and the death animation plays
            Actor.specialMode = 0;
        }
        // The fade starts only if the player is still in action 42 when the timer runs out; it
        // then runs 70 frames before respawn.
        if (respawnTimer > 0 && --respawnTimer == 0 && fadeTimer == 0 && Actor.player.action == 42) {
            fadeTimer = 70;
        }
        if (sweepTicks > 0 && --sweepTicks == 0) {
            sweepActive = false;
        }
        if (Actor.specialMode < 1 || Actor.specialMode > 4) {
            // a special's screen stays still: its effects are placed on the view
            follow();
        }
        // reclaim runs last, so a slot released during this frame is reused only from the next
        // frame on.
        stream();
        reclaim();
        endInput();
    }

    // ======================================================================
    // Levels

    /** Loads level {@code n} and starts the player in it (at cell entryCell, 0 = the start). */
    static void enterLevel(int n) {
        // Stores the flags of the level being left. On a new game flagCount is 0, so the fresh
        // table stays empty; level numbers of 16 and up are never stored.
        if (objectFlags != null && flagCount > 0 && currentLevel < savedFlags.length) {
            savedFlags[currentLevel] = objectFlags;
        }
        currentLevel = n;
        loadLevel(n);
        // After clearList every slot is free, so the player always gets slot 0, ahead of the
        // anchor pair and every streamed object.
        clearList();
        Actor p = Actor.player;
        addActor(p);
        p.cell = 0;
        p.bits = 0;
        p.velX = 0;
        p.velY = 0;
        // Object 0 of every level is the start point: x and y in pixels at [3] and [4], facing
        // left when [5] is non-zero.
        p.posX = objects[0][3] << 8;
        p.posY = objects[0][4] << 8;
        p.facingLeft = objects[0][5] != 0;
        // If the player's kind was changed, it becomes kind 1 again with its own set and rows, and
        // the cutscene ends.
        if (p.kind != 1) {
            p.kind = 1;
            p.animSet = animSets[1];
            p.animData = Actor.moveTable;
            Actor.cutscene = 0;
        }
        if (Actor.anchor != null) {
            addActor(Actor.anchor);
            addActor(Actor.altEffect);
        }
        Actor.focusTarget = null;
        Actor.onLift = false;
        sceneActor = null;
        dialogActive = false;
        sceneRunning = false;
        sceneTick = -1;
        pendingId = -1;
        pendingParam = -1;
        doorAction = 0;
        triggerArmed = true;
        indicatorReady = true;
        Actor.inMenu = false;
        Actor.specialMode = 0;
        // Room edges belong to the old level, and follow reads them, so they are cleared before
        // the camera moves.
        for (int i = 0; i < Actor.roomEdges.length; i++) {
            Actor.roomEdges[i] = null;
        }
        musicMode = levelTrack;
        zoneTrack = 0;
        transitioning = false;
        // follow runs before initLevel so the camera is valid while the player is set up; refresh
        // then centres on the final position and streams the objects around it.
        follow();
        p.initLevel();
        if (Actor.entryCell > 0 && Actor.entryCell < flagCount) {
            // the warp's object (a save point, a door) belongs to its room like a streamed one
            objectFlags[Actor.entryCell] |= 0x10;
        }
        if (ridingLift) {
            ridingLift = false;
            arriveByLift();
        }
        refresh(false);
        updateHud(true);
    }

    /** Reads {@code /levels/<n>.txt}: floor, track, the tile map, objects and keyframe tracks. */
    static void loadLevel(int n) {
        // Lines between "map" and "end" are taken as map rows just as they are, with blank ones
        // already dropped by readLines; every other line is recognised by its prefix.
        String[] lines = readLines(Game.class.getResourceAsStream("/levels/" + n + ".txt"));
        Vector rows = new Vector();
        Vector objs = new Vector();
        Vector keys = new Vector();
        boolean inMap = false;
        for (int i = 0; i < lines.length; i++) {
            String l = lines[i];
            if (inMap) {
                if (l.startsWith("end")) {
                    inMap = false;
                } else {
                    rows.addElement(l);
                }
                continue;
            }
            if (l.startsWith("map")) {
                inMap = true;
            } else if (l.startsWith("floor")) {
                floorY = numbers(l)[0];
            } else if (l.startsWith("track")) {
                levelTrack = numbers(l)[0];
            } else if (l.startsWith("o ")) {
                objs.addElement(numbers(l));
            } else if (l.startsWith("k ")) {
                keys.addElement(numbers(l));
            }
        }
        mapRows = rows.size();
        mapCols = 0;
        for (int r = 0; r < mapRows; r++) {
            // Rows may differ in length: the map is as wide as the longest row, and shorter rows
            // are padded with '.', which tileCode turns into -1 (empty).
            mapCols = Math.max(mapCols, ((String) rows.elementAt(r)).length());
        }
        map = new byte[mapRows * mapCols];
        for (int r = 0; r < mapRows; r++) {
            String row = (String) rows.elementAt(r);
            for (int c = 0; c < mapCols; c++) {
                map[r * mapCols + c] = tileCode(c < row.length() ? row.charAt(c) : '.');
            }
        }
        int cells = 0;
        for (int i = 0; i < objs.size(); i++) {
            cells = Math.max(cells, ((int[]) objs.elementAt(i))[0] + 1);
        }
        objects = new short[cells][];
        for (int i = 0; i < objs.size(); i++) {
            int[] v = (int[]) objs.elementAt(i);
            // An object row keeps its cell at [0]: [1] is the kind, [2] is passed to Actor.create,
            // [3] and [4] are x and y in pixels, [5] is the facing, [6] holds the starting flags,
            // and [7] onward are params. Every row must therefore have at least seven values.
            short[] o = new short[v.length];
            for (int k = 0; k < v.length; k++) {
                o[k] = (short) v[k];
            }
            objects[v[0]] = o;
        }
        flagCount = cells;
        int[] saved = n < savedFlags.length ? savedFlags[n] : null;
        objectFlags = new int[cells];
        for (int c = 0; c < cells; c++) {
            if (saved != null && c < saved.length) {
                // A revisited level keeps its flags but loses 0x10 and 0x800, since no actor is
                // live on entry and the visit is new: a saved 0x450 loads as 0x440.
                objectFlags[c] = saved[c] & ~(0x10 | 0x800);
            } else if (objects[c] != null) {
                objectFlags[c] = objects[c][6];
            }
        }
        loadTracks(keys);
    }

    /** Keyframe lines "k group cell tick anim x y flags" become tracks, one per (group, cell). */
    private static void loadTracks(Vector keys) {
        int groups = 0;
        for (int i = 0; i < keys.size(); i++) {
            groups = Math.max(groups, ((int[]) keys.elementAt(i))[0] + 1);
        }
        sceneTracks = new byte[groups][][];
        trackCells = new int[groups][];
        for (int g = 0; g < groups; g++) {
            Vector cells = new Vector();
            for (int i = 0; i < keys.size(); i++) {
                int[] k = (int[]) keys.elementAt(i);
                // Tracks keep the order in which their cells first appear among the keys.
                Integer c = new Integer(k[1]);
                if (k[0] == g && !cells.contains(c)) {
                    cells.addElement(c);
                }
            }
            sceneTracks[g] = new byte[cells.size()][];
            trackCells[g] = new int[cells.size()];
            for (int t = 0; t < cells.size(); t++) {
                int cell = ((Integer) cells.elementAt(t)).intValue();
                trackCells[g][t] = cell;
                Vector track = new Vector();
                for (int i = 0; i < keys.size(); i++) {
                    int[] k = (int[]) keys.elementAt(i);
                    if (k[0] == g && k[1] == cell) {
                        track.addElement(k);
                    }
                }
                // Each key is 8 bytes: [0] tick, [1] anim, [2] left 0, [3..4] x and [5..6] y as
                // big-endian shorts that toCoord rebuilds, and [7] flags. Ticks above 255 wrap.
                // Keys stay in file order, and sceneEnd takes the last key's tick as the track's
                // end, so each track's keys must be listed in tick order.
                byte[] data = new byte[track.size() * 8];
                for (int j = 0; j < track.size(); j++) {
                    int[] k = (int[]) track.elementAt(j);
                    data[j * 8] = (byte) k[2];
                    data[j * 8 + 1] = (byte) k[3];
                    data[j * 8 + 3] = (byte) (k[4] >> 8);
                    data[j * 8 + 4] = (byte) k[4];
                    data[j * 8 + 5] = (byte) (k[5] >> 8);
                    data[j * 8 + 6] = (byte) k[5];
                    data[j * 8 + 7] = (byte) k[6];
                }
                sceneTracks[g][t] = data;
            }
        }
    }

    /**
     * The low bits give the shape that drawTiles draws (10 a full block, 7 a slope, 8 and 9
     * half-height slopes), and 128 gives the mirrored form; as a byte, 7 | 128 is -121.
     */
    static byte tileCode(char c) {
        switch (c) {
            case '#': return 10;
            case '\\': return 7;
            case '/': return (byte) (7 | 128);
            case 'a': return 8;
            case 'A': return (byte) (8 | 128);
            case 'b': return 9;
            case 'B': return (byte) (9 | 128);
            default: return -1;
        }
    }

    /** The map byte at 8.8 position x, y, sign-extended: -1 empty, &63 type, &128 mirrored. */
    static int tileAtPos(int x, int y) {
        // Shifting by 12 is the 8.8-to-pixel shift of 8 plus division by 16, so one tile is 4096
        // units: x = 0x5800 (88 px) is column 5. The sign check comes first because a negative x
        // would shift to a negative column.
        int col = x >> 12;
        int row = y >> 12;
        if (x < 0 || y < 0 || col >= mapCols || row >= mapRows) {
            return -1;
        }
        // Sign extension makes mirrored tiles negative, so callers test them with & 63 and & 128
        // rather than by comparing values.
        return map[row * mapCols + col];
    }

    /** Tiles upward from x, y: entry i is the tile i rows above, for i below n; the rest -1. */
    static byte[] tileColumn(int x, int y, int n) {
        byte[] col = new byte[7];
        for (int i = 0; i < 7; i++) {
            col[i] = (byte) (i < n ? tileAtPos(x, y - i * 4096) : -1);
        }
        return col;
    }

    /** The stats row of character level n: [2] XP to next, [3] HP, [4] MP, [5] attack, [6] defence. */
    static int[] statsFor(int n) {
        // Row n is the nth non-comment line of stats.txt; n must fall within those rows.
        int[] r = statRows[n];
        return new int[] {n, 0, r[0], r[1], r[2], r[3], r[4]};
    }

    /**
     * Restarts the current level, placing the player at entryCell, the save point last kept by a
     * door or warp.
     */
    private static void respawn() {
        Actor.savedHealth = 0;
        Actor.player.pendingDamage = 0;
        Actor.player.physicsFlags = 2;
        Actor.cooldown = 100;
        respawnTimer = 0;
        enterLevel(currentLevel);
    }

    /** After a lift ride the player comes down on the lift that names this level. */
    private static void arriveByLift() {
        for (int c = 0; c < objects.length; c++) {
            short[] o = objects[c];
            // The arrival lift is a kind-41 object whose first param is the current level; a lift
            // marked gone (0x400) is skipped.
            if (o != null && o[1] == 41 && o.length > 7 && o[7] == currentLevel && (objectFlags[c] & 0x400) == 0) {
                Actor lift = loadActor(c, true);
                objectFlags[c] |= 0x10;
                lift.loadBox(2, Actor.scratch);
                // The lift stands on the top of its box 2, and the player is placed 5632 units (22
                // px) above that.
                lift.posY = Actor.scratch[1] << 8;
                Actor p = Actor.player;
                p.posX = lift.posX;
                p.posY = lift.posY - 5632;
                p.action = 49;
                Actor.onLift = true;
                follow();
                return;
            }
        }
    }

    // ======================================================================
    // The actor list

    /** Enters an actor into a free slot at the end of the list; slot -1 when the list is full. */
    static int addActor(Actor a) {
        // Takes the lowest free slot but links it at the tail of the list, so list order is
        // insertion order, not slot order.
        int s = -1;
        for (int i = 0; i < MAX_ACTORS; i++) {
            if (!taken[i]) {
                s = i;
                break;
            }
        }
        a.slot = s;
        if (s < 0) {
            return -1;
        }
        taken[s] = true;
        linked[s] = true;
        actors[s] = a;
        nextActor[s] = -1;
        if (lastActor >= 0) {
            nextActor[lastActor] = (short) s;
        } else {
            firstActor = s;
        }
        lastActor = s;
        return s;
    }

    /**
     * Unlinks a slot. The actor stays readable in actors[] and nextActor[] until the end of the
     * frame, so a walk that holds it can go on; the slot is reused after that.
     */
    static void releaseSlot(int slot) {
        if (slot < 0 || slot >= MAX_ACTORS || !linked[slot]) {
            return;
        }
        linked[slot] = false;
        int prev = -1;
        // Walks from the head to find the slot's predecessor, so the cost grows with the length of
        // the list.
        for (int i = firstActor; i >= 0 && i != slot; i = nextActor[i]) {
            prev = i;
        }
        if (prev >= 0) {
            nextActor[prev] = nextActor[slot];
        } else {
            firstActor = nextActor[slot];
        }
        if (lastActor == slot) {
            lastActor = prev;
        }
        // An actor entered again since the release keeps its newer slot.
        if (actors[slot].slot == slot) {
            actors[slot].slot = -1;
        }
        // The slot stays taken until reclaim, so addActor cannot hand it out during this frame.
        released.addElement(new Integer(slot));
    }

    private static void reclaim() {
        for (int i = 0; i < released.size(); i++) {
            int s = ((Integer) released.elementAt(i)).intValue();
            if (!linked[s]) {
                taken[s] = false;
            }
        }
        released.removeAllElements();
    }

    private static void clearList() {
        for (int i = 0; i < MAX_ACTORS; i++) {
            // Only actors whose slot points here are detached; all three arrays are reset whatever
            // the slot held.
            if (actors[i] != null && actors[i].slot == i) {
                actors[i].slot = -1;
            }
            actors[i] = null;
            linked[i] = false;
            taken[i] = false;
        }
        released.removeAllElements();
        firstActor = -1;
        lastActor = -1;
    }

    /** The slot of the live actor placed from level cell {@code cell}, or -1. */
    static int findActorIndex(int cell) {
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            if (actors[i].cell == cell && linked[i]) {
                return i;
            }
        }
        return -1;
    }

    /** Builds level object {@code cell} and enters it into the list. */
    static Actor loadActor(int cell, boolean b) {
        // A cell with no object gets a bare actor that is in no list (slot -1).
        short[] o = cell >= 0 && cell < objects.length ? objects[cell] : null;
        if (o == null) {
            Actor a = new Actor();
            a.slot = -1;
            a.cell = cell;
            return a;
        }
        short[] params = null;
        // Values after the first seven become params: a row of 9 values gives params of length 2.
        if (o.length > 7) {
            params = new short[o.length - 7];
            System.arraycopy(o, 7, params, 0, params.length);
        }
        return Actor.create(o[1], cell, params, o[2], o[3] << 8, o[4] << 8, o[5] != 0);
    }

    /** Loads the level objects near the view that are neither live nor gone. */
    private static void stream() {
        // The load window is the view widened by 64 px on each side and 96 px above and below. The
        // loop starts at cell 1 because cell 0 is the player's start.
        int l = cameraX - 64, r = cameraX + VIEW_W + 64;
        int t = cameraY - 96, b = cameraY + VIEW_H + 96;
        for (int c = 1; c < objects.length; c++) {
            short[] o = objects[c];
            if (o == null || (objectFlags[c] & (0x10 | 0x400)) != 0 || dropped[c]) {
                continue;
            }
            // An object that is already live, for instance one a scene loaded, is not loaded a
            // second time.
            if (o[3] >= l && o[3] <= r && o[4] >= t && o[4] <= b && findActorIndex(c) == -1) {
                objectFlags[c] |= 0x10;
                if (loadActor(c, true).slot == -1) {
                    // not live here (an edge on the far side, a flag-gated zone): a warp's own
                    // load keeps it, since only streamed objects carry 0x10 out of a room
                    objectFlags[c] &= ~0x10;
                    dropped[c] = true;
                }
            }
        }
    }

    /** Right and bottom edges are exclusive; a box with no width or height overlaps nothing. */
    static boolean boxesOverlap(short[] a, short[] b) {
        // For example, {0, 0, 10, 10} and {10, 0, 20, 10} share an edge but do not overlap.
        return a[0] < a[2] && a[1] < a[3] && b[0] < b[2] && b[1] < b[3]
                && a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // ======================================================================
    // Camera

    private static void follow() {
        Actor p = Actor.player;
        // Camera limits in pixels; room-edge actors narrow them to 16 px beyond the edge.
        int left = 0, right = mapCols * 16 - VIEW_W;
        if (Actor.roomEdges[0] != null) {
            left = Math.max(left, (Actor.roomEdges[0].posX >> 8) - 16);
        }
        if (Actor.roomEdges[2] != null) {
            right = Math.min(right, (Actor.roomEdges[2].posX >> 8) + 16 - VIEW_W);
        }
        cameraX = clamp((p.posX >> 8) - VIEW_W / 2, left, right);
        // The player sits 176 px below the top of the view, towards the bottom of the 224-px play
        // area.
        cameraY = clamp((p.posY >> 8) - 176, 0, mapRows * 16 - PLAY_H);
    }

    private static int clamp(int v, int lo, int hi) {
        // When hi is below lo, as with a map narrower than the view, every v comes out as lo.
        return v < lo ? lo : v > hi ? Math.max(lo, hi) : v;
    }

    /** After a warp: centre on the player and load the objects around the new view. */
    static void refresh(boolean b) {
        // A fresh dropped array lets every object try to load again after a warp.
        dropped = new boolean[objects.length];
        follow();
        stream();
        redraw = true;
    }

    static void refreshView() {
        follow();
    }

    // ======================================================================
    // Input: one bit per key; the wider masks test any of their bits

    protected void keyPressed(int keyCode) {
        synchronized (Game.class) {
            keyDown(keyBit(keyCode), true);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (Game.class) {
            keyDown(keyBit(keyCode), false);
        }
    }

    private int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: return 1;
            case KEY_NUM8: return 2;
            case KEY_NUM4: return 4;
            case KEY_NUM6: return 8;
            case KEY_NUM0: return 16;
            case KEY_NUM1: return 32;
            case KEY_NUM3: return 128;
            case KEY_NUM5: return 1 << 20;
            case KEY_NUM7: return 1 << 21;
            case KEY_NUM9: return 1 << 22;
            // The codes -6 and -7 share the bits of keys 7 and 9.
            case -6: return 1 << 21;
            case -7: return 1 << 22;
            default:
        }
        int action = 0;
        try {
            // getGameAction throws for a code the device does not know; such a key maps to
            // nothing.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 4;
            case RIGHT: return 8;
            case FIRE: return 1 << 20;
            default: return 0;
        }
    }

    /** A key bit goes down (latched until the end of the frame) or up. */
    static void keyDown(int bit, boolean down) {
        if (bit == 0) {
            return;
        }
        if (down) {
            // Only a fresh press latches, so key repeats while the key is held add nothing. A
            // double tap is a second press of the same key within 8 frames of the last one, for
            // example at frames 100 and 107.
            if ((held & bit) == 0) {
                pressed |= bit;
                if (bit == lastTapBit && frameCounter - lastTapTick <= 8) {
                    tapped |= bit;
                }
                lastTapBit = bit;
                lastTapTick = frameCounter;
            }
            held |= bit;
        } else {
            held &= ~bit;
        }
    }

    private static void endInput() {
        pressed = 0;
        tapped = 0;
    }

    static boolean isKeyDown(int mask) {
        return (held & mask) != 0;
    }

    static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    static boolean isDoubleTap(int mask) {
        return (tapped & mask) != 0;
    }

    // ======================================================================
    // Items, specials, events

    static int randRange(int lo, int hi) {
        // Shifting nextInt right by one unsigned bit makes it non-negative before the modulo, so
        // randRange(3, 5) gives 3, 4 or 5.
        return lo + (random.nextInt() >>> 1) % (hi - lo + 1);
    }

    /** Uses inventory item {@code item} (0, 1 restore HP; 2, 3 restore MP) while one is held. */
    static void useItem(boolean b, int item) {
        if (item < 0 || item > 3 || inventory[item * 2 + 1] <= 0) {
            return;
        }
        Actor p = Actor.player;
        int gain;
        if (item < 2) {
            // A small item restores 40 percent of the maximum and a large one all of it, capped at
            // the maximum: with maxHealth 150, item 0 gives 60.
            gain = item == 0 ? Actor.maxHealth * 2 / 5 : Actor.maxHealth;
            p.health = Math.min(Actor.maxHealth, p.health + gain);
        } else {
            gain = item == 2 ? Actor.maxMagic * 2 / 5 : Actor.maxMagic;
            p.flag = Math.min(Actor.maxMagic, p.flag + gain);
        }
        // 12800 units is 50 px above the player; style 0 rising text shows the amount.
        FloatingText.spawnEffect(gain, 0, p.posX, p.posY - 12800, 0, 0, false, false, true, false);
    }

    static void consumeSpecial() {
        specialActive = true;
    }

    static void startSweep() {
        sweepActive = true;
        sweepTicks = 90;
    }

    static void startStrikes() {
        strikesActive = true;
        strikeCount = 0;
    }

    /** One strike of special 38; the sixth ends it. */
    static void nextStrike() {
        flashTicks = 2;
        flashActive = true;
        if (++strikeCount >= 6) {
            strikesActive = false;
        }
    }

    /** The companions' finisher shakes the screen. */
    static void shakeScreen() {
        shakeTicks = 8;
    }

    /** The character levelled up. */
    static void showLevelUp() {
        levelUpTicks = 40;
    }

    static void flashScreen() {
        flashTicks = 4;
        flashActive = true;
    }

    static void onPlayerHit(int how) {
        hitTicks = 6;
    }

    /** The player is down: the knock-out freeze, then the death animation and the fade. */
    static void onPlayerDown() {
        dyingTicks = 8;
    }

    /** The player boarded a lift: it arrives on a lift in the next level. */
    static void boardLift(boolean b) {
        ridingLift = true;
    }

    static void changeMode(int m) {
        mode = m;
        // Entering the menu puts the cursor on its first entry.
        if (m == 10) {
            menuIndex = 0;
        }
    }

    static void updateHud(boolean b) {
        redraw = true;
    }

    static void updateScore(int value) {
        updateHud(true);
    }

    static void playSound(int id) {
        lastSound = id;
    }

    private static void notice(String s) {
        notice = s;
        noticeTicks = 30;
    }

    // ---- the save point's menu: continue, the five specials to learn or select, the revive item ----

    /** The revive item's menu entry, which is its inventory entry (item 6), and its price. */
    static final int REVIVE = 13, REVIVE_PRICE = 50;

    /** Whether the player stands in the box of a live save point (a zone in action 5). */
    private static boolean atSavePoint(Actor p) {
        short[] box = new short[4];
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            Actor a = actors[i];
            // Only a kind-6 actor in action 5 counts, tested against its box 2.
            if (linked[i] && a.kind == 6 && a.action == 5) {
                a.loadBox(2, box);
                if (p.overlapsBox(box)) {
                    return true;
                }
            }
        }
        return false;
    }

    static void prepareMenu() {
        menuItems = new int[] {0, 35, 36, 37, 38, 39, REVIVE};
    }

    private static void menuTick() {
        playState = 0;
        if (isKeyPressed(1)) {
            // Adding the length before subtracting keeps the index non-negative, so Up on the
            // first entry wraps to the last.
            menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
        } else if (isKeyPressed(2)) {
            menuIndex = (menuIndex + 1) % menuItems.length;
        } else if (isKeyPressed(1 << 20)) {
            int item = menuItems[menuIndex];
            if (item == 0) {
                mode = 0;
                menuIndex = -1;
            } else if (item == REVIVE) {
                if (Actor.money >= REVIVE_PRICE) {
                    Actor.money -= REVIVE_PRICE;
                    inventory[REVIVE]++;
                }
            } else {
                // Specials 35 to 39 map to bits 1 to 16. An unlearned special is bought at
                // specialPrice when affordable; a learned one is selected for free.
                int bit = specialBits[item - 35 + 1];
                if ((learnedSpecials & bit) != 0) {
                    selectedSpecial = item;
                } else if (Actor.money >= specialPrice(item)) {
                    Actor.money -= specialPrice(item);
                    learnedSpecials |= bit;
                    selectedSpecial = item;
                }
            }
        } else if (isKeyPressed(1 << 21 | 1 << 22)) {
            mode = 0;
            menuIndex = -1;
        }
    }

    static int specialPrice(int special) {
        // Special 35 costs 40 and special 39 costs 200.
        return (special - 34) * 40;
    }

    // ======================================================================
    // Dialogs and keyframe scenes

    private static boolean dialogShowing() {
        // A pending door reuses the dialog's fields for its target, so no dialog shows while
        // doorAction is set.
        return (pendingId != -1 || pendingParam != -1) && doorAction == 0;
    }

    static String text(int id) {
        return id >= 0 && id < texts.length ? texts[id] : "...";
    }

    /** Gives each track of group sceneGroup to its actor (cell 0 is the player). */
    private static void startScene() {
        sceneRunning = true;
        sceneFrames = 0;
        sceneLine = 0;
        if (sceneGroup < 0 || sceneGroup >= sceneTracks.length) {
            return;
        }
        for (int t = 0; t < trackCells[sceneGroup].length; t++) {
            int cell = trackCells[sceneGroup][t];
            int i = findActorIndex(cell);
            // A track's actor that the view has not streamed in is loaded now; marking it 0x10
            // keeps stream from loading it a second time.
            Actor a = cell == 0 ? Actor.player : i >= 0 ? actors[i] : loadActor(cell, true);
            if (cell > 0 && cell < objectFlags.length) {
                objectFlags[cell] |= 0x10;
            }
            a.sceneTrack = t;
            a.keyIndex = 0;
        }
    }

    private static int sceneEnd() {
        int end = 0;
        if (sceneGroup >= 0 && sceneGroup < sceneTracks.length) {
            for (int t = 0; t < sceneTracks[sceneGroup].length; t++) {
                byte[] d = sceneTracks[sceneGroup][t];
                // Each track's last key holds its end tick, read unsigned.
                end = Math.max(end, d[d.length - 8] & 0xff);
            }
        }
        return end;
    }

    private static void endScene() {
        if (Actor.player.sceneTrack >= 0) {
            // the track left the player in its own animation: control comes back in the idle row
            Actor.player.restoreState(0);
        }
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            actors[i].sceneTrack = -1;
        }
        Actor.player.sceneTrack = -1;
        sceneRunning = false;
        dialogActive = false;
        sceneTick = -1;
        captionTicks = 0;
    }

    /**
     * A scene event named by sceneEvent: codes 1 to 7 show the next line of the scene's text until
     * sceneTick reaches sceneEventEnd, the tick of the key after the one that asked for it.
     */
    private static void sceneStep() {
        // The caption is set only on an event's first frame, and sceneLine advances through the
        // scene from text params[2]. captionTicks covers the ticks left until sceneEventEnd at
        // three frames a tick, with at least one tick.
        if (sceneEventTicks == 0 && sceneEvent >= 1 && sceneEvent <= 7 && sceneActor != null && sceneActor.params != null) {
            caption = text(sceneActor.params[2] + sceneLine++);
            captionTicks = Math.max(1, sceneEventEnd - sceneTick) * 3;
        }
        sceneEventTicks++;
        if (sceneTick >= sceneEventEnd || !sceneRunning) {
            sceneEvent = 0;
        }
    }

    static short toCoord(byte a, byte b) {
        // Masking b with 0xff stops the low byte from sign-extending: bytes 0x01 and 0x90 give
        // 400, not -112.
        return (short) (a << 8 | b & 0xff);
    }

    // ======================================================================
    // Paint

    void render(Graphics g) {
        screen = g;
        // The shake alternates between +2 and -2 px from frame to frame.
        int sx = shakeTicks > 0 ? (shakeTicks % 2 == 0 ? 2 : -2) : 0;
        g.setClip(0, 0, VIEW_W, PLAY_H);
        g.setColor(0x101828);
        g.fillRect(0, 0, VIEW_W, PLAY_H);
        g.translate(sx, 0);
        drawTiles(g);
        // water zones (kind 43, state 21) have no art of their own: their box 2 is shaded
        g.setColor(0x203a70);
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            if (linked[i] && actors[i].kind == 43 && actors[i].state == 21) {
                int[] r = actors[i].getVisibleBounds();
                if (r != null) {
                    g.fillRect(r[0], r[1], r[2], r[3]);
                }
            }
        }
        paintActors(g);
        FloatingText.drawAll(g);
        drawHud(g);
        // the actors end a flash early by clearing flashActive
        if (flashActive) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, VIEW_W, PLAY_H);
        }
        if (fadeTimer > 0) {
            // darkens in bands as the fade runs out
            g.setColor(0);
            for (int y = 0; y < PLAY_H; y += 4) {
                // Each 4-px band fills from 0 to 4 px as the timer runs down: at fadeTimer 35
                // every band is 2 px tall, darkening half the screen.
                g.fillRect(0, y, VIEW_W, (70 - fadeTimer) * 4 / 70);
            }
        }
        redraw = false;
    }

    /**
     * Draws every live actor in list order, each followed by its animation step, then the
     * fixed-screen actors. With a null graphics only the steps run.
     */
    static void paintActors(Graphics g) {
        screen = g;
        for (int i = firstActor; i >= 0; i = nextActor[i]) {
            if (linked[i]) {
                actors[i].paintSprite(g);
            }
        }
        if (g != null) {
            // the HUD panel under the world, where the fixed-screen actors stand
            g.translate(-g.getTranslateX(), 0);
            g.setClip(0, 0, VIEW_W, VIEW_H);
            g.setColor(0x202030);
            g.fillRect(0, PLAY_H, VIEW_W, VIEW_H - PLAY_H);
        }
        if (mode == 10) {
            // the save point's screen holds still: the player and the overlay at fixed points
            Actor.player.tickAnimation();
            Actor.altEffect.tickAnimation();
        }
        if (Actor.current != null) {
            Actor.current.tickAnimation();
        }
        if (dialogShowing()) {
            // The guard switches mode only on a change, so its animation is not restarted every
            // frame.
            if (Actor.guard.state != 16) {
                Actor.guard.setMode(16);
            }
            Actor.guard.tickAnimation();
        } else if (Actor.guard.state == 16) {
            Actor.guard.setMode(15);
        }
    }

    private static void drawTiles(Graphics g) {
        // Shifting right by 4 turns pixels into tile indices; the range is clipped to the map and
        // covers one partly visible tile at each edge.
        int c0 = Math.max(0, cameraX >> 4), c1 = Math.min(mapCols - 1, (cameraX + VIEW_W) >> 4);
        int r0 = Math.max(0, cameraY >> 4), r1 = Math.min(mapRows - 1, (cameraY + VIEW_H) >> 4);
        g.setColor(0x5a6a7a);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int t = map[r * mapCols + c];
                if (t == -1) {
                    continue;
                }
                int x = c * 16 - cameraX, y = r * 16 - cameraY;
                int type = t & 63;
                boolean m = (t & 128) != 0;
                if (type == 10) {
                    g.fillRect(x, y, 16, 16);
                } else if (type == 7) {
                    // Unmirrored, the slope's high corner is top-left; mirrored, it is top-right.
                    g.fillTriangle(x, y + 16, x + 16, y + 16, m ? x + 16 : x, y);
                } else if (type == 8) {
                    g.fillTriangle(x, y + 8, x + 16, y + 8, m ? x + 16 : x, y);
                    g.fillRect(x, y + 8, 16, 8);
                } else if (type == 9) {
                    g.fillTriangle(x, y + 16, x + 16, y + 16, m ? x + 16 : x, y + 8);
                }
            }
        }
    }

    private static void drawHud(Graphics g) {
        Actor p = Actor.player;
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        bar(g, 4, PLAY_H + 6, p.health, Actor.maxHealth, 0xe03030, "HP");
        bar(g, 4, PLAY_H + 18, p.flag, Actor.maxMagic, 0x3060e0, "MP");
        // The XP bar shows the progress made so far: xpNeeded minus what is still left.
        bar(g, 4, PLAY_H + 30, Actor.xpNeeded - Actor.xpLeft, Actor.xpNeeded, 0xe0c030, "XP");
        g.setColor(0xffffff);
        g.drawString("LV " + (Actor.playerLevel + 1) + "  $" + Actor.money, VIEW_W - 4, PLAY_H + 4, Graphics.TOP | Graphics.RIGHT);
        // A '-' after the number marks a selected special that has not been learned.
        g.drawString("SP " + selectedSpecial + ((learnedSpecials & specialBits[selectedSpecial - 34]) != 0 ? "" : "-"), VIEW_W - 4, PLAY_H + 18, Graphics.TOP | Graphics.RIGHT);
        if (hitTicks > 0) {
            g.setColor(0xff0000);
            g.drawRect(0, 0, VIEW_W - 1, PLAY_H - 1);
        }
        if (levelUpTicks > 0) {
            g.setColor(0xffff80);
            g.drawString("LEVEL UP", VIEW_W / 2, 60, Graphics.TOP | Graphics.HCENTER);
        }
        if (noticeTicks > 0) {
            g.setColor(0x80ff80);
            g.drawString(notice, VIEW_W / 2, 76, Graphics.TOP | Graphics.HCENTER);
        }
        if (captionTicks > 0) {
            // The caption counts down here, once per rendered frame.
            captionTicks--;
            box(g, caption);
        }
        if (dialogShowing()) {
            box(g, text(pendingId != -1 ? pendingId : pendingParam));
        }
        if (mode == 10) {
            g.setColor(0x000030);
            // narrow enough to leave the player's fixed point (160, 170) in sight
            g.fillRect(20, 60, 124, 20 + menuItems.length * 16);
            for (int i = 0; i < menuItems.length; i++) {
                int item = menuItems[i];
                String s = item == 0 ? "Continue" : item == REVIVE ? "Revive x" + inventory[REVIVE] + "  $" + REVIVE_PRICE
                        : "Special " + (item - 34) + ((learnedSpecials & specialBits[item - 34]) != 0 ? (selectedSpecial == item ? " *" : "") : "  $" + specialPrice(item));
                g.setColor(i == menuIndex ? 0xffff00 : 0xffffff);
                g.drawString(s, 30, 70 + i * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private static void bar(Graphics g, int x, int y, int v, int max, int color, String label) {
        g.setColor(0xffffff);
        g.drawString(label, x, y - 2, Graphics.TOP | Graphics.LEFT);
        g.setColor(0x303030);
        g.fillRect(x + 18, y, 80, 6);
        g.setColor(color);
        // The fill is v / max of 80 px, clamped: 30 of 120 gives 20 px, and a max of 0 draws no
        // fill.
        g.fillRect(x + 18, y, max > 0 ? Math.max(0, Math.min(80, v * 80 / max)) : 0, 6);
    }

    private static void box(Graphics g, String s) {
        g.setColor(0x000040);
        g.fillRect(4, PLAY_H - 44, VIEW_W - 8, 40);
        g.setColor(0xffffff);
        g.drawRect(4, PLAY_H - 44, VIEW_W - 9, 39);
        g.drawString(s, 10, PLAY_H - 38, Graphics.TOP | Graphics.LEFT);
    }

    // ======================================================================
    // Text resources

    /** The non-blank lines of a text resource. */
    static String[] readLines(InputStream in) {
        Vector lines = new Vector();
        if (in != null) {
            // A read error ends the loop and returns the lines read so far; a null stream returns
            // no lines.
            try {
                StringBuffer sb = new StringBuffer();
                int c;
                // Bytes are taken as characters one at a time, so the text must be single-byte;
                // dropping '\r' lets files with CRLF line ends read the same.
                while ((c = in.read()) != -1) {
                    if (c == '\n') {
                        addLine(lines, sb.toString());
                        sb.setLength(0);
                    } else if (c != '\r') {
                        sb.append((char) c);
                    }
                }
                // The last line counts even without a trailing newline.
                addLine(lines, sb.toString());
                in.close();
            } catch (IOException e) {
            }
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    private static void addLine(Vector lines, String l) {
        if (l.trim().length() > 0) {
            lines.addElement(l);
        }
    }

    /** The lines that are not comments (#). */
    static String[] uncommented(String[] lines) {
        Vector v = new Vector();
        for (int i = 0; i < lines.length; i++) {
            // Only a '#' in the first column marks a comment.
            if (!lines[i].startsWith("#")) {
                v.addElement(lines[i]);
            }
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** The integers of a line, in order. */
    static int[] numbers(String s) {
        Vector v = new Vector();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // A '-' counts as a sign only when a digit follows it directly.
            boolean neg = c == '-' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1));
            if (Character.isDigit(c) || neg) {
                int j = i + 1;
                while (j < s.length() && Character.isDigit(s.charAt(j))) {
                    j++;
                }
                // A digit run right after a letter or underscore is skipped whole: "k2" and "x-5"
                // yield nothing, while "k 2" yields 2.
                if (i == 0 || !isWordChar(s.charAt(i - 1))) {
                    v.addElement(new Integer(Integer.parseInt(s.substring(i, j))));
                }
                i = j;
            } else {
                i++;
            }
        }
        int[] out = new int[v.size()];
        for (int k = 0; k < out.length; k++) {
            out[k] = ((Integer) v.elementAt(k)).intValue();
        }
        return out;
    }

    private static boolean isWordChar(char c) {
        return Character.isLowerCase(c) || Character.isUpperCase(c) || c == '_';
    }

    private static int[][] table(String name) {
        String[] lines = uncommented(readLines(Game.class.getResourceAsStream(name)));
        int[][] t = new int[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            t[i] = numbers(lines[i]);
        }
        return t;
    }
}
