final class TrackInfo
{
    final int resourceIndex;
    final int type;
    final int mode;
    final int duration;
    final boolean looping;
    final int extra1;
    final int extra2;

    TrackInfo(
            int resourceIndex,
            int mode,
            int type,
            int duration,
            boolean looping,
            boolean flag,
            int extra1,
            int extra2)
    {
        this.resourceIndex = resourceIndex;
        this.mode = mode;
        this.type = type;
        this.looping = looping;
        this.duration = duration;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }
}
