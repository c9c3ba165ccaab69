/**
 * Immutable description of one sound, set once in the constructor: PlayerBase and AudioPlayer read
 * resourceIndex to find its bytes in AppTHQplay.soundData, along with the type code, channel,
 * priority and looping flag.
 */
final class TrackInfo
{
    final int resourceIndex;
    final int type;
    final int channel;
    final int priority;
    final boolean looping;
    final int sourceIndex;
    final int dataOffset;

    TrackInfo(
            int resourceIndex,
            int channel,
            int type,
            int priority,
            boolean looping,
            boolean preload,
            int sourceIndex,
            int dataOffset)
    {
        this.resourceIndex = resourceIndex;
        this.channel = channel;
        this.type = type;
        this.looping = looping;
        this.priority = priority;
        this.sourceIndex = sourceIndex;
        this.dataOffset = dataOffset;
    }
}
