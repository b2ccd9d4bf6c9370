/*
 * Static drawing helpers for a 240x320 MIDP screen: clipped image and sprite-sheet drawing, digit
 * strings from the sheets in Assets.numberImages, a packed 11x11 bitmap font loaded from a
 * resource when the class initialises, outlined text and a small progress bar. Two pieces of
 * shared state shape the calls. One is a stored clip rectangle that the image-region methods apply
 * only while setClipEnabled(true) is in force. The other is the bounds from setBounds, which trim
 * number clips and filter font pixels while all four values are positive. The clipped drawing
 * methods reset the Graphics clip when done, some to the screen and some to a 30000-px square, so
 * a caller's clip does not survive them.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {
    private static boolean clipEnabled = false;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    /**
     * Indexed like Assets.numberImages: [0] is a glyph cell's width in the sheet and the clip
     * width, [1] the glyph height, and [2] the step between drawn digits, which can be narrower
     * than the cell; row 4 has 9-px cells, 12 px tall, with a 9-px step.
     */
    private static final byte[][] glyphSizes = new byte[][] {
            {
                    18, 22, 18
            },
            {6, 8, 7},
            {6, 7, 5},
            {12, 17, 12},
            {9, 12, 9},
            {5, 7, 4},
            {24, 31, 20}
    };

    // 绘制对话框的"是/否"按钮
    public static void drawYesNo(Graphics g) {
        // Two green labels one line height above y 314: the first anchored TOP|LEFT at x 0 (anchor
        // 20), the second TOP|RIGHT at x 240 (anchor 24).
        drawColoredString(g, "是", 0, 314 - FontMetrics.lineHeight, 20, 65280);
        drawColoredString(g, "否", 240, 314 - FontMetrics.lineHeight, 24, 65280);
    }

    // 在屏幕水平中心绘制图片；x 和 transform 参数不起作用
    public static void drawImageAt(Graphics g, Image img, int x, int transform, int y, int anchor) {
        // Clips to the screen for this draw, then widens the clip to 30000 px for whatever is
        // drawn next.
        g.setClip(0, 0, 240, 320);
        int posX = 120;
        int regionTransform = 0;
        if (regionTransform == 0) {
            g.drawImage(img, posX, y, anchor);
        } else {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), toRegionTransform(regionTransform), posX, y, anchor);
        }
        g.setClip(0, 0, 30000, 30000);
    }

    /**
     * Maps this class's transform codes 0–7 to the Sprite TRANS values that Graphics.drawRegion
     * takes; codes 4–7 all become quarter-turn transforms, which drawImageClipped relies on when
     * it swaps the clip size, and unknown codes give no transform.
     */
    private static final int toRegionTransform(int val) {
        switch (val) {
            case 1:
                return 2; // 水平翻转
            case 2:
                return 1; // 垂直翻转
            case 3:
                return 3; // 180度旋转
            case 4:
                return 5; // 90度旋转
            case 5:
                return 7; // 水平翻转 + 90度旋转
            case 6:
                return 4; // 水平翻转 + 270度旋转
            case 7:
                return 6; // 270度旋转
            default:
                return 0; // 不变换
        }
    }

    // 绘制图片区域
    public static void drawImageRegion(Graphics g, Image img,
            int srcX, int srcY, int width, int height, int transform, int x, int y) {
        // A zero or negative size draws nothing and leaves the clip as it was. With clipping
        // enabled the stored rectangle replaces the current clip; otherwise the caller's clip
        // stays. The untransformed path then intersects it with the target box and shifts the
        // whole image so only the source region shows, so srcX 40 drawn at x 100 places the image
        // at x 60.
        if (width > 0 && height > 0) {
            if (clipEnabled) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            if (transform == 0) {
                g.clipRect(x, y, width, height);
                g.drawImage(img, x - srcX, y - srcY, 0);
            } else {
                try {
                    // drawRegion throws IllegalArgumentException when the source region falls
                    // outside the image; here it is caught and printed, and the clip is still
                    // reset below.
                    g.drawRegion(img, srcX, srcY, width, height,
                            toRegionTransform(transform), x, y, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            g.setClip(0, 0, 30000, 30000);
        }
    }

    // 启用或禁用裁剪区域
    public static void setClipEnabled(boolean enable) {
        clipEnabled = enable;
    }

    // 设置裁剪区域
    public static void setClipRect(int x, int y, int width, int height) {
        // Kept until replaced; only drawImageRegion and drawImageClipped read it, and only while
        // clipping is enabled.
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    // 绘制裁剪后的图片区域
    public static void drawImageClipped(Graphics g, Image img,
            int srcX, int srcY, int width, int height, int transform, int drawX, int drawY) {
        if (width > 0 && height > 0) {
            // Unlike drawImageRegion this starts from the full screen and intersects the stored
            // rectangle, so the stored clip cannot reach past the screen.
            g.setClip(0, 0, 240, 320); // 设置默认裁剪区域
            if (clipEnabled) {
                g.clipRect(clipX, clipY, clipWidth, clipHeight);
            }

            if (transform == 0) {
                g.clipRect(drawX, drawY, width, height); // 不变换，直接按偏移绘制
                g.drawImage(img, drawX - srcX, drawY - srcY, 0);
            } else {
                // 旋转 90/270 度时宽高互换
                if (transform < 4) {
                    // Codes below 4 keep the source orientation; 4 and above use a height-by-width
                    // clip, so a 16x32 region turned a quarter covers 32x16.
                    g.clipRect(drawX, drawY, width, height);
                } else {
                    g.clipRect(drawX, drawY, height, width);
                }
                // There is no catch here, unlike in drawImageRegion, so an out-of-image region
                // throws to the caller.
                g.drawRegion(img, srcX, srcY, width, height,
                        toRegionTransform(transform), drawX, drawY, 0);
            }
            g.setClip(0, 0, 30000, 30000);
        }
    }

    // 绘制对齐的精灵
    public static void drawAnchoredSprite(Graphics g, int index, int x, int y, int spriteIndex, int anchor) {
        // Anchors follow the Graphics constants (3 HCENTER|VCENTER, 17 HCENTER|TOP, 40
        // BOTTOM|RIGHT and so on), using the step [2] as width and [1] as height; 20 and unknown
        // anchors keep x and y as the top-left. The clip then shows one cell, and the sheet is
        // shifted so cell index + 10 shows: the cells after the ten digits drawNumber uses, so
        // index 0 with 9-px cells shifts the sheet 90 px left.
        switch (anchor) {
            case 6:
                y -= glyphSizes[spriteIndex][1] >> 1;
                break;
            case 3:
                x -= glyphSizes[spriteIndex][2] >> 1;
                y -= glyphSizes[spriteIndex][1] >> 1;
                break;
            case 24:
                x -= glyphSizes[spriteIndex][2];
                break;
            case 10:
                x -= glyphSizes[spriteIndex][2];
                y -= glyphSizes[spriteIndex][1] >> 1;
                break;
            case 33:
                x -= glyphSizes[spriteIndex][2] >> 1;
                y -= glyphSizes[spriteIndex][1];
                break;
            case 40:
                x -= glyphSizes[spriteIndex][2];
                y -= glyphSizes[spriteIndex][1];
                break;
            case 17:
                x -= glyphSizes[spriteIndex][2] >> 1;
                // 保持y值不变
                break;
            case 36:
                y -= glyphSizes[spriteIndex][1];
                break;
            default:
                break;
        }

        // 设置裁剪区域
        g.setClip(x, y, glyphSizes[spriteIndex][0], glyphSizes[spriteIndex][1]);
        // 绘制图像
        g.drawImage(Assets.numberImages[spriteIndex],
                x - glyphSizes[spriteIndex][0] * (index + 10), y, 20);
        // 重置裁剪区域为全屏
        g.setClip(0, 0, 240, 320);
    }

    /**
     * remainingDigits is used only for counting digits. The bound fields hold the values from
     * setBounds.
     */
    private static int remainingDigits;
    private static int boundMinX;
    private static int boundMaxX;
    private static int boundMinY;
    private static int boundMaxY;

    // 绘制数字
    public static void drawNumber(Graphics graphics, int number, int x, int y, int spriteIndex, int anchor) {
        // Only remainingDigits is worn down to measure the digit count; number itself is consumed
        // later by the drawing loop.
        remainingDigits = number;

        // 根据锚点调整起始位置
        switch (anchor) {
            case 10:
                y -= glyphSizes[spriteIndex][1] >> 1;
                break;
            case 33:
                do {
                    x += glyphSizes[spriteIndex][2] >> 1;
                } while ((remainingDigits /= 10) != 0);
                y -= glyphSizes[spriteIndex][1];
                break;
            case 36:
                do {
                    x += glyphSizes[spriteIndex][2];
                } while ((remainingDigits /= 10) != 0);
                y -= glyphSizes[spriteIndex][1];
                break;
            case 40:
                y -= glyphSizes[spriteIndex][1];
                break;
            case 3:
                do {
                    x += glyphSizes[spriteIndex][2] >> 1;
                } while ((remainingDigits /= 10) != 0);
                y -= glyphSizes[spriteIndex][1] >> 1;
                break;
            case 6:
                do {
                    x += glyphSizes[spriteIndex][2];
                } while ((remainingDigits /= 10) != 0);
                y -= glyphSizes[spriteIndex][1] >> 1;
                break;
            case 17:
                do {
                    x += glyphSizes[spriteIndex][2] >> 1;
                } while ((remainingDigits /= 10) != 0);
                break;
            case 0:
            case 20:
                do {
                    x += glyphSizes[spriteIndex][2];
                } while ((remainingDigits /= 10) != 0);
                break;
            default:
                break;
        }

        // 从个位开始向左绘制每一位数字
        do {
            // Drawing starts at the last digit and moves left, and the do-while still draws one
            // digit for 0; each clip shows one cell, and the sheet is shifted by the digit times
            // the cell width.
            x -= glyphSizes[spriteIndex][2];
            // If any bound is unset (≤ 0), the plain glyph clip is used. Otherwise the clip is
            // trimmed vertically to the boundMinY and boundMaxY band set by setBounds.
            if (boundMinY <= 0 || boundMaxY <= 0 || boundMinX <= 0 || boundMaxX <= 0) {
                graphics.setClip(x, y, glyphSizes[spriteIndex][0],
                        glyphSizes[spriteIndex][1]);
            } else {
                // With a 12-px glyph at y 195 and boundMaxY 200 the clip height becomes 5, showing
                // rows 195–199.
                graphics.setClip(x, y > boundMinY ? y : boundMinY, glyphSizes[spriteIndex][0],
                        y + glyphSizes[spriteIndex][1] > boundMaxY
                                ? boundMaxY - y
                                : glyphSizes[spriteIndex][1]);
            }
            // 绘制当前位的数字
            graphics.drawImage(Assets.numberImages[spriteIndex],
                    x - number % 10 * glyphSizes[spriteIndex][0], y, 20);
        } while ((number /= 10) != 0);

        // 重置裁剪区域为全屏
        graphics.setClip(0, 0, 240, 320);
    }

    // 以指定颜色填充矩形区域
    public static void fillRectColor(Graphics g, int color, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    // 以指定颜色绘制文本
    public static void drawColoredString(Graphics g, String text, int x, int y, int anchor, int color) {
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    // 根据类型绘制图标
    public static void drawIconByType(Graphics g, int type, int index, int x, int y) {
        // Types 0, 1 and 2 draw a positive value as a number from sheets 3, 0 and 4,
        // bottom-centred (anchor 33) on (x, y); zero or negative draws nothing. Type 3 with index
        // 0 draws a 40x22 cell from sheet 0 at source x 180 with its corner at (x - 20, y - 20),
        // and any other index draws a blue label centred on its baseline (anchor 65); other types
        // draw nothing.
        switch (type) {
            case 0:
                if (index > 0) {
                    drawNumber(g, index, x, y, 3, 33);
                    break;
                }
                break;
            case 1:
                if (index > 0) {
                    drawNumber(g, index, x, y, 0, 33);
                    break;
                }
                break;
            case 2:
                if (index > 0) {
                    drawNumber(g, index, x, y, 4, 33);
                    break;
                }
                break;
            case 3:
                switch (index) {
                    case 0:
                        drawImageClipped(g, Assets.numberImages[0], 60 * 3, 0, 40, 22, 0, x - 20, y - 20);
                        break;
                    default:
                        g.setColor(0xFF);
                        g.drawString("其他状态", x, y, 65);
                        break;
                }
                break;
            default:
                break;
        }
    }

    // 绘制带描边的文本
    public static void drawOutlinedText(Graphics g, String text, int x, int y,
            int typeFlag, int color, int iconSize) {
        // Draws at a fixed spot, centred on x 120: eight white copies at every one-pixel neighbour
        // of the red copy at baseline 316 give the red text a one-pixel white outline.
        g.setFont(FontMetrics.font);
        g.setColor(16777215);
        int anchor = 65;
        int textX = 120;
        int textY = 315;

        g.drawString(text, textX, textY, anchor);
        g.drawString(text, textX - 1, textY + 1, anchor);
        g.drawString(text, textX - 1, textY, anchor);
        g.drawString(text, textX - 1, textY + 2, anchor);
        g.drawString(text, textX + 1, textY, anchor);
        g.drawString(text, textX, textY + 2, anchor);
        g.drawString(text, textX + 1, textY + 1, anchor);
        g.drawString(text, textX + 1, textY + 2, anchor);
        g.setColor(16711680);
        g.drawString(text, textX, textY + 1, anchor);
    }

    // 设置绘制边界
    public static void setBounds(int minY, int maxY, int minX, int maxX) {
        // The Y range comes first, then the X range; setting any of the four to 0 or less switches
        // the bounds off for both drawNumber and drawGlyph.
        boundMinY = minY;
        boundMaxY = maxY;
        boundMinX = minX;
        boundMaxX = maxX;
    }

    // 检查给定点是否在边界内
    private static boolean isInBounds(int x, int y) {
        // The comparisons are strict, so a pixel exactly on a bound is dropped: with boundMinX 10
        // a pixel at x 10 is skipped and one at x 11 is drawn.
        if (boundMinY <= 0 || boundMaxY <= 0 || boundMinX <= 0 || boundMaxX <= 0) {
            return true;
        }
        return x > boundMinX && x < boundMaxX && y > boundMinY && y < boundMaxY;
    }

    // 字体数据中当前读取的位置
    private static int glyphOffset = 0;

    // 每个字形占用的字节数
    private static final int GLYPH_BYTES = 18;

    // 当前绘制的像素坐标
    private static int pixelX;
    private static int pixelY;

    // 调色板，按字形的行号取色，超出长度时使用最后一个颜色
    private static final int[][] paletteColors = new int[][] {
            {16710624, 16710624, 16510922, 16112550, 16112550, 15577193, 15577193, 15577193, 14909011, 14241873, 14241873},
            {11009530, 11009530, 11009530, 5961978, 3142650, 253943, 253943, 253943, 46320, 298474, 298474},
            {16727454, 16727454, 16727454, 16588409, 16588409, 16725760, 16725760, 16725760, 16725760, 16725760, 16725760},
            {15531987},
            {9552538},
            {8888263}
    };

    /**
     * Packed glyph bitmaps at 18 bytes per character code, indexed from code 0; it stays null if
     * loading fails.
     */
    private static byte[] fontData;

    // 加载字体文件
    static {
        // Loaded once per class. The file is a 4-byte length followed by that many bytes, read in
        // full.
        if (fontData == null) {
            DataInputStream dis = new DataInputStream(
                    SplashScreen.getInstance().getClass().getResourceAsStream("/u/font.hy"));
            try {
                fontData = new byte[dis.readInt()];
                dis.readFully(fontData);
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 绘制文字
    public static void drawGlyph(Graphics g, int charCode, int paletteIndex, int x, int y) {
        // 定位字符数据
        glyphOffset = charCode * GLYPH_BYTES;

        // 逐行绘制 11 行点阵
        for (int index = 0; index < 11; index++) {
            // 设置颜色，-1 时保持当前颜色
            if (paletteIndex != -1) {
                // Palette 3 has one colour, so every row uses it; palette 0 has 11 entries, one
                // per row.
                int length = paletteColors[paletteIndex].length;
                int color;
                if (index > length - 1) {
                    color = paletteColors[paletteIndex][length - 1];
                } else {
                    color = paletteColors[paletteIndex][index];
                }
                g.setColor(color);
            }

            // Rows are packed in pairs of 3 bytes. An even row takes all 8 bits of one byte and
            // the top 3 of the next, without advancing. The odd row then takes the low 4 bits of
            // that same byte and the top 7 of a third byte, leaving bit 4 and bit 0 unused. The 11
            // rows of 11 pixels read 17 of the 18 bytes.
            if ((index & 1) == 0) { // 偶数行
                // 绘制 8 位
                for (int bit = 0; bit < 8; bit++) {
                    if ((fontData[glyphOffset] & 1 << 7 - bit) != 0) {
                        pixelX = x + bit;
                        pixelY = y + index;
                        if (isInBounds(pixelX, pixelY)) {
                            // Each set bit is drawn as a zero-length line, one pixel, and only if
                            // isInBounds accepts it.
                            g.drawLine(pixelX, pixelY, pixelX, pixelY);
                        }
                    }
                }
                glyphOffset++;
                // 绘制 3 位
                for (int bit = 0; bit < 3; bit++) {
                    if ((fontData[glyphOffset] & 1 << 7 - bit) != 0) {
                        pixelX = x + bit + 8;
                        pixelY = y + index;
                        if (isInBounds(pixelX, pixelY)) {
                            g.drawLine(pixelX, pixelY, pixelX, pixelY);
                        }
                    }
                }
            } else { // 奇数行
                // 绘制 4 位
                for (int bit = 0; bit < 4; bit++) {
                    if ((fontData[glyphOffset] & 1 << 3 - bit) != 0) {
                        pixelX = x + bit;
                        pixelY = y + index;
                        if (isInBounds(pixelX, pixelY)) {
                            g.drawLine(pixelX, pixelY, pixelX, pixelY);
                        }
                    }
                }
                glyphOffset++;
                // 绘制 7 位
                for (int bit = 0; bit < 7; bit++) {
                    if ((fontData[glyphOffset] & 1 << 7 - bit) != 0) {
                        pixelX = x + bit + 4;
                        pixelY = y + index;
                        if (isInBounds(pixelX, pixelY)) {
                            g.drawLine(pixelX, pixelY, pixelX, pixelY);
                        }
                    }
                }
                glyphOffset++;
            }
        }
    }

    /**
     * Icons are glyph codes drawn 12 px apart. Alignment 2 centres the row (6 px per icon) and
     * falls into case 1's 6-px vertical centring; 3 centres it and lifts it a full 12 px; others
     * draw from the top-left. Three icons at x 120 with alignment 2 are drawn at 102, 114 and 126.
     */
    public static void drawIconRow(Graphics g, short[] icons, int paletteIndex, int x, int y, int alignment) {
        switch (alignment) {
            case 2:
                // 水平居中，并继续做垂直调整
                x -= icons.length * 6;
            case 1:
                y -= 6;
                break;
            case 3:
                x -= icons.length * 6;
                y -= 12;
                break;
            default:
                break;
        }

        // 遍历每个图标编号
        for (int index = 0; index < icons.length; index++) {
            // 绘制当前图标
            drawGlyph(g, icons[index], paletteIndex, x, y);
            // 更新 x 坐标以定位下一个图标
            x += 12;
        }
    }

    // 绘制进度条
    public static void drawProgressBar(Graphics g, int value, int maxValue, int x, int y) {
        // x and y are shifted by RenderFlags.cameraX and cameraY into screen space; the border
        // spans from x - 13 to x + 12 around that point.
        g.setClip(0, 0, 240, 320); // 设置默认裁剪区域

        // 绘制边框
        g.setColor(0); // 黑色边框
        g.drawRect(x - RenderFlags.cameraX - 13, y - RenderFlags.cameraY - 2, 25, 3);

        // 填充背景和进度
        g.setColor(4473924); // 深灰色填充
        g.fillRect(x - RenderFlags.cameraX - 12, y - RenderFlags.cameraY - 1, 24, 2);

        g.setColor(15874591); // 亮色填充
        // The fill width is value * 24 / maxValue in whole pixels, so 30 of 60 gives 12, and a
        // maxValue of 0 throws ArithmeticException; the bright row sits above the dark one.
        g.fillRect(x - RenderFlags.cameraX - 12, y - RenderFlags.cameraY - 1, value * 24 / maxValue, 1);

        g.setColor(10299161); // 深色填充
        g.fillRect(x - RenderFlags.cameraX - 12, y - RenderFlags.cameraY, value * 24 / maxValue, 1);

        g.setClip(0, 0, 30000, 30000); // 重置裁剪区域
    }
}
