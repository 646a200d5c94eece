import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class TennisCanvas extends Canvas implements Runnable, CommandListener
{
	private static final int[] anim1Frames;
	private static final int[] moveDx;
	private static final byte[] table6;
	private static final short[] table12;
	private static byte state1;
	private static final int[] fieldX;
	private static final int[] xOffsets;
	private static final int[] drawTable2;
	private static final int[] serveShotIds;
	private static final int[] numTennisBall;
	private static int mDataIdx;
	private static int pageId;
	private static int numPlayer;
	private Command cmd1;
	private static int count;
	private Command cmd2;
	private static int[] sideValues;
	private static byte subState;
	private static final int[] table15;
	private static final int[] table14;
	private static final int[] tableA;
	private static final int[] indexTable;
	private static Player player;
	private boolean paused;
	private static boolean soundOn;
	private Thread thread2;
	private static Font font;
	private static Graphics graphics;
	private static String[][] strings;
	private static Image[] images;
	private int frameCount = 0;
	private static Tennis midlet;
	private static int recordState;
	private static Random randomx;
	private static int[] record;
	private static final String[] typeSuffix = { "audio/x-wav", "audio/midi", "audio/mpeg", "appliaction/x-smaf" };
	private static final short[] typeIndex = { 1, 1, 1, 1, 1, 1, 1, 1 };
	private static String[] text;
	private Thread thread = null;
	private static byte[] game;
	private static short[] shorts;
	private static int[] ints;
	private static long[] longs;

	static
	{
		short[] serveSpeeds = { 14000, 14000, 14000, 14000, 18000, 18000, 18000, 18000 };
		serveShotIds = new int[] { 0, 15, 30, 40, 78, 100 };
		String[] serveShotLabels = { "0", "15", "30", "40", "-", "Adv" };
		drawTable2 = new int[] { 1, 3, 6 };
		numTennisBall = new int[] { 1, 3, 5 };
		sideValues = new int[] { 0, 0 };
		recordState = 0;
		table12 = new short[] { 512, 32767, 32767, 32767, 513, 514, 32767, 32767, 515, 32767, 32767, 32767, 516, 517, 518,
				519, 259, 260, 261, 260, 256, 257, 258, 257, 256, 32767, 32767, 32767, 0, 1, 2, 1, 259, 32767, 32767, 32767,
				3, 4, 5, 4, 261, 32767, 32767, 32767, 516, 517, 518, 519, 772, 32767, 32767, 32767, 773, 774, 775,
				32767, 773, 773, 773, 773, 1029, 1030, 1030, 1031, 1031, 1028, 32767, 32767, 771, 32767, 32767, 32767,
				770, 769, 768, 32767, 770, 770, 770, 770, 1027, 1026, 1025, 1024, 1024, 1027, 32767, 32767, 258, 32767,
				32767, 32767, 256, 257, 256, 257, 259, 32767, 32767, 32767, 260, 261, 262, 263, 3, 4, 5, 4, 0, 1, 2, 1,
				0, 32767, 32767, 32767, 1027, 1028, 1029, 1028, 5, 32767, 32767, 32767, 1024, 1025, 1026, 1025, 3,
				32767, 32767, 32767, 260, 261, 262, 263, 515, 32767, 32767, 32767, 514, 513, 512, 32767, 514, 514, 514,
				514, 771, 770, 769, 768, 768, 771, 32767, 32767, 516, 32767, 32767, 32767, 517, 518, 519, 32767, 517,
				517, 517, 517, 772, 773, 774, 775, 775, 772, 32767, 32767 };
		table6 = new byte[] { 1, 1, 0, 2, 4, 2, 1, 1, 0, 4, 1, 1, 4, 4, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1,
				1, 0, 4, 1, 1, 1, 1, 0, 3, 1, 1, 4, 1, 1, 4, 1, 1, 2, 10, 1, 1, 1, 0, 3, 1, 1, 4, 1, 1, 4, 1, 1, 2, 10, 1,
				1, 1, 0, 2, 4, 2, 1, 1, 0, 4, 1, 1, 4, 4, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4, 2, 0, 1, 1, 0, 4, 1,
				1, 1, 1, 0, 3, 1, 1, 4, 1, 1, 4, 1, 1, 2, 10, 1, 1, 1, 0, 3, 1, 1, 4, 1, 1, 4, 1, 1, 2, 10, 1 };
		anim1Frames = new int[] { 2, 131, 4, 4, 42, 132, 4, 3, 10, 131, 4, 4, 50, 132, 4, 3, 18, 131, 4, 4, 58, 132, 4, 3,
				25, 130, 6, 6, 65, 131, 6, 5, 33, 130, 6, 6, 73, 131, 6, 5 };
		moveDx = new int[] { 0, 8, 80, 8, 80, 0, 40, 8, 64, -8 };
		xOffsets = new int[] { -208896, 577536, 0, 577536, 208896, 577536, -208896, 372736, 0, 372736, 208896, 372736,
				-208896, 167936, 0, 167936, 208896, 167936 };
		fieldX = new int[] { -180224, 290816, -110592, 290816, -40960, 290816, -180224, 258048, -110592, 258048, -40960,
				258048, -180224, 225280, -110592, 225280, -40960, 225280 };
		table14 = new int[] { 4096, -9, 4022, 0, 4022, -4, 3986, -4, 3949, -4, 3913, -4, 3876, 0, 3876, -4, 3840, -4, 3803,
				-4, 3766, 0, 3766, -4, 3730, -4, 3693, -4, 3657, 0, 3657, -4, 3620, 0, 3620, -4, 3584, -4, 3547, -4, 3510,
				0, 3510, -4, 3474, 0, 3474, -4, 3437, 0, 3437, -4, 3401, 0, 3401, -4, 3364, 0, 3364, -4, 3328, 0 };
		table15 = new int[] { 4096, 4, 4132, 0, 4132, 4, 4169, 4, 4205, 4, 4242, 4, 4278, 4, 4315, 4, 4352, 4, 4388, 0,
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
		pageId = 0;
		mDataIdx = 0;
		strings = new String[3][];
		images = new Image[8];
		state1 = 0;
		soundOn = false;
		count = 0;
		subState = 0;
		numPlayer = 2;
	}

	public TennisCanvas(Tennis m)
	{
		thread2 = null;
		paused = false;
		cmd1 = null;
		cmd2 = null;
		midlet = m;
		setCommandListener(this);
	}

	private void dispatchState()
	{
		queueAction(5, 5);
		count = 0;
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
		font = Font.getFont(0, 0, 8);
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
				recordState = 0;
				ints[4] = 0;
				paused = false;
				return;
			}
			text = new String[99];
			longs = new long[4];
			ints = new int[133];
			shorts = new short[626];
			game = new byte[4454];
			record = new int[6];
			randomx = new Random();

			game[26] = 0; // Enable the sound
			game[4356] = -1;
			game[4355] = -1;
			game[4357] = -1;
			// Vars for game records:
			record[0] = 0;
			// Each record offset is the previous one plus its size: 0, 247, 260, 272, 380, 386.
			record[1] = record[0] + 247;
			record[2] = record[1] + 13;
			record[3] = record[2] + 12;
			record[4] = record[3] + 108;
			record[5] = record[4] + 6;

			// Offsets that center a 176x220 area on the screen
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
			count = 0;
			game[5] = 0;
			game[4348] = 0;
			game[9 + game[8]] = 10;

			// Reads the property "Loading2" while numPlayer is 2; getAppProperty returns null when
			// it is missing.
			text[4] = midlet.getAppProperty("Loading" + numPlayer);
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
	 * Static entry point so other classes can run the private dispatchState.
	 */
	static void callDispatchState(TennisCanvas canvas)
	{
		canvas.dispatchState();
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
			updateServe();
		}
		if (4 <= game[4430])
		{
			updateOpponentAi();
		}
		moveRacket(1);
		updateAnimation(1);
		advanceFrame(1);
		if ((ints[87] & 1) != 0)
		{
			updateRacket(1);
			// Once updateRacket clears the stroke bit, ints[109] goes back to 0 so computeDrive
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
				chooseShot();
				checkRacketHit(1);
				applyStrokeFlags();
				ints[87] |= 1;
			}
			if ((ints[87] & 1) != 0)
			{
				updateStroke(1);
			}
		}
		else
		{
			clearAnimFlag(1);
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
			computeDrive();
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
	private static void computeDrive()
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
		int roll = randomx.nextInt() % 409600;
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

	private void updateServe()
	{
		if (game[4430] == 0)
		{
			if (ints[108] < 60)
			{
				chooseServeAim();
			}
			if (ints[108] == 60)
			{
				chooseShot2();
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
				checkRacketHit(1);
				applyStrokeFlags();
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
			int offset = randomx.nextInt() % 94208;
			if (offset < 0)
			{
				offset = -offset;
			}
			int roll = randomx.nextInt() % 409600;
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

	private static void chooseShot2()
	{
		int n2 = randomx.nextInt() % 409600;
		if (n2 < 0)
		{
			n2 = -n2;
		}
		// Splits 0..409599 into three bands: up to ints[105] gives flag 4, the next ints[106]
		// gives flag 8, the rest gives flag 2.
		if (n2 <= ints[105])
		{
			ints[87] |= 4;
		}
		else if (ints[105] < n2 && n2 <= ints[105] + ints[106])
		{
			ints[87] |= 8;
		}
		else
		{
			ints[87] |= 2;
		}
		game[4431] = 2;
		game[4441] = 0;
		// Velocity:
		ints[129] = 10440;
		ints[126] = -633;
		// (nextInt() & 0xff) % 9 is 0..8, so the hit lands 10 to 18 frames after the toss.
		ints[109] = ints[108] + 10 + (randomx.nextInt() & 0xff) % 9;
	}

	private void update()
	{
		ints[45] = ints[43];
		ints[46] = ints[44];
		shorts[545] = 0;

		if (game[4418] == 0 || game[4418] == 2)
		{
			updateInput();
		}

		if (4 <= game[4418])
		{
			updatePlayerControl();
		}

		moveRacket(0);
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
				checkNetHit();
				if (ints[74] == ints[75])
				{
					chooseStrokeFlags();
					checkRacketHit(0);
					chooseShotType();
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
					checkRacketHit(0);
					classifyInput();
					ints[53] |= 0x2000001;
				}
			}
			else if ((ints[7] & 0xc21) != 0 && (ints[53] & 0x2000000) == 0 && canReturnBall(0))
			{
				chooseManualShot();
				checkRacketHit(0);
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
			clearAnimFlag(0);
		}
	}

	private void updateInput()
	{
		if (game[4418] == 0)
		{
			if ((ints[4] & 0x2092) != 0 || (ints[4] & 0x4248) != 0)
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
						int roll = randomx.nextInt() % 409600;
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
						ints[75] = ints[74] + 10 + (randomx.nextInt() & 0xff) % 9;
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
				chooseStroke();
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
					checkRacketHit(0);
					ints[75] = 0;
				}
			}
			else if ((ints[7] & 0x3fe) != 0)
			{
				checkRacketHit(0);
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

	private static void chooseStroke()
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

	private void processRequest(int sound)
	{
		try
		{
			if (game[26] == 0)
			{
				stopMusic();
				player = createSound(sound);
				// Only sound 5 loops forever.
				if (sound == 5)
					player.setLoopCount(-1);
				player.prefetch();
				player.start();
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
}
