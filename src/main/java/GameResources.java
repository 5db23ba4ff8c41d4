/*
 * Loads the game's static data from bundled resources into fixed-size public arrays that the rest
 * of the program reads directly. Entity.dat fills the entity, animation, frame and clip tables,
 * Bg.dat fills the background layer and object tables, /locale fills the text table, and images
 * are created on demand from imagePaths. initImagePaths must run before loadGameResources, which
 * loads the entities, then a fixed list of images, then the backgrounds, raising loadProgress and
 * repainting the canvas after each step so the screen can show loading progress. loadMap reads one
 * map header, places the player and sizes the tile view before handing the tileset to
 * LevelRenderer. Most read errors are caught silently, which can leave tables partly filled.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class GameResources {
    /**
     * Counts finished loading steps: once per successful entity load, once per image request while
     * GameLoop.currentState is 0, and once per background read. It is only ever increased here.
     */
    public static int loadProgress = 0;
    public static short firstIndex = -1;
    public static short secondIndex = -1;
    public static short thirdIndex = -1;
    public static int currentIndex = -1;
    /**
     * Per-entity tables are indexed by the entity id read from Entity.dat, not by read order, so
     * the id must lie in 0..125.
     */
    public static final byte[] entityVisible;
    public static final byte[] entityAttr1;
    public static final byte[] entityAttr2;
    public static final byte[] entityAttr3;
    public static final byte[] entityAttr4;
    public static final byte[] entityBoxX;
    public static final byte[] entityBoxY;
    public static final byte[] entityBoxWidth;
    public static final byte[] entityBoxHeight;
    /**
     * Index of each entity's first slot in animFrameStart. The animations of one entity sit in
     * consecutive slots.
     */
    public static final short[] entityAnimStart;
    /**
     * Global index into the frame tables of the first frame of each animation.
     */
    public static final short[] animFrameStart;
    /**
     * Each frame has up to 5 parts. Each part holds a global clip index plus the x and y offsets
     * in the next two tables, and frameClipCount says how many of the 5 are in use.
     */
    public static final short[][] frameClipIndex;
    public static final byte[][] frameClipOffsetX;
    public static final byte[][] frameClipOffsetY;
    public static final byte[] frameClipCount;
    /**
     * Global index of the frame that follows each frame, with frameDuration holding how long the
     * frame lasts.
     */
    public static final short[] frameNext;
    public static final byte[] frameDuration;
    /**
     * Clip rectangles, indexed by the global clip numbers stored in frameClipIndex.
     */
    public static final short[] clipX;
    public static final short[] clipY;
    public static final byte[] clipWidth;
    public static final byte[] clipHeight;
    public static final byte[] scriptGroups;
    public static final byte[] scriptCommands;
    public static final short[][] scriptArgs;
    /**
     * Background tables: the first index picks one of 5 backgrounds, the second a layer or object
     * slot (at most 10 each).
     */
    public static final byte[] bgLayerCount;
    public static final short[][] bgLayerAttr0;
    public static final short[][] bgLayerAttr1;
    public static final short[][] bgLayerAttr2;
    public static final short[][] bgLayerAttr3;
    public static final short[][] bgLayerAttr4;
    public static final short[][] bgLayerAttr5;
    public static final short[][] bgLayerAttr6;
    public static final byte[] bgObjectCount;
    public static final int[][] bgObjectX;
    public static final int[][] bgObjectY;
    public static final short[][] bgObjectAttr0;
    public static final short[][] bgObjectAttr1;
    public static final short[][] bgObjectAttr2;
    public static final short[][] bgObjectAttr3;
    public static final short[][] bgObjectAttr4;
    public static final short[][] bgObjectAttr5;
    /**
     * Filled by loadTexts. Entries 40 and 70 are then replaced with builtinTexts.
     */
    public static final String[] texts = new String[78];
    public static int scriptTextBase = 26;
    /**
     * images, imagePaths and imageUseCount share one index. The byte counter wraps to negative
     * after 127 requests.
     */
    public static final Image[] images = new Image[42];
    public static final String[] imagePaths = new String[42];
    public static final byte[] imageUseCount = new byte[42];
    public static String currentMapName = "";
    public static String[] builtinTexts;

    /**
     * Reads 126 entity records. Animation, frame and clip numbers inside a record are local to
     * that entity, and adding the running bases makes them global. For example, if the first
     * entity uses 3 animations, 7 frames and 4 clips, the second entity's animations start at slot
     * 3, its frame references gain 7 and its clip references gain 4.
     */
    public static final void loadEntityData() {
        // running indices into the animation, frame and clip tables shared by all entities
        int animIndex = 0;
        int frameIndex = 0;
        int clipIndex = 0;
        try {
            DataInputStream stream = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("Entity.dat"));
            for (int entity = 0; entity < 126; ++entity) {
                // The id is used as an index as read. An id outside 0..125 throws and ends the
                // whole load through the catch.
                byte entityId = stream.readByte();
                GameResources.entityVisible[entityId] = stream.readByte();
                GameResources.entityAttr1[entityId] = stream.readByte();
                GameResources.entityAttr2[entityId] = stream.readByte();
                GameResources.entityAttr3[entityId] = stream.readByte();
                GameResources.entityAttr4[entityId] = stream.readByte();
                GameResources.entityBoxX[entityId] = stream.readByte();
                GameResources.entityBoxY[entityId] = stream.readByte();
                GameResources.entityBoxWidth[entityId] = stream.readByte();
                GameResources.entityBoxHeight[entityId] = stream.readByte();
                GameResources.entityAnimStart[entityId] = (short)animIndex;
                byte animCount = stream.readByte();
                for (int anim = 0; anim < animCount; ++anim) {
                    // The byte is a frame offset within this entity. frameIndex still equals the
                    // entity's first frame here, because frames are read only after all of its
                    // animations.
                    GameResources.animFrameStart[animIndex] = (short)(stream.readByte() + frameIndex);
                    ++animIndex;
                }
                byte frameCount = stream.readByte();
                for (int frame = 0; frame < frameCount; ++frame) {
                    // frameIndex - frame is the entity's first frame, so the link becomes global.
                    // For example, if the entity's frames start at 10, its third frame (frame 2,
                    // frameIndex 12) with file value 0 links back to frame 10.
                    GameResources.frameNext[frameIndex] = (short)(stream.readByte() + (frameIndex - frame));
                    GameResources.frameDuration[frameIndex] = stream.readByte();
                    GameResources.frameClipCount[frameIndex] = stream.readByte();
                    // The bound is the count just stored. A count above 5 overruns the inner
                    // arrays and aborts the load.
                    for (int part = 0; part < GameResources.frameClipCount[frameIndex]; ++part) {
                        // clipIndex still holds this entity's first clip, because its clips are
                        // read after its frames.
                        GameResources.frameClipIndex[frameIndex][part] = (short)(stream.readByte() + clipIndex);
                        GameResources.frameClipOffsetX[frameIndex][part] = stream.readByte();
                        GameResources.frameClipOffsetY[frameIndex][part] = stream.readByte();
                    }
                    ++frameIndex;
                }
                byte clipCount = stream.readByte();
                for (int clip = 0; clip < clipCount; ++clip) {
                    GameResources.clipX[clipIndex] = stream.readShort();
                    GameResources.clipY[clipIndex] = stream.readShort();
                    GameResources.clipWidth[clipIndex] = stream.readByte();
                    GameResources.clipHeight[clipIndex] = stream.readByte();
                    ++clipIndex;
                }
            }
            stream.close();
            // The step is counted and repainted only when every record was read. Any exception
            // returns early with the tables partly filled.
            ++GameResources.loadProgress;
            GameCanvas.instance.repaint();
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Fills 23 of the 42 path slots. The rest stay null, so a loadImage call on them fails inside
     * its try.
     */
    public static final void initImagePaths() {
        GameResources.imagePaths[16] = "/e1.png";
        GameResources.imagePaths[15] = "/e2.png";
        GameResources.imagePaths[17] = "/e3.png";
        GameResources.imagePaths[18] = "/e5.png";
        GameResources.imagePaths[19] = "/e6.png";
        GameResources.imagePaths[5] = "/e7.png";
        GameResources.imagePaths[23] = "/e8.png";
        GameResources.imagePaths[14] = "/c1.png";
        GameResources.imagePaths[9] = "/h1.png";
        GameResources.imagePaths[4] = "/h2.png";
        GameResources.imagePaths[3] = "/h3.png";
        GameResources.imagePaths[11] = "/fx1.png";
        GameResources.imagePaths[6] = "/fx4.png";
        GameResources.imagePaths[20] = "/t1.png";
        GameResources.imagePaths[21] = "/t4.png";
        GameResources.imagePaths[12] = "/f1.png";
        GameResources.imagePaths[13] = "/f2.png";
        GameResources.imagePaths[0] = "/p1.png";
        GameResources.imagePaths[10] = "/p2.png";
        GameResources.imagePaths[2] = "/l2.png";
        GameResources.imagePaths[22] = "/l3.png";
        GameResources.imagePaths[7] = "/b1a.png";
        GameResources.imagePaths[8] = "/b1b.png";
        GameLoop.moreImage = GameLoop.loadMoreImage(8);
    }

    /**
     * Needs initImagePaths to have run first. While GameLoop.currentState is 0, the progress counter
     * advances 23 times: 1 for entities, 17 for images and 5 for backgrounds.
     */
    public static final void loadGameResources() {
        // Entity tables load first. System.gc asks the VM to collect before the images are
        // decoded.
        GameResources.loadEntityData();
        System.gc();
        // Each of these 17 requests advances loadProgress once while currentState is 0, even if
        // the image fails.
        GameResources.loadImage(3);
        GameResources.loadImage(11);
        GameResources.loadImage(4);
        GameResources.loadImage(0);
        GameResources.loadImage(6);
        GameResources.loadImage(7);
        GameResources.loadImage(8);
        GameResources.loadImage(9);
        GameResources.loadImage(10);
        GameResources.loadImage(14);
        GameResources.loadImage(18);
        GameResources.loadImage(19);
        GameResources.loadImage(23);
        GameResources.loadImage(12);
        GameResources.loadImage(13);
        GameResources.loadImage(20);
        GameResources.loadImage(21);
        GameResources.loadBackgrounds();
        System.gc();
    }

    /**
     * Creates the image only if its slot is still null, then counts one more use. If createImage
     * throws, the use count is not raised but the progress step below still happens.
     */
    public static final void loadImage(int index) {
        try {
            if (images[index] == null) {
                GameResources.images[index] = Image.createImage(GameResources.imagePaths[index]);
                System.gc();
            }
            GameResources.imageUseCount[index] = (byte)(GameResources.imageUseCount[index] + 1);
        }
        catch (Exception e) {
            // an image that fails to load is skipped
        }
        // This check sits outside the try, so a failed image still advances the loading counter
        // during the loading state (0).
        if (GameLoop.currentState == 0) {
            ++GameResources.loadProgress;
            GameCanvas.instance.repaint();
        }
    }

    /**
     * Sets the tile size from the map name, sizes the view buffer, then reads the map header:
     * spawn x and y as shorts, a direction byte, a tileset byte and the collectible total.
     */
    public static final void loadMap(String mapName) {
        GameResources.currentMapName = mapName;
        if (mapName.equals("w")) {
            LevelRenderer.tileSize = 34;
        } else {
            LevelRenderer.tileSize = 16;
        }
        Player.pendingAction = -1;
        // Adding one tile before dividing allows for a partly visible extra tile. For example, a
        // 240-pixel width with 16-pixel tiles gives 256/16 = 16 columns, and with 34-pixel tiles
        // gives 274/34 = 8.
        LevelRenderer.viewTilesX = (GameCanvas.screenWidth + LevelRenderer.tileSize) / LevelRenderer.tileSize;
        LevelRenderer.viewTilesY = (GameCanvas.screenHeight + LevelRenderer.tileSize) / LevelRenderer.tileSize;
        LevelRenderer.viewBuffer = new byte[LevelRenderer.viewTilesX * LevelRenderer.viewTilesY];
        try {
            DataInputStream dataInputStream = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream(new StringBuffer("/").append(mapName).append(".map").toString()));
            // The tile value is moved into 8-bit fixed point before scaling. For y, 8 is
            // subtracted before the shift.
            Player.spawnX = GameLoop.scaleUnit(dataInputStream.readShort() << 8);
            Player.spawnY = GameLoop.scaleUnit(dataInputStream.readShort() - 8 << 8);
            // A direction byte of 4 makes the player face -1, and any other value makes it face 1.
            Player.player.direction = dataInputStream.readByte() == 4 ? (byte)-1 : (byte)1;
            Player.player.x = Player.spawnX;
            Player.player.y = Player.spawnY;
            byte tileset = dataInputStream.readByte();
            LevelRenderer.collectibleTotal = dataInputStream.readShort();
            dataInputStream.close();
            // The level counters are restored from the bonus fields before LevelRenderer builds
            // the level.
            GameState.count = GameState.bonusCount;
            GameState.percent = GameState.bonusTotal;
            GameState.score = GameState.bonusScore;
            LevelRenderer.loadLevel(tileset);
            // The map named "w" (tile size 34) and state 7 return here without a state change.
            if (LevelRenderer.tileSize == 34 || GameLoop.currentState == 7) {
                return;
            }
            // Only levels -2, -1, 1, 11 and 16 switch the game to state 2.
            switch (GameState.currentLevel) {
                case -2: 
                case -1: 
                case 1: 
                case 11: 
                case 16: {
                    GameLoop.changeState((byte)2, false);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (Exception e) {
            // A failure is printed, but the fields set before it stay changed.
            e.printStackTrace();
        }
    }

    /**
     * Reads 78 strings, each preceded by 4 skipped bytes and stored in the stream's UTF format. A
     * failure leaves the rest of the table unchanged and skips the builtin overrides.
     */
    public static final void loadTexts(int language) {
        try {
            DataInputStream stream = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/locale"));
            int index = 0;
            while (index < 78) {
                stream.skip(4);
                GameResources.texts[index] = stream.readUTF();
                ++index;
            }
            GameResources.texts[40] = GameResources.builtinTexts[0];
            GameResources.texts[70] = GameResources.builtinTexts[1];
            stream.close();
            System.gc();
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Reads 5 backgrounds. Each has a layer count followed by 7 shorts per layer, then an object
     * count followed by x, y and 6 more shorts per object. Counts above 10 overrun the second
     * index and end the read.
     */
    public static final void loadBackgrounds() {
        try {
            DataInputStream stream = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/Bg.dat"));
            for (int bg = 0; bg < 5; ++bg) {
                GameResources.bgLayerCount[bg] = stream.readByte();
                for (int layer = 0; layer < GameResources.bgLayerCount[bg]; ++layer) {
                    GameResources.bgLayerAttr0[bg][layer] = stream.readShort();
                    GameResources.bgLayerAttr1[bg][layer] = stream.readShort();
                    GameResources.bgLayerAttr2[bg][layer] = stream.readShort();
                    GameResources.bgLayerAttr3[bg][layer] = stream.readShort();
                    GameResources.bgLayerAttr4[bg][layer] = stream.readShort();
                    GameResources.bgLayerAttr5[bg][layer] = stream.readShort();
                    GameResources.bgLayerAttr6[bg][layer] = stream.readShort();
                }
                GameResources.bgObjectCount[bg] = stream.readByte();
                for (int object = 0; object < GameResources.bgObjectCount[bg]; ++object) {
                    // positions are kept in 8-bit fixed point
                    GameResources.bgObjectX[bg][object] = stream.readShort() << 8;
                    GameResources.bgObjectY[bg][object] = stream.readShort() << 8;
                    GameResources.bgObjectAttr0[bg][object] = stream.readShort();
                    GameResources.bgObjectAttr1[bg][object] = stream.readShort();
                    GameResources.bgObjectAttr2[bg][object] = stream.readShort();
                    GameResources.bgObjectAttr3[bg][object] = stream.readShort();
                    GameResources.bgObjectAttr4[bg][object] = stream.readShort();
                    GameResources.bgObjectAttr5[bg][object] = stream.readShort();
                }
                // One progress step per background, so an exception part-way through leaves the
                // counter short by the backgrounds not reached.
                ++GameResources.loadProgress;
                GameCanvas.instance.repaint();
            }
            stream.close();
        }
        catch (Exception e) {
            return;
        }
    }

    static {
        // These sizes set the capacity the data files must fit: 126 entities, 250 animations, 456
        // frames of up to 5 parts, and 309 clips in total across all entities.
        entityVisible = new byte[126];
        entityAttr1 = new byte[126];
        entityAttr2 = new byte[126];
        entityAttr3 = new byte[126];
        entityAttr4 = new byte[126];
        entityBoxX = new byte[126];
        entityBoxY = new byte[126];
        entityBoxWidth = new byte[126];
        entityBoxHeight = new byte[126];
        entityAnimStart = new short[126];
        animFrameStart = new short[250];
        frameClipIndex = new short[456][5];
        frameClipOffsetX = new byte[456][5];
        frameClipOffsetY = new byte[456][5];
        frameClipCount = new byte[456];
        frameNext = new short[456];
        frameDuration = new byte[456];
        clipX = new short[309];
        clipY = new short[309];
        clipWidth = new byte[309];
        clipHeight = new byte[309];
        scriptGroups = new byte[1000];
        scriptCommands = new byte[1000];
        scriptArgs = new short[1000][5];
        bgLayerCount = new byte[5];
        bgLayerAttr0 = new short[5][10];
        bgLayerAttr1 = new short[5][10];
        bgLayerAttr2 = new short[5][10];
        bgLayerAttr3 = new short[5][10];
        bgLayerAttr4 = new short[5][10];
        bgLayerAttr5 = new short[5][10];
        bgLayerAttr6 = new short[5][10];
        bgObjectCount = new byte[5];
        bgObjectX = new int[5][10];
        bgObjectY = new int[5][10];
        bgObjectAttr0 = new short[5][10];
        bgObjectAttr1 = new short[5][10];
        bgObjectAttr2 = new short[5][10];
        bgObjectAttr3 = new short[5][10];
        bgObjectAttr4 = new short[5][10];
        bgObjectAttr5 = new short[5][10];
        // Two fixed strings that loadTexts copies over text entries 40 and 70 after reading the
        // locale file.
        String[] stringArray = new String[2];
        stringArray[0] = "\u5e2e\u52a9 *\u672c\u4f5c\u5305\u542b\u4e24\u79cd\u6e38\u620f\u6a21\u5f0f\uff1a\u52a8\u4f5c\u5192\u9669\u6a21\u5f0f\u548c\u8282\u62cd\u821e\u8e48\u6a21\u5f0f\u3002\u5728\u52a8\u4f5c\u5192\u9669\u6a21\u5f0f\u4e0b\uff0c\u4f60\u5fc5\u987b\u6307\u6325\u66fc\u6ce2\u5728\u5371\u673a\u56db\u4f0f\u7684\u51b0\u96ea\u73af\u5883\u4e2d\u8eb2\u907f\u654c\u4eba\u7684\u653b\u51fb\uff0c\u5229\u7528\u8df3\u8dc3\u548c\u6ed1\u7fd4\u7b49\u6280\u5de7\u5230\u8fbe\u5173\u5361\u7684\u7ec8\u70b9\u3002\u5728\u8282\u62cd\u821e\u8e48\u6a21\u5f0f\u4e0b\uff0c\u4f60\u5fc5\u987b\u501f\u52a9\u7f8e\u5999\u7684\u821e\u59ff\u83b7\u5f97\u89c2\u4f17\u7684\u8ba4\u53ef\uff0c\u6216\u8005\u5b8c\u6210\u7279\u5b9a\u7684\u76ee\u6807\u540e\u624d\u80fd\u8fc7\u5173\u3002**\u83dc\u5355\u64cd\u4f5c*\u62e8\u53f7\u952e\u3001\u786e\u8ba4\u952e\u6216\u6570\u5b57\u952e5\uff1b\u9009\u62e9\u5f53\u524d\u83dc\u5355\u9879*\u5de6\u53f3\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e4/6\uff1a\u66f4\u6539\u5f53\u524d\u9009\u9879\u7684\u53c2\u6570\uff0c\u5982\u66f4\u6539\u5173\u5361\u5e8f\u53f7\uff0c\u6253\u5f00\u6216\u5173\u95ed\u58f0\u97f3\u7b49\u7b49\u3002-*\u4e0a\u4e0b\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2/8\uff1a\u6eda\u52a8\u6d4f\u89c8\u83dc\u5355\u9879\u6216\u5bf9\u8bdd\u5185\u5bb9**\u5de6\u8f6f\u952e\uff1a\u786e\u8ba4\u66f4\u6539*\u53f3\u8f6f\u952e\uff1a\u6253\u5f00\u6e38\u620f\u83dc\u5355\uff0c\u53d6\u6d88\u6216\u653e\u5f03\u66f4\u6539**\u52a8\u4f5c\u5192\u9669\u6a21\u5f0f\u64cd\u4f5c**\u884c\u8d70\u72b6\u6001\u4e0b\uff1a**-\u884c\u8d70\uff1a\u5de6\u53f3\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e4/6*-\u5954\u8dd1\uff1a\u5de6\u53f3\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e4/6\u6309\u4f4f\u4e0d\u653e\uff0c\u66fc\u6ce2\u5c31\u4f1a\u52a0\u901f*-\u8de8\u8d8a\uff1a\u4e0a\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2*-\u8d77\u8df3\uff1a\u4e0a\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2*-\u6ed1\u7fd4\uff1a\u4e0a\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2\u6309\u4f4f\u4e0d\u653e-\u6ed1\u7fd4\u52a8\u4f5c\u53ef\u6301\u7eed\u4e24\u79d2\u949f-*-\u65cb\u8f6c\u653b\u51fb\uff1a\u786e\u8ba4\u952e\u6216\u6570\u5b57\u952e5*-\u91cd\u529b\u653b\u51fb\uff1a\u8df3\u8d77\u540e\u5c06\u8eab\u4f53\u7838\u843d\u5728\u654c\u4eba\u5934\u9876**\u6ed1\u7fd4\u72b6\u6001\u4e0b\uff1a*-\u809a\u76ae\u5f39\u8df3\uff1a\u4e0a\u65b9\u5411\u952e\u6216\u6570\u5b57\u952e2*-\u6742\u800d\u7ffb\u6eda\uff1a\u4f9d\u6b21\u6309\u4e0b\u5c4f\u5e55\u63d0\u793a\u7684\u65b9\u5411\u952e\uff0c\u6210\u529f\u540e\u5c06\u83b7\u5f97\u4e00\u6b21\u8d85\u7ea7\u52a0\u901f\u3002**\u8282\u62cd\u821e\u8e48\u6a21\u5f0f\u64cd\u4f5c*-\u8df3\u821e\uff1a\u5728\u6eda\u52a8\u7684\u4e50\u7b26\u5230\u8fbe\u5c4f\u5e55\u5de6\u4fa7\u7684\u6f14\u594f\u680f\u65f6\uff0c\u53ca\u65f6\u6309\u4e0b\u76f8\u5e94\u65b9\u5411\u952e\uff0c\u5c31\u80fd\u8ba9\u66fc\u6ce2\u5c55\u793a\u821e\u6b65\u4e86\u3002*";
        stringArray[1] = "*\u75af\u72c2\u52b2\u821e\u80a5\u4f01\u9e45*\u7248\u672c 1.0*\u5ba2\u670d\u7535\u8bdd\uff1a*000-00000000***";
        builtinTexts = stringArray;
    }
}
