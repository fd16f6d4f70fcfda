import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Jobs 7, 9 and 10: level records with the name entry, Continue, and the records screen. */
public class RecordTest {
	private GameHost host;

	@Before
	public void clearFirstLevel() throws Exception {
		host = GameHost.onTitle();
		host.newGame();
		// Every test starts on the result screen of level 1, cleared for the first time.
		host.walk(LevelTest.WORLD_1[0]);
		host.waitForState(GameHost.CLEARED);
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** Leaves the level being played through the pause menu's Give up, back to the title's main menu. */
	private void giveUp() {
		host.waitFor("Bobby to take keys", host::ready, 20000);
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.PAUSE);
		// RIGHT moves up and wraps from Continue to Give up, the last entry.
		host.keys(GameHost.RIGHT, GameHost.SELECT);
		host.waitForState(GameHost.DIALOG);
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.TITLE);
		// This ends on the main menu, so callers pick an entry from there.
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.MENU);
	}

	@Test
	public void firstTimeIsARecordWithTheNameTypedOnTheKeyboard() throws Exception {
		int time = host.get("resultTime");
		host.press(GameHost.SELECT);
		host.waitFor("the record screen", () -> host.<Integer>get("clearedStep") == 1, 5000);
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.NAME);
		// The name so far is "YOU": 3 deletes the U, 5 types A, 6 moves to B and 5 types it.
		host.keys(GameHost.BACK, GameHost.FIRE, GameHost.DOWN, GameHost.FIRE, GameHost.SELECT);
		host.waitFor("Bobby to take keys", host::ready, 20000);
		assertEquals(2, (int) host.<Integer>get("currentLevel"));
		// Record 2 holds level 1: time, moves, then a name of six bytes padded with spaces.
		DataInputStream record = new DataInputStream(new ByteArrayInputStream(host.record(2)));
		assertEquals(time, record.readInt());
		assertEquals(4, record.readInt());
		byte[] name = new byte[6];
		record.readFully(name);
		assertEquals("YOAB  ", new String(name));
	}

	/**
	 * Gives up the level after the first, clears the first level again by New game and, on its result screen, makes
	 * the stored record of that level this run's time with the given moves more than this run's, before going on.
	 */
	private void clearFirstLevelAgainAgainstARecordOf(int moreMoves) {
		giveUp();
		// With a saved game, Continue is first, so one LEFT reaches New game.
		host.keys(GameHost.LEFT, GameHost.SELECT);
		host.waitForState(GameHost.MENU_WORLD);
		host.press(GameHost.SELECT);
		host.walk(LevelTest.WORLD_1[0]);
		host.waitForState(GameHost.CLEARED);
		// This overwrites level 1's stored record in the game's memory before SELECT compares this
		// run against it. An equal time with moreMoves 0 ties; 1 makes this run one move fewer.
		host.<int[]>get("levelTime")[0] = host.get("resultTime");
		host.<int[]>get("levelMoves")[0] = host.<Integer>get("moves") + moreMoves;
		host.press(GameHost.SELECT);
	}

	@Test
	public void equalTimeIsARecordOnlyWithFewerMoves() throws Exception {
		host.keepRecord();
		// An equal time with as many moves does not beat the record, so the next level follows.
		clearFirstLevelAgainAgainstARecordOf(0);
		host.waitForState(GameHost.PLAY);
		// clearedStep stays 0 when no record screen was shown.
		assertEquals(0, (int) host.<Integer>get("clearedStep"));
		// An equal time with one move fewer does.
		clearFirstLevelAgainAgainstARecordOf(1);
		host.waitFor("the record screen", () -> host.<Integer>get("clearedStep") == 1, 5000);
	}

	@Test
	public void continueResumesTheSavedLevelWithTheTotalsSoFar() throws Exception {
		host.keepRecord();
		giveUp();
		assertEquals(8, (int) host.<Integer>get("menuItemCount"));
		assertEquals(host.strings()[34], host.<String[]>get("menuItems")[0]);
		host.press(GameHost.SELECT);
		host.waitForState(GameHost.MENU_WORLD);
		// Continue offers only the saved world.
		assertEquals(1, (int) host.<Integer>get("menuItemCount"));
		host.press(GameHost.SELECT);
		host.waitFor("Bobby to take keys", host::ready, 20000);
		assertEquals(2, (int) host.<Integer>get("currentLevel"));
		// Record 9 holds the saved level as a byte, then total time and total moves as ints.
		DataInputStream saved = new DataInputStream(new ByteArrayInputStream(host.record(9)));
		assertEquals(2, saved.readByte());
		assertEquals(saved.readInt(), (int) host.<Integer>get("totalTime"));
		assertEquals(4, saved.readInt());
		assertEquals(4, (int) host.<Integer>get("totalMoves"));
	}

	@Test
	public void recordsShowEachLevelsBestTimeNameAndMovesOfAnOpenWorld() throws Exception {
		int time = host.get("resultTime");
		host.keepRecord();
		giveUp();
		// Two LEFTs pass Continue and New game to reach the records.
		host.keys(GameHost.LEFT, GameHost.LEFT, GameHost.SELECT);
		host.waitForState(GameHost.MENU_WORLD);
		host.keys(GameHost.LEFT, GameHost.SELECT);
		host.waitForState(GameHost.DIALOG);
		host.press(GameHost.BACK);
		host.waitForState(GameHost.MENU_WORLD);
		host.keys(GameHost.RIGHT, GameHost.SELECT);
		host.waitForState(GameHost.SCORES);
		assertEquals(10, (int) host.<Integer>get("recordLineCount"));
		assertEquals(time, host.<int[]>get("levelTime")[0]);
		assertEquals(4, host.<int[]>get("levelMoves")[0]);
		// Level 2 was never cleared, so its time is 0.
		assertEquals(0, host.<int[]>get("levelTime")[1]);
		assertTrue(new String(host.<byte[][]>get("recordNames")[0]).startsWith("YOU"));
		host.press(GameHost.BACK);
		host.waitForState(GameHost.MENU);
	}
}
