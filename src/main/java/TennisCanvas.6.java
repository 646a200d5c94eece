import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Game state lives in static arrays at fixed offsets. Player 0 uses flags 43, byteState 4415 and
 * shortState 533. Player 1 uses flags 77, byteState 4427 and shortState 562.
 */
public final class TennisCanvas extends Canvas implements Runnable, CommandListener
{
	private static final int[] tableA;
	private static final byte[] animTable2;
	private static final short[] shortTable;
	private static byte mode;
	private static final int[] serveTargets;
	private static final int[] ballPathsX;
	private static final int[] angleTable;
	private static final int[] angleTable2;
	private static final int[] bounceTable;
	private static int gameMode;
	private static int difficulty;
	private static int pageIndex;
	private Command backCommand;
	private static final int[] tableC;
	private static final int[] tableD;
	private static final int[] courtSpeeds;
	private static Player musicPlayer;
	private boolean paused;
	private static boolean soundEnabled;
	private Thread gameThread2;
	private static Graphics graphics;
	private static Image[] images;
	private static Random random;
	private static byte[] byteState;
	private static short[] shortState;
	private static int[] flags;
		
	/**
	 * This reads flags[129] before planServeShot overwrites it, so it uses the value left by the
	 * previous shot plan. resetRound sets that value to 0.
	 */
	private static int calcAngleOffset(final int playerIndex)
	{
		final int base;
		if (playerIndex == 0)
			base = 533;
		else
			base = 562;
		int angle = 38113 + fixedMul(fixedDivide(19057, 100), shortState[base + 16]);
		angle -= ((flags[129] >= 0) ? flags[129] : -flags[129]);
		return angle;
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
	 * Masks are tested in order and the first match wins. If no mask matches, byteState[4442]
	 * keeps its old value.
	 */
	private static void classifyHit(final int playerIndex)
	{
		int base;
		if (playerIndex == 0)
			base = 43;
		else
			base = 77;
		if ((flags[base + 10] & 2097152) != 0)
			byteState[4442] = 4;
		else if ((flags[base + 10] & 530) != 0)
			byteState[4442] = 0;
		else if ((flags[base + 10] & 36) != 0)
			byteState[4442] = 1;
		else if ((flags[base + 10] & 1096) != 0)
			byteState[4442] = 2;
		else if ((flags[base + 10] & 1051008) != 0)
			byteState[4442] = 3;
	}
		
	/**
	 * byteState[4389] picks which of slots 4417 and 4429 gets 1. byteState[4386] picks which
	 * player block is placed at the first position.
	 */
	private static void resetRound()
	{
		final int base2;
		final int base3;
		int base5;
		int base6;
		int base7;
		int base8;
		int base9;
		int base10;
		if (byteState[4389] == 1)
		{
			base2 = 4429;
			base3 = 4417;
		}
		else
		{
			base2 = 4417;
			base3 = 4429;
		}
		byteState[base2] = 0;
		byteState[base3] = 1;
		if (byteState[4386] == 0)
		{
			base5 = 43;
			base6 = 533;
			base7 = 4415;
			base8 = 77;
			base9 = 562;
			base10 = 4427;
		}
		else
		{
			base5 = 77;
			base6 = 562;
			base7 = 4427;
			base8 = 43;
			base9 = 533;
			base10 = 4415;
		}
		byteState[base7 + 3] = -1;
		byteState[base7 + 4] = 0;
		flags[base5 + 0] = 110592;
		flags[base5 + 1] = -655360;
		shortState[base6 + 6] = -11;
		shortState[base6 + 7] = -20;
		byteState[base10 + 3] = -1;
		byteState[base10 + 4] = 4;
		flags[base8 + 0] = -192512;
		flags[base8 + 1] = 524288;
		shortState[base9 + 6] = -11;
		shortState[base9 + 7] = -20;
		byteState[4441] = -1;
		// flags[115] is copied before the negation below and is negated with it, so it stays equal
		// to flags[base5 + 1].
		flags[115] = flags[base5 + 1];
		flags[116] = 20480;
		byteState[4443] = -1;
		byteState[4444] = -1;
		byteState[4445] = -1;
		byteState[4446] = -1;
		if (byteState[4386] != byteState[4389])
		{
			flags[base5 + 0] = -flags[base5 + 0];
			flags[base5 + 1] = -flags[base5 + 1];
			flags[base8 + 0] = -flags[base8 + 0];
			flags[base8 + 1] = -flags[base8 + 1];
			flags[115] = -flags[115];
		}
		if (byteState[4387] == 1)
		{
			flags[base5 + 0] = -flags[base5 + 0];
			flags[base8 + 0] = -flags[base8 + 0];
		}
		// flags[114] is set after the mirroring so it follows the placed player. It sits 12288 to
		// one side, chosen by byteState[base7 + 1].
		if (byteState[4386] == byteState[4389])
		{
			if (byteState[base7 + 1] == 1)
				flags[114] = flags[base5 + 0] + 12288;
			else
				flags[114] = flags[base5 + 0] - 12288;
		}
		else if (byteState[base7 + 1] == 1)
			flags[114] = flags[base5 + 0] - 12288;
		else
			flags[114] = flags[base5 + 0] + 12288;
		flags[124] = 0;
		flags[125] = 0;
		flags[126] = 0;
		flags[127] = 0;
		flags[128] = 0;
		flags[129] = 0;
		shortState[616] = 88;
		shortState[617] = 109;
		// Derived values: 104 - 88 = 16 and 109 - 109 = 0.
		shortState[613] = (short)(104 - shortState[616]);
		shortState[615] = (short)(109 - shortState[617]);
		byteState[4426] = 0;
		flags[49] = 0;
		flags[47] = 0;
		flags[50] = 0;
		flags[51] = 0;
		flags[53] = 0;
		flags[74] = 0;
		flags[75] = 0;
		byteState[4438] = 0;
		flags[83] = 0;
		flags[81] = 0;
		flags[84] = 0;
		flags[85] = 0;
		flags[87] = 0;
		flags[108] = 0;
		flags[109] = 0;
	}
		
	/**
	 * roll is the absolute value of a remainder, so it lies in 0 to 409599. flags[93] and
	 * flags[94] act as cumulative bands: up to flags[93] gives 32, up to their sum gives 64, and
	 * above that gives 16. The method only ORs bits into flags[87]; resetRound clears them.
	 */
	private static void chooseServeShot()
	{
		int depth = flags[78];
		int score = flags[44];
		int roll;
		if ((roll = random.nextInt() % 409600) < 0)
			roll = -roll;
		// Negates depth and score so the thresholds below are tested from one side only.
		if (byteState[4429] == 1)
		{
			depth = -depth;
			score = -score;
		}
		if (depth < -401408 || byteState[4414] != 0)
		{
			if (score <= 401408)
			{
				if (roll <= flags[95])
				{
					flags[87] |= 128;
					return;
				}
			}
			else if (score >= 524288 && roll <= flags[96])
			{
				flags[87] |= 256;
				return;
			}
			if (roll <= flags[93])
				flags[87] |= 32;
			else if (flags[93] < roll && roll <= flags[93] + flags[94])
				flags[87] |= 64;
			else
				flags[87] |= 16;
			return;
		}
		if (score <= 401408)
		{
			if (roll <= flags[98])
			{
				flags[87] |= 2048;
				return;
			}
		}
		else if (score >= 524288 && roll <= flags[99])
		{
			flags[87] |= 1048576;
			return;
		}
		if (roll <= flags[94])
			flags[87] |= 1024;
		else
			flags[87] |= 512;
	}
		
	/**
	 * Counts only when the entry at the current count equals the mode in byteState[4381], which is
	 * 1, 2, 3 or 6. Any other mode changes nothing.
	 */
	private void checkRally(final int leftScore, final int rightScore)
	{
		if (byteState[4381] == 1)
		{
			if (byteState[leftScore - 5 + byteState[4384]] == 1)
			{
				advanceHitCount(leftScore);
				final byte[] array = byteState;
				final int n = 4384;
				++array[n];
			}
		}
		else if (byteState[4381] == 3)
		{
			if (byteState[leftScore - 5 + byteState[4384]] == 3)
			{
				advanceHitCount(leftScore);
				final byte[] array2 = byteState;
				final int n2 = 4384;
				++array2[n2];
			}
		}
		else if (byteState[4381] == 6)
		{
			if (byteState[leftScore - 5 + byteState[4384]] == 6)
			{
				advanceHitCount(leftScore);
				final byte[] array3 = byteState;
				final int n3 = 4384;
				++array3[n3];
			}
		}
		else if (byteState[4381] == 2 && byteState[leftScore - 5 + byteState[4384]] == 2)
		{
			advanceHitCount(leftScore);
			final byte[] array4 = byteState;
			final int n4 = 4384;
			++array4[n4];
		}
	}
		
	private static void resetGraphicsOrigin(final int x, final int y)
	{
		final int tx = graphics.getTranslateX();
		final int ty = graphics.getTranslateY();
		graphics.translate(x - tx, y - ty);
	}
		
	/**
	 * The first matching bit of flags[7] decides the result. If none match, flags[53] is left
	 * unchanged.
	 */
	private static void applyStrokeFlags()
	{
		int speed = flags[44];
		if (byteState[4417] == 1)
			speed = -speed;
		if (speed < -401408)
		{
			if ((flags[7] & 32) != 0)
				flags[53] |= 16;
			else if ((flags[7] & 128) != 0)
				flags[53] |= 32;
			else if ((flags[7] & 1) != 0)
				flags[53] |= 64;
			else if ((flags[7] & 2048) != 0)
			{
				if ((shortState[545] & 49) != 0)
					flags[53] |= 128;
				else if ((shortState[545] & 194) != 0)
					flags[53] |= 256;
				else
					flags[53] |= 16;
			}
		}
		else if ((flags[7] & 32) != 0)
			flags[53] |= 512;
		else if ((flags[7] & 1) != 0)
			flags[53] |= 1024;
		else if ((flags[7] & 2048) != 0)
		{
			if ((shortState[545] & 49) != 0)
				flags[53] |= 2048;
			else if ((shortState[545] & 194) != 0)
				flags[53] |= 1048576;
			else
				flags[53] |= 512;
		}
	}
		
	/**
	 * Mirrors chooseServeShot for the other slot. It uses byteState[4417], thresholds
	 * flags[59..65] and result bits in flags[53].
	 */
	private static void chooseStrokeFlags()
	{
		int depth = flags[44];
		int score = flags[78];
		int roll;
		if ((roll = random.nextInt() % 409600) < 0)
			roll = -roll;
		if (byteState[4417] == 1)
		{
			depth = -depth;
			score = -score;
		}
		if (depth < -401408 || byteState[4414] != 0)
		{
			if (score <= 401408)
			{
				if (roll <= flags[61])
				{
					flags[53] |= 128;
					return;
				}
			}
			else if (score >= 524288 && roll <= flags[62])
			{
				flags[53] |= 256;
				return;
			}
			if (roll <= flags[59])
				flags[53] |= 32;
			else if (flags[59] < roll && roll <= flags[59] + flags[60])
				flags[53] |= 64;
			else
				flags[53] |= 16;
			return;
		}
		if (score <= 401408)
		{
			if (roll <= flags[64])
			{
				flags[53] |= 2048;
				return;
			}
		}
		else if (score >= 524288 && roll <= flags[65])
		{
			flags[53] |= 1048576;
			return;
		}
		if (roll <= flags[60])
			flags[53] |= 1024;
		else
			flags[53] |= 512;
	}
		
	/**
	 * Once both sides reach 3, flag 256 is set. The side that wins the next point holds 5 with the
	 * other at 4. A point by the side at 4 puts both back at 3. A second point by the side at 5
	 * ends the game. Without flag 256, a point won from 3 ends the game.
	 */
	private void updateRally()
	{
		int side;
		if ((flags[21] & 64) != 0)
			return;
		side = 1;
		if ((flags[21] & 0x80) != 0)
		{
			if (byteState[4386] == 0)
				side = 0;
		}
		else if ((flags[21] & 32) != 0)
		{
			if ((flags[115] > 0 && byteState[4389] == 0) || (flags[115] < 0 && byteState[4389] == 1))
				side = 0;
		}
		else if (byteState[4414] < 0)
		{
			if (((flags[21] & 8) != 0 && byteState[4389] == 0) || ((flags[21] & 0x10) != 0 && byteState[4389] == 1))
				side = 0;
		}
		else if (byteState[4414] >= 2)
			if (((flags[21] & 8) != 0 && byteState[4389] == 1) || ((flags[21] & 0x10) != 0 && byteState[4389] == 0))
			{
				side = 0;
				if ((flags[21] & 0x1) != 0)
					++flags[38];
				if ((flags[21] & 0x2) != 0)
					++flags[39];
				if ((flags[87] & 0x200000) != 0)
					++flags[40];
			}
			else
			{
				if ((flags[21] & 0x1) != 0)
					++flags[30];
				if ((flags[21] & 0x2) != 0)
					++flags[31];
				if ((flags[53] & 0x200000) != 0)
					++flags[32];
			}
		int offset1 = 4396;
		int offset2 = 4408;
		if (side == 0)
		{
			offset1 = 4408;
			offset2 = 4396;
		}
		if ((flags[21] & 0x100) != 0)
		{
			if (byteState[offset1] == 5)
			{
				if (byteState[4379] == 2)
				{
					// The finished game's score is stored per game only when byteState[4379] is 2.
					// After 5 against 4 it is stored as 5 and 3. On the plain path it is stored as
					// 4 and the opponent's 0 to 2.
					byteState[offset1 + 1 + byteState[4383]] = byteState[offset1];
					byteState[offset2 + 1 + byteState[4383]] = (byte)(byteState[offset2] - 1);
				}
				byteState[offset1] = 0;
				byteState[offset2] = 0;
				++byteState[offset1 - 5 + byteState[4384]];
				++byteState[4383];
				flags[21] |= 1024;
				if (side == 0 || byteState[4386] != 0)
				{
					if (side != 0 && byteState[4386] == 1)
						++flags[34];
					else
						if (side == 0 && byteState[4386] == 0)
							++flags[42];
				}
			}
			else if (byteState[offset2] == 5)
			{
				byteState[offset1] = 3;
				byteState[offset2] = 3;
				flags[21] |= 512;
			}
			else
			{
				byteState[offset1] = 5;
				byteState[offset2] = 4;
				flags[21] |= 512;
			}
		}
		else if (byteState[offset1] == 3)
		{
			if (byteState[4379] == 2)
			{
				byteState[offset1 + 1 + byteState[4383]] = (byte)(byteState[offset1] + 1);
				byteState[offset2 + 1 + byteState[4383]] = byteState[offset2];
			}
			byteState[offset1] = 0;
			byteState[offset2] = 0;
			++byteState[offset1 - 5 + byteState[4384]];
			++byteState[4383];
			flags[21] |= 1024;
			if (side == 0 || byteState[4386] != 0)
			{
				if (side != 0 && byteState[4386] == 1)
					++flags[34];
				else
					if (side == 0 && byteState[4386] == 0)
						++flags[42];
			}
		}
		else
		{
			++byteState[offset1];
			flags[21] |= 512;
			if (byteState[offset1] == 3 && byteState[offset2] == 3)
				flags[21] |= 256;
		}
		if ((flags[21] & 1024) != 0)
			checkRally(offset1, offset2);
		if (side != 0)
			playSound(4);
		else
			playSound(7);
	}
		
	private void buildCourtImage()
	{
		if ((byteState[4363] & 0x1) != 0x0)
		{
			releaseImage(3);
			loadImage(3, 0);
		}
		else
		{
			// The old image is dropped and collected first so it can be freed before the new
			// 216x220 image is allocated.
			TennisCanvas.images[3] = null;
			System.gc();
			TennisCanvas.images[3] = Image.createImage(216, 220);
			final Graphics courtGraphics = TennisCanvas.images[3].getGraphics();
			courtGraphics.setClip(0, 0, 216, 220);
			courtGraphics.drawImage(TennisCanvas.images[2], 0, 0, 20);
			if (byteState[4388] == 0)
			{
				courtGraphics.setClip(8, 72, 19, 46);
				courtGraphics.drawImage(TennisCanvas.images[2], -208, 26, 20);
			}
			else
			{
				courtGraphics.setClip(181, 72, 19, 43);
				courtGraphics.drawImage(TennisCanvas.images[2], -35, 72, 20);
			}
			courtGraphics.setClip(0, 0, 176, 220);
		}
	}
		
	/**
	 * side is 4396 or 4408, so the counter is at 4390 or 4402. The method clears bit 1024 and sets
	 * bit 2048. Bit 4096 is set when the count reaches (byteState[4382] + 1) / 2, for example 3
	 * when byteState[4382] is 5.
	 */
	private static void advanceHitCount(final int side)
	{
		final byte[] array = byteState;
		final int n = side - 6;
		++array[n];
		flags[21] &= 0xFFFFFBFF;
		flags[21] |= 2048;
		if (byteState[4382] == 1)
		{
			if (byteState[side - 6] == 1)
				flags[21] |= 4096;
		}
		else if (byteState[4382] == 3)
		{
			if (byteState[side - 6] == 2)
				flags[21] |= 4096;
		}
		else if (byteState[4382] == 5)
		{
			if (byteState[side - 6] == 3)
				flags[21] |= 4096;
		}
	}
		
	private static void checkServeReady(final int playerIndex)
	{
		int ptr;
		int ptr2;
		if (playerIndex == 0)
		{
			ptr = 43;
			ptr2 = 4415;
		}
		else
		{
			ptr = 77;
			ptr2 = 4427;
		}
		if (byteState[ptr2 + 3] == 3 && byteState[ptr2 + 5] == 1)
		{
			// 33554433 is 0x2000001, which sets bits 25 and 0. Nothing here clears them.
			flags[ptr + 10] |= 33554433;
		}
	}
		
	private static boolean canReturnBall(final int playerIndex)
	{
		int ptr;
		if (playerIndex == 0)
			ptr = 4415;
		else
			ptr = 4427;
		int speed = flags[44];
		int pos = flags[115];
		int extra = flags[118];
		// Mirrors the values so the test is from this player's side. It returns false when
		// flags[118] is not beyond flags[115], or for a slow ball with flags[7] bit 1024.
		if (byteState[ptr + 2] == 1)
		{
			speed = -speed;
			pos = -pos;
			extra = -extra;
		}
		if (extra - pos <= 0)
			return false;
		if (speed >= -401408 && (flags[7] & 1024) != 0)
			return false;
		return true;
	}
		
	private void planPlayerMove(final int playerIndex)
	{
		int outVar;
		int outVar2;
		int opponentBase;
		if (playerIndex == 0)
		{
			outVar = 43;
			outVar2 = 4415;
			opponentBase = 77;
		}
		else
		{
			outVar = 77;
			outVar2 = 4427;
			opponentBase = 43;
		}
		int ballX = flags[114];
		int ballY = flags[115];
		int opponentX = flags[opponentBase + 0];
		int opponentY = flags[opponentBase + 1];
		int spinStrength = computeShotPower(playerIndex);
		int topSpin = 0;
		int backSpin = 0;
		// Bit 0x200000 skips both spins, so topSpin and backSpin stay 0 and power is not reduced.
		if ((flags[outVar + 10] & 0x200000) == 0)
		{
			if ((flags[outVar + 10] & 0x20) != 0)
			{
				topSpin = getPowerSpeed(playerIndex, true);
				spinStrength = fixedMul(spinStrength, 3686);
			}
			if ((flags[outVar + 10] & 0x40) != 0 || (flags[outVar + 10] & 0x400) != 0)
			{
				backSpin = getPowerSpeed(playerIndex, false);
				spinStrength = fixedMul(spinStrength, 3686);
			}
		}
		int targetIdx = byteState[outVar2 + 11];
		if (byteState[outVar2 + 2] == 1)
			targetIdx = 10 - targetIdx;
		// The targets are stored as x,y pairs, so targetIdx must be 1 to 9. The 10 - idx mirror
		// keeps that range, for example 1 becomes 9.
		final int targetX = ballPathsX[(targetIdx - 1) * 2 + 0];
		final int targetY = ballPathsX[(targetIdx - 1) * 2 + 1];
		// Works in the player's own frame. The results are negated back and the angle is turned by
		// 2048 at the end. Angles wrap at 4096, so 2048 is a half turn.
		if (byteState[outVar2 + 2] == 1)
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
		final int maxDeviation = computeSpinOffset(playerIndex);
		// With flags[21] bit 1 set, the angle is clamped relative to the direction of the opponent
		// instead of the fixed range maxDeviation to 2048 - maxDeviation.
		if ((flags[21] & 0x1) != 0)
		{
			final int oppDx = opponentX - ballX;
			final int oppDy = opponentY - ballY;
			final int oppDist = fixedSqrt(fixedMul(oppDx, oppDx) + fixedMul(oppDy, oppDy));
			final int oppAngle = computeAngle(fixedDivide(oppDy, oppDist), oppDx);
			final int minA = oppAngle - 1024;
			final int maxA = 2048 - maxDeviation + minA;
			if (angle < maxDeviation + minA)
				angle = maxDeviation + minA;
			else if (angle > maxA)
				angle = maxA;
		}
		else
		{
			if (angle < maxDeviation)
				angle = maxDeviation;
			else
			{
				if (angle > 2048 - maxDeviation)
				{
					angle = 2048 - maxDeviation;
				}
			}
		}
		int maxDist = computeDepthOffset(playerIndex);
		if (dist > maxDist)
			dist = maxDist;
		boolean loop = false;
		int shotAngle;
		int boundsA;
		int boundsB;
		int offsetX;
		int offsetY;
		do
		{
			int angleAdjust = 0;
			int speed;
			int curve;
			if ((curve = fixedMul(backSpin, backSpin) >> 2) == 0)
				speed = fixedDivide(dist, spinStrength);
			else
			{
				final int spinSq = fixedMul(spinStrength, spinStrength);
				final int negDistSq = -fixedMul(dist, dist);
				// Solves curve·t⁴ + power²·t² − dist² = 0 for t² with the quadratic formula, then
				// takes the root on the next line. The result is a flight time even though it is
				// named speed.
				speed = fixedDivide(-spinSq + fixedSqrt(fixedMul(spinSq, spinSq) - (fixedMul(curve, negDistSq) << 2)), curve << 1);
				speed = fixedSqrt(speed);
				final int curveOut = fixedMul(backSpin, fixedMul(speed, speed)) >> 1;
				final int v2 = fixedMul(spinStrength, speed);
				angleAdjust = computeAngle(fixedDivide(curveOut, fixedSqrt(fixedMul(curveOut, curveOut) + fixedMul(v2, v2))), v2);
				if (byteState[outVar2 + 1] == 2)
					angleAdjust = -angleAdjust;
			}
			shotAngle = angle - angleAdjust;
			flags[126] = -633 - topSpin;
			final int shiftX = -fixedDivide(flags[116] + (fixedMul(flags[126], fixedMul(speed, speed)) >> 1), speed);
			boundsA = fixedMul(spinStrength, sine(shotAngle));
			boundsB = fixedMul(spinStrength, cosine(shotAngle));
			final int angle2 = shotAngle + 1024;
			if (byteState[outVar2 + 1] == 2)
			{
				offsetX = -fixedMul(backSpin, sine(angle2));
				offsetY = -fixedMul(backSpin, cosine(angle2));
			}
			else
			{
				offsetX = fixedMul(backSpin, sine(angle2));
				offsetY = fixedMul(backSpin, cosine(angle2));
			}
			flags[129] = shiftX;
			// step the flight until it reaches the centre line and check its height there
			final int v5 = -ballY;
			int v6 = 0;
			int v7 = flags[116];
			int velocityX = boundsB;
			int velocityY = shiftX;
			int tmp;
			int v4;
			do
			{
				tmp = v6;
				v4 = v7;
				velocityX += offsetY;
				velocityY += flags[126];
				v6 += velocityX;
				v7 += velocityY;
			}
			while (v6 < v5);
			// Finds the height at v5 by linear interpolation between the last two steps. v6 - tmp
			// is the last velocityX, so it is non-zero whenever the loop ended by advancing.
			final int interpVal = fixedDivide(v7 - v4, v6 - tmp);
			if (fixedMul(interpVal, v5 - tmp) + v4 < 40960)
			{
				// too low: retry once with reduced power
				if (loop)
					break;
				loop = true;
				spinStrength = fixedMul(spinStrength, 2457);
				boundsA = fixedMul(spinStrength, sine(shotAngle));
				boundsB = fixedMul(spinStrength, cosine(shotAngle));
			}
			else
				loop = false;
		}
		while (loop);
		if (byteState[outVar2 + 2] == 1)
		{
			boundsA = -boundsA;
			boundsB = -boundsB;
			offsetX = -offsetX;
			offsetY = -offsetY;
			shotAngle += 2048;
			if (shotAngle > 4096)
				shotAngle -= 4096;
		}
		flags[120] = spinStrength;
		flags[121] = shotAngle;
		flags[127] = boundsA;
		flags[128] = boundsB;
		flags[122] = topSpin;
		flags[123] = backSpin;
		flags[124] = offsetX;
		flags[125] = offsetY;
	}
		
	private void planServeShot(final int playerIndex)
	{
		int outVar;
		int outVar2;
		if (playerIndex == 0)
		{
			outVar = 43;
			outVar2 = 4415;
		}
		else
		{
			outVar = 77;
			outVar2 = 4427;
		}
		int ballX2 = flags[114];
		int ballY2 = flags[115];
		int angleBias = calcAngleOffset(playerIndex);
		int topSpin2 = 0;
		int backSpin2 = 0;
		if ((flags[outVar + 10] & 0x4) != 0)
			topSpin2 = getSpeedScale(playerIndex, true);
		if ((flags[outVar + 10] & 0x8) != 0)
		{
			backSpin2 = getSpeedScale(playerIndex, false);
			angleBias = fixedMul(angleBias, 3686);
		}
		int targetIdx2 = byteState[outVar2 + 11];
		if (byteState[4387] == 1)
		{
			// Mirrors the target column for byteState[4387] == 1. For example, 1 becomes 3, 6
			// becomes 4 and 7 becomes 9, while 2, 5 and 8 stay put. targetX2 is negated further
			// down to match.
			if (targetIdx2 % 3 == 1)
				targetIdx2 += 2;
			else
				if (targetIdx2 % 3 == 0)
					targetIdx2 -= 2;
		}
		if (byteState[outVar2 + 2] == 1)
			targetIdx2 = 10 - targetIdx2;
		int targetX2 = serveTargets[(targetIdx2 - 1) * 2 + 0];
		final int targetY2 = serveTargets[(targetIdx2 - 1) * 2 + 1];
		if (byteState[outVar2 + 2] == 1)
		{
			ballX2 = -ballX2;
			ballY2 = -ballY2;
		}
		if (byteState[4387] == 1)
			targetX2 = -targetX2;
		final int dx = targetX2 - ballX2;
		final int dy = targetY2 - ballY2;
		final int dist = fixedSqrt(fixedMul(dx, dx) + fixedMul(dy, dy));
		final int angle = computeAngle(fixedDivide(dy, dist), dx);
		int curveAngle = computeAngle(fixedDivide(fixedMul(dist, backSpin2), fixedMul(angleBias, angleBias)), 1) >> 1;
		if (byteState[outVar2 + 1] == 2)
			curveAngle = -curveAngle;
		int shotAngle = angle - curveAngle;
		final int matchDepth = fixedDivide(dist, fixedMul(angleBias, sine(curveAngle)));
		flags[126] = -633 - topSpin2;
		final int shiftX2 = fixedDivide(-flags[116] - (fixedMul(flags[126], fixedMul(matchDepth, matchDepth)) >> 1), matchDepth);
		int boundsA2 = fixedMul(angleBias, sine(shotAngle));
		int boundsB2 = fixedMul(angleBias, cosine(shotAngle));
		int sideAngle = angle + 1024;
		if (byteState[outVar2 + 1] == 2)
		{
			sideAngle = angle - 1024;
			// This keeps the side angle in the range 0 to 4095 after turning the other way.
			if (sideAngle < 0)
				sideAngle = 4096 + sideAngle;
		}
		int offsetX2 = fixedMul(backSpin2, sine(sideAngle));
		int offsetY2 = fixedMul(backSpin2, cosine(sideAngle));
		flags[129] = shiftX2;
		// step the flight until it reaches the centre line and check its height there
		final int v5 = -ballY2;
		int v6 = 0;
		int v7 = flags[116];
		int velocityX = boundsB2;
		int velocityY = shiftX2;
		int tmp2;
		int v4;
		do
		{
			tmp2 = v6;
			v4 = v7;
			velocityX += offsetY2;
			velocityY += flags[126];
			v6 += velocityX;
			v7 += velocityY;
		}
		while (v6 < v5);
		final int interpVal2 = fixedDivide(v7 - v4, v6 - tmp2);
		if (fixedMul(interpVal2, v5 - tmp2) + v4 < 40960)
		{
			angleBias = fixedMul(angleBias, 3276);
			boundsA2 = fixedMul(angleBias, sine(shotAngle));
			boundsB2 = fixedMul(angleBias, cosine(shotAngle));
		}
		if (byteState[outVar2 + 2] == 1)
		{
			boundsA2 = -boundsA2;
			boundsB2 = -boundsB2;
			offsetX2 = -offsetX2;
			offsetY2 = -offsetY2;
			shotAngle += 2048;
			if (shotAngle > 4096)
				shotAngle -= 4096;
		}
		flags[120] = angleBias;
		flags[121] = shotAngle;
		flags[127] = boundsA2;
		flags[128] = boundsB2;
		flags[122] = topSpin2;
		flags[123] = backSpin2;
		flags[124] = offsetX2;
		flags[125] = offsetY2;
	}
		
	/**
	 * MIDP calls this each time the canvas is shown. It sets bit 524288 in flags[2].
	 */
	public final void showNotify()
	{
		final int ptr = 2;
		flags[ptr] |= 524288;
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
	
}
