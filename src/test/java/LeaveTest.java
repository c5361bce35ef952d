import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LeaveTest {
	// other games shows the address; choosing opens it and the game exits
	@Test
	public void otherGamesOpensTheAddressAndExits() throws Exception {
		Phone.start();
		Phone.toMenu();
		// Two rights reach other games, and 53 chooses it. The address screen (state 7) shows
		// while the MIDlet still runs, until the left soft key.
		Phone.press(54);
		Phone.press(54);
		Phone.press(53);
		assertEquals(7, Phone.menuState());
		assertNotNull(MIDletBridge.getMIDletContext(Phone.midlet));
		Phone.press(-6);
		assertNull(MIDletBridge.getMIDletContext(Phone.midlet));
	}
}
