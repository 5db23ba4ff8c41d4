/*
 * Keeps a fixed pool of 127 reusable game objects and drives their per-tick update and drawing.
 * spawn claims the slot at index count, resets it and sets flags, image and motion limits by type;
 * updateAll then steps each active object's animation, movement, tile push-out, velocity
 * integration and per-type state machine in updateBehavior, and finally compacts away objects
 * marked dead. render draws the active objects in reverse pool order over two passes, with a few
 * types drawn as spinning rings of dots. Tile queries share one probe point kept in static fields,
 * and initPool must run before any spawn.
 */
import javax.microedition.lcdui.Graphics;

public final class GameObject {

    /**
     * flags is a bit set read by updateAll: 1 stops all updating, 2 advances animation, 4 applies
     * velocity and acceleration, 8 pushes the object out of solid tiles, 16 runs updateBehavior,
     * and 32 lets the object be skipped while off screen in game states 1, 3 and 6. type indexes
     * the GameResources per-type tables and picks the case in spawn, render and updateBehavior.
     */
    public byte type, flags;
    /**
     * frame indexes the GameResources frame tables; frameTimer counts the ticks left on it, and
     * updateAll moves to the next frame once it drops below zero.
     */
    public int frame, frameTimer;
    /**
     * direction is -1 or 1 for most types (spawn maps dir 4 to -1 and anything else to 1), but
     * types 1, 19 and 101 overwrite it with the raw direction code. state is the current step of
     * the type's state machine.
     */
    public byte direction, state;
    /**
     * Positions and velocities are world units with 8 fractional bits: shifting right by 8 gives
     * the unit tileSize is counted in, as tileIdAt shows. timer drops by one on each
     * updateBehavior call in game states 1 and 6, and the state machines compare it in several
     * ways (== 0, <= 0, < 0), which differ by one tick.
     */
    public int x, y, velocityX, velocityY, timer;
    /**
     * bounds holds per-type parameters and is not always a box: spawn puts param0 and param1 in
     * slots 0 and 1; types 10 and 17 replace all four with a floor rectangle from computeBounds;
     * type 1 uses them as distance and speed; type 5 keeps a tilt angle in slot 3; type 15 keeps
     * the type and state of the object it spawns.
     */
    public int[] bounds = new int[4];
    public boolean alive;
    /**
     * target is the object last spawned by a type 15 spawner; it is cleared once that object stops
     * being alive, so a spawner has at most one child at a time.
     */
    public GameObject target;
    /**
     * accelerationX and deltaY are one-tick inputs: updateAll adds them to velocity and then
     * zeroes them, so behaviour code has to set them again on each tick it wants a push.
     * accelerationY persists and is folded into deltaY every tick. maxVelocityX and maxVelocityY
     * are the clamp limits for velocity, and speed is a per-type step size read directly by
     * updateBehavior.
     */
    public int imageIndex, maxVelocityX, maxVelocityY, accelerationX, deltaY, accelerationY, speed;
    /**
     * count is the number of active objects: pool[0] to pool[count - 1] are live, and the slots
     * from count upward hold objects waiting for reuse.
     */
    public static int count = 0;
    /**
     * pool is filled once by initPool and its objects are never replaced, so a kept reference such
     * as target keeps pointing at the same object even after it is removed and later respawned as
     * something else.
     */
    public static final GameObject[] pool = new GameObject[127];
    /**
     * probeX and probeY hold the last point computed by setProbe; every collision query overwrites
     * them, so they must be read right after the call that set them.
     */
    public static int probeX = 0, probeY = 0;
    /**
     * spread is the base radius of the dot rings drawn by render.
     */
    public static int spread = 15;
    /**
     * angle advances by angleStep degrees on each render call and wraps at 360, which spins the
     * rings.
     */
    public static int angle = 0, angleStep = 6;
    /**
     * spreadOffset moves the region of image 11 that type 5 ring dots are cut from, 18 pixels per
     * step.
     */
    public static int spreadOffset = 0;
    /**
     * particleCount is the number of dots in each ring; it also divides 360 to space them.
     */
    public static int particleCount = 16;

    /**
     * Returns a pool slot to a blank state before reuse. flags 1 keeps it frozen in updateAll
     * until spawn writes the real flags, and alive is set true so the compaction pass in updateAll
     * keeps it.
     */
    public static final void reset(GameObject obj) {
        obj.type = 0;
        obj.flags = 1;
        obj.frame = 0;
        obj.frameTimer = 0;
        obj.imageIndex = 0;
        obj.direction = 0;
        obj.state = 0;
        obj.x = obj.y = 0;
        obj.velocityX = obj.velocityY = 0;
        obj.maxVelocityX = obj.maxVelocityY = 0;
        obj.accelerationX = obj.deltaY = 0;
        obj.accelerationY = obj.speed = 0;
        obj.timer = 0;
        obj.bounds[0] = obj.bounds[1] = obj.bounds[2] = obj.bounds[3] = 0;
        obj.alive = true;
        obj.target = null;
    }

    /**
     * Allocates each pool slot once. spawn reuses pool[count] and never allocates, so this has to
     * run before the first spawn, otherwise spawn would work on a null slot.
     */
    public static final void initPool() {
        for (int i = 0; i < 127; i++) {
            pool[i] = new GameObject();
            System.gc();
        }
    }

    // Swaps the slot with the last active one and shrinks the active count
    public static final void removeAt(int index) {
        // The removed object is moved to index count rather than discarded, so pool order changes
        // and the next spawn reuses it. Example: with count 5, removeAt(1) makes count 4 and swaps
        // pool[1] with pool[4], so the former last object now sits at index 1.
        count--;
        GameObject temp = pool[index];
        pool[index] = pool[count];
        pool[count] = temp;
    }

    // Removes every object except the player's
    public static final void removeInactive() {
        // Each removal swaps a later object into slot i, so i is stepped back to test that object
        // too. If the player is active it ends as the only active object, at index 0 with count 1;
        // otherwise count ends at 0.
        for (int i = 0; i < count; i++) {
            if (pool[i] != Player.player) {
                removeAt(i);
                i--;
            }
        }
    }

    public static final void updateAll() {
        // The loop bound is read again on every pass, so objects spawned by behaviour code during
        // the loop land at index count and are updated in this same pass.
        for (int i = 0; i < count; i++) {
            GameObject obj = pool[i];
            // With bit 1 set none of the steps below run, though render still draws the object.
            if ((obj.flags & 1) == 0) {
                // Off-screen skipping through bit 32 happens only in game states 1, 3 and 6. The
                // object's screen box is tested against the screen area widened by halfWidth and
                // halfHeight, so objects a little outside the view keep updating.
                if (GameLoop.currentState == 1 || GameLoop.currentState == 6 || GameLoop.currentState == 3) {
                    if ((obj.flags & 32) != 0
                            && !GameLoop.rectsIntersect(
                                    Camera.toScreenX(obj.x) + GameResources.entityBoxX[obj.type],
                                    Camera.toScreenY(obj.y) + GameResources.entityBoxY[obj.type],
                                    GameResources.entityBoxWidth[obj.type], GameResources.entityBoxHeight[obj.type], -GameCanvas.halfWidth, -GameCanvas.halfHeight,
                                    GameCanvas.screenWidth + GameCanvas.halfWidth, GameCanvas.screenHeight + GameCanvas.halfHeight)) {
                        continue;
                    }
                }
                if ((obj.flags & 2) != 0) {
                    obj.frameTimer--;
                    if (obj.frameTimer < 0) {
                        // Animation steps once frameTimer goes below zero. The next frame comes
                        // from frameNext[frame] and its hold time from frameDuration of that new
                        // frame.
                        obj.frame = GameResources.frameNext[obj.frame];
                        obj.frameTimer = GameResources.frameDuration[obj.frame];
                    }
                }
                // Position moves by the velocity left from the previous tick, before this tick's
                // accelerations are integrated further down. Each axis step is clamped to one tile
                // (tileSize << 8) per tick; only the player in mode 8 moves by its full velocity.
                if ((obj.flags & 4) != 0) {
                    int speedLimit = LevelRenderer.tileSize << 8;
                    if (obj == Player.player) {
                        if (Player.mode == 8) {
                            obj.x += obj.velocityX;
                            obj.y += obj.velocityY;
                        } else {
                            obj.x += GameLoop.clamp(obj.velocityX, -speedLimit, speedLimit);
                            obj.y += GameLoop.clamp(obj.velocityY, -speedLimit, speedLimit);
                        }
                    } else {
                        obj.x += GameLoop.clamp(obj.velocityX, -speedLimit, speedLimit);
                        obj.y += GameLoop.clamp(obj.velocityY, -speedLimit, speedLimit);
                    }
                }
                // Non-player objects are pushed out of solid tiles one step at a time: the tile
                // kind under the probe point indexes dirCos and dirSin for a push vector, and the
                // loop repeats until the probe point is no longer solid. The player uses
                // Player.resolveCollisions instead.
                if ((obj.flags & 8) != 0) {
                    if (obj != Player.player) {
                        while (collidesAt(obj, 0, 0)) {
                            setProbe(obj);
                            int tileDir = LevelRenderer.getTileKind(probeX, probeY);
                            obj.x += LevelRenderer.dirCos[tileDir];
                            obj.y += LevelRenderer.dirSin[tileDir];
                        }
                    } else {
                        Player.resolveCollisions();
                    }
                }
                // accelerationY is first folded into deltaY, then the player's input may add its
                // own pushes, then accelerationX and deltaY change velocity, which is clamped to
                // the max limits. Because accelerationX and deltaY are zeroed here and
                // updateBehavior runs afterwards, an impulse set in updateBehavior is applied on
                // the next tick.
                if ((obj.flags & 4) != 0) {
                    obj.deltaY += obj.accelerationY;
                    if (obj == Player.player) {
                        Player.applyInput();
                    }
                    obj.velocityX += obj.accelerationX;
                    obj.velocityY += obj.deltaY;
                    obj.velocityX = GameLoop.clamp(obj.velocityX, -obj.maxVelocityX, obj.maxVelocityX);
                    obj.velocityY = GameLoop.clamp(obj.velocityY, -obj.maxVelocityY, obj.maxVelocityY);
                    obj.accelerationX = obj.deltaY = 0;
                }
                // Behaviour runs after movement and integration, so it sees this tick's position
                // and velocity.
                if ((obj.flags & 16) != 0) {
                    updateBehavior(obj);
                }
                // An object whose position point leaves the map rectangle (mapCols by mapRows
                // tiles, in world units) is marked dead, except the player and type 117, whose
                // state 3 steers to (-10, -10) outside the map and removes itself on arrival.
                if (!GameLoop.rectsIntersect(obj.x, obj.y, 1, 1, 0, 0,
                        LevelRenderer.mapCols * LevelRenderer.tileSize << 8, LevelRenderer.mapRows * LevelRenderer.tileSize << 8) && obj != Player.player && obj.type != 117) {
                    obj.alive = false;
                }
            }
        }
        // Compaction waits until every object has updated, so an object marked dead mid-pass is
        // still visited this tick; the i-- re-tests the object that removeAt swapped into slot i.
        for (int i = 0; i < count; i++) {
            if (!pool[i].alive) {
                removeAt(i);
                i--;
            }
        }
    }

    public static final GameObject spawn(byte type, int x, int y, int dir, int state, int param0, int param1) {
        // Returns null when all 127 slots are active, so callers that keep the result have to
        // allow for that.
        if (count == 127) {
            return null;
        }
        GameObject obj;

        // The new object stays outside the active range until count is raised at the end of spawn.
        reset(obj = pool[count]);
        obj.x = x;
        obj.y = y;
        obj.type = type;
        obj.state = (byte) state;
        obj.bounds[0] = param0;
        obj.bounds[1] = param1;
        // dir 4 gives direction -1 and any other dir gives 1; setFrame then picks the matching
        // facing frame before the type switches, which may override both.
        obj.direction = dir == 4 ? (byte) -1 : (byte) 1;
        setFrame(obj, 0);

        // Flags as bit sums: 34 animates and is culled off screen; 62 has every step from 2 to 32;
        // 50 animates, runs behaviour and is culled; 48 only runs behaviour and is culled; 2 only
        // animates; 22 animates, moves and runs behaviour without tile push-out; 30 adds push-out
        // to 22; 52 moves, runs behaviour and is culled without animating; 18 animates and runs
        // behaviour; 16 only runs behaviour; the default 1 leaves the object frozen.
        switch (type) {
            case 1:
                obj.flags = 16;
                break;
            case 2:
            case 7:
            case 8:
            case 9:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
                obj.flags = 34;
                break;
            case 4:
            case 10:
            case 11:
            case 17:
            case 18:
            case 20:
            case 37:
            case 102:
            case 106:
            case 108:
            case 115:
            case 116:
            case 118:
            case 119:
            case 120:
                obj.flags = 62;
                break;
            case 12:
            case 14:
            case 26:
            case 103:
                obj.flags = 50;
                break;
            case 15:
                obj.flags = 48;
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 122:
            case 124:
            case 125:
                obj.flags = 2;
                break;
            case 121:
                obj.flags = 22;
                break;
            case 100:
                obj.flags = 30;
                break;
            case 101:
            case 104:
                obj.flags = 52;
                break;
            case 117:
                obj.flags = 18;
                break;
            default:
                obj.flags = 1;
        }

        switch (type) {
            case 1:
                obj.imageIndex = 18;
                // bounds[1] is the speed and divides the timer, so a zero is raised to 1.
                if (obj.bounds[1] == 0) {
                    obj.bounds[1] = 1;
                }
                obj.direction = (byte) dir;
                // Leg length in ticks. Example: bounds[0] 4, bounds[2] 0, tileSize 16 and
                // bounds[1] 2 give (64 - 0) / 2 = 32 ticks, and speed 2 << 8 = 512 per tick covers
                // 32 * 512 = 16384 units, exactly 4 tiles of 16 << 8.
                obj.timer = (obj.bounds[0] * LevelRenderer.tileSize - obj.bounds[2] * LevelRenderer.tileSize)
                        / obj.bounds[1];
                obj.speed = obj.bounds[1] << 8;
                obj.maxVelocityX = obj.speed;
                // State 2 gets a vertical limit of one tile per tick and frame 2, and skips the
                // start offset below.
                obj.maxVelocityY = obj.state != 2 ? obj.speed : LevelRenderer.tileSize << 8;
                if (obj.state == 2) {
                    setFrame(obj, 2);
                    break;
                }
                // Shifts the start point bounds[2] tiles along the direction code, using the same
                // code table as the movement in updateBehavior: 1, 4 and 7 move left, 3, 6 and 9
                // move right, 1 to 3 add to y and 7 to 9 subtract from it.
                int distance = obj.bounds[2] * LevelRenderer.tileSize << 8;
                switch (obj.direction) {
                    case 1:
                        obj.x -= distance;
                        obj.y += distance;
                        break;
                    case 2:
                        obj.y += distance;
                        break;
                    case 3:
                        obj.x += distance;
                        obj.y += distance;
                        break;
                    case 4:
                        obj.x -= distance;
                        break;
                    case 6:
                        obj.x += distance;
                        break;
                    case 7:
                        obj.x -= distance;
                        obj.y -= distance;
                        break;
                    case 8:
                        obj.y -= distance;
                        break;
                    case 9:
                        obj.x += distance;
                        obj.y -= distance;
                }
                break;
            case 2:
                obj.imageIndex = 5;
                obj.speed = GameLoop.scaleUnit(512 << 3);
                break;
            case 5:
                // Ring tilt for render: 135 degrees if the tile column param0, converted to world
                // units, lies left of the spawn x, else 45. Example with tileSize 16: param0 3
                // gives 3 * 16 << 8 = 12288, so a spawn x of 20000 picks 135.
                obj.bounds[3] = ((param0 * LevelRenderer.tileSize) << 8) < obj.x ? 135 : 45;
                // bounds[2] keeps the raw dir, since direction itself was reduced to -1 or 1.
                obj.bounds[2] = dir;
                break;
            case 7:
                obj.imageIndex = 14;
                break;
            case 8:
                obj.imageIndex = 14;
                break;
            case 9:
                obj.imageIndex = 14;
                break;
            case 10:
                obj.imageIndex = 16;
                obj.speed = GameLoop.scaleUnit(512);
                obj.accelerationY = GameLoop.scaleUnit(1024);
                obj.maxVelocityY = GameLoop.scaleUnit(1024 * 3);
                // Types 10 and 17 replace bounds with the floor rectangle found by computeBounds,
                // which their behaviour later tests against the player's position.
                computeBounds(obj);
                break;
            case 11:
                obj.imageIndex = 15;
                break;
            case 12:
                obj.imageIndex = 16;
                obj.speed = GameLoop.scaleUnit(512 << 1);
                obj.maxVelocityX = GameLoop.scaleUnit(512 << 1);
                obj.maxVelocityY = GameLoop.scaleUnit(0);
                // Type 12 reverses the direction chosen from dir, and bounds[3] 1 starts its
                // 20-step wave counter at step 1.
                obj.direction *= -1;
                obj.bounds[3] = 1;
                break;
            case 14:
                obj.imageIndex = 17;
                obj.speed = GameLoop.scaleUnit(512 << 1);
                obj.maxVelocityX = GameLoop.scaleUnit(512 << 1);
                // Requested states 0 and 1 become the waiting states 3 and 2, which hold the
                // object until it is on camera and then switch it to 0 or 1 in updateBehavior.
                switch (obj.state) {
                    case 0:
                        obj.state = 3;
                        break;
                    case 1:
                        obj.state = 2;
                }
                break;
            case 16:
                obj.imageIndex = 18;
                // dir picks the starting frame offset: 2 gives 6, 4 gives 0, 6 gives 4 and 8 gives
                // 2; other values keep the frame set above.
                switch (dir) {
                    case 2:
                        setFrame(obj, 6);
                        break;
                    case 4:
                        setFrame(obj, 0);
                        break;
                    case 6:
                        setFrame(obj, 4);
                        break;
                    case 8:
                        setFrame(obj, 2);
                        break;
                }
                break;
            case 17:
                obj.imageIndex = 15;
                obj.speed = GameLoop.scaleUnit(512);
                obj.maxVelocityX = GameLoop.scaleUnit((512 << 1) + 512);
                obj.maxVelocityY = GameLoop.scaleUnit(512 << 3);
                setFrame(obj, 0);
                computeBounds(obj);
                break;
            case 18:
                obj.imageIndex = 15;
                obj.accelerationY = GameLoop.scaleUnit(512);
                // The negative speed is a jump impulse that updateBehavior adds to deltaY;
                // bounds[0] is the wait between jumps and defaults to 32 ticks when 0.
                obj.speed = GameLoop.scaleUnit(-(8 << 9));
                obj.maxVelocityY = GameLoop.scaleUnit(512 << 3);
                if (obj.bounds[0] == 0) {
                    obj.bounds[0] = 32;
                }
                break;
            case 19:
                obj.imageIndex = 18;
                // In state 1 type 19 runs only its behaviour, without animation, until it starts
                // falling.
                switch (state) {
                    case 1:
                        obj.flags = 16;
                        break;
                }
                switch (dir) {
                    case 2:
                        setFrame(obj, 6);
                        break;
                    case 4:
                        setFrame(obj, 0);
                        break;
                    case 6:
                        setFrame(obj, 4);
                        break;
                    case 8:
                        setFrame(obj, 2);
                }
                obj.direction = (byte) dir;
                break;
            case 20:
                obj.imageIndex = 16;
                obj.accelerationY = GameLoop.scaleUnit(128 << 1);
                obj.speed = GameLoop.scaleUnit(-2816);
                obj.maxVelocityY = GameLoop.scaleUnit(2816);
                break;
            case 22:
            case 26:
                obj.imageIndex = 18;
                break;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
            case 122:
                obj.imageIndex = 19;
                break;
            case 35:
                obj.imageIndex = -1;
                break;
            case 37:
                obj.imageIndex = -1;
                obj.speed = GameLoop.scaleUnit(512 << 1) + 128;
                obj.maxVelocityY = 0;
                obj.maxVelocityX = GameLoop.scaleUnit(512 << 3);
                break;
            case 100:
                obj.imageIndex = 0;
                obj.speed = GameLoop.scaleUnit(512 << 1) + 128;
                break;
            case 101:
                obj.imageIndex = 15;
                obj.maxVelocityX = GameLoop.scaleUnit(512 << 2);
                obj.maxVelocityY = GameLoop.scaleUnit(512 << 3);
                // Directions 4 and 6 throw it sideways using the -1 or 1 direction set above,
                // which the raw dir overwrites right after. Any other dir launches it straight up
                // with bounds[0] holding the start y; updateBehavior removes it once its y exceeds
                // that value.
                if (dir != 4 && dir != 6) {
                    obj.bounds[0] = obj.y;
                    obj.velocityX = 0;
                    obj.velocityY = GameLoop.scaleUnit(-3840);
                    obj.accelerationY = GameLoop.scaleUnit(512 >> 1);
                } else {
                    obj.velocityX = GameLoop.scaleUnit(3840 * obj.direction);
                    obj.velocityY = GameLoop.scaleUnit(-1792);
                    obj.accelerationY = GameLoop.scaleUnit(512);
                }
                obj.direction = (byte) dir;
                break;
            case 102:
                obj.imageIndex = -1;
                obj.accelerationY = GameLoop.scaleUnit(512 << 1);
                obj.maxVelocityY = GameLoop.scaleUnit(512 << 1);
                break;
            case 103:
                obj.imageIndex = 14;
                obj.timer = 5;
                break;
            case 104:
                obj.imageIndex = 17;
                obj.accelerationY = GameLoop.scaleUnit(512 >> 1);
                // dir is expected as -1 or 1 here; type 14 passes its own direction.
                obj.velocityX = (GameLoop.scaleUnit(512 >> 1) * dir);
                obj.maxVelocityY = GameLoop.scaleUnit(512 << 3);
                obj.maxVelocityX = GameLoop.scaleUnit(512 << 3);
                break;
            case 106:
                obj.speed = GameLoop.scaleUnit(512);
                obj.imageIndex = -1;
                obj.accelerationY = GameLoop.scaleUnit(512);
                obj.maxVelocityX = obj.speed;
                obj.maxVelocityY = GameLoop.scaleUnit(3072);
                break;
            case 108:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 118:
            case 119:
            case 120:
                obj.imageIndex = 23;
                // Copies the player's motion limits, so Player.player must already exist when
                // these types spawn.
                obj.speed = Player.player.speed;
                obj.accelerationY = Player.player.accelerationY;
                obj.maxVelocityX = Player.player.maxVelocityX;
                obj.maxVelocityY = Player.player.maxVelocityY;
                break;
            case 109:
                obj.imageIndex = -1;
                break;
            case 117:
                obj.imageIndex = 5;
                obj.speed = GameLoop.scaleUnit(512 << 3);
                break;
            case 121:
                obj.imageIndex = 14;
                obj.velocityX = GameLoop.scaleUnit(512) * dir;
                obj.velocityY = GameLoop.scaleUnit(-(512 * 3));
                obj.maxVelocityX = GameLoop.scaleUnit(512 << 3);
                obj.maxVelocityY = GameLoop.scaleUnit(512 << 3);
                obj.accelerationY = GameLoop.scaleUnit(512 >> 1);
                // bounds[3] is the total lifetime, 85 ticks; updateBehavior changes the frame once
                // the timer falls below a third of it.
                obj.bounds[3] = 85;
                obj.timer = obj.bounds[3];
                break;
            case 124:
                obj.imageIndex = -1;
                break;
            case 125:
                obj.imageIndex = 7;
                break;
        }
        // The image is loaded on every spawn, whatever the type.
        count++;
        GameResources.loadImage(obj.imageIndex);
        return obj;
    }

    public static final void render(Graphics g) {
        // Rings advance once per render call, so their spin follows the drawing rate, not the
        // update rate.
        angle += angleStep;
        angle %= 360;
        // compensation shifts every drawn object 8 pixels down, except in game state 5.
        int compensation = 8;
        if (GameLoop.currentState == 5) {
            compensation = 0;
        }
        // First pass, from the highest index down, so lower indexes are drawn last and end up on
        // top.
        for (int i = count - 1; i >= 0; i--) {
            GameObject obj = pool[i];
            int x = GameResources.entityBoxX[obj.type] + Camera.toScreenX(obj.x);
            int y = GameResources.entityBoxY[obj.type] + Camera.toScreenY(obj.y) + compensation;
            byte w = GameResources.entityBoxWidth[obj.type];
            byte h = GameResources.entityBoxHeight[obj.type];
            // Four gates: type 1 is hidden on level -2 once lives reach 0; type 124 is drawn even
            // when its box is off camera; the player is skipped on calls where hurtTimer is
            // positive and even, making it blink, unless flashOverride is non-zero; and
            // entityVisible for the type must be 1.
            if ((GameState.currentLevel != -2 || obj.type != 1 || GameState.getLives() != 0)
                    && (obj.type == 124 || Camera.intersects(x, y, w, h))
                    && (obj != Player.player || Player.hurtTimer % 2 != 0 || Player.hurtTimer <= 0 || Player.flashOverride != 0)
                    && GameResources.entityVisible[obj.type] == 1) {
                int particleIndex;
                switch (obj.type) {
                    case 3: {
                        // Type 3 is a ring of particleCount dots around the box centre. Dot i sits
                        // at i * 360 / particleCount degrees plus the spinning angle: with 16
                        // dots, dot 3 is at 67 + angle.
                        for (particleIndex = 0; particleIndex < particleCount; particleIndex++) {
                            int angleOffset = (((particleIndex * 360) / particleCount) + angle) % 360;

                            int rx = (spread << 8);
                            int ry = rx;

                            // The same base radius goes through GameLoop.scale with factors 128
                            // and 512, so the horizontal and vertical radii differ.
                            rx = GameLoop.scale(rx, 128);
                            ry = GameLoop.scale(ry, 512);

                            int curX = GameLoop.scale(GameLoop.cos(angleOffset), rx);
                            int curY = GameLoop.scale(GameLoop.sin(angleOffset), ry);

                            // The offsets are shifted down by 8 to screen units; x is subtracted
                            // and y added around the centre of the type's box.
                            curX = x + (w >> 1) - (curX >> 8);
                            curY = y + (h >> 1) + (curY >> 8);

                            // A 3 by 3 clip at the dot, with image 11 drawn at the same point,
                            // shows only the top-left 3 by 3 corner of the image.
                            g.setClip(curX, curY, 0x3, 0x3);
                            g.drawImage(GameResources.images[11], curX, curY, 0);
                        }
                    }
                    break;
                    case 4: {
                        for (particleIndex = 0; particleIndex < particleCount; particleIndex++) {
                            int angleOffset = (((particleIndex * 360) / particleCount) + angle) % 360;

                            int rx = (spread << 8);
                            // Type 4's vertical radius starts at twice spread before scaling.
                            int ry = (spread << 1) << 8;

                            rx = GameLoop.scale(rx, 128);
                            ry = GameLoop.scale(ry, 512);

                            int curX = GameLoop.scale(GameLoop.cos(angleOffset), rx);
                            int curY = GameLoop.scale(GameLoop.sin(angleOffset), ry);

                            // Mirror the ring when facing left
                            int rotation = (obj.direction == -1) ? 180 : 0;

                            // Rotates (curX, curY) by rotation degrees with the usual rotation
                            // matrix built from GameLoop.cos and GameLoop.sin.
                            int rotX = GameLoop.scale(curX, GameLoop.cos(rotation)) - GameLoop.scale(curY, GameLoop.sin(rotation));
                            int rotY = GameLoop.scale(curX, GameLoop.sin(rotation)) + GameLoop.scale(curY, GameLoop.cos(rotation));

                            int drawX = x + (w >> 1) - (rotX >> 8);
                            int drawY = y + (h >> 1) + (rotY >> 8);

                            // range recentres the dot's cosine on 128 (1 << 7), and (range * 6) /
                            // 256 picks one of six dot sizes; a range of 128 gives bucket 3.
                            int range = (GameLoop.scale(GameLoop.cos(angleOffset), (127 << 8)) >> 8) + (1 << 7);

                            switch ((range * 6) / ((1 << 7) << 1)) {
                                case 0: {
                                    // Each bucket widens the clip by 2 pixels and moves it left by
                                    // one, and shifts image 11 so that a larger region of the
                                    // sheet shows through it.
                                    g.setClip(drawX, drawY, 3, 3);
                                    g.drawImage(GameResources.images[11], drawX - 159, drawY, 0);
                                }
                                break;

                                case 1: {
                                    g.setClip(drawX - 1, drawY, 5, 5);
                                    g.drawImage(GameResources.images[11], (drawX - 162) - 1, drawY, 0);
                                }
                                break;

                                case 2: {
                                    g.setClip(drawX - 2, drawY, 7, 7);
                                    g.drawImage(GameResources.images[11], (drawX - 167) - 2, drawY, 0);
                                }
                                break;

                                case 3: {
                                    g.setClip(drawX - 3, drawY, 9, 9);
                                    g.drawImage(GameResources.images[11], (drawX - 174) - 3, drawY, 0);
                                }
                                break;

                                case 4: {
                                    g.setClip(drawX - 4, drawY, 11, 11);
                                    g.drawImage(GameResources.images[11], (drawX - 183) - 4, drawY, 0);
                                }
                                break;

                                case 5: {
                                    g.setClip(drawX - 5, drawY, 13, 13);
                                    g.drawImage(GameResources.images[11], (drawX - 194) - 5, drawY, 0);
                                }
                            }
                        }
                    }
                    break;
                    case 5: {
                        // Back half of the ring; the front half is drawn in the second pass
                        for (particleIndex = 0; particleIndex < particleCount; particleIndex++) {
                            int angleOffset = (((particleIndex * 360) / particleCount) + angle) % 360;

                            // A dot belongs to the back half when its angle lies strictly between
                            // 45 and 225 degrees; the second pass takes every other dot, so each
                            // dot is drawn exactly once per call.
                            if (angleOffset <= 45 || angleOffset >= 225) {
                                continue;
                            }

                            int rx = (spread << 8);
                            int ry = rx;

                            rx = GameLoop.scale(rx, 128);
                            ry = GameLoop.scale(ry, 512);

                            int curX = GameLoop.scale(GameLoop.cos(angleOffset), rx);
                            int curY = GameLoop.scale(GameLoop.sin(angleOffset), ry);

                            // The ring is rotated by bounds[3], the 45 or 135 degree tilt chosen
                            // in spawn.
                            int rotX = GameLoop.scale(curX, GameLoop.cos(obj.bounds[3])) - GameLoop.scale(curY, GameLoop.sin(obj.bounds[3]));
                            int rotY = GameLoop.scale(curX, GameLoop.sin(obj.bounds[3])) + GameLoop.scale(curY, GameLoop.cos(obj.bounds[3]));

                            int range = (GameLoop.scale(GameLoop.cos(angleOffset), (127 << 8)) >> 8) + (1 << 7);

                            // Four sizes here: (range * 4) / 256, so a range of 128 gives bucket
                            // 2.
                            int sizeBucket = (range * 4) / 256;

                            int x2 = x + (w >> 1) - (rotX >> 8);
                            int y2 = y + (h >> 1) + (rotY >> 8);

                            switch (sizeBucket) {
                                case 0: {
                                    g.setClip(x2, y2, 3, 3);
                                    // spreadOffset * 18 moves the source region of image 11
                                    // sideways, on top of the per-bucket shift.
                                    g.drawImage(GameResources.images[11], x2 - (3 + spreadOffset * 18), y2, 0);
                                }
                                break;

                                case 1: {
                                    g.setClip(x2, y2, 4, 4);
                                    g.drawImage(GameResources.images[11], x2 - (6 + spreadOffset * 18), y2, 0);
                                }
                                break;

                                case 2: {
                                    g.setClip(x2, y2, 5, 5);
                                    g.drawImage(GameResources.images[11], x2 - (10 + spreadOffset * 18), y2, 0);
                                }
                                break;

                                case 3: {
                                    g.setClip(x2, y2, 6, 6);
                                    g.drawImage(GameResources.images[11], x2 - (15 + spreadOffset * 18), y2, 0);
                                }
                            }
                        }
                    }
                    break;

                    // These types draw nothing in the first pass; several of them are drawn in the
                    // second.
                    case 7:
                    case 8:
                    case 9:
                    case 22:
                    case 106:
                    case 109:
                    case 122:
                        break;

                    default: {
                        // Types 27 and 28 draw only when bounds[0] is at most the unlocked level,
                        // and type 29 only when bounds[1] + 1 is. Example: with unlocked level 3,
                        // a type 29 with bounds[1] 2 is drawn and one with bounds[1] 3 is not.
                        if ((obj.type != 27 && obj.type != 28) || obj.bounds[0] <= GameState.getUnlockedLevel()) {
                            if (obj.type != 29 || obj.bounds[1] + 1 <= GameState.getUnlockedLevel()) {
                                int frame = obj.frame;
                                // A frame is drawn as frameClipCount parts; each part names a
                                // source rectangle through frameClipIndex and an offset from the
                                // object's screen position.
                                int limit = GameResources.frameClipCount[frame];
                                for (int part = 0; part < limit; ++part) {
                                    int rect = GameResources.frameClipIndex[frame][part];

                                    int partX = Camera.toScreenX(obj.x) + GameResources.frameClipOffsetX[frame][part];
                                    int partY = Camera.toScreenY(obj.y) + GameResources.frameClipOffsetY[frame][part] + compensation;

                                    byte partW = GameResources.clipWidth[rect];
                                    byte partH = GameResources.clipHeight[rect];
                                    // Parts are culled one by one against the camera, except for
                                    // types 109, 124 and 125.
                                    if (obj.type != 109 && obj.type != 124 && obj.type != 125 && !Camera.intersects(partX, partY, partW, partH)) {
                                        continue;
                                    }
                                    // Type 124 parts are drawn 8 pixels higher than their table
                                    // offset.
                                    if (obj.type == 124) {
                                        partY -= 8;
                                    }
                                    // Each part is a clipped window onto the sprite sheet. The
                                    // sheet is shifted so that clipX and clipY land at the
                                    // part's screen position.
                                    g.setClip(partX, partY, partW, partH);
                                    g.drawImage(GameResources.images[obj.imageIndex], partX - GameResources.clipX[rect], partY - GameResources.clipY[rect], 0);
                                }
                                // On level 16 the map is drawn right after type 125's parts, so it
                                // covers what this pass drew before and lies under objects at
                                // lower indexes.
                                if (GameState.currentLevel == 16 && obj.type == 125) {
                                    LevelRenderer.renderMap(g);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Second pass, drawn on top of the whole first pass. Type 5 adds its front ring half and
        // moves on; types 7, 8, 9, 22, 102, 106, 109, 115 and 122 reach the part drawing below;
        // 100 and 123 do so only in game state 2 or on level -2; every other type is skipped.
        for (int i = count - 1; i >= 0; i--) {
            GameObject obj = pool[i];
            int x = GameResources.entityBoxX[obj.type] + Camera.toScreenX(obj.x);
            int y = GameResources.entityBoxY[obj.type] + Camera.toScreenY(obj.y) + compensation;
            byte w = GameResources.entityBoxWidth[obj.type];
            byte h = GameResources.entityBoxHeight[obj.type];
            // Unlike the first pass, this gate has no hurt blink, lives check or type 124
            // exception, only camera overlap and entityVisible.
            if (Camera.intersects(x, y, w, h) && GameResources.entityVisible[obj.type] == 1) {
                int particleIndex;
                switch (obj.type) {
                    case 5: {
                        // Front half of the ring
                        for (particleIndex = 0; particleIndex < particleCount; particleIndex++) {
                            int angleOffset = (((particleIndex * 360) / particleCount) + angle) % 360;

                            // Front half: angles at most 45 or at least 225, the complement of the
                            // first pass test.
                            if (angleOffset <= 45 || angleOffset >= 225) {

                                int rx = (spread << 8);
                                int ry = rx;

                                rx = GameLoop.scale(rx, 128);
                                ry = GameLoop.scale(ry, 512);

                                int curX = GameLoop.scale(GameLoop.cos(angleOffset), rx);
                                int curY = GameLoop.scale(GameLoop.sin(angleOffset), ry);

                                int rotX = GameLoop.scale(curX, GameLoop.cos(obj.bounds[3])) - GameLoop.scale(curY, GameLoop.sin(obj.bounds[3]));
                                int rotY = GameLoop.scale(curX, GameLoop.sin(obj.bounds[3])) + GameLoop.scale(curY, GameLoop.cos(obj.bounds[3]));

                                int range = (GameLoop.scale(GameLoop.cos(angleOffset), (127 << 8)) >> 8) + (1 << 7);

                                int sizeBucket = (range * 4) / 256;

                                int x2 = x + (w >> 1) - (rotX >> 8);
                                int y2 = y + (h >> 1) + (rotY >> 8);

                                switch (sizeBucket) {
                                    case 0: {
                                        g.setClip(x2, y2, 3, 3);
                                        g.drawImage(GameResources.images[11], x2 - (3 + spreadOffset * 18), y2, 0);
                                    }
                                    break;

                                    case 1: {
                                        g.setClip(x2, y2, 4, 4);
                                        g.drawImage(GameResources.images[11], x2 - (6 + spreadOffset * 18), y2, 0);
                                    }
                                    break;

                                    case 2: {
                                        g.setClip(x2, y2, 5, 5);
                                        g.drawImage(GameResources.images[11], x2 - (10 + spreadOffset * 18), y2, 0);
                                    }
                                    break;

                                    case 3: {
                                        g.setClip(x2, y2, 6, 6);
                                        g.drawImage(GameResources.images[11], x2 - (15 + spreadOffset * 18), y2, 0);
                                    }
                                }
                            }
                        }
                    }
                    // The ring is the whole drawing for type 5, so the part drawing below is
                    // skipped.
                    continue;
                    case 7:
                    case 8:
                    case 9:
                    case 22:
                    case 102:
                    case 106:
                    case 109:
                    case 115:
                    case 122:
                        break;
                    case 100:
                    case 123: {
                        if (GameLoop.currentState != 2 && GameState.currentLevel != -2) {
                            continue;
                        }
                    }
                    break;
                    default:
                        continue;
                }
                int frame = obj.frame;
                int limit = GameResources.frameClipCount[frame];

                // Same part drawing as the first pass, but every part is culled against the
                // camera.
                for (int part = 0; part < limit; ++part) {
                    int rect = GameResources.frameClipIndex[frame][part];

                    int partX = Camera.toScreenX(obj.x) + GameResources.frameClipOffsetX[frame][part];
                    int partY = Camera.toScreenY(obj.y) + GameResources.frameClipOffsetY[frame][part] + compensation;

                    byte partW = GameResources.clipWidth[rect];
                    byte partH = GameResources.clipHeight[rect];
                    if (Camera.intersects(partX, partY, partW, partH)) {
                        g.setClip(partX, partY, partW, partH);
                        g.drawImage(GameResources.images[obj.imageIndex], partX - GameResources.clipX[rect], partY - GameResources.clipY[rect], 0);
                    }
                }
            }
        }
    }

    public static final void updateBehavior(GameObject obj) {

        // The screen box is computed first because several branches remove the object once
        // Camera.intersects reports it off camera. Game states other than 1, 3, 4 and 6 do nothing
        // here.
        int x = Camera.toScreenX(obj.x) + GameResources.entityBoxX[obj.type];
        int y = Camera.toScreenY(obj.y) + GameResources.entityBoxY[obj.type];
        byte w = GameResources.entityBoxWidth[obj.type];
        byte h = GameResources.entityBoxHeight[obj.type];

        switch (GameLoop.currentState) {
            case 1:
            case 6: {
                // The timer drops for every type in these states, including types whose case never
                // reads it.
                obj.timer--;
                switch (obj.type) {
                    case 1: {
                        // Type 1: states 0 and 3 travel along the direction code, 5 shakes, and 6
                        // waits out its timer and is removed.
                        switch (obj.state) {
                            case 0:
                            case 3: {
                                switch (obj.direction) {
                                    case 1:
                                    case 4:
                                    case 7:
                                        obj.x -= obj.speed;
                                        break;
                                    case 3:
                                    case 6:
                                    case 9:
                                        obj.x += obj.speed;
                                        break;
                                }
                                switch (obj.direction) {
                                    case 1:
                                    case 2:
                                    case 3:
                                        obj.y += obj.speed;
                                        break;
                                    case 7:
                                    case 8:
                                    case 9:
                                        obj.y -= obj.speed;
                                        break;
                                }
                                // Each later leg lasts bounds[0] * tileSize / bounds[1] ticks, and
                                // 10 - direction swaps every code for its opposite (1 and 9, 2 and
                                // 8, 3 and 7, 4 and 6), so the object shuttles back and forth.
                                // State 3 instead stops after its first leg: speed 0 and state 4,
                                // which no case here handles.
                                if (obj.timer <= 0) {
                                    obj.timer = (obj.bounds[0] * LevelRenderer.tileSize) / obj.bounds[1];
                                    obj.direction = (byte) (10 - obj.direction);
                                    if (obj.state != 3) {
                                        break;
                                    }
                                    obj.speed = 0;
                                    obj.state = 4;
                                }
                            }
                            break;
                            case 5: {
                                // Shake: x moves 1 pixel right or left on alternate ticks, and y
                                // moves up 1 pixel on ticks where timer is a multiple of 4 and
                                // down 1 otherwise, a net 2 pixels down over 4 ticks.
                                obj.x += ((obj.timer & 1) == 0 ? 1 : -1) << 8;
                                obj.y += (obj.timer % 4 == 0 ? -1 : 1) << 8;
                                if (obj.timer <= 0) {
                                    obj.timer = 16;
                                    // flags 18 drops movement and push-out but keeps animation and
                                    // behaviour; state 6 then removes it 16 ticks later.
                                    obj.flags = 18;
                                    setFrame(obj, 4);
                                    obj.state = 6;
                                }
                            }
                            break;
                            case 6: {
                                if (obj.timer <= 0) {
                                    obj.alive = false;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 10: {
                        // Type 10: state 0 walks straight without turning; states 1 and 2 patrol
                        // through the code after this switch, and 2 also watches for the player; 3
                        // is a short hop pause; 4 charges at triple speed; 5 waits out its timer
                        // and is removed.
                        switch (obj.state) {
                            case 0: {
                                obj.x += obj.speed * obj.direction;
                                return;
                            }
                            case 1: {
                                break;
                            }
                            case 2: {
                                // The player counts as seen when a 4096-unit square at its
                                // position (16 after >> 8) meets the floor rectangle in bounds and
                                // the player is on the side the object faces.
                                if (GameLoop.rectsIntersect(Player.player.x, Player.player.y, 4096, 4096, obj.bounds[0],
                                        obj.bounds[1], obj.bounds[2], obj.bounds[3])) {
                                    switch (obj.direction) {
                                        case 1: {
                                            if (Player.player.x > obj.x) {
                                                setFrame(obj, 6);
                                                obj.velocityY = -768;
                                                obj.timer = 8;
                                                obj.state = 3;
                                            }
                                            break;
                                        }
                                        case -1: {
                                            if (Player.player.x < obj.x) {
                                                setFrame(obj, 6);
                                                obj.velocityY = -768;
                                                obj.timer = 8;
                                                obj.state = 3;
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                            case 3: {
                                // The timer was set to 8, so this pause ends on the ninth call,
                                // when it first drops below zero.
                                if (obj.timer < 0) {
                                    setFrame(obj, 4);
                                    obj.state = 4;
                                    obj.timer = 16;
                                }
                                return;
                            }
                            case 4: {
                                obj.x += obj.speed * 3 * obj.direction;
                                // The charge goes on while the timer has not gone negative and
                                // there is solid ground 1536 units ahead on the facing side, 256
                                // below the probe; the timer starts at 16, so a charge lasts at
                                // most 17 calls and ends early at a ledge, back in state 2.
                                if (obj.timer >= 0 && collidesAt(obj, (obj.direction * 1536), 256)) {
                                    return;
                                }
                                setFrame(obj, 2);
                                obj.state = 2;
                                return;
                            }
                            case 5: {
                                if (obj.timer <= 0) {
                                    obj.alive = false;
                                }
                                return;
                            }
                            default: {
                                return;
                            }
                        }
                        // Patrol step for states 1 and 2: move, and turn around with frame 2 when
                        // isBlocked reports a ledge, wall or tile kind 2 to 11 ahead.
                        obj.x += obj.speed * obj.direction;
                        if (isBlocked(obj)) {
                            obj.direction *= -1;
                            setFrame(obj, 2);
                            return;
                        }
                        break;
                    }
                    case 11: {
                        // Type 11 gravity and its limit are rewritten to 256 on every call.
                        obj.accelerationY = 256;
                        obj.maxVelocityY = 256;
                        switch (obj.state) {
                            case 0: {
                                // Faces the player and restarts a 48-tick cycle whenever the timer
                                // runs out. At countdown 17, 31 calls after each reset, it fires a
                                // sideways type 101 from its front edge, a quarter of its box
                                // height down.
                                obj.direction = Player.player.x > obj.x ? (byte) 1 : (byte) -1;
                                if (obj.timer <= 0) {
                                    obj.timer = 48;
                                    setFrame(obj, 2);
                                }
                                if (obj.timer == 17) {
                                    spawn((byte) 101, obj.x + ((obj.direction == -1) ? 0 : (GameResources.entityBoxWidth[obj.type] << 8)), obj.y + (GameResources.entityBoxHeight[obj.type] << 8) / 4, obj.direction == -1 ? 4 : 6, 0, 0, 0);
                                }
                                break;
                            }
                            case 1: {
                                obj.direction = Player.player.x > obj.x ? (byte) 1 : (byte) -1;
                                if (obj.timer <= 0) {
                                    obj.timer = 48;
                                    setFrame(obj, 4);
                                }
                                if (obj.timer == 26) {
                                    // State 1 fires a vertical type 101 from its own position at
                                    // countdown 26.
                                    spawn((byte) 101, obj.x, obj.y, 8, 0, 0, 0);
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 12: {
                        switch (obj.state) {
                            case 0: {
                                obj.x += obj.speed * obj.direction;
                                // bounds[3] cycles 0 to 19 and picks a vertical step in multiples
                                // of bounds[1] pixels: +2 for 2 steps, +1 for 3, 0 for 2, -1 for
                                // 3, -2 for 2, -1 for 3, 0 for 2, +1 for 3. The sum is 4 + 3 - 3 -
                                // 4 - 3 + 3 = 0, so every 20 ticks it is back at its starting
                                // height.
                                if (obj.bounds[3] < 2) {
                                    obj.y += obj.bounds[1] * 2 << 8;
                                } else if (obj.bounds[3] < 5) {
                                    obj.y += obj.bounds[1] * 1 << 8;
                                } else if (obj.bounds[3] < 7) {
                                    obj.y += 0;
                                } else if (obj.bounds[3] < 10) {
                                    obj.y += obj.bounds[1] * -1 << 8;
                                } else if (obj.bounds[3] < 12) {
                                    obj.y += obj.bounds[1] * -2 << 8;
                                } else if (obj.bounds[3] < 15) {
                                    obj.y += obj.bounds[1] * -1 << 8;
                                } else if (obj.bounds[3] < 17) {
                                    obj.y += 0;
                                } else if (obj.bounds[3] < 20) {
                                    obj.y += obj.bounds[1] * 1 << 8;
                                }
                                obj.bounds[3]++;
                                if (obj.bounds[3] == 20) {
                                    obj.bounds[3] = 0;
                                }
                                if (obj.timer <= 0) {
                                    // The next leg lasts bounds[0] * tileSize / (speed >> 8) ticks
                                    // before the direction flips again.
                                    obj.timer = (obj.bounds[0] * LevelRenderer.tileSize) / (obj.speed >> 8);
                                    obj.direction *= -1;
                                    setFrame(obj, 0);
                                }
                            }
                            break;
                            case 4: {
                                // On landing, y is snapped down to a tile boundary and velocityY
                                // is reversed. Example with tileSize 16: y 10000 minus 10000 %
                                // 4096 = 1808 gives 8192. flags 6 keeps only animation and
                                // movement, so this bounce runs once and later removal comes from
                                // the out-of-map check in updateAll.
                                if (collidesAt(obj, 0, 256)) {
                                    obj.flags = 6;
                                    obj.y -= obj.y % (LevelRenderer.tileSize << 8);
                                    obj.velocityY *= -1;
                                }
                                if (!Camera.intersects(x, y, w, h)) {
                                    obj.alive = false;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 14: {
                        // Type 14: states 0 and 1 fly sideways until off camera; 1 also drops one
                        // type 104; 2 and 3 wait until on camera, then face the player and become
                        // 1 or 0; 4 waits out its timer and is removed.
                        switch (obj.state) {
                            case 0: {
                                obj.x += obj.speed * obj.direction;
                                if (!Camera.intersects(x, y, w, h)) {
                                    obj.alive = false;
                                    return;
                                }
                            }
                            break;
                            case 1: {
                                obj.x += obj.speed * obj.direction;
                                if (!Camera.intersects(x, y, w, h)) {
                                    obj.alive = false;
                                }
                                // Drops a type 104 one tile below when within half a tile of the
                                // player horizontally (2048 units for tileSize 16), then switches
                                // to state 0 so it drops only once.
                                if (GameLoop.abs(obj.x - Player.player.x) < (LevelRenderer.tileSize >> 1 << 8)) {
                                    spawn((byte) 104,
                                            obj.x + (obj.direction == -1 ? 4096 : 1024),
                                            obj.y + (LevelRenderer.tileSize << 8), obj.direction, 0, 0, 0);
                                    setFrame(obj, 0);
                                    obj.state = 0;
                                }
                            }
                            break;
                            case 2: {
                                if (Camera.intersects(x, y, w, h)) {
                                    obj.direction = obj.x < Player.player.x ? (byte) 1 : (byte) -1;
                                    obj.state = 1;
                                    setFrame(obj, 2);
                                }
                            }
                            break;
                            case 3: {
                                if (Camera.intersects(x, y, w, h)) {
                                    obj.direction = obj.x < Player.player.x ? (byte) 1 : (byte) -1;
                                    obj.state = 0;
                                    setFrame(obj, 0);
                                }
                            }
                            break;
                            case 4: {
                                if (obj.timer <= 0) {
                                    obj.alive = false;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 15: {
                        // Spawns the configured object once it is far enough from the camera on the side the player faces
                        if (obj.target == null) {
                            int offsetX;
                            // offsetX is assigned even when the first test fails, because it sits
                            // left of the &&. 20480 units is 80 after >> 8: the spawner fires when
                            // it is that far right of Camera.x while the player faces 1, spawning
                            // with code 4, or that far left while the player faces -1, spawning
                            // with code 6.
                            if ((offsetX = obj.x - Camera.x) >= 20480 && Player.player.direction == 1) {
                                obj.target = spawn((byte) obj.bounds[0], obj.x, obj.y, 4, obj.bounds[1], 0, 0);
                            }
                            if (offsetX <= -20480 && Player.player.direction == -1) {
                                obj.target = spawn((byte) obj.bounds[0], obj.x, obj.y, 6, obj.bounds[1], 0, 0);
                            }
                            break;
                        }
                        // Once the child is no longer alive the slot is cleared, so the next call
                        // may spawn a new one.
                        if (!obj.target.alive) {
                            obj.target = null;
                        }
                        break;
                    }
                    case 17: {
                        // Type 17 has two tracks: 0, 2, 4 and 5 walk, wind up and charge, ending
                        // with a leap into 12, while 1, 6, 9, 10 and 11 walk, wind up and chase,
                        // returning through 7 to walking. 3 and 8 wait with no horizontal speed,
                        // then return to walking.
                        switch (obj.state) {
                            case 0:
                            case 1: {
                                // When the walking timer runs out it idles in 5 or 11 for 12
                                // ticks.
                                if (obj.timer <= 0) {
                                    obj.timer = 12;
                                    setFrame(obj, 10);
                                    if (obj.state == 1) {
                                        obj.state = 11;
                                    } else {
                                        obj.state = 5;
                                    }
                                }
                                // Turns around at a ledge, a wall or a blocking tile kind.
                                if (isBlocked(obj)) {
                                    obj.direction *= -1;
                                    setFrame(obj, 0);
                                }
                                if (GameLoop.rectsIntersect(Player.player.x, Player.player.y, 4096, 4096,
                                        obj.bounds[0], obj.bounds[1], obj.bounds[2], obj.bounds[3])
                                        && (obj.direction == 1 && Player.player.x > obj.x
                                        || obj.direction == -1 && Player.player.x < obj.x)) {
                                    // Seeing the player on the facing side starts an 8-tick
                                    // wind-up in 2 or 6.
                                    obj.timer = 8;
                                    setFrame(obj, 6);
                                    if (obj.state == 1) {
                                        obj.state = 6;
                                    } else {
                                        obj.state = 2;
                                    }
                                }
                                // Walking moves x directly by speed rather than through velocity.
                                obj.x += obj.speed * obj.direction;
                            }
                            return;
                            case 2:
                            case 6: {
                                if (obj.timer <= 0) {
                                    // After the wind-up, speed becomes the per-tick push that the
                                    // charge and chase states add to accelerationX.
                                    obj.speed = GameLoop.scaleUnit(128);
                                    setFrame(obj, 2);
                                    if (obj.state == 6) {
                                        obj.state = 9;
                                        return;
                                    }
                                    obj.state = 4;
                                    return;
                                }
                            }
                            return;
                            case 3:
                            case 8: {
                                obj.velocityX = 0;
                                if (obj.timer <= 0) {
                                    setFrame(obj, 0);
                                    obj.timer = GameLoop.randomInt(64) + 32;
                                    obj.speed = GameLoop.scaleUnit(512);
                                    if (obj.state == 8) {
                                        obj.state = 1;
                                        return;
                                    }
                                    obj.state = 0;
                                    return;
                                }
                            }
                            return;
                            case 4: {
                                // When the charge finds no floor or a wall at velocityX ahead, it
                                // launches forward and up with new gravity and larger limits and
                                // goes to state 12, which only waits to leave the camera.
                                if (!collidesAt(obj, obj.velocityX, 256) || collidesAt(obj, obj.velocityX, -256)) {
                                    obj.accelerationY = GameLoop.scaleUnit(256);
                                    obj.velocityX = GameLoop.scaleUnit(4 * obj.direction << 8);
                                    obj.velocityY = GameLoop.scaleUnit(-(512 * 4));
                                    obj.maxVelocityX = GameLoop.scaleUnit((512 << 3));
                                    obj.maxVelocityY = GameLoop.scaleUnit((512 << 3));
                                    obj.state = 12;
                                }
                                obj.accelerationX += obj.speed * obj.direction;
                            }
                            return;
                            case 5:
                            case 11: {
                                // Idling ends with a random turn and a random new walking time.
                                if (obj.timer < 0) {
                                    if (GameLoop.randomInt(2) == 0) {
                                        obj.direction *= -1;
                                    }
                                    obj.timer = GameLoop.randomInt(128) + 16;
                                    setFrame(obj, 0);
                                    if (obj.state == 11) {
                                        obj.state = 1;
                                    } else {
                                        obj.state = 0;
                                    }
                                }
                                if (GameLoop.rectsIntersect(Player.player.x, Player.player.y, 4096, 4096,
                                        obj.bounds[0], obj.bounds[1], obj.bounds[2], obj.bounds[3])
                                        && (obj.direction == 1 && Player.player.x > obj.x
                                        || obj.direction == -1 && Player.player.x < obj.x)) {
                                    obj.timer = 8;
                                    setFrame(obj, 6);
                                    if (obj.state == 1) {
                                        obj.state = 6;
                                    } else {
                                        obj.state = 2;
                                    }
                                }
                            }
                            return;
                            case 7: {
                                if (obj.timer < 0) {
                                    setFrame(obj, 0);
                                    obj.timer = GameLoop.randomInt(64) + 32;
                                    obj.state = 1;
                                    obj.speed = GameLoop.scaleUnit(512);
                                    return;
                                }
                            }
                            return;
                            case 9: {
                                final byte oldDir = obj.direction;
                                // The chase keeps facing the player; a change of facing goes to
                                // state 10 until velocity points the same way as direction.
                                obj.direction = Player.player.x > obj.x ? (byte) 1 : (byte) -1;
                                if (oldDir != obj.direction) {
                                    obj.state = 10;
                                    setFrame(obj, 8);
                                }
                                // At a ledge or wall the last horizontal move is undone, so the
                                // object stays put there.
                                if (!collidesAt(obj, obj.velocityX, 256) || collidesAt(obj, obj.velocityX, -256)) {
                                    obj.x -= obj.velocityX;
                                }
                                // While the player stays in the rectangle the timer is refreshed
                                // to 16; once the player has been out of it for 17 calls the chase
                                // stops through state 7.
                                if (!GameLoop.rectsIntersect(Player.player.x, Player.player.y, 4096, 4096,
                                        obj.bounds[0], obj.bounds[1], obj.bounds[2], obj.bounds[3])) {
                                    if (obj.timer < 0) {
                                        obj.velocityX = 0;
                                        obj.state = 7;
                                        setFrame(obj, 12);
                                        obj.timer = 16;
                                        return;
                                    }
                                } else {
                                    obj.timer = 16;
                                }
                                obj.accelerationX += obj.speed * obj.direction;
                            }
                            return;
                            case 10: {
                                if ((obj.direction == -1 && obj.velocityX < 0)
                                        || (obj.direction == 1 && obj.velocityX > 0)) {
                                    setFrame(obj, 2);
                                    obj.state = 9;
                                }
                                if (!collidesAt(obj, obj.velocityX, 256) || collidesAt(obj, obj.velocityX, -256)) {
                                    obj.x -= obj.velocityX;
                                }
                                obj.accelerationX += obj.speed * obj.direction;
                            }
                            break;
                            case 12: {
                                if (!Camera.intersects(x, y, w, h)) {
                                    obj.alive = false;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 18: {
                        switch (obj.state) {
                            // Type 18: state 0 waits, then adds the negative speed to deltaY,
                            // which updateAll applies on the next tick; state 1 picks frames from
                            // velocity and lands when ground is 512 units below while falling,
                            // then waits bounds[0] ticks again.
                            case 0: {
                                if (obj.timer <= 0) {
                                    setFrame(obj, 2);
                                    obj.state = 1;
                                    obj.velocityY = 0;
                                    obj.deltaY += obj.speed;
                                }
                            }
                            break;
                            case 1: {
                                if (obj.velocityY > 0) {
                                    setFrame(obj, 6);
                                }
                                // Frame 4 near the top of the jump overrides frame 6. setFrame
                                // reloads frameTimer on every call, so frames chosen here restart
                                // their timing each tick.
                                if (GameLoop.abs(obj.velocityY) < GameLoop.scaleUnit(512)) {
                                    setFrame(obj, 4);
                                }
                                if (collidesAt(obj, 0, 512) && obj.velocityY > 0) {
                                    setFrame(obj, 8);
                                    obj.state = 0;
                                    obj.timer = obj.bounds[0];
                                }
                            }
                            break;
                            case 2: {
                                if (obj.timer <= 0) {
                                    obj.state = 0;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 19: {
                        switch (obj.state) {
                            case 1: {
                                // Triggers when within half a tile of the player horizontally,
                                // above the player, and within 512 * 78 = 39936 units vertically
                                // (156 after >> 8).
                                if (GameLoop.abs(obj.x - Player.player.x) < (LevelRenderer.tileSize >> 1 << 8) && obj.y < Player.player.y
                                        && GameLoop.abs(obj.y - Player.player.y) < (512 * 78)) {
                                    obj.timer = 8;
                                    obj.state = 2;
                                }
                            }
                            break;
                            case 2: {
                                // Shakes 2 pixels left and right on alternate ticks; the timer
                                // starts at 8 and drops by one per call, so it hits exactly 0.
                                obj.x += (((obj.timer & 1) == 0) ? 2 : -2) << 8;
                                if (obj.timer == 0) {
                                    obj.state = 3;
                                    // flags 20 keeps movement and behaviour but not push-out, so
                                    // it falls under gravity until its probe point is solid, then
                                    // bursts and is removed.
                                    obj.flags = 20;
                                    obj.accelerationY = GameLoop.scaleUnit(512 >> 1);
                                    obj.maxVelocityY = GameLoop.scaleUnit(512 << 3);
                                }
                            }
                            break;
                            case 3: {
                                if (collidesAt(obj, 0, 0)) {
                                    ParticleSystem.spawnBurst(4, obj.x, obj.y, 20, 16777215);
                                    obj.alive = false;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 20: {
                        // Type 20 always faces the player; state 0 sets frame 2 two ticks before
                        // jumping, 2 rises until velocityY turns positive, and 3 falls until
                        // ground is 256 below, then pauses 25 ticks.
                        obj.direction = Player.player.x > obj.x ? (byte) 1 : (byte) -1;
                        switch (obj.state) {
                            case 0: {
                                if (obj.timer == 2) {
                                    setFrame(obj, 2);
                                }
                                if (obj.timer <= 0) {
                                    obj.state = 2;
                                    obj.velocityY = 0;
                                    obj.deltaY += obj.speed;
                                    obj.timer = 25;
                                }
                            }
                            break;
                            case 2: {
                                if (obj.velocityY > 0) {
                                    obj.state = 3;
                                    setFrame(obj, 4);
                                }
                            }
                            break;
                            case 3: {
                                if (collidesAt(obj, 0, 256)) {
                                    obj.state = 0;
                                    setFrame(obj, 6);
                                    obj.timer = 25;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 100: {
                        // The player object's type case hands control to Player.update.
                        Player.update();
                        return;
                    }
                    case 101: {
                        // Type 101 leaves smoke every call; a vertical shot (direction 8) bursts
                        // once its y passes its start y, any other shot bursts on touching a solid
                        // tile.
                        ParticleSystem.spawnSmoke(obj);
                        switch (obj.direction) {
                            case 8: {
                                if (obj.y > obj.bounds[0]) {
                                    ParticleSystem.spawnBurst(4, obj.x, obj.y, 20, 16777215);
                                    obj.alive = false;
                                }
                            }
                            break;
                            default: {
                                if (collidesAt(obj, 0, 0)) {
                                    ParticleSystem.spawnBurst(4, obj.x, obj.y, 20, 16777215);
                                    obj.alive = false;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    case 103: {
                        // A second decrement on top of the general one: a timer of 5 becomes 3,
                        // then 1, then -1, so type 103 is removed on the third call.
                        obj.timer--;
                        if (obj.timer <= 0) {
                            obj.alive = false;
                        }
                    }
                    break;
                    case 104: {
                        // Type 104 throws sparks and is removed on its first contact with a solid
                        // tile.
                        if (collidesAt(obj, 0, 0)) {
                            ParticleSystem.spawnSparks(obj);
                            obj.alive = false;
                            return;
                        }
                        break;
                    }
                    case 106: {
                        // Type 106 has no behaviour here.
                        return;
                    }
                    case 117: {
                        switch (obj.state) {
                            case 0: {
                                // Fly to the player and grab them
                                final int playerX = Player.player.x;
                                final int playerY = Player.player.y - (LevelRenderer.tileSize << 8);
                                int dx = playerX - obj.x;
                                int dy = playerY - obj.y;
                                int dist;
                                // Homing step: dx / dist through fixedDivide gives a direction,
                                // scaled by speed; once closer than one step it snaps onto the
                                // target so it does not overshoot. On arrival the player gets
                                // animation 9 when facing -1, otherwise 4.
                                if ((dist = GameLoop.approxHypot(dx, dy)) < obj.speed) {
                                    Player.setAnimation(Player.player.direction == -1 ? 9 : 4);
                                    obj.x = playerX;
                                    obj.y = playerY;
                                    obj.state = 2;
                                    return;
                                }
                                final int dX = GameLoop.scale(GameLoop.fixedDivide(dx, dist), obj.speed);
                                final int dY = GameLoop.scale(GameLoop.fixedDivide(dy, dist), obj.speed);
                                obj.x += dX;
                                obj.y += dY;
                                return;
                            }
                            case 2: {
                                // Carry the player to the launch point and release them there
                                Camera.minTargetY = Player.player.y - (32 << 10);
                                final int destX = Player.launchX;
                                final int destY = Player.launchY;
                                int dx = destX - obj.x;
                                int dy = destY - obj.y;
                                int dist;
                                // On arrival the player is released: control is taken away, its
                                // limits and gravity are reset, its velocity points along the last
                                // approach direction at the carrier's speed, and it enters mode
                                // 11.
                                if ((dist = GameLoop.approxHypot(dx, dy)) < obj.speed) {
                                    obj.x = destX;
                                    obj.y = destY;
                                    Player.controllable = false;
                                    Player.player.maxVelocityX = GameLoop.scaleUnit((1 << 9) << 3);
                                    Player.player.maxVelocityY = GameLoop.scaleUnit((1 << 9) << 3);
                                    Player.player.accelerationY = GameLoop.scaleUnit((1 << 9) << 1);
                                    Player.player.velocityX = GameLoop.scale(GameLoop.fixedDivide(dx, dist), obj.speed);
                                    Player.player.velocityY = GameLoop.scale(GameLoop.fixedDivide(dy, dist), obj.speed);
                                    Player.setMode(11);
                                    obj.state = 3;
                                    return;
                                }
                                final int dX = GameLoop.scale(GameLoop.fixedDivide(dx, dist), obj.speed);
                                final int dY = GameLoop.scale(GameLoop.fixedDivide(dy, dist), obj.speed);
                                obj.x += dX;
                                obj.y += dY;
                                Player.player.x = obj.x;
                                Player.player.y = obj.y + (1 << 9) * 8;
                                return;
                            }
                            case 3: {
                                // State 3 flies to (-10, -10), outside the map, and removes itself
                                // there; updateAll exempts type 117 from the out-of-map removal
                                // for this reason.
                                int dx = -10 - obj.x;
                                int dy = -10 - obj.y;
                                int dist;
                                if ((dist = GameLoop.approxHypot(dx, dy)) < obj.speed) {
                                    obj.alive = false;
                                    return;
                                }
                                final int dX = GameLoop.scale(GameLoop.fixedDivide(dx, dist), obj.speed);
                                final int dY = GameLoop.scale(GameLoop.fixedDivide(dy, dist), obj.speed);
                                obj.x += dX;
                                obj.y += dY;
                                break;
                            }
                        }
                        break;
                    }
                    case 121: {
                        // On landing, y snaps down to a tile boundary, both velocities go through
                        // GameLoop.scale with factor 128, and velocityY is reversed.
                        if (collidesAt(obj, 0, 256)) {
                            obj.y -= obj.y % (LevelRenderer.tileSize << 8);
                            obj.velocityX = GameLoop.scale(obj.velocityX, 128);
                            obj.velocityY = (GameLoop.scale(obj.velocityY, 128) * -1);
                        }
                        switch (obj.state) {
                            case 0: {
                                // The frame changes once the timer falls below bounds[3] / 3, that
                                // is 85 / 3 = 28 for the lifetime set in spawn.
                                if (obj.timer < obj.bounds[3] / 3) {
                                    setFrame(obj, 2);
                                    obj.state = 1;
                                }
                                break;
                            }
                            case 1: {
                                if (obj.timer <= 0) {
                                    obj.alive = false;
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                return;
            }
            // In state 3 only the player is updated. In state 4 every object is handed to ScriptRunner
            // first, then the player also runs its own update.
            case 3: {
                if (obj.type == 100) {
                    Player.update();
                }
                return;
            }
            case 4: {
                // In state 4 every object goes to ScriptRunner.updateSprite. Neither state 3 nor
                // state 4 decrements timers.
                ScriptRunner.updateSprite(obj);
                if (obj.type == 100) {
                    Player.update();
                }
            }
            break;
        }
    }

    /**
     * Sets every active object of a type to the same frame. Unlike setFrame it adds no facing
     * offset, and it reloads frameTimer from the new frame.
     */
    public static final void setFrameForType(int frameOffset, int objType) {
        for (int i = 0; i < count; i++) {
            GameObject obj = pool[i];
            if (objType == obj.type) {
                obj.frame = GameResources.animFrameStart[GameResources.entityAnimStart[objType] + frameOffset];
                obj.frameTimer = GameResources.frameDuration[obj.frame];
            }
        }
    }

    public static final boolean isGrounded(GameObject obj) {
        // Standing means solid 256 units below the probe point but not at the probe point itself.
        if (collidesAt(obj, 0, 256) && !collidesAt(obj, 0, 0)) {
            return true;
        }
        return false;

    }

    /**
     * Frame offsets come in pairs: offset for any direction other than 1 and offset + 1 for
     * direction 1, which is why the offsets passed in this class are even. frameTimer is reloaded,
     * so the new frame always starts with its full hold time.
     */
    public static final void setFrame(GameObject obj, int frameOffset) {
        obj.frame = GameResources.animFrameStart[GameResources.entityAnimStart[obj.type] + frameOffset + (obj.direction == 1 ? 1 : 0)];
        obj.frameTimer = GameResources.frameDuration[obj.frame];
    }

    // Finds the floor below the object and the walkable span along it
    public static final void computeBounds(GameObject obj) {
        int currentY;
        // Steps down in 256-unit steps until the point one step lower is solid; currentY ends as
        // the drop to the floor surface, 0 if the object already stands on it.
        for (currentY = 0; !collidesAt(obj, 0, currentY + 256); currentY += 256) {
        }
        int leftEdge = 0;
        int rightEdge = 0;
        int belowFloorY = currentY + (LevelRenderer.tileSize / 2 << 8);
        int aboveFloorY = currentY - (LevelRenderer.tileSize / 2 << 8);
        // Widens left and right while there is floor half a tile below the surface and nothing
        // solid half a tile above it, so the span follows one flat, open ledge.
        while (collidesAt(obj, leftEdge, belowFloorY) && !collidesAt(obj, leftEdge, aboveFloorY)) {
            leftEdge -= 256;
        }
        while (collidesAt(obj, rightEdge, belowFloorY) && !collidesAt(obj, rightEdge, aboveFloorY)) {
            rightEdge += 256;
        }
        // Turns the offsets into world x by adding obj.x plus one tile; bounds then holds x, y,
        // width and the type's box height, the rectangle that types 10 and 17 test the player
        // against.
        leftEdge += obj.x + (LevelRenderer.tileSize << 8);
        rightEdge += obj.x + (LevelRenderer.tileSize << 8);
        obj.bounds[0] = leftEdge;
        obj.bounds[1] = obj.y + currentY;
        obj.bounds[2] = rightEdge - leftEdge;
        obj.bounds[3] = GameResources.entityBoxHeight[obj.type] << 8;
    }

    public static final boolean isBlocked(GameObject obj) {
        // Shift binds looser than +, so this is (x offset + width) << 8, halved, toward the
        // facing side.
        int xStep = (GameResources.entityBoxX[obj.type] + GameResources.entityBoxWidth[obj.type] << 8) / 2 * obj.direction;
        // Blocked when there is no floor 256 units below the front point or something solid 256
        // units above it. Example: x offset 2, width 12 and direction -1 give xStep -(14 << 8) / 2
        // = -1792.
        if (!collidesAt(obj, xStep, 256)) {
            return true;
        } else if (collidesAt(obj, xStep, -256)) {
            return true;
        }
        // Also blocked when the tile one speed step ahead and 256 below has a kind from 2 to 11.
        int tileKind = tileKindAt(obj, obj.speed * obj.direction, 256);
        if ((tileKind >= 2) && tileKind <= 11) {
            return true;
        }
        return false;
    }

    /**
     * Returns LevelRenderer.isSolid at the offset probe point. Callers here, such as
     * isGrounded, read true as touching the level.
     */
    public static final boolean collidesAt(GameObject obj, int dx, int dy) {
        // The probe is recomputed on every call, so these queries always use the object's current
        // position.
        setProbe(obj);
        return LevelRenderer.isSolid(probeX + dx, probeY + dy);
    }

    public static final int tileKindAt(GameObject obj, int dx, int dy) {
        // Same probe offset as collidesAt, returning the tile kind instead of solidity.
        setProbe(obj);
        return LevelRenderer.getTileKind(probeX + dx, probeY + dy);
    }

    public static final int tileIdAt(GameObject obj, int dx, int dy) {
        setProbe(obj);
        // Converts the probed world point into a tile column and row: shift right by 8, then
        // divide by tileSize. Example: 8192 with tileSize 16 gives 32 / 16 = column 2.
        return LevelRenderer.tileAt((probeX + dx >> 8) / LevelRenderer.tileSize, (probeY + dy >> 8) / LevelRenderer.tileSize);
    }

    // Probe point: horizontal centre of the object's bottom edge
    public static final void setProbe(GameObject obj) {
        // For example, x offset 2 and width 12 give probeX = x + 512 + 1536.
        probeX = obj.x + (GameResources.entityBoxX[obj.type] << 8) + ((GameResources.entityBoxWidth[obj.type] << 8) >> 1);
        // probeY is the bottom edge of the type's box, so the probe sits on the object's feet.
        probeY = obj.y + (GameResources.entityBoxY[obj.type] << 8) + (GameResources.entityBoxHeight[obj.type] << 8);
    }

}
