import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable {

	private static final byte IMAGE_NONE = 0;
	private static final byte IMAGE_ANIM = 1;

	private static final byte CACHE_TEXT = 5;
	private static final byte CACHE_IMAGES = 6;

	private static final int DIR_UP = 1;
	private static final int DIR_RIGHT = 2;
	private static final int DIR_DOWN = 4;
	private static final int DIR_LEFT = 8;

	static int frameRate = 60;
	private static GameScreen canvas;
	private static byte[] resourceBuffer;
	private static AppTHQplay instance;
	private static Object lock = new Object();
	private static Graphics screenGraphics;
	private static int screenHeight;
	private static int selectedIndex;
	private static int clipY2;
	private static int[] slotData = new int[72];
	private static int activeCount2;
	protected static final Object[] cacheObjects = new Object[21];
	private static TrackInfo[] sprites = new TrackInfo[21];
	private static PlayerBase[] actors = new PlayerBase[1];
	private static boolean[] flags = {false, true, false};
	private static boolean fontReady;
	private static boolean paused;
	private static int[] modes = {0, 1, 0};
	private static int[] directions = {0, 1, 0};
	private static boolean[] channelPlaying = new boolean[3];
	private static int[] channelTrack = {-1, -1, -1};
	private static String[] strings = new String[239];
	private static final int[] fontIndex = new int[239];
	private static String statusText;
	private static int[] sineTable = (int[])new int[129];
	private static int[] counters;
	private static byte[] data;
	private static DataInputStream dataInput;
	private static int checkMask;
	private static int cursorX;
	private static int count;
	private static int[] buffer;
	private static boolean soundOn;
	private static boolean pendingRead;
	private static boolean batchFlag;
	private static boolean paused2;
	private static long startTime;
	private static boolean dirty2;
	private static boolean dirty3;
	private static byte[][] frameTable;
	private static Image[] images;
	private static byte[] imageTypes;
	private static int elapsed;
	private static boolean loaded;
	private static byte[][] tileRows;
	private static int scrollOffset;
	private static String currentLocale;
	private static Image backBuffer;
	private static int bitset;
	private static int enabledBits;
	private static int loadArg;

	/**
	 * Switches a channel on or off; the actor playing on that channel is
	 * resumed or stopped accordingly.
	 */
	private static void setChannelEnabled(final boolean enabled, final int channel)
	{
	if (enabled != flags[channel])
		{
		flags[channel] = enabled;
		if (enabled)
			{
			if (directions[channel] != 0)
				{
				modes[channel] = directions[channel];
				}
			else
				{
				modes[channel] = 1;
				}
			if (channel != 0)
				{
				for (int index = 0; index < 1; index++)
					{
					TrackInfo info;

					if (actors[0] == null || actors[0].getTrack() == null ||
						(info = actors[0].getTrack()).mode != channel)
						continue;
					actors[0].resume();
					channelPlaying[channel] = true;
					}
				}
			}
		else
			{
			// The mode is kept in directions so that re-enabling restores it; when none is kept,
			// mode 1 is used.
			directions[channel] = modes[channel];
			modes[channel] = 0;
			if (channel == 0)
				{
				// Channel 0 has no actor to stop; disabling it queues an event instead.
				queueEvent(4, 63, 0, 0);
				}
			else
				{
				for (int index = 0; index < 1; index++)
					{
					TrackInfo info;

					if (actors[0] == null || actors[0].getTrack() == null ||
						(info = actors[0].getTrack()).mode != channel)
						continue;
					actors[0].updateState(false);
					channelPlaying[channel] = false;
					}
				}
			}
		}
	}

	private static String getStringOrNull(final int id)
	{
	if (id < 0)
		{
		return null;
		}
	return strings[id];
	}

	private static String getOffsetString(final int id)
	{
	return strings[id + 34];
	}

	/**
	 * Reads the index of the locale file and records where each string starts.
	 */
	private static void loadStringOffsets()
	{
	try {
		final DataInputStream stream =
			new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(currentLocale).toString()));
		stream.readUnsignedByte();
		stream.readUnsignedByte();
		stream.readUnsignedByte();
		final int entries = stream.readUnsignedShort();
		// Position after the three skipped bytes and the two-byte count. Each fontIndex entry
		// holds the position of that entry's size field, e.g. 7 for the first entry, whose text
		// starts at 9. Every real position is at least 7, so a zero entry means the string is not
		// in the file.
		int offset = 5;
		for (int entry = 0; entry < entries; entry++)
			{
			final int id = stream.readUnsignedShort();
			offset += 2;
			fontIndex[id] = offset;
			final int size = stream.readUnsignedShort();
			stream.skipBytes(size);
			offset += 2;
			offset += size;
			}
		stream.close();
		} catch (final Exception ignored) {}
	}

	/**
	 * Drops strings not needed for the current mask and counts the needed
	 * ones that still have to be read.
	 */
	private static int countMissingStrings()
	{
	int missing = 0;
	for (int id = 0; id < 239; id++)
		{
		// Besides counting, this frees every string the mask does not need.
		if ((lookupTable(CACHE_TEXT, id, 0) & checkMask) != 0)
			{
			if (strings[id] == null && fontIndex[id] != 0)
				{
				missing++;
				}
			}
		else
			{
			strings[id] = null;
			}
		}
	return missing;
	}

	private static void openStringStream()
	{
	if (dataInput == null)
		{
		dataInput =
			new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(currentLocale).toString()));
		count = 0;
		cursorX = -1;
		advanceStringIndex();
		}
	}

	/**
	 * Reads at most one missing string; returns true once the whole file has
	 * been passed and the stream is closed.
	 */
	private static boolean loadNextString()
	{
	boolean loadedOne = false;
	while (cursorX < 239 && !loadedOne)
		{
		try {
			// count is the stream position after the last entry handled, so this skips forward to
			// the size field; ids must appear in the file in ascending order for the skip to be
			// forward.
			dataInput.skipBytes(fontIndex[cursorX] - count);
			final int size = dataInput.readUnsignedShort();
			if (strings[cursorX] == null)
				{
				// readUTF reads its own length prefix, so size covers that prefix plus the text
				// bytes.
				strings[cursorX] = dataInput.readUTF();
				counters[1]++;
				loadedOne = true;
				}
			else
				{
				dataInput.skipBytes(size);
				}
			// e.g. an entry at 7 with size 12 leaves the stream at 21.
			count = fontIndex[cursorX] + 2 + size;
			advanceStringIndex();
			} catch (final Exception ignored) {}
		}
	// The stream is closed and cleared so that the next open starts from the top of the file.
	if (cursorX == 239)
		{
		try {
			dataInput.close();
			} catch (final Exception ignored) {}
		dataInput = null;
		return true;
		}
	return false;
	}

	/**
	 * Toggles the text check: loads every string, tests each entry of
	 * "/$check" against its box and fonts and keeps a report of the failures.
	 */
	private static void toggleTextCheck()
	{
	if (statusText != null)
		{
		statusText = null;
		requestRender(true);
		}
	else {
		final int savedMask = checkMask;
		// A mask of -1 marks every string as needed so the check sees all texts; the saved mask is
		// restored afterwards and the reload drops the extra strings again.
		checkMask = -1;
		countMissingStrings();
		openStringStream();
		while (!loadNextString())
			{
			continue;
			}

		final StringBuffer report = new StringBuffer();
		try {
			final DataInputStream stream =
				new DataInputStream(instance.getClass().getResourceAsStream("/$check"));
			// Each record holds a text id (-1 ends the list), a maximum width and height, two font
			// indexes and a layout byte: 1 wraps, 2 is one line, and anything else is measured as
			// one piece.
			for (int textId = stream.readShort(); textId != -1; textId = stream.readShort())
				{
				final int maxWidth = stream.readUnsignedShort();
				final int maxHeight = stream.readUnsignedShort();
				final int primaryFont = stream.readUnsignedByte();
				final int secondaryFont = stream.readUnsignedByte();
				final byte layout;
				final boolean wrapped = (layout = stream.readByte()) == 1;
				final boolean singleLine = layout == 2;
				final String text;
				if ((text = getStringOrNull(textId)) != null)
					{
					// Result codes: 0 fits, 1 too wide or too tall, 2 a glyph is missing in an
					// image font, 3 a line break falls inside a word.
					int result;
					if (tileRows[primaryFont][0] == IMAGE_ANIM &&
							hasMissingGlyph(text, primaryFont))
						{
						result = 2;
						}
					else {
						if (tileRows[secondaryFont][0] == IMAGE_ANIM &&
								hasMissingGlyph(text, secondaryFont))
							{
							result = 2;
							}
						else {
							final int fontHeight = getFontHeight(primaryFont);
							int measured;
							if (wrapped)
								{
								result = (fitsWidth(text, maxWidth, secondaryFont,
											primaryFont)) ?
											((measured =
												measureLines(maxWidth, maxHeight, text,
													secondaryFont, primaryFont)) > maxHeight) ?
												1 : 0 : 3;
							} else if (singleLine)
								{
								result = (fitsWidth(text, maxWidth, secondaryFont,
											primaryFont)) ?
											(fontHeight > maxHeight) ? 1 : 0 : 3;
							} else {
								int height;
								if (tileRows[primaryFont][0] == IMAGE_ANIM)
									{
									final byte[] fontData = tileRows[primaryFont];
									height =
										getSpriteHeight(fontData[7]) -
										fontData[6];
									}
								else {
									height = fontHeight;
									}
								measured = getTextWidth(primaryFont, text);
								// A limit of zero means that dimension is not checked.
								result = (measured > maxWidth && maxWidth > 0) ||
										(height > maxHeight && maxHeight > 0) ?
									1 : 0;
								}
							}
						}
					if (result != 0)
						{
						if (report.length() != 0)
							{
							report.append(", ");
							}
						report.append(textId);
						report.append(':');
						report.append(result);
						}
					}
				}
			stream.close();
			System.gc();
			try {
				Thread.sleep(50L);
				} catch (final Exception ignored) {}
			} catch (final Exception ignored) {}
		checkMask = savedMask;
		countMissingStrings();
		openStringStream();
		while (!loadNextString())
			{
			continue;
			}

		statusText = report.toString();
		}
	}

	/**
	 * Draws the text check report word-wrapped on red, or a green bar when
	 * nothing failed.
	 */
	private static void drawTextCheck(final Graphics graphics, final int width,
		final int height)
	{
	if (statusText != null)
		{
		if (statusText.length() > 0)
			{
			graphics.setColor(0xff0000);
			fillRectAt(graphics, 0, 0, width, height);
			graphics.setColor(0xffffff);
			final int length = statusText.length();
			final Font font = graphics.getFont();
			int start = 0;
			int line = 0;
			final int lineHeight = font.getHeight();
			while (start < length)
				{
				int lineLength = length - start;
				int space;
				if ((space = statusText.indexOf(' ', start)) >= 0)
					{
					int lineWidth = font.substringWidth(statusText,
							start, space - start);
					while (lineWidth < width && space < length)
						{
						lineLength = space - start + 1;
						space = statusText.indexOf(' ', space + 1);
						if (space < 0)
							{
							space = length;
							lineWidth = font.substringWidth(statusText,
									start, space - start);
							if (lineWidth < width)
								{
								lineLength = length - start;
								}
							break;
							}
						lineWidth = font.substringWidth(statusText,
								start, space - start);
						}
					}

				graphics.drawSubstring(statusText, start, lineLength, 0,
					line * lineHeight, 0);
				start += lineLength;
				line++;
				}
			}
		else {
			graphics.setColor(0x00ff00);
			fillRectAt(graphics, 0, 0, width, height >> 1);
			}
		}
	}

	/**
	 * Moves the string cursor to the next string that is needed and present
	 * in the locale file.
	 */
	private static void advanceStringIndex()
	{
	cursorX++;
	// Stops on the next id that is both needed and present in the file; 239 marks the end.
	while (cursorX < 239 && ((lookupTable(CACHE_TEXT, cursorX, 0) & checkMask) == 0 ||
			fontIndex[cursorX] == 0))
		{
		cursorX++;
		}
	}

	/**
	 * Checks that every line break of the text falls after a space, hyphen,
	 * soft hyphen or bar.
	 */
	private static boolean fitsWidth(final String text, final int maxWidth, final int secondFont,
		final int firstFont)
	{
	final int length = text.length();
	int position = 0;
	int breakPoint = -1;
	int lineLength;
	while (position < length &&
			(lineLength = measureLine(breakPoint = findBreakPoint(breakPoint, text, position, secondFont, firstFont), maxWidth, text, position)) !=
			0 &&
			(position += lineLength) < length)
		{
		final char last;
		// 173 is the soft hyphen; a break after any other character means a word was split.
		if ((last = text.charAt(position - 1)) != ' ' && last != '-' &&
				last != 173 && last != '|')
			{
			return false;
			}
		}
	return true;
	}

	/**
	 * Replaces backslash-u escapes written as text by the characters they stand for.
	 */
	private static String unescapeUnicode(final String text)
	{
	final StringBuffer result = new StringBuffer();
	if (text != null)
		{
		int escape = text.indexOf("\\u");
		// -2 means no escape has been seen, so the text is copied unchanged.
		int previous = -2;
		final int length = text.length();
		while (escape < length && escape >= 0)
			{
			if (escape > 0)
				{
				result.append(text.substring(previous >= 0 ? previous + 6 : 0,
							escape));
				}
			final String hex;
			// Each escape is taken as exactly six characters: the backslash, 'u' and four hex
			// digits.
			result.append(String.valueOf((char)
						Short.parseShort((hex =
							text.substring(escape + 2, escape + 6))
								.trim(), 16)));
			previous = escape;
			escape = text.indexOf("\\u", escape + 1);
			}
		if (previous >= 0)
			{
			result.append(text.substring(previous + 6));
			}
		else if (previous == -2)
			{
			result.append(text);
			}
		}
	return result.toString();
	}

	private static int abs(final int value)
	{
	if (value < 0)
		{
		return -value;
		}
	return value;
	}

	static int max(final int first, final int second)
	{
	if (first > second)
		{
		return first;
		}
	return second;
	}

	static int min(final int first, final int second)
	{
	if (first < second)
		{
		return first;
		}
	return second;
	}

	static int clamp(final int value, final int low, final int high)
	{
	if (value < low)
		{
		return low;
		}
	if (value > high)
		{
		return high;
		}
	return value;
	}

	private static int cos(final int angle, final int scale)
	{
	// Adding 128, a quarter circle, turns sine into cosine.
	return sin(angle + 128, scale);
	}

	/**
	 * Table sine for a 512-step circle, scaled by the given value.
	 */
	private static int sin(final int angle, final int scale)
	{
	// Only the low nine bits count, so any int, negative too, maps onto 0..511. Each quarter of
	// 128 steps mirrors or negates the 129-entry table, e.g. 384 reads -sineTable[128].
	final int step = angle & 0x1ff;
	long value = 0;
	switch (step >> 7)
		{
		case 0:
			value = sineTable[step];
			break;
		case 1:
			value = sineTable[256 - step];
			break;
		case 2:
			value = -sineTable[step - 256];
			break;
		case 3:
			value = -sineTable[512 - step];
			break;
		}
	// The product is taken in a long so a large scale does not overflow before the 16-bit shift.
	return (int)(value * scale >> 16);
	}

	static int randomInt(final int bound)
	{
	// A zero bound throws ArithmeticException.
	return abs(Stopwatch.nextRandomInt()) % bound;
	}

	/**
	 * Replaces each placeholder {n} whose number matches by the given value.
	 */
	private static void replacePlaceholder(final StringBuffer text, final int number,
		final String value)
	{
	for (int index = 0; index < text.length(); index++)
		{
		if (text.charAt(index) == '{')
			{
			int parsed = 0;
			int end = index + 1;
			// The window covers three characters after '{', and the closing brace must fall inside
			// it, so "{12}" is replaced but "{123}" never is.
			while (end < index + 4 && end < text.length())
				{
				final int digit;
				if ((digit = text.charAt(end) - 48) >= 0 && digit < 10)
					{
					parsed = parsed * 10 + digit;
					end++;
					}
				else {
					// A digit value of 77 is the character '}', so only a closed placeholder is
					// replaced; "{}" counts as number 0.
					if (digit == 77 && parsed == number)
						{
						end++;
						text.delete(index, end);
						text.insert(index, value);
						// Moves past the inserted value so it is not scanned again; with the
						// loop's increment, index lands just after it.
						index += value.length() - 1;
						}
					break;
					}
				}
			}
		}
	}

	/**
	 * Returns the comma-separated field at the given position; the separator
	 * argument is not used, fields are always split at commas.
	 */
	private static String getField(final String text, int index,
		final char separator)
	{
	final int length = text.length();
	int start = 0;
	while (start < length - 1)
		{
		int end;
		// 44 is ','; the separator argument plays no part. getField("a,bc,d", 1) gives "bc".
		if ((end = text.indexOf(44, start)) == -1)
			{
			end = length;
			}
		if (index == 0)
			{
			return text.substring(start, end);
			}
		index--;
		start = end + 1;
		}
	return null;
	}

	private static int getDeltaX(final int direction)
	{
	// Opposite bits cancel: RIGHT together with LEFT gives 0.
	return ((direction & DIR_RIGHT) == 0 ? 0 : 1) + ((direction & DIR_LEFT) == 0 ? 0 : -1);
	}

	private static int getDeltaY(final int direction)
	{
	return ((direction & DIR_DOWN) == 0 ? 0 : 1) + ((direction & DIR_UP) == 0 ? 0 : -1);
	}

	/**
	 * Packs two ints into one long, the first in the high half.
	 */
	private static long packPair(final int high, final int low)
	{
	// Masking the low half keeps its sign from spreading into the high half: packPair(1, -1) gives
	// 0x00000001FFFFFFFF, not -1.
	return (long)high << 32 | low & 0xffffffffL;
	}

	private static long addPairs(final long first, final long second)
	{
	// Each half is added on its own and wraps within 32 bits; no carry passes from the low half to
	// the high half.
	return (long)((int)(first >> 32) + (int)(second >> 32)) << 32 |
			((int)first + (int)second) & 0xffffffffL;
	}

	private static long subtractPairs(final long first, final long second)
	{
	return (long)((int)(first >> 32) - (int)(second >> 32)) << 32 |
			((int)first - (int)second) & 0xffffffffL;
	}

	/**
	 * Angle of a packed vector on a 512-step circle.
	 */
	private static int getAngle(final long vector)
	{
	// The zero vector has no direction and returns 0.
	if (vector == 0)
		{
		return 0;
		}
	final int x = (int)(vector >> 32);
	final int y = (int)vector;
	final int absY = y < 0 ? -y : y;
	int angle;
	if (x >= 0)
		{
		angle = 64 - arcTangent(divideScaled(x - absY, x + absY));
		}
	else {
		angle = 192 - arcTangent(divideScaled(x + absY, absY - x));
		}
	if (y < 0)
		{
		// A negative y mirrors the angle across the x axis.
		angle = 512 - angle;
		}
	return angle;
	}

	private static int readResource(final String path)
	{
	int read = 0;
	try {
		final DataInputStream stream =
			new DataInputStream(instance.getClass().getResourceAsStream(path));
		read = stream.read(data);
		stream.close();
		} catch (final Exception ignored) {}
	return read;
	}

	private static int readBytes(final DataInputStream stream, final byte[] target,
		final int offset, final int length)
		throws IOException
	{
	final int size = length;
	stream.readFully(target, offset, size);
	return size;
	}

	/**
	 * Advances loading of the resources needed for the given mask and extra
	 * image ids within the frame budget; returns true once everything is
	 * loaded and at least one second has passed since loading began.
	 */
	private static boolean prepareResources(final int mask, final int[] extraIds,
		final boolean flag, final boolean secondFlag)
	{
	boolean busy = false;
	for (int index = 0; index < 1; index++)
		{
		if ((actors[0] == null ? 0 : 1) != 0 &&
				actors[0].isActive(true))
			{
			busy = true;
			break;
			}
		}
	if (busy)
		{
		counters[0] = 1;
		counters[1] = 0;
		return false;
		}
	final long now = Stopwatch.now();
	if (!dirty2)
		{
		startTime = now;
		int pending = 0;
		final int bits;
		if ((bits = loadArg & 0xffffff) != 0)
			{
			enabledBits |= bits;
			int setBits = 0;
			// The bit walks all 32 positions and ends when it is shifted out to zero. Since only
			// 24 bits are kept, at most 24 are counted; e.g. 0x000105 gives 3.
			for (int bit = 1; bit != 0; bit <<= 1)
				{
				if ((bits & bit) != 0)
					{
					setBits++;
					}
				}
			pending += setBits;
			}
		// paused2 doubles as "event phase done": with nothing pending, that phase starts finished.
		if (!(paused2 = pending == 0))
			{
			counters[0] = pending;
			counters[1] = 0;
			}
		dirty2 = true;
		return false;
		}
	// Loading resumes only while the mask and the extra ids match the last call; any change, or
	// dirty3, falls through to a fresh plan below.
	if (!dirty3 && mask == checkMask)
		{
		boolean changed = false;
		if (extraIds != null && buffer != null)
			{
			if (extraIds.length != buffer.length)
				{
				changed = true;
				}
			else {
				for (int index = extraIds.length - 1; index >= 0; index--)
					{
					if (extraIds[index] != buffer[index])
						{
						changed = true;
						break;
						}
					}
				}
			}
		else {
			if (extraIds != null || buffer != null)
				{
				changed = true;
				}
			}
		if (!changed)
			{
			// All four phases are done; true is held back until one second has passed since
			// loading began.
			if (soundOn && pendingRead && batchFlag && paused2)
				{
				if ((now - startTime) < 1000)
					{
					return false;
					}
				dirty2 = false;
				return true;
				}
			// Steps run in the order images, audio, strings, events, one increment per pass, until
			// all are done or the frame-rate value's worth of time is used; at least one step
			// always runs.
			final int budget = frameRate;
			boolean working;
			do {
				if (!pendingRead)
					{
					pendingRead = loadImages();
					working = true;
					}
				else if (!batchFlag)
					{
					if (dataInput == null)
						{
						dataInput =
							new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
						count = 0;
						cursorX = 0;
						}
					batchFlag = loadNextItem();
					working = true;
					}
				else if (!soundOn)
					{
					// The string phase opens its own stream only when dataInput is null, and it
					// shares dataInput, count and cursorX with the audio phase, so the audio phase
					// must be finished and must leave dataInput null before this runs.
					openStringStream();
					soundOn = loadNextString();
					working = true;
					}
				else if (!paused2)
					{
					paused2 =
						instance.processPendingEvents();
					working = true;
					}
				else {
					working = false;
					}
				} while (working && Stopwatch.now() - now < budget);
			return false;
			}
		}
	dirty3 = false;
	checkMask = mask;
	// The ids are copied so that a later change to the caller's array is seen as a change at the
	// next call.
	if (extraIds != null)
		{
		if (buffer == null || buffer.length != extraIds.length)
			{
			buffer = new int[extraIds.length];
			}
		System.arraycopy(extraIds, 0, buffer, 0, extraIds.length);
		}
	else {
		buffer = null;
		}
	// Progress counters restart only when no events are pending; otherwise they keep the counts
	// set in the first phase, and the totals below are added to them.
	if (paused2)
		{
		counters[0] = 0;
		counters[1] = 0;
		}
	int missingImages = 0;
	for (int index = 0; index < elapsed; index++)
		{
		imageTypes[index] = IMAGE_NONE;
		}
	// A frame is needed when its cache bits meet the mask or when its id is among the extra ids;
	// all of its images are then marked for loading.
	for (int frame = 0; frame < 32; frame++)
		{
		boolean needed;
		if ((frameTable[frame] != null ? 1 : 0) != 0)
			{
			if ((lookupTable(CACHE_IMAGES, frame, 0) & checkMask) == 0)
				{
				needed = false;
				if (buffer != null)
					{
					for (int index = buffer.length - 1; index >= 0; index--)
						{
						if (buffer[index] == frame)
							{
							needed = true;
							break;
							}
						}
					}
				}
			else {
				needed = true;
				}
			}
		else {
			needed = false;
			}
		if (!needed)
			{
			continue;
			}
		final int frameCount = getFrameCount(frame);
		for (int part = 0; part < frameCount; part++)
			{
			final int imageIndex = getImageIndex(frame, part);
			imageTypes[imageIndex] = IMAGE_ANIM;
			}
		}
	for (int index = 0; index < elapsed; index++)
		{
		if (imageTypes[index] == IMAGE_NONE)
			{
			images[index] = null;
			}
		else if (images[index] == null)
			{
			missingImages++;
			}
		}
	cursorX = 0;
	loaded = true;
	pendingRead = (missingImages == 0);
	int pendingItems = 0;
	// Items that are not available are freed, and an actor whose track uses such an item has its
	// player closed and cleared.
	for (int item = 0; item < 21; item++)
		{
		final boolean available;
		if ((available = isItemAvailable(item)))
			{
			pendingItems++;
			}
		if (!available)
			{
			cacheObjects[item] = null;
			for (int index = 0; index < 1; index++)
				{
				TrackInfo track;
				if (actors[index] != null && actors[index].getTrack() != null &&
						(track = actors[index].getTrack()).resourceIndex == item)
					{
					actors[index].closePlayer();
					actors[index].player = null;
					}
				}
			}
		}
	batchFlag = (pendingItems == 0);
	final int missingStrings;
	soundOn = ((missingStrings = countMissingStrings()) == 0);
	counters[0] += missingImages + pendingItems + missingStrings;
	return false;
	}

	private static void drawFrameAt(final Graphics graphics, final int x,
		final int y, final int frame)
	{
	drawFrame(graphics, x, y, frame, 0);
	}

}
