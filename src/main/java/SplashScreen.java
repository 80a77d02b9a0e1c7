/*
 * Shows the images of the logo pack in turn, each over a background colour read from the pack's
 * last resource, three bytes per image as red, green and blue. An image gives way after 30 updates
 * or a press, and the engine reinitialises the scene with the next index. After the second-to-last
 * resource the pack is released and scene 2 is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Screen {

   private byte[] data = null;
   private int index = 0;
   private Image image;
   private int color;
   private int timer = 0;
   private int lastIndex;
   
   public SplashScreen() {
      GameUtils.framePeriod = 66;
      GameEngine.setTransitionStyle(-1);
      GameUtils.loadResources("/logo.pak");
      lastIndex = GameUtils.resources.length - 1;
      data = GameUtils.getResourceBytes(lastIndex);
      init();
   }
   
   public final void setIndex(int i) {
      index = i;
   }
   
    public final void init() {
      image = GameUtils.getResourceImage(index);
      // Image 2 reads bytes 6 to 8; if the colour data is too short, the previous colour stays.
      final int p = index * 3;
      if(data.length > p)
         color = 0xff << 24 | (data[p] & 0xff) << 16 | (data[p + 1] & 0xff) << 8 | data[p + 2] & 0xff;
      timer = 0;
   }

   public final void update() {
      if(timer >= 30 || GameEngine.wasPressed(-1))
         if(index < lastIndex - 1)
            GameEngine.reinitScene(index + 1);
         else {
            GameUtils.releaseResources();
            GameEngine.setTransitionStyle(-2);
            GameEngine.setScene(2);
         }
      timer++;
   }

   public final void paint(Graphics g) {
      GameEngine.fillScreen(g, color);
      GameUtils.drawImageAligned(g, image, GameUtils.cameraX, GameUtils.cameraY, GameUtils.screenWidth, GameUtils.screenHeight, 0, 3);
   }

   public final void showNotify() {}
   public final void hideNotify() {}
}
