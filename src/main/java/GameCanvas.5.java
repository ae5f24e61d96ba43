import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	//=================================================================
	// Vars
	//=================================================================

	// handle midlet
	public static GloftSTFO midlet;

	// mode
	public static int screenState			= 0;
	public static Graphics graphics;

	// loading
	public static boolean loaded;
	public static boolean loading2			= false;

	// states
	public static boolean paused			= false;
	public static long startTime;
	public static long blinkTick;

	// current mode/page
	public static int currentMode;
	public static int pageIndex;
	public static int menuIndex;

	// sprites
	public static Sprite2[] sprites;

	public static int cursorX;
	static int pendingScreen;

	static int mapHeight;
	static int offsetX;
	static int offsetY;
	static int offsetX2;
	static int offsetY2;

	// units
	static Bounds[] units;

	static Sprite[] actors;
	static Sprite[] enemies;

	static long savedTick;

	static short[] cardData;

	static CombatSprite cursor;

	static Image backgroundImage;
	static Image backgroundImage2;
	static Image frameImage;

	static int offset4;
	static int subPage;

	static int colorIndex						= 0;
	static int animB							= 0;
	static int rightChoice;
	static int leftChoice;
	static int activeColumn;
	static int activeRow;
	static boolean bonusUnlocked;
	static boolean confirmed;

	static int gameMode;
	static boolean drawHeaderAndList			= false;
	static boolean autoSave						= false;

	static Image background						= null;

	static final int[] levelThresholds =
	{
		0x1316,
		0x282C,
		0x3c42,
		0x5056,
		0x5d62,
		0x6d75,
		0x7c83,
		0x8793,
		0x93a0,
	};


	static int loadStep							= 0;
	public static int combo;
	public static int hoverFrames;
	public static int minLevel					= 0;

	static int lastSelection;
	static int lastCommand2;

	static int pendingAction;

	static final int[][] buttonColorPairs =
	{
		{ -12309727, -13624056 },
		{ -7242240, -9940736 },
		{ -7322074, -10670080 },
		{ -6780110, -9352929 },
		{ -14188455, -15708876 },
	};
	static final int[][] frameColorTable =
	{
		{ -1721196, -1203596, -4752298, -6003138, -8764373, -807035, -4622251, -6596044 },
		{ -2451586, -4363444, -6859976, -9291229, -11394026, -3244189, -5413051, -7518165 },
	};

	static int selectedCell;
	public static int queueMark					= ((GameCanvas) null).queueHead;

	public static boolean loading;
	public static int cursorPos;

	// credits
	static int scrollY							= 0x14000;
	static int creditsLine;

	// strings
	static String[] strings;

	// record buffer
	public static byte[] recordData;

	public static int currentLevel;
	public static int menuCursor;
	public static boolean hasBackdrop;
	public static boolean dirtyFlag				= true;
	static int bannerY;

	static int cellWidth;
	public static int[] answerIndexes;


	static int defaultSubScreen					= 0;

	public static short[] clickSounds;

	public static int barWidth						= 160;

	static int activeTextSlot;
	public static boolean exitRequested;

	public static int difficulty;
	public static int collected					= 0;
	public static int enemySide					= 0;
	public static int lockedSide				= 2;
	public static int frameCounter				= 0;
	public static boolean resultStarted;
	static boolean clearBackground;
	static int dialogTimer;

	public static int activeTileId				= -1;
	public static int actionArg;
	public static int autoRepeatDelay			= 80;
	public static int actionPhase;
	public static boolean bannerShown;
	public static final int[] fontSizes = { 14, 11, 12 };
	public static boolean canContinue			= true;
	static boolean highlightText;
	static int pageStart;
	static int pageEnd;
	static int countA2;
	static int countB;
	static boolean hasSave;
	static int dialogIndex;
	public static String playerName;
	static char[] nameBuffer					= new char[8];
	public static String[] characterNames		= new String[4];
	static int cursorPos2;
	static byte[] saveData;
	public static int characterIndex;
	public static byte[][] dataBlocks;

	private static void updateCharacterEdit()
	{
		drawScreenBackground(false);

		// Sprites are loaded on this call and drawing resumes on the next.
		if (sprites[6] == null)
		{
			initSprites();
			applyCharacterLook();

			return;
		}

		int h1 = readRecordByteUnsigned(currentLevel, 5);

		drawTextBlock(characterNames[characterIndex], 120, 75, 16);

		drawPanel(0, -1, 0, 182, 240, 138);
		if (characterIndex == 0)
			drawMessageBox(new StringBuffer().append(strings[236]).append(" 2/3").toString());
		else
			drawMessageBox(new StringBuffer().append(strings[208]).append("-").append(characterIndex).append("   2/3").toString());

		if (menuCursor <= 2)
		{
			sprites[13].paintFrame(graphics, 1, 72, 132, 0, 0, 0, 0, 0xFFFFFFFF);
			sprites[13].paintFrame(graphics, 2, 170, 132, 0, 0, 0, 0, 0xFFFFFFFF);
		}

		drawPanel(0, -1, 73, 101, 94, 75);
		{
			sprites[13].paintFrame(graphics, 5, 120, 159, 0, 0, 0, 0, 0xFFFFFFFF);

			drawSpriteFrame(6, 0, blinkTick, 120, 159, 0, -1);
		}

		drawMenuItems(0);

		if (isKeyPressed(2097152))
		{
			switchScreen(67, 0);
			return;
		}


		if (isKeyPressed(1048576))
		{
			if (characterIndex == 0)
				switchScreen(61, 0);
			else
				switchScreen(61, 0);

			return;
		}

		if (isKeyPressed(8208) && menuCursor == 3)
		{
			randomizeSlot();

			return;
		}
		else
		if (isKeyPressed(20492))
		{
			int i1 = isKeyPressed(16392) ? +1 : -1;
			// Each character owns 13 save bytes from offset 82: byte 0 head shape, byte 1 head
			// colour, byte 2 body variant. Character 3 starts at 82 + 39 = 121.
			int i2 = 82 + characterIndex * 13;

			if (menuCursor == 0)
			{
				// Four head shapes cycle here; adding 4 before the modulo keeps the result
				// non-negative, because Java's % keeps the sign, so stepping back from 0 gives (0
				// + 4 - 1) % 4 = 3.
				saveData[i2 + 0] = (byte)((saveData[i2 + 0] + 4 + i1) % 4);
				applyHeadLook();
			}
			else
			if (menuCursor == 1 && saveData[i2 + 0] != 0)
			{
				saveData[i2 + 1] = (byte)((saveData[i2 + 1] + 5 + i1) % 5);
				applyHeadLook();
			}
			else
			if (menuCursor == 2)
			{
				saveData[i2 + 2] = (byte)((saveData[i2 + 2] + 2 + i1) % 2);
				applyCharacterLook();

				// flags which body variants are in use by the four characters
				saveData[81] = 0;

				for (int i3 = 0 ; i3 < 4 ; i3++)
				{
					if (saveData[82 + i3 * 13 + 2] == 0)
						saveData[81] |= 1;
					else
					if (saveData[82 + i3 * 13 + 2] == 1)
						saveData[81] |= 2;
				}
			}
		}
		else
		if (isKeyPressed(1025))
			menuCursor = (menuCursor + h1 - 1) % h1;
		else
		if (isKeyPressed(65538))
			menuCursor = (menuCursor + h1 + 1) % h1;
	}

	private static void setSpriteColors(int i1, int i2)
	{
		for (int i3 = 0 ; i3 < 2 ; i3++)
			sprites[i1].palette[8 + i3] = buttonColorPairs[i2][i3];
	}


	private static void applyHeadLook()
	{
		// Head shapes 0..3 map to frames 19..22.
		int i1 = 19 + saveData[82 + characterIndex * 13 + 0];

		setSpriteColors(6, saveData[82 + characterIndex * 13 + 1]);

		sprites[6].setFrameRange(0, i1, i1, 0xFFFFFFFF, false);

		sprites[6].copyFrames(6, 19, 19, i1);
	}

	private static void applyCharacterLook()
	{
		byte b1 = saveData[82 + characterIndex * 13 + 2];

		setSlotColors(6, 0, b1);

		applyHeadLook();

		setSlotColors(6 + saveData[76], saveData[77], b1);
		refreshLeftIcon();

		// Sprite 6 when saveData[79] is 0, otherwise 9 + value - 1, so 1 gives 9 and 2 gives 10.
		setSlotColors((saveData[79] == 0 ? 6 : (9 + saveData[79] - 1)), saveData[80], b1);
		refreshRightIcon();
	}

	private static void setSlotColors(int i1, int i2, int i3)
	{
		for (int i4 = 0 ; i4 < 8 ; i4++)
			sprites[i1].palette[i2 * sprites[i1].paletteStride + 0 + i4] = frameColorTable[i3][i4];
	}

	private static void drawStaticEffect()
	{
		bannerShown = true;

		if (barWidth > 0)
		{
			drawPanel(0, -1, 0, 0, 240, 320);

			barWidth -= 28;
		}
		else
			barWidth = 0;

		// The clip opens symmetrically around row 160 as barWidth drops by 28 per call: 132 gives
		// rows 132 to 188. barWidth can go below zero once, 20 to -8, before the next call pins it
		// at 0.
		setClipRect(graphics, 0, barWidth, 240, (160 - barWidth) * 2);

		for (int i1 = 0, d1, d2, i2 ; i1 < 320 ; i1 += d1)
		{
		 	// A random step of 0 becomes +1, so the colour always moves. colorIndex is clamped to
		 	// 0..14, so each palette needs at least 15 entries.
		 	i2 = ((d2 = Sprite.randomInRange(-3, 3)) == 0 ? +1 : d2);

		 	if ((colorIndex += i2) < 0)
		 		colorIndex = 0;
		 	else
		 	if (colorIndex > 14)
		 		colorIndex = 14;

		 	d1	= Sprite.randomInRange(3, 3 + 9);

			int[] a1;

			if (actionArg == 1)
				a1 = ColorPalettes.paletteA;
			else
			if (actionArg == 2)
				a1 = ColorPalettes.paletteB;
			else
				a1 = ColorPalettes.paletteC;

		 	graphics.setColor(a1[colorIndex < 0 ? 0 : colorIndex]);

		 	// Cuts the last strip so the strips end exactly at row 320.
		 	if (i1 + d1 > 320)
		 		d1 = 320 - i1;

		 	fillRectAt(0, i1, 240, d1);
		}
	}

	static void selectSlot(int slot)
	{
		if ((gameMode == 32 || gameMode == 1 || gameMode == 4) && selectedCell == -1)
		{
			// Each mode keeps its slot flags three bytes apart (32 at 8, 1 at 11, 4 at 14), so
			// slot must be 0..2. A slot is taken only when none is selected and its byte is 0, and
			// it is saved before the panel animation starts.
			int i1 = gameMode == 32 ? 8 : gameMode == 1 ? 11 : 14;

			if (saveData[i1 + slot] == 0)
			{
				// mark the slot as taken and save
				saveData[i1 + slot] = 1;

				syncRecordStore(true);

				actionPhase = 2;

				selectedCell = slot;

				actors[1].setAnim(0, actors[1].animFlags);
				exitRequested = false;
			}
		}
	}

	private static boolean drawPanelFrame(boolean visible)
	{
		// While the panel is still opening, the dialog paging counters are reset, so each message
		// starts from its first page.
		if (actors[1].animState == 0)
		{
			if (actors[1].animEnded)
				actors[1].setAnim(1, actors[1].animFlags);

			// reset
			dialogTimer			= 0;
			countB				= 0;
			countA2				= 0;
			pageEnd				= 0;
			pageStart			= 0;
			hasSave				= false;
		}

		// Actor coordinates are 8-bit fixed point, so the panel is centred at (120, 160) plus the
		// map offset.
		actors[1].posX = (offsetX + 120) << 8;
		actors[1].posY = (offsetY + 160) << 8;

		actors[1].paint(graphics, true);

		if (visible)
			sprites[11].paintFrame(graphics, 2, 1, 313, 0, 0, 0, 0, 0xFFFFFFFF);

		// True once the panel has finished opening; callers draw text only then.
		return (actors[1].animState == 1);
	}

	private static void updateSlotMessage()
	{
		actionPhase = 2;

		drawPanel(0, -1, 0, 0, 240, 44);
		drawPanel(0, -1, 0, 276, 240, 44);

		if (drawPanelFrame(true))
		{
			highlightText = true;
			// Needs selectedCell >= 0, which selectSlot sets before this screen runs.
			drawTextBlock(strings[218 + selectedCell], 76, 281, -1627381504);
			highlightText = false;
		}

		drawMenuHeaders(true, -1, 80);

		if (isKeyPressed(1048576) || (isKeyPressed(8208) && hasSave))
		{
			dialogTimer	= 0;
			actionPhase		= 0;
			selectedCell	= -1;

			if (activeTileId < 0)
			{
				exitRequested = true;
				return;
			}
		}
		else
		if (isKeyPressed(8208) && !hasSave)
			pageStart = pageEnd;
	}

	private static void chooseResultCombo()
	{
		if (gameMode == 16)
		{
			if (hoverFrames == 2)
				combo = 29;
			else
				combo = 28;
		}
		else
		if (collected == enemySide)
			combo = 29;
		else
		if (collected == lockedSide)
			combo = 30;
		else
			combo = 28;
	}

	private static void updateResult()
	{
		if (frameCounter == 0)
		{
			drawMapAt(offsetX + offsetX2, offsetY + offsetY2);

			paintWorld(false);
		}

		drawPanel(0, -1, 0, 276, 240, 44);

		drawPanel(16502133, -1, 0, 0, 240, 34);

		drawTextBlock(new StringBuffer().append("").append(clickSounds[0]).toString(), 112, 4, 4128);
		drawTextBlock(new StringBuffer().append("").append(clickSounds[1]).toString(), 128, 4, 4096);


		sprites[11].paintFrame(graphics, 48, 115, 6, 0, 0, 0, 0, 0xFFFFFFFF);


		drawTextBlock(leftChoice == 0 ? playerName : strings[237 + leftChoice - 1], 70, 23, 8208);
		drawTextBlock(rightChoice == 0 ? playerName : strings[237 + rightChoice - 1], 170, 23, 8208);

		drawPanel(0, -1, 64, 5, 18, 14);
		drawPanel(0, -1, 166, 5, 18, 14);

		sprites[26].paintModule(graphics, leftChoice == 0 ? saveData[74] : leftChoice - 1, 62, 3, 0, 0, 0xFFFFFFFF);
		sprites[26].paintModule(graphics, rightChoice == 0 ? saveData[74] : rightChoice - 1, 164, 3, 0, 0, 0xFFFFFFFF);

		if (resultStarted)
			drawPanelFrame(frameCounter < 60);

		// The first call only sends the start event and returns; frameCounter starts counting on
		// the next call.
		if (!resultStarted)
		{
			cursor.sendEvent(67108864, 1);
			resultStarted = true;
			return;
		}
		else
			frameCounter++;

		if (frameCounter >= 6 && frameCounter < 61)
		{
			if (frameCounter > 20 || combo != 0 && combo != 25)
				chooseResultCombo();

			if (difficulty < 4)
				drawTextBlock(strings[154], 120, 286, 16);

			if (frameCounter == 60)
				combo = -1;
		}
		else
		if (frameCounter == 61)
		{
			drawPanel(0, -1, 0, 150, 240, 32);
			drawTextBlock(strings[141], 120, 160, 17);

			pickBestRecord();

			// Capped at 20.
			if (saveData[64] < 20)
				saveData[64]++;

			syncRecordStore(true);
		}
		else
		if (frameCounter == 62)
		{
			// turn the raw counters into percentages
			cardData[2] = (cardData[1] == 0 ? (short) 0 : (short) (cardData[2] * 100 / cardData[1]));
			cardData[11] = (cardData[10] == 0 ? (short) 0 : (short) (cardData[11] * 100 / cardData[10]));
			// Turns the two counters into shares of their sum, e.g. 30 and 10 give 75 and 25. This
			// runs once, on frame 62, because it overwrites the raw counts.
			cardData[8] = (short) (cardData[8] * 100 / (cardData[8] + cardData[17]));
			cardData[17] = (short) (100 - cardData[8]);

			resultStarted = false;
			dirtyFlag = true;

			screenState = 9;
			pendingScreen = 1;
			initSprites2();

			frameCounter = 0;

			if (gameMode == 4)
			{
				if (collected == enemySide)
				{
					if (saveData[20] == 7 || saveData[20] == 12)
						adjustStats(30, -1);
					else
					if (saveData[20] == 2)
						saveData[19] = 0x01;

					saveData[20]++;

					adjustStats(10, -1);

					if (pendingAction < 4)
						adjustStats(5, pendingAction);
				}
				else
				{
					// In mode 4 a loss sends progress 0..2 to 13. Progress 3..7 goes to 8 if the
					// saveData[18] threshold is met, otherwise to 13. Progress of 8 or more goes
					// to 13.
					if (saveData[20] < 3)
						saveData[20] = 13;
					else
					if (saveData[20] < 8)
					{
						if (saveData[20] == 7)
							adjustStats(10, -1);
						else
						if (saveData[20] == 6)
							adjustStats(5, -1);

						if (saveData[18] == 1 && saveData[20] >= 7 || saveData[18] == 0 && saveData[20] >= 6)
							saveData[20] = 8;
						else
							saveData[20] = 13;
					}
					else
					{
						if (saveData[20] == 12)
							adjustStats(10, -1);
						else
						if (saveData[20] == 11)
							adjustStats(5, -1);

						saveData[20] = 13;
					}
				}

				rollLevelSlots();
			}
		}
	}

	private static void updateCommentary()
	{
		drawPanel(0, -1, 0, 0, 240, 44);
		drawPanel(0, -1, 0, 276, 240, 44);

		int d1 = Sprite.randomInRange(0, 100);

		// Draws a flicker line at depth i1 whenever the random value is a multiple of 2 * i1, so
		// small depths appear more often.
		for (int i1 = 2 ; i1 < 7 ; i1++)
			if (d1 % (2 * i1) == 0)
			{
				drawLine(0, 44 + i1 - 1, 240, 44 + i1 - 1);
				drawLine(0, 276 - i1 + 1, 240, 276 - i1 + 1);
			}

		drawLayoutItem(142);

		drawTextBlock(activeTextSlot < 4 ? characterNames[activeTextSlot] : strings[activeTextSlot], 235, 20, 8224);

		if (drawPanelFrame(true))
		{
			highlightText = true;
			drawTextBlock(strings[dialogIndex], 76, 281, -1627381504);
			highlightText = false;

			dialogTimer++;

			// After 20 frames the text pages forward on its own unless hasSave is set; the timer
			// then restarts.
			if (dialogTimer == 20 && !hasSave)
			{
				pageStart = pageEnd;
				dialogTimer = 0;
			}
			else
			if (dialogTimer == 21)
				dialogTimer = 0;
		}
		else
		{
			// hitFlag -1 means no hit, and it is tested before units is indexed.
			if (CombatSprite.hitFlag != -1 && units[CombatSprite.hitFlag].kind == 21)
				dialogIndex = 153;
			else
			{
				dialogIndex = 143 + Sprite.randomInRange(0, 5);

				if (leftChoice == 0x05 || leftChoice == 0x30)
				{
					if (CombatSprite.hitFlag >= 4)
						dialogIndex = 152;
					else
					if (CombatSprite.hitFlag == 1)
						dialogIndex = 149;
				}
				else
				if (rightChoice == 0x05 || rightChoice == 0x30)
				{
					if (CombatSprite.hitFlag < 4)
						dialogIndex = 151;
					else
					if (CombatSprite.hitFlag == 5)
						dialogIndex = 150;
				}
			}
		}

		drawMenuHeaders(true, -1, 80);

		// cursorPos walks a ring of 130 entries one step per call until it sits just behind
		// queueMark. (queueMark + 129) % 130 is queueMark - 1 wrapped, so queueMark 0 stops at
		// 129. The round-end check waits until then.
		if (cursorPos != (queueMark + 129) % 130)
		{
			cursorPos = (cursorPos + 130 + 1) % 130;
			return;
		}

		if (!checkRoundEnd())
			cursor.sendEvent(32, 0);

		loading = false;
		autoRepeatDelay = 80;
	}

	//=================================================================
	//
	//=================================================================

	public static void drawSpriteFrame(int index, int frame, long tick, int x, int y, int flags, int extra)
	{
		if (sprites[index] != null)
			sprites[index].paintAnimFrame(graphics, frame, (int)(tick % sprites[index].getFrameCount(frame)), x, y, 0, 0, 0, flags, extra);
	}

	private static void drawCreditsScroll()
	{
		setClipRect(graphics, 0, 60, 240, 220);

		int i1	= 0xA000;

		// Scrolls 640 / 256 = 2.5 pixels per call. The start value 0x14000 is 320 << 8, the bottom
		// edge of the screen.
		scrollY -= 640;

		int h2	= scrollY;

		for (int i3 = 0, h3 = 0 ; i3 < 9 ; i3++)
		{
			if (i3 == 0)
				h3 = 3;
			else
			if (i3 == 8)
				;
			else
			{
				canContinue = false;
				h3 = drawTextBlock(strings[549 + i3], 120, h2 >> 8, -268435184);
				canContinue = true;
			}

			// Positions are 8-bit fixed point. A block of 3 lines takes (3 + 1) * 14 = 56 pixels,
			// stored as 56 << 8.
			h3 = (h3 + 1) * fontSizes[0] << 8;

			// A block is drawn only while it overlaps the screen: its top is above y 320 and its
			// bottom is below y 0.
			if (i3 == 0 && h2 < 0x14000 && h2 + h3 > 0)
			{
				drawTextBlock(strings[549], 120, h2 >> 8, -268435184);
				drawTextBlock(new StringBuffer().append(strings[548]).append(" ").append(GloftSTFO.version).toString(), 120, (h2 >> 8) + (fontSizes[0] << 1), -268435183);
			}
			else
			if  (i3 != 8 && h2 < 0x14000 && h2 + h3 > 0)
				drawTextBlock(strings[549 + i3], 120, h2 >> 8, -268435184);
			else
			if (i3 == 8 && h2 < 0x14000)
			{
				// the last line stops in place and stays for a while
				if ((h2 += i1) < i1)
				{
					h2 = i1;
					creditsLine++;
				}

				if (creditsLine < 50)
					drawTextBlock(strings[557], 120, h2 >> 8, -268435184);
				else
					subPage++;
			}

			h2 += h3;
		}

		setClipRect(graphics, 0, 0, 240, 320);
	}

	private static void updateCredits()
	{
		drawScreenBackground(false);

		if (subPage == 0)
		{
			scrollY = 0x14000;
			creditsLine = 0;
			subPage = 1;
		}

		if (subPage == 1)
			drawCreditsScroll();

		if (subPage == 2)
			drawTextBlock(strings[557], 120, 160, 16);


		if (isKeyPressed(1048576))
			switchScreen(24, 0);


		drawMenuHeaders(true, -1, 75);
	}

	private static void updateHelp()
	{
		drawScreenBackground(false);

		drawMessageBox(new StringBuffer().append(strings[559]).append(" - ").append(strings[564 + subPage]).toString());

		drawTextBlock(strings[560 + subPage], 10, 85, -603971328);


		drawMenuHeaders(true, -1, 75);

		drawTextBlock(new StringBuffer().append(subPage + 1).append("/4").toString(), 120, 240, 17);

		sprites[13].paintFrame(graphics, 1, 108, 239, 0, 0, 0, 0, 0xFFFFFFFF);
		sprites[13].paintFrame(graphics, 2, 136, 239, 0, 0, 0, 0, 0xFFFFFFFF);


		// Four help pages; adding 4 keeps the backward step non-negative.
		if (isKeyPressed(16392))
			subPage = (subPage + 1) % 4;
		else
		if (isKeyPressed(4100))
			subPage = (subPage - 1 + 4) % 4;
		else
		if (isKeyPressed(1048576))
			switchScreen(24, 0);
	}


	private static void loadRecordTable()
	{
		try
		{
			DataInputStream stream = openResource(strings[43]);
			int count = stream.readUnsignedShort();

			// 7 bytes per record
			recordData = new byte[count * 7];
			// Each record is 7 bytes after an unsigned 16-bit count. Any failure leaves recordData
			// as it was.
			stream.readFully(recordData);
			closeStream(stream);
		}
		catch (Exception e1)
		{
		}
	}

	private static void updateMenu()
	{
		if (currentLevel == 24)
			requestScreen(0);
		drawMenu();
		handleInput();
	}

	private static void switchScreen(int screen, int menu)
	{
    	currentLevel = screen;
    	menuCursor = menu;
		pendingScreen = 1;

		if (screen == 24)
		{
			hasBackdrop = false;
			dataBlocks = null;
			menuCursor = defaultSubScreen;
			bannerY = 328;
			screenState = 3;
		}
		else
		if (screen == 40)
		{
			hasBackdrop = true;
			bannerY = -1;
			resetPending();
			screenState = 3;
			pendingScreen = 0;
			setRecordByte(42, 6, saveData[1]);
			setRecordByte(43, 6, saveData[2]);
		}
		else
		if (screen == 46)
		{
			if (saveData[17] != 0)
				screenState = 15;
			else
				switchScreen(51, 1);

			resetPending();
			requestScreen(1);
			bannerY = 83;
		}
		else
		if (screen == 49)
		{
			screenState = 18;
			bannerY = 83;
		}
		else
		if (screen == 51)
		{
			screenState = 16;
			bannerY = 83;

			initSaveData();
			syncRecordStore(true);
			copyStats(-1);
		}
		else
		if (screen == 52)
		{
			screenState = 11;
			bannerY = -1;

			cursorPos2 = playerName.length();

			if (cursorPos2 > 5)
				cursorPos2 = 5;
		}
		else
		if (screen == 53)
		{
			screenState = 12;
			bannerY = -1;

			pendingScreen = 2;
		}
		else
		if (screen == 61)
		{
			screenState = 11;
			bannerY = -1;

			int i1;

			// offset of the character's name in the save data
			if (characterIndex == 0)
				i1 = 28;
			else
			if (characterIndex == 1)
				i1 = 37;
			else
			if (characterIndex == 2)
				i1 = 46;
			else
				i1 = 55;

			// reset
			nameBuffer = new char[8];

			// Copies up to 8 name bytes, stopping at the first 0 byte.
			for (int i2 = 0 ; i2 < 8 && saveData[i1 + i2] != 0 ; i2++)
				nameBuffer[i2] = (char) saveData[i1 + i2];

			cursorPos2 = characterNames[characterIndex].length();

			if (cursorPos2 > 7)
				cursorPos2 = 7;
		}
		else
		if (screen == 62)
		{
			screenState = 19;
			bannerY = -1;

			if (sprites[6] != null)
				applyCharacterLook();
		}
		else
		if (screen == 67)
		{
			screenState = 13;
			bannerY = -1;
		}
		else
		if (screen == 76)
		{
			requestScreen(1);
			screenState = 6;
			bannerY = 83;
			dataBlocks = null;
			loadStep = 0;
			pendingScreen = 2;
		}
		else
		if (screen == 79)
		{
			screenState = 21;
			bannerY = 83;
			dataBlocks = null;
			confirmed = false;
			bonusUnlocked = true;
		}
		else
		if (screen == 81)
		{
			screenState = 23;
			bannerY = 208;
			dataBlocks = null;
		}
		else
		if (screen == 84)
		{
			screenState = 24;
			bannerY = 208;

			characterIndex = 1;

			if (sprites[6] != null)
				applyCharacterLook();
		}
		else
		if (screen == 91)
		{
			screenState = 4;
			resetPending();
			subPage = 0;
		}
		else
		if (screen == 85)
		{
			screenState = 27;
			resetPending();
			bannerY = 138;
			minLevel = 0;
			savedTick = blinkTick;
		}
		else
		if (screen == 94)
		{
			screenState = 28;
			bannerY = 123;
		}

		// Clears key state so the new screen starts with no keys pressed; dirtyFlag then forces a
		// full redraw.
		resetKeys();

		dirtyFlag = true;
	}


	private static void setRecordByte(int i1, int i2, int i3)
	{
		recordData[i1 * 7 + i2] = (byte) i3;
	}

	private static int readRecordByteUnsigned(int i1, int i2)
	{
		// Byte 5 of a level's record is read unsigned (0..255) and used as the number of menu
		// items.
		return recordData[i1 * 7 + i2] & 0xFF;
	}

	private static int readRecordByte(int i1, int i2)
	{
		return recordData[i1 * 7 + i2];
	}

	private static void drawMenu()
	{
		if (!hasBackdrop)
		{
			drawScreenBackground(hasBackdrop);
			drawMenuItems(1);
		}
		else
		{
			drawScreenBackground(hasBackdrop);
			drawMenuItems(1);
		}
	}

	private static void drawMessageBox(String text)
	{
		drawTextBlock(text, 5, 17, 0);

		drawPanel(0xff0000, -1, 0, 31, 15 + cellWidth, 4);
		drawSpriteFrame(13, 0, blinkTick, 5 + cellWidth, 6, 0, -1);
	}



	private static void drawScreenBackground(boolean statusOnly)
	{
		if (dirtyFlag)
		{
			setClipRect(graphics, 0, 0, 240, 320);

			if (!statusOnly)
			{
				drawPanel(0, -1, 0, 0, 240, 320);

				setClipRect(graphics, 0, 0, 240, 320);

				sprites[13].paintFrame(graphics, 0, 120, 0, 0, 0, 0, 0, 0xFFFFFFFF);

				if (bannerY >= 0)
					drawMessageBox(strings[bannerY]);
			}
			else
			{
				// clear the area above the map
				if (clearBackground)
				{
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, offsetY);
				}

				drawMapAt(offsetX + offsetX2, offsetY + offsetY2);
				paintWorld(false);
			}
		}
	}


	private static void ensureBackBuffer(int height)
	{
		if (answerIndexes == null)
		{
			// Allocated and filled with a single ARGB value only on the first call; later calls
			// reuse that size whatever height they pass.
			answerIndexes = new int[240 * height];

			for (int i2 = 0 ; i2 < answerIndexes.length ; i2++)
				answerIndexes[i2] = -1060555520;
		}
	}

	private static void drawMenuItems(int style)
	{
		setClipRect(graphics, 0, 0, 240, 320);

		int h1 = readRecordByteUnsigned(currentLevel, 5);

		int i2 = 0;
		int i3 = h1;

		int i4 = 0;			// start offsetX
		int i5 = 0;			// start offsetY
		int i6 = 0;			// step between items

		if (currentLevel == 46)
		{
			if (saveData[17] == 0)
				i2 = 1;
		}
		else
		if (hasBackdrop)
		{
			i4 = 25;
			i6 = 20;
			// Centres the items vertically, each 17 pixels tall with 3-pixel gaps. With 5 items,
			// (320 - 85 - 12) / 2 = 111.
			i5 = (320 - h1 * 17 - (h1 - 1) * 3) / 2;

			ensureBackBuffer(145);

			if (dirtyFlag)
				graphics.drawRGB(answerIndexes, 0, 240, 0, i5 - 10, 240, h1 * 20 + 25, true);
		}

		drawMenuHeaders(false, -1, -1);

		for (int i7 = i2 ; i7 < i3 ; i7++)
		{
			drawItem(i7, i4, i5, style);

			if (hasBackdrop)
				i5 += i6;
		}

	}
}
