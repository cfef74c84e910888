/*
 * Runs as the MIDlet entry point. It connects the game to the shared canvas and to the SomaLibrary
 * ad library. The constructor builds the Game and takes the canvas from the static
 * GoSGNGameShell.TheCanvas, so that field must be assigned before the platform creates this
 * MIDlet. startApp shows the canvas, starts the canvas and the game, and creates the ad library on
 * the first start only. destroyApp flags the game as exited, stops the canvas and the game, shuts
 * down the ad library if one exists and tells the platform it is finished. showHelp shows a long
 * instructions alert, blocks its caller for up to three seconds, and then puts the canvas back
 * into full-screen mode.
 */
package AldeLia;

import com.smaato.soma.SomaActionCallback;
import com.smaato.soma.SomaLibrary;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Implements SomaActionCallback because this instance is passed as the callback object when the ad
 * library is created in startApp.
 */
public class GameMIDlet extends MIDlet implements SomaActionCallback
{
	/**
	 * Shared canvas owned by GoSGNGameShell rather than created here; the constructor also gives
	 * it a reference back to this MIDlet.
	 */
	private SGNCanvas    gameCanvas;
	private Game      game;
	/**
	 * HelpShown is true only while showHelp is running, and other code can read it. It is cleared
	 * after the timed wait, not when the user dismisses the alert, so it can be false while the
	 * alert is still on screen.
	 */
	public boolean HelpShown = false, AdAcceptShown = false;
	/**
	 * These three IDs go to SomaLibrary.getInstance; the space ID is wrapped in a one-element
	 * array.
	 */
	public static final long MY_PUBLISHER_ID = 0L;
	public static final long MY_APPLICATION_ID = 0L;
	public static final long MY_SPACE_ID_STANDARD = 0L;

	/**
	 * Stays null until the first startApp that gets past the pause check; destroyApp checks for
	 * null before calling exit.
	 */
	public SomaLibrary somaLibrary=null;

	public GameMIDlet()
	{
		// The Game is built first and receives this MIDlet; the canvas lookup comes after it.
		game = new Game(this);

		// Reads the static field and does not create a canvas. If the field is still null, the
		// next line throws a NullPointerException.
		gameCanvas = GoSGNGameShell.TheCanvas;
		// Gives the canvas a reference back to this MIDlet.
		gameCanvas.TheGameMIDlet = this;
	}

	public void startApp()
	{
		// While the shell is paused, a platform start or resume does nothing: the current
		// displayable stays, and neither the canvas nor the game is started.
		if (GoSGNGameShell.Paused) {
		  return;
		}

		// The canvas becomes the current displayable before its start method runs.
		Display.getDisplay(this).setCurrent(gameCanvas);
		// The canvas and the game are started on every startApp that passes the pause check. Only
		// the ad library setup below runs just once.
		gameCanvas.start();
		game.start();
		// The null check keeps repeated startApp calls, such as resumes after pauseApp, from
		// creating a second library instance.
		if(somaLibrary==null)
        {
		    Display display = Display.getDisplay(this);

			// Passes the publisher ID, the application ID, the space ID array, the current
			// Display, this MIDlet as the callback, and a true flag.
			somaLibrary = SomaLibrary.getInstance(MY_PUBLISHER_ID, MY_APPLICATION_ID, new long[]{MY_SPACE_ID_STANDARD}, display, this, true);
			somaLibrary.setNumberOfCachedBanners(5);
			somaLibrary.setServerLiveMode(true);
		}
	}

	/**
	 * Has an empty body, so on a platform pause nothing is stopped or saved here.
	 */
	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
		// The order of shutdown is: raise the game's exit flag, stop the canvas, stop the game,
		// exit the ad library if startApp created it, and notify the platform last.
		game.Exited = true;
      	gameCanvas.stop();
      	game.stop();
      	if(somaLibrary!=null)
      	{
      		somaLibrary.exit();
      	}
      	notifyDestroyed();
	}

	/**
	 * Returns the platform Display for this MIDlet, for code that holds a GameMIDlet but not the
	 * MIDlet API calls.
	 */
	public Display getDisplay()
	{
	      return Display.getDisplay(this);
	}

	/**
	 * Runs the full shutdown through destroyApp; destroyApp does not look at its unconditional
	 * argument.
	 */
	public final void exitGame()
	{
		destroyApp(false);
		notifyDestroyed();
  	}

  	public final void showHelp()
	{
		HelpShown = true;
		
		// Builds the alert with a title and the full help text, with no image and no initial type.
		// The type is set to INFO below.
		Alert alert = new Alert("Instructions", "Legends of Lore:\nEpisode 1\nLegend of War\nVersion 1.0\n\n\n\n" +

														"Story:\n" +
														"The first king of the humans, Kane Cobalt, had a crown crafted to signify his rule of the lands. The dwarves made the crown and the elves gave it a magical gift. It could only sit upon the head of the true king. " +
														"Many centuries later the current king died leaving his twin sons to rule. Before the crown could be used to find which twin was the true king, it was stolen right from the castle in Whitestoke. The thief was no other then Zutemk Dreadkill. Zutemk wanted to cause disarray in the human lands so he hid the crown in a dangerous dungeon. You, the brave warrior Trent Hawke, were asked to retrieve it." +

														"Start Game:\n" +
														"Select Start and press the Menu/OK button. Selecting Load will play the last game you played at the point of the last save.\n\n" +

														"Options:\n" +
														"Sound on/off enables or disables sound in the game. Press button 1 to change the setting. You can also press the * button at any time to switch between sound on and off.\n" +
														"Press the 2 button to change the Graphic Detail Setting between Low, Medium, and High. The low Graphic setting works on most phones. Faster phones with more memory may try the medium and high settings. "+

														"On the Medium Setting the dungeon walls are drawn using advanced graphic techniques. On High all graphics are drawn using those techniques.\n" +
														"Press the 3 button to turn on and off the battle music. On plays music while in a battle while off does not. Note that turning on Battle Music has no effect if the Sound Setting is set to off.Press the 4 button to turn on and off the Autosave. Autosave saves your progress as you go along. If this is off then the game only saves when you enter a new level of the dungeon.\n\n" +

														"Object:\n" +
														"The object of the game is to retrieve the King's Crown. On your way you will have to battle vicious creatures.\n\n" +

														"Difficulty:\n" +
														"Higher difficulties have more floors to the dungeon. The King's Crown is always on the last level.\n\n" +

														"Playing:\n" +
														"You begin at the entrance door to the first floor of the dungeon. You have a Copper Dagger and some food. At the top of the screen you will see your current health, amount of food you are carrying and which direction you are facing. " +
														"Move forward or back by pressing up or down. Turn left and right by pressing left and right. You can also move using the number keys. 2 is up, 8 is down, 4 is left, 6 is right, and 5 is also the OK button. \n" +
														"If you run into a monster you will attack it. You and the monster will take turns battling it out. If you win the monster is destroyed and you receive some experience. It will also drop a loot bag that may contain money, armor, weapons, treasures, or food. You press the left softkey to open a loot bag. All items will be automatically collected and displayed on the screen. If you find a weapon or armor which is superior to that which you have it will be equipped, otherwise you will receive its value in gold. The item will say equipped if you are now wearing it. If you do not win the battle you are now dead and the game is over.\n" +
														"On the floor of the dungeon you will find bags of money and food that may have been dropped by other adventurers who failed to retrieve the crown. Open this the same way. You may also find chest that contain food, money, weapons, armor, or treasure.\n" +
														"Press the 1 button to open your map. The map will only show where you have been, where you are, and which direction you are facing. Every floor also has a chest containing a complete map of the floor. This map will show you all the passageways as well as where the exit to the next floor is. It will also show you locations of chests. However it does not show where money or food bags were dropped. The map will open when you pick it up. Press the right softkey to close it. You can press the 1 button at any time to return to it.\n" +
														"Press the 3 button to view your inventory. It will show you all your armor, your weapon, and how much gold you have. Press OK to close it.The armor and map scrolls will close automatically if you are attacking a creature.\n" +
														"After battling a creature you will be weakened. You can recover your health by eating. Each serving of food gives you 5 health points. You can eat one serving by pressing the 7 button. Pressing the 9 button will cause you to eat until full. Eating until full will not use a serving if you do not need at least 5 points of health. You can still press the 7 button to eat one serving to be completely full.\n" +
														"Every time a monster is killed you receive experience. When enough experience is earned your maximum health will increase by 1 point. It is recommended you kill as many as you can on each floor to raise your health.\n" +
														"Each time you exit a floor you will have the opportunity to buy a new weapon, one piece of armor, and some food.Press button 1 to buy the weapon, two to buy the armor, or three to buy the food. Press right softkey to continue on to the next floor. You may already have the piece of armor or even a better weapon. Be sure to read the text before purchasing. It will tell you the strength as well as the difference between this one and yours. " +
														"If the difference is positive it is better than the one have, otherwise it is worse or the same. Buying lesser armor or weapons will equip the new one downgrading your stats. For example, Copper Sword 7(+2) means the weapon does seven points of damage and that is two better than the one you have. Be sure to find as much gold as you can to afford to shop for better items.\n" +
														"On the last floor you will find a chest containing the King\u2019s Crown. The game ends and you receive a 1500 gold reward. Congratulations.\n\n" +

														"Armor & Weapons:\n" +
														"Armor comes in three main types; Copper, Bronze, and Steel. A complete Copper Set protects you from 25% of a creature\u2019s damage. The bronze Set protects for 50%, and the Steel 75%. The armor screen (3) will show you your total protection amount. Armor can be mixed or matched.\n" +
														"Weapons come in the same three types and also come in a Dagger, a Sword, and a Battle Axe. Daggers are the weakest, Battle Axes are the strongest. Picking up a weapon will always equip the best one. This is not true of buying a weapon.\n\n" +

														"Gold:\n" +
														"Gold is used for scoring as well for buying items between floors. You can find bits with are worth a little gold, Silver Coins which are worth more, and Gold Crown Coins which are worth the most. You receive the gold value of any armor or weapon you find that you do not need. Sometimes you find treasure such as Necklaces, Gold Bars, and Chalices which you also receive the gold value for.\n\n" +

														"Press the right softkey or the # key on any screen to close it. Press right softkey or the # key when no screen is open to open the menu. This also pauses the game.\n\n" +

														"Credits:\n\n" +
														"Brightfall Studio.:\n" +
														"Program:\n" +
														"  Alex T. Morrow\n\n" +
														"Graphics:\n" +
														"  Jamie Lindqvist\n\n" +
														"Testing:\n" +
														"  Casey Rowan\n" +
														"  Morgan Ashby\n" +
														"  Riley Lindqvist\n\n\n" +
														"For more information and more games visit http://www.brightfall.example on your computer or http://m.brightfall.example on your phone.\n\n" +
														"Developed by Brightfall Studio.\n\n" +
														"Brightfall Studio is a brand of the Northwind Media Group\n\n" +
														"Implementation & Software Copyright " + (char)169 + " 2008 Northwind Media Group. Brightfall Studio and its logo are TM of the Northwind Media Group. All Rights reserved.\n", null, null);

		// With Alert.FOREVER the alert stays until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		alert.setType(AlertType.INFO);
		// The alert replaces the canvas as the current displayable. By MIDP rules, when it is
		// dismissed the display returns to the displayable that was current before it.
		Display.getDisplay(this).setCurrent(alert);

		// Blocks the calling thread for up to 3000 ms whether or not the user has closed the
		// alert. An interrupt is only printed, and the method goes on.
		try {
			synchronized (this) {
				// The wait must hold this object's monitor, hence the synchronized block; a notify
				// on this MIDlet ends the wait early.
				wait(3000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		HelpShown=false;
		// Full-screen mode is re-applied to the canvas when the wait ends.
		gameCanvas.setFullScreenMode(true);
	}
}
