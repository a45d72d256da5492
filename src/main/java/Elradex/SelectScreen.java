/*
 * Draws the game's menu screens and turns key codes into screen changes. draw paints the grid
 * screens: menu, options, levels and characters. drawItems paints the exit screen and the
 * scrolling shop lists for coins, powers and abilities. handleKey changes the static
 * GameCanvas.state and previousState and moves selected. It then calls updatePage or
 * updatePageForSelection so that firstIndex and endIndex, the slice of labels both draw methods
 * loop over, follow the selection. showPrompt spends gameData coins on unlocks, powers and
 * abilities and passes its message to selectionHandler, which drawPanel paints over the screen.
 */
package Elradex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SelectScreen {

	/**
	 * Recomputed for every item in draw. It is true for level indexes above gameData.maxLevel and
	 * is forced false on the menu, options and characters screens. When true, the lock image
	 * images[1] is drawn over the cell.
	 */
	private boolean locked;
	/**
	 * count is the number of selectable items and selected is their index. firstIndex is the first
	 * label index drawn. count is not assigned in this class, so it must be set before any paging
	 * or wrap-around uses it.
	 */
	int count, selected, labelCount, firstIndex;
	/**
	 * Exclusive end of the drawn window, so labels[firstIndex] to labels[endIndex - 1] are
	 * painted.
	 */
	private int endIndex;
	/**
	 * pageSize is the number of items per page and columns is the number per grid row. Both divide
	 * selected in the row moves, so neither may be zero there.
	 */
	int pageSize, columns, titleY;
	GameCanvas gameCanvas;
	int rowHeight, startY, firstColumnX, columnSpacing, rowSpacing;
	int listOffset, widthLimit;
	/**
	 * Pixel layout values fixed by the constructor: slot height for centring icons, highlight
	 * margin, lock overlay offset and text inset.
	 */
	private int slotHeight, highlightPad, iconX, iconY, textPad;
	private int panelWidth, panelHeight, panelArcW, panelArcH;
	int labelX;

	/**
	 * Copy of rowHeight taken in the constructor. It is not read again in this class.
	 */
	int savedRowHeight;

	int marginTop, marginLeft;

	/**
	 * Only read here, modulo 3, to slow label scrolling to one step in every three ticks.
	 */
	int blinkTick;
	/**
	 * Scroll offset shared by the whole screen for the selected label. Every direction key resets
	 * it so that a newly selected label starts unscrolled.
	 */
	private int textScroll = 0;
	/**
	 * Current frame of the eight-frame coin animation. It advances once per drawCoinCounter call.
	 */
	private int coinFrame;

	/**
	 * Fixed capacity of 30. draw and drawItems index it by item number, so indexes up to endIndex
	 * - 1 must have been added.
	 */
	private String[] labels = new String[30];

	private int coinPad = 3;

	/**
	 * labels holds 30 entries, so labelCount must stay below 30 or the store throws
	 * ArrayIndexOutOfBoundsException.
	 */
	final void addLabel(String label) {
		// labelCount only tracks the next free slot; the draw loops use count and the page window
		// instead.
		labels[labelCount] = label;
		labelCount++;
	}

	/**
	 * Paints one frame of a grid screen: the centred background, a title that depends on state,
	 * then up to three rows of cells from firstIndex to endIndex. Each cell gets a highlight, an
	 * image frame, an optional icon, a clipped label and an optional lock. For states 22 and 25
	 * the panel is painted last so that it sits over the grid.
	 */
	final void draw(Graphics g) {
		int scrollLimit = 0;
		Image cellImage = null;
		int bgWidth = 0;

		int bgHeight = 0;
		int frame = 0;
		Image rowIcon = null;
		int iconW = 0;
		int iconH = 0;
		int listWidth = 0;
		String itemLabel = null;
		// Half of extraHeight shifts the grid up, matching the title and coin counter offsets.
		int offset = (gameCanvas.extraHeight) / 2;
		g.drawImage(gameCanvas.images[3], (gameCanvas.screenWidth - gameCanvas.images[3]
				.getWidth()) / 2,
				(gameCanvas.screenHeight - gameCanvas.images[3]
						.getHeight()) / 2, 0);
		g.setColor(254, 254, 254);

		// Only the characters screen shows the coin counter inside the grid view; the list screens
		// draw it in drawItems.
		if (GameCanvas.state == 25) {
			drawCoinCounter(g, 3, 18 - gameCanvas.extraHeight / 2);
		}

		// The locals set in the state switch below carry over from one item to the next. An item
		// that no case matches reuses the previous item's image, icon and label.
		for (int i = firstIndex; i < endIndex; i++) {
			// With maxLevel 2, items 0 to 2 are open and item 3 onward is locked.
			if (i > gameCanvas.gameData.maxLevel) {
				locked = true;
			} else {
				locked = false;
			}
			switch (GameCanvas.state) {
			case 3:
			case 5:
			// These screens cut the images[2] strip into nine frames, each width / 9 wide. The
			// cell height comes from images[0] less textPad.
			case 25: {
				locked = false;
				cellImage = gameCanvas.images[2];
				bgWidth = gameCanvas.images[2].getWidth() / 9;
				bgHeight = gameCanvas.images[0].getHeight() - textPad;
				rowIcon = null;
				// scrollLimit is the largest textScroll before it wraps to 0; each screen sets its
				// own.
				scrollLimit = 10;
				listWidth = bgWidth;
				// Row position of this cell, the same formula as yPos below, used to place the
				// characters slider.
				int rowY = startY + rowSpacing * ((i - firstIndex) / columns)
						- offset;
				switch (GameCanvas.state) {
				case 3:
					TextRenderer.drawText(g, "MENU  ",
							(gameCanvas.screenWidth - TextRenderer
									.getStringWidth("MENU  ",
											gameCanvas.fontHeight)) / 2, titleY, 0,
							gameCanvas.fontHeight, 5);
					// frame picks one of the nine frames of the strip in images[2]. Menu items use
					// frames from 1 and options items use frames from 5.
					frame = i + 1;
					break;
				case 5:
					scrollLimit = 7;
					TextRenderer.drawText(g, "OPTIONS  ",
							(gameCanvas.screenWidth - TextRenderer
									.getStringWidth("OPTIONS  ",
											gameCanvas.fontHeight)) / 2, titleY, 0,
							gameCanvas.fontHeight, 5);
					frame = i + 5;
					break;
				case 25: {
					scrollLimit = 6;
					TextRenderer.drawText(g, "CHARACTERS",
							(gameCanvas.screenWidth - TextRenderer
									.getStringWidth("CHARACTERS",
											gameCanvas.fontHeight)) / 2, titleY, 0,
							gameCanvas.fontHeight, 5);

					// Reset on each item so the slider's x position, labelX + 90 = 140, does not
					// depend on what drawItems left in labelX.
					labelX = 50;

					int row = (i - firstIndex) / columns;

					int cx = labelX + 90;
					int cy = rowY + bgHeight / 2
							- gameCanvas.images[15].getHeight();
					int fillX = cx + 3;
					int fillY = cy + 3;
					// The slider fill is white only while the pointer is held on the selected
					// item; otherwise it is orange.
					if (selected == i) {
						if (gameCanvas.pointerHeld) {
							g.setColor(254, 254, 254);
						} else {
							g.setColor(254, 196, 70);
						}
					} else {
						g.setColor(254, 196, 70);
					}
					// draw a slider bar
					gameCanvas.drawClippedImage(g, gameCanvas.images[15],
							gameCanvas.images[15].getWidth() / 3,
							gameCanvas.images[15].getHeight(), cx, cy, 0, 0);
					for (int j = 1; j < 13; j++) {
						gameCanvas.drawClippedImage(g, gameCanvas.images[15],
								gameCanvas.images[15].getWidth() / 3,
								gameCanvas.images[15].getHeight(), cx + (j * 6),
								cy, 1, 0);
					}
					gameCanvas.drawClippedImage(g, gameCanvas.images[15],
							gameCanvas.images[15].getWidth() / 3,
							gameCanvas.images[15].getHeight(),
							cx + (13 * 6 - 3), cy, 2, 0);
					// The 75 by 13 fill is inset 3 px inside the slider, in the colour chosen
					// above.
					g.fillRoundRect(fillX, fillY, 75, 13, 4, 4);

					rowIcon = null;
					g.setColor(254, 254, 254);
					// The grid row picks the character's cell frame and the text on its slider.
					// Row 0 always reads Play; rows 1 and 2 read Play once their bought entry
					// matches, and show the price in coins otherwise.
					switch (row) {
					case 0:
						frame = 3;
						itemLabel = "      Play";
						break;
					case 1: {
						frame = 10;
						if (gameCanvas.gameData.bought[1] == 1) {
							itemLabel = "      Play";
						} else {
							itemLabel = String.valueOf(250) + " Coins";
						}
					}
						break;
					case 2: {
						frame = 11;
						if (gameCanvas.gameData.bought[2] == 2) {
							itemLabel = "      Play";
						} else {
							itemLabel = String.valueOf(500) + " Coins";
						}
					}
						break;
					}
					// The text starts one slider-segment width past the fill's left edge.
					TextRenderer.drawText(g, itemLabel, fillX
							+ gameCanvas.images[15].getWidth() / 3, fillY, 0,
							gameCanvas.fontHeight, 5);
					break;
				}
				}
				break;
			}
			// The levels screens use the whole images[0] as the cell, with frame 0. Level indexes
			// 0 to 4 each get an icon from gameWorld.images; the first four are four-frame strips
			// and the fifth is a two-frame strip.
			case 13:
			case 22:
				frame = 0;
				scrollLimit = 11;
				TextRenderer.drawText(g, "LEVELS  ",
						(gameCanvas.screenWidth - TextRenderer
								.getStringWidth("LEVELS  ",
										gameCanvas.fontHeight)) / 2, titleY, 0,
						gameCanvas.fontHeight, 5);
				cellImage = gameCanvas.images[0];
				bgWidth = gameCanvas.images[0].getWidth();
				bgHeight = gameCanvas.images[0].getHeight();
				listWidth = bgWidth;
				switch (i) {
				case 0:
					rowIcon = gameCanvas.gameWorld.images[17];

					iconW = gameCanvas.gameWorld.images[17].getWidth() / 4;
					iconH = gameCanvas.gameWorld.images[17].getHeight();
					break;
				case 1:
					rowIcon = gameCanvas.gameWorld.images[18];
					iconW = gameCanvas.gameWorld.images[18].getWidth() / 4;
					iconH = gameCanvas.gameWorld.images[18].getHeight();
					break;
				case 2:
					rowIcon = gameCanvas.gameWorld.images[12];

					iconW = gameCanvas.gameWorld.images[12].getWidth() / 4;
					iconH = gameCanvas.gameWorld.images[12].getHeight();
					break;
				case 3:
					rowIcon = gameCanvas.gameWorld.images[20];
					iconW = gameCanvas.gameWorld.images[20].getWidth() / 4;
					iconH = gameCanvas.gameWorld.images[20].getHeight();
					break;
				case 4:
					rowIcon = gameCanvas.gameWorld.images[14];
					iconW = gameCanvas.gameWorld.images[14].getWidth() / 2;
					iconH = gameCanvas.gameWorld.images[14].getHeight();
					break;
				}
				break;
			}
			// Grid position from the item's offset within the page. With columns 3 and firstIndex
			// 0, item 4 is in column 1 and row 1, so xPos = 40 + 100 = 140 and yPos = 45 + 80 -
			// offset.
			int xPos = firstColumnX
					+ ((i - firstIndex) % columns) * columnSpacing;
			int yPos = startY + rowSpacing * ((i - firstIndex) / columns)
					- offset;
			String label = labels[i];
			// Only rows 0, 1 and 2 of the window are painted; a later row matches no case and
			// draws nothing.
			switch ((i - firstIndex) / columns) {
			case 0: {
				// The highlight is drawn only while the pointer is held, with the colour last set.
				// It is a rounded rectangle highlightPad larger than the cell, centred on it.
				if (selected == i) {
					if (gameCanvas.pointerHeld) {
						g.fillRoundRect(xPos - highlightPad / 2, yPos
								- highlightPad / 2, bgWidth + highlightPad,
								bgHeight + highlightPad, 6, 6);
					}
				}
				gameCanvas.drawClippedImage(g, cellImage, bgWidth, bgHeight,
						xPos, yPos, frame, 0);
				if (rowIcon != null) {
					gameCanvas.drawClippedImage(g, rowIcon, iconW, iconH, xPos
							+ bgWidth / 2 - iconW / 2,
							yPos + slotHeight / 2 - iconH / 2, 0, 0);
				}

				// While this item stays selected, textScroll rises once every third blinkTick
				// value and wraps to 0 past scrollLimit. With scrollLimit 10 the offsets run from
				// 0 to 10. Unselected labels are clipped from offset 0.
				if (selected == i) {
					if (blinkTick % 3 == 0) {
						textScroll += 1;
						// scroll text in case its not fully shown
						if (textScroll > scrollLimit) {
							textScroll = 0;
						}
					}
					itemLabel = gameCanvas.clipText(label, listWidth, textScroll);

				} else {
					itemLabel = gameCanvas.clipText(label, listWidth, 0);

				}
				// The label sits on the bottom of the cell, one font height plus textPad above its
				// lower edge.
				TextRenderer.drawText(g, itemLabel, xPos + textPad, yPos
						+ bgHeight - gameCanvas.fontHeight - textPad, 0,
						gameCanvas.fontHeight, 5);
				// The lock image is placed at iconX and iconY, 52 and 5, from the cell's corner.
				if (locked) {
					g.drawImage(gameCanvas.images[1], xPos + iconX, yPos
							+ iconY, 0);
				}
			}
				break;

			case 1: {

				if (selected == i) {
					if (gameCanvas.pointerHeld) {
						g.fillRoundRect(xPos - highlightPad / 2, yPos
								- highlightPad / 2, bgWidth + highlightPad,
								bgHeight + highlightPad, 6, 6);
					}
				}
				gameCanvas.drawClippedImage(g, cellImage, bgWidth, bgHeight,
						xPos, yPos, frame, 0);
				// On the options screen, item 2 gets the images[16] overlay while sound is off. It
				// is the item that toggles soundEnabled in handleKey.
				if (GameCanvas.state == 5 && i == 2
						&& (!gameCanvas.soundEnabled)) {
					g.drawImage(gameCanvas.images[16], xPos + bgWidth / 2
							- gameCanvas.images[16].getWidth() / 2, yPos
							+ bgWidth / 2 - gameCanvas.images[16].getHeight()
							/ 2, 0);
				}
				// In row 1 the level 3 icon uses frame 1 and the other icons use frame 0.
				if (rowIcon != null) {
					gameCanvas.drawClippedImage(g, rowIcon, iconW, iconH, xPos
							+ bgWidth / 2 - iconW / 2,
							yPos + slotHeight / 2 - iconH / 2,
							(i == 3) ? 1 : 0, 0);
				}

				if (selected == i) {
					if (blinkTick % 3 == 0) {
						textScroll += 1;
						// scroll text in case its not fully shown
						if (textScroll > scrollLimit) {
							textScroll = 0;
						}
					}
					itemLabel = gameCanvas.clipText(label, listWidth, textScroll);

				} else {
					itemLabel = gameCanvas.clipText(label, listWidth, 0);

				}
				TextRenderer.drawText(g, itemLabel, xPos + textPad, yPos
						+ bgHeight - gameCanvas.fontHeight - textPad, 0,
						gameCanvas.fontHeight, 5);

				if (locked) {
					g.drawImage(gameCanvas.images[1], xPos + iconX, yPos
							+ iconY, 0);
				}
			}
				break;
			case 2: {
				// With an odd count and no pointer, the third-row item is centred on designWidth
				// / 2 instead of sitting in its grid column.
				if (count % 2 == 1 && GameCanvas.state != 25) {
					if (!gameCanvas.hasPointerSupport()) {
						xPos = gameCanvas.designWidth / 2 - bgWidth / 2;
					}
				}

				if (selected == i) {
					if (gameCanvas.pointerHeld) {
						g.fillRoundRect(xPos - highlightPad / 2, yPos
								- highlightPad / 2, bgWidth + highlightPad,
								bgHeight + highlightPad, 6, 6);
					}
				}
				gameCanvas.drawClippedImage(g, cellImage, bgWidth, bgHeight,
						xPos, yPos, frame, 0);
				// Icons in the third row are drawn with frame 1.
				if (rowIcon != null) {
					gameCanvas.drawClippedImage(g, rowIcon, iconW, iconH, xPos
							+ bgWidth / 2 - iconW / 2,
							yPos + slotHeight / 2 - iconH / 2, 1, 0);
				}

				if (selected == i) {
					if (blinkTick % 3 == 0) {
						textScroll += 1;
						// scroll text in case its not fully shown
						if (textScroll > scrollLimit) {
							textScroll = 0;
						}
					}
					itemLabel = gameCanvas.clipText(label, listWidth, textScroll);

				} else {
					itemLabel = gameCanvas.clipText(label, listWidth, 0);

				}
				TextRenderer.drawText(g, itemLabel, xPos + textPad, yPos
						+ bgHeight - gameCanvas.fontHeight - textPad, 0,
						gameCanvas.fontHeight, 5);
				if (locked) {
					g.drawImage(gameCanvas.images[1], xPos + iconX, yPos
							+ iconY, 0);
				}
			}
				break;
			}
		}
		if (GameCanvas.state == 22
				|| GameCanvas.state == 25) {
			drawPanel(g);
		}
	}

	/**
	 * Fills a rounded panel centred horizontally at y 45, then strokes two outlines 2 px apart.
	 * selectionHandler draws its content afterwards, so the text lands on top of the fill.
	 */
	private void drawPanel(Graphics g) {
		int xPos = (gameCanvas.screenWidth - panelWidth) / 2;
		int yPos = 45;
		gameCanvas.images[4].getHeight();

		g.setColor(254, 200, 110);
		g.fillRoundRect(xPos, yPos, panelWidth, panelHeight, panelArcW,
				panelArcH);

		g.setColor(1, 1, 1);

		g.drawRoundRect(xPos, yPos, panelWidth, panelHeight, panelArcW,
				panelArcH);
		g.drawRoundRect(xPos + 2, yPos + 2, panelWidth - 4, panelHeight - 4,
				panelArcW, panelArcH);
		gameCanvas.selectionHandler.draw(g);
	}

	/**
	 * Draws the animated coin at (x, y), then a rounded box to its right sized to the coin total's
	 * width plus two coinPad margins and centred on the coin vertically. The box is filled white
	 * and outlined dark, and the total is written inside with a double coinPad inset.
	 */
	private void drawCoinCounter(Graphics g, int x, int y) {
		Image coinImg = gameCanvas.gameWorld.images[30];
		int w = gameCanvas.gameWorld.images[30].getWidth() / 8;
		int h = gameCanvas.gameWorld.images[30].getHeight();
		// Pre-increment and then wrap, so coinFrame cycles 0 to 7 and 7 goes back to 0.
		coinFrame = (++coinFrame > 7) ? 0 : coinFrame;
		String txt = "" + gameCanvas.gameData.coins;
		gameCanvas.drawClippedImage(g, coinImg, w, h, x, y, coinFrame, 0);

		g.setColor(254, 254, 254);
		g.fillRoundRect(x + w + coinPad, y + h / 2 - gameCanvas.fontHeight / 2,
				TextRenderer.getStringWidth(txt, gameCanvas.fontHeight) + coinPad * 2, gameCanvas.fontHeight, gameCanvas.fontHeight / 2, gameCanvas.fontHeight / 2);
		g.setColor(1, 4, 4);
		g.drawRoundRect(x + w + coinPad, y + h / 2 - gameCanvas.fontHeight / 2,
				TextRenderer.getStringWidth(txt, gameCanvas.fontHeight) + coinPad * 2, gameCanvas.fontHeight, gameCanvas.fontHeight / 2, gameCanvas.fontHeight / 2);
		TextRenderer.drawText(g, txt, x + w + coinPad + coinPad, y + h / 2 - gameCanvas.fontHeight / 2 + 7, 2, gameCanvas.fontHeight, 5);
	}

	/**
	 * Maps a key code to an action for the current state. Code -7 steps back; -6, -5, 103 and 8
	 * confirm; -4 and -3 step to the next and previous item; -1 and -2 move up and down one grid
	 * row. Each move ends with a page update so that the drawn window contains selected.
	 */
	final void handleKey(int theKey) {
		switch (theKey) {
		// The back key returns to a parent state and usually sets selected to the item that leads
		// back here. For example, options (5) returns to the menu (3) with selected 2, the menu
		// item that opens options.
		case -7:
			switch (GameCanvas.state) {
			// State 1 asks about sound: this key turns sound off and the confirm keys turn it on.
			// Both also bump splashScreen.tick.
			case 1:
				gameCanvas.splashScreen.tick++;
				gameCanvas.soundEnabled = false;
				// It moves on to state 2 only when previousState is still 0.
				if (GameCanvas.previousState == 0) {
					GameCanvas.previousState = GameCanvas.state;
					GameCanvas.state = 2;
				}
				break;
			case 3:
				GameCanvas.state = 11;
				selected = 1;
				break;
			case 5:
				GameCanvas.state = 3;
				selected = 2;
				break;
			case 7:
				GameCanvas.state = 5;
				selected = 1;
				break;
			case 9:
				GameCanvas.state = 5;
				selected = 2;
				break;
			case 11:
				GameCanvas.state = 6;
				gameCanvas.selectionHandler.setMessage("DO YOU WANT TO EXIT?\t\t\t\t\t\t\t");
				break;
			case 13:
				GameCanvas.state = 11;
				selected = 0;
				break;
			case 14:
			case 16:
				GameCanvas.state = 13;
				break;
			case 18:
			case 19:
				GameCanvas.state = 13;
				break;
			case 20:
				GameCanvas.state = 3;
				selected = 0;
				break;
			case 21:
				GameCanvas.state = 20;
				break;
			// These panel states go back to whatever previousState held when they were entered.
			case 22:
			case 23:
			case 24:
			case 25:
				GameCanvas.state = GameCanvas.previousState;
				break;
			case 26:
				GameCanvas.state = 3;
				selected = 4;
				break;
			case 30:
				GameCanvas.state = 3;
				selected = 0;
				break;
			case 31:
				GameCanvas.state = 3;
				selected = 1;
				break;
			}
			break;
		case -6:
		case -5:
		case 103:
		case 8:
			switch (GameCanvas.state) {
			case 1:
				gameCanvas.splashScreen.tick++;
				gameCanvas.soundEnabled = true;
				// When previousState is 3 the confirm returns to the menu with selected 2.
				// Otherwise it records the state and continues to state 2.
				if (GameCanvas.previousState == 3) {
					GameCanvas.state = GameCanvas.previousState;
					if (GameCanvas.state == 3) {
						selected = 2;
					} else {
						selected = 3;
					}
				} else {
					GameCanvas.previousState = GameCanvas.state;
					GameCanvas.state = 2;
					selected = 0;
				}

				break;

			case 2:
				// The confirm is ignored until splashScreen.tick passes 50.
				if (gameCanvas.splashScreen.tick > 50) {
					GameCanvas.state = 3;
					selected = 0;
				}
				break;

			case 3:
				// Menu items 0, 1 and 2 open states 30, 31 and 5 and record 3 as previousState,
				// which is what the back key in 22 to 25 relies on.
				switch (selected) {
				case 0:
					GameCanvas.previousState = GameCanvas.state;
					GameCanvas.state = 30;
					selected = 0;
					break;
				case 1:
					GameCanvas.previousState = GameCanvas.state;
					GameCanvas.state = 31;
					selected = 0;
					break;
				case 2:
					GameCanvas.previousState = GameCanvas.state;
					GameCanvas.state = 5;
					selected = 0;
					break;

				}
				break;
			case 10:
			case 12:
			case 17:
			case 32:
				// In these states the keys belong to the game world and are passed on unchanged.
				gameCanvas.gameWorld.handleKey(theKey);
				break;
			case 5:
				switch (selected) {
				case 0:
					GameCanvas.previousState = GameCanvas.state;
					GameCanvas.state = 9;
					break;
				case 1:
					GameCanvas.previousState = GameCanvas.state;
					GameCanvas.state = 7;
					String message;
					// The message text index is 1 on pointer devices and 0 otherwise.
					if (gameCanvas.hasPointerSupport()) {
						message = Strings.texts[1];
					} else {
						message = Strings.texts[0];
					}
					gameCanvas.selectionHandler.setMessage(message);
					break;
				case 2:
					// enable or disable sound
					if (gameCanvas.soundEnabled) {
						gameCanvas.stopMusic();
						gameCanvas.soundEnabled = false;
					} else if (!gameCanvas.soundEnabled) {
						gameCanvas.soundEnabled = true;

					}
					break;
				}

				break;
			case 11:
				switch (selected) {
				case 0:
					GameCanvas.state = 13;
					selected = 0;
					break;

				case 1:
					GameCanvas.state = 3;
					selected = 0;
					break;
				case 2:
					GameCanvas.state = 6;
					gameCanvas.selectionHandler.setMessage("DO YOU WANT TO EXIT?\t\t\t\t\t\t\t");

					break;
				}
				break;
			case 13:
				// levelIndex is written before the check, so a locked level still changes it even
				// though play does not start.
				gameCanvas.gameWorld.levelIndex = selected;
				// Only levels up to maxLevel can start; a locked level does nothing here. An empty
				// items[3] is refilled to 3 before play.
				if (gameCanvas.gameWorld.levelIndex < gameCanvas.gameData.maxLevel + 1) {
					if (gameCanvas.gameData.items[3] == 0) {
						gameCanvas.gameData.items[3] = 3;
					}
					GameCanvas.state = 16;
					// Music is stopped and world images are released before moving to state 16,
					// the same steps showPrompt takes after an unlock.
					gameCanvas.stopMusic();
					gameCanvas.gameWorld.releaseImages();
					return;
				}
				break;
			case 18:
				// previousState holds 18 while state 19 carries out the unlock inside showPrompt.
				GameCanvas.previousState = GameCanvas.state;
				GameCanvas.state = 19;
				showPrompt(selected);
				break;
			case 20:
				GameCanvas.previousState = GameCanvas.state;
				GameCanvas.state = 21;
				showPrompt(selected);
				break;
			case 22:
				GameCanvas.previousState = GameCanvas.state;
				GameCanvas.state = 30;
				selected = 0;
				break;
			case 30:
			case 31:
				// On the powers and ability lists a confirm buys straight away for the selected
				// index.
				showPrompt(selected);
				break;
			}
			break;
		// Next item with wrap-around: with count 6, selected 5 goes to 0. Grid screens repage by
		// whole pages and state 11 uses the sliding window.
		case -4:
			textScroll = 0;
			switch (GameCanvas.state) {
			case 3:
			case 5:
			case 13:
				if (selected == count - 1) {
					selected = 0;
				} else {
					selected++;
				}
				updatePage();
				return;
			case 11:
				if (selected == count - 1) {
					selected = 0;
				} else {
					selected++;
				}
				updatePageForSelection();
				break;
			}
			break;
		case -3:
			textScroll = 0;
			switch (GameCanvas.state) {
			case 3:
			case 5:
			case 13:
				if (selected == 0) {
					selected = count - 1;
				} else {
					selected--;
				}
				updatePage();
				return;
			case 11:
				if (selected == 0) {
					selected = count - 1;
				} else {
					selected--;
				}
				updatePageForSelection();
				break;
			}
			break;
		case -2:
			textScroll = 0;
			switch (GameCanvas.state) {
			case 3:
			case 5:
			case 13: {
				// A paged grid moves within the current page; a grid that is one page wraps within
				// the whole list.
				if (pageSize != count) {
					// Only pages 0 to 11 are handled. On page 12 or later, selected stays
					// unchanged.
					switch (selected / pageSize) {

					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11: {
						// Past the last index of the current page, the selection wraps to the top
						// row of the same page in the same column. With pageSize 6 and columns 3,
						// selected 4 becomes 7, then (7 / 6 - 1) * 6 + 7 % 3 = 1.
						if (selected + columns > pageSize - 1 + (selected / pageSize)
								* pageSize) { // <- on last page
							selected += columns;
							selected = (selected / pageSize - 1) * pageSize
									+ selected % columns;
						} else {
							// On a short last page, a step past the last item returns to the top
							// row of the page it started on. With count 8, pageSize 6 and columns
							// 3, selected 7 gives 10, then 6 + 10 % 3 = 7, so a lone item in that
							// column stays selected.
							selected += columns;
							if (selected > count - 1) {
								selected = ((selected - columns) / pageSize) * pageSize
										+ selected % columns;
							}
						}
					}
					break;

					}
				} else {
					// With count 6 and columns 3, selected 4 becomes 7, which is past the end, so
					// it wraps to 7 % 3 = 1.
					selected += columns;
					if (selected > count - 1) {
						selected = selected % columns;
					}
				}
				updatePage();
				return;
			}

			case 21:
			case 23:
			case 24:
			case 25:
				gameCanvas.selectionHandler.handleKey(theKey);
				break;
			default:
				// On other screens the down key acts as the next-item key.
				if (selected == count - 1) {
					selected = 0;
				} else {
					selected++;
				}
				updatePageForSelection();
				break;
			}
			break;
		case -1:
			textScroll = 0;
			switch (GameCanvas.state) {
			case 3:
			case 5:
			case 13: {
				if (pageSize != count) {
					switch (selected / pageSize) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11: {
						// Moving above the page's top row wraps to the bottom of the same page in
						// the same column. With pageSize 6, columns 3 and count 12, selected 1
						// becomes 7, which is past index 5, so it steps back to 4.
						if (selected - columns < (selected / pageSize) * pageSize) {
							if ((pageSize / columns) * columns + selected < count
									+ columns) {
								selected = (pageSize / columns) * columns
										+ selected;
								if (selected > (selected / pageSize - 1) * pageSize
										+ pageSize - 1) {
									selected -= columns;
								}
							} else {
								// When the jump would pass the list's end, the selection moves by
								// the number of whole rows on the last page. With count 8,
								// pageSize 6 and columns 3, that is (8 - 6) / 3 = 0 rows, so
								// selected 7 stays at 7.
								selected += ((count - ((count / pageSize) - (count % pageSize == 0 ? 1 : 0))
										* pageSize) / columns)
										* columns;
								if (selected > count - 1) {
									selected -= columns;
								}
							}
						} else {
							selected -= columns;
						}
					}
					break;

					}
				} else {
					// With count 6 and columns 3, selected 1 goes to 6 / 3 * 3 + 1 = 7, which is
					// past the end, so it becomes 4, the bottom row of that column.
					if (selected - columns < 0) {
						selected = ((pageSize / columns)) * columns
								+ selected;
						if (selected > count - 1) {
							selected -= columns;
						}
					} else {
						selected -= columns;
					}
				}
				updatePage();
				return;

			}

			case 21:
			case 23:
			case 24:
			case 25:
				gameCanvas.selectionHandler.handleKey(theKey);
				break;
			default:
				if (selected == 0) {
					selected = count - 1;
				} else {
					selected--;
				}
				updatePageForSelection();
				break;
			}
			break;
		}
	}

	/**
	 * Sets fixed pixel layout. The title is raised by half of extraHeight: extraHeight 10 gives
	 * titleY 15 - 5 = 10. The gameCanvas passed in must already have extraHeight set.
	 */
	SelectScreen(GameCanvas gameCanvas) {
		this.gameCanvas = gameCanvas;

		textScroll = 0;
		selected = 0;
		titleY = 15 - (gameCanvas.extraHeight) / 2;
		listOffset = 30;
		startY = 45;
		firstColumnX = 40;
		columnSpacing = 100;
		rowSpacing = 80;
		slotHeight = 60;
		highlightPad = 4;
		iconX = 52;
		iconY = 5;
		textPad = 4;
		widthLimit = 1132;
		panelWidth = 220;
		panelHeight = 200;
		panelArcW = 10;
		panelArcH = 10;
		labelX = 50;
		rowHeight = 57;
		savedRowHeight = rowHeight;
		marginTop = 30;
		marginLeft = 50;
	}

	/**
	 * Builds the message for the current prompt state and may carry out a purchase. Every path
	 * ends by passing the message to selectionHandler, with a two-space default when nothing else
	 * applies. powerUp indexes items or abilityLevels, so it must be within those arrays.
	 */
	private void showPrompt(int powerUp) {
		String message = "  ", TYPE = "  ";
		switch (GameCanvas.state) {
		case 18:
			message = "You need 250 Coins to Unlock this level. ";
			break;
		case 22:
			message = "You do not have Lives to play the game. Do you want to buy Lives? ";
			break;
		case 19:
			// Unlocking costs 250 coins and adds 2 bonus. maxLevel is raised to the current
			// levelNumber before levelNumber advances. levelIndex is then set to the new level
			// minus one, the same index the levels screen uses for selected.
			if (gameCanvas.gameData.coins >= 250) {
				// With 300 coins, unlocking leaves 50 and adds 2 to bonus.
				gameCanvas.gameData.coins -= 250;
				gameCanvas.gameData.bonus += 2;
				gameCanvas.gameData.unlockPending = false;
				if (gameCanvas.gameWorld.levelNumber > gameCanvas.gameData.maxLevel) {
					gameCanvas.gameData.maxLevel = gameCanvas.gameWorld.levelNumber;
				}
				gameCanvas.gameWorld.levelNumber++;
				GameCanvas.state = 16;
				gameCanvas.stopMusic();
				gameCanvas.gameWorld.releaseImages();
				gameCanvas.gameWorld.levelStarted = false;
				gameCanvas.gameWorld.levelIndex = gameCanvas.gameWorld.levelNumber - 1;
			} else {
				message = "You do not have sufficient Coins to Unlock this level. Please play the game to collect Coins. ";
			}
			break;
		case 23:
		case 30:
			// Each purchase costs 250 coins. items are capped at 30, with index 3 capped at 50.
			// At the cap nothing is bought, and the default two-space message is set.
			if (gameCanvas.gameData.items[powerUp] < ((powerUp != 3) ? 30
					: 50)) {
				if (gameCanvas.gameData.coins >= 250) {
					gameCanvas.gameData.items[powerUp]++;
					gameCanvas.gameData.coins -= 250;
				} else {
					message = "You do not have enough Coins to purchase the ";
					// The name of powers 0 to 4 is appended to the shortage message; other indexes
					// add nothing.
					switch (powerUp) {
					case 0:
						TYPE = "Shield. ";
						break;
					case 1:
						TYPE = "Helmet. ";
						break;
					case 2:
						TYPE = "Magnet. ";
						break;
					case 3:
						TYPE = "Life. ";
						break;
					case 4:
						TYPE = "Coin Doubler. ";
						break;
					}
					message += TYPE;
					message += "Please play the game to collect Coins. ";
					// On a shortage, previousState is saved and the panel state 23 is entered, so
					// the back key returns to this list.
					GameCanvas.previousState = GameCanvas.state;
					GameCanvas.state = 23;
				}
			}
			break;
		case 24:
		case 31:

			// Abilities stop at level 10. Each level costs 250 coins, and a shortage opens panel
			// state 24 the same way.
			if (gameCanvas.gameData.abilityLevels[powerUp] < 10) {
				if (gameCanvas.gameData.coins >= 250) {
					gameCanvas.gameData.abilityLevels[powerUp]++;
					gameCanvas.gameData.coins -= 250;
				} else {
					message = "You do not have enough Coins to upgrade the ability. Please play the game to collect Coins. ";
					GameCanvas.previousState = GameCanvas.state;
					GameCanvas.state = 24;
				}
			}
			break;
		}
		gameCanvas.selectionHandler.setMessage(message);
	}

	/**
	 * Pages by whole blocks. It finds the first page whose end is past selected and clips endIndex
	 * to count. With count 8 and pageSize 6 there are 2 pages, and selected 7 gives firstIndex 6
	 * and endIndex 8. If selected is not below count, the loop finds no page and the window stays
	 * as it was.
	 */
	final void updatePage() {

		if (pageSize != count) {
			int pages = (count / pageSize)
					+ (((count % pageSize == 0) ? 0 : 1));
			for (int i = 0; i < pages; i++) {
				if (selected < (i + 1) * pageSize) {
					firstIndex = i * pageSize;
					endIndex = (i + 1) * pageSize;
					if (endIndex > count) {
						endIndex = count;
					}
					break;
				}
			}

		} else {
			firstIndex = 0;
			endIndex = pageSize;
		}
	}

	/**
	 * Slides a pageSize-item window one step at a time to follow selected. With pageSize 4 and
	 * count 10, moving from 3 to 4 (equal to endIndex) gives the window 1 to 5. Wrapping to 9
	 * jumps to 6 to 10, and returning to 0 resets to 0 to 4.
	 */
	final void updatePageForSelection() {
		if (pageSize != count) {

			if (selected == 0) {
				firstIndex = 0;
				endIndex = pageSize;
			} else if (selected == count - 1) {
				firstIndex = count - pageSize;
				endIndex = count;
			} else if (selected == endIndex) {
				endIndex = selected + 1;
				firstIndex = endIndex - pageSize;
			} else if (selected == (firstIndex - 1)) {
				firstIndex = selected;
				endIndex = firstIndex + pageSize;
			} else if (firstIndex == 0) {
				firstIndex = 0;
				endIndex = pageSize;
			} else {
				if (endIndex > count) {
					endIndex = count;
					firstIndex = endIndex - pageSize;
				}
			}
		} else {
			firstIndex = 0;
			endIndex = pageSize;
		}

	}



	/**
	 * State 11 draws a fixed screen of three choices; selected 0, 1 or 2 changes the button
	 * frames. The list states draw rows from firstIndex to endIndex: each row has a title, a
	 * slider with price text, an icon frame from images[14] and a separator. A scroll bar appears
	 * when the list is longer than one page, and the panel is painted last for states 21, 23 and
	 * 24.
	 */
	final void drawItems(Graphics g) {
		String itemLabel = null;
		int value = 0;
		String labelFirst = null;
		switch (GameCanvas.state) {
		case 11:
			g.drawImage(gameCanvas.images[5], (gameCanvas.screenWidth - gameCanvas.images[5].getWidth()) / 2,
					(gameCanvas.screenHeight - gameCanvas.images[5].getHeight()) / 2, 0);
			g.drawImage(gameCanvas.images[13], 10, 0, 0);
			Image buttonImg = gameCanvas.images[9];
			int w = gameCanvas.images[9].getWidth() / 2;
			int h = gameCanvas.images[9].getHeight();
			// images[9] is a two-frame button. Frame 0 is drawn first and frame 1 is drawn over it
			// when selected is 0.
			gameCanvas.drawClippedImage(g, buttonImg, w, h,
					gameCanvas.designWidth - gameCanvas.images[9].getWidth() / 2, gameCanvas.screenHeight / 2 - 8, 0, 0);
			if (selected == 0) {
				gameCanvas.drawClippedImage(g, buttonImg, w, h,
						gameCanvas.designWidth - gameCanvas.images[9].getWidth() / 2, gameCanvas.screenHeight / 2 - 8, 1, 0);
			}
			Image arrowImg = gameCanvas.images[10];
			int arrowX = gameCanvas.screenWidth - w / 2;
			int arrowY = gameCanvas.screenHeight / 2 - 8 + h;
			g.drawImage(arrowImg, arrowX - gameCanvas.images[10].getWidth() / 2, arrowY, 0);
			g.drawImage(arrowImg, arrowX - gameCanvas.images[10].getWidth() / 2, arrowY + gameCanvas.images[10].getHeight(), 0);

			// The two-frame images[11] and images[12] sit centred on the two stacked images[10]
			// pieces. Each shows frame 0 when its item, 1 or 2, is selected.
			gameCanvas.drawClippedImage(g, gameCanvas.images[11], gameCanvas.images[11].getWidth() / 2, gameCanvas.images[11].getHeight(), arrowX - gameCanvas.images[11].getWidth() / 4, arrowY + gameCanvas.images[10].getHeight() / 2 - gameCanvas.images[11].getHeight() / 2, (selected == 1) ? 0 : 1, 0);
			gameCanvas.drawClippedImage(g, gameCanvas.images[12], gameCanvas.images[12].getWidth() / 2, gameCanvas.images[12].getHeight(), arrowX - gameCanvas.images[12].getWidth() / 4, arrowY + gameCanvas.images[10].getHeight() +  gameCanvas.images[10].getHeight() / 2 - gameCanvas.images[12].getHeight() / 2, (selected == 2) ? 0 : 1, 0);
			break;

		case 20:
		case 21:
		case 23:
		case 24:
		case 25:
		case 30:
		case 31:
			// Reset so that these rows do not depend on values left by other screens.
			labelX = 50;
			rowHeight = 57;
			g.drawImage(gameCanvas.images[3], (gameCanvas.screenWidth - gameCanvas.images[3].getWidth()) / 2,
					(gameCanvas.screenHeight - gameCanvas
							.images[3].getHeight()) / 2, 0);
			drawCoinCounter(g, 3, 18 - gameCanvas.extraHeight / 2);
			String powers = null;
			switch (GameCanvas.state) {
			case 20:
			case 21:
				powers = "COINS";
				break;
			case 23:
			case 30:
				powers = "POWERS";
				break;
			case 24:
			case 31:
				powers = "ABILITY";
				break;
			}
			TextRenderer.drawText(g, powers,
					(gameCanvas.screenWidth - TextRenderer
							.getStringWidth(powers,
									gameCanvas.fontHeight)) / 2,
					titleY, 0, gameCanvas.fontHeight, 5);
			// Row i's top is titleY + rowHeight * (i - firstIndex) + listOffset; with titleY 15,
			// row 1 starts at 15 + 57 + 30 = 102. The slider sits 29 px below that, and the
			// description sits 15 px below it.
			for (int i = firstIndex; i < endIndex; i++) {
				TextRenderer.drawText(g, labels[i], labelX, titleY + rowHeight
						* (i - firstIndex) + listOffset, 0,
						gameCanvas.fontHeight, 5);
				gameCanvas.drawClippedImage(g, gameCanvas.images[15],
						gameCanvas.images[15].getWidth() / 3,
						gameCanvas.images[15].getHeight(),
						labelX + 90, titleY + rowHeight
								* (i - firstIndex) + listOffset
								+ 29, 0, 0);
				for (int j = 1; j < 13; j++) {
					gameCanvas.drawClippedImage(g, gameCanvas.images[15],
							gameCanvas.images[15].getWidth() / 3,
							gameCanvas.images[15].getHeight(), labelX + 90 + j
									* 6, titleY + rowHeight
									* (i - firstIndex) + listOffset
									+ 29, 1, 0);
				}
				gameCanvas.drawClippedImage(g, gameCanvas.images[15],
						gameCanvas.images[15].getWidth() / 3,
						gameCanvas.images[15].getHeight(),
						labelX + 90 + (13 * 6 - 3), titleY + rowHeight
								* (i - firstIndex) + listOffset
								+ 29, 2, 0);
				if (selected == i) {
					if (gameCanvas.pointerHeld) {
						g.setColor(254, 254, 254);
					} else {
						g.setColor(254, 196, 70);
					}
				} else {
					g.setColor(254, 196, 70);
				}
				g.fillRoundRect(labelX + 90 + 3, titleY + rowHeight
						* (i - firstIndex) + listOffset
						+ 29 + 3, 75, 13, 4, 4);

				g.setColor(254, 254, 254);

				// Each state sets the description, the slider text and the images[14] frame drawn
				// as the row icon.
				switch (GameCanvas.state) {
				case 20:
				case 21:
					value = 6;
					String message = "Purchase " + Strings.prices[i] + " Coins";
					labelFirst = message;
					itemLabel = "       Buy";
					break;
				case 23:
				case 30:
					itemLabel = "250 Coins";
					labelFirst = "250 Coins";
                    // Powers use their own index as the icon frame.
                    value = i;
					TextRenderer.drawText(g, "X", labelX, titleY + rowHeight
							* (i - firstIndex) + listOffset
							+ 29 + 2, 0,
							gameCanvas.fontHeight, 5);
					g.drawImage(gameCanvas.images[15], labelX + 20, titleY
							+ rowHeight * (i - firstIndex) + listOffset
							+ 29, 0);
					// The owned count is written in a small box drawn beside the X mark.
					String TYPE = "" + gameCanvas.gameData.items[i];
					g.fillRoundRect(labelX + 20 + 3, titleY + rowHeight
							* (i - firstIndex) + listOffset
							+ 29 + 3, 13, 13, 4, 4);
					TextRenderer.drawText(g, TYPE, labelX + 20
							+ gameCanvas.images[15].getWidth() / 3, titleY
							+ rowHeight * (i - firstIndex) + listOffset
							+ 29 + 3, 0,
							gameCanvas.fontHeight, 5);
					break;
				case 24:
				case 31:
					labelFirst = "Increase duration by " + 10 + "%";
					if (gameCanvas.gameData.abilityLevels[i] < 10) {
						itemLabel = "250 Coins";
					} else {
						itemLabel = "       Full";
					}
                    // Abilities 0 to 2 use their own frame; later ones use frame 5.
                    value =  (i < 3) ? i : 5;

					// Five markers are drawn leftward from labelX + 65. Marker k is filled when k
					// + level > 9, so level 10 fills all five and level 6 fills only marker 4.
					for (int k = 0; k < 5; k++) {
						g.drawImage(gameCanvas.images[15], labelX + 65 - k
								* (1 + gameCanvas.images[15].getWidth()), titleY
								+ rowHeight * (i - firstIndex) + listOffset
								+ 29, 0);
						if (k + gameCanvas.gameData.abilityLevels[i] > 9) {
							g.fillRoundRect(labelX + 65 + 3 - k * 20, titleY
									+ rowHeight * (i - firstIndex) + listOffset
									+ 29 + 3, 13, 13, 4,
									4);
						}
					}

					break;
				}
				// The description uses text style 1 only while the pointer is held on the selected
				// row; otherwise it uses style 2.
				TextRenderer.drawText(g, labelFirst, labelX, titleY + rowHeight
						* (i - firstIndex) + listOffset
						+ 15, 0,
						gameCanvas.fontHeight, (selected == i) ? ((gameCanvas
								.pointerHeld) ? 1 : 2) : 2);

				gameCanvas.drawClippedImage(g, gameCanvas.images[14], gameCanvas.images[14]
						.getWidth() / 6, gameCanvas.images[14].getHeight(),
						labelX - gameCanvas.images[14].getWidth() / 6
								- 5,
						titleY + rowHeight * (i - firstIndex) + listOffset, value, 0);

				TextRenderer.drawText(g, itemLabel,
						labelX + 90 + 3 + gameCanvas.images[15].getWidth() / 3, titleY
								+ rowHeight * (i - firstIndex) + listOffset
								+ 29 + 3, 0,
						gameCanvas.fontHeight, 5);
				// A separator is drawn between rows but not after the last drawn row.
				if (i < endIndex - 1) {
					g.setColor(254, 100, 0);

					g.fillRoundRect(gameCanvas.designWidth / 2 - 60, titleY
							+ rowHeight * (i + 1 - firstIndex) + listOffset
							- 5, 140, 2, 1, 1);
				}

				// scroll bar when the list has more rows than one page
				if (count > pageSize) {
					g.setColor(254, 254, 254);
					g.fillRoundRect(gameCanvas.designWidth - 15, titleY + listOffset, 6,
							220, 4, 4);
					g.setColor(254, 0, 0);
					// The thumb is 220 / count pixels tall and moves that many per item. With
					// count 11 it is 20 px tall, and selected 3 puts it 60 px down the track.
					g.fillRoundRect(gameCanvas.designWidth - 16, titleY + listOffset + selected
							* (220 / count), 8, 220 / count, 5, 5);
				}
			}

			break;
		}
		// The panel is painted after the list so that the prompt covers it.
		if (GameCanvas.state == 23 || GameCanvas.state == 24 || GameCanvas.state == 21) {
			drawPanel(g);
		}

	}

}
