import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The help pages, and the long one that scrolls. */
public class HelpTest
{
  /** Holds a key for a few frames, as a thumb does. */
  private static void hold(int code)
  {
    // Kept down for 150 ms instead of being released at once, so frames run while it is held.
    Emulator.press(code);
    Emulator.pause(150);
    Emulator.release(code);
    Emulator.settle();
  }

  @Test
  public void helpPagesLeadToTheGamesWhoseTextScrolls()
  {
    Emulator.toMainMenu();
    // Four steps right from the first item reach Help.
    for (int item = 0; item < 4; item++)
    {
      Emulator.key(Emulator.RIGHT);
    }
    Emulator.key(Emulator.FIRE);
    // The help pages in the order the left soft key turns them. The last, 8, lists the games.
    int[] pages = { 41, 42, 47, 134, 138, 8 };
    for (int page = 0; page < pages.length - 1; page++)
    {
      assertEquals(pages[page], Emulator.screen());
      Emulator.key(Emulator.LEFT_SOFT);
    }
    // The four games do not fit the box: the arrow below shows, down scrolls a line, up back.
    assertEquals(8, Emulator.screen());
    assertTrue(((Boolean) Emulator.scroller("scrollable")).booleanValue());
    assertEquals(0, ((Integer) Emulator.scroller("lineIndex")).intValue());
    Emulator.picture("help-games.png");
    hold(Emulator.DOWN);
    int line = ((Integer) Emulator.scroller("lineIndex")).intValue();
    assertTrue(line > 0);
    // One more line down and back up returns to where the first DOWN left it.
    hold(Emulator.DOWN);
    hold(Emulator.UP);
    assertEquals(line, ((Integer) Emulator.scroller("lineIndex")).intValue());
    // At most 20 more lines. scrollable turns false once the last line is in the box.
    for (int more = 0; more < 20 && ((Boolean) Emulator.scroller("scrollable")).booleanValue(); more++)
    {
      hold(Emulator.DOWN);
    }
    assertFalse(((Boolean) Emulator.scroller("scrollable")).booleanValue());
    Emulator.key(Emulator.RIGHT_SOFT);
    assertEquals(1, Emulator.screen());
  }

  private static int width(char letter)
  {
    // Width of the letter in font 0.
    return ((Integer) Emulator.call("charWidth", 0, letter)).intValue();
  }

  /** How texts are cut into lines and fields and drawn, on input the game's own texts do not hold. */
  @Test
  public void textsBreakBeforeWordsAndDrawOnlyTheirOwnLetters() throws Exception
  {
    Emulator.toMainMenu();
    // The width runs out at the first of two blanks: the next line starts with the whole next word.
    assertEquals(4, Emulator.call("lineBreakLength", 0, width('a') + width('b') + width(' '), "ab  cd", 0));
    // The last comma-separated field, one letter long.
    assertEquals("x", Emulator.call("getToken", "en,de,x", 2, ','));
    // A line typed out to its end draws the part after {r} from its own letters.
    Graphics g = Image.createImage(176, 20).getGraphics();
    // Nothing is asserted on the pixels: the call passes if drawing does not throw.
    Emulator.call("drawText", g, 0, 0, "ab{r}cd", 0, new short[] { 7 }, 7, 0, 1, 0, 0, 20, false);
    // A box lower than one line shows no line.
    Object box = Emulator.call("createScroller");
    Class<?> type = box.getClass();
    Method init = type.getDeclaredMethod("init", long.class, int.class, int.class, int.class);
    init.setAccessible(true);
    // The long holds 100 in its high 16 bits and 5 in its low bits.
    init.invoke(box, (100L << 16) | 5, 0, 0, 11);
    Method setText = type.getDeclaredMethod("setText", String.class);
    setText.setAccessible(true);
    setText.invoke(box, "Hello");
    // visibleLines is a static field of TextScroller, so it reads the box set up last.
    assertEquals(0, ((Integer) Emulator.scroller("visibleLines")).intValue());
  }
}
