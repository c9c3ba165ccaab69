import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quick Catch (mini-game 1) in free play, from the board to the score screen and back, played by
 * watching the items as the game moves them and holding the direction of the spot each one lands on.
 */
public class QuickCatchTest
{
  /**
   * Plays the round: the first `answered` items get the right input, a bait gets it too if
   * answerBait, everything after them none. Returns the number of items judged before the round
   * ended.
   */
  private static int play(int answered, boolean answerBait)
  {
    int judged = 0;
    int lastSlot = -1;
    int lastArrival = -1;
    int held = 0;
    long end = System.currentTimeMillis() + 90000;
    while (Emulator.screen() == 40 && System.currentTimeMillis() < end)
    {
      byte[] size = (byte[]) Emulator.field("cellCount");
      if (size == null)
      {
        break;
      }
      int[] target = (int[]) Emulator.field("cellTarget");
      int[] start = (int[]) Emulator.field("slotStart");
      int[] flight = (int[]) Emulator.field("cellD");
      byte[] spot = (byte[]) Emulator.field("boxColorIdx");
      boolean[] bait = (boolean[]) Emulator.field("boxFlipped");
      int tick = Emulator.number("tickCount");
      int next = -1;
      int arrival = Integer.MAX_VALUE;
      for (int slot = 0; slot < size.length; slot++)
      {
        int at = (target[slot] > 0 ? target[slot] : start[slot] + 10) + flight[slot];
        if (size[slot] > 0 && at >= tick && at < arrival)
        {
          next = slot;
          arrival = at;
        }
      }
      if (next != lastSlot || arrival != lastArrival)
      {
        if (lastSlot >= 0)
        {
          judged++;
        }
        lastSlot = next;
        lastArrival = arrival;
      }
      int want = 0;
      if (next >= 0 && arrival - tick <= 3)
      {
        boolean answer = judged < answered && (answerBait || !bait[next]);
        int kind = spot[next];
        if (answer)
        {
          want = kind == 1 ? Emulator.LEFT : kind == 3 ? Emulator.RIGHT : 0;
        }
        else if (kind == 2)
        {
          // Standing still answers the centre spot, so leaning is the way to let it pass.
          want = Emulator.LEFT;
        }
      }
      if (next >= 0 && spot[next] == 4 && judged < answered && (answerBait || !bait[next]) && arrival - tick == 8
          && tick - Emulator.number("lastFireTick") >= 16)
      {
        // Up lifts the player to the top spot for the ticks around the landing.
        Emulator.press(Emulator.UP);
        Emulator.release(Emulator.UP);
      }
      if (want != held)
      {
        if (held != 0)
        {
          Emulator.release(held);
        }
        if (want != 0)
        {
          Emulator.press(want);
        }
        held = want;
      }
      Emulator.pause(10);
    }
    if (held != 0)
    {
      Emulator.release(held);
    }
    return judged;
  }

  @Test
  public void freePlayScoresIntoThePointsAndTheBestScore()
  {
    Emulator.toBoard();
    assertEquals(0, Emulator.number("mode"));
    Emulator.freePlay();
    play(4, false);
    // The miss after the fourth item ends the round: "Missed!", then the points count up.
    assertEquals(54, Emulator.waitForScreen(54, 20000));
    int score = Emulator.number("killCount");
    assertEquals(40, score);
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    assertEquals(score, Emulator.number("goldCount"));
    assertEquals(score, ((int[]) Emulator.field("ammo2"))[0]);

    // Answering a bait ends the round as well: the ninth item of the first level is one.
    Emulator.freePlay();
    assertTrue(play(99, true) >= 9);
    assertEquals(54, Emulator.waitForScreen(54, 20000));
    assertEquals(80, Emulator.number("killCount"));
  }
}
