import javax.microedition.lcdui.Graphics;

final class TextScroller
{
    TextScroller(int mode)
    {
        this.finished = false;
        this.paused = false;
        this.wrapped = false;
        this.ready = false;
        this.mode = mode;
    }

    /**
     * Most of the scrolling state is static, so only one scroller can be active at a time.
     */
    final boolean isDone()
    {
        return this.finished;
    }

    public final void paint(Graphics g)
    {
        final int x;
        final int y;
        AppTHQplay.pushClip(this.startTime, x = 0, y = 0);
        if ((this.mode == TEXT_DYNAMIC_CHARS) && (!isAtLineEnd()))
        {
            if (AppTHQplay.isFullRedraw())
            {
                // On a full repaint, the lines already revealed are drawn again before the
                // character being typed out.
                AppTHQplay.drawText(g, x, y, TextScroller.text, TextScroller.offset, TextScroller.charWidths, NO_LIMIT, TextScroller.lineIndex, TextScroller.charIndex - TextScroller.lineIndex, this.areaHeight, this.areaWidth, TEXT_OVERFLOW_ALPHA, rtl);
            }
            AppTHQplay.drawText(
                    g,
                    x,
                    y + TextScroller.extraOffset,
                    TextScroller.text,
                    TextScroller.pixelAccum,
                    TextScroller.charWidths,
                    TextScroller.charAccum,
                    TextScroller.charIndex, 1, this.areaHeight, this.areaWidth,
                    TEXT_OVERFLOW_ALPHA,
                    rtl);
        }
        else
        {
            // The +1 matches the scrollX reset of -1, so a line at rest draws at y.
            AppTHQplay.drawText(g, x, y + ((TextScroller.scrollX + TextScroller.pauseTicks) + 1), TextScroller.text, TextScroller.offset, TextScroller.charWidths, NO_LIMIT, TextScroller.lineIndex, TextScroller.visibleChars, this.areaHeight, this.areaWidth, TEXT_OVERFLOW_ALPHA, rtl);
        }
        AppTHQplay.popClip();
    }

    public final void update()
    {
        if (!isAtLineEnd())
        {
            // Skipping ahead finishes the current line at once. Pixel widths are summed up to its
            // last character, and that character is marked complete.
            for (int i = TextScroller.charIndex; i < ((TextScroller.lineIndex + TextScroller.visibleChars) - 1); i++)
            {
                TextScroller.pixelAccum += TextScroller.charWidths[i];
            }
            TextScroller.charIndex = ((TextScroller.lineIndex + TextScroller.visibleChars) - 1);
            TextScroller.charAccum = TextScroller.charWidths[TextScroller.charIndex];
        }
        else
        {
            // Pending pause ticks are cleared first. Only the next call moves to the next line.
            if (TextScroller.pauseTicks > 0)
            {
                TextScroller.pauseTicks = 0;
            }
            else
            {
                TextScroller.lineIndex = (TextScroller.lineIndex + TextScroller.visibleChars);
                if (this.mode == TEXT_DYNAMIC_CHARS)
                {
                    TextScroller.charAccum = 0;
                    for (int i = TextScroller.charIndex; i < TextScroller.lineIndex; i++)
                    {
                        TextScroller.pixelAccum += TextScroller.charWidths[i];
                    }
                    TextScroller.charIndex = TextScroller.lineIndex;
                    TextScroller.extraOffset = 0;
                }
                if ((this.mode == TEXT_SCROLL_LEFT))
                {
                    TextScroller.scrollX = -1;
                    // Scroll-left mode backs off one line after the jump, so the line just
                    // finished stays in view.
                    TextScroller.lineIndex--;
                }
            }
            recalculate();
        }
        TextScroller.lastTick = AppTHQplay.currentTime();
        AppTHQplay.requestRender(true);
    }

    public final boolean isAtLineEnd()
    {
        boolean atEnd = true;
        if (this.mode == TEXT_DYNAMIC_CHARS)
        {
            atEnd = (TextScroller.charIndex == ((TextScroller.lineIndex + TextScroller.visibleChars) - 1));
            // A line counts as done only when its last character is fully revealed.
            atEnd = atEnd && (TextScroller.charAccum >= TextScroller.charWidths[TextScroller.charIndex]);
        }
        return atEnd;
    }

    public static boolean isScrollable()
    {
        return TextScroller.scrollable;
    }

    public static boolean hasMore()
    {
        // Earlier content exists either before the current line or as scrolled pixels within it.
        return (TextScroller.lineIndex > 0) || (TextScroller.scrollX < -1);
    }

    public final int getValue()
    {
        // Returns -128 when nothing remains to show or the scroller is finished.
        return (TextScroller.scrollable || (!isAtLineEnd())) && (!this.finished)
                ? this.color : -128;
    }

    final void init(
            long textId,
            int areaWidth,
            int areaHeight,
            int color)
    {
        this.startTime = textId;
        this.startX = AppTHQplay.rectWidth(textId);
        this.startY = AppTHQplay.unpackY(textId);
        this.areaWidth = areaWidth;
        this.areaHeight = areaHeight;
        TextScroller.lineIndex = 0;
        TextScroller.offset = 0;
        TextScroller.scrollable = true;
        this.color = color;
        clearCharWidths();
    }

    final void setText(String text)
    {
        TextScroller.text = text;
        // A null text leaves the scroller empty (not loaded).
        TextScroller.textLength = text == null ? 0 : text.length();
        // Trailing '|' and space characters are not counted, so they never become a blank final
        // page.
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
        TextScroller.rtl = text != null && AppTHQplay.hasSoftHyphen(text);
        clearCharWidths();
        TextScroller.lineIndex = 0;
        TextScroller.offset = 0;
        TextScroller.scrollable = true;
        TextScroller.scrollX = -1;
        TextScroller.pauseTicks = 0;
        TextScroller.charAccum = 0;
        TextScroller.charIndex = 0;
        TextScroller.pixelAccum = 0;
        TextScroller.extraOffset = 0;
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

    static void clearText()
    {
        TextScroller.text = null;
        TextScroller.textLength = 0;
    }

    final void step()
    {
        switch (this.mode)
        {
            default:
            {
                int delta;
                // Static-line mode steps at most once per interval. The timer value is stored as
                // the new base tick.
                if ((delta = AppTHQplay.pollTimer(TextScroller.lastTick, TEXT_STATIC_LINE_INTERVAL)) >= 0)
                {
                    final int keys;
                    keys = AppTHQplay.getInputFlags();
                    final int prevLine = TextScroller.lineIndex;
                    if (keys == TEST_SPIN)
                    {
                        TextScroller.lineIndex--;
                    }
                    else if (keys == TEST_SETTINGS)
                    {
                        TextScroller.lineIndex++;
                    }
                    // The line index is kept at 0 or above. It moves forward only while more text
                    // remains.
                    if (TextScroller.lineIndex < 0)
                    {
                        TextScroller.lineIndex = 0;
                    }
                    else if ((TextScroller.lineIndex > prevLine) && (!TextScroller.scrollable))
                    {
                        TextScroller.lineIndex = prevLine;
                    }
                    if (TextScroller.lineIndex != prevLine)
                    {
                        recalculate();
                        AppTHQplay.requestRender(true);
                        TextScroller.lastTick = delta;
                    }
                }
                break;
            }
            case TEXT_SCROLL_LEFT:
            {
                if (this.finished)
                {
                    int now = AppTHQplay.currentTime();
                    if (TextScroller.scrollable)
                    {
                        // The step is at least 1, so a frame shorter than scrollStepMs still moves
                        // the text.
                        int delta = AppTHQplay.max(
                                (now - TextScroller.lastTick) / AppTHQplay.frameRate, 1);
                        TextScroller.lastTick = now;
                        if (TextScroller.pauseTicks > 0)
                        {
                            TextScroller.pauseTicks = (TextScroller.pauseTicks - delta);
                        }
                        else
                        {
                            TextScroller.scrollX = (TextScroller.scrollX - delta);

                            int lineWidth = AppTHQplay.measureWidth(
                                    AppTHQplay.nextSegment(
                                            NO_LIMIT,
                                            TextScroller.text,
                                            TextScroller.offset,
                                            this.areaHeight,
                                            this.areaWidth));
                            // Once a line has scrolled fully off, the next line takes over and the
                            // overshoot pixels carry across.
                            if ((lineWidth + TextScroller.scrollX) < 0)
                            {
                                TextScroller.lineIndex++;
                                TextScroller.scrollX = (lineWidth + TextScroller.scrollX);
                            }
                        }
                        recalculate();
                        AppTHQplay.requestRender(true);
                    }
                    return;
                }
                final int keys = AppTHQplay.getInputFlags();
                final int prevScrollX = TextScroller.scrollX;
                final int prevPauseTicks = TextScroller.pauseTicks;
                final int lineWidth = AppTHQplay.measureWidth(
                        AppTHQplay.nextSegment(
                                NO_LIMIT,
                                TextScroller.text,
                                TextScroller.offset,
                                this.areaHeight,
                                this.areaWidth));
                if (TextScroller.pauseTicks > 0)
                {
                    if ((keys == TEST_SPIN) && (hasMore()))
                    {
                        // Key presses move two units per frame, whether through the pause or the
                        // scroll.
                        TextScroller.pauseTicks = (TextScroller.pauseTicks + (2));
                    }
                    else if ((keys == TEST_SETTINGS) && (TextScroller.scrollable))
                    {
                        TextScroller.pauseTicks = (TextScroller.pauseTicks - (2));
                    }
                }
                else
                {
                    if ((keys == TEST_SPIN) && (hasMore()))
                    {
                        TextScroller.scrollX = (TextScroller.scrollX + (2));
                    }
                    else if ((keys == TEST_SETTINGS) && (TextScroller.scrollable))
                    {
                        TextScroller.scrollX = (TextScroller.scrollX - (2));
                    }
                }
                if (TextScroller.scrollX != prevScrollX)
                {
                    if (TextScroller.scrollX < prevScrollX)
                    {
                        if (TextScroller.scrollable)
                        {
                            if ((lineWidth + TextScroller.scrollX) < 0)
                            {
                                TextScroller.lineIndex++;
                                TextScroller.scrollX = (lineWidth + TextScroller.scrollX);
                            }
                        }
                        else
                        {
                            // Left scrolling stops at the end of the text.
                            TextScroller.scrollX = prevScrollX;
                        }
                    }
                    else if (TextScroller.scrollX >= 0)
                    {
                        if (TextScroller.lineIndex > 0)
                        {
                            TextScroller.lineIndex--;
                            calculateOffset();
                            // Scrolling back past the start of a line moves to the previous line
                            // and places it at its right end, with the leftover pixels kept.
                            TextScroller.scrollX = (-AppTHQplay.measureWidth(
                                    AppTHQplay.nextSegment(
                                            NO_LIMIT,
                                            TextScroller.text,
                                            TextScroller.offset,
                                            this.areaHeight,
                                            this.areaWidth))
                                    + TextScroller.scrollX);
                        }
                        else
                        {
                            TextScroller.scrollX = (-1);
                        }
                    }
                }
                if ((TextScroller.scrollX != prevScrollX)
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
                    boolean charComplete;
                    // A finished character moves the cursor on. Otherwise the reveal grows by one
                    // unit per TEXT_CHAR_SPEED ms, and the base tick moves only when at least one
                    // unit was added, so sub-step time is not lost.
                    if (charComplete = TextScroller.charAccum >= TextScroller.charWidths[TextScroller.charIndex])
                    {
                        TextScroller.charAccum = 0;
                        int charW = AppTHQplay.measureWidth(
                                AppTHQplay.nextSegment(
                                        NO_LIMIT,
                                        TextScroller.text,
                                        TextScroller.pixelAccum,
                                        this.areaHeight,
                                        this.areaWidth));
                        TextScroller.extraOffset += charW;
                        TextScroller.pixelAccum
                                += TextScroller.charWidths[TextScroller.charIndex];

                        TextScroller.charIndex++;
                    }
                    else
                    {
                        int now = AppTHQplay.currentTime();
                        int delta = (now - TextScroller.lastTick) / TEXT_CHAR_SPEED;
                        TextScroller.charAccum = AppTHQplay.min(
                                TextScroller.charAccum + delta,
                                TextScroller.charWidths[TextScroller.charIndex]);
                        if (delta > 0)
                        {
                            TextScroller.lastTick = now;
                        }
                    }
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
        int x = TextScroller.scrollX + 1;
        TextScroller.visibleChars = 0;
        calculateOffset();

        final int limit = TextScroller.textLength;
        int offset = TextScroller.offset;

        int i2 = NO_LIMIT;
        // Segments are laid out until the text ends, the height limit startY is reached, or 128
        // width slots are used.
        while ((offset < limit) && (x < this.startY)
                && ((TextScroller.lineIndex + TextScroller.visibleChars) < TEXT_MAX_LINE_LEN))
        {
            i2 = AppTHQplay.nextSegment(
                    i2,
                    TextScroller.text,
                    offset,
                    this.areaHeight,
                    this.areaWidth);

            // Segment lengths are measured once and cached. A value of -1 means the slot is not
            // measured yet.
            if (TextScroller.charWidths[TextScroller.lineIndex + TextScroller.visibleChars] < 0)
            {
                TextScroller.charWidths[(TextScroller.lineIndex + TextScroller.visibleChars)] = (short) AppTHQplay.lineBreakLength(
                        i2,
                        startX,
                        text,
                        offset);
            }
            x += AppTHQplay.measureWidth(i2);
            // Scroll-left mode counts a segment that only partly fits. The other modes count only
            // segments that fit fully.
            if (this.mode == TEXT_SCROLL_LEFT ? x < this.startY : x <= this.startY)
            {
                offset += TextScroller.charWidths[(TextScroller.lineIndex + TextScroller.visibleChars)];
                if (this.mode != TEXT_SCROLL_LEFT)
                {
                    TextScroller.visibleChars++;
                }
            }
            if (this.mode == TEXT_SCROLL_LEFT)
            {
                TextScroller.visibleChars++;
            }
            // A first segment that does not fit was not counted, so there is no segment to scan.
            if (TextScroller.visibleChars > 0)
            {
                final int charStart = offset - TextScroller.charWidths[((TextScroller.lineIndex + TextScroller.visibleChars) - 1)];
                AppTHQplay.findTag(
                        TextScroller.text,
                        'p',
                        charStart,
                        offset);
            }
        }
        // The text is scrollable only when some remains beyond the visible segments and the cache.
        if ((offset < limit) && ((TextScroller.lineIndex + TextScroller.visibleChars) < TEXT_MAX_LINE_LEN))
        {
            setScrollable(true);
        }
        else
        {
            setScrollable(false);
        }
    }

    /**
     * The character offset of the current line is the sum of the cached lengths of all earlier
     * lines.
     */
    private static void calculateOffset()
    {
        TextScroller.offset = 0;
        for (int i = 0; i < TextScroller.lineIndex; i++)
        {
            TextScroller.offset += TextScroller.charWidths[i];
        }
    }

    private static void setScrollable(boolean scrollable)
    {
        // Observers are notified only on a real change.
        if (scrollable != TextScroller.scrollable)
        {
            TextScroller.scrollable = scrollable;
            AppTHQplay.onTextStateChanged();
        }
    }

    private static void clearCharWidths()
    {
        for (int i = 0; i < TEXT_MAX_LINE_LEN; i++)
        {
            TextScroller.charWidths[i] = -1;
        }
    }

    private long startTime;
    private int startX;
    private int startY;
    private boolean finished;
    private boolean paused;
    private boolean wrapped;
    private int mode;
    private int areaWidth;
    private int areaHeight;
    private boolean ready;
    private int color;
    private static final int TEXT_STATIC_LINES = 0;
    private static final int TEXT_SCROLL_LEFT = 1;
    private static final int TEXT_DYNAMIC_CHARS = 2;
    private static final int NO_LIMIT = -1;
    private static final int TEXT_OVERFLOW_ALPHA = 20;
    private static final int TEST_SPIN = 1;
    private static final int TEST_SETTINGS = 4;
    private static final int TEXT_STATIC_LINE_INTERVAL = 800;
    private static final int TEXT_MAX_LINE_LEN = 128;
    private static final int TEXT_CHAR_SPEED = 30;
    private static String text = null;
    private static int textLength = 0;
    private static int lineIndex;
    private static int visibleChars;
    private static int offset;
    private static short[] charWidths = new short[TEXT_MAX_LINE_LEN];
    private static int lastTick;
    private static int scrollX;
    private static int pauseTicks;
    private static int charAccum;
    private static int charIndex;
    private static int pixelAccum;
    private static int extraOffset;
    private static boolean scrollable;
    private static boolean rtl;
}
