import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable {
	private static Object lock = new Object();
	private static Graphics canvasGraphics;
	private static int screenWidth;
	private static int screenHeight;
	private static int selectedIndex;
	private static int totalEntries;
	private static int[] slotData = new int[72];
	private static int activeCount2;
	protected static final Object[] cacheObjects = new Object[21];
	private static TrackInfo[] sprites = new TrackInfo[21];
	private static PlayerBase[] actors = new PlayerBase[1];
	private static int CurrentMap;
	private static int MapCenterAxis;
	private static boolean paused2;
	private static int checkMask;
	private static long frameStart;
	private static String selectLangText;
	private static int MapTheta;
	private static int MapPsi;
	private static int CenterX;
	private static int CenterY;
	private static int mode;
	private static int rollCounter;
	private static int baseTime;
	private static boolean backKeyDown;
	private static byte[][] attackPtrs;
	private static String Cheat;
	private static int bestLevel;
	private static int colCount;
	private static boolean animating2;
	private static int animFrame2;
	private static int attemptCount;
	private static boolean finished;
	private static byte[][] frameMasks;
	private static int activeSlots;
	private static int comboCount;
	private static boolean hintShown;
	private static int animFrame3;
	private static int lastTick;
	private static int brightness;
	private static int angle;
	private static int angularVelocity;
	private static int cursorPixelX;
	private static int cursorPixelY;
	private static int randomState;
	private static int speedX;
	private static int speedY;
	private static boolean aiEnabled;
	private static int deathCount;
	private static int lastDirection;
	private static int countdown;
	private static int baseSpeed;
	private static int damping;
	private static int fastSpeed;
	private static int stage;
	private static boolean resetNeeded;
	private static boolean bonusActive;
	private static int bonusTimer;
	private static byte[] cellFlags;
	private static byte[] cellFlagsBackup;
	private static int[] cellX;
	private static int[] cellY;
	private static int anchorX;
	private static int activeRow;
	private static int activeCol;
	private static int cursorCol;
	private static int chestCount;
	private static int enemyCount;
	private static int itemCount;
	private static int bossPhase;
	private static boolean autoRepeat;
	private static int[] beamAngles;
	private static int[] barX;
	private static byte[] barFlag;
	private static int lastSlot2;
	private static boolean[] boxFlipped;
	private static int hintCount;
	private static int tickCount;
	private static boolean isOver;
	private static byte mode2;
	private static int hintTimer;

	private static void nextPhase(boolean advance) {
		if (finished) {
			return;
		}
		lastTick = tickCount;
		if (advance) {
			advanceTile(false, false);
		}

		// advanceTile can set finished, so the flag is checked again before any state is changed.
		if (finished) {
			return;
		}
		byte statusFlag = 0;
		if (advance && (activeSlots & 2) != 0) {
			animFrame3 = frameMasks[1][0];
			aiEnabled = false;
			// countdown 1000 is a latch. Once a forced slow phase happens it stops counting, and
			// no further forced phase can occur.
			boolean forced = countdown >= 0 && countdown != 1000 && randomMod(100) > 50 && (mode2 != 0 || attemptCount > 1);
			speedX = forced ? 1 : (int) frameMasks[1][1];
			speedY = forced ? 1 : (int) frameMasks[1][2];
			if (forced) {
				countdown = 1000;
			}

			statusFlag = frameMasks[1][3];
			animating2 = frameMasks[1][4] > 0;
		} else if (!advance || (activeSlots & 4) != 0) {
			animFrame3 = advance ? (int) frameMasks[2][0] : 9;
			aiEnabled = true;
			statusFlag = advance ? frameMasks[2][1] : (byte) 0;
			lastDirection = brightness;
			deathCount = (brightness > 0 ? -40 : 40) << 1;
			angularVelocity = -7;
		}

		if (advance && countdown != 1000) {
			++countdown;
		}

		if (statusFlag > 0) {
			setStatus(getString(128));
		}

		// Stage rises only at attempts 5, 10 and 25, never past 3. It stays blocked while
		// resetNeeded is set.
		if (!resetNeeded && attemptCount > 0 && !isOver && mode2 == 0 && stage < 3 && (attemptCount % 5 == 0 && attemptCount != 15 && attemptCount != 20 || attemptCount == 25)) {
			++stage;
			resetNeeded = true;
		}

		// Speeds are reread from the table on every phase, so a stage change takes effect
		// immediately.
		baseSpeed = lookupTable(10, stage, 1);
		damping = lookupTable(10, stage, 2);
		fastSpeed = lookupTable(10, stage, 0);
	}

	private static void drawSelector() {
		canvasGraphics.setColor(Palette.colors[1]);
		fillRectAt(canvasGraphics, 87, 136, 5, 19);
	}

	private static void drawPanel() {
		canvasGraphics.setColor(Palette.colors[1]);
		fillRectAt(canvasGraphics, 76, 158, 26, 11);
		fillCircleAt(canvasGraphics, 76, 153, 26, 11);
		fillCircleAt(canvasGraphics, 76, 162, 26, 11);
	}

	private static void decayOffset() {
		// Moves angle 5 toward zero per call without overshooting.
		if (angle < 0) {
			angle = min(angle + 5, 0);
		} else if (angle > 0) {
			angle = max(angle - 5, 0);
		}
	}

	private static void approachTargetLevel() {
		// Steps animFrame2 one frame per call toward 2 or 8, depending on the sign of brightness.
		int target = brightness > 0 ? 2 : 8;
		if (animFrame2 > target) {
			animFrame2 = Math.max(animFrame2 - 1, target);
		} else {
			animFrame2 = Math.min(animFrame2 + 1, target);
		}
	}

	private static void drawBoard(boolean active) {
		int iconX = 0;
		int iconY = 0;
		int swayX = active ? brightness : 40;
		int swayY = active ? angle : 0;
		boolean fixedPosition = !active || isSpecialCurrent();
		int baseX = fixedPosition ? 75 : 0;
		int baseY = fixedPosition ? 122 : 0;
		int offsetX = 0;
		int offsetY = 0;
		if (active) {
			int rotation = randomState;
			// fixed-point point packed as (high word, low word), rotated and then shifted
			long packed = -87960930222080L;
			int packedHigh = (int) (packed >> 32);
			int packedLow = (int) packed;
			// The offset is rotated by randomState and added to the packed base. Both words carry
			// 12 fractional bits, which the >> 12 below removes.
			long rotated = addPacked(1319413953830912L, packLong(cos(rotation, packedHigh) - sin(rotation, packedLow), cos(rotation, packedLow) + sin(rotation, packedHigh)));
			if (!fixedPosition) {
				baseX = (int) (rotated >> 32) >> 12;
				baseY = (int) rotated >> 12;
			}
			iconX = brightness < 0 ? baseX + 6 : baseX + 24;
			if (aiEnabled && animFrame2 > 11) {
				iconX = baseX + 16;
			}
			iconY = baseY + 1;
			offsetX = cursorPixelY >> 12;
			offsetY = cursorPixelX >> 12;
		}

		boolean noHints = hintCount == 0;
		if (noHints && active) {
			drawPanel();
		}

		if (!active || noHints) {
			drawSelector();
		}

		int stepX = sin(swayX, 14);
		int stepY = sin(swayY, 21);

		for (int layer = 0; layer < 2; ++layer) {
			int rowStep = -2;
			int colStep = -2;
			canvasGraphics.setColor(Palette.colors[layer]);
			int layerOffset = layer * 4;
			for (int ring = 4; ring >= 0; ring--) {
				int dx = stepX * colStep++;
				int dy = stepY * rowStep++;
				fillArcAt(canvasGraphics, baseX + dx, baseY + layerOffset + dy, 28, 21, 0, 360);
			}

			if (active) {
				if (comboCount < 0) {
					drawIcon(canvasGraphics, iconX + offsetX, iconY + offsetY, animFrame2);
				} else {
					iconX = brightness < 0 ? 83 : 99;
					iconY = 122;
					int dropY = offsetY + 122;
					int dropX = iconX + offsetX;
					int elapsed = tickCount - comboCount;
					// Clips at y 174 so the dropping icon vanishes below that line. hintShown
					// keeps the event to one per drop.
					setClipRect(canvasGraphics, 0, 0, screenWidth, 174);
					if (elapsed < 15) {
						drawIcon(canvasGraphics, dropX, dropY + sin((elapsed << 7) / 15, 86), brightness > 0 ? 2 : 8);
						if (!hintShown) {
							hintShown = true;
							TimedEvent.scheduleBoth(dropX, 174, 30);
						}
					} else {
						elapsed -= 15;
						// The first phase ends at the full 86 px drop. This phase rises 21 px over
						// 15 more ticks and then holds.
						drawIcon(canvasGraphics, dropX, dropY + 86 - (elapsed > 15 ? 21 : sin((elapsed << 7) / 15, 21)), brightness > 0 ? 2 : 8);
					}

					setClipRect(canvasGraphics, 0, 0, screenWidth, screenHeight);
				}
			}
		}
	}

	private static void drawIcon(Graphics graphics, int x, int y, int type) {
		drawFrame(graphics, 16, x, y, type);
	}

	private static int wrapPosition(int value, int row, boolean includeSpeed) {
		int result;
		// Subtracts the row's whole-cell scroll (cellY holds cells with a 10-bit fraction) and
		// wraps once into 0..4. Example: value 1 with cellY 3072 gives 1 - 3 = -2, then 3. A
		// single correction only works while the raw result stays within -5..9.
		if ((result = value - ((includeSpeed ? cellY[row] + (cellX[row] << 3) : cellY[row]) >> 10)) < 0) {
			result = result + 5;
		}

		if (result > 4) {
			result = result - 5;
		}

		return result;
	}

	private static int wrapDelta(int column, int row) {
		int result;
		// Same wrap in fixed point, where 5120 is five cells of 1024. The result is folded into
		// -1023..4096, so it is a signed distance rather than a plain index.
		if ((result = (column << 10) - cellY[row]) < 0) {
			result = result + 5120;
		}

		if (result > 4096) {
			result = result - 5120;
		}

		return result;
	}

	private static int computeOffset(int x, int y) {
		// Pixel x of a cell, with the sub-cell scroll scaled to 30 px. Example: cell 2 with a
		// fraction of 512 gives 31 + 60 - 15 + 3 = 79.
		int result = (31 + wrapPosition(x, y, false) * 30 - ((30 * (cellY[y] & 1023)) >> 10));
		return result + 3;
	}

	private static int computeCursorX() {
		int deviation = anchorX;
		return -(activeRow * 0) + 35 - 4 + (30 + activeRow * 0) * deviation;
	}

	private static int computeCursorY() {
		int row = activeRow;
		return 136 + (row * 0 + 13) * row + (cos(((row << 7) + (hintTimer > 0 ? 0 : baseTime * 10)) % 511, 1) + 6);
	}

	private static void loadLevel(boolean updateTimer) {
		if (!isSpecialCurrent() && !finished) {
			advanceTile(true, true);
			if (finished) {
				return;
			}

			animating2 = false;
			if (activeSlots == 0) {
				animating2 = true;
				bestLevel = frameMasks[0][0];
				setStatus(getString(128));
				advanceTile(true, true);
			}

			// Saves the previous layout so drawGrid can tell which cells changed during the
			// transition.
			System.arraycopy(cellFlags, 0, cellFlagsBackup, 0, 20);
			int cursorPosition = wrapPosition(cursorCol, chestCount, false);

			for (int row = 1; row < 5; ++row) {
				for (int column = 0; column < 5; ++column) {
					// frameMasks rows 1..4 fill cellFlags rows 0..3. Column 5 is a speed
					// magnitude, column 6 its sign, and column 7 a marker anchor.
					cellFlags[column + (row - 1) * 5] = frameMasks[row][column];
					// A 0 read at the player's cell in the player's row is replaced by 1 for that
					// column.
					if (column == cursorCol && row - 1 == chestCount && cellFlags != null && cellFlags[(cursorPosition + (cellY[chestCount] >> 10)) % 5 + chestCount * 5] == 0) {
						cellFlags[column + (row - 1) * 5] = 1;
					}
				}

				cellX[row - 1] = frameMasks[row][5] * (frameMasks[row][6] == 0 ? -1 : 1);
				if (frameMasks[row][7] > 0) {
					anchorX = frameMasks[row][7];
					activeRow = (byte) (row - 1);
					// The marker frame is chosen at random from 0..2.
					activeCol = (byte) randomMod(3);
				}
			}

			if (updateTimer) {
				colCount = tickCount;
			}
		}
	}

	private static void drawBackgroundPanels() {
		drawRings(17, 17);
		drawRings(158, 158);
	}

	private static void drawGrid(boolean animate) {
		int sinceChange = tickCount - colCount;
		// For 10 ticks after loadLevel stamps colCount, cells whose flag changed cross-fade
		// instead of popping.
		boolean transition = sinceChange < 10 && animate;
		int lastColumn = autoRepeat ? 3 : 4;
		boolean showAll = !animate || transition;

		for (int row = 3; row >= 0; row--) {
			setClipRect(canvasGraphics, 23, 0, 130, screenHeight);
			for (int column = lastColumn; column >= 0; column--) {
				// cellFlags is 4 rows of 5. The % 5 index only stays in range while cellY is
				// non-negative.
				if (showAll || cellFlags == null || cellFlags[(column + (cellY[row] >> 10)) % 5 + row * 5] != 0) {
					int cellLeft = 29 + column * 30;
					int cellTop = 142 + row * 13;
					int drawX = cellLeft - (30 * (cellY[row] & 0x3ff) >> 10);
					int color = 14275840;
					int index = (column + (cellY[row] >> 10)) % 5 + row * 5;
					boolean changed = transition && cellFlagsBackup != null && cellFlags[index] != cellFlagsBackup[index];
					if (!transition || changed || cellFlags[index] != 0) {
						int fade = 0;
						if (drawX < 29 || drawX > 119 || changed) {
							if (changed) {
								int progress = sin((tickCount - colCount << 7) / 10, 255);
								fade = cellFlags[index] == 0 ? progress : 255 - progress;
							} else {
								if (drawX < 29) {
									// Cells past the 29..119 band fade by their distance over 27
									// px. Example: drawX 15 gives (14 << 8) / 27 = 132.
									fade = (29 - drawX << 8) / 27;
								}
								if (drawX > 119) {
									fade = (drawX - 119 << 8) / 27;
								}
								fade = clamp(fade, 0, 255);
							}
							color = blendColor(color, blendColor(13627381, 2667992, row * 80), fade);
							// Fading cells also sink, by up to 5 px at fade 255.
							cellTop += fade * 6 >> 8;
						}

						canvasGraphics.setColor(color);
						int shrink = fade * 27 >> 8;
						int width = 27 - shrink;
						int height = 10;
						int left = drawX + (shrink >> 1);
						int top = cellTop + cos(((row << 7) + (hintTimer <= 0 && !isPaused() ? baseTime * 10 : 0)) % 511, 1);
						fillRectAt(canvasGraphics, left, top, width, height);
					}
				}
			}
		}

		setClipRect(canvasGraphics, 0, 0, screenWidth, screenHeight);
		if (!animate || hintCount == 0) {
			drawBackgroundPanels();
		}

		int fromY = 142 + 13 * chestCount + 3;
		int fromX = computeOffset(cursorCol, chestCount);
		int toY = 142 + 13 * itemCount + 3;
		int toX = computeOffset(enemyCount, itemCount);
		// bossPhase moves in 128 steps out of 1024, so the hop takes 8 phases from the from cell
		// to the to cell.
		int remaining = 1024 - (bossPhase << 7);
		int hopX = fromX - ((fromX - toX) * remaining >> 10);
		int hopBaseY = fromY - ((fromY - toY) * remaining >> 10);
		// parabolic jump height, peaking halfway
		int arc = remaining;
		if (remaining > 511) {
			arc = 1023 - arc;
		}
		// At the fold point arc is 511, and 511 * 511 * 12 >> 18 gives a peak lift of 11 px.
		int hopY = hopBaseY - (arc * arc * 12 >> 18) + cos(((chestCount << 7) + (hintTimer <= 0 && !isPaused() ? baseTime * 10 : 0)) % 511, 1);

		for (int row = 3; row >= 0; row--) {
			if (animate) {
				if (activeRow == 3 - row && !animating2 && (Cheat == null || !Cheat.equals(getString(24)))) {
					int markerX = computeCursorX();
					int markerY = computeCursorY() - 5;
					int frame = activeCol;
					int shown = tickCount - colCount;
					// Over the first 16 ticks the clip grows upward from the marker's bottom,
					// revealing it gradually.
					if (shown < 16) {
						int visible = sin(shown << 3, 21);
						setClipRect(canvasGraphics, 0, markerY + 10 - visible, screenWidth, visible);
						drawFrame(canvasGraphics, 25, markerX, markerY, frame);
						setClipRect(canvasGraphics, 0, 0, screenWidth, screenHeight);
					} else {
						drawFrame(canvasGraphics, 25, markerX, markerY, frame);
					}
				}

				if (chestCount == row) {
					if (bonusTimer < 0) {
						drawBlock(canvasGraphics, hopX - 9 + 17, hopY - 36);
					} else {
						int blockX = hopX - 9 + 8;
						int elapsed = tickCount - bonusTimer;
						setClipRect(canvasGraphics, 0, 0, screenWidth, hopY + 5);
						if (elapsed < 8) {
							drawBlock(canvasGraphics, blockX, hopY - 36 + 5 + sin((elapsed << 7) / 8, 72));
							if (!bonusActive) {
								bonusActive = true;
								TimedEvent.scheduleBoth(blockX, hopY + 5, 34);
							}
						} else {
							elapsed -= 8;
							int landY = hopY + 36 - (elapsed > 20 ? 10 : sin((elapsed << 7) / 20, 10));
							// Pushes the landed block out of the ring columns at x 17 and 158 that
							// drawBackgroundPanels draws.
							if (blockX > 17 && blockX < 41) {
								blockX = 16;
							} else if (blockX > 134 && blockX < 158) {
								blockX = 159;
							}

							drawBlock(canvasGraphics, blockX, landY);
						}

						setClipRect(canvasGraphics, 0, 0, screenWidth, screenHeight);
					}
				}
			}
		}
	}

	private static void drawRings(int startX, int endX) {
		// Step between five rings in 10-bit fixed point, across 4 gaps.
		int stepX = (startX - endX << 10) / 4;
		int ringX = 0;
		int ringY = 0;
		int wobble = hintTimer <= 0 && !isPaused() ? baseTime * 10 : 0;

		for (int ring = 4; ring >= 0; ring--) {
			int position = 4 - ring;
			int size = 8 + position * 1;
			int prevX = ringX;
			int prevY = ringY;
			ringX = startX - (stepX * position >> 10);
			// Each ring sits about 14 px lower than the previous one. Example: position 1 gives
			// 136 + 14 = 150.
			ringY = 136 - (position * -14080 >> 10) + cos(((position + 1 << 7) + wobble) % 511, 1);
			// ringX starts at 0, so no line is drawn before the first ring.
			if (prevX != 0) {
				canvasGraphics.setColor(0);
				drawLineAt(canvasGraphics, ringX, ringY, prevX, prevY);
			}

			canvasGraphics.setColor(16711680);
			int half = size >> 1;
			fillCircleAt(canvasGraphics, ringX - half, ringY - half, size, size);
		}
	}

	private static void drawBlock(Graphics graphics, int x, int y) {
		drawFrame(graphics, 14, x, y, 0);
	}

	private static void resetScores() {
		if (mode == 1) {
			autoRepeat = true;

			for (int row = 0; row < 4; ++row) {
				cellY[row] = 0;
			}
		}
	}

	private static void computeSlot(int index) {
		long packedX = packLong(barX[index], 794624);
		int arcX = 159744 + mulFixed(405504, divFixed(barX[index] - 290816, 139264));
		long packedY = packLong(arcX, barFlag[index] == 0 ? 610304 : 495616);
		beamAngles[index] = getAngle(subtractPacked(packedX, packedY));
		// lastSlot2 always mirrors the angle most recently computed for any slot.
		lastSlot2 = beamAngles[index];
	}
}
