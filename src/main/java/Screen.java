import javax.microedition.lcdui.Graphics;

/** A scene of GameEngine's loop: the calls the engine makes on its current scene. */
public interface Screen {
    void setIndex(int index);
    void init();
    void update();
    void paint(Graphics g);
    void hideNotify();
    void showNotify();
}
