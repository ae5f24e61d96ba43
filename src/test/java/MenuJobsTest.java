/*
 * Walks the menu screens through the running MIDlet by key presses, checking screenCode, named
 * fields, screen pixels and record 1 of the SFB store. The screens are told apart by screenCode:
 * 500 is the title, 501 and 502 are the custom match, 503 to 510 are the season flow ending at the
 * hub, 520 is settings, 521 help, 522 about and 560 a yes/no confirm. toTitle answers the sound
 * prompt and splash, newSeason picks title row 2, and seasonSetup fills 505 to 509 to reach the
 * hub. restart boots again on the same store, so tests can check what survives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The menu screens (title, custom match, settings, help, about, season, training, save), with the
 * keys a user presses.
 */
public class MenuJobsTest {
    /**
     * Fire serves as the select key throughout these tests.
     */
    private static final int SELECT = Phone.FIRE;

    @Before
    public void start() {
        Phone.start();
    }

    @After
    public void stop() {
        Phone.stop();
        // Any error logged during the test or at shutdown fails it here.
        assertEquals("log errors", "[]", Phone.errors.toString());
    }

    private static void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            Phone.press(key);
        }
    }

    private static int screen() {
        return Phone.intField("screenCode");
    }

    /** Lit pixels of the page text band (y 40..100). */
    private static int lit(int[] rgb) {
        int n = 0;
        // The screen array is read as 128 pixels per row, so rows 40..99 are indices 5120..12799,
        // and any non-zero pixel counts as lit.
        for (int i = 40 * 128; i < 100 * 128; i++) {
            n += rgb[i] != 0 ? 1 : 0;
        }
        return n;
    }

    private static byte[] saved() {
        // Record 1 uses the same byte indices as the settings array. For example, 0 is difficulty,
        // 1 is sound, 5 is the team-created flag, and the name starts at 10.
        return Phone.record("SFB", 1);
    }

    /** Boot, sound off (or on) at the prompt, any key on the splash: the title menu. */
    private static void toTitle(boolean sound) {
        assertTrue("sound prompt", Phone.until(() -> Phone.intField("gameState") == 2, 40));
        // Left soft answers yes to sound and right soft answers no. The fire after it leaves the
        // splash for the title, gameState 3.
        Phone.press(sound ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.intField("gameState"));
        assertEquals(500, screen());
    }

    /** The MIDlet started again on the same record store (Phone.start() empties it). */
    private static void restart() {
        Phone.restart();
        assertTrue("booted again", Phone.until(() -> Phone.intField("gameState") == 2, 40));
    }

    /** Title row 2 on a fresh save, then the season setup. */
    private static void newSeason() {
        toTitle(false);
        // Two DOWNs from row 0 reach row 2, the season entry.
        press(Phone.DOWN, 2);
        Phone.press(SELECT);
        seasonSetup();
    }

    /** From 505: difficulty row 1, name "B", club 0, name "A", training kept: the hub. */
    private static void seasonSetup() {
        assertEquals(505, screen());
        // Difficulty row 1 is picked. Each '2' is one multi-tap, so two taps give B, and left soft
        // accepts the name. On 507 the club stays 0, and one '2' gives the second name A. 509 is
        // training, left unchanged, and 510 is the hub.
        Phone.press(Phone.DOWN);
        Phone.press(SELECT);
        Phone.press('2');
        Phone.press('2');
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(507, screen());
        Phone.press(Phone.LEFT_SOFT);
        Phone.press('2');
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(509, screen());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(510, screen());
        // The tests read hub fields such as awayTeamIndex only after this frame.
        Phone.frames(1);
    }

    @Test
    public void titleHighlightWrapsAndSelectRunsTheHighlightedRow() {
        toTitle(true);
        Phone.frames(1);
        // Rows are 13 pixels apart starting at y 25, so y 33 lies in row 0 and y 111 (25 + 78 + 8)
        // in row 6.
        assertEquals("highlight bar on row 0", 0x028BFF, Phone.pixel(10, 25 + 8));
        // UP from row 0 wraps to the last row, 6.
        Phone.press(Phone.UP);
        assertEquals(6, Phone.intField("menuRow"));
        Phone.frames(1);
        assertEquals("highlight bar on row 6", 0x028BFF, Phone.pixel(10, 25 + 13 * 6 + 8));
        assertEquals("row 0 no longer highlighted", 0, Phone.pixel(10, 25 + 8));
        Phone.press(SELECT);
        assertEquals(560, screen());
        // Row 6 opens confirm 560 with text 52. Right soft answers no and also starts the title
        // tune, sound id 0, again.
        assertEquals(52, Phone.intField("confirmTextId"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no: back on the title", 500, screen());
        assertEquals("title tune again", 0, Phone.field("SpriteSheet", "currentSoundId"));
    }

    @Test
    public void customMatchKeepsChosenTeamsThrough502IntoLoading() {
        toTitle(false);
        // On 501 the first row picks the team group and the second the entry. Two RIGHTs give 3,
        // because stepping skips entry 0.
        Phone.press(Phone.DOWN);
        Phone.press(SELECT);
        assertEquals(501, screen());
        Phone.press(Phone.DOWN);
        press(Phone.RIGHT, 2);
        assertEquals("entry 0 skipped: 1, 2, 3", 3, Phone.intField("homeTeamIndex"));
        Phone.press(Phone.UP);
        // RIGHT on the group row moves to group 1, whose first entry has index 21. LEFT from entry
        // 1 of group 0 then wraps to 20, as entry 0 is skipped.
        Phone.press(Phone.RIGHT);
        assertEquals("group 1, entry 1", 21, Phone.intField("homeTeamIndex"));
        Phone.press(SELECT);
        assertEquals("away team", 1, Phone.intField("cursorPhase"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        assertEquals("entry 1 wraps to 20", 20, Phone.intField("awayTeamIndex"));
        Phone.press(SELECT);
        assertEquals(502, screen());
        assertEquals("home team kept", 21, Phone.intField("homeTeamIndex"));
        assertEquals(0, Phone.intField("menuRow"));
        // Each of the three rows keeps its own value: the third row's five RIGHTs leave 5 in
        // cursorX, while menuRow stays the row index 2.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        press(Phone.RIGHT, 5);
        assertEquals("third row value", 5, Phone.intField("cursorX"));
        assertEquals("row index apart from it", 2, Phone.intField("menuRow"));
        Phone.press(SELECT);
        assertEquals("loading", 4, Phone.intField("gameState"));
        assertEquals(1, Phone.intField("matchType"));
        assertEquals(21, Phone.intField("homeTeamIndex"));
        assertEquals(20, Phone.intField("awayTeamIndex"));
        assertEquals("match type 1", 1, Phone.intField("matchLimitIndex"));
        // Limit index 1 is the 5-minute timed limit, 300000 ms, boxed as a Long.
        assertEquals(300000L, Phone.field("timeLeftMillis"));
        assertEquals("pitch unitTypes[5]", 2, Phone.intField("pitchPalette"));
        // Starting the match writes the save. The LEFT on the second row of 502 wrapped difficulty
        // from 0 to 2, and that value lands in save byte 0.
        byte[] save = saved();
        assertEquals(1, save[3]);
        assertEquals(1, save[2]);
        assertEquals("difficulty 0 wraps to 2", 2, save[0]);
    }

    @Test
    public void settingsChangeSoundAndDifficultyAndSurviveRestart() {
        toTitle(false);
        // Row 3 is settings. RIGHT on row 0 turns sound on at once. Four RIGHTs on row 1 step
        // difficulty over its three values from 0 and end on 1.
        press(Phone.DOWN, 3);
        Phone.press(SELECT);
        assertEquals(520, screen());
        Phone.press(Phone.RIGHT);
        assertEquals("sound on", 1, Phone.bytes("settings")[1]);
        Phone.press(Phone.DOWN);
        press(Phone.RIGHT, 4);
        Phone.press(SELECT);
        assertEquals("fire does nothing here", 520, screen());
        // Left soft returns to the title and writes the save. restart then shows that both bytes
        // are read back at boot.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(500, screen());
        assertEquals(1, saved()[0]);
        assertEquals(1, saved()[1]);
        restart();
        assertEquals("difficulty loaded at boot", 1, Phone.bytes("settings")[0]);
        assertEquals(1, Phone.bytes("settings")[1]);
    }

    @Test
    public void helpPagesForwardThenBackToTitle() {
        toTitle(false);
        // Row 4 is help. Three left softs page forward to the last of four pages, and a fourth
        // returns to the title.
        press(Phone.DOWN, 4);
        Phone.press(SELECT);
        assertEquals(521, screen());
        press(Phone.LEFT_SOFT, 3);
        assertEquals("last of 4 pages", 3, Phone.intField("menuRow"));
        assertEquals(521, screen());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(500, screen());
    }

    @Test
    public void aboutShowsVersionAndRightSoftLeaves() {
        toTitle(false);
        // Two UPs from row 0 wrap past row 6 to row 5, the about screen.
        press(Phone.UP, 2);
        Phone.press(SELECT);
        assertEquals(522, screen());
        assertEquals("1.0", Phone.field("GloftSTFO", "appVersion"));
        // Lit pixels of page 0 are counted before left soft turns to page 1, then compared with
        // page 1's count.
        int page0 = lit(Phone.screen());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.intField("menuRow"));
        assertTrue("page 0 carries \" 1.0\" after its text", page0 > lit(Phone.screen()));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(500, screen());
    }

    @Test
    public void newSeasonStoresDifficultyNamesAndClub() {
        toTitle(false);
        press(Phone.DOWN, 2);
        Phone.press(SELECT);
        assertEquals(505, screen());
        // Difficulty row 2 is stored at settings index 6. Left soft on an empty name keeps the
        // screen on 506.
        press(Phone.DOWN, 2);
        Phone.press(SELECT);
        assertEquals(506, screen());
        assertEquals(2, Phone.bytes("settings")[6]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("an empty name is not accepted", 506, screen());
        // One tap on '3' gives D. On 507, three RIGHTs and one LEFT leave club 2, saved at index
        // 32. One '8' gives T for the second name, whose first letter is saved at index 17.
        Phone.press('3');
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(507, screen());
        press(Phone.RIGHT, 3);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(508, screen());
        Phone.press('8');
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(509, screen());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(510, screen());
        byte[] save = saved();
        assertEquals("team created", 1, save[5]);
        assertEquals(2, save[6]);
        assertEquals('D', save[10]);
        // Byte 11 after the one-letter name holds 0.
        assertEquals(0, save[11]);
        assertEquals("club", 2, save[32]);
        assertEquals('T', save[17]);
        assertEquals("D", Phone.field("userTeamName"));
        assertEquals("T", Phone.field("statusText"));
        // The round 0 opponent, at index 25, is drawn from teams 17..20.
        assertTrue("opponents drawn", save[25] >= 17 && save[25] <= 20);
    }

    @Test
    public void nameOfSixLettersByMultiTap() {
        toTitle(false);
        press(Phone.DOWN, 2);
        Phone.press(SELECT);
        Phone.press(SELECT);
        assertEquals(506, screen());
        // Five taps on 9 end on W. After two taps on 2 give B, the 15-frame wait lets the tap
        // lapse, so the next '2' starts a new letter, A, instead of going on to C. Different keys
        // start a new letter at once, and three taps on 5 give L. The '6' is dropped because the
        // name is full at six letters.
        press('9', 5);
        press('2', 2);
        Phone.frames(15);
        Phone.press('2');
        Phone.press('3');
        Phone.press('4');
        press('5', 3);
        Phone.press('6');
        assertEquals("WBADGL", new String((char[]) Phone.field("charBuffer")));
        int shown = 0;
        for (int i = 0; i < 12; i++) {
            Phone.frames(1);
            // Pixel (85, 67) differs from the background colour only while the cursor is drawn.
            // Over 12 frames it must appear more than twice and fewer than ten times, which shows
            // blinking rather than always on or off.
            shown += Phone.pixel(85, 67) != 0x51413D ? 1 : 0;
        }
        assertTrue("cursor under slot 5 blinks: " + shown, shown > 2 && shown < 10);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(507, screen());
        // The six letters are stored as ASCII bytes at settings 10..15.
        assertEquals("WBADGL", new String(Phone.bytes("settings"), 10, 6));
    }

    @Test
    public void continueSeasonAfterRestart() {
        newSeason();
        byte[] season = saved();
        restart();
        // Right soft answers the sound prompt and fire leaves the splash. With a season saved,
        // title row 2 opens 503, and select continues to the hub.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        assertEquals("name loaded at boot", "B", Phone.field("userTeamName"));
        press(Phone.DOWN, 2);
        Phone.press(SELECT);
        assertEquals(503, screen());
        Phone.press(SELECT);
        assertEquals(510, screen());
        Phone.frames(1);
        // The hub's opponent must match the round 0 opponent saved before the restart.
        assertEquals("round 0 opponent", season[25], Phone.intField("awayTeamIndex"));
    }

    @Test
    public void newSeasonOverAnOldOneTrainsTheOwnTeam() {
        newSeason();
        // From the hub, row 1 opens training, and RIGHT switches the shown team to 1. The soft
        // keys then lead back to the title.
        Phone.press(Phone.DOWN);
        Phone.press(SELECT);
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.intField("currentTeam"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        press(Phone.DOWN, 2);
        Phone.press(SELECT);
        // On 503, row 1 is a new season. With a season saved it warns on 504, and left soft wipes
        // it, setting team-created byte 5 back to 0.
        Phone.press(Phone.DOWN);
        Phone.press(SELECT);
        assertEquals("new season warning", 504, screen());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("old season wiped", 0, saved()[5]);
        seasonSetup();
        // After the new setup, training shows team 0 again.
        assertEquals(0, Phone.intField("currentTeam"));
    }

    @Test
    public void trainingSpendsPointsAndConfirmSaves() {
        newSeason();
        Phone.press(Phone.DOWN);
        Phone.press(SELECT);
        assertEquals(509, screen());
        assertEquals("four blocks once the team exists", 0, Phone.intField("menuRow"));
        // RIGHT and LEFT on row 0 change the team shown. DOWN moves to row 1, stat 0 of the block.
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.intField("currentTeam"));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.DOWN);
        Phone.frames(1);
        // Copies rows 103..111, the description band, and expects them to differ three frames
        // later.
        int[] band = Arrays.copyOfRange(Phone.screen(), 103 * 128, 112 * 128);
        Phone.frames(3);
        assertTrue("description scrolls", !Arrays.equals(band, Arrays.copyOfRange(Phone.screen(), 103 * 128, 112 * 128)));
        // Two RIGHTs raise stat 0 of block 0 from 50 to 52 and spend two of the 10 points kept at
        // block index 9.
        press(Phone.RIGHT, 2);
        byte[] block = ((byte[][]) Phone.field("teamStats"))[0];
        assertEquals(52, block[0]);
        assertEquals("points left", 8, block[9]);
        // Left soft asks confirm 48, and yes saves the block from save index 37, so stat 0 lands
        // at 37 and the points at 46.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(560, screen());
        assertEquals(48, Phone.intField("confirmTextId"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(510, screen());
        assertEquals(52, saved()[37]);
        assertEquals(8, saved()[46]);
    }

    @Test
    public void trainingStatsStayBetweenSavedMinimumAnd100() {
        newSeason();
        Phone.press(Phone.DOWN);
        Phone.press(SELECT);
        Phone.press(Phone.DOWN);
        byte[] block = ((byte[][]) Phone.field("teamStats"))[0];
        // LEFT never takes a stat below its saved value of 50 and refunds nothing there. After
        // RIGHT and two LEFTs it is back at 50 with the point returned.
        press(Phone.LEFT, 2);
        assertEquals("not below the saved 50", 50, block[0]);
        assertEquals(10, block[9]);
        Phone.press(Phone.RIGHT);
        press(Phone.LEFT, 2);
        assertEquals(50, block[0]);
        // With stat 0 set to 99 directly, three RIGHTs stop at 100 and spend only one point, 10 to
        // 9.
        block[0] = 99;
        press(Phone.RIGHT, 3);
        assertEquals("not above 100", 100, block[0]);
        assertEquals(9, block[9]);
        // Row 5 is the auto row. Fire spends every remaining point, and each checked stat must
        // stay within 50..100.
        press(Phone.DOWN, 4);
        assertEquals(5, Phone.intField("menuRow"));
        Phone.press(Phone.FIRE);
        assertEquals("auto spends all points", 0, block[9]);
        for (int s : new int[] {0, 2, 3, 4}) {
            assertTrue(block[s] >= 50 && block[s] <= 100);
        }
    }

    @Test
    public void hubStartsTheRoundMatch() {
        newSeason();
        // Settings index 25 is the round 0 opponent. Select on the hub starts match type 4 with
        // the own team, index 0, at home.
        byte opponent = Phone.bytes("settings")[25];
        assertEquals(opponent, Phone.intField("awayTeamIndex"));
        Phone.press(SELECT);
        assertEquals(4, Phone.intField("gameState"));
        assertEquals(4, Phone.intField("matchType"));
        assertEquals("own team", 0, Phone.intField("homeTeamIndex"));
        assertEquals(opponent, Phone.intField("awayTeamIndex"));
        assertEquals("round 0: 3 minutes", 0, Phone.intField("matchLimitIndex"));
        assertEquals(180000L, Phone.field("timeLeftMillis"));
    }

    @Test
    public void statusScreenEndsTheSeason() {
        newSeason();
        // Right soft and left soft leave the hub for the title. Settings byte 9 is then set to 10
        // before the season is continued.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(500, screen());
        Phone.bytes("settings")[9] = 10;
        press(Phone.DOWN, 2);
        Phone.press(SELECT);
        Phone.press(SELECT);
        // Continuing now opens gameState 10 instead of the hub, a status screen with two pages
        // stepped by confirmState. Leaving it clears byte 9 and sets byte 24 to 2.
        assertEquals(10, Phone.intField("gameState"));
        assertEquals(0, Phone.intField("confirmState"));
        Phone.press(SELECT);
        assertEquals("second page", 1, Phone.intField("confirmState"));
        Phone.press(SELECT);
        assertEquals(3, Phone.intField("gameState"));
        assertEquals(510, screen());
        byte[] save = saved();
        assertEquals(0, save[9]);
        assertEquals("next season", 2, save[24]);
    }

    @Test
    public void quitToTitleFromCustomMatch() {
        toTitle(true);
        // Right soft on 501 asks to quit with text 51, and no returns to 501. A second right soft
        // followed by yes reaches the title and its tune.
        Phone.press(Phone.DOWN);
        Phone.press(SELECT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(560, screen());
        assertEquals(51, Phone.intField("confirmTextId"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("no: back to 501", 501, screen());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(500, screen());
        assertEquals("title tune", 0, Phone.field("SpriteSheet", "currentSoundId"));
    }
}
