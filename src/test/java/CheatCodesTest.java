import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat codes, typed as * digits #, where the MIDlet property Enable-Cheats turns them on. */
public class CheatCodesTest
{
  static void type(String code)
  {
    for (int k = 0; k < code.length(); k++)
    {
      // Characters are sent as key codes: MIDP's number keys, * and # use their character values.
      Emulator.key(code.charAt(k));
    }
  }

  @Test
  public void codesChangeTheGameWhereTheyAreChecked()
  {
    // This must be the first start in the JVM, since start() keeps a game that is already running
    // with its properties.
    Emulator.start("Enable-Cheats: TRUE");
    Emulator.toBoard();
    type("*6464#");
    assertEquals(5000, Emulator.number("points"));
    assertTrue(Emulator.flag("cheatUsed"));
    // The chosen game's row, then every challenge: their notices follow on the board.
    type("*3333#");
    assertEquals(75, Emulator.screen());
    assertEquals(2, ((byte[][]) Emulator.field("cellStates"))[0][4]);
    // FIRE closes the first notice so the next code is read on the board.
    Emulator.key(Emulator.FIRE);
    type("*1313#");
    assertEquals(131, Emulator.screen());
    assertEquals(2, ((byte[][]) Emulator.field("cellStates"))[3][4]);
    // The next level opens, and on the level list every level; in a round there: +1000 score,
    // then the fail status, which ends it.
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.FIRE);
    assertEquals(127, Emulator.waitForScreen(127, 15000));
    Emulator.key(Emulator.RIGHT);
    assertEquals("{c}Locked", Emulator.scroller("text"));
    type("*1212#");
    assertEquals("{c}Hard", Emulator.scroller("text"));
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    Emulator.freePlay();
    type("*1234#");
    assertEquals(1000, Emulator.number("roundScore"));
    type("*1111#");
    assertEquals(54, Emulator.waitForScreen(54, 15000));
    // The score stays at 1000 after the fail status ends the round.
    assertEquals(1000, Emulator.number("roundScore"));
  }
}
