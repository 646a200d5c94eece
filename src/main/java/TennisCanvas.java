import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class TennisCanvas extends Canvas implements Runnable, CommandListener
{
	private static final int[] ballFrames;
	private static final int[] shotSpriteOffsets;
	private static final byte[] animTimings;
	private static final short[] animFrames;
	private static byte labelBlink;
	private static final int[] serveTargets;
	private static final int[] rallyTargets;
	private static final int[] gamesPerSetOptions;
	private static final int[] pointValues;
	private static final String[] pointLabels;
	private static final int[] setCountOptions;
	private static int helpScroll;
	private static int helpPage;
	private static int resourceVariant;
	private Command leftCommand;
	private static int loadProgress;
	private Command rightCommand;
	private static int[] softKeyLabels;
	private static byte menuSelection;
	private static final int[] nearScales;
	private static final int[] farScales;
	private static final int[] tableA;
	private static final int[] indexTable;
	private static Player soundPlayer;
	private boolean paused;
	private static boolean commandsChanged;
	private Thread loaderThread;
	private static Font font;
	private static Graphics graphics;
	private static String[][] helpLines;
	private static Image[] images;
	private int heldKeys = 0;
	private static Tennis midlet;
	private static int keyState;
	private static Random random;
	private static int[] recordOffsets;
	private static final String[] mimeTypes = { "audio/x-wav", "audio/midi", "audio/mpeg", "application/x-smaf" };
	private static final short[] soundTypes = { 1, 1, 1, 1, 1, 1, 1, 1 };
	private static String[] text;
	private Thread thread = null;
	private static byte[] game;
	private static short[] shorts;
	private static int[] ints;
	private static long[] longs;

	static
	{
		short[] serveSpeeds = { 14000, 14000, 14000, 14000, 18000, 18000, 18000, 18000 };
		pointValues = new int[] { 0, 15, 30, 40, 78, 100 };
		pointLabels = new String[] { "0", "15", "30", "40", "-", "Adv" };
		gamesPerSetOptions = new int[] { 1, 3, 6 };
		setCountOptions = new int[] { 1, 3, 5 };
		softKeyLabels = new int[] { 0, 0 };
		keyState = 0;
		animFrames = new short[] { 512, 32767, 32767, 32767, 513, 514, 32767, 32767, 515, 32767, 32767, 32767, 516, 517, 518,
				519, 259, 260, 261, 260, 256, 257, 258, 257, 256, 32767, 32767, 32767, 0, 1, 2, 1, 259, 32767, 32767, 32767,
				3, 4, 5, 4, 261, 32767, 32767, 32767, 516, 517, 518, 519, 772, 32767, 32767, 32767, 773, 774, 775,
				32767, 773, 773, 773, 773, 1029, 1030, 1030, 1031, 1031, 1028, 32767, 32767, 771, 32767, 32767, 32767,
				770, 769, 768, 32767, 770, 770, 770, 770, 1027, 1026, 1025, 1024, 1024, 1027, 32767, 32767, 258, 32767,
				32767, 32767, 256, 257, 256, 257, 259, 32767, 32767, 32767, 260, 261, 262, 263, 3, 4, 5, 4, 0, 1, 2, 1,
				0, 32767, 32767, 32767, 1027, 1028, 1029, 1028, 5, 32767, 32767, 32767, 1024, 1025, 1026, 1025, 3,
				32767, 32767, 32767, 260, 261, 262, 263, 515, 32767, 32767, 32767, 514, 513, 512, 32767, 514, 514, 514,
				514, 771, 770, 769, 768, 768, 771, 32767, 32767, 516, 32767, 32767, 32767, 517, 518, 519, 32767, 517,
				517, 517, 517, 772, 773, 774, 775, 775, 772, 32767, 32767 };
		animTimings = new byte[] { 1, 1, 0, 2, 4, 2, 1, 1, 0, 4, 1, 1, 4, 4, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1,
				1, 0, 4, 1, 1, 1, 1, 0, 3, 1, 1, 4, 1, 1, 4, 1, 1, 2, 10, 1, 1, 1, 0, 3, 1, 1, 4, 1, 1, 4, 1, 1, 2, 10, 1,
				1, 1, 0, 2, 4, 2, 1, 1, 0, 4, 1, 1, 4, 4, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4, 1,
				1, 1, 1, 0, 3, 1, 1, 4, 1, 1, 4, 1, 1, 2, 10, 1, 1, 1, 0, 3, 1, 1, 4, 1, 1, 4, 1, 1, 2, 10, 1 };
		ballFrames = new int[] { 2, 131, 4, 4, 42, 132, 4, 3, 10, 131, 4, 4, 50, 132, 4, 3, 18, 131, 4, 4, 58, 132, 4, 3,
				25, 130, 6, 6, 65, 131, 6, 5, 33, 130, 6, 6, 73, 131, 6, 5 };
		shotSpriteOffsets = new int[] { 0, 8, 80, 8, 80, 0, 40, 8, 64, -8 };
		rallyTargets = new int[] { -208896, 577536, 0, 577536, 208896, 577536, -208896, 372736, 0, 372736, 208896, 372736,
				-208896, 167936, 0, 167936, 208896, 167936 };
		serveTargets = new int[] { -180224, 290816, -110592, 290816, -40960, 290816, -180224, 258048, -110592, 258048, -40960,
				258048, -180224, 225280, -110592, 225280, -40960, 225280 };
		farScales = new int[] { 4096, -9, 4022, 0, 4022, -4, 3986, -4, 3949, -4, 3913, -4, 3876, 0, 3876, -4, 3840, -4, 3803,
				-4, 3766, 0, 3766, -4, 3730, -4, 3693, -4, 3657, 0, 3657, -4, 3620, 0, 3620, -4, 3584, -4, 3547, -4, 3510,
				0, 3510, -4, 3474, 0, 3474, -4, 3437, 0, 3437, -4, 3401, 0, 3401, -4, 3364, 0, 3364, -4, 3328, 0 };
		nearScales = new int[] { 4096, 4, 4132, 0, 4132, 4, 4169, 4, 4205, 4, 4242, 4, 4278, 4, 4315, 4, 4352, 4, 4388, 0,
				4388, 4, 4425, 4, 4461, 4, 4498, 4, 4534, 4, 4571, 4, 4608, 4, 4644, 4, 4681, 9, 4754, 4, 4790, 4, 4827,
				4, 4864, 4, 4900, 4, 4937, 9, 5010, 4, 5046, 9, 5120, 4, 5156, 4, 5193, 4, 5229, 0 };
		indexTable = new int[] { 0, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536,
				1024, 1472, 1536, 1479, 1024, 1433, 1536, 1442, 1024, 1408, 1536, 1417, 1024, 1389, 1536, 1399, 1024,
				1376, 1536, 1385, 1024, 1365, 1536, 1374, 1024, 1356, 1024, 1340, 1024, 1326, 1024, 1313, 1024, 1301,
				1536, 1310, 1024, 1299, 1024, 1289, 1024, 1280, 1024, 1271, 1024, 1262, 0 };
		tableA = new int[] { 0, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 1536, 2048, 1621, 1536, 1609, 1536,
				1600, 1536, 1592, 2048, 1638, 1536, 1629, 2048, 1664, 1536, 1654, 2048, 1682, 1536, 1672, 2048, 1696,
				2048, 1716, 2048, 1735, 2048, 1751, 2048, 1766, 2048, 1779, 2560, 1815, 2048, 1825, 2048, 1834, 2048,
				1843, 2560, 1870, 2560, 1896, 2560, 1920, 2048, 1924, 2560, 1945, 0 };
		helpPage = 0;
		helpScroll = 0;
		helpLines = new String[3][];
		images = new Image[8];
		labelBlink = 0;
		commandsChanged = false;
		loadProgress = 0;
		menuSelection = 0;
		resourceVariant = 2;
	}

	public TennisCanvas(Tennis m)
	{
		loaderThread = null;
		paused = false;
		leftCommand = null;
		rightCommand = null;
		midlet = m;
		setCommandListener(this);
	}

	private void loadForState()
	{
		setSoftKeys(5, 5);
		loadProgress = 0;
		// The current state is the byte at 9 + game[8].
		switch (game[9 + game[8]])
		{
		case 11:
			loadResources();
			return;
		case 13:
			resetGame();
			break;
		default:
			break;
		}
	}

	private static void loadFont()
	{
		// System face, plain style, small size.
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public final void startGame()
	{
		try
		{
			// A second call only resumes: it sets the flags, clears the held keys and unpauses
			// without allocating again.
			if (thread != null)
			{
				ints[1] |= 0x02;
				ints[1] &= ~0x40;
				keyState = 0;
				ints[4] = 0;
				paused = false;
				return;
			}
			text = new String[99];
			longs = new long[4];
			ints = new int[133];
			shorts = new short[626];
			game = new byte[4454];
			recordOffsets = new int[6];
			random = new Random();

			game[26] = 0; // Enable the sound
			game[4356] = -1;
			game[4355] = -1;
			game[4357] = -1;
			// Vars for game records:
			recordOffsets[0] = 0;
			// Each record offset is the previous one plus its size: 0, 247, 260, 272, 380, 386.
			recordOffsets[1] = recordOffsets[0] + 247;
			recordOffsets[2] = recordOffsets[1] + 13;
			recordOffsets[3] = recordOffsets[2] + 12;
			recordOffsets[4] = recordOffsets[3] + 108;
			recordOffsets[5] = recordOffsets[4] + 6;

			// Screen size and the offsets that would centre a 176x220 area on it. The computed values
			// are then overridden below by a fixed 176x220 area at (0, 0).
			shorts[0] = (short) getWidth();
			shorts[1] = (short) getHeight();
			shorts[2] = (short) ((shorts[0] - 176) >> 1);
			shorts[3] = (short) ((shorts[1] - 220) >> 1);

			// Fixed screen size
			shorts[0] = 176;
			shorts[1] = 220;

			shorts[2] = 0;
			shorts[3] = 0;

			loadFont();

			// The cast assumes the font height fits in a byte.
			game[27] = (byte) font.getHeight(); // Font height
			ints[1] |= 0x0a;

			game[4] = 4;
			loadProgress = 0;
			game[5] = 0;
			game[4348] = 0;
			game[9 + game[8]] = 10;

			// Reads the property "Loading2" while resourceVariant is 2; getAppProperty returns null when
			// it is missing.
			text[4] = midlet.getAppProperty("Loading" + resourceVariant);
			text[5] = " ";
			text[0] = "";
			shorts[5] = 88;
		}
		catch (Exception e)
		{}
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Static entry point so other classes can run the private loadForState.
	 */
	static void callLoadForState(TennisCanvas canvas)
	{
		canvas.loadForState();
	}

	/**
	 * Runs the handler of the state on top of the stack. While the loader thread works, the
	 * game loop only repaints the loading screen.
	 */
	private void updateState(int state)
	{
		if (loaderThread != null && loaderThread.isAlive())
		{
			return;
		}
		switch (state)
		{
		case 10:
			game[9 + game[8]] = 11;
			startLoader();
			break;
		case 12:
			updateMainMenu();
			break;
		case 14:
			updatePlay();
			break;
		case 15:
			updatePointEnd();
			break;
		case 17:
			updateTournamentResult();
			break;
		case 21:
			updateProfile();
			break;
		case 4:
			updateSetup();
			break;
		case 16:
			updateResult();
			break;
		case 22:
			updateHelp();
			break;
		case 18:
			updatePause();
			break;
		case 19:
			updateInfo();
			break;
		case 1:
			stopMusic();
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
			break;
		default:
			break;
		}
	}

	/**
	 * Loads on loaderThread whatever the top state asks for (11: resources, 13: a new match).
	 */
	private void startLoader()
	{
		loaderThread = new Thread(new TennisAux(this));
		loaderThread.start();
	}

	/**
	 * Sets the two soft keys to text[left] and text[right]; 5 is the blank label and means no
	 * command. paint() builds the commands on the UI thread.
	 */
	private void setSoftKeys(int left, int right)
	{
		softKeyLabels[0] = left;
		softKeyLabels[1] = right;
		commandsChanged = true;
	}

	private void applySoftKeys()
	{
		commandsChanged = false;
		if (leftCommand != null)
		{
			removeCommand(leftCommand);
		}
		if (rightCommand != null)
		{
			removeCommand(rightCommand);
		}
		leftCommand = null;
		rightCommand = null;
		if (softKeyLabels[0] != 5 && text[softKeyLabels[0]] != null)
		{
			leftCommand = new Command(text[softKeyLabels[0]], Command.BACK, 1);
			addCommand(leftCommand);
		}
		if (softKeyLabels[1] != 5 && text[softKeyLabels[1]] != null)
		{
			rightCommand = new Command(text[softKeyLabels[1]], Command.SCREEN, 2);
			addCommand(rightCommand);
		}
	}

	private void stopMusic()
	{
		if (soundPlayer != null)
		{
			try
			{
				soundPlayer.stop();
				soundPlayer.close();
			}
			catch (Throwable t)
			{}
			soundPlayer = null;
		}
	}

	/**
	 * Copies count bytes of data from offset into game (type 0), shorts (type 1, 16-bit) or ints
	 * (type 3, 32-bit) from index on, big-endian. A missing source is ignored.
	 */
	private static void readArray(byte[] data, int type, int offset, int index, int count)
	{
		if (data == null)
		{
			return;
		}
		for (int i = 0; i < count; i += type + 1)
		{
			int value = readInt(type + 1, data, offset + i);
			if (type == 0)
			{
				game[index++] = (byte) value;
			}
			else if (type == 1)
			{
				shorts[index++] = (short) value;
			}
			else
			{
				ints[index++] = value;
			}
		}
	}

	/**
	 * Writes length bytes of src from srcOffset into record 1 of "TennisS88" at offset, creating
	 * the 404-byte record when there is none. The rest of the record keeps its bytes.
	 */
	private static void saveRecord(int offset, byte[] src, int srcOffset, int length)
	{
		try
		{
			final RecordStore recordStore = RecordStore.openRecordStore("TennisS88", true);
			byte[] recordData = new byte[recordOffsets[5] + 18];
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(recordData, 0, recordData.length);
			}
			else
			{
				byte[] stored = recordStore.getRecord(1);
				System.arraycopy(stored, 0, recordData, 0, Math.min(stored.length, recordData.length));
			}
			System.arraycopy(src, srcOffset, recordData, offset, length);
			recordStore.setRecord(1, recordData, 0, recordData.length);
			recordStore.closeRecordStore();
		}
		catch (Exception ex)
		{}
	}

	/**
	 * State 21, the player's profile (screen 3): control mode, character and court of record 1.
	 * Fire or the back key saves it and returns to the main menu.
	 */
	private void updateProfile()
	{
		if ((ints[1] & 8) != 0)
		{
			game[50] = 3;
			setSoftKeys(7, 5);
		}
		moveListCursor();
		switch (game[49])
		{
		case 0:
			game[4364] = stepOption(game[4364], 1, 3);
			break;
		case 1:
			game[4365] = stepOption(game[4365], 1, 3);
			game[4372] = game[4365];
			game[4366] = handednessOf(game[4365]);
			break;
		default:
			game[4367] = stepOption(game[4367], 1, 3);
			break;
		}
		if ((ints[4] & 0x210020) != 0)
		{
			saveRecord(recordOffsets[1], game, 4360, 13);
			saveRecord(recordOffsets[4], game, 4372, 6);
			saveTournamentDraw();
			showMainMenu();
		}
	}

	/**
	 * State 22, the help (screen 12): left/right turns the page, up/down scrolls it by a line.
	 * Fire or the back key returns to the main menu.
	 */
	private void updateHelp()
	{
		if ((ints[1] & 8) != 0)
		{
			ints[1] &= ~8;
			if (helpLines[0] == null)
			{
				loadHelpText();
			}
			helpPage = 0;
			helpScroll = 0;
			game[5] = 12;
			setSoftKeys(7, 5);
		}
		if ((ints[4] & 0x2092) != 0 && helpPage > 0)
		{
			helpPage--;
			helpScroll = 0;
		}
		if ((ints[4] & 0x4248) != 0 && helpPage < 2)
		{
			helpPage++;
			helpScroll = 0;
		}
		if ((ints[4] & 0x100e) != 0 && helpScroll > 0)
		{
			helpScroll--;
		}
		// drawHelpPage shows 11 lines, so the last line stops at the bottom of the screen.
		if ((ints[4] & 0x8380) != 0 && helpScroll < helpLines[helpPage].length - 11)
		{
			helpScroll++;
		}
		if ((ints[4] & 0x210020) != 0)
		{
			showMainMenu();
		}
	}

	/**
	 * Called by Tennis.destroyApp: saves the game and stops it and the music. A match in play
	 * (states 14, 15, 18 and 19) is marked in record 1 to be resumed at the next start; after
	 * anything else there is none to resume.
	 */
	final void shutdown()
	{
		int state = game[9 + game[8]];
		if (state < 14 || state > 19 || state == 16 || state == 17)
		{
			game[4371] = 0;
		}
		saveRecord(recordOffsets[1], game, 4360, 13);
		pause();
		stopMusic();
	}

	/**
	 * State 18, the pause menu (screen 10): continue, or quit to the main menu. Continuing goes
	 * back to the point in play (state 14 at stack index 2) or to the point's end (state 15),
	 * whose score is not counted again once its first frame has run.
	 */
	private void updatePause()
	{
		if ((ints[1] & 8) != 0)
		{
			ints[1] &= ~8;
			game[5] = 10;
			game[49] = 0;
			game[50] = 2;
			setSoftKeys(7, 5);
			stopMusic();
		}
		if ((ints[4] & 0x100e) != 0)
		{
			game[49] = 0;
		}
		if ((ints[4] & 0x8380) != 0)
		{
			game[49] = 1;
		}
		if ((ints[4] & 0x200000) != 0 || ((ints[4] & 0x10020) != 0 && game[49] == 0))
		{
			ints[2] |= 0x80000;
			if (game[8] == 2)
			{
				game[9 + game[8]] = 14;
				ints[1] |= 8;
			}
			else
			{
				game[9 + game[8]] = 15;
				if ((ints[1] & 0x800) != 0)
				{
					game[5] = 6;
					setSoftKeys(30, 5);
				}
				else
				{
					ints[1] |= 8;
				}
			}
		}
		else if ((ints[4] & 0x10020) != 0)
		{
			showMainMenu();
		}
	}

	/**
	 * State 19, the score during play (screen 9): the sound key text[54] ('#') turns the sound
	 * on and off, kept in record 0; any other choice returns to the point.
	 */
	private void updateInfo()
	{
		if ((ints[1] & 8) != 0)
		{
			ints[1] &= ~8;
			game[5] = 9;
			setSoftKeys(7, 5);
		}
		if ((ints[4] & 0x800) != 0)
		{
			game[26] = (byte) (game[26] == 0 ? 1 : 0);
			stopMusic();
			saveRecord(recordOffsets[0], game, 5, 247);
		}
		else if ((ints[4] & 0x610020) != 0)
		{
			ints[2] |= 0x80000;
			ints[1] |= 8;
			game[9 + game[8]] = 14;
		}
	}

	/**
	 * Goes to the main menu through the loading screen.
	 */
	private static void showMainMenu()
	{
		loadProgress = 0;
		game[5] = 0;
		ints[1] |= 8;
		game[8] = 0;
		game[9] = 12;
	}

	/**
	 * Up/down moves the list cursor game[49] over game[50] rows and the row highlight with it.
	 * The first frame of a list state also sets up screen 3.
	 */
	private static void moveListCursor()
	{
		int row = game[49];
		if ((ints[1] & 8) != 0)
		{
			ints[1] &= ~8;
			game[5] = 3;
			ints[10] = 40 + row * 19;
			ints[2] |= 0x80007;
		}
		if ((ints[4] & 0x100e) != 0 && row > 0)
		{
			row--;
		}
		if ((ints[4] & 0x8380) != 0 && row < game[50] - 1)
		{
			row++;
		}
		if (row != game[49])
		{
			game[49] = (byte) row;
			ints[13] = ints[10];
			ints[10] = 40 + row * 19;
			ints[2] |= 6;
		}
	}

	/**
	 * Left/right steps value through min..max, wrapping round.
	 */
	private static byte stepOption(int value, int min, int max)
	{
		if ((ints[4] & 0x2092) != 0)
		{
			value = value <= min ? max : value - 1;
			ints[2] |= 4;
		}
		if ((ints[4] & 0x4248) != 0)
		{
			value = value >= max ? min : value + 1;
			ints[2] |= 4;
		}
		return (byte) value;
	}

	/**
	 * Background of the list screens, with 19-pixel rows.
	 */
	private static void drawListBackground()
	{
		graphics.setColor(0x103060);
		graphics.fillRect(0, 0, 176, 220);
		graphics.setColor(46320);
		graphics.fillRect(0, 40, 176, game[50] * 19);
	}

	private static void drawProfileLabels()
	{
		drawListLabels(15, 16, game[50]);
	}

	/**
	 * Draws text[title] in the title bar and text[first...] as the row names.
	 */
	private static void drawListLabels(int title, int first, int rows)
	{
		drawTitle(text[title]);
		for (int i = 0; i < rows; i++)
		{
			drawOutlinedString(16777215, text[first + i], 4, 42 + i * 19, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The title bar at the top of the menu screens.
	 */
	private static void drawTitle(String title)
	{
		graphics.setColor(255);
		graphics.fillRect(0, 0, 176, 30);
		drawOutlinedString(16776960, title, 176 / 2, 8, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Draws value at the right of the given list row, clearing the old one first.
	 */
	private static void drawRowValue(int row, String value)
	{
		graphics.setColor(46320);
		graphics.fillRect(80, 41 + row * 19, 95, 17);
		drawOutlinedString(16776960, value, 170, 42 + row * 19, Graphics.TOP | Graphics.RIGHT);
	}

	private static void drawProfileValues()
	{
		drawRowValue(0, text[18 + game[4364]]);
		drawRowValue(1, text[25 + game[4365]]);
		drawRowValue(2, text[31 + game[4367]]);
	}

	/**
	 * Screen 4, the main menu: its items text[11...] with the cursor game[49] highlighted.
	 */
	private static void drawMainMenu()
	{
		drawImageClip(images[1], 0, 0, 0, 0, 176, 220);
		drawOutlinedString(16776960, text[9], 176 / 2, 20, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < game[50]; i++)
		{
			drawOutlinedString(i == game[49] ? 16776960 : 16777215, text[11 + i], 176 / 2, 70 + i * 24, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private void updateOpponent()
	{
		// Saves last frame's position and move flags before clearing shorts[574];
		// computeOpponentMove compares the new flags with shorts[591].
		ints[79] = ints[77];
		ints[80] = ints[78];
		shorts[591] = shorts[574];
		shorts[574] = 0;
		if (game[4430] == 0 || game[4430] == 2 || game[4430] == 1)
		{
			updateOpponentServe();
		}
		if (4 <= game[4430])
		{
			updateOpponentAi();
		}
		stepPlayerPosition(1);
		updateAnimation(1);
		advanceFrame(1);
		if ((ints[87] & 1) != 0)
		{
			updateRacket(1);
			// Once updateRacket clears the stroke bit, ints[109] goes back to 0 so moveToBall
			// can schedule the next hit.
			if ((ints[87] & 1) == 0)
			{
				ints[109] = 0;
			}
		}
		ints[108]++;
	}

	private void updateOpponentAi()
	{
		computeOpponentMove();
		if (game[4430] != 16 && game[4430] != 21)
		{
			if (4 <= game[4430] && game[4430] <= 10)
			{
				updatePlayer(1);
			}
			if (ints[108] == ints[109])
			{
				chooseOpponentStrokeFlags();
				startStroke(1);
				chooseOpponentTarget();
				ints[87] |= 1;
			}
			if ((ints[87] & 1) != 0)
			{
				updateStroke(1);
			}
		}
		else
		{
			endFollowThrough(1);
		}
	}

	private void computeOpponentMove()
	{
		int predict;
		if (game[4429] == 0)
		{
			if ((ints[21] & 8) != 0)
			{
				predict = 0;
			}
			else
			{
				predict = 1;
			}
		}
		else if ((ints[21] & 0x10) != 0)
		{
			predict = 0;
		}
		else
		{
			predict = 1;
		}
		if (predict != 0)
		{
			moveToBall();
		}
		else
		{
			followPlayer();
		}
		// A changed move only takes effect after a delay
		if ((shorts[574] & ~0x100) != (shorts[591] & ~0x100))
		{
			if (ints[110] == ints[108])
			{
				ints[110] = 0;
			}
			else
			{
				if (ints[110] == 0)
				{
					ints[110] = ints[108] + game[4440];
				}
				shorts[574] = (short) (shorts[591] & ~0x100);
			}
		}
		else
		{
			ints[110] = 0;
		}
	}

	/**
	 * Mirrors every coordinate when game[4429] is 1, so the prediction below only has to handle
	 * one direction of play.
	 */
	private static void moveToBall()
	{
		int x = ints[77];
		int z = ints[78];
		int ballX = ints[114];
		int ballZ = ints[115];
		int ballY = ints[116];
		int targetZ = ints[118];
		int stepX = ints[127];
		int stepZ = ints[128];
		int speedY = ints[129];
		int gravity = ints[126];
		if (game[4429] == 1)
		{
			x = -x;
			z = -z;
			ballX = -ballX;
			ballZ = -ballZ;
			targetZ = -targetZ;
			stepX = -stepX;
			stepZ = -stepZ;
		}
		if (targetZ - ballZ > 0 && ballZ >= z && stepZ != 0)
		{
			// Step the ball forward until it reaches the racket line
			int steps = 0;
			int bounceZ = 0;
			// Simulates the ball one step at a time until its z is no greater than the opponent's
			// z; steps counts the frames until it arrives.
			do
			{
				speedY += gravity;
				ballX += stepX;
				ballZ += stepZ;
				ballY += speedY;
				steps++;
				// bounceZ keeps the z of the first step below the ground; 0 means no bounce was
				// seen.
				if (ballY < 0 && bounceZ == 0)
				{
					bounceZ = ballZ;
				}
			}
			while (ballZ > z);
			// 49152 is the sideways dead zone; a ball within 49152 of x on either side sets no
			// left or right flag.
			if (bounceZ != 0 && z < bounceZ - 196608)
			{
				if (ballX < x - 49152)
				{
					shorts[574] |= 0x10;
				}
				else if (ballX > x + 49152)
				{
					shorts[574] |= 0x20;
				}
				else
				{
					shorts[574] |= 1;
				}
			}
			else if (ballY > 139264)
			{
				if (ballX < x - 49152)
				{
					shorts[574] |= 0x40;
				}
				else if (ballX > x + 49152)
				{
					shorts[574] |= 0x80;
				}
				else
				{
					shorts[574] |= 2;
				}
			}
			else if (ballX < x - 49152)
			{
				shorts[574] |= 4;
			}
			else if (ballX > x + 49152)
			{
				shorts[574] |= 8;
			}
			// Schedules the hit only for a close ball with no hit pending, e.g. steps 4 at frame
			// 100 gives a hit at frame 102.
			if (steps < 5 && ints[109] == 0)
			{
				ints[109] = ints[108] + steps - 2;
			}
			ints[111] = 0;
			ints[112] = 0;
		}
	}

	private static void followPlayer()
	{
		int x = ints[77];
		int z = ints[78];
		int playerX = ints[43];
		int playerZ = ints[44];
		// nextInt() % 409600 may be negative; negating it gives a roll in 0..409599, so roll <=
		// ints[88] happens with odds of about ints[88] in 409600.
		int roll = random.nextInt() % 409600;
		if (roll < 0)
		{
			roll = -roll;
		}
		if (game[4429] == 1)
		{
			x = -x;
			z = -z;
			playerX = -playerX;
			playerZ = -playerZ;
		}
		// ints[112] of 0 means no target z has been chosen yet.
		if (ints[112] == 0)
		{
			if (roll <= ints[88])
			{
				if (playerZ <= 401408)
				{
					ints[111] = 0;
					ints[112] = -ints[90];
				}
				else
				{
					ints[111] = 0;
					ints[112] = -ints[89];
				}
			}
			else
			{
				ints[111] = 0;
				ints[112] = -ints[90];
			}
		}
		// Near the net the target x follows half of the player's x.
		if (ints[112] > -401408)
		{
			ints[111] = playerX >> 1;
		}
		int targetX = ints[111];
		int targetZ = ints[112];
		// 20480 is the dead zone around the target on both axes.
		if (z < targetZ - 20480)
		{
			if (x < targetX - 20480)
			{
				shorts[574] |= 0x20;
			}
			else if (x > targetX + 20480)
			{
				shorts[574] |= 0x10;
			}
			else
			{
				shorts[574] |= 1;
			}
		}
		else if (z > targetZ + 20480)
		{
			if (x < targetX - 20480)
			{
				shorts[574] |= 0x80;
			}
			else if (x > targetX + 20480)
			{
				shorts[574] |= 0x40;
			}
			else
			{
				shorts[574] |= 2;
			}
		}
		else if (x < targetX - 20480)
		{
			shorts[574] |= 8;
		}
		else if (x > targetX + 20480)
		{
			shorts[574] |= 4;
		}
	}

	private void updateOpponentServe()
	{
		if (game[4430] == 0)
		{
			if (ints[108] < 60)
			{
				chooseServeAim();
			}
			if (ints[108] == 60)
			{
				tossOpponentServe();
			}
		}
		if (game[4430] == 0 || game[4430] == 1)
		{
			ints[2] |= 0x10000;
		}
		if (game[4430] == 2)
		{
			// A tossed ball that falls below 20480 is caught: the ball is held at 20480 and the
			// serve state is reset.
			if (ints[116] < 20480)
			{
				ints[126] = 0;
				ints[129] = 0;
				ints[116] = 20480;
				game[4441] = -1;
				game[4431] = 0;
				ints[87] = 0;
				return;
			}
			if (ints[108] == ints[109])
			{
				startStroke(1);
				chooseOpponentTarget();
				ints[109] = 0;
			}
		}
	}

	private static void chooseServeAim()
	{
		if (ints[108] == 1)
		{
			// Chosen once at frame 1: an offset of 0..94207, whose sign depends on the side and on
			// game[4387], flipped again with odds ints[102] in 409600.
			int offset = random.nextInt() % 94208;
			if (offset < 0)
			{
				offset = -offset;
			}
			int roll = random.nextInt() % 409600;
			if (roll < 0)
			{
				roll = -roll;
			}
			if (((game[4429] == 0) && (game[4387] == 1)) || ((game[4429] == 1) && (game[4387] == 0)))
			{
				offset = -offset;
			}
			if (roll <= ints[102])
			{
				offset = -offset;
			}
			// Target position on the x axis
			ints[111] = ints[77] + offset;
		}
		// From frame 10 the server walks 12288 per frame toward the chosen x.
		if (ints[108] >= 10)
		{
			if (ints[111] - ints[77] > 0)
			{
				ints[77] += 12288;
			}
			if (ints[111] - ints[77] < 0)
			{
				ints[77] -= 12288;
			}
		}
		if (ints[108] == 20)
		{
			game[4431] = 1;
		}

		// Keep the ball beside the server
		if (game[4429] == 0)
		{
			if (game[4428] == 1)
			{
				ints[114] = ints[77] + 12288;
			}
			else
			{
				ints[114] = ints[77] - 12288;
			}
		}
		else
		{
			if (game[4428] == 1)
			{
				ints[114] = ints[77] - 12288;
			}
			else
			{
				ints[114] = ints[77] + 12288;
			}
		}
	}

	private static void tossOpponentServe()
	{
		int roll = random.nextInt() % 409600;
		if (roll < 0)
		{
			roll = -roll;
		}
		// Splits 0..409599 into three bands: up to ints[105] gives flag 4, the next ints[106]
		// gives flag 8, the rest gives flag 2.
		if (roll <= ints[105])
		{
			ints[87] |= 4;
		}
		else if (ints[105] < roll && roll <= ints[105] + ints[106])
		{
			ints[87] |= 8;
		}
		else
		{
			ints[87] |= 2;
		}
		game[4431] = 2;
		game[4441] = 0;
		// Toss: upward speed and gravity.
		ints[129] = 10440;
		ints[126] = -633;
		// (nextInt() & 0xff) % 9 is 0..8, so the hit lands 10 to 18 frames after the toss.
		ints[109] = ints[108] + 10 + (random.nextInt() & 0xff) % 9;
	}

	private void updateHumanPlayer()
	{
		ints[45] = ints[43];
		ints[46] = ints[44];
		shorts[545] = 0;

		if (game[4418] == 0 || game[4418] == 2)
		{
			updateHumanServe();
		}

		if (4 <= game[4418])
		{
			updatePlayerControl();
		}

		stepPlayerPosition(0);
		updateAnimation(0);
		advanceFrame(0);
		if ((ints[53] & 1) != 0)
		{
			updateRacket(0);
			if ((ints[53] & 1) == 0)
			{
				ints[75] = 0;
			}
		}
		ints[74]++;
	}

	private void updatePlayerControl()
	{
		// Turn the pressed keys into move flags, mirrored on the far side of the court
		if (game[4417] == 0)
		{
			if ((ints[7] & 2) != 0)
			{
				shorts[545] |= 0x10;
			}
			if ((ints[7] & 4) != 0)
			{
				shorts[545] |= 1;
			}
			if ((ints[7] & 8) != 0)
			{
				shorts[545] |= 0x20;
			}
			if ((ints[7] & 0x10) != 0)
			{
				shorts[545] |= 4;
			}
			if ((ints[7] & 0x40) != 0)
			{
				shorts[545] |= 8;
			}
			if ((ints[7] & 0x80) != 0)
			{
				shorts[545] |= 0x40;
			}
			if ((ints[7] & 0x100) != 0)
			{
				shorts[545] |= 2;
			}
			if ((ints[7] & 0x200) != 0)
			{
				shorts[545] |= 0x80;
			}
		}
		else
		{
			if ((ints[7] & 2) != 0)
			{
				shorts[545] |= 0x80;
			}
			if ((ints[7] & 4) != 0)
			{
				shorts[545] |= 2;
			}
			if ((ints[7] & 8) != 0)
			{
				shorts[545] |= 0x40;
			}
			if ((ints[7] & 0x10) != 0)
			{
				shorts[545] |= 8;
			}
			if ((ints[7] & 0x40) != 0)
			{
				shorts[545] |= 4;
			}
			if ((ints[7] & 0x80) != 0)
			{
				shorts[545] |= 0x20;
			}
			if ((ints[7] & 0x100) != 0)
			{
				shorts[545] |= 1;
			}
			if ((ints[7] & 0x200) != 0)
			{
				shorts[545] |= 0x10;
			}
		}
		if (game[4418] != 16 && game[4418] != 21)
		{
			if (4 <= game[4418] && game[4418] <= 10)
			{
				updatePlayer(0);
			}
			if (game[4364] == 1)
			{
				scheduleAutoHit();
				if (ints[74] == ints[75])
				{
					chooseStrokeFlags();
					startStroke(0);
					chooseShotTarget();
					// Bit 0x2000000 blocks another stroke until it is cleared, so holding a key
					// does not swing every frame.
					ints[53] |= 0x2000001;
				}
			}
			else if (game[4364] == 2)
			{
				if ((ints[7] & 0x20) != 0 && (ints[53] & 0x2000000) == 0 && canReturnBall(0))
				{
					chooseStrokeFlags();
					startStroke(0);
					classifyInput();
					ints[53] |= 0x2000001;
				}
			}
			else if ((ints[7] & 0xc21) != 0 && (ints[53] & 0x2000000) == 0 && canReturnBall(0))
			{
				applyStrokeFlags();
				startStroke(0);
				classifyInput();
				ints[53] |= 0x2000001;
			}
			if ((ints[53] & 1) != 0)
			{
				updateStroke(0);
			}
		}
		else
		{
			endFollowThrough(0);
		}
	}

	private void updateHumanServe()
	{
		if (game[4418] == 0)
		{
			// In automatic mode (game[4364] == 1) the serve branch below moves the player.
			if (game[4364] != 1 && ((ints[4] & 0x2092) != 0 || (ints[4] & 0x4248) != 0))
			{
				movePlayer();
			}
			if (game[4364] == 1)
			{
				// A serve starts only while none of the direction bits 0x1000 to 0x8000 are held;
				// otherwise the keys move the player.
				if ((ints[4] & 0x2000) == 0 && (ints[4] & 0x4000) == 0 && (ints[4] & 0x1000) == 0 && (ints[4] & 0x8000) == 0)
				{
					if ((ints[7] & 0x3fe) != 0)
					{
						int roll = random.nextInt() % 409600;
						if (roll < 0)
						{
							roll = -roll;
						}
						if (roll <= ints[71])
						{
							ints[53] |= 4;
						}
						else if (ints[71] < roll && roll <= ints[71] + ints[72])
						{
							ints[53] |= 8;
						}
						else
						{
							ints[53] |= 2;
						}
						game[4419] = 2;
						game[4441] = 0;
						ints[129] = 10440;
						ints[126] = -633;
						ints[75] = ints[74] + 10 + (random.nextInt() & 0xff) % 9;
						classifyInput();
					}
				}
				else
				{
					movePlayer();
				}
			}
			else if ((ints[7] & 0x421) != 0)
			{
				tossServeFromKeys();
			}
		}
		if (game[4418] == 2)
		{
			if (ints[116] < 20480)
			{
				ints[126] = 0;
				ints[129] = 0;
				ints[116] = 20480;
				game[4441] = -1;
				game[4419] = 1;
				ints[53] = 0;
				return;
			}
			if (game[4364] == 1)
			{
				if (ints[74] == ints[75])
				{
					startStroke(0);
					ints[75] = 0;
				}
			}
			else if ((ints[7] & 0x3fe) != 0)
			{
				startStroke(0);
				classifyInput();
			}
		}
		if (game[4418] == 0)
		{
			ints[2] |= 0x10000;
		}
	}

	private static void movePlayer()
	{
		if ((ints[4] & 0x2092) != 0)
		{
			ints[43] -= 8192;
		}
		if ((ints[4] & 0x4248) != 0)
		{
			ints[43] += 8192;
		}
		// Keep the player on its half of the serve line
		int minX;
		int maxX;
		if (ints[43] > 0)
		{
			minX = 16384;
			maxX = 204800;
		}
		else
		{
			minX = -204800;
			maxX = -16384;
		}
		if (ints[43] < minX)
		{
			ints[43] = minX;
		}
		if (ints[43] > maxX)
		{
			ints[43] = maxX;
		}
		// The ball sits 12288 beside the player, on a side that depends on game[4416] and is
		// mirrored for the far side.
		if (game[4417] == 0)
		{
			if (game[4416] == 1)
			{
				ints[114] = ints[43] + 12288;
			}
			else
			{
				ints[114] = ints[43] - 12288;
			}
		}
		else
		{
			if (game[4416] == 1)
			{
				ints[114] = ints[43] - 12288;
			}
			else
			{
				ints[114] = ints[43] + 12288;
			}
		}
	}

	private static void tossServeFromKeys()
	{
		// Several keys in the same frame can set several stroke flags at once.
		int struck = 0;
		if ((ints[7] & 0x20) != 0)
		{
			ints[53] |= 2;
			struck = 1;
		}
		if ((ints[7] & 1) != 0)
		{
			ints[53] |= 8;
			struck = 1;
		}
		if ((ints[7] & 0x400) != 0)
		{
			ints[53] |= 4;
			struck = 1;
		}
		if (struck != 0)
		{
			game[4419] = 2;
			game[4441] = 0;
			ints[129] = 10440;
			ints[126] = -633;
		}
	}

	private void playSound(int sound)
	{
		try
		{
			if (game[26] == 0)
			{
				stopMusic();
				soundPlayer = createSound(sound);
				// Only sound 5 loops forever.
				if (sound == 5)
					soundPlayer.setLoopCount(-1);
				soundPlayer.prefetch();
				soundPlayer.start();
			}
		}
		catch (Exception e)
		{}
		// The last requested sound is stored even when sound is off or playback failed.
		game[4357] = (byte) sound;
	}

	private void advanceFrame(int side)
	{
		// Side 0 uses ints from 43 and game bytes from 4415; side 1 uses ints from 77 and bytes
		// from 4427, so both sides share one layout.
		int intBase;
		int byteBase;
		if (side == 0)
		{
			intBase = 43;
			byteBase = 4415;
		}
		else
		{
			intBase = 77;
			byteBase = 4427;
		}
		// Advances the animation frame every game[byteBase + 7] ticks, which must not be 0. E.g.
		// with 4 frames of 3 ticks, the frame steps at ticks 3, 6 and 9, and the done flag is set
		// at tick 11.
		if (ints[intBase + 9] != 0 && ints[intBase + 9] % game[byteBase + 7] == 0)
		{
			game[byteBase + 5]++;
		}
		if (game[byteBase + 5] == game[byteBase + 6] - 1 && ints[intBase + 9] % game[byteBase + 7] == game[byteBase + 7] - 1)
		{
			game[byteBase + 10] = 1;
		}
		checkServeReady(side);
		ints[intBase + 9]++;
	}

    private void drawScreen() {
        switch (game[5]) {
            case 3:
                if ((ints[2] & 0x1) != 0) {
                    drawListBackground();
                    if (game[9 + game[8]] == 3 || game[9 + game[8]] == 21) {
                        drawProfileLabels();
                    } else if (game[9 + game[8]] == 4) {
                        drawSetupLabels();
                    }
                }
                // Any value with bit 0x1 set passes this test, so a full redraw also redraws these
                // rows.
                if ((ints[2] & 0x3) != 0 && game[50] != 0) {
                    drawRowBackground(ints[13], 46320);
                    drawRowBackground(ints[10], 16776960);
                }
                // Bit 0x1 also passes here, so a full redraw always ends with the rows drawn on
                // top.
                if ((ints[2] & 0x5) != 0) {
                    if (game[9 + game[8]] == 3 || game[9 + game[8]] == 21) {
                        drawProfileValues();
                    } else if (game[9 + game[8]] == 4) {
                        drawOptionRows();
                    }
                }
                break;
            case 4:
                drawMainMenu();
                break;
            case 5:
                buildRallyItems();
                break;
            case 6:
                buildPointOverItems();
                break;
            case 7:
                drawStats();
                break;
            case 8:
                drawScorePanel();
                break;
            case 9:
                drawMenu(false);
                break;
            case 10:
                drawMenu(true);
                break;
            case 0:
                graphics.setColor(0xFFFF66);
                graphics.fillRect(0, 0, 176, 220);
                // labelBlink flips on each repaint, so the label alternates between two colours from
                // frame to frame.
                labelBlink ^= 1;
                if (text[game[4]] != null) {
                    drawOutlinedString(labelBlink == 0 ? 0x993300 : 0x339900, text[game[4]], 176 / 2, 60, Graphics.TOP | Graphics.HCENTER);
                }
                drawProgressBar();
                break;
            case 12:
                drawHelpPage();
                break;
        }
    }

    private void eraseSprites() {
        int nearBase;
        int farBase;
        // The near player's block (533 when game[4389] is 0) is restored first, then the far one.
        if (game[4389] == 0) {
            nearBase = 533;
            farBase = 562;
        } else {
            nearBase = 562;
            farBase = 533;
        }
        // Redraws background patches at the sprite positions, clipped at the left edge
        if ((ints[3] & 0x20000) != 0) {
            // Source x is shorts[613] plus the screen x, and source y is shorts[615] plus
            // the screen y (207 against shorts[615] + 207). So each patch is copied from the
            // same spot of the full background that drawBackground puts on screen.
            int dx = shorts[nearBase + 2 + (game[4358] - 1) * 2] + shorts[nearBase + 6] + shorts[616] + 1;
            int srcX = shorts[613] + shorts[nearBase + 2 + (game[4358] - 1) * 2] + shorts[nearBase + 6] + shorts[616] + 1;
            int drawW = 19;
            // Negative screen x is clipped. The source start moves right and the width shrinks by
            // the same amount, and the width stops at zero. Example: dx -5 with width 19 gives
            // source +5, width 14, drawn at x 0.
            if (dx < 0) {
                srcX += -dx;
                drawW = 19 + dx;
                dx = 0;
                if (drawW < 0) {
                    drawW = 0;
                }
            }
            drawImageClip(images[3], dx, 207, srcX, shorts[615] + 220 - 13, drawW, 13);
        } else {
            int dx = shorts[nearBase + 2 + (game[4358] - 1) * 2] + shorts[nearBase + 6] + shorts[616];
            int srcX = shorts[613] + shorts[nearBase + 2 + (game[4358] - 1) * 2] + shorts[nearBase + 6] + shorts[616];
            int drawW = 22;
            if (dx < 0) {
                srcX += -dx;
                drawW = 22 + dx;
                dx = 0;
                if (drawW < 0) {
                    drawW = 0;
                }
            }
            drawImageClip(images[3], dx, -shorts[nearBase + 3 + (game[4358] - 1) * 2] + shorts[nearBase + 7] + shorts[617], srcX,
                    shorts[615] - shorts[nearBase + 3 + (game[4358] - 1) * 2] + shorts[nearBase + 7] + shorts[617], drawW, 24);
        }
        // Same handling for the far player's block, where 0x40000 matches the 19x13 image
        // drawFarPlayer pins at y 0.
        if ((ints[3] & 0x40000) != 0) {
            int dx = shorts[farBase + 2 + (game[4358] - 1) * 2] + shorts[farBase + 6] + shorts[616] + 1;
            int srcX = shorts[613] + shorts[farBase + 2 + (game[4358] - 1) * 2] + shorts[farBase + 6] + shorts[616] + 1;
            int drawW = 19;
            if (dx < 0) {
                srcX += -dx;
                drawW = 19 + dx;
                dx = 0;
                if (drawW < 0) {
                    drawW = 0;
                }
            }
            drawImageClip(images[3], dx, 0, srcX, shorts[615], drawW, 13);
        } else {
            int dx = shorts[farBase + 2 + (game[4358] - 1) * 2] + shorts[farBase + 6] + shorts[616];
            int srcX = shorts[613] + shorts[farBase + 2 + (game[4358] - 1) * 2] + shorts[farBase + 6] + shorts[616];
            int drawW = 22;
            if (dx < 0) {
                srcX += -dx;
                drawW = 22 + dx;
                dx = 0;
                if (drawW < 0) {
                    drawW = 0;
                }
            }
            drawImageClip(images[3], dx, -shorts[farBase + 3 + (game[4358] - 1) * 2] + shorts[farBase + 7] + shorts[617], srcX,
                    shorts[615] - shorts[farBase + 3 + (game[4358] - 1) * 2] + shorts[farBase + 7] + shorts[617], drawW, 24);
        }
        int dx = shorts[595 + (game[4358] - 1) * 3] - 3 + shorts[616];
        int srcX = shorts[613] + shorts[595 + (game[4358] - 1) * 3] - 3 + shorts[616];
        int drawW = 6;
        if (dx < 0) {
            srcX += -dx;
            drawW = 6 + dx;
            dx = 0;
            if (drawW < 0) {
                drawW = 0;
            }
        }
        drawImageClip(images[3], dx, -shorts[596 + (game[4358] - 1) * 3] - 3 - 1 + shorts[617], srcX,
                shorts[615] - shorts[596 + (game[4358] - 1) * 3] - 3 - 1 + shorts[617], drawW, 6);
        // Five entries of three shorts each, starting at 595. The first entry used moves by three
        // shorts per step of game[4358] above 1.
        for (int j = 0; j < 5; j++) {
            int px = shorts[595 + j * 3 + (game[4358] - 1) * 3] - 3 + shorts[616];
            int pSrcX = shorts[613] + shorts[595 + j * 3 + (game[4358] - 1) * 3] - 3 + shorts[616];
            int py = -shorts[596 + j * 3 + (game[4358] - 1) * 3] - 6 - shorts[597 + j * 3 + (game[4358] - 1) * 3] + shorts[617];
            int pSrcY = shorts[615] - shorts[596 + j * 3 + (game[4358] - 1) * 3] - 6 + shorts[617] - shorts[597 + j * 3 + (game[4358] - 1) * 3];
            int pW = 6;
            if (px < 0) {
                pSrcX += -px;
                pW = 6 + px;
                px = 0;
                if (pW < 0) {
                    pW = 0;
                }
            }
            // A negative source y is clamped to 0, and the destination moves down by the same
            // amount. The height stays 6.
            if (pSrcY < 0) {
                py -= pSrcY;
                pSrcY = 0;
            }
            drawImageClip(images[3], px, py, pSrcX, pSrcY, pW, 6);
        }
        if ((ints[3] & 0x400) != 0) {
            int mx = shorts[595 + (game[4358] - 1) * 3] + shorts[616] - 7;
            int mSrcX = shorts[613] + shorts[595 + (game[4358] - 1) * 3] + shorts[616] - 7;
            int mW = 15;
            if (mx < 0) {
                mSrcX += -mx;
                mW = 15 + mx;
                mx = 0;
                if (mW < 0) {
                    mW = 0;
                }
            }
            drawImageClip(images[3], mx, -shorts[596 + (game[4358] - 1) * 3] + shorts[617] - 4 - shorts[597 + (game[4358] - 1) * 3] - 1, mSrcX,
                    shorts[615] - shorts[596 + (game[4358] - 1) * 3] + shorts[617] - 4 - shorts[597 + (game[4358] - 1) * 3] - 1, mW, 9);
        }
        if ((ints[3] & 0x200) != 0 || (ints[3] & 0x100) != 0) {
            int mx = shorts[595 + (game[4358] - 1) * 3] + shorts[616] - 6;
            int mSrcX = shorts[613] + shorts[595 + (game[4358] - 1) * 3] + shorts[616] - 6;
            int mW = 12;
            if (mx < 0) {
                mSrcX += -mx;
                mW = 12 + mx;
                mx = 0;
                if (mW < 0) {
                    mW = 0;
                }
            }
            drawImageClip(images[3], mx, -shorts[596 + (game[4358] - 1) * 3] + shorts[617] - 8 - shorts[597 + (game[4358] - 1) * 3] - 1, mSrcX,
                    shorts[615] - shorts[596 + (game[4358] - 1) * 3] + shorts[617] - 8 - shorts[597 + (game[4358] - 1) * 3] - 1, mW, 13);
        }
        if ((ints[3] & 0x10000) != 0) {
            int boxDx;
            int boxDy;
            if (game[4386] == 0) {
                if (game[4387] == 0) {
                    boxDx = -54;
                    boxDy = 72;
                } else {
                    boxDx = 54;
                    boxDy = 72;
                }
            } else if (game[4387] == 0) {
                boxDx = 54;
                boxDy = -79;
            } else {
                boxDx = -54;
                boxDy = -79;
            }
            // A 50x27 patch at one of four fixed offsets from (75, 90), chosen by game[4386]
            // and game[4387].
            drawImageClip(images[3], 75 + boxDx - 10, 90 + boxDy, shorts[613] + 75 + boxDx - 10, shorts[615] + 90 + boxDy, 50, 27);
        }
    }

    /**
     * Keeps dispatching until game[13] drops below zero. Each draw-list handler (the cases of
     * dispatchAction) lowers it by one, so the action entries run from game[14 + game[13]] down
     * to game[14]. A handler that leaves game[13] unchanged keeps this loop running forever.
     */
    private void runDrawList() {
        do {
            dispatchAction();
        } while (game[13] >= 0);
    }

    private void drawStats() {
        // shorts[624] scrolls the whole page upward, and every y below subtracts it.
        short y = shorts[624];
        graphics.setColor(65527);
        graphics.fillRect(0, 0 - y, 176, 19);
        for (int i = 0; i < 10; i++) {
            graphics.setColor(255);
            graphics.fillRect(0, 19 + i * 19 * 2 - y, 176, 19);
            graphics.setColor(46320);
            graphics.fillRect(0, 38 + i * 19 * 2 - y, 176, 19);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 133 - y, 176, 19);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
        graphics.setColor(16771611);
        if (game[4390] > game[4402]) {
            drawOutlinedString(16771611, text[93], 176 / 2, 133 - y + 1, Graphics.TOP | Graphics.HCENTER);
        } else {
            drawOutlinedString(16771611, text[92], 176 / 2, 133 - y + 1, Graphics.TOP | Graphics.HCENTER);
        }
        drawOutlinedString(16758000, text[53], 176 / 2, 2 - y, Graphics.TOP | Graphics.HCENTER);
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(16771611);
        drawOutlinedString(16771611, "" + text[48] + " - " + text[49], 100, (19 - y) + 1, Graphics.TOP | Graphics.HCENTER);
        // The first side's values start at 4391 and the second's at 4403, twelve apart. With more
        // than eleven rows, the first column reads game[4402] and beyond.
        for (int i = 0; i < game[4384]; i++) {
            drawOutlinedString(16771611, "" + text[52] + (i + 1), 0, 38 + i * 19 - y + 1, Graphics.TOP | Graphics.LEFT);
            drawOutlinedString(16771611, "" + game[4391 + i] + "  -  " + game[4403 + i], 100, 38 + i * 19 - y + 1, Graphics.TOP | Graphics.HCENTER);
        }
        drawText("f", 128 + 4, 134 - y, 1);
        drawOutlinedString(16771611, text[60], 2, (152 - y) + 1, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16771611, text[61], 2, (171 - y) + 1, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16771611, "" + text[38] + text[5] + text[37] + text[62], 2, (190 - y) + 1, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16771611, "" + text[41] + text[5] + text[44], 2, (209 - y) + 1, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16771611, "" + text[42] + text[5] + text[44] + text[62], 2, (228 - y) + 1, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16771611, "" + text[43] + text[5] + text[44], 2, (247 - y) + 1, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16771611, text[45], 2, (266 - y) + 1, Graphics.TOP | Graphics.LEFT);
        // The percentage is kept in tenths to show one decimal. Example: ints[28] 37 of ints[27]
        // 80 gives 462, shown as 46.2. ints[27] must be nonzero, since integer division by zero
        // throws ArithmeticException.
        int percentTenths = (ints[28] * 1000) / ints[27];
        drawText("" + (percentTenths / 10) + "." + (percentTenths % 10), 176 - 2, (171 - y) + 8, 2);
        drawText("" + ints[29], 176 - 2, (190 - y) + 8, 2);
        drawText("" + ints[30], 176 - 2, (209 - y) + 8, 2);
        drawText("" + ints[31], 176 - 2, (228 - y) + 8, 2);
        drawText("" + ints[32], 176 - 2, (247 - y) + 8, 2);
        drawText("" + ints[34], 176 - 2, (266 - y) + 8, 2);
    }

    private void dispatchAction() {
        // The action code comes from the entry game[13] points at. A code with no case here
        // leaves game[13] as it is.
        switch (game[14 + game[13]]) {
            case 1:
                drawNearPlayer();
                break;
            case 11:
                drawSoundToggle();
                break;
            case 3:
                drawBall();
                break;
            case 10:
                drawGameScoreBox();
                break;
            case 8:
                drawPostOverBall();
                break;
            case 4:
                drawBounceMark();
                break;
            case 7:
                drawPostOverFarPlayer();
                break;
            case 0:
                drawBackground();
                break;
            case 9:
                drawPointResult();
                break;
            case 2:
                drawFarPlayer();
                break;
        }
    }

    private void drawBall() {
        // With -1 in game[4441] nothing is drawn, but the action entry is still consumed
        // below.
        if (game[4441] != -1) {
            // When this difference is negative the trail is drawn behind the ball, and when it
            // is positive it is drawn in front. At zero this method draws no trail.
            if ((ints[115] - ints[118]) < 0) {
                drawBallTrail(false);
            }
            // ballFrames holds eight ints per frame: source x, y, width and height of the sprite at
            // 0..3, and of its shadow at 4..7. Both are centred on x. The shadow sits at height
            // shorts[593] + 1, and the sprite is lifted a further shorts[594].
            int frameBase = game[4441] * 8;
            drawImageClip(images[0], (shorts[592] + shorts[616]) - (ballFrames[frameBase + 6] / 2), (0 - (shorts[593] + 1)) + shorts[617] - (ballFrames[frameBase + 7] / 2), ballFrames[frameBase + 4], ballFrames[frameBase + 5], ballFrames[frameBase + 6], ballFrames[frameBase + 7]);
            if ((ints[2] & 0x200) != 0) {
                drawHitFlash();
            }
            drawImageClip(images[0], (shorts[592] + shorts[616]) - (ballFrames[frameBase + 2] / 2), (0 - shorts[593]) + shorts[617] - ballFrames[frameBase + 3] - shorts[594], ballFrames[frameBase + 0], ballFrames[frameBase + 1], ballFrames[frameBase + 2], ballFrames[frameBase + 3]);
            if ((ints[2] & 0x100) != 0) {
                drawHitFlash();
            }
            if ((ints[115] - ints[118]) > 0) {
                drawBallTrail(true);
            } else if ((ints[2] & 0x1000) != 0) {
                drawNetOverBall();
            }
        }
        game[13]--;
    }

    private void drawBounceMark() {
        drawImageClip(images[0], (shorts[592] + shorts[616]) - 7, (0 - (shorts[593] + 1)) + shorts[617] - 4 - shorts[594], 105, 120, 15, 9);
        game[13]--;
    }

    private void drawHitFlash() {
        drawImageClip(images[0], (shorts[592] + shorts[616]) - 6, (0 - (shorts[593] + 1)) + shorts[617] - 8 - shorts[594], 108, 107, 12, 13);
    }

    private void drawNetOverBall() {
        int dx = (shorts[592] + shorts[616]) - 3;
        int srcX = 77 + shorts[592] - 3;
        int drawW = 6;
        if (srcX < 0) {
            // A negative source x is clamped to 0, the destination moves right and the width
            // narrows. Example: srcX -4 gives drawW 2 and dx 4 further right.
            dx -= srcX;
            if ((drawW = 6 + srcX) < 0) {
                drawW = 0;
            }
            srcX = 0;
        }
        drawImageClip(images[2], dx, -9 + shorts[617], srcX, 220, drawW, 10);
    }

    private void drawPostOverBall() {
        int sy;
        int srcX;
        int x;
        int drawH = 0;
        int drawY = 0;
        // game[4388] picks source row 46 or 0 of images[2].
        if (game[4388] == 0) {
            x = shorts[592] + shorts[616] - 7;
            sy = 46;
            srcX = 216 + shorts[592] + 96 - 7;
        } else {
            x = shorts[592] + shorts[616] - 7;
            sy = 0;
            // Source x is held at 216 or more, and the destination moves right by the amount cut
            // off.
            if ((srcX = 216 + (shorts[592] - 77 - 7)) < 216) {
                x += 216 - srcX;
                srcX = 216;
            }
        }
        // Drawn only while shorts[593] is 0 to 40. Outside that range drawH stays 0.
        int top = shorts[593] + shorts[594];
        if (0 <= shorts[593] && shorts[593] <= 40) {
            if (top >= 32) {
                drawY = -40 + shorts[617] + 3;
                drawH = 40 - shorts[593] + 1;
            } else {
                drawY = -top + shorts[617] - 6;
                drawH = shorts[594] + 6 + 4;
            }
        }
        drawImageClip(images[2], x, drawY, srcX, sy + 37 + (drawY - shorts[617]), 15, drawH);
        game[13]--;
    }

    private void drawBallTrail(boolean inFront) {
        int start = 0;
        int end = 4;
        int dir = 1;
        if (!inFront) {
            start = 3;
            end = -1;
            dir = -1;
        } else if ((ints[2] & 0x1000) != 0) {
            drawNetOverBall();
        }
        // Slots run 3 down to 0 when drawn behind and 0 up to 3 when in front, so the overlap
        // order flips with depth. Slots holding -1 or -2 are skipped.
        for (int i = start; i != end; i += dir) {
            if (game[4443 + i] != -1 && game[4443 + i] != -2) {
                int frameBase = game[4443 + i] * 8;
                // shotSpriteOffsets holds one x,y pair per value of game[4442], added to the source
                // position of every trail frame.
                drawImageClip(images[0], (shorts[595 + i * 3] + shorts[616]) - (ballFrames[frameBase + 2] / 2), ((0 - shorts[596 + i * 3]) + shorts[617] - ballFrames[frameBase + 3]) - shorts[597 + i * 3], ballFrames[frameBase + 0] + shotSpriteOffsets[game[4442] * 2], ballFrames[frameBase + 1] + shotSpriteOffsets[(game[4442] * 2) + 1], ballFrames[frameBase + 2], ballFrames[frameBase + 3]);
            }
        }
    }

    private void drawNearPlayer() {
        int shortBase;
        int byteBase;
        if (game[4389] == 0) {
            shortBase = 533;
            byteBase = 4415;
        } else {
            shortBase = 562;
            byteBase = 4427;
        }
        int x = shorts[shortBase + 0] + shorts[shortBase + 6] + shorts[616];
        int y = (0 - shorts[shortBase + 1]) + shorts[shortBase + 7] + shorts[617];
        // The frame word packs the sheet row in its high byte and the column in its low byte, in
        // 22x24 cells. Example: 0x0203 selects row 2, column 3, source (66, 48).
        int row = (shorts[shortBase + 8 + game[byteBase + 5]] & 65280) >> 8;
        int col = shorts[shortBase + 8 + game[byteBase + 5]] & 255;
        // From y 217 down, a 19x13 image pinned at y 207 replaces the frame. Bit 0x20000 of
        // ints[2] records which form was drawn.
        if (y >= 220 - 3) {
            drawImageClip(images[0], x + 1, 220 - 13, 45, 116, 19, 13);
            ints[2] |= 131072;
        } else {
            drawImageClip(images[4 + game[4389]], x, y, col * 22, row * 24, 22, 24);
            ints[2] &= -131073;
        }
        game[13]--;
    }

    private void drawNetOverFarPlayer() {
        int shortBase;
        if (game[4389] == 1) {
            shortBase = 533;
        } else {
            shortBase = 562;
        }
        int dx = shorts[shortBase + 0] + shorts[shortBase + 6] + shorts[616];
        int srcX = 77 + shorts[shortBase + 0] + shorts[shortBase + 6];
        int drawW = 22;
        if (srcX < 0) {
            dx -= srcX;
            if ((drawW = 22 + srcX) < 0) {
                drawW = 0;
            }
            srcX = 0;
        }
        drawImageClip(images[2], dx, (0 - shorts[shortBase + 1]) + shorts[shortBase + 7] + shorts[617] + 24 - (13 - shorts[shortBase + 1]), srcX, 220, drawW, 13 - shorts[shortBase + 1]);
    }

    private void drawFarPlayer() {
        int shortBase;
        int byteBase;
        if (game[4389] == 1) {
            shortBase = 533;
            byteBase = 4415;
        } else {
            shortBase = 562;
            byteBase = 4427;
        }
        int x = shorts[shortBase + 0] + shorts[shortBase + 6] + shorts[616];
        int y = (0 - shorts[shortBase + 1]) + shorts[shortBase + 7] + shorts[617];
        int row = (shorts[shortBase + 8 + game[byteBase + 5]] & 65280) >> 8;
        int col = shorts[shortBase + 8 + game[byteBase + 5]] & 255;
        // From y -24 up, a 19x13 image pinned at y 0 replaces the frame, and bit 0x40000 records
        // it. game[4389] ^ 1 picks whichever of images[4] and images[5] drawNearPlayer does
        // not use.
        if (y <= -24) {
            drawImageClip(images[0], x + 1, 0, 13, 116, 19, 13);
            ints[2] |= 262144;
        } else {
            drawImageClip(images[4 + (game[4389] ^ 1)], x, y, col * 22, row * 24, 22, 24);
            ints[2] &= -262145;
        }
        if ((ints[2] & 2048) != 0) {
            drawNetOverFarPlayer();
        }
        game[13]--;
    }

    private void drawPostOverFarPlayer() {
        int shortBase;
        if (game[4389] == 1) {
            shortBase = 533;
        } else {
            shortBase = 562;
        }
        int spriteX = shorts[shortBase + 0] + shorts[shortBase + 6];
        int ndY = shorts[shortBase + 1] + shorts[shortBase + 7] + 24;
        int dX = 0;
        int drawY = 0;
        int sx = 0;
        int drawWidth = 0;
        int drawHeight = 0;
        int sy;
        if (game[4388] == 0) {
            sy = 46;
            dX = spriteX + shorts[616];
            drawWidth = -78 - spriteX;
            sx = 216 + (spriteX + 96);
        } else {
            sy = 0;
            // With game[4388] nonzero, everything left of x 78 is cut off. Example: a sprite
            // at spriteX 70 keeps 14 columns, taken from source x 216.
            if (spriteX + 22 >= 78) {
                if (spriteX < 78) {
                    dX = 78 + shorts[616] - 1;
                    drawWidth = spriteX + 22 - 78;
                    sx = 216;
                } else {
                    dX = spriteX + shorts[616] - 1;
                    drawWidth = 22;
                    sx = 216 + (spriteX - 78);
                }
            }
        }
        // Drawn only while ndY is 44 or less. From 21 to 44 the height is 44 - ndY + 1, so ndY 30
        // gives 15 rows.
        if (ndY <= 44) {
            if (ndY > 20) {
                drawY = -37 + shorts[617];
                drawHeight = 44 - ndY + 1;
            } else {
                drawY = 0 - shorts[shortBase + 1] + shorts[shortBase + 7] + shorts[617];
                drawHeight = 24;
            }
        }
        drawImageClip(images[2], dX, drawY, sx, sy + 37 + (drawY - shorts[617]), drawWidth, drawHeight);
        game[13]--;
    }

    private void drawBackground() {
        drawImageClip(images[3], 0, 0 - 0, shorts[613], shorts[615], 176, 220);
        game[13]--;
    }

    private void drawMenu(boolean showDialog) {
        int tens = 0;
        int ones = 0;
        // Both counters start at 1, with three steps of game[4385] per step of ints[20].
        // Example: ints[20] 4 and game[4385] 2 give 10, drawn as digits 1 and 0. It must
        // stay below 100 for the tens digit to stay within 0..9.
        int matchesWon = (ints[20] - 1) * 3 + (game[4385] - 1);
        if (matchesWon == 0) {
            tens = 0;
        } else {
            tens = matchesWon / 10;
        }
        if (matchesWon == 0) {
            ones = 0;
        } else {
            ones = matchesWon % 10;
        }
        graphics.setColor(65526);
        graphics.fillRect(0, 0, 176, 19);
        graphics.setColor(255);
        graphics.fillRect(0, 19, 176, 2);
        graphics.setColor(16777215);
        graphics.fillRect(0, 21, 176, 2);
        graphics.fillRect(0, 99, 176, 2);
        graphics.setColor(23619);
        graphics.fillRect(0, 23, 176, 23);
        graphics.setColor(32605);
        graphics.fillRect(0, 42, 176, 19);
        graphics.fillRect(0, 61, 176, 19);
        graphics.fillRect(0, 80, 176, 19);
        graphics.setColor(10340538);
        graphics.fillRect(0, 60, 176, 1);
        graphics.fillRect(0, 79, 176, 1);
        graphics.fillRect(0, 98, 176, 1);
        graphics.setColor(29951);
        graphics.fillRect(0, 99, 176, 220 - 99);
        if (game[4379] == 2) {
            drawOutlinedString(16776960, "" + text[68] + text[5] + ints[20], 176 / 2, 1, Graphics.TOP | Graphics.HCENTER);
        } else {
            drawOutlinedString(16776960, text[10], 176 / 2, 1, Graphics.TOP | Graphics.HCENTER);
        }
        drawOutlinedString(16776960, text[48], 83, 24, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(16776960, text[49], 123, 24, Graphics.TOP | Graphics.HCENTER);
        drawOutlinedString(16776960, text[50], 4, 43, Graphics.TOP | Graphics.LEFT);
        drawOutlinedString(16776960, text[51], 4, 62, Graphics.TOP | Graphics.LEFT);
        if (game[4379] == 1) {
            drawOutlinedString(16776960, text[52], 4, 81, Graphics.TOP | Graphics.LEFT);
            drawNumber(0, 2, 83, 81);
            drawNumber(1, 2, 123, 81);
        } else {
            drawOutlinedString(16776960, text[94], 4, 81, Graphics.TOP | Graphics.LEFT);
            // Digits are 10x16 cells at y 90 of images[0], at x = digit * 10. A single digit is
            // centred at 98, and two digits sit at 93 and 103.
            if (tens == 0) {
                drawImageClip(images[0], 98, 81, 0 + ones * 10, 90, 10, 16);
            } else {
                drawImageClip(images[0], 93, 81, 0 + tens * 10, 90, 10, 16);
                drawImageClip(images[0], 103, 81, 0 + ones * 10, 90, 10, 16);
            }
        }
        drawNumber(0, 0, 83, 43);
        drawNumber(1, 0, 123, 43);
        drawNumber(0, 1, 83, 62);
        drawNumber(1, 1, 123, 62);
        if (showDialog) {
            graphics.setColor(15400725);
            graphics.fillRect(0, 99, 176, 220 - 99);
            drawOutlinedString(8913151, text[58], 79, 109, Graphics.TOP | Graphics.LEFT);
            drawOutlinedString(8913151, text[59], 79, 128, Graphics.TOP | Graphics.LEFT);
            // The cursor moves 17 pixels per step of game[49].
            drawImageClip(images[0], 65, 121 + 17 * game[49] - 8, 69, 76, 8, 11);
            return;
        }
        drawText(text[54] + text[5], 100 / 2, 186, 0);
        drawOutlinedString(16776960, text[55], 75, 200, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(text[55], 75, 200, Graphics.BOTTOM | Graphics.LEFT);
        if (game[26] == 0) {
            drawOutlinedString(16776960, text[56], 125, 200, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            drawOutlinedString(16776960, text[57], 125, 200, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

	private void loadResources() {
		ints[1] &= 0xfffffff7;
		loadMessages();
		loadProgress++;
		loadImage(0, resourceVariant - 1);
		loadProgress++;
		ints[1] |= 8;
		byte profile[] = loadRecord(recordOffsets[1], 13);
		loadProgress++;
		// Without a saved profile the data is initialised.
		if (profile == null) {
			loadImage(6, 0);
			initState();
			loadProgress++;
			game[49] = 0;
			game[50] = 1;
			game[5] = 0;
			ints[1] |= 8;
			game[9 + game[8]] = 21;
		} else {
			preloadSoftkey();
			readArray(profile, 0, 0, 4360, 13);
			readArray(loadRecord(recordOffsets[4], 6), 0, 0, 4372, 6);
			readArray(loadRecord(recordOffsets[2], 12), 3, 0, 18, 12);
			loadProgress++;
			// The record read here must be non-null and at least 22 bytes long, since settings[21]
			// is read with no check.
			byte settings[] = loadRecord(recordOffsets[0], 247);
			game[26]  = settings[21];
			if (game[4371] != 0) {
				game[4379] = game[4371];
				byte savedMatch[] = loadRecord(recordOffsets[3], 108);
				readArray(savedMatch, 3, 32, 21, 76);
				game[5] = 0;
				readArray(savedMatch, 0, 1, 4383, 31);
				game[5] = 0;
				game[5] = 0;
				setSoftKeys(5, 5);
				loadProgress++;
				loadProgress++;
				loadProgress++;
				loadProgress++;
				loadProgress++;
				loadProgress++;
				loadImage(2, game[4375] - 1);
				loadProgress++;
				loadImage(4, game[4372] - 1);
				loadProgress++;
				loadImage(5, game[4373] - 1);
				loadProgress++;
				game[8] = -1;
				readArray(readResource("sin.dat"), 1, 0, 8, 516);
				loadMatchData();
				ints[21] = 1;
				
				if ((game[4386] == 0)) {
					ints[21] |= 8;
				}
				else {
					ints[21] |= 16;
				}
				loadProgress++;
				resetRound();
				loadProgress++;
				buildCourtImage();
				loadProgress++;
				// game from index 9 works as a stack whose top index is game[8]. A write
				// after ++ pushes, and a plain write replaces the top. After game[8] = -1
				// above, loadMatchData pushed the result state at index 9, so these two pushes
				// fill indices 10 and 11.
				game[9 + ++game[8]] = 15;
				game[9 + ++game[8]] = 14;
				// The resumed match opens on the pause menu.
				ints[1] |= 8 | 2;
			} else {
				game[9 + game[8]] = 12;
			}
			byte settingsAgain[] = loadRecord(recordOffsets[0], 0xf7);
			game[26] = settingsAgain[21];
		}
	}

	private void updatePlay() {
		// Bit 8 of ints[1] marks the first frame in this state. It is cleared here so the setup
		// runs only once.
		if((ints[1] & 8) != 0) {
			ints[1] &= 0xfffffff7;
			ints[2] |= 0x80000;
			ints[17] = 0;
			game[5] = 5;
			stopMusic();
			setSoftKeys(30, 31);
			ints[1] |= 0x400;
			ints[110] = 0;
		}
		game[4358] = 0;
		game[4359] = 0;
		do {
			ints[2] &= 0xffff87ff;
			updateBall(true);
			updateHumanPlayer();
			updatePlayerCoords(0);
			updateOpponent();
			updatePlayerCoords(1);
			updateTrail();
			clampCamera();
			ints[17]++;
			// Bits outside 0xf3de are dropped after the first sub-step, so later sub-steps of the
			// same frame do not see them again.
			ints[7] &= 0xf3de;
		} while ((++game[4358] < game[4362])
				&& (game[4359] == 0));
		if ((ints[4] & 0x200000) != 0) {
			ints[1] |= 8;
			game[9 + game[8]] = 18;
			ints[2] |= 0x80000;
		}
		if ((((ints[4] & 0x400000) != 0))
				&& ((ints[1] & 0x400) != 0)) {
			ints[1] |= 8;
			game[9 + game[8]] = 19;
			ints[2] |= 0x80000;
		}
	}

	private void updatePointEnd() {
		if ((ints[1] & 8) != 0) {
			scorePoint();
			ints[1] &= 0xfffffff7;
			ints[1] |= 0x800;
			ints[1] &= 0xffffefff;
			game[5] = 6;
			ints[53] &= 0xfdfffffe;
			ints[87] &= 0xfdfffffe;
			game[4419] = 4;
			game[4431] = 4;
			ints[17] = 0;
			setSoftKeys(30, 5);
			if ((ints[21] & 0x1000) == 0) {
				ints[1] |= 0x400;
			}
			if ((game[4363] & 2) != 0) {
				sleepMillis(1L);
			}
		}
		game[4358] = 0;
		game[4359] = 0;
		do {
			updateBall(false);
			stopPlayer(0);
			updateAnimation(0);
			updatePlayerCoords(0);
			stopPlayer(1);
			updateAnimation(1);
			updatePlayerCoords(1);
			updateTrail();
			ints[17]++;
			ints[7] &= 0xf3de;
		} while ((++game[4358] < game[4362])
				&& (game[4359] == 0));
		// Input that ends the round is honored only after 40 ticks, and past 100 ticks the round
		// ends without it. ints[17] advances once per sub-step and once more per frame.
		if (ints[17] > 40) {
			ints[2] |= 0x8000;
			if ((((ints[4] & 0x10020))!= 0)
					|| (ints[17] > 100)) {
				ints[1] |= 8;
				ints[1] &= 0xfffff7ff;
				if ((ints[21] & 0x1000) != 0) {
					game[8]--;
				} else {
					resetRally();
					game[8]++;
				}
			}
		}
		if ((ints[4] & 0x200000) != 0) {
			ints[1] |= 8;
			game[9 + game[8]] = 18;
		}
		ints[17]++;
	}
	
	private void updateTournamentResult() {
		if ((ints[1] & 8) != 0) {
			ints[1] &= 0xfffffff7;
			game[5] = 8;
			shorts[624] = 0;
			setSoftKeys(6, 5);
			if (game[4390] == 1) {
				addTournamentPoints();
			} else {
				saveScores();
			}
			shorts[625] = 1;
			playSound(6);
		}
		if (game[4390] > 0) {
			if ((ints[4] & 0x100e) != 0) {
				shorts[624] -= 2;
				if (shorts[624] < 0) {
					shorts[624] = 0;
				}
			}
			if ((ints[4] & 0x8380) != 0) {
				shorts[624] += 2;
				if (shorts[624] > 0) {
					shorts[624] = 0;
				}
			}
			if (((ints[4] & 0x200000) != 0)
					|| ((ints[4] & 0x10020) != 0)) {
				game[5] = 15;
				stopMusic();
				prepareScene(6);
				if (game[4385] == 3) {
					ints[20]++;
					// ints[20] is capped at 9999.
					if (ints[20] > 9999)
						ints[20] = 9999;
					saveTournamentDraw();
					game[4385] = 1;
					game[49] = 1;
					game[5] = 0;
					ints[1] |= 8;
					game[9 + game[8]] = 13;
					startLoader();
				} else {
					// game[4385] counts 1, 2, 3 and goes back to 1 after the third.
					game[4385]++;
					game[8] = 0;
					game[9 + game[8]] = 13;
					startLoader();
				}
			}
		} else {
			if ((ints[4] & 0x100e) != 0) {
				if (--shorts[625] < 0) {
					shorts[625] = 2;
				}
				if (shorts[625] < 1) {
					shorts[625] = 2;
				}
			}
			if (((ints[4] & 0x8380) != 0)
					&& (++shorts[625] == 3)) {
				shorts[625] = 1;
			}
			if ((((ints[4] & 0x200000) != 0))
					|| ((ints[4] & 0x10020) != 0)) {
				game[5] = 15;
				prepareScene(6);
				switch (shorts[625]) {
				case 0:
					game[9 + ++game[8]] = 4;
					break;
				case 1:
					loadProgress = 0;
					game[5] = 0;
					ints[1] |= 8;
					game[9 + game[8]] = 12;
					break;
				case 2:
					ints[20] = 1;
					ints[22] = 0;
					game[4385] = 1;
					game[49] = 1;
					game[5] = 0;
					ints[1] |= 8;
					game[9 + game[8]] = 13;
					startLoader();
				}
			}
		}
	}

	/**
	 * Screen 8, the tournament result: the match, the round, the points and, after a lost match,
	 * the two choices of updateTournamentResult (shorts[625] 1: main menu, 2: play the tournament again).
	 */
	private void drawScorePanel()
	{
		graphics.setColor(0x103060);
		graphics.fillRect(0, 0, 176, 220);
		drawTitle(text[68] + text[5] + ints[20]);
		boolean won = game[4390] > game[4402];
		drawOutlinedString(16771611, text[won ? 93 : 92], 176 / 2, 40, Graphics.TOP | Graphics.HCENTER);
		drawOutlinedString(16777215, text[48] + text[5] + game[4391] + " - " + game[4403] + text[5] + text[49], 176 / 2, 60, Graphics.TOP | Graphics.HCENTER);
		drawOutlinedString(16777215, text[74] + text[5] + game[4385] + text[5] + text[75] + " 3", 176 / 2, 80, Graphics.TOP | Graphics.HCENTER);
		drawOutlinedString(16777215, text[79] + text[5] + ints[22], 176 / 2, 100, Graphics.TOP | Graphics.HCENTER);
		if (game[4390] > 0)
		{
			if (game[4385] == 3)
			{
				drawOutlinedString(16776960, text[76], 176 / 2, 130, Graphics.TOP | Graphics.HCENTER);
			}
			return;
		}
		for (int i = 1; i <= 2; i++)
		{
			drawOutlinedString(i == shorts[625] ? 16776960 : 16777215, text[76 + i], 176 / 2, 110 + i * 22, Graphics.TOP | Graphics.HCENTER);
		}
	}

	/**
	 * Writes ints[18..20] (ints[20] the tournament number) to record 2 as big-endian ints.
	 */
	private static void saveScores()
	{
		byte[] data = new byte[12];
		for (int i = 0; i < 12; i++)
		{
			data[i] = (byte) (ints[18 + i / 4] >> (24 - 8 * (i % 4)));
		}
		saveRecord(recordOffsets[2], data, 0, 12);
	}

	private void updateMainMenu() {
		if ((ints[1] & 8) != 0) {
			setSoftKeys(5, 5);
			loadProgress++;
			// serviceRepaints blocks until the queued paint is done, so each step of the progress
			// bar shows between the blocking image loads.
			repaint();
			serviceRepaints();
			loadImage(1, resourceVariant - 1);
			loadProgress++;
			loadProgress++;
			repaint();
			serviceRepaints();
			loadImage(6, 0);
			loadProgress++;
			loadProgress++;
			repaint();
			serviceRepaints();
			loadProgress++;
			loadProgress++;
			repaint();
			serviceRepaints();
			loadProgress++;
			loadProgress++;
			repaint();
			serviceRepaints();
			playSound(5);
			loadProgress++;
			loadProgress++;
			repaint();
			serviceRepaints();
			game[5] = 4;
			ints[1] &= 0xfffffff7;
			game[4348] = 0;
			ints[2] |= 0x80007;
			game[49] = menuSelection;
			game[50] = 4;
			setSoftKeys(8, 5);
		}
		if ((ints[4] & 0x100e) != 0) {
			if ((game[49] != 0)) {
				game[49]--;
			}
		}
  		if (((ints[4] & 0x8380) != 0) && (game[49] != (game[50] - 1))) {
 			game[49]++;
 		}
 		if ((ints[4] & 0x200000) != 0) {
  			game[4371] = 0;
 			saveRecord(recordOffsets[0], game, 5, 247);
 			saveRecord(recordOffsets[1], game, 4360, 13);
			game[9 + game[8]] = 1;
 		}
  		if ((ints[4] & 0x10020) != 0) {
 			loadProgress = 0;
 			game[5] = 15;
 			ints[2] |= 1;
 			stopMusic();
			menuSelection = game[49];
  			switch (game[49]) {
  				case 0:
				prepareScene(5);
				loadProgress++;
				game[4379] = (game[4371] = 1);
				game[49] = 1;
				game[50] = 5;
				game[5] = 0;
				ints[1] |= 8;
				game[9 + game[8]] = 4;
 				break;

  				case 1:
				setSoftKeys(5, 5);
				prepareScene(5);
				game[4379] = (game[4371] = 2);
				game[4378] = game[4365];
				game[4372] = game[4365];
				ints[20] = 1;
				game[4385] = 1;
				ints[22] = 0;
				game[49] = 1;
				game[5] = 0;
				ints[1] |= 8;
				game[9 + game[8]] = 13;
				repaint();
				serviceRepaints();
				startLoader();
 				break;

  				case 2:
				game[49] = 0;
				game[50] = 1;
				game[5] = 0;
				ints[1] |= 8;
				game[9 + game[8]] = 21;
				break;

  				case 3:
				game[5] = 0;
				ints[1] |= 8;
				game[9 + game[8]] = 22;
				break;	
  				
 			}
 		}
	}
	private static int clearBit(int value, int bit) {
		return value &= ~(1 << bit);
	}

	private int setBit(int value, int bit) {
		value = clearBit(value, bit);
		return value | 1 << bit;
	}

	private static void stepPlayerPosition(final int playerIndex) {
		int intBase;
		int byteBase;
		if (playerIndex == 0) {
			intBase = 43;
			byteBase = 4415;
		} else {
			intBase = 77;
			byteBase = 4427;
		}
		ints[intBase + 0] += ints[intBase + 7];
		ints[intBase + 1] += ints[intBase + 8];
		int x = ints[intBase + 0];
		int y = ints[intBase + 1];
		// As an int, 0xffff0000 is -65536. So y is held at or below -65536 and at or above
		// -983040, and player 1 alone is further held above -868352.
		int maxY = 0xffff0000;
		// For the far side the coordinates are negated before the clamp.
		if (game[byteBase + 2] == 1) {
			x = -x;
			y = -y;
		}
		if (y > maxY) {
			y = maxY;
		}
		if ((playerIndex != 0) && (y < -868352)) {
			y = -868351;
		}
		if (y < -983040) {
			y = -983040;
		}
		if (x > 458752) {
			x = 458752;
		}
		if (x < -458752) {
			x = -458752;
		}
		if (game[byteBase + 2] == 1) {
			x = -x;
			y = -y;
		}
		ints[intBase + 0] = x;
		ints[intBase + 1] = y;
	}
	private static void startStroke(final int playerSide) {
		int intBase;
		int byteBase;
		if (playerSide == 0) {
			intBase = 43;
			byteBase = 4415;
		} else {
			intBase = 77;
			byteBase = 4427;
		}
		if ((ints[intBase + 10] & 0xe) != 0) {
			game[byteBase + 4] = 3;
			return;
		}
		int playerX = ints[intBase + 0];
		int playerY = ints[intBase + 1];
		int ballX = ints[114];
		int ballY = ints[115];
		int prevBallY = ints[118];
		int velX = ints[127];
		int velY = ints[128];
		if (game[byteBase + 2] == 1) {
			playerX = -playerX;
			playerY = -playerY;
			ballX = -ballX;
			ballY = -ballY;
			prevBallY = -prevBallY;
			velX = -velX;
			velY = -velY;
		}
		// Far-end values (game[byteBase + 2] == 1) were negated above, so both players are compared
		// in the same orientation and one set of signs works for either player.
		if ((prevBallY <= ballY) || (velY > 0) || (velY == 0)) {
			return;
		}
		// Each pass steps the ball by its velocity (velX, velY) until its y is no longer above the
		// player's y. The check above requires velY < 0, since otherwise this loop would never end.
		while (ballY > playerY) {
			ballY += velY;
			ballX += velX;
		}
		if (ballX >= playerX) {
			game[byteBase + 4] = 12;
			ints[intBase + 10] |= 0x400000;
		} else {
			game[byteBase + 4] = 17;
			ints[intBase + 10] |= 0x800000;
		}
		ints[intBase + 6] = 0;
		ints[intBase + 7] = 0;
		ints[intBase + 8] = 0;
	}
	
	/* Handles the user's soft key Commands */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == leftCommand) {
			keyPressed(21);
		} else if (command == rightCommand) {
			keyPressed(22);
		}
	}

	public final void pause() {
		// State is saved before paused is set.
		saveGame();
		saveScores();
		paused = true;
		ints[1] |= 2;
	}

	private static void releaseImage(int i) {
		if (images[i] != null) {
			try {
				images[i] = null;
				System.gc();
			} catch (Throwable throwable) {
			}
		}
	}
	private void prepareScene(int scene) {
		stopMusic();
	}
	
	//------------------------Image drawing-----------------------------//
	
	private static void drawImageClip(Image img, int x, int y, int srcX, int srcY, int width, int height) { 
		// The clip is set to the destination rectangle and the image is shifted so its point
		// (srcX, srcY) lands at (x, y). The clip is then restored to the full shorts[0] by shorts[1]
		// area.
		graphics.setClip(x, y, width, height);
		graphics.drawImage(img, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, shorts[0], shorts[1]);
	}
	private void drawText(String str, int x, int y, int anchor) {
		int strLen = str.length();
		// Every glyph is 8 pixels wide. Anchor 1 centers and anchor 2 right-aligns, so "AB"
		// centered at x 50 starts at 42.
		int textWidth = strLen * 8;
		if (anchor == 1) {
			x -= textWidth / 2;
		}
		if (anchor == 2){ 
			x -= textWidth;
		}
		int i = 0;
		// The do-while reads charAt(0) before any length test, so str must not be empty.
		do {
			char ch = str.charAt(i);
			// Glyphs are 8x9 cells in images[0]. The low nibble picks the column and the high
			// nibble minus 2 picks the row, so 'A' (0x41) comes from x 8, y 18.
			drawImageClip(images[0], x + i * 8, y, (ch & 0xf) * 8, (((ch & 0xf0) >> 4) - 2) * 9, 8,
					9);
		} while (++i < strLen);
	}
	private static void drawProgressBar() {
		if (game[5] != 0) {
			loadProgress++;
		}
		if (loadProgress >= 20) {
			loadProgress = 20;
		}
		// loadProgress is capped at 20, so the bar spans 0..136 pixels. For example, step 10 fills 68.
		int barWidth = (136 * loadProgress) / 20;
		graphics.setColor(125, 200, 50);
		graphics.drawRect(20, 111, 136, 6);
		graphics.setColor(125, 177, 1);
		graphics.drawRect(20, 112, barWidth, 1);
		graphics.setColor(125, 253, 0);
		graphics.drawRect(20, 113, barWidth, 2);
		graphics.setColor(125, 177, 1);
		graphics.drawRect(20, 115, barWidth, 1);
	}
	private static void drawRowBackground(int y, int color) {
		graphics.setColor(color);
		graphics.drawRect(0, y, 175, 18);
	}
	private static void drawOutlinedString(int textColor, String str, int x,
			int y, int anchor) {
		// Four copies shifted one pixel each way in 0x404040 form an outline. The text in
		// textColor is drawn last so it sits on top.
		graphics.setColor(4210752);
		graphics.drawString(str, x - 1, y, anchor);
		graphics.drawString(str, x + 1, y, anchor);
		graphics.drawString(str, x, y - 1, anchor);
		graphics.drawString(str, x, y + 1, anchor);
		graphics.setColor(textColor);
		graphics.drawString(str, x, y, anchor);
	}
	private static void chooseOpponentTarget() {
		int roll;
		if (game[4430] == 2) {
			// nextInt() % 409600 lies in -409599..409599. Negating the negatives leaves 0..409599
			// to compare against the thresholds in ints.
			roll = random.nextInt() % 409600;
			if (roll < 0) {
				roll = -roll;
			}
			if (roll <= ints[103]) {
				if (game[4429] == 0) {
					if (game[4387] == 1) {
						game[4438] = 3;
					} else {
						game[4438] = 1;
					}
				} else if (game[4387] == 1) {
					game[4438] = 7;
				} else {
					game[4438] = 9;
				}
			} else if ((ints[103] < roll)
					&& (roll <= (ints[103] + ints[104]))) {
				if (game[4429] == 0) {
					if (game[4387] == 1) {
						game[4438] = 3;
					} else {
						game[4438] = 1;
					}
				} else if (game[4387] == 1) {
					game[4438] = 9;
				} else {
					game[4438] = 7;
				}
			} else if (game[4429] == 0) {
				game[4438] = 2;
			} else {
				game[4438] = 8;
			}
		} else {
			int ownX = ints[77]; 
			int opponentX = ints[43]; 
			int opponentY = ints[44];
			roll = random.nextInt() % 409600;
			if (roll < 0) {
				roll = -roll;
			}
			if (game[4429] == 1) {
				ownX = -ownX;
				opponentX = -opponentX;
				opponentY = -opponentY;
			}
			game[4438] = 0;
			if (((opponentX < 0) && (ownX < opponentX))
					|| ((opponentX > 0) && (ownX < opponentX))) {
				if ((ints[87] & 0x80) != 0) {
					game[4438] = 1;
				} else if ((ints[87] & 0x100) != 0) {
					game[4438] = 7;
				} else {
					if (opponentY <= 401408) {
						if (roll <= ints[92]) {
							game[4438] = 1;
						}
					} else if ((opponentY >= 524288)
							&& (roll <= ints[91])) {
						game[4438] = 7;
					}
					if (game[4438] == 0) {
						game[4438] = 4;
					}
				}
			} else if ((ints[87] & 0x80) != 0) {
				game[4438] = 3;
			} else if ((ints[87] & 0x100) != 0) {
				game[4438] = 9;
			} else {
				if (opponentY <= 401408) {
					if (roll <= ints[92]) {
						game[4438] = 3;
					}
				} else if ((opponentY >= 524288)
						&& (roll <= ints[91])) {
					game[4438] = 9;
				}
				if (game[4438] == 0) {
					game[4438] = 6;
				}
			}
			if (game[4429] == 1) {
				// The choice was worked out with far-end coordinates mirrored, so it is mirrored
				// back as 10 minus the value: 1 becomes 9, 3 becomes 7, 4 becomes 6.
				game[4438] = (byte) (10 - game[4438]);
			}
		}
	}
	
	// Fixed-point multiplication with 12 fraction bits.
	private static int fixedMul(int a, int b) {
		// Widening to long keeps the product from overflowing before the shift. For example, 8192
		// (2.0) times 6144 (1.5) is 50331648, and shifting right by 12 gives 12288 (3.0).
		return (int) ((((long) a * b) >> 12));
	}
	/**
	 * Converts a key code: digits, '#' and '*' stay, other keys become their game action.
	 */
	public final int keyToAction(int keyCode) {
		// Zero is answered before getGameAction, which throws IllegalArgumentException for a code
		// that is not a valid key. Digits, '#' and '*' pass through as their raw codes.
		if (keyCode == 0) {
			return 0;
		}
		switch (keyCode) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
		case '#':
		case '*':
			return keyCode;

		default:
			return getGameAction(keyCode);
		}
	}
	// The keys held at this moment
	private int getKeyState() {
		return heldKeys | ints[5];
	}
	
	private static void computeInputFlags() {
		ints[7] = 0;
		// Combined masks are tested first so a combined press yields a single code. Only one of
		// the action bits 32, 1, 0x400 and 0x800 is added, in that order of priority.
		if ((ints[4] & 0x2092) != 0) {
			if ((ints[4] & 0x100e) != 0) {
				ints[7] = 2;
			} else if ((ints[4] & 0x8380) != 0) {
				ints[7] = 128;
			} else {
				ints[7] = 16;
			}
		} else if ((ints[4] & 0x4248) != 0) {
			if ((ints[4] & 0x100e) != 0) {
				ints[7] = 8;
			} else if ((ints[4] & 0x8380) != 0) {
				ints[7] = 512;
			} else {
				ints[7] = 64;
			}
		} else if ((ints[4] & 0x100e) != 0) {
			ints[7] = 4;
		} else if ((ints[4] & 0x8380) != 0) {
			ints[7] = 256;
		}
		if ((ints[4] & 0x10020) != 0) {
			ints[7] |= 32;
		} else if ((ints[4] & 1) != 0) {
			ints[7] |= 1;
		} else if ((ints[4] & 0x400) != 0) {
			ints[7] |= 0x400;
		} else if ((ints[4] & 0x800) != 0) {
			ints[7] |= 0x800;
		}
	}
	/**
	 * Reads one entry of a resource file that starts with a table of offsets and sizes.
	 */
	private byte[] readResourceEntry(String filename, int index, int fieldSize) {
		int offset = 0;
		int entrySize = 0;
		int entryStart = 0;
		byte buffer[] = null;
		DataInputStream in = null;
		try {
			in = new DataInputStream(filename.getClass().getResourceAsStream(
					"/res/" + filename));
			int n = in.readShort();
			offset += 2;
			// The table is a short count followed by one (offset, size) pair per entry, each value
			// fieldSize bytes wide. offset counts header bytes read so the gap up to the wanted
			// entry can be skipped. For example, count 3, index 1 and fieldSize 2 give 2 + 4 + 4 =
			// 10 bytes read. fieldSize must be 2 or 4, or no pair is read.
			for (int j = 0; ; j++)
				if (j >= n || index == j) {
					if (fieldSize == 2) {
						entryStart = in.readShort();
						entrySize = in.readShort();
					} else if (fieldSize == 4) {
						entryStart = in.readInt();
						entrySize = in.readInt();
					}
					offset += 2 * fieldSize;
					buffer = new byte[entryStart - offset + 1];
					in.read(buffer, 0, entryStart - offset);
					sleepMillis(2L);
					buffer = new byte[entrySize];
					in.read(buffer);
					break;
				} else {
					if (fieldSize == 2) {
						in.readShort();
						in.readShort();
					} else if (fieldSize == 4) {
						in.readInt();
						in.readInt();
					}
					offset += 2 * fieldSize;
				}

		} catch (Exception e) {
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception _ex) {
			}
		}
		System.gc();
		return buffer;
	}
	/**
	 * Returns the bytes of one entry of a packed file as an array.
	 */
	private byte[] extractEntry(byte[] src, int index, int fieldSize) {
		int offset = 0;
		int start = 0;
		int size = 0;
		byte dst[] = null;
		int n = readInt(2, src, 0);
		offset += 2;
		// If index is not below n, no pair is read, size stays 0 and an empty array is returned.
		// start is an absolute offset into src.
		for (int i = 0; i < n; i++)
			if (index == i) {
				start = readInt(fieldSize, src, offset);
				size = readInt(fieldSize, src, offset + fieldSize);
				break;
			} else {
				offset += 2 * fieldSize;
			}

		dst = new byte[size];
		System.arraycopy(src, start, dst, 0, size);
		System.gc();
		return dst;
	}
	
	// Returns 2 for the value 2, otherwise 1.
	private static byte handednessOf(int x) {
		if (x == 2) {
			return 2;
		} else {
			return 1;
		}
	}
	
	// Adds the finished match's points to the tournament points in ints[22].
	private static void addTournamentPoints() {
		int playerGamePoints = 0;
		int opponentGamePoints = 0;
		for (int i = 0; i < game[4383]; i++) {
			if (game[4397 + i] <= game[4409 + i]) {
				continue;
			}
			playerGamePoints += game[4397 + i];
			opponentGamePoints += game[4409 + i];
		}
		ints[22] += playerGamePoints - opponentGamePoints
				+ ((2 - (game[4383] - 2)) * 5);
	}
	/* Takes the ball's coordinates x and y and tells whether they lie within the bounds
	 * of the court
	 */
	private static boolean isInBounds(int x, int y) {
		int maxY;
		int minX;
		int maxX;
		if ((ints[21] & 1) != 0) {
			maxY = 323584;
			if (game[4387] == 0) {
				minX = -225280;
				maxX = 0;
			} else {
				minX = 0;
				maxX = 225280;
			}
		} else {
			minX = -225280;
			maxX = 225280;
			maxY = 610304;
		}

		// The comparisons are strict, so a point exactly on a boundary counts as out. With bit 1
		// of ints[21] set, only one half of the width (picked by game[4387]) and a length of
		// 323584 are used.
		if ((minX < x) && (x < maxX) && (0 < y)
				&& (y < maxY)) {
			return true;
		}
		return false;
	}
	private void initState() {
		game[4364] = 1;
		game[4365] = 1;
		game[4366] = 1;
		game[4367] = 3;
		saveRecord(recordOffsets[1], game, 4360, 13);
		game[4372] = game[4365];
		game[4373] = 1;
		game[4374] = 3;
		game[4376] = 3;
		game[4377] = 3;
		game[4375] = 3;
		saveRecord(recordOffsets[4], game, 4372, 6);
		saveTournamentDraw();
		byte data[] = new byte[12];
		ints[20] = 1;
		data[8] = (byte) ((ints[20] & 0xff000000) >> 24);
		data[9] = (byte) ((ints[20] & 0xff0000) >> 16);
		data[10] = (byte) ((ints[20] & 0xff00) >> 8);
		data[11] = (byte) (ints[20] & 0xff);
		saveRecord(recordOffsets[2], data, 0, 12);
		System.gc();
	}

    public final synchronized void keyPressed(int key) {
        switch (key) {
            // Raw codes 21 and 22 are tested before mapping and use bits 21 and 22.
            case 21:
                this.heldKeys = setBit(this.heldKeys, 21);
                break;
            case 22:
                this.heldKeys = setBit(this.heldKeys, 22);
                break;
            default:
                // The codes are MIDP key codes for 0-9, * and #, mapped to bits 0-11. UP, LEFT,
                // RIGHT, DOWN and FIRE map to bits 12, 13, 14, 15 and 16.
                switch (this.keyToAction(key)) {
                    case Canvas.KEY_NUM0:
                        this.heldKeys = setBit(this.heldKeys, 0);
                        break;
                    case Canvas.KEY_NUM1:
                        this.heldKeys = setBit(this.heldKeys, 1);
                        break;
                    case Canvas.KEY_NUM2:
                        this.heldKeys = setBit(this.heldKeys, 2);
                        break;
                    case Canvas.KEY_NUM3:
                        this.heldKeys = setBit(this.heldKeys, 3);
                        break;
                    case Canvas.KEY_NUM4:
                        this.heldKeys = setBit(this.heldKeys, 4);
                        break;
                    case Canvas.KEY_NUM5:
                        this.heldKeys = setBit(this.heldKeys, 5);
                        break;
                    case Canvas.KEY_NUM6:
                        this.heldKeys = setBit(this.heldKeys, 6);
                        break;
                    case Canvas.KEY_NUM7:
                        this.heldKeys = setBit(this.heldKeys, 7);
                        break;
                    case Canvas.KEY_NUM8:
                        this.heldKeys = setBit(this.heldKeys, 8);
                        break;
                    case Canvas.KEY_NUM9:
                        this.heldKeys = setBit(this.heldKeys, 9);
                        break;
                    case Canvas.KEY_STAR:
                        this.heldKeys = setBit(this.heldKeys, 10);
                        break;
                    case Canvas.KEY_POUND:
                        this.heldKeys = setBit(this.heldKeys, 11);
                        break;
                    case Canvas.UP:
                        this.heldKeys = setBit(this.heldKeys, 12);
                        break;
                    case Canvas.DOWN:
                        this.heldKeys = setBit(this.heldKeys, 15);
                        break;
                    case Canvas.LEFT:
                        this.heldKeys = setBit(this.heldKeys, 13);
                        break;
                    case Canvas.RIGHT:
                        this.heldKeys = setBit(this.heldKeys, 14);
                        break;
                    case Canvas.FIRE:
                        this.heldKeys = setBit(this.heldKeys, 16);
                }
        }
        // ints[5] collects every key pressed since it was last cleared elsewhere. keyReleased
        // never removes bits from it.
        this.ints[5] |= this.heldKeys;
    }

    public final synchronized void keyReleased(int key) {
        switch (key) {
            case 21:
                this.heldKeys = clearBit(this.heldKeys, 21);
                break;
            case 22:
                this.heldKeys = clearBit(this.heldKeys, 22);
                break;
            default:
                switch (this.keyToAction(key)) {
                    case Canvas.KEY_NUM0:
                        this.heldKeys = clearBit(this.heldKeys, 0);
                        break;
                    case Canvas.KEY_NUM1:
                        this.heldKeys = clearBit(this.heldKeys, 1);
                        break;
                    case Canvas.KEY_NUM2:
                        this.heldKeys = clearBit(this.heldKeys, 2);
                        break;
                    case Canvas.KEY_NUM3:
                        this.heldKeys = clearBit(this.heldKeys, 3);
                        break;
                    case Canvas.KEY_NUM4:
                        this.heldKeys = clearBit(this.heldKeys, 4);
                        break;
                    case Canvas.KEY_NUM5:
                        this.heldKeys = clearBit(this.heldKeys, 5);
                        break;
                    case Canvas.KEY_NUM6:
                        this.heldKeys = clearBit(this.heldKeys, 6);
                        break;
                    case Canvas.KEY_NUM7:
                        this.heldKeys = clearBit(this.heldKeys, 7);
                        break;
                    case Canvas.KEY_NUM8:
                        this.heldKeys = clearBit(this.heldKeys, 8);
                        break;
                    case Canvas.KEY_NUM9:
                        this.heldKeys = clearBit(this.heldKeys, 9);
                        break;
                    case Canvas.KEY_STAR:
                        this.heldKeys = clearBit(this.heldKeys, 10);
                        break;
                    case Canvas.KEY_POUND:
                        this.heldKeys = clearBit(this.heldKeys, 11);
                        break;
                    case Canvas.UP:
                        this.heldKeys = clearBit(this.heldKeys, 12);
                        break;
                    case Canvas.DOWN:
                        this.heldKeys = clearBit(this.heldKeys, 15);
                        break;
                    case Canvas.LEFT:
                        this.heldKeys = clearBit(this.heldKeys, 13);
                        break;
                    case Canvas.RIGHT:
                        this.heldKeys = clearBit(this.heldKeys, 14);
                        break;
                    case Canvas.FIRE:
                        this.heldKeys = clearBit(this.heldKeys, 16);
                }
        }
    }


    /**
     * Apply one frame of acceleration on one axis.
     *
     * @param out       game index for output (quantized movement)
     * @param counter   game index for accumulated speed counter
     * @param minusMask key bits for the negative direction
     * @param plusMask  key bits for the positive direction
     */
    private static void stepAxis(int out, int counter, int minusMask, int plusMask) {
        // Pressing both directions cancels to dir 0. val stays 0 and the counter is reset.
        int dir = 0;
        int val = 0;
        if ((ints[4] & minusMask) != 0) {
            dir--;
        }
        if ((ints[4] & plusMask) != 0) {
            dir++;
        }
        // Speed builds only while the counter is zero or has the same sign as the pressed
        // direction; a reversal leaves val at 0, so the counter resets to 0 and the next frame
        // starts from rest.
        if (dir != 0 && (game[counter] == 0 || ((game[counter] ^ dir) & 128) == 0)) {
            game[counter] += dir;
            val = game[counter];
            if (dir < 0) {
                val = -val;
            }
            // The cap keeps the counter at most 17 in either direction, so the output never
            // exceeds 4 units per frame.
            if (val > 17) {
                val = 17;
                game[counter] -= dir;
            }
        }
        if (val < 2) {
            game[out] = (byte) val;
        }
        // Output is (val >> 3) squared. For example, val 2..7 gives 0, val 8..15 gives 1, and val
        // 16 or 17 gives 4. The first frame moves one unit, then nothing until val reaches 8: a
        // key repeat.
        if (val >= 2) {
            game[out] = (byte) (val >> 3);
            game[out] *= game[out];
        }
        game[counter] = (byte) val;
        if (dir < 0) {
            game[out] = (byte) (-game[out]);
            game[counter] = (byte) (-val);
        }
        // A zero output clears both direction bits. run() rebuilds ints[4] from the held keys
        // every frame, so this only hides the held direction from this frame's handler.
        if (game[out] == 0) {
            ints[4] &= ~(minusMask | plusMask);
        }
    }

    private static byte[] readResource(String name) {
        DataInputStream stream = null;
        ByteArrayOutputStream output = null;
        byte[] data = new byte[2048];
        int bytesRead = 0;
        try {
            // A missing resource makes the first read throw. That is caught, so the method returns
            // null instead of a partial array.
            stream = new DataInputStream("".getClass().getResourceAsStream("/res/" + name));
            output = new ByteArrayOutputStream();
            while ((bytesRead = stream.read(data)) != -1) output.write(data, 0, bytesRead);

            System.gc();
            return output.toByteArray();
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            }
            catch (Exception ex) {}
        }
    }

    private void saveTournamentDraw() {
     
        byte[] draw = new byte[18];
       
        // opponent starts at 1..3. The three pairs then cycle through 1, 2, 3 with wrap-around, so
        // opponent = 2 gives 2, 3, 1.
        int opponent =Math.abs(random.nextInt()) % 3 + 1;
        draw[0] = game[4365];
        draw[1] = handednessOf(draw[0]);
        for (int i = 0; i < 6; i += 2) {
            draw[i + 2] = (byte) opponent;
            draw[i + 3] = handednessOf(draw[i + 2]);
            if(opponent == 3) opponent = 1;
            else opponent++;
        }
        for(int  j = 0; j < 3; j++){
            // Each of bytes 13..15 gets a value in 4..8. Bytes 8..11, 16 and 17 stay zero.
            draw[j + 13] = (byte) (9 - (Math.abs(random.nextInt()) % 5 + 1));
        }
        draw[12] = game[4367];
       
        saveRecord(recordOffsets[5], draw, 0, draw.length);
       
    }
    
    private static void loadHelpText() {
        DataInputStream dataStream = null;
        for (int tab = 0; tab < 3; ++tab) {
            String line;
            Vector<String> linesList = new Vector<String>();
            try {
                // One file per tab and resourceVariant, for example tab 1 at resourceVariant 2 reads
                // "/res/help12.bin".
                dataStream = new DataInputStream("".getClass().getResourceAsStream("/res/help" + tab + resourceVariant + ".bin"));
                // reads until the end of the stream raises an exception
                while ((line = dataStream.readUTF()) != null) {
                    linesList.addElement(line);
                }
            }
            catch (Exception ex) {
            }
            finally {
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                }
                catch (Exception ex) {}
            }
            helpLines[tab] = new String[linesList.size()];
            for (int i = 0; i < linesList.size(); ++i) {
                helpLines[tab][i] = linesList.elementAt(i);
            }
        }
    }

	/**
	 * Screen 12, the help: the page title with its number, then 11 lines of helpLines[helpPage]
	 * from line helpScroll on, one every 16 pixels.
	 */
	private void drawHelpPage()
	{
		graphics.setColor(0x103060);
		graphics.fillRect(0, 0, 176, 220);
		drawTitle(text[67] + " - " + text[80 + helpPage] + " " + (helpPage + 1) + "/3");
		String[] lines = helpLines[helpPage];
		for (int i = helpScroll, y = 36; i < lines.length && y < 210; i++, y += 16)
		{
			drawOutlinedString(16777215, lines[i], 4, y, Graphics.TOP | Graphics.LEFT);
		}
	}

    private void updateRacket(int side) {
        int base = side == 0 ? 43 : 77;
        // Any of bits 2, 4 or 8 in the state word means this player is serving rather than
        // returning.
        if ((this.ints[base + 10] & 14) != 0) {
            this.serveBall(side);
        } else {
            this.tryHitBall(side);
        }
    }

    private void tryHitBall(int side) {
        int base = side == 0 ? 43 : 77;
        int byteBase = side == 0 ? 4415 : 4427;
        int opponentBase = side == 0 ? 77 : 43;
        int playerX = this.ints[base];
        int playerY = this.ints[base + 1];
        int ballX = this.ints[114];
        int ballY = this.ints[115];
        int prevBallY = this.ints[118];
        int playerVelX = this.ints[base + 7];
        // Negating every coordinate for the mirrored side lets one set of comparisons serve both
        // ends of the court.
        if (this.game[byteBase + 2] == 1) {
            playerX = -playerX;
            playerY = -playerY;
            ballX = -ballX;
            ballY = -ballY;
            prevBallY = -prevBallY;
            playerVelX = -playerVelX;
        }
        // The player's y must lie strictly between the ball's current and previous y. Once the ball
        // is past the player, the state word is overwritten with 0x2000000 and every other bit is
        // dropped.
        if (!(ballY < playerY && playerY < prevBallY)) {
            if (ballY < playerY) {
                this.ints[base + 10] = 0x2000000;
            }
            return;
        }
        // A zero x velocity needs the ball within 49152 of the player on both sides. A negative x
        // velocity drops the upper limit and a positive one drops the lower one. The ball must
        // also be below height 139264.
        if ((playerVelX == 0 && playerX - 49152 <= ballX && ballX <= playerX + 49152 || playerVelX < 0 && playerX - 49152 <= ballX || playerVelX > 0 && ballX <= playerX + 49152) && this.ints[116] < 139264) {
            if (this.game[4414] >= 2) {
                return;
            }
            this.ints[115] = playerY;
            this.ints[2] |= 0x100;
            if (this.game[byteBase + 2] == 1) {
                this.ints[115] = -this.ints[115];
                this.ints[2] &= 0xFFFFFEFF;
                this.ints[2] |= 0x200;
            }
            this.game[4359] = 1;
            this.planRallyShot(side);
            // Rally bits in ints[21] advance 1 -> 2 -> 4. While bit 1 is set and game[4414]
            // is 0, the first contact only sets 4414 to 2 and returns before anything else
            // changes.
            if ((this.ints[21] & 1) != 0) {
                if (this.game[4414] == 0) {
                    this.game[4414] = 2;
                    return;
                }
                this.ints[21] &= 0xFFFFFFFE;
                this.ints[21] |= 2;
            } else if ((this.ints[21] & 2) != 0) {
                this.ints[21] &= 0xFFFFFFFD;
                this.ints[21] |= 4;
            }
            // Bits 8 and 16 alternate on each accepted hit. bounceOffPlayer and bounceOffGround mirror
            // their frames on these bits.
            if ((this.ints[21] & 8) != 0) {
                this.ints[21] &= 0xFFFFFFF7;
                this.ints[21] |= 0x10;
            } else {
                this.ints[21] &= 0xFFFFFFEF;
                this.ints[21] |= 8;
            }
            this.game[4443] = -3;
            this.game[4414] = 0;
            // Clears the opponent's whole state word so their stroke ints start fresh for the
            // return.
            this.ints[opponentBase + 10] = 0;
            classifyHit(side);
            this.sleepMillis(1L);
            if ((this.ints[base + 10] & 0x200000) != 0) {
                this.playSound(1);
            }
            this.ints[base + 10] &= 0xFFFFFFFE;
            return;
        }
        this.ints[base + 10] = 0x2000000;
        this.ints[base + 10] &= 0xFFFFFFFE;
    }

    private void serveBall(int side) {
        int base = side == 0 ? 43 : 77;
        int byteBase = side == 0 ? 4415 : 4427;
        int serverY = this.ints[base + 1];
        if (this.game[byteBase + 2] == 1) {
            serverY = -serverY;
        }
        this.ints[115] = serverY;
        this.ints[2] |= 0x100;
        // The two negations cancel, so the ball y always ends equal to the server's raw y. Only
        // the 0x100 / 0x200 bit in ints[2] depends on the side.
        if (this.game[byteBase + 2] == 1) {
            this.ints[115] = -this.ints[115];
            this.ints[2] &= 0xFFFFFEFF;
            this.ints[2] |= 0x200;
        }
        this.game[4359] = 1;
        this.planServeShot(side);
        this.ints[base + 10] &= 0xFFFFFFFE;
        classifyHit(side);
        this.sleepMillis(1L);
    }

    /**
     * Deflects the ball off a player's body when its last step crosses the player's y within
     * reach: the ball is put back 8192 on its own side at a tenth of its speed, y reversed.
     * @param live when true, also ends the point (game[4414] = 2)
     */
    private static void bounceOffPlayer(boolean live) {
        boolean crossesLine = false;
        int side = ints[115] > 0 ? ((game[4417] == 1) ? 0 : 1) : ((game[4417] == 0) ? 0 : 1);
        int base = side == 0 ? 43 : 77;
        int playerX = ints[base];
        int playerY = ints[base + 1];
        int prevX = ints[117];
        int prevY = ints[118];
        int ballX = ints[114];
        int ballY = ints[115];
        int dy = ballY - prevY;
        if ((ints[21] & 8) != 0) {
            ballX = -ballX;
            prevX = -prevX;
            ballY = -ballY;
            prevY = -prevY;
            playerX = -playerX;
            playerY = -playerY;
            dy = -dy;
        }
        // A deflection is possible only when the player's y lies strictly between the previous and
        // current ball y, and the ball moves toward the player.
        if ((prevY > playerY && playerY > ballY && dy < 0) || (prevY < playerY && playerY < ballY && dy > 0)) {
            crossesLine = true;
        }
        // Skips players whose state bit 0 is set. It also skips a ball that has not moved since
        // the previous position.
        if (!(!crossesLine || (ints[base + 10] & 1) != 0 || ballX == prevX && ballY == prevY)) {
            int predictedX = prevX + fixedMul(fixedDivide(ballX - prevX, ballY - prevY), playerY - prevY);
            if (playerX - 12288 < predictedX && predictedX < playerX + 12288 && ints[116] <= 98304) {
                int newBallX = predictedX;
                // The ball is placed 8192 back from the player on the side it came from, so the
                // next frame does not detect the same crossing again.
                int newBallY = playerY + ((dy < 0) ? 8192 : -8192);
                if ((ints[21] & 8) != 0) {
                    newBallX = -newBallX;
                    newBallY = -newBallY;
                }
                ints[114] = newBallX;
                ints[115] = newBallY;
                ints[127] = fixedMul(ints[127], 409);
                // Only y velocity changes sign, which sends the ball back across the net.
                ints[128] = -fixedMul(ints[128], 409);
                ints[124] = 0;
                ints[125] = 0;
                game[4443] = -2;
                if (live) {
                    game[4414] = 2;
                }
                game[4359] = 1;
            }
        }
    }

    /** Updates the stored counters when the current entry is 14. */
    private static void callServeFault() {
        // game[8] indexes the top entry of a stack stored from game[9]. An entry of 14
        // is popped.
        if (game[9 + game[8]] == 14) {
            ints[1] |= 8;
            --game[8];
            // On the first call bit 64 is only set. On a later call (64 or 128 already set) the
            // counters are incremented and the state moves to bit 128.
            if ((ints[21] & 192) == 0) {
                ints[21] |= 64;
            } else {
                if (game[4386] == 0) {
                    ++ints[27];
                    ++ints[29];
                } else {
                    ++ints[35];
                    ++ints[37];
                }
                ints[21] &= 0xFFFFFFBF;
                ints[21] |= 128;
            }
        }
    }

    /** When the ball reaches the ground, moves it back to the bounce point, judges the bounce and damps its motion. */
    private void bounceOffGround(boolean live) {
        // Runs only once the ball is at or below ground height.
        if (this.ints[116] > 0) return;

        int ballX = this.ints[114];
        int ballY = this.ints[115];
        int prevX = this.ints[117];
        int prevY = this.ints[118];

        // mirror the court when bit 0x10 is set
        if ((this.ints[21] & 16) != 0) {
            ballX = -ballX;
            prevX = -prevX;
            ballY = -ballY;
            prevY = -prevY;
        }

        int dx = ballX - prevX;
        int dy = ballY - prevY;
        int heightDelta = this.ints[116] - this.ints[119];
        int negHeight = -this.ints[119];

        int bounceX;
        int bounceY;
        // With no height change between the two samples there is no fraction to interpolate, and
        // the current point is used. This also keeps fixedDivide off a zero divisor.
        if (heightDelta == 0) {
            bounceX = ballX;
            bounceY = ballY;
        } else {
            // Moves back along the last step to where height reached zero, scaled by the share of
            // the height drop that lay above ground.
            bounceX = prevX + fixedMul(fixedDivide(dx, heightDelta), negHeight);
            bounceY = prevY + fixedMul(fixedDivide(dy, heightDelta), negHeight);
        }

        // A previous height of zero means the ball was already on the ground, so the bounce is
        // judged only on the frame it lands.
        if (this.ints[119] != 0) {
            this.ints[2] |= 1024;
            this.game[4359] = 1;

            if (live) {
                if (ballY < 0) {
                    if ((this.ints[21] & 1) != 0) {
                        callServeFault();
                    } else {
                        this.game[4414] = -1;
                    }
                } else if (this.game[4414] == 0 && !isInBounds(ballX, ballY)) {
                    // ball out of bounds
                    if ((this.ints[21] & 1) != 0) {
                        callServeFault();
                    } else {
                        // Bit 32 records that the ball landed out.
                        this.ints[21] |= 32;
                        this.game[4414] = -1;
                    }
                } else {
                    if ((this.ints[21] & 1) != 0) {
                        int n;
                        if (this.game[4386] == 0) {
                            n = 27;
                        } else {
                            n = 35;
                        }
                        this.ints[n + 0]++;
                        if ((this.ints[21] & 64) == 0) {
                            this.ints[n + 1]++;
                        }
                    }
                    this.ints[21] &= 0xFFFFFFBF;
                    // Counts legal bounces. tryHitBall refuses a return once this reaches 2.
                    this.game[4414]++;
                }
            }
        }

        if ((this.ints[21] & 16) != 0) {
            bounceX = -bounceX;
            bounceY = -bounceY;
        }
        this.ints[114] = bounceX;
        this.ints[115] = bounceY;
        this.ints[116] = 0;

        // apply decay factors
        this.ints[124] = fixedMul(this.ints[124], this.ints[25]);
        this.ints[125] = fixedMul(this.ints[125], this.ints[25]);
        this.ints[127] = fixedMul(this.ints[127], this.ints[24]);
        this.ints[128] = fixedMul(this.ints[128], this.ints[24]);
        // Vertical speed changes sign so the ball rises after the bounce. Horizontal speed only
        // decays.
        this.ints[129] = -fixedMul(this.ints[129], this.ints[23]);
    }

    /**
     * Handles the ball hitting the net: when it crosses the centre line below the net height,
     * it is put back on its own side with reduced speed.
     */
    private void bounceOffNet(boolean live) {
        int ballX = this.ints[114];
        int ballY = this.ints[115];
        int prevX = this.ints[117];
        int prevY = this.ints[118];
        int velX = this.ints[127];
        int velY = this.ints[128];

        // Mirrors when the ball moves toward negative y, so only a crossing from negative to
        // non-negative y needs handling.
        if (this.ints[128] < 0) {
            ballX = -ballX;
            ballY = -ballY;
            prevX = -prevX;
            prevY = -prevY;
            velX = -velX;
            velY = -velY;
        }

        if (prevY < 0 && ballY >= 0) {
            int dy = ballY - prevY;
            int dz = this.ints[116] - this.ints[119];
            int negPrevY = -prevY;
            // Height of the ball where its path crosses y = 0. Below 40960 the ball meets the net.
            int crossHeight = this.ints[119] + fixedMul(fixedDivide(dz, dy), negPrevY);
            if (crossHeight < 40960) {
                int crossX = ballX + fixedMul(fixedDivide(ballX - prevX, dy), negPrevY);
                int newY = -8192;
                int newVelY, newVelX;
                // Between 36864 and 40960 the ball keeps its direction at reduced speed with a
                // fixed vertical speed. Lower, the y velocity reverses.
                if (crossHeight > 36864) {
                    newVelX = fixedMul(velX, 1228);
                    newVelY = fixedMul(velY, 1228);
                    this.ints[129] = 6144;
                } else {
                    newVelX = fixedMul(velX, 819);
                    newVelY = -fixedMul(velY, 819);
                    this.ints[129] = fixedMul(this.ints[129], 819);
                }

                if (this.ints[128] < 0) {
                    crossX = -crossX;
                    newY = 8192;
                    newVelX = -newVelX;
                    newVelY = -newVelY;
                }

                this.ints[114] = crossX;
                this.ints[115] = newY;
                this.ints[117] = crossX;
                this.ints[118] = newY;
                this.ints[127] = newVelX;
                this.ints[128] = newVelY;
                this.ints[124] = 0;
                this.ints[125] = 0;
                this.game[4443] = -2;

                if ((this.ints[21] & 1) != 0 && live) {
                    callServeFault();
                }

                // ints[53] and ints[87] are the state words (base + 10) of the two players.
                // Their 0x200000 bit is dropped after a net hit.
                if (live && (this.ints[53] & 0x200000) != 0) {
                    this.ints[53] &= 0xFFDFFFFF;
                }

                if (live && (this.ints[87] & 0x200000) != 0) {
                    this.ints[87] &= 0xFFDFFFFF;
                }

                this.game[4359] = 1;
            }
        }
    }

    /**
     * Looks ahead along the ball's path and picks the stroke animation for one player
     * when the ball is about to reach them.
     */
    private void updateStroke(int side) {
        int base;
        int byteBase;
        if (side == 0) {
            base = 43;
            byteBase = 4415;
        } else {
            base = 77;
            byteBase = 4427;
        }

        int playerX = this.ints[base + 0];
        int playerY = this.ints[base + 1];

        int ballX = this.ints[114];
        int ballY = this.ints[115];
        int ballZ = this.ints[116];
        int prevBallY = this.ints[118];
        int velX = this.ints[127];
        int velY = this.ints[128];
        int velZ = this.ints[129];

        if (this.game[byteBase + 2] == 1) {
            playerX = -playerX;
            playerY = -playerY;
            ballX = -ballX;
            ballY = -ballY;
            prevBallY = -prevBallY;
            velX = -velX;
            velY = -velY;
        }

        // Look-ahead runs only while the ball moves toward this player: its y fell in the last
        // step and its y velocity is negative.
        if (prevBallY > ballY && velY < 0) {
            int steps = 0;
            // Steps the ball forward, taking 633 off the vertical speed velZ each step (gravity),
            // until it reaches the player's y. The loop ends because y falls on every step.
            while (ballY > playerY) {
                ballX += velX;
                ballY += velY;
                velZ -= 633;
                ballZ += velZ;
                ++steps;
            }

            // A stroke is picked only when the ball is fewer than 3 steps away. It is picked once,
            // because 0x1000000 marks a committed swing and 0x200000 marks a high ball.
            if (steps < 3 && (this.ints[base + 10] & 0x1000000) == 0 && (this.ints[base + 10] & 0x200000) == 0) {
                if (ballZ > 69632) {
                    this.game[byteBase + 4] = 11;
                    this.ints[base + 10] |= 0x200000;
                } else if ((this.ints[base + 10] & 0x400000) != 0) {
                    if (playerX + 49152 <= ballX) {
                        this.game[byteBase + 4] = 15;
                        this.ints[base + 10] |= 0x1000000;
                        lungeTowardBall(side, true);
                    } else if (ballX < playerX) {
                        this.game[byteBase + 4] = 17;
                        this.ints[base + 10] &= 0xFFBFFFFF;
                        this.ints[base + 10] |= 0x800000;
                    }
                    if (steps == 0 && (this.ints[base + 10] & 0x1000000) == 0) {
                        if (this.game[byteBase + 3] == 12) {
                            this.game[byteBase + 4] = 13;
                        } else {
                            this.game[byteBase + 4] = 14;
                        }
                    }
                } else if ((this.ints[base + 10] & 0x800000) != 0) {
                    if (ballX <= playerX - 49152) {
                        this.game[byteBase + 4] = 20;
                        this.ints[base + 10] |= 0x1000000;
                        lungeTowardBall(side, false);
                    } else if (playerX <= ballX) {
                        this.game[byteBase + 4] = 12;
                        this.ints[base + 10] &= 0xFF7FFFFF;
                        this.ints[base + 10] |= 0x400000;
                    }
                    if (steps == 0 && (this.ints[base + 10] & 0x1000000) == 0) {
                        if (this.game[byteBase + 3] == 17) {
                            this.game[byteBase + 4] = 18;
                        } else {
                            this.game[byteBase + 4] = 19;
                        }
                    }
                }
                if ((this.ints[base + 10] & 0x1000000) != 0) {
                    // A committed swing replaces bit 0x400 with 0x200 when any bit in 0x100e00 is
                    // set. Otherwise it replaces bits 0x20 and 0x40 with 0x10.
                    if ((this.ints[base + 10] & 0x100e00) != 0) {
                        this.ints[base + 10] &= 0xFFFFFBFF;
                        this.ints[base + 10] |= 0x200;
                    } else {
                        this.ints[base + 10] &= 0xFFFFFF9F;
                        this.ints[base + 10] |= 0x10;
                    }
                }
            }
        }
    }

    /**
     * Sets the x velocity of one player for a lunge to the right or to the left.
     */
    private static void lungeTowardBall(int side, boolean rightward) {
        int base;
        int byteBase;
        int statBase;

        if (side == 0) {
            base = 43;
            statBase = 533;
            byteBase = 4415;
        } else {
            base = 77;
            statBase = 562;
            byteBase = 4427;
        }

        // The lunge speed grows with shorts[statBase + 28] above 14 and shrinks below it.
        // tryHitBall reads it back as playerVelX, where its sign opens the reach test on one side.
        int lungeVelX = 12288 + fixedMul(234, (shorts[statBase + 28] - 14) << 12);
        if (!rightward) {
            lungeVelX = -lungeVelX;
        }

        // Negated for the mirrored player so the stored velocity matches the court orientation
        // tryHitBall works in.
        if (game[byteBase + 2] == 1) {
            lungeVelX = -lungeVelX;
        }

        ints[base + 7] = lungeVelX;
    }

    private static void loadMessages() {
        DataInputStream dataStream = null;
        int index = 1;
        try {
            String message;
            dataStream = new DataInputStream("".getClass().getResourceAsStream("/res/msg" + resourceVariant + ".bin"));
            // reads until the end of the stream raises an exception
            while ((message = dataStream.readUTF()) != null) {
                // Messages fill text from index 6 upward. Running past the array end ends the
                // read silently through the catch below.
                text[5 + index++] = message.trim();
            }

        }
        catch (Exception ex) {}
        finally {
            try {
                if (dataStream != null) {
                    dataStream.close();
                }
            }
            catch (Exception ex5) {}
        }
    }

    private void loadImage(int imageIndex, int variant) {
        byte[] fileData = readResourceEntry("images.dat", imageIndex, 4);
        byte[] imgBuffer = extractEntry(fileData, variant, 4);

        // The data is read on every call, but an existing image is never replaced. A failed decode
        // leaves the slot null.
        if (images[imageIndex] == null) {
            try {
                images[imageIndex] = Image.createImage(imgBuffer, 0, imgBuffer.length);
            }
            catch (Throwable t) {}
        }
        System.gc();
    }

    private Player createSound(int index) {
         Player p = null;
         try {
             ByteArrayInputStream bais = new ByteArrayInputStream(readResourceEntry("snd.dat", index, 2));
             // Any failure, including an index beyond soundTypes, yields null. Callers must
             // handle a missing player.
             p = Manager.createPlayer(bais, mimeTypes[soundTypes[index]]);
         }
        catch (Throwable t) {}

         return p;
    }

    private static void preloadSoftkey() {
        try {
            // The decoded image is discarded and any failure is ignored.
            Image.createImage("/res/Softkey" + resourceVariant + ".png");
        }
        catch (Exception ex) {
        }
    }

    private void loadMatchData() {
        byte[] entry;
        byte[] draw;
        byte[] exhibition;
        if (game[4379] == 1) {
            game[4415] = game[4365];
            game[4416] = game[4366];
            game[4417] = game[4367];
            game[4427] = game[4373];
            game[4428] = handednessOf(game[4373]);
            game[4380] = game[4367];
            game[4440] = (byte) (9 - game[4374]);
            game[4381] = game[4376];
            game[4382] = game[4377];
            ++loadProgress;
            entry = readResourceEntry("diffexhibition.dat", game[4415] - 1, 2);
            entry = extractEntry(entry, 4, 2);
            ++loadProgress;
            readArray(entry, 1, 0, 546, 32);
            ++loadProgress;
            entry = readResourceEntry("diffexhibition.dat", game[4427] - 1, 2);
            entry = extractEntry(entry, game[4374] - 1, 2);
            readArray(entry, 1, 0, 575, 32);
            exhibition = readResource("exhibition.dat");
            ++loadProgress;
            entry = extractEntry(exhibition, game[4415] - 1, 2);
            readArray(entry, 3, 0, 54, 80);
            ++loadProgress;
            entry = extractEntry(exhibition, game[4427] - 1, 2);
            readArray(entry, 3, 0, 88, 80);
            ++loadProgress;
            entry = readResourceEntry("court.dat", game[4380] - 1, 2);
            readArray(entry, 3, 0, 23, 16);
            ++loadProgress;
            // Callers set game[8] to -1 first, so the result state becomes the bottom of the stack
            // (index 9).
            game[9 + ++game[8]] = 16;
        } else if (game[4379] == 2) {
            ++loadProgress;
            try {
                draw = loadRecord(recordOffsets[5], 18);
                game[4415] = draw[0];
                game[4416] = draw[1];
                // Each entry is a byte pair at 2 + 2k, with k = game[4385] - 1. Byte 12 is a
                // separate field, so game[4385] must be 1..5.
                game[4427] = draw[2 + (game[4385] - 1) * 2];
                ++loadProgress;
                game[4428] = draw[3 + (game[4385] - 1) * 2];
                game[4380] = draw[12];
                game[4440] = draw[13 + (game[4385] - 1)];
                ++loadProgress;
                entry = readResourceEntry("diffexhibition.dat", game[4415] - 1, 2);
                entry = extractEntry(entry, 4, 2);
                readArray(entry, 1, 0, 546, 32);
                ++loadProgress;
                entry = readResourceEntry("diffexhibition.dat", game[4427] - 1, 2);
                entry = extractEntry(entry, game[4374] - 1, 2);
                readArray(entry, 1, 0, 575, 32);
                exhibition = readResource("exhibition.dat");
                ++loadProgress;
                entry = extractEntry(exhibition, game[4415] - 1, 2);
                readArray(entry, 3, 0, 54, 80);
                ++loadProgress;
                entry = extractEntry(exhibition, game[4427] - 1, 2);
                readArray(entry, 3, 0, 88, 80);
                ++loadProgress;
                entry = readResourceEntry("court.dat", game[4380] - 1, 2);
                readArray(entry, 3, 0, 23, 16);
                ++loadProgress;
                releaseImage(5);
                loadImage(5, game[4427] - 1);
                ++loadProgress;
                game[4381] = 2;
                game[4382] = 1;
                // The push is the last step in the try, so a failure leaves the state stack
                // unchanged.
                game[9 + ++game[8]] = 17;
            } catch (Exception e) {
                // On failure, only the exception message is kept, in text[0].
                text[0] = e.getMessage();
            }
        }
    }

    // Inverse lookup in the sine table, giving a 12-bit angle
    private static int computeAngle(int value, int sign) {
        int clamped;
        // The floor of -4096 gives the walk a bottom value to stop at.
        if ((clamped = value) < -4096) {
            clamped = -4096;
        }
        int i = 72;
        // The scan starts at slot 72 (angle 1024, a quarter turn) and walks while entries exceed
        // the target, so it depends on the table falling from there on.
        while (shorts[i] > clamped) {
            ++i;
        }
        // After the scan, shorts[i] is above the target and shorts[i + 1] is at or below
        // it, so the fraction lands in 0..16 sixteenths of a step. (i - 8) << 4 turns the slot
        // back into a 12-bit angle, e.g. slot 72 gives 1024.
        final int angle = ((clamped - shorts[--i] << 4) / (shorts[i + 1] - shorts[i])) + (i - 8 << 4);
        // A non-negative sign mirrors the angle as 6144 - angle, wrapped into 0..4095.
        return sign >= 0 ? (6144 - angle & 0xFFF) : angle;
    }

    private static int cosine(final int angle) {
        // Adding a quarter turn (1024) gives cosine, and the mask wraps it back into 0..4095
        // before the table lookup.
        return sine(angle + 1024 & 0xFFF);
    }

    private static int fixedDivide(int i, int j) {
        // The value is widened to long so that shifting by 12 bits cannot overflow when |i| is
        // 2^19 or more. The result truncates toward zero, and j == 0 throws ArithmeticException.
        // For example, fixedDivide(120, 100) = 491520 / 100 = 4915, about 1.2 when 4096 is 1.0.
        return (int) ((((long) i) << 12) / j);
    }

    private static int sine(final int angle) {
        // The table starts at slot 8 with one entry per 16 angle units, and the low 4 bits
        // interpolate to the next entry. Angle 1032 reads slots 72 and 73 and takes half the step.
        // sine does not wrap its argument, so it must stay within 0..4095.
        final short low = shorts[8 + (angle >> 4)];
        return low + ((angle & 0xF) * (shorts[8 + (angle >> 4) + 1] - low) >> 4);
    }

    // Newton iteration on a 20.12 fixed-point value
    private static int fixedSqrt(int i) {
        long l = (long) i << 12;
        // This early return is required, because the first Newton step divides by l, which would
        // be 0.
        if (i == 0) {
            return 0;
        }
        long l2;
        do {
            l2 = l;
        }
        while ((l = (l + ((long) i << 12) / l) >> 1) < l2);
        return (int) l2;
    }

    private void updateBall(final boolean live) {
        // The previous position is kept in ints[117..119] so the collision checks below can
        // interpolate along the last step. scheduleAutoHit and the stroke code read it too.
        ints[117] = ints[114];
        ints[118] = ints[115];
        ints[119] = ints[116];
        // Velocity takes on acceleration before position takes on velocity, so the new speed
        // already applies in this step.
        ints[127] += ints[124];
        ints[128] += ints[125];
        ints[114] += ints[127];
        ints[115] += ints[128];
        ints[129] += ints[126];
        ints[116] += ints[129];
        bounceOffNet(live);
        bounceOffGround(live);
        bounceOffPlayer(live);
        // 868352 is 212 << 12 and -983040 is -240 << 12, the Y limits in 20.12 units.
        if (ints[115] >= 868352) {
            ints[115] = 868352;
            ints[127] = fixedMul(ints[127], 2048);
            ints[125] = 0;
            ints[128] = -fixedMul(ints[128], 2048);
            ints[125] = -fixedMul(ints[125], 2048);
            game[4443] = -2;
            game[4414] = 2;
            game[4359] = 1;
        }
        if (ints[115] <= -983040) {
            ints[115] = -983040;
            ints[127] = fixedMul(ints[124], 2048);
            ints[124] = 0;
            ints[128] = -fixedMul(ints[128], 2048);
            ints[125] = -fixedMul(ints[125], 2048);
            game[4443] = -2;
            game[4414] = 2;
            game[4359] = 1;
        }
        int sign = 1;
        if (ints[114] < 0) {
            sign = -1;
        }
        // The X limit is checked on the absolute value, 458752 = 112 << 12. The ball is pinned at
        // ±112 with the sign of its side, and all X and Y motion stops.
        if (sign * ints[114] >= 458752) {
            ints[114] = sign * 112 << 12;
            ints[124] = 0;
            ints[127] = 0;
            ints[125] = 0;
            ints[128] = 0;
            game[4443] = -2;
            game[4414] = 2;
            game[4359] = 1;
        }
        // In state 14, the top state is popped once game[4414] is 2 or more or negative.
        if (live && (game[4414] >= 2 || game[4414] < 0) && game[9 + game[8]] == 14) {
            ints[1] |= 4096;
            ints[1] |= 0x8;
            --game[8];
        }
    }

    private static void updatePlayer(int player) {
        int base;
        int statBase;
        int stateBase;
        if (player == 0) {
            base = 43;
            statBase = 533;
            stateBase = 4415;
        } else {
            base = 77;
            statBase = 562;
            stateBase = 4427;
        }
        int angle = ints[base + 4];
        int heading = 0;
        // fixedDivide(8192, 409600) = 81, so each stat point adds a fixed step to the base of
        // 4096.
        int speed = fixedMul(fixedDivide(8192, 409600), (shorts[statBase + 25]) << 12) + 4096;
        final int maxSpeed = fixedMul(fixedDivide(896, 409600), (shorts[statBase + 26]) << 12) + 256 + ints[base + 6];
        final int deceleration = fixedMul(fixedDivide(speed >> 1, 409600), (shorts[statBase + 27]) << 12) + 256;
        final int braking = fixedMul(deceleration, ints[26]);
        // A mirrored player is turned half a turn here so that the heading tests read the same for
        // both ends. It is turned back at the end.
        if (game[stateBase + 2] == 1) {
            if ((angle += 2048) >= 4096) {
                angle -= 4096;
            }
        }
        // Only the first set direction bit counts, and the four straight directions come before
        // the diagonals.
        if ((shorts[statBase + 12] & 0x1) != 0x0) {
            heading = 1024;
            // A player moving with a heading other than the new one or its two 512 neighbours
            // slides (bit 0x100) instead of turning.
            if (ints[base + 6] != 0 && angle != 1024 && angle != 512 && angle != 1536) {
                shorts[statBase + 12] |= 0x100;
            } else if (game[stateBase + 3] != 5) {
                game[stateBase + 4] = 5;
            }
        } else if ((shorts[statBase + 12] & 0x2) != 0x0) {
            heading = 3072;
            if (ints[base + 6] != 0 && angle != 3072 && angle != 2560 && angle != 3584) {
                shorts[statBase + 12] |= 0x100;
            } else if (game[stateBase + 3] != 5) {
                game[stateBase + 4] = 5;
            }
        } else if ((shorts[statBase + 12] & 0x4) != 0x0) {
            heading = 2048;
            if (ints[base + 6] != 0 && angle != 2048 && angle != 1536 && angle != 2560) {
                shorts[statBase + 12] |= 0x100;
            } else if (game[stateBase + 3] != 7) {
                game[stateBase + 4] = 7;
            }
        } else if ((shorts[statBase + 12] & 0x8) != 0x0) {
            heading = 0;
            if (ints[base + 6] != 0 && angle != 0 && angle != 512 && angle != 3584) {
                shorts[statBase + 12] |= 0x100;
            } else if (game[stateBase + 3] != 9) {
                game[stateBase + 4] = 9;
            }
        } else if ((shorts[statBase + 12] & 0x10) != 0x0) {
            heading = 1536;
            if (ints[base + 6] != 0 && angle != 1536 && angle != 1024 && angle != 2048) {
                shorts[statBase + 12] |= 0x100;
            } else if (game[stateBase + 3] != 7) {
                game[stateBase + 4] = 7;
            }
        } else if ((shorts[statBase + 12] & 0x20) != 0x0) {
            heading = 512;
            if (ints[base + 6] != 0 && angle != 512 && angle != 0 && angle != 1024) {
                shorts[statBase + 12] |= 0x100;
            } else if (game[stateBase + 3] != 9) {
                game[stateBase + 4] = 9;
            }
        } else if ((shorts[statBase + 12] & 0x40) != 0x0) {
            heading = 2560;
            if (ints[base + 6] != 0 && angle != 2560 && angle != 2048 && angle != 3072) {
                shorts[statBase + 12] |= 0x100;
            } else if (game[stateBase + 3] != 7) {
                game[stateBase + 4] = 7;
            }
        } else if ((shorts[statBase + 12] & 0x80) != 0x0) {
            heading = 3584;
            if (ints[base + 6] != 0 && angle != 3584 && angle != 3072 && angle != 4096) {
                shorts[statBase + 12] |= 0x100;
            } else if (game[stateBase + 3] != 9) {
                game[stateBase + 4] = 9;
            }
        } else if (ints[base + 6] != 0 && (shorts[statBase + 12] & 0x100) == 0x0) {
            shorts[statBase + 12] |= 0x100;
        } else {
            speed = 0;
        }
        if ((shorts[statBase + 12] & 0x100) != 0x0) {
            if (angle == 1024 || angle == 3072) {
                if (game[stateBase + 3] != 6) {
                    game[stateBase + 4] = 6;
                }
            } else if (angle == 0 || angle == 512 || angle == 3584) {
                if (game[stateBase + 3] != 10) {
                    game[stateBase + 4] = 10;
                }
            } else if (game[stateBase + 3] != 8) {
                game[stateBase + 4] = 8;
            }
            // While sliding, the player keeps the old heading and loses braking each frame. Speed
            // stops at 0 rather than going negative.
            speed = ints[base + 6] - braking;
            heading = angle;
            if (speed < 0) {
                if (game[stateBase + 3] != 4) {
                    game[stateBase + 4] = 4;
                }
                speed = 0;
            }
        }
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        ints[base + 6] = speed;
        ints[base + 4] = heading;
        if (game[stateBase + 2] == 1) {
            ints[base + 4] += 2048;
            if (ints[base + 4] > 4096) {
                ints[base + 4] -= 4096;
            }
        }
        ints[base + 7] = fixedMul(ints[base + 6], cosine(ints[base + 4]));
        ints[base + 8] = fixedMul(ints[base + 6], sine(ints[base + 4]));
    }

    private void resetRally() {
        if ((ints[21] & 0x200) != 0x0) {
            if (game[4387] == 0) {
                game[4387] = 1;
            } else {
                game[4387] = 0;
            }
        } else {
            if ((ints[21] & 0x400) != 0x0) {
                game[4387] = 0;
                ints[21] &= 0xFFFFFEFF;
                if (game[4386] == 0) {
                    game[4386] = 1;
                } else {
                    game[4386] = 0;
                }
            } else if ((ints[21] & 0x800) != 0x0) {
                game[4387] = 0;
                ints[21] &= 0xFFFFFEFF;
                if (game[4386] == 0) {
                    game[4386] = 1;
                } else {
                    game[4386] = 0;
                }
            }
            // On an odd game[4383], the toggle flips and the court image is rebuilt.
            if (game[4383] % 2 == 1) {
                game[4388] ^= 0x1;
                buildCourtImage();
            }
        }
        game[4414] = 0;
        ints[17] = 0;
        ints[21] |= 0x1;
        // This clears bits 0x2..0x20 and 0x80. The next mask clears 0x200..0x800, so the bits
        // tested above act only once.
        ints[21] &= 0xFFFFFF41;
        ints[21] &= 0xFFFFF1FF;
        if (game[4386] == 0) {
            ints[21] |= 0x8;
        } else {
            ints[21] |= 0x10;
        }
        game[5] = 15;
        resetRound();
    }

    public final void paint(final Graphics graphics) {
        // The first paint only captures the Graphics and sets the font, and it draws nothing.
        if (this.graphics == null) {
            this.graphics = graphics;
            loadFont();
            this.graphics.setFont(font);
            return;
        }
        this.resetGraphicsOrigin(shorts[2], shorts[3]);
        // Any Throwable from drawing is dropped so that the borders below still get painted.
        try {
            drawScreen();
        } catch (Throwable t) {
        }
        this.graphics.setColor(0);
        setGraphicsOrigin(0, 0);
        this.graphics.setClip(0, 0, shorts[0], shorts[1]);
        // The game area is 176x220 at offset (shorts[2], shorts[3]). On a 240-wide screen
        // the offset is 32, so the bars cover 0..32 and 208..240.
        if (shorts[2] > 0) {
            this.graphics.fillRect(0, 0, shorts[2], shorts[1]);
            this.graphics.fillRect(176 + shorts[2], 0, shorts[2], shorts[1]);
        }
        if (shorts[3] > 0) {
            this.graphics.fillRect(0, 0, shorts[0], shorts[3]);
            this.graphics.fillRect(0, 220 + shorts[3], shorts[0], shorts[1] - 220);
        }
        if (commandsChanged) {
            applySoftKeys();
        }
        // This frame's redraw bits move to ints[3], and ints[2] starts empty for the next frame.
        ints[3] = ints[2];
        ints[2] = 0;
    }

    private static void scheduleAutoHit() {
        int playerY = ints[44];
        int ballY = ints[115];
        int previousBallY = ints[118];
        int ballSpeedY = ints[128];
        if (game[4417] == 1) {
            playerY = -playerY;
            ballY = -ballY;
            previousBallY = -previousBallY;
            ballSpeedY = -ballSpeedY;
        }
        // ballSpeedY < 0 makes ballY fall on every step, so the do-while always ends.
        if (previousBallY - ballY > 0 && ballY >= playerY && ballSpeedY < 0) {
            int steps = 0;
            do {
                ballY += ballSpeedY;
                ++steps;
            } while (ballY > playerY);
            // The value is recorded only when the ball crosses within 5 steps and ints[75] is
            // still unset.
            if (steps < 5 && ints[75] == 0) {
                ints[75] = ints[74] + steps - 2;
            }
        }
    }

    private static void classifyInput() {
        // The first matching bit wins. 5 means no direction, and bits 0x1 and 0x20 are ignored.
        if ((ints[7] & 0x2) != 0x0) {
            game[4426] = 1;
        } else if ((ints[7] & 0x4) != 0x0) {
            game[4426] = 2;
        } else if ((ints[7] & 0x8) != 0x0) {
            game[4426] = 3;
        } else if ((ints[7] & 0x10) != 0x0) {
            game[4426] = 4;
        } else if ((ints[7] & 0x40) != 0x0) {
            game[4426] = 6;
        } else if ((ints[7] & 0x80) != 0x0) {
            game[4426] = 7;
        } else if ((ints[7] & 0x100) != 0x0) {
            game[4426] = 8;
        } else if ((ints[7] & 0x200) != 0x0) {
            game[4426] = 9;
        } else {
            game[4426] = 5;
        }
    }

    private static void chooseShotTarget() {
        int playerX = ints[43];
        int opponentX = ints[77];
        int opponentY = ints[78];

        // Folding the sign gives rnd in 0..409599. No int leaves the remainder at
        // Integer.MIN_VALUE, so negating it is exact.
        int rnd = random.nextInt() % 409600;
        if (rnd < 0) {
            rnd = -rnd;
        }
        if (game[4417] == 1) {
            playerX = -playerX;
            opponentX = -opponentX;
            opponentY = -opponentY;
        }
        int target = 0;
        // This reduces to playerX < opponentX with opponentX non-zero. An opponent exactly at 0
        // always takes the other branch.
        if ((opponentX < 0 && playerX < opponentX) || (opponentX > 0 && playerX < opponentX)) {
            if ((ints[53] & 0x80) != 0x0) {
                target = 1;
            } else if ((ints[53] & 0x100) != 0x0) {
                target = 7;
            } else {
                // 401408 is 98 << 12 and 524288 is 128 << 12. Between the two, the default shot is
                // chosen.
                if (opponentY <= 401408) {
                    if (rnd <= ints[58]) {
                        target = 1;
                    }
                } else if (opponentY >= 524288 && rnd <= ints[57]) {
                    target = 7;
                }
                if (target == 0) {
                    target = 4;
                }
            }
        } else if ((ints[53] & 0x80) != 0x0) {
            target = 3;
        } else if ((ints[53] & 0x100) != 0x0) {
            target = 9;
        } else {
            if (opponentY <= 401408) {
                if (rnd <= ints[58]) {
                    target = 3;
                }
            } else if (opponentY >= 524288 && rnd <= ints[57]) {
                target = 9;
            }
            if (target == 0) {
                target = 6;
            }
        }
        // 10 - target mirrors the codes, swapping 1 with 9, 3 with 7 and 4 with 6, and leaving 5
        // unchanged.
        if (game[4417] == 1) {
            target = 10 - target;
        }
        game[4426] = (byte) target;
    }

    private static void sleepMillis(final long millis) {
        try {
            // Interruption is ignored.
            Thread.sleep(millis);
        } catch (Throwable t) {
        }
    }

    private static int computeAngleLimit(int player) {
        int base;
        int statBase;
        if (player == 0) {
            base = 43;
            statBase = 533;
        } else {
            base = 77;
            statBase = 562;
        }
        int offset = 0;
        if ((ints[base + 10] & 0x1F0) != 0x0) {
            // fixedDivide(120, 100) = 4915 (about 1.2), and fixedDivide(-77, 100) = -3153.
            offset = 963 - fixedMul(fixedDivide(120, 100), shorts[statBase + 22]);
        }
        // When bits from both groups are set, this assignment overrides the one above.
        if ((ints[base + 10] & 0x100E00) != 0x0) {
            offset = 868 - fixedMul(fixedDivide(-77, 100), shorts[statBase + 22]);
        }
        return offset;
    }

    private static int computeMaxDistance(int player) {
        int base;
        int statBase;
        if (player == 0) {
            base = 43;
            statBase = 533;
        } else {
            base = 77;
            statBase = 562;
        }
        int offset = 0;
        if ((ints[base + 10] & 0x1F0) != 0x0) {
            offset = 917504 + fixedMul(fixedDivide(286720, 100), shorts[statBase + 23]);
        }
        if ((ints[base + 10] & 0x100E00) != 0x0) {
            offset = 921600 + fixedMul(fixedDivide(-299008, 100), shorts[statBase + 23]);
        }
        return offset;
    }

    private static int getRallySpin(int player, boolean topSpin) {
        final int statBase = (player == 0) ? 533 : 562;
        int spin;
        if (topSpin) {
            spin = 5 * shorts[statBase + 19];
        } else {
            spin = 5 * shorts[statBase + 20];
        }
        return spin;
    }

    private static int computeShotPower(int player) {
        int base;
        int statBase;
        int stateBase;
        if (player == 0) {
            base = 43;
            statBase = 533;
            stateBase = 4415;
        } else {
            base = 77;
            statBase = 562;
            stateBase = 4427;
        }
        int power = 0;
        if ((ints[base + 10] & 0x200000) != 0x0) {
            power = 38113 + fixedMul(fixedDivide(19057, 100), shorts[statBase + 16]);
        } else if ((ints[base + 10] & 0x1F0) != 0x0) {
            final int scale = fixedDivide(10334, 100);
            // Bit 0x400000 swaps which of the two stats is used for the same side value.
            if ((ints[base + 10] & 0x400000) != 0x0) {
                if (game[stateBase + 1] == 1) {
                    power = 27779 + fixedMul(scale, shorts[statBase + 14]);
                } else {
                    power = 27779 + fixedMul(scale, shorts[statBase + 15]);
                }
            } else {
                if (game[stateBase + 1] == 1) {
                    power = 27779 + fixedMul(scale, shorts[statBase + 15]);
                } else {
                    power = 27779 + fixedMul(scale, shorts[statBase + 14]);
                }
            }
            // In the 4096 = 1.0 scale, 3891 is about 0.95 and 3276 about 0.8. These two cut the
            // power in turn, while only one of 2457 (about 0.6) or 3072 (0.75) applies.
            if ((ints[base + 10] & 0x20) != 0x0) {
                power = fixedMul(power, 3891);
            }
            if ((ints[base + 10] & 0x40) != 0x0) {
                power = fixedMul(power, 3276);
            }
            if ((ints[base + 10] & 0x80) != 0x0) {
                power = fixedMul(power, 2457);
            } else if ((ints[base + 10] & 0x100) != 0x0) {
                power = fixedMul(power, 2457);
            } else if ((ints[base + 10] & 0x1000000) != 0x0) {
                power = fixedMul(power, 3072);
            }
        } else if ((ints[base + 10] & 0x100E00) != 0x0) {
            power = ints[120];
            if ((ints[base + 10] & 0x400) != 0x0) {
                power = fixedMul(power, 3276);
            }
            if ((ints[base + 10] & 0x800) != 0x0) {
                power = fixedMul(power, 2457);
            } else if ((ints[base + 10] & 0x100000) != 0x0) {
                power = fixedMul(power, 2457);
            } else if ((ints[base + 10] & 0x1000000) != 0x0) {
                power = fixedMul(power, 3072);
            }
        }
        return power;
    }

    private static int readInt(int count, final byte[] data, int offset) {
        int value = 0;
        do {
            // The value is read big-endian, so {0x01, 0x02} with count 2 gives 258. count must be
            // 1 to 4, since more shifts the first bytes out.
            value <<= 8;
            value |= (data[offset++] & 0xFF);
        } while (--count != 0);
        return value;
    }

    public final void run() {
        while (!paused) {
            if ((ints[1] & 0x2) != 0x0) {
                // The bit is cleared before acting on it, so this block runs once per request.
                ints[1] &= 0xFFFFFFFD;
                ints[2] = 524295;
                if (game[9 + game[8]] == 14 || game[9 + game[8]] == 15) {
                    ints[1] |= 8;
                    game[9 + game[8]] = 18;
                }
            }
            final long currentTimeMillis = System.currentTimeMillis();
            ++ints[0];
            longs[0] = currentTimeMillis;
            ints[1] &= 0xFFFFFFEF;
            keyState = getKeyState();
            // keys pressed since the last frame
            ints[4] = (keyState ^ ints[6]) & keyState;
            // Held keys in mask 0xF3DE are also reported every frame, so they act as repeating
            // presses.
            ints[4] |= (keyState & ints[6] & 0xF3DE);
            ints[6] = keyState;
            ints[5] = 0;
            if ((ints[6] & 0x200000) != 0x0) {
                heldKeys = clearBit(heldKeys, 21);
            } else if ((ints[6] & 0x400000) != 0x0) {
                heldKeys = clearBit(heldKeys, 22);
            }
            computeInputFlags();
            if (game[9 + game[8]] != 14 && game[9 + game[8]] != 15) {
                stepAxis(2, 0, 8338, 16968);
                stepAxis(3, 1, 4110, 33664);
            }
            // A handler sets bit 0x4 of ints[1] to have the new top state run in the same frame.
            // The bit is cleared before each dispatch, so the loop repeats only when a handler
            // asks again.
            do {
                ints[1] &= 0xFFFFFFFB;
                shorts[6] = 0;
                updateState(game[9 + game[8]]);
                // Clearing the presses after the first dispatch means a re-dispatched state never
                // sees the same key twice.
                ints[4] = 0;
            } while ((ints[1] & 0x4) != 0x0);
            repaint();
            serviceRepaints();
            // Each frame takes 50 ms from its start in longs[0].
            sleepMillis(Math.max(1L, longs[0] + 50 - System.currentTimeMillis()));
        }
    }

    private void saveGame() {
        // Record layout is 108 bytes: byte 0 is game[4379], bytes 1..31 are
        // game[4383..4413], and bytes 32..107 hold ints[21..39] as 19 big-endian ints (32 +
        // 19 * 4 = 108).
        final byte[] array = new byte[108];
        array[0] = game[4379];
        System.arraycopy(game, 4383, array, 1, 31);
        for (int i = 0; i < 19; ++i) {
            array[32 + i * 4 + 0] = (byte) ((ints[21 + i] & 0xFF000000) >> 24);
            array[32 + i * 4 + 1] = (byte) ((ints[21 + i] & 0xFF0000) >> 16);
            array[32 + i * 4 + 2] = (byte) ((ints[21 + i] & 0xFF00) >> 8);
            array[32 + i * 4 + 3] = (byte) ((ints[21 + i] & 0xFF) >> 0);
        }
        // State 14 replaces the top of the state stack before the records are written.
        game[9 + game[8]] = 14;
        saveRecord(recordOffsets[3], array, 0, 108);
        // game[5] is zeroed only for the second save and restored right after it.
        final byte previous = game[5];
        game[5] = 0;
        saveRecord(recordOffsets[0], game, 5, 247);
        game[5] = previous;
        System.gc();
    }

    private static void clampCamera() {
        int dx = 0;
        int dy = 0;
        shorts[620] = shorts[618];
        shorts[621] = shorts[619];
        // The ball's screen X must stay within 25..151. The view offset moves to cover the
        // difference but is held to 64..104.
        if (25 > shorts[592] + shorts[616]) {
            dx = 25 - (shorts[592] + shorts[616]);
        }
        if (shorts[592] + shorts[616] > 151) {
            dx = 151 - (shorts[592] + shorts[616]);
        }
        if (0 > -shorts[593] + shorts[617]) {
            dy = 0 - (-shorts[593] + shorts[617]);
        }
        if (-shorts[593] + shorts[617] > 48400) {
            dy = 48400 - (-shorts[593] + shorts[617]);
        }
        if (dx != 0) {
            shorts[616] += dx;
            if (shorts[616] < 64) {
                // When the offset hits its limit, dx is cut back to the shift actually applied,
                // which is stored in shorts[622].
                dx -= shorts[616] - 64;
                shorts[616] = 64;
            }
            if (shorts[616] > 104) {
                dx -= shorts[616] - 104;
                shorts[616] = 104;
            }
            // The dependent offset runs opposite, from 0 to 40, and shorts[615] likewise from
            // 0 to 72.
            shorts[613] = (short) (104 - shorts[616]);
        }
        if (dy != 0) {
            shorts[617] += dy;
            if (shorts[617] < 37) {
                dy -= shorts[617] - 37;
                shorts[617] = 37;
            }
            if (shorts[617] > 109) {
                dy -= shorts[617] - 109;
                shorts[617] = 109;
            }
            shorts[615] = (short) (109 - shorts[617]);
        }
        shorts[622] = (short) dx;
        shorts[623] = (short) dy;
        // Any shift marks bit 524288 of ints[2] for redraw.
        if (shorts[622] != 0 || shorts[623] != 0) {
            ints[2] |= 524288;
        }
    }

    private static int getServeSpin(int player, final boolean topSpin) {
        final int statBase = (player == 0) ? 533 : 562;
        int spin;
        if (topSpin) {
            spin = 6 * shorts[statBase + 19];
        } else {
            spin = 6 * shorts[statBase + 20];
        }
        return spin;
    }

	/**
	 * Serve power from stat 16, less the ball's current vertical speed |ints[129]|, so a serve
	 * struck at the top of the toss is strongest.
	 */
	private static int computeServePower(final int playerIndex)
	{
		final int statBase;
		if (playerIndex == 0)
			statBase = 533;
		else
			statBase = 562;
		int power = 38113 + fixedMul(fixedDivide(19057, 100), shorts[statBase + 16]);
		power -= ((ints[129] >= 0) ? ints[129] : -ints[129]);
		return power;
	}
		
	/**
	 * Graphics.translate is relative, so subtracting the current translation makes x and y an
	 * absolute origin.
	 */
	private static void setGraphicsOrigin(final int x, final int y)
	{
		final int tx = graphics.getTranslateX();
		final int ty = graphics.getTranslateY();
		graphics.translate(x - tx, y - ty);
	}
		
	/**
	 * Masks are tested in order and the first match wins. If no mask matches, game[4442]
	 * keeps its old value.
	 */
	private static void classifyHit(final int playerIndex)
	{
		int base;
		if (playerIndex == 0)
			base = 43;
		else
			base = 77;
		if ((ints[base + 10] & 2097152) != 0)
			game[4442] = 4;
		else if ((ints[base + 10] & 530) != 0)
			game[4442] = 0;
		else if ((ints[base + 10] & 36) != 0)
			game[4442] = 1;
		else if ((ints[base + 10] & 1096) != 0)
			game[4442] = 2;
		else if ((ints[base + 10] & 1051008) != 0)
			game[4442] = 3;
	}
		
	/**
	 * game[4389] picks which of slots 4417 and 4429 gets 1. game[4386] picks which
	 * player block is placed at the first position.
	 */
	private static void resetRound()
	{
		final int nearFlag;
		final int farFlag;
		int serverBase;
		int serverStatBase;
		int serverStateBase;
		int receiverBase;
		int receiverStatBase;
		int receiverStateBase;
		if (game[4389] == 1)
		{
			nearFlag = 4429;
			farFlag = 4417;
		}
		else
		{
			nearFlag = 4417;
			farFlag = 4429;
		}
		game[nearFlag] = 0;
		game[farFlag] = 1;
		if (game[4386] == 0)
		{
			serverBase = 43;
			serverStatBase = 533;
			serverStateBase = 4415;
			receiverBase = 77;
			receiverStatBase = 562;
			receiverStateBase = 4427;
		}
		else
		{
			serverBase = 77;
			serverStatBase = 562;
			serverStateBase = 4427;
			receiverBase = 43;
			receiverStatBase = 533;
			receiverStateBase = 4415;
		}
		game[serverStateBase + 3] = -1;
		game[serverStateBase + 4] = 0;
		ints[serverBase + 0] = 110592;
		ints[serverBase + 1] = -655360;
		shorts[serverStatBase + 6] = -11;
		shorts[serverStatBase + 7] = -20;
		game[receiverStateBase + 3] = -1;
		game[receiverStateBase + 4] = 4;
		ints[receiverBase + 0] = -192512;
		ints[receiverBase + 1] = 524288;
		shorts[receiverStatBase + 6] = -11;
		shorts[receiverStatBase + 7] = -20;
		game[4441] = -1;
		// ints[115] is copied before the negation below and is negated with it, so it stays equal
		// to ints[serverBase + 1].
		ints[115] = ints[serverBase + 1];
		ints[116] = 20480;
		game[4443] = -1;
		game[4444] = -1;
		game[4445] = -1;
		game[4446] = -1;
		if (game[4386] != game[4389])
		{
			ints[serverBase + 0] = -ints[serverBase + 0];
			ints[serverBase + 1] = -ints[serverBase + 1];
			ints[receiverBase + 0] = -ints[receiverBase + 0];
			ints[receiverBase + 1] = -ints[receiverBase + 1];
			ints[115] = -ints[115];
		}
		if (game[4387] == 1)
		{
			ints[serverBase + 0] = -ints[serverBase + 0];
			ints[receiverBase + 0] = -ints[receiverBase + 0];
		}
		// ints[114] is set after the mirroring so it follows the placed player. It sits 12288 to
		// one side, chosen by game[serverStateBase + 1].
		if (game[4386] == game[4389])
		{
			if (game[serverStateBase + 1] == 1)
				ints[114] = ints[serverBase + 0] + 12288;
			else
				ints[114] = ints[serverBase + 0] - 12288;
		}
		else if (game[serverStateBase + 1] == 1)
			ints[114] = ints[serverBase + 0] - 12288;
		else
			ints[114] = ints[serverBase + 0] + 12288;
		ints[124] = 0;
		ints[125] = 0;
		ints[126] = 0;
		ints[127] = 0;
		ints[128] = 0;
		ints[129] = 0;
		shorts[616] = 88;
		shorts[617] = 109;
		// Derived values: 104 - 88 = 16 and 109 - 109 = 0.
		shorts[613] = (short)(104 - shorts[616]);
		shorts[615] = (short)(109 - shorts[617]);
		game[4426] = 0;
		ints[49] = 0;
		ints[47] = 0;
		ints[50] = 0;
		ints[51] = 0;
		ints[53] = 0;
		ints[74] = 0;
		ints[75] = 0;
		game[4438] = 0;
		ints[83] = 0;
		ints[81] = 0;
		ints[84] = 0;
		ints[85] = 0;
		ints[87] = 0;
		ints[108] = 0;
		ints[109] = 0;
	}
		
	/**
	 * roll is the absolute value of a remainder, so it lies in 0 to 409599. ints[93] and
	 * ints[94] act as cumulative bands: up to ints[93] gives 32, up to their sum gives 64, and
	 * above that gives 16. The method only ORs bits into ints[87]; resetRound clears them.
	 */
	private static void chooseOpponentStrokeFlags()
	{
		int depth = ints[78];
		int opponentDepth = ints[44];
		int roll;
		if ((roll = random.nextInt() % 409600) < 0)
			roll = -roll;
		// Negates depth and opponentDepth so the thresholds below are tested from one side only.
		if (game[4429] == 1)
		{
			depth = -depth;
			opponentDepth = -opponentDepth;
		}
		if (depth < -401408 || game[4414] != 0)
		{
			if (opponentDepth <= 401408)
			{
				if (roll <= ints[95])
				{
					ints[87] |= 128;
					return;
				}
			}
			else if (opponentDepth >= 524288 && roll <= ints[96])
			{
				ints[87] |= 256;
				return;
			}
			if (roll <= ints[93])
				ints[87] |= 32;
			else if (ints[93] < roll && roll <= ints[93] + ints[94])
				ints[87] |= 64;
			else
				ints[87] |= 16;
			return;
		}
		if (opponentDepth <= 401408)
		{
			if (roll <= ints[98])
			{
				ints[87] |= 2048;
				return;
			}
		}
		else if (opponentDepth >= 524288 && roll <= ints[99])
		{
			ints[87] |= 1048576;
			return;
		}
		if (roll <= ints[94])
			ints[87] |= 1024;
		else
			ints[87] |= 512;
	}
		
	/**
	 * Awards the set when the winner's games in the current set (game[winnerPoints - 5 +
	 * game[4384]]) equal the games per set in game[4381] (1, 2, 3 or 6), then moves to the next
	 * set. Any other value of game[4381] changes nothing.
	 */
	private void checkSetWon(final int winnerPoints, final int loserPoints)
	{
		if (game[4381] == 1)
		{
			if (game[winnerPoints - 5 + game[4384]] == 1)
			{
				awardSet(winnerPoints);
				++game[4384];
			}
		}
		else if (game[4381] == 3)
		{
			if (game[winnerPoints - 5 + game[4384]] == 3)
			{
				awardSet(winnerPoints);
				++game[4384];
			}
		}
		else if (game[4381] == 6)
		{
			if (game[winnerPoints - 5 + game[4384]] == 6)
			{
				awardSet(winnerPoints);
				++game[4384];
			}
		}
		else if (game[4381] == 2 && game[winnerPoints - 5 + game[4384]] == 2)
		{
			awardSet(winnerPoints);
			++game[4384];
		}
	}
		
	private static void resetGraphicsOrigin(final int x, final int y)
	{
		final int tx = graphics.getTranslateX();
		final int ty = graphics.getTranslateY();
		graphics.translate(x - tx, y - ty);
	}
		
	/**
	 * The first matching bit of ints[7] decides the result. If none match, ints[53] is left
	 * unchanged.
	 */
	private static void applyStrokeFlags()
	{
		int depth = ints[44];
		if (game[4417] == 1)
			depth = -depth;
		if (depth < -401408)
		{
			if ((ints[7] & 32) != 0)
				ints[53] |= 16;
			else if ((ints[7] & 128) != 0)
				ints[53] |= 32;
			else if ((ints[7] & 1) != 0)
				ints[53] |= 64;
			else if ((ints[7] & 2048) != 0)
			{
				if ((shorts[545] & 49) != 0)
					ints[53] |= 128;
				else if ((shorts[545] & 194) != 0)
					ints[53] |= 256;
				else
					ints[53] |= 16;
			}
		}
		else if ((ints[7] & 32) != 0)
			ints[53] |= 512;
		else if ((ints[7] & 1) != 0)
			ints[53] |= 1024;
		else if ((ints[7] & 2048) != 0)
		{
			if ((shorts[545] & 49) != 0)
				ints[53] |= 2048;
			else if ((shorts[545] & 194) != 0)
				ints[53] |= 1048576;
			else
				ints[53] |= 512;
		}
	}
		
	/**
	 * Mirrors chooseOpponentStrokeFlags for the other slot. It uses game[4417], thresholds
	 * ints[59..65] and result bits in ints[53].
	 */
	private static void chooseStrokeFlags()
	{
		int depth = ints[44];
		int opponentDepth = ints[78];
		int roll;
		if ((roll = random.nextInt() % 409600) < 0)
			roll = -roll;
		if (game[4417] == 1)
		{
			depth = -depth;
			opponentDepth = -opponentDepth;
		}
		if (depth < -401408 || game[4414] != 0)
		{
			if (opponentDepth <= 401408)
			{
				if (roll <= ints[61])
				{
					ints[53] |= 128;
					return;
				}
			}
			else if (opponentDepth >= 524288 && roll <= ints[62])
			{
				ints[53] |= 256;
				return;
			}
			if (roll <= ints[59])
				ints[53] |= 32;
			else if (ints[59] < roll && roll <= ints[59] + ints[60])
				ints[53] |= 64;
			else
				ints[53] |= 16;
			return;
		}
		if (opponentDepth <= 401408)
		{
			if (roll <= ints[64])
			{
				ints[53] |= 2048;
				return;
			}
		}
		else if (opponentDepth >= 524288 && roll <= ints[65])
		{
			ints[53] |= 1048576;
			return;
		}
		if (roll <= ints[60])
			ints[53] |= 1024;
		else
			ints[53] |= 512;
	}
		
	/**
	 * Once both sides reach 3, flag 256 is set. The side that wins the next point holds 5 with the
	 * other at 4. A point by the side at 4 puts both back at 3. A second point by the side at 5
	 * ends the game. Without flag 256, a point won from 3 ends the game.
	 */
	private void scorePoint()
	{
		int p0Won;
		if ((ints[21] & 64) != 0)
			return;
		p0Won = 1;
		if ((ints[21] & 0x80) != 0)
		{
			if (game[4386] == 0)
				p0Won = 0;
		}
		else if ((ints[21] & 32) != 0)
		{
			if ((ints[115] > 0 && game[4389] == 0) || (ints[115] < 0 && game[4389] == 1))
				p0Won = 0;
		}
		else if (game[4414] < 0)
		{
			if (((ints[21] & 8) != 0 && game[4389] == 0) || ((ints[21] & 0x10) != 0 && game[4389] == 1))
				p0Won = 0;
		}
		else if (game[4414] >= 2)
			if (((ints[21] & 8) != 0 && game[4389] == 1) || ((ints[21] & 0x10) != 0 && game[4389] == 0))
			{
				p0Won = 0;
				if ((ints[21] & 0x1) != 0)
					++ints[38];
				if ((ints[21] & 0x2) != 0)
					++ints[39];
				if ((ints[87] & 0x200000) != 0)
					++ints[40];
			}
			else
			{
				if ((ints[21] & 0x1) != 0)
					++ints[30];
				if ((ints[21] & 0x2) != 0)
					++ints[31];
				if ((ints[53] & 0x200000) != 0)
					++ints[32];
			}
		int winnerPoints = 4396;
		int loserPoints = 4408;
		if (p0Won == 0)
		{
			winnerPoints = 4408;
			loserPoints = 4396;
		}
		if ((ints[21] & 0x100) != 0)
		{
			if (game[winnerPoints] == 5)
			{
				if (game[4379] == 2)
				{
					// The finished game's score is stored per game only when game[4379] is 2.
					// After 5 against 4 it is stored as 5 and 3. On the plain path it is stored as
					// 4 and the opponent's 0 to 2.
					game[winnerPoints + 1 + game[4383]] = game[winnerPoints];
					game[loserPoints + 1 + game[4383]] = (byte)(game[loserPoints] - 1);
				}
				game[winnerPoints] = 0;
				game[loserPoints] = 0;
				++game[winnerPoints - 5 + game[4384]];
				++game[4383];
				ints[21] |= 1024;
				if (p0Won == 0 || game[4386] != 0)
				{
					if (p0Won != 0 && game[4386] == 1)
						++ints[34];
					else
						if (p0Won == 0 && game[4386] == 0)
							++ints[42];
				}
			}
			else if (game[loserPoints] == 5)
			{
				game[winnerPoints] = 3;
				game[loserPoints] = 3;
				ints[21] |= 512;
			}
			else
			{
				game[winnerPoints] = 5;
				game[loserPoints] = 4;
				ints[21] |= 512;
			}
		}
		else if (game[winnerPoints] == 3)
		{
			if (game[4379] == 2)
			{
				game[winnerPoints + 1 + game[4383]] = (byte)(game[winnerPoints] + 1);
				game[loserPoints + 1 + game[4383]] = game[loserPoints];
			}
			game[winnerPoints] = 0;
			game[loserPoints] = 0;
			++game[winnerPoints - 5 + game[4384]];
			++game[4383];
			ints[21] |= 1024;
			if (p0Won == 0 || game[4386] != 0)
			{
				if (p0Won != 0 && game[4386] == 1)
					++ints[34];
				else
					if (p0Won == 0 && game[4386] == 0)
						++ints[42];
			}
		}
		else
		{
			++game[winnerPoints];
			ints[21] |= 512;
			if (game[winnerPoints] == 3 && game[loserPoints] == 3)
				ints[21] |= 256;
		}
		if ((ints[21] & 1024) != 0)
			checkSetWon(winnerPoints, loserPoints);
		if (p0Won != 0)
			playSound(4);
		else
			playSound(7);
	}
		
	private void buildCourtImage()
	{
		if ((game[4363] & 0x1) != 0x0)
		{
			releaseImage(3);
			loadImage(3, 0);
		}
		else
		{
			// The old image is dropped and collected first so it can be freed before the new
			// 216x220 image is allocated.
			images[3] = null;
			System.gc();
			images[3] = Image.createImage(216, 220);
			final Graphics courtGraphics = images[3].getGraphics();
			courtGraphics.setClip(0, 0, 216, 220);
			courtGraphics.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
			if (game[4388] == 0)
			{
				courtGraphics.setClip(8, 72, 19, 46);
				courtGraphics.drawImage(images[2], -208, 26, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				courtGraphics.setClip(181, 72, 19, 43);
				courtGraphics.drawImage(images[2], -35, 72, Graphics.TOP | Graphics.LEFT);
			}
			courtGraphics.setClip(0, 0, 176, 220);
		}
	}
		
	/**
	 * winnerPoints is 4396 or 4408, so the counter is at 4390 or 4402. The method clears bit
	 * 1024 and sets bit 2048. Bit 4096 is set when the count reaches (game[4382] + 1) / 2, for
	 * example 3 when game[4382] is 5.
	 */
	private static void awardSet(final int winnerPoints)
	{
		++game[winnerPoints - 6];
		ints[21] &= 0xFFFFFBFF;
		ints[21] |= 2048;
		if (game[4382] == 1)
		{
			if (game[winnerPoints - 6] == 1)
				ints[21] |= 4096;
		}
		else if (game[4382] == 3)
		{
			if (game[winnerPoints - 6] == 2)
				ints[21] |= 4096;
		}
		else if (game[4382] == 5)
		{
			if (game[winnerPoints - 6] == 3)
				ints[21] |= 4096;
		}
	}
		
	private static void checkServeReady(final int playerIndex)
	{
		int base;
		int stateBase;
		if (playerIndex == 0)
		{
			base = 43;
			stateBase = 4415;
		}
		else
		{
			base = 77;
			stateBase = 4427;
		}
		if (game[stateBase + 3] == 3 && game[stateBase + 5] == 1)
		{
			// 33554433 is 0x2000001, which sets bits 25 and 0. Nothing here clears them.
			ints[base + 10] |= 33554433;
		}
	}
		
	private static boolean canReturnBall(final int playerIndex)
	{
		int stateBase;
		if (playerIndex == 0)
			stateBase = 4415;
		else
			stateBase = 4427;
		int playerY = ints[44];
		int ballY = ints[115];
		int previousBallY = ints[118];
		// Mirrors the values so the test is from this player's side. It returns false when
		// ints[118] is not beyond ints[115], or when the player's depth ints[44] is at least
		// -401408 (-98 << 12) and ints[7] bit 1024 is set.
		if (game[stateBase + 2] == 1)
		{
			playerY = -playerY;
			ballY = -ballY;
			previousBallY = -previousBallY;
		}
		if (previousBallY - ballY <= 0)
			return false;
		if (playerY >= -401408 && (ints[7] & 1024) != 0)
			return false;
		return true;
	}
		
	private void planRallyShot(final int playerIndex)
	{
		int base;
		int stateBase;
		int opponentBase;
		if (playerIndex == 0)
		{
			base = 43;
			stateBase = 4415;
			opponentBase = 77;
		}
		else
		{
			base = 77;
			stateBase = 4427;
			opponentBase = 43;
		}
		int ballX = ints[114];
		int ballY = ints[115];
		int opponentX = ints[opponentBase + 0];
		int opponentY = ints[opponentBase + 1];
		int power = computeShotPower(playerIndex);
		int topSpin = 0;
		int sideSpin = 0;
		// Bit 0x200000 skips both spins, so topSpin and sideSpin stay 0 and power is not reduced.
		if ((ints[base + 10] & 0x200000) == 0)
		{
			if ((ints[base + 10] & 0x20) != 0)
			{
				topSpin = getRallySpin(playerIndex, true);
				power = fixedMul(power, 3686);
			}
			if ((ints[base + 10] & 0x40) != 0 || (ints[base + 10] & 0x400) != 0)
			{
				sideSpin = getRallySpin(playerIndex, false);
				power = fixedMul(power, 3686);
			}
		}
		int targetIdx = game[stateBase + 11];
		if (game[stateBase + 2] == 1)
			targetIdx = 10 - targetIdx;
		// The targets are stored as x,y pairs, so targetIdx must be 1 to 9. The 10 - idx mirror
		// keeps that range, for example 1 becomes 9.
		final int targetX = rallyTargets[(targetIdx - 1) * 2 + 0];
		final int targetY = rallyTargets[(targetIdx - 1) * 2 + 1];
		// Works in the player's own frame. The results are negated back and the angle is turned by
		// 2048 at the end. Angles wrap at 4096, so 2048 is a half turn.
		if (game[stateBase + 2] == 1)
		{
			ballX = -ballX;
			ballY = -ballY;
			opponentX = -opponentX;
			opponentY = -opponentY;
		}
		final int dx = targetX - ballX;
		final int dy = targetY - ballY;
		int dist = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
		int angle = computeAngle(fixedDivide(dy, dist), dx);
		final int angleLimit = computeAngleLimit(playerIndex);
		// With ints[21] bit 1 set, the angle is clamped relative to the direction of the opponent
		// instead of the fixed range angleLimit to 2048 - angleLimit.
		if ((ints[21] & 0x1) != 0)
		{
			final int oppDx = opponentX - ballX;
			final int oppDy = opponentY - ballY;
			final int oppDist = fixedSqrt(fixedMul(oppDx, oppDx) + fixedMul(oppDy, oppDy));
			final int oppAngle = computeAngle(fixedDivide(oppDy, oppDist), oppDx);
			final int minA = oppAngle - 1024;
			final int maxA = 2048 - angleLimit + minA;
			if (angle < angleLimit + minA)
				angle = angleLimit + minA;
			else if (angle > maxA)
				angle = maxA;
		}
		else
		{
			if (angle < angleLimit)
				angle = angleLimit;
			else
			{
				if (angle > 2048 - angleLimit)
				{
					angle = 2048 - angleLimit;
				}
			}
		}
		int maxDist = computeMaxDistance(playerIndex);
		if (dist > maxDist)
			dist = maxDist;
		boolean retry = false;
		int shotAngle;
		int velocityX;
		int velocityY;
		int accelX;
		int accelY;
		do
		{
			int angleAdjust = 0;
			int flightTime;
			int curve;
			if ((curve = fixedMul(sideSpin, sideSpin) >> 2) == 0)
				flightTime = fixedDivide(dist, power);
			else
			{
				final int powerSq = fixedMul(power, power);
				final int negDistSq = -fixedMul(dist, dist);
				// Solves curve·t⁴ + power²·t² − dist² = 0 for t² with the quadratic formula, then
				// takes the root on the next line.
				flightTime = fixedDivide(-powerSq + fixedSqrt(fixedMul(powerSq, powerSq) - (fixedMul(curve, negDistSq) << 2)), curve << 1);
				flightTime = fixedSqrt(flightTime);
				final int sideDrift = fixedMul(sideSpin, fixedMul(flightTime, flightTime)) >> 1;
				final int straightDistance = fixedMul(power, flightTime);
				angleAdjust = computeAngle(fixedDivide(sideDrift, fixedSqrt(fixedMul(sideDrift, sideDrift) + fixedMul(straightDistance, straightDistance))), straightDistance);
				if (game[stateBase + 1] == 2)
					angleAdjust = -angleAdjust;
			}
			shotAngle = angle - angleAdjust;
			ints[126] = -633 - topSpin;
			final int velocityZ = -fixedDivide(ints[116] + (fixedMul(ints[126], fixedMul(flightTime, flightTime)) >> 1), flightTime);
			velocityX = fixedMul(power, cosine(shotAngle));
			velocityY = fixedMul(power, sine(shotAngle));
			final int sideAngle = shotAngle + 1024;
			if (game[stateBase + 1] == 2)
			{
				accelX = -fixedMul(sideSpin, cosine(sideAngle));
				accelY = -fixedMul(sideSpin, sine(sideAngle));
			}
			else
			{
				accelX = fixedMul(sideSpin, cosine(sideAngle));
				accelY = fixedMul(sideSpin, sine(sideAngle));
			}
			ints[129] = velocityZ;
			// step the flight until it reaches the centre line and check its height there
			final int netDistance = -ballY;
			int travelled = 0;
			int height = ints[116];
			int stepY = velocityY;
			int stepZ = velocityZ;
			int prevTravelled;
			int prevHeight;
			do
			{
				prevTravelled = travelled;
				prevHeight = height;
				stepY += accelY;
				stepZ += ints[126];
				travelled += stepY;
				height += stepZ;
			}
			while (travelled < netDistance);
			// Finds the height at netDistance by linear interpolation between the last two steps.
			// travelled - prevTravelled is the last stepY, so it is non-zero whenever the loop
			// ended by advancing.
			final int slope = fixedDivide(height - prevHeight, travelled - prevTravelled);
			if (fixedMul(slope, netDistance - prevTravelled) + prevHeight < 40960)
			{
				// too low: retry once with reduced power
				if (retry)
					break;
				retry = true;
				power = fixedMul(power, 2457);
				velocityX = fixedMul(power, cosine(shotAngle));
				velocityY = fixedMul(power, sine(shotAngle));
			}
			else
				retry = false;
		}
		while (retry);
		if (game[stateBase + 2] == 1)
		{
			velocityX = -velocityX;
			velocityY = -velocityY;
			accelX = -accelX;
			accelY = -accelY;
			shotAngle += 2048;
			if (shotAngle > 4096)
				shotAngle -= 4096;
		}
		ints[120] = power;
		ints[121] = shotAngle;
		ints[127] = velocityX;
		ints[128] = velocityY;
		ints[122] = topSpin;
		ints[123] = sideSpin;
		ints[124] = accelX;
		ints[125] = accelY;
	}
		
	private void planServeShot(final int playerIndex)
	{
		int base;
		int stateBase;
		if (playerIndex == 0)
		{
			base = 43;
			stateBase = 4415;
		}
		else
		{
			base = 77;
			stateBase = 4427;
		}
		int ballX = ints[114];
		int ballY = ints[115];
		int power = computeServePower(playerIndex);
		int topSpin = 0;
		int sideSpin = 0;
		if ((ints[base + 10] & 0x4) != 0)
			topSpin = getServeSpin(playerIndex, true);
		if ((ints[base + 10] & 0x8) != 0)
		{
			sideSpin = getServeSpin(playerIndex, false);
			power = fixedMul(power, 3686);
		}
		int targetIdx = game[stateBase + 11];
		if (game[4387] == 1)
		{
			// Mirrors the target column for game[4387] == 1. For example, 1 becomes 3, 6
			// becomes 4 and 7 becomes 9, while 2, 5 and 8 stay put. targetX is negated further
			// down to match.
			if (targetIdx % 3 == 1)
				targetIdx += 2;
			else
				if (targetIdx % 3 == 0)
					targetIdx -= 2;
		}
		if (game[stateBase + 2] == 1)
			targetIdx = 10 - targetIdx;
		int targetX = serveTargets[(targetIdx - 1) * 2 + 0];
		final int targetY = serveTargets[(targetIdx - 1) * 2 + 1];
		if (game[stateBase + 2] == 1)
		{
			ballX = -ballX;
			ballY = -ballY;
		}
		if (game[4387] == 1)
			targetX = -targetX;
		final int dx = targetX - ballX;
		final int dy = targetY - ballY;
		final int dist = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
		final int angle = computeAngle(fixedDivide(dy, dist), dx);
		int curveAngle = computeAngle(fixedDivide(fixedMul(dist, sideSpin), fixedMul(power, power)), 1) >> 1;
		if (game[stateBase + 1] == 2)
			curveAngle = -curveAngle;
		int shotAngle = angle - curveAngle;
		final int flightTime = fixedDivide(dist, fixedMul(power, cosine(curveAngle)));
		ints[126] = -633 - topSpin;
		final int velocityZ = fixedDivide(-ints[116] - (fixedMul(ints[126], fixedMul(flightTime, flightTime)) >> 1), flightTime);
		int velocityX = fixedMul(power, cosine(shotAngle));
		int velocityY = fixedMul(power, sine(shotAngle));
		int sideAngle = angle + 1024;
		if (game[stateBase + 1] == 2)
		{
			sideAngle = angle - 1024;
			// This keeps the side angle in the range 0 to 4095 after turning the other way.
			if (sideAngle < 0)
				sideAngle = 4096 + sideAngle;
		}
		int accelX = fixedMul(sideSpin, cosine(sideAngle));
		int accelY = fixedMul(sideSpin, sine(sideAngle));
		ints[129] = velocityZ;
		// step the flight until it reaches the centre line and check its height there
		final int netDistance = -ballY;
		int travelled = 0;
		int height = ints[116];
		int stepY = velocityY;
		int stepZ = velocityZ;
		int prevTravelled;
		int prevHeight;
		do
		{
			prevTravelled = travelled;
			prevHeight = height;
			stepY += accelY;
			stepZ += ints[126];
			travelled += stepY;
			height += stepZ;
		}
		while (travelled < netDistance);
		final int slope = fixedDivide(height - prevHeight, travelled - prevTravelled);
		if (fixedMul(slope, netDistance - prevTravelled) + prevHeight < 40960)
		{
			power = fixedMul(power, 3276);
			velocityX = fixedMul(power, cosine(shotAngle));
			velocityY = fixedMul(power, sine(shotAngle));
		}
		if (game[stateBase + 2] == 1)
		{
			velocityX = -velocityX;
			velocityY = -velocityY;
			accelX = -accelX;
			accelY = -accelY;
			shotAngle += 2048;
			if (shotAngle > 4096)
				shotAngle -= 4096;
		}
		ints[120] = power;
		ints[121] = shotAngle;
		ints[127] = velocityX;
		ints[128] = velocityY;
		ints[122] = topSpin;
		ints[123] = sideSpin;
		ints[124] = accelX;
		ints[125] = accelY;
	}
		
	/**
	 * MIDP calls this each time the canvas is shown. It sets bit 524288 in ints[2].
	 */
	public final void showNotify()
	{
		// The display may show the canvas before startGame has made the arrays.
		if (ints != null)
			ints[2] |= 524288;
	}
		
	/**
	 * Opens or creates the store and reads record 1. It returns null if the record cannot be read.
	 * It returns a zero-filled array if only the copy fails, for example when offset plus length
	 * runs past the record.
	 */
	private static byte[] loadRecord(final int offset, final int length)
	{
		byte[] result = null;
		try
		{
			final RecordStore recordStore = RecordStore.openRecordStore("TennisS88", true);
			final byte[] recordData = recordStore.getRecord(1);
			result = new byte[length];
			System.arraycopy(recordData, offset, result, 0, length);
			recordStore.closeRecordStore();
			System.gc();
			return result;
		}
		catch (Exception ex)
		{
			return result;
		}
	}

	/**
	 * State 13, on the loader thread: a fresh match with the players, court and options chosen,
	 * built as the resume branch of loadResources builds a saved one. It leaves the stack as
	 * [16 or 17, 15, 14].
	 */
	private void resetGame()
	{
		game[5] = 0;
		for (int i = 4383; i <= 4414; i++)
		{
			if (i != 4385)
			{
				game[i] = 0;
			}
		}
		for (int i = 21; i <= 42; i++)
		{
			ints[i] = 0;
		}
		ints[1] &= ~0x1800;
		releaseImage(2);
		loadImage(2, game[4375] - 1);
		loadProgress++;
		releaseImage(4);
		loadImage(4, game[4372] - 1);
		loadProgress++;
		releaseImage(5);
		loadImage(5, game[4373] - 1);
		loadProgress++;
		readArray(readResource("sin.dat"), 1, 0, 8, 516);
		game[8] = -1;
		loadMatchData();
		ints[21] = 1 | 8;
		resetRound();
		loadProgress++;
		buildCourtImage();
		game[9 + ++game[8]] = 15;
		game[9 + ++game[8]] = 14;
		ints[1] |= 8;
	}

	/**
	 * State 4, the exhibition set-up (screen 3): opponent, computer level, court, games per set
	 * and sets of record 4. Fire saves them and starts the match; the back key returns to the
	 * main menu.
	 */
	private void updateSetup()
	{
		if ((ints[1] & 8) != 0)
		{
			setSoftKeys(7, 5);
		}
		moveListCursor();
		switch (game[49])
		{
		case 0:
			game[4373] = stepOption(game[4373], 1, 3);
			break;
		case 1:
			game[4374] = stepOption(game[4374], 1, 5);
			break;
		case 2:
			game[4375] = stepOption(game[4375], 1, 3);
			break;
		case 3:
			game[4376] = (byte) gamesPerSetOptions[stepOption(indexOf(gamesPerSetOptions, game[4376]), 0, 2)];
			break;
		default:
			game[4377] = (byte) setCountOptions[stepOption(indexOf(setCountOptions, game[4377]), 0, 2)];
			break;
		}
		if ((ints[4] & 0x10020) != 0)
		{
			saveRecord(recordOffsets[4], game, 4372, 6);
			loadProgress = 0;
			game[5] = 0;
			ints[1] |= 8;
			game[9 + game[8]] = 13;
			startLoader();
		}
		else if ((ints[4] & 0x200000) != 0)
		{
			showMainMenu();
		}
	}

	private static int indexOf(int[] values, int value)
	{
		int i = values.length - 1;
		while (i > 0 && values[i] != value)
		{
			i--;
		}
		return i;
	}

	/**
	 * State 16, the exhibition result (screen 7, drawStats), scrolled with up/down.
	 */
	private void updateResult()
	{
		if ((ints[1] & 8) != 0)
		{
			ints[1] &= ~8;
			game[5] = 7;
			shorts[624] = 0;
			setSoftKeys(6, 5);
			playSound(6);
		}
		if ((ints[4] & 0x100e) != 0 && shorts[624] > 0)
		{
			shorts[624] -= 2;
		}
		if ((ints[4] & 0x8380) != 0 && shorts[624] < 66)
		{
			shorts[624] += 2;
		}
		if ((ints[4] & 0x210020) != 0)
		{
			stopMusic();
			showMainMenu();
		}
	}

	private static void drawSetupLabels()
	{
		drawListLabels(10, 69, 5);
	}

	private static void drawOptionRows()
	{
		drawRowValue(0, text[25 + game[4373]]);
		drawRowValue(1, "" + game[4374]);
		drawRowValue(2, text[31 + game[4375]]);
		drawRowValue(3, "" + game[4376]);
		drawRowValue(4, "" + game[4377]);
	}

	/**
	 * Starts the animation requested in game[byteBase + 4]: frame count, ticks per frame and loop mode
	 * from animTimings, frame words from animFrames, the second half of both for the player at the far
	 * end. A looping animation starts again after its last frame and a one-shot one holds it.
	 * When a one-shot animation is done, the toss of mode 2 goes back to the serve stance and a
	 * serve or stroke goes on to its follow-through (16 forehand, 21 backhand).
	 */
	private static void updateAnimation(int side)
	{
		int intBase = side == 0 ? 43 : 77;
		int byteBase = side == 0 ? 4415 : 4427;
		int shortBase = side == 0 ? 533 : 562;
		int anim = game[byteBase + 3];
		if (game[byteBase + 10] != 0 && game[byteBase + 4] == anim && game[byteBase + 8] != 0)
		{
			if (game[byteBase + 8] == 2)
			{
				game[byteBase + 4] = 0;
			}
			else if (anim == 3 || (11 <= anim && anim <= 15))
			{
				game[byteBase + 4] = 16;
			}
			else if (17 <= anim && anim <= 20)
			{
				game[byteBase + 4] = 21;
			}
		}
		if (game[byteBase + 4] != anim)
		{
			anim = game[byteBase + 4];
			int k = anim + 22 * game[byteBase + 2];
			game[byteBase + 3] = (byte) anim;
			game[byteBase + 5] = 0;
			game[byteBase + 6] = animTimings[k * 3];
			game[byteBase + 7] = animTimings[k * 3 + 1];
			game[byteBase + 8] = animTimings[k * 3 + 2];
			game[byteBase + 10] = 0;
			ints[intBase + 9] = 0;
			for (int i = 0; i < 4; i++)
			{
				shorts[shortBase + 8 + i] = animFrames[k * 4 + i];
			}
		}
		else if (game[byteBase + 5] >= game[byteBase + 6] - 1 && ints[intBase + 9] % game[byteBase + 7] == 0)
		{
			// advanceFrame steps the frame next: a loop wraps to the first frame, a one-shot
			// animation stays on its last.
			if (game[byteBase + 8] == 0)
			{
				game[byteBase + 5] = -1;
			}
			else
			{
				game[byteBase + 5] = (byte) (game[byteBase + 6] - 1);
				ints[intBase + 9] = 0;
			}
		}
	}

	/**
	 * Runs while the follow-through (16 or 21) plays: the lunge of the swing stops, and when the
	 * follow-through is done the stroke lock and swing bits are released and the player goes
	 * back to standing.
	 */
	private static void endFollowThrough(int side)
	{
		int intBase = side == 0 ? 43 : 77;
		int byteBase = side == 0 ? 4415 : 4427;
		ints[intBase + 7] = 0;
		if (game[byteBase + 10] != 0)
		{
			ints[intBase + 10] &= ~0x3e00000;
			game[byteBase + 4] = 4;
		}
	}

	/**
	 * At the end of a point the player stops running and its animation goes on.
	 */
	private void stopPlayer(int side)
	{
		int intBase = side == 0 ? 43 : 77;
		ints[intBase + 6] = 0;
		ints[intBase + 7] = 0;
		ints[intBase + 8] = 0;
		advanceFrame(side);
	}

	/**
	 * Pixels above the net line of the world depth y: the near half of the court is drawn a
	 * little taller than the far half.
	 */
	private static int screenDepth(int y)
	{
		return y > 0 ? (y >> 12) * 78 / 149 : (y >> 12) * 90 / 149;
	}

	/**
	 * Pixels of the world length v at depth y: farScales shrinks the far half and nearScales widens
	 * the near half, one pair (scale, step) every 5 units of depth.
	 */
	private static int screenScale(int v, int y)
	{
		int i = Math.min(Math.abs(y >> 12) / 5, 30);
		int scale = y > 0 ? farScales[i * 2] : nearScales[i * 2];
		return (int) ((long) v * scale * 127 / 100 >> 24);
	}

	/**
	 * Projects a player onto the court view, keeping the position it had for eraseSprites to
	 * restore. The far player near the net gets the net drawn over it.
	 */
	private static void updatePlayerCoords(int side)
	{
		int intBase = side == 0 ? 43 : 77;
		int shortBase = side == 0 ? 533 : 562;
		shorts[shortBase + 2 + game[4358] * 2] = shorts[shortBase + 0];
		shorts[shortBase + 3 + game[4358] * 2] = shorts[shortBase + 1];
		shorts[shortBase + 0] = (short) screenScale(ints[intBase + 0], ints[intBase + 1]);
		shorts[shortBase + 1] = (short) screenDepth(ints[intBase + 1]);
		if (side != game[4389] && shorts[shortBase + 1] < 13)
		{
			ints[2] |= 0x800;
		}
	}

	/**
	 * Projects the ball onto the court view and moves its trail on: the newest slot takes the
	 * last position, a hit (-3) starts the trail and a bounce (-2) or a reset (-1) ends it. A
	 * low ball behind the net gets the net drawn over it.
	 */
	private static void updateTrail()
	{
		for (int i = 14; i >= 0; i--)
		{
			shorts[595 + i] = shorts[592 + i];
		}
		int frame = ints[115] > 0 ? 0 : 3;
		if (game[4441] != -1)
		{
			game[4441] = (byte) frame;
		}
		if (game[4443] == -3)
		{
			game[4443] = (byte) frame;
		}
		game[4446] = game[4445];
		game[4445] = game[4444];
		game[4444] = game[4443];
		if (game[4443] >= 0)
		{
			game[4443] = (byte) frame;
		}
		shorts[592] = (short) screenScale(ints[114], ints[115]);
		shorts[593] = (short) screenDepth(ints[115]);
		shorts[594] = (short) screenScale(ints[116] / 2, ints[115]);
		if (ints[115] > 0 && shorts[593] < 10 && shorts[594] < 8)
		{
			ints[2] |= 0x1000;
		}
	}

	private void buildRallyItems()
	{
		buildDrawList(false);
	}

	private void buildPointOverItems()
	{
		buildDrawList(true);
	}

	/**
	 * Fills the draw list from the back to the front (the court on a full redraw, else the old
	 * sprites are restored; the far player, the ball and the near player by depth; the serve
	 * box) and draws it. On screen 6 the score and the sound state come on top.
	 */
	private void buildDrawList(boolean pointOver)
	{
		byte[] items = new byte[12];
		int n = 0;
		int far = game[4389] == 0 ? 562 : 533;
		int near = game[4389] == 0 ? 533 : 562;
		if ((ints[2] & 0x80000) != 0)
		{
			items[n++] = 0;
		}
		else
		{
			eraseSprites();
		}
		boolean ballDrawn = false;
		if (shorts[593] > shorts[far + 1])
		{
			n = addBall(items, n);
			ballDrawn = true;
		}
		items[n++] = 2;
		items[n++] = 7;
		if (!ballDrawn && shorts[593] > shorts[near + 1])
		{
			n = addBall(items, n);
			ballDrawn = true;
		}
		items[n++] = 1;
		if (!ballDrawn)
		{
			n = addBall(items, n);
		}
		if ((ints[2] & 0x10000) != 0)
		{
			items[n++] = 10;
		}
		if (pointOver)
		{
			items[n++] = 9;
			items[n++] = 11;
		}
		for (int i = 0; i < n; i++)
		{
			game[14 + n - 1 - i] = items[i];
		}
		game[13] = (byte) (n - 1);
		runDrawList();
	}

	private int addBall(byte[] items, int n)
	{
		if ((ints[2] & 0x400) != 0)
		{
			items[n++] = 4;
		}
		items[n++] = 3;
		items[n++] = 8;
		return n;
	}

	/**
	 * Draw-list code 9: the score of the point that has ended and what ended it.
	 */
	private void drawPointResult()
	{
		String result;
		if ((ints[21] & 0x1000) != 0)
		{
			result = text[65];
		}
		else if ((ints[21] & 0x800) != 0)
		{
			result = text[64];
		}
		else if ((ints[21] & 0x400) != 0)
		{
			result = text[63];
		}
		else if ((ints[21] & 0x80) != 0)
		{
			result = text[38] + text[5] + text[37];
		}
		else if ((ints[21] & 0x40) != 0)
		{
			result = text[35];
		}
		else if (game[4396] == 3 && game[4408] == 3)
		{
			result = text[46];
		}
		else if (game[4396] == 5 || game[4408] == 5)
		{
			result = text[47] + text[5] + text[game[4396] == 5 ? 48 : 49];
		}
		else
		{
			result = pointLabels[game[4396]] + " - " + pointLabels[game[4408]];
		}
		if ((ints[21] & 0x20) != 0)
		{
			result = text[36] + ", " + result;
		}
		// After a set the games of that set are shown, not the new set's.
		int set = game[4384] - ((ints[21] & 0x800) != 0 ? 1 : 0);
		graphics.setColor(23619);
		graphics.fillRect(0, 0, 176, 38);
		drawOutlinedString(16776960, result, 176 / 2, 2, Graphics.TOP | Graphics.HCENTER);
		drawOutlinedString(16777215, text[48] + text[5] + game[4391 + set] + " - " + game[4403 + set] + text[5] + text[49],
				176 / 2, 20, Graphics.TOP | Graphics.HCENTER);
		game[13]--;
	}

	/**
	 * Draw-list code 10: during the serve, the points of the game in a box at the server's
	 * corner (the box eraseSprites restores).
	 */
	private void drawGameScoreBox()
	{
		int x = (game[4386] == game[4387] ? 75 - 54 : 75 + 54) - 10;
		int y = game[4386] == 0 ? 90 + 72 : 90 - 79;
		graphics.setColor(23619);
		graphics.fillRect(x, y, 50, 27);
		drawOutlinedString(16776960, pointLabels[game[4396]] + "-" + pointLabels[game[4408]], x + 25, y + 6, Graphics.TOP | Graphics.HCENTER);
		game[13]--;
	}

	/**
	 * Draw-list code 11: the sound state at the foot of screen 6.
	 */
	private void drawSoundToggle()
	{
		graphics.setColor(23619);
		graphics.fillRect(0, 202, 176, 18);
		drawOutlinedString(16777215, text[55] + text[5] + text[game[26] == 0 ? 56 : 57], 4, 203, Graphics.TOP | Graphics.LEFT);
		if ((ints[2] & 0x8000) != 0)
		{
			drawOutlinedString(16776960, text[66], 172, 203, Graphics.TOP | Graphics.RIGHT);
		}
		game[13]--;
	}

	/**
	 * One cell of the score board: row 0 the points of the game, row 1 the games of the set,
	 * row 2 the sets, of player column (0 or 1), centred at x.
	 */
	private void drawNumber(int column, int row, int x, int y)
	{
		String value;
		if (row == 0)
		{
			value = pointLabels[game[4396 + 12 * column]];
		}
		else if (row == 1)
		{
			value = "" + game[4391 + game[4384] + 12 * column];
		}
		else
		{
			value = "" + game[4390 + 12 * column];
		}
		drawOutlinedString(16777215, value, x, y, Graphics.TOP | Graphics.HCENTER);
	}
}
