/*
 * Constructing the MIDlet creates the GameEngine and starts a thread that calls its update method
 * once. When update returns, the MIDlet destroys itself, and pausing only sets GameUtils.paused.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    
    public GameEngine game;
    
    public GameMIDlet() {
        GameUtils.midlet = this;
        game = new GameEngine();
        new Thread(this).start();
    }
    
    public void startApp() {
    }
    
    public void pauseApp() {
        GameUtils.paused = true;
    }
    
    public void destroyApp(boolean x) {
        notifyDestroyed();
    }
    
    public void run() {
        game.update();
        destroyApp(true);
    }
}
