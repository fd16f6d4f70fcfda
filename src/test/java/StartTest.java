/*
 * Starts the game on in-memory record stores and checks what the first start shows, that a chosen
 * language survives a restart on the same store, and that a settings record the game cannot read
 * ends in an error alert.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Alert;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;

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
		// State 0 is the logo and state 1 the loading screen, which ends with loadStep at 100
		// before the language menu.
		assertEquals(0, host.state());
		// The logo on white.
		assertEquals(0xffffff, host.pixel(0, 0));
		assertEquals(0xc82828, host.pixel(120, 160));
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

		// restart keeps the same record store, so the stored language skips the language menu and
		// the game opens on the title.
		host = host.restart();
		host.waitForState(GameHost.TITLE);
		assertEquals("Neues Spiel", host.strings()[35]);
		// Bobby walks up and down the title screen.
		GameHost.waitFor("Bobby to walk", () -> host.<Integer>get("heroY") != 160, 15000);
	}

	@Test
	public void unreadableSettingsShowTheProgramErrorAlert() throws Exception {
		// A store of the game's nine records whose settings record is empty.
		MemoryRecordStoreManager store = new MemoryRecordStoreManager();
		RecordStore rs = store.openRecordStore("Bobby3Data", true);
		// Nine empty records make the store already exist, so the settings record the game reads
		// holds no bytes.
		for (int i = 0; i < 9; i++) {
			rs.addRecord(new byte[0], 0, 0);
		}
		rs.closeRecordStore();
		host = GameHost.start(store);
		GameHost.waitFor("the alert", () -> host.current() instanceof Alert, 10000);
		assertEquals("Program error", ((Alert) host.current()).getTitle());
	}
}
