import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	// Exit, the last entry (left of the first), quits
	@Test
	public void exitQuits() throws Exception {
		Phone.start();
		Phone.toMenu();
		// Key 2 moves left, wrapping from the first entry to Exit.
		Phone.press(2);
		Phone.press(-6);
		assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
	}
}
