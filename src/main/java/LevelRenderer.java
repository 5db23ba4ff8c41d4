/*
 * Reads one section of a ".map" resource into a run-length-decoded tile grid, spawns that
 * section's objects and fits the camera bounds to the map. Each frame, renderMap copies the
 * visible cells into viewBuffer. emitSpriteTiles and addSprite then merge runs of chosen tile ids
 * into rectangles drawn in one piece from fieldImage, which buildFrameImages fills. The merged
 * cells are set to -1 so the per-tile pass skips them. getTileKind and isSolid answer collision
 * queries in fixed point (256 per pixel), using the slope tables. renderMap draws nothing until
 * loadLevel sets mapReady.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelRenderer {
    public static short collectibleTotal = 0;
    public static boolean mapReady = false;
    public static short mapCols = 0;
    public static short mapRows = 0;
    public static int currentLevel = 0;
    public static Image tileImage = null;
    /**
     * Indexed by the kind that getTileKind returns (0 to 15), used by isSolid.
     */
    public static byte[] dirPhase = new byte[16];
    public static short[] dirCos = new short[16];
    public static short[] dirSin = new short[16];
    /**
     * Column-major, one byte per cell at x * mapRows + y. -1 marks an empty cell, so mapCols *
     * mapRows must not exceed 8192.
     */
    public static byte[] tileData = new byte[8192];
    public static byte tileSize = 0;
    public static int viewTilesX = 0;
    public static int viewTilesY = 0;
    public static Image spriteSheet;
    public static int zoneIndex;
    public static int spriteCount = 0;
    public static byte[] spriteType = new byte[200];
    public static int[] spriteX = new int[200];
    public static int[] spriteY = new int[200];
    public static int[] spriteWidth = new int[200];
    public static int[] spriteHeight = new int[200];
    public static int[] frameOffsetX = new int[8];
    public static int[] frameOffsetY = new int[8];
    public static byte[] blockMaxCols = new byte[8];
    public static byte[] blockMaxRows = new byte[8];
    public static byte[] frameTile = new byte[8];
    public static Image fieldImage = Image.createImage(256, 208);
    /**
     * Holds the visible cells column-major at col * viewTilesY + row; emitSpriteTiles and
     * addSprite index it the same way.
     */
    public static byte[] viewBuffer = new byte[viewTilesX * viewTilesY];
    public static int[] scrollOffsets = new int[10];
    public static int clipTop = 0;

    static {
        // Slope per tile kind: height offset and direction vector (256 = 1.0)
        dirPhase[0] = 0;
        // Each cos/sin pair is roughly a unit vector scaled by 256: 181 is about 256/√2, and 228²
        // + 114² is about 256². dirPhase is a pixel offset that isSolid adds to the surface
        // height.
        dirCos[0] = 0;
        dirSin[0] = -256;
        dirPhase[1] = 0;
        dirCos[1] = 256;
        dirSin[1] = 0;
        dirPhase[2] = 0;
        dirCos[2] = 228;
        dirSin[2] = -114;
        dirPhase[3] = -16;
        dirCos[3] = 228;
        dirSin[3] = -114;
        dirPhase[4] = 0;
        dirCos[4] = 181;
        dirSin[4] = -181;
        dirPhase[5] = 0;
        dirCos[5] = 114;
        dirSin[5] = -228;
        dirPhase[6] = 8;
        dirCos[6] = 114;
        dirSin[6] = -228;
        dirPhase[7] = 8;
        dirCos[7] = -114;
        dirSin[7] = -228;
        dirPhase[8] = 16;
        dirCos[8] = -114;
        dirSin[8] = -228;
        dirPhase[9] = 16;
        dirCos[9] = -181;
        dirSin[9] = -181;
        dirPhase[10] = 32;
        dirCos[10] = -228;
        dirSin[10] = -114;
        dirPhase[11] = 16;
        dirCos[11] = -228;
        dirSin[11] = -114;
        dirPhase[12] = 0;
        dirCos[12] = -256;
        dirSin[12] = 0;
        dirPhase[13] = 0;
        dirCos[13] = -181;
        dirSin[13] = 181;
        dirPhase[14] = 0;
        dirCos[14] = 0;
        dirSin[14] = 256;
        dirPhase[15] = 0;
        dirCos[15] = 181;
        dirSin[15] = 181;
        // Multi-tile blocks: offset in fieldImage, maximum size and the tile id they replace
        frameOffsetX[0] = 64;
        frameOffsetY[0] = 0;
        blockMaxCols[0] = 12;
        blockMaxRows[0] = 1;
        frameTile[0] = 11;
        frameOffsetX[1] = 64;
        frameOffsetY[1] = 16;
        blockMaxCols[1] = 12;
        blockMaxRows[1] = 1;
        frameTile[1] = 43;
        frameOffsetX[2] = 64;
        frameOffsetY[2] = 32;
        blockMaxCols[2] = 12;
        blockMaxRows[2] = 1;
        frameTile[2] = 36;
        frameOffsetX[3] = 64;
        frameOffsetY[3] = 48;
        blockMaxCols[3] = 12;
        blockMaxRows[3] = 10;
        frameTile[3] = 48;
        frameOffsetX[4] = 0;
        frameOffsetY[4] = 0;
        blockMaxCols[4] = 1;
        blockMaxRows[4] = 13;
        frameTile[4] = 24;
        frameOffsetX[5] = 16;
        frameOffsetY[5] = 0;
        blockMaxCols[5] = 1;
        blockMaxRows[5] = 13;
        frameTile[5] = 34;
        frameOffsetX[6] = 32;
        frameOffsetY[6] = 0;
        blockMaxCols[6] = 1;
        blockMaxRows[6] = 13;
        frameTile[6] = 42;
        frameOffsetX[7] = 48;
        frameOffsetY[7] = 0;
        blockMaxCols[7] = 1;
        blockMaxRows[7] = 13;
        frameTile[7] = 39;
    }

    public static final void scrollBackgrounds() {
        int delta = 0;
        // Zero delta gives dir 1, which does no harm. Example: smoothDistance 1024 and delta -3000
        // clamp to -1024, so one frame never moves the layers by more than the smoothing distance.
        int dir = (delta = Camera.x - Camera.targetX) < 0 ? -1 : 1;
        if (Math.abs(delta) > Camera.smoothDistance) {
            delta = Camera.smoothDistance * dir;
        }
        for (int j = 0; j < GameResources.bgLayerCount[zoneIndex]; j++) {
            scrollOffsets[j] += GameLoop.scale(delta, GameResources.bgLayerAttr4[zoneIndex][j]);
            // Keeps each offset within -worldWidthFixed..worldWidthFixed (±61440 at a 240-pixel
            // width). scrollOffsets has 10 entries, so bgLayerCount[zoneIndex] must not exceed 10.
            if (scrollOffsets[j] < (-GameCanvas.worldWidthFixed)) {
                scrollOffsets[j] += GameCanvas.worldWidthFixed;
            }
            if (scrollOffsets[j] > (GameCanvas.worldWidthFixed)) {
                scrollOffsets[j] -= GameCanvas.worldWidthFixed;
            }
        }
        for (int j = 0; j < GameResources.bgObjectCount[zoneIndex]; j++) {
            GameResources.bgObjectX[zoneIndex][j] += GameLoop.scale(delta, GameResources.bgObjectAttr0[zoneIndex][j]);
            // An effect fully past the left edge restarts at the right edge. One past the right
            // edge restarts just off the left, its width (bgObjectAttr5 pixels) before 0.
            if ((GameResources.bgObjectX[zoneIndex][j] >> 8) + GameResources.bgObjectAttr5[zoneIndex][j] < 0) {
                GameResources.bgObjectX[zoneIndex][j] = GameCanvas.worldWidthFixed;
            }
            if (GameResources.bgObjectX[zoneIndex][j] > GameCanvas.worldWidthFixed) {
                GameResources.bgObjectX[zoneIndex][j] = 0 - (GameResources.bgObjectAttr5[zoneIndex][j] << 8);
            }
        }
    }
    public static final void renderMap(Graphics graphics) {

        if (!mapReady) {
            return;
        }
        // Fills the screen with one solid colour and draws the backdrop objects, each clipped to
        // its own bgObjectAttr5 × bgObjectAttr4 box. This happens in states 5, 7, 1 and 3,
        // whenever currentIndex is not thirdIndex, and for thirdIndex only in the listed score and
        // state cases.
        if (GameLoop.currentState == 5 || GameLoop.currentState == 7 || GameLoop.currentState == 1 || GameLoop.currentState == 3 || GameResources.currentIndex != GameResources.thirdIndex ||  (GameResources.currentIndex == GameResources.thirdIndex && ((GameState.score == 0 && GameLoop.currentState == 4 && GameLoop.previousState != 10) || GameLoop.currentState == 2 || (GameLoop.currentState == 8 && GameLoop.previousState == 2)))) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setColor(39, 146, 213);
            graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The backdrop objects are left out in state 4 when currentIndex equals secondIndex.
            if (GameResources.currentIndex != GameResources.secondIndex || GameLoop.currentState != 4) {
                for (int i = 0; i < GameResources.bgObjectCount[zoneIndex]; i++) {
                    graphics.setClip(GameResources.bgObjectX[zoneIndex][i] >> 8, GameResources.bgObjectY[zoneIndex][i] >> 8, GameResources.bgObjectAttr5[zoneIndex][i], GameResources.bgObjectAttr4[zoneIndex][i]);
                    graphics.drawImage(spriteSheet, (GameResources.bgObjectX[zoneIndex][i] >> 8) - GameResources.bgObjectAttr1[zoneIndex][i], (GameResources.bgObjectY[zoneIndex][i] >> 8) - GameResources.bgObjectAttr2[zoneIndex][i], 0);
                }
            }
        }
        // Converts the camera centre to the screen's top-left pixel. Example: Camera.x 100000
        // gives (100000 - 30720) >> 8 = 270; with 16-pixel tiles that is offsetX 14 and firstCol
        // 16.
        int scrollX = (Camera.x - GameCanvas.cameraXFixed) >> 8;
        int scrollY = (Camera.y - GameCanvas.cameraYFixed) >> 8;
        int offsetX = scrollX % tileSize;
        int offsetY = scrollY % tileSize;
        int firstCol = scrollX / tileSize;
        int firstRow = scrollY / tileSize;
        for (int col = 0; col < viewTilesX; col++) {
            // Starts one cell before (firstCol + col, firstRow) because the inner loop
            // pre-increments. Indexes outside tileData read as -1, which is never drawn.
            int index = ((col + firstCol) * mapRows + firstRow) - 1;
            for (int row = 0; row < viewTilesY; row++) {
                if (++index < 0 || index >= tileData.length) {
                    viewBuffer[col * viewTilesY + row] = -1;
                }
                else {
                    viewBuffer[col * viewTilesY + row] = tileData[index];
                }
            }
        }
        // All cells are scanned for all 8 block types. addSprite sets the cells it covers to -1,
        // so a cell already placed in a block never matches a later frameTile and is never drawn
        // twice.
        spriteCount = 0;
        for (int col = 0; col < viewTilesX; col++) {
            for (int row = 0; row < viewTilesY; row++) {
                for (int type = 0; type < 8; type++) {
                    emitSpriteTiles(type, col, row);
                }
            }
        }
        // frameOffsetX/Y shift fieldImage so that the block's prebuilt region lands on its
        // rectangle. When clipTop is above 0, the clip is also cut to the band below clipTop.
        for (int index = 0; index < spriteCount; index++) {
            int drawX = spriteX[index] - offsetX;
            int drawY = spriteY[index] - offsetY;
            if (clipTop > 0) {
                graphics.setClip(0, clipTop, GameCanvas.screenWidth, GameCanvas.screenHeight - clipTop);
                graphics.clipRect(drawX, drawY, spriteWidth[index], spriteHeight[index]);
            }
            else {
                graphics.setClip(drawX, drawY, spriteWidth[index], spriteHeight[index]);
            }
            graphics.drawImage(fieldImage, drawX - frameOffsetX[spriteType[index]], drawY - frameOffsetY[spriteType[index]], 0);
        }
        // tileImage is a horizontal strip of tiles, so drawing it at columnX - id * tileSize shows
        // tile id. Example: id 5, tileSize 16, columnX 32 places strip pixels 80 to 95 at screen x
        // 32 to 47. The column clip hides the rest of the strip.
        for (int bufferIndex = -1, col = 0; col < viewTilesX; col++) {
            int columnX = col * tileSize - offsetX;
            if (clipTop > 0) {
                graphics.setClip(0, clipTop, GameCanvas.screenWidth, GameCanvas.screenHeight - clipTop);
                graphics.clipRect(columnX, 0, tileSize, GameCanvas.screenHeight);
            }
            else {
                graphics.setClip(columnX, 0, tileSize, GameCanvas.screenHeight);
            }
            for (int row = 0; row < viewTilesY; row++) {
                if (viewBuffer[++bufferIndex] >= 0) {
                    graphics.drawImage(tileImage, columnX - viewBuffer[bufferIndex] * tileSize, row * tileSize - offsetY, 0);
                }
            }
        }
    }
    public static final void addSprite(int type, int x, int y, byte width, byte height) {
        // Blocks of one cell or none are left to the per-tile pass and take no sprite slot. Only
        // blocks of at least two cells are merged.
        if (width <= 1 && height <= 1) {
            return;
        }
        int index = spriteCount;
        // Sets every covered cell to -1 so later scans and the per-tile pass skip it. Columns x to
        // x+width-1 must be in view, which the caller's width cap ensures.
        for (int dy = 0; dy < height; dy++) {
            for (int dx = 0; dx < width; dx++) {
                viewBuffer[(x + dx) * viewTilesY + (y + dy)] = (byte)-1;
            }
        }
        spriteType[index] = (byte)type;
        // Sizes are stored in pixels. A 5×1 block at 16-pixel tiles becomes 80×16.
        spriteX[index] = x * tileSize;
        spriteY[index] = y * tileSize;
        spriteWidth[index] = width * tileSize;
        spriteHeight[index] = height * tileSize;
        spriteCount++;
    }
    public static final void emitSpriteTiles(int type, int x, int y) {
        byte width = 0;
        byte height = 0;
        // Counts matching cells downward from (x, y), capped by blockMaxRows and the view height;
        // the count is the block height.
        for (int dc = 0; dc < blockMaxRows[type] && (y + dc < viewTilesY) && (viewBuffer[x * viewTilesY + y + dc] == frameTile[type]); dc++) {
            height++;
        }
        if (height == 0) {
            return;
        }
        // Widens the block column by column, capped by blockMaxCols and the view width, and stops
        // at the first column whose cells are not all frameTile. Column 0 always matches, so width is
        // at least 1 when blockMaxCols > 0 and x is in view.
        for (int dx = 0; dx < blockMaxCols[type] && x + dx < viewTilesX; dx++) {
            for (int dy = 0; dy < height; dy++) {
                if (viewBuffer[(x + dx) * viewTilesY + (y + dy)] != frameTile[type]) {
                    // The first column that fails to match ends the block. It is emitted with the
                    // width counted so far, so a block is always a full rectangle of frameTile
                    // cells. Example: type 0 (frameTile 11, one row, up to 12 columns) with five
                    // 11s in a row gives width 5 and height 1.
                    addSprite(type, x, y, width, height);
                    return;
                }
            }

            width++;
        }
        // Reached when the width cap or the view edge ends the scan instead of a mismatch.
        addSprite(type, x, y, width, height);
    }
    /**
     * Builds fieldImage in 16-pixel cells to match the frameOffset table. Columns at x 0, 16, 32
     * and 48 are tall strips for types 4 to 7, up to 13 rows (208 pixels). The band at x 64 holds
     * rows for types 0, 1 and 2 at y 0, 16 and 32, and a 12×10 area for type 3 at y 48. Every cell
     * copies a fixed region of tileImage chosen by a negative draw x under a 16×16 clip.
     */
    public static final void buildFrameImages() {
        Graphics rgba = fieldImage.getGraphics();
        int i;
        // Repeats a three-tile vertical pattern every 48 pixels. The last pass at i = 192 runs
        // past the 208-pixel height, and those parts fall outside the image.
        for (i = 0; i < 208; i += 48) {
            rgba.setClip(0, i + 0, 16, 16);
            rgba.drawImage(tileImage, -384, i + 0, 0);
            rgba.setClip(0, i + 16, 16, 16);
            rgba.drawImage(tileImage, -400, i + 16, 0);
            rgba.setClip(0, i + 32, 16, 16);
            rgba.drawImage(tileImage, -416, i + 32, 0);
            rgba.setClip(16, i + 0, 16, 16);
            rgba.drawImage(tileImage, -496, i + 0, 0);
            rgba.setClip(16, i + 16, 16, 16);
            rgba.drawImage(tileImage, -512, i + 16, 0);
            rgba.setClip(16, i + 32, 16, 16);
            rgba.drawImage(tileImage, -528, i + 32, 0);
        }
        for (i = 0; i < 208; i += 48) {
            rgba.setClip(32, i + 0, 16, 16);
            rgba.drawImage(tileImage, -640, i + 0, 0);
            rgba.setClip(32, i + 16, 16, 16);
            rgba.drawImage(tileImage, -640, i + 16, 0);
            rgba.setClip(32, i + 32, 16, 16);
            rgba.drawImage(tileImage, -640, i + 32, 0);
            rgba.setClip(48, i + 0, 16, 16);
            rgba.drawImage(tileImage, -576, i + 0, 0);
            rgba.setClip(48, i + 16, 16, 16);
            rgba.drawImage(tileImage, -576, i + 16, 0);
            rgba.setClip(48, i + 32, 16, 16);
            rgba.drawImage(tileImage, -576, i + 32, 0);
        }
        for (i = 0; i < 192; i += 16) {
            rgba.setClip(64 + i, 0, 16, 16);
            rgba.drawImage(tileImage, 64 + i - 176, 0, 0);
        }
        // Alternates two source regions across the row, one per 16-pixel cell, stepping 32 pixels
        // per pair. The next loop does the same for y 32.
        for (i = 0; i < 192; i += 32) {
            rgba.setClip(64 + i + 0, 16, 16, 16);
            rgba.drawImage(tileImage, 64 + i + 0 - 688, 16, 0);
            rgba.setClip(64 + i + 16, 16, 16, 16);
            rgba.drawImage(tileImage, 64 + i + 16 - 688, 16, 0);
        }
        for (i = 0; i < 192; i += 32) {
            rgba.setClip(64 + i + 0, 32, 16, 16);
            rgba.drawImage(tileImage, 64 + i + 0 - 576, 32, 0);
            rgba.setClip(64 + i + 16, 32, 16, 16);
            rgba.drawImage(tileImage, 64 + i + 16 - 576, 32, 0);
        }
        // Fills all 192×160 pixels of the type 3 area, which is blockMaxCols 12 by blockMaxRows 10
        // cells of 16 pixels.
        for (i = 0; i < 192; i += 16) {
            for (int j = 0; j < 160; j += 16) {
                rgba.setClip(64 + i, 48 + j, 16, 16);
                rgba.drawImage(tileImage, 64 + i - 736, 48 + j, 0);
            }
        }
    }
    public static final void loadLevel(int levelIndex) {
        // clipTop keeps the map from drawing above that many pixels. It depends on the level
        // number and, for some levels, on section 2.
        if (GameState.currentLevel == 3 && levelIndex == 2) {
            clipTop = 115;
        }
        else if (GameState.currentLevel == 4 && levelIndex == 2) {
            clipTop = 80;
        }
        else if (GameState.currentLevel == 9 && levelIndex == 2) {
            clipTop = 115;
        }
        else if (GameState.currentLevel == 6 || GameState.currentLevel == 15) {
            clipTop = 80;
        }
        else if (GameState.currentLevel == 19) {
            clipTop = 30;
        }
        else if (GameState.currentLevel == 21) {
            clipTop = 50;
        }
        else {
            clipTop = 0;
        }
        mapReady = false;
        // Every cell starts empty, so cells past the decoded runs read as -1.
        for (int n = 0; n < 8192; n++) {
            tileData[n] = -1;
        }
        // Objects are pruned and memory collected before the new section's objects are spawned.
        GameObject.removeInactive();
        System.gc();
        short blockPixelW = 0;
        short backgroundImageId = 0;
        try {
            DataInputStream mapInput;
            (mapInput = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream(new StringBuffer("/").append(GameResources.currentMapName).append(".map").toString()))).readShort();
            mapInput.readShort();
            Player.player.direction = ((mapInput.readByte() == 4) ? ((byte)-1) : 1);
            mapInput.readByte();
            mapInput.readShort();
            short sectionCount = mapInput.readShort();
            // Every section up to levelIndex is decoded into tileData in turn. Object records are
            // always read so the stream stays aligned, but only those of section levelIndex are
            // spawned. The loop then breaks.
            for (int section = 0; section < sectionCount; section++) {
                mapCols = mapInput.readShort();
                mapRows = mapInput.readShort();
                blockPixelW = mapInput.readShort();
                backgroundImageId = mapInput.readShort();
                Camera.mode = (byte)mapInput.readShort();
                // Stored in pixels and shifted to 8-bit fixed point.
                Camera.offset = mapInput.readShort() << 8;
                short objectCount = mapInput.readShort();
                int tileIndex = 0;
                short encodedLength = mapInput.readShort();
                // run-length encoded tiles: run length, then tile id + 2
                for (int pos = 0; pos < encodedLength; pos += 2) {
                    int runLength = mapInput.readByte();
                    byte tile = (byte)(mapInput.readByte() - 2);
                    if (runLength < 0) {
                        // Treats the run length as unsigned: byte -56 becomes 200, allowing runs
                        // up to 255.
                        runLength += 256;
                    }
                    for (int offset = 0; offset < runLength; offset++) {
                        tileData[tileIndex + offset] = tile;
                    }
                    tileIndex += runLength;
                }
                for (int obj = 0; obj < objectCount; obj++) {
                    byte objectType = mapInput.readByte();
                    short startX = mapInput.readShort();
                    short startY = mapInput.readShort();
                    byte contentData = mapInput.readByte();
                    byte variant = mapInput.readByte();
                    short firstParam = mapInput.readShort();
                    short secondParam = mapInput.readShort();
                    if (section == levelIndex) {
                        GameObject.spawn(objectType, GameLoop.scaleUnit(startX << 8), GameLoop.scaleUnit(startY << 8), contentData, variant, firstParam, secondParam);
                    }
                }
                if (section == levelIndex) {
                    break;
                }
            }
            mapInput.close();
        }
        catch (Exception ex) {}
        // A value of 3 selects the 34-pixel tile strip images[21]. Any other value, including the
        // 0 left by a failed read, selects the 16-pixel strip images[20].
        switch (blockPixelW) {
            case 3: {
                tileImage = GameResources.images[21];
                tileSize = 34;
                break;
            }
            default: {
                tileImage = GameResources.images[20];
                tileSize = 16;
                break;
            }
        }
        buildFrameImages();
        // zoneIndex selects the backdrop layer and object tables used by scrollBackgrounds and
        // renderMap.
        switch (backgroundImageId) {
            case 3: {
                spriteSheet = GameResources.images[8];
                zoneIndex = 1;
                break;
            }
            case 4: {
                spriteSheet = GameResources.images[8];
                zoneIndex = 3;
                break;
            }
            default: {
                spriteSheet = GameResources.images[8];
                zoneIndex = 2;
                break;
            }
        }
        for (int index = 0; index < 10; index++) {
            scrollOffsets[index] = 0;
        }
        ParticleSystem.clear();
        // Limits the camera centre so the view stays inside the map. The addition binds before the
        // shift. Example: 100 columns of 16 pixels give maxX (1600 - 120) << 8 = 378880.
        Camera.minX = GameCanvas.halfWidth << 8;
        Camera.minY = GameCanvas.halfHeight << 8;
        Camera.maxX = -GameCanvas.halfWidth + mapCols * tileSize << 8;
        Camera.maxY = -GameCanvas.halfHeight + mapRows * tileSize << 8;
        Camera.x = Player.player.x;
        Camera.y = Player.player.y;
        Camera.snapTo(Player.player.x, Player.player.y);
        // Animation 0 is set first, then 5 when the player faces left (-1), otherwise 0 again.
        Player.player.flags = 30;
        Player.setAnimation(0);
        Player.setAnimation(Player.player.direction == -1 ? 5 : 0);
        Player.player.velocityX = (Player.player.velocityY = (Player.player.deltaY = (Player.player.accelerationX = 0)));
        currentLevel = levelIndex;
        // Set only after the tiles, images, camera and player are all in place.
        mapReady = true;
    }
    public static final void restartLevel(String mapName) {
        // Cleared before reset and reload so that renderMap draws nothing until loadLevel sets it
        // again.
        mapReady = false;
        GameState.reset();
        GameResources.loadMap(mapName);
    }
    public static final int tileAt(int x, int y) {
        int index;
        // Uses the same column-major layout as tileData. A negative linear index, or one past
        // mapCols * mapRows, returns -1 (empty).
        if ((index = x * mapRows + y) < 0 || index >= mapCols * mapRows) {
            return -1;
        }
        return tileData[index];
    }
    /**
     * Takes fixed-point coordinates and returns -1 for no collision, 0 for solid, or a slope kind
     * that indexes the dir tables. Objects of type 1 are checked before tiles. Their box is
     * lowered 8 pixels, and a hit makes the object the grabbed one and counts as solid.
     */
    public static final int getTileKind(int x, int y) {
        for (int i = 0; i < GameObject.count; i++) {
            GameObject obj;
            if ((obj = GameObject.pool[i]).type == 1) {
                int px = x >> 8;
                int py = y >> 8;
                if (GameLoop.rectsIntersect(px, py, 1, 1, (obj.x >> 8) + GameResources.entityBoxX[obj.type], (obj.y >> 8) + GameResources.entityBoxY[obj.type] + 8, GameResources.entityBoxWidth[obj.type], GameResources.entityBoxHeight[obj.type])) {
                    switch (obj.type) {
                        case 1: {
                            // State 1 changes to 3, with a timer of the bounds span in pixels
                            // divided by bounds[1]. State 2 changes to 5 with a timer of 15. State
                            // 6 makes the object pass-through, so the tile grid is not consulted.
                            switch (obj.state) {
                                case 1: {
                                    obj.timer = (obj.bounds[0] * tileSize - obj.bounds[2] * tileSize) / obj.bounds[1];
                                    obj.state = 3;
                                    break;
                                }
                                case 2: {
                                    obj.state = 5;
                                    obj.timer = 15;
                                    break;
                                }
                                case 6: {
                                    return -1;
                                }
                            }
                            if (Player.mode == 4) {
                                Player.setAnimation(1);
                            }
                            Player.grabbedObject = obj;
                            return 0;
                        }
                    }
                }
            }
        }
        int tile;
        // Pixels go to tile cells by dividing by tileSize. Example: fixed (8448, 4096) is pixel
        // (33, 16), which is cell (2, 1) for 16-pixel tiles.
        if ((tile = tileAt((x >> 8) / tileSize, (y >> 8) / tileSize)) >= 10 && tile <= 14) {
            return 0;
        }
        if (tile >= 20 && tile <= 22) {
            return 0;
        }
        if (tile >= 15 && tile <= 19) {
            return 0;
        }
        if (tile == 38) {
            return 0;
        }
        if (tile == 71 || tile == 72) {
            return 0;
        }
        // Tile pairs 0/49 up to 9/70 map to the slope kinds 2 to 11.
        if (tile == 0 || tile == 49) {
            return 2;
        }
        if (tile == 1 || tile == 50) {
            return 3;
        }
        if (tile == 2 || tile == 53) {
            return 4;
        }
        if (tile == 3 || tile == 54) {
            return 5;
        }
        if (tile == 4 || tile == 55) {
            return 6;
        }
        if (tile == 5 || tile == 56) {
            return 8;
        }
        if (tile == 6 || tile == 57) {
            return 7;
        }
        if (tile == 7 || tile == 68) {
            return 9;
        }
        if (tile == 8 || tile == 69) {
            return 10;
        }
        if (tile == 9 || tile == 70) {
            return 11;
        }
        if (tile >= 23 && tile <= 26) {
            return 1;
        }
        if (tile >= 32 && tile <= 35) {
            return 12;
        }
        if (tile == 28) {
            return 13;
        }
        if (tile == 31) {
            return 15;
        }
        if (tile == 27) {
            return 14;
        }
        if (tile >= 29 && tile <= 30) {
            return 14;
        }
        return -1;
    }
    public static final boolean isSolid(int x, int y) {
        int tileKind;
        // Kinds 0, 1 and 12 are fully solid and return before the slope test. Kinds 1 and 12 must
        // do so, because their dirSin is 0 and it is the divisor below.
        if ((tileKind = getTileKind(x, y)) == -1) {
            return false;
        }
        if (tileKind == 0) {
            return true;
        }
        if (tileKind == 1) {
            return true;
        }
        if (tileKind == 12) {
            return true;
        }
        // y >> 12 << 12 rounds down to a multiple of 4096, the top of a 16-pixel row in fixed
        // point (y 5000 becomes 4096). The slope term taken from -dirCos/dirSin and the point's
        // position inside the tile is added to it, plus dirPhase pixels. Points at or below that
        // line are solid.
        if (y >= (y >> 12 << 12) + GameLoop.scale(GameLoop.fixedDivide(-dirCos[tileKind], dirSin[tileKind]), GameLoop.wrapPow2(x, tileSize << 8)) + (dirPhase[tileKind] << 8)) {
            return true;
        }
        return false;
    }

}
