import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

   static final int AGAIN = 91;

   ///////////////////////// VARIABLE//////////////////////////
   public static int screenState = 0;
   public static Graphics graphics;
   public static Display display = null;
   public static boolean isShown;
   public static boolean running = false;
   public static boolean isPaused = false;
   public static long frameStart;
   public static long frameCount;
   public static int fadeTimer;
   public static int fadeStep;
   public static int fadeTarget;
   public static int fadeDirection;
   public static Sprite[] sprites;
   public static int levelIndex2;
   public static int levelVariant;
   static int bannerMode;
   static byte[] resourceData;
   static int cameraX;
   static int cameraY;
   static int offsetX;
   static int offsetY;
   static Level[] units;
   static long stateStart;
   static short[] curveData;
   static Player2 player;
   static int introPhase;
   static int fadeX;
   static int dragStart;
   static int stateTimer;
   static int stateStep;
   static boolean canContinue;
   static boolean okPressed;
   static int mode;
   static boolean hasExtraData = false;
   static Image fontImage2 = null;
   static boolean assetsReady;
   static int bestScore = 0;
   static int coinTotal = 0;
   public static int maxCols = 10;
   public static int cellSize = 7;
   static int levelIndex = 0;
   public static int exitCode;
   public static int endSlot = 0;
   static int laneCount;
   static short[][] tileGrid = new short[8][4];
   static byte[] mapBytes = null;
   public static int baseValue = ((GameScreen) null).initialSlot;
   public static boolean centering;
   public static int savedSlot;
   static int scrollY = 56320;
   static int charIndex;
   static String[] strings;
   public static byte[] fileBuffer;
   public static int cellX;
   public static int cellY;
   public static boolean hasWinner;
   public static boolean canAcceptInput = true;
   static int backTarget;
   static int fontWidth;
   static boolean confirming = false;
   static int actionCursor = 0;
   public static short[] bestScores;
   public static boolean firstFrame2 = false;
   static int lineWidth;
   public static long delayTicks;
   public static int difficulty3;

   // first four are milliseconds, the rest plain counts
   public static final int[] timeLimits = {180000, 300000, 420000, 600000, 3,
         5, 10, 15};

   public static int defaultLimit = 5;
   public static int currentPhase = 0;
   public static int lastPhase = 0;
   public static int idleFrames = 0;
   public static boolean introPlayed;
   static boolean clearTopArea;
   static int gameStage;
   static int dialogCounterB;
   public static int frameDelay = 80;
   public static final int[] layerSizes = {14, 11, 11};
   public static boolean drawEnabled = true;
   static boolean dialogShown;
   static int dialogCounterA;
   static int defaultRow;
   static boolean continueAllowed;
   static int dragMode;
   static int[] layoutTable;
   static boolean hasResources = true;
   public static String emptyLabel;
   static char[] charBufferB = new char[8];
   public static String[] teamNames = new String[4];
   static int charIndexB;
   public static int lastSlot;
   static byte[] saveData;
   public static int teamIndex;
   public static byte[][] teamStats;

   private static void drawMatchIntro() {
      drawPanel(0, -1, 0, 164, 204, 40);
      drawPanel(0xFBCD75, -1, 0, 0, 204, 30);
      drawWrappedText(
            new StringBuffer()
                  .append("")
                  .append(bestScores[0]).toString(),
            84, 8, 4128);
      drawWrappedText(
            new StringBuffer().append("")
                  .append(bestScores[1]).toString(),
            120, 8, 4096);
      sprites[7].paintFrame(graphics, 32, 102, 10, 0, 0, 0, 0, -1);

      // dragStart and fadeX are 1-based ids into the names at 237; 0 means the player's own team,
      // shown with emptyLabel and the module stored in saveData[74].
      drawWrappedText(dragStart == 0 ? emptyLabel : strings[237 + (dragStart - 1)], 52, 20, 8208);
      drawWrappedText(fadeX == 0 ? emptyLabel : strings[237 + (fadeX - 1)], 152, 20, 8208);

      drawPanel(0, -1, 46, 7, 13, 10);
      drawPanel(0, -1, 148, 7, 13, 10);

      sprites[22].paintModule(graphics, dragStart == 0 ? saveData[74] : dragStart - 1, 44, 5, 0, 0, -1);
      sprites[22].paintModule(graphics, fadeX == 0 ? saveData[74] : fadeX - 1, 146, 5, 0, 0, -1);

      if (introPlayed) {
         drawTransition(idleFrames < 60);
      }

      if (!introPlayed) {
         player.postEvent(67108864, 1);
         introPlayed = true;
      } else {

         idleFrames++;

         // idleFrames is a timeline: frames 6 to 60 show the result, frame 61 records the match,
         // frame 62 converts the statistics and leaves the screen.
         if (idleFrames >= 6 && idleFrames < 61) {

            // Before frame 21 the icon is chosen only when exitCode is neither 0 nor 25.
            if (idleFrames > 20 || exitCode != 0 && exitCode != 25) {
               chooseIconId();
            }

            // Values 0 to 3 of difficulty3 are timed matches; the others count in plain units.
            if (difficulty3 < 4) {
               drawWrappedText(strings[154], 102, 175, 16);
            }
            if (idleFrames == 60) {
               exitCode = -1;
            }
         } else {
            if (idleFrames == 61) {
               drawPanel(0, -1, 0, 92, 204, 32);
               drawWrappedText(strings[141], 102, 102, 17);
               pickWinner();
               // The match counter stops at 20; startNewGame compares it against 6 and 11.
               if (saveData[64] < 20) {
                  saveData[64]++;
               }
               openRecords(true);

            } else if (idleFrames == 62) {
               // Raw counts become percentages, and a zero total gives 0 instead of dividing by
               // zero; for example 6 of 8 gives 600 / 8 = 75.
               curveData[2] = curveData[1] == 0 ? 0 : (short) ((int) (curveData[2] * 100) / curveData[1]);
               curveData[11] = curveData[10] == 0 ? 0 : (short) ((int) (curveData[11] * 100) / curveData[10]);
               curveData[8] = (short) ((int) (curveData[8] * 100) / (curveData[8] + curveData[17]));
               // This pair always adds up to 100.
               curveData[17] = (short) (100 - curveData[8]);

               introPlayed = false;
               canAcceptInput = true;
               screenState = 9;
               bannerMode = 1;
               initSprites2();
               idleFrames = 0;

               // In mode 4, saveData[20] is a stage counter and 13 is the stage that ends the run.
               if (mode == 4) {
                  if (currentPhase == lastPhase) {
                     if (saveData[20] == 7 || saveData[20] == 12) {
                        applyStatBonus(30, -1);
                     } else if (saveData[20] == 2) {
                        saveData[19] = 1;
                     }

                     saveData[20]++;

                     applyStatBonus(10, -1);
                     if (laneCount < 4) {
                        applyStatBonus(5, laneCount);
                     }
                  } else {
                     if (saveData[20] < 3) {
                        saveData[20] = 13;
                     } else if (saveData[20] < 8) {
                        if (saveData[20] == 7) {
                           applyStatBonus(10, -1);
                        } else if (saveData[20] == 6) {
                           applyStatBonus(5, -1);
                        }

                        // With saveData[18] set to 1 the run goes on to stage 8 only from stage 7;
                        // otherwise stage 6 is enough.
                        if ((saveData[18] == 1 && saveData[20] >= 7)
                              || (saveData[18] == 0 && saveData[20] >= 6)) {
                           saveData[20] = 8;
                        } else {
                           saveData[20] = 13;
                        }
                     } else {
                        if (saveData[20] == 12) {
                           applyStatBonus(10, -1);
                        } else if (saveData[20] == 11) {
                           applyStatBonus(5, -1);
                        }
                        saveData[20] = 13;
                     }
                  }

                  resetLevelData();
               }
            }
         }
      }
   }

   private static void drawMenuScreen() {
      drawPanel(0, -1, 0, 0, 204, 40);
      drawPanel(0, -1, 0, 164, 204, 40);
      final int rand = Actor.randomRange(0, 100);
      for (int b = 2; b < 7; b++) {
         // The random value decides which bands, 1 to 5 pixels from the panel edges, get a line
         // this frame.
         if (rand % (b * 2) == 0) {
            drawLineAt(0, 40 + b - 1, 204, 40 + b - 1);
            drawLineAt(0, 164 - b + 1, 204, 164 - b + 1);
         }
      }
      drawLocalizedString(142);
      drawWrappedText(lineWidth < 4 ? teamNames[lineWidth] : strings[lineWidth], 199, 20, 8224);
      boolean transitionDone = drawTransition(true);
      if (transitionDone) {
         dialogShown = true;
         drawWrappedText(strings[dragMode], 55, 170, 0x90002100);
         dialogShown = false;
         dialogCounterB++;
         // After 20 frames the dialog row returns to defaultRow unless continuing is allowed; a
         // counter that reaches 21 starts again at 0.
         if (dialogCounterB == 20 && !continueAllowed) {
            dialogCounterA = defaultRow;
            dialogCounterB = 0;
         } else if (dialogCounterB == 21) {
            dialogCounterB = 0;
         }
      } else {
         if (Player2.lastScorerIndex != -1 && units[Player2.lastScorerIndex].state == 21) {
            dragMode = 153;
         } else {
            dragMode = 143 + Actor.randomRange(0, 5);
            if (dragStart == 5 || dragStart == 48) {
               if (Player2.lastScorerIndex >= 4) {
                  dragMode = 152;
               } else if (Player2.lastScorerIndex == 1) {
                  dragMode = 149;
               }
            } else if (fadeX == 5 || fadeX == 48) {
               if (Player2.lastScorerIndex < 4) {
                  dragMode = 151;
               } else if (Player2.lastScorerIndex == 5) {
                  dragMode = 150;
               }
            }
         }
      }

      drawMessage(true, -1, 80);
      // savedSlot steps once per frame, wrapping at 130, until it is one behind baseValue; the
      // added 130 keeps the result non-negative when baseValue is 0, so the target is 129.
      if (savedSlot != (baseValue - 1 + 130) % 130) {
         savedSlot = (savedSlot + 130 + 1) % 130;
         return;
      }

      if (!checkTimerEnd()) {
         player.postEvent(32, 0);
      }

      centering = false;
      firstFrame2 = true;
      frameDelay = 80;
   }

   public static void drawSprite(int fileIdx, int animIdx, long at, int x, int y, int flag, int emblemIdx) {
      if (sprites[fileIdx] == null) {
         return;
      }
      // The frame index wraps at the animation's frame count, so that count must be nonzero; a
      // running clock loops the animation.
      sprites[fileIdx].paintAnimFrame(graphics, animIdx, (int) (at % sprites[fileIdx].getFrameCount(animIdx)), x, y, 0, 0, 0, flag, emblemIdx);
   }

   private static void drawLoadingBar() {
      setClipRect(graphics, 0, 40, 204, 135);

      // scrollY is fixed point with 8 fraction bits, so subtracting 512 scrolls the credits up 2
      // pixels per frame; 56320 >> 8 is 220, just below the 204-pixel screen.
      scrollY -= 512;
      int y = scrollY;

      int totalHeight = 0;
      for (int i = 0; i < 9; i++) {
         if (i == 0) {
            totalHeight = 3;
         } else if (i != 8) {
            // line count only, nothing drawn
            drawEnabled = false;
            totalHeight = drawWrappedText(strings[549 + i], 102, (y >> 8), 0xCC000110);
            drawEnabled = true;
         }

         // Block height in fixed point: one blank line is added to the line count, times the
         // 14-pixel row; the first block's 3 lines give (3 + 1) * 14 = 56 pixels, stored as 56 <<
         // 8.
         totalHeight = ((totalHeight + 1) * layerSizes[0]) << 8;

         // 52224 >> 8 is 204, so a block is drawn only while its top is above the screen bottom
         // and its bottom is below the top.
         if (i == 0 && y < 52224 && y + totalHeight > 0) {
            drawWrappedText(strings[549], 102, (y >> 8), 0xCC000110);
            drawWrappedText(
                  new StringBuffer().append(strings[548]).append(" ").append(GloftSTFO.versionString).toString(),
                  102, (y >> 8) + (layerSizes[0] << 1), 0xCC000111);
         } else if (i != 8 && y < 52224 && y + totalHeight > 0) {
            drawWrappedText(strings[549 + i], 102, y >> 8, 0xCC000110);
         } else if (i == 8 && y < 52224) {
            // The closing line sits 100 pixels below the last block and stops at the screen centre
            // (26112 >> 8 = 102); from then on charIndex counts the frames it has been held there.
            if ((y += 25600) < 26112) {
               y = 26112;
               charIndex++;
            }
            // After 50 held frames the credits end and introPhase moves on to 2, the static
            // closing screen.
            if (charIndex < 50) {
               drawWrappedText(strings[557], 102, y >> 8, 0xCC000110);
            } else {
               introPhase++;
            }
         }
         y += totalHeight;
      }
      setClipRect(graphics, 0, 0, 204, 204);
   }

   private static void updateLoading() {
      drawFrame(false);
      if (introPhase == 0) {
         scrollY = 56320;
         charIndex = 0;
         introPhase = 1;
      }

      if (introPhase == 1) {
         drawLoadingBar();
      }
      if (introPhase == 2) {
         drawWrappedText(strings[557], 102, 102, 16);
      }
      if (isKeyPressed(0x100000)) {
         setScreen(24, 0);
      }
      drawMessage(true, -1, 75);
   }

   private static void updateSlotSelect() {
      drawFrame(false);
      drawStatusText(new StringBuffer().append(strings[559]).append(" - ").append(strings[564 + introPhase]).toString());
      drawWrappedText(strings[560 + introPhase], 10, 55, 0xB8002100);
      drawMessage(true, -1, 75);
      drawWrappedText(new StringBuffer().append(introPhase + 1).append("/4").toString(), 102, 174, 17);
      sprites[9].paintFrame(graphics, 1, 102 - 16, 173, 0, 0, 0, 0, -1);
      sprites[9].paintFrame(graphics, 2, 102 + 16, 173, 0, 0, 0, 0, -1);
      if (isKeyPressed(0x4008)) {
         // The four pages wrap around; adding 4 before the modulo keeps page 0 minus one at 3.
         introPhase = (introPhase + 1) % 4;
      } else if (isKeyPressed(0x1004)) {
         introPhase = ((introPhase - 1) + 4) % 4;
      } else if (isKeyPressed(0x100000)) {
         setScreen(24, 0);
      }
   }

   private static void loadRecords() {
      try {
         DataInputStream stream = openResource(strings[43]);
         int count = stream.readUnsignedShort();
         // Records are 7 bytes each, and the count comes from an unsigned 16-bit header. Any
         // exception is swallowed, so a failure before allocation leaves the old buffer and one
         // after leaves a partly filled buffer.
         fileBuffer = new byte[count * 7];
         stream.readFully(fileBuffer);
         closeQuietly(stream);
      } catch (Exception ex) {
      }
   }

   private static void refreshMenu() {
      if (cellX == 24) {
         queueKey(0);
      }

      drawBottomMenu();
      handleInput();
   }

   private static void setScreen(int i, int c) {
      cellX = i;
      cellY = c;
      bannerMode = 1;
      if (i == 24) {
         hasWinner = false;
         teamStats = null;
         cellY = actionCursor;
         backTarget = 328;
         screenState = 3;
      } else if (i == 40) {
         hasWinner = true;
         backTarget = -1;
         resetKeyState();
         screenState = 3;
         bannerMode = 0;
         setRecord(42, 6, saveData[1]);
         setRecord(43, 6, saveData[2]);
      } else if (i == 46) {
         // When saveData[17] is 0 this re-enters with 51, which sets cellX to 51 and loads
         // defaults; the rest of this branch still runs afterwards.
         if (saveData[17] != 0) {
            screenState = 15;
         } else {
            setScreen(51, 1);
         }
         queueKey(1);
         backTarget = 83;
      } else if (i == 49) {
         screenState = 18;
         backTarget = 83;
      } else if (i == 51) {
         screenState = 16;
         backTarget = 83;
         loadDefaults();
         openRecords(true);
         copyStats(-1);
      } else if (i == 52) {
         screenState = 11;
         backTarget = -1;
         charIndexB = emptyLabel.length();
         // Name editing keeps the cursor at most at index 5 here and at 7 for team names.
         if (charIndexB > 5) {
            charIndexB = 5;
         }
      } else if (i == 53) {
         screenState = 12;
         backTarget = -1;
         bannerMode = 2;
      } else if (i == 61) {
         screenState = 11;
         backTarget = -1;
         int pos;
         // Team names are stored 9 bytes apart, up to 8 characters each, and a zero byte ends a
         // name early.
         if (teamIndex == 0) {
            pos = 28;
         } else if (teamIndex == 1) {
            pos = 37;
         } else if (teamIndex == 2) {
            pos = 46;
         } else {
            pos = 55;
         }

         charBufferB = new char[8];
         for (int j = 0; j < 8; j++) {
            if (saveData[pos + j] == 0) {
               break;
            }
            charBufferB[j] = (char) saveData[pos + j];
         }
         charIndexB = teamNames[teamIndex].length();
         if (charIndexB > 7) {
            charIndexB = 7;
         }
      } else if (i == 62) {
         screenState = 19;
         backTarget = -1;
         if (sprites[3] != null) {
            refreshAllSlots();
         }
      } else if (i == 67) {
         screenState = 13;
         backTarget = -1;
      } else if (i == 76) {
         queueKey(1);
         screenState = 6;
         backTarget = 83;
         teamStats = null;
         levelIndex = 0;
         bannerMode = 2;
      } else if (i == 79) {
         screenState = 21;
         backTarget = 83;
         teamStats = null;
         okPressed = false;
         canContinue = true;
      } else if (i == 81) {
         screenState = 23;
         backTarget = 208;
         teamStats = null;
      } else if (i == 84) {
         screenState = 24;
         backTarget = 208;
         teamIndex = 1;
         if (sprites[3] != null) {
            refreshAllSlots();
         }
      } else if (i == 91) {
         screenState = 4;
         resetKeyState();
         introPhase = 0;
      } else if (i == 85) {
         screenState = 27;
         resetKeyState();
         backTarget = 138;
         endSlot = 0;
         stateStart = frameCount;
      } else if (i == 94) {
         screenState = 28;
         backTarget = 123;
      }

      // Every screen change clears key state and re-enables input, whichever branch ran.
      clearKeyState();
      canAcceptInput = true;
   }

   private static void setRecord(int i, int b, int v) {
      // Record i, byte b lives at i * 7 + b; record 42 byte 6 is at offset 300.
      fileBuffer[i * 7 + b] = (byte) v;
   }

   private static int readUnsignedRecord(int i, int b) {
      // Masking gives 0 to 255, while readRecordByte keeps the sign (-128 to 127).
      return fileBuffer[i * 7 + b] & 0xff;
   }

   private static int readRecordByte(int i, int b) {
      return fileBuffer[i * 7 + b];
   }

   private static void drawBottomMenu() {
      if (!hasWinner) {
         drawFrame(hasWinner);
         drawMenuItems(1);
      } else {
         drawFrame(hasWinner);
         drawMenuItems(1);
      }
   }

   private static void drawStatusText(String s) {
      drawWrappedText(s, 5, 5, 0);
      drawPanel(0xff0000, -1, 0, 19, fontWidth + 15, 3);
      drawSprite(9, 0, frameCount, fontWidth + 5, 6, 0, -1);
   }

   private static void drawFrame(boolean b) {
      // While input is blocked the whole frame is skipped, leaving the previous image on screen.
      if (!canAcceptInput) {
         return;
      }
      setClipRect(graphics, 0, 0, 204, 204);
      if (!b) {
         drawPanel(0, -1, 0, 0, 204, 204);
         setClipRect(graphics, 0, 0, 204, 204);
         sprites[9].paintFrame(graphics, 0, 102, 0, 0, 0, 0, 0, -1);
         if (backTarget >= 0) {
            drawStatusText(strings[backTarget]);
         }
      } else {
         drawPanel(0, -1, 0, 0, 204, 19);
         if (clearTopArea) {
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, 204, cameraY);
         }
         drawScrolledMap(cameraX + offsetX, cameraY + offsetY);
         drawGameField(false);
         drawPanel(0, -1, 0, 185, 204, 19);
      }

   }

   private static void drawMenuItems(int f) {
      setClipRect(graphics, 0, 0, 204, 204);
      // Byte 5 of the screen record is its item count; the items are the records that follow, at
      // cellX + 1 + row.
      int b = readUnsignedRecord(cellX, 5);
      int t = 0;
      int l = b;
      int x = 0;
      int y = 0;
      int w = 0;

      if (cellX == 46) {
         if (saveData[17] == 0) {
            t = 1;
         }
      } else if (hasWinner) {
         x = 25;
         b--;
         w = 13;
         // The popup is centred for b rows, each 10 pixels high with 3-pixel gaps; b is reduced by
         // one because row 2 is skipped below. With b = 4 the top is (204 - 40 - 9) / 2 = 77.
         y = (204 - b * 10 - (b - 1) * 3) / 2;
         drawPanel(0xC93500, -1, 0, y - 12, 204, b * 13 + 20);
      }
      drawMessage(false, -1, -1);
      for (int j = t; j < l; j++) {
         if (hasWinner && j == 2) {
            continue;
         }
         drawMenuItem(j, x, y, f);
         if (hasWinner) {
            y += w;
         }
      }

   }

   private static int drawMenuItem(int row, int x, int y, int strColor) {
      int i = cellX + 1 + row;
      int it = readUnsignedRecord(i, 0);
      int m = readUnsignedRecord(i, 4);
      // The item id plus 81 selects both the string and its layoutTable pair: the first int packs
      // x in the high 16 bits and y in the low 16, the second holds the text flags.
      int str = (it + 28 + 53);
      int l = layoutTable[(str << 1) + 1];
      if (!hasWinner) {
         x = layoutTable[str << 1] >> 16;
         y = layoutTable[str << 1] & 0xffff;
         if (confirming) {
            if (row > 1) {
               // While confirming, row 1 is hidden and each later row takes the y of the entry
               // before it, closing the gap.
               y = layoutTable[(str - 1) << 1] & 0xffff;
            } else if (row == 1) {
               return y;
            }
         }

         if ((it + 28) <= 37 && (it + 28) >= 33 && !hasResources) {
            y = layoutTable[(str - 1) << 1] & 0xffff;
         }
      }
      if (m == 3) {
         // Option items point to their value list with byte 5 plus 1, then add the selected index
         // from byte 6; byte 0 of that record picks the label from 53 on.
         int v = readUnsignedRecord(i, 5) + 1 + readUnsignedRecord(i, 6);
         int curveColor = readUnsignedRecord(v, 0);

         if (cellX == 35) {
            if (row == 2) {
               return y;
            }

            if (row > 2) {
               y = layoutTable[(str - 1) << 1] & 0xffff;
            }
         }
         if (!hasWinner) {
            drawWrappedText(strings[str], x, y, l);
            y += 13;
            x = 60;
         } else {
            if (cellY == row) {
               l |= 1;
               drawSprite(18, 0, frameCount, x - 15, y, 0, -1);
            }
            drawWrappedText(strings[str], x, y, l);
            x += fontWidth + 5;
         }
         if (cellY == row) {
            drawWrappedText(strings[53 + curveColor], x, y, l | 1);
            if (!hasWinner) {
               drawSprite(18, 0, frameCount, x - 15, y, 0, -1);
            }
         } else {
            drawWrappedText(strings[53 + curveColor], x, y, l);
         }
      } else {
         if (cellY == row) {
            if ((strColor & 1) != 0) {
               l |= 512;
            }
            if ((l & 15) == 2) {
               l--;
            }
            drawWrappedText(strings[str], x, y, l | 1);

            if (saveData[6] == 1 && it + 28 == 32 && hasResources) {
               drawSprite(9, 1, frameCount, x + fontWidth + 5, y, 0, -1);
            }
            int w = x - 15;
            if ((l & 16) != 0) {
               w = x - (fontWidth >> 1) - 15;
            }
            drawSprite(18, 0, frameCount, w, y, 0, -1);
         } else {
            if (it + 28 == 32) {
               if (hasResources) {
                  drawWrappedText(strings[str], x, y, l);
                  if (saveData[6] == 1) {
                     drawSprite(9, 1, frameCount, x + fontWidth + 5, y, 0, -1);
                  }
               }
            } else {
               drawWrappedText(strings[str], x, y, l);
               if ((strColor & 2) != 0 && row > saveData[4]) {
                  drawWrappedText(strings[139], x + fontWidth + 2, y + 4, 8192);
               }
            }
         }
      }
      return y;
   }

   private static void initSprites2() {
      // Old images and sprite 8 are released and garbage collected before the three reloads, so
      // old and new images are not held at the same time.
      releaseImages();
      releaseSprite(8);
      collectGarbage();
      sprites[9] = new Sprite(
            readChunk((openResource(strings[19])),
                  0), 0);
      sprites[9].prepareImages(0, 0, -1, -1, true);
      sprites[22] = new Sprite(
            readChunk((openResource(strings[31])),
                  0), 0);
      sprites[22].prepareImages(0, 0, -1, -1, true);
      sprites[8] = new Sprite(
            readChunk((openResource(strings[18])),
                  0), 0);
      sprites[8].attachResource(strings[18], 3);
      clearKeyState();
   }

   private static void resetMatch() {
      lastSlot = 0;
      setScreen(AGAIN, 0);
      dragStart = 0;
      fadeX = 40;
      levelIndex2 = 0;
      levelVariant = 2;
      mode = 2;
      gameStage = 0;
   }

   private static void startNewGame(boolean forcePrepare) {
      lastSlot = saveData[0];
      setScreen(AGAIN, 0);

      if (forcePrepare) {
         dragStart = Actor.randomRange(1, 11);
         // Redraw until the two sides differ, so a team never plays itself.
         do {
            fadeX = Actor.randomRange(1, 11);
         } while (fadeX == dragStart);
         levelIndex2 = 0;
         levelVariant = 0;

         saveData[5] = 2;
         openRecords(true);

      } else {
         dragStart = Actor.randomRange(1, 51);
         // The first draw only chooses between the two ranges of team ids.
         if (dragStart <= 40) {
            dragStart = Actor.randomRange(15, 26);
            do {
               fadeX = Actor.randomRange(1, 41);
            } while (fadeX == dragStart);
         } else {
            dragStart = Actor.randomRange(44, 48);
            do {
               fadeX = Actor.randomRange(41, 51);
            } while (fadeX == dragStart);
         }
         levelIndex2 = Actor.randomRange(0, 3);

         levelVariant = Actor.randomRange(0, 3);

         if (levelVariant == 1) {
            // Variant 1 is replaced by an even variant until enough matches are recorded: any
            // match is enough for level 2, 6 for level 1 and 11 for level 0.
            if ((saveData[64] == 0)
                  || (saveData[64] < 6 && levelIndex2 < 2)
                  || (saveData[64] < 11 && levelIndex2 == 0)) {
               levelVariant = Actor.randomRange(0, 2) * 2;
            }
         }
      }

      mode = 32;
      // Indices 2 and 3 are excluded, so only entries 0 and 1 give a time limit in milliseconds (1
      // gives 300000, five minutes); 4 and 5 set a plain count.
      do {
         difficulty3 = Actor.randomRange(0, 6);
      } while (difficulty3 == 2 || difficulty3 == 3);

      if (difficulty3 <= 3) {
         delayTicks = timeLimits[difficulty3];
      } else {
         defaultLimit = timeLimits[difficulty3];
      }

      gameStage = -1;
      canContinue = false;
   }

}
