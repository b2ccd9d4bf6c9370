/*
 * Shows one dialog at a time on a 240x320 screen. The start methods fill shared fields with the
 * text, layout and colour for a mode. render draws that mode's box each frame and also steps a
 * typewriter reveal, and advance, on a key press, either finishes the current page or turns to the
 * next. Text wraps two lines per page, and a backslash followed by one code character changes the
 * colour of the text after it. resolveEvent picks the mode for a speaker and expression, loading a
 * portrait into GameMenu.tileMaps from a table read when the first instance is built. Every start
 * method sets RenderFlags.dialogOpen; advance clears it after the last page, while showTitle and
 * renderTitle run a separate timed banner through RenderFlags.titleActive.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class DialogBox {
    // 常量
    private static final int DEFAULT_TEXT_COLOR = 0xFFFFFF;
    private static final int COLOR_RED = 0xFF0000;
    private static final int COLOR_YELLOW = 0xFFFF00;
    private static final int COLOR_GREEN = 0x00FF00;

    /**
     * The blink counter runs from 0 to BLINK_INTERVAL and then wraps, and the page arrow shows
     * while it is above BLINK_THRESHOLD, so on 5 of every 11 frames.
     */
    private static final int BLINK_INTERVAL = 10;
    private static final int BLINK_THRESHOLD = 5;

    // 状态常量
    private static final int STATE_TYPING = 0;
    /**
     * In STATE_TYPING each render call reveals one more glyph; STATE_BLINK holds a full page, or
     * the end of the text, with the arrow blinking.
     */
    private static final int STATE_BLINK = 1;

    private static DialogBox instance;

    private DialogBox() {
        // eventTable is static, so the resource is read once even if this constructor runs again;
        // if the read fails the stack trace is printed and eventTable stays null.
        if (eventTable == null) {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/s/nh.hy"));
            try {
                eventTable = ResourceReader.readByteTable(dis);
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the shared instance on the first call and returns that same object afterwards.
     */
    public static DialogBox getInstance() {
        if (instance == null) {
            instance = new DialogBox();
        }
        return instance;
    }

    // 字段
    private byte mode; // -1: 立绘, 0: 名字, 2/3: 一般对话框
    /**
     * Counts pages turned by advance; several start methods reset it to 0.
     */
    private int pageCount;
    /**
     * Computed by startList and used by render mode 9 to centre the list frame vertically.
     */
    private int listHeight;
    private int state = STATE_TYPING; // 默认状态
    private int blinkCounter = 0;
    /**
     * Half of the pixels left over when the wrap width is not a multiple of the glyph width, so
     * the text block sits centred in its box.
     */
    private int offsetX;
    /**
     * Wherever it is set it is two lines' worth, charsPerLine shifted left by one.
     */
    private int charsPerPage;
    private int charsPerLine;
    /**
     * Exclusive end index in text of what has been revealed; it also counts escape pairs, so it
     * runs ahead of tick.
     */
    private int position;
    /**
     * Visible glyphs revealed since the text started, escape pairs excluded, so tick %
     * charsPerPage marks page breaks by glyphs actually shown.
     */
    private int tick;
    /**
     * Index in text where the current page starts; mode 9 reuses it as the index into
     * Assets.dropTables.
     */
    private int lineStart;
    private String speaker = "";
    private int textColor = DEFAULT_TEXT_COLOR;
    private int accentColor = DEFAULT_TEXT_COLOR;
    /**
     * Colour set by the most recent escape drawn; advance copies it into textColor so a colour
     * change carries on to the next page.
     */
    private int lastColor = DEFAULT_TEXT_COLOR;
    private char[] text;
    private short[] iconIds;
    private char[] secondLine;
    private char[] altText;
    private String title;
    private int titleColor;
    private int titleFrames = 0;

    // 事件表
    public static byte[][] eventTable;

    /**
     * The reveal is stepped once per call before anything is drawn, so the call rate sets the
     * typing speed.
     */
    public final void render(Graphics g) {
        switch (state) {
            case STATE_TYPING: // 逐字显示
                // A backslash, its code and the glyph after them are revealed together, so one
                // call shows one visible glyph; for "a\\xb" position goes 0→1 on the first call
                // and 1→4 on the second, while tick goes to 1, then 2.
                if (text[position] == '\\') {
                    position++;
                    position++;
                }
                position++;
                tick++;
                // The page ends by visible count or at the end of the text; with charsPerPage 34
                // the first page stops after 34 glyphs however many escapes it held.
                if (tick % charsPerPage == 0 || position == text.length) {
                    state = STATE_BLINK;
                }
                break;
            case STATE_BLINK:
                if (++blinkCounter > BLINK_INTERVAL) {
                    blinkCounter = 0;
                }
                break;
        }
        // Modes -1 and 0 fall through, so a portrait mode also draws the name plate and both also
        // draw the main text box; every other mode draws only its own box.
        switch (mode) {
            case -1:
                // Side 0 sets the portrait origin to (0, 260) and side 1 to (240, 260); other
                // values keep the previous origin. The portrait is painted, then stepped once per
                // frame.
                if (GameMenu.tileMaps != null) {
                    switch (GameMenu.tileMaps.side) {
                        case 0:
                            GameMenu.tileMaps.setOrigin(0, 260);
                            break;
                        case 1:
                            GameMenu.tileMaps.setOrigin(240, 260);
                            break;
                    }
                    GameMenu.tileMaps.paint(g);
                    GameMenu.tileMaps.update();
                }
                // Fall through
            case 0:
                // An empty speaker draws no plate. On side 0 the plate is flush with the right
                // edge; on side 1, or with no portrait, it sits at the left edge. It is 10 px
                // wider than the name, so a 4-glyph name at charWidth 12 gives a 58-px plate at x
                // 182 on side 0; other side values draw none.
                if (!speaker.equals("")) {
                    if (GameMenu.tileMaps != null) {
                        switch (GameMenu.tileMaps.side) {
                            case 0:
                                GameMenu.getInstance().paintFrame(g, 25,
                                        240 - speaker.length() * FontMetrics.charWidth - 10, 222,
                                        speaker.length() * FontMetrics.charWidth + 10, 26);
                                ScreenRenderer.drawColoredString(g, speaker, 235 - (speaker.length() * FontMetrics.charWidth >> 1),
                                        236 - FontMetrics.baselineOffset, 17, DEFAULT_TEXT_COLOR);
                                break;
                            case 1:
                                GameMenu.getInstance().paintFrame(g, 25, 0, 222, speaker.length() * FontMetrics.charWidth + 10, 26);
                                ScreenRenderer.drawColoredString(g, speaker,
                                        (speaker.length() * FontMetrics.charWidth >> 1) + 5, 236 - FontMetrics.baselineOffset, 17, DEFAULT_TEXT_COLOR);
                                break;
                        }
                    } else {
                        GameMenu.getInstance().paintFrame(g, 25, 0, 222, speaker.length() * FontMetrics.charWidth + 10, 26);
                        ScreenRenderer.drawColoredString(g, speaker, (speaker.length() * FontMetrics.charWidth >> 1) + 5,
                                236 - FontMetrics.baselineOffset, 17, DEFAULT_TEXT_COLOR);
                    }
                }
            case 2: // RED
            case 3: // YELLOW
                int textStartX = 15 + offsetX;
                int textStartY = 277 - FontMetrics.baselineOffset;
                int lineHeight = 25;

                GameMenu.getInstance().paintFrame(g, 27, 0, 255, 240, 65);

                // currentIndex counts only drawn glyphs, so escape pairs take no layout slot; each
                // glyph goes to column lineOffset % charsPerLine and to a row 25 px lower per
                // line, so with 17 per line the 18th glyph starts the second row.
                int currentIndex = lineStart;
                // Each frame starts from the page's starting colour because the escapes on the
                // page are replayed on every draw.
                g.setColor(textColor);

                for (int i = lineStart; i < position; i++) {
                    // "\\" 后跟颜色码，切换之后文字的颜色
                    if (text[i] == '\\') {
                        lastColor = FontMetrics.colorForCode(text[i + 1], textColor);
                        g.setColor(lastColor);
                        // This moves past the backslash and its colour code and draws the char
                        // after them, which the reveal counts with the escape. The colour persists
                        // into later pages through lastColor.
                        i += 2;
                    }

                    int lineOffset = currentIndex - lineStart;
                    int x = textStartX + (lineOffset % charsPerLine) * FontMetrics.charWidth;
                    int y = textStartY + (lineOffset / charsPerLine) * lineHeight;

                    g.drawChar(text[i], x, y, 20);
                    currentIndex++;
                }

                if (state == STATE_BLINK && blinkCounter > BLINK_THRESHOLD) {
                    g.setColor(COLOR_GREEN);
                    g.fillTriangle(120, 315, 115, 312, 125, 312);
                }
                break;
            // Draws the whole text at once in one row centred on x 120, taking the width from the
            // full array length; the reveal position is not used.
            case 1: // 中央对话框
                int dialogHeight = 52;
                int textY = 162;
                GameMenu.getInstance().paintFrame(g, 15, 32, 138, 176, dialogHeight);
                g.setColor(textColor);

                int totalWidth = text.length * FontMetrics.charWidth;
                int textX = 120 - (totalWidth >> 1);

                for (int i = 0; i < text.length; i++) {
                    if (text[i] == '\\') {
                        lastColor = FontMetrics.colorForCode(text[i + 1], textColor);
                        g.setColor(lastColor);
                        i += 2;
                    }
                    g.drawChar(text[i], textX + i * FontMetrics.charWidth, textY - FontMetrics.baselineOffset, 20);
                }
                break;
            // Both lines are drawn whole, centred on x 120 by anchor 17 (HCENTER|TOP).
            case 4: // 两行对话框
                GameMenu.getInstance().paintFrame(g, 15, 0, 123, 240, 72);
                g.setColor(textColor);
                g.drawChars(text, 0, text.length, 120, 28 + 120 - FontMetrics.baselineOffset, 17);
                g.drawChars(secondLine, 0, secondLine.length, 120, 152 + 20 - FontMetrics.baselineOffset, 17);
                break;
            case 5: // 单行居中对话框
                GameMenu.getInstance().paintFrame(g, 15, 30 + 3, 131, 174, 56);
                g.setColor(textColor);
                g.drawChars(text, 0, text.length, 120, 128 + 32 - FontMetrics.baselineOffset, 17);
                break;
            // Draws every character with no reveal, wrapped at the charsPerLine and offsetX that
            // startText derives from a 160-px width, rows FontMetrics.lineHeight apart; escapes
            // are not interpreted here.
            case 6: // 多行居中对话框
                GameMenu.getInstance().paintFrame(g, 15, 30 + 3, 106, 174, 101);
                g.setColor(textColor);
                short index = 0;
                while (index < text.length) {
                    int x = 40 + offsetX + (index % charsPerLine) * FontMetrics.charWidth;
                    int y = 108 + 12 + (index / charsPerLine) * FontMetrics.lineHeight;
                    g.drawChar(text[index], x, y, 20);
                    index++;
                }
                break;
            case 7: // 带图标对话框
                GameMenu.getInstance().paintFrame(g, 15, 0, 123, 240, 72);
                g.setColor(textColor);
                g.drawChars(text, 0, text.length, 120, 28 + 120 - FontMetrics.baselineOffset, 17);
                g.setColor(accentColor);
                // Palette -1 makes drawIconRow keep the current colour, so the icons take
                // accentColor; alignment 2 centres the row on x 120.
                ScreenRenderer.drawIconRow(g, iconIds, -1, 120, 208 - 36, 2);
                break;
            // Items start at listStartY + 6 + (lineHeight + 3) * (i + 1), with 13 px more for each
            // full pair passed, so item 2 gets one extra 13; the frame grows 12 px per item on top
            // of listHeight.
            case 9: // 列表对话框
                int itemCount = Assets.dropTables[lineStart].length;
                int itemHeight = 12;
                int listStartY = 160 - (listHeight >> 1);
                GameMenu.getInstance().paintFrame(g, 15, 32, listStartY - 10, 176, listHeight + 12 + itemCount * itemHeight);

                g.setColor(DEFAULT_TEXT_COLOR);
                g.drawString("真可惜,未能获得:", 120, listStartY + 4, 17);

                for (byte i = 0; i < itemCount; i++) {
                    GameMenu.getInstance().paintNameWithCount(g, Assets.dropTables[lineStart][i][0], Assets.dropTables[lineStart][i][1],
                            65 + 20, listStartY + 6 + (FontMetrics.lineHeight + 3) * (i + 1) + (i >> 1) * 13,
                            Assets.dropTables[lineStart][i][2], 0);
                }
                break;
            case 10: // 带图标和附加文本的对话框
                GameMenu.getInstance().paintFrame(g, 15, 0, 123, 240, 72);
                g.setColor(textColor);
                g.drawChars(text, 0, text.length, 120, 28 + 120 - FontMetrics.baselineOffset, 17);
                g.setColor(accentColor);
                ScreenRenderer.drawIconRow(g, iconIds, -1, 120, 208 - 36, 2);
                g.setColor(textColor);
                g.drawChars(altText, 0, altText.length, 168, 163, 17);
                break;
        }
    }

    /**
     * Acts only on a call where InputState.isPressed(4112) is true, and otherwise returns without
     * changes.
     */
    public final void advance() {
        if (!InputState.isPressed(4112)) {
            return;
        }
        switch (state) {
            case STATE_TYPING: // 逐字显示
                // Repeats render's reveal step up to the page boundary or the end, so a press
                // while typing shows the rest of the page at once. The do-while runs at least
                // once, because at a page start tick is already a multiple of charsPerPage.
                do {
                    if (text[position] == '\\') {
                        position++;
                        position++;
                    }
                    position++;
                    tick++;
                } while (tick % charsPerPage != 0 && position != text.length);
                state = STATE_BLINK;
                break;
            // After the last page the press clears dialogOpen. Otherwise the next page starts
            // drawing at position, in the colour of the last escape.
            case STATE_BLINK:
                if (position == text.length) {
                    RenderFlags.dialogOpen = false;
                }
                lineStart = position;
                pageCount++;
                textColor = lastColor;
                state = STATE_TYPING; // 逐字显示
                break;
        }
    }

    /**
     * With speaker 0, expression 0 gives mode 2, 1 gives mode 3, 2 gives the centred mode 1, and
     * anything else gives mode 0. For any other speaker the first eventTable row matching speaker
     * and expression supplies the portrait resource, action and side, and the mode is -1. With no
     * match the mode is 0 and GameMenu.tileMaps is left as it was, so the name plate still follows
     * its side.
     */
    public static byte resolveEvent(byte speakerId, byte expressionId, byte action) {
        byte dialogMode;

        if (speakerId == 0) {
            switch (expressionId) {
                case 0:
                    dialogMode = 2;
                    break;
                case 1:
                    dialogMode = 3;
                    break;
                case 2:
                    dialogMode = 1;
                    break;
                default:
                    dialogMode = 0;
                    break;
            }
        } else {
            dialogMode = 0;
            for (int i = 0; i < eventTable.length; i++) {
                if (eventTable[i][0] == speakerId && eventTable[i][1] == expressionId) {
                    // 资源不同时才重新加载
                    if (GameMenu.tileMaps == null || GameMenu.tileMaps.resourceId != eventTable[i][2]) {
                        // Loads only when no portrait is held or the resource id differs, so
                        // consecutive lines with the same portrait keep the image and change only
                        // the action.
                        GameMenu.tileMaps = ImageLoader.load("/f/" + eventTable[i][2]);
                        GameMenu.tileMaps.resourceId = (short) eventTable[i][2];
                    }

                    GameMenu.tileMaps.setAction(action);
                    GameMenu.tileMaps.side = eventTable[i][3];
                    dialogMode = -1;
                    break;
                }
            }
        }

        return dialogMode;
    }

    /**
     * Modes 2 and 3 preset red or yellow text and other modes preset white. Mode 6 goes straight
     * to STATE_BLINK with the whole text shown and a 160-px wrap, and returns early, leaving
     * lineStart and lastColor unchanged. Every other mode restarts the reveal at index 0 in
     * STATE_TYPING with a 210-px wrap.
     */
    public final void startText(int dialogMode, char[] textData) {
        mode = (byte) dialogMode;

        switch (dialogMode) {
            case 3: // 黄色文本
                textColor = COLOR_YELLOW;
                break;
            case 2: // 红色文本
                textColor = COLOR_RED;
                break;
            default: // 默认文本
                textColor = DEFAULT_TEXT_COLOR;
                break;
            case 6:
                textColor = DEFAULT_TEXT_COLOR;
                text = textData;
                state = STATE_BLINK;
                position = (tick = (pageCount = 0));
                blinkCounter = 0;
                // Because >> binds looser than -, the whole leftover is halved: charWidth 12 gives
                // 13 per line, offsetX (160 - 156) >> 1 = 2 and 26 per page.
                charsPerLine = 160 / FontMetrics.charWidth;
                offsetX = 160 - FontMetrics.charWidth * charsPerLine >> 1;
                charsPerPage = charsPerLine << 1;
                RenderFlags.dialogOpen = true;
                return;
        }

        text = textData;
        lastColor = textColor;

        lineStart = position = (pageCount = (tick = 0));
        // Sets both blinkCounter and state to 0, which is STATE_TYPING.
        blinkCounter = (state = 0);

        // With charWidth 12 this gives 17 per line, offsetX (210 - 204) >> 1 = 3 and 34 per page.
        charsPerLine = (210 / FontMetrics.charWidth);
        offsetX = (210 - FontMetrics.charWidth * charsPerLine >> 1);
        charsPerPage = charsPerLine << 1;

        RenderFlags.dialogOpen = true;
    }

    /**
     * Starts in STATE_BLINK, skipping the typing phase; the list index is kept in lineStart for
     * render.
     */
    public final void startList(int listIndex) {
        mode = 9;
        state = STATE_BLINK;

        int itemCount = Assets.dropTables[listIndex].length;
        // One 14-px row per two items, rounded up, plus one text line and 22 px of padding; 3
        // items give 2 * 14 + lineHeight + 22.
        listHeight = (itemCount + 1 >> 1) * 14 + FontMetrics.lineHeight + 22;
        lineStart = listIndex;
        RenderFlags.dialogOpen = true;
    }

    /**
     * The name is stored before startText runs, and startText never clears speaker, so the name
     * stays for later start calls until it is replaced.
     */
    public final void startSpeakerText(int dialogMode, char[] textData, String speakerName) {
        speaker = speakerName;
        startText(dialogMode, textData);
    }

    /**
     * render draws the text and icons of mode 7 whole, so the reveal fields set here only pace
     * advance.
     */
    public final void startIconText(char[] textData, short[] iconData, int colorParam) {
        mode = 7;
        pageCount = (position = 0);
        state = STATE_TYPING;
        blinkCounter = 0;
        text = textData;
        iconIds = iconData;
        textColor = DEFAULT_TEXT_COLOR;
        lastColor = DEFAULT_TEXT_COLOR;
        accentColor = colorParam;

        charsPerLine = 210 / FontMetrics.charWidth;
        charsPerPage = charsPerLine << 1;

        RenderFlags.dialogOpen = true;
    }

    /**
     * Same setup as startIconText in mode 10, plus altText, which render draws centred at (168,
     * 163).
     */
    public final void startIconTextPair(char[] textData, short[] iconData, char[] secondTextData, int colorParam) {
        mode = 10;
        pageCount = (position = 0);
        state = STATE_TYPING;
        blinkCounter = 0;
        text = textData;
        iconIds = iconData;
        altText = secondTextData;
        textColor = DEFAULT_TEXT_COLOR;
        lastColor = DEFAULT_TEXT_COLOR;
        accentColor = colorParam;

        charsPerLine = 210 / FontMetrics.charWidth;
        charsPerPage = charsPerLine << 1;

        RenderFlags.dialogOpen = true;
    }

    /**
     * Mode 4 draws both lines whole in white; the reveal fields only pace advance.
     */
    public final void startTwoLines(char[] line1, char[] line2) {
        mode = 4;
        pageCount = (position = 0);
        state = STATE_TYPING;
        blinkCounter = 0;
        text = line1;
        secondLine = line2;
        textColor = DEFAULT_TEXT_COLOR;

        charsPerLine = 210 / FontMetrics.charWidth;
        charsPerPage = charsPerLine << 1;

        RenderFlags.dialogOpen = true;
    }

    /**
     * frames is the number of renderTitle calls the banner stays up; 0 or less still shows it for
     * one call.
     */
    public final void showTitle(String titleText, int frames) {
        titleColor = DEFAULT_TEXT_COLOR;
        title = titleText;
        titleFrames = frames;
        RenderFlags.titleActive = true;
    }

    /**
     * The frame is 8 glyphs wide and centred on x 120; with charWidth 12 it is 96 px wide from x
     * 72. Each call counts down one frame and clears RenderFlags.titleActive on reaching 0.
     */
    public final void renderTitle(Graphics g) {
        int bgX = 120 - (FontMetrics.charWidth << 2);
        int bgY = 10;
        int bgWidth = FontMetrics.charWidth << 3;
        int bgHeight = 30;

        GameMenu.getInstance().paintFrame(g, 26, bgX, bgY, bgWidth, bgHeight);
        g.setColor(titleColor);

        int textX = 120;
        int textY = 45 - 20;
        g.drawString(title, textX, textY - FontMetrics.baselineOffset, 17);

        titleFrames--;
        if (titleFrames <= 0) {
            titleFrames = 0;
            RenderFlags.titleActive = false;
        }
    }
}
