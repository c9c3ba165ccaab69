import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable {
	private static byte[] resourceBuffer;
	private static int saveTime;
	private static AppTHQplay instance;
	private static Object touchLock = new Object();
	private static Graphics screenGraphics;
	private static int screenWidth;
	private static int screenHeight;
	private static int clipX1;
	private static int clipY1;
	private static int[] slotData = new int[72];
	private static int screenCount;
	private static boolean soundOn;
	private static boolean vibrationOn;
	private static int[] progressValues;
	private static int loopCount;
	private static int frameCount;
	private static boolean paused;
	private static boolean flushed;
	private static byte[] menuData;
	private static int scrollPos;
	private static int scrollMax;
	private static int itemCount;
	private static boolean modeSet;
	private static byte[][] resourceData;
	private static byte[][] imageData;
	private static Font[] fonts;
	private static String messageText;
	private static int messageStyle;
	private static long keyBits;
	private static long keyReleaseBits;
	private static long keyResp;
	private static long keyPos;
	private static long bestTime;
	private static long frameStart;
	private static int soundId;
	private static int volume;
	private static int menuItemCount;
	private static String language;
	private static int menuSelection;
	private static short[] lineLengths;
	private static int selectedCategory;
	private static int levelIndex;
	private static int modeIndex;
	private static int optionIndex;
	private static int itemIndex;
	private static Image[] splashImages;
	private static int splashIndex;
	private static int splashStartTime;
	private static volatile int state;
	private static int[] stateEntries;
	private static final Stopwatch clock;
	private static int current;
	private static int previousState;
	private static int nextState;
	private static int deadlineStart;
	private static int deadline;
	private static int lastPaintTime;
	private static boolean hasFocus;
	private static boolean redrawNeeded;
	private static boolean drawStopped;
	private static TextScroller currentSprite;
	private static int timerValue;
	private static int timerLimit;
	private static boolean headerDrawn;
	private static boolean footerDrawn;
	private static boolean drawn;
	private static int retryCount;
	private static int[] matchResults;
	private static StringBuffer inputBuffer;
	private static boolean extendedMode;
	private static byte[] valueData;
	private static int valueIndex;
	private static byte[] labelData;
	private static byte[] rankData;
	private static byte[] itemData;
	private static String[] labels;
	private static boolean noticeShown;
	private static boolean skipBlank;
	private static String introText;
	private static String resultText;

	static void paint(Graphics graphics, int width, int height) {
		// The whole frame runs under touchLock, so any other code that synchronizes on the same
		// lock cannot change state partway through a frame.
		synchronized (touchLock) {
			int h = height;
			int w = width;
			Graphics target = graphics;
			// While paused, the clock, the state-table updates, sprite stepping and key clearing
			// are all skipped. Drawing below can still happen.
			if (!isPaused()) {
				clock.update();
				// lastPaintTime still holds the previous frame's elapsed time, because it is
				// updated further down. Once it reaches deadline, command 68 is dispatched on
				// every frame until deadline or the state moves on.
				if (lastPaintTime >= deadline) {
					dispatchCommand(68);
				}
				int entry;
				// The low byte of column 0 is applied on every frame. The top byte is applied only
				// once, on the first frame after a completed draw, because drawn is set at the end
				// of the redraw block.
				applyStateParam((entry = lookupTable(0, current, 0)) & 0xff);
				if (drawn) {
					if (!headerDrawn) {
						headerDrawn = true;
						applyStateParam(entry >>> 24);
					}
					if (!footerDrawn) {
						footerDrawn = true;
						int mode;
						// Byte 1 of column 1 holds a mode. The value 255 means no mode is set.
						if ((mode = lookupTable(0, current, 1) >> 8 & 0xff) != 255) {
							setStateMode(mode);
						}
					}
				}
				if (currentSprite != null) {
					currentSprite.step();
					updateSpritePosition();
				}
				// clear the one-shot key bits consumed by the last frame
				keyBits &= ~keyReleaseBits;
				keyReleaseBits = 0L;
				keyResp &= ~bestTime;
				bestTime = 0L;
				keyPos &= ~frameStart;
				frameStart = 0L;
			}
			setClipRect(target, 0, 0, w, h);
			Graphics screen = target;
			// The elapsed time is recorded after the logic step and before drawing. The next
			// frame's deadline check reads this value.
			lastPaintTime = clock.getElapsed();
			// A redraw happens only when hasFocus is set, column 1's low byte is non-zero, or the
			// game is paused. Otherwise drawing is skipped, but finishFrame, the pause bar and the
			// message box still run.
			int forceRedraw = (lookupTable(0, current, 1) & 0xff) != 0 ? 1 : 0;
			if ((!hasFocus && forceRedraw == 0 && !isPaused() ? 0 : 1) != 0) {
				hasFocus = false;
				// drawStopped carries this frame's redrawNeeded value, which is then reset for the
				// next request.
				drawStopped = redrawNeeded;
				redrawNeeded = false;
				Graphics screenCopy = screen;
				AppTHQplay.screenGraphics = screen;
				// slotData is refilled from index 0 on every frame. The logical screen is always
				// 176x205, whatever width and height are passed in.
				screenCount = 0;
				clipX1 = 0;
				clipY1 = 0;
				AppTHQplay.slotData[screenCount++] = 176;
				screenWidth = 176;
				AppTHQplay.slotData[screenCount++] = 205;
				screenHeight = 205;
				// When paused, the screen is first cleared to black so the state drawing sits on a
				// known background.
				if (isPaused()) {
					AppTHQplay.screenGraphics.setColor(0);
					fillRectAt(AppTHQplay.screenGraphics, 0, 0, 176, 205);
				}
				switch (current) {
					case 1:
						showLoadingScreen(getString(64));
						break;
					case 2:
						showLoadingScreen(getString(4));
						break;
					case 3:
						showPanel(getString(4));
						break;
					case 4:
						showPanel(getString(4));
						break;
					case 5:
						showBanner(getString(4));
						break;
					case 6:
						showBanner(getString(4));
						break;
					case 7:
						showCaption(getString(1));
						break;
					case 8:
						if (isReady()) {
							drawBackground();
							drawHud();
							drawFrames(9851860415021161L, 24207058450907140L, 24207539487244292L, 28);
						}
						break;
					case 9:
						if (!skipBlank) {
							drawBlankScreen(false);
						}
						showCaption(getString(1));
						break;
					case 10:
						showDialog(getString(0));
						break;
					case 11:
						showDialog(getString(0));
						break;
					case 12:
						if (isPaused()) {
							drawBackground();
						}
						break;
					case 14:
						{
							showLoadingScreen(getString(extendedMode ? 193 : 5));
							int type = getEntryType(stateEntries[current]);
							// In extended mode, entry types 27, 28 and 29 skip this screen and
							// continue at once.
							if (extendedMode && (type == 28 || type == 29 || type == 27)) {
								continueFlow();
							}
							break;
						}
					case 15:
						progressValues[0] = 128;
						// The progress is clamped to the span and scaled to 0..128. For example, a
						// span of 2000 ms with 500 ms elapsed gives (500 << 7) / 2000 = 32.
						progressValues[1] = (min(getProgress(), deadline - deadlineStart) << 7) / (deadline - deadlineStart);
						showCaption(getString(1));
						break;
					case 16:
						drawTextScreen(introText, true, false, false);
						break;
					case 17:
						showLoadingScreen(getString(81));
						break;
					case 18:
						drawBlankScreen(false);
						showCaption(getString(1));
						break;
					case 19:
						showCaption(getString(1));
						break;
					case 20:
						showLoadingScreen(getString(62));
						break;
					case 21:
						showLoadingScreen(getString(74));
						break;
					case 22:
						{
							AppTHQplay app = AppTHQplay.instance;
							if (noticeShown) {
								showLoadingScreen(getString(75));
								break;
							}
							refreshLayout();
							drawLabel(6474014667178003L, getString(142 + selectedCategory), 0, 0);
							drawHud();
							drawButtons(false, false);
							if (!hasPendingAction()) {
								continueFlow();
							}
							break;
						}
					case 23:
						if (extendedMode) {
							refreshLayout();
							drawTextScreen(getString(130), false, false, false);
						}
						break;
					case 24:
						showCaption(getString(1));
						break;
					case 25:
						drawLogoScreen(false);
						break;
					case 26:
						showCaption(getString(1));
						break;
					case 27:
						drawMenuFrame(true, false, false, true, true, true);
						break;
					case 28:
						drawMessageScreen(getString(16), false, false, false, false);
						break;
					case 29:
						showLoadingScreen(getString(76));
						break;
					case 30:
						showLoadingScreen(getString(77));
						break;
					case 31:
						showNotice(getString(13));
						break;
					case 32:
						{
							AppTHQplay app = AppTHQplay.instance;
							layoutHorizontal();
							drawLabel(6474014667178003L, labels[getLabelIndex()], scaleTimeOffset(-screenWidth, 0), 0);
							break;
						}
					case 33:
						drawMessageScreen(null, true, false, false, false);
						drawLabel(6474014667178003L, labels[getLabelIndex()], 0, 0);
						break;
					case 34:
						drawLogoScreen(false);
						break;
					case 35:
						showCaption(getString(1));
						break;
					case 36:
						drawListScreen(true);
						break;
					case 37:
						showCaption(getString(1));
						break;
					case 38:
						showPrompt(getString(142 + selectedCategory));
						break;
					case 39:
						showPrompt(getString(218 + getRankIndex()));
						break;
					case 40:
						drawSummary();
						break;
					case 41:
						{
							AppTHQplay app = AppTHQplay.instance;
							showHelp();
							break;
						}
					case 42:
						{
							AppTHQplay app = AppTHQplay.instance;
							showHelp();
							break;
						}
					case 43:
						drawListScreen(false);
						break;
					case 44:
						showCaption(getString(2));
						break;
					case 45:
						drawListScreen(false);
						break;
					case 46:
						showCaption(getString(1));
						break;
					case 47:
						showHelp();
						break;
					case 48:
						drawDirectionScreen(1);
						break;
					case 49:
						drawDirectionScreen(0);
						break;
					case 50:
						drawDirectionScreen(0);
						break;
					case 51:
						drawDirectionScreen(-1);
						break;
					case 52:
						drawListScreen(false);
						break;
					case 53:
						{
							AppTHQplay app = AppTHQplay.instance;
							showCaption(getString(2));
							if (isReady()) {
								refreshDetails();
							}
							break;
						}
					case 54:
						showMessage(getString(23));
						break;
					case 55:
						showMessage(getString(25));
						break;
					case 56:
						drawLogoScreen(false);
						break;
					case 57:
						showCaption(getString(1));
						break;
					case 58:
						drawListScreen(false);
						break;
					case 59:
						showCaption(getString(1));
						break;
					case 60:
						drawListScreen(false);
						break;
					case 61:
						showCaption(getString(2));
						break;
					case 62:
						{
							AppTHQplay app = AppTHQplay.instance;
							layoutHorizontal();
							drawLabel(6474014667178003L, labels[getLabelIndex()], scaleTimeOffset(-screenWidth, 0), 0);
							break;
						}
					case 63:
						drawMessageScreen(null, true, false, false, false);
						drawLabel(6474014667178003L, labels[getLabelIndex()], 0, 0);
						break;
					case 64:
						{
							AppTHQplay app = AppTHQplay.instance;
							layoutVertical();
							drawLabel(6474014667178003L, labels[getLabelIndex()], scaleTimeOffset(0, -screenWidth), 0);
							break;
						}
					case 66:
						showCaption(getString(1));
						break;
					case 67:
						{
							String notice = getString(13);
							int dx = 0;
							int dy = 0;
							String caption = notice;
							if (isReady()) {
								drawMenuFrame(false, false, false, false, false, false);
							}
							drawTextScreen(caption, false, false, false);
							break;
						}
					case 68:
						drawMenuFrame(false, false, false, false, false, false);
						break;
					case 70:
						{
							AppTHQplay app = AppTHQplay.instance;
							int match;
							selectMatch(match = findMatch());
							if (match >= 0) {
								layoutHorizontal();
							} else {
								drawMenuFrame(true, false, false, true, true, true);
							}
							drawLabel(6474014667178003L, resultText, scaleTimeOffset(-screenWidth, 0), 0);
							break;
						}
					case 71:
						{
							int match;
							selectMatch(match = findMatch());
							drawMenuFrame(true, false, false, true, match < 0, true);
							if (resultText != null) {
								// Text at least 88 pixels wide, which is half the screen, is
								// shifted by 12, except for string 138.
								drawLabel(6474014667178003L, resultText, !resultText.equals(getString(138)) && textWidth(0, resultText) >= 88 ? 12 : 0, 0);
							}
							drawHud();
							break;
						}
					case 72:
						{
							Graphics menuGraphics = AppTHQplay.screenGraphics;
							int offset = 0;
							setClipRect(menuGraphics, 0, 0, 176, 205);
							menuGraphics.setColor(16777215);
							fillRectAt(menuGraphics, 0, 0, 176, 205);
							Font font;
							// The row height shrinks to fit all items, and a count of 0 is treated
							// as 1. For example, a font height of 14 gives lineHeight 16 and
							// areaHeight 189. With 20 items, rowHeight is min(16, 9) = 9.
							int lineHeight = (font = Font.getFont(0, 0, 0)).getHeight() + 2;
							int areaHeight = 205 - lineHeight;
							int rowHeight = min(lineHeight, areaHeight / (menuItemCount == 0 ? 1 : menuItemCount));
							menuGraphics.setFont(font);
							// The list is centred in the area above the bottom soft-key line. With
							// 20 rows of 9 pixels, y starts at 94 - 90 = 4.
							int y = (areaHeight >> 1) - (menuItemCount * rowHeight >> 1);
							for (int index = 0; index < menuItemCount; index++) {
								String item = getMenuItem(index);
								if (menuSelection == index) {
									menuGraphics.setColor(4473924);
									fillRectAt(menuGraphics, 0, y, 176, rowHeight);
									menuGraphics.setColor(16777215);
								} else {
									menuGraphics.setColor(4473924);
								}
								// Anchor 17 is HCENTER|TOP. The soft-key labels below use
								// BOTTOM|LEFT (36) and BOTTOM|RIGHT (40).
								menuGraphics.drawString(item, 88, y + 1, 17);
								y += rowHeight;
							}
							if (!isPaused()) {
								menuGraphics.setColor(4473924);
								// The token is chosen by the position of language in the code
								// list. Every label list must keep the same order as that list.
								String select = getToken("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfToken("en,de,es,fr,it", language),
										',');
								String exit = getToken("Exit,Been.,Salir,Quit.,Esci", indexOfToken("en,de,es,fr,it", language), ',');
								menuGraphics.drawString(select, 2, 203, 36);
								menuGraphics.drawString(exit, 174, 203, 40);
							}
							break;
						}
					case 73:
						if (extendedMode) {
							drawTextScreen(getString(130), true, false, false);
						}
						break;
					case 74:
						if (extendedMode) {
							drawTextScreen(getString(130), true, false, false);
						}
						break;
					case 75:
						drawTextScreen(getString(58), true, false, false);
						break;
					case 76:
						if (extendedMode) {
							drawTextScreen(getString(59), true, false, false);
						}
						break;
					case 77:
						if (extendedMode) {
							drawMessageScreen(getString(59), false, false, false, false);
						}
						break;
					case 78:
						if (extendedMode) {
							drawMessageScreen(getString(195), false, false, false, false);
						}
						break;
					case 79:
						clearScreen(16777215);
						drawHud();
						break;
					case 80:
						drawBackground();
						break;
					case 81:
						showCaption(getString(1));
						break;
					case 82:
						clearScreen(0);
						drawHud();
						break;
					case 83:
						drawLogoScreen(false);
						break;
					case 84:
						drawLogoScreen(false);
						break;
					case 85:
						showCaption(getString(2));
						break;
					case 86:
						drawLogoScreen(false);
						break;
					case 87:
						drawLogoScreen(false);
						break;
					case 88:
						showCaption(getString(1));
						break;
					case 91:
						refreshLayout();
						drawTextScreen(getString(14), false, false, false);
						break;
					case 92:
						drawLogoScreen(false);
						break;
					case 93:
						showCaption(getString(1));
						break;
					case 95:
						drawMessageScreen(null, true, false, false, false);
						break;
					case 96:
						layoutVertical();
						break;
					case 97:
						{
							refreshLayout();
							Graphics valueGraphics = AppTHQplay.screenGraphics;
							Graphics fillTarget = valueGraphics;
							int white = 16777215;
							Graphics colorTarget = valueGraphics;
							valueGraphics.setColor(white);
							fillRectAt(fillTarget, 0, 0, screenWidth, scaleTimeOffset(0, 19));
							String value = formatValue(valueIndex);
							setTitle(getString(214));
							long spriteId = 11534355L;
							drawSprite(11534355L, 0, 0);
							drawText(value, null, scaleTimeOffset(-(textWidth(0, inputBuffer.toString()) + textWidth(0, value)), 0), 0);
							popGraphicsState();
							break;
						}
					case 98:
						drawLogoScreen(false);
						break;
					case 99:
						showCaption(getString(1));
						break;
					case 100:
						{
							AppTHQplay app = AppTHQplay.instance;
							drawGameScreen(false, true);
							break;
						}
					case 101:
						{
							AppTHQplay app = AppTHQplay.instance;
							drawGameScreen(false, false);
							break;
						}
					case 104:
						drawMenuFrame(true, false, true, true, false, true);
						drawTextScreen(null, false, true, true);
						drawButtons(true, false);
						drawLabel(6474014667178003L, getString(8), 0, 0);
						break;
					case 105:
						drawMenuFrame(true, false, true, true, false, true);
						drawLabel(6474014667178003L, getString(8), 0, 0);
						drawHud();
						break;
					case 106:
						{
							AppTHQplay app = AppTHQplay.instance;
							drawGameScreen(true, true);
							if (getProgress() < 1500) {
								Effects.play();
							}
							break;
						}
					case 107:
						{
							AppTHQplay app = AppTHQplay.instance;
							drawGameScreen(true, false);
							break;
						}
					case 108:
						drawMenuFrame(true, false, true, true, true, true);
						drawLabel(6474014667178003L, getString(7), scaleTimeOffset(0, -screenWidth), 0);
						break;
					case 109:
						drawMenuFrame(true, false, true, true, true, true);
						drawLabel(6474014667178003L, getString(8), scaleTimeOffset(screenWidth, 0), 0);
						break;
					case 110:
						drawMenuFrame(true, false, false, true, true, true);
						drawLabel(6474014667178003L, getString(8), scaleTimeOffset(0, screenWidth), 0);
						break;
					case 111:
						drawMenuFrame(true, false, false, true, true, true);
						drawLabel(6474014667178003L, getString(7), scaleTimeOffset(-screenWidth, 0), 0);
						break;
					case 112:
						drawMenuFrame(true, false, true, true, true, true);
						break;
					case 113:
						drawMenuFrame(true, false, true, true, false, true);
						drawTextScreen(null, false, true, true);
						break;
					case 115:
						drawMenuFrame(true, false, true, true, false, true);
						drawTextScreen(getString(18), false, false, true);
						break;
					case 116:
						showCaption(getString(1));
						break;
					case 117:
						drawMessageScreen(null, true, false, false, false);
						break;
					case 118:
						drawMessageScreen(getString(18), false, false, true, false);
						break;
					case 119:
						drawMenuFrame(true, false, false, true, true, true);
						break;
					case 120:
						drawMessageScreen(null, true, false, false, false);
						break;
					case 121:
						showCaption(getString(1));
						break;
					case 122:
						showCaption(getString(2));
						break;
					case 123:
						showLoadingScreen(getString(60));
						break;
					case 124:
						drawBlankScreen(false);
						showCaption(getString(1));
						break;
					case 125:
						drawTextScreen(getString(15), true, false, false);
						break;
					case 126:
						{
							AppTHQplay app = AppTHQplay.instance;
							drawOverview();
							break;
						}
					case 127:
						showLoadingScreen(getString(6));
						if (isReady() && !hasItem(itemIndex)) {
							continueFlow();
						}
						break;
					case 128:
						drawTextScreen(getString(14), true, false, false);
						break;
					case 129:
						drawBackground();
						drawBlankScreen(false);
						break;
					case 130:
						showCaption(getString(1));
						break;
					case 131:
						drawTextScreen(getString(20), true, false, false);
						break;
					case 132:
						drawTextScreen(getString(63), true, false, false);
						break;
					case 133:
						showLoadingScreen(getString(62));
						break;
					case 134:
						drawTextScreen(getString(14), true, false, false);
						break;
					case 135:
						showPanel(getString(72));
						break;
					case 136:
						drawTextScreen(getString(72), true, false, false);
						break;
					case 137:
						drawMenuFrame(true, false, true, true, true, true);
						break;
					case 138:
						drawTextScreen(getString(14), true, false, false);
						break;
					case 139:
						drawOverview();
						break;
					case 140:
						drawBlankScreen(false);
						showCaption(getString(2));
						break;
					case 141:
						drawTextScreen(getString(3), true, false, false);
						break;
					case 142:
						showLoadingScreen(getString(70));
						break;
					case 143:
						showPanel(getString(121 + modeIndex));
						break;
					case 144:
						drawSummary();
						drawAnimation(8444365273038988L, 0);
						break;
					case 145:
						drawTextScreen(getString(121 + modeIndex), true, false, false);
						break;
					case 146:
						refreshLayout();
						drawAnimation(8444365273038988L, 0);
						break;
					case 147:
						refreshLayout();
						drawTextScreen(getString(122), false, false, false);
						break;
					case 148:
						drawSummary();
						break;
					case 149:
						showPrompt(getString(142 + selectedCategory));
						break;
					case 150:
						{
							// splash sequence: advance to the next image every 3 seconds
							int now = getProgress();
							int frame = splashIndex;
							// The splash advances at most one image per frame and stops at index
							// 2, so splashImages needs at least three entries.
							if (now - splashStartTime > 3000 && frame < 2) {
								frame++;
							}
							// If nothing changed and no redraw is ready, the frame is left as it
							// is instead of repainting the same image.
							if (!isReady() && frame == splashIndex) {
								break;
							}
							int shown = frame;
							int white = 16777215;
							setClipRect(AppTHQplay.screenGraphics, 0, 0, 176, 205);
							AppTHQplay.screenGraphics.setColor(white);
							fillRectAt(AppTHQplay.screenGraphics, 0, 0, 176, 205);
							// Anchor 3 is HCENTER|VCENTER, which centres the image on (88, 102).
							AppTHQplay.screenGraphics.drawImage(splashImages[frame], 88, 102, 3);
							if (splashIndex != frame) {
								splashIndex = frame;
								splashStartTime = now;
								// Once the splash has moved on, the previous image's slot is set
								// to null. An earlier frame is never shown again.
								if (splashIndex > 0) {
									splashImages[splashIndex - 1] = null;
								}
							}
							break;
						}
					case 151:
						drawTextScreen(getString(146 + optionIndex), true, false, false);
						break;
					case 152:
						drawBackground();
						break;
					case 153:
						showCaption(getString(1));
						break;
					case 154:
						showNotice(getString(146 + optionIndex));
						break;
					default:
						break;
				}
				if (saveTime > 0) {
					// For 2500 ms after saveTime, this overlay covers the whole screen and keeps
					// requesting renders. After that, saveTime drops to 0 and the overlay stops.
					if (saveTime >= clock.getElapsed() - 2500) {
						AppTHQplay.screenGraphics.setColor(16777215);
						AppTHQplay.screenGraphics.fillRect(0, 0, 176, 205);
						AppTHQplay.screenGraphics.setColor(0);
						AppTHQplay.screenGraphics.drawString(new StringBuffer().append("TST ").append(resourceBuffer != null).toString(), 88,
								102, 17);
						requestRender(true);
					} else {
						saveTime = 0;
					}
				}
				// screenGraphics is only set inside the redraw block and is cleared before leaving
				// it.
				AppTHQplay.screenGraphics = null;
				drawStopped = false;
				drawn = true;
			}
			// finishFrame runs on every paint, whether or not a redraw took place.
			finishFrame();
			if (isPaused()) {
				// pause bar at the bottom of the screen
				Graphics overlay = graphics;
				// The bar is always 68 pixels high and spans y 137 to 205. The grey line sits at y
				// 139.
				int barHeight = max(44, 68);
				overlay.setColor(0);
				fillRectAt(overlay, 0, 205 - barHeight, 176, barHeight);
				overlay.setColor(13421772);
				drawLineAt(overlay, 1, 205 - barHeight + 2, 174, 205 - barHeight + 2);
				overlay.setFont(Font.getFont(0, 0, 0));
				// With no language set, the first token of each list is used.
				overlay.drawString(language == null ? getToken("Paused,Pausiert,En pausa,Pause,In pausa", 0, ',')
						: getToken("Paused,Pausiert,En pausa,Pause,In pausa", indexOfToken("en,de,es,fr,it", language), ','), 88,
						205 - barHeight + 6, 17);
				overlay.drawString(language == null ? getToken("Resume,Weiter,Seguir,Retour,Riprendi", 0, ',')
						: getToken("Resume,Weiter,Seguir,Retour,Riprendi", indexOfToken("en,de,es,fr,it", language), ','), 2, 203, 36);
			}
			int areaHeight = height;
			int areaWidth = width;
			Graphics out = graphics;
			// The message box uses the real width and height, not the 176x205 logical size. It is
			// drawn after the pause bar, so it covers it.
			if (AppTHQplay.messageText != null) {
				// word-wrapped message box over the whole screen
				out.setColor(6710886);
				fillRectAt(out, 0, 0, areaWidth, areaHeight);
				String text = AppTHQplay.messageText;
				int style = AppTHQplay.messageStyle;
				int style2 = AppTHQplay.messageStyle;
				int anchor = 6;
				int lineStyleArg = style2;
				int fontArg = style;
				String msg = text;
				int msgHeight = areaHeight;
				int msgWidth = areaWidth;
				int startY = 0;
				int startX = 0;
				Graphics msgGraphics = out;
				int flags = 1;
				// The value 6 sets bits 2 and 4. Bit 2 centres the block vertically. Bit 0x20,
				// bottom alignment, is not set here.
				int align = 6;
				int styleB = lineStyleArg;
				int styleA = fontArg;
				String lineText = msg;
				int boxHeight = msgHeight;
				int boxWidth = msgWidth;
				int y = 0;
				int x = 0;
				Graphics lineGraphics = out;
				int reserved = 0;
				boolean special = isSpecialText(lineText);
				// The total height is measured before the loop, because the first line's y
				// position depends on it.
				int totalHeight = measureTextHeight(boxWidth, boxHeight, lineText, styleA, styleB);
				int offset = 0;
				int lineStyle = -1;
				short length;
				// At most 20 lines are drawn. The loop also stops at the first negative length in
				// lineLengths.
				for (int line = 0; line < 20 && (length = lineLengths[line]) >= 0; line++) {
					int lineHeight = getLineHeight(lineStyle = getLineStyle(lineStyle, lineText, offset, styleA, styleB));
					if (line == 0) {
						if ((align & 2) != 0) {
							// The first line is centred as a block. For example, boxHeight 205,
							// totalHeight 60 and lineHeight 15 give 102 - 30 + 7 = 79.
							y = y + (boxHeight >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
						} else if ((align & 0x20) != 0) {
							y = boxHeight - totalHeight + lineHeight;
						}
					}
					drawTextLine(lineGraphics, lineStyle, lineText, offset, length, -1, x, y, align, special, boxWidth);
					y += lineHeight;
					// offset moves through the text by each line's length, so the lengths must add
					// up to no more than the text length.
					offset += length;
				}
			}
			// drawCheckReport is drawn last on every paint, including while paused, on top of
			// everything else.
			drawCheckReport(graphics, width, height);
		}
	}
}
