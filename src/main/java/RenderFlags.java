/*
 * Runs one frame of the game scene. update steps the current mode. In play it ticks the timers,
 * lets the popup and any open menu panel take the keys, then runs the intro, shop, dialog, or
 * scripts and game, and after them the sprites, effects and camera. paint draws the map, then the
 * panel or HUD, then the overlays. Most of its state is static and shared with Game, GameMenu,
 * DialogBox, Popup and ScriptManager, whose open flags decide which of them gets the frame.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game scene over the map. Modes: 0 loading a new game, 5 its intro, 1 playing, 3 a loaded
 * game coming back, 4 defeated (its dialog, then the title), 6 a fight won (a message until
 * confirm). Panels while playing: 1 the map, 2 the game menu, 7 the system menu.
 */
public final class RenderFlags implements Scene {
    private static RenderFlags instance;
    public static int cameraX;
    public static int cameraY;
    public static Sprite[] sprites = new Sprite[0];
    public static int spriteCount;
    /**
     * Draw order for paintMap: the entries are indices into sprites, and the array needs at least
     * spriteCount of them.
     */
    public int[] spriteIndices = new int[0];
    /**
     * Only the first actorCount entries are live, and remove keeps them packed.
     */
    public static GameLayer[] actors = new GameLayer[0];
    public static int actorCount;
    public static boolean dialogOpen;
    public static boolean titleActive;
    public static boolean busy;
    public static boolean shopOpen;
    public static boolean redrawPending;
    public static char[][] loadingTips;
    public static int tipIndex;
    public static short[][] taskSlots;
    private int mode;
    private int panel = 1;
    private int progress;
    private short[] message;
    private int messageTimer;

    public static RenderFlags getInstance() {
        if (instance == null) {
            instance = new RenderFlags();
        }
        return instance;
    }

    /**
     * Every mode change restarts progress and returns to the map panel. Modes 0 and 3 also pick a
     * random tip, which needs loadingTips to be set and non-empty. They close every overlay flag
     * and drop the running event, so nothing from the last game carries over.
     */
    public final void setMode(int m) {
        mode = m;
        progress = 0;
        panel = 1;
        if (m == 0 || m == 3) {
            tipIndex = ResourceReader.random(0, loadingTips.length - 1);
            dialogOpen = shopOpen = busy = titleActive = false;
            ScriptManager.getInstance().clear();
        }
    }

    public final void openMenu(int panelId) {
        panel = panelId;
        GameMenu.needsRedraw = true;
        // Only panel 2 resets the game menu when it is opened.
        if (panelId == 2) {
            GameMenu.getInstance().resetMenu();
        }
    }

    public final void showMessage(short[] msg) {
        message = msg;
        // The message shows for 40 frames. update counts it down only in play, and the HUD draws
        // it while the count is above 0.
        messageTimer = 40;
    }

    public final void showLockedChest(Chest chest) {
        DialogBox.getInstance().startText(5, Assets.messages[7].toCharArray());
    }

    public final void remove(GameLayer actor) {
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] == actor) {
                // Moves the last live actor into the hole, so the order of actors is not kept.
                // Clearing the old last slot drops its reference. Only the first match is removed.
                actors[i] = actors[--actorCount];
                actors[actorCount] = null;
                return;
            }
        }
    }

    public static void requestRedraw() {
        GameMenu.needsRedraw = true;
    }

    /**
     * The actor nearest to the given one on the other side (the hero for the others, the others
     * for the hero), or -1.
     */
    public static int findTarget(GameLayer actor) {
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < actorCount; i++) {
            // Sides are told apart by whether each actor is the hero. Dead and hidden actors are
            // skipped.
            if ((actors[i] == Game.player) != (actor == Game.player) && actors[i].hp > 0 && !actors[i].hidden) {
                // Distance is the sum of the x and y gaps. From (0, 0), an actor at (30, 40) is 70
                // away and one at (50, 0) is 50, so the second wins. The strict compare leaves
                // ties with the lower index.
                int distance = Math.abs(actors[i].x - actor.x) + Math.abs(actors[i].y - actor.y);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
        }
        return best;
    }

    public final void update() {
        switch (mode) {
            case 0:
                // progress is read before it grows, so the steps fall on the 2nd, 4th, 6th and
                // 11th update. That is one step per frame, with the loading screen painted between
                // them.
                switch (progress++) {
                    case 1:
                        Game.createInstance();
                        break;
                    case 3:
                        GameData.loadWeaponTable();
                        Game.getPlayer();
                        break;
                    case 5:
                        Game.getInstance().resetSession();
                        break;
                    case 10:
                        GameMenu.getInstance().startIntro((byte) 0, (byte) 0);
                        mode = 5;
                        break;
                }
                return;
            case 3:
                // A loaded game shows the loading screen for 11 updates before play resumes.
                if (++progress > 10) {
                    mode = 1;
                }
                return;
            case 5:
                GameMenu.getInstance().updateIntro();
                if (!GameMenu.introPlaying) {
                    mode = 1;
                }
                return;
            case 4:
                DialogBox.getInstance().advance();
                if (!dialogOpen) {
                    InputState.getInstance().setScene(TitleScreen.getInstance());
                }
                return;
            case 6:
                if (InputState.isPressed(4112)) {
                    mode = 1;
                }
                return;
        }
        // Everything below runs only in mode 1, or in any other mode not handled above.
        if (messageTimer > 0) {
            messageTimer--;
        }
        for (int k = 0; k < Game.quickSlots.length; k++) {
            // Index 2 of a quick slot is its cooldown in frames, lowered by one each frame down to
            // 0.
            if (Game.quickSlots[k][2] > 0) {
                Game.quickSlots[k][2]--;
            }
        }
        if (busy) {
            Popup.getInstance().update();
        }
        // Panels 2 and 7 return here, so while a menu is open the world, sprites, effects and
        // camera stand still.
        switch (panel) {
            case 2:
                GameMenu.getInstance().handleKeys();
                return;
            case 7:
                GameMenu.getInstance().updateInput();
                return;
        }
        if (GameMenu.introPlaying) {
            GameMenu.getInstance().updateIntro();
        } else if (shopOpen) {
            GameMenu.getInstance().updateShop();
        } else if (dialogOpen) {
            DialogBox.getInstance().advance();
        } else {
            ScriptManager.getInstance().update();
            // An event that has just opened a dialog or shop in this frame keeps the game from
            // updating until that closes.
            if (!dialogOpen && !shopOpen) {
                Game.getInstance().update();
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].update();
            sprites[i].updateLogic();
        }
        EffectManager.getInstance().update();
        if (Game.player.hp <= 0 && Game.player.state == 0) {
            Game.player.onBattleLost();
        }
        // Centres the hero in the 240 by 320 view and clamps the camera to the map. With mapWidth
        // 480, hero x 100 gives -20, which becomes 0, and hero x 400 gives 280, which becomes 240.
        cameraX = clamp(Game.player.x - 120, Assets.mapWidth - 240);
        cameraY = clamp(Game.player.y - 160, Assets.mapHeight - 320);
    }

    private static int clamp(int value, int max) {
        // max is tested first, so when max is below 0, as on a map smaller than the view, the
        // result is max.
        return value > max ? max : value < 0 ? 0 : value;
    }

    public final void paint(Graphics g) {
        switch (mode) {
            case 0:
            case 3:
                // Mode 0 reaches 11 before it changes mode, so the bar is capped at 10.
                GameMenu.paintLoading(g, progress > 10 ? 10 : progress);
                return;
            case 5:
                GameMenu.getInstance().paintIntro(g);
                return;
        }
        if (GameMenu.introPlaying) {
            GameMenu.getInstance().paintIntro(g);
            return;
        }
        paintMap(g);
        switch (panel) {
            case 2:
                GameMenu.needsRedraw = true;
                GameMenu.getInstance().paintGame(g);
                break;
            case 7:
                GameMenu.getInstance().paintCurrent(g);
                break;
            default:
                paintHud(g);
                if (shopOpen) {
                    GameMenu.getInstance().paintShopGrid(g);
                }
        }
        // Overlays follow in a fixed order, each drawn over the ones before: popup, dialog, title,
        // then the won-fight message.
        if (busy && Popup.getInstance().isOpen()) {
            Popup.getInstance().render(g);
        }
        if (dialogOpen) {
            DialogBox.getInstance().render(g);
        }
        if (titleActive) {
            DialogBox.getInstance().renderTitle(g);
        }
        if (mode == 6) {
            ScreenRenderer.drawColoredString(g, Assets.messages[8], 120, 150, 17, 0xFFFF00);
        }
    }

    private void paintMap(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Tiles are 16 pixels. cameraY + 320 >> 4 means (cameraY + 320) >> 4, since + binds
        // tighter than >>. So with cameraY 8, rows 0 to 20 are drawn, and the last one is partly
        // cut off by the clip.
        for (int row = cameraY >> 4; row < Assets.tiles.length && row <= cameraY + 320 >> 4; row++) {
            for (int col = cameraX >> 4; col < Assets.tiles[row].length && col <= cameraX + 240 >> 4; col++) {
                ScreenRenderer.drawImageClipped(g, Assets.tileImage, Assets.tiles[row][col] << 4, 0, 16, 16, 0,
                        (col << 4) - cameraX, (row << 4) - cameraY);
            }
        }
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[spriteIndices[i]].isOnScreen()) {
                sprites[spriteIndices[i]].paint(g);
            }
        }
        for (int i = 0; i < actorCount; i++) {
            actors[i].paint(g);
            if (actors[i] != Game.player && actors[i].hp > 0) {
                ScreenRenderer.drawProgressBar(g, actors[i].hp, actors[i].getStat((byte) 7), actors[i].x, actors[i].y - 40);
            }
        }
        EffectManager.getInstance().paint(g);
    }

    /**
     * Level, hp and energy bars, the four quick slots with their cooldowns, and the message.
     */
    private void paintHud(Graphics g) {
        ScreenRenderer.drawNumber(g, Game.level, 4, 4, 4, 20);
        ScreenRenderer.fillRectColor(g, 0x400000, 30, 4, 80, 6);
        // The bar width is 80 times hp over stat 7, so 30 of 120 gives 20 pixels.
        ScreenRenderer.fillRectColor(g, 0xE02020, 30, 4, 80 * Game.player.hp / Game.player.getStat((byte) 7), 6);
        ScreenRenderer.fillRectColor(g, 0x000040, 30, 12, 80, 4);
        ScreenRenderer.fillRectColor(g, 0x3070FF, 30, 12, Game.maxEnergy > 0 ? 80 * Game.energy / Game.maxEnergy : 0, 4);
        for (int k = 0; k < 4; k++) {
            int sx = 150 + k * 22;
            ScreenRenderer.fillRectColor(g, 0x202020, sx - 10, 4, 20, 20);
            if (Game.quickSlots[k][0] != 0) {
                GameMenu.paintIcon(g, Game.quickSlots[k][0], Game.quickSlots[k][1], sx, 14);
            }
            if (Game.quickSlots[k][2] > 0) {
                // The grey cover is 20 pixels tall at a cooldown of 50 or more and scales down
                // below that, so a cooldown of 25 gives 10.
                ScreenRenderer.fillRectColor(g, 0x808080, sx - 10, 4, 20, Game.quickSlots[k][2] * 20 / 50 > 20 ? 20 : Game.quickSlots[k][2] * 20 / 50);
            }
        }
        if (messageTimer > 0) {
            paintMessage(g);
        }
    }

    /**
     * Codes: 0 too little energy, 1 cooling, 2 potion taken, 3 level up, 4 an item gained
     * {4, type, id, count}, 5 gold gained {5, count}, 6 no potion left.
     */
    private void paintMessage(Graphics g) {
        ScreenRenderer.fillRectColor(g, 0x202040, 20, 286, 200, 22);
        ScreenRenderer.drawColoredString(g, Assets.messages[message[0]], 24, 289, 20, 0xFFFFFF);
        g.setColor(0xFFFF00);
        // Codes 4 and 5 add their amount at x 214, and code 4 also draws its item name before it.
        // Other codes show the text only.
        switch (message[0]) {
            case 4:
                ScreenRenderer.drawIconRow(g, GameData.itemNames[message[1]][message[2]], -1, 110, 297, 1);
                ScreenRenderer.drawNumber(g, message[3], 214, 297, 1, 10);
                break;
            case 5:
                ScreenRenderer.drawNumber(g, message[1], 214, 297, 1, 10);
                break;
        }
    }
}
