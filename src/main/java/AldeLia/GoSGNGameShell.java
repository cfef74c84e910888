/*
 * Serves as the base of the game loop, holding state shared through static fields: the canvas, the
 * bob and sound systems, the screen size, the pause flag and the game state. It also has helpers
 * that store strings in the record store held in rs, which must be opened before the read and
 * write helpers are used. Each of those helpers swallows exceptions and falls back to a default:
 * "*" for reads and 0 for writeStream. The hook methods (Tick, the key handlers, the three
 * screen-update stages and SaveCurrentFullGame) have empty bodies here. Timing helpers block on
 * this object's monitor: waitFor respects the Paused flag, and setDrawMode waits briefly for the
 * canvas to stop drawing.
 */
package AldeLia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GoSGNGameShell
{
  public boolean Start;
  public Command           firstWinCommand;
  public Command           secondWinCommand;
  public boolean Exited = false;
  private static Random random = new Random();

  public boolean GamePlaying = false;

  /**
   * The sequence fields describe up to 25 steps; advanceSequence walks them using the repeat and
   * duration arrays.
   */
  public int               sequenceIndex;
  public int               sequenceCounter;
  public int[]             sequenceValues = new int[25];
  public boolean            sequencePlaying;
  public int[]             sequenceRepeats = new int[25];
  public int[]             sequenceDurations = new int[25];
  // 0 splash, 1 title, 2 playing, 4 soft-key setup, 5 ad
  public static int                gameState;

  public static SGNBobSystem BobSystem;
  public static SGNSoundSystem SoundSystem;

  public static SGNCanvas TheCanvas;

  public static int ScreenHeight = 0;
  public static int ScreenWidth = 0;
    
  /**
   * waitFor blocks for as long as this is true, and GameMIDlet.startApp returns early while it is
   * set.
   */
  public static boolean Paused = false;

  public RecordStore rs = null;

  /**
   * listRecordStores returns null when no stores exist, so a delete is tried only if there is at
   * least one store. A failed delete, for example of an unknown name, is ignored.
   */
  public void deleteRMSByName(String rmsname){
	  String[] names=RecordStore.listRecordStores();
	  if(names!=null){
	    try{
	      RecordStore.deleteRecordStore(rmsname);
	    }
	    catch(Exception e){
	    }
	  }
  }
  
  /**
   * Behaves the same as deleteRMSByName.
   */
  public void deleteRMS(String rmsname){
	  String[] names=RecordStore.listRecordStores();
	  if(names!=null){
	    try{
	      RecordStore.deleteRecordStore(rmsname);
	    }
	    catch(Exception e){
	    }
	  }
  }
  
  public void Tick()
  {
  }

  public void ProcessKeyPressed(int keyCode)
  {
  }

  public void ProcessKeyReleased(int keyCode)
  {
  }

  public void ExecuteCommand(Command command)
  {
  }

  public void PreUpdateScreen(Graphics g)
  {
  }

  public void PostUpdateScreen(Graphics g)
  {
  }

  public void FinalUpdateScreen(Graphics g)
  {
  }

  public void SaveCurrentFullGame(boolean saveScores)
  {
  }

  /**
   * Encodes the string with writeUTF (a two-byte length followed by modified UTF-8) and appends it
   * as a new record. Record IDs start at 1, so a return of 0 means nothing was written.
   */
  public int writeStream(String stringData)
  {
    int recID = 0;

    try
    {
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      DataOutputStream os;
      os = new DataOutputStream(bas);
      os.writeUTF(stringData);
      os.flush();
      byte[] record = bas.toByteArray();
      recID = rs.addRecord(record, 0, record.length);
      bas.reset();
      bas.close();
      os.close();
    }
    catch (Exception e)
    {
    }
    return recID;
  }

  /**
   * Overwrites the record with the given ID using the same encoding; any failure leaves the record
   * as it was and reports nothing.
   */
  public void writeRecord(int recID, String stringData)
  {
    try
    {
      ByteArrayOutputStream bas = new ByteArrayOutputStream();
      DataOutputStream os;
      os = new DataOutputStream(bas);
      os.writeUTF(stringData);
      os.flush();
      byte[] record = bas.toByteArray();
      rs.setRecord(recID, record, 0, record.length);
      bas.reset();
      bas.close();
      os.close();
    }
    catch (Exception e)
    {
    }
  }

  public String readRMS()
  {
    // Returned when the store has no records or when any step of the read fails.
    String dat = "*";

    try
    {
      int numRecords = rs.getNumRecords();

      if (numRecords == 0)
      {
        return dat;
      }

      // The record is copied into a fixed 50-byte buffer, which fits at most 48 bytes of UTF data
      // after the length prefix. A longer record makes getRecord throw, and "*" is returned.
      byte[] tempRecord = new byte[50];
      ByteArrayInputStream bas = new ByteArrayInputStream(tempRecord);
      DataInputStream is = new DataInputStream(bas);

      // Always reads record 1, the ID addRecord gives the first record in a new store.
      rs.getRecord(1, tempRecord, 0);
      dat = is.readUTF();
      bas.reset();
      bas.close();
      is.close();

    }
    catch (Exception e)
    {
    }

    return dat;
  }

  /**
   * Works like readRMS() but reads the given record ID, with the same 50-byte limit and the same
   * "*" fallback.
   */
  public String readRMS(int recID)
  {
    String dat = "*";

    try
    {
      int numRecords = rs.getNumRecords();

      if (numRecords == 0)
      {
        return dat;
      }

      byte[] tempRecord = new byte[50];
      ByteArrayInputStream bas = new ByteArrayInputStream(tempRecord);
      DataInputStream is = new DataInputStream(bas);

      rs.getRecord(recID, tempRecord, 0);
      dat = is.readUTF();
      bas.reset();
      bas.close();
      is.close();

    }
    catch (Exception e)
    {
    }

    return dat;
  }

  /**
   * Removes each command from the canvas only if it is set, then clears both, so a second call
   * does nothing.
   */
  public void ClearWinButtons()
  {
    if (firstWinCommand != null)
    {
      TheCanvas.removeCommand(firstWinCommand);
    }

    if (secondWinCommand != null)
    {
      TheCanvas.removeCommand(secondWinCommand);
    }

    firstWinCommand = null;
    secondWinCommand = null;
  }
  
  public static void seedRandom(long seedValue) {
    random.setSeed(seedValue);
  }

  /**
   * Two rectangles overlap only when their X ranges and their Y ranges both overlap.
   */
  public static boolean overlaps2D(int minXA, int minYA, int sizeXA, int sizeYA, 
                            int minXB, int minYB, int sizeXB, int sizeYB)
  {
    if (overlaps1D(minXA, sizeXA, minXB, sizeXB) && overlaps1D(minYA, sizeYA, minYB, sizeYB))
    {
      return true;
    }
    return false;
  }

  /**
   * Treats both ranges as closed, so edges that touch count as overlap. For A at 0 with size 5 and
   * B at 5 with size 3, 0+5 >= 5 gives true. For A at 10 with size 2 and B at 0 with size 9, 10 <=
   * 9 fails, giving false.
   */
  public static boolean overlaps1D(int minA, int sizeA, int minB, int sizeB)
  {
    if (minA <= minB)
    {
      if (minA + sizeA >= minB)
      {
        return true;
      }
      return false;
    }

    if (minA <= minB + sizeB)
    {
      return true;
    }

    return false;
  }

  /**
   * Each call counts down the current step. At zero it moves to the next index and loads that
   * step's duration. Playing stops at index 25 or at the first step whose repeat value is not
   * positive. For example, with durations {3, 2} and repeats {1, 1, 0}, it moves to index 1 after
   * three calls and then stops two calls later.
   */
  public final void advanceSequence()
  {
    sequenceCounter--;

    if (sequenceCounter <= 0)
    {
      sequenceIndex++;

      if (sequenceIndex < 25 && sequenceRepeats[sequenceIndex] > 0)
      {
        sequenceCounter = sequenceDurations[sequenceIndex];
      }
      else
      {
        sequencePlaying = false;
      }
    }
  }

  public final void waitFor(int ms)
  {
    // While paused, only block until the pause ends
    if (Paused) {
      try
      {
        synchronized(this){
          // Checks the flag again at least once a second, and returns without waiting the
          // requested time once the pause ends.
          while(Paused){wait(1000);}
        }
        return;
      }
      catch (InterruptedException e1)
      {
        e1.printStackTrace();
        return;
      }
    }

    long startTime = System.currentTimeMillis();
    try
    {
        synchronized(this){
          wait(ms);
        }
    }
    catch (InterruptedException e1)
    {
    }
    // wait can return early on a notify or a spurious wakeup, so this loop polls in 2 ms waits
    // until the full ms have passed by the clock.
    while ((System.currentTimeMillis() - startTime) < ms)
    {
      try
      {
        synchronized(this){
          wait(2);
        }
      }
      catch (InterruptedException e1)
      {
      }
    }
  }

  /**
   * Sets the canvas draw mode, then waits for the canvas Drawing flag to clear, but gives up after
   * 60 waits of about 2 ms each (roughly 120 ms).
   */
  public final void setDrawMode(boolean blankScreen)
  {
    if (blankScreen) {
      TheCanvas.DrawMode = SGNCanvas.DRAWMODE_BlackScreen;
    }
    else
    {
      TheCanvas.DrawMode = SGNCanvas.DRAWMODE_Draw;
    }

    int c = 60;

    while (TheCanvas.Drawing)
    {
      if (c-- > 0)
      {
        try
        {
          synchronized(this){
          wait(2);
          }
        }
        catch (InterruptedException e)
        {
        }
      }
      else
      {
        break;
      }
    }
  }
}
