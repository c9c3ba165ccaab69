import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hop Across (mini-game 2) in free play, from the board to the score screen and back. The player is
 * steered with the arrow keys by reading the rows as the game holds them (scroll, speed, platforms,
 * goal) and working out, with the game's own rules, where a hop lands.
 */
public class HopAcrossTest
{
  /**
   * Each hop is {dx, dy, key}. DOWN moves to the next row index.
   */
  private static final int[][] HOPS = {{0, 1, Emulator.DOWN}, {0, -1, Emulator.UP}, {-1, 0, Emulator.LEFT},
      {1, 0, Emulator.RIGHT}};

  // The board as read by snapshot(): scroll and speed per row, platforms (4 rows of 5, 0 = gap).
  private static int tick, col, row;
  private static int[] scroll, speed;
  private static byte[] cells;

  /** Reads the board within one tick of the game. */
  private static void snapshot()
  {
    do
    {
      tick = Emulator.number("tickCount");
      scroll = ((int[]) Emulator.field("rowScroll")).clone();
      speed = ((int[]) Emulator.field("rowSpeeds")).clone();
      cells = ((byte[]) Emulator.field("platforms")).clone();
      col = Emulator.number("cursorCol");
      row = Emulator.number("hopRow");
    }
    while (tick != Emulator.number("tickCount"));
  }

  /** The scroll of row r the given ticks from now, wrapped as the game wraps it. */
  private static int scrollAt(int r, int ticks)
  {
    // 5120 is 5 columns of 1024. The double modulo keeps negative speeds in range, and 0 is read
    // as 5120. Example: scroll 100, speed -30 and 4 ticks give -20, which becomes 5100.
    int value = ((scroll[r] + ticks * speed[r]) % 5120 + 5120) % 5120;
    return value == 0 ? 5120 : value;
  }

  private static int wrap(int column)
  {
    return column < 0 ? column + 5 : column > 4 ? column - 5 : column;
  }

  /** The screen column of platform c in row r (wrapPosition); ahead adds the game's 8-tick look ahead. */
  private static int column(int c, int r, int ticks, boolean ahead)
  {
    // >> 10 turns scroll into whole columns. Example: a scroll of 2048 shifts platform c two
    // columns left.
    return wrap(c - ((scrollAt(r, ticks) + (ahead ? speed[r] << 3 : 0)) >> 10));
  }

  /** The x at which the game places a player on platform c of row r (computeOffset). */
  private static int x(int c, int r, int ticks)
  {
    // 30 px per column from x 34, less the part of a column already scrolled. Example: column 1
    // with a fraction of 512 gives 34 + 30 - 15 = 49.
    return 34 + column(c, r, ticks, false) * 30 - (30 * (scrollAt(r, ticks) & 1023) >> 10);
  }

  /** The platform a hop started the given ticks from now lands on, -1 if the game refuses it. */
  private static int landing(int dx, int dy, int ticks)
  {
    if (dy != 0)
    {
      if (row + dy < 0 || row + dy > 3)
      {
        return -1;
      }
      // The platform of the new row nearest to the player, as cmd 42 rounds it.
      int from = (col << 10) - scrollAt(row, ticks);
      int to = (col << 10) - scrollAt(row + dy, ticks);
      // Both offsets are wrapped into -1024..4096 before they are compared.
      from = from < 0 ? from + 5120 : from > 4096 ? from - 5120 : from;
      to = to < 0 ? to + 5120 : to > 4096 ? to - 5120 : to;
      return wrap(col + (from + 512 - to >> 10));
    }
    int next = column(col + dx, row, ticks, true);
    int now = column(col, row, ticks, false);
    // A sideways hop counts only if the platform, looked at 8 ticks ahead, lies on that side of
    // the player. Otherwise it is across the wrap, and the game refuses it.
    return dx < 0 && next < now || dx > 0 && next > now ? (col + dx + 5) % 5 : -1;
  }

  /** The landing of a hop pressed now, the same whenever the game takes the key in the next ticks. */
  private static int landing(int dx, int dy)
  {
    int c = landing(dx, dy, 0);
    // The key may be taken at any of the next ticks, so a landing that changes within ticks 0..4
    // is treated as refused.
    for (int ticks = 1; ticks <= 4; ticks++)
    {
      c = landing(dx, dy, ticks) == c ? c : -1;
    }
    return c;
  }

  /** True while platform c of row r stays well inside x 9..138 over the ticks. */
  private static boolean inside(int c, int r, int from, int to)
  {
    for (int ticks = from; ticks <= to; ticks++)
    {
      int x = x(c, r, ticks);
      // Kept 6 px inside 9..138, so a platform near an edge is not picked.
      if (x < 15 || x > 132)
      {
        return false;
      }
    }
    return true;
  }

  /** How far platform c of row r is from the row and column given, in rows and columns. */
  private static int distance(int c, int r, int toRow, int toColumn)
  {
    // A row weighs 10, more than the largest column gap of 4, so fewer rows always wins.
    return Math.abs(r - toRow) * 10 + Math.abs(column(c, r, 10, false) - toColumn);
  }

  private static final int GOAL = 0, GAP = 1, GAP_AT_GOAL = 2;

  /**
   * One move towards the aim: GOAL hops to platforms nearer the goal, GAP takes the first hop that
   * lands in a gap inside the board, GAP_AT_GOAL waits next to the goal's row (never landing on a
   * platform of it) for the hop that lands in a gap right at the goal. Any aim hops away from an
   * edge. Returns the hop as {key, platform, row}, null to wait.
   */
  private static int[] choose(int aim)
  {
    snapshot();
    int goalRow = Emulator.number("goalRow");
    int goal = Emulator.number("goalColumn");
    int toRow = goalRow;
    int toColumn = goal;
    if (aim == GAP_AT_GOAL)
    {
      // Next to the goal's row, over the gap of that row that is nearest to the goal.
      toRow = goalRow > 0 ? goalRow - 1 : 1;
      // 5 is more than any column distance, so the first gap found replaces it.
      int nearest = 5;
      for (int c = 0; c < 5; c++)
      {
        int at = column(c, goalRow, 10, false);
        if (cells[c + goalRow * 5] == 0 && Math.abs(at - goal) < nearest)
        {
          nearest = Math.abs(at - goal);
          // The aim is held to within one column of the goal.
          toColumn = Math.max(goal - 1, Math.min(goal + 1, at));
        }
      }
    }
    int[] best = null;
    // Staying put counts only on a platform that stays inside for 40 ticks. Otherwise 1000 makes
    // any usable hop better.
    int bestDistance = cells[col + row * 5] != 0 && inside(col, row, 0, 40) ? distance(col, row, toRow, toColumn) : 1000;
    for (int hop = 0; hop < HOPS.length; hop++)
    {
      int c = landing(HOPS[hop][0], HOPS[hop][1]);
      int r = row + HOPS[hop][1];
      // The landing platform must stay inside from tick 5 to 30, over the hop and after it.
      if (c < 0 || !inside(c, r, 5, 30))
      {
        continue;
      }
      boolean atGoal = r == goalRow;
      // Right at the goal means the gap sits at the goal column for the whole window of ticks
      // 5..14.
      for (int ticks = 5; ticks <= 14; ticks++)
      {
        atGoal &= column(c, r, ticks, false) == goal;
      }
      if (cells[c + r * 5] == 0 && (aim == GAP || aim == GAP_AT_GOAL && atGoal))
      {
        return new int[] {HOPS[hop][2], c, r};
      }
      // GAP_AT_GOAL never lands on a platform of the goal row, so it cannot score before its fall.
      if (cells[c + r * 5] != 0 && (aim != GAP_AT_GOAL || r != goalRow) && distance(c, r, toRow, toColumn) < bestDistance)
      {
        bestDistance = distance(c, r, toRow, toColumn);
        best = new int[] {HOPS[hop][2], c, r};
      }
    }
    return best;
  }

  /** Plays towards the aim until the hop into a gap (GAP, GAP_AT_GOAL) or the first score (GOAL). */
  private static int[] play(int aim)
  {
    int score = Emulator.number("roundScore");
    long end = System.currentTimeMillis() + 40000;
    while (System.currentTimeMillis() < end)
    {
      assertFalse(Emulator.flag("fallen"));
      int[] next = choose(aim);
      if (next != null)
      {
        boolean intoGap = cells[next[1] + next[2] * 5] == 0;
        hop(next[0]);
        // GOAL stops once the score rises. The other aims stop after their hop into a gap.
        if (aim == GOAL ? Emulator.number("roundScore") > score : intoGap)
        {
          return next;
        }
        // The hop landed where it was aimed, on a platform, which now carries the player.
        snapshot();
        assertEquals(next[1], col);
        assertEquals(next[2], row);
        assertTrue(cells[col + row * 5] != 0);
      }
      Emulator.pause(10);
    }
    throw new AssertionError("no hop of aim " + aim + " in 40 s");
  }

  /** A hop into a gap: a fall, "Missed!" ends the round without a score for it. */
  private static void assertFall(int[] gap, int score)
  {
    long end = System.currentTimeMillis() + 3000;
    while (!Emulator.flag("fallen") && System.currentTimeMillis() < end)
    {
      Emulator.pause(10);
    }
    snapshot();
    assertEquals(gap[1], col);
    assertEquals(gap[2], row);
    assertTrue(Emulator.flag("fallen"));
    assertEquals("Missed!", Emulator.field("statusMessage"));
    assertEquals(score, Emulator.number("roundScore"));
    assertEquals(54, Emulator.waitForScreen(54, 20000));
    assertEquals(score, Emulator.number("roundScore"));
  }

  /** Hops and waits until the hop is over. */
  private static void hop(int key)
  {
    Emulator.key(key);
    long end = System.currentTimeMillis() + 5000;
    while (Emulator.flag("hopping") && System.currentTimeMillis() < end)
    {
      Emulator.pause(10);
    }
  }

  private static void waitForTick(int until)
  {
    long end = System.currentTimeMillis() + 15000;
    while (Emulator.number("tickCount") < until && System.currentTimeMillis() < end)
    {
      Emulator.pause(20);
    }
  }

  @Test
  public void freePlayFromTheBoardToItsScore()
  {
    Emulator.toBoard();
    Emulator.key(Emulator.RIGHT);
    assertEquals(1, Emulator.number("minigame"));
    Emulator.freePlay();
    // The rows have scrolled a few ticks before they are read.
    waitForTick(3);

    // The rows scroll, each at its own speed, and carry the player: it keeps its platform.
    snapshot();
    int[] before = scroll;
    int start = tick;
    int platform = col;
    waitForTick(start + 12);
    snapshot();
    assertEquals(platform, col);
    assertFalse(Emulator.flag("fallen"));
    for (int r = 0; r < 4; r++)
    {
      // The change brought into -2560..2559: 7680 is 5120 + 2560, so a wrap past 5120 still gives
      // the small move.
      int moved = ((scroll[r] - before[r]) % 5120 + 7680) % 5120 - 2560;
      // One tick of slack: the game may be between its tick count and its scroll when read.
      assertTrue(Math.abs(moved - speed[r] * (tick - start)) <= Math.abs(speed[r]));
      assertNotEquals(0, speed[r]);
      for (int other = 0; other < r; other++)
      {
        assertNotEquals(speed[other], speed[r]);
      }
    }
    Emulator.picture("hop-across-rows.png");

    // Hops land on platforms and reach the goal: it scores, and the next step of the level brings
    // a new board with its goal in another row.
    int goalRow = Emulator.number("goalRow");
    int step = Emulator.number("stepsRead");
    play(GOAL);
    // 60 for reaching the goal once.
    assertEquals(60, Emulator.number("roundScore"));
    assertEquals(step + 1, Emulator.number("stepsRead"));
    assertNotEquals(goalRow, Emulator.number("goalRow"));
    assertFalse(Emulator.flag("fallen"));
    Emulator.picture("hop-across-goal.png");

    // A hop into a gap is a fall that ends the round; the score goes to the points and the best
    // score of the game.
    assertFall(play(GAP), 60);
    Emulator.picture("hop-across-score.png");
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    assertEquals(60, Emulator.number("points"));
    assertEquals(60, ((int[]) Emulator.field("bestScores"))[1]);

    // A new round: a fall into a gap right at the goal is a fall, not a goal.
    assertEquals(1, Emulator.number("minigame"));
    Emulator.freePlay();
    waitForTick(3);
    step = Emulator.number("stepsRead");
    assertFall(play(GAP_AT_GOAL), 0);
    // stepsRead is unchanged: the gap at the goal did not advance the level.
    assertEquals(step, Emulator.number("stepsRead"));
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    assertEquals(60, Emulator.number("points"));
    assertEquals(60, ((int[]) Emulator.field("bestScores"))[1]);
  }
}
