import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pages, and the long one that scrolls. */
public class HelpTest
{
  /** Holds a key for a few frames, as a thumb does. */
  private static void hold(int code)
  {
    Emulator.press(code);
    Emulator.pause(150);
    Emulator.release(code);
    Emulator.settle();
  }

  @Test
  public void helpPagesLeadToTheGamesWhoseTextScrolls()
  {
    Emulator.toMainMenu();
    for (int item = 0; item < 4; item++)
    {
      Emulator.key(Emulator.RIGHT);
    }
    Emulator.key(Emulator.FIRE);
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
    hold(Emulator.DOWN);
    hold(Emulator.UP);
    assertEquals(line, ((Integer) Emulator.scroller("lineIndex")).intValue());
    for (int more = 0; more < 20 && ((Boolean) Emulator.scroller("scrollable")).booleanValue(); more++)
    {
      hold(Emulator.DOWN);
    }
    assertFalse(((Boolean) Emulator.scroller("scrollable")).booleanValue());
    Emulator.key(Emulator.RIGHT_SOFT);
    assertEquals(1, Emulator.screen());
  }
}
