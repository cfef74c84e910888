/*
 * Builds, draws and saves one grid dungeon level with the M3G API. Create generates a maze and
 * turns its open cells into LegendsRoomData entries, each with precomputed floor, ceiling, wall
 * and item transforms. It then scatters monsters and containers and loads the two monster models.
 * CreateFromLoad allocates an empty grid that BuildRoomFromLoad refills one room at a time.
 * LoadContent loads the textures and item models that Draw needs, so it runs after either creation
 * path and before the first frame. Draw renders rooms around AtX, AtY chosen by CameraRotation,
 * and BuildSaveData and UpdateSaveData encode rooms as strings.
 */
package AldeLia;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

/**
 * Holds one level at a time. Each Create or CreateFromLoad discards the previous rooms and monster
 * meshes, while textures and item meshes stay until LoadContent or UnloadAll replaces them.
 */
public class LegendsLevel {

    
    /**
     * Identity transform copied into the scratch Transform before each placement, so every room,
     * wall and item starts from the same origin. Grid cell (x, y) maps to world position (x*10, 0,
     * y*10).
     */
    private Transform baseTransform = new Transform();
    /**
     * Shared by the floor, ceiling and wall appearance, and also assigned to meshes passed through
     * GetMesh when they already carry a polygon mode.
     */
    private Material material = new Material();
    /**
     * One Appearance serves every floor, ceiling and wall draw. drawRoom sets its texture just
     * before each render call, so the texture it holds at any moment belongs to whichever surface
     * was drawn last.
     */
    private Appearance appearance = new Appearance();
    private Texture2D floorTexture, ceilingTexture;
    /**
     * Indexed by wall value minus one. LoadContent fills indices 2 to 5, matching the wall values
     * 3 to 6 that level generation writes.
     */
    private Texture2D[] wallTextures = new Texture2D[6]; 
    private Group loadedGroup = null;
    /**
     * Indexed by room item type minus one: 0 is the chest, 1 the barrel and 2 the cheap chest.
     * LoadContent reallocates this array with three slots.
     */
    private Mesh[] itemMeshes = new Mesh[4];
    /**
     * Slot 0 holds the model for MonsterType1 and slot 1 the model for MonsterType2. Rooms refer
     * to them through item types 5 and 6.
     */
    private SkinnedMesh[] monsterMeshes = new SkinnedMesh[2];

    /**
     * Floors, ceilings and walls are single quads seen from either side, hence no culling. Loaded
     * meshes that have no polygon mode of their own also get this one.
     */
    private PolygonMode polygonMode = null;
    /**
     * Monster models keep back-face culling. GetMilkshapeSkinnedMesh assigns this mode only to
     * submesh appearances that lack a polygon mode.
     */
    private PolygonMode monsterPolygonMode = null;


    /**
     * Grid of rooms indexed [x][y]; a null entry is solid maze with nothing to draw. generateLevel
     * fills only indices 1 to mazeSize-2, and drawRoom draws only that range.
     */
    public LegendsRoomData[][] rooms;

    /**
     * Quad shared by floors and by all four wall sides. Walls reuse it with a rotated transform
     * instead of having geometry of their own.
     */
    private TriangleStripArray floorStrip = null;
    private VertexBuffer floorBuffer = null;

    /**
     * Same quad as the floor but raised to height TileSizeInt, and drawn with the ceiling texture.
     */
    private TriangleStripArray ceilingStrip = null;
    private VertexBuffer ceilingBuffer = null;

    public int AtX, AtY, NewAtX, NewAtY; //Drawn room position and the position to move to.

    /**
     * Room pitch in world units. The ceiling height uses TileSizeInt, while generateLevel and
     * BuildRoomFromLoad write the literal 10.0f and ±5 offsets.
     */
    public static final int TileSizeInt=10;
    public static final float TileSizeFloat=10.0f;
    
    //Level Building Vars
    public int CameraRotation = 0;
    /**
     * Indices into monsterFileNames and MonsterNames for the level's two monster kinds. Create
     * picks them, while CreateFromLoad reads whatever the caller has already stored here.
     */
    public int MonsterType1 = 0, MonsterType2 = 0;
    /**
     * Monster kind codes. They also index monsterFileNames and MonsterNames, whose six entries
     * line up with these values.
     */
    public static final int MONSTERTYPE_Spider = 0, MONSTERTYPE_Bat = 1, MONSTERTYPE_Orc = 2, MONSTERTYPE_Troll1 = 3, MONSTERTYPE_Troll2 = 4, MONSTERTYPE_Halk = 5 ;
    /**
     * Read only when a texture or mesh is loaded. Level 0 gives textures and item meshes
     * base-level nearest filtering, and any other value gives nearest mipmap selection with linear
     * filtering. Monster meshes get the finer filtering only at 2.
     */
    private int graphicsLevel = 0; //texture filtering quality
    /**
     * Dungeon and stage numbers of the current level. They decide chest levels, container counts,
     * exit placement and monster stats.
     */
    private int dungeon, stage;

    /**
     * When true, drawRoom shows items and monsters only in the room the player stands in.
     */
    public boolean InBattle = false;
    /**
     * Display names in MONSTERTYPE order; monsterFileNames gives the model file for the same
     * index.
     */
    public static final String MonsterNames[] = {"Spider","Bat","Orml","Rill","Ekimo","Umk"};
    private static final String monsterFileNames[] = {"spider","Bat","Orc1","Troll1","Troll2","Halk"};


    /**
     * The start cell comes from the caller. generateLevel picks OutX, OutY, and sets it to (0,0)
     * when the level has no exit door, in which case an exit chest is placed instead.
     */
    public int OutX = 0, OutY = 0, StartX = 0, StartY = 0; 

    public CompositingMode compositingMode = null;

    /**
     * Side length of the square maze and of the rooms grid, assigned from the creation arguments.
     */
    public byte mazeSize = 16;

    public LegendsMaze Maze = null;
    /**
     * lastTime is the start of the previous Draw in milliseconds. frameTime is the gap between
     * frames and is fed to monster animation ticks.
     */
    private long lastTime;
    private long frameTime;

    /**
     * Window of room offsets last used by Draw while the camera is turning. Lower bounds are
     * inclusive and upper bounds exclusive.
     */
    public int minXOffset = 0,  maxXOffset   = 0;
    public int minYOffset = 0,  maxYOffset   = 0;

    /**
     * Builds the render state shared by every level, so it runs once per instance; the floor and
     * ceiling quads depend on nothing level-specific.
     */
    public LegendsLevel() {

        polygonMode = new PolygonMode();
        polygonMode.setPerspectiveCorrectionEnable( true );
        polygonMode.setTwoSidedLightingEnable( true );
        polygonMode.setCulling( PolygonMode.CULL_NONE );
        polygonMode.setShading( PolygonMode.SHADE_SMOOTH );
	polygonMode.setWinding(PolygonMode.WINDING_CCW);

        monsterPolygonMode = new PolygonMode();
        monsterPolygonMode.setPerspectiveCorrectionEnable( true );
        monsterPolygonMode.setTwoSidedLightingEnable( true );
        monsterPolygonMode.setCulling( PolygonMode.CULL_BACK );
        monsterPolygonMode.setShading( PolygonMode.SHADE_SMOOTH );
	monsterPolygonMode.setWinding(PolygonMode.WINDING_CCW);

        // White ambient and diffuse colour leaves the texture colour to come through the
        // FUNC_MODULATE blend that each texture is given.
        material.setShininess ( 0 );
        material.setVertexColorTrackingEnable ( true );
        material.setColor ( Material.AMBIENT, 0xFFFFFFFF );
        material.setColor ( Material.DIFFUSE, 0xFFFFFFFF );
        material.setColor ( Material.EMISSIVE, 0x00000000 );
        material.setColor ( Material.SPECULAR, 0xFFFFFFFF );

        appearance.setPolygonMode ( polygonMode );
        appearance.setMaterial (material );

        compositingMode = new CompositingMode();

        // REPLACE blending writes fragments without mixing them with what is already in the colour
        // buffer.
        compositingMode.setBlending(CompositingMode.REPLACE);

        initFloor();
        initCeiling();
        
        AtX = 0; AtY = 0;

    }


    /**
     * Builds a 10 by 10 unit quad centred on the origin at height 0. drawRoom places it with
     * per-room floor and wall transforms.
     */
    private void initFloor()
    {

        short vFloorTextureCoordinates[] = null;
        byte vFloorBigCoordinates[] = null;
        byte vFloorBigNormals[] = null;

        // Byte positions at scale 1.0 put the corners at ±5, so one quad spans exactly one 10-unit
        // room.
        vFloorBigCoordinates = new byte[] {
            -5, 0, 5,
             5, 0, 5,
            -5, 0,-5,
             5, 0,-5
        };

        // Every normal points straight up along +Y; 127 is the largest positive byte value.
        vFloorBigNormals = new byte[] {
            0, 127, 0,  // Normal 1
            0, 127, 0,  // Normal 2
            0, 127, 0,  // Normal 3
            0, 127, 0   // Normal 4
        };

        // Texture coordinates run from 0 to 255 and are scaled by 1/255 in setTexCoords, so 255
        // becomes 1.0, the far edge of the image, and 0 stays 0.
        vFloorTextureCoordinates = new short[] {
           0,255, //Bot left
            255,255,  //Bot Right
            0,0, // Top Left
            255,0, // Top Right

        };

        VertexArray vFloorCoordinateArray = new VertexArray(vFloorBigCoordinates.length/3,3, 1);
        vFloorCoordinateArray.set(0, vFloorBigCoordinates.length/3, vFloorBigCoordinates);



        VertexArray vFloorNormalArray = new VertexArray(vFloorBigNormals.length/3,3, 1);
        vFloorNormalArray.set(0, vFloorBigNormals.length/3, vFloorBigNormals);

        VertexArray vFloorTextureCoordinateArray = new VertexArray(vFloorTextureCoordinates.length/2, 2, 2);
        vFloorTextureCoordinateArray.set(0, vFloorTextureCoordinates.length/2, vFloorTextureCoordinates);

        // One strip of four vertices in the order 0,1,2,3 forms two triangles, (0,1,2) and
        // (1,2,3), which together cover the quad.
        int[] vFloorStripLengths = {4};
        int[] vFloorIndices = {0,1,2,3};

        floorStrip = new TriangleStripArray(vFloorIndices, vFloorStripLengths);

        floorBuffer = new VertexBuffer();
        floorBuffer.setPositions(vFloorCoordinateArray, 1.0f, null);
        floorBuffer.setTexCoords(0, vFloorTextureCoordinateArray, 1.0f/255.0f, null);
        floorBuffer.setNormals(vFloorNormalArray);
        floorBuffer.setColors(null);

    }

    /**
     * Same quad as the floor, lifted to y = TileSizeInt (10), so floor and ceiling enclose a
     * 10-unit-high room. Its normals still point up; the CULL_NONE, two-sided-lit polygon mode
     * keeps it visible and lit from below.
     */
    private void initCeiling()
    {

        short vCeilingTextureCoordinates[] = null;
        byte vCeilingBigCoordinates[] = null;
        byte vCeilingBigNormals[] = null;

        vCeilingBigCoordinates = new byte[] {

            -5, TileSizeInt, 5,
             5, TileSizeInt, 5,
            -5, TileSizeInt,-5,
             5, TileSizeInt,-5
        };

        vCeilingBigNormals = new byte[] {
            0, 127, 0,  // Normal 1
            0, 127, 0,  // Normal 2
            0, 127, 0,  // Normal 3
            0, 127, 0   // Normal 4
        };

        vCeilingTextureCoordinates = new short[] {
           0,255, //Bot left
            255,255,  //Bot Right
            0,0, // Top Left
            255,0, // Top Right
            


        };

        VertexArray vCeilingCoordinateArray = new VertexArray(vCeilingBigCoordinates.length/3,3, 1);
        vCeilingCoordinateArray.set(0, vCeilingBigCoordinates.length/3, vCeilingBigCoordinates);



        VertexArray vCeilingNormalArray = new VertexArray(vCeilingBigNormals.length/3,3, 1);
        vCeilingNormalArray.set(0, vCeilingBigNormals.length/3, vCeilingBigNormals);

        VertexArray vCeilingTextureCoordinateArray = new VertexArray(vCeilingTextureCoordinates.length/2, 2, 2);
        vCeilingTextureCoordinateArray.set(0, vCeilingTextureCoordinates.length/2, vCeilingTextureCoordinates);


        int[] vCeilingStripLengths = {4};
        int[] vCeilingIndices = {0,1,2,3};

        ceilingStrip = new TriangleStripArray(vCeilingIndices, vCeilingStripLengths);

        ceilingBuffer = new VertexBuffer();
        ceilingBuffer.setPositions(vCeilingCoordinateArray, 1.0f, null);
        ceilingBuffer.setTexCoords(0, vCeilingTextureCoordinateArray, 1.0f/255.0f, null);
        ceilingBuffer.setNormals(vCeilingNormalArray);
        ceilingBuffer.setColors(null);





    }

    /**
     * Generates a new level, and the order of steps matters. The maze must exist before monster
     * types are drawn from it and before generateLevel reads it, and Maze is dropped only after
     * generation. The start cell lies on the top or bottom maze edge, and generateLevel treats
     * startY == 0 as the top edge and any other value as the bottom.
     */
    public void Create(byte pMazeSize, int pDungeon, int pStage, int pStartX, int pStartY) {
        UnloadForNewLevel(); //just in case.
        System.gc();

        dungeon = pDungeon;
        stage = pStage;
        mazeSize = pMazeSize;
        Maze = new LegendsMaze();
        Maze.Create(mazeSize, mazeSize);
        InBattle = false;

        // Stage 0 always uses spider and bat. Otherwise two kinds are drawn from index 1 upward,
        // and the loop redraws the second until it differs from the first.
        if(stage==0) { MonsterType1=0; MonsterType2=1; }
	else {
          MonsterType1 = Maze.GetRandomNumber(5) + 1;
          MonsterType2 = MonsterType1;
          while(MonsterType2 == MonsterType1)
            MonsterType2 = Maze.GetRandomNumber(5) + 1;
        }
        // Releasing the old grid and collecting before allocating lets its memory be reclaimed
        // first.
        rooms=null;
        System.gc();
        rooms = new LegendsRoomData[mazeSize][mazeSize];

        StartY = pStartY;
        StartX = pStartX;


        generateLevel(StartX, StartY, dungeon, stage);
        // The maze is needed only during generation; afterwards the rooms grid alone describes the
        // level.
        Maze=null;
        System.gc();

        monsterMeshes = new SkinnedMesh[2];

        // Each model file is loaded and its first skinned mesh is kept. Overwriting loadedGroup
        // then releases the rest of the loaded World.
        loadedGroup = LoadObject(monsterFileNames[MonsterType1]);
        monsterMeshes[0] = GetMilkshapeSkinnedMesh( (World) loadedGroup, monsterFileNames[MonsterType1]);
        loadedGroup = LoadObject(monsterFileNames[MonsterType2]); 
        monsterMeshes[1] = GetMilkshapeSkinnedMesh( (World) loadedGroup, monsterFileNames[MonsterType2]);

        loadedGroup = null;
        System.gc();
        lastTime = System.currentTimeMillis();

    }

    /**
     * Prepares an empty level for restoring a save, without generating a maze or any rooms. The
     * caller has to set MonsterType1 and MonsterType2 first, because they pick the models loaded
     * here, and then fill rooms with BuildRoomFromLoad. OutX, OutY, StartX and StartY keep their
     * previous values.
     */
    public void CreateFromLoad(byte pMazeSize, int pDungeon, int pStage) {
        UnloadForNewLevel(); //just in case.
        System.gc();

        dungeon = pDungeon;
        stage = pStage;
        mazeSize = pMazeSize;

        InBattle = false;
        
        rooms=null;
        System.gc();
        rooms = new LegendsRoomData[mazeSize][mazeSize];

        monsterMeshes = new SkinnedMesh[2];

        loadedGroup = LoadObject(monsterFileNames[MonsterType1]);
        monsterMeshes[0] = GetMilkshapeSkinnedMesh( (World) loadedGroup, monsterFileNames[MonsterType1]);
        loadedGroup = LoadObject(monsterFileNames[MonsterType2]); 
        monsterMeshes[1] = GetMilkshapeSkinnedMesh( (World) loadedGroup, monsterFileNames[MonsterType2]);

        loadedGroup = null;
        System.gc();
        lastTime = System.currentTimeMillis();

    }

    /**
     * Loads textures and item models that depend on dungeon and stage, so it must follow Create or
     * CreateFromLoad, which set those, and must precede Draw. Each call replaces wallTextures and
     * itemMeshes with fresh arrays.
     */
    public void LoadContent()
    {
        System.gc();
        wallTextures = new Texture2D[6];
        itemMeshes = new Mesh[3];

        floorTexture = loadTexture("Floor2");
        // Scale 5 with repeat wrapping tiles the floor image five times in each direction across
        // one room. Only the floor texture is scaled.
        floorTexture.setScale(5.0f,5.0f,5.0f);  //floor only
        ceilingTexture = loadTexture("Ceiling2");


        wallTextures[2] = loadTexture("WallDoor");
        wallTextures[3] = loadTexture("Wall3");
        wallTextures[4] = loadTexture("Wall4");
        wallTextures[5] = loadTexture("Wall5");

        // chestLevel picks the chest model using the same table as generateLevel. Dungeon 1 takes
        // the stage directly, and dungeons 2 to 4 step up at stage thresholds. For example,
        // dungeon 3 stage 5 falls in 3..6 and gives 1, dungeon 4 stage 20 gives 2, and an unlisted
        // dungeon stays 0.
        int chestLevel = 0;

        if(this.dungeon == 1) chestLevel = this.stage;
        if(this.dungeon == 2) {
            if(this.stage >= 2 && this.stage <= 3) chestLevel = 1;
            if(this.stage >= 4)chestLevel = 2;
        }
        if(this.dungeon == 3) {
            if(this.stage >= 3 && this.stage <= 6) chestLevel = 1;
            if(this.stage >= 7)chestLevel = 2;
        }
         if(this.dungeon == 4) {
            if(this.stage >= 8 && this.stage <= 16) chestLevel = 1;
            if(this.stage >= 17)chestLevel = 2;
        }

        // Levels 0 and 1 both load Chest1, and only level 2 and above switch to ChestLarge. The
        // model loaded here becomes itemMeshes[0], which is drawn for item type 1.
        if (chestLevel==0)
                    loadedGroup = LoadObject("Chest1");
                    else if (chestLevel==1)
                    loadedGroup = LoadObject("Chest1");
                    else loadedGroup = LoadObject("ChestLarge");
        itemMeshes[0] = GetMilkshapeMesh( (World) loadedGroup, "Chest1");

        loadedGroup = LoadObject("Barrel");
        itemMeshes[1] = GetMilkshapeMesh( (World) loadedGroup, "Barrel");

        loadedGroup = LoadObject("CheapChest");
        itemMeshes[2] = GetMilkshapeMesh( (World) loadedGroup, "CheapChest");

        System.gc();

    }

    /**
     * Reads a PNG resource from the resource root as an RGB image, so any alpha channel is
     * dropped. On an IOException it prints the stack trace and returns null.
     */
    private Texture2D loadTexture(String filename)
    {
        Texture2D texture = null;
        try
        {
            Image texImg = Image.createImage("/" + filename + ".png");
            Image2D img2D = new Image2D(Image2D.RGB, texImg);
            texture = new Texture2D(img2D);
            texture.setBlending(Texture2D.FUNC_MODULATE);
            // Repeat wrapping is what lets the scaled floor texture tile across the quad.
            texture.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);

            // Level 0 samples only the base image, with nearest filtering. Other levels choose the
            // nearest mipmap level and filter linearly within it.
            if(graphicsLevel==0)texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
                else texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_LINEAR);

        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return texture;
    }
     /**
      * Loads an .m3g resource and returns the first World among its root objects. It returns null
      * if the file cannot be read or holds no World, and callers cast the Group result back to
      * World.
      */
     public Group LoadObject(String pFileName)
    {
        World world = null;

        try
        {

            Object3D[] objects = Loader.load("/" + pFileName + ".m3g");
            int i = 0;
            while(i < objects.length && !(objects[i] instanceof World)) { i++; }
            if(i < objects.length)
                world = (World) objects[i]; 
        } 
        catch (IOException ioe) 
        {
            ioe.printStackTrace();
        }

        return world;
    }


    /**
     * Finds an object by M3G user ID with Group.find and casts it to Mesh. If the first appearance
     * has a polygon mode, it adjusts that mode and installs the shared white material; otherwise
     * it installs the shared polygon mode and keeps the mesh's own material.
     */
    public Mesh GetMesh(Group pGroup, int pIndex)
    {

        Mesh mesh = null;

        mesh = (Mesh) pGroup.find(pIndex);



        if(mesh != null)
        {
            if(mesh.getAppearance(0) != null)
            {
            if(mesh.getAppearance(0).getPolygonMode() != null)
            {
                mesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(true);
                mesh.getAppearance(0).getPolygonMode().setLocalCameraLightingEnable(false);
                mesh.getAppearance(0).getPolygonMode().setTwoSidedLightingEnable(false);

                mesh.getAppearance(0).setMaterial(material);



            }
            else
            {
                mesh.getAppearance(0).setPolygonMode(polygonMode);
            }
            }


        }


        return mesh ;

    }

    /**
     * Returns the first direct Mesh child of the given World, chosen by child position, or null if
     * the World is null or has no Mesh child. Only appearance 0 is prepared: its compositing mode
     * is cleared and its first texture gets modulate blending and filtering chosen by
     * graphicsLevel. It also gets perspective correction, or the shared polygon mode if it has
     * none.
     */
    public Mesh GetMilkshapeMesh(World pGroup, String pMeshName)
    {
        Mesh milkshapeMesh = null;

        if(pGroup==null) return null;
        // Use the first mesh found among the scene root's children.
        for(int i =0 ; i < pGroup.getChildCount(); i++)
        {
            Node obj = pGroup.getChild(i);
            if(obj != null)
            {
                // SkinnedMesh extends Mesh, so a skinned child that comes earlier in the list
                // would be picked here too.
                if(obj instanceof Mesh)
                    {
                    milkshapeMesh = (Mesh) obj;
                    break;
                    }
            }
        }

        if((milkshapeMesh!=null) && (milkshapeMesh.getAppearance(0) != null))
        {
            // A null compositing mode makes M3G fall back to its default compositing settings for
            // this mesh.
            milkshapeMesh.getAppearance(0).setCompositingMode(null);
            if(milkshapeMesh.getAppearance(0).getTexture(0) != null )
            {
                milkshapeMesh.getAppearance(0).getTexture(0).setBlending(Texture2D.FUNC_MODULATE);
                
                if(graphicsLevel==0)milkshapeMesh.getAppearance(0).getTexture(0).setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
                else milkshapeMesh.getAppearance(0).getTexture(0).setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_LINEAR);
            }

            if(milkshapeMesh.getAppearance(0).getPolygonMode() != null)
            {
                milkshapeMesh.getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(true);
            }
            else
            {
                milkshapeMesh.getAppearance(0).setPolygonMode(polygonMode);
            }
        }




        return milkshapeMesh;
    }

    /**
     * Returns the first direct SkinnedMesh child of the World and prepares its submesh appearances
     * for rendering. The World must be non-null, since getChildCount is called on it directly.
     * Every appearance visited is expected to carry a texture in unit 0.
     */
    public SkinnedMesh GetMilkshapeSkinnedMesh(World pGroup, String pMeshName)
    {
        SkinnedMesh milkshapeMesh = null;

        // Use the first skinned mesh found among the scene root's children.
        for(int i =0 ; i < pGroup.getChildCount(); i++)
        {
            Node obj = pGroup.getChild(i);
            if(obj != null)
            {
                if(obj instanceof SkinnedMesh)
                    {
                    milkshapeMesh = (SkinnedMesh) obj;
                    break;
                    }
            }

        }

        int meshI = 0;
        if(milkshapeMesh!=null)
        {
            // Stops at the first submesh without an appearance.
            while(meshI < milkshapeMesh.getSubmeshCount() && milkshapeMesh.getAppearance(meshI) != null)
            {
                milkshapeMesh.getAppearance(meshI).getTexture(0).setBlending(Texture2D.FUNC_MODULATE); 
                
                // Monsters get the finer filtering only at graphicsLevel 2. Textures and item
                // meshes get it at any level other than 0.
                if(graphicsLevel!=2)milkshapeMesh.getAppearance(meshI).getTexture(0).setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
                else milkshapeMesh.getAppearance(meshI).getTexture(0).setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_LINEAR);

                if(milkshapeMesh.getAppearance(meshI).getPolygonMode() != null)
                {
                    milkshapeMesh.getAppearance(meshI).getPolygonMode().setPerspectiveCorrectionEnable(true);
                }
                else
                {
                    // Appearances without a polygon mode get the back-face-culling mode kept for
                    // monsters.
                    milkshapeMesh.getAppearance(meshI).setPolygonMode(monsterPolygonMode);
                }
                meshI++;
            }
        }




        return milkshapeMesh;
    }

    /**
     * Renders the rooms around the player's room, synchronized on this object so the room position
     * and frame timing are updated together. NewAtX, NewAtY is copied into AtX, AtY at the start
     * of each frame, so a move requested between frames shows on the next one. For the four exact
     * headings, the current room must exist, because its wall is read before the rooms ahead are
     * drawn.
     */
    public void Draw(Graphics3D graphics)
    {
        synchronized (this) {
            // frameTime is the time since the previous Draw and drives each visible monster's
            // animation tick. The first frame after Create measures from the end of loading.
            frameTime = System.currentTimeMillis() - lastTime;

            lastTime = System.currentTimeMillis();

            AtX = NewAtX;
            AtY = NewAtY;

            {

                // Heading 0 or 360 looks toward smaller y. If the current room has no north wall,
                // two rows ahead are drawn, three rooms wide; at (5,7) that means y = 6 and 5 with
                // x = 4 to 6. With a north wall, only the current room is drawn.
                if ((CameraRotation == 0) || (CameraRotation == 360)) {
                    drawRoom(graphics, AtX, AtY); // self
                    if (rooms[AtX][AtY].WallNorth == 0) {
                        drawRoom(graphics, AtX, AtY - 1);
                        drawRoom(graphics, AtX - 1, AtY - 1);
                        drawRoom(graphics, AtX + 1, AtY - 1);

                        drawRoom(graphics, AtX, AtY - 2); 
                        drawRoom(graphics, AtX - 1, AtY - 2);
                        drawRoom(graphics, AtX + 1, AtY - 2);

                    }
                } else if (CameraRotation == 180) {
                    // Heading 180 mirrors the case above toward larger y, and is gated on the
                    // south wall.
                    drawRoom(graphics, AtX, AtY); // self
                    if (rooms[AtX][AtY].WallSouth == 0) {
                        drawRoom(graphics, AtX, AtY + 1);
                        drawRoom(graphics, AtX - 1, AtY + 1);
                        drawRoom(graphics, AtX + 1, AtY + 1);

                        drawRoom(graphics, AtX, AtY + 2);
                        drawRoom(graphics, AtX - 1, AtY + 2);
                        drawRoom(graphics, AtX + 1, AtY + 2);

                    }
                } else if (CameraRotation == 270) {
                    // Heading 270 looks toward larger x and is gated on WallWest, which
                    // generateLevel puts on the +x side of a room.
                    drawRoom(graphics, AtX, AtY); // self
                    if (rooms[AtX][AtY].WallWest == 0) {
                        drawRoom(graphics, AtX + 1, AtY);
                        drawRoom(graphics, AtX + 1, AtY + 1);
                        drawRoom(graphics, AtX + 1, AtY - 1);

                        drawRoom(graphics, AtX + 2, AtY);
                        drawRoom(graphics, AtX + 2, AtY + 1);
                        drawRoom(graphics, AtX + 2, AtY - 1);

                    }
                }
                else if (CameraRotation == 90) {
                    // Heading 90 looks toward smaller x and is gated on WallEast, which sits on
                    // the -x side of a room.
                    drawRoom(graphics, AtX, AtY); // self
                    if (rooms[AtX][AtY].WallEast == 0) {
                        drawRoom(graphics, AtX - 1, AtY);
                        drawRoom(graphics, AtX - 1, AtY + 1);
                        drawRoom(graphics, AtX - 1, AtY - 1);

                        drawRoom(graphics, AtX - 2, AtY);
                        drawRoom(graphics, AtX - 2, AtY + 1);
                        drawRoom(graphics, AtX - 2, AtY - 1);

                    }
                }
                // camera mid-turn: draw the surrounding area
                else {
                    // Any other angle is a turn in progress, and every room in a window shifted
                    // toward the faced side is drawn without any wall check. At 45 degrees, y
                    // spans AtY-3 to AtY+1 and x spans AtX-3 to AtX+1. At 200 degrees, both axes
                    // span At-2 to At+3.
                    if (CameraRotation > 90 && CameraRotation <= 270) {
                        minYOffset = -2;
                        maxYOffset = 4;
                    } else {
                        minYOffset = -3;
                        maxYOffset = 2;
                    }

                    if (CameraRotation >= 0 && CameraRotation < 180) {
                        minXOffset = -3;
                        maxXOffset = 2;
                    } else {
                        minXOffset = -2;
                        maxXOffset = 4;
                    }

                    for (int x = AtX + minXOffset; x < AtX + maxXOffset; x++) {
                        // Only x is checked against the grid here. drawRoom rejects out-of-range y
                        // values and the outer ring.
                        if (x < 0 || x >= mazeSize) {
                            continue;
                        }
                        for (int y = AtY + minYOffset; y < AtY + maxYOffset; y++) {
                            drawRoom(graphics, x, y);
                        }
                    }
                }

            }

        }

    }

    /**
     * Draws one room: the ceiling, the floor, any walls, then its item or monster. Cells on the
     * outer ring or outside the grid, and null rooms, are skipped, which lets Draw ask for
     * neighbours past the edge without checking indices itself.
     */
    private void drawRoom(Graphics3D graphics, int x, int y)
    {

        if((x<1) || (x > mazeSize-2)) return;
        if((y<1) || (y > mazeSize-2)) return;
        if(rooms[x][y]==null) return;

        
        // The shared appearance is retextured right before each render call, because render uses
        // the appearance as it stands at that moment.
        appearance.setTexture(0,ceilingTexture);
        graphics.render(ceilingBuffer, ceilingStrip, appearance, rooms[x][y].CeilingTransform);
        appearance.setTexture(0,floorTexture);
        graphics.render(floorBuffer, floorStrip, appearance, rooms[x][y].FloorTransform);

        //walls

        if(rooms[x][y].WallNorth > 0 )
        {
            // A wall value w is drawn with wallTextures[w-1], so value 3 uses WallDoor and values
            // 4 to 6 use Wall3 to Wall5. Every wall reuses the floor quad, stood upright by the
            // room's wall transform.
            appearance.setTexture(0,wallTextures[rooms[x][y].WallNorth-1]);
            graphics.render(floorBuffer, floorStrip, appearance, rooms[x][y].NorthWallTransform);
        }
        if(rooms[x][y].WallSouth > 0 )
        {
            appearance.setTexture(0,wallTextures[rooms[x][y].WallSouth-1]);
            graphics.render(floorBuffer, floorStrip, appearance, rooms[x][y].SouthWallTransform);
        }

        if(rooms[x][y].WallEast > 0 )
        {
            appearance.setTexture(0,wallTextures[rooms[x][y].WallEast-1]);
            graphics.render(floorBuffer, floorStrip, appearance, rooms[x][y].EastWallTransform);
        }

        if(rooms[x][y].WallWest > 0 )
        {
            appearance.setTexture(0,wallTextures[rooms[x][y].WallWest-1]);
            graphics.render(floorBuffer, floorStrip, appearance, rooms[x][y].WestWallTransform);
        }

        // In battle, only the player's room shows its item or monster; outside battle, every drawn
        // room shows its item. Item types outside 1 to 6 draw nothing.
        if((!this.InBattle) || (x==AtX && y==AtY))
        if(rooms[x][y].ItemType > 0 && rooms[x][y].ItemType < 7 )
        {
            // item types 5 and 6 are monsters
            if(rooms[x][y].ItemType==5 || rooms[x][y].ItemType==6)
            {
                // Types 5 and 6 select monster slot 0 or 1. The shared skinned mesh is posed with
                // this creature's animation time just before rendering, so rooms holding the same
                // kind each get their own pose. The return ends the room, since a room holds one
                // item.
                rooms[x][y].Creature.TickAnimation(frameTime);
                monsterMeshes[ rooms[x][y].ItemType -5].animate((int) rooms[x][y].Creature.GetAnimationTime());
                graphics.render(monsterMeshes[ rooms[x][y].ItemType -5], rooms[x][y].ItemTransform);
                return;
            }

            // Types 1 to 3 draw itemMeshes[type-1] with the mesh's own vertex buffer, first index
            // buffer and first appearance, not the shared room appearance.
            if( itemMeshes[rooms[x][y].ItemType-1] != null )
            {
                graphics.render( itemMeshes[rooms[x][y].ItemType-1].getVertexBuffer(), itemMeshes[rooms[x][y].ItemType-1].getIndexBuffer(0),
                    itemMeshes[rooms[x][y].ItemType-1].getAppearance(0), rooms[x][y].ItemTransform);
            }
        }
    }

    /**
     * Turns maze cells into rooms and populates them. The scratch Transform is reset from
     * baseTransform before every placement, because postTranslate and postRotate add to whatever
     * it already holds. Each placement loop keeps drawing random cells until one passes its
     * checks, so enough free rooms must exist.
     */
    private void generateLevel(int startX, int startY, int dungeon, int stage)
    {

        Transform trans = new Transform();

        // The exit goes on the edge opposite the start, in a random column: a start on row 0 puts
        // it on the last row, and any other start puts it on row 0. For the four listed dungeon
        // and stage pairs, the exit is (0,0), meaning no exit door.
        OutY = 0;
        if(startY==0) OutY=mazeSize-1;
        OutX = 1 + Maze.GetRandomNumber(mazeSize-2);
        if(dungeon==1 && stage==2) { OutX=0; OutY=0; } 
        else if(dungeon==2 && stage==5) { OutX=0; OutY=0; }
        else if(dungeon==3 && stage==9) { OutX=0; OutY=0;}
        else if(dungeon==4 && stage==24) { OutX=0; OutY=0;}


        // Forces the two cells inward from the entrance to value 3, so the entrance opens onto at
        // least two rooms in a line. Start (6,0) marks (6,1) and (6,2), and start (6,15) marks
        // (6,14) and (6,13).
        if(startY==0){ Maze.Maze[startX][1]=3; Maze.Maze[startX][2]=3; }
        else  { Maze.Maze[startX][startY-1]=3; Maze.Maze[startX][startY-2]=3; }

        // The exit gets the same two-cell opening, which is skipped when there is no exit door.
        if(OutX != 0 || OutY != 0)
        {
        if(OutY==0){ Maze.Maze[OutX][1]=3; Maze.Maze[OutX][2]=3; }
        else  { Maze.Maze[OutX][OutY-1]=3; Maze.Maze[OutX][OutY-2]=3; }
        }


        for(int x=1;x<mazeSize-1;x++) {

            for(int y=1;y<mazeSize-1;y++) {

                // Only cells with a value of 2 or more become rooms; lower values stay solid.
                if(Maze.Maze[x][y]<2) { rooms[x][y]=null; continue;}

                rooms[x][y] = new LegendsRoomData();
                // The room's floor and ceiling are centred on (x*10, 0, y*10), and SetRoom
                // receives the transform for that spot.
                trans.set(baseTransform);
                trans.postTranslate(x*10.0f ,0, y*10.0f);
                rooms[x][y].SetRoom(trans);

                rooms[x][y].ItemType=0;

                        // North wall transform: moved to mid-height 5 on the y*10-5 edge, then
                        // turned 180 degrees about Y and 90 degrees about X so the flat quad
                        // stands upright along that edge.
                        trans.set(baseTransform);
                        trans.postTranslate(x*10.0f ,5,y*10.0f-5.0f);

                        trans.postRotate(180.0f, 0.0f, 1.0f, 0.0f);

                        trans.postRotate(90.0f, 1.0f, 0.0f, 0.0f);

                    // Rooms on row 1 always get a north wall, since the outer ring holds no rooms.
                    // It is a door (value 3) where the start or exit sits on row 0 in this column,
                    // and a random plain wall otherwise. Inner rooms get a north wall only when
                    // the cell to the north is solid.
                    if(y<=1) { /* north wall if at end have an exit. */
                        if( (x == startX && startY==0) || (x==OutX && OutY==0)) rooms[x][y].SetNorthWall(3, trans);
                        else rooms[x][y].SetNorthWall(4 + Maze.GetRandomNumber(3), trans);

                    }
                    else { if(Maze.Maze[x][y-1]<2) rooms[x][y].SetNorthWall(4 + Maze.GetRandomNumber(3), trans); }


                        // The south wall sits on the y*10+5 edge. On the last room row, it becomes
                        // a door where the start or exit lies on the bottom edge in this column.
                        trans.set(baseTransform);
                        trans.postTranslate(x*10.0f ,5,y*10.0f+5.0f);

                        trans.postRotate(90.0f, 1.0f, 0.0f, 0.0f);

                    if(y>=mazeSize-2) { /* south wall if at end have an exit. */
                        if( (x == startX && startY==mazeSize-1) || (x==OutX && OutY==mazeSize-1)) rooms[x][y].SetSouthWall(3, trans);
                        else rooms[x][y].SetSouthWall(4 + Maze.GetRandomNumber(3), trans);
                    }
                    else { if(Maze.Maze[x][y+1]<2) rooms[x][y].SetSouthWall(4 + Maze.GetRandomNumber(3), trans); }

                        // The wall called east sits on the -x edge (x*10-5) and is checked against
                        // cell x-1. The west wall uses the +x edge and cell x+1, and
                        // BuildRoomFromLoad and Draw use the same naming.
                        trans.set(baseTransform);
                        trans.postTranslate(x*10.0f-5.0f ,5,y*10.0f);

                        trans.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
                        trans.postRotate(-90.0f, 0.0f, 0.0f, 1.0f);

                    if(x<=1) rooms[x][y].SetEastWall(4 + Maze.GetRandomNumber(3), trans);
                    else { if(Maze.Maze[x-1][y]<2) rooms[x][y].SetEastWall(4 + Maze.GetRandomNumber(3), trans); }


                        trans.set(baseTransform);
                        trans.postTranslate(x*10.0f+5.0f ,5,y*10.0f);

                        trans.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
                        trans.postRotate(90.0f, 0.0f, 0.0f, 1.0f);

                    if(x>=mazeSize-2) rooms[x][y].SetWestWall(4 + Maze.GetRandomNumber(3), trans);
                    else { if(Maze.Maze[x+1][y]<2) rooms[x][y].SetWestWall(4 + Maze.GetRandomNumber(3), trans); }
                }
        }


        //Spawn 20 monsters.
        

        for(int i= 0; i < 20; i++)
        {
            // Monster cells must be rooms without a creature. The two cells directly north and
            // south of the start in its column are also excluded.
            int iRndX = 0;
            int iRndY = 0;

            boolean spotOpen = false;
            while(spotOpen == false)
            {
                iRndX = Maze.GetRandomNumber(mazeSize-3)+1;
                iRndY = Maze.GetRandomNumber(mazeSize-3)+1;

                if(rooms[iRndX][iRndY]==null) continue;
                if(rooms[iRndX][iRndY].Creature != null) continue;
                if(iRndX==startX && (iRndY==(startY-1) || iRndY == (startY+1))) continue;

                spotOpen=true;
            }

                trans.set(baseTransform);

                trans.postTranslate(iRndX*10.0f ,0,iRndY*10.0f);

                // A draw below 50 places MonsterType1 as item type 5; any other draw places
                // MonsterType2 as item type 6.
                if(Maze.GetRandomNumber(100)<50)
                    spawnCreature(MonsterType1, 0, trans, iRndX, iRndY);
                else
                    spawnCreature(MonsterType2, 1, trans, iRndX, iRndY);

        }


        // Every container placement below requires a room with no creature and no item yet.
        int iChestX = 0;
        int iChestY = 0;

        //Place a decent chest.
        boolean spotOpen = false;
        while(spotOpen == false) {
            iChestX = Maze.GetRandomNumber(mazeSize-3)+1;
            iChestY = Maze.GetRandomNumber(mazeSize-3)+1;

            if(rooms[iChestX][iChestY]==null) continue;
            if(rooms[iChestX][iChestY].Creature != null) continue;
            if(rooms[iChestX][iChestY].ItemType != 0) continue;

            spotOpen=true;
        }

            trans.set(baseTransform);
            trans.postTranslate(iChestX*10.0f ,0,iChestY*10.0f);
            trans.postRotate(Maze.GetRandomNumber(360), 0.0f, 1.0f, 0.0f);

            // Item type 1 with chest type 8 marks the level's single main chest.
            rooms[iChestX][iChestY].SetItem(1, trans);
            rooms[iChestX][iChestY].ChestType=8;

            // The cheap chest count falls with the dungeon: 3 in dungeon 1, 2 in dungeons 2 and 3,
            // and 1 in dungeon 4. These chests use item type 3 and chest type 1.
            int iCheapChests = 3;
            if(dungeon > 1) iCheapChests = 2;
            if(dungeon == 4) iCheapChests = 1;

            for(int iChest = 0; iChest < iCheapChests; iChest++)
            {
                spotOpen = false;
                while(spotOpen == false) {
                    iChestX = Maze.GetRandomNumber(mazeSize-3)+1;
                    iChestY = Maze.GetRandomNumber(mazeSize-3)+1;

                    if(rooms[iChestX][iChestY]==null) continue;
                    if(rooms[iChestX][iChestY].Creature != null) continue;
                    if(rooms[iChestX][iChestY].ItemType != 0) continue;

                    spotOpen=true;
                }

                trans.set(baseTransform);
                trans.postTranslate(iChestX*10.0f ,0,iChestY*10.0f);
                trans.postRotate(Maze.GetRandomNumber(360), 0.0f, 1.0f, 0.0f);

                rooms[iChestX][iChestY].SetItem(3, trans); //cheap chest.
                rooms[iChestX][iChestY].ChestType=1; //Loot 1 Cheap

            }

            // A second batch of cheap chests, two per level or one in dungeon 4, marked with chest
            // type 2.
            iCheapChests = 2;
            if(dungeon == 4) iCheapChests = 1;

            for(int iChest = 0; iChest < iCheapChests; iChest++)
            {
                spotOpen = false;
                while(spotOpen == false) {
                    iChestX = Maze.GetRandomNumber(mazeSize-3)+1;
                    iChestY = Maze.GetRandomNumber(mazeSize-3)+1;

                    if(rooms[iChestX][iChestY]==null) continue;
                    if(rooms[iChestX][iChestY].Creature != null) continue;
                    if(rooms[iChestX][iChestY].ItemType != 0) continue;

                    spotOpen=true;
                }

                trans.set(baseTransform);
                trans.postTranslate(iChestX*10.0f ,0,iChestY*10.0f);
                trans.postRotate(Maze.GetRandomNumber(360), 0.0f, 1.0f, 0.0f);

                rooms[iChestX][iChestY].SetItem(3, trans); //cheap chest.
                rooms[iChestX][iChestY].ChestType=2; //Loot 2 Cheap/barrels

            }

            //barrels/Chest1s
            iCheapChests = 5 - dungeon;
            // Places 5 - dungeon more containers, from 4 in dungeon 1 down to 1 in dungeon 4.
            // Their type follows the same chestLevel table as LoadContent. Level 0 turns them into
            // cheap chests (item 3, chest 9), level 1 gives chest type 5 and level 2 gives chest
            // type 6, both keeping item type 1.
            for(int iChest = 0; iChest < iCheapChests; iChest++)
            {
                spotOpen = false;
                while(spotOpen == false) {
                    iChestX = Maze.GetRandomNumber(mazeSize-3)+1;
                    iChestY = Maze.GetRandomNumber(mazeSize-3)+1;

                    if(rooms[iChestX][iChestY]==null) continue;
                    if(rooms[iChestX][iChestY].Creature != null) continue;
                    if(rooms[iChestX][iChestY].ItemType != 0) continue;

                    spotOpen=true;
                }

                trans.set(baseTransform);
                trans.postTranslate(iChestX*10.0f ,0,iChestY*10.0f);
                trans.postRotate(Maze.GetRandomNumber(360), 0.0f, 1.0f, 0.0f);

                rooms[iChestX][iChestY].SetItem(1, trans);
                int chestLevel = 0;
		if(dungeon == 1) chestLevel = stage;
		if(dungeon == 2) {
		    if(stage >= 2 && stage <= 3) chestLevel = 1;
		    if(stage >= 4)chestLevel = 2;
		}
		if(dungeon == 3) {
		    if(stage >= 3 && stage <= 6) chestLevel = 1;
		    if(stage >= 7)chestLevel = 2;
		}
		 if(dungeon == 4) {
		    if(stage >= 8 && stage <= 16) chestLevel = 1;
		    if(stage >= 17)chestLevel = 2;
		}
                
                    if (chestLevel==0) {
                        rooms[iChestX][iChestY].ChestType = 9;  rooms[iChestX][iChestY].ItemType = 3;
                    }
		    else if (chestLevel==1) rooms[iChestX][iChestY].ChestType = 5;  //barrels
		    else {
                        rooms[iChestX][iChestY].ChestType = 6; //chests

                    }

            }

            //stairs down.

            if(OutX==0 && OutY==0)
            {

            // Runs only when OutX and OutY are both 0, so this chest replaces the missing exit
            // door.
            iChestX = 0;
            iChestY = iChestX;

            spotOpen = false;
            while(spotOpen == false) {
                iChestX = Maze.GetRandomNumber(mazeSize-3)+1;
                iChestY = Maze.GetRandomNumber(mazeSize-3)+1;

                if(rooms[iChestX][iChestY]==null) continue;
                if(rooms[iChestX][iChestY].Creature != null) continue;
                if(rooms[iChestX][iChestY].ItemType != 0) continue;

                spotOpen=true;
            }

                trans.set(baseTransform);
                trans.postTranslate(iChestX*10.0f ,0,iChestY*10.0f);
                trans.postRotate(Maze.GetRandomNumber(360), 0.0f, 1.0f, 0.0f);

                rooms[iChestX][iChestY].SetItem(1, trans);
                rooms[iChestX][iChestY].ChestType=7; //Dark chest - exit
            }
        
        //Place 20 wall decorations.
            for(int iDecor = 0; iDecor < 20; iDecor++) {
                // A decoration needs a free room with at least one wall. The room also must not
                // sit directly north or south of the start or the exit cell.
                spotOpen = false;
                while(spotOpen == false) {
                    iChestX = Maze.GetRandomNumber(mazeSize-3)+1;
                    iChestY = Maze.GetRandomNumber(mazeSize-3)+1;

                    if(rooms[iChestX][iChestY]==null) continue;
                    if(rooms[iChestX][iChestY].Creature != null) continue;
                    if(rooms[iChestX][iChestY].ItemType != 0) continue;
                    if(!rooms[iChestX][iChestY].HasWalls()) continue;
                    if(iChestX == startX && iChestY ==startY+1) continue;
                    if(iChestX == OutX && iChestY ==OutY+1) continue;
                    if(iChestX == startX && iChestY ==startY-1) continue;
                    if(iChestX == OutX && iChestY ==OutY-1) continue;
                    

                    spotOpen=true;
                }

                //Put on walls.
                byte placedWalls = 0;
                // Draws a side until it finds one with a wall, then places the item 2 units in
                // from that wall at a random point along it, in steps of 2. Room (3,4) with a
                // north wall gives z = 40-5+2 = 37 and x = 25 + 2r. No translation happens until a
                // wall is found, so retries add nothing to the transform.
                trans.set(baseTransform);
                int rndI = 0;
                while(placedWalls == 0) {

                    rndI = Maze.GetRandomNumber(4);

                     if(rndI == 0) {
                        if(rooms[iChestX][iChestY].WallNorth>0) {
                            placedWalls = 1;
                            trans.postTranslate(iChestX*10.0f - 5.0f + Maze.GetRandomNumber(5)*2.0f ,0,iChestY*10.0f - 5 + 2.0f);
                            
                        }
                        continue;
                    }

                    if(placedWalls == 0 && rndI== 1) {
                        if(rooms[iChestX][iChestY].WallSouth>0){
                            placedWalls = 1;
                            trans.postTranslate(iChestX*10.0f - 5.0f + Maze.GetRandomNumber(5)*2.0f ,0,iChestY*10.0f + 5 - 2.0f);
                           
                        }
                        continue;
                    }

                    if(placedWalls == 0 && rndI== 2) {
                        if(rooms[iChestX][iChestY].WallEast>0){
                            placedWalls = 1;
                            trans.postTranslate(iChestX*10.0f - 5 + 2.0f  ,0,iChestY*10.0f - 5 + Maze.GetRandomNumber(5)*2.0f);
                            
                        }
                        continue;
                    }

                    // Any draw other than 0, 1 or 2 tries the west side. No continue is needed,
                    // because the loop test ends the search once a wall is placed.
                    if(placedWalls == 0) {
                        if(rooms[iChestX][iChestY].WallWest>0){
                            placedWalls = 1;
                            trans.postTranslate(iChestX*10.0f + 5 -2.0f  ,0,iChestY*10.0f - 5 + Maze.GetRandomNumber(5)*2.0f);
                            
                        }
                    }

                }

                // After a random turn about Y, the decoration becomes item type 2, which drawRoom
                // renders with the barrel model.
                trans.postRotate(Maze.GetRandomNumber(360), 0.0f, 1.0f, 0.0f);
                rooms[iChestX][iChestY].SetItem(2, trans);
            }

    }//gen level

    /**
     * Creates the creature for room (x, y), sets its animation data and stats, and makes the
     * monster the room's item. The kind decides the animation numbers, and dungeon and stage
     * decide the stats; where several SetStats calls run, the last one wins. monsterSlot 0 or 1
     * becomes item type 5 or 6, which must match the slot holding that kind's model. The passed
     * transform is rotated in place.
     */
    private void spawnCreature(int monsterType, int monsterSlot, Transform transform, int x, int y) {
        //set animation set, stats etc.
        rooms[x][y].Creature = new CreatureObject();

        if(monsterType==MONSTERTYPE_Spider) {
            rooms[x][y].Creature.SetAnimations(1298,3645,4080,866,0,1230,4995, 1536);
            if(stage==0) rooms[x][y].Creature.SetStats(15,3);
        }
                else if(monsterType==MONSTERTYPE_Bat) {
                    rooms[x][y].Creature.SetAnimations(1372, 1248, 0, 0, 0, 1372, 2620, 1255);
                }
                else if(monsterType==MONSTERTYPE_Orc) {
                    rooms[x][y].Creature.SetAnimations(1413, 2441, 1413,
                                                2441, 0, 1353, 3854, 1354);
                }
                else if(monsterType==MONSTERTYPE_Troll1) {
                    rooms[x][y].Creature.SetAnimations(1337, 2534, 1337,
                                                    2534, 0, 1277, 3871, 2504);

                }
                 else if(monsterType==MONSTERTYPE_Troll2) {
                    rooms[x][y].Creature.SetAnimations(1326, 2470, 1326,
                                                    2470, 0, 1326, 3796, 2579);

                } 
                else if(monsterType==MONSTERTYPE_Halk) {
                    rooms[x][y].Creature.SetAnimations(1291, 1169, 1231,
                                                    1229, 0, 1230, 2461, 2205);

                }

        // Stats for the other kinds. In dungeon 4 stage 10, SetStats(15,4) runs first; 10 falls in
        // 8..16, so the result is (25 + 10/5, 7 + 2) = (27, 9). Stage 20 gives (40 + 4, 15 + 4) =
        // (44, 19), and the integer division means stage/5 steps up every five stages.
        if(monsterType != MONSTERTYPE_Spider && monsterType != MONSTERTYPE_Bat) {
            if(dungeon == 1) {
                if(stage == 0) rooms[x][y].Creature.SetStats(10,2);
                else if(stage == 1) rooms[x][y].Creature.SetStats(25,7);
                else rooms[x][y].Creature.SetStats(40,15);
            }
            if(dungeon == 2) {
                rooms[x][y].Creature.SetStats(15,5);
                if(stage >= 2 && stage <= 3) rooms[x][y].Creature.SetStats(25,10);
                if(stage >= 4)rooms[x][y].Creature.SetStats(40,20);
            }
            if(dungeon == 3) {
                rooms[x][y].Creature.SetStats(15,5);
                if(stage >= 3 && stage <= 6) rooms[x][y].Creature.SetStats(25,10);
                if(stage >= 7)rooms[x][y].Creature.SetStats(40,20);
            }
            if(dungeon == 4) {
                rooms[x][y].Creature.SetStats(15,4);
                if(stage >= 8 && stage <= 16) rooms[x][y].Creature.SetStats(25 + (stage/5) ,7 + (stage-8) );
                if(stage >= 17)rooms[x][y].Creature.SetStats(40 + (stage/5) , 15 + (stage-16));
            }
        }
        // Bats follow the same dungeon and stage steps with lower values; dungeon 4 stage 10 gives
        // (15 + 2, 4 + 2) = (17, 6).
        if(monsterType == MONSTERTYPE_Bat) {
            if(dungeon == 1) {
                if(stage == 0) rooms[x][y].Creature.SetStats(10,2);
                else if(stage == 1) rooms[x][y].Creature.SetStats(15,4);
                else rooms[x][y].Creature.SetStats(25,8);
            }
            if(dungeon == 2) {
                rooms[x][y].Creature.SetStats(10,2);
                if(stage >= 2 && stage <= 3) rooms[x][y].Creature.SetStats(15,4);
                if(stage >= 4)rooms[x][y].Creature.SetStats(25,8);
            }
            if(dungeon == 3) {
                rooms[x][y].Creature.SetStats(10,2);
                if(stage >= 3 && stage <= 6) rooms[x][y].Creature.SetStats(15,4);
                if(stage >= 7)rooms[x][y].Creature.SetStats(25,8);
            }
            if(dungeon == 4) {
                rooms[x][y].Creature.SetStats(10,2);
                if(stage >= 8 && stage <= 16) rooms[x][y].Creature.SetStats(15 + (stage/5) , 4 + (stage-8) );
                if(stage >= 17)rooms[x][y].Creature.SetStats(25 +(stage/5)  , 8 + (stage-16));
            }
        }


                // GetRandomNumber is static, as BuildRoomFromLoad calls it through the class, so
                // calling it through Maze still works while Maze is null during a load.
                transform.postRotate(Maze.GetRandomNumber(360), 0.0f, 1.0f, 0.0f);
                rooms[x][y].SetItem(5 + monsterSlot, transform);

                // drawRoom chooses the mesh from the item type, not from this field.
                rooms[x][y].Creature.monsterType = monsterType;

    }

    /**
     * Drops every level and content reference, textures and item meshes included, so LoadContent
     * and a creation call must run again before Draw. The quads, appearance and material built by
     * the constructor are kept.
     */
    public void UnloadAll()
    {
        ceilingTexture = null;

        floorTexture = null;

        wallTextures = null;
        monsterMeshes = null;

        itemMeshes = null;
        rooms = null;
        Maze = null;

    }

    /**
     * Releases only per-level data; textures and item meshes from LoadContent stay loaded.
     */
    public void UnloadForNewLevel()
    {
        monsterMeshes = null;
        rooms = null;
        Maze = null;
        System.gc();
    }

    /**
     * Only records the level. Textures and meshes already loaded keep their filtering, and the new
     * value applies to those loaded afterwards.
     */
    public void ChangeGraphicsLevel(int pGraphicsLevel, boolean pRefresh)
    {
        graphicsLevel = pGraphicsLevel;

    }




    /**
     * Rebuilds one saved room with the same transforms generateLevel computes. Walls are set first
     * because a type 2 item is placed against one of them. Random rotations and the decoration's
     * position are drawn anew, so they are not restored exactly. rooms must already be allocated
     * by CreateFromLoad, with MonsterType1 and MonsterType2 set.
     */
    public void BuildRoomFromLoad(int x, int y, int pNorthWall, int pSouthWall,
            int pEastWall, int pWestWall, int pItemType, int pChestType,
            boolean pVisited, int pMonsterHealth) {

        Transform trans = new Transform();
        rooms[x][y] = new LegendsRoomData();
        trans.set(baseTransform);
        trans.postTranslate(x * 10.0f, 0, y * 10.0f);
        rooms[x][y].SetRoom(trans);
        rooms[x][y].ItemType = 0;
        //north wall
        trans.set(baseTransform);
        trans.postTranslate(x * 10.0f, 5, y * 10.0f - 5.0f);

        trans.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
        trans.postRotate(90.0f, 1.0f, 0.0f, 0.0f);

        // Only positive wall values are stored; 0 leaves that side open.
        if (pNorthWall > 0) {
            rooms[x][y].SetNorthWall(pNorthWall, trans);
        }
        // South
        trans.set(baseTransform);
        trans.postTranslate(x * 10.0f, 5, y * 10.0f + 5.0f);

        trans.postRotate(90.0f, 1.0f, 0.0f, 0.0f);

        if (pSouthWall > 0) {
            rooms[x][y].SetSouthWall(pSouthWall, trans);
        }
        // east
        trans.set(baseTransform);
        trans.postTranslate(x * 10.0f - 5.0f, 5, y * 10.0f);

        trans.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        trans.postRotate(-90.0f, 0.0f, 0.0f, 1.0f);

        if (pEastWall > 0) {
            rooms[x][y].SetEastWall(pEastWall, trans);
        }
        // west
        trans.set(baseTransform);
        trans.postTranslate(x * 10.0f + 5.0f, 5, y * 10.0f);

        trans.postRotate(90.0f, 1.0f, 0.0f, 0.0f);
        trans.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
        if (pWestWall > 0) {
            rooms[x][y].SetWestWall(pWestWall, trans);
        }

        // spawnCreature resets the stats for this dungeon and stage, and then the saved health is
        // written over them.
        if (pItemType == 5 || pItemType == 6) //monsters
        {
            trans.set(baseTransform);
            trans.postTranslate(x * 10.0f, 0, y * 10.0f);
            
            if (pItemType == 5) {
                spawnCreature(MonsterType1, 0, trans, x, y);
            } else {
                spawnCreature(MonsterType2, 1, trans, x, y);
            }

            rooms[x][y].Creature.Health = pMonsterHealth;
        }


        rooms[x][y].Visited = pVisited;
        rooms[x][y].ChestType = (byte) pChestType;

        // Types 1, 3 and 4 stand at the room centre with a new random turn. Types 5 and 6 were
        // handled above, and 0 means the room is empty.
        if (pItemType != 2 && pItemType < 5 && pItemType > 0) {
            trans.set(baseTransform);
            trans.postTranslate(x * 10.0f, 0, y * 10.0f);
            trans.postRotate(LegendsMaze.GetRandomNumber(360), 0.0f, 1.0f, 0.0f);
            rooms[x][y].SetItem(pItemType, trans);
        }
        // Type 2 is placed against a random existing wall, as in generateLevel, so the room needs
        // at least one wall or the loop keeps drawing.
        if(pItemType == 2)
        {
            //Put on walls.
                byte placedWalls = 0;
                trans.set(baseTransform);
                int rndI = 0;
                while(placedWalls == 0) {

                    rndI = LegendsMaze.GetRandomNumber(4);

                     if(rndI == 0) {
                        if(rooms[x][y].WallNorth>0) {
                            placedWalls = 1;
                            trans.postTranslate(x*10.0f - 5.0f + LegendsMaze.GetRandomNumber(5)*2.0f ,0,y*10.0f - 5 + 2.0f);

                        }
                        continue;
                    }

                    if(placedWalls == 0 && rndI== 1) {
                        if(rooms[x][y].WallSouth>0){
                            placedWalls = 1;
                            trans.postTranslate(x*10.0f - 5.0f + LegendsMaze.GetRandomNumber(5)*2.0f ,0,y*10.0f + 5 - 2.0f);

                        }
                        continue;
                    }

                    if(placedWalls == 0 && rndI== 2) {
                        if(rooms[x][y].WallEast>0){
                            placedWalls = 1;
                            trans.postTranslate(x*10.0f - 5 + 2.0f  ,0,y*10.0f - 5 + LegendsMaze.GetRandomNumber(5)*2.0f);

                        }
                        continue;
                    }

                    if(placedWalls == 0) {
                        if(rooms[x][y].WallWest>0){
                            placedWalls = 1;
                            trans.postTranslate(x*10.0f + 5 -2.0f  ,0,y*10.0f - 5 + LegendsMaze.GetRandomNumber(5)*2.0f);

                        }
                    }

                }

                trans.postRotate(LegendsMaze.GetRandomNumber(360), 0.0f, 1.0f, 0.0f);
                rooms[x][y].SetItem(pItemType, trans);
        }
    }

    /**
     * Encodes every non-null room in the fixed index range 0 to 16 into its SaveData string, using
     * the same layout as UpdateSaveData.
     */
    public void BuildSaveData() {
        String tempData = null;

        for (int x = 0; x < 17; x++) {
            for (int y = 0; y < 17; y++) {
                if (this.rooms[x][y] != null) {
                    // Each number becomes one character by adding 65 ('A'), in this order: x, y,
                    // the four walls, item type, chest type, then Y or N for visited and the
                    // health in decimal digits, or 0 with no creature. Room (3,5) with north wall
                    // 4, west wall 6, item 1, chest 8, visited and no creature gives DFEAAGBIY0.
                    tempData = "";
                    tempData += (char) (65 + x);
                    tempData += (char) (65 + y);
                    tempData += (char) (65 + this.rooms[x][y].WallNorth);
                    tempData += (char) (65 + this.rooms[x][y].WallSouth);
                    tempData += (char) (65 + this.rooms[x][y].WallEast);
                    tempData += (char) (65 + this.rooms[x][y].WallWest);
                    tempData += (char) (65 + this.rooms[x][y].ItemType);
                    tempData += (char) (65 + this.rooms[x][y].ChestType);
                    if (this.rooms[x][y].Visited) {
                        tempData += "Y";
                    } else {
                        tempData += "N";
                    }

                    if (this.rooms[x][y].Creature != null) {
                        tempData += String.valueOf(
                                this.rooms[x][y].Creature.Health);
                    }else {
                        tempData += "0";
                    }
                    this.rooms[x][y].SaveData = tempData;
                }
            }
        }
    }

    /**
     * Re-encodes a single room after it changes, using the layout of BuildSaveData; rooms[x][y]
     * must exist.
     */
    public void UpdateSaveData(int x, int y) {
        String tempData = "";
        tempData += (char) (65 + x);
        tempData += (char) (65 + y);
        tempData += (char) (65 + this.rooms[x][y].WallNorth);
        tempData += (char) (65 + this.rooms[x][y].WallSouth);
        tempData += (char) (65 + this.rooms[x][y].WallEast);
        tempData += (char) (65 + this.rooms[x][y].WallWest);
        tempData += (char) (65 + this.rooms[x][y].ItemType);
        tempData += (char) (65 + this.rooms[x][y].ChestType);
        if (this.rooms[x][y].Visited) {
            tempData += "Y";
        } else {
            tempData += "N";
        }

        if (this.rooms[x][y].Creature != null) {
            tempData += String.valueOf(
                    this.rooms[x][y].Creature.Health);
        }else {
            tempData += "0";
        }
        this.rooms[x][y].SaveData = tempData;

    }

}
