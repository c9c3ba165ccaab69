import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable {
	private static GameView view;
	private static AppTHQplay instance;
	private static Object lock = new Object();
	private static int tickCount;
	private static final int[] keyCodes = new int[16];
	private static SoundChannel[] soundChannels = new SoundChannel[1];
	private static boolean running;
	private static int stage;
	private static int[] palette;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static boolean keyRepeat;
	private static boolean loaded;
	private static boolean exiting;
	private static int frameTime;
	private static boolean initialized;
	private static short[][] spriteFrames;
	private static byte[][] tileData;
	private static byte[][] mapData;
	private static byte[][] fontData;
	private static String title;
	private static int loadStep;
	private static long lastTick;
	private static long startTime;
	private static long lastFrameTime;
	private static int scrollOffset;
	private static int scrollTarget;
	private static int viewWidth;
	private static int viewHeight;
	private static int round;
	private static int selectedSlot;
	private static int opponentRound;
	private static int outcome;
	private static int resultIndex;
	private static int opponentCount;
	private static int difficulty;
	private static Thread[] threads;
	// 1 while suspended, 2 while running
	private static volatile int runState;
	private static byte[][] resources;
	private static int[] screenStack;
	private static final Clock clock;
	private static int currentScreen;
	private static int pendingAction;
	private static int[] keyActions;
	private static int[] softKeyActions;
	private static int softKeyCount;
	private static int screenStartTime;
	private static int screenDeadline;
	private static boolean redrawRequested;
	private static boolean fullRedrawRequested;
	private static boolean forceActive;
	private static Popup popup;
	private static int itemCount;
	private static int selectedItem;
	private static boolean leaveActionRun;
	private static boolean screenScrolled;
	private static boolean screenPressed;
	private static boolean switchingScreen;
	// screen each screen was entered from
	private static int[] backLinks;
	private static StringBuffer textBuffer;
	private static boolean finished;
	private static byte[] saveData;
	private static int[] scores;
	private static int points;
	private static Graphics graphics;
	private static int bestPoints;
	private static byte[][] levelData;
	private static byte[][] stringData;
	private static byte[] settings;
	private static byte[] progress;
	private static byte[] unlocks;
	private static byte[] records;
	private static Clock gameClock;
	private static boolean completed;
	private static boolean hintShown;
	private static int bonusLevel;
	private static byte variant;
	private static StringBuffer numberBuffer;
	private static String playerName;
	private static boolean alternateText;

	// ***
	private static boolean isRunning() {
		if (runState == 2) {
			return true;
		}
		return false;
	}

	// ***
	private static void suspend(boolean external) {
		// These two lines run even when already suspended.
		lastTick = 0L;
		invalidate();
		// Only a running game is suspended, so repeated calls do nothing more.
		if (runState == 2) {
			runState = 1;
			clock.pause();
			stopWorker(1);
			running = false;
			for (int n = 0; n < 1; n++) {
				if (soundChannels[0] != null) {
					soundChannels[0].stop();
				}
			}
			requestRedraw(true);
			view.refresh();
		}
	}

	// ***
	private static void resumeRunning() {
		// Only acts when suspended; runState is set before the clock and worker restart.
		if (runState == 1) {
			runState = 2;
			lastTick = 0L;
			invalidate();
			running = true;
			for (int n = 0; n < 1; n++) {
				if (soundChannels[0] != null) {
					soundChannels[0].start(true);
				}
			}
			requestRedraw(true);
			clock.resume();
			startWorker(1);
			view.refresh();
		}
	}

	// ***
	static int currentTime() {
		return clock.now();
	}

	// ***
	private static int timeoutProgress() {
		// Elapsed time over the whole window, e.g. start 1000, deadline 4000, now 2500 gives
		// ratio(1500, 3000).
		return ratio(clock.now() - screenStartTime, screenDeadline - screenStartTime);
	}

	// ***
	private static boolean runKeyAction(int key) {
		int action;
		// -128 marks a key with no action.
		if ((action = keyActions[key]) == -128) {
			return false;
		}
		performAction(action);
		return true;
	}

	// ***
	private static int softKeyAction(int index) {
		// Indexes past softKeyCount yield the -128 no-action marker.
		if (softKeyCount <= index) {
			return -128;
		}
		return softKeyActions[index];
	}

	// ***
	static void requestRedraw(boolean full) {
		redrawRequested = true;
		// A full request stays set; a later partial request never downgrades it.
		fullRedrawRequested = fullRedrawRequested || full;
	}

	// ***
	static boolean isActive() {
		// forceActive reports active even while suspended.
		if (!forceActive && !isRunning()) {
			return false;
		}
		return true;
	}

	// ***
	// Leaves the current screen and enters the given one; back is true when returning.
	private static void showScreen(int screenId, boolean back) {
		// When moving forward to a screen that already has a back link, the chain is unwound from
		// the current screen back to it, so the target keeps its first back link; otherwise the
		// current screen becomes its back link. Going back only clears the leaving screen's link.
		int previous = currentScreen;
		if (!back) {
			if (backLinks[screenId] != 0) {
				int next;
				for (int link = previous; link != screenId && link != 0; link = next) {
					next = backLinks[link];
					backLinks[link] = 0;
				}
			} else {
				backLinks[screenId] = previous;
			}
		} else {
			backLinks[previous] = 0;
		}
		switchingScreen = true;
		// Field 0 of the screen table packs actions: top byte runs once on leave, bits 8 to 15 on
		// every leave, bits 16 to 23 on entry.
		int leaveInfo = screenValue(0, currentScreen, 0);
		// Guarded by leaveActionRun so the once-only leave action is not repeated if showScreen is
		// re-entered before the switch completes.
		if (!leaveActionRun) {
			runAction(leaveInfo >>> 24);
			leaveActionRun = true;
		}
		runAction(leaveInfo >> 8 & 0xff);
		// Any open popup is closed before the reference is dropped.
		if (popup != null) {
			Popup.closeAll();
		}
		popup = null;
		itemCount = 0;
		selectedItem = 0;
		resetScroll();
		scrollOffset = 0;
		scrollTarget = 0;
		// The entry action must run after currentScreen is set, so it sees the new screen.
		currentScreen = screenId;
		leaveActionRun = false;
		screenPressed = false;
		screenScrolled = false;
		runAction(screenValue(0, currentScreen, 0) >> 16 & 0xff);
		int kind;
		// Field 2's low byte is the screen kind: 1 builds a popup with text, 2 is a list of items.
		if ((kind = screenValue(0, currentScreen, 2) & 0xff) == 1) {
			Popup created = createPopup();
			popup = created;
			int textId = screenValue(0, currentScreen, 2) >> 16 & 0xff;
			String text;
			// A text id of 0 means the text is built here per screen; any other id reads text id
			// plus 90, e.g. 5 gives text 95.
			if (textId == 0) {
				switch (currentScreen) {
					case 16:
						resetText((String) null);
						if (alternateText) {
							textBuffer.append(getText(125));
						} else {
							textBuffer.append(getText(124));
						}
						insertParam(textBuffer, 0, playerName);
						text = textBuffer.toString();
						break;
					case 23:
						text = getText(186);
						break;
					case 28:
						text = getText(235);
						break;
					case 31:
						{
							boolean unlocked;
							String name = (unlocked = isBonusUnlocked()) ? numberText(bonusLevel + 1) : getText(142 + selectedSlot);
							resetText(getText(unlocked ? 114 : 113));
							insertParam(textBuffer, 0, name);
							String line = textBuffer.toString();
							String status = statusLine();
							textBuffer.setLength(0);
							textBuffer.append(status);
							textBuffer.append('|');
							textBuffer.append(line);
							text = textBuffer.toString();
							break;
						}
					case 33:
						text = getText(201 + selectedSlot);
						break;
					case 38:
						text = getText(175 + selectedSlot);
						break;
					case 39:
						text = summaryText(false);
						break;
					case 41:
						text = getText(variant == 0 ? 27 : 28);
						break;
					case 42:
						text = getText(variant == 0 ? 29 : 30);
						break;
					case 47:
						text = getText(completed ? 33 : variant == 0 ? 31 : 32);
						break;
					case 54:
						{
							String pointsText = numberText(points);
							// A best of 0 means no earlier record, so only the current points are
							// shown.
							if (bestPoints == 0) {
								resetText(getText(116));
								insertParam(textBuffer, 0, pointsText);
							} else {
								String bestText = numberText(bestPoints);
								textBuffer.setLength(0);
								if (isNewRecord()) {
									textBuffer.append(getText(133));
									textBuffer.append(" ");
								}
								textBuffer.append(getText(108));
								insertParam(textBuffer, 0, bestText);
								insertParam(textBuffer, 1, pointsText);
							}
							text = textBuffer.toString();
							break;
						}
					case 55:
						text = getText(134);
						break;
					case 63:
						{
							String totalText = numberText(totalValue());
							resetText(getText(237));
							insertParam(textBuffer, 0, totalText);
							text = textBuffer.toString();
							break;
						}
					case 67:
						text = statusLine();
						break;
					case 73:
						text = getText(188);
						break;
					case 74:
						text = getText(189);
						break;
					case 75:
						text = getText(191);
						break;
					case 76:
						text = instance.infoText();
						break;
					case 77:
						text = finished ? getText(194) : null;
						break;
					case 78:
						text = instance.infoText();
						break;
					case 91:
						{
							resetText(getText(98));
							if (finished) {
								text = textBuffer.toString();
								break;
							}
							textBuffer.append(" ");
							textBuffer.append(getText(99));
							text = textBuffer.toString();
							break;
						}
					case 95:
						text = getText(233);
						break;
					case 101:
						{
							String slotName = getText(142 + selectedSlot);
							String scoreText = numberText(scores[selectedSlot]);
							resetText(getText(scores[selectedSlot] == 0 ? 104 : 105));
							// A score of 0 shows the slot name instead of the number.
							insertParam(textBuffer, 0, scores[selectedSlot] == 0 ? slotName : scoreText);
							text = textBuffer.toString();
							break;
						}
					case 102:
						text = null;
						break;
					case 103:
						text = null;
						break;
					case 104:
						{
							String summary = summaryText(true);
							int entry = selectedEntry();
							resetText(getText(101));
							// Parameter 10 is filled before parameter 0.
							insertParam(textBuffer, 10, getText(entry + 218));
							insertParam(textBuffer, 0, summary);
							text = textBuffer.toString();
							break;
						}
					case 107:
						{
							if (isSlotComplete(selectedSlot)) {
								text = getText(236);
								break;
							}
							int required;
							String requiredText = numberText(required = requiredPoints());
							resetText(getText(points >= required ? 107 : 234));
							int requirement = requirementEntry();
							insertParam(textBuffer, 0, getText(requirement + 218));
							insertParam(textBuffer, 1, requiredText);
							text = textBuffer.toString();
							break;
						}
					case 113:
						text = isSlotComplete(selectedSlot) ? getText(238) : getText(179 + selectedSlot);
						break;
					case 114:
						text = null;
						break;
					case 115:
						resetText(getText(109));
						text = textBuffer.toString();
						break;
					case 117:
						text = getText(finished ? 192 : 102);
						break;
					case 118:
						resetText(getText(103));
						// difficulty is 1-based here, so difficulty 1 picks text 154.
						insertParam(textBuffer, 0, getText(154 + difficulty - 1));
						if (hintShown) {
							textBuffer.append(" ");
							textBuffer.append(getText(136));
						}
						text = textBuffer.toString();
						break;
					case 128:
						text = getText(230 + difficulty);
						break;
					case 131:
						text = finished ? getText(187) : getText(117);
						break;
					case 132:
						resetText(getText(95));
						for (int n = 0; n < 4; n++) {
							numberBuffer.setLength(0);
							numberBuffer.append(scores[n]);
							insertParam(textBuffer, n, numberBuffer.toString());
						}
						text = textBuffer.toString();
						break;
					case 134:
						text = getText(21);
						break;
					case 136:
						{
							String version = instance.getAppProperty("MIDlet-Version");
							String name = instance.getAppProperty("MIDlet-Name");
							StringBuffer buffer;
							// Built in its own buffer, leaving textBuffer untouched.
							insertParam(buffer = new StringBuffer(getText(120)), 0, version);
							insertParam(buffer, 1, name);
							text = buffer.toString();
							break;
						}
					case 138:
						text = getText(22);
						break;
					case 145:
						text = getText(183 + resultIndex);
						break;
					case 147:
						text = getText(184);
						break;
					case 149:
						text = getText(175 + selectedSlot);
						break;
					case 151:
						{
							// Rounds are shown offset by 2, so round 0 reads as 2.
							String roundText = numberText(round + 2);
							String opponentText = numberText(opponentRound + 2);
							resetText(getText(118));
							insertParam(textBuffer, 0, roundText);
							insertParam(textBuffer, 1, getText(139 + outcome));
							String result = textBuffer.toString();
							if (opponentCount > 0) {
								resetText(result);
								textBuffer.append('|');
								textBuffer.append(getText(119));
								insertParam(textBuffer, 2, getText(142 + selectedSlot));
								insertParam(textBuffer, 3, opponentText);
								result = textBuffer.toString();
							}
							text = result;
							break;
						}
					case 154:
						resetText(getText(111 + opponentCount));
						if (opponentCount > 0) {
							insertParam(textBuffer, 0, getText(142 + selectedSlot));
							insertParam(textBuffer, 1, getText(196 + opponentRound));
						}
						text = textBuffer.toString();
						break;
					default:
						text = null;
						break;
				}
			} else {
				text = getText(textId + 90);
			}
			created.setText(text);
		} else if (kind == 2) {
			itemCount = getItemCount();
			// The selection is clamped to the last item; with no items it becomes -1.
			if ((selectedItem = getSelectedItem()) >= itemCount) {
				setSelectedItem(selectedItem = itemCount - 1);
			}
		}
		layoutScreen();
		clock.reset();
		screenStartTime = clock.now();
		// The deadline is only reset when action 68 is allowed; otherwise it keeps its previous
		// value.
		if (isActionAllowed(lookupAction(68) & 0xff)) {
			int timeout;
			// Field 1's top 16 bits are a timeout; 0 means no deadline.
			if ((timeout = screenValue(0, currentScreen, 1) >>> 16) > 0) {
				screenDeadline = screenStartTime + timeout;
			} else {
				screenDeadline = Integer.MAX_VALUE;
			}
		}
		switchingScreen = false;
		// A full redraw is requested only when the screen actually changed.
		requestRedraw(previous != screenId);
	}

	// ***
	private static boolean handleKey(int key) {
		if (keyActions[key] != -128) {
			runKeyAction(key);
			invalidate();
			return true;
		}
		return false;
	}

	// ***
	private static boolean runPendingAction() {
		if (pendingAction != -1) {
			return performAction(pendingAction);
		}
		return false;
	}

	// ***
	private static boolean performAction(int actionId) {
		// Cleared first so a failed or refused action is not retried by runPendingAction.
		pendingAction = -1;
		// An action matching the open popup confirms it instead of being looked up.
		if (popup != null && popup.getActionId() == actionId) {
			popup.confirm();
			resetInput();
			return true;
		}
		int previous = currentScreen;
		int action;
		// The looked-up value packs a permission code in the low byte, an action in bits 8 to 15
		// and an option in the bits above, read with a signed shift.
		if (!isActionAllowed((action = lookupAction(actionId)) & 0xff)) {
			return false;
		}
		runAction(action >> 8 & 0xff);
		// only select an option if the action did not switch screens
		if (previous == currentScreen) {
			return selectOption(action >> 16);
		}
		return false;
	}
}
