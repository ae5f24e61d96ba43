import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Season matches: the hub's match, the result's season branch (progress in
 * settings[9], training points, save) and the status screen, through the real MIDlet and keys.
 * A match is ended as MatchJobsTest does: goals and the clock set, the program's own checkWinner.
 */
public class SeasonTest {
    @Before
    public void start() {
        Phone.start();
    }

    @After
    public void stop() {
        Phone.stop();
        assertEquals("log errors", "[]", Phone.errors.toString());
    }

    private static byte[] settings() {
        return Phone.bytes("settings");
    }

    /** Training points of block b (unsigned big-endian short at 37 + 10b + 8). */
    private static int points(byte[] s, int b) {
        return (s[45 + 10 * b] & 255) << 8 | s[46 + 10 * b] & 255;
    }

    /** Speed in 8.8 of a field player whose stored speed is v (loadTeam, applyTeamColors). */
    private static int speed(int v) {
        return 0x300 + (v << 8) / 25;
    }

    /** Boot, sound off, title row 2: a new season on difficulty 1, names "A", club 0, the hub. */
    private static void toHub() {
        assertTrue(Phone.until(() -> Phone.intField("gameState") == 2, 40));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press('2');
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.press('2');
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(510, Phone.intField("screenCode"));
        Phone.frames(1);
    }

    /** Hub row 0: the round's match loads; fire on the prompt starts it. */
    private static void load() {
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.intField("gameState"));
        assertEquals(4, Phone.intField("matchType"));
        assertTrue(Phone.until(() -> Phone.intField("loadStepIndex") == 7, 20));
    }

    /**
     * Kick-off prompt taken, then the match ends at once: won or lost by the home side (a timed
     * match at 1-0 or 0-1 when the clock runs out, a goal target reached by that side). With fast
     * set, the result's 30 frames are skipped (resultTimer at 29).
     */
    private static void play(boolean win, boolean fast) {
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.intField("gameState"));
        short[] goals = (short[]) Phone.field("goalCounts");
        int n = Phone.intField("matchLimitIndex") <= 3 ? 1 : Phone.intField("goalsToWin");
        goals[win ? 0 : 1] = (short) n;
        Phone.setField("timeLeftMillis", 0L);
        if (fast) {
            assertTrue(Phone.until(() -> Phone.boolField("resultShown"), 5));
            Phone.setField("resultTimer", 29);
        }
        assertTrue("the result ends the match", Phone.until(() -> Phone.intField("gameState") != 5, 40));
        assertEquals(win, Phone.intField("matchOutcome") == Phone.intField("homeWinCode"));
    }

    /** A lost match at progress p on difficulty d: the new progress (the status screen shows). */
    private static int lose(int p, int d) {
        settings()[9] = (byte) p;
        settings()[6] = (byte) d;
        Phone.frames(1);
        load();
        play(false, true);
        assertEquals(10, Phone.intField("gameState"));
        return settings()[9];
    }

    /** The status screen's two pages, then the hub. */
    private static void statusToHub() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.intField("gameState"));
        assertEquals(510, Phone.intField("screenCode"));
    }

    /** The MIDlet started again on the same record store (Phone.start() empties it). */
    private static void restart() {
        Phone.restart();
        assertTrue(Phone.until(() -> Phone.intField("gameState") == 2, 40));
    }

    @Test
    public void seasonMatchWonReturnsToTheHubAndItsProgressIsSavedOverARestart() throws Exception {
        toHub();
        byte[] s = settings();
        s[37] = 75;
        s[69] = 80;
        load();
        assertEquals("own team", 0, Phone.intField("homeTeamIndex"));
        assertEquals("round 0 opponent", s[25], Phone.intField("awayTeamIndex"));
        int[] units = Phone.ints("indexA");
        assertEquals("trained speed", speed(75), Phone.ints("carSpeed2")[units[0]]);
        assertEquals("trained keeper", 80, Phone.ints("accuracy")[units[3]]);
        assertEquals("opponent from Team.bin", speed(50), Phone.ints("carSpeed2")[units[4]]);
        play(true, false);
        assertEquals(3, Phone.intField("gameState"));
        assertEquals(510, Phone.intField("screenCode"));
        assertEquals("next round", 1, s[9]);
        assertEquals("own block +15", 25, points(s, 0));
        assertEquals("others +10", 10, points(s, 3));
        byte[] saved = Phone.record("SFB", 1);
        restart();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("continue", 503, Phone.intField("screenCode"));
        Phone.press(Phone.FIRE);
        assertEquals(510, Phone.intField("screenCode"));
        Phone.frames(1);
        assertEquals(1, settings()[9]);
        assertEquals(25, points(settings(), 0));
        assertEquals("round 1 opponent", saved[26], Phone.intField("awayTeamIndex"));
    }

    @Test
    public void lossInStageAEndsTheSeasonAndTheStatusScreenStartsTheNext() {
        toHub();
        load();
        play(false, true);
        assertEquals("status screen", 10, Phone.intField("gameState"));
        assertEquals(0, Phone.intField("confirmState"));
        assertEquals("season over", 10, settings()[9]);
        assertEquals("no points before round 3", 10, points(settings(), 0));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.intField("confirmState"));
        Phone.press(Phone.FIRE);
        assertEquals(510, Phone.intField("screenCode"));
        byte[] saved = Phone.record("SFB", 1);
        assertEquals(0, saved[9]);
        assertEquals("season 2", 2, saved[24]);
        assertTrue("stage A opponents", saved[25] >= 17 && saved[25] <= 20 && saved[29] >= 1 && saved[29] <= 4);
    }

    @Test
    public void stageAWonOnItsLastRoundLeadsToStageBAsTheClub() {
        toHub();
        byte[] s = settings();
        s[9] = 4;
        s[32] = 3;
        s[37] = 75;
        Phone.frames(1);
        load();
        play(true, true);
        assertEquals("stage end", 10, Phone.intField("gameState"));
        assertEquals(5, s[9]);
        assertEquals("stage B: only the own block gains", 25, points(s, 0));
        assertEquals(0, points(s, 1));
        statusToHub();
        for (int i = 0; i < 5; i++) {
            assertTrue("stage B opponent", s[25 + i] >= 21 + 2 * (4 - i) && s[25 + i] <= 22 + 2 * (4 - i));
            assertNotEquals("not the club", 24, s[25 + i]);
        }
        s[9] = 8;
        Phone.frames(1);
        load();
        assertEquals("the club's chunk", 24, Phone.intField("homeTeamIndex"));
        assertEquals("round 3 opponent", s[28], Phone.intField("awayTeamIndex"));
        int[] units = Phone.ints("indexA");
        assertEquals("the trained player joins the club", speed(75), Phone.ints("carSpeed2")[units[0]]);
        assertEquals("the club's own player", speed(50), Phone.ints("carSpeed2")[units[1]]);
        play(false, true);
        assertEquals("a loss in stage B ends the season", 10, s[9]);
        assertEquals("round 3 still gains", 40, points(s, 0));
        assertEquals(10, Phone.record("SFB", 1)[9]);
    }

    @Test
    public void lossInStageAReachesStageBOnlyLateEnoughForTheDifficulty() {
        toHub();
        assertEquals("easy: round 3 is enough", 5, lose(3, 0));
        assertEquals("points for round 3", 25, points(settings(), 0));
        statusToHub();
        assertEquals("medium: round 3 is not", 10, lose(3, 1));
        assertEquals(40, points(settings(), 0));
        statusToHub();
        assertEquals("medium: round 4 is", 5, lose(4, 1));
        statusToHub();
        assertEquals("hard: round 4 is not", 10, lose(4, 2));
    }
}
