import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TennisCanvas extends Canvas implements Runnable,
		CommandListener {
	private static final int intTable[];
	private static final byte byteTable[];
	private static final short shortTable[];
	private static byte stateByte;
	private static final int dataTable[];
	private static final int valueTable[];
	private static final int paramTable[];
	private static int stateValue;
	private static int difficulty;
	private Command backCommand;
	private static int animStep;
	private Command backCommand2;
	private static byte flag;
	private boolean paused;
	private static Graphics graphics;
	private static Image images[];
	private int keyState = 0;
	private static Random random;
	private static int recordIds[];
	private static byte byteState[];
	private static short shortState[];
	private static int flags[];

	private void loadResources() {
		flags[1] &= 0xfffffff7;
		loadMessages();
		animStep++;
		loadImage(0, difficulty - 1);
		animStep++;
		flags[1] |= 8;
		byte bytes[] = loadRecord(recordIds[1], 13);
		animStep++;
		// Χωρίς αποθηκευμένη εγγραφή γίνεται αρχικοποίηση των δεδομένων.
		if (bytes == null) {
			loadImage(6, 0);
			initState();
			animStep++;
			byteState[49] = 0;
			byteState[50] = 1;
			byteState[5] = 0;
			flags[1] |= 8;
			byteState[9 + byteState[8]] = 21;
		} else {
			preloadSoftkey();
			unpackData(bytes, 0, 0, 4360, 13);
			unpackData(loadRecord(recordIds[4], 6), 0, 0, 4372, 6);
			unpackData(loadRecord(recordIds[2], 12), 3, 0, 18, 12);
			animStep++;
			// The record read here must be non-null and at least 22 bytes long, since bytes1[21]
			// is read with no check.
			byte bytes1[] = loadRecord(recordIds[0], 247);
			byteState[26]  = bytes1[21];
			if (byteState[4371] != 0) {
				byteState[4379] = byteState[4371];
				byte bytes2[] = loadRecord(recordIds[3], 108);
				unpackData(bytes2, 3, 32, 21, 76);
				byteState[5] = 0;
				unpackData(bytes2, 0, 1, 4383, 31);
				byteState[5] = 0;
				byteState[5] = 0;
				queueAction(5, 5);
				animStep++;
				animStep++;
				animStep++;
				animStep++;
				animStep++;
				animStep++;
				loadImage(2, byteState[4375] - 1);
				animStep++;
				loadImage(4, byteState[4372] - 1);
				animStep++;
				loadImage(5, byteState[4373] - 1);
				animStep++;
				byteState[8] = -1;
				unpackData(readResource("sin.dat"), 1, 0, 8, 516);
				loadExhibitionScreen();
				flags[21] = 1;
				
				if ((byteState[4386] == 0)) {
					flags[21] |= 8;
				}
				else {
					flags[21] |= 16;
				}
				animStep++;
				resetRound();
				animStep++;
				buildCourtImage();
				animStep++;
				// byteState from index 9 works as a stack whose top index is byteState[8]. A write
				// after ++ pushes, and a plain write replaces the top. After byteState[8] = -1
				// above, these two pushes fill indices 9 and 10.
				byteState[9 + ++byteState[8]] = 15;
				byteState[9 + ++byteState[8]] = 14;
				flags[1] |= 8;
			} else {
				byteState[9 + byteState[8]] = 12;
			}
			byte bytes3[] = loadRecord(recordIds[0], 0xf7);
			byteState[26] = bytes3[21];
		}
	}

	private void updatePlay() {
		// Bit 8 of flags[1] marks the first frame in this state. It is cleared here so the setup
		// runs only once.
		if((flags[1] & 8) != 0) {
			flags[1] &= 0xfffffff7;
			flags[2] |= 0x80000;
			flags[17] = 0;
			byteState[5] = 5;
			stopMusic();
			queueAction(30, 31);
			flags[1] |= 0x400;
			flags[110] = 0;
		}
		byteState[4358] = 0;
		byteState[4359] = 0;
		do {
			flags[2] &= 0xffff87ff;
			updateBall(true);
			updatePlayerZero();
			updatePlayerCoords(0);
			updatePlayerOne();
			updatePlayerCoords(1);
			updateTrail();
			clampCamera();
			flags[17]++;
			// Bits outside 0xf3de are dropped after the first sub-step, so later sub-steps of the
			// same frame do not see them again.
			flags[7] &= 0xf3de;
		} while ((++byteState[4358] < byteState[4362])
				&& (byteState[4359] == 0));
		if ((flags[4] & 0x200000) != 0) {
			flags[1] |= 8;
			byteState[9 + byteState[8]] = 18;
			flags[2] |= 0x80000;
		}
		if ((((flags[4] & 0x400000) != 0))
				&& ((flags[1] & 0x400) != 0)) {
			flags[1] |= 8;
			byteState[9 + byteState[8]] = 19;
			flags[2] |= 0x80000;
		}
	}

	private void updateRound() {
		if ((flags[1] & 8) != 0) {
			updateRally();
			flags[1] &= 0xfffffff7;
			flags[1] |= 0x800;
			flags[1] &= 0xffffefff;
			byteState[5] = 6;
			flags[53] &= 0xfdfffffe;
			flags[87] &= 0xfdfffffe;
			byteState[4419] = 4;
			byteState[4431] = 4;
			flags[17] = 0;
			queueAction(30, 5);
			if ((flags[21] & 0x1000) == 0) {
				flags[1] |= 0x400;
			}
			if ((byteState[4363] & 2) != 0) {
				sleepMillis(1L);
			}
		}
		byteState[4358] = 0;
		byteState[4359] = 0;
		do {
			updateBall(false);
			updatePlayerMotion(0);
			updateAnimation(0);
			updatePlayerCoords(0);
			updatePlayerMotion(1);
			updateAnimation(1);
			updatePlayerCoords(1);
			updateTrail();
			flags[17]++;
			flags[7] &= 0xf3de;
		} while ((++byteState[4358] < byteState[4362])
				&& (byteState[4359] == 0));
		// Input that ends the round is honored only after 40 ticks, and past 100 ticks the round
		// ends without it. flags[17] advances once per sub-step and once more per frame.
		if (flags[17] > 40) {
			flags[2] |= 0x8000;
			if ((((flags[4] & 0x10020))!= 0)
					|| (flags[17] > 100)) {
				flags[1] |= 8;
				flags[1] &= 0xfffff7ff;
				if ((flags[21] & 0x1000) != 0) {
					byteState[8]--;
				} else {
					resetRally();
					byteState[8]++;
				}
			}
		}
		if ((flags[4] & 0x200000) != 0) {
			flags[1] |= 8;
			byteState[9 + byteState[8]] = 18;
		}
		flags[17]++;
	}
	
	private void updateMenu() {
		if ((flags[1] & 8) != 0) {
			flags[1] &= 0xfffffff7;
			byteState[5] = 8;
			shortState[624] = 0;
			queueAction(6, 5);
			if (byteState[4390] == 1) {
				updateScore();
			} else {
				saveScores();
			}
			shortState[625] = 1;
			playSound(6);
		}
		if (byteState[4390] > 0) {
			if ((flags[4] & 0x100e) != 0) {
				shortState[624] -= 2;
				if (shortState[624] < 0) {
					shortState[624] = 0;
				}
			}
			if ((flags[4] & 0x8380) != 0) {
				shortState[624] += 2;
				if (shortState[624] > 0) {
					shortState[624] = 0;
				}
			}
			if (((flags[4] & 0x200000) != 0)
					|| ((flags[4] & 0x10020) != 0)) {
				byteState[5] = 15;
				stopMusic();
				prepareScene(6);
				if (byteState[4385] == 3) {
					flags[20]++;
					// flags[20] is capped at 9999.
					if (flags[20] > 9999)
						flags[20] = 9999;
					sendPacket();
					byteState[4385] = 1;
					byteState[49] = 1;
					byteState[5] = 0;
					flags[1] |= 8;
					byteState[9 + byteState[8]] = 13;
					startThread();
				} else {
					// byteState[4385] counts 1, 2, 3 and goes back to 1 after the third.
					byteState[4385]++;
					byteState[8] = 0;
					byteState[9 + byteState[8]] = 13;
					startThread();
				}
			}
		} else {
			if ((flags[4] & 0x100e) != 0) {
				if (--shortState[625] < 0) {
					shortState[625] = 2;
				}
				if (shortState[625] < 1) {
					shortState[625] = 2;
				}
			}
			if (((flags[4] & 0x8380) != 0)
					&& (++shortState[625] == 3)) {
				shortState[625] = 1;
			}
			if ((((flags[4] & 0x200000) != 0))
					|| ((flags[4] & 0x10020) != 0)) {
				byteState[5] = 15;
				prepareScene(6);
				switch (shortState[625]) {
				case 0:
					byteState[9 + ++byteState[8]] = 4;
					break;
				case 1:
					animStep = 0;
					byteState[5] = 0;
					flags[1] |= 8;
					byteState[9 + byteState[8]] = 12;
					break;
				case 2:
					flags[20] = 1;
					flags[22] = 0;
					byteState[4385] = 1;
					byteState[49] = 1;
					byteState[5] = 0;
					flags[1] |= 8;
					byteState[9 + byteState[8]] = 13;
					startThread();
				}
			}
		}
	}

	private void updateSelect() {
		if ((flags[1] & 8) != 0) {
			queueAction(5, 5);
			animStep++;
			// serviceRepaints blocks until the queued paint is done, so each step of the progress
			// bar shows between the blocking image loads.
			repaint();
			serviceRepaints();
			loadImage(1, difficulty - 1);
			animStep++;
			animStep++;
			repaint();
			serviceRepaints();
			loadImage(6, 0);
			animStep++;
			animStep++;
			repaint();
			serviceRepaints();
			animStep++;
			animStep++;
			repaint();
			serviceRepaints();
			animStep++;
			animStep++;
			repaint();
			serviceRepaints();
			playSound(5);
			animStep++;
			animStep++;
			repaint();
			serviceRepaints();
			byteState[5] = 4;
			flags[1] &= 0xfffffff7;
			byteState[4348] = 0;
			flags[2] |= 0x80007;
			byteState[49] = flag;
			byteState[50] = 3;
			queueAction(8, 5);
		}
		if ((flags[4] & 0x100e) != 0) {
			if ((byteState[49] != 0)) {
				byteState[49]--;
			}
		}
  		if (((flags[4] & 0x8380) != 0) && (byteState[49] != (byteState[50] - 1))) {
 			byteState[49]++;
 		}
 		if ((flags[4] & 0x200000) != 0) {
  			byteState[4371] = 0;
 			saveRecord(recordIds[0], byteState, 5, 247);
 			saveRecord(recordIds[1], byteState, 4360, 13);
			byteState[9 + byteState[8]] = 1;
 		}
  		if ((flags[4] & 0x10020) != 0) {
 			animStep = 0;
 			byteState[5] = 15;
 			flags[2] |= 1;
 			stopMusic();
			flag = byteState[49];
  			switch (byteState[49]) {
  				case 0:
				prepareScene(5);
				animStep++;
				byteState[4379] = (byteState[4371] = 1);
				byteState[49] = 1;
				byteState[50] = 5;
				byteState[5] = 0;
				flags[1] |= 8;
				byteState[9 + byteState[8]] = 4;
 				break;

  				case 1:
				queueAction(5, 5);
				prepareScene(5);
				byteState[4379] = (byteState[4371] = 2);
				byteState[4378] = byteState[4365];
				byteState[4372] = byteState[4365];
				flags[20] = 1;
				byteState[4385] = 1;
				flags[22] = 0;
				byteState[49] = 1;
				byteState[5] = 0;
				flags[1] |= 8;
				byteState[9 + byteState[8]] = 13;
				repaint();
				serviceRepaints();
				startThread();
 				break;

  				case 2:
				byteState[49] = 0;
				byteState[50] = 1;
				byteState[5] = 0;
				flags[1] |= 8;
				byteState[9 + byteState[8]] = 21;
				break;

  				case 3:
				byteState[5] = 0;
				flags[1] |= 8;
				byteState[9 + byteState[8]] = 22;
				break;	
  				
 			}
 		}
	}
	private static int clearBit(int i, int bit) {
		return i &= ~(1 << bit);
	}

	private int setBit(int i, int bit) {
		i = clearBit(i, bit);
		return i | 1 << bit;
	}

	private static void moveRacket(final int playerIndex) {
		int flagIndex;
		int byteIndex;
		if (playerIndex == 0) {
			flagIndex = 43;
			byteIndex = 4415;
		} else {
			flagIndex = 77;
			byteIndex = 4427;
		}
		flags[flagIndex + 0] += flags[flagIndex + 7];
		flags[flagIndex + 1] += flags[flagIndex + 8];
		int x = flags[flagIndex + 0];
		int y = flags[flagIndex + 1];
		// As an int, 0xffff0000 is -65536. So y is held at or below -65536 and at or above
		// -983040, and player 1 alone is further held above -868352.
		int maxY = 0xffff0000;
		// Για την αντίθετη πλευρά οι συντεταγμένες αντιστρέφονται πριν τον περιορισμό.
		if (byteState[byteIndex + 2] == 1) {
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
		if (byteState[byteIndex + 2] == 1) {
			x = -x;
			y = -y;
		}
		flags[flagIndex + 0] = x;
		flags[flagIndex + 1] = y;
	}
	private static void checkRacketHit(final int playerSide) {
		int baseFlag;
		int baseByte;
		if (playerSide == 0) {
			baseFlag = 43;
			baseByte = 4415;
		} else {
			baseFlag = 77;
			baseByte = 4427;
		}
		if ((flags[baseFlag + 10] & 0xe) != 0) {
			byteState[baseByte + 4] = 3;
			return;
		}
		int x = flags[baseFlag + 0];
		int y = flags[baseFlag + 1];
		int racketX1 = flags[114];
		int racketY1 = flags[115];
		int racketY2 = flags[118];
		int racketX2 = flags[127];
		int racketY3 = flags[128];
		if (byteState[baseByte + 2] == 1) {
			x = -x;
			y = -y;
			racketX1 = -racketX1;
			racketY1 = -racketY1;
			racketY2 = -racketY2;
			racketX2 = -racketX2;
			racketY3 = -racketY3;
		}
		// Side-1 values were negated above, so both players are compared in the same orientation
		// and one set of signs works for either player.
		if ((racketY2 <= racketY1) || (racketY3 > 0) || (racketY3 == 0)) {
			return;
		}
		// Each pass steps the racket line by (racketX2, racketY3) until its y is no longer above
		// y. The check above requires racketY3 < 0, since otherwise this loop would never end.
		while (racketY1 > y) {
			racketY1 += racketY3;
			racketX1 += racketX2;
		}
		if (racketX1 >= x) {
			byteState[baseByte + 4] = 12;
			flags[baseFlag + 10] |= 0x400000;
		} else {
			byteState[baseByte + 4] = 17;
			flags[baseFlag + 10] |= 0x800000;
		}
		flags[baseFlag + 6] = 0;
		flags[baseFlag + 7] = 0;
		flags[baseFlag + 8] = 0;
	}
	
	/* Αυτή η μέθοδος  είναι αρμόδια για τη διαχείριση των ενεργειών του χρήστη */
	public final void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			keyPressed(21);
		} else if (command == backCommand2) {
			keyPressed(22);
		}
	}

	public final void pause() {
		// State is saved before paused is set.
		saveGame();
		saveScores();
		paused = true;
		flags[1] |= 2;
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
	
	//------------------------Σχέδιο εικόνας-----------------------------//
	
	private static void drawImageClip(Image img, int x, int y, int clipX, int clipY, int clipW, int clipH) { 
		// The clip is set to the destination rectangle and the image is shifted so its point
		// (clipX, clipY) lands at (x, y). Anchor 0x14 is TOP|LEFT. The clip is then restored to
		// the full shortState[0] by shortState[1] area.
		graphics.setClip(x, y, clipW, clipH);
		graphics.drawImage(img, x - clipX, y - clipY, 0x14);
		graphics.setClip(0, 0, shortState[0], shortState[1]);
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
		if (byteState[5] != 0) {
			animStep++;
		}
		if (animStep >= 20) {
			animStep = 20;
		}
		// animStep is capped at 20, so the bar spans 0..136 pixels. For example, step 10 fills 68.
		int barWidth = (136 * animStep) / 20;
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
	private static void drawOutlinedString(int textColor, String text, int x,
			int y, int anchor) {
		// Four copies shifted one pixel each way in 0x404040 form an outline. The text in
		// textColor is drawn last so it sits on top.
		graphics.setColor(4210752);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);
	}
	private static void chooseShot() {
		int angle;
		if (byteState[4430] == 2) {
			// nextInt() % 409600 lies in -409599..409599. Negating the negatives leaves 0..409599
			// to compare against the thresholds in flags.
			angle = random.nextInt() % 409600;
			if (angle < 0) {
				angle = -angle;
			}
			if (angle <= flags[103]) {
				if (byteState[4429] == 0) {
					if (byteState[4387] == 1) {
						byteState[4438] = 3;
					} else {
						byteState[4438] = 1;
					}
				} else if (byteState[4387] == 1) {
					byteState[4438] = 7;
				} else {
					byteState[4438] = 9;
				}
			} else if ((flags[103] < angle)
					&& (angle <= (flags[103] + flags[104]))) {
				if (byteState[4429] == 0) {
					if (byteState[4387] == 1) {
						byteState[4438] = 3;
					} else {
						byteState[4438] = 1;
					}
				} else if (byteState[4387] == 1) {
					byteState[4438] = 9;
				} else {
					byteState[4438] = 7;
				}
			} else if (byteState[4429] == 0) {
				byteState[4438] = 2;
			} else {
				byteState[4438] = 8;
			}
		} else {
			int otherX = flags[77]; 
			int playerX = flags[43]; 
			int playerY = flags[44];
			angle = random.nextInt() % 409600;
			if (angle < 0) {
				angle = -angle;
			}
			if (byteState[4429] == 1) {
				otherX = -otherX;
				playerX = -playerX;
				playerY = -playerY;
			}
			byteState[4438] = 0;
			if (((playerX < 0) && (otherX < playerX))
					|| ((playerX > 0) && (otherX < playerX))) {
				if ((flags[87] & 0x80) != 0) {
					byteState[4438] = 1;
				} else if ((flags[87] & 0x100) != 0) {
					byteState[4438] = 7;
				} else {
					if (playerY <= 401408) {
						if (angle <= flags[92]) {
							byteState[4438] = 1;
						}
					} else if ((playerY >= 524288)
							&& (angle <= flags[91])) {
						byteState[4438] = 7;
					}
					if (byteState[4438] == 0) {
						byteState[4438] = 4;
					}
				}
			} else if ((flags[87] & 0x80) != 0) {
				byteState[4438] = 3;
			} else if ((flags[87] & 0x100) != 0) {
				byteState[4438] = 9;
			} else {
				if (playerY <= 401408) {
					if (angle <= flags[92]) {
						byteState[4438] = 3;
					}
				} else if ((playerY >= 524288)
						&& (angle <= flags[91])) {
					byteState[4438] = 9;
				}
				if (byteState[4438] == 0) {
					byteState[4438] = 6;
				}
			}
			if (byteState[4429] == 1) {
				// The choice was worked out with side-1 coordinates mirrored, so it is mirrored
				// back as 10 minus the value: 1 becomes 9, 3 becomes 7, 4 becomes 6.
				byteState[4438] = (byte) (10 - byteState[4438]);
			}
		}
	}
	
	// Πολλαπλασιασμός σε μορφή σταθερής υποδιαστολής με 12 κλασματικά bit.
	private static int fixedMul(int a, int b) {
		// Widening to long keeps the product from overflowing before the shift. For example, 8192
		// (2.0) times 6144 (1.5) is 50331648, and shifting right by 12 gives 12288 (3.0).
		return (int) ((((long) a * (long) b) >> 12));
	}
	/**
	 * Μετατροπής τιμών πληκτρολογίου
	 */
	public final int getKeyCode(int keyCode) {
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
	//Λαμβάνει η στιγμιαία τιμή του πληκτρολογίου 
	private int getKeyState() {
		return keyState | flags[5];
	}
	
	private static void computeInputFlags() {
		flags[7] = 0;
		// Combined masks are tested first so a combined press yields a single code. Only one of
		// the action bits 32, 1, 0x400 and 0x800 is added, in that order of priority.
		if ((flags[4] & 0x2092) != 0) {
			if ((flags[4] & 0x100e) != 0) {
				flags[7] = 2;
			} else if ((flags[4] & 0x8380) != 0) {
				flags[7] = 128;
			} else {
				flags[7] = 16;
			}
		} else if ((flags[4] & 0x4248) != 0) {
			if ((flags[4] & 0x100e) != 0) {
				flags[7] = 8;
			} else if ((flags[4] & 0x8380) != 0) {
				flags[7] = 512;
			} else {
				flags[7] = 64;
			}
		} else if ((flags[4] & 0x100e) != 0) {
			flags[7] = 4;
		} else if ((flags[4] & 0x8380) != 0) {
			flags[7] = 256;
		}
		if ((flags[4] & 0x10020) != 0) {
			flags[7] |= 32;
		} else if ((flags[4] & 1) != 0) {
			flags[7] |= 1;
		} else if ((flags[4] & 0x400) != 0) {
			flags[7] |= 0x400;
		} else if ((flags[4] & 0x800) != 0) {
			flags[7] |= 0x800;
		}
	}
	/**
	 * Διαβάζει μια εγγραφή από αρχείο πόρων που ξεκινά με πίνακα θέσεων και μεγεθών.
	 */
	private byte[] loadResource(String filename, int index, int sizeofint) {
		int offset = 0;
		int val1 = 0;
		int val0 = 0;
		int i = 0;
		byte buffer[] = null;
		DataInputStream in = null;
		try {
			in = new DataInputStream(filename.getClass().getResourceAsStream(
					"/res/" + filename));
			int n = in.readShort();
			offset += 2;
			// The table is a short count followed by one (offset, size) pair per entry, each value
			// sizeofint bytes wide. offset counts header bytes read so the gap up to the wanted
			// entry can be skipped. For example, count 3, index 1 and sizeofint 2 give 2 + 4 + 4 =
			// 10 bytes read. sizeofint must be 2 or 4, or no pair is read.
			for (int j = 0; ; j++)
				if (j >= n || index == j) {
					if (sizeofint == 2) {
						val0 = in.readShort();
						val1 = in.readShort();
					} else if (sizeofint == 4) {
						val0 = in.readInt();
						val1 = in.readInt();
					}
					offset += 2 * sizeofint;
					buffer = new byte[val0 - offset + 1];
					in.read(buffer, 0, val0 - offset);
					sleepMillis(2L);
					buffer = new byte[val1];
					in.read(buffer);
					break;
				} else {
					if (sizeofint == 2) {
						in.readShort();
						in.readShort();
					} else if (sizeofint == 4) {
						in.readInt();
						in.readInt();
					}
					offset += 2 * sizeofint;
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
	 * Η μέθοδος αυτή εξάγει σε μορφή πίνακα περιεχόμενο ενός συγκεκριμένου segment από το κωδικοποιημενο αρχείο.
	 */
	private byte[] extractEntry(byte[] src, int index, int sizeofint) {
		int offset = 0;
		int dummy1 = 0;
		int start = 0;
		int val1 = 0;
		byte dst[] = null;
		int n = readInt(2, src, 0);
		offset += 2;
		// If index is not below n, no pair is read, val1 stays 0 and an empty array is returned.
		// start is an absolute offset into src.
		for (int i = 0; i < n; i++)
			if (index == i) {
				start = readInt(sizeofint, src, offset);
				val1 = readInt(sizeofint, src, offset + sizeofint);
				break;
			} else {
				offset += 2 * sizeofint;
			}

		dst = new byte[val1];
		System.arraycopy(src, start, dst, 0, val1);
		System.gc();
		return dst;
	}
	
	// Επιστρέφει 2 για την τιμή 2, αλλιώς 1.
	private static byte codeSize(int x) {
		if (x == 2) {
			return 2;
		} else {
			return 1;
		}
	}
	
	//Η μέθοδος αυτή ενημερώνει το σκορ.
	private static void updateScore() {
		int remainingScore = 0;
		int scoreDifference = 0;
		for (int i = 0; i < byteState[4383]; i++) {
			if (byteState[4397 + i] <= byteState[4409 + i]) {
				continue;
			}
			remainingScore += byteState[4397 + i];
			scoreDifference += byteState[4409 + i];
		}
		flags[22] += remainingScore - scoreDifference
				+ ((2 - (byteState[4383] - 2)) * 5);
	}
	/*Η μέθοδος λαμβάνει δυο όρισμές που είναι χ και υ και εξετάζει κατα πόσο οι
	 * συντεταγμένες της μπάλας, εμπίπτουν στα όρια του τερέν
	 */
	private static boolean isInBounds(int x, int y) {
		int boundaryTop = 0;
		int boundaryBottom = 0;
		int boundaryMargin = 0;
		int kNetPosition;
		int kLeftBoundary;
		int kRightBoundary;
		if ((flags[21] & 1) != 0) {
			kNetPosition = 323584;
			if (byteState[4387] == 0) {
				kLeftBoundary = -225280;
				kRightBoundary = 0;
			} else {
				kLeftBoundary = 0;
				kRightBoundary = 225280;
			}
		} else {
			kLeftBoundary = -225280;
			kRightBoundary = 225280;
			kNetPosition = 610304;
		}

		// The comparisons are strict, so a point exactly on a boundary counts as out. With bit 1
		// of flags[21] set, only one half of the width (picked by byteState[4387]) and a length of
		// 323584 are used.
		if ((kLeftBoundary < x) && (x < kRightBoundary) && (0 < y)
				&& (y < kNetPosition)) {
			return true;
		}
		return false;
	}
	private void initState() {
		byteState[4364] = 1;
		byteState[4365] = 1;
		byteState[4366] = 1;
		byteState[4367] = 3;
		saveRecord(recordIds[1], byteState, 4360, 13);
		byteState[4372] = byteState[4365];
		byteState[4373] = 1;
		byteState[4374] = 3;
		byteState[4376] = 3;
		byteState[4377] = 3;
		byteState[4375] = 3;
		saveRecord(recordIds[4], byteState, 4372, 6);
		sendPacket();
		byte data[] = new byte[12];
		flags[20] = 1;
		data[8] = (byte) ((flags[20] & 0xff000000) >> 24);
		data[9] = (byte) ((flags[20] & 0xff0000) >> 16);
		data[10] = (byte) ((flags[20] & 0xff00) >> 8);
		data[11] = (byte) (flags[20] & 0xff);
		saveRecord(recordIds[2], data, 0, 12);
		System.gc();
	}
}
