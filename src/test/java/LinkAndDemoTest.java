import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game link and demo mode, as their MIDlet properties turn them on. */
public class LinkAndDemoTest
{
  @Test
  public void theLinkOpensTheAddressOfTheLanguageAndTheDemoPlaysOnlyTheFirstGame()
  {
    // A link name written with escapes, here of letters above U+8000.
    Emulator.start("GameLinkEnabled: TRUE", "Demo-Mode: TRUE", "GameLinkName-de: \\uac8c\\uc784");
    assertEquals(72, Emulator.waitForScreen(72, 20000));
    // Down then Fire picks the second language of the list, German, so the link below opens the
    // German address.
    Emulator.key(Emulator.DOWN);
    Emulator.key(Emulator.FIRE);
    assertEquals(1, Emulator.waitForScreen(1, 15000));
    // The link is the last item of the main menu; OK asks the phone to open its German address.
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.FIRE);
    assertEquals(16, Emulator.screen());
    assertEquals("\uac8c\uc784", Emulator.field("gameLinkName"));
    Emulator.key(Emulator.LEFT_SOFT);
    assertEquals("http://localhost/de", Emulator.requested);
    assertEquals(1, Emulator.screen());

    // The demo: only the first level and the first game; another game offers the full one.
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.FIRE);
    // In demo mode, Fire on any level past the first opens 127 instead of the level.
    assertEquals(127, Emulator.screen());
    Emulator.key(Emulator.RIGHT);
    Emulator.key(Emulator.FIRE);
    assertEquals(127, Emulator.screen());
    Emulator.key(Emulator.LEFT);
    Emulator.key(Emulator.FIRE);
    assertEquals(22, Emulator.waitForScreen(22, 15000));
    Emulator.key(Emulator.RIGHT);
    assertEquals(23, Emulator.screen());
    Emulator.key(Emulator.RIGHT_SOFT);
    // Picking another game in the demo opens 78, and the chosen game stays at 0.
    assertEquals(78, Emulator.screen());
    assertEquals(0, Emulator.number("minigame"));
    Emulator.key(Emulator.LEFT_SOFT);
    assertEquals("http://localhost/full", Emulator.requested);
  }
}
