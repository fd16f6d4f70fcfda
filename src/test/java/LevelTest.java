import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Jobs 4, 5, 8 and 14: the world menu, a level played through, world 1 completed and the hidden level. */
public class LevelTest {
	// The keys that clear the levels of world 1 (01.dat) and the hidden level (00.dat), as digits.
	static final String[] WORLD_1 = {"66668846666", "886226686686226866666", "882666626666886", "866666666884444444",
			"886622668666666"};
	/**
	 * Key digits, read as in GameHost.walk(String).
	 */
	static final String HIDDEN = "66444444666688666664444448888882668266662222222224444";

	private GameHost host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void lockedWorldShowsAnErrorAndOpenWorldStartsAtItsFirstLevel() throws Exception {
		host = GameHost.onTitle();
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.MENU);
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.MENU_WORLD);
		// LEFT moves down a menu, so this selects the second world, still locked.
		host.keys(GameHost.LEFT, GameHost.SELECT);
		host.waitForState(GameHost.DIALOG);
		assertEquals(2, (int) host.<Integer>get("dialogType"));
		host.press(GameHost.BACK);
		host.waitForState(GameHost.MENU_WORLD);
		// RIGHT moves back up to world 1.
		host.keys(GameHost.RIGHT, GameHost.SELECT);
		host.waitForState(GameHost.PLAY);
		// Worlds count from 0 here, levels from 1.
		assertEquals(0, (int) host.<Integer>get("worldSelected"));
		assertEquals(1, (int) host.<Integer>get("currentLevel"));
	}

	@Test
	public void levelIsPlayedFromItsStartToTheResultScreen() throws Exception {
		host = GameHost.onTitle();
		host.newGame();
		assertTrue(host.<Boolean>get("levelNameVisible"));
		assertEquals(2, (int) host.<Integer>get("goalsLeft"));
		// The first four steps take one of the two goals.
		host.walk(WORLD_1[0].substring(0, 4));
		assertEquals(1, (int) host.<Integer>get("goalsLeft"));
		// FIRE toggles the free camera; the second press turns it off so the walk goes on.
		host.press(GameHost.FIRE);
		assertTrue(host.<Boolean>get("freeCamera"));
		host.press(GameHost.FIRE);
		assertFalse(host.<Boolean>get("freeCamera"));
		host.walk(WORLD_1[0].substring(4));
		host.waitForState(GameHost.CLEARED);
		assertTrue(host.<Integer>get("resultTime") > 0);
		// moves is not the step count: eleven steps were walked.
		assertEquals(4, (int) host.<Integer>get("moves"));
	}

	@Test
	public void lastLevelOfWorldOneShowsTheEndingAndUnlocksWorldTwo() throws Exception {
		host = GameHost.onTitle();
		host.newGame();
		for (String level : WORLD_1) {
			host.walk(level);
			host.keepRecord();
		}
		host.waitForState(GameHost.END);
		// The picture shows in world 1's cell of the ending; world 2's cell is still covered.
		assertEquals(0x8246a0, host.pixel(40, 50));
		assertEquals(0x000000, host.pixel(120, 50));
		byte[] settings = host.record(1);
		// Byte 8 + 1 belongs to world 2, index 1 past offset 8.
		assertEquals(1, settings[8 + 1]);
		assertEquals(1, settings[15]);
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.TITLE);

		// The records of world 2, now open, fill more lines than the screen and scroll while a key is held.
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.MENU);
		// The main menu's second entry leads to the records. The world menu's second entry is
		// world 2, now open.
		host.keys(GameHost.LEFT, GameHost.SELECT);
		host.waitForState(GameHost.MENU_WORLD);
		host.keys(GameHost.LEFT, GameHost.SELECT);
		host.waitForState(GameHost.SCORES);
		host.display().keyPressed(GameHost.LEFT);
		// Holding LEFT scrolls the list; it is released only after two lines.
		GameHost.waitFor("the records to scroll", () -> host.<Integer>get("recordScroll") == 2, 5000);
		host.display().keyReleased(GameHost.LEFT);
	}

	@Test
	public void hiddenLevelPlaysAndReturnsToTheTitle() throws Exception {
		host = GameHost.onTitle();
		// Character codes equal the KEY_NUM codes, so these are digit keys 2, 6, 2, 2, 9; on the
		// title they open the hidden level.
		host.keys('2', '6', '2', '2', '9');
		host.waitForState(GameHost.PLAY);
		assertEquals(-1, (int) host.<Integer>get("worldSelected"));
		host.walk(HIDDEN);
		host.waitForState(GameHost.CLEARED);
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.TITLE);
		// Byte 0 of record 9 holds the saved level; the hidden level leaves it at 0.
		assertEquals(0, host.record(9)[0]);
	}
}
