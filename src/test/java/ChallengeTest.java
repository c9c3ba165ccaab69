import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level mode's challenges: buying one, playing it to success, and the level it completes. */
public class ChallengeTest
{
  private static byte cell(int game, int challenge)
  {
    return ((byte[][]) Emulator.field("cellStates"))[game][challenge];
  }

  /** From the board, the challenges of Quick Catch: the one for sale, or the bought one. */
  private static void toChallenges()
  {
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.RIGHT);
    Emulator.waitForScreen(107, 3000);
    // A short wait is enough: 104 is reached only when the challenge is already bought, otherwise
    // 107 stays.
    Emulator.waitForScreen(104, 100);
  }

  private static void buy(int points)
  {
    Emulator.set("points", Integer.valueOf(points));
    Emulator.key(Emulator.FIRE);
  }

  /** Plays the bought challenge with every item answered until the round ends. */
  private static void play()
  {
    assertEquals(104, Emulator.waitForScreen(104, 5000));
    Emulator.key(Emulator.FIRE);
    // The challenge panel's two steps, then the round on screen 40.
    Emulator.key(Emulator.FIRE);
    assertEquals(40, Emulator.waitForScreen(40, 15000));
    // 99 is more items than the round brings, so every item is answered.
    Emulator.catchItems(99, false);
  }

  @Test
  public void boughtChallengesAreWonByTheirGoalAndCompleteTheLevel()
  {
    Emulator.toBoard();
    toChallenges();
    // The first challenge of the first level costs 100 points: 50 are too few.
    buy(50);
    assertEquals(107, Emulator.screen());
    assertEquals(0, cell(0, 0));
    assertEquals(50, Emulator.number("points"));
    // 150 less the price of 100 leaves the 50 checked below.
    buy(150);
    assertEquals(104, Emulator.waitForScreen(104, 5000));
    assertEquals(1, cell(0, 0));
    assertEquals(50, Emulator.number("points"));
    // A score goal: five catches win it, and the challenges come back with the next for sale.
    play();
    assertEquals(107, Emulator.waitForScreen(107, 15000));
    assertEquals(2, cell(0, 0));

    // The second one, 200 points, is won by lasting 20 s; with every other challenge done it
    // completes the level, which opens the next one for a new career.
    buy(250);
    // 250 less the 200 this challenge costs.
    assertEquals(50, Emulator.number("points"));
    // Every other challenge won (2) and this one bought (1), so winning it is the level's last
    // step.
    byte[][] cells = (byte[][]) Emulator.field("cellStates");
    for (int game = 0; game < 4; game++)
    {
      for (int challenge = 0; challenge < 5; challenge++)
      {
        cells[game][challenge] = (byte) (game == 0 && challenge == 1 ? 1 : 2);
      }
    }
    play();
    // 131 is the level-complete notice, and 118 follows it before the level list.
    assertEquals(131, Emulator.waitForScreen(131, 15000));
    Emulator.key(Emulator.FIRE);
    assertEquals(118, Emulator.screen());
    Emulator.key(Emulator.FIRE);
    assertEquals(127, Emulator.waitForScreen(127, 15000));
    assertEquals(1, Emulator.number("difficulty"));
    assertEquals(1, ((byte[]) Emulator.field("unlockedLevels"))[1]);
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    // The new career on the next level starts with no challenge bought.
    assertEquals(0, cell(0, 0));
    // On the second level the first challenge costs 200.
    toChallenges();
    buy(1000);
    assertEquals(104, Emulator.waitForScreen(104, 5000));
    // 1000 less the 200 the first challenge costs here.
    assertEquals(800, Emulator.number("points"));
  }
}
