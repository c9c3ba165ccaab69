import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A career saved after each game: continued after a restart, replaced by a new one, reset. */
public class CareerSaveTest
{
  /**
   * The state of one challenge as these tests read it: 0 for sale, 1 bought, 2 won.
   */
  private static byte cell(int game, int challenge)
  {
    return ((byte[][]) Emulator.field("cellStates"))[game][challenge];
  }

  @Test
  public void continueBringsBackTheCareerAndNewGameAndResetClearIt() throws Exception
  {
    Emulator.toMainMenu();
    // A career on the second level (opened as if the first had been completed), a challenge
    // bought, then a free game, which saves it all.
    ((byte[]) Emulator.field("unlockedLevels"))[1] = 1;
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    // 250 covers the 200 the first challenge costs on the second level and leaves 50.
    Emulator.set("points", Integer.valueOf(250));
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.RIGHT);
    Emulator.waitForScreen(107, 3000);
    Emulator.key(Emulator.FIRE);
    assertEquals(104, Emulator.waitForScreen(104, 5000));
    Emulator.key(Emulator.RIGHT_SOFT);
    Emulator.freePlay();
    // One item answered keeps the round's score small: 15 points, as the sum below expects.
    Emulator.catchItems(1, false);
    assertEquals(54, Emulator.waitForScreen(54, 20000));
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    int points = Emulator.number("points");
    // 50 left after buying, plus the round's 15.
    assertEquals(50 + 15, points);

    // The records outlive the restart but the statics do not, so points read 0 until the career is
    // continued.
    Emulator.restart();
    assertEquals(1, Emulator.waitForScreen(1, 30000));
    assertEquals(0, Emulator.number("points"));
    Emulator.key(Emulator.FIRE);
    // 123 shows only while a saved career exists. The second FIRE continues it.
    assertEquals(123, Emulator.screen());
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    assertEquals(points, Emulator.number("points"));
    assertEquals(1, cell(0, 0));
    // 1 is the second level, brought back with the career.
    assertEquals(1, Emulator.number("difficulty"));

    // New game asks first, then starts without points or challenges.
    Emulator.key(Emulator.RIGHT_SOFT);
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.FIRE);
    // 28 asks before the career is replaced. The left soft key agrees and goes on to the level
    // list, 127.
    assertEquals(28, Emulator.screen());
    Emulator.key(Emulator.LEFT_SOFT);
    assertEquals(127, Emulator.screen());
    assertEquals(0, Emulator.number("points"));
    assertEquals(0, cell(0, 0));

    // Reset empties the records and the levels too, and nothing is left to continue.
    Emulator.key(Emulator.RIGHT_SOFT);
    assertEquals(1, Emulator.screen());
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.FIRE);
    // 141 asks before the reset, and the left soft key agrees.
    assertEquals(141, Emulator.screen());
    Emulator.key(Emulator.LEFT_SOFT);
    assertEquals(2, Emulator.waitForScreen(2, 15000));
    assertEquals(0, ((int[]) Emulator.field("bestScores"))[0]);
    assertEquals(0, ((byte[]) Emulator.field("unlockedLevels"))[1]);
    Emulator.restart();
    assertEquals(1, Emulator.waitForScreen(1, 30000));
    // With nothing saved, FIRE on the main menu skips 123 and opens the level list at once.
    assertFalse(Emulator.flag("canContinue"));
    Emulator.key(Emulator.FIRE);
    assertEquals(127, Emulator.screen());
  }
}
