/*
 * Checks the sound event queue's packing, capacity and in-place clearing by calling its static
 * methods and reading its static array and count through reflection.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Before;
import org.junit.Test;

/** The sound event queue that the key, screen and sound code fill and the frame loop drains. */
public class SoundQueueTest
{
  private int[] queue;

  /**
   * Every argument is looked up as an int parameter, so only methods taking ints alone can be
   * called this way.
   */
  private static Object call(String name, Object... args) throws Exception
  {
    Class<?>[] types = new Class<?>[args.length];
    for (int i = 0; i < args.length; i++)
    {
      types[i] = int.class;
    }
    Method method = AppTHQplay.class.getDeclaredMethod(name, types);
    method.setAccessible(true);
    return method.invoke(null, args);
  }

  private static Field field(String name) throws Exception
  {
    Field field = AppTHQplay.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private static int length() throws Exception
  {
    return field("queueLength").getInt(null);
  }

  /**
   * The queue and its count are static and outlive each test, so each test starts from all zeros.
   */
  @Before
  public void emptyQueue() throws Exception
  {
    queue = (int[]) field("commandQueue").get(null);
    java.util.Arrays.fill(queue, 0);
    field("queueLength").setInt(null, 0);
  }

  @Test
  public void packsTypeTrackValueAndExtra() throws Exception
  {
    call("queueCommand", 2, 5, 100, 7);
    assertEquals(1, length());
    // Type is shifted to bit 28, track to bit 22, value to bit 15, and extra stays in the low
    // bits.
    assertEquals(2 << 28 | 5 << 22 | 100 << 15 | 7, queue[0]);
  }

  @Test
  public void holdsSixteenAndDropsTheRest() throws Exception
  {
    for (int track = 0; track < 17; track++)
    {
      call("queueCommand", 2, track, 0, 0);
    }
    assertEquals(16, length());
    // The mask keeps bits 22 to 27, the track, so the last slot holds track 15 and the call for
    // track 16 was dropped.
    assertEquals(15 << 22, queue[15] & 0xfc00000);
  }

  @Test
  public void clearsMatchingTypeAndTrackInPlace() throws Exception
  {
    call("queueCommand", 2, 5, 0, 0);
    call("queueCommand", 2, 6, 0, 0);
    call("queueCommand", 5, 5, 0, 0);
    // Zeroes only the entry whose type is 2 and track 5, leaving the others in their slots.
    call("clearEvents", 3, 2, 5);
    assertEquals(0, queue[0]);
    assertEquals(2 << 28 | 6 << 22, queue[1]);
    assertEquals(5 << 28 | 5 << 22, queue[2]);
    // Any type, any track; the count stays until the frame loop compacts the queue.
    call("clearEvents", 3, -1, -1);
    assertEquals(0, queue[1] | queue[2]);
    assertEquals(3, length());
  }
}
