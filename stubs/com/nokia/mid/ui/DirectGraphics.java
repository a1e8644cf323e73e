/*
 * Replacement for the Nokia UI API's DirectGraphics, which no registry serves: draws an image
 * flipped horizontally, vertically, both, or as is (0), with the MIDP 2.0 Sprite transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private final Graphics graphics;

	DirectGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int transform = Sprite.TRANS_NONE;
		boolean horizontal = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean vertical = (manipulation & FLIP_VERTICAL) != 0;
		if (horizontal && vertical) {
			transform = Sprite.TRANS_ROT180;
		} else if (horizontal) {
			transform = Sprite.TRANS_MIRROR;
		} else if (vertical) {
			transform = Sprite.TRANS_MIRROR_ROT180;
		}
		this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x,
				y, anchor);
	}
}
