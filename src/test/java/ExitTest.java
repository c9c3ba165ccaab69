import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quitting asks first, from the first start's language list and from the main menu. */
public class ExitTest
{
  @Test
  public void noReturnsAndYesEndsTheGame()
  {
    Emulator.start();
    assertEquals(72, Emulator.waitForScreen(72, 20000));
    // On the language list the right soft key asks to quit (11). Pressed again it answers No.
    Emulator.key(Emulator.RIGHT_SOFT);
    assertEquals(11, Emulator.waitForScreen(11, 15000));
    Emulator.key(Emulator.RIGHT_SOFT);
    assertEquals(72, Emulator.screen());
    Emulator.key(Emulator.FIRE);
    assertEquals(1, Emulator.waitForScreen(1, 15000));
    // Exit is the last item of the main menu.
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.FIRE);
    assertEquals(10, Emulator.screen());
    Emulator.key(Emulator.RIGHT_SOFT);
    assertEquals(1, Emulator.screen());
    Emulator.key(Emulator.FIRE);
    // Press only, without key()'s settle: once the game has ended, frameCount can no longer be
    // read from it.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.LEFT_SOFT);
    Emulator.pause(1000);
    // With the game ended, the current MIDlet is no longer the game's class.
    assertNotEquals("AppTHQplay", MIDletBridge.getCurrentMIDlet().getClass().getName());
  }
}
