/*
 * Runs a fixed pool of up to 32 particles stored as parallel arrays, with the live ones packed
 * into indices 0 to count-1. Each spawn method appends at count, filling position, velocity,
 * acceleration, life and type, and stops once the pool is full. update integrates the motion and
 * counts life down, removing expired slots by moving the last slot into the hole. draw maps each
 * slot through Camera to the screen and picks a frame from sheet images[11] by type and remaining
 * life. spawnDebris and clear reset the pool.
 */
import javax.microedition.lcdui.Graphics;

public final class ParticleSystem
{
    /**
     * Remaining ticks; update removes a slot whose life is zero.
     */
    private static int[] life = new int[32];
    private static int[] x = new int[32];
    private static int[] y = new int[32];
    private static int[] velX = new int[32];
    private static int[] velY = new int[32];
    private static int[] accelX = new int[32];
    private static int[] accelY = new int[32];
    /**
     * Chooses the look in draw; for types 2 to 5, draw also rewrites this value to animate them.
     */
    private static int[] type = new int[32];
    /**
     * Number of live slots; entries at or past this index are stale and ignored.
     */
    public static int count = 0;

    public static final void update()
    {
        for (int i = 0; i < count; i++)
        {
            if (life[i] == 0)
            {
                removeAt(i);
                // removeAt moves the last slot into i, so i is stepped back to process that moved
                // slot instead of skipping it.
                i--;
            }
            else
            {
                // Velocity takes the acceleration first, so the new velocity already moves the
                // particle this tick; e.g. velY -1024 with accelY 256 moves it by -768.
                velX[i] += accelX[i];
                velY[i] += accelY[i];
                x[i] += velX[i];
                y[i] += velY[i];

                life[i]--;
            }
        }
    }

    public static final void draw(Graphics g)
    {
        for (int i = 0; i < count; i++)
        {
            // Both results are whole pixels, so each frame below is placed by pixel offsets.
            int sx = Camera.toScreenX(x[i]);
            int sy = Camera.toScreenY(y[i]);

            // Most cases draw one frame from sheet images[11]. The clip is the frame's size at the
            // screen point, and the sheet is drawn shifted left by the frame's column so only that
            // column range shows; e.g. a clip 9 wide with sx - 85 shows sheet columns 85 to 93.
            // Anchor 0 is top-left.
            switch (type[i])
            {
                case 0:
                {
                    g.setClip(sx, sy, 3, 3);
                    g.drawImage(GameResources.images[11], sx, sy, 0);
                    break;	
                }

                case 1:
                {
                    // Frame shrinks as the remaining life runs down
                    switch (life[i] * 3 / 12)
                    {
                        // Integer life*3/12: lives 0 to 3 give case 0, 4 to 7 case 1 and 8 to 11
                        // case 2; life 12 or more matches no case and draws nothing.
                        case 0:
                            g.setClip(sx, sy, 3, 3);
                            g.drawImage(GameResources.images[11], sx - 75, sy, 0);
                            break;

                        case 1:
                            g.setClip(sx, sy, 7, 7);
                            g.drawImage(GameResources.images[11], sx - 78, sy, 0);
                            break;

                        case 2:
                            g.setClip(sx, sy, 9, 9);
                            g.drawImage(GameResources.images[11], sx - 85, sy, 0);
                            break;
                    }

                    break;
                }

                case 14:
                    // Frames grow from life 2 to 6 while the y offset shrinks by one per step, so
                    // every frame stays centred at sy+6.5 (e.g. 13 tall at +0, 3 tall at +5).
                    // Lives outside 2 to 6 fall to the smallest frame.
                    switch (life[i])
                    {
                        case 2:
                            g.setClip(sx, sy + 4, 5, 5);
                            g.drawImage(GameResources.images[11], sx - 162, sy + 4, 0);
                            break;

                        case 3:
                            g.setClip(sx, sy + 3, 7, 7);
                            g.drawImage(GameResources.images[11], sx - 166, sy + 3, 0);
                            break;

                        case 4:
                            g.setClip(sx, sy + 2, 9, 9);
                            g.drawImage(GameResources.images[11], sx - 173, sy + 2, 0);
                            break;

                        case 5:
                            g.setClip(sx, sy + 1, 11, 11);
                            g.drawImage(GameResources.images[11], sx - 183, sy + 1, 0);
                            break;

                        case 6:
                            g.setClip(sx, sy + 0, 13, 13);
                            g.drawImage(GameResources.images[11], sx - 194, sy + 0, 0);
                            break;

                        default:
                            g.setClip(sx, sy + 5, 3, 3);
                            g.drawImage(GameResources.images[11], sx - 159, sy + 5, 0);
                            break;
                    }

                    break;

                case 13:
                    // The frame is chosen by the exact remaining life: lives 2, 3 and 4 get their
                    // own widths, and any other life uses the default frame.
                    switch (life[i])
                    {
                        case 2:
                            g.setClip(sx, sy, 17, 10);
                            g.drawImage(GameResources.images[11], sx - 279, sy, 0);
                            break;

                        case 3:
                            g.setClip(sx, sy, 23, 8);
                            g.drawImage(GameResources.images[11], sx - 256, sy, 0);
                            break;

                        case 4:
                            g.setClip(sx, sy, 31, 8);
                            g.drawImage(GameResources.images[11], sx - 222, sy, 0);
                            break;

                        default:
                            g.setClip(sx, sy, 19, 7);
                            g.drawImage(GameResources.images[11], sx - 297, sy, 0);
                            break;
                    }

                    break;

                // Same scheme as type 13, using a different set of sheet columns.
                case 12:
                    switch (life[i])
                    {
                        case 2:
                            g.setClip(sx, sy, 17, 10);
                            g.drawImage(GameResources.images[11], sx - 336, sy, 0);
                            break;

                        case 3:
                            g.setClip(sx, sy, 23, 8);
                            g.drawImage(GameResources.images[11], sx - 353, sy, 0);
                            break;

                        case 4:
                            g.setClip(sx, sy, 31, 8);
                            g.drawImage(GameResources.images[11], sx - 379, sy, 0);
                            break;

                        default:
                            g.setClip(sx, sy, 19, 7);
                            g.drawImage(GameResources.images[11], sx - 316, sy, 0);
                            break;
                    }

                    break;

                case 11:
                    switch (life[i])
                    {
                        case 2:
                            g.setClip(sx, sy, 11, 8);
                            g.drawImage(GameResources.images[11], sx - 425, sy, 0);
                            break;

                        case 3:
                            g.setClip(sx, sy, 15, 8);
                            g.drawImage(GameResources.images[11], sx - 410, sy, 0);
                            break;

                        case 4:
                            g.setClip(sx, sy, 16, 8);
                            g.drawImage(GameResources.images[11], sx - 221, sy, 0);
                            break;

                        default:
                            g.setClip(sx, sy, 11, 7);
                            g.drawImage(GameResources.images[11], sx - 436, sy, 0);
                            break;
                    }

                    break;

                case 10:
                    switch (life[i])
                    {
                        case 2:
                            g.setClip(sx, sy, 11, 8);
                            g.drawImage(GameResources.images[11], sx - 456, sy, 0);
                            break;

                        case 3:
                            g.setClip(sx, sy, 15, 8);
                            g.drawImage(GameResources.images[11], sx - 467, sy, 0);
                            break;

                        case 4:
                            g.setClip(sx, sy, 15, 8);
                            g.drawImage(GameResources.images[11], sx - 395, sy, 0);
                            break;

                        default:
                            g.setClip(sx, sy, 10, 5);
                            g.drawImage(GameResources.images[11], sx - 446, sy, 0);
                            break;
                    }

                    break;

                case 9:
                    // These frames start nine pixels down the sheet, so the image is drawn at sy -
                    // 9 while the clip stays at sy.
                    switch (life[i])
                    {
                        case 2:
                            g.setClip(sx, sy, 8, 5);
                            g.drawImage(GameResources.images[11], sx - 231, sy - 9, 0);
                            break;

                        case 3:
                            g.setClip(sx, sy, 9, 5);
                            g.drawImage(GameResources.images[11], sx - 222, sy - 9, 0);
                            break;

                        default:
                            g.setClip(sx, sy, 7, 3);
                            g.drawImage(GameResources.images[11], sx - 239, sy - 9, 0);						
                            break;
                    }

                    break;

                case 8:
                    switch (life[i])
                    {
                        case 2:
                            g.setClip(sx, sy, 8, 5);
                            g.drawImage(GameResources.images[11], sx - 253, sy - 9, 0);
                            break;

                        case 3:
                            g.setClip(sx, sy, 9, 5);
                            g.drawImage(GameResources.images[11], sx - 261, sy - 9, 0);
                            break;

                        default:
                            g.setClip(sx, sy, 7, 3);
                            g.drawImage(GameResources.images[11], sx - 246, sy - 9, 0);						
                            break;
                    }

                    break;

                case 7:
                {
                    // The colour is set here because the sheet-based cases never set one, and g
                    // comes from the caller.
                    g.setColor(0x00FFFFFF);
                    g.setClip(sx, sy, 1, 1);
                    g.fillRect(sx, sy, 1, 1);
                    break;
                }

                case 6:
                {
                    // Blinks near the end: once life drops below 8, even lives are skipped. From
                    // spawnFlash's 16 it draws at every life down to 8, then only at 7, 5, 3 and
                    // 1.
                    if ((life[i] < 8) && (life[i] % 2 == 0))
                        break;

                    g.setClip(sx, sy, 3, 3);
                    g.drawImage(GameResources.images[11], sx, sy, 0);
                    break;
                }

                case 2:
                case 3:
                case 4:
                case 5:
                {
                    // Types 2 to 5 form a four-step loop 2, 3, 4, 5 and back to 2. draw itself
                    // advances the type whenever it sees an even life, and types 3 and 5 share the
                    // frame at sheet column 121.
                    if (type[i] == 2)
                    {
                        g.setClip(sx, sy + 4, 19, 11);
                        g.drawImage(GameResources.images[11], sx - 102, sy + 4, 0);

                        if (life[i] % 2 == 0)
                            type[i] = 3;
                    }
                    else if (type[i] == 3)
                    {
                        g.setClip(sx, sy, 19, 10);
                        g.drawImage(GameResources.images[11], sx - 121, sy, 0);

                        if (life[i] % 2 == 0)
                            type[i] = 4;
                    }
                    else if (type[i] == 4)
                    {
                        g.setClip(sx, sy - 4, 19, 14);
                        g.drawImage(GameResources.images[11], sx - 140, sy - 4, 0);

                        if (life[i] % 2 == 0)
                            type[i] = 5;
                    }
                    else if (type[i] == 5)
                    {
                        g.setClip(sx, sy, 19, 10);
                        g.drawImage(GameResources.images[11], sx - 121, sy, 0);

                        if (life[i] % 2 == 0)
                            type[i] = 2;
                    }

                    // Once the 19-pixel-wide frame is wholly left of the screen, life is zeroed so
                    // the next update removes the particle.
                    if (sx < -19)
                        life[i] = 0;

                    break;
                }

                default:
                {
                    // Any other type indexes GameResources.images directly and draws the whole
                    // image, so the type must be a valid index there.
                    g.setClip(sx, sy, GameResources.images[type[i]].getWidth(), GameResources.images[type[i]].getHeight());
                    g.drawImage(GameResources.images[type[i]], sx, sy, 0);
                    break;
                }
            }
        }
    }

    public static final void spawnSparks(final GameObject obj)
    {
        // Sparks are all or nothing: six slots must fit with one to spare, so count must be 25 or
        // less.
        if (count + 6 >= 32)
            return;

        // The offset is half of (box x + box width) pixels, turned into fixed point; e.g. box x 4
        // and width 12 give (16 << 8) >> 1 = 2048, which is eight pixels.
        int cx = obj.x + (((GameResources.entityBoxX[obj.type] + GameResources.entityBoxWidth[obj.type]) << 8) >> 1);
        int cy = obj.y + (((GameResources.entityBoxY[obj.type] + GameResources.entityBoxHeight[obj.type]) << 8) >> 1);

        // In game state 2 the origin moves 4096 (16 pixels) right, and on level -2 it also moves
        // 16 pixels down.
        if (GameLoop.currentState == 2)
        {
            cx += 4096;

            if (GameState.currentLevel == -2)
                cy += 4096;
        }

        for (int i = 0; i < 6; i++)
        {
            life[count] = 6;
            x[count] = cx;
            y[count] = cy;

            // Six directions about 60 degrees apart at nearly equal speed: either 1024 straight
            // sideways, or 512 sideways with 884 vertical. The second has a length of about 1021,
            // since 884 is close to 512 times the square root of 3.
            switch (i)
            {
                case 0:
                {
                    velX[count] = 4096 >> 2;
                    velY[count] = 0;
                    break;
                }

                case 1:
                {
                    velX[count] = 2048 >> 2;
                    velY[count] = -884;
                    break;
                }

                case 2:
                {
                    velX[count] = -(2048 >> 2);
                    velY[count] = -884;
                    break;
                }

                case 3:
                {
                    velX[count] = -(4096 >> 2);
                    velY[count] = 0;
                    break;
                }

                case 4:
                {
                    velX[count] = -(2048 >> 2);
                    velY[count] = 884;
                    break;
                }

                case 5:
                {
                    velX[count] = 2048 >> 2;
                    velY[count] = 884;
                    break;
                }
            }

            accelX[count] = 0;
            accelY[count] = 0;
            // Life 6 with type 14 starts each spark on the largest 13-pixel frame, which shrinks
            // as life counts down.
            type[count] = 14;
            count++;
        }
    }

    public static final void spawnMuzzleLeft()
    {
        if (count == 32)
            return;

        // Starts 32 pixels (8192) below the player's origin and moves 4 pixels (1024) left per
        // tick for five ticks; spawnMuzzleRight mirrors it to the right with type 13.
        life[count] = 5;
        x[count] = Player.player.x + 0;
        y[count] = Player.player.y + 8192;
        velX[count] = -4096 >> 2;
        velY[count] = 0;
        accelX[count] = 0;
        accelY[count] = 0;
        type[count] = 12;
        count++;
    }

    public static final void spawnMuzzleRight()
    {
        if (count == 32)
            return;

        life[count] = 5;
        x[count] = Player.player.x + 0;
        y[count] = Player.player.y + 8192;
        velX[count] = 4096 >> 2;
        velY[count] = 0;
        accelX[count] = 0;
        accelY[count] = 0;
        type[count] = 13;
        count++;
    }

    /**
     * Same placement and speed as spawnMuzzleRight, but drawn as type 10.
     */
    public static final void spawnDustRight()
    {
        if (count == 32)
            return;

        life[count] = 5;
        x[count] = Player.player.x + 0;
        y[count] = Player.player.y + 8192;
        velX[count] = 4096 >> 2;
        velY[count] = 0;
        accelX[count] = 0;
        accelY[count] = 0;
        type[count] = 10;
        count++;
    }

    public static final void spawnDustLeft()
    {
        if (count == 32)
            return;

        life[count] = 5;
        x[count] = Player.player.x + 0;
        y[count] = Player.player.y + 8192;
        velX[count] = -4096 >> 2;
        velY[count] = 0;
        accelX[count] = 0;
        accelY[count] = 0;
        type[count] = 11;
        count++;
    }

    /**
     * Starts 16 pixels (4096) right of the player and drifts right at 512 per tick for four ticks.
     * spawnSplashRight instead starts at the player's origin and drifts left.
     */
    public static final void spawnSplashLeft()
    {
        if (count == 32)
            return;

        life[count] = 4;
        x[count] = Player.player.x + 4096;
        y[count] = Player.player.y + 8192;
        velX[count] = 2048 >> 2;
        velY[count] = 0;
        accelX[count] = 0;
        accelY[count] = 0;
        type[count] = 8;
        count++;
    }

    public static final void spawnSplashRight()
    {
        if (count == 32)
            return;

        life[count] = 4;
        x[count] = Player.player.x + 0;
        y[count] = Player.player.y + 8192;
        velX[count] = -(2048 >> 2);
        velY[count] = 0;
        accelX[count] = 0;
        accelY[count] = 0;
        type[count] = 9;
        count++;
    }

    public static final void spawnRain()
    {
        // One particle per 256 of vertical speed: velocityY * 16 / 4096 is velocityY / 256,
        // truncated, so 1024 gives 4. Speeds below 256, or negative ones, give none.
        int N = (Player.player.velocityY * 16) / 4096;
        for (int i = 0; i < N; i++)
        {
            if (count == 32)
                return;

            x[count] = Player.player.x + 2048;
            y[count] = Player.player.y + 10240;
            velX[count] = GameLoop.randomInt(2048) - 1024;
            // Launched upward (negative y) and pulled back down by accelY 512 each tick.
            velY[count] = (GameLoop.randomInt(1024) + 3072) * -1;
            life[count] = GameLoop.randomInt(16);
            accelY[count] = 256 << 1;
            type[count] = 7;
            count++;
        }
    }

    public static final void spawnDebris(final int dirX, final int dirY)
    {
        // Resets the pool, discarding every live particle, then fills all 32 slots with type 0
        // debris.
        count = 0;

        for (byte i = 0; i < 32; i++)
        {
            if (count == 32)
                return;

            switch (Player.mode)
            {
                // In player mode 2 the debris starts at a fixed point by the player and is thrown
                // right and upward. It falls under 128, half the gravity of the other branch, and
                // ignores dirX and dirY.
                case 2:
                {
                    accelY[count] = 256 >> 1;
                    x[count] = Player.player.x + 6144;
                    y[count] = Player.player.y + 5120;
                    velX[count] = GameLoop.randomInt(3072) + 1536;
                    velY[count] = GameLoop.randomInt(12600) * -1;
                    life[count] = GameLoop.randomInt(12);
                    break;
                }

                default:
                {
                    x[count] = Player.player.x + 3072 + GameLoop.randomInt(2048) + GameLoop.randomInt(2048);
                    y[count] = Player.player.y + 6144 + GameLoop.randomInt(2048) + GameLoop.randomInt(2048);
                    life[count] = GameLoop.randomInt(8) + 8;
                    accelY[count] = 256;

                    // Pieces for which randomInt(8) returns 0 fly along dirX; all the others are
                    // thrown against dirX.
                    if (GameLoop.randomInt(8) == 0)
                    {
                        velX[count] = dirX * (GameLoop.randomInt(2) + 12);
                        velY[count] = dirY * (GameLoop.randomInt(2) + 10);
                        break;
                    }

                    velX[count] = dirX * -(GameLoop.randomInt(12) + 8);
                    velY[count] = dirY * (GameLoop.randomInt(8) + 8);
                    break;
                }
            }

            type[count] = 0;
            count++;
        }
    }

    public static final void spawnSmoke(final GameObject obj)
    {
        if (count == 32)
            return;

        // Smoke goes behind a mostly horizontal mover: 8 pixels (2048) to the right when velocityX
        // is negative, and to the left otherwise. A mostly vertical or still object gets a random
        // offset of up to 1536 on each axis instead.
        if (GameLoop.abs(obj.velocityX) > GameLoop.abs(obj.velocityY))
        {
            x[count] = obj.x + (obj.velocityX < 0 ? 2048 : -2048);
            y[count] = obj.y + GameLoop.randomInt(1536);
        }
        else
        {
            x[count] = obj.x + GameLoop.randomInt(1536);
            y[count] = obj.y + GameLoop.randomInt(1536);
        }

        velX[count] = 0;
        velY[count] = 0;
        accelY[count] = 0;
        // Smoke stays still; only its life, through the type 1 frame choice, changes how it looks.
        life[count] = GameLoop.randomInt(8) + 4;
        type[count] = 1;
        count++;
    }

    public static final void spawnSmokePuffs()
    {
        // Adds two stationary smoke puffs at different offsets from the player. Each one checks
        // capacity, so a nearly full pool gets only the first.
        if (count == 32)
            return;

        x[count] = Player.player.x + 3072 + GameLoop.randomInt(2048);
        y[count] = Player.player.y + 2048 + GameLoop.randomInt(2048);
        velX[count] = 0;
        velY[count] = 0;
        accelY[count] = 0;
        life[count] = GameLoop.randomInt(8) + 4;
        type[count] = 1;
        count++;

        if (count == 32)
            return;

        x[count] = Player.player.x + 2048 + GameLoop.randomInt(2048);
        y[count] = Player.player.y + 4096 + GameLoop.randomInt(2048);
        velX[count] = 0;
        velY[count] = 0;
        accelY[count] = 0;
        life[count] = GameLoop.randomInt(8) + 4;
        type[count] = 1;
        count++;
    }

    public static final void spawnSparkles()
    {
        int N = GameLoop.randomInt(6);
        N += 4;

        for (int i = 0; i < N; i++)
        {
            if (count == 32)
                return;

            x[count] = Camera.x + GameCanvas.cameraXFixed + GameLoop.randomInt(GameCanvas.worldWidthFixed);
            y[count] = GameLoop.randomInt(GameCanvas.cameraYFixed) + GameCanvas.cameraYFixed;
            // + binds tighter than <<, so this is -((r + 6) << 8): at least 6 pixels left per
            // tick, e.g. r = 0 gives -1536.
            velX[count] = (GameLoop.randomInt(6) + 6 << 8) * -1;
            velY[count] = GameLoop.randomInt(768) * -1;
            accelX[count] = 0;
            accelY[count] = 0;
            life[count] = 176;
            // Gives a random starting phase in the type 2 to 5 animation loop. Life 176 lasts
            // long, and draw ends the particle early once it passes the left edge.
            type[count] = GameLoop.randomInt(4) + 2;
            count++;
        }
    }

    public static final void spawnFlash(final int X, final int Y)
    {
        if (count == 32)
            return;

        // Random sideways speed in either direction, thrown upward and pulled down by gravity 256;
        // type 6 with life 16 makes it blink during its last ticks.
        velX[count] = GameLoop.randomInt(2048) * (GameLoop.randomInt(2) == 0 ? -1 : 1);
        velY[count] = -(GameLoop.randomInt(1024) + 1024);
        x[count] = X;
        y[count] = Y;
        accelY[count] = 256;
        type[count] = 6;
        life[count] = 16;
        count++;
    }

    public static final void spawnBurst(final int N, final int X, final int Y, final int lifeSpan, final int particleType)
    {
        spawnBurst(N, X, Y, lifeSpan, particleType, false);
    }

    /**
     * Adds up to N white-pixel particles that share one origin and life, stopping silently when
     * the pool fills. With bOverrideCamera, X and Y are offsets from Camera.x and Camera.y rather
     * than world positions.
     */
    public static final void spawnBurst(final int N, final int X, final int Y, final int lifeSpan, final int particleType, final boolean bOverrideCamera)
    {
        for (int i = 0; i < N; i++)
        {
            if (count == 32)
                return;

            // Small random sideways speed on either side of zero, thrown upward at 1024 or more,
            // under gravity 256.
            velX[count] = GameLoop.randomInt(1024) - 512;
            velY[count] = (GameLoop.randomInt(1024) + 1024) * -1;
            x[count] = X;
            y[count] = Y;
            type[count] = 7;
            accelY[count] = 256;

            if (bOverrideCamera)
            {
                x[count] += Camera.x;
                y[count] += Camera.y;
            }

            life[count] = lifeSpan;
            count++;
        }
    }

    /**
     * Removes slot i by copying the last live slot into it, so order is not kept and i must be
     * below count. Every array field is copied, so the moved particle stays intact.
     */
    public static final void removeAt(final int i)
    {
        count--;

        type[i] = type[count];
        life[i] = life[count];
        x[i] = x[count];
        y[i] = y[count];
        velX[i] = velX[count];
        velY[i] = velY[count];
        accelX[i] = accelX[count];
        accelY[i] = accelY[count];
    }

    public static final void clear()
    {
        // Only the count is reset; the array contents remain, but entries at or past count are
        // ignored.
        count = 0;
    }
}
