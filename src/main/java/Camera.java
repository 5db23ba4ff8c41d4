/**
 * Keeps a camera position in the fixed-point world units used elsewhere and eases it toward a
 * target. setTarget clamps the target to the min/max bounds and, depending on the camera mode, can
 * replace one axis with the current position plus or minus offset. follow moves x and y toward the
 * target on each call, and snapTo jumps straight there. toScreenX and toScreenY shift world
 * coordinates by the camera and drop eight fraction bits to give pixels.
 */
public final class Camera
{
    public static byte mode = 0;
    public static int offset = 0;

    public static int x = 0;
    public static int y = 0;
    public static int targetX = 0;
    public static int targetY = 0;

    public static int minX = 0;
    public static int minY = 0;
    public static int maxX = 0;
    public static int maxY = 0;

    public static int minTargetY = 0;

    /**
     * Size of one follow step in fixed point: 0x0C00 is 3072, which is twelve pixels after the
     * eight-bit shift in toScreenX.
     */
    public static int smoothDistance = 0x0C00;

    public static final void follow()
    {
        if (x == targetX && y == targetY)
            return;

        int dx = targetX - x;
        int dy = targetY - y;

        int d;

        // Within one step of the target the camera lands exactly on it instead of stepping past
        // it.
        if ((d = GameLoop.approxHypot(dx, dy)) < smoothDistance)
        {
            x = targetX;
            y = targetY;
            return;
        }

        int u = GameLoop.scale(GameLoop.fixedDivide(dx, d), smoothDistance);
        int v = GameLoop.scale(GameLoop.fixedDivide(dy, d), smoothDistance);

        x += u;
        y += v;
    }

    public static final void snapTo(final int X, final int Y)
    {
        // Lowers the Y floor so setTarget's minTargetY check cannot skip this Y, though camera
        // modes 2 and 8 still replace the floor.
        minTargetY = -10000;

        setTarget(X, Y);

        x = targetX;
        y = targetY;
    }

    public static final void setTarget(int X, int Y)
    {
        if ((Player.mode != 2) && (Player.mode != 6) && (Player.mode != 8) && (Player.mode != 17) && (Player.mode != 16))
        {
            switch (mode)
            {
                case 2:
                {
                    Y = y + offset;

                    minTargetY = Y;
                    break;
                }

                case 8:
                {
                    Y = y - offset;

                    minTargetY = Y;
                    break;
                }

                case 6:
                {
                    X = x + offset;
                    break;
                }

                case 4:
                {
                    X = x - offset;
                    break;
                }
            }
        }

        if (X == targetX && Y == targetY)
            return;

        targetX = X;

        if (targetX < minX)
            targetX = minX;

        if (targetX > maxX)
            targetX = maxX;

        // A Y below the floor that modes 2 and 8 set leaves targetY unchanged, while the new X
        // still applies.
        if (Y < minTargetY)
            return;

        targetY = Y;

        if (targetY < minY)
            targetY = minY;

        if (targetY > maxY)
            targetY = maxY;
    }

    public static final int toScreenX(final int X)
    {
        return (X - x + GameCanvas.cameraXFixed) >> 8;
    }

    public static final int toScreenY(final int Y)
    {
        return (Y - y + GameCanvas.cameraYFixed) >> 8;
    }

    public static final boolean intersects(final int tx, final int ty, final int tw, final int th)
    {
        return GameLoop.rectsIntersect(tx, ty, tw, th, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
}
