import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game in MicroEmulator, in this JVM and without a window, as README's headless start runs it:
 * the soft-key device, the MIDlet properties of target/minigames.jad and records in memory.
 * MicroEmulator's state is static, so one game runs per test JVM.
 */
final class Emulator
{
  /**
   * MIDP soft and arrow key codes. They are negative, so they never match the character codes
   * type() sends.
   */
  static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

  private static NoUiDisplayComponent display;

  private static Common common;

  /** The last address the game asked the phone to open. */
  static String requested;

  static void start()
  {
    start(new String[0]);
  }

  /**
   * Starts the game with MIDlet properties ("Name: value") in place of those of
   * target/minigames.jad, as a start with their settings would.
   */
  static synchronized void start(String... properties)
  {
    // One game per JVM: later calls return here and ignore their properties.
    if (display != null)
    {
      return;
    }
    File jad = new File("target/minigames.jad");
    if (properties.length > 0)
    {
      jad = new File("target/test.jad");
      try
      {
        StringBuffer text = new StringBuffer();
        for (String line : Files.readAllLines(new File("target/minigames.jad").toPath()))
        {
          boolean replaced = false;
          for (String property : properties)
          {
            // Each property needs a colon. The prefix up to and including it picks the line of the
            // jad to drop.
            replaced |= line.startsWith(property.substring(0, property.indexOf(':') + 1));
          }
          if (!replaced)
          {
            text.append(line).append('\n');
          }
        }
        // Appended after the kept lines, so each given value takes the place of the dropped one.
        for (String property : properties)
        {
          text.append(property).append('\n');
        }
        Files.write(jad.toPath(), text.toString().getBytes("UTF-8"));
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }
    display = new NoUiDisplayComponent();
    EmulatorContext context = new EmulatorContext()
    {
      private final InputMethod input = new J2SEInputMethod();
      private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
      private final FontManager fonts = new J2SEFontManager();

      public DisplayComponent getDisplayComponent()
      {
        return display;
      }

      public InputMethod getDeviceInputMethod()
      {
        return input;
      }

      public DeviceDisplay getDeviceDisplay()
      {
        return deviceDisplay;
      }

      public FontManager getDeviceFontManager()
      {
        return fonts;
      }

      public InputStream getResourceAsStream(String name)
      {
        // Resources come through the MIDlet's own class, so they are found by the class loader
        // MicroEmulator used.
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }

      public boolean platformRequest(String url)
      {
        requested = url;
        // In MIDP, false means the MIDlet need not exit for the request to be served, so the game
        // keeps running.
        return false;
      }
    };
    common = new Common(context);
    // "--rms memory" keeps the records across restart() but not across JVMs. "AppTHQplay" is the
    // MIDlet class ExitTest checks for.
    common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--propertiesjad", jad.getAbsolutePath(),
        "AppTHQplay")), new DeviceEntry("Soft keys", null, "org/microemu/device/default/softkeys.xml", true, false),
        J2SEDevice.class);
    common.initMIDlet(true);
  }

  /**
   * Closes the game and starts it again, as the phone would: a fresh MIDlet class (its statics
   * start over) with the records kept.
   */
  static void restart() throws Exception
  {
    // destroyApp(true) ends the game unconditionally. initMIDlet then loads a new class whose
    // statics start over.
    MIDletBridge.getMIDletAccess().destroyApp(true);
    common.initMIDlet(true);
  }

  /** Starts the game and takes the first start's language list to the main menu, if not there. */
  static void toMainMenu()
  {
    start();
    // Only the first start of a record store shows the language list on screen 72.
    if (screen() != 1)
    {
      waitForScreen(72, 20000);
      key(FIRE);
      waitForScreen(1, 15000);
    }
  }

  /** Presses and releases a key, then waits until the game has run a few frames after it. */
  static void key(int code)
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    // Without this wait, a read right after the key could still see the state from before it.
    settle();
  }

  /** Holds a key down until release. */
  static void press(int code)
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
  }

  static void release(int code)
  {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
  }

  /** Starts a new career on the first level from the main menu and waits for the board. */
  static void toBoard()
  {
    toMainMenu();
    key(FIRE);
    // This assumes no saved career. With one, the first FIRE shows 123 and the second continues
    // that career instead.
    key(FIRE);
    waitForScreen(22, 15000);
  }

  /** From the board, free play of the chosen game: its panel, instructions, loading, the round. */
  static void freePlay()
  {
    key(FIRE);
    key(FIRE);
    key(FIRE);
    waitForScreen(40, 15000);
  }

  static int number(String name)
  {
    return ((Integer) field(name)).intValue();
  }

  static boolean flag(String name)
  {
    return ((Boolean) field(name)).booleanValue();
  }

  /** Waits until the game has run a few frames. */
  static void settle()
  {
    int frame = frames();
    long end = System.currentTimeMillis() + 10000;
    // At least 4 frames, or 10 s. A stalled game does not fail here; the caller's asserts do.
    while (frames() < frame + 4 && System.currentTimeMillis() < end)
    {
      pause(20);
    }
  }

  private static int frames()
  {
    return ((Integer) field("frameCount")).intValue();
  }

  static void pause(long ms)
  {
    try
    {
      Thread.sleep(ms);
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException(e);
    }
  }

  /** A static field of the running game, read through the class MicroEmulator loaded. */
  static Object field(String name)
  {
    try
    {
      // Only fields of the MIDlet class itself. The class loaded by MicroEmulator has its own
      // statics, apart from any copy on the test classpath.
      Field field = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /** A static field of the text box (TextScroller) of the running game, such as its text. */
  static Object scroller(String name)
  {
    try
    {
      Field field = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("TextScroller")
          .getDeclaredField(name);
      field.setAccessible(true);
      return field.get(null);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /** Calls a static method of the running game, the one with this name and as many parameters. */
  static Object call(String name, Object... args)
  {
    try
    {
      // The first name and count match wins. getDeclaredMethods has no set order, so overloads
      // with equal counts are not told apart.
      for (Method method : MIDletBridge.getCurrentMIDlet().getClass().getDeclaredMethods())
      {
        if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
        {
          method.setAccessible(true);
          return method.invoke(null, args);
        }
      }
      throw new NoSuchMethodException(name);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /** Sets a static field of the running game (the state a test may prepare, such as the points). */
  static void set(String name, Object value)
  {
    try
    {
      Field field = MIDletBridge.getCurrentMIDlet().getClass().getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, value);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  static int screen()
  {
    return ((Integer) field("currentScreen")).intValue();
  }

  /** Waits until the game shows the screen, or the time is up; returns the screen shown. */
  static int waitForScreen(int screen, long ms)
  {
    long end = System.currentTimeMillis() + ms;
    // On time-out this returns the screen shown then, so callers assert on the result instead of
    // catching.
    while (screen() != screen && System.currentTimeMillis() < end)
    {
      pause(50);
    }
    return screen();
  }

  /** The screen as shown now, also written to target/FILE. */
  static BufferedImage picture(String file)
  {
    settle();
    java.awt.Image image = ((J2SEMutableImage) display.getDisplayImage()).getImage();
    // A plain RGB copy, so getRGB reads the colour and callers mask away only the top byte.
    BufferedImage copy = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_RGB);
    copy.getGraphics().drawImage(image, 0, 0, null);
    try
    {
      ImageIO.write(copy, "png", new File("target", file));
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    return copy;
  }

  /**
   * Plays a round of Quick Catch (mini-game 1) by watching the items as the game moves them and
   * holding the direction of the spot each one lands on: the first `answered` items get the right
   * input, a bait gets it too if answerBait, everything after them none. Returns the number of
   * items judged before the round ended.
   */
  static int catchItems(int answered, boolean answerBait)
  {
    int judged = 0;
    int lastSlot = -1;
    int lastArrival = -1;
    int held = 0;
    // 90 s bound the round in case it never leaves screen 40.
    long end = System.currentTimeMillis() + 90000;
    while (screen() == 40 && System.currentTimeMillis() < end)
    {
      byte[] size = (byte[]) field("boxSize");
      // This is null once the round's data is gone, so there is nothing left to answer.
      if (size == null)
      {
        break;
      }
      int[] target = (int[]) field("boxFlightStart");
      int[] start = (int[]) field("slotStart");
      int[] flight = (int[]) field("boxFlightTicks");
      byte[] spot = (byte[]) field("boxSpot");
      boolean[] bait = (boolean[]) field("boxBait");
      int tick = number("tickCount");
      int next = -1;
      int arrival = Integer.MAX_VALUE;
      for (int slot = 0; slot < size.length; slot++)
      {
        // Landing tick: boxFlightStart if set, otherwise slotStart + 10, plus the flight. For
        // example, slotStart 100 and flight 20 land at 130.
        int at = (target[slot] > 0 ? target[slot] : start[slot] + 10) + flight[slot];
        // Live items only (size above 0), not yet landed, and the earliest of them.
        if (size[slot] > 0 && at >= tick && at < arrival)
        {
          next = slot;
          arrival = at;
        }
      }
      // The aimed item changing means the previous one landed. Counting it first makes judged the
      // index of the item now aimed at.
      if (next != lastSlot || arrival != lastArrival)
      {
        if (lastSlot >= 0)
        {
          judged++;
        }
        lastSlot = next;
        lastArrival = arrival;
      }
      int want = 0;
      // The direction is held from 3 ticks before landing.
      if (next >= 0 && arrival - tick <= 3)
      {
        boolean answer = judged < answered && (answerBait || !bait[next]);
        int kind = spot[next];
        if (answer)
        {
          // Spot 1 wants left and spot 3 right. Spot 2 is answered by holding nothing.
          want = kind == 1 ? LEFT : kind == 3 ? RIGHT : 0;
        }
        else if (kind == 2)
        {
          // Standing still answers the centre spot, so leaning is the way to let it pass.
          want = LEFT;
        }
      }
      // The loop runs many times per tick, so the 8-ticks-ahead test alone would repeat. The
      // 16-tick gap since lastFireTick allows one lift per item.
      if (next >= 0 && spot[next] == 4 && judged < answered && (answerBait || !bait[next]) && arrival - tick == 8
          && tick - number("lastFireTick") >= 16)
      {
        // Up lifts the player to the top spot for the ticks around the landing.
        press(UP);
        release(UP);
      }
      // Keys change only when the wanted one does, so a held key is not pressed again on each
      // pass.
      if (want != held)
      {
        if (held != 0)
        {
          release(held);
        }
        if (want != 0)
        {
          press(want);
        }
        held = want;
      }
      pause(10);
    }
    // The key is released so it is not still down on the next screen.
    if (held != 0)
    {
      release(held);
    }
    return judged;
  }
}
