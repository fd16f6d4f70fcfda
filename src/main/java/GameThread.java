public final class GameThread extends Thread {
	
	private GameCanvas game;

	public GameThread(GameCanvas _game)
	{
		game = _game;
	}
	/**
	 * Hands the whole thread to game.initGame().
	 */
	public final void run()
	{
		game.initGame();
	}
}
