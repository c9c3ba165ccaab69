import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Target Tap (mini-game 3) in free play, from the board to the score screen and back. The bar swings
 * between x 71 and 105 and points at the columns x 39, 72, 105 and 138; down throws it low at a target
 * in its hole, up high at a risen one. The test throws by watching the game's own fields, as a player
 * watches the screen.
 */
public class TargetTapTest
{
  /** The x of the swinging bar at each tick, read after the tick; 0 where not seen, -1 if none swung. */
  private final int[] barAt = new int[100000];

  private int tick;

  /** Column 1..4 that the bar at x points at. */
  private static int column(int x)
  {
    // Rounds to the nearest column: x 71 gives 1, x 82 gives 2, x 105 gives 4, and the switch from
    // 1 to 2 falls between 76 and 77.
    return 1 + (3 * (x - 71) + 17) / 34;
  }

  /** The x of the bar that points straight at column c. */
  private static int aim(int c)
  {
    // Integer division: columns 1 to 4 give 71, 82, 93 and 105.
    return 71 + 34 * (c - 1) / 3;
  }

  private static int[] ints(String name)
  {
    return (int[]) Emulator.field(name);
  }

  private static int swingingBar()
  {
    byte[] length = (byte[]) Emulator.field("barLength");
    for (int bar = 0; bar < 2; bar++)
    {
      // A bar is swinging when it has length and has not been thrown.
      if (length[bar] > 0 && ints("barThrowTicks")[bar] < 0)
      {
        return bar;
      }
    }
    return -1;
  }

  /** Waits for the next tick of the round and notes where the bar is; false once the round is over. */
  private boolean nextTick()
  {
    long end = System.currentTimeMillis() + 15000;
    while (Emulator.screen() == 40 && System.currentTimeMillis() < end)
    {
      Emulator.pause(4);
      int now = Emulator.number("tickCount");
      int bar = swingingBar();
      // barX has 12 fraction bits.
      int x = bar < 0 ? -1 : ints("barX")[bar] >> 12;
      // Read within one tick, so after the tick has moved the bar.
      if (Emulator.number("tickCount") == now)
      {
        // Kept only if the tick count did not change during the reads, so the x belongs to that
        // tick.
        barAt[now] = x;
        if (now != tick)
        {
          tick = now;
          return true;
        }
      }
    }
    return false;
  }

  /** 0 if the target in slot is in its hole for the next 7 ticks, 1 if risen for them, else -1. */
  private int state(int slot)
  {
    int start = ints("slotStart")[slot];
    int age = tick - start;
    int delay = ints("enemyDelays")[slot];
    int life = ints("enemyLifetimes")[slot];
    // Negative start is an empty slot. With delay 10 and lifetime 20, the target counts as in its
    // hole for ages 3 to 8 and as risen for ages 18 to 33, which leaves 7 ticks of margin.
    return start < 0 ? -1 : age >= 3 && age + 7 <= 5 + delay ? 0 : age >= 8 + delay && age + 7 <= 10 + delay + life ? 1 : -1;
  }

  private static int targets()
  {
    int up = 0;
    for (int slot = 0; slot < 9; slot++)
    {
      up += ints("slotStart")[slot] >= 0 ? 1 : 0;
    }
    return up;
  }

  /**
   * Throws at a target, low while it is in its hole, high once it has risen, when the bar is about
   * to point at its column (away false), or, if it is the only target up, two or more columns away
   * from it (away true). Returns, once the throw is over: its tick, the x of the bar then, low 0 or
   * high 1, the tick it was chosen on, and the slot, column, start tick and x of the target; or null
   * once the round is over.
   */
  private int[] throwAt(boolean away)
  {
    while (nextTick())
    {
      int bar = swingingBar();
      // Waits more than 10 ticks after the last throw before choosing another.
      if (bar < 0 || tick - Emulator.number("lastThrowTick") <= 10)
      {
        continue;
      }
      // Where the bar will be on the next tick, in pixels.
      int next = (ints("barX")[bar] + Emulator.number("beamVelocity")) >> 12;
      // Higher slots are tried first.
      for (int slot = 8; slot >= 0; slot--)
      {
        int low = state(slot);
        int target = ((byte[]) Emulator.field("enemyColumns"))[slot];
        // Away needs a lone target at least two columns from the bar. Otherwise the bar must be
        // within 3 px of the target's column.
        if (low >= 0 && (away ? targets() == 1 && Math.abs(column(next) - target) >= 2 : Math.abs(next - aim(target)) <= 3))
        {
          int[] shot = { Emulator.number("lastThrowTick"), 0, low, tick, slot, target, ints("slotStart")[slot], ints("spriteX")[slot] };
          int key = low == 0 ? Emulator.DOWN : Emulator.UP;
          Emulator.press(key);
          Emulator.release(key);
          // shot[0] still holds the previous throw's tick, so this waits until the game records
          // the new throw.
          while (Emulator.number("lastThrowTick") == shot[0] && nextTick())
          {
          }
          shot[0] = Emulator.number("lastThrowTick");
          // 0 if that tick was not seen.
          shot[1] = barAt[shot[0]];
          // The throw is over when its bar has shrunk away.
          int flying = ints("barThrowTicks")[0] == shot[0] ? 0 : 1;
          while (((byte[]) Emulator.field("barLength"))[flying] > 0 && nextTick())
          {
          }
          return shot;
        }
      }
    }
    return null;
  }

  @Test
  public void freePlayHitsWhereTheBarPointsAndEndsWhenATargetGetsAway()
  {
    Emulator.toBoard();
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.RIGHT);
    assertEquals(2, Emulator.number("minigame"));
    Emulator.freePlay();

    // A throw while the bar points two columns away passes the first target by.
    int[] shot = throwAt(true);
    // shot[1] > 0 means the bar's x was seen on the throw tick.
    assertTrue("thrown away from the target", shot != null && shot[1] > 0);
    assertTrue(Math.abs(column(shot[1]) - shot[5]) >= 2);
    assertEquals(0, Emulator.number("roundScore"));
    // The same start tick means the target was neither hit nor replaced.
    assertEquals(shot[6], ints("slotStart")[shot[4]]);

    // Throws at the column the bar points to hit: low at a target in its hole, high at a risen one.
    // A throw that the machine let slip to a later tick may miss; the next one follows.
    int score = 0;
    boolean[] hit = new boolean[2];
    while (!hit[0] || !hit[1])
    {
      int before = Emulator.number("roundScore");
      shot = throwAt(false);
      assertTrue("a hit low and a hit high before a target got away", shot != null);
      // Targets sit at x 39, 72, 105 and 138 for columns 1 to 4.
      assertEquals(39 + 33 * (shot[5] - 1), shot[7]);
      boolean scored = Emulator.number("roundScore") > before;
      // Only a throw taken on the tick right after it was chosen, with the bar within 2 px of the
      // column, must hit.
      if (shot[0] == shot[3] + 1 && Math.abs(shot[1] - aim(shot[5])) <= 2)
      {
        assertTrue("a throw at the column the bar points to hits", scored);
      }
      if (scored)
      {
        // Easy level, multiplier 1: 20 a hit; the target is gone.
        score += 20;
        assertEquals(score, Emulator.number("roundScore"));
        assertTrue(ints("slotStart")[shot[4]] != shot[6]);
        hit[shot[2]] = true;
      }
    }

    // No more throws: the first target to go unhit ends the round ("Missed!"), on the tick its time is
    // up.
    int due = Integer.MAX_VALUE;
    while (tick <= due && nextTick() && !Emulator.flag("failed"))
    {
      for (int slot = 0; slot < 9; slot++)
      {
        if (ints("slotStart")[slot] >= 0)
        {
          // Start plus delay plus lifetime plus 16: start 100, delay 10, lifetime 20 give tick
          // 146.
          due = Math.min(due, ints("slotStart")[slot] + ints("enemyDelays")[slot] + ints("enemyLifetimes")[slot] + 16);
        }
      }
    }
    assertTrue("Missed!", Emulator.flag("failed"));
    // The round fails on exactly the due tick, neither earlier nor later.
    assertEquals(due, Emulator.number("tickCount"));
    assertEquals(54, Emulator.waitForScreen(54, 20000));
    assertEquals(score, Emulator.number("roundScore"));
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    assertEquals(score, Emulator.number("points"));
    // Mini-game 3 keeps its best score at index 2.
    assertEquals(score, ints("bestScores")[2]);
  }
}
