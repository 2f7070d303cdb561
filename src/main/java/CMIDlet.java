import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It creates the canvas and the game screen and runs the game loop in
 * its own thread; runState 2 ends the loop.
 */
public final class CMIDlet extends MIDlet
{
	public static CMIDlet instance;
	public static GameCanvas canvas;
	public static int runState;
	private boolean destroyed;

	public CMIDlet()
	{
		instance = this;
	}

	public final void startApp()
	{
		// startApp can be called again after a pause. The canvas and the game thread are made only
		// once.
		if (canvas != null)
		{
			return;
		}
		canvas = GameCanvas.getInstance();
		canvas.setFullScreenMode(true);
		GameScreen screen = GameScreen.getInstance();
		Display.getDisplay(this).setCurrent(canvas);
		runState = 1;
		new Thread(screen).start();
	}

	public final void pauseApp()
	{
	}

	public final synchronized void destroyApp(boolean unconditional)
	{
		// A second call does nothing, so sound is stopped and notifyDestroyed is called once.
		if (destroyed)
		{
			return;
		}
		destroyed = true;
		runState = 2;
		SoundManager.stopSound();
		notifyDestroyed();
	}
}
