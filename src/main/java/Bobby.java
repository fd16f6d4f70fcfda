import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Bobby extends MIDlet{

	public Display display;
	private a game;

	private Thread thread = null;

	public Bobby()
	{
		display = Display.getDisplay(this);
		game = new a(this);
	}

	public final void startApp()
	{
		display.setCurrent(game);
		// Starting only when no thread exists keeps a resume after pauseApp from launching a
		// second game loop on the same game object.
		if (thread == null) {
			thread = new Thread(game);
			thread.start();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		// Sets the game's bw flag on exit.
		game.bw = true;
	}
}
