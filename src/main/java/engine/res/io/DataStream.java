package engine.res.io;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataStream {
	private DataInputStream in;

	public DataStream(String path) throws IOException {
		InputStream is = DataStream.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
		if (is == null) {
			throw new IOException("Missing resource " + path);
		}
		in = new DataInputStream(is);
	}

	public int readByte() throws IOException {
		return in.readByte();
	}

	// Big-endian, as DataInputStream reads it
	public short readShort() throws IOException {
		return in.readShort();
	}

	// A text line: UTF-8 bytes up to '\n' ('\r' dropped); null at the end of the stream
	public String readLine() throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int b = in.read();
		if (b == -1) {
			return null;
		}
		while (b != -1 && b != '\n') {
			if (b != '\r') {
				buf.write(b);
			}
			b = in.read();
		}
		return new String(buf.toByteArray(), "UTF-8");
	}

	public void close() {
		try {
			in.close();
		} catch (IOException e) {
		}
	}
}
