package engine.res.io;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {
	// The resource holds PNG bytes whatever its extension (.png, .dat, .data)
	public static Image loadImage(String path) {
		InputStream in = ResourceLoader.class.getResourceAsStream(path);
		try {
			return Image.createImage(in);
		} catch (IOException e) {
			// Rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e.toString());
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
}
