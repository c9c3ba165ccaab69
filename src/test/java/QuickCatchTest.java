import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick Catch (mini-game 1) in free play, from the board to the score screen and back. */
public class QuickCatchTest
{
  @Test
  public void freePlayScoresIntoThePointsAndTheBestScore()
  {
    Emulator.toBoard();
    assertEquals(0, Emulator.number("minigame"));
    Emulator.freePlay();
    Emulator.catchItems(4, false);
    // The miss after the fourth item ends the round: "Missed!", then the points count up.
    assertEquals(54, Emulator.waitForScreen(54, 20000));
    int score = Emulator.number("roundScore");
    // Four catches at 10 each give 40.
    assertEquals(40, score);
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    assertEquals(score, Emulator.number("points"));
    assertEquals(score, ((int[]) Emulator.field("bestScores"))[0]);

    // Answering a bait ends the round as well: the ninth item of the first level is one.
    Emulator.freePlay();
    assertTrue(Emulator.catchItems(99, true) >= 9);
    assertEquals(54, Emulator.waitForScreen(54, 20000));
    // 80 is the eight items before the bait at 10 each; answering the bait adds nothing.
    assertEquals(80, Emulator.number("roundScore"));
  }
}
