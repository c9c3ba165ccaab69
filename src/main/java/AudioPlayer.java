/*
 * Plays one track's sound through the MIDP media API as the concrete PlayerBase. openPlayer builds
 * a Player from the in-memory bytes in AppTHQplay.soundData at the track's resourceIndex, picks a
 * MIME type from the track type, and readies the player. PlayerBase then drives that player
 * through startPlayback, stopPlayback, setVolumeLevel and closePlayer. The class registers itself
 * as listener of each player it opens and reports a deviceAvailable event for the track's channel
 * to AppTHQplay.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final class AudioPlayer extends PlayerBase implements PlayerListener
{
    /**
     * Type codes compared with TrackInfo.type to choose the content type.
     */
    private static final int TRACK_TYPE_MIDI = 1;
    private static final int TRACK_TYPE_WAV = 2;
    private static final int TRACK_TYPE_MP3 = 3;

    private Player player;

    protected final void openPlayer()
    {
        byte[] resData = (byte[]) AppTHQplay.soundData[super.track.resourceIndex];
        Player p;
        ByteArrayInputStream in;
        try
        {
            in = new ByteArrayInputStream(resData);
            final String mimeType;
            switch (super.track.type)
            {
                case TRACK_TYPE_MIDI:
                    mimeType = "audio/midi";
                    break;
                case TRACK_TYPE_WAV:
                    mimeType = "audio/x-wav";
                    break;
                case TRACK_TYPE_MP3:
                    mimeType = "audio/mpeg";
                    break;
                default:
                    // Any other type code passes a null content type to createPlayer.
                    mimeType = null;
                    break;
            }
            p = Manager.createPlayer(in, mimeType);
            p.addPlayerListener(this);
            // In the media API, -1 loops without end and 1 plays once.
            p.setLoopCount(super.track.looping ? -1 : 1);
            try
            {
                // Failures while realizing or prefetching are ignored and the player is still
                // kept; setVolumeLevel skips it later if it stayed unrealized.
                p.realize();
                p.prefetch();
            }
            catch (Exception e)
            {
            }
            in.close();
            // The field is set only when no step above threw; if createPlayer throws, player keeps
            // its prior value, which is null when reached through setTrack.
            this.player = p;
        }
        catch (Exception e)
        {
        }
    }

    protected final void closePlayer()
    {
        // The CLOSED check avoids a second close, and the field is cleared either way so getPlayer
        // reads null and PlayerBase.play reopens.
        if ((this.player != null) && (this.player.getState() != Player.CLOSED))
        {
            this.player.close();
        }
        this.player = null;
    }

    protected final Object getPlayer()
    {
        return this.player;
    }

    protected final boolean startPlayback(int volume)
    {
        try
        {
            // The volume is set before start so the sound begins at that level; any exception,
            // including a missing player, gives false.
            super.applyVolume(volume);
            this.player.start();
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    protected final void stopPlayback()
    {
        try
        {
            this.player.stop();
        }
        catch (Exception e)
        {
        }
    }

    protected final void setVolumeLevel(int level)
    {
        // Controls are only available once the player is realized. Before that, or with no player,
        // the volume request is dropped.
        if ((this.player != null) && (this.player.getState() != Player.UNREALIZED))
        {
            Control vc;
            if ((vc = this.player.getControl("VolumeControl")) != null)
            {
                ((VolumeControl) vc).setLevel(level);
            }
        }
    }

    protected final boolean isPlaying()
    {
        // Only STARTED counts, so a prefetched or stopped player reads as not playing.
        if (this.player.getState() == Player.STARTED)
        {
            return true;
        }
        return false;
    }

    public final void playerUpdate(Player source, String event, Object eventData)
    {
        // Only deviceAvailable is acted on; deviceUnavailable, endOfMedia and every other event
        // are ignored.
        if ("deviceAvailable".equals(event))
        {
            AppTHQplay.onDeviceAvailable(super.track.channel);
        }
        else if ("deviceUnavailable".equals(event))
        {
        }
        else if ("endOfMedia".equals(event))
        {
        }
    }
}
