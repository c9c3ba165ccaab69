import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Party mode: the setup, the players' turns round by round, and the ranking. */
public class PartyTest
{
  /** The text the current screen shows in its box. */
  private static String text()
  {
    return (String) Emulator.scroller("text");
  }

  private static int[] totals()
  {
    return (int[]) Emulator.field("partyScores");
  }

  /**
   * From the main menu's Party item: a party of two players, one game (Quick Catch), two rounds
   * (the fewest the rounds screen offers), up to the rules of the first round.
   */
  private static void setUp()
  {
    Emulator.key(Emulator.FIRE);
    assertEquals(21, Emulator.screen());
    Emulator.key(Emulator.FIRE);
    // One right moves off format 0, whichever format was set before.
    if (Emulator.number("partyFormat") == 0)
    {
      Emulator.key(Emulator.RIGHT);
    }
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.screen());
    Emulator.key(Emulator.FIRE);
    assertEquals(29, Emulator.screen());
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.FIRE);
    assertEquals(151, Emulator.screen());
    Emulator.key(Emulator.FIRE);
    assertEquals(154, Emulator.screen());
    Emulator.key(Emulator.FIRE);
    assertEquals(149, Emulator.screen());
  }

  /** One player's turn: the name slides in, the game is played with `catches` items caught. */
  private static void turn(int player, int catches)
  {
    Emulator.key(Emulator.FIRE);
    assertEquals(33, Emulator.waitForScreen(33, 5000));
    // partyPlayer counts from 0, while players here are numbered from 1.
    assertEquals(player, Emulator.number("partyPlayer") + 1);
    Emulator.key(Emulator.FIRE);
    assertEquals(40, Emulator.waitForScreen(40, 15000));
    // With no more catches the next item is missed, which ends the turn.
    Emulator.catchItems(catches, false);
    assertEquals(63, Emulator.waitForScreen(63, 15000));
  }

  @Test
  public void playersTakeTurnsRoundByRoundAndAreRankedByTheirTotals()
  {
    Emulator.toMainMenu();
    // Back on a setup screen gives back the value it had: three players, then Back.
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.FIRE);
    Emulator.key(Emulator.RIGHT);
    // Index 0 is two players, so one right gives three.
    assertEquals(1, Emulator.number("playerCountIndex"));
    Emulator.key(Emulator.RIGHT_SOFT);
    assertEquals(1, Emulator.waitForScreen(1, 5000));
    assertEquals(0, Emulator.number("playerCountIndex"));
    assertFalse(Emulator.flag("partyMode"));

    setUp();
    // Round 1: player 1 misses the first item, player 2 catches two; the standings rank them.
    turn(1, 0);
    assertEquals(0, totals()[0]);
    Emulator.key(Emulator.FIRE);
    assertEquals(31, Emulator.screen());
    assertTrue(text().endsWith("Next up: player 2"));
    turn(2, 2);
    // Each catch is worth 10 here: 2 catches give 20.
    assertEquals(20, totals()[1]);
    Emulator.key(Emulator.FIRE);
    // Standings list the highest total first, each line ending with "|".
    assertTrue(text().startsWith("1. Player 2: 20|2. Player 1: 0|"));
    // Round 2 starts with player 1 again, who catches two as well.
    Emulator.key(Emulator.FIRE);
    assertEquals(149, Emulator.screen());
    // Rounds count from 0, so 1 is the second and last of two.
    assertEquals(1, Emulator.number("partyRound"));
    turn(1, 2);
    Emulator.key(Emulator.FIRE);
    turn(2, 0);
    // Totals add up across rounds: player 1 has 0 + 20 and player 2 has 20 + 0.
    assertEquals(20, totals()[0]);
    assertEquals(20, totals()[1]);
    // The last turn ends the party: the ranking, then equal totals are a tie.
    Emulator.key(Emulator.FIRE);
    assertEquals(55, Emulator.screen());
    Emulator.key(Emulator.FIRE);
    // Equal totals keep player order: player 1 comes before player 2.
    assertEquals("1. Player 1: 20|2. Player 2: 20|", text());
    Emulator.key(Emulator.FIRE);
    assertEquals(71, Emulator.waitForScreen(71, 5000));
    assertEquals("It's a tie!", Emulator.field("resultText"));
    Emulator.key(Emulator.FIRE);
    assertEquals(1, Emulator.waitForScreen(1, 5000));
    // The party totals are dropped once the party is over.
    assertEquals(null, totals());
  }
}
