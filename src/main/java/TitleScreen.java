/*
 * Shows one of three pages of the title scene: page 0 the four entries, page 1 the two save slots,
 * page 2 the help text. update moves a cursor with keys 8 and 4 and acts on keys 4112 and 8192.
 * paint draws the cover, then the page's panel from GameMenu. Starting or loading a game hands the
 * frame loop to RenderFlags.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The title scene after the cover: new game, continue (the save slots), help, exit. titles are
 * the entries' labels and the help page's title, rows of glyph indices into the bitmap font.
 */
public final class TitleScreen implements Scene {
    public static final String[] lines = {
            "方向键/2468: 行走", "5键/中心键: 攻击", "对人按5键: 对话", "对宝箱按5键: 打开",
            "1,3,7,9: 快捷栏", "左软键: 游戏菜单", "右软键: 系统菜单", "经验满了就升级", "小心敌人!"
    };
    public static short[][] titles;
    private static TitleScreen instance;
    private int page;
    private int selected;
    private int slot;
    private int scroll;

    public static TitleScreen getInstance() {
        if (instance == null) {
            instance = new TitleScreen();
        }
        // Every fetch goes back to page 0 with the first entry chosen, so a return from a game
        // always lands on the main list.
        instance.page = 0;
        instance.selected = 0;
        return instance;
    }

    private TitleScreen() {
        GameMenu.getInstance();
        titles = GameMenu.spriteSets[9];
    }

    public final void update() {
        switch (page) {
            case 0:
                if (InputState.isPressed(8)) {
                    // The cursor wraps: going back from entry 0 gives 3, and going forward from 3
                    // gives 0.
                    selected = selected == 0 ? 3 : selected - 1;
                } else if (InputState.isPressed(4)) {
                    selected = selected == 3 ? 0 : selected + 1;
                } else if (InputState.isPressed(4112)) {
                    switch (selected) {
                        case 0:
                            // setMode runs before setScene, so the scene is already in loading
                            // mode 0 on its first update.
                            RenderFlags.getInstance().setMode(0);
                            InputState.getInstance().setScene(RenderFlags.getInstance());
                            break;
                        case 1:
                            page = 1;
                            slot = 0;
                            break;
                        case 2:
                            page = 2;
                            scroll = 0;
                            break;
                        case 3:
                            GameMIDlet.instance.exit();
                            break;
                    }
                }
                return;
            case 1:
                // There are only two slots, so either key flips between 0 and 1.
                if (InputState.isPressed(8) || InputState.isPressed(4)) {
                    slot = 1 - slot;
                } else if (InputState.isPressed(4112) && Assets.slotSummaries[slot][0] != 0) {
                    RenderFlags.getInstance().setMode(3);
                    Assets.getInstance().saveOrLoad(slot, 2);
                    InputState.getInstance().setScene(RenderFlags.getInstance());
                } else if (InputState.isPressed(8192)) {
                    page = 0;
                }
                return;
            default:
                if (InputState.isPressed(8)) {
                    scroll = scroll > 0 ? scroll - 1 : 0;
                } else if (InputState.isPressed(4)) {
                    // scroll stops at lines.length - 5, which is 4 for the nine lines.
                    scroll = scroll < lines.length - 5 ? scroll + 1 : scroll;
                } else if (InputState.isPressed(8192)) {
                    page = 0;
                }
        }
    }

    public final void paint(Graphics g) {
        ScreenRenderer.fillRectColor(g, 0, 0, 0, 240, 320);
        ScreenRenderer.drawImageAt(g, SplashScreen.coverImage, 0, 120, 160, 3);
        GameMenu menu = GameMenu.getInstance();
        switch (page) {
            case 0:
                menu.paintButtonList(g, 4, selected);
                for (int b = 0; b < 4; b++) {
                    g.setColor(b == selected ? 0xFFF0B0 : 0x9E7847);
                    // Labels step 150 / 4 apart in integer maths, giving y 93, 130, 168 and 205,
                    // centred on x 120.
                    ScreenRenderer.drawIconRow(g, titles[b], -1, 120, 93 + b * 150 / 4, 2);
                }
                break;
            case 1:
                menu.paintOptionPanel(g, 0, slot);
                break;
            default:
                menu.paintHelpPage(g, scroll);
        }
    }
}
