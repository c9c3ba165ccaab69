import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet whose state is held entirely in static fields. The static instance is the object used for
 * application property lookups, so it must be set before readGameLink runs.
 */
public class AppTHQplay extends MIDlet implements Runnable {
    private static boolean active;
    private static AppTHQplay instance;
    private static Object lock = new Object();
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int tickCount;
    private static int frameDelay;
    private static int keyState;
    private static int[] sineTable = new int[129];
    private static int[] loadCounters;
    private static int keyPressed;
    private static int keyRepeat;
    private static int keyHeld;
    private static boolean paintPending;
    private static boolean sizeChanged;
    private static int animationTick;
    private static int animationStep;
    private static short[][] spriteRects;
    private static byte[][] spriteData;
    private static long lastFrameTime;
    private static int frameStart;
    private static int soundVolume;
    private static int soundId;
    private static String currentLocale;
    private static int localeCount;
    private static String languageList;
    private static int vibrationTime;
    private static int pauseTime;
    private static char separator;
    private static int languageIndex;
    private static int currentGame;
    private static int partyLevel;
    private static int partyRound;
    private static int resultTotal;
    private static int level;
    private static int menuCount;
    private static volatile int state;
    private static int[] menuItems;
    private static final Resources resources;
    private static int menuSelection;
    private static int nextState;
    private static int[] softkeyIds;
    private static int menuScroll;
    private static int transitionStartTime;
    private static int transitionEndTime;
    private static int transitionType;
    private static boolean transitionActive;
    private static int textX;
    private static int textY;
    private static int textLines;
    private static StringBuffer textBuffer;
    private static boolean useAltLoadingText;
    private static byte[] messageData;
    private static int currentScore;
    private static Image backgroundImage;
    private static int roundTime;
    private static int lastEventTime;
    private static String popupText;
    private static boolean roundOver;
    private static int lastSoundTime;
    private static boolean roundWon;
    private static boolean roundPaused;
    private static int phase;
    private static int comboCount;
    private static boolean bonusActive;
    private static int bonusCount;
    private static byte[] slotStates;
    private static int roundStartTime;
    private static int gameFlags;
    private static int jumpTime;
    private static boolean jumping;
    private static int runnerPosition;
    private static int runnerScore;
    private static int runnerSpeed;
    private static int runnerDistance;
    private static int runnerOffset;
    private static int obstacleX;
    private static int obstacleY;
    private static int obstacleCount;
    private static int obstacleTimer;
    private static int boostTime;
    private static int boostLevel;
    private static int fallTime;
    private static int fallCount;
    private static int trackOffset;
    private static int trackSpeed;
    private static int trackLength;
    private static boolean finished;
    private static int finishTime;
    private static int finishRank;
    private static boolean falling;
    private static int targetLane;
    private static int laneTimer;
    private static int startLevel;
    private static boolean boosting;
    private static int pieceCount;
    private static int pieceSize;
    private static boolean dropping;
    private static boolean stacked;
    private static int dropTime;
    private static byte[] stackBlocks;
    private static int[] blockX;
    private static int[] blockSpeeds;
    private static int leftWidth;
    private static int leftOffset;
    private static int rightWidth;
    private static int rightOffset;
    private static boolean toppling;
    private static int stackScore;
    private static boolean stackComplete;
    private static int stackTimer;
    private static byte[] holeStates;
    private static int[] holeX;
    private static int[] holeY;
    private static int[] slotTimers;
    private static int[] holeTimers;
    private static int[] holeDelays;
    private static byte[] holeTypes;
    private static byte[] holeFrames;
    private static byte[] holeHits;
    private static int[] hammerX;
    private static int[] hammerY;
    private static int[] hammerHeight;
    private static int[] hammerSpeed;
    private static byte[] hammerStates;
    private static byte[] hammerFrames;
    private static int hitCount;
    private static int missCount;
    private static int popCount;
    private static byte popLevel;
    private static int lastPopTime;
    private static int popInterval;
    private static int molesLeft;
    private static int molesTotal;
    private static int popDuration;
    private static boolean popping;
    private static int waveNumber;
    private static int hitTotal;
    private static int missTotal;
    private static int streak;
    private static int bonusPoints;
    private static int lastHitTime;
    private static int[] targetX;
    private static int[] targetY;
    private static int[] targetSpeedX;
    private static int[] targetSpeedY;
    private static byte[] targetTypes;
    private static byte[] targetFrames;
    private static boolean[] targetVisible;
    private static boolean[] targetHit;
    private static int[] targetTimers;
    private static String[] playerNames;
    private static int[] menuOptions;
    private static int backgroundMode;
    private static int roundScore;
    private static boolean resourcesReady;
    private static boolean partyMode;
    private static boolean compactLoading;
    private static byte resultFirst;
    private static byte resultSecond;
    private static byte resultThird;
    private static byte resultFourth;
    private static byte handicap;
    private static byte paletteIndex;
    private static int lastAnimationFrame;
    private static boolean clearPending;
    private static String gameLinkName;
    private static String gameLinkUrl;
    private static boolean gameLinkEnabled;
    private static String statusText;
    private static int pendingLoadSteps;
    private static int menuArgument;

    // Draws the left and right softkey labels for the current menu selection.
    private static void drawSoftkeys() {
        // The selection is read once here and used for the right-softkey decision below.
        // menuSelection must be a valid index into menuItems.
        int selection = menuSelection;
        // Two clips are pushed onto the same rectangle and popped twice at the end. Keep the
        // pushes and pops paired, or the clip stack is left unbalanced for later drawing.
        pushClip(824645255181L, 0, 0);
        pushClip(824645255181L, 0, 0);
        int flags = itemFlags(menuItems[menuSelection]);
        int leftId;
        // -128 marks an empty softkey slot. Slot 0 falls back to slot 5, and if both are empty the
        // left label is null.
        if ((leftId = softkeyIds[0]) == -128) {
            leftId = softkeyIds[5];
        }
        String leftLabel = leftId == -128 ? null : softkeyLabel(leftId);
        // A top nibble of 0x2 or 0x1 in the item flags replaces the left label with text 57,
        // whatever softkey id was found.
        if ((flags & 0xf0000000) == 536870912 || (flags & 0xf0000000) == 268435456) {
            leftLabel = getText(57);
        }
        int rightId;
        // The right softkey falls back from slot 1 to slot 3, with the same -128 sentinel.
        if ((rightId = softkeyIds[1]) == -128) {
            rightId = softkeyIds[3];
        }
        String rightLabel = rightId == -128 ? null : softkeyLabel(rightId);
        drawTextInClip(1, leftLabel, 6);
        // On selection 40, and on selection 22 outside party mode, sprite 29 is drawn near the
        // right edge instead of the right label.
        if (selection != 40 && (selection != 22 || partyMode)) {
            drawTextInClip(1, rightLabel, 10);
        } else {
            drawSprite(screenGraphics, 29, screenWidth - 12, (screenHeight >> 1) - 2, 0);
        }
        popClip();
        popClip();
    }

    // Ten segments; segments up to the reached fraction are highlighted.
    private static void drawProgressBar(Graphics graphics, int done, int total, int offset, int y) {
        // Ten 8-pixel segments at a 9-pixel pitch span 89 pixels. They start 44 pixels left of
        // centre, so the bar is roughly centred.
        int x = (screenWidth >> 1) - 40 - 4;
        // The 15/16 scaling keeps a complete load from reaching an 11th segment. For done = total
        // = 100: 1500 >> 4 = 93, and 930 / 100 = 9, so segments 0..9 light. For 50 of 100: 750 >>
        // 4 = 46, giving 4, so segments 0..4 light. Segment 0 is lit even when done is 0. total
        // must not be 0.
        int filled = 10 * (done * 15 >> 4) / total;
        for (int segment = 0; segment < 10; segment++) {
            // A segment is highlighted when its index is at most filled.
            int color = filled < segment ? 10855845 : 16742400;
            graphics.setColor(color);
            fillRectangle(graphics, x, y + 22, 8, 8);
            x += 9;
        }
    }

    private static void drawGameScreen(boolean withHud, boolean skipBackground, boolean highlight, boolean showScores,
            boolean showNames, boolean animate) {
        if (backgroundMode != 1) {
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
        }
        if (!skipBackground) {
            drawGameBackground(true, false);
        }
        drawPlayfield(animate, highlight, skipBackground);
        if (!skipBackground) {
            drawOverlay(screenGraphics);
        }
        if (withHud) {
            drawHud(highlight, showNames, showScores, false);
        }
    }

    private static void drawPictureScreen(String text) {
        if (isFullRedraw()) {
            drawBackground();
            drawPicture(screenGraphics, 0, 88, 80);
            drawSoftkeys();
            drawTextInRect(6473945947701267L, text, 0, 0);
        }
        // Static parts are drawn only on a full redraw. The animation is repainted whenever its
        // frame has changed since the last paint, and lastAnimationFrame records what is on
        // screen.
        if (isFullRedraw() || getAnimationFrame() != lastAnimationFrame) {
            drawAnimation(0, 0);
            lastAnimationFrame = getAnimationFrame();
        }
    }

    private static void drawHeaderScreen(String title) {
        if (isFullRedraw()) {
            drawHeader(title, true, false, false);
        }
    }

    private static void drawPlainScreen(String title) {
        drawBlankScreen();
        drawHeader(title, false, false, false);
    }

    private static void drawGamePreview(String text) {
        if (isFullRedraw()) {
            if (backgroundMode == 2) {
                drawBlankScreen();
            } else {
                drawScenery(false);
                drawGameIcon(screenGraphics, currentGame, 0, 0);
                drawHud(false, true, false, false);
            }
            drawTextInRect(6474573012926483L, text, 0, 0);
            pushClip(824645255181L, 0, 0);
            fillClip(Palette.colors[paletteIndex]);
            popClip();
            drawSoftkeys();
        }
        if (isFullRedraw() || getAnimationFrame() != lastAnimationFrame) {
            drawAnimation(0, 0);
            lastAnimationFrame = getAnimationFrame();
        }
    }

    private static void drawGameStateScreen(String title, boolean highlighted, boolean compact, boolean emphasized,
            boolean silent) {
        if (isFullRedraw()) {
            drawGameScreen(true, false, false, highlighted || emphasized, false, true);
        }
        drawHeader(title, false, highlighted, false);
    }

    private static void drawContentScreen(String text) {
        if (isFullRedraw()) {
            drawBackground();
            drawFrame(8444365273038988L, 0);
            drawTextInRect(9007323816132627L, text, 0, 0);
            drawSoftkeys();
        }
        ContentView view;
        // Once the content view is finished and nothing is busy, the next state becomes 77. The
        // view is still painted this frame.
        if ((view = getContentView()).isLoaded()) {
            if (view.isFinished() && !ContentView.isBusy()) {
                nextState = 77;
            }
            pushClip(9851860415021161L, 0, 0);
            view.paint(screenGraphics);
            popClip();
            return;
        }
        // Until the view is loaded, an empty panel is drawn in the same area the view would
        // occupy.
        drawEmptyPanel(9851860415021161L, 24207058450907140L, 24207539487244292L, 0);
    }

    private static void drawLoadingScreen(String message) {
        // When the alternate loading text is enabled, text 2 is swapped for text 1. Any other
        // message passes through unchanged.
        if (useAltLoadingText && message != null && message.equals(getText(2))) {
            message = getText(1);
        }
        // The clip is cleared to black when the screen has changed or a clear was requested. The
        // request flag is reset once it has been used.
        if (isScreenChanged() || clearPending) {
            fillClip(0);
            clearPending = false;
        }
        // During the first 512 ms of elapsed time in compact mode, a white strip with an empty bar
        // is drawn instead of real progress. With done at 0 only the first segment is lit.
        if (getElapsedTime() < 512 && compactLoading) {
            screenGraphics.setColor(16777215);
            fillRectangle(screenGraphics, 0, 83, screenWidth, 36);
            drawProgressBar(screenGraphics, 0, 100, 0, 83);
            if (message != null) {
                drawText(0, message, screenWidth >> 1, 94, 3);
            }
            return;
        }
        pushClip(356493819940L, 0, 0);
        int done = loadCounters[1];
        int total;
        // With no steps counted, the bar is drawn as 1 of 1 so drawProgressBar never divides by
        // zero.
        if ((total = loadCounters[0]) == 0) {
            done = 1;
            total = 1;
        }
        if (total != 0) {
            fillClip(16777215);
            drawProgressBar(screenGraphics, done, total, 0, 0);
        }
        if (message != null) {
            drawText(0, message, screenWidth >> 1, 11, 3);
        }
        popClip();
    }

    private static void clearLoadingArea(boolean unused) {
        if (isFullRedraw()) {
            pushClip(824645255181L, 0, 0);
            fillClip(16777215);
            popClip();
        }
    }

    private static void drawBlankScreen() {
        drawBackdrop(true);
        if (backgroundMode < 1) {
            pushClip(824645255181L, 0, 0);
            fillClip(Palette.colors[paletteIndex]);
            popClip();
        }
        drawSoftkeys();
    }

    private static void drawMarker(long rect, int flags, int dx, int dy, boolean highlighted) {
        // In game 0, this one rectangle gets two sprites, offset 10 pixels either side of it with
        // the right one 5 pixels lower. The second sprite ignores the flags argument.
        if (currentGame == 0 && rect == 22236652010471444L) {
            drawSprite(screenGraphics, 27, rectX(rect) + dx - 10, rectY(rect) + dy, flags);
            drawSprite(screenGraphics, 27, rectX(rect) + dx + 10, rectY(rect) + dy + 5, 0);
            return;
        }
        drawSprite(screenGraphics, highlighted ? 27 : 26, rectX(rect) + dx, rectY(rect) + dy, flags);
    }

    private static void readGameLink() {
        String appProperty;
        // The link is enabled only when the property is exactly "TRUE", compared case-sensitively.
        // Any other value, or a missing property, disables it.
        if ((appProperty = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(appProperty)) {
            gameLinkEnabled = true;
            String locale = currentLocale;
            // The URL is looked up per locale and may be null.
            gameLinkUrl = instance.getAppProperty("GameUrl-" + locale);
            String linkName;
            // The link name is replaced only when a localized name exists. Otherwise the earlier
            // value is kept.
            if ((linkName = instance.getAppProperty("GameLinkName-" + locale)) != null) {
                gameLinkName = unescapeUnicode(linkName);
            }
            return;
        }
        gameLinkEnabled = false;
    }

    private static void drawScoreBoardScreen(boolean unused) {
        if (isFullRedraw()) {
            screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            drawScoreBoard(currentGame * 333, false, true, false, true, true, false, 0);
        }
    }

    private static void drawInfoScreen() {
        drawPlainScreen(getText(14));
    }

    private static void drawDefaultLoadingScreen() {
        if (isFullRedraw()) {
            drawBackground();
            clearLoadingArea(false);
        }
        drawLoadingScreen(getText(2));
    }

    private static void drawResultsScreen(String title) {
        if (isFullRedraw()) {
            if (backgroundMode != 1) {
                screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            }
            drawScoreBoard(currentGame * 333, true, true, false, true, true, false, 0);
            drawOverlay(screenGraphics);
        }
        drawHeader(title, false, false, false);
    }

    private static void drawPlayfieldScreen(String title) {
        if (isFullRedraw()) {
            if (backgroundMode != 1) {
                screenGraphics.drawImage(backgroundImage, 0, 0, 20);
            }
            drawPlayfield(true, false, false);
            drawOverlay(screenGraphics);
            drawHud(false, false, false, false);
        }
        drawHeader(title, false, false, false);
    }

    private static void drawTurnScreen(boolean secondTurn, boolean noHeader) {
        drawGameScreen(true, false, secondTurn, true, false, true);
        if (!noHeader) {
            drawHeader(null, false, true, secondTurn);
        }
        drawTextInRect(6474014667178003L, getText(secondTurn ? 8 : 7), 0, 0);
        drawArrows(true, !secondTurn);
        drawSoftkeys();
    }

    private static void drawGameScreenFull() {
        drawGameScreen(true, false, false, true, true, true);
    }

    private static void drawReadyScreen() {
        drawGameScreen(true, false, false, true, true, true);
    }

    private static void prepareStatusText(int player) {
        if (isFullRedraw()) {
            // A negative player index selects text 138. Otherwise the player's name is inserted at
            // the start of text 115. statusText is only rebuilt on a full redraw.
            if (player < 0) {
                statusText = getText(138);
                return;
            }
            setBuffer(getText(115));
            insertText(textBuffer, 0, playerNames[player]);
            statusText = textBuffer.toString();
        }
    }

    private static void drawArrows(boolean first, boolean last) {
        int offset = getArrowOffset(true);
        // The left marker is drawn unless last is set. The right marker is drawn when first is
        // clear or last is set. From drawTurnScreen this gives the right arrow only on the first
        // turn and the left arrow only on the second.
        if (!last) {
            drawMarker(2814848552665108L, 0, -offset, 0, false);
        }
        if (!first || last) {
            drawMarker(41095445385314324L, 1, offset, 0, false);
        }
    }

    private static int interpolate(int from, int to) {
        // Elapsed time is scaled by 128 and divided by the transition length. For example, 250 ms
        // into a 500 ms transition gives 64, half of 128. The start and end times must differ.
        return from + fixedMul((getElapsedTime() << 7) / (transitionEndTime - transitionStartTime), to - from);
    }

    private static void drawNotice() {
        pushClip(356493819940L, 0, 0);
        fillClip(16777215);
        drawTextInClip(0, getText(130), 3);
        popClip();
    }

    private static void drawScoreBanner(int slide) {
        drawBackdrop(false);
        screenGraphics.setColor(16777215);
        fillRectangle(screenGraphics, 0, (screenHeight >> 1) - 9, screenWidth, 19);
        String value = formatNumber(currentScore);
        String label;
        setBuffer(label = getText(214));
        int width = textWidth(2, label) + textWidth(0, value);
        int centerX = (screenWidth >> 1) - (width >> 1);
        drawTextPair(value, null,
                slide == 0 ? centerX : interpolate(slide > 0 ? screenWidth + width : centerX, slide > 0 ? centerX : -width), 0);
        drawSoftkeys();
    }

    // Runs the lowest pending loading step; returns true once none are left.
    private boolean processLoadStep() {
        int bit = 0;
        while (bit < 32) {
            int mask = 1 << bit;
            boolean pending = (pendingLoadSteps & mask) != 0;
            if (pending) {
                // The bit is cleared and counted in loadCounters[1] before its step runs.
                // loadCounters[0] is the total shown by the loading bar. A set bit with no case,
                // such as 512, is cleared and counted but does nothing.
                pendingLoadSteps &= ~mask;
                loadCounters[1]++;
            }
            if (!pending) {
                bit++;
                continue;
            }
            switch (mask) {
                case 1:
                    // The ready flag is dropped before common initialisation rebuilds things.
                    resourcesReady = false;
                    initCommon();
                    break;
                case 2:
                    releaseResource("playgd");
                    break;
                case 4:
                    loadResource("playgd");
                    break;
                case 8:
                    releaseResource("playgf");
                    break;
                case 16:
                    loadResource("playgf");
                    break;
                case 32:
                    switch (currentGame) {
                        case 0:
                            targetX = new int[7];
                            targetY = new int[7];
                            targetSpeedX = new int[7];
                            targetSpeedY = new int[7];
                            targetTypes = new byte[7];
                            targetFrames = new byte[7];
                            targetVisible = new boolean[7];
                            targetHit = new boolean[7];
                            targetTimers = new int[7];
                            break;
                        case 1:
                            stackBlocks = new byte[20];
                            blockX = new int[4];
                            break;
                        case 2:
                            holeStates = new byte[9];
                            holeX = new int[9];
                            holeY = new int[9];
                            holeTimers = new int[9];
                            holeDelays = new int[9];
                            holeTypes = new byte[9];
                            holeFrames = new byte[9];
                            holeHits = new byte[9];
                            hammerX = new int[2];
                            hammerY = new int[2];
                            hammerHeight = new int[2];
                            hammerSpeed = new int[2];
                            hammerStates = new byte[2];
                            hammerFrames = new byte[2];
                            break;
                        default:
                            break;
                    }
                    // Only games 0 and 2 use slot arrays. They are sized to match their 7 targets
                    // and 9 holes.
                    if (currentGame % 2 == 0) {
                        slotStates = new byte[currentGame == 0 ? 7 : 9];
                        slotTimers = new int[currentGame == 0 ? 7 : 9];
                    }
                    roundScore = 0;
                    roundTime = 0;
                    roundOver = false;
                    roundWon = false;
                    roundPaused = false;
                    popupText = null;
                    bonusActive = false;
                    bonusCount = 0;
                    comboCount = 0;
                    roundStartTime = currentTime();
                    // Timestamps set far in the past make any time-since check start out long
                    // elapsed.
                    lastEventTime = -10000;
                    lastSoundTime = -10000;
                    switch (currentGame) {
                        case 0:
                            {
                                // Level files are numbered from 1. Level 0 loads
                                // "/minigame1-party1", using partyLevel in party mode and level
                                // otherwise.
                                setBuffer("/minigame1-party");
                                textBuffer.append(partyMode ? partyLevel + 1 : level + 1);
                                loadLevelData(textBuffer.toString(), "/minigame1-levels", currentGame, 5);
                                waveNumber = 1;
                                hitTotal = 0;
                                missTotal = 0;
                                streak = 0;
                                bonusPoints = 0;
                                lastHitTime = -10000;
                                phase = 0;
                                for (int index = 6; index >= 0; index--) {
                                    resetTarget(index);
                                }
                                break;
                            }
                        case 1:
                            {
                                setBuffer("/minigame2-party");
                                textBuffer.append(partyMode ? partyLevel + 1 : level + 1);
                                loadLevelData(textBuffer.toString(), "/minigame2-levels", currentGame, 5);
                                stacked = false;
                                dropping = false;
                                pieceCount = 1;
                                dropTime = -10000;
                                lastSoundTime = -10000;
                                roundPaused = false;
                                stackScore = 0;
                                toppling = false;
                                stackTimer = 0;
                                leftWidth = 2;
                                leftOffset = 0;
                                rightWidth = 2;
                                rightOffset = 0;
                                pieceSize = 1;
                                stackComplete = false;
                                for (int index = 0; index < 4; index++) {
                                    blockSpeeds[index] = 0;
                                }
                                spawnPiece(false);
                                break;
                            }
                        case 2:
                            {
                                setBuffer("/minigame3-party");
                                textBuffer.append(partyMode ? partyLevel + 1 : level + 1);
                                loadLevelData(textBuffer.toString(), "/minigame3-levels", currentGame, 2);
                                for (int index = 8; index >= 0; index--) {
                                    holeX[index] = 0;
                                    holeY[index] = 0;
                                    slotStates[index] = 0;
                                    holeStates[index] = 0;
                                    slotTimers[index] = -10000;
                                    holeTimers[index] = 0;
                                    holeDelays[index] = 0;
                                    holeTypes[index] = 0;
                                    holeFrames[index] = 0;
                                    holeHits[index] = 0;
                                }
                                for (int index = 1; index >= 0; index--) {
                                    resetHammer(index);
                                    hammerStates[index] = 0;
                                }
                                hitCount = 0;
                                missCount = 0;
                                popCount = 0;
                                popLevel = 1;
                                popInterval = 80;
                                popping = true;
                                if (partyMode) {
                                    // The first level gets 10 moles and every later level gets 7.
                                    molesTotal = partyLevel == 0 ? 10 : 7;
                                } else {
                                    molesTotal = level == 0 ? 10 : 7;
                                }
                                molesLeft = molesTotal;
                                popDuration = 10;
                                lastPopTime = -10000;
                                // The handicap applies only outside party mode, and it is added
                                // before the holes are initialised.
                                if (handicap != 0 && !partyMode) {
                                    addHandicap();
                                }
                                initHoles();
                                for (int index = 1; index >= 0; index--) {
                                    hammerY[index] = 290816;
                                    hammerHeight[index] = 194;
                                }
                                break;
                            }
                        case 3:
                            {
                                setBuffer("/minigame4-party");
                                textBuffer.append(partyMode ? partyLevel + 1 : level + 1);
                                loadLevelData(textBuffer.toString(), "/minigame4-levels", currentGame, 3);
                                runnerOffset = -7;
                                runnerScore = roundScore;
                                runnerPosition = 0;
                                runnerSpeed = 40;
                                runnerDistance = 0;
                                phase = 2;
                                obstacleCount = 0;
                                obstacleX = 0;
                                obstacleY = 0;
                                obstacleTimer = 0;
                                boostTime = 0;
                                fallTime = 0;
                                boostLevel = 0;
                                fallCount = 0;
                                falling = false;
                                boosting = false;
                                startLevel = level;
                                trackOffset = 0;
                                trackSpeed = 0;
                                trackLength = 0;
                                jumpTime = -10000;
                                jumping = false;
                                targetLane = -1;
                                laneTimer = 0;
                                gameFlags |= 2;
                                startRunner(true);
                                finished = false;
                                finishRank = 0;
                                finishTime = 0;
                                roundPaused = false;
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 64:
                    // Step 64 resets the session, releases both resource sets and zeroes all
                    // placing counts and the result total.
                    initCommon();
                    resetSession();
                    releaseResource("playgf");
                    releaseResource("playgd");
                    resultFourth = 0;
                    resultThird = 0;
                    resultFirst = 0;
                    resultSecond = 0;
                    resultTotal = 0;
                    break;
                case 128:
                    selectLanguage(languageIndex);
                    readGameLink();
                    break;
                case 256:
                    initScreen(176, 205);
                    break;
                case 1024:
                    finishLoading();
                    break;
                default:
                    break;
            }
            // At most one step runs per call. When nothing is pending, the scan reaches 32 without
            // running anything.
            break;
        }
        // True means every bit is clear, including after the final step has just run.
        if (pendingLoadSteps == 0) {
            return true;
        }
        return false;
    }

    private static void resetLoading() {
        clearPending = false;
        startTimer(1000);
    }

    private static boolean openMenu(int menu, int argument, boolean withOptions) {
        menuArgument = argument;
        if (withOptions) {
            // On failure menuArgument keeps the passed argument. Only a shown menu resets it, sets
            // the next state to 77 and clears active.
            if (!showMenu(menu, menuOptions, true, false)) {
                return false;
            }
        } else {
            if (!showMenu(menu, null, true, false)) {
                return false;
            }
        }
        menuArgument = 0;
        nextState = 77;
        active = false;
        return true;
    }
}
