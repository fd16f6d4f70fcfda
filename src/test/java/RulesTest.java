import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules that play rests on, in the hidden level (00.dat), which holds one of each. Directions are those of the
 * level file, as the player sees it on the turned screen: 2 moves north, 8 south, 4 west and 6 east.
 */
public class RulesTest {
	/**
	 * Key 2 is GameHost.RIGHT, which is north in the level file.
	 */
	static final int NORTH = GameHost.RIGHT, SOUTH = GameHost.LEFT, WEST = GameHost.UP, EAST = GameHost.DOWN;

	private GameHost host;
	private int[] start;

	private int offsetX, offsetY;

	@Before
	public void playHiddenLevel() throws Exception {
		playHiddenLevel(GameHost.onTitle());
	}

	private void playHiddenLevel(GameHost host) {
		this.host = host;
		host.keys('2', '6', '2', '2', '9');
		host.waitFor("Bobby to take keys", host::ready, 20000);
		start = host.hero();
		// A map larger than the level's 16x16 tiles holds it in its middle.
		offsetX = host.<Integer>get("mapWidth") - 16 >> 1;
		offsetY = host.<Integer>get("mapHeight") - 16 >> 1;
	}

	@After
	public void stop() throws Exception {
		host.stop();
	}

	/** The tile at a row and column of the level file. */
	private int tile(int row, int column) {
		// The turned screen maps file row r, column c to map x = offsetX + 15 - r, y = offsetY +
		// c. The tiles array is indexed by y, then x.
		return host.tiles()[offsetY + column][offsetX + 15 - row];
	}

	private void assertAt(int row, int column) {
		assertArrayEquals(new int[]{offsetX + 15 - row, offsetY + column}, host.hero());
	}

	@Test
	public void lockNeedsItsKey() {
		host.walk(WEST);
		// The lock refuses him while he holds no key.
		assertFalse(host.step(WEST));
		host.walk(EAST, EAST, EAST);
		assertEquals(1, (int) host.<Integer>get("itemCountA"));
		host.walk(WEST, WEST, WEST, WEST);
		assertAt(3, 3);
		assertEquals(0, (int) host.<Integer>get("itemCountA"));
		// The lock's tile becomes 7 once opened.
		assertEquals(7, tile(3, 3));
	}

	@Test
	public void crackedGroundBreaksBehindBobbyAndAHoleRestartsTheLevel() {
		host.walk(SOUTH);
		// One pass leaves tile 34; the second turns it to 35, a hole.
		assertEquals(34, tile(4, 5));
		host.walk(SOUTH);
		assertEquals(35, tile(4, 5));
		host.walk(NORTH);
		assertArrayEquals(start, host.hero());
		assertEquals(34, tile(4, 5));
	}

	@Test
	public void rotatorIsLeftOnlyByItsOpenWaysAndTheSwitchTurnsIt() {
		host.walk(SOUTH, SOUTH, EAST);
		assertFalse(host.step(SOUTH));
		host.walk(EAST);
		assertFalse(host.step(WEST));
		host.walk(EAST, WEST, WEST);
		assertAt(5, 6);
	}

	@Test
	public void raftCarriesBobbyAndWaterNeedsTheDivingGearAndCurrentsCarryHim() {
		rideRaftAndDive();
	}

	/** On a screen taller than 16 tiles, the level lies beyond the map's 16th row, where Bobby and the raft still go. */
	@Test
	public void levelCentredOnALargerMapIsPlayedThere() throws Exception {
		// Only one game may run at a time, since running() looks at the whole process.
		host.stop();
		// A 960-pixel screen makes the map taller than 16 tiles.
		playHiddenLevel(GameHost.onTitle(240, 960));
		rideRaftAndDive();
	}

	private void rideRaftAndDive() {
		host.walk(SOUTH, SOUTH, WEST, SOUTH, SOUTH, SOUTH, SOUTH);
		assertAt(11, 4);
		host.walk(SOUTH, EAST);
		assertFalse(host.step(EAST));
		host.walk(WEST, SOUTH, NORTH, EAST, EAST);
		assertTrue(host.<Boolean>get("diving"));
		// The current runs west until the current switch turns it.
		assertFalse(host.step(EAST));
		host.walk(SOUTH, NORTH, EAST);
		assertAt(12, 9);
		assertEquals(2, (int) host.<Integer>get("goalsLeft"));
	}

	@Test
	public void exitStaysShutWhileAGoalIsLeft() {
		host.walk(EAST, EAST, EAST, EAST);
		assertAt(3, 9);
		// Sixteen ticks on the exit with goals left keep the game in play.
		host.ticks(16);
		assertEquals(GameHost.PLAY, host.state());
	}
}
