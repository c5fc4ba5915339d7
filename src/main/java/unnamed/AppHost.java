/*
 * Drives a three-phase purchase screen. handleInput moves phase 0 to 1 on confirm. The next update
 * sends the message, and only after a successful send does it count the purchase, apply its effect
 * and persist the counts. Every later key returns phase 2 to 0 and restores savedMode. All
 * purchase state lives in static fields: bought holds per-offer counts read by hasFlag, loadStates
 * and maxLevel, and it is stored as record 1 of the "sms" store. initMenuData must run before
 * those readers if earlier purchases are to count.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 *
 * 短信购买界面 (gameState 90): 提示, 确认后发送 ChannelConfig 的短信,
 * 只有发送成功才给予所购之物, 并记入 RecordStore "sms"
 *
 */
public final class AppHost {

    /**
     * Set by the constructor, so it points at the most recently built host.
     */
    public static AppHost instance;
    /**
     * The gameState that handleInput restores when the screen is left.
     */
    public static byte savedMode;
    public static byte defaultMenu;
    // 每项购买的次数, 以购买编号为下标
    static byte[] bought = new byte[19];
    /**
     * Starts at -1, which lets offer 15 be bought until setMenuFlag stores 0 for it.
     */
    private static byte levelUpFlag = -1;
    /**
     * Indexed by offer number, as are bought and defaultMenu.
     */
    private static final String[] offerNames = { "", "复活全体队员", "一键必杀", "金钱10000", "清琉璧*8、绫罗丝*8", "修为", "称号\"百战勇者\"",
            "称号\"无敌先锋\"", "称号\"传说哥\"", "激活后续剧情", "激活全部剧情", "经验加倍", "修为加倍", "金钱加倍", "御龙飞行", "提升五级", "等级解封",
            "大礼包1", "大礼包2" };

    public MIDlet midlet;
    public ChannelConfig alertBox;
    private GameCanvas game;
    // 0 询问, 1 发送中, 2 显示结果
    private int phase;
    private boolean paid;

    public AppHost(GameCanvas game) {
        instance = this;
        this.game = game;
        midlet = game.gameMidlet;
        alertBox = new ChannelConfig();
    }

    public static void setMenuMode(byte mode) {
        defaultMenu = mode;
    }

    /**
     * Builds the prompt from the offer's name, so mode must be a valid offerNames index.
     */
    public static String menuText(byte mode) {
        return "是否发送短信购买\"" + offerNames[mode] + "\"?";
    }

    /**
     * Each purchase of offer 16 adds 15 levels: 0 bought gives 15, 1 gives 30, and 2 (the most
     * hasFlag allows) gives 45.
     */
    public static int maxLevel() {
        return 15 + 15 * bought[16];
    }

    // 该项是否仍可购买
    public final boolean hasFlag(byte mode) {
        // Offers 11, 12, 13 and 16 may be bought twice, and 9, 10, 14 and 17 once. Offer 15
        // depends on levelUpFlag. Every other number, 0 included, stays available.
        switch (mode) {
            case 11:
            case 12:
            case 13:
            case 16:
                return bought[mode] < 2;
            case 9:
            case 10:
            case 14:
            case 17:
                return bought[mode] == 0;
            case 15:
                return levelUpFlag != 0;
            default:
                return true;
        }
    }

    /**
     * Only offer 15 keeps a flag; every other mode is ignored.
     */
    public static void setMenuFlag(byte mode, byte flag) {
        if (mode == 15) {
            levelUpFlag = flag;
        }
    }

    private static int rateState(int mode) {
        // Remaining purchases of a twice-buyable offer: 0 bought gives 2, 1 gives 1, and 2 or more
        // gives 0.
        return bought[mode] >= 2 ? 0 : 2 - bought[mode];
    }

    // 商城各项的标签序号, 见 PurchaseMenu.itemNameVariants
    public final int[][] loadStates() {
        // Four rows of entry values. A one-time offer gives 1 while unbought and 0 after. A
        // twice-buyable offer gives rateState's 0 to 2. Offer 15 gives 0 once its flag is 0. Every
        // other entry is a fixed 1.
        return new int[][] { { bought[17] == 0 ? 1 : 0, 1 }, { rateState(11), rateState(12), rateState(16), levelUpFlag == 0 ? 0 : 1, 1 },
                { 1, rateState(13) }, { bought[14] == 0 ? 1 : 0, 1, 1, 1, 1 } };
    }

    public final void initMenuData() {
        try {
            // Opened with create set, so the first run gets an empty store and keeps all counts at
            // zero.
            RecordStore rs = RecordStore.openRecordStore("sms", true);
            if (rs.getNumRecords() > 0) {
                byte[] data = rs.getRecord(1);
                // Copies no more than the shorter of the two lengths, so a shorter or longer
                // stored record still loads without an index error.
                System.arraycopy(data, 0, bought, 0, Math.min(data.length, bought.length));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A bought offer 14 turns actionReady back on after a restart, the same effect applyOffer
        // gets from enableActions.
        if (bought[14] > 0) {
            GameCanvas.actionReady = true;
        }
    }

    private static void saveMenuData() {
        try {
            RecordStore rs = RecordStore.openRecordStore("sms", true);
            // The first record added to an empty store gets id 1, so later saves overwrite that
            // same record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, bought, 0, bought.length);
            } else {
                rs.addRecord(bought, 0, bought.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 发送 ChannelConfig 拼好的短信, 成功才返回真
    static boolean sendMessage() {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + Config.smsNumber);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(ChannelConfig.message);
            conn.send(msg);
            // Success means only that send returned without throwing.
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 给予所购之物
    final void applyOffer(byte mode) {
        // Counted before the effect is applied and saved afterwards, so every mode, including ones
        // without a case, is recorded.
        bought[mode]++;
        switch (mode) {
            case 1:
                game.fightController.reviveParty();
                break;
            case 2:
                game.fightController.startEnding();
                break;
            case 3:
                ItemData.addGold(10000);
                break;
            case 4:
                giveItem("清琉璧", 8);
                giveItem("绫罗丝", 8);
                break;
            case 5:
                // Only the first partyCount entries of activeFighters are given the cultivation.
                for (int i = 0; i < GameCanvas.partyCount; i++) {
                    GameCanvas.activeFighters[i].addCultivation(5000);
                }
                break;
            case 6:
                giveItem("百战勇者", 1);
                break;
            case 7:
                giveItem("无敌先锋", 1);
                break;
            case 8:
                giveItem("传说哥", 1);
                break;
            case 14:
                GameCanvas.enableActions();
                break;
            case 15:
                game.applyRewards(0);
                break;
            case 16:
                // The level cap is already raised by the count above. Pending experience is
                // applied right away only when RewardRates.mode is 0.
                if (RewardRates.mode == 0) {
                    game.fightController.applyPendingExp();
                }
                break;
            case 17:
                // Gives offers 11 to 13 one purchase each unless already bought, so each keeps one
                // of its two purchases and none is raised past what was bought.
                for (int i = 11; i <= 13; i++) {
                    if (bought[i] == 0) {
                        bought[i] = 1;
                    }
                }
                break;
            case 18:
                giveItem("清琉璧", 8);
                giveItem("绫罗丝", 8);
                giveItem("黑玉断续膏", 10);
                giveItem("生生造化丹", 10);
                giveItem("传说哥", 1);
                ItemData.addGold(10000);
                break;
            default:
                break;
        }
        // Persists the counts right away, so a purchase survives even if the game is never saved.
        saveMenuData();
    }

    private static void giveItem(String name, int count) {
        // Adds to the first item whose name matches. If no name matches, nothing is given.
        for (int i = 0; i < ItemData.names.length; i++) {
            if (ItemData.names[i].equals(name)) {
                ItemData.addItem((short) i, (short) count);
                return;
            }
        }
    }

    public final void update() {
        if (phase == 1) {
            // The send blocks this update call, and phase 1 is painted ("sending") until it
            // returns.
            paid = sendMessage();
            if (paid) {
                applyOffer(defaultMenu);
                // Refreshes the purchase menu's entries, since the counts that decide them have
                // just changed.
                GameCanvas.purchaseMenu.initSelections();
            }
            // The result screen follows whether the send succeeded or not, and paid picks its
            // text.
            phase = 2;
        }
    }

    public final void handleInput() {
        if (phase == 0) {
            // Fire or select confirms, and the send happens on the next update rather than here.
            if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
                phase = 1;
            } else if (GameCanvas.isBackPressed()) {
                GameCanvas.gameState = savedMode;
            }
        } else if (phase == 2 && (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed() || GameCanvas.isBackPressed())) {
            phase = 0;
            GameCanvas.gameState = savedMode;
        }
    }

    public final void paint(Graphics g) {
        GfxUtil.drawPanel(g, GameCanvas.battleUi, GameCanvas.battleUiLace, 32, 64, 16, 7);
        // Phase 0 shows ChannelConfig's prompt. Phase 1 and phase 2 show fixed texts, and phase 2
        // picks its text by paid.
        String text = phase == 0 ? alertBox.prompt : phase == 1 ? "正在发送短信..." : paid ? "购买成功!" : "发送失败, 未能购买";
        drawText(g, text, 224, 48, 84, Graphics.LEFT | Graphics.TOP);
        // Soft keys are hidden while sending, matching handleInput's ignoring of keys in phase 1.
        if (phase != 1) {
            DialogRenderer.drawSoftKeys(g);
        }
    }

    // 按宽度折行画文字
    public static void drawText(Graphics g, String text, int width, int x, int y, int anchor) {
        // Wraps to the pixel width, then draws each line one lineHeight below the previous one,
        // starting at y.
        String[] lines = GameCanvas.wrapText(text, width);
        for (int i = 0; i < lines.length; i++) {
            GfxUtil.drawAnchoredText(g, lines[i], x, y + i * GameCanvas.lineHeight, 0, anchor);
        }
    }
}
