import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.awt.image.BufferedImage;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** A round paused by the phone and by the game's own pause key, and left unscored. */
public class PauseTest
{
  /** Time of the round clock, as the round last read it. */
  private static int roundTime() throws Exception
  {
    Object timer = Emulator.field("timer");
    Field elapsed = timer.getClass().getDeclaredField("elapsed");
    elapsed.setAccessible(true);
    // The clock's elapsed field is private, so it is read through reflection.
    return elapsed.getInt(timer);
  }

  private static boolean paused()
  {
    // runState 1 is the paused state.
    return ((Integer) Emulator.field("runState")).intValue() == 1;
  }

  /** A key while the frame loop stands still, so no frames are waited for. */
  private static void tap(int code)
  {
    Emulator.press(code);
    Emulator.release(code);
    // The 300 ms give the key events time to be handled, since no frame can be waited for.
    Emulator.pause(300);
  }

  @Test
  public void pausesKeepTheRoundsTimeAndLeavingItScoresNothing() throws Exception
  {
    Emulator.toBoard();
    Emulator.freePlay();
    // Three seconds in, a lost or gained second on the clock shows up clearly.
    while (roundTime() < 3000)
    {
      Emulator.pause(50);
    }

    // The phone pauses the game: the pause bar is drawn, keys other than the left soft key do
    // nothing, and starting the game again keeps it paused until that key resumes it.
    MIDletBridge.getMIDletAccess().pauseApp();
    assertTrue(paused());
    int time = roundTime();
    int ticks = Emulator.number("tickCount");
    BufferedImage bar = Emulator.picture("paused.png");
    // Black at (88, 180) in the saved picture marks the pause bar.
    assertEquals(0, bar.getRGB(88, 180) & 0xffffff);
    tap(Emulator.RIGHT_SOFT);
    tap(Emulator.FIRE);
    Emulator.pause(1000);
    MIDletBridge.getMIDletAccess().startApp();
    Emulator.pause(300);
    assertTrue(paused());
    assertEquals(40, Emulator.screen());
    assertEquals(time, roundTime());
    // No ticks ran while paused.
    assertEquals(ticks, Emulator.number("tickCount"));
    tap(Emulator.LEFT_SOFT);
    Emulator.settle();
    assertTrue(!paused());
    int resumed = roundTime();
    // The paused second is not counted: with time 3000, resumed must be between 3000 and 3999.
    assertTrue(resumed >= time && resumed < time + 1000);

    // The game's own pause stops the round clock until Resume.
    Emulator.key(Emulator.RIGHT_SOFT);
    assertEquals(4, Emulator.screen());
    time = roundTime();
    Emulator.pause(1000);
    Emulator.key(Emulator.LEFT_SOFT);
    assertEquals(40, Emulator.screen());
    Emulator.settle();
    resumed = roundTime();
    assertTrue(resumed >= time && resumed < time + 1000);

    // Its Menu leaves the round for the board without scoring it.
    Emulator.set("roundScore", Integer.valueOf(30));
    Emulator.key(Emulator.RIGHT_SOFT);
    // The first right soft key pauses; the second is the pause screen's Menu.
    Emulator.key(Emulator.RIGHT_SOFT);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    assertEquals(0, Emulator.number("points"));
    assertEquals(0, ((int[]) Emulator.field("bestScores"))[0]);
    assertNotEquals(1, ((Integer) Emulator.field("roundState")).intValue());
  }

  /** A clock paused a second time still counts none of the time since the first pause. */
  @Test
  public void aClockPausedTwiceCountsNoneOfThePause()
  {
    Stopwatch clock = new Stopwatch(null);
    clock.update();
    Emulator.pause(100);
    clock.pause();
    Emulator.pause(400);
    clock.pause();
    Emulator.pause(100);
    clock.update();
    // About 100 ms ran before the first pause, so a result under 400 means the 400 ms between the
    // two pauses went uncounted.
    assertTrue(clock.getElapsed() < 400);
  }
}
