import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppTHQplay extends MIDlet implements Runnable
{
  private static boolean appStarted;

  static int frameRate = 60;

  private static GameCanvas canvas;

  private static Display display;

  private static byte[] saveData;

  private static int keyStates;

  private static AppTHQplay instance;

  private static Object lock = new Object();

  private static Graphics graphics;

  private static int clipWidth;

  private static int clipHeight;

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

  private static boolean[] channelEnabled = { false, true, false };

  private static boolean audioLoaded;

  private static boolean audioSuspended;

  private static int[] channelModes = { 0, 1, 0 };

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

  private static int loadMask;

  private static int loadIndex;

  private static int streamPosition;

  private static int[] keyMap;

  private static boolean keyRepeat;

  private static boolean hasPointer;

  private static boolean isRepainting;

  private static boolean isHidden;

  private static long lastFrameTime;

  private static boolean fontsLoaded;

  private static boolean imagesLoaded;

  private static byte[][] spriteData;

  private static byte[][] spriteHeaders;

  private static byte[][] spritePalettes;

  private static Image[] spriteImages;

  private static byte[] spriteFlags;

  private static int spriteCount;

  private static boolean spritesReady;

  private static byte[] frameBuffer;

  private static int frameCount;

  private static int frameIndex;

  private static boolean animating;

  private static byte[][] animFrames;

  private static short[][] animTimings;

  private static byte[][] glyphWidths;

  private static short[][] glyphOffsets;

  private static byte[][] fontInfo;

  private static byte[][] fontImagesData;

  private static short[][] charMaps;

  private static Font[] fonts;

  private static String fontChars;

  private static int currentFont;

  private static int currentColor;

  private static long startTime;

  private static long pauseTime;

  private static long frameTime;

  private static long elapsedTime;

  private static long lastTick;

  private static long nextTick;

  private static int tickCount;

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

  private static final TextScroller[] scrollers;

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

  private static int screenWidth;

  private static int screenHeight;

  private static int threadCount;

  private static volatile int runState;

  private static byte[][] cellData;

  private static int[] cellValues;

  private static final Node rootNode;

  private static int nodeCount;

  private static int selectedCell;

  private static int[] neighbours;

  private static int[] matchBuffer;

  private static int matchCount;

  private static int chainLength;

  private static int minDistance;

  private static int score;

  private static boolean gameOver;

  private static boolean levelComplete;

  private static boolean paused;

  private static TextScroller activeScroller;

  private static int level;

  private static int lives;

  private static boolean showHint;

  private static boolean hintShown;

  private static boolean bonusActive;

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

  private static byte menuSelection;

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

  private static int comboCount;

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

  private static Node currentNode;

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

  private static int[] menuItems;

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

  private static int pageStart;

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
    loadCounters = new int[2];
    tileBuffer = new byte[16200];
    fontsLoaded = false;
    spriteData = new byte[32][];
    fontInfo = new byte[4][];
    fonts = new Font[4];
    // -1 matches no font index or color value.
    currentFont = -1;
    currentColor = -1;
    char[] keyChars = { '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '0', '#' };
    // These are the character codes of keyChars, in the same order.
    int[] keyCodes = { 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 48, 35 };
    tileMap = new int[16200];
    scrollers = new TextScroller[5];
    scoreDigits = new short[20];
    threads = new Thread[4];
    runState = 0;
    cellData = new byte[155][9];
    cellValues = new int[155];
    rootNode = new Node(null);
    nodeCount = 0;
    selectedCell = -1;
    neighbours = new int[6];
    matchBuffer = new int[16];
    minDistance = Integer.MAX_VALUE;
    soundRequested = false;
    fadeLevel = -128;
    cellTimers = new int[155];
    textBuffer = new StringBuffer(1000);
    versionBytes = new byte[3];
    softkeyLabels = new int[4];
    bufferGraphics = null;
    keyBindings = new byte[4][5];
    gridSnapshot = new byte[4][4];
    effectTypes = new byte[20];
    effectY = new int[4];
    firstRun = true;
    canHold = true;
    sessionCount = new int[1];
    currentNode = new Node(rootNode);
    vibrationOn = true;
    softkeyPressed = new boolean[4];
    numberBuffer = new StringBuffer(10);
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

  private static void handlePlayCommand(String command)
  {
    if (command.equals("playla"))
    {
      playState = -1;
      return;
    }
    if (command.equals("playgd"))
    {
      handlePlayGd();
      return;
    }
    if (command.equals("playgf"))
    {
      handlePlayGf();
    }
  }

  static void pushClipRect(long rect, int dx, int dy)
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
    int height = clipHeight = clipStack[clipDepth - 1];
    int width = clipWidth = clipStack[clipDepth - 2];
    graphics.translate(-translateX, -translateY);
    setClip(graphics, 0, 0, width, height);
    offsetX -= dx;
    offsetY -= dy;
  }

  private static void fillClip(int color)
  {
    graphics.setColor(color);
    // pushClip has already translated to the frame, so this fills exactly the current clip area.
    fillRect(graphics, 0, 0, clipWidth, clipHeight);
  }

  private static int drawAlignedString(int font, String text, int anchor)
  {
    // A null text draws nothing and reports 0.
    if (text == null)
    {
      return 0;
    }
    int x = 0;
    int y = 0;
    // The anchor bits follow the MIDP Graphics constants: 8 right, 1 horizontal center, 0x20
    // bottom, 2 vertical center and 0x40 baseline. Positions are relative to the current clip.
    if ((anchor & 8) != 0)
    {
      x = clipWidth;
    }
    else if ((anchor & 1) != 0)
    {
      x = clipWidth >> 1;
    }
    if ((anchor & 0x20) != 0)
    {
      y = clipHeight;
    }
    else if ((anchor & 2) != 0)
    {
      y = clipHeight >> 1;
    }
    else if ((anchor & 0x40) != 0)
    {
      byte fontType;
      // A baseline depends on the font kind. Type 0 uses the native font's baseline plus an
      // adjustment byte, type 1 is worked out from its info bytes, and any other type uses 0.
      if ((fontType = fontInfo[font][0]) == 0)
      {
        y = fonts[font].getBaselinePosition() + fontInfo[font][6];
      }
      else if (fontType == 1)
      {
        byte[] info = fontInfo[font];
        y = scaleFontValue(info[7]) + info[3] + fontInfo[font][5];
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
    clipWidth = width;
    clipStack[clipDepth++] = height;
    clipHeight = height;
    graphics.translate(x, y);
    // clipRect intersects with the parent clip, so a child never draws outside it. After the
    // translate, the frame's origin is 0,0.
    graphics.clipRect(0, 0, width, height);
    offsetX += dx;
    offsetY += dy;
  }

  private static void queueFadeStop(int unused)
  {
    queueCommand(5, 63, 0, 1000);
  }

  private static void queueStopEffects()
  {
    queueCommand(7, 63, 0, 0);
  }

  static boolean isChannelOneEnabled()
  {
    return channelEnabled[1];
  }

  private static void queueCommand(int type, int track, int value, int extra)
  {
    int command = packCommand(type, track, value, extra);
    // Once 16 commands are waiting, further commands are dropped without notice.
    if (commandCount < 16)
    {
      commandQueue[commandCount++] = command;
    }
  }

  // Command layout: type in bits 28-31, track in bits 22-27, value from bit 15, extra in the low bits
  private static int packCommand(int type, int track, int value, int extra)
  {
    return type << 28 | track << 22 | value << 15 | extra;
  }

  private static void clearCommands(int count, int type, int track)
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

  private static void stopAllPlayers()
  {
    for (int index = 0; index < 1; index++)
    {
      if (players[0] != null && players[0].isActive(true))
      {
        players[0].stop();
      }
    }
    // Only channel 1's recorded track is reset. Channels 0 and 2 keep theirs.
    channelTrack[1] = -1;
  }

  private static void stopChannel(int command)
  {
    int track = (command & 0xfc00000) >> 22;
    // A stop command's type is channel + 4, so type 5 stops channel 1 and type 6 stops channel 2.
    // Track 63, the largest 6-bit value, matches any track.
    int channel = ((command & 0xf0000000) >> 28) - 4;
    for (int index = 0; index < 1; index++)
    {
      if (players[0] != null && players[0].isActive(true) && players[0].getTrack().channel == channel
          && (track == 63 || players[0].getTrack().id == track))
      {
        players[0].stop();
      }
    }
    // Channel 0 never has its recorded track cleared here.
    if (channel != 0)
    {
      channelTrack[channel] = -1;
    }
  }

  private static void loadAudioIndex()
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
              offset = tracks[source].offset;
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
          players[index] = new SoundPlayer();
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
      audioStream.skipBytes(track.offset - streamPosition);
      int length;
      byte[] data = new byte[length = audioStream.readInt()];
      readFully(audioStream, data, 0, length);
      // The new position is just past the 4-byte length and the data. It is left as is when
      // reading fails and null is returned.
      streamPosition = track.offset + 4 + length;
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
  private static boolean loadNextResource()
  {
    if (loadIndex < 21)
    {
      boolean wanted = shouldLoad(loadIndex);
      boolean loadOwn = soundData[loadIndex] == null && wanted;
      int current = loadIndex;
      boolean shared = false;
      for (int next = current + 1; next < 21; next++)
      {
        if (sharesSource(current, next))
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
        loadCounters[1]++;
      }
      loadIndex++;
    }
    if (loadIndex == 21)
    {
      if (audioStream != null)
      {
        try
        {
          audioStream.close();
        }
        catch (Exception ex)
        {
        }
        audioStream = null;
      }
      return true;
    }
    return false;
  }

  static void restartChannel(int channel)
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
    if ((player = findPlayer(trackId)) == null)
    {
      return;
    }
    int position = player.position;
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
    if (tracks[index] != null && (resourceBits(7, index, 0) & loadMask) != 0)
    {
      return true;
    }
    return false;
  }

  private static PlayerBase findPlayer(int trackId)
  {
    for (int index = 0; index < 1; index++)
    {
      PlayerBase player;
      // Only one player slot exists. A match must be active and playing this track id.
      if ((player = players[0]) != null && player.getTrack() != null && player.getTrack().id == trackId
          && player.isActive(true))
      {
        return player;
      }
    }
    return null;
  }
}
