/*
 * Runs an in-game purchase menu as a small state machine whose current screen is held in the
 * static state byte. The constructor loads each item's purchase state through the host and builds
 * the displayed item names from those states. After that, update is meant to be called per frame
 * to read keys and move between the root tab list, four item lists, a "not purchasable" notice and
 * a confirmation prompt, and render draws whichever screen state names. The instance field
 * selectedIndex picks the tab and the static cursorIndex picks the row; both index the same
 * per-tab arrays. Choosing an available item builds a message through the host's alert box and
 * opens a numbered menu through GameCanvas.showMenu, while back on the root list hands control to
 * GameCanvas.gameState 18.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PurchaseMenu {

    /**
     * Public and static, so the current screen is shared by every instance and visible to other
     * classes; the constructor resets it to the root menu.
     */
    public static byte state = 0;
    private static final byte STATE_TRANSITION = 0;
    private static final byte STATE_ROOT_MENU = 1;
    private static final byte STATE_MYSTICAL_ART_SUB = 2;
    private static final byte STATE_WEAPON_ARTIFACT_SUB = 3;
    private static final byte STATE_ROLE_ACTIVATION_SUB = 4;
    private static final byte STATE_RANDOM_TREASURE_SUB = 5;
    private static final byte STATE_TREASURE_DETAIL = 10;
    private static final byte STATE_SHOW_UNPURCHASED_MSG = 11;
    /**
     * Screen to return to when the "not purchasable" notice is dismissed. It is set just before
     * that notice opens and also when a tab is entered from the root menu, and it stays -1 until
     * the first such move.
     */
    private static byte previousState = -1;

    /**
     * Tab chosen on the root menu, 0 to 3; it indexes tabLabels, itemNames, itemDescriptions and
     * purchaseStates. It is kept when backing out of a tab, so the root list reopens on that tab,
     * but reset to 0 when the menu is left.
     */
    private int selectedIndex;
    /**
     * Row within the open tab; static so the static drawItemList can read it for the description
     * ticker. It is reset to 0 whenever a tab is entered and wraps at both ends of the tab's list.
     */
    private static int cursorIndex;
    private int offset = 0;
    /**
     * Width of one CJK character in the game font, used to offset the panel header text.
     */
    private int charWidth = GameCanvas.gameFont.stringWidth("字");
    /**
     * 176 less two character widths; for example a 12-pixel glyph gives 152.
     */
    private int itemListWidth = 176 - (charWidth << 1);
    /**
     * Top of the item panel; drawPanel adds 16, and drawItemList adds a line height plus 16 before
     * drawing rows.
     */
    private int panelY = 40;
    /**
     * Root menu labels, one per tab, in the same order as the sub screens entered from them.
     */
    private static String[] tabLabels = new String[] { "超值套餐", "事半功倍", "金山银山", "奇珍异宝" };
    /**
     * One scrolling description per item, indexed by tab then row; each tab's row count matches
     * its item count, so the cursor always lands on a description.
     */
    private static String[][] itemDescriptions;
    // indexed by tab, item and purchase state
    private static String[][][] itemNameVariants;

    static {
        // Runs once when the class is first used, before the tables below are assigned.
        GameCanvas.appHost.initMenuData();

        itemDescriptions = new String[][]{
                {"购买双倍经验、双倍金钱、双倍修为",
                 "购买清琉璧*8、绫罗丝*8、黑玉断续膏*10、生生造化丹*10、金钱10000两、获得称号\"传说哥\""},
                {"获得双倍经验", "获得双倍修为", "获得等级解封", "获得提升五级", "获得购买修为"},
                {"立即获得金钱10000", "获得双倍金钱"},
                {"飞行道具的购买是为了不遇敌", "清琉璧*8，绫罗丝*8", "获得称号\"百战勇者\"", "获得称号\"无敌先锋\"", "获得称号\"传说哥\""}
            };

        // Slot 0 of each variant list is the owned or maxed label, or empty where an item never
        // shows as owned, and slots 1 and 2 are labels for the other purchase states; for example
        // tab 1 item 0 with state 2 shows "双倍经验".
        itemNameVariants = new String[][][]{
                {{"大礼包1(已购买)", "大礼包1"}, {"", "大礼包2"}},
                {{"四倍经验(已购买)", "四倍经验", "双倍经验"},
                 {"四倍修为(已购买)", "四倍修为", "双倍修为"},
                 {"等级解封(已购买)", "等级解封(30级)", "等级解封(15级)"},
                 {"提升五级(已满级)", "提升五级"},
                 {"", "购买修为"}},
                {{"", "购买金钱10000"}, {"四倍金钱(已购买)", "四倍金钱", "双倍金钱"}},
                {{"御龙飞行(已购买)", "御龙飞行"}, {"", "购买材料"}, {"", "称号\"百战勇者\""}, {"", "称号\"无敌先锋\""}, {"", "称号\"传说哥\""}}
            };
    }

    /**
     * Purchase state per tab and item as returned by the host; 0 marks an item that cannot be
     * bought, and other values choose a label variant. It is replaced on each initSelections call.
     */
    private int[][] purchaseStates;

    /**
     * Display names for the four tabs, filled by initSelections from purchaseStates and
     * itemNameVariants.
     */
    private String[][] itemNames = new String[4][];

    /**
     * Starts on the root menu and loads names at once, so the host's saved states must be readable
     * before construction.
     */
    public PurchaseMenu() {
        state = 1;
        initSelections();
    }

    /**
     * Handles at most one action per call: an up or down press returns at once, so a fire press in
     * the same frame is not seen until a later call.
     */
    public final void update() {
        switch (state) {
            case STATE_TRANSITION:
            default:
                break;

            case STATE_ROOT_MENU:
                if (GameCanvas.isUpPressed()) {
                    // Wraps over the four tabs: up from 0 goes to 3, and down from 3 goes to 0.
                    selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : 3;
                    return;
                }
                if (GameCanvas.isDownPressed()) {
                    selectedIndex = selectedIndex < 3 ? selectedIndex + 1 : 0;
                    return;
                }
                if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                    // Each tab index opens its own sub screen (0 to state 2, 1 to 3, 2 to 4, 3 to
                    // 5); the cursor is reset so a shorter list is never entered with a row beyond
                    // its end.
                    switch (selectedIndex) {
                        case 0:
                            previousState = state;
                            cursorIndex = 0;
                            state = STATE_MYSTICAL_ART_SUB;
                            break;
                        case 1:
                            previousState = state;
                            cursorIndex = 0;
                            state = STATE_WEAPON_ARTIFACT_SUB;
                            break;
                        case 2:
                            previousState = state;
                            cursorIndex = 0;
                            state = STATE_ROLE_ACTIVATION_SUB;
                            break;
                        case 3:
                            previousState = state;
                            cursorIndex = 0;
                            state = STATE_RANDOM_TREASURE_SUB;
                        default:
                            break;
                    }
                } else if (GameCanvas.isBackPressed()) {
                    // Leaves the purchase menu by switching the game state; selectedIndex is
                    // cleared so the next visit starts on the first tab.
                    GameCanvas.gameState = (byte) 18;
                    selectedIndex = 0;
                }
                return;

            case STATE_MYSTICAL_ART_SUB:
                if (GameCanvas.isUpPressed()) {
                    // Wraps within the current tab's item count, and scrollX is reset so the new
                    // row's description starts its ticker from the right.
                    cursorIndex = cursorIndex > 0 ? cursorIndex - 1 : itemNames[selectedIndex].length - 1;
                    scrollX = 0;
                    return;
                }
                if (GameCanvas.isDownPressed()) {
                    cursorIndex = cursorIndex < itemNames[selectedIndex].length - 1 ? cursorIndex + 1 : 0;
                    scrollX = 0;
                    return;
                }
                if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                    // Items with purchase state 0 start no purchase; instead the notice screen
                    // opens and remembers this list to return to.
                    if (isPurchasable()) {
                        switch (cursorIndex) {
                            case 0:
                                GameCanvas.appHost.alertBox.buildMessage("30", "01");
                                // Chooses the billing channel from the configured id: 1 gives "4",
                                // 2 gives "2", and any other number leaves ChannelConfig.channel
                                // as it was. A non-numeric id makes the parse throw
                                // NumberFormatException.
                                if (Integer.valueOf(Config.channelId).intValue() == 1) {
                                    ChannelConfig.channel = "4";
                                } else if (Integer.valueOf(Config.channelId).intValue() == 2) {
                                    ChannelConfig.channel = "2";
                                }
                                GameCanvas.showMenu((byte) 17);
                                break;
                            case 1:
                                GameCanvas.appHost.alertBox.buildMessage("30", "02");
                                if (Integer.parseInt(Config.channelId) == 1) {
                                    ChannelConfig.channel = "4";
                                } else if (Integer.valueOf(Config.channelId).intValue() == 2) {
                                    ChannelConfig.channel = "2";
                                }
                                GameCanvas.showMenu((byte) 18);
                            default:
                                break;
                        }
                    } else {
                        previousState = state;
                        state = STATE_SHOW_UNPURCHASED_MSG;
                        return;
                    }
                } else if (GameCanvas.isBackPressed()) {
                    // Returns to the root list with selectedIndex unchanged, so the same tab stays
                    // highlighted.
                    state = STATE_ROOT_MENU;
                }
                return;

            case STATE_WEAPON_ARTIFACT_SUB:
                if (GameCanvas.isUpPressed()) {
                    cursorIndex = cursorIndex > 0 ? cursorIndex - 1 : itemNames[selectedIndex].length - 1;
                    scrollX = 0;
                    return;
                }
                if (GameCanvas.isDownPressed()) {
                    cursorIndex = cursorIndex < itemNames[selectedIndex].length - 1 ? cursorIndex + 1 : 0;
                    scrollX = 0;
                    return;
                }
                if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                    if (isPurchasable()) {
                        // Cases follow the row order of tab 1, which has five items.
                        switch (cursorIndex) {
                            case 0:
                                GameCanvas.appHost.alertBox.buildMessage("13", "00");
                                GameCanvas.showMenu((byte) 11);
                                break;
                            case 1:
                                GameCanvas.appHost.alertBox.buildMessage("32", "02");
                                GameCanvas.showMenu((byte) 12);
                                break;
                            case 2:
                                // Sets reward mode 1 before opening menu 16; the confirmation
                                // screen opens the same menu with mode 2 instead.
                                RewardRates.setMode((byte) 1);
                                GameCanvas.appHost.alertBox.buildMessage("11", "00");
                                GameCanvas.showMenu((byte) 16);
                                break;
                            case 3:
                                // This row builds no message and calls GameCanvas.tryRest(5)
                                // directly.
                                GameCanvas.tryRest(5);
                                break;
                            case 4:
                                GameCanvas.appHost.alertBox.buildMessage("32", "01");
                                GameCanvas.showMenu((byte) 5);
                            default:
                                break;
                        }
                    } else {
                        previousState = state;
                        state = STATE_SHOW_UNPURCHASED_MSG;
                        return;
                    }
                } else if (GameCanvas.isBackPressed()) {
                    state = STATE_ROOT_MENU;
                }
                return;

            case STATE_ROLE_ACTIVATION_SUB:
                if (GameCanvas.isUpPressed()) {
                    cursorIndex = cursorIndex > 0 ? cursorIndex - 1 : itemNames[selectedIndex].length - 1;
                    scrollX = 0;
                    return;
                }
                if (GameCanvas.isDownPressed()) {
                    cursorIndex = cursorIndex < itemNames[selectedIndex].length - 1 ? cursorIndex + 1 : 0;
                    scrollX = 0;
                    return;
                }
                if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                    if (isPurchasable()) {
                        switch (cursorIndex) {
                            case 0:
                                GameCanvas.appHost.alertBox.buildMessage("06", "00");
                                GameCanvas.showMenu((byte) 3);
                                break;
                            case 1:
                                GameCanvas.appHost.alertBox.buildMessage("14", "00");
                                GameCanvas.showMenu((byte) 13);
                            default:
                                break;
                        }
                    } else {
                        previousState = state;
                        state = STATE_SHOW_UNPURCHASED_MSG;
                        return;
                    }
                } else if (GameCanvas.isBackPressed()) {
                    state = STATE_ROOT_MENU;
                }
                return;

            case STATE_RANDOM_TREASURE_SUB:
                if (GameCanvas.isUpPressed()) {
                    cursorIndex = cursorIndex > 0 ? cursorIndex - 1 : itemNames[selectedIndex].length - 1;
                    scrollX = 0;
                    return;
                }
                if (GameCanvas.isDownPressed()) {
                    cursorIndex = cursorIndex < itemNames[selectedIndex].length - 1 ? cursorIndex + 1 : 0;
                    scrollX = 0;
                    return;
                }
                if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                    if (isPurchasable()) {
                        switch (cursorIndex) {
                            case 0:
                                GameCanvas.appHost.alertBox.buildMessage("36", "00");
                                GameCanvas.showMenu((byte) 14);
                                break;
                            case 1:
                                GameCanvas.appHost.alertBox.buildMessage("12", "00");
                                GameCanvas.showMenu((byte) 4);
                                break;
                            case 2:
                                GameCanvas.appHost.alertBox.buildMessage("04", "01");
                                GameCanvas.showMenu((byte) 6);
                                break;
                            case 3:
                                GameCanvas.appHost.alertBox.buildMessage("04", "02");
                                GameCanvas.showMenu((byte) 7);
                                break;
                            case 4:
                                GameCanvas.appHost.alertBox.buildMessage("04", "03");
                                GameCanvas.showMenu((byte) 8);
                            default:
                                break;
                        }
                    } else {
                        previousState = state;
                        state = STATE_SHOW_UNPURCHASED_MSG;
                        return;
                    }
                } else if (GameCanvas.isBackPressed()) {
                    state = STATE_ROOT_MENU;
                }
                return;

            case STATE_SHOW_UNPURCHASED_MSG:
                // Any of the three keys dismisses the notice and restores the list screen saved in
                // previousState, with the cursor where it was.
                if (GameCanvas.isSelectPressed() || GameCanvas.isFirePressed() || GameCanvas.isBackPressed()) {
                    state = previousState;
                    return;
                }
                return;

            case STATE_TREASURE_DETAIL:
                // Confirming sets reward mode 2 and opens menu 16, while backing out opens menu 15
                // with another message; both paths return to the tab 1 list.
                if (GameCanvas.isSelectPressed() || GameCanvas.isFirePressed()) {
                    RewardRates.setMode((byte) 2);
                    GameCanvas.appHost.alertBox.buildMessage("11", "00");
                    GameCanvas.showMenu((byte) 16);
                    state = STATE_WEAPON_ARTIFACT_SUB;
                    return;
                }
                if (GameCanvas.isBackPressed()) {
                    GameCanvas.appHost.alertBox.buildMessage("15", "00");
                    GameCanvas.showMenu((byte) 15);
                    state = STATE_WEAPON_ARTIFACT_SUB;
                    return;
                }
        }
    }

    /**
     * Draws the frame and soft keys on every call, then the screen for the current state; the four
     * list screens draw identically and differ only in the tab they show.
     */
    public final void render(Graphics g) {
        GfxUtil.drawBorderedFrame(g, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
        DialogRenderer.drawSoftKeys(g);

        switch (state) {
            case STATE_TRANSITION:
                break;

            case STATE_ROOT_MENU:
                // Draws only the bottom seventh of menuTitleImage (source y at six sevenths of its
                // height), centred on the 320-pixel-wide screen at y 20.
                GfxUtil.drawRotatedRegion(g, GameCanvas.menuTitleImage, 0, GameCanvas.menuTitleImage.getHeight() * 6 / 7, GameCanvas.menuTitleImage.getWidth(), GameCanvas.menuTitleImage.getHeight() / 7, 0, (320 - GameCanvas.menuTitleImage.getWidth()) / 2, 20);
                for (int i = 0; i < 4; i++) {
                    int x = (320 - GameCanvas.longButtonImage.getWidth()) / 2;
                    int y = 60 + i * 36;
                    // longButtonImage holds two stacked halves: 0 picks the top half for normal
                    // buttons and 1 the bottom half for the highlighted one. Buttons sit 36 pixels
                    // apart, at y 60, 96, 132 and 168.
                    int sel = i == selectedIndex ? 1 : 0;
                    GfxUtil.drawRotatedRegion(g, GameCanvas.longButtonImage, 0, GameCanvas.longButtonImage.getHeight() * sel / 2, GameCanvas.longButtonImage.getWidth(), GameCanvas.longButtonImage.getHeight() / 2, 0, x, y);
                    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each label is centred at x
                    // 160, one pixel below its button's top.
                    GfxUtil.drawAnchoredText(g, tabLabels[i], 160, 61 + i * 36, 0, 17);
                }
                break;

            case STATE_MYSTICAL_ART_SUB:
                drawTitleBar(g, 26, tabLabels[selectedIndex]);
                drawPanel(g, 0, panelY);
                drawItemList(g, itemNames[selectedIndex], 0, panelY, cursorIndex, selectedIndex);
                break;

            case STATE_WEAPON_ARTIFACT_SUB:
                drawTitleBar(g, 26, tabLabels[selectedIndex]);
                drawPanel(g, 0, panelY);
                drawItemList(g, itemNames[selectedIndex], 0, panelY, cursorIndex, selectedIndex);
                break;

            case STATE_RANDOM_TREASURE_SUB:
                drawTitleBar(g, 26, tabLabels[selectedIndex]);
                drawPanel(g, 0, panelY);
                drawItemList(g, itemNames[selectedIndex], 0, panelY, cursorIndex, selectedIndex);
                break;

            case STATE_ROLE_ACTIVATION_SUB:
                drawTitleBar(g, 26, tabLabels[selectedIndex]);
                drawPanel(g, 0, panelY);
                drawItemList(g, itemNames[selectedIndex], 0, panelY, cursorIndex, selectedIndex);
                break;

            case STATE_SHOW_UNPURCHASED_MSG:
                drawTitleBar(g, 26, tabLabels[selectedIndex]);
                drawPanel(g, 0, panelY);
                drawItemList(g, itemNames[selectedIndex], 0, panelY, cursorIndex, selectedIndex);
                // The list is drawn underneath, so the notice appears over the tab it came from.
                DialogRenderer.drawMessage(g, "不可购买");
                break;

            case STATE_TREASURE_DETAIL:
                DialogRenderer.drawMessage(g, "升级后等级将达到上限,是否", "先发送短信提高上限等级?");
                break;
        }
    }

    /**
     * Horizontal offset of the description ticker; it drops by 2 on each render and returns to 0
     * once the text has fully left the box or when the cursor moves.
     */
    private static int scrollX = 0;

    /**
     * Draws the rows and then the description for the static cursorIndex; the selectedIndex
     * parameter here is the row to highlight and groupIndex is the tab.
     */
    private static void drawItemList(Graphics g, String[] items, int panelX, int contentY, int selectedIndex, int groupIndex) {
        int drawY = contentY + GameCanvas.lineHeight;
        int posX = panelX + 72;

        // Row i sits at contentY + lineHeight + 16 + i * lineHeight; the selected row gets a
        // yellow-green fill and red text, the others black text. The loop stops after row 7, so at
        // most eight rows are drawn.
        for (int i = 0; i < items.length; i++) {
            if (selectedIndex == i) {
                GfxUtil.fillColorRect(g, 0xE9FF90, 72, drawY + 16 + i * GameCanvas.lineHeight, 168, GameCanvas.lineHeight);
            }
            GfxUtil.drawColoredText(g, items[i], posX, drawY + 16 + i * GameCanvas.lineHeight, selectedIndex == i ? 0xFF0000 : 0x000000);
            if (i >= 7) {
                break;
            }
        }

        String desc = itemDescriptions[groupIndex][cursorIndex];
        if (desc != null) {
            GfxUtil.fillColorRect(g, 0x9ABAD9, 72, 180, 176, 20);
            // Clips to the 176 by 20 box at (72, 180) so the moving text is cut at the box edges;
            // the clip goes back to the full 320 by 240 screen afterwards.
            g.setClip(72, 180, 176, 20);
            GfxUtil.drawColoredText(g, desc, 192 + scrollX, 182, 0);
            // Text starts at x 192 + scrollX. For a 100-pixel description scrollX runs 0, -2, ...
            // down to -276, which puts the text's right end at x 16, left of the box, and then
            // resets to 0.
            if (scrollX > -GameCanvas.gameFont.stringWidth(desc) - 176) {
                scrollX -= 2;
            } else {
                scrollX = 0;
            }
            g.setClip(0, 0, 320, 240);
        }
    }

    /**
     * Ignores the x argument and draws 16 pixels below startY: a 16-pixel cap at x 64, ten
     * 16-pixel middle tiles from x 80 to 224 and a cap at 240. Together they span 64 to 256, and
     * every tile comes from the top half of shortBorderImage.
     */
    private void drawPanel(Graphics g, int startX, int startY) {
        String[] tabNames = new String[] { "项目", "" };
        startY += 16;
        // the panel is always drawn at a fixed x position
        startX = 64;

        GfxUtil.drawRotatedRegion(g, GameCanvas.shortBorderImage, 0, 0, 16, GameCanvas.shortBorderImage.getHeight() / 2, 0, startX, startY);
        GfxUtil.drawRotatedRegion(g, GameCanvas.shortBorderImage, 0, 0, 16, GameCanvas.shortBorderImage.getHeight() / 2, 0, startX + 176, startY);

        for (int i = 0; i < 10; i++) {
            GfxUtil.drawRotatedRegion(g, GameCanvas.shortBorderImage, 16, 0, 16, GameCanvas.shortBorderImage.getHeight() / 2, 0, (startX + (i + 1) * 16), startY);
        }

        // The header sits one character width right of x 72, on the panel's top row.
        GfxUtil.drawColoredText(g, tabNames[0], charWidth + 72, startY, 0x000000);
    }

    /**
     * Puts the label in black, centred at x 160 and y 30, over the top half of wordBg1Image, which
     * is centred horizontally on the screen.
     */
    private static void drawTitleBar(Graphics g, int y, String label) {
        int imgWidth = GameCanvas.wordBg1Image.getWidth();
        int imgHalfHeight = GameCanvas.wordBg1Image.getHeight() / 2;
        int startX = (320 - imgWidth) / 2;

        // the bar is always drawn at a fixed y position
        GfxUtil.drawRotatedRegion(g, GameCanvas.wordBg1Image, 0, 0, imgWidth, imgHalfHeight, 0, startX, 26);
        g.setColor(0);
        g.drawString(label, 160, 30, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Can be called again to refresh the labels from newly loaded states. The host must return at
     * most four rows, each no longer than that tab's variant list, and every state must index an
     * existing variant (0 or 1, or 0 to 2 where three labels exist); otherwise
     * ArrayIndexOutOfBoundsException follows.
     */
    public final void initSelections() {
        purchaseStates = GameCanvas.appHost.loadStates();

        for (int i = 0; i < purchaseStates.length; i++) {
            this.itemNames[i] = new String[purchaseStates[i].length];
            for (int j = 0; j < purchaseStates[i].length; j++) {
                this.itemNames[i][j] = itemNameVariants[i][j][purchaseStates[i][j]];
            }
        }
    }

    // purchase state 0 means the item is already owned or maxed out
    private boolean isPurchasable() {
        // Reads the state of the row under the cursor in the open tab, so any nonzero state counts
        // as purchasable.
        if (purchaseStates[selectedIndex][cursorIndex] == 0) {
            return false;
        }
        return true;
    }
}
