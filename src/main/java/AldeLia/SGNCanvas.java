package AldeLia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

/**
 * 
 * SGNCanvas adds all the fun screen stuff.
 * 
 */

public class SGNCanvas extends GameCanvas implements CommandListener, Runnable
{
	//Variables
	private GoSGNGameShell gameShell;

	//Draw modes
	static public final int DRAWMODE_Draw=0;
	static public final int DRAWMODE_BlackScreen=1;
	static public final int DRAWMODE_Freeze=2;

	//Set the main mid class up
	public GameMIDlet TheGameMIDlet=null;

	private boolean clearScreen;
	public boolean BlankMenu;
	/**
	 * Set by the animation thread around each tick and paint so other code can tell a frame is in
	 * progress.
	 */
	public boolean Drawing;                            //Only draw one thing at a time (main thread or timer)
	private volatile Thread thread = null;             
	public static int ScreenHeight;
	public static int ScreenWidth;
	public static int DrawMode;

	public static SGNBobSystem BobSystem;              //The main Bob system holder

	public boolean Paused = false;
	
	//THIS IS THE BUTTONS
	static public final int BFIRE=0;
	static public final int BUP=1;
	static public final int BDOWN=2;
	static public final int BLEFT=3;
	static public final int BRIGHT=4;
	static public final int BMAP=5;
	static public final int BNUM3=6;
	static public final int BNUM7=7;
	static public final int BNUM9=8;

	static public boolean Enable3D=false;
	/**
	 * Used by default for bindTarget in paint; WEAK_RENDERING_HINTS passes no hints.
	 */
	static public final int STRONG_RENDERING_HINTS=Graphics3D.ANTIALIAS | Graphics3D.TRUE_COLOR | Graphics3D.DITHER;
	static public final int WEAK_RENDERING_HINTS=0;
	static public int RENDERING_HINTS=STRONG_RENDERING_HINTS;
	public Transform lightTransform = new Transform();
	public Graphics3D graphics3D = null;
	public Background background=null;
	public static Camera cam = null;
	public static Transform trCam = new Transform();
	private int lightIndex=-1;
	public Light FollowOmni=null;
	
	//This is the current level
	static public LegendsLevel Level;
	
	public boolean BackCamera=false;
	public boolean TiltDownCamera=false;
	private Transform cameraTransform=new Transform();
	
/**
 * 
 * setup the screen, screen modes, colortype and screen size
 * 
 */
	public SGNCanvas(MIDlet midlet,Display display,GoSGNGameShell gameShell)
	{
		super(false);
		//Set vars and screen settings
		this.gameShell = gameShell;
		setFullScreenMode( true ); 
		Drawing=false;

		BobSystem=null;

		clearScreen = true;                //Clear the screen to black on the first run
		BlankMenu = true;
		Enable3D=false;	

		ScreenHeight=this.getHeight();
		ScreenWidth=this.getWidth();

		//Start the Bob System
		BobSystem=new SGNBobSystem(ScreenWidth,ScreenHeight);

		setCommandListener(this);
		
		// DRAWMODE_BlackScreen makes paint only blank the screen, hiding the 3D setup until the mode
		// is changed elsewhere.
		DrawMode=DRAWMODE_BlackScreen;             //Start with a blackscreen (hide 3d init) while the 3d engine loads up

		//This is the 3d engine
		graphics3D=Graphics3D.getInstance();
		graphics3D.resetLights();
		initCamera();
		initBackground();
		// The returned index is kept so paint can move this light with the camera each frame.
		lightIndex = graphics3D.addLight(createFollowLight(), lightTransform);
		
		Level=new LegendsLevel();
		
		DrawMode=DRAWMODE_BlackScreen;             //Start with a blackscreen (hide 3d init) while the 3d engine loads up
	}

	private Light createFollowLight()
	{
		int lightColor		= 0xFFFFFFFF;

		FollowOmni = new Light();
		FollowOmni.setMode( Light.OMNI );
		FollowOmni.setIntensity( 2.0f );
		FollowOmni.setAttenuation(0.010f, 0.050f,0.0001f);

		FollowOmni.setColor( lightColor );
		FollowOmni.setScope(-1);
		FollowOmni.setRenderingEnable(true);

		return FollowOmni;
	}
	
	public void SetAttenuation(float x,float y,float z)
	{
		FollowOmni.setAttenuation(x,y,z);
	}
	
	
	private void initCamera()
	{
		cam = new Camera();
		float aspectRatio = (float)getWidth() / (float)getHeight();
		// The 0.01 to 40 depth range limits what is drawn; scene objects beyond 40 units are
		// clipped.
		cam.setPerspective( 45, aspectRatio, 0.01f, 40.0f);
		graphics3D = Graphics3D.getInstance();
		graphics3D.setCamera(cam, trCam);
		graphics3D.setViewport( 0, 0, ScreenWidth,ScreenHeight );
	}

	private void initBackground() {
		background = new Background();
		background.setColor( 0x000000 );
	}
	
/**
 * 
 * the run thread, this is used for animation control
 * 
 */
	public synchronized void start()
	{
		thread = new Thread(this);
		thread.start();
	}

	//Stop the animation thread
	public synchronized void stop()
	{
		// Clearing the field ends run at its next loop check, since the loop only continues while
		// its own thread is the current one.
		thread = null;
	}

/**
 * 
 * the run thread, this is used for animation control
 * Mainly control the animation speed
 * 
 */
	public void run()
	{
		Thread currentThread = Thread.currentThread();
		try
		{
			long StartTime;
			long CurrentTime;
			long MissingTime;
			Graphics g = getGraphics();
			
			// Because we want to accurately time the screen updates, we run it here
			// it might be a good idea to handle key presses and other updates here as well
			while (currentThread == thread)
			{
				synchronized(this)                                   //if paused then wait
				{
					while(Paused)
					{
						// The timed wait rechecks Paused every second even if nothing calls
						// notify.
						this.wait(1000);
					}
				}
				StartTime=System.currentTimeMillis();

				Drawing=true;
				BobSystem.Tick();                              //Update any bobs that need to move etc.

				//Do the screen
				paint(g);                                      //paint the screen
				Drawing=false;
				// Each frame aims at an 80 ms period, about 12.5 frames per second, waiting in 10
				// ms steps.
				if ((StartTime+80)>System.currentTimeMillis()){     //if 80 ms has not passed yet, wait for the rest
					while ((StartTime+80)>System.currentTimeMillis())
					{

						try
						{
							synchronized(this)
							{
								//Wait for a couple ms
								this.wait(10);
							}
						}
						catch (InterruptedException ie)
						{
							ie.printStackTrace();
						}
					}
				}else
				{
					// An overrun frame waits again for as long as it ran over, e.g. a 100 ms frame
					// adds a 20 ms wait.
					MissingTime=System.currentTimeMillis()-(StartTime+80);
					//Update missing time now
					CurrentTime=System.currentTimeMillis()+MissingTime;
					if ((CurrentTime)>System.currentTimeMillis()){
						while (CurrentTime>System.currentTimeMillis())
						{
							try
							{
								synchronized(this)
								{
									//Wait for a couple ms
									this.wait(10);
								}
							}
							catch (InterruptedException ie)
							{
								ie.printStackTrace();
							}
						}
					}
				}
			}
		}
		catch (InterruptedException e)
		{
			//Thread was interrupted so nothing
		}
	}

 	private static void printException( Exception exc ){
	    	System.out.println( exc.getMessage() );
		System.out.println( exc );
		exc.printStackTrace();
	}
	
 	
/**
 * 
 * This is the main screen paint (draw) routine
 * 
 */
	public synchronized void paint(Graphics g)
	{
		// DRAWMODE_Freeze leaves the last drawn frame on screen untouched.
		if (DrawMode==DRAWMODE_Freeze) return;
		
		BlankMenu = true;
		
		//Blackscreen clearScreen automatically on first run
		if (clearScreen || DrawMode==DRAWMODE_BlackScreen)                    //black screen to hide 3d init
		{
			clearScreen=false;
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0,0,0);
			g.fillRect(0, 0, getWidth(), getHeight());      //black background
			g.setClip(0, 0, ScreenWidth, ScreenHeight);
			// In DRAWMODE_BlackScreen nothing else is drawn and flushGraphics is skipped.
			if (DrawMode==DRAWMODE_BlackScreen) return;
		}

		
		if (!Enable3D)
		{
			BobSystem.DrawBackground(g);
		}
		g.setClip(0, 0, ScreenWidth, ScreenHeight);

		//This is the 3d drawing
		if (Enable3D)
			try 
			{
				graphics3D = Graphics3D.getInstance();
				if( graphics3D != null ){
					// bindTarget must be paired with releaseTarget, which the finally block does
					// even when drawing throws.
					graphics3D.bindTarget( g, true, RENDERING_HINTS);
					graphics3D.clear(background);

					
					cameraTransform.set(trCam);
					
					if (BackCamera)            //Back camera offset
					{
						//CAMERA FOLLOW ME
						double CameraRad=Math.toRadians(Level.CameraRotation);
						double sinTheta=Math.sin(CameraRad);
						double cosTheta=Math.cos(CameraRad);
						
						// The camera moves 5 units along the current rotation so it trails behind
						// the view direction.
						cameraTransform.postTranslate(5.0f*(float)sinTheta, 0, 5.0f*(float)cosTheta);
					}
					//ANIMATING
					cameraTransform.postRotate(Level.CameraRotation, 0, 1, 0);
					if (TiltDownCamera)
					{
						cameraTransform.postRotate(-20, 1, 0, 0);
					}
					graphics3D.setCamera(cam, cameraTransform);
					if( lightIndex > -1){ 
						// The light gets the same transform as the camera so it follows the
						// viewer.
						graphics3D.setLight( lightIndex, FollowOmni, cameraTransform);
					}
					Level.Draw(graphics3D);
				}
			} catch( Exception exc ){
	    			printException( exc );
			} finally {
				graphics3D.releaseTarget();
			}

		// Draw order is shell pre-draw, normal bobs, shell post-draw, DrawLast bobs, then the
		// final shell overlay; bobs draw over the 3D scene.
		gameShell.PreUpdateScreen(g);
		BobSystem.Draw(g,false);   //Draw all the bobs
		g.setClip(0, 0, ScreenWidth, ScreenHeight);
		gameShell.PostUpdateScreen(g);
		BobSystem.Draw(g,true);   //Draw all the bobs which should be the last ones
		g.setClip(0, 0, ScreenWidth, ScreenHeight);
		gameShell.FinalUpdateScreen(g);
		
		flushGraphics();
	}

/**
 * 
 * Set command actions (keypresses,menu items) 
 * 
 */
	public void commandAction(Command command, Displayable screen){
		gameShell.ExecuteCommand(command);
	}

	// When a key is pressed, the key code is passed
	// to the game shell
	public void keyPressed(int keyCode)
	{    
		gameShell.ProcessKeyPressed(keyCode);
	}

	public void UpdateKeys()
	{
	}
	
	public void keyReleased(int keyCode)
	{
		gameShell.ProcessKeyReleased(keyCode);
	}

	public final void showNotify()
	{
		GoSGNGameShell.Paused=false;
		Paused = false;
		setFullScreenMode(true);
	}

	public final void hideNotify()
	{
		// Runs before Paused is set, and only while a game is in play.
		if (gameShell.GamePlaying) TheGameMIDlet.pauseApp();
		GoSGNGameShell.Paused=true;
		Paused = true;
	}


}
