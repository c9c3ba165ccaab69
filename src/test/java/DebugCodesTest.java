import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Test;

/** Without Enable-Cheats the cheat codes do nothing; the debug codes work always. */
public class DebugCodesTest
{
  @Test(timeout = 180000)
  public void cheatsAreOffAndTheTextReportIsDrawn() throws Exception
  {
    // If another test in this JVM already started the game with Enable-Cheats, start() keeps that
    // game and the check below fails.
    Emulator.toBoard();
    CheatCodesTest.type("*6464#");
    assertEquals(0, Emulator.number("points"));
    // *787# measures the texts /$check lists: the four games' page is longer than its box.
    CheatCodesTest.type("*787#");
    assertTrue(((String) Emulator.field("checkReport")).endsWith("100:1"));
    BufferedImage report = Emulator.picture("check-report.png");
    // The colour at this pixel is what the report draws there.
    assertEquals(0xff0000, report.getRGB(88, 150) & 0xffffff);
    CheatCodesTest.type("*787#");
    // *878# shows "TST" on white for 2.5 s.
    CheatCodesTest.type("*878#");
    assertEquals(0xffffff, Emulator.picture("tst.png").getRGB(2, 100) & 0xffffff);
    // 3 s outlasts the 2.5 s the white screen shows.
    Emulator.pause(3000);
    assertNotEquals(0xffffff, Emulator.picture("board.png").getRGB(2, 100) & 0xffffff);

    // A string file cut short (a damaged copy of the English one) ends the report's reading.
    byte[] english = Files.readAllBytes(new File("src/main/resources/en").toPath());
    // Only the first 200 bytes are kept. The copy goes to target/test-classes, which is on the
    // classpath the game reads its resources from.
    Files.write(new File("target/test-classes/en-cut").toPath(), Arrays.copyOf(english, 200));
    Emulator.set("currentLocale", "en-cut");
    CheatCodesTest.type("*787#");
    assertNotNull(Emulator.field("checkReport"));
    // Later tests in this JVM share the game's statics, so the locale is put back.
    Emulator.set("currentLocale", "en");
  }
}
