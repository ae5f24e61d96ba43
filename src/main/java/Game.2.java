/*
 * Runs the game as a state machine on a 128x128 canvas, one step per call. updateLoading switches
 * on gameState: it loads resources one step per call, shows the sound prompt and the splash,
 * passes menus to dispatchState, loads a match in numbered steps and then runs updateGame every
 * frame. Menu screens are told apart by countdown; changeScreen keeps the previous screen in
 * bestLap so back and confirm actions can return to it, and resets cursorX, the selected row. All
 * state is static and shared, and persisted options live in the settings bytes written by
 * persistSave.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable {
    public static final int[] costLevels = {20, 30, 40};
    public static final int[] chanceSteps = {30, 60, 100};
    public static final int[] boostCounts = {3, 2, 1};
    public static final int[] limits;
    public static final int[] dribbleLimits;
    public static final int[] goalRadii;
    public static GloftSTFO midlet;
    /**
     * Top-level state read by updateLoading: 0 boot loading, 2 sound prompt, 200 splash, 3 menus,
     * 4 match loading, 5 match running, 10 status screen.
     */
    public static int gameState;
    public static Graphics graphics;
    public static DirectGraphics directGraphics;
    public static boolean isReady;
    public static long timeStamp;
    public static int cameraX;
    public static int cameraY2;
    public static Random random;
    public static SpriteSheet[] sprites;
    public static int cameraX2;
    public static int bgFrame;
    public static int cameraY3;
    static String[] texts;
    /**
     * Difficulty used for the match, copied in loading step 4 from settings[6] when animStep is 4,
     * else from settings[0].
     */
    static int difficulty;
    /**
     * True while a match is in progress behind the menu; it changes how the menu, info and confirm
     * screens draw and what confirming does.
     */
    static boolean finished;
    /**
     * Id of the menu screen currently shown, such as 500 main menu, 510, 522 or 560 confirm, set
     * through changeScreen.
     */
    static int countdown;
    /**
     * Id of the screen that was shown before the current one, saved by changeScreen and used to
     * return from info and confirm screens.
     */
    static int bestLap;
    /**
     * Selected row on the current screen; changeScreen resets it to 0.
     */
    static int cursorX;
    public static int cursorY;
    public static int cursorPhase;
    public static int typeIndex;
    /**
     * Set when a stat on the team screen changes without being saved, so confirming goes through
     * the confirm prompt first.
     */
    static boolean crashed;
    /**
     * When true the next main menu frame repaints the whole field instead of only the bottom
     * strip.
     */
    static boolean updates;
    /**
     * Text index of the confirm prompt, which also selects the action: 48 commits the training, 51
     * leaves to the main menu, any other value saves and clears isReady.
     */
    static int hits;
    static Image background;
    static int viewX;
    static int viewY;
    static int shakeX;
    static int shakeY;
    /**
     * Unit ids of the eight players, 6 to 13, filled in loading step 6; positions 0..7 in this
     * array are what drawOrder and targetIndex refer to.
     */
    static int[] indexA;
    static int[] baseSlots;
    static int[] indexB;
    static int frameDelay;
    static Image backImage;
    /**
     * Step counter inside the loading states 0 and 4; each call does one step and then advances
     * it.
     */
    static int activeUnit;
    /**
     * Colour index for the noise effect, a random walk kept between 0 and 14.
     */
    static int boostLevel;
    static int selectedPlayer;
    static int stateTimer;
    static int menuTimer;
    static int scrollOffset;
    static int animStep;
    static long elapsedTicks;
    public static int[] drawOrder;
    public static int[] scores;
    public static int fieldLeft;
    public static int fieldTop;
    public static int cursorOffset;
    public static int fieldRight;
    public static int fieldBottom;
    public static int playMode;
    public static int half;
    static int homeTeamCode;
    static int awayTeamCode;
    public static int bannerOffset;
    public static int animFrame;
    public static int goalCooldown;
    public static int ballOwner;
    public static int cameraMode;
    static boolean isReplay;
    public static boolean isRestored;
    public static int restoredState;
    public static String statusText;
    /**
     * Persisted option bytes: [0] difficulty 0..2, [1] sound 0 or 1, [5] zero until the team has
     * been set up, and from 37 onward one minimum stat value per team and stat at 37 + team * 10 +
     * stat.
     */
    static byte[] settings;
    public static int currentTeam;
    /**
     * Per-team stat bytes edited on the team screen; the bytes at offset 8 hold the unspent
     * training points as an unsigned short.
     */
    public static byte[][] teamStats;
    public static final int[][] formationTable2;
    public static final int[][] spriteFrames;
    public static int[] actionCodes;
    public static int[] unitRanks;
    public static boolean[] hasPossession;
    public static int[] unitStates;
    public static boolean ballFree;
    static boolean pendingEffect;
    static int[] targetIndex;
    public static boolean paused;

    /**
     * Delegates straight to updateTeamSelect.
     */
    private static void updateSelectScreen() {
        updateTeamSelect();
    }

    /**
     * Clears the full screen with colour 0 and, if titleString is a valid text index, draws that
     * text as a heading at (5, 8); pass -1 to get only the cleared screen.
     */
    public static void drawTitleScreen(int titleString) {
        graphics.setClip(0, 0, 128, 128);
        fillBorderedRect(0, -1, 0, 0, 128, 128);

        if (titleString >= 0) {
            SpriteSheet.drawWrappedText(texts[titleString], 5, 8, 0);
        }
    }

    /**
     * Draws count menu entries from texts[constant] downward, one every itemHeight pixels,
     * highlights the row at cursorX and moves cursorX on the two key codes.
     */
    private static void drawMenuItems(int constant, int x, int y, int itemHeight, int count) {
        for (int i = 0; i < count; ++i) {
            String text = texts[constant + i];
            int color = 0;
            if (i == cursorX) {
                color = 1;
                int xOffset = 0;
                // On screen 505 of the menu state the items use text style 16, and the highlight
                // width is adjusted to match.
                if (gameState == 3 && countdown == 505) {
                    xOffset = 16;
                }
                // The selected text is drawn here only to get the length that sizes the highlight
                // bar; it is drawn again after the loop body's bar so the text shows on top.
                int lenght = SpriteSheet.drawWrappedText(text, x, y, color + xOffset);
                int lineEnd = x + 5 + lenght;
                if (xOffset == 16) {
                    // Example: x 15 and a length of 40 give 60, then 60 + 3 - 20 = 43.
                    lineEnd = lineEnd + 3 - lenght / 2;
                }
                if (gameState == 3 && countdown == 510) {
                    lineEnd -= 2;
                }
                fillBorderedRect(166911, -1, 1, y - 3, lineEnd, 13);
                sprites[2].drawAll(graphics, 25, 3, y, 0, 0, 0, 0);
            }
            if (gameState == 3 && countdown == 505) {
                SpriteSheet.drawWrappedText(text, x, y, 16 + color);
            }
            else {
                SpriteSheet.drawWrappedText(text, x, y, 0 + color);
            }
            y += itemHeight;
        }
        if (isKeyPressed(1025)) {
            // Wraps backward: with count 5 and cursorX 0, -1 % 5 is -1, plus 5 is 4, and 4 % 5 is
            // 4, the last row.
            cursorX = ((--cursorX % count) + count) % count;
        }
        else if (isKeyPressed(65538)) {
            cursorX = ++cursorX % count;
        }
    }

    /**
     * Called once per frame; the code run is picked by gameState, and the loading states do one
     * activeUnit step per call so the screen can update between loads.
     */
    private static void updateLoading() {
        switch (gameState) {
            case 0: {
                try {
                    switch (activeUnit) {
                        case 0: {
                            // Step 0 shows the logo, then calls persistSave(false) and
                            // loadStrings, which fills texts for every later screen.
                            backImage = Image.createImage("/logo.png");
                            fillBorderedRect(0, -1, 0, 0, 128, 128);
                            graphics.drawImage(backImage, 64, 64, 3);
                            persistSave(false);
                            loadStrings();
                            break;
                        }
                        case 1: {
                            sprites = new SpriteSheet[11];
                            sprites[3] = new SpriteSheet(loadTeam(openResource("/font.bin"), 0));
                            break;
                        }
                        case 2: {
                            sprites[6] = new SpriteSheet(loadTeam(openResource("/font_01.bin"), 0));
                            break;
                        }
                        case 3: {
                            break;
                        }
                        case 4: {
                            sprites[2] = new SpriteSheet(loadTeam(openResource("/interface.bin"), 0));
                            sprites[2].renderFrames(0, 0, -1, true);
                            break;
                        }
                        default: {
                            // Steps 5 to 34 do no work and only keep the logo on screen for those
                            // frames; from 35 on, control passes to the sound prompt in state 2
                            // with the step counter reset for later loading.
                            if (activeUnit >= 35) {
                                gameState = 2;
                                activeUnit = 0;
                                return;
                            }
                            break;
                        }
                    }
                    ++activeUnit;
                    if (backImage != null) {
                        fillBorderedRect(0, -1, 0, 0, 128, 128);
                        graphics.drawImage(backImage, 64, 64, 3);
                    }
                }
                catch (Exception e) {
                    return;
                }
                return;
            }
            case 2: {
                backImage = null;
                fillBorderedRect(0, -1, 0, 0, 128, 128);
                SpriteSheet.drawWrappedText(texts[49], 64, 59, 16);
                SpriteSheet.drawSlotHints(13, 16);
                // The two keys choose sound off (settings[1] = 0) or on (1); both save, load the
                // splash image and go to state 200.
                if (isKeyPressed(1048576)) {
                    settings[1] = 0;
                    persistSave(true);
                    gameState = 200;
                    clearKeys();
                    try {
                        background = Image.createImage("/splash.png");
                    }
                    catch (Exception e) {
                    }
                    return;
                }
                if (isKeyPressed(2097152)) {
                    settings[1] = 1;
                    persistSave(true);
                    gameState = 200;
                    clearKeys();
                    SpriteSheet.playSound(0);
                    try {
                        background = Image.createImage("/splash.png");
                    }
                    catch (Exception e) {}
                    return;
                }
                break;
            }
            case 200: {
                graphics.setColor(10512702);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(background, 64, 59, 3);
                SpriteSheet.drawWrappedText(texts[160], 64, 118, 12304);
                // Blinks the prompt: it shows for 5 frames out of every 10 of timeStamp.
                if (timeStamp % 10L < 5L) {
                    SpriteSheet.drawWrappedText(texts[50], 64, 108, 80);
                }
                // cameraY2 is set outside this code; once it is non-zero the splash is dropped and
                // the menus begin.
                if (cameraY2 != 0) {
                    gameState = 3;
                    background = null;
                    System.gc();
                    clearKeys();
                    return;
                }
                break;
            }
            case 3: {
                dispatchState();
                return;
            }
            // Match loading, one step per call: title info, background, base unit, players, ball,
            // goal art, then unit and team setup, then a wait for a key.
            case 4: {
                difficulty = (animStep == 4) ? settings[6] : settings[0];
                switch (activeUnit) {
                    case 0: {
                        sprites[8] = new SpriteSheet(loadTeam(openResource("/glsbgirl.bin"), 0));
                        drawTitleScreen(-1);
                        SpriteSheet.drawWrappedText(texts[54], 64, 113, 12304);
                        sprites[8].drawAll(graphics, 0, 0, 108, 0, 0, 0, 0);
                        // The sheet is freed right after one draw, so only the drawn image stays
                        // on screen.
                        releaseSprite(8);
                        // Draws the match summary: the texts for half and difficulty are picked by
                        // offset, so half selects texts[5 + half] and difficulty selects texts[2 +
                        // difficulty].
                        int xposition = 0;
                        SpriteSheet.drawWrappedText(texts[65], 64, 10, 16);
                        SpriteSheet.drawWrappedText(texts[67], 34, 30, 12304);
                        if (half <= 3) {
                            SpriteSheet.drawWrappedText(texts[69], 92, 30, 12304);
                        } else {
                            SpriteSheet.drawWrappedText(texts[70], 92, 30, 12304);
                        }
                        SpriteSheet.drawWrappedText(texts[68], 34, 40, 12304);
                        SpriteSheet.drawWrappedText(texts[5 + half], 92, 40, 12304);
                        SpriteSheet.drawWrappedText(texts[28], 34, 50, 12304);
                        SpriteSheet.drawWrappedText(texts[2 + difficulty], 92, 50, 12304);
                        System.out.println("3");
                        break;
                    }
                    case 1: {
                        sprites[7] = new SpriteSheet(loadTeam(openResource("/bg_1.bin"), 0));
                        sprites[7].renderFrames(bgFrame, 0, -1, true);
                        break;
                    }
                    case 2: {
                        baseSlots = new int[1];
                        baseSlots[0] = 1;
                        initUnit(baseSlots[0], 4, 0);
                        break;
                    }
                    case 3: {
                        sprites[1] = new SpriteSheet(loadTeam(openResource("/player.bin"), 0));
                        break;
                    }
                    case 4: {
                        sprites[0] = new SpriteSheet(loadTeam(openResource("/ball.bin"), 0));
                        sprites[0].renderFrames(0, 0, -1, true);
                        break;
                    }
                    case 5: {
                        sprites[4] = new SpriteSheet(loadTeam(openResource("/victory.bin"), 0));
                        sprites[5] = new SpriteSheet(loadTeam(openResource("/goal.bin"), 0));
                        sprites[5].renderFrames(bgFrame, 0, -1, true);
                        break;
                    }
                    case 6: {
                        indexA = new int[8];
                        for (int i = 0; i < 8; ++i) {
                            indexA[i] = i + 6;
                            // Each player id is 6 + i, matching indexA.
                            initCar(indexA[i], 1, -1);
                        }
                        initGame();
                        loadTeams();
                        initBall();
                        sprites[1].renderFrames(homeTeamCode, 0, -1, false);
                        sprites[1].renderFrames(awayTeamCode, 0, 20, true);
                        elapsedTicks = 0L;
                        clearKeys();
                        break;
                    }
                    case 7: {
                        elapsedTicks += 1L;
                        fillBorderedRect(0, -1, 0, 109, 128, 9);
                        if (elapsedTicks % 6L < 3L) {
                            SpriteSheet.drawWrappedText(texts[61], 64, 113, 12304);
                        }
                        if (isKeyPressed(8208)) {
                            // The key ends loading, starts the match in state 5 and resets
                            // activeUnit for the next load.
                            gameState = 5;
                            activeUnit = 0;
                            clearKeys();
                            return;
                        }
                        // stay on this step until the key is pressed
                        --activeUnit;
                        break;
                    }
                }
                System.gc();
                // loading progress bar
                fillBorderedRect(255, -1, 9, 120, 110, 3);
                // Bar width is 110 * activeUnit / 6 before the increment: step 3 gives 55 pixels,
                // and the waiting step 7, which first drops back to 6, keeps it full at 110.
                fillBorderedRect(688115, -1, 9, 120, 110 * activeUnit / 6, 3);
                ++activeUnit;
                return;
            }
            case 5: {
                updateGame();
                return;
            }
            case 10: {
                drawTitleScreen(23);
                drawStatusScreen();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Advances one match frame and draws it; goalCooldown pauses all movement while it counts
     * down, and a winner switches players to their end animations.
     */
    private static void updateGame() {
        if (isReplay) {
            updateCamera();
        }
        if (goalCooldown == 0) {
            if (!checkWinner()) {
                // processQueue runs both before and after the per-player updates, and ballFree is
                // set true in between.
                processQueue();
                ballFree = true;
                for (int i = 0; i < 8; ++i) {
                    dispatchCarUpdate(indexA[i]);
                }
                processQueue();
            }
            else {
                for (int i = 0; i < 8; ++i) {
                    // After a win, players flagged with possession get animation 1 and the others
                    // animation 0, each with its current action code.
                    if (hasPossession[indexA[i]]) {
                        setUnitAnimation(indexA[i], 1, actionCodes[indexA[i]]);
                    }
                    else {
                        setUnitAnimation(indexA[i], 0, actionCodes[indexA[i]]);
                    }
                }
            }
            updatePositions();
        }
        else {
            --goalCooldown;
        }
        for (int i = 0; i < 8; ++i) {
            refreshUnit(indexA[i], false);
        }
        if (animFrame > 0) {
            // noise effect drawn as horizontal strips of random height
            graphics.setClip(0, 24, 128, 104);
            // The strip loop fills the full 128 rows in strips whose heights are drawn from
            // randomRange(3, 12); the clip above limits drawing to the play area.
            int stripHeight;
            for (int j = 0; j < 128; j += stripHeight) {
                // A step of 0 is turned into 1 so the colour index always moves; the result is
                // clamped to 0..14, the index range of the two colour tables.
                int randomDelta = randomRange(-3, 3);
                if (randomDelta == 0) {
                    randomDelta = 1;
                }
                boostLevel += randomDelta;
                if (boostLevel < 0) {
                    boostLevel = 0;
                }
                else if (boostLevel > 14) {
                    boostLevel = 14;
                }
                stripHeight = randomRange(3, 12);
                graphics.setColor((animFrame == 1) ? dribbleLimits[(boostLevel < 0) ? 0 : boostLevel] : goalRadii[(boostLevel < 0) ? 0 : boostLevel]);
                graphics.fillRect(0, j, 128, stripHeight);
            }
        }
        else {
            shakeCamera();
            paintField();
            if (cameraMode >= 0) {
                // Masks the edge that the shake moved: shakeX 5 fills columns 0..4, while shakeX
                // -3 fills from column 125 rightwards; a zero offset starts the fill at column
                // 128, past the screen edge.
                fillBorderedRect(0, -1, (shakeX > 0) ? 0 : (128 + shakeX), 0, (shakeX > 0) ? shakeX : 128, 128);
                fillBorderedRect(0, -1, 0, (shakeY > 0) ? 0 : (128 + shakeY), 128, (shakeY > 0) ? shakeY : 128);
            }
        }
        if (isKeyPressed(2097152)) {
            drawField(false);
        }
        else {
            // Units are drawn as active only when no goal pause is running and the key 2097152 is
            // not pressed this frame.
            drawField(goalCooldown == 0);
        }
        // bannerOffset 0 or 1 selects a team's entry in scores, which counts down one per frame;
        // at zero, with the game not paused and no ball owner, play is reset.
        if (bannerOffset == 0 || bannerOffset == 1) {
            if (scores[bannerOffset] > 0) {
                --scores[bannerOffset];
            }
            else if (!paused && ballOwner == -1) {
                resetPlay();
            }
        }
        if (checkWinner()) {
            updateResult();
        }
        // This key leaves the match for menu screen 550; finished stays true, so menus know a
        // match is waiting behind them.
        if (isKeyPressed(2097152)) {
            gameState = 3;
            changeScreen(550);
            updates = true;
            SpriteSheet.stopSound();
            finished = true;
        }
    }

    /**
     * Remembers the old screen in bestLap before switching; main menu music starts on entering 500
     * and stops on leaving it.
     */
    public static void changeScreen(int screen) {
        bestLap = countdown;
        countdown = screen;
        cursorX = 0;
        if (screen == 500) {
            SpriteSheet.playSound(0);
        }
        else if (bestLap == 500) {
            SpriteSheet.stopSound();
        }
        updates = true;
        cursorOffset = -1;
    }

    /**
     * Main menu over the field: a full repaint when updates is set, otherwise only the strip at y
     * 115..127 is repainted each frame.
     */
    private static void drawMainMenu() {
        if (updates) {
            paintField();
            drawField(false);
            updates = false;
        }
        else {
            graphics.setClip(0, 115, 128, 13);
            paintField();
            drawField(false);
            graphics.setClip(0, 0, 128, 128);
        }
        fillBorderedRect(15292711, -1, 0, 31, 128, 69);
        // Row 1 is the sound toggle; its value shows as texts[0 + settings[1]] with arrow sprites
        // beside it when selected.
        int color = (cursorX == 1) ? 1 : 0;
        SpriteSheet.drawWrappedText(texts[0 + settings[1]], 72, 49, 16 + color);
        if (cursorX == 1) {
            sprites[2].drawAll(graphics, 24, 59, 47, 0, 0, 0, 0);
            sprites[2].drawAll(graphics, 23, 86, 47, 0, 0, 0, 0);
        }
        drawMenuItems(29, 15, 36, 13, 5);
        if (cursorX == 1) {
            SpriteSheet.drawSlotHints(17, 15);
        }
        else {
            SpriteSheet.drawSlotHints(19, 15);
        }
        if (isKeyPressed(2105360)) {
            // Row 0 resumes the match, row 1 toggles sound, row 2 opens screen 551, rows 3 and 4
            // open the confirm screen with prompt 51 or 52.
            switch (cursorX) {
                case 0: {
                    gameState = 5;
                    finished = false;
                    cursorX = 0;
                    persistSave(true);
                    clearKeys();
                    if (isRestored) {
                        isRestored = false;
                        // A restored session restarts the sound it had saved in restoredState,
                        // once.
                        SpriteSheet.playSound(restoredState);
                        break;
                    }
                    break;
                }
                case 1: {
                    // Toggles sound between 0 and 1 and plays sound 5 only when it turns on; the
                    // key 1048576 and the side keys on row 1 repeat these same steps.
                    settings[1] = (byte)(++settings[1] % 2);
                    if (settings[1] == 1) {
                        SpriteSheet.playSound(5);
                        break;
                    }
                    break;
                }
                case 2: {
                    changeScreen(551);
                    break;
                }
                case 3: {
                    hits = 51;
                    changeScreen(560);
                    break;
                }
                case 4: {
                    hits = 52;
                    changeScreen(560);
                    break;
                }
                default: {
                    break;
                }
            }
            persistSave(true);
            return;
        }
        if (isKeyPressed(1048576)) {
            gameState = 5;
            finished = false;
            cursorX = 0;
            persistSave(true);
            clearKeys();
            if (isRestored) {
                isRestored = false;
                SpriteSheet.playSound(restoredState);
            }
        }
        else if ((isKeyPressed(4100) || isKeyPressed(16392)) && cursorX == 1) {
            settings[1] = (byte)(++settings[1] % 2);
            if (settings[1] == 1) {
                SpriteSheet.playSound(5);
            }
        }
    }

    /**
     * Two rows: row 0 sound (0 or 1) and row 1 difficulty (0 to 2); either vertical key toggles
     * the row, side keys cycle the value with wrap, and 2097152 saves and returns to 500.
     */
    private static void drawSettingsMenu() {
        drawTitleScreen(24);
        SpriteSheet.drawWrappedText(texts[30], 15, 35, 0);
        SpriteSheet.drawWrappedText(texts[28], 15, 63, 0);

        int y = (cursorX == 0) ? 47 : 75;
        int color0 = (cursorX == 0) ? 1 : 0;
        int color1 = (cursorX == 1) ? 1 : 0;

        SpriteSheet.drawWrappedText(texts[0 + settings[1]], 78, 47, 16 + color0);
        SpriteSheet.drawWrappedText(texts[2 + settings[0]], 78, 75, 16 + color1);

        sprites[2].drawAll(graphics, 24, 53, y - 2, 0, 0, 0, 0);
        sprites[2].drawAll(graphics, 23, 103, y - 2, 0, 0, 0, 0);

        SpriteSheet.drawSlotHints(19, -1);

        if (isKeyPressed(1025) || isKeyPressed(65538)) {
            cursorX = ++cursorX % 2;
            return;
        }

        if (isKeyPressed(4100)) {
            if (cursorX != 0) {
                // Wraps down: difficulty 0 gives (-1 % 3 + 3) % 3 = 2.
                settings[0] = (byte)(((--settings[0] % 3) + 3) % 3);
            }
            else {
                settings[1] = (byte)(((--settings[1] % 2) + 2) % 2);
                if (settings[1] == 1) {
                    SpriteSheet.playSound(5);
                }
            }
        }
        else if (isKeyPressed(16392)) {
            if (cursorX != 0) {
                settings[0] = (byte)(++settings[0] % 3);
            }
            else {
                settings[1] = (byte)(++settings[1] % 2);
                if (settings[1] == 1) {
                    SpriteSheet.playSound(5);
                }
            }
        }
        else if (isKeyPressed(2097152)) {
            persistSave(true);
            changeScreen(500);
        }
    }

    /**
     * Pages through help texts: screen 522 shows 8 pages from texts[137] and appends appVersion on
     * its first page; any other screen shows 4 pages from texts[146], each titled with texts[150 +
     * page].
     */
    private static void drawInfoScreen() {
        int firstText = (countdown == 522) ? 136 : 145;
        String infoString = texts[firstText];
        if (countdown != 522) {
            infoString = infoString + " - " + texts[150 + cursorX];
        }
        // Coming from in-game screen 550 it fills a solid colour instead of the title screen, and
        // both exits then return to 550 rather than 500.
        if (bestLap == 550) {
            fillBorderedRect(2823171, -1, 0, 0, 128, 128);
        }
        else {
            drawTitleScreen(-1);
        }
        SpriteSheet.drawWrappedText(infoString, 5, 8, 0);
        int maxOption = (countdown == 522) ? 8 : 4;
        String option = texts[firstText + 1 + cursorX];
        if (countdown == 522 && cursorX == 0) {
            option += " " + GloftSTFO.appVersion;
        }
        SpriteSheet.drawWrappedText(option, 64, 67, 12368);
        // The last page shows hint 159 instead of 14, because the advance key leaves the screen
        // from there.
        if (cursorX == maxOption - 1) {
            SpriteSheet.drawSlotHints(159, 15);
        }
        else {
            SpriteSheet.drawSlotHints(14, 15);
        }
        if (isKeyPressed(1048576)) {
            if (bestLap == 550) {
                changeScreen(550);
            }
            else {
                changeScreen(500);
            }
        }
        else if (isKeyPressed(2097152)) {
            ++cursorX;
            if (cursorX >= maxOption) {
                if (bestLap == 550) {
                    changeScreen(550);
                }
                else {
                    changeScreen(500);
                }
            }
        }
    }

    /**
     * Yes/no dialog whose prompt and action come from hits; drawn over the field while a match is
     * in progress, else over a blank title screen.
     */
    private static void drawConfirmScreen() {
        if (finished) {
            paintField();
            drawField(false);
            fillBorderedRect(15292711, -1, 0, 50, 128, 29);
        }
        else {
            drawTitleScreen(-1);
        }
        SpriteSheet.drawWrappedText(texts[hits], 64, 64, 80);
        SpriteSheet.drawSlotHints(13, 16);
        if (isKeyPressed(2097152)) {
            if (hits == 48) {
                // Commits the training: copyStats(4) runs, the save is written and teamStats is
                // dropped before going to screen 510.
                copyStats(4);
                persistSave(true);
                teamStats = null;
                changeScreen(510);
                crashed = false;
            }
            else if (hits == 51) {
                // When leaving a running match, the save and resource release happen before the
                // main menu is shown.
                if (finished) {
                    persistSave(true);
                    releaseResources();
                    finished = false;
                }
                changeScreen(500);
            }
            else {
                persistSave(true);
                isReady = false;
            }
            isRestored = false;
            return;
        }
        if (isKeyPressed(1048576)) {
            // Cancel returns to the previous screen without changeScreen, so bestLap stays as it
            // was; sound 0 is restarted when returning to 500 because entering this dialog from
            // 500 stopped it.
            countdown = bestLap;
            cursorX = 0;
            updates = true;
            if (countdown == 500) {
                SpriteSheet.playSound(0);
            }
        }
    }

    /**
     * Training screen: row 0 picks the team, rows 1 to 4 move points between the pool and four
     * stats, row 5 calls fillTrainingPoints; stats never drop below the stored minimum or rise
     * above 100.
     */
    private static void drawTeamScreen() {
        drawTitleScreen(157);
        boolean isEmpty = settings[5] == 0;
        // number of teams that can be picked
        int canPlay = (isEmpty || settings[9] >= 5) ? 1 : 4;
        // Arrows beside the team name show only when more than one team can be picked and row 0 is
        // selected.
        if (canPlay > 1 && cursorX == 0) {
            sprites[2].drawAll(graphics, 24, 18, 17, 0, 0, 0, 0);
            sprites[2].drawAll(graphics, 23, 110, 17, 0, 0, 0, 0);
        }
        // With one team, row 0 cannot be selected, so the cursor is moved to row 1.
        if (canPlay <= 1 && cursorX == 0) {
            cursorX = 1;
        }
        int cursor = (cursorX == 0) ? 1 : 0;
        if (currentTeam == 0) {
            SpriteSheet.drawWrappedText(statusText, 64, 19, 16 + cursor);
        }
        else {
            SpriteSheet.drawWrappedText(texts[103] + " " + currentTeam, 64, 19, 16 + cursor);
        }
        fillBorderedRect(0, -1, 0, 30, 128, 38);
        for (int i = 0; i < 4; ++i) {
            if (cursorX - 1 == i) {
                fillBorderedRect(10062471, -1, 0, 33 + i * 11 - 3, 128, 11);
                sprites[2].drawAll(graphics, 25, 4, 33 + i * 11 - 1, 0, 0, 0, 0);
            }
            // spriteFrames[team][row] is a text index for the stat name;
            // formationTable2[team][row] picks the stat byte for that row.
            SpriteSheet.drawWrappedText(texts[spriteFrames[currentTeam][i]], 70, 33 + i * 11, 12320);
            fillBorderedRect(6776679, -1, 78, 33 + i * 11, 40, 5);
            // Bars are 40 pixels for 100: a value of 75 draws 30 pixels, the current value first
            // and the stored minimum over it in a second colour.
            fillBorderedRect(13303627, -1, 78, 33 + i * 11, teamStats[currentTeam][formationTable2[currentTeam][i]] * 40 / 100, 5);
            fillBorderedRect(3003136, -1, 78, 33 + i * 11, settings[37 + currentTeam * 10 + formationTable2[currentTeam][i]] * 40 / 100, 5);
        }
        if (cursorX == 5) {
            fillBorderedRect(10062471, -1, 0, 77, 128, 11);
            sprites[2].drawAll(graphics, 25, 4, 77 + 2, 0, 0, 0, 0);
        }
        else {
            fillBorderedRect(0, -1, 0, 77, 128, 11);
        }
        int color4 = (cursorX == 5) ? ((timeStamp % 6L < 3L) ? 0 : 1) : 0;
        SpriteSheet.drawWrappedText(texts[44], 118, 77 + 4, 32 + color4);
        int pointsLeft = readUnsignedShort2(teamStats[currentTeam], 8);
        SpriteSheet.drawWrappedText(texts[45], 96, 90 + 2, 32);
        SpriteSheet.drawWrappedText(new StringBuffer().append("").append(pointsLeft).toString(), 101, 90 + 2, 0);
        fillBorderedRect(0, -1, 0, 102, 128, 11);
        if (cursorX > 0) {
            // The row's description is the name's text index plus 57, so name 38 shows texts[95];
            // row 5 shows texts[101].
            SpriteSheet.drawCenteredText(texts[(cursorX == 5) ? 101 : (95 + spriteFrames[currentTeam][cursorX - 1] - 38)], 105, -1778372352);
        }
        SpriteSheet.drawSlotHints(14, 15);
        if (isKeyPressed(8208) && cursorX == 5) {
            fillTrainingPoints();
        }
        else if (isKeyPressed(2097152)) {
            // On first setup the confirm key marks the team as created, copies the stats,
            // randomizes the team and saves in one step.
            if (isEmpty) {
                settings[5] = 1;
                copyStats(canPlay);
                teamStats = null;
                randomizeTeam();
                persistSave(true);
                changeScreen(510);
            }
            else if (crashed) {
                hits = 48;
                changeScreen(560);
            }
            else {
                changeScreen(510);
            }
        }
        else if (isKeyPressed(1048576)) {
            teamStats = null;
            if (isEmpty) {
                changeScreen(508);
            }
            else {
                changeScreen(510);
            }
            crashed = false;
        }
        else if (isKeyPressed(1025)) {
            // Moving up from row 1 wraps through 0, which is skipped to row 5 when only one team
            // is available.
            cursorX = ((--cursorX % 6) + 6) % 6;
            if (canPlay <= 1 && cursorX == 0) {
                cursorX = 5;
            }
        }
        else if (isKeyPressed(65538)) {
            cursorX = ++cursorX % 6;
        }
        else {
            // A held key repeats the change on every third timeStamp tick; a fresh press acts at
            // once.
            if ((isKeyHeld(4100) && timeStamp % 3L == 0L) || isKeyPressed(4100)) {
                if (cursorX == 0) {
                    currentTeam = (--currentTeam + canPlay) % canPlay;
                    return;
                }
                // A point comes back to the pool only while the stat is above its stored minimum;
                // the new pool is written back at offset 8.
                if (cursorX <= 4 && teamStats[currentTeam][formationTable2[currentTeam][cursorX - 1]] > settings[37 + currentTeam * 10 + formationTable2[currentTeam][cursorX - 1]]) {
                    --teamStats[currentTeam][formationTable2[currentTeam][cursorX - 1]];
                    ++pointsLeft;
                    crashed = true;
                    writeShort(teamStats[currentTeam], 8, pointsLeft);
                }
            }
            else if ((isKeyHeld(16392) && timeStamp % 3L == 0L) || isKeyPressed(16392)) {
                if (cursorX == 0) {
                    currentTeam = ++currentTeam % canPlay;
                    return;
                }
                if (cursorX <= 4 && pointsLeft > 0 && teamStats[currentTeam][formationTable2[currentTeam][cursorX - 1]] < 100) {
                    teamStats[currentTeam][formationTable2[currentTeam][cursorX - 1]] += 1;
                    --pointsLeft;
                    crashed = true;
                    writeShort(teamStats[currentTeam], 8, pointsLeft);
                }
            }
        }
    }

    /**
     * Releases the sheet in the given slot, if any, and always leaves that slot null.
     */
    private static void releaseSprite(int index) {
        if (sprites[index] != null) {
            sprites[index].release();
        }
        sprites[index] = null;
    }

    /**
     * Draws the play area clipped below y 24: a one-frame effect on the selected player, then
     * every object in the order sortDrawOrder gives, then the HUD.
     */
    private static void drawField(boolean active) {
        graphics.setClip(0, 24, 128, 104);
        if (pendingEffect) {
            // State 1 plays animation 2 at the player; state 3 plays animation 3 only when the
            // player has a target, which is a position in indexA, and outranks it.
            if (unitStates[indexA[selectedPlayer]] == 1) {
                drawSpriteAnimated(2, 2, timeStamp, unitScreenX(indexA[selectedPlayer]), unitScreenY(indexA[selectedPlayer]), 0);
            }
            else if (unitStates[indexA[selectedPlayer]] == 3 && targetIndex[indexA[selectedPlayer]] >= 0 && unitRanks[indexA[selectedPlayer]] > unitRanks[indexA[targetIndex[indexA[selectedPlayer]]]]) {
                drawSpriteAnimated(2, 3, timeStamp, unitScreenX(indexA[selectedPlayer]), unitScreenY(indexA[selectedPlayer]), 0);
            }
            // The effect is cleared once drawn, so it shows for one frame per request.
            pendingEffect = false;
        }
        sortDrawOrder();
        // entries below 8 are players, 8..11 other objects, the rest the ball
        for (int i = 0; i < drawOrder.length; ++i) {
            if (drawOrder[i] < 8) {
                drawUnit(indexA[drawOrder[i]], graphics, active);
            }
            else if (drawOrder[i] < 12) {
                drawObject(indexB[drawOrder[i] - 8], graphics, active);
            }
            else {
                drawBall(graphics, active);
            }
        }
        drawHud();
        if (!finished) {
            // This interface icon at (1, 122) is drawn only when no match is waiting behind the
            // menus.
            sprites[2].drawAll(graphics, 2, 1, 122, 0, 0, 0, 0);
        }
    }

    /**
     * Picks the frame as time modulo the animation's frame count, so time 17 with 4 frames draws
     * frame 1; nothing is drawn if the sheet is not loaded.
     */
    private static void drawSpriteAnimated(int sheet, int animation, long time, int x, int y, int flags) {
        if (sprites[sheet] != null) {
            sprites[sheet].drawFrame(graphics, animation, (int) (time % sprites[sheet].getFrameCount(animation)), x, y, 0, 0, 0, flags);
        }
    }
}
