import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Draws every screen at a fixed 176x220. State lives in the static byteState, shortState and flags
 * arrays at fixed indices, so an index changed in one method must change wherever else it appears.
 */
public final class TennisCanvas extends Canvas implements Runnable, CommandListener {

    private static final int[] animTable;
    private static final int[] courtSpeeds;
    private static final byte[] byteTable;
    private static byte mode;
    private static final int[] indexTable;
    private static byte flag;
    private static final int[] lookupTable;
    private static final int[] offsetTable;
    private static final int[] valueTable;
    private static final int[] dataTable;
    private static Player musicPlayer;
    private boolean paused;
    private static boolean soundEnabled;
    private Thread gameThread2;
    private static Font font;
    private static Graphics graphics;
    private static String[][] helpLines;
    private static Image[] images;
    private int keyState = 0;
    private static Tennis game;
    private static int ballState;
    private static Random random;
    private static int[] recordIds;
    private static final String[] mimeTypes = {
        "audio/x-wav", "audio/midi", "audio/mpeg", "appliaction/x-smaf"
    };
    private static String[] labels;
    private Thread gameThread = null;
    private static byte[] byteState;
    private static short[] shortState;
    private static int[] flags;
    private static long[] timestamps;

    private void drawScreen() {
        switch (byteState[5]) {
            case 3:
                if ((flags[2] & 0x1) != 0) {
                    drawStripes();
                    if (byteState[9 + byteState[8]] == 3 || byteState[9 + byteState[8]] == 21) {
                        drawHeaders();
                    } else if (byteState[9 + byteState[8]] == 4) {
                        drawMenuLabels();
                    }
                }
                // Any value with bit 0x1 set passes this test, so a full redraw also redraws these
                // rows.
                if ((flags[2] & 0x3) != 0 && byteState[50] != 0) {
                    drawRowBackground(flags[13], 46320);
                    drawRowBackground(flags[10], 16776960);
                }
                // Bit 0x1 also passes here, so a full redraw always ends with the rows drawn on
                // top.
                if ((flags[2] & 0x5) != 0) {
                    if (byteState[9 + byteState[8]] == 3 || byteState[9 + byteState[8]] == 21) {
                        drawTopRows();
                    } else if (byteState[9 + byteState[8]] == 4) {
                        drawOptionRows();
                    }
                }
                break;
            case 4:
                drawBackground2();
                break;
            case 5:
                buildMainItems();
                break;
            case 6:
                buildPauseItems();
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
                // mode flips on each repaint, so the label alternates between two colours from
                // frame to frame.
                mode = (byte) (mode ^ 1);
                if (labels[byteState[4]] != null) {
                    drawOutlinedString(mode == 0 ? 0x993300 : 0x339900, labels[byteState[4]], 176 / 2, 60, 17);
                }
                drawProgressBar();
                break;
            case 12:
                drawHelpPage();
                break;
        }
    }

    private void drawSprites() {
        int paddlePtr1;
        int paddlePtr2;
        // byteState[4389] swaps which record, at 533 or at 562, is handled first.
        if (byteState[4389] == 0) {
            paddlePtr1 = 533;
            paddlePtr2 = 562;
        } else {
            paddlePtr1 = 562;
            paddlePtr2 = 533;
        }
        // Redraws background patches at the sprite positions, clipped at the left edge
        if ((flags[3] & 0x20000) != 0) {
            // Source x is shortState[613] plus the screen x, and source y is shortState[615] plus
            // the screen y (207 against shortState[615] + 207). So each patch is copied from the
            // same spot of the full background that drawBackground puts on screen.
            int sx = shortState[paddlePtr1 + 2 + (byteState[4358] - 1) * 2] + shortState[paddlePtr1 + 6] + shortState[616] + 1;
            int iL = shortState[613] + shortState[paddlePtr1 + 2 + (byteState[4358] - 1) * 2] + shortState[paddlePtr1 + 6] + shortState[616] + 1;
            int drawW = 19;
            // Negative screen x is clipped. The source start moves right and the width shrinks by
            // the same amount, and the width stops at zero. Example: sx -5 with width 19 gives
            // source +5, width 14, drawn at x 0.
            if (sx < 0) {
                iL += -sx;
                drawW = 19 + sx;
                sx = 0;
                if (drawW < 0) {
                    drawW = 0;
                }
            }
            drawImageClip(images[3], sx, 207, iL, shortState[615] + 220 - 13, drawW, 13);
        } else {
            int sx = shortState[paddlePtr1 + 2 + (byteState[4358] - 1) * 2] + shortState[paddlePtr1 + 6] + shortState[616];
            int iL = shortState[613] + shortState[paddlePtr1 + 2 + (byteState[4358] - 1) * 2] + shortState[paddlePtr1 + 6] + shortState[616];
            int drawW = 22;
            if (sx < 0) {
                iL += -sx;
                drawW = 22 + sx;
                sx = 0;
                if (drawW < 0) {
                    drawW = 0;
                }
            }
            drawImageClip(images[3], sx, -shortState[paddlePtr1 + 3 + (byteState[4358] - 1) * 2] + shortState[paddlePtr1 + 7] + shortState[617], iL,
                    shortState[615] - shortState[paddlePtr1 + 3 + (byteState[4358] - 1) * 2] + shortState[paddlePtr1 + 7] + shortState[617], drawW, 24);
        }
        // Same handling for the other record, where 0x40000 matches the 19x13 image drawRightSlide
        // pins at y 0.
        if ((flags[3] & 0x40000) != 0) {
            int sx = shortState[paddlePtr2 + 2 + (byteState[4358] - 1) * 2] + shortState[paddlePtr2 + 6] + shortState[616] + 1;
            int iL = shortState[613] + shortState[paddlePtr2 + 2 + (byteState[4358] - 1) * 2] + shortState[paddlePtr2 + 6] + shortState[616] + 1;
            int drawW = 19;
            if (sx < 0) {
                iL += -sx;
                drawW = 19 + sx;
                sx = 0;
                if (drawW < 0) {
                    drawW = 0;
                }
            }
            drawImageClip(images[3], sx, 0, iL, shortState[615], drawW, 13);
        } else {
            int sx = shortState[paddlePtr2 + 2 + (byteState[4358] - 1) * 2] + shortState[paddlePtr2 + 6] + shortState[616];
            int iL = shortState[613] + shortState[paddlePtr2 + 2 + (byteState[4358] - 1) * 2] + shortState[paddlePtr2 + 6] + shortState[616];
            int drawW = 22;
            if (sx < 0) {
                iL += -sx;
                drawW = 22 + sx;
                sx = 0;
                if (drawW < 0) {
                    drawW = 0;
                }
            }
            drawImageClip(images[3], sx, -shortState[paddlePtr2 + 3 + (byteState[4358] - 1) * 2] + shortState[paddlePtr2 + 7] + shortState[617], iL,
                    shortState[615] - shortState[paddlePtr2 + 3 + (byteState[4358] - 1) * 2] + shortState[paddlePtr2 + 7] + shortState[617], drawW, 24);
        }
        int sx = shortState[595 + (byteState[4358] - 1) * 3] - 3 + shortState[616];
        int iL = shortState[613] + shortState[595 + (byteState[4358] - 1) * 3] - 3 + shortState[616];
        int drawW = 6;
        if (sx < 0) {
            iL += -sx;
            drawW = 6 + sx;
            sx = 0;
            if (drawW < 0) {
                drawW = 0;
            }
        }
        drawImageClip(images[3], sx, -shortState[596 + (byteState[4358] - 1) * 3] - 3 - 1 + shortState[617], iL,
                shortState[615] - shortState[596 + (byteState[4358] - 1) * 3] - 3 - 1 + shortState[617], drawW, 6);
        // Five entries of three shorts each, starting at 595. The first entry used moves by three
        // shorts per step of byteState[4358] above 1.
        for (int j = 0; j < 5; j++) {
            int px = shortState[595 + j * 3 + (byteState[4358] - 1) * 3] - 3 + shortState[616];
            int pSrcX = shortState[613] + shortState[595 + j * 3 + (byteState[4358] - 1) * 3] - 3 + shortState[616];
            int py = -shortState[596 + j * 3 + (byteState[4358] - 1) * 3] - 6 - shortState[597 + j * 3 + (byteState[4358] - 1) * 3] + shortState[617];
            int pSrcY = shortState[615] - shortState[596 + j * 3 + (byteState[4358] - 1) * 3] - 6 + shortState[617] - shortState[597 + j * 3 + (byteState[4358] - 1) * 3];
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
        if ((flags[3] & 0x400) != 0) {
            int mx = shortState[595 + (byteState[4358] - 1) * 3] + shortState[616] - 7;
            int mSrcX = shortState[613] + shortState[595 + (byteState[4358] - 1) * 3] + shortState[616] - 7;
            int mW = 15;
            if (mx < 0) {
                mSrcX += -mx;
                mW = 15 + mx;
                mx = 0;
                if (mW < 0) {
                    mW = 0;
                }
            }
            drawImageClip(images[3], mx, -shortState[596 + (byteState[4358] - 1) * 3] + shortState[617] - 4 - shortState[597 + (byteState[4358] - 1) * 3] - 1, mSrcX,
                    shortState[615] - shortState[596 + (byteState[4358] - 1) * 3] + shortState[617] - 4 - shortState[597 + (byteState[4358] - 1) * 3] - 1, mW, 9);
        }
        if ((flags[3] & 0x200) != 0 || (flags[3] & 0x100) != 0) {
            int mx = shortState[595 + (byteState[4358] - 1) * 3] + shortState[616] - 6;
            int mSrcX = shortState[613] + shortState[595 + (byteState[4358] - 1) * 3] + shortState[616] - 6;
            int mW = 12;
            if (mx < 0) {
                mSrcX += -mx;
                mW = 12 + mx;
                mx = 0;
                if (mW < 0) {
                    mW = 0;
                }
            }
            drawImageClip(images[3], mx, -shortState[596 + (byteState[4358] - 1) * 3] + shortState[617] - 8 - shortState[597 + (byteState[4358] - 1) * 3] - 1, mSrcX,
                    shortState[615] - shortState[596 + (byteState[4358] - 1) * 3] + shortState[617] - 8 - shortState[597 + (byteState[4358] - 1) * 3] - 1, mW, 13);
        }
        if ((flags[3] & 0x10000) != 0) {
            int iCx;
            int deltaY;
            if (byteState[4386] == 0) {
                if (byteState[4387] == 0) {
                    iCx = -54;
                    deltaY = 72;
                } else {
                    iCx = 54;
                    deltaY = 72;
                }
            } else if (byteState[4387] == 0) {
                iCx = 54;
                deltaY = -79;
            } else {
                iCx = -54;
                deltaY = -79;
            }
            // A 50x27 patch at one of four fixed offsets from (75, 90), chosen by byteState[4386]
            // and byteState[4387].
            drawImageClip(images[3], 75 + iCx - 10, 90 + deltaY, shortState[613] + 75 + iCx - 10, shortState[615] + 90 + deltaY, 50, 27);
        }
    }

    /**
     * Keeps dispatching until byteState[13] drops below zero. Each handler shown here lowers it by
     * one, so the action entries run from byteState[14 + byteState[13]] down to byteState[14]. A
     * handler that leaves byteState[13] unchanged keeps this loop running forever.
     */
    private void runUntilIdle() {
        do {
            dispatchAction();
        } while (byteState[13] >= 0);
    }

    private void drawStats() {
        // shortState[624] scrolls the whole page upward, and every y below subtracts it.
        short y = shortState[624];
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
        graphics.setFont(Font.getFont(0, 1, 16));
        graphics.setColor(16771611);
        if (byteState[4390] > byteState[4402]) {
            drawOutlinedString(16771611, labels[93], 176 / 2, 133 - y + 1, 17);
        } else {
            drawOutlinedString(16771611, labels[92], 176 / 2, 133 - y + 1, 17);
        }
        drawOutlinedString(16758000, labels[53], 176 / 2, 2 - y, 17);
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(16771611);
        drawOutlinedString(16771611, "" + labels[48] + " - " + labels[49], 100, (19 - y) + 1, 17);
        // The first side's values start at 4391 and the second's at 4403, twelve apart. With more
        // than eleven rows, the first column reads byteState[4402] and beyond.
        for (int i = 0; i < (int) byteState[4384]; i++) {
            drawOutlinedString(16771611, "" + labels[52] + (i + 1), 0, 38 + i * 19 - y + 1, 20);
            drawOutlinedString(16771611, "" + ((int) byteState[4391 + i]) + "  -  " + ((int) byteState[4403 + i]), 100, 38 + i * 19 - y + 1, 17);
        }
        drawText("f", 128 + 4, 134 - y, 1);
        drawOutlinedString(16771611, labels[60], 2, (152 - y) + 1, 20);
        drawOutlinedString(16771611, labels[61], 2, (171 - y) + 1, 20);
        drawOutlinedString(16771611, "" + labels[38] + labels[5] + labels[37] + labels[62], 2, (190 - y) + 1, 20);
        drawOutlinedString(16771611, "" + labels[41] + labels[5] + labels[44], 2, (209 - y) + 1, 20);
        drawOutlinedString(16771611, "" + labels[42] + labels[5] + labels[44] + labels[62], 2, (228 - y) + 1, 20);
        drawOutlinedString(16771611, "" + labels[43] + labels[5] + labels[44], 2, (247 - y) + 1, 20);
        drawOutlinedString(16771611, labels[45], 2, (266 - y) + 1, 20);
        // The percentage is kept in tenths to show one decimal. Example: flags[28] 37 of flags[27]
        // 80 gives 462, shown as 46.2. flags[27] must be nonzero, since integer division by zero
        // throws ArithmeticException.
        int ePrc = (flags[28] * 1000) / flags[27];
        drawText("" + (ePrc / 10) + "." + (ePrc % 10), 176 - 2, (171 - y) + 8, 2);
        drawText("" + flags[29], 176 - 2, (190 - y) + 8, 2);
        drawText("" + flags[30], 176 - 2, (209 - y) + 8, 2);
        drawText("" + flags[31], 176 - 2, (228 - y) + 8, 2);
        drawText("" + flags[32], 176 - 2, (247 - y) + 8, 2);
        drawText("" + flags[34], 176 - 2, (266 - y) + 8, 2);
    }

    private void dispatchAction() {
        // The action code comes from the entry byteState[13] points at. A code with no case here
        // leaves byteState[13] as it is.
        switch (byteState[14 + byteState[13]]) {
            case 1:
                drawLeftSlide();
                break;
            case 11:
                drawSoundToggle();
                break;
            case 3:
                drawBallAnimation();
                break;
            case 10:
                drawDirectionalPad();
                break;
            case 8:
                drawPanelRight();
                break;
            case 4:
                drawEffectFrame();
                break;
            case 7:
                drawSidePanel();
                break;
            case 0:
                drawBackground();
                break;
            case 9:
                drawMainMenu();
                break;
            case 2:
                drawRightSlide();
                break;
        }
    }

    private void drawBallAnimation() {
        // With -1 in byteState[4441] nothing is drawn, but the action entry is still consumed
        // below.
        if (byteState[4441] != -1) {
            // When this difference is negative the paddles are drawn behind the ball, and when it
            // is positive they are drawn in front. At zero this method draws no paddles.
            if ((flags[115] - flags[118]) < 0) {
                drawPaddles(false);
            }
            // animTable holds eight ints per frame: source x, y, width and height of the sprite at
            // 0..3, and of its shadow at 4..7. Both are centred on x. The shadow sits at height
            // shortState[593] + 1, and the sprite is lifted a further shortState[594].
            int i = byteState[4441] * 8;
            drawImageClip(images[0], (shortState[592] + shortState[616]) - (animTable[i + 6] / 2), (0 - (shortState[593] + 1)) + shortState[617] - (animTable[i + 7] / 2), animTable[i + 4], animTable[i + 5], animTable[i + 6], animTable[i + 7]);
            if ((flags[2] & 0x200) != 0) {
                drawShadow();
            }
            drawImageClip(images[0], (shortState[592] + shortState[616]) - (animTable[i + 2] / 2), (0 - shortState[593]) + shortState[617] - animTable[i + 3] - shortState[594], animTable[i + 0], animTable[i + 1], animTable[i + 2], animTable[i + 3]);
            if ((flags[2] & 0x100) != 0) {
                drawShadow();
            }
            if ((flags[115] - flags[118]) > 0) {
                drawPaddles(true);
            } else if ((flags[2] & 0x1000) != 0) {
                drawSideBar();
            }
        }
        byte b = byteState[13];
        byteState[13] = (byte) (b - 1);
    }

    private void drawEffectFrame() {
        drawImageClip(images[0], (shortState[592] + shortState[616]) - 7, (0 - (shortState[593] + 1)) + shortState[617] - 4 - shortState[594], 105, 120, 15, 9);
        byte b = byteState[13];
        byteState[13] = (byte) (b - 1);
    }

    private void drawShadow() {
        drawImageClip(images[0], (shortState[592] + shortState[616]) - 6, (0 - (shortState[593] + 1)) + shortState[617] - 8 - shortState[594], 108, 107, 12, 13);
    }

    private void drawSideBar() {
        int iX = (shortState[592] + shortState[616]) - 3;
        int iL = 77 + shortState[592] - 3;
        int drawW = 6;
        if (iL < 0) {
            // A negative source x is clamped to 0, the destination moves right and the width
            // narrows. Example: iL -4 gives drawW 2 and iX 4 further right.
            iX -= iL;
            if ((drawW = 6 + iL) < 0) {
                drawW = 0;
            }
            iL = 0;
        }
        drawImageClip(images[2], iX, -9 + shortState[617], iL, 220, drawW, 10);
    }

    private void drawPanelRight() {
        int sy;
        int iX;
        int x;
        int drawH = 0;
        int drawY = 0;
        // byteState[4388] picks source row 46 or 0 of images[2].
        if (byteState[4388] == 0) {
            x = shortState[592] + shortState[616] - 7;
            sy = 46;
            iX = 216 + shortState[592] + 96 - 7;
        } else {
            x = shortState[592] + shortState[616] - 7;
            sy = 0;
            // Source x is held at 216 or more, and the destination moves right by the amount cut
            // off.
            if ((iX = 216 + (shortState[592] - 77 - 7)) < 216) {
                x += 216 - iX;
                iX = 216;
            }
        }
        // Drawn only while shortState[593] is 0 to 40. Outside that range drawH stays 0.
        int top = shortState[593] + shortState[594];
        if (0 <= shortState[593] && shortState[593] <= 40) {
            if (top >= 32) {
                drawY = -40 + shortState[617] + 3;
                drawH = 40 - shortState[593] + 1;
            } else {
                drawY = -top + shortState[617] - 6;
                drawH = shortState[594] + 6 + 4;
            }
        }
        drawImageClip(images[2], x, drawY, iX, sy + 37 + (drawY - shortState[617]), 15, drawH);
        byte b = byteState[13];
        byteState[13] = (byte) (b - 1);
    }

    private void drawPaddles(boolean draw) {
        int start = 0;
        int end = 4;
        int dir = 1;
        if (!draw) {
            start = 3;
            end = -1;
            dir = -1;
        } else if ((flags[2] & 0x1000) != 0) {
            drawSideBar();
        }
        // Slots run 3 down to 0 when drawn behind and 0 up to 3 when in front, so the overlap
        // order flips with depth. Slots holding -1 or -2 are skipped.
        for (int i = start; i != end; i += dir) {
            if (byteState[4443 + i] != -1 && byteState[4443 + i] != -2) {
                int offset1 = byteState[4443 + i] * 8;
                // courtSpeeds holds one x,y pair per value of byteState[4442], added to the source
                // position of every paddle frame.
                drawImageClip(images[0], (shortState[595 + i * 3] + shortState[616]) - (animTable[offset1 + 2] / 2), ((0 - shortState[596 + i * 3]) + shortState[617] - animTable[offset1 + 3]) - shortState[597 + i * 3], animTable[offset1 + 0] + courtSpeeds[byteState[4442] * 2], animTable[offset1 + 1] + courtSpeeds[(byteState[4442] * 2) + 1], animTable[offset1 + 2], animTable[offset1 + 3]);
            }
        }
    }

    private void drawLeftSlide() {
        int paddlePtr;
        int animPtr;
        if (byteState[4389] == 0) {
            paddlePtr = 533;
            animPtr = 4415;
        } else {
            paddlePtr = 562;
            animPtr = 4427;
        }
        int nX = shortState[paddlePtr + 0] + shortState[paddlePtr + 6] + shortState[616];
        int nY = (0 - shortState[paddlePtr + 1]) + shortState[paddlePtr + 7] + shortState[617];
        // The frame word packs the sheet row in its high byte and the column in its low byte, in
        // 22x24 cells. Example: 0x0203 selects row 2, column 3, source (66, 48).
        int nRowDisp = (shortState[paddlePtr + 8 + byteState[animPtr + 5]] & 65280) >> 8;
        int nColDisp = shortState[paddlePtr + 8 + byteState[animPtr + 5]] & 255;
        // From y 217 down, a 19x13 image pinned at y 207 replaces the frame. Bit 0x20000 of
        // flags[2] records which form was drawn.
        if (nY >= 220 - 3) {
            drawImageClip(images[0], nX + 1, 220 - 13, 45, 116, 19, 13);
            int[] iArr = flags;
            iArr[2] = iArr[2] | 131072;
        } else {
            drawImageClip(images[4 + byteState[4389]], nX, nY, nColDisp * 22, nRowDisp * 24, 22, 24);
            int[] iArr2 = flags;
            iArr2[2] = iArr2[2] & (-131073);
        }
        byte b = byteState[13];
        byteState[13] = (byte) (b - 1);
    }

    private void drawPadPanel() {
        int offset;
        if (byteState[4389] == 1) {
            offset = 533;
        } else {
            offset = 562;
        }
        int iX = shortState[offset + 0] + shortState[offset + 6] + shortState[616];
        int iL = 77 + shortState[offset + 0] + shortState[offset + 6];
        int drawW = 22;
        if (iL < 0) {
            iX -= iL;
            if ((drawW = 22 + iL) < 0) {
                drawW = 0;
            }
            iL = 0;
        }
        drawImageClip(images[2], iX, (0 - shortState[offset + 1]) + shortState[offset + 7] + shortState[617] + 24 - (13 - shortState[offset + 1]), iL, 220, drawW, 13 - shortState[offset + 1]);
    }

    private void drawRightSlide() {
        int paddlePtr;
        int animPtr;
        if (byteState[4389] == 1) {
            paddlePtr = 533;
            animPtr = 4415;
        } else {
            paddlePtr = 562;
            animPtr = 4427;
        }
        int nX = shortState[paddlePtr + 0] + shortState[paddlePtr + 6] + shortState[616];
        int nY = (0 - shortState[paddlePtr + 1]) + shortState[paddlePtr + 7] + shortState[617];
        int rowDisp = (shortState[paddlePtr + 8 + byteState[animPtr + 5]] & 65280) >> 8;
        int colDisp = shortState[paddlePtr + 8 + byteState[animPtr + 5]] & 255;
        // From y -24 up, a 19x13 image pinned at y 0 replaces the frame, and bit 0x40000 records
        // it. byteState[4389] ^ 1 picks whichever of images[4] and images[5] drawLeftSlide does
        // not use.
        if (nY <= -24) {
            drawImageClip(images[0], nX + 1, 0, 13, 116, 19, 13);
            int[] iArr = flags;
            iArr[2] = iArr[2] | 262144;
        } else {
            drawImageClip(images[4 + (byteState[4389] ^ 1)], nX, nY, colDisp * 22, rowDisp * 24, 22, 24);
            int[] iArr2 = flags;
            iArr2[2] = iArr2[2] & (-262145);
        }
        if ((flags[2] & 2048) != 0) {
            drawPadPanel();
        }
        byte b = byteState[13];
        byteState[13] = (byte) (b - 1);
    }

    private void drawSidePanel() {
        int offset;
        if (byteState[4389] == 1) {
            offset = 533;
        } else {
            offset = 562;
        }
        int ndX = shortState[offset + 0] + shortState[offset + 6];
        int ndY = shortState[offset + 1] + shortState[offset + 7] + 24;
        int dX = 0;
        int drawY = 0;
        int sx = 0;
        int drawWidth = 0;
        int drawHeight = 0;
        int sy;
        if (byteState[4388] == 0) {
            sy = 46;
            dX = ndX + shortState[616];
            drawWidth = -78 - ndX;
            sx = 216 + (ndX + 96);
        } else {
            sy = 0;
            // With byteState[4388] nonzero, everything left of x 78 is cut off. Example: a sprite
            // at ndX 70 keeps 14 columns, taken from source x 216.
            if (ndX + 22 >= 78) {
                if (ndX < 78) {
                    dX = 78 + shortState[616] - 1;
                    drawWidth = ndX + 22 - 78;
                    sx = 216;
                } else {
                    dX = ndX + shortState[616] - 1;
                    drawWidth = 22;
                    sx = 216 + (ndX - 78);
                }
            }
        }
        // Drawn only while ndY is 44 or less. From 21 to 44 the height is 44 - ndY + 1, so ndY 30
        // gives 15 rows.
        if (ndY <= 44) {
            if (ndY > 20) {
                drawY = -37 + shortState[617];
                drawHeight = 44 - ndY + 1;
            } else {
                drawY = 0 - shortState[offset + 1] + shortState[offset + 7] + shortState[617];
                drawHeight = 24;
            }
        }
        drawImageClip(images[2], dX, drawY, sx, sy + 37 + (drawY - shortState[617]), drawWidth, drawHeight);
        byte b = byteState[13];
        byteState[13] = (byte) (b - 1);
    }

    private void drawBackground() {
        drawImageClip(images[3], 0, 0 - 0, shortState[613], shortState[615], 176, 220);
        byte b = byteState[13];
        byteState[13] = (byte) (b - 1);
    }

    private void drawMenu(boolean showDialog) {
        int maxLevel1 = 0;
        int maxLevel0 = 0;
        // Both counters start at 1, with three steps of byteState[4385] per step of flags[20].
        // Example: flags[20] 4 and byteState[4385] 2 give 10, drawn as digits 1 and 0. It must
        // stay below 100 for the tens digit to stay within 0..9.
        int maxLevel = (flags[20] - 1) * 3 + (byteState[4385] - 1);
        if (maxLevel == 0) {
            maxLevel1 = 0;
        } else {
            maxLevel1 = maxLevel / 10;
        }
        if (maxLevel == 0) {
            maxLevel0 = 0;
        } else {
            maxLevel0 = maxLevel % 10;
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
        if (byteState[4379] == 2) {
            drawOutlinedString(16776960, "" + labels[68] + labels[5] + flags[20], 176 / 2, 1, 17);
        } else {
            drawOutlinedString(16776960, labels[10], 176 / 2, 1, 17);
        }
        drawOutlinedString(16776960, labels[48], 83, 24, 17);
        drawOutlinedString(16776960, labels[49], 123, 24, 17);
        drawOutlinedString(16776960, labels[50], 4, 43, 20);
        drawOutlinedString(16776960, labels[51], 4, 62, 20);
        if (byteState[4379] == 1) {
            drawOutlinedString(16776960, labels[52], 4, 81, 20);
            drawNumber(0, 2, 83, 81);
            drawNumber(1, 2, 123, 81);
        } else {
            drawOutlinedString(16776960, labels[94], 4, 81, 20);
            // Digits are 10x16 cells at y 90 of images[0], at x = digit * 10. A single digit is
            // centred at 98, and two digits sit at 93 and 103.
            if (maxLevel1 == 0) {
                drawImageClip(images[0], 98, 81, 0 + maxLevel0 * 10, 90, 10, 16);
            } else {
                drawImageClip(images[0], 93, 81, 0 + maxLevel1 * 10, 90, 10, 16);
                drawImageClip(images[0], 103, 81, 0 + maxLevel0 * 10, 90, 10, 16);
            }
        }
        drawNumber(0, 0, 83, 43);
        drawNumber(1, 0, 123, 43);
        drawNumber(0, 1, 83, 62);
        drawNumber(1, 1, 123, 62);
        if (showDialog) {
            graphics.setColor(15400725);
            graphics.fillRect(0, 99, 176, 220 - 99);
            drawOutlinedString(8913151, labels[58], 79, 109, 20);
            drawOutlinedString(8913151, labels[59], 79, 128, 20);
            // The cursor moves 17 pixels per step of byteState[49].
            drawImageClip(images[0], 65, 121 + 17 * byteState[49] - 8, 69, 76, 8, 11);
            return;
        }
        drawText(labels[54] + labels[5], 100 / 2, 186, 0);
        drawOutlinedString(16776960, labels[55], 75, 200, 36);
        graphics.drawString(labels[55], 75, 200, 36);
        if (byteState[26] == 0) {
            drawOutlinedString(16776960, labels[56], 125, 200, 36);
        } else {
            drawOutlinedString(16776960, labels[57], 125, 200, 36);
        }
    }
}
