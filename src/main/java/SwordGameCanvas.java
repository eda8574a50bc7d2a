/*
 * Runs the whole game as one canvas driven by a single loop thread. run() advances frameTick about
 * every 50 ms, repaints, then calls tick(). tick() and paintScreen both dispatch on currentState,
 * one to a per-state update method and one to a per-state painter. setState records the state
 * being left, resets frameTick, runs the entry hook for the new state and clears keys, while
 * fadeToState and fadeInState wrap a state change in a tiled fade during which run() only
 * repaints. Popups, paged messages and choice lists are static flags that the map, battle and
 * story states check in a fixed order: effect, then message, then list. Purchases run in state -2,
 * counting sent messages per item in itemCounts and persisting them beside a profile summary and
 * two save slots in separately named stores.
 */
import com.a.a.bi.o;
import com.a.a.bi.p;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Input arrives through keyPressed/keyReleased as bits in keyState and is read by consumeKey or
 * isKeyDown inside the tick methods, so a key only acts on the next loop iteration.
 */
public final class SwordGameCanvas extends com.a.a.bi.c implements Runnable {
	/**
	 * State to go back to when the purchase screen closes; openPurchase leaves it alone while
	 * already in state -2, so a purchase opened from the purchase screen still returns to the
	 * screen that came before it.
	 */
	public static int savedState;
	/**
	 * Kind passed to openPurchase: each negative kind opens one fixed item, and 1 opens the full
	 * list. tickPurchase uses it to decide where confirm and back lead.
	 */
	private static int smsKind;
	/**
	 * Holds one of the STATUS_ values below and is the only thing the detail page of the purchase
	 * screen branches on, both when painting and when ticking.
	 */
	private static int purchaseStatus;
	private final static int STATUS_NOT_PURCHASE = 0;
	private final static int STATUS_PURCHASE_WAITING = -1;
	private final static int STATUS_PURCHASE_OK = -2;
	private final static int STATUS_PURCHASE_FAILED = -3;
	/**
	 * Set by selectPayCode whenever an item is chosen; on the next tick tickPurchase resolves it,
	 * either crediting a pending purchase or dropping to STATUS_NOT_PURCHASE.
	 */
	private final static int STATUS_PURCHASE_UNKNOWN = 99;
	/**
	 * Main-menu entry ids picked by initMainMenu; each id selects a 17-pixel row of
	 * GameMenuScreen.panelImage for the label and the action in tickMainMenu.
	 */
	public static byte[] menuItems;

	public static String[] listEntries;

	/**
	 * Text shown on the purchase detail page; layoutPurchaseText only wraps entry 0.
	 */
	private static String[] itemDescriptions;
	/**
	 * Glyph ids drawn as the headline of the effect popup; closeEffect and isEffectDone set it
	 * back to null.
	 */
	private static short[] popupTiles;
	/**
	 * Wrap width in pixels for layoutText, set by resetTextLayout (330 for the purchase page).
	 */
	private static short textWidth;

	/**
	 * Width of GameMenuScreen.panelImage, taken in loadMenuImages, used to cut and centre the menu
	 * label strip.
	 */
	private short bannerWidth = 0;

	/**
	 * Cached length of menuIds, used for cursor wrap-around in tickPurchase.
	 */
	private static int menuCount;
	/**
	 * Rows that fit on one purchase page: 590 / (fontHeight + 5), computed in resetTextLayout.
	 */
	private static byte linesPerPage;
	private static byte lineCount;
	/**
	 * Chooses the portrait row GameMenuScreen.memberSlots[tipIndex + 3] in drawMessage; value 1
	 * also draws it with transform 2.
	 */
	public static byte tipIndex;

	/**
	 * Purchase prompt for the selected item; buildPayPrompt rebuilds it and layoutPurchaseText
	 * wraps entry 0.
	 */
	private static String[] payPrompt;
	private static String serviceNumber;
	private static String smsCode;
	/**
	 * Target state of fadeToState; finishFadeOut applies it once the screen is covered.
	 */
	private static int pendingPopup;
	/**
	 * Characters of the current message; drawMessage draws pages of it and advanceMessage ends the
	 * message once the last page has been shown.
	 */
	private static char[] messageChars;

	static {
		"\u4ec5\u9650\u672c\u5361\uff0c\u672c\u6e38\u620f\u4e0a\u965020\u5143\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-55500000-000\uff0c\u662f\u5426\u786e\u8ba4\u53d1\u9001"
				.toCharArray();
	}

	/**
	 * 游戏暂停之前的场景
	 */
	private int stateBeforePause = -1;
	/**
	 * 短信发送成功付费
	 */
	private boolean purchasePending = false;
	/**
	 * sendSms sets sendDone only after the send call has returned; sendPurchaseSms credits the
	 * item only when both this result and sendDone are true.
	 */
	public boolean sendOk = false;
	public boolean sendDone = false;

	/**
	 * Frames to wait after script movement or effects stop before tickMap reads input again; set
	 * to 3 and counted down to -1.
	 */
	private int exitDelay = -1;

	/**
	 * Handle opened by every load and save method; each opens it by name, uses record 1 and calls
	 * lu() afterwards.
	 */
	private static com.a.a.bp.f recordStore;

	/**
	 * These three counters are only stored and restored by buildSaveData and readSaveData.
	 */
	public static int bonusCount = 0;
	public static int rewardCount = 0;
	public static int spendCount = 0;
	/**
	 * Starts at 1, the logo state; initGame sets it again through setState so the logo entry hook
	 * runs.
	 */
	public static int currentState = 1;
	public static int previousState = -1;
	/**
	 * When false, features that need a purchase show a banner instead of opening the purchase
	 * screen; readSaveData forces it back to true after reading it.
	 */
	public static boolean firstRun = true;
	public static boolean guardianEnabled = false;
	public static boolean running = true;
	/**
	 * Set by hideNotify and cleared by showNotify; while set, run() yields without ticking or
	 * painting.
	 */
	private static boolean suspended = false;
	/**
	 * Counts loop iterations in the current state and is reset by setState; several ticks use it
	 * as a timer, and tickIntro sets it negative to make a short countdown.
	 */
	private static int frameTick = 0;
	public static p backgroundImage = null;
	public static int scrollY = 0;
	public static int slideOffset = 0;
	public static boolean slideDone = false;
	public static int delayFrames = 50;
	public static boolean scrollDone = false;
	/**
	 * Bit mask of held keys built from mapKey; consumeKey, consumeAnyKey, pointerReleased and
	 * clearKeys zero all of it, not just the tested bits.
	 */
	public static int keyState = 0;
	private static byte extraFlag = 0;
	/**
	 * Purchase counters indexed by menu id: a value of -100 or less marks a permanent purchase, 0
	 * and up counts messages sent in the current round, and entry 17 sums the fees paid. Stored as
	 * 18 bytes plus extraFlag.
	 */
	private static byte[] itemCounts = new byte[18];
	/**
	 * Copy of the purchase counters written to the backup store after each credited send; it is
	 * read back at load but nothing in this class reads it after that.
	 */
	private static byte[] backupCounts = new byte[18];
	/**
	 * Fee per message for the selected item, set by selectPayCode; getSmsCount divides the item
	 * price by it.
	 */
	private static int feePerSms = 3;
	/**
	 * Prices indexed by menu id. getSmsCount uses integer division, so for id 5 a price of 3 and a
	 * fee of 5 give 3 / 5 = 0 messages; getSentSmsCount then stays 0 and one credited send
	 * completes the item.
	 */
	public static byte[] itemPrices = { 2, 4, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1 };
	private static String providerName = "";
	private static String itemLabel = "";
	private static String hotline = "";
	private static String hotlineText = "";
	/**
	 * Wrapped lines of the purchase page; layoutText appends at lineCount and resetTextLayout
	 * restarts from row 0.
	 */
	private static char[][] textLines = new char[50][];
	/**
	 * Index of the first wrapped line drawn on the purchase page; the up and down keys move it in
	 * tickPurchase.
	 */
	private static byte lineScroll = 0;
	/**
	 * Labels of the purchase items, indexed by menu id (0 to 16).
	 */
	private static final String[] menuNames = { "\u6b63\u7248\u6fc0\u6d3b", "\u4eba\u5251\u5408\u4e00",
			"\u5999\u624b\u7a7a\u7a7a", "\u8fde\u53473\u7ea7", "\u53d6\u6d88\u7b49\u7ea7\u4e0a\u9650",
			"\u8d2d\u4e70\u91d1\u5e01", "\u661f\u8fb0\u77f3\u793c\u5305", "\u5373\u65f6\u4fdd\u5b58",
			"\u661f\u8fb0\u539f\u529b", "\u79d2\u6740\u654c\u4eba", "\u539f\u5730\u590d\u6d3b",
			"\u7a81\u7834\u88c5\u5907\u4e0a\u9650", "\u968f\u8eab\u5546\u5e97", "\u6b63\u7248\u6fc0\u6d3b2",
			"\u53cc\u500d\u7ecf\u9a8c", "\u8054\u7f51\u6311\u6218", "\u5251\u7075\u5b88\u62a4" };
	/**
	 * True while the purchase list (or shop) is shown; false shows the detail and status page for
	 * menuIds[menuCursor].
	 */
	public static boolean inMenu = false;
	/**
	 * Index into menuIds of the highlighted or chosen purchase item.
	 */
	private static int menuCursor = 0;
	private static byte[] menuIds = { 0 };
	/**
	 * Spending cap; at -1 or 0 the cap is off, so isSpendLimitReached and drawSpendMarquee do
	 * nothing.
	 */
	private static byte spendLimit = -1;
	/**
	 * Marquee scroll offset: selectPurchaseItem restarts it at 20, drawSpendMarquee adds 2 per
	 * frame and wraps it after 760.
	 */
	private static int scrollX = 0;
	public static short visibleLines = 0;
	/**
	 * Text ids listed in the shop: 110 and 111 open menu tab 1, 29 closes the shop.
	 */
	public static short[] shopIcons = { 111, 110, 29 };
	public static int shopCursor = 0;
	/**
	 * An empty link removes its main-menu entry (1 for the first link, 6 for the second) in
	 * initMainMenu.
	 */
	private static String primaryLinkUrl = "";
	private static String secondaryLinkUrl = "";
	public static boolean smsEnabled = true;
	public static boolean titleScreen = true;
	public static int whiteColor = 16777215;
	/**
	 * Logo phase: 0 shows the logo for about 40 frames; in phase 1 tickLogo loads the game data
	 * and leaves the state.
	 */
	private static int introPhase = 0;
	private static byte menuItemCount = 0;
	private static byte menuCursorByte = 0;
	/**
	 * Index 0 holds the logo banner and index 2 the menu background; releaseMenuImages and
	 * resetWorld clear all three.
	 */
	private static p[] bannerImages = new p[3];
	private static p[] qqImages = new p[3];
	/**
	 * Intro page counter in tickIntro; after page 4 the intro leaves for the loading state.
	 */
	private static int pendingTimer = 0;
	/**
	 * Lets a fire press turn an intro page only after frameTick has reached 4 since the last turn.
	 */
	private static boolean menuArmed = false;
	/**
	 * Save slot (0 or 1) highlighted on the save-select screen; tickLoading maps it to the store
	 * name to load.
	 */
	public static int selectedSlot = 0;
	/**
	 * Step of the save-select screen: 0 choose a slot, 1 confirm a new game, 2 continue or delete,
	 * 3 confirm the delete.
	 */
	private static int slotCursor = 0;
	private static int confirmCursor = 0;
	/**
	 * The next four fields page the help and info text: listOffset is the first row shown,
	 * listVisible the number of offsets, listRows the rows drawn.
	 */
	private static int listOffset = 0;
	private static int listVisible = 0;
	private static int listRows = 0;
	public static int listScrollMax = 0;
	/**
	 * Area index: saved with the game, it picks the music through GameWorld.musicForArea and the
	 * title in Dialog.areaNames.
	 */
	public static byte saveSlot = 7;
	/**
	 * Requests set by the save-select screen; tickLoading acts on them at frames 10 and 12 and
	 * then clears them.
	 */
	public static boolean startGameRequested = false;
	public static boolean loadRequested = false;
	/**
	 * True while the screen is fading out to black; paintTransition calls finishFadeOut for a
	 * fade-out and finishFadeIn otherwise.
	 */
	private static boolean fadeActive = false;
	public static boolean newGameFlag = false;
	public static boolean loadFlag = false;
	public static boolean fromBattleMenu = false;
	/**
	 * Tells tickLoading what to do: -1 resets the world at frame 8, 0 plays the intro at frame 3,
	 * -100 does neither.
	 */
	public static byte nextAction = -1;
	/**
	 * While true, run() skips tick() and only repaints, so the fade painters are the only code
	 * that advances.
	 */
	private static boolean transitionActive = false;
	public static String quote = null;
	public static char[] quoteChars = null;
	/**
	 * Fade parameters: [0] tile size 45, [1] tile rows, [2] direction (-1 fade-out, 1 fade-in),
	 * [3] one of eight sweep patterns, [4] progress, raised by 2 per painted frame.
	 */
	public static int[] fadeParams = new int[5];
	public static boolean cleanupPending = false;
	/**
	 * Flag bits: setFlag and clearFlag change bit id when id is 0 to 63.
	 */
	public static long flagBits = 0L;
	public static byte slotCapacity = 100;
	/**
	 * Per-id byte values set through setItemSlot; findHintIndex scans them to choose the hint
	 * text.
	 */
	public static byte[] itemSlots = new byte[slotCapacity];
	/**
	 * Bit sets of 20 longs, room for ids 0 to 1279: id / 64 picks the word and id % 64 the bit, so
	 * id 130 is bit 2 of word 2.
	 */
	public static long[] unlockedBits = new long[20];
	public static long[] ownedBits = new long[20];
	public static long[] hiddenBits = new long[20];
	public static long tagBits = 0L;
	public static int listCursor = 0;
	/**
	 * The next fields drive the choice list overlay: listTop is the first row of a window of
	 * listPageSize rows, and listAnim counts the opening frames up to 4.
	 */
	private static boolean listActive = false;
	private static int listSize = 0;
	private static int listPageSize = 0;
	private static int listTop = 0;
	private static String[] listLabels = null;
	private static int listHeight = 0;
	private static int listAnim = 0;
	/**
	 * Ten rising number badges: [0] active flag, [1] rise in pixels, [2] the amount drawn.
	 */
	private static int[][] pendingHits = new int[10][5];
	/**
	 * Next slot in the shared ring of ten hit sprites and badges.
	 */
	private static int hitIndex = 0;
	private static boolean effectActive = false;
	/**
	 * Chooses what drawEffect writes under the popup headline: -1 record name, -2 and -5 a number,
	 * -3 join text, -4 treasure, -6 level, -9 item, -10 equipment.
	 */
	private static int effectKind = -100;
	public static byte effectParam = -99;
	private static byte effectGroup = -1;
	private static byte effectIndex = -1;
	private static int effectValue = -1;
	private static int effectTick = 0;

	/**
	 * Kind of object near the player from selectObject: 8 an NPC, 32 a chest or object, -1 none.
	 * Fire acts on it in tickMap.
	 */
	private static int pendingItemType = -1;
	/**
	 * Sprite index of the selected object; -6 while a hint message is shown and -100 when nothing
	 * is selected.
	 */
	private static int selectedItem = -100;
	public static int selectedIndex = -1;
	/**
	 * Half-height the effect popup opens to: drawEffect grows it 4 pixels a frame, and closeEffect
	 * refuses to close it before then.
	 */
	private static final int popupHeight = GameText.lineHeight + 6;

	/**
	 * Frames the area title has been shown; drawAreaTitle draws it while below 40. fadeInState
	 * restarts it at 0 and fadeToState sets 40 to hide it.
	 */
	public static byte popupFrame = 0;

	/**
	 * 是否使用伙伴
	 */
	public static boolean usingPartner = false;
	/**
	 * 商铺是否开启
	 */
	public static boolean shopOpen = false;

	/**
	 * Selection saved by showHint and put back by advanceMessage when the hint ends.
	 */
	private static int prevSelectedIndex = -1;
	private static int prevSelectedItem = -1;

	/**
	 * Speaker code of the message: -5 draws red at the bottom, -6 green in the upper half, -7 a
	 * single centred line; other values use the default colour at the bottom.
	 */
	private static byte messageType = 0;
	public static boolean messageActive = false;
	/**
	 * Set for type -7 messages; drawMessage then draws one centred line instead of the bottom box.
	 */
	private static boolean messageSticky = false;
	/**
	 * messageCursor is where the last draw stopped; advanceMessage copies it into messageMark so
	 * the next page starts there.
	 */
	private static int messageCursor = 0;
	private static int messageMark = 0;
	private static String messageTitle = "";
	private static int messageTitleWidth = 0;
	/**
	 * Frames since the message opened; drawMessage draws nothing and advanceMessage ignores
	 * presses until it reaches 2.
	 */
	private static int messageDelay = 0;
	public static boolean autoSaving = false;
	public BattleScreen battleScene;

	/**
	 * Used by the story-end screen: it waits until frameTick / 2 passes lastStep * 25 + 102, then
	 * sets waitTap and waits for a key.
	 */
	private static int lastStep = 0;
	private static boolean waitTap = false;

	/**
	 * Profile values written and read with the slot summaries in the profile store.
	 */
	private static byte bestLevel = 0;
	private static byte bestStage = 0;
	private static byte achievementCount = 0;
	private static byte lastLevel = 0;
	private static byte lastStage = 0;
	private static int rewardTotal = 0;
	private static int rewardMask = 0;
	/**
	 * Summary rows for the two save slots, in the layout described at buildProfileData; byte 4 of
	 * -1 shows the slot as empty.
	 */
	public static byte[][] slotSummaries = { { -1, -1, -1, -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1, -1, -1, -1 } };
	public static byte lastSavedSlot = -1;
	/**
	 * Row of slotSummaries that belongs to the save being read or written: 0 for gjxcb_l1, 1 for
	 * gjxcb_l2.
	 */
	private static byte saveFileIndex = 0;

	/**
	 * Loads the keypad overlay sheet before initGame so the first frames can draw KeyPadOverlay.
	 */
	public SwordGameCanvas() {
		super.setFullScreenMode(true);
		if (hasSmsSupport()) {
			stop();
		}
		KeyPadOverlay.sheet = GameWorld.loadImage("/u/" + KeyPadOverlay.keyPadName);
		initGame();
	}

	/**
	 * Clears the touch state and every key bit; setState calls it so a key pressed in one state is
	 * not read by the next.
	 */
	public static void clearKeys() {
		KeyPadOverlay.resetTouch();

		keyState = 0;
	}

	/**
	 * Adds the item to the inventory at once and opens popup kind -9; the id is group * 100 +
	 * index, so group 0, index 7 stores id 7.
	 */
	public static void showItemGain(byte group, byte index, int count) {
		effectActive = true;
		effectKind = -9;
		effectIndex = index;
		effectGroup = group;
		effectValue = count;
		GameData.addItem(group * 100 + index, count, GameData.inventory, 96);
		GameData.sortInventory();

		popupTiles = GameWorld.texts[88];
		effectTick = 0;
	}

	/**
	 * With asBonus the item goes through GameMenuScreen.applyItemBonus and popupTiles is left as
	 * it is, which is null after a closed popup; drawEffect then lists each party member.
	 * Otherwise the item is added and the headline joins texts 35 and 73.
	 */
	private static void showEquipGain(byte group, byte index, int count, boolean asBonus) {
		effectActive = true;
		effectKind = -10;
		effectGroup = group;
		effectIndex = index;
		effectValue = count;
		if (asBonus) {
			GameMenuScreen.applyItemBonus(effectIndex, 1);
		} else {
			GameData.addItem(group * 100 + index, count, GameData.inventory, 96);
			GameData.sortInventory();
			int headLength = GameWorld.texts[35].length;
			int tailLength = GameWorld.texts[73].length;
			popupTiles = new short[headLength + tailLength];
			System.arraycopy(GameWorld.texts[35], 0, popupTiles, 0, headLength);
			System.arraycopy(GameWorld.texts[73], 0, popupTiles, headLength, tailLength);
		}
		effectTick = 0;
	}

	/**
	 * Entry hooks run only for the states in the switch; states such as 3, 4, 8, 9, 12, -2 and -5
	 * need none. previousState only moves when it differs from currentState.
	 */
	public static void setState(int id) {
		if (previousState != currentState) {
			previousState = currentState;
		}
		currentState = id;
		frameTick = 0;

		switch (currentState) {
		case 1:
			loadLogo();
			break;
		case -1:
			loadSplash();
			break;
		case 5:
			initTextPage();
			break;
		case 7:
			pickLoadingHint();
			break;
		case 10:
			enterMap();
			break;
		case 11:
			enterGameMenu();
			break;
		case 13:
			enterMenuLoading();
			break;
		case 14:
			enterBattleExit();
			break;
		case 15:
			enterStoryEnd();
			break;
		case 16:
			initSaveSelect();
			break;

		}

		clearKeys();
	}

	/**
	 * Each negative kind fills menuIds with one fixed menu id and goes straight to its detail
	 * page; kind 1 shows the list (eight items with SMS enabled, only the shop otherwise). Other
	 * kinds keep the previous menuIds.
	 */
	public static void openPurchase(int kind, boolean showStatement) {

		GameWorld.stopMusic();
		smsKind = kind;
		if (currentState != -2) {
			savedState = currentState;
		}
		// The cursor is reset before selectPurchaseItem, which reads menuIds[menuCursor].
		menuCursor = 0;
		switch (smsKind) {
		case -12:
			menuIds = new byte[] { 8 };
			inMenu = false;
			selectPurchaseItem();
			break;
		case -11:
			menuIds = new byte[] { 13 };
			inMenu = false;
			selectPurchaseItem();
			break;
		case -10:
			menuIds = new byte[] { 4 };
			inMenu = false;
			selectPurchaseItem();
			break;
		case -9:
			menuIds = new byte[] { 12 };
			inMenu = false;
			selectPurchaseItem();
			break;
		case -8:
			menuIds = new byte[] { 11 };
			inMenu = false;
			selectPurchaseItem();
			break;
		case -7:
			menuIds = new byte[] { 9 };
			inMenu = false;
			selectPurchaseItem();
			break;
		case -6:
			menuIds = new byte[] { 5 };
			inMenu = false;
			selectPurchaseItem();
			break;
		case -5:
			menuIds = new byte[] { 0 };
			inMenu = false;
			selectPurchaseItem();
			break;
		case -4:
			menuIds = new byte[] { 2 };
			inMenu = false;
			selectPurchaseItem();
			break;
		case -3:
			menuIds = new byte[] { 7 };
			inMenu = false;
			selectPurchaseItem();
			break;
		case -2:
			System.out.println("smsId" + menuCursor);
			menuIds = new byte[] { 10 };
			System.out.println("smsArray[0]" + menuIds[menuCursor]);
			inMenu = false;
			selectPurchaseItem();
			break;
		case -1:
			menuIds = new byte[] { 1 };
			inMenu = false;
			selectPurchaseItem();
			break;
		case 1:
			if (smsEnabled) {
				menuIds = new byte[] { 12, 6, 8, 1, 16, 5, 14, 2 };
			} else {
				menuIds = new byte[] { 12 };
			}
			inMenu = true;
			break;
		}

		// With showStatement false the purchase data is prepared but the state is not changed.
		menuCount = menuIds.length;

		if (showStatement) {
			setState(-2);
		}
	}

	public static void paintEffect(o g) {
		if (effectActive) {
			drawEffect(g);
		}

	}

	/**
	 * Sleeps for the given milliseconds and ignores any interruption.
	 */
	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (Exception e) {
		}
	}

	private void paintScreen(o g) {
		// Screens wider than 360 pixels only get a fixed notice in place of the game.
		if (getWidth() > 360) {
			g.g(0, 0, 640, 360);
			g.setColor(0);
			g.f(0, 0, 640, 360);

			String text = "本游戏不支持横屏操作！";

			UiRenderer.drawText(g, text, 320, 180, 3, 0xffffff);
		} else {
			switch (currentState) {
			case 13:
				paintMenuLoading(g);
				break;
			case -1:
				paintSplash(g);

				break;
			case 1:
				paintLogo(g);
				break;
			case 3:
				paintSoundPrompt(g);
				break;
			case 4:
				paintMainMenu(g);
				break;
			case -2:
				paintPurchase(g);
				break;
			case 5:
				paintTextPage(g);
				break;
			case 7:
				paintLoading(g);
				break;
			case 8:
				paintBattle(g);
				break;
			case 9:
				paintStory(g);
				break;
			case 10:
				paintMap(g);
				drawHits(g);
				break;
			case 11:
				paintGameMenu(g);
				break;
			case 14:
				paintBattleExitLoading(g);
				break;
			case 12:
				paintExitConfirm(g);
				break;
			case 15:
				paintStoryEnd(g);
				break;
			case 18:
				// State 18 draws the story scene, covers it with fillBackground unless a
				// transition is running, and then draws at most one overlay.
				paintStory(g);
				if (!transitionActive) {
					UiRenderer.fillBackground(g, 0);
				}
				if (effectActive) {
					drawEffect(g);
				} else if (messageActive) {
					drawMessage(g);
				} else if (listActive) {
					drawList(g);
				}
				break;

			case -5:
				UiRenderer.fillBackground(g, 0);
				UiRenderer.drawText(g, "\u6E38\u620F\u6682\u505C", 180, 320, 33, 0xffffff);

				UiRenderer.drawText(g, "点击屏幕继续", 180, 638, 33, 0xffffff);

				break;

			case 16:
				paintSaveSelect(g);
				break;

			}

			// These overlays follow the state painter so they sit above it, each later one
			// covering the earlier ones, with the keypad on top.
			UiRenderer.renderPopup(g);

			UiRenderer.renderBanner(g);

			paintTransition(g);

			paintSlideshow(g);

			KeyPadOverlay.draw(g);

		}

	}

	/**
	 * Draws the tiled fade as an 8-column grid of fadeParams[1] rows of 45-pixel tiles. The size
	 * argument is always replaced before use, so callers pass 0. Nothing is drawn and progress
	 * stops while a banner is visible.
	 */
	private static void drawFade(o g, int size) {

		if (!UiRenderer.bannerVisible) {

			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < fadeParams[1]; j++) {
					// The base size is 0 for a fade-out and a full 45 for a fade-in, so fade-out
					// squares grow and fade-in squares shrink.
					switch (fadeParams[2]) {
					case -1:
						size = 0;
						break;
					case 1:
						size = fadeParams[0];
						break;
					}
					// Each pattern gives a tile a rank and moves the size by (rank - progress) *
					// direction, clamped to 0..45. Patterns 0 to 3 rank by row or column in each
					// direction; 4 to 7 rank by half the sum of both along the four diagonals. For
					// a fade-out with pattern 0, row 3 at progress 10 gets (3 - 10) * -1 = 7.
					switch (fadeParams[3]) {
					case 0:
						size += (j - fadeParams[4]) * fadeParams[2];
						if (size < 0)
							size = 0;
						else
							if (size > fadeParams[0]) {
								size = fadeParams[0];
							}
						break;
					case 1:
						size += (fadeParams[1] - j - fadeParams[4]) * fadeParams[2];
						if (size < 0)
							size = 0;
						else
							if (size > fadeParams[0]) {
								size = fadeParams[0];
							}
						break;
					case 2:
						size += (i - fadeParams[4]) * fadeParams[2];
						if (size < 0)
							size = 0;
						else
							if (size > fadeParams[0]) {
								size = fadeParams[0];
							}
						break;
					case 3:
						size += (8 - i - fadeParams[4]) * fadeParams[2];
						if (size < 0)
							size = 0;
						else
							if (size > fadeParams[0]) {
								size = fadeParams[0];
							}
						break;
					case 4:
						size += (((i + j) >> 1) - fadeParams[4]) * fadeParams[2];
						if (size < 0)
							size = 0;
						else
							if (size > fadeParams[0]) {
								size = fadeParams[0];
							}
						break;
					case 5:
						size += (((8 - i + j) >> 1) - fadeParams[4]) * fadeParams[2];
						if (size < 0)
							size = 0;
						else
							if (size > fadeParams[0]) {
								size = fadeParams[0];
							}
						break;
					case 6:
						size += (((fadeParams[1] + i - j) >> 1) - fadeParams[4])
								* fadeParams[2];
						if (size < 0)
							size = 0;
						else
							if (size > fadeParams[0]) {
								size = fadeParams[0];
							}
						break;
					case 7:
						size += (((8 - i + fadeParams[1] - j) >> 1) - fadeParams[4])
								* fadeParams[2];
						if (size < 0)
							size = 0;
						else
							if (size > fadeParams[0]) {
								size = fadeParams[0];
							}
						break;
					}
					// Passes a square of side size centred in its cell: x is 45 * i + (45 - size)
					// / 2, so a size of 7 starts 19 pixels into the cell.
					g.f(fadeParams[0] * i
							+ ((fadeParams[0] - size) >> 1),
							fadeParams[0] * j
							+ ((fadeParams[0] - size) >> 1),
							size, size);
				}
			}
			// Progress rises 2 per painted frame; paintTransition ends the fade once it passes 40,
			// that is after 21 frames.
			fadeParams[4] += 2;
		}
	}

	/**
	 * Profile record layout, 32 bytes: lastSavedSlot, then two rows of 9 slot bytes, then five bytes,
	 * then two ints. Within a row, bytes 0..2 are member ids, byte 4 is GameData.partyMax (-1 means empty
	 * slot), and bytes 5..7 are levels. readProfileData must read the same order.
	 */
	private static byte[] buildProfileData(byte index, boolean isSaving) {
		// Only real saves refresh the row: the party ids, levels and partyMax are copied in before
		// writing.
		if (isSaving) {
			lastSavedSlot = index;
			for (int i = 0; i < 3; i++) {
				slotSummaries[index][i] = GameData.party[i];
				slotSummaries[index][i + 5] = GameData.getLevel(i);
			}
			slotSummaries[index][4] = GameData.partyMax;
		}

		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);
			dataOutputStream.writeByte(lastSavedSlot);
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < slotSummaries[i].length; j++) {
					dataOutputStream.writeByte(slotSummaries[i][j]);
				}
			}
			dataOutputStream.writeByte(bestLevel);
			dataOutputStream.writeByte(bestStage);
			dataOutputStream.writeByte(achievementCount);
			dataOutputStream.writeByte(lastLevel);
			dataOutputStream.writeByte(lastStage);
			dataOutputStream.writeInt(rewardTotal);
			dataOutputStream.writeInt(rewardMask);
		} catch (IOException ignore) {
		}
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * 按键有效则清空键盘，根据条件判断按键是否满足
	 * 
	 * @param mask
	 *            条件
	 * @return
	 */
	public static boolean consumeKey(int mask) {
		// Any match clears every key bit, not only those in mask, so one press cannot trigger two
		// checks in the same tick.
		boolean pressed = (keyState & mask) != 0;
		if (pressed) {
			clearKeys();
		}
		return pressed;
	}

	/**
	 * Returns true only for a count of -100 or less. Index 3 is re-evaluated each call: if any
	 * member is above level 95 it is marked -100 so it reads as owned, otherwise a negative count
	 * is reset to 0. Levels 96, 40, 40 therefore give true.
	 */
	private static boolean isPurchased(int index) {
		if (index == 3) {
			if (GameData.getLevel(0) > 95 || GameData.getLevel(1) > 95 || GameData.getLevel(2) > 95) {
				itemCounts[index] = -100;
			} else {
				if (itemCounts[index] < 0) {
					itemCounts[index] = 0;
				}
			}
		}
		return itemCounts[index] < -99;
	}

	/**
	 * Only id 1 is gated: with SMS on and item 0 not owned it opens the single-item purchase for
	 * kind -5 and returns false.
	 */
	public static boolean checkFeature(int id) {
		boolean b = true;
		if (smsEnabled) {
			if (id == 1) {
				if (!isPurchased(0)) {
					openPurchase(-5, true);
					b = false;
				}
			}
		}
		return b;
	}

	/**
	 * Empties the summary row so the slot shows no save (partyMax byte -1) and rewrites the
	 * profile record; the slot's own save store is left as it is. Returns true only when the
	 * profile store already held a record.
	 */
	private static boolean deleteSave(int index) {
		boolean deleted = false;

		lastSavedSlot = -1;
		slotSummaries[index] = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1 };

		try {
			recordStore = com.a.a.bp.f.f("gjxcb_l0", true);

			if (recordStore.lv() >= 1) {
				// The snapshot writes the rows as they are, keeping the row just cleared, whereas
				// buildProfileData with isSaving would refill it.
				byte[] data = buildProfileSnapshot();
				recordStore.a(1, data, 0, data.length);
				recordStore.lu();
				System.gc();
				deleted = true;
			}
		} catch (Exception ignore) {

		}
		return deleted;
	}

	/**
	 * Fills itemDescriptions for the chosen menu id, then sets up the fee and prompt. Ids 3, 4, 7,
	 * 11 and 13 have no case in selectPayCode, so they keep the fee and message code of the
	 * previous selection.
	 */
	private static void selectPurchaseItem() {
		scrollX = 20;
		switch (menuIds[menuCursor]) {
		case 0:
			itemDescriptions = new String[] { "\u8bd7\u5c9a\u660f\u8ff7\u88ab\u5b7d\u6c14\u5305\u56f4\u547d\u60ac\u4e00\u7ebf\uff0c\u5e2e\u52a9\u695a\u4e91\u751f\u9a71\u6563\u5b7d\u6c14\u62b1\u56de\u672a\u5a5a\u59bb\uff08\u9644\u8d605000\u91d1\u94b1\uff09 " };
			break;
		case 1:
			itemDescriptions = new String[] { "\u5e7b\u5316\u6210\u5251\uff0c\u7a7f\u8d8a\u969c\u788d\uff0c\u4e0d\u9047\u654c\uff01\u9644\u8d603000\u91d1\u94b1 " };
			break;
		case 2:
			itemDescriptions = new String[] { "\u968f\u610f\u5f00\u542f\u4e0a\u53e4\u5b9d\u7bb1\u5c06\u9690\u79d8\u4e4b\u5b9d\u4e00\u7f51\u6253\u5c3d\uff0c\u9644\u8d603000\u91d1\u94b1 " };
			break;
		case 3:
			itemDescriptions = new String[] { "\u5168\u4f53\u6210\u5458\u63d0\u53473\u7ea7\u3002\u5305\u542b\u79bb\u961f\u6210\u5458\uff01 " };
			break;
		case 4:
			itemDescriptions = new String[] { "\u7a81\u7834\u540e\u5168\u4f53\u4eba\u7269\u5747\u53ef\u5347\u81f3\u6700\u9ad899\u7ea7\u3002 " };
			break;
		case 5:
			itemDescriptions = new String[] { "\u7acb\u5373\u83b7\u5f9720000\u91d1\u94b1\uff0c\u9644\u8d602000\u91d1\u94b1 " };
			break;
		case 6:
			itemDescriptions = new String[] { "\u7acb\u5373\u83b7\u5f973\u4e2a\u7ec8\u6781\u661f\u8fb0\u77f3\uff0c\u5a01\u529b\u5de8\u5927\u6218\u6597\u529b\u77ac\u95f4\u63d0\u5347\uff0c\u767e\u5206\u767e\u9576\u5d4c\u6210\u529f\uff0c\u9644\u8d603000\u91d1\u94b1 " };
			break;
		case 7:
			itemDescriptions = new String[] { "\u65b9\u4fbf\u5feb\u6377\uff0c\u4efb\u4f55 ",
					"\u5730\u65b9\uff0c\u60f3\u5b58\u5c31\u5b58\u3002 " };
			break;
		case 8:
			itemDescriptions = new String[] { "\u7acb\u5373\u83b7\u5f97100\u4e2a\u661f\u8fb0\u539f\u529b\uff0c\u83b7\u53d6\u65e0\u5c3d\u795e\u529b\uff0c\u9644\u8d602000\u91d1\u94b1 " };
			break;
		case 9:
			itemDescriptions = new String[] { "\u79d2\u6740\u5168\u90e8\u654c\u4eba\uff0c\u6218\u5229\u54c1\u6b63\u5e38\u83b7\u5f97\uff0c\u9644\u8d603000\u91d1\u94b1 " };
			break;
		case 10:
			itemDescriptions = new String[] { "\u5168\u5458\u6ee1\u8840\u590d\u6d3b \u5e76\u83b7\u8d603000\u91d1\u94b1 " };
			break;
		case 11:
			itemDescriptions = new String[] { "\u88c5\u5907\u7b49\u7ea7\u9650\u5236\u53d6\u6d88 ",
					"\u597d\u88c5\u5907\u4efb\u610f\u7a7f\uff01 " };
			break;
		// The shop (id 12) opens a sub-list on the same screen and returns before any payment
		// setup.
		case 12:
			shopOpen = true;
			inMenu = true;
			GameWorld.playMusic(GameWorld.currentMusic);
			return;
		case 13:
			itemDescriptions = new String[] { "\u5f00\u542f\u540e\u7eed\u5168", "\u90e8\u5267\u60c5\u3002" };
			break;
		case 14:
			itemDescriptions = new String[] { "\u6253\u602a\u83b7\u5f97\u7ecf\u9a8c\u7ffb\u500d\uff0c\u8f7b\u677e\u7a81\u7834\u5347\u7ea7\u74f6\u9888\uff0c\u9644\u8d603000\u91d1\u94b1 " };
			break;
		case 16:
			itemDescriptions = new String[] { "\u51dd\u7ed3\u5730\u6c14\u800c\u6210\uff0c\u83b7\u53d6\u540e\u9576\u5d4c\u66ff\u6362\u5931\u8d25\uff0c\u5251\u8eab\u539f\u6709\u661f\u8fb0\u77f3\u65e0\u635f\u4f24\uff0c\u9644\u8d603000\u91d1\u94b1 " };
			break;
		// Unknown ids get an empty description and no pay code or prompt.
		default:
			itemDescriptions = new String[] { "" };
			return;
		}

		selectPayCode();
		buildPayPrompt();
	}

	/**
	 * Stores index in itemSlots[group] and shows record name group under a headline picked by
	 * index: -1 and 0 have their own texts, anything else uses text 91.
	 */
	public static void showStatusEffect(byte group, byte index) {
		effectActive = true;
		effectKind = -1;
		effectParam = group;
		switch (index) {
		case -1:
			popupTiles = GameWorld.texts[108];

			break;
		case 0:
			popupTiles = GameWorld.texts[109];

			break;
		default:
			popupTiles = GameWorld.texts[91];
			break;
		}

		setItemSlot(group, index);
		effectTick = 0;
	}

	/**
	 * List mode repaints the screen being left underneath the box; detail mode clears the screen
	 * and draws the marquee and the current purchase status.
	 */
	private void paintPurchase(o g) {
		if (inMenu) {
			switch (savedState) {
			case 8:
				battleScene.paint(g);
				break;
			case 10:

				TileMap.paintMap(g, TileMap.getScrollX(), TileMap.getScrollY());
				UiRenderer.drawScene(g);

				break;
			}

			UiRenderer.drawButtons(g, true, true);
			// One to three entries are drawn as fixed rows 28 pixels apart; the box is taller when
			// SMS is on.
			if (menuIds.length <= 3) {
				if (smsEnabled) {
					UiRenderer.drawBoxStyle(g, 92, 270, 176, 213, 6);
				} else {
					UiRenderer.drawBoxStyle(g, 92, 218, 176, 204, 6);
				}
			} else {
				UiRenderer.drawBoxStyle(g, 92, 218, 176, 204, 6);

			}
			if (shopOpen) {
				for (int i = 0; i < shopIcons.length; i++) {
					UiRenderer.drawFrame(g, 150, i * 30 + 287, 60, shopCursor == i ? 2 : 1);
					UiRenderer.drawGlyphs(g, GameWorld.texts[shopIcons[i]], 180, i * 30 + 290 + 8,
							12758616, 3);
				}
				return;
			}
			if (menuIds.length <= 3) {
				for (int i = 0; i < menuIds.length; i++) {
					UiRenderer.drawBoxStyle(g, 112, i * 28 + 280, 120, 26,
							i == menuCursor ? 14 : 15);
					UiRenderer.drawText(g, menuNames[menuIds[i]], 172, i * 28 + 280 + 13, 3,
							i == menuCursor ? 9549003 : 16381930);
				}
			} else {

				// Longer lists show a window of six rows. Near the end the window is the last six,
				// so with eight entries a cursor of 5 starts it at 2; otherwise it starts three
				// rows above the cursor, so a cursor of 4 starts it at 1.
				if (menuCursor >= menuIds.length - 3) {
					int top = menuIds.length - 6;
					for (int i = top; i < menuIds.length; i++) {
						UiRenderer.drawBoxStyle(g, 112, (i - top) * 30 + 237, 120, 22,
								i == menuCursor ? 15 : 16);
						UiRenderer.drawText(
								g,
								menuNames[menuIds[i]],
								172,
								(i - top) * 30 + 238 + 11,
								3,
								menuNames[menuIds[i]].equals("联网挑战") ? 0xff0000
										: i == menuCursor ? 9549003
												: 16381930
								);
					}
				} else {
					int top;
					if (menuCursor <= 3) {
						top = 0;
					} else {
						top = menuCursor - 3;
					}
					for (int i = top; i < top + 6; i++) {
						UiRenderer.drawBoxStyle(g, 112, (i - top) * 30 + 237, 120, 22,
								i == menuCursor ? 15 : 16);
						UiRenderer.drawText(
								g,
								menuNames[menuIds[i]],
								172,
								(i - top) * 30 + 238 + 11,
								3,
								menuNames[menuIds[i]].equals("联网挑战") ? 0xff0000
										: i == menuCursor ? 9549003
												: 16381930);
					}
				}
			}
			// A single entry gets no scroll bar.
			if (menuIds.length <= 3) {
				if (menuIds.length != 1)
					UiRenderer.drawScrollBar(g, 250, 285, 168, menuIds.length, menuCursor, 0, 4941954);

			} else {
				UiRenderer.drawScrollBar(g, 250, 236, 168, menuIds.length, menuCursor, 0, 4941954);
			}
		} else {
			UiRenderer.fillBackground(g, 2634042);
			drawSpendMarquee(g);
			switch (purchaseStatus) {
			case STATUS_NOT_PURCHASE:
				drawPurchaseInfo(g);
				break;

			case STATUS_PURCHASE_OK:
				drawStatusText(g, "购买成功!", "请注意存盘");
				UiRenderer.drawTitles(g, "确定", "", 12758616);
				break;

			case STATUS_PURCHASE_WAITING:

				// While waiting, the text changes when the spend cap has been reached, since no
				// message is sent then.
				if (isSpendLimitReached()) {
					drawStatusText(g, "请稍候", "");

				} else {
					drawStatusText(g, "发送中,请稍候", "");

				}
				break;
			case STATUS_PURCHASE_FAILED:

				drawStatusText(g, "购买失败!", "重新购买？");
				UiRenderer.drawTitles(g, "点播", "返回", 0xff00);
				break;

			case STATUS_PURCHASE_UNKNOWN:

				drawStatusText(g, "游戏更新", "请稍后");

				break;
			}

		}

	}

	/**
	 * The second argument is used as the text colour.
	 */
	private static void drawLoadingLabel(o g, int y) {
		UiRenderer.drawText(g, "读取中  ", 300, 615, 40, y);
	}

	public static boolean isKeyDown(int keyCode) {
		return (keyState & keyCode) != 0;
	}

	/**
	 * Tests bit id % 64 of word id / 64 in ownedBits; markChestOpened sets it.
	 */
	public static boolean isChestOpened(short id) {
		return (ownedBits[id / 64] & (1L << (id % 64))) != 0L;
	}

	/**
	 * Maps device key codes to single bits of keyState; digit key n gives bit 1 << n. The masks
	 * tested elsewhere are ORs of these: 196640 = 131072|65536|32 (codes -6, -5 and key 5), 458784
	 * adds 262144 (code -7), 16388 = 16384|4 (code -1, key 2), 33024 = 32768|256 (code -2, key 8),
	 * 4112 = 4096|16 (code -3, key 4), 8256 = 8192|64 (code -4, key 6); key 0 (1) shows the hint,
	 * key 9 (512) starts the sword flight and 1536 = 1024|512 (# or 9) lands it.
	 */
	private static int mapKey(int keyCode) {
		switch (keyCode) {
		case -7:
			return 262144;

		case -6:
			return 131072;

		case -5:
			return 65536;

		case -4:
			return 8192;

		case -3:
			return 4096;

		case -2:
			return 32768;

		case -1:
			return 16384;

		case 35:
			return 1024;

		default:
			return keyCode >= 48 && keyCode <= 57 ? 1 << (keyCode - 48) : 0;
		}
	}

	/**
	 * Sets the first state through setState so the logo entry hook loads its images.
	 */
	private static void initGame() {

		smsEnabled = true;
		firstRun = true;
		setState(1);

		serviceNumber = "10086";

	}

	/**
	 * 点亮图鉴
	 * 
	 * @param id
	 */
	public static void setFlag(byte id) {
		// Besides setting the bit, ids 1, 2, 3, 4 and 16 each count once as an achievement: the
		// first setFlag(3) sets bit 3 of rewardMask, adds 1 to achievementCount and saves the
		// profile; later calls change nothing there.
		if (id > -1) {
			flagBits |= (1L << id);
		}
		if ((id == 1 || id == 2 || id == 3 || id == 4 || id == 16)
				&& (rewardMask & (1 << id)) == 0) {
			rewardMask |= (1 << id);
			achievementCount++;
			saveProfile(false);
		}
	}

	/**
	 * Scrolls the cap notice right to left by 2 pixels a frame, drawn at x = 360 - scrollX, and
	 * restarts it after 760 so the whole line leaves the screen first. It shows the running total
	 * itemCounts[17] until the cap is reached.
	 */
	private static void drawSpendMarquee(o g) {
		if (spendLimit > 0) {
			if (isSpendLimitReached()) {
				UiRenderer.drawText(g,
						"您已达到最高消费金额,本游戏将不再收取任何形式的费用.",
						360 - scrollX, 2, 20, 0xff00);
			} else {
				UiRenderer.drawText(
						g,
						"消费上限:"
								+ spendLimit
								+ "元,您已消费:"
								+ itemCounts[17]
								+ "元,达到消费上限后不再收取任何形式的费用.", 360 - scrollX, 2, 20,
						0xff0000);
			}
			scrollX += 2;
			if (scrollX > 760) {
				scrollX = 0;
			}
		}
	}

	private static void markChestOpened(short id) {
		ownedBits[id / 64] |= (1L << (id % 64));
	}

	/**
	 * The name chooses the parser: gjxcb_l1 and gjxcb_l2 are save slots that also set
	 * saveFileIndex so readSaveData takes the right summary row, and any other name is read as the
	 * profile. Returns true only when record 1 was present and not empty.
	 */
	private static boolean loadRecord(String rmsName) {
		boolean loaded = false;
		try {
			recordStore = com.a.a.bp.f.f(rmsName, true);
			if (recordStore.lv() >= 1 && recordStore.bO(1) != 0) {
				byte[] data = recordStore.bP(1);
				if (rmsName.equals("gjxcb_l1")) {
					saveFileIndex = 0;
					readSaveData(data);
				} else if (rmsName.equals("gjxcb_l2")) {
					saveFileIndex = 1;
					readSaveData(data);
				} else {
					readProfileData(data);
				}

				System.gc();
				loaded = true;
			}
			recordStore.lu();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return loaded;
	}

	/**
	 * Writes the save for the given name, then also writes the profile through a second call;
	 * saving gjxcb_l2 sets saveFileIndex 1, writes the save, then fills summary row 1 while
	 * writing gjxcb_l0. Returns true only if both writes succeed.
	 */
	public static boolean saveRecord(String rmsName) {
		boolean saved = false;
		try {
			recordStore = com.a.a.bp.f.f(rmsName, true);
			boolean isNewRecord = recordStore.lv() < 1;

			byte[] data;

			if (rmsName.equals("gjxcb_l1")) {
				saveFileIndex = 0;
				data = buildSaveData();
			} else if (rmsName.equals("gjxcb_l2")) {
				saveFileIndex = 1;
				data = buildSaveData();
			} else {
				// Profile saves also copy the current party and levels into
				// slotSummaries[saveFileIndex], so the slot list matches the last save.
				data = buildProfileData(saveFileIndex, true);
			}
			if (isNewRecord) {
				recordStore.e(data, 0, data.length);
			} else {
				recordStore.a(1, data, 0, data.length);

			}

			recordStore.lu();

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
			return saved;
		}
		// 存档后同时保存存档概要
		if (rmsName.equals("gjxcb_l0") || saveRecord("gjxcb_l0")) {
			saved = true;
		}
		return saved;
	}

	/**
	 * Integer division: a price of 6 with a fee of 3 gives 2 messages, a price of 2 with a fee of
	 * 8 gives 0.
	 */
	private static int getSmsCount(int menuId) {
		return itemPrices[menuId] / feePerSms;
	}

	/**
	 * Owned items keep the old prompt and layout, since drawPurchaseInfo shows an already-owned
	 * notice for them. Otherwise the order is: spend cap reached, start of a multi-message round,
	 * single message, then progress within a round.
	 */
	private static void buildPayPrompt() {
		if (!isPurchased(menuIds[menuCursor])) {
			if (isSpendLimitReached()) {
				payPrompt = new String[] { "您已达消费上限立即免费获得?" };
			} else {
				// With a price of 6 and a fee of 3 the first screen asks for message 1 of 2; after
				// one credited send getSentSmsCount is 1, so the progress prompt reports 1 sent
				// and 2 - 1 = 1 left.
				if (isSmsRoundStart()) {
					if (getSmsCount(menuIds[menuCursor]) > 1) {
						payPrompt = new String[] { "资费"
								+ getPrice(menuIds[menuCursor]) + "元，需发送"
								+ getSmsCount(menuIds[menuCursor]) + "条扣费短信。请点击点播第"
								+ (getSentSmsCount() + 1) + "条。您将选择使用由" + providerName
								+ "提供的" + itemLabel + "，信息费"
								+ feePerSms + "元/条(不含通信费)，"
								+ "继续点播开始享受服务，返回则不扣费。客服电话：" + hotline };

					} else {
						if (menuIds[menuCursor] == 13) {
							payPrompt = new String[] { "只需付费"
									+ feePerSms + "元即可开启后续关卡。" };
						} else {
							if (menuIds[menuCursor] == 6) {
								payPrompt = new String[] { "只需付费" + feePerSms
										+ "元。" };
							} else {
								payPrompt = new String[] { "只需付费"
										+ feePerSms
										+ "元即可购买。" };
							}
						}
					}
				} else {

					payPrompt = new String[] { "你已成功发送" + getSentSmsCount() + "条，"
							+ "还需发送"
							+ (getSmsCount(menuIds[menuCursor]) - getSentSmsCount())
							+ "条。" };
				}
			}

			layoutPurchaseText();
		}
	}

	/**
	 * 熄灭图鉴
	 * 
	 * @param id
	 */
	public static void clearFlag(byte id) {
		if (id > -1) {
			flagBits = flagBits & ~(1L << id);
		}
	}

	private void drawTextLines(o g) {
		// Draws at most one page of wrapped lines starting at lineScroll, each fontHeight + 5
		// pixels below the last.
		for (int i = lineScroll; i < (lineCount > linesPerPage ? linesPerPage
				: lineCount)
				+ lineScroll; i++) {
			if (i < visibleLines) {
				drawChars(g,
						textLines[i], 0, textLines[i].length, 180, (i - lineScroll)
								* (GameText.fontHeight + 5) + 15, 17, 9554873);
			} else {
				drawChars(g,
						textLines[i], 0, textLines[i].length, 180, (i - lineScroll)
								* (GameText.fontHeight + 5) + 15, 17, 9554873);
			}

		}

		// When the text is longer than a page, arrows blink for 7 of every 16 frames at the top
		// (if scrolled down) and the bottom (if more lines follow).
		if ((linesPerPage < lineCount) && (frameTick % 16 > 8)) {
			g.setColor(9554873);
			if (lineScroll > 0) {
				g.e(180, 2, 190, 7, 170, 7);
			}
			if (lineScroll + linesPerPage < lineCount) {
				g.e(180, 630, 190, 625, 170, 625);
			}
		}
	}

	/**
	 * Tests the unlockWeapon bit for id in unlockedBits.
	 */
	public static boolean isWeaponUnlocked(short id) {
		return (unlockedBits[id / 64] & (1L << (id % 64))) != 0L;
	}

	/**
	 * Adds the experience at once; the headline joins the member's name glyphs with text 113 and
	 * the popup shows the amount.
	 */
	public static void showExpGain(int member, int exp) {
		effectActive = true;
		effectKind = -2;
		effectValue = exp;

		GameData.addExp(member, exp);
		int headLength = GameWorld.texts[GameData.memberNameIds[member]].length;
		int tailLength = GameWorld.texts[113].length;
		popupTiles = new short[headLength + tailLength];
		System.arraycopy(GameWorld.texts[GameData.memberNameIds[member]], 0, popupTiles, 0, headLength);
		System.arraycopy(GameWorld.texts[113], 0, popupTiles, headLength, tailLength);
		effectTick = 0;
	}

	private void drawPurchaseInfo(o g) {
		// In the middle of a round the page always shows the text with the send label; at the
		// start of a round an owned item gets a notice instead.
		if (!isSmsRoundStart()) {
			drawTextLines(g);
			UiRenderer.drawTitles(g, "点播", "返回", 0xffffff);
		} else {

			if (!isPurchased((int) menuIds[menuCursor])) {
				drawTextLines(g);
				UiRenderer.drawTitles(g, "确定", "返回", 0xffffff);
			} else {

				UiRenderer.drawText(g, "此功能已成功开启", 180, 298, 17, 7606918);
				UiRenderer.drawText(g, "无需重复购买", 180, 322, 17, 7606918);
				UiRenderer.drawTitles(g, "确定", "返回", 0xffffff);
			}

		}

	}

	public static void unlockWeapon(short id) {
		unlockedBits[id / 64] |= (1L << (id % 64));
	}

	public static void showLevelUp(int member, int level) {
		effectActive = true;
		effectKind = -6;
		effectValue = level;
		popupTiles = GameWorld.texts[GameData.memberNameIds[member]];

		effectTick = 0;
	}

	/**
	 * Phase 0 reloads the banner if it has been released; phase 1 shows a plain loading label
	 * while tickLogo loads.
	 */
	private void paintLogo(o g) {
		UiRenderer.fillBackground(g, 0xffffff);
		switch (introPhase) {
		case 0:
			if (bannerImages[0] == null) {
				loadLogo();
			}
			UiRenderer.drawImage(g, bannerImages[0], 0, 180, 638, 33);

			UiRenderer.drawImage(g, GameWorld.logoImage, 0, 180, 320, 3);

			break;
		case 1:
			UiRenderer.fillBackground(g, 0);

			drawLoadingLabel(g, 0xffffff);
			break;
		}
	}

	/**
	 * 隐藏物品
	 * 
	 * @param id
	 */
	public static void hideItem(byte id) {
		// A set bit hides the item: isItemVisible tests for a clear bit and showItem clears it.
		if (id > -1) {
			hiddenBits[id / 64] |= (1L << (id % 64));
		}
	}

	/**
	 * Type 8 starts talking with the NPC and remembers it; type 32 remembers the object for
	 * openChest and drawItemHint; type 64 fires the sprite's event at once and clears the pending
	 * type.
	 */
	public static void selectObject(int index, int itemType) {
		pendingItemType = itemType;
		if (pendingItemType == 8) {
			selectedItem = index;
			selectedIndex = GameWorld.sprites[index].getNpcId();
			Dialog.startTalk(GameWorld.sprites[index], (byte) 6, false);
		} else if (pendingItemType == 32) {
			selectedItem = index;
			selectedIndex = GameWorld.sprites[index].getObjectId();
		} else if (pendingItemType == 64) {
			Dialog.triggerEvent(GameWorld.sprites[index].eventId);
			pendingItemType = -1;
		}

	}

	private static void paintSplash(o g) {
		UiRenderer.fillBackground(g, whiteColor);
		UiRenderer.drawImage(g, GameWorld.logoImage, 0, 180, 320, 3);
	}

	/**
	 * With Dialog.slideImageId at -1 the image scrolls down; otherwise black bars close over the
	 * image, the next image is loaded, and the bars open again.
	 */
	private static void paintSlideshow(o g) {
		if (Dialog.slideshowActive && backgroundImage != null) {
			UiRenderer.fillBackground(g, 0);

			if (Dialog.slideImageId == -1) {
				if (!scrollDone) {
					// The scroll moves 2 pixels a frame until a tall image (640 or more) reaches y
					// 0 or a shorter one has its middle at 320, then starts a 40-frame wait. A
					// 400-pixel image stops once scrollY + 200 reaches 320.
					if (backgroundImage.getHeight() >= 640) {
						if (scrollY >= 0) {
							Dialog.slideWait = 40;
							scrollDone = true;

						} else {
							scrollY += 2;
						}
					} else {
						if (scrollY + (backgroundImage.getHeight() >> 1) >= 320) {
							Dialog.slideWait = 40;
							scrollDone = true;

						} else {
							scrollY += 2;
						}
					}
				}
				UiRenderer.drawImage(g, backgroundImage, 0, (360
						- backgroundImage.getWidth() >> 1), scrollY, 0);

			} else {
				int tempY = 640 - scrollY - backgroundImage.getHeight()
						+ Dialog.slideScroll;
				if ((tempY + backgroundImage.getHeight()) >> 1 >= 320) {
					Dialog.slideWait = 20;
				} else {
					Dialog.slideScroll += 2;
				}
				if (slideDone) {
					slideOffset -= 2;
					if (slideOffset <= 0) {
						slideOffset = 0;
					}

				} else {
					// After delayFrames runs out the bars grow 3 pixels a frame; when slideOffset
					// + scrollY reaches 320 the image "/h/" + slideImageId is loaded and slideDone
					// makes the bars shrink 2 pixels a frame.
					if (tempY >= scrollY) {
						tempY = scrollY;

						if (delayFrames == 0) {
							slideOffset += 3;
							if (slideOffset + scrollY >= 320) {
								slideOffset = 320;
								backgroundImage = GameWorld.loadImage(
										("/h/" + Dialog.slideImageId));

								slideDone = true;
							}
						} else {
							delayFrames--;
						}
					}
				}
				if (slideDone) {

					UiRenderer.drawImage(g, backgroundImage, 0, 0, 0, 0);
					UiRenderer.fillColorRect(g, (360 - backgroundImage.getWidth() >> 1),
							(640 - backgroundImage.getHeight() >> 1),
							360, slideOffset, 0);
					UiRenderer.fillColorRect(g, 0, 640 - slideOffset,
							360, slideOffset, 0);

				} else {
					UiRenderer.drawImage(g, backgroundImage, 0, 0, tempY, 0);

					UiRenderer.fillColorRect(g, (360 - backgroundImage.getWidth() >> 1),
							640 - backgroundImage.getHeight() >> 1,

							360, scrollY + slideOffset, 0);

					UiRenderer.fillColorRect(g, 0, 640 - scrollY
							- slideOffset, 360, scrollY + slideOffset, 0);
				}
			}

		}

	}

	public static boolean isItemVisible(byte id) {
		return (hiddenBits[id / 64] & (1L << (id % 64))) == 0L;
	}

	/**
	 * The title version asks whether to turn the music on; the in-menu version draws the menu
	 * frame with the spending info.
	 */
	private void paintSoundPrompt(o g) {

		if (titleScreen) {
			UiRenderer.fillBackground(g, 0);
			UiRenderer.drawText(g, "是否开启音乐?", 180, 320, 33, 12758616);
			UiRenderer.drawTitles(g, "是", "否", 12758616);
		} else {
			drawMenuFrame(g);
			UiRenderer.drawButtons(g, true, true);
			GameMenuScreen.drawSpendInfo(g);

		}

	}

	/**
	 * True when bit ri of tagBits is clear; setTag and clearTag change it.
	 */
	public static boolean isTagClear(byte ri) {
		return (tagBits & (1L << ri)) == 0L;
	}

	private static void drawMenuBackground(o g) {
		UiRenderer.fillBackground(g, 0xffffff);
		UiRenderer.drawImage(g, bannerImages[2], 0, 180, 0, 17);
	}

	/**
	 * Title mode blinks the prompt for 8 of every 16 frames; menu mode pulses the arrows between
	 * two widths every 6 frames and draws row menuItems[menuCursorByte] of the panel strip.
	 */
	private void paintMainMenu(o g) {

		UiRenderer.fillBackground(g, 0);

		if (titleScreen) {
			drawMenuBackground(g);
			if (frameTick % 16 < 8) {
				UiRenderer.drawOutlinedText(g, "-点击屏幕继续-", 180, 632, 65, 0, 0xffffff);

			}
		} else {
			drawMenuBackground(g);

			if (frameTick % 12 < 6) {
				drawArrows(g, 180 - GameMenuScreen.panelImage.getWidth() / 2
						- 20, 440, GameMenuScreen.panelImage.getWidth() + 40, 3);
			} else {
				drawArrows(g, 180 - GameMenuScreen.panelImage.getWidth() / 2
						- 24, 440, GameMenuScreen.panelImage.getWidth() + 48, 3);

			}
			UiRenderer.drawImageRotated(g, GameMenuScreen.panelImage, 0, menuItems[menuCursorByte] * 17, bannerWidth, 17, 0, 180 - (bannerWidth >> 1), 428);

			UiRenderer.updateParticles(g);
			UiRenderer.drawButtons(g, true, false);

		}
	}

	/**
	 * Adds 100 to GameMenuScreen.gold; credited when purchase id 8 completes.
	 */
	private static void addStarPower() {
		GameMenuScreen.gold += 1 * 100;
	}

	private void drawMenuFrame(o g) {
		UiRenderer.fillBackground(g, 0);
		drawMenuBackground(g);
		UiRenderer.drawDefaultPanel(g);
		drawMenuLabel(g, menuItems[menuCursorByte]);

		if (currentState == 4) {
			UiRenderer.drawImageRotated(g, GameMenuScreen.panelImage, 0, menuItems[menuCursorByte] * 17, bannerWidth, 17, 0, 180 - (bannerWidth >> 1), 606);
		}

	}

	/**
	 * Fire turns the page pendingTimer once it has shown for 4 frames, and leaves for the loading
	 * step after page 4. A right-soft press skips the intro only while pendingTimer is 4 or less.
	 */
	private static void tickIntro() {
		if (consumeKey(262144) && pendingTimer <= 4) {
			fadeToState(7);

		}

		// After a page turn frameTick is set to -5; counting up, it reaches -1 four frames later
		// and the page counter rises, then at 4 the next press is allowed again.
		if (frameTick == -1) {
			pendingTimer++;
		} else {
			if (frameTick == 4) {
				menuArmed = true;
			} else {
				if (frameTick > 4) {
					if (consumeKey(196640) && menuArmed) {
						if (pendingTimer > 4) {
							fadeToState(7);

						} else {
							menuArmed = false;
							frameTick = -5;
						}

					}
				}
			}
		}
	}

	/**
	 * Puts the save-select screen on slot 0, step 0, with the first choice highlighted.
	 */
	private static void initSaveSelect() {
		selectedSlot = 0;
		slotCursor = 0;
		confirmCursor = 0;

	}

	private static void tickSaveSelect() {
		switch (slotCursor) {
		case 0:
			// 12368 is 4112 | 8256, so left or right switches between the two slots.
			if (consumeKey(12368)) {

				selectedSlot = (byte) ((selectedSlot + 1) % 2);

			} else if (consumeKey(196640)) {
				// A partyMax of -1 marks a slot with no save.
				if (slotSummaries[selectedSlot][4] == -1) {
					slotCursor = 1;
				} else {
					slotCursor = 2;
				}
			} else if (consumeKey(262144)) {
				setState(4);
			}
			break;
		case 1:

			if (consumeKey(196640)) {
				// 新游戏
				startGameRequested = true;
				nextAction = 1;
				loadRequested = false;
				fadeToState(7);
			} else if (consumeKey(262144)) {
				slotCursor = 0;
			}
			break;

		case 2:

			// 49412 is 16388 | 33024, so up or down switches between continue and delete.
			if (consumeKey(49412)) {

				confirmCursor = (byte) ((confirmCursor + 1) % 2);

			} else if (consumeKey(196640)) {

				if (confirmCursor == 0) {// 继续游戏

					startGameRequested = false;
					loadRequested = true;

					nextAction = -100;
					fadeToState(7);
				} else {
					// 删除存档
					slotCursor = 3;
				}
			} else if (consumeKey(262144)) {
				slotCursor = 0;
				confirmCursor = 0;
			}

			break;
		case 3:

			if (consumeKey(196640)) {

				deleteSave(selectedSlot);

				slotCursor = 0;
				confirmCursor = 0;

			} else if (consumeKey(262144)) {
				slotCursor = 2;
				confirmCursor = 0;
			}
			break;

		}

	}

	/**
	 * listScrollMax is length - 5. With 10 entries that is 5 offsets (0 to 4) of 6 rows, the last
	 * showing entries 4 to 9; with 4 entries it is -1, so one offset of 4 rows is used. Other menu
	 * ids keep the previous listEntries.
	 */
	private static void initTextPage() {
		listOffset = 0;
		switch (menuItems[menuCursorByte]) {
		case 3:
			listEntries = GameText.helpTexts;
			break;
		case 4:
			listEntries = GameText.infoTexts;
			break;
		}
		listScrollMax = listEntries.length - 6 + 1;
		if (listScrollMax > 0) {
			listVisible = listScrollMax;
			listRows = 6;
		} else {
			listVisible = 1;
			listRows = listEntries.length;
		}
	}

	private static void tickTextPage() {
		// isKeyDown does not consume the key, so holding up or down scrolls one line every frame.
		if (isKeyDown(16388)) {
			if (listOffset > 0) {
				listOffset--;
			}
		} else if (isKeyDown(33024)) {
			if (listOffset < listVisible - 1) {
				listOffset++;
			}
		} else if (consumeKey(458784)) {
			setState(4);
			listEntries = null;
		}
	}

	/**
	 * Picks a hint text with MathUtil.randomBetween(0, 6) and copies it into quoteChars for the
	 * loading screen.
	 */
	private static void pickLoadingHint() {
		quote = GameText.getHintText(MathUtil.randomBetween(0, 6));
		quoteChars = new char[quote.length()];
		System.arraycopy(quote.toCharArray(), 0, quoteChars, 0,
				quoteChars.length);

		fadeActive = true;
	}

	/**
	 * Spreads the loading work over separate frames so the loading screen is repainted between
	 * steps; the painted percentage is frameTick * 5, so frame 20, the last step, reads 100%.
	 */
	private void tickLoading() {

		switch (frameTick) {
		case 2:
			GameWorld.stopMusic();
			break;
		case 8:
			if (nextAction == -1) {
				resetWorld();
			}
			Dialog.init();
			break;

		// Frame 3 branches: the intro plays once, a pending battle start builds a new BattleScreen
		// and fades into state 8, and otherwise loading continues.
		case 3:
			if (nextAction == 0) {
				// The intro runs once; the load after it goes on to the area.
				nextAction = -100;
				releaseMenuImages();
				fadeInState(6);
				break;
			}

			if (!newGameFlag && !loadFlag) {
				break;
			}
			GameWorld.stopMusic();
			GameWorld.clearMap();
			battleScene = new BattleScreen();
			battleScene.start();
			if (newGameFlag) {
			}
			GameWorld.playMusic((byte) 0);
			fadeInState(8);
			break;
		// A new game resets position, area, flags and party before the world loads at frames 15 to
		// 20.
		case 10:

			if (startGameRequested) {
				releaseMenuImages();

				GameData.startX = 0;
				GameData.startY = 0;
				GameData.mapId = 1;
				newGameFlag = false;
				loadFlag = false;
				saveSlot = 0;
				flagBits = 0L;
				selectedIndex = -1;
				usingPartner = false;

				GameData.resetParty();

				GameData.reset();
				startGameRequested = false;
			}
			break;

		case 12:

			// Loading reads the chosen slot, then the purchase counts, so purchases made after the
			// save are kept, then recomputes the stats of the three members.
			if (loadRequested) {
				releaseMenuImages();
				newGameFlag = false;
				loadFlag = false;
				GameData.resetParty();

				GameData.reset();

				switch (selectedSlot) {
				case 0:
					loadRecord("gjxcb_l1");
					break;
				case 1:
					loadRecord("gjxcb_l2");
					break;

				}
				loadPurchaseRecords();
				for (int x = 0; x < 3; x++) {
					GameData.recalcStats(x);
				}

				loadRequested = false;
			}

			break;

		case 15:
			GameWorld.loadTiles();
			break;
		case 16:
			GameWorld.loadMap();
			break;

		case 17:
			GameWorld.loadActors();
			break;
		case 18:
			GameWorld.loadEffects();
			break;
		case 19:
			GameWorld.loadObjects();
			break;
		case 20:
			Dialog.loadScripts(true);
			GameWorld.stopMusic();
			GameWorld.playMusic(GameWorld.musicForArea(saveSlot));
			pendingItemType = -1;
			System.gc();
			break;
		}
	}

	/**
	 * Ends a fade-in; popupFrame 0 starts the area title showing again.
	 */
	private static void finishFadeIn() {
		popupFrame = 0;
		fadeActive = false;
		transitionActive = false;
		clearKeys();
	}

	/**
	 * Ends a fade-out by entering the waiting state while the screen is covered; setState clears
	 * keys and clearKeys runs once more afterwards.
	 */
	private static void finishFadeOut() {
		setState(pendingPopup);

		fadeActive = false;
		transitionActive = false;
		clearKeys();
	}

	/**
	 * Any open overlay takes the input and blocks the battle update; the effect popup is only
	 * closed while the battle has not finished.
	 */
	private void tickBattle() {
		if (effectActive && !battleScene.finished) {
			if (KeyPadOverlay.consumeTap() || consumeKey(196640)) {
				closeEffect();
			}
		} else if (messageActive) {

			if (KeyPadOverlay.consumeTap() || consumeKey(196640)) {
				advanceMessage();
			}
		} else if (listActive) {
			tickList();
		} else {
			try {
				battleScene.update();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Runs every Dialog updater each tick, unlike tickMap, which stops at the first busy one, and
	 * then lets the open overlay take input.
	 */
	private void tickCutsceneState() {
		GameWorld.drawOrder = MathUtil.sortVisibleByY(GameWorld.drawOrder);

		Dialog.updateScript();

		Dialog.updateMovement();

		Dialog.updateFacing();

		Dialog.updateWait();
		Dialog.updateShake();
		Dialog.updateFade();

		Dialog.updateEmote();

		Dialog.updateEffect();
		if (effectActive) {
			if (KeyPadOverlay.consumeTap() || consumeKey(196640)) {
				closeEffect();
			}
		} else if (messageActive) {
			if (KeyPadOverlay.consumeTap() || consumeKey(196640)) {
				advanceMessage();
			}
		} else if (listActive) {
			tickList();
		}
	}

	/**
	 * Does nothing until the opening animation is done. Up from row 0 wraps to the last row and
	 * shows the last page, so 8 rows with a page of 6 go to cursor 7 with top 2; down past the end
	 * goes back to 0. A one-row list ignores up and down.
	 */
	private static void tickList() {
		if (listAnim >= 4) {
			if (consumeKey(16388)) {
				if (listPageSize > 1) {
					listCursor--;
					if (listTop > 0) {
						if (listCursor - listTop < 0) {
							listTop--;
						}
					}
					if (listCursor < 0) {
						listCursor = listSize - 1;
						listTop = listSize - listPageSize;
						if (listTop < 0) {
							listTop = 0;
						}
					}
				}
			} else {
				if (consumeKey(33024)) {
					if (listPageSize > 1) {
						listCursor++;
						if (listTop + listPageSize < listSize) {
							if (listCursor - listTop > listPageSize - 1) {
								listTop++;
							}
						}
						if (listCursor > listSize - 1) {
							listCursor = 0;
							listTop = 0;
						}
					}
				} else {
					if (consumeKey(196640)) {
						Dialog.next();
						listActive = false;
					}
				}
			}
		}
	}

	private static void enterMap() {
		GameWorld.playMusic(GameWorld.currentMusic);
	}

	/**
	 * Ignores presses until the popup is fully open; when cleanupPending is set, closing also
	 * advances the script.
	 */
	private static void closeEffect() {
		if (effectTick >= popupHeight) {
			if (cleanupPending) {
				Dialog.next();
				cleanupPending = false;
			}
			effectActive = false;
			popupTiles = null;
		}
	}

	private void tickMap() {
		GameWorld.drawOrder = MathUtil.sortVisibleByY(GameWorld.drawOrder);

		// The || chain stops at the first updater that returns true, so later ones skip that
		// frame. Any activity re-arms exitDelay at 3, and input is read again on the fifth quiet
		// frame, once it has counted down through 2, 1, 0 and -1.
		if (Dialog.updateMovement() || Dialog.updateFacing() || Dialog.updateWait() || Dialog.updateShake()
				|| Dialog.updateEmote() || Dialog.updateFade() || Dialog.updateEffect()) {
			exitDelay = 3;
		} else {
			if (exitDelay > -1) {
				exitDelay--;
			} else {
				if (effectActive) {
					if (KeyPadOverlay.consumeTap() || consumeKey(196640)) {
						closeEffect();
					}
				} else if (messageActive) {
					if (KeyPadOverlay.consumeTap() || consumeKey(196640)) {
						advanceMessage();
					}
				} else if (listActive) {
					tickList();
				} else if (usingPartner) {
					Inventory.handleTrigger(GameWorld.partner);

					if (keyState == 0) {
						if (GameWorld.partner.action != 0) {
							GameWorld.partner.setAction((byte) 0);
						}
					}

					if (isKeyDown(4112)) {
						GameWorld.partner.direction = 2;
						if (GameWorld.partner.isInAction((byte) 1)) {

							if (!Inventory.isBlocked(GameWorld.partner, 16)) {
								GameWorld.partner.moveX(-16);
							}
							TileMap.followTarget(GameWorld.partner);
						} else {
							GameWorld.partner.direction = 2;
							GameWorld.partner.setAction((byte) 1);
						}
					} else if (isKeyDown(8256)) {

						GameWorld.partner.direction = 3;
						if (GameWorld.partner.isInAction((byte) 1)) {
							if (!Inventory.isBlocked(GameWorld.partner, 16)) {
								GameWorld.partner.moveX(16);
							}
							TileMap.followTarget(GameWorld.partner);
						} else {
							GameWorld.partner.direction = 3;
							GameWorld.partner.setAction((byte) 1);
						}

					} else if (isKeyDown(16388)) {
						GameWorld.partner.direction = 0;
						if (GameWorld.partner.isInAction((byte) 1)) {
							if (!Inventory.isBlocked(GameWorld.partner, 16)) {
								GameWorld.partner.moveY(-16);
							}
							TileMap.followTarget(GameWorld.partner);
						} else {
							GameWorld.partner.direction = 0;
							GameWorld.partner.setAction((byte) 1);
						}

					} else if (isKeyDown(33024)) {
						GameWorld.partner.direction = 1;
						if (GameWorld.partner.isInAction((byte) 1)) {
							if (!Inventory.isBlocked(GameWorld.partner, 16)) {
								GameWorld.partner.moveY(16);
							}
							TileMap.followTarget(GameWorld.partner);
						} else {
							GameWorld.partner.direction = 1;
							GameWorld.partner.setAction((byte) 1);
						}
					} else {
						// 65568 is 65536 | 32, fire or key 5. Keys 1, 3 and 7 (bits 2, 8 and 128)
						// are consumed and do nothing.
						if (consumeKey(65568)) {
							if (pendingItemType == 8) {
								advanceMessage();
							} else if (pendingItemType == 32) {
								openChest();
							}
						} else if (consumeKey(1536)) {
							GameData.openInventory();
						} else if (consumeKey(1)) {
							showHint(findHintIndex());
						} else if (!consumeKey(2) && !consumeKey(8) && !consumeKey(128)) {
							if (consumeKey(131072)) {
								GameMenuScreen.tabIndex = 0;
								GameMenuScreen.openMenu(0);
							} else if (consumeKey(262144)) {
								openPurchase(1, true);
							}
						}
					}
				} else {
					if (!Inventory.handleTrigger(GameWorld.sprites[GameData.party[0]])) {
						// With no key held, each party member takes the action of the first
						// direction, in the order 2, 3, 0, 1, for which canMove is true.
						if (keyState == 0) {
							for (int a = 0; a < GameData.partyMax + 1; a++) {
								if (GameWorld.sprites[GameData.party[a]].canMove((byte) 2)) {
									if (GameWorld.sprites[GameData.party[a]].action != 2) {
										GameWorld.sprites[GameData.party[a]].setAction((byte) 2);
									}
								} else if (GameWorld.sprites[GameData.party[a]].canMove((byte) 3)) {
									if (GameWorld.sprites[GameData.party[a]].action != 3) {
										GameWorld.sprites[GameData.party[a]].setAction((byte) 3);
									}

								} else if (GameWorld.sprites[GameData.party[a]].canMove((byte) 0)) {
									if (GameWorld.sprites[GameData.party[a]].action != 0) {
										GameWorld.sprites[GameData.party[a]].setAction((byte) 0);
									}

								} else if (GameWorld.sprites[GameData.party[a]].canMove((byte) 1)) {
									if (GameWorld.sprites[GameData.party[a]].action != 1) {
										GameWorld.sprites[GameData.party[a]].setAction((byte) 1);
									}
								}
							}
						}

						// The leader moves 7 pixels per frame, and GameData.step runs only on
						// frames spent in the walk action. When canMove is false the walk action
						// and direction are set without any movement.
						if (isKeyDown(4112)) {
							if (!GameWorld.sprites[GameData.party[0]]
									.canMove((byte) 2)) {
								GameWorld.sprites[GameData.party[0]].setAction((byte) 6);
								GameWorld.sprites[GameData.party[0]].direction = 2;
							} else if (GameWorld.sprites[GameData.party[0]].action == 6) {
								GameData.step();

								if (!Inventory.isBlocked(GameWorld.sprites[GameData.party[0]], 7)) {
									GameWorld.sprites[GameData.party[0]].moveX(-7);
								}
								TileMap.followTarget(GameWorld.sprites[GameData.party[0]]);
							} else {
								GameWorld.sprites[GameData.party[0]].setAction((byte) 6);
								GameWorld.sprites[GameData.party[0]].direction = 2;
							}
						} else if (isKeyDown(8256)) {
							if (!GameWorld.sprites[GameData.party[0]].canMove((byte) 3)) {
								GameWorld.sprites[GameData.party[0]].setAction((byte) 7);
								GameWorld.sprites[GameData.party[0]].direction = 3;
							} else if (GameWorld.sprites[GameData.party[0]].action == 7) {
								GameData.step();

								if (!Inventory.isBlocked(GameWorld.sprites[GameData.party[0]], 7)) {
									GameWorld.sprites[GameData.party[0]].moveX(7);
								}
								TileMap.followTarget(GameWorld.sprites[GameData.party[0]]);
							} else {
								GameWorld.sprites[GameData.party[0]].setAction((byte) 7);
								GameWorld.sprites[GameData.party[0]].direction = 3;
							}
						} else if (isKeyDown(16388)) {
							if (!GameWorld.sprites[GameData.party[0]].canMove((byte) 0)) {
								GameWorld.sprites[GameData.party[0]].setAction((byte) 4);
								GameWorld.sprites[GameData.party[0]].direction = 0;
							} else if (GameWorld.sprites[GameData.party[0]].action == 4) {
								GameData.step();

								if (!Inventory.isBlocked(GameWorld.sprites[GameData.party[0]], 7)) {
									GameWorld.sprites[GameData.party[0]].moveY(-7);
								}
								TileMap.followTarget(GameWorld.sprites[GameData.party[0]]);
							} else {
								GameWorld.sprites[GameData.party[0]].setAction((byte) 4);
								GameWorld.sprites[GameData.party[0]].direction = 0;
							}

						} else if (isKeyDown(33024)) {
							if (!GameWorld.sprites[GameData.party[0]].canMove((byte) 1)) {
								GameWorld.sprites[GameData.party[0]].setAction((byte) 5);
								GameWorld.sprites[GameData.party[0]].direction = 1;
							} else if (GameWorld.sprites[GameData.party[0]].action == 5) {
								GameData.step();

								if (!Inventory.isBlocked(GameWorld.sprites[GameData.party[0]], 7)) {
									GameWorld.sprites[GameData.party[0]].moveY(7);
								}
								TileMap.followTarget(GameWorld.sprites[GameData.party[0]]);
							} else {
								GameWorld.sprites[GameData.party[0]].setAction((byte) 5);
								GameWorld.sprites[GameData.party[0]].direction = 1;
							}
						} else {
							if (consumeKey(1)) {
								GameData.rememberPosition(GameWorld.sprites[GameData.party[0]]);
								showHint(findHintIndex());
							} else {
								// Key 9 needs purchase 1 while SMS is enabled; without it, the
								// purchase opens if firstRun is set, otherwise a banner points to
								// the right soft key.
								if (consumeKey(512)) {
									if (smsEnabled) {
										if (isPurchased(1)) {
											GameData.toggleSwordFlight();

										} else {
											if (firstRun) {
												openPurchase(-1, true);
											} else {
												UiRenderer.showBanner(
														"请先按 右软键",
														0xff0000,
														"开启["
																+ menuNames[1] + "]",
														0xff00);

											}
										}
									} else {

										GameData.toggleSwordFlight();

									}
								} else if (consumeKey(65568)) {
									if (pendingItemType == 8) {
										GameData.rememberPosition(GameWorld.sprites[GameData.party[0]]);
										advanceMessage();
									} else if (pendingItemType == 32) {
										openChest();
									}
								} else if (!consumeKey(2) && !consumeKey(8) && !consumeKey(128)) {
									if (consumeKey(131072)) {
										GameMenuScreen.tabIndex = 0;
										GameMenuScreen.openMenu(0);
									} else if (consumeKey(262144)) {
										GameData.rememberPosition(GameWorld.sprites[GameData.party[0]]);
										openPurchase(1, true);
									}
								}

							}
						}
					}
				}
			}
		}

	}

	/**
	 * Chests with object id 600 or more need purchase 2 while SMS is enabled. A chest already
	 * marked in ownedBits does nothing. Kind 0 is an item, 2 a treasure, 1 equipment with a drop
	 * animation, and 3 money of itemIndex * 100, so index 15 gives 1500.
	 */
	private void openChest() {
		if (!smsEnabled || isPurchased(2) || GameWorld.sprites[selectedItem].getObjectId() < 600) {
			if (!isChestOpened(GameWorld.sprites[selectedItem].getObjectId())) {
				if (GameWorld.sprites[selectedItem].itemKind == 0) {
					showItemGain(GameWorld.sprites[selectedItem].itemKind,
							GameWorld.sprites[selectedItem].itemIndex,
							GameWorld.sprites[selectedItem].itemCount);
				} else if (GameWorld.sprites[selectedItem].itemKind == 2) {
					showTreasureGain(GameWorld.sprites[selectedItem].itemKind,
							GameWorld.sprites[selectedItem].itemIndex,
							GameWorld.sprites[selectedItem].itemCount);
				} else if (GameWorld.sprites[selectedItem].itemKind == 1) {
					GameWorld.dropSprite.setVisible(true);
					// The drop sprite sits 40 pixels below the chest but no lower than the bottom
					// of the view (scrollY + 640).
					GameWorld.dropSprite.setPosition(GameWorld.sprites[selectedItem].x,
							((GameWorld.sprites[selectedItem].y + 40) >= (TileMap.getScrollY() + 640)) ? (TileMap
									.getScrollY() + 640)
									: (GameWorld.sprites[selectedItem].y + 40), (byte) 1);
					if (GameMenuScreen.isEquipType(GameData.itemTable[1][GameWorld.sprites[selectedItem].itemIndex % 100][3])) {
						showEquipGain((byte) 1,
								GameWorld.sprites[selectedItem].itemIndex,
								1, true);

					} else {
						showEquipGain((byte) 1,
								GameWorld.sprites[selectedItem].itemIndex, 1,
								false);
					}
				} else if (GameWorld.sprites[selectedItem].itemKind == 3) {

					showMoneyGain(GameWorld.sprites[selectedItem].itemIndex * 100);

				}

				markChestOpened(GameWorld.sprites[selectedItem].getObjectId());
				GameWorld.sprites[selectedItem].setVisible(false);
				pendingItemType = -1;
			}
		} else {

			if (firstRun) {

				openPurchase(-4, true);
			} else {
				UiRenderer.showBanner("请先按 右软键", 0xff0000,
						("开启[" + menuNames[2] + "]"), 0xff00);

			}

		}

	}

	/**
	 * With no message open the script steps on. Otherwise each press shows the next page from
	 * where the last draw stopped; after the last page the message ends, the selection saved by
	 * showHint comes back, and pending cleanup advances the script.
	 */
	private static void advanceMessage() {
		if (!messageActive) {
			Dialog.step();
		} else {
			if (messageDelay < 2) {
				return;
			}
			if (messageCursor < messageChars.length) {
				messageMark = messageCursor;
			} else {
				messageChars = null;
				messageCursor = 0;
				messageMark = 0;
				messageActive = false;
				messageSticky = false;
				Dialog.resume();
				if (selectedItem == -6) {
					selectedIndex = prevSelectedIndex;
					selectedItem = prevSelectedItem;
				}
				if (cleanupPending) {
					if (GameMenuScreen.headImage != null) {
						GameMenuScreen.headImage = null;
					}
					cleanupPending = false;
					Dialog.next();
				}
			}
		}
	}

	private static void enterMenuLoading() {
		pickLoadingHint();
		newGameFlag = false;
		loadFlag = false;
	}

	/**
	 * Runs on the first tick in state 13: reloads the menu data and images in that one frame and
	 * fades into the main menu.
	 */
	private void tickMenuLoading() {

		GameWorld.stopMusic();
		GameWorld.reloadMenu();
		loadMenuImages();
		GameWorld.playMusic((byte) 2);
		fadeInState(4);
	}

	private static void enterBattleExit() {
		pickLoadingHint();
	}

	/**
	 * Leaves the battle in one tick and returns to the map music; newGameFlag goes on to story
	 * state 9 with the next script step, loadFlag goes back to the map (10). An auto-save runs
	 * when autoSaving is set.
	 */
	private void tickBattleExit() {
		GameWorld.stopMusic();
		battleScene.release();
		battleScene = null;
		GameWorld.restoreMap();
		GameWorld.playMusic(GameWorld.musicForArea(saveSlot));

		if (newGameFlag) {
			fadeInState(9);
			Dialog.next();
		} else if (loadFlag) {
			fadeInState(10);
		}
		if (autoSaving) {
			GameData.autoSave(false);
		}
		newGameFlag = false;
		loadFlag = false;
	}

	/**
	 * Sent messages in the current round: count % messages needed, so a count of 3 with 2 needed
	 * gives 1. It is 0 when the cap is reached, the item is owned (negative count), or the item
	 * needs no message.
	 */
	private static int getSentSmsCount() {
		if (!isSpendLimitReached()) {
			if (itemCounts[menuIds[menuCursor]] >= 0) {
				if (getSmsCount(menuIds[menuCursor]) > 0) {
					return itemCounts[menuIds[menuCursor]]
							% getSmsCount(menuIds[menuCursor]);
				}
			}
		}
		return 0;
	}

	/**
	 * Draws the two slots, then the popup for the current step of the save-select screen.
	 */
	private void paintSaveSelect(o g) {
		drawMenuFrame(g);
		drawSaveSlots(g, selectedSlot);
		UiRenderer.drawButtons(g, true, true);
		switch (slotCursor) {
		case 1: // 新游戏
			UiRenderer.drawStyledBox(g, 102, 300, 156, 40, 15);
			UiRenderer.drawBoxStyle(g, 122, 306, 116, 28, 16);
			UiRenderer.drawText(g, "进入游戏", 180, 320 - GameText.halfFontHeight, 17,
					15986167);
			break;
		case 2: // 读取存档或删除存档
			UiRenderer.drawWindowFrame(g, 102, 280, 156, 80, 2634042, 4);
			UiRenderer.drawBoxStyle(g, 122, 290, 116, 28, confirmCursor == 0 ? 15
					: 16);
			UiRenderer.drawBoxStyle(g, 122, 322, 116, 28, confirmCursor == 1 ? 15
					: 16);
			UiRenderer.drawText(g, "进入游戏", 180, 320 - GameText.halfFontHeight - 16,
					17, confirmCursor == 0 ? 9549003 : 16381930

					);
			UiRenderer.drawText(g, "删除存档", 180, 320 - GameText.halfFontHeight + 16,
					17, confirmCursor == 1 ? 9549003 : 16381930);
			break;
		case 3: // 确认删除
			UiRenderer.drawStyledBox(g, 102, 300, 156, 40, 15);
			UiRenderer.drawText(g, "确认删除?", 180, 320 - GameText.halfFontHeight, 17,
					15986167);
			break;
		}
	}

	/**
	 * Applies the equipment bonus of each of the three members before the menu shows their stats.
	 */
	private static void enterGameMenu() {
		for (int i = 0; i < 3; i++) {
			BattleScreen.applyEquipBonus(i);
		}
	}

	private void tickGameMenu() {
		if (messageActive) {
			if (KeyPadOverlay.consumeTap() || consumeKey(196640)) {
				advanceMessage();
			}
		} else {
			GameMenuScreen.update();
		}
	}

	private static void enterStoryEnd() {
		waitTap = false;
	}

	/**
	 * Waits until frameTick / 2 passes lastStep * 25 + 102, which is frameTick 206 for lastStep 0,
	 * then waits for any key to go back to story state 9. Holding down adds 4 to frameTick each
	 * tick to speed this up.
	 */
	private static void tickStoryEnd() {
		if (waitTap) {
			if (consumeAnyKey()) {
				setState(9);
				Dialog.next();
			}
		} else {
			if ((frameTick >> 1) > (lastStep * 25 + 102)) {
				waitTap = true;

			}
		}

		if (isKeyDown(33024)) {
			frameTick += 4;
		}
	}

	private static void stop() {
		GameWorld.stopMusic();
		running = false;
	}

	private static void tickExitConfirm() {

		// State 44 makes tick() call stop(), which ends the run loop.
		if (consumeKey(196640)) {
			setState(44);

		} else if (consumeKey(262144)) {
			setState(4);
		}
	}

	/**
	 * The order must match readSaveData field for field. The position comes from the partner when
	 * it is in use, otherwise from sprite 0.
	 */
	private static byte[] buildSaveData() {
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);
			if (usingPartner) {
				dataOutputStream.writeShort(GameWorld.partner.x);
				dataOutputStream.writeShort(GameWorld.partner.y);
			} else {
				dataOutputStream.writeShort(GameWorld.sprites[0].x);
				dataOutputStream.writeShort(GameWorld.sprites[0].y);
			}

			dataOutputStream.writeByte(saveSlot);
			dataOutputStream.writeInt(itemSlots.length);
			for (int i = 0; i < itemSlots.length; i++) {
				dataOutputStream.writeByte(itemSlots[i]);
			}

			for (int i = 0; i < 20; i++) {
				dataOutputStream.writeLong(ownedBits[i]);
				dataOutputStream.writeLong(unlockedBits[i]);
				dataOutputStream.writeLong(hiddenBits[i]);
			}
			dataOutputStream.writeBoolean(firstRun);
			dataOutputStream.writeBoolean(guardianEnabled);
			dataOutputStream.writeLong(tagBits);
			dataOutputStream.writeBoolean(GameMenuScreen.godSoldierUnlocked);
			dataOutputStream.writeBoolean(usingPartner);
			dataOutputStream.writeInt(GameData.getMoney());
			dataOutputStream.writeByte(Dialog.chapter);
			dataOutputStream.writeInt(bonusCount);
			dataOutputStream.writeInt(rewardCount);
			dataOutputStream.writeInt(spendCount);
			dataOutputStream.writeShort(BattleScreen.expMultiplier);
			dataOutputStream.writeShort(GameMenuScreen.gold);
			for (byte i = 0; i < 3; i++) {
				dataOutputStream.writeShort(GameMenuScreen.bonusHealth[i]);
				dataOutputStream.writeShort(GameMenuScreen.bonusMana[i]);
				dataOutputStream.writeShort(GameMenuScreen.bonusAttack[i]);
				dataOutputStream.writeShort(GameMenuScreen.bonusDefense[i]);
				dataOutputStream.writeShort(GameMenuScreen.bonusSpeed[i]);
				dataOutputStream.writeShort(GameMenuScreen.bonusSpirit[i]);

			}

			for (int a = 0; a < 3; a++) {
				dataOutputStream.writeInt(GameData.exp[a]);
				dataOutputStream.writeShort(GameData.stats[a][2]);
				dataOutputStream.writeShort(GameData.stats[a][3]);
			}

			for (int a = 0; a < 21; a++) {
				for (int i = 0; i < 13; i++) {
					dataOutputStream.writeShort(GameData.slotTable[a][i]);
				}
			}
			// Skill table sizes are written as single bytes and read back sign-extended, so each
			// count must stay within 0 to 127.
			dataOutputStream.writeByte(GameData.skills.length);
			for (int i = 0; i < GameData.skills.length; i++) {
				dataOutputStream.writeByte(GameData.skills[i].length);
				for (int j = 0; j < GameData.skills[i].length; j++) {
					dataOutputStream.writeShort(GameData.skills[i][j]);
				}
			}
			for (int i = 0; i < 96; i++) {
				for (int j = 0; j < 19; j++) {
					dataOutputStream.writeShort(GameData.inventory[i][j]);
				}
			}

		} catch (IOException ignore) {
		}
		return byteArrayOutputStream.toByteArray();
	}

	/**
	 * Same layout as buildProfileData, but the summary rows are written as they stand; deleteSave
	 * uses it so the row it just cleared is kept empty.
	 */
	private static byte[] buildProfileSnapshot() {
		ByteArrayOutputStream byteArrayOutputStream = null;
		try {
			byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);
			dataOutputStream.writeByte(lastSavedSlot);
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < slotSummaries[i].length; j++) {
					dataOutputStream.writeByte(slotSummaries[i][j]);
				}
			}
			dataOutputStream.writeByte(bestLevel);
			dataOutputStream.writeByte(bestStage);
			dataOutputStream.writeByte(achievementCount);
			dataOutputStream.writeByte(lastLevel);
			dataOutputStream.writeByte(lastStage);
			dataOutputStream.writeInt(rewardTotal);
			dataOutputStream.writeInt(rewardMask);
		} catch (IOException ignore) {
		}
		return byteArrayOutputStream.toByteArray();
	}

	private static void resetTouch() {
		KeyPadOverlay.touchX = -1;
		KeyPadOverlay.touchY = -1;
	}

	/**
	 * Draws listRows entries starting at listOffset, 24 pixels apart, beside a scroll bar of
	 * listVisible positions.
	 */
	private void paintTextPage(o g) {
		drawMenuFrame(g);
		UiRenderer.drawButtons(g, true, true);
		UiRenderer.drawScrollBar(g, 288, 243, 144, listVisible, listOffset, 0, 4941954);

		UiRenderer.clearScreen(g);
		for (int i = 0; i < listRows; i++) {
			UiRenderer.drawText(g,
					listEntries[listOffset + i], 173, i * 24 + 253, 17, 15986167);
		}
	}

	/**
	 * A battle load shows dots cycling every 4 frames; other loads show frameTick * 5 percent.
	 */
	private void paintLoading(o g) {
		drawLoadingBackground(g);

		if (newGameFlag || loadFlag) {
			UiRenderer.clearScreen(g);

			if (frameTick % 12 < 4) {
				UiRenderer.drawText(g, "读取中  ...", 300, 615, 40, 12758616);
			} else {
				if (frameTick % 12 < 8) {
					UiRenderer.drawText(g, "读取中  ..", 300, 615, 40, 12758616);
				} else {
					UiRenderer.drawText(g, "读取中  .", 300, 615, 40, 12758616);
				}
			}
		} else {
			UiRenderer.clearScreen(g);
			drawLoadingLabel(g, 12758616);

			UiRenderer.drawText(g, (frameTick * 5) + "%", 340, 615, 40, 12758616);
		}
	}

	/**
	 * Reads the backup counts, then the main counts.
	 */
	private static void loadPurchaseRecords() {

		loadBackupCounts();

		loadPurchaseCounts();
	}

	public static void showItem(byte id) {
		if (id > -1) {
			hiddenBits[id / 64] &= ~(1L << (id % 64));
		}
	}

	/**
	 * Since run() skips tick() during a transition, the state change waiting behind a fade-out is
	 * made here: once progress passes 40 the screen is filled and finishFadeOut enters
	 * pendingPopup.
	 */
	private void paintTransition(o g) {
		if (transitionActive) {
			g.g(0, 0, 360, 660);
			g.setColor(0);
			if (fadeActive) {
				if (fadeParams[4] > 40) {
					g.f(0, 0, 360, 660);
					finishFadeOut();
				} else {
					drawFade(g, 0);
				}
			} else {

				if (fadeParams[4] > 40) {
					finishFadeIn();
				} else {
					drawFade(g, 0);
				}

			}
		}
	}

	/**
	 * Sets status UNKNOWN so the next tickPurchase either credits a pending purchase or shows the
	 * detail page. Ids without a case keep the previous fee and message code.
	 */
	private static void selectPayCode() {

		purchaseStatus = STATUS_PURCHASE_UNKNOWN;

		switch (menuIds[menuCursor]) {
		case 0:
			feePerSms = 8;
			smsCode = "PAYCODE_01,1";
			break;
		case 1:
			feePerSms = 8;
			smsCode = "PAYCODE_03,1";
			break;
		case 2:
			feePerSms = 5;
			smsCode = "PAYCODE_05,1";
			break;
		case 5:
			feePerSms = 5;
			smsCode = "PAYCODE_10,1";
			break;
		case 6:
			feePerSms = 6;
			smsCode = "PAYCODE_02,1";
			break;
		case 8:
			feePerSms = 5;
			smsCode = "PAYCODE_06,1";
			break;
		case 9:
			feePerSms = 3;
			smsCode = "PAYCODE_09,1";
			break;
		case 10:
			feePerSms = 5;
			smsCode = "PAYCODE_08,1";
			break;
		case 14:
			feePerSms = 10;
			smsCode = "PAYCODE_07,1";
			break;
		case 16:
			feePerSms = 5;
			smsCode = "PAYCODE_04,1";
			break;
		default:
			break;
		}
	}

	public static void setTag(byte ri) {
		if (ri > -1) {
			tagBits |= (1L << ri);
		}
	}

	private void drawLoadingBackground(o g) {
		UiRenderer.fillBackground(g, 0);
		UiRenderer.drawText(g, "\u7075\u73e0-\u53e4\u5251\u661f\u8fb0\u53d8",
				180, 10, 17, 12758616);

		drawWrappedText(g, 5, GameText.lineHeight + GameText.lineHeight, quoteChars, 0, 10, 350, 0xffffff, 20);
	}

	/**
	 * Lays out the optional hotline text, then the description, then the prompt, into textLines
	 * from row 0, scrolled back to the top.
	 */
	private static void layoutPurchaseText() {
		lineScroll = 0;
		resetTextLayout((short) 330);
		if (!hotlineText.equals("")) {
			layoutText(hotlineText.toCharArray());
		}
		layoutText(itemDescriptions[0].toCharArray());
		if (payPrompt != null) {
			layoutText(payPrompt[0].toCharArray());
		}
	}

	public static void clearTag(byte ri) {
		if (ri > -1) {
			tagBits &= ~(1L << ri);
		}
	}

	/**
	 * 顶部文本
	 * 
	 * @param itemType
	 * @return
	 */
	private static String getMessageTitle(byte itemType) {
		// -7 and below get no title; -6 returns null, which drawMessage takes as no title box. -1
		// to -4 load the portrait and name member -(type + 1), so -1 is member 0 and -4 is member
		// 3; 0 and up name an NPC.
		if (itemType <= -7) {
			return "";
		}
		String title = null;
		switch (itemType) {
		case -6:
			title = null;
			break;
		case -5:
			title = "提示";
			break;
		case -4:
		case -3:
		case -2:
		case -1:
			if (GameMenuScreen.headImage == null) {
				GameMenuScreen.headImage = GameWorld.loadImage("/h/head");
			}

			title = GameData.memberNames[-(itemType + 1)];
			break;
		default:
			title = Dialog.npcNames[itemType];
			break;
		}
		return title;
	}

	/**
	 * 清空键盘信号，返回按键是否有效
	 * 
	 * @return
	 */
	public static boolean consumeAnyKey() {
		// Clears every key bit when any is set, and reports whether one was.
		boolean pressed = keyState != 0;
		if (pressed) {
			clearKeys();
		}
		return pressed;
	}

	/**
	 * Drops the menu images before a game loads; loadMenuImages brings them back when the menu
	 * returns.
	 */
	private static void releaseMenuImages() {
		GameMenuScreen.panelImage = null;
		GameMenuScreen.frameImage = null;
		for (int i = 0; i < bannerImages.length; i++) {
			bannerImages[i] = null;
		}
	}

	/**
	 * Loads the menu background, panel strip, arrows, the qqTui images and the message background,
	 * and records the panel width used to centre labels.
	 */
	private void loadMenuImages() {
		bannerImages[2] = GameWorld.loadImage(("/l/2"));

		GameMenuScreen.panelImage = GameWorld.loadImage(("/u/m"));
		GameWorld.arrowImage = GameWorld.loadImage(("/u/jt"));
		for (int i = 0; i < qqImages.length; i++) {
			qqImages[i] = GameWorld.loadImage(("/u/qqTui" + i));
		}
		UiRenderer.uiImage = GameWorld.loadImage(("/h/bg"));

		bannerWidth = (short) GameMenuScreen.panelImage.getWidth();
	}

	private static void loadLogo() {
		introPhase = 0;
		GameWorld.logoImage = GameWorld.loadPackedImage("/l/l");
		bannerImages[0] = GameWorld.loadImage(("/l/c"));

	}

	/**
	 * Phase 0 holds the logo for 41 frames. Phase 1 loads everything in one tick: the profile from
	 * gjxcb_l0 comes before the purchase records and the menu, then the screen moves to the sound
	 * prompt.
	 */
	private void tickLogo() {
		switch (introPhase) {
		case 0:
			if (frameTick > 40) {
				introPhase = 1;
			}
			break;
		case 1:
			GameWorld.logoImage = null;
			bannerImages[0] = null;
			initMainMenu();
			GameWorld.loadCommon();
			BattleScreen.loadBattleData("fm");
			BattleScreen.loadStrings("fb");
			loadRecord("gjxcb_l0");
			loadPurchaseRecords();
			menuCursorByte = 0;
			loadMenuImages();
			GameWorld.loadSprites();
			GameData.loadSkills("s");
			GameData.loadTable("t");
			setState(3);
			break;
		}
	}

	private void tickPurchase() {
		// The shop works as a sub-list while its id is selected: up and down move within the three
		// icons and back closes it.
		if (shopOpen && menuIds[menuCursor] == 12) {
			if (consumeKey(16388)) {
				if (shopCursor > 0) {
					shopCursor--;

				}
			} else if (consumeKey(33024)) {
				if (shopCursor < shopIcons.length - 1) {
					shopCursor++;

				}
			} else if (consumeKey(196640)) {
				switch (shopIcons[shopCursor]) {
				case 110:
				case 111:
					GameMenuScreen.openMenu(1);
					BattleScreen.selectedItem = 15;
					break;
				case 29:
					shopOpen = false;
					GameWorld.stopMusic();
					break;

				}
			} else if (consumeKey(262144)) {
				shopOpen = false;
				GameWorld.stopMusic();
			}

		} else if (!inMenu) {
			switch (purchaseStatus) {
			case STATUS_PURCHASE_FAILED:
				break;
			case STATUS_PURCHASE_OK:
				// After a purchase, confirm goes back to the calling screen: kinds -11 and -5
				// retry the script step, -6 returns to the list before leaving, and kind 1 reopens
				// the full list.
				if (consumeKey(196640)) {
					switch (smsKind) {
					case -11:
					case -5:
						Dialog.retry();
						break;
					case -6:
						inMenu = true;
						break;
					case 1:
						openPurchase(1, true);
						return;
					}
					setState(savedState);
					GameWorld.playMusic(GameWorld.currentMusic);
				}
				return;
			case STATUS_PURCHASE_WAITING:
				sendPurchaseSms();
				return;
			case STATUS_NOT_PURCHASE:
				// Up and down scroll only when the wrapped text is longer than a page.
				if (linesPerPage - 1 < lineCount) {
					if (lineScroll > 0 && consumeKey(16388)) {
						lineScroll--;
					}
					if (lineScroll < Math.abs(lineCount - linesPerPage) && consumeKey(33024)) {
						lineScroll++;
					}
				}
				break;
			case STATUS_PURCHASE_UNKNOWN:
				// Without purchasePending this falls through to the detail page; with it, the same
				// crediting as sendPurchaseSms runs and the counts are saved.
				if (purchasePending) {
					if (itemCounts[17] < 124) {
						itemCounts[17] += feePerSms;
					}
					itemCounts[menuIds[menuCursor]]++;
					if (!isSmsRoundStart()) {
						selectPayCode();
						buildPayPrompt();
					} else {
						if (menuIds[menuCursor] != 0 && menuIds[menuCursor] != 13 && menuIds[menuCursor] != 1
								&& menuIds[menuCursor] != 2 && menuIds[menuCursor] != 7 && menuIds[menuCursor] != 11
								&& menuIds[menuCursor] != 4 && menuIds[menuCursor] != 16) {
							if (menuIds[menuCursor] == 3) {
								itemCounts[menuIds[menuCursor]] = 0;
								raiseLevels(3);
							} else if (menuIds[menuCursor] == 5) {
								itemCounts[menuIds[menuCursor]] = 0;
								GameData.addMoney(20000);
								GameData.addMoney(2000);
							} else if (menuIds[menuCursor] == 6) {
								itemCounts[menuIds[menuCursor]] = 0;
								int skipped = MathUtil.randomBetween(88, 91);
								for (int i = 88; i < 92; i++) {
									if (skipped != i) {
										GameData.addItem(i, 1, GameData.inventory, 96);
									}
								}
								GameData.addMoney(3000);
								GameData.sortInventory();
							} else if (menuIds[menuCursor] == 10) {
								itemCounts[menuIds[menuCursor]] = 0;
								battleScene.restart();
								GameData.addMoney(3000);
							} else if (menuIds[menuCursor] == 8) {
								itemCounts[menuIds[menuCursor]] = 0;
								addStarPower();
								GameData.addMoney(2000);
							} else if (menuIds[menuCursor] == 9) {
								itemCounts[menuIds[menuCursor]] = 0;
								battleScene.playUltimate(BattleScreen.activeIndex);
								GameData.addMoney(3000);
							} else if (menuIds[menuCursor] == 14) {
								itemCounts[menuIds[menuCursor]] = -100;
								BattleScreen.expMultiplier = 2;
							}
						} else {
							itemCounts[menuIds[menuCursor]] = -100;
							if (menuIds[menuCursor] == 0) {
								firstRun = true;
								GameData.addMoney(5000);
							} else if (menuIds[menuCursor] == 16) {
								System.out.println("\u5f00\u542f\u5251\u7075\u5b88\u62a4");
								GameData.addMoney(3000);
								guardianEnabled = true;
							} else if (menuIds[menuCursor] == 1) {
								GameData.addMoney(3000);
							} else if (menuIds[menuCursor] == 2) {
								GameData.addMoney(3000);
							}
						}
						purchaseStatus = STATUS_PURCHASE_OK;
					}
					savePurchaseCounts();
					purchaseStatus = STATUS_PURCHASE_OK;
				} else {
					purchaseStatus = STATUS_NOT_PURCHASE;
				}
				lineScroll = 0;
				return;
			default:
				return;
			}
			// Left soft on the detail page: an owned item leaves as back would, otherwise the send
			// starts on the next tick.
			if (consumeKey(131072)) {
				if (isPurchased(menuIds[menuCursor])) {
					switch (smsKind) {
					case -11:
					case -5:
						Dialog.next();
						break;
					case -2:
						fadeToState(13);
						GameWorld.playMusic(GameWorld.currentMusic);
						return;
					case 1:
						inMenu = true;
						return;
					}
					setState(savedState);
					GameWorld.playMusic(GameWorld.currentMusic);
					return;
				}
				purchaseStatus = STATUS_PURCHASE_WAITING;
				return;
			}
			// Back from the detail page: kinds -11 and -5 advance the script, -2 reloads the main
			// menu, 1 returns to the list, and the rest go to savedState.
			if (consumeKey(262144)) {
				switch (smsKind) {
				case -11:
				case -5:
					Dialog.next();
					break;
				case -10:
					setState(savedState);
					GameWorld.playMusic(GameWorld.currentMusic);
					return;
				case -6:
					setState(savedState);
					GameWorld.playMusic(GameWorld.currentMusic);
					return;
				case -2:
					fadeToState(13);
					GameWorld.playMusic(GameWorld.currentMusic);
					return;
				case 1:
					inMenu = true;
					return;
				}
				setState(savedState);
				GameWorld.playMusic(GameWorld.currentMusic);
			}
		} else if (consumeKey(16388)) {
			menuCursor--;
			if (menuCursor < 0) {
				menuCursor = menuCount - 1;

			}
		} else if (consumeKey(33024)) {
			menuCursor++;
			if (menuCursor > menuCount - 1) {
				menuCursor = 0;

			}
		} else if (consumeKey(196640)) {
			inMenu = false;
			selectPurchaseItem();
		} else if (consumeKey(262144)) {
			setState(savedState);
			GameWorld.playMusic(GameWorld.currentMusic);
		}
	}

	/**
	 * Draws the battle, then at most one overlay, in the same order the ticks check them.
	 */
	private void paintBattle(o g) {

		battleScene.paint(g);
		if (effectActive) {
			drawEffect(g);
		} else if (messageActive) {

			drawMessage(g);
		} else if (listActive) {
			drawList(g);
		}

	}

	/**
	 * Does nothing while a transition is running, so a second request cannot replace the pending
	 * target. The state itself changes only once the screen is covered.
	 */
	public static void fadeToState(int id) {
		if (!transitionActive) {
			initFade(-1);
			transitionActive = true;
			popupFrame = 40;
			fadeActive = true;
			pendingPopup = id;
		}
	}

	/**
	 * While Dialog.animating, frames whose flash colour is 1 show the map and others fill with
	 * that colour. Dialog.frame stops during a transition, and after frameLimit (when not 0) the
	 * flash ends.
	 */
	private void paintStory(o g) {
		if (!Dialog.animating) {
			TileMap.paintMap(g, TileMap.getScrollX(), TileMap.getScrollY());
			UiRenderer.drawScene(g);
		} else {
			if (Dialog.flashColors[Dialog.frame % Dialog.flashColors.length] == 1) {
				TileMap.paintMap(g, TileMap.getScrollX(), TileMap.getScrollY());
				UiRenderer.drawScene(g);
			} else {
				UiRenderer.fillBackground(
						g,
						Dialog.flashColors[Dialog.frame
								% Dialog.flashColors.length]);

				if (Dialog.showActors) {
					for (int a = 0; a < Dialog.actorIds.length; a++) {
						if (Dialog.actorIds[a] != 0) {
							GameWorld.sprites[Dialog.actorIds[a]].paint(g);
						}
					}
				}
			}

			if (!transitionActive) {
				Dialog.frame++;
			}
			if (!(Dialog.frameLimit == 0)) {
				if (Dialog.frame > Dialog.frameLimit) {
					Dialog.flashColors = null;
					Dialog.animating = false;

					if (Dialog.actorCount > 0) {
						Dialog.showActors = false;
						Dialog.frame = 0;
					} else {
						Dialog.next();
					}
				}
			}
		}
		// An actor whose animation loop has finished is hidden and its slot freed.
		if (Dialog.actorCount > 0) {
			for (int a = 0; a < Dialog.actorIds.length; a++) {
				if (!(Dialog.actorIds[a] == 0)) {
					if (GameWorld.sprites[Dialog.actorIds[a]].isLoopDone(Dialog.actorAnims[a])) {
						GameWorld.sprites[Dialog.actorIds[a]].setVisible(false);
						Dialog.actorIds[a] = 0;
					}
				}
			}
		}

		drawAreaTitle(g);
		if (effectActive) {
			drawEffect(g);
		} else if (messageActive) {

			drawMessage(g);
		} else if (listActive) {
			drawList(g);
		}

	}

	/**
	 * Also closes the popup once it has fully opened, so checking it both waits for and dismisses
	 * the effect.
	 */
	public static boolean isEffectDone() {
		boolean done = true;
		if (effectActive) {
			if (effectTick < popupHeight) {

				done = false;
			} else {
				effectActive = false;

				popupTiles = null;
			}
		}
		return done;
	}

	/**
	 * 进入指定屏幕
	 * 
	 * @param id
	 */
	public static void fadeInState(int id) {
		initFade(1);
		transitionActive = true;
		popupFrame = 0;
		fadeActive = false;
		setState(id);

	}

	/**
	 * Opens over four frames, widening by 40 pixels a frame from the centre, then draws the
	 * visible rows 28 pixels apart with the highlighted one in a different box style.
	 */
	private static void drawList(o g) {
		if (listAnim >= 4) {
			UiRenderer.drawBoxStyle(g, 94, 320 - (listHeight >> 1), 172, listHeight, 6);
			for (int i = 0; i < listPageSize; i++) {
				UiRenderer.drawBoxStyle(g, 102, i * 28 + (320 - (listHeight >> 1) + 8), 146, 27, listCursor == listTop + i ? 3
						: 2);
				String entry = listLabels[listTop + i];
				int y = i * 28 + (320 - (listHeight >> 1) + 8 + 14 - GameText.halfFontHeight);

				if (listCursor == listTop + i) {
				}
				UiRenderer.drawText(g, entry, 175, y, 17, 0xffff00);
			}
			UiRenderer.drawScrollBar(
					g,

					253, 320 - (listHeight >> 1) + 8, listHeight - 23,

					listSize, listCursor, 16777112, 13599276);
		} else {
			listAnim++;
			UiRenderer.drawBoxStyle(g, 180 - listAnim * 20, 320 - (listHeight >> 1), listAnim * 40,
					listHeight, 6);
		}
	}

	/**
	 * Writes 19 bytes: the 18 counters and extraFlag. Returns false if the store call throws.
	 */
	public static boolean savePurchaseCounts() {
		boolean b;
		try {

			b = true;
			recordStore = com.a.a.bp.f.f("gjxcb_l3", true);

			boolean isNewRecord = recordStore.lv() < 1;
			byte[] data = new byte[19];
			for (int i = 0; i < 18; i++) {
				data[i] = itemCounts[i];
			}
			data[18] = extraFlag;
			if (isNewRecord) {
				recordStore.e(data, 0, data.length);
			} else {
				recordStore.a(1, data, 0, data.length);
			}
			recordStore.lu();
		} catch (Exception ignore) {
			b = false;
		}
		return b;
	}

	/**
	 * Adds the money at once and shows the amount under text 129.
	 */
	public static void showMoneyGain(int amount) {
		effectActive = true;
		effectKind = -5;
		effectValue = amount;
		GameData.addMoney(amount);
		popupTiles = GameWorld.texts[129];
		effectTick = 0;
	}

	/**
	 * Draws the map, the area title and at most one overlay; with none open, the name of the
	 * object in reach is shown.
	 */
	private void paintMap(o g) {
		TileMap.paintMap(g, TileMap.getScrollX(), TileMap.getScrollY());
		UiRenderer.drawScene(g);

		drawAreaTitle(g);

		if (effectActive) {
			drawEffect(g);
		} else if (messageActive) {

			drawMessage(g);
		} else if (listActive) {
			drawList(g);
		} else {
			drawItemHint(g);
		}
	}

	// 探测短信接口是否可用
	private static boolean hasSmsSupport() {
		boolean flag = false;
		try {
			((com.a.a.bu.c) (null)).a((com.a.a.bu.b) null);
			flag = true;

		} catch (Exception ignore) {

		}
		return flag;
	}

	/**
	 * Each badge rises 1 pixel a frame above the leader or partner and clears after 15 frames;
	 * each visible hit sprite is drawn and hidden once its loop is done.
	 */
	private static void drawHits(o g) {
		for (int i = 0; i < 10; i++) {
			if (pendingHits[i][0] != 0) {

				if (usingPartner) {
					GameMenuScreen.drawTagBadge(g,
							pendingHits[i][2],
							GameWorld.partner.x - TileMap.getScrollX() - 20,
							GameWorld.partner.y - pendingHits[i][1] - TileMap.getScrollY() - 50,
							4);
				} else {
					GameMenuScreen.drawTagBadge(
							g,
							pendingHits[i][2],
							GameWorld.sprites[GameData.party[0]].x - TileMap.getScrollX() - 20,
							GameWorld.sprites[GameData.party[0]].y - pendingHits[i][1] - TileMap.getScrollY() - 50,
							4);
				}

				pendingHits[i][1]++;
				if (pendingHits[i][1] > 15) {
					pendingHits[i][0] = 0;
				}
			}

			if (GameWorld.hitSprites[i].isVisible()) {
				GameWorld.hitSprites[i].paint(g);
			}
			if (GameWorld.hitSprites[i].isVisible()) {
				if (GameWorld.hitSprites[i].isLoopDone(1)) {
					GameWorld.hitSprites[i].setVisible(false);
				}

			}
		}
	}

	/**
	 * Reads the layout written by buildSaveData. Party members and levels come from slotSummaries of
	 * the loaded profile, so the profile must already be loaded. The stored item-slot count must
	 * not exceed the 100 entries of itemSlots.
	 */
	private static void readSaveData(byte[] data) {
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					data);
			DataInputStream dataInputStream = new DataInputStream(
					byteArrayInputStream);
			GameData.startX = dataInputStream.readShort();
			GameData.startY = dataInputStream.readShort();
			GameData.mapId = 1;

			saveSlot = dataInputStream.readByte();
			int ci = dataInputStream.readInt();
			for (int i = 0; i < ci; i++) {
				itemSlots[i] = dataInputStream.readByte();

			}

			selectedIndex = -1;

			for (int i = 0; i < 20; i++) {
				ownedBits[i] = dataInputStream.readLong();
				unlockedBits[i] = dataInputStream.readLong();
				hiddenBits[i] = dataInputStream.readLong();
			}
			firstRun = dataInputStream.readBoolean();
			firstRun = true;

			guardianEnabled = dataInputStream.readBoolean();
			tagBits = dataInputStream.readLong();
			GameMenuScreen.godSoldierUnlocked = dataInputStream.readBoolean();
			usingPartner = dataInputStream.readBoolean();
			GameData.setMoney(dataInputStream.readInt());
			Dialog.chapter = (short) (dataInputStream.readByte());
			bonusCount = dataInputStream.readInt();
			rewardCount = dataInputStream.readInt();
			spendCount = dataInputStream.readInt();
			BattleScreen.expMultiplier = dataInputStream.readShort();
			GameMenuScreen.gold = dataInputStream.readShort();
			for (byte i = 0; i < 3; i++) {
				GameMenuScreen.bonusHealth[i] = dataInputStream.readShort();
				GameMenuScreen.bonusMana[i] = dataInputStream.readShort();
				GameMenuScreen.bonusAttack[i] = dataInputStream.readShort();
				GameMenuScreen.bonusDefense[i] = dataInputStream.readShort();
				GameMenuScreen.bonusSpeed[i] = dataInputStream.readShort();
				GameMenuScreen.bonusSpirit[i] = dataInputStream.readShort();

			}
			for (int a = 0; a < 3; a++) {
				GameData.exp[a] = dataInputStream.readInt();
				GameData.stats[a][2] = dataInputStream.readShort();
				GameData.stats[a][3] = dataInputStream.readShort();
			}
			// The slot table and skill arrays are allocated again from the stored sizes instead of
			// being filled in place.
			GameData.slotTable = new short[21][13];

			for (int a = 0; a < 21; a++) {
				for (int i = 0; i < 13; i++) {
					GameData.slotTable[a][i] = dataInputStream.readShort();
				}
			}
			GameData.skills = new short[dataInputStream.readByte()][];
			for (int i = 0; i < GameData.skills.length; i++) {
				GameData.skills[i] = new short[dataInputStream.readByte()];
				for (int j = 0; j < GameData.skills[i].length; j++) {
					GameData.skills[i][j] = dataInputStream.readShort();
				}
			}
			for (int i = 0; i < 96; i++) {
				for (int j = 0; j < 19; j++) {
					GameData.inventory[i][j] = dataInputStream.readShort();
				}
			}
			// Party and levels come from the summary row, not from the save bytes.
			for (int a = 0; a < 3; a++) {
				GameData.party[a] = slotSummaries[saveFileIndex][a + 0];
				GameData.levels[a] = slotSummaries[saveFileIndex][a + 5];
			}
			GameData.partyMax = slotSummaries[saveFileIndex][4];

			dataInputStream.close();
			byteArrayInputStream.close();

		} catch (IOException ignored) {
		}
	}

	/**
	 * 是否可以免费开启
	 * 
	 * @return
	 */
	private static boolean isSpendLimitReached() {
		// True only when a cap is set and the fees paid (itemCounts[17]) have reached it.
		if (spendLimit > 0 && itemCounts[17] >= spendLimit) {
			return true;
		}
		return false;
	}

	/**
	 * @param index
	 */
	public static void showHint(int index) {
		// A negative index, such as findHintIndex's -2 when nothing fits, shows nothing. The
		// selection is saved and replaced by -6, which gives a message drawn in the upper half
		// without a title box.
		if (index < 0) {
			return;
		}
		prevSelectedIndex = selectedIndex;
		prevSelectedItem = selectedItem;
		selectedIndex = -6;
		selectedItem = -6;
		showMessage((("提示:") + Dialog.hintTexts[index]), (byte) selectedIndex,
				0);
		cleanupPending = false;
	}

	/**
	 * Equipment popups first play the drop animation to the end of its loop. The box then opens 4
	 * pixels a frame on each side of y 320, and the content is drawn once it is full size.
	 */
	private static void drawEffect(o g) {

		boolean ready = true;

		if (effectKind == -10 && GameWorld.dropSprite.isVisible()) {
			GameWorld.dropSprite.paint(g);
			if (GameWorld.dropSprite.isVisible() && GameWorld.dropSprite.isLoopDone(1)) {
				GameWorld.dropSprite.setVisible(false);
			} else {
				ready = false;
			}
		}
		if (ready) {
			if (effectTick < popupHeight) {

				effectTick += 4;
				UiRenderer.drawStyledBox(g, 3, 320 - effectTick, 354,
						effectTick << 1, 0);
			} else {

				UiRenderer.drawStyledBox(g, 3, 320 - (popupHeight + 5), 354,
						(popupHeight << 1) + 10, 0);

				if (popupTiles != null) {
					UiRenderer.drawGlyphs(g, popupTiles, 180,
							310, 0xffff00, 33);
				}

				switch (effectKind) {
				case -6:
					// 升级
					UiRenderer.drawText(g, (("等级提升至") + effectValue + ("级")), 180, 321, 17,

					0xff00);
					break;
				case -8:
				case -5:
				case -2:
					UiRenderer.drawText(g, "" + effectValue, 180, 321,
							17, 0xffff00);
					break;

				case -1:
					UiRenderer.drawGlyphs(g, GameData.recordNames[effectParam],
							180, 321, 12758616, 17);
					break;

				case -3:
					UiRenderer.drawText(g, GameData.memberJoinTexts[effectIndex], 180, 321,
							17,

							0xff00);

					break;
				case -9:
					// Item types above 7 show name and element; others also show the rank name and
					// place the count further right.
					if (GameData.itemTable[effectGroup][effectIndex][3] > 7) {
						UiRenderer.drawGlyphs(g, GameWorld.texts[GameData.itemTable[effectGroup][effectIndex][2] + 57], 180,
								325, 12758616, 3);
						UiRenderer.drawText(g, ("x") + effectValue, (GameWorld.texts[GameData.itemTable[effectGroup][effectIndex][2] + 57].length * 12 >> 1) + 180 + 30, 325, 6, 12758616);

						UiRenderer.drawGlyphs(g, GameWorld.texts[0], 152, 340, 12758616, 3);
						UiRenderer.drawGlyphs(g, GameWorld.texts[GameMenuScreen.elementIndexes[GameMenuScreen.getItemData(effectGroup,
								effectIndex, 6)]], GameWorld.texts[57].length * 12 + 152, 340,
								12758616, 3);
					} else {
						UiRenderer.drawGlyphs(g, GameWorld.texts[GameData.itemTable[effectGroup][effectIndex][2] + 57], 152,
								325, 12758616, 3);
						UiRenderer.drawGlyphs(g, GameWorld.texts[GameMenuScreen.rankNameIds[GameMenuScreen.getItemData(effectGroup,
								effectIndex, 3) - 1]],
								(GameWorld.texts[GameData.itemTable[effectGroup][effectIndex][2]
										+ 57].length * 12 >> 1) + 152
										+ 20, 325, 12758616, 3);

						UiRenderer.drawText(g, ("x") + effectValue,
								(GameWorld.texts[GameData.itemTable[effectGroup][effectIndex][2]
										+ 57].length * 12 >> 1) + 152
										+ 40, 325, 6, 12758616);

						UiRenderer.drawGlyphs(g, GameWorld.texts[0], 152, 340, 12758616, 3);
						UiRenderer.drawGlyphs(g, GameWorld.texts[GameMenuScreen.elementIndexes[GameMenuScreen.getItemData(effectGroup,
								effectIndex, 6)]], GameWorld.texts[57].length * 12 + 152, 340,
								12758616, 3);
					}
					break;
				case -4:

					UiRenderer.drawGlyphs(g, GameData.itemNames[effectGroup][effectIndex],
							172, (popupHeight >> 1) + 321,

							12758616, 3);
					UiRenderer.drawText(
							g,
							("x") + effectValue,
							(GameData.itemNames[effectGroup][effectIndex].length * 12 >> 1) + 172,
							(popupHeight >> 1) + 321, 6, 12758616);
					break;
				case -10:
					if (GameWorld.markImage == null) {
						GameWorld.markImage = GameWorld.loadImage(("/u/c"));
					}
					if (popupTiles != null) {
						UiRenderer.drawGlyphs(g, GameWorld.texts[88], 120, 315, 12758616, 20);
						UiRenderer.drawGlyphs(g, GameWorld.texts[57], 202, 315, 12758616, 20);
						UiRenderer.drawGlyphs(g, GameWorld.texts[70], 140, 330, 12758616, 20);

						UiRenderer.drawGlyphs(
								g,
								GameData.itemNames[1][GameWorld.sprites[selectedItem].itemIndex
										% 100], 188, 330,
								12758616, 20);
					} else {
						for (int i = 0; i < GameData.partyMax + 1; i++) {
							// 名字
							UiRenderer.drawGlyphs(
									g,
									GameWorld.texts[GameData.memberNameIds[i]],
									120,
									i * 15 + 300, 12758616, 20);

							// 品质
							UiRenderer.drawGlyphs(
									g,
									GameWorld.texts[GameMenuScreen.elementIndexes[GameData.itemTable[1][GameWorld.sprites[selectedItem].itemIndex
											% 100][4]]], 176,
									i * 15 + 300, 12758616, 20);

							UiRenderer.drawImageRotated(g,
									(GameWorld.markImage), 14, 0, 11, 11, 0, 200,
									i * 15 + 300);
							UiRenderer.drawNumber(
									g,
									GameData.itemTable[1][GameWorld.sprites[selectedItem].itemIndex
											% 100][5], 230, i * 15 + 300 + 3, 2, 24);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Names what is in reach by object id: 600 and up, 500 and up, or lower. Once checkReach
	 * reports -1 the selection is cleared and the script resumes.
	 */
	private static void drawItemHint(o g) {
		if (pendingItemType != -1) {
			if (pendingItemType == 8) {
				if (selectedIndex >= 0) {
					UiRenderer.drawStyledBox(g, 0, 0, 150, popupHeight, 0);
					UiRenderer.drawText(g, Dialog.npcNames[selectedIndex], 75, popupHeight >> 1, 3, 12758616);
				}
			} else if (pendingItemType == 32) {
				UiRenderer.drawStyledBox(g, 0, 0, 150, popupHeight, 0);
				if (GameWorld.sprites[selectedItem].getObjectId() >= 600) {
					UiRenderer.drawText(g, "\u4e0a\u53e4\u5b9d\u7bb1", 75, popupHeight >> 1, 3, 12758616);
				} else if (GameWorld.sprites[selectedItem].getObjectId() >= 500) {
					UiRenderer.drawText(g, "\u5b9d\u7bb1", 75, popupHeight >> 1, 3, 12758616);
				} else {
					UiRenderer.drawText(g, "\u661f\u8fb0\u51dd\u7fe0", 75, popupHeight >> 1, 3, 12758616);
				}
			}
			int reach;
			if (usingPartner) {
				reach = Inventory.checkReach(GameWorld.partner, GameWorld.sprites[selectedItem]);
			} else {
				reach = Inventory.checkReach(GameWorld.sprites[GameData.party[0]], GameWorld.sprites[selectedItem]);
			}
			if (reach == -1) {
				Dialog.resume();
				selectedIndex = -1;
				selectedItem = -100;
				pendingItemType = reach;
			}
		}
	}

	/**
	 * True at the start of a message round, that is when no message of the current item has been
	 * counted.
	 */
	private static boolean isSmsRoundStart() {
		return getSentSmsCount() == 0;
	}

	/**
	 * Shows the area name for the first 40 frames after a fade-in.
	 */
	private static void drawAreaTitle(o g) {
		if (popupFrame < 40) {
			UiRenderer.drawStyledBox(g, 105, 30 - (popupHeight >> 1), 150, popupHeight, 0);
			UiRenderer.clearScreen(g);
			UiRenderer.drawText(g, Dialog.areaNames[saveSlot], 180, 30, 3, 12758616);
			popupFrame++;
		}
	}

	/**
	 * Fills backupCounts from record 1, or zeroes it when the record is empty.
	 */
	private static boolean loadBackupCounts() {
		boolean b = false;
		try {
			recordStore = com.a.a.bp.f.f("gjxcb_l4", true);
			if (recordStore.lv() >= 1) {
				if (recordStore.bO(1) != 0) {
					byte[] data = recordStore.bP(1);
					for (int i = 0; i < 18; i++) {
						backupCounts[i] = data[i];
					}
					recordStore.lu();
					System.gc();
					return true;
				}
				for (int i = 0; i < 18; i++) {
					backupCounts[i] = 0;
				}
			}
		} catch (Exception ignore) {
		}
		return b;
	}

	/**
	 * Sticky messages draw one centred line. Others place the title box left, or right when a
	 * portrait is loaded, and draw two lines of up to 340 pixels. drawWrappedText returns where
	 * the page stopped, which advanceMessage uses for paging.
	 */
	private void drawMessage(o g) {
		if (messageActive) {
			if (messageSticky) {
				if (messageDelay < 2) {
					messageDelay++;
				} else {
					UiRenderer.drawStyledBox(g, 0, 320 - (popupHeight >> 1) - 4, 360, popupHeight + 8, 0);
					messageCursor = drawWrappedText(g, 180, 320 - GameText.halfFontHeight, messageChars, messageMark, 1, 324, 12758616, 17);
				}
			} else if (messageDelay < 2) {
				messageDelay++;
			} else {
				boolean atTop;
				int color;
				if (messageType == -5) {
					atTop = false;
					color = 16711680;
				} else if (messageType == -6) {
					atTop = true;
					color = 65280;
				} else {
					atTop = false;
					color = 12758616;
				}
				if (messageTitleWidth > 10 && messageTitle != null) {
					if (GameMenuScreen.headImage != null) {
						UiRenderer.drawBoxStyle(g, 360 - messageTitleWidth - 10, 568 - popupHeight + 1, messageTitleWidth + 10, popupHeight, 0);
						UiRenderer.drawText(g, messageTitle, 360 - (messageTitleWidth >> 1) - 5, 568 - (popupHeight >> 1) + 1, 3, color);
					} else {
						UiRenderer.drawBoxStyle(g, 0, 568 - popupHeight + 1, messageTitleWidth + 10, popupHeight, 0);
						UiRenderer.drawText(g, messageTitle, (messageTitleWidth >> 1) + 5, 568 - (popupHeight >> 1) + 1, 3, color);
					}
					if (GameMenuScreen.headImage != null) {
						UiRenderer.drawImageRotated(g, GameMenuScreen.headImage, GameMenuScreen.memberSlots[tipIndex + 3][0],
								GameMenuScreen.memberSlots[tipIndex + 3][1], GameMenuScreen.memberSlots[tipIndex + 3][2],
								GameMenuScreen.memberSlots[tipIndex + 3][3], tipIndex == 1 ? 2 : 0, 0,
								568 - GameMenuScreen.memberSlots[tipIndex + 3][3]);
					}
				}
				if (atTop) {
					UiRenderer.clearScreen(g);
					UiRenderer.drawImage(g, UiRenderer.uiImage, 3, 0, 320, 36);
					UiRenderer.drawImage(g, UiRenderer.uiImage, 0, 0, 248, 20);
					messageCursor = drawWrappedText(g, 180, 284, messageChars, messageMark, 2, 340, color, 33);
				} else {
					UiRenderer.clearScreen(g);
					UiRenderer.drawImage(g, UiRenderer.uiImage, 3, 0, 640, 36);
					UiRenderer.drawImage(g, UiRenderer.uiImage, 0, 0, 568, 20);
					messageCursor = drawWrappedText(g, 180, 604, messageChars, messageMark, 2, 340, color, 33);
				}
			}
		}
	}

	/**
	 * Writes 19 bytes of which only the first 18 come from backupCounts; the last stays 0.
	 */
	private static boolean saveBackupCounts() {
		boolean b;
		try {
			b = true;
			recordStore = com.a.a.bp.f.f("gjxcb_l4", true);
			boolean isNewRecord = recordStore.lv() < 1;
			byte[] data = new byte[19];
			for (int i = 0; i < 18; i++) {
				data[i] = backupCounts[i];
			}
			if (isNewRecord) {
				recordStore.e(data, 0, 19);
			} else {
				recordStore.a(1, data, 0, 19);
			}
			recordStore.lu();
			return b;
		} catch (Exception ignore) {
			b = false;
		}
		return b;
	}

	/**
	 * A credited send adds the fee to the total only while the total is below 124 and counts one
	 * more message. Once the round is complete, consumables grant their reward and reset to 0 so
	 * they can be bought again, while ids 0, 1, 2, 4, 7, 11, 13, 14 and 16 become permanent at
	 * -100.
	 */
	private void sendPurchaseSms() {
		sendDone = false;
		sendOk = sendSms(serviceNumber, smsCode);
		if (sendOk) {
			if (!sendDone) {
				purchaseStatus = STATUS_PURCHASE_FAILED;
			} else {
				if (itemCounts[17] < 124) {
					itemCounts[17] += feePerSms;
				}
				itemCounts[menuIds[menuCursor]]++;
				if (!isSmsRoundStart()) {
					selectPayCode();
					buildPayPrompt();
				} else {
					if (menuIds[menuCursor] != 0 && menuIds[menuCursor] != 13 && menuIds[menuCursor] != 1
							&& menuIds[menuCursor] != 2 && menuIds[menuCursor] != 7 && menuIds[menuCursor] != 11
							&& menuIds[menuCursor] != 4 && menuIds[menuCursor] != 16) {
						if (menuIds[menuCursor] == 3) {
							itemCounts[menuIds[menuCursor]] = 0;
							raiseLevels(3);
						} else if (menuIds[menuCursor] == 5) {
							itemCounts[menuIds[menuCursor]] = 0;
							GameData.addMoney(20000);
							GameData.addMoney(2000);
						} else if (menuIds[menuCursor] == 6) {
							// The star stone pack gives three of ids 88 to 91, skipping the one
							// picked at random.
							itemCounts[menuIds[menuCursor]] = 0;
							int skipped = MathUtil.randomBetween(88, 91);
							for (int i = 88; i < 92; i++) {
								if (skipped != i) {
									GameData.addItem(i, 1, GameData.inventory, 96);
								}
							}
							GameData.addMoney(3000);
							GameData.sortInventory();
						} else if (menuIds[menuCursor] == 10) {
							itemCounts[menuIds[menuCursor]] = 0;
							battleScene.restart();
							GameData.addMoney(3000);
						} else if (menuIds[menuCursor] == 8) {
							itemCounts[menuIds[menuCursor]] = 0;
							addStarPower();
							GameData.addMoney(2000);
						} else if (menuIds[menuCursor] == 9) {
							itemCounts[menuIds[menuCursor]] = 0;
							battleScene.playUltimate(BattleScreen.activeIndex);
							GameData.addMoney(3000);
						} else if (menuIds[menuCursor] == 14) {
							itemCounts[menuIds[menuCursor]] = -100;
							BattleScreen.expMultiplier = 2;
							GameData.addMoney(3000);
						}
					} else {
						itemCounts[menuIds[menuCursor]] = -100;
						if (menuIds[menuCursor] == 0) {
							firstRun = true;
							GameData.addMoney(5000);
						} else if (menuIds[menuCursor] == 16) {
							System.out.println("\u5f00\u542f\u5251\u7075\u5b88\u62a4");
							GameData.addMoney(3000);
							guardianEnabled = true;
						} else if (menuIds[menuCursor] == 1) {
							GameData.addMoney(3000);
						} else if (menuIds[menuCursor] == 2) {
							GameData.addMoney(3000);
						}
					}
					purchaseStatus = STATUS_PURCHASE_OK;
				}
				// Both stores are written after every credited send, including sends in the middle
				// of a round.
				savePurchaseCounts();
				saveBackupCounts();
			}
		} else {
			purchaseStatus = STATUS_PURCHASE_FAILED;
		}
	}

	private void paintMenuLoading(o g) {
		paintLoading(g);
	}

	/**
	 * Both links set give seven entries; with both empty the list is 0, 2, 3, 4, 5.
	 */
	private static void initMainMenu() {
		titleScreen = true;
		if (smsEnabled) {
			loadPurchaseRecords();
		}
		if (!primaryLinkUrl.equals("") && !secondaryLinkUrl.equals("")) {
			menuItems = new byte[] { 0, 6, 1, 2, 3, 4, 5 };
		} else if (!primaryLinkUrl.equals("")) {
			menuItems = new byte[] { 0, 1, 2, 3, 4, 5 };
		} else if (!secondaryLinkUrl.equals("")) {
			menuItems = new byte[] { 0, 6, 2, 3, 4, 5 };
		} else {
			menuItems = new byte[] { 0, 2, 3, 4, 5 };
		}
		menuItemCount = (byte) menuItems.length;
	}

	private void paintBattleExitLoading(o g) {
		paintLoading(g);
	}

	/**
	 * Redraws the screen the menu was opened from, then the menu and any message over it.
	 */
	private void paintGameMenu(o g) {
		switch (GameMenuScreen.returnScreen) {
		case 8:
			battleScene.paint(g);
			break;
		default:
			TileMap.paintMap(g, TileMap.getScrollX(), TileMap.getScrollY());
			UiRenderer.drawScene(g);
			break;
		}
		GameMenuScreen.drawMenu(g);
		drawMessage(g);
	}

	/**
	 * The prompt is shown only once waitTap is set.
	 */
	private static void paintStoryEnd(o g) {
		TileMap.paintMap(g, TileMap.getScrollX(), TileMap.getScrollY());
		UiRenderer.drawScene(g);
		UiRenderer.setClip(g, 92, 218, 176, 204);
		if (waitTap) {
			UiRenderer.drawString(g, "-点击屏幕继续-", 180, 300, 17, 12758616);
		}
	}

	private void paintExitConfirm(o g) {
		drawMenuFrame(g);
		UiRenderer.drawButtons(g, true, true);
		UiRenderer.drawBoxStyle(g, 100, 290, 160, 60, 6);
		UiRenderer.drawGlyphs(g, GameWorld.texts[81], 180, 320, 12758616, 3);
	}

	/**
	 * Returns the first slot with a positive value; failing that, the first -1 slot followed by a
	 * slot that is not -1; otherwise -2. Values 0, 0, 3 give 2, and -1, -1, 0 give 1.
	 */
	public static int findHintIndex() {
		for (int i = 0; i < itemSlots.length; i++) {
			if (itemSlots[i] > 0) {
				return i;
			}
		}
		for (int i = 0; i < itemSlots.length - 1; i++) {
			if (itemSlots[i] == -1 && itemSlots[i + 1] != -1) {
				return i;
			}
		}
		return -2;
	}

	/**
	 * Counts nonzero slots but returns at least 1.
	 */
	public static int countUsedSlots() {
		int count = 0;
		for (int i = 0; i < itemSlots.length; i++) {
			if (itemSlots[i] != 0) {
				count++;
			}
		}
		return count == 0 ? 1 : count;
	}

	/**
	 * With syncStage, lastStage takes lastLevel before the profile is written. The summary rows
	 * are written without being refreshed.
	 */
	private static boolean saveProfile(boolean syncStage) {
		boolean saved = true;
		if (syncStage) {
			lastStage = lastLevel;
		}
		try {
			recordStore = com.a.a.bp.f.f("gjxcb_l0", true);
			boolean isNewRecord = recordStore.lv() < 1;
			byte[] data = buildProfileData(saveFileIndex, false);
			if (isNewRecord) {
				recordStore.e(data, 0, data.length);
			} else {
				recordStore.a(1, data, 0, data.length);
			}
			recordStore.lu();
			System.gc();
		} catch (Exception ignore) {
			saved = false;
		}
		return saved;
	}

	private static void loadSplash() {
		GameWorld.logoImage = GameWorld.loadPackedImage("/l/l1");
		introPhase = 0;
	}

	/**
	 * Shows the splash for 41 frames, then enters the logo state.
	 */
	private static void tickSplash() {
		if (frameTick > 40) {
			setState(1);
		}
	}

	// 按宽度自动换行绘制文字，返回下一次开始绘制的字符位置
	private static int drawWrappedText(o g, int x, int y, char[] text, int start, int maxLines, int maxWidth,
			int color, int anchor) {
		g.setColor(color);
		g.a(GameText.font);
		int length = text.length;
		int line = 0;
		lines: while (line < maxLines) {
			int count = 1;
			while (start < length) {
				if (GameText.font.a(text, start, count) >= maxWidth) {
					g.a(text, start, count - 1, x, y + GameText.lineHeight * line, anchor);
					start += count - 1;
					line++;
					continue lines;
				}
				if (start + count >= length) {
					g.a(text, start, count, x, y + GameText.lineHeight * line, anchor);
					start += count;
					return start;
				}
				count++;
			}
			break;
		}
		return start;
	}

	/**
	 * A skill entry of -1 at position 12 for this index becomes 0 when the member joins.
	 */
	public static void showMemberGain(int member, byte index) {
		effectActive = true;
		effectKind = -3;
		effectIndex = index;
		int headLength = GameWorld.texts[GameData.memberNameIds[member]].length;
		int tailLength = GameWorld.texts[92].length;
		popupTiles = new short[headLength + tailLength];
		System.arraycopy(GameWorld.texts[GameData.memberNameIds[member]], 0, popupTiles, 0, headLength);
		System.arraycopy(GameWorld.texts[92], 0, popupTiles, headLength, tailLength);
		effectTick = 0;
		if (GameData.skills[index][12] == -1) {
			GameData.skills[index][12] = 0;
		}
	}

	/**
	 * id / 100 gives the group and id % 100 the index. Group 0 goes to showItemGain; every other
	 * group is shown as a treasure of its own group. For example, 215 gives index 15 in group 2,
	 * and 105 gives index 5 in group 1.
	 */
	public static void giveReward(int id, int count) {
		if (id / 100 == 2) {
			showTreasureGain((byte) (id / 100), (byte) (id % 100), count);
		} else if (id / 100 == 0) {
			showItemGain((byte) (id / 100), (byte) (id % 100), count);
		} else {
			showTreasureGain((byte) (id / 100), (byte) (id % 100), count);
		}
	}

	/**
	 * Uses two hit sprites from the ring: one at the target and the next near the player, up to 20
	 * pixels off in each axis, together with a badge. Starting at slot 9 it uses 9, wraps to 0,
	 * and leaves 1 as the next slot.
	 */
	public static void addStarPower(int amount, Actor target) {
		GameWorld.hitSprites[hitIndex].setVisible(true);
		GameWorld.hitSprites[hitIndex].setPosition(target.x, target.y + 40, (byte) 0);
		hitIndex = ++hitIndex >= 10 ? 0 : hitIndex;
		GameWorld.hitSprites[hitIndex].setVisible(true);
		if (usingPartner) {
			GameWorld.hitSprites[hitIndex].setPosition(GameWorld.partner.x + MathUtil.randomBetween(-20, 20),
					GameWorld.partner.y + MathUtil.randomBetween(-20, 20) + 50, (byte) 1);
		} else {
			GameWorld.hitSprites[hitIndex].setPosition(GameWorld.sprites[GameData.party[0]].x + MathUtil.randomBetween(-20, 20),
					GameWorld.sprites[GameData.party[0]].y + MathUtil.randomBetween(-20, 20) + 50, (byte) 1);
		}
		pendingHits[hitIndex][0] = 1;
		pendingHits[hitIndex][1] = 1;
		pendingHits[hitIndex][2] = amount;
		hitIndex = ++hitIndex < 10 ? hitIndex : 0;
		GameMenuScreen.gold += amount;
	}

	private void drawMenuLabel(o g, byte index) {
		UiRenderer.drawBoxStyle(g, 130, 164, 100, 23, 14);
		UiRenderer.drawImageRotated(g, GameMenuScreen.panelImage, 0, index * 17, bannerWidth, 17, 0, 180 - (bannerWidth >> 1), 167);
	}

	/**
	 * A filled slot lists members 0 to partyMax with their levels; an empty one (byte 4 at -1)
	 * shows text 89. The coin marker blinks every 8 frames only while a slot is being chosen.
	 */
	private static void drawSaveSlots(o g, int selected) {
		for (int slot = 0; slot < 2; slot++) {
			UiRenderer.drawBoxStyle(g, slot * 84 + 98, 258, 80, 140, selected == slot ? 15 : 16);
			if (lastSavedSlot == slot) {
				UiRenderer.drawGlyphs(g, GameWorld.texts[112], slot * 84 + 103, 288,
						selected == slot ? 16711680 : 16776960, 0);
			}
			if (slotSummaries[slot][4] != -1) {
				for (int m = 0; m <= slotSummaries[slot][4]; m++) {
					UiRenderer.drawGlyphs(g, GameWorld.texts[GameData.memberNameIds[slotSummaries[slot][m]]],
							slot * 84 + 98 + 8 + 10, m * 28 + 288, selected == slot ? 15986167 : 12758616, 0);
					UiRenderer.drawGlyphs(g, GameWorld.texts[4], slot * 84 + 98 + 18, m * 28 + 302,
							selected == slot ? 15986167 : 12758616, 0);
					UiRenderer.drawNumber(g, slotSummaries[slot][slotSummaries[slot][m] + 5], slot * 84 + 98 + 54,
							m * 28 + 304, 2, 0);
				}
			} else {
				UiRenderer.drawGlyphs(g, GameWorld.texts[89], slot * 84 + 98 + 40, 328, 15986167, 17);
			}
			UiRenderer.drawGlyphs(g, GameWorld.texts[76], slot * 84 + 121, 268, 15986167, 0);
			UiRenderer.drawNumber(g, slot + 1, slot * 84 + 148, 271, 2, 0);
		}
		UiRenderer.drawCoinPair(g, selected * 84 + 98 + 2, 264, 60, slotCursor == 0 ? (frameTick >> 3) % 2 : 0);
	}

	private static void drawStatusText(o g, String line1, String line2) {
		UiRenderer.drawText(g, line1, 180, 268, 17, 12758616);
		UiRenderer.drawText(g, line2, 180, 293, 17, 16711680);
	}

	private static void drawChars(o g, char[] text, int offset, int length, int x, int y, int anchor, int color) {
		g.a(GameText.font);
		g.setColor(color);
		g.a(text, offset, length, x, y, anchor);
	}

	/**
	 * Opening a link stops the music and ends the game loop.
	 */
	private static void openLink(String url) {
		try {
			GameWorld.stopMusic();
			Midlet.instance.cO(url);
			stop();
		} catch (Exception ignore) {
		}
	}

	/**
	 * Copies the text and picks the title. Types above -5 start a talk with the first visible
	 * sprite of that NPC id and return before the sticky check, as they also do when none matches;
	 * only types -5 and below reach it.
	 */
	public static void showMessage(String text, byte type, int param) {
		messageChars = new char[text.length()];
		System.arraycopy(text.toCharArray(), 0, messageChars, 0, messageChars.length);
		for (int i = 0; i < messageChars.length - 1; i++) {
			if (messageChars[i] == '0' && messageChars[i + 1] == '\u952e') {
				messageChars[i] = '0';
			} else if (messageChars[i] == '9' && messageChars[i + 1] == '\u952e') {
				messageChars[i] = '9';
			}
		}
		messageTitle = getMessageTitle(type);
		if (messageTitle != null) {
			messageTitleWidth = messageTitle.length() * GameText.sampleCharWidth + 10;
		}
		messageActive = true;
		messageType = type;
		messageDelay = 0;
		if (messageType > -5 && !newGameFlag) {
			for (int i = 0; i < GameWorld.spriteCount; i++) {
				if (GameWorld.sprites[i].isVisible() && GameWorld.sprites[i].getNpcId() == type) {
					Dialog.startTalk(GameWorld.sprites[i], (byte) 6, false);
					return;
				}
			}
			return;
		}
		if (messageType == -7) {
			messageSticky = true;
		}
	}

	/**
	 * Shows up to six rows at a time; the box height is rows * 28 + 15, so six rows give 183.
	 */
	public static void showList(String[] labels) {
		listActive = true;
		listCursor = 0;
		listTop = 0;
		listLabels = labels;
		listSize = listLabels.length;
		if (listSize > 6) {
			listPageSize = 6;
		} else {
			listPageSize = listSize;
		}
		listHeight = listPageSize * 28 + 15;
		listAnim = 0;
	}

	/**
	 * The first prompt sets volume 4 or 0 and starts the menu music; later visits change volume
	 * within 0 to 8, restarting the music each step.
	 */
	private static void tickSoundPrompt() {
		if (titleScreen) {
			if (consumeKey(196640)) {
				GameWorld.volume = 4;
				GameWorld.playMusic((byte) 2);
				setState(4);
			} else if (consumeKey(262144)) {
				GameWorld.volume = 0;
				GameWorld.playMusic((byte) 2);
				setState(4);
			}
		} else if (consumeKey(458784)) {
			setState(4);
		} else if (consumeKey(8256)) {
			if (GameWorld.volume < 8) {
				GameWorld.volume++;
				GameWorld.playMusic(GameWorld.currentMusic);
			}
		} else if (consumeKey(4112) && GameWorld.volume > 0) {
			GameWorld.volume--;
			GameWorld.playMusic(GameWorld.currentMusic);
		}
	}

	/**
	 * On the title screen any key opens the menu at entry 0. Left and right wrap over
	 * menuItemCount entries, confirm runs the entry, and back returns to the title.
	 */
	private void tickMainMenu() {
		if (titleScreen) {
			if (consumeAnyKey()) {
				titleScreen = false;
				menuCursorByte = 0;
			}
		} else if (consumeKey(4112)) {
			menuCursorByte--;
			if (menuCursorByte < 0) {
				menuCursorByte = (byte) (menuItemCount - 1);
			}
		} else if (consumeKey(8256)) {
			menuCursorByte++;
			if (menuCursorByte > menuItemCount - 1) {
				menuCursorByte = 0;
			}
		} else if (consumeKey(196640)) {
			switch (menuItems[menuCursorByte]) {
			case 0:
				setState(16);
				break;
			case 1:
				openLink(primaryLinkUrl);
				break;
			case 2:
				setState(3);
				break;
			case 3:
			case 4:
				setState(5);
				break;
			case 5:
				setState(12);
				break;
			case 6:
				openLink(secondaryLinkUrl);
				break;
			case 8:
				setState(-3);
				break;
			default:
				break;
			}
		} else if (consumeKey(262144)) {
			titleScreen = true;
		}
	}

	/**
	 * Clears the first two sprites and the menu images and resets the intro counters before a
	 * fresh load.
	 */
	private static void resetWorld() {
		nextAction = -100;
		bannerImages[0] = null;
		bannerImages[1] = null;
		bannerImages[2] = null;
		GameWorld.sprites[0] = null;
		GameWorld.sprites[1] = null;
		GameWorld.spriteCount = 0;
		pendingTimer = 0;
		menuArmed = false;
	}

	/**
	 * Raises each member by amount; GameData.addLevels caps each at level 99 on its own. For
	 * example, levels 98, 50, 50 with amount 3 gain 1, 3 and 3.
	 */
	private void raiseLevels(int amount) {
		for (int i = 0; i < 3; i++) {
			GameData.addLevels(i, amount);
			if (battleScene != null) {
				battleScene.resetMember(i, true);
			}
		}
	}

	/**
	 * The grid has 639 / 45 + 1 = 15 rows of 45-pixel tiles, and the sweep pattern is chosen at
	 * random.
	 */
	private static void initFade(int direction) {
		fadeParams[0] = 45;
		fadeParams[1] = 639 / fadeParams[0] + 1;
		fadeParams[2] = direction;
		fadeParams[3] = MathUtil.randomBetween(0, 7);
		fadeParams[4] = 0;
	}

	private static int getPrice(int menuId) {
		return itemPrices[menuId];
	}

	/**
	 * Nothing advances while a banner or popup is on screen. The pause state resumes on a tap,
	 * restarting music unless the paused state was -2 or -4.
	 */
	private void tick() {
		if (!UiRenderer.bannerVisible && !UiRenderer.popupVisible) {
			switch (currentState) {
			case -5:
				if (KeyPadOverlay.consumeTap()) {
					if (stateBeforePause != -2 && stateBeforePause != -4) {
						GameWorld.playMusic(GameWorld.currentMusic);
					}
					setState(stateBeforePause);
				}
				break;
			case -2:
				tickPurchase();
				break;
			case -1:
				tickSplash();
				break;
			case 1:
				tickLogo();
				break;
			case 3:
				tickSoundPrompt();
				break;
			case 4:
				tickMainMenu();
				break;
			case 5:
				tickTextPage();
				break;
			case 6:
				tickIntro();
				break;
			case 7:
				tickLoading();
				break;
			case 8:
				tickBattle();
				break;
			case 9:
			case 18:
				if (!Dialog.isBusy()) {
					tickCutsceneState();
				}
				break;
			case 10:
				if (!Dialog.isBusy()) {
					tickMap();
				}
				break;
			case 11:
				tickGameMenu();
				break;
			case 12:
				tickExitConfirm();
				break;
			case 13:
				tickMenuLoading();
				break;
			case 14:
				tickBattleExit();
				break;
			case 15:
				tickStoryEnd();
				break;
			case 16:
				tickSaveSelect();
				break;
			case 44:
				stop();
				break;
			default:
				break;
			}
		}
	}

	public static void setItemSlot(byte index, byte value) {
		itemSlots[index] = value;
	}

	/**
	 * Adds the treasure at once and opens popup kind -4, which shows its name and count.
	 */
	public static void showTreasureGain(byte group, byte index, int count) {
		effectActive = true;
		effectKind = -4;
		effectGroup = group;
		effectIndex = index;
		effectValue = count;
		GameData.addItem(group * 100 + index, count, GameData.inventory, 96);
		GameData.sortInventory();
		popupTiles = GameWorld.texts[88];
		effectTick = 0;
	}

	private static void drawArrows(o g, int x, int y, int width, int anchor) {
		UiRenderer.drawImage(g, GameWorld.arrowImage, 2, x, y - 5, anchor);
		UiRenderer.drawImage(g, GameWorld.arrowImage, 0, x + width, y - 5, anchor);
	}

	/**
	 * A page holds 590 / (fontHeight + 5) lines.
	 */
	private static void resetTextLayout(short width) {
		lineCount = 0;
		linesPerPage = (byte) (590 / (GameText.fontHeight + 5));
		textWidth = width;
	}

	// 按宽度和分隔符 '&'、'#' 把文字拆成多行
	private static void layoutText(char[] text) {
		int lineWidth = GameText.sampleCharWidth << 1;
		int lineStart = 0;
		for (int i = 0; i < text.length; i++) {
			lineWidth += GameText.font.b(text[i]);
			if (text[i] == '&' || text[i] == '#') {
				textLines[lineCount] = new char[i - lineStart];
				for (int k = 0; k < textLines[lineCount].length; k++) {
					textLines[lineCount][k] = text[lineStart + k];
				}
				lineWidth = GameText.sampleCharWidth << 1;
				lineStart = i + 1;
				lineCount++;
			}
			if (lineWidth >= textWidth || i == text.length - 1) {
				textLines[lineCount] = new char[i - lineStart];
				for (int k = 0; k < textLines[lineCount].length; k++) {
					textLines[lineCount][k] = text[lineStart + k];
				}
				lineWidth = GameText.sampleCharWidth << 1;
				lineCount++;
				lineStart = i;
			}
		}
	}

	/**
	 * Reads the same order buildProfileData writes.
	 */
	private static void readProfileData(byte[] data) {
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			lastSavedSlot = dataInputStream.readByte();
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < slotSummaries[i].length; j++) {
					slotSummaries[i][j] = dataInputStream.readByte();
				}
			}
			bestLevel = dataInputStream.readByte();
			bestStage = dataInputStream.readByte();
			achievementCount = dataInputStream.readByte();
			lastLevel = dataInputStream.readByte();
			lastStage = dataInputStream.readByte();
			rewardTotal = dataInputStream.readInt();
			rewardMask = dataInputStream.readInt();
			dataInputStream.close();
			byteArrayInputStream.close();
		} catch (IOException ignored) {
		}
	}

	/**
	 * Older 18-byte records leave extraFlag as it was. Permanent purchases 14 and 16 re-apply
	 * their effects; an empty record zeroes every counter.
	 */
	private static boolean loadPurchaseCounts() {
		boolean b = false;
		try {
			recordStore = com.a.a.bp.f.f("gjxcb_l3", true);
			if (recordStore.lv() >= 1) {
				int size = recordStore.bO(1);
				if (size != 0) {
					byte[] data = recordStore.bP(1);
					for (int i = 0; i < 18; i++) {
						itemCounts[i] = data[i];
					}
					if (size > 18) {
						extraFlag = data[size - 1];
					}
					if (isPurchased(14)) {
						BattleScreen.expMultiplier = 2;
					}
					if (isPurchased(16)) {
						guardianEnabled = true;
					}
					if (isPurchased(0)) {
					}
					recordStore.lu();
					System.gc();
					return true;
				}
				for (int i = 0; i < 18; i++) {
					itemCounts[i] = 0;
				}
				extraFlag = 0;
				return b;
			}
		} catch (Exception ignore) {
		}
		return b;
	}

	private synchronized boolean sendSms(String number, String text) {
		boolean b;
		if (isSpendLimitReached()) {
			sendDone = true;
			b = true;
		} else {
			String address = "sms://" + number;
			b = false;
			try {
				com.a.a.bu.c connection = (com.a.a.bu.c) com.a.a.bg.d.ck(address);
				com.a.a.bu.h message = (com.a.a.bu.h) connection.cZ("text");
				message.setAddress(address);
				message.dh(text);
				connection.a(message);
				sendDone = true;
				connection.close();
				b = true;
			} catch (Exception ignore) {
			}
			showNotify();
		}
		return b;
	}

	@Override
	public final void hideNotify() {
		if (running && currentState != -2 && currentState != -4) {
			GameWorld.stopMusic();
			if (currentState != -5) {
				stateBeforePause = currentState;
			}
			setState(-5);
			suspended = true;
		}
	}

	@Override
	public final void keyPressed(int keyCode) {
		keyState |= mapKey(keyCode);
	}

	@Override
	public final void keyReleased(int keyCode) {
		keyState &= ~mapKey(keyCode);
	}

	@Override
	public final void paint(o g) {
		paintScreen(g);
	}

	@Override
	public final void pointerPressed(int x, int y) {
		KeyPadOverlay.handleTouch(x, y);
	}

	@Override
	public final void pointerReleased(int x, int y) {
		resetTouch();
		keyState = 0;
	}

	@Override
	public final void run() {
		if (smsEnabled) {
			System.getProperty("wireless.messaging.sms.smsc");
		}
		while (running) {
			if (suspended) {
				Thread.yield();
				continue;
			}
			if (transitionActive) {
				sleep(20);
				repaint();
				serviceRepaints();
				continue;
			}
			frameTick++;
			long deadline = System.currentTimeMillis() + 50L;
			switch (currentState) {
			case 8:
			case 9:
			case 10:
			case 18:
				Dialog.tick();
				break;
			default:
				break;
			}
			repaint();
			serviceRepaints();
			System.currentTimeMillis();
			tick();
			if (deadline > System.currentTimeMillis()) {
				sleep((int) (deadline - System.currentTimeMillis()));
			}
		}
		// The loop ends when running is cleared by stop(), and the application is then destroyed.
		Midlet.instance.destroyApp(true);
		Midlet.instance = null;
	}

	@Override
	public final void showNotify() {
		suspended = false;
		clearKeys();
	}

}
