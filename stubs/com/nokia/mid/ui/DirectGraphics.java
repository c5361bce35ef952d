// A small working replacement of the Nokia UI API (com.nokia.mid.ui), which no registry serves:
// only what the game uses, drawn through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only drawImage, unlike Nokia's.
 */
public interface DirectGraphics {
	int FLIP_HORIZONTAL = 8192;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
