/**
 * Holds the playback state of one track and leaves the media work to subclass hooks for opening,
 * closing, starting, stopping, volume and play status. setTrack swaps the track and opens a fresh
 * player; play starts it and records the start time and latency; halt stops it. suspend moves a
 * looping track on a non-zero channel into state 4, and resume restarts it at requestedVolume.
 * Volume flows through applyVolume, which clamps it to 1..100 before setVolumeLevel, while
 * getPriority and isActive report the current state.
 */
abstract class PlayerBase
{
    public final void setTrack(TrackInfo track)
    {
        // The current player is closed; a null track leaves none open.
        closePlayer();
        this.track = track;
        if (track != null)
        {
            openPlayer();
        }
    }

    public final void suspend(boolean unused)
    {
        if (this.track == null)
        {
            return;
        }
        int next = 0;
        // Only a looping track on a non-zero channel that is in neither state 0 nor state 3 is
        // marked to come back; every other track ends stopped.
        if ((this.track.channel != 0) && (this.track.looping) && (this.state != 3) && (this.state != 0))
        {
            next = 4;
        }
        halt();
        // The state is written after halt because halt leaves it at 0.
        this.state = next;
    }

    public final void resume()
    {
        if ((this.state != 4) || (this.track == null))
        {
            return;
        }
        // Channel 1 restarts only while music is enabled; otherwise the track stays in state 4.
        if ((this.track.channel != 1) || (AppTHQplay.isMusicEnabled()))
        {
            play(0, this.requestedVolume);
        }
    }

    public final void setPendingVolume(int volume)
    {
        // An unchanged volume only updates the state: 0 marks it stopped and any other value marks
        // it playing, without touching the player.
        if (this.currentVolume == volume)
        {
            this.requestedVolume = volume;
            this.state = ((volume != 0) ? 2 : 0);
            return;
        }
        // While suspended the volume is only remembered, and resume starts at it.
        if (this.state == 4)
        {
            this.requestedVolume = volume;
            return;
        }
        this.state = 2;
        applyVolume(volume);
        this.requestedVolume = this.currentVolume;
    }

    public final boolean play(int latency, int volume)
    {
        this.requestedVolume = volume;
        // A closed or never-opened player is rebuilt through setTrack before starting.
        if (getPlayer() == null)
        {
            setTrack(this.track);
        }
        this.state = 2;
        this.currentVolume = volume;
        boolean success = tryStart(this.currentVolume);
        // The start time is recorded whether or not the start succeeded.
        this.startedAt = AppTHQplay.currentTime();
        this.latency = latency;
        return success;
    }

    private boolean tryStart(int volume)
    {
        try
        {
            return startPlayback(volume);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public final boolean isActive(boolean unused)
    {
        // && binds tighter than ||, so the track is active if suspended, or in any non-zero state
        // with looping set, or if its player reports playing.
        if ((this.track != null) && ((this.state == 4) || (this.state != 0) && (this.track.looping) || ((getPlayer() != null) && isPlaying())))
        {
            return true;
        }
        return false;
    }

    public final void halt()
    {
        if (this.state == 0)
        {
            return;
        }
        // A suspended track was already stopped by suspend, so it is only marked stopped.
        if (this.state == 4)
        {
            this.state = 0;
            return;
        }
        this.state = 0;
        try
        {
            this.currentVolume = 0;
            stopPlayback();
        }
        catch (Exception e)
        {
        }
    }

    public final int getPriority()
    {
        if (this.state == 0)
        {
            return 0;
        }
        // In state 3, the priority reads as 0 once half the latency has passed since start.
        if ((this.state == 3) && (AppTHQplay.currentTime() > (this.startedAt + (this.latency >> 1))))
        {
            // Example: latency 1000 and startedAt 5000 give priority 0 once currentTime passes
            // 5500.
            return 0;
        }
        return this.track.priority;
    }

    public final TrackInfo getTrack()
    {
        return this.track;
    }

    protected final void applyVolume(int volume)
    {
        this.currentVolume = volume;
        // Example: volume 0 gives level 1 and volume 150 gives 100, so the device level stays
        // within 1..100.
        int level = AppTHQplay.clamp(((volume * 100) / 100), 1, 100);
        setVolumeLevel(level);
    }

    protected abstract void setVolumeLevel(int level);

    protected abstract boolean isPlaying();

    protected abstract void stopPlayback();

    protected abstract Object getPlayer();

    protected abstract boolean startPlayback(int volume);

    protected abstract void closePlayer();

    protected abstract void openPlayer();

    protected TrackInfo track;
    // 0 = stopped, 2 = playing, 4 = suspended until resume()
    private int state;
    /**
     * Last volume sent to the device, reset to 0 by halt.
     */
    private int currentVolume;
    private int startedAt;
    private int latency;
    /**
     * Volume used when resume restarts the track.
     */
    int requestedVolume;
}
