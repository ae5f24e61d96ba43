/*
 * Drives pausing and the # special through the running MIDlet: the pause menu by keys, a pause
 * from the platform's pauseApp call or from a long gap between paints, and the key-timing band.
 * toPitch reaches play on a 3-minute timed limit. kickOffAndReceive reuses MatchJobsTest's helpers
 * to leave the ball with a home player other than the taker. onEventThread runs code through the
 * display's callSerially queue, ordering it with painting, which the pause tests need in order to
 * call pauseApp or hold up a paint. The pause tests check that the clock does not move while
 * paused.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The pause menu, the automatic pause and the `#` special with its key-timing band through the real
 * MIDlet and keys, and the rules they rest on: the power bar's full level and the pause keeping the
 * match clock.
 */
public class PauseSpecialTest {
    @Before
    public void start() {
        Phone.start();
    }

    @After
    public void stop() {
        Phone.stop();
        assertEquals("log errors", "[]", Phone.errors.toString());
    }

    private static long clock() {
        return ((Number) Phone.field("timeLeftMillis")).longValue();
    }

    private static int power() {
        // Index 0 is read as the home side's bar.
        return Phone.ints("powerMeters")[0];
    }

    /** Boot, sound on or off, splash, title, quick match loaded, fire on the prompt: the pitch. */
    private static void toPitch(boolean sound) {
        assertTrue("boot ends in the sound prompt", Phone.until(() -> Phone.intField("gameState") == 2, 40));
        Phone.press(sound ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        // The first fire leaves the splash, and the second picks quick match on title row 0.
        Phone.press(Phone.FIRE);
        assertTrue("loading reaches the prompt", Phone.until(() -> Phone.intField("loadStepIndex") == 7, 20));
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.intField("gameState"));
        // The clock is a long and must be set as one; index 0 makes the match timed.
        Phone.setField("timeLeftMillis", 180000L);
        Phone.setField("matchLimitIndex", 0);
    }

    /** The kick-off, then a home player holding the pass. */
    private static void kickOffAndReceive() {
        int taker = MatchJobsTest.kickOff();
        // The taker is excluded, so the wait ends only once the kick-off pass has been received.
        assertTrue("a team-mate holds the pass",
                Phone.until(() -> MatchJobsTest.controlledHolder() >= 0 && MatchJobsTest.controlledHolder() != taker, 40));
    }

    /** Runs the task on the emulator's event thread, which also paints, and waits for it. */
    private static void onEventThread(Runnable task) throws InterruptedException {
        // The latch lets the test thread wait for the queued task. The 5 s bound fails the test
        // instead of hanging if the task never runs.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(Phone.midlet()).callSerially(() -> {
            task.run();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void pauseMenuRowsAndResumeByRightSoft() {
        toPitch(false);
        MatchJobsTest.kickOff();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("left soft pauses into 550", 550, Phone.intField("screenCode"));
        assertEquals(3, Phone.intField("gameState"));
        assertTrue("a match waits behind the menu", Phone.boolField("matchSuspended"));
        Phone.frames(1);
        // After one drawn frame, pixel (1, 32) must have the panel's colour.
        assertEquals("the panel is drawn over the pitch", 15292711, Phone.pixel(1, 32));
        // The clock read here must still hold after every menu step below.
        long left = clock();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("row 1 turns the sound on", 1, Phone.bytes("settings")[1]);
        assertEquals("and saves it", 1, Phone.record("SFB", 1)[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("row 2 opens the in-match help", 551, Phone.intField("screenCode"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("help goes back to the pause menu", 550, Phone.intField("screenCode"));
        // After help the row is 0 again, so UP wraps to row 4.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("row 4 (up from row 0) asks to exit", 560, Phone.intField("screenCode"));
        assertEquals(52, Phone.intField("confirmTextId"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no goes back to the pause menu", 550, Phone.intField("screenCode"));
        assertEquals("the clock stands while paused", left, clock());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("right soft resumes", 5, Phone.intField("gameState"));
        assertFalse(Phone.boolField("matchSuspended"));
        assertTrue("the clock runs again", Phone.until(() -> clock() < left, 5));
        // Left soft pauses again, and fire on row 0 resumes.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.FIRE);
        assertEquals("row 0 resumes", 5, Phone.intField("gameState"));
        Phone.press(Phone.LEFT_SOFT);
        // Two UPs from row 0 wrap to row 3. Yes to it leaves the match and clears matchSuspended.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("row 3 asks to quit", 51, Phone.intField("confirmTextId"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("yes quits to the title", 500, Phone.intField("screenCode"));
        assertEquals(3, Phone.intField("gameState"));
        assertFalse("no match waits any more", Phone.boolField("matchSuspended"));
    }

    @Test
    public void pauseAppPausesTheMatchAndResumePlaysItsSoundAgain() throws Exception {
        toPitch(true);
        MatchJobsTest.kickOff();
        // A goal is put in first so that a goal sound is playing when the app is paused. RIGHT is
        // held so the test can check that held keys are cleared.
        for (int i = 0; i < 10 && ((short[]) Phone.field("goalCounts"))[0] == 0; i++) {
            Phone.ints("posY")[0] = 21504;
            Phone.ints("posX")[0] = 112000;
            Phone.frames(1);
        }
        int goalSound = (Integer) Phone.field("SpriteSheet", "currentSoundId");
        assertTrue("the goal plays sound 3 or 4: " + goalSound, goalSound == 3 || goalSound == 4);
        Phone.down(Phone.RIGHT);
        onEventThread(() -> {
            // pauseApp is called through the emulator's bridge on the event thread, as the
            // platform would call it.
            try {
                MIDletBridge.getMIDletAccess(Phone.midlet()).pauseApp();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("pauseApp pauses the match into 550", 550, Phone.intField("screenCode"));
        assertEquals(3, Phone.intField("gameState"));
        assertTrue(Phone.boolField("matchSuspended"));
        assertEquals("held keys are dropped", 0, Phone.intField("heldKeyMask"));
        assertEquals("the sound is kept", goalSound, Phone.intField("restoredState"));
        Phone.up(Phone.RIGHT);
        long left = clock();
        Phone.frames(10);
        assertEquals("the clock stands while paused", left, clock());
        // soundStartTime must move forward on resume, which shows that the kept sound was started
        // again.
        long before = (Long) Phone.field("SpriteSheet", "soundStartTime");
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("right soft resumes", 5, Phone.intField("gameState"));
        assertEquals("the kept sound plays again", goalSound, (int) (Integer) Phone.field("SpriteSheet", "currentSoundId"));
        assertTrue((Long) Phone.field("SpriteSheet", "soundStartTime") > before);
        assertFalse(Phone.boolField("isRestored"));
    }

    @Test
    public void pauseByALongGapBetweenPaintsKeepsTheClock() throws Exception {
        toPitch(false);
        MatchJobsTest.kickOff();
        long left = clock();
        onEventThread(() -> {
            try {
                // Holds up the event thread for 1.7 s, so the next two paints are that far apart.
                Thread.sleep(1700);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        Phone.frames(2);
        assertEquals("two paints 1.7 s apart pause the match", 550, Phone.intField("screenCode"));
        assertEquals(3, Phone.intField("gameState"));
        long paused = clock();
        assertTrue("the gap is not counted: " + (left - paused), left - paused < 500);
        Phone.frames(3);
        assertEquals(paused, clock());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frames(3);
        // After the resume, three frames must take some clock time but less than a second.
        long run = paused - clock();
        assertTrue("after the resume only the frames count: " + run, run > 0 && run < 1000);
    }

    @Test
    public void specialFromAFullBarRunsTheBandAndEnds() {
        toPitch(false);
        kickOffAndReceive();
        // 86 is the full level; in the next test, 85 must not trigger the special.
        Phone.ints("powerMeters")[0] = 86;
        Phone.press(Phone.POUND);
        assertEquals("# with the ball and a full bar starts the special", 0, Phone.intField("specialSide"));
        assertTrue("the key-timing band runs", Phone.boolField("sequenceActive"));
        assertEquals(150, Phone.intField("delayFrames"));
        assertTrue("the bar drains", power() < 86);
        int[][] band = (int[][]) Phone.field("sequence");
        // Each marker holds a key code at index 0 and a position at index 1 that counts down. The
        // test waits until the position is within 50 plus sequenceSpeed, then presses '5' for code
        // 11 and '0' for any other code.
        for (int k = 0; k < band.length; k++) {
            int marker = k;
            assertTrue("marker " + k + " reaches its window",
                    Phone.until(() -> band[marker][1] <= 50 + Phone.intField("sequenceSpeed"), 30));
            Phone.press(band[k][0] == 11 ? '5' : '0');
        }
        assertFalse("the band is over", Phone.boolField("sequenceActive"));
        assertTrue("every marker hit: the band succeeds", Phone.boolField("sequencePassed"));
        assertTrue("the special runs on to its end", Phone.until(() -> Phone.intField("specialSide") == -1, 60));
        assertEquals("the bar is emptied", 0, power());
        // delayFrames is 150 while the band runs and 80 after the special.
        assertEquals(80, Phone.intField("delayFrames"));
        assertFalse("the band gives the HUD back", Phone.boolField("busy"));
        assertTrue("the HUD is drawn again", Phone.until(() -> Phone.intField("hudDirtyFlags") == 0, 40));
    }

    @Test
    public void powerBarIsFullFrom86() {
        toPitch(false);
        kickOffAndReceive();
        Phone.ints("powerMeters")[0] = 85;
        Phone.press(Phone.POUND);
        assertEquals("# on a bar of 85 does nothing", -1, Phone.intField("specialSide"));
        // STAR is pressed so that home play fills the bar to 86, and the HUD flag must follow
        // within 3 frames.
        Phone.press(Phone.STAR);
        assertTrue("the home side's play fills the bar past 86", Phone.until(() -> power() >= 86, 40));
        assertTrue("the HUD shows it full", Phone.until(() -> Phone.boolField("powerFullLeft"), 3));
    }
}
