/**
 * Keeps a fixed pool of 15 short-lived visual events, with the live ones always packed in
 * pool[0..count-1]. The schedule methods go through add, which takes the next free slot or, when
 * the pool is full, may overwrite a replaceable event. advance(now) ages each live event by the
 * time since its previous call and removes any event past its type's duration by shifting later
 * events down. dispatchPending and dispatchRipples hand live events to AppTHQplay handlers, which
 * read the position, the parameters and getProgress. init must run before any add. A small
 * seedable random generator is kept here too.
 */
final class TimedEvent
{
    /**
     * The same seed replays the same nextRandom sequence.
     */
    static final void setSeed(int seed)
    {
        TimedEvent.seed = seed;
    }

    static final int nextRandom(int bound)
    {
        // The seed is incremented first, so the value just set is never used directly.
        final int next = ++TimedEvent.seed;

        final int hash = (next ^ 0xDEECE66D);
        int i = ((hash * -554899859) + 11) & 0x7FFFFFFF;
        // The mask keeps i non-negative, so the result lies in 0..bound-1; a bound of 0 throws
        // ArithmeticException.
        return i % bound;
    }

    static final void scheduleSplash(int x, int y, int size)
    {
        // The splash and the ripple share position and size, but each gets its own random value in
        // param4.
        add(EVENT_TYPE_SPLASH, x, y, size, AppTHQplay.randomMod(9999), 0, 0, 0);
        add(EVENT_TYPE_RIPPLE, x, y, size, AppTHQplay.randomMod(9999), 0, 0, 0);
    }

    static final void scheduleSparks(int x, int y, int ignored, int colorIndex, int colorMode)
    {
        // The third argument is ignored. Its slot always gets SPARK_COUNT.
        add(EVENT_TYPE_SPARKS, x, y, SPARK_COUNT, colorIndex, colorMode, 0, 0);
    }

    /**
     * param3 holds endY and param4 holds points.
     */
    static final void schedulePoints(int x, int y, int endY, int points)
    {
        add(EVENT_TYPE_POINTS, x, y, endY, points, 0, 0, 0);
    }

    static final void scheduleStarburst(int x, int y)
    {
        add(EVENT_TYPE_STARBURST, x, y, AppTHQplay.randomMod(9999), 0, 0, 0, 0);
    }

    private TimedEvent(int index)
    {
        // Only the index bits are set; type and counter start at 0.
        setIndex(index);
    }

    static final void init()
    {
        // The pool is built only when missing, but count resets on every call, which drops all
        // live events.
        if ((null == TimedEvent.pool) || (null == TimedEvent.pool[0]))
        {
            TimedEvent.pool = new TimedEvent[EVENT_POOL_SIZE];
            for (int i = 0; i < TimedEvent.pool.length; i++)
            {
                TimedEvent.pool[i] = new TimedEvent(i);
            }
        }
        TimedEvent.count = 0;
    }

    static final void advance(int now)
    {
        // now is an absolute tick, not a delta. Only the difference from the previous call is
        // added to each counter.
        final int delta = now - TimedEvent.lastTick;
        // Walking downward means the shift below moves only events already aged in this call.
        for (int i = TimedEvent.count; --i >= 0;)
        {
            final TimedEvent event = TimedEvent.pool[i];
            int counter = event.getCounter();
            counter += delta;
            // The test is strictly greater, so an event still lives when counter equals its
            // duration.
            if (counter > event.getDuration())
            {
                // The index bits always match the event's own slot, so this is i.
                int index = (event.packed >> 8) & 0xFF;
                TimedEvent expired = TimedEvent.pool[index];
                // Later events move down one slot and the expired object is parked just past the
                // new count for reuse. Example: count 4 with slot 1 expiring moves slots 2 and 3
                // to 1 and 2, parks the expired event in 3, and count becomes 3.
                for (; index < (TimedEvent.count - 1); index++)
                {
                    TimedEvent.pool[index] = TimedEvent.pool[(index + 1)];
                    TimedEvent.pool[index].setIndex(index);
                }
                TimedEvent.pool[index] = expired;
                TimedEvent.pool[index].setIndex(index);
                TimedEvent.count--;
            }
            // The new counter goes into bits 16 and up, leaving the type and index bits unchanged.
            event.packed = ((event.packed & 0xFFFF) | (counter << 16));
        }
        // The next call measures its delta from this tick.
        TimedEvent.lastTick = now;
    }

    static final void dispatchPending()
    {
        // Only types with a handler are dispatched here. Ripples are left to dispatchRipples,
        // so their caller controls the order.
        for (int i = TimedEvent.count; --i >= 0;)
        {
            final TimedEvent event = TimedEvent.pool[i];
            int type = event.getType();
            if (EVENT_TYPE_POINTS == type)
            {
                AppTHQplay.processPointsEvent(event);
            }
            else if (EVENT_TYPE_SPLASH == type)
            {
                AppTHQplay.processSplashEvent(event);
            }
            else if (EVENT_TYPE_SPARKS == type)
            {
                AppTHQplay.processSparksEvent(event);
            }
            else if (EVENT_TYPE_STARBURST == type)
            {
                AppTHQplay.processStarburstEvent(event);
            }
        }
    }

    static final void dispatchRipples()
    {
        for (int i = TimedEvent.count; --i >= 0;)
        {
            final TimedEvent event = TimedEvent.pool[i];
            int type = event.getType();
            if (EVENT_TYPE_RIPPLE == type)
            {
                AppTHQplay.processRippleEvent(event);
            }
        }
    }

    private static int add(
            int type,
            int x,
            int y,
            int param3,
            int param4,
            int param5,
            int param6,
            int param7)
    {
        // When the pool is full, a replaceable newcomer is dropped; a non-replaceable one, such as
        // a starburst, overwrites the replaceable event in the highest slot. The result is the
        // slot index or -1.
        if (TimedEvent.count >= EVENT_POOL_SIZE)
        {
            if (isReplaceable(type))
            {
                return EVENT_ADD_FAILED;
            }
            for (int i = TimedEvent.count; --i >= 0;)
            {
                if (isReplaceable(TimedEvent.pool[i].getType()))
                {
                    TimedEvent.pool[i].configure(type, x, y, param3, param4, param5, 0, 0);
                    return i;
                }
            }
            return EVENT_ADD_FAILED;
        }
        // The event is appended at count, and its index bits are set to that slot.
        TimedEvent.pool[TimedEvent.count].configure(type, x, y, param3, param4, param5, 0, 0);
        TimedEvent.pool[TimedEvent.count].setIndex(TimedEvent.count);
        return TimedEvent.count++;
    }

    private final void configure(
            int type,
            int x,
            int y,
            int param3,
            int param4,
            int param5,
            int param6,
            int param7)
    {
        // Clearing the high bits resets the counter, so a reused or overwritten event starts its
        // time from 0.
        this.packed &= 0xFFFF;
        // The old type byte is cleared before the new type is set; the index bits are kept.
        this.packed = ((this.packed & 0xFFFFFF00) | type);
        this.x = x;
        this.y = y;
        this.param3 = param3;
        this.param4 = param4;
        this.param5 = param5;
    }

    final int getCounter()
    {
        // The unsigned shift reads the counter as non-negative.
        return this.packed >>> 16;
    }

    private void setIndex(int index)
    {
        // The index fills bits 8 to 15, so it must be below 256; the pool holds 15.
        this.packed = ((this.packed & 0xFFFF00FF) | (index << 8));
    }

    private int getType()
    {
        return this.packed & 0xFF;
    }

    private static boolean isReplaceable(int type)
    {
        // Points are checked before the switch, but it gives the same answer as a case would.
        if (EVENT_TYPE_POINTS == type)
        {
            return true;
        }
        // Starbursts and types 5, 7 and 8 fall to false and are never overwritten.
        switch (type)
        {
            case EVENT_TYPE_EFFECT:
            case EVENT_TYPE_SPLASH:
            case EVENT_TYPE_SPARKS:
            case EVENT_TYPE_FLASH:
            case EVENT_TYPE_RIPPLE:
                return true;
            default:
                return false;
        }
    }

    private int getDuration()
    {
        if (EVENT_TYPE_POINTS == getType())
        {
            return EVENT_POINTS_DURATION;
        }

        // Durations use the same units as the ticks passed to advance; types without a case get
        // 1000.
        switch (getType())
        {
            case EVENT_TYPE_EFFECT:
                return EVENT_EFFECT_DURATION;
            case EVENT_TYPE_SPARKS:
                return EVENT_SPARKS_DURATION;
            case EVENT_TYPE_UNUSED_5:
                return EVENT_UNUSED_5_DURATION;
            case EVENT_TYPE_UNUSED_7:
                return EVENT_UNUSED_7_DURATION;
            case EVENT_TYPE_SPLASH:
                return EVENT_SPLASH_DURATION;
            case EVENT_TYPE_FLASH:
                return EVENT_FLASH_DURATION;
            case EVENT_TYPE_UNUSED_8:
                return EVENT_UNUSED_8_DURATION;
            case EVENT_TYPE_STARBURST:
                return EVENT_STARBURST_DURATION;
            case EVENT_TYPE_RIPPLE:
                return EVENT_RIPPLE_DURATION;
            default:
                return EVENT_DEFAULT_DURATION;
        }
    }

    final int getProgress()
    {
        // Elapsed time is scaled to 0..1024 of the duration and then clamped. For example, 256 ms
        // into a 512 ms points event gives (256<<10)/512 = 512.
        final int ratio = (((this.packed >> 16) << 10) / getDuration());
        // Values past the duration, or below 0, are held to 0..1024.
        return AppTHQplay.clamp(ratio, EVENT_PROGRESS_MIN, EVENT_PROGRESS_MAX);
    }

    private static final int EVENT_TYPE_EFFECT = 1;
    private static final int EVENT_TYPE_RIPPLE = 10;
    private static final int EVENT_TYPE_UNUSED_7 = 7;
    private static final int EVENT_TYPE_UNUSED_5 = 5;
    private static final int EVENT_TYPE_FLASH = 6;
    private static final int EVENT_TYPE_UNUSED_8 = 8;
    private static final int EVENT_TYPE_STARBURST = 9;
    private static final int EVENT_TYPE_POINTS = 4;
    private static final int EVENT_TYPE_SPLASH = 2;
    private static final int EVENT_TYPE_SPARKS = 3;
    private static final int EVENT_EFFECT_DURATION = 2000;
    private static final int EVENT_SPARKS_DURATION = 1250;
    private static final int EVENT_UNUSED_5_DURATION = 6000;
    private static final int EVENT_UNUSED_7_DURATION = 7000;
    private static final int EVENT_SPLASH_DURATION = 2300;
    private static final int EVENT_FLASH_DURATION = 400;
    private static final int EVENT_UNUSED_8_DURATION = 4000;
    private static final int EVENT_STARBURST_DURATION = 600;
    private static final int EVENT_POINTS_DURATION = 512;
    private static final int EVENT_RIPPLE_DURATION = 1024;
    private static final int EVENT_PROGRESS_MIN = 0;
    private static final int EVENT_PROGRESS_MAX = 1024;
    private static final int EVENT_DEFAULT_DURATION = 1000;
    private static final int EVENT_ADD_FAILED = -1;
    private static final int EVENT_POOL_SIZE = 15;
    private static final int SPARK_COUNT = 10;
    private static TimedEvent[] pool = null;
    /**
     * Number of live events at the start of the pool.
     */
    static int count = 0;
    /**
     * Tick from the previous advance call; 0 before the first call.
     */
    private static int lastTick;
    private static int seed;
    // bits 0-7: type, bits 8-15: pool index, bits 16 and up: elapsed time
    private int packed;
    /**
     * Position given when the event was scheduled.
     */
    int x;
    int y;
    /**
     * Meaning depends on type: splash and ripple store size and a random value, sparks store
     * count, color index and color mode, points store endY and points, and a starburst stores a
     * random value.
     */
    int param3;
    int param4;
    int param5;
}
