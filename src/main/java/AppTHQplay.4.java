import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQplay extends MIDlet implements Runnable {

	private static GameCanvas canvas;
	private static byte[] resourceBuffer;
	private static int saveTime;
	private static int fadeLevel;
	private static int stateTimer;
	private static int stateCounter;
	private static boolean[] channelFlags = {false, true, false};
	private static int[] modes = {0, 1, 0};
	private static int[] directions = {0, 1, 0};
	private static boolean[] channelPlaying = new boolean[3];
	private static String[] strings = new String[239];
	private static final int[] stringIds = new int[239];
	private static String loadedText;
	private static byte[] data;
	private static DataInputStream input;
	private static int readPosition;
	private static int readLength;
	private static int readCount;
	private static boolean paused2;
	private static long startTime;
	private static boolean dirty2;
	private static byte[][] resourceData;
	private static byte[][] imageData;
	private static int frameCount;
	private static int frameIndex;
	private static int frameTimer;
	private static byte[][] frameData;
	private static short[][] animData;
	private static byte[][] glyphData;
	private static short[][] glyphIndexTable;
	private static byte[][] GlyphTable;
	private static byte[][] paletteData2;
	private static short[][] colorData;
	private static Font[] fonts;
	private static String charSet;
	private static int bonus;
	private static int colCount2;
	private static int cursorX2;
	private static int chainCount;
	private static int scrollOffset;
	private static int[][] animTable;
	private static int[] elemSizes;
	private static int[] checkMasks;
	private static int columnIndex;
	private static String currentLocale;
	private static int highlightIndex;
	private static int selectionX;
	private static short[] mapData;
	private static int levelIndex;
	private static int selectedRow;
	private static int difficulty;
	private static Image[] images2;
	private static int baseTime;
	private static final Clock clock;
	private static int gameState;
	private static int nextState;
	private static boolean optionFlag;
	private static byte[] colorBuffer2;
	private static int[] ammo2;
	private static int goldCount;
	private static byte[][] cellStates;
	private static byte moveDir;
	private static byte introFlag;
	private static int score;
	private static boolean zoneClearTime;
	private static boolean cheatsEnabled;
	private static boolean dirty;
	private static boolean invulnerable;
	private static boolean heroes;
	private static boolean canContinue;
	private static int targetScore;
	private static byte battleMode;
	private static int stageCounter;
	private static boolean resumeRequested;

	/**
	 * Loads the font tables from the "/fnt" resource.
	 * Layout:
	 * - bytes 0-2: skipped
	 * - 1 byte: number of glyph table pairs
	 * - For each pair:
	 *   - 2 bytes: skipped
	 *   - two glyph tables (processed by readGlyphTable)
	 *   - for each of the columnIndex sets: 1 byte record count, then 4-byte records
	 *     (2 bytes char, 1 byte advance, 1 byte glyph value); only the selected set is applied
	 * - 1 byte: number of font definitions
	 * - For each definition:
	 *   - 2 bytes: skipped
	 *   - 2 bytes: definition length, then the definition bytes
	 *   - a glyph table when the definition is a bitmap font with its own table
	 */
	private static void loadFonts() {
		readResource("/fnt");
		int pos = 3;

		// Read glyph table definitions
		byte[] bytes = data;
		int fontTypeCount = bytes[pos++];
		animData = new short[fontTypeCount][];
		frameData = new byte[fontTypeCount][];
		glyphIndexTable = new short[fontTypeCount][];
		glyphData = new byte[fontTypeCount][];

		// Process each glyph table pair
		for (int k = 0; k < fontTypeCount; k++) {
			// Skip reserved bytes
			int fontDataPos = pos + 2;

			int columnDataPos = readGlyphTable(k, frameData, animData, fontDataPos);
			int pos2 = readGlyphTable(k, glyphData, glyphIndexTable, columnDataPos);

			// Process the per-set override records
			int sprites = columnIndex;
			for (int j = 0; j < sprites; j++) {
				int recordCount = data[pos2++];
				for (int p = 0; p < recordCount; p++) {
					// Only the set numbered highlightIndex is applied. Any other set is skipped in
					// one step by recordCount*4 bytes, and the loop ends early. A count of 0 reads
					// nothing.
					if (j == highlightIndex) {
						// Each record: 2 bytes (char) + 1 byte (advance) + 1 byte (glyph value) = 4 bytes
						char ch = (char) (data[pos2] << 8 | data[pos2 + 1] & 0xFF);
						pos2 += 2;
						byte type = data[pos2];
						pos2++;
						byte yPos = data[pos2];
						pos2++;
						// Override the table entries for this character
						int index = findCharIndex(animData[k], ch);
						// Each range row is [first, last, start]; the entry for ch sits at start +
						// (ch - first). For the row [65, 90, 10], 'C' (67) maps to entry 12.
						frameData[k][animData[k][index * 3 + 2] + ch - animData[k][index * 3]] = type;
						index = findCharIndex(glyphIndexTable[k], ch);
						glyphData[k][glyphIndexTable[k][index * 3 + 2] + ch - glyphIndexTable[k][index * 3]] = yPos;
					}
					else {
						// Skip all records of this set
						pos2 += recordCount << 2;
						break;
					}
				}
			}
			pos = pos2;
		}

		// Read font definitions
		int spriteSetCount = data[pos++];
		colorData = new short[spriteSetCount][];
		paletteData2 = new byte[spriteSetCount][];

		// Process each font definition
		for (int k = 0; k < spriteSetCount; k++) {
			// Skip reserved bytes
			int spriteDataPos = pos + 2;

			// Read header size
			int headerSize = readShort2(data, spriteDataPos);
			spriteDataPos += 2;

			// Read header data
			GlyphTable[k] = new byte[headerSize];
			System.arraycopy(data, spriteDataPos, GlyphTable[k], 0, headerSize);
			spriteDataPos += headerSize;

			// Read glyph table if this font has one
			if ( (GlyphTable[k][0] == 1) && (GlyphTable[k][10] == 1)) {
				pos = readGlyphTable(k, paletteData2, colorData, spriteDataPos);
			}
			else {
				pos = spriteDataPos;
			}
		}

		// Initialize system fonts
		for (int k = 0; k < 4; k++) {
			if (GlyphTable[k][0] == 0) {
				byte b = GlyphTable[k][1];
				// The bits follow the MIDP Font constants: 96 covers the face bits, 7 the style
				// bits, 24 the size bits. For example 0x49 gives face 64, style 1, size 8.
				fonts[k] = Font.getFont(b & 96, b & 7, b & 24);
			}
		}
	}

	/**
	 * Finds the range that contains a character.
	 * @param element the range table [startChar, endChar, mapIndex, ...], range count at index 24
	 * @param ch character to find
	 * @return index of the range, or -1 if not found
	 */
	private static int findCharIndex(short[] element, char ch) {
		// Index 24 holds the range count, so with at most 8 ranges the triples stay within indices
		// 0 to 23. Indices 25 and 26 give the font's overall first and last character.
		for (int i = 0; i < element[24]; i++) {
			int row = i * 3;
			if ( (ch >= element[row]) && (ch <= element[row + 1])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gets the advance width for a font character.
	 * @param tile the font index
	 * @param ch the character
	 * @return width in pixels, or -1 if not found
	 */
	private static int getCharAdvance(int tile, char ch) {
		byte font = GlyphTable[tile][11];
		short[] s = animData[font];
		int index = findCharIndex(s, ch);
		if (index >= 0) {
			return frameData[font][s[index * 3 + 2] + ch - s[index * 3]];
		}
		return -1;
	}

	/**
	 * Gets the width of a character in a font.
	 * Characters outside the font's range have no width; others use the sprite width,
	 * adjusted by the font's own glyph table when it has one.
	 * @param tile the font index
	 * @param ch the character
	 * @return width in pixels
	 */
	private static int getCharOffset(int tile, char ch) {
		byte[] gt = GlyphTable[tile];
		short[] a = animData[gt[11]];
		short[] s = colorData[tile];

		// Check if character is in the font's range
		if ( (ch >= a[25]) && (ch <= a[26])) {
			if (gt[10] != 0) {
				int index = findCharIndex(s, ch);
				if (index >= 0) {
					return paletteData2[tile][s[index * 3 + 2] + ch - s[index * 3]] - gt[1] + getSpriteWidth(gt[7]);
				}
			}
			return getSpriteWidth(gt[7]);
		}
		return 0;
	}

	/**
	 * Gets the spacing between characters in a font.
	 * @param tile the font index
	 * @param ch the character
	 * @return spacing in pixels
	 */
	private static int getCharSpacing(int tile, char ch) {
		byte[] gt = GlyphTable[tile];
		short[] a = animData[gt[11]];

		if ( (ch >= a[25]) && (ch <= a[26])) {
			return gt[1] - getSpriteWidth(gt[7]);
		}

		// A negative gt[2] means no fixed spacing is set, and the sprite width is used instead.
		if (gt[2] < 0) {
			return getSpriteWidth(gt[7]);
		}
		else {
			return GlyphTable[tile][2];
		}
	}

	/**
	 * Measures the width of a text string for rendering.
	 * Handles embedded formatting:
	 * - '|' is skipped
	 * - '{' ... '}' blocks are skipped
	 * @param tile the font index
	 * @param obj text string or char array
	 * @param offset character offset in the text
	 * @param length number of characters to measure
	 * @return total width in pixels
	 */
	private static int measureText(int tile, Object obj, int offset, int length) {
		if (length == 0) {
			return 0;
		}

		int width = 0;
		String str = null;
		char[] chars = null;

		// Determine if we're working with a String or char array
		if (obj instanceof String) {
			str = (String) obj;
		}
		else {
			chars = (char[]) obj;
		}

		int spaceIndex = -1;

		// Process the text in reverse order
		for (int i = length - 1; i >= 0; i--) {
			char ch = str != null ? str.charAt(offset + i) : chars[offset + i];

			if (ch == '|') {
				continue;
			}

			// Handle formatting blocks - skip everything between { and }
			if (ch == '}') {
				char c2;
				do {
					i--;
					c2 = str != null ? str.charAt(offset + i) : chars[offset + i];
				}
				while ( (c2 != '{') && (i >= 0));
				// The do-while has already stepped onto the '{', and the loop's i-- moves past it.
				continue;
			}

			// Remember the last measured character
			if (spaceIndex == -1) {
				spaceIndex = i;
			}

			// Add character width
			width += getCharOffset(tile, ch);

			// Add spacing for every character but the last one
			if (i < spaceIndex) {
				width += getCharSpacing(tile, ch);
			}
		}

		return width;
	}

	/**
	 * Gets the total line height for a font.
	 * Sums the font size and vertical offsets.
	 * @param sprIndex the font index
	 * @return line height in pixels
	 */
	private static int getLineHeight(int sprIndex) {
		byte[] row = GlyphTable[sprIndex];
		return (getSpriteHeight(row[7]) + row[3] + row[4]);
	}

	/**
	 * Builds the character set of the next bitmap font.
	 * Steps to the next of the 4 fonts on each call; after the last one the
	 * character set is cleared and a render is requested.
	 * Fonts without bitmap data or images are skipped.
	 */
	private static void buildCharSet() {
		bonus++;

		// Reset after processing all 4 fonts
		if (bonus >= 4) {
			bonus = -1;
			charSet = null;
			requestRender(true);
			return;
		}

		// Verify this font is a bitmap font with its images
		final byte isFont = 1;
		if (GlyphTable[bonus][0] != isFont
			|| getFrameImage(GlyphTable[bonus][7], 0) == null
			|| getFrameImage(GlyphTable[bonus][9], 0) == null) {
			buildCharSet(); // Recursively try next font
			return;
		}

		// Build character set from font data
		short[] a = animData[GlyphTable[bonus][11]];
		StringBuffer sb = new StringBuffer();

		// Enumerate all valid characters in the font
		for (int i = 0; i < a[24]; i++) {
			for (int ch = a[i * 3]; ch <= a[i * 3 + 1]; ch++) {
				// Find character width; skip invalid characters
				int width = getCharAdvance(bonus, (char) ch);
				// -1 is getCharAdvance's not-found result. -2 is a stored table value that is also
				// excluded from the set.
				if ( (width == -1) || (width == -2)) {
					continue;
				}
				sb.append( (char) ch);
			}
		}

		charSet = sb.toString();
	}

	/**
	 * Retrieves the currently active input flag.
	 * Priority order: B > A > C > D > None
	 * @return flag for the first active upgrade (1, 4, 8, 2 or 0)
	 */
	static int getInputFlags() {
		// Check each upgrade in priority order
		if (hasUpgradeB(false)) {
			// The order sets the priority. Only the first upgrade found is reported, even when
			// several are active.
			return 0x1; // Upgrade B
		}
		if (hasUpgradeA(false)) {
			return 0x4; // Upgrade A
		}
		if (hasUpgradeC(false)) {
			return 0x8; // Upgrade C
		}
		if (hasUpgradeD(false)) {
			return 0x2; // Upgrade D
		}
		return 0; // No upgrades
	}

	// ===== KEY STATE MANAGEMENT =====
	private static Object lock = new Object();
	private static long elapsedTime; // Pressed keys with codes 0 to 63 (bitmask)
	private static long bestTime; // Keys with codes 0 to 63 released before their press was processed
	private static long keyPressBitsNeg; // Pressed keys with codes -1 to -63 (bitmask)
	private static long frameStart; // Keys with codes -1 to -63 released before their press was processed
	private static long seed; // Currently pressed game keys (bitmask)
	private static long keyReleaseBits; // Deferred released keys (bitmask)

	/**
	 * Checks if a key is currently being pressed.
	 * Handles both positive (0-63) and negative (-1 to -63) key codes.
	 * @param ch key code to check
	 * @return true if the key is currently pressed
	 */
	private static boolean isKeyPressed(int ch) {
		if (ch >= 0) {
			return (elapsedTime & (1l << ch)) > 0;
		}
		else {
			return (keyPressBitsNeg & (1l << (-ch))) > 0;
		}
	}

	/**
	 * Checks if a game key is currently held.
	 * @param action game action to check
	 * @return true if the game key is held
	 */
	private static boolean isKeyHeld(int action) {
		// action is a Canvas game action used as the bit number, with 8 for the keys accepted by
		// isTileType.
		return (seed & (1l << action)) > 0;
	}

	/**
	 * Clears all pressed key state.
	 */
	private static void resetKeys() {
		elapsedTime = 0;
		keyPressBitsNeg = 0;
	}

	/**
	 * Returns the time of the last key press.
	 * The value is negated when it equals ch and the last release came after it
	 * or it lies less than 800 ms back.
	 * @param ch value to compare with the last press time
	 * @param action unused
	 * @return the last press time, possibly negated
	 */
	static int getKeyCode(int ch, int action) {
		int now = clock.getElapsed();
		int lastEvent = cursorX2;
		int startTime = chainCount;

		if (ch == lastEvent) {
			// cursorX2 is the last press time and chainCount the last release time. The result is
			// negated when the release came after the press or the press is under 800 ms old.
			if ( (lastEvent < startTime) || ( (now - lastEvent) < 800)) {
				return -lastEvent;
			}
		}
		return lastEvent;
	}

	/**
	 * Called when a key is pressed.
	 * Updates key state, handles the paused state and queued input,
	 * collects and runs the '#'-terminated cheat codes and forwards the key to the game.
	 * @param keyCode the key code
	 */
	static void onKeyPressed(int keyCode) {
		synchronized (lock) {
			// This is stored even for key code 0, before the early return, so the release logic in
			// onKeyReleased compares against the latest press.
			scrollOffset = baseTime;
			if (keyCode == 0) // Ignore invalid key code
			{
				return;
			}

			// Update timing trackers
			cursorX2 = clock.getElapsed();

			// Update key state bitmasks
			if (keyCode >= 0 && keyCode <= 63) {
				elapsedTime |= (1l << keyCode);
				bestTime &= ~ (1l << keyCode);
			}
			else if (keyCode < 0 && keyCode >= -63) {
				keyPressBitsNeg |= (1l << (-keyCode));
				frameStart &= ~ (1l << (-keyCode));
			}

			// Handle paused state and queued input
			int key = keyCode;
			boolean handled;
			// While paused every key is consumed; only -21 resumes, and resumeRequested records
			// that the resume came from a key.
			if (isPaused()) {
				if (key == -21) {
					resume(false);
					resumeRequested = true;
				}
				handled = true;
			}
			else if (key == -21) {
				handled = dispatchQueued(0) || dispatchQueued(5);
			}
			else if (key == -22) {
				handled = dispatchQueued(1) || dispatchQueued(3);
			}
			else if (key == 0) {
				handled = dispatchQueued(3);
			}
			else {
				handled = false;
			}
			if (handled) {
				return;
			}

			// Map the key to a game action (8 is Canvas.FIRE)
			int action = mapKeyToAction(keyCode);
			// getGameAction's FIRE (8) is dropped here, so bit 8 is set only for keys accepted by
			// isTileType. Key code 0 also maps to 8 and is dropped unless isTileType accepts it.
			if (action == 8)
				action = 0;
			if (isTileType(keyCode))
				action = 8;
			if (action != 0) {
				seed |= (1l << action);
				keyReleaseBits &= ~ (1l << action);
			}

			// Cheat codes: '*' starts a code, digits are collected, '#' runs it
			if (key == 42) {
				colCount2 = 0;
			}
			else if (key == 35) {
				int previousInput = colCount2;
				if (cheatsEnabled) {
					int state = gameState;
					switch (previousInput) {
						case 0x1111:
							if (state == 40) {
								setStatus(getString(23));
							}
							dirty = true;
							break;
						case 0x1212:
							if (state == 127) {
								for (int i = 0; i < 3; i++) {
									colorBuffer2[i] = 1;
								}
							}
							dirty = true;
							break;
						case 0x1234:
							if (state == 40) {
								score += 1000;
							}
							dirty = true;
							break;
						case 0x1313:
							if (state == 22) {
								for (int i = 0; i < 4; i++) {
									for (int j = 0; j < 5; j++) {
										cellStates[i][j] = 2;
									}
								}
								nextState = 74;
							}
							dirty = true;
							break;
						case 0x1488:
							// Toggle invincibility
							invulnerable = !invulnerable;
							dirty = true;
							break;
						case 0x3333:
							if (state == 22) {
								for (int j = 0; j < 5; j++) {
									cellStates[selectedRow][j] = 2;
								}
								moveDir = 1;
								nextState = 75;
							}
							dirty = true;
							break;
						case 0x6464:
							goldCount += 5000;
							dirty = true;
							break;
						case 0x7777:
							if (state == 40) {
								heroes = !heroes;
							}
							dirty = true;
							break;
						case 0x7913:
							dirty = true;
							break;
						case 0x8426:
							if (state == 40 && battleMode != 0) {
								int selectedItem = findSelectedIndex();
								if ( (selectedItem == 2) || (selectedItem == 3) || (selectedRow == 1 && selectedItem > 3)) {
									zoneClearTime = true;
								}
								score = targetScore;
								setStatus(getString(24));
							}
							dirty = true;
							break;
						default:
							break;
					}
				}
				// These three codes are checked whether or not cheatsEnabled is set, and each is
				// three digits long, e.g. *878#.
				if (colCount2 == 0x878) {
					if (resourceBuffer == null) {
						resourceBuffer = new byte[2048];
					}
					else {
						resourceBuffer = null;
					}
					saveTime = clock.getElapsed();
					requestRender(true);
				}
				if (colCount2 == 0x787 && currentLocale != null) {
					buildCheckReport();
				}
				if (colCount2 == 0x368) {
					buildCharSet();
				}
				colCount2 = -1;
			}
			else if (key >= 48 && key <= 57) {
				// Digits are packed as hex nibbles, so typing *1234# leaves 0x1234 here. After '#'
				// the value is -1, and shifting -1 keeps every high bit set, so digits typed
				// without a leading '*' can never match a code. Only the last eight digits survive
				// the 32-bit shift.
				colCount2 = (colCount2 << 4) | (key - 48);
			}

			if (dispatchPending())
				return;

			// Dispatch the game action, stopping if one handles the key
			if (action != 0) {
				if (action == 8 && dispatchKey(5))
					return;
				if (action == 0 && dispatchKey(4))
					return;
				if (dispatchCommand(-action))
					return;
			}
			dispatchCommand(69);
		}
	}

	/**
	 * Called when a key is released.
	 * Updates the key state bitmasks.
	 * @param keyCode the key code
	 */
	static void onKeyReleased(int keyCode) {
		synchronized (lock) {
			// Handle no key
			if (keyCode == 0)
				return;

			// Update timing trackers
			chainCount = clock.getElapsed();

			// Press event was processed, clear the key state bit
			if (baseTime > scrollOffset) {
				if (keyCode >= 0 && keyCode <= 63) {
					elapsedTime &= ~ (1l << keyCode);
				}
				else if (keyCode < 0 && keyCode >= -63) {
					keyPressBitsNeg &= ~ (1l << (-keyCode));
				}
			}
			// Press event not processed, defer clearing the key state bit to the next update loop
			else {
				if (keyCode >= 0 && keyCode <= 63) {
					bestTime |= (1l << keyCode);
				}
				else if (keyCode < 0 && keyCode >= -63) {
					frameStart |= (1l << (-keyCode));
				}
			}

			// Map the key to a game action
			int action = mapKeyToAction(keyCode);
			if (action == 8)
				action = 0;
			if (isTileType(keyCode))
				action = 8;
			if (action != 0) // Immediately clear game key states, otherwise defer clearing
			{
				// Same deferral as above for game keys: the bit moves to keyReleaseBits instead of
				// being cleared at once, so a tap shorter than one tick is still seen as held.
				if (baseTime > scrollOffset) {
					seed &= ~ (1l << action);
				}
				else {
					keyReleaseBits |= (1l << action);
				}
			}
		}
	}

	/**
	 * Maps raw key codes to game actions.
	 * - 0 -> 8
	 * - -21 and -22 -> 0
	 * - other codes -> the canvas' game action
	 * @param keyCode raw key code from device
	 * @return mapped game action
	 */
	private static int mapKeyToAction(int keyCode) {
		if (keyCode == 0) {
			return 8;
		}
		else if (keyCode == -21) {
			return 0;
		}
		else if (keyCode == -22) {
			return 0;
		}
		else {
			return ((Canvas) canvas).getGameAction(keyCode);
		}
	}

	// ===== RECORD STORE =====

	/**
	 * Loads serialized data from RMS.
	 * Missing or unreadable records are handed to handleCommand.
	 * @param key the record store name to load from
	 */
	private static void loadRecord(String key) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(key, false);
			if (recordStore == null) {
				handleCommand(key);
				return;
			}
			// Check for data
			if (recordStore.getNumRecords() == 0) {
				handleCommand(key);
				return;
			}

			// Deserialize data
			recordStore.getRecord(1, data, 0);
			byte[] v = data;
			int offset = 0;
			if (key.equals("playla")) {
				highlightIndex = v[offset++];
			}
			else if (key.equals("playgd")) {
				// The byte order must match saveRecord: 1 flag, four 4-byte ints, 3 bytes, 1 mode
				// byte, 21 bytes in all.
				canContinue = readBoolean(v, offset++);
				for (int i = 0; i < 4; i++, offset += 4) {
					ammo2[i] = readInt(v, offset);
				}
				for (int i = 0; i < 3; i++) {
					colorBuffer2[i] = v[offset++];
				}
				byte b = v[offset++];
				// The saved mode only takes effect when it differs. Going to 0 disables channel 1;
				// leaving 0 sets the direction before enabling it; one nonzero value to another
				// just marks the channel playing.
				if (modes[1] != b) {
					int other = modes[1];
					if ( (b == 0) && (other != 0)) {
						setChannelEnabled(false, 1);
						modes[1] = b;
					}
					else if ( (b != 0) && (other == 0)) {
						directions[1] = b;
						setChannelEnabled(true, 1);
					}
					else {
						channelPlaying[1] = true;
						modes[1] = b;
					}
				}
			}
			else if (key.equals("playgf")) {
				// Only read the saved game when one exists
				if (canContinue) {
					// Layout of 28 bytes: 1 flag, 4-byte gold, 4x5 cell bytes, then difficulty,
					// introFlag and moveDir, in the same order saveRecord writes them.
					dirty = readBoolean(v, offset++);
					goldCount = readInt(v, offset);
					offset += 4;
					for (int i = 0; i < 4; i++) {
						for (int j = 0; j < 5; j++) {
							cellStates[i][j] = v[offset++];
						}
					}
					difficulty = v[offset++];
					introFlag = v[offset++];
					moveDir = v[offset++];
				}
				else {
					// Restore state to defaults
					resetState2();
				}
			}
			recordStore.closeRecordStore();
		}
		catch (Exception e) {
			handleCommand(key);
		}
	}

	/**
	 * Saves game state to persistent storage (RMS).
	 * Serializes game variables into byte array for persistence.
	 * @param key the record store name to save to
	 */
	private static void saveRecord(String key) {
		try {

			// Serialize data
			byte[] b = data;
			int offset = 0;
			int saveLength = 0;
			if (key.equals("playla")) {
				b[offset++] = (byte) highlightIndex;
				saveLength = offset;
			}
			else if (key.equals("playgd")) {
				offset = writeBoolean(b, offset, canContinue);
				for (int i = 0; i < 4; i++) {
					offset = writeInt(b, offset, ammo2[i]);
				}
				for (int i = 0; i < 3; i++) {
					offset = writeByte(b, offset, colorBuffer2[i]);
				}
				offset = writeByte(b, offset, modes[1]);
				saveLength = offset;
			}
			else if (key.equals("playgf")) {
				// With canContinue false saveLength stays 0 and an empty record is stored.
				// loadRecord does not read its fields then, because canContinue is false and it
				// resets instead.
				if (canContinue) {
					offset = writeBoolean(b, offset, dirty);
					offset = writeInt(b, offset, goldCount);
					for (int i = 0; i < 4; i++) {
						for (int j = 0; j < 5; j++) {
							offset = writeByte(b, offset, cellStates[i][j]);
						}
					}
					offset = writeByte(b, offset, difficulty);
					offset = writeByte(b, offset, introFlag);
					offset = writeByte(b, offset, moveDir);
					saveLength = offset;
				}
			}

			// Store data into the record store
			int size = saveLength;
			RecordStore recordStore = RecordStore.openRecordStore(key, true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, size);
			}
			else {
				recordStore.setRecord(1, data, 0, size);
			}
			recordStore.closeRecordStore();
		}
		catch (Exception e) {
			// Err writing
		}
	}

	// ===== HELPER METHODS =====

	/**
	 * Reads a boolean value (1 byte) from byte array.  0 = false, non-zero = true
	 * @param v byte array
	 * @param offset position in array
	 * @return boolean value
	 */
	private static boolean readBoolean(byte[] v, int offset) {
		return (v[offset] != 0) ? true : false;
	}

	/**
	 * Reads a 32-bit integer from byte array.
	 * Big-endian byte order: high byte first.
	 * @param data byte array
	 * @param offset position in array
	 * @return 32-bit integer value
	 */
	private static int readInt(byte[] data, int offset) {
		// The first byte is not masked, so the sign comes from it: FF FF FF FE gives -2.
		return data[offset] << 24 |
			(data[offset + 1] & 0xFF) << 16 |
			(data[offset + 2] & 0xFF) << 8 |
			data[offset + 3] & 0xFF;
	}

	/**
	 * Reads a 16-bit signed short from byte array.
	 * Big-endian byte order: high byte first.
	 * @param data byte array
	 * @param offset position in array
	 * @return 16-bit signed integer value
	 */
	private static short readShort2(byte[] data, int offset) {
		// 0x01 0x2C gives 300. A high byte of 0x80 or more gives a negative result.
		return (short) (data[offset] << 8 | data[offset + 1] & 0xFF);
	}

	/**
	 * Writes a boolean value to byte array (1 byte).
	 * @param data target byte array
	 * @param offset position in array
	 * @param val boolean value to write
	 * @return new offset after writing
	 */
	private static int writeBoolean(byte[] data, int offset, boolean val) {
		data[offset++] = (byte) (val ? 1 : 0);
		return offset;
	}

	/**
	 * Writes an 8-bit byte to byte array.
	 * @param data target byte array
	 * @param offset position in array
	 * @param val byte value to write
	 * @return new offset after writing
	 */
	private static int writeByte(byte[] data, int offset, int val) {
		data[offset++] = (byte) val;
		return offset;
	}

	/**
	 * Writes a 32-bit integer to byte array in big-endian format.
	 * @param data target byte array
	 * @param offset position in array
	 * @param val integer value to write
	 * @return new offset after writing
	 */
	private static int writeInt(byte[] data, int offset, int val) {
		data[offset++] = (byte) (val >> 24);
		data[offset++] = (byte) (val >> 16);
		data[offset++] = (byte) (val >> 8);
		data[offset++] = (byte) val;
		return offset;
	}

	/**
	 * Lookup table access for 2D animation data.
	 * @param table table index
	 * @param row row index
	 * @param col column index within row
	 * @return table value
	 */
	private static int lookupTable(int table, int row, int col) {
		// Row-major layout with elemSizes[table] entries per row: width 3, row 2, col 1 reads
		// index 7.
		return animTable[table][elemSizes[table] * row + col];
	}

	// Fixed-point math operations (12 fractional bits)

	/**
	 * Fixed-point multiplication.
	 * @param a first operand
	 * @param b second operand
	 * @return (a * b) >> 12
	 */
	private static int mulFixed(int a, int b) {
		// 4096 is 1.0. The long product avoids int overflow: 6144 (1.5) times 8192 (2.0) gives
		// 12288 (3.0).
		return (int) ( ( (long) a * (long) b) >> 12);
	}

	/**
	 * Fixed-point division.
	 * @param a numerator
	 * @param b denominator
	 * @return (a << 12) / b
	 */
	private static int divFixed(int a, int b) {
		// A zero b throws ArithmeticException. 4096 divided by 8192 gives 2048 (0.5).
		return (int) ( ( (long) a << 12) / (long) b);
	}

	/**
	 * Cubic polynomial of a fixed-point value.
	 * @param x fixed-point input
	 * @return polynomial value
	 */
	private static int sinFixed(int x) {
		// The result is a plain integer near 80x - 16x^3, with x = input / 4096; an input of 4096
		// gives 64. x * 327664 overflows an int once |x| passes about 6553.
		return -((65519 * (x * (x * x >> 12) >> 12) >> 12) - (x * 327664 >> 12)) >> 12;
	}

	// ===== RESOURCE MANAGEMENT =====

	/**
	 * Loads an image resource.
	 * @param path resource path
	 * @return loaded image or null on error
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		}
		catch (Exception e) {
			// Callers must handle null, since any load failure is swallowed here.
			return null;
		}
	}

}
