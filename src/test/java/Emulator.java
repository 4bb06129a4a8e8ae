/*
 * Boots the MIDlet headless on a 240 by 320 screen with in-memory record stores. Tests stay in
 * step with its game thread by polling Game.frameCounter; key holds a key for a number of frames,
 * then releases it.
 */
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts the MIDlet in MicroEmulator without a display and drives its keys. */
final class Emulator {

    static void start() {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "320", "GameMIDlet"});
        waitFrames(3);
    }

    /** Waits until the game thread has run n more frames. */
    static void waitFrames(int n) {
        int until = Game.frameCounter + n;
        // Gives up after 20 seconds without failing, so callers must check the state they expect
        // themselves.
        long deadline = System.currentTimeMillis() + 20000;
        while (Game.frameCounter < until && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, silently.
                return;
            }
        }
    }

    static void key(int keyCode, int frames) {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed(keyCode);
        waitFrames(frames);
        da.keyReleased(keyCode);
    }
}
