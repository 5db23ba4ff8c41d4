/*
 * Runs a wipe of white stripes, one per 40-pixel band, in three phases: closing covers the screen
 * band by band with lower bands lagging, holding keeps it white, and opening uncovers it.
 * startTransition sets the phase and kind and rewinds counters[0]. update advances the counter
 * once per frame, by one step for kind 1 and two for kind 2, and paint turns the counter into
 * stripe positions. When closing ends, update may switch the game state before opening begins.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Screen transitions: diagonal stripe wipe that closes and reopens the screen.
 */
public final class Transition {

    /**
     * 0 means idle; update and paint do nothing then, and GameState.update hides the HUD while it
     * is 1.
     */
    public static byte phase = 0;
    public static byte kind = 0;

    /**
     * Single shared counter for the current phase; it starts at -5 for closing and 0 for opening.
     */
    public static int[] counters = new int[1];

    // Number of 40-pixel stripes needed to cover the screen
    public static final int stripeCount = (GameCanvas.screenHeight / 40) + 1;

    // Start a transition effect
    public static final void startTransition(byte type, byte effectId, byte startPhase, byte subType) {
        // Starting at -5 gives a few frames before stripes gain positive width. startPhase becomes
        // the phase (1 closing, 2 holding, 3 opening).
        counters[0] = -5;
        phase = startPhase;
        kind = type;
    }

    // Update transition animation
    public static final void update() {
        if (phase == 0) return;

        switch (kind) {

            case 1:
                // One step per frame
                switch (phase) {

                    case 1:
                        // Closing
                        counters[0]++;

                        // Kind 1 gets here after 22 frames of closing. i stays 0, so the loop
                        // depends on removeAt lowering ParticleSystem.count to end.
                        if (counters[0] > 16) {
                            int i = 0;
                            while (i < ParticleSystem.count) {
                                ParticleSystem.removeAt(i);
                            }

                            // On level 16 with a positive score in state 4, the game moves to
                            // state 7 and opening starts at once.
                            if (GameState.currentLevel == 16 && GameState.score > 0
                                    && GameLoop.currentState == 4) {
                                counters[0] = 0;
                                phase = 3;
                                GameLoop.changeState((byte) 7, true);
                            }

                            // With a new record the game moves to state 10, but phase stays 1 and
                            // the counter stays past 16, so this block runs again next frame; once
                            // state 10 is current or pending it takes the else branch and opens.
                            if (GameState.hasNewRecord
                                    && GameLoop.currentState != 10
                                    && GameLoop.pendingState != 10) {
                                GameLoop.changeState((byte) 10, false);
                            } else {
                                counters[0] = 0;
                                phase = 3;
                            }
                        }
                        break;

                    case 3:
                        // Opening
                        counters[0] = counters[0] + 1;

                        // Opening from 0 ends after 17 frames for kind 1.
                        if (counters[0] > 16) {
                            phase = 0;
                        }
                        break;
                }
                break;

            case 2:
                // Two steps per frame
                switch (phase) {

                    case 1:
                        // Closing
                        counters[0] = counters[0] + 2;
                        if (counters[0] > 16) {
                            if (GameState.hasNewRecord
                                    && GameLoop.currentState != 10
                                    && GameLoop.pendingState != 10) {
                                GameLoop.changeState((byte) 10, false);
                            } else {
                                counters[0] = 0;
                                phase = 3;
                            }
                        }
                        break;

                    case 3:
                        // Opening
                        counters[0] = counters[0] + 2;
                        if (counters[0] > 16) {
                            phase = 0;
                        }
                        break;
                }
                break;
        }
    }

    // Paint transition effect
    public static final void paint(Graphics g) {
        if (phase == 0) return;

        switch (kind) {

            case 1:
            case 2:
                // Covers the screen diagonally with white stripes
                switch (phase) {

                    case 1: {
                        // Closing - draw stripes to cover
                        g.setColor(0xffffff);

                        for (int i = 0; i < stripeCount; i++) {
                            // Stripe i has its edge at counter * 16 - i * 10, so each lower stripe
                            // lags 10 pixels and the edge runs diagonally; the clip adds 32 pixels
                            // for image 6. Example: counter 10, stripe 2 fills 140 pixels and
                            // draws the image at x 140. Early negative counters give negative
                            // widths, so nothing is filled.
                            g.setClip(0, i * 40, ((counters[0] * 32) / 2) - i * 10 + 32, 40);
                            g.fillRect(0, i * 40, ((counters[0] * 32) / 2) - i * 10, 40);
                            g.drawImage(GameResources.images[6], ((counters[0] * 32) / 2) - i * 10, i * 40, 0);
                        }
                        break;
                    }

                    case 2: {
                        // Holding - entire screen white
                        int screenW = GameCanvas.screenWidth;
                        int screenH = GameCanvas.screenHeight;
                        g.setColor(0xffffff);
                        g.setClip(0, 0, screenW, screenH);
                        g.fillRect(0, 0, screenW, screenH);
                        break;
                    }

                    case 3: {
                        // Opening - remove stripes to reveal
                        int screenW = GameCanvas.screenWidth;
                        g.setColor(0xffffff);

                        for (int i = 0; i < stripeCount; i++) {
                            // The fill runs from the edge to twice the screen width, leaving the
                            // left part uncovered; the image is drawn 64 pixels left of the edge
                            // but clipped from 32 pixels left, so only the part from 32 pixels
                            // into the image onward shows.
                            g.setClip((((counters[0] * 32) / 2) - i * 10) - 32, i * 40, screenW * 2, 40);
                            g.fillRect(((counters[0] * 32) / 2) - i * 10, i * 40, screenW * 2, 40);
                            g.drawImage(GameResources.images[6],
                                    (((counters[0] * 32) / 2) - i * 10) - 64,
                                    i * 40, 0);
                        }

                        break;
                    }
                }
                break;
            default:

        }
    }

}
