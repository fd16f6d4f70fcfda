import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Test;

/** Jobs 1 and 2: the start of the game and its language. */
public class StartTest {
	private GameHost host;

	@After
	public void stop() throws Exception {
		host.stop();
	}

	@Test
	public void firstStartShowsLogoThenLoadingThenLanguageMenu() throws Exception {
		host = GameHost.start();
		assertEquals(0, host.state());
		host.waitForState(1);
		host.waitForState(GameHost.MENU_LANGUAGE);
		assertEquals(100, (int) host.<Integer>get("loadStep"));
		assertEquals(host.game(), host.current());
	}

	@Test
	public void chosenLanguageIsLoadedAndKeptForTheNextStart() throws Exception {
		host = GameHost.start();
		host.waitForState(GameHost.MENU_LANGUAGE);
		host.keys(GameHost.RIGHT, GameHost.SELECT);
		host.waitForState(GameHost.TITLE);
		assertEquals("Neues Spiel", host.strings()[35]);
		assertEquals(0, host.record(1)[1]);

		host = host.restart();
		host.waitForState(GameHost.TITLE);
		assertEquals("Neues Spiel", host.strings()[35]);
	}
}
