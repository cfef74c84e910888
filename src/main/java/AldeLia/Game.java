/*
 * Runs a first-person dungeon game through a splash and soft key setup phase, a title menu, and
 * then a series of floors, with a shop and an ad screen between floors. All game logic runs on the
 * thread that start() creates and run() drives. Key handlers and command callbacks only set
 * fields. The blocking loops in startGame, buildLevel, showShop, openChest, attackCreature and the
 * menu screens poll those fields between waitFor calls. PreUpdateScreen, FinalUpdateScreen and
 * PostUpdateScreen read the same fields to draw the HUD, panels, map and messages, so the
 * panelText rows, message queue, soft key labels, player position and showing flags are state
 * shared by logic and drawing. Settings are kept in three record stores and a game in a save
 * store, each written in a fixed record order that the matching load code reads back.
 */
package AldeLia;

import com.smaato.soma.BannerItem;
import com.smaato.soma.SynchronizationException;

import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main game controller. It runs the dungeon game on its own thread through run(), so most screens
 * are blocking loops that poll input flags and call waitFor(ms) between checks. Key handlers only
 * set flags; the loops consume them.
 */
public class Game extends GoSGNGameShell implements Runnable {
   /**
    * Shared by GetRandomNumber for every gameplay roll; the constructor reseeds it from the clock.
    */
   private static Random random = new Random();

   /**
    * Record number returned by the first writeStream in SaveCurrentFullGame, which holds the
    * difficulty record. SaveCurrentStats rewrites its nineteen stat records starting here, so both
    * methods must keep the same record order.
    */
   private int saveRecordIndex = 1;

   /**
    * Banner fetched by showAd. It is null when the fetch failed or returned nothing, and DrawAd
    * then falls back to adImage.
    */
   public BannerItem banner = null;
   public boolean downloadingAd = false;
   /**
    * Seconds left on the ad screen; showAd counts it down from 15 and DrawAd prints it.
    */
   public int AdTimer = 0;
   /**
    * Set between floors so the ad draws over the game while gameState stays 2, instead of
    * switching to state 5; showAd clears it when the ad ends.
    */
   public boolean ShowInGameAd = false;
   private Image adImage;
   public boolean ShowingAd = false;

   /**
    * Set by ExecuteCommand from the EULA alert's two commands; acceptEula spins until one of them
    * becomes true.
    */
   public boolean quitRequested = false;
   public boolean acceptRequested = false;
   private Command acceptCommand;
   private Command quitCommand;
   private boolean eulaAccepted = false;

   /**
    * Raw key codes learned in selectStartingKeys and kept in their own record stores. A left code
    * of 0 makes the splash phase run soft key setup again.
    */
   public int keySoftLeft = 0;
   public int keySoftRight = 0;

   // Screen setup
   private boolean selectingSoftKeys = false;
   /**
    * Labels drawn in the bottom corners by FinalUpdateScreen. Each screen sets them when it takes
    * over, so a label stays until the next screen changes it.
    */
   private String leftSoftText = "";
   private String rightSoftText = "";
   /**
    * Setup progress read by FinalUpdateScreen: 1 and 2 ask for the left and right soft key, 3 to 5
    * select sound test lines, and 0 means setup is not running. While it is 2 or less,
    * ProcessKeyPressed sends raw codes to pressedKey.
    */
   private int softKeyStep = 0;
   private boolean leftSoftPressed = false;
   private boolean rightSoftPressed = false;

   // General
   private int tier = 0;
   /**
    * Top of the scrolling credit text. showWinScreen moves it up one pixel per 100 ms, and
    * drawCreditLine places each line below it.
    */
   private int creditsY = 0;
   private String pauseTitle = "Paused";
   /**
    * When true, startGame skips difficulty selection and buildLevel loads the saved floor instead
    * of creating one. buildLevel clears it after that floor, so later floors are generated.
    */
   private boolean resumeSavedGame = false;
   /**
    * Facing in degrees, kept in 0..360 by the turn loops. At 0 a forward step lowers roomY and at
    * 90 it lowers roomX, which is why the compass shows 0 as N and 90 as W.
    */
   public float cameraAngle = 0;
   public double sinAngle = 0;
   public double cosAngle = 0;
   /**
    * World position. Rooms are 10 units apart, so the room index is (pos + 5) / 10 truncated:
    * playerX 14 gives room 1 and 15 gives room 2. playerY stays at eye height 5.5.
    */
   public float playerX;
   public float playerY;
   public float playerZ;
   /**
    * Base camera transform. Each camera update copies it into SGNCanvas.trCam and then adds the
    * player translation.
    */
   public Transform cameraTransform = new Transform();

   /**
    * Room the player stands in, recomputed from playerX and playerZ after each step. It indexes
    * SGNCanvas.Level.rooms and places the map marker.
    */
   private int roomX;
   private int roomY;
   /**
    * Entry room for the next floor: the previous floor's exit (OutX, OutY), or a random column on
    * row 0 for the first floor.
    */
   private int nextRoomY = 0;
   private int nextRoomX = 0;

   // Save data
   private boolean hasSaveFile = false;
   /**
    * SaveCurrentFullGame sets it to its recent argument, and buildLevel passes it to LoadSavedGame
    * to choose the store. loadSettings always leaves it false.
    */
   private boolean recoverSave = false;
   public boolean Saving = false;
   /**
    * True only while buildLevel's play loop runs a loaded floor. SaveCurrentFullGame returns at
    * once otherwise, so a pause-menu save cannot capture a floor that is being built or torn down.
    */
   public boolean CanSave = false;

   /**
    * Phase of the head bob: movement updates add sin(bobPhase) / 3 to the camera height.
    */
   public float bobPhase = 0;
   /**
    * Last raw key code pressed. The polling loops compare it with Canvas.KEY_NUM constants and
    * reset it to 0 once handled, so each press acts only once.
    */
   private int pressedKey = 0;
   /**
    * Switches the map caption to the found-map notice; hideMap clears it, so the notice shows only
    * on the first viewing.
    */
   private boolean foundMap = false;
   private boolean inShop = false;
   private boolean gameOver = false;
   private boolean showingMap = false;
   private boolean onChest = false;
   private boolean itemsShown = false;
   /**
    * Three rows of two lines each (name, then detail) for the panel on bob 2, drawn beside bobs 3,
    * 4 and 5. A row whose name is the "" literal is hidden. The drawing code tests with != (a
    * reference comparison), so rows must be cleared with that literal.
    */
   private String[] panelText = new String[6];
   /**
    * Item table filled by defineItems. Index = tier * 10 + kind, where kinds 0..2 are weapons and
    * 3..9 are armor. The same index selects the icon frame as (index % 10, index / 10).
    */
   private String[] itemNames = new String[30];
   private short[] itemValues = new short[30];
   private short[] itemPrices = new short[30];

   // Messages
   private String[] messages = new String[4];
   /**
    * 0xRRGGBB colors paired with messages; drawMessages splits them into channels and scales each
    * channel by fade and line age.
    */
   private int[] messageColors = new int[4];
   private boolean messagesVisible = false;
   private boolean messagesFading = false;
   /**
    * Fade factor for every message line. It is reset to 1.0 when a message is added and lowered by
    * 0.2 per draw once messagesFading is set.
    */
   private float messageAlpha = 1;

   // Configuration
   private int graphicsLevel = 0;
   /**
    * Persisted option that DoOptionsScreen toggles; it is saved as the fourth character of the
    * settings record.
    */
   private boolean battleMusic = true;
   private boolean autosave = true;
   private boolean showingOptions = false;
   private boolean showingPauseMenu = false;
   /**
    * While set, FinalUpdateScreen draws the difficulty list and returns before drawing any other
    * panel.
    */
   private boolean showingFloorSelect = false;
   /**
    * Title cursor, 0..4 for Start, Load, Options, Help and Quit. The sword bob sits 129 + 21 *
    * menuIndex pixels below the top of the title image.
    */
   private int menuIndex = 0;

   // Debug
   private boolean debugLights = false;

   // Status
   private int armorPercent = 0;
   /**
    * Set by recalculateStats: damage is the weapon's value and armorPercent is the sum of the
    * armor values in slots 1..7.
    */
   private int damage = 0;
   private String statusText = "";
   /**
    * Frames left to show statusText. The drawing code decrements it, so a value of 100 means about
    * 100 drawn frames.
    */
   private int statusTimer = 0;

   // Lighting
   private float lightA = 0.01f;
   /**
    * Attenuation terms passed to the follow light in buildLevel; they are printed on screen when
    * debugLights is set.
    */
   private float lightB = 0.05f;
   private float lightC = 0.01f;
   /**
    * Gates handleMovement in buildLevel's loop and is copied to the canvas on each pass.
    */
   private boolean backCamera = true;

   // Flags
   private boolean kingsCrownFound = false;
   /**
    * Set when the map chest is opened, so drawMapTile paints every room instead of only visited
    * ones. It is saved with the game.
    */
   private boolean mapRevealed = false;
   /**
    * Set by handleMovement when a forward step lands on the exit cell. It ends buildLevel's loop
    * and advances the floor.
    */
   private boolean exitReached = false;
   private final GameMIDlet midlet;
   private boolean loadingText = false;
   private boolean savingText = false;
   /**
    * Best gold total. It is raised at the end of each floor and stored after the seven flag
    * characters of the settings record.
    */
   private int highScore;
   private int gold = 0;
   /**
    * Equipment by slot: 0 weapon, 1 head, 2 chest, 3 legs, 4 feet, 5 arms, 6 hands, 7 shield; -1
    * means empty. Armor of kind k goes in slot k - 2. Only slots 0..7 are saved or counted in
    * stats.
    */
   private int[] equipped = new int[10];

   private boolean showingEquipment = false;

   // Player's current stats
   private int food;
   private int health;
   private int maxHealth;
   /**
    * Milliseconds accumulated while the map is open; it drives the marker blink.
    */
   private int mapAnimTime = 0;
   /**
    * Time of the previous FinalUpdateScreen pass; the map blink adds the gap since then.
    */
   private long lastFrameTime = 0;

   // Level information
   private Image mapImage = null;
   /**
    * Difficulty 1..4, chosen in DoGameLevelScreen or loaded from the save. It sets the floor
    * count, health step, starting stats and loot tiers.
    */
   private int difficulty = 1;
   /**
    * Zero-based floor; it is displayed as floor + 1.
    */
   private int floor = 0;
   /**
    * Floors for the difficulty (3, 6, 10 or 25), set in buildLevel and shown in the map caption.
    */
   private int totalFloors = 3;
   /**
    * Percent of a health point earned per kill. healthProgress accumulates it, and each full 100
    * adds one to health and maxHealth. Difficulty 4 uses 25, so every fourth kill raises max
    * health.
    */
   private int healthStep = 0;
   private int healthProgress = 0;

   // Logic variables
   private int splashTimer;
   private boolean soundOn;
   private boolean selectPressed;
   private boolean turnLeftPressed;
   private boolean turnRightPressed;
   private boolean forwardPressed;
   private boolean backPressed;

   // Fonts
   private Font boldFont;
   private Font plainFont;

   // Text positions
   private int textX;
   private int textY;
   /**
    * When set, run() restarts frame timing after Tick, so the next wait lasts a full 120 ms.
    */
   public  boolean RestartTimer;

   // Game loop thread
   private volatile Thread gameThread= null;


   /**
    * Health bar size in pixels, set in startGame.
    */
   public int barHeight = 0;
   public int barWidth = 0;
   /**
    * Eight-way compass label, computed on each HUD draw from cameraAngle.
    */
   public String compassDirection;

	  
   /**
    * Builds the canvas and sound system, then puts the game in state 0 with a 40-tick splash
    * countdown. From there, updateGame runs setup, the EULA and the title screen.
    */
   public Game(GameMIDlet midlet) {
      this.midlet = midlet;
      TheCanvas = new SGNCanvas(midlet, Display.getDisplay(midlet), this);
      SGNCanvas.DrawMode = SGNCanvas.DRAWMODE_BlackScreen;
      Paused = false;
      Start = false;
      GoSGNGameShell.seedRandom(System.currentTimeMillis());
      ScreenHeight = SGNCanvas.ScreenHeight;
      ScreenWidth = SGNCanvas.ScreenWidth;
      SoundSystem = new SGNSoundSystem();
      BobSystem = SGNCanvas.BobSystem;
      soundOn = true;
      // Both random sources are seeded from the clock, so rolls differ between launches.
      random.setSeed(System.currentTimeMillis());
      gameState = 0;
      splashTimer = 40;
      firstWinCommand = null;
      secondWinCommand = null;
   }
  
   /**
    * Called once from run() before its loop. Settings are loaded before SoundSystem.enabled is set
    * so the saved sound choice applies. Shapes 4, 5 and 7 back the panels, icons and top bar for
    * the whole session.
    */
   public void Init(){
      ScreenHeight = SGNCanvas.ScreenHeight;
      ScreenWidth = SGNCanvas.ScreenWidth;
      BobSystem.ScreenWidth = ScreenWidth;
      BobSystem.ScreenHeight = ScreenHeight;
      GamePlaying = false;

      acceptCommand = new Command("I Accept", Command.OK, 2);
      quitCommand = new Command("Quit", Command.CANCEL, 1);

      plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      
      loadSettings();

      SoundSystem.enabled = soundOn;
      BobSystem.LoadBobShape(3,"SGNGames");
      
      BobSystem.LoadBobShape(4,"Map");
      BobSystem.LoadBobShape(5,"Icons");
      BobSystem.LoadBobShape(7,"TopBar");

      try {
         // Fallback ad picture used by DrawAd when no banner arrives. If loading fails, adImage
         // stays null and DrawAd skips it.
         adImage = Image.createImage("/GoSGNAd.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

      setDrawMode(false);
   }

   /**
    * Returns a value in 0..max-1 by treating nextInt as an unsigned 32-bit fraction and scaling
    * it: num * max >> 32. For max 7 and nextInt 0x80000000, num is 2147483648 and the result is 3.
    * A max of 0 gives 0.
    */
   public static int GetRandomNumber(int max) {
      int rand = random.nextInt();
      long num = rand & 0xFFFFFFFFL;
      return (int)(num * max >> 32);
   }

   /**
    * One step of the run loop. While paused it only sleeps 300 ms, so no game logic advances.
    */
   public void Tick() {
      if (!Paused) {
         updateGame();
      } else {
         waitFor(300);
      }
   }

   /**
    * Accept persists the EULA choice immediately through saveSettings. Both EULA commands set the
    * flag that acceptEula is polling and return the display to the game canvas.
    */
   public void ExecuteCommand(Command c) {
      if (c == firstWinCommand) {
         return;
      }

      if (c == secondWinCommand) {
         return;
      }

      if (c == acceptCommand) {
         acceptRequested = true;
         eulaAccepted = true;
         saveSettings();
         Display.getDisplay(midlet).setCurrent(TheCanvas);
      }
    
      if(c == quitCommand) {
         quitRequested = true;
         Display.getDisplay(midlet).setCurrent(TheCanvas);
      }
   }

   /**
    * Keys are ignored in state 0. Soft keys are matched first and return, so a key learned as a
    * soft key never moves the player. Any other key stores its code in pressedKey and also sets at
    * most one direction or fire flag. For example, '2' sets pressedKey to KEY_NUM2 and also sets
    * forwardPressed.
    */
   public void ProcessKeyPressed(int key) {
      TheCanvas.getGameAction(key);
      if (gameState != 0) {
         // During soft key setup, steps 1 and 2 hand the raw code to selectStartingKeys through
         // pressedKey.
         if (selectingSoftKeys) {
            if (softKeyStep <= 2) {
               pressedKey = key;
               return;
            }
    
            if (key == keySoftLeft) {
               leftSoftPressed = true;
            } else if (key == keySoftRight) {
               rightSoftPressed = true;
            }
         } else {
            if (key == keySoftLeft) {
               leftSoftPressed = true;
               return;
            }
    
            if (key == keySoftRight) {
               rightSoftPressed = true;
               return;
            }
    
            pressedKey = key;
            if (isLeftKey(key)) {
               turnLeftPressed = true;
               return;
            }
    
            if (isRightKey(key)) {
               turnRightPressed = true;
               return;
            }
    
            if (isUpKey(key)) {
               forwardPressed = true;
               return;
            }
    
            if (isDownKey(key)) {
               backPressed = true;
               return;
            }
    
            if (isFireKey(key)) {
               selectPressed = true;
               return;
            }
         }
      }
   }

   /**
    * Only the four direction flags clear on release. Select and soft key flags stay set until a
    * loop or clearInput consumes them.
    */
   public void ProcessKeyReleased(int key) {
      if (isLeftKey(key)) {
         turnLeftPressed = false;
      } else if (isRightKey(key)) {
         turnRightPressed = false;
      } else if (isUpKey(key)) {
         forwardPressed = false;
      } else if (isDownKey(key)) {
         backPressed = false;
      }
   }

   // Title screen and navigation
   private void showTitleScreen() {
      // Resets the menu to the Start entry and sets gameState 1, then replaces all bobs: bob 0 is
      // the title image centered on screen, and bob 1 is the sword cursor placed relative to it.
      setDrawMode(true);
      showingOptions = false;
      showingPauseMenu = false;
      menuIndex = 0;
      gameState = 1;
      BobSystem.ResetBobs();
      BobSystem.SetBackgroundColor(0, 0, 0);
      BobSystem.UnloadBobShape(3);
      System.gc();
      BobSystem.LoadBobShape(1,"Title");
      BobSystem.LoadBobShape(2,"Sword");
      BobSystem.CreateBob(0, (ScreenWidth - BobSystem.GetBobShapeWidth(1)) / 2, (ScreenHeight - BobSystem.GetBobShapeHeight(1)) / 2, (byte) 1);
      menuIndex = 0;
      // Cursor offset is 129 px below the title top plus 21 px per entry; updateGame moves the
      // cursor with the same formula.
      BobSystem.CreateBob(1, BobSystem.GetBobX(0) + 55, BobSystem.GetBobY(0) + 129 + menuIndex * 21, (byte) 2);
      leftSoftText = "Start";
      if (menuIndex == 1) {
         leftSoftText = "Load";
      }
    
      if (menuIndex == 2) {
         leftSoftText = "Options";
      }
    
      if (menuIndex == 3) {
         leftSoftText = "Help";
      }
    
      if (menuIndex == 4) {
         leftSoftText = "Quit";
      }
    
      // Clears input so the press that finished the previous screen cannot trigger a menu entry.
      clearInput();
      setDrawMode(false);
   }

   /**
    * Shows the win background and lets the credits scroll. creditsY starts at the screen bottom
    * and drops one pixel every 100 ms until it passes -100 or a key is pressed, which is at most
    * ScreenHeight + 101 steps.
    */
   private void showWinScreen() {
      rightSoftText = "";
      BobSystem.ResetBobs();
      BobSystem.SetBackgroundColor(0, 0, 0);
      BobSystem.UnloadBobShape(3);
      System.gc();
      BobSystem.LoadBobShape(1,"WinBkg");
      BobSystem.CreateBob(0, (ScreenWidth - BobSystem.GetBobShapeWidth(1)) / 2, (ScreenHeight - BobSystem.GetBobShapeHeight(1)) / 2, (byte) 1);
      clearInput();
      creditsY = ScreenHeight;
      while(pressedKey == 0 && !selectPressed){
         waitFor(100);
         creditsY--;
         if (creditsY < -100) {
            break;
         }
      }

      clearInput();
   }

   /**
    * Handles the splash and title states once per Tick. Menu choices that start play call
    * startGame, which returns only when the whole game has ended, so the run thread stays inside
    * this synchronized method for the entire session.
    */
   private synchronized void updateGame() {
      if (sequencePlaying) {
         advanceSequence();
      }

      if (gameState == 1) {
         // Select and the left soft key both confirm the highlighted entry.
         if (selectPressed || leftSoftPressed) {
            if (menuIndex == 0) {
               statusText = "";
               Start = false;
               ClearWinButtons();
               clearInput();
               resumeSavedGame = false;
               // startGame blocks until the game ends. Exited is reset afterward so run() keeps
               // looping, and the title returns after an ad.
               startGame();
               Exited = false;
               showAd();
               showTitleScreen();
               return;
            }
    
            if (menuIndex == 1) {
               // Load needs a save that settings record as present; otherwise a status line shows
               // for 100 frames.
               if (hasSaveFile) {
                  recoverSave = false;
                  clearInput();
                  resumeSavedGame = true;
                  startGame();
                  Exited = false;
                  showAd();
                  showTitleScreen();
               } else {
                  statusText = "No Save File";
                  statusTimer = 100;
                  clearInput();
               }
            }
    
            if (menuIndex == 2) {
               statusText = "";
               DoOptionsScreen();
               clearInput();
            }
    
            if (menuIndex == 3) {
               statusText = "";
               midlet.showHelp();
               clearInput();
            }
    
            // Quit saves settings, including the high score and flags, before asking the MIDlet to
            // exit.
            if (menuIndex == 4) {
               statusText = "";
               pressedKey = 0;
               Exited = true;
               saveSettings();
               midlet.exitGame();
            }
         }
    
         // Up moves the cursor up and down moves it down, clamped to 0..4. Clearing the flag here
         // means each press moves one entry even if the key is held.
         if (forwardPressed) {
            forwardPressed = false;
            --menuIndex;
            if (menuIndex < 0) {
               menuIndex = 0;
            }
         }
    
         if (backPressed) {
            backPressed = false;
            ++menuIndex;
            if (menuIndex > 4) {
               menuIndex = 4;
            }
         }
    
         BobSystem.SetBobY(1, BobSystem.GetBobY(0) + 129 + menuIndex * 21);
         leftSoftText = "Start";
         if (menuIndex == 1) {
            leftSoftText = "Load";
         }
    
         if (menuIndex == 2) {
            leftSoftText = "Options";
         }
    
         if (menuIndex == 3) {
            leftSoftText = "Help";
         }
    
         if (menuIndex == 4) {
            leftSoftText = "Quit";
            return;
         }
      } else if (gameState == 0) {
         // Splash countdown, one per Tick: 40 ticks, each at least 120 ms in run(). At zero, a
         // missing soft key code starts setup, then the EULA is shown unless it was already
         // accepted; declining exits the game.
         --splashTimer;
         if (splashTimer == 0) {
            if (keySoftLeft == 0) {
               gameState = 4;
               selectStartingKeys();
               saveSettings();
            }
    
            // The short-circuit skips the alert once eulaAccepted has been loaded from settings.
            if (eulaAccepted || acceptEula()) {
               showAd();
               showTitleScreen();
               splashTimer = 50;
               return;
            }
            midlet.exitGame();
         }
      }
   }

   /**
    * Title screen footer: a credit line at the bottom right, and above it either a counting-down
    * status message or the high score when it is positive.
    */
   private void drawFooter(Graphics g) {
      textX = ScreenWidth - boldFont.stringWidth("\u00a9 2008 Bluefield Studio");
      textY = ScreenHeight - boldFont.getHeight() + 1;
      g.setFont(boldFont);
      drawOutlinedText(g, textX, textY, "\u00a9 2008 Bluefield Studio");
      String highScoreStr;
      if (statusTimer > 0) {
         --statusTimer;
         g.setFont(boldFont);
         drawOutlinedText(g, 1, 2, statusText, 255, 255, 0);
      } else if (highScore > 0) {
         highScoreStr = "High Score: " + String.valueOf(highScore);
         drawOutlinedText(g, ScreenWidth - boldFont.stringWidth(highScoreStr), textY - boldFont.getHeight(), highScoreStr, 255, 255, 0);
      }

   }

   private void drawMessagePanel(Graphics g) {
      if (GoSGNGameShell.gameState == 2) {
         g.setFont(boldFont);
         if (messagesVisible) {
            drawMessages(g);
         }
      }
   }

   /**
    * Draws the bar inside the top bar bob: a dark track barWidth wide and a fill scaled by health
    * / maxHealth, with the numbers centered on it. For example, 106 px at 10/20 gives a 53 px
    * fill. The bar is hidden in the shop.
    */
   private void drawHealthBar(Graphics g) {
      if (GoSGNGameShell.gameState == 2) {
         if (!inShop) {
            String healthStr = "" + String.valueOf(health) + "/" + String.valueOf(maxHealth);
            g.setColor(0, 50, 0);
            g.fillRect(BobSystem.GetBobX(1) + 6, 4, barWidth, barHeight);
            float barV = ((float)barWidth / maxHealth) * health;
            g.setColor(0, 100, 0);
            g.fillRect(BobSystem.GetBobX(1) + 6, 4, (int)barV, barHeight);
            g.setFont(plainFont);
            drawOutlinedText(g, BobSystem.GetBobX(1) + 5 + (barWidth - boldFont.stringWidth(healthStr)) / 2, 10 - boldFont.getHeight() / 2, healthStr, 200, 255, 200);
         }
      }
   }

   /**
    * Plays a whole game. It picks the difficulty unless resuming and resets stats, then alternates
    * buildLevel with the shop and an ad until the player quits or the game ends. Finally it shows
    * the win screen if the crown was found.
    */
   private void startGame() {
      // Guards against re-entry while a game is already in state 2.
      if (gameState == 2) {
         return;
      }

      leftSoftText = "";
      rightSoftText = "";
      GamePlaying = true;
      barHeight = 12;
      barWidth = 106;
      showingOptions = false;
      showingPauseMenu = false;
      menuIndex = 0;
      if (!resumeSavedGame) {
         DoGameLevelScreen();
      }

      leftSoftText = "";
      BobSystem.UnloadBobShape(1);
      BobSystem.UnloadBobShape(2);
      setDrawMode(true);
      selectPressed = false;
      BobSystem.ResetBobs();
      BobSystem.SetBackgroundShape(-1);
      gameState = 2;
      System.gc();
      setDrawMode(false);
      // The item table must exist before buildLevel, the shop or any chest reads itemNames,
      // itemValues or itemPrices.
      defineItems();
      floor = 0;
      nextRoomY = 0;
      nextRoomX = 0;
      totalFloors = 3;
      kingsCrownFound = false;
      gameOver = false;
      panelText[0] = "";
      panelText[1] = "";
      panelText[2] = "";
      panelText[3] = "";
      panelText[4] = "";
      panelText[5] = "";
      messages[0] = "";
      messages[1] = "";
      messages[2] = "";
      messages[3] = "";
      messageColors[0] = 0;
      messageColors[1] = 0;
      messageColors[2] = 0;
      messageColors[3] = 0;
      // Starting food and health by difficulty: 9/20, 7/18, 6/16 and 5/14. A resumed game still
      // runs this, and LoadSavedGame then overwrites the values.
      healthProgress = 0;
      food = 9;
      health = 20;
      maxHealth = 20;
      if (difficulty == 2) {
         food = 7;
         health = 18;
      }

      if (difficulty == 3) {
         food = 6;
         health = 16;
      }

      if (difficulty == 4) {
         food = 5;
         health = 14;
      }

      maxHealth = health;
      // The player starts with the Copper Dagger (item 0) in the weapon slot, and every other slot
      // is empty.
      equipped[0] = 0;
      equipped[1] = -1;
      equipped[2] = -1;
      equipped[3] = -1;
      equipped[4] = -1;
      equipped[5] = -1;
      equipped[6] = -1;
      equipped[7] = -1;
      equipped[8] = -1;
      equipped[9] = -1;
      gold = 0;
      // 17 x 17 rooms at 6 px each make the 102 px square map.
      mapImage = Image.createImage(102, 102);

      // Each pass plays one floor. The shop and the between-floor ad run only when the floor ended
      // at its exit, not after death or quitting.
      while(!Exited && !gameOver) {
         buildLevel();
         if (!Exited && !gameOver) {
            showShop();
            // ShowInGameAd makes showAd keep gameState at 2 and draw over the game; GamePlaying is
            // false for the ad's duration.
            ShowInGameAd = true;
            GamePlaying = false;
            showAd();
            GamePlaying = true;
         }
      }
    
      System.gc();
      if (kingsCrownFound) {
         showWinScreen();
      }

      GamePlaying = false;
   }

   /**
    * Offers up to three purchases for the current tier: the tier's sword, a random armor piece and
    * a food pack. Keys 1 to 3 buy, and a bought row disables its bob. The shop closes on 0, select
    * or the right soft key, or once all three bobs are disabled.
    */
   private void showShop() {
      inShop = true;
      BobSystem.SetBackgroundColor(0, 0, 0);
      BobSystem.ResetBobs();
      showingMap = false;
      onChest = false;
      messagesVisible = false;
      showingEquipment = false;
      leftSoftText = "";
      rightSoftText = "Finished";
      BobSystem.CreateBob(2, (ScreenWidth - BobSystem.GetBobShapeWidth(4)) / 2, (ScreenHeight - BobSystem.GetBobShapeHeight(4)) / 2, (byte) 4);
      BobSystem.SetBobDrawLast(2, true);
      int startX = BobSystem.GetBobX(2);
      int startY = BobSystem.GetBobY(2);
      panelText[0] = "";
      panelText[1] = "";
      panelText[2] = "";
      panelText[3] = "";
      panelText[4] = "";
      panelText[5] = "";
      // Row 1 is always the tier's sword (index 1, 11 or 21). Shop weapon prices are itemPrices *
      // 10, so the Bronze Sword costs 500. Its label shows the value and the difference from the
      // equipped weapon, such as 10(+5) against the Copper Dagger.
      int itemIndex1 = 1 + 10 * tier;
      BobSystem.CreateBob(3, startX + 20, startY + 32, (byte) 5);
      BobSystem.SetBobFrames(3, 10, 6);
      BobSystem.SetBobDrawLast(3, true);
      BobSystem.DisplayBobFrame(3, itemIndex1 % 10, itemIndex1 / 10);
      panelText[0] = itemNames[itemIndex1];
      String plusMinus = "";
      if (itemValues[itemIndex1] >= itemValues[equipped[0]]) {
         plusMinus = "+";
      }
    
      String sign = plusMinus + String.valueOf(itemValues[itemIndex1] - itemValues[equipped[0]]);
      panelText[1] = String.valueOf(itemValues[itemIndex1]) + "(" + sign + ") Buy " + String.valueOf(itemPrices[itemIndex1] * 10);
      startY += 32;
      // Row 2 is a random armor kind 3..9 of this tier, which maps to equipment slot kind - 2
      // (slots 1..7).
      int itemIndex2 = 10 * tier + 3 + GetRandomNumber(7);
      BobSystem.CreateBob(4, startX + 20, startY + 32, (byte) 5);
      BobSystem.SetBobFrames(4, 10, 6);
      BobSystem.SetBobDrawLast(4, true);
      BobSystem.DisplayBobFrame(4, itemIndex2 % 10, itemIndex2 / 10);
      panelText[2] = itemNames[itemIndex2];
      sign = "";
      // An empty slot shows the full value as the gain; otherwise the label shows the difference
      // from the piece worn.
      if (equipped[itemIndex2 % 10 - 2] == -1) {
         sign = "+" + String.valueOf(itemValues[itemIndex2]);
      } else {
         if (itemValues[itemIndex2] >= itemValues[equipped[itemIndex2 % 10 - 2]]) {
            sign = "+";
         }
    
         sign = sign + String.valueOf(itemValues[itemIndex2] - itemValues[equipped[itemIndex2 % 10 - 2]]);
      }
    
      panelText[3] = String.valueOf(itemValues[itemIndex2]) + "(" + sign + ") Buy " + String.valueOf(itemPrices[itemIndex2] * 10);
      startY += 32;
      BobSystem.CreateBob(5, startX + 20, startY + 32, (byte) 5);
      BobSystem.SetBobFrames(5, 10, 6);
      BobSystem.SetBobDrawLast(5, true);
      // Food servings scale with tier (1..3, 4..6 or 5..14) at 5 gold each, so 4 servings cost 20.
      int foodCost;
      if (tier == 0) {
         foodCost = GetRandomNumber(3) + 1;
         panelText[4] = "Rolls - " + String.valueOf(foodCost);
         panelText[5] = "Have " + String.valueOf(food) + " Buy:" + String.valueOf(foodCost * 5);
         BobSystem.DisplayBobFrame(5, 9, 3);
      } else if (tier == 1) {
         foodCost = GetRandomNumber(3) + 4;
         panelText[4] = "Meat Jerky - " + String.valueOf(foodCost);
         panelText[5] = "Have " + String.valueOf(food) + " Buy:" + String.valueOf(foodCost * 5);
         BobSystem.DisplayBobFrame(5, 8, 3);
      } else {
         foodCost = GetRandomNumber(10) + 5;
         panelText[4] = "Roast Chicken - " + String.valueOf(foodCost);
         panelText[5] = "Have " + String.valueOf(food) + " Buy:" + String.valueOf(foodCost * 5);
         BobSystem.DisplayBobFrame(5, 8, 4);
      }
    
      pressedKey = 0;
      clearInput();

      // An enabled bob doubles as "still for sale", so each row can be bought only once.
      while(pressedKey != Canvas.KEY_NUM0 && !selectPressed && !rightSoftPressed) {
         TheCanvas.UpdateKeys();
         if (pressedKey == Canvas.KEY_NUM1 && BobSystem.GetBobEnabled(3)) {
            pressedKey = 0;
            if (gold >= itemPrices[itemIndex1] * 10) {
               gold -= itemPrices[itemIndex1] * 10;
               equipped[0] = itemIndex1;
               // Buying replaces the slot outright and refreshes damage and armor.
               recalculateStats();
               panelText[0] = "";
               BobSystem.EnableBob(3, false);
            } else {
               statusText = "Not Enough Money";
               statusTimer = 100;
            }
         }
    
         if (pressedKey == Canvas.KEY_NUM2 && BobSystem.GetBobEnabled(4)) {
            pressedKey = 0;
            if (gold >= itemPrices[itemIndex2] * 10) {
               gold -= itemPrices[itemIndex2] * 10;
               equipped[itemIndex2 % 10 - 2] = itemIndex2;
               recalculateStats();
               panelText[2] = "";
               BobSystem.EnableBob(4, false);
            } else {
               statusText = "Not Enough Money";
               statusTimer = 100;
            }
         }
    
         if (pressedKey == Canvas.KEY_NUM3 && BobSystem.GetBobEnabled(5)) {
            pressedKey = 0;
            if (gold >= foodCost * 5) {
               gold -= foodCost * 5;
               panelText[4] = "";
               food += foodCost;
               BobSystem.EnableBob(5, false);
            } else {
               statusText = "Not Enough Money";
               statusTimer = 100;
            }
         }
    
         waitFor(100);
         // With all three rows bought, forcing KEY_NUM0 ends the loop at the next check.
         if (!BobSystem.GetBobEnabled(3) && !BobSystem.GetBobEnabled(4) && !BobSystem.GetBobEnabled(5)) {
            pressedKey = Canvas.KEY_NUM0;
         }
      }

      clearInput();
      leftSoftText = "";
      rightSoftText = "";
      BobSystem.ResetBobs();
      inShop = false;
   }

   /**
    * Drops every pending input flag and key code. It is called at screen changes so one press is
    * not handled by two screens.
    */
   private void clearInput() {
      selectPressed = false;
      turnLeftPressed = false;
      turnRightPressed = false;
      forwardPressed = false;
      backPressed = false;
      pressedKey = 0;
      leftSoftPressed = false;
      rightSoftPressed = false;
   }

   /**
    * Pushes a line onto a four-line scroll, with the oldest line at index 0. If the old lines were
    * fading, they are wiped first, so a message that follows movement starts a fresh list at full
    * brightness.
    */
   private void addMessage(String text, int msgColor) {
      if (messagesFading) {
         messages[0] = "";
         messages[1] = "";
         messages[2] = "";
         messages[3] = "";
      }
    
      messagesVisible = true;
      messagesFading = false;
      messageAlpha = 1.0F;
      messages[0] = messages[1];
      messages[1] = messages[2];
      messages[2] = messages[3];
      messages[3] = text;
      messageColors[0] = messageColors[1];
      messageColors[1] = messageColors[2];
      messageColors[2] = messageColors[3];
      messageColors[3] = msgColor;
   }

   private void drawMessages(Graphics g) {
      if (messagesFading) {
         messageAlpha -= 0.2F;
         if (messageAlpha <= 0.0F) {
            messagesVisible = false;
            messages[0] = "";
            messages[1] = "";
            messages[2] = "";
            messages[3] = "";
            return;
         }
      }
    
      // Blank lines hold the "" literal and are skipped; the test compares references.
      if (messages[0] != "") {
         drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth(messages[0])) / 2, ScreenHeight - boldFont.getHeight() * 4, messages[0], (int)(((messageColors[0] & 0xFF0000) >> 16) * messageAlpha / 3.0F), (int)(((messageColors[0] & 0xFF00) >> 8) * messageAlpha / 3.0F), (int)((messageColors[0] & 0xFF) * messageAlpha / 3.0F));
      }
    
      if (messages[1] != "") {
         drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth(messages[1])) / 2, ScreenHeight - boldFont.getHeight() * 3, messages[1], (int)(((messageColors[1] & 0xFF0000) >> 16) * messageAlpha / 2.0F), (int)(((messageColors[1] & 0xFF00) >> 8) * messageAlpha / 2.0F), (int)((messageColors[1] & 0xFF) * messageAlpha / 2.0F));
      }
    
      if (messages[2] != "") {
         drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth(messages[2])) / 2, ScreenHeight - boldFont.getHeight() * 2, messages[2], (int)(((messageColors[2] & 0xFF0000) >> 16) * messageAlpha), (int)(((messageColors[2] & 0xFF00) >> 8) * messageAlpha), (int)((messageColors[2] & 0xFF) * messageAlpha));
      }
    
      if (messages[3] != "") {
         drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth(messages[3])) / 2, ScreenHeight - boldFont.getHeight() * 1, messages[3], (int)(((messageColors[3] & 0xFF0000) >> 16) * messageAlpha), (int)(((messageColors[3] & 0xFF00) >> 8) * messageAlpha), (int)((messageColors[3] & 0xFF) * messageAlpha));
      }
    
      g.setColor(0xFFFFFF);
   }

   /**
    * Plays one floor, from creation or load, until the player exits, dies or quits. It resets
    * per-floor flags, clears the map image, creates or loads the level and sets the floor count,
    * health step and loot tier from the difficulty. It then places the camera and HUD bobs,
    * autosaves and runs the 100 ms input loop. Afterwards it advances the floor on exit, updates
    * the high score, handles game over and unloads the level.
    */
   private void buildLevel() {
      messagesVisible = false;
      messagesFading = false;
      messageAlpha = 1.0F;
      mapRevealed = false;
      loadingText = true;
      exitReached = false;
      gameOver = false;
      onChest = false;
      showingEquipment = false;
      foundMap = false;
      cameraAngle = 0.0F;
      roomX = 1;
      roomY = 1;
      // The map image starts as plain background with a border; tiles are drawn in as rooms are
      // visited.
      Graphics g = mapImage.getGraphics();
      g.setColor(0xFFAA7700);
      g.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
      g.setColor(0xFF000000);
      g.drawRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
      if (!resumeSavedGame) {
         // On floor 0 the entry is a random column 1..13 on row 0; later floors start where the
         // previous exit was.
         if (floor == 0) {
            nextRoomY = 0;
            nextRoomX = 1 + GetRandomNumber(13);
         }
    
         SGNCanvas.Level.Create((byte)17, difficulty, floor, nextRoomX, nextRoomY);
      } else if (!LoadSavedGame(recoverSave)) {
         statusText = "Recover Failed!";
         statusTimer = 100;
         Exited = true;
         clearInput();
         return;
      }
    
      // Floors and health step by difficulty: 3/100, 6/50, 10/40 and 25/25.
      totalFloors = 3;
      healthStep = 100;
      if (difficulty == 2) {
         totalFloors = 6;
         healthStep = 50;
      }
    
      if (difficulty == 3) {
         totalFloors = 10;
         healthStep = 40;
      }
    
      if (difficulty == 4) {
         totalFloors = 25;
         healthStep = 25;
      }

      // Loot tier 0..2 selects the copper, bronze or steel row of the item table. Difficulty 1
      // uses the floor number, while higher difficulties switch at floors 2/4, 3/7 and 8/17. For
      // example, difficulty 3 on floor 5 gives tier 1.
      tier = 0;
      if (difficulty == 1) {
         tier = floor;
      }
    
      if (difficulty == 2) {
         if (floor >= 2 && floor <= 3) {
            tier = 1;
         }
    
         if (floor >= 4) {
            tier = 2;
         }
      }
    
      if (difficulty == 3) {
         if (floor >= 3 && floor <= 6) {
            tier = 1;
         }
    
         if (floor >= 7) {
            tier = 2;
         }
      }
    
      if (difficulty == 4) {
         if (floor >= 8 && floor <= 16) {
            tier = 1;
         }
    
         if (floor >= 17) {
            tier = 2;
         }
      }
    
      BobSystem.ResetBobs();
      BobSystem.SetBackgroundShape(-1);
      BobSystem.SetBackgroundColor(0, 0, 0);
      // Bob 2 is the shared panel for the map, chests and equipment, and it is created hidden. Bob
      // 1 is the top bar that holds health, compass and food.
      BobSystem.CreateBob(2, (ScreenWidth - BobSystem.GetBobShapeWidth(4)) / 2, (ScreenHeight - BobSystem.GetBobShapeHeight(4)) / 2, (byte) 4);
      BobSystem.EnableBob(2, false);
      BobSystem.SetBobDrawLast(2, true);
      BobSystem.CreateBob(1, (ScreenWidth - BobSystem.GetBobShapeWidth(7)) / 2, 0, (byte) 7);
      recalculateStats();
      SGNCanvas.Level.ChangeGraphicsLevel(graphicsLevel, false);
      SGNCanvas.Level.LoadContent();
      SGNCanvas.trCam = new Transform();
      // A new floor starts at the level's start cell. Entering on row 0 puts the player on row 1
      // facing 180 (toward larger roomY); otherwise the player starts on row 15 facing 0. A
      // resumed game keeps the room and angle that LoadSavedGame set.
      if (!resumeSavedGame) {
         roomX = SGNCanvas.Level.StartX;
         roomY = SGNCanvas.Level.StartY;
         if (roomY == 0) {
            roomY = 1;
            cameraAngle = 180.0F;
         } else if (!resumeSavedGame) {
            roomY = 15;
            cameraAngle = 0.0F;
         }
      }
    
      // World coordinates are room * 10, so room (3, 15) puts the camera at x 30, z 150.
      playerX = roomX * 10.0F;
      playerY = 5.5F;
      playerZ = roomY * 10.0F;
      SGNCanvas.trCam.postTranslate(playerX, playerY, playerZ);
      clearInput();
      lastFrameTime = System.currentTimeMillis();
      loadingText = false;
      savingText = false;
      addMessage("Saving Level " + String.valueOf(floor + 1), 0xFFFFFF);
      TheCanvas.FollowOmni.setAttenuation(lightA, lightB, lightC);
      // Saving is allowed from here until the loop ends. A new floor is saved in full at once, so
      // a later load restores the start of this floor.
      CanSave = true;
      if (!resumeSavedGame) {
         SaveCurrentFullGame(false);
      }
    
      addMessage("Entering Level " + String.valueOf(floor + 1), 0xFFFFFF);
      rightSoftText = "Menu";
      SGNCanvas.Level.NewAtX = roomX;
      SGNCanvas.Level.NewAtY = roomY;
      SGNCanvas.Level.CameraRotation = (int)cameraAngle;
      SGNCanvas.Enable3D = true;
      // Cleared so floors after a resumed one are generated rather than loaded.
      resumeSavedGame = false;
      onChest = false;
      TheCanvas.TiltDownCamera = false;
      // Starting on a chest shows the Open label and tilts the camera down, the same as arriving
      // on one.
      if (SGNCanvas.Level.rooms[(int)((playerX + 5.0F) / 10.0F)][(int)((playerZ + 5.0F) / 10.0F)].ChestType > 0) {
         onChest = true;
         TheCanvas.TiltDownCamera = true;
         leftSoftText = "Open";
      }

      // Main floor loop, one pass per 100 ms. Each branch consumes its key so a press acts only
      // once.
      while(!Exited && !gameOver && !exitReached) {
         while(Paused) {
            waitFor(1000);
         }
    
         // Movement and eating are blocked while the equipment view is open.
         if (!showingEquipment && !debugLights) {
            if (backCamera) {
               handleMovement();
            }
   
            // 7 eats one serving for +5 health, capped at max: 18/20 becomes 20/20 and still costs
            // a serving. Nothing happens at full health or with no food.
            if (pressedKey == Canvas.KEY_NUM7) {
               pressedKey = 0;
               if (food > 0 && health != maxHealth) {
                  addMessage("You eat some food.", 0xFFFFFF);
                  --food;
                  health += 5;
                  if (health > maxHealth) {
                     health = maxHealth;
                  }
    
                  waitFor(1000);
               }
            }
    
            // 9 keeps eating while a whole serving fits. From 12/20 with 3 food, it eats once to
            // 17/20 and stops, because 22 would exceed the max. Each serving takes one second.
            if (pressedKey == Canvas.KEY_NUM9) {
               pressedKey = 0;
               if (food > 0 && health != maxHealth) {
                  addMessage("You start eating.", 0xFFFFFF);
                  for(; food > 0 && health + 5 <= maxHealth; waitFor(1000)) {
                     --food;
                     health += 5;
                     if (health > maxHealth) {
                        health = maxHealth;
                     }
                  }
    
                  addMessage("You finish eating.", 0xFFFFFF);
               }
            }
         }
    
         // Room and level position are refreshed on every pass so the renderer follows moves made
         // by handleMovement and attackCreature.
         roomX = (int)((playerX + 5.0F) / 10.0F);
         roomY = (int)((playerZ + 5.0F) / 10.0F);
         SGNCanvas.Level.NewAtX = roomX;
         SGNCanvas.Level.NewAtY = roomY;
         SGNCanvas.Level.CameraRotation = (int)cameraAngle;
         TheCanvas.BackCamera = backCamera;
         // On a chest, 0, select or the left soft key opens it. Finding the crown leaves the loop
         // at once; otherwise stats and the room are autosaved.
         if (onChest && (pressedKey == Canvas.KEY_NUM0 || selectPressed || leftSoftPressed)) {
            closeOverlay();
            BobSystem.EnableBob(2, showingMap);
            pressedKey = 0;
            selectPressed = false;
            clearInput();
            openChest();
            if (kingsCrownFound) {
               break;
            }
    
            SaveCurrentStats(false);
            SaveCurrentRoom(false);
            clearInput();
         } else if (!onChest && (pressedKey == Canvas.KEY_NUM0 || selectPressed || rightSoftPressed || pressedKey == Canvas.KEY_POUND)) {
            pressedKey = 0;
            selectPressed = false;
            rightSoftPressed = false;
            if (showingMap || showingEquipment) {
               closeOverlay();
            } else {
               DoInGameMenuScreen();
            }
    
            clearInput();
         }
    
         // 3, or the right soft key while equipment shows, toggles the equipment view.
         if (pressedKey == Canvas.KEY_NUM3 || showingEquipment && rightSoftPressed) {
            pressedKey = 0;
            if (!showingEquipment) {
               openEquipment();
               rightSoftText = "OK";
            } else {
               rightSoftText = "Menu";
               closeOverlay();
            }
         }
    
         // Runs on every pass; the first time the player is in a room, it draws that room's map
         // tile and autosaves it.
         markVisited();
         // 1 toggles the map.
         if (pressedKey == Canvas.KEY_NUM1) {
            pressedKey = 0;
            if (showingMap) {
               closeOverlay();
            } else {
               showMap();
            }
         }
    
         waitFor(100);
      }

      // No saves are possible once the floor is over.
      CanSave = false;
      // The exit cell becomes the next floor's entry.
      if (exitReached) {
         ++floor;
         nextRoomX = SGNCanvas.Level.OutX;
         nextRoomY = SGNCanvas.Level.OutY;
      }
    
      if (gold > highScore) {
         highScore = gold;
      }
    
      // After death, the Game Over text stays up for 30 s (300 x 100 ms) or until a key is
      // pressed, then Exited ends the session. A win skips this because kingsCrownFound is set.
      while(gameOver && !Exited && !kingsCrownFound) {
         clearInput();

         for(int x = 0; x < 300; ++x) {
            waitFor(100);
            if (pressedKey != 0) {
               break;
            }
         }
    
         gameOver = false;
         Exited = true;
         clearInput();
      }
    
      // 3D rendering stops before the level is unloaded.
      SGNCanvas.Enable3D = false;
      SGNCanvas.Level.UnloadAll();
   }

   /**
    * Hides whichever of the equipment view or the map is showing and restores the Menu label.
    */
   private void closeOverlay() {
      if (showingEquipment) {
         showingEquipment = false;
         closeEquipment();
         rightSoftText = "Menu";
      }
    
      if (showingMap) {
         hideMap();
      }
    
      System.gc();
   }

   private void showMap() {
      // Any other overlay is closed first so only one uses bob 2.
      closeOverlay();
      BobSystem.EnableBob(2, true);
      showingMap = true;
      rightSoftText = "OK";
   }

   private void hideMap() {
      // Clearing foundMap here makes the found-map caption appear only on the first viewing.
      foundMap = false;
      showingMap = false;
      BobSystem.EnableBob(2, false);
      rightSoftText = "Menu";
   }

   /**
    * Shows a chest's contents on the bob 2 panel, applies them to food, gold or equipment, waits
    * for dismissal, then empties the room. ChestType selects the loot: 1 food, 2 coins, 3 spider
    * meat, 4 bat wings, 5 and 6 the larger mixed chests, 7 the crown, 8 the map and 9 the small
    * mixed chest.
    */
   private void openChest() {
      onChest = false;
      TheCanvas.TiltDownCamera = false;
      rightSoftText = "OK";
      leftSoftText = "";
      showingMap = false;
      BobSystem.EnableBob(2, showingMap);
      BobSystem.CreateBob(2, (ScreenWidth - BobSystem.GetBobShapeWidth(4)) / 2, (ScreenHeight - BobSystem.GetBobShapeHeight(4)) / 2, (byte) 4);
      BobSystem.SetBobDrawLast(2, true);
      int startX = BobSystem.GetBobX(2);
      int startY = BobSystem.GetBobY(2);
      panelText[0] = "";
      panelText[1] = "";
      panelText[2] = "";
      panelText[3] = "";
      panelText[4] = "";
      panelText[5] = "";
      // goldChance and itemChance pick the grade in a type 1 or 2 chest. A roll under goldChance
      // gives the lowest grade; otherwise a fresh roll under itemChance gives the middle grade,
      // and anything else gives the highest. Early floors use 100/0 (always the lowest), middle
      // tiers 50/100 (an even split of lowest and middle), and late tiers 0/50 (an even split of
      // middle and highest). The floor boundaries match the tier rules in buildLevel.
      int goldChance = 100;
      int itemChance = 0;
      if (difficulty == 1) {
         if (floor == 1) {
            goldChance = 50;
            itemChance = 100;
         }
    
         if (floor == 2) {
            goldChance = 0;
            itemChance = 50;
         }
      }
    
      if (difficulty == 2) {
         if (floor >= 2 && floor <= 3) {
            goldChance = 50;
            itemChance = 100;
         }
    
         if (floor >= 4) {
            goldChance = 0;
            itemChance = 50;
         }
      }
    
      if (difficulty == 3) {
         if (floor >= 3 && floor <= 6) {
            goldChance = 50;
            itemChance = 100;
         }
    
         if (floor >= 7) {
            goldChance = 0;
            itemChance = 50;
         }
      }
    
      if (difficulty == 4) {
         if (floor >= 8 && floor <= 16) {
            goldChance = 50;
            itemChance = 100;
         }
    
         if (floor >= 17) {
            goldChance = 0;
            itemChance = 50;
         }
      }
    
      int itemIndex;
      // Food chest: 1..3 Rolls, 3..6 Meat Jerky or 5..10 Roast Chicken servings, labelled
      // "Serving" or "Servings".
      if (SGNCanvas.Level.rooms[roomX][roomY].ChestType == 1) {
         BobSystem.CreateBob(3, startX + 20, startY + 32, (byte) 5);
         BobSystem.SetBobFrames(3, 10, 6);
         BobSystem.SetBobDrawLast(3, true);
         itemIndex = 0;
         if (GetRandomNumber(100) < goldChance) {
            BobSystem.DisplayBobFrame(3, 9, 3);
            itemIndex = GetRandomNumber(3) + 1;
            panelText[0] = "Rolls";
         } else if (GetRandomNumber(100) < itemChance) {
            BobSystem.DisplayBobFrame(3, 9, 4);
            itemIndex = GetRandomNumber(4) + 3;
            panelText[0] = "Meat Jerky";
         } else {
            BobSystem.DisplayBobFrame(3, 8, 4);
            itemIndex = GetRandomNumber(6) + 5;
            panelText[0] = "Roast Chicken";
         }
    
         panelText[1] = String.valueOf(itemIndex);
         if (itemIndex == 1) {
            panelText[1] = panelText[1] + " Serving";
         } else {
            panelText[1] = panelText[1] + " Servings";
         }
    
         food += itemIndex;
      } else {
         // Coin chest: every grade adds 10..15 gold; only the name and icon differ.
         if (SGNCanvas.Level.rooms[roomX][roomY].ChestType == 2) {
            BobSystem.CreateBob(3, startX + 20, startY + 32, (byte) 5);
            BobSystem.SetBobFrames(3, 10, 6);
            BobSystem.SetBobDrawLast(3, true);
            itemIndex = 0;
            if (GetRandomNumber(100) < goldChance) {
               itemIndex = 10 + GetRandomNumber(6);
               BobSystem.DisplayBobFrame(3, 0, 3);
               panelText[0] = "Bits";
            } else if (GetRandomNumber(100) < itemChance) {
               itemIndex = 10 + GetRandomNumber(6);
               BobSystem.DisplayBobFrame(3, 0, 4);
               panelText[0] = "Silver Coins";
            } else {
               itemIndex = 10 + GetRandomNumber(6);
               BobSystem.DisplayBobFrame(3, 0, 5);
               panelText[0] = "Gold Crown Coins";
            }
    
            panelText[1] = "( " + String.valueOf(itemIndex) + " Gold )";
            gold += itemIndex;
         } else {
            int meatCount;
            if (SGNCanvas.Level.rooms[roomX][roomY].ChestType == 3) {
               BobSystem.CreateBob(3, startX + 20, startY + 32, (byte) 5);
               BobSystem.SetBobFrames(3, 10, 6);
               BobSystem.SetBobDrawLast(3, true);
               BobSystem.DisplayBobFrame(3, 7, 3);
               // Creature drops add 1..2 servings.
               meatCount = GetRandomNumber(2) + 1;
               panelText[0] = "Spider Meat";
               panelText[1] = "( " + String.valueOf(meatCount) + " )";
               food += meatCount;
            } else if (SGNCanvas.Level.rooms[roomX][roomY].ChestType == 4) {
               BobSystem.CreateBob(3, startX + 20, startY + 32, (byte) 5);
               BobSystem.SetBobFrames(3, 10, 6);
               BobSystem.SetBobDrawLast(3, true);
               BobSystem.DisplayBobFrame(3, 8, 3);
               meatCount = GetRandomNumber(2) + 1;
               panelText[0] = "Bat Wings";
               panelText[1] = "( " + String.valueOf(meatCount) + " )";
               food += meatCount;
            } else if (SGNCanvas.Level.rooms[roomX][roomY].ChestType == 5) {
               openRichChest();
            } else if (SGNCanvas.Level.rooms[roomX][roomY].ChestType == 6) {
               openRoyalChest();
            } else if (SGNCanvas.Level.rooms[roomX][roomY].ChestType == 7) {
               BobSystem.CreateBob(3, startX + 20, startY + 32, (byte) 5);
               BobSystem.SetBobFrames(3, 10, 6);
               BobSystem.SetBobDrawLast(3, true);
               BobSystem.DisplayBobFrame(3, 6, 3);
               // The crown starts the credit text just below the screen and marks the game as won;
               // gameOver is set after the panel is dismissed.
               creditsY = ScreenHeight + 50;
               panelText[0] = "King's Crown";
               panelText[1] = "Reward: 1500";
               gold += 1500;
               kingsCrownFound = true;
            } else {
               // Map chest: reveals the whole map and shows it at once, then returns without
               // waiting, leaving the map overlay open. Visited is cleared so markVisited redraws
               // and saves this room on the next loop pass.
               if (SGNCanvas.Level.rooms[roomX][roomY].ChestType == 8) {
                  revealMap();
                  SGNCanvas.Level.rooms[roomX][roomY].ChestType = 0;
                  SGNCanvas.Level.rooms[roomX][roomY].ItemType = 0;
                  itemsShown = false;
                  BobSystem.EnableBob(2, false);
                  BobSystem.EnableBob(3, false);
                  BobSystem.EnableBob(4, false);
                  BobSystem.EnableBob(5, false);
                  showingMap = true;
                  BobSystem.EnableBob(2, showingMap);
                  SGNCanvas.Level.rooms[roomX][roomY].Visited = false;
                  return;
               }
    
               if (SGNCanvas.Level.rooms[roomX][roomY].ChestType == 9) {
                  openLootChest();
               }
            }
         }
      }
    
      // Waits for select, 0 or the right soft key to dismiss the panel.
      itemsShown = true;
      selectPressed = false;
      while(!selectPressed && pressedKey != Canvas.KEY_NUM0 && !rightSoftPressed) {
         waitFor(100);
      }
    
      pressedKey = 0;
      selectPressed = false;
      // Empties the room. Visited is cleared so markVisited, on the next pass of buildLevel's
      // loop, redraws the tile without its chest marker and autosaves the emptied room.
      SGNCanvas.Level.rooms[roomX][roomY].ChestType = 0;
      SGNCanvas.Level.rooms[roomX][roomY].ItemType = 0;
      SGNCanvas.Level.rooms[roomX][roomY].Visited = false;
      rightSoftText = "Menu";
      clearInput();
      itemsShown = false;
      BobSystem.EnableBob(2, false);
      BobSystem.EnableBob(3, false);
      BobSystem.EnableBob(4, false);
      BobSystem.EnableBob(5, false);
      // The win is signalled through gameOver so the loops in buildLevel and startGame both stop.
      if (kingsCrownFound) {
         gameOver = true;
      }
    
   }

   /**
    * Small loot left by a creature: row 1 is Bits (50%) or Silver. Row 2 is either 1..3 Rolls
    * (50%) or, when no Rolls were placed, a random item of the current tier.
    */
   private void openLootChest() {
      int obj = 3;
      int itemPos = 0;
      int bX = BobSystem.GetBobX(2);
      int bY = BobSystem.GetBobY(2);
      SGNCanvas.Level.rooms[roomX][roomY].Visited = false;
      BobSystem.CreateBob(obj++, bX + 20, bY + 32, (byte) 5);
      BobSystem.SetBobDrawLast(3, true);
      BobSystem.SetBobFrames(3, 10, 6);
      if (GetRandomNumber(100) < 50) {
         placeBitsReward(3, 0);
      } else {
         placeSilverReward(3, 0);
      }
    
      // itemPos counts the panelText entries used, two per row.
      itemPos += 2;
      bY += 32;
      if (GetRandomNumber(100) < 50) {
         BobSystem.CreateBob(obj++, bX + 20, bY + 32, (byte) 5);
         BobSystem.SetBobFrames(4, 10, 6);
         BobSystem.SetBobDrawLast(4, true);
         BobSystem.DisplayBobFrame(4, 9, 3);
         int rollsAdded = GetRandomNumber(3) + 1;
         panelText[2] = "Rolls";
         panelText[3] = String.valueOf(rollsAdded);
         if (rollsAdded == 1) {
            panelText[3] = panelText[3] + " Serving";
         } else {
            panelText[3] = panelText[3] + " Servings";
         }
    
         food += rollsAdded;
         itemPos += 2;
         bY += 32;
      }
    
      if (itemPos <= 2) {
         BobSystem.CreateBob(obj, bX + 20, bY + 32, (byte) 5);
         placeRandomItem(obj, itemPos);
      }
    
   }

   /**
    * Middle loot: Bits (25%) or Silver, then 4..6 Meat Jerky (50%), a random item (75%), and a
    * copper or silver treasure only if a row is still free. When both the Jerky and the item are
    * placed, itemPos is 6 and the treasure is skipped, since panelText has room for only three
    * rows.
    */
   private void openRichChest() {
      int obj = 3;
      int itemPos = 0;
      int bX = BobSystem.GetBobX(2);
      int bY = BobSystem.GetBobY(2);
      SGNCanvas.Level.rooms[roomX][roomY].Visited = false;
      BobSystem.CreateBob(obj, bX + 20, bY + 32, (byte) 5);
      ++obj;
      BobSystem.SetBobDrawLast(3, true);
      BobSystem.SetBobFrames(3, 10, 6);
      if (GetRandomNumber(100) < 25) {
         placeBitsReward(3, 0);
      } else {
         placeSilverReward(3, 0);
      }
    
      itemPos += 2;
      bY += 32;
      if (GetRandomNumber(100) < 50) {
         BobSystem.CreateBob(obj, bX + 20, bY + 32, (byte) 5);
         BobSystem.SetBobFrames(4, 10, 6);
         BobSystem.SetBobDrawLast(4, true);
         BobSystem.DisplayBobFrame(4, 8, 3);
         int foodAdded = GetRandomNumber(3) + 4;
         panelText[2] = "Meat Jerky";
         panelText[3] = String.valueOf(foodAdded) + " Servings";
         food += foodAdded;
         ++obj;
         itemPos += 2;
         bY += 32;
      }
    
      if (GetRandomNumber(100) < 75) {
         BobSystem.CreateBob(obj, bX + 20, bY + 32, (byte) 5);
         placeRandomItem(obj++, itemPos);
         itemPos += 2;
         bY += 32;
      }
    
      // Treasure values: copper chalice 120, bar 50, necklace 20; silver chalice 250, bar 350,
      // necklace 70.
      if (itemPos <= 4) {
         int treasureType;
         int treasureGold;
         String rewardText;
         if (GetRandomNumber(100) < 50) {
            treasureType = GetRandomNumber(3);
            BobSystem.CreateBob(obj, bX + 20, bY + 32, (byte) 5);
            BobSystem.SetBobFrames(obj, 10, 6);
            BobSystem.SetBobDrawLast(obj, true);
            BobSystem.DisplayBobFrame(obj, 1 + treasureType, 3);
            if (treasureType == 0) {
               panelText[itemPos] = "Copper Chalice";
               treasureGold = 120;
            } else if (treasureType == 1) {
               panelText[itemPos] = "Copper Bar";
               treasureGold = 50;
            } else {
               panelText[itemPos] = "Copper Necklace";
               treasureGold = 20;
            }
    
            rewardText = "( " + String.valueOf(treasureGold) + " Gold )";
            panelText[itemPos + 1] = rewardText;
            gold += treasureGold;
         } else {
            treasureType = GetRandomNumber(3);
            BobSystem.CreateBob(obj, bX + 20, bY + 32, (byte) 5);
            BobSystem.SetBobFrames(obj, 10, 6);
            BobSystem.SetBobDrawLast(obj, true);
            BobSystem.DisplayBobFrame(obj, 1 + treasureType, 4);
            if (treasureType == 0) {
               panelText[itemPos] = "Silver Chalice";
               treasureGold = 250;
            } else if (treasureType == 1) {
               panelText[itemPos] = "Silver Bar";
               treasureGold = 350;
            } else {
               panelText[itemPos] = "Silver Necklace";
               treasureGold = 70;
            }
    
            rewardText = "( " + String.valueOf(treasureGold) + " Gold )";
            panelText[itemPos + 1] = rewardText;
            gold += treasureGold;
         }
    
      }
   }

   /**
    * Adds 5..10 gold and fills the panel row at itemPos with the Bits icon and amount.
    */
   private void placeBitsReward(int obj, int itemPos) {
      BobSystem.SetBobDrawLast(obj, true);
      BobSystem.SetBobFrames(obj, 10, 6);
      BobSystem.DisplayBobFrame(obj, 0, 3);
      int goldAdded = 5 + GetRandomNumber(6);
      panelText[itemPos] = "Bits";
      panelText[itemPos + 1] = "( " + String.valueOf(goldAdded) + " Gold )";
      gold += goldAdded;
   }

   /**
    * Same layout as placeBitsReward, adding 50..99 gold.
    */
   private void placeSilverReward(int obj, int itemPos) {
      BobSystem.SetBobDrawLast(obj, true);
      BobSystem.SetBobFrames(obj, 10, 6);
      BobSystem.DisplayBobFrame(obj, 0, 4);
      int goldAdded = 50 + GetRandomNumber(50);
      panelText[itemPos] = "Silver";
      panelText[itemPos + 1] = "( " + String.valueOf(goldAdded) + " Gold )";
      gold += goldAdded;
   }

   /**
    * Same layout, adding 125..174 gold.
    */
   private void placeGoldCrownReward(int obj, int itemPos) {
      BobSystem.SetBobDrawLast(obj, true);
      BobSystem.SetBobFrames(obj, 10, 6);
      BobSystem.DisplayBobFrame(obj, 0, 5);
      int goldAdded = 125 + GetRandomNumber(50);
      panelText[itemPos] = "Gold Crowns";
      panelText[itemPos + 1] = "( " + String.valueOf(goldAdded) + " Gold )";
      gold += goldAdded;
   }

   /**
    * Picks any of the ten items of the current tier and passes it to assignItem; the icon frame
    * uses the same index. On difficulty 1, item 1 (Copper Sword) is replaced by item 2 (Copper
    * Axe).
    */
   private void placeRandomItem(int obj, int itemPos) {
      int itemIndex = tier * 10 + GetRandomNumber(10);
      if (difficulty == 1 && itemIndex == 1) {
         ++itemIndex;
      }
    
      BobSystem.SetBobFrames(obj, 10, 6);
      BobSystem.SetBobDrawLast(obj, true);
      BobSystem.DisplayBobFrame(obj, itemIndex % 10, itemIndex / 10);
      assignItem(itemPos, itemIndex);
   }

   /**
    * Large loot: Silver or Gold Crowns (50/50), then with 50% either 5..14 Roast Chicken or 4..6
    * Meat Jerky, a random item (75%), and a gold or silver treasure if a row is still free.
    */
   private void openRoyalChest() {
      int obj = 3;
      int itemPos = 0;
      int bX = BobSystem.GetBobX(2);
      int bY = BobSystem.GetBobY(2);
      SGNCanvas.Level.rooms[roomX][roomY].Visited = false;
      BobSystem.CreateBob(obj++, bX + 20, bY + 32, (byte) 5);
      if (GetRandomNumber(100) < 50) {
         placeSilverReward(3, 0);
      } else {
         placeGoldCrownReward(3, 0);
      }
    
      itemPos += 2;
      bY += 32;
      if (GetRandomNumber(100) < 50) {
         if (GetRandomNumber(100) < 50) {
            BobSystem.CreateBob(obj++, bX + 20, bY + 32, (byte) 5);
            BobSystem.SetBobFrames(4, 10, 6);
            BobSystem.SetBobDrawLast(4, true);
            BobSystem.DisplayBobFrame(4, 8, 4);
            int foodAdded = GetRandomNumber(10) + 5;
            panelText[2] = "Roast Chicken";
            panelText[3] = String.valueOf(foodAdded) + " Servings";
            food += foodAdded;
            itemPos += 2;
            bY += 32;
         } else {
            BobSystem.CreateBob(obj++, bX + 20, bY + 32, (byte) 5);
            BobSystem.SetBobFrames(4, 10, 6);
            BobSystem.SetBobDrawLast(4, true);
            BobSystem.DisplayBobFrame(4, 8, 3);
            int foodAdded = GetRandomNumber(3) + 4;
            panelText[2] = "Meat Jerky";
            panelText[3] = String.valueOf(foodAdded) + " Servings";
            food += foodAdded;
            itemPos += 2;
            bY += 32;
         }
      }
    
      if (GetRandomNumber(100) < 75) {
         BobSystem.CreateBob(obj, bX + 20, bY + 32, (byte) 5);
         placeRandomItem(obj++, itemPos);
         itemPos += 2;
         bY += 32;
      }
    
      // Gold treasure values: chalice 400, bar 200, necklace 200.
      if (itemPos <= 4) {
         int treasureType;
         int treasureGold;
         String rewardText;
         if (GetRandomNumber(100) < 50) {
            treasureType = GetRandomNumber(3);
            BobSystem.CreateBob(obj, bX + 20, bY + 32, (byte) 5);
            BobSystem.SetBobFrames(obj, 10, 6);
            BobSystem.SetBobDrawLast(obj, true);
            BobSystem.DisplayBobFrame(obj, 1 + treasureType, 5);
            if (treasureType == 0) {
               panelText[itemPos] = "Gold Chalice";
               treasureGold = 400;
            } else if (treasureType == 1) {
               panelText[itemPos] = "Gold Bar";
               treasureGold = 200;
            } else {
               panelText[itemPos] = "Gold Necklace";
               treasureGold = 200;
            }
    
            rewardText = "( " + String.valueOf(treasureGold) + " Gold )";
            panelText[itemPos + 1] = rewardText;
            gold += treasureGold;
         } else {
            treasureType = GetRandomNumber(3);
            BobSystem.CreateBob(obj, bX + 20, bY + 32, (byte) 5);
            BobSystem.SetBobFrames(obj, 10, 6);
            BobSystem.SetBobDrawLast(obj, true);
            BobSystem.DisplayBobFrame(obj, 1 + treasureType, 4);
            if (treasureType == 0) {
               panelText[itemPos] = "Silver Chalice";
               treasureGold = 250;
            } else if (treasureType == 1) {
               panelText[itemPos] = "Silver Bar";
               treasureGold = 350;
            } else {
               panelText[itemPos] = "Silver Necklace";
               treasureGold = 70;
            }
    
            rewardText = "( " + String.valueOf(treasureGold) + " Gold )";
            panelText[itemPos + 1] = rewardText;
            gold += treasureGold;
         }
    
      }
   }

   /**
    * Equips a found item if its slot is empty or the item's value is higher; otherwise sells it
    * for itemPrices, not the shop's tenfold price. All weapon kinds (0..2) map to slot 0. For
    * example, a Bronze Helm (value 6, price 20) replaces a Copper Helm (3), and a second Bronze
    * Helm gives 20 gold.
    */
   private void assignItem(int pos, int itemIndex) {
      boolean equip = false;
      panelText[pos] = itemNames[itemIndex];
      int equipPos = itemIndex % 10 - 2;
      if (equipPos < 0) {
         equipPos = 0;
      }
    
      if (equipped[equipPos] < 0) {
         equip = true;
      } else if (itemValues[itemIndex] > itemValues[equipped[equipPos]]) {
         equip = true;
      }
    
      if (equip) {
         equipped[equipPos] = itemIndex;
         panelText[pos + 1] = String.valueOf(itemValues[itemIndex]) + " : Equipped";
      } else {
         gold += itemPrices[itemIndex];
         panelText[pos + 1] = String.valueOf(itemPrices[itemIndex]) + " Gold";
      }
    
      recalculateStats();
   }

   /**
    * Performs at most one action per call: a 90 degree turn in nine 10 degree steps, or a one-room
    * step forward or back in ten 1-unit steps. It updates trCam and the level position on each
    * step so the move animates. A step into a null room is refused, but a forward step onto the
    * exit cell ends the floor before that check. Landing on a chest sets the Open label, and
    * landing on a creature starts a fight.
    */
   private void handleMovement() {
      TheCanvas.UpdateKeys();
      float w;
      // Right turns lower the angle and left turns raise it, each wrapped back into 0..360.
      if (turnRightPressed) {
         for(w = 0.0F; w < 90.0F; w += 10.0F) {
            cameraAngle -= 10.0F;
            if (cameraAngle < 0.0F) {
               cameraAngle += 360.0F;
            }
    
            // trCam is rebuilt from the base transform on every step, then moved to the player
            // with the bob offset.
            SGNCanvas.trCam.set(cameraTransform);
            SGNCanvas.trCam.postTranslate(playerX, playerY + (float)Math.sin(bobPhase) / 3.0F, playerZ);
            roomX = (int)((playerX + 5.0F) / 10.0F);
            roomY = (int)((playerZ + 5.0F) / 10.0F);
            SGNCanvas.Level.NewAtX = roomX;
            SGNCanvas.Level.NewAtY = roomY;
            SGNCanvas.Level.CameraRotation = (int)cameraAngle;
            waitFor(10);
         }
      } else if (turnLeftPressed) {
         for(w = 0.0F; w < 90.0F; w += 10.0F) {
            cameraAngle += 10.0F;
            if (cameraAngle > 360.0F) {
               cameraAngle -= 360.0F;
            }
    
            SGNCanvas.trCam.set(cameraTransform);
            SGNCanvas.trCam.postTranslate(playerX, playerY + (float)Math.sin(bobPhase) / 3.0F, playerZ);
            roomX = (int)((playerX + 5.0F) / 10.0F);
            roomY = (int)((playerZ + 5.0F) / 10.0F);
            SGNCanvas.Level.NewAtX = roomX;
            SGNCanvas.Level.NewAtY = roomY;
            SGNCanvas.Level.CameraRotation = (int)cameraAngle;
            waitFor(10);
         }
      } else {
         float newX;
         float newZ;
         // Forward is (-sin, -cos) times 10: at 0 degrees z drops by one room, and at 90 degrees x
         // drops by one room. Any step also starts the message fade.
         if (forwardPressed) {
            messagesFading = true;
            double radians = Math.toRadians(cameraAngle);
            sinAngle = Math.sin(radians);
            cosAngle = Math.cos(radians);
            newX = playerX + -10.0F * (float)sinAngle;
            newZ = playerZ + -10.0F * (float)cosAngle;
            // The exit cell is tested before the null check, so reaching it ends the floor
            // whatever rooms holds for that cell.
            if ((int)((newX + 5.0F) / 10.0F) == SGNCanvas.Level.OutX && (int)((newZ + 5.0F) / 10.0F) == SGNCanvas.Level.OutY) {
               exitReached = true;
               return;
            }
    
            if (SGNCanvas.Level.rooms[(int)((newX + 5.0F) / 10.0F)][(int)((newZ + 5.0F) / 10.0F)] == null) {
               return;
            }
    
            // Ten 1-unit steps of 20 ms each.
            for(w = 0.0F; w < 10.0F; ++w) {
               playerX += -1.0F * (float)sinAngle;
               playerZ += -1.0F * (float)cosAngle;
               SGNCanvas.trCam.set(cameraTransform);
               SGNCanvas.trCam.postTranslate(playerX, playerY + (float)Math.sin(bobPhase) / 3.0F, playerZ);
               roomX = (int)((playerX + 5.0F) / 10.0F);
               roomY = (int)((playerZ + 5.0F) / 10.0F);
               SGNCanvas.Level.NewAtX = roomX;
               SGNCanvas.Level.NewAtY = roomY;
               SGNCanvas.Level.CameraRotation = (int)cameraAngle;
               waitFor(20);
            }
    
            // Chest state is recomputed for the room just entered.
            onChest = false;
            TheCanvas.TiltDownCamera = false;
            leftSoftText = "";
            if (SGNCanvas.Level.rooms[(int)((newX + 5.0F) / 10.0F)][(int)((newZ + 5.0F) / 10.0F)].ChestType > 0) {
               onChest = true;
               TheCanvas.TiltDownCamera = true;
               leftSoftText = "Open";
            }
    
            // A creature in the new room starts a fight; attackCreature reads the room from roomX
            // and roomY, which now point at it.
            if (SGNCanvas.Level.rooms[(int)((newX + 5.0F) / 10.0F)][(int)((newZ + 5.0F) / 10.0F)].Creature != null) {
               TheCanvas.BackCamera = backCamera;
               attackCreature();
            }
         } else if (backPressed) {
            // Backing up moves along (+sin, +cos) without turning, at 40 ms per unit.
            messagesFading = true;
            double radians = Math.toRadians(cameraAngle);
            sinAngle = Math.sin(radians);
            cosAngle = Math.cos(radians);
            newX = playerX + 10.0F * (float)sinAngle;
            newZ = playerZ + 10.0F * (float)cosAngle;
            if (SGNCanvas.Level.rooms[(int)((newX + 5.0F) / 10.0F)][(int)((newZ + 5.0F) / 10.0F)] == null) {
               return;
            }
    
            for(w = 0.0F; w < 10.0F; ++w) {
               playerX += 1.0F * (float)sinAngle;
               playerZ += 1.0F * (float)cosAngle;
               SGNCanvas.trCam.set(cameraTransform);
               SGNCanvas.trCam.postTranslate(playerX, playerY + (float)Math.sin(bobPhase) / 3.0F, playerZ);
               roomX = (int)((playerX + 5.0F) / 10.0F);
               roomY = (int)((playerZ + 5.0F) / 10.0F);
               SGNCanvas.Level.NewAtX = roomX;
               SGNCanvas.Level.NewAtY = roomY;
               SGNCanvas.Level.CameraRotation = (int)cameraAngle;
               waitFor(40);
            }
    
            onChest = false;
            TheCanvas.TiltDownCamera = false;
            leftSoftText = "";
            if (SGNCanvas.Level.rooms[(int)((newX + 5.0F) / 10.0F)][(int)((newZ + 5.0F) / 10.0F)].ChestType > 0) {
               onChest = true;
               TheCanvas.TiltDownCamera = true;
               leftSoftText = "Open";
            }
    
            if (SGNCanvas.Level.rooms[(int)((newX + 5.0F) / 10.0F)][(int)((newZ + 5.0F) / 10.0F)].Creature != null) {
               // Turn around to face the creature before the fight
               for(w = 0.0F; w < 180.0F; w += 20.0F) {
                  cameraAngle += 20.0F;
                  if (cameraAngle > 360.0F) {
                     cameraAngle -= 360.0F;
                  }
    
                  SGNCanvas.trCam.set(cameraTransform);
                  SGNCanvas.trCam.postTranslate(playerX, playerY + (float)Math.sin(bobPhase) / 3.0F, playerZ);
                  roomX = (int)((playerX + 5.0F) / 10.0F);
                  roomY = (int)((playerZ + 5.0F) / 10.0F);
                  SGNCanvas.Level.NewAtX = roomX;
                  SGNCanvas.Level.NewAtY = roomY;
                  SGNCanvas.Level.CameraRotation = (int)cameraAngle;
                  waitFor(10);
               }
    
               TheCanvas.BackCamera = backCamera;
               attackCreature();
            }
         }
      }
   }

   /**
    * Both the game action and the numeric keypad code are accepted ('2', as used for up).
    */
   private static boolean isUpKey(int key) {
      return TheCanvas.getGameAction(key) == Canvas.UP || key == Canvas.KEY_NUM2;
   }

   private static boolean isDownKey(int key) {
      return TheCanvas.getGameAction(key) == Canvas.DOWN || key == Canvas.KEY_NUM8;
   }

   private static boolean isLeftKey(int key) {
      return TheCanvas.getGameAction(key) == Canvas.LEFT || key == Canvas.KEY_NUM4;
   }

   private static boolean isRightKey(int key) {
      return TheCanvas.getGameAction(key) == Canvas.RIGHT || key == Canvas.KEY_NUM6;
   }

   /**
    * 5 or the fire action counts as select.
    */
   private static boolean isFireKey(int key) {
      return TheCanvas.getGameAction(key) == Canvas.FIRE || key == Canvas.KEY_NUM5;
   }

   /**
    * Draws the health bar during play; when paused or not in draw mode, it only sleeps 10 ms.
    */
   public void PreUpdateScreen(Graphics g) {
      if (!Paused && SGNCanvas.DrawMode == SGNCanvas.DRAWMODE_Draw) {
         if (GoSGNGameShell.gameState == 2) {
            drawHealthBar(g);
         }
      } else {
         waitFor(10);
      }
   }

   private void drawCenteredText(Graphics g, String text, int y, int red, int green, int blue) {
      drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth(text)) / 2, y, text, red, green, blue);
   }

   /**
    * Draws the overlay layer in priority order: the soft key labels, then the setup screen,
    * difficulty list, options panel or pause menu (each returning early), and during play the
    * shop, chest panel, map and equipment view. It also records lastFrameTime for the map blink.
    */
   public void FinalUpdateScreen(Graphics g) {
      if (GoSGNGameShell.gameState != 0) {
         g.setClip(0, 0, ScreenWidth, ScreenHeight);
         drawOutlinedText(g, 2, ScreenHeight - boldFont.getHeight() - 1, leftSoftText, 255, 255, 0);
         drawOutlinedText(g, ScreenWidth - boldFont.stringWidth(rightSoftText) - 2, ScreenHeight - boldFont.getHeight() - 2, rightSoftText, 255, 255, 0);
      }

      if (GoSGNGameShell.gameState == 4 && !downloadingAd) {
         g.setFont(boldFont);
         g.setClip(0, 0, ScreenWidth, ScreenHeight);
         drawCenteredText(g, "Game Setup", 1, 0, 200, 0);
         // Steps 1 and 2 ask for soft keys; higher steps show the sound test lines.
         if (softKeyStep <= 2) {
            drawCenteredText(g, "Set Soft Keys", boldFont.getHeight() * 3, 250, 250, 0);
            drawCenteredText(g, "Press the button", boldFont.getHeight() * 5, 250, 250, 250);
            drawCenteredText(g, "under the screen", boldFont.getHeight() * 6, 250, 250, 250);
            if (softKeyStep == 1) {
               drawCenteredText(g, "on the Left.", boldFont.getHeight() * 7, 250, 250, 250);
            } else {
               drawCenteredText(g, "on the Right.", boldFont.getHeight() * 7, 250, 250, 250);
            }
         } else {
            drawCenteredText(g, "Setup Sound", boldFont.getHeight() * 3, 250, 250, 0);
            if (softKeyStep == 3) {
               drawCenteredText(g, "Trying MP3", boldFont.getHeight() * 5, 250, 250, 250);
            }

            if (softKeyStep == 4) {
               drawCenteredText(g, "Trying MPEG", boldFont.getHeight() * 5, 250, 250, 250);
            }

            if (softKeyStep == 5) {
               drawCenteredText(g, "Trying AMR", boldFont.getHeight() * 5, 250, 250, 250);
            }

            drawCenteredText(g, "Did you hear the sound?", boldFont.getHeight() * 7, 250, 250, 250);
         }

         drawOutlinedText(g, 2, ScreenHeight - boldFont.getHeight() - 1, leftSoftText, 153, 204, 255);
         drawOutlinedText(g, ScreenWidth - boldFont.stringWidth(rightSoftText) - 2, ScreenHeight - boldFont.getHeight() - 2, rightSoftText, 153, 204, 255);
         return;
      }

      // The difficulty list is placed at 30 px steps inside the panel bob; the floor counts match
      // totalFloors in buildLevel.
      if (showingFloorSelect) {
         g.setFont(boldFont);
         g.setFont(plainFont);
         drawText(g, BobSystem.GetBobX(2) + 40, BobSystem.GetBobY(2) + 30, "1 - Novice", 126, 75, 2);
         drawText(g, BobSystem.GetBobX(2) + 40, BobSystem.GetBobY(2) + 30 + plainFont.getHeight(), "  (3 Floors)", 63, 37, 2);
         drawText(g, BobSystem.GetBobX(2) + 40, BobSystem.GetBobY(2) + 60, "2 - Apprentice", 126, 75, 2);
         drawText(g, BobSystem.GetBobX(2) + 40, BobSystem.GetBobY(2) + 60 + plainFont.getHeight(), "  (6 Floors)", 63, 37, 2);
         drawText(g, BobSystem.GetBobX(2) + 40, BobSystem.GetBobY(2) + 90, "3 - Adventurer", 126, 75, 2);
         drawText(g, BobSystem.GetBobX(2) + 40, BobSystem.GetBobY(2) + 90 + plainFont.getHeight(), "  (10 Floors)", 63, 37, 2);
         drawText(g, BobSystem.GetBobX(2) + 40, BobSystem.GetBobY(2) + 120, "4 - Master", 126, 75, 2);
         drawText(g, BobSystem.GetBobX(2) + 40, BobSystem.GetBobY(2) + 120 + plainFont.getHeight(), "  (25 Floors)", 63, 37, 2);
         return;
      }

      String optionStr;
      if (showingOptions) {
         g.setFont(boldFont);
         drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth("Options")) / 2, BobSystem.GetBobY(2) + 26, "Options", 255, 255, 0);
         g.setFont(plainFont);
         optionStr = "1 Sound: ";
         if (soundOn) {
            optionStr = optionStr + "On";
         } else {
            optionStr = optionStr + "Off";
         }

         drawText(g, BobSystem.GetBobX(2) + 20, BobSystem.GetBobY(2) + 50, optionStr, 126, 75, 2);
         optionStr = "2 Graphics: ";
         if (graphicsLevel == 0) {
            optionStr = optionStr + "Low";
         }

         if (graphicsLevel == 1) {
            optionStr = optionStr + "Medium";
         }

         if (graphicsLevel == 2) {
            optionStr = optionStr + "High";
         }

         drawText(g, BobSystem.GetBobX(2) + 20, BobSystem.GetBobY(2) + 70, optionStr, 126, 75, 2);
         optionStr = "3 Battle Music: ";
         if (battleMusic) {
            optionStr = optionStr + "On";
         } else {
            optionStr = optionStr + "Off";
         }

         drawText(g, BobSystem.GetBobX(2) + 20, BobSystem.GetBobY(2) + 90, optionStr, 126, 75, 2);
         optionStr = "4 Autosave: ";
         if (autosave) {
            optionStr = optionStr + "On";
         } else {
            optionStr = optionStr + "Off";
         }

         drawText(g, BobSystem.GetBobX(2) + 20, BobSystem.GetBobY(2) + 110, optionStr, 126, 75, 2);
         return;
      }

      if (showingPauseMenu) {
         g.setFont(boldFont);
         drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth(pauseTitle)) / 2, BobSystem.GetBobY(2) + 26, pauseTitle, 255, 255, 0);
         g.setFont(plainFont);
         drawText(g, BobSystem.GetBobX(2) + 20, BobSystem.GetBobY(2) + 50, "1 - Resume Playing", 126, 75, 2);
         drawText(g, BobSystem.GetBobX(2) + 20, BobSystem.GetBobY(2) + 70, "2 - Options", 126, 75, 2);
         drawText(g, BobSystem.GetBobX(2) + 20, BobSystem.GetBobY(2) + 90, "3 - Instructions", 126, 75, 2);
         drawText(g, BobSystem.GetBobX(2) + 20, BobSystem.GetBobY(2) + 110, "4 - Save", 126, 75, 2);
         drawText(g, BobSystem.GetBobX(2) + 20, BobSystem.GetBobY(2) + 130, "6 - Exit Game", 126, 75, 2);
         return;
      }

      if (GoSGNGameShell.gameState == 2) {
         // Shop rows are numbered 1 to 3 beside bobs 3 to 5; a bought row's name is blanked, so
         // the row disappears.
         if (inShop) {
            if (statusTimer > 0) {
               --statusTimer;
               g.setFont(boldFont);
               drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth(statusText)) / 2, 1, statusText, 255, 255, 0);
            } else {
               g.setFont(boldFont);
               drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth("Buy something?")) / 2, 1, "Buy something?", 200, 200, 200);
            }

            String goldStr = "Gold: " + String.valueOf(gold);
            drawText(g, (ScreenWidth - plainFont.stringWidth(goldStr)) / 2, BobSystem.GetBobY(2) + BobSystem.GetBobShapeHeight(4) - 40 - boldFont.getHeight(), goldStr, 158, 145, 3);
            g.setFont(plainFont);
            if (panelText[0] != "") {
               drawOutlinedText(g, BobSystem.GetBobX(3) - 10, BobSystem.GetBobY(3) + 2, "1", 255, 255, 255);
               drawText(g, BobSystem.GetBobX(3) + 20, BobSystem.GetBobY(3) + 8 - plainFont.getHeight(), panelText[0], 126, 75, 2);
               drawText(g, BobSystem.GetBobX(3) + 20, BobSystem.GetBobY(3) + 8, panelText[1], 155, 155, 0);
            }

            if (panelText[2] != "") {
               drawOutlinedText(g, BobSystem.GetBobX(4) - 10, BobSystem.GetBobY(4) + 2, "2", 255, 255, 255);
               drawText(g, BobSystem.GetBobX(4) + 20, BobSystem.GetBobY(4) + 8 - plainFont.getHeight(), panelText[2], 126, 75, 2);
               drawText(g, BobSystem.GetBobX(4) + 20, BobSystem.GetBobY(4) + 8, panelText[3], 155, 155, 0);
            }

            if (panelText[4] != "") {
               drawOutlinedText(g, BobSystem.GetBobX(5) - 10, BobSystem.GetBobY(5) + 2, "3", 255, 255, 255);
               drawText(g, BobSystem.GetBobX(5) + 20, BobSystem.GetBobY(5) + 8 - plainFont.getHeight(), panelText[4], 126, 75, 2);
               drawText(g, BobSystem.GetBobX(5) + 20, BobSystem.GetBobY(5) + 8, panelText[5], 155, 155, 0);
            }

            return;
         }

         if (statusTimer > 0) {
            --statusTimer;
            g.setFont(boldFont);
            drawOutlinedText(g, 1, 2, statusText, 255, 255, 0);
         }

         // Chest panel: a row with an empty detail line centers its name on the 16 px icon;
         // otherwise the name sits above y + 8 and the detail below it.
         if (itemsShown) {
            g.setFont(plainFont);
            if (panelText[0] != "") {
               if (panelText[1] == "") {
                  drawOutlinedText(g, BobSystem.GetBobX(3) + 20, BobSystem.GetBobY(3) + (16 - plainFont.getHeight()) / 2, panelText[0], 255, 255, 0);
               } else {
                  drawOutlinedText(g, BobSystem.GetBobX(3) + 20, BobSystem.GetBobY(3) + 8 - plainFont.getHeight(), panelText[0], 255, 255, 0);
                  drawOutlinedText(g, BobSystem.GetBobX(3) + 20, BobSystem.GetBobY(3) + 8, panelText[1], 255, 255, 0);
               }
            }

            if (panelText[2] != "") {
               if (panelText[3] == "") {
                  drawOutlinedText(g, BobSystem.GetBobX(4) + 20, BobSystem.GetBobY(4) + (16 - plainFont.getHeight()) / 2, panelText[2], 255, 255, 0);
               } else {
                  drawOutlinedText(g, BobSystem.GetBobX(4) + 20, BobSystem.GetBobY(4) + 8 - plainFont.getHeight(), panelText[2], 255, 255, 0);
                  drawOutlinedText(g, BobSystem.GetBobX(4) + 20, BobSystem.GetBobY(4) + 8, panelText[3], 255, 255, 0);
               }
            }

            if (panelText[4] != "") {
               if (panelText[5] == "") {
                  drawOutlinedText(g, BobSystem.GetBobX(5) + 20, BobSystem.GetBobY(5) + (16 - plainFont.getHeight()) / 2, panelText[4], 255, 255, 0);
               } else {
                  drawOutlinedText(g, BobSystem.GetBobX(5) + 20, BobSystem.GetBobY(5) + 8 - plainFont.getHeight(), panelText[4], 255, 255, 0);
                  drawOutlinedText(g, BobSystem.GetBobX(5) + 20, BobSystem.GetBobY(5) + 8, panelText[5], 255, 255, 0);
               }
            }
         }

         if (showingMap) {
            // mapAnimTime collects real milliseconds between frames. The marker shows below 500,
            // and the counter resets once it passes 1000.
            mapAnimTime = (int)(mapAnimTime + (System.currentTimeMillis() - lastFrameTime));
            int mapX = BobSystem.GetBobX(2) + (BobSystem.GetBobShapeWidth(4) - mapImage.getWidth()) / 2;
            int mapY = BobSystem.GetBobY(2) + (BobSystem.GetBobShapeHeight(4) - mapImage.getHeight()) / 2;
            g.drawImage(mapImage, mapX, mapY, 0);
            // The player marker blinks: shown for the first half of each second
            if (mapAnimTime < 500) {
               g.setColor(0xFFFFFF);
               // Each room is a 6 px cell, so the marker sits 6 * room pixels from the map origin.
               // The triangle points the way the player faces on the map: left near 90 degrees and
               // down near 180.
               int cX = mapX + 6 * roomX;
               int cY = mapY + 6 * roomY;
               if (!(cameraAngle >= 280.0F) && !(cameraAngle < 45.0F)) {
                  if (cameraAngle >= 45.0F && cameraAngle < 135.0F) {
                     g.fillTriangle(cX + 0, cY + 3, cX + 6, cY + 0, cX + 6, cY + 6);
                     g.setColor(0);
                     g.drawLine(cX + 0, cY + 3, cX + 6, cY + 0);
                     g.drawLine(cX + 6, cY + 0, cX + 6, cY + 6);
                     g.drawLine(cX + 6, cY + 6, cX + 0, cY + 3);
                  } else if (cameraAngle >= 135.0F && cameraAngle < 225.0F) {
                     g.fillTriangle(cX + 0, cY + 0, cX + 6, cY + 0, cX + 3, cY + 6);
                     g.setColor(0);
                     g.drawLine(cX + 0, cY + 0, cX + 6, cY + 0);
                     g.drawLine(cX + 6, cY + 0, cX + 3, cY + 6);
                     g.drawLine(cX + 3, cY + 6, cX + 0, cY + 0);
                  } else if (cameraAngle >= 225.0F && cameraAngle < 315.0F) {
                     g.fillTriangle(cX + 0, cY + 0, cX + 6, cY + 3, cX + 0, cY + 6);
                     g.setColor(0);
                     g.drawLine(cX + 0, cY + 0, cX + 6, cY + 3);
                     g.drawLine(cX + 6, cY + 3, cX + 0, cY + 6);
                     g.drawLine(cX + 0, cY + 6, cX + 0, cY + 0);
                  }
               } else {
                  g.fillTriangle(cX + 3, cY + 0, cX + 0, cY + 6, cX + 6, cY + 6);
                  g.setColor(0);
                  g.drawLine(cX + 3, cY + 0, cX + 0, cY + 6);
                  g.drawLine(cX + 0, cY + 6, cX + 6, cY + 6);
                  g.drawLine(cX + 5, cY + 5, cX + 3, cY + 0);
               }
            } else if (mapAnimTime > 1000) {
               mapAnimTime = 0;
            }

            // The caption shows progress as floor + 1 of totalFloors, or the found-map notice
            // right after the map chest.
            String mapStr = "Floor " + String.valueOf(floor + 1) + " of " + String.valueOf(totalFloors);
            if (foundMap) {
               mapStr = "You found the Map!";
            }

            g.setFont(boldFont);
            g.setColor(100, 75, 0);
            g.drawString(mapStr, (ScreenWidth - boldFont.stringWidth(mapStr)) / 2, BobSystem.GetBobY(2) + BobSystem.GetBobHeight(2) - 25, 0);
         }

         if (showingEquipment) {
            drawEquipment(g);
         }
      }

      lastFrameTime = System.currentTimeMillis();
   }

   /**
    * Line n sits n font heights below creditsY, so the whole block scrolls as creditsY falls.
    */
   private void drawCreditLine(Graphics g, int line, String text) {
      drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth(text)) / 2, creditsY + boldFont.getHeight() * line, text, 255, 255, 0);
   }

   /**
    * Top layer: the download notice alone, or else the ad, win text, loading and saving notices,
    * messages, Game Over text, food count, compass, and the splash or title footer.
    */
   public void PostUpdateScreen(Graphics g) {
      if (!Paused && SGNCanvas.DrawMode == SGNCanvas.DRAWMODE_Draw) {
         if (downloadingAd) {
            drawCenteredText(g, "Downloading data...", 15, 250, 250, 250);
            return;
         }

         if (GoSGNGameShell.gameState == 5 || ShowInGameAd) {
            DrawAd(g);
         }

         // Win text by difficulty, drawn once the crown panel is dismissed (itemsShown false and
         // gameOver true).
         if (GoSGNGameShell.gameState == 2 && kingsCrownFound && !itemsShown && gameOver) {
            g.setFont(boldFont);
            if (difficulty == 1) {
               drawCreditLine(g, 0, "Though you have");
               drawCreditLine(g, 1, "proven yourself to");
               drawCreditLine(g, 2, "be called a Warrior,");
               drawCreditLine(g, 3, "this was simply a ");
               drawCreditLine(g, 4, "test of your skill.");
               drawCreditLine(g, 5, "You are ready for");
               drawCreditLine(g, 6, "the Apprentice");
               drawCreditLine(g, 7, "challenge.");
            }

            if (difficulty == 2) {
               drawCreditLine(g, 0, "What a great feat!");
               drawCreditLine(g, 1, "Many Warriors would");
               drawCreditLine(g, 2, "not have survived.");
               drawCreditLine(g, 3, "This quest was just");
               drawCreditLine(g, 4, "a steeping stone.");
               drawCreditLine(g, 5, "You are ready for");
               drawCreditLine(g, 6, "the Adventurer");
               drawCreditLine(g, 7, "challenge.");
            }

            if (difficulty == 3) {
               drawCreditLine(g, 0, "Such a worthy");
               drawCreditLine(g, 1, "Adventurer you are!");
               drawCreditLine(g, 2, "You are now ready");
               drawCreditLine(g, 3, "to return as Trent");
               drawCreditLine(g, 4, "Hawk himself. A");
               drawCreditLine(g, 5, "Master challenge");
               drawCreditLine(g, 6, " awaits you.");
            }

            if (difficulty == 4) {
               drawCreditLine(g, 0, "You, Trent Hawke,");
               drawCreditLine(g, 1, "have found the");
               drawCreditLine(g, 2, "King\'s Crown! You");
               drawCreditLine(g, 3, "can now return to");
               drawCreditLine(g, 4, "Whitestoke Castle");
               drawCreditLine(g, 5, "and find the true");
               drawCreditLine(g, 6, "king. You are");
               drawCreditLine(g, 7, "a Champion!");
            }

            return;
         }

         // Loading covers the whole screen in black while buildLevel sets up the floor.
         if (GoSGNGameShell.gameState == 2 && loadingText) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, ScreenWidth, ScreenHeight);
            drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth("Loading...")) / 2, (ScreenHeight - boldFont.getHeight()) / 2, "Loading...", 255, 255, 0);
         }

         if (GoSGNGameShell.gameState == 2 && savingText) {
            drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth("Saving...")) / 2, (ScreenHeight - boldFont.getHeight()) / 2, "Saving...", 255, 255, 0);
         }

         if (GoSGNGameShell.gameState == 2 && !loadingText) {
            if (inShop) {
               return;
            }

            drawMessagePanel(g);
            if (gameOver) {
               drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth("Game Over")) / 2, (ScreenHeight - boldFont.getHeight()) / 2, "Game Over", 255, 255, 0);
            }

            // HUD values sit at fixed offsets inside the top bar bob: the food count is centered
            // at +155 and the compass at +85.
            if (!ShowInGameAd) {
               g.setFont(plainFont);
               g.setColor(252, 232, 136);
               g.drawString(String.valueOf(food), BobSystem.GetBobX(1) + 155 - boldFont.stringWidth(String.valueOf(food)) / 2, 10 - boldFont.getHeight() / 2, 0);
               // The compass splits the circle into eight 45 degree sectors centered on multiples
               // of 45. Because left turns raise the angle, 90 is W and 270 is E. For example, 100
               // falls in 67..113 and shows W.
               compassDirection = "N";
               if (cameraAngle >= 23.0F && cameraAngle < 67.0F) {
                  compassDirection = "NW";
               } else if (cameraAngle >= 67.0F && cameraAngle < 113.0F) {
                  compassDirection = "W";
               } else if (cameraAngle >= 113.0F && cameraAngle < 158.0F) {
                  compassDirection = "SW";
               } else if (cameraAngle >= 158.0F && cameraAngle < 203.0F) {
                  compassDirection = "S";
               } else if (cameraAngle >= 203.0F && cameraAngle < 248.0F) {
                  compassDirection = "SE";
               } else if (cameraAngle >= 248.0F && cameraAngle < 293.0F) {
                  compassDirection = "E";
               } else if (cameraAngle >= 293.0F && cameraAngle < 338.0F) {
                  compassDirection = "NE";
               }

               g.setFont(boldFont);
               drawOutlinedText(g, BobSystem.GetBobX(1) + 85 - boldFont.stringWidth(compassDirection) / 2, 28 - boldFont.getHeight() / 2, compassDirection, 50, 100, 255);
            }

            if (debugLights) {
               drawOutlinedText(g, 10, 20, "LightA: " + String.valueOf(lightA), 255, 255, 0);
               drawOutlinedText(g, 10, 30, "LightB: " + String.valueOf(lightB), 255, 255, 0);
            }
         } else if (GoSGNGameShell.gameState == 0) {
            // Splash state: bob 1 is recreated from shape 3, centered, and a text line is drawn at
            // the bottom right.
            BobSystem.CreateBob(1, (ScreenWidth - BobSystem.GetBobShapeWidth(3)) / 2, (ScreenHeight - BobSystem.GetBobShapeHeight(3)) / 2, (byte) 3);
            g.setClip(0, 0, ScreenWidth, ScreenHeight);
            textX = ScreenWidth - boldFont.stringWidth("www.bluefield.example");
            textY = ScreenHeight - boldFont.getHeight();
            g.setColor(200, 200, 200);
            g.setFont(boldFont);
            g.drawString("www.bluefield.example", textX, textY, 0);
         } else if (GoSGNGameShell.gameState == 1) {
            drawFooter(g);
         }

         return;
      }

      waitFor(1);
   }

   /**
    * Shows a banner for 15 seconds. If fetching fails because access was refused or on an I/O
    * error, the game exits. Pressing the left soft key follows the ad and calls midlet.exitGame().
    */
   private void showAd() {
      leftSoftText = "";
      rightSoftText = "";
      ShowingAd = true;
      AdTimer = 15;

      // downloadingAd makes PostUpdateScreen show only the download notice while getBanner runs.
      downloadingAd = true;
      banner = null;
      setDrawMode(false);
      try {
         banner = midlet.somaLibrary.getBanner(157L);
      } catch (SynchronizationException e) {
         downloadingAd = false;
         e.printStackTrace();
         if (e.getReason() == SynchronizationException.REASON_ACCESS_NOT_ALLOWED_BY_USER || e.getReason() == SynchronizationException.REASON_IO) {
            midlet.exitGame();
            Exited = true;
            return;
         }
      }

      // A banner supplies its own command label for the left soft key. Between floors gameState
      // stays 2, and ShowInGameAd draws the ad instead.
      if (banner != null) {
         if (!ShowInGameAd) {
            gameState = 5;
         }

         clearInput();
         Command command = banner.getCommand();
         leftSoftText = "View Full Ad";
         leftSoftText = command.getLabel();
         rightSoftText = "";
         downloadingAd = false;

         // Fifteen one-second rounds, each polling the left soft key every 10 ms.
         while(AdTimer > 0) {
            long end = System.currentTimeMillis() + 1000L;

            while(end > System.currentTimeMillis()) {
               waitFor(10);
               if (leftSoftPressed) {
                  saveSettings();
                  midlet.somaLibrary.handleBannerAction(banner);
                  midlet.exitGame();
                  clearInput();
                  break;
               }
            }

            --AdTimer;
         }
      } else {
         // Without a banner, the local image is shown, and the left soft key passes a link to
         // platformRequest before exiting.
         if (!ShowInGameAd) {
            gameState = 5;
         }

         clearInput();
         leftSoftText = "Upgrade Now";
         rightSoftText = "";
         downloadingAd = false;

         while(AdTimer > 0) {
            long end = System.currentTimeMillis() + 1000L;

            while(end > System.currentTimeMillis()) {
               waitFor(10);
               if (leftSoftPressed) {
                  saveSettings();

                  try {
                     midlet.platformRequest("http://wap.bluefield.example");
                  } catch (ConnectionNotFoundException e) {
                     e.printStackTrace();
                  }

                  midlet.exitGame();
                  clearInput();
                  break;
               }
            }

            --AdTimer;
         }
      }

      // Both paths clear these flags so the next call starts fresh.
      ShowingAd = false;
      ShowInGameAd = false;
      leftSoftText = "";
   }

   /**
    * Reads the settings record and the two soft key records. The settings string has one character
    * per flag in a fixed order (EULA, sound, save present, battle music, autosave, recover,
    * graphics l/m/h), followed by the decimal high score. For example, "YYNYYNm1500" means sound
    * on, no save, medium graphics and a high score of 1500. saveSettings writes the same order.
    */
   private void loadSettings() {
      try {
         rs = RecordStore.openRecordStore("lol1stngs", true);
      } catch (Exception e) {
      }

      String record = readRMS();
      try {
         rs.closeRecordStore();
      } catch (Exception e) {
      }

      // '*' marks a missing settings record
      if (record.charAt(0) == '*') {
         soundOn = true;
         highScore = 0;
         graphicsLevel = 0;
         battleMusic = true;
         hasSaveFile = false;
         recoverSave = false;
         autosave = true;
         keySoftLeft = 0;
         keySoftRight = 0;
         eulaAccepted = false;
      } else {
         eulaAccepted = false;
         if (record.charAt(0) == 'Y') {
            eulaAccepted = true;
         }

         // Each flag defaults to off and is turned on only by a Y at its position.
         soundOn = false;
         if (record.charAt(1) == 'Y') {
            soundOn = true;
         }

         hasSaveFile = false;
         if (record.charAt(2) == 'Y') {
            hasSaveFile = true;
         }

         battleMusic = false;
         if (record.charAt(3) == 'Y') {
            battleMusic = true;
         }

         autosave = false;
         if (record.charAt(4) == 'Y') {
            autosave = true;
         }

         recoverSave = false;
         if (record.charAt(5) == 'Y') {
            recoverSave = true;
         }

         graphicsLevel = 0;
         if (record.charAt(6) == 'm') {
            graphicsLevel = 1;
         }

         if (record.charAt(6) == 'h') {
            graphicsLevel = 2;
         }

         // The high score is everything after character 7; a non-numeric tail resets it to 0.
         String highScoreStr = record.substring(7, record.length());

         try {
            highScore = (int)Long.parseLong(highScoreStr, 10);
         } catch (NumberFormatException e) {
            e.printStackTrace();
            highScore = 0;
         }

         // Recover mode never survives a restart: it is cleared even when the stored flag was Y.
         recoverSave = false;
         try {
            rs = RecordStore.openRecordStore("SGNLOL1_SKL", true);
         } catch (Exception e) {
         }

         record = readRMS();

         try {
            rs.closeRecordStore();
         } catch (Exception e) {
         }

         // Soft key codes are stored as decimal text. An unreadable left code becomes 0, and an
         // unreadable right code resets both, which sends the next launch through soft key setup.
         try {
            keySoftLeft = (int)Long.parseLong(record, 10);
         } catch (NumberFormatException e) {
            e.printStackTrace();
            keySoftLeft = 0;
         }

         try {
            rs = RecordStore.openRecordStore("SGNLOL1_SKR", true);
         } catch (Exception e) {
         }

         record = readRMS();
         try {
            rs.closeRecordStore();
         } catch (Exception e) {
         }

         try {
            keySoftRight = (int)Long.parseLong(record, 10);
         } catch (NumberFormatException e) {
            keySoftRight = 0;
            keySoftLeft = 0;
            e.printStackTrace();
         }
      }
    
   }

   /**
    * Rebuilds the three settings stores: each one is deleted first, then written with one record
    * that loadSettings reads back.
    */
   private void saveSettings() {
      String str;
      if (eulaAccepted) {
         str = "" + 'Y';
      } else {
         str = "" + 'N';
      }
    
      if (soundOn) {
         str = str + 'Y';
      } else {
         str = str + 'N';
      }
    
      if (hasSaveFile) {
         str = str + 'Y';
      } else {
         str = str + 'N';
      }
    
      if (battleMusic) {
         str = str + 'Y';
      } else {
         str = str + 'N';
      }
    
      if (autosave) {
         str = str + 'Y';
      } else {
         str = str + 'N';
      }
    
      if (recoverSave) {
         str = str + 'Y';
      } else {
         str = str + 'N';
      }
    
      // Graphics level 0 maps to l, 1 to m, and anything else to h.
      if (graphicsLevel == 0) {
         str = str + 'l';
      } else if (graphicsLevel == 1) {
         str = str + 'm';
      } else {
         str = str + 'h';
      }
    
      // The high score goes last because its length varies.
      String saveData = str + String.valueOf(highScore);
      deleteRMS("lol1stngs");
      try {
         rs = RecordStore.openRecordStore("lol1stngs", true);
      } catch (Exception e) {
      }
    
      writeStream(saveData);
      try {
         rs.closeRecordStore();
      } catch (Exception e) {
      }
    
      deleteRMSByName("SGNLOL1_SKL");
      deleteRMSByName("SGNLOL1_SKR");
      saveData = String.valueOf(keySoftLeft);
      try {
         rs = RecordStore.openRecordStore("SGNLOL1_SKL", true);
      } catch (Exception e) {
      }
    
      writeStream(saveData);
      try {
         rs.closeRecordStore();
      } catch (Exception e) {
      }
    
      saveData = String.valueOf(keySoftRight);
      try {
         rs = RecordStore.openRecordStore("SGNLOL1_SKR", true);
      } catch (Exception e) {
      }
    
      writeStream(saveData);
      try {
         rs.closeRecordStore();
      } catch (Exception e) {
      }
    
   }

   /**
    * Game thread body. After Init, it calls Tick in a loop paced to at least 120 ms per pass by
    * waiting out the remainder. It stops when start() has replaced gameThread, stop() has cleared
    * it, or Exited is set.
    */
   public void run() {
      Thread thisThread = Thread.currentThread();
      Init();

      try {
         while(thisThread == gameThread && !Exited) {
            long start = System.currentTimeMillis();
            Tick();
            if (RestartTimer) {
               start = System.currentTimeMillis();
               RestartTimer = false;
            }
    
            long taken = System.currentTimeMillis() - start;
            // A 30 ms Tick waits 90 ms; a Tick longer than 120 ms runs the next pass immediately.
            // wait needs the monitor and releases it while sleeping.
            if (taken < 120L) {
               synchronized(this) {
                  wait(120L - taken);
               }
            }
         }
      } catch (InterruptedException e) {
      }
    
   }

   /**
    * Each call makes a new thread the current one. An older thread leaves its loop after its
    * current Tick because it no longer matches gameThread.
    */
   public synchronized void start() {
      gameThread = new Thread(this);
      gameThread.start();
   }

   /**
    * Clearing gameThread ends run's loop after the current Tick. Exited is set only when the game
    * is not paused.
    */
   public synchronized void stop() {
      gameThread = null;
      if (!Paused) {
         Exited = true;
      }
    
   }

   private void drawOutlinedText(Graphics g, int x, int y, String text) {
      drawOutlinedText(g, x, y, text, 255, 255, 255);
   }

   /**
    * Draws the text in black at the nine offsets of a 3 x 3 block, then once in the requested
    * color on top, giving a one-pixel outline.
    */
   private static void drawOutlinedText(Graphics g, int x, int y, String text, int red, int green, int blue) {
      g.setColor(0, 0, 0);

      for(int yOffset = -1; yOffset < 2; ++yOffset) {
         for(int xOffset = -1; xOffset < 2; ++xOffset) {
            g.drawString(text, x + xOffset, y + yOffset, 0);
         }
      }
    
      g.setColor(red, green, blue);
      g.drawString(text, x, y, 0);
   }

   private static void drawText(Graphics g, int x, int y, String text, int red, int green, int blue) {
      g.setColor(red, green, blue);
      g.drawString(text, x, y, 0);
   }

   /**
    * Draws a red X on map cells that hold a creature, checking x from cX - 1 to cX and z from cZ -
    * 1 to cZ + 1. Cells outside 0..16 or without a room are skipped.
    */
   private static void drawCreatureMarkers(Graphics g, int cX, int cZ) {
      for(int x = cX - 1; x < cX + 1; ++x) {
         for(int z = cZ - 1; z < cZ + 2; ++z) {
            if (x >= 0 && x <= 16 && z >= 0 && z <= 16 && SGNCanvas.Level.rooms[x][z] != null && SGNCanvas.Level.rooms[x][z].Creature != null) {
               g.setColor(0xFFAA0000);
               g.drawLine(x * 6 + 1, z * 6 + 1, x * 6 + 4, z * 6 + 4);
               g.drawLine(x * 6 + 4, z * 6 + 1, x * 6 + 1, z * 6 + 4);
            }
         }
      }
    
   }

   /**
    * Paints one 6 px map cell into mapImage. Before the map is revealed, only visited rooms are
    * painted, plus creature marks near them. After reveal, unvisited rooms are drawn pale, empty
    * cells in the background color and the exit as a triangle. Chests get a round mark when
    * visited or when of type 5 or above, and types 5, 6 and 7 each have their own color.
    */
   private void drawMapTile(int roomX, int roomY) {
      Graphics g = mapImage.getGraphics();
      if (!mapRevealed) {
         if (SGNCanvas.Level.rooms[roomX][roomY] != null && SGNCanvas.Level.rooms[roomX][roomY].Visited) {
            g.setColor(0xFFAAAA00);
            g.fillRect(roomX * 6, roomY * 6, 6, 6);
            drawCreatureMarkers(g, roomX, roomY);
         }
      } else {
         if (SGNCanvas.Level.rooms[roomX][roomY] != null) {
            if (SGNCanvas.Level.rooms[roomX][roomY].Visited) {
               g.setColor(0xFFAAAA00);
               g.fillRect(roomX * 6, roomY * 6, 6, 6);
               drawCreatureMarkers(g, roomX, roomY);
            } else {
               g.setColor(229, 205, 165);
               g.fillRect(roomX * 6, roomY * 6, 6, 6);
            }
         } else {
            g.setColor(0xFFAA7700);
            g.fillRect(roomX * 6, roomY * 6, 6, 6);
         }
    
         // An exit at (0, 0) is treated as no exit.
         if (roomX == SGNCanvas.Level.OutX && roomY == SGNCanvas.Level.OutY && (SGNCanvas.Level.OutX != 0 || SGNCanvas.Level.OutY != 0)) {
            g.setColor(0xFFFFFF00);
            g.fillTriangle(roomX * 6 + 3, roomY * 6, roomX * 6, roomY * 6 + 6, roomX * 6 + 6, roomY * 6 + 6);
         }
    
         if (SGNCanvas.Level.rooms[roomX][roomY] == null) {
            g.setColor(0xFF000000);
            g.drawRect(0, 0, mapImage.getWidth(), mapImage.getHeight());
            return;
         }
    
         if (SGNCanvas.Level.rooms[roomX][roomY].ChestType > 0 && (SGNCanvas.Level.rooms[roomX][roomY].ChestType > 4 || SGNCanvas.Level.rooms[roomX][roomY].Visited)) {
            g.setColor(0xFF00AA00);
            if (SGNCanvas.Level.rooms[roomX][roomY].ChestType == 7) {
               g.setColor(0xFFAA00AA);
            }
    
            if (SGNCanvas.Level.rooms[roomX][roomY].ChestType == 6) {
               g.setColor(0xFF0000FF);
            }
    
            if (SGNCanvas.Level.rooms[roomX][roomY].ChestType == 5) {
               g.setColor(0xFFAA00FF);
            }
    
            g.fillRoundRect(roomX * 6, roomY * 6, 6, 6, 5, 5);
         }
    
         g.setColor(0xFF000000);
         g.drawRect(0, 0, mapImage.getWidth() - 1, mapImage.getHeight() - 1);
      }

   }

   /**
    * Runs only on a room's first visit: it sets Visited, draws the tile and autosaves the room.
    * openChest and the map chest clear Visited, so this runs again for an emptied room.
    */
   private void markVisited() {
      if (!SGNCanvas.Level.rooms[roomX][roomY].Visited) {
         SGNCanvas.Level.rooms[roomX][roomY].Visited = true;
         drawMapTile(roomX, roomY);
         SaveCurrentRoom(false);
      }
   }

   /**
    * Sets both flags, then repaints every cell with the revealed style.
    */
   private void revealMap() {
      foundMap = true;
      mapRevealed = true;
      drawFullMap();
   }

   /**
    * Redraws every cell. LoadSavedGame also calls it so a resumed floor shows its visited rooms.
    */
   private void drawFullMap() {
      for(int x = 0; x < SGNCanvas.Level.mazeSize; ++x) {
         for(int z = 0; z < SGNCanvas.Level.mazeSize; ++z) {
            drawMapTile(x, z);
         }
      }
    
   }

   /**
    * Writes each slot's name and value beside the icons that openEquipment placed (bobs 3 to 10,
    * same slot order), then damage, protection percent and gold below them.
    */
   private void drawEquipment(Graphics g) {
      g.setFont(plainFont);
      int worldY = BobSystem.GetBobY(2);
      int textY = (16 - plainFont.getHeight()) / 2;
      g.setColor(122, 74, 5);
      if (equipped[1] == -1) {
         g.drawString("Head", BobSystem.GetBobX(3) + 17, BobSystem.GetBobY(3) + textY, 0);
      } else {
         g.drawString("Head " + String.valueOf(itemValues[equipped[1]]), BobSystem.GetBobX(3) + 17, BobSystem.GetBobY(3) + textY, 0);
      }
    
      if (equipped[5] == -1) {
         g.drawString("Arms", BobSystem.GetBobX(4) + 17, BobSystem.GetBobY(4) + textY, 0);
      } else {
         g.drawString("Arms " + String.valueOf(itemValues[equipped[5]]), BobSystem.GetBobX(4) + 17, BobSystem.GetBobY(4) + textY, 0);
      }
    
      if (equipped[2] == -1) {
         g.drawString("Chest", BobSystem.GetBobX(5) + 17, BobSystem.GetBobY(5) + textY, 0);
      } else {
         g.drawString("Chest " + String.valueOf(itemValues[equipped[2]]), BobSystem.GetBobX(5) + 17, BobSystem.GetBobY(5) + textY, 0);
      }
    
      if (equipped[6] == -1) {
         g.drawString("Hands", BobSystem.GetBobX(6) + 17, BobSystem.GetBobY(6) + textY, 0);
      } else {
         g.drawString("Hands " + String.valueOf(itemValues[equipped[6]]), BobSystem.GetBobX(6) + 17, BobSystem.GetBobY(6) + textY, 0);
      }
    
      if (equipped[3] == -1) {
         g.drawString("Legs", BobSystem.GetBobX(7) + 17, BobSystem.GetBobY(7) + textY, 0);
      } else {
         g.drawString("Legs " + String.valueOf(itemValues[equipped[3]]), BobSystem.GetBobX(7) + 17, BobSystem.GetBobY(7) + textY, 0);
      }
    
      if (equipped[7] == -1) {
         g.drawString("Shield", BobSystem.GetBobX(8) + 17, BobSystem.GetBobY(8) + textY, 0);
      } else {
         g.drawString("Shield " + String.valueOf(itemValues[equipped[7]]), BobSystem.GetBobX(8) + 17, BobSystem.GetBobY(8) + textY, 0);
      }
    
      if (equipped[4] == -1) {
         g.drawString("Feet", BobSystem.GetBobX(9) + 17, BobSystem.GetBobY(9) + textY, 0);
      } else {
         g.drawString("Feet " + String.valueOf(itemValues[equipped[4]]), BobSystem.GetBobX(9) + 17, BobSystem.GetBobY(9) + textY, 0);
      }
    
      g.setColor(200, 0, 0);
      g.drawString("Damage: " + String.valueOf(damage), BobSystem.GetBobX(10) + 17, BobSystem.GetBobY(10) + textY, 0);
      g.setFont(boldFont);
      String goldStr = "Gold: " + String.valueOf(gold);
      drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth(goldStr)) / 2, worldY + 142, goldStr, 255, 250, 0);
      String protectionStr = "Protects " + String.valueOf(armorPercent) + "%";
      drawOutlinedText(g, (ScreenWidth - boldFont.stringWidth(protectionStr)) / 2, worldY + 142 - boldFont.getHeight(), protectionStr, 0, 150, 0);
   }

   /**
    * Example: Copper Dagger with Copper Helm and Copper Chest gives damage 5 and armorPercent 9.
    * attackCreature reduces creature hits by this armor percent.
    */
   private void recalculateStats() {
      armorPercent = 0;
      damage = 0;
      if (equipped[0] > -1) {
         damage = itemValues[equipped[0]];
      }
    
      for(int i = 1; i < 8; ++i) {
         if (equipped[i] > -1) {
            armorPercent += itemValues[equipped[i]];
         }
      }
    
   }

   /**
    * Lays out the eight slots as two icon columns on the panel, 17 px apart: head, chest, legs and
    * feet at x + 80, and arms, hands, shield and weapon at x + 10. Empty slots show frame (4, 4).
    */
   private void openEquipment() {
      closeOverlay();
      BobSystem.EnableBob(2, true);
      int startX = BobSystem.GetBobX(2);
      int startY = BobSystem.GetBobY(2) + 10;
      BobSystem.CreateBob(3, startX + 80, startY + 20, (byte) 5);
      if (equipped[1] == -1) {
         BobSystem.DisplayBobFrame(3, 4, 4);
      } else {
         BobSystem.DisplayBobFrame(3, equipped[1] % 10, equipped[1] / 10);
      }
    
      BobSystem.CreateBob(4, startX + 10, startY + 37, (byte) 5);
      if (equipped[5] == -1) {
         BobSystem.DisplayBobFrame(4, 4, 4);
      } else {
         BobSystem.DisplayBobFrame(4, equipped[5] % 10, equipped[5] / 10);
      }
    
      BobSystem.CreateBob(5, startX + 80, startY + 37, (byte) 5);
      if (equipped[2] == -1) {
         BobSystem.DisplayBobFrame(5, 4, 4);
      } else {
         BobSystem.DisplayBobFrame(5, equipped[2] % 10, equipped[2] / 10);
      }
    
      BobSystem.CreateBob(6, startX + 10, startY + 54, (byte) 5);
      if (equipped[6] == -1) {
         BobSystem.DisplayBobFrame(6, 4, 4);
      } else {
         BobSystem.DisplayBobFrame(6, equipped[6] % 10, equipped[6] / 10);
      }
    
      BobSystem.CreateBob(7, startX + 80, startY + 54, (byte) 5);
      if (equipped[3] == -1) {
         BobSystem.DisplayBobFrame(7, 4, 4);
      } else {
         BobSystem.DisplayBobFrame(7, equipped[3] % 10, equipped[3] / 10);
      }
    
      BobSystem.CreateBob(8, startX + 10, startY + 71, (byte) 5);
      if (equipped[7] == -1) {
         BobSystem.DisplayBobFrame(8, 4, 4);
      } else {
         BobSystem.DisplayBobFrame(8, equipped[7] % 10, equipped[7] / 10);
      }
    
      BobSystem.CreateBob(9, startX + 80, startY + 71, (byte) 5);
      if (equipped[4] == -1) {
         BobSystem.DisplayBobFrame(9, 4, 4);
      } else {
         BobSystem.DisplayBobFrame(9, equipped[4] % 10, equipped[4] / 10);
      }
    
      BobSystem.CreateBob(10, startX + 10, startY + 88, (byte) 5);
      if (equipped[0] == -1) {
         BobSystem.DisplayBobFrame(10, 4, 4);
      } else {
         BobSystem.DisplayBobFrame(10, equipped[0] % 10, equipped[0] / 10);
      }
    
      for(int i = 0; i < 9; ++i) {
         BobSystem.SetBobDrawLast(3 + i, true);
         BobSystem.SetBobFrames(3 + i, 10, 6);
      }
    
      showingEquipment = true;
   }

   /**
    * Hides bobs 2 to 11, covering the panel and every icon.
    */
   private void closeEquipment() {
      showingEquipment = false;

      for(int i = 0; i < 10; ++i) {
         BobSystem.EnableBob(2 + i, false);
      }
    
      rightSoftText = "Menu";
   }

   /**
    * Values and prices are stored as short.
    */
   private void defineItem(int id, String name, int value, int price) {
      itemNames[id] = name;
      itemValues[id] = (short)value;
      itemPrices[id] = (short)price;
   }

   /**
    * Runs a fight to the end against the creature in the current room. The camera backs off, then
    * rounds alternate: the player's hit, a 2 s pause, and the creature's animation and hit, which
    * armor reduces and a shield or miss may cancel. A kill adds health progress, turns the room
    * into a loot chest and restores the position. A player death sets gameOver and returns.
    */
   private void attackCreature() {
      float itemY = 0.0F;
      float originalX = 0.0F;
      float originalZ = 0.0F;
      closeOverlay();
      rightSoftText = "";
      CreatureObject creature = SGNCanvas.Level.rooms[roomX][roomY].Creature;
      // InBattle is set for the fight and cleared after a kill.
      SGNCanvas.Level.InBattle = true;
      // A spider is drawn one unit higher.
      if (creature.monsterType == LegendsLevel.MONSTERTYPE_Spider) {
         itemY = 1.0F;
      }
    
      double radians = Math.toRadians(cameraAngle);
      sinAngle = Math.sin(radians);
      cosAngle = Math.cos(radians);
      Transform t = new Transform();
      // The creature is placed at the room center, rotated by the camera angle.
      t.postTranslate(roomX * 10.0F, itemY, roomY * 10.0F);
      t.postRotate(cameraAngle, 0.0F, 1.0F, 0.0F);
      SGNCanvas.Level.rooms[roomX][roomY].ItemTransform.set(t);
      originalX = playerX;
      originalZ = playerZ;
      radians = Math.toRadians(cameraAngle);
      sinAngle = Math.sin(radians);
      cosAngle = Math.cos(radians);
      // The camera moves 5 units (half a room) against its facing; the original position is
      // restored after a kill.
      playerX += 5.0F * (float)sinAngle;
      playerZ += 5.0F * (float)cosAngle;
      SGNCanvas.trCam.set(cameraTransform);
      SGNCanvas.trCam.postTranslate(playerX, playerY, playerZ);
      addMessage("You attack the " + LegendsLevel.MonsterNames[creature.monsterType] + ".", 0xFFFFFF);

      while(true) {
         int delay;
         // Player hit = damage plus a random value in 0..randomness-1 (randomness = damage / 2),
         // minus randomness / 2. With damage 10 this is 10 + (0..4) - 2, so 8..12. A roll above 80
         // (19 in 100) is a miss.
         int playerHit = damage;
         int randomness = damage / 2;
         playerHit += GetRandomNumber(randomness) - randomness / 2;
         if (GetRandomNumber(100) > 80) {
            playerHit = 0;
            addMessage("You miss.", 0xFFFF00);
         } else {
            addMessage("You hit for " + String.valueOf(playerHit), 0x00FF00);
         }
    
         creature.Health -= playerHit;
         if (creature.Health <= 0) {
            creature.Health = 0;
            creature.PlayAnimation(CreatureObject.ANIMATION_Die);
            addMessage("The " + LegendsLevel.MonsterNames[creature.monsterType] + " dies.", 0xFFFFFF);
            // healthStep is added per kill, and each full 100 becomes one point of health and
            // maxHealth, keeping the remainder.
            healthProgress += healthStep;
            if (healthProgress >= 100) {
               healthProgress %= 100;
               ++health;
               ++maxHealth;
               addMessage("+ 1 Health increase.", 0xFFFF00);
            }
    
            // Waits for the death animation, at least 1 s.
            delay = 1000;
            if (creature.dieLength > 1000) {
               delay = creature.dieLength;
            }
    
            waitFor(delay);
            SGNCanvas.Level.rooms[roomX][roomY].ItemType = 0;
            SGNCanvas.Level.InBattle = false;
            if (creature.Health == 0) {
               Transform t1 = new Transform();
               t1.postTranslate(roomX * 10.0F, 0.0F, roomY * 10.0F);
               t1.postRotate(GetRandomNumber(360), 0.0F, 1.0F, 0.0F);
               // The kill leaves loot: bats leave wings, spiders leave meat, and other creatures
               // leave a chest graded by tier (types 9, 5 and 6).
               if (creature.monsterType == LegendsLevel.MONSTERTYPE_Bat) {
                  SGNCanvas.Level.rooms[roomX][roomY].ChestType = 4;
               } else if (creature.monsterType == LegendsLevel.MONSTERTYPE_Spider) {
                  SGNCanvas.Level.rooms[roomX][roomY].ChestType = 3;
               } else if (tier == 0) {
                  SGNCanvas.Level.rooms[roomX][roomY].ChestType = 9;
               } else if (tier == 1) {
                  SGNCanvas.Level.rooms[roomX][roomY].ChestType = 5;
               } else {
                  SGNCanvas.Level.rooms[roomX][roomY].ChestType = 6;
               }
    
               // The creature is removed and a chest item placed with a random rotation; marking
               // the room visited and autosaving record the new chest.
               SGNCanvas.Level.rooms[roomX][roomY].Creature = null;
               SGNCanvas.Level.rooms[roomX][roomY].SetItem(3, t1);
               markVisited();
               onChest = true;
               leftSoftText = "Open";
               TheCanvas.TiltDownCamera = true;
               SaveCurrentStats(false);
               SaveCurrentRoom(false);
            } else {
               SaveCurrentStats(false);
               SaveCurrentRoom(false);
            }
    
            playerX = originalX;
            playerZ = originalZ;
            SGNCanvas.trCam.set(cameraTransform);
            SGNCanvas.trCam.postTranslate(playerX, playerY, playerZ);
            clearInput();
            rightSoftText = "Menu";
            return;
         }
    
         waitFor(2000);
         creature.PlayAnimation(CreatureObject.ANIMATION_Fight);
         delay = 1000;
         if (creature.fightLength / 2 > 1000) {
            delay = creature.fightLength / 2;
         }
    
         waitFor(delay);
         // Creature hit = Damage with the same spread, minus its armorPercent share, truncated.
         // Damage 8 gives 6..9, and at 20% armor a 9 loses 1 and deals 8. With a shield worn, 30%
         // of hits are blocked, and any hit not blocked still misses 30% of the time.
         int creatureHit = creature.Damage;
         randomness = creature.Damage / 2;
         creatureHit += GetRandomNumber(randomness) - randomness / 2;
         int percentDecrease = (int)(creatureHit * (armorPercent / 100.0F));
         creatureHit -= percentDecrease;
         if (GetRandomNumber(100) < 30 && equipped[7] > -1) {
            creatureHit = 0;
            addMessage("You shield block.", 0xFFAA00);
         } else if (GetRandomNumber(100) < 30) {
            creatureHit = 0;
            addMessage("The " + LegendsLevel.MonsterNames[creature.monsterType] + " misses.", 0xFFFF00);
         } else {
            addMessage("The " + LegendsLevel.MonsterNames[creature.monsterType] + " hits for " + String.valueOf(creatureHit), 0xFF0000);
         }
    
         // Health is clamped at 0, and death ends the fight without restoring the camera;
         // buildLevel then shows Game Over.
         health -= creatureHit;
         if (health <= 0) {
            health = 0;
            gameOver = true;
            addMessage("You have died!", 0xFF0000);
            return;
         }
    
         delay = 1000;
         if (creature.fightLength / 2 > 1000) {
            delay = creature.fightLength / 2;
         }
    
         waitFor(delay);
      }
   }

   /**
    * Fills the 30-entry item table: 0..9 copper, 10..19 bronze, 20..29 steel, each in the kind
    * order dagger, sword, axe, helm, chest, legs, boots, arms, gloves, shield. Value is damage for
    * weapons and armor percent for armor. Price is the sell value, multiplied by ten in the shop.
    */
   private void defineItems() {
      defineItem(0, "Copper Dagger", 5, 3);
      defineItem(1, "Copper Sword", 7, 5);
      defineItem(2, "Copper Axe", 10, 10);
      defineItem(3, "Copper Helm", 3, 2);
      defineItem(4, "Copper Chest", 6, 5);
      defineItem(5, "Copper Legs", 3, 2);
      defineItem(6, "Copper Boots", 3, 2);
      defineItem(7, "Copper Arms", 3, 2);
      defineItem(8, "Copper Gloves", 3, 2);
      defineItem(9, "Copper Shield", 4, 3);
      defineItem(10, "Bronze Dagger", 7, 30);
      defineItem(11, "Bronze Sword", 10, 50);
      defineItem(12, "Bronze Axe", 15, 100);
      defineItem(13, "Bronze Helm", 6, 20);
      defineItem(14, "Bronze Chest", 12, 50);
      defineItem(15, "Bronze Legs", 6, 20);
      defineItem(16, "Bronze Boots", 6, 20);
      defineItem(17, "Bronze Arms", 6, 20);
      defineItem(18, "Bronze Gloves", 6, 20);
      defineItem(19, "Bronze Shield", 8, 30);
      defineItem(20, "Steel Dagger", 10, 130);
      defineItem(21, "Steel Sword", 15, 150);
      defineItem(22, "Steel Axe", 20, 200);
      defineItem(23, "Steel Helm", 9, 200);
      defineItem(24, "Steel Chest", 18, 500);
      defineItem(25, "Steel Legs", 9, 200);
      defineItem(26, "Steel Boots", 9, 200);
      defineItem(27, "Steel Arms", 9, 200);
      defineItem(28, "Steel Gloves", 9, 200);
      defineItem(29, "Steel Shield", 12, 300);
   }

   /**
    * Blocking options panel on bob 2. Keys 1 to 4 toggle sound, cycle graphics (low, medium,
    * high), toggle battle music and toggle autosave; select, the right soft key or # closes it. On
    * close, settings are saved and sound is applied, and during play the new graphics level is
    * applied to the level.
    */
   public void DoOptionsScreen() {
      BobSystem.CreateBob(2, (ScreenWidth - BobSystem.GetBobShapeWidth(4)) / 2, (ScreenHeight - BobSystem.GetBobShapeHeight(4)) / 2, (byte) 4);
      BobSystem.SetBobDrawLast(2, true);
      clearInput();
      showingOptions = true;

      while(!selectPressed && !rightSoftPressed && pressedKey != Canvas.KEY_POUND) {
         if (pressedKey == Canvas.KEY_NUM1) {
            pressedKey = 0;
            soundOn = !soundOn;
         }
    
         if (pressedKey == Canvas.KEY_NUM3) {
            pressedKey = 0;
            battleMusic = !battleMusic;
         }
    
         if (pressedKey == Canvas.KEY_NUM4) {
            pressedKey = 0;
            autosave = !autosave;
         }
    
         if (pressedKey == Canvas.KEY_NUM2) {
            pressedKey = 0;
            ++graphicsLevel;
            if (graphicsLevel > 2) {
               graphicsLevel = 0;
            }
         }
    
         waitFor(100);
      }
    
      clearInput();
      saveSettings();
      SoundSystem.enabled = soundOn;
      showingOptions = false;
      BobSystem.EnableBob(2, false);
      if (gameState == 2) {
         SGNCanvas.Level.ChangeGraphicsLevel(graphicsLevel, true);
      }
    
   }

   /**
    * Blocking pause menu: 1, select, the right soft key or # resumes; 2 opens options; 3 opens
    * help; 4 makes a full save; 6 sets Exited, which ends the loops in buildLevel and startGame.
    */
   public void DoInGameMenuScreen() {
      pauseTitle = "Paused";
      BobSystem.CreateBob(2, (ScreenWidth - BobSystem.GetBobShapeWidth(4)) / 2, (ScreenHeight - BobSystem.GetBobShapeHeight(4)) / 2, (byte) 4);
      BobSystem.SetBobDrawLast(2, true);
      rightSoftText = "Cancel";
      clearInput();
      showingPauseMenu = true;
      boolean leave = false;

      while(!leave) {
         if (pressedKey == Canvas.KEY_NUM2) {
            pressedKey = 0;
            DoOptionsScreen();
            // The options screen hides bob 2 on close, so the panel is recreated for the menu.
            BobSystem.CreateBob(2, (ScreenWidth - BobSystem.GetBobShapeWidth(4)) / 2, (ScreenHeight - BobSystem.GetBobShapeHeight(4)) / 2, (byte) 4);
            BobSystem.SetBobDrawLast(2, true);
            clearInput();
         }

         if (pressedKey == Canvas.KEY_NUM3) {
            midlet.showHelp();
            clearInput();
            pressedKey = 0;
         }

         if (pressedKey == Canvas.KEY_NUM4) {
            pressedKey = 0;
            pauseTitle = "Saving...";
            SaveCurrentFullGame(false);
            pauseTitle = "Saved.";
         }

         if (pressedKey == Canvas.KEY_NUM6) {
            pressedKey = 0;
            Exited = true;
            break;
         }

         if (pressedKey == Canvas.KEY_NUM1 || selectPressed || rightSoftPressed || pressedKey == Canvas.KEY_POUND) {
            pressedKey = 0;
            clearInput();
            leave = true;
         }

         waitFor(100);
      }

      clearInput();
      showingPauseMenu = false;
      BobSystem.EnableBob(2, false);
      rightSoftText = "Menu";
   }

   /**
    * Waits for 1 to 4 to choose the difficulty. There is no cancel, so starting a new game always
    * requires a choice.
    */
   public void DoGameLevelScreen() {
      leftSoftText = "";
      BobSystem.CreateBob(2, (ScreenWidth - BobSystem.GetBobShapeWidth(4)) / 2, (ScreenHeight - BobSystem.GetBobShapeHeight(4)) / 2, (byte) 4);
      BobSystem.SetBobDrawLast(2, true);
      clearInput();
      showingFloorSelect = true;
      boolean leave = false;
    
      while(!leave) {
         if (pressedKey == Canvas.KEY_NUM1) {
            pressedKey = 0;
            leave = true;
            difficulty = 1;
         }
    
         if (pressedKey == Canvas.KEY_NUM2) {
            pressedKey = 0;
            leave = true;
            difficulty = 2;
         }
    
         if (pressedKey == Canvas.KEY_NUM3) {
            pressedKey = 0;
            leave = true;
            difficulty = 3;
         }
    
         if (pressedKey == Canvas.KEY_NUM4) {
            pressedKey = 0;
            leave = true;
            difficulty = 4;
         }
    
         waitFor(100);
      }

      clearInput();
      showingFloorSelect = false;
      BobSystem.EnableBob(2, false);
   }

   /**
    * Autosaves one room, only when autosave is on and a store already exists (it is opened without
    * create). The room's data is refreshed and written over its own record, whose number came from
    * the last full save or load. If the store cannot be opened, 3D is turned back on and nothing
    * is written.
    */
   public void SaveCurrentRoom(boolean recent) {
      if (!autosave) {
         return;
      }

      savingText = true;
      String saveName = "lol1save";
      if (recent) {
         saveName = "lolrsave";
      }

      try {
         rs = RecordStore.openRecordStore(saveName, false);
      } catch (Exception e) {
         SGNCanvas.Enable3D = true;
         return;
      }

      SGNCanvas.Level.UpdateSaveData(roomX, roomY);
      writeRecord(SGNCanvas.Level.rooms[roomX][roomY].SaveRecordNumber, SGNCanvas.Level.rooms[roomX][roomY].SaveData);
      try {
         rs.closeRecordStore();
      } catch (Exception e) {
      }

      savingText = false;
   }

   /**
    * Rewrites the nineteen stat records at the start of an existing main save, in the same order
    * SaveCurrentFullGame writes them, starting from saveRecordIndex. The angle is stored rounded
    * down to a multiple of 90, so 135 becomes 90. With recent true, it returns without writing.
    */
   public void SaveCurrentStats(boolean recent) {
      if (!autosave) {
         return;
      }
    
      savingText = true;
      String sName = "lol1save";
      if (recent) {
         return;
      }

      try {
         rs = RecordStore.openRecordStore(sName, false);
      } catch (Exception e) {
         SGNCanvas.Enable3D = true;
         return;
      }

      int rec = saveRecordIndex;
      writeRecord(rec++, String.valueOf(difficulty));
      writeRecord(rec++, String.valueOf(floor));
      writeRecord(rec++, String.valueOf(gold));
      writeRecord(rec++, String.valueOf(food));
      if (mapRevealed) {
         writeRecord(rec++, "Y");
      } else {
         writeRecord(rec++, "N");
      }

      writeRecord(rec++, String.valueOf(health));
      writeRecord(rec++, String.valueOf(maxHealth));
      writeRecord(rec++, String.valueOf(healthProgress));

      for(saveIndex = 0; saveIndex < 8; ++saveIndex) {
         writeRecord(rec++, String.valueOf(equipped[saveIndex]));
      }

      writeRecord(rec++, String.valueOf(roomX));
      writeRecord(rec++, String.valueOf(roomY));
      writeRecord(rec, String.valueOf(SGNCanvas.Level.CameraRotation / 90 * 90));
      try {
         rs.closeRecordStore();
      } catch (Exception e) {
      }

      savingText = false;
   }

   /**
    * Loop counter for the eight equipment records in SaveCurrentStats.
    */
   private int saveIndex;
   /**
    * Writes the whole game to a fresh store: 25 header records (stats, eight equipment slots,
    * position, angle, start, exit and two monster types), then one record per existing room in
    * x-major order. Each room keeps its record number for SaveCurrentRoom. 3D is off while
    * writing. A recent save goes to the alternate store, sets recoverSave and leaves hasSaveFile
    * unchanged.
    */
   public void SaveCurrentFullGame(boolean recent) {
      if (!CanSave) {
         return;
      }

      Saving = true;
      recoverSave = recent;
      SGNCanvas.Enable3D = false;
      if (!recent) {
         hasSaveFile = true;
      }

      String sName = "lol1save";
      if (recent) {
         sName = "lolrsave";
      }

      // The store is deleted and recreated before writing; LoadSavedGame reads the header from
      // record 1 onward, which is a new store's first record ID.
      deleteRMS(sName);

      try {
         rs = RecordStore.openRecordStore(sName, true);
      } catch (Exception e) {
         SGNCanvas.Enable3D = true;
         return;
      }

      int y;
      int x;
      saveRecordIndex = writeStream(String.valueOf(difficulty));
      writeStream(String.valueOf(floor));
      writeStream(String.valueOf(gold));
      writeStream(String.valueOf(food));
      if (mapRevealed) {
         writeStream("Y");
      } else {
         writeStream("N");
      }

      writeStream(String.valueOf(health));
      writeStream(String.valueOf(maxHealth));
      writeStream(String.valueOf(healthProgress));

      for(y = 0; y < 8; ++y) {
         writeStream(String.valueOf(equipped[y]));
      }

      writeStream(String.valueOf(roomX));
      writeStream(String.valueOf(roomY));
      writeStream(String.valueOf((int)cameraAngle / 90 * 90));
      writeStream(String.valueOf(SGNCanvas.Level.StartX));
      writeStream(String.valueOf(SGNCanvas.Level.StartY));
      writeStream(String.valueOf(SGNCanvas.Level.OutX));
      writeStream(String.valueOf(SGNCanvas.Level.OutY));
      writeStream(String.valueOf(SGNCanvas.Level.MonsterType1));
      writeStream(String.valueOf(SGNCanvas.Level.MonsterType2));
      // BuildSaveData fills each room's SaveData string, which the loop below writes.
      SGNCanvas.Level.BuildSaveData();

      for(x = 0; x < 17; ++x) {
         for(y = 0; y < 17; ++y) {
            if (SGNCanvas.Level.rooms[x][y] != null) {
               SGNCanvas.Level.rooms[x][y].SaveRecordNumber = writeStream(SGNCanvas.Level.rooms[x][y].SaveData);
            }
         }
      }

      try {
         rs.closeRecordStore();
      } catch (Exception e) {
      }

      SGNCanvas.Enable3D = true;
      Saving = false;
   }

   /**
    * Parses a record as decimal. A bad record rethrows NumberFormatException, so LoadSavedGame
    * returns false.
    */
   public int GetSavedInt(int rec) {
      int value = 0;
      String tmp = readRMS(rec);

      try {
         value = (int)Long.parseLong(tmp, 10);
      } catch (NumberFormatException e) {
         e.printStackTrace();
         throw e;
      }

      return value;
   }

   /**
    * True only when the record starts with Y, matching the map flag written as Y or N.
    */
   public boolean GetSavedBool(int rec) {
      String s = readRMS(rec);
      if (s.charAt(0) == 'Y') {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads a save in the order SaveCurrentFullGame wrote it: the 25 header records from record 1,
    * then rooms up to the last record. Each room keeps the number of the record it was read from,
    * so SaveCurrentRoom overwrites the same record. Any parse failure closes the store and returns
    * false; on success the map is redrawn from the loaded Visited flags.
    */
   public boolean LoadSavedGame(boolean recent) {
      recoverSave = false;
      String sName = "lol1save";
      if (recent) {
         sName = "lolrsave";
      }

      try {
         rs = RecordStore.openRecordStore(sName, false);
      } catch (Exception e) {
         return false;
      }

      if (rs == null) {
         return false;
      } else {
         try {
            int idx = 1;
            String tmp = "";
            difficulty = GetSavedInt(idx++);
            floor = GetSavedInt(idx++);
            gold = GetSavedInt(idx++);
            food = GetSavedInt(idx++);
            mapRevealed = GetSavedBool(idx++);
            health = GetSavedInt(idx++);
            maxHealth = GetSavedInt(idx++);
            healthProgress = GetSavedInt(idx++);
            int equipSlot = 0;

            for(equipSlot = 0; equipSlot < 8; ++equipSlot) {
               equipped[equipSlot] = GetSavedInt(idx++);
            }

            roomX = GetSavedInt(idx++);
            roomY = GetSavedInt(idx++);
            cameraAngle = GetSavedInt(idx++);
            SGNCanvas.Level.AtX = roomX;
            SGNCanvas.Level.AtY = roomY;
            SGNCanvas.Level.CameraRotation = (int)cameraAngle;
            recalculateStats();
            SGNCanvas.Level.StartX = GetSavedInt(idx++);
            SGNCanvas.Level.StartY = GetSavedInt(idx++);
            SGNCanvas.Level.OutX = GetSavedInt(idx++);
            SGNCanvas.Level.OutY = GetSavedInt(idx++);
            SGNCanvas.Level.MonsterType1 = GetSavedInt(idx++);
            SGNCanvas.Level.MonsterType2 = GetSavedInt(idx++);
            // CreateFromLoad runs after the stored start, exit and monster types are assigned and
            // before the room records are applied.
            SGNCanvas.Level.CreateFromLoad((byte)17, difficulty, floor);
            int maxIdx = rs.getNumRecords();

            // Remaining records hold one room each
            while(maxIdx >= idx) {
               tmp = readRMS(idx++);
               // Room records encode small values as letters offset from 'A' (65). For example,
               // "C" reads as 2. Character 8 is the visited flag, and the rest is the monster's
               // health in decimal.
               int x = tmp.charAt(0) - 65;
               int y = tmp.charAt(1) - 65;
               int northWall = tmp.charAt(2) - 65;
               int southWall = tmp.charAt(3) - 65;
               int eastWall = tmp.charAt(4) - 65;
               int westWall = tmp.charAt(5) - 65;
               int itemType = tmp.charAt(6) - 65;
               int chestType = tmp.charAt(7) - 65;
               char chr = tmp.charAt(8);
               boolean visited = false;
               if (chr == 'Y') {
                  visited = true;
               }

               tmp = tmp.substring(9);
               int monsterHealth = (int)Long.parseLong(tmp, 10);
               SGNCanvas.Level.BuildRoomFromLoad(x, y, northWall, southWall, eastWall, westWall, itemType, chestType, visited, monsterHealth);
               SGNCanvas.Level.rooms[x][y].SaveRecordNumber = idx - 1;
            }
         } catch (NumberFormatException e) {
            e.printStackTrace();

            try {
               rs.closeRecordStore();
            } catch (Exception closeError) {
            }

            return false;
         } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();

            try {
               rs.closeRecordStore();
            } catch (Exception closeError) {
            }

            return false;
         }

         try {
            rs.closeRecordStore();
         } catch (Exception e) {
         }

         drawFullMap();
         return true;
      }
   }

   /**
    * Waits for two distinct key presses, left then right. Pressing # skips the step and
    * leaves the code at 0, so setup runs again at the next launch.
    */
   private void selectStartingKeys() {
      BobSystem.ResetBobs();
      selectingSoftKeys = true;
      softKeyStep = 1;
      pressedKey = 0;
      keySoftLeft = 0;
      keySoftRight = 0;
      gameState = 4;
      leftSoftText = "Select Left";
      rightSoftText = "";

      // ProcessKeyPressed puts raw codes into pressedKey while softKeyStep is 1 or 2; the loop
      // takes the first nonzero code other than #.
      while(keySoftLeft == 0) {
         if (pressedKey != Canvas.KEY_POUND && pressedKey != 0) {
            keySoftLeft = pressedKey;
         }
    
         if (pressedKey == Canvas.KEY_POUND) {
            break;
         }
    
         waitFor(100);
      }
    
      // pressedKey is reset so the left key press is not reused as the right key.
      pressedKey = 0;
      leftSoftText = "";
      rightSoftText = "";
      waitFor(500);
      leftSoftText = "";
      rightSoftText = "Select Right ";
      softKeyStep = 2;

      while(keySoftRight == 0) {
         if (pressedKey != Canvas.KEY_POUND && pressedKey != 0) {
            keySoftRight = pressedKey;
         }
    
         if (pressedKey == Canvas.KEY_POUND) {
            break;
         }
    
         waitFor(100);
      }
    
      leftSoftText = "";
      rightSoftText = "";
      // Persists the learned codes, or the 0 that # leaves, before setup ends.
      saveSettings();
      softKeyStep = 0;
      pressedKey = 0;
      selectingSoftKeys = false;
      setDrawMode(true);
   }

   /**
    * Shows a modal alert with the Accept and Quit commands and blocks, polling every 10 ms, until
    * ExecuteCommand sets acceptRequested or quitRequested. Returns true on accept.
    */
   private boolean acceptEula() {
      acceptRequested = false;
      quitRequested = false;
      midlet.AdAcceptShown = true;
      Alert alert = new Alert("Important Notice", "BY CHOOSING TO RUN THE SOFTWARE, YOU EXPRESSLY AGREE TO THE EULA AND THE PRIVACY STATEMENT, AND CONSENT TO AUTOMATICALLY RECEIVE ADVERTISEMENTS ON YOUR MOBILE DEVICE IN CONNECTION WITH YOUR RECEIPT OF THE SMAATO SERVICE. YOUR WIRELESS SERVICE PROVIDER IS LIKELY TO IMPOSE DATA CHARGES AND TAXES (WHICH MAY VARY SIGNIFICANTLY BASED ON YOUR DATA PLAN WITH THE CARRIER) TO DATA TRANSFERS WHEN YOU ACCESS THE SMAATO SERVICE ON YOUR MOBILE DEVICE, INCLUDING THE DOWNLOAD OF SOFTWARE, CONTENT, INFORMATION AND ADVERTISEMENTS FROM CLIENT OR A THIRD PARTY.\n\nVisit bluefield.example for more information.\n\n", null, AlertType.WARNING);
      // Alert.FOREVER keeps the alert up until a command is chosen.
      alert.setTimeout(Alert.FOREVER);
      alert.addCommand(acceptCommand);
      alert.addCommand(quitCommand);
      alert.setCommandListener(TheCanvas);
      Display.getDisplay(midlet).setCurrent(alert);
      pressedKey = 0;
      clearInput();

      while(!acceptRequested && !quitRequested) {
         waitFor(10);
      }

      midlet.AdAcceptShown = false;
      if (acceptRequested) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Fills the screen white and paints the banner in the area below its heading; without a banner
    * it draws adImage with two text lines under it. Exceptions from banner painting are caught, so
    * the rest of the frame still draws. The countdown appears while AdTimer is positive.
    */
   public void DrawAd(Graphics g) {
      g.setClip(0, 0, ScreenWidth, ScreenHeight);
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, ScreenWidth, ScreenHeight);
      if (banner != null) {
         drawCenteredText(g, "Brought to you by:", 15, 73, 212, 250);

         try {
            banner.paint(0, 15 + boldFont.getHeight() * 2, ScreenWidth, ScreenHeight - (15 + boldFont.getHeight() * 3), g);
         } catch (Exception e) {
         }
      } else {
         drawCenteredText(g, "Brought to you by:", 15, 250, 250, 250);
         if (adImage != null) {
            g.drawImage(adImage, (ScreenWidth - adImage.getWidth()) / 2, 15 + boldFont.getHeight() + 2, 0);
            drawCenteredText(g, "Add sound to this", 15 + boldFont.getHeight() * 3 + 3 + adImage.getHeight(), 73, 212, 250);
            drawCenteredText(g, "game for FREE!", 15 + boldFont.getHeight() * 4 + 3 + adImage.getHeight(), 73, 212, 250);
         }
      }

      if (AdTimer > 0) {
         drawCenteredText(g, "Continues in: " + String.valueOf(AdTimer), ScreenHeight - 3 * boldFont.getHeight(), 250, 250, 0);
      }

   }
}
