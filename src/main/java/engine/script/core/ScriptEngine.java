/*
 * Loads a script text into a table of tokenized commands and steps through it, handing each opcode
 * to a CommandListener that reports whether the command is finished. The listener reads the
 * current command's arguments through getArgInt and getArgString. A serial counter, raised by load
 * and stop, shows update that runCommand loaded or stopped a script, so it does not move pc on the
 * new one. The engine also keeps bounded queues of voice, text and sound paths; it plays only
 * sounds, one at a time.
 */
package engine.script.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import engine.res.io.DataStream;

public class ScriptEngine {
	private CommandListener listener;
	private boolean autoRun;
	private String[][] commands = new String[0][];
	private int pc;
	private boolean running;
	/**
	 * Raised by load and stop.
	 */
	private int serial;
	private String[] voices;
	private int voiceCount;
	private String[] texts;
	private int textCount;
	private String[] sounds;
	private int soundCount;
	private Player player;

	/**
	 * Queue sizes are fixed; paths queued past them are dropped.
	 */
	public ScriptEngine(CommandListener listener, boolean autoRun, int voiceQueue, int textQueue, int soundQueue) {
		this.listener = listener;
		this.autoRun = autoRun;
		voices = new String[voiceQueue];
		texts = new String[textQueue];
		sounds = new String[soundQueue];
	}

	// autoRun: update() goes on through the commands that finish at once, instead of one a call
	public void setAutoRun(boolean autoRun) {
		this.autoRun = autoRun;
	}

	// Script text: one command a line, the opcode then its arguments, separated by spaces;
	// an argument in double quotes is a string (may hold spaces), the others are ints;
	// empty lines and lines starting with '#' are skipped.
	public void load(String path) throws IOException {
		Vector list = new Vector();
		DataStream ds = new DataStream(path);
		String line;
		while ((line = ds.readLine()) != null) {
			line = line.trim();
			if (line.length() > 0 && line.charAt(0) != '#') {
				list.addElement(tokenize(line));
			}
		}
		ds.close();
		commands = new String[list.size()][];
		list.copyInto(commands);
		pc = 0;
		// An empty script never runs.
		running = commands.length > 0;
		serial++;
	}

	private static String[] tokenize(String line) {
		Vector tokens = new Vector();
		int i = 0;
		int n = line.length();
		while (i < n) {
			char c = line.charAt(i);
			if (c == ' ' || c == '\t') {
				i++;
			} else if (c == '"') {
				// A quote with no closing quote takes the rest of the line; 5 "Hi there" 3 gives
				// the tokens 5, Hi there and 3.
				int end = line.indexOf('"', i + 1);
				if (end == -1) {
					end = n;
				}
				tokens.addElement(line.substring(i + 1, end));
				i = end + 1;
			} else {
				int end = i;
				while (end < n && line.charAt(end) != ' ' && line.charAt(end) != '\t') {
					end++;
				}
				tokens.addElement(line.substring(i, end));
				i = end;
			}
		}
		String[] out = new String[tokens.size()];
		tokens.copyInto(out);
		return out;
	}

	public void update() {
		while (running) {
			int s = serial;
			// false means the command is still waiting; it runs again on the next update.
			boolean done = listener.runCommand(getOpcode(pc));
			// A changed serial means the script was reloaded or stopped during the command, so pc
			// is not advanced.
			if (!done || s != serial) {
				break;
			}
			pc++;
			if (pc >= commands.length) {
				running = false;
			}
			if (!autoRun) {
				// Without autoRun, each update finishes at most one command.
				break;
			}
		}
		// Sounds keep playing from the queue even when no script runs.
		playNextSound();
	}

	public void stop() {
		running = false;
		serial++;
	}

	public void release() {
		stop();
		commands = new String[0][];
		voiceCount = 0;
		textCount = 0;
		soundCount = 0;
		closePlayer();
	}

	public boolean isRunning() {
		return running;
	}

	public int getOpcode(int pc) {
		return Integer.parseInt(commands[pc][0]);
	}

	public String getOpcodeString(int pc) {
		return commands[pc][0];
	}

	// k-th argument of the current command
	public int getArgInt(int k) {
		// k 0 is the first argument after the opcode.
		return Integer.parseInt(commands[pc][k + 1]);
	}

	public String getArgString(int k) {
		return commands[pc][k + 1];
	}

	public void enqueueVoice(String path) {
		if (voiceCount < voices.length) {
			voices[voiceCount++] = path;
		}
	}

	public void enqueueText(String path) {
		if (textCount < texts.length) {
			texts[textCount++] = path;
		}
	}

	public void enqueueSound(String path) {
		if (soundCount < sounds.length) {
			sounds[soundCount++] = path;
		}
	}

	// Starts the next queued sound once the previous one has stopped; errors are ignored
	private void playNextSound() {
		// Waits while a sound is playing; a finished or missing player lets the next one start.
		if (soundCount == 0 || player != null && player.getState() == Player.STARTED) {
			return;
		}
		String path = sounds[0];
		soundCount--;
		// First in, first out: the rest of the queue shifts down one place.
		System.arraycopy(sounds, 1, sounds, 0, soundCount);
		sounds[soundCount] = null;
		closePlayer();
		try {
			InputStream in = ScriptEngine.class.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
			// Paths ending in .wav (any case) play as WAV; all others play as MIDI.
			player = Manager.createPlayer(in, path.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/midi");
			player.start();
		} catch (Exception e) {
			// A sound that fails to start is dropped, not retried.
			closePlayer();
		}
	}

	private void closePlayer() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
