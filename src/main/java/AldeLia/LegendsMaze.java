package AldeLia;

import java.util.Random;

public class LegendsMaze
{
	public int[][] MazeInts;
	public byte[][] Maze;

	private static Random random = new Random();

	public LegendsMaze() {		
		 random.setSeed(System.currentTimeMillis());
	}

	/**
	 * Scales an unsigned 32-bit random into 0..maxval-1 without modulo bias; maxval 10 gives 0..9.
	 */
	public static int GetRandomNumber(int maxval)
	{
	  return (int)((random.nextInt() & 0xFFFFFFFFL) * maxval >> 32);
	}

	/**
	 * Builds a maze with cell values 1 for wall and 3 for open floor; the outer border stays 1 and
	 * is never copied into Maze, where it stays 0.
	 */
	public void Create(int width, int height)
	{
	  MazeInts = new int[width][height];

	  int i = 0, a, j, b, cnt = 0, k;
	  // Each odd cell adds at most two candidate walls, and half the grid area is enough room for
	  // them.
	  int[] rx = new int[(width * height) / 2];
	  int[] ry = new int[(width * height) / 2];

	  for (a = 0; a < width; a++)
	  {
	    for (b = 0; b < height; b++)
	    {
	      MazeInts[a][b] = 1;
	    }               
	  }   
	  
	  // Each odd cell starts as its own region with a distinct negative ID.
	  for (a = 1; a < width - 1; a += 2)
	  {
	    for (b = 1; b < height - 1; b += 2)
	    {
	      cnt++;
	      MazeInts[a][b] = -cnt;
	    
	      if (a < (width - 2))
	      {
	        rx[i] = a + 1;
	        ry[i] = b;
	        i++;
	      }    
	           
	      if (b < (height - 2))
	      {
	        rx[i] = a;
	        ry[i] = b + 1;
	        i++;
	      }
	    }
	  }

	  // Picks walls in random order and removes a wall only if it joins two different regions,
	  // which gives a spanning tree with no loops.
	  for (j = i - 1; j >= 0; j--)
	  {
	    k = GetRandomNumber(j + 1);
	    
	    fillRegion(rx[k], ry[k]);

	    rx[k] = rx[j];
	    ry[k] = ry[j];
	  }

	  for (a = 1; a < width - 1; a++)
	  {
	    for (b = 1; b < height - 1; b++)
	    {
	      if (MazeInts[a][b] < 0)
	      {
	    	  MazeInts[a][b] = 3;
	      }
	    }
	  }

	  a = 1;
	  b = 1;

	  // Opens 10 random extra cells so the maze gets some loops; the loop needs at least 10 wall
	  // cells inside the border or it never ends. A cell with both coordinates even may have walls
	  // on all four sides, so opening it could make a room that cannot be reached.
	  for (i = 0; i < 10; i++)
	  {
	    while (MazeInts[a][b] >= 2 || (a % 2 == 0 && b % 2 == 0))
	    {
	      a = GetRandomNumber(width - 2) + 1;
	      b = GetRandomNumber(height - 2) + 1;
	    }

	    MazeInts[a][b] = 3;
	  }

	  Maze = new byte[width][height];

	  for (a = 1; a < width - 1; a++)
	  {
	    for (b = 1; b < height - 1; b++)
	    {
	      Maze[a][b] = (byte)MazeInts[a][b];
	    }                 
	  }

	  MazeInts = null;
	}

	/**
	 * A wall at odd x is vertical between y-1 and y+1; at even x it is horizontal between x-1 and
	 * x+1.
	 */
	private void fillRegion(int x, int y)
	{
	  if (x % 2 == 1 && MazeInts[x][y - 1] != MazeInts[x][y + 1])
	  {
	    fillCells(x, y - 1, MazeInts[x][y - 1], MazeInts[x][y + 1]);
	    MazeInts[x][y] = MazeInts[x][y + 1];
	    return;
	  }
	  
	  if (x % 2 == 0 && MazeInts[x - 1][y] != MazeInts[x + 1][y])
	  {
	    fillCells(x - 1, y, MazeInts[x - 1][y], MazeInts[x + 1][y]);
	    MazeInts[x][y] = MazeInts[x + 1][y];
	  }           
	}

	/**
	 * Recursive flood fill that relabels region oldRegion as newRegion; large mazes can recurse
	 * deeply on the stack.
	 */
	private void fillCells(int x, int y, int oldRegion, int newRegion)
	{
	  if (MazeInts[x][y] == oldRegion)
	  {
	    MazeInts[x][y] = newRegion;

	    fillCells(x + 1, y, oldRegion, newRegion);
	    fillCells(x - 1, y, oldRegion, newRegion);
	    fillCells(x, y + 1, oldRegion, newRegion);
	    fillCells(x, y - 1, oldRegion, newRegion);
	  }
	}
}
