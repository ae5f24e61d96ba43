/*
 * Drives the freshly started game through its opening screens with key presses via Phone, then
 * checks Game's static fields, screen pixels and the "SFB" record store. Before each test,
 * Phone.start() gives a new MIDlet and an empty record store, and every test ends by requiring
 * that nothing was logged at warning level. The helpers build on each other: one waits for the
 * sound prompt (gameState 2), the other goes on to the title (gameState 3).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Boot, the sound prompt, the splash and exit, with the keys a user presses. */
public class StartTest {
    @Before
    public void start() {
        Phone.start();
    }

    @After
    public void stop() {
        Phone.stop();
        // Comparing the list's string form with "[]" makes a failure message show the logged lines
        // themselves.
        assertEquals("log errors", "[]", Phone.errors.toString());
    }

    private static void toSoundPrompt() {
        assertTrue("boot ends in the sound prompt", Phone.until(() -> Phone.intField("gameState") == 2, 40));
    }

    private static void toTitle() {
        toSoundPrompt();
        // Right soft answers the sound prompt with sound off, and fire then leaves the splash for
        // the title.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.intField("gameState"));
    }

    @Test
    public void bootShowsLogoLoadsSaveAndStrings() {
        // Thirty frames of 80 ms are about 2.4 s, short of the roughly 36 frames the boot needs,
        // so gameState is still 0.
        Phone.frames(30);
        assertEquals("logo still up after 30 frames", 0, Phone.intField("gameState"));
        assertTrue("logo drawn", Phone.pixel(64, 64) != 0);
        toSoundPrompt();
        String[] texts = Phone.strings("texts");
        assertTrue(texts.length >= 161);
        assertEquals("49", texts[49]);
        Object[] sprites = (Object[]) Phone.field("sprites");
        assertNotNull(sprites[2]);
        assertNotNull(sprites[3]);
        assertNotNull(sprites[6]);
        byte[] save = Phone.record("SFB", 1);
        assertEquals(77, save.length);
        assertEquals("seeded by the default save", 1, save[24]);
        assertEquals("1.0", Phone.field("GloftSTFO", "appVersion"));
    }

    @Test
    public void leftSoftTurnsSoundOn() {
        toSoundPrompt();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(200, Phone.intField("gameState"));
        assertEquals(1, Phone.bytes("settings")[1]);
        assertEquals("title tune on", 0, Phone.field("SpriteSheet", "currentSoundId"));
        // Equal bytes show the sound choice was written to the record at once.
        assertArrayEquals(Phone.bytes("settings"), Phone.record("SFB", 1));
    }

    @Test
    public void rightSoftTurnsSoundOff() {
        toSoundPrompt();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(200, Phone.intField("gameState"));
        assertEquals(0, Phone.bytes("settings")[1]);
        assertEquals(0, Phone.record("SFB", 1)[1]);
    }

    @Test
    public void anyKeyLeavesSplashForTitle() {
        toSoundPrompt();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frames(1);
        // In 0xRRGGBB the red channel sits in bits 16 to 23, and pixel() has already cleared
        // alpha.
        assertEquals("splash colour red", 0xA0, Phone.pixel(1, 1) >> 16);
        Phone.press('7');
        assertEquals(3, Phone.intField("gameState"));
        assertEquals(500, Phone.intField("screenCode"));
    }

    @Test
    public void titleExitYesClosesApp() {
        toTitle();
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(6, Phone.intField("menuRow"));
        Phone.press(Phone.FIRE);
        assertEquals(560, Phone.intField("screenCode"));
        assertEquals(52, Phone.intField("confirmTextId"));
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(Phone.boolField("isReady"));
        // With isReady false the game thread paints no more, so frames(1) times out after about
        // 1.2 s and returns false.
        assertFalse("no frame after the exit", Phone.frames(1));
        assertTrue("MIDlet destroyed", Phone.destroyed());
    }
}
