/** Test helper: runs the game's frames directly, without the emulator's thread or display. */
final class Play {

    /**
     * Level 0 skips enterLevel and keeps what newGame set up. Two frames let the first actors be
     * placed.
     */
    static Actor start(int level) {
        Game.newGame();
        if (level != 0) {
            Game.enterLevel(level);
        }
        frames(2);
        return Actor.player;
    }

    /** Runs n frames: the update, then the paint's animation steps. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Game.tick();
            // paintActors gets null because no display exists. The animation stepping it does
            // still runs each frame.
            Game.paintActors(null);
        }
    }

    /**
     * Releases the key only after the n frames, so the next frame sees it up.
     */
    static void hold(int bit, int n) {
        Game.keyDown(bit, true);
        frames(n);
        Game.keyDown(bit, false);
    }

    static void press(int bit) {
        hold(bit, 1);
    }

    /** Pressed and let go between two frames: a save point opens, no attack starts. */
    static void tap(int bit) {
        Game.keyDown(bit, true);
        Game.keyDown(bit, false);
        frames(1);
    }

    /** Walks until the player's x passes {@code x} or a dialog shows, then lets go for 12 frames. */
    static void walkTo(int x) {
        // Bit 8 is right and bit 4 is left. The direction is chosen once, from where the player
        // starts.
        int bit = x(Actor.player) < x ? 8 : 4;
        Game.keyDown(bit, true);
        // Multiplying by the direction's sign turns "not yet past x" into one test for both
        // directions. 400 frames bound the walk.
        for (int i = 0; i < 400 && (x(Actor.player) - x) * (bit == 8 ? 1 : -1) < 0 && !showing(); i++) {
            frames(1);
        }
        Game.keyDown(bit, false);
        frames(12);
    }

    static boolean showing() {
        // Both values are -1 when no dialog is pending. Either one being set counts as showing.
        return Game.pendingId != -1 || Game.pendingParam != -1;
    }

    /** The live actor placed from level cell {@code cell}, or null. */
    static Actor live(int cell) {
        int i = Game.findActorIndex(cell);
        return i < 0 ? null : Game.actors[i];
    }

    static int x(Actor a) {
        // Positions are 8.8 fixed point, so shifting right by 8 gives whole pixels.
        return a.posX >> 8;
    }

    static int y(Actor a) {
        return a.posY >> 8;
    }
}
