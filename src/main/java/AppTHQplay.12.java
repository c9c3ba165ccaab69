import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that runs its own loop (Runnable) and keeps all game state in static fields shared by the
 * drawing helpers.
 */
public class AppTHQplay extends MIDlet implements Runnable {

    static int frameDelay = 60;
    private static Display display;
    private static Object lock = new Object();
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int viewportX;
    private static int viewportY;
    private static int[] slotData = new int[72];
    private static int checkMask;
    private static final int[] colorBuffer = new int[16];
    private static int cursorX;
    private static int cursorY;
    private static short[][] shortData;
    private static long tickStamp;
    private static int difficulty;
    private static int mode;
    private static int overPhase;
    private static int playPhase;
    private static int current;
    private static boolean hasFocus;
    private static boolean confirmed;
    private static boolean footerDrawn;

    private static StringBuffer textBuffer;
    private static byte[] textBytes;
    private static int goldCount;
    private static Image backBuffer;
    private static int killCount;
    private static int indicatorFrame;
    private static byte[] auxBytes;

    // Enemy/wave data
    private static byte[][] mapRows;
    /**
     * The per-slot enemy arrays are walked with indices 8 down to 0 in drawMenu, so each needs at
     * least 9 entries.
     */
    private static byte[] dataA;
    private static int[] spriteX;
    private static int[] enemyY;
    private static int[] slotStart;
    private static int[] enemyDelays;
    private static int[] enemyLifetimes;
    private static byte[] dataB;
    private static byte[] dataD;

    /**
     * The bar arrays are walked with indices 1 and 0, so two bars at most; barX is 12-bit fixed
     * point while barY is in pixels.
     */
    private static int[] barX;
    private static int[] barY;
    private static int[] barDir;
    private static byte[] barLength;
    private static byte[] barFlag;
    private static int lastBonusTime;
    private static int trailRadius;
    private static int prevTrailCount;
    private static int trailCount;
    private static int trailStep;
    private static boolean isBonus;
    private static int selectedColumn;
    private static int pickedColumn;
    private static int indicatorY;
    private static int stageStartTick;
    /**
     * The box arrays are walked with indices 6 down to 0, so each needs at least 7 entries.
     */
    private static int[] boxX;
    private static int[] boxY;
    private static byte[] boxSize;
    private static byte[] boxColorIdx;
    private static boolean[] boxFlipped;
    private static String[] stringTable;
    private static int hintCount;
    private static int tickCount;
    private static boolean isOver;
    private static boolean canPause;
    private static boolean canRetry;
    private static int[] answerA;
    private static int[] answerB;
    private static int costLimit;
    private static int budget;
    private static byte mode2;

    // Draws a rising, shrinking set of ellipses followed by a ring of particles.
    static void drawBurst(TimedEvent la) {
        Graphics g = screenGraphics;
        int counter = la.getCounter();
        // The ellipses only show while counter is under 1300; after that only the particles are
        // drawn.
        if (counter < 1300) {
            // The three angles advance in the ratio 1 : 4/3 : 2; at counter 650 they are 128, 170
            // and 256.
            int scaled = counter << 7;
            int angle1 = scaled / 650;
            int angle2 = scaled / 487;
            int angle3 = scaled / 325;
            int width = la.param3 + 10;
            int bounce1 = sin(angle1, 3 * screenHeight / 11);
            int bounce2 = sin(angle2, screenHeight / 5);
            int bounce3 = sin(angle3, screenHeight >> 2);
            // Clipping at param2 hides the bottom 12 pixels of each ellipse, whose lower edge sits
            // at param2 + 12.
            setClipRect(g, 0, 0, screenWidth, la.param2);
            g.setColor(0xa7ebf7);
            // Each later ellipse is lighter and loses more of its width (a fifth, a half, three
            // quarters of the swing), so it is painted narrower on top.
            int width1 = width - sin(angle1, width / 5);
            fillCircleAt(g, la.param1 - (width1 >> 1), la.param2 + 12 - bounce1, width1, bounce1, 0, 360);
            g.setColor(0xcfeff5);
            int width2 = width - sin(angle1, width >> 1);
            fillCircleAt(g, la.param1 - (width2 >> 1), la.param2 + 12 - bounce2, width2, bounce2, 0, 360);
            g.setColor(0xffffff);
            int width3 = width - sin(angle1, width * 3 >> 2);
            fillCircleAt(g, la.param1 - (width3 >> 1), la.param2 + 12 - bounce3, width3, bounce3, 0, 360);
            // Restore the full-screen clip so that later drawing is not cut at param2.
            setClipRect(g, 0, 0, screenWidth, screenHeight);
        }
        int interp = la.getVolume() << 1;
        for (int primary = 4; primary >= 0; primary--) {
            for (int sub = 9; sub >= 0; sub--) {
                // Particle size falls from 4..6 at interp 0 to 2..3 at interp 512 and to 1 at
                // interp 1024.
                int size = 1 + ((3 + TimedEvent.nextRandom(3)) * (1024 - interp) >> 10);
                int velocity = 128 + TimedEvent.nextRandom(256);
                int period = 0x40000 + TimedEvent.nextRandom(0x40000);
                int dx = sin(velocity, period) * (interp + 30) >> 10;
                // dx and dy are 12-bit fixed point; the interp squared over 4 term pulls particles
                // down, e.g. interp 512 adds 65536, which is 16 pixels.
                int dy = (cos(velocity, period) * (interp + 30) >> 10) + (interp * interp >> 2);
                // the random values are drawn every frame so the sequence stays the same
                if (counter > 100) {
                    fillRectAt(g, la.param1 + (dx >> 12), la.param2 - 12 + (dy >> 12), size, size);
                }
            }
        }
    }

    // Draws spark particles; a non-negative param5 adds a second coloured burst.
    static void drawSparks(TimedEvent la) {
        Graphics g = screenGraphics;
        int halfSize = la.param3 >> 1;
        // Reseeding from the event's own values makes every frame draw the same spark directions,
        // so the sparks move outward instead of flickering.
        TimedEvent.setSeed(la.param1 + la.param4);
        int interp = la.getVolume() << 1;

        // The first burst ends once interp reaches 1024, i.e. a volume of 512.
        if (interp < 1024) {
            int magnitude = 0x40000;
            // Spark size shrinks from 7 at the start to 4 at interp 512.
            int size = 1 + (6 * (1024 - interp) >> 10);
            // Negative param5 gives orange, 0 the base palette, 2000 black, and any other value
            // the alternate palette, both palettes indexed by param4.
            int color = la.param5 < 0 ? 0xff7800
                    : la.param5 == 0 ? Palette.baseColors[la.param4]
                    : la.param5 == 2000 ? 0 : Palette.altColors[la.param4];
            g.setColor(color);
            for (int i = halfSize - 1; i >= 0; i--) {
                int velocity = TimedEvent.nextRandom(512);
                int dx = sin(velocity, magnitude) * interp >> 10;
                int dy = cos(velocity, magnitude) * interp >> 10;
                // param1 and param2 are 12-bit fixed point here; sparks whose row would be 19 or
                // less are skipped.
                if ((la.param2 + dy) >> 12 > 19) {
                    fillRectAt(g, (la.param1 + dx) >> 12, (la.param2 + dy) >> 12, size, size);
                }
            }
        }

        if (la.param5 >= 0) {
            // The second burst uses the raw volume, so it spreads at half the rate of the first.
            int interp2 = la.getVolume();
            TimedEvent.setSeed(la.param4 * 11);
            for (int i2 = la.param3 - 1; i2 >= 0; i2--) {
                int size = 1 + ((3 + TimedEvent.nextRandom(3)) * (1024 - interp2) >> 10);
                int velocity = 128 + TimedEvent.nextRandom(256);
                int period = 4096 + TimedEvent.nextRandom(0x40000);
                int dx = sin(velocity, period) * interp2 >> 10;
                int dy = (cos(velocity, period) * interp2 >> 10) + (interp2 * interp2 >> 2);
                // A random number is taken for the colour only when param5 is nonzero, which
                // shifts the values drawn for the later particles.
                int color = la.param5 == 0 ? Palette.baseColors[la.param4]
                        : blendColor(0xd0f5fd, 0x36c8ed, TimedEvent.nextRandom(255));
                g.setColor(color);
                fillRectAt(g, (la.param1 + dx) >> 12, (la.param2 + dy) >> 12, size, size);
            }
        }
    }

    // Draws a number that bounces between param2 and param3.
    static void drawLabel(TimedEvent la) {
        drawString(0, intToText(la.param4), la.param1,
                la.param2 + sin(la.getCounter() >> 2, la.param3 - la.param2), 3);
    }

    private static void drawBanner(boolean shift) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the shifted image starts 19 rows lower.
        screenGraphics.drawImage(backBuffer, 0, shift ? 19 : 0, 20);
        drawPlayfield(isOver && canPause ? 0 : mode * 333, false, false, false, true, !shift && !canPause, false, 1);
    }

    // Draws the gameplay frame for the current mode, then the status bar.
    private static void drawMenu(boolean shift) {
        drawSprite(11534541L, 0, 0);
        drawBanner(shift);

        if (mode < 2) {
            TimedEvent.dispatchType10();
        }

        // Arrows show while a retry is offered or when current is 148.
        boolean showArrows = canRetry || current == 148;
        switch (mode) {
            case 0: {
                int elapsed = tickCount - stageStartTick;
                // The entry lift lasts 16 ticks and stays at 0 for the first 2.
                boolean entering = elapsed < 16;
                int lift = 0;
                if (entering) {
                    // For example, elapsed 9 gives an angle of 128 and elapsed 15 gives 237, with
                    // amplitude 37.
                    lift = elapsed < 2 ? 0 : sin((elapsed - 2 << 7) / 7, 37);
                }
                indicatorY = 77 - lift;
                if (pickedColumn == 0) {
                    // Columns are 21 pixels apart: column 1 is at x 67 and column 2 at 88; column
                    // 0 also uses 67.
                    int x = selectedColumn > 0 ? 46 + selectedColumn * 21 : 67;
                    if (!entering) {
                        int target = getFrame(0);
                        // step the indicator frame towards its target
                        if (indicatorFrame < getFrame(2)) {
                            if (indicatorFrame > target) {
                                indicatorFrame = max(target, indicatorFrame - 1);
                            } else {
                                indicatorFrame = min(target, indicatorFrame + 1);
                            }
                        } else {
                            indicatorFrame = target;
                        }
                        // Clip to the rows above 171 so the part of the pointer below that row is
                        // hidden; the previous clip is restored right after.
                        setClipRect(screenGraphics, 0, 0, screenWidth, 171);
                        drawPointer(screenGraphics, x, 203, indicatorFrame);
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    } else if (elapsed < 2) {
                        indicatorFrame = getFrame(2);
                        setClipRect(screenGraphics, 0, 0, screenWidth, 171);
                        drawPointer(screenGraphics, x, 214, indicatorFrame);
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    } else {
                        setClipRect(screenGraphics, 0, 0, screenWidth, 171);
                        indicatorFrame = getFrame(2);
                        drawPointer(screenGraphics, x, 208 - lift, indicatorFrame);
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                } else {
                    // A picked pointer uses frame 1, or frame 4 when pickedColumn is negative, and
                    // negative columns sit at x 25.
                    indicatorFrame = 1;
                    if (pickedColumn < 0) {
                        indicatorFrame += 3;
                    }
                    int x = pickedColumn > 0 ? 46 + pickedColumn * 21 : 25;
                    drawPointer(screenGraphics, x, 171, indicatorFrame);
                }
                if (hintCount > 0) {
                    for (int box = 6; box >= 0; box--) {
                        // A box is drawn only once its top edge is below row 19.
                        if (boxSize[box] > 0 && boxY[box] > 19 + (boxSize[box] >> 1)) {
                            int half = boxSize[box] >> 1;
                            drawBox(screenGraphics, boxX[box] - half, boxY[box] - half, boxSize[box],
                                    boxFlipped[box] ? Palette.altColors.length - 1 : boxColorIdx[box] - 1, true);
                        }
                    }
                }
                TimedEvent.dispatchPending();
                drawTimedMessage();
                if (showArrows) {
                    // One slide offset moves the arrows apart, horizontally for the first two and
                    // vertically for the third.
                    int slideX = computeRowStart(false);
                    drawArrow(5348393926000660L, 0, -slideX, 0, false);
                    drawArrow(38562441177858068L, 1, slideX, 0, false);
                    drawArrow(22236652010471444L, 2, 0, -slideX, true);
                }
                break;
            }
            case 1:
                drawGrid(true);
                TimedEvent.dispatchPending();
                drawTimedMessage();
                if (showArrows) {
                    int slideX = computeRowStart(false);
                    drawArrow(5348393926000660L, 0, -slideX, 0, false);
                    drawArrow(38562441177858068L, 1, slideX, 0, false);
                    drawArrow(22236652010471444L, 0, 0, -slideX, true);
                    drawArrow(22237141636743188L, 1, 0, slideX, true);
                }
                break;
            case 2:
                if (slotStart != null) {
                    if (hintCount > 0 || mode2 == 0 || isOver) {
                        if (canRetry && isBonus) {
                            drawBonusOverlay(true);
                        } else {
                            for (int slot = 8; slot >= 0; slot--) {
                                if (slotStart[slot] >= 0) {
                                    // Timeline example with delay 30 and lifetime 40 (end 75):
                                    // ages -5..-1 appear, 21..30 and 31..34 are the delay
                                    // transitions, 66..75 the exit, and above 75 the final stage.
                                    // Earlier branches win where the windows overlap.
                                    int age = tickCount - slotStart[slot] - 5;
                                    int delay = enemyDelays[slot];
                                    int end = enemyLifetimes[slot] + delay + 5;
                                    if (age < 0) {
                                        // With no delay the appear transition gets -1 instead of
                                        // 0.
                                        drawEnemyTransition(screenGraphics, age + 5, 5, slot, delay > 0 ? 0 : -1);
                                    } else if (age > delay - 10 && age <= delay && delay > 0) {
                                        drawEnemyTransition(screenGraphics, age - delay + 10, 10, slot, 10);
                                    } else if (age > delay && age < delay + 5 && delay > 0) {
                                        drawEnemyTransition(screenGraphics, age - delay, 5, slot, 1);
                                    } else if (age > end - 10 && age <= end) {
                                        drawEnemyTransition(screenGraphics, age - end + 10, 10, slot, 20);
                                    } else if (age > end) {
                                        drawEnemyTransition(screenGraphics, age - end, 5, slot, 2);
                                    } else {
                                        byte type = dataA[slot];
                                        int lift = dataD[slot] << 1;
                                        // A slot with no delay is held at row 121 for its first 5
                                        // ticks.
                                        if (delay == 0 && age < delay + 5) {
                                            drawEnemy(screenGraphics, type, spriteX[slot], 121, slot, lift);
                                        } else {
                                            drawEnemy(screenGraphics, type, spriteX[slot], enemyY[slot] + dataD[slot], slot,
                                                    lift);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Any bar with a zero flag makes the enemies below be drawn again on top of
                    // the bars.
                    boolean redrawRaised = false;
                    for (int bar = 1; bar >= 0; bar--) {
                        if (barLength[bar] > 0) {
                            if (!redrawRaised) {
                                redrawRaised = barFlag[bar] == 0;
                            }
                            // A bar is a third as tall as it is long; a length of 60 gives a
                            // height of 20 and a half height of 10.
                            int barHeight = barLength[bar] / 3;
                            int halfHeight = barHeight >> 1;
                            int left = (barX[bar] >> 12) - (barLength[bar] >> 1);
                            int top = barY[bar] - halfHeight;
                            int handX = 0;
                            if (barDir[bar] < 0) {
                                int centerX = screenWidth >> 1;
                                int radius = trailRadius;
                                int anchorY = top + 30;
                                // The trail is drawn only while the phase is under 2 and more than
                                // 10 ticks have passed since the last bonus.
                                if ((isOver ? overPhase < 2 : playPhase < 2) && tickCount - lastBonusTime > 10) {
                                    // When the trail grows past 3 dots, an event is spawned once
                                    // at the previous last dot, with its position shifted into
                                    // 12-bit fixed point.
                                    if (trailCount != prevTrailCount && trailCount > 3) {
                                        TimedEvent.spawn((centerX - cos(radius, trailStep * (prevTrailCount - 1))) << 12,
                                                (anchorY - sin(radius, trailStep * (prevTrailCount - 1))) << 12, 10, 0, -1);
                                    }
                                    int dotFrame = 0;
                                    for (int dot = 0; dot < trailCount; dot++) {
                                        int angle = trailStep * dot;
                                        int dotY = sin(radius, angle);
                                        // The first 4 dots are not drawn; the frame then advances
                                        // after each even dot and is capped at 3. Dots 4 and 5 use
                                        // frames 0 and 1, and dots 9 and later use frame 3.
                                        if (dot > 3) {
                                            drawFrame(screenGraphics, 30, centerX - cos(radius, angle), anchorY - dotY,
                                                    dotFrame);
                                            if ((dot & 1) == 0) {
                                                dotFrame = 3 < ++dotFrame ? 3 : dotFrame;
                                            }
                                        }
                                    }
                                }
                                // Storing the count means the spawn fires only once per growth.
                                prevTrailCount = trailCount;
                                handX = centerX - cos(trailRadius, 30) - 10;
                                // Frame 0 of the hand goes under the bar and frame 1 over it, so
                                // the bar sits between them.
                                drawFrame(screenGraphics, 15, handX, top, 0);
                            }
                            screenGraphics.setColor(0xfd0001);
                            screenGraphics.fillRoundRect(left, top, barLength[bar], barHeight, 40, 20);
                            if (handX > 0) {
                                drawFrame(screenGraphics, 15, handX, top, 1);
                            }
                        }
                    }
                    if (redrawRaised) {
                        for (int slot = 8; slot >= 0; slot--) {
                            int age = tickCount - slotStart[slot] - 5;
                            // The age is worked out for inactive slots too; the slotStart >= 0
                            // test keeps them from being drawn.
                            if ((enemyDelays[slot] > 0 || age > enemyDelays[slot] + 5) && slotStart[slot] >= 0
                                    && dataB[slot] > 0 && age > enemyDelays[slot]
                                    && age < enemyDelays[slot] + enemyLifetimes[slot] + 5 - 10) {
                                int y = isRaised(slot) ? enemyY[slot] + dataD[slot] : enemyY[slot];
                                drawEnemy(screenGraphics, dataA[slot], spriteX[slot], y, slot, dataD[slot] << 1);
                            }
                        }
                    }
                }
                TimedEvent.dispatchPending();
                drawTimedMessage();
                if (showArrows) {
                    int slideX = computeRowStart(false);
                    drawArrow(22236652010471444L, 0, 0, -slideX, true);
                    drawArrow(22237141636743188L, 1, 0, slideX, true);
                }
                break;
            case 3:
                drawResults(true);
                TimedEvent.dispatchPending();
                drawTimedMessage();
                if (showArrows) {
                    int slideX = computeRowStart(false);
                    drawArrow(4504153679462420L, 0, -slideX, 0, false);
                    drawArrow(39688525768294420L, 1, slideX, 0, false);
                }
                break;
            default:
                break;
        }
        // Outside refresh, and while hintCount is 1, the status bar is redrawn only every 8th
        // tick.
        if (shouldRefresh() || hintCount != 1 || (tickCount & 7) == 0) {
            drawStatus(false, true, false, false);
        }
        // This pairs with the drawSprite call at the start of the method.
        popGraphicsState();
    }

    // Draws the buffered label, then the value and an optional "/limit".
    private static void drawLabelPair(String name, String score, int x, int y) {
        // Callers load the label into textBuffer with setText first; setText("/") then replaces it
        // for the limit part.
        textBuffer.append(" ");
        int startX = x + 3;
        int midY = screenHeight >> 1;
        int nameWidth = drawString(2, textBuffer.toString(), startX, midY, 6);
        int scoreWidth = drawString(0, name, nameWidth + startX, midY, 6);
        if (score != null) {
            setText("/");
            textBuffer.append(score);
            drawString(0, textBuffer.toString(), nameWidth + scoreWidth, midY, 6);
        }
    }

    // Draws the status bar with the counters that fit the current state.
    private static void drawStatus(boolean hasPausedKey, boolean showGold, boolean showKill, boolean skipBg) {
        // tc is 0 when skipBg is set or hints remain, so none of the tc tests below can match.
        int tc = !skipBg && hintCount <= 0 ? current : 0;
        boolean hideBg = tc != 0 && (tc == 95 || tc == 94 || tc == 96 || isOver && hintCount == 0 && tc != 71);
        drawSprite(11534355L, 0, 0);
        if (!hideBg) {
            setColorAndDraw(0xffffff);
        }
        if (!skipBg && !isOver && (!isBonus || hintCount != 0 || tc == 37 || tc == 38 || tc == 39 || tc == 48
                || tc == 49 || tc == 55 || tc == 50 || tc == 51)) {
            int hud = hudMode();
            if (hud >= 2 && hud <= 3) {
                setText(getString(215));
                drawLabelPair(formatTime(budget - (mulFixed(tickCount << 12, 227555) >> 12)), null, 0, 0);
            } else {
                String kills = intToText(killCount);
                String limit = intToText(costLimit);
                // With mode2 at 0 the label is always 216; otherwise modes 2, 0 and 1 map to 211,
                // 212 and 213, and any other mode to 217.
                setText(getString(mode2 == 0 ? 216 : mode == 2 ? 211 : mode == 0 ? 212 : mode == 1 ? 213 : 217));
                // "/limit" is shown only when mode2 is nonzero.
                if (mode2 != 0) {
                    drawLabelPair(kills, limit, 0, 0);
                } else {
                    drawLabelPair(kills, null, 0, 0);
                }
                if (hud > 3 && mode == 1) {
                    String time = formatTime(budget - (mulFixed(tickCount << 12, 227555) >> 12));
                    setText(getString(215));
                    // The time is measured first so its label can end exactly where the time
                    // starts, against the right edge.
                    int timeWidth = drawText(0, time, 10);
                    textBuffer.append("  ");
                    drawString(2, textBuffer.toString(), screenWidth - timeWidth, screenHeight >> 1, 10);
                }
            }
        } else if (isOver) {
            if (tc == 71) {
                setText(" ");
                if (isPaused2()) {
                    textBuffer.append(getString(142 + mode));
                } else {
                    textBuffer.append(getString(146));
                }
                drawText(2, textBuffer.toString(), 6);
            } else if (hintCount > 0) {
                String kills = intToText(killCount);
                setText(getString(216));
                drawLabelPair(kills, null, 0, 0);
            }
        } else if (!hideBg) {
            String gold = intToText(goldCount);
            setText(getString(214));
            drawLabelPair(gold, null, 0, 0);
        }
        popGraphicsState();
    }

    // Fills a band with horizontal stripes blending from colorA to colorB.
    private static void drawGradientBar(Graphics g, int colorA, int colorB,
            int x, int y, int width, int height, int div) {
        saveClip(g);
        setClipRect(g, 0, y, width, height);
        // Example: height 20 and div 4 give 5 steps, stripes 5 high starting at offsets 0, 3, 6,
        // 10, 13 and 16, and weights 0, 51, 102, 153, 204 and 256, so the last stripe is pure
        // colorB.
        int steps = max(1, height / div);
        // The extra pixel makes each stripe overlap the next, so rounding leaves no gaps.
        int stepH = height / steps + 1;
        for (int i = 0; i <= steps; i++) {
            int sy = y + height * i / (steps + 1);
            int c = blendColor(colorA, colorB, (i << 8) / (steps - i + i));
            g.setColor(c);
            fillRectAt(g, 0, sy, width, stepH);
        }
        restoreClip(g);
    }

    // Draws a 4-segment meter; segments up to lit use color, the rest grey.
    private static void drawStripes(int color, Graphics g, int x, int y, int width, int height, int lit) {
        // The segments stack downward, each seg pixels apart; drawn from i = 4 down, the lowest
        // segments light first. Width 40 and lit 2 give 9-pixel cells with the bottom two
        // coloured.
        int seg = width / 4;
        for (int i = 4; i > 0; i--) {
            int clr = i <= lit ? color : 0xa5a5a5;
            g.setColor(clr);
            fillRectAt(g, x, y, seg - 1, height - 1);
            y += seg;
        }
    }

    // Draws the current text entry and its two scroll markers.
    private static void drawSoftkeys(long sprite1, long sprite2, long sprite3, int yOffset) {
        // With no current entry nothing is drawn and no graphics state is pushed.
        TextScroller entry = getCurrentEntry();
        if (entry == null) {
            return;
        }

        // Each drawSprite is matched by a popGraphicsState before the next one.
        drawSprite(sprite1, 0, yOffset);
        entry.paint(screenGraphics);
        popGraphicsState();

        drawSprite(sprite2, 0, yOffset);
        if (entry == null || TextScroller.hasMore()) {
            drawFrame(screenGraphics, 12, 0, 0, 0);
        }
        popGraphicsState();

        drawSprite(sprite3, 0, yOffset);
        if (entry == null || TextScroller.isScrollable()) {
            drawFrame(screenGraphics, 12, 0, 0, 1);
        }
        popGraphicsState();
    }

    // Copies the first count scores and bubble-sorts the copy in descending order.
    private static void sortScores(int count) {
        // answerB must hold at least count entries, and answerA is left unchanged.
        System.arraycopy(answerA, 0, answerB, 0, count);
        int limit = count;
        for (int pass = 1; pass < limit; pass++) {
            for (int i = 0; i < count - pass; i++) {
                // The strict compare keeps equal scores in their order; [3, 7, 5] becomes [7, 5,
                // 3], and a count of 0 or 1 only copies.
                if (answerB[i] < answerB[i + 1]) {
                    int tmp = answerB[i];
                    answerB[i] = answerB[i + 1];
                    answerB[i + 1] = tmp;
                }
            }
        }
    }

}
