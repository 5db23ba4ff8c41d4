/*
 * Runs the in-game menus as a state machine held entirely in static fields. update reads the last
 * key from GameCanvas, moves selectedIndex within the current menu, and switches menuState between
 * menus. It defers some work to its next call through pendingAction and the hasNewRecord flag.
 * drawMenu then renders from those same fields. Labels for all menus sit in one flat array, and a
 * menu's first label is found by summing itemCounts for every lower state, so itemCounts must be
 * filled by initMenu or initItemCounts before either method runs.
 */
import javax.microedition.lcdui.Graphics;

public final class GameMenu {

	/**
	 * Number of labels for each menuState 0 to 8; their running sums give each menu's label
	 * offset, for example state 2 starts at 11 + 2 = 13.
	 */
	public static int[] itemCounts;

	/**
	 * Current menu: 0 to 8 index itemCounts, while -1 makes drawMenu return at once, so an open
	 * menu then shows nothing.
	 */
	public static byte menuState;

	public static int selectedIndex;

	/**
	 * When false, drawMenu draws at most a small corner icon instead of the menu.
	 */
	public static boolean menuOpen;

	public static int savedIndex;

	public static boolean versionPending;

	/**
	 * Work queued for the next update: 1 loads texts for the chosen index and moves to state 1,
	 * while 2 to 5 only reload texts with other indices.
	 */
	public static int pendingAction;

	public static String[] labels;

	public static int animTick;

	static {
		itemCounts = new int[9];
		menuState = 0;
		selectedIndex = 0;
		menuOpen = true;
		savedIndex = 0;
		versionPending = false;
		pendingAction = 0;
		// Labels for all menus in state order; the entry after the last menu, index 38, is reached
		// only as labels[13 + 25] for the extra main-menu row.
		labels = (new String[] {
			"", "", "", "", "", "", "\u5173", "\u5f00", "", "", "", "\u58f0\u97f3\uff1a\u5173",
			"\u58f0\u97f3\uff1a\u5f00", "\u5f00\u59cb", "\u58f0\u97f3\uff1a",
			"\u8bed\u8a00\uff1a\u7b80\u4f53\u4e2d\u6587", "\u5e2e\u52a9", "", "\u5173\u4e8e",
			"\u6e05\u9664\u8fdb\u5ea6", "\u9000\u51fa", "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c",
			"\u5b58\u6863\u4e09", "\u8fd4\u56de", "\u786e\u8ba4\u9000\u51fa", "\u8fd4\u56de",
			"\u56de\u5230\u8bb0\u5f55\u70b9", "\u56de\u5230\u5927\u5730\u56fe", "\u9000\u51fa", "\u8fd4\u56de",
			"\u786e\u8ba4\u9000\u51fa", "\u53d6\u6d88", "\u5220\u9664\u8fdb\u5ea6\u4e00",
			"\u5220\u9664\u8fdb\u5ea6\u4e8c", "\u5220\u9664\u8fdb\u5ea6\u4e09", "\u53d6\u6d88", "\u786e\u8ba4",
			"\u66f4\u591a\u6e38\u620f"
		});
		animTick = 0;
	}

	public GameMenu() {
	}

	/**
	 * Sets the same fixed counts whatever the argument.
	 */
	public static final void initItemCounts(int i) {
		// The nine counts total 38, one less than labels.length, so the label after the last menu
		// stays free for the extra entry.
		itemCounts[0] = 11;
		itemCounts[1] = 2;
		itemCounts[2] = 8;
		itemCounts[3] = 3;
		itemCounts[4] = 2;
		itemCounts[5] = 4;
		itemCounts[6] = 2;
		itemCounts[7] = 4;
		itemCounts[8] = 2;
	}

	/**
	 * Draws either the closed-menu icon or the open menu: a highlight bar with arrow sprites, up
	 * to three label rows, then soft-key icons. Rows are laid out upward from the screen bottom at
	 * 20 pixels each, so with screenHeight 208 in state 2 (rowOffset 15, extraOffset 0) row 1's
	 * text sits at y 208 - 89 + 20 + 15 - 15 = 139 and the bar one pixel above, at 138.
	 */
	public static final void drawMenu(Graphics g) {
		if (!menuOpen) {
			// The icon shows only outside game states 6, 4, 10 and 8, in state 2 only while lives
			// remain, with no transition running and image 3 loaded.
			if (GameLoop.currentState != 6 && GameLoop.currentState != 4 && GameLoop.currentState != 10 && GameLoop.currentState != 8
					&& (GameLoop.currentState != 2 || GameLoop.currentState == 2 && GameState.getLives() > 0)
					&& Transition.phase == 0 && GameResources.images[3] != null) {
				// The 10x5 clip cuts a piece of sheet image 3 at column 20, row 19, placed 3
				// pixels in from the bottom-right corner.
				g.setClip(GameCanvas.screenWidth - 3 - 10, GameCanvas.screenHeight - 3 - 5, 10, 5);
				g.drawImage(GameResources.images[3], GameCanvas.screenWidth - 3 - 10 - 20, GameCanvas.screenHeight - 3 - 5 - 19, 0);
			}
			return;
		}

		if (menuState == -1) {
			return;
		}

		// rowOffset and extraOffset shift every row down; states 5 and 6 draw on a panel and get
		// 25 only on screens at least 208 high.
		int rowOffset = 0;
		if (menuState != 5 && menuState != 6) {
			rowOffset = 15;
			g.setClip(GameCanvas.halfWidth - 3, GameCanvas.halfHeight + 3, 9, 8);
			g.drawImage(GameResources.images[3], GameCanvas.halfWidth - 3 - 103, GameCanvas.halfHeight + 3, 0);
			// screenHeight / 208 is integer division, so this 16-pixel lift applies only from
			// height 208 up; at 176 the marker sits 8 pixels above the bottom.
			g.setClip(GameCanvas.halfWidth - 3, GameCanvas.screenHeight - GameCanvas.screenHeight / 208 * 16 - 8, 9, 8);
			g.drawImage(GameResources.images[3], GameCanvas.halfWidth - 3 - 103 - 9, GameCanvas.screenHeight - GameCanvas.screenHeight / 208 * 16 - 8, 0);
		} else {
			GameLoop.drawPanel(g, 0, 17, GameCanvas.screenHeight, 56);
			if (GameCanvas.screenHeight >= 208) {
				rowOffset = 25;
			}
		}

		g.setColor(3264761);
		int extraOffset = 0;
		// States 1, 4, 6 and 8 are the two-row menus; they are pushed 10 pixels lower.
		if (menuState == 1 || menuState == 4 || menuState == 6 || menuState == 8) {
			extraOffset = 10;
		}

		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Highlight bar: fixed on the second row for scrolling menus, follows the selection otherwise
		if (menuState != 1 && menuState != 4 && menuState != 6 && menuState != 8 && (menuState != 5 || GameLoop.currentState != 5)) {
			// The bar starts one pixel above the text row and spans 8/10 of the width plus 3; for
			// width 176 that is x 18, width 139.
			g.fillRect(GameCanvas.screenWidth / 10 + 1, GameCanvas.screenHeight - 89 + 20 + rowOffset - 1 - 15 + extraOffset - 1 + 1, GameCanvas.screenWidth / 10 * 8 + 3, GameLoop.fontHeight);
			g.setColor(9033215);
			g.drawRect(GameCanvas.screenWidth / 10 + 1, GameCanvas.screenHeight - 89 + 20 + rowOffset - 1 - 15 + extraOffset - 1 + 1, GameCanvas.screenWidth / 10 * 8 + 3, GameLoop.fontHeight);
			// Each arrow is a 19x14 cut from sheet image 14: the left one from column 64, the
			// right one from column 116, both at row 23.
			g.setClip(5, GameCanvas.screenHeight - 89 + 20 + rowOffset - 1 - 15 + extraOffset - 1 + 1 - 1, 19, 14);
			g.drawImage(GameResources.images[14], -59, GameCanvas.screenHeight - 89 + 20 + rowOffset - 1 - 15 + extraOffset - 1 + 1 - 1 - 23, 0);
			g.setClip(GameCanvas.screenWidth - 19 - 5, GameCanvas.screenHeight - 89 + 20 + rowOffset - 1 - 15 + extraOffset - 1 + 1 - 1, 19, 14);
			g.drawImage(GameResources.images[14], GameCanvas.screenWidth - 19 - 5 - 116, GameCanvas.screenHeight - 89 + 20 + rowOffset - 1 - 15 + extraOffset - 1 + 1 - 1 - 23, 0);
		} else {
			g.fillRect(GameCanvas.screenWidth / 10 + 1, GameCanvas.screenHeight - 89 + 20 * selectedIndex + rowOffset - 1 - 15 + extraOffset - 1 + 1, GameCanvas.screenWidth / 10 * 8 + 3, GameLoop.fontHeight);
			g.setColor(9033215);
			g.drawRect(GameCanvas.screenWidth / 10 + 1, GameCanvas.screenHeight - 89 + 20 * selectedIndex + rowOffset - 1 - 15 + extraOffset - 1 + 1, GameCanvas.screenWidth / 10 * 8 + 3, GameLoop.fontHeight);
			g.setClip(5, GameCanvas.screenHeight - 89 + 20 * selectedIndex + rowOffset - 1 - 15 + extraOffset - 1 + 1 - 1, 19, 14);
			g.drawImage(GameResources.images[14], -59, GameCanvas.screenHeight - 89 + 20 * selectedIndex + rowOffset - 1 - 15 + extraOffset - 1 + 1 - 1 - 23, 0);
			g.setClip(GameCanvas.screenWidth - 19 - 5, GameCanvas.screenHeight - 89 + 20 * selectedIndex + rowOffset - 1 - 15 + extraOffset - 1 + 1 - 1, 19, 14);
			g.drawImage(GameResources.images[14], GameCanvas.screenWidth - 19 - 5 - 116, GameCanvas.screenHeight - 89 + 20 * selectedIndex + rowOffset - 1 - 15 + extraOffset - 1 + 1 - 1 - 23,
					0);
		}

		g.setColor(16777215);
		// Index of the first label belonging to the current menu
		int labelBase = 0;
		// Example: menuState 5 gives 11 + 2 + 8 + 3 + 2 = 26.
		for (int state = menuState - 1; state >= 0; state--) {
			labelBase += itemCounts[state];
		}

		int row = 0;
		// Rows start at the entry before the selection, so row 0 is the previous item, row 1 the
		// selected one and row 2 the next; the loop is ended by setting item to 100, which exceeds
		// every count.
		for (int item = selectedIndex - 1; item < itemCounts[menuState]; item++) {
			if (item == -1 && row > 0 && (menuState == 5 || menuState == 2)) {
				item = 0;
			}

			// Wrapping from -1: scrolling menus show their last entry, and state 0 shows entry 5
			// as its highest reachable one. The two-row menus and game state 5 start at 0 instead.
			if (item == -1 && menuState != 1 && menuState != 4 && menuState != 6 && menuState != 8 && GameLoop.currentState != 5) {
				item = itemCounts[menuState] - 1;
				if (menuState == 0) {
					item = 5;
				}

				if (row > 0 && (menuState == 5 || menuState == 2)) {
					item = 0;
				}
			} else if (item == -1) {
				item = 0;
			}

			if (row == 0 && GameLoop.currentState == 5 && menuState == 5) {
				item = 0;
			}

			// The condition reduces to item == 1, so in state 5 entry 1 is never drawn; it becomes
			// 2, or 3 while the game state is 5.
			if (menuState == 5 && (GameLoop.currentState == 5 && item == 1 || GameLoop.currentState != 5 && item == 1)) {
				if (GameLoop.currentState == 5) {
					item += 2;
				} else {
					item++;
				}
			}

			if (menuState == 5 && item == 2 && selectedIndex == 3) {
				item = 3;
			}

			// With simpleMenu, entries 1 and 2 of the main menu are skipped, matching the key
			// handling in update, which never lands on them.
			if (HappyFeet.simpleMenu && menuState == 2 && (item == 2 || item == 1)) {
				item += 2;
				if (selectedIndex == 3) {
					if (row == 0) {
						item = 0;
					} else if (row == 1) {
						item = 3;
					} else {
						item = 4;
					}
				}
			}

			// Entry 4 of the main menu is likewise always skipped.
			if (menuState == 2 && item == 4) {
				item++;
				if (selectedIndex == 5) {
					if (row == 0) {
						item = 3;
					} else if (row == 1) {
						item = 5;
					} else {
						item = 7;
					}
				}
			}

			// Fixed row layout for the main menu, -1 marks the animated extra entry
			if (menuState == 2 && GameLoop.currentState == 7 && labelBase == 13) {
				if (selectedIndex == 0) {
					if (row == 0) {
						item = 7;
					} else if (row == 1) {
						item = 0;
					} else {
						item = -1;
						// The animated strip uses 22x9 frames and advances one frame every five
						// draws: animTick 0 to 4 shows offset 0, 5 to 9 offset 22, 10 to 14 offset
						// 44, then it repeats.
						GameLoop.drawClippedImage(g, GameLoop.moreImage, GameCanvas.halfWidth + GameLoop.tripleCharWidth, GameCanvas.screenHeight - 99 + 20 * row + rowOffset + extraOffset, 22 * (animTick++ / 5 % 3), 0, 22, 9);
					}
				} else if (selectedIndex == 1) {
					if (row == 0) {
						item = -1;
						GameLoop.drawClippedImage(g, GameLoop.moreImage, GameCanvas.halfWidth + GameLoop.tripleCharWidth, GameCanvas.screenHeight - 99 + 20 * row + rowOffset + extraOffset, 22 * (animTick++ / 5 % 3), 0, 22, 9);
					} else if (row == 1) {
						item = 1;
					} else {
						item = 3;
					}
				} else if (selectedIndex == 3) {
					if (row == 0) {
						item = -1;
					} else if (row == 1) {
						item = 3;
					} else {
						item = 5;
					}
				} else if (selectedIndex == 5) {
					if (row == 0) {
						item = 3;
					} else if (row == 1) {
						item = 5;
					} else {
						item = 6;
					}
				} else if (selectedIndex == 6) {
					if (row == 0) {
						item = 5;
					} else if (row == 1) {
						item = 6;
					} else {
						item = 7;
					}
				} else if (selectedIndex == 7) {
					if (row == 0) {
						item = 6;
					} else if (row == 1) {
						item = 7;
					} else {
						item = 0;
					}
				} else if (selectedIndex == 8) {
					if (row == 0) {
						item = 0;
					} else if (row == 1) {
						item = -1;
						GameLoop.drawClippedImage(g, GameLoop.moreImage, GameCanvas.halfWidth + GameLoop.tripleCharWidth, GameCanvas.screenHeight - 99 + 20 * row + rowOffset + extraOffset, 22 * (animTick++ / 5 % 3), 0, 22, 9);
					} else {
						item = 3;
					}
				}
			}

			// The -1 entry in state 2 reads labels[13 + 25] = labels[38]. Anchor 17 is MIDP's TOP
			// | HCENTER, so text is centred on halfWidth.
			GameLoop.drawOutlinedText(labels[labelBase + (item == -1 && menuState == 2 ? 25 : item)], GameCanvas.halfWidth, GameCanvas.screenHeight - 89 + 20 * row + rowOffset - 15 + extraOffset, 17, g);
			// This band is painted after every row at the third row's position, so in that case
			// the third row's text is covered and only two entries stay visible.
			if (menuState == 5 && GameLoop.currentState == 5) {
				g.setColor(2312840);
				g.fillRect(20, GameCanvas.screenHeight - 89 + 40 + rowOffset - 15 + extraOffset, GameCanvas.screenWidth - 40, GameLoop.fontHeight + 4);
			}

			// State 0 wraps after entry 5 rather than at its count of 11: setting -1 here makes
			// the next increment return to 0.
			if (menuState == 0 && item == 5) {
				item = -1;
			}

			// Stop after three rows (two for confirmation menus), wrap around otherwise
			if (++row != 3 && (row != 2 || menuState != 1 && menuState != 4 && menuState != 6 && menuState != 8)) {
				if (item == itemCounts[menuState] - 1 && menuState != 0) {
					item = -1;
				}
			} else {
				item = 100;
			}
		}

		// While hasNewRecord is set or an action is pending, a single 19x19 icon from sheet column
		// 102 replaces the soft-key icons; states 0 and 1 get only the left soft key.
		if (!GameState.hasNewRecord) {
			if (pendingAction == 0) {
				drawLeftButton(g);
				if (menuState == 0 || menuState == 1) {
					return;
				}
				drawRightButton(g);
			} else if (pendingAction > 0) {
				g.setClip(GameCanvas.screenWidth - 19 - 1, GameCanvas.screenHeight - 19 - 1, 19, 19);
				g.drawImage(GameResources.images[14], GameCanvas.screenWidth - 19 - 1 - 102, GameCanvas.screenHeight - 19 - 1 - 0, 0);
			}
		}

		if (GameState.hasNewRecord) {
			g.setClip(GameCanvas.screenWidth - 19 - 1, GameCanvas.screenHeight - 19 - 1, 19, 19);
			g.drawImage(GameResources.images[14], GameCanvas.screenWidth - 19 - 1 - 102, GameCanvas.screenHeight - 19 - 1 - 0, 0);
		}
	}

	/**
	 * Both soft-key icons are cut from sheet image 3 and are skipped until that image is loaded.
	 */
	public static final void drawLeftButton(Graphics g) {
		if (GameResources.images[3] == null) {
			return;
		}

		g.setClip(3, GameCanvas.screenHeight - 3 - 20, 20, 20);
		g.drawImage(GameResources.images[3], 3, GameCanvas.screenHeight - 3 - 20 - 0, 0);
	}

	public static final void drawRightButton(Graphics g) {
		if (GameResources.images[3] == null) {
			return;
		}

		g.setClip(GameCanvas.screenWidth - 3 - 19, GameCanvas.screenHeight - 3 - 19, 19, 19);
		g.drawImage(GameResources.images[3], GameCanvas.screenWidth - 3 - 19 - 20, GameCanvas.screenHeight - 3 - 19 - 0, 0);
	}

	/**
	 * Applies deferred work first, then acts on the single key copied into key. The branches test
	 * distinct codes, so at most one of them runs per call, and early returns in the up and down
	 * branches skip the rest.
	 */
	public static final void update() {
		// Set by confirming entry 1 of state 8. This clears all totals and per-level bests, saves,
		// and returns to the main menu at entry 0.
		if (GameState.hasNewRecord) {
			GameState.currentLevel = 0;
			GameState.totalPoints = 0;
			GameState.avgPercent = 0;
			GameState.totalCounts = 0;
			GameState.totalScore = 0;
			GameState.totalTime = 0L;
			for (int idx = 0; idx < GameState.bestCounts.length; idx++) {
				GameState.bestCounts[idx] = 0;
				GameState.bestPercents[idx] = 0;
				GameState.bestTimes[idx] = 0;
				GameState.bestScores[idx] = 0;
			}

			GameState.saveData();
			GameState.hasNewRecord = false;
			menuState = 2;
			selectedIndex = 0;
		}

		// With simpleMenu, state 0 never waits for input: action 1 is queued at once and handled
		// in this same call.
		if (HappyFeet.simpleMenu && menuState == 0) {
			pendingAction = 1;
		}

		if (pendingAction > 0) {
			if (pendingAction == 1) {
				// initItemCounts ignores its argument, so these branches differ only in the index
				// passed to loadTexts.
				initItemCounts(selectedIndex);
				GameResources.loadTexts(selectedIndex);
				menuState = 1;
				selectedIndex = 0;
			}

			if (pendingAction == 2) {
				initItemCounts(savedIndex - 1);
				GameResources.loadTexts(savedIndex);
			}

			if (pendingAction == 3) {
				initItemCounts(5);
				GameResources.loadTexts(5);
			}

			if (pendingAction == 4) {
				initItemCounts(savedIndex + 1);
				GameResources.loadTexts(savedIndex);
			}

			if (pendingAction == 5) {
				initItemCounts(0);
				GameResources.loadTexts(0);
			}

			pendingAction = 0;
			GameCanvas.clearKey();
		}

		int key;
		// -1002 acts as back: state 2 goes to 4, states 4 and 8 go to 2, 6 returns to 5, and 5
		// resumes the game.
		if ((key = GameCanvas.lastKey) == -1002) {
			switch (menuState) {
				case 2:
					menuState = 4;
					selectedIndex = 0;
					break;
				case 4:
					menuState = 2;
					selectedIndex = 0;
					break;
				case 5:
					resumeGame();
					selectedIndex = 0;
					break;
				case 6:
					menuState = 5;
					selectedIndex = 0;
					break;
				case 8:
					menuState = 2;
					selectedIndex = 0;
					break;
				default:
					break;
			}
			GameCanvas.clearKey();
		}

		// 50 is MIDP's KEY_NUM2, used as up. In the main menu the special cases make up travel 0,
		// 7, 6, 5, 3, 8, 0, skipping entries 1, 2 and 4.
		if (key == 50) {
			if (menuState == 2 && selectedIndex == 8) {
				selectedIndex = 0;
				GameCanvas.clearKey();
				return;
			}

			if (menuState == 2 && selectedIndex == 0) {
				selectedIndex = 7;
				GameCanvas.clearKey();
				return;
			}

			if (menuState == 2 && selectedIndex == 3) {
				selectedIndex = 8;
				GameCanvas.clearKey();
				return;
			}

			if (menuState == 2 && selectedIndex == 5) {
				selectedIndex = 3;
				GameCanvas.clearKey();
				return;
			}

			selectedIndex--;
			// Wrapping below 0 picks the last reachable entry: in state 5 it is count minus 3
			// while the game state is 5 and count minus 2 otherwise, and in state 0 it is 5. For
			// example, state 5 in-game gives 4 - 3 = 1.
			if (selectedIndex < 0) {
				selectedIndex = itemCounts[menuState] - 1;
				if (menuState == 5 && GameLoop.currentState == 5) {
					selectedIndex = itemCounts[menuState] - 3;
				}

				if (menuState == 5 && GameLoop.currentState != 5) {
					selectedIndex = itemCounts[menuState] - 2;
				}

				if (menuState == 0) {
					selectedIndex = 5;
				}
			}

			if (HappyFeet.simpleMenu && menuState == 2 && (selectedIndex == 2 || selectedIndex == 1)) {
				selectedIndex = 0;
			}

			if (menuState == 2 && selectedIndex == 4) {
				selectedIndex = 3;
			}

			GameCanvas.clearKey();
		}

		// 56 is KEY_NUM8, used as down; the main menu order is the reverse of up: 0, 8, 3, 5, 6,
		// 7, 0.
		if (key == 56) {
			if (menuState == 2 && selectedIndex == 0) {
				selectedIndex = 8;
				GameCanvas.clearKey();
				return;
			}

			if (menuState == 2 && selectedIndex == 8) {
				selectedIndex = 3;
				GameCanvas.clearKey();
				return;
			}

			selectedIndex++;
			if (selectedIndex > itemCounts[menuState] - 1) {
				selectedIndex = 0;
			}

			// Same reachable limits as the up wrap, so the selection stays within 0 to 1 in-game
			// and 0 to 2 otherwise.
			if (menuState == 5 && GameLoop.currentState == 5 && selectedIndex > itemCounts[menuState] - 3) {
				selectedIndex = 0;
			}

			if (menuState == 5 && GameLoop.currentState != 5 && selectedIndex > itemCounts[menuState] - 2) {
				selectedIndex = 0;
			}

			if (menuState == 0 && selectedIndex > 5) {
				selectedIndex = 0;
			}

			if (HappyFeet.simpleMenu && menuState == 2 && (selectedIndex == 2 || selectedIndex == 1)) {
				selectedIndex = 3;
			}

			if (menuState == 2 && selectedIndex == 4) {
				selectedIndex = 5;
			}

			GameCanvas.clearKey();
		}

		// 53 is KEY_NUM5; it and -1001 select the highlighted entry.
		if (key == 53 || key == -1001) {
			switch (menuState) {
				case 0:
					// State 0's choice is applied by the pending-action step on the next update,
					// which uses selectedIndex as the text index before resetting it.
					pendingAction = 1;
					break;
				case 1:
					menuState = 2;
					selectedIndex = 0;
					break;
				case 2:
					switch (selectedIndex) {
						case 0:
							GameLoop.changeState((byte) 5, true);
							menuOpen = false;
							GameLoop.gamePaused = false;
							selectedIndex = 0;
							break;
						case 3:
							// Text entries 3, 4 and 5 reset the paging state to the first page
							// before opening a scroll with texts 40, 71 and 70 respectively.
							GameLoop.textResumeIndex = 0;
							ScriptRunner.textStart = GameLoop.textResumeIndex;
							for (int idx = 0; idx < GameLoop.pageStarts.length; idx++) {
								GameLoop.pageStarts[idx] = 0;
							}
							GameLoop.textPageFull = 0;
							ScrollTransition.open(GameResources.texts[40], 12, 12, GameCanvas.screenHeight - 72 + 24, 1);
							selectedIndex = 0;
							break;
						case 4:
							GameLoop.textResumeIndex = 0;
							ScriptRunner.textStart = GameLoop.textResumeIndex;
							for (int idx = 0; idx < GameLoop.pageStarts.length; idx++) {
								GameLoop.pageStarts[idx] = 0;
							}
							GameLoop.textPageFull = 0;
							ScrollTransition.open(GameResources.texts[71], 12, 12, GameCanvas.screenHeight - 72 + 24, 1);
							selectedIndex = 0;
							break;
						case 5:
							GameLoop.textResumeIndex = 0;
							ScriptRunner.textStart = GameLoop.textResumeIndex;
							for (int idx = 0; idx < GameLoop.pageStarts.length; idx++) {
								GameLoop.pageStarts[idx] = 0;
							}
							// Only this text entry sets versionPending.
							versionPending = true;
							GameLoop.textPageFull = 0;
							ScrollTransition.open(GameResources.texts[70], 12, 12, GameCanvas.screenHeight - 72 + 24, 1);
							selectedIndex = 0;
							break;
						case 6:
							menuState = 8;
							selectedIndex = 0;
							break;
						case 7:
							menuState = 4;
							selectedIndex = 0;
							break;
						case 8:
							{
								HappyFeet.instance.openMoreGames();
								break;
							}
						default:
							break;
					}
					break;
				case 4:
					switch (selectedIndex) {
						case 0:
							menuState = 2;
							selectedIndex = 0;
							break;
						case 1:
							// Leaves menuState at -1, which makes drawMenu draw nothing while
							// menuOpen stays true.
							menuState = -1;
							break;
						default:
							break;
					}
					break;
				case 5:
					// In game state 5 the pause menu has two actions, resume and confirm;
					// elsewhere entry 1 returns to the map and entry 2 asks for confirmation.
					if (GameLoop.currentState == 5) {
						switch (selectedIndex) {
							case 0:
								resumeGame();
								break;
							case 1:
								openConfirm();
								break;
							default:
								break;
						}
						break;
					}
					switch (selectedIndex) {
						case 0:
							resumeGame();
							break;
						case 1:
							returnToMap();
							break;
						case 2:
							openConfirm();
							break;
						default:
							break;
					}
					break;
				case 6:
					switch (selectedIndex) {
						case 0:
							menuState = 5;
							break;
						case 1:
							menuOpen = false;
							menuState = 2;
							GameLoop.gamePaused = false;
							selectedIndex = 0;
							// A confirmed exit closes the menu and resets it to state 2 before
							// changing to game state 7, so reopening shows the main menu.
							GameLoop.changeState((byte) 7, true);
							break;
						default:
							break;
					}
					selectedIndex = 0;
					break;
				case 8:
					switch (selectedIndex) {
						case 0:
							menuState = 2;
							selectedIndex = 0;
							break;
						case 1:
							// Only sets the flag; the reset itself happens at the start of the
							// next update, and drawMenu shows the single corner icon meanwhile.
							GameState.hasNewRecord = true;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			GameCanvas.clearKey();
		}
	}

	/**
	 * Restarts whichever timers the current game state paused: the level timer in state 2, the
	 * store in state 3, and the game timer in any state but 5. It then closes the menu.
	 */
	public static final void resumeGame() {
		if (GameLoop.currentState == 2) {
			LevelController.resumeTimer();
		}

		if (GameLoop.currentState == 3) {
			ArchiveStore.resume();
		}

		if (GameLoop.currentState != 5) {
			GameState.resumeTimer();
		}

		selectedIndex = 0;
		menuOpen = false;
		GameLoop.gamePaused = false;
	}

	/**
	 * Resets the level and changes to game state 5 before closing the menu.
	 */
	public static final void returnToMap() {
		selectedIndex = 0;
		GameState.resetLevel();
		GameLoop.changeState((byte) 5, true);
		menuOpen = false;
		GameLoop.gamePaused = false;
	}

	/**
	 * State 6 is the two-row confirmation reached from the pause menu; its entry 0 returns to
	 * state 5.
	 */
	public static final void openConfirm() {
		menuState = 6;
		selectedIndex = 0;
	}

	/**
	 * Must run before drawMenu or update, since both use itemCounts as label offsets and wrap
	 * limits.
	 */
	public static final void initMenu() {
		initItemCounts(0);
	}
}
