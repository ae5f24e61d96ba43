import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static void drawTitle() {
        // Draws only when gameStage is -1.
        if (gameStage != -1) {
            return;
        }
        drawSprite(19, 5, frameCount, 0, 102, 0, -1);
        if (GameScreen.mode == 32) {
            drawWrappedText(strings[165], 75, 40, 8192);
            drawLocalizedString(180);
            drawLocalizedString(181);
            // Above 3, string 183 is drawn in place of 182.
            if (GameScreen.difficulty3 <= 3) {
                drawLocalizedString(182);
            } else {
                drawLocalizedStringAt(183, 182);
            }
            drawLocalizedStringAt(58 + GameScreen.difficulty3, 58);
            drawWrappedText(strings[94], 75, 90, 8192);
            drawLocalizedStringAt(55 + saveData[0], 55);
            return;
        }
        if (GameScreen.mode <= 4) {
            drawPanel(0, -1, 0, 25, 204, layerSizes[0] + 7);
            drawWrappedText(strings[217], 102, 30, 16);
            // itemCount comes from readKey, so this shows one of strings 225..232.
            drawWrappedText(new StringBuffer().append(". ").append(strings[itemCount]).toString(), 85, 60, 1845504256);
            return;
        }
        if (GameScreen.mode == 16) {
            drawPanel(0, -1, 0, 25, 204, layerSizes[0] + 7);
            drawWrappedText(strings[217], 102, 30, 16);
            drawWrappedText(strings[184], 85, 60, 1845504256);
        }
    }

    private static void processStage() {
        // Phase 0 picks two different keys and frees sprites that later phases or screens load
        // again.
        if (introPhase == 0) {
            itemCount = readKey(-1);
            // Passing itemCount as the excluded value makes laneIndex differ from it.
            laneIndex = readKey(itemCount);
            releaseSprite(9);
            releaseSprite(22);
            releaseSprite(23);
            sprites[19] = new Sprite(readChunk(openResource(strings[29]), 0), 0);
            sprites[19].setAnimation(0, 0, -1, -1, true);
            sprites[8].layers[2] = null;
        }
        drawPanel(16502133, -1, 0, 0, 204, 204);
        drawTitle();
        drawPanel(0, -1, 0, 175, 204, 24);
        // Each phase below does one load step per frame, so this bar is redrawn between steps. It
        // grows 12 px per phase, reaching 180 px after 15 phases inside the 182 px frame.
        if (introPhase < 16) {
            drawLocalizedString(141);
            drawPanel(-1, 16777215, 11, 189, 182, 5);
            // While frameSkip is set, the bar holds at frameSkip until introPhase catches up.
            // After that it follows introPhase.
            if (frameSkip != -1) {
                drawPanel(16744192, -1, 13, 190, frameSkip * 12, 3);
                drawSprite(18, 0, frameCount, 13 + frameSkip * 12 - 6, 185, 0, -1);
                if (frameSkip <= introPhase) {
                    frameSkip = -1;
                }
            } else {
                drawPanel(16744192, -1, 13, 190, introPhase * 12, 3);
                drawSprite(18, 0, frameCount, 13 + introPhase * 12 - 6, 185, 0, -1);
            }
        }
        collectGarbage();
        if (introPhase != 0) {
            if (introPhase == 1) {
                collectGarbage();
                panelX = 19;
                panelY = 185;
                // Rounds panelY up to whole 16-pixel rows: 185 gives 12 and 204 gives 13.
                panelRows = (short) ((panelY + 16 - 1) / 16);
                if (GameScreen.mode == 16) {
                    panelX = 0;
                    panelY = 204;
                    panelRows = (short) ((panelY + 16 - 1) / 16);
                }
                // One row more than covers panelY: 13 * 16 = 208, or 224 when mode is 16.
                screenHeightTiles = (panelRows + 1) * 16;
                buffer = Image.createImage(224, screenHeightTiles);
                bufferGraphics = buffer.getGraphics();
            } else if (introPhase == 2) {
                // Any exception is swallowed, so the phase still advances and imageBack keeps its
                // earlier value.
                try {
                    collectGarbage();
                    // A level's back and front images are consecutive (string index, length) pairs
                    // in levelPoints, at pair 2 * levelIndex2 and 2 * levelIndex2 + 1, so
                    // levelIndex2 must be 0..2. Example: levelIndex2 1 reads the back image from
                    // strings[49] (12922 bytes) and the front from strings[50] (12000 bytes).
                    DataInputStream stream = openResource(strings[levelPoints[levelIndex2 * 2 * 2]]);
                    byte[] data = new byte[levelPoints[levelIndex2 * 2 * 2 + 1]];
                    stream.read(data, 0, data.length);
                    closeQuietly(stream);
                    imageBack = unpackImage(data, levelVariant);
                    // Image width counted in 16-pixel columns.
                    fadeSteps = imageBack.getWidth() / 16;
                } catch (Exception ex) {
                }
            } else if (introPhase == 3) {
                try {
                    collectGarbage();
                    DataInputStream stream = openResource(strings[levelPoints[(levelIndex2 * 2 + 1) * 2]]);
                    byte[] data = new byte[levelPoints[(levelIndex2 * 2 + 1) * 2 + 1]];
                    stream.read(data, 0, data.length);
                    closeQuietly(stream);
                    imageFront = unpackImage(data, levelVariant);
                    fadeDelay = imageFront.getWidth() / 16;
                    lastBackRow = -1;
                    lastBackColumn = -1;
                    lastFrontRow = -1;
                    lastFrontColumn = -1;
                } catch (Exception ex) {
                }
            } else if (introPhase == 4) {
                collectGarbage();
                actors = new Actor[9];
                actors[0] = new Actor(10, 0);
                byte[] data = readChunk(openResource(strings[40 + levelIndex2]), 0);
                int spare = 0;
                // The header is two big-endian unsigned shorts. Then 2 bytes per cell follow from
                // offset 4. Example: 20 by 15 copies 600 bytes.
                bonusTimer = readUnsignedShortBE(data, 0);
                fireTimer = readUnsignedShortBE(data, 2);
                resourceData = new byte[bonusTimer * fireTimer * 2];
                System.arraycopy(data, 4, resourceData, 0, resourceData.length);
            } else if (introPhase == 5) {
                collectGarbage();
                sprites[1] = new Sprite(readChunk(openResource(strings[7]), 0), 3);
            } else if (introPhase == 6) {
                collectGarbage();
                sprites[1].variant = 4;
                sprites[1].frameTotal = 55;
                sprites[1].setAnimation(0, 0, -2, -1, false);
                sprites[2] = new Sprite(readChunk(openResource(strings[39]), 0), 0);
                sprites[2].setAnimation(0, 0, 14, -1, false);
                sprites[1].setFrameRange(2, 4, 18, 0);
            } else if (introPhase == 7) {
                collectGarbage();
                sprites[1].loadLayer(1, readChunk(openResource(strings[7]), 1), false);
                sprites[1].loadLayer(2, readChunk(openResource(strings[7]), 2), false);
                sprites[1].loadLayer(3, readChunk(openResource(strings[7]), 3), false);
                choice = Actor.randomRange(-1, 1);
                sprites[0] = new Sprite(readChunk(openResource(strings[6]), 0), 1);
                // -1 uses frames 0..7. Any other choice uses frames 8..15 plus layer choice + 1.
                if (choice == -1) {
                    sprites[0].setAnimation(0, 0, 7, -1, false);
                } else {
                    sprites[0].setAnimation(0, 8, 15, -1, false);
                    sprites[0].loadLayer(1, readChunk(openResource(strings[6]), choice + 1), true);
                }
                sprites[0].setAnimation(0, 16, -1, -1, true);
                sprites[1].setFrameRange(0, sprites[1].frameTotal - 4, sprites[1].frameTotal - 1, 0);
                sprites[1].setAnimation(1, 0, -2, 0, false);
                sprites[1].setAnimation(2, 0, -2, 0, false);
                sprites[1].setAnimation(3, 0, -2, 0, false);
            } else if (introPhase == 8) {
                collectGarbage();
                drawChoice(dragStart, true);
            } else if (introPhase == 9) {
                collectGarbage();
                drawSecondChoice(true);
            } else if (introPhase == 10) {
                collectGarbage();
                drawChoice(fadeX, false);
            } else if (introPhase == 11) {
                collectGarbage();
                drawSecondChoice(false);
            } else if (introPhase == 12) {
                collectGarbage();
                sprites[7] = new Sprite(readChunk(openResource(strings[17]), 0), 0);
                sprites[7].loadFrames(strings[17], 1);
                actors[1] = new Actor(19, 0);
            } else if (introPhase == 13) {
                collectGarbage();
                sprites[10] = new Sprite(readChunk(openResource(strings[20]), 0), 0);
                sprites[10].loadFrames(strings[20], 1);
                // Sprite 17 is not loaded when mode is 16.
                if (GameScreen.mode != 16) {
                    sprites[17] = new Sprite(readChunk(openResource(strings[27]), 0), 0);
                    sprites[17].loadFrames(strings[27], 1);
                }
                sprites[22] = new Sprite(readChunk(openResource(strings[31]), 0), 0);
                // Decodes the stored pick: 0 means saveData[74], otherwise the value minus 1.
                int frame = dragStart == 0 ? (int) saveData[74] : dragStart - 1;
                sprites[22].setAnimation(0, frame, frame, -1, false);
                int frame2 = fadeX == 0 ? (int) saveData[74] : fadeX - 1;
                sprites[22].setAnimation(0, frame2, frame2, -1, true);
                collectGarbage();
            } else if (introPhase == 14) {
                collectGarbage();
                units = new Unit[8];
                for (int slot = 0; slot < 8; slot++) {
                    units[slot] = new Unit(1, 0);
                }
                resetGame();
            } else if (introPhase == 15) {
                collectGarbage();
                loadLevelData();
            } else if (introPhase == 16) {
                collectGarbage();
                initTower();
                if (GameScreen.mode == 16) {
                    loadLevelState();
                } else if (gameStage == -1) {
                    if (GameScreen.mode == 32) {
                        // In mode 32, unit 0 is started directly and the player is stopped instead
                        // of loading a level.
                        units[0].state = 2;
                        units[0].active = true;
                        units[0].changeState(1, units[0].direction);
                        player.setMode(1);
                        Player2 p2 = player;
                        player.speedX = 0;
                        p2.speedY = 0;
                    } else {
                        loadLevel();
                    }
                } else if (gameStage == 0) {
                    restoreStage();
                }
                collectGarbage();
                // introPhase becomes 17 here, so the check below falls through to the prompt in
                // this same frame.
                canAcceptInput = true;
                clearKeyState();
                introPhase++;
            } else if (introPhase < 19) {
                introPhase++;
                clearKeyState();
            }
        }
        collectGarbage();
        if (introPhase < 16) {
            introPhase++;
            return;
        }
        // Blinks: the text shows for 3 frames out of every 6.
        if (frameCount % 6L < 3L) {
            drawWrappedText(strings[161], 102, 180, 16);
        }
        if (introPhase == 19 && isKeyPressed(8208)) {
            if (GameScreen.mode == 16) {
                screenState = 10;
                return;
            }
            screenState = 5;
        }
    }

    private static void pickWinner() {
        int start = 0;
        int end = 3;
        if (currentPhase == firstPhase) {
            start = 4;
            end = 7;
        } else if (currentPhase == modeHard) {
            if (GameScreen.bestScores[0] == 0) {
                if (tileGrid[3][0] <= 0 && tileGrid[7][0] <= 0) {
                    end = 7;
                } else {
                    // Only rows 3 and 7 compete here, and a tie in column 0 goes to row 3.
                    start = tileGrid[3][0] >= tileGrid[7][0] ? 3 : 7;
                    end = 0;
                }
            } else {
                // Only column 0 of row 3 is cleared before rows 0..6 are ranked.
                tileGrid[3][0] = 0;
                end = 7;
            }
        }
        laneCount = start;
        // The loop end is exclusive, so the default range ranks rows 0..2 and firstPhase ranks
        // rows 4..6. When end is 0 the loop never runs and start wins outright. Column 0 is
        // compared first, then 1, 2 and 3, and only a strictly larger value replaces the leader,
        // so full ties keep the lower row.
        for (int j = start + 1; j < end; j++) {
            if (tileGrid[j][0] > tileGrid[laneCount][0]) {
                laneCount = j;
            } else if (tileGrid[j][0] == tileGrid[laneCount][0]) {
                if (tileGrid[j][1] > tileGrid[laneCount][1]) {
                    laneCount = j;
                } else if (tileGrid[j][1] == tileGrid[laneCount][1]) {
                    if (tileGrid[j][2] > tileGrid[laneCount][2]) {
                        laneCount = j;
                    } else if (tileGrid[j][2] == tileGrid[laneCount][2] && tileGrid[j][3] > tileGrid[laneCount][3]) {
                        laneCount = j;
                    }
                }
            }
        }
        Player2.selectPlayer(laneCount, false);
    }

    private static void drawResultScreen() {
        backTarget = 176;
        // The name is passed once with drawEnabled off before the centred layout below reads
        // fontWidth, so keep this call first.
        drawFrame(false);
        drawEnabled = false;
        // Rows 0..3 belong to the first pick (dragStart) and rows 4..7 to the second (fadeX).
        if (laneCount < 4) {
            drawWrappedText(dragStart == 0 ? GameScreen.emptyLabel : strings[237 + dragStart - 1], 92, 52, 8192);
            drawEnabled = true;
            // The 13 px icon, a 4 px gap and the text are centred on x 102. Example: fontWidth 40
            // puts the left edge at 102 - 57 / 2 = 74, the text at 91 and the backing panel at 76.
            drawWrappedText(dragStart == 0 ? GameScreen.emptyLabel : strings[237 + dragStart - 1], 102 - (GameScreen.fontWidth + 4 + 13) / 2 + 4 + 13, 52, 8192);
            drawPanel(0, -1, 102 - (GameScreen.fontWidth + 4 + 13) / 2 + 2, 50, 13, 10);
            sprites[22].draw(graphics, dragStart == 0 ? (int) saveData[74] : dragStart - 1, 102 - (GameScreen.fontWidth + 4 + 13) / 2, 48, 0, 0, -1);
        } else {
            drawWrappedText(fadeX == 0 ? GameScreen.emptyLabel : strings[237 + fadeX - 1], 92, 52, 8192);
            drawEnabled = true;
            drawWrappedText(fadeX == 0 ? GameScreen.emptyLabel : strings[237 + fadeX - 1], 102 - (GameScreen.fontWidth + 4 + 13) / 2 + 4 + 13, 52, 8192);
            drawPanel(0, -1, 102 - (GameScreen.fontWidth + 4 + 13) / 2 + 2, 50, 13, 10);
            sprites[22].draw(graphics, fadeX == 0 ? (int) saveData[74] : fadeX - 1, 102 - (GameScreen.fontWidth + 4 + 13) / 2, 48, 0, 0, -1);
        }
        drawWrappedText(lineWidth < 4 ? GameScreen.teamNames[lineWidth] : strings[lineWidth], 102, 68, 16);
        drawSprite(9, 2, animTick, 102, 88, 0, -1);
        // Rows 3 and 7 show only column 0 under their own label. The other rows show all four
        // columns.
        if (laneCount % 4 == 3) {
            drawWrappedText(strings[177], 25, 108, 8192);
        } else {
            drawWrappedText(strings[167], 25, 108, 8192);
        }
        drawWrappedText(new StringBuffer().append("").append(tileGrid[laneCount][0]).toString(), 179, 108, 8225);
        if (laneCount % 4 != 3) {
            drawWrappedText(strings[168], 25, 128, 8192);
            drawWrappedText(new StringBuffer().append("").append(tileGrid[laneCount][1]).toString(), 179, 128, 8225);
            drawWrappedText(strings[171], 25, 148, 8192);
            drawWrappedText(new StringBuffer().append("").append(tileGrid[laneCount][2]).toString(), 179, 148, 8225);
            drawWrappedText(strings[170], 25, 168, 8192);
            drawWrappedText(new StringBuffer().append("").append(tileGrid[laneCount][3]).toString(), 179, 168, 8225);
        }
        if (isKeyPressed(2105360)) {
            // saveData[64] of 1, 6 or 11 goes to screen 32 whatever the mode.
            if ((saveData[64] == 1) || (saveData[64] == 6) || (saveData[64] == 11)) {
                screenState = 32;
            } else if ((GameScreen.mode & 33) != 0) {
                setScreen(24, 0);
            } else if (GameScreen.mode == 4) {
                if ((saveData[20] != 3) && (saveData[20] != 8) && (saveData[20] != 13)) {
                    setScreen(76, 0);
                } else {
                    screenState = 20;
                    cursorRow = 0;
                }
            }
            clearKeyState();
        }
        // Advances to the last frame of animation 2 of sprite 9, then holds there.
        if (animTick < sprites[9].getFrameCount(2) - 1) {
            animTick += 1L;
        }
        drawMessage(true, 74, -1);
    }

    private static void drawSelectScreen() {
        // saveData[64] of 1 maps to variant 2, 6 maps to 1, and anything else to 0. The animation
        // index is variant * 2 + 1.
        int variant = saveData[64] == 1 ? 2 : saveData[64] == 6 ? 1 : 0;
        backTarget = GameScreen.mode == 32 ? 81 : GameScreen.mode == 1 ? 82 : 83;
        drawFrame(false);
        // Sprite 23 is loaded on the first frame and the method returns, so that frame shows the
        // loading text. It is released on confirm, so the next visit loads it again.
        if (sprites[23] == null) {
            drawLocalizedString(141);
            sprites[23] = new Sprite(readChunk(openResource(strings[32]), 0), 0);
            sprites[23].setAnimation(variant * 2 + 1, variant, variant, -1, true);
            clearKeyState();
            bannerMode = 1;
            return;
        }
        drawFormattedString(615, 102, 60, -1040187120);
        drawPanel(0, -1, 57, 131, 91, 43);
        sprites[23].drawExtended(graphics, variant, 102, 134, 0, 0, 0, variant * 2 + 1, -1);
        if (isKeyPressed(2105360)) {
            // Nonzero for mode 1 or 32, or any mode sharing those bits.
            if ((GameScreen.mode & 33) != 0) {
                setScreen(24, 0);
            } else if (GameScreen.mode == 4) {
                if ((saveData[20] != 3) && (saveData[20] != 8) && (saveData[20] != 13)) {
                    setScreen(76, 0);
                } else {
                    screenState = 20;
                    cursorRow = 0;
                }
            }
            releaseSprite(23);
            clearKeyState();
        }
        drawMessage(true, 74, -1);
    }

    private static void drawScoreTable() {
        backTarget = 166;
        drawFrame(false);
        drawWrappedText(strings[329], 10, 30, 8192);
        drawWrappedText(strings[178], 194, 30, 8224);
        int spare = 0;
        // The last right-hand value is set to 100 minus the last left-hand value before drawing.
        // Indices 0..8 form the left column and 9..17 the right.
        curveData[17] = (short) (100 - curveData[8]);
        for (int row = 0; row < 9; row++) {
            drawWrappedText(strings[167 + row], 102, 48 + row * 15, 8208);
            int leftHigher = 0;
            // The larger value of each pair gets its style value raised by one. Equal values leave
            // both unchanged.
            if (curveData[0 + row] > curveData[9 + row]) {
                leftHigher = 1;
            }
            drawWrappedText(new StringBuffer().append("").append(curveData[0 + row]).toString(), 10, 48 + row * 15, 8192 + leftHigher);
            int rightHigher = 0;
            if (curveData[9 + row] > curveData[0 + row]) {
                rightHigher = 1;
            }
            drawWrappedText(new StringBuffer().append("").append(curveData[9 + row]).toString(), 194, 48 + row * 15, 8224 + rightHigher);
        }
        if (isKeyPressed(2105360)) {
            screenState = 22;
            animTick = 0L;
            bannerMode = 1;
        }
        drawMessage(true, 74, -1);
    }

    private static void drawMenu() {
        // Loaded once per visit and set to null on both exits, so a later visit reads it again.
        if (mapBytes == null) {
            byte[] data = readChunk(openResource(strings[44]), 73);
            mapBytes = new byte[412];
            System.arraycopy(data, 0, mapBytes, 0, mapBytes.length);
        }
        int cursor = fadeTimer == 0 ? dragStart : fadeX;
        // Slot 50 exists only when saveData[17] is nonzero.
        int cellCount = saveData[17] == 0 ? 50 : 51;
        backTarget = 82;
        drawFrame(false);
        drawPanel(0, -1, 15, 33, 109, 30);
        if (fadeTimer == 1) {
            drawPanel(0, -1, 90, 81, 109, 30);
        }
        if (fadeTimer == 0) {
            drawPanel(16502133, -1, 10, 28, 109, 30);
        } else {
            drawPanel(6048337, -1, 10, 28, 109, 30);
            drawPanel(16502133, -1, 85, 76, 109, 30);
        }
        for (int row = 0; row < 4; row++) {
            drawPanel(0, -1, 79, 32 + row * 6, 30, 4);
            // mapBytes holds a 4-byte header, then 8 bytes per slot with one big-endian short per
            // stat row, so 4 + 51 * 8 = 412 covers slots 0..50. Example: slot 2, row 1 reads
            // offset 4 + 16 + 2 = 22.
            drawPanel(16748544, -1, 79, 32 + row * 6, readUnsignedShortBE(mapBytes, 4 + dragStart * 8 + 2 * row) * 30 / 30, 4);
            if (fadeTimer == 1) {
                drawPanel(0, -1, 96, 80 + row * 6, 30, 4);
                drawPanel(16748544, -1, 96, 80 + row * 6, readUnsignedShortBE(mapBytes, 4 + fadeX * 8 + 2 * row) * 30 / 30, 4);
            }
        }
        drawWrappedText("A", 116, 30, 8224);
        drawWrappedText("D", 116, 36, 8224);
        drawWrappedText("S", 116, 42, 8224);
        drawWrappedText("C", 116, 48, 8224);
        if (fadeTimer == 1) {
            drawWrappedText("A", 89, 78, 8192);
            drawWrappedText("D", 89, 84, 8192);
            drawWrappedText("S", 89, 90, 8192);
            drawWrappedText("C", 89, 96, 8192);
        }
        int selected = dragStart == 50 ? (int) saveData[74] : dragStart;
        drawPanel(0, -1, 17, 35, 13, 10);
        sprites[22].draw(graphics, selected, 15, 33, 0, 0, -1);
        drawWrappedText(dragStart == 50 ? GameScreen.emptyLabel : strings[237 + selected], 15, 48, 8192);
        if (fadeTimer == 1) {
            drawWrappedText(strings[179], 102, 64, 16);
            int otherSlot = fadeX == 50 ? (int) saveData[74] : fadeX;
            drawPanel(0, -1, 178, 83, 13, 10);
            sprites[22].draw(graphics, otherSlot, 176, 81, 0, 0, -1);
            drawWrappedText(fadeX == 50 ? GameScreen.emptyLabel : strings[237 + otherSlot], 189, 96, 8224);
        }
        drawPanel(5183488, -1, 0, 114, 204, 74);
        sprites[22].drawExtended(graphics, fadeDirection, 102, 118, 0, 0, 0, 0, -1);
        sprites[9].drawExtended(graphics, 3, 187, 117, 0, 0, 0, 0, -1);
        sprites[9].drawExtended(graphics, 4, 187, 174, 0, 0, 0, 0, -1);
        if (saveData[17] != 0 && fadeDirection == 1) {
            sprites[22].draw(graphics, saveData[74], 71, 132, 0, 0, -1);
        }
        // Cells 0..39 fill five rows of eight on page 0. Cells 40..50 fill two rows on page 1,
        // which fadeDirection tracks. Example: cell 43 sits at x 36 + 3 * 17 = 87, y 118.
        if (cursor >= 40) {
            drawWrappedText(strings[103], 3, 100, 0);
            drawPanel(-1, frameCount % 10L < 5L ? 65280 : 16777215, 36 + (cursor - 40) % 8 * 17, 118 + (cursor - 40) / 8 * 14, 14, 10);
        } else {
            drawWrappedText(strings[192], 3, 100, 0);
            drawPanel(-1, frameCount % 10L < 5L ? 65280 : 16777215, 36 + cursor % 8 * 17, 118 + cursor / 8 * 14, 14, 10);
        }
        if (isKeyPressed(2097152) || isKeyPressed(8208)) {
            if (fadeTimer == 0) {
                fadeTimer = 1;
                // The second pick starts one slot after the first and wraps to 0 at the last slot.
                fadeX = dragStart >= cellCount - 1 ? 0 : dragStart + 1;
                fadeDirection = fadeX >= 40 ? 1 : 0;
                drawMessage(true, 74, 75);
                return;
            }
            // Stored picks are shifted up by one so that 0 can stand for slot 50, which is shown
            // with saveData[74]. processStage and drawResultScreen undo this with "0 ?
            // saveData[74] : value - 1". Example: slot 12 is stored as 13, and slot 50 as 0.
            dragStart = dragStart == 50 ? 0 : dragStart + 1;
            fadeX = fadeX == 50 ? 0 : fadeX + 1;
            screenState = 14;
            mapBytes = null;
            backTarget = 82;
            drawFrame(false);
            drawLocalizedString(141);
            return;
        } else if (isKeyPressed(1048576)) {
            // Back from the second pick returns to the first. Back from the first leaves the
            // screen.
            if (fadeTimer == 1) {
                fadeTimer = 0;
                fadeDirection = dragStart >= 40 ? 1 : 0;
                return;
            }
            setScreen(24, 0);
            releaseSprite(23);
            mapBytes = null;
            return;
        } else if (isKeyPressed(1025)) {
            // Up, down, left and right are each tested in the same frame on the local cursor,
            // which is written back to dragStart or fadeX at the end.
            int previous = cursor;
            if (cursor >= 8) {
                if ((cursor -= 8) < 40 && previous >= 40) {
                    fadeDirection--;
                }
            } else {
                if (saveData[17] != 0) {
                    // Up from the top row jumps into the row starting at 48, clamped to the last
                    // slot. With slot 50 present, columns 3 and up go to 50. Without it, columns 2
                    // and up go to 49.
                    cursor = cursor > 2 ? 50 : 48 + cursor;
                } else {
                    cursor = cursor > 1 ? 49 : 48 + cursor;
                }
                fadeDirection = 1;
            }
        }
        if (isKeyPressed(65538)) {
            int previous = cursor;
            // Down stops at the last slot. From the row starting at 48 it returns to the top row
            // of page 0.
            if (cursor < 48) {
                if (cursor < 48) {
                    cursor += 8;
                }
                if (cursor >= cellCount) {
                    cursor = cellCount - 1;
                }
                if (cursor >= 40 && previous < 40) {
                    fadeDirection++;
                }
            } else {
                cursor -= 48;
                fadeDirection = 0;
            }
        }
        if (isKeyPressed(4100)) {
            // Left and right wrap within a row of eight. The short row wraps between 48 and the
            // last slot.
            if (cursor % 8 == 0) {
                if (cursor == 48) {
                    cursor = cellCount - 1;
                } else {
                    cursor = cursor + 8 - 1;
                }
            } else {
                cursor--;
            }
        }
        if (isKeyPressed(16392)) {
            if (cursor % 8 == 7) {
                cursor = cursor + 1 - 8;
            } else if (cursor == cellCount - 1) {
                cursor = 48;
            } else {
                cursor++;
            }
        }
        if (fadeTimer == 0) {
            dragStart = cursor;
        } else {
            fadeX = cursor;
        }
        drawMessage(true, 74, 75);
    }

    public static int screenState = 0;
    public static Display display = null;
    public static Graphics graphics;
    public static boolean running;
    public static boolean paused = false;
    public static boolean actionHeld = false;
    public static long frameCount;
    public static int frameDelay;
    public static int frameTime;
    public static Random random = new Random();
    public static Sprite[] sprites;
    // Pairs of (resource string index, byte length) for the background images
    public static final int[] levelPoints = {47, 11933, 48, 5625, 49, 12922, 50, 12000, 51, 25000, 52, 10313};
    public static int levelIndex2;
    public static int levelVariant;
    static int bannerMode;
    static int bonusTimer;
    static int fireTimer;
    static byte[] resourceData;
    static int cameraX;
    static int cameraY;
    static int offsetX;
    static int offsetY;
    static Unit[] units;
    static Actor[] actors;
    static long animTick;
    static short[] curveData;
    static Player2 player;
    static int choice;
    static int introPhase;
    static int fadeX;
    static int dragStart;
    static int fadeTimer;
    static int fadeDirection;
    static int mode;
    static byte[] levelBytes = null;
    static int levelIndex = 0;
    static int[] difficultyMap = {0, 1, 4, 5, 0};
    static final byte[] levelPairs = {6, 9, 13, 8, 24, 17, 14, 7, 21, 26, 23, 5, 3, 2, 29, 30, 32, 33, 36, 38};
    static int cursorRow = 0;
    public static int exitCode;
    public static int pressCount = 0;

    static int itemCount;
    static int laneIndex;
    static int laneCount;
    static short[][] tileGrid = new short[8][4];
    static byte[] mapBytes = null;
    static String[] strings;
    public static boolean canAcceptInput = true;
    static int backTarget;
    static int fontWidth;
    public static short[] bestScores;
    static int lineWidth;
    public static int difficulty3;
    public static int currentPhase = 0;
    public static int firstPhase = 1;
    public static int modeHard = 2;
    static int gameStage;

    public static short panelX = 19;
    public static short panelY = 185;
    static short panelRows = (short) ((panelY + 16 - 1) / 16);

    public static Image imageBack;
    public static Image imageFront;
    public static int fadeSteps;
    public static int fadeDelay;
    static int lastBackColumn;
    static int lastFrontColumn;
    static int lastBackRow;
    static int lastFrontRow;
    static int screenHeightTiles = (panelRows + 1) * 16;
    static Image buffer;

    public static Graphics bufferGraphics;

    public static final int[] layerSizes = {14, 11, 11};
    public static boolean drawEnabled = true;
    public static int frameSkip = 0;
    public static String emptyLabel;
    public static String[] teamNames = new String[4];
    static byte[] saveData;

    // Picks a random value in 225..232, skipping 226, 230 and the excluded one
    private static int readKey(int excluded) {
        int spare = 0;
        int key;
        // With excluded at -1, only 226 and 230 are skipped.
        while ((key = Actor.randomRange(225, 232)) == 226 || key == 230 || key == excluded) {
        }
        return key;
    }

}
