import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point whose run() serves several worker threads; each thread finds its job from its
 * slot in threads, slot 1 running the frame loop and slot 3 the loader.
 */
public class AppTHQplay
    extends MIDlet
    implements Runnable
{
    static int frameRate = 60;
    private static Object lock = new Object();
    private static int baseTime;
    private static Clock clock;
    private static int elapsed;
    private static volatile int state;
    private static boolean paused;

    /**
     * A thread not found in any of the four slots returns at once; the slot index chosen here
     * picks the job in the switch below.
     */
    public void run()
    {
        int i;
        synchronized(threads)
        {
            Thread thread = Thread.currentThread();
            i = 0;
            do
            {
                if(i >= 4)
                {
                    i = -1;
                    break;
                }
                if(threads[i] == thread)
                    break;
                i++;
            } while(true);
            if(i == -1)
                return;
        }
        try
        {
            switch(i)
            {
            default:
                break;

            // Frame loop: runs until threads[1] no longer holds this thread, which destroyApp
            // causes by clearing slot 1, so the loop ends on its next frame.
            case 1: // '\001'
                do
                {
                    if(isNotCurrentThread(1))
                        break;
                    long l = Clock.now();
                    // The event queue and player state are handled under lock; the lock is
                    // released before render and the frame wait.
                    synchronized(lock)
                    {
                        baseTime++;
                        if(queueLength != 0)
                        {
                            // Event word: type in bits 28-31, track in bits 22-27, volume in bits 15-21, parameter in bits 0-14
                            for(int i1 = queueLength - 1; i1 >= 0; i1--)
                            {
                                int j1;
                                // Track field 63 is passed on as -1, the same value type 7 events
                                // pass for both filters.
                                if((j1 = (colorBuffer[i1] & 0xfc00000) >> 22) == 63)
                                    j1 = -1;
                                // First pass, newest entry first: each stop-all (7), channel stop
                                // (5) or play (2) entry is passed to clearEvents with its own
                                // index.
                                switch((colorBuffer[i1] & 0xf0000000) >> 28)
                                {
                                default:
                                    break;

                                case 7: // '\007'
                                    clearEvents(i1, -1, -1);
                                    break;

                                case 5: // '\005'
                                    clearEvents(i1, 2, -1);
                                    clearEvents(i1, 5, j1);
                                    break;

                                case 2: // '\002'
                                    clearEvents(i1, 2, j1);
                                    break;
                                }
                            }

                            // k1 is a snapshot, so events queued during this pass (see queueEvent
                            // below) wait until the next frame.
                            int k1 = queueLength;
                            int j2 = 0;
                            do
                            {
                                if(j2 >= k1)
                                    break;
                                switch((colorBuffer[j2] & 0xf0000000) >> 28)
                                {
                                default:
                                    break;

                                case 7: // '\007'
                                    stopSounds();
                                    // A zero word marks a handled slot for the compaction pass, so
                                    // an event whose packed value is 0 cannot be kept in the
                                    // queue.
                                    colorBuffer[j2] = 0;
                                    break;

                                case 5: // '\005'
                                    stopSoundSlot(colorBuffer[j2]);
                                    colorBuffer[j2] = 0;
                                    break;

                                case 2: // '\002'
                                {
                                    int j3 = colorBuffer[j2];
                                    int i3 = (j3 & 0xfc00000) >> 22;
                                    int l3 = (j3 & 0x3f8000) >> 15;
                                    int k2 = j3 & 0x7fff;
                                    int l2 = (j3 & 0xf0000000) >> 28;
                                    // Channel index is type minus one; for a type 2 event it is 1.
                                    int i4 = l2 - 1;
                                    boolean flag;
                                    // flag true means the event is consumed and cleared; false
                                    // leaves it queued to be retried next frame.
                                    label0:
                                    {
                                        if(sprites[i3] == null)
                                        {
                                            flag = true;
                                            break label0;
                                        }
                                        label1:
                                        {
                                            if(l2 != 1)
                                            {
                                                // A track not on channel 1 or 2 but already sounding
                                                // on the player only gets its volume updated and is
                                                // recorded on the channel.
                                                if(i3 != channelTrack[1] && i3 != channelTrack[2])
                                                {
                                                    for(int i10 = 0; i10 < 1; i10++)
                                                    {
                                                        if(actors[0] != null && actors[0].isActive(true) && actors[0].getTrack().resourceIndex == i3)
                                                        {
                                                            findSoundPlayer(i3).setPendingVolume(l3);
                                                            channelTrack[i4] = i3;
                                                            flag = true;
                                                            break label0;
                                                        }
                                                    }
                                                    break label1;
                                                }
                                                // While paused a volume change for a track already
                                                // on a channel stays queued.
                                                if(!paused)
                                                {
                                                    SoundPlayer e3;
                                                    if((e3 = findSoundPlayer(i3)) != null)
                                                    {
                                                        e3.setPendingVolume(l3);
                                                        flag = true;
                                                    } else
                                                    {
                                                        flag = false;
                                                    }
                                                } else
                                                {
                                                    flag = false;
                                                }
                                                break label0;
                                            }
                                            if(paused)
                                            {
                                                flag = true;
                                                break label0;
                                            }
                                        }
                                        // Starting playback needs the game unpaused and the
                                        // channel enabled in both flags and modes; with the tables
                                        // as set only channel 1 qualifies.
                                        if(!paused && flags[i4] && modes[i4] != 0)
                                        {
                                            // A channel already holding a longer track keeps it
                                            // and the new play event is dropped.
                                            if(i4 != 0 && channelTrack[i4] != -1 && findSoundPlayer(channelTrack[i4]).getDuration() > sprites[i3].duration)
                                            {
                                                flag = true;
                                                break label0;
                                            }
                                            SoundPlayer e2 = null;
                                            for(int l1 = 0; l1 < 1; l1++)
                                            {
                                                SoundPlayer e4;
                                                // An idle player already holding this track plays it
                                                // directly; an idle player holding another track is
                                                // kept in e2 to be reloaded.
                                                if((e4 = actors[0]) != null && !e4.isActive(true))
                                                {
                                                    if(e4.getTrack() == sprites[i3])
                                                    {
                                                        if(e4.play(k2, l3))
                                                        {
                                                            if(i4 != 0)
                                                                channelTrack[i4] = i3;
                                                            flag = true;
                                                        } else
                                                        {
                                                            flag = false;
                                                        }
                                                        break label0;
                                                    }
                                                    e2 = e4;
                                                }
                                            }

                                            if(e2 == null)
                                            {
                                                // Look for an active player that may be taken over for this track
                                                TrackInfo trackinfo = sprites[i3];
                                                int i5 = trackinfo.duration;
                                                int j5 = trackinfo.mode;
                                                int i6 = -1;
                                                int k5 = 0x7fffffff;
                                                for(int j4 = 0; j4 < 1; j4++)
                                                {
                                                    if(actors[0] != null && actors[0].isActive(true))
                                                    {
                                                        int l5 = actors[0].getDuration();
                                                        int m5 = actors[0].getTrack().mode;
                                                        // An active player is taken over when its track is
                                                        // no longer than the new one; a nonzero-mode track
                                                        // yields to a mode 0 track only when strictly
                                                        // shorter. Example: active mode 1 length 5 against
                                                        // new mode 0 length 5 is kept.
                                                        if(m5 == 0 && l5 <= i5 && l5 <= k5 || m5 != 0 && j5 == 0 && l5 < i5 && l5 < k5 || m5 != 0 && j5 != 0 && l5 <= i5 && l5 < k5)
                                                            i6 = 0;
                                                    }
                                                }

                                                if(i6 != -1)
                                                {
                                                    boolean flag1 = actors[0].getTrack().looping;
                                                    int i7 = actors[0].getTrack().resourceIndex;
                                                    int j6 = actors[0].getTrack().mode;
                                                    int k6 = actors[0].requested;
                                                    // The displaced track is stopped with a type mode+4
                                                    // event.
                                                    stopSoundSlot(packEvent(j6 + 4, i7, 0, 0));
                                                    // A displaced looping track of another mode is
                                                    // queued to restart with its requested value, unless
                                                    // the queue already holds a stop-all, a stop for it,
                                                    // or a play for it.
                                                    if(flag1 && j6 != j5)
                                                    {
                                                        boolean flag2 = true;
                                                        for(int l6 = 0; l6 < queueLength; l6++)
                                                        {
                                                            int j7 = (colorBuffer[l6] & 0xf0000000) >> 28;
                                                            int i8 = (colorBuffer[l6] & 0xfc00000) >> 22;
                                                            if(j7 == 7 || j7 == j6 + 4 && (i8 == -1 || i8 == i7) || j7 == j6 + 1 && i8 == i7)
                                                            {
                                                                flag2 = false;
                                                                break;
                                                            }
                                                        }

                                                        if(flag2)
                                                            queueEvent(j6 + 1, i7, k6, 0);
                                                    }
                                                    e2 = actors[0];
                                                }
                                            }
                                            if(e2 != null)
                                            {
                                                e2.setTrack(sprites[i3]);
                                                if(e2.play(k2, l3))
                                                {
                                                    if(i4 != 0)
                                                        channelTrack[i4] = i3;
                                                    flag = true;
                                                } else
                                                {
                                                    flag = false;
                                                }
                                            } else
                                            {
                                                flag = false;
                                            }
                                        } else
                                        {
                                            // When playback cannot start, looping tracks stay
                                            // queued and one-shot tracks are dropped.
                                            TrackInfo trackinfo9;
                                            flag = !(trackinfo9 = sprites[i3]).looping;
                                        }
                                    }
                                    if(flag)
                                        colorBuffer[j2] = 0;
                                    break;
                                }
                                }
                                j2++;
                            } while(true);
                            // Drop handled events and close the gaps
                            k1 = queueLength;
                            // Compaction: each zero slot is removed by shifting the tail left and
                            // the same index is checked again. Example: [A, 0, 0, B] becomes [A,
                            // B, 0, 0] with queueLength 2.
                            queueLength = 0;
                            int l7 = 0;
                            do
                            {
                                if(l7 >= k1)
                                    break;
                                if(colorBuffer[l7] == 0)
                                {
                                    for(int i2 = l7 + 1; i2 < k1; i2++)
                                        colorBuffer[i2 - 1] = colorBuffer[i2];

                                    colorBuffer[k1 - 1] = 0;
                                    k1--;
                                    l7--;
                                } else
                                {
                                    queueLength++;
                                }
                                l7++;
                            } while(true);
                        }
                        for(int k = 0; k < 1; k++)
                        {
                            SoundPlayer e1;
                            if((e1 = actors[0]) != null)
                                e1.isActive(true);
                        }

                        // Channel playing flags are cleared every frame.
                        for(int j1 = 0; j1 < 3; j1++)
                            channelPlaying[j1] = false;

                    }
                    long l4;
                    // i9 is the time spent under the lock; l4 is taken before render, so render
                    // time also counts against the wait below.
                    int i9 = (int)((l4 = Clock.now()) - l);
                    canvas.render();
                    // Frame wait is frameRate minus the work time, never below 10. Example: 25 of
                    // work waits 35, 55 of work still waits 10.
                    int k3 = max(10, frameRate - i9);
                    do
                    {
                        // The thread yields in a loop until the deadline instead of sleeping.
                        Thread.yield();
                    } while(Clock.now() - l4 < (long)k3);

                } while(true);
                break;

            // Loader: after a short delay loads fonts, outfits, entries, the sound table and
            // string offsets, then waits for progress before dispatching command 79.
            case 3: // '\003'
                try
                {
                    Thread.sleep(500L);
                }
                catch(Exception e) { }
                loadFonts();
                loadOutfits();
                storeEntry(createEntry(), 0, 9851860415021161L, 1, 0, 11);
                storeEntry(createEntry(), 1, 9851860415021161L, 1, 0, 11);
                storeEntry(createEntry(), 2, 9851860415021161L, 1, 0, 11);
                storeEntry(createEntry(), 3, 9851860415021161L, 1, 0, 11);
                storeEntry(createEntry(), 4, 9851860415021161L, 3, 0, 11);
                loadSoundTable();
                loadStringOffsets();
                // Sleeps the remaining amount until progress is within 100 of 9000. Example:
                // progress 3000 sleeps 6000 ms, then checks again.
                int j = 9000 - getProgress();
                for(; j >= 100; j = 9000 - getProgress())
                    try
                    {
                        Thread.sleep(j);
                    }
                    catch(Exception e1) { }
                synchronized(lock)
                {
                    dispatchCommand(79);
                }
                break;
            }
        }
        catch(Exception e) { }
        // The slot is cleared only if this thread still owns it, so a thread started meanwhile by
        // startThread for the same slot keeps it.
        synchronized(threads)
        {
            if(!isNotCurrentThread(i))
                clearThread(i);
        }
    }

    private static boolean isNotCurrentThread(int i)
    {
        boolean flag;
        synchronized(threads)
        {
            flag = threads[i] != Thread.currentThread();
        }
        return flag;
    }

    private static void clearThread(int i)
    {
        synchronized(threads)
        {
            threads[i] = null;
        }
    }

    /**
     * The slot must be filled before start(), or run() would not find the new thread and would
     * return at once.
     */
    private static void startThread(int i)
    {
        Thread thread = new Thread(instance);
        // Priority 1 is Thread.MIN_PRIORITY.
        thread.setPriority(1);
        Thread athread[];
        synchronized(athread = threads)
        {
            athread[i] = thread;
        }
        thread.start();
    }

    protected void destroyApp(boolean flag)
    {
        AppTHQplay appthqplay = this;
        synchronized(lock)
        {
            clock.reset();
            // Clearing slot 1 makes the frame loop stop after its current frame.
            clearThread(1);
            if(current != 150)
            {
                stopSounds();
                queueSoundStop();
            }
        }
    }

    protected void startApp()
    {
        AppTHQplay appthqplay = this;
        synchronized(lock)
        {
            // startApp runs again on each resume after pauseApp; the state check keeps setup to
            // the first call.
            if(state == 0)
            {
                state = 2;
                AppTHQplay appthqplay1 = appthqplay;
                instance = appthqplay;
                display = Display.getDisplay(appthqplay1);
                canvas = new GameCanvas();
                readResource("/db");
                byte abyte0[] = data;
                // Table count, then per table: element byte widths, a 16-bit row count and the packed rows
                int i = 3;
                int j = abyte0[i++];
                animTable = new int[j][];
                elemSizes = new int[j];
                for(int k = 0; k < j; k++)
                {
                    byte abyte1[] = new byte[abyte0[i++]];
                    for(int k1 = 0; k1 < abyte1.length; k1++)
                        abyte1[k1] = abyte0[i++];

                    // Row count is a big-endian unsigned 16-bit value, 0 to 65535.
                    int l = (abyte0[i++] & 0xff) << 8 | abyte0[i++] & 0xff;
                    int ai[] = new int[l * abyte1.length];
                    int j1 = 0;
                    for(int l1 = 0; l1 < l; l1++)
                    {
                        for(int i2 = 0; i2 < abyte1.length; i2++)
                        {
                            int j2 = 0;
                            // Each element is big-endian; its first byte is sign-extended and the
                            // rest are unsigned. Example: width 2 with bytes FF 10 gives -240.
                            for(int k2 = 0; k2 < abyte1[i2]; k2++)
                                j2 = j2 << 8 | (k2 <= 0 ? abyte0[i++] : abyte0[i++] & 0xff);

                            ai[j1++] = j2;
                        }

                    }

                    animTable[k] = ai;
                    // Rows are stored flat, so row r, column c of table k is at r * elemSizes[k] +
                    // c.
                    elemSizes[k] = abyte1.length;
                }

                resume(true);
                display.setCurrent(canvas);
                // Loads /splash1.png to /splash3.png.
                images2 = new Image[3];
                for(int l2 = 0; l2 < 3; l2++)
                    images2[l2] = loadImage((new StringBuffer()).append("/splash").append(l2 + 1).append(".png").toString());

                resetMarks();
                // In this byte table 0xffffffc0 is -64 and 0xffffff80 is -128.
                entryTable[1][0] = 0xffffffc0;
                entryTable[1][4] = 2;
                entryTable[1][5] = 0xffffff80;
                entryTable[1][6] = 3;
                entryTable[2][0] = 0xffffffc0;
                entryTable[2][6] = 12;
                entryTable[5][0] = 0xffffff80;
                entryTable[6][0] = 0xffffff80;
                entryTable[8][0] = 24;
                entryTable[10][0] = 64;
                entryTable[10][2] = 1;
                entryTable[10][3] = 0xffffff80;
                entryTable[10][4] = -77;
                entryTable[11][0] = 64;
                entryTable[11][2] = 1;
                entryTable[11][3] = 0xffffff80;
                entryTable[11][4] = -110;
                entryTable[14][0] = 64;
                entryTable[14][1] = 2;
                entryTable[14][3] = 119;
                entryTable[14][4] = 80;
                entryTable[14][6] = 80;
                entryTable[16][0] = 1;
                entryTable[17][0] = 0xffffffc0;
                entryTable[20][0] = 0xffffffc0;
                entryTable[20][5] = 47;
                entryTable[21][0] = 0xffffffc0;
                entryTable[22][0] = 0xffffffc0;
                entryTable[22][1] = 16;
                entryTable[23][0] = 0xffffff80;
                entryTable[28][0] = 1;
                entryTable[29][0] = 0xffffffc0;
                entryTable[30][0] = 0xffffffc0;
                entryTable[31][7] = 1;
                entryTable[33][7] = 1;
                entryTable[38][7] = 1;
                entryTable[39][7] = 1;
                entryTable[40][1] = 16;
                entryTable[41][0] = 24;
                entryTable[42][0] = 24;
                entryTable[47][0] = 24;
                entryTable[49][1] = 4;
                entryTable[54][0] = 24;
                entryTable[55][0] = 24;
                entryTable[63][7] = 1;
                entryTable[67][7] = 1;
                entryTable[71][7] = 1;
                entryTable[72][8] = 12;
                entryTable[73][0] = 0xffffff80;
                entryTable[74][0] = 0xffffff80;
                entryTable[75][7] = 1;
                entryTable[76][0] = 1;
                entryTable[77][1] = 2;
                entryTable[77][2] = 64;
                entryTable[78][1] = 2;
                entryTable[91][0] = 24;
                entryTable[95][7] = 1;
                entryTable[100][0] = 64;
                entryTable[100][2] = 6;
                entryTable[101][0] = 4;
                entryTable[101][1] = 1;
                entryTable[102][7] = 1;
                entryTable[103][7] = 1;
                entryTable[104][0] = 4;
                entryTable[104][2] = 32;
                entryTable[105][1] = 4;
                entryTable[106][0] = 64;
                entryTable[106][2] = 6;
                entryTable[107][0] = 5;
                entryTable[107][2] = 16;
                entryTable[113][7] = 1;
                entryTable[114][7] = 1;
                entryTable[115][7] = 1;
                entryTable[117][7] = 1;
                entryTable[118][7] = 1;
                entryTable[120][7] = 1;
                entryTable[123][0] = 0xffffffc0;
                entryTable[123][5] = 80;
                entryTable[125][0] = 24;
                entryTable[127][0] = 0xffffffc0;
                entryTable[128][0] = 0xffffff80;
                entryTable[128][7] = 1;
                entryTable[131][0] = 0xffffff80;
                entryTable[132][0] = 0xffffff80;
                entryTable[133][0] = 0xffffffc0;
                entryTable[134][0] = 24;
                entryTable[136][0] = 0xffffff80;
                entryTable[138][0] = 24;
                entryTable[141][0] = 1;
                entryTable[142][0] = 0xffffffc0;
                entryTable[145][0] = 0xffffff80;
                entryTable[147][0] = 0xffffff80;
                entryTable[149][0] = 0xffffff80;
                entryTable[149][1] = 8;
                entryTable[151][0] = 0xffffff80;
                entryTable[151][7] = 1;
                entryTable[154][7] = 1;
                setMenu(13, false);
            }
        }
    }

    protected void pauseApp()
    {
        synchronized(lock)
        {
            pause();
        }
    }

    /**
     * Renders the frame and requests another one, both under the lock.
     */
    static void stopGame()
    {
        synchronized(lock)
        {
            canvas.render();
            requestRender(true);
        }
    }

    static void suspendGame()
    {
        synchronized(lock)
        {
            pause();
        }
    }

    private static AppTHQplay instance;
    private static byte data[];
    private static Display display;
    private static GameCanvas canvas;
    private static Thread threads[];
    private static TrackInfo sprites[] = new TrackInfo[21];
    private static SoundPlayer actors[] = new SoundPlayer[1];
    private static boolean flags[] = {
        false, true, false
    };
    private static int modes[] = {
        0, 1, 0
    };
    private static boolean channelPlaying[] = new boolean[3];
    private static int channelTrack[] = {
        -1, -1, -1
    };
    private static int queueLength;
    private static final int colorBuffer[] = new int[16];
    private static int slotData[] = new int[72];
    private static int activeCount2;
    private static int page;
    private static int totalPages;
    private static byte entryTable[][];
    private static int bitset;
    private static byte byteTables[][];
    private static int checkMask;
    private static boolean loaded;
    private static int cursor;
    private static boolean dirty;
    private static byte frameBytes[][];
    private static short shortTables[][];
    private static byte layerBytes[][];
    private static byte mapBytes[][];
    private static short shortOffsets[][];
    private static int tick;
    private static int animTable[][];
    private static int elemSizes[];
    private static int timer;
    private static Image images2[];
    private static int current;
    private static Image bufferImage;
    private static byte phase;
    private static int option;

}
