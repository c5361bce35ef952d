/*
 * Callback that takes an integer command and returns a boolean.
 */
package engine.script.core;

public interface CommandListener {
	boolean runCommand(int cmd);
}
