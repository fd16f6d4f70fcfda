/*
 * Drives the title's main menu through the phone's keys: the setup opens the main menu from the
 * title, each test picks an entry with choose, then checks the game's fields, read by reflection
 * through GameHost, and the settings record of its in-memory store. The stop after each test ends
 * the game loop, so every test starts a fresh MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 2, 3, 11, 12 and 13: the title's main menu, its language, sound, Controls, About and Quit. */
public class MenuTest {
	private GameHost host;

	@Before
	public void openMainMenu() throws Exception {
		host = GameHost.onTitle();
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.MENU);
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** Moves down the main menu to an entry and selects it. */
	private void choose(int entry) {
		// Each press of LEFT (key 8) moves the cursor one entry down from where the menu opens, so
		// entry 3 takes three presses.
		for (int i = 0; i < entry; i++) {
			host.press(GameHost.LEFT);
		}
		host.press(GameHost.SELECT);
	}

	private String[] items() {
		return host.get("menuItems");
	}

	@Test
	public void mainMenuListsItsEntriesWithoutContinueAndBackReturnsToTheTitle() {
		String[] strings = host.strings();
		assertEquals(7, (int) host.<Integer>get("menuItemCount"));
		// The entries follow the string table out of its order; index 38 is the sound entry's text
		// while sound is on, as the sound test shows.
		String[] expected = {strings[35], strings[36], strings[38], strings[43], strings[40], strings[41], strings[42]};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], items()[i]);
		}
		host.press(GameHost.BACK);
		host.waitForState(GameHost.TITLE);
	}

	@Test
	public void languageChosenFromTheMenuChangesEveryTextAndIsStored() throws Exception {
		choose(3);
		host.waitForState(GameHost.MENU_LANGUAGE);
		// Two moves down from where the language menu opens pick the language the game stores as 3
		// in byte 1 of the settings record, checked below through Italian texts.
		host.keys(GameHost.LEFT, GameHost.LEFT, GameHost.SELECT);
		host.waitForState(GameHost.MENU);
		assertEquals("Nuova partita", items()[0]);
		assertTrue(host.<String>get("aboutText").startsWith("Bobby\nVersione "));
		assertEquals(3, host.record(1)[1]);
	}

	@Test
	public void soundIsSwitchedOffAndOnAndStored() throws Exception {
		assertNotNull(host.get("player"));
		choose(2);
		host.waitFor("the music to stop", () -> host.get("player") == null, 5000);
		assertEquals(host.strings()[39], items()[2]);
		assertEquals(0, host.record(1)[0]);
		// The cursor stays on the sound entry, so a second SELECT switches the music back on and
		// stores 1.
		host.press(GameHost.SELECT);
		host.waitFor("the music to start", () -> host.get("player") != null, 5000);
		assertEquals(host.strings()[38], items()[2]);
		assertEquals(1, host.record(1)[0]);
	}

	@Test
	public void controlsNameThePhonesKeysAndAboutShowsTheVersion() {
		choose(4);
		host.waitForState(GameHost.MESSAGE);
		String controls = host.get("messageText");
		assertTrue(controls.startsWith(host.strings()[17] + host.strings()[18]));
		assertTrue(controls.contains(host.strings()[20]));
		host.press(GameHost.BACK);
		host.waitForState(GameHost.MENU);
		choose(5);
		host.waitForState(GameHost.MESSAGE);
		assertEquals(host.strings()[22] + "1.0.5" + host.strings()[23], host.get("messageText"));
		host.press(GameHost.BACK);
		host.waitForState(GameHost.MENU);
	}

	@Test
	public void quitAsksFirstAndYesEndsTheMidlet() throws Exception {
		choose(6);
		host.waitForState(GameHost.DIALOG);
		host.press(GameHost.BACK);
		host.waitForState(GameHost.MENU);
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.DIALOG);
		// Only the press is sent: press would then wait two ticks, and once the MIDlet ends no
		// tick comes, so that wait would time out.
		host.display().keyPressed(GameHost.SELECT);
		GameHost.waitFor("the MIDlet to end", () -> !GameHost.running(), 5000);
	}
}
