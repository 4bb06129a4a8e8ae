/** Test helper: runs the game's frames directly, without the emulator's thread or display. */
final class Play {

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
            Game.paintActors(null);
        }
    }

    static void hold(int bit, int n) {
        Game.keyDown(bit, true);
        frames(n);
        Game.keyDown(bit, false);
    }

    static void press(int bit) {
        hold(bit, 1);
    }

    static int x(Actor a) {
        return a.posX >> 8;
    }

    static int y(Actor a) {
        return a.posY >> 8;
    }
}
