package engine.res.io;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
	// The resource holds PNG bytes whatever its extension (.png, .dat, .data)
	public static Image loadImage(String path) {
		try {
			return Image.createImage(ResourceLoader.class.getResourceAsStream(path));
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}
}
