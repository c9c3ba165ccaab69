import java.util.Random;

final class Stopwatch
{
    private int state;
    private Stopwatch parent;
    private long startTime;
    private long pauseStart;
    private long pausedTotal;
    private int elapsed;
    private static Random random = new Random();

    Stopwatch(Stopwatch parent)
    {
        // A stopwatch with a parent reads its time from the parent's elapsed value and not from
        // the wall clock, so nested watches pause together.
        this.state = STOPPED;
        this.parent = parent;
    }

    final int getElapsed()
    {
        return this.elapsed;
    }

    static final long now()
    {
        return System.currentTimeMillis();
    }

    static final int nextRandomInt()
    {
        return random.nextInt();
    }

    final void update()
    {
        final long now = currentTime();
        switch (this.state)
        {
            default:
                break;
            case STOPPED:
                this.startTime = now;
                break;
            case PAUSED:
                // Leaving the paused state adds the paused span to pausedTotal, and that span is
                // taken off elapsed.
                this.pausedTotal = (this.pausedTotal + (now - this.pauseStart));
                break;
        }
        this.state = RUNNING;
        accumulate();
    }

    final void pause()
    {
        // A watch already paused keeps the mark of its first pause.
        if (this.state == PAUSED)
        {
            return;
        }
        // A stopped watch that is paused counts from now once it runs again.
        if (this.state == STOPPED)
        {
            this.startTime = currentTime();
        }
        // Elapsed is frozen before the mark is taken, so time spent paused is not counted.
        accumulate();
        this.pauseStart = currentTime();
        this.state = PAUSED;
    }

    final void reset()
    {
        this.pauseStart = (this.startTime = this.pausedTotal = 0);
        this.elapsed = 0;
        this.state = STOPPED;
    }

    /**
     * Keeps the elapsed time across a reset of the parent whose elapsed value was parentElapsed: the marks are
     * moved into the parent's new count.
     */
    final void rebase(int parentElapsed)
    {
        this.startTime -= parentElapsed;
        this.pauseStart -= parentElapsed;
    }

    final void accumulate()
    {
        if (this.state == RUNNING)
        {
            // Elapsed is cast to int. It is only meaningful below about 24 days of running time.
            this.elapsed = (int) (currentTime() - this.startTime - this.pausedTotal);
        }
    }

    private final long currentTime()
    {
        if (this.parent == null)
        {
            return System.currentTimeMillis();
        }
        return this.parent.elapsed;
    }

    private static final int STOPPED = 0;
    private static final int RUNNING = 1;
    private static final int PAUSED = 2;
}
