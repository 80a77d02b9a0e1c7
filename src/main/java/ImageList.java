/*
 * Keeps images in insertion order in an array that grows by one on each add. Images are drawn by
 * index, with transforms, tiling and alignment handed to GameUtils helpers.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageList {
	
	private Image[] images;
	
	
	public final int getWidth(int i) {
		return images[i].getWidth();
	}
	public final int getHeight(int i) {
		return images[i].getHeight();
	}
	public final Image getImage(int i) {
		return images[i];
	}
	
	public ImageList() {
		clear();
	}
	
	private void clear() {
		this.images = new Image[0];
	}
	
	/**
	 * Each add copies the whole array into a new one a slot longer. Nothing removes entries, so
	 * indices follow insertion order and stay valid.
	 */
	public final void add(Image img) {
		int newIndex = this.images.length;
		Image[] images = this.images;
		this.images = new Image[newIndex + 1];
		System.arraycopy(images, 0, this.images, 0, newIndex);
		this.images[newIndex] = img;
	}
	
	/**
	 * Plain draw with the image's top-left corner at (x, y).
	 */
	public final void drawImage(Graphics g, int i, int x, int y) {
		g.drawImage(images[i], x, y, Graphics.LEFT | Graphics.TOP);
	}
	
	public final void drawTransformed(Graphics g, int i, int x, int y, int mirror) {
		GameUtils.drawImageTransformed(g, images[i], x, y, mirror);
	}
	
	public final void drawTiled(Graphics g, int index, int x, int y, int w, int h, int mirror) {
		GameUtils.drawImageTiled(g, images[index], x, y, w, h, mirror);
	}
	public final void drawAligned(Graphics g, int index, int x, int y, int w, int h, int transform, int anchor) {
		GameUtils.drawImageAligned(g, images[index], x, y, w, h, transform, anchor);
	}
	
}
