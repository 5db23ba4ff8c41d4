/*
 * Holds the player's progress as static fields: the running percent, count, score, lives and level
 * time for the current level, plus per-level bests and totals in arrays of 21 slots indexed by
 * level minus one. Gameplay code raises the running values through addPercentStep, addCountStep,
 * addScore and addLives. Paint methods draw these values on the HUD or the results screen, and HUD
 * positions are shifted by offsetY, which update eases toward zero. At the end of a level
 * updateBestRecords folds the run into the bests, recomputes the totals and writes everything to
 * the "HF" record store, and loadData reads it back in the same record order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Game state, scoring, HUD rendering, level records, save/load.
 */
public final class GameState {

    // Flags
    public static boolean hasNewRecord = false;
    public static boolean resultsConfirmed = false;
    /**
     * Used as currentLevel - 1 to index the best arrays, so it must be from 1 to 21 whenever
     * records are updated; it is also the first record saved and loaded.
     */
    public static int currentLevel = 0;
    public static int totalPoints = 0;
    /**
     * Sum of best percents over all 21 slots divided by 18, recomputed by updateBestRecords and
     * readRecords.
     */
    public static int avgPercent = 0;
    public static int totalCounts = 0;
    /**
     * Sum of all best times in milliseconds, each widened to long while summing.
     */
    public static long totalTime;
    public static int totalScore = 0;

    // Level records (1 per level)
    public static int[] bestCounts = new int[21];
    public static int[] bestPercents = new int[21];
    /**
     * Best time in milliseconds per level; 0 means no time yet, so both the record check and
     * getUnlockedLevel treat 0 as unset rather than as fastest.
     */
    public static int[] bestTimes = new int[21];
    public static int[] bestScores = new int[21];

    // RMS record store buffer
    public static byte[] recordBuffer = new byte[7];
    /**
     * Opened and closed around each load and save; openRecordStore leaves it unchanged when the
     * open fails.
     */
    public static RecordStore recordStore = null;

    // Current level state
    public static int percent = 0;
    public static int count = 0;
    public static int score = 0;

    /**
     * Reference instant for elapsedTime; resumeTimer moves it forward so time spent paused is not
     * counted.
     */
    public static long startTime;
    public static long elapsedTime;
    /**
     * Holds startTime minus the pause instant, that is the negated elapsed time, between
     * pauseTimer and resumeTimer.
     */
    public static long timeOffset;

    /**
     * Level time in milliseconds; formatTime sets it when called with elapsed true, resetLevel
     * loads it from the level's best time, and 0 means no time.
     */
    public static int levelTimeMs = 0;
    public static int timeLeft;
    /**
     * Text drawn by paintGame; formatTime only changes it to "-:--", "9:59" or an elapsed time.
     */
    public static String timeText;

    public static int lives = 0;
    public static boolean levelFinished = false;

    /**
     * Vertical shift applied to HUD drawing; reset puts it at -400, off screen, and update slides
     * it back to 0.
     */
    public static int offsetY;

    public static int bonusCount = 0;
    public static int bonusTotal = 0;
    public static int bonusScore = 0;

    // Reset all state
    public static final void reset() {
        // Lives start at 3, the same cap addLives keeps; offsetY -400 starts the HUD off screen so
        // update can slide it in.
        percent = 0;
        count = 0;
        score = 0;
        levelTimeMs = 0;
        lives = 3;
        bonusCount = 0;
        bonusTotal = 0;
        bonusScore = 0;
        offsetY = -400;
    }

    // Paint HUD overlay
    public static final void paintHud(Graphics g) {
        int ty;

        // On bonus levels the percent and count row is not drawn, so the life icons move up to y
        // 1.
        ty = MenuLayout.rowHeight;
        if (isBonusLevel(currentLevel)) ty = 1;

        // Each life slot is a 15 by 13 clip into the shared image 14; slot k shows the upper frame
        // when lives is at least k and otherwise the frame 13 pixels lower. With lives 2 the slots
        // at x 1 and 16 show the upper frame and the slot at x 31 the lower one.
        g.setClip(1, ty + offsetY, 15, 13);
        if (lives >= 1) g.drawImage(GameResources.images[14], -51, ty + offsetY - 0, Graphics.TOP | Graphics.LEFT);
        else g.drawImage(GameResources.images[14], -51, ty + offsetY - 13, Graphics.TOP | Graphics.LEFT);

        g.setClip(16, ty + offsetY, 15, 13);
        if (lives >= 2) g.drawImage(GameResources.images[14], -36, ty + offsetY - 0, Graphics.TOP | Graphics.LEFT);
        else g.drawImage(GameResources.images[14], -36, ty + offsetY - 13, Graphics.TOP | Graphics.LEFT);

        g.setClip(31, ty + offsetY, 15, 13);
        if (lives >= 3) g.drawImage(GameResources.images[14], -21, ty + offsetY - 0, Graphics.TOP | Graphics.LEFT);
        else g.drawImage(GameResources.images[14], -21, ty + offsetY - 13, Graphics.TOP | Graphics.LEFT);

        // Percent + Count (only for non-bonus levels)
        if (!isBonusLevel(currentLevel)) {
            g.setClip(31, 2 + offsetY, 14, 14);
            g.drawImage(GameResources.images[14], -71, 2 + offsetY - (10 + 9), Graphics.TOP | Graphics.LEFT);
            paintPercent(g, percent, 0, true);

            g.setClip(1, 1 + offsetY, 19, 14);
            g.drawImage(GameResources.images[14], -63, 1 + offsetY - (14 + 9), Graphics.TOP | Graphics.LEFT);
            paintCount(g, count, true);
        }

        // Score (right-aligned with MenuLayout.rightEdgeX)
        paintNumber(g, score, 0);

        // Timer
        updateElapsed(g);
    }

    // Ready label
    public static final void paintReadyLabel(Graphics g) {
        final int str_x = GameCanvas.halfWidth;
        final int str_y = 50;
        final String str = GameResources.texts[73];
        GameLoop.drawOutlinedText(str, str_x, str_y, Graphics.TOP | Graphics.HCENTER, g);
    }

    // Go label
    public static final void paintGoLabel(Graphics g) {
        final int str_x = GameCanvas.halfWidth;
        final int str_y = 50;
        final String str = GameResources.texts[74];
        GameLoop.drawOutlinedText(str, str_x, str_y, Graphics.TOP | Graphics.HCENTER, g);
    }

    // Finish label
    public static final void paintFinishLabel(Graphics g) {
        final int str_x = GameCanvas.halfWidth;
        final int str_y = 36;
        final String str = GameResources.texts[75];
        GameLoop.drawOutlinedText(str, str_x, str_y, Graphics.TOP | Graphics.HCENTER, g);
    }

    // Menu labels
    public static final void paintMenuLabels(Graphics g) {
        // Anchor 17 is Graphics.TOP | Graphics.HCENTER (16 + 1), so both labels are centred
        // horizontally.
        GameLoop.drawOutlinedText(GameResources.texts[9], GameCanvas.screenWidth / 2, 170, 17, g);

        GameLoop.drawOutlinedText(GameResources.texts[76], GameCanvas.halfWidth, 51, 17, g);

        // arrow buttons
        GameMenu.drawLeftButton(g);
        GameMenu.drawRightButton(g);
    }

    // Paint game screen (level result, HUD, timers, objects)
    public static final void paintGame(Graphics g) {
        // Resets any clip left by earlier clipped draws so the white fill covers the whole screen.
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // level name
        GameLoop.drawOutlinedText(GameResources.texts[17 + currentLevel], GameCanvas.halfWidth, 8, Graphics.TOP | Graphics.HCENTER, g);

        // count icon + number
        if (!isBonusLevel(currentLevel)) {
            // The count icon sits 52 pixels left of centre in a 26-pixel clip and its number
            // starts 3 pixels past it; the percent icon then starts at the centre with a 15-pixel
            // clip.
            int icon_x = GameCanvas.halfWidth - 52;
            int str_x = icon_x + 26 + 3;
            int str_y = GameLoop.fontHeight + 14;
            g.setClip(icon_x, str_y, 26, 18);
            g.drawImage(GameResources.images[14], icon_x - 0, str_y - 0, Graphics.TOP | Graphics.LEFT);
            GameLoop.drawOutlinedText(count + "", str_x, str_y, Graphics.TOP | Graphics.LEFT, g);

            // % icon + number
            icon_x = GameCanvas.halfWidth;
            str_x = icon_x + 15 + 3;
            str_y = GameLoop.fontHeight + 14;
            g.setClip(icon_x, str_y, 11 + 4, 21);
            g.drawImage(GameResources.images[14], icon_x - 121, str_y - 0, Graphics.TOP | Graphics.LEFT);
            GameLoop.drawOutlinedText(percent + "%", str_x, str_y, Graphics.TOP | Graphics.LEFT, g);
        }

        // timer icon + time
        int icon_x = (GameCanvas.halfWidth / 2) + 19;
        int str_x = icon_x + 19 + 3;
        int str_y = (GameLoop.fontHeight * 2) + 28; // 2 ROWS
        g.setClip(icon_x, str_y, 19, 19);
        g.drawImage(GameResources.images[14], icon_x - (17 * 6), str_y - 0, Graphics.TOP | Graphics.LEFT);

        // formatTime is called only when no level time is set, which gives "-:--"; otherwise
        // timeText keeps its earlier value. With no time it leaves percent as it is.
        if (levelTimeMs == 0) formatTime(levelTimeMs, true);
        GameLoop.drawOutlinedText(timeText, str_x, str_y, Graphics.TOP | Graphics.LEFT, g);

        // score + value
        GameLoop.drawOutlinedText(GameResources.texts[15], GameCanvas.halfWidth, GameCanvas.screenHeight - (GameLoop.fontHeight * 2) - 8, 17, g);
        GameLoop.drawOutlinedText(score + "", GameCanvas.halfWidth, GameCanvas.screenHeight - GameLoop.fontHeight - 4, 17, g);

        // place the player sprite relative to the camera; pick its state on first placement
        if (Player.player.x != Camera.x - 3840) {
            // Velocity and mode are reset only when x is off the camera-relative spot; once
            // placed, later frames take the else branch and only follow the camera.
            Player.player.x = Camera.x - 3840;
            Player.player.y = Camera.y + 1280;
            Player.player.velocityX = 0;
            Player.player.velocityY = 0;
            // Counts 0 to 5 map to modes 5, 6, 0, 11, 10 and 1; larger counts leave the mode as it
            // was, and a bonus level then forces mode 1.
            switch (count) {
                case 0: Player.setMode(5);
                    break;
                case 1: Player.setMode(6);
                    break;
                case 2: Player.setMode(0);
                    break;
                case 3: Player.setMode(11);
                    break;
                case 4: Player.setMode(10);
                    break;
                case 5: Player.setMode(1);
                    break;
            }
            if (isBonusLevel(currentLevel)) {
                Player.setMode(1);
            }
        } else {
            Player.player.x = Camera.x - 3840;
            Player.player.y = Camera.y + 1280;
        }

        // Objects are drawn before they are advanced, so each frame shows the positions from the
        // previous update.
        GameObject.render(g);
        GameObject.updateAll();
    }

    // Paint percent value
    public static final void paintPercent(Graphics g, int p, int x, boolean hudMode) {
        int textX;
        int y;
        if (hudMode && LevelRenderer.collectibleTotal > 0) {
            // Percent is rescaled against collectibleTotal, e.g. p=30 with a total of 60 shows 50%.
            // The guard avoids division by zero.
            p = (p * 100) / LevelRenderer.collectibleTotal;
        }
        y = 0;
        // Outside the HUD the x argument is ignored and replaced by -59, so the text lands at x
        // -13 and y -51, with no offsetY shift.
        if (!hudMode) {
            x = -59;
            y = -54;
        }

        textX = 46 + x;

        y += 3;
        if (hudMode) {
            GameLoop.drawOutlinedText(p + "%", textX, y + offsetY, Graphics.TOP | Graphics.LEFT, g);
        } else {
            GameLoop.drawOutlinedText(p + "%", textX, y, Graphics.TOP | Graphics.LEFT, g);
        }
    }

    // Paint count value
    public static final void paintCount(Graphics g, int c, boolean hudMode) {
        int textX;
        int x = 0;
        int y;
        y = 0;
        // Outside the HUD x becomes -36, and since textX is 21 minus x the text moves right to x
        // 57, at y -52.
        if (!hudMode) {
            x = -36;
            y = -55;
        }
        textX = 21 - x;

        y += 3;
        if (hudMode) {
            GameLoop.drawOutlinedText(c + "", textX, y + offsetY, Graphics.TOP | Graphics.LEFT, g);
        } else {
            GameLoop.drawOutlinedText(c + "", textX, y, Graphics.TOP | Graphics.LEFT, g);
        }
    }

    // Paint number shifted left by its digit count; mode selects the position
    public static final void paintNumber(Graphics g, int value, int mode) {
        // Leftward shift by digit count: one digit 0, two 11, three 21, four 31, five or more 40,
        // and negative values 0. For a score of 250 the text starts at MenuLayout.rightEdgeX - 21,
        // keeping its right side near that edge.
        int val = (value >= 10000) ? 40 : ((value >= 1000) ? 31 : ((value >= 100) ? 21 : ((value < 10) ? 0 : 11)));

        // Mode 0 is the sliding HUD, mode 2 the same spot without offsetY, mode 3 a fixed spot at
        // (21, 18) with no digit shift, and mode 1 or any other value places it in the lower part
        // of the screen.
        if (mode == 0) {
            GameLoop.drawOutlinedText(value + "", MenuLayout.rightEdgeX - val, 1 + offsetY, Graphics.TOP | Graphics.LEFT, g);
        } else if (mode == 1) {
            int offset_x = (15 + 3);
            int str_x = ((GameCanvas.screenWidth / 3) * 2) - 13 + offset_x + 6 - val;
            int str_y = 46 + GameCanvas.screenHeight - 56 - 20 - 6 + 5;
            GameLoop.drawOutlinedText(value + "", str_x, str_y, Graphics.TOP | Graphics.LEFT, g);
        } else if (mode == 2) {
            GameLoop.drawOutlinedText(value + "", MenuLayout.rightEdgeX - val, 1, Graphics.TOP | Graphics.LEFT, g);
        } else if (mode == 3) {
            GameLoop.drawOutlinedText(value + "", 21, 18, Graphics.TOP | Graphics.LEFT, g);
        } else {
            GameLoop.drawOutlinedText(value + "", ((GameCanvas.screenWidth / 3) * 2) - 52 + (15 + 5) + 6 - val + 13, 180, Graphics.TOP | Graphics.LEFT, g);
        }
    }

    // Update elapsed level time
    public static final void updateElapsed(Graphics g) {
        elapsedTime = System.currentTimeMillis() - startTime;
    }

    // Pause level timer
    public static final void pauseTimer() {
        // Example: started at 1000 and paused at 5000 gives timeOffset -4000; resuming at 9000
        // sets startTime to 5000, so elapsed time again reads 4000.
        timeOffset = startTime - System.currentTimeMillis();
    }

    // Resume level timer
    public static final void resumeTimer() {
        startTime = System.currentTimeMillis() + timeOffset;
    }

    // Update HUD offset animation
    public static final void update() {
        // Moves offsetY toward 0 by a fifth of the distance plus one per call, which never
        // overshoots: from -400 it goes to -319, then -255, and from -1 it lands on 0.
        if (offsetY < 0) offsetY += (-offsetY / 5) + 1;

        // In state 1 with no lives left, switches to state 6, sets Save.promptMode to 1 and hides
        // the HUD at -100; the HUD is also held at -100 while a transition is in phase 1.
        if ((GameLoop.currentState == 1) && lives <= 0) {
            GameLoop.changeState((byte) 6, false);
            offsetY = -100;
            Save.promptMode = 1;
            GameMenu.update();
        }

        if (Transition.phase == 1) {
            offsetY = -100;
        }
    }

    // Add 10 points, update percent
    public static final void addPercentStep() {
        // One percent step is worth 10 points, while one count step is worth 500.
        percent += 1;
        addScore(10);
    }

    // Add 500 points, update collectible count
    public static final void addCountStep() {
        count += 1;
        addScore(500);
    }

    // Add score points
    public static final void addScore(int val) {
        score += val;
    }

    // Add lives (max 3)
    public static final void addLives(int val) {
        lives += val;
        // Only the upper bound is enforced; a negative val can take lives to 0 or below, which
        // update then acts on.
        if (lives > 3) lives = 3;
    }

    // Get lives
    public static final int getLives() {
        return lives;
    }

    // Update level records and check for new high score
    public static final void updateBestRecords() {

        // Each stat is compared with the slot for currentLevel - 1: percent, count and score
        // improve when higher, and the time when lower or when the slot holds 0, though a
        // levelTimeMs of 0 is never stored.
        boolean recordImproved = false;
        // Determine if the value is higher if it is we will save it
        if (percent > bestPercents[currentLevel - 1]) {
            bestPercents[currentLevel - 1] = (short) percent;
            recordImproved = true;
        }

        if (count > bestCounts[currentLevel - 1]) {
            bestCounts[currentLevel - 1] = (byte) count;
            recordImproved = true;
        }

        if ((levelTimeMs < bestTimes[currentLevel - 1]) || bestTimes[currentLevel - 1] == 0) {
            if (levelTimeMs != 0) {
                bestTimes[currentLevel - 1] = levelTimeMs;
                recordImproved = true;
            }
        }
        if (score > bestScores[currentLevel - 1]) {
            bestScores[currentLevel - 1] = (short) score;
            recordImproved = true;
        }

        // Totals are recomputed over all 21 slots and saved only when a record improved. Example:
        // percent sum 900 and count sum 90 give totalPoints (900 + 900) / 1800 = 1.
        if (recordImproved) {
            totalPoints = 0;
            avgPercent = 0;
            totalCounts = 0;
            totalScore = 0;
            totalTime = 0;
            int i = 0;
            while (i < 21) {
                totalPoints += bestPercents[i];
                totalPoints += bestCounts[i] * 10;
                avgPercent += bestPercents[i];
                totalCounts += bestCounts[i];
                totalTime += (long) bestTimes[i];
                totalScore += bestScores[i];
                i++;
            }

            totalPoints /= 1800;
            avgPercent /= 18;
            saveData();
        }
        // Cleared whether or not any record improved.
        hasNewRecord = false;
    }

    // Reset level-specific values
    public static final void resetLevel() {
        percent = 0;
        count = 0;
        // Starts from the stored best time, which is 0 when the level has none.
        levelTimeMs = bestTimes[currentLevel - 1];
        score = 0;
    }

    // Get highest unlocked level (1-indexed)
    public static final int getUnlockedLevel() {
        // Scans slots 15 down to 0; the highest slot i with a best time unlocks level i + 2,
        // capped at 16. A time only in slot 3 gives level 5, no times give level 1, and unlockAll
        // gives 16 at once.
        if (HappyFeet.unlockAll) return 16;

        int i = 15;
        while (i >= 0) {
            if (bestTimes[i] != 0) {
                return (i + 2 > 16) ? 16 : i + 2;
            }
            i--;
        }
        return 1;
    }

    // Calculate level time as "M:SS"
    public static final void formatTime(long ms, boolean elapsed) {
        // Only a time being taken rescales percent, so repeated calls without one keep it.
        if (LevelRenderer.collectibleTotal > 0 && ms != 0) {
            percent = (percent * 100) / LevelRenderer.collectibleTotal;
        }

        // Example: elapsed with ms 65000 sets levelTimeMs to 65000, seconds 5, minutes 1,
        // separator ":0" and text "1:05". Under 1000 ms gives "-:--", and ten minutes or more
        // gives "9:59". With elapsed false only timeLeft is set, and a normal time leaves timeText
        // unchanged.
        int minutes = 0;
        int seconds = 0;
        if (elapsed) {
            // The long is turned into an int through its decimal text; a value outside int range
            // makes parseInt throw.
            levelTimeMs = Integer.parseInt(String.valueOf(ms));

            seconds = (levelTimeMs / 1000) % 60;
            minutes = (levelTimeMs / 1000) / 60;
        } else {
            timeLeft = Integer.parseInt(String.valueOf(ms));

            seconds = (timeLeft / 1000) % 60;
            minutes = (timeLeft / 1000) / 60;
        }
        if (minutes == 0 && seconds == 0) {
            timeText = "-:--";
        } else {
            if (minutes > 9) {
                timeText = "9:59";
            } else {
                String separator = (seconds > 9) ? ":" : ":0";
                String time2 = minutes + separator + seconds;

                if (elapsed) {
                    timeText = time2;
                }
            }
        }
    }

    // Load game data
    public static final void loadData() {
        // The store must be open before readRecords runs and is closed right after.
        openRecordStore();
        readRecords();
        closeRecordStore();
    }

    // Save game data
    public static final void saveData() {
        // Each save rewrites every record, not just the ones that changed.
        saveRecords();
    }

    // Open RMS record store
    public static final void openRecordStore() {
        try {
            // Opens or creates the store named "HF"; any failure is swallowed and recordStore
            // keeps its earlier value.
            recordStore = RecordStore.openRecordStore("HF", true);
        } catch (Exception ex) {
        }
    }

    // Close RMS record store
    public static final void closeRecordStore() {
        try {
            // Exceptions, including one from a null recordStore, are swallowed.
            recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // Delete RMS record store
    public static final void deleteRecordStore() {
        // listRecordStores returns null when the MIDlet has no stores, so deletion is only tried
        // when at least one exists.
        if (RecordStore.listRecordStores() != null) {
            try {
                RecordStore.deleteRecordStore("HF");
            } catch (Exception ex) {
            }
        }
    }

    // Save all records to RMS
    public static final void saveRecords() {
        // Deleting first gives a new store whose record IDs start again at 1, which readRecords
        // relies on to tell records apart by position.
        deleteRecordStore();
        openRecordStore();
        try {
            // Layout: record 1 is the current level and record 2 totalPoints, then four records
            // per level in the order count, percent, time, score, all as decimal text; 21 levels
            // make 86 records.
            byte[] k = String.valueOf(currentLevel).getBytes();
            recordStore.addRecord(k, 0, k.length);
            k = String.valueOf(totalPoints).getBytes();
            recordStore.addRecord(k, 0, k.length);

            for (int i = 0; i < bestCounts.length; i++) {
                // count
                k = String.valueOf(bestCounts[i]).getBytes();
                recordStore.addRecord(k, 0, k.length);
                // percent
                k = String.valueOf(bestPercents[i]).getBytes();
                recordStore.addRecord(k, 0, k.length);
                // time
                k = String.valueOf(bestTimes[i]).getBytes();
                recordStore.addRecord(k, 0, k.length);
                // score
                k = String.valueOf(bestScores[i]).getBytes();
                recordStore.addRecord(k, 0, k.length);
            }
        } catch (Exception exception) {
        }
        closeRecordStore();
    }

    // Read all records from RMS
    public static final void readRecords() {
        try {
            // Each record is read into the 7-byte buffer, so stored values must fit in 7
            // characters; only the returned length is parsed.
            for (int j = 0; j < recordBuffer.length; j++) {
                recordBuffer[j] = 0;
            }
            int data = 0;

            for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                data = recordStore.getRecord(i, recordBuffer, 0);
                data = Integer.parseInt(new String(recordBuffer, 0, data));

                // IDs map back as written: (i + 1) / 4 - 1 gives the slot and (i + 1) % 4 the
                // field, so ID 3 is bestCounts[0], 4 bestPercents[0], 5 bestTimes[0], 6
                // bestScores[0], and ID 7 starts slot 1.
                if (i == 1) {
                    currentLevel = data;
                } else if (i == 2) {
                    totalPoints = data;
                } else if ((i + 1) % 4 == 0) {
                    bestCounts[((i + 1) / 4) - 1] = data;
                } else if ((i + 1) % 4 == 1) {
                    bestPercents[((i + 1) / 4) - 1] = data;
                } else if ((i + 1) % 4 == 2) {
                    bestTimes[((i + 1) / 4) - 1] = data;
                } else if ((i + 1) % 4 == 3) {
                    bestScores[((i + 1) / 4) - 1] = data;
                }

            }
            // An empty store means nothing was saved yet, so level 1 and all-zero records are set.
            if (recordStore.getNumRecords() <= 0) {
                currentLevel = 1;
                totalPoints = 0;
                for (int i = 0; i < bestCounts.length; i++) {
                    bestCounts[i] = 0;
                    bestPercents[i] = 0;
                    bestTimes[i] = 0;
                    bestScores[i] = 0;
                }
            }
        } catch (Exception e) {
        }
        // Runs even after an exception, so the sums cover whatever was loaded before it.
        avgPercent = 0;
        totalCounts = 0;
        for (int i = 0; i < 21; i++) {
            avgPercent += bestPercents[i];
            totalCounts += bestCounts[i];
        }
        avgPercent /= 18;
    }

    // Check if level is a bonus level
    public static final boolean isBonusLevel(int level) {
        // Levels 1, 11, 16 and -1 to -4 count as bonus levels; these hide percent and count on the
        // HUD and the results screen.
        return ((level == 1) || (level == -1) || (level == -2) || (level == -3) || (level == 11) || (level == -4) || (level == 16));
    }

}
