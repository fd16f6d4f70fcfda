/*
 * Plays the first level of world 1 and drives the pause menu that SELECT opens during play, as
 * well as the case where the host puts another screen in front of the game. The setup keeps
 * Bobby's start tile so that a restart shows as his return to it, and choose opens the pause menu
 * and moves down to an entry before selecting it. Each test ends with the game back in play or on
 * the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 6 and 15: the pause menu, and the game hidden by the host while a level is played. */
public class PauseTest {
	private GameHost host;
	private int[] start;

	@Before
	public void playFirstLevel() throws Exception {
		host = GameHost.onTitle();
		host.newGame();
		start = host.hero();
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** Opens the pause menu and selects an entry. */
	private void choose(int entry) {
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.PAUSE);
		for (int i = 0; i < entry; i++) {
			host.press(GameHost.LEFT);
		}
		host.press(GameHost.SELECT);
	}

	@Test
	public void continueStopsOnAStillScreenUntilSelectedAgain() {
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.PAUSE);
		assertEquals(5, (int) host.<Integer>get("menuItemCount"));
		// BACK closes the pause menu straight back to play, without the still screen.
		host.press(GameHost.BACK);
		host.waitForState(GameHost.PLAY);
		// Continue leads to the still screen (WAIT); SELECT there opens the pause menu again with
		// strings[45] as its first entry, and a second SELECT resumes play.
		choose(0);
		host.waitForState(GameHost.WAIT);
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.PAUSE);
		assertEquals(host.strings()[45], host.<String[]>get("menuItems")[0]);
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.PLAY);
		host.walk(GameHost.DOWN);
	}

	@Test
	public void restartHelpAndSoundFromThePauseMenu() {
		// Bobby steps off his start tile first, so that finding him on it again proves the level
		// restarted.
		host.walk(GameHost.DOWN);
		choose(1);
		host.waitFor("the level to restart", () -> host.ready() && java.util.Arrays.equals(start, host.hero()), 15000);

		choose(2);
		host.waitForState(GameHost.HELP);
		assertEquals(2, (int) host.<Integer>get("helpIconCount"));
		host.press(GameHost.DOWN);
		assertEquals(1, (int) host.<Integer>get("helpPage"));
		assertEquals(host.strings()[25], host.get("messageText"));
		assertEquals(1, (int) host.<Integer>get("helpIconCount"));
		// The first DOWN reached page 1; the eleven further presses end on page 9, so paging stops
		// at the last page instead of wrapping.
		for (int page = 1; page < 12; page++) {
			host.press(GameHost.DOWN);
		}
		assertEquals(9, (int) host.<Integer>get("helpPage"));
		host.press(GameHost.UP);
		assertEquals(8, (int) host.<Integer>get("helpPage"));
		assertEquals(4, (int) host.<Integer>get("helpIconCount"));
		host.press(GameHost.BACK);
		host.waitForState(GameHost.PAUSE);

		// The menu keeps Help selected: Sound is the next entry.
		host.keys(GameHost.LEFT, GameHost.SELECT);
		host.waitFor("the music to stop", () -> host.get("player") == null, 5000);
		assertFalse(host.<Boolean>get("soundOn"));
		host.press(GameHost.BACK);
		host.waitForState(GameHost.PLAY);
	}

	@Test
	public void giveUpIsAskedFirstAndYesReturnsToTheTitle() {
		choose(4);
		host.waitForState(GameHost.DIALOG);
		host.press(GameHost.BACK);
		host.waitForState(GameHost.PAUSE);
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.DIALOG);
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.TITLE);
	}

	@Test
	public void hiddenGameRunsNoTicksAndItsClockStops() throws Exception {
		Displayable game = host.current();
		// Showing a Form in the game's place hides the canvas, as a phone call would, and the
		// game's visible flag turns false.
		host.display().setCurrent(new Form("Call"));
		GameHost.waitFor("the game to be hidden", () -> !host.<Boolean>get("visible"), 5000);
		long played = host.<Long>get("pausedTime");
		byte tick = host.get("blinkCounter");
		long hiddenAt = System.currentTimeMillis();
		GameHost.waitFor("a second", () -> System.currentTimeMillis() - hiddenAt > 1000, 2000);
		assertEquals(tick, (byte) host.<Byte>get("blinkCounter"));
		host.display().setCurrent(game);
		GameHost.waitFor("the game to be shown", () -> host.<Boolean>get("visible"), 5000);
		// The play clock is the time since startTime plus pausedTime; it must stay within 500 ms
		// of the value read when hidden, so the hidden second is not counted: with 3000 ms played
		// before, the clock must read below 3500.
		long clock = System.currentTimeMillis() - host.<Long>get("startTime") + host.<Long>get("pausedTime");
		assertTrue(clock < played + 500);
		host.walk(GameHost.DOWN);
	}
}
