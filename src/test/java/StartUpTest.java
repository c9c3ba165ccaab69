import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;
import org.junit.Test;

public class StartUpTest
{
  @Test
  public void firstStartShowsSplashThenLanguageListThenMainMenu()
  {
    Emulator.start();
    // The splash is expected within 5 s of the start.
    assertEquals(150, Emulator.waitForScreen(150, 5000));
    // No language saved yet: the list comes after the splash pictures and the loader.
    assertEquals(72, Emulator.waitForScreen(72, 20000));
    Emulator.key(Emulator.DOWN);
    // Down and the left soft key choose the second language, German.
    Emulator.key(Emulator.LEFT_SOFT);
    assertEquals(1, Emulator.waitForScreen(1, 15000));
    assertEquals("de", Emulator.field("currentLocale"));
    BufferedImage menu = Emulator.picture("main-menu.png");
    // The menu panel is drawn over the background, not a blank screen.
    assertNotEquals(menu.getRGB(5, 100), menu.getRGB(88, 100));
  }
}
