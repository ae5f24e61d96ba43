/*
 * Drives a quick match through the running MIDlet with key presses and frame steps, reading and
 * writing its fields by name, and checks the team draw, loading, the kick-off, play, scoring, the
 * clock and the pitch edges. Each test starts a fresh phone, and stop asserts that the error log
 * is empty, so a logged error fails a test whose own checks passed. The helpers chain in order:
 * quickMatch reaches loading, toPitch waits for the prompt and enters play, and kickOff starts the
 * clock. timed or direct field writes then fix the match type. kickOff and controlledHolder are
 * package-visible so that PauseSpecialTest can reuse them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Quick match, loading, play and the result screen through the real MIDlet and keys, and the rules
 * a match rests on: the clock, goals, the winner and the pitch's edges.
 */
public class MatchJobsTest {
    @Before
    public void start() {
        Phone.start();
    }

    @After
    public void stop() {
        Phone.stop();
        // The check runs after Phone.stop, so errors logged during shutdown count too; the log
        // must print as an empty bracket pair.
        assertEquals("log errors", "[]", Phone.errors.toString());
    }

    private static int[] posX() {
        // The tests below use index 0 of the position arrays for the ball.
        return Phone.ints("posX");
    }

    private static int[] posY() {
        return Phone.ints("posY");
    }

    private static short[] goals() {
        // Index 0 is the home count and index 1 the away count, as the two goal tests check.
        return (short[]) Phone.field("goalCounts");
    }

    /** Boot, sound off, splash, title; then title row 0 (quick match) with fire. */
    private static void quickMatch() {
        // gameState 2 is the sound prompt. Right soft answers it with sound off, the first fire
        // leaves the splash for the title (screen 500), and the second fire picks title row 0.
        assertTrue("boot ends in the sound prompt", Phone.until(() -> Phone.intField("gameState") == 2, 40));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        assertEquals(500, Phone.intField("screenCode"));
        Phone.press(Phone.FIRE);
    }

    /** A timed match of 3 minutes, whatever type the quick match drew. */
    private static void timed() {
        // The clock is a long, so the value must be boxed as a Long. 180000 ms is 3 minutes, and
        // matchLimitIndex 0 is the first timed limit, which overrides a goal-target draw.
        Phone.setField("timeLeftMillis", 180000L);
        Phone.setField("matchLimitIndex", 0);
    }

    /** Quick match loaded, fire on the prompt: the pitch waits for the kick-off. */
    private static void toPitch() {
        quickMatch();
        // loadStepIndex 7 is where loading stops at the kick-off prompt; fire then moves gameState
        // to 5, play.
        assertTrue("loading reaches the prompt", Phone.until(() -> Phone.intField("loadStepIndex") == 7, 20));
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.intField("gameState"));
    }

    /** The kick-off: fire held on the player at the centre spot; the clock starts. Returns the taker. */
    static int kickOff() {
        // The taker is read before fire goes down, because once it passes it no longer holds the
        // ball. Fire is held for three frames rather than tapped, and clockRunning turning true
        // shows that the kick-off was taken.
        assertTrue("a player takes the ball on the spot", Phone.until(() -> controlledHolder() >= 0, 10));
        int taker = controlledHolder();
        Phone.down(Phone.FIRE);
        Phone.frames(3);
        Phone.up(Phone.FIRE);
        assertTrue("the kick-off starts the clock", Phone.until(() -> Phone.boolField("clockRunning"), 10));
        return taker;
    }

    /** Slot (unit index) of the home player holding the ball under key control, or -1. */
    static int controlledHolder() {
        // indexA maps the eight match slots to unit indices, and every other array is indexed by
        // unit, not by slot. A unit counts only when it holds the ball, is on the home side and
        // has carFlags exactly 2, the value read here as key control.
        int[] units = Phone.ints("indexA");
        for (int i = 0; i < 8; i++) {
            int u = units[i];
            if (((boolean[]) Phone.field("holdsBall"))[u] && ((boolean[]) Phone.field("isHomeSide"))[u]
                    && Phone.ints("carFlags")[u] == 2) {
                return u;
            }
        }
        return -1;
    }

    /** A goal the program's own line check counts: the ball put in the mouth past one goal line. */
    private static void ballOverLine(boolean right, int side) {
        // Puts the ball past one goal line inside the mouth band, for at most 10 frames, and stops
        // once that side's count is non-zero so the goal goes in once. y 21504 lies inside the
        // mouth band (17664, 25344) used by the bounds test. x 112000 or 2048 lies past the right
        // or left line.
        for (int i = 0; i < 10 && goals()[side] == 0; i++) {
            posY()[0] = 21504;
            posX()[0] = right ? 112000 : 2048;
            Phone.frames(1);
        }
    }

    @Test
    public void quickMatchDrawsTwoTeamsAndAMatchType() {
        quickMatch();
        assertEquals(4, Phone.intField("gameState"));
        // matchType 32 is quick match, against 1 for custom and 4 for a season match in
        // MenuJobsTest.
        assertEquals("quick match mode", 32, Phone.intField("matchType"));
        int home = Phone.intField("homeTeamIndex");
        int away = Phone.intField("awayTeamIndex");
        assertTrue("before the unlock both teams are chunks 1..5: " + home + " " + away,
                home >= 1 && home <= 5 && away >= 1 && away <= 5);
        assertNotEquals(home, away);
        assertEquals(0, Phone.intField("pitchPalette"));
        int half = Phone.intField("matchLimitIndex");
        assertTrue(half >= 0 && half <= 7);
        // Indices 0..3 pick a time limit of 3, 5, 7 or 10 minutes in milliseconds, and 4..7 pick a
        // goal target of 3, 5, 10 or 15. For example, index 2 gives 420000 ms and index 6 gives 10
        // goals.
        if (half <= 3) {
            assertEquals(new int[] {180000, 300000, 420000, 600000}[half], ((Number) Phone.field("timeLeftMillis")).intValue());
        } else {
            assertEquals(new int[] {3, 5, 10, 15}[half - 4], Phone.intField("goalsToWin"));
        }
    }

    @Test
    public void loadingThenKickOffPromptTakesFire() {
        quickMatch();
        assertTrue(Phone.until(() -> Phone.intField("loadStepIndex") == 7, 20));
        int[] units = Phone.ints("indexA");
        for (int i = 0; i < 8; i++) {
            // Slot i maps to unit 6 + i, so the eight slots are units 6..13 in order.
            assertEquals(6 + i, units[i]);
        }
        // A few frames at the prompt show that it does not move on by itself.
        Phone.frames(3);
        assertEquals("the prompt waits for fire", 4, Phone.intField("gameState"));
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.intField("gameState"));
        Phone.frames(5);
        assertFalse("no clock before the kick-off", Phone.boolField("clockRunning"));
        kickOff();
        int receiver = Phone.intField("attackIndex");
        assertTrue("the kick-off passes to a team-mate", receiver >= 0 && receiver < 4);
    }

    @Test
    public void playerRunsWithArrowsAndShootsWithZero() {
        toPitch();
        // Start x of every unit is taken before the kick-off, so that later moves of the
        // computer's players can be counted against it.
        int[] start = posX().clone();
        kickOff();
        assertTrue("a home player takes the kick-off pass", Phone.until(() -> controlledHolder() >= 0, 40));
        int holder = controlledHolder();
        int x = posX()[holder];
        Phone.down(Phone.RIGHT);
        // The holder must gain more than 2560 in x from where it stood when RIGHT went down.
        assertTrue("RIGHT carries the ball forward", Phone.until(() -> posX()[holder] > x + 2560, 30));
        Phone.up(Phone.RIGHT);
        Phone.down('0');
        Phone.frames(2);
        Phone.up('0');
        // Bit 4 of the ball's aiMode is read as flight. A targetX past 104448, the right side line
        // at the top row, shows the ball is aimed at the right goal.
        assertTrue("'0' shoots: the ball flies at the right goal",
                Phone.until(() -> (Phone.ints("aiMode")[0] & 4) != 0 && Phone.ints("targetX")[0] > 104448, 15));
        assertFalse(((boolean[]) Phone.field("holdsBall"))[holder]);
        int[] units = Phone.ints("indexA");
        int moved = 0;
        // Only slots 4..6 are checked, and one moved unit is enough.
        for (int i = 4; i < 7; i++) {
            if (posX()[units[i]] != start[units[i]]) {
                moved++;
            }
        }
        assertTrue("the computer's field players run", moved > 0);
        int[] flags = Phone.ints("carFlags");
        int[] anims = Phone.ints("animIds");
        for (int i = 0; i < 8; i++) {
            // Units with either bit of 0x10001 in carFlags are treated as keepers and must show a
            // non-zero animation id.
            if ((flags[units[i]] & 0x10001) != 0) {
                assertNotEquals("keeper " + i + " has taken its stance", 0, anims[units[i]]);
            }
        }
    }

    @Test
    public void timedMatchEndsWithTheWinnerAndReturnsToTitle() {
        toPitch();
        timed();
        ballOverLine(true, 0);
        assertEquals("a ball over the right goal line counts for home", 1, goals()[0]);
        assertEquals(0, goals()[1]);
        // After a goal, play restarts from a kick-off, and the clock only runs again once that
        // kick-off has been taken.
        assertTrue("the away side kicks off again", Phone.until(() -> Phone.boolField("clockRunning"), 100));
        // Cutting the clock to 1.5 s lets it run out within the 40-frame wait. It must stop at
        // exactly 0, not go below.
        Phone.setField("timeLeftMillis", 1500L);
        assertTrue("the clock runs out", Phone.until(() -> ((Number) Phone.field("timeLeftMillis")).longValue() == 0, 40));
        Phone.frames(2);
        // With the 1-0 score from ballOverLine, the outcome must equal the program's own home-win
        // code rather than a fixed number.
        assertEquals("home won", Phone.intField("homeWinCode"), Phone.intField("matchOutcome"));
        assertTrue("the result shows for 30 frames", Phone.until(() -> Phone.intField("gameState") == 3, 40));
        assertEquals(500, Phone.intField("screenCode"));
        // settings index 4 turns 1 after a finished quick match, and the same byte is written to
        // record 1 of the SFB store.
        assertEquals("a quick match unlocks the wider draw", 1, Phone.bytes("settings")[4]);
        assertEquals(1, Phone.record("SFB", 1)[4]);
    }

    @Test
    public void goalTargetWonByTheAwaySideScoringLeft() {
        toPitch();
        // Index 4 is a goal target, and goalsToWin set to 1 makes the first away goal end the
        // match.
        Phone.setField("matchLimitIndex", 4);
        Phone.setField("goalsToWin", 1);
        ballOverLine(false, 1);
        assertEquals("a ball over the left goal line counts for away", 1, goals()[1]);
        assertEquals(0, goals()[0]);
        Phone.frames(2);
        assertEquals(Phone.intField("awayWinCode"), Phone.intField("matchOutcome"));
        // A resultTimer above 3 shows that frames have run on the result screen, so a second count
        // of the same goal would show in the next check.
        assertTrue("the result screen counts", Phone.until(() -> Phone.intField("resultTimer") > 3, 10));
        assertEquals("the winning goal counts once", 1, goals()[1]);
    }

    @Test
    public void clockShowsMinutesAndSecondsAndRunsInRealTime() {
        toPitch();
        timed();
        kickOff();
        // 125000 ms is 2 min 5 s. Two frames later the display may already read 4 seconds, so both
        // values are accepted.
        Phone.setField("timeLeftMillis", 125000L);
        Phone.frames(2);
        assertEquals(2, Phone.intField("shownMinutes"));
        assertTrue(Phone.intField("shownSeconds") == 5 || Phone.intField("shownSeconds") == 4);
        // Thirteen more frames must take about a second of real time: below 124500 means at least
        // 500 ms went by, and above 121000 means less than 4 s.
        Phone.frames(13);
        long left = ((Number) Phone.field("timeLeftMillis")).longValue();
        assertTrue("about a second has gone: " + left, left < 124500 && left > 121000);
    }

    @Test
    public void playerBelowThePitchIsPutOnTheSideLineAtTheBottomRow() {
        toPitch();
        // The unit in slot 4 is moved below the bottom row (y 45000 > 40448) and left of the pitch
        // while freezeTicks is 5. One frame must then clamp both coordinates.
        Phone.setField("freezeTicks", 5);
        int u = Phone.ints("indexA")[4];
        posX()[u] = 500;
        posY()[u] = 45000;
        Phone.frames(1);
        assertEquals(40448, posY()[u]);
        // At the bottom row the left side line has slanted out to 9216 - 8448 = 768, by the slope
        // used in the loose-ball test.
        assertEquals("the left edge at the bottom row", 768, posX()[u]);
    }

    @Test
    public void looseBallStaysOnThePitchOrGoesInTheGoalMouth() {
        toPitch();
        kickOff();
        // Each key is held for three frames and released for three, so the 120 frames run through
        // the eight keys two and a half times.
        int[] keys = {Phone.DOWN, Phone.STAR, Phone.UP, Phone.FIRE, '0', Phone.LEFT, Phone.STAR, Phone.RIGHT};
        for (int f = 0; f < 120; f++) {
            if (f % 6 == 0) {
                Phone.down(keys[f / 6 % keys.length]);
            } else if (f % 6 == 3) {
                Phone.up(keys[f / 6 % keys.length]);
            }
            Phone.frames(1);
            int x = posX()[0];
            int y = posY()[0];
            if ((Phone.ints("aiMode")[0] & 1) != 0) {
                continue; // carried: it sits at the carrier's feet
            }
            assertTrue("y " + y, y >= 8448 && y <= 40448);
            // Outside the goal mouth, x must stay between two side lines that slant outward from
            // top to bottom. At y 8448 the slope is 0, so x runs 9216..104448; at y 40448 the
            // slope is 8448, so x runs 768..112896.
            boolean mouth = y > 17664 && y < 25344;
            int slope = 8448 * (y - 8448) / 32000;
            assertTrue("x " + x + " y " + y, mouth || x >= 9216 - slope && x <= 104448 + slope);
        }
    }
}
