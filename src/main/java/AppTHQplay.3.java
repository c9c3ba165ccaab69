import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable {
    private static AppTHQplay instance;
    private static Graphics screenGraphics;
    private static int selectedIndex;
    private static int elapsed;
    private static int backColor;
    private static int[] slotData = new int[72];
    private static int cursorX;
    private static final int[] colorBuffer = new int[16];
    private static boolean fontReady;
    private static String[] texts = new String[239];
    private static final int[] textIds = new int[239];
    private static int[] counters;
    private static byte[] data;
    private static DataInputStream dataInput;
    private static int soundId1;
    private static int loadIndex;
    private static boolean exitAllowed;
    private static boolean showingOverlayMenu;
    private static byte[][] frameTable;
    private static byte[][] frameHeaders;
    private static byte[][] paletteData;
    private static Image[] images;
    private static byte[] imageTypes;
    private static int imageCount;
    private static boolean groupUnread;
    private static byte[] pixelBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean pixelsBuffered;
    private static byte[][] glyphData;
    private static short[][] glyphIndexTable;
    private static byte[][] tileRows;
    private static Font[] fonts;
    private static int scrollOffset;
    private static int[] rgbBuffer;
    private static int menuIndex;
    private static int checkResult;

    private static void drawFrame(Graphics g, int id, int mX, int mY, int frm) {

        byte[] h = frameTable[id];
        int x = h[4] + mX;
        int y = h[5] + mY;
        int w = h[6] & 0xFF;
        int totalH = h[7] & 0xFF;
        int a = h[2];
        int modules = h[9] & 0xFF;

        // frames drawn as plain shapes instead of images
        int type = h[8] & 0xFF;
        // Positive types draw an outline or stripes instead of an image; a nonzero frm adds the
        // inner fill, and other types draw nothing.
        if (type > 0) {
            switch (type) {
                case 1: {
                    g.setColor(0xff7800);
                    drawRectAt(g, x, y + 1, w - 1, totalH - 1);
                    if (frm != 0) {
                        fillRectAt(g, x + 2, y + 3, w - 4, totalH - 4);
                    }
                    return;
                }
                case 2: {
                    g.setColor(0xff7800);
                    drawRectAt(g, x, y + 1, w - 1, totalH - 1);
                    if (frm != 0) {
                        fillRectAt(g, x + 2, y + 3, w - 4, totalH - 4);
                    }
                    return;
                }
                case 3: {
                    drawStripes(0xff7800, g, x, y, w, totalH, frm);
                    return;
                }
                case 4: {
                    drawStripes(0xff7800, g, x, y, w, totalH, frm);
                    return;
                }
            }
            return;
        }

        // check for animation speed
        int speed = h[3] & 0xff;
        // Bit 7 scales the low seven bits by ten: 0x85 gives 50 ticks per module, 0x05 gives 5.
        speed = (speed & 0x80) != 0 ? (speed & 0x7f) * 10 : speed & 0x7f;
        // get the index of the image object to paint
        byte trans = 0;
        if (modules > 0) {
            // Modules are 4 bytes from offset 10: image frame, transform, x and y shift. With
            // speed 50 and 3 modules, frm 120 picks module 120 / 50 % 3 = 2 at offset 18.
            int moduleI = 10 + ((frm / speed % modules) << 2);
            trans = h[moduleI + 1];
            x += h[moduleI + 2];
            y += h[moduleI + 3];
            frm = h[moduleI] & 0xff;
        }
        // animated outfit, in one picture
        boolean animated = false;
        Image image = null;
        // check if h is a common outfit or contains animation data
        if (h.length <= 10 + (modules << 2) + 2 + 3) {
            image = getFrameImage(id, 0);
            int imgw = image.getWidth();
            int imgh = image.getHeight();
            // The image is a sheet of w x totalH cells only when it is larger than one cell in
            // both orientations, so a rotated cell of the same size still counts as a single
            // picture.
            animated = !(w == 0 || totalH == 0 || imgw <= w && imgh <= totalH || imgh <= w && imgw <= totalH);
        }
        // drawRegion below is anchored TOP|LEFT (20), so the frame's own anchor is applied by hand
        // first.
        if (animated) {
            if ((a & Graphics.RIGHT) > 0) {
                x -= w;
            } else if ((a & Graphics.HCENTER) > 0) {
                x -= w >> 1;
            }
            if ((a & Graphics.BOTTOM) > 0) {
                y -= totalH;
            } else if ((a & Graphics.VCENTER) > 0) {
                y -= totalH >> 1;
            }
            // max keeps at least one column when the image is narrower than a cell. With w 16,
            // totalH 16 and a 64x32 sheet there are 4 columns; frm 5 takes the cell at 16,16, and
            // rows past the sheet height wrap back to the top.
            int columns = max(w, image.getWidth()) / w;
            g.drawRegion(image,
                    frm % columns * w,
                    frm / columns * totalH % image.getHeight(),
                    w, totalH, trans, x, y, 20);
            return;
        }
        image = getFrameImage(id, frm);
        if (trans == 0) {
            g.drawImage(image, x, y, a);
        } else {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), trans, x, y, a);
        }

    }

    private static int getSpriteWidth(int id) {
        return frameTable[id][6] & 0xFF;
    }

    private static int getSpriteHeight(int id) {
        return frameTable[id][7] & 0xFF;
    }

    private static Image getFrameImage(int id, int frm) {
        int index = getImageIndex(id, frm);
        return images[index];
    }

    private static void loadOutfits() {
        // Any read error ends loading silently, leaving the remaining entries empty.
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            imageCount = stream.readUnsignedShort();
            frameHeaders = new byte[imageCount][];
            imageTypes = new byte[imageCount];
            images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                byte[] header = new byte[6];
                // Only bytes 2–4 come from the file (format, then the group as two bytes); bytes
                // 0, 1 and 5 are filled per frame below.
                readBytes(stream, header, 2, 3);
                frameHeaders[i] = header;
            }
            int frameCount = stream.readUnsignedShort();
            for (int i = 0; i < frameCount; i++) {
                byte[] info = new byte[9];
                readBytes(stream, info, 0, 9);
                int moduleCount = stream.readByte() & 0xff;
                byte[] moduleData = new byte[moduleCount << 2];
                readBytes(stream, moduleData, 0, moduleCount << 2);
                int imageRefCount = stream.readUnsignedShort();
                byte[] imageRefs = new byte[imageRefCount << 1];
                readBytes(stream, imageRefs, 0, imageRefCount << 1);
                // layout: 9 info bytes, module count, modules, image count, image indices
                byte[] frame = new byte[10 + (moduleCount << 2) + 2 + (imageRefCount << 1)];
                frameTable[i] = frame;
                System.arraycopy(info, 0, frame, 0, 9);
                frame[9] = (byte) moduleCount;
                System.arraycopy(moduleData, 0, frame, 10, moduleCount << 2);
                frame[10 + (moduleCount << 2)] = (byte) (imageRefCount >> 8);
                frame[10 + (moduleCount << 2) + 1] = (byte) imageRefCount;
                System.arraycopy(imageRefs, 0, frame, 10 + (moduleCount << 2) + 2, imageRefCount << 1);
                int count = getFrameCount(i);
                // Every image the frame references takes its palette from info bytes 0–1 and its
                // shape type from info byte 8; an image shared by several frames keeps the values
                // of the last one.
                for (int k = 0; k < count; k++) {
                    int index = getImageIndex(i, k);
                    frameHeaders[index][0] = info[0];
                    frameHeaders[index][1] = info[1];
                    frameHeaders[index][5] = info[8];
                }
            }
            int paletteCount = stream.readUnsignedShort();
            paletteData = new byte[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                // Each colour takes 3 bytes, so 16 colours need 48 bytes.
                int size = stream.readUnsignedShort() * 3;
                byte[] palette = new byte[size];
                readBytes(stream, palette, 0, size);
                paletteData[i] = palette;
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static boolean loadImages() {
        boolean loadedOne = false;
        // Decodes at most one image per call and passes over entries that need no decoding, so
        // loading can be spread over several calls; true only once every entry was visited.
        while (loadIndex < imageCount && !loadedOne) {
            loadedOne = loadNextImage();
        }
        if (loadIndex == imageCount) {
            try {
                dataInput.close();
            } catch (Exception ex) {
            }
            dataInput = null;
            return true;
        }
        return false;
    }

    private static boolean loadNextImage() {
        boolean loadedOne = false;
        try {
            if (dataInput == null) {
                dataInput = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                dataInput.skipBytes(5);
            }
            int group = getImageGroup(loadIndex);
            if (loadIndex != 0 && group != getImageGroup(loadIndex - 1)) {
                pixelsBuffered = false;
                // skip the pixel data of the previous group if it was never read
                if (groupUnread) {
                    imageWidth = dataInput.readUnsignedShort();
                    imageHeight = dataInput.readUnsignedShort();
                    int size = imageWidth * imageHeight;
                    dataInput.skipBytes(size);
                }
                groupUnread = true;
            }
            // True only while the block read for an earlier entry of this same group is still in
            // pixelBuffer; then no bytes are read and the stream stays at the next group.
            boolean buffered = isGroupBuffered(group, loadIndex);
            if (imageTypes[loadIndex] == 1 && images[loadIndex] == null) {
                groupUnread = false;
                byte[] header = frameHeaders[loadIndex];
                int palette = (header[0] & 0xff) << 8 | header[1] & 0xff;
                int format = header[2] & 0xff;
                if (!buffered) {
                    imageWidth = dataInput.readUnsignedShort();
                    imageHeight = dataInput.readUnsignedShort();
                    pixelsBuffered = true;
                    // The pixels go into the shared data array, so it must hold at least
                    // imageWidth * imageHeight bytes.
                    pixelBuffer = data;
                    readBytes(dataInput, pixelBuffer, 0, imageWidth * imageHeight);
                }
                byte[] colors = paletteData[palette];
                Image image = null;
                // Byte 5 carries the frame's shape type copied in loadOutfits; entries of shape
                // frames get no image and stay null.
                if ((header[5] & 0xff) <= 0) {
                    boolean rotated = decodeImage(rgbBuffer, pixelBuffer, imageWidth, imageHeight, colors, null, format);
                    // A rotated decode swaps the sides, e.g. a 20x8 block becomes an 8x20 image.
                    image = Image.createRGBImage(rgbBuffer, rotated ? imageHeight : imageWidth, rotated ? imageWidth : imageHeight, true);
                }
                counters[1]++;
                images[loadIndex] = image;
                loadedOne = true;
            }
        } catch (Exception ex) {
        }
        // Advances even after an exception, so a failing entry is skipped rather than retried.
        loadIndex++;
        return loadedOne;
    }

    private static boolean isGroupBuffered(int group, int index) {
        // Walks back over earlier entries of the same group until one already has an image;
        // pixelsBuffered is cleared on each group change, so a buffer from another group never
        // counts.
        if (pixelsBuffered && index > 0 && group == getImageGroup(index - 1)) {
            if (images[index - 1] != null) {
                return true;
            }
            return isGroupBuffered(group, index - 1);
        }
        return false;
    }

    private static int getImageGroup(int index) {
        byte[] header = frameHeaders[index];
        return (header[3] & 0xff) << 8 | header[4] & 0xff;
    }

    /**
     * The image count is the big-endian short right after the modules.
     */
    private static int getFrameCount(int id) {
        byte[] h = frameTable[id];
        int moduleI = (10 + ((h[9] & 0xFF) << 2));
        return ((h[moduleI] & 0xFF) << 8) | (h[moduleI + 1] & 0xFF);
    }

    private static int getImageIndex(int id, int frm) {
        byte[] h = frameTable[id];
        int moduleI = (10 + ((h[9] & 0xFF) << 2));
        // The frame number wraps over the big-endian image count: with 3 references, frm 7 uses
        // the second one.
        frm = frm % (((h[moduleI] & 0xFF) << 8) | (h[moduleI + 1] & 0xFF));
        int imgIndex = moduleI + 2 + (frm << 1);
        return ((h[imgIndex] & 0xFF) << 8) | (h[imgIndex + 1] & 0xFF);
    }

    // Font primitive methods
    private static int drawString(int id, String str, int x, int y, int flag) {
        return drawText(id, screenGraphics, str, 0, str.length(), x, y, flag);
    }

    private static int drawText(int id, Graphics g, Object obj, int offset, int len, int x, int y, int flags) {
        switch (tileRows[id][0]) {
            // animation based font
            case 1: {

                if (len == 0) {
                    return 0;
                }
                byte[] fntInfo = tileRows[id];
                boolean stringObject = obj instanceof String;
                int cy = y + fntInfo[3];
                int moduleIndex = fntInfo[7];
                int index;
                int hyphenModuleIndex = fntInfo[9];
                boolean applyHyphen = fntInfo[8] != 0;
                int h = getLineHeight(id);
                int w = getSpriteWidth(moduleIndex);
                int sy = fntInfo[6];
                int cx = 0;
                // just once for all chars
                if ((flags & Graphics.RIGHT) > 0) {
                    x -= measureText(id, obj, offset, len);
                } else if ((flags & Graphics.HCENTER) > 0) {
                    x -= measureText(id, obj, offset, len) >> 1;
                }
                if ((flags & Graphics.BOTTOM) > 0) {
                    cy -= h;
                } else if ((flags & Graphics.VCENTER) > 0) {
                    cy -= h >> 1;
                } else if ((flags & Graphics.BASELINE) > 0) {
                    cy -= h - fntInfo[4];
                }
                int startX = x;
                // paint every char using the appropriate index from loaded animation
                for (int i = offset; i < (offset + len); i++) {
                    // The spacing of the previous char is applied before this one, so the last
                    // char's spacing is added only when it is a blank.
                    int cx2 = x + cx;
                    char c = stringObject ? ((String) obj).charAt(i) : ((char[]) obj)[i];
                    // -2 marks a char the font lacks and is drawn as a red box; -1 draws nothing
                    // but still advances.
                    index = getCharAdvance(id, c);
                    cx = getCharSpacing(id, c);

                    if (index == -2) {
                        // missing char - paint a filled rect with the char width
                        g.setColor(0xFF0000);
                        fillRectAt(g, cx2, cy, w, h);
                    } else if (index != -1) {
                        // no errors, we can paint the frame for this char
                        drawFrame(g, moduleIndex, cx2, cy, index);

                        if (applyHyphen) {
                            // check if we have any hyphen
                            short[] glyphIndex = glyphIndexTable[tileRows[id][11]];
                            int block = findCharIndex(glyphIndex, c);
                            // Glyph blocks are stored as first code, last code and data offset:
                            // with a block 65..90 at offset 10, 'C' reads glyph byte 12.
                            int hyphen = block >= 0 ? glyphData[tileRows[id][11]][glyphIndex[block * 3 + 2] + c - glyphIndex[block * 3]] : -1;
                            // paint the hyphen shifted down by the font's hyphen offset
                            if (hyphen != -1) {
                                drawFrame(g, hyphenModuleIndex, cx2, cy + sy, hyphen);
                            }
                        }
                    }
                    x = cx2 + getCharOffset(id, c);
                    if (index == -1 && i == offset + len - 1) {
                        // this is the last char in the string and we have one space after
                        x += cx;
                    }
                }
                return len == 0 ? 0 : x - startX;
            }
            // in-built font
            case 0: {

                if (len == 0) return 0;
                byte[] fntInfo = tileRows[id];
                // Bytes 2–4 of the font info hold red, green and blue.
                g.setColor((fntInfo[2] & 0x00ff) << 16 | (fntInfo[3] & 0x00ff) << 8 | (fntInfo[4] & 0x00ff));
                Font f = fonts[id];
                g.setFont(f);

                // MIDP text drawing rejects VCENTER, so it is turned into TOP shifted up by half
                // the font height.
                if ((flags & Graphics.VCENTER) != 0) {
                    flags ^= Graphics.VCENTER;
                    flags |= Graphics.TOP;
                    y -= getFontHeight(id) / 2;
                }
                y += fntInfo[6];
                boolean isString = obj instanceof String;

                if (fntInfo[5] != 0) {
                    // use declared char spacing
                    int startX = x;
                    int cy = y;
                    for (int i = offset; i < (offset + len); i++) {
                        char c1 = isString ? ((String) obj).charAt(i) : ((char[]) obj)[i];
                        g.drawChar(c1, x, cy, flags);
                        x += f.charWidth(c1) + fntInfo[5];
                    }
                    // The extra spacing after the last char is taken back: widths 5, 6, 5 with
                    // spacing 2 give 16 + 6 - 2 = 20.
                    return x - startX - fntInfo[5];
                } else if (isString) {
                    // use true char spacing
                    g.drawSubstring((String) obj, offset, len, x, y, flags);
                    return f.substringWidth((String) obj, offset, len);
                }
                // use true char spacing
                g.drawChars((char[]) obj, offset, len, x, y, flags);
                return f.charsWidth((char[]) obj, offset, len);

            }
            // text not processed as font was not loaded
            default:
                return 0;
        }
    }

    private static int getCharWidth(int id, char ch) {
        switch (tileRows[id][0]) {
            // animation based font
            case 1:
                return getCharOffset(id, ch);
            // in-built font
            case 0:
                return fonts[id].charWidth(ch);

        }
        return 0;
    }

    private static int getTextWidth(int id, Object obj) {
        if (obj instanceof String) {
            return getTextWidthRange(id, obj, 0, ((String) obj).length());
        }
        return getTextWidthRange(id, obj, 0, ((char[]) obj).length);
    }

    private static int getTextWidthRange(int id, Object obj, int offset, int len) {
        switch (tileRows[id][0]) {
            // animation based font
            case 1: {
                return measureText(id, obj, offset, len);
            }
            // in-built font
            case 0:
                if (len == 0) {
                    return 0;
                }
                boolean stringObject = obj instanceof String;
                int currentIndex = offset;
                int currentLength = len;
                // skip leading {...} tags
                boolean skipChars = (stringObject ? ((String) obj).charAt(currentIndex) : ((char[]) obj)[currentIndex]) == '{';
                while (currentIndex < currentLength + offset && skipChars) {
                    currentIndex++;
                    skipChars = ((stringObject ? ((String) obj).charAt(currentIndex) : ((char[]) obj)[currentIndex]) != '}');
                    if (!skipChars && ++currentIndex < currentLength + offset) {
                        skipChars = (stringObject ? ((String) obj).charAt(currentIndex) : ((char[]) obj)[currentIndex]) == '{';
                    }
                }
                currentLength = currentLength + offset - currentIndex;
                if ((stringObject ? ((String) obj).charAt(currentIndex + currentLength - 1) : ((char[]) obj)[currentIndex + currentLength - 1]) == ' ') {
                    currentLength--;
                }

                Font f = fonts[id];
                byte[] fntInfo = tileRows[id];
                // Extra spacing counts only between chars, hence currentLength - 1.
                int w = (obj instanceof String ? f.substringWidth((String) obj, currentIndex, currentLength) : f.charsWidth((char[]) obj, currentIndex, currentLength))
                        + fntInfo[5] * (currentLength - 1); //add extra pixels

                return w;
            // text not processed as font was not loaded
            default:
                return 0;
        }
    }

    static int getFontHeight(int id) {
        switch (tileRows[id][0]) {
            // in-built font
            case 0:
                return fonts[id].getHeight();
            // animation based font
            case 1:
                return getLineHeight(id);
        }
        return 0;
    }

    private static boolean hasMissingGlyph(String s, int id) {
        int idx = 0;
        for (int i = 0; i < s.length(); i++) {
            char chr = s.charAt(i);
            // Tag braces, the bar and the soft hyphen are markup, not glyphs, so they never count
            // as missing.
            switch (chr) {
                // control chars - ignore
                case '{':
                case '}':
                case '|':
                case 173: //10101101 soft hyphen
                    break;
                default: {
                    idx = getCharAdvance(id, chr);
                    if (idx == -2) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    private static int readGlyphTable(int id, byte[][] data, short[][] index, int currentIndex) {
        short size = readShort2(AppTHQplay.data, currentIndex);
        currentIndex += 2;
        // With a size of 0 or less, index[id] and data[id] are left as they were; the returned
        // position is past the size either way.
        if (size > 0) {
            // Slots 0–23 hold up to 8 blocks of first code, last code and data offset; slot 24
            // keeps the block count, 25 the first block's first code and 26 the last block's last
            // code.
            short[] glyphId = new short[27];
            index[id] = glyphId;
            data[id] = new byte[size];
            int pos = 0;
            byte blocks = AppTHQplay.data[currentIndex++];
            //set the blocks first start/last id's and id in data array
            for (int b = 0; b < blocks; b++) {
                short firstCode = readShort2(AppTHQplay.data, currentIndex);
                currentIndex += 2;
                short lastCode = readShort2(AppTHQplay.data, currentIndex);
                currentIndex += 2;
                // A block 32..126 copies 95 glyph bytes.
                int count = lastCode - firstCode + 1;
                System.arraycopy(AppTHQplay.data, currentIndex, data[id], pos, count);
                currentIndex += count;
                glyphId[b * 3] = firstCode;
                glyphId[b * 3 + 1] = lastCode;
                glyphId[b * 3 + 2] = (short) pos;
                pos += count;
            }
            glyphId[24] = (short) (blocks);
            glyphId[25] = glyphId[0];
            glyphId[26] = glyphId[(blocks - 1) * 3 + 1];
        }
        return currentIndex;
    }
}
