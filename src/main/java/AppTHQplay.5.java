import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable {
  private static Object lock = new Object();
  private static int primaryMode;
  private static int selectedIndex;
  private static int drawCounter;
  /** Stack of clip rectangles. */
  private static int[] childCount = new int[72];
  /** Top of the clip rectangle stack. */
  private static int stackPointer;
  private static boolean buildingWorld;
  private static int[] modes = { 0, 1, 0 };
  private static String[] strings = new String[239];
  private static int[] counters = new int[129];
  private static int[] checkMask;
  private static int pagingStart;
  private static int[] history;
  private static boolean soundOn;
  private static byte[][] frameHeaders;
  private static Image[] images;
  private static byte[] pixelBuffer;
  private static byte[] colorBuffer2;
  private static int fadeLevel;
  private static short[][] animData;
  private static byte[][] tileRows;
  /** Per-font glyph data; the first byte of a font tells whether it uses kerning. */
  private static byte[][] glyphData;
  private static Font[] fonts;
  private static int menuCapacity;
  private static long elapsedTime;
  private static int[][] animTable;
  /** Number of available languages. */
  private static int columnIndex;
  private static String currentLocale;
  /** Index of the selected language. */
  private static int highlightIndex;
  /** Comma separated language codes. */
  private static String languageList;
  /** Saved clip rectangle. */
  private static int clipX2;
  private static int clipY3;
  private static int clipWidth;
  private static int clipHeight;
  private static final TextScroller[] effects;
  /** Character count of each wrapped line, -1 for unused entries. */
  private static short[] itemWidths;
  /** Alignment tag of the current line: 'l', 'c', 'i' or '\0'. */
  private static char lineAlignment;
  private static int maxLineWidth;
  private static int stateA;
  private static int stateB;
  private static int stateC;
  private static int stateD;
  private static int stateE;
  private static int stateF;
  private static int stateG;
  private static int stateH;
  private static int[] optionValues;
  private static int currentOption;
  private static int[] optionTextIds;
  private static int defaultOptionCount;
  private static byte[] barLength;
  private static byte[] flagBytes;
  private static int bitset;

  /**
   * Converts palette indices to ARGB pixels, applying the rotation (low two bits)
   * and flips (bits 4 and 8) given in transform. Returns true if width and height swapped.
   */
  private static boolean blitTransformed(int[] pixels, byte[] indices, int width, int height,
      byte[] palette, byte[] alphaTable, int transform) {
    int alphaCount = 0;
    if (alphaTable != null) {
      // The first four bytes of the alpha table are a big-endian count of palette entries that
      // have their own alpha; the alpha values themselves start at byte 8.
      alphaCount = (alphaTable[0] & 255) << 24 | (alphaTable[1] & 255) << 16
          | (alphaTable[2] & 255) << 8 | alphaTable[3] & 255;
    }
    // Rotations 1 and 3 turn the image a quarter turn, so the output is height wide and width
    // tall.
    boolean swapped = (transform & 3) == 1 || (transform & 3) == 3;
    int cols = swapped ? height : width;
    int rows = swapped ? width : height;
    byte source[] = indices;
    // With transform 0 the indices are read in place; any other value works on a copy, so the
    // caller's array is never modified.
    if (transform != 0) {
      byte rotated[] = new byte[width * height];
      switch (transform & 3) {
        // Source (x, y) lands at row rows - x - 1, column y of the cols-wide output.
        case 1:
          for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
              rotated[(rows - x - 1) * cols + y] = indices[y * width + x];

          break;

        case 2:
          for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
              rotated[(height - y - 1) * width + (width - x - 1)] = indices[y * width + x];

          break;

        // Source (x, y) lands at row x, column cols - y - 1.
        case 3:
          for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
              rotated[x * cols + (cols - y - 1)] = indices[y * width + x];

          break;

        default:
          // Rotation 0 with a flip still needs a copy so that the flips below do not write into
          // indices.
          System.arraycopy(indices, 0, rotated, 0, width * height);
          break;
      }
      // Flips run after the rotation, so they act on the rotated rows and cols, not on the source
      // width and height.
      if ((transform & 8) != 0) {
        int half = rows >> 1;
        for (int x = 0; x < cols; x++) {
          for (int y = 0; y < half; y++) {
            int top = y * cols + x;
            int bottom = (rows - y - 1) * cols + x;
            byte swap = rotated[top];
            rotated[top] = rotated[bottom];
            rotated[bottom] = swap;
          }

        }

      }
      if ((transform & 4) != 0) {
        int half = cols >> 1;
        for (int y = 0; y < rows; y++) {
          for (int x = 0; x < half; x++) {
            int left = y * cols + x;
            int right = y * cols + cols - x - 1;
            byte swap = rotated[left];
            rotated[left] = rotated[right];
            rotated[right] = swap;
          }

        }

      }
      source = rotated;
    }
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {
        int rowStart = y * cols;
        int index = source[rowStart + x] & 255;
        int alphaIndex = index + 8;
        int rgb = index * 3;
        // Entries past the alpha count are opaque, except index 0, which is fully transparent.
        int alpha = index < alphaCount ? (alphaTable[alphaIndex] & 255) << 24
            : index == 0 ? 0 : 0xff000000;
        // The palette holds three bytes per entry (red, green, blue), so pixels must have room for
        // width * height entries.
        pixels[rowStart + x] = alpha | (palette[rgb] & 255) << 16 | (palette[rgb + 1] & 255) << 8
            | palette[rgb + 2] & 255;
      }

    }

    return swapped;
  }

  private static void switchLanguage(int language) {
    boolean uninit = currentLocale == null;
    setLanguage(language);
    saveRecord("playla");

    // On the first call there is nothing loaded yet; later calls reload fonts and string offsets
    // and drop every cached string so that each is fetched again in the new language.
    if (!uninit) {
      loadFonts();
      loadStringOffsets();

      for (int i = 0; i < 239; i++) {
        strings[i] = null;
      }

      System.gc();
    }
  }

  private static String getLanguageName(int language) {
    // The code at this position in languageList is looked up in the fixed code list, and the name
    // at the same position is returned.
    return splitString("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
        indexOfItem("en,de,es,fr,it", splitString(languageList, language, ',')), ',');
  }

  private static int indexOfItem(String items, String match) {
    int count = countItems(items);
    for (int i = 0; i < count; i++) {
      if (splitString(items, i, ',').equals(match))
        return i;
    }

    return -1;
  }

  private static int countItems(String selection) {
    int count = 0;
    int idx = -1;

    do {
      idx = selection.indexOf(",", idx + 1);
      // A comma at position 0 is not counted, so ",a" yields 1; an empty string also yields 1.
      if (idx == 0)
        continue;
      count++;
    } while (idx != -1);

    return count;
  }

  private static void selectSystemLocale() {
    String locale = readSystemLocale();

    if (locale != null) {
      for (int i = 0; i < columnIndex; i++) {
        String lang = splitString(languageList, i, ',');

        if (lang.equals(locale)) {
          setLanguage(i);
          return;
        }
      }
    }
    // -1 means no language matched the system locale.
    highlightIndex = -1;
  }

  private static String readSystemLocale() {
    String locale = null;

    try {
      locale = System.getProperty("microedition.locale");
    } catch (Exception e) {}

    if (locale != null && !locale.equals("")) {
      int index = locale.indexOf('-');
      if (index == -1) {
        index = locale.indexOf('_');
      }

      // Only the language part is kept, so "de-AT" or "de_AT" both become "de".
      if (index != -1) {
        locale = locale.substring(0, index);
      }

      if (!locale.equals("") && "en,de,es,fr,it".indexOf(locale) != -1) {
        if (locale.equals("ml"))
          locale = "en";

        return locale;
      }
    }

    return null;
  }

  private static void setLanguage(int language) {
    // Indices wrap around: -1 selects the last language and columnIndex selects the first.
    if (language < 0)
      language = columnIndex - 1;
    if (language >= columnIndex)
      language = 0;

    highlightIndex = language;
    currentLocale = splitString(languageList, highlightIndex, ',');
  }

  private static void saveClip(Graphics g) {
    clipX2 = g.getClipX();
    clipY3 = g.getClipY();
    clipWidth = g.getClipWidth();
    clipHeight = g.getClipHeight();
  }

  private static void restoreClip(Graphics g) {
    setClipRect(g, clipX2, clipY3, clipWidth, clipHeight);
  }

  private static void setClipRect(Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
  }

  private static void drawLineAt(Graphics g, int x1, int y1, int x2, int y2) {
    g.drawLine(x1, y1, x2, y2);
  }

  private static void drawRectAt(Graphics g, int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }

  private static void fillRectAt(Graphics g, int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  private static void fillOvalAt(Graphics g, int x, int y, int w, int h) {
    g.fillArc(x, y, w, h, 0, 360);
  }

  private static void fillArcAt(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle) {
    g.fillArc(x, y, w, h, 0, 360);
  }

  /** Blends two RGB colors; amount runs from 0 (from) to 256 (to). */
  private static int blendColor(int from, int to, int amount) {
    // Red and blue are blended together in one masked word, and green separately; alpha is
    // dropped. For example, blending 0x000000 to 0xFF00FF with amount 128 gives 0x7F007F.
    return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * amount >> 8) & 0xff00ff
        | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * amount >> 8) & 0xff00;
  }

  private static TextScroller currentScroller() {
    int info;
    // The low byte of the item info must be 1 for a scroller item; bits 8 to 15 give its slot in
    // effects.
    if (((info = findItemInfo(0, currentOption, 2)) & 0xff) != 1) {
      return null;
    }
    return effects[info >> 8 & 0xff];
  }

  private static void registerScroller(TextScroller scroller, int slot, long time, int value,
      int unused1, int unused2) {
    scroller.start(time, value, 0, 11);
    effects[slot] = scroller;
  }

  /**
   * Wraps the text into at most 20 lines, storing the line lengths in itemWidths.
   * Returns the total height, or maxHeight + 1 if the text needs more lines.
   */
  private static int layoutLines(int maxWidth, int maxHeight, String s, int headerFont, int bodyFont) {
    int height = 0;
    int pos = 0;
    int line = 0;
    int font = -1;
    int length = s.length();
    // Layout stops at 20 lines or once height reaches maxHeight, so the returned height can exceed
    // maxHeight by part of one line.
    while (line < 20 && pos < length && height < maxHeight) {
      int rowHeight = lineHeight(font = fontForLine(font, s, pos, headerFont, bodyFont));
      itemWidths[line] = (short) lineBreakLength(font, maxWidth, s, pos);
      height += rowHeight;
      pos += itemWidths[line];
      line++;
    }
    // Filling all 20 entries is treated as overflow even if the text ended exactly there.
    if (line >= 20) {
      return maxHeight + 1;
    }
    for (; line < 20; line++) {
      itemWidths[line] = -1;
    }
    return height;
  }

  /** Returns how many characters from start fit on one line of the given width. */
  static int lineBreakLength(int font, int maxWidth, String s, int start) {
    int length;
    if ((length = s.length()) >= 1 && start < length) {
      int breakPos = -1;
      boolean lineEnd = false;
      int pos = start;
      int kerning = 0;
      scanAlignment(s, start - 2);
      // Lines tagged 'i' start indented by one 17-pixel step.
      int width = 'i' == lineAlignment ? 17 : 0;
      while (!lineEnd && width < maxWidth && pos < length) {
        char ch;
        if ((ch = s.charAt(pos)) == '{') {
          pos++;
          for (; ch != '}' && pos < length; pos++) {
            if ((ch = s.charAt(pos)) == 't') {
              // A "{t}" tag advances to the next 17-pixel tab stop; for example, width 20 becomes
              // 34. Other tags take no width.
              width = (width / 17 + 1) * 17;
            }
          }
          continue;
        }
        int previous = width + kerning;
        // The spacing of each character is added only when the next one is measured, so the last
        // character's spacing is never counted.
        kerning = glyphData[font][0] == 1 ? charSpacing(font, ch) : 0;
        width = previous + charWidth(font, ch);
        if (ch != ' ' && ch != '\t') {
          // A hyphen allows a break after it only when it follows a visible character.
          if (pos > 0 && ch == '-' && width < maxWidth) {
            char before;
            if ((before = s.charAt(pos - 1)) != ' ' && before != '}') {
              breakPos = pos;
              if (width > maxLineWidth) {
                maxLineWidth = width;
              }
            }
            pos++;
            continue;
          }
          if (ch == '\u00ad' && width < maxWidth) {
            breakPos = pos;
            if (width > maxLineWidth) {
              maxLineWidth = width;
            }
            pos++;
            // A soft hyphen takes no width unless the line breaks at it.
            width -= charWidth(font, ch) + kerning;
            continue;
          }
          if (ch == '|') {
            lineEnd = true;
            pos++;
            continue;
          }
          // A character is taken only while the line still fits; otherwise the loop stops with pos
          // on it.
          if (0 < width && width < maxWidth) {
            pos++;
          }
          continue;
        }
        if (pos < length - 1) {
          char next;
          // A space before a digit is a break point only when no digit precedes it, which keeps
          // groups such as "1 000" together.
          if ((next = s.charAt(pos + 1)) >= '0' && next <= '9') {
            char before;
            if (pos > 0 && ((before = s.charAt(pos - 1)) < '0' || before > '9')) {
              breakPos = pos;
              if (width > maxLineWidth) {
                maxLineWidth = width;
              }
            }
          } else if (next != ':' && next != '?' && next != '!') {
            breakPos = pos;
            if (width > maxLineWidth) {
              maxLineWidth = width;
            }
          }
        } else {
          breakPos = pos;
          if (width > maxLineWidth) {
            maxLineWidth = width;
          }
        }
        pos++;
      }
      trailing: {
        if (!lineEnd && pos < length) {
          char ch;
          // Trailing blanks are consumed into this line so the next line does not start with them.
          if ((ch = s.charAt(pos)) == ' ' || ch == '\t') {
            while (true) {
              if (ch != ' ' && ch != '\t' || pos >= length) {
                break trailing;
              }
              ch = s.charAt(pos);
              pos++;
            }
          }
          // If the scan stopped inside a word, the line is cut back to just after the last break
          // point; without one, the word is split where it overflowed.
          if (breakPos > -1) {
            pos = breakPos + 1;
          }
        }
      }
      if (width < maxWidth && width > maxLineWidth) {
        maxLineWidth = width;
      }
      return pos - start;
    }
    return 0;
  }

  static void drawLines(Graphics g, int x, int y, String s, int start, short[] lengths,
      int visibleLength, int firstLine, int lineCount, int headerFont, int bodyFont, int anchor,
      boolean stripSoftHyphens) {
    int pos = start;
    int font = -1;
    for (int line = 0; line < lineCount; line++) {
      short lineLength = lengths[firstLine + line];
      scanAlignment(s, pos + lineLength - 2);
      font = fontForLine(font, s, pos, headerFont, bodyFont);
      // The available width comes from the top clip rectangle, which takes six stack entries; with
      // an empty stack the full 176 x 205 area is used.
      drawTextLine(g, font, s, pos, lineLength, visibleLength, 0, y, anchor, stripSoftHyphens,
          rectWidth(stackPointer < 6 ? packRect(0, 0, 176, 205)
              : packRect(childCount[stackPointer - 6], childCount[stackPointer - 5],
                  childCount[stackPointer - 2], childCount[stackPointer - 1])));
      y += lineHeight(font);
      pos += lineLength;
    }
  }

  /** Picks the header font for lines starting with "{h}", else keeps or resets the font. */
  static int fontForLine(int current, String s, int pos, int headerFont, int bodyFont) {
    int length = s.length();
    // On the first line the scan walks back to the start of the current paragraph ('|' or the
    // start of the string) to check for a leading "{h}".
    if (current < 0) {
      if (length - pos > 2) {
        char next = s.charAt(pos + 1);
        char afterNext = s.charAt(pos + 2);
        for (int k = pos; k >= 0; k--) {
          char ch;
          if ((ch = s.charAt(k)) == '{' && next == 'h' && afterNext == '}'
              && (k == 0 || s.charAt(k - 1) == '|')) {
            return headerFont;
          }
          if (ch == '|') {
            return bodyFont;
          }
          afterNext = next;
          next = ch;
        }
      }
      return bodyFont;
    }
    // A line that continues a wrapped paragraph keeps the font of the previous line.
    if (pos > 0 && s.charAt(pos - 1) != '|') {
      return current;
    }
    if (length - pos > 2 && s.charAt(pos) == '{' && s.charAt(pos + 1) == 'h' && s.charAt(pos + 2) == '}') {
      return headerFont;
    }
    return bodyFont;
  }

  /** Finds the tag "{c}" for the given character within [from, to), or -1. */
  static int findTag(String s, char tag, int from, int to) {
    // Only tags that end before to are found.
    for (int brace = s.indexOf('{', from); brace >= from && brace < to - 2; brace = s.indexOf('{', brace + 3)) {
      if (s.charAt(brace + 1) == tag && s.charAt(brace + 2) == '}') {
        return brace;
      }
    }
    return -1;
  }

  static boolean hasSoftHyphen(String s) {
    if (s.indexOf('\u00ad') >= 0) {
      return true;
    }
    return false;
  }

  private static void drawTextLine(Graphics g, int font, String s, int start, int length,
      int visibleLength, int x, int y, int anchor, boolean stripSoftHyphens, int availWidth) {
    int fullLength = length;
    if (visibleLength >= 0) {
      length = visibleLength;
    }
    char ch;
    // Trailing blanks and the '|' line separator are not drawn.
    for (; length > 0 && ((ch = s.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {}
    if (stripSoftHyphens) {
      StringBuffer buffer = new StringBuffer();
      for (int k = 0; k < length; k++) {
        char c;
        if ((c = s.charAt(start + k)) == '\u00ad') {
          // Soft hyphens are dropped, except that one at the end of the line is shown as '-'.
          if (k == length - 1) {
            buffer.append('-');
          }
        } else {
          buffer.append(c);
        }
      }
      s = buffer.toString();
      start = 0;
      fullLength = length = s.length();
    }
    int end = start + length;
    int rightTag;
    // Text up to and including "{r}" is drawn here; the remainder is drawn right-aligned by the
    // recursive call below.
    if ((rightTag = findTag(s, 'r', start, end)) >= start) {
      end = rightTag + 3;
    }
    if (lineAlignment != '\0') {
      if (lineAlignment == 'c') {
        // The anchor bits follow Graphics: 1 is HCENTER, 4 is LEFT and 8 is RIGHT. 'c' centers;
        // every other tag forces LEFT.
        anchor = (anchor | 1) & ~0xc;
      } else {
        anchor = (anchor | 4) & ~9;
        if (lineAlignment == 'i') {
          int tagIndex = s.indexOf("{i}", start);
          // The indent is skipped when the line itself carries an "{i}" tag that does not directly
          // follow another tag.
          boolean tagInside = start < tagIndex && tagIndex < start + length
              && s.charAt(tagIndex - 1) != '}';
          if (!tagInside) {
            x += 17;
          }
        }
      }
    }
    if ((anchor & 1) != 0) {
      // Centering is computed here as (availWidth - text width) / 2, and the text is then drawn
      // left-anchored.
      x += availWidth - textWidth(font, (Object) s, start, fullLength) >> 1;
      anchor = anchor & ~1 | 4;
    } else if ((anchor & 8) != 0) {
      x += availWidth;
    }
    int segmentStart = start;
    for (int brace = s.indexOf('{', segmentStart); brace >= 0 && brace < end; brace = s.indexOf('{', segmentStart)) {
      x += drawTextSegment(font, g, s, segmentStart, brace - segmentStart, x, y, anchor);
      if ((segmentStart = s.indexOf('}', segmentStart)) < 0 || segmentStart >= end) {
        segmentStart = end;
        break;
      }
      if (s.charAt(segmentStart - 1) == 't') {
        // "{t}" moves the pen to the next 17-pixel tab stop.
        x = (x / 17 + 1) * 17;
      }
      segmentStart++;
    }
    drawTextSegment(font, g, s, segmentStart, end - segmentStart, x, y, anchor);
    if (end < start + length) {
      // the part after "{r}" is drawn right-aligned
      drawTextLine(g, font, s, end, length + start - end, visibleLength, 0, y, 24, stripSoftHyphens, availWidth);
    }
  }

  /** Sets lineAlignment from the last alignment tag before pos on the current line. */
  private static void scanAlignment(String s, int pos) {
    for (int k = pos; k >= 0; k--) {
      char ch;
      // Reaching '|' means the line started without an alignment tag.
      if ((ch = s.charAt(k)) == '|') {
        lineAlignment = '\0';
        return;
      }
      char tag;
      if (ch == '}' && k > 1 && s.charAt(k - 2) == '{'
          && ((tag = s.charAt(k - 1)) == 'l' || tag == 'c' || tag == 'i')) {
        lineAlignment = tag;
        return;
      }
    }
    lineAlignment = '\0';
  }

  private static TextScroller createScroller() {
    return new TextScroller(0);
  }

  private static int getOptionValue() {
    // These option ids keep their values in dedicated fields; all others are stored in
    // optionValues.
    switch (currentOption) {
      case 17:
        return stateA;
      case 21:
        return stateB;
      case 22:
        return stateC;
      case 29:
        return stateD;
      case 30:
        return stateE;
      case 127:
        return stateH;
      case 133:
        return stateG;
      case 142:
        return stateF;
      default:
        return optionValues[currentOption];
    }
  }

  private static void setOptionValue(int value) {
    int previous = getOptionValue();
    switch (currentOption) {
      case 17:
        stateA = value;
        break;
      case 21:
        stateB = value;
        break;
      case 22:
        stateC = value;
        break;
      case 29:
        stateD = value;
        break;
      case 30:
        stateE = value;
        break;
      case 127:
        stateH = value;
        break;
      case 133:
        stateG = value;
        break;
      case 142:
        stateF = value;
        break;
      default:
        optionValues[currentOption] = value;
        // Only values held in optionValues are written to the settings store.
        saveSettings(false);
        break;
    }
    // Listeners are notified only when the value actually changes.
    if (value != previous) {
      onOptionChanged();
    }
  }

  private static int getOptionCount() {
    switch (currentOption) {
      case 17:
        return columnIndex;
      case 21:
        return 5;
      case 22:
        return 4;
      case 29:
        return 5;
      case 30:
        return 3;
      case 127:
        return 3;
      case 133:
        return 2;
      case 142:
        return 3;
      default:
        return defaultOptionCount;
    }
  }

  private static int optionFlags(int item) {
    int kind;
    if ((kind = menuItemKind(item)) == 33) {
      return 0x10000000 | modes[1];
    }
    return 0;
  }

  private static String getOptionLabel(int index) {
    switch (currentOption) {
      case 17:
        {
          String[] names = new String[columnIndex];
          for (int k = 0; k < columnIndex; k++) {
            names[k] = getLanguageName(k);
          }
          return names[index];
        }
      case 21:
        return getValueText(index + 2);
      case 22:
        return getText(index + 142);
      case 29:
        return getValueText(index + 2);
      case 30:
        return getText(index + 139);
      case 127:
        // Entries for which isOptionEnabled is false all show text 132.
        return getText(isOptionEnabled(index) ? index + 154 : 132);
      case 133:
        return getText(index + 146);
      case 142:
        return getText(index + 121);
      default:
        return getItemText(optionTextIds[index]);
    }
  }
}
