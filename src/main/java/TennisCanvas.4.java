import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class TennisCanvas extends Canvas implements Runnable, CommandListener {

    private static final int[] intConstants;
    private static final byte[] byteConstants;
    private static final short[] shortConstants;
    private static byte mode;
    private static final int[] lookupTable;
    private static final int[] offsetTable;
    private static final int[] stepTable;
    private static final int[] rangeTable;
    private static final int[] limitTable;
    private static int playMode;
    private static int aiState;
    private static int difficulty;
    private static final int[] positionTable;
    private static final int[] indexTable;
    private static boolean active;
    private Thread gameThread2;
    private static String[][] helpLines;
    private static Image[] images;
    private int keyState = 0;             // current key state bitmask
    private static Random random;           // random number generator
    private static int[] recordIds;
    private static final String[] mimeTypes = {"audio/x-wav", "audio/midi", "audio/mpeg", "appliaction/x-smaf"};
    /**
     * Maps each sound index 0..7 to an entry of mimeTypes. Every entry currently selects index 1.
     */
    private static final short[] mimeIndexes = {1, 1, 1, 1, 1, 1, 1, 1};
    private static String[] labels;
    private static byte[] byteState;
    private static short[] shortState;
    private static int[] flags;

    public final synchronized void keyPressed(int key) {
        switch (key) {
            // Raw codes 21 and 22 are tested before mapping and use bits 21 and 22.
            case 21:
                this.keyState = setBit(this.keyState, 21);
                break;
            case 22:
                this.keyState = setBit(this.keyState, 22);
                break;
            default:
                // The codes are MIDP key codes for 0-9, * and #, mapped to bits 0-11. UP, LEFT,
                // RIGHT, DOWN and FIRE map to bits 12, 13, 14, 15 and 16.
                switch (this.getKeyCode(key)) {
                    case 48:
                        this.keyState = setBit(this.keyState, 0);
                        break;
                    case 49:
                        this.keyState = setBit(this.keyState, 1);
                        break;
                    case 50:
                        this.keyState = setBit(this.keyState, 2);
                        break;
                    case 51:
                        this.keyState = setBit(this.keyState, 3);
                        break;
                    case 52:
                        this.keyState = setBit(this.keyState, 4);
                        break;
                    case 53:
                        this.keyState = setBit(this.keyState, 5);
                        break;
                    case 54:
                        this.keyState = setBit(this.keyState, 6);
                        break;
                    case 55:
                        this.keyState = setBit(this.keyState, 7);
                        break;
                    case 56:
                        this.keyState = setBit(this.keyState, 8);
                        break;
                    case 57:
                        this.keyState = setBit(this.keyState, 9);
                        break;
                    case 42:
                        this.keyState = setBit(this.keyState, 10);
                        break;
                    case 35:
                        this.keyState = setBit(this.keyState, 11);
                        break;
                    case 1:
                        this.keyState = setBit(this.keyState, 12);
                        break;
                    case 6:
                        this.keyState = setBit(this.keyState, 15);
                        break;
                    case 2:
                        this.keyState = setBit(this.keyState, 13);
                        break;
                    case 5:
                        this.keyState = setBit(this.keyState, 14);
                        break;
                    case 8:
                        this.keyState = setBit(this.keyState, 16);
                }
        }
        // flags[5] collects every key pressed since it was last cleared elsewhere. keyReleased
        // never removes bits from it.
        this.flags[5] |= this.keyState;
    }

    public final synchronized void keyReleased(int key) {
        switch (key) {
            case 21:
                this.keyState = clearBit(this.keyState, 21);
                break;
            case 22:
                this.keyState = clearBit(this.keyState, 22);
                break;
            default:
                switch (this.getKeyCode(key)) {
                    case 48:
                        this.keyState = clearBit(this.keyState, 0);
                        break;
                    case 49:
                        this.keyState = clearBit(this.keyState, 1);
                        break;
                    case 50:
                        this.keyState = clearBit(this.keyState, 2);
                        break;
                    case 51:
                        this.keyState = clearBit(this.keyState, 3);
                        break;
                    case 52:
                        this.keyState = clearBit(this.keyState, 4);
                        break;
                    case 53:
                        this.keyState = clearBit(this.keyState, 5);
                        break;
                    case 54:
                        this.keyState = clearBit(this.keyState, 6);
                        break;
                    case 55:
                        this.keyState = clearBit(this.keyState, 7);
                        break;
                    case 56:
                        this.keyState = clearBit(this.keyState, 8);
                        break;
                    case 57:
                        this.keyState = clearBit(this.keyState, 9);
                        break;
                    case 42:
                        this.keyState = clearBit(this.keyState, 10);
                        break;
                    case 35:
                        this.keyState = clearBit(this.keyState, 11);
                        break;
                    case 1:
                        this.keyState = clearBit(this.keyState, 12);
                        break;
                    case 6:
                        this.keyState = clearBit(this.keyState, 15);
                        break;
                    case 2:
                        this.keyState = clearBit(this.keyState, 13);
                        break;
                    case 5:
                        this.keyState = clearBit(this.keyState, 14);
                        break;
                    case 8:
                        this.keyState = clearBit(this.keyState, 16);
                }
        }
    }


    /**
     * Apply one frame of acceleration on one axis.
     *
     * @param out       byteState index for output (quantized movement)
     * @param counter   byteState index for accumulated speed counter
     * @param minusMask key bits for the negative direction
     * @param plusMask  key bits for the positive direction
     */
    private static void stepAxis(int out, int counter, int minusMask, int plusMask) {
        // Pressing both directions cancels to dir 0. val stays 0 and the counter is reset.
        int dir = 0;
        int val = 0;
        if ((flags[4] & minusMask) != 0) {
            dir--;
        }
        if ((flags[4] & plusMask) != 0) {
            dir++;
        }
        // Speed builds only while the counter is zero or has the same sign as the pressed
        // direction; a reversal leaves val at 0, so the counter resets to 0 and the next frame
        // starts from rest.
        if (dir != 0 && (byteState[counter] == 0 || ((byteState[counter] ^ dir) & 128) == 0)) {
            byteState[counter] += dir;
            val = byteState[counter];
            if (dir < 0) {
                val = -val;
            }
            // The cap keeps the counter at most 17 in either direction, so the output never
            // exceeds 4 units per frame.
            if (val > 17) {
                val = 17;
                byteState[counter] -= dir;
            }
        }
        if (val < 2) {
            byteState[out] = (byte) val;
        }
        // Output is (val >> 3) squared. For example, val 2..7 gives 0, val 8..15 gives 1, and val
        // 16 or 17 gives 4, so movement sets in only after eight held frames.
        if (val >= 2) {
            byteState[out] = (byte) (val >> 3);
            byteState[out] *= byteState[out];
        }
        byteState[counter] = (byte) val;
        if (dir < 0) {
            byteState[out] = (byte) (-byteState[out]);
            byteState[counter] = (byte) (-val);
        }
        // A zero output clears both direction bits. Motion then resumes only after something sets
        // those bits in flags[4] again.
        if (byteState[out] == 0) {
            flags[4] &= ~(minusMask | plusMask);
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

    private void sendPacket() {
     
        byte[] arrayData = new byte[18];
       
        // x starts at 1..3. The three pairs then cycle through 1, 2, 3 with wrap-around, so x = 2
        // gives 2, 3, 1.
        int x =Math.abs(random.nextInt()) % 3 + 1;
        arrayData[0] = byteState[4365];
        arrayData[1] = codeSize(arrayData[0]);
        for (int i = 0; i < 6; i += 2) {
            arrayData[i + 2] = (byte) x;
            arrayData[i + 3] = codeSize(arrayData[i + 2]);
            if(x == 3) x = 1;
            else x++;
        }
        for(int  j = 0; j < 3; j++){
            // Each of bytes 13..15 gets a value in 4..8. Bytes 8..11, 16 and 17 stay zero.
            arrayData[j + 13] = (byte) (9 - (Math.abs(random.nextInt()) % 5 + 1));
        }
        arrayData[12] = byteState[4367];
       
        saveRecord(recordIds[5], arrayData, 0, arrayData.length);
       
    }
    
    private static void loadHelpText() {
        DataInputStream dataStream = null;
        for (int tab = 0; tab < 3; ++tab) {
            String line;
            Vector<String> linesList = new Vector<String>();
            try {
                // One file per tab and difficulty, for example tab 1 at difficulty 2 reads
                // "/res/help12.bin".
                dataStream = new DataInputStream("".getClass().getResourceAsStream("/res/help" + tab + difficulty + ".bin"));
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
                TennisCanvas.helpLines[tab][i] = linesList.elementAt(i);
            }
        }
    }

    private void updateRacket(int side) {
        int base = side == 0 ? 43 : 77;
        // Any of bits 2, 4 or 8 in the state word means this player is serving rather than
        // returning.
        if ((this.flags[base + 10] & 14) != 0) {
            this.serveBall(side);
        } else {
            this.tryHitBall(side);
        }
    }

    private void tryHitBall(int side) {
        int playerAI = side == 0 ? 43 : 77;
        int playerOutput = side == 0 ? 4415 : 4427;
        int opponentAI = side == 0 ? 77 : 43;
        int bx = this.flags[playerAI];
        int by = this.flags[playerAI + 1];
        int originalBx = this.flags[114];
        int originalBy = this.flags[115];
        int refPointY = this.flags[118];
        int savedAngle = this.flags[playerAI + 7];
        // Negating every coordinate for the mirrored side lets one set of comparisons serve both
        // ends of the court.
        if (this.byteState[playerOutput + 2] == 1) {
            bx = -bx;
            by = -by;
            originalBx = -originalBx;
            originalBy = -originalBy;
            refPointY = -refPointY;
            savedAngle = -savedAngle;
        }
        // The player's y must lie strictly between the ball and the reference point. Once the ball
        // is past the player, the state word is overwritten with 0x2000000 and every other bit is
        // dropped.
        if (!(originalBy < by && by < refPointY)) {
            if (originalBy < by) {
                this.flags[playerAI + 10] = 0x2000000;
            }
            return;
        }
        // A zero angle needs the ball within 49152 of the player on both sides. A negative angle
        // drops the upper limit and a positive angle drops the lower one. The ball must also be
        // below height 139264.
        if ((savedAngle == 0 && bx - 49152 <= originalBx && originalBx <= bx + 49152 || savedAngle < 0 && bx - 49152 <= originalBx || savedAngle > 0 && originalBx <= bx + 49152) && this.flags[116] < 139264) {
            if (this.byteState[4414] >= 2) {
                return;
            }
            this.flags[115] = by;
            this.flags[2] |= 0x100;
            if (this.byteState[playerOutput + 2] == 1) {
                this.flags[115] = -this.flags[115];
                this.flags[2] &= 0xFFFFFEFF;
                this.flags[2] |= 0x200;
            }
            this.byteState[4359] = 1;
            this.planPlayerMove(side);
            // Rally bits in flags[21] advance 1 -> 2 -> 4. While bit 1 is set and byteState[4414]
            // is 0, the first contact only sets 4414 to 2 and returns before anything else
            // changes.
            if ((this.flags[21] & 1) != 0) {
                if (this.byteState[4414] == 0) {
                    this.byteState[4414] = 2;
                    return;
                }
                this.flags[21] &= 0xFFFFFFFE;
                this.flags[21] |= 2;
            } else if ((this.flags[21] & 2) != 0) {
                this.flags[21] &= 0xFFFFFFFD;
                this.flags[21] |= 4;
            }
            // Bits 8 and 16 alternate on each accepted hit. predictBounce and stepBall mirror
            // their frames on these bits.
            if ((this.flags[21] & 8) != 0) {
                this.flags[21] &= 0xFFFFFFF7;
                this.flags[21] |= 0x10;
            } else {
                this.flags[21] &= 0xFFFFFFEF;
                this.flags[21] |= 8;
            }
            this.byteState[4443] = -3;
            this.byteState[4414] = 0;
            // Clears the opponent's whole state word so their stroke flags start fresh for the
            // return.
            this.flags[opponentAI + 10] = 0;
            classifyHit(side);
            this.sleepMillis(1L);
            if ((this.flags[playerAI + 10] & 0x200000) != 0) {
                this.playSound(1);
            }
            this.flags[playerAI + 10] &= 0xFFFFFFFE;
            return;
        }
        this.flags[playerAI + 10] = 0x2000000;
        this.flags[playerAI + 10] &= 0xFFFFFFFE;
    }

    private void serveBall(int side) {
        int base = side == 0 ? 43 : 77;
        int playerOutput = side == 0 ? 4415 : 4427;
        int refPointY = this.flags[base + 1];
        if (this.byteState[playerOutput + 2] == 1) {
            refPointY = -refPointY;
        }
        this.flags[115] = refPointY;
        this.flags[2] |= 0x100;
        // The two negations cancel, so the ball y always ends equal to the server's raw y. Only
        // the 0x100 / 0x200 bit in flags[2] depends on the side.
        if (this.byteState[playerOutput + 2] == 1) {
            this.flags[115] = -this.flags[115];
            this.flags[2] &= 0xFFFFFEFF;
            this.flags[2] |= 0x200;
        }
        this.byteState[4359] = 1;
        this.planOpponentMove(side);
        this.flags[base + 10] &= 0xFFFFFFFE;
        classifyHit(side);
        this.sleepMillis(1L);
    }

    /**
     * Returns the ball from a player's line when its path crosses that line within reach.
     * @param parameter when true, also updates the rally state
     */
    private static void predictBounce(boolean parameter) {
        boolean bl = false;
        int side = flags[115] > 0 ? ((byteState[4417] == 1) ? 0 : 1) : ((byteState[4417] == 0) ? 0 : 1);
        int base = side == 0 ? 43 : 77;
        int playerX = flags[base];
        int playerY = flags[base + 1];
        int refX = flags[117];
        int refY = flags[118];
        int ballX = flags[114];
        int ballY = flags[115];
        int dy = ballY - refY;
        if ((flags[21] & 8) != 0) {
            ballX = -ballX;
            refX = -refX;
            ballY = -ballY;
            refY = -refY;
            playerX = -playerX;
            playerY = -playerY;
            dy = -dy;
        }
        // A return is possible only when the player's y lies strictly between the previous and
        // current ball y, and the ball moves toward the player.
        if ((refY > playerY && playerY > ballY && dy < 0) || (refY < playerY && playerY < ballY && dy > 0)) {
            bl = true;
        }
        // Skips players whose state bit 0 is set. It also skips a ball that has not moved since
        // the reference point.
        if (!(!bl || (flags[base + 10] & 1) != 0 || ballX == refX && ballY == refY)) {
            int predictedX = refX + fixedMul(fixedDivide(ballX - refX, ballY - refY), playerY - refY);
            if (playerX - 12288 < predictedX && predictedX < playerX + 12288 && flags[116] <= 98304) {
                int newBallX = predictedX;
                // The ball is placed 8192 back from the player on the side it came from, so the
                // next frame does not detect the same crossing again.
                int newBallY = playerY + ((dy < 0) ? 8192 : -8192);
                if ((flags[21] & 8) != 0) {
                    newBallX = -newBallX;
                    newBallY = -newBallY;
                }
                flags[114] = newBallX;
                flags[115] = newBallY;
                flags[127] = fixedMul(flags[127], 409);
                // Only y velocity changes sign, which sends the ball back across the net.
                flags[128] = -fixedMul(flags[128], 409);
                flags[124] = 0;
                flags[125] = 0;
                byteState[4443] = -2;
                if (parameter) {
                    byteState[4414] = 2;
                }
                byteState[4359] = 1;
            }
        }
    }

    /** Updates the stored counters when the current entry is 14. */
    private static void awardPoint() {
        // byteState[8] indexes the top entry of a stack stored from byteState[9]. An entry of 14
        // is popped.
        if (byteState[9 + byteState[8]] == 14) {
            flags[1] |= 8;
            --byteState[8];
            // On the first call bit 64 is only set. On a later call (64 or 128 already set) the
            // counters are incremented and the state moves to bit 128.
            if ((flags[21] & 192) == 0) {
                flags[21] |= 64;
            } else {
                if (byteState[4386] == 0) {
                    int n = 27;
                    ++flags[n + 0];
                    n = 27;
                    ++flags[n + 2];
                } else {
                    int n = 35;
                    ++flags[n + 0];
                    n = 35;
                    ++flags[n + 2];
                }
                flags[21] &= 0xFFFFFFBF;
                flags[21] |= 128;
            }
        }
    }

    /** When the ball reaches the ground, moves it back to the bounce point, judges the bounce and damps its motion. */
    private void stepBall(boolean parameter) {
        // Runs only once the ball is at or below ground height.
        if (this.flags[116] > 0) return;

        int playerX = this.flags[114];
        int playerY = this.flags[115];
        int gamePointX = this.flags[117];
        int gamePointY = this.flags[118];

        // mirror the court when bit 0x10 is set
        if ((this.flags[21] & 16) != 0) {
            playerX = -playerX;
            gamePointX = -gamePointX;
            playerY = -playerY;
            gamePointY = -gamePointY;
        }

        int dx = playerX - gamePointX;
        int dy = playerY - gamePointY;
        int heightDelta = this.flags[116] - this.flags[119];
        int negHeight = -this.flags[119];

        int midpointX;
        int midpointY;
        // With no height change between the two samples there is no fraction to interpolate, and
        // the current point is used. This also keeps fixedDivide off a zero divisor.
        if (heightDelta == 0) {
            midpointX = playerX;
            midpointY = playerY;
        } else {
            // Moves back along the last step to where height reached zero, scaled by the share of
            // the height drop that lay above ground.
            midpointX = gamePointX + fixedMul(fixedDivide(dx, heightDelta), negHeight);
            midpointY = gamePointY + fixedMul(fixedDivide(dy, heightDelta), negHeight);
        }

        // A previous height of zero means the ball was already on the ground, so the bounce is
        // judged only on the frame it lands.
        if (this.flags[119] != 0) {
            this.flags[2] |= 1024;
            this.byteState[4359] = 1;

            if (parameter) {
                if (playerY < 0) {
                    if ((this.flags[21] & 1) != 0) {
                        awardPoint();
                    } else {
                        this.byteState[4414] = -1;
                    }
                } else if (this.byteState[4414] == 0 && !isInBounds(playerX, playerY)) {
                    // ball out of bounds
                    if ((this.flags[21] & 1) != 0) {
                        awardPoint();
                    } else {
                        // Bit 32 records that the ball landed out.
                        this.flags[21] |= 32;
                        this.byteState[4414] = -1;
                    }
                } else {
                    if ((this.flags[21] & 1) != 0) {
                        int n;
                        if (this.byteState[4386] == 0) {
                            n = 27;
                        } else {
                            n = 35;
                        }
                        this.flags[n + 0]++;
                        if ((this.flags[21] & 64) == 0) {
                            this.flags[n + 1]++;
                        }
                    }
                    this.flags[21] &= 0xFFFFFFBF;
                    // Counts legal bounces. tryHitBall refuses a return once this reaches 2.
                    this.byteState[4414]++;
                }
            }
        }

        if ((this.flags[21] & 16) != 0) {
            midpointX = -midpointX;
            midpointY = -midpointY;
        }
        this.flags[114] = midpointX;
        this.flags[115] = midpointY;
        this.flags[116] = 0;

        // apply decay factors
        this.flags[124] = fixedMul(this.flags[124], this.flags[25]);
        this.flags[125] = fixedMul(this.flags[125], this.flags[25]);
        this.flags[127] = fixedMul(this.flags[127], this.flags[24]);
        this.flags[128] = fixedMul(this.flags[128], this.flags[24]);
        // Vertical speed changes sign so the ball rises after the bounce. Horizontal speed only
        // decays.
        this.flags[129] = -fixedMul(this.flags[129], this.flags[23]);
    }

    /**
     * Handles the ball hitting the net: when it crosses the centre line below the net height,
     * it is put back on its own side with reduced speed.
     */
    private void bounceOffCourt(boolean parameter) {
        int ballX = this.flags[114];
        int ballY = this.flags[115];
        int boundaryX = this.flags[117];
        int boundaryY = this.flags[118];
        int velX = this.flags[127];
        int velY = this.flags[128];

        // Mirrors when the ball moves toward negative y, so only a crossing from negative to
        // non-negative y needs handling.
        if (this.flags[128] < 0) {
            ballX = -ballX;
            ballY = -ballY;
            boundaryX = -boundaryX;
            boundaryY = -boundaryY;
            velX = -velX;
            velY = -velY;
        }

        if (boundaryY < 0 && ballY >= 0) {
            int gpDY = ballY - boundaryY;
            int absY = this.flags[116] - this.flags[119];
            int negBoundaryY = -boundaryY;
            // Height of the ball where its path crosses y = 0. Below 40960 the ball meets the net.
            int temp = this.flags[119] + fixedMul(fixedDivide(absY, gpDY), negBoundaryY);
            if (temp < 40960) {
                int temp2 = ballX + fixedMul(fixedDivide(ballX - boundaryX, gpDY), negBoundaryY);
                int clampBoundaryY = -8192;
                int temp2_clamped = temp2;
                int gamePointY = -8192;
                int stTemp, stTemp2;
                // Between 36864 and 40960 the ball keeps its direction at reduced speed with a
                // fixed vertical speed. Lower, the y velocity reverses.
                if (temp > 36864) {
                    stTemp2 = fixedMul(velX, 1228);
                    stTemp = fixedMul(velY, 1228);
                    this.flags[129] = 6144;
                } else {
                    stTemp2 = fixedMul(velX, 819);
                    stTemp = -fixedMul(velY, 819);
                    this.flags[129] = fixedMul(this.flags[129], 819);
                }

                if (this.flags[128] < 0) {
                    temp2 = -temp2;
                    clampBoundaryY = 8192;
                    temp2_clamped = -temp2_clamped;
                    gamePointY = 8192;
                    stTemp2 = -stTemp2;
                    stTemp = -stTemp;
                }

                this.flags[114] = temp2;
                this.flags[115] = clampBoundaryY;
                this.flags[117] = temp2_clamped;
                this.flags[118] = gamePointY;
                this.flags[127] = stTemp2;
                this.flags[128] = stTemp;
                this.flags[124] = 0;
                this.flags[125] = 0;
                this.byteState[4443] = -2;

                if ((this.flags[21] & 1) != 0 && parameter) {
                    awardPoint();
                }

                // flags[53] and flags[87] are the state words (base + 10) of the two players.
                // Their 0x200000 bit is dropped after a net hit.
                if (parameter && (this.flags[53] & 0x200000) != 0) {
                    this.flags[53] &= 0xFFDFFFFF;
                }

                if (parameter && (this.flags[87] & 0x200000) != 0) {
                    this.flags[87] &= 0xFFDFFFFF;
                }

                this.byteState[4359] = 1;
            }
        }
    }

    /**
     * Looks ahead along the ball's path and picks the stroke animation for one player
     * when the ball is about to reach them.
     */
    private void updateStroke(int selector) {
        int base;
        int n;
        if (selector == 0) {
            base = 43;
            n = 4415;
        } else {
            base = 77;
            n = 4427;
        }

        int racketX = this.flags[base + 0];
        int racketY = this.flags[base + 1];

        int ballX = this.flags[114];
        int ballY = this.flags[115];
        int ballZ = this.flags[116];
        int gpY = this.flags[118];
        int velX = this.flags[127];
        int velY = this.flags[128];
        int velZ = this.flags[129];

        if (this.byteState[n + 2] == 1) {
            racketX = -racketX;
            racketY = -racketY;
            ballX = -ballX;
            ballY = -ballY;
            gpY = -gpY;
            velX = -velX;
            velY = -velY;
        }

        // Look-ahead runs only while the ball moves toward this player and is still ahead of the
        // reference point.
        if (gpY > ballY && velY < 0) {
            int shortCycle = 0;
            // Steps the ball forward with a height change of 633 per step until it reaches the
            // racket's y. The loop ends because y falls on every step.
            while (ballY > racketY) {
                ballX += velX;
                ballY += velY;
                velZ -= 633;
                ballZ += velZ;
                ++shortCycle;
            }

            // A stroke is picked only when the ball is fewer than 3 steps away. It is picked once,
            // because 0x1000000 marks a committed swing and 0x200000 marks a high ball.
            if (shortCycle < 3 && (this.flags[base + 10] & 0x1000000) == 0 && (this.flags[base + 10] & 0x200000) == 0) {
                if (ballZ > 69632) {
                    this.byteState[n + 4] = 11;
                    this.flags[base + 10] |= 0x200000;
                } else if ((this.flags[base + 10] & 0x400000) != 0) {
                    if (racketX + 49152 <= ballX) {
                        this.byteState[n + 4] = 15;
                        this.flags[base + 10] |= 0x1000000;
                        swingRacket(selector, true);
                    } else if (ballX < racketX) {
                        this.byteState[n + 4] = 17;
                        this.flags[base + 10] &= 0xFFBFFFFF;
                        this.flags[base + 10] |= 0x800000;
                    }
                    if (shortCycle == 0 && (this.flags[base + 10] & 0x1000000) == 0) {
                        if (this.byteState[n + 3] == 12) {
                            this.byteState[n + 4] = 13;
                        } else {
                            this.byteState[n + 4] = 14;
                        }
                    }
                } else if ((this.flags[base + 10] & 0x800000) != 0) {
                    if (ballX <= racketX - 49152) {
                        this.byteState[n + 4] = 20;
                        this.flags[base + 10] |= 0x1000000;
                        swingRacket(selector, false);
                    } else if (racketX <= ballX) {
                        this.byteState[n + 4] = 12;
                        this.flags[base + 10] &= 0xFF7FFFFF;
                        this.flags[base + 10] |= 0x400000;
                    }
                    if (shortCycle == 0 && (this.flags[base + 10] & 0x1000000) == 0) {
                        if (this.byteState[n + 3] == 17) {
                            this.byteState[n + 4] = 18;
                        } else {
                            this.byteState[n + 4] = 19;
                        }
                    }
                }
                if ((this.flags[base + 10] & 0x1000000) != 0) {
                    // A committed swing replaces bit 0x400 with 0x200 when any bit in 0x100e00 is
                    // set. Otherwise it replaces bits 0x20 and 0x40 with 0x10.
                    if ((this.flags[base + 10] & 0x100e00) != 0) {
                        this.flags[base + 10] &= 0xFFFFFBFF;
                        this.flags[base + 10] |= 0x200;
                    } else {
                        this.flags[base + 10] &= 0xFFFFFF9F;
                        this.flags[base + 10] |= 0x10;
                    }
                }
            }
        }
    }

    /**
     * Sets the racket angle of one player for a stroke to the right or to the left.
     */
    private static void swingRacket(int selector, boolean rightward) {
        int base;
        int n;
        int n2;

        if (selector == 0) {
            base = 43;
            n2 = 533;
            n = 4415;
        } else {
            base = 77;
            n2 = 562;
            n = 4427;
        }

        // The angle grows with shortState[n2 + 28] above 14 and shrinks below it. tryHitBall reads
        // it back as savedAngle, where its sign opens the reach test on one side.
        int swingAngle = 12288 + fixedMul(234, (shortState[n2 + 28] - 14) << 12);
        if (!rightward) {
            swingAngle = -swingAngle;
        }

        // Negated for the mirrored player so the stored angle matches the court orientation
        // tryHitBall works in.
        if (byteState[n + 2] == 1) {
            swingAngle = -swingAngle;
        }

        flags[base + 7] = swingAngle;
    }

    private static void loadMessages() {
        DataInputStream dataStream = null;
        int index = 1;
        try {
            String message;
            dataStream = new DataInputStream("".getClass().getResourceAsStream("/res/msg" + difficulty + ".bin"));
            // reads until the end of the stream raises an exception
            while ((message = dataStream.readUTF()) != null) {
                // Messages fill labels from index 6 upward. Running past the array end ends the
                // read silently through the catch below.
                labels[5 + index++] = message.trim();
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

    private void loadImage(int imageIndex, int index) {
        byte[] fileData = loadResource("images.dat", imageIndex, 4);
        byte[] imgBuffer = extractEntry(fileData, index, 4);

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
             ByteArrayInputStream bais = new ByteArrayInputStream(loadResource("snd.dat", index, 2));
             // Any failure, including an index beyond mimeIndexes, yields null. Callers must
             // handle a missing player.
             p = Manager.createPlayer(bais, mimeTypes[mimeIndexes[index]]);
         }
        catch (Throwable t) {}

         return p;
    }

    private static void preloadSoftkey() {
        try {
            // The decoded image is discarded and any failure is ignored.
            Image.createImage("/res/Softkey" + difficulty + ".png");
        }
        catch (Exception ex) {
        }
    }
}
