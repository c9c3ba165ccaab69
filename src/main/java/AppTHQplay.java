import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

public class AppTHQplay extends MIDlet implements Runnable
{
  private static boolean appStarted;

  static int frameRate = 60;


  private static Display display;

  private static byte[] saveData;

  private static int keyStates;

  private static AppTHQplay instance;

  private static Object lock = new Object();

  private static Graphics graphics;



  private static int offsetX;

  private static int offsetY;

  // Clip stack frames: x, y, dx, dy, width, height
  private static int[] clipStack = new int[72];

  /**
   * This counts ints, not frames. At six ints per frame, 72 slots allow 12 nested frames.
   */
  private static int clipDepth;

  /**
   * Holds at most 16 packed commands. queueCommand drops any beyond that.
   */
  private static final int[] commandQueue = new int[16];

  private static int commandCount;

  protected static final Object[] soundData = new Object[21];

  private static TrackInfo[] tracks = new TrackInfo[21];

  private static PlayerBase[] players = new PlayerBase[1];


  private static boolean audioLoaded;

  private static boolean audioSuspended;


  private static int[] channelDefaults = { 0, 1, 0 };

  private static boolean[] channelBusy = new boolean[3];

  private static int[] channelTrack = { -1, -1, -1 };

  private static String[] strings = new String[239];

  private static final int[] stringIds = new int[239];

  private static String languageCode;

  private static int[] sineTable = new int[129];

  private static int[] loadCounters;

  private static byte[] tileBuffer;

  private static DataInputStream audioStream;


  private static int loadIndex;


  private static int[] keyMap;

  private static boolean keyRepeat;

  private static boolean hasPointer;

  private static boolean isRepainting;

  private static boolean isHidden;

  private static long lastFrameTime;

  private static boolean fontsLoaded;


  private static byte[][] spriteData;

  private static byte[][] spriteHeaders;

  private static byte[][] spritePalettes;

  private static Image[] spriteImages;

  private static byte[] spriteFlags;

  private static int spriteCount;

  private static boolean spritesReady;

  private static byte[] frameBuffer;



  private static boolean animating;

  private static byte[][] animFrames;

  private static short[][] animTimings;


  private static short[][] glyphOffsets;

  private static byte[][] fontInfo;

  private static byte[][] fontImagesData;

  private static short[][] charMaps;

  private static Font[] fonts;

  private static String fontChars;

  private static int currentFont;

  private static int currentColor;


  private static long pauseTime;

  private static long frameTime;



  private static long nextTick;


  private static int frameDelta;

  private static int fps;

  private static int[][] layoutTable;

  private static int[] layoutValues;

  private static int[] tileMap;

  private static int tileCount;

  private static String titleText;

  private static int playState;

  private static String messageText;

  private static int messageTimer;

  private static int messageX;

  private static int messageY;

  private static int messageWidth;


  private static short[] scoreDigits;

  private static char lastKeyChar;

  private static int keyCode;

  private static int keyPressed;

  private static int keyReleased;

  private static int keyHeld;

  private static int repeatCounter;

  private static int pointerX;

  private static int pointerY;

  private static int dragX;

  private static int dragY;

  private static Thread[] threads;

  private static Image[] backgrounds;



  private static int threadCount;

  private static volatile int runState;

  private static byte[][] cellData;

  private static int[] cellValues;

  private static final Stopwatch clock;

  private static int nodeCount;

  private static int selectedCell;

  private static int[] neighbours;

  private static int[] menuItems;

  private static int matchCount;

  private static int chainLength;

  private static int minDistance;

  private static int score;

  private static boolean gameOver;

  private static boolean levelComplete;


  private static TextScroller activeScroller;

  private static int level;

  private static int lives;

  private static boolean showHint;



  private static boolean soundRequested;

  private static int fadeLevel;

  private static int[] cellTimers;

  private static StringBuffer textBuffer;

  private static boolean textDirty;

  private static byte[] versionBytes;

  private static int[] softkeyLabels;

  private static int softkeyMode;

  private static Image offscreenImage;

  private static Graphics offscreenGraphics;

  private static Graphics bufferGraphics;

  private static byte[][] keyBindings;

  private static byte rowCompleted;

  private static byte menuCount;

  private static int menuScroll;

  private static int menuTop;

  private static String editText;

  private static boolean editing;

  private static int cursorPos;

  private static int cursorBlink;

  private static boolean shiftOn;

  private static boolean capsOn;

  private static int lastKeyTime;

  private static int charCycle;

  private static boolean charPending;

  private static int maxTextLength;

  private static byte[] highScoreData;

  private static int highScoreCount;

  private static byte[][] gridSnapshot;

  private static byte[] rowBuffer;

  private static byte[][] columnBuffer;

  private static byte[][][] levelLayouts;

  private static byte[][] boardRows;

  private static int boardX;

  private static int boardY;

  private static int boardWidth;

  private static int boardHeight;

  private static int cellSize;

  private static int cellHalf;

  private static int boardColumns;

  private static boolean boardReady;

  private static int fallSpeed;

  private static int fallTimer;

  private static int fallOffset;

  private static int dropX;

  private static int dropY;

  private static int dropColumn;

  private static int dropRow;

  private static int dropTimer;

  private static int spawnTimer;

  private static int spawnDelay;


  private static int comboTimer;

  private static int comboScore;

  private static int scoreDisplay;

  private static int scoreTarget;

  private static int scoreStep;

  private static boolean flashOn;

  private static int flashTimer;

  private static int flashCount;

  private static boolean shaking;

  private static int shakeTimer;

  private static int shakeX;

  private static int shakeY;

  private static int bombX;

  private static int bombY;

  private static int bombTimer;

  private static boolean zapperActive;

  private static int zapperX;

  private static int zapperTimer;

  private static boolean starActive;

  private static boolean starCollected;

  private static int starTimer;

  private static byte[] effectTypes;

  private static byte[] effectStates;

  private static int[] effectX;

  private static int[] effectY;

  private static int effectCount;

  private static int particleCount;

  private static int particleTimer;

  private static int rowsCleared;

  private static int blocksCleared;

  private static int levelTarget;

  private static int levelTime;

  private static boolean timeWarning;

  private static int warningTimer;

  private static boolean firstRun;

  private static int tutorialStep;

  private static byte[] tutorialFlags;

  private static int[] particleX;

  private static int[] particleY;

  private static int[] particleDx;

  private static int[] particleDy;

  private static int[] particleLife;

  private static byte[] particleColors;

  private static byte[] particleTypes;

  private static byte[] particleFrames;

  private static int[] popupX;

  private static int[] popupY;

  private static int[] popupValue;

  private static int[] popupTimer;

  private static byte[] popupColors;

  private static byte[] popupStyles;

  private static int popupCount;

  private static int nextPiece;

  private static int pieceRotation;

  private static byte pieceColor;

  private static int pieceX;

  private static int pieceY;

  private static int ghostY;

  private static int lockDelay;

  private static int moveDelay;

  private static boolean pieceLanded;

  private static boolean canHold;

  private static boolean holdUsed;

  private static int holdPiece;

  private static int linesTotal;

  private static int levelScore;

  private static int totalScore;

  private static int highScore;

  private static int scoreMultiplier;

  private static int[] rowFill;

  private static int[] columnHeights;

  private static int[] clearRows;

  private static int[] clearTimers;

  private static byte[] rowColors;

  private static byte[] rowFlags;

  private static boolean[] rowCleared;

  private static boolean[] columnLocked;

  private static int[] scoreTable;

  private static String[] highScoreNames;

  private static int[] sessionCount;

  private static boolean demoMode;

  private static boolean demoRunning;

  private static boolean cheatActive;

  private static boolean showFps;

  private static int cheatStep;

  private static Stopwatch currentNode;

  private static int nodeDepth;

  private static boolean menuOpen;

  private static boolean confirmOpen;

  private static boolean helpOpen;

  private static boolean aboutOpen;

  private static boolean vibrationOn;

  private static boolean exitRequested;

  private static boolean restartRequested;

  private static int transitionTimer;

  private static boolean[] softkeyPressed;


  private static int[] menuValues;

  private static int menuLength;

  private static int menuOffset;

  private static int menuVisible;

  private static byte dialogType;

  private static byte dialogResult;

  private static byte dialogOption;

  private static byte dialogDefault;

  private static int dialogX;

  private static int dialogY;

  private static int dialogWidth;

  private static boolean dialogOpen;

  private static byte textAlign;

  private static int textLineCount;

  private static StringBuffer numberBuffer;

  private static int maxDigits;

  private static int lineHeight;

  private static int lineSpacing;

  private static int pageLines;


  private static int scrollPos;

  private static int scrollMax;

  private static int scrollSpeed;

  private static int[] arrowX;

  private static int[] arrowY;

  private static int[] arrowTimer;

  private static byte[] arrowDir;

  private static byte[][] lineBreaks;

  private static int[] lineStarts;

  private static int[] lineEnds;

  private static byte[] lineFonts;

  private static byte[] lineColors;

  private static int[] lineWidths;

  private static boolean wrapDirty;

  private static boolean wrapDone;

  private static int wrapWidth;

  private static byte wrapFont;

  private static int wrapCount;

  private static int wrapIndex;

  private static boolean urlEnabled;

  private static String urlText;

  private static String urlTarget;

  private static boolean urlOpened;

  private static boolean purchaseDone;

  private static String purchaseText;

  private static int purchaseState;

  private static int purchaseTimer;

  static
  {
    // Builds the sine table by incremental rotation in 24-bit fixed point
    long sin = 0L;
    // cos starts at 1.0 in 24-bit fixed point (1 << 24).
    long cos = 16777216L;
    long damping = 1263L;
    long step = 205882L;
    for (int i = 0; i < 128; i++)
    {
      // The old cos must be kept, because cos is updated before sin is computed from it.
      long prevCos = cos;
      // Each step multiplies the (cos, sin) pair by a rotation whose entries are 1 - damping and
      // step, both scaled by 2^24.
      cos -= (damping * cos >> 24) + (step * sin >> 24);
      sin += (step * prevCos >> 24) - (damping * sin >> 24);
      // Index 0 stays 0. The values are shifted down by 8 to a 16-bit fixed point, where 65536
      // stands for 1.0.
      sineTable[i + 1] = (int) (sin >> 8);
    }
    loadProgress = new int[2];
    ioBuffer = new byte[16200];
    loadStarted = false;
    frameTable = new byte[32][];
    fontDefs = new byte[4][];
    fonts = new Font[4];
    // -1 matches no font index or color value.
    charSetFont = -1;
    cheatInput = -1;
    rgbBuffer = new int[16200];
    scrollers = new TextScroller[5];
    lineLengths = new short[20];
    threads = new Thread[4];
    runState = 0;
    screenStyles = new byte[155][9];
    optionValues = new int[155];
    clock = new Stopwatch(null);
    currentScreen = 0;
    pendingAction = -1;
    softkeyIds = new int[6];
    menuItems = new int[16];
    screenDeadline = Integer.MAX_VALUE;
    switchingScreen = false;
    fadeLevel = -128;
    backLinks = new int[155];
    textBuffer = new StringBuffer(1000);
    unlockedLevels = new byte[3];
    bestScores = new int[4];
    bufferGraphics = null;
    cellStates = new byte[4][5];
    gridSnapshot = new byte[4][4];
    platforms = new byte[20];
    rowScroll = new int[4];
    autoRepeat = true;
    canHold = true;
    extraFrames = new int[1];
    timer = new Stopwatch(clock);
    vibrationOn = true;
    softkeyPressed = new boolean[4];
    labelBuffer = new StringBuffer(10);
    maxDigits = 7;
    arrowX = new int[4];
    arrowY = new int[4];
    arrowTimer = new int[4];
    arrowDir = new byte[4];
    lineBreaks = new byte[4][63];
    lineStarts = new int[63];
    lineEnds = new int[63];
    lineFonts = new byte[63];
    lineColors = new byte[63];
    lineWidths = new int[63];
  }

  private static void applyRecordDefaults(String command)
  {
    if (command.equals("playla"))
    {
      languageIndex = -1;
      return;
    }
    if (command.equals("playgd"))
    {
      setRecordDefaults();
      return;
    }
    if (command.equals("playgf"))
    {
      setCareerDefaults();
    }
  }

  static void pushClip(long rect, int dx, int dy)
  {
    int height = (int) rect & 0xffff;
    int width = (int) (rect >> 16) & 0xffff;
    // The rect's stored position is absolute. Subtracting the accumulated offset makes it relative
    // to the current frame: with x 100 and offsetX 40, the translate is 60 plus dx.
    int y = ((int) (rect >> 32) & 0xffff) - offsetY;
    int x = ((int) (rect >> 48) & 0xffff) - offsetX;
    // The relative position is passed as pushClip's dx/dy, so offsetX/offsetY keep summing to the
    // absolute origin across nested pushes.
    pushClip(x + dx, y + dy, width, height, x, y);
  }

  static void popClip()
  {
    // Each frame holds six ints, so stepping back 2 skips the popped frame's width and height, and
    // the next four reads recover its dy, dx, y and x in reverse push order. The frame beneath
    // then supplies the restored size, so a pop needs at least one frame left below it.
    clipDepth -= 2;
    int dy = clipStack[--clipDepth];
    int dx = clipStack[--clipDepth];
    int translateY = clipStack[--clipDepth];
    int translateX = clipStack[--clipDepth];
    int height = screenHeight = clipStack[clipDepth - 1];
    int width = screenWidth = clipStack[clipDepth - 2];
    screenGraphics.translate(-translateX, -translateY);
    setClipRect(screenGraphics, 0, 0, width, height);
    offsetX -= dx;
    offsetY -= dy;
  }

  private static void fillClip(int color)
  {
    screenGraphics.setColor(color);
    // pushClip has already translated to the frame, so this fills exactly the current clip area.
    fillRectAt(screenGraphics, 0, 0, screenWidth, screenHeight);
  }

  private static int drawTextInClip(int font, String text, int anchor)
  {
    // A null text draws nothing and reports 0.
    if (text == null)
    {
      return 0;
    }
    int x = 0;
    int y = 0;
    // Positions are relative to the current clip.
    if ((anchor & Graphics.RIGHT) != 0)
    {
      x = screenWidth;
    }
    else if ((anchor & Graphics.HCENTER) != 0)
    {
      x = screenWidth >> 1;
    }
    if ((anchor & Graphics.BOTTOM) != 0)
    {
      y = screenHeight;
    }
    else if ((anchor & Graphics.VCENTER) != 0)
    {
      y = screenHeight >> 1;
    }
    else if ((anchor & Graphics.BASELINE) != 0)
    {
      byte fontType;
      // A baseline depends on the font kind. Type 0 uses the native font's baseline plus an
      // adjustment byte, type 1 is worked out from its info bytes, and any other type uses 0.
      if ((fontType = fontDefs[font][0]) == 0)
      {
        y = fonts[font].getBaselinePosition() + fontDefs[font][6];
      }
      else if (fontType == 1)
      {
        byte[] info = fontDefs[font];
        y = getSpriteHeight(info[7]) + info[3] + fontDefs[font][5];
      }
      else
      {
        y = 0;
      }
    }
    return drawString(font, text, x, y, anchor);
  }

  private static long packRect(int x, int y, int width, int height)
  {
    // x and y fill the top two 16-bit fields. Width and height are combined as ints, so width must
    // stay below 0x8000 and height within 0..0xffff, or sign bits spill into the x and y fields.
    return (long) x << 48 | (long) y << 32 | width << 16 | height;
  }

  private static int rectX(long rect)
  {
    // All four fields decode as unsigned 16-bit values, so a negative coordinate comes back 65536
    // higher. For example, -1 reads as 65535.
    return (int) (rect >> 48) & 0xffff;
  }

  private static int rectY(long rect)
  {
    return (int) (rect >> 32) & 0xffff;
  }

  static int rectWidth(long rect)
  {
    return (int) (rect >> 16) & 0xffff;
  }

  static int rectHeight(long rect)
  {
    return (int) rect & 0xffff;
  }

  private static void pushClip(int x, int y, int width, int height, int dx, int dy)
  {
    clipStack[clipDepth++] = x;
    clipStack[clipDepth++] = y;
    clipStack[clipDepth++] = dx;
    clipStack[clipDepth++] = dy;
    clipStack[clipDepth++] = width;
    screenWidth = width;
    clipStack[clipDepth++] = height;
    screenHeight = height;
    screenGraphics.translate(x, y);
    // clipRect intersects with the parent clip, so a child never draws outside it. After the
    // translate, the frame's origin is 0,0.
    screenGraphics.clipRect(0, 0, width, height);
    offsetX += dx;
    offsetY += dy;
  }

  private static void queueMusicStop(int unused)
  {
    queueCommand(5, 63, 0, 1000);
  }

  private static void queueSoundStop()
  {
    queueCommand(7, 63, 0, 0);
  }

  static boolean isMusicEnabled()
  {
    return channelEnabled[1];
  }

  private static void queueCommand(int type, int track, int value, int extra)
  {
    int command = packCommand(type, track, value, extra);
    // Once 16 commands are waiting, further commands are dropped without notice.
    if (queueLength < 16)
    {
      commandQueue[queueLength++] = command;
    }
  }

  // Command layout: type in bits 28-31, track in bits 22-27, value from bit 15, extra in the low bits
  private static int packCommand(int type, int track, int value, int extra)
  {
    return type << 28 | track << 22 | value << 15 | extra;
  }

  private static void clearEvents(int count, int type, int track)
  {
    for (int index = 0; index < count; index++)
    {
      // The type and track are taken out with an arithmetic shift, so only types below 8 can match
      // here. The types queued in this class are 2 to 7.
      if ((type == -1 || (commandQueue[index] & 0xf0000000) >> 28 == type)
          && (track == -1 || (commandQueue[index] & 0xfc00000) >> 22 == track))
      {
        // A matched entry is zeroed, not removed, so commandCount stays the same and the slot then
        // decodes as type 0, track 0.
        commandQueue[index] = 0;
      }
    }
  }

  private static void stopSounds()
  {
    for (int index = 0; index < 1; index++)
    {
      if (soundPlayers[0] != null && soundPlayers[0].isActive(true))
      {
        soundPlayers[0].halt();
      }
    }
    // Only channel 1's recorded track is reset. Channels 0 and 2 keep theirs.
    channelTrack[1] = -1;
  }

  private static void stopSoundSlot(int command)
  {
    int track = (command & 0xfc00000) >> 22;
    // A stop command's type is channel + 4, so type 5 stops channel 1 and type 6 stops channel 2.
    // Track 63, the largest 6-bit value, matches any track.
    int channel = ((command & 0xf0000000) >> 28) - 4;
    for (int index = 0; index < 1; index++)
    {
      if (soundPlayers[0] != null && soundPlayers[0].isActive(true) && soundPlayers[0].getTrack().channel == channel
          && (track == 63 || soundPlayers[0].getTrack().resourceIndex == track))
      {
        soundPlayers[0].halt();
      }
    }
    // Channel 0 never has its recorded track cleared here.
    if (channel != 0)
    {
      channelTrack[channel] = -1;
    }
  }

  private static void loadSoundTable()
  {
    if (!audioLoaded)
    {
      try
      {
        // A missing resource or a short read raises an exception, which is caught below.
        InputStream input = instance.getClass().getResourceAsStream("/audio");
        DataInputStream stream = new DataInputStream(input);
        stream.skipBytes(3);
        int trackCount = stream.readUnsignedByte();
        int position = 4;
        for (int index = 0; index < trackCount; index++)
        {
          position++;
          if (stream.readBoolean())
          {
            boolean loops = stream.readBoolean();
            int channel = stream.readUnsignedByte();
            int format = stream.readUnsignedByte();
            int volume = stream.readUnsignedByte();
            boolean preload = stream.readBoolean();
            byte sharedIndex = stream.readByte();
            // The six bytes are the loops, channel, format, volume, preload and shared-index
            // fields. The presence flag was counted just above.
            position += 6;
            int source = sharedIndex;
            if (sharedIndex == -1)
            {
              source = index;
            }
            // The offset points at the track's 4-byte length prefix, which readTrackData reads
            // before the data. A shared track takes its source's offset, so the source must have a
            // lower index and be built already.
            int offset = position;
            if (source != index)
            {
              offset = tracks[source].dataOffset;
            }
            tracks[index] = new TrackInfo(index, channel, format, volume, loops, preload, source, offset);
            // Only tracks with their own data carry a length-prefixed block
            if (sharedIndex == -1)
            {
              int length = stream.readInt();
              stream.skipBytes(length);
              position += length + 4;
            }
          }
        }
        stream.close();
        for (int index = 0; index < 1; index++)
        {
          soundPlayers[index] = new AudioPlayer();
        }
      }
      catch (Exception ex)
      {
      }
      // This is set even when reading throws, so a broken index is never retried and players may
      // stay null. Every player access checks for null.
      audioLoaded = true;
    }
  }

  private static byte[] readTrackData(TrackInfo track)
  {
    try
    {
      // The stream only moves forward. A negative skip moves nothing, so tracks must be read in
      // ascending offset order, which the increasing loadIndex in loadNextResource gives.
      dataInput.skipBytes(track.dataOffset - streamPosition);
      int length;
      byte[] data = new byte[length = dataInput.readInt()];
      dataInput.readFully(data, 0, length);
      // The new position is just past the 4-byte length and the data. It is left as is when
      // reading fails and null is returned.
      streamPosition = track.dataOffset + 4 + length;
      return data;
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  private static boolean sharesSource(int source, int index)
  {
    if (soundData[index] == null && tracks[index] != null && tracks[index].sourceIndex == source)
    {
      return true;
    }
    return false;
  }

  /**
   * Handles one track index per call and returns true once all 21 are done. At that point the
   * stream is closed, and later calls return true straight away.
   */
  private static boolean loadNextTrack()
  {
    if (loadIndex < 21)
    {
      boolean wanted = shouldLoad(loadIndex);
      boolean loadOwn = soundData[loadIndex] == null && wanted;
      boolean shared = false;
      for (int next = loadIndex + 1; next < 21; next++)
      {
        if (sharesSource(loadIndex, next))
        {
          shared = true;
          break;
        }
      }
      if (loadOwn || shared)
      {
        Object data;
        // The block is read from the stream only when this index wants its own copy, or when later
        // tracks share it and nothing is stored here yet. Otherwise data already in soundData is
        // reused, so a shared block is read once.
        if (!loadOwn && (!shared || soundData[loadIndex] != null))
        {
          data = soundData[loadIndex];
        }
        else
        {
          data = readTrackData(tracks[loadIndex]);
        }
        if (loadOwn)
        {
          soundData[loadIndex] = data;
        }
        // Later tracks whose sourceIndex is this one get the same array, whether or not loadMask
        // selects them.
        if (shared)
        {
          for (int next = loadIndex + 1; next < 21; next++)
          {
            if (sharesSource(loadIndex, next))
            {
              soundData[next] = data;
            }
          }
        }
      }
      // Counts only tracks that loadMask selects, so shared copies do not add to the count.
      if (wanted)
      {
        loadProgress[1]++;
      }
      loadIndex++;
    }
    if (loadIndex == 21)
    {
      if (dataInput != null)
      {
        try
        {
          dataInput.close();
        }
        catch (Exception ex)
        {
        }
        dataInput = null;
      }
      return true;
    }
    return false;
  }

  static void onDeviceAvailable(int channel)
  {
    // Only channels 1 and 2 are restarted. A channel with no recorded track, no track info or no
    // active player is left alone.
    if (channel != 1 && channel != 2)
    {
      return;
    }
    int trackId;
    if ((trackId = channelTrack[channel]) == -1)
    {
      return;
    }
    TrackInfo track;
    if ((track = tracks[trackId]) == null)
    {
      return;
    }
    PlayerBase player;
    if ((player = findSoundPlayer(trackId)) == null)
    {
      return;
    }
    int position = player.requestedVolume;
    // The position is taken before the stop is queued. Only looping tracks are queued again, with
    // that position as the command value, and a non-looping track just stops.
    queueCommand(channel + 4, 63, 0, 0);
    if (track.looping)
    {
      queueCommand(channel + 1, trackId, position, 0);
    }
  }

  private static boolean shouldLoad(int index)
  {
    // A track is loaded only if it exists and its resource bits overlap loadMask.
    if (tracks[index] != null && (lookupTable(7, index, 0) & loadMask) != 0)
    {
      return true;
    }
    return false;
  }

  private static PlayerBase findSoundPlayer(int trackId)
  {
    for (int index = 0; index < 1; index++)
    {
      PlayerBase player;
      // Only one player slot exists. A match must be active and playing this track id.
      if ((player = soundPlayers[0]) != null && player.getTrack() != null && player.getTrack().resourceIndex == trackId
          && player.isActive(true))
      {
        return player;
      }
    }
    return null;
  }
  // ---- strings and the text check, maths and packed vectors, resource loading

	private static final byte IMAGE_NONE = 0;
	private static final byte IMAGE_ANIM = 1;

	private static final byte CACHE_TEXT = 5;
	private static final byte CACHE_IMAGES = 6;

	private static final int DIR_UP = 1;
	private static final int DIR_RIGHT = 2;
	private static final int DIR_DOWN = 4;
	private static final int DIR_LEFT = 8;

	private static GameScreen canvas;
	private static byte[] resourceBuffer;
	private static Graphics screenGraphics;
	private static int screenHeight;
	private static int selectedIndex;
	private static int clipY2;
	private static int[] slotData = new int[72];
	private static int activeCount2;
	protected static final Object[] cacheObjects = new Object[21];
	private static TrackInfo[] sprites = new TrackInfo[21];
	private static PlayerBase[] soundPlayers = new PlayerBase[1];
	private static boolean[] channelEnabled = {false, true, false};
	private static boolean fontReady;
	private static int[] channelModes = {0, 1, 0};
	private static int[] savedChannelModes = {0, 1, 0};
	private static boolean[] channelPlaying = new boolean[3];
	private static final int[] stringOffsets = new int[239];
	private static String checkReport;
	private static int[] loadProgress;
	private static byte[] ioBuffer;
	private static DataInputStream dataInput;
	private static int loadMask;
	private static int cursorX;
	private static int streamPosition;
	private static int[] lastExtraIds;
	private static boolean stringsLoaded;
	private static boolean imagesLoaded;
	private static boolean audioDone;
	private static boolean loadStepsDone;
	private static long startTime;
	private static boolean loadStarted;
	private static boolean replanNeeded;
	private static byte[][] frameTable;
	private static Image[] images;
	private static byte[] imageTypes;
	private static byte[][] tileRows;
	private static int lastPressFrame;
	private static String currentLocale;
	private static Image backBuffer;
	private static int enabledBits;
	private static int loadArg;

	/**
	 * Switches a channel on or off; the actor playing on that channel is
	 * resumed or stopped accordingly.
	 */
	private static void setChannelEnabled(final boolean enabled, final int channel)
	{
	if (enabled != channelEnabled[channel])
		{
		channelEnabled[channel] = enabled;
		if (enabled)
			{
			if (savedChannelModes[channel] != 0)
				{
				channelModes[channel] = savedChannelModes[channel];
				}
			else
				{
				channelModes[channel] = 1;
				}
			if (channel != 0)
				{
				for (int index = 0; index < 1; index++)
					{
					if (soundPlayers[0] == null || soundPlayers[0].getTrack() == null ||
						soundPlayers[0].getTrack().channel != channel)
						continue;
					soundPlayers[0].resume();
					channelPlaying[channel] = true;
					}
				}
			}
		else
			{
			// The mode is kept in savedChannelModes so that re-enabling restores it; when none is kept,
			// mode 1 is used.
			savedChannelModes[channel] = channelModes[channel];
			channelModes[channel] = 0;
			if (channel == 0)
				{
				// Channel 0 has no actor to stop; disabling it queues an event instead.
				queueCommand(4, 63, 0, 0);
				}
			else
				{
				for (int index = 0; index < 1; index++)
					{
					if (soundPlayers[0] == null || soundPlayers[0].getTrack() == null ||
						soundPlayers[0].getTrack().channel != channel)
						continue;
					soundPlayers[0].suspend(false);
					channelPlaying[channel] = false;
					}
				}
			}
		}
	}

	private static String getString(final int id)
	{
	if (id < 0)
		{
		return null;
		}
	return strings[id];
	}

	private static String softkeyLabel(final int id)
	{
	return strings[id + 34];
	}

	/**
	 * Reads the index of the locale file and records where each string starts.
	 */
	private static void loadStringOffsets()
	{
	try {
		final DataInputStream stream =
			new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(currentLocale).toString()));
		stream.readUnsignedByte();
		stream.readUnsignedByte();
		stream.readUnsignedByte();
		final int entries = stream.readUnsignedShort();
		// Position after the three skipped bytes and the two-byte count. Each stringOffsets entry
		// holds the position of that entry's size field, e.g. 7 for the first entry, whose text
		// starts at 9. Every real position is at least 7, so a zero entry means the string is not
		// in the file.
		int offset = 5;
		for (int entry = 0; entry < entries; entry++)
			{
			final int id = stream.readUnsignedShort();
			offset += 2;
			stringOffsets[id] = offset;
			final int size = stream.readUnsignedShort();
			stream.skipBytes(size);
			offset += 2;
			offset += size;
			}
		stream.close();
		} catch (final Exception ignored) {}
	}

	/**
	 * Drops strings not needed for the current mask and counts the needed
	 * ones that still have to be read.
	 */
	private static int countMissingStrings()
	{
	int missing = 0;
	for (int id = 0; id < 239; id++)
		{
		// Besides counting, this frees every string the mask does not need.
		if ((lookupTable(CACHE_TEXT, id, 0) & loadMask) != 0)
			{
			if (strings[id] == null && stringOffsets[id] != 0)
				{
				missing++;
				}
			}
		else
			{
			strings[id] = null;
			}
		}
	return missing;
	}

	private static void openStringStream()
	{
	if (dataInput == null)
		{
		dataInput =
			new DataInputStream(instance.getClass().getResourceAsStream(new StringBuffer().append('/').append(currentLocale).toString()));
		streamPosition = 0;
		loadIndex = -1;
		advanceStringIndex();
		}
	}

	/**
	 * Reads at most one missing string; returns true once the whole file has
	 * been passed and the stream is closed.
	 */
	private static boolean loadNextString()
	{
	boolean loadedOne = false;
	while (loadIndex < 239 && !loadedOne)
		{
		try {
			// streamPosition is the stream position after the last entry handled, so this skips forward to
			// the size field; ids must appear in the file in ascending order for the skip to be
			// forward.
			dataInput.skipBytes(stringOffsets[loadIndex] - streamPosition);
			final int size = dataInput.readUnsignedShort();
			if (strings[loadIndex] == null)
				{
				// readUTF reads its own length prefix, so size covers that prefix plus the text
				// bytes.
				strings[loadIndex] = dataInput.readUTF();
				loadProgress[1]++;
				loadedOne = true;
				}
			else
				{
				dataInput.skipBytes(size);
				}
			// e.g. an entry at 7 with size 12 leaves the stream at 21.
			streamPosition = stringOffsets[loadIndex] + 2 + size;
			advanceStringIndex();
			} catch (final Exception ignored)
			{
			// A read error or a truncated file ends this pass; the strings not read stay missing.
			loadIndex = 239;
			}
		}
	// The stream is closed and cleared so that the next open starts from the top of the file.
	if (loadIndex == 239)
		{
		try {
			dataInput.close();
			} catch (final Exception ignored) {}
		dataInput = null;
		return true;
		}
	return false;
	}

	/**
	 * Toggles the text check: loads every string, tests each entry of
	 * "/$check" against its box and fonts and keeps a report of the failures.
	 */
	private static void toggleTextCheck()
	{
	if (checkReport != null)
		{
		checkReport = null;
		requestRender(true);
		}
	else {
		final int savedMask = loadMask;
		// A mask of -1 marks every string as needed so the check sees all texts; the saved mask is
		// restored afterwards and the reload drops the extra strings again.
		loadMask = -1;
		countMissingStrings();
		openStringStream();
		while (!loadNextString())
			{
			continue;
			}

		final StringBuffer report = new StringBuffer();
		try {
			final DataInputStream stream =
				new DataInputStream(instance.getClass().getResourceAsStream("/$check"));
			// Each record holds a text id (-1 ends the list), a maximum width and height, two font
			// indexes and a layout byte: 1 wraps, 2 is one line, and anything else is measured as
			// one piece.
			for (int textId = stream.readShort(); textId != -1; textId = stream.readShort())
				{
				final int maxWidth = stream.readUnsignedShort();
				final int maxHeight = stream.readUnsignedShort();
				final int primaryFont = stream.readUnsignedByte();
				final int secondaryFont = stream.readUnsignedByte();
				final byte layout;
				final boolean wrapped = (layout = stream.readByte()) == 1;
				final boolean singleLine = layout == 2;
				final String text;
				if ((text = getString(textId)) != null)
					{
					// Result codes: 0 fits, 1 too wide or too tall, 2 a glyph is missing in an
					// image font, 3 a line break falls inside a word.
					int result;
					if (fontDefs[primaryFont][0] == IMAGE_ANIM &&
							hasMissingGlyph(text, primaryFont))
						{
						result = 2;
						}
					else {
						if (fontDefs[secondaryFont][0] == IMAGE_ANIM &&
								hasMissingGlyph(text, secondaryFont))
							{
							result = 2;
							}
						else {
							final int fontHeight = getFontHeight(primaryFont);
							int measured;
							if (wrapped)
								{
								result = (breaksBetweenWords(text, maxWidth, secondaryFont,
											primaryFont)) ?
											((measured =
												layoutLines(maxWidth, maxHeight, text,
													secondaryFont, primaryFont)) > maxHeight) ?
												1 : 0 : 3;
							} else if (singleLine)
								{
								result = (breaksBetweenWords(text, maxWidth, secondaryFont,
											primaryFont)) ?
											(fontHeight > maxHeight) ? 1 : 0 : 3;
							} else {
								int height;
								if (fontDefs[primaryFont][0] == IMAGE_ANIM)
									{
									final byte[] fontData = fontDefs[primaryFont];
									height =
										getSpriteHeight(fontData[7]) -
										fontData[6];
									}
								else {
									height = fontHeight;
									}
								measured = textWidth(primaryFont, text);
								// A limit of zero means that dimension is not checked.
								result = (measured > maxWidth && maxWidth > 0) ||
										(height > maxHeight && maxHeight > 0) ?
									1 : 0;
								}
							}
						}
					if (result != 0)
						{
						if (report.length() != 0)
							{
							report.append(", ");
							}
						report.append(textId);
						report.append(':');
						report.append(result);
						}
					}
				}
			stream.close();
			System.gc();
			try {
				Thread.sleep(50L);
				} catch (final Exception ignored) {}
			} catch (final Exception ignored) {}
		loadMask = savedMask;
		countMissingStrings();
		openStringStream();
		while (!loadNextString())
			{
			continue;
			}

		checkReport = report.toString();
		}
	}

	/**
	 * Draws the text check report word-wrapped on red, or a green bar when
	 * nothing failed.
	 */
	private static void drawCheckReport(final Graphics graphics, final int width,
		final int height)
	{
	if (checkReport != null)
		{
		if (checkReport.length() > 0)
			{
			graphics.setColor(0xff0000);
			fillRectAt(graphics, 0, 0, width, height);
			graphics.setColor(0xffffff);
			final int length = checkReport.length();
			final Font font = graphics.getFont();
			int start = 0;
			int line = 0;
			final int lineHeight = font.getHeight();
			while (start < length)
				{
				int lineLength = length - start;
				int space;
				if ((space = checkReport.indexOf(' ', start)) >= 0)
					{
					int lineWidth = font.substringWidth(checkReport,
							start, space - start);
					while (lineWidth < width && space < length)
						{
						lineLength = space - start + 1;
						space = checkReport.indexOf(' ', space + 1);
						if (space < 0)
							{
							space = length;
							lineWidth = font.substringWidth(checkReport,
									start, space - start);
							if (lineWidth < width)
								{
								lineLength = length - start;
								}
							break;
							}
						lineWidth = font.substringWidth(checkReport,
								start, space - start);
						}
					}

				graphics.drawSubstring(checkReport, start, lineLength, 0,
					line * lineHeight, 0);
				start += lineLength;
				line++;
				}
			}
		else {
			graphics.setColor(0x00ff00);
			fillRectAt(graphics, 0, 0, width, height >> 1);
			}
		}
	}

	/**
	 * Moves the string cursor to the next string that is needed and present
	 * in the locale file.
	 */
	private static void advanceStringIndex()
	{
	loadIndex++;
	// Stops on the next id that is both needed and present in the file; 239 marks the end.
	while (loadIndex < 239 && ((lookupTable(CACHE_TEXT, loadIndex, 0) & loadMask) == 0 ||
			stringOffsets[loadIndex] == 0))
		{
		loadIndex++;
		}
	}

	/**
	 * Checks that every line break of the text falls after a space, hyphen,
	 * soft hyphen or bar.
	 */
	private static boolean breaksBetweenWords(final String text, final int maxWidth, final int secondFont,
		final int firstFont)
	{
	final int length = text.length();
	int position = 0;
	int breakPoint = -1;
	int lineLength;
	while (position < length &&
			(lineLength = lineBreakLength(breakPoint = pickLineFont(breakPoint, text, position, secondFont, firstFont), maxWidth, text, position)) !=
			0 &&
			(position += lineLength) < length)
		{
		final char last;
		// 173 is the soft hyphen; a break after any other character means a word was split.
		if ((last = text.charAt(position - 1)) != ' ' && last != '-' &&
				last != 173 && last != '|')
			{
			return false;
			}
		}
	return true;
	}

	/**
	 * Replaces backslash-u escapes written as text by the characters they stand for.
	 */
	private static String unescapeUnicode(final String text)
	{
	final StringBuffer result = new StringBuffer();
	if (text != null)
		{
		int escape = text.indexOf("\\u");
		// -2 means no escape has been seen, so the text is copied unchanged.
		int previous = -2;
		final int length = text.length();
		while (escape < length && escape >= 0)
			{
			if (escape > 0)
				{
				result.append(text.substring(previous >= 0 ? previous + 6 : 0,
							escape));
				}
			// Each escape is taken as exactly six characters: the backslash, 'u' and four hex
			// digits.
			result.append(String.valueOf((char)
						Integer.parseInt(
							text.substring(escape + 2, escape + 6)
								.trim(), 16)));
			previous = escape;
			escape = text.indexOf("\\u", escape + 1);
			}
		if (previous >= 0)
			{
			result.append(text.substring(previous + 6));
			}
		else if (previous == -2)
			{
			result.append(text);
			}
		}
	return result.toString();
	}

	private static int abs(final int value)
	{
	if (value < 0)
		{
		return -value;
		}
	return value;
	}

	static int max(final int first, final int second)
	{
	if (first > second)
		{
		return first;
		}
	return second;
	}

	static int min(final int first, final int second)
	{
	if (first < second)
		{
		return first;
		}
	return second;
	}

	static int clamp(final int value, final int low, final int high)
	{
	if (value < low)
		{
		return low;
		}
	if (value > high)
		{
		return high;
		}
	return value;
	}

	private static int cos(final int angle, final int scale)
	{
	// Adding 128, a quarter circle, turns sine into cosine.
	return sin(angle + 128, scale);
	}

	/**
	 * Table sine for a 512-step circle, scaled by the given value.
	 */
	private static int sin(final int angle, final int scale)
	{
	// Only the low nine bits count, so any int, negative too, maps onto 0..511. Each quarter of
	// 128 steps mirrors or negates the 129-entry table, e.g. 384 reads -sineTable[128].
	final int step = angle & 0x1ff;
	long value = 0;
	switch (step >> 7)
		{
		case 0:
			value = sineTable[step];
			break;
		case 1:
			value = sineTable[256 - step];
			break;
		case 2:
			value = -sineTable[step - 256];
			break;
		case 3:
			value = -sineTable[512 - step];
			break;
		}
	// The product is taken in a long so a large scale does not overflow before the 16-bit shift.
	return (int)(value * scale >> 16);
	}

	static int randomMod(final int bound)
	{
	// A zero bound throws ArithmeticException.
	return abs(Stopwatch.nextRandomInt()) % bound;
	}

	/**
	 * Replaces each placeholder {n} whose number matches by the given value.
	 */
	private static void insertParam(final StringBuffer text, final int number,
		final String value)
	{
	for (int index = 0; index < text.length(); index++)
		{
		if (text.charAt(index) == '{')
			{
			int parsed = 0;
			int end = index + 1;
			// The window covers three characters after '{', and the closing brace must fall inside
			// it, so "{12}" is replaced but "{123}" never is.
			while (end < index + 4 && end < text.length())
				{
				final int digit;
				if ((digit = text.charAt(end) - 48) >= 0 && digit < 10)
					{
					parsed = parsed * 10 + digit;
					end++;
					}
				else {
					// A digit value of 77 is the character '}', so only a closed placeholder is
					// replaced; "{}" counts as number 0.
					if (digit == 77 && parsed == number)
						{
						end++;
						text.delete(index, end);
						text.insert(index, value);
						// Moves past the inserted value so it is not scanned again; with the
						// loop's increment, index lands just after it.
						index += value.length() - 1;
						}
					break;
					}
				}
			}
		}
	}

	/**
	 * Returns the comma-separated field at the given position; the separator
	 * argument is not used, fields are always split at commas.
	 */
	private static String getToken(final String text, int index,
		final char separator)
	{
	final int length = text.length();
	int start = 0;
	while (start < length)
		{
		int end;
		// 44 is ','; the separator argument plays no part. getField("a,bc,d", 1) gives "bc".
		if ((end = text.indexOf(44, start)) == -1)
			{
			end = length;
			}
		if (index == 0)
			{
			return text.substring(start, end);
			}
		index--;
		start = end + 1;
		}
	return null;
	}

	private static int getDeltaX(final int direction)
	{
	// Opposite bits cancel: RIGHT together with LEFT gives 0.
	return ((direction & DIR_RIGHT) == 0 ? 0 : 1) + ((direction & DIR_LEFT) == 0 ? 0 : -1);
	}

	private static int getDeltaY(final int direction)
	{
	return ((direction & DIR_DOWN) == 0 ? 0 : 1) + ((direction & DIR_UP) == 0 ? 0 : -1);
	}

	/**
	 * Packs two ints into one long, the first in the high half.
	 */
	private static long packLong(final int high, final int low)
	{
	// Masking the low half keeps its sign from spreading into the high half: packPair(1, -1) gives
	// 0x00000001FFFFFFFF, not -1.
	return (long)high << 32 | low & 0xffffffffL;
	}

	private static long addPacked(final long first, final long second)
	{
	// Each half is added on its own and wraps within 32 bits; no carry passes from the low half to
	// the high half.
	return (long)((int)(first >> 32) + (int)(second >> 32)) << 32 |
			((int)first + (int)second) & 0xffffffffL;
	}

	private static long subtractPacked(final long first, final long second)
	{
	return (long)((int)(first >> 32) - (int)(second >> 32)) << 32 |
			((int)first - (int)second) & 0xffffffffL;
	}

	/**
	 * Angle of a packed vector on a 512-step circle.
	 */
	private static int getAngle(final long vector)
	{
	// The zero vector has no direction and returns 0.
	if (vector == 0)
		{
		return 0;
		}
	final int x = (int)(vector >> 32);
	final int y = (int)vector;
	final int absY = y < 0 ? -y : y;
	int angle;
	if (x >= 0)
		{
		angle = 64 - arcTangent(divFixed(x - absY, x + absY));
		}
	else {
		angle = 192 - arcTangent(divFixed(x + absY, absY - x));
		}
	if (y < 0)
		{
		// A negative y mirrors the angle across the x axis.
		angle = 512 - angle;
		}
	return angle;
	}

	private static int readResource(final String path)
	{
	int read = 0;
	try {
		final DataInputStream stream =
			new DataInputStream(instance.getClass().getResourceAsStream(path));
		read = stream.read(ioBuffer);
		stream.close();
		} catch (final Exception ignored) {}
	return read;
	}

	private static int readBytes(final DataInputStream stream, final byte[] target,
		final int offset, final int length)
		throws IOException
	{
	stream.readFully(target, offset, length);
	return length;
	}

	/**
	 * Advances loading of the resources needed for the given mask and extra
	 * image ids within the frame budget; returns true once everything is
	 * loaded and at least one second has passed since loading began.
	 */
	private static boolean prepareResources(final int mask, final int[] extraIds,
		final boolean unused1, final boolean unused2)
	{
	boolean busy = false;
	for (int index = 0; index < 1; index++)
		{
		if ((soundPlayers[0] == null ? 0 : 1) != 0 &&
				soundPlayers[0].isActive(true))
			{
			busy = true;
			break;
			}
		}
	if (busy)
		{
		loadProgress[0] = 1;
		loadProgress[1] = 0;
		return false;
		}
	final long now = Stopwatch.now();
	if (!loadStarted)
		{
		startTime = now;
		int pending = 0;
		final int bits;
		if ((bits = requestedLoadSteps & 0xffffff) != 0)
			{
			pendingLoadSteps |= bits;
			int setBits = 0;
			// The bit walks all 32 positions and ends when it is shifted out to zero. Since only
			// 24 bits are kept, at most 24 are counted; e.g. 0x000105 gives 3.
			for (int bit = 1; bit != 0; bit <<= 1)
				{
				if ((bits & bit) != 0)
					{
					setBits++;
					}
				}
			pending += setBits;
			}
		// loadStepsDone doubles as "event phase done": with nothing pending, that phase starts finished.
		if (!(loadStepsDone = pending == 0))
			{
			loadProgress[0] = pending;
			loadProgress[1] = 0;
			}
		loadStarted = true;
		return false;
		}
	// Loading resumes only while the mask and the extra ids match the last call; any change, or
	// replanNeeded, falls through to a fresh plan below.
	if (!replanNeeded && mask == loadMask)
		{
		boolean changed = false;
		if (extraIds != null && lastExtraIds != null)
			{
			if (extraIds.length != lastExtraIds.length)
				{
				changed = true;
				}
			else {
				for (int index = extraIds.length - 1; index >= 0; index--)
					{
					if (extraIds[index] != lastExtraIds[index])
						{
						changed = true;
						break;
						}
					}
				}
			}
		else {
			if (extraIds != null || lastExtraIds != null)
				{
				changed = true;
				}
			}
		if (!changed)
			{
			// All four phases are done; true is held back until one second has passed since
			// loading began.
			if (stringsLoaded && imagesLoaded && audioDone && loadStepsDone)
				{
				if ((now - startTime) < 1000)
					{
					return false;
					}
				loadStarted = false;
				return true;
				}
			// Steps run in the order images, audio, strings, events, one increment per pass, until
			// all are done or the frame-rate value's worth of time is used; at least one step
			// always runs.
			boolean working;
			do {
				if (!imagesLoaded)
					{
					imagesLoaded = loadImages();
					working = true;
					}
				else if (!audioDone)
					{
					if (dataInput == null)
						{
						dataInput =
							new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
						streamPosition = 0;
						loadIndex = 0;
						}
					audioDone = loadNextTrack();
					working = true;
					}
				else if (!stringsLoaded)
					{
					// The string phase opens its own stream only when dataInput is null, and it
					// shares dataInput, streamPosition and cursorX with the audio phase, so the audio phase
					// must be finished and must leave dataInput null before this runs.
					openStringStream();
					stringsLoaded = loadNextString();
					working = true;
					}
				else if (!loadStepsDone)
					{
					loadStepsDone =
						instance.runLoadStep();
					working = true;
					}
				else {
					working = false;
					}
				} while (working && Stopwatch.now() - now < frameRate);
			return false;
			}
		}
	replanNeeded = false;
	loadMask = mask;
	// The ids are copied so that a later change to the caller's array is seen as a change at the
	// next call.
	if (extraIds != null)
		{
		if (lastExtraIds == null || lastExtraIds.length != extraIds.length)
			{
			lastExtraIds = new int[extraIds.length];
			}
		System.arraycopy(extraIds, 0, lastExtraIds, 0, extraIds.length);
		}
	else {
		lastExtraIds = null;
		}
	// Progress counters restart only when no events are pending; otherwise they keep the counts
	// set in the first phase, and the totals below are added to them.
	if (loadStepsDone)
		{
		loadProgress[0] = 0;
		loadProgress[1] = 0;
		}
	int missingImages = 0;
	for (int index = 0; index < imageCount; index++)
		{
		imageTypes[index] = IMAGE_NONE;
		}
	// A frame is needed when its cache bits meet the mask or when its id is among the extra ids;
	// all of its images are then marked for loading.
	for (int frame = 0; frame < 32; frame++)
		{
		boolean needed;
		if ((frameTable[frame] != null ? 1 : 0) != 0)
			{
			if ((lookupTable(CACHE_IMAGES, frame, 0) & loadMask) == 0)
				{
				needed = false;
				if (lastExtraIds != null)
					{
					for (int index = lastExtraIds.length - 1; index >= 0; index--)
						{
						if (lastExtraIds[index] == frame)
							{
							needed = true;
							break;
							}
						}
					}
				}
			else {
				needed = true;
				}
			}
		else {
			needed = false;
			}
		if (!needed)
			{
			continue;
			}
		final int frameCount = getFrameCount(frame);
		for (int part = 0; part < frameCount; part++)
			{
			final int imageIndex = getImageIndex(frame, part);
			imageTypes[imageIndex] = IMAGE_ANIM;
			}
		}
	for (int index = 0; index < imageCount; index++)
		{
		if (imageTypes[index] == IMAGE_NONE)
			{
			images[index] = null;
			}
		else if (images[index] == null)
			{
			missingImages++;
			}
		}
	loadIndex = 0;
	groupUnread = true;
	imagesLoaded = (missingImages == 0);
	int pendingItems = 0;
	// Items that are not available are freed, and an actor whose track uses such an item has its
	// player closed and cleared.
	for (int item = 0; item < 21; item++)
		{
		final boolean available;
		if (available = shouldLoad(item))
			{
			pendingItems++;
			}
		if (!available)
			{
			soundData[item] = null;
			for (int index = 0; index < 1; index++)
				{
				if (soundPlayers[index] != null && soundPlayers[index].getTrack() != null &&
						soundPlayers[index].getTrack().resourceIndex == item)
					{
					soundPlayers[index].closePlayer();
					}
				}
			}
		}
	audioDone = (pendingItems == 0);
	final int missingStrings;
	stringsLoaded = ((missingStrings = countMissingStrings()) == 0);
	loadProgress[0] += missingImages + pendingItems + missingStrings;
	return false;
	}

	private static void drawPicture(final Graphics graphics, final int x,
		final int y, final int frame)
	{
	drawFrame(graphics, x, y, frame, 0);
	}

  // ---- frames, images and bitmap-font text
    private static int backColor;
    private static String[] texts = new String[239];
    private static final int[] textIds = new int[239];
    private static int soundId1;
    private static boolean exitAllowed;
    private static boolean showingOverlayMenu;
    private static byte[][] frameHeaders;
    private static byte[][] paletteData;
    private static int imageCount;
    private static boolean groupUnread;
    private static byte[] pixelBuffer;
    private static int imageWidth;
    private static int imageHeight;
    private static boolean pixelsBuffered;
    private static byte[][] glyphData;
    private static short[][] glyphIndexTable;
    private static int[] rgbBuffer;
    private static int menuIndex;
    private static int checkResult;

    private static void drawFrame(Graphics g, int id, int mX, int mY, int frm) {

        byte[] frame = frameTable[id];
        int x = frame[4] + mX;
        int y = frame[5] + mY;
        int w = frame[6] & 0xFF;
        int totalH = frame[7] & 0xFF;
        int anchor = frame[2];
        int modules = frame[9] & 0xFF;

        // frames drawn as plain shapes instead of images
        int type = frame[8] & 0xFF;
        // Positive types draw an outline or stripes instead of an image; a nonzero frm adds the
        // inner fill, and other types draw nothing.
        if (type > 0) {
            switch (type) {
                case 1: {
                    g.setColor(0xff7800);
                    drawRectAt(g, x, y + 1, w - 1, totalH - 1);
                    if (frm != 0) {
                        fillRectAt(g, x + 2, y + 3, w - 4, totalH - 4);
                    }
                    return;
                }
                case 2: {
                    g.setColor(0xff7800);
                    drawRectAt(g, x, y + 1, w - 1, totalH - 1);
                    if (frm != 0) {
                        fillRectAt(g, x + 2, y + 3, w - 4, totalH - 4);
                    }
                    return;
                }
                case 3: {
                    drawStripes(0xff7800, g, x, y, w, totalH, frm);
                    return;
                }
                case 4: {
                    drawStripes(0xff7800, g, x, y, w, totalH, frm);
                    return;
                }
            }
            return;
        }

        // check for animation speed
        int speed = frame[3] & 0xff;
        // Bit 7 scales the low seven bits by ten: 0x85 gives 50 ticks per module, 0x05 gives 5.
        speed = (speed & 0x80) != 0 ? (speed & 0x7f) * 10 : speed & 0x7f;
        // get the index of the image object to paint
        byte trans = 0;
        if (modules > 0) {
            // Modules are 4 bytes from offset 10: image frame, transform, x and y shift. With
            // speed 50 and 3 modules, frm 120 picks module 120 / 50 % 3 = 2 at offset 18.
            int moduleI = 10 + ((frm / speed % modules) << 2);
            trans = frame[moduleI + 1];
            x += frame[moduleI + 2];
            y += frame[moduleI + 3];
            frm = frame[moduleI] & 0xff;
        }
        // animated outfit, in one picture
        boolean animated = false;
        Image image = null;
        // check if frame is a common outfit or contains animation data
        if (frame.length <= 10 + (modules << 2) + 2 + 3) {
            image = getFrameImage(id, 0);
            // An image that failed to load is not drawn.
            if (image == null) {
                return;
            }
            int imgw = image.getWidth();
            int imgh = image.getHeight();
            // The image is a sheet of w x totalH cells only when it is larger than one cell in
            // both orientations, so a rotated cell of the same size still counts as a single
            // picture.
            animated = !(w == 0 || totalH == 0 || imgw <= w && imgh <= totalH || imgh <= w && imgw <= totalH);
        }
        // drawRegion below is anchored TOP|LEFT, so the frame's own anchor is applied by hand
        // first.
        if (animated) {
            if ((anchor & Graphics.RIGHT) > 0) {
                x -= w;
            } else if ((anchor & Graphics.HCENTER) > 0) {
                x -= w >> 1;
            }
            if ((anchor & Graphics.BOTTOM) > 0) {
                y -= totalH;
            } else if ((anchor & Graphics.VCENTER) > 0) {
                y -= totalH >> 1;
            }
            // max keeps at least one column when the image is narrower than a cell. With w 16,
            // totalH 16 and a 64x32 sheet there are 4 columns; frm 5 takes the cell at 16,16, and
            // rows past the sheet height wrap back to the top.
            int columns = max(w, image.getWidth()) / w;
            g.drawRegion(image,
                    frm % columns * w,
                    frm / columns * totalH % image.getHeight(),
                    w, totalH, trans, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        image = getFrameImage(id, frm);
        if (image == null) {
            return;
        }
        if (trans == 0) {
            g.drawImage(image, x, y, anchor);
        } else {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), trans, x, y, anchor);
        }

    }

    private static int getSpriteWidth(int id) {
        return frameTable[id][6] & 0xFF;
    }

    private static int getSpriteHeight(int id) {
        return frameTable[id][7] & 0xFF;
    }

    private static Image getFrameImage(int id, int frm) {
        int index = getImageIndex(id, frm);
        return images[index];
    }

    private static void loadOutfits() {
        // Any read error ends loading silently, leaving the remaining entries empty.
        try {
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));
            stream.skipBytes(3);
            imageCount = stream.readUnsignedShort();
            frameHeaders = new byte[imageCount][];
            imageTypes = new byte[imageCount];
            images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                byte[] header = new byte[6];
                // Only bytes 2–4 come from the file (format, then the group as two bytes); bytes
                // 0, 1 and 5 are filled per frame below.
                readBytes(stream, header, 2, 3);
                frameHeaders[i] = header;
            }
            int frameCount = stream.readUnsignedShort();
            for (int i = 0; i < frameCount; i++) {
                byte[] info = new byte[9];
                readBytes(stream, info, 0, 9);
                int moduleCount = stream.readByte() & 0xff;
                byte[] moduleData = new byte[moduleCount << 2];
                readBytes(stream, moduleData, 0, moduleCount << 2);
                int imageRefCount = stream.readUnsignedShort();
                byte[] imageRefs = new byte[imageRefCount << 1];
                readBytes(stream, imageRefs, 0, imageRefCount << 1);
                // layout: 9 info bytes, module count, modules, image count, image indices
                byte[] frame = new byte[10 + (moduleCount << 2) + 2 + (imageRefCount << 1)];
                frameTable[i] = frame;
                System.arraycopy(info, 0, frame, 0, 9);
                frame[9] = (byte) moduleCount;
                System.arraycopy(moduleData, 0, frame, 10, moduleCount << 2);
                frame[10 + (moduleCount << 2)] = (byte) (imageRefCount >> 8);
                frame[10 + (moduleCount << 2) + 1] = (byte) imageRefCount;
                System.arraycopy(imageRefs, 0, frame, 10 + (moduleCount << 2) + 2, imageRefCount << 1);
                int count = getFrameCount(i);
                // Every image the frame references takes its palette from info bytes 0–1 and its
                // shape type from info byte 8; an image shared by several frames keeps the values
                // of the last one.
                for (int k = 0; k < count; k++) {
                    int index = getImageIndex(i, k);
                    frameHeaders[index][0] = info[0];
                    frameHeaders[index][1] = info[1];
                    frameHeaders[index][5] = info[8];
                }
            }
            int paletteCount = stream.readUnsignedShort();
            paletteData = new byte[paletteCount][];
            for (int i = 0; i < paletteCount; i++) {
                // Each colour takes 3 bytes, so 16 colours need 48 bytes.
                int size = stream.readUnsignedShort() * 3;
                byte[] palette = new byte[size];
                readBytes(stream, palette, 0, size);
                paletteData[i] = palette;
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static boolean loadImages() {
        boolean loadedOne = false;
        // Decodes at most one image per call and passes over entries that need no decoding, so
        // loading can be spread over several calls; true only once every entry was visited.
        while (loadIndex < imageCount && !loadedOne) {
            loadedOne = loadNextImage();
        }
        if (loadIndex == imageCount) {
            try {
                dataInput.close();
            } catch (Exception ex) {
            }
            dataInput = null;
            return true;
        }
        return false;
    }

    private static boolean loadNextImage() {
        boolean loadedOne = false;
        try {
            if (dataInput == null) {
                dataInput = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                dataInput.skipBytes(5);
            }
            int group = getImageGroup(loadIndex);
            if (loadIndex != 0 && group != getImageGroup(loadIndex - 1)) {
                pixelsBuffered = false;
                // skip the pixel data of the previous group if it was never read
                if (groupUnread) {
                    imageWidth = dataInput.readUnsignedShort();
                    imageHeight = dataInput.readUnsignedShort();
                    int size = imageWidth * imageHeight;
                    dataInput.skipBytes(size);
                }
                groupUnread = true;
            }
            // True only while the block read for an earlier entry of this same group is still in
            // pixelBuffer; then no bytes are read and the stream stays at the next group.
            boolean buffered = isGroupBuffered(group, loadIndex);
            if (imageTypes[loadIndex] == IMAGE_ANIM && images[loadIndex] == null) {
                groupUnread = false;
                byte[] header = frameHeaders[loadIndex];
                int palette = (header[0] & 0xff) << 8 | header[1] & 0xff;
                int format = header[2] & 0xff;
                if (!buffered) {
                    imageWidth = dataInput.readUnsignedShort();
                    imageHeight = dataInput.readUnsignedShort();
                    pixelsBuffered = true;
                    // The pixels go into the shared data array, so it must hold at least
                    // imageWidth * imageHeight bytes.
                    pixelBuffer = ioBuffer;
                    readBytes(dataInput, pixelBuffer, 0, imageWidth * imageHeight);
                }
                byte[] colors = paletteData[palette];
                Image image = null;
                // Byte 5 carries the frame's shape type copied in loadOutfits; entries of shape
                // frames get no image and stay null.
                if ((header[5] & 0xff) <= 0) {
                    boolean rotated = decodeImage(rgbBuffer, pixelBuffer, imageWidth, imageHeight, colors, null, format);
                    // A rotated decode swaps the sides, e.g. a 20x8 block becomes an 8x20 image.
                    image = Image.createRGBImage(rgbBuffer, rotated ? imageHeight : imageWidth, rotated ? imageWidth : imageHeight, true);
                }
                loadProgress[1]++;
                images[loadIndex] = image;
                loadedOne = true;
            }
        } catch (Exception ex) {
        }
        // Advances even after an exception, so a failing entry is skipped rather than retried.
        loadIndex++;
        return loadedOne;
    }

    private static boolean isGroupBuffered(int group, int index) {
        // Walks back over earlier entries of the same group until one already has an image;
        // pixelsBuffered is cleared on each group change, so a buffer from another group never
        // counts.
        if (pixelsBuffered && index > 0 && group == getImageGroup(index - 1)) {
            if (images[index - 1] != null) {
                return true;
            }
            return isGroupBuffered(group, index - 1);
        }
        return false;
    }

    private static int getImageGroup(int index) {
        byte[] header = frameHeaders[index];
        return (header[3] & 0xff) << 8 | header[4] & 0xff;
    }

    /**
     * The image count is the big-endian short right after the modules.
     */
    private static int getFrameCount(int id) {
        byte[] frame = frameTable[id];
        int countPos = (10 + ((frame[9] & 0xFF) << 2));
        return ((frame[countPos] & 0xFF) << 8) | (frame[countPos + 1] & 0xFF);
    }

    private static int getImageIndex(int id, int frm) {
        byte[] frame = frameTable[id];
        int countPos = (10 + ((frame[9] & 0xFF) << 2));
        // The frame number wraps over the big-endian image count: with 3 references, frm 7 uses
        // the second one.
        frm = frm % (((frame[countPos] & 0xFF) << 8) | (frame[countPos + 1] & 0xFF));
        int refPos = countPos + 2 + (frm << 1);
        return ((frame[refPos] & 0xFF) << 8) | (frame[refPos + 1] & 0xFF);
    }

    // Font primitive methods
    private static int drawString(int id, String str, int x, int y, int anchor) {
        return drawTextSegment(id, screenGraphics, str, 0, str.length(), x, y, anchor);
    }

    private static int drawTextSegment(int id, Graphics g, Object text, int offset, int len, int x, int y, int anchor) {
        switch (fontDefs[id][0]) {
            // animation based font
            case 1: {

                if (len == 0) {
                    return 0;
                }
                byte[] fntInfo = fontDefs[id];
                boolean stringObject = text instanceof String;
                int cy = y + fntInfo[3];
                int glyphFrameId = fntInfo[7];
                int glyph;
                int accentFrameId = fntInfo[9];
                boolean drawAccents = fntInfo[8] != 0;
                int h = getLineHeight(id);
                int w = getSpriteWidth(glyphFrameId);
                int accentOffset = fntInfo[6];
                int spacing = 0;
                // just once for all chars
                if ((anchor & Graphics.RIGHT) > 0) {
                    x -= measureText(id, text, offset, len);
                } else if ((anchor & Graphics.HCENTER) > 0) {
                    x -= measureText(id, text, offset, len) >> 1;
                }
                if ((anchor & Graphics.BOTTOM) > 0) {
                    cy -= h;
                } else if ((anchor & Graphics.VCENTER) > 0) {
                    cy -= h >> 1;
                } else if ((anchor & Graphics.BASELINE) > 0) {
                    cy -= h - fntInfo[4];
                }
                int startX = x;
                // paint every char using the appropriate index from loaded animation
                for (int i = offset; i < (offset + len); i++) {
                    // The spacing of the previous char is applied before this one, so the last
                    // char's spacing is added only when it is a blank.
                    int charX = x + spacing;
                    char c = stringObject ? ((String) text).charAt(i) : ((char[]) text)[i];
                    // -2 marks a char the font lacks and is drawn as a red box; -1 draws nothing
                    // but still advances.
                    glyph = getGlyphIndex(id, c);
                    spacing = getCharSpacing(id, c);

                    if (glyph == -2) {
                        // missing char - paint a filled rect with the char width
                        g.setColor(0xFF0000);
                        fillRectAt(g, charX, cy, w, h);
                    } else if (glyph != -1) {
                        // no errors, we can paint the frame for this char
                        drawFrame(g, glyphFrameId, charX, cy, glyph);

                        if (drawAccents) {
                            // check if we have any accent
                            short[] accentRanges = glyphIndexTable[fontDefs[id][11]];
                            int block = findCharIndex(accentRanges, c);
                            // Glyph blocks are stored as first code, last code and data offset:
                            // with a block 65..90 at offset 10, 'C' reads glyph byte 12.
                            int accent = block >= 0 ? glyphData[fontDefs[id][11]][accentRanges[block * 3 + 2] + c - accentRanges[block * 3]] : -1;
                            // paint the accent shifted down by the font's accent offset
                            if (accent != -1) {
                                drawFrame(g, accentFrameId, charX, cy + accentOffset, accent);
                            }
                        }
                    }
                    x = charX + getGlyphWidth(id, c);
                    if (glyph == -1 && i == offset + len - 1) {
                        // this is the last char in the string and we have one space after
                        x += spacing;
                    }
                }
                return len == 0 ? 0 : x - startX;
            }
            // in-built font
            case 0: {

                if (len == 0) return 0;
                byte[] fntInfo = fontDefs[id];
                // Bytes 2–4 of the font info hold red, green and blue.
                g.setColor((fntInfo[2] & 0x00ff) << 16 | (fntInfo[3] & 0x00ff) << 8 | (fntInfo[4] & 0x00ff));
                Font f = fonts[id];
                g.setFont(f);

                // MIDP text drawing rejects VCENTER, so it is turned into TOP shifted up by half
                // the font height.
                if ((anchor & Graphics.VCENTER) != 0) {
                    anchor ^= Graphics.VCENTER;
                    anchor |= Graphics.TOP;
                    y -= getFontHeight(id) / 2;
                }
                y += fntInfo[6];
                boolean isString = text instanceof String;

                if (fntInfo[5] != 0) {
                    // use declared char spacing
                    int startX = x;
                    for (int i = offset; i < (offset + len); i++) {
                        char c1 = isString ? ((String) text).charAt(i) : ((char[]) text)[i];
                        g.drawChar(c1, x, y, anchor);
                        x += f.charWidth(c1) + fntInfo[5];
                    }
                    // The extra spacing after the last char is taken back: widths 5, 6, 5 with
                    // spacing 2 give 16 + 6 - 2 = 20.
                    return x - startX - fntInfo[5];
                } else if (isString) {
                    // use true char spacing
                    g.drawSubstring((String) text, offset, len, x, y, anchor);
                    return f.substringWidth((String) text, offset, len);
                }
                // use true char spacing
                g.drawChars((char[]) text, offset, len, x, y, anchor);
                return f.charsWidth((char[]) text, offset, len);

            }
            // text not processed as font was not loaded
            default:
                return 0;
        }
    }

    private static int charWidth(int id, char ch) {
        switch (fontDefs[id][0]) {
            // animation based font
            case 1:
                return getGlyphWidth(id, ch);
            // in-built font
            case 0:
                return fonts[id].charWidth(ch);

        }
        return 0;
    }

    private static int textWidth(int id, Object text) {
        if (text instanceof String) {
            return getTextWidthRange(id, text, 0, ((String) text).length());
        }
        return getTextWidthRange(id, text, 0, ((char[]) text).length);
    }

    private static int getTextWidthRange(int id, Object text, int offset, int len) {
        switch (fontDefs[id][0]) {
            // animation based font
            case 1: {
                return measureText(id, text, offset, len);
            }
            // in-built font
            case 0:
                if (len == 0) {
                    return 0;
                }
                boolean stringObject = text instanceof String;
                int currentIndex = offset;
                int currentLength = len;
                // skip leading {...} tags
                boolean skipChars = (stringObject ? ((String) text).charAt(currentIndex) : ((char[]) text)[currentIndex]) == '{';
                while (currentIndex < currentLength + offset && skipChars) {
                    currentIndex++;
                    skipChars = ((stringObject ? ((String) text).charAt(currentIndex) : ((char[]) text)[currentIndex]) != '}');
                    if (!skipChars && ++currentIndex < currentLength + offset) {
                        skipChars = (stringObject ? ((String) text).charAt(currentIndex) : ((char[]) text)[currentIndex]) == '{';
                    }
                }
                currentLength = currentLength + offset - currentIndex;
                if ((stringObject ? ((String) text).charAt(currentIndex + currentLength - 1) : ((char[]) text)[currentIndex + currentLength - 1]) == ' ') {
                    currentLength--;
                }

                Font f = fonts[id];
                byte[] fntInfo = fontDefs[id];
                // Extra spacing counts only between chars, hence currentLength - 1.
                int w = (text instanceof String ? f.substringWidth((String) text, currentIndex, currentLength) : f.charsWidth((char[]) text, currentIndex, currentLength))
                        + fntInfo[5] * (currentLength - 1); //add extra pixels

                return w;
            // text not processed as font was not loaded
            default:
                return 0;
        }
    }

    static int getFontHeight(int id) {
        switch (fontDefs[id][0]) {
            // in-built font
            case 0:
                return fonts[id].getHeight();
            // animation based font
            case 1:
                return getLineHeight(id);
        }
        return 0;
    }

    private static boolean hasMissingGlyph(String s, int id) {
        int glyph = 0;
        for (int i = 0; i < s.length(); i++) {
            char chr = s.charAt(i);
            // Tag braces, the bar and the soft hyphen are markup, not glyphs, so they never count
            // as missing.
            switch (chr) {
                // control chars - ignore
                case '{':
                case '}':
                case '|':
                case 173: //10101101 soft hyphen
                    break;
                default: {
                    glyph = getGlyphIndex(id, chr);
                    if (glyph == -2) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    private static int readGlyphTable(int id, byte[][] valueTables, short[][] rangeTables, int currentIndex) {
        short size = readShort(AppTHQplay.ioBuffer, currentIndex);
        currentIndex += 2;
        // With a size of 0 or less, rangeTables[id] and valueTables[id] are left as they were; the returned
        // position is past the size either way.
        if (size > 0) {
            // Slots 0–23 hold up to 8 blocks of first code, last code and data offset; slot 24
            // keeps the block count, 25 the first block's first code and 26 the last block's last
            // code.
            short[] ranges = new short[27];
            rangeTables[id] = ranges;
            valueTables[id] = new byte[size];
            int pos = 0;
            byte blocks = AppTHQplay.ioBuffer[currentIndex++];
            //set the blocks first start/last id's and id in valueTables array
            for (int block = 0; block < blocks; block++) {
                short firstCode = readShort(AppTHQplay.ioBuffer, currentIndex);
                currentIndex += 2;
                short lastCode = readShort(AppTHQplay.ioBuffer, currentIndex);
                currentIndex += 2;
                // A block 32..126 copies 95 glyph bytes.
                int count = lastCode - firstCode + 1;
                System.arraycopy(AppTHQplay.ioBuffer, currentIndex, valueTables[id], pos, count);
                currentIndex += count;
                ranges[block * 3] = firstCode;
                ranges[block * 3 + 1] = lastCode;
                ranges[block * 3 + 2] = (short) pos;
                pos += count;
            }
            ranges[24] = blocks;
            ranges[25] = ranges[0];
            ranges[26] = ranges[(blocks - 1) * 3 + 1];
        }
        return currentIndex;
    }
  // ---- fonts, keys, record stores, byte and fixed-point helpers

	private static int debugOverlayTime;
	private static int stateTimer;
	private static int stateCounter;
	private static boolean[] channelFlags = {false, true, false};
	private static String loadedText;
	private static DataInputStream input;
	private static int readPosition;
	private static int readLength;
	private static int readCount;
	private static byte[][] resourceData;
	private static byte[][] imageData;
	private static int frameTimer;
	private static byte[][] charFrames;
	private static short[][] advanceRanges;
	private static byte[][] fontDefs;
	private static byte[][] glyphWidths;
	private static short[][] widthRanges;
	private static String charSet;
	private static int charSetFont;
	private static int cheatInput;
	private static int lastPressTime;
	private static int lastReleaseTime;
	private static int[][] dbTables;
	private static int[] tableColumns;
	private static int[] checkMasks;
	private static int languageCount;
	private static int languageIndex;
	private static int selectionX;
	private static int levelIndex;
	private static int selectedRow;
	private static int difficulty;
	private static Image[] splashImages;
	private static int frameCount;
	private static int gameState;
	private static int pendingAction;
	private static boolean optionFlag;
	private static byte[] unlockedLevels;
	private static int[] bestScores;
	private static int points;
	private static byte[][] cellStates;
	private static byte introFlag;
	private static boolean zoneClearTime;
	private static boolean cheatsEnabled;
	private static boolean cheatUsed;
	private static boolean invulnerable;
	private static boolean frozen;
	private static boolean canContinue;
	private static int targetScore;
	private static byte battleMode;
	private static int stageCounter;
	private static boolean resumeRequested;

	/**
	 * Loads the font tables from the "/fnt" resource.
	 * Layout:
	 * - bytes 0-2: skipped
	 * - 1 byte: number of glyph table pairs
	 * - For each pair:
	 *   - 2 bytes: skipped
	 *   - two glyph tables (processed by readGlyphTable)
	 *   - for each of the languageCount sets: 1 byte record count, then 4-byte records
	 *     (2 bytes char, 1 byte advance, 1 byte glyph value); only the selected set is applied
	 * - 1 byte: number of font definitions
	 * - For each definition:
	 *   - 2 bytes: skipped
	 *   - 2 bytes: definition length, then the definition bytes
	 *   - a glyph table when the definition is a bitmap font with its own table
	 */
	private static void loadFonts() {
		readResource("/fnt");
		int pos = 3;

		// Read glyph table definitions
		int charsetCount = ioBuffer[pos++];
		advanceRanges = new short[charsetCount][];
		charFrames = new byte[charsetCount][];
		glyphIndexTable = new short[charsetCount][];
		glyphData = new byte[charsetCount][];

		// Process each glyph table pair
		for (int k = 0; k < charsetCount; k++) {
			// Skip reserved bytes
			int glyphTablePos = pos + 2;

			int accentTablePos = readGlyphTable(k, charFrames, advanceRanges, glyphTablePos);
			int setPos = readGlyphTable(k, glyphData, glyphIndexTable, accentTablePos);

			// Process the per-set override records
			for (int j = 0; j < languageCount; j++) {
				int recordCount = ioBuffer[setPos++];
				for (int p = 0; p < recordCount; p++) {
					// Only the set numbered languageIndex is applied. Any other set is skipped in
					// one step by recordCount*4 bytes, and the loop ends early. A count of 0 reads
					// nothing.
					if (j == languageIndex) {
						// Each record: 2 bytes (char) + 1 byte (advance) + 1 byte (glyph value) = 4 bytes
						char ch = (char) (ioBuffer[setPos] << 8 | ioBuffer[setPos + 1] & 0xFF);
						setPos += 2;
						byte glyph = ioBuffer[setPos];
						setPos++;
						byte accent = ioBuffer[setPos];
						setPos++;
						// Override the table entries for this character
						int index = findCharIndex(advanceRanges[k], ch);
						// Each range row is [first, last, start]; the entry for ch sits at start +
						// (ch - first). For the row [65, 90, 10], 'C' (67) maps to entry 12.
						charFrames[k][advanceRanges[k][index * 3 + 2] + ch - advanceRanges[k][index * 3]] = glyph;
						index = findCharIndex(glyphIndexTable[k], ch);
						glyphData[k][glyphIndexTable[k][index * 3 + 2] + ch - glyphIndexTable[k][index * 3]] = accent;
					}
					else {
						// Skip all records of this set
						setPos += recordCount << 2;
						break;
					}
				}
			}
			pos = setPos;
		}

		// Read font definitions
		int fontCount = ioBuffer[pos++];
		widthRanges = new short[fontCount][];
		glyphWidths = new byte[fontCount][];

		// Process each font definition
		for (int k = 0; k < fontCount; k++) {
			// Skip reserved bytes
			int defPos = pos + 2;

			// Read header size
			int headerSize = readShort(ioBuffer, defPos);
			defPos += 2;

			// Read header data
			fontDefs[k] = new byte[headerSize];
			System.arraycopy(ioBuffer, defPos, fontDefs[k], 0, headerSize);
			defPos += headerSize;

			// Read glyph table if this font has one
			if ( (fontDefs[k][0] == 1) && (fontDefs[k][10] == 1)) {
				pos = readGlyphTable(k, glyphWidths, widthRanges, defPos);
			}
			else {
				pos = defPos;
			}
		}

		// Initialize system fonts
		for (int k = 0; k < 4; k++) {
			if (fontDefs[k][0] == 0) {
				byte spec = fontDefs[k][1];
				// The bits follow the MIDP Font constants: 96 covers the face bits, 7 the style
				// bits, 24 the size bits. For example 0x49 gives face 64, style 1, size 8.
				fonts[k] = Font.getFont(spec & 96, spec & 7, spec & 24);
			}
		}
	}

	/**
	 * Finds the range that contains a character.
	 * @param ranges the range table [startChar, endChar, mapIndex, ...], range count at index 24
	 * @param ch character to find
	 * @return index of the range, or -1 if not found
	 */
	private static int findCharIndex(short[] ranges, char ch) {
		// Index 24 holds the range count, so with at most 8 ranges the triples stay within indices
		// 0 to 23. Indices 25 and 26 give the font's overall first and last character.
		for (int i = 0; i < ranges[24]; i++) {
			int row = i * 3;
			if ( (ch >= ranges[row]) && (ch <= ranges[row + 1])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Gets the advance width for a font character.
	 * @param id the font index
	 * @param ch the character
	 * @return width in pixels, or -1 if not found
	 */
	private static int getGlyphIndex(int id, char ch) {
		byte charset = fontDefs[id][11];
		short[] ranges = advanceRanges[charset];
		int index = findCharIndex(ranges, ch);
		if (index >= 0) {
			return charFrames[charset][ranges[index * 3 + 2] + ch - ranges[index * 3]];
		}
		return -1;
	}

	/**
	 * Gets the width of a character in a font.
	 * Characters outside the font's range have no width; others use the sprite width,
	 * adjusted by the font's own glyph table when it has one.
	 * @param id the font index
	 * @param ch the character
	 * @return width in pixels
	 */
	private static int getGlyphWidth(int id, char ch) {
		byte[] fntInfo = fontDefs[id];
		short[] ranges = advanceRanges[fntInfo[11]];
		short[] fontWidthRanges = widthRanges[id];

		// Check if character is in the font's range
		if ( (ch >= ranges[25]) && (ch <= ranges[26])) {
			if (fntInfo[10] != 0) {
				int index = findCharIndex(fontWidthRanges, ch);
				if (index >= 0) {
					return glyphWidths[id][fontWidthRanges[index * 3 + 2] + ch - fontWidthRanges[index * 3]] - fntInfo[1] + getSpriteWidth(fntInfo[7]);
				}
			}
			return getSpriteWidth(fntInfo[7]);
		}
		return 0;
	}

	/**
	 * Gets the spacing between characters in a font.
	 * @param id the font index
	 * @param ch the character
	 * @return spacing in pixels
	 */
	private static int getCharSpacing(int id, char ch) {
		byte[] fntInfo = fontDefs[id];
		short[] ranges = advanceRanges[fntInfo[11]];

		if ( (ch >= ranges[25]) && (ch <= ranges[26])) {
			return fntInfo[1] - getSpriteWidth(fntInfo[7]);
		}

		// A negative fntInfo[2] means no fixed spacing is set, and the sprite width is used instead.
		if (fntInfo[2] < 0) {
			return getSpriteWidth(fntInfo[7]);
		}
		else {
			return fontDefs[id][2];
		}
	}

	/**
	 * Measures the width of a text string for rendering.
	 * Handles embedded formatting:
	 * - '|' is skipped
	 * - '{' ... '}' blocks are skipped
	 * @param id the font index
	 * @param text text string or char array
	 * @param offset character offset in the text
	 * @param length number of characters to measure
	 * @return total width in pixels
	 */
	private static int measureText(int id, Object text, int offset, int length) {
		if (length == 0) {
			return 0;
		}

		int width = 0;
		String str = null;
		char[] chars = null;

		// Determine if we're working with a String or char array
		if (text instanceof String) {
			str = (String) text;
		}
		else {
			chars = (char[]) text;
		}

		int lastIndex = -1;

		// Process the text in reverse order
		for (int i = length - 1; i >= 0; i--) {
			char ch = str != null ? str.charAt(offset + i) : chars[offset + i];

			if (ch == '|') {
				continue;
			}

			// Handle formatting blocks - skip everything between { and }
			if (ch == '}') {
				char tagChar;
				do {
					i--;
					tagChar = str != null ? str.charAt(offset + i) : chars[offset + i];
				}
				while ( (tagChar != '{') && (i >= 0));
				// The do-while has already stepped onto the '{', and the loop's i-- moves past it.
				continue;
			}

			// Remember the last measured character
			if (lastIndex == -1) {
				lastIndex = i;
			}

			// Add character width
			width += getGlyphWidth(id, ch);

			// Add spacing for every character but the last one
			if (i < lastIndex) {
				width += getCharSpacing(id, ch);
			}
		}

		return width;
	}

	/**
	 * Gets the total line height for a font.
	 * Sums the font size and vertical offsets.
	 * @param id the font index
	 * @return line height in pixels
	 */
	private static int getLineHeight(int id) {
		byte[] fntInfo = fontDefs[id];
		return (getSpriteHeight(fntInfo[7]) + fntInfo[3] + fntInfo[4]);
	}

	/**
	 * Builds the character set of the next bitmap font.
	 * Steps to the next of the 4 fonts on each call; after the last one the
	 * character set is cleared and a render is requested.
	 * Fonts without bitmap data or images are skipped.
	 */
	private static void buildCharSet() {
		charSetFont++;

		// Reset after processing all 4 fonts
		if (charSetFont >= 4) {
			charSetFont = -1;
			charSet = null;
			requestRender(true);
			return;
		}

		// Verify this font is a bitmap font with its images
		final byte bitmapType = 1;
		if (fontDefs[charSetFont][0] != bitmapType
			|| getFrameImage(fontDefs[charSetFont][7], 0) == null
			|| getFrameImage(fontDefs[charSetFont][9], 0) == null) {
			buildCharSet(); // Recursively try next font
			return;
		}

		// Build character set from font data
		short[] ranges = advanceRanges[fontDefs[charSetFont][11]];
		StringBuffer sb = new StringBuffer();

		// Enumerate all valid characters in the font
		for (int i = 0; i < ranges[24]; i++) {
			for (int ch = ranges[i * 3]; ch <= ranges[i * 3 + 1]; ch++) {
				// Find character width; skip invalid characters
				int glyph = getGlyphIndex(charSetFont, (char) ch);
				// -1 is getGlyphIndex's not-found result. -2 is a stored table value that is also
				// excluded from the set.
				if ( (glyph == -1) || (glyph == -2)) {
					continue;
				}
				sb.append( (char) ch);
			}
		}

		charSet = sb.toString();
	}

	/**
	 * Retrieves the currently active input flag.
	 * Priority order: up > down > left > right > none
	 * @return the direction bit of the first held key (DIR_UP, DIR_DOWN, DIR_LEFT, DIR_RIGHT or 0)
	 */
	static int getHeldDirection() {
		// Check each direction in priority order
		if (isUpHeld(false)) {
			// The order sets the priority. Only the first direction found is reported, even when
			// several are active.
			return DIR_UP;
		}
		if (isDownHeld(false)) {
			return DIR_DOWN;
		}
		if (isLeftHeld(false)) {
			return DIR_LEFT;
		}
		if (isRightHeld(false)) {
			return DIR_RIGHT;
		}
		return 0; // No direction held
	}

	// ===== KEY STATE MANAGEMENT =====
	private static long keyPressBits; // Pressed keys with codes 0 to 63 (bitmask)
	private static long deferredKeyReleases; // Keys with codes 0 to 63 released before their press was processed
	private static long keyPressBitsNeg; // Pressed keys with codes -1 to -63 (bitmask)
	private static long keyReleaseBitsNeg; // Keys with codes -1 to -63 released before their press was processed
	private static long heldActions; // Currently pressed game keys (bitmask)
	private static long actionReleaseBits; // Deferred released keys (bitmask)

	/**
	 * Checks if a key is currently being pressed.
	 * Handles both positive (0-63) and negative (-1 to -63) key codes.
	 * @param key key code to check
	 * @return true if the key is currently pressed
	 */
	private static boolean isKeyPressed(int key) {
		if (key >= 0) {
			return (keyPressBits & (1l << key)) > 0;
		}
		else {
			return (keyPressBitsNeg & (1l << (-key))) > 0;
		}
	}

	/**
	 * Checks if a game key is currently held.
	 * @param action game action to check
	 * @return true if the game key is held
	 */
	private static boolean isKeyHeld(int action) {
		// action is a Canvas game action used as the bit number, with 8 for the keys accepted by
		// isFireKey.
		return (heldActions & (1l << action)) > 0;
	}

	/**
	 * Clears all pressed key state.
	 */
	private static void resetKeys() {
		keyPressBits = 0;
		keyPressBitsNeg = 0;
	}

	/**
	 * Returns the time of the last key press.
	 * The value is negated when it equals time and the last release came after it
	 * or it lies less than 800 ms back.
	 * @param time value to compare with the last press time
	 * @param action unused
	 * @return the last press time, possibly negated
	 */
	static int pollKeyPress(int time, int action) {
		int now = clock.getElapsed();
		int lastPress = lastPressTime;
		int lastRelease = lastReleaseTime;

		if (time == lastPress) {
			// lastPressTime is the last press time and lastReleaseTime the last release time. The result is
			// negated when the release came after the press or the press is under 800 ms old.
			if ( (lastPress < lastRelease) || ( (now - lastPress) < 800)) {
				return -lastPress;
			}
		}
		return lastPress;
	}

	/**
	 * Called when a key is pressed.
	 * Updates key state, handles the paused state and queued input,
	 * collects and runs the '#'-terminated cheat codes and forwards the key to the game.
	 * @param keyCode the key code
	 */
	static void onKeyPressed(int keyCode) {
		synchronized (lock) {
			// This is stored even for key code 0, before the early return, so the release logic in
			// onKeyReleased compares against the latest press.
			lastPressFrame = frameCount;
			if (keyCode == 0) // Ignore invalid key code
			{
				return;
			}

			// Update timing trackers
			lastPressTime = clock.getElapsed();

			// Update key state bitmasks
			if (keyCode >= 0 && keyCode <= 63) {
				keyPressBits |= (1l << keyCode);
				deferredKeyReleases &= ~ (1l << keyCode);
			}
			else if (keyCode < 0 && keyCode >= -63) {
				keyPressBitsNeg |= (1l << (-keyCode));
				keyReleaseBitsNeg &= ~ (1l << (-keyCode));
			}

			// Handle paused state and queued input
			boolean handled;
			// While paused every key is consumed; only -21 resumes, and resumeRequested records
			// that the resume came from a key.
			if (isPaused()) {
				if (keyCode == -21) {
					resume(false);
					resumeRequested = true;
				}
				handled = true;
			}
			else if (keyCode == -21) {
				handled = dispatchQueued(0) || dispatchQueued(5);
			}
			else if (keyCode == -22) {
				handled = dispatchQueued(1) || dispatchQueued(3);
			}
			else if (keyCode == 0) {
				handled = dispatchQueued(3);
			}
			else {
				handled = false;
			}
			if (handled) {
				return;
			}

			// Map the key to a game action
			int action = mapKeyToAction(keyCode);
			// getGameAction's FIRE (8) is dropped here, so bit 8 is set only for keys accepted by
			// isFireKey. Key code 0 also maps to 8 and is dropped unless isFireKey accepts it.
			if (action == Canvas.FIRE)
				action = 0;
			if (isFireKey(keyCode))
				action = Canvas.FIRE;
			if (action != 0) {
				heldActions |= (1l << action);
				actionReleaseBits &= ~ (1l << action);
			}

			// Cheat codes: '*' starts a code, digits are collected, '#' runs it
			if (keyCode == Canvas.KEY_STAR) {
				cheatInput = 0;
			}
			else if (keyCode == Canvas.KEY_POUND) {
				if (cheatsEnabled) {
					switch (cheatInput) {
						case 0x1111:
							if (currentScreen == 40) {
								setStatus(getString(23));
							}
							cheatUsed = true;
							break;
						case 0x1212:
							if (currentScreen == 127) {
								for (int i = 0; i < 3; i++) {
									unlockedLevels[i] = 1;
								}
							}
							cheatUsed = true;
							break;
						case 0x1234:
							if (currentScreen == 40) {
								roundScore += 1000;
							}
							cheatUsed = true;
							break;
						case 0x1313:
							if (currentScreen == 22) {
								for (int i = 0; i < 4; i++) {
									for (int j = 0; j < 5; j++) {
										cellStates[i][j] = 2;
									}
								}
								pendingAction = 74;
							}
							cheatUsed = true;
							break;
						case 0x1488:
							// Toggle invincibility
							invulnerable = !invulnerable;
							cheatUsed = true;
							break;
						case 0x3333:
							if (currentScreen == 22) {
								for (int j = 0; j < 5; j++) {
									cellStates[minigame][j] = 2;
								}
								rowCompleted = 1;
								pendingAction = 75;
							}
							cheatUsed = true;
							break;
						case 0x6464:
							points += 5000;
							cheatUsed = true;
							break;
						case 0x7777:
							if (currentScreen == 40) {
								frozen = !frozen;
							}
							cheatUsed = true;
							break;
						case 0x7913:
							cheatUsed = true;
							break;
						case 0x8426:
							if (currentScreen == 40 && challengeNumber != 0) {
								int selectedItem = lookupChallengeType();
								if ( (selectedItem == 2) || (selectedItem == 3) || (minigame == 1 && selectedItem > 3)) {
									levelWon = true;
								}
								roundScore = challengeTarget;
								setStatus(getString(24));
							}
							cheatUsed = true;
							break;
						default:
							break;
					}
					// What a code changed (points, score, cells, open levels) shows at once.
					onOptionChanged();
				}
				// These three codes are checked whether or not cheatsEnabled is set, and each is
				// three digits long, e.g. *878#.
				if (cheatInput == 0x878) {
					if (resourceBuffer == null) {
						resourceBuffer = new byte[2048];
					}
					else {
						resourceBuffer = null;
					}
					debugOverlayTime = clock.getElapsed();
					requestRender(true);
				}
				if (cheatInput == 0x787 && currentLocale != null) {
					toggleTextCheck();
				}
				if (cheatInput == 0x368) {
					buildCharSet();
				}
				cheatInput = -1;
			}
			else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
				// Digits are packed as hex nibbles, so typing *1234# leaves 0x1234 here. After '#'
				// the value is -1, and shifting -1 keeps every high bit set, so digits typed
				// without a leading '*' can never match a code. Only the last eight digits survive
				// the 32-bit shift.
				cheatInput = (cheatInput << 4) | (keyCode - Canvas.KEY_NUM0);
			}

			if (dispatchPending())
				return;

			// Dispatch the game action, stopping if one handles the key
			if (action != 0) {
				if (action == Canvas.FIRE && dispatchKey(5))
					return;
				if (action == 0 && dispatchKey(4))
					return;
				if (performAction(-action))
					return;
			}
			performAction(69);
		}
	}

	/**
	 * Called when a key is released.
	 * Updates the key state bitmasks.
	 * @param keyCode the key code
	 */
	static void onKeyReleased(int keyCode) {
		synchronized (lock) {
			// Handle no key
			if (keyCode == 0)
				return;

			// Update timing trackers
			lastReleaseTime = clock.getElapsed();

			// Press event was processed, clear the key state bit
			if (frameCount > lastPressFrame) {
				if (keyCode >= 0 && keyCode <= 63) {
					keyPressBits &= ~ (1l << keyCode);
				}
				else if (keyCode < 0 && keyCode >= -63) {
					keyPressBitsNeg &= ~ (1l << (-keyCode));
				}
			}
			// Press event not processed, defer clearing the key state bit to the next update loop
			else {
				if (keyCode >= 0 && keyCode <= 63) {
					deferredKeyReleases |= (1l << keyCode);
				}
				else if (keyCode < 0 && keyCode >= -63) {
					keyReleaseBitsNeg |= (1l << (-keyCode));
				}
			}

			// Map the key to a game action
			int action = mapKeyToAction(keyCode);
			if (action == Canvas.FIRE)
				action = 0;
			if (isFireKey(keyCode))
				action = Canvas.FIRE;
			if (action != 0) // Immediately clear game key states, otherwise defer clearing
			{
				// Same deferral as above for game keys: the bit moves to actionReleaseBits instead of
				// being cleared at once, so a tap shorter than one tick is still seen as held.
				if (frameCount > lastPressFrame) {
					heldActions &= ~ (1l << action);
				}
				else {
					actionReleaseBits |= (1l << action);
				}
			}
		}
	}

	/**
	 * Maps raw key codes to game actions.
	 * - 0 -> Canvas.FIRE
	 * - -21 and -22 -> 0
	 * - other codes -> the canvas' game action
	 * @param keyCode raw key code from device
	 * @return mapped game action
	 */
	private static int mapKeyToAction(int keyCode) {
		if (keyCode == 0) {
			return Canvas.FIRE;
		}
		else if (keyCode == -21) {
			return 0;
		}
		else if (keyCode == -22) {
			return 0;
		}
		else {
			return canvas.getGameAction(keyCode);
		}
	}

	// ===== RECORD STORE =====

	/**
	 * Loads serialized data from RMS.
	 * Missing or unreadable records are handed to applyRecordDefaults.
	 * @param key the record store name to load from
	 */
	private static void loadRecord(String key) {
		try {
			RecordStore recordStore = RecordStore.openRecordStore(key, false);
			if (recordStore == null) {
				applyRecordDefaults(key);
				return;
			}
			// Check for data
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				applyRecordDefaults(key);
				return;
			}

			// Deserialize data
			recordStore.getRecord(1, ioBuffer, 0);
			int offset = 0;
			if (key.equals("playla")) {
				languageIndex = ioBuffer[offset++];
			}
			else if (key.equals("playgd")) {
				// The byte order must match saveRecord: 1 flag, four 4-byte ints, 3 bytes, 1 mode
				// byte, 21 bytes in all.
				canContinue = readBoolean(ioBuffer, offset++);
				for (int i = 0; i < 4; i++, offset += 4) {
					bestScores[i] = readInt(ioBuffer, offset);
				}
				for (int i = 0; i < 3; i++) {
					unlockedLevels[i] = ioBuffer[offset++];
				}
				byte savedMode = ioBuffer[offset++];
				// The saved mode only takes effect when it differs. Going to 0 disables channel 1;
				// leaving 0 sets the direction before enabling it; one nonzero value to another
				// just marks the channel playing.
				if (channelModes[1] != savedMode) {
					int currentMode = channelModes[1];
					if ( (savedMode == 0) && (currentMode != 0)) {
						setChannelEnabled(false, 1);
						channelModes[1] = savedMode;
					}
					else if ( (savedMode != 0) && (currentMode == 0)) {
						savedChannelModes[1] = savedMode;
						setChannelEnabled(true, 1);
					}
					else {
						channelPlaying[1] = true;
						channelModes[1] = savedMode;
					}
				}
			}
			else if (key.equals("playgf")) {
				// Only read the saved game when one exists
				if (canContinue) {
					// Layout of 28 bytes: 1 flag, 4-byte gold, 4x5 cell bytes, then difficulty,
					// introFlag and moveDir, in the same order saveRecord writes them.
					cheatUsed = readBoolean(ioBuffer, offset++);
					points = readInt(ioBuffer, offset);
					offset += 4;
					for (int i = 0; i < 4; i++) {
						for (int j = 0; j < 5; j++) {
							cellStates[i][j] = ioBuffer[offset++];
						}
					}
					difficulty = ioBuffer[offset++];
					introFlag = ioBuffer[offset++];
					rowCompleted = ioBuffer[offset++];
				}
				else {
					// Restore state to defaults
					setCareerDefaults();
				}
			}
			recordStore.closeRecordStore();
		}
		catch (Exception e) {
			applyRecordDefaults(key);
		}
	}

	/**
	 * Saves game state to persistent storage (RMS).
	 * Serializes game variables into byte array for persistence.
	 * @param key the record store name to save to
	 */
	private static void saveRecord(String key) {
		try {

			// Serialize data
			int offset = 0;
			int saveLength = 0;
			if (key.equals("playla")) {
				ioBuffer[offset++] = (byte) languageIndex;
				saveLength = offset;
			}
			else if (key.equals("playgd")) {
				offset = writeBoolean(ioBuffer, offset, canContinue);
				for (int i = 0; i < 4; i++) {
					offset = writeInt(ioBuffer, offset, bestScores[i]);
				}
				for (int i = 0; i < 3; i++) {
					offset = writeByte(ioBuffer, offset, unlockedLevels[i]);
				}
				offset = writeByte(ioBuffer, offset, channelModes[1]);
				saveLength = offset;
			}
			else if (key.equals("playgf")) {
				// With canContinue false saveLength stays 0 and an empty record is stored.
				// loadRecord does not read its fields then, because canContinue is false and it
				// resets instead.
				if (canContinue) {
					offset = writeBoolean(ioBuffer, offset, cheatUsed);
					offset = writeInt(ioBuffer, offset, points);
					for (int i = 0; i < 4; i++) {
						for (int j = 0; j < 5; j++) {
							offset = writeByte(ioBuffer, offset, cellStates[i][j]);
						}
					}
					offset = writeByte(ioBuffer, offset, difficulty);
					offset = writeByte(ioBuffer, offset, introFlag);
					offset = writeByte(ioBuffer, offset, rowCompleted);
					saveLength = offset;
				}
			}

			// Store data into the record store
			RecordStore recordStore = RecordStore.openRecordStore(key, true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(ioBuffer, 0, saveLength);
			}
			else {
				recordStore.setRecord(1, ioBuffer, 0, saveLength);
			}
			recordStore.closeRecordStore();
		}
		catch (Exception e) {
			// Err writing
		}
	}

	// ===== HELPER METHODS =====

	/**
	 * Reads a boolean value (1 byte) from byte array.  0 = false, non-zero = true
	 * @param bytes byte array
	 * @param offset position in array
	 * @return boolean value
	 */
	private static boolean readBoolean(byte[] bytes, int offset) {
		return (bytes[offset] != 0) ? true : false;
	}

	/**
	 * Reads a 32-bit integer from byte array.
	 * Big-endian byte order: high byte first.
	 * @param data byte array
	 * @param offset position in array
	 * @return 32-bit integer value
	 */
	private static int readInt(byte[] data, int offset) {
		// The first byte is not masked, so the sign comes from it: FF FF FF FE gives -2.
		return data[offset] << 24 |
			(data[offset + 1] & 0xFF) << 16 |
			(data[offset + 2] & 0xFF) << 8 |
			data[offset + 3] & 0xFF;
	}

	/**
	 * Reads a 16-bit signed short from byte array.
	 * Big-endian byte order: high byte first.
	 * @param data byte array
	 * @param offset position in array
	 * @return 16-bit signed integer value
	 */
	private static short readShort(byte[] data, int offset) {
		// 0x01 0x2C gives 300. A high byte of 0x80 or more gives a negative result.
		return (short) (data[offset] << 8 | data[offset + 1] & 0xFF);
	}

	/**
	 * Writes a boolean value to byte array (1 byte).
	 * @param data target byte array
	 * @param offset position in array
	 * @param val boolean value to write
	 * @return new offset after writing
	 */
	private static int writeBoolean(byte[] data, int offset, boolean val) {
		data[offset++] = (byte) (val ? 1 : 0);
		return offset;
	}

	/**
	 * Writes an 8-bit byte to byte array.
	 * @param data target byte array
	 * @param offset position in array
	 * @param val byte value to write
	 * @return new offset after writing
	 */
	private static int writeByte(byte[] data, int offset, int val) {
		data[offset++] = (byte) val;
		return offset;
	}

	/**
	 * Writes a 32-bit integer to byte array in big-endian format.
	 * @param data target byte array
	 * @param offset position in array
	 * @param val integer value to write
	 * @return new offset after writing
	 */
	private static int writeInt(byte[] data, int offset, int val) {
		data[offset++] = (byte) (val >> 24);
		data[offset++] = (byte) (val >> 16);
		data[offset++] = (byte) (val >> 8);
		data[offset++] = (byte) val;
		return offset;
	}

	/**
	 * Lookup table access for 2D animation data.
	 * @param table table index
	 * @param row row index
	 * @param col column index within row
	 * @return table value
	 */
	private static int lookupTable(int table, int row, int col) {
		// Row-major layout with tableColumns[table] entries per row: width 3, row 2, col 1 reads
		// index 7.
		return dbTables[table][tableColumns[table] * row + col];
	}

	// Fixed-point math operations (12 fractional bits)

	/**
	 * Fixed-point multiplication.
	 * @param a first operand
	 * @param b second operand
	 * @return (a * b) >> 12
	 */
	private static int mulFixed(int a, int b) {
		// 4096 is 1.0. The long product avoids int overflow: 6144 (1.5) times 8192 (2.0) gives
		// 12288 (3.0).
		return (int) ( ( (long) a * b) >> 12);
	}

	/**
	 * Fixed-point division.
	 * @param a numerator
	 * @param b denominator
	 * @return (a << 12) / b
	 */
	private static int divFixed(int a, int b) {
		// A zero b throws ArithmeticException. 4096 divided by 8192 gives 2048 (0.5).
		return (int) ( ( (long) a << 12) / b);
	}

	/**
	 * Cubic polynomial of a fixed-point value.
	 * @param x fixed-point input
	 * @return polynomial value
	 */
	private static int arcTangent(int x) {
		// The result is a plain integer near 80x - 16x^3, with x = input / 4096; an input of 4096
		// gives 64. x * 327664 overflows an int once |x| passes about 6553.
		return -((65519 * (x * (x * x >> 12) >> 12) >> 12) - (x * 327664 >> 12)) >> 12;
	}

	// ===== RESOURCE MANAGEMENT =====

	/**
	 * Loads an image resource.
	 * @param path resource path
	 * @return loaded image or null on error
	 */
	private static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		}
		catch (Exception e) {
			// Callers must handle null, since any load failure is swallowed here.
			return null;
		}
	}

  // ---- image decoding, languages, drawing helpers, text layout, options
  private static int primaryMode;
  private static int drawCounter;
  /** Stack of clip rectangles. */
  private static int[] childCount = new int[72];
  /** Top of the clip rectangle stack. */
  private static int stackPointer;
  private static boolean buildingWorld;
  private static int pagingStart;
  private static int[] history;
  /** Per-font glyph data; the first byte of a font tells whether it uses kerning. */
  private static int menuCapacity;
  /** Number of available languages. */
  /** Index of the selected language. */
  /** Comma separated language codes. */
  private static String languageList;
  /** Saved clip rectangle. */
  private static int savedClipX;
  private static int savedClipY;
  private static int savedClipWidth;
  private static int savedClipHeight;
  private static final TextScroller[] scrollers;
  /** Character count of each wrapped line, -1 for unused entries. */
  private static short[] lineLengths;
  /** Alignment tag of the current line: 'l', 'c', 'i' or '\0'. */
  private static char lineAlignment;
  private static int maxLineWidth;
  private static int chosenLanguage;
  private static int stateB;
  private static int stateC;
  private static int stateD;
  private static int stateE;
  private static int stateF;
  private static int stateG;
  private static int stateH;
  private static int[] optionValues;
  private static int currentOption;
  private static int[] optionTextIds;
  private static int menuItemCount;

  /**
   * Converts palette indices to ARGB pixels, applying the rotation (low two bits)
   * and flips (bits 4 and 8) given in transform. Returns true if width and height swapped.
   */
  private static boolean decodeImage(int[] pixels, byte[] indices, int width, int height,
      byte[] palette, byte[] alphaTable, int transform) {
    int alphaCount = 0;
    if (alphaTable != null) {
      // The first four bytes of the alpha table are a big-endian count of palette entries that
      // have their own alpha; the alpha values themselves start at byte 8.
      alphaCount = (alphaTable[0] & 255) << 24 | (alphaTable[1] & 255) << 16
          | (alphaTable[2] & 255) << 8 | alphaTable[3] & 255;
    }
    // Rotations 1 and 3 turn the image a quarter turn, so the output is height wide and width
    // tall.
    boolean swapped = (transform & 3) == 1 || (transform & 3) == 3;
    int cols = swapped ? height : width;
    int rows = swapped ? width : height;
    byte source[] = indices;
    // With transform 0 the indices are read in place; any other value works on a copy, so the
    // caller's array is never modified.
    if (transform != 0) {
      byte rotated[] = new byte[width * height];
      switch (transform & 3) {
        // Source (x, y) lands at row rows - x - 1, column y of the cols-wide output.
        case 1:
          for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
              rotated[(rows - x - 1) * cols + y] = indices[y * width + x];

          break;

        case 2:
          for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
              rotated[(height - y - 1) * width + (width - x - 1)] = indices[y * width + x];

          break;

        // Source (x, y) lands at row x, column cols - y - 1.
        case 3:
          for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
              rotated[x * cols + (cols - y - 1)] = indices[y * width + x];

          break;

        default:
          // Rotation 0 with a flip still needs a copy so that the flips below do not write into
          // indices.
          System.arraycopy(indices, 0, rotated, 0, width * height);
          break;
      }
      // Flips run after the rotation, so they act on the rotated rows and cols, not on the source
      // width and height.
      if ((transform & 8) != 0) {
        int half = rows >> 1;
        for (int x = 0; x < cols; x++) {
          for (int y = 0; y < half; y++) {
            int top = y * cols + x;
            int bottom = (rows - y - 1) * cols + x;
            byte swap = rotated[top];
            rotated[top] = rotated[bottom];
            rotated[bottom] = swap;
          }

        }

      }
      if ((transform & 4) != 0) {
        int half = cols >> 1;
        for (int y = 0; y < rows; y++) {
          for (int x = 0; x < half; x++) {
            int left = y * cols + x;
            int right = y * cols + cols - x - 1;
            byte swap = rotated[left];
            rotated[left] = rotated[right];
            rotated[right] = swap;
          }

        }

      }
      source = rotated;
    }
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {
        int rowStart = y * cols;
        int index = source[rowStart + x] & 255;
        int alphaIndex = index + 8;
        int rgb = index * 3;
        // Entries past the alpha count are opaque, except index 0, which is fully transparent.
        int alpha = index < alphaCount ? (alphaTable[alphaIndex] & 255) << 24
            : index == 0 ? 0 : 0xff000000;
        // The palette holds three bytes per entry (red, green, blue), so pixels must have room for
        // width * height entries.
        pixels[rowStart + x] = alpha | (palette[rgb] & 255) << 16 | (palette[rgb + 1] & 255) << 8
            | palette[rgb + 2] & 255;
      }

    }

    return swapped;
  }

  private static void switchLanguage(int language) {
    boolean uninit = currentLocale == null;
    setLanguage(language);
    saveRecord("playla");

    // On the first call there is nothing loaded yet; later calls reload fonts and string offsets
    // and drop every cached string so that each is fetched again in the new language.
    if (!uninit) {
      loadFonts();
      loadStringOffsets();

      for (int i = 0; i < 239; i++) {
        strings[i] = null;
      }

      System.gc();
    }
  }

  private static String getLanguageName(int language) {
    // The code at this position in languageList is looked up in the fixed code list, and the name
    // at the same position is returned.
    return getToken("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano",
        indexOfToken("en,de,es,fr,it", getToken(languageList, language, ',')), ',');
  }

  private static int indexOfToken(String items, String match) {
    int count = countItems(items);
    for (int i = 0; i < count; i++) {
      if (getToken(items, i, ',').equals(match))
        return i;
    }

    return -1;
  }

  private static int countItems(String selection) {
    int count = 0;
    int idx = -1;

    do {
      idx = selection.indexOf(",", idx + 1);
      // A comma at position 0 is not counted, so ",a" yields 1; an empty string also yields 1.
      if (idx == 0)
        continue;
      count++;
    } while (idx != -1);

    return count;
  }

  private static void selectSystemLocale() {
    String locale = readSystemLocale();

    if (locale != null) {
      for (int i = 0; i < languageCount; i++) {
        String lang = getToken(languageList, i, ',');

        if (lang.equals(locale)) {
          setLanguage(i);
          return;
        }
      }
    }
    // -1 means no language matched the system locale.
    languageIndex = -1;
  }

  private static String readSystemLocale() {
    String locale = null;

    try {
      locale = System.getProperty("microedition.locale");
    } catch (Exception e) {}

    if (locale != null && !locale.equals("")) {
      int index = locale.indexOf('-');
      if (index == -1) {
        index = locale.indexOf('_');
      }

      // Only the language part is kept, so "de-AT" or "de_AT" both become "de".
      if (index != -1) {
        locale = locale.substring(0, index);
      }

      if (!locale.equals("") && "en,de,es,fr,it".indexOf(locale) != -1) {
        if (locale.equals("ml"))
          locale = "en";

        return locale;
      }
    }

    return null;
  }

  private static void setLanguage(int language) {
    // Indices wrap around: -1 selects the last language and languageCount selects the first.
    if (language < 0)
      language = languageCount - 1;
    if (language >= languageCount)
      language = 0;

    languageIndex = language;
    currentLocale = getToken(languageList, languageIndex, ',');
  }

  private static void saveClip(Graphics g) {
    savedClipX = g.getClipX();
    savedClipY = g.getClipY();
    savedClipWidth = g.getClipWidth();
    savedClipHeight = g.getClipHeight();
  }

  private static void restoreClip(Graphics g) {
    setClipRect(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  private static void setClipRect(Graphics g, int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
  }

  private static void drawLineAt(Graphics g, int x1, int y1, int x2, int y2) {
    g.drawLine(x1, y1, x2, y2);
  }

  private static void drawRectAt(Graphics g, int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }

  private static void fillRectAt(Graphics g, int x, int y, int w, int h) {
    g.fillRect(x, y, w, h);
  }

  private static void fillCircleAt(Graphics g, int x, int y, int w, int h) {
    g.fillArc(x, y, w, h, 0, 360);
  }

  private static void fillCircleAt(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle) {
    g.fillArc(x, y, w, h, startAngle, arcAngle);
  }

  /** Blends two RGB colors; amount runs from 0 (from) to 256 (to). */
  private static int blendColor(int from, int to, int amount) {
    // Red and blue are blended together in one masked word, and green separately; alpha is
    // dropped. For example, blending 0x000000 to 0xFF00FF with amount 128 gives 0x7F007F.
    return (from & 0xff00ff) + (((to & 0xff00ff) - (from & 0xff00ff)) * amount >> 8) & 0xff00ff
        | (from & 0xff00) + (((to & 0xff00) - (from & 0xff00)) * amount >> 8) & 0xff00;
  }

  private static TextScroller currentScroller() {
    int info;
    // The low byte of the item info must be 1 for a scroller item; bits 8 to 15 give its slot in
    // scrollers.
    if (((info = lookupTable(0, currentScreen, 2)) & 0xff) != 1) {
      return null;
    }
    return scrollers[info >> 8 & 0xff];
  }

  private static void registerScroller(TextScroller scroller, int slot, long time, int value,
      int unused1, int unused2) {
    scroller.init(time, value, 0, 11);
    scrollers[slot] = scroller;
  }

  /**
   * Wraps the text into at most 20 lines, storing the line lengths in lineLengths.
   * Returns the total height, or maxHeight + 1 if the text needs more lines.
   */
  private static int layoutLines(int maxWidth, int maxHeight, String s, int headerFont, int bodyFont) {
    int height = 0;
    int pos = 0;
    int line = 0;
    int font = -1;
    int length = s.length();
    // Layout stops at 20 lines or once height reaches maxHeight, so the returned height can exceed
    // maxHeight by part of one line.
    while (line < 20 && pos < length && height < maxHeight) {
      int rowHeight = getFontHeight(font = pickLineFont(font, s, pos, headerFont, bodyFont));
      lineLengths[line] = (short) lineBreakLength(font, maxWidth, s, pos);
      height += rowHeight;
      pos += lineLengths[line];
      line++;
    }
    // Filling all 20 entries is treated as overflow even if the text ended exactly there.
    if (line >= 20) {
      return maxHeight + 1;
    }
    for (; line < 20; line++) {
      lineLengths[line] = -1;
    }
    return height;
  }

  /** Returns how many characters from start fit on one line of the given width. */
  static int lineBreakLength(int font, int maxWidth, String s, int start) {
    int length;
    if ((length = s.length()) >= 1 && start < length) {
      int breakPos = -1;
      boolean lineEnd = false;
      int pos = start;
      int kerning = 0;
      scanAlignment(s, start - 2);
      // Lines tagged 'i' start indented by one 17-pixel step.
      int width = 'i' == lineAlignment ? 17 : 0;
      while (!lineEnd && width < maxWidth && pos < length) {
        char ch;
        if ((ch = s.charAt(pos)) == '{') {
          pos++;
          for (; ch != '}' && pos < length; pos++) {
            if ((ch = s.charAt(pos)) == 't') {
              // A "{t}" tag advances to the next 17-pixel tab stop; for example, width 20 becomes
              // 34. Other tags take no width.
              width = (width / 17 + 1) * 17;
            }
          }
          continue;
        }
        int previous = width + kerning;
        // The spacing of each character is added only when the next one is measured, so the last
        // character's spacing is never counted.
        kerning = fontDefs[font][0] == 1 ? getCharSpacing(font, ch) : 0;
        width = previous + charWidth(font, ch);
        if (ch != ' ' && ch != '\t') {
          // A hyphen allows a break after it only when it follows a visible character.
          if (pos > 0 && ch == '-' && width < maxWidth) {
            char before;
            if ((before = s.charAt(pos - 1)) != ' ' && before != '}') {
              breakPos = pos;
              if (width > maxLineWidth) {
                maxLineWidth = width;
              }
            }
            pos++;
            continue;
          }
          if (ch == '\u00ad' && width < maxWidth) {
            breakPos = pos;
            if (width > maxLineWidth) {
              maxLineWidth = width;
            }
            pos++;
            // A soft hyphen takes no width unless the line breaks at it.
            width -= charWidth(font, ch) + kerning;
            continue;
          }
          if (ch == '|') {
            lineEnd = true;
            pos++;
            continue;
          }
          // A character is taken only while the line still fits; otherwise the loop stops with pos
          // on it.
          if (0 < width && width < maxWidth) {
            pos++;
          }
          continue;
        }
        if (pos < length - 1) {
          char next;
          // A space before a digit is a break point only when no digit precedes it, which keeps
          // groups such as "1 000" together.
          if ((next = s.charAt(pos + 1)) >= '0' && next <= '9') {
            char before;
            if (pos > 0 && ((before = s.charAt(pos - 1)) < '0' || before > '9')) {
              breakPos = pos;
              if (width > maxLineWidth) {
                maxLineWidth = width;
              }
            }
          } else if (next != ':' && next != '?' && next != '!') {
            breakPos = pos;
            if (width > maxLineWidth) {
              maxLineWidth = width;
            }
          }
        } else {
          breakPos = pos;
          if (width > maxLineWidth) {
            maxLineWidth = width;
          }
        }
        pos++;
      }
      trailing: {
        if (!lineEnd && pos < length) {
          char ch;
          // Trailing blanks are consumed into this line so the next line does not start with them.
          if ((ch = s.charAt(pos)) == ' ' || ch == '\t') {
            while (true) {
              if (ch != ' ' && ch != '\t' || pos >= length) {
                break trailing;
              }
              pos++;
              if (pos < length) {
                ch = s.charAt(pos);
              }
            }
          }
          // If the scan stopped inside a word, the line is cut back to just after the last break
          // point; without one, the word is split where it overflowed.
          if (breakPos > -1) {
            pos = breakPos + 1;
          }
        }
      }
      if (width < maxWidth && width > maxLineWidth) {
        maxLineWidth = width;
      }
      return pos - start;
    }
    return 0;
  }

  static void drawText(Graphics g, int x, int y, String s, int start, short[] lengths,
      int visibleLength, int firstLine, int lineCount, int headerFont, int bodyFont, int anchor,
      boolean stripSoftHyphens) {
    int pos = start;
    int font = -1;
    for (int line = 0; line < lineCount; line++) {
      short lineLength = lengths[firstLine + line];
      scanAlignment(s, pos + lineLength - 2);
      font = pickLineFont(font, s, pos, headerFont, bodyFont);
      // The available width comes from the top clip rectangle, which takes six stack entries; with
      // an empty stack the full 176 x 205 area is used.
      drawTextLine(g, font, s, pos, lineLength, visibleLength, 0, y, anchor, stripSoftHyphens,
          rectWidth(clipDepth < 6 ? packRect(0, 0, 176, 205)
              : packRect(clipStack[clipDepth - 6], clipStack[clipDepth - 5],
                  clipStack[clipDepth - 2], clipStack[clipDepth - 1])));
      y += getFontHeight(font);
      pos += lineLength;
    }
  }

  /** Picks the header font for lines starting with "{h}", else keeps or resets the font. */
  static int pickLineFont(int font, String s, int pos, int headerFont, int bodyFont) {
    int length = s.length();
    // On the first line the scan walks back to the start of the current paragraph ('|' or the
    // start of the string) to check for a leading "{h}".
    if (font < 0) {
      if (length - pos > 2) {
        char next = s.charAt(pos + 1);
        char afterNext = s.charAt(pos + 2);
        for (int k = pos; k >= 0; k--) {
          char ch;
          if ((ch = s.charAt(k)) == '{' && next == 'h' && afterNext == '}'
              && (k == 0 || s.charAt(k - 1) == '|')) {
            return headerFont;
          }
          if (ch == '|') {
            return bodyFont;
          }
          afterNext = next;
          next = ch;
        }
      }
      return bodyFont;
    }
    // A line that continues a wrapped paragraph keeps the font of the previous line.
    if (pos > 0 && s.charAt(pos - 1) != '|') {
      return font;
    }
    if (length - pos > 2 && s.charAt(pos) == '{' && s.charAt(pos + 1) == 'h' && s.charAt(pos + 2) == '}') {
      return headerFont;
    }
    return bodyFont;
  }

  /** Finds the tag "{c}" for the given character within [from, to), or -1. */
  static int findTag(String s, char tag, int from, int to) {
    // Only tags that end before to are found.
    for (int brace = s.indexOf('{', from); brace >= from && brace < to - 2; brace = s.indexOf('{', brace + 3)) {
      if (s.charAt(brace + 1) == tag && s.charAt(brace + 2) == '}') {
        return brace;
      }
    }
    return -1;
  }

  static boolean hasSoftHyphen(String s) {
    if (s.indexOf('\u00ad') >= 0) {
      return true;
    }
    return false;
  }

  private static void drawTextLine(Graphics g, int font, String s, int start, int length,
      int visibleLength, int x, int y, int anchor, boolean stripSoftHyphens, int availWidth) {
    int fullLength = length;
    if (visibleLength >= 0) {
      length = visibleLength;
    }
    char ch;
    // Trailing blanks and the '|' line separator are not drawn.
    for (; length > 0 && ((ch = s.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {}
    if (stripSoftHyphens) {
      StringBuffer buffer = new StringBuffer();
      for (int k = 0; k < length; k++) {
        char c;
        if ((c = s.charAt(start + k)) == '\u00ad') {
          // Soft hyphens are dropped, except that one at the end of the line is shown as '-'.
          if (k == length - 1) {
            buffer.append('-');
          }
        } else {
          buffer.append(c);
        }
      }
      s = buffer.toString();
      start = 0;
      fullLength = length = s.length();
    }
    int end = start + length;
    int rightTag;
    // Text up to and including "{r}" is drawn here; the remainder is drawn right-aligned by the
    // recursive call below.
    if ((rightTag = findTag(s, 'r', start, end)) >= start) {
      end = rightTag + 3;
    }
    if (lineAlignment != '\0') {
      if (lineAlignment == 'c') {
        // 'c' centers; every other tag forces LEFT.
        anchor = (anchor | Graphics.HCENTER) & ~(Graphics.LEFT | Graphics.RIGHT);
      } else {
        anchor = (anchor | Graphics.LEFT) & ~(Graphics.HCENTER | Graphics.RIGHT);
        if (lineAlignment == 'i') {
          int tagIndex = s.indexOf("{i}", start);
          // The indent is skipped when the line itself carries an "{i}" tag that does not directly
          // follow another tag.
          boolean tagInside = start < tagIndex && tagIndex < start + length
              && s.charAt(tagIndex - 1) != '}';
          if (!tagInside) {
            x += 17;
          }
        }
      }
    }
    if ((anchor & Graphics.HCENTER) != 0) {
      // Centering is computed here as (availWidth - text width) / 2, and the text is then drawn
      // left-anchored.
      x += availWidth - getTextWidthRange(font, s, start, fullLength) >> 1;
      anchor = anchor & ~Graphics.HCENTER | Graphics.LEFT;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x += availWidth;
    }
    int segmentStart = start;
    for (int brace = s.indexOf('{', segmentStart); brace >= 0 && brace < end; brace = s.indexOf('{', segmentStart)) {
      x += drawTextSegment(font, g, s, segmentStart, brace - segmentStart, x, y, anchor);
      if ((segmentStart = s.indexOf('}', segmentStart)) < 0 || segmentStart >= end) {
        segmentStart = end;
        break;
      }
      if (s.charAt(segmentStart - 1) == 't') {
        // "{t}" moves the pen to the next 17-pixel tab stop.
        x = (x / 17 + 1) * 17;
      }
      segmentStart++;
    }
    drawTextSegment(font, g, s, segmentStart, end - segmentStart, x, y, anchor);
    if (end < start + length) {
      // the part after "{r}" is drawn right-aligned
      drawTextLine(g, font, s, end, length + start - end, -1, 0, y, Graphics.TOP | Graphics.RIGHT, stripSoftHyphens, availWidth);
    }
  }

  /** Sets lineAlignment from the last alignment tag before pos on the current line. */
  private static void scanAlignment(String s, int pos) {
    for (int k = pos; k >= 0; k--) {
      char ch;
      // Reaching '|' means the line started without an alignment tag.
      if ((ch = s.charAt(k)) == '|') {
        lineAlignment = '\0';
        return;
      }
      char tag;
      if (ch == '}' && k > 1 && s.charAt(k - 2) == '{'
          && ((tag = s.charAt(k - 1)) == 'l' || tag == 'c' || tag == 'i')) {
        lineAlignment = tag;
        return;
      }
    }
    lineAlignment = '\0';
  }

  private static TextScroller createScroller() {
    return new TextScroller(0);
  }

  private static int getOptionValue() {
    // These option ids keep their values in dedicated fields; all others are stored in
    // optionValues.
    switch (currentScreen) {
      case 17:
        return chosenLanguage;
      case 21:
        return playerCountIndex;
      case 22:
        return minigame;
      case 29:
        return roundsChoice;
      case 30:
        return partyLevel;
      case 127:
        return difficulty;
      case 133:
        return partyFormat;
      case 142:
        return modeIndex;
      default:
        return optionValues[currentScreen];
    }
  }

  private static void setOptionValue(int value) {
    int previous = getOptionValue();
    switch (currentScreen) {
      case 17:
        chosenLanguage = value;
        break;
      case 21:
        playerCountIndex = value;
        break;
      case 22:
        minigame = value;
        break;
      case 29:
        roundsChoice = value;
        break;
      case 30:
        partyLevel = value;
        break;
      case 127:
        difficulty = value;
        break;
      case 133:
        partyFormat = value;
        break;
      case 142:
        modeIndex = value;
        break;
      default:
        optionValues[currentScreen] = value;
        // Only values held in optionValues are written to the settings store.
        saveSettings(false);
        break;
    }
    // Listeners are notified only when the value actually changes.
    if (value != previous) {
      onOptionChanged();
    }
  }

  private static int getOptionCount() {
    switch (currentScreen) {
      case 17:
        return languageCount;
      case 21:
        return 5;
      case 22:
        return 4;
      case 29:
        return 5;
      case 30:
        return 3;
      case 127:
        return 3;
      case 133:
        return 2;
      case 142:
        return 3;
      default:
        return menuItemCount;
    }
  }

  private static int itemFlags(int item) {
    if (menuItemKind(item) == 33) {
      return 0x10000000 | channelModes[1];
    }
    return 0;
  }

  private static String getOptionLabel(int index) {
    switch (currentScreen) {
      case 17:
        {
          String[] names = new String[languageCount];
          for (int k = 0; k < languageCount; k++) {
            names[k] = getLanguageName(k);
          }
          return names[index];
        }
      case 21:
        return String.valueOf(index + 2);
      case 22:
        return getString(index + 142);
      case 29:
        return String.valueOf(index + 2);
      case 30:
        return getString(index + 139);
      case 127:
        // Entries for which isOptionEnabled is false all show text 132.
        return getString(isOptionEnabled(index) ? index + 154 : 132);
      case 133:
        return getString(index + 146);
      case 142:
        return getString(index + 121);
      default:
        return getItemText(menuItems[index]);
    }
  }
  // ---- the worker threads and the MIDlet's life cycle
  /**
   * MIDlet entry point whose run() serves several worker threads; each thread finds its job from its
   * slot in threads, slot 1 running the frame loop and slot 3 the loader.
   */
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
            case 1:
                do
                {
                    if(isNotCurrentThread(1))
                        break;
                    long start = Stopwatch.now();
                    // The event queue and player state are handled under lock; the lock is
                    // released before render and the frame wait.
                    synchronized(lock)
                    {
                        frameCount++;
                        if(queueLength != 0)
                        {
                            // Event word: type in bits 28-31, track in bits 22-27, volume in bits 15-21, parameter in bits 0-14
                            for(int pos = queueLength - 1; pos >= 0; pos--)
                            {
                                int trackId;
                                // Track field 63 is passed on as -1, the same value type 7 events
                                // pass for both filters.
                                if((trackId = (commandQueue[pos] & 0xfc00000) >> 22) == 63)
                                    trackId = -1;
                                // First pass, newest entry first: each stop-all (7), channel stop
                                // (5) or play (2) entry is passed to clearEvents with its own
                                // index.
                                switch((commandQueue[pos] & 0xf0000000) >> 28)
                                {
                                default:
                                    break;

                                case 7:
                                    clearEvents(pos, -1, -1);
                                    break;

                                case 5:
                                    clearEvents(pos, 2, -1);
                                    clearEvents(pos, 5, trackId);
                                    break;

                                case 2:
                                    clearEvents(pos, 2, trackId);
                                    break;
                                }
                            }

                            // queued is a snapshot, so events queued during this pass (see queueEvent
                            // below) wait until the next frame.
                            int queued = queueLength;
                            int pos = 0;
                            do
                            {
                                if(pos >= queued)
                                    break;
                                switch((commandQueue[pos] & 0xf0000000) >> 28)
                                {
                                default:
                                    break;

                                case 7:
                                    stopSounds();
                                    // A zero word marks a handled slot for the compaction pass, so
                                    // an event whose packed value is 0 cannot be kept in the
                                    // queue.
                                    commandQueue[pos] = 0;
                                    break;

                                case 5:
                                    stopSoundSlot(commandQueue[pos]);
                                    commandQueue[pos] = 0;
                                    break;

                                case 2:
                                {
                                    int command = commandQueue[pos];
                                    int trackId = (command & 0xfc00000) >> 22;
                                    int vol = (command & 0x3f8000) >> 15;
                                    int latency = command & 0x7fff;
                                    int type = (command & 0xf0000000) >> 28;
                                    // Channel index is type minus one; for a type 2 event it is 1.
                                    int channel = type - 1;
                                    boolean consumed;
                                    // consumed true means the event is consumed and cleared; false
                                    // leaves it queued to be retried next frame.
                                    label0:
                                    {
                                        if(tracks[trackId] == null)
                                        {
                                            consumed = true;
                                            break label0;
                                        }
                                        label1:
                                        {
                                            if(type != 1)
                                            {
                                                // A track not on channel 1 or 2 but already sounding
                                                // on the player only gets its volume updated and is
                                                // recorded on the channel.
                                                if(trackId != channelTrack[1] && trackId != channelTrack[2])
                                                {
                                                    for(int slot = 0; slot < 1; slot++)
                                                    {
                                                        if(soundPlayers[0] != null && soundPlayers[0].isActive(true) && soundPlayers[0].getTrack().resourceIndex == trackId)
                                                        {
                                                            findSoundPlayer(trackId).setPendingVolume(vol);
                                                            channelTrack[channel] = trackId;
                                                            consumed = true;
                                                            break label0;
                                                        }
                                                    }
                                                    break label1;
                                                }
                                                // While paused a volume change for a track already
                                                // on a channel stays queued.
                                                if(!paused)
                                                {
                                                    PlayerBase player;
                                                    if((player = findSoundPlayer(trackId)) != null)
                                                    {
                                                        player.setPendingVolume(vol);
                                                        consumed = true;
                                                    } else
                                                    {
                                                        consumed = false;
                                                    }
                                                } else
                                                {
                                                    consumed = false;
                                                }
                                                break label0;
                                            }
                                            if(paused)
                                            {
                                                consumed = true;
                                                break label0;
                                            }
                                        }
                                        // Starting playback needs the game unpaused and the
                                        // channel enabled in both channelEnabled and channelModes; with the tables
                                        // as set only channel 1 qualifies.
                                        if(!paused && channelEnabled[channel] && channelModes[channel] != 0)
                                        {
                                            // A channel whose track still plays and is longer
                                            // keeps it, and the new play event is dropped.
                                            PlayerBase playing;
                                            if(channel != 0 && channelTrack[channel] != -1 && (playing = findSoundPlayer(channelTrack[channel])) != null && playing.getPriority() > tracks[trackId].priority)
                                            {
                                                consumed = true;
                                                break label0;
                                            }
                                            PlayerBase target = null;
                                            for(int slot = 0; slot < 1; slot++)
                                            {
                                                PlayerBase player;
                                                // An idle player already holding this track plays it
                                                // directly; an idle player holding another track is
                                                // kept in target to be reloaded.
                                                if((player = soundPlayers[0]) != null && !player.isActive(true))
                                                {
                                                    if(player.getTrack() == tracks[trackId])
                                                    {
                                                        if(player.play(latency, vol))
                                                        {
                                                            if(channel != 0)
                                                                channelTrack[channel] = trackId;
                                                            consumed = true;
                                                        } else
                                                        {
                                                            consumed = false;
                                                        }
                                                        break label0;
                                                    }
                                                    target = player;
                                                }
                                            }

                                            if(target == null)
                                            {
                                                // Look for an active player that may be taken over for this track
                                                TrackInfo track = tracks[trackId];
                                                int newLength = track.priority;
                                                int newMode = track.channel;
                                                int takeOver = -1;
                                                int bestLength = Integer.MAX_VALUE;
                                                for(int slot = 0; slot < 1; slot++)
                                                {
                                                    if(soundPlayers[0] != null && soundPlayers[0].isActive(true))
                                                    {
                                                        int activeLength = soundPlayers[0].getPriority();
                                                        int activeMode = soundPlayers[0].getTrack().channel;
                                                        // An active player is taken over when its track is
                                                        // no longer than the new one; a nonzero-channel track
                                                        // yields to a channel 0 track only when strictly
                                                        // shorter. Example: active channel 1 priority 5 against
                                                        // new channel 0 priority 5 is kept.
                                                        if(activeMode == 0 && activeLength <= newLength && activeLength <= bestLength || activeMode != 0 && newMode == 0 && activeLength < newLength && activeLength < bestLength || activeMode != 0 && newMode != 0 && activeLength <= newLength && activeLength < bestLength)
                                                            takeOver = 0;
                                                    }
                                                }

                                                if(takeOver != -1)
                                                {
                                                    boolean looping = soundPlayers[0].getTrack().looping;
                                                    int oldTrackId = soundPlayers[0].getTrack().resourceIndex;
                                                    int oldMode = soundPlayers[0].getTrack().channel;
                                                    int oldVol = soundPlayers[0].requestedVolume;
                                                    // The displaced track is stopped with a type channel+4
                                                    // event.
                                                    stopSoundSlot(packCommand(oldMode + 4, oldTrackId, 0, 0));
                                                    // A displaced looping track of another channel is
                                                    // queued to restart with its requested value, unless
                                                    // the queue already holds a stop-all, a stop for it,
                                                    // or a play for it.
                                                    if(looping && oldMode != newMode)
                                                    {
                                                        boolean restart = true;
                                                        for(int other = 0; other < queueLength; other++)
                                                        {
                                                            int otherType = (commandQueue[other] & 0xf0000000) >> 28;
                                                            int otherTrackId = (commandQueue[other] & 0xfc00000) >> 22;
                                                            if(otherType == 7 || otherType == oldMode + 4 && (otherTrackId == 63 || otherTrackId == oldTrackId) || otherType == oldMode + 1 && otherTrackId == oldTrackId)
                                                            {
                                                                restart = false;
                                                                break;
                                                            }
                                                        }

                                                        if(restart)
                                                            queueCommand(oldMode + 1, oldTrackId, oldVol, 0);
                                                    }
                                                    target = soundPlayers[0];
                                                }
                                            }
                                            if(target != null)
                                            {
                                                target.setTrack(tracks[trackId]);
                                                if(target.play(latency, vol))
                                                {
                                                    if(channel != 0)
                                                        channelTrack[channel] = trackId;
                                                    consumed = true;
                                                } else
                                                {
                                                    consumed = false;
                                                }
                                            } else
                                            {
                                                consumed = false;
                                            }
                                        } else
                                        {
                                            // When playback cannot start, looping tracks stay
                                            // queued and one-shot tracks are dropped.
                                            consumed = !tracks[trackId].looping;
                                        }
                                    }
                                    if(consumed)
                                        commandQueue[pos] = 0;
                                    break;
                                }
                                }
                                pos++;
                            } while(true);
                            // Drop handled events and close the gaps
                            queued = queueLength;
                            // Compaction: each zero slot is removed by shifting the tail left and
                            // the same index is checked again. Example: [A, 0, 0, B] becomes [A,
                            // B, 0, 0] with queueLength 2.
                            queueLength = 0;
                            int index = 0;
                            do
                            {
                                if(index >= queued)
                                    break;
                                if(commandQueue[index] == 0)
                                {
                                    for(int next = index + 1; next < queued; next++)
                                        commandQueue[next - 1] = commandQueue[next];

                                    commandQueue[queued - 1] = 0;
                                    queued--;
                                    index--;
                                } else
                                {
                                    queueLength++;
                                }
                                index++;
                            } while(true);
                        }
                        for(int k = 0; k < 1; k++)
                        {
                            PlayerBase player;
                            if((player = soundPlayers[0]) != null)
                                player.isActive(true);
                        }

                        // Channel playing flags are cleared every frame.
                        for(int channel = 0; channel < 3; channel++)
                            channelPlaying[channel] = false;

                    }
                    long waitStart;
                    // workTime is the time spent under the lock; waitStart is taken before render, so render
                    // time also counts against the wait below.
                    int workTime = (int)((waitStart = Stopwatch.now()) - start);
                    canvas.render();
                    // Frame wait is frameRate minus the work time, never below 10. Example: 25 of
                    // work waits 35, 55 of work still waits 10.
                    int waitTime = max(10, frameRate - workTime);
                    do
                    {
                        // The thread yields in a loop until the deadline instead of sleeping.
                        Thread.yield();
                    } while(Stopwatch.now() - waitStart < waitTime);

                } while(true);
                break;

            // Loader: after a short delay loads fonts, outfits, entries, the sound table and
            // string offsets, then waits for progress before dispatching command 79.
            case 3:
                try
                {
                    Thread.sleep(500L);
                }
                catch(Exception e) { }
                loadFonts();
                loadOutfits();
                registerScroller(createScroller(), 0, 9851860415021161L, 1, 0, 11);
                // Slots 1 and 2 are the small boxes of the free play and challenge panels.
                registerScroller(createScroller(), 1, 20829393095688255L, 1, 0, 11);
                registerScroller(createScroller(), 2, 3096469562916927L, 1, 0, 11);
                registerScroller(createScroller(), 3, 9851860415021161L, 1, 0, 11);
                registerScroller(createScroller(), 4, 9851860415021161L, 3, 0, 11);
                loadSoundTable();
                loadStringOffsets();
                // Sleeps the remaining amount until progress is within 100 of 9000. Example:
                // progress 3000 sleeps 6000 ms, then checks again.
                int remaining = 9000 - screenTime();
                for(; remaining >= 100; remaining = 9000 - screenTime())
                    try
                    {
                        Thread.sleep(remaining);
                    }
                    catch(Exception e1) { }
                synchronized(lock)
                {
                    performAction(79);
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
        boolean notCurrent;
        synchronized(threads)
        {
            notCurrent = threads[i] != Thread.currentThread();
        }
        return notCurrent;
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
    private static void startWorker(int i)
    {
        Thread thread = new Thread(instance);
        thread.setPriority(Thread.MIN_PRIORITY);
        synchronized(threads)
        {
            threads[i] = thread;
        }
        thread.start();
    }

    protected void destroyApp(boolean unconditional)
    {
        synchronized(lock)
        {
            clock.reset();
            // Clearing slot 1 makes the frame loop stop after its current frame.
            clearThread(1);
            if(currentScreen != 150)
            {
                stopSounds();
                queueSoundStop();
            }
        }
    }

    protected void startApp()
    {
        synchronized(lock)
        {
            // startApp runs again on each resume after pauseApp; the state check keeps setup to
            // the first call.
            if(runState == 0)
            {
                runState = 2;
                instance = this;
                display = Display.getDisplay(this);
                canvas = new GameScreen();
                readResource("/db");
                // Table count, then per table: element byte widths, a 16-bit row count and the packed rows
                int pos = 3;
                int tableCount = ioBuffer[pos++];
                dbTables = new int[tableCount][];
                tableColumns = new int[tableCount];
                for(int k = 0; k < tableCount; k++)
                {
                    byte widths[] = new byte[ioBuffer[pos++]];
                    for(int col = 0; col < widths.length; col++)
                        widths[col] = ioBuffer[pos++];

                    // Row count is a big-endian unsigned 16-bit value, 0 to 65535.
                    int rowCount = (ioBuffer[pos++] & 0xff) << 8 | ioBuffer[pos++] & 0xff;
                    int table[] = new int[rowCount * widths.length];
                    int cell = 0;
                    for(int row = 0; row < rowCount; row++)
                    {
                        for(int col = 0; col < widths.length; col++)
                        {
                            int value = 0;
                            // Each element is big-endian; its first byte is sign-extended and the
                            // rest are unsigned. Example: width 2 with bytes FF 10 gives -240.
                            for(int byteIndex = 0; byteIndex < widths[col]; byteIndex++)
                                value = value << 8 | (byteIndex <= 0 ? ioBuffer[pos++] : ioBuffer[pos++] & 0xff);

                            table[cell++] = value;
                        }

                    }

                    dbTables[k] = table;
                    // Rows are stored flat, so row r, column c of table k is at r * tableColumns[k] +
                    // c.
                    tableColumns[k] = widths.length;
                }

                resume(true);
                display.setCurrent(canvas);
                // Loads /splash1.png to /splash3.png.
                splashImages = new Image[3];
                for(int index = 0; index < 3; index++)
                    splashImages[index] = loadImage((new StringBuffer()).append("/splash").append(index + 1).append(".png").toString());

                resetMarks();
                // In this byte table 0xffffffc0 is -64 and 0xffffff80 is -128.
                screenStyles[1][0] = 0xffffffc0;
                screenStyles[1][4] = 2;
                screenStyles[1][5] = 0xffffff80;
                screenStyles[1][6] = 3;
                screenStyles[2][0] = 0xffffffc0;
                screenStyles[2][6] = 12;
                screenStyles[5][0] = 0xffffff80;
                screenStyles[6][0] = 0xffffff80;
                screenStyles[8][0] = 24;
                screenStyles[10][0] = 64;
                screenStyles[10][2] = 1;
                screenStyles[10][3] = 0xffffff80;
                screenStyles[10][4] = -77;
                screenStyles[11][0] = 64;
                screenStyles[11][2] = 1;
                screenStyles[11][3] = 0xffffff80;
                screenStyles[11][4] = -110;
                screenStyles[14][0] = 64;
                screenStyles[14][1] = 2;
                screenStyles[14][3] = 119;
                screenStyles[14][4] = 80;
                screenStyles[14][6] = 80;
                screenStyles[16][0] = 1;
                screenStyles[17][0] = 0xffffffc0;
                screenStyles[20][0] = 0xffffffc0;
                screenStyles[20][5] = 47;
                screenStyles[21][0] = 0xffffffc0;
                screenStyles[22][0] = 0xffffffc0;
                screenStyles[22][1] = 16;
                screenStyles[23][0] = 0xffffff80;
                screenStyles[28][0] = 1;
                screenStyles[29][0] = 0xffffffc0;
                screenStyles[30][0] = 0xffffffc0;
                screenStyles[31][7] = 1;
                screenStyles[33][7] = 1;
                screenStyles[38][7] = 1;
                screenStyles[39][7] = 1;
                screenStyles[40][1] = 16;
                screenStyles[41][0] = 24;
                screenStyles[42][0] = 24;
                screenStyles[47][0] = 24;
                screenStyles[49][1] = 4;
                screenStyles[54][0] = 24;
                screenStyles[55][0] = 24;
                screenStyles[63][7] = 1;
                screenStyles[67][7] = 1;
                screenStyles[71][7] = 1;
                screenStyles[72][8] = 12;
                screenStyles[73][0] = 0xffffff80;
                screenStyles[74][0] = 0xffffff80;
                screenStyles[75][7] = 1;
                screenStyles[76][0] = 1;
                screenStyles[77][1] = 2;
                screenStyles[77][2] = 64;
                screenStyles[78][1] = 2;
                screenStyles[91][0] = 24;
                screenStyles[95][7] = 1;
                screenStyles[100][0] = 64;
                screenStyles[100][2] = 6;
                screenStyles[101][0] = 4;
                screenStyles[101][1] = 1;
                screenStyles[102][7] = 1;
                screenStyles[103][7] = 1;
                screenStyles[104][0] = 4;
                screenStyles[104][2] = 32;
                screenStyles[105][1] = 4;
                screenStyles[106][0] = 64;
                screenStyles[106][2] = 6;
                screenStyles[107][0] = 5;
                screenStyles[107][2] = 16;
                screenStyles[113][7] = 1;
                screenStyles[114][7] = 1;
                screenStyles[115][7] = 1;
                screenStyles[117][7] = 1;
                screenStyles[118][7] = 1;
                screenStyles[120][7] = 1;
                screenStyles[123][0] = 0xffffffc0;
                screenStyles[123][5] = 80;
                screenStyles[125][0] = 24;
                screenStyles[127][0] = 0xffffffc0;
                screenStyles[128][0] = 0xffffff80;
                screenStyles[128][7] = 1;
                screenStyles[131][0] = 0xffffff80;
                screenStyles[132][0] = 0xffffff80;
                screenStyles[133][0] = 0xffffffc0;
                screenStyles[134][0] = 24;
                screenStyles[136][0] = 0xffffff80;
                screenStyles[138][0] = 24;
                screenStyles[141][0] = 1;
                screenStyles[142][0] = 0xffffffc0;
                screenStyles[145][0] = 0xffffff80;
                screenStyles[147][0] = 0xffffff80;
                screenStyles[149][0] = 0xffffff80;
                screenStyles[149][1] = 8;
                screenStyles[151][0] = 0xffffff80;
                screenStyles[151][7] = 1;
                screenStyles[154][7] = 1;
                showScreen(13, false);
            }
        }
    }

    protected void pauseApp()
    {
        synchronized(lock)
        {
            suspend(true);
        }
    }

    /**
     * Requests a full frame under the lock. The canvas is not current yet while showNotify runs,
     * so flushing here would fail; the frame loop renders it.
     */
    static void onShowNotify()
    {
        synchronized(lock)
        {
            requestRender(true);
        }
    }

    static void onHideNotify()
    {
        synchronized(lock)
        {
            suspend(true);
        }
    }

    private static int queueLength;
    private static int page;
    private static int totalPages;
    private static byte screenStyles[][];
    private static byte byteTables[][];
    private static boolean loaded;
    private static int cursor;
    private static byte frameBytes[][];
    private static short shortTables[][];
    private static byte layerBytes[][];
    private static byte mapBytes[][];
    private static short shortOffsets[][];
    private static int tick;
    private static int current;
    private static Image bufferImage;
    private static byte phase;
    private static int option;

  // ---- painting the screens
	private static Object touchLock = new Object();
	private static int screenWidth;
	private static int clipX1;
	private static int clipY1;
	private static int screenCount;
	private static int[] progressValues;
	private static int loopCount;
	private static boolean flushed;
	private static byte[] menuData;
	private static boolean modeSet;
	private static int messageStyle;
	private static long keyBits;
	private static long keyResp;
	private static long keyPos;
	private static int soundId;
	private static int volume;
	private static String language;
	private static int selectedCategory;
	private static int modeIndex;
	private static int optionIndex;
	private static int itemIndex;
	private static int splashIndex;
	private static int splashStartTime;
	private static int[] stateEntries;
	private static int previousState;
	private static int deadlineStart;
	private static int deadline;
	private static int lastPaintTime;
	private static boolean renderRequested;
	private static boolean redrawNeeded;
	private static boolean fullRedraw;
	private static TextScroller currentSprite;
	private static int timerValue;
	private static int timerLimit;
	private static boolean stateModeApplied;
	private static boolean drawn;
	private static int retryCount;
	private static int[] matchResults;
	private static StringBuffer inputBuffer;
	private static boolean extendedMode;
	private static byte[] valueData;
	private static int valueIndex;
	private static byte[] labelData;
	private static byte[] rankData;
	private static byte[] itemData;
	private static String[] playerNames;
	private static boolean noticeShown;
	private static boolean skipBlank;
	private static String introText;
	private static String resultText;

	static void paintScreen(Graphics graphics, int width, int height) {
		// The whole frame runs under touchLock, so any other code that synchronizes on the same
		// lock cannot change state partway through a frame.
		synchronized (lock) {
			// While paused, the clock, the state-table updates, sprite stepping and key clearing
			// are all skipped. Drawing below can still happen.
			if (!isPaused()) {
				clock.update();
				// lastPaintTime still holds the previous frame's elapsed time, because it is
				// updated further down. Once it reaches deadline, command 68 is dispatched on
				// every frame until deadline or the state moves on.
				if (lastPaintTime >= screenDeadline) {
					performAction(68);
				}
				int entry;
				// The low byte of column 0 is applied on every frame. The top byte is applied only
				// once, on the first frame after a completed draw, because drawn is set at the end
				// of the redraw block.
				runCommand((entry = lookupTable(0, currentScreen, 0)) & 0xff);
				if (drawn) {
					if (!onceActionRun) {
						onceActionRun = true;
						runCommand(entry >>> 24);
					}
					if (!stateModeApplied) {
						stateModeApplied = true;
						int mode;
						// Byte 1 of column 1 holds a mode. The value 255 means no mode is set.
						if ((mode = lookupTable(0, currentScreen, 1) >> 8 & 0xff) != 255) {
							playMusic(mode);
						}
					}
				}
				if (popup != null) {
					popup.step();
					updateFireKey();
				}
				// clear the one-shot key bits consumed by the last frame
				heldActions &= ~actionReleaseBits;
				actionReleaseBits = 0L;
				keyPressBits &= ~deferredKeyReleases;
				deferredKeyReleases = 0L;
				keyPressBitsNeg &= ~keyReleaseBitsNeg;
				keyReleaseBitsNeg = 0L;
			}
			setClipRect(graphics, 0, 0, width, height);
			// The elapsed time is recorded after the logic step and before drawing. The next
			// frame's deadline check reads this value.
			lastPaintTime = clock.getElapsed();
			// A redraw happens only when renderRequested is set, column 1's low byte is non-zero, or the
			// game is paused. Otherwise drawing is skipped, but finishFrame, the pause bar and the
			// message box still run.
			int forceRedraw = (lookupTable(0, currentScreen, 1) & 0xff) != 0 ? 1 : 0;
			if ((!renderRequested && forceRedraw == 0 && !isPaused() ? 0 : 1) != 0) {
				renderRequested = false;
				// fullRedraw carries this frame's redrawNeeded value, which is then reset for the
				// next request.
				fullRedraw = redrawNeeded;
				redrawNeeded = false;
				AppTHQplay.screenGraphics = graphics;
				// slotData is refilled from index 0 on every frame. The logical screen is always
				// 176x205, whatever width and height are passed in.
				clipDepth = 0;
				offsetX = 0;
				offsetY = 0;
				AppTHQplay.clipStack[clipDepth++] = 176;
				screenWidth = 176;
				AppTHQplay.clipStack[clipDepth++] = 205;
				screenHeight = 205;
				// When paused, the screen is first cleared to black so the state drawing sits on a
				// known background.
				if (isPaused()) {
					AppTHQplay.screenGraphics.setColor(0);
					fillRectAt(AppTHQplay.screenGraphics, 0, 0, 176, 205);
				}
				switch (currentScreen) {
					case 1:
						drawSelectionScreen(getString(64));
						break;
					case 2:
						drawSelectionScreen(getString(4));
						break;
					case 3:
						showPanel(getString(4));
						break;
					case 4:
						showPanel(getString(4));
						break;
					case 5:
						showBanner(getString(4));
						break;
					case 6:
						showBanner(getString(4));
						break;
					case 7:
						drawLoadingProgress(getString(1));
						break;
					case 8:
						if (isFullRedraw()) {
							drawBackground();
							drawSoftkeyLabels();
							drawTextBox(9851860415021161L, 24207058450907140L, 24207539487244292L, 28);
						}
						break;
					case 9:
						if (!compactLoading) {
							drawBlankScreen(false);
						}
						drawLoadingProgress(getString(1));
						break;
					case 10:
						showDialog(getString(0));
						break;
					case 11:
						showDialog(getString(0));
						break;
					case 12:
						if (isPaused()) {
							drawBackground();
						}
						break;
					case 14:
						{
							drawSelectionScreen(getString(extendedMode ? 193 : 5));
							int type = menuItemKind(optionValues[currentScreen]);
							// In extended mode, entry types 27, 28 and 29 skip this screen and
							// continue at once.
							if (extendedMode && (type == 28 || type == 29 || type == 27)) {
								continueFlow();
							}
							break;
						}
					case 15:
						loadProgress[0] = 128;
						// The progress is clamped to the span and scaled to 0..128. For example, a
						// span of 2000 ms with 500 ms elapsed gives (500 << 7) / 2000 = 32.
						loadProgress[1] = (min(screenTime(), screenDeadline - screenStartTime) << 7) / (screenDeadline - screenStartTime);
						drawLoadingProgress(getString(1));
						break;
					case 16:
						drawTextScreen(gameLinkName, true, false, false);
						break;
					case 17:
						drawSelectionScreen(getString(81));
						break;
					case 18:
						drawBlankScreen(false);
						drawLoadingProgress(getString(1));
						break;
					case 19:
						drawLoadingProgress(getString(1));
						break;
					case 20:
						drawSelectionScreen(getString(62));
						break;
					case 21:
						drawSelectionScreen(getString(74));
						break;
					case 22:
						{
							if (partyMode) {
								drawSelectionScreen(getString(75));
								break;
							}
							drawBackdropWithBars();
							drawLabel(6474014667178003L, getString(142 + minigame), 0, 0);
							drawSoftkeyLabels();
							drawButtons(false, false);
							if (!hasPendingAction()) {
								continueFlow();
							}
							break;
						}
					case 23:
						if (extendedMode) {
							drawBackdropWithBars();
							drawTextScreen(getString(130), false, false, false);
						}
						break;
					case 24:
						drawLoadingProgress(getString(1));
						break;
					case 25:
						drawStageScreen(false);
						break;
					case 26:
						drawLoadingProgress(getString(1));
						break;
					case 27:
						drawMenuFrame(true, false, false, true, true, true);
						break;
					case 28:
						drawMessageScreen(getString(16), false, false, false, false);
						break;
					case 29:
						drawSelectionScreen(getString(76));
						break;
					case 30:
						drawSelectionScreen(getString(77));
						break;
					case 31:
						showNotice(getString(13));
						break;
					case 32:
						{
							layoutHorizontal();
							drawLabel(6474014667178003L, playerNames[playerNumber()], scaleTimeOffset(-screenWidth, 0), 0);
							break;
						}
					case 33:
						drawMessageScreen(null, true, false, false, false);
						drawLabel(6474014667178003L, playerNames[playerNumber()], 0, 0);
						break;
					case 34:
						drawStageScreen(false);
						break;
					case 35:
						drawLoadingProgress(getString(1));
						break;
					case 36:
						drawGameplay(true);
						break;
					case 37:
						drawLoadingProgress(getString(1));
						break;
					case 38:
						showPrompt(getString(142 + minigame));
						break;
					case 39:
						showPrompt(getString(218 + lookupChallengeType()));
						break;
					case 40:
						drawGameplayScreen();
						break;
					case 41:
						{
							showHelp();
							break;
						}
					case 42:
						{
							showHelp();
							break;
						}
					case 43:
						drawGameplay(false);
						break;
					case 44:
						drawLoadingProgress(getString(2));
						break;
					case 45:
						drawGameplay(false);
						break;
					case 46:
						drawLoadingProgress(getString(1));
						break;
					case 47:
						showHelp();
						break;
					case 48:
						drawPointsSlide(1);
						break;
					case 49:
						drawPointsSlide(0);
						break;
					case 50:
						drawPointsSlide(0);
						break;
					case 51:
						drawPointsSlide(-1);
						break;
					case 52:
						drawGameplay(false);
						break;
					case 53:
						{
							drawLoadingProgress(getString(2));
							if (isFullRedraw()) {
								refreshDetails();
							}
							break;
						}
					case 54:
						showMessage(getString(23));
						break;
					case 55:
						showMessage(getString(25));
						break;
					case 56:
						drawStageScreen(false);
						break;
					case 57:
						drawLoadingProgress(getString(1));
						break;
					case 58:
						drawGameplay(false);
						break;
					case 59:
						drawLoadingProgress(getString(1));
						break;
					case 60:
						drawGameplay(false);
						break;
					case 61:
						drawLoadingProgress(getString(2));
						break;
					case 62:
						{
							layoutHorizontal();
							drawLabel(6474014667178003L, playerNames[playerNumber()], scaleTimeOffset(-screenWidth, 0), 0);
							break;
						}
					case 63:
						drawMessageScreen(null, true, false, false, false);
						drawLabel(6474014667178003L, playerNames[playerNumber()], 0, 0);
						break;
					case 64:
						{
							layoutVertical();
							drawLabel(6474014667178003L, playerNames[playerNumber()], scaleTimeOffset(0, -screenWidth), 0);
							break;
						}
					case 66:
						drawLoadingProgress(getString(1));
						break;
					case 67:
						{
							String notice = getString(13);
							if (isFullRedraw()) {
								drawMenuFrame(false, false, false, false, false, false);
							}
							drawTextScreen(notice, false, false, false);
							break;
						}
					case 68:
						drawMenuFrame(false, false, false, false, false, false);
						break;
					case 70:
						{
							int match;
							buildResultText(match = findWinner());
							if (match >= 0) {
								layoutHorizontal();
							} else {
								drawMenuFrame(true, false, false, true, true, true);
							}
							drawLabel(6474014667178003L, resultText, scaleTimeOffset(-screenWidth, 0), 0);
							break;
						}
					case 71:
						{
							int match;
							buildResultText(match = findWinner());
							drawMenuFrame(true, false, false, true, match < 0, true);
							if (resultText != null) {
								// Text at least 88 pixels wide, which is half the screen, is
								// shifted by 12, except for string 138.
								drawLabel(6474014667178003L, resultText, !resultText.equals(getString(138)) && textWidth(0, resultText) >= 88 ? 12 : 0, 0);
							}
							drawSoftkeyLabels();
							break;
						}
					case 72:
						{
							setClipRect(screenGraphics, 0, 0, 176, 205);
							screenGraphics.setColor(16777215);
							fillRectAt(screenGraphics, 0, 0, 176, 205);
							Font font;
							// The row height shrinks to fit all items, and a count of 0 is treated
							// as 1. For example, a font height of 14 gives lineHeight 16 and
							// areaHeight 189. With 20 items, rowHeight is min(16, 9) = 9.
							int lineHeight = (font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)).getHeight() + 2;
							int areaHeight = 205 - lineHeight;
							int rowHeight = min(lineHeight, areaHeight / (languageCount == 0 ? 1 : languageCount));
							screenGraphics.setFont(font);
							// The list is centred in the area above the bottom soft-key line. With
							// 20 rows of 9 pixels, y starts at 94 - 90 = 4.
							int y = (areaHeight >> 1) - (languageCount * rowHeight >> 1);
							for (int index = 0; index < languageCount; index++) {
								String item = getLanguageName(index);
								if (languageIndex == index) {
									screenGraphics.setColor(4473924);
									fillRectAt(screenGraphics, 0, y, 176, rowHeight);
									screenGraphics.setColor(16777215);
								} else {
									screenGraphics.setColor(4473924);
								}
								screenGraphics.drawString(item, 88, y + 1, Graphics.TOP | Graphics.HCENTER);
								y += rowHeight;
							}
							if (!isPaused()) {
								screenGraphics.setColor(4473924);
								// The token is chosen by the position of language in the code
								// list. Every label list must keep the same order as that list.
								String select = getToken("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfToken("en,de,es,fr,it", currentLocale),
										',');
								String exit = getToken("Exit,Been.,Salir,Quit.,Esci", indexOfToken("en,de,es,fr,it", currentLocale), ',');
								screenGraphics.drawString(select, 2, 203, Graphics.BOTTOM | Graphics.LEFT);
								screenGraphics.drawString(exit, 174, 203, Graphics.BOTTOM | Graphics.RIGHT);
							}
							break;
						}
					case 73:
						if (extendedMode) {
							drawTextScreen(getString(130), true, false, false);
						}
						break;
					case 74:
						if (extendedMode) {
							drawTextScreen(getString(130), true, false, false);
						}
						break;
					case 75:
						drawTextScreen(getString(58), true, false, false);
						break;
					case 76:
						if (extendedMode) {
							drawTextScreen(getString(59), true, false, false);
						}
						break;
					case 77:
						if (extendedMode) {
							drawMessageScreen(getString(59), false, false, false, false);
						}
						break;
					case 78:
						if (extendedMode) {
							drawMessageScreen(getString(195), false, false, false, false);
						}
						break;
					case 79:
						fillClip(16777215);
						drawSoftkeyLabels();
						break;
					case 80:
						drawBackground();
						break;
					case 81:
						drawLoadingProgress(getString(1));
						break;
					case 82:
						fillClip(0);
						drawSoftkeyLabels();
						break;
					case 83:
						drawStageScreen(false);
						break;
					case 84:
						drawStageScreen(false);
						break;
					case 85:
						drawLoadingProgress(getString(2));
						break;
					case 86:
						drawStageScreen(false);
						break;
					case 87:
						drawStageScreen(false);
						break;
					case 88:
						drawLoadingProgress(getString(1));
						break;
					case 91:
						drawBackdropWithBars();
						drawTextScreen(getString(14), false, false, false);
						break;
					case 92:
						drawStageScreen(false);
						break;
					case 93:
						drawLoadingProgress(getString(1));
						break;
					case 95:
						drawMessageScreen(null, true, false, false, false);
						break;
					case 96:
						layoutVertical();
						break;
					case 97:
						{
							drawBackdropWithBars();
							int white = 16777215;
							AppTHQplay.screenGraphics.setColor(white);
							fillRectAt(AppTHQplay.screenGraphics, 0, 0, screenWidth, scaleTimeOffset(0, 19));
							String goldText = String.valueOf(points);
							resetText(getString(214));
							pushClip(11534355L, 0, 0);
							drawLabelPair(goldText, null, scaleTimeOffset(-(textWidth(0, textBuffer.toString()) + textWidth(0, goldText)), 0), 0);
							popClip();
							break;
						}
					case 98:
						drawStageScreen(false);
						break;
					case 99:
						drawLoadingProgress(getString(1));
						break;
					case 100:
						{
							drawGameScreen(false, true);
							break;
						}
					case 101:
						{
							drawGameScreen(false, false);
							break;
						}
					case 104:
						drawMenuFrame(true, false, true, true, false, true);
						drawTextScreen(null, false, true, true);
						drawButtons(true, false);
						drawLabel(6474014667178003L, getString(8), 0, 0);
						drawCells();
						break;
					case 105:
						drawMenuFrame(true, false, true, true, false, true);
						drawLabel(6474014667178003L, getString(8), 0, 0);
						drawSoftkeyLabels();
						break;
					case 106:
						{
							drawGameScreen(true, true);
							if (screenTime() < 1500) {
								TimedEvent.dispatchPending();
							}
							break;
						}
					case 107:
						{
							drawGameScreen(true, false);
							break;
						}
					case 108:
						drawMenuFrame(true, false, true, true, true, true);
						drawLabel(6474014667178003L, getString(7), scaleTimeOffset(0, -screenWidth), 0);
						break;
					case 109:
						drawMenuFrame(true, false, true, true, true, true);
						drawLabel(6474014667178003L, getString(8), scaleTimeOffset(screenWidth, 0), 0);
						break;
					case 110:
						drawMenuFrame(true, false, false, true, true, true);
						drawLabel(6474014667178003L, getString(8), scaleTimeOffset(0, screenWidth), 0);
						break;
					case 111:
						drawMenuFrame(true, false, false, true, true, true);
						drawLabel(6474014667178003L, getString(7), scaleTimeOffset(-screenWidth, 0), 0);
						break;
					case 112:
						drawMenuFrame(true, false, true, true, true, true);
						break;
					case 113:
						drawMenuFrame(true, false, true, true, false, true);
						drawTextScreen(null, false, true, true);
						break;
					case 115:
						drawMenuFrame(true, false, true, true, false, true);
						drawTextScreen(getString(18), false, false, true);
						break;
					case 116:
						drawLoadingProgress(getString(1));
						break;
					case 117:
						drawMessageScreen(null, true, false, false, false);
						break;
					case 118:
						drawMessageScreen(getString(18), false, false, true, false);
						break;
					case 119:
						drawMenuFrame(true, false, false, true, true, true);
						break;
					case 120:
						drawMessageScreen(null, true, false, false, false);
						break;
					case 121:
						drawLoadingProgress(getString(1));
						break;
					case 122:
						drawLoadingProgress(getString(2));
						break;
					case 123:
						drawSelectionScreen(getString(60));
						break;
					case 124:
						drawBlankScreen(false);
						drawLoadingProgress(getString(1));
						break;
					case 125:
						drawTextScreen(getString(15), true, false, false);
						break;
					case 126:
						{
							drawWaitScreen();
							break;
						}
					case 127:
						drawSelectionScreen(getString(6));
						if (isFullRedraw() && !hasItem(difficulty)) {
							continueFlow();
						}
						break;
					case 128:
						drawTextScreen(getString(14), true, false, false);
						break;
					case 129:
						drawBackground();
						drawBlankScreen(false);
						break;
					case 130:
						drawLoadingProgress(getString(1));
						break;
					case 131:
						drawTextScreen(getString(20), true, false, false);
						break;
					case 132:
						drawTextScreen(getString(63), true, false, false);
						break;
					case 133:
						drawSelectionScreen(getString(62));
						break;
					case 134:
						drawTextScreen(getString(14), true, false, false);
						break;
					case 135:
						showPanel(getString(72));
						break;
					case 136:
						drawTextScreen(getString(72), true, false, false);
						break;
					case 137:
						drawMenuFrame(true, false, true, true, true, true);
						break;
					case 138:
						drawTextScreen(getString(14), true, false, false);
						break;
					case 139:
						drawWaitScreen();
						break;
					case 140:
						drawBlankScreen(false);
						drawLoadingProgress(getString(2));
						break;
					case 141:
						drawTextScreen(getString(3), true, false, false);
						break;
					case 142:
						drawSelectionScreen(getString(70));
						break;
					case 143:
						showPanel(getString(121 + modeIndex));
						break;
					case 144:
						drawGameplayScreen();
						drawFramedPanel(8444365273038988L, 0);
						break;
					case 145:
						drawTextScreen(getString(121 + modeIndex), true, false, false);
						break;
					case 146:
						drawBackdropWithBars();
						drawFramedPanel(8444365273038988L, 0);
						break;
					case 147:
						drawBackdropWithBars();
						drawTextScreen(getString(122), false, false, false);
						break;
					case 148:
						drawGameplayScreen();
						break;
					case 149:
						showPrompt(getString(142 + minigame));
						break;
					case 150:
						{
							// splash sequence: advance to the next image every 3 seconds
							int now = screenTime();
							int frame = splashIndex;
							// The splash advances at most one image per frame and stops at index
							// 2, so splashImages needs at least three entries.
							if (now - splashStartTime > 3000 && frame < 2) {
								frame++;
							}
							// If nothing changed and no redraw is ready, the frame is left as it
							// is instead of repainting the same image.
							if (!isFullRedraw() && frame == splashIndex) {
								break;
							}
							int white = 16777215;
							setClipRect(AppTHQplay.screenGraphics, 0, 0, 176, 205);
							AppTHQplay.screenGraphics.setColor(white);
							fillRectAt(AppTHQplay.screenGraphics, 0, 0, 176, 205);
							// The image is centred on (88, 102).
							AppTHQplay.screenGraphics.drawImage(splashImages[frame], 88, 102, Graphics.VCENTER | Graphics.HCENTER);
							if (splashIndex != frame) {
								splashIndex = frame;
								splashStartTime = now;
								// Once the splash has moved on, the previous image's slot is set
								// to null. An earlier frame is never shown again.
								if (splashIndex > 0) {
									splashImages[splashIndex - 1] = null;
								}
							}
							break;
						}
					case 151:
						drawTextScreen(getString(146 + partyFormat), true, false, false);
						break;
					case 152:
						drawBackground();
						break;
					case 153:
						drawLoadingProgress(getString(1));
						break;
					case 154:
						showNotice(getString(146 + partyFormat));
						break;
					default:
						break;
				}
				if (debugOverlayTime > 0) {
					// For 2500 ms after debugOverlayTime, this overlay covers the whole screen and keeps
					// requesting renders. After that, debugOverlayTime drops to 0 and the overlay stops.
					if (debugOverlayTime >= clock.getElapsed() - 2500) {
						AppTHQplay.screenGraphics.setColor(16777215);
						AppTHQplay.screenGraphics.fillRect(0, 0, 176, 205);
						AppTHQplay.screenGraphics.setColor(0);
						AppTHQplay.screenGraphics.drawString(new StringBuffer().append("TST ").append(resourceBuffer != null).toString(), 88,
								102, Graphics.TOP | Graphics.HCENTER);
						requestRender(true);
					} else {
						debugOverlayTime = 0;
					}
				}
				// screenGraphics is only set inside the redraw block and is cleared before leaving
				// it.
				AppTHQplay.screenGraphics = null;
				fullRedraw = false;
				drawn = true;
			}
			// finishFrame runs on every paint, whether or not a redraw took place.
			finishFrame();
			if (isPaused()) {
				// pause bar at the bottom of the screen
				// The bar is always 68 pixels high and spans y 137 to 205. The grey line sits at y
				// 139.
				int barHeight = max(44, 68);
				graphics.setColor(0);
				fillRectAt(graphics, 0, 205 - barHeight, 176, barHeight);
				graphics.setColor(13421772);
				drawLineAt(graphics, 1, 205 - barHeight + 2, 174, 205 - barHeight + 2);
				graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
				// With no language set, the first token of each list is used.
				graphics.drawString(currentLocale == null ? getToken("Paused,Pausiert,En pausa,Pause,In pausa", 0, ',')
						: getToken("Paused,Pausiert,En pausa,Pause,In pausa", indexOfToken("en,de,es,fr,it", currentLocale), ','), 88,
						205 - barHeight + 6, Graphics.TOP | Graphics.HCENTER);
				graphics.drawString(currentLocale == null ? getToken("Resume,Weiter,Seguir,Retour,Riprendi", 0, ',')
						: getToken("Resume,Weiter,Seguir,Retour,Riprendi", indexOfToken("en,de,es,fr,it", currentLocale), ','), 2, 203, Graphics.BOTTOM | Graphics.LEFT);
			}
			// The message box uses the real width and height, not the 176x205 logical size. It is
			// drawn after the pause bar, so it covers it.
			if (AppTHQplay.charSet != null) {
				// word-wrapped message box over the whole screen
				graphics.setColor(6710886);
				fillRectAt(graphics, 0, 0, width, height);
				// VCENTER centres the block vertically. BOTTOM, which would align it to the bottom,
				// is not set here.
				int align = Graphics.VCENTER | Graphics.LEFT;
				int lineBodyFont = AppTHQplay.charSetFont;
				int lineHeaderFont = AppTHQplay.charSetFont;
				String lineText = AppTHQplay.charSet;
				int y = 0;
				int x = 0;
				boolean stripSoftHyphens = hasSoftHyphen(lineText);
				// The total height is measured before the loop, because the first line's y
				// position depends on it.
				int totalHeight = layoutLines(width, height, lineText, lineHeaderFont, lineBodyFont);
				int offset = 0;
				int lineFont = -1;
				short length;
				// At most 20 lines are drawn. The loop also stops at the first negative length in
				// lineLengths.
				for (int line = 0; line < 20 && (length = lineLengths[line]) >= 0; line++) {
					int lineHeight = getLineHeight(lineFont = pickLineFont(lineFont, lineText, offset, lineHeaderFont, lineBodyFont));
					if (line == 0) {
						if ((align & Graphics.VCENTER) != 0) {
							// The first line is centred as a block. For example, height 205,
							// totalHeight 60 and lineHeight 15 give 102 - 30 + 7 = 79.
							y = y + (height >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
						} else if ((align & Graphics.BOTTOM) != 0) {
							y = height - totalHeight + lineHeight;
						}
					}
					drawTextLine(graphics, lineFont, lineText, offset, length, -1, x, y, align, stripSoftHyphens, width);
					y += lineHeight;
					// offset moves through the text by each line's length, so the lengths must add
					// up to no more than the text length.
					offset += length;
				}
			}
			// drawCheckReport is drawn last on every paint, including while paused, on top of
			// everything else.
			drawCheckReport(graphics, width, height);
		}
	}
  // ---- pause, time, keys and actions, showing a screen
	private static GameScreen view;
	private static final int[] keyCodes = new int[16];
	private static PlayerBase[] soundChannels = new PlayerBase[1];
	private static boolean running;
	private static int[] palette;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static boolean exiting;
	private static boolean initialized;
	private static short[][] spriteFrames;
	private static byte[][] tileData;
	private static byte[][] fontData;
	private static String title;
	private static int loadStep;
	private static int scrollTarget;
	private static int viewWidth;
	private static int viewHeight;
	private static int round;
	private static int selectedSlot;
	private static int opponentRound;
	private static int outcome;
	private static int resultIndex;
	private static int partyFormat;
	// 1 while suspended, 2 while running
	private static byte[][] resources;
	private static int[] screenStack;
	private static int currentScreen;
	private static int[] keyActions;
	private static int[] softKeyActions;
	private static int softKeyCount;
	private static int screenStartTime;
	private static int screenDeadline;
	private static boolean redrawRequested;
	private static boolean fullRedrawRequested;
	private static boolean forceActive;
	private static TextScroller popup;
	private static int itemCount;
	private static int selectedItem;
	private static boolean onceActionRun;
	private static boolean screenScrolled;
	private static boolean screenPressed;
	private static boolean switchingScreen;
	// screen each screen was entered from
	private static int[] backLinks;
	private static int[] scores;
	private static int bestPoints;
	private static byte[][] stringData;
	private static byte[] settings;
	private static byte[] progress;
	private static byte[] unlocks;
	private static byte[] records;
	private static Stopwatch gameClock;
	private static boolean completed;
	private static int bonusLevel;
	private static byte variant;
	private static String playerName;
	private static boolean alternateText;

	// ***
	private static boolean isRunning() {
		if (runState == 2) {
			return true;
		}
		return false;
	}

	// ***
	private static void suspend(boolean external) {
		// These two lines run even when already suspended.
		heldActions = 0L;
		resetKeys();
		// Only a running game is suspended, so repeated calls do nothing more.
		if (runState == 2) {
			runState = 1;
			clock.pause();
			clearThread(1);
			running = false;
			for (int n = 0; n < 1; n++) {
				if (soundPlayers[0] != null) {
					soundPlayers[0].suspend(false);
				}
			}
			requestRender(true);
			canvas.render();
		}
	}

	// ***
	private static void resumeRunning() {
		// Only acts when suspended; runState is set before the clock and worker restart.
		if (runState == 1) {
			runState = 2;
			heldActions = 0L;
			resetKeys();
			running = true;
			for (int n = 0; n < 1; n++) {
				if (soundPlayers[0] != null) {
					soundPlayers[0].resume();
				}
			}
			requestRender(true);
			clock.update();
			startWorker(1);
			canvas.render();
		}
	}

	// ***
	static int currentTime() {
		return clock.getElapsed();
	}

	// ***
	private static int timeoutProgress() {
		// Elapsed time over the whole window, e.g. start 1000, deadline 4000, now 2500 gives
		// ratio(1500, 3000).
		return ratio(clock.getElapsed() - screenStartTime, screenDeadline - screenStartTime);
	}

	// ***
	private static boolean dispatchKey(int key) {
		int action;
		// -128 marks a key with no action.
		if ((action = softkeyIds[key]) == -128) {
			return false;
		}
		performAction(action);
		return true;
	}

	// ***
	private static int itemRow(int index) {
		// Indexes past softKeyCount yield the -128 no-action marker.
		if (menuItemCount <= index) {
			return -128;
		}
		return menuItems[index];
	}

	// ***
	static void requestRender(boolean full) {
		renderRequested = true;
		// A full request stays set; a later partial request never downgrades it.
		redrawNeeded = redrawNeeded || full;
	}

	// ***
	static boolean isActive() {
		// forceActive reports active even while suspended.
		if (!fullRedraw && !isRunning()) {
			return false;
		}
		return true;
	}

	// ***
	// Leaves the current screen and enters the given one; back is true when returning.
	private static void showScreen(int screenId, boolean back) {
		// When moving forward to a screen that already has a back link, the chain is unwound from
		// the current screen back to it, so the target keeps its first back link; otherwise the
		// current screen becomes its back link. Going back only clears the leaving screen's link.
		int previous = currentScreen;
		if (!back) {
			if (backLinks[screenId] != 0) {
				int next;
				for (int link = previous; link != screenId && link != 0; link = next) {
					next = backLinks[link];
					backLinks[link] = 0;
				}
			} else {
				backLinks[screenId] = previous;
			}
		} else {
			backLinks[previous] = 0;
		}
		switchingScreen = true;
		// Field 0 of the screen table packs actions: top byte runs once on leave, bits 8 to 15 on
		// every leave, bits 16 to 23 on entry.
		int leaveInfo = lookupTable(0, currentScreen, 0);
		// Guarded by onceActionRun so the once-only leave action is not repeated if showScreen is
		// re-entered before the switch completes.
		if (!onceActionRun) {
			runCommand(leaveInfo >>> 24);
			onceActionRun = true;
		}
		runCommand(leaveInfo >> 8 & 0xff);
		// Any open popup is closed before the reference is dropped.
		if (popup != null) {
			TextScroller.clearText();
		}
		popup = null;
		itemCount = 0;
		selectedItem = 0;
		clearListItems();
		lastPressTime = 0;
		lastReleaseTime = 0;
		// The entry action must run after currentScreen is set, so it sees the new screen.
		currentScreen = screenId;
		onceActionRun = false;
		drawn = false;
		stateModeApplied = false;
		runCommand(lookupTable(0, currentScreen, 0) >> 16 & 0xff);
		int kind;
		// Field 2's low byte is the screen kind: 1 builds a popup with text, 2 is a list of items.
		if ((kind = lookupTable(0, currentScreen, 2) & 0xff) == 1) {
			TextScroller created = currentScroller();
			popup = created;
			int textId = lookupTable(0, currentScreen, 2) >> 16 & 0xff;
			String text;
			// A text id of 0 means the text is built here per screen; any other id reads text id
			// plus 90, e.g. 5 gives text 95.
			if (textId == 0) {
				switch (currentScreen) {
					case 16:
						resetText(null);
						if (gameLinkEnabled) {
							textBuffer.append(getString(125));
						} else {
							textBuffer.append(getString(124));
						}
						insertParam(textBuffer, 0, gameLinkName);
						text = textBuffer.toString();
						break;
					case 23:
						text = getString(186);
						break;
					case 28:
						text = getString(235);
						break;
					case 31:
						{
							boolean unlocked;
							String name = (unlocked = hasNextPlayer()) ? String.valueOf(partyPlayer + 1) : getString(142 + minigame);
							resetText(getString(unlocked ? 114 : 113));
							insertParam(textBuffer, 0, name);
							String line = textBuffer.toString();
							String status = rankingText();
							textBuffer.setLength(0);
							textBuffer.append(status);
							textBuffer.append('|');
							textBuffer.append(line);
							text = textBuffer.toString();
							break;
						}
					case 33:
						text = getString(201 + minigame);
						break;
					case 38:
						text = getString(175 + minigame);
						break;
					case 39:
						text = summaryText(false);
						break;
					case 41:
						text = getString(challengeNumber == 0 ? 27 : 28);
						break;
					case 42:
						text = getString(challengeNumber == 0 ? 29 : 30);
						break;
					case 47:
						text = getString(compactLoading ? 33 : challengeNumber == 0 ? 31 : 32);
						break;
					case 54:
						{
							String pointsText = String.valueOf(points);
							// A best of 0 means no earlier record, so only the current points are
							// shown.
							if (roundScore == 0) {
								resetText(getString(116));
								insertParam(textBuffer, 0, pointsText);
							} else {
								String bestText = String.valueOf(roundScore);
								textBuffer.setLength(0);
								if (isNewRecord()) {
									textBuffer.append(getString(133));
									textBuffer.append(" ");
								}
								textBuffer.append(getString(108));
								insertParam(textBuffer, 0, bestText);
								insertParam(textBuffer, 1, pointsText);
							}
							text = textBuffer.toString();
							break;
						}
					case 55:
						text = getString(134);
						break;
					case 63:
						{
							String totalText = String.valueOf(totalValue());
							resetText(getString(237));
							insertParam(textBuffer, 0, totalText);
							text = textBuffer.toString();
							break;
						}
					case 67:
						text = rankingText();
						break;
					case 73:
						text = getString(188);
						break;
					case 74:
						text = getString(189);
						break;
					case 75:
						text = getString(191);
						break;
					case 76:
						text = instance.infoText();
						break;
					case 77:
						text = extendedMode ? getString(194) : null;
						break;
					case 78:
						text = instance.infoText();
						break;
					case 91:
						{
							resetText(getString(98));
							if (extendedMode) {
								text = textBuffer.toString();
								break;
							}
							textBuffer.append(" ");
							textBuffer.append(getString(99));
							text = textBuffer.toString();
							break;
						}
					case 95:
						text = getString(233);
						break;
					case 101:
						{
							String slotName = getString(142 + minigame);
							String scoreText = String.valueOf(bestScores[minigame]);
							resetText(getString(bestScores[minigame] == 0 ? 104 : 105));
							// A score of 0 shows the slot name instead of the number.
							insertParam(textBuffer, 0, bestScores[minigame] == 0 ? slotName : scoreText);
							text = textBuffer.toString();
							break;
						}
					case 102:
						text = null;
						break;
					case 103:
						text = null;
						break;
					case 104:
						{
							String summary = summaryText(true);
							int entry = lookupChallengeType();
							resetText(getString(101));
							// Parameter 10 is filled before parameter 0.
							insertParam(textBuffer, 10, getString(entry + 218));
							insertParam(textBuffer, 0, summary);
							text = textBuffer.toString();
							break;
						}
					case 107:
						{
							if (rowFull(minigame)) {
								text = getString(236);
								break;
							}
							int required;
							String requiredText = String.valueOf(required = challengePrice());
							resetText(getString(points >= required ? 107 : 234));
							int requirement = offeredChallengeType();
							insertParam(textBuffer, 0, getString(requirement + 218));
							insertParam(textBuffer, 1, requiredText);
							text = textBuffer.toString();
							break;
						}
					case 113:
						text = rowFull(minigame) ? getString(238) : getString(179 + minigame);
						break;
					case 114:
						text = null;
						break;
					case 115:
						resetText(getString(109));
						text = textBuffer.toString();
						break;
					case 117:
						text = getString(extendedMode ? 192 : 102);
						break;
					case 118:
						resetText(getString(103));
						// difficulty is 1-based here, so difficulty 1 picks text 154.
						insertParam(textBuffer, 0, getString(154 + difficulty - 1));
						if (levelOpened) {
							textBuffer.append(" ");
							textBuffer.append(getString(136));
						}
						text = textBuffer.toString();
						break;
					case 128:
						text = getString(230 + difficulty);
						break;
					case 131:
						text = extendedMode ? getString(187) : getString(117);
						break;
					case 132:
						resetText(getString(95));
						for (int n = 0; n < 4; n++) {
							labelBuffer.setLength(0);
							labelBuffer.append(bestScores[n]);
							insertParam(textBuffer, n, labelBuffer.toString());
						}
						text = textBuffer.toString();
						break;
					case 134:
						text = getString(21);
						break;
					case 136:
						{
							String version = instance.getAppProperty("MIDlet-Version");
							String name = instance.getAppProperty("MIDlet-Name");
							StringBuffer buffer;
							// Built in its own buffer, leaving textBuffer untouched.
							insertParam(buffer = new StringBuffer(getString(120)), 0, version);
							insertParam(buffer, 1, name);
							text = buffer.toString();
							break;
						}
					case 138:
						text = getString(22);
						break;
					case 145:
						text = getString(183 + modeIndex);
						break;
					case 147:
						text = getString(184);
						break;
					case 149:
						text = getString(175 + minigame);
						break;
					case 151:
						{
							// Rounds are shown offset by 2, so round 0 reads as 2.
							String roundText = String.valueOf(playerCountIndex + 2);
							String opponentText = String.valueOf(roundsChoice + 2);
							resetText(getString(118));
							insertParam(textBuffer, 0, roundText);
							insertParam(textBuffer, 1, getString(139 + partyLevel));
							String result = textBuffer.toString();
							if (partyFormat > 0) {
								resetText(result);
								textBuffer.append('|');
								textBuffer.append(getString(119));
								insertParam(textBuffer, 2, getString(142 + minigame));
								insertParam(textBuffer, 3, opponentText);
								result = textBuffer.toString();
							}
							text = result;
							break;
						}
					case 154:
						resetText(getString(111 + partyFormat));
						if (partyFormat > 0) {
							insertParam(textBuffer, 0, getString(142 + minigame));
							insertParam(textBuffer, 1, getString(196 + roundsChoice));
						}
						text = textBuffer.toString();
						break;
					default:
						text = null;
						break;
				}
			} else {
				text = getString(textId + 90);
			}
			created.setText(text);
		} else if (kind == 2) {
			itemCount = getOptionCount();
			// The selection is clamped to the last item; with no items it becomes -1.
			if ((selectedItem = getOptionValue()) >= itemCount) {
				setOptionValue(selectedItem = itemCount - 1);
			}
		}
		layoutScreen();
		// The round clock reads the screen clock, so it is carried over the screen clock's reset.
		timer.rebase(clock.getElapsed());
		clock.reset();
		screenStartTime = clock.getElapsed();
		// The deadline is only reset when action 68 is allowed; otherwise it keeps its previous
		// value.
		if (isActionAllowed(lookupAction(68) & 0xff)) {
			int timeout;
			// Field 1's top 16 bits are a timeout; 0 means no deadline.
			if ((timeout = lookupTable(0, currentScreen, 1) >>> 16) > 0) {
				screenDeadline = screenStartTime + timeout;
			} else {
				screenDeadline = Integer.MAX_VALUE;
			}
		}
		switchingScreen = false;
		// A full redraw is requested only when the screen actually changed.
		requestRender(previous != screenId);
	}

	// ***
	private static boolean dispatchQueued(int key) {
		if (softkeyIds[key] != -128) {
			dispatchKey(key);
			resetKeys();
			return true;
		}
		return false;
	}

	// ***
	private static boolean dispatchPending() {
		if (pendingAction != -1) {
			return performAction(pendingAction);
		}
		return false;
	}

	// ***
	private static boolean performAction(int actionId) {
		// Cleared first so a failed or refused action is not retried by runPendingAction.
		pendingAction = -1;
		// An action matching the open popup confirms it instead of being looked up.
		if (popup != null && popup.getPageAction() == actionId) {
			popup.advance();
			resetInput();
			return true;
		}
		int previous = currentScreen;
		int action;
		// The looked-up value packs a permission code in the low byte, an action in bits 8 to 15
		// and an option in the bits above, read with a signed shift.
		if (!isActionAllowed((action = lookupAction(actionId)) & 0xff)) {
			return false;
		}
		runCommand(action >> 8 & 0xff);
		// only select an option if the action did not switch screens
		if (previous == currentScreen) {
			return navigate(action >> 16);
		}
		return false;
	}
  // ---- the numbered commands and the games' ticks
  /**
   * All game state is static. The single instance is kept only for MIDlet calls such as
   * getAppProperty and platformRequest.
   */
	private static int frameCounter;
	private static int[] valueTable = new int[72];
	private static final int[] keyBuffer = new int[16];
	private static int[] lookupTable = new int[129];
	private static int[] offsetTable;
	/**
	 * Restores all four values saved by cases 13 to 16 at once; the saves must run first or
	 * defaults come back.
	 */
	private static DataInputStream inputStream;
	private static int currentStage;
	private static int stageIndex;
	private static int[] stageList;
	private static int menuState;
	private static int menuCursor;
	private static int textY;
	private static short[] shortTable;
	private static int scrollX;
	private static int scrollY;
	private static int playerCountIndex;
	private static int minigame;
	private static int roundsChoice;
	private static int partyLevel;
	private static int stateStep;
	private static boolean keyLocked;
	private static boolean resumed;
	private static int[] rowOffsets;
	private static Graphics backGraphics;
	private static int roundScore;
	private static int lastHitTime;
	private static String statusMessage;
	private static boolean levelWon;
	private static int stepGap;
	private static int stepTick;
	private static boolean failed;
	private static boolean animating2;
	private static int frameStart2;
	private static int damageTaken;
	private static boolean finished;
	private static int speedLevel;
	private static byte[] scoreMultipliers;
	private static int challengeType;
	private static byte[][] mapRows;
	private static byte[][] stepRows;
	private static int stepRowMask;
	private static int phaseLength;
	private static int phaseStartTick;
	private static int lean;
	private static int angle;
	private static int angularVelocity;
	private static int playerOffsetY;
	private static int playerOffsetX;
	private static int drift;
	private static int driftSpeed;
	private static int acceleration;
	private static int prevInputDir;
	private static int leanDir;
	private static int swingPhase;
	private static int stepAccum;
	private static int tickLim;
	private static int tickStep;
	private static boolean aiEnabled;
	private static int leanShift;
	private static int lastDirection;
	private static boolean heldAtTurn;
	private static int phaseCount;
	private static int swingCount;
	private static int baseSpeed2;
	private static int swingSpeed;
	private static int lastDx;
	private static int lastDy;
	private static boolean fallen;
	private static int bonusTimer2;
	private static byte[] platforms;
	private static int[] rowSpeeds;
	private static int[] rowScroll;
	private static int goalColumn;
	private static int goalRow;
	private static int cursorCol;
	private static int hopRow;
	private static int hopStartCol;
	private static boolean hopping;
	private static int hopPhase;
	private static int prevPlayerPos;
	private static byte[] enemyColorIds;
	private static int[] spriteX;
	private static int[] enemyY;
	private static int[] slotStart;
	private static int[] enemyDelays;
	private static int[] enemyLifetimes;
	private static byte[] enemyStates;
	private static byte[] enemyColumns;
	private static byte[] enemySizes;
	private static int[] beamAngles;
	private static int[] barX;
	private static int[] barY;
	private static int[] barThrowTicks;
	private static byte[] barLength;
	private static byte[] throwHigh;
	private static int lastBarX;
	private static int newestBar;
	private static int beamVelocity;
	private static byte swingDir;
	private static int lastThrowTick;
	private static int ammoLeft;
	private static boolean boldText;
	private static boolean skipTitle;
	private static int lastMoveDir;
	private static int prevMoveDir;
	private static int moveDir;
	private static int fireState;
	private static int targetY;
	private static int lastFireTick;
	private static int[] boxHeading;
	private static int[] boxX;
	private static int[] boxY;
	private static int[] boxFlightTicks;
	private static byte[] boxSize;
	private static byte[] boxSpot;
	private static boolean[] boxFromLeft;
	private static boolean[] boxBait;
	private static int[] boxFlightStart;
	private static int[] extraFrames;
	private static Stopwatch timer;
	private static int tickCount;
	private static boolean partyMode;
	private static boolean isOver2;
	private static boolean canPause;
	private static boolean canSkip;
	private static boolean dirtyMenu;
	private static boolean levelOpened;
	private static int countUpStep;
	private static int[] counterTotals;
	private static int tickCount2;
	private static int partyPlayer;
	private static int partyRound;
	private static byte savedPlayerCount;
	private static byte savedMinigame;
	private static byte savedRounds;
	private static byte savedPartyLevel;
	private static int challengeTarget;
	private static int timeLimit;
	private static int challengeParam;
	private static boolean challengeWon;
	private static byte challengeNumber;
	private static int goldTarget;
	private static int sceneSeed;
	private static boolean endPending;
	private static int animStopTime;
	private static String gameLinkUrl;

	/**
	 * Runs one numbered command. Several numbers are deliberately empty, and unknown numbers do
	 * nothing.
	 */
	private static void runCommand(int cmd) {
		switch (cmd) {
			case 1 : {
				int argument = 4;
				loadStageData(50331648, argument, false);
				return;
			}
			case 2 : {
				int count = 256;
				loadStageData(16777219, count, false);
				return;
			}
			case 3 : {
				setChannelEnabled(true, 1);
				return;
			}
			case 4 : {
				setChannelEnabled(false, 1);
				return;
			}
			case 5 : {

				try {
					connecting = instance.platformRequest(gameLinkUrl);
				} catch (Exception ex) {
				}

				return;
			}
			case 6 :
				queueSoundStop();
				return;
			case 7 :
				proceed();
				return;
			case 8 : {
				int stageFlags = loadMask;
				int count = 128;
				loadStageData(stageFlags, count, false);
				return;
			}
			case 9 : {
				int stageFlags = loadMask;
				int count = 0;
				loadStageData(stageFlags, count, false);
				return;
			}
			case 10 :
				replanNeeded = true;
				return;
			case 11 : {
				setOptionValue(languageIndex);
				return;
			}
			case 12 :
				return;
			case 13 :
				savedPlayerCount = (byte) playerCountIndex;
				return;
			case 14 :
				savedMinigame = (byte) minigame;
				return;
			case 15 :
				savedRounds = (byte) roundsChoice;
				return;
			case 16 :
				savedPartyLevel = (byte) partyLevel;
				return;
			case 17 :
				playerCountIndex = savedPlayerCount;
				return;
			case 18 :
				minigame = savedMinigame;
				return;
			case 19 :
				roundsChoice = savedRounds;
				return;
			case 20 :
				partyLevel = savedPartyLevel;
				return;
			case 21 :
				if (!partyMode) {
					drawTitleScreen(false);
				}

				animStopTime = 0;
				return;
			case 22 :
				queueMusicStop(1000);
				animStopTime = frameCount;
				sceneSeed = minigame * 333;
				drawStageToBuffer(false, true);
				return;
			case 23 :
				animStopTime = 0;
				return;
			case 24 :
				return;
			case 25 :
				return;
			case 26 :
				drawTitleScreen(false);
				sceneSeed = minigame * 333;
				endPending = true;
				return;
			case 27 :
				drawStageToBuffer(false, false);
				if (minigame == 1) {
					switchToBackBuffer(0, 0);
					pushClip(11534541L, 0, -19);
					drawRingPosts();
					popClip();
					restoreGraphics(0, 0);
					break;
				} else if (minigame == 3) {
					switchToBackBuffer(0, 0);
					pushClip(11534541L, 0, -19);
					drawFloat();
					drawPole();
					popClip();
					restoreGraphics(0, 0);
				}

				return;
			case 28 :
				canContinue = !extendedMode;
				setColorScheme((byte) difficulty);
				return;
			case 29 :
				playerCountIndex = savedPlayerCount;
				minigame = savedMinigame;
				roundsChoice = savedRounds;
				partyLevel = savedPartyLevel;
				return;
			case 30 :
				timer.update();
				roundState = 1;
				TimedEvent.init();
				setCheatSwitches(false, false);
				skipTitle = false;
				return;
			case 31 :
				timer.pause();
				roundState = 2;
				animStopTime = frameCount;
				queueMusicStop(1000);
				return;
			case 32 :
				timer.update();
				roundState = 1;
				animStopTime = 0;
				heldActions = 0L;
				resetKeys();
				return;
			case 33 :
				resetState();
				return;
			case 34 :
				resetRows();
				return;
			case 35 :
				partyPlayer = 0;
				return;
			case 36 :
				partyRound = 0;
				return;
			case 37 : {
				skipTitle = true;
				resetState();
				canHold = false;
				return;
			}
			case 38 :
				return;
			case 39 :
				++partyPlayer;
				return;
			case 40 :
				++partyRound;
				return;
			case 41 :
				// minigame cycles 0 to 3 and chooses the game run by case 42.
				minigame = (minigame + 1) % 4;
				return;
			case 42 : {
				timer.accumulate();
				int elapsedMs;
				// For the first 2000 ms only timed events advance, and gameplay is held.
				roundStarting = (elapsedMs = timer.getElapsed()) < 2000;
				TimedEvent.advance(elapsedMs);
				boolean frozenNow = isFrozen();
				if (!roundStarting) {
					// Gameplay waits 2600 ms after lastHitTime unless the special state is on.
					if (elapsedMs - statusTime > 2600 || frozenNow) {
						++tickCount;
						// Outside a challenge game, the first tick only shows status 128 and does
						// not run the mode logic.
						if (!partyMode && challengeNumber != 0 || tickCount != 1) {
							switch (minigame) {
								case 0 : {

									for (int slot = 6; slot >= 0; --slot) {
										if (boxSize[slot] > 0) {
											int diff;
											if ((diff = tickCount - slotStart[slot]) == 10) {
												boxFlightStart[slot] = tickCount;
												int cellXi = spotX(slot);
												int cellYi = spotY(slot);
												// Ten ticks after spawn the box fixes its exit
												// heading, the angle from its icon to a point on its
												// own side.
												long packedPos = packLong(cellXi << 12, cellYi << 12);
												int angleValue = getAngle(subtractPacked(boxFromLeft[slot] ? -246290603782144L
														: 3342515349278720L, packedPos));
												boxHeading[slot] = angleValue;
											} else if (diff > 10) {
												int span = tickCount - boxFlightStart[slot];
												int dur = boxFlightTicks[slot];
												// frac runs from 0 at span 0 to 128 when span
												// reaches dur. For dur 20 and span 10 it is 64.
												int frac = (span << 7) / dur;
												boxSize[slot] = (byte) (28 - sin(frac >> 1, 24));
												if (boxSize[slot] == 4) {
													boxSize[slot] = 0;
												}

												if (span < dur) {
													int cellXi = spotX(slot);
													int cellYi = spotY(slot);
													// Boxes move from their entry point, x -14 or 190
													// and y 205, to their icon while span < dur, then
													// fly off along boxHeading.
													boxX[slot] = boxFromLeft[slot] ? -14 + sin(frac, cellXi - -14)
															: 190 + sin(frac, cellXi - 190);
													boxY[slot] = 205 + sin(frac, cellYi - 205);
												} else {
													long packedPos = packLong(boxX[slot] << 12, boxY[slot] << 12);
													int spanOff = !boxFromLeft[slot] && boxSpot[slot] != 1 ? -3000 : -8000;
													long sum = addPacked(
															packedPos,
															packLong(cos(boxHeading[slot], spanOff), -sin(boxHeading[slot], 3000)));
													// The packed long keeps x in its high 32 bits and y
													// in its low 32 bits, each in 12-bit fixed point.
													// Shifting by 12 gives pixels.
													boxX[slot] = (int) (sum >> 32) >> 12;
													boxY[slot] = (int) sum >> 12;
												}
											}
										}
									}

									if (!frozenNow) {
										int heldDirs = heldDirections(false);
										int tooSoon;
										if ((fireState = (tooSoon = tickCount - lastFireTick < 16 ? 1 : 0) == 0
												? (!isKeyHeld(Canvas.FIRE) && !isKeyPressed(Canvas.KEY_NUM5) ? 0 : 1) == 0 && !isUpHeld(false) ? 0 : -1
														: 0) < 0) {
											lastFireTick = tickCount;
											resetKeys();
											heldActions = 0L;
										}

										int dx = getDeltaX(heldDirs);
										moveDir = fireState >= 0 && tooSoon == 0 ? dx : 0;
										if (dx != 0) {
											facingX = dx;
										}

										if (animating2) {
											int none = 1;

											for (int slot = 6; slot >= 0; --slot) {
												if (boxSize[slot] > 0) {
													none = 0;
												}
											}

											if (none != 0) {
												if (tickCount - stepTick > 20) {
													stepTick = tickCount;
												} else if (tickCount - stepTick > 10) {
													stepGap = stepRows[0][0];
													setStatus(getString(128));
													stepTick = tickCount;
													animating2 = false;
												}
											}
										}

										int anyLarge = challengeType > 3 ? 1 : 0;

										for (int slot = 6; slot >= 0; --slot) {
											if (boxSize[slot] > 0) {
												int dt;
												// A box is judged only on the tick it arrives at its
												// icon. Any box still alive 10 ticks later is
												// removed.
												if ((dt = tickCount - boxFlightStart[slot]) == boxFlightTicks[slot]) {
													int side = boxSpot[slot] == 1 ? moveDir < 0 ? 1 : 0
															: boxSpot[slot] == 3 ? moveDir > 0 ? 1 : 0
																	: boxSpot[slot] == 4 ? targetY < 71 ? 1 : 0
																			: moveDir == 0 && targetY > 71 ? 1 : 0;
													int sideLim = boxBait[slot] ? Palette.boxColors.length - 1 : boxSpot[slot] - 1;
													if ((side == 0 && !boxBait[slot] || side != 0 && boxBait[slot]
															|| side != 0 && anyLarge != 0 && challengeParam != sideLim) && !invulnerable) {
														if (anyLarge == 0 || side != 0 || challengeParam == sideLim) {
															failed = true;
															setStatus(getString(23));
															if (boxBait[slot] || side != 0 && anyLarge != 0 && challengeParam != sideLim) {
																TimedEvent.scheduleSparks(
																		boxX[slot] << 12,
																		boxY[slot] << 12,
																		10,
																		boxSpot[slot] - 1,
																		boxBait[slot] ? 2000 : 1);
																boxSize[slot] = 0;
															}
														}
													} else if (!boxBait[slot]) {
														if (!failed && !isFrozen()) {
															if (challengeNumber != 0 && !partyMode) {
																++roundScore;
															} else {
																// Points per hit use partyLevel once partyMode is set,
																// otherwise difficulty: multipliers 10, 15 and 20
																// here. In a challenge challengeNumber game before partyMode each
																// hit counts as 1.
																int lvl = partyMode ? partyLevel : difficulty;
																int score = scoreMultipliers[slot]
																		* (lvl == 0 ? 10 : lvl == 1 ? 15 : 20);
																roundScore += score;
																TimedEvent.schedulePoints(
																		spotX(slot),
																		spotY(slot),
																		spotY(slot) - 22,
																		score);
															}
														}

														TimedEvent.scheduleSparks(
																boxX[slot] << 12,
																boxY[slot] << 12,
																10,
																boxSpot[slot] - 1,
																1);
														boxSize[slot] = 0;
													}
												} else if (dt >= boxFlightTicks[slot] + 10 && boxFlightStart[slot] > 0) {
													boxSize[slot] = 0;
												}
											}
										}

										if (tickCount - stepTick > stepGap && !failed && !animating2
												&& (!isFrozen() && !finished)) {
											advanceStep(true, false);

											if (!finished) {
												if (stepRowMask != 0) {
													animating2 = false;
													int probe = 6;

													// freeIdx becomes -1 when all seven slots are busy,
													// and no box is spawned.
													int freeIdx;
													while (true) {
														if (probe < 0) {
															freeIdx = -1;
															break;
														}

														if (boxSize[probe] == 0) {
															freeIdx = probe;
															break;
														}

														--probe;
													}

													int target = freeIdx;
													clearBox(freeIdx);
													if (target >= 0) {
														// If stepRowMask has several type bits set, the
														// highest type wins because each pass overwrites the
														// last.
														for (int type = 1; type < 5; ++type) {
															if ((stepRowMask & 1 << type) != 0) {
																boxSpot[target] = (byte) type;
																boxFromLeft[target] = stepRows[type][0] == 0;
																boxFlightTicks[target] = 8 + 1 * stepRows[type][1];
																stepGap = stepRows[type][2];
																boxBait[target] = stepRows[type][4] != 0;
																scoreMultipliers[target] = stepRows[type][5];
															}
														}

														slotStart[target] = tickCount;
														boxSize[target] = 28;
														boxX[target] = boxFromLeft[target] ? -14 : 190;
														boxY[target] = 205;
														stepTick = tickCount;
														// On the easiest difficulty early in a run,
														// durations stretch by half: boxFlightTicks 20 becomes 30.
														if (difficulty == 0 && stepsRead < 6 && !partyMode) {
															if (boxFlightTicks[target] > 1) {
																boxFlightTicks[target] += boxFlightTicks[target] >> 1;
															}

															if (stepGap > 1) {
																stepGap += stepGap >> 1;
															}
														}

														if (speedLevel > 0) {
															// Each speedLevel cuts a twentieth: speedLevel 5
															// turns boxFlightTicks 30 into 30 - 150 / 20 = 23.
															boxFlightTicks[target] -= speedLevel * boxFlightTicks[target] / 20;
															stepGap -= speedLevel * stepGap / 20;
														}
													}
												} else {
													animating2 = true;
												}
											}
										}

										drawnMoveDir = moveDir;
									}
									break;
								}
								case 1 : {
									int offset;
									if (!fallen && !frozenNow) {
										for (int row = 0; row < 4; ++row) {
											rowScroll[row] += rowSpeeds[row];
											// rowScroll wraps within 0 to 5120, five columns of 1024,
											// so rowScroll >> 10 is always a column 0 to 4. A value
											// landing exactly on 0 is moved to 5120.
											if (rowScroll[row] >= 5120) {
												rowScroll[row] -= 5120;
											}

											if (rowScroll[row] <= 0) {
												rowScroll[row] += 5120;
											}
										}

										if (cursorCol < 0) {
											cursorCol += 4;
										}

										if (cursorCol > 4) {
											cursorCol -= 5;
										}

										int heldDirs;
										int dX = getDeltaX(heldDirs = heldDirections(false));
										int dY = getDeltaY(heldDirs);
										if (!hopping && (dX != 0 || dY != 0)) {
											lastDx = dX != 0 ? dX : lastDx;
											lastDy = dY != 0 && (dY > 0 || hopRow > 0) ? dY : lastDy;
											hopStartCol = cursorCol;
											rightOffset = hopRow;
											int newRow = hopRow + dY;
											if (dY != 0 && newRow < 4 && newRow >= 0) {
												int oldCol = cursorCol;
												int oldRow = hopRow;
												// The difference of the two row positions is in
												// 1/1024 column units. Adding 512 before the shift
												// by 10 rounds to the nearest column, so switching
												// rows keeps the cursor over the closest cell.
												int delta = wrapDelta(oldCol, oldRow) + 512 - wrapDelta(oldCol, oldRow + dY);
												if ((cursorCol = (byte) (cursorCol + (delta >> 10))) < 0) {
													cursorCol += 5;
												}

												if (cursorCol > 4) {
													cursorCol -= 5;
												}

												hopRow += dY;
												hopping = true;
												hopPhase = 0;
												int moved;
												if ((moved = computeOffset(oldCol, oldRow) - computeOffset(cursorCol, hopRow)) < 0) {
													lastDx = 1;
												} else if (moved > 0) {
													lastDx = -1;
												}
											}

											if (dX != 0) {
												int nextPos = wrapPosition(cursorCol + dX, hopRow, true);
												int curPos = wrapPosition(cursorCol, hopRow, false);
												if (dX < 0 && nextPos < curPos || dX > 0 && nextPos > curPos) {
													if ((cursorCol = (byte) ((cursorCol + dX) % 5)) < 0) {
														cursorCol = 4;
													}

													hopping = true;
													hopPhase = 0;
												}
											}
										}

										// A row or column move runs for 8 ticks. Input, falling
										// and goal checks wait until hopPhase reaches 8.
										if (hopping && hopPhase < 8 && ++hopPhase == 8) {
											hopStartCol = cursorCol;
											rightOffset = hopRow;
											hopping = false;
											if (hopRow == 0) {
												lastDy = 1;
											}
										}

										int pos = wrapPosition(cursorCol, hopRow, false);
										// Cell lookup index is row * 5 plus the cursor column
										// shifted by that row's scroll (rowScroll >> 10, 0 to 4),
										// wrapped into five columns. A null platforms counts as
										// standing on a cell.
										int onCell = platforms != null
												&& platforms[(pos
														+ (rowScroll[hopRow] >> 10)) % 5
														+ hopRow * 5] == 0 ? 0 : 1;
										// Outside horizontal offsets 9 to 138 the cursor is off
										// the board, whatever the cell holds.
										if ((offset = computeOffset(cursorCol, hopRow)) < 9 || offset > 138) {
											onCell = 0;
										}

										if (onCell == 0 && !invulnerable && !hopping) {
											fallen = true;
											hopFallTick = tickCount;
											setStatus(getString(23));
										}

										// The goal also counts when the cursor stepped over it
										// between ticks, coming from the column on the far side.
										// A fall in this same tick does not reach it.
										if (!fallen && !hopping && !animating2 && (pos == goalColumn || pos == goalColumn + 1 && prevPlayerPos == goalColumn - 1
												|| pos == goalColumn - 1 && prevPlayerPos == goalColumn + 1)
												&& hopRow == goalRow) {
											if (!isFrozen()) {
												int gx = goalX();
												int gy = goalY();
												if (challengeNumber != 0 && !partyMode) {
													++roundScore;
												} else {
													int lvl;
													int score = (lvl = partyMode ? partyLevel : difficulty) == 0 ? 60
															: lvl == 1 ? 125 : 165;
													roundScore += score;
													TimedEvent.schedulePoints(gx, gy, gy - 72, score);
												}

												TimedEvent.scheduleStarburst(gx << 12, gy << 12);
											}

											nextBoard(true);
										} else if (animating2 && tickCount - stepTick > stepGap) {
											animating2 = false;
											stepTick = tickCount;
										}

										if (!hopping) {
											prevPlayerPos = pos;
										}
									}
									break;
								}
								case 2 : {
									if (!boldText) {
										boldText = true;
										trailDots--;
									}

									if (!frozenNow) {
										for (int beam = 1; beam >= 0; --beam) {
											if (barLength[beam] > 0) {
												if (beam == newestBar && tickCount - lastThrowTick < 10) {
													AppTHQplay.barY[beam] = 238
															- sin((tickCount - lastThrowTick << 7) / 10, 44);
												} else if (barThrowTicks[beam] < 0) {
													// Velocity gains less as it nears 16384, so it eases
													// toward a top speed. barX bounces between 290816
													// and 430080, pixels 71 and 105.
													beamVelocity += 4096 * (16384 - abs(beamVelocity)) / 16384 * swingDir;
													AppTHQplay.barX[beam] += beamVelocity;
													if (AppTHQplay.barX[beam] > 430080) {
														beamVelocity = 0;
														swingDir = -1;
													} else if (AppTHQplay.barX[beam] < 290816) {
														beamVelocity = 0;
														swingDir = 1;
													}

													AppTHQplay.barX[beam] = clamp(AppTHQplay.barX[beam], 290816, 430080);
													lastBarX = AppTHQplay.barX[beam];
													computeBarAngle(beam);
												} else {
													int flightTicks = tickCount - barThrowTicks[beam];
													long beamPos = packLong(AppTHQplay.barX[beam],
															AppTHQplay.barY[beam] << 12);
													int beamAngle = 256 - beamAngles[beam];
													int speed = 81920;
													long moved = addPacked(beamPos, packLong(cos(beamAngle, speed), -sin(beamAngle, speed)));
													AppTHQplay.barX[beam] = (int) (moved >> 32);
													AppTHQplay.barY[beam] = (int) moved >> 12;
													int step = (flightTicks << 7) / 10;
													barLength[beam] = (byte) max(0, 33 - sin(step, 46));
													if (throwHigh[beam] == 0 && AppTHQplay.barY[beam] <= 103) {
														barLength[beam] = 0;
													}

													if (barLength[beam] <= max(0, -13)) {
														barLength[beam] = 0;
													}
												}
											}
										}
									}

									TimedEvent.setSeed(555);

									for (int enemy = 8; enemy >= 0; --enemy) {
										if (slotStart[enemy] >= 0) {
											int age;
											// Enemy life stages: state 1 after delay + 5 ticks,
											// state 2 after delay + lifetime + 10. The slot is
											// removed after delay + lifetime + 15.
											if ((age = tickCount - slotStart[enemy]) - enemyDelays[enemy] - 10 > enemyLifetimes[enemy]) {
												enemyStates[enemy] = 2;
											} else if (age - 5 > enemyDelays[enemy]) {
												enemyStates[enemy] = 1;
											}

											// Columns are 33 pixels apart: column 1 is x 39 and
											// column 3 is x 105.
											spriteX[enemy] = 23 + (33 * (enemyColumns[enemy] - 1) + 16);
											if (isInWindow(enemy)) {
												enemyY[enemy] = (enemyStates[enemy] > 0 ? 121 : 149) - enemySizes[enemy];
											}
										}
									}

									boolean canFire = tickCount - lastThrowTick > 10;
									if (animating2) {
										int none = 1;

										for (int enemy = 8; enemy >= 0; --enemy) {
											if (slotStart[enemy] >= 0) {
												none = 0;
											}
										}

										if (none != 0) {
											animating2 = false;
											stepGap = stepRows[0][0];
											setStatus(getString(128));
											boldText = false;
											stepTick = tickCount;
										}
									}

									for (int beam = 1; beam >= 0; --beam) {
										if (barLength[beam] > 0) {
											for (int enemy = 8; enemy >= 0; --enemy) {
												if (barThrowTicks[beam] > 0) {
													int segment;
													int halfSegment;
													int radius = halfSegment = (segment = barLength[beam] / 3) >> 1;
													if (isInWindow(enemy)) {
														int beamY = AppTHQplay.barY[beam];
														boolean hit = false;
														int startX = (AppTHQplay.barX[beam] >> 12)
																- (barLength[beam] >> 1) + halfSegment;

														// The beam is tested at three points along its
														// length, each reaching halfSegment. After one point
														// hits, the rest are skipped.
														for (int part = 2; part >= 0; --part) {
															int pointX = startX + segment * (2 - part);
															int hitValue;
															if (hit) {
																hitValue = 1;
															} else {
																int ex = spriteX[enemy];
																int ey = enemyY[enemy];
																byte enemySize = enemySizes[enemy];
																byte beamFlagValue = throwHigh[beam];
																byte enemyState = enemyStates[enemy];
																int halfSize = enemySize >> 1;
																// An enemy still inside the lower band at row 149
																// counts as state 0, so only beams of flag 0 reach
																// it.
																if (enemyState > 0 && ey < halfSize + 149
																		&& ey > 149 - halfSize) {
																	enemyState = 0;
																}

																if (beamFlagValue == enemyState) {
																	int dxFixed = (pointX - ex) << 12;
																	int dyFixed = (beamY - ey) << 12;
																	int reachFixed = (radius + enemySize) << 12;
																	// Shifting the squared distance left by 12 before
																	// the root puts the result back on the same 12-bit
																	// fixed-point scale as reachFixed, so a hit is
																	// simply root <= reachFixed.
																	long remainder = (long) (mulFixed(dxFixed, dxFixed)
																			+ mulFixed(dyFixed, dyFixed))
																			<< 12;
																	// The loop starts at bit 2^42, an even power, so
																	// remainders below 2^44 are rooted; each pass shifts
																	// root right once and bit right twice.
																	long root = 0L;

																	// integer square root of the fixed-point distance
																	for (long bit = 4398046511104L; bit != 0L; bit >>= 2) {
																		long trial = root + bit;
																		root >>= 1;
																		if (trial <= remainder) {
																			remainder -= trial;
																			root += bit;
																		}
																	}

																	if ((int) root <= reachFixed) {
																		hitValue = 1;
																	} else {
																		hitValue = 0;
																	}
																} else {
																	hitValue = 0;
																}
															}

															hit = hitValue != 0;
														}

														if (hit) {
															TimedEvent.scheduleSparks(
																	spriteX[enemy] << 12,
																	enemyY[enemy] << 12,
																	10,
																	AppTHQplay.enemyColorIds[enemy] % Palette.enemyColors.length,
																	0);
															// With rank above 3 only enemies matching challengeParam
															// may be hit; others fail the run unless
															// invulnerable.
															if (AppTHQplay.challengeType > 3
																	&& (!invulnerable || animating2)
																	&& AppTHQplay.enemyColorIds[enemy] != challengeParam) {
																failed = true;
																setStatus(getString(23));
															}

															if (!failed && !isFrozen()) {
																if (challengeNumber != 0 && !partyMode) {
																	++roundScore;
																} else {
																	int lvl = partyMode ? partyLevel : difficulty;
																	int score = scoreMultipliers[enemy]
																			* (lvl == 0 ? 20 : lvl == 1 ? 30 : 40);
																	roundScore += score;
																	int ty1 = enemyStates[enemy] == 0 ? 149 : 93;
																	int ty2 = enemyStates[enemy] == 0 ? 93 : 37;
																	TimedEvent.schedulePoints(
																			23 + (33 * (enemyColumns[enemy] - 1) + 16),
																			ty1,
																			ty2 + 24,
																			score);
																}
															}

															removeTarget(enemy);
														}
													}
												} else if (!frozenNow && (isDownHeld(false) || isUpHeld(false)) && canFire) {
													throwHigh[beam] = (byte) (isDownHeld(false) ? 0 : 1);
													computeBarAngle(beam);
													allocBar();
													lastThrowTick = tickCount;
													barThrowTicks[beam] = tickCount;
													resetKeys();
													heldActions = 0L;
												}
											}
										}
									}

									if (tickCount - stepTick > stepGap && !animating2) {
										spawnTarget();
									}

									for (int enemy = 8; enemy >= 0; --enemy) {
										if (slotStart[enemy] >= 0
												&& tickCount - slotStart[enemy] > enemyDelays[enemy] + enemyLifetimes[enemy] + 15) {
											// With rank above 3, enemies not matching challengeParam
											// may leave freely. Others failing to be hit end the
											// run unless invulnerable.
											if (AppTHQplay.challengeType > 3 && AppTHQplay.enemyColorIds[enemy] != challengeParam) {
												removeTarget(enemy);
											} else {
												removeTarget(enemy);
												if (!invulnerable) {
													failed = true;
													setStatus(getString(23));
												}
											}
										}
									}
									break;
								}
								case 3 : {
									if (frozenNow) {
										settleFrame();
										decayOffset();
										break;
									}

									leanDir = getDeltaX(heldDirections(false));
									int swingSide;
									if (lean > 0 && angle <= 0) {
										swingSide = 1;
									} else if (lean < 0 && angle >= 0) {
										swingSide = 1;
									} else {
										swingSide = -1;
									}

									int holding = swingSide == leanDir && !heldAtTurn ? 1 : 0;
									if (aiEnabled) {
										int phaseTicks = tickCount - phaseStartTick;
										decayOffset();
										lean = lastDirection + sin((phaseTicks << 7) / phaseLength, leanShift);
										if (phaseTicks >= phaseLength - 1) {
											// Near the end of a phase the frame is 2 or 8 by side.
											// Mid phase it is 12 or 13.
											poseFrame = lean > 0 ? 2 : 8;
										} else if (phaseTicks < 4) {
											settleFrame();
										} else {
											poseFrame = lean > 0 ? 12 : 13;
										}

										if (drift > 0) {
											drift = max(0, drift - 4096);
										} else {
											drift = min(0, drift + 4096);
										}
									} else {
										lean = lastDirection > 0 ? -40 : 40;
										if ((stepAccum += tickStep) >= tickLim) {
											if (angularVelocity > 0 && angle == 10) {
												angularVelocity = -7;
												driftSpeed = 0;
												int rank = AppTHQplay.challengeType;
												if (!isFrozen()) {
													++swingCount;
												}

												if (!failed && rank != 2 && rank != 3 && !isFrozen()) {
													int lvl;
													int score = (lvl = partyMode ? partyLevel : difficulty) == 0 ? 20 : lvl == 1 ? 40 : 50;
													roundScore += score;
													int showScore = 1;
													if (challengeNumber != 0 && !partyMode) {
														// In a challenge game the score is capped at
														// challengeTarget. Below rank 2 the counter tracks
														// completed swings instead, and no score popup is
														// shown.
														roundScore = min(challengeTarget, roundScore);
														if (AppTHQplay.challengeType < 2) {
															roundScore = swingCount;
															showScore = 0;
														}
													}

													if (showScore != 0) {
														TimedEvent.schedulePoints(88, 79, 58, score);
													}
												}

												if (leanDir == prevInputDir && prevInputDir != 0) {
													heldAtTurn = true;
												}
											} else if (angularVelocity < 0 && angle == -25) {
												angularVelocity = 7;
											}

											stepAccum -= tickLim;
											// angle swings between -25 and 10 in steps of 7, and
											// the clamp makes it land exactly on the turn points
											// tested above.
											angle = clamp(angle += angularVelocity, -25, 10);
										}

										// stepSize is 52 divided by tickLim / tickStep. With
										// tickLim 2 and tickStep 1 the ratio is 2.0, giving 26 per
										// tick.
										int stepSize = divFixed(212992, divFixed(tickLim << 12, tickStep << 12)) >> 12;
										swingPhase -= stepSize;
										// Masking keeps swingPhase within 0 to 511 after the
										// subtraction.
										swingPhase &= 511;
										acceleration = (tickLim == 1 && tickStep == 1 ? fastSpeed : baseSpeed)
												+ (stepSize >> (angle >= 0 ? 2 : 3) << 6);
										if (leanDir != 0) {
											int frame = lean > 0 ? poseFrame : poseFrame - 6;
											if (leanDir > 0 && lean > 0 || leanDir < 0 && lean < 0) {
												int next = frame + 1;
												// Frames 0 to 5 are used for positive lean and
												// 6 to 11 for negative; each step moves one frame
												// and stops at the ends.
												poseFrame = 5 < next ? 5 : next;
											} else {
												int next = frame - 1;
												poseFrame = 0 > next ? 0 : next;
											}

											if (lean < 0) {
												int next = poseFrame + 6;
												poseFrame = 11 < next ? 11 : next;
											}
										} else {
											settleFrame();
										}
									}

									if (!aiEnabled && holding == 0) {
										if (heldAtTurn) {
											acceleration = damping * (lean > 0 ? -leanDir : leanDir);
										}

										if (swingSide > 0) {
											// The added amount shrinks as driftSpeed nears 20480 in
											// either direction, so it approaches that limit
											// without passing it.
											driftSpeed += acceleration * (20480 - abs(driftSpeed)) / 20480;
										} else {
											driftSpeed -= acceleration * (20480 - abs(driftSpeed)) / 20480;
										}

										drift += driftSpeed;
									}

									int tilt = lean > 0 ? 256 - angle : 256 + angle;
									// While invulnerable, failed or under the cheat of string 24,
									// the cursor position stays where it was.
									if (!invulnerable && !failed && (statusMessage == null || !statusMessage.equals(getString(24)))) {
										playerOffsetX = cos(tilt, drift);
										playerOffsetY = -sin(tilt, drift);
									}

									// The cursor fails once it is more than 16 pixels out on the
									// leaning side, or 18 on the other.
									if (abs(playerOffsetX >> 12) > (playerOffsetX > 0 && lean > 0
											|| lean < 0 && playerOffsetX < 0 ? 16 : 18)) {
										if (!failed) {
											stackFallTick = tickCount;
											setStatus(getString(23));
										}

										failed = true;
									}

									// A new phase starts after phaseLength ticks. The argument is true
									// in the AI, countdown or easy cases, and otherwise about 89
									// times in 100.
									if (tickCount - phaseStartTick > phaseLength) {
										nextPhase(animating2 || aiEnabled || phaseCount < 0
												|| !partyMode && difficulty == 0 && (challengeNumber == 0 && stepsRead < 3 || challengeNumber != 0)
												|| randomMod(100) > 10);
									}

									if (prevInputDir != leanDir) {
										heldAtTurn = false;
									}

									prevInputDir = leanDir;
									break;
								}
								default :
									break;
							}
						} else {
							setStatus(getString(128));
						}
					}

					int rank = challengeType;
					if (statusMessage == null || !statusMessage.equals(getString(24))) {
						// 227555 is about 55.56 in 12-bit fixed point, so the deduction grows by
						// roughly 55.5 budget units per tick. At tickCount 18 it is 18 * 227555 >>
						// 12 = 999, so a budget of challengeTarget * 1000 runs out after about 18 *
						// challengeTarget ticks.
						if (timeLimit - (mulFixed(tickCount << 12, 227555) >> 12) <= 0 && !frozenNow
								&& (rank == 2 || rank == 3 || isRace(rank))) {
							if (isRace(rank) && roundScore < challengeTarget) {
								setStatus(getString(23));
								// On the last stage the clock ran out before roundScore reached
								// challengeTarget, so status 23 is shown and the win status below is
								// skipped.
								break;
							}

							levelWon = true;
						} else if (rank < 0 || roundScore < challengeTarget || rank >= 2 && rank <= 3) {
							return;
						}

						setStatus(getString(24));
					}
				}

				return;
			}
			case 43 :
				initLabels();
				return;
			case 44 :
				animStopTime = frameCount;
				return;
			case 45 : {
				resetRows();
				return;
			}
			case 46 : {
				updateBest();
				return;
			}
			case 47 : {
				switchLanguage(languageIndex);
				return;
			}
			case 48 : {
				int dy;
				if ((dy = getDeltaY(getHeldDirection())) != 0) {
					setLanguage(languageIndex + dy);
					resetKeys();
					heldActions = 0L;
					requestRender(true);
				}

				return;
			}
			case 49 : {
				MIDlet midlet = instance;
				if (!extendedMode) {
					return;
				}

				try {
					String appProperty;
					// This only runs in demo mode. A missing property does nothing, and a failed
					// platform request is ignored.
					if ((appProperty = midlet.getAppProperty("VF-Live-URL")) != null) {
						midlet.platformRequest(appProperty);
					}
				} catch (Exception ex) {
				}

				return;
			}
			case 50 : {
				String appProperty;
				cheatsEnabled = (appProperty = instance.getAppProperty("Enable-Cheats")) != null
						&& "TRUE".equals(appProperty.trim());
				String appProperty1;
				extendedMode = (appProperty1 = ((MIDlet) instance).getAppProperty("Demo-Mode")) != null
						&& "TRUE".equals(appProperty1.trim());
				readGameLink();
				TimedEvent.init();
				readResource("/gameconstants");
				int offset = 0;
				// The reads must follow the resource layout byte for byte: skip 12, three start
				// ints, skip 24, then 2, 3, 3, 3, 3, 3 and 5 ints, skip 20, three enemy colours,
				// then skips of 12, 48, 44 and 3. The map bytes start at offset 275.
				offset += 12;
				Palette.startValues = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.startValues[n] = readInt(ioBuffer, offset);
					offset += 4;
				}

				offset += 24;
				Palette.pairValues = new int[2];

				for (int n = 0; n < 2; ++n) {
					Palette.pairValues[n] = readInt(ioBuffer, offset);
					offset += 4;
				}

				Palette.speedValues = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.speedValues[n] = readInt(ioBuffer, offset);
					offset += 4;
				}

				Palette.delayValues = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.delayValues[n] = readInt(ioBuffer, offset);
					offset += 4;
				}

				Palette.rangeValues = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.rangeValues[n] = readInt(ioBuffer, offset);
					offset += 4;
				}

				Palette.stepValues = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.stepValues[n] = readInt(ioBuffer, offset);
					offset += 4;
				}

				Palette.bonusValues = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.bonusValues[n] = readInt(ioBuffer, offset);
					offset += 4;
				}

				Palette.boxColors = new int[5];

				for (int n = 0; n < 5; ++n) {
					Palette.boxColors[n] = readInt(ioBuffer, offset);
					offset += 4;
				}

				offset += 20;
				Palette.enemyColors = new int[3];

				for (int n = 0; n < 3; ++n) {
					Palette.enemyColors[n] = readInt(ioBuffer, offset);
					offset += 4;
				}
				Palette.colors = Palette.baseColors = Palette.enemyColors;
				Palette.altColors = Palette.boxColors;

				offset += 12;
				offset += 48;
				(Palette.gradientColors = new int[1][2])[0][0] = 16757364;
				Palette.gradientColors[0][1] = 14122550;
				offset += 44;
				offset += 3;

				// gridSnapshot must already hold four rows of at least four bytes; this copies 16
				// bytes, offsets 275 to 290, row by row.
				for (int row = 0; row < 4; ++row) {
					for (int col = 0; col < 4; ++col) {
						gridSnapshot[row][col] = ioBuffer[offset];
						++offset;
					}
				}

				return;
			}
			case 51 : {
				int count = 0;
				if (loadStageData(16777225, count, false)) {
					System.gc();
				}

				return;
			}
			case 52 : {
				int count = 10;
				loadStageData(16777219, count, false);
				return;
			}
			case 53 : {
				int count = 0;
				loadStageData(16777219, count, false);
				return;
			}
			case 54 : {
				int count = 0;
				loadStageData(16777221, count, false);
				return;
			}
			case 55 : {
				// Shift binds looser than addition, so 1 << 7 + minigame sets bit 7 + minigame and 1 << 11
				// + minigame sets bit 11 + minigame. Minigame 2 sets bits 9 and 13, then bit 22 or 23 by
				// partyMode.
				loadStageData((0x1000001 | 1 << 7 + minigame | 1 << 11 + minigame) | (partyMode ? 4194304 : 8388608), 32, true);
				return;
			}
			case 56 : {
				int baseFlags = 0x1000001 | 1 << 7 + minigame | 0x200000;
				int count = 266;
				if (challengeWon) {
					count = 1290;
				}

				int stageFlags = baseFlags | 0x40;
				loadStageData(stageFlags, count, false);
				return;
			}
			case 57 : {
				int stageFlags = loadMask;
				int count = 266;
				loadStageData(stageFlags, count, false);
				return;
			}
			case 58 : {
				int stageFlags = loadMask;
				int count = 11;
				loadStageData(stageFlags, count, false);
				return;
			}
			case 59 : {
				int count = 16;
				loadStageData(16777221, count, false);
				return;
			}
			case 60 : {
				int count = 11;
				loadStageData(16777219, count, false);
				return;
			}
			case 61 : {
				int baseFlags = 0x1000001 | 1 << 7 + minigame | 0x200000;
				if (partyMode) {
					baseFlags |= 0x8000;
				}

				int stageFlags = baseFlags | 0x40;
				int count = 256;
				loadStageData(stageFlags, count, false);
				return;
			}
			case 62 :
				resetMessageState();
				return;
			case 63 : {
				if (partyMode) {
					playerNames = null;
				}

				resetMessageState();
				// Mode 2 has no label of its own and stores 15; the other modes store 13, 14 or
				// 16.
				int chosen = minigame == 0 ? 13 : minigame == 1 ? 14 : minigame == 2 ? -1 : 16;
				if ((minigame == 2 ? 1 : 0) != 0) {
					extraFrames[0] = 15;
					break;
				}

				extraFrames[0] = chosen;
				return;
			}
			case 64 : {
				resetMessageState();
				return;
			}
			case 65 : {
				resetMessageState();
				return;
			}
			case 66 :
				sceneSeed = 0;
				minigame = 0;
				endPending = true;
				return;
			case 67 :
				minigame = 0;
				return;
			case 68 : {
				TimedEvent.advance(clock.getElapsed());
				return;
			}
			case 69 :
				TimedEvent.advance(clock.getElapsed());
				return;
			case 70 :
				points = 0;

				for (int row = 0; row < 4; ++row) {
					for (int col = 0; col < 5; ++col) {
						cellStates[row][col] = 0;
					}
				}

				canContinue = false;
				return;
			case 71 :
				++difficulty;
				// levelOpened is true only the first time a tier is reached below 3. unlockedLevels is
				// capped at index 2, so tiers 2 and above share one entry.
				levelOpened = unlockedLevels[min(2, difficulty)] == 0 && difficulty < 3;
				unlockedLevels[min(2, difficulty)] = 1;
				return;
			case 72 : {
				int scoreVal = getScore();
				if (!partyMode) {
					goldTarget = points + scoreVal;
					// Counting up adds countUpStep per tick, at least 1. A score of 45 adds 2 per
					// tick.
					countUpStep = max(1, scoreVal / 20);
					int selectedIndex;
					boolean ok;
					if ((selectedIndex = lookupChallengeType()) >= 0) {
						// Choices 2 and 3 unlock only on a won level; the others need roundScore of
						// at least challengeTarget.
						if (selectedIndex == 2 || selectedIndex == 3) {
							ok = levelWon;
						} else if (roundScore >= challengeTarget) {
							ok = true;
						} else {
							ok = false;
						}
					} else {
						ok = false;
					}

					challengeWon = ok;
					if (ok) {
						cellStates[minigame][findSelected()] = 2;
						break;
					}
				} else {
					// After partyMode the score goes to the counter of the current bonus level, so
					// getBonusLevel must return 1 to 6 to fit counters.
					int slot = playerNumber() - 1;
					partyScores[slot] += scoreVal;
				}

				return;
			}
			case 73 : {
				challengeNumber = (byte) (findSelected() + 1);
				int selectedIndex = lookupChallengeType();
				// Each table row holds three values, one per difficulty, so index = selectedIndex
				// * 3 + difficulty. timeLimit is taken from the value before any split below.
				timeLimit = (challengeTarget = lookupTable(8, minigame, 0 + selectedIndex * 3 + difficulty)) * 1000;
				if (selectedIndex > 3) {
					// Past index 3 the value packs two numbers: 12005 gives challengeParam 5 and
					// challengeTarget 12, with timeLimit 12005000, or 5000 in minigame 1.
					challengeParam = challengeTarget % 1000;
					challengeTarget /= 1000;
					if (minigame == 1) {
						timeLimit = challengeParam * 1000;
					}
				}

				return;
			}
			case 74 :
				goldTarget = points - challengePrice();
				cellStates[minigame][findEmptySlot()] = 1;
				return;
			case 75 :
				points = goldTarget;
				return;
			case 76 :
				points = goldTarget;
				return;
			case 77 :
				return;
			case 78 :
				challengeNumber = 0;
				return;
			case 79 : {
				TimedEvent.advance(clock.getElapsed());
				points -= 50;
				// points stops at goldTarget, and pendingAction 77 is set on the tick it gets there.
				if ((points = max(goldTarget, points)) <= goldTarget) {
					pendingAction = 77;
				}

				return;
			}
			case 80 : {
				TimedEvent.advance(clock.getElapsed());
				points += countUpStep;
				if ((points = min(goldTarget, points)) >= goldTarget) {
					pendingAction = 77;
				}

				return;
			}
			case 81 : {
				int col = 0;

				int firstFree;
				while (true) {
					if (col >= 5) {
						firstFree = -1;
						break;
					}

					if (cellStates[minigame][col] != 2) {
						firstFree = col;
						break;
					}

					++col;
				}

				// firstFree is -1 when all five cells are bought, which places the marker at x 48.
				TimedEvent.scheduleSparks((68 + 10 * (firstFree - 1)) << 12, 45 << 12, 10, 0, -1);
				return;
			}
			case 82 : {
				TimedEvent.advance(clock.getElapsed());
				if (getDeltaX(heldDirections(false)) < 0) {
					pendingAction = 76;
				}

				return;
			}
			case 83 : {
				TimedEvent.advance(clock.getElapsed());
				if (getDeltaX(heldDirections(false)) > 0) {
					pendingAction = 76;
				}

				return;
			}
			case 84 :
				compactLoading = true;
				partyMode = false;
				minigame = 0;
				if (!canPause || vibrationOn) {
					canPause = true;
					setColorScheme((byte) 0);
					endPending = false;
					drawStageToBuffer(true, false);
				}

				partyScores = null;
				sortedScores = null;
				playerNames = null;
				System.gc();

				try {
					// The short pause follows the reference drops and collection, before the first
					// tile is checked. An interrupt is ignored.
					Thread.sleep(300L);
				} catch (Exception ex) {
				}

				proceed();
				canPause = true;
				return;
			case 85 :
				partyMode = true;
				partyPlayer = 0;
				partyRound = 0;
				return;
			case 86 :
				proceed();
				return;
			case 87 :
				setColorScheme((byte) difficulty);
				return;
			case 88 :
				canPause = false;
				return;
			case 89 : {
				pickAndAdvance();
				if (lastPick != 0) {
					requestRender(true);
				}

				return;
			}
			case 90 : {
				// The channel gets true only when all three flags are off.
				setChannelEnabled((!channelEnabled[1] && !channelEnabled[2] && !channelEnabled[0] ? 0 : 1) == 0, 1);
				requestRender(false);
				return;
			}
			case 91 : {
				canContinue = false;
				int stageFlags = loadMask;
				int count = 64;
				if (loadStageData(stageFlags, count, false)) {
					proceed();
				}

				return;
			}
			case 92 : {
				int stageFlags = loadMask;
				int count = 2;
				loadStageData(stageFlags, count, false);
				return;
			}
			case 93 :
				pickAndAdvance();
				return;
			case 94 : {
				pickAndAdvance();
				return;
			}
			case 95 :
				pickIndex();
				return;
			case 96 :
				splashImages = null;
				return;
			case 97 :
				partyScores = new int[6];
				sortedScores = new int[6];
				initLabels();

				for (int n = 0; n < 6; ++n) {
					partyScores[n] = 0;
					sortedScores[n] = 0;
				}

				setColorScheme((byte) partyLevel);
				drawTitleScreen(false);
				return;
			case 98 : {
				int stageFlags = (0x1000001 | (1 << 7 + minigame | 0x8000) | 0x200000) | 0x40;
				int count = 258;
				loadStageData(stageFlags, count, false);
				break;
			}
			case 99 :
				// Quits: the MIDlet is destroyed and tells the phone so.
				instance.destroyApp(true);
				instance.notifyDestroyed();
				return;
			default :
				break;
		}
	}
  // ---- Tall Stack and Hop Across
	private static Graphics canvasGraphics;
	private static int totalEntries;
	private static int CurrentMap;
	private static int MapCenterAxis;
	private static String selectLangText;
	private static int MapTheta;
	private static int MapPsi;
	private static int CenterX;
	private static int CenterY;
	private static int rollCounter;
	private static boolean backKeyDown;
	private static byte[][] attackPtrs;
	private static String Cheat;
	private static int animFrame2;
	private static int stepsRead;
	private static int stackFallTick;
	private static boolean stackFallEffectShown;
	private static int animFrame3;
	private static int randomState;
	private static int speedX;
	private static int speedY;
	private static int deathCount;
	private static int baseSpeed;
	private static int damping;
	private static int fastSpeed;
	private static int stage;
	private static boolean stageRaised;
	private static boolean hopFallEffectShown;
	private static int hopFallTick;
	private static byte[] previousPlatforms;
	private static int goalFrame;
	private static boolean autoRepeat;
	private static int lastSlot2;
	private static int roundState;

	private static void nextPhase(boolean advance) {
		if (finished) {
			return;
		}
		phaseStartTick = tickCount;
		if (advance) {
			advanceStep(false, false);
		}

		// advanceStep can set finished, so the flag is checked again before any state is changed.
		if (finished) {
			return;
		}
		byte statusFlag = 0;
		if (advance && (stepRowMask & 2) != 0) {
			phaseLength = stepRows[1][0];
			aiEnabled = false;
			// phaseCount 1000 is a latch. Once a forced slow phase happens it stops counting, and
			// no further forced phase can occur.
			boolean forced = phaseCount >= 0 && phaseCount != 1000 && randomMod(100) > 50 && (challengeNumber != 0 || stepsRead > 1);
			tickLim = forced ? 1 : stepRows[1][1];
			tickStep = forced ? 1 : stepRows[1][2];
			if (forced) {
				phaseCount = 1000;
			}

			statusFlag = stepRows[1][3];
			animating2 = stepRows[1][4] > 0;
		} else if (!advance || (stepRowMask & 4) != 0) {
			phaseLength = advance ? stepRows[2][0] : 9;
			aiEnabled = true;
			statusFlag = advance ? stepRows[2][1] : 0;
			lastDirection = lean;
			leanShift = (lean > 0 ? -40 : 40) << 1;
			angularVelocity = -7;
		}

		if (advance && phaseCount != 1000) {
			++phaseCount;
		}

		if (statusFlag > 0) {
			setStatus(getString(128));
		}

		// Stage rises only at attempts 5, 10 and 25, never past 3. It stays blocked while
		// stageRaised is set.
		if (!stageRaised && stepsRead > 0 && !partyMode && challengeNumber == 0 && stage < 3 && (stepsRead % 5 == 0 && stepsRead != 15 && stepsRead != 20 || stepsRead == 25)) {
			++stage;
			stageRaised = true;
		}

		// Speeds are reread from the table on every phase, so a stage change takes effect
		// immediately.
		baseSpeed = lookupTable(10, stage, 1);
		damping = lookupTable(10, stage, 2);
		fastSpeed = lookupTable(10, stage, 0);
	}

	private static void drawPole() {
		screenGraphics.setColor(Palette.colors[1]);
		fillRectAt(screenGraphics, 87, 136, 5, 19);
	}

	private static void drawFloat() {
		screenGraphics.setColor(Palette.colors[1]);
		fillRectAt(screenGraphics, 76, 158, 26, 11);
		fillCircleAt(screenGraphics, 76, 153, 26, 11);
		fillCircleAt(screenGraphics, 76, 162, 26, 11);
	}

	private static void decayOffset() {
		// Moves angle 5 toward zero per call without overshooting.
		if (angle < 0) {
			angle = min(angle + 5, 0);
		} else if (angle > 0) {
			angle = max(angle - 5, 0);
		}
	}

	private static void settleFrame() {
		// Steps animFrame2 one frame per call toward 2 or 8, depending on the sign of lean.
		int target = lean > 0 ? 2 : 8;
		if (poseFrame > target) {
			poseFrame = Math.max(poseFrame - 1, target);
		} else {
			poseFrame = Math.min(poseFrame + 1, target);
		}
	}

	private static void drawStack(boolean active) {
		int iconX = 0;
		int iconY = 0;
		int swayX = active ? lean : 40;
		int swayY = active ? angle : 0;
		boolean fixedPosition = !active || isFrozen();
		int baseX = fixedPosition ? 75 : 0;
		int baseY = fixedPosition ? 122 : 0;
		int offsetX = 0;
		int offsetY = 0;
		if (active) {
			// fixed-point point packed as (high word, low word), rotated and then shifted
			long packed = -87960930222080L;
			int packedHigh = (int) (packed >> 32);
			int packedLow = (int) packed;
			// The offset is rotated by swingPhase and added to the packed base. Both words carry
			// 12 fractional bits, which the >> 12 below removes.
			long rotated = addPacked(1319413953830912L, packLong(cos(swingPhase, packedHigh) - sin(swingPhase, packedLow), cos(swingPhase, packedLow) + sin(swingPhase, packedHigh)));
			if (!fixedPosition) {
				baseX = (int) (rotated >> 32) >> 12;
				baseY = (int) rotated >> 12;
			}
			iconX = lean < 0 ? baseX + 6 : baseX + 24;
			if (aiEnabled && poseFrame > 11) {
				iconX = baseX + 16;
			}
			iconY = baseY + 1;
			offsetX = playerOffsetX >> 12;
			offsetY = playerOffsetY >> 12;
		}

		boolean noHints = roundState == 0;
		if (noHints && active) {
			drawFloat();
		}

		if (!active || noHints) {
			drawPole();
		}

		int stepX = sin(swayX, 14);
		int stepY = sin(swayY, 21);

		for (int layer = 0; layer < 2; ++layer) {
			int rowStep = -2;
			int colStep = -2;
			screenGraphics.setColor(Palette.colors[layer]);
			int layerOffset = layer * 4;
			for (int ring = 4; ring >= 0; ring--) {
				int dx = stepX * colStep++;
				int dy = stepY * rowStep++;
				fillCircleAt(screenGraphics, baseX + dx, baseY + layerOffset + dy, 28, 21, 0, 360);
			}

			if (active) {
				if (stackFallTick < 0) {
					drawStackPlayer(screenGraphics, iconX + offsetX, iconY + offsetY, poseFrame);
				} else {
					iconX = lean < 0 ? 83 : 99;
					iconY = 122;
					int dropY = offsetY + 122;
					int dropX = iconX + offsetX;
					int elapsed = tickCount - stackFallTick;
					// Clips at y 174 so the dropping icon vanishes below that line. stackFallEffectShown
					// keeps the event to one per drop.
					setClipRect(screenGraphics, 0, 0, screenWidth, 174);
					if (elapsed < 15) {
						drawStackPlayer(screenGraphics, dropX, dropY + sin((elapsed << 7) / 15, 86), lean > 0 ? 2 : 8);
						if (!stackFallEffectShown) {
							stackFallEffectShown = true;
							TimedEvent.scheduleSplash(dropX, 174, 30);
						}
					} else {
						elapsed -= 15;
						// The first phase ends at the full 86 px drop. This phase rises 21 px over
						// 15 more ticks and then holds.
						drawStackPlayer(screenGraphics, dropX, dropY + 86 - (elapsed > 15 ? 21 : sin((elapsed << 7) / 15, 21)), lean > 0 ? 2 : 8);
					}

					setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
				}
			}
		}
	}

	private static void drawStackPlayer(Graphics graphics, int x, int y, int type) {
		drawFrame(graphics, 16, x, y, type);
	}

	private static int wrapPosition(int column, int row, boolean includeSpeed) {
		int result;
		// Subtracts the row's whole-cell scroll (rowScroll holds cells with a 10-bit fraction) and
		// wraps once into 0..4. Example: column 1 with rowScroll 3072 gives 1 - 3 = -2, then 3. A
		// single correction only works while the raw result stays within -5..9.
		if ((result = column - ((includeSpeed ? rowScroll[row] + (rowSpeeds[row] << 3) : rowScroll[row]) >> 10)) < 0) {
			result = result + 5;
		}

		if (result > 4) {
			result = result - 5;
		}

		return result;
	}

	private static int wrapDelta(int column, int row) {
		int result;
		// Same wrap in fixed point, where 5120 is five cells of 1024. The result is folded into
		// -1023..4096, so it is a signed distance rather than a plain index.
		if ((result = (column << 10) - rowScroll[row]) < 0) {
			result = result + 5120;
		}

		if (result > 4096) {
			result = result - 5120;
		}

		return result;
	}

	private static int computeOffset(int column, int row) {
		// Pixel x of a cell, with the sub-cell scroll scaled to 30 px. Example: cell 2 with a
		// fraction of 512 gives 31 + 60 - 15 + 3 = 79.
		int result = (31 + wrapPosition(column, row, false) * 30 - ((30 * (rowScroll[row] & 1023)) >> 10));
		return result + 3;
	}

	private static int goalX() {
		return -(goalRow * 0) + 35 - 4 + (30 + goalRow * 0) * goalColumn;
	}

	private static int goalY() {
		return 136 + (goalRow * 0 + 13) * goalRow + (cos(((goalRow << 7) + (animStopTime > 0 ? 0 : frameCount * 10)) % 511, 1) + 6);
	}

	private static void nextBoard(boolean updateTimer) {
		if (!isFrozen() && !finished) {
			advanceStep(true, true);
			if (finished) {
				return;
			}

			animating2 = false;
			if (stepRowMask == 0) {
				animating2 = true;
				stepGap = stepRows[0][0];
				setStatus(getString(128));
				advanceStep(true, true);
			}

			// Saves the previous layout so drawGrid can tell which cells changed during the
			// transition.
			System.arraycopy(platforms, 0, previousPlatforms, 0, 20);
			int cursorPosition = wrapPosition(cursorCol, hopRow, false);

			for (int row = 1; row < 5; ++row) {
				for (int column = 0; column < 5; ++column) {
					// stepRows rows 1..4 fill platforms rows 0..3. Column 5 is a speed
					// magnitude, column 6 its sign, and column 7 a marker anchor.
					platforms[column + (row - 1) * 5] = stepRows[row][column];
					// A 0 read at the player's cell in the player's row is replaced by 1 for that
					// column.
					if (column == cursorCol && row - 1 == hopRow && platforms != null && platforms[(cursorPosition + (rowScroll[hopRow] >> 10)) % 5 + hopRow * 5] == 0) {
						platforms[column + (row - 1) * 5] = 1;
					}
				}

				rowSpeeds[row - 1] = stepRows[row][5] * (stepRows[row][6] == 0 ? -1 : 1);
				if (stepRows[row][7] > 0) {
					goalColumn = stepRows[row][7];
					goalRow = (byte) (row - 1);
					// The marker frame is chosen at random from 0..2.
					goalFrame = (byte) randomMod(3);
				}
			}

			if (updateTimer) {
				stepTick = tickCount;
			}
		}
	}

	private static void drawRingPosts() {
		drawRings(17, 17);
		drawRings(158, 158);
	}

	private static void drawGrid(boolean animate) {
		int sinceChange = tickCount - stepTick;
		// For 10 ticks after nextBoard stamps stepTick, cells whose flag changed cross-fade
		// instead of popping.
		boolean transition = sinceChange < 10 && animate;
		int lastColumn = autoRepeat ? 3 : 4;
		boolean showAll = !animate || transition;

		for (int row = 3; row >= 0; row--) {
			setClipRect(screenGraphics, 23, 0, 130, screenHeight);
			for (int column = lastColumn; column >= 0; column--) {
				// platforms is 4 rows of 5. The % 5 index only stays in range while rowScroll is
				// non-negative.
				if (showAll || platforms == null || platforms[(column + (rowScroll[row] >> 10)) % 5 + row * 5] != 0) {
					int cellLeft = 29 + column * 30;
					int cellTop = 142 + row * 13;
					int drawX = cellLeft - (30 * (rowScroll[row] & 0x3ff) >> 10);
					int color = 14275840;
					int index = (column + (rowScroll[row] >> 10)) % 5 + row * 5;
					boolean changed = transition && previousPlatforms != null && platforms[index] != previousPlatforms[index];
					if (!transition || changed || platforms[index] != 0) {
						int fade = 0;
						if (drawX < 29 || drawX > 119 || changed) {
							if (changed) {
								int progress = sin((tickCount - stepTick << 7) / 10, 255);
								fade = platforms[index] == 0 ? progress : 255 - progress;
							} else {
								if (drawX < 29) {
									// Cells past the 29..119 band fade by their distance over 27
									// px. Example: drawX 15 gives (14 << 8) / 27 = 132.
									fade = (29 - drawX << 8) / 27;
								}
								if (drawX > 119) {
									fade = (drawX - 119 << 8) / 27;
								}
								fade = clamp(fade, 0, 255);
							}
							color = blendColor(color, blendColor(13627381, 2667992, row * 80), fade);
							// Fading cells also sink, by up to 5 px at fade 255.
							cellTop += fade * 6 >> 8;
						}

						screenGraphics.setColor(color);
						int shrink = fade * 27 >> 8;
						int width = 27 - shrink;
						int height = 10;
						int left = drawX + (shrink >> 1);
						int top = cellTop + cos(((row << 7) + (animStopTime <= 0 && !isPaused() ? frameCount * 10 : 0)) % 511, 1);
						fillRectAt(screenGraphics, left, top, width, height);
					}
				}
			}
		}

		setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
		if (!animate || roundState == 0) {
			drawRingPosts();
		}

		int fromY = 142 + 13 * hopRow + 3;
		int fromX = computeOffset(cursorCol, hopRow);
		int toY = 142 + 13 * rightOffset + 3;
		int toX = computeOffset(hopStartCol, rightOffset);
		// hopPhase moves in 128 steps out of 1024, so the hop takes 8 phases from the from cell
		// to the to cell.
		int remaining = 1024 - (hopPhase << 7);
		int hopX = fromX - ((fromX - toX) * remaining >> 10);
		int hopBaseY = fromY - ((fromY - toY) * remaining >> 10);
		// parabolic jump height, peaking halfway
		int arc = remaining;
		if (remaining > 511) {
			arc = 1023 - arc;
		}
		// At the fold point arc is 511, and 511 * 511 * 12 >> 18 gives a peak lift of 11 px.
		int hopY = hopBaseY - (arc * arc * 12 >> 18) + cos(((hopRow << 7) + (animStopTime <= 0 && !isPaused() ? frameCount * 10 : 0)) % 511, 1);

		for (int row = 3; row >= 0; row--) {
			if (animate) {
				if (goalRow == 3 - row && !animating2 && (statusMessage == null || !statusMessage.equals(getString(24)))) {
					int markerX = goalX();
					int markerY = goalY() - 5;
					int shown = tickCount - stepTick;
					// Over the first 16 ticks the clip grows upward from the marker's bottom,
					// revealing it gradually.
					if (shown < 16) {
						int visible = sin(shown << 3, 21);
						setClipRect(screenGraphics, 0, markerY + 10 - visible, screenWidth, visible);
						drawFrame(screenGraphics, 25, markerX, markerY, goalFrame);
						setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
					} else {
						drawFrame(screenGraphics, 25, markerX, markerY, goalFrame);
					}
				}

				if (hopRow == row) {
					if (hopFallTick < 0) {
						drawHopPlayer(screenGraphics, hopX - 9 + 17, hopY - 36);
					} else {
						int blockX = hopX - 9 + 8;
						int elapsed = tickCount - hopFallTick;
						setClipRect(screenGraphics, 0, 0, screenWidth, hopY + 5);
						if (elapsed < 8) {
							drawHopPlayer(screenGraphics, blockX, hopY - 36 + 5 + sin((elapsed << 7) / 8, 72));
							if (!hopFallEffectShown) {
								hopFallEffectShown = true;
								TimedEvent.scheduleSplash(blockX, hopY + 5, 34);
							}
						} else {
							elapsed -= 8;
							int landY = hopY + 36 - (elapsed > 20 ? 10 : sin((elapsed << 7) / 20, 10));
							// Pushes the landed block out of the ring columns at x 17 and 158 that
							// drawRingPosts draws.
							if (blockX > 17 && blockX < 41) {
								blockX = 16;
							} else if (blockX > 134 && blockX < 158) {
								blockX = 159;
							}

							drawHopPlayer(screenGraphics, blockX, landY);
						}

						setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
					}
				}
			}
		}
	}

	private static void drawRings(int startX, int endX) {
		// Step between five rings in 10-bit fixed point, across 4 gaps.
		int stepX = (startX - endX << 10) / 4;
		int ringX = 0;
		int ringY = 0;
		int wobble = animStopTime <= 0 && !isPaused() ? frameCount * 10 : 0;

		for (int ring = 4; ring >= 0; ring--) {
			int position = 4 - ring;
			int size = 8 + position * 1;
			int prevX = ringX;
			int prevY = ringY;
			ringX = startX - (stepX * position >> 10);
			// Each ring sits about 14 px lower than the previous one. Example: position 1 gives
			// 136 + 14 = 150.
			ringY = 136 - (position * -14080 >> 10) + cos(((position + 1 << 7) + wobble) % 511, 1);
			// ringX starts at 0, so no line is drawn before the first ring.
			if (prevX != 0) {
				screenGraphics.setColor(0);
				drawLineAt(screenGraphics, ringX, ringY, prevX, prevY);
			}

			screenGraphics.setColor(16711680);
			int half = size >> 1;
			fillCircleAt(screenGraphics, ringX - half, ringY - half, size, size);
		}
	}

	private static void drawHopPlayer(Graphics graphics, int x, int y) {
		drawFrame(graphics, 14, x, y, 0);
	}

	private static void resetRows() {
		if (minigame == 1) {
			autoRepeat = true;

			for (int row = 0; row < 4; ++row) {
				rowScroll[row] = 0;
			}
		}
	}

	private static void computeBarAngle(int index) {
		long packedX = packLong(barX[index], 794624);
		int arcX = 159744 + mulFixed(405504, divFixed(barX[index] - 290816, 139264));
		long packedY = packLong(arcX, throwHigh[index] == 0 ? 610304 : 495616);
		beamAngles[index] = getAngle(subtractPacked(packedX, packedY));
		// trailRadius always mirrors the angle most recently computed for any slot.
		trailRadius = beamAngles[index];
	}
  // ---- Target Tap and Quick Catch, rounds, scores and the party ranking
    private static int tileSize;
    private static int symbolSize;
    private static int slotCount;
    private static int animFrame;
    private static int extra;
    private static int gold;
    private static int focusIndex;
    private static boolean forceRedraw;
    private static boolean confirmed;
    private static int[] actions;
    private static byte[] stepOrder;
    private static byte[][] levelData;
    private static byte[][][] stepLibrary;
    private static boolean isBonus;
    private static boolean savedFlag;
    private static int facingX;
    private static boolean roundStarting;
    private static int[] partyScores;
    private static int[] sortedScores;
    private static int lastPick;
    private static StringBuffer labelBuffer;
    private static byte[][] layerItems;

    private static void spawnTarget() {
        if (!isFrozen() && !finished) {
            advanceStep(true, false);
            if (finished) {
                return;
            }
            if (stepRowMask == 0) {
                animating2 = true;
                return;
            }
            animating2 = false;
            int slot = -1;
            // Slots 0..8 are free while slotStart is negative; the highest free index is taken
            // first.
            for (int i = 8; i >= 0; --i) {
                if (slotStart[i] < 0) {
                    slot = i;
                    break;
                }
            }
            if (slot >= 0) {
                int queueDelay = 0;
                int columnBusy = 0;
                int queued = 0;
                // Halves then scales by 3/4, e.g. a mask value of 20 gives 10 * 12 >> 4 = 7.
                enemySizes[slot] = (byte)((stepRows[1][0] >> 1) * 12 >> 4);
                enemyColumns[slot] = stepRows[1][1];
                if (enemyColumns[slot] == 0) {
                    int tries = 0;
                    enemyColumns[slot] = 1;
                    int column = min(4, 1 + randomMod(4));
                    boolean columnFree;
                    // pick a value 1..4 that no active slot uses
                    do {
                        columnFree = true;
                        for (int j = 0; j < 9; ++j) {
                            if (slotStart[j] >= 0 && column == enemyColumns[j]) {
                                columnFree = false;
                            }
                        }
                        if (columnFree) {
                            enemyColumns[slot] = (byte)column;
                            break;
                        }
                        ++column;
                        ++tries;
                        if (column > 4) {
                            column = 1;
                        }
                    } while (tries < 4);
                    int pass = 0;
                    if (!columnFree) {
                        // all values taken: move on while a running slot still holds this value,
                        // unless every active slot with it is already flagged
                        while (true) {
                            columnBusy = 0;
                            for (int k = 0; k < 9; ++k) {
                                // Slots whose elapsed ticks have passed both windows plus margins
                                // (delay + lifetime + 10) count as finished and do not block a
                                // value.
                                if (slotStart[k] < 0 || tickCount - slotStart[k] - 5 >= enemyLifetimes[k] + enemyDelays[k] + 5
                                        || enemyColumns[slot] != enemyColumns[k]) {
                                    continue;
                                }
                                columnBusy = 1;
                                if (enemyStates[k] <= 0) {
                                    continue;
                                }
                                boolean noneLow = true;
                                for (int l = 0; l < 9; ++l) {
                                    if (slotStart[l] >= 0 && enemyColumns[slot] == enemyColumns[l] && enemyStates[l] == 0) {
                                        noneLow = false;
                                    }
                                }
                                if (!noneLow) {
                                    continue;
                                }
                                queued = 1;
                                queueDelay = enemyLifetimes[k];
                                pass = 3;
                                break;
                            }
                            ++pass;
                            if (columnBusy != 0 && pass < 4 && queued == 0) {
                                ++enemyColumns[slot];
                                if (enemyColumns[slot] > 4) {
                                    enemyColumns[slot] = 1;
                                }
                            }
                            if (columnBusy == 0 || pass >= 4) {
                                break;
                            }
                        }
                    }
                }
                stepGap = stepRows[1][2];
                // stepRows[1] must hold at least seven entries, indices 0..6.
                enemyDelays[slot] = ((columnBusy != 0 && queued != 0) ? queueDelay : stepRows[1][3]);
                enemyLifetimes[slot] = stepRows[1][4];
                scoreMultipliers[slot] = stepRows[1][5];
                // Easy difficulty on early attempts stretches timings by half, e.g. 6 becomes 9;
                // values of 0 or 1 stay as they are.
                if (difficulty == 0 && stepsRead < 10 && !partyMode) {
                    if (stepGap > 1) {
                        stepGap += stepGap / 2;
                    }
                    if (enemyDelays[slot] > 1) {
                        enemyDelays[slot] += enemyDelays[slot] / 2;
                    }
                    if (enemyLifetimes[slot] > 1) {
                        enemyLifetimes[slot] += enemyLifetimes[slot] / 2;
                    }
                }
                enemyColorIds[slot] = stepRows[1][6];
                enemyStates[slot] = 0;
                slotStart[slot] = tickCount;
                stepTick = tickCount;
            }
        }
    }
    
    private static void removeTarget(final int slot) {
        // -10000 marks the slot free; any negative slotStart counts as free, and it also keeps the
        // slot's tick windows far in the past.
        slotStart[slot] = -10000;
        enemyStates[slot] = 0;
    }
    
    private static void allocBar() {
        int bar = -1;
        for (int i = 1; i >= 0; --i) {
            // Bar slots 0..1 are free while barLength is 0; slot 1 is taken first.
            if (barLength[i] == 0) {
                bar = i;
                break;
            }
        }
        if (bar >= 0) {
            newestBar = bar;
            initBar(bar);
        }
    }
    
    private static void initBar(final int bar) {
        throwHigh[bar] = 0;
        barX[bar] = lastBarX;
        barLength[bar] = 33;
        // The bar starts its own length below the bottom edge, out of sight.
        barY[bar] = screenHeight + 33;
        beamAngles[bar] = 0;
        // -10000 marks no direction yet.
        barThrowTicks[bar] = -10000;
        beamVelocity = 0;
    }
    
    private static void drawTargetTransition(final Graphics graphics, final int ticks, final int duration, final int slot, final int kind) {
        // Clipping at row 149 hides any part of the marker below the baseline.
        setClipRect(graphics, 0, 0, AppTHQplay.screenWidth, 149);
        final boolean rising = kind == 1;
        final boolean dipLow = kind == 10;
        final boolean dipHigh = kind == 20;
        final int size = enemySizes[slot] << 1;
        int travel;
        if (kind < 0) {
            travel = size + 28;
        }
        else if (kind == 0) {
            travel = size;
        }
        else {
            travel = ((!dipLow && !dipHigh) ? (rising ? (28 + enemySizes[slot]) : (121 + enemySizes[slot])) : (enemySizes[slot]));
        }
        // Progress scaled to 0..128, e.g. ticks = duration gives 128; duration must not be zero.
        final int fraction = (ticks << 7) / duration;
        enemyY[slot] = ((kind < 0) ? (size + 149 - sin(fraction, travel)) : ((kind == 0) ? (travel + 149 - sin(fraction, travel)) : (dipLow ? (149 + sin(fraction, travel)) : (dipHigh ? (121 + sin(fraction, travel)) : (rising ? (149 - sin(fraction, travel) + enemySizes[slot]) : (121 - sin(fraction, travel) + enemySizes[slot]))))));
        drawTarget(graphics, enemyColorIds[slot], spriteX[slot], enemyY[slot], slot, size);
        setClipRect(graphics, 0, 0, AppTHQplay.screenWidth, AppTHQplay.screenHeight);
    }

    private static void drawIdleTargets(final boolean intro) {
        // Fixed seed makes nextRandom return the same sequence every frame, so each bar keeps its
        // size and speed.
        TimedEvent.setSeed(555);
        // A running hint timer freezes the bar animation at phase 0.
        final int clockTime = (animStopTime > 0) ? 0 : clock.getElapsed();
        final int elapsed = timer.getElapsed();
        for (int i = 3; i >= 0; --i) {
            // Scales by 3/4, e.g. a random value of 5 gives 20 * 12 >> 4 = 15.
            final int size = (15 + TimedEvent.nextRandom(20)) * 12 >> 4;
            // Bars sit 33 pixels apart at x = 39, 72, 105, 138.
            final int x = 23 + (i * 33 + 16);
            if (intro) {
                if (elapsed < 1024) {
                    setClipRect(AppTHQplay.screenGraphics, 0, 0, AppTHQplay.screenWidth, 149);
                    drawTarget(AppTHQplay.screenGraphics, i, x, 149 + sin(elapsed >> 3, size), i, size);
                    setClipRect(AppTHQplay.screenGraphics, 0, 0, AppTHQplay.screenWidth, AppTHQplay.screenHeight);
                }
            }
            else {
                drawTarget(AppTHQplay.screenGraphics, i, x, 149 + sin((clockTime << 7) / (i * 72 + TimedEvent.nextRandom(512)), 1), i, size);
            }
        }
    }
    
    private static void drawTarget(final Graphics graphics, final int type, final int x, final int y, final int slot, final int size) {
        if (roundState > 0) {
            saveClip(graphics);
        }
        // Markers are only drawn in the band of rows 19..148.
        setClipRect(graphics, 0, 19, AppTHQplay.screenWidth, 130);
        TimedEvent.setSeed(555);
        if (roundState > 0 && slot >= 0) {
            graphics.setColor(0);
            // Shadow offset is about 1.19 times the gap to the baseline, e.g. a gap of 32 gives 32
            // * 38 >> 5 = 38.
            final int shadowOffset = (enemyStates[slot] == 2) ? ((149 - (y + size)) * 38 >> 5) : 0;
            drawLineAt(graphics, x, y + shadowOffset, x, y + 42 + shadowOffset);
        }
        // The icon is centred on x and its bottom edge sits at y.
        drawDisc(graphics, x - (size >> 1), y - size, size, type, false);
        // Without an active hint the clip is reset to the full screen instead of restored.
        if (roundState == 0) {
            setClipRect(graphics, 0, 0, AppTHQplay.screenWidth, AppTHQplay.screenHeight);
        }
        else {
            restoreClip(graphics);
        }
    }
    
    private static boolean isInWindow(final int slot) {
        final int age = tickCount - slotStart[slot];
        // Two active windows separated by a five-tick gap, e.g. delay 4 and lifetime 6 give ticks
        // 5..9 and 14..20 after slotStart.
        return (age >= 5 && age <= 5 + enemyDelays[slot]) || (age >= 10 + enemyDelays[slot] && age <= 10 + enemyDelays[slot] + enemyLifetimes[slot]);
    }
    
    private static int sideFrame(final int pose) {
        // Adds three when facingX is zero or negative.
        return (facingX > 0) ? pose : (pose + 3);
    }
    
    private static void drawPointer(final Graphics graphics, final int x, final int y, final int frame) {
        drawFrame(graphics, 13, x, y, frame);
    }
    
    private static void clearBox(final int slot) {
        boxHeading[slot] = 0;
        scoreMultipliers[slot] = 0;
        boxX[slot] = 0;
        boxY[slot] = 0;
        boxSize[slot] = 0;
        boxFlightTicks[slot] = 0;
        slotStart[slot] = -10000;
        boxFlightStart[slot] = -10000;
        boxSpot[slot] = 0;
        boxBait[slot] = false;
        boxFromLeft[slot] = true;
    }
    
    private static void drawDisc(final Graphics graphics, final int x, final int y, final int size, int colorIdx, final boolean alt) {
        // Java keeps the sign of %, so a negative colorIdx stays negative and selects the fixed colour
        // below.
        colorIdx %= (alt ? Palette.altColors.length : Palette.colors.length);
        final int rgb = (colorIdx < 0) ? 4505309 : (alt ? Palette.altColors[colorIdx] : Palette.colors[colorIdx]);
        graphics.setColor(rgb);
        fillCircleAt(graphics, x, y, size, size, 0, 360);
    }
    
    private static int spotX(final int slot) {
        // Column 1 shifts left by 43, column 3 right by 43, any other value stays at 89.
        return 89 + ((boxSpot[slot] == 1) ? -43 : ((boxSpot[slot] == 3) ? 43 : 0));
    }
    
    private static int spotY(final int slot) {
        // Index 4 lifts the icon to 59; every other index gives 98.
        return 65 + 31 + ((boxSpot[slot] == 4) ? -37 : 2);
    }
    
    private static String rankingText() {
        final int playerCount = playerCountIndex + 2;
        final boolean[] used = new boolean[playerCount];
        sortScores(playerCount);
        labelBuffer.setLength(0);
        for (int i = 0; i < playerCount; ++i) {
            final String scoreText = String.valueOf(sortedScores[i]);
            resetText(getString(i + 205));
            // The used flags stop tied scores from showing the same name twice; the first unused
            // entry with a matching score wins.
            for (int j = 0; j < playerCount; ++j) {
                if (partyScores[j] == sortedScores[i] && !used[j]) {
                    // playerNames is 1-based, so slotCount + 2 must not exceed 6.
                    insertParam(AppTHQplay.textBuffer, 0, playerNames[j + 1]);
                    used[j] = true;
                    break;
                }
            }
            insertParam(AppTHQplay.textBuffer, 1, scoreText);
            labelBuffer.append(AppTHQplay.textBuffer.toString());
            // Every entry, including the last, ends in '|'.
            labelBuffer.append('|');
        }
        return labelBuffer.toString();
    }
    
    private static void initLabels() {
        if (partyMode) {
            playerNames = new String[7];
            // Index 0 is left null because names are read from index 1.
            for (int i = 1; i < 7; ++i) {
                playerNames[i] = getString(147 + i);
            }
        }
    }
    
    private static void drawTextScreen(final String caption, final boolean withBackground, final boolean noCaption, final boolean b3) {
        if (withBackground) {
            drawBackground();
        }
        drawFramedPanel(noCaption ? (b3 ? 1970552476729415L : 19703476009500743L) : 8444365273038988L, 0);
        if (!noCaption) {
            drawLabel(9007323816132627L, caption, 0, 0);
        }
        drawSoftkeyLabels();
        drawTextBox(noCaption ? (b3 ? 3096469562916927L : 20829393095688255L) : 9851860415021161L, 24207058450907140L,
                24207539487244292L, 0);
    }

    private static void resetState() {
        timer.reset();
        roundState = 0;
        TimedEvent.count = 0;
        // skipTitle skips the title screen once and is then cleared.
        if (!skipTitle) {
            drawTitleScreen(false);
        }
        skipTitle = false;
        boldText = true;
        animStopTime = 0;
        roundStarting = false;
        // Drops the arrays of the current minigame before System.gc so their memory can be reclaimed.
        switch (minigame) {
            case 0: {
                boxHeading = null;
                boxX = null;
                boxY = null;
                boxFlightTicks = null;
                boxSize = null;
                boxSpot = null;
                boxFromLeft = null;
                boxBait = null;
                break;
            }
            case 1: {
                previousPlatforms = null;
                rowSpeeds = null;
                break;
            }
            case 2: {
                enemyColorIds = null;
                spriteX = null;
                enemyY = null;
                enemyDelays = null;
                enemyLifetimes = null;
                enemyStates = null;
                enemyColumns = null;
                enemySizes = null;
                beamAngles = null;
                barX = null;
                barY = null;
                barThrowTicks = null;
                barLength = null;
                throwHigh = null;
                break;
            }
        }
        // Modes 0 and 2 also release the slot start and flag arrays that both of them use.
        if (minigame % 2 == 0) {
            scoreMultipliers = null;
            slotStart = null;
        }
        stepOrder = null;
        levelData = null;
        stepLibrary = null;
        stepRows = null;
        System.gc();
    }

    private static boolean isOneGameParty() {
        return partyFormat != 0;
    }

    private static boolean allDone() {
        // Demo mode only needs row 0 complete; otherwise rows 0..3 must all be full.
        if (extendedMode) {
            return rowFull(0);
        }
        for (int i = 0; i < 4; ++i) {
            if (!rowFull(i)) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean rowFull(final int game) {
        for (int i = 0; i < 5; ++i) {
            // A cell counts as done only in state 2.
            if (cellStates[game][i] != 2) {
                return false;
            }
        }
        return true;
    }
    
    private static boolean updateBest() {
        // Only a strictly higher count replaces the stored best, so a tie returns false.
        if (roundScore > bestScores[minigame]) {
            bestScores[minigame] = roundScore;
            return true;
        }
        return false;
    }
    
    private static int playerNumber() {
        if (partyMode) {
            return partyPlayer + 1;
        }
        return 0;
    }
    
    private static int getScore() {
        if (challengeNumber != 0 && !partyMode) {
            return 0;
        }
        return roundScore;
    }
    
    private static int challengePrice() {
        for (int i = 0; i < 5; ++i) {
            if (cellStates[minigame][i] == 0) {
                return lookupTable(12, i, 0 + difficulty);
            }
        }
        // Returns 0 when every cell is taken, unlike findEmptySlot, which returns -1.
        return 0;
    }
    
    private static int findEmptySlot() {
        for (int i = 0; i < 5; ++i) {
            if (cellStates[minigame][i] == 0) {
                return i;
            }
        }
        return -1;
    }
    
    private static int findSelected() {
        for (int i = 0; i < 5; ++i) {
            if (cellStates[minigame][i] == 1) {
                return i;
            }
        }
        return -1;
    }
    
    private static int lookupChallengeType() {
        if (challengeNumber != 0 && !partyMode) {
            // The table column is difficulty * 5 plus the selected cell.
            return lookupTable(9, minigame, 0 + difficulty * 5 + findSelected());
        }
        return -1;
    }

    private static boolean hasItem(final int tier) {
        return (unlockedLevels[tier] > 0 && !extendedMode) || (tier == 0 && extendedMode);
    }
    
    private static boolean hasSelected() {
        for (int i = 0; i < 5; ++i) {
            if (cellStates[minigame][i] == 1) {
                return true;
            }
        }
        return false;
    }
    
    private static int findWinner() {
        final int playerCount = playerCountIndex + 2;
        sortScores(playerCount);
        boolean tie = true;
        for (int i = 0; i < playerCount - 1; ++i) {
            if (partyScores[i] != partyScores[i + 1]) {
                tie = false;
            }
        }
        // A tie between the first two sortedScores values, or all partyScores values being equal, means
        // there is no single match.
        if (sortedScores[0] == sortedScores[1]) {
            tie = true;
        }
        if (tie) {
            return -1;
        }
        for (int j = 0; j < playerCount; ++j) {
            if (partyScores[j] == sortedScores[0]) {
                // Returns a 1-based index that lines up with playerNames.
                return j + 1;
            }
        }
        return -1;
    }
    
    private static void pickAndAdvance() {
        pickIndex();
        TimedEvent.advance(clock.getElapsed());
    }
    
    private static int pickIndex() {
        final int dx = getDeltaX(getHeldDirection());
        lastPick = dx;
        if (dx != 0) {
            final int stateLimit = getOptionCount();
            // Wraps past the end back to 0; a negative result wraps to the last value, which
            // matches a step of -1.
            int newValue = (getOptionValue() + dx) % stateLimit;
            if (newValue < 0) {
                newValue = stateLimit - 1;
            }
            setOptionValue(newValue);
            resetKeys();
            // Clearing heldActions after a change restarts whatever timing reads it.
            heldActions = 0L;
            if (extendedMode) {
                onSelectionChanged(true);
            }
        }
        return dx;
    }
    
    private static boolean isRace(final int type) {
        return type > 3 && minigame == 1;
    }
    
    private static boolean canContinue() {
        return !extendedMode || partyMode || minigame == 0;
    }
    
    private static String formatTime(int rest) {
        labelBuffer.setLength(0);
        final String divider = getString(129);
        // Under one second shows zero minutes and zero seconds.
        if (rest < 1000) {
            final String zeros = "00";
            labelBuffer.append(zeros);
            labelBuffer.append(divider);
            labelBuffer.append(zeros);
            return labelBuffer.toString();
        }
        rest /= 1000;
        final int minutes = rest / 60;
        if (minutes != 0) {
            // Strips whole minutes, e.g. 125 s gives 2 minutes and 125 % 120 = 5 s, printed 02 and
            // 05 around the separator.
            rest %= minutes * 60;
        }
        // Minutes are padded to two digits but not capped, so 100 minutes prints 100.
        if (minutes < 10) {
            labelBuffer.append(0);
        }
        labelBuffer.append(minutes);
        labelBuffer.append(divider);
        if (rest < 10) {
            labelBuffer.append(0);
        }
        labelBuffer.append(rest);
        return labelBuffer.toString();
    }

    static void processStarburstEvent(final TimedEvent event) {
        TimedEvent.setSeed(event.param3);
        final int volume = event.getProgress();
        // Particle size shrinks as volume grows, e.g. volume 0 gives 6 and 512 gives 3, kept
        // within 1..99.
        final int size = clamp(6 * (1024 - volume) >> 10, 1, 99);
        final int half = size >> 1;
        screenGraphics.setColor(16777215);
        for (int i = 4; i >= 0; --i) {
            final int spokeAngle = 171 + i * 43;
            // Positions are 12-bit fixed point, so a radius of 122880 spans 30 pixels at full
            // volume.
            final int px = event.x + (sin(spokeAngle, 122880) * volume >> 10);
            final int py = event.y + (cos(spokeAngle, 122880) * volume >> 10);
            // Drops the fixed-point fraction and centres the square on the point.
            fillRectAt(screenGraphics, (px >> 12) - half, (py >> 12) - half, size, size);
        }
    }
    
    static void processRippleEvent(final TimedEvent event) {
        saveClip(screenGraphics);
        // Glow is confined to rows 133..191.
        setClipRect(screenGraphics, 0, 133, AppTHQplay.screenWidth, 59);
        final int wave = event.getCounter() >> 2;
        // Draws the largest oval first so the smaller, brighter ones stay on top; each oval is
        // four times as wide as it is tall.
        for (int i = 2; i >= 0; --i) {
            final int ovalHeight = sin(wave, (i == 0) ? (event.param3 >> 1) : ((i == 1) ? (event.param3 * 3 >> 2) : event.param3));
            final int color = (i == 0) ? 16777215 : ((i == 1) ? 13627381 : 11004919);
            screenGraphics.setColor(color);
            fillCircleAt(screenGraphics, event.x - (ovalHeight << 1), event.y - (ovalHeight >> 1), ovalHeight << 2, ovalHeight);
        }
        restoreClip(screenGraphics);
    }
  // ---- effects, the gameplay frame, status bar and text box
  /**
   * MIDlet that runs its own loop (Runnable) and keeps all game state in static fields shared by the
   * drawing helpers.
   */

    static int frameDelay = 60;
    private static int viewportX;
    private static int viewportY;
    private static int cursorY;
    private static short[][] shortData;
    private static long tickStamp;
    private static int overPhase;
    private static int playPhase;

    private static byte[] textBytes;
    private static int poseFrame;
    private static byte[] auxBytes;

    // Enemy/wave data
    /**
     * The per-slot enemy arrays are walked with indices 8 down to 0 in drawMenu, so each needs at
     * least 9 entries.
     */

    /**
     * The bar arrays are walked with indices 1 and 0, so two bars at most; barX is 12-bit fixed
     * point while barY is in pixels.
     */
    private static int lastBonusTime;
    private static int trailRadius;
    private static int prevTrailCount;
    private static int trailCount;
    private static int trailStep;
    private static int selectedColumn;
    private static int drawnMoveDir;
    private static int indicatorY;
    private static int stageStartTick;
    /**
     * The box arrays are walked with indices 6 down to 0, so each needs at least 7 entries.
     */
    private static String[] stringTable;

    // Draws a rising, shrinking set of ellipses followed by a ring of particles.
    static void processSplashEvent(TimedEvent event) {
        int counter = event.getCounter();
        // The ellipses only show while counter is under 1300; after that only the particles are
        // drawn.
        if (counter < 1300) {
            // The three angles advance in the ratio 1 : 4/3 : 2; at counter 650 they are 128, 170
            // and 256.
            int scaled = counter << 7;
            int angle1 = scaled / 650;
            int angle2 = scaled / 487;
            int angle3 = scaled / 325;
            int width = event.param3 + 10;
            int bounce1 = sin(angle1, 3 * screenHeight / 11);
            int bounce2 = sin(angle2, screenHeight / 5);
            int bounce3 = sin(angle3, screenHeight >> 2);
            // Clipping at y hides the bottom 12 pixels of each ellipse, whose lower edge sits
            // at y + 12.
            setClipRect(screenGraphics, 0, 0, screenWidth, event.y);
            screenGraphics.setColor(0xa7ebf7);
            // Each later ellipse is lighter and loses more of its width (a fifth, a half, three
            // quarters of the swing), so it is painted narrower on top.
            int width1 = width - sin(angle1, width / 5);
            fillCircleAt(screenGraphics, event.x - (width1 >> 1), event.y + 12 - bounce1, width1, bounce1, 0, 360);
            screenGraphics.setColor(0xcfeff5);
            int width2 = width - sin(angle1, width >> 1);
            fillCircleAt(screenGraphics, event.x - (width2 >> 1), event.y + 12 - bounce2, width2, bounce2, 0, 360);
            screenGraphics.setColor(0xffffff);
            int width3 = width - sin(angle1, width * 3 >> 2);
            fillCircleAt(screenGraphics, event.x - (width3 >> 1), event.y + 12 - bounce3, width3, bounce3, 0, 360);
            // Restore the full-screen clip so that later drawing is not cut at y.
            setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
        }
        int interp = event.getProgress() << 1;
        for (int primary = 4; primary >= 0; primary--) {
            for (int sub = 9; sub >= 0; sub--) {
                // Particle size falls from 4..6 at interp 0 to 2..3 at interp 512 and to 1 at
                // interp 1024.
                int size = 1 + ((3 + TimedEvent.nextRandom(3)) * (1024 - interp) >> 10);
                int velocity = 128 + TimedEvent.nextRandom(256);
                int period = 0x40000 + TimedEvent.nextRandom(0x40000);
                int dx = sin(velocity, period) * (interp + 30) >> 10;
                // dx and dy are 12-bit fixed point; the interp squared over 4 term pulls particles
                // down, e.g. interp 512 adds 65536, which is 16 pixels.
                int dy = (cos(velocity, period) * (interp + 30) >> 10) + (interp * interp >> 2);
                // the random values are drawn every frame so the sequence stays the same
                if (counter > 100) {
                    fillRectAt(screenGraphics, event.x + (dx >> 12), event.y - 12 + (dy >> 12), size, size);
                }
            }
        }
    }

    // Draws spark particles; a non-negative param5 adds a second coloured burst.
    static void processSparksEvent(TimedEvent event) {
        int halfSize = event.param3 >> 1;
        // Reseeding from the event's own values makes every frame draw the same spark directions,
        // so the sparks move outward instead of flickering.
        TimedEvent.setSeed(event.x + event.param4);
        int interp = event.getProgress() << 1;

        // The first burst ends once interp reaches 1024, i.e. a volume of 512.
        if (interp < 1024) {
            int magnitude = 0x40000;
            // Spark size shrinks from 7 at the start to 4 at interp 512.
            int size = 1 + (6 * (1024 - interp) >> 10);
            // Negative param5 gives orange, 0 the base palette, 2000 black, and any other value
            // the alternate palette, both palettes indexed by param4.
            int color = event.param5 < 0 ? 0xff7800
                    : event.param5 == 0 ? Palette.baseColors[event.param4]
                    : event.param5 == 2000 ? 0 : Palette.altColors[event.param4];
            screenGraphics.setColor(color);
            for (int i = halfSize - 1; i >= 0; i--) {
                int velocity = TimedEvent.nextRandom(512);
                int dx = sin(velocity, magnitude) * interp >> 10;
                int dy = cos(velocity, magnitude) * interp >> 10;
                // x and y are 12-bit fixed point here; sparks whose row would be 19 or
                // less are skipped.
                if ((event.y + dy) >> 12 > 19) {
                    fillRectAt(screenGraphics, (event.x + dx) >> 12, (event.y + dy) >> 12, size, size);
                }
            }
        }

        if (event.param5 >= 0) {
            // The second burst uses the raw volume, so it spreads at half the rate of the first.
            int interp2 = event.getProgress();
            TimedEvent.setSeed(event.param4 * 11);
            for (int i2 = event.param3 - 1; i2 >= 0; i2--) {
                int size = 1 + ((3 + TimedEvent.nextRandom(3)) * (1024 - interp2) >> 10);
                int velocity = 128 + TimedEvent.nextRandom(256);
                int period = 4096 + TimedEvent.nextRandom(0x40000);
                int dx = sin(velocity, period) * interp2 >> 10;
                int dy = (cos(velocity, period) * interp2 >> 10) + (interp2 * interp2 >> 2);
                // A random number is taken for the colour only when param5 is nonzero, which
                // shifts the values drawn for the later particles.
                int color = event.param5 == 0 ? Palette.baseColors[event.param4]
                        : blendColor(0xd0f5fd, 0x36c8ed, TimedEvent.nextRandom(255));
                screenGraphics.setColor(color);
                fillRectAt(screenGraphics, (event.x + dx) >> 12, (event.y + dy) >> 12, size, size);
            }
        }
    }

    // Draws a number that bounces between y and param3.
    static void processPointsEvent(TimedEvent event) {
        drawString(0, String.valueOf(event.param4), event.x,
                event.y + sin(event.getCounter() >> 2, event.param3 - event.y), Graphics.VCENTER | Graphics.HCENTER);
    }

    private static void drawPlayBackdrop(boolean shift) {
        // The shifted image starts 19 rows lower.
        screenGraphics.drawImage(backgroundImage, 0, shift ? 19 : 0, Graphics.TOP | Graphics.LEFT);
        drawStage(partyMode && canPause ? 0 : minigame * 333, false, false, false, true, !shift && !canPause, false, 1);
    }

    // Draws the gameplay frame for the current minigame, then the status bar.
    private static void drawGameplay(boolean shift) {
        pushClip(11534541L, 0, 0);
        drawPlayBackdrop(shift);

        if (minigame < 2) {
            TimedEvent.dispatchRipples();
        }

        // Arrows show while a retry is offered or when current is 148.
        boolean showArrows = roundStarting || currentScreen == 148;
        switch (minigame) {
            case 0: {
                int elapsed = tickCount - lastFireTick;
                // The entry lift lasts 16 ticks and stays at 0 for the first 2.
                boolean entering = elapsed < 16;
                int lift = 0;
                if (entering) {
                    // For example, elapsed 9 gives an angle of 128 and elapsed 15 gives 237, with
                    // amplitude 37.
                    lift = elapsed < 2 ? 0 : sin((elapsed - 2 << 7) / 7, 37);
                }
                targetY = 77 - lift;
                if (drawnMoveDir == 0) {
                    // Columns are 21 pixels apart: column 1 is at x 67 and column 2 at 88; column
                    // 0 also uses 67.
                    int x = facingX > 0 ? 46 + facingX * 21 : 67;
                    if (!entering) {
                        int target = getFrame(0);
                        // step the indicator frame towards its target
                        if (poseFrame < getFrame(2)) {
                            if (poseFrame > target) {
                                poseFrame = max(target, poseFrame - 1);
                            } else {
                                poseFrame = min(target, poseFrame + 1);
                            }
                        } else {
                            poseFrame = target;
                        }
                        // Clip to the rows above 171 so the part of the pointer below that row is
                        // hidden; the previous clip is restored right after.
                        setClipRect(screenGraphics, 0, 0, screenWidth, 171);
                        drawPointer(screenGraphics, x, 203, poseFrame);
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    } else if (elapsed < 2) {
                        poseFrame = getFrame(2);
                        setClipRect(screenGraphics, 0, 0, screenWidth, 171);
                        drawPointer(screenGraphics, x, 214, poseFrame);
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    } else {
                        setClipRect(screenGraphics, 0, 0, screenWidth, 171);
                        poseFrame = getFrame(2);
                        drawPointer(screenGraphics, x, 208 - lift, poseFrame);
                        setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
                    }
                } else {
                    // A picked pointer uses frame 1, or frame 4 when drawnMoveDir is negative, and
                    // negative columns sit at x 25.
                    poseFrame = 1;
                    if (drawnMoveDir < 0) {
                        poseFrame += 3;
                    }
                    int x = drawnMoveDir > 0 ? 46 + drawnMoveDir * 21 : 25;
                    drawPointer(screenGraphics, x, 171, poseFrame);
                }
                if (roundState > 0) {
                    for (int box = 6; box >= 0; box--) {
                        // A box is drawn only once its top edge is below row 19.
                        if (boxSize[box] > 0 && boxY[box] > 19 + (boxSize[box] >> 1)) {
                            int half = boxSize[box] >> 1;
                            drawDisc(screenGraphics, boxX[box] - half, boxY[box] - half, boxSize[box],
                                    boxBait[box] ? Palette.altColors.length - 1 : boxSpot[box] - 1, true);
                        }
                    }
                }
                TimedEvent.dispatchPending();
                drawTimedMessage();
                if (showArrows) {
                    // One slide offset moves the arrows apart, horizontally for the first two and
                    // vertically for the third.
                    int slideX = arrowOffset(false);
                    drawArrow(5348393926000660L, 0, -slideX, 0, false);
                    drawArrow(38562441177858068L, 1, slideX, 0, false);
                    drawArrow(22236652010471444L, 2, 0, -slideX, true);
                }
                break;
            }
            case 1:
                drawGrid(true);
                TimedEvent.dispatchPending();
                drawTimedMessage();
                if (showArrows) {
                    int slideX = arrowOffset(false);
                    drawArrow(5348393926000660L, 0, -slideX, 0, false);
                    drawArrow(38562441177858068L, 1, slideX, 0, false);
                    drawArrow(22236652010471444L, 0, 0, -slideX, true);
                    drawArrow(22237141636743188L, 1, 0, slideX, true);
                }
                break;
            case 2:
                if (slotStart != null) {
                    if (roundState > 0 || challengeNumber == 0 || partyMode) {
                        if (roundStarting && boldText) {
                            drawIdleTargets(true);
                        } else {
                            for (int slot = 8; slot >= 0; slot--) {
                                if (slotStart[slot] >= 0) {
                                    // Timeline example with delay 30 and lifetime 40 (end 75):
                                    // ages -5..-1 appear, 21..30 and 31..34 are the delay
                                    // transitions, 66..75 the exit, and above 75 the final stage.
                                    // Earlier branches win where the windows overlap.
                                    int age = tickCount - slotStart[slot] - 5;
                                    int delay = enemyDelays[slot];
                                    int end = enemyLifetimes[slot] + delay + 5;
                                    if (age < 0) {
                                        // With no delay the appear transition gets -1 instead of
                                        // 0.
                                        drawTargetTransition(screenGraphics, age + 5, 5, slot, delay > 0 ? 0 : -1);
                                    } else if (age > delay - 10 && age <= delay && delay > 0) {
                                        drawTargetTransition(screenGraphics, age - delay + 10, 10, slot, 10);
                                    } else if (age > delay && age < delay + 5 && delay > 0) {
                                        drawTargetTransition(screenGraphics, age - delay, 5, slot, 1);
                                    } else if (age > end - 10 && age <= end) {
                                        drawTargetTransition(screenGraphics, age - end + 10, 10, slot, 20);
                                    } else if (age > end) {
                                        drawTargetTransition(screenGraphics, age - end, 5, slot, 2);
                                    } else {
                                        byte type = enemyColorIds[slot];
                                        int lift = enemySizes[slot] << 1;
                                        // A slot with no delay is held at row 121 for its first 5
                                        // ticks.
                                        if (delay == 0 && age < delay + 5) {
                                            drawTarget(screenGraphics, type, spriteX[slot], 121, slot, lift);
                                        } else {
                                            drawTarget(screenGraphics, type, spriteX[slot], enemyY[slot] + enemySizes[slot], slot,
                                                    lift);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Any bar with a zero flag makes the enemies below be drawn again on top of
                    // the bars.
                    boolean redrawRaised = false;
                    for (int bar = 1; bar >= 0; bar--) {
                        if (barLength[bar] > 0) {
                            if (!redrawRaised) {
                                redrawRaised = throwHigh[bar] == 0;
                            }
                            // A bar is a third as tall as it is long; a length of 60 gives a
                            // height of 20 and a half height of 10.
                            int barHeight = barLength[bar] / 3;
                            int halfHeight = barHeight >> 1;
                            int left = (barX[bar] >> 12) - (barLength[bar] >> 1);
                            int top = barY[bar] - halfHeight;
                            int handX = 0;
                            if (barThrowTicks[bar] < 0) {
                                int centerX = screenWidth >> 1;
                                int anchorY = top + 30;
                                // The trail is drawn only while the phase is under 2 and more than
                                // 10 ticks have passed since the last bonus.
                                if ((partyMode ? partyLevel < 2 : difficulty < 2) && tickCount - lastThrowTick > 10) {
                                    // When the trail grows past 3 dots, an event is spawned once
                                    // at the previous last dot, with its position shifted into
                                    // 12-bit fixed point.
                                    if (trailDots != prevTrailCount && trailDots > 3) {
                                        TimedEvent.scheduleSparks((centerX - cos(trailRadius, trailStep * (prevTrailCount - 1))) << 12,
                                                (anchorY - sin(trailRadius, trailStep * (prevTrailCount - 1))) << 12, 10, 0, -1);
                                    }
                                    int dotFrame = 0;
                                    for (int dot = 0; dot < trailDots; dot++) {
                                        int angle = trailStep * dot;
                                        int dotY = sin(trailRadius, angle);
                                        // The first 4 dots are not drawn; the frame then advances
                                        // after each even dot and is capped at 3. Dots 4 and 5 use
                                        // frames 0 and 1, and dots 9 and later use frame 3.
                                        if (dot > 3) {
                                            drawFrame(screenGraphics, 30, centerX - cos(trailRadius, angle), anchorY - dotY,
                                                    dotFrame);
                                            if ((dot & 1) == 0) {
                                                dotFrame = 3 < ++dotFrame ? 3 : dotFrame;
                                            }
                                        }
                                    }
                                }
                                // Storing the count means the spawn fires only once per growth.
                                prevTrailCount = trailDots;
                                handX = centerX - cos(trailRadius, 30) - 10;
                                // Frame 0 of the hand goes under the bar and frame 1 over it, so
                                // the bar sits between them.
                                drawFrame(screenGraphics, 15, handX, top, 0);
                            }
                            screenGraphics.setColor(0xfd0001);
                            screenGraphics.fillRoundRect(left, top, barLength[bar], barHeight, 40, 20);
                            if (handX > 0) {
                                drawFrame(screenGraphics, 15, handX, top, 1);
                            }
                        }
                    }
                    if (redrawRaised) {
                        for (int slot = 8; slot >= 0; slot--) {
                            int age = tickCount - slotStart[slot] - 5;
                            // The age is worked out for inactive slots too; the slotStart >= 0
                            // test keeps them from being drawn.
                            if ((enemyDelays[slot] > 0 || age > enemyDelays[slot] + 5) && slotStart[slot] >= 0
                                    && enemyStates[slot] > 0 && age > enemyDelays[slot]
                                    && age < enemyDelays[slot] + enemyLifetimes[slot] + 5 - 10) {
                                int y = isInWindow(slot) ? enemyY[slot] + enemySizes[slot] : enemyY[slot];
                                drawTarget(screenGraphics, enemyColorIds[slot], spriteX[slot], y, slot, enemySizes[slot] << 1);
                            }
                        }
                    }
                }
                TimedEvent.dispatchPending();
                drawTimedMessage();
                if (showArrows) {
                    int slideX = arrowOffset(false);
                    drawArrow(22236652010471444L, 0, 0, -slideX, true);
                    drawArrow(22237141636743188L, 1, 0, slideX, true);
                }
                break;
            case 3:
                drawStack(true);
                TimedEvent.dispatchPending();
                drawTimedMessage();
                if (showArrows) {
                    int slideX = arrowOffset(false);
                    drawArrow(4504153679462420L, 0, -slideX, 0, false);
                    drawArrow(39688525768294420L, 1, slideX, 0, false);
                }
                break;
            default:
                break;
        }
        // Outside refresh, and while roundState is 1, the status bar is redrawn only every 8th
        // tick.
        if (isFullRedraw() || roundState != 1 || (tickCount & 7) == 0) {
            drawHud(false, true, false, false);
        }
        // This pairs with the drawSprite call at the start of the method.
        popClip();
    }

    // Draws the buffered label, then the value and an optional "/limit".
    private static void drawLabelPair(String value, String limit, int x, int y) {
        // Callers load the label into textBuffer with setText first; setText("/") then replaces it
        // for the limit part.
        textBuffer.append(" ");
        int startX = x + 3;
        int midY = screenHeight >> 1;
        int labelWidth = drawString(2, textBuffer.toString(), startX, midY, Graphics.VCENTER | Graphics.LEFT);
        int valueWidth = drawString(0, value, labelWidth + startX, midY, Graphics.VCENTER | Graphics.LEFT);
        if (limit != null) {
            resetText("/");
            textBuffer.append(limit);
            drawString(0, textBuffer.toString(), startX + labelWidth + valueWidth, midY, Graphics.VCENTER | Graphics.LEFT);
        }
    }

    // Draws the status bar with the counters that fit the current state.
    private static void drawHud(boolean hasPausedKey, boolean showGold, boolean showKill, boolean skipBg) {
        // screen is 0 when skipBg is set or hints remain, so none of the screen tests below can match.
        int screen = !skipBg && roundState <= 0 ? currentScreen : 0;
        boolean hideBg = screen != 0 && (screen == 95 || screen == 94 || screen == 96 || partyMode && roundState == 0 && screen != 71);
        pushClip(11534355L, 0, 0);
        if (!hideBg) {
            fillClip(0xffffff);
        }
        if (!skipBg && !partyMode && (!boldText || roundState != 0 || screen == 37 || screen == 38 || screen == 39 || screen == 48
                || screen == 49 || screen == 55 || screen == 50 || screen == 51)) {
            int type = lookupChallengeType();
            if (type >= 2 && type <= 3) {
                resetText(getString(215));
                drawLabelPair(formatTime(timeLimit - (mulFixed(tickCount << 12, 227555) >> 12)), null, 0, 0);
            } else {
                String kills = String.valueOf(roundScore);
                String limit = String.valueOf(challengeTarget);
                // With challengeNumber at 0 the label is always 216; otherwise minigames 2, 0 and 1 map to 211,
                // 212 and 213, and any other minigame to 217.
                resetText(getString(challengeNumber == 0 ? 216 : minigame == 2 ? 211 : minigame == 0 ? 212 : minigame == 1 ? 213 : 217));
                // "/limit" is shown only when challengeNumber is nonzero.
                if (challengeNumber != 0) {
                    drawLabelPair(kills, limit, 0, 0);
                } else {
                    drawLabelPair(kills, null, 0, 0);
                }
                if (type > 3 && minigame == 1) {
                    String time = formatTime(timeLimit - (mulFixed(tickCount << 12, 227555) >> 12));
                    resetText(getString(215));
                    // The time is measured first so its label can end exactly where the time
                    // starts, against the right edge.
                    int timeWidth = drawTextInClip(0, time, Graphics.VCENTER | Graphics.RIGHT);
                    textBuffer.append("  ");
                    drawString(2, textBuffer.toString(), screenWidth - timeWidth, screenHeight >> 1, Graphics.VCENTER | Graphics.RIGHT);
                }
            }
        } else if (partyMode) {
            if (screen == 71) {
                resetText(" ");
                if (isOneGameParty()) {
                    textBuffer.append(getString(142 + minigame));
                } else {
                    textBuffer.append(getString(146));
                }
                drawTextInClip(2, textBuffer.toString(), Graphics.VCENTER | Graphics.LEFT);
            } else if (roundState > 0) {
                String kills = String.valueOf(roundScore);
                resetText(getString(216));
                drawLabelPair(kills, null, 0, 0);
            }
        } else if (!hideBg) {
            String gold = String.valueOf(points);
            resetText(getString(214));
            drawLabelPair(gold, null, 0, 0);
        }
        popClip();
    }

    // Fills a band with horizontal stripes blending from colorA to colorB.
    private static void drawGradientBar(Graphics g, int colorA, int colorB,
            int x, int y, int width, int height, int div) {
        saveClip(g);
        setClipRect(g, 0, y, width, height);
        // Example: height 20 and div 4 give 5 steps, stripes 5 high starting at offsets 0, 3, 6,
        // 10, 13 and 16, and weights 0, 51, 102, 153, 204 and 256, so the last stripe is pure
        // colorB.
        int steps = max(1, height / div);
        // The extra pixel makes each stripe overlap the next, so rounding leaves no gaps.
        int stepH = height / steps + 1;
        for (int i = 0; i <= steps; i++) {
            int sy = y + height * i / (steps + 1);
            int c = blendColor(colorA, colorB, (i << 8) / (steps - i + i));
            g.setColor(c);
            fillRectAt(g, 0, sy, width, stepH);
        }
        restoreClip(g);
    }

    // Draws a 4-segment meter; segments up to lit use color, the rest grey.
    private static void drawStripes(int color, Graphics g, int x, int y, int width, int height, int lit) {
        // The segments stack downward, each seg pixels apart; drawn from i = 4 down, the lowest
        // segments light first. Width 40 and lit 2 give 9-pixel cells with the bottom two
        // coloured.
        int seg = width / 4;
        for (int i = 4; i > 0; i--) {
            int clr = i <= lit ? color : 0xa5a5a5;
            g.setColor(clr);
            fillRectAt(g, x, y, seg - 1, height - 1);
            y += seg;
        }
    }

    // Draws the current text entry and its two scroll markers.
    private static void drawTextBox(long entryRect, long earlierMarkerRect, long laterMarkerRect, int yOffset) {
        // With no current entry nothing is drawn and no graphics state is pushed.
        TextScroller entry = currentScroller();
        if (entry == null) {
            return;
        }

        // Each drawSprite is matched by a popGraphicsState before the next one.
        pushClip(entryRect, 0, yOffset);
        entry.paint(screenGraphics);
        popClip();

        pushClip(earlierMarkerRect, 0, yOffset);
        if (entry == null || TextScroller.hasPrevious()) {
            drawFrame(screenGraphics, 12, 0, 0, 0);
        }
        popClip();

        pushClip(laterMarkerRect, 0, yOffset);
        if (entry == null || TextScroller.isScrollable()) {
            drawFrame(screenGraphics, 12, 0, 0, 1);
        }
        popClip();
    }

    // Copies the first count scores and bubble-sorts the copy in descending order.
    private static void sortScores(int count) {
        // sortedScores must hold at least count entries, and partyScores is left unchanged.
        System.arraycopy(partyScores, 0, sortedScores, 0, count);
        for (int pass = 1; pass < count; pass++) {
            for (int i = 0; i < count - pass; i++) {
                // The strict compare keeps equal scores in their order; [3, 7, 5] becomes [7, 5,
                // 3], and a count of 0 or 1 only copies.
                if (sortedScores[i] < sortedScores[i + 1]) {
                    int tmp = sortedScores[i];
                    sortedScores[i] = sortedScores[i + 1];
                    sortedScores[i + 1] = tmp;
                }
            }
        }
    }

  // ---- soft keys, menu frames, screens and load steps
  /**
   * MIDlet whose state is held entirely in static fields. The static instance is the object used for
   * application property lookups, so it must be set before readGameLink runs.
   */
    private static boolean active;
    private static int keyState;
    private static boolean paintPending;
    private static boolean sizeChanged;
    private static int animationTick;
    private static int animationStep;
    private static short[][] spriteRects;
    private static int soundVolume;
    private static int localeCount;
    private static int vibrationTime;
    private static char separator;
    private static int currentGame;
    private static int resultTotal;
    private static int[] softkeyIds;
    private static int transitionStartTime;
    private static int transitionEndTime;
    private static int transitionType;
    private static boolean transitionActive;
    private static int textX;
    private static int textLines;
    private static boolean useAltLoadingText;
    private static byte[] messageData;
    private static int currentScore;
    private static Image backgroundImage;
    private static int roundTime;
    private static int statusTime;
    private static String popupText;
    private static boolean roundOver;
    private static int lastSoundTime;
    private static boolean roundWon;
    private static boolean roundPaused;
    private static int bonusCount;
    private static byte[] slotStates;
    private static int roundStartTime;
    private static int gameFlags;
    private static int jumpTime;
    private static boolean jumping;
    private static int runnerPosition;
    private static int runnerScore;
    private static int runnerSpeed;
    private static int runnerDistance;
    private static int runnerOffset;
    private static int obstacleX;
    private static int obstacleY;
    private static int obstacleCount;
    private static int obstacleTimer;
    private static int boostTime;
    private static int boostLevel;
    private static int fallTime;
    private static int fallCount;
    private static int trackOffset;
    private static int trackSpeed;
    private static int trackLength;
    private static int finishTime;
    private static int finishRank;
    private static boolean falling;
    private static int targetLane;
    private static int laneTimer;
    private static int startLevel;
    private static boolean boosting;
    private static int pieceCount;
    private static int pieceSize;
    private static boolean dropping;
    private static boolean stacked;
    private static int dropTime;
    private static byte[] stackBlocks;
    private static int[] blockX;
    private static int[] blockSpeeds;
    private static int leftWidth;
    private static int leftOffset;
    private static int rightWidth;
    private static int rightOffset;
    private static boolean toppling;
    private static int stackScore;
    private static boolean stackComplete;
    private static int stackTimer;
    private static byte[] holeStates;
    private static int[] holeX;
    private static int[] holeY;
    private static int[] slotTimers;
    private static int[] holeTimers;
    private static int[] holeDelays;
    private static byte[] holeTypes;
    private static byte[] holeFrames;
    private static byte[] holeHits;
    private static int[] hammerX;
    private static int[] hammerY;
    private static int[] hammerHeight;
    private static int[] hammerSpeed;
    private static byte[] hammerStates;
    private static byte[] hammerFrames;
    private static int hitCount;
    private static int missCount;
    private static int popCount;
    private static byte popLevel;
    private static int lastPopTime;
    private static int popInterval;
    private static int molesLeft;
    private static int trailDots;
    private static int popDuration;
    private static boolean popping;
    private static int waveNumber;
    private static int hitTotal;
    private static int missTotal;
    private static int streak;
    private static int bonusPoints;
    private static int[] targetX;
    private static int[] targetSpeedX;
    private static int[] targetSpeedY;
    private static byte[] targetTypes;
    private static byte[] targetFrames;
    private static boolean[] targetVisible;
    private static boolean[] targetHit;
    private static int[] targetTimers;
    private static int[] menuOptions;
    private static int backgroundMode;
    private static boolean resourcesReady;
    private static boolean compactLoading;
    private static byte resultFirst;
    private static byte resultSecond;
    private static byte resultThird;
    private static byte resultFourth;
    private static byte handicap;
    private static byte paletteIndex;
    private static int lastAnimationFrame;
    private static boolean clearPending;
    private static String gameLinkName;
    private static boolean gameLinkEnabled;
    private static int pendingLoadSteps;
    private static int requestedLoadSteps;

    // Draws the left and right softkey labels for the current menu selection.
    private static void drawSoftkeyLabels() {
        // currentScreen must be a valid screen id.
        // Two clips are pushed onto the same rectangle and popped twice at the end. Keep the
        // pushes and pops paired, or the clip stack is left unbalanced for later drawing.
        pushClip(824645255181L, 0, 0);
        pushClip(824645255181L, 0, 0);
        int flags = itemFlags(optionValues[currentScreen]);
        int leftId;
        // -128 marks an empty softkey slot. Slot 0 falls back to slot 5, and if both are empty the
        // left label is null.
        if ((leftId = softkeyIds[0]) == -128) {
            leftId = softkeyIds[5];
        }
        String leftLabel = leftId == -128 ? null : softkeyLabel(leftId);
        // A top nibble of 0x2 or 0x1 in the item flags replaces the left label with text 57,
        // whatever softkey id was found.
        if ((flags & 0xf0000000) == 536870912 || (flags & 0xf0000000) == 268435456) {
            leftLabel = getString(57);
        }
        int rightId;
        // The right softkey falls back from slot 1 to slot 3, with the same -128 sentinel.
        if ((rightId = softkeyIds[1]) == -128) {
            rightId = softkeyIds[3];
        }
        String rightLabel = rightId == -128 ? null : softkeyLabel(rightId);
        drawTextInClip(1, leftLabel, Graphics.VCENTER | Graphics.LEFT);
        // On screen 40, and on screen 22 outside party mode, sprite 29 is drawn near the
        // right edge instead of the right label.
        if (currentScreen != 40 && (currentScreen != 22 || partyMode)) {
            drawTextInClip(1, rightLabel, Graphics.VCENTER | Graphics.RIGHT);
        } else {
            drawFrame(screenGraphics, 29, screenWidth - 12, (screenHeight >> 1) - 2, 0);
        }
        popClip();
        popClip();
    }

    // Ten segments; segments up to the reached fraction are highlighted.
    private static void drawProgressBar(Graphics graphics, int done, int total, int offset, int y) {
        // Ten 8-pixel segments at a 9-pixel pitch span 89 pixels. They start 44 pixels left of
        // centre, so the bar is roughly centred.
        int x = (screenWidth >> 1) - 40 - 4;
        // The 15/16 scaling keeps a complete load from reaching an 11th segment. For done = total
        // = 100: 1500 >> 4 = 93, and 930 / 100 = 9, so segments 0..9 light. For 50 of 100: 750 >>
        // 4 = 46, giving 4, so segments 0..4 light. Segment 0 is lit even when done is 0. total
        // must not be 0.
        int filled = 10 * (done * 15 >> 4) / total;
        for (int segment = 0; segment < 10; segment++) {
            // A segment is highlighted when its index is at most filled.
            int color = filled < segment ? 10855845 : 16742400;
            graphics.setColor(color);
            fillRectAt(graphics, x, y + 22, 8, 8);
            x += 9;
        }
    }

    private static void drawMenuFrame(boolean withHud, boolean skipBackground, boolean highlight, boolean showScores,
            boolean showNames, boolean animate) {
        if (roundState != 1) {
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (!skipBackground) {
            drawGameBackground(true, false);
        }
        drawPlayfield(animate, highlight, skipBackground);
        if (!skipBackground) {
            drawOverlay(screenGraphics);
        }
        if (withHud) {
            drawHud(highlight, showNames, showScores, false);
        }
    }

    private static void showBanner(String text) {
        if (isFullRedraw()) {
            drawBackground();
            drawPicture(screenGraphics, 0, 88, 80);
            drawSoftkeyLabels();
            drawLabel(6473945947701267L, text, 0, 0);
        }
        // Static parts are drawn only on a full redraw. The animation is repainted whenever its
        // frame has changed since the last paint, and lastAnimationFrame records what is on
        // screen.
        if (isFullRedraw() || getAnimationFrame() != lastAnimationFrame) {
            drawAnimation(0, 0);
            lastAnimationFrame = getAnimationFrame();
        }
    }

    private static void showPrompt(String title) {
        if (isFullRedraw()) {
            drawTextScreen(title, true, false, false);
        }
    }

    private static void showDialog(String title) {
        drawBackdropWithBars();
        drawTextScreen(title, false, false, false);
    }

    private static void showPanel(String text) {
        if (isFullRedraw()) {
            if (roundState == 2) {
                drawBackdropWithBars();
            } else {
                drawScenery(false);
                drawGameIcon(screenGraphics, minigame, 0, 0);
                drawHud(false, true, false, false);
            }
            drawLabel(6474573012926483L, text, 0, 0);
            pushClip(824645255181L, 0, 0);
            fillClip(Palette.colors[paletteIndex]);
            popClip();
            drawSoftkeyLabels();
        }
        if (isFullRedraw() || getAnimationFrame() != lastAnimationFrame) {
            drawAnimation(0, 0);
            lastAnimationFrame = getAnimationFrame();
        }
    }

    private static void drawMessageScreen(String title, boolean highlighted, boolean compact, boolean emphasized,
            boolean silent) {
        if (isFullRedraw()) {
            drawMenuFrame(true, false, false, highlighted || emphasized, false, true);
        }
        drawTextScreen(title, false, highlighted, false);
    }

    private static void drawSelectionScreen(String text) {
        if (isFullRedraw()) {
            drawBackground();
            drawFramedPanel(8444365273038988L, 0);
            drawLabel(9007323816132627L, text, 0, 0);
            drawSoftkeyLabels();
        }
        TextScroller view;
        // Once the content view is finished and nothing is busy, the next state becomes 77. The
        // view is still painted this frame.
        if ((view = currentScroller()).isLoaded()) {
            if (view.isDone() && !TextScroller.isScrollable()) {
                pendingAction = 77;
            }
            pushClip(9851860415021161L, 0, 0);
            view.paint(screenGraphics);
            popClip();
            return;
        }
        // Until the view is loaded, an empty panel is drawn in the same area the view would
        // occupy.
        drawTextBox(9851860415021161L, 24207058450907140L, 24207539487244292L, 0);
    }

    private static void drawLoadingProgress(String message) {
        // When the alternate loading text is enabled, text 2 is swapped for text 1. Any other
        // message passes through unchanged.
        if (extendedMode && message != null && message.equals(getString(2))) {
            message = getString(1);
        }
        // The clip is cleared to black when the screen has changed or a clear was requested. The
        // request flag is reset once it has been used.
        if (isScreenChanged() || clearPending) {
            fillClip(0);
            clearPending = false;
        }
        // During the first 512 ms of elapsed time in compact mode, a white strip with an empty bar
        // is drawn instead of real progress. With done at 0 only the first segment is lit.
        if (screenTime() < 512 && compactLoading) {
            screenGraphics.setColor(16777215);
            fillRectAt(screenGraphics, 0, 83, screenWidth, 36);
            drawProgressBar(screenGraphics, 0, 100, 0, 83);
            if (message != null) {
                drawString(0, message, screenWidth >> 1, 94, Graphics.VCENTER | Graphics.HCENTER);
            }
            return;
        }
        pushClip(356493819940L, 0, 0);
        int done = loadProgress[1];
        int total;
        // With no steps counted, the bar is drawn as 1 of 1 so drawProgressBar never divides by
        // zero.
        if ((total = loadProgress[0]) == 0) {
            done = 1;
            total = 1;
        }
        if (total != 0) {
            fillClip(16777215);
            drawProgressBar(screenGraphics, done, total, 0, 0);
        }
        if (message != null) {
            drawString(0, message, screenWidth >> 1, 11, Graphics.VCENTER | Graphics.HCENTER);
        }
        popClip();
    }

    private static void drawBlankScreen(boolean unused) {
        if (isFullRedraw()) {
            pushClip(824645255181L, 0, 0);
            fillClip(16777215);
            popClip();
        }
    }

    private static void drawBackdropWithBars() {
        drawBackdrop(true);
        if (roundState < 1) {
            pushClip(824645255181L, 0, 0);
            fillClip(Palette.colors[paletteIndex]);
            popClip();
        }
        drawSoftkeyLabels();
    }

    private static void drawArrow(long rect, int frame, int dx, int dy, boolean highlighted) {
        // In game 0, this one rectangle gets two sprites, offset 10 pixels either side of it with
        // the right one 5 pixels lower. The second sprite ignores the frame argument.
        if (minigame == 0 && rect == 22236652010471444L) {
            drawFrame(screenGraphics, 27, rectX(rect) + dx - 10, rectY(rect) + dy, frame);
            drawFrame(screenGraphics, 27, rectX(rect) + dx + 10, rectY(rect) + dy + 5, 0);
            return;
        }
        drawFrame(screenGraphics, highlighted ? 27 : 26, rectX(rect) + dx, rectY(rect) + dy, frame);
    }

    private static void readGameLink() {
        String appProperty;
        // The link is enabled only when the property is exactly "TRUE", compared case-sensitively.
        // Any other value, or a missing property, disables it.
        if ((appProperty = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(appProperty)) {
            gameLinkEnabled = true;
            // The URL is looked up per locale and may be null.
            gameLinkUrl = instance.getAppProperty("GameUrl-" + currentLocale);
            String linkName;
            // The link name is replaced only when a localized name exists. Otherwise the earlier
            // value is kept.
            if ((linkName = instance.getAppProperty("GameLinkName-" + currentLocale)) != null) {
                gameLinkName = unescapeUnicode(linkName);
            }
            return;
        }
        gameLinkEnabled = false;
    }

    private static void drawStageScreen(boolean unused) {
        if (isFullRedraw()) {
            screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawStage(minigame * 333, false, true, false, true, true, false, 0);
        }
    }

    private static void showHelp() {
        showDialog(getString(14));
    }

    private static void drawWaitScreen() {
        if (isFullRedraw()) {
            drawBackground();
            drawBlankScreen(false);
        }
        drawLoadingProgress(getString(2));
    }

    private static void showMessage(String title) {
        if (isFullRedraw()) {
            if (roundState != 1) {
                screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            drawStage(minigame * 333, true, true, false, true, true, false, 0);
            drawOverlay(screenGraphics);
        }
        drawTextScreen(title, false, false, false);
    }

    private static void showNotice(String title) {
        if (isFullRedraw()) {
            if (roundState != 1) {
                screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            drawPlayfield(true, false, false);
            drawOverlay(screenGraphics);
            drawHud(false, false, false, false);
        }
        drawTextScreen(title, false, false, false);
    }

    private static void drawGameScreen(boolean secondTurn, boolean noHeader) {
        drawMenuFrame(true, false, secondTurn, true, false, true);
        if (!noHeader) {
            drawTextScreen(null, false, true, secondTurn);
        }
        drawLabel(6474014667178003L, getString(secondTurn ? 8 : 7), 0, 0);
        drawButtons(true, !secondTurn);
        drawSoftkeyLabels();
        if (secondTurn) {
            drawCells();
        }
    }

    /** The game's five challenges, where command 81 sparkles: open, bought or done. */
    private static void drawCells() {
        for (int cell = 0; cell < 5; cell++) {
            screenGraphics.setColor(cellStates[minigame][cell] == 0 ? 0xffffff : cellStates[minigame][cell] == 1 ? 0xff7800
                    : Palette.colors[paletteIndex]);
            fillRectAt(screenGraphics, 54 + 10 * cell, 41, 8, 8);
            screenGraphics.setColor(0);
            drawRectAt(screenGraphics, 54 + 10 * cell, 41, 7, 7);
        }
    }

    private static void layoutHorizontal() {
        drawMenuFrame(true, false, false, true, true, true);
    }

    private static void layoutVertical() {
        drawMenuFrame(true, false, false, true, true, true);
    }

    private static void buildResultText(int player) {
        if (isFullRedraw()) {
            // A negative player index selects text 138. Otherwise the player's name is inserted at
            // the start of text 115. checkReport is only rebuilt on a full redraw.
            if (player < 0) {
                resultText = getString(138);
                return;
            }
            resetText(getString(115));
            insertParam(textBuffer, 0, playerNames[player]);
            resultText = textBuffer.toString();
        }
    }

    private static void drawButtons(boolean first, boolean last) {
        int offset = arrowOffset(true);
        // The left marker is drawn unless last is set. The right marker is drawn when first is
        // clear or last is set. From drawTurnScreen this gives the right arrow only on the first
        // turn and the left arrow only on the second.
        if (!last) {
            drawArrow(2814848552665108L, 0, -offset, 0, false);
        }
        if (!first || last) {
            drawArrow(41095445385314324L, 1, offset, 0, false);
        }
    }

    private static int scaleTimeOffset(int from, int to) {
        // Elapsed time is scaled by 128 and divided by the transition length. For example, 250 ms
        // into a 500 ms transition gives 64, half of 128. The start and end times must differ.
        return from + fixedMul((screenTime() << 7) / (screenDeadline - screenStartTime), to - from);
    }

    private static void refreshDetails() {
        pushClip(356493819940L, 0, 0);
        fillClip(16777215);
        drawTextInClip(0, getString(130), Graphics.VCENTER | Graphics.HCENTER);
        popClip();
    }

    private static void drawPointsSlide(int slide) {
        drawBackdrop(false);
        screenGraphics.setColor(16777215);
        fillRectAt(screenGraphics, 0, (screenHeight >> 1) - 9, screenWidth, 19);
        String value = String.valueOf(points);
        String label;
        resetText(label = getString(214));
        int width = textWidth(2, label) + textWidth(0, value);
        int centerX = (screenWidth >> 1) - (width >> 1);
        drawLabelPair(value, null,
                slide == 0 ? centerX : scaleTimeOffset(slide > 0 ? screenWidth + width : centerX, slide > 0 ? centerX : -width), 0);
        drawSoftkeyLabels();
    }

    // Runs the lowest pending loading step; returns true once none are left.
    private boolean runLoadStep() {
        int bit = 0;
        while (bit < 32) {
            int mask = 1 << bit;
            boolean pending = (pendingLoadSteps & mask) != 0;
            if (pending) {
                // The bit is cleared and counted in loadCounters[1] before its step runs.
                // loadCounters[0] is the total shown by the loading bar. A set bit with no case,
                // such as 512, is cleared and counted but does nothing.
                pendingLoadSteps &= ~mask;
                loadProgress[1]++;
            }
            if (!pending) {
                bit++;
                continue;
            }
            switch (mask) {
                case 1:
                    // The ready flag is dropped before common initialisation rebuilds things.
                    canContinue = false;
                    resetCareer();
                    break;
                case 2:
                    saveRecord("playgd");
                    break;
                case 4:
                    loadRecord("playgd");
                    break;
                case 8:
                    saveRecord("playgf");
                    break;
                case 16:
                    loadRecord("playgf");
                    break;
                case 32:
                    switch (minigame) {
                        case 0:
                            boxHeading = new int[7];
                            boxX = new int[7];
                            boxY = new int[7];
                            boxFlightTicks = new int[7];
                            boxSize = new byte[7];
                            boxSpot = new byte[7];
                            boxFromLeft = new boolean[7];
                            boxBait = new boolean[7];
                            boxFlightStart = new int[7];
                            break;
                        case 1:
                            previousPlatforms = new byte[20];
                            rowSpeeds = new int[4];
                            break;
                        case 2:
                            enemyColorIds = new byte[9];
                            spriteX = new int[9];
                            enemyY = new int[9];
                            enemyDelays = new int[9];
                            enemyLifetimes = new int[9];
                            enemyStates = new byte[9];
                            enemyColumns = new byte[9];
                            enemySizes = new byte[9];
                            beamAngles = new int[2];
                            barX = new int[2];
                            barY = new int[2];
                            barThrowTicks = new int[2];
                            barLength = new byte[2];
                            throwHigh = new byte[2];
                            break;
                        default:
                            break;
                    }
                    // Only games 0 and 2 use slot arrays. They are sized to match their 7 targets
                    // and 9 holes.
                    if (minigame % 2 == 0) {
                        scoreMultipliers = new byte[minigame == 0 ? 7 : 9];
                        slotStart = new int[minigame == 0 ? 7 : 9];
                    }
                    tickCount = 0;
                    roundScore = 0;
                    levelWon = false;
                    failed = false;
                    animating2 = false;
                    statusMessage = null;
                    finished = false;
                    speedLevel = 0;
                    stepsRead = 0;
                    roundStartTime = currentTime();
                    // Timestamps set far in the past make any time-since check start out long
                    // elapsed.
                    statusTime = -10000;
                    stepTick = -10000;
                    switch (minigame) {
                        case 0:
                            {
                                // Level files are numbered from 1. Level 0 loads
                                // "/minigame1-party1", using partyLevel in party mode and level
                                // otherwise.
                                resetText("/minigame1-party");
                                textBuffer.append(partyMode ? partyLevel + 1 : difficulty + 1);
                                loadLevelData(textBuffer.toString(), "/minigame1-levels", minigame, 5);
                                facingX = 1;
                                drawnMoveDir = 0;
                                moveDir = 0;
                                fireState = 0;
                                targetY = 0;
                                lastFireTick = -10000;
                                poseFrame = 0;
                                for (int index = 6; index >= 0; index--) {
                                    clearBox(index);
                                }
                                break;
                            }
                        case 1:
                            {
                                resetText("/minigame2-party");
                                textBuffer.append(partyMode ? partyLevel + 1 : difficulty + 1);
                                loadLevelData(textBuffer.toString(), "/minigame2-levels", minigame, 5);
                                hopFallEffectShown = false;
                                fallen = false;
                                lastDx = 1;
                                hopFallTick = -10000;
                                stepTick = -10000;
                                animating2 = false;
                                hopPhase = 0;
                                hopping = false;
                                prevPlayerPos = 0;
                                cursorCol = 2;
                                hopRow = 0;
                                hopStartCol = 2;
                                rightOffset = 0;
                                lastDy = 1;
                                autoRepeat = false;
                                for (int index = 0; index < 4; index++) {
                                    rowScroll[index] = 0;
                                }
                                nextBoard(false);
                                break;
                            }
                        case 2:
                            {
                                resetText("/minigame3-party");
                                textBuffer.append(partyMode ? partyLevel + 1 : difficulty + 1);
                                loadLevelData(textBuffer.toString(), "/minigame3-levels", minigame, 2);
                                for (int index = 8; index >= 0; index--) {
                                    spriteX[index] = 0;
                                    enemyY[index] = 0;
                                    scoreMultipliers[index] = 0;
                                    enemyColorIds[index] = 0;
                                    slotStart[index] = -10000;
                                    enemyDelays[index] = 0;
                                    enemyLifetimes[index] = 0;
                                    enemyStates[index] = 0;
                                    enemyColumns[index] = 0;
                                    enemySizes[index] = 0;
                                }
                                for (int index = 1; index >= 0; index--) {
                                    initBar(index);
                                    barLength[index] = 0;
                                }
                                lastBarX = 0;
                                newestBar = 0;
                                beamVelocity = 0;
                                swingDir = 1;
                                trailRadius = 80;
                                boldText = true;
                                if (partyMode) {
                                    // The first level gets 10 moles and every later level gets 7.
                                    trailDots = partyLevel == 0 ? 10 : 7;
                                } else {
                                    trailDots = difficulty == 0 ? 10 : 7;
                                }
                                prevTrailCount = trailDots;
                                trailStep = 10;
                                lastThrowTick = -10000;
                                // The handicap applies only outside party mode, and it is added
                                // before the holes are initialised.
                                if (challengeNumber != 0 && !partyMode) {
                                    addHandicap();
                                }
                                allocBar();
                                for (int index = 1; index >= 0; index--) {
                                    barX[index] = 290816;
                                    barY[index] = 194;
                                }
                                break;
                            }
                        case 3:
                            {
                                resetText("/minigame4-party");
                                textBuffer.append(partyMode ? partyLevel + 1 : difficulty + 1);
                                loadLevelData(textBuffer.toString(), "/minigame4-levels", minigame, 3);
                                angularVelocity = -7;
                                phaseStartTick = tickCount;
                                phaseLength = 0;
                                lean = 40;
                                angle = 0;
                                poseFrame = 2;
                                drift = 0;
                                playerOffsetY = 0;
                                playerOffsetX = 0;
                                driftSpeed = 0;
                                acceleration = 0;
                                leanDir = 0;
                                prevInputDir = 0;
                                swingPhase = 0;
                                heldAtTurn = false;
                                stageRaised = false;
                                stage = partyMode ? partyLevel : difficulty;
                                stepAccum = 0;
                                tickLim = 0;
                                tickStep = 0;
                                stackFallTick = -10000;
                                stackFallEffectShown = false;
                                phaseCount = -1;
                                swingCount = 0;
                                stepRowMask |= 2;
                                nextPhase(true);
                                aiEnabled = false;
                                lastDirection = 0;
                                leanShift = 0;
                                animating2 = false;
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                case 64:
                    // Step 64 resets the session, releases both resource sets and zeroes all
                    // placing counts and the result total.
                    resetCareer();
                    resetSession();
                    saveRecord("playgf");
                    saveRecord("playgd");
                    savedPartyLevel = 0;
                    savedRounds = 0;
                    savedPlayerCount = 0;
                    savedMinigame = 0;
                    partyFormat = 0;
                    break;
                case 128:
                    switchLanguage(chosenLanguage);
                    readGameLink();
                    break;
                case 256:
                    initBackBuffer(176, 205);
                    break;
                case 1024:
                    saveRowMark();
                    break;
                default:
                    break;
            }
            // At most one step runs per call. When nothing is pending, the scan reaches 32 without
            // running anything.
            break;
        }
        // True means every bit is clear, including after the final step has just run.
        if (pendingLoadSteps == 0) {
            return true;
        }
        return false;
    }

    private static void resetMessageState() {
        clearPending = false;
        startTimer(1000);
    }

    private static boolean loadStageData(int menu, int argument, boolean withOptions) {
        requestedLoadSteps = argument;
        if (withOptions) {
            // On failure requestedLoadSteps keeps the passed argument. Only a shown menu resets it, sets
            // the next state to 77 and clears active.
            if (!prepareResources(menu, extraFrames, true, false)) {
                return false;
            }
        } else {
            if (!prepareResources(menu, null, true, false)) {
                return false;
            }
        }
        requestedLoadSteps = 0;
        pendingAction = 77;
        active = false;
        return true;
    }

  // ---- screen flow, input and option helpers

  /** platformRequest's answer for the game link: true when the MIDlet must exit first. */
  private static boolean connecting;

  /** False until a language was saved in "playla"; the first start then asks for one. */
  private static boolean languageChosen;

  // Tables of /db read by the screen flow (table 0 is the screen table):
  // 1 action map: screen, action id, list item (-1 any), packed result (condition | command << 8 | option << 16)
  // 2 list items: screen, text id, kind (33 = music on/off); an item id is its row
  // 3 key slots: screen, then the action id of each of the six key slots (-128 none)
  private static final int ACTION_TABLE = 1;
  private static final int ITEM_TABLE = 2;
  private static final int KEY_TABLE = 3;

  static boolean isPaused()
  {
    return runState == 1;
  }

  /**
   * Milliseconds spent on the current screen: showScreen restarts the clock and startTimer moves
   * the start.
   */
  static int screenTime()
  {
    return currentTime() - screenStartTime;
  }

  static void startTimer(int ms)
  {
    screenStartTime = currentTime();
    screenDeadline = screenStartTime + ms;
  }

  /**
   * Leaves the suspended state. The first call, from startApp, also sets up the language list,
   * restores the saved language (or preselects the phone's) and starts the loader in slot 3; the
   * frame loop in slot 1 is started by resumeRunning.
   */
  static void resume(boolean first)
  {
    if (first)
    {
      languageList = "en,de,es,fr,it";
      languageCount = countItems(languageList);
      // A missing record leaves languageIndex at -1.
      loadRecord("playla");
      languageChosen = languageIndex >= 0;
      if (!languageChosen)
      {
        selectSystemLocale();
      }
      setLanguage(max(languageIndex, 0));
      runState = 1;
      startWorker(3);
    }
    resumeRunning();
  }

  /** Clears the per-screen marks: style bytes, back links and option values. */
  static void resetMarks()
  {
    for (int screen = 0; screen < 155; screen++)
    {
      for (int col = 0; col < 9; col++)
      {
        screenStyles[screen][col] = 0;
      }
      backLinks[screen] = 0;
      optionValues[screen] = 0;
    }
  }

  /** a as a fraction of b, with 128 standing for 1.0. */
  static int ratio(int a, int b)
  {
    return (a << 7) / b;
  }

  // The four direction tests take the held game action or the matching digit key.
  static boolean isUpHeld(boolean unused)
  {
    return isKeyHeld(Canvas.UP) || isKeyPressed(Canvas.KEY_NUM2);
  }

  static boolean isDownHeld(boolean unused)
  {
    return isKeyHeld(Canvas.DOWN) || isKeyPressed(Canvas.KEY_NUM8);
  }

  static boolean isLeftHeld(boolean unused)
  {
    return isKeyHeld(Canvas.LEFT) || isKeyPressed(Canvas.KEY_NUM4);
  }

  static boolean isRightHeld(boolean unused)
  {
    return isKeyHeld(Canvas.RIGHT) || isKeyPressed(Canvas.KEY_NUM6);
  }

  /**
   * The select key counts as FIRE; digit keys that a phone also maps to FIRE do not, since '5' is
   * tested on its own.
   */
  static boolean isFireKey(int keyCode)
  {
    return keyCode < 0 && canvas.getGameAction(keyCode) == Canvas.FIRE;
  }

  static void resetInput()
  {
    heldActions = 0L;
    resetKeys();
  }

  /** All held directions as DIR bits. */
  static int heldDirections(boolean unused)
  {
    return (isUpHeld(false) ? DIR_UP : 0) | (isRightHeld(false) ? DIR_RIGHT : 0)
        | (isDownHeld(false) ? DIR_DOWN : 0) | (isLeftHeld(false) ? DIR_LEFT : 0);
  }

  /** While the popup has text left, FIRE pages it; after that FIRE takes the screen's own action. */
  static void updateFireKey()
  {
    int paging = popup.getPageAction();
    softkeyIds[5] = paging != -128 ? paging : screenKey(5);
  }

  static void continueFlow()
  {
    pendingAction = 77;
  }

  static boolean hasPendingAction()
  {
    return pendingAction != -1;
  }

  /** The list of the screen being left is dropped; layoutScreen builds the next one. */
  static void clearListItems()
  {
    menuItemCount = 0;
  }

  private static int tableRows(int table)
  {
    return dbTables[table].length / tableColumns[table];
  }

  private static int screenKey(int slot)
  {
    for (int row = tableRows(KEY_TABLE) - 1; row >= 0; row--)
    {
      if (lookupTable(KEY_TABLE, row, 0) == currentScreen)
      {
        return lookupTable(KEY_TABLE, row, 1 + slot);
      }
    }
    return -128;
  }

  /**
   * Sets the key slots and list items of the current screen from /db, and shows the chosen value
   * of a selection screen in its text box.
   */
  static void layoutScreen()
  {
    for (int slot = 0; slot < 6; slot++)
    {
      softkeyIds[slot] = screenKey(slot);
    }
    menuItemCount = 0;
    for (int row = 0; row < tableRows(ITEM_TABLE) && menuItemCount < menuItems.length; row++)
    {
      // The game link's item (kind 34) is offered only when the MIDlet properties name a link.
      if (lookupTable(ITEM_TABLE, row, 0) == currentScreen
          && (lookupTable(ITEM_TABLE, row, 2) != 34 || gameLinkEnabled && gameLinkName != null))
      {
        menuItems[menuItemCount++] = row;
      }
    }
    if (popup != null && getOptionCount() > 0)
    {
      popup.setText("{c}" + getOptionLabel(getOptionValue()));
    }
  }

  /**
   * Conditions of the action map: 1 always, 2 first start, 3 language known, 4 the round has
   * ended (its fail or success message has been shown for 2.6 s), 5 the chosen level is open, 6 a
   * career is saved, 7 a challenge round has ended, 8 no challenge of the game is bought and the
   * next one is affordable, 9 one is bought, 10 the won challenge completed the level, 11 it
   * completed the game's row, 12 a challenge was chosen, 13 the last level, 14 the game link has
   * a name, 15 the demo cannot play the chosen game, 16 demo mode, 17 a party, 18 a party game has
   * ended, 19 it was the last player's in the last round, 20 the last player's when all games
   * are played, 21 every player of the round has played.
   */
  static boolean isActionAllowed(int code)
  {
    switch (code)
    {
      case 1:
        return true;
      case 2:
        return !languageChosen;
      case 3:
        return languageChosen;
      case 4:
        return statusMessage != null && (statusMessage.equals(getString(23)) || statusMessage.equals(getString(24)))
            && timer.getElapsed() - statusTime > 2600;
      case 5:
        return hasItem(difficulty);
      case 6:
        // The demo never continues a career (command 28), whatever the records say.
        return canContinue && !extendedMode;
      case 7:
        return challengeNumber != 0 && isActionAllowed(4);
      case 8:
        return !hasSelected() && findEmptySlot() >= 0 && points >= challengePrice();
      case 9:
        return hasSelected();
      case 10:
        return challengeWon && allDone();
      case 11:
        return challengeWon && rowFull(minigame);
      case 12:
        return challengeNumber != 0;
      case 13:
        return difficulty >= 2;
      case 14:
        return gameLinkEnabled && gameLinkName != null;
      case 15:
        return !canContinue();
      case 16:
        return extendedMode;
      case 17:
        return partyMode;
      case 18:
        return partyMode && isActionAllowed(4);
      case 19:
        return partyPlayer + 1 >= playerCountIndex + 2 && partyRound + 1 >= (partyFormat == 0 ? 4 : roundsChoice + 2);
      case 20:
        return partyPlayer + 1 >= playerCountIndex + 2 && partyFormat == 0;
      case 21:
        return partyPlayer >= playerCountIndex + 2;
      default:
        return false;
    }
  }

  /**
   * The first row of the action map for this screen and action whose item matches the selected one
   * and whose condition holds; 0 when there is none.
   */
  static int lookupAction(int actionId)
  {
    for (int row = 0; row < tableRows(ACTION_TABLE); row++)
    {
      int item;
      if (lookupTable(ACTION_TABLE, row, 0) == currentScreen && lookupTable(ACTION_TABLE, row, 1) == actionId
          && ((item = lookupTable(ACTION_TABLE, row, 2)) < 0 || item == getOptionValue())
          && isActionAllowed(lookupTable(ACTION_TABLE, row, 3) & 0xff))
      {
        return lookupTable(ACTION_TABLE, row, 3);
      }
    }
    return 0;
  }

  /** A positive option opens that screen, a negative one goes back; true if the screen changed. */
  static boolean navigate(int option)
  {
    int previous = currentScreen;
    if (option > 0)
    {
      showScreen(option, false);
    }
    else if (option < 0 && backLinks[currentScreen] != 0)
    {
      showScreen(backLinks[currentScreen], true);
    }
    return currentScreen != previous;
  }

  static void proceed()
  {
    pendingAction = 77;
  }

  /** A new value changes the label, the keys and the soft-key texts of the screen. */
  static void onOptionChanged()
  {
    layoutScreen();
    requestRender(true);
  }

  /** Kind of the list item at this index of the current list, 0 for none. */
  static int menuItemKind(int item)
  {
    if (item < 0 || item >= menuItemCount)
    {
      return 0;
    }
    return lookupTable(ITEM_TABLE, menuItems[item], 2);
  }

  static boolean isOptionEnabled(int index)
  {
    return hasItem(index);
  }

  static void saveSettings(boolean unused)
  {
    saveRecord("playgd");
  }

  /** The 176 x 205 back buffer that the game screens are drawn on. */
  static void initBackBuffer(int w, int h)
  {
    if (backgroundImage == null)
    {
      backgroundImage = Image.createImage(w, h);
      offscreenGraphics = backgroundImage.getGraphics();
    }
  }

  /** A short in-game message, shown by drawTimedMessage for a while. */
  static void setStatus(String text)
  {
    statusMessage = text;
    // Stamped on the round clock, which command 42 compares it with.
    statusTime = timer.getElapsed();
    requestRender(true);
  }

  static void resetText(String s)
  {
    textBuffer.setLength(0);
    if (s != null)
    {
      textBuffer.append(s);
    }
  }

  static String getItemText(int id)
  {
    return lookupTable(ITEM_TABLE, id, 2) == 34 ? gameLinkName : getString(lookupTable(ITEM_TABLE, id, 1));
  }

  static void onTextStateChanged()
  {
    requestRender(true);
  }

  static void drawBackground()
  {
    if (isFullRedraw())
    {
      drawGradientBar(screenGraphics, Palette.gradientColors[0][0], Palette.gradientColors[0][1], 0, 0, 176, 205, 8);
    }
  }

  /** A white panel with a two-pixel frame in the colour of the current scheme. */
  static void drawFramedPanel(long rect, int style)
  {
    pushClip(rect, 0, 0);
    fillClip(Palette.colors[paletteIndex]);
    pushClip(2, 2, screenWidth - 4, screenHeight - 4, 2, 2);
    fillClip(0xffffff);
    popClip();
    popClip();
  }

  static void drawLabel(long rect, String text, int dx, int dy)
  {
    if (text != null)
    {
      pushClip(rect, dx, dy);
      drawTextInClip(0, text, Graphics.VCENTER | Graphics.HCENTER);
      popClip();
    }
  }

  static boolean isFullRedraw()
  {
    return fullRedraw;
  }

  static int fixedMul(int a, int b)
  {
    return a * b >> 7;
  }

  /** Runs the action that a command left pending, once per frame while not paused. */
  static void finishFrame()
  {
    if (!isPaused())
    {
      dispatchPending();
    }
  }

  /** Starts the music track given by the screen table. */
  static void playMusic(int mode)
  {
    queueCommand(2, mode, 100, 0);
  }

  // ---- mini-game scripts, level mode, records and the stage
  //
  // Level files (written by src/main/data/levels.py), all bytes unsigned:
  //   /minigameN-levels   the step library of game N:
  //                       u8 S, then S steps; a step is rowCount rows, a row is u8 length and
  //                       that many bytes (length 0: the step does not use the row)
  //   /minigameN-partyK   the playing order for difficulty K (level difficulty in level mode,
  //                       party difficulty in party mode): u8 n, then n step numbers; the order
  //                       repeats, and each repeat is one speedLevel faster
  // Row 0 of a step holds the pause in ticks ([0]); a step that uses no other row is a pause.

  /**
   * Reads the script of a mini-game at its start: the step library from levelsPath into stepLibrary and
   * the order of the chosen difficulty from partyPath into stepOrder. Without a library the game
   * is finished at once, so no step is ever read.
   */
  static void loadLevelData(String partyPath, String levelsPath, int game, int rowCount)
  {
    stepRows = new byte[rowCount][];
    stepLibrary = null;
    stepOrder = null;
    levelData = null;
    stepRowMask = 0;
    stepsRead = 0;
    speedLevel = 0;
    // The challenge type decides how the round ends (command 42); -1 outside a challenge, where
    // only a miss ends it.
    challengeType = lookupChallengeType();
    // Rows are padded with zeros to the longest row the game reads, so a short row cannot throw.
    int width = game == 1 ? 8 : game == 2 ? 7 : game == 0 ? 6 : 5;
    DataInputStream in = null;
    try
    {
      // A missing file gives a null stream, and the first read throws.
      in = new DataInputStream(instance.getClass().getResourceAsStream(levelsPath));
      byte[][][] steps = new byte[in.readUnsignedByte()][rowCount][];
      for (int step = 0; step < steps.length; step++)
      {
        for (int row = 0; row < rowCount; row++)
        {
          int length = in.readUnsignedByte();
          // Row 0 is always kept, so a pause step can be read even if the file leaves it out.
          if (length > 0 || row == 0)
          {
            steps[step][row] = new byte[max(length, width)];
            in.readFully(steps[step][row], 0, length);
          }
        }
      }
      in.close();
      stepLibrary = steps;
      // Without an order file (difficulty 3, reached by command 71 after the last level) the
      // library is played as it stands.
      stepOrder = new byte[min(steps.length, 255)];
      for (int step = 0; step < stepOrder.length; step++)
      {
        stepOrder[step] = (byte) step;
      }
      in = new DataInputStream(instance.getClass().getResourceAsStream(partyPath));
      byte[] order = new byte[in.readUnsignedByte()];
      in.readFully(order);
      stepOrder = order;
    }
    catch (Exception e)
    {
      // A broken library leaves stepLibrary null and with it no script; a broken order keeps the
      // library order.
      if (stepLibrary == null)
      {
        stepOrder = null;
      }
    }
    finally
    {
      try
      {
        if (in != null)
        {
          in.close();
        }
      }
      catch (Exception e)
      {
        // The stream of a missing file is null, so closing it throws as well.
      }
    }
    finished = stepOrder == null || stepOrder.length == 0;
  }

  /**
   * Makes the next step of the script current: its rows go to stepRows and a bit per used row
   * (rows 1 and up) to stepRowMask, 0 meaning a pause. countPauses false (game 4, whose phases
   * have no pause) skips pause steps; keepRows true (game 2, whose steps are whole boards) keeps
   * the previous contents of a row that the step leaves out. Sets finished when no step is left.
   */
  static void advanceStep(boolean countPauses, boolean keepRows)
  {
    int count = finished ? 0 : stepOrder.length;
    // One pass through the order is enough to find a step the caller can use.
    for (int tries = count; tries > 0; tries--)
    {
      int number = stepOrder[stepsRead % count] & 0xff;
      // stepsRead counts the steps read; every pass through the order adds a speed level,
      // which game 1 turns into 5% shorter flights and pauses each (up to half).
      speedLevel = min(10, stepsRead / count);
      stepsRead++;
      // Game 4 raises its stage at most once per attempt number; a new step re-arms it.
      stageRaised = false;
      if (number >= stepLibrary.length)
      {
        // A step number outside the library ends the script.
        break;
      }
      byte[][] step = stepLibrary[number];
      stepRowMask = 0;
      for (int row = 0; row < step.length; row++)
      {
        if (step[row] != null)
        {
          stepRows[row] = step[row];
          if (row > 0)
          {
            stepRowMask |= 1 << row;
          }
        }
        else if (!keepRows)
        {
          stepRows[row] = null;
        }
      }
      if (countPauses || stepRowMask != 0)
      {
        return;
      }
    }
    finished = true;
  }

  /**
   * The frozen state of cheat *7777# (toggled on screen 40, off again at the next round start):
   * the game keeps moving but takes no input, scores nothing, reads no step, and its challenge clock
   * cannot end the round.
   */
  static boolean isFrozen()
  {
    return frozen;
  }

  /**
   * Demo only, after a picker changed a value: a choice the demo cannot play (another game than
   * the first in level mode, see canContinue) moves the flow on, as screen 127 does for a locked
   * level.
   */
  static void onSelectionChanged(boolean full)
  {
    if (!canContinue())
    {
      continueFlow();
    }
    requestRender(full);
  }

  /**
   * Frame of the game-1 pointer for pose k (0 rest, 1 reach sideways, 2 reach up) on the side it
   * last moved to: the left-hand poses follow the right-hand ones at +3 (the reaching frames are
   * 1 and 4), which is what sideFrame computes from facingX.
   */
  static int getFrame(int k)
  {
    return sideFrame(k);
  }

  /**
   * Game 3 in a level-mode challenge: the aiming guide starts one dot shorter for each earlier
   * challenge of the row (challengeNumber is the challenge number, 1..5). Four dots or fewer are not drawn.
   */
  static void addHandicap()
  {
    trailDots = max(4, trailDots - (challengeNumber - 1));
    // Equal counts keep the guide from sparking as if it had just shrunk.
    prevTrailCount = trailDots;
  }

  /** Colour of the panels and game pieces: one per difficulty tier, the last one past tier 2. */
  static void setColorScheme(byte index)
  {
    paletteIndex = (byte) clamp(index, 0, 2);
    requestRender(true);
  }

  /**
   * Sets the two in-round cheat switches, invulnerability (*1488#) and the frozen state (*7777#);
   * each round starts with both off (command 30).
   */
  static void setCheatSwitches(boolean invulnerableOn, boolean frozenOn)
  {
    invulnerable = invulnerableOn;
    frozen = frozenOn;
  }

  /**
   * Party standings (screen 31): true while another player still has a turn at this game, so the
   * text names that player (partyPlayer + 1) rather than the next game. Expects the turn to have
   * been advanced (command 39) before the screen's text is built.
   */
  static boolean hasNextPlayer()
  {
    return partyMode && partyPlayer < playerCountIndex + 2;
  }

  /**
   * Screen 54: the score of this game is the best of its game. Right whether or not command 46 has
   * already stored it; a score equal to the old best counts as well. Challenge counts are no score.
   */
  static boolean isNewRecord()
  {
    int score = getScore();
    return score > 0 && score >= bestScores[minigame];
  }

  /**
   * Screen 63 (drawn with the current party player's name): that player's party total, which
   * command 72 adds to; outside a party the score of the last game.
   */
  static int totalValue()
  {
    if (partyMode && partyScores != null)
    {
      return partyScores[playerNumber() - 1];
    }
    return getScore();
  }

  /**
   * Screen 107: challenge type (table 9) of the challenge that is for sale, the first open cell of
   * the game, whose price challengePrice gives; when none is open, the bought one.
   */
  static int offeredChallengeType()
  {
    int cell = findEmptySlot();
    if (cell < 0)
    {
      cell = max(0, findSelected());
    }
    return lookupTable(9, minigame, min(2, difficulty) * 5 + cell);
  }

  /**
   * New career: what record "playgf" stores goes back to the start (load steps 1 and 64), and no
   * challenge is chosen or being counted.
   */
  static void resetCareer()
  {
    setCareerDefaults();
    challengeNumber = 0;
    goldTarget = 0;
    challengeWon = false;
    levelOpened = false;
  }

  /**
   * Load step 64, everything back to the start: what record "playgd" stores, and the live values
   * of the party options 21, 22, 29 and 30, whose saved copies step 64 clears.
   */
  static void resetSession()
  {
    setRecordDefaults();
    playerCountIndex = 0;
    minigame = 0;
    roundsChoice = 0;
    partyLevel = 0;
  }

  /** Defaults of record "playgf": no cheat used, no points, no challenge bought, first level. */
  static void setCareerDefaults()
  {
    cheatUsed = false;
    points = 0;
    for (int game = 0; game < 4; game++)
    {
      for (int cell = 0; cell < 5; cell++)
      {
        cellStates[game][cell] = 0;
      }
    }
    difficulty = 0;
    introFlag = 0;
    rowCompleted = 0;
  }

  /**
   * Defaults of record "playgd": no saved game, no best scores, only the first level open (nothing
   * else opens it; command 71 marks the later ones). The music setting is left as it is.
   */
  static void setRecordDefaults()
  {
    canContinue = false;
    for (int game = 0; game < 4; game++)
    {
      bestScores[game] = 0;
    }
    unlockedLevels[0] = 1;
    unlockedLevels[1] = 0;
    unlockedLevels[2] = 0;
  }

  /**
   * Load step 1024, requested by command 56 after a won challenge and run after its saves: a win
   * that completed the game's five challenges sets the row mark of the saved game (byte 27, which
   * the *3333# cheat sets when it completes a row), and the saved game is written again.
   */
  static void saveRowMark()
  {
    if (rowFull(minigame) && rowCompleted == 0)
    {
      rowCompleted = 1;
      saveRecord("playgf");
    }
  }

  /**
   * Goal of the chosen challenge, from table 8 as command 73 reads it: the count to reach with the
   * game's status-bar label, or the time to last; a race (game 2, type above 3) shows both. The
   * long form (screen 104) starts with the game's name. Outside a challenge: the best score.
   */
  static String summaryText(boolean longForm)
  {
    StringBuffer text = new StringBuffer();
    if (longForm)
    {
      text.append(getString(142 + minigame)).append('|');
    }
    int type = lookupChallengeType();
    if (type < 0)
    {
      text.append(getString(216)).append(' ').append(bestScores[minigame]);
      return text.toString();
    }
    int value = lookupTable(8, minigame, type * 3 + min(2, difficulty));
    int target = value;
    int time = value * 1000;
    // Above type 3 the value packs target * 1000 + bonus; game 2 takes the bonus as seconds.
    if (type > 3)
    {
      target = value / 1000;
      if (minigame == 1)
      {
        time = value % 1000 * 1000;
      }
    }
    if (type == 2 || type == 3)
    {
      text.append(getString(215)).append(' ').append(formatTime(time));
    }
    else
    {
      // The status-bar label of the game's count: hits, catches, goals or swings.
      text.append(getString(minigame == 2 ? 211 : minigame == 0 ? 212 : minigame == 1 ? 213 : 217));
      text.append(' ').append(target);
      if (isRace(type))
      {
        text.append('|').append(getString(215)).append(' ').append(formatTime(time));
      }
    }
    return text.toString();
  }

  /**
   * Text of the demo's full-version screens 76 and 78 (drawn only in demo mode): name, version and
   * vendor from the JAD, and the link command 49 opens (VF-Live-URL) when there is one.
   */
  String infoText()
  {
    StringBuffer text = new StringBuffer();
    String name = getAppProperty("MIDlet-Name");
    String version = getAppProperty("MIDlet-Version");
    String vendor = getAppProperty("MIDlet-Vendor");
    String url = getAppProperty("VF-Live-URL");
    if (name != null)
    {
      text.append(name);
    }
    if (version != null)
    {
      text.append(' ').append(version);
    }
    if (vendor != null)
    {
      text.append('|').append(vendor);
    }
    if (url != null)
    {
      text.append('|').append(url.trim());
    }
    return text.toString();
  }

  // New private static fields: none. switchToBackBuffer keeps the caller's Graphics in the existing
  // bufferGraphics (main #135, otherwise unused) and the caller's clip state on clipStack itself.
  //
  // The stage, in screen coordinates: sky down to the horizon at row 128, water below it (its colours
  // are those drawGrid fades its cells into), and the props of the current game. The back buffer
  // holds it in one of two layouts: full (buffer row = screen row; drawTitleScreen,
  // drawStageToBuffer(x, true)) and playfield (content 19 rows up, under the status bar: drawStageToBuffer(x, false),
  // like command 27's panels, drawn at y 19 by drawGameplay(true)).

  /** Draws the title stage (no game props, pennants across the sky) into the back buffer. */
  static void drawTitleScreen(boolean unused)
  {
    switchToBackBuffer(0, 0);
    pushClip(11534541L, 0, 0);
    drawStage(0, false, false, true, false, false, true, 0);
    popClip();
    restoreGraphics(0, 0);
  }

  /**
   * Paints the stage in layers, each in screen coordinates of the current clip frame: withWorld the world
   * (sky, far shore from the seed, water), withPennants pennants, withProps the props of the current game (with the
   * ring posts of game 1 and the float of game 3, which those games take from the back buffer
   * while a round is on), withGlints glints on its open water, withClouds clouds, withConfetti confetti. variant 1 moves glints,
   * clouds and confetti with the frame count; 0 draws them still. The seed also restarts
   * TimedEvent's shared sequence, which the effects drawn later in the frame rely on, so each
   * layer takes a fixed count of numbers from it.
   */
  static void drawStage(int seed, boolean withConfetti, boolean withProps, boolean withWorld, boolean withGlints, boolean withClouds, boolean withPennants, int variant)
  {
    Graphics g = screenGraphics;
    TimedEvent.setSeed(seed);
    int accent = Palette.colors[paletteIndex];
    int width = screenWidth;
    int height = screenHeight;
    // Held while a hint timer runs or the game is paused, like the games' own wobble.
    int time = variant == 1 && animStopTime <= 0 && !isPaused() ? frameCount : 0;
    // Open water ends at the deck (game 0) or the ledge (game 2).
    int waterEnd = minigame == 0 ? 171 : minigame == 2 ? 149 : height;
    if (withWorld)
    {
      drawGradientBar(g, blendColor(0x2f8fd8, accent, 40), 0xdcf2fa, 0, 0, width, 128, 8);
      // Hills centred on the horizon; the water covers their lower half. The first two are far.
      for (int hill = 0; hill < 5; hill++)
      {
        int hillWidth = 50 + TimedEvent.nextRandom(60);
        int hillHeight = 10 + TimedEvent.nextRandom(16);
        int hillX = TimedEvent.nextRandom(width + 40) - 20 - (hillWidth >> 1);
        g.setColor(hill < 2 ? 0x9cc8a0 : blendColor(0x4e9a4a, accent, 24));
        fillCircleAt(g, hillX, 128 - hillHeight, hillWidth, hillHeight << 1);
      }
      g.setColor(0x2f6e34);
      for (int tree = 0; tree < 7; tree++)
      {
        int treeX = TimedEvent.nextRandom(width);
        int treeHeight = 6 + TimedEvent.nextRandom(7);
        g.fillTriangle(treeX, 128 - treeHeight, treeX - 3, 128, treeX + 3, 128);
      }
      g.setColor(0xcfeff5);
      fillRectAt(g, 0, 128, width, 14);
      drawGradientBar(g, 0xcfeff5, 0x28b5d8, 0, 142, width, 42, 6);
      g.setColor(0x28b5d8);
      fillRectAt(g, 0, 184, width, height - 184);
      g.setColor(0xa8dcea);
      drawLineAt(g, 0, 128, width, 128);
    }
    if (withPennants)
    {
      // Ten pennants on a line that sags 10 px in the middle.
      for (int flag = 0; flag < 10; flag++)
      {
        int leftX = flag * width / 10;
        int rightX = (flag + 1) * width / 10;
        int leftY = 26 + sin(flag * 256 / 10, 10);
        int rightY = 26 + sin((flag + 1) * 256 / 10, 10);
        g.setColor(Palette.boxColors[flag % 4]);
        g.fillTriangle(leftX + 2, leftY, rightX - 2, rightY, (leftX + rightX) >> 1,
            ((leftY + rightY) >> 1) + 11);
        g.setColor(0x6a4a2a);
        drawLineAt(g, leftX, leftY, rightX, rightY);
      }
    }
    if (withProps)
    {
      switch (minigame)
      {
        case 0:
          // The four spots the items fly to.
          for (int spot = 0; spot < 4; spot++)
          {
            int spotX = spot == 3 ? 89 : 46 + spot * 43;
            int spotY = spot == 3 ? 59 : 98;
            g.setColor(0xffffff);
            g.drawArc(spotX - 12, spotY - 12, 24, 24, 0, 360);
            g.setColor(blendColor(accent, 0xffffff, 128));
            g.drawArc(spotX - 8, spotY - 8, 16, 16, 0, 360);
          }
          break;
        case 1:
          // A darker streak under each of the four rows of platforms.
          for (int row = 0; row < 4; row++)
          {
            g.setColor(blendColor(blendColor(0xcfeff5, 0x28b5d8, row * 80), 0x1c6f94, 96));
            fillRectAt(g, 23, 153 + row * 13, 130, 1);
          }
          drawRingPosts();
          break;
        case 3:
          drawFloat();
          break;
        default:
          break;
      }
      drawOverlay(g);
    }
    if (withGlints)
    {
      // Nearer glints sit lower, are longer and drift faster.
      for (int glint = 0; glint < 12; glint++)
      {
        int depth = TimedEvent.nextRandom(256);
        int length = 3 + (depth * 12 >> 8);
        int span = width + length;
        int glintX = (TimedEvent.nextRandom(span) + (time * (1 + (depth >> 6)) >> 2)) % span - length;
        g.setColor(blendColor(0xffffff, 0xbfeefa, depth));
        fillRectAt(g, glintX, 131 + (depth * (waterEnd - 134) >> 8), length, 1);
      }
    }
    if (withClouds)
    {
      g.setColor(0xffffff);
      for (int cloud = 0; cloud < 3; cloud++)
      {
        int cloudWidth = 30 + TimedEvent.nextRandom(24);
        int cloudY = 52 + TimedEvent.nextRandom(40);
        int span = width + cloudWidth;
        int cloudX = (TimedEvent.nextRandom(span) + time / (3 + cloud)) % span - cloudWidth;
        fillCircleAt(g, cloudX, cloudY, cloudWidth, 10);
        fillCircleAt(g, cloudX + cloudWidth / 5, cloudY - 6, cloudWidth >> 1, 12);
        fillCircleAt(g, cloudX + (cloudWidth >> 1), cloudY - 4, cloudWidth * 2 / 5, 10);
      }
    }
    if (withConfetti)
    {
      // Confetti between the status bar and the soft-key bar, falling and swaying when animated.
      for (int piece = 0; piece < 24; piece++)
      {
        int pieceX = TimedEvent.nextRandom(width);
        int pieceY = 19 + (TimedEvent.nextRandom(172) + (time * (2 + (piece & 3)) >> 1)) % 172;
        g.setColor(Palette.boxColors[piece & 3]);
        fillRectAt(g, pieceX + sin((time << 4) + piece * 40, 3), pieceY, 3, 2 + (piece & 1));
      }
    }
  }

  /** The message of setStatus, for 2.6 s, in a framed box over the playfield. */
  static void drawTimedMessage()
  {
    if (statusMessage == null || timer.getElapsed() - statusTime >= 2600)
    {
      return;
    }
    int font = textWidth(3, statusMessage) > 150 ? 2 : 3;
    int width = textWidth(font, statusMessage) + 16;
    int height = getFontHeight(font) + 8;
    int x = 88 - (width >> 1);
    int y = 72 - (height >> 1);
    screenGraphics.setColor(Palette.colors[paletteIndex]);
    screenGraphics.fillRoundRect(x, y, width, height, 10, 10);
    screenGraphics.setColor(0xffffff);
    screenGraphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 8, 8);
    drawString(font, statusMessage, 88, 72, Graphics.VCENTER | Graphics.HCENTER);
  }

  /**
   * How far the hint arrows stand out, 0..4 px, one swing a second. true: menu arrows, timed by
   * the screen clock; false: in-game arrows, timed by frames and held by the hint timer.
   */
  static int arrowOffset(boolean menuArrows)
  {
    int phase = menuArrows ? screenTime() >> 1 : animStopTime > 0 ? 0 : frameCount << 5;
    return 2 + sin(phase, 2);
  }

  /**
   * The stage under a menu frame. The caller has put the back buffer on screen unless a round is
   * on (roundState 1); then the buffer may hold the playfield layout, so the stage is painted here.
   * withClouds adds the clouds; animated moves glints and clouds with the frame count.
   */
  static void drawGameBackground(boolean withClouds, boolean animated)
  {
    if (roundState != 0)
    {
      drawStage(sceneSeed, false, false, true, false, false, false, 0);
    }
    drawStage(sceneSeed, false, false, false, true, withClouds, false, animated ? 1 : 0);
  }

  /**
   * The current game at rest: its props (unless skipBackground) and, if animate, its pieces through
   * the games' own painters in their still form. highlight (the Challenges choice of
   * drawGameScreen) frames the playfield in the colour of the scheme.
   */
  static void drawPlayfield(boolean animate, boolean highlight, boolean skipBackground)
  {
    if (!skipBackground)
    {
      drawStage(sceneSeed, false, true, false, false, false, false, 0);
    }
    if (animate)
    {
      switch (minigame)
      {
        case 0:
          // The pointer in its rest position, hidden below row 171 as in play.
          setClipRect(screenGraphics, 0, 0, screenWidth, 171);
          drawPointer(screenGraphics, 67, 203, poseFrame);
          setClipRect(screenGraphics, 0, 0, screenWidth, screenHeight);
          break;
        case 1:
          drawGrid(false);
          break;
        case 2:
          drawIdleTargets(false);
          break;
        default:
          drawStack(false);
          break;
      }
    }
    if (highlight)
    {
      screenGraphics.setColor(Palette.colors[paletteIndex]);
      drawRectAt(screenGraphics, 1, 20, 173, 170);
      drawRectAt(screenGraphics, 2, 21, 171, 168);
    }
  }

  /**
   * The props in front of the current game's pieces, which the game clips its pieces against: the
   * deck below row 171 (game 0), reeds in the near corners (game 1), the ledge with four holes
   * below row 149 (game 2), foam around the float's foot (game 3).
   */
  static void drawOverlay(Graphics g)
  {
    switch (minigame)
    {
      case 0:
        g.setColor(0x8e5628);
        fillRectAt(g, 0, 171, 176, 34);
        g.setColor(0xa86a32);
        for (int plank = 177; plank < 205; plank += 7)
        {
          fillRectAt(g, 0, plank, 176, 4);
        }
        g.setColor(0xd29650);
        fillRectAt(g, 0, 171, 176, 3);
        break;
      case 1:
        for (int reed = 0; reed < 8; reed++)
        {
          int reedX = reed < 4 ? 1 + reed * 3 : 174 - (reed - 4) * 3;
          g.setColor((reed & 1) == 0 ? 0x3c8c3c : 0x5aaa46);
          drawLineAt(g, reedX, 205, reedX + ((reed & 2) - 1) * 2, 150 + (reed * 11) % 24);
        }
        break;
      case 2:
        g.setColor(0xb07838);
        fillRectAt(g, 0, 149, 176, 56);
        g.setColor(0x9a652c);
        for (int plank = 161; plank < 205; plank += 12)
        {
          fillRectAt(g, 0, plank, 176, 1);
        }
        g.setColor(0xd8a060);
        fillRectAt(g, 0, 149, 176, 3);
        // The holes sit under the columns at x 39, 72, 105 and 138.
        g.setColor(0x3a2410);
        for (int hole = 0; hole < 4; hole++)
        {
          fillCircleAt(g, 26 + hole * 33, 146, 26, 8);
        }
        break;
      default:
        g.setColor(0xe8fbff);
        g.drawArc(68, 168, 42, 10, 0, 360);
        g.drawArc(72, 171, 34, 7, 0, 360);
        break;
    }
  }

  /** Animation step of the panel screens: one step every 128 ms, 16 steps a loop. */
  static int getAnimationFrame()
  {
    return screenTime() >> 7 & 15;
  }

  /**
   * A small equaliser badge in the middle of the soft-key bar, between the two labels. It paints
   * its whole area, so it can be redrawn alone when the step changes.
   */
  static void drawAnimation(int dx, int dy)
  {
    int frame = getAnimationFrame();
    pushClip(packRect(68, 193, 40, 11), dx, dy);
    fillClip(Palette.colors[paletteIndex]);
    screenGraphics.setColor(0xffffff);
    for (int bar = 0; bar < 5; bar++)
    {
      int barHeight = 2 + abs(sin((frame << 5) + bar * 77, 7));
      fillRectAt(screenGraphics, 4 + bar * 7, 10 - barHeight, 4, barHeight);
    }
    popClip();
  }

  /**
   * The world of the current game without its props (the icon on top names the game), painted
   * directly as the background of a game preview; animated moves glints and clouds with the frame count.
   */
  static void drawScenery(boolean animated)
  {
    drawStage(minigame * 333, false, false, true, true, true, false, animated ? 1 : 0);
  }

  /** A 64 x 64 picture tile of mini-game game, centred on 88, 85 (between status bar and label). */
  static void drawGameIcon(Graphics g, int game, int dx, int dy)
  {
    int x = 56 + dx;
    int y = 53 + dy;
    int accent = Palette.colors[paletteIndex];
    g.setColor(blendColor(accent, 0, 96));
    g.fillRoundRect(x + 2, y + 2, 64, 64, 14, 14);
    g.setColor(0xffffff);
    g.fillRoundRect(x, y, 64, 64, 14, 14);
    g.setColor(blendColor(0x8fd0f0, accent, 32));
    fillRectAt(g, x + 4, y + 4, 56, 32);
    g.setColor(0x28b5d8);
    fillRectAt(g, x + 4, y + 36, 56, 24);
    switch (game)
    {
      case 0:
        // Three spots in a row and one above, an item flying in from the deck.
        g.setColor(0x8e5628);
        fillRectAt(g, x + 4, y + 52, 56, 8);
        g.setColor(0xffffff);
        for (int spot = 0; spot < 4; spot++)
        {
          g.drawArc(spot == 3 ? x + 27 : x + 9 + spot * 18, spot == 3 ? y + 8 : y + 22, 10, 10, 0, 360);
        }
        fillRectAt(g, x + 38, y + 45, 2, 2);
        fillRectAt(g, x + 33, y + 50, 2, 2);
        g.setColor(Palette.boxColors[0]);
        fillCircleAt(g, x + 41, y + 35, 9, 9);
        break;
      case 1:
        // Three rows of platforms with a gap each, the player on the middle row.
        g.setColor(0xd9d500);
        for (int row = 0; row < 3; row++)
        {
          for (int column = 0; column < 4; column++)
          {
            if (column != (row + 1) % 4)
            {
              fillRectAt(g, x + 6 + column * 13, y + 39 + row * 7, 11, 4);
            }
          }
        }
        g.setColor(0x303030);
        fillRectAt(g, x + 22, y + 38, 6, 8);
        break;
      case 2:
        // Targets rising out of a ledge, and the bar that is thrown at them.
        for (int target = 0; target < 4; target++)
        {
          g.setColor(Palette.enemyColors[target % 3]);
          fillCircleAt(g, x + 7 + target * 13, y + 22 + ((target * 5) & 7), 10, 10);
        }
        g.setColor(0xb07838);
        fillRectAt(g, x + 4, y + 34, 56, 26);
        g.setColor(0xd8a060);
        fillRectAt(g, x + 4, y + 34, 56, 2);
        g.setColor(0xfd0001);
        g.fillRoundRect(x + 22, y + 47, 20, 6, 6, 6);
        break;
      default:
        // A leaning stack on a float, the player on top.
        g.setColor(Palette.colors[1]);
        fillCircleAt(g, x + 24, y + 43, 16, 6);
        fillRectAt(g, x + 24, y + 46, 16, 7);
        fillCircleAt(g, x + 24, y + 50, 16, 6);
        for (int ring = 0; ring < 4; ring++)
        {
          g.setColor(Palette.colors[ring & 1]);
          fillCircleAt(g, x + 21 + ring * 2, y + 34 - ring * 7, 22, 9);
        }
        g.setColor(0x303030);
        fillRectAt(g, x + 34, y + 5, 5, 9);
        break;
    }
  }

  /** True until the first frame of the current screen has been drawn (showScreen clears drawn). */
  static boolean isScreenChanged()
  {
    return !drawn;
  }

  /**
   * The stage behind panels and counters. Outside a round it is the back buffer; during one the
   * buffer may hold the playfield layout, so the stage is painted. withBar adds the status bar.
   */
  static void drawBackdrop(boolean withBar)
  {
    if (roundState == 0 && backgroundImage != null)
    {
      screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    else
    {
      drawStage(sceneSeed, false, true, true, false, false, false, 0);
    }
    drawStage(sceneSeed, false, false, false, true, false, false, 1);
    if (withBar)
    {
      drawHud(false, true, false, false);
    }
  }

  /**
   * The gameplay frame of screens 40, 144 and 148: the game over the back buffer in its playfield
   * layout, then the soft-key labels (screen 40 shows frame 29 on the right).
   */
  static void drawGameplayScreen()
  {
    drawGameplay(true);
    drawSoftkeyLabels();
  }

  /**
   * Draws the stage of the current game into the back buffer: with seed sceneSeed and the game's props,
   * or, if titleStage, the plain title stage with seed 0. fullLayout selects the full layout; otherwise the playfield
   * layout (19 rows up), which command 27's panels and drawGameplay(true) expect.
   */
  static void drawStageToBuffer(boolean titleStage, boolean fullLayout)
  {
    switchToBackBuffer(0, 0);
    // 224 rows high, so that the playfield layout still fills the buffer to its last row.
    pushClip(packRect(0, 0, 176, 224), 0, fullLayout ? 0 : -19);
    drawStage(titleStage ? 0 : sceneSeed, false, !titleStage, true, false, false, titleStage, 0);
    popClip();
    restoreGraphics(0, 0);
  }

  /**
   * Sends drawing to the back buffer until restoreGraphics. The caller's Graphics goes to
   * bufferGraphics, its offsets and frame size onto the clip stack above its own frames; the buffer
   * then gets a 176 x 205 base frame whose origin stands for screen point x, y, so pushClip and
   * popClip work as on screen. Not nested.
   */
  static void switchToBackBuffer(int x, int y)
  {
    if (offscreenGraphics == null)
    {
      initBackBuffer(176, 205);
    }
    clipStack[clipDepth++] = offsetX;
    clipStack[clipDepth++] = offsetY;
    clipStack[clipDepth++] = screenWidth;
    clipStack[clipDepth++] = screenHeight;
    bufferGraphics = screenGraphics;
    screenGraphics = offscreenGraphics;
    screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
    setClipRect(screenGraphics, 0, 0, 176, 205);
    clipStack[clipDepth++] = screenWidth = 176;
    clipStack[clipDepth++] = screenHeight = 205;
    offsetX = x;
    offsetY = y;
  }

  /** Ends switchToBackBuffer(x, y): drops the buffer's base frame and takes the saved state back. */
  static void restoreGraphics(int x, int y)
  {
    clipDepth -= 2;
    screenHeight = clipStack[--clipDepth];
    screenWidth = clipStack[--clipDepth];
    offsetY = clipStack[--clipDepth];
    offsetX = clipStack[--clipDepth];
    screenGraphics = bufferGraphics;
    bufferGraphics = null;
  }
}
