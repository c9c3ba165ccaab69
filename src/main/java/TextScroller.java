/*
 * Lays out and draws a block of text inside a rectangle in one of three modes: line paging with
 * the up and down keys, smooth pixel scrolling, or typing out one character at a time. The text
 * and all layout and scroll positions are static, so every instance shares them, while each
 * instance keeps only its rectangle, fonts, mode and page action. init sets the area and setText
 * loads the text; after that, step runs each tick, paint draws the current window and advance
 * skips the typing or turns the page. recalculate measures line lengths lazily into a shared cache
 * and derives visibleLines and scrollable.
 */
import javax.microedition.lcdui.Graphics;

final class TextScroller
{
    /**
     * Mode 0 pages by lines, 1 scrolls smoothly and 2 types characters; step treats any other
     * value like mode 0.
     */
    TextScroller(int mode)
    {
        this.finished = false;
        this.paused = false;
        this.wrapped = false;
        this.ready = false;
        this.mode = mode;
    }

    final boolean isDone()
    {
        return this.finished;
    }

    public final void paint(Graphics g)
    {
        final int x;
        final int y;
        // The clip for this rectangle is pushed before either branch draws and popped after both,
        // so the push and pop stay paired.
        AppTHQplay.pushClip(this.rect, x = 0, y = 0);
        // Only mode 2 with its page not yet fully typed takes the two-part path; every other case
        // draws the whole window in one call.
        if ((this.mode == TEXT_DYNAMIC_CHARS) && (!isAtLineEnd()))
        {
            if (AppTHQplay.isFullRedraw())
            {
                // On a full repaint, the lines already revealed are drawn again before the
                // line being typed out.
                AppTHQplay.drawText(g, x, y, TextScroller.text, TextScroller.offset, TextScroller.lineLengths, NO_LIMIT, TextScroller.lineIndex, TextScroller.typingLine - TextScroller.lineIndex, this.headerFont, this.bodyFont, TEXT_ANCHOR, stripSoftHyphens);
            }
            // Draws just the line being typed, typingY pixels down, limited to typedChars
            // characters.
            AppTHQplay.drawText(
                    g,
                    x,
                    y + TextScroller.typingY,
                    TextScroller.text,
                    TextScroller.typingOffset,
                    TextScroller.lineLengths,
                    TextScroller.typedChars,
                    TextScroller.typingLine, 1, this.headerFont, this.bodyFont,
                    TEXT_ANCHOR,
                    stripSoftHyphens);
        }
        else
        {
            // The +1 matches the scrollY reset of -1, so a line at rest draws at y.
            AppTHQplay.drawText(g, x, y + ((TextScroller.scrollY + TextScroller.pauseTicks) + 1), TextScroller.text, TextScroller.offset, TextScroller.lineLengths, NO_LIMIT, TextScroller.lineIndex, TextScroller.visibleLines, this.headerFont, this.bodyFont, TEXT_ANCHOR, stripSoftHyphens);
        }
        AppTHQplay.popClip();
    }

    public final void advance()
    {
        if (!isAtLineEnd())
        {
            // Skipping ahead finishes the typing at once. The offset moves past every line before
            // the last one, and the last line is shown whole.
            for (int i = TextScroller.typingLine; i < ((TextScroller.lineIndex + TextScroller.visibleLines) - 1); i++)
            {
                TextScroller.typingOffset += TextScroller.lineLengths[i];
            }
            TextScroller.typingLine = ((TextScroller.lineIndex + TextScroller.visibleLines) - 1);
            TextScroller.typedChars = TextScroller.lineLengths[TextScroller.typingLine];
        }
        else
        {
            // Once the page is fully shown, a pending pause is cancelled first, so only a further
            // advance turns the page.
            if (TextScroller.pauseTicks > 0)
            {
                TextScroller.pauseTicks = 0;
            }
            else
            {
                TextScroller.lineIndex = (TextScroller.lineIndex + TextScroller.visibleLines);
                if (this.mode == TEXT_DYNAMIC_CHARS)
                {
                    TextScroller.typedChars = 0;
                    for (int i = TextScroller.typingLine; i < TextScroller.lineIndex; i++)
                    {
                        TextScroller.typingOffset += TextScroller.lineLengths[i];
                    }
                    TextScroller.typingLine = TextScroller.lineIndex;
                    TextScroller.typingY = 0;
                }
                if (this.mode == TEXT_SMOOTH_SCROLL)
                {
                    // -1 is the rest position, from which recalculate lays out starting at y 0.
                    TextScroller.scrollY = -1;
                    // Smooth-scroll mode backs off one line after the jump, so the line just
                    // finished stays in view.
                    TextScroller.lineIndex--;
                }
            }
            // Lays out the new page, updating visibleLines and scrollable.
            recalculate();
        }
        // Typing and key timing restart from now.
        TextScroller.lastTick = AppTHQplay.currentTime();
        AppTHQplay.requestRender(true);
    }

    public final boolean isAtLineEnd()
    {
        // Modes other than 2 always report true, so advance in those modes always turns the page.
        boolean atEnd = true;
        if (this.mode == TEXT_DYNAMIC_CHARS)
        {
            // In mode 2 the typing line must be the last visible one. Example: lineIndex 0 with
            // visibleLines 3 needs typingLine 2.
            atEnd = (TextScroller.typingLine == ((TextScroller.lineIndex + TextScroller.visibleLines) - 1));
            // The page is typed out only when its last line is shown whole.
            atEnd = atEnd && (TextScroller.typedChars >= TextScroller.lineLengths[TextScroller.typingLine]);
        }
        return atEnd;
    }

    public static boolean isScrollable()
    {
        return TextScroller.scrollable;
    }

    public static boolean hasPrevious()
    {
        // Earlier text exists when lines lie above the top or the top line is scrolled past its
        // rest position of -1. Example: lineIndex 0 with scrollY -5 gives true.
        return (TextScroller.lineIndex > 0) || (TextScroller.scrollY < -1);
    }

    public final int getPageAction()
    {
        // The page action is offered while more text can still be shown, by scrolling or by
        // finishing the typing, and the scroller isn't finished; otherwise -128 is returned.
        return (TextScroller.scrollable || (!isAtLineEnd())) && (!this.finished)
                ? this.pageAction : -128;
    }

    final void init(
            long rect,
            int bodyFont,
            int headerFont,
            int pageAction)
    {
        // Nothing is laid out here; setText must follow to fill the cache and visibleLines.
        this.rect = rect;
        // The rectangle is packed into one long and read back through AppTHQplay; width drives
        // line breaking and height bounds the layout.
        this.width = AppTHQplay.rectWidth(rect);
        this.height = AppTHQplay.rectHeight(rect);
        this.bodyFont = bodyFont;
        this.headerFont = headerFont;
        TextScroller.lineIndex = 0;
        TextScroller.offset = 0;
        TextScroller.scrollable = true;
        this.pageAction = pageAction;
        clearLineLengths();
    }

    final void setText(String text)
    {
        TextScroller.text = text;
        // A null text leaves the scroller empty (not loaded).
        TextScroller.textLength = text == null ? 0 : text.length();
        // Trailing '|' and space characters are left out of textLength, so layout stops before
        // them while the string itself stays whole. Example: "Hi| " counts 2 characters. A null
        // text gives 0 and skips the loop.
        for (int i = TextScroller.textLength - 1; i >= 0; i--)
        {
            final char c = text.charAt(i);
            if ((c == '|') || (c == ' '))
            {
                TextScroller.textLength--;
            }
            else
            {
                break;
            }
        }
        // Soft-hyphen stripping is decided once per text and passed to every drawText call.
        TextScroller.stripSoftHyphens = text != null && AppTHQplay.hasSoftHyphen(text);
        // Cached lengths belong to the previous text and must be dropped before recalculate
        // measures again.
        clearLineLengths();
        TextScroller.lineIndex = 0;
        TextScroller.offset = 0;
        TextScroller.scrollable = true;
        TextScroller.scrollY = -1;
        TextScroller.pauseTicks = 0;
        TextScroller.typedChars = 0;
        TextScroller.typingLine = 0;
        TextScroller.typingOffset = 0;
        TextScroller.typingY = 0;
        TextScroller.lastTick = AppTHQplay.currentTime();
        recalculate();
    }

    /**
     * True once a text was set.
     */
    final boolean isLoaded()
    {
        return TextScroller.text != null;
    }

    /**
     * Only the text and its length are cleared; cached lengths and positions stay until the next
     * setText.
     */
    static void clearText()
    {
        TextScroller.text = null;
        TextScroller.textLength = 0;
    }

    final void step()
    {
        switch (this.mode)
        {
            // Mode 0 and any unknown mode move by whole lines.
            default:
            {
                int pressTime;
                // pollKeyPress gets lastTick and the 800 ms interval. A negative result means no
                // move this tick; otherwise the returned time becomes lastTick once a move
                // happens.
                if ((pressTime = AppTHQplay.pollKeyPress(TextScroller.lastTick, TEXT_STATIC_LINE_INTERVAL)) >= 0)
                {
                    final int keys = AppTHQplay.getHeldDirection();
                    final int prevLine = TextScroller.lineIndex;
                    // Only an exact KEY_UP or KEY_DOWN value moves; any other held value leaves
                    // the line unchanged.
                    if (keys == KEY_UP)
                    {
                        TextScroller.lineIndex--;
                    }
                    else if (keys == KEY_DOWN)
                    {
                        TextScroller.lineIndex++;
                    }
                    if (TextScroller.lineIndex < 0)
                    {
                        TextScroller.lineIndex = 0;
                    }
                    else if ((TextScroller.lineIndex > prevLine) && (!TextScroller.scrollable))
                    {
                        TextScroller.lineIndex = prevLine;
                    }
                    // Layout and repaint happen only when the line really changed.
                    if (TextScroller.lineIndex != prevLine)
                    {
                        recalculate();
                        AppTHQplay.requestRender(true);
                        TextScroller.lastTick = pressTime;
                    }
                }
                break;
            }
            case TEXT_SMOOTH_SCROLL:
            {
                // In the finished state the text scrolls by itself instead of following keys.
                if (this.finished)
                {
                    int now = AppTHQplay.currentTime();
                    if (TextScroller.scrollable)
                    {
                        // Scrolls one pixel per frameRate of elapsed time, at least 1. Example:
                        // 100 elapsed with frameRate 50 gives 2.
                        int delta = AppTHQplay.max(
                                (now - TextScroller.lastTick) / AppTHQplay.frameRate, 1);
                        TextScroller.lastTick = now;
                        // A pending pause is used up before any scrolling happens.
                        if (TextScroller.pauseTicks > 0)
                        {
                            TextScroller.pauseTicks = (TextScroller.pauseTicks - delta);
                        }
                        else
                        {
                            TextScroller.scrollY = (TextScroller.scrollY - delta);

                            int lineHeight = AppTHQplay.getFontHeight(
                                    AppTHQplay.pickLineFont(
                                            NO_LIMIT,
                                            TextScroller.text,
                                            TextScroller.offset,
                                            this.headerFont,
                                            this.bodyFont));
                            // When the top line has scrolled fully out of view, the top moves to
                            // the next line and the overshoot is kept. Example: lineHeight 12 and
                            // scrollY -13 give the next line with scrollY -1.
                            if ((lineHeight + TextScroller.scrollY) < 0)
                            {
                                TextScroller.lineIndex++;
                                TextScroller.scrollY = (lineHeight + TextScroller.scrollY);
                            }
                        }
                        recalculate();
                        AppTHQplay.requestRender(true);
                    }
                    return;
                }
                final int keys = AppTHQplay.getHeldDirection();
                final int prevScrollY = TextScroller.scrollY;
                final int prevPauseTicks = TextScroller.pauseTicks;
                // Height of the top line's font, found from the text at offset.
                final int lineHeight = AppTHQplay.getFontHeight(
                        AppTHQplay.pickLineFont(
                                NO_LIMIT,
                                TextScroller.text,
                                TextScroller.offset,
                                this.headerFont,
                                this.bodyFont));
                // While a pause is pending, keys change pauseTicks by 2 instead of scrollY; paint
                // adds pauseTicks to y, so the text still moves.
                if (TextScroller.pauseTicks > 0)
                {
                    if ((keys == KEY_UP) && (hasPrevious()))
                    {
                        TextScroller.pauseTicks = (TextScroller.pauseTicks + (2));
                    }
                    else if ((keys == KEY_DOWN) && (TextScroller.scrollable))
                    {
                        TextScroller.pauseTicks = (TextScroller.pauseTicks - (2));
                    }
                }
                else
                {
                    // Held keys move the text two pixels per step.
                    if ((keys == KEY_UP) && (hasPrevious()))
                    {
                        TextScroller.scrollY = (TextScroller.scrollY + (2));
                    }
                    else if ((keys == KEY_DOWN) && (TextScroller.scrollable))
                    {
                        TextScroller.scrollY = (TextScroller.scrollY - (2));
                    }
                }
                if (TextScroller.scrollY != prevScrollY)
                {
                    // Scrolling down wraps into the next line in the same way as the automatic
                    // path.
                    if (TextScroller.scrollY < prevScrollY)
                    {
                        if (TextScroller.scrollable)
                        {
                            if ((lineHeight + TextScroller.scrollY) < 0)
                            {
                                TextScroller.lineIndex++;
                                TextScroller.scrollY = (lineHeight + TextScroller.scrollY);
                            }
                        }
                        else
                        {
                            // Scrolling stops at the end of the text.
                            TextScroller.scrollY = prevScrollY;
                        }
                    }
                    else if (TextScroller.scrollY >= 0)
                    {
                        // calculateOffset must run first so the previous line's font is read at
                        // its own start. Example: lineIndex 3, scrollY 1 and line height 12 give
                        // lineIndex 2 and scrollY -11.
                        if (TextScroller.lineIndex > 0)
                        {
                            TextScroller.lineIndex--;
                            calculateOffset();
                            // Scrolling back past the start of a line moves to the previous line
                            // and places it one line height up, with the leftover pixels kept.
                            TextScroller.scrollY = (-AppTHQplay.getFontHeight(
                                    AppTHQplay.pickLineFont(
                                            NO_LIMIT,
                                            TextScroller.text,
                                            TextScroller.offset,
                                            this.headerFont,
                                            this.bodyFont))
                                    + TextScroller.scrollY);
                        }
                        else
                        {
                            // At the first line the position clamps back to rest.
                            TextScroller.scrollY = (-1);
                        }
                    }
                }
                // Layout and repaint happen only when either position changed.
                if ((TextScroller.scrollY != prevScrollY)
                        || (TextScroller.pauseTicks != prevPauseTicks))
                {
                    recalculate();
                    AppTHQplay.requestRender(true);
                }
                break;
            }
            case TEXT_DYNAMIC_CHARS:
            {
                if (!isAtLineEnd())
                {
                    // A finished line moves the typing on to the next line. Otherwise the reveal
                    // grows by one character per TEXT_CHAR_SPEED ms, and the base tick moves only
                    // when at least one character was added, so sub-step time is not lost.
                    if (TextScroller.typedChars >= TextScroller.lineLengths[TextScroller.typingLine])
                    {
                        // The finished line's height, taken from its font at typingOffset, moves
                        // the typing point down, and typingOffset moves to the next line's first
                        // character.
                        TextScroller.typedChars = 0;
                        int lineHeight = AppTHQplay.getFontHeight(
                                AppTHQplay.pickLineFont(
                                        NO_LIMIT,
                                        TextScroller.text,
                                        TextScroller.typingOffset,
                                        this.headerFont,
                                        this.bodyFont));
                        TextScroller.typingY += lineHeight;
                        TextScroller.typingOffset
                                += TextScroller.lineLengths[TextScroller.typingLine];

                        TextScroller.typingLine++;
                    }
                    else
                    {
                        int now = AppTHQplay.currentTime();
                        // Example: 20 ms after lastTick gives delta 0 and lastTick is kept, so at
                        // 40 ms delta becomes 1.
                        int delta = (now - TextScroller.lastTick) / TEXT_CHAR_SPEED;
                        // typedChars is capped at the line length.
                        TextScroller.typedChars = AppTHQplay.min(
                                TextScroller.typedChars + delta,
                                TextScroller.lineLengths[TextScroller.typingLine]);
                        if (delta > 0)
                        {
                            TextScroller.lastTick = now;
                        }
                    }
                    // Reaching the page end notifies AppTHQplay and asks for a render with true;
                    // partial progress passes false instead.
                    if (isAtLineEnd())
                    {
                        AppTHQplay.onTextStateChanged();
                        AppTHQplay.requestRender(true);
                    }
                    else
                    {
                        AppTHQplay.requestRender(false);
                    }
                }
                break;
            }
        }
    }

    private void recalculate()
    {
        // Layout starts at scrollY + 1, which is 0 at rest and negative while the top line is
        // partly scrolled out.
        int y = TextScroller.scrollY + 1;
        TextScroller.visibleLines = 0;
        // offset is rebuilt from the cached lengths of the lines above, which must already be
        // measured.
        calculateOffset();

        int offset = TextScroller.offset;

        // NO_LIMIT starts the font search, and each line's font is then picked starting from the
        // previous line's font.
        int font = NO_LIMIT;
        // Segments are laid out until the text ends, the height is filled, or all TEXT_MAX_LINES
        // length slots are used.
        while ((offset < TextScroller.textLength) && (y < this.height)
                && ((TextScroller.lineIndex + TextScroller.visibleLines) < TEXT_MAX_LINES))
        {
            font = AppTHQplay.pickLineFont(
                    font,
                    TextScroller.text,
                    offset,
                    this.headerFont,
                    this.bodyFont);

            // A -1 slot is measured once with lineBreakLength at the rectangle width and kept as a
            // short.
            if (TextScroller.lineLengths[TextScroller.lineIndex + TextScroller.visibleLines] < 0)
            {
                TextScroller.lineLengths[(TextScroller.lineIndex + TextScroller.visibleLines)] = (short) AppTHQplay.lineBreakLength(
                        font,
                        width,
                        text,
                        offset);
            }
            y += AppTHQplay.getFontHeight(font);
            // Smooth-scroll mode counts a segment that only partly fits. The other modes count only
            // segments that fit fully.
            if (this.mode == TEXT_SMOOTH_SCROLL ? y < this.height : y <= this.height)
            {
                // offset moves past a segment only if it passes the mode's fit test; a segment
                // that fails leaves y at or past height, which ends the loop.
                offset += TextScroller.lineLengths[(TextScroller.lineIndex + TextScroller.visibleLines)];
                if (this.mode != TEXT_SMOOTH_SCROLL)
                {
                    TextScroller.visibleLines++;
                }
            }
            if (this.mode == TEXT_SMOOTH_SCROLL)
            {
                TextScroller.visibleLines++;
            }
            // A first segment that does not fit was not counted, so there is no segment to scan.
            if (TextScroller.visibleLines > 0)
            {
                // charStart is the start of the last counted segment, and findTag scans that range
                // of the text for 'p'.
                final int charStart = offset - TextScroller.lineLengths[((TextScroller.lineIndex + TextScroller.visibleLines) - 1)];
                AppTHQplay.findTag(
                        TextScroller.text,
                        'p',
                        charStart,
                        offset);
            }
        }
        // The text counts as not ended only if characters are left and a cache slot is free.
        // Example: lineIndex 120 with 8 visible lines uses all 128 slots, so the text counts as
        // ended.
        if ((offset < TextScroller.textLength) && ((TextScroller.lineIndex + TextScroller.visibleLines) < TEXT_MAX_LINES))
        {
            setScrollable(true);
        }
        else
        {
            setScrollable(false);
        }
    }

    private static void calculateOffset()
    {
        // Requires every length above lineIndex to be measured already.
        TextScroller.offset = 0;
        for (int i = 0; i < TextScroller.lineIndex; i++)
        {
            TextScroller.offset += TextScroller.lineLengths[i];
        }
    }

    private static void setScrollable(boolean scrollable)
    {
        // AppTHQplay is told only when the value changes.
        if (scrollable != TextScroller.scrollable)
        {
            TextScroller.scrollable = scrollable;
            AppTHQplay.onTextStateChanged();
        }
    }

    private static void clearLineLengths()
    {
        for (int i = 0; i < TEXT_MAX_LINES; i++)
        {
            // -1 marks a line that is not yet measured.
            TextScroller.lineLengths[i] = -1;
        }
    }

    /**
     * Packed rectangle from which init derives width and height.
     */
    private long rect;
    private int width;
    private int height;
    private boolean finished;
    private boolean paused;
    private boolean wrapped;
    private int mode;
    private int bodyFont;
    private int headerFont;
    private boolean ready;
    private int pageAction;
    private static final int TEXT_STATIC_LINES = 0;
    private static final int TEXT_SMOOTH_SCROLL = 1;
    private static final int TEXT_DYNAMIC_CHARS = 2;
    /**
     * Passed where no font has been chosen yet and, to drawText, where no character limit applies.
     */
    private static final int NO_LIMIT = -1;
    private static final int TEXT_ANCHOR = 20;
    private static final int KEY_UP = 1;
    private static final int KEY_DOWN = 4;
    /**
     * Minimum gap in ms between line moves, handed to pollKeyPress.
     */
    private static final int TEXT_STATIC_LINE_INTERVAL = 800;
    /**
     * Size of the length cache, and so the bound on line indexes that layout can reach.
     */
    private static final int TEXT_MAX_LINES = 128;
    /**
     * Milliseconds per typed character.
     */
    private static final int TEXT_CHAR_SPEED = 30;
    /**
     * Shared by all instances; null until setText.
     */
    private static String text = null;
    private static int textLength = 0;
    /**
     * First line shown at the top.
     */
    private static int lineIndex;
    /**
     * Lines laid out in the current window.
     */
    private static int visibleLines;
    /**
     * Character offset of lineIndex's first character.
     */
    private static int offset;
    /**
     * Character count of each line, -1 until measured.
     */
    private static short[] lineLengths = new short[TEXT_MAX_LINES];
    /**
     * Time of the last key move, scroll or typing step.
     */
    private static int lastTick;
    /**
     * Pixel shift of the top line: -1 at rest, lower when scrolled further in.
     */
    private static int scrollY;
    /**
     * Counted down before automatic scrolling resumes; it also shifts the drawn text.
     */
    private static int pauseTicks;
    /**
     * Characters shown of the typing line.
     */
    private static int typedChars;
    /**
     * With the two fields below: the line being typed, its first character and its pixel offset
     * from the top.
     */
    private static int typingLine;
    private static int typingOffset;
    private static int typingY;
    /**
     * Whether more text lies below the window.
     */
    private static boolean scrollable;
    private static boolean stripSoftHyphens;
}
