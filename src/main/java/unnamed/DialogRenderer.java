/*
 * Draws and drives the game's menu screens: the in-game ring menu and its pages (status,
 * equipment, skills, bag, quests, system), the title-screen sub-pages, the shop, the rest dialog,
 * the quest accept and complete prompts, and the loading screen. A static screen id, state,
 * selects what paint() draws and which handler update() runs, and each handler moves to the next
 * screen by assigning a new id; the shop keeps its own shopState, used by paintShop() and
 * updateShop(). Several lists share the static scrollOffset and textScroll, so each screen resets
 * them when it is left. A message queued by showMessage() blocks all other input in update() and
 * updateShop() until dismissed. paint() and paintShop() draw that message last, so it sits on top
 * of the current screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen id, overlay, main cursor, message and scroll fields are static, so static helpers such as
 * drawSkillList and moveSkillCursor can read them. Slot, list, target, shop and save cursors are
 * per instance.
 */
public final class DialogRenderer {
	/**
	 * Translucent layer built by createOverlay, drawn by drawOverlay and dropped by
	 * releaseOverlay; screens that open a choice or leave the ring menu rebuild or release it.
	 */
	private static Image overlayImage = null;
	/**
	 * Pixel buffer behind overlayImage, always 320 pixels wide and as many rows as the requested
	 * height.
	 */
	private static int[] overlayPixels = null;
	/**
	 * Screen id read by paint() and update(): ids below 100 are in-game menu pages, 100 to 106 are
	 * title-screen pages, and 110 and 111 are quest prompts raised by the script runner.
	 */
	private static byte state = 0;
	/**
	 * Absolute index of the first visible row in whichever list is open; a list's absolute
	 * position is its cursor row plus this offset.
	 */
	public static int scrollOffset = 0;
	/**
	 * Index into GameCanvas.activeFighters; every change wraps within 0..partyCount-1.
	 */
	private byte selectedCharacter;
	/**
	 * Party index for a heal or item target; -1 marks the whole party, which updateSkillUse sets
	 * for skills that are not single-target.
	 */
	private byte targetIndex;
	/**
	 * Row picked in two-option dialogs; 0 is the first option, such as yes or on, and toggleChoice
	 * flips it.
	 */
	public byte choice;
	/**
	 * Position on the six-entry ring menu, 0..5; it also selects which of the seven stacked title
	 * strips drawMenuTitle shows.
	 */
	private static byte mainCursor = 0;
	/**
	 * Set when the ring cursor moves, so paint() lets the move animation finish before switching
	 * to the new entry's action.
	 */
	private static boolean moveLatch = false;
	/**
	 * Equipment slot 0..3 on the equipment page; the equip list (state 13) also uses it as the
	 * filter for which bag items fit.
	 */
	private byte slotCursor;
	/**
	 * Visible row, 0..3, in the equip-select list.
	 */
	private byte listCursor;
	/**
	 * Visible row, 0..3, in the skill lists; it is static because moveSkillCursor is static.
	 */
	public static byte skillCursor = 0;
	/**
	 * Copy of selectedCharacter taken when a page is opened from the member picker; the skill
	 * pages draw this member.
	 */
	private byte characterTarget;
	/**
	 * Bag tab 0..2, passed to the item list as the category filter.
	 */
	public static int tabCursor = 0;
	/**
	 * Visible row, 0..3, in the bag and shop lists.
	 */
	public static int itemCursor = 0;
	/**
	 * True when a target box picks one member; the bag always sets it before item targeting.
	 */
	private boolean useOnSingle;
	/**
	 * Raw index into the member's skills array, resolved by getSkillIndex from the cursor
	 * position.
	 */
	private int selectedSkill;
	/**
	 * Number of help lines scrolled off the top.
	 */
	private int helpScroll;
	/**
	 * Quest list row: 0 is the current main quest, and row n maps to sub-mission n-1+scrollOffset.
	 */
	private int taskCursor = 0;
	private int menuCursor = 0;
	/**
	 * Save slot 0..2; both save and load wrap within that range.
	 */
	private int saveSlot;
	/**
	 * Shop screen: 0 buy/sell/cancel, 1 buy list, 2 sell list, 3 buy quantity, 4 sell quantity.
	 */
	private int shopState = 0;
	/**
	 * Row in the three-option shop entry dialog.
	 */
	private int buySellCursor = 0;
	/**
	 * Price of one unit in the open quantity dialog: the buy price when buying, half of it when
	 * selling.
	 */
	private int unitPrice;
	/**
	 * Highest quantity the dialog allows; adjustQuantity keeps quantity within 0..maxQuantity.
	 */
	private int maxQuantity;
	/**
	 * Row in the rest dialog: 0 rest, 1 cancel.
	 */
	private int restChoice;
	private int quantity;
	/**
	 * Quest description already wrapped to 144 pixels, drawn one line per row by drawQuestDetail.
	 */
	private static String[] taskDescLines = null;
	/**
	 * While true, update() and updateShop() only handle dismissing the message.
	 */
	private static boolean messagePending = false;
	private static String messageText;
	/**
	 * Set on entering the upgrade confirm (state 11), so the dialog and the payment use the same
	 * three requirements.
	 */
	private int requiredCultivation;
	private int requiredGold;
	private int requiredMaterial;
	/**
	 * Marks a shortage message that also shows smsPurchasePrompt; confirming it opens the default
	 * menu and jumps to followUpState.
	 */
	private static boolean followUpPending = false;
	private static String smsPurchasePrompt = "是否发送短信购买?";
	/**
	 * Screen id restored when a follow-up message is confirmed.
	 */
	private static byte followUpState = 0;
	/**
	 * One of these is picked at random for each loading screen by pickLoadingTip.
	 */
	private static String[] tipTexts = new String[]{"使用方向键上、下、左、右或2、4、6、8键移动", "使用确定键或5键对话，确认", "使用0键御龙飞行", "满怒气可使用极为厉害的绝招",
			"在规定时间内按完屏幕显示出的三个数字可发动绝招", "战斗中行动需消耗行动点数", "战斗中商城、弑不消耗行动点", "战斗中行动点不足时请选择\u201c待\u201d", "装备不同称号可消耗更少行动点", "左软键调出游戏菜单",
			"右软键调出商城菜单", "一定要注意技能和装备的升级平衡哦", "要多跟路人对话，会有惊喜哦", "如果角色比怪的等级高太多，就得不到经验哦"};
	/**
	 * Help text, already broken into short lines; empty strings are blank lines, and drawHelp
	 * shifts the lines up by helpScroll.
	 */
	private String[] helpPages = new String[]{"        游戏帮助", "", "      目  录", "   1.游戏介绍", "   2.游戏操作", "   3.特色说明", "", "", "    游戏介绍", "", "    来自现代的少",
			"年白若飞偶然穿越", "时空来到灵隐村，", "无意中获得上古宝", "剑，踏上寻仙之旅", "，旅途之中遇见容", "貌相似，性格迥异", "的两个少女——李", "玉儿、林可欣，共",
			"同的征途上慢慢揭", "示的上古预言“若", "水沧澜尽，仙飞亦", "无边。天命救六界", "，诸王争世权。”", "，面对三界浩劫，", "手执宝剑的他能否", "消弭灾难，面对似",
			"水柔情，他又将何", "去何从……", "", "", "    游戏操作", "", "1.角色移动与交互", "    使用上下左右", "方向键或2/4/6/8数", "字键移动主角，队", "伍中其他角色会自", "动跟随在主角身后",
			"移动，当玩家站在", "其他人物或宝箱边", "上时，可按下“确", "定键”或数字键5与", "身前人物或物品发", "生交互。", "", "2.对话框及菜单操", "作", "    当游戏中出现", "对话框时，可按下", "“确定键”或数字", "键5翻页观看，游戏",
			"中除事件执行状态", "及战斗状态外，可", "以通过左软件弹出", "菜单项进行操作，", "用上下左右键或数", "字键2/4/6/8键选择",
			"，用“确定键”或", "数字键5选定相应操", "作。右软键为返回", "键。", "", "", "    特色说明", "", "1.战斗", "    游戏采用回合",
			"制的战斗方式，每", "个人每回合分配10", "0点行动点（多回合", "不可积累）。在战", "斗祥云中所显示的", "操做会消耗一定的", "行动点。消耗行动", "点的操作包括：攻",
			"、技、物。", "", "“待”：无论行动", "点剩余多少，选择", "“待”，消耗余下", "所有行动点，此人", "该回合的行动点为", "0。直接跳转到下一", "个人或敌人行动。",
			"", "“弑”：无论行动", "点剩余多少，选择", "“弑”，都可触发", "一键灭敌。", "", "“逃”：逃跑100点", "行动点，并且有失", "败的几率。", "", "成功：立即跳转回",
			"地图场景，同时地", "图场景移除所逃脱", "的敌人，但没有经", "验、金钱奖励。", "", "失败：该角色结束", "回合，下一个人、", "敌人行动。", "", "“商”：不消耗行",
			"动点。"};
	/**
	 * Reward names of the quest just completed; showNextReward walks them and clears the array
	 * when done.
	 */
	private static String[] rewardNames;
	/**
	 * Gold reward announced after the names; zero skips the gold message.
	 */
	private static int rewardGold = 0;
	/**
	 * Count of reward messages shown so far; showNextReward ends the sequence when it reaches the
	 * name count plus two.
	 */
	private int rewardIndex = 0;
	/**
	 * Horizontal offset of the scrolling description; it is reset whenever the selection changes
	 * so the new text starts at the right edge.
	 */
	private static int textScroll = 0;
	/**
	 * Wrapped lines of the current loading tip.
	 */
	private static String[] loadingTips;
	/**
	 * X of the loading sprite; it advances 4 pixels per draw and wraps at 320.
	 */
	private static int loadingScroll = 0;

	/**
	 * Changes the screen without touching cursors or offsets, so callers reset those themselves.
	 */
	public static void setState(byte newState) {
		state = newState;
	}

	/**
	 * Each items row is an item id in [0] and a count in [1]. A row is listed when both are
	 * non-negative, it passes the filter (-1 means any, otherwise the category or kind as
	 * byCategory picks) and, in mode 1, the selected member's kind can equip it. Mode chooses the
	 * value column: 0 and 1 show the count, 2 the buy price, 3 the sell price. At most four rows
	 * are drawn.
	 */
	public final void drawItemList(Graphics graphics, String[] names, short[][] items, int reserved, int filter, boolean byCategory, int mode,
			int nameX, int countX, int y, int selected) {
		// row counts drawn rows; skipped counts matching rows, so the first scrollOffset matches
		// are passed over.
		int row = 0;
		int skipped = 0;
		// Modes 0 and 1 get the name/count header; the shop modes get the name/price header.
		drawListHeader(graphics, mode != 0 && mode != 1 ? 3 : 0, y);
		int top = y + GameCanvas.lineHeight;
		boolean equipOnly = mode == 1;
		for (int index = 0; index < names.length; index++) {
			// The post-increment in skipped++ >= scrollOffset counts every match but draws only
			// after the offset is used up: with scrollOffset 2 and matches at indices 1, 4 and 6,
			// index 6 is the first drawn row.
			if (index < items.length && items[index][0] >= 0 && items[index][1] >= 0
					&& (filter == -1 || filter == (byCategory ? ItemData.getCategory(items[index][0]) : ItemData.getKind(items[index][0])))
					&& (!equipOnly || ItemData.canEquip(items[index][0], GameCanvas.activeFighters[selectedCharacter].kind))
					&& skipped++ >= scrollOffset) {
				if (selected == row) {
					// The selected row gets a highlight strip spanning x 88 to 232.
					GfxUtil.fillColorRect(graphics, 15335312, 88, top + GameCanvas.lineHeight * row, 144, GameCanvas.lineHeight);
				}
				GfxUtil.drawColoredText(graphics, names[items[index][0]], nameX + 72, top + GameCanvas.lineHeight * row,
						selected == row ? 16711680 : 0);
				int entry = index;
				int value = 0;
				switch (mode) {
					case 0:
					case 1:
						value = items[entry][1];
						break;
					case 2:
						value = ItemData.getBuyPrice(items[entry][0]);
						break;
					case 3:
						// selling pays half the price
						value = ItemData.getBuyPrice(items[entry][0]) / 2;
						break;
					default:
						break;
				}
				GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + value, countX + 72, top + 4 + GameCanvas.lineHeight * row, 8, 0);
				// Stops after the fourth row (row 3), which keeps the list inside its frame.
				if (row >= 3) {
					break;
				}
				row++;
			}
		}
		// Describes the entry under the cursor by looking up the item at absolute position
		// selected+scrollOffset with the same filter.
		if (selected + scrollOffset >= 0) {
			drawTicker(graphics, ItemData.getDescription((int) ItemData.findItemIndex(items, selected + scrollOffset, filter, byCategory,
					GameCanvas.activeFighters[selectedCharacter].kind)));
		}
		// total is the number of matching entries: usable items for the slot when equipping, every
		// shop row when buying, every bag item when selling, and the tab's items otherwise. The
		// down arrow shows while the position is below total-1.
		int total;
		if (equipOnly) {
			total = ItemData.countUsable(slotCursor, GameCanvas.activeFighters[selectedCharacter].kind);
		} else {
			switch (mode) {
				case 2:
					total = items.length;
					break;
				case 3:
					total = ItemData.countCategory(-1);
					break;
				default:
					total = ItemData.countCategory(tabCursor);
					break;
			}
		}
		drawScrollArrows(graphics, selected + scrollOffset > 0, selected + scrollOffset < total - 1);
	}

	/**
	 * Draws the screen for the current state; framed pages share one 11x13 bordered frame at
	 * (72,16). Title screens (100, 104) draw through game.paintTitle.
	 */
	public final void paint(Graphics graphics, GameCanvas game) {
		switch (state) {
			case 0: {
				// The cursor is read before any of the sprite calls below.
				byte cursor = mainCursor;
				drawOverlay(graphics, 0, 0);
				// The ring sprite is advanced at (154,116) each frame; the branches below run only
				// when advance returns false.
				if (!GameCanvas.iconSprite.advance(graphics, 154, 116)) {
					// Action 1 is set by the back key in update(); when it ends, the menu closes
					// by resetting the sprite, dropping the overlay and setting gameState to 18.
					if (GameCanvas.iconSprite.action == 1) {
						GameCanvas.iconSprite.rewind();
						GameCanvas.iconSprite.setAction((byte) 0);
						releaseOverlay();
						GameCanvas.gameState = 18;
						break;
					}
					// After a cursor move, the move animation keeps running until advance returns
					// false, and only then is the latch cleared.
					if (moveLatch) {
						if (!GameCanvas.iconSprite.advance(graphics, 154, 116)) {
							moveLatch = false;
						}
						break;
					}
					// Actions 2..7 belong to ring entries 0..5, hence cursor+2.
					GameCanvas.iconSprite.setAction((byte) (cursor + 2));
				}
				break;
			}
			case 1: {
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				Fighter member = GameCanvas.activeFighters[selectedCharacter];
				drawPortraitFrame(graphics, member.kind, 92, 32);
				GameCanvas.drawPortrait(graphics, member.kind, 162, 56);
				if (GameCanvas.partyCount > 1) {
					drawSwitchArrows(graphics, 140, 58);
				}
				GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + member.level(), 208, 90, 8, 0);
				GfxUtil.drawImageWithRotation(graphics, GameCanvas.levelImage, 226, 84, 0);
				// Experience is shown relative to the current level: exp is progress since the
				// level's base and next is the span to the next level. With base 100, stats[18]
				// 150 and stats[20] 200 this shows 50/100.
				int exp = member.stats[18] - member.levelBaseExp();
				int next = member.stats[20] - member.levelBaseExp();
				GfxUtil.drawNumberString(graphics, GameCanvas.numImage, exp + "/" + next, 104, 82, 8, 0);
				// The bar is cut to exp/next of the line image's width: 50/100 of a 60-pixel image
				// draws 30 pixels.
				int fill = exp * GameCanvas.expLineImage.getWidth() / next;
				GfxUtil.drawImageWithRotation(graphics, GameCanvas.expFrameImage, 84, 84, 0);
				GfxUtil.drawRotatedRegion(graphics, GameCanvas.expLineImage, 0, 0, fill, GameCanvas.expLineImage.getHeight(), 0, 102, 94);
				drawStats(graphics, member, 84, 114);
				GfxUtil.drawImageWithRotation(graphics, GameCanvas.playerTitleImage, 192, 104, 0);
				// The title sprite's action number is the member's current title.
				GameCanvas.nicknameSprite.setAction((byte) member.title());
				GameCanvas.nicknameSprite.paint(graphics, 196, 104 + GameCanvas.playerTitleImage.getHeight());
				drawSoftKeys(graphics);
				break;
			}
			case 2:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawEquipment(graphics, GameCanvas.activeFighters[selectedCharacter], slotCursor);
				break;
			case 3:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawSkillPage(graphics, GameCanvas.activeFighters[characterTarget], 56, skillCursor, false, true);
				drawSkillTabs(graphics, 0, 44);
				break;
			case 4:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawBag(graphics, tabCursor, itemCursor);
				break;
			case 5:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawQuestList(graphics);
				break;
			case 6:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawSystemMenu(graphics, menuCursor);
				break;
			case 8: {
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawMenuTitle(graphics, mainCursor);
				// The highlight strip is placed 50 pixels per step by the member's kind, the same
				// pitch used for the cards below.
				GfxUtil.fillColorRect(graphics, 15335312, 80, 44 + 50 * GameCanvas.activeFighters[selectedCharacter].kind, 160, 52);
				for (int i = 0; i < GameCanvas.partyCount; i++) {
					drawMemberCard(graphics, GameCanvas.activeFighters[i], 88, 44 + i * 50);
				}
				drawSoftKeys(graphics);
				break;
			}
			case 10:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawEquipment(graphics, GameCanvas.activeFighters[selectedCharacter], slotCursor);
				drawChoice(graphics, "请选择", new String[]{"更换装备", "卸下装备"}, choice);
				break;
			case 11:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawEquipment(graphics, GameCanvas.activeFighters[selectedCharacter], slotCursor);
				drawUpgradeConfirm(graphics, GameCanvas.activeFighters[selectedCharacter], slotCursor, choice);
				break;
			case 13:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				// Equip list for the current slot: mode 1 with slotCursor as the kind filter and
				// listCursor as the highlighted row.
				drawItemList(graphics, ItemData.names, ItemData.slots, 0, slotCursor, false, 1, 20, 20 + 92, 56, listCursor);
				drawSoftKeys(graphics);
				break;
			case 19:
				drawPartyTargets(graphics, targetIndex);
				break;
			case 21:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawSaveSlots(graphics, saveSlot);
				// Save and load screens share drawSaveSlots and differ only by their heading; 101
				// is the load screen reached from the title.
				GfxUtil.drawAnchoredText(graphics, "保存游戏", 160, 22, 0, 17);
				break;
			case 22:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawSaveSlots(graphics, saveSlot);
				GfxUtil.drawAnchoredText(graphics, "保存游戏", 160, 22, 0, 17);
				drawSaveDone(graphics);
				break;
			case 23:
			case 101:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawSaveSlots(graphics, saveSlot);
				GfxUtil.drawAnchoredText(graphics, "读取游戏", 160, 22, 0, 17);
				break;
			case 25:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawSystemMenu(graphics, menuCursor);
				drawChoice(graphics, "音乐开关", new String[]{"开", "关"}, choice);
				break;
			case 27:
				drawQuitConfirm(graphics);
				break;
			case 31:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawSkillPage(graphics, GameCanvas.activeFighters[characterTarget], 56, skillCursor, true, false);
				drawSkillTabs(graphics, 1, 44);
				break;
			case 32:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawSkillPage(graphics, GameCanvas.activeFighters[characterTarget], 56, skillCursor, false, true);
				drawSkillTabs(graphics, 0, 44);
				// Skill-use page with the heal target box on top.
				drawTargetSelect(graphics, targetIndex);
				break;
			case 33:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawSkillPage(graphics, GameCanvas.activeFighters[characterTarget], 56, skillCursor, true, false);
				drawSkillTabs(graphics, 1, 44);
				drawChoice(graphics, "是否升级", new String[]{"是", "否"}, choice);
				break;
			case 35:
				GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
				drawQuestDetail(graphics);
				break;
			case 36:
				drawHelp(graphics);
				break;
			case 100:
				game.paintTitle(graphics);
				break;
			case 102:
				drawHelp(graphics);
				break;
			case 103:
				drawAbout(graphics);
				break;
			case 104:
				game.paintTitle(graphics);
				drawChoice(graphics, "音乐开关", new String[]{"开", "关"}, choice);
				break;
			case 105:
				drawExitConfirm(graphics);
				break;
			case 106:
				drawMoreGames(graphics);
				break;
			case 110:
				drawChoice(graphics, "是否接受任务", new String[]{"是", "否"}, choice);
				break;
			case 111:
				drawChoice(graphics, "是否完成任务", new String[]{"是", "否"}, choice);
				break;
			default:
				break;
		}
		// Drawn last so a queued message covers any screen.
		drawPendingMessage(graphics);
	}

	/**
	 * longButtonImage holds two frames stacked vertically; selected picks the lower half.
	 */
	private static void drawButton(Graphics graphics, boolean selected, int x, int y) {
		Image image = GameCanvas.longButtonImage;
		GfxUtil.drawRotatedRegion(graphics, image, 0, image.getHeight() * (selected ? 1 : 0) / 2, image.getWidth(), image.getHeight() / 2, 0, x, y);
	}

	/**
	 * Same two-frame layout as drawButton, but for shortButtonImage.
	 */
	private static void drawTab(Graphics graphics, boolean selected, int x, int y) {
		Image image = GameCanvas.shortButtonImage;
		GfxUtil.drawRotatedRegion(graphics, image, 0, image.getHeight() * (selected ? 1 : 0) / 2, image.getWidth(), image.getHeight() / 2, 0, x, y);
	}

	/**
	 * menuTitleImage holds seven stacked title strips; index picks one, drawn at (132,22).
	 */
	private static void drawMenuTitle(Graphics graphics, int index) {
		Image image = GameCanvas.menuTitleImage;
		GfxUtil.drawRotatedRegion(graphics, image, 0, image.getHeight() * index / 7, image.getWidth(), image.getHeight() / 7, 0, 132, 22);
	}

	/**
	 * Fills height rows of 320 pixels with one ARGB value and builds an image with alpha
	 * processing, giving a translucent layer. Both references are cleared first, so the old buffer
	 * is unreferenced before the new one is allocated.
	 */
	public static void createOverlay(int width, int height, int color) {
		overlayPixels = null;
		overlayImage = null;
		overlayPixels = new int[height * 320];
		for (int i = 0; i < overlayPixels.length; i++) {
			overlayPixels[i] = -2013265920;
		}
		overlayImage = Image.createRGBImage(overlayPixels, 320, height, true);
	}

	public static void releaseOverlay() {
		overlayPixels = null;
		overlayImage = null;
	}

	/**
	 * The overlay image is drawn at x 0 and the given y; drawChoice passes 60 so the dialog area
	 * below the title is dimmed.
	 */
	private static void drawOverlay(Graphics graphics, int x, int y) {
		if (overlayImage != null) {
			graphics.drawImage(overlayImage, 0, y, 0);
			return;
		}
		GfxUtil.fillColorRect(graphics, 0, 0, y, overlayPixels[0], overlayPixels[1]);
	}

	/**
	 * The head strip comes from menuHeadImage, which stacks three heads indexed by kind; HP, MP
	 * and rage bars are drawn 52 pixels to the right.
	 */
	private void drawMemberCard(Graphics graphics, Fighter member, int x, int y) {
		Image image = GameCanvas.menuHeadImage;
		GfxUtil.drawRotatedRegion(graphics, image, 0, image.getHeight() * member.kind / 3, image.getWidth(), image.getHeight() / 3, 0, x, y);
		drawVitals(graphics, member, x + 52, y + 4);
	}

	/**
	 * Same three-head strip as drawMemberCard, with the index supplied by the caller.
	 */
	public static void drawPortraitFrame(Graphics graphics, int characterId, int x, int y) {
		Image image = GameCanvas.menuHeadImage;
		GfxUtil.drawRotatedRegion(graphics, image, 0, image.getHeight() * characterId / 3, image.getWidth(), image.getHeight() / 3, 0, x, y);
	}

	/**
	 * Four attribute buttons 20 pixels apart, each labelled by one quarter of attrWordImage; the
	 * values are drawn 6 pixels below each button's top to line up.
	 */
	private void drawStats(Graphics graphics, Fighter member, int x, int y) {
		for (int i = 0; i < 4; i++) {
			drawButton(graphics, false, 84, 114 + i * 20);
			Image icons = GameCanvas.attrWordImage;
			GfxUtil.drawRotatedRegion(graphics, icons, 0, icons.getHeight() * i / 4, icons.getWidth(), icons.getHeight() / 4, 0, 94, 114 + i * 20);
		}
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + member.attack(), 126, 120, 8, 0);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + member.defense(), 126, 140, 8, 0);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + member.agility(), 126, 160, 8, 0);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + member.luck(), 126, 180, 8, 0);
	}

	/**
	 * Four slots 26 pixels apart, the selected one highlighted. The portrait and switch arrows
	 * appear only when there is someone to switch to. The ticker describes the item equipped in
	 * the selected slot.
	 */
	private void drawEquipment(Graphics graphics, Fighter member, int slot) {
		drawMenuTitle(graphics, mainCursor);
		if (GameCanvas.partyCount > 1) {
			GameCanvas.drawPortrait(graphics, member.kind, 124, 44);
			drawSwitchArrows(graphics, 104, 46);
		}
		for (int i = 0; i < 4; i++) {
			if (i == slot) {
				GfxUtil.fillColorRect(graphics, 15335312, 80, 70 + slot * 26, 160, GameCanvas.lineHeight);
			}
			Image icons = GameCanvas.equipNameImage;
			GfxUtil.drawRotatedRegion(graphics, icons, 0, icons.getHeight() * i / 4, icons.getWidth(), icons.getHeight() / 4, 0, 92, 70 + i * 26);
			GfxUtil.drawColoredText(graphics, ItemData.getName((int) member.equipment[i]), 124, 72 + i * 26 - 2, i == slot ? 16711680 : 0);
		}
		drawTicker(graphics, ItemData.getDescription((int) member.equipment[slot]));
		drawSoftKeys(graphics);
	}

	/**
	 * Each row shows owned/required: cultivation (stats[21]), gold, then the slot's upgrade
	 * material. Values start three line heights right of the labels, and the yes/no options sit
	 * five line heights below the heading base.
	 */
	private void drawUpgradeConfirm(Graphics graphics, Fighter member, int slot, int selected) {
		drawOverlay(graphics, 0, 0);
		int valueX = 104 + GameCanvas.lineHeight * 3;
		GfxUtil.drawAnchoredText(graphics, "升级所需", 160, 76, 16777215, 17);
		int rowY = 84 + GameCanvas.lineHeight;
		GfxUtil.drawColoredText(graphics, "修  为", 104, rowY, 16777215);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + member.stats[21] + "/" + requiredCultivation, valueX, rowY + 4, 8, 0);
		rowY = 84 + (GameCanvas.lineHeight << 1);
		GfxUtil.drawColoredText(graphics, "金  钱", 104, rowY, 16777215);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + ItemData.getGold() + "/" + requiredGold, valueX, rowY + 4, 8, 0);
		rowY = 84 + GameCanvas.lineHeight * 3;
		GfxUtil.drawColoredText(graphics, ItemData.getName(ItemData.getUpgradeMaterial(member.equipment[slot])), 104, rowY, 16777215);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + member.ownedMaterial(slot) + "/" + requiredMaterial, valueX, rowY + 4, 8, 0);
		int optionsY = 84 + GameCanvas.lineHeight * 5;
		String[] options = {"是", "否"};
		// The full-width highlight bar moves one line height per option.
		GfxUtil.fillColorRect(graphics, 15335312, 0, optionsY + selected * GameCanvas.lineHeight, 320, GameCanvas.lineHeight);
		for (int i = 0; i < options.length; i++) {
			GfxUtil.drawAnchoredText(graphics, options[i], 160, optionsY + i * GameCanvas.lineHeight, i == selected ? 16711680 : 16777215, 17);
		}
	}

	/**
	 * Three tabs laid out inside 176 pixels from x 72: gap = (176 - 3w)/4, so with 48-pixel tabs
	 * the gap is 8 and the tabs start at x 80, 136 and 192.
	 */
	private void drawBag(Graphics graphics, int tab, int selected) {
		drawMenuTitle(graphics, mainCursor);
		String[] tabs = {"装  备", "道  具", "特  殊"};
		Image tabImage = GameCanvas.shortButtonImage;
		int gap = (176 - tabImage.getWidth() * tabs.length) / (tabs.length + 1);
		for (int i = 0; i < tabs.length; i++) {
			int offset = i * (gap + tabImage.getWidth());
			GfxUtil.drawRotatedRegion(graphics, tabImage, 0, tabImage.getHeight() * (tab == i ? 1 : 0) / 2, tabImage.getWidth(),
					tabImage.getHeight() / 2, 0, gap + 72 + offset, 42);
			GfxUtil.drawColoredText(graphics, tabs[i], gap + 72 + offset + 4, 46, 0);
		}
		drawBattleItems(graphics, 20, 72, tab, selected);
		drawGold(graphics, 128, 204);
		drawSoftKeys(graphics);
	}

	/**
	 * The money icon is drawn at y 204 and the amount just right of it.
	 */
	public static void drawGold(Graphics graphics, int x, int y) {
		GfxUtil.drawImageWithRotation(graphics, GameCanvas.moneyImage, x, 204, 0);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + ItemData.getGold(), x + GameCanvas.moneyImage.getWidth() + 4, 208, 8, 0);
	}

	/**
	 * A single target highlights one row; a whole-party target highlights every member row.
	 * Portraits are drawn only for living members.
	 */
	private void drawTargetSelect(Graphics graphics, int target) {
		GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 120, 72, 5, 6);
		if (useOnSingle) {
			GfxUtil.fillColorRect(graphics, 15335312, 136, 88 + target * GameCanvas.lineHeight, GameCanvas.lineHeight * 3, GameCanvas.lineHeight);
		} else {
			for (int i = 0; i < GameCanvas.partyCount; i++) {
				GfxUtil.fillColorRect(graphics, 15335312, 132, 88 + i * GameCanvas.lineHeight, GameCanvas.playerNameImage.getWidth(),
						GameCanvas.playerNameImage.getHeight() / 3 + 4);
			}
		}
		for (int i = 0; i < GameCanvas.partyCount; i++) {
			if (GameCanvas.activeFighters[i].alive) {
				GameCanvas.drawPortrait(graphics, GameCanvas.activeFighters[i].kind, 132, 88 + (GameCanvas.playerNameImage.getHeight() / 3 + 4) * i);
			}
		}
	}

	/**
	 * Bag list in mode 0, using the tab as a category filter; the nameX, countX and y passed on
	 * are fixed.
	 */
	public final void drawBattleItems(Graphics graphics, int x, int y, int tab, int selected) {
		drawItemList(graphics, ItemData.names, ItemData.slots, 0, tab, true, 0, 20, 112, 72, selected);
	}

	/**
	 * Page title, the skill list, then the member's cultivation (stats[21]) at the bottom, right
	 * after its label.
	 */
	private static void drawSkillPage(Graphics graphics, Fighter member, int y, int selected, boolean showAll, boolean useMode) {
		drawMenuTitle(graphics, mainCursor);
		drawSkillList(graphics, member, 56, selected, showAll, useMode);
		String label = "修为";
		GfxUtil.drawColoredText(graphics, label, 114, 204, 0);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + member.stats[21], 114 + GameCanvas.gameFont.stringWidth(label), 208, 8, 0);
		drawSoftKeys(graphics);
	}

	/**
	 * Two tabs spread across 160 pixels from x 72: gap = (160 - 2w)/3, so 48-pixel tabs sit at x
	 * 93 and 162.
	 */
	private static void drawSkillTabs(Graphics graphics, int active, int y) {
		int gap = (160 - (GameCanvas.shortButtonImage.getWidth() << 1)) / 3;
		String[] labels = {"使  用", "升  级"};
		for (int i = 0; i < 2; i++) {
			drawTab(graphics, i == active, gap + 72 + (gap + GameCanvas.shortButtonImage.getWidth()) * i, 44);
			GfxUtil.drawColoredText(graphics, labels[i], gap + 72 + 4 + (gap + GameCanvas.shortButtonImage.getWidth()) * i, 48, 0);
		}
	}

	/**
	 * Draws up to four skills starting at raw index scrollOffset. Without showAll, only unlocked
	 * skills with a non-zero level are listed. useMode picks the header and last column: MP cost
	 * for the use tab, upgrade cost for the upgrade tab.
	 */
	public static void drawSkillList(Graphics graphics, Fighter member, int y, int selected, boolean showAll, boolean useMode) {
		short[][] skills = member.skills;
		int row = 0;
		y += 16;
		drawListHeader(graphics, useMode ? 1 : 2, y);
		int top = y + GameCanvas.lineHeight;
		for (int index = scrollOffset; index < member.skills.length; index++) {
			// The condition reads (unlocked and level non-zero) or showAll, because && binds
			// tighter than ||.
			if (!member.isSkillLocked(index) && member.skillLevel(index) != 0 || showAll) {
				int rowY = top + GameCanvas.lineHeight * row;
				GfxUtil.drawColoredText(graphics, SkillData.names[skills[index][0]], 80, rowY, row == selected ? 16711680 : 0);
				// A level of 0 is shown as text instead of a number.
				if (member.skillLevel(index) > 0) {
					GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + member.skillLevel(index), 162, rowY + 4, 8, 0);
				} else {
					GfxUtil.drawAnchoredText(graphics, "无", 170, rowY, 0, 17);
				}
				if (useMode) {
					GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + SkillData.getMpCost(member.skills[index]), 196, rowY + 4, 8, 0);
				} else {
					GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + SkillData.getUpgradeCost(member.skills[index]), 196, rowY + 4, 8, 0);
				}
				if (row >= 3) {
					break;
				}
				row++;
			}
		}
		// In showAll mode the last position is fixed at 6; otherwise it is the count of usable
		// skills minus one.
		int last = showAll ? 6 : member.getSkillCount(false) - 1;
		drawScrollArrows(graphics, selected + scrollOffset > 0, selected + scrollOffset < last);
		// The ticker is skipped when the member has no listed skill, since getSkillIndex has
		// nothing to return.
		if (member.getSkillCount(showAll) > 0) {
			int skill = member.getSkillIndex(selected + scrollOffset, showAll);
			drawTicker(graphics, SkillData.getDescription(member.skills[skill]));
		}
	}

	/**
	 * The panel is text length + 2 tiles wide and centred on x 160 with 16-pixel tiles: a
	 * four-character text gives 6 tiles, 96 pixels, left edge 112.
	 */
	public static void drawMessage(Graphics graphics, String text) {
		if (text != null) {
			int width = text.length() + 2;
			int left = 160 - (width << 4) / 2;
			GfxUtil.drawPanel(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, left, 88, width, 3);
			GfxUtil.drawAnchoredText(graphics, text, 160, 104, 0, 17);
		}
	}

	/**
	 * Sized by the longer of the two lines and one tile taller; second is read whenever first is
	 * non-null.
	 */
	public static void drawMessage(Graphics graphics, String first, String second) {
		if (first != null) {
			int width = first.length() > second.length() ? first.length() : second.length();
			width += 2;
			int left = 160 - (width << 4) / 2;
			GfxUtil.drawPanel(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, left, 88, width, 4);
			GfxUtil.drawAnchoredText(graphics, first, 160, 104, 0, 17);
			GfxUtil.drawAnchoredText(graphics, second, 160, 120, 0, 17);
		}
	}

	/**
	 * Dims from y 60, puts the title at y 76, and starts the options two line heights plus 12
	 * below y 60, one line height apart, with a full-width bar behind the selected one.
	 */
	private void drawChoice(Graphics graphics, String title, String[] options, int selected) {
		drawOverlay(graphics, 0, 60);
		GfxUtil.drawAnchoredText(graphics, title, 160, 76, 16777215, 17);
		int top = 60 + (GameCanvas.lineHeight << 1);
		top += 12;
		GfxUtil.fillColorRect(graphics, 15335312, 0, top + selected * GameCanvas.lineHeight, 320, GameCanvas.lineHeight);
		for (int i = 0; i < options.length; i++) {
			GfxUtil.drawAnchoredText(graphics, options[i], 160, top + i * GameCanvas.lineHeight, i == selected ? 16711680 : 16777215, 17);
		}
	}

	/**
	 * The first row is the current main quest; up to four sub-missions follow from scrollOffset,
	 * with taskCursor 0 highlighting the main row and taskCursor n the (n-1)th sub row.
	 */
	private void drawQuestList(Graphics graphics) {
		drawMenuTitle(graphics, mainCursor);
		drawSeparator(graphics, 10, 80, 56);
		GfxUtil.drawAnchoredText(graphics, "任务名称", 160, 56, 0, 17);
		GfxUtil.drawColoredText(graphics, MissionTable.currentName(), 88, 80, taskCursor == 0 ? 16711680 : 0);
		int top = 80 + GameCanvas.lineHeight;
		for (int i = 0; i < MissionTable.activeMissions.size(); i++) {
			GfxUtil.drawColoredText(graphics, MissionTable.subNameAt(i + scrollOffset), 88, top + GameCanvas.lineHeight * i,
					taskCursor - 1 == i ? 16711680 : 0);
			// Breaks after the fourth sub-mission row.
			if (i == 3) {
				break;
			}
		}
		drawScrollArrows(graphics, taskCursor + scrollOffset > 0, taskCursor + scrollOffset < MissionTable.activeMissions.size());
		drawSoftKeys(graphics);
	}

	/**
	 * Lines come from setQuestDescription; nothing is listed while taskDescLines is null.
	 */
	private void drawQuestDetail(Graphics graphics) {
		drawMenuTitle(graphics, mainCursor);
		drawSeparator(graphics, 10, 80, 56);
		GfxUtil.drawAnchoredText(graphics, "任务说明", 160, 56, 0, 17);
		if (taskDescLines != null) {
			for (int i = 0; i < taskDescLines.length; i++) {
				GfxUtil.drawColoredText(graphics, taskDescLines[i], 88, 80 + i * GameCanvas.lineHeight, 0);
			}
		}
		drawSoftKeys(graphics);
	}

	/**
	 * The entry order here must match the cases in updateSystemMenu: save, load, music, help,
	 * quit.
	 */
	private static void drawSystemMenu(Graphics graphics, int selected) {
		drawMenuTitle(graphics, mainCursor);
		String[] items = {"存储游戏", "读取游戏", "音乐开关", "游戏帮助", "退出游戏"};
		for (int i = 0; i < 5; i++) {
			drawButton(graphics, i == selected, (320 - GameCanvas.longButtonImage.getWidth()) / 2, 56 + i * 28);
			GfxUtil.drawAnchoredText(graphics, items[i], 160, 57 + i * 28, i == selected ? 16711680 : 0, 17);
		}
		drawSoftKeys(graphics);
	}

	/**
	 * Each slot is two lines tall with a 6-pixel gap, so with a 16-pixel line the rows start 38
	 * pixels apart; the slot count comes from saveSlotNames, while the cursor wraps over 0..2.
	 */
	private static void drawSaveSlots(Graphics graphics, int selected) {
		int rowHeight = 6 + (GameCanvas.lineHeight << 1);
		for (int i = 0; i < GameCanvas.saveSlotNames.length; i++) {
			GfxUtil.fillColorRect(graphics, selected == i ? 15335312 : 10140377, 88, 52 + rowHeight * i, 144, GameCanvas.lineHeight << 1);
			GfxUtil.drawAnchoredText(graphics, GameCanvas.saveSlotNames[i], 160, 52 + rowHeight * i, i == selected ? 16711680 : 0, 17);
			GfxUtil.drawAnchoredText(graphics, GameCanvas.saveSlotDates[i], 160, 52 + GameCanvas.lineHeight + rowHeight * i,
					i == selected ? 16711680 : 0, 17);
		}
		drawSoftKeys(graphics);
	}

	private static void drawSaveDone(Graphics graphics) {
		GfxUtil.drawPanel(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 96, 80, 8, 3);
		GfxUtil.drawAnchoredText(graphics, "存档成功", 160, 96, 0, 17);
	}

	/**
	 * A queued message takes all input first; otherwise the handler for the current state runs
	 * once per call.
	 */
	public final void update(GameCanvas game) {
		if (messagePending) {
			updateMessage();
			return;
		}
		switch (state) {
			case 0:
				// Keys are ignored while the ring sprite plays action 0 or 1.
				if (GameCanvas.iconSprite.action != 0 && GameCanvas.iconSprite.action != 1) {
					if (GameCanvas.isLeftPressed() || GameCanvas.isUpPressed()) {
						// Left and up step back around the six entries, wrapping 0 to 5; right and
						// down step forward. Each move starts action 8 and sets the latch for
						// paint().
						mainCursor = (byte) (mainCursor > 0 ? mainCursor - 1 : 5);
						moveLatch = true;
						GameCanvas.iconSprite.setAction((byte) 8);
						break;
					}
					if (GameCanvas.isRightPressed() || GameCanvas.isDownPressed()) {
						mainCursor = (byte) (mainCursor < 5 ? mainCursor + 1 : 0);
						moveLatch = true;
						GameCanvas.iconSprite.setAction((byte) 8);
						break;
					}
					if (!GameCanvas.isSelectPressed() && !GameCanvas.isFirePressed()) {
						// Back starts the closing action 1, which paint() finishes.
						if (GameCanvas.isBackPressed()) {
							GameCanvas.iconSprite.rewind();
							GameCanvas.iconSprite.setAction((byte) 1);
						}
					} else {
						// the first three entries need a party member to be chosen first
						if (mainCursor < 3) {
							state = 8;
						} else {
							// Entries 3, 4 and 5 open the bag (4), the quest list (5) and the
							// system menu (6) directly.
							state = (byte) (mainCursor + 1);
						}
						// Opening the quest list loads the description for the remembered quest
						// row.
						if (state == 5) {
							setQuestDescription(taskCursor == 0 ? MissionTable.currentDescription() : MissionTable.subDescriptionAt(taskCursor - 1));
							break;
						}
					}
				}
				return;
			case 1:
				if (GameCanvas.isLeftPressed()) {
					selectedCharacter = (byte) (selectedCharacter > 0 ? selectedCharacter - 1 : GameCanvas.partyCount - 1);
				} else if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed() || GameCanvas.isRightPressed()) {
					if (GameCanvas.partyCount > 1) {
						selectedCharacter = (byte) (selectedCharacter < GameCanvas.partyCount - 1 ? selectedCharacter + 1 : 0);
					} else {
						state = 8;
					}
				}
				if (GameCanvas.isBackPressed()) {
					state = 8;
				}
				return;
			case 2:
				if (GameCanvas.isUpPressed()) {
					// Up and down wrap over the four slots and restart the ticker for the new
					// slot's description.
					slotCursor = (byte) (slotCursor > 0 ? slotCursor - 1 : 3);
					textScroll = 0;
					break;
				}
				if (GameCanvas.isDownPressed()) {
					slotCursor = (byte) (slotCursor < 3 ? slotCursor + 1 : 0);
					textScroll = 0;
					break;
				}
				if (GameCanvas.isLeftPressed()) {
					selectedCharacter = (byte) (selectedCharacter > 0 ? selectedCharacter - 1 : GameCanvas.partyCount - 1);
					resetTicker();
					break;
				}
				if (GameCanvas.isRightPressed()) {
					selectedCharacter = (byte) (selectedCharacter < GameCanvas.partyCount - 1 ? selectedCharacter + 1 : 0);
					resetTicker();
					break;
				}
				if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
					if (GameCanvas.isBackPressed()) {
						resetTicker();
						state = 8;
					}
					return;
				}
				// only the first two slots can be upgraded
				if (slotCursor < 2) {
					if (GameCanvas.activeFighters[selectedCharacter].canUpgrade(slotCursor)) {
						Fighter member = GameCanvas.activeFighters[selectedCharacter];
						requiredCultivation = ItemData.getUpgradeCultivation(member.equipment[slotCursor]);
						// The gold needed equals the equipped item's buy price.
						requiredGold = ItemData.getBuyPrice(member.equipment[slotCursor]);
						requiredMaterial = member.upgradeMaterialCount(slotCursor);
						resetTicker();
						state = 11;
						break;
					}
					// canUpgrade was false, so the slot is shown as maxed.
					showMessage("等级已满");
					break;
				}
				// Slots 2 and 3 open the change/remove dialog instead.
				resetTicker();
				state = 10;
				break;
			case 3:
				updateSkillUse(false);
				return;
			case 4:
				updateBag(ItemData.countCategory(tabCursor));
				return;
			case 5:
				updateQuestList(MissionTable.activeMissions.size());
				return;
			case 6:
				updateSystemMenu();
				return;
			case 8:
				// Up/left and down/right wrap through party members.
				if (!GameCanvas.isUpPressed() && !GameCanvas.isLeftPressed()) {
					if (GameCanvas.isDownPressed() || GameCanvas.isRightPressed()) {
						selectedCharacter = (byte) (selectedCharacter < GameCanvas.partyCount - 1 ? selectedCharacter + 1 : 0);
					}
				} else {
					selectedCharacter = (byte) (selectedCharacter > 0 ? selectedCharacter - 1 : GameCanvas.partyCount - 1);
				}
				if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
					if (GameCanvas.isBackPressed()) {
						// Going back rebuilds the full-screen overlay that the ring menu draws
						// under itself.
						createOverlay(320, 240, -2013265920);
						state = 0;
					}
					return;
				}
				// Picker entries 0..2 open status (1), equipment (2) or skills (3);
				// characterTarget keeps the chosen member for the skill pages.
				state = (byte) (mainCursor + 1);
				characterTarget = selectedCharacter;
				break;
			case 10: {
				toggleChoice();
				if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
					if (GameCanvas.isBackPressed()) {
						resetTicker();
						state = 2;
					}
					return;
				}
				// choice 0 is change: the equip list opens only when something in the bag fits
				// this slot.
				if (choice == 0) {
					if (ItemData.countUsable(slotCursor, GameCanvas.activeFighters[selectedCharacter].kind) > 0) {
						resetTicker();
						state = 13;
						break;
					}
					showMessage("无装备");
					resetTicker();
					state = 2;
					break;
				}
				// choice 1 is remove: one copy goes back to the bag and the slot is marked empty
				// with -1.
				Fighter member = GameCanvas.activeFighters[selectedCharacter];
				ItemData.addItem(member.equipment[slotCursor], (short) 1);
				member.equipment[slotCursor] = -1;
				resetTicker();
				state = 2;
				break;
			}
			case 11:
				toggleChoice();
				if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
					if (choice == 0) {
						// Requirements are checked in order cultivation, gold, material; the first
						// one that fails shows its own message and menu mode and remembers state
						// 11 to return to after the follow-up.
						if (GameCanvas.activeFighters[selectedCharacter].getCultivation() >= requiredCultivation) {
							if (ItemData.getGold() >= requiredGold) {
								if (GameCanvas.activeFighters[selectedCharacter].ownedMaterial(slotCursor) >= requiredMaterial) {
									Fighter member = GameCanvas.activeFighters[selectedCharacter];
									// Each cost is checked again just before it is deducted, then
									// the equipment is upgraded and the bag compacted so used-up
									// stacks drop out.
									int cost = requiredCultivation;
									if (member.getCultivation() >= cost) {
										member.addCultivation(-cost);
									}
									ItemData.addGold(-requiredGold);
									Fighter upgraded = GameCanvas.activeFighters[selectedCharacter];
									byte slot = slotCursor;
									short material = (short) ItemData.getUpgradeMaterial(upgraded.equipment[slot]);
									short needed = (short) upgraded.upgradeMaterialCount(slot);
									if (ItemData.getCount(material) >= needed) {
										ItemData.addItem(material, (short) -needed);
									}
									GameCanvas.activeFighters[selectedCharacter].upgradeEquipment(slotCursor);
									ItemData.compact();
								} else {
									showMessage("材料不足");
									followUpPending = true;
									followUpState = 11;
									GameCanvas.appHost.alertBox.buildMessage("12", "00");
									AppHost.setMenuMode((byte) 4);
								}
							} else {
								showMessage("金钱不足");
								followUpPending = true;
								followUpState = 11;
								GameCanvas.appHost.alertBox.buildMessage("06", "00");
								AppHost.setMenuMode((byte) 3);
							}
						} else {
							showMessage("修为不足");
							followUpPending = true;
							followUpState = 11;
							GameCanvas.appHost.alertBox.buildMessage("32", "01");
							AppHost.setMenuMode((byte) 5);
						}
					}
					// Any confirm returns to the equipment page; a failed check's follow-up may
					// later restore state 11.
					state = 2;
				}
				if (GameCanvas.isBackPressed()) {
					state = 2;
					choice = 0;
				}
				return;
			case 13:
				updateEquipSelect(ItemData.countUsable(slotCursor, GameCanvas.activeFighters[selectedCharacter].kind));
				return;
			case 19:
				updateItemTarget();
				return;
			case 21:
				updateSave(game);
				return;
			case 22:
				updateSaveDone(game);
				return;
			case 23:
				updateLoad(game);
				return;
			case 25:
				updateMusicToggle();
				return;
			case 27:
				updateQuitConfirm(game);
				// break here ends the same way as return, since nothing follows the switch.
				break;
			case 31:
				updateSkillUpgradeList();
				return;
			case 32:
				updateSkillTarget();
				return;
			case 33:
				updateSkillUpgradeConfirm();
				return;
			case 35:
				updateQuestDetail();
				return;
			case 36:
				updateHelp();
				return;
			case 100:
				// handleMainMenu receives whether Config.serviceCode has any characters.
				if (Config.serviceCode.length() != 0) {
					game.handleMainMenu(true);
					return;
				}
				game.handleMainMenu(false);
				return;
			case 101:
				updateTitleLoad(game);
				return;
			case 102:
				updateTitleHelp();
				return;
			case 103:
				updateAbout();
				return;
			case 104:
				updateTitleMusicToggle();
				return;
			case 105:
				updateExitConfirm(game);
				return;
			case 106:
				updateMoreGames(game);
				return;
			case 110:
				updateAcceptQuest(game);
				return;
			case 111:
				updateCompleteQuest(game);
				return;
			default:
				break;
		}
	}

	/**
	 * Title-screen music choice: choice 0 turns sound on, and changeMusic with the current code
	 * applies it. Confirm and back both reset choice, drop the overlay and return to the title.
	 */
	private void updateTitleMusicToggle() {
		toggleChoice();
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				choice = 0;
				releaseOverlay();
				state = 100;
			}
			return;
		}
		GameCanvas.soundOn = choice == 0;
		GameCanvas.changeMusic(GameCanvas.currentMusicCode);
		choice = 0;
		releaseOverlay();
		state = 100;
	}

	/**
	 * Only the select key exits here; fire does nothing. Back returns to the title.
	 */
	private static void updateExitConfirm(GameCanvas game) {
		if (GameCanvas.isSelectPressed()) {
			game.gameMidlet.exitApp(false);
			return;
		}
		if (GameCanvas.isBackPressed()) {
			state = 100;
		}
	}

	/**
	 * count is the number of items fitting the slot. The cursor moves within the visible rows,
	 * min(count,4)-1, then scrolls: with 6 items the cursor goes 0..3 and the offset 0..2 until
	 * position 5 is reached.
	 */
	private void updateEquipSelect(int count) {
		if (GameCanvas.isUpPressed()) {
			if (listCursor > 0) {
				listCursor--;
			} else if (scrollOffset > 0) {
				scrollOffset--;
			}
			textScroll = 0;
			return;
		}
		if (GameCanvas.isDownPressed()) {
			if (listCursor < (4 > count ? count - 1 : 3)) {
				listCursor++;
			} else if (listCursor + scrollOffset < count - 1) {
				scrollOffset++;
			}
			textScroll = 0;
			return;
		}
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				listCursor = 0;
				scrollOffset = 0;
				textScroll = 0;
				state = 2;
			}
			return;
		}
		Fighter member = GameCanvas.activeFighters[selectedCharacter];
		byte slot = slotCursor;
		// Maps the absolute list position to the bag row of that usable item.
		int index = ItemData.findSlot(ItemData.slots, listCursor + scrollOffset, GameCanvas.activeFighters[selectedCharacter].kind, slotCursor);
		short equipped = -1;
		if (index != -1) {
			// swap: take the new item out of the bag and put the old one back
			equipped = ItemData.slots[index][0];
			ItemData.slots[index][1]--;
			ItemData.addItem(member.equipment[slot], (short) 1);
		}
		// If no bag row was found, the slot is left empty.
		member.equipment[slot] = equipped;
		ItemData.compact();
		// New gear can lower max HP or MP, so current HP (stats[1]) and MP (stats[5]) are clamped
		// to the new maximums.
		if (member.stats[1] > member.maxHp()) {
			member.stats[1] = member.maxHp();
		}
		if (member.stats[5] > member.maxMp()) {
			member.stats[5] = member.maxMp();
		}
		listCursor = 0;
		scrollOffset = 0;
		textScroll = 0;
		state = 2;
	}

	/**
	 * last is the highest absolute position. The cursor moves up to min(last,3), then the offset
	 * scrolls until cursor+offset equals last; with last 5 the offset stops at 2.
	 */
	public static void moveSkillCursor(int last) {
		if (GameCanvas.isUpPressed()) {
			if (skillCursor > 0) {
				skillCursor--;
			} else if (scrollOffset > 0) {
				scrollOffset--;
			}
			textScroll = 0;
			return;
		}
		if (GameCanvas.isDownPressed()) {
			if (skillCursor < (4 > last ? last : 3)) {
				skillCursor++;
			} else if (skillCursor + scrollOffset < last) {
				scrollOffset++;
			}
			textScroll = 0;
		}
	}

	/**
	 * Left/right switches to the upgrade tab (31). Confirm resolves the skill and opens targeting
	 * (32) only for a field-usable skill with a level above 0. Back returns to the member picker.
	 */
	private void updateSkillUse(boolean showAll) {
		moveSkillCursor(GameCanvas.activeFighters[selectedCharacter].getSkillCount(false) - 1);
		if (!GameCanvas.isLeftPressed() && !GameCanvas.isRightPressed()) {
			if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
				if (GameCanvas.isBackPressed()) {
					state = 8;
					skillCursor = 0;
					scrollOffset = 0;
				}
				return;
			}
			selectedSkill = GameCanvas.activeFighters[selectedCharacter].getSkillIndex(skillCursor + scrollOffset, false);
			useOnSingle = GameCanvas.activeFighters[selectedCharacter].isSingleTarget(selectedSkill);
			// A whole-party skill starts with target -1, which drawTargetSelect and
			// updateSkillTarget treat as everyone.
			targetIndex = (byte) (useOnSingle ? 0 : -1);
			Fighter member = GameCanvas.activeFighters[selectedCharacter];
			if (SkillData.isFieldUsable(member.skills[selectedSkill][0]) && member.skills[selectedSkill][1] > 0) {
				state = 32;
				return;
			}
			showMessage("此技能无法使用");
			return;
		}
		skillCursor = 0;
		scrollOffset = 0;
		textScroll = 0;
		state = 31;
	}

	/**
	 * Only single-target selection moves; the index wraps within the party.
	 */
	private void moveTarget() {
		if (useOnSingle) {
			if (GameCanvas.isUpPressed()) {
				targetIndex = (byte) (targetIndex > 0 ? targetIndex - 1 : GameCanvas.partyCount - 1);
			} else if (GameCanvas.isDownPressed()) {
				targetIndex = (byte) (targetIndex < GameCanvas.partyCount - 1 ? targetIndex + 1 : 0);
			}
		}
	}

	/**
	 * With enough MP, heals the target, or every member, by a percentage of max HP: 250 max HP at
	 * 30% restores 75. Confirm always returns to the skill page with the target reset.
	 */
	private void updateSkillTarget() {
		moveTarget();
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				targetIndex = 0;
				state = 3;
			}
			return;
		}
		if (GameCanvas.activeFighters[selectedCharacter].hasEnoughMp(SkillData.getMpCost(GameCanvas.activeFighters[selectedCharacter].skills[selectedSkill]))) {
			int skill = selectedSkill;
			if (useOnSingle) {
				GameCanvas.activeFighters[targetIndex].restoreHp(GameCanvas.activeFighters[targetIndex].maxHp()
						* SkillData.getHealPercent(GameCanvas.activeFighters[selectedCharacter].skills[skill]) / 100);
			} else {
				for (int i = 0; i < GameCanvas.partyCount; i++) {
					GameCanvas.activeFighters[i].restoreHp(GameCanvas.activeFighters[i].maxHp()
							* SkillData.getHealPercent(GameCanvas.activeFighters[selectedCharacter].skills[skill]) / 100);
				}
			}
		} else {
			showMessage("气不足");
		}
		targetIndex = 0;
		state = 3;
	}

	/**
	 * Left/right goes back to the use tab; confirm opens the yes/no upgrade dialog for skills at
	 * positions 0..5 whose level is below 5.
	 */
	private void updateSkillUpgradeList() {
		moveSkillCursor(GameCanvas.activeFighters[selectedCharacter].getSkillCount(true) - 1);
		if (GameCanvas.isLeftPressed() || GameCanvas.isRightPressed()) {
			skillCursor = 0;
			scrollOffset = 0;
			textScroll = 0;
			state = 3;
		}
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				skillCursor = 0;
				scrollOffset = 0;
				textScroll = 0;
				state = 8;
			}
			return;
		}
		textScroll = 0;
		if (skillCursor + scrollOffset < 6 && GameCanvas.activeFighters[selectedCharacter].skills[skillCursor + scrollOffset][1] < 5) {
			// The half-height overlay (120 rows) matches the dialog area drawn by drawChoice.
			createOverlay(320, 120, -2013265920);
			state = 33;
			return;
		}
		showMessage("此技能不能升级");
	}

	/**
	 * Yes pays the upgrade cost from cultivation (stats[21]) and raises the level, capped at 5.
	 * Without enough cultivation it shows a follow-up message that returns to state 31. Every
	 * confirm ends on the upgrade list.
	 */
	private void updateSkillUpgradeConfirm() {
		toggleChoice();
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				state = 31;
			}
			return;
		}
		if (choice == 0) {
			Fighter member = GameCanvas.activeFighters[selectedCharacter];
			int index = skillCursor + scrollOffset;
			boolean paid;
			if (member.stats[21] >= SkillData.getUpgradeCost(member.skills[index])) {
				member.addCultivation(-SkillData.getUpgradeCost(member.skills[index]));
				paid = true;
			} else {
				paid = false;
			}
			if (paid) {
				Fighter upgraded = GameCanvas.activeFighters[selectedCharacter];
				int skill = skillCursor + scrollOffset;
				if (upgraded.skills[skill][1] < 5) {
					upgraded.skills[skill][1]++;
				}
			} else {
				state = 31;
				showMessage("修为不足");
				followUpPending = true;
				followUpState = 31;
				GameCanvas.appHost.alertBox.buildMessage("32", "01");
				AppHost.setMenuMode((byte) 5);
			}
			state = 31;
			return;
		}
		state = 31;
	}

	/**
	 * Same cursor-then-scroll movement as moveSkillCursor, but count is the item total, so the
	 * last position is count-1.
	 */
	public static void moveItemCursor(int count) {
		if (GameCanvas.isUpPressed()) {
			if (itemCursor > 0) {
				itemCursor--;
			} else if (scrollOffset > 0) {
				scrollOffset--;
			}
			textScroll = 0;
			return;
		}
		if (GameCanvas.isDownPressed()) {
			if (itemCursor < (4 > count ? count - 1 : 3)) {
				itemCursor++;
			} else if (itemCursor + scrollOffset < count - 1) {
				scrollOffset++;
			}
			textScroll = 0;
		}
	}

	private void updateBag(int count) {
		moveItemCursor(count);
		// Switching tabs wraps over 0..2 and resets the list, because the filter changes.
		if (GameCanvas.isLeftPressed()) {
			tabCursor = tabCursor > 0 ? tabCursor - 1 : 2;
			scrollOffset = 0;
			itemCursor = 0;
			textScroll = 0;
		} else if (GameCanvas.isRightPressed()) {
			tabCursor = tabCursor < 2 ? tabCursor + 1 : 0;
			scrollOffset = 0;
			itemCursor = 0;
			textScroll = 0;
		} else if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
			// Confirm on an empty tab returns to the ring menu.
			if (count > 0) {
				// only the item tab can be used from this menu
				if (tabCursor == 1) {
					useOnSingle = true;
					textScroll = 0;
					state = 19;
				}
			} else {
				scrollOffset = 0;
				itemCursor = 0;
				state = 0;
			}
		}
		// Back also rebuilds the full-screen overlay for the ring menu.
		if (GameCanvas.isBackPressed()) {
			createOverlay(320, 240, -2013265920);
			scrollOffset = 0;
			itemCursor = 0;
			state = 0;
			textScroll = 0;
		}
	}

	private void updateItemTarget() {
		moveTarget();
		if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
			// The item is looked up among category-1 items at the cursor's absolute position,
			// matching the only tab that can reach this screen.
			useItem(GameCanvas.activeFighters[targetIndex], ItemData.findItemIndex(ItemData.slots, itemCursor + scrollOffset, 1, true, 0));
			scrollOffset = 0;
			itemCursor = 0;
			state = 4;
		}
		if (GameCanvas.isBackPressed()) {
			scrollOffset = 0;
			itemCursor = 0;
			state = 4;
		}
	}

	/**
	 * Row 0 is the main quest and rows 1.. are sub-missions. Down wraps taskCursor to 0 once it
	 * reaches MissionTable.slotCount()-1; only at row 4 does it scroll instead. Confirm opens the
	 * detail page for the row under the cursor.
	 */
	private void updateQuestList(int count) {
		if (GameCanvas.isUpPressed()) {
			if (taskCursor > 0) {
				taskCursor--;
				return;
			}
			if (scrollOffset > 0) {
				scrollOffset--;
				return;
			}
		} else if (GameCanvas.isDownPressed()) {
			if (taskCursor <= (4 > count ? count : 4)) {
				if (taskCursor < 4) {
					taskCursor = taskCursor < MissionTable.slotCount() - 1 ? taskCursor + 1 : 0;
					return;
				}
				if (taskCursor + scrollOffset < count) {
					scrollOffset++;
					return;
				}
			}
		} else {
			if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
				createOverlay(320, 240, -2013265920);
				// Sub-mission rows include scrollOffset when picking the description.
				setQuestDescription(taskCursor == 0 ? MissionTable.currentDescription() : MissionTable.subDescriptionAt(taskCursor - 1 + scrollOffset));
				state = 35;
				return;
			}
			if (GameCanvas.isBackPressed()) {
				taskCursor = 0;
				scrollOffset = 0;
				state = 0;
			}
		}
	}

	/**
	 * Any confirm or back key leaves the detail page for the quest list.
	 */
	private static void updateQuestDetail() {
		if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed() || GameCanvas.isBackPressed()) {
			state = 5;
		}
	}

	/**
	 * Five entries wrapping 0..4; the music entry builds the half-height overlay used by its
	 * yes/no dialog.
	 */
	private void updateSystemMenu() {
		if (GameCanvas.isUpPressed()) {
			menuCursor = menuCursor > 0 ? menuCursor - 1 : 4;
			return;
		}
		if (GameCanvas.isDownPressed()) {
			menuCursor = menuCursor < 4 ? menuCursor + 1 : 0;
			return;
		}
		if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed()) {
			switch (menuCursor) {
				case 0:
					state = 21;
					return;
				case 1:
					state = 23;
					return;
				case 2:
					createOverlay(320, 120, -2013265920);
					state = 25;
					return;
				case 3:
					state = 36;
					return;
				case 4:
					state = 27;
					break;
				default:
					break;
			}
			return;
		}
		if (GameCanvas.isBackPressed()) {
			createOverlay(320, 240, -2013265920);
			state = 0;
		}
	}

	/**
	 * In-game music choice; choice 0 means on. It returns to the system menu on confirm or back.
	 */
	private void updateMusicToggle() {
		toggleChoice();
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				state = 6;
			}
			return;
		}
		GameCanvas.soundOn = choice == 0;
		GameCanvas.changeMusic(GameCanvas.currentMusicCode);
		state = 6;
	}

	/**
	 * Up stops at 0; down can go as far as helpPages.length.
	 */
	private void scrollHelp() {
		if (GameCanvas.isUpPressed()) {
			if (helpScroll > 0) {
				helpScroll--;
				return;
			}
		} else if (GameCanvas.isDownPressed() && helpScroll < helpPages.length) {
			helpScroll++;
		}
	}

	private void updateHelp() {
		scrollHelp();
		if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed() || GameCanvas.isBackPressed()) {
			helpScroll = 0;
			state = 6;
		}
	}

	/**
	 * With two options, up and down both flip the choice.
	 */
	public final void toggleChoice() {
		if (GameCanvas.isUpPressed() || GameCanvas.isDownPressed()) {
			choice = (byte) (choice == 0 ? 1 : 0);
		}
	}

	/**
	 * Saves the selected slot and shows the done screen (22).
	 */
	private void updateSave(GameCanvas game) {
		if (GameCanvas.isUpPressed()) {
			saveSlot = saveSlot > 0 ? saveSlot - 1 : 2;
			return;
		}
		if (GameCanvas.isDownPressed()) {
			saveSlot = saveSlot < 2 ? saveSlot + 1 : 0;
			return;
		}
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				state = 6;
			}
			return;
		}
		game.saveToSlot(saveSlot);
		state = 22;
	}

	/**
	 * Leaves the menu entirely: ring cursor back to 0, gameState 18, ring sprite reset to action
	 * 0.
	 */
	private static void updateSaveDone(GameCanvas game) {
		if (GameCanvas.isFirePressed() || GameCanvas.isSelectPressed() || GameCanvas.isBackPressed()) {
			state = 0;
			mainCursor = 0;
			GameCanvas.gameState = 18;
			GameCanvas.iconSprite.rewind();
			GameCanvas.iconSprite.setAction((byte) 0);
		}
	}

	/**
	 * Loads only a slot that hasSlot reports as present; otherwise queues a message.
	 */
	private void updateLoad(GameCanvas game) {
		if (GameCanvas.isUpPressed()) {
			saveSlot = saveSlot > 0 ? saveSlot - 1 : 2;
			return;
		}
		if (GameCanvas.isDownPressed()) {
			saveSlot = saveSlot < 2 ? saveSlot + 1 : 0;
			return;
		}
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				state = 6;
			}
			return;
		}
		if (GameCanvas.hasSlot(saveSlot)) {
			game.startLevel(true, saveSlot);
			GameCanvas.iconSprite.rewind();
			GameCanvas.iconSprite.setAction((byte) 0);
			return;
		}
		showMessage("无存档");
	}

	/**
	 * Same as updateLoad but returns to the title and leaves the ring sprite alone.
	 */
	private void updateTitleLoad(GameCanvas game) {
		if (GameCanvas.isUpPressed()) {
			saveSlot = saveSlot > 0 ? saveSlot - 1 : 2;
			return;
		}
		if (GameCanvas.isDownPressed()) {
			saveSlot = saveSlot < 2 ? saveSlot + 1 : 0;
			return;
		}
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				state = 100;
			}
			return;
		}
		if (GameCanvas.hasSlot(saveSlot)) {
			game.startLevel(true, saveSlot);
			return;
		}
		showMessage("无存档");
	}

	private void updateTitleHelp() {
		scrollHelp();
		if (GameCanvas.isSelectPressed() || GameCanvas.isFirePressed() || GameCanvas.isBackPressed()) {
			helpScroll = 0;
			state = 100;
		}
	}

	private static void updateAbout() {
		if (GameCanvas.isSelectPressed() || GameCanvas.isFirePressed() || GameCanvas.isBackPressed()) {
			state = 100;
		}
	}

	/**
	 * Quantity dialogs draw over their list and take the absolute index cursor+scrollOffset.
	 */
	public final void paintShop(Graphics graphics) {
		int cursor = itemCursor;
		switch (shopState) {
			case 0:
				drawChoice(graphics, "杂货店", new String[]{"买", "卖", "取消"}, buySellCursor);
				break;
			case 1:
				drawShopBuy(graphics);
				break;
			case 2:
				drawShopSell(graphics);
				break;
			case 3:
				drawShopBuy(graphics);
				drawQuantityDialog(graphics, GameCanvas.shopItems, cursor + scrollOffset, 96, 56);
				break;
			case 4:
				drawShopSell(graphics);
				drawQuantityDialog(graphics, ItemData.slots, cursor + scrollOffset, 96, 56);
				break;
			default:
				break;
		}
		drawPendingMessage(graphics);
	}

	/**
	 * Buy list over every shop row (filter -1) in price mode 2.
	 */
	private void drawShopBuy(Graphics graphics) {
		GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
		GfxUtil.drawColoredText(graphics, "商店", 112, 48, 0);
		drawItemList(graphics, ItemData.names, GameCanvas.shopItems, 0, -1, true, 2, 20, 112, 72, itemCursor);
		drawGold(graphics, 132, 204);
		drawSoftKeys(graphics);
	}

	/**
	 * Sell list over every bag item in half-price mode 3.
	 */
	private void drawShopSell(Graphics graphics) {
		GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
		GfxUtil.drawColoredText(graphics, "商店", 112, 48, 0);
		drawItemList(graphics, ItemData.names, ItemData.slots, 0, -1, true, 3, 20, 112, 72, itemCursor);
		drawGold(graphics, 132, 204);
		drawSoftKeys(graphics);
	}

	/**
	 * Like update(), a queued message takes all input first.
	 */
	public final void updateShop() {
		if (messagePending) {
			updateMessage();
			return;
		}
		switch (shopState) {
			case 0:
				if (GameCanvas.isUpPressed()) {
					buySellCursor = buySellCursor > 0 ? buySellCursor - 1 : 2;
					break;
				}
				if (GameCanvas.isDownPressed()) {
					buySellCursor = buySellCursor < 2 ? buySellCursor + 1 : 0;
					break;
				}
				if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
					if (GameCanvas.isBackPressed()) {
						GameCanvas.gameState = 18;
					}
					return;
				}
				// Rows 0 and 1 open the buy (1) and sell (2) lists; row 2 and back leave the shop
				// with gameState 18.
				if (buySellCursor < 2) {
					shopState = buySellCursor + 1;
					break;
				}
				GameCanvas.gameState = 18;
				break;
			case 1: {
				int count = GameCanvas.shopItems.length;
				if (GameCanvas.isUpPressed()) {
					if (itemCursor > 0) {
						itemCursor--;
					} else if (scrollOffset > 0) {
						scrollOffset--;
					}
					textScroll = 0;
					break;
				}
				if (GameCanvas.isDownPressed()) {
					// Same cursor-then-scroll movement as moveItemCursor, over the shop rows.
					if (itemCursor < (4 > count ? count - 1 : 3)) {
						itemCursor++;
					} else if (itemCursor + scrollOffset < count - 1) {
						scrollOffset++;
					}
					textScroll = 0;
					break;
				}
				if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
					if (GameCanvas.isBackPressed()) {
						shopState = 0;
						scrollOffset = 0;
						itemCursor = 0;
						textScroll = 0;
					}
					return;
				}
				// prepareBuy adds scrollOffset itself, so only the cursor row is passed.
				prepareBuy(GameCanvas.shopItems, itemCursor);
				textScroll = 0;
				shopState = 3;
				break;
			}
			case 2: {
				int count = ItemData.countCategory(-1);
				if (GameCanvas.isUpPressed()) {
					if (itemCursor > 0) {
						itemCursor--;
					} else if (scrollOffset > 0) {
						scrollOffset--;
					}
					textScroll = 0;
					break;
				}
				if (GameCanvas.isDownPressed()) {
					if (itemCursor < (4 > count ? count - 1 : 3)) {
						itemCursor++;
					} else if (itemCursor + scrollOffset < count - 1) {
						scrollOffset++;
					}
					textScroll = 0;
					break;
				}
				if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
					if (GameCanvas.isBackPressed()) {
						shopState = 0;
						scrollOffset = 0;
						itemCursor = 0;
						textScroll = 0;
					}
				} else {
					// Selling from an empty bag returns to the entry dialog.
					if (count <= 0) {
						shopState = 0;
						scrollOffset = 0;
						itemCursor = 0;
						textScroll = 0;
						break;
					}
					short item = ItemData.findItemIndex(ItemData.slots, itemCursor + scrollOffset, -1, true, 0);
					// Items whose kind is 20 or above can't be sold.
					if (ItemData.getKind(item) >= 20) {
						showMessage("不能出售");
						break;
					}
					unitPrice = ItemData.getBuyPrice(item) / 2;
					// Selling starts at 1 and can go up to the whole stack.
					quantity = 1;
					maxQuantity = ItemData.getCount(item);
					textScroll = 0;
					shopState = 4;
				}
				return;
			}
			case 3:
				adjustQuantity();
				if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
					if (GameCanvas.isBackPressed()) {
						shopState = 1;
					}
					return;
				}
				// buy() likewise adds scrollOffset to the row.
				buy(GameCanvas.shopItems, itemCursor);
				shopState = 1;
				break;
			case 4:
				adjustQuantity();
				if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
					if (GameCanvas.isBackPressed()) {
						shopState = 2;
					}
					break;
				}
				// The bag row is looked up before the count shrinks, then gold is paid at
				// unitPrice per unit.
				ItemData.addItem(ItemData.findItemIndex(ItemData.slots, itemCursor + scrollOffset, -1, true, 0), (short) -quantity);
				ItemData.addGold(unitPrice * quantity);
				shopState = 2;
				// If the stack sold out and the cursor now points past the end, step back one
				// position, preferring the offset: 5 items, offset 1, cursor 3 (position 4)
				// selling the last item leaves 4 items, so the offset drops to 0.
				if (itemCursor + scrollOffset >= ItemData.countCategory(-1)) {
					if (scrollOffset > 0) {
						scrollOffset--;
					} else if (itemCursor > 0) {
						itemCursor--;
					}
				}
				return;
			default:
				break;
		}
	}

	/**
	 * Example: 250 gold, price 30, 95 already owned gives 4 from the cap and 8 affordable, so the
	 * maximum is 4. quantity starts at 1, or at 0 when nothing can be bought.
	 */
	public final void prepareBuy(short[][] items, int index) {
		unitPrice = ItemData.getBuyPrice(ItemData.findItemIndex(items, index + scrollOffset, -1, true, 0));
		// at most 99 of one item, and no more than the gold allows
		maxQuantity = 99 - ItemData.getCount(ItemData.findItemIndex(items, index + scrollOffset, -1, true, 0));
		int affordable = ItemData.getGold() / unitPrice;
		if (maxQuantity >= affordable) {
			maxQuantity = affordable;
		}
		quantity = maxQuantity > 0 ? 1 : 0;
	}

	/**
	 * Only checks that the total price is positive; whether gold covers it is decided by addGold's
	 * result in buy().
	 */
	public final boolean canAfford() {
		if (unitPrice * quantity > 0) {
			return true;
		}
		return false;
	}

	/**
	 * With a positive total and a successful gold deduction, adds quantity of the shop item at the
	 * absolute row; a zero total shows the follow-up message, which returns to the menu state id.
	 */
	public final void buy(short[][] items, int index) {
		if (canAfford()) {
			if (ItemData.addGold(-unitPrice * quantity)) {
				ItemData.addItem(items[index + scrollOffset][0], (short) quantity);
				return;
			}
		} else {
			showMessage("金钱不足");
			followUpPending = true;
			followUpState = state;
			GameCanvas.appHost.alertBox.buildMessage("06", "00");
			AppHost.setMenuMode((byte) 3);
		}
	}

	/**
	 * Shows the item name, unit price, quantity/maximum and total price inside an 8x8 panel.
	 */
	public final void drawQuantityDialog(Graphics graphics, short[][] items, int index, int x, int y) {
		GfxUtil.drawPanel(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 96, 56, 8, 8);
		GfxUtil.drawAnchoredText(graphics, ItemData.getName((int) ItemData.findItemIndex(items, index, -1, true, 0)), 160, 72, 0, 17);
		GfxUtil.drawColoredText(graphics, "单价:", 118, 72 + GameCanvas.lineHeight, 0);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + unitPrice, 122 + (GameCanvas.lineHeight << 1), 76 + GameCanvas.lineHeight, 8, 0);
		int rowY = 72 + (GameCanvas.lineHeight << 1);
		GfxUtil.drawColoredText(graphics, "数量:", 118, rowY, 0);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + quantity + "/" + maxQuantity, 118 + 4 + (GameCanvas.lineHeight << 1), rowY + 4, 8, 0);
		GfxUtil.drawColoredText(graphics, "总价:", 118, 72 + GameCanvas.lineHeight * 3, 0);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, "" + unitPrice * quantity, 122 + (GameCanvas.lineHeight << 1),
				76 + GameCanvas.lineHeight * 3, 8, 0);
		drawSoftKeys(graphics);
	}

	/**
	 * Up raises quantity up to maxQuantity; down lowers it down to 0.
	 */
	public final void adjustQuantity() {
		if (GameCanvas.isUpPressed()) {
			if (quantity < maxQuantity) {
				quantity++;
				return;
			}
		} else if (GameCanvas.isDownPressed() && quantity > 0) {
			quantity--;
		}
	}

	/**
	 * Restores the item's HP and MP amounts, applies its kind effect (11 sets alive, 12, 13 and 14
	 * clear one condition each, 15 clears all four) and consumes one from the bag.
	 */
	public static void useItem(Fighter member, short item) {
		member.restoreHp(ItemData.getHitPoints(item));
		member.restoreMp(ItemData.getMagicPower(item));
		switch (ItemData.getKind(item)) {
			case 11:
				member.alive = true;
				break;
			case 12:
				member.setPoison(0);
				break;
			case 13:
				member.setSeal(0);
				break;
			case 14:
				member.setSleep(0);
				break;
			case 15:
				member.setPoison(0);
				member.setSeal(0);
				member.setSleep(0);
				member.setChaos(0);
				break;
			default:
				break;
		}
		ItemData.addItem(item, (short) -1);
	}

	/**
	 * Back answers the script with option 1; confirm adds the quest only when choice is 0 and
	 * passes choice on. Both set gameState 10, resume the script and drop the overlay.
	 */
	private void updateAcceptQuest(GameCanvas game) {
		toggleChoice();
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				GameCanvas.gameState = 10;
				game.scriptRunner.selectChoice(1);
				game.scriptRunner.resume();
				releaseOverlay();
			}
			return;
		}
		GameCanvas.gameState = 10;
		if (choice == 0) {
			MissionTable.addMission(game.scriptRunner.questId);
		}
		game.scriptRunner.selectChoice(choice);
		game.scriptRunner.resume();
		releaseOverlay();
	}

	/**
	 * On yes, a completed mission starts the reward messages, which resume the script later. A
	 * failed completion forces choice to 1 so the script is resumed right away with that answer.
	 */
	private void updateCompleteQuest(GameCanvas game) {
		toggleChoice();
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				GameCanvas.gameState = 10;
				game.scriptRunner.selectChoice(1);
				game.scriptRunner.resume();
				releaseOverlay();
			}
			return;
		}
		GameCanvas.gameState = 10;
		if (choice == 0) {
			if (MissionTable.completeMission(game.scriptRunner.questId)) {
				short questId = game.scriptRunner.questId;
				rewardNames = MissionTable.requirementNames(questId);
				rewardGold = MissionTable.subAmountAt(questId);
				showNextReward(game);
			} else {
				choice = 1;
			}
		}
		if (choice == 1) {
			game.scriptRunner.selectChoice(choice);
			game.scriptRunner.resume();
		}
		releaseOverlay();
	}

	/**
	 * Each call shows the next reward name, then the gold message; the sequence ends, resets and
	 * resumes the script when rewardIndex reaches the name count plus two.
	 */
	public final void showNextReward(GameCanvas game) {
		if (rewardNames != null) {
			if (rewardIndex < rewardNames.length) {
				game.scriptRunner.showMessage("获得: " + rewardNames[rewardIndex], 0, true, false, (byte) 1);
				rewardIndex++;
			} else {
				showGoldReward(game);
			}
		} else {
			showGoldReward(game);
		}
		if (rewardIndex == (rewardNames != null ? rewardNames.length : 0) + 2) {
			rewardIndex = 0;
			rewardNames = null;
			game.scriptRunner.selectChoice(choice);
			game.scriptRunner.resume();
		}
	}

	/**
	 * Without gold, ends the sequence at once, resets the reward state and resumes the script with
	 * the current choice.
	 */
	private void showGoldReward(GameCanvas game) {
		if (rewardGold > 0) {
			game.scriptRunner.showMessage("获得金钱: " + rewardGold, 0, true, false, (byte) 1);
			rewardIndex++;
			return;
		}
		rewardIndex = 0;
		rewardNames = null;
		game.scriptRunner.selectChoice(choice);
		game.scriptRunner.resume();
	}

	/**
	 * 144 pixels matches the width of the quest list area.
	 */
	public static void setQuestDescription(String text) {
		taskDescLines = GameCanvas.wrapText(text, 144);
	}

	/**
	 * okCancelImage stacks two frames: 0 for the left soft key, 1 for the right.
	 */
	private static void drawSoftKey(Graphics graphics, int frame, int x, int y) {
		Image image = GameCanvas.okCancelImage;
		GfxUtil.drawRotatedRegion(graphics, image, 0, image.getHeight() * frame / 2, image.getWidth(), image.getHeight() / 2, 0, x, y);
	}

	/**
	 * Both soft keys sit on tab backgrounds in the bottom corners; the right one is placed so the
	 * image ends near x 312.
	 */
	public static void drawSoftKeys(Graphics graphics) {
		int y = 224 - GameCanvas.okCancelImage.getHeight() / 2 + 8;
		drawTab(graphics, false, 0, y);
		drawSoftKey(graphics, 0, 0, y);
		drawTab(graphics, false, 296 - GameCanvas.okCancelImage.getWidth() + 16, y);
		drawSoftKey(graphics, 1, 296 - GameCanvas.okCancelImage.getWidth() + 16, y);
	}

	/**
	 * Right soft key only, at the same spot as in drawSoftKeys.
	 */
	public static void drawBackKey(Graphics graphics) {
		int y = 224 - GameCanvas.okCancelImage.getHeight() / 2 + 8;
		drawTab(graphics, false, 296 - GameCanvas.okCancelImage.getWidth() + 16, y);
		drawSoftKey(graphics, 1, 296 - GameCanvas.okCancelImage.getWidth() + 16, y);
	}

	/**
	 * The logo is centred horizontally by x 160 and the caller's anchor.
	 */
	public static void drawLogo(Graphics graphics, int anchor, int x, int y) {
		GfxUtil.drawImageWithRotation(graphics, GameCanvas.logoImage, 160, y, anchor);
	}

	/**
	 * Text is clipped to a 144-pixel box at (88,176) and starts at x 208+textScroll, moving 2
	 * pixels left per paint. For a 100-pixel text it restarts at -276, when its right edge is at x
	 * 32, left of the box. The clip is then reset to the full 320x240 screen.
	 */
	private static void drawTicker(Graphics graphics, String text) {
		int height = GameCanvas.lineHeight;
		if (text != null) {
			GfxUtil.fillColorRect(graphics, 10140377, 88, 176, 144, height);
			graphics.setClip(88, 176, 144, height);
			GfxUtil.drawColoredText(graphics, text, 208 + textScroll, 178, 0);
			// scroll left until the text has left the box, then start over
			if (textScroll > -GameCanvas.gameFont.stringWidth(text) - 176) {
				textScroll -= 2;
			} else {
				textScroll = 0;
			}
			graphics.setClip(0, 0, 320, 240);
		}
	}

	public static void resetTicker() {
		textScroll = 0;
	}

	/**
	 * Layouts: 0 name/count, 1 name/level/MP cost, 2 name/level/cultivation, 3 name/price; each
	 * sits on a separator at the given y.
	 */
	private static void drawListHeader(Graphics graphics, int layout, int y) {
		String[] labels = {"名称", "数量", "等级", "耗气", "修为", "价格"};
		drawSeparator(graphics, 11, 72, y);
		switch (layout) {
			case 0:
				GfxUtil.drawColoredText(graphics, labels[0], 92, y, 0);
				GfxUtil.drawColoredText(graphics, labels[1], 172, y, 0);
				return;
			case 1:
				GfxUtil.drawColoredText(graphics, labels[0], 92, y, 0);
				GfxUtil.drawColoredText(graphics, labels[2], 152, y, 0);
				GfxUtil.drawColoredText(graphics, labels[3], 196, y, 0);
				return;
			case 2:
				GfxUtil.drawColoredText(graphics, labels[0], 92, y, 0);
				GfxUtil.drawColoredText(graphics, labels[2], 152, y, 0);
				GfxUtil.drawColoredText(graphics, labels[4], 196, y, 0);
				return;
			case 3:
				GfxUtil.drawColoredText(graphics, labels[0], 92, y, 0);
				GfxUtil.drawColoredText(graphics, labels[5], 184, y, 0);
				break;
			default:
				break;
		}
	}

	/**
	 * Two rows of 16-pixel tiles, 2 pixels apart: the end tiles use the image's first 16-pixel
	 * column and the middle tiles its second. With 11 tiles at x 72 the ends land at 72 and 232.
	 */
	private static void drawSeparator(Graphics graphics, int tiles, int x, int y) {
		Image image = GameCanvas.shortBorderImage;
		GfxUtil.drawRotatedRegion(graphics, image, 0, 0, 16, image.getHeight() / 2, 0, x, y);
		GfxUtil.drawRotatedRegion(graphics, image, 0, 0, 16, image.getHeight() / 2, 0, x + (tiles - 1 << 4), y);
		for (int i = 0; i < tiles - 2; i++) {
			GfxUtil.drawRotatedRegion(graphics, image, 16, 0, 16, image.getHeight() / 2, 0, x + (i + 1 << 4), y);
		}
		y += 2;
		GfxUtil.drawRotatedRegion(graphics, image, 0, 0, 16, image.getHeight() / 2, 0, x, y);
		GfxUtil.drawRotatedRegion(graphics, image, 0, 0, 16, image.getHeight() / 2, 0, x + (tiles - 1 << 4), y);
		for (int i = 0; i < tiles - 2; i++) {
			GfxUtil.drawRotatedRegion(graphics, image, 16, 0, 16, image.getHeight() / 2, 0, x + (i + 1 << 4), y);
		}
	}

	/**
	 * The frame is drawn before the shared choice dialog, using restChoice as the selected row.
	 */
	public final void drawRestDialog(Graphics graphics) {
		int selected = restChoice;
		GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 136, 88, 3, 5);
		drawChoice(graphics, "是否休息", new String[]{"休息", "取消"}, selected);
	}

	/**
	 * Rest tries to pay GameCanvas.restCost and, if addGold succeeds, resumes without choosing an
	 * answer; if the gold is short it answers 0, and cancel or back answers 1. Every exit path
	 * drops the overlay.
	 */
	public final void updateRestDialog(GameCanvas game) {
		if (GameCanvas.isUpPressed()) {
			restChoice = restChoice > 0 ? restChoice - 1 : 1;
			return;
		}
		if (GameCanvas.isDownPressed()) {
			restChoice = restChoice <= 0 ? restChoice + 1 : 0;
			return;
		}
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				game.scriptRunner.selectChoice(1);
				game.scriptRunner.resume();
				releaseOverlay();
			}
			return;
		}
		if (restChoice == 0) {
			if (ItemData.addGold(-GameCanvas.restCost)) {
				game.scriptRunner.resume();
			} else {
				game.scriptRunner.selectChoice(0);
				game.scriptRunner.resume();
			}
		} else {
			game.scriptRunner.selectChoice(1);
			game.scriptRunner.resume();
		}
		releaseOverlay();
	}

	/**
	 * Only queues the text; paint draws it and updateMessage dismisses it.
	 */
	private static void showMessage(String text) {
		messageText = text;
		messagePending = true;
	}

	/**
	 * With a follow-up pending, smsPurchasePrompt is shown as a second line.
	 */
	private static void drawPendingMessage(Graphics graphics) {
		if (messagePending) {
			if (followUpPending) {
				drawMessage(graphics, messageText, smsPurchasePrompt);
				return;
			}
			drawMessage(graphics, messageText);
		}
	}

	/**
	 * Back dismisses and drops the follow-up. Confirm dismisses too, but a pending follow-up also
	 * opens the default menu and moves to followUpState.
	 */
	private static void updateMessage() {
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				messageText = null;
				messagePending = false;
				followUpPending = false;
			}
		} else {
			messageText = null;
			messagePending = false;
			if (followUpPending) {
				followUpPending = false;
				GameCanvas.openDefaultMenu();
				state = followUpState;
				return;
			}
		}
	}

	/**
	 * Restarts the sprite at the left edge with action 7, frame 0.
	 */
	public static void resetLoadingAnimation(GameCanvas game) {
		loadingScroll = 0;
		game.loadingSprite.action = 7;
		game.loadingSprite.frame = 0;
	}

	/**
	 * Draws only after pickLoadingTip has filled both tips and box. Each call clears the screen,
	 * steps the sprite frame through 0..3 and moves it right 4 pixels, wrapping at 320. It then
	 * draws the strip and label near the bottom and the tip lines centred in the box rows.
	 */
	public static void drawLoading(Graphics graphics, GameCanvas game) {
		if (loadingTips != null && GameCanvas.loadingTipBox != null) {
			GfxUtil.fillColorRect(graphics, 0, 0, 0, 320, 240);
			if (game.loadingSprite != null) {
				game.loadingSprite.frame++;
				if (game.loadingSprite.frame > 3) {
					game.loadingSprite.frame = 0;
				}
				game.loadingSprite.paint(graphics, loadingScroll, 204);
			}
			if ((loadingScroll += 4) >= 320) {
				loadingScroll = 0;
			}
			GfxUtil.fillColorRect(graphics, 16711680, 0, 240 - GameCanvas.lineHeight - 8, 320, 5);
			GfxUtil.drawColoredText(graphics, "载入中……", (320 - GameCanvas.gameFont.stringWidth("载入中……")) / 2, 240 - GameCanvas.lineHeight, 16777215);
			TextBox grid = GameCanvas.loadingTipBox;
			String[] lines = loadingTips;
			for (int row = 0; row < grid.visibleRows; row++) {
				for (int column = 0; column < grid.columns; column++) {
					int lineY = 8 + (grid.rowHeight + grid.rowGap) * row;
					// Lines fill the grid row by row; with one column the index is the row.
					int index = row * grid.columns + column;
					if (lines != null) {
						graphics.setColor(0);
						if (index < lines.length) {
							// Each line is centred horizontally, and the font is centred
							// vertically within its row height.
							GfxUtil.drawAnchoredText(graphics, lines[index], (320 - GameCanvas.gameFont.stringWidth(lines[index])) / 2,
									lineY + (grid.rowHeight - GameCanvas.gameFont.getHeight() >> 1), 16777215, 0);
						}
					}
				}
			}
		}
	}

	/**
	 * Picks a random tip and wraps it to 280 pixels; the box's top, (240 - lines*17)/2, centres
	 * 17-pixel lines vertically, so 2 lines start at y 103.
	 */
	public static void pickLoadingTip(GameCanvas game) {
		loadingTips = GameCanvas.wrapText(tipTexts[GfxUtil.randomIndex(tipTexts.length, true)], 280);
		GameCanvas.loadingTipBox = new TextBox(loadingTips, 8, (240 - loadingTips.length * 17) / 2, loadingTips.length, 1, GameCanvas.viewWidth - 32);
	}

	/**
	 * Clips to a seven-line window at (80,32) and shifts every line up by helpScroll line heights
	 * before restoring the full-screen clip.
	 */
	private void drawHelp(Graphics graphics) {
		GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
		graphics.setClip(80, 32, 160, GameCanvas.lineHeight * 7);
		for (int i = 0; i < helpPages.length; i++) {
			GfxUtil.drawColoredText(graphics, helpPages[i], 88, 32 + GameCanvas.lineHeight * (i - helpScroll), 0);
		}
		graphics.setClip(0, 0, 320, 240);
		drawSoftKeys(graphics);
	}

	/**
	 * The about text is laid out by AppHost.drawText inside a wide 19x13 frame.
	 */
	private static void drawAbout(Graphics graphics) {
		String text = Config.aboutText;
		GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 8, 16, 19, 13);
		AppHost.drawText(graphics, text, 200, 16, 16 + GameCanvas.lineHeight, 20);
		drawSoftKeys(graphics);
	}

	/**
	 * Yes and no sit in the bottom corners above the soft keys; anchors 36 and 40 are Graphics
	 * BOTTOM|LEFT and BOTTOM|RIGHT.
	 */
	private static void drawExitConfirm(Graphics graphics) {
		GfxUtil.fillColorRect(graphics, 0, 0, 0, 320, 240);
		GfxUtil.drawAnchoredText(graphics, "是否退出游戏", 160, 120, 16777215, 17);
		GfxUtil.drawAnchoredText(graphics, "是", 0, 240, 16777215, 36);
		GfxUtil.drawAnchoredText(graphics, "否", 320, 240, 16777215, 40);
	}

	/**
	 * Both arrows use the top half of arrowImage; the down arrow is drawn with transform 1 below
	 * the up arrow's spot.
	 */
	private static void drawScrollArrows(Graphics graphics, boolean canScrollUp, boolean canScrollDown) {
		Image image = GameCanvas.arrowImage;
		if (canScrollUp) {
			GfxUtil.drawRotatedRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight() / 2, 0, 234, 96);
		}
		if (canScrollDown) {
			GfxUtil.drawRotatedRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight() / 2, 1, 234, 152);
		}
	}

	/**
	 * The right arrow sits 80 pixels after the left and uses transform 2.
	 */
	private static void drawSwitchArrows(Graphics graphics, int x, int y) {
		drawArrow(graphics, x, y, 0);
		drawArrow(graphics, x + 80, y, 2);
	}

	private static void drawArrow(Graphics graphics, int x, int y, int mode) {
		GfxUtil.drawImageWithRotation(graphics, GameCanvas.arrow3Image, x, y, mode);
	}

	private static void drawCursor(Graphics graphics, int x, int y, int mode) {
		GfxUtil.drawImageWithRotation(graphics, GameCanvas.yellowArrowImage, 82, y, 2);
	}

	/**
	 * Scales the fill as value*imageWidth/max (30 of 120 on an 80-pixel image draws 20). The bar
	 * sits 16 pixels right of x inside a backing rectangle 1 pixel larger each way, with row
	 * choosing one of three stacked strips.
	 */
	private static void drawBar(Graphics graphics, int value, int max, int row, int x, int y) {
		Image image = GameCanvas.hpLineImage;
		int width = value * image.getWidth() / max;
		x += 16;
		GfxUtil.fillColorRect(graphics, 0, x, y, image.getWidth() + 2, image.getHeight() / 3 + 1);
		GfxUtil.drawRotatedRegion(graphics, image, 0, image.getHeight() * row / 3, width, image.getHeight() / 3, 0, x + 1, y + 1);
	}

	/**
	 * HP is stats[1] out of maxHp(), using bar strip 0 and the first label.
	 */
	public static void drawHpBar(Graphics graphics, Fighter member, int x, int y) {
		drawBar(graphics, member.stats[1], member.maxHp(), 0, x, y);
		Image labels = GameCanvas.hpMpStrImage;
		GfxUtil.drawRotatedRegion(graphics, labels, 0, 0, labels.getWidth(), labels.getHeight() / 3, 0, x, y - 4);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, member.stats[1] + "/" + member.maxHp(), x + labels.getWidth() + 4, y, 8, 0);
	}

	/**
	 * MP is stats[5] out of maxMp(), using bar strip 1 and the second label.
	 */
	public static void drawMpBar(Graphics graphics, Fighter member, int x, int y) {
		drawBar(graphics, member.stats[5], member.maxMp(), 1, x, y);
		Image labels = GameCanvas.hpMpStrImage;
		GfxUtil.drawRotatedRegion(graphics, labels, 0, labels.getHeight() / 3, labels.getWidth(), labels.getHeight() / 3, 0, x, y - 4);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, member.stats[5] + "/" + member.maxMp(), x + labels.getWidth() + 4, y, 8, 0);
	}

	/**
	 * Stacks the HP, MP and rage bars 15 pixels apart; rage is stats[22] out of stats[23], using
	 * strip 2 and the third label.
	 */
	public static void drawVitals(Graphics graphics, Fighter member, int x, int y) {
		drawHpBar(graphics, member, x, y);
		drawMpBar(graphics, member, x, y + 15);
		int rageY = y + 30;
		drawBar(graphics, member.stats[22], member.stats[23], 2, x, rageY);
		Image labels = GameCanvas.hpMpStrImage;
		GfxUtil.drawRotatedRegion(graphics, labels, 0, (labels.getHeight() << 1) / 3, labels.getWidth(), labels.getHeight() / 3, 0, x, rageY - 4);
		GfxUtil.drawNumberString(graphics, GameCanvas.numImage, member.stats[22] + "/" + member.stats[23], x + labels.getWidth() + 4, rageY, 8, 0);
	}

	/**
	 * Cards are 50 pixels apart, starting at y 44; the cursor is drawn 24 pixels below each card's
	 * top.
	 */
	private void drawPartyTargets(Graphics graphics, int target) {
		GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
		drawMenuTitle(graphics, mainCursor);
		for (int i = 0; i < GameCanvas.partyCount; i++) {
			// a negative target marks the whole party
			if (target < 0 || target == i) {
				drawCursor(graphics, 82, 68 + i * 50, 2);
			}
			drawMemberCard(graphics, GameCanvas.activeFighters[i], 104, 44 + i * 50);
		}
	}

	/**
	 * Shares choice with the other yes/no dialogs; 0 is the buy option.
	 */
	public final void drawFlightPurchase(Graphics graphics) {
		drawChoice(graphics, "是否发送短信购买\"御龙飞行\"?", new String[]{"购买", "取消"}, choice);
	}

	/**
	 * Three centred lines starting two line heights above y 160, with confirm and quit labels in
	 * the bottom corners.
	 */
	private static void drawMoreGames(Graphics graphics) {
		String[] lines = {"更多精彩游戏", "尽在星河游戏平台：", "http://games.example"};
		GfxUtil.fillColorRect(graphics, 0, 0, 0, 320, 240);
		for (int i = 0; i < lines.length; i++) {
			GfxUtil.drawAnchoredText(graphics, lines[i], 160, 160 + GameCanvas.lineHeight * (i - 2), 16777215, 17);
		}
		GfxUtil.drawAnchoredText(graphics, "确定", 0, 240, 16777215, 36);
		GfxUtil.drawAnchoredText(graphics, "退出", 320, 240, 16777215, 40);
	}

	/**
	 * Select exits with openWapOnExit set; back exits without it.
	 */
	private static void updateMoreGames(GameCanvas game) {
		if (GameCanvas.isSelectPressed()) {
			game.exitRequested = true;
			game.openWapOnExit = true;
			return;
		}
		if (GameCanvas.isBackPressed()) {
			game.exitRequested = true;
			game.openWapOnExit = false;
		}
	}

	/**
	 * Only the question and soft keys are drawn; the menu frame is cleared by drawing it fresh.
	 */
	private static void drawQuitConfirm(Graphics graphics) {
		GfxUtil.drawBorderedFrame(graphics, GameCanvas.battleUi, GameCanvas.battleUiLace, 72, 16, 11, 13);
		GfxUtil.drawAnchoredText(graphics, "是否退出", 160, 120 - GameCanvas.lineHeight, 0, 17);
		drawSoftKeys(graphics);
	}

	/**
	 * Confirm reloads the common images and resets the ring sprite but leaves state as it is; back
	 * returns to the system menu.
	 */
	private static void updateQuitConfirm(GameCanvas game) {
		if (!GameCanvas.isFirePressed() && !GameCanvas.isSelectPressed()) {
			if (GameCanvas.isBackPressed()) {
				state = 6;
			}
			return;
		}
		game.loadCommonImages();
		GameCanvas.iconSprite.rewind();
		GameCanvas.iconSprite.setAction((byte) 0);
	}
}
