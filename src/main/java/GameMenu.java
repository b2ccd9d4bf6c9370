/*
 * Runs the game's menus on a 240 by 320 MIDP canvas: a pause menu (save, volume, help, quit),
 * tabbed character pages (status, items, skills, tasks, shop, map), a six-wide shop grid opened
 * with openShop, the intro text crawl and the loading screen. One instance, made by getInstance,
 * holds cursor fields that each input method changes and the matching paint method reads:
 * updateInput with paintCurrent, handleKeys with paintGame, updateShop with paintShopGrid, and
 * updateIntro with paintIntro. Several fields change meaning from page to page. previewPage or
 * switchScreen must prepare listSize and currentIds before a page's input and paint code index
 * into them. Static layout rows and colour tables drive most of the drawing through paintSprites
 * and paintFrame.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
  /**
   * Lazily created by getInstance. Every screen works on this one object, so cursor fields carry
   * over between screens unless a reset method clears them.
   */
  private static GameMenu instance;
  /**
   * Screen id. updateInput and paintCurrent read it as the pause-menu screen: 0 list, 1 save, 2
   * volume, 3 help, 4 quit, 5 save popup. handleKeys and paintGame read the same field as the
   * tabbed page: 0 tab bar, 2 items, 3 skills, 4 tasks, 5 shop, 7 map. The pair of methods the
   * caller uses decides the meaning.
   */
  public int state;
  /**
   * Step inside a page. Items use 0 for the category column, 1 for the item grid, 2 for the action
   * list, 5 for the quick-slot choice, 6 for the sell quantity and 13 to 15 for popup waits.
   * Skills use 0 for the list, 1 for the quick-slot choice, 2 for the upgrade box and 3 for the
   * popup wait. The tab shop uses 0 to 3 and the six-wide shop uses 0 to 2.
   */
  private int subState;

  /**
   * Static and read only while still null, so later loadResources calls keep the first table.
   */
  private static short[][] mapData;
  /**
   * Highlighted tab, kept in 0..menuCount-1 by handleKeys. The page number used by previewPage,
   * switchScreen and the layout rows is selected + 1.
   */
  public int selected;
    /**
     * Cursor coordinates whose meaning depends on the page. In the item grid colIndex is the row
     * and innerIndex the column (index colIndex*4+innerIndex). In the tab shop the roles swap
     * (innerIndex*4+colIndex). In the six-wide shop rowIndex is the grid row.
     */
    private int rowIndex;
    private int colIndex;
    private int innerIndex;
    /**
     * Reused per page: the total price while buying, the itemActions row while handling an item,
     * and the yes/no choice (0 or 1) in the skill upgrade box.
     */
    private int amount;
   /**
    * Highlighted entry of the item action list. In the skill and shop dialogs it instead records
    * the outcome, 1 for too little money and 2 for success, and the next dialog-close key acts on
    * it.
    */
   private int option;
    /**
     * Quick-slot number (0..3) in item sub-state 5, and a unit count in the sell and buy dialogs.
     */
    private int quantity;
    /**
     * Map scroll offsets on page 7. The item and shop pages overwrite them with the type and id of
     * the item under the cursor, and paintGame then uses them for the animated detail box.
     */
    private int scrollX, scrollY;
    /**
     * Item level taken from the record's fourth entry and passed to GameData.scaleStat.
     */
    private int level;
    private int statType;
    /**
     * Set by paintShop and paintItems when an item has more stat pairs than the static box holds:
     * more than one in the shop, more than two on the items page. paintGame then draws the
     * scrolling box every frame instead.
     */
    private boolean showDetail = false;
    /**
     * The inventory record being acted on, the skill ids built by previewPage(3), or the task ids
     * built by previewPage(4), depending on the page.
     */
    private short[] currentIds;

    /**
     * Number of tabs cycled by handleKeys on page 0.
     */
    private static int menuCount = 5;
    /**
     * Pause-menu entries in display order. Each value is both the screen passed to setScreen and
     * the label index into spriteSets[7], so the first entry leads to screen 5.
     */
    private static final byte[] menuIds = {5, 1, 2, 3, 4};
  /**
   * Indexed [set][entry] by every paint method. It starts null here, so it must be filled before
   * any painting.
   */
  public static short[][][] spriteSets = null;
  /**
   * Icon bank used by paintIcon for item and skill icons.
   */
  public static ImageLoader fontBank;
  public static ImageLoader tileMaps;
  /**
   * Frame bank for borders, cursors, scroll thumbs and bar graphics. It is reloaded on each
   * loadResources call.
   */
  public static ImageLoader uiImages;

  /**
   * Map boxes, each row starting x, y, width, height. panelRects rows also carry a flag at index
   * 4, where -1 picks a different interior colour in paintMap.
   */
  private short[][] panelRects;
    private short[][] panelFills;
  /**
   * Set by input and screen changes. paintGame repaints the whole static layer only while it is
   * true, and clears it afterwards.
   */
  public static boolean needsRedraw = true;

    /**
     * Number of entries in the current list, filled by recountItems, countItems, previewPage or
     * openShop. paintIntro also borrows it for the line number within the current page.
     */
    private int listSize = 0;
    /**
     * First visible row of a scrolling list, recomputed by each paint method from the cursor.
     * paintIntro uses it for the first line of the current four-line page.
     */
    private int pageStart = 0;
    /**
     * Rows of action codes for an item. Code 3 equips, 4 uses, 7 sets Game.selectedSlot, and any
     * other code becomes the next item sub-state (5 quick slot, 6 sell). The row is picked through
     * amount. Labels come from spriteSets[5][code - 3], so codes start at 3.
     */
    private static final byte[][] itemActions = {{3,6},{4,5,6},{6},{4,7,6}};
    /**
     * Anchor values for layout type 3 numbers, picked by the row's anchor index.
     */
    private static int[] numberAnchors = {24,24,24};
    /**
     * Scroll offset for the detail box in paintGame. Cursor moves reset it to -10. Each drawn
     * frame adds one, and after passing 50 it jumps to -30, so the text rises and then restarts.
     */
    private static short animTick = -10;

    /**
     * Colour list for layoutData and paintSprites. Layout rows store indices into it rather than
     * colours.
     */
    private static int[] palette = {
      0, 16777215, 1131855, 12030020, 7204, 3089920, 4933123, 6315520, 14924902, 15652461,
      16776112, 16447198, 3945483, 12030020, 4470789, 11500352, 3680785, 11319422, 10516502, 11176722, 7204,
      3550987, 11176722, 18778, 7204
    };

    /**
     * Each row is page, drawing type, then type-specific values. Page 0 rows are drawn on every
     * page; other rows only when their page equals selected + 1. The first row, for example, is a
     * shared type 0 box at 32,56 sized 176 by 208, filled with palette entries 3 then 2, the
     * second layer inset by one pixel.
     */
    private static short[][] layoutData = {
      { 0, 0, 32, 56, 176, 208, 3, 2 },
      { 0, 0, 70, 238, 102, 20, 2, 4 },
      { 0, 7, 0, 68, 237, 18, 5, 65, 6, 18, 5 },
      { 0, 7, 0, 69, 238, 17, 5, 11, 6, 42, 7, 11, 6, 17, 5 },
      { 0, 7, 0, 69, 257, 17, 5, 11, 6, 42, 7, 11, 6, 17, 5 },
      { 0, 7, 0, 68, 258, 18, 5, 65, 6, 18, 5 },
      { 0, 5, 0, 120, 56, 0 },
      { 0, 5, 1, 120, 264, 0 },
      { 0, 9, 0, 0, 5, 4, 40, 62, 0, 34, 0 },
      { 1, 0, 42, 161, 156, 68, 2, 4 },
      { 1, 0, 90, 84, 109, 68, 2, 4 },
      { 1, 5, 2, 42, 82, 0 },
      { 1, 5, 17, 41, 137, 0 },
      { 1, 7, 0, 88, 82, 12, 5, 18, 6, 52, 7, 18, 6, 12, 5 },
      { 1, 7, 0, 89, 83, 10, 8, 19, 9, 11, 10, 8, 11, 4, 10, 7, 11, 4, 10, 7, 11, 12, 10, 19, 9, 10, 8 },
      { 1, 7, 0, 88, 153, 12, 5, 18, 6, 52, 7, 18, 6, 12, 5 },
      { 1, 7, 0, 89, 152, 10, 8, 19, 9, 11, 10, 8, 11, 4, 10, 7, 11, 4, 10, 7, 11, 12, 10, 19, 9, 10, 8 },
      { 1, 7, 1, 88, 82, 15, 5, 5, 6, 12, 6, 26, 6, 12, 5 },
      { 1, 7, 1, 89, 83, 69, 8 },
      { 1, 7, 1, 200, 82, 15, 5, 5, 6, 12, 6, 26, 6, 12, 5 },
      { 1, 7, 1, 199, 83, 69, 8 },
      { 1, 7, 1, 118, 160, 71, 18 },
      { 1, 7, 1, 120, 160, 71, 17 },
      { 1, 7, 1, 122, 160, 71, 18 },
      { 1, 8, 38, 156, 164, 77, 12, 13, 14, 15, 16 },
      { 1, 5, 12, 202, 233, 0 },
      { 1, 5, 13, 38, 233, 0 },
      { 1, 5, 14, 202, 156, 0 },
      { 1, 5, 15, 38, 156, 0 },
      { 1, 7, 0, 65, 159, 10, 8, 19, 9, 11, 10, 8, 11, 4, 10, 7, 11, 4, 10, 7, 11, 12, 10, 19, 9, 10, 8 },
      { 1, 6, 1, 16, 3, 50, 141, 0 },
      { 1, 6, 1, 12, 3, 165, 88, 0 },
      { 1, 9, 1, 0, 4, 3, 94, 88, 1, 17, 0 },
      { 1, 9, 1, 4, 4, 3, 51, 168, 1, 14, 0 },
      { 1, 9, 1, 8, 3, 3, 128, 168, 1, 14, 0 },
      { 2, 0, 200, 90, 4, 72, 19, 20 },
      { 2, 5, 19, 44, 79, 0 },
      { 2, 5, 18, 130, 125, 0 },
      { 2, 0, 42, 189, 156, 40, 2, 4 },
      { 2, 8, 38, 184, 164, 49, 12, 13, 14, 15, 16 },
      { 2, 5, 12, 202, 233, 0 },
      { 2, 5, 13, 38, 233, 0 },
      { 2, 5, 14, 202, 184, 0 },
      { 2, 5, 15, 38, 184, 0 },
      { 2, 9, 4, 0, 5, 4, 75, 85, 1, 18, 0 },
      { 2, 7, 0, 65, 187, 10, 8, 19, 9, 11, 10, 8, 11, 4, 10, 7, 11, 4, 10, 7, 11, 12, 10, 19, 9, 10, 8 },
      { 3, 0, 198, 91, 4, 77, 19, 20 },
      { 3, 5, 21, 133, 130, 0 },
      { 3, 0, 42, 179, 156, 50, 2, 4 },
      { 3, 8, 38, 174, 164, 59, 12, 13, 14, 15, 16 },
      { 3, 5, 12, 202, 233, 0 },
      { 3, 5, 13, 38, 233, 0 },
      { 3, 5, 14, 202, 174, 0 },
      { 3, 5, 15, 38, 174, 0 },
      { 3, 7, 0, 65, 177, 10, 8, 19, 9, 11, 10, 8, 11, 4, 10, 7, 11, 4, 10, 7, 11, 12, 10, 19, 9, 10, 8 },
      { 4, 0, 195, 83, 4, 71, 19, 20 },
      { 4, 5, 6, 193, 80, 0 },
      { 4, 1, 301, 51, 82, 136, 20, 0, 5, 21, 22, 23, 24 },
      { 4, 8, 49, 155, 140, 76, 12, 13, 14, 15, 16 },
      { 4, 5, 12, 189, 231, 0 },
      { 4, 5, 13, 49, 231, 0 },
      { 4, 5, 14, 189, 155, 0 },
      { 4, 5, 15, 49, 155, 0 },
      { 4, 7, 0, 65, 158, 10, 8, 19, 9, 11, 10, 8, 11, 4, 10, 7, 11, 4, 10, 7, 11, 12, 10, 19, 9, 10, 8 },
      { 5, 0, 182, 90, 4, 71, 19, 20 },
      { 5, 5, 18, 112, 125, 0 },
      { 5, 0, 42, 189, 156, 40, 2, 4 },
      { 5, 8, 38, 184, 164, 49, 12, 13, 14, 15, 16 },
      { 5, 5, 12, 202, 233, 0 },
      { 5, 5, 13, 38, 233, 0 },
      { 5, 5, 14, 202, 184, 0 },
      { 5, 5, 15, 38, 184, 0 },
      { 5, 9, 4, 0, 5, 4, 57, 85, 1, 18, 0 },
      { 5, 7, 0, 65, 187, 10, 8, 19, 9, 11, 10, 8, 11, 4, 10, 7, 11, 4, 10, 7, 11, 12, 10, 19, 9, 10, 8 }
    };

    /**
     * Copies of the page 0 rows with the page column removed. They are built on the first full
     * paintGame and reused afterwards.
     */
    private static short[][] layoutCache = null;
    /**
     * Help lines shown five at a time by paintHelp. The help cursor stops at length - 5 so the
     * last page is full.
     */
    public final String[] helpTexts = {
      "<操作", "说明>", "", "方向键：", "上下左右",
      "数字键", "2,4,6,8", "控制方向", "",
      "中心键：", "数字键5：", "攻击/对话", "开宝箱", "",
      "快捷栏：", "数字键", "1,3,7,9", "使用快捷栏", "",
      "左软键", "确定/菜单", "右软键", "返回/系统"
    };

    /**
     * Set when a dialog or popup closes. paintItems uses it once to repaint the list in sub-states
     * that otherwise leave it alone, then clears it.
     */
    private boolean pendingClose = false;
    /**
     * Stat ids for the seven numbers on the status page, in drawing order.
     */
    private static final byte[] statIndexes = {8, 11, 10, 1, 10, 3, 2};
    public boolean paused = false;
    /**
     * One-shot flag: the next paintCorners call skips the bottom-left corner frame and clears the
     * flag.
     */
    private boolean skipBorder = false;

    /**
     * Data for paintFrame, one row per style. Rows of the nesting styles start with the style to
     * draw inside the outer layers. For example, style 5 is {2, 0, 7034414, 0}: three one-pixel
     * layers come first, then style 2 fills the rest, inset by 3.
     */
    private static final int[][] colorTable = {
      { 6629906, 9000244, 12424296, 14794634, 15914139 },
      { 2165765, 2889999, 4008735, 4732969, 5127726 },
      { 987146, 1318687, 1783613, 2115154, 2313820 },
      { 2374725, 3887960, 5993330, 7440772, 8164493 },
      { 1, 0, 7034414, 0 },
      { 2, 0, 7034414, 0 },
      { 0, 11510399, 7034414, 0, 2889999, 4008735, 4732969, 5127726 },
      { 14, 16777215, 15914139, 0 },
      { 8939581, 13742458, 16777215 },
      { 3823706, 6651771, 14931887 },
      { 6621456, 15642240, 14507264, 11278080, 6621456 },
      { 6621456, 16706433, 16635651, 14507264, 6621456 },
      { 80480, 8437998, 32989, 89249, 80480 },
      { 3, 0, 7034414, 0 },
      { 5579535, 7683613, 9129767, 9129767, 9852972 },
      { 25, 0, 7461, 0 },
      { 20, 0, 7034414, 0 },
      { 27, 0, 7461, 0 },
      { 269110, 402499, 602712, 736101, 802924 },
      { 24, 0, 0, 0 },
      { 2374725, 3887960, 5993330, 7440772, 8164493 },
      { 1658164, 1598024, 1734491, 2001006, 2266496 },
      { 21, 0, 8158332, 0 },
      { 18, 0, 8158332, 0 },
      { 0, 0, 0, 0, 0 },
      { 3089920, 12030020, 18778, 7461 },
      { 25, 0, 8158332, 0 },
      { 3089920, 12030020, 18778, 7461 }
    };

   /**
    * True from startIntro until endIntro. updateIntro ends a text intro on its own when the text
    * runs out.
    */
   public static boolean introPlaying = false;
    /**
     * Rows of glyph codes read from the intro resource, one row per line, drawn four lines to a
     * page.
     */
    private short[][] introLines;
  /**
   * Ticks added per update. Holding mask 16 adds four times this.
   */
  private byte introSpeed = 1;
    /**
     * Ticks the intro needs: four per glyph, or 60 when there is no text.
     */
    private short introLength = 0;
  private short introTick = 0;
  private byte lineIndex;
  private byte charIndex;
  private Image introImage;

    /**
     * 0 for a shop priced in gold at 20 times the item's base price. Any other value is a shop
     * paid in units of item type 5 id 0, at the base price.
     */
    private int shopMode;
    private int shopIndex;
  /**
   * The constructor sets the first entry of each of the five rows to -1.
   */
  private short[][] slotTable = new short[5][4];

    /**
     * Switches the pause-menu screen. Screens 1 to 4 start with the first choice highlighted.
     * Screen 5 opens the save popup, which updateInput polls until it closes. Other fields keep
     * their values.
     */
    private void setScreen(int screen) {
    this.state = screen;
    switch (screen) {
      case 1:
      case 2:
      case 3:
      case 4:
        this.colIndex = 0;
        break;
      case 5:
        Popup.getInstance().show(Popup.promptSave, 0);
    }
  }

  /**
   * Returns the pause menu to its list with the first entry highlighted. subState and the tab
   * cursor are left as they are.
   */
  public final void resetState() {
    this.state = 0;
    this.rowIndex = 0;
    this.colIndex = 0;
    this.innerIndex = 0;
    }

    /**
     * Input for the pause menu, driven by state. An open dialog swallows every key until mask
     * 12304 closes it. Masks 8 and 4 move the cursor, 4112 confirms and 8192 backs out. Each
     * branch returns after one action, so one update handles one key.
     */
    public final void updateInput() {
        int i;
        switch (state) {
            case 0:
                // Entry count for wrapping: moving back from entry 0 lands on the last entry, and
                // moving on from the last returns to 0.
                i = GameMenu.menuIds.length;
                if (RenderFlags.dialogOpen) {
                    if (InputState.isPressed(12304)) {
                        RenderFlags.dialogOpen = false;
                        RenderFlags.requestRedraw();
                    }
                    return;
                }
                if (InputState.isPressed(8)) {
                    rowIndex = --rowIndex < 0 ? i - 1 : rowIndex;
                    return;
                } else if (InputState.isPressed(4)) {
                    rowIndex = ++rowIndex >= i ? 0 : rowIndex;
                    return;
                } else if (InputState.isPressed(4112)) {
                    // The entry's id, not its position, chooses the screen.
                    setScreen(GameMenu.menuIds[rowIndex]);
                    return;
                } else if (InputState.isPressed(8192)) {
                    RenderFlags.getInstance().openMenu(1);
                    return;
                } else return;
            case 1:
                if (RenderFlags.dialogOpen) {
                    if (InputState.isPressed(12304)) {
                        RenderFlags.dialogOpen = false;
                        setScreen(0);
                    }
                    return;
                }
                if (InputState.isPressed(8)) {
                    colIndex = 0;
                    return;
                } else if (InputState.isPressed(4)) {
                    colIndex = 1;
                    return;
                } else if (InputState.isPressed(4112)) {
                    // Choice 0 saves to the record name chosen by Assets.saveSlot and reports
                    // success or failure in a dialog. While a dialog is open on this screen, mask
                    // 12304 closes it and returns to the list.
                    switch (colIndex) {
                        case 0:
                            if (Assets.getInstance().save(Assets.saveSlot == 0 ? "qh_1" : "qh_2")) {
                                DialogBox.getInstance().startText(5, "存档成功!".toCharArray());
                            } else {
                                DialogBox.getInstance().startText(5, "存档失败!".toCharArray());
                            }
                            break;
                        case 1:
                            setScreen(0);
                            break;
                    }
                    return;
                } else if (InputState.isPressed(8192)) {
                    setScreen(0);
                    return;
                } else return;
            case 2:
                // The volume screen reads its keys in adjustVolume and leaves only on mask 8192.
                adjustVolume();
                if (InputState.isPressed(8192)) {
                    setScreen(0);
                    return;
                }
                break;
            case 3:
                if (InputState.isPressed(8)) {
                    colIndex = --colIndex < 0 ? 0 : colIndex;
                    return;
                } else if (InputState.isPressed(4)) {
                    // The help view's first line stays within 0..length - 5. With 23 lines that is
                    // 0..18.
                    colIndex = ++colIndex >= helpTexts.length - 5 ? (helpTexts.length - 5) : colIndex;
                    return;
                } else if (InputState.isPressed(8192)) {
                    setScreen(0);
                    return;
                } else return;
            case 4:
                if (InputState.isPressed(8)) {
                    colIndex = 0;
                    return;
                } else if (InputState.isPressed(4)) {
                    colIndex = 1;
                    return;
                } else if (InputState.isPressed(4112)) {
                    switch (colIndex) {
                        case 0:
                            // Choice 0 hands control to the title scene; choice 1 returns to the
                            // list.
                            InputState.getInstance().setScene(TitleScreen.getInstance());
                            return;
                        case 1:
                            setScreen(0);
                            return;
                    }
                    return;
                }
                if (InputState.isPressed(8192)) {
                    setScreen(0);
                    return;
                } else return;
            case 5:
                // The save popup opened by setScreen(5) owns input. The menu only waits for it to
                // close.
                if (!Popup.getInstance().isOpen()) {
                    setScreen(0);
                    return;
                }
                break;
        }
    }

    /**
     * Draws the pause menu for the current state. Entries are spaced 171/5 pixels apart with
     * integer division, so labels sit at 85, 119, 153, 187 and 221. The highlighted entry uses
     * frame 32 and the rest frame 33.
     */
    public final void paintCurrent(Graphics g) {
        GameMenu menu = this;
        switch (state) {
          case 0:
            menu.paintFrame(g, 27, 32, 56, 176, 208);
            menu.paintCorners(g, 32, 56, 176, 208);
            int count = GameMenu.menuIds.length;
            for (byte b = 0; b < count; b++) {
              if (b == rowIndex) {
                GameMenu.uiImages.drawFrame(g, 32, 120, 75 + b * 171 / GameMenu.menuIds.length);
              } else {
                GameMenu.uiImages.drawFrame(g, 33, 120, 75 + b * 171 / GameMenu.menuIds.length);
              }
              // The first entry (id 5) is drawn in label style 0, the others in style 1.
              if (GameMenu.menuIds[b] == 5) {
                ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[7][GameMenu.menuIds[b]], 0, 120, 85 + b * 171 / GameMenu.menuIds.length, 2);
              } else {
                ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[7][GameMenu.menuIds[b]], 1, 120, 85 + b * 171 / GameMenu.menuIds.length, 2);
              }
            }
            return;
          case 1:
            menu.paintFrame(g, 15, 58, 118, 124, 96);
            ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[7][8], 0, 120, 139, 2);
            for (byte b = 0; b < 2; b++) {
              // The colour set here is still current when the option label is drawn with style -1
              // just below.
              g.setColor((menu.colIndex == b) ? 16705972 : 10385735);
              GameMenu.uiImages.drawFrame(g, 5, 104, 150 + b * 30);
              ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[7][b + 9], -1, 120, 160 + b * 30, 2);
            }
            return;
          case 2:
            menu.paintSettings(g);
            return;
          case 3:
            menu.paintHelp(g, menu.colIndex);
            return;
          case 4:
            menu.paintFrame(g, 15, 58, 118, 124, 96);
            ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[7][12], 0, 120, 139, 2);
            for (byte b = 0; b < 2; b++) {
              g.setColor((menu.colIndex == b) ? 16705972 : 10385735);
              GameMenu.uiImages.drawFrame(g, 5, 104, 150 + b * 30);
              ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[7][b + 9], -1, 120, 160 + b * 30, 2);
            }
            return;
          case 5:
            Popup.getInstance().render(g);
            break;
        } 
    }

    /**
     * Draws one of three fixed panels with the given choice highlighted: 0 the two save slots with
     * their summaries, 1 a two-button list, 2 a two-button confirm box.
     */
    public final void paintOptionPanel(Graphics g, int panel, int selection) {
        switch (panel) {
          case 0:
            paintFrame(g, 27, 32, 56, 176, 208);
            paintCorners(g, 32, 56, 176, 208);
            ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[7][1], 0, 120, 92, 3);
            for (byte b = 0; b < 2; b++) {
              paintFrame(g, 23, 45, 110 + b * 65, 150, 60);
              if (b == selection) {
                paintFrame(g, 22, 45, 110 + b * 65, 150, 60);
                g.setColor(16252764);
                g.drawRect(44, 109 + b * 65, 151, 61);
              } 
              g.setColor((selection == b) ? 16777215 : 8164493);
              // A summary whose first value is 0 marks an empty slot, so only the placeholder and
              // the slot number appear. Otherwise the summary's second value indexes
              // Assets.mapNames and its third is drawn as a number.
              if ((Assets.slotSummaries[b])[0] == 0) {
                ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[8][2], -1, 120, 138 + b * 65, 2);
                ScreenRenderer.drawNumber(g, b + 1, 140, 138 + b * 65, 1, 6);
              } else {
                ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[7][1], -1, 50, 115 + b * 65, 0);
                ScreenRenderer.drawNumber(g, b + 1, 75, 117 + b * 65, 1, 0);
                ScreenRenderer.drawNumber(g, (Assets.slotSummaries[b])[2], 165, 141 + b * 65, 1, 10);
                ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[1][12], -1, 170, 135 + b * 65, 0);
                ScreenRenderer.drawIconRow(g, Assets.mapNames[(Assets.slotSummaries[b])[1]], -1, 80, 135 + b * 65, 0);
              } 
            } 
            return;
          case 1:
            paintFrame(g, 25, 70, 118, 100, 96);
            for (byte b = 0; b < 2; b++) {
              if (selection == b) {
                GameMenu.uiImages.drawFrame(g, 32, 120, 140 + b * 30);
              } else {
                GameMenu.uiImages.drawFrame(g, 33, 120, 140 + b * 30);
              } 
              g.setColor((selection == b) ? 16705972 : 10385735);
              ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[8][b], -1, 120, 150 + b * 30, 2);
            } 
            return;
          case 2:
            paintFrame(g, 15, 70, 118, 100, 96);
            ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[8][1], 0, 120, 139, 2);
            for (byte b = 0; b < 2; b++) {
              g.setColor((selection == b) ? 16705972 : 10385735);
              GameMenu.uiImages.drawFrame(g, 5, 104, 150 + b * 20);
              ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[7][b + 9], -1, 120, 160 + b * 20, 2);
            } 
            break;
        } 
    }

   
  private GameMenu() {
    for (int i = 0; i < slotTable.length; i++) {
      this.slotTable[i][0] = -1;
    }
  }

  /**
   * Creates the menu on first use and loads its tables and images at once, so the first call does
   * file reads.
   */
  public static GameMenu getInstance() {
    if (instance == null) {
      instance = new GameMenu();
      instance.loadResources();
    } 
    return instance;
  }

    /**
     * Loads the menu's data. The two tables guarded by null checks are read only once; if a read
     * fails, the exception is printed and the table stays null. The image banks, Assets.init and
     * the cursor reset run on every call.
     */
    public final void loadResources() {
    GameMenu menu = this;
    if (mapData == null) {
      DataInputStream dis = new DataInputStream(menu.getClass().getResourceAsStream("/s/h.hy"));
            try {
        mapData = ResourceReader.readTable(dis);
        dis.close();
            } catch (Exception ex) {
        ex.printStackTrace();
      } 
    } 
    menu = this;
    if (menu.panelRects == null) {
      DataInputStream dis = new DataInputStream(menu.getClass().getResourceAsStream("/u/wmi.hy"));
            try {
        // panelFills follows panelRects in the same stream, so the two reads must stay in this
        // order.
        menu.panelRects = ResourceReader.readTable(dis);
        menu.panelFills = ResourceReader.readTable(dis);
        dis.close();
            } catch (Exception ex) {
        ex.printStackTrace();
      } 
    } 
    needsRedraw = true;
        uiImages = ImageLoader.load("/u/ut");
    fontBank = ImageLoader.load("/u/p");
      Assets.getInstance();
    Assets.init();
    resetCursor();
    }

    /**
     * Input for the tabbed pages, driven by state and subState. Any key activity marks the page
     * for a full repaint. Page 0 moves between tabs, building each tab's list through previewPage
     * as the highlight moves, and enters a tab with switchScreen. Each page then runs its own
     * sub-state machine.
     */
    public final void handleKeys() {
        if (InputState.anyInput != 0) {
      needsRedraw = true;
        }
        GameMenu menu;
        switch (state) {
          case 0:
            menu = this;
            if (InputState.isPressed(2)) {
              menu.selected = --menu.selected < 0 ? menuCount - 1 : menu.selected;
              // The list for the newly highlighted tab is built now, so both the page 0 preview
              // and the page entered later see a current listSize.
              menu.previewPage(menu.selected + 1);
            } else if (InputState.isPressed(1)) {
              menu.selected = ++menu.selected > menuCount - 1 ? 0 : menu.selected;
              menu.previewPage(menu.selected + 1);
            } else if (InputState.isPressed(8192)) {
              RenderFlags.getInstance().openMenu(1);
            } else if (InputState.isPressed(4116) && 
              menu.selected + 1 != 1) {
              menu.switchScreen(menu.selected + 1);
            } 
            return;
          case 2:
            menu = this;
            // Items page. rowIndex picks one of five categories, which are rows 1 to 5 of
            // Game.inventory. The grid holds four items per row.
            switch (menu.subState) {
              case 0:
                if (RenderFlags.dialogOpen) {
                  if (InputState.isPressed(12304)) {
                    RenderFlags.dialogOpen = false;
                  }
                  return;
                } 
                // Mask 2 leaves for the tab bar. Masks 8 and 4 cycle the category with wrap-around
                // and recount it. Masks 1 and 4112 enter the grid, which advanceSubState turns
                // back for an empty category.
                if (InputState.isPressed(2)) {
                  GameMenu.animTick = -10;
                  menu.rowIndex = 0;
                  menu.switchScreen(0);
                  menu.recountItems();
                } else if (InputState.isPressed(8)) {
                  GameMenu.animTick = -10;
                  menu.rowIndex = --menu.rowIndex < 0 ? 4 : menu.rowIndex;
                  menu.recountItems();
                } else if (InputState.isPressed(4)) {
                  GameMenu.animTick = -10;
                  menu.rowIndex = ++menu.rowIndex > 4 ? 0 : menu.rowIndex;
                  menu.recountItems();
                } else if (InputState.isPressed(1)) {
                  GameMenu.animTick = -10;
                  menu.advanceSubState(1);
                } else if (InputState.isPressed(8192)) {
                  GameMenu.animTick = -10;
                  menu.rowIndex = 0;
                  menu.recountItems();
                  menu.switchScreen(0);
                } else if (InputState.isPressed(4112)) {
                  GameMenu.animTick = -10;
                  menu.advanceSubState(1);
                } 
                return;
              case 1:
                if (RenderFlags.dialogOpen) {
                  if (InputState.isPressed(12304)) {
                    RenderFlags.dialogOpen = false;
                    menu.pendingClose = true;
                  } 
                  return;
                } 
                // Grid movement: the item index is colIndex * 4 + innerIndex, so row 1 column 2 is
                // item 6. Moving down needs the same column in the next row to exist.
                if (InputState.isPressed(8)) {
                  GameMenu.animTick = -10;
                  if (menu.colIndex != 0) menu.colIndex--;
                  return;
                } else if (InputState.isPressed(4)) {
                  GameMenu.animTick = -10;
                  if ((menu.colIndex + 1 << 2) + menu.innerIndex < menu.listSize) menu.colIndex++; 
                  return;
                } else if (InputState.isPressed(2)) {
                  GameMenu.animTick = -10;
                  // From the first column, moving left returns to the category column.
                  if (menu.innerIndex == 0) {
                    menu.advanceSubState(0);
                  } else if (menu.innerIndex > 0) {
                    menu.innerIndex--;
                  } 
                  return;
                } else if (InputState.isPressed(1)) {
                  GameMenu.animTick = -10;
                  // Moving right stops at column 3 and at the last item in the list.
                  if ((menu.colIndex << 2) + menu.innerIndex < menu.listSize - 1) {
                    menu.innerIndex = ++menu.innerIndex > 3 ? 3 : menu.innerIndex;
                  }
                  return;
                } else if (InputState.isPressed(4112) && 
                  (menu.colIndex << 2) + menu.innerIndex < menu.listSize) {
                  GameMenu.animTick = -10;
                  switch (menu.rowIndex) {
                    case 4:
                      // Column 4 of the item's stats picks the action list for this category. 0
                      // uses itemActions[3] and 1 uses itemActions[0]. Any other value leaves
                      // subState unchanged.
                      switch (GameData.primaryStats[menu.rowIndex + 1][Game.inventory[menu.rowIndex + 1][(menu.colIndex << 2) + menu.innerIndex][1]][4]) {
                        case 0:
                          menu.amount = 3;
                          menu.currentIds = Game.inventory[menu.rowIndex + 1][(menu.colIndex << 2) + menu.innerIndex];
                          menu.advanceSubState(2);
                          break;
                        case 1:
                          menu.amount = 0;
                          menu.currentIds = Game.inventory[menu.rowIndex + 1][(menu.colIndex << 2) + menu.innerIndex];
                          menu.advanceSubState(2);
                          break;
                      } 
                      menu.skipBorder = false;
                      break;
                    // Every category except 4 offers action row 0.
                    default:
                      menu.amount = 0;
                      menu.currentIds = Game.inventory[menu.rowIndex + 1][(menu.colIndex << 2) + menu.innerIndex];
                      menu.advanceSubState(2);
                      menu.skipBorder = false;
                      break;
                  } 
                } else if (InputState.isPressed(8192)) {
                  menu.advanceSubState(0);
                } 
                return;
              case 2:
                if (RenderFlags.dialogOpen) {
                  if (InputState.isPressed(12304)) {
                    RenderFlags.dialogOpen = false;
                    menu.pendingClose = true;
                  } 
                } else if (InputState.isPressed(8)) {
                  // option wraps within the chosen itemActions row. amount holds the row index
                  // here, not money.
                  menu.option = --menu.option < 0 ? itemActions[menu.amount].length - 1 : menu.option;
                } else if (InputState.isPressed(4)) {
                  menu.option = ++menu.option >= itemActions[menu.amount].length ? 0 : menu.option;
                } else if (InputState.isPressed(4112)) {
                  switch (itemActions[menu.amount][menu.option]) {
                    case 3:
                      // Equipping needs the item's value at index 1 to be at most Game.level.
                      if (GameData.primaryStats[menu.currentIds[0]][menu.currentIds[1]][1] <= Game.level) {
                        Game.getInstance().equipItem(menu.currentIds);
                        menu.recountItems();
                        DialogBox.getInstance().startText(5, "装备成功！".toCharArray());
                      } else {
                        DialogBox.getInstance().startText(5, "等级不足,无法装备！".toCharArray());
                      } 
                      // After an action, the cursor returns to the category column for action row
                      // 0 and to the grid otherwise.
                      menu.advanceSubState((menu.amount == 0) ? 0 : 1);
                      break;
                    case 4:
                      // Use needs hp below stat 7. Otherwise only a message is shown.
                      if (Game.player.hp < Game.player.getStat((byte)7)) {
                        Game.getInstance().applyItem(menu.currentIds[0], menu.currentIds[1]);
                        menu.recountItems();
                        DialogBox.getInstance().startText(5, "物品使用成功！".toCharArray());
                      } else {
                        DialogBox.getInstance().startText(5, "生命值已满！".toCharArray());
                      } 
                      menu.advanceSubState((menu.amount == 0) ? 0 : 1);
                      break;
                    case 7:
                      // The grid index, not the item id, is stored.
                      Game.selectedSlot = (short)((menu.colIndex << 2) + menu.innerIndex);
                      DialogBox.getInstance().startText(5, "设置成功！".toCharArray());
                      menu.advanceSubState((menu.amount == 0) ? 0 : 1);
                      break;
                    // Codes 5 and 6 become sub-states. pendingClose makes paintItems redraw the
                    // list under the new box.
                    default:
                      menu.pendingClose = true;
                      menu.advanceSubState(itemActions[menu.amount][menu.option]);
                      break;
                  } 
                } else if (InputState.isPressed(8192)) {
                  menu.advanceSubState((menu.amount == 0) ? 0 : 1);
                } 
                return;
              case 5:
                if (RenderFlags.dialogOpen) {
                  if (InputState.isPressed(12304)) {
                    RenderFlags.dialogOpen = false;
                    menu.advanceSubState((menu.amount == 0) ? 0 : 1);
                  } 
                } else if (InputState.isPressed(2)) {
                  // The slot choice is clamped to 0..3. Confirming stores the item's type and id
                  // in that quick slot and stays in this box.
                  menu.quantity = --menu.quantity < 0 ? 0 : menu.quantity;
                } else if (InputState.isPressed(1)) {
                  menu.quantity = ++menu.quantity > 3 ? 3 : menu.quantity;
                } else if (InputState.isPressed(4112)) {
                  Game.getInstance();
                  Game.setSlot(menu.quantity, menu.currentIds[0], menu.currentIds[1]);
                  DialogBox.getInstance().startText(5, "设置成功！".toCharArray());
                } else if (InputState.isPressed(8192)) {
                  menu.pendingClose = true;
                  menu.advanceSubState(2);
                } 
                return;
              case 6:
                if (RenderFlags.dialogOpen) {
                  if (InputState.isPressed(12304)) {
                    RenderFlags.dialogOpen = false;
                    menu.recountItems();
                    menu.advanceSubState((menu.amount == 0) ? 0 : 1);
                  } 
                  return;
                } 
                if (InputState.isPressed(2)) {
                  // The sell quantity cycles 1..count, where count is the record's third entry.
                  // Going below 1 wraps to the full count, and going above it wraps to 1.
                  menu.quantity = --menu.quantity <= 0 ? menu.currentIds[2] : menu.quantity;
                } else if (InputState.isPressed(1)) {
                  menu.quantity = ++menu.quantity > menu.currentIds[2] ? 1 : menu.quantity;
                } else if (InputState.isPressed(4112)) {
                  Game.getInstance();
                  // The sale pays five times the base price per unit: base price 4 and quantity 3
                  // give 60 gold, a quarter of the 20-times buying price.
                  Game.addGold(GameData.primaryStats[menu.currentIds[0]][menu.currentIds[1]][2] * menu.quantity * 5);
                  Game.getInstance().removeItem(menu.currentIds[0], menu.currentIds[1], menu.quantity);
                  DialogBox.getInstance().startText(5, "出售成功！".toCharArray());
                  // Returns to the grid. advanceSubState checks the cursor against listSize as it
                  // stands at this point.
                  menu.advanceSubState(1);
                } else if (InputState.isPressed(8192)) {
                  menu.pendingClose = true;
                  menu.advanceSubState(2);
                } 
                return;
              // Sub-states 13 to 15 wait for the popup, then continue in sub-states 3 to 5.
              case 13:
              case 14:
              case 15:
                if (!Popup.getInstance().isOpen()) {
                  RenderFlags.busy = false;
                  RenderFlags.requestRedraw();
                  menu.advanceSubState(menu.subState - 10);
                  menu.pendingClose = true;
                } 
                return;
              default:
                return;
            } 
          case 3:
            menu = this;
            // Skills page. rowIndex walks the list built by previewPage(3), and colIndex picks one
            // of two buttons: 0 sets a quick slot, 1 upgrades.
            switch (menu.subState) {
              case 0:
                if (RenderFlags.dialogOpen) {
                  if (InputState.isPressed(12304)) {
                    RenderFlags.dialogOpen = false;
                  }
                } else if (InputState.isPressed(8)) {
                  // Moving back from the first skill leaves for the tab bar. Moving on stops at
                  // the last skill.
                  if (menu.rowIndex == 0) {
                    menu.switchScreen(0);
                  } else {
                    menu.rowIndex--;
                  }
                } else if (InputState.isPressed(4)) {
                  menu.rowIndex = ++menu.rowIndex >= menu.listSize ? menu.listSize - 1 : menu.rowIndex;
                } else if (InputState.isPressed(2)) {
                  menu.colIndex = 0;
                } else if (InputState.isPressed(1)) {
                  menu.colIndex = 1;
                } else if (InputState.isPressed(4112)) {
                  // Both buttons first require the skill's value at index 1 to be at most
                  // Game.level. Kill-unlocked skills store a negative value there, so they always
                  // pass.
                  if (Assets.skillData[menu.currentIds[menu.rowIndex]][1] <= Game.level) {
                    switch (menu.colIndex) {
                      case 0:
                        // Skills with -1 at index 0 cannot be slotted.
                        if (Assets.skillData[menu.currentIds[menu.rowIndex]][0] == -1) {
                          DialogBox.getInstance().startText(5, "被动技无需设置".toCharArray());
                          break;
                        }
                        menu.subState = 1;
                        break;
                      case 1:
                        menu.skipBorder = false;
                        // Level 5 is the cap.
                        if (Game.skillLevels[menu.currentIds[menu.rowIndex]] >= 5) {
                          DialogBox.getInstance().startText(5, "该技能已满级".toCharArray());
                          break;
                        }
                        menu.subState = 2;
                        menu.amount = 0;
                        break;
                      }
                  } else {
                    DialogBox.getInstance().startText(5, "未习得该技能".toCharArray());
                  }
                } else if (InputState.isPressed(8192)) {
                  menu.switchScreen(0);
                } 
                return;
              case 1:
                if (RenderFlags.dialogOpen) {
                  if (InputState.isPressed(12304)) {
                    RenderFlags.dialogOpen = false;
                    menu.subState = 0;
                  } 
                  return;
                } 
                if (InputState.isPressed(2)) {
                  menu.innerIndex = --menu.innerIndex < 0 ? 0 : menu.innerIndex;
                } else if (InputState.isPressed(1)) {
                  menu.innerIndex = ++menu.innerIndex > 3 ? 3 : menu.innerIndex;
                } else if (InputState.isPressed(4112)) {
                  Game.getInstance();
                  // Quick-slot type 8 marks a skill, and the stored id is the skill index.
                  Game.setSlot(menu.innerIndex, 8, menu.currentIds[menu.rowIndex]);
                  DialogBox.getInstance().startText(5, "设置成功！".toCharArray());
                } else if (InputState.isPressed(8192)) {
                  menu.subState = 0;
                } 
                return;
              case 2:
                if (RenderFlags.dialogOpen) {
                  if (InputState.isPressed(12304)) {
                    RenderFlags.dialogOpen = false;
                    menu.subState = 0;
                    // The outcome stored in option decides what closing the dialog does. Option 1
                    // (too little gold) opens the confirm popup and waits in sub-state 3. Option 2
                    // (paid) raises the skill level and, for a skill with -1 at index 0, reapplies
                    // the player's level data.
                    switch (menu.option) {
                      case 1:
                        Popup.getInstance().show(Popup.promptConfirm, 2);
                        menu.subState = 3;
                        RenderFlags.busy = true;
                        return;
                      case 2:
                        Game.skillLevels[menu.currentIds[menu.rowIndex]]++;
                        if (Assets.skillData[menu.currentIds[menu.rowIndex]][0] == -1) {
                          Game.player.applyLevelData();
                        }
                        break;
                    } 
                  } 
                } else if (InputState.isPressed(8)) {
                  menu.amount = 0;
                } else if (InputState.isPressed(4)) {
                  menu.amount = 1;
                } else if (InputState.isPressed(4112)) {
                  switch (menu.amount) {
                    case 0:
                      // The upgrade costs the current level times the skill's value at index 7, so
                      // level 2 with 50 there costs 100 gold. Gold is taken here; the level rises
                      // only when the dialog closes.
                      if (Game.gold < Game.skillLevels[menu.currentIds[menu.rowIndex]] * Assets.skillData[menu.currentIds[menu.rowIndex]][7]) {
                        DialogBox.getInstance().startText(5, "金钱不足！".toCharArray());
                        menu.option = 1;
                        break;
                      } 
                      Game.getInstance();
                      Game.addGold(-Game.skillLevels[menu.currentIds[menu.rowIndex]] * Assets.skillData[menu.currentIds[menu.rowIndex]][7]);
                      DialogBox.getInstance().startText(5, "技能升级成功".toCharArray());
                      menu.option = 2;
                      break;
                    case 1:
                      menu.subState = 0;
                      break;
                  } 
                } else if (InputState.isPressed(8192)) {
                  menu.subState = 0;
                } 
                return;
              case 3:
                if (!Popup.getInstance().isOpen()) {
                  RenderFlags.busy = false;
                  RenderFlags.requestRedraw();
                  menu.subState = 0;
                } 
                return;
              default:
                return;
            } 
          case 4:
            menu = this;
            // Tasks page. While a dialog is open, each update advances it and requests a repaint
            // once it closes. Otherwise the cursor walks the list from previewPage(4), and moving
            // back from the first task leaves the page.
            if (!RenderFlags.dialogOpen) {
              if (InputState.isPressed(8)) {
                if (menu.rowIndex <= 0) {
                  menu.switchScreen(0);
                } else {
                  menu.rowIndex--;
                }
              } else if (InputState.isPressed(4) && menu.listSize > 0) {
                // Moving on stops at the last task. The listSize guard keeps the cursor of an
                // empty list at 0.
                menu.rowIndex = ++menu.rowIndex > menu.listSize - 1 ? (menu.listSize - 1 < 0 ? 0 : menu.listSize - 1) : menu.rowIndex;
              } else if (InputState.isPressed(8192)) {
                menu.switchScreen(0);
              } 
            } else {
              DialogBox.getInstance().advance();
              if (!RenderFlags.dialogOpen) {
                RenderFlags.requestRedraw();
              }
            } 
            return;
          case 5:
            menu = this;
            // The shop list is rebuilt from shopStock row 0 on every key. listSize must already
            // match the count from countItems, or the array overflows.
            byte[] shopIds = new byte[menu.listSize];
            int index = 0;
            for (int j = 0; j < Assets.shopStock[0].length; j++) {
              if ((Assets.shopStock[0][j])[0] == menu.rowIndex + 1) {
                shopIds[index] = (Assets.shopStock[0][j])[1];
                index++;
              } 
            } 
            // Stats of the item under the cursor, looked up on every key before the sub-state
            // switch.
            short[] stats = GameData.primaryStats[menu.rowIndex + 1][shopIds[(menu.innerIndex << 2) + menu.colIndex]];
            switch (menu.subState) {
              case 0:
                if (RenderFlags.dialogOpen) {
                  if (InputState.isPressed(12304)) {
                    RenderFlags.dialogOpen = false;
                  }
                } else if (InputState.isPressed(2)) {
                  // Category column of the shop. It works as on the items page, but counts shop
                  // stock with countItems.
                  GameMenu.animTick = -10;
                  menu.rowIndex = 0;
                  menu.switchScreen(0);
                  menu.countItems();
                } else if (InputState.isPressed(8)) {
                  GameMenu.animTick = -10;
                  menu.rowIndex = --menu.rowIndex < 0 ? 4 : menu.rowIndex;
                  menu.countItems();
                } else if (InputState.isPressed(4)) {
                  GameMenu.animTick = -10;
                  menu.rowIndex = ++menu.rowIndex > 4 ? 0 : menu.rowIndex;
                  menu.countItems();
                } else if (InputState.isPressed(1)) {
                  GameMenu.animTick = -10;
                  menu.changeSubState(1, true);
                } else if (InputState.isPressed(8192)) {
                  menu.rowIndex = 0;
                  menu.countItems();
                  menu.switchScreen(0);
                }
                return;
              case 1:
                // Shop grid: innerIndex is the row and colIndex the column, at index innerIndex *
                // 4 + colIndex.
                if (InputState.isPressed(8)) {
                  GameMenu.animTick = -10;
                  if (menu.innerIndex != 0) menu.innerIndex--;
                  return;
                } else if (InputState.isPressed(4)) {
                  GameMenu.animTick = -10;
                  if ((menu.innerIndex + 1 << 2) + menu.colIndex < menu.listSize) menu.innerIndex++; 
                  return;
                } else if (InputState.isPressed(2)) {
                  GameMenu.animTick = -10;
                  // From column 0, moving left resets the cursor and returns to the category
                  // column.
                  if (--menu.colIndex < 0) {
                    menu.colIndex = 0;
                    menu.innerIndex = 0;
                    menu.changeSubState(0, true);
                  } 
                  return;
                } else if (InputState.isPressed(1)) {
                  GameMenu.animTick = -10;
                  // Moving right wraps from column 3 to 0, and is otherwise blocked on the last
                  // item.
                  if ((menu.innerIndex << 2) + menu.colIndex < menu.listSize - 1 || menu.colIndex == 3) {
                    menu.colIndex = ++menu.colIndex > 3 ? 0 : menu.colIndex;
                  }
                  return;
                } else if (InputState.isPressed(4112)) {
                  // Opening the buy box prices one unit at 20 times the base price.
                  // changeSubState(2) sets quantity to 1 to match.
                  menu.amount = stats[2] * 20;
                  menu.changeSubState(2, false);
                  menu.skipBorder = false;
                } else if (InputState.isPressed(8192)) {
                  menu.switchScreen(0);
                } 
                return;
              case 2:
                if (RenderFlags.dialogOpen) {
                  if (InputState.isPressed(12304)) {
                    RenderFlags.dialogOpen = false;
                    switch (menu.option) {
                      case 1:
                        menu.changeSubState(0, false);
                        Popup.getInstance().show(Popup.promptConfirm, 2);
                        RenderFlags.busy = true;
                        menu.changeSubState(3, false);
                        return;
                      case 2:
                        menu.changeSubState(0, true);
                        return;
                    } 
                  } 
                } else if (InputState.isPressed(2)) {
                  // The buy quantity cycles 1..100 with wrap-around, and the total is recomputed:
                  // base price 3 and quantity 5 give 300.
                  menu.quantity = --menu.quantity <= 0 ? 100 : menu.quantity;
                  menu.amount = menu.quantity * stats[2] * 20;
                } else if (InputState.isPressed(1)) {
                  menu.quantity = ++menu.quantity > 100 ? 1 : menu.quantity;
                  menu.amount = menu.quantity * stats[2] * 20;
                } else if (InputState.isPressed(4112)) {
                  // A purchase checks gold against the total, then pays and adds a record built
                  // from the category, item id and quantity.
                  if (Game.gold < menu.amount) {
                    DialogBox.getInstance().startText(5, "金钱不足！".toCharArray());
                    menu.option = 1;
                    return;
                  } 
                  DialogBox.getInstance().startText(5, "购买成功！".toCharArray());
                  Game.getInstance();
                  Game.addGold(-menu.amount);
                  Game.getInstance().addItem(GameData.buildRecord((menu.rowIndex + 1), shopIds[(menu.innerIndex << 2) + menu.colIndex], menu.quantity));
                  menu.option = 2;
                  return;
                } else if (InputState.isPressed(8192)) {
                  // Cancelling sets subState directly, so the cursor and quantity are kept.
                  menu.subState = 1;
                } 
                return;
              case 3:
                if (!Popup.getInstance().isOpen()) {
                  RenderFlags.busy = false;
                  RenderFlags.requestRedraw();
                  menu.changeSubState(0, false);
                } 
                return;
            } 
            return;
          case 7:
            menu = this;
            // Held keys scroll the map 6 pixels per update with no limit. Mask 8192 leaves.
            if (InputState.isHeldAny(8)) {
              menu.scrollY -= 6;
            } else if (InputState.isHeldAny(4)) {
              menu.scrollY += 6;
            } else if (InputState.isHeldAny(2)) {
              menu.scrollX -= 6;
            } else if (InputState.isHeldAny(1)) {
              menu.scrollX += 6;
            } else if (InputState.isPressed(8192)) {
              menu.switchScreen(0);
            } 
            return;
        } 
    }

  /**
   * Sets listSize to one past the last record in the current category with a non-zero count, so
   * empty records before it stay in the grid as blank cells: counts 2, 0, 5, 0 give 3. It also
   * resets the list window and the cursor.
   */
  private void recountItems() {
    this.listSize = 0;
    for (int i = (Game.inventory[this.rowIndex + 1]).length - 1; i >= 0; i--) {
      if ((Game.inventory[this.rowIndex + 1][i])[2] != 0) {
        this.listSize = i + 1;
        break;
      } 
    } 
    this.pageStart = 0;
    this.colIndex = 0;
    this.innerIndex = 0;
  }

  private void changeSubState(int next, boolean resetList) {
    // When resetList is set, the cursor resets and listSize is recounted for the current category.
    this.subState = next;
    if (resetList) {
      this.colIndex = 0;
      this.innerIndex = 0;
      countItems();
    } 
    // Entering the buy box starts at one unit.
    switch (next) {
      case 2:
        this.quantity = 1;
        return;
    } 
  }

    /**
     * Enters an item sub-state and resets the values it uses: option for the action list, quantity
     * 0 for the slot choice, and quantity 1 for selling. Every transition ends by calling
     * Game.player.applyLevelData.
     */
    private void advanceSubState(int next) {
    while (true) {
      this.subState = next;
        switch (next) { case 1:
        if (this.colIndex * 4 + this.innerIndex >= this.listSize) {
                this.colIndex = 0;
        this.innerIndex = 0;
            } 
            if (this.listSize <= 0) {
              // an empty list falls back to the category row
              next = 0;
              continue;
            }
            break;
          case 2:
        this.option = 0;
        break;
          case 5:
        this.quantity = 0;
        break;
          case 6:
        this.quantity = 1;
        break; }
      Game.player.applyLevelData();
      return;
    }
  }

  /**
   * Counts the stock entries of shop row 0 whose category matches rowIndex + 1. handleKeys and
   * paintShop size their id arrays from this count.
   */
  private void countItems() {
    this.listSize = 0;
    for (int i = 0; i < (Assets.shopStock[0]).length; i++) {
      if ((Assets.shopStock[0][i])[0] == this.rowIndex + 1) this.listSize++; 
    } 
  }

  /**
   * Draws the map boxes, shifted by the scroll offsets, inside a clipped window. The passes run in
   * order: an outer halo, two borders, the fill list, then the interiors, so later fills cover
   * earlier outlines.
   */
  private void paintMap(Graphics g) {
    GameMenu menu = this;
    menu.skipBorder = true;
    menu.paintTab(g, 6);
    menu.paintFrame(g, 4, 16, 86, 208, 180);
    g.setClip(20, 90, 200, 172);
    int i; for (i = 0; i < menu.panelRects.length; i++) {
      g.setColor(14203016);
      g.drawRect(menu.panelRects[i][0] - menu.scrollX - 1, menu.panelRects[i][1] - menu.scrollY - 1, menu.panelRects[i][2] + 2, menu.panelRects[i][3] + 2);
    } 
    for (i = 0; i < menu.panelRects.length; i++) {
      g.setColor(7353876);
      g.drawRect(menu.panelRects[i][0] - menu.scrollX, menu.panelRects[i][1] - menu.scrollY, menu.panelRects[i][2], menu.panelRects[i][3]);
      g.setColor(13339725);
      g.drawRect(menu.panelRects[i][0] - menu.scrollX + 1, menu.panelRects[i][1] - menu.scrollY + 1, menu.panelRects[i][2] - 2, menu.panelRects[i][3] - 2);
    } 
    for (i = 0; i < menu.panelFills.length; i++) {
      g.setColor(13339725);
      g.drawRect(menu.panelFills[i][0] - menu.scrollX, menu.panelFills[i][1] - menu.scrollY, menu.panelFills[i][2], menu.panelFills[i][3]);
      g.setColor(16310416);
      g.fillRect(menu.panelFills[i][0] - menu.scrollX + 1, menu.panelFills[i][1] - menu.scrollY + 1, menu.panelFills[i][2] - 1, menu.panelFills[i][3] - 1);
    } 
    for (i = 0; i < menu.panelRects.length; i++) {
      if (menu.panelRects[i][4] == -1) {
        g.setColor(13127728);
      } else {
        g.setColor(16310416);
      }
      g.fillRect(menu.panelRects[i][0] - menu.scrollX + 2, menu.panelRects[i][1] - menu.scrollY + 2, menu.panelRects[i][2] - 3, menu.panelRects[i][3] - 3);
    }
    // The clip is widened again so later drawing is not cut to the map window.
    g.setClip(0, 0, 30000, 30000);
  }

  /**
   * Prepares the data a tab needs before it is shown: the item and shop counts, the skill and task
   * id lists, or the map scroll centred on the current area.
   */
  public final void previewPage(int page) {
    short s;
    GameMenu menu = this;
    switch (page) {
      case 2:
        menu.recountItems();
        return;
      case 3:
        menu.listSize = 0;
        // Skills are counted first so the id array can be sized, then filled in the same order. A
        // negative requirement -n needs bit n of Game.kills; -3, for example, tests bit value 8.
        for (s = 0; s < (Assets.skillData).length; s++) {
          if ((Assets.skillData[s])[1] < 0) {
            if ((Game.kills & (1 << -(Assets.skillData[s])[1])) != 0) menu.listSize++;
          } else if ((Assets.skillData[s])[1] <= Game.level) {
            menu.listSize++;
          }
        } 
        menu.currentIds = new short[menu.listSize];
        menu.listSize = 0;
        for (s = 0; s < (Assets.skillData).length; s++) {
          if ((Assets.skillData[s])[1] < 0) {
            if ((Game.kills & (1 << -(Assets.skillData[s])[1])) != 0) {
              menu.currentIds[menu.listSize] = s;
              menu.listSize++;
            } 
          } else if ((Assets.skillData[s])[1] <= Game.level) {
            menu.currentIds[menu.listSize] = s;
            menu.listSize++;
          } 
        } 
        menu.scrollX = 0;
        menu.scrollY = 0;
        return;
      case 4:
        menu.listSize = 0;
        // Tasks are counted from index 1, so entry 0 is never listed. A count strictly between 0
        // and 99 means under way, and -1 means done.
        for (byte b1 = 1; b1 < (Assets.taskNames).length; b1++) {
          if ((Assets.taskCounts[b1] > 0 && Assets.taskCounts[b1] < 99) || Assets.taskCounts[b1] == -1) menu.listSize++;
        } 
        menu.currentIds = new short[menu.listSize];
        s = 0;
        // Tasks under way are listed first, highest index first, then the done (-1) ones.
        for (byte b = (byte)((Assets.taskNames).length - 1); b > 0; b--) {
          if (Assets.taskCounts[b] > 0 && Assets.taskCounts[b] < 99) {
            menu.currentIds[s] = b;
            s++;
          } 
        } 
        for (byte b = (byte)((Assets.taskNames).length - 1); b > 0; b--) {
          if (Assets.taskCounts[b] == -1) {
            menu.currentIds[s] = b;
            s++;
          } 
        } 
        return;
      case 5: menu.countItems(); return;
      // Centres on the box at Assets.selectedIndex, shifted by three sixty-fourths of the player's
      // velocity. Box x 300 and velocityX 128 give scrollX 300 - 120 + 6 = 186.
      case 7: menu.scrollX = -120 + menu.panelRects[Assets.selectedIndex][0] + (Game.player.velocityX * 3 >> 6);
        menu.scrollY = -176 + menu.panelRects[Assets.selectedIndex][1] + (Game.player.velocityY * 3 >> 6); return;
    } 
  }

  /**
   * Volume steps between 0 and 8, and each change is applied to the playing sound.
   */
  public static void adjustVolume() {
    if (InputState.isPressed(1)) {
      if (SoundSettings.volumeLevel < 8) {
           SoundSettings.volumeLevel++;
           SoundSettings.applyVolume(SoundSettings.playingId);
      }
    } else if (InputState.isPressed(2) &&
      SoundSettings.volumeLevel > 0) {
      SoundSettings.volumeLevel--;
      SoundSettings.applyVolume(SoundSettings.playingId);
    } 
  }

  /**
   * Clears the page, step, tab and cursor fields, but not quantity, listSize or pageStart.
   */
  private void resetCursor() {
    this.state = 0;
    this.subState = 0;
    this.selected = 0;
    this.rowIndex = 0;
    this.colIndex = 0;
    this.innerIndex = 0;
    this.amount = 0;
    this.option = 0;
  }

    /**
     * Enters a page with a fresh cursor. The loop repeats only when the skills page has nothing to
     * show, which sends control back to the tab bar. The skills page starts with the upgrade
     * button highlighted.
     */
    public final void switchScreen(int screen) {
      while (true) {
        this.state = screen;
        this.subState = 0;
        this.rowIndex = 0;
        this.colIndex = 0;
        this.innerIndex = 0;
        this.amount = 0;
        this.option = 0;
        switch (screen) {
          case 0:
            RenderFlags.requestRedraw();
            break;
          case 3:
            if (this.listSize == 0) {
              // nothing to show: go back to the main page
              screen = 0;
              continue;
            }
            this.colIndex = 1;
            break;
        }
        needsRedraw = true;
        return;
      }
    }

  /**
   * Draws the first size rows of a layout table whose page column has been removed, so index 0 is
   * the drawing type. Colours come from the palette indices stored in each row.
   */
  private void paintSprites(Graphics g, short[][] layouts, int size) {
    for (int n = 0; n < size; n++) {
      int penX = 0;
      int penY = 0;
      switch (layouts[n][0]) {
        case 0: {
          short x = layouts[n][1];
          short y = layouts[n][2];
          short w = layouts[n][3];
          short h = layouts[n][4];
          int[] colors = new int[layouts[n].length - 5];
          for (int k = 0; k < colors.length; k++) {
            colors[k] = palette[layouts[n][k + 5]];
          }
          fillLayers(g, x, y, w, h, colors);
          break;
        }
        case 1: {
          // tiled boxes: the value holds rows * 100 + columns
          int rows = layouts[n][1] / 100;
          int cols = layouts[n][1] % 100;
          short x = layouts[n][2];
          short y = layouts[n][3];
          short w = layouts[n][4];
          short h = layouts[n][5];
          short gapX = layouts[n][6];
          short gapY = layouts[n][7];
          int[] colors = new int[layouts[n].length - 8];
          for (int k = 0; k < colors.length; k++) {
            colors[k] = palette[layouts[n][k + 8]];
          }
          // The page 4 row with value 301, height 20 and a gap of 5 gives three boxes at y 82, 107
          // and 132.
          for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
              fillLayers(g, x + c * (w + gapX), y + r * (h + gapY), w, h, colors);
            }
          }
          break;
        }
        case 3: {
          short value = layouts[n][1];
          short x = layouts[n][2];
          short y = layouts[n][3];
          short digitSet = layouts[n][4];
          short anchorIndex = layouts[n][5];
          ScreenRenderer.drawNumber(g, value, x, y, digitSet, numberAnchors[anchorIndex]);
          break;
        }
        case 4: {
          short frame = layouts[n][1];
          short x = layouts[n][2];
          short y = layouts[n][3];
          short transform = layouts[n][4];
          ImageLoader images = uiImages;
          ScreenRenderer.drawImageRegion(g, images.image, images.frames[frame][2], images.frames[frame][3], images.frames[frame][1], images.frames[frame][0], transform, x, y);
          break;
        }
        case 5: {
          short frame = layouts[n][1];
          short x = layouts[n][2];
          short y = layouts[n][3];
          uiImages.drawFrame(g, frame, x, y);
          break;
        }
        case 6: {
          short set = layouts[n][1];
          short entry = layouts[n][2];
          short style = layouts[n][3];
          short x = layouts[n][4];
          short y = layouts[n][5];
          short anchor = layouts[n][6];
          ScreenRenderer.drawIconRow(g, spriteSets[set][entry], style, x, y, anchor);
          break;
        }
        case 7: {
          // run of line segments, horizontal when the direction is 0
          short direction = layouts[n][1];
          // Values after the first four come in (length, palette index) pairs. The pen advances by
          // index 2 for the first segment and by the previous length afterwards. The values 68,
          // 237, then 18/5, 65/6, 18/5 draw segments 68-86, 86-151 and 151-169 at y 237.
          int valueCount = layouts[n].length - 4;
          for (int k = 0; k < valueCount >> 1; k++) {
            g.setColor(palette[layouts[n][4 + (k << 1) + 1]]);
            if (direction == 0) {
              int endX = (penX += layouts[n][2 + (k << 1)]) + layouts[n][4 + (k << 1)];
              short lineY;
              penY = lineY = layouts[n][3];
              g.drawLine(penX, penY, endX, lineY);
            } else {
              // The vertical form takes its start y from index 3 and keeps x at index 2.
              if (k == 0) {
                penY += layouts[n][3];
              } else {
                penY += layouts[n][2 + (k << 1)];
              }
              int endY = penY + layouts[n][4 + (k << 1)];
              short lineX;
              penX = lineX = layouts[n][2];
              g.drawLine(penX, penY, lineX, endY);
            }
          }
          break;
        }
        // Nested outlines, one per colour, each one pixel further in.
        case 8: {
          short x = layouts[n][1];
          short y = layouts[n][2];
          short w = layouts[n][3];
          short h = layouts[n][4];
          int[] colors = new int[layouts[n].length - 5];
          for (int k = 0; k < colors.length; k++) {
            colors[k] = palette[layouts[n][k + 5]];
            g.setColor(colors[k]);
            g.drawRect(x + k, y + k, w - (k << 1), h - (k << 1));
          }
          break;
        }
        case 9: {
          short set = layouts[n][1];
          short first = layouts[n][2];
          short count = layouts[n][3];
          short style = layouts[n][4];
          int x = layouts[n][5];
          int y = layouts[n][6];
          short vertical = layouts[n][7];
          short step = layouts[n][8];
          short anchor = layouts[n][9];
          // The first step is subtracted so that the loop's first step lands on x, y. Row {9, 0,
          // 0, 5, 4, 40, 62, 0, 34, 0} draws five icons at x 40, 74, 108, 142 and 176.
          if (vertical == 0) {
            x -= step;
          } else {
            y -= step;
          }
          for (int k = 0; k < count; k++) {
            if (vertical == 0) {
              x += step;
            } else {
              y += step;
            }
            ScreenRenderer.drawIconRow(g, spriteSets[set][k + first], style, x, y, anchor);
          }
          break;
        }
        default:
          break;
      }
    }
  }

    /**
     * Draws the tabbed pages. When needsRedraw is set, it draws the shared layout, the page's own
     * layout and then the page content, and clears the flag. The animated detail box below runs on
     * every call, so it keeps moving between full repaints.
     */
    public final void paintGame(Graphics g) {
    int i;
    int j;
    if (needsRedraw) {
      GameMenu menu = this;
      i = GameMenu.layoutData.length;
      if (GameMenu.layoutCache == null) GameMenu.layoutCache = new short[i][];
      
      short[][] menuLayouts = new short[i][];
      int sharedCount = 0, pageCount = 0;
      for (j = 0; j < i; j++) {
           if ((GameMenu.layoutData[j])[0] == 0) {
             // Shared rows are copied once. Page rows are copied on each repaint, because the page
             // can change.
             if (GameMenu.layoutCache[sharedCount] == null) {
               GameMenu.layoutCache[sharedCount] = new short[(GameMenu.layoutData[j]).length - 1];
               System.arraycopy(GameMenu.layoutData[j], 1, GameMenu.layoutCache[sharedCount], 0, (GameMenu.layoutCache[sharedCount]).length);
             } 
             sharedCount++;
          } else if ((GameMenu.layoutData[j])[0] == menu.selected + 1) {
            menuLayouts[pageCount] = new short[(GameMenu.layoutData[j]).length - 1];
            System.arraycopy(GameMenu.layoutData[j], 1, menuLayouts[pageCount], 0, (menuLayouts[pageCount]).length);
            pageCount++;
          } 
        } 

      menu.paintSprites(g, GameMenu.layoutCache, sharedCount);
      menu.paintSprites(g, menuLayouts, pageCount);

      // On page 0 the highlighted tab is previewed; on other pages the page itself is drawn.
      switch (state) {
        case 0:
          switch (selected + 1) {
            case 1:
              paintStatus(g);
              break;
            case 2:
              paintItems(g);
              break;
            case 3:
              paintSkills(g);
              break;
            case 4:
                paintTasks(g);
              break;
            case 5:
              paintShop(g);
              break;
            case 7:
              paintMap(g);
              break;
          }
          break;
        case 1:
          paintStatus(g);
          break;
        case 2:
          paintItems(g);
          break;
        case 3:
          paintSkills(g);
          break;
        case 4:
          this.paintTasks(g);
          break;
        case 5:
          paintShop(g);
          break;
        case 7:
              paintMap(g);
        }
      needsRedraw = false;
    } 
    // Detail box for the shop and items pages, shown when showDetail was set by the last full
    // repaint. Each frame its text is drawn animTick pixels higher than the base and clipped with
    // setBounds; afterwards the bounds are reset with all -1 values.
    if (state == 5 && (subState == 1 || subState == 0)) {
      if (showDetail) {
        // Base 88 with animTick -10 gives 98, so the name row lands at 98 + 106 = 204.
        i = 88 - (animTick);
        g.setColor(7204);
        g.fillRect(47, 191, 148, 35);
        if (++animTick > 50) animTick = -30;
          short[] info = GameData.primaryStats[scrollX][scrollY];
          ScreenRenderer.setBounds(191, 226, 47, 185);
        paintIconSmall(g, scrollX, scrollY, 48, i + 106, 0);
        g.setColor(6965292);
          ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[1][0], -1, 102, i + 106, 0);
          ScreenRenderer.drawNumber(g, info[1], 142, i + 107, 1, 24);
          ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[3][8], -1, 48, i + 124, 0);
          ScreenRenderer.drawNumber(g, info[2] * 20, 80, i + 126, 1, 20);
        j = GameData.getSlotSize(scrollX);
        byte b2;
        // Stat pairs fill a two-column grid that starts in the right column of the price row: pair
        // 0 at offset 70,0, pair 1 at 0,18, pair 2 at 70,18.
        for (b2 = 0; b2 < info[j]; b2++) {
          g.setColor(6965292);
                int x = ((b2 + 1) % 2) * 70;
          int offsetY = (b2 + 1 >> 1) * 18;
                ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[2][info[j + 1 + (b2 << 1)]], -1, x + 51, i + 124 + offsetY, 0);
                ScreenRenderer.drawNumber(g, info[j + 2 + (b2 << 1)], x + 87, i + 126 + offsetY, 1, 0);
        }
          ScreenRenderer.setBounds(-1, -1, -1, -1);
        return;
      } 
    } else if (state == 2 && (subState == 1 || subState == 0) && showDetail) {

      i = 195 - (animTick);
      g.setColor(7204);
      g.fillRect(46, 191, 148, 38);
      if (++animTick > 50) animTick = -30;
        // Type 0 means no item, so nothing is drawn.
        if (scrollX != 0) {
        g.setColor(6965292);
        j = GameData.getSlotSize(scrollX);
          ScreenRenderer.setBounds(191, 226, 46, 177);
        try {
          // Any exception from the lookups is caught, so the bounds are still reset.
          paintIconSmall(g, scrollX, scrollY, 51, i, 0);
          short[] info = GameData.primaryStats[scrollX][scrollY];
          int b;
          for (b = 0; b < info[j]; b++) {
            statType = info[j + 1 + (b << 1)];
                  int x = (b % 2) * 70;
                  int offsetY = (b >> 1) * 18;
                  ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[2][statType], -1, x + 51, i + 18 + offsetY, 0);
                  ScreenRenderer.drawNumber(g, GameData.scaleStat(statType, info[j + 2 + (b << 1)], level), x + 87, i + 20 + offsetY, 1, 0);
          }
          // Type 5 items show no value from index 1.
          if (scrollX != 5) {
            g.setColor(6965292);
                  ScreenRenderer.drawIconRow(g, GameMenu.spriteSets[1][15], -1, 111, i, 0);
                  ScreenRenderer.drawNumber(g, info[1], 171, i, 1, 0);
          }
          ScreenRenderer.setBounds(-1, -1, -1, -1);
          return;
        }catch (Exception ex) {
            ScreenRenderer.setBounds(-1, -1, -1, -1);
            return;
        } 
      } 
    } 
  }

  /**
   * Draws five lines from firstLine, 25 pixels apart, centred at x 120 with anchor 17
   * (Graphics.HCENTER | Graphics.TOP). Lines past the end are skipped.
   */
  public final void paintHelp(Graphics g, int firstLine) {
    skipBorder = true;
    paintFrame(g, 27, 32, 56, 176, 208);
    paintCorners(g, 32, 56, 176, 208);
    paintFrame(g, 25, 54, 100, 130, 135);
    paintScrollBar(g, 140, firstLine, helpTexts.length - 5, 37, 97);
    ScreenRenderer.drawIconRow(g, spriteSets[7][7], 1, 107, 80, 0);
    g.setColor(16777215);
    for (byte b = 0; b < 5; b++) {
      if (b + firstLine < helpTexts.length) {
        g.drawString(helpTexts[b + firstLine], 120, 108 + b * 25, 17);
      }
    }
  }

  /**
   * Same view as paintHelp, for TitleScreen.lines under a title image.
   */
  public final void paintHelpPage(Graphics g, int firstLine) {
    skipBorder = true;
    paintFrame(g, 27, 32, 56, 176, 208);
    paintCorners(g, 32, 56, 176, 208);
    paintFrame(g, 25, 54, 100, 130, 135);
    paintScrollBar(g, 140, firstLine, TitleScreen.lines.length - 5, 37, 97);
    ScreenRenderer.drawIconRow(g, TitleScreen.titles[4], 0, 120, 85, 2);
    g.setColor(16777215);
    for (byte b = 0; b < 5; b++) {
      if (b + firstLine < TitleScreen.lines.length) {
        g.drawString(TitleScreen.lines[b + firstLine], 120, 108 + b * 25, 17);
      }
    }
  }

  /**
   * Draws the tab shop: category column, up to 16 item icons in a four-wide grid, the item under
   * the cursor with its level and price, the scroll thumb and, in sub-state 2, the buy box. The id
   * array is rebuilt from shop row 0 the same way as in handleKeys, so listSize must match
   * countItems.
   */
  private void paintShop(Graphics g) {
    byte[] shopIds = new byte[listSize];
    int count = 0;
    for (int k = 0; k < Assets.shopStock[0].length; k++) {
      if (Assets.shopStock[0][k][0] == rowIndex + 1) {
        shopIds[count] = Assets.shopStock[0][k][1];
        count++;
      }
    }
    switch (subState) {
      case 0:
      case 1:
      case 2:
        paintTab(g, 4);
        uiImages.drawFrame(g, 4, 51, 82 + 18 * rowIndex);
        ScreenRenderer.drawIconRow(g, spriteSets[4][rowIndex], 3, 58, 85 + 18 * rowIndex, 0);
        for (byte b = 0; b < listSize; b++) {
          if (b < 16) {
            paintIcon(g, rowIndex + 1, shopIds[b], 92 + b % 4 * 22, 86 + b / 4 * 21);
          }
        }
        // Item details appear only once the page is entered, not in the page 0 preview.
        if (state == 5) {
          scrollX = rowIndex + 1;
          scrollY = shopIds[(innerIndex << 2) + colIndex];
          int slotSize = GameData.getSlotSize(scrollX);
          // More than one stat pair hands the details to the animated box in paintGame.
          if (GameData.primaryStats[scrollX][scrollY][slotSize] > 1) {
            showDetail = true;
          } else {
            showDetail = false;
          }
          if (!showDetail) {
            short[] info = GameData.primaryStats[scrollX][scrollY];
            paintIconSmall(g, scrollX, scrollY, 48, 194, 0);
            g.setColor(6965292);
            ScreenRenderer.drawIconRow(g, spriteSets[1][0], -1, 102, 194, 0);
            ScreenRenderer.drawNumber(g, info[1], 142, 195, 1, 24);
            ScreenRenderer.drawIconRow(g, spriteSets[3][8], -1, 48, 212, 0);
            ScreenRenderer.drawNumber(g, info[2] * 20, 80, 214, 1, 20);
            for (byte b = 0; b < info[slotSize]; b++) {
              g.setColor(6965292);
              // Up to two pairs per row, 97 pixels apart, with 15 pixels between rows.
              ScreenRenderer.drawIconRow(g, spriteSets[2][info[slotSize + 1 + (b << 1)]], -1, 114 + (b & 1) * 97, 212 + (b >> 1) * 15, 0);
              ScreenRenderer.drawNumber(g, info[slotSize + 2 + (b << 1)], 145 + (b & 1) * 97, 214 + (b >> 1) * 15, 1, 0);
            }
          }
          if (subState > 0) {
            uiImages.drawFrame(g, 31, 89 + colIndex * 22, 85 + innerIndex * 20);
          }
        }
        break;
      default:
        break;
    }
    int rows;
    // Thumb travel is divided by the number of grid rows minus one, at least 1. Ten items make
    // three rows, so the divisor is 2, and row 2 puts the thumb at 92 + 58 = 150.
    if ((rows = listSize / 4 + (listSize % 4 > 0 ? 1 : 0) - 1) <= 1) {
      rows = 1;
    }
    uiImages.drawFrame(g, 7, 179, 92 + 58 * innerIndex / rows);
    paintGold(g);
    switch (subState) {
      case 2:
        paintFrame(g, 25, 56, 106, 128, 111);
        paintCorners(g, 56, 106, 128, 111);
        g.setColor(6965292);
        ScreenRenderer.drawIconRow(g, spriteSets[3][7], -1, 120, 136, 3);
        paintIconSmall(g, rowIndex + 1, shopIds[(innerIndex << 2) + colIndex], 120, 150, 3);
        g.setColor(6965292);
        ScreenRenderer.drawIconRow(g, spriteSets[3][3], -1, 82, 156, 0);
        ScreenRenderer.drawIconRow(g, spriteSets[3][4], -1, 82, 172, 0);
        ScreenRenderer.drawNumber(g, this.quantity, 144, 162, 1, 3);
        ScreenRenderer.drawNumber(g, amount, 154, 177, 1, 3);
        break;
      default:
        break;
    }
  }

  /**
   * Shows three task names at a time, with done tasks in one colour, running ones in another and
   * placeholders for empty rows. On the tasks page it also shows the selected task's description,
   * ten glyphs per line.
   */
  private void paintTasks(Graphics g) {
    skipBorder = true;
    paintTab(g, 3);
    // The window starts two rows above the cursor, clamped to 0..listSize-3. Seven tasks with the
    // cursor on the last give 4.
    pageStart = (pageStart = rowIndex - 2) <= 0 ? 0 : pageStart > listSize - 3 && listSize - 3 >= 0 ? listSize - 3 : pageStart;
    for (byte b = 0; b < 3; b++) {
      if (listSize > 0) {
        if (pageStart + b < listSize) {
          if (Assets.taskCounts[currentIds[b + pageStart]] == -1) {
            g.setColor(6118749);
          } else {
            g.setColor(16765491);
          }
          ScreenRenderer.drawIconRow(g, Assets.taskNames[currentIds[b + pageStart]], -1, 120, 92 + b * 25, 2);
        } else {
          g.setColor(16777215);
          ScreenRenderer.drawIconRow(g, spriteSets[3][12], -1, 120, 92 + b * 25, 2);
        }
      } else {
        g.setColor(16777215);
        ScreenRenderer.drawIconRow(g, spriteSets[3][12], -1, 120, 92 + b * 25, 2);
      }
    }
    if (state == 4 && rowIndex < listSize) {
      g.setColor(6965292);
      for (int k = 0; k < Assets.taskDescriptions[currentIds[rowIndex]].length; k++) {
        ScreenRenderer.drawGlyph(g, Assets.taskDescriptions[currentIds[rowIndex]][k], -1, 59 + k % 10 * 12, 165 + k / 10 * 12);
      }
    }
    if (currentIds.length > 0) {
      // Highlight bar under the selected name, placed relative to the window start.
      fillLayers(g, 52, 83 + (rowIndex - pageStart) * 25, 134, 18, new int[]{14670736, 18778, 2522231, 7204});
      ScreenRenderer.drawIconRow(g, Assets.taskNames[currentIds[rowIndex]], 3, 120, 92 + (rowIndex - pageStart) * 25, 2);
    }
    // With more than three tasks, the thumb spreads 53 pixels over the whole list. With three or
    // fewer, the divisor stays 1.
    int rows = 1;
    if (listSize > 3) {
      rows = listSize;
    }
    uiImages.drawFrame(g, 7, 192, 88 + 53 * rowIndex / rows);
    paintGold(g);
  }

  /**
   * Draws four skills at a time with their two buttons and one pip per skill level. On the skills
   * page it adds the selected skill's name, level and description, twelve glyphs per line.
   * Sub-state 1 adds the quick-slot box and sub-state 2 the upgrade cost box.
   */
  private void paintSkills(Graphics g) {
    switch (subState) {
      case 0:
      case 1:
      case 2:
        paintTab(g, 2);
        // Same windowing as the task list, but four rows with the cursor second from the top.
        // Example: listSize 6, rowIndex 5 gives 4, clamped to 6-4=2.
        pageStart = (pageStart = rowIndex - 1) <= 0 ? 0 : pageStart > listSize - 4 && listSize - 4 >= 0 ? listSize - 4 : pageStart;
        for (byte b = 0; b < 4 && pageStart + b < listSize; b++) {
          paintIcon(g, 8, currentIds[pageStart + b], 42, 88 + b * 23);
          for (byte b1 = 0; b1 < 2; b1++) {
            // Only the selected row on the skills page shows a highlighted button. Every other
            // button uses style 5.
            if (state == 3 && rowIndex == pageStart + b) {
              if (colIndex == b1) {
                g.setColor(16705972);
                ScreenRenderer.drawIconRow(g, spriteSets[3][b1], -1, 84 + b1 * 33, 97 + b * 23, 2);
              } else {
                g.setColor(10385735);
                ScreenRenderer.drawIconRow(g, spriteSets[3][b1], 5, 84 + b1 * 33, 97 + b * 23, 2);
              }
            } else {
              g.setColor(10385735);
              ScreenRenderer.drawIconRow(g, spriteSets[3][b1], 5, 84 + b1 * 33, 97 + b * 23, 2);
            }
          }
          for (byte b1 = 0; b1 < Game.skillLevels[currentIds[pageStart + b]]; b1++) {
            uiImages.drawFrame(g, 9, 135 + b1 * 12, 90 + b * 23);
          }
        }
        if (state == 3) {
          g.setColor(65280);
          ScreenRenderer.drawIconRow(g, Assets.skillNames[currentIds[rowIndex]], -1, 48, 183, 0);
          g.setColor(6965292);
          if (Assets.skillData[currentIds[rowIndex]][1] > 0) {
            ScreenRenderer.drawNumber(g, Game.skillLevels[currentIds[rowIndex]], 162, 185, 1, 0);
            ScreenRenderer.drawIconRow(g, spriteSets[3][9], -1, 104, 183, 0);
          }
          for (int k = 0; k < Assets.skillDescriptions[currentIds[rowIndex]].length; k++) {
            ScreenRenderer.drawGlyph(g, Assets.skillDescriptions[currentIds[rowIndex]][k], -1, 48 + k % 12 * 12, 196 + k / 12 * 13);
          }
        }
        // Divides by listSize. The main page previews an empty skill list too: its thumb stays at
        // the top.
        uiImages.drawFrame(g, 7, 195, 94 + (listSize > 0 ? 75 * rowIndex / listSize : 0));
        break;
      default:
        break;
    }
    switch (subState) {
      case 1:
        paintQuickSlots(g, 90, innerIndex);
        break;
      case 2:
        paintFrame(g, 25, 56, 70, 128, 111);
        paintCorners(g, 56, 70, 128, 111);
        g.setColor(16705972);
        ScreenRenderer.drawIconRow(g, spriteSets[3][10], -1, 73, 88, 0);
        // The cost shown is the same level times index 7 product that handleKeys charges.
        ScreenRenderer.drawNumber(g, Game.skillLevels[currentIds[rowIndex]] * Assets.skillData[currentIds[rowIndex]][7], 133, 90, 1, 0);
        break;
      default:
        break;
    }
    paintGold(g);
  }

  /**
   * Draws the items page: equipped items down the left, the category column, a four-by-four window
   * on the category grid with counts, the cursor, details of the item in focus, then the box for
   * the current sub-state and the scroll thumb.
   */
  private void paintItems(Graphics g) {
    boolean redraw;
    switch (subState) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 8:
      case 9:
        redraw = true;
        break;
      default:
        // other states repaint the list only once after a popup closed
        redraw = pendingClose;
        pendingClose = false;
        break;
    }
    if (redraw) {
      paintTab(g, 1);
      // Equipment rows 1 onward are drawn; row 0 is skipped.
      for (byte b = 0; b < Game.equipment.length - 1; b++) {
        paintIcon(g, Game.equipment[b + 1][0], Game.equipment[b + 1][1], 44, 80 + b * 20);
      }
      short[] special;
      // A selected item whose first value is non-negative is drawn as type 5 below the equipment.
      if ((special = Game.getSelectedItem())[0] >= 0) {
        paintIcon(g, 5, special[1], 44, 160);
      }
      uiImages.drawFrame(g, 4, 68, 82 + 18 * rowIndex);
      ScreenRenderer.drawIconRow(g, spriteSets[4][rowIndex], 3, 75, 85 + 18 * rowIndex, 0);
      // The window starts three rows above the cursor row, clamped to 0..(listSize + 4) / 4 - 3.
      // Twenty items with the cursor on row 5 start at row 2.
      pageStart = (pageStart = colIndex - 3) <= 0 ? 0 : pageStart > (listSize + 4) / 4 - 3 && (listSize + 4) / 4 - 3 >= 0 ? (listSize + 4) / 4 - 3 : pageStart;
      for (byte b = 0; b < 4; b++) {
        for (byte b1 = 0; b1 < 4; b1++) {
          int x = 120 + b1 * 22;
          int y = 96 + b * 20;
          if ((pageStart + b << 2) + b1 < listSize) {
            paintIconWithCount(g, Game.inventory[rowIndex + 1][(pageStart + b << 2) + b1][0], Game.inventory[rowIndex + 1][(pageStart + b << 2) + b1][1],
                Game.inventory[rowIndex + 1][(pageStart + b << 2) + b1][2], x - 10, y - 10);
          }
        }
      }
      if (subState > 0) {
        uiImages.drawFrame(g, 31, 108 + innerIndex * 22, 85 + colIndex * 20);
      }
      // The item in focus is the equipped one for the category while on the column (none for
      // category 4), the grid item while in the grid, and the record being acted on in every other
      // sub-state.
      short[] shown = null;
      switch (subState) {
        case 0:
          if (rowIndex != 4) {
            shown = Game.equipment[rowIndex + 1];
          }
          break;
        case 1:
          shown = Game.inventory[rowIndex + 1][(colIndex << 2) + innerIndex];
          break;
        default:
          shown = currentIds;
          break;
      }
      if (subState == 0 && rowIndex == 4) {
        scrollX = 0;
      } else {
        scrollX = shown[0];
        scrollY = shown[1];
        level = shown[3];
      }
      if (scrollX != 0 && state != 0) {
        int slotSize = GameData.getSlotSize(scrollX);
        // More than two pairs go to the animated box. Fewer are drawn here, three to a row, 64
        // pixels apart.
        if (GameData.primaryStats[scrollX][scrollY][slotSize] > 2) {
          showDetail = true;
        } else {
          showDetail = false;
        }
        if (!showDetail) {
          paintIconSmall(g, scrollX, scrollY, 51, 195, 0);
          g.setColor(6965292);
          for (int k = 0; k < GameData.primaryStats[scrollX][scrollY][slotSize]; k++) {
            statType = GameData.primaryStats[scrollX][scrollY][slotSize + 1 + (k << 1)];
            ScreenRenderer.drawIconRow(g, spriteSets[2][statType], -1, 51 + (k % 3 << 6), 213 + k / 3 * 13, 0);
            ScreenRenderer.drawNumber(g, GameData.scaleStat(statType, GameData.primaryStats[scrollX][scrollY][slotSize + 2 + (k << 1)], level), 87 + (k % 3 << 6),
                215 + k / 3 * 13, 1, 0);
          }
          if (scrollX != 5) {
            g.setColor(6965292);
            ScreenRenderer.drawIconRow(g, spriteSets[1][15], -1, 111, 195, 0);
            ScreenRenderer.drawNumber(g, GameData.primaryStats[scrollX][scrollY][1], 171, 195, 1, 0);
          }
        }
      }
    }
    switch (subState) {
      case 2:
        // The box grows with the number of actions n: it starts at 145 - 12n and is 44 + 24n tall,
        // with labels 24 pixels apart around 160. Three actions give labels at 136, 160 and 184.
        paintFrame(g, 25, 56, 145 - 12 * itemActions[amount].length, 128, 44 + 24 * itemActions[amount].length);
        paintCorners(g, 56, 145 - 12 * itemActions[amount].length, 128, 44 + 24 * itemActions[amount].length);
        for (byte b = 0; b < itemActions[amount].length; b++) {
          g.setColor(b == option ? 16705972 : 10385735);
          ScreenRenderer.drawIconRow(g, spriteSets[5][itemActions[amount][b] - 3], -1, 120, 160 - ((itemActions[amount].length >> 1) - b) * 24, 2);
        }
        break;
      case 5:
        paintQuickSlots(g, 93, this.quantity);
        break;
      case 6:
        if (!RenderFlags.dialogOpen) {
          paintFrame(g, 25, 56, 106, 128, 111);
          paintCorners(g, 56, 106, 128, 111);
          g.setColor(6965292);
          ScreenRenderer.drawIconRow(g, spriteSets[3][2], -1, 120, 136, 3);
          paintIconSmall(g, currentIds[0], currentIds[1], 120, 150, 3);
          g.setColor(6965292);
          ScreenRenderer.drawIconRow(g, spriteSets[3][3], -1, 82, 156, 0);
          ScreenRenderer.drawIconRow(g, spriteSets[3][4], -1, 82, 172, 0);
          ScreenRenderer.drawNumber(g, this.quantity, 144, 162, 1, 3);
          // The sell total uses the same five-times rule as the sale in handleKeys.
          ScreenRenderer.drawNumber(g, GameData.primaryStats[currentIds[0]][currentIds[1]][2] * 5 * this.quantity, 154, 177, 1, 3);
        }
        break;
      default:
        break;
    }
    int rows;
    if ((rows = listSize / 4 + (listSize % 4 > 0 ? 1 : 0) - 1) <= 1) {
      rows = 1;
    }
    // Same thumb rule as the shop, following the grid row.
    uiImages.drawFrame(g, 7, 197, 92 + 58 * colIndex / rows);
    paintGold(g);
  }

  /**
   * Draws the four quick slots 32 pixels apart. Empty and skill slots show an icon only, item
   * slots show the player's current count of that item, and the chosen slot gets a double outline.
   */
  private void paintQuickSlots(Graphics g, int y, int selectedSlot) {
    paintFrame(g, 25, 50, y, 138, 100);
    paintCorners(g, 50, y, 138, 100);
    g.setColor(16705972);
    ScreenRenderer.drawIconRow(g, spriteSets[3][5], -1, 120, y + 33, 3);
    for (int k = 0; k < 4; k++) {
      switch (Game.quickSlots[k][0]) {
        case 0:
        case 8:
          paintIcon(g, Game.quickSlots[k][0], Game.quickSlots[k][1], 62 + (k << 5), y + 55);
          break;
        default: {
          short type = Game.quickSlots[k][0];
          short id = Game.quickSlots[k][1];
          Game.getInstance();
          paintIconWithCount(g, type, id, Game.getItemCount(Game.quickSlots[k][0], Game.quickSlots[k][1]), 62 + (k << 5), y + 55);
          break;
        }
      }
      if (selectedSlot == k) {
        g.setColor(16777215);
        g.drawRect(62 + (k << 5), y + 53, 21, 21);
        g.setColor(15914139);
        g.drawRect(63 + (k << 5), y + 54, 20, 20);
      }
    }
  }

  /**
   * Type 0 draws nothing. Type 8 draws the skill icon from skillData index 5. Other types draw the
   * icon frame at index 0 of the item's stats.
   */
  public static void paintIcon(Graphics g, int type, int id, int x, int y) {
    switch (type) {
      case 0:
        return;
      case 8:
        fontBank.drawFrame(g, Assets.skillData[id][5], x, y);
        return;
      default:
        fontBank.drawFrame(g, GameData.primaryStats[type][id][0], x, y);
        return;
    }
  }

  /**
   * A count of 0 or less draws nothing, since type 0 is empty.
   */
  public final void paintIconWithCount(Graphics g, int type, int id, int count, int x, int y) {
    if (count > 0) {
      paintIcon(g, type, id, x, y);
      ScreenRenderer.drawNumber(g, count, x - 2, y - 2, 5, 0);
      return;
    }
    paintIcon(g, 0, 0, x, y);
  }

  private static void paintGold(Graphics g) {
    ScreenRenderer.drawNumber(g, Game.gold, 104, 248, 1, 6);
  }

  /**
   * Draws the level, three bars with current and maximum values, and seven stats. Each bar image
   * is clipped to a width of 68 * current / maximum, so 30 of 120 hp shows 17 pixels.
   */
  private void paintStatus(Graphics g) {
    skipBorder = true;
    paintTab(g, 0);
    ScreenRenderer.drawNumber(g, Game.level, 157, 94, 1, 10);
    uiImages.drawFrame(g, 22, 123, 108);
    for (int k = 0; k < 3; k++) {
      ScreenRenderer.drawAnchoredSprite(g, 0, 157, 103 + k * 17, 5, 10);
    }
    ScreenRenderer.setClipEnabled(true);
    ScreenRenderer.drawNumber(g, Game.player.hp, 151, 104, 5, 10);
    ScreenRenderer.drawNumber(g, Game.player.getStat((byte) 7), 159, 104, 5, 6);
    ScreenRenderer.setClipRect(125, 109, 68 * Game.player.hp / Game.player.getStat((byte) 7), 6);
    uiImages.drawFrame(g, 23, 123, 108);
    ScreenRenderer.drawNumber(g, Game.energy, 151, 121, 5, 10);
    ScreenRenderer.drawNumber(g, Game.maxEnergy, 159, 121, 5, 6);
    ScreenRenderer.setClipRect(125, 125, 68 * Game.energy / Game.maxEnergy, 6);
    uiImages.drawFrame(g, 24, 123, 108);
    ScreenRenderer.drawNumber(g, Game.exp, 151, 137, 5, 10);
    ScreenRenderer.drawNumber(g, Game.expForNextLevel(), 159, 137, 5, 6);
    ScreenRenderer.setClipRect(125, 141, 68 * Game.exp / Game.expForNextLevel(), 6);
    uiImages.drawFrame(g, 25, 123, 108);
    ScreenRenderer.setClipEnabled(false);
    // Stats alternate between x 79 and x 161, and move down 14 pixels every two.
    for (byte b = 0; b < 7; b++) {
      ScreenRenderer.drawNumber(g, Game.player.getStat(statIndexes[b]), 79 + (b & 1) * 82, 173 + b / 2 * 14, 2, 6);
    }
    paintGold(g);
  }

  public final void resetMenu() {
    resetCursor();
    needsRedraw = true;
  }

  /**
   * Buttons are spread over 150 pixels by integer division, so three buttons sit at 80, 130 and
   * 180.
   */
  public final void paintButtonList(Graphics g, int count, int selectedIndex) {
    paintFrame(g, 27, 32, 56, 176, 208);
    paintCorners(g, 32, 56, 176, 208);
    for (byte b = 0; b < count; b++) {
      if (b == selectedIndex) {
        paintFrame(g, 7, 62, 80 + b * 150 / count, 116, 26);
      } else {
        paintFrame(g, 6, 62, 80 + b * 150 / count, 116, 26);
      }
    }
  }

  /**
   * Draws eight volume bars, filled up to volumeLevel. Bar k is (k + 1) * 2 tall and starts at 146
   * + (7 - k) * 2, so every bar ends at y 162 and the bars grow to the right.
   */
  public final void paintSettings(Graphics g) {
    skipBorder = true;
    paintFrame(g, 27, 32, 56, 176, 208);
    paintCorners(g, 32, 56, 176, 208);
    ScreenRenderer.drawIconRow(g, spriteSets[7][11], 1, 96, 77, 0);
    for (int k = 0; k < 8; k++) {
      ScreenRenderer.fillRectColor(g, k < SoundSettings.volumeLevel ? 16776960 : 0, 80 + k * 10 + 4, 146 + (7 - k << 1), 9, k + 1 << 1);
    }
  }

  /**
   * The tab frame moves 34 pixels per tab and the label 33.
   */
  private void paintTab(Graphics g, int tab) {
    uiImages.drawFrame(g, 3, 34 + tab * 34, 59);
    ScreenRenderer.drawIconRow(g, spriteSets[0][tab], 3, 40 + tab * 33, 61, 0);
  }

  /**
   * The bottom-right corner is always drawn. The bottom-left one is drawn only when the caller has
   * not set skipBorder.
   */
  public final void paintCorners(Graphics g, int x, int y, int w, int h) {
    if (!skipBorder) {
      uiImages.drawFrame(g, 26, x, y + h - 1);
    } else {
      skipBorder = false;
    }
    uiImages.drawFrame(g, 27, x + w - 1, y + h - 1);
  }

  /**
   * Draws the track and arrows at fixed positions. With more than one position, the thumb moves
   * over 108 pixels: position 9 of 18 puts it at 105 + 54 = 159.
   */
  private static void paintScrollBar(Graphics g, int height, int position, int count, int x, int y) {
    g.setColor(4274735);
    g.drawRect(42, 106, 6, 122);
    g.setColor(10851705);
    g.drawRect(43, 106, 4, 122);
    g.setColor(723979);
    g.fillRect(44, 106, 3, 122);
    uiImages.drawFrame(g, 28, 37, 97);
    uiImages.drawFrame(g, 29, 37, 224);
    if (count > 1) {
      uiImages.drawFrame(g, 30, 38, 105 + position * 108 * 100 / count / 100);
      return;
    }
    uiImages.drawFrame(g, 30, 38, 105 + position * 108);
  }

  /**
   * Fills one rectangle per colour, each one pixel further in on every side. Two colours over
   * width 176 fill 176, then 174.
   */
  private static void fillLayers(Graphics g, int x, int y, int w, int h, int[] colors) {
    for (int k = 0; k < colors.length; k++) {
      g.setColor(colors[k]);
      g.fillRect(x + k, y + k, w - (k << 1), h - (k << 1));
    }
  }

  /**
   * Draws a box in one of many styles from colorTable. Several styles draw outer layers, then call
   * paintFrame again with the style stored at index 0 of their row, inset by the number of layers.
   * Each chain in the table ends in a style that does not call back.
   */
  public final void paintFrame(Graphics g, int style, int x, int y, int w, int h) {
    switch (style) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 14:
      case 18:
      case 21:
      case 24:
        // The top two rows get the first two colours. Each further colour fills a rectangle
        // starting one row lower and one pixel further in at each side, but reaching the same
        // bottom edge.
        g.setColor(colorTable[style][0]);
        g.fillRect(x, y, w, 1);
        g.setColor(colorTable[style][1]);
        g.fillRect(x, y + 1, w, 1);
        for (int k = 2; k < colorTable[style].length; k++) {
          g.setColor(colorTable[style][k]);
          g.fillRect(x + (k - 2), y + k, w - 2 * (k - 2), h - k);
        }
        return;
      case 4:
      case 5:
      case 7:
      case 13:
      case 20:
      case 22:
      case 23:
      case 25:
        // Style 4, for example, draws three layers, then style 1 fills the box inset by 3 on every
        // side.
        for (int k = 0; k < colorTable[style].length - 1; k++) {
          g.setColor(colorTable[style][k + 1]);
          g.fillRect(x + k, y + k, w - (k << 1), h - (k << 1));
        }
        paintFrame(g, colorTable[style][0], x + (colorTable[style].length - 1), y + (colorTable[style].length - 1),
            w - 2 * (colorTable[style].length - 1), h - 2 * (colorTable[style].length - 1));
        return;
      case 6:
        // A layered panel: a base fill, one colour on the top and left edges, another on the
        // bottom and right, an inner fill and a line, then extra layers stepping in.
        g.setColor(colorTable[style][0]);
        g.fillRect(x, y, w, h);
        g.setColor(colorTable[style][1]);
        g.fillRect(x + 1, y + 1, w - 2, 1);
        g.fillRect(x + 1, y + 1, 1, h - 2);
        g.setColor(colorTable[style][2]);
        g.fillRect(x + 2, y + h - 2, w - 3, 1);
        g.fillRect(x + w - 2, y + 2, 1, h - 3);
        g.setColor(colorTable[style][3]);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(colorTable[style][4]);
        g.fillRect(x + 4, y + 4, w - 8, 1);
        for (int k = 5; k < colorTable[style].length; k++) {
          g.setColor(colorTable[style][k]);
          g.fillRect(x + (k - 5) + 3, y + 3 + (k - 5), w - 2 * (k - 5) - 6, h - 6 - (k - 5));
        }
        return;
      case 8:
      case 9:
        // A stack of one-pixel lines, one per colour.
        for (int k = 0; k < colorTable[style].length; k++) {
          g.setColor(colorTable[style][k]);
          g.fillRect(x, y + k, w, 1);
        }
        return;
      case 10:
      case 11:
      case 12:
        // Slanted lines: each row starts one pixel further left, giving a sloped edge. Nothing is
        // drawn for a width of 0 or less.
        if (w > 0) {
          for (int k = 0; k < colorTable[style].length; k++) {
            g.setColor(colorTable[style][k]);
            g.drawLine(x + 5 - k, y + k, x - k + 4 + w, y + k);
          }
          return;
        }
        break;
      case 15:
      case 16:
      case 17:
      case 19:
        // These styles move the box down 7 and shorten it by 13 before layering.
        y += 7;
        h -= 13;
        for (int k = 0; k < colorTable[style].length - 1; k++) {
          g.setColor(colorTable[style][k + 1]);
          g.fillRect(x + k, y + k, w - (k << 1), h - (k << 1));
        }
        paintFrame(g, colorTable[style][0], x + (colorTable[style].length - 1), y + (colorTable[style].length - 1),
            w - 2 * (colorTable[style].length - 1), h - 2 * (colorTable[style].length - 1));
        return;
      case 26:
        paintFrame(g, colorTable[style][0], x, y, w, h);
        return;
      case 27:
        for (int k = 0; k < colorTable[style].length - 1; k++) {
          g.setColor(colorTable[style][k + 1]);
          g.fillRect(x + k, y + k, w - (k << 1), h - (k << 1));
        }
        paintFrame(g, colorTable[style][0], x + (colorTable[style].length - 1), y + (colorTable[style].length - 1),
            w - 2 * (colorTable[style].length - 1), h - 2 * (colorTable[style].length - 1));
        // Style 27 adds four corner frames at the box's corners.
        uiImages.drawFrame(g, 12, x + w, y + h);
        uiImages.drawFrame(g, 13, x, y + h);
        uiImages.drawFrame(g, 14, x + w, y);
        uiImages.drawFrame(g, 15, x, y);
        return;
      // Styles 100 and 101 draw a two-line outline centred on x, y.
      case 100:
        g.setColor(16777215);
        g.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
        g.setColor(15914139);
        g.drawRect(x - (w >> 1) + 1, y - (h >> 1) + 1, w - 3, h - 3);
        return;
      case 101:
        g.setColor(38539);
        g.drawRect(x - (w >> 1), y - (h >> 1), w - 1, h - 1);
        g.setColor(7077876);
        g.drawRect(x - (w >> 1) + 1, y - (h >> 1) + 1, w - 3, h - 3);
        break;
      default:
        break;
    }
  }

  /**
   * For types 1 to 5, draws the item's name in its own colour. Other types draw nothing.
   */
  public static void paintIconSmall(Graphics g, int type, int id, int x, int y, int anchor) {
    if (type != 0 && type < 6) {
      g.setColor(GameData.getColor(type, id));
      ScreenRenderer.drawIconRow(g, GameData.itemNames[type][id], -1, x, y, anchor);
      return;
    }
  }

  /**
   * Draws the name at x 85, followed by a count. The count starts 12 pixels after the name, so a
   * four-glyph name puts it at 145.
   */
  public final void paintNameWithCount(Graphics g, int type, int id, int x, int y, int count, int anchor) {
    if (type != 0 && type < 6) {
      paintIconSmall(g, type, id, 85, y, 0);
      int countX = 85 + GameData.itemNames[type][id].length * 12;
      y += 6;
      countX += 12;
      ScreenRenderer.drawAnchoredSprite(g, 3, countX, y, 1, 10);
      ScreenRenderer.drawNumber(g, count, countX, y, 1, 6);
      return;
    }
  }

  /**
   * Draws the loading screen on a 240 by 320 canvas: the title, the current tip wrapped at 230 /
   * charWidth characters per line, and progress times ten as a percentage at the bottom right
   * (anchor 24, Graphics.TOP | Graphics.RIGHT).
   */
  public static void paintLoading(Graphics g, int progress) {
    ScreenRenderer.fillRectColor(g, 0, 0, 0, 240, 320);
    ScreenRenderer.drawColoredString(g, "秦汉英雄传", 120, 5, 17, 16439945);
    g.setColor(16777215);
    byte perLine = (byte) (230 / FontMetrics.charWidth);
    for (byte b1 = 0; b1 < RenderFlags.loadingTips[RenderFlags.tipIndex].length; b1++) {
      g.drawChar(RenderFlags.loadingTips[RenderFlags.tipIndex][b1], 5 + FontMetrics.charWidth * (b1 % perLine), 10 + FontMetrics.lineHeight + FontMetrics.lineHeight * (b1 / perLine), 20);
    }
    ScreenRenderer.drawColoredString(g, new StringBuffer().append("加载中     ").append(progress * 10).append("%").toString(), 235,
        317 - FontMetrics.lineHeight, 24, 3689850);
  }

  /**
   * Loads the intro text for a non-negative textId and an image for a non-negative imageId, then
   * restarts the tick count. introLength is four ticks per glyph, matching one glyph every four
   * ticks at speed 1. Without text it is 60 ticks.
   */
  public final void startIntro(byte textId, byte imageId) {
    introPlaying = true;
    if (textId >= 0) {
      DataInputStream dis = new DataInputStream(getClass()
          .getResourceAsStream(new StringBuffer().append("/s/tt").append(textId).append(".hy").toString()));
      try {
        introLines = ResourceReader.readTable(dis);
        dis.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      introLength = 0;
      for (int k = 0; k < introLines.length; k++) {
        introLength += introLines[k].length << 2;
      }
      lineIndex = 0;
      charIndex = 0;
    } else {
      introLength = 60;
    }
    introTick = 0;
    if (imageId >= 0) {
      introImage = ResourceReader.loadImage(new StringBuffer().append("/u/tt").append(imageId).toString());
    }
  }

  /**
   * Clears the screen, draws the image centred at the top, then the current four-line page: full
   * lines above, and the current line up to charIndex. Glyphs are 14 pixels apart and centred on x
   * 120, so a 10-glyph line starts at 50.
   */
  public final void paintIntro(Graphics g) {
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    if (introImage != null) {
      ScreenRenderer.drawImageAt(g, introImage, 0, 120, 0, 17);
    }
    if (introLines != null) {
      listSize = lineIndex % 4;
      pageStart = lineIndex / 4 << 2;
      g.setColor(16777215);
      for (int line = 0; line <= listSize; line++) {
        if (line == listSize) {
          for (int k = 0; k <= charIndex; k++) {
            ScreenRenderer.drawGlyph(g, introLines[pageStart + line][k], -1, 120 - introLines[pageStart + line].length * 7 + k * 14, 124 + line * 20);
          }
        } else {
          for (int k = 0; k < introLines[pageStart + line].length; k++) {
            ScreenRenderer.drawGlyph(g, introLines[pageStart + line][k], -1, 120 - introLines[pageStart + line].length * 7 + k * 14, 124 + line * 20);
          }
        }
      }
    }
    // Once all ticks are used up, a prompt icon appears at the bottom left.
    if (introTick > introLength) {
      g.setColor(16777215);
      ScreenRenderer.drawIconRow(g, spriteSets[8][4], -1, 1, 307, 0);
    }
  }

  /**
   * Advances the intro by one update. Holding mask 16 adds four times introSpeed and one glyph per
   * update; otherwise a glyph appears every fourth tick. Text intros end by themselves, and
   * image-only ones wait for mask 4112.
   */
  public final void updateIntro() {
    if (introTick > introLength) {
      if (introLines != null) {
        endIntro();
        return;
      }
      if (InputState.isPressed(4112)) {
        endIntro();
        return;
      }
    } else {
      if (InputState.isHeldAny(16) && introLines != null) {
        introTick += introSpeed << 2;
        charIndex++;
      } else {
        introTick += introSpeed;
        if (introTick % 4 == 0) {
          charIndex++;
        }
      }
      // At the end of a line the next one starts. At every fourth line, or after the last, the
      // calling thread sleeps for a second so the full page stays on screen; after the last line
      // the intro also ends.
      if (introLines != null && charIndex >= introLines[lineIndex].length) {
        charIndex = 0;
        lineIndex++;
        if (lineIndex % 4 == 0 || lineIndex >= introLines.length) {
          if (lineIndex >= introLines.length) {
            endIntro();
          }
          try {
            Thread.sleep(1000L);
            return;
          } catch (Exception ex) {
            return;
          }
        }
      }
    }
  }

  /**
   * Drops the image and text, so paintIntro then draws only the background.
   */
  private void endIntro() {
    introPlaying = false;
    introImage = null;
    introLines = null;
  }

  /**
   * Opens the shop for row shopIndex of Assets.shopStock with every entry listed. The cursor
   * fields are cleared and RenderFlags.shopOpen is set.
   */
  public final void openShop(int shopMode, int shopIndex) {
    this.shopMode = shopMode;
    this.shopIndex = shopIndex;
    listSize = Assets.shopStock[shopIndex].length;
    resetCursor();
    RenderFlags.shopOpen = true;
    subState = 0;
  }

  /**
   * A person's shop over the map: its six-wide grid, the cursor, the name and price of the item
   * under it, the quantity and amount while buying, and the gold or jade held.
   */
  public final void paintShopGrid(Graphics g) {
    paintFrame(g, 27, 20, 60, 200, 200);
    paintCorners(g, 20, 60, 200, 200);
    // Six icons per row, 30 pixels across and 26 down.
    for (int k = 0; k < listSize; k++) {
      paintIcon(g, Assets.shopStock[shopIndex][k][0], Assets.shopStock[shopIndex][k][1], 45 + k % 6 * 30, 95 + k / 6 * 26);
    }
    uiImages.drawFrame(g, 31, 34 + colIndex * 30, 85 + rowIndex * 26);
    // Entry under the cursor. updateShop keeps rowIndex * 6 + colIndex inside the list.
    byte[] entry = Assets.shopStock[shopIndex][rowIndex * 6 + colIndex];
    paintIconSmall(g, entry[0], entry[1], 120, 175, 2);
    g.setColor(6965292);
    ScreenRenderer.drawIconRow(g, spriteSets[3][8], -1, 40, 196, 0);
    // Gold shops show 20 times the base price; other shops show the base price itself.
    ScreenRenderer.drawNumber(g, GameData.primaryStats[entry[0]][entry[1]][2] * (shopMode == 0 ? 20 : 1), 110, 198, 1, 0);
    if (subState == 1) {
      ScreenRenderer.drawIconRow(g, spriteSets[3][3], -1, 40, 214, 0);
      ScreenRenderer.drawNumber(g, innerIndex, 110, 216, 1, 0);
      ScreenRenderer.drawIconRow(g, spriteSets[3][4], -1, 40, 232, 0);
      ScreenRenderer.drawNumber(g, amount, 110, 234, 1, 0);
    }
    if (shopMode == 0) {
      paintGold(g);
    } else {
      paintIcon(g, 5, 0, 100, 252);
      ScreenRenderer.drawNumber(g, Game.getItemCount(5, 0), 120, 248, 1, 6);
    }
  }

  /**
   * Input for the six-wide shop. Sub-state 0 moves over the grid and opens the buy box, 1 picks a
   * quantity and pays, and 2 waits for the confirm popup. Mask 8192 on the grid closes the shop by
   * clearing RenderFlags.shopOpen.
   */
  public final void updateShop() {
    switch (subState) {
      case 0:
        if (InputState.isPressed(8)) {
          rowIndex = --rowIndex < 0 ? 0 : rowIndex;
          return;
        }
        if (InputState.isPressed(4)) {
          if ((rowIndex + 1) * 6 + colIndex < listSize) {
            rowIndex++;
          }
          return;
        }
        if (InputState.isPressed(2)) {
          // Moving left from column 0 wraps to column 5 only when this row has a sixth item. With
          // 8 items on row 1, index 11 does not exist, so the cursor stays at 0.
          colIndex = --colIndex < 0 ? rowIndex * 6 + 5 < listSize ? 5 : 0 : colIndex;
          return;
        }
        if (InputState.isPressed(1)) {
          if (rowIndex * 6 + colIndex < listSize - 1) {
            colIndex = ++colIndex > 5 ? 0 : colIndex;
          }
          return;
        }
        if (InputState.isPressed(4112) && rowIndex * 6 + colIndex < listSize) {
          subState = 1;
          innerIndex = 1;
          // The buy box starts at one unit and that unit's price.
          amount = GameData.primaryStats[Assets.shopStock[shopIndex][rowIndex * 6 + colIndex][0]][Assets.shopStock[shopIndex][rowIndex * 6 + colIndex][1]][2] * (shopMode == 0 ? 20 : 1);
          return;
        }
        if (InputState.isPressed(8192)) {
          RenderFlags.shopOpen = false;
          return;
        }
        break;
      case 1:
        if (RenderFlags.dialogOpen) {
          if (InputState.isPressed(12304)) {
            RenderFlags.dialogOpen = false;
            switch (option) {
              case 1:
                subState = 0;
                Popup.getInstance().show(Popup.promptConfirm, 2);
                RenderFlags.busy = true;
                subState = 2;
                return;
              case 2:
                subState = 0;
                break;
              default:
                break;
            }
            return;
          }
          break;
        }
        if (InputState.isPressed(2)) {
          // The quantity cycles 1..100 and the total follows it: base price 7 in a gold shop for 3
          // units is 7 * 20 * 3 = 420.
          innerIndex = --innerIndex <= 0 ? 100 : innerIndex;
          amount = innerIndex * GameData.primaryStats[Assets.shopStock[shopIndex][rowIndex * 6 + colIndex][0]][Assets.shopStock[shopIndex][rowIndex * 6 + colIndex][1]][2] * (shopMode == 0 ? 20 : 1);
          return;
        }
        if (InputState.isPressed(1)) {
          innerIndex = ++innerIndex > 100 ? 1 : innerIndex;
          amount = innerIndex * GameData.primaryStats[Assets.shopStock[shopIndex][rowIndex * 6 + colIndex][0]][Assets.shopStock[shopIndex][rowIndex * 6 + colIndex][1]][2] * (shopMode == 0 ? 20 : 1);
          return;
        }
        if (InputState.isPressed(4112)) {
          // Gold shops check and take gold; other shops check and remove that many units of item
          // type 5 id 0. A shortage in a gold shop sets option 1, which leads to the confirm
          // popup. In the other shop both outcomes set option 2, which just returns to the grid.
          switch (shopMode) {
            case 0: {
              if (Game.gold < amount) {
                DialogBox.getInstance().startText(5, "金钱不足！".toCharArray());
                option = 1;
                return;
              }
              DialogBox.getInstance().startText(5, "购买成功！".toCharArray());
              Game.getInstance();
              Game.addGold(-amount);
              Game.getInstance().addItem(GameData.buildRecord(Assets.shopStock[shopIndex][rowIndex * 6 + colIndex][0], Assets.shopStock[shopIndex][rowIndex * 6 + colIndex][1], innerIndex));
              break;
            }
            case 1:
              if (Game.getInstance().hasEnough(5, 0, amount)) {
                DialogBox.getInstance().startText(5, "购买成功！".toCharArray());
                Game.getInstance().removeItem(5, 0, amount);
                Game.getInstance().addItem(GameData.buildRecord(Assets.shopStock[shopIndex][rowIndex * 6 + colIndex][0], Assets.shopStock[shopIndex][rowIndex * 6 + colIndex][1], innerIndex));
                break;
              }
              DialogBox.getInstance().startText(5, "翡翠不足！".toCharArray());
              break;
            default:
              return;
          }
          option = 2;
          return;
        }
        if (InputState.isPressed(8192)) {
          subState = 0;
          return;
        }
        break;
      case 2:
        // Waits for the popup to close before handing input back to the grid.
        if (!Popup.getInstance().isOpen()) {
          RenderFlags.busy = false;
          RenderFlags.requestRedraw();
          subState = 0;
        }
        break;
      default:
        break;
    }
  }
}
