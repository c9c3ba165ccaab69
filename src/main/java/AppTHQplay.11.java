import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable {
    private static Display display;
    private static Object lock = new Object();
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int tileSize;
    private static int symbolSize;
    private static int selectedIndex;
    private static final int[] colorBuffer = new int[16];
    private static Sprite[] sprites = new Sprite[21];
    private static String statusText;
    private static int checkMask;
    private static int[] buffer;
    private static boolean soundOn;
    private static byte[][] glyphData;
    private static int bonus;
    private static int colCount2;
    private static long seed;
    private static int cursorX2;
    private static int chainCount;
    private static int scrollOffset;
    private static String currentLocale;
    private static int slotCount;
    private static int mode;
    private static int colorIndex;
    private static int animFrame;
    private static int extra;
    private static int difficulty;
    private static int gold;
    private static volatile int state;
    private static final Stopwatch clock;
    private static int focusIndex;
    private static boolean hasFocus;
    private static boolean forceRedraw;
    private static boolean confirmed;
    private static boolean footerDrawn;
    private static boolean drawn;
    private static boolean dirtyMenu;
    private static int[] actions;
    private static StringBuffer textBuffer;
    private static boolean demoMode;
    private static byte[] colorBuffer2;
    private static int[] ammo2;
    private static byte[][] cellStates;
    private static int killCount;
    private static int bestLevel;
    private static int colCount;
    private static boolean animating2;
    private static int attemptCount;
    private static boolean finished;
    private static byte[] flagBytes;
    private static byte[][] mapRows;
    private static byte[] cacheBytes;
    private static byte[][] levelData;
    private static byte[][][] mapData;
    private static byte[][] frameMasks;
    private static int activeSlots;
    private static byte[] cellFlagsBackup;
    private static int[] cellX;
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
    private static boolean isBonus;
    private static boolean savedFlag;
    private static int clipX;
    private static int[] cellA;
    private static int[] boxX;
    private static int[] boxY;
    private static int[] cellD;
    private static byte[] boxSize;
    private static byte[] boxColorIdx;
    private static boolean[] blocked;
    private static boolean[] boxFlipped;
    private static int[] cellTarget;
    private static String[] labels;
    private static int hintCount;
    private static Stopwatch timer;
    private static int tickCount;
    private static boolean isOver;
    private static boolean canRetry;
    private static int[] answerA;
    private static int[] answerB;
    private static int lastPick;
    private static int bonusBase;
    private static byte mode2;
    private static StringBuffer labelBuffer;
    private static byte[][] layerItems;
    private static int hintTimer;

    private static void spawnSlot() {
        if (!isSpecialCurrent() && !finished) {
            advanceTile(true, false);
            if (finished) {
                return;
            }
            if (activeSlots == 0) {
                animating2 = true;
                return;
            }
            animating2 = false;
            int n = -1;
            // Slots 0..8 are free while slotStart is negative; the highest free index is taken
            // first.
            for (int i = 8; i >= 0; --i) {
                if (slotStart[i] < 0) {
                    n = i;
                    break;
                }
            }
            if (n >= 0) {
                int n2 = 0;
                int n3 = 0;
                int n4 = 0;
                // Halves then scales by 3/4, e.g. a mask value of 20 gives 10 * 12 >> 4 = 7.
                dataD[n] = (byte)((frameMasks[1][0] >> 1) * 12 >> 4);
                dataC[n] = frameMasks[1][1];
                if (dataC[n] == 0) {
                    int tries = 0;
                    dataC[n] = 1;
                    int n5 = min(4, 1 + randomMod(4));
                    boolean b;
                    // pick a value 1..4 that no active slot uses
                    do {
                        b = true;
                        for (int j = 0; j < 9; ++j) {
                            if (slotStart[j] >= 0 && n5 == dataC[j]) {
                                b = false;
                            }
                        }
                        if (b) {
                            dataC[n] = (byte)n5;
                            break;
                        }
                        ++n5;
                        ++tries;
                        if (n5 > 4) {
                            n5 = 1;
                        }
                    } while (tries < 4);
                    int pass = 0;
                    if (!b) {
                        // all values taken: move on while a running slot still holds this value,
                        // unless every active slot with it is already flagged
                        while (true) {
                            n3 = 0;
                            for (int k = 0; k < 9; ++k) {
                                // Slots whose elapsed ticks have passed both windows plus margins
                                // (delay + lifetime + 10) count as finished and do not block a
                                // value.
                                if (slotStart[k] < 0 || tickCount - slotStart[k] - 5 >= enemyLifetimes[k] + enemyDelays[k] + 5
                                        || dataC[n] != dataC[k]) {
                                    continue;
                                }
                                n3 = 1;
                                if (dataB[k] <= 0) {
                                    continue;
                                }
                                boolean b3 = true;
                                for (int l = 0; l < 9; ++l) {
                                    if (slotStart[l] >= 0 && dataC[n] == dataC[l] && dataB[l] == 0) {
                                        b3 = false;
                                    }
                                }
                                if (!b3) {
                                    continue;
                                }
                                n4 = 1;
                                n2 = enemyLifetimes[k];
                                pass = 3;
                                break;
                            }
                            ++pass;
                            if (n3 != 0 && pass < 4 && n4 == 0) {
                                ++dataC[n];
                                if (dataC[n] > 4) {
                                    dataC[n] = 1;
                                }
                            }
                            if (n3 == 0 || pass >= 4) {
                                break;
                            }
                        }
                    }
                }
                bestLevel = frameMasks[1][2];
                // frameMasks[1] must hold at least seven entries, indices 0..6.
                enemyDelays[n] = ((n3 != 0 && n4 != 0) ? n2 : frameMasks[1][3]);
                enemyLifetimes[n] = frameMasks[1][4];
                flagBytes[n] = frameMasks[1][5];
                // Easy difficulty on early attempts stretches timings by half, e.g. 6 becomes 9;
                // values of 0 or 1 stay as they are.
                if (difficulty == 0 && attemptCount < 10 && !isOver) {
                    if (bestLevel > 1) {
                        bestLevel += bestLevel / 2;
                    }
                    if (enemyDelays[n] > 1) {
                        enemyDelays[n] += enemyDelays[n] / 2;
                    }
                    if (enemyLifetimes[n] > 1) {
                        enemyLifetimes[n] += enemyLifetimes[n] / 2;
                    }
                }
                dataA[n] = frameMasks[1][6];
                dataB[n] = 0;
                slotStart[n] = tickCount;
                colCount = tickCount;
            }
        }
    }
    
    private static void resetSlot(final int n) {
        // -10000 marks the slot free; any negative slotStart counts as free, and it also keeps the
        // slot's tick windows far in the past.
        slotStart[n] = -10000;
        dataB[n] = 0;
    }
    
    private static void allocSlot() {
        int n = -1;
        for (int i = 1; i >= 0; --i) {
            // Bar slots 0..1 are free while barLength is 0; slot 1 is taken first.
            if (barLength[i] == 0) {
                n = i;
                break;
            }
        }
        if (n >= 0) {
            beamTarget = n;
            initSlot(n);
        }
    }
    
    private static void initSlot(final int n) {
        barFlag[n] = 0;
        barX[n] = activeCount;
        barLength[n] = 33;
        // The bar starts its own length below the bottom edge, out of sight.
        barY[n] = screenHeight + 33;
        beamAngles[n] = 0;
        // -10000 marks no direction yet.
        barDir[n] = -10000;
        beamVelocity = 0;
    }
    
    private static void drawDial(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        // Clipping at row 149 hides any part of the marker below the baseline.
        clipRect(graphics, 0, 0, AppTHQplay.screenWidth, 149);
        final boolean b = n4 == 1;
        final boolean b2 = n4 == 10;
        final boolean b3 = n4 == 20;
        final int n5 = dataD[n3] << 1;
        int n6;
        if (n4 < 0) {
            n6 = n5 + 28;
        }
        else if (n4 == 0) {
            n6 = n5;
        }
        else {
            n6 = ((!b2 && !b3) ? (b ? (28 + dataD[n3]) : (121 + dataD[n3])) : ((int)dataD[n3]));
        }
        // Progress scaled to 0..128, e.g. n = n2 gives 128; n2 must not be zero.
        final int n7 = (n << 7) / n2;
        enemyY[n3] = ((n4 < 0) ? (n5 + 149 - sin(n7, n6)) : ((n4 == 0) ? (n6 + 149 - sin(n7, n6)) : (b2 ? (149 + sin(n7, n6)) : (b3 ? (121 + sin(n7, n6)) : (b ? (149 - sin(n7, n6) + dataD[n3]) : (121 - sin(n7, n6) + dataD[n3]))))));
        drawMarker(graphics, dataA[n3], spriteX[n3], enemyY[n3], n3, n5);
        clipRect(graphics, 0, 0, AppTHQplay.screenWidth, AppTHQplay.screenHeight);
    }

    private static void drawBars(final boolean b) {
        // Fixed seed makes nextRandom return the same sequence every frame, so each bar keeps its
        // size and speed.
        TimedEvent.setSeed(555);
        // A running hint timer freezes the bar animation at phase 0.
        final int n = (hintTimer > 0) ? 0 : clock.getElapsed();
        final int elapsed = timer.getElapsed();
        for (int i = 3; i >= 0; --i) {
            // Scales by 3/4, e.g. a random value of 5 gives 20 * 12 >> 4 = 15.
            final int n2 = (15 + TimedEvent.nextRandom(20)) * 12 >> 4;
            // Bars sit 33 pixels apart at x = 39, 72, 105, 138.
            final int n3 = 23 + (i * 33 + 16);
            if (b) {
                if (elapsed < 1024) {
                    clipRect(AppTHQplay.screenGraphics, 0, 0, AppTHQplay.screenWidth, 149);
                    drawMarker(AppTHQplay.screenGraphics, i, n3, 149 + sin(elapsed >> 3, n2), i, n2);
                    clipRect(AppTHQplay.screenGraphics, 0, 0, AppTHQplay.screenWidth, AppTHQplay.screenHeight);
                }
            }
            else {
                drawMarker(AppTHQplay.screenGraphics, i, n3, 149 + sin((n << 7) / (i * 72 + TimedEvent.nextRandom(512)), 1), i, n2);
            }
        }
    }
    
    private static void drawMarker(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (hintCount > 0) {
            saveClip(graphics);
        }
        // Markers are only drawn in the band of rows 19..148.
        clipRect(graphics, 0, 19, AppTHQplay.screenWidth, 130);
        TimedEvent.setSeed(555);
        if (hintCount > 0 && n4 >= 0) {
            graphics.setColor(0);
            // Shadow offset is about 1.19 times the gap to the baseline, e.g. a gap of 32 gives 32
            // * 38 >> 5 = 38.
            final int n6 = (dataB[n4] == 2) ? ((149 - (n3 + n5)) * 38 >> 5) : 0;
            drawLineAt(graphics, n2, n3 + n6, n2, n3 + 42 + n6);
        }
        // The icon is centred on n2 and its bottom edge sits at n3.
        drawIcon(graphics, n2 - (n5 >> 1), n3 - n5, n5, n, false);
        // Without an active hint the clip is reset to the full screen instead of restored.
        if (hintCount == 0) {
            clipRect(graphics, 0, 0, AppTHQplay.screenWidth, AppTHQplay.screenHeight);
        }
        else {
            restoreClip(graphics);
        }
    }
    
    private static boolean isInWindow(final int n) {
        final int n2 = tickCount - slotStart[n];
        // Two active windows separated by a five-tick gap, e.g. delay 4 and lifetime 6 give ticks
        // 5..9 and 14..20 after slotStart.
        return (n2 >= 5 && n2 <= 5 + enemyDelays[n]) || (n2 >= 10 + enemyDelays[n] && n2 <= 10 + enemyDelays[n] + enemyLifetimes[n]);
    }
    
    private static int adjustDelay(final int n) {
        // Adds three when clipX is zero or negative.
        return (clipX > 0) ? n : (n + 3);
    }
    
    private static void drawItem(final Graphics graphics, final int n, final int n2, final int n3) {
        drawFrame(graphics, 13, n, n2, n3);
    }
    
    private static void clearSlot(final int n) {
        cellA[n] = 0;
        flagBytes[n] = 0;
        boxX[n] = 0;
        boxY[n] = 0;
        boxSize[n] = 0;
        cellD[n] = 0;
        slotStart[n] = -10000;
        cellTarget[n] = -10000;
        boxColorIdx[n] = 0;
        boxFlipped[n] = false;
        blocked[n] = true;
    }
    
    private static void drawIcon(final Graphics graphics, final int n, final int n2, final int n3, int n4, final boolean b) {
        // Java keeps the sign of %, so a negative n4 stays negative and selects the fixed colour
        // below.
        n4 %= (b ? Palette.altColors.length : Palette.colors.length);
        final int n5 = (n4 < 0) ? 4505309 : (b ? Palette.altColors[n4] : Palette.colors[n4]);
        graphics.setColor(n5);
        fillCircleAt(graphics, n, n2, n3, n3, 0, 360);
    }
    
    private static int iconOffsetX(final int n) {
        // Column 1 shifts left by 43, column 3 right by 43, any other value stays at 89.
        return 89 + ((boxColorIdx[n] == 1) ? -43 : ((boxColorIdx[n] == 3) ? 43 : 0));
    }
    
    private static int iconOffsetY(final int n) {
        // Index 4 lifts the icon to 59; every other index gives 98.
        return 65 + 31 + ((boxColorIdx[n] == 4) ? -37 : 2);
    }
    
    private static String buildLabel() {
        final int n = slotCount + 2;
        final boolean[] array = new boolean[n];
        sortScores(n);
        labelBuffer.setLength(0);
        for (int i = 0; i < n; ++i) {
            final String intToText = intToText(answerB[i]);
            setText(getString(i + 205));
            // The used flags stop tied scores from showing the same name twice; the first unused
            // entry with a matching score wins.
            for (int j = 0; j < n; ++j) {
                if (answerA[j] == answerB[i] && !array[j]) {
                    // labels is 1-based, so slotCount + 2 must not exceed 6.
                    replacePlaceholder(AppTHQplay.textBuffer, 0, labels[j + 1]);
                    array[j] = true;
                    break;
                }
            }
            replacePlaceholder(AppTHQplay.textBuffer, 1, intToText);
            labelBuffer.append(AppTHQplay.textBuffer.toString());
            // Every entry, including the last, ends in '|'.
            labelBuffer.append('|');
        }
        return labelBuffer.toString();
    }
    
    private static void initLabels() {
        if (isOver) {
            labels = new String[7];
            // Index 0 is left null because names are read from index 1.
            for (int i = 1; i < 7; ++i) {
                labels[i] = getString(147 + i);
            }
        }
    }
    
    private static void playSound(final String s, final boolean b, final boolean b2, final boolean b3) {
        if (b) {
            drawIdle();
        }
        drawSplash(b2 ? (b3 ? 1970552476729415L : 19703476009500743L) : 8444365273038988L, 0);
        if (!b2) {
            drawNameLabel(9007323816132627L, s, 0, 0);
        }
        drawHud();
        drawSoftkeys(9851860415021161L, 24207058450907140L, 24207539487244292L, 0);
    }

    private static void resetState() {
        timer.reset();
        hintCount = 0;
        TimedEvent.count = 0;
        // savedFlag skips the title screen once and is then cleared.
        if (!savedFlag) {
            drawTitleScreen(false);
        }
        savedFlag = false;
        isBonus = true;
        hintTimer = 0;
        canRetry = false;
        // Drops the arrays of the current mode before System.gc so their memory can be reclaimed.
        switch (mode) {
            case 0: {
                cellA = null;
                boxX = null;
                boxY = null;
                cellD = null;
                boxSize = null;
                boxColorIdx = null;
                blocked = null;
                boxFlipped = null;
                break;
            }
            case 1: {
                cellFlagsBackup = null;
                cellX = null;
                break;
            }
            case 2: {
                dataA = null;
                spriteX = null;
                enemyY = null;
                enemyDelays = null;
                enemyLifetimes = null;
                dataB = null;
                dataC = null;
                dataD = null;
                beamAngles = null;
                barX = null;
                barY = null;
                barDir = null;
                barLength = null;
                barFlag = null;
                break;
            }
        }
        // Modes 0 and 2 also release the slot start and flag arrays that both of them use.
        if (mode % 2 == 0) {
            flagBytes = null;
            slotStart = null;
        }
        cacheBytes = null;
        levelData = null;
        mapData = null;
        frameMasks = null;
        System.gc();
    }

    private static boolean isPaused2Check() {
        return extra != 0;
    }

    private static boolean allDone() {
        // Demo mode only needs row 0 complete; otherwise rows 0..3 must all be full.
        if (demoMode) {
            return rowFull(0);
        }
        for (int i = 0; i < 4; ++i) {
            if (!rowFull(i)) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean rowFull(final int n) {
        for (int i = 0; i < 5; ++i) {
            // A cell counts as done only in state 2.
            if (cellStates[n][i] != 2) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean updateBest() {
        // Only a strictly higher count replaces the stored best, so a tie returns false.
        if (killCount > ammo2[mode]) {
            ammo2[mode] = killCount;
            return true;
        }
        return false;
    }
    
    private static int getBonusLevel() {
        if (isOver) {
            return bonusBase + 1;
        }
        return 0;
    }
    
    private static int getScore() {
        if (mode2 != 0 && !isOver) {
            return 0;
        }
        return killCount;
    }
    
    private static int findFreeSlot() {
        for (int i = 0; i < 5; ++i) {
            if (cellStates[mode][i] == 0) {
                return tableValue(12, i, 0 + difficulty);
            }
        }
        // Returns 0 when every cell is taken, unlike findEmptySlot, which returns -1.
        return 0;
    }
    
    private static int findEmptySlot() {
        for (int i = 0; i < 5; ++i) {
            if (cellStates[mode][i] == 0) {
                return i;
            }
        }
        return -1;
    }
    
    private static int findSelected() {
        for (int i = 0; i < 5; ++i) {
            if (cellStates[mode][i] == 1) {
                return i;
            }
        }
        return -1;
    }
    
    private static int findSelectedIndex() {
        if (mode2 != 0 && !isOver) {
            // The table column is difficulty * 5 plus the selected cell.
            return tableValue(9, mode, 0 + difficulty * 5 + findSelected());
        }
        return -1;
    }

    private static boolean canSelect(final int n) {
        return (colorBuffer2[n] > 0 && !demoMode) || (n == 0 && demoMode);
    }
    
    private static boolean hasSelected() {
        for (int i = 0; i < 5; ++i) {
            if (cellStates[mode][i] == 1) {
                return true;
            }
        }
        return false;
    }
    
    private static int findMatch() {
        final int n = slotCount + 2;
        sortScores(n);
        boolean b = true;
        for (int i = 0; i < n - 1; ++i) {
            if (answerA[i] != answerA[i + 1]) {
                b = false;
            }
        }
        // A tie between the first two answerB values, or all answerA values being equal, means
        // there is no single match.
        if (answerB[0] == answerB[1]) {
            b = true;
        }
        if (b) {
            return -1;
        }
        for (int j = 0; j < n; ++j) {
            if (answerA[j] == answerB[0]) {
                // Returns a 1-based index that lines up with labels.
                return j + 1;
            }
        }
        return -1;
    }
    
    private static void saveScoreAndReset() {
        pickIndex();
        TimedEvent.advance(clock.getElapsed());
    }
    
    private static int pickIndex() {
        final int getDeltaX = getDeltaX(getInputFlags());
        lastPick = getDeltaX;
        final int n = getDeltaX;
        if (getDeltaX != 0) {
            final int stateLimit = getStateLimit();
            // Wraps past the end back to 0; a negative result wraps to the last value, which
            // matches a step of -1.
            int n2 = (getStateValue() + n) % stateLimit;
            if (n2 < 0) {
                n2 = stateLimit - 1;
            }
            setStateValue(n2);
            resetKeys();
            // Clearing seed after a change restarts whatever timing reads it.
            seed = 0L;
            if (demoMode) {
                onSelectionChanged(true);
            }
        }
        return n;
    }
    
    private static boolean isLastStage(final int n) {
        return n > 3 && mode == 1;
    }
    
    private static boolean canContinue() {
        return !demoMode || isOver || mode == 0;
    }
    
    private static String formatTime(int rest) {
        labelBuffer.setLength(0);
        final String string = getString(129);
        // Under one second shows zero minutes and zero seconds.
        if (rest < 1000) {
            final String s = "00";
            labelBuffer.append(s);
            labelBuffer.append(string);
            labelBuffer.append(s);
            return labelBuffer.toString();
        }
        rest /= 1000;
        final int n = rest / 60;
        if (n != 0) {
            // Strips whole minutes, e.g. 125 s gives 2 minutes and 125 % 120 = 5 s, printed 02 and
            // 05 around the separator.
            rest %= n * 60;
        }
        // Minutes are padded to two digits but not capped, so 100 minutes prints 100.
        if (n < 10) {
            labelBuffer.append(0);
        }
        labelBuffer.append(n);
        labelBuffer.append(string);
        if (rest < 10) {
            labelBuffer.append(0);
        }
        labelBuffer.append(rest);
        return labelBuffer.toString();
    }

    static void drawParticles(final TimedEvent event) {
        final Graphics screenGraphics = AppTHQplay.screenGraphics;
        TimedEvent.setSeed(event.size);
        final int volume = event.getVolume();
        // Particle size shrinks as volume grows, e.g. volume 0 gives 6 and 512 gives 3, kept
        // within 1..99.
        final int clamp = clamp(6 * (1024 - volume) >> 10, 1, 99);
        final int n = clamp >> 1;
        screenGraphics.setColor(16777215);
        for (int i = 4; i >= 0; --i) {
            final int n2 = 171 + i * 43;
            // Positions are 12-bit fixed point, so a radius of 122880 spans 30 pixels at full
            // volume.
            final int n3 = event.x + (sin(n2, 122880) * volume >> 10);
            final int n4 = event.y + (cos(n2, 122880) * volume >> 10);
            // Drops the fixed-point fraction and centres the square on the point.
            fillRectAt(screenGraphics, (n3 >> 12) - n, (n4 >> 12) - n, clamp, clamp);
        }
    }
    
    static void drawGlow(final TimedEvent event) {
        final Graphics screenGraphics = AppTHQplay.screenGraphics;
        saveClip(screenGraphics);
        // Glow is confined to rows 133..191.
        clipRect(screenGraphics, 0, 133, AppTHQplay.screenWidth, 59);
        final int n = event.getCounter() >> 2;
        // Draws the largest oval first so the smaller, brighter ones stay on top; each oval is
        // four times as wide as it is tall.
        for (int i = 2; i >= 0; --i) {
            final int sin = sin(n, (i == 0) ? (event.size >> 1) : ((i == 1) ? (event.size * 3 >> 2) : event.size));
            final int n2 = (i == 0) ? 16777215 : ((i == 1) ? 13627381 : 11004919);
            screenGraphics.setColor(n2);
            fillOvalAt(screenGraphics, event.x - (sin << 1), event.y - (sin >> 1), sin << 2, sin);
        }
        restoreClip(screenGraphics);
    }
}
