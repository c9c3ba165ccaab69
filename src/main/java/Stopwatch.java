import java.util.Random;

final class Stopwatch
{
    private int state;
    private Stopwatch parent;
    private long startTime;
    private long markTime;
    private long accumulated;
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
                // Leaving the paused state adds the paused span to accumulated, and that span is
                // taken off elapsed.
                this.accumulated = (this.accumulated + (now - this.markTime));
                break;
        }
        this.state = RUNNING;
        accumulate();
    }

    final void start()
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
        this.markTime = currentTime();
        this.state = PAUSED;
    }

    final void reset()
    {
        this.markTime = (this.startTime = this.accumulated = 0);
        this.elapsed = 0;
        this.state = STOPPED;
    }

    /**
     * Keeps the elapsed time across a reset of the parent whose elapsed value was p: the marks are
     * moved into the parent's new count.
     */
    final void rebase(int p)
    {
        this.startTime -= p;
        this.markTime -= p;
    }

    final void accumulate()
    {
        if (this.state == RUNNING)
        {
            // Elapsed is cast to int. It is only meaningful below about 24 days of running time.
            this.elapsed = (int) (currentTime() - this.startTime - this.accumulated);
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
