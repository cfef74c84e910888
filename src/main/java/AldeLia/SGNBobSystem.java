/*
 * Keeps a fixed pool of sprite images ("bob shapes") loaded from PNG resources, and a fixed pool
 * of bobs that each refer to a shape by index, sit at a screen position and show one frame
 * rectangle cut from that shape. Loading a shape records its pixel size, and CreateBob and
 * SetBobFrames size frames from it, so a shape must be loaded before a bob using it is created or
 * framed. DrawBackground paints either a flat color or a background shape. Draw is given a flag so
 * the caller can draw bobs not marked DrawLast and those marked in separate passes. Tick calls the
 * own Tick of each enabled bob.
 */
package AldeLia;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SGNBobSystem {
	static public final int MAX_BobShapes=10;
	static public final int MAX_Bobs=15;
	
	private int backgroundX;
	public int BackgroundY;
	private int backgroundRed;
	private int backgroundGreen;
	private int backgroundBlue;
	public boolean BackgroundCenterY;
	public int ScreenWidth;
	public int ScreenHeight;
	private SGNBob[] bobs=new SGNBob[MAX_Bobs];
	/**
	 * Index into the shape arrays of a shape used as background; -1 selects a fill with the
	 * background color instead.
	 */
	public int BackgroundShape;
	public int[] BobShape_Width=new int[MAX_BobShapes];
	public int[] BobShape_Height=new int[MAX_BobShapes];
	public Image[] BobShape_Shape=new Image[MAX_BobShapes];
	public Image BobShape_Large=null;
	
	public SGNBobSystem(int ScrWidth,int ScrHeight) {
		//Init background color
		backgroundRed=0;
		backgroundGreen=0;
		backgroundBlue=0;
		backgroundX=0;
		BackgroundY=0;
		BackgroundCenterY=false;
		
		//Init screen size
		ScreenWidth=ScrWidth;
		ScreenHeight=ScrHeight;
		
		//Init background
		BackgroundShape=-1;
		
		//Init bob shapes
		for (int i=0;i<MAX_BobShapes;i++)
		{
			BobShape_Width[i]=0;
			BobShape_Height[i]=0;
			BobShape_Shape[i]=null;
		}
		
		//Init bobs
		for (int i=0;i<MAX_Bobs;i++)
		{
			bobs[i]=new SGNBob();
		}
	}

	public void LoadBobShape(int index,String BobShapeName) {
		// The name maps to a root resource path, e.g. "ship" becomes "/ship.png".
		String filename=new StringBuffer().append("/").append(BobShapeName).append(".png").toString();
		try {
			BobShape_Shape[index]=Image.createImage(filename);
		} catch (IOException e) {
			// On failure the slot is cleared but the stored width and height keep their old
			// values; Draw skips bobs whose shape slot is null.
			BobShape_Shape[index]=null;
			return;
		}
		BobShape_Width[index]=BobShape_Shape[index].getWidth();
		BobShape_Height[index]=BobShape_Shape[index].getHeight();
	}

	public void UnloadBobShape(int index) {
		// Width and height are left as they were, so only the null image stops Draw from showing
		// bobs using this slot.
		BobShape_Shape[index]=null;
	}

	public void SetBackgroundColor(int red,int green,int blue) {
		backgroundRed=red;
		backgroundGreen=green;
		backgroundBlue=blue;
	}
	
	public void SetSize(int Width,int Height) {
		//Set the Bob Systems size
		ScreenWidth=Width;
		ScreenHeight=Height;
	}

	public void DrawBackground(Graphics g) {
		g.setClip(0, 0, ScreenWidth, ScreenHeight);
		if (BackgroundShape==-1)
		{
			g.setColor(backgroundRed,backgroundGreen,backgroundBlue);
			g.fillRect(0, 0, ScreenWidth, ScreenHeight);
			g.setClip(0, 0, ScreenWidth, ScreenHeight);
		}
		else
		{
			// Anchor 0 places the top-left corner at the offsets computed in SetBackgroundShape.
			g.drawImage(BobShape_Shape[BackgroundShape],backgroundX,BackgroundY,0);
		}
	}

	public void Draw(Graphics g,boolean Last) {
		//Just go through all the Bobs and draw them if they are active on the screen
		g.setClip(0, 0, ScreenWidth, ScreenHeight);
		for (int i=0;i<MAX_Bobs;i++)
		{
			if (bobs[i]!=null)
			{
				if (bobs[i].Enabled)
				{
					if (bobs[i].DrawLast==Last)
					{
						if (BobShape_Shape[bobs[i].Shape]!=null)
						{
							int bx=bobs[i].X;
							int by=bobs[i].Y;
							// Clipping to the frame rectangle and shifting the image back by whole
							// frames shows one frame, e.g. 16-pixel frames with FrameX 2 draw the
							// image at bx-32, exposing its columns 32 to 47.
							g.setClip(bx, by, bobs[i].FrameSizeX,bobs[i].FrameSizeY);
							g.drawImage(BobShape_Shape[bobs[i].Shape],bx-(bobs[i].FrameSizeX*bobs[i].FrameX),by-(bobs[i].FrameSizeY*bobs[i].FrameY),Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
	}
	
	public void Tick() {
		//Just go through all the Bobs and update them
		//THIS IS CALLED EVERYTIME THE Drawing Timer Runs add more functionality here
		for (int i=0;i<MAX_Bobs;i++)
		{
			if (bobs[i].Enabled)
			{
				bobs[i].Tick();
			}
		}
	}
	
	public int GetBobShape(int index) {
		return bobs[index].Shape;
	}

	public int GetBobShapeHeight(int index) {
		return BobShape_Height[index];
	}

	public int GetBobShapeWidth(int index) {
		return BobShape_Width[index];
	}

	public int GetBobHeight(int index) {
		return bobs[index].FrameSizeY;
	}

	public int GetBobWidth(int index) {
		return bobs[index].FrameSizeX;
	}

	public void CreateBob(int index,int x,int y,byte shape) {
		bobs[index]=new SGNBob();
		bobs[index].Create(x,y,shape);

		// The frame defaults to the whole shape, so the shape must already be loaded for these
		// sizes to be nonzero.
		bobs[index].FrameSizeX=BobShape_Width[shape];
		bobs[index].FrameSizeY=BobShape_Height[shape];
		bobs[index].FrameX=0;                          //defaults
		bobs[index].FrameY=0;                          //defaults
		
		bobs[index].Enabled=true;
	}

	public void ResetBobs() {
		for (int i=0;i<MAX_Bobs;i++)
		{
			bobs[i]=new SGNBob();
		}
	}

	public void SetBobXY(int index,int x,int y)
	{
		bobs[index].X=x;
		bobs[index].Y=y;
	}

	public void SetBobX(int index,int x)
	{
		bobs[index].X=x;
	}

	public void SetBobShape(int index,byte shape) {
		bobs[index].Shape=shape;
	}

	public void SetBobY(int index,int y)
	{
		bobs[index].Y=y;
	}

	public void SetBackgroundShape(int shape) {
		BackgroundShape=shape;
		if (BackgroundShape>=0)
		{
			// Centers horizontally, e.g. screen 176 and image 240 give backgroundX -32; vertical
			// centering is kept only when BackgroundCenterY is set, otherwise the image is
			// top-aligned.
			backgroundX=(ScreenWidth-BobShape_Shape[BackgroundShape].getWidth())/2;
			BackgroundY=(ScreenHeight-BobShape_Shape[BackgroundShape].getHeight())/2;
			if (!BackgroundCenterY)
				BackgroundY=0;
		}
	}
	
	public void EnableBob(int index,boolean enabled) {
		if (bobs[index]==null) return;
		bobs[index].Enabled=enabled;
	}
 
	public void SetBobDrawLast(int index,boolean last) {
		if (bobs[index]==null) return;
		bobs[index].DrawLast=last;
	}
	
	public boolean GetBobEnabled(int index) {
		if (bobs[index]==null) return false;
		return bobs[index].Enabled;
	}

	public int GetBobX(int index) {
		if (bobs[index]==null) return 0;
		return bobs[index].X;
	}

	public int GetBobFrameX(int index)
	{
		return bobs[index].FrameX;
	}
	
	public int GetBobFrameY(int index)
	{
		return bobs[index].FrameY;
	}
	
	public int GetBobY(int index) {
		if (bobs[index]==null) return 0;
		return bobs[index].Y;
	}

	public void SetBobFrames(int index,int FramesX,int FramesY) {
		//This will set the size of a frame
		if (bobs[index]==null) return;
		// FramesX and FramesY are frame counts across and down the bob's current shape, e.g. 64
		// pixels with 4 frames gives 16-pixel frames.
		bobs[index].FrameSizeX=BobShape_Width[bobs[index].Shape]/FramesX;
		bobs[index].FrameSizeY=BobShape_Height[bobs[index].Shape]/FramesY;
	}

	public void DisplayBobFrame(int index,int FrameX,int FrameY) {
		//This sets the frame that should be displayed when areas are cut
		if (bobs[index]==null) return;
		// Indices are narrowed to byte, so only values up to 127 survive unchanged.
		bobs[index].FrameX=(byte)FrameX;
		bobs[index].FrameY=(byte)FrameY;
	}

}
