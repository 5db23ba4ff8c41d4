/**
 * Screen-relative layout coordinates, computed once when the class is initialised from the
 * GameCanvas sizes and GameLoop.fontHeight; later size changes are not reflected. For a 176-wide
 * screen, titleX is 88 - 48 = 40.
 */
public final class MenuLayout {

	public static final int titleX = GameCanvas.screenWidth / 2 - 48;

	public static final int bottomY = GameCanvas.screenHeight - 16;

	public static final int itemX = GameCanvas.screenWidth / 2 - 65 + 5;

	public static final int topY = GameCanvas.screenHeight / 4 - 40;

	public static final int footerY = GameCanvas.screenHeight - 48;

	public static final int laneRowY = GameCanvas.screenHeight - 51 - 12;

	public static final int rightX = GameCanvas.screenWidth - 15 - 1;

	public static final int lineY = GameCanvas.screenHeight / 3;

	public static final int centerOffsetX = GameCanvas.screenWidth / 2 - 5;

	public static final int leftColX = GameCanvas.screenWidth / 2 - 22;

	public static final int subColX = leftColX - 4;

	public static final int rightEdgeX = GameCanvas.screenWidth - 6 - 4 - 6 + 4;

	/**
	 * The font height plus three pixels of padding.
	 */
	public static final int rowHeight = 1 + GameLoop.fontHeight + 2;

	public static final int iconX = GameCanvas.halfWidth - 25;

}
