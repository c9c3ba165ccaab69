final class TimedEvent
{
    static final void setSeed(int seed)
    {
        TimedEvent.seed = seed;
    }

    static final int nextRandom(int bound)
    {
        final int next = ++TimedEvent.seed;

        // Each call first pre-increments the seed, so repeated calls give different values. The
        // result is masked to 31 bits before the modulo, so it lies in [0, bound). bound must be
        // positive.
        final int hash = (next ^ 0xDEECE66D);
        int i = ((hash * -554899859) + 11) & 0x7FFFFFFF;
        return i % bound;
    }

    static final void scheduleBoth(int player, int offset, int volume)
    {
        // Two entries are queued with the same arguments, one of each type. Either can be dropped
        // on its own if the pool is full.
        add(EVENT_TYPE_PROMO, player, offset, volume, AppTHQplay.randomMod(9999), 0, 0, 0);
        add(EVENT_TYPE_SCORE_POPUP, player, offset, volume, AppTHQplay.randomMod(9999), 0, 0, 0);
    }

    static final void scheduleType3(int param1, int param2, int ignored, int param4, int param5)
    {
        // The third argument is ignored. Its slot always gets JACKPOT_ENTRY_COUNT.
        add(EVENT_TYPE_JACKPOT, param1, param2, JACKPOT_ENTRY_COUNT, param4, param5, 0, 0);
    }

    static final void scheduleType4(int param1, int param2, int param3, int param4)
    {
        add(EVENT_TYPE_SPIN_STRIP, param1, param2, param3, param4, 0, 0, 0);
    }

    static final void scheduleType9(int param1, int param2)
    {
        add(EVENT_TYPE_SPIN_POPUP, param1, param2, AppTHQplay.randomMod(9999), 0, 0, 0, 0);
    }

    private TimedEvent(int index)
    {
        setIndex(index);
    }

    static final void init()
    {
        // The pool is built only once. Later calls just empty it by setting count to 0, and the
        // old objects are reused.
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

    static final void advance(int deltaMs)
    {
        // deltaMs is an absolute tick, not a delta. Only the difference from the previous call is
        // added to each counter.
        final int delta = deltaMs - TimedEvent.lastTick;
        for (int i = TimedEvent.count; --i >= 0;)
        {
            // Walks from the top index down, so an expiry that shifts the tail left only moves
            // entries this loop has already visited.
            final TimedEvent event = TimedEvent.pool[i];
            int counter = event.getCounter();
            counter += delta;
            if (counter > event.getDuration())
            {
                // Bits 8-15 hold the pool slot. The expired entry is moved to slot count-1 and
                // everything after it shifts down one, so live entries stay packed in [0, count).
                int index = (event.packed >> 8) & 0xFF;
                TimedEvent tmp = TimedEvent.pool[index];
                for (; index < (TimedEvent.count - 1); index++)
                {
                    TimedEvent.pool[index] = TimedEvent.pool[(index + 1)];
                    // Each entry that shifts must have its stored index rewritten, because later
                    // expiries read the slot back from packed.
                    TimedEvent.pool[index].setIndex(index);
                }
                TimedEvent.pool[index] = tmp;
                TimedEvent.pool[index].setIndex(index);
                TimedEvent.count--;
            }
            // The new counter is still written even after an expiry. The object now sits past
            // count and is reused by the next add. configure keeps only the low 16 bits, and the
            // counter is cleared there.
            event.packed = ((event.packed & 0xFFFF) | (counter << 16));
        }
        TimedEvent.lastTick = deltaMs;
    }

    static final void dispatchPending()
    {
        // Only types with a handler are dispatched here. Score popups are left to dispatchType10,
        // so their caller controls the order.
        for (int i = TimedEvent.count; --i >= 0;)
        {
            final TimedEvent event = TimedEvent.pool[i];
            int type = event.getType();
            if (EVENT_TYPE_SPIN_STRIP == type)
            {
                AppTHQplay.processSpinStripEvent(event);
            }
            else if ((EVENT_TYPE_PROMO == type))
            {
                AppTHQplay.processPromoEvent(event);
            }
            else if ((EVENT_TYPE_JACKPOT == type))
            {
                AppTHQplay.processJackpotEvent(event);
            }
            else if ((EVENT_TYPE_SPIN_POPUP == type))
            {
                AppTHQplay.processSpinPopupEvent(event);
            }
        }
    }

    static final void dispatchType10()
    {
        for (int i = TimedEvent.count; --i >= 0;)
        {
            final TimedEvent event = TimedEvent.pool[i];
            int type = event.getType();
            if ((EVENT_TYPE_SCORE_POPUP == type))
            {
                AppTHQplay.processScorePopupEvent(event);
            }
        }
    }

    private static int add(
            int type,
            int param1,
            int param2,
            int param3,
            int param4,
            int param5,
            int param6,
            int param7)
    {
        // When the pool is full, an incoming blocking type is refused. Otherwise it takes over the
        // highest live slot holding a blocking type, and that slot's elapsed time is reset. If no
        // such slot exists, the add fails and returns -1.
        if (TimedEvent.count >= EVENT_POOL_SIZE)
        {
            if (isBlocking(type))
            {
                return EVENT_ADD_FAILED;
            }
            for (int i = TimedEvent.count; --i >= 0;)
            {
                if (isBlocking(TimedEvent.pool[i].getType()))
                {
                    // The slot's index bits stay as they are, because the entry keeps its
                    // position.
                    TimedEvent.pool[i].configure(type, param1, param2, param3, param4, param5, 0, 0);
                    return i;
                }
            }
            return EVENT_ADD_FAILED;
        }
        TimedEvent.pool[TimedEvent.count].configure(type, param1, param2, param3, param4, param5, 0, 0);
        TimedEvent.pool[TimedEvent.count].setIndex(TimedEvent.count);
        // The return value is the slot used, or EVENT_ADD_FAILED.
        return TimedEvent.count++;
    }

    private final void configure(
            int type,
            int param1,
            int param2,
            int param3,
            int param4,
            int param5,
            int param6,
            int param7)
    {
        // This clears the elapsed counter in bits 16 and up and keeps the index byte, then writes
        // the type into the low byte. A type must fit in 8 bits.
        this.packed &= 0xFFFF;
        this.packed = ((this.packed & 0xFFFFFF00) | type);
        this.param1 = param1;
        this.param2 = param2;
        this.param3 = param3;
        this.param4 = param4;
        this.param5 = param5;
    }

    final int getCounter()
    {
        // The unsigned shift keeps the counter non-negative. The counter is stored from bit 16 up,
        // so it overflows past 32767 with a signed shift.
        return this.packed >>> 16;
    }

    private void setIndex(int index)
    {
        this.packed = ((this.packed & 0xFFFF00FF) | (index << 8));
    }

    private int getType()
    {
        return this.packed & 0xFF;
    }

    private static boolean isBlocking(int type)
    {
        // Spin strip is checked before the switch, but it gives the same answer as a case would.
        if (EVENT_TYPE_SPIN_STRIP == type)
        {
            return true;
        }
        switch (type)
        {
            case EVENT_TYPE_EFFECT:
            case EVENT_TYPE_PROMO:
            case EVENT_TYPE_JACKPOT:
            case EVENT_TYPE_FLASH:
            case EVENT_TYPE_SCORE_POPUP:
                return true;
            default:
                return false;
        }
    }

    private int getDuration()
    {
        if (EVENT_TYPE_SPIN_STRIP == getType())
        {
            return EVENT_SPIN_STRIP_DURATION;
        }

        switch (getType())
        {
            case EVENT_TYPE_EFFECT:
                return EVENT_EFFECT_DURATION;
            case EVENT_TYPE_JACKPOT:
                return EVENT_JACKPOT_DURATION;
            case EVENT_TYPE_MARQUEE:
                return EVENT_MARQUEE_DURATION;
            case EVENT_TYPE_WHEEL_SPEED:
                return EVENT_WHEEL_SPEED_DURATION;
            case EVENT_TYPE_PROMO:
                return EVENT_PROMO_DURATION;
            case EVENT_TYPE_FLASH:
                return EVENT_FLASH_DURATION;
            case EVENT_TYPE_SPIN_STRIP_ALT:
                return EVENT_SPIN_STRIP_ALT_DURATION;
            case EVENT_TYPE_SPIN_POPUP:
                return EVENT_SPIN_POPUP_DURATION;
            case EVENT_TYPE_SCORE_POPUP:
                return EVENT_SCORE_POPUP_DURATION;
            default:
                return EVENT_DEFAULT_DURATION;
        }
    }

    final int getVolume()
    {
        // Elapsed time is scaled to 0..1024 of the duration and then clamped. For example, 256 ms
        // into a 512 ms spin strip gives (256<<10)/512 = 512.
        final int ratio = (((this.packed >> 16) << 10) / getDuration());
        return AppTHQplay.clamp(ratio, EVENT_VOLUME_MIN, EVENT_VOLUME_MAX);
    }

    private static final int EVENT_TYPE_EFFECT = 1;
    private static final int EVENT_TYPE_SCORE_POPUP = 10;
    private static final int EVENT_TYPE_WHEEL_SPEED = 7;
    private static final int EVENT_TYPE_MARQUEE = 5;
    private static final int EVENT_TYPE_FLASH = 6;
    private static final int EVENT_TYPE_SPIN_STRIP_ALT = 8;
    private static final int EVENT_TYPE_SPIN_POPUP = 9;
    private static final int EVENT_TYPE_SPIN_STRIP = 4;
    private static final int EVENT_TYPE_PROMO = 2;
    private static final int EVENT_TYPE_JACKPOT = 3;
    private static final int EVENT_EFFECT_DURATION = 2000;
    private static final int EVENT_JACKPOT_DURATION = 1250;
    private static final int EVENT_MARQUEE_DURATION = 6000;
    private static final int EVENT_WHEEL_SPEED_DURATION = 7000;
    private static final int EVENT_PROMO_DURATION = 2300;
    private static final int EVENT_FLASH_DURATION = 400;
    private static final int EVENT_SPIN_STRIP_ALT_DURATION = 4000;
    private static final int EVENT_SPIN_POPUP_DURATION = 600;
    private static final int EVENT_SPIN_STRIP_DURATION = 512;
    private static final int EVENT_SCORE_POPUP_DURATION = 1024;
    private static final int EVENT_VOLUME_MIN = 0;
    private static final int EVENT_VOLUME_MAX = 1024;
    private static final int EVENT_DEFAULT_DURATION = 1000;
    private static final int EVENT_ADD_FAILED = -1;
    private static final int EVENT_POOL_SIZE = 15;
    private static final int JACKPOT_ENTRY_COUNT = 10;
    private static TimedEvent[] pool = null;
    static int count = 0;
    private static int lastTick;
    private static int seed;
    // bits 0-7: type, bits 8-15: pool index, bits 16 and up: elapsed time
    private int packed;
    int param1;
    int param2;
    int param3;
    int param4;
    int param5;
}
