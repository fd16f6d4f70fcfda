/*
 * MIDlet entry point that builds one GameCanvas, makes it the current screen and runs it on its
 * own thread, setting its stopped flag when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Bobby extends MIDlet{

	public Display display;
	private GameCanvas game;

	private Thread thread = null;

	public Bobby()
	{
		display = Display.getDisplay(this);
		game = new GameCanvas(this);
	}

	public final void startApp()
	{
		display.setCurrent(game);
		// startApp may run again after a pause, so this check keeps a single game thread.
		if (thread == null) {
			thread = new Thread(game);
			thread.start();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		// Sets the game's stopped flag on exit.
		game.stopped = true;
	}
}
