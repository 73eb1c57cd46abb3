import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// ------------------------------------------------------------
// Class Midlet
// Purpose: Main midlet incl. pause support.
// ------------------------------------------------------------

public class Midlet extends MIDlet 
{

	/**
	 * Set by the constructor so static code can reach the running MIDlet, for example to look up
	 * its Display.
	 */
	public static Midlet instance = null;
	public static MainCanvas canvas = null;
	
	public Midlet ()
	{
		instance = this;
	}

	public void startApp ()
	{
    	Debug.trace();

		// startApp runs again after every resume, so the canvas and its game data are built only
		// on the first start.
		if (canvas == null)
		{
			Debug.trace();
			canvas = new MainCanvas ();
			Debug.trace();
			canvas.midlet = this;
			canvas.loadGameData();
			Debug.trace();
			// The game loop keeps running through a pause, so only the first start runs it.
			(new Thread (canvas)).start ();
		}
		
		// Called on every start, before the canvas is shown.
		MainCanvas.buildSmsTexts();
		
		Display.getDisplay (instance).setCurrent (canvas);

	}


	public void pauseApp ()
	{
		// The same two calls as MainCanvas.hideNotify: the music stops and the pause screen
		// (state 50) keeps the state to return to. Nothing is written here; the game is kept only
		// in the slots the player saves into.
		SaveManager.stopMusic ();
		SaveManager.setPendingScene (MainCanvas.gameState);
	}

	public void destroyApp (boolean unconditional)
	{
		if (canvas != null)
		{
			// Tells the canvas thread to stop before the reference is dropped.
			canvas.quitting = true;
			canvas = null;
		}

		notifyDestroyed ();
	}


}
