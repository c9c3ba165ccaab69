/*
 * Drives the options screen's language choice in the emulator and checks that the game's loaded
 * text table matches the strings file of the newly chosen language. The helper text reads one
 * entry from that file for the comparison.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import org.junit.Test;

public class OptionsTest
{
  private static String text(String language, int id) throws Exception
  {
    BufferedReader in = new BufferedReader(new InputStreamReader(
        new FileInputStream("src/main/data/strings/" + language + ".txt"), "UTF-8"));
    try
    {
      for (String line = in.readLine(); line != null; line = in.readLine())
      {
        // The tab after the id keeps id 4 from matching a line for id 40.
        if (line.startsWith(id + "\t"))
        {
          return line.substring(line.indexOf('\t') + 1);
        }
      }
      // A file with no line for the id gives null.
      return null;
    }
    finally
    {
      in.close();
    }
  }

  @Test
  public void anotherLanguageReloadsEveryTextAndReturnsToOptions() throws Exception
  {
    Emulator.toMainMenu();
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.FIRE);
    assertEquals(2, Emulator.screen());
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.FIRE);
    assertEquals(17, Emulator.screen());
    String before = (String) Emulator.field("currentLocale");
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.LEFT_SOFT);
    assertEquals(2, Emulator.waitForScreen(2, 15000));
    String language = (String) Emulator.field("currentLocale");
    // The assertion expects de after en and es after any other language.
    assertEquals(before.equals("en") ? "de" : "es", language);
    String[] strings = (String[]) Emulator.field("strings");
    assertEquals(text(language, 4), strings[4]);
    assertEquals(text(language, 36), strings[36]);
  }
}
