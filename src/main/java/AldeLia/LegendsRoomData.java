/*
 * Describes one dungeon room: the wall type on each side, M3G transforms for the floor, ceiling,
 * each wall and an item, and the room's item, chest, creature, visited flag and save data. Each
 * setter copies the given transform into a new Transform through set, so later changes to the
 * caller's transform do not change the room.
 */
package AldeLia;

import javax.microedition.m3g.Transform;

public class LegendsRoomData
{
  public byte WallNorth = 0;
  public byte WallSouth = 0;
  public byte WallEast = 0;
  public byte WallWest = 0;
  public Transform FloorTransform = null;
  public Transform CeilingTransform = null;
  public Transform NorthWallTransform = null;
  public Transform SouthWallTransform = null;
  public Transform EastWallTransform = null;
  public Transform WestWallTransform = null;
  public Transform ItemTransform = null;
  public byte ItemType = 0;
  public boolean Visited = false;
  public CreatureObject Creature = null;
  public byte ChestType = 0;
  public int SaveRecordNumber = 0;
  public String SaveData;

  public void SetRoom(Transform trans)
  {
    // The floor and ceiling both get a copy of the same room transform.
    FloorTransform = new Transform();
    FloorTransform.set(trans);

    CeilingTransform = new Transform();
    CeilingTransform.set(trans);
  }

  public void SetNorthWall(int wallType, Transform trans)
  {
    // The int wall type is narrowed to a byte, so only its low eight bits are kept; the same holds
    // for the other walls and the item type.
    WallNorth = (byte)wallType;
    NorthWallTransform = new Transform();
    NorthWallTransform.set(trans);
  }

  public void SetSouthWall(int wallType, Transform trans)
  {
    WallSouth = (byte)wallType;
    SouthWallTransform = new Transform();
    SouthWallTransform.set(trans);
  }

  public void SetEastWall(int wallType, Transform trans)
  {
    WallEast = (byte)wallType;
    EastWallTransform = new Transform();
    EastWallTransform.set(trans);
  }

  public void SetWestWall(int wallType, Transform trans)
  {
    WallWest = (byte)wallType;
    WestWallTransform = new Transform();
    WestWallTransform.set(trans);
  }

  public void SetItem(int itemType, Transform trans)
  {
    ItemType = (byte)itemType;
    ItemTransform = new Transform();
    ItemTransform.set(trans);
  }

  /**
   * Adds the four wall bytes and reports true when the sum is positive. With non-negative wall
   * types, that means at least one wall is set.
   */
  public boolean HasWalls()
  {
    if (WallWest + WallEast + WallNorth + WallSouth > 0)
    {
      return true;
    }
    return false;
  }
}
