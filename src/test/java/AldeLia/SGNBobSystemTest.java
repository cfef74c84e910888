/*
 * Draws bobs onto offscreen images in a running emulator and reads single pixels back. The checks
 * cover cutting a frame from a sheet, the separate draw-last pass, disabling a bob, and the
 * background fill when a shape fails to load.
 */
package AldeLia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SGNBobSystemTest
{
	private static final int RED = 0xFF0000, BLUE = 0x0000FF;

	@BeforeClass
	public static void startHost() throws Exception
	{
		Emulator.launch();
	}

	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so pixels compare as plain RGB values.
		return rgb[0] & 0xFFFFFF;
	}

	/** A bob on a sheet of two 16x16 frames, red then blue, at 4,4. */
	private static SGNBobSystem twoFrameBob()
	{
		SGNBobSystem bobs = new SGNBobSystem(40, 40);
		Image sheet = Image.createImage(32, 16);
		Graphics g = sheet.getGraphics();
		g.setColor(RED);
		g.fillRect(0, 0, 16, 16);
		g.setColor(BLUE);
		g.fillRect(16, 0, 16, 16);
		bobs.BobShape_Shape[0] = sheet;
		bobs.BobShape_Width[0] = 32;
		bobs.BobShape_Height[0] = 16;
		bobs.CreateBob(0, 4, 4, (byte) 0);
		return bobs;
	}

	@Test
	public void aFrameIsCutFromTheSheet()
	{
		SGNBobSystem bobs = twoFrameBob();
		assertEquals(32, bobs.GetBobWidth(0));
		// Splitting the 32-wide sheet into two frames across one row makes the bob 16 wide.
		bobs.SetBobFrames(0, 2, 1);
		assertEquals(16, bobs.GetBobWidth(0));
		assertEquals(16, bobs.GetBobHeight(0));
		// Frame 1 is the blue half. Drawn at 4,4 it covers 4 through 19, so 20 keeps the new
		// image's white.
		bobs.DisplayBobFrame(0, 1, 0);
		Image screen = Image.createImage(40, 40);
		bobs.Draw(screen.getGraphics(), false);
		assertEquals(BLUE, pixel(screen, 4, 4));
		assertEquals(BLUE, pixel(screen, 19, 19));
		assertEquals("clipped to one frame", 0xFFFFFF, pixel(screen, 20, 4));
	}

	@Test
	public void eachEnabledBobIsDrawnInItsOwnPass()
	{
		SGNBobSystem bobs = twoFrameBob();
		Image screen = Image.createImage(40, 40);
		// A draw-last bob is skipped by the normal pass and painted only in the last pass.
		bobs.SetBobDrawLast(0, true);
		bobs.Draw(screen.getGraphics(), false);
		assertEquals(0xFFFFFF, pixel(screen, 4, 4));
		bobs.Draw(screen.getGraphics(), true);
		assertEquals(RED, pixel(screen, 4, 4));

		screen = Image.createImage(40, 40);
		// A disabled bob is drawn in neither pass.
		bobs.EnableBob(0, false);
		bobs.Draw(screen.getGraphics(), true);
		assertEquals(0xFFFFFF, pixel(screen, 4, 4));
	}

	@Test
	public void shapesLoadFromResourcesAndAMissingOneIsSkipped()
	{
		SGNBobSystem bobs = new SGNBobSystem(40, 40);
		bobs.LoadBobShape(5, "Icons");
		assertEquals(160, bobs.GetBobShapeWidth(5));
		assertEquals(96, bobs.GetBobShapeHeight(5));
		// The missing resource leaves its slot null. A bob using that slot draws nothing, so the
		// green background shows through.
		bobs.LoadBobShape(6, "NoSuchImage");
		assertNull(bobs.BobShape_Shape[6]);
		bobs.CreateBob(1, 0, 0, (byte) 6);
		Image screen = Image.createImage(40, 40);
		bobs.SetBackgroundColor(0, 128, 0);
		bobs.DrawBackground(screen.getGraphics());
		bobs.Draw(screen.getGraphics(), false);
		assertEquals(0x008000, pixel(screen, 1, 1));
	}
}
