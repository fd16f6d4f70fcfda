public final class GameThread extends Thread {
	
	private a game;

	public GameThread(a _game)
	{
		game = _game;
	}
	/**
	 * Hands the whole thread to game.I().
	 */
	public final void run()
	{
		game.I();
	}
}
