/*
 * Builds fifty random 17 by 17 mazes. It checks that the border cells are 0 and the odd-odd cells
 * are 3, then flood-fills from one open cell to show that every cell valued 2 or more is
 * connected.
 */
package AldeLia;

import static org.junit.Assert.*;

import org.junit.Test;

public class LegendsMazeTest
{
	@Test
	public void borderStaysSolidAndEveryOpenCellIsReachable()
	{
		LegendsMaze maze = new LegendsMaze();
		for (int run = 0; run < 50; run++) {
			maze.Create(17, 17);
			byte[][] m = maze.Maze;
			int open = 0, startX = -1, startY = -1;
			for (int x = 0; x < 17; x++) {
				for (int y = 0; y < 17; y++) {
					boolean border = x == 0 || y == 0 || x == 16 || y == 16;
					if (border || x % 2 == 1 && y % 2 == 1) {
						assertEquals(border ? 0 : 3, m[x][y]);
					}
					if (m[x][y] >= 2) {
						open++;
						startX = x;
						startY = y;
					}
				}
			}
			assertEquals(open, reachable(m, startX, startY, new boolean[17][17]));
		}
	}

	/**
	 * Recursive flood fill counting unvisited cells valued 2 or more. The all-zero border stops it
	 * before any index leaves the grid.
	 */
	private static int reachable(byte[][] m, int x, int y, boolean[][] seen)
	{
		if (m[x][y] < 2 || seen[x][y]) {
			return 0;
		}
		seen[x][y] = true;
		return 1 + reachable(m, x + 1, y, seen) + reachable(m, x - 1, y, seen) + reachable(m, x, y + 1, seen) + reachable(m, x, y - 1, seen);
	}
}
