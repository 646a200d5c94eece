import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TennisCanvas extends Canvas implements Runnable, CommandListener {

    private static final int[] courtSpeeds;
    private static final byte[] animTable2;
    private static final short[] shortTable;
    private static byte mode;
    private static final int[] ballPathsX;
    private static final int[] angleTable;
    private static final int[] angleTable2;
    private static final int[] indexTable;

    private static int gameMode;
    private static int pageIndex;
    private static int difficulty;
    private Command backCommand;
    private static int animStep;
    private Command backCommand2;
    private static int[] colorTable;
    private static byte flag;
    private static final int[] angleTable3;

    private boolean paused;
    private static boolean soundEnabled;
    private static Font font;

    private static Graphics graphics;
    private static String[][] helpLines2;
    private int keyState = 0;
    private static int ballState;
    private static Random random;
    private static int[] recordIds;
    private static String[] labels;
    private static byte[] byteState;
    private static short[] shortState;
    private static int[] flags;
    private static long[] timestamps;

    private void loadExhibitionScreen() {
        byte[] records1;
        byte[] records2;
        byte[] exhibition;
        if (byteState[4379] == 1) {
            byteState[4415] = byteState[4365];
            byteState[4416] = byteState[4366];
            byteState[4417] = byteState[4367];
            byteState[4427] = byteState[4373];
            byteState[4428] = codeSize(byteState[4373]);
            byteState[4380] = byteState[4367];
            byteState[4440] = (byte) (9 - byteState[4374]);
            byteState[4381] = byteState[4376];
            byteState[4382] = byteState[4377];
            ++animStep;
            records1 = readResourceEntry("diffexhibition.dat", byteState[4415] - 1, 2);
            records1 = extractEntry(records1, 4, 2);
            ++animStep;
            readArray(records1, 1, 0, 546, 32);
            ++animStep;
            records1 = readResourceEntry("diffexhibition.dat", byteState[4427] - 1, 2);
            records1 = extractEntry(records1, byteState[4374] - 1, 2);
            readArray(records1, 1, 0, 575, 32);
            exhibition = readResource("exhibition.dat");
            ++animStep;
            records1 = extractEntry(exhibition, byteState[4415] - 1, 2);
            readArray(records1, 3, 0, 54, 80);
            ++animStep;
            records1 = extractEntry(exhibition, byteState[4427] - 1, 2);
            readArray(records1, 3, 0, 88, 80);
            ++animStep;
            records1 = readResourceEntry("court.dat", byteState[4380] - 1, 2);
            readArray(records1, 3, 0, 23, 16);
            ++animStep;
            // The pre-increment takes the next stack slot, leaving the current state beneath it.
            byteState[9 + ++byteState[8]] = 16;
        } else if (byteState[4379] == 2) {
            ++animStep;
            try {
                records2 = loadRecord(recordIds[5], 18);
                byteState[4415] = records2[0];
                byteState[4416] = records2[1];
                // Each entry is a byte pair at 2 + 2k, with k = byteState[4385] - 1. Byte 12 is a
                // separate field, so byteState[4385] must be 1..5.
                byteState[4427] = records2[2 + (byteState[4385] - 1) * 2];
                ++animStep;
                byteState[4428] = records2[3 + (byteState[4385] - 1) * 2];
                byteState[4380] = records2[12];
                byteState[4440] = records2[13 + (byteState[4385] - 1)];
                ++animStep;
                records1 = readResourceEntry("diffexhibition.dat", byteState[4415] - 1, 2);
                records1 = extractEntry(records1, 4, 2);
                readArray(records1, 1, 0, 546, 32);
                ++animStep;
                records1 = readResourceEntry("diffexhibition.dat", byteState[4427] - 1, 2);
                records1 = extractEntry(records1, byteState[4374] - 1, 2);
                readArray(records1, 1, 0, 575, 32);
                exhibition = readResource("exhibition.dat");
                ++animStep;
                records1 = extractEntry(exhibition, byteState[4415] - 1, 2);
                readArray(records1, 3, 0, 54, 80);
                ++animStep;
                records1 = extractEntry(exhibition, byteState[4427] - 1, 2);
                readArray(records1, 3, 0, 88, 80);
                ++animStep;
                records1 = readResourceEntry("court.dat", byteState[4380] - 1, 2);
                readArray(records1, 3, 0, 23, 16);
                ++animStep;
                releaseImage(5);
                loadImage(5, byteState[4427] - 1);
                ++animStep;
                byteState[4381] = 2;
                byteState[4382] = 1;
                // The push is the last step in the try, so a failure leaves the state stack
                // unchanged.
                byteState[9 + ++byteState[8]] = 17;
            } catch (Exception e) {
                // On failure, only the exception message is kept, in labels[0].
                labels[0] = e.getMessage();
            }
        }
    }

    // Inverse lookup in the sine table, giving a 12-bit angle
    private static int computeAngle(int value, int sign) {
        int clamped;
        // The floor of -4096 gives the walk a bottom value to stop at.
        if ((clamped = value >> 0) < -4096) {
            clamped = -4096;
        }
        int i = 72;
        // The scan starts at slot 72 (angle 1024, a quarter turn) and walks while entries exceed
        // the target, so it depends on the table falling from there on.
        while (shortState[i] > clamped) {
            ++i;
        }
        // After the scan, shortState[i] is above the target and shortState[i + 1] is at or below
        // it, so the fraction lands in 0..16 sixteenths of a step. (i - 8) << 4 turns the slot
        // back into a 12-bit angle, e.g. slot 72 gives 1024.
        final int angle = ((clamped - shortState[--i] << 4) / (shortState[i + 1] - shortState[i])) + (i - 8 << 4);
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
        return (int) ((((long) i) << 12) / (((long) j)));
    }

    private static int sine(final int angle) {
        // The table starts at slot 8 with one entry per 16 angle units, and the low 4 bits
        // interpolate to the next entry. Angle 1032 reads slots 72 and 73 and takes half the step.
        // sine does not wrap its argument, so it must stay within 0..4095.
        final short low = shortState[8 + (angle >> 4) + 0];
        return low + ((angle & 0xF) * (shortState[8 + (angle >> 4) + 1] - low) >> 4) << 0;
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
        // The previous position is kept in flags[117..119] because checkNetHit reads flags[118] as
        // the prior Y.
        flags[117] = flags[114];
        flags[118] = flags[115];
        flags[119] = flags[116];
        // Velocity takes on acceleration before position takes on velocity, so the new speed
        // already applies in this step.
        flags[127] += flags[124];
        flags[128] += flags[125];
        flags[114] += flags[127];
        flags[115] += flags[128];
        flags[129] += flags[126];
        flags[116] += flags[129];
        bounceOffCourt(live);
        stepBall(live);
        predictBounce(live);
        // 868352 is 212 << 12 and -983040 is -240 << 12, the Y limits in 20.12 units.
        if (flags[115] >= 868352) {
            flags[115] = 868352;
            flags[127] = fixedMul(flags[127], 2048);
            flags[125] = 0;
            flags[128] = -fixedMul(flags[128], 2048);
            flags[125] = -fixedMul(flags[125], 2048);
            byteState[4443] = -2;
            byteState[4414] = 2;
            byteState[4359] = 1;
        }
        if (flags[115] <= -983040) {
            flags[115] = -983040;
            flags[127] = fixedMul(flags[124], 2048);
            flags[124] = 0;
            flags[128] = -fixedMul(flags[128], 2048);
            flags[125] = -fixedMul(flags[125], 2048);
            byteState[4443] = -2;
            byteState[4414] = 2;
            byteState[4359] = 1;
        }
        int side = 1;
        if (flags[114] < 0) {
            side = -1;
        }
        // The X limit is checked on the absolute value, 458752 = 112 << 12. The ball is pinned at
        // ±112 with the sign of its side, and all X and Y motion stops.
        if (side * flags[114] >= 458752) {
            flags[114] = side * 112 << 12;
            flags[124] = 0;
            flags[127] = 0;
            flags[125] = 0;
            flags[128] = 0;
            byteState[4443] = -2;
            byteState[4414] = 2;
            byteState[4359] = 1;
        }
        // In state 14, the top state is popped once byteState[4414] is 2 or more or negative.
        if (live && (byteState[4414] >= 2 || byteState[4414] < 0) && byteState[9 + byteState[8]] == 14) {
            flags[1] |= 4096;
            flags[1] |= 0x8;
            --byteState[8];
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
        int angle = flags[base + 4];
        int heading = 0;
        // fixedDivide(8192, 409600) = 81, so each stat point adds a fixed step to the base of
        // 4096.
        int speed = fixedMul(fixedDivide(8192, 409600), (shortState[statBase + 25]) << 12) + 4096;
        final int maxSpeed = fixedMul(fixedDivide(896, 409600), (shortState[statBase + 26]) << 12) + 256 + flags[base + 6];
        final int deceleration = fixedMul(fixedDivide(speed >> 1, 409600), (shortState[statBase + 27]) << 12) + 256;
        final int braking = fixedMul(deceleration, flags[26]);
        // A mirrored player is turned half a turn here so that the heading tests read the same for
        // both ends. It is turned back at the end.
        if (byteState[stateBase + 2] == 1) {
            if ((angle += 2048) >= 4096) {
                angle -= 4096;
            }
        }
        // Only the first set direction bit counts, and the four straight directions come before
        // the diagonals.
        if ((shortState[statBase + 12] & 0x1) != 0x0) {
            heading = 1024;
            // A player moving with a heading other than the new one or its two 512 neighbours
            // slides (bit 0x100) instead of turning.
            if (flags[base + 6] != 0 && angle != 1024 && angle != 512 && angle != 1536) {
                shortState[statBase + 12] |= 0x100;
            } else if (byteState[stateBase + 3] != 5) {
                byteState[stateBase + 4] = 5;
            }
        } else if ((shortState[statBase + 12] & 0x2) != 0x0) {
            heading = 3072;
            if (flags[base + 6] != 0 && angle != 3072 && angle != 2560 && angle != 3584) {
                shortState[statBase + 12] |= 0x100;
            } else if (byteState[stateBase + 3] != 5) {
                byteState[stateBase + 4] = 5;
            }
        } else if ((shortState[statBase + 12] & 0x4) != 0x0) {
            heading = 2048;
            if (flags[base + 6] != 0 && angle != 2048 && angle != 1536 && angle != 2560) {
                shortState[statBase + 12] |= 0x100;
            } else if (byteState[stateBase + 3] != 7) {
                byteState[stateBase + 4] = 7;
            }
        } else if ((shortState[statBase + 12] & 0x8) != 0x0) {
            heading = 0;
            if (flags[base + 6] != 0 && angle != 0 && angle != 512 && angle != 3584) {
                shortState[statBase + 12] |= 0x100;
            } else if (byteState[stateBase + 3] != 9) {
                byteState[stateBase + 4] = 9;
            }
        } else if ((shortState[statBase + 12] & 0x10) != 0x0) {
            heading = 1536;
            if (flags[base + 6] != 0 && angle != 1536 && angle != 1024 && angle != 2048) {
                shortState[statBase + 12] |= 0x100;
            } else if (byteState[stateBase + 3] != 7) {
                byteState[stateBase + 4] = 7;
            }
        } else if ((shortState[statBase + 12] & 0x20) != 0x0) {
            heading = 512;
            if (flags[base + 6] != 0 && angle != 512 && angle != 0 && angle != 1024) {
                shortState[statBase + 12] |= 0x100;
            } else if (byteState[stateBase + 3] != 9) {
                byteState[stateBase + 4] = 9;
            }
        } else if ((shortState[statBase + 12] & 0x40) != 0x0) {
            heading = 2560;
            if (flags[base + 6] != 0 && angle != 2560 && angle != 2048 && angle != 3072) {
                shortState[statBase + 12] |= 0x100;
            } else if (byteState[stateBase + 3] != 7) {
                byteState[stateBase + 4] = 7;
            }
        } else if ((shortState[statBase + 12] & 0x80) != 0x0) {
            heading = 3584;
            if (flags[base + 6] != 0 && angle != 3584 && angle != 3072 && angle != 4096) {
                shortState[statBase + 12] |= 0x100;
            } else if (byteState[stateBase + 3] != 9) {
                byteState[stateBase + 4] = 9;
            }
        } else if (flags[base + 6] != 0 && (shortState[statBase + 12] & 0x100) == 0x0) {
            shortState[statBase + 12] |= 0x100;
        } else {
            speed = 0;
        }
        if ((shortState[statBase + 12] & 0x100) != 0x0) {
            if (angle == 1024 || angle == 3072) {
                if (byteState[stateBase + 3] != 6) {
                    byteState[stateBase + 4] = 6;
                }
            } else if (angle == 0 || angle == 512 || angle == 3584) {
                if (byteState[stateBase + 3] != 10) {
                    byteState[stateBase + 4] = 10;
                }
            } else if (byteState[stateBase + 3] != 8) {
                byteState[stateBase + 4] = 8;
            }
            // While sliding, the player keeps the old heading and loses braking each frame. Speed
            // stops at 0 rather than going negative.
            speed = flags[base + 6] - braking;
            heading = angle;
            if (speed < 0) {
                if (byteState[stateBase + 3] != 4) {
                    byteState[stateBase + 4] = 4;
                }
                speed = 0;
            }
        }
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        flags[base + 6] = speed;
        flags[base + 4] = heading;
        if (byteState[stateBase + 2] == 1) {
            flags[base + 4] += 2048;
            if (flags[base + 4] > 4096) {
                flags[base + 4] -= 4096;
            }
        }
        flags[base + 7] = fixedMul(flags[base + 6], cosine(flags[base + 4]));
        flags[base + 8] = fixedMul(flags[base + 6], sine(flags[base + 4]));
    }

    private void resetRally() {
        if ((flags[21] & 0x200) != 0x0) {
            if (byteState[4387] == 0) {
                byteState[4387] = 1;
            } else {
                byteState[4387] = 0;
            }
        } else {
            if ((flags[21] & 0x400) != 0x0) {
                byteState[4387] = 0;
                flags[21] &= 0xFFFFFEFF;
                if (byteState[4386] == 0) {
                    byteState[4386] = 1;
                } else {
                    byteState[4386] = 0;
                }
            } else if ((flags[21] & 0x800) != 0x0) {
                byteState[4387] = 0;
                flags[21] &= 0xFFFFFEFF;
                if (byteState[4386] == 0) {
                    byteState[4386] = 1;
                } else {
                    byteState[4386] = 0;
                }
            }
            // On an odd byteState[4383], the toggle flips and the court image is rebuilt.
            if (byteState[4383] % 2 == 1) {
                byteState[4388] ^= 0x1;
                buildCourtImage();
            }
        }
        byteState[4414] = 0;
        flags[17] = 0;
        flags[21] |= 0x1;
        // This clears bits 0x2..0x20 and 0x80. The next mask clears 0x200..0x800, so the flags
        // tested above act only once.
        flags[21] &= 0xFFFFFF41;
        flags[21] &= 0xFFFFF1FF;
        if (byteState[4386] == 0) {
            flags[21] |= 0x8;
        } else {
            flags[21] |= 0x10;
        }
        byteState[5] = 15;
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
        this.resetGraphicsOrigin(shortState[2], shortState[3]);
        // Any Throwable from drawing is dropped so that the borders below still get painted.
        try {
            drawScreen();
        } catch (Throwable t) {
        }
        this.graphics.setColor(0);
        setGraphicsOrigin(0, 0);
        this.graphics.setClip(0, 0, shortState[0], shortState[1]);
        // The game area is 176x220 at offset (shortState[2], shortState[3]). On a 240-wide screen
        // the offset is 32, so the bars cover 0..32 and 208..240.
        if (shortState[2] > 0) {
            this.graphics.fillRect(0, 0, shortState[2], shortState[1]);
            this.graphics.fillRect(176 + shortState[2], 0, shortState[2], shortState[1]);
        }
        if (shortState[3] > 0) {
            this.graphics.fillRect(0, 0, shortState[0], shortState[3]);
            this.graphics.fillRect(0, 220 + shortState[3], shortState[0], shortState[1] - 220);
        }
        if (soundEnabled) {
            resetCommands();
        }
        // This frame's redraw bits move to flags[3], and flags[2] starts empty for the next frame.
        flags[3] = flags[2];
        flags[2] = 0;
    }

    private static void checkNetHit() {
        int playerY = flags[44];
        int ballY = flags[115];
        int previousBallY = flags[118];
        int ballSpeedY = flags[128];
        if (byteState[4417] == 1) {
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
            // The value is recorded only when the ball crosses within 5 steps and flags[75] is
            // still unset.
            if (steps < 5 && flags[75] == 0) {
                flags[75] = flags[74] + steps - 2;
            }
        }
    }

    private static void classifyInput() {
        // The first matching bit wins. 5 means no direction, and bits 0x1 and 0x20 are ignored.
        if ((flags[7] & 0x2) != 0x0) {
            byteState[4426] = 1;
        } else if ((flags[7] & 0x4) != 0x0) {
            byteState[4426] = 2;
        } else if ((flags[7] & 0x8) != 0x0) {
            byteState[4426] = 3;
        } else if ((flags[7] & 0x10) != 0x0) {
            byteState[4426] = 4;
        } else if ((flags[7] & 0x40) != 0x0) {
            byteState[4426] = 6;
        } else if ((flags[7] & 0x80) != 0x0) {
            byteState[4426] = 7;
        } else if ((flags[7] & 0x100) != 0x0) {
            byteState[4426] = 8;
        } else if ((flags[7] & 0x200) != 0x0) {
            byteState[4426] = 9;
        } else {
            byteState[4426] = 5;
        }
    }

    private static void chooseShotType() {
        int playerX = flags[43];
        int opponentX = flags[77];
        int opponentY = flags[78];

        // Folding the sign gives rnd in 0..409599. No int leaves the remainder at
        // Integer.MIN_VALUE, so negating it is exact.
        int rnd = random.nextInt() % 409600;
        if (rnd < 0) {
            rnd = -rnd;
        }
        if (byteState[4417] == 1) {
            playerX = -playerX;
            opponentX = -opponentX;
            opponentY = -opponentY;
        }
        int t = 0;
        // This reduces to playerX < opponentX with opponentX non-zero. An opponent exactly at 0
        // always takes the other branch.
        if ((opponentX < 0 && playerX < opponentX) || (opponentX > 0 && playerX < opponentX)) {
            if ((flags[53] & 0x80) != 0x0) {
                t = 1;
            } else if ((flags[53] & 0x100) != 0x0) {
                t = 7;
            } else {
                // 401408 is 98 << 12 and 524288 is 128 << 12. Between the two, the default shot is
                // chosen.
                if (opponentY <= 401408) {
                    if (rnd <= flags[58]) {
                        t = 1;
                    }
                } else if (opponentY >= 524288 && rnd <= flags[57]) {
                    t = 7;
                }
                if (t == 0) {
                    t = 4;
                }
            }
        } else if ((flags[53] & 0x80) != 0x0) {
            t = 3;
        } else if ((flags[53] & 0x100) != 0x0) {
            t = 9;
        } else {
            if (opponentY <= 401408) {
                if (rnd <= flags[58]) {
                    t = 3;
                }
            } else if (opponentY >= 524288 && rnd <= flags[57]) {
                t = 9;
            }
            if (t == 0) {
                t = 6;
            }
        }
        // 10 - t mirrors the codes, swapping 1 with 9, 3 with 7 and 4 with 6, and leaving 5
        // unchanged.
        if (byteState[4417] == 1) {
            t = 10 - t;
        }
        byteState[4426] = (byte) t;
    }

    private static void sleepMillis(final long millis) {
        try {
            // Interruption is ignored. The 1 ms sleep only yields between frames.
            Thread.sleep(millis);
        } catch (Throwable t) {
        }
    }

    private static int computeSpinOffset(int player) {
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
        if ((flags[base + 10] & 0x1F0) != 0x0) {
            // fixedDivide(120, 100) = 4915 (about 1.2), and fixedDivide(-77, 100) = -3153.
            offset = 963 - fixedMul(fixedDivide(120, 100), shortState[statBase + 22]);
        }
        // When bits from both groups are set, this assignment overrides the one above.
        if ((flags[base + 10] & 0x100E00) != 0x0) {
            offset = 868 - fixedMul(fixedDivide(-77, 100), shortState[statBase + 22]);
        }
        return offset;
    }

    private static int computeDepthOffset(int player) {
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
        if ((flags[base + 10] & 0x1F0) != 0x0) {
            offset = 917504 + fixedMul(fixedDivide(286720, 100), shortState[statBase + 23]);
        }
        if ((flags[base + 10] & 0x100E00) != 0x0) {
            offset = 921600 + fixedMul(fixedDivide(-299008, 100), shortState[statBase + 23]);
        }
        return offset;
    }

    private static int getPowerSpeed(int player, boolean time) {
        final int statBase = (player == 0) ? 533 : 562;
        int speed;
        if (time) {
            speed = 5 * shortState[statBase + 19];
        } else {
            speed = 5 * shortState[statBase + 20];
        }
        return speed;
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
        if ((flags[base + 10] & 0x200000) != 0x0) {
            power = 38113 + fixedMul(fixedDivide(19057, 100), shortState[statBase + 16]);
        } else if ((flags[base + 10] & 0x1F0) != 0x0) {
            final int scale = fixedDivide(10334, 100);
            // Bit 0x400000 swaps which of the two stats is used for the same side value.
            if ((flags[base + 10] & 0x400000) != 0x0) {
                if (byteState[stateBase + 1] == 1) {
                    power = 27779 + fixedMul(scale, shortState[statBase + 14]);
                } else {
                    power = 27779 + fixedMul(scale, shortState[statBase + 15]);
                }
            } else {
                if (byteState[stateBase + 1] == 1) {
                    power = 27779 + fixedMul(scale, shortState[statBase + 15]);
                } else {
                    power = 27779 + fixedMul(scale, shortState[statBase + 14]);
                }
            }
            // In the 4096 = 1.0 scale, 3891 is about 0.95 and 3276 about 0.8. These two cut the
            // power in turn, while only one of 2457 (about 0.6) or 3072 (0.75) applies.
            if ((flags[base + 10] & 0x20) != 0x0) {
                power = fixedMul(power, 3891);
            }
            if ((flags[base + 10] & 0x40) != 0x0) {
                power = fixedMul(power, 3276);
            }
            if ((flags[base + 10] & 0x80) != 0x0) {
                power = fixedMul(power, 2457);
            } else if ((flags[base + 10] & 0x100) != 0x0) {
                power = fixedMul(power, 2457);
            } else if ((flags[base + 10] & 0x1000000) != 0x0) {
                power = fixedMul(power, 3072);
            }
        } else if ((flags[base + 10] & 0x100E00) != 0x0) {
            power = flags[120];
            if ((flags[base + 10] & 0x400) != 0x0) {
                power = fixedMul(power, 3276);
            }
            if ((flags[base + 10] & 0x800) != 0x0) {
                power = fixedMul(power, 2457);
            } else if ((flags[base + 10] & 0x100000) != 0x0) {
                power = fixedMul(power, 2457);
            } else if ((flags[base + 10] & 0x1000000) != 0x0) {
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
            if ((flags[1] & 0x2) != 0x0) {
                // The bit is cleared before acting on it, so this block runs once per request.
                flags[1] &= 0xFFFFFFFD;
                flags[2] = 524295;
                if (byteState[9 + byteState[8]] == 14 || byteState[9 + byteState[8]] == 15) {
                    flags[1] |= 8;
                    byteState[9 + byteState[8]] = 18;
                }
            }
            final long currentTimeMillis = System.currentTimeMillis();
            ++flags[0];
            timestamps[0] = currentTimeMillis;
            flags[1] &= 0xFFFFFFEF;
            ballState = getKeyState();
            // keys pressed since the last frame
            flags[4] = (ballState ^ flags[6]) & ballState;
            // Held keys in mask 0xF3DE are also reported every frame, so they act as repeating
            // presses.
            flags[4] |= (ballState & flags[6] & 0xF3DE);
            flags[6] = ballState;
            flags[5] = 0;
            if ((flags[6] & 0x200000) != 0x0) {
                keyState = clearBit(keyState, 21);
            } else if ((flags[6] & 0x400000) != 0x0) {
                keyState = clearBit(keyState, 22);
            }
            computeInputFlags();
            if (byteState[9 + byteState[8]] != 14 && byteState[9 + byteState[8]] != 15) {
                stepAxis(2, 0, 8338, 16968);
                stepAxis(3, 1, 4110, 33664);
            }
            // A handler sets bit 0x4 of flags[1] to have the new top state run in the same frame.
            // The bit is cleared before each dispatch, so the loop repeats only when a handler
            // asks again.
            do {
                flags[1] &= 0xFFFFFFFB;
                shortState[6] = 0;
                handleCommand(byteState[9 + byteState[8]]);
                // Clearing the presses after the first dispatch means a re-dispatched state never
                // sees the same key twice.
                flags[4] = 0;
            } while ((flags[1] & 0x4) != 0x0);
            repaint();
            serviceRepaints();
            sleepMillis(1L);
        }
    }

    private void saveGame() {
        // Record layout is 108 bytes: byte 0 is byteState[4379], bytes 1..31 are
        // byteState[4383..4413], and bytes 32..107 hold flags[21..39] as 19 big-endian ints (32 +
        // 19 * 4 = 108).
        final byte[] array = new byte[108];
        array[0] = byteState[4379];
        System.arraycopy(byteState, 4383, array, 1, 31);
        for (int i = 0; i < 19; ++i) {
            array[32 + i * 4 + 0] = (byte) ((flags[21 + i] & 0xFF000000) >> 24);
            array[32 + i * 4 + 1] = (byte) ((flags[21 + i] & 0xFF0000) >> 16);
            array[32 + i * 4 + 2] = (byte) ((flags[21 + i] & 0xFF00) >> 8);
            array[32 + i * 4 + 3] = (byte) ((flags[21 + i] & 0xFF) >> 0);
        }
        // State 14 replaces the top of the state stack before the records are written.
        byteState[9 + byteState[8]] = 14;
        saveRecord(recordIds[3], array, 0, 108);
        // byteState[5] is zeroed only for the second save and restored right after it.
        final byte previous = byteState[5];
        byteState[5] = 0;
        saveRecord(recordIds[0], byteState, 5, 247);
        byteState[5] = previous;
        System.gc();
    }

    private static void clampCamera() {
        int dx = 0;
        int dy = 0;
        shortState[620] = shortState[618];
        shortState[621] = shortState[619];
        // The ball's screen X must stay within 25..151. The view offset moves to cover the
        // difference but is held to 64..104.
        if (25 > shortState[592] + shortState[616]) {
            dx = 25 - (shortState[592] + shortState[616]);
        }
        if (shortState[592] + shortState[616] > 151) {
            dx = 151 - (shortState[592] + shortState[616]);
        }
        if (0 > -shortState[593] + shortState[617]) {
            dy = 0 - (-shortState[593] + shortState[617]);
        }
        if (-shortState[593] + shortState[617] > 48400) {
            dy = 48400 - (-shortState[593] + shortState[617]);
        }
        if (dx != 0) {
            shortState[616] += dx;
            if (shortState[616] < 64) {
                // When the offset hits its limit, dx is cut back to the shift actually applied,
                // which is stored in shortState[622].
                dx -= shortState[616] - 64;
                shortState[616] = 64;
            }
            if (shortState[616] > 104) {
                dx -= shortState[616] - 104;
                shortState[616] = 104;
            }
            // The dependent offset runs opposite, from 0 to 40, and shortState[615] likewise from
            // 0 to 72.
            shortState[613] = (short) (104 - shortState[616]);
        }
        if (dy != 0) {
            shortState[617] += dy;
            if (shortState[617] < 37) {
                dy -= shortState[617] - 37;
                shortState[617] = 37;
            }
            if (shortState[617] > 109) {
                dy -= shortState[617] - 109;
                shortState[617] = 109;
            }
            shortState[615] = (short) (109 - shortState[617]);
        }
        shortState[622] = (short) dx;
        shortState[623] = (short) dy;
        // Any shift marks bit 524288 of flags[2] for redraw.
        if (shortState[622] != 0 || shortState[623] != 0) {
            flags[2] |= 524288;
        }
    }

    private static int getSpeedScale(int player, final boolean b) {
        final int statBase = (player == 0) ? 533 : 562;
        int scale;
        if (b) {
            scale = 6 * shortState[statBase + 19];
        } else {
            scale = 6 * shortState[statBase + 20];
        }
        return scale;
    }
}
