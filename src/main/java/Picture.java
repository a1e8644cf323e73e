/*
 * Wraps one Image and forwards its width and height.
 */
import javax.microedition.lcdui.Image;

public final class Picture {

	public Image image;

	public final int getWidth() {
		return this.image.getWidth();
	}

	public final int getHeight() {
		return this.image.getHeight();
	}
}
