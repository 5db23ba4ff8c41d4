/**
 * The player in the action levels (game state 1). GameLoop.handleKey turns keys into modes and
 * impulses; this class gives the modes their physics, resolves the player against the tile map
 * and type-1 platforms, handles contact with items, enemies and shots, pits, lives and the level
 * finish. GameObject.updateAll moves the player object and calls resolveCollisions, applyInput and
 * update; GameLoop calls updatePlayer once per frame after it.
 */
public final class Player {

    /** The player's pool object: type 100 in play, 123 while dancing. */
    public static GameObject player;
    /**
     * 0 stand, 1 walk, 2 slide, 3 jump (2 held), 4 in the air, 5 air jump (2 held), 9 spin,
     * 10 slowing down, 11 thrown, 12 bounce. handleKey reads it; only setMode writes it.
     */
    public static int mode = 0;
    public static boolean slowStep, inputLocked, stepRequested;
    public static boolean controllable = true;
    public static int airJumps, hurtTimer, flashOverride;
    public static GameObject blocker, partner, grabbedObject;
    public static int launchX, launchY, spawnX, spawnY;
    /** GameResources.loadMap sets -1; the first frame of play on the new map then resets the player. */
    public static int pendingAction;

    // 8.8 fixed point: 256 is one pixel, per frame
    private static final int GRAVITY = 512, MAX_FALL = 4096, MAX_RUN = 2304, FRICTION = 144;
    private static final int JUMP_SPEED = -3072, AIR_JUMP_SPEED = -2560, BOUNCE_SPEED = -2560, GLIDE_SPEED = 512;
    private static final int JUMP_HOLD_FRAMES = 4, GLIDE_FRAMES = 32, SPIN_FRAMES = 12, HURT_FRAMES = 32;

    private static int modeTimer, glideFrames, dropY;
    // the type-1 platform under the feet and where it was when last followed
    private static GameObject ridden;
    private static int rideX, rideY;

    /** Raw animation index of the player's type; for type 100 left-facing is right-facing + 5. */
    public static final void setAnimation(int n) {
        player.frame = GameResources.animFrameStart[GameResources.entityAnimStart[player.type] + n];
        player.frameTimer = GameResources.frameDuration[player.frame];
    }

    public static final void setMode(int m) {
        mode = m;
        modeTimer = 0;
        glideFrames = 0;
        // the carrier (type 117) sets its own limits before it throws the player in mode 11
        if (m != 11) {
            player.maxVelocityX = MAX_RUN;
            player.maxVelocityY = MAX_FALL;
            player.accelerationY = GRAVITY;
            controllable = true;
        }
        if (m == 3) {
            player.velocityY = JUMP_SPEED;
        } else if (m == 5) {
            if (airJumps > 0) {
                airJumps--;
            }
            player.velocityY = AIR_JUMP_SPEED;
        } else if (m == 4) {
            dropY = player.y;
        }
        // the dance sets its own animations for type 123
        if (player.type == 100) {
            int anim;
            switch (m) {
                case 1:
                case 2:
                case 10:
                    anim = 1;
                    break;
                case 3:
                case 5:
                case 9:
                case 12:
                    anim = 2;
                    break;
                case 4:
                case 11:
                    anim = 3;
                    break;
                default:
                    anim = 0;
            }
            setAnimation(player.direction == -1 ? anim + 5 : anim);
        }
    }

    public static final boolean isMoving() {
        return player.velocityX != 0;
    }

    private static boolean inAir() {
        return mode == 3 || mode == 4 || mode == 5 || mode == 11 || mode == 12;
    }

    private static boolean onFeet() {
        return mode == 0 || mode == 1 || mode == 2 || mode == 9 || mode == 10;
    }

    private static boolean playing() {
        return GameLoop.currentState == 1 || GameLoop.currentState == 4 || GameLoop.currentState == 6;
    }

    /** Between gravity and velocity integration: friction, walk release, jump hold and glide. */
    public static final void applyInput() {
        if (!playing() || !controllable) {
            return;
        }
        GameObject p = player;
        switch (mode) {
            case 1:
                // handleKey adds accelerationX while 4 or 6 is held (a key pressed in state 10
                // only switches the mode back, so the held key is checked as well)
                if (p.accelerationX == 0 && GameCanvas.lastKey != 52 && GameCanvas.lastKey != 54) {
                    setMode(10);
                }
                break;
            case 0:
            case 2:
            case 9:
            case 10:
                if (p.accelerationX == 0) {
                    p.velocityX = p.velocityX > FRICTION ? p.velocityX - FRICTION
                            : p.velocityX < -FRICTION ? p.velocityX + FRICTION : 0;
                }
                break;
            case 3:
            case 5:
                // handleKey leaves these modes as soon as 2 is released
                if (modeTimer < JUMP_HOLD_FRAMES) {
                    p.deltaY -= p.accelerationY / 2;
                } else if (p.velocityY + p.deltaY > GLIDE_SPEED) {
                    p.deltaY = 0;
                    p.velocityY = GLIDE_SPEED;
                    if (++glideFrames > GLIDE_FRAMES) {
                        setMode(4);
                        // a 2 still held must not start the air jump
                        GameCanvas.clearKey();
                    }
                }
                break;
        }
    }

    /**
     * Pushes the foot point out of solid ground: floors and slopes straight up, walls and ceilings
     * along their kind's vector. Returns 1 if pushed up, 2 down, 4 sideways (or'ed).
     */
    private static int pushOut(GameObject p) {
        int hit = 0;
        for (int n = 0; n < 2 * LevelRenderer.tileSize && GameObject.collidesAt(p, 0, 0); n++) {
            int kind = LevelRenderer.getTileKind(GameObject.probeX, GameObject.probeY);
            if (kind < 0) {
                break;
            }
            if (LevelRenderer.dirSin[kind] < 0) {
                p.y -= 256;
                hit |= 1;
            } else {
                p.x += LevelRenderer.dirCos[kind];
                p.y += LevelRenderer.dirSin[kind];
                hit |= LevelRenderer.dirSin[kind] > 0 ? 2 : 4;
            }
        }
        return hit;
    }

    /** At rest on the ground in mode 0, with nothing left over (new map, respawn). */
    private static void standStill() {
        player.velocityX = player.velocityY = 0;
        stepRequested = false;
        ridden = null;
        airJumps = 1;
        setMode(0);
    }

    /** Called by updateAll after the player moved, instead of the push-out other objects get. */
    public static final void resolveCollisions() {
        if (GameLoop.currentState == 5 || GameLoop.currentState == 10) {
            // not inside a level there (world map, results pose)
            return;
        }
        GameObject p = player;
        boolean play = playing();
        if (play && pendingAction == -1) {
            // first frame on a freshly loaded map: nothing is left over from the previous screen
            pendingAction = 0;
            hurtTimer = 0;
            standStill();
        }
        int tile = LevelRenderer.tileSize << 8;
        GameObject.setProbe(p);
        if (GameObject.probeY >= LevelRenderer.mapRows * tile) {
            // fell out of the map (below it, tileAt would read the next column): updatePlayer
            return;
        }
        if (GameObject.probeX < 0) {
            p.x -= GameObject.probeX;
            p.velocityX = 0;
        }
        if (stepRequested) {
            // dropping through the floor (key 8): no push-out until the feet are below it, but
            // only through a floor one tile thick
            if (!GameObject.collidesAt(p, 0, 0)) {
                stepRequested = false;
            } else if (GameObject.collidesAt(p, 0, tile)) {
                p.y = dropY - 256;
                stepRequested = false;
            } else {
                return;
            }
        }
        // The vertical move is resolved at the old x, then the horizontal one: ground ahead that
        // is higher than a step is a wall, lower ground (a slope) is walked onto.
        int dx = GameLoop.clamp(p.velocityX, -tile, tile);
        int dy = GameLoop.clamp(p.velocityY, -tile, tile);
        // how far a walk of dx may go up or down a slope in one frame
        int step = Math.min(2 * GameLoop.abs(dx), tile / 2) + 256;
        p.x -= dx;
        // a fall of up to a tile per frame must not pass through a platform 8 pixels thick
        for (int back = dy - 1024; back > 0; back -= 1024) {
            if (GameObject.collidesAt(p, 0, -back)) {
                p.y -= back;
                break;
            }
        }
        int hit = pushOut(p);
        p.x += dx;
        if (dx != 0 && GameObject.collidesAt(p, 0, 0)) {
            int kind = LevelRenderer.getTileKind(GameObject.probeX, GameObject.probeY);
            if (kind >= 0 && LevelRenderer.dirSin[kind] < 0) {
                int lift = 256;
                while (lift <= step && GameObject.collidesAt(p, 0, -lift)) {
                    lift += 256;
                }
                if (lift <= step) {
                    p.y -= lift;
                } else {
                    p.x -= dx;
                    hit |= 4;
                }
            }
            hit |= pushOut(p);
        }
        if ((hit & 4) != 0) {
            p.velocityX = 0;
        }
        if ((hit & 2) != 0 && p.velocityY < 0) {
            p.velocityY = 0;
            if (play && (mode == 3 || mode == 5)) {
                setMode(4);
            }
        }
        if ((hit & 1) != 0 && p.velocityY > 0) {
            p.velocityY = 0;
        }
        if (!play) {
            return;
        }
        // getTileKind names the platform (if any) that this probe touches
        grabbedObject = null;
        boolean ground = GameObject.collidesAt(p, 0, 256);
        if (!ground && onFeet()) {
            // follow the ground down a slope, otherwise walk off the ledge
            for (int down = 512; down <= step + 256 && !ground; down += 256) {
                if (GameObject.collidesAt(p, 0, down)) {
                    p.y += down - 256;
                    ground = true;
                }
            }
            if (!ground) {
                setMode(4);
            }
        } else if (ground && inAir() && p.velocityY >= 0) {
            p.velocityY = 0;
            airJumps = 1;
            setMode(p.velocityX == 0 ? 0 : 10);
        }
        GameObject g = ground ? grabbedObject : null;
        if (g != ridden) {
            ridden = g;
            if (g != null) {
                rideX = g.x;
                rideY = g.y;
            }
        }
    }

    /** Mode timers only: the spin ends by itself, slowing down ends at a stop. */
    public static final void stepAnimation() {
        modeTimer++;
        if (mode == 9 && modeTimer >= SPIN_FRAMES) {
            setMode(player.velocityX == 0 ? 0 : 10);
        } else if (mode == 10 && player.velocityX == 0) {
            setMode(0);
        }
    }

    /** The player's behaviour inside updateAll: mode timers and riding a platform. */
    public static final void update() {
        stepAnimation();
        GameObject g = ridden;
        if (g != null) {
            // platforms move x and y directly; follow last frame's move
            player.x += g.x - rideX;
            player.y += g.y - rideY;
            rideX = g.x;
            rideY = g.y;
        }
    }

    /** Once per frame in state 1, after the objects and the camera: pits, finish, contacts. */
    public static final void updatePlayer() {
        GameObject p = player;
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (GameState.levelFinished || GameState.getLives() <= 0) {
            // level finished, or the continue screen is on its way
            return;
        }
        int tile = LevelRenderer.tileSize << 8;
        GameObject.setProbe(p);
        if (GameObject.probeY >= LevelRenderer.mapRows * tile) {
            GameState.addLives(-1);
            if (GameState.getLives() > 0) {
                p.x = spawnX;
                p.y = spawnY;
                standStill();
                hurtTimer = HURT_FRAMES;
                Camera.snapTo(p.x, p.y);
            }
            return;
        }
        if (GameObject.probeX >= (LevelRenderer.mapCols - 1) * tile) {
            // the last column: the level-complete sequence (also GameLoop.handleKey's debug key)
            ridden = null;
            GameLoop.finishLevel();
            hurtTimer = 0;
            return;
        }
        for (int i = 0; i < GameObject.count; i++) {
            GameObject o = GameObject.pool[i];
            if (o == p || !o.alive || !GameLoop.rectsIntersect(
                    p.x + (GameResources.entityBoxX[p.type] << 8), p.y + (GameResources.entityBoxY[p.type] << 8),
                    GameResources.entityBoxWidth[p.type] << 8, GameResources.entityBoxHeight[p.type] << 8,
                    o.x + (GameResources.entityBoxX[o.type] << 8), o.y + (GameResources.entityBoxY[o.type] << 8),
                    GameResources.entityBoxWidth[o.type] << 8, GameResources.entityBoxHeight[o.type] << 8)) {
                continue;
            }
            switch (o.type) {
                case 7:
                    o.alive = false;
                    GameState.addPercentStep();
                    break;
                case 8:
                    o.alive = false;
                    GameState.addCountStep();
                    break;
                case 9:
                    o.alive = false;
                    GameState.addLives(1);
                    break;
                case 10:
                case 11:
                case 12:
                case 14:
                case 17:
                case 18:
                case 20:
                case 101:
                case 104:
                    touchEnemy(o);
                    if (GameState.getLives() <= 0) {
                        return;
                    }
                    break;
            }
        }
    }

    private static void touchEnemy(GameObject o) {
        GameObject p = player;
        // already on the way out through its own death state
        if ((o.type == 10 && o.state == 5) || ((o.type == 12 || o.type == 14) && o.state == 4)
                || (o.type == 17 && o.state == 12)) {
            return;
        }
        // a stomp: falling, feet above the middle of the enemy
        boolean stomp = inAir() && p.velocityY > 0
                && p.y + (GameResources.entityBoxY[p.type] + GameResources.entityBoxHeight[p.type] << 8)
                < o.y + ((GameResources.entityBoxY[o.type] << 8) + (GameResources.entityBoxHeight[o.type] << 7));
        if (mode == 9 || stomp) {
            switch (o.type) {
                case 10:
                    o.state = 5;
                    o.timer = 8;
                    break;
                case 14:
                    o.state = 4;
                    o.timer = 8;
                    break;
                case 12:
                case 17:
                    // knocked off: pops up and falls through the floor until off screen
                    o.state = (byte) (o.type == 12 ? 4 : 12);
                    o.flags = 22;
                    o.velocityY = -2048;
                    o.accelerationY = GRAVITY;
                    o.maxVelocityY = MAX_FALL;
                    break;
                default:
                    o.alive = false;
                    ParticleSystem.spawnSparks(o);
            }
            if (stomp) {
                setMode(4);
                p.velocityY = BOUNCE_SPEED;
            }
            return;
        }
        if (hurtTimer > 0 || mode == 11) {
            return;
        }
        if (o.type == 101 || o.type == 104) {
            o.alive = false;
        }
        GameState.addLives(-1);
        if (GameState.getLives() > 0) {
            hurtTimer = HURT_FRAMES;
            setMode(4);
            p.velocityX = p.x < o.x ? -p.speed : p.speed;
            p.velocityY = -2048;
        }
    }

    /** Starts the current map again with full lives (continue after state 6). */
    public static final void resetState() {
        LevelRenderer.restartLevel(GameResources.currentMapName);
        GameState.startTime = System.currentTimeMillis();
    }
}
