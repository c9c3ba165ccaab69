import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All game state is static. The single instance is kept only for MIDlet calls such as
 * getAppProperty and platformRequest.
 */
public class AppTHQplay extends MIDlet implements Runnable {
	static int frameRate    = 60;
	private static GameScreen canvas;
	private static AppTHQplay instance;
	private static Object lock = new Object();
	private static int screenWidth;
	private static int screenHeight;
	private static int frameCounter;
	private static int[] valueTable = new int[72];
	private static int gameState;
	private static final int[] keyBuffer = new int[16];
	protected static final Object[] cacheObjects  = new Object[21];
	private static TrackInfo[] sprites = new TrackInfo[21];
	private static PlayerBase[] actors = new PlayerBase[1];
	private static boolean[] flags = { false, true, false };
	private static int[] modes = { 0, 1, 0 };
	private static int[] directions = { 0, 1, 0 };
	private static boolean[] channelPlaying = new boolean[3];
	private static int[] channelTrack = { -1, -1, -1 };
	private static String statusText;
	private static int[] lookupTable = new int[129];
	private static int[] offsetTable;
	/**
	 * Restores all four values saved by cases 13 to 16 at once; the saves must run first or
	 * defaults come back.
	 */
	private static byte[] data;
	private static DataInputStream inputStream;
	private static int currentStage;
	private static int stageIndex;
	private static int[] stageList;
	private static boolean dirty3;
	private static int loadStep;
	private static int menuState;
	private static int menuCursor;
	private static long seed;
	private static long frameStart;
	private static long keyReleaseBits;
	private static int soundId;
	private static String currentLocale;
	private static int highlightIndex;
	private static String messageText;
	private static int textY;
	private static final TextScroller[] effects;
	private static short[] shortTable;
	private static int scrollX;
	private static int scrollY;
	private static int pageStart;
	private static int mode;
	private static int activeMenu;
	private static int colorIndex;
	private static int stateTimer;
	private static int stateStep;
	private static int difficulty;
	private static Image[] images2;
	private static int imageCount;
	private static int baseTime;
	private static int[] cursorPos;
	private static final Stopwatch clock;
	private static int bonus;
	private static int nextState;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static boolean paused;
	private static boolean keyLocked;
	private static boolean resumed;
	private static boolean demoMode;
	private static byte[] colorBuffer2;
	private static int[] rowOffsets;
	private static int goldCount;
	private static Graphics backGraphics;
	private static byte[][] cellStates;
	private static int killCount;
	private static int lastHitTime;
	private static String activeCheat;
	private static boolean levelWon;
	private static int bestLevel;
	private static int colCount;
	private static boolean failed;
	private static boolean animating2;
	private static int frameStart2;
	private static int damageTaken;
	private static boolean finished;
	private static int speedLevel;
	private static byte[] flagBytes;
	private static int playerRank;
	private static byte[][] mapRows;
	private static byte[][] frameMasks;
	private static int activeSlots;
	private static int spawnDelay;
	private static int fastDur;
	private static int lastTick;
	private static int brightness;
	private static int angle;
	private static int angularVelocity;
	private static int cursorPixelX;
	private static int cursorPixelY;
	private static int drift;
	private static int bgIndex;
	private static int frameIndex;
	private static int lastSwing;
	private static int spinDir;
	private static int swingPhase;
	private static int lastTick2;
	private static int tickLim;
	private static int tickStep;
	private static boolean aiEnabled;
	private static int baseOff;
	private static int lastDirection;
	private static boolean flipped2;
	private static int countdown;
	private static int fireCooldown;
	private static int baseSpeed2;
	private static int swingSpeed;
	private static int baseSpeed;
	private static int lastDx;
	private static int blinkTimer;
	private static boolean flipped;
	private static int bonusTimer2;
	private static byte[] cellFlags;
	private static byte[] levelData;
	private static int[] cellX;
	private static int[] cellY;
	private static int anchorX;
	private static int activeRow;
	private static int cursorCol;
	private static int chestCount;
	private static int enemyCount;
	private static int itemCount;
	private static boolean bossActive;
	private static int bossPhase;
	private static int prevAnchorX;
	private static byte[] dataA;
	private static int[] spriteX;
	private static int[] enemyY;
	private static int[] slotStart;
	private static int[] enemyDelays;
	private static int[] enemyLifetimes;
	private static byte[] dataB;
	private static byte[] dataC;
	private static byte[] dataD;
	private static int[] beamAngles;
	private static int[] barX;
	private static int[] barY;
	private static int[] barDir;
	private static byte[] barLength;
	private static byte[] barFlag;
	private static int activeCount;
	private static int beamTarget;
	private static int beamVelocity;
	private static byte alignment;
	private static int hitTime;
	private static int ammoLeft;
	private static boolean boldText;
	private static boolean drawn;
	private static boolean headerDrawn;
	private static int lastMoveDir;
	private static int prevMoveDir;
	private static int moveDir;
	private static int fireState;
	private static int targetY;
	private static int lastFireTick;
	private static int[] cellA;
	private static int[] boxX;
	private static int[] boxY;
	private static int[] cellD;
	private static byte[] cellCount;
	private static byte[] boxColorIdx;
	private static boolean[] blocked;
	private static boolean[] boxFlipped;
	private static int[] cellTarget;
	private static String[] labels;
	private static int[] counterValues;
	private static boolean cheatsEnabled;
	private static boolean invulnerable;
	private static int bonusTimer;
	private static Stopwatch timer;
	private static int tickCount;
	private static boolean canContinue;
	private static boolean isOver;
	private static boolean isOver2;
	private static boolean canPause;
	private static boolean canSkip;
	private static boolean dirtyMenu;
	private static boolean canBuy;
	private static int listOffset;
	private static int[] counters;
	private static int[] counterTotals;
	private static int tickCount2;
	private static int bonusBase;
	private static int altCount;
	private static byte facing;
	private static byte savedSubStage;
	private static byte savedHud;
	private static byte armorType;
	private static int costLimit;
	private static int budget;
	private static int bonusCost;
	private static boolean boughtUpgrade;
	private static byte mode2;
	private static int bitset;
	private static int pixelX;
	private static boolean endPending;
	private static int hintTimer;
	private static String gameLinkUrl;

	/**
	 * Runs one numbered command. Several numbers are deliberately empty, and unknown numbers do
	 * nothing.
	 */
	private static void dispatchCommand2(int cmd) {
		switch (cmd) {
			case 1 : {
				int delay = 4;
				int unused = 50331648;
				loadStageData(50331648, delay, false);
				return;
			}
			case 2 : {
				int delay = 16777219;
				int count = 256;
				int extraVal = 16777219;
				loadStageData(16777219, count, false);
				return;
			}
			case 3 : {
				boolean on = true;
				setChannelEnabled(true, 1);
				return;
			}
			case 4 : {
				boolean on = false;
				setChannelEnabled(false, 1);
				return;
			}
			case 5 : {
				MIDlet midlet = instance;

				try {
					connecting = midlet.platformRequest(gameLinkUrl);
				} catch (Exception ex) {
				}

				return;
			}
			case 6 :
				queueSoundStop();
				return;
			case 7 :
				checkFirstTile();
				return;
			case 8 : {
				int delay = currentStage;
				int count = 128;
				int extraVal = delay;
				loadStageData(delay, count, false);
				return;
			}
			case 9 : {
				int delay = currentStage;
				int count = 0;
				int extraVal = delay;
				loadStageData(delay, count, false);
				return;
			}
			case 10 :
				dirty3 = true;
				return;
			case 11 : {
				AppTHQplay app = instance;
				setStateValue(highlightIndex);
				return;
			}
			case 12 :
				return;
			case 13 :
				facing = (byte) pageStart;
				return;
			case 14 :
				savedSubStage = (byte) mode;
				return;
			case 15 :
				savedHud = (byte) activeMenu;
				return;
			case 16 :
				armorType = (byte) colorIndex;
				return;
			case 17 :
				pageStart = facing;
				return;
			case 18 :
				mode = savedSubStage;
				return;
			case 19 :
				activeMenu = savedHud;
				return;
			case 20 :
				colorIndex = armorType;
				return;
			case 21 :
				if (!isOver) {
					drawTitleScreen(false);
				}

				hintTimer = 0;
				return;
			case 22 :
				queueSoundStart(1000);
				hintTimer = baseTime;
				pixelX = mode * 333;
				drawScreen(false, true);
				return;
			case 23 :
				hintTimer = 0;
				return;
			case 24 :
				return;
			case 25 :
				return;
			case 26 :
				drawTitleScreen(false);
				pixelX = mode * 333;
				endPending = true;
				return;
			case 27 :
				drawScreen(false, false);
				if (mode == 1) {
					switchToBackBuffer(0, 0);
					drawSprite(11534541L, 0, -19);
					drawBackgroundPanels();
					popGraphicsState();
					restoreGraphics(0, 0);
					break;
				} else if (mode == 3) {
					switchToBackBuffer(0, 0);
					drawSprite(11534541L, 0, -19);
					drawPanel();
					drawSelector();
					popGraphicsState();
					restoreGraphics(0, 0);
				}

				return;
			case 28 :
				canContinue = !demoMode;
				setColorScheme((byte) difficulty);
				return;
			case 29 :
				pageStart = facing;
				mode = savedSubStage;
				activeMenu = savedHud;
				colorIndex = armorType;
				return;
			case 30 :
				timer.update();
				bonusTimer = 1;
				TimedEvent.init();
				setSlideDirection(false, false);
				headerDrawn = false;
				return;
			case 31 :
				timer.start();
				bonusTimer = 2;
				hintTimer = baseTime;
				queueSoundStart(1000);
				return;
			case 32 :
				timer.update();
				bonusTimer = 1;
				hintTimer = 0;
				seed = 0L;
				resetKeys();
				return;
			case 33 :
				resetState();
				return;
			case 34 :
				resetScores();
				return;
			case 35 :
				bonusBase = 0;
				return;
			case 36 :
				altCount = 0;
				return;
			case 37 : {
				AppTHQplay app = instance;
				headerDrawn = true;
				resetState();
				drawn = false;
				return;
			}
			case 38 :
				return;
			case 39 :
				++bonusBase;
				return;
			case 40 :
				++altCount;
				return;
			case 41 :
				// mode cycles 0 to 3 and chooses the game type run by case 42.
				mode = (mode + 1) % 4;
				return;
			case 42 : {
				timer.accumulate();
				int elapsedMs;
				// For the first 2000 ms only timed events advance, and gameplay is held.
				dirtyMenu = (elapsedMs = timer.getElapsed()) < 2000;
				TimedEvent.advance(elapsedMs);
				boolean special = isSpecialCurrent();
				if (!dirtyMenu) {
					// Gameplay waits 2600 ms after lastHitTime unless the special state is on.
					if (elapsedMs - lastHitTime > 2600 || special) {
						++tickCount;
						// Outside a challenge game, the first tick only shows status 128 and does
						// not run the mode logic.
						if (!isOver && mode2 != 0 || tickCount != 1) {
							switch (mode) {
								case 0 : {
									boolean flag = special;

									for (int slot = 6; slot >= 0; --slot) {
										if (cellCount[slot] > 0) {
											int diff;
											if ((diff = tickCount - slotStart[slot]) == 10) {
												cellTarget[slot] = tickCount;
												int cellXi = iconOffsetX(slot);
												int cellYi = iconOffsetY(slot);
												int px = cellXi;
												int py = cellYi;
												// Ten ticks after spawn the box fixes its exit
												// heading, the angle from its icon to a point on its
												// own side.
												long packedPos = packLong(cellXi << 12, cellYi << 12);
												long mixed;
												int angleValue = getAngle(mixed = subtractPacked(blocked[slot] ? -246290603782144L
														: 3342515349278720L, packedPos));
												cellA[slot] = angleValue;
											} else if (diff > 10) {
												int span = tickCount - cellTarget[slot];
												int dur = cellD[slot];
												// frac runs from 0 at span 0 to 128 when span
												// reaches dur. For dur 20 and span 10 it is 64.
												int frac = (span << 7) / dur;
												cellCount[slot] = (byte) (28 - sin(frac >> 1, 24));
												if (cellCount[slot] == 4) {
													cellCount[slot] = 0;
												}

												if (span < dur) {
													int cellXi = iconOffsetX(slot);
													int cellYi = iconOffsetY(slot);
													// Boxes move from their entry point, x -14 or 190
													// and y 205, to their icon while span < dur, then
													// fly off along cellA.
													boxX[slot] = blocked[slot] ? -14 + sin(frac, cellXi - -14)
															: 190 + sin(frac, cellXi - 190);
													boxY[slot] = 205 + sin(frac, cellYi - 205);
												} else {
													int bx;
													int by2;
													long packedPos = packLong((bx = boxX[slot]) << 12, (by2 = boxY[slot]) << 12);
													int spanOff = !blocked[slot] && boxColorIdx[slot] != 1 ? -3000 : -8000;
													long sum = addPacked(
															packedPos,
															packLong(cos(cellA[slot], spanOff), -sin(cellA[slot], 3000)));
													int[] xs = boxX;
													long l = sum;
													int hiPart;
													// The packed long keeps x in its high 32 bits and y
													// in its low 32 bits, each in 12-bit fixed point.
													// Shifting by 12 gives pixels.
													xs[slot] = (hiPart = (int) (sum >> 32)) >> 12;
													int[] ys = boxY;
													long l1 = sum;
													int loPart;
													ys[slot] = (loPart = (int) sum) >> 12;
												}
											}
										}
									}

									if (!flag) {
										int flagValue = getFlags(false);
										int tooSoon;
										if ((fireState = (tooSoon = tickCount - lastFireTick < 16 ? 1 : 0) == 0
												? (!isKeyHeld(8) && !isKeyPressed(53) ? 0 : 1) == 0 && !hasUpgradeB(false) ? 0 : -1
														: 0) < 0) {
											lastFireTick = tickCount;
											resetKeys();
											seed = 0L;
										}

										int dx = getDeltaX(flagValue);
										moveDir = fireState >= 0 && tooSoon == 0 ? dx : 0;
										if (dx != 0) {
											lastMoveDir = dx;
										}

										if (animating2) {
											int none = 1;

											for (int slot = 6; slot >= 0; --slot) {
												if (cellCount[slot] > 0) {
													none = 0;
												}
											}

											if (none != 0) {
												if (tickCount - colCount > 20) {
													colCount = tickCount;
												} else if (tickCount - colCount > 10) {
													bestLevel = frameMasks[0][0];
													setStatus(getString(128));
													colCount = tickCount;
													animating2 = false;
												}
											}
										}

										int anyLarge = playerRank > 3 ? 1 : 0;

										for (int slot = 6; slot >= 0; --slot) {
											if (cellCount[slot] > 0) {
												int dt;
												// A box is judged only on the tick it arrives at its
												// icon. Any box still alive 10 ticks later is
												// removed.
												if ((dt = tickCount - cellTarget[slot]) == cellD[slot]) {
													int side = boxColorIdx[slot] == 1 ? moveDir < 0 ? 1 : 0
															: boxColorIdx[slot] == 3 ? moveDir > 0 ? 1 : 0
																	: boxColorIdx[slot] == 4 ? targetY < 71 ? 1 : 0
																			: moveDir == 0 && targetY > 71 ? 1 : 0;
													int sideLim = boxFlipped[slot] ? Palette.boxColors.length - 1 : boxColorIdx[slot] - 1;
													if ((side == 0 && !boxFlipped[slot] || side != 0 && boxFlipped[slot]
															|| side != 0 && anyLarge != 0 && bonusCost != sideLim) && !invulnerable) {
														if (anyLarge == 0 || side != 0 || bonusCost == sideLim) {
															failed = true;
															setStatus(getString(23));
															if (boxFlipped[slot] || side != 0 && anyLarge != 0 && bonusCost != sideLim) {
																int bx;
																int by2;
																TimedEvent.scheduleType3(
																		(bx = boxX[slot]) << 12,
																		(by2 = boxY[slot]) << 12,
																		10,
																		boxColorIdx[slot] - 1,
																		boxFlipped[slot] ? 2000 : 1);
																cellCount[slot] = 0;
															}
														}
													} else if (!boxFlipped[slot]) {
														if (!failed && !isSpecialCurrent()) {
															if (mode2 != 0 && !isOver) {
																++killCount;
															} else {
																// Points per hit use colorIndex once isOver is set,
																// otherwise difficulty: multipliers 10, 15 and 20
																// here. In a challenge mode2 game before isOver each
																// hit counts as 1.
																int lvl = isOver ? colorIndex : difficulty;
																int score = flagBytes[slot]
																		* (lvl == 0 ? 10 : lvl == 1 ? 15 : 20);
																killCount += score;
																TimedEvent.scheduleType4(
																		iconOffsetX(slot),
																		iconOffsetY(slot),
																		iconOffsetY(slot) - 22,
																		score);
															}
														}

														int bx;
														int by2;
														TimedEvent.scheduleType3(
																(bx = boxX[slot]) << 12,
																(by2 = boxY[slot]) << 12,
																10,
																boxColorIdx[slot] - 1,
																1);
														cellCount[slot] = 0;
													}
												} else if (dt >= cellD[slot] + 10 && cellTarget[slot] > 0) {
													cellCount[slot] = 0;
												}
											}
										}

										int gap;
										if ((gap = tickCount - colCount) > bestLevel && !failed && !animating2
												&& (!isSpecialCurrent() && !finished)) {
											advanceTile(true, false);

											if (!finished) {
												if (activeSlots != 0) {
													animating2 = false;
													int probe = 6;

													// freeIdx becomes -1 when all seven slots are busy,
													// and no box is spawned.
													int freeIdx;
													while (true) {
														if (probe < 0) {
															freeIdx = -1;
															break;
														}

														if (cellCount[probe] == 0) {
															freeIdx = probe;
															break;
														}

														--probe;
													}

													int target = freeIdx;
													clearSlot(freeIdx);
													if (target >= 0) {
														// If activeSlots has several type bits set, the
														// highest type wins because each pass overwrites the
														// last.
														for (int type = 1; type < 5; ++type) {
															if ((activeSlots & 1 << type) != 0) {
																boxColorIdx[target] = (byte) type;
																blocked[target] = frameMasks[type][0] == 0;
																cellD[target] = 8 + 1 * frameMasks[type][1];
																bestLevel = frameMasks[type][2];
																boxFlipped[target] = frameMasks[type][4] != 0;
																flagBytes[target] = frameMasks[type][5];
															}
														}

														slotStart[target] = tickCount;
														cellCount[target] = 28;
														boxX[target] = blocked[target] ? -14 : 190;
														boxY[target] = 205;
														colCount = tickCount;
														// On the easiest difficulty early in a run,
														// durations stretch by half: cellD 20 becomes 30.
														if (difficulty == 0 && damageTaken < 6 && !isOver) {
															if (cellD[target] > 1) {
																cellD[target] += cellD[target] >> 1;
															}

															if (bestLevel > 1) {
																bestLevel += bestLevel >> 1;
															}
														}

														if (speedLevel > 0) {
															// Each speedLevel cuts a twentieth: speedLevel 5
															// turns cellD 30 into 30 - 150 / 20 = 23.
															cellD[target] -= speedLevel * cellD[target] / 20;
															bestLevel -= speedLevel * bestLevel / 20;
														}
													}
												} else {
													animating2 = true;
												}
											}
										}

										prevMoveDir = moveDir;
									}
									break;
								}
								case 1 : {
									int offset;
									if (!flipped && !special) {
										for (int row = 0; row < 4; ++row) {
											cellY[row] += cellX[row];
											// cellY wraps within 0 to 5120, five columns of 1024,
											// so cellY >> 10 is always a column 0 to 4. A value
											// landing exactly on 0 is moved to 5120.
											if (cellY[row] >= 5120) {
												cellY[row] -= 5120;
											}

											if (cellY[row] <= 0) {
												cellY[row] += 5120;
											}
										}

										if (cursorCol < 0) {
											cursorCol += 4;
										}

										if (cursorCol > 4) {
											cursorCol -= 5;
										}

										int flagValue;
										int dX = getDeltaX(flagValue = getFlags(false));
										int dY = getDeltaY(flagValue);
										if (!bossActive && (dX != 0 || dY != 0)) {
											lastDx = dX != 0 ? dX : lastDx;
											blinkTimer = dY != 0 && (dY > 0 || chestCount > 0) ? dY : blinkTimer;
											enemyCount = cursorCol;
											itemCount = chestCount;
											int newRow = chestCount + dY;
											if (dY != 0 && newRow < 4 && newRow >= 0) {
												int oldCol = cursorCol;
												int oldRow = chestCount;
												// The difference of the two row positions is in
												// 1/1024 column units. Adding 512 before the shift
												// by 10 rounds to the nearest column, so switching
												// rows keeps the cursor over the closest cell.
												int delta = wrapDelta(oldCol, oldRow) + 512 - wrapDelta(oldCol, oldRow + dY);
												int shifted;
												if ((cursorCol = (byte) (shifted = cursorCol + (delta >> 10))) < 0) {
													cursorCol += 5;
												}

												if (cursorCol > 4) {
													cursorCol -= 5;
												}

												chestCount += dY;
												bossActive = true;
												bossPhase = 0;
												int moved;
												if ((moved = computeOffset(oldCol, oldRow) - computeOffset(cursorCol, chestCount)) < 0) {
													lastDx = 1;
												} else if (moved > 0) {
													lastDx = -1;
												}
											}

											if (dX != 0) {
												int nextPos = wrapPosition(cursorCol + dX, chestCount, true);
												int curPos = wrapPosition(cursorCol, chestCount, false);
												if (dX < 0 && nextPos < curPos || dX > 0 && nextPos > curPos) {
													if ((cursorCol = (byte) ((cursorCol + dX) % 5)) < 0) {
														cursorCol = 4;
													}

													bossActive = true;
													bossPhase = 0;
												}
											}
										}

										// A row or column move runs for 8 ticks. Input, falling
										// and goal checks wait until bossPhase reaches 8.
										if (bossActive && bossPhase < 8 && ++bossPhase == 8) {
											enemyCount = cursorCol;
											itemCount = chestCount;
											bossActive = false;
											if (chestCount == 0) {
												blinkTimer = 1;
											}
										}

										int pos = wrapPosition(cursorCol, chestCount, false);
										// Cell lookup index is row * 5 plus the cursor column
										// shifted by that row's scroll (cellY >> 10, 0 to 4),
										// wrapped into five columns. A null cellFlags counts as
										// standing on a cell.
										int onCell = cellFlags != null
												&& cellFlags[(pos
														+ (cellY[chestCount] >> 10)) % 5
														+ chestCount * 5] == 0 ? 0 : 1;
										// Outside horizontal offsets 9 to 138 the cursor is off
										// the board, whatever the cell holds.
										if ((offset = computeOffset(cursorCol, chestCount)) < 9 || offset > 138) {
											onCell = 0;
										}

										if (onCell == 0 && !invulnerable && !bossActive) {
											flipped = true;
											bonusTimer2 = tickCount;
											setStatus(getString(23));
										}

										// The goal also counts when the cursor stepped over it
										// between ticks, coming from the column on the far side.
										if (!bossActive && !animating2 && (pos == anchorX || pos == anchorX + 1 && prevAnchorX == anchorX - 1
												|| pos == anchorX - 1 && prevAnchorX == anchorX + 1)
												&& chestCount == activeRow) {
											if (!isSpecialCurrent()) {
												int gx = computeCursorX();
												int gy = computeCursorY();
												if (mode2 != 0 && !isOver) {
													++killCount;
												} else {
													int lvl;
													int score = (lvl = isOver ? colorIndex : difficulty) == 0 ? 60
															: lvl == 1 ? 125 : 165;
													killCount += score;
													TimedEvent.scheduleType4(gx, gy, gy - 72, score);
												}

												int ix = gx;
												int iy = gy;
												TimedEvent.scheduleType9(gx << 12, gy << 12);
											}

											filter(true);
										} else if (animating2 && tickCount - colCount > bestLevel) {
											animating2 = false;
											colCount = tickCount;
										}

										if (!bossActive) {
											prevAnchorX = pos;
										}
									}
									break;
								}
								case 2 : {
									boolean flag = special;
									if (!boldText) {
										boldText = true;
										ammoLeft--;
									}

									if (!flag) {
										for (int beam = 1; beam >= 0; --beam) {
											if (barLength[beam] > 0) {
												if (beam == beamTarget && tickCount - hitTime < 10) {
													AppTHQplay.barY[beam] = 238
															- sin((tickCount - hitTime << 7) / 10, 44);
												} else if (barDir[beam] < 0) {
													// Velocity gains less as it nears 16384, so it eases
													// toward a top speed. barX bounces between 290816
													// and 430080, pixels 71 and 105.
													beamVelocity += 4096 * (16384 - abs(beamVelocity)) / 16384 * alignment;
													AppTHQplay.barX[beam] += beamVelocity;
													if (AppTHQplay.barX[beam] > 430080) {
														beamVelocity = 0;
														alignment = -1;
													} else if (AppTHQplay.barX[beam] < 290816) {
														beamVelocity = 0;
														alignment = 1;
													}

													AppTHQplay.barX[beam] = clamp(AppTHQplay.barX[beam], 290816, 430080);
													activeCount = AppTHQplay.barX[beam];
													computeSlot(beam);
												} else {
													int flightTicks = tickCount - barDir[beam];
													int beamYPix;
													long packedB;
													long l = packedB = packLong(AppTHQplay.barX[beam],
															(beamYPix = AppTHQplay.barY[beam]) << 12);
													int beamAngle = 256 - beamAngles[beam];
													int speed = 81920;
													long moved = addPacked(l, packLong(cos(beamAngle, speed), -sin(beamAngle, speed)));
													int[] barXs = AppTHQplay.barX;
													long l1 = moved;
													barXs[beam] = (int) (moved >> 32);
													int[] barYs = AppTHQplay.barY;
													long l2 = moved;
													int loPart;
													barYs[beam] = (loPart = (int) moved) >> 12;
													int step = (flightTicks << 7) / 10;
													barLength[beam] = (byte) max(0, 33 - sin(step, 46));
													if (barFlag[beam] == 0 && AppTHQplay.barY[beam] <= 103) {
														barLength[beam] = 0;
													}

													if (barLength[beam] <= max(0, -13)) {
														barLength[beam] = 0;
													}
												}
											}
										}
									}

									TimedEvent.setSeed(555);

									for (int enemy = 8; enemy >= 0; --enemy) {
										if (slotStart[enemy] >= 0) {
											int age;
											// Enemy life stages: state 1 after delay + 5 ticks,
											// state 2 after delay + lifetime + 10. The slot is
											// removed after delay + lifetime + 15.
											if ((age = tickCount - slotStart[enemy]) - enemyDelays[enemy] - 10 > enemyLifetimes[enemy]) {
												dataB[enemy] = 2;
											} else if (age - 5 > enemyDelays[enemy]) {
												dataB[enemy] = 1;
											}

											// Columns are 33 pixels apart: column 1 is x 39 and
											// column 3 is x 105.
											spriteX[enemy] = 23 + (33 * (dataC[enemy] - 1) + 16);
											if (isInWindow(enemy)) {
												enemyY[enemy] = (dataB[enemy] > 0 ? 121 : 149) - dataD[enemy];
											}
										}
									}

									boolean canFire = tickCount - hitTime > 10;
									if (animating2) {
										int none = 1;

										for (int enemy = 8; enemy >= 0; --enemy) {
											if (slotStart[enemy] >= 0) {
												none = 0;
											}
										}

										if (none != 0) {
											animating2 = false;
											bestLevel = frameMasks[0][0];
											setStatus(getString(128));
											boldText = false;
											colCount = tickCount;
										}
									}

									for (int beam = 1; beam >= 0; --beam) {
										if (barLength[beam] > 0) {
											for (int enemy = 8; enemy >= 0; --enemy) {
												if (barDir[beam] > 0) {
													int segment;
													int halfSegment;
													int radius = halfSegment = (segment = barLength[beam] / 3) >> 1;
													if (isInWindow(enemy)) {
														int beamY = AppTHQplay.barY[beam];
														boolean hit = false;
														int beamXRaw;
														int startX = ((beamXRaw = AppTHQplay.barX[beam]) >> 12)
																- (barLength[beam] >> 1) + halfSegment;

														// The beam is tested at three points along its
														// length, each reaching halfSegment. After one point
														// hits, the rest are skipped.
														for (int part = 2; part >= 0; --part) {
															int pointX = startX + segment * (2 - part);
															int hitValue;
															if (hit) {
																hitValue = 1;
															} else {
																int ex = spriteX[enemy];
																int ey = enemyY[enemy];
																byte enemySize = dataD[enemy];
																byte beamFlagValue = barFlag[beam];
																byte enemyState = dataB[enemy];
																byte flagCopy = beamFlagValue;
																byte sizeCopy = enemySize;
																int eyCopy = ey;
																int exCopy = ex;
																int radiusCopy = radius;
																int beamYCopy = beamY;
																int pointXCopy = pointX;
																int halfSize = sizeCopy >> 1;
																// An enemy still inside the lower band at row 149
																// counts as state 0, so only beams of flag 0 reach
																// it.
																if (enemyState > 0 && eyCopy < halfSize + 149
																		&& eyCopy > 149 - halfSize) {
																	enemyState = 0;
																}

																if (flagCopy == enemyState) {
																	int dxPix;
																	int dxFixed = (dxPix = pointXCopy - exCopy) << 12;
																	int dyPix;
																	int dyFixed = (dyPix = beamYCopy - eyCopy) << 12;
																	int reachPix;
																	int reachFixed = (reachPix = radiusCopy + sizeCopy) << 12;
																	int distSq;
																	// Shifting the squared distance left by 12 before
																	// the root puts the result back on the same 12-bit
																	// fixed-point scale as reachFixed, so a hit is
																	// simply root <= reachFixed.
																	long remainder = (long) (distSq = mulFixed(dxFixed, dxFixed)
																			+ mulFixed(dyFixed, dyFixed))
																			<< 12;
																	// The loop starts at bit 2^42, an even power, so
																	// remainders below 2^44 are rooted; each pass shifts
																	// root right once and bit right twice.
																	long root = 0L;

																	// integer square root of the fixed-point distance
																	for (long bit = 4398046511104L; bit != 0L; bit >>= 2) {
																		long trial = root + bit;
																		root >>= 1;
																		if (trial <= remainder) {
																			remainder -= trial;
																			root += bit;
																		}
																	}

																	int dist;
																	if ((dist = (int) root) <= reachFixed) {
																		hitValue = 1;
																	} else {
																		hitValue = 0;
																	}
																} else {
																	hitValue = 0;
																}
															}

															hit = hitValue != 0;
														}

														if (hit) {
															int hx;
															int hy;
															TimedEvent.scheduleType3(
																	(hx = spriteX[enemy]) << 12,
																	(hy = enemyY[enemy]) << 12,
																	10,
																	AppTHQplay.dataA[enemy] % Palette.enemyColors.length,
																	0);
															// With rank above 3 only enemies matching bonusCost
															// may be hit; others fail the run unless
															// invulnerable.
															if (AppTHQplay.playerRank > 3
																	&& (!invulnerable || animating2)
																	&& AppTHQplay.dataA[enemy] != bonusCost) {
																failed = true;
																setStatus(getString(23));
															}

															if (!failed && !isSpecialCurrent()) {
																if (mode2 != 0 && !isOver) {
																	++killCount;
																} else {
																	int lvl = isOver ? colorIndex : difficulty;
																	int score = flagBytes[enemy]
																			* (lvl == 0 ? 20 : lvl == 1 ? 30 : 40);
																	killCount += score;
																	int ty1 = dataB[enemy] == 0 ? 149 : 93;
																	int ty2 = dataB[enemy] == 0 ? 93 : 37;
																	TimedEvent.scheduleType4(
																			23 + (33 * (dataC[enemy] - 1) + 16),
																			ty1,
																			ty2 + 24,
																			score);
																}
															}

															resetSlot(enemy);
														}
													}
												} else if (!flag && (hasUpgradeA(false) || hasUpgradeB(false)) && canFire) {
													barFlag[beam] = (byte) (hasUpgradeA(false) ? 0 : 1);
													computeSlot(beam);
													allocSlot();
													hitTime = tickCount;
													barDir[beam] = tickCount;
													resetKeys();
													seed = 0L;
												}
											}
										}
									}

									if (tickCount - colCount > bestLevel && !animating2) {
										spawnSlot();
									}

									for (int enemy = 8; enemy >= 0; --enemy) {
										if (slotStart[enemy] >= 0
												&& tickCount - slotStart[enemy] > enemyDelays[enemy] + enemyLifetimes[enemy] + 15) {
											int expired = enemy;
											// With rank above 3, enemies not matching bonusCost
											// may leave freely. Others failing to be hit end the
											// run unless invulnerable.
											if (AppTHQplay.playerRank > 3 && AppTHQplay.dataA[expired] != bonusCost) {
												resetSlot(expired);
											} else {
												resetSlot(expired);
												if (!invulnerable) {
													failed = true;
													setStatus(getString(23));
												}
											}
										}
									}
									break;
								}
								case 3 : {
									boolean flag = special;
									if (special) {
										bobOff();
										decayOffset();
										break;
									}

									int flagV;
									int dd;
									spinDir = dd = getDeltaX(flagV = getFlags(false));
									int swingSide;
									if (brightness > 0 && angle <= 0) {
										swingSide = 1;
									} else if (brightness < 0 && angle >= 0) {
										swingSide = 1;
									} else {
										int current = brightness;
										swingSide = -1;
									}

									int side = swingSide;
									int holding = swingSide == spinDir && !flipped2 ? 1 : 0;
									if (aiEnabled) {
										int phaseTicks = tickCount - lastTick;
										decayOffset();
										brightness = lastDirection + sin((phaseTicks << 7) / fastDur, baseOff);
										if (phaseTicks >= fastDur - 1) {
											// Near the end of a phase the frame is 2 or 8 by side.
											// Mid phase it is 12 or 13.
											frameStart2 = brightness > 0 ? 2 : 8;
										} else if (phaseTicks < 4) {
											bobOff();
										} else {
											frameStart2 = brightness > 0 ? 12 : 13;
										}

										if (drift > 0) {
											drift = max(0, drift - 4096);
										} else {
											drift = min(0, drift + 4096);
										}
									} else {
										brightness = lastDirection > 0 ? -40 : 40;
										if ((lastTick2 += tickStep) >= tickLim) {
											if (angularVelocity > 0 && angle == 10) {
												angularVelocity = -7;
												bgIndex = 0;
												int rank = AppTHQplay.playerRank;
												if (!isSpecialCurrent()) {
													++fireCooldown;
												}

												if (!failed && rank != 2 && rank != 3 && !isSpecialCurrent()) {
													int lvl;
													int score = (lvl = isOver ? colorIndex : difficulty) == 0 ? 20 : lvl == 1 ? 40 : 50;
													killCount += score;
													int showScore = 1;
													if (mode2 != 0 && !isOver) {
														// In a challenge game the score is capped at
														// costLimit. Below rank 2 the counter tracks
														// completed swings instead, and no score popup is
														// shown.
														killCount = min(costLimit, killCount);
														if (AppTHQplay.playerRank < 2) {
															killCount = fireCooldown;
															showScore = 0;
														}
													}

													if (showScore != 0) {
														TimedEvent.scheduleType4(88, 79, 58, score);
													}
												}

												if (spinDir == lastSwing && lastSwing != 0) {
													flipped2 = true;
												}
											} else if (angularVelocity < 0 && angle == -25) {
												angularVelocity = 7;
											}

											lastTick2 -= tickLim;
											// angle swings between -25 and 10 in steps of 7, and
											// the clamp makes it land exactly on the turn points
											// tested above.
											angle = clamp(angle += angularVelocity, -25, 10);
										}

										// stepSize is 52 divided by tickLim / tickStep. With
										// tickLim 2 and tickStep 1 the ratio is 2.0, giving 26 per
										// tick.
										int stepSize = divFixed(212992, divFixed(tickLim << 12, tickStep << 12)) >> 12;
										int newPhase = swingPhase -= stepSize;
										int phaseCopy = newPhase;
										// Masking keeps swingPhase within 0 to 511 after the
										// subtraction.
										swingPhase &= 511;
										frameIndex = (tickLim == 1 && tickStep == 1 ? baseSpeed : baseSpeed2)
												+ (stepSize >> (angle >= 0 ? 2 : 3) << 6);
										if (spinDir != 0) {
											int frame = brightness > 0 ? frameStart2 : frameStart2 - 6;
											if (spinDir > 0 && brightness > 0 || spinDir < 0 && brightness < 0) {
												int next = frame + 1;
												// Frames 0 to 5 are used for positive brightness and
												// 6 to 11 for negative; each step moves one frame
												// and stops at the ends.
												frameStart2 = 5 < next ? 5 : next;
											} else {
												int next = frame - 1;
												frameStart2 = 0 > next ? 0 : next;
											}

											if (brightness < 0) {
												int next = frameStart2 + 6;
												frameStart2 = 11 < next ? 11 : next;
											}
										} else {
											bobOff();
										}
									}

									if (!aiEnabled && holding == 0) {
										if (flipped2) {
											frameIndex = swingSpeed * (brightness > 0 ? -spinDir : spinDir);
										}

										if (side > 0) {
											// The added amount shrinks as bgIndex nears 20480 in
											// either direction, so it approaches that limit
											// without passing it.
											bgIndex += frameIndex * (20480 - abs(bgIndex)) / 20480;
										} else {
											bgIndex -= frameIndex * (20480 - abs(bgIndex)) / 20480;
										}

										drift += bgIndex;
									}

									int tilt = brightness > 0 ? 256 - angle : 256 + angle;
									// While invulnerable, failed or under the cheat of string 24,
									// the cursor position stays where it was.
									if (!invulnerable && !failed && (activeCheat == null || !activeCheat.equals(getString(24)))) {
										cursorPixelY = cos(tilt, drift);
										cursorPixelX = -sin(tilt, drift);
									}

									int sy;
									// The cursor fails once it is more than 16 pixels out on the
									// leaning side, or 18 on the other.
									if (abs((sy = cursorPixelY) >> 12) > (cursorPixelY > 0 && brightness > 0
											|| brightness < 0 && cursorPixelY < 0 ? 16 : 18)) {
										if (!failed) {
											spawnDelay = tickCount;
										}

										failed = true;
										setStatus(getString(23));
									}

									// A new phase starts after fastDur ticks. The argument is true
									// in the AI, countdown or easy cases, and otherwise about 89
									// times in 100.
									if (tickCount - lastTick > fastDur) {
										nextPhase(animating2 || aiEnabled || countdown < 0
												|| !isOver && difficulty == 0 && (mode2 == 0 && damageTaken < 3 || mode2 != 0)
												|| randomMod(100) > 10);
									}

									if (lastSwing != spinDir) {
										flipped2 = false;
									}

									lastSwing = spinDir;
									break;
								}
								default :
									break;
							}
						} else {
							setStatus(getString(128));
						}
					}

					int rank = playerRank;
					if (activeCheat == null || !activeCheat.equals(getString(24))) {
						int ticks;
						int scaled;
						// 227555 is about 55.56 in 12-bit fixed point, so the deduction grows by
						// roughly 55.5 budget units per tick. At tickCount 18 it is 18 * 227555 >>
						// 12 = 999, so a budget of costLimit * 1000 runs out after about 18 *
						// costLimit ticks.
						if (budget - ((scaled = mulFixed((ticks = tickCount) << 12, 227555)) >> 12) <= 0 && !special
								&& (rank == 2 || rank == 3 || isLastStage(rank))) {
							if (isLastStage(rank) && killCount < costLimit) {
								setStatus(getString(23));
								// On the last stage the clock ran out before killCount reached
								// costLimit, so status 23 is shown and the win status below is
								// skipped.
								break;
							}

							levelWon = true;
						} else if (rank < 0 || killCount < costLimit || rank >= 2 && rank <= 3) {
							return;
						}

						setStatus(getString(24));
					}
				}

				return;
			}
			case 43 :
				initLabels();
				return;
			case 44 :
				hintTimer = baseTime;
				return;
			case 45 : {
				AppTHQplay app = instance;
				resetScores();
				return;
			}
			case 46 : {
				AppTHQplay app = instance;
				updateBest();
				return;
			}
			case 47 : {
				AppTHQplay app = instance;
				switchLanguage(highlightIndex);
				return;
			}
			case 48 : {
				AppTHQplay app = instance;
				int dY2;
				if ((dY2 = getDeltaY(getInputFlags())) != 0) {
					setLanguage(highlightIndex + dY2);
					resetKeys();
					seed = 0L;
					requestRender(true);
				}

				return;
			}
			case 49 : {
				MIDlet midlet = instance;
				if (!demoMode) {
					return;
				}

				try {
					String appProperty;
					// This only runs in demo mode. A missing property does nothing, and a failed
					// platform request is ignored.
					if ((appProperty = midlet.getAppProperty("VF-Live-URL")) != null) {
						midlet.platformRequest(appProperty);
					}
				} catch (Exception ex) {
				}

				return;
			}
			case 50 : {
				String appProperty;
				cheatsEnabled = (appProperty = ((MIDlet) instance).getAppProperty("Enable-Cheats")) != null
						&& "TRUE".equals(appProperty.trim());
				String appProperty1;
				demoMode = (appProperty1 = ((MIDlet) instance).getAppProperty("Demo-Mode")) != null
						&& "TRUE".equals(appProperty1.trim());
				readGameLinkProperties();
				TimedEvent.init();
				readResource("/gameconstants");
				int offset = 0;
				// The reads must follow the resource layout byte for byte: skip 12, three start
				// ints, skip 24, then 2, 3, 3, 3, 3, 3 and 5 ints, skip 20, three enemy colours,
				// then skips of 12, 48, 44 and 3. The map bytes start at offset 275.
				offset += 12;
				Palette.startValues = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.startValues[n] = readInt(data, offset);
					offset += 4;
				}

				offset += 24;
				Palette.pairValues = new int[2];

				for (int n = 0; n < 2; ++n) {
					Palette.pairValues[n] = readInt(data, offset);
					offset += 4;
				}

				Palette.speedValues = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.speedValues[n] = readInt(data, offset);
					offset += 4;
				}

				Palette.delayValues = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.delayValues[n] = readInt(data, offset);
					offset += 4;
				}

				Palette.rangeValues = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.rangeValues[n] = readInt(data, offset);
					offset += 4;
				}

				Palette.stepValues = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.stepValues[n] = readInt(data, offset);
					offset += 4;
				}

				Palette.bonusValues = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.bonusValues[n] = readInt(data, offset);
					offset += 4;
				}

				Palette.boxColors = new int[5];

				for (int n = 0; n < 5; ++n) {
					Palette.boxColors[n] = readInt(data, offset);
					offset += 4;
				}

				offset += 20;
				Palette.enemyColors = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.enemyColors[n] = readInt(data, offset);
					offset += 4;
				}

				offset += 12;
				offset += 48;
				(Palette.gradientColors = new int[1][2])[0][0] = 16757364;
				Palette.gradientColors[0][1] = 14122550;
				offset += 44;
				offset += 3;

				// mapRows must already hold four rows of at least four bytes; this copies 16
				// bytes, offsets 275 to 290, row by row.
				for (int row = 0; row < 4; ++row) {
					for (int col = 0; col < 4; ++col) {
						byte[] bs = mapRows[row];
						byte[] b6 = data;
						int pos = offset;
						byte[] bs1 = b6;
						bs[col] = b6[pos];
						++offset;
					}
				}

				return;
			}
			case 51 : {
				int count = 0;
				int stageFlags = 16777225;
				if (loadStageData(16777225, count, false)) {
					System.gc();
				}

				return;
			}
			case 52 : {
				int count = 10;
				int stageFlags = 16777219;
				loadStageData(16777219, count, false);
				return;
			}
			case 53 : {
				int count = 0;
				int stageFlags = 16777219;
				loadStageData(16777219, count, false);
				return;
			}
			case 54 : {
				int stageFlags = 16777221;
				int count = 0;
				int flagsCopy = 16777221;
				loadStageData(16777221, count, false);
				return;
			}
			case 55 : {
				int baseFlags;
				int stageFlags;
				// Shift binds looser than addition, so 1 << 7 + mode sets bit 7 + mode and 1 << 11
				// + mode sets bit 11 + mode. Mode 2 sets bits 9 and 13, then bit 22 or 23 by
				// isOver.
				loadStageData(stageFlags = (baseFlags = 0x1000001 | 1 << 7 + mode | 1 << 11 + mode) | (isOver ? 4194304 : 8388608), 32, true);
				return;
			}
			case 56 : {
				int baseFlags = 0x1000001 | 1 << 7 + mode | 0x200000;
				int count = 266;
				if (boughtUpgrade) {
					count = 1290;
				}

				int stageFlags = baseFlags | 0x40;
				int flagsCopy = stageFlags;
				int countCopy = count;
				int flagsCopy2 = stageFlags;
				loadStageData(stageFlags, countCopy, false);
				return;
			}
			case 57 : {
				int stageFlags = currentStage;
				int count = 266;
				int flagsCopy = stageFlags;
				loadStageData(stageFlags, count, false);
				return;
			}
			case 58 : {
				int stageFlags = currentStage;
				int count = 11;
				int flagsCopy = stageFlags;
				loadStageData(stageFlags, count, false);
				return;
			}
			case 59 : {
				int stageFlags = 16777221;
				int count = 16;
				int flagsCopy = 16777221;
				loadStageData(16777221, count, false);
				return;
			}
			case 60 : {
				int count = 11;
				int stageFlags = 16777219;
				loadStageData(16777219, count, false);
				return;
			}
			case 61 : {
				int baseFlags = 0x1000001 | 1 << 7 + mode | 0x200000;
				if (isOver) {
					baseFlags |= 0x8000;
				}

				int stageFlags = baseFlags | 0x40;
				int flagsCopy = stageFlags;
				int count = 256;
				int flagsCopy2 = stageFlags;
				loadStageData(stageFlags, count, false);
				return;
			}
			case 62 :
				resetMessageState();
				return;
			case 63 : {
				AppTHQplay app = instance;
				if (isOver) {
					labels = null;
				}

				resetMessageState();
				int labelId;
				// Mode 2 has no label of its own and stores 15; the other modes store 13, 14 or
				// 16.
				int labelCopy = labelId = mode == 0 ? 13 : mode == 1 ? 14 : mode == 2 ? -1 : 16;
				int one = 1;
				int chosen = labelCopy;
				int isSecond;
				if ((isSecond = mode == 2 ? 1 : 0) != 0) {
					counterValues[0] = 15;
					break;
				}

				counterValues[0] = chosen;
				return;
			}
			case 64 : {
				AppTHQplay app = instance;
				resetMessageState();
				return;
			}
			case 65 : {
				AppTHQplay app = instance;
				resetMessageState();
				return;
			}
			case 66 :
				pixelX = 0;
				mode = 0;
				endPending = true;
				return;
			case 67 :
				mode = 0;
				return;
			case 68 : {
				AppTHQplay app = instance;
				TimedEvent.advance(clock.getElapsed());
				return;
			}
			case 69 :
				TimedEvent.advance(clock.getElapsed());
				return;
			case 70 :
				goldCount = 0;

				for (int row = 0; row < 4; ++row) {
					for (int col = 0; col < 5; ++col) {
						cellStates[row][col] = 0;
					}
				}

				canContinue = false;
				return;
			case 71 :
				++difficulty;
				// canBuy is true only the first time a tier is reached below 3. colorBuffer2 is
				// capped at index 2, so tiers 2 and above share one entry.
				canBuy = colorBuffer2[min(2, difficulty)] == 0 && difficulty < 3;
				colorBuffer2[min(2, difficulty)] = 1;
				return;
			case 72 : {
				int scoreVal = getScore();
				if (!isOver) {
					bitset = goldCount + scoreVal;
					// Counting up adds listOffset per tick, at least 1. A score of 45 adds 2 per
					// tick.
					listOffset = max(1, scoreVal / 20);
					int selectedIndex;
					boolean ok;
					if ((selectedIndex = findSelectedIndex()) >= 0) {
						// Choices 2 and 3 unlock only on a won level; the others need killCount of
						// at least costLimit.
						if (selectedIndex == 2 || selectedIndex == 3) {
							ok = levelWon;
						} else if (killCount >= costLimit) {
							ok = true;
						} else {
							ok = false;
						}
					} else {
						ok = false;
					}

					boughtUpgrade = ok;
					if (ok) {
						cellStates[mode][findSelected()] = 2;
						break;
					}
				} else {
					// After isOver the score goes to the counter of the current bonus level, so
					// getBonusLevel must return 1 to 6 to fit counters.
					int slot = getBonusLevel() - 1;
					counters[slot] += scoreVal;
				}

				return;
			}
			case 73 : {
				mode2 = (byte) (findSelected() + 1);
				int selectedIndex = findSelectedIndex();
				// Each table row holds three values, one per difficulty, so index = selectedIndex
				// * 3 + difficulty. budget is taken from the value before any split below.
				budget = (costLimit = readTableValue(8, mode, 0 + selectedIndex * 3 + difficulty)) * 1000;
				if (selectedIndex > 3) {
					// Past index 3 the value packs two numbers: 12005 gives bonusCost 5 and
					// costLimit 12, with budget 12005000, or 5000 in mode 1.
					bonusCost = costLimit % 1000;
					costLimit /= 1000;
					if (mode == 1) {
						budget = bonusCost * 1000;
					}
				}

				return;
			}
			case 74 :
				bitset = goldCount - findFreeSlot();
				cellStates[mode][findEmptySlot()] = 1;
				return;
			case 75 :
				goldCount = bitset;
				return;
			case 76 :
				goldCount = bitset;
				return;
			case 77 :
				return;
			case 78 :
				mode2 = 0;
				return;
			case 79 : {
				AppTHQplay app = instance;
				TimedEvent.advance(clock.getElapsed());
				goldCount -= 50;
				// goldCount stops at bitset, and bonus 77 is set on the tick it gets there.
				if ((goldCount = max(bitset, goldCount)) <= bitset) {
					int next = 77;
					bonus = 77;
				}

				return;
			}
			case 80 : {
				AppTHQplay app = instance;
				TimedEvent.advance(clock.getElapsed());
				goldCount += listOffset;
				if ((goldCount = min(bitset, goldCount)) >= bitset) {
					int next = 77;
					bonus = 77;
				}

				return;
			}
			case 81 : {
				AppTHQplay app = instance;
				int col = 0;

				int firstFree;
				while (true) {
					if (col >= 5) {
						firstFree = -1;
						break;
					}

					if (cellStates[mode][col] != 2) {
						firstFree = col;
						break;
					}

					++col;
				}

				int markerY = 45;
				int markerX;
				// firstFree is -1 when all five cells are bought, which places the marker at x 48.
				TimedEvent.scheduleType3((markerX = 68 + 10 * (firstFree - 1)) << 12, 45 << 12, 10, 0, -1);
				return;
			}
			case 82 : {
				AppTHQplay app = instance;
				TimedEvent.advance(clock.getElapsed());
				if (getDeltaX(getFlags(false)) < 0) {
					int next = 76;
					bonus = 76;
				}

				return;
			}
			case 83 : {
				AppTHQplay app = instance;
				TimedEvent.advance(clock.getElapsed());
				if (getDeltaX(getFlags(false)) > 0) {
					int next = 76;
					bonus = 76;
				}

				return;
			}
			case 84 :
				isOver2 = true;
				isOver = false;
				mode = 0;
				if (!canPause || canSkip) {
					canPause = true;
					setColorScheme((byte) 0);
					endPending = false;
					drawScreen(true, false);
				}

				counters = null;
				counterTotals = null;
				labels = null;
				System.gc();

				try {
					// The short pause follows the reference drops and collection, before the first
					// tile is checked. An interrupt is ignored.
					Thread.sleep(300L);
				} catch (Exception ex) {
				}

				checkFirstTile();
				canPause = true;
				return;
			case 85 :
				isOver = true;
				bonusBase = 0;
				altCount = 0;
				return;
			case 86 :
				checkFirstTile();
				return;
			case 87 :
				setColorScheme((byte) difficulty);
				return;
			case 88 :
				canPause = false;
				return;
			case 89 : {
				AppTHQplay app = instance;
				saveScore();
				if (tickCount2 != 0) {
					requestRender(true);
				}

				return;
			}
			case 90 : {
				boolean allOff;
				// The channel gets true only when all three flags are off.
				setChannelEnabled(allOff = (!flags[1] && !flags[2] && !flags[0] ? 0 : 1) == 0, 1);
				requestRender(false);
				return;
			}
			case 91 : {
				canContinue = false;
				int stageFlags = currentStage;
				int count = 64;
				int flagsCopy = stageFlags;
				if (loadStageData(stageFlags, count, false)) {
					checkFirstTile();
				}

				return;
			}
			case 92 : {
				int stageFlags = currentStage;
				int count = 2;
				int flagsCopy = stageFlags;
				loadStageData(stageFlags, count, false);
				return;
			}
			case 93 :
				saveScore();
				return;
			case 94 : {
				AppTHQplay app = instance;
				saveScore();
				return;
			}
			case 95 :
				pickIndex();
				return;
			case 96 :
				images2 = null;
				return;
			case 97 :
				counters = new int[6];
				counterTotals = new int[6];
				initLabels();

				for (int n = 0; n < 6; ++n) {
					counters[n] = 0;
					counterTotals[n] = 0;
				}

				setColorScheme((byte) colorIndex);
				drawTitleScreen(false);
				return;
			case 98 : {
				int baseFlags;
				int stageFlags = (baseFlags = 0x1000001 | (1 << 7 + mode | 0x8000) | 0x200000) | 0x40;
				int flagsCopy = stageFlags;
				int count = 258;
				int flagsCopy2 = stageFlags;
				loadStageData(stageFlags, count, false);
				break;
			}
			default :
				break;
		}
	}
}
