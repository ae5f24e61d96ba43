/*
 * Runs a two-team match on a Nokia full-screen canvas. All state lives in static fields, mostly
 * parallel arrays that hold one entry per unit, with positions kept in 8-bit fixed point. Team
 * records are read from resources into those arrays and then adjusted from the settings bytes.
 * After that, per-frame helpers poll keys, count down the clock, decide the winner, steer the
 * camera toward the ball or a focused unit, and paint the field. Key callbacks only collect masks
 * into buffers, and pollKeys turns them into held and pressed sets once per frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;

/**
 * Keeps every value in static fields, so only one match exists at a time; the instance methods
 * shown only receive key and visibility callbacks.
 */
public final class Game extends FullCanvas
  implements Runnable
{

  public static final int costLevels[] = {
    20, 30, 40
  };
  public static final int chanceSteps[] = {
    30, 60, 100
  };
  public static final int boostCounts[] = {
    3, 2, 1
  };
  public static final int ballRadii[];
  public static final int bonusByLevel[];
  public static final int goalRadii[];
  static int fontSize;
  public static GloftSTFO midlet;
  public static int gameState;
  public static Graphics graphics;
  public static DirectGraphics directGraphics;
  public static long currentTime;
  public static long frameCounter;
  /**
   * Set of key masks currently held down, built by pollKeys from presses minus releases and read
   * by isKeyHeld.
   */
  public static int cameraX;
  /**
   * Masks pressed since the previous poll; read by isKeyPressed.
   */
  public static int cameraY2;
  public static int cameraZ;
  public static int lapCount;
  /**
   * Presses collected by keyPressed between polls; pollKeys consumes and zeroes it.
   */
  public static int keyPressBuffer;
  /**
   * Releases collected by keyReleased between polls; pollKeys removes them from the held set and
   * zeroes it.
   */
  public static int frameCounter2;
  public static int selectedIndex;
  public static int actionTimer2;
  public static Random random;
  public static SpriteSheet sprites[];
  public static int bgFrame;
  public static int cameraMode2;
  static long elapsedMillis;
  static String texts[];
  static boolean isPaused;
  static boolean finished;
  static int countdown;
  static int comboCount;
  static boolean finished2;
  static int cameraX2;
  static int cameraY3;
  static int shakeX;
  static int shakeY;
  /**
   * Maps a formation slot to an array index; loadTeam fills slots 0-3 for the home side and 4-7
   * for the away side.
   */
  static int indexA[];
  static int fieldPlayerIndices[];
  static int ballHolder2;
  static int activeUnit;
  static int boostLevel;
  static int activePlayer;
  static int distanceRemaining;
  static int cursorOffset;
  static int cursorPhase;
  static int animStep;
  public static boolean demoMode;
  public static int hoverIndex;
  public static int scores[];
  public static short bonusValues[];
  public static boolean ballOut;
  public static int ballHolder;
  public static boolean enemiesActive;
  public static int cameraY;
  public static boolean helpShown;
  public static int lastHighlight;
  public static int boostFuel;
  public static int flashCount;
  static int eventQueue[];
  static final int formationOffsets[];
  public static boolean flagFired;
  /**
   * Remaining match time in milliseconds, decreased by tickClock and split by getTimePart.
   */
  public static long deadlineTicks;
  public static long lastTimeTick;
  static long lastTimeSync;
  public static int half;
  public static int hitCountSnapshot;
  public static int choice;
  public static int correctChoice;
  public static int awayWinCode;
  public static int drawCode;
  public static int messageTimer;
  public static int fireTimer;
  static final int formationTable[][];
  static int homeTeamCode;
  static int awayTeamCode;
  public static boolean busy;
  public static int bannerOffset;
  public static int animFrame;
  public static int delayFrames;
  public static boolean controlsInverted;
  public static int goalCooldown;
  public static int ballOwner;
  public static boolean isFlipped;
  public static int cameraMode;
  static boolean isReplay;
  static final int fieldColors[];
  public static boolean isRestored;
  public static int restoredState;
  static int stringOffsets[];
  protected static byte rawData[];
  static byte settings[];
  public static int actionCodes[];
  public static int animIds[];
  public static int carAlpha[];
  public static int posX[];
  public static int posY[];
  public static int targetX[];
  public static int targetY[];
  public static int playerBounds[][];
  public static int laneIndex[];
  public static int carSpeed[];
  public static int aiMode[];
  public static boolean boundsReady[];
  public static int playerRanges[][];
  public static int deltaX[];
  public static int deltaY[];
  public static int attackIndex;
  public static int activeIndex;
  public static int focusPlayer;
  /**
   * arrangeCursors reads the upper half (0x7fff0000) and lower half (0xffff) of these values as
   * separate groups of flags.
   */
  public static int carFlags[];
  public static boolean carIsAi[];
  public static boolean hasPossession[];
  /**
   * Slot number of the unit to mark, or -1 when this unit marks nobody.
   */
  public static int cursorTarget[];
  public static int carSpeed2[];
  public static int carLane[];
  public static int minX[];
  public static int accuracy[];
  public static int carDurability[];
  public static int carDamage[];
  public static int directions[];
  static boolean blocked;
  static boolean moveLocked;
  public static boolean attacksRight[];
  /**
   * Index into formationOffsets pairs, or -1; placeCursor gives it priority over cursorTarget.
   */
  public static int cursorSlot[];
  public static boolean blockedFlags[];
  public static boolean carActive[];
  public static boolean paused;
  public static int buttonMask;
  static int lastCarIndex;
  static int extraIndex;

  /**
   * Chooses a move target for each of the 8 slots. Mode 100 has each qualifying unit mark its
   * mirror slot. Mode 101 first lets the possessor's nearest opponent mark the possessor. Mode 99
   * sends up to three units to formation slots. Units whose upper flag half is empty, or exactly
   * 65536, are skipped.
   */
  private static void arrangeCursors(int playMode) {
    if(playMode == 100) {
      for(int unitIdx = 0; unitIdx < 8; unitIdx++) {
        if((carFlags[indexA[unitIdx]] & 0x7fff0000) == 0 || carFlags[indexA[unitIdx]] == 65536) {
          cursorTarget[indexA[unitIdx]] = -1;
          continue;
        }
        // mark the opponent on the mirrored slot of the other team
        cursorTarget[indexA[unitIdx]] = unitIdx >= 4 ? unitIdx - 4 : unitIdx + 4;
        // cursorSlot is not cleared here, so a unit that still has a formation slot ignores the
        // new marking target inside placeCursor.
        placeCursor(unitIdx, 12, 20, 0, 20);
      }

      return;
    }
    if(playMode == 101) {
      int primarySlot = -1;
      int secondarySlot = -1;
      for(int unitIdx = 0; unitIdx < 8; unitIdx++)
        if((carFlags[indexA[unitIdx]] & 0xffff) != 0 && carFlags[indexA[unitIdx]] != 1 && hasPossession[indexA[unitIdx]]) {
          // Only the first possessor found counts; break leaves primarySlot and secondarySlot
          // describing that one unit.
          secondarySlot = findNearestTarget(indexA[unitIdx], !carIsAi[indexA[unitIdx]], true, true);
          cursorTarget[indexA[secondarySlot]] = unitIdx;
          primarySlot = unitIdx;
          break;
        }

      for(int unitIdx = 0; unitIdx < 8; unitIdx++) {
        if((carFlags[indexA[unitIdx]] & 0x7fff0000) == 0 || carFlags[indexA[unitIdx]] == 65536) {
          cursorTarget[indexA[unitIdx]] = -1;
          continue;
        }
        // The marker chosen above keeps its target on the possessor.
        if(unitIdx != secondarySlot) {
          cursorTarget[indexA[unitIdx]] = unitIdx >= 4 ? unitIdx - 4 : unitIdx + 4;
          // Two units would otherwise mark the possessor, so the mirror is sent to the marker's
          // mirror instead. Example: possessor 1, marker 6; unit 5 would mark 1 and is redirected
          // to 6-4=2.
          if(cursorTarget[indexA[unitIdx]] == primarySlot) {
            cursorTarget[indexA[unitIdx]] = secondarySlot >= 4 ? secondarySlot - 4 : secondarySlot + 4;
          }
        }
        placeCursor(unitIdx, 12, 20, 0, 20);
      }

    } else if(playMode == 99) {
      int counter = 0;
      for(int unitIdx = 0; unitIdx < 8; unitIdx++) {
        if((carFlags[indexA[unitIdx]] & 0x7fff0000) == 0 || carFlags[indexA[unitIdx]] == 65536) {
          continue;
        }
        // The side offset mirrors the slots, so a right-attacking side uses 9, 3, 2, 2… and the
        // other side uses 3, 9, 8, 8….
        int side = attacksRight[indexA[unitIdx]] ? 0 : 6;
        if(counter == 0) {
          cursorSlot[indexA[unitIdx]] = 9 - side;
        } else if(counter == 1) {
          cursorSlot[indexA[unitIdx]] = 3 + side;
        } else {
          cursorSlot[indexA[unitIdx]] = 2 + side;
        }
        counter++;
        placeCursor(unitIdx, -20, 20, -10, 10);
      }

    }
  }

  /**
   * Sets the unit's target as a random offset from either a formation point or a marked unit, then
   * clamps it. If the unit has neither a slot nor a target, only blockedFlags changes.
   */
  private static void placeCursor(int formationIdx, int xMin, int xMax, int yMin, int yMax) {
    int dir = attacksRight[indexA[formationIdx]] ? 1 : -1;
    blockedFlags[indexA[formationIdx]] = false;
    // random offsets in 8-bit fixed point
    int nx = randomRange(xMin, xMax) << 8;
    int ny = randomRange(yMin, yMax) << 8;
    if(cursorSlot[indexA[formationIdx]] != -1) {
      // Slot s reads its point from formationOffsets[2s] and [2s+1]; the x jitter is mirrored by
      // the attacking direction.
      targetX[indexA[formationIdx]] = nx * dir + formationOffsets[cursorSlot[indexA[formationIdx]] << 1];
      targetY[indexA[formationIdx]] = ny + formationOffsets[(cursorSlot[indexA[formationIdx]] << 1) + 1];
      clampTargetPosition(indexA[formationIdx]);
      return;
    }
    if(cursorTarget[indexA[formationIdx]] != -1) {
      // The target is placed on the marked unit's side that faces away from the marker's attacking
      // direction, nx behind it.
      targetX[indexA[formationIdx]] = posX[indexA[cursorTarget[indexA[formationIdx]]]] - dir * nx;
      targetY[indexA[formationIdx]] = posY[indexA[cursorTarget[indexA[formationIdx]]]] + ny;
      clampTargetPosition(indexA[formationIdx]);
      // carActive is set only on this marking path.
      carActive[indexA[formationIdx]] = true;
    }
  }

  /**
   * Counts the clock down by real elapsed time while play is live and half is at most 3. onTick
   * runs at most once per second. When play is stopped, both time stamps follow currentTime, so
   * resuming subtracts nothing for the stopped period.
   */
  private static void tickClock() {
    if(flagFired && !finished) {
      if(half <= 3) {
        long delta = 0L;
        // large gaps (e.g. after a pause) are not counted against the clock
        if((delta = currentTime - lastTimeTick) < 1500L)
          deadlineTicks -= delta;
        lastTimeTick = currentTime;
        // Clamping to exactly zero lets checkWinner's equality test fire. For example, 30 ms left
        // minus a 40 ms frame would otherwise go negative.
        if(deadlineTicks < 0L)
          deadlineTicks = 0L;
      }
      if(currentTime - lastTimeSync >= 1000L) {
        lastTimeSync = currentTime;
        onTick(0, true);
      }
    } else {
      lastTimeTick = lastTimeSync = currentTime;
    }
  }

  /**
   * part 0 gives whole minutes, any other part gives the seconds within the minute; 125000 ms
   * gives 2 and 5.
   */
  private static int getTimePart(int part) {
    return (int)(part == 0 ? deadlineTicks / 60000L : deadlineTicks / 1000L % 60L);
  }

  /**
   * Through half 3 the result is decided when the clock reaches zero, by comparing the two
   * bonusValues entries. Later halves end as soon as one side's count equals hitCountSnapshot, and
   * the home side is checked first. Clearing flagFired stops tickClock, and true is returned only
   * on the call that decides.
   */
  private static boolean checkWinner() {
    if(half <= 3) {
      if(deadlineTicks == 0L) {
        if(bonusValues[0] > bonusValues[1])
          choice = correctChoice;
        else if(bonusValues[0] == bonusValues[1])
          choice = drawCode;
        else
          choice = awayWinCode;
        flagFired = false;
        return true;
      }
    } else {
      if(bonusValues[0] == hitCountSnapshot) {
        choice = correctChoice;
        flagFired = false;
        return true;
      }
      if(bonusValues[1] == hitCountSnapshot) {
        choice = awayWinCode;
        flagFired = false;
        return true;
      }
    }
    return false;
  }

  private static void releaseResources()
  {
    releaseSprite(1);
    releaseSprite(0);
    releaseSprite(4);
    releaseSprite(5);
    System.gc();
  }

  /**
   * Reads four units from one team record into slots base..base+3, with every field a big short.
   * Each unit has a layout word, speed, lane and accuracy, then either durability and damage
   * (layout 0) or damage, minY, side and maxY (layout 1). The returned pos points at the last
   * short read, not past it.
   */
  private static int loadTeam(byte data[], int base)
  {
    int pos = 6;
    for(int formationIdx = 0; formationIdx < 4; formationIdx++)
    {
      // pos starts at 6 and advances before every read, so the first unit begins at byte 8.
      pos += 2;
      int layout = readShort(data, pos);
      actionCodes[indexA[formationIdx + base]] = base == 0 ? 0 : 1;
      animIds[indexA[formationIdx + base]] = -1;
      setUnitAnimation(indexA[formationIdx + base], 0, actionCodes[indexA[formationIdx + base]]);
      posX[indexA[formationIdx + base]] = formationTable[formationIdx + base][0] << 8;
      posY[indexA[formationIdx + base]] = formationTable[formationIdx + base][1] << 8;
      if(formationIdx < 3)
      {
        // Speed in 8.8 fixed point: a stored 50 gives 0x300 + 12800/25 = 1280, that is 5.0. Slot 3
        // uses a base of 256 instead of 0x300.
        carSpeed2[indexA[formationIdx + base]] = 0x300 + (readShort(data, pos += 2) << 8) / 25;
      } else
      if(formationIdx == 3)
      {
        carSpeed2[indexA[formationIdx + base]] = 256 + (readShort(data, pos += 2) << 8) / 25;
      }
      carLane[indexA[formationIdx + base]] = readShort(data, pos += 2) << 8;
      final int[] minX = Game.minX;
      final int n = indexA[formationIdx + base];
      final int[] accuracy = Game.accuracy;
      final int n2 = indexA[formationIdx + base];
      pos += 2;
      // minX and accuracy start with the same stored value.
      minX[n] = accuracy[n2] = readShort(data, pos);
      setCarState(indexA[formationIdx + base], -1);
      hasPossession[indexA[formationIdx + base]] = false;
      laneIndex[indexA[formationIdx + base]] = formationIdx + base;
      carSpeed[indexA[formationIdx + base]] = carSpeed2[indexA[formationIdx + base]];
      if(base == 0)
      {
        carIsAi[indexA[formationIdx + base]] = true;
        attacksRight[indexA[formationIdx + base]] = true;
        directions[indexA[formationIdx + base]] = 1;
        carAlpha[indexA[formationIdx + base]] = homeTeamCode;
      } else
      {
        carIsAi[indexA[formationIdx + base]] = false;
        attacksRight[indexA[formationIdx + base]] = false;
        directions[indexA[formationIdx + base]] = 3;
        carAlpha[indexA[formationIdx + base]] = awayTeamCode;
      }
      if(layout == 0)
      {
        carDurability[indexA[formationIdx + base]] = readShort(data, pos += 2);
        carDamage[indexA[formationIdx + base]] = readShort(data, pos += 2);
        setCarType(indexA[formationIdx + base], base == 0 ? 4 : 262144);
        playerRanges[indexA[formationIdx + base]] = (new int[] {
          -25, 25
        });
        continue;
      }
      if(layout == 1)
      {
        carDamage[indexA[formationIdx + base]] = readShort(data, pos += 2);
        int minY = -readShort(data, pos += 2) << 8;
        // Half-width is 12 percent of the stored value in 8.8: 50 gives (600<<8)/100 = 1536, and
        // it is used as both -side and side below.
        int side = (readShort(data, pos += 2) * 12 << 8) / 100;
        int maxY = readShort(data, pos += 2) << 8;
        if(base == 0)
          setCarType(indexA[formationIdx + base], 1);
        else
          setCarType(indexA[formationIdx + base], 65536);
        boundsReady[indexA[formationIdx + base]] = true;
        // The order {minY, -side, maxY, side} is what applyTeamColors relies on when it rewrites
        // entries 1 and 3.
        playerBounds[indexA[formationIdx + base]] = (new int[] 
        {
          minY, -side, maxY, side
        });
        playerRanges[indexA[formationIdx + base]] = (new int[] {
          -25, 25
        });
      }
    }

    return pos;
  }

  /**
   * Home and away records come from Team.bin, selected by cursorOffset and distanceRemaining. The
   * short at offset 4 is the team code stored in carAlpha. Each side's stats may then be replaced
   * from settings.
   */
  private static void loadTeams()
  {
    byte data[];
    homeTeamCode = readShort(data = readRecord(openResource("/Team.bin"), cursorOffset), 4);
    loadTeam(data, 0);
    applyTeamColors(true);
    byte awayData[];
    awayTeamCode = readShort(awayData = readRecord(openResource("/Team.bin"), distanceRemaining), 4);
    // both teams share a code: fall back to the away team's alternate code
    if(awayTeamCode == homeTeamCode)
      awayTeamCode = readShort(awayData, 6);
    loadTeam(awayData, 4);
    applyTeamColors(false);

    // Array indices 2-5 get four extra units at the field ends. 256 and 112128 are x = 1 and 438
    // pixels, and 26112 and 16896 are y = 102 and 66 pixels.
    fieldPlayerIndices = (new int[] {
      2, 3, 4, 5
    });
    initUnit(fieldPlayerIndices[0], 5, 0);
    initUnit(fieldPlayerIndices[1], 5, 1);
    initUnit(fieldPlayerIndices[2], 5, 0);
    initUnit(fieldPlayerIndices[3], 5, 1);
    actionCodes[fieldPlayerIndices[0]] = 0;
    posX[fieldPlayerIndices[0]] = 256;
    posY[fieldPlayerIndices[0]] = 26112;
    actionCodes[fieldPlayerIndices[1]] = 0;
    posX[fieldPlayerIndices[1]] = 256;
    posY[fieldPlayerIndices[1]] = 16896;
    actionCodes[fieldPlayerIndices[2]] = 1;
    posX[fieldPlayerIndices[2]] = 112128;
    posY[fieldPlayerIndices[2]] = 26112;
    actionCodes[fieldPlayerIndices[3]] = 1;
    posX[fieldPlayerIndices[3]] = 112128;
    posY[fieldPlayerIndices[3]] = 16896;
    for(int formationIdx = 0; formationIdx < 4; formationIdx++)
    {
      // Lanes 8-11 follow the 0-7 lanes of the team units; initBall uses lane 12.
      laneIndex[fieldPlayerIndices[formationIdx]] = 8 + formationIdx;
      playerRanges[fieldPlayerIndices[formationIdx]] = (new int[] {
        -27, 27
      });
      carAlpha[fieldPlayerIndices[formationIdx]] = bgFrame;
    }

  }

  /**
   * Replaces a side's loaded stats with values from settings, ten bytes per unit starting at index
   * 37. The home side is rewritten only when cursorOffset is 0 and the away side only when
   * distanceRemaining is 0. When animStep is 4 and settings[9] is at least 5, only the first home
   * unit is rewritten.
   */
  private static void applyTeamColors(boolean flag)
  {
    int base = -1;
    int count = 4;
    if(flag)
    {
      if(cursorOffset == 0)
      {
        base = 0;
        if(animStep == 4 && settings[9] >= 5)
          count = 1;
      }
    } else
    if(distanceRemaining == 0)
      base = 4;
    if(base >= 0)
    {
      for(int i = 0; i < count; i++)
        if(i < 3)
        {
          carSpeed2[indexA[i + base]] = 0x300 + (settings[37 + i * 10 + 0] << 8) / 25;
        } else
        if(i == 3)
        {
          carSpeed2[indexA[i + base]] = 256 + (settings[37 + i * 10 + 0] << 8) / 25;
        }

      for(int i = 0; i < count; i++)
      {
        minX[indexA[i + base]] = accuracy[indexA[i + base]] = settings[37 + i * 10 + 2];
        if(i < 3)
        {
          carDurability[indexA[i + base]] = settings[37 + i * 10 + 3];
          carDamage[indexA[i + base]] = settings[37 + i * 10 + 4];
        } else
        {
          carDamage[indexA[i + base]] = settings[37 + i * 10 + 3];
          // Uses the same 12-percent 8.8 formula as loadTeam and writes into the bounds array that
          // loadTeam allocated for slot 3.
          playerBounds[indexA[i + base]][1] = -((settings[37 + i * 10 + 5] << 8) * 12) / 100;
          playerBounds[indexA[i + base]][3] = (settings[37 + i * 10 + 5] << 8) * 12 / 100;
        }
      }

    }
  }

  /**
   * The ball uses array index 0, starts on home slot 0's position, and gets bounds of ±768, that
   * is ±3 pixels.
   */
  private static void initBall()
  {
    ballHolder2 = 0;
    setCarFrame(0, 0);
    posX[ballHolder2] = posX[indexA[0]];
    posY[ballHolder2] = posY[indexA[0]];
    aiMode[ballHolder2] = 0;
    carSpeed[ballHolder2] = 0;
    activeIndex = -1;
    attackIndex = -1;
    boundsReady[ballHolder2] = true;
    laneIndex[ballHolder2] = 12;
    playerBounds[ballHolder2] = (new int[] {
      -768, -768, 768, 768
    });
  }

  private static void initGame()
  {
    isReplay = false;
    demoMode = false;
    ballOut = false;
    cameraMode = 0;
    bonusValues = new short[2];
    scores = new int[2];
    eventQueue = new int[45];
    cameraX2 = 156;
    cameraY3 = 0;
    isFlipped = false;
    animFrame = 0;
    messageTimer = 0;
    fireTimer = -1;
    hoverIndex = -1;
    // bannerOffset must be 0 or 1 before resetPlay, or its guard returns without resetting.
    bannerOffset = 0;
    resetPlay();
    // resetPlay sets flagFired, so clearing it afterwards keeps the clock stopped after a new
    // game.
    flagFired = false;
    lastHighlight = -1;
  }

  /**
   * Runs only when bannerOffset is 0 or 1 and sets it to -1, so a repeated call does nothing until
   * bannerOffset is set again. cameraY chooses which scores entry is zeroed.
   */
  private static void resetPlay()
  {
    if(bannerOffset != 0 && bannerOffset != 1)
    {
      return;
    }
    if(cameraY == 0)
      scores[0] = 0;
    else
      scores[1] = 0;
    bannerOffset = -1;
    animFrame = 0;
    delayFrames = 80;
    ballOwner = -1;
    controlsInverted = false;
    ballHolder = 0;
    enemiesActive = false;
    goalCooldown = 0;
    flagFired = true;
    clearKeys();
    helpShown = false;
    boostFuel = -1;
    buttonMask = 0;
    paused = false;
    lastCarIndex = -1;
    extraIndex = -1;
    flashCount = -1;
    lastHighlight = -1;
    busy = false;
  }

  /**
   * While cameraMode counts down, the shake offsets flip between -2 and 2 every call. cameraMode
   * keeps decreasing below zero afterwards, and the offsets stay 0.
   */
  private static void shakeCamera()
  {
    if(cameraMode-- > 0)
    {
      shakeX = shakeX >= 0 ? -2 : 2;
      shakeY = shakeY >= 0 ? -2 : 2;
    } else
    {
      shakeY = 0;
      shakeX = 0;
    }
  }

  /**
   * Follows the ball by default, or the unit at activeIndex when isDisabled() holds. From frame 15
   * of fireTimer it follows focusPlayer, or the fixed point (220,90) when focusPlayer is outside
   * 0-7. The horizontal window is [ballX-35-offset, ballX-30-offset], approached by at most |vx|+2
   * per frame. Results stay in x 0-312 (440-wide field, 128 view) and y -24-32.
   */
  private static void updateCamera()
  {
    int offsetZoom = 0;
    int ballX = posX[ballHolder2] >> 8;
    int ballY = posY[ballHolder2] >> 8;
    int ballVx = carSpeed[ballHolder2] >> 8;
    int ballVy = 0;
    if(isDisabled())
    {
      ballX = posX[indexA[activeIndex]] >> 8;
      ballY = posY[indexA[activeIndex]] >> 8;
      ballVx = deltaX[indexA[activeIndex]] >> 8;
      ballVy = deltaY[indexA[activeIndex]] >> 8;
      if(activeIndex != 3 && activeIndex != 7)
      {
        if(isFlipped && ballX < 220)
          offsetZoom = 1;
      } else
      {
        ballVx = 10;
      }
    }
    if(fireTimer >= 0)
    {
      fireTimer++;
      if(fireTimer >= 15)
      {
        if(focusPlayer >= 0 && focusPlayer <= 7)
        {
          ballX = posX[indexA[focusPlayer]] >> 8;
          ballY = posY[indexA[focusPlayer]] >> 8;
          ballVx = deltaX[indexA[focusPlayer]] >> 8;
          ballVy = deltaY[indexA[focusPlayer]] >> 8;
        } else
        {
          ballX = 220;
          ballY = 90;
          ballVx = 2;
        }
        // At exactly frame 15 the camera jumps near the new focus instead of easing there.
        if(fireTimer == 15)
        {
          cameraX2 = ballX - 64;
          cameraY3 = ballY - 64;
        }
      }
      offsetZoom = 1;
    }
    // A zero speed counts as 2, so the camera still eases at 4 pixels a frame toward a resting
    // ball.
    int vx = ballVx >= 0 ? ballVx == 0 ? 2 : ballVx : -ballVx;
    int offset = isFlipped ? offsetZoom != 0 ? 20 : 0 : 43;
    // Example: ballX 200 and offset 43 give a window of 122-127; a camera at 150 with vx 3 moves
    // to 145.
    if(cameraX2 > (ballX - 30) - offset)
    {
      if(cameraX2 - ((ballX - 30) - offset) > vx + 2)
        cameraX2 -= vx + 2;
      else
        cameraX2 = (ballX - 30) - offset;
    } else
    if(cameraX2 < (ballX - 35) - offset)
    {
      if((ballX - 35) - offset - cameraX2 > vx + 2)
        cameraX2 += vx + 2;
      else
        cameraX2 = (ballX - 35) - offset;
    }
    if(ballVy == 0)
    {
      if(cameraY3 > ballY - 80)
        cameraY3 = ballY - 80;
      else
      if(cameraY3 < ballY - 88)
        cameraY3 = ballY - 88;
    } else
    if(cameraY3 > ballY - 88 && ballVy < 0 || cameraY3 < ballY - 80 && ballVy > 0)
      cameraY3 += ballVy;
    if(cameraX2 < 0)
      cameraX2 = 0;
    else
    if(cameraX2 > 440 - 128)
      cameraX2 = 440 - 128;
    if(cameraY3 < -24)
      cameraY3 = -24;
    else
    if(cameraY3 > 104 - 72)
      cameraY3 = 32;
  }

  /**
   * Draws in world coordinates minus camera and shake, clipped to the 128x104 view below y 24. The
   * two sprite halves sit 220 apart, and the centre line at x 215 splits the 440-wide field.
   */
  private static void paintField()
  {
    int cx = cameraX2 - shakeX;
    int cy = cameraY3 - shakeY;
    graphics.setClip(0, 24, 128, 104);
    graphics.setColor(fieldColors[bgFrame]);
    graphics.fillRect(0, 32 - cy, 128, 128);
    sprites[7].drawAll(graphics, 0, 0 - cx + 110, 0 - cy, 0, 0, 0, bgFrame);
    sprites[7].drawAll(graphics, 1, 0 - cx + 110 + 220, 0 - cy, 0, 0, 0, bgFrame);
    graphics.setColor(15264951);
    graphics.drawArc(215 - cx - 35, 97 - cy - 20 - 9, 70, 40, 0, 360);
    graphics.drawArc(8 - cx - 59, 97 - cy - 22 - 14, 118, 44, 270, 164);
    graphics.drawArc(406 - cx - 33, 97 - cy - 22 - 14, 118, 44, 106, 164);
    graphics.drawLine(32 - cx, 33 - cy, 405 - cx, 33 - cy);
    graphics.drawLine(0 - cx, 158 - cy, 440 - cx, 158 - cy);
    graphics.drawLine(215 - cx, 33 - cy, 215 - cx, 158 - cy);
    graphics.drawLine(32 - cx, 33 - cy, 0 - cx, 129 - cy);
    graphics.drawLine(406 - cx, 33 - cy, 440 - cx, 131 - cy);
  }

  /**
   * Either colour can be -1 to skip that part. The outline spans rows y-1 to y+h and columns x to
   * x+w, so it encloses the whole fill.
   */
  public static void fillBorderedRect(int fill, int border, int x, int y, int w, int h)
  {
    if(fill != -1)
    {
      graphics.setColor(fill);
      graphics.fillRect(x + 0, y + 0, w, h);
    }
    if(border != -1)
    {
      graphics.setColor(border);
      graphics.drawLine(x, y - 1, x + w, y - 1);
      graphics.drawLine(x, y + h, x + w, y + h);
      graphics.drawLine(x, y - 1, x, y + h);
      graphics.drawLine(x + w, y - 1, x + w, y + h);
    }
  }

  private static boolean isKeyHeld(int mask)
  {
    if((cameraX & mask) != 0)
      return true;
    else
      return false;
  }

  public static boolean isKeyPressed(int mask)
  {
    if((cameraY2 & mask) != 0)
      return true;
    else
      return false;
  }

  private static boolean hasFlag(int value, int mask)
  {
    if((value & mask) != 0)
      return true;
    else
      return false;
  }

  /**
   * Turns Nokia full-canvas key codes into bits: the arrows map to 1-8, fire to 16, the soft keys
   * to 0x200000 and 0x100000, and digit d to 256<<d ('0'→256, '5'→8192). Unknown codes give 0.
   * 8208 elsewhere is fire|'5'.
   */
  private static int keyCodeToMask(int keyCode)
  {
    switch(keyCode)
    {
    case -7:
      return 0x100000;

    case -6:
      return 0x200000;

    case -5:
      return 16;

    case -4:
      return 8;

    case -3:
      return 4;

    case -2:
      return 2;

    case -1:
      return 1;

    case 35: // '#'
      return 0x80000;

    case 42: // '*'
      return 0x40000;

    case 48: // '0'
    case 49: // '1'
    case 50: // '2'
    case 51: // '3'
    case 52: // '4'
    case 53: // '5'
    case 54: // '6'
    case 55: // '7'
    case 56: // '8'
    case 57: // '9'
      return 256 << keyCode - 48;
    }
    return 0;
  }

  protected final void keyPressed(int keyCode)
  {
    SpriteSheet.letterIndex = keyCode - 50;
    selectedIndex = keyCodeToMask(keyCode);
    // Presses are ORed, so several keys hit between two polls are all seen.
    keyPressBuffer |= selectedIndex;
    actionTimer2 = 0;
  }

  protected final void keyReleased(int i)
  {
    frameCounter2 |= keyCodeToMask(i);
    actionTimer2 = 0;
    selectedIndex = 0;
  }

  public static void clearKeys()
  {
    keyPressBuffer = 0;
    cameraX = 0;
    selectedIndex = 0;
    cameraY2 = 0;
  }

  /**
   * Removes fire, '5' and '0' from the held set, so they count as held again only after a new
   * press.
   */
  private static void clearKeyEdges()
  {
    cameraX &= ~0x2010;
    cameraX &= ~0x100;
  }

  /**
   * Call once per frame before reading keys. A key pressed and released within one frame is in the
   * pressed set for that frame but not in the held set. actionTimer2 counts frames with '0' or
   * fire/'5' held and is reset to 0 by every key event.
   */
  private static void pollKeys()
  {
    cameraY2 = keyPressBuffer;
    cameraZ = keyPressBuffer;
    lapCount = frameCounter2;
    cameraX |= cameraY2;
    cameraX &= ~lapCount;
    keyPressBuffer = 0;
    frameCounter2 = 0;
    if(isKeyHeld(256) || isKeyHeld(8208))
    {
      actionTimer2++;
    }
    // Any new press that does not include '0' releases moveLocked; blocked works the same way with
    // fire/'5'.
    if(moveLocked && cameraY2 != 0 && !isKeyPressed(256))
      moveLocked = false;
    if(blocked && cameraY2 != 0 && !isKeyPressed(8208))
      blocked = false;
  }

  /**
   * Runs when the canvas is hidden. Keys are dropped so nothing stays held. State 5 falls back to
   * state 3 with countdown 550 and finished set. A sound id of 0 or more is kept in restoredState
   * for later.
   */
  protected final void hideNotify()
  {
    clearKeys();
    finished2 = true;
    lastHighlight = -1;
    if(gameState == 5)
    {
      gameState = 3;
      countdown = 550;
      comboCount = 0;
      lastHighlight = -1;
      finished = true;
    } else
    if(gameState == 3 && countdown == 550)
      comboCount = 0;
    if(SpriteSheet.currentSoundId >= 0)
    {
      isRestored = true;
      restoredState = SpriteSheet.currentSoundId;
      cameraMode2 = 1;
    }
  }

  /**
   * Resource layout: an unsigned-short count, then for each string its UTF text and a flag byte.
   * Flag 1 is followed by two ints stored at stringOffsets[2i] and [2i+1]; otherwise both stay 0.
   * Any exception stops loading, and entries not yet read stay null.
   */
  private static void loadStrings()
  {
    try
    {
      DataInputStream input = openResource("/0str.bin");
      texts = new String[input.readUnsignedShort()];
      stringOffsets = new int[texts.length << 1];
      for(int i = 0; i < texts.length; i++)
      {
        texts[i] = input.readUTF();
        if(input.readByte() != 1)
          continue;
        stringOffsets[i << 1] = input.readInt();
        stringOffsets[(i << 1) + 1] = input.readInt();
      }

      closeQuietly(input);
    }
    catch(Exception _ex) { }
  }

}
