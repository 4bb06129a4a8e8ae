/*
 * Creates one Game on the first start and keeps it across pauses; each start makes it the current
 * screen and starts it, while pause, destroy and exit stop it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game full screen and runs its frame loop on its own thread while the
 * MIDlet is active.
 */
public final class GameMIDlet extends MIDlet {

    private Game game;

    protected void startApp() {
        if (game == null) {
            game = new Game(this);
        }
        Display.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
        if (game != null) {
            game.stop();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
        }
    }

    void exit() {
        // notifyDestroyed does not call destroyApp, so the game is stopped here first.
        destroyApp(true);
        notifyDestroyed();
    }
}
