import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Tall Stack (mini-game 4) in free play, from the board to the score screen and back: leaning
 * against the swaying stack keeps the player on through the swings and the first speed step, then
 * standing still lets the lean grow until the player falls and the round ends.
 */
public class TallStackTest
{
  /** The key that leans against the stack now, from the game's lean side and swing angle. */
  private static int against()
  {
    int lean = Emulator.number("lean");
    int angle = Emulator.number("angle");
    // Right when lean is positive and the angle is not, or lean is negative and the angle is not
    // positive; every other case gives left, including lean 0.
    return lean > 0 && angle <= 0 || lean < 0 && angle >= 0 ? Emulator.RIGHT : Emulator.LEFT;
  }

  /** The player's lean off the stack in pixels. */
  private static int offset()
  {
    // The offset has 12 fraction bits. The shift floors, so -0x800 gives -1 and then 1 px.
    return Math.abs(Emulator.number("playerOffsetX") >> 12);
  }

  /** Row stage of /db table 10 as fast, base and damping speed, and the speeds the game uses now. */
  private static void assertSpeeds(int stage)
  {
    int[] table = ((int[][]) Emulator.field("dbTables"))[10];
    int width = ((int[]) Emulator.field("tableColumns"))[10];
    assertEquals(stage, Emulator.number("stage"));
    // The table is stored row by row, `width` values per row: with width 3, stage 1 reads entries
    // 3, 4 and 5.
    assertEquals(table[stage * width], Emulator.number("fastSpeed"));
    assertEquals(table[stage * width + 1], Emulator.number("baseSpeed"));
    assertEquals(table[stage * width + 2], Emulator.number("damping"));
  }

  @Test
  public void counterLeaningHoldsThenStandingStillFalls()
  {
    Emulator.toBoard();
    // Three rights from game 0 select index 3, Tall Stack.
    for (int game = 0; game < 3; game++)
    {
      Emulator.key(Emulator.RIGHT);
    }
    assertEquals(3, Emulator.number("minigame"));
    Emulator.freePlay();
    assertSpeeds(0);

    // Leaning against the stack through the first four phases: the player stays on, every swing
    // scores 20, the computer runs a phase by itself, and the fifth phase brings the next speeds.
    int held = 0;
    int lean = 0;
    int score = 0;
    boolean computer = false;
    long end = System.currentTimeMillis() + 40000;
    while (Emulator.number("stepsRead") < 5 && System.currentTimeMillis() < end)
    {
      int want = against();
      // The held key is changed only when the side changes, so it is not tapped again on every
      // poll.
      if (want != held)
      {
        if (held != 0)
        {
          Emulator.release(held);
        }
        Emulator.press(want);
        held = want;
      }
      assertFalse(Emulator.flag("failed"));
      lean = Math.max(lean, offset());
      computer |= Emulator.flag("aiEnabled");
      int kills = Emulator.number("roundScore");
      // The score only rises, and only in whole steps of 20.
      assertTrue(kills >= score && (kills - score) % 20 == 0);
      score = kills;
      Emulator.pause(5);
    }
    Emulator.release(held);
    Emulator.settle();
    assertEquals(5, Emulator.number("stepsRead"));
    assertSpeeds(1);
    // Leaning against the stack keeps the offset within 4 px.
    assertTrue(lean <= 4);
    assertTrue(computer);
    // 100 is five swings at 20 points each.
    assertTrue(Emulator.number("roundScore") >= 100);

    // Standing still: the lean grows past 16 or 18 px, the player falls and "Missed!" ends the round.
    end = System.currentTimeMillis() + 50000;
    while (!Emulator.flag("failed") && System.currentTimeMillis() < end)
    {
      Emulator.pause(5);
    }
    assertTrue(Emulator.flag("failed"));
    // The player falls only once the lean is past 16 px.
    assertTrue(offset() > 16);
    assertEquals("Missed!", Emulator.field("statusMessage"));
    score = Emulator.number("roundScore");
    assertEquals(54, Emulator.waitForScreen(54, 20000));
    assertEquals(score, Emulator.number("roundScore"));
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    assertEquals(score, Emulator.number("points"));
    // Mini-game 4 keeps its best score at index 3.
    assertEquals(score, ((int[]) Emulator.field("bestScores"))[3]);
  }
}
