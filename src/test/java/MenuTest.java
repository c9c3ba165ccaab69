import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest
{
  @Test
  public void arrowsChooseTheItemThatSelectOpensAndBackReturns()
  {
    Emulator.toMainMenu();
    assertEquals(1, Emulator.screen());
    // Items: Play, Party, Options, Records, Help, About, Exit; left from the first wraps to the last.
    Emulator.key(Emulator.LEFT);
    // The first left wraps from Play to Exit and the second lands on About.
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.FIRE);
    assertEquals(136, Emulator.screen());
    Emulator.key(Emulator.RIGHT_SOFT);
    assertEquals(1, Emulator.screen());
    // Back keeps About selected, so five rights give (5 + 5) mod 7 = 3, Records.
    for (int item = 0; item < 5; item++)
    {
      Emulator.key(Emulator.RIGHT);
    }
    Emulator.key(Emulator.LEFT_SOFT);
    assertEquals(132, Emulator.screen());
    // A key with no action on this screen changes nothing.
    Emulator.key(Emulator.LEFT_SOFT);
    assertEquals(132, Emulator.screen());
    Emulator.key(Emulator.RIGHT_SOFT);
    assertEquals(1, Emulator.screen());
  }
}
