/*
 * Runs an in-game menu whose whole state lives in static fields shared by its input handlers and
 * its draw methods. openMenu saves the caller's state and calls resetMenu, which loads the image
 * sheets and picks tabs and item categories by menuKind; exitMenu releases those sheets and
 * restores the saved state, and the draw code reads the sheets with no null checks. Each frame
 * update sends keys to the first open overlay in the order detailOpen, optionMenuOpen,
 * quantityOpen, detailPanelOpen, equipMenuOpen, upgradeOpen, useMenuOpen, statsPanelOpen, or else
 * to the handler for menuMode. drawMenu paints the page for menuMode and then the overlays, each
 * drawn only when its own flag holds. Item pages copy matching rows from GameData.inventory or
 * from the shop and battle lists into visibleItems and address the selection as (pageIndex - 1) *
 * 6 + cursorCol.
 */
import com.a.a.bi.o;
import com.a.a.bi.p;

public final class GameMenuScreen {
   /**
    * Number of entries in tabIds, set by resetMenu; handleMemberTab wraps tabIndex inside it, and
    * drawTabs draws the tab strip only when it is above 4.
    */
   private static int tabCount;
   /**
    * Text index shown on the save page. updateStatusText picks 82 or 83 from the selected slot's
    * summary, and openConfirm then replaces it with 84 or 85 according to what saveRecord returns.
    */
   private static int statusTextId;
   /**
    * Its meaning depends on menuMode. On item pages 0 is the category row and n ≥ 1 is grid row n
    * - 1; in the slot flows it is the step (member, slot, apply); on the record list it is the
    * selected row; on the system page 0 is the entry list and 1 an opened entry.
    */
   public static int pageIndex;
   /**
    * Text indexes that label the tabs and that drawMenu switches on in mode 0; resetMenu assigns
    * it per menuKind and exitMenu sets it back to null.
    */
   public static int[] tabIds;
   /**
    * Chooses both the input handler in update and the page drawn by drawMenu. handleMemberTab
    * enters mode tabIndex + 1, so with the five tabs of the full menu, tab positions 0..4 map to
    * modes 1..5.
    */
   public static byte menuMode;
   /**
    * Row count for the record list, read from SwordGameCanvas.countUsedSlots in resetMenu;
    * handleTabInput keeps pageIndex below it, and drawRecordList shows placeholder text for rows
    * at or past it.
    */
   private static int partyCount;
   /**
    * Upper bound for memberIndex on the member step of the slot flows; it becomes 7 when stepping
    * to the slot page and goes back to GameData.partyMax when stepping back.
    */
   public static byte maxIndex;
   public static p iconImage;
   public static p panelImage;
   public static p headImage;
   public static p frameImage;
   public static p portrait;
   /**
    * Lines for drawConfirmPanel. Every row except the last is a list of text indexes, and the last
    * row holds a single number drawn after the final text of the row before it; setPopupData
    * builds it.
    */
   private static short[][] popupData;
   /**
    * Text indexes of the option menu entries, set by openOptions. The handlers switch on the id
    * under optionIndex, not on its position, so the same id acts the same wherever it sits in the
    * list.
    */
   private static int[] optionIds;
   private static int optionIndex;
   public static int subState;
   public static int subPage;
   private static int optionCount;
   /**
    * A second balance kept apart from GameData money and shown beside it by drawStatusBar.
    * spendGold deducts from it, and the conversion and purchase paths cast their results back to
    * short, so totals past the short range wrap.
    */
   public static short gold = 0;
   /**
    * Per-member bonus totals indexed by the member id read from GameData.party, so ids must stay
    * below 3; applyItemBonus and applyEquipBonus add to these arrays.
    */
   public static short[] bonusAttack = new short[3];
   public static short[] bonusDefense = new short[3];
   public static short[] bonusSpirit = new short[3];
   public static short[] bonusSpeed = new short[3];
   public static short[] bonusHealth = new short[3];
   public static short[] bonusMana = new short[3];
   /**
    * Sheets loaded by resetMenu and set back to null by exitMenu; the draw methods use them
    * directly, so drawing relies on openMenu having run first.
    */
   public static p uiSheet = null;
   public static p statusSheet = null;
   public static p scrollImage = null;
   /**
    * Gates both slot flows. handleUpgradeInput and the 133 branch of handleOptionInput show a
    * popup instead of going on while it is false.
    */
   public static boolean godSoldierUnlocked = false;
   /**
    * Set by option 34. While it is true, update sends every key to handleDetailInput ahead of any
    * other overlay, and drawDetailOverlay paints the panel for the selected item.
    */
   public static boolean detailOpen = false;
   /**
    * Loaded by resetMenu and released by exitMenu only when menuKind is 0.
    */
   public static p[] portraits = new p[3];
   /**
    * Icons per row in iconImage. An icon index i is read from (i % 6 * 20, i / 6 * 20), so index
    * 14 comes from x 40, y 40.
    */
   public static byte columnCount = 6;
   /**
    * Rows shown at once by drawRecordList; half of it, 3, is the threshold its windowing cases
    * test.
    */
   private static int visibleRows = 6;
   /**
    * Edge of a slot box in drawSlotRow. Boxes sit slotSize + 6 pixels apart, and drawCursorOverlay
    * uses the same spacing to land on a slot.
    */
   public static int slotSize = 25;
   /**
    * Left margin of the category buttons; setItems subtracts it twice from the 240-pixel width
    * when it spreads the buttons out.
    */
   private static int tabOffsetX = 0;
   /**
    * State saved by openMenu and handed back to SwordGameCanvas.setState by exitMenu.
    */
   public static int returnScreen = -1;
   /**
    * Context the menu was opened for. resetMenu, the back keys of handleItemInput and the confirm
    * actions all branch on it: 0 opens the full tabbed menu, 5 uses the conversion list of
    * buildVisibleItems.
    */
   public static int menuKind = -1;
   public static int memberIndex = 0;
   public static int slotIndex = 0;
   public static int cursorCol = -1;
   public static int tabIndex = 0;
   /**
    * Index of the active category in itemTypes and itemCodes; -1 until a category is active, and
    * drawAttributeGrid draws no icons while it is negative.
    */
   public static int listIndex = -1;
   /**
    * Parallel to itemCodes. Each entry is a text index that labels a category and that the input
    * and draw code switch on, while the matching itemCodes entry is the code group (item code /
    * 100) that buildItemList keeps: 56 pairs with 2, 57 with 1 and 133 with 0.
    */
   private static int[] itemTypes = new int[]{56, 57, 133};
   private static byte[] itemCodes = new byte[]{2, 1, 0};
   private static int itemTypeCount = itemTypes.length;
   /**
    * Gap between category buttons, recomputed by setItems and used by drawCursorOverlay to place
    * the cursor on a button.
    */
   private static int itemSpacing = 0;
   /**
    * Source rectangles in uiSheet for the category buttons, each {x, y, width, x offset}. Rows 0
    * to 2 are the normal look and rows 4 to 6 the highlighted one, both reached by an itemCodes
    * value plus 0 or 4.
    */
   public static short[][] buttonRects = new short[][]{{80, 122, 40, 80}, {40, 122, 40, 40}, {0, 122, 40, 0}, {0, 0, 0, 0}, {80, 134, 40, 80}, {40, 134, 40, 40}, {0, 134, 40, 0}};
   /**
    * Row 0 is a vertical offset per member for the portrait; row 1 is the source y of that
    * member's name strip in uiSheet (0, 12, 24).
    */
   public static byte[][] portraitInfo = new byte[][]{{0, 0, 0}, {0, 12, 24}};
   /**
    * Source rectangles {x, y, width, height} in headImage, indexed by member id in drawPortrait.
    */
   public static short[][] memberSlots = new short[][]{{0, 0, 48, 48}, {48, 0, 48, 48}, {96, 0, 48, 48}, {0, 48, 96, 120}, {96, 48, 96, 120}, {192, 48, 96, 120}, {288, 48, 96, 120}};
   /**
    * Counts 0..15 in update. animTick >> 3 is 0 for eight frames and 1 for the next eight, which
    * makes the arrow and coin sprites shift by one pixel.
    */
   private static byte animTick = 0;
   /**
    * Maps an attribute type value from an item row (its column 4 or 6) to the text index that
    * names it.
    */
   public static int[] elementIndexes = new int[]{8, 9, 117, 118, 107, 120, 106, 115, 102, 103, 104, 105, 116};
   public static int[] extraIndexes = new int[0];
   public static int[] rankNameIds = new int[]{43, 44, 45, 46, 47, 48, 49};
   public static int[] typeNameIds = new int[]{50, 51, 52, 53, 54};
   public static int[] itemNameIds = new int[]{8, 9, 117, 118, 107, 120, 106};
   /**
    * Rows of the current list, filled by buildItemList, buildItemListFrom or buildVisibleItems.
    * The grid has at most 16 rows of 6, which matches its 96 entries.
    */
   public static short[][] visibleItems = new short[96][];
   /**
    * Number of valid rows in visibleItems; entries at or past it may still hold rows from an
    * earlier list, which is why the grid tests indexes against it before reading.
    */
   public static int visibleCount = 0;
   /**
    * Text indexes of the six stats drawn by drawMemberStats; statIndexes gives, for each, the
    * column of BattleScreen.memberBonus to show.
    */
   private static final int[] statNameIds = new int[]{106, 107, 105, 102, 103, 104};
   private static final byte[] statIndexes = new byte[]{0, 1, 2, 3, 4, 5};
   /**
    * First grid row on screen. The grid shows three rows, and the vertical keys move it so that
    * pageIndex - 1 stays within scrollRow..scrollRow + 2.
    */
   private static int scrollRow = 0;
   /**
    * Entries of the system page. handleTopMenuInput and drawSystemMenu switch on these text
    * indexes, and cursorCol indexes this array while that page is open.
    */
   private static final int[] topMenuIds = new int[]{76, 77, 78, 79};
   /**
    * True once a save result is on screen; the next key then closes the save page instead of
    * saving again.
    */
   public static boolean messageVisible = false;
   /**
    * First help line shown; loadTopMenu resets it, and scrolling keeps it within 0..scrollMax - 1.
    */
   private static short scrollPos = 0;
   /**
    * Number of possible start lines for the six-line help window, 1 when every line fits.
    */
   private static short scrollMax = 0;
   /**
    * Lines drawn per frame by drawScrollList, 6 or the full list length when it is shorter.
    */
   private static short scrollCount = 0;
   /**
    * Quantity prompt state. quantityMode picks the confirm action (0 removes items, 1 buys, 2
    * sells, 3 converts), quantity wraps within 1..quantityMax, and unitPrice is multiplied by
    * quantity for the total.
    */
   private static boolean quantityOpen = false;
   private static byte quantityMode = -1;
   private static int quantityMax = 99;
   private static int quantity = 1;
   private static int unitPrice = 1;
   private static int selectedItemId = 1;
   /**
    * Set only through openQuantityPromptAt and reset to -1 when the prompt closes; a value above
    * 300 makes a purchase add to gold instead of adding an item.
    */
   private static int pendingCost = -1;
   /**
    * Label text per quantityMode, indexed directly by the mode in drawOptionsPopup.
    */
   private static int[] quantityLabelIds = new int[]{62, 110, 111};
   /**
    * Overlay flags. update tests them in a fixed order, so when several are set only the first
    * gets input, and drawCursorOverlay hides the page cursor while most of them are set.
    */
   private static boolean optionMenuOpen = false;
   private static boolean statsPanelOpen = false;
   private static boolean useMenuOpen = false;
   private static boolean helpOpen = false;
   private static boolean equipMenuOpen = false;
   private static boolean upgradeOpen = false;
   private static boolean detailPanelOpen = false;
   /**
    * Item code that the option menu, use popup, stats panel and slot flows act on; set by
    * openOptions, openPopup, openStatsPanel and the socket paths.
    */
   private static int selectedItemCode = 0;
   /**
    * Two comparison entries, each {attribute type, direction, amount} or null. Entry 0 describes
    * the incoming item and entry 1 the one it replaces; direction is 0 for a rise, 1 for a drop
    * and 2 for no change, which picks the arrow drawCompareInfo draws.
    */
   public static short[][] equipCompareData = new short[2][3];

   /**
    * Runs the quantity prompt opened by openQuantityPrompt. It does nothing while a popup is
    * showing, so the prompt waits until the popup is dismissed.
    */
   private static void handleQuantityInput() {
      if (!UiRenderer.popupVisible) {
         if (SwordGameCanvas.consumeKey(262144)) {
            // Cancelling clears pendingCost too. A prompt opened from the option menu (mode 0)
            // reopens that menu, so the player returns to the list of options.
            quantityOpen = false;
            pendingCost = -1;
            if (quantityMode == 0) {
               optionMenuOpen = true;
            }
         } else if (SwordGameCanvas.consumeKey(4112)) {
            // The decrement wraps: with quantityMax 5, going below 1 yields 5, and the increment
            // below wraps 6 back to 1.
            --quantity;
            if (quantity < 1) {
               quantity = quantityMax;
            }
         } else if (SwordGameCanvas.consumeKey(8256)) {
            ++quantity;
            if (quantity > quantityMax) {
               quantity = 1;
            }
         } else if (SwordGameCanvas.consumeKey(196640)) {
            // Confirm closes the prompt before running the mode's action; every branch ends with
            // pendingCost cleared after the switch.
            quantityOpen = false;
            switch(quantityMode) {
            case 2:
               // Sell: the items go out, the inventory is re-sorted and money rises by unitPrice *
               // quantity (3 at a unit price of 50 pays 150), then the category list is rebuilt so
               // the grid shows the new counts.
               GameData.removeItem(selectedItemId, quantity, GameData.inventory, GameData.inventory.length);
               GameData.sortInventory();
               GameData.addMoney(unitPrice * quantity);
               buildItemList(listIndex, itemCodes[listIndex]);
               break;
            case 0:
               // Mode 0 takes its code from selectedItemCode, which openOptions set from the same
               // grid cell, and removes the chosen amount with no payment.
               GameData.removeItem(selectedItemCode, quantity, GameData.inventory, GameData.inventory.length);
               GameData.sortInventory();
               buildItemList(listIndex, itemCodes[listIndex]);
               break;
            case 1:
               // Buying needs the whole price to fit the money balance; otherwise nothing changes
               // and a failure popup is shown.
               if (unitPrice * quantity <= GameData.getMoney()) {
                  GameData.addMoney(-(unitPrice * quantity));
                  // item codes above 300 are bought as gold
                  if (pendingCost > 300) {
                     gold += quantity;
                  } else {
                     GameData.addItem(selectedItemId, quantity, GameData.inventory, 96);
                     GameData.sortInventory();
                  }

                  UiRenderer.showPopup("\u8d2d\u4e70\u6210\u529f", 16776960);
               } else {
                  UiRenderer.showPopup("\u91d1\u94b1\u4e0d\u8db3", 16711680);
               }
               break;
            case 3:
               // Convert: the cost is column 6 of the item's row times quantity, paid in gold;
               // code 215 reads GameData.itemTable[2][15]. When gold is short, nothing changes.
               if (gold < GameData.itemTable[selectedItemId / 100][selectedItemId % 100][6] * quantity) {
                  UiRenderer.showPopup("\u661f\u8fb0\u539f\u529b\u4e0d\u8db3", 12758616);
               } else {
                  gold = (short)(gold - GameData.itemTable[selectedItemId / 100][selectedItemId % 100][6] * quantity);
                  // The target item is named by column 3 of the source row; it is added before the
                  // source is removed and the inventory re-sorted.
                  GameData.addItem(GameData.itemTable[selectedItemId / 100][selectedItemId % 100][3], quantity, GameData.inventory, GameData.inventory.length);
                  GameData.removeItem(selectedItemId, quantity, GameData.inventory, GameData.inventory.length);
                  GameData.sortInventory();
                  // In the conversion context (menuKind 5) the list is rebuilt by
                  // buildVisibleItems, elsewhere from the current category.
                  if (menuKind == 5) {
                     UiRenderer.showBanner("\u8f6c\u6362\u6210\u529f", 16711680, "\u836f\u8349\u5df2\u8f6c\u5165\u80cc\u5305", 65280);
                  } else {
                     UiRenderer.showPopup("\u8f6c\u6362\u6210\u529f", 12758616);
                  }

                  if (menuKind == 5) {
                     buildVisibleItems();
                  } else {
                     buildItemList(listIndex, itemCodes[listIndex]);
                  }

                  // Quantity goes back to 1 only after a conversion; the other modes leave it for
                  // the next openQuantityPrompt to reset.
                  quantity = 1;
               }
               break;
            default:
               break;
            }

            pendingCost = -1;
         }

      }
   }

   /**
    * Option menu input. The confirm keys are tested with short-circuit negation, so when 65568 is
    * pending, 131072 stays queued for a later read.
    */
   private static void handleOptionInput() {
      if (!SwordGameCanvas.consumeKey(65568) && !SwordGameCanvas.consumeKey(131072)) {
         if (SwordGameCanvas.consumeKey(262144)) {
            optionMenuOpen = false;
         } else if (SwordGameCanvas.consumeKey(33024)) {
            // Moves the highlight with wraparound. Pre-incrementing past the last option returns
            // to 0, and stepping up from 0 goes to optionCount - 1.
            optionIndex = ++optionIndex <= optionCount - 1 ? optionIndex : 0;
         } else if (SwordGameCanvas.consumeKey(16388)) {
            optionIndex = optionIndex - 1 < 0 ? optionCount - 1 : optionIndex - 1;
         } else if (!SwordGameCanvas.consumeKey(4112)) {
            SwordGameCanvas.consumeKey(8256);
         }
      } else {
         switch(optionIds[optionIndex]) {
         case 29:
            optionMenuOpen = false;
            break;
         case 34:
            detailOpen = true;
            break;
         case 36:
            // Opens the slot-upgrade confirm panel. subState 0 preselects the first button, and
            // setPopupData kind 1 builds the cost lines for this member's slot.
            optionMenuOpen = false;
            subState = 0;
            detailPanelOpen = true;
            setPopupData(GameData.party[memberIndex], slotIndex, 1);
            break;
         case 37:
         case 38:
            optionMenuOpen = false;
            // Slot rows sit seven per member, so member id 2, slot 3 is row 2 * 7 + 3 = 17. Column
            // 1 must be above -1 before the gem picker opens; otherwise a popup is shown.
            if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] > -1) {
               enterTab(3);
            } else {
               UiRenderer.showPopup("\u5c01\u5370\u72b6\u6001\u4e0d\u53ef\u9576\u5d4c", 12758616);
            }
            break;
         case 61:
            switch(itemTypes[listIndex]) {
            case 56:
               // Grid position to list index: row pageIndex - 1 times 6 plus the column, so
               // pageIndex 2 with cursorCol 3 reads entry 9.
               short itemCode = visibleItems[(pageIndex - 1) * 6 + cursorCol][0];
               // Rows longer than 4 keep their use type in column 4 and amount in column 5,
               // shorter rows in columns 2 and 3. Type 7 adds the amount as experience for party
               // slot 0 and consumes one item; any other type opens the stats panel to choose a
               // member.
               if (GameData.itemTable[itemCode / 100][itemCode % 100].length > 4) {
                  if (GameData.itemTable[itemCode / 100][itemCode % 100][4] == 7) {
                     GameData.addExp(0, GameData.itemTable[itemCode / 100][itemCode % 100][5]);
                     GameData.removeItem(itemCode, 1, GameData.inventory, GameData.inventory.length);
                     UiRenderer.showPopupValue("\u83b7\u5f97\u7ecf\u9a8c", 65280, GameData.itemTable[itemCode / 100][itemCode % 100][5]);
                     GameData.sortInventory();
                     buildItemList(listIndex, itemCodes[listIndex]);
                     optionMenuOpen = false;
                  } else {
                     openStatsPanel(itemCode);
                  }
               } else if (GameData.itemTable[itemCode / 100][itemCode % 100][2] == 7) {
                  GameData.addExp(0, GameData.itemTable[itemCode / 100][itemCode % 100][3]);
                  GameData.removeItem(itemCode, 1, GameData.inventory, GameData.inventory.length);
                  UiRenderer.showPopupValue("\u83b7\u5f97\u7ecf\u9a8c", 65280, GameData.itemTable[itemCode / 100][itemCode % 100][3]);
                  GameData.sortInventory();
                  buildItemList(listIndex, itemCodes[listIndex]);
                  optionMenuOpen = false;
               } else {
                  openStatsPanel(itemCode);
               }
               break;
            case 57:
               // Group-1 items open the use popup with the stack count in column 1 as the largest
               // quantity.
               openPopup(visibleItems[(pageIndex - 1) * 6 + cursorCol][0], visibleItems[(pageIndex - 1) * 6 + cursorCol][1]);
               break;
            case 133:
               // Starts the slot flow from the item list. Member and slot go back to 0, the item
               // code is kept in selectedItemCode, and mode 2 with upgradeOpen sends input to
               // handleUseInput, starting at the member step.
               if (godSoldierUnlocked) {
                  optionMenuOpen = false;
                  slotIndex = 0;
                  memberIndex = 0;
                  selectedItemCode = visibleItems[(pageIndex - 1) * 6 + cursorCol][0];
                  pageIndex = 0;
                  upgradeOpen = true;
                  selectMode(2);
                  maxIndex = GameData.partyMax;
               } else {
                  UiRenderer.showPopup("\u795e\u5175\u7cfb\u7edf\u5c1a\u672a\u5f00\u542f", 12758616);
                  optionMenuOpen = false;
               }
               break;
            default:
               break;
            }
            break;
         case 62:
            // The prompt for option 62 allows up to the stack count in column 1 and has a unit
            // price of 0.
            openQuantityPrompt((byte)0, visibleItems[(pageIndex - 1) * 6 + cursorCol][1], visibleItems[(pageIndex - 1) * 6 + cursorCol][0], 0);
            break;
         default:
            break;
         }

      }
   }

   /**
    * Chooses the save-page text: 83 when column 4 of the selected slot's summary is set (not -1),
    * 82 otherwise. It clears messageVisible so the page waits for a confirm.
    */
   private static void updateStatusText() {
      if (SwordGameCanvas.slotSummaries[SwordGameCanvas.selectedSlot][4] != -1) {
         statusTextId = 83;
      } else {
         statusTextId = 82;
      }

      messageVisible = false;
   }

   /**
    * Rebuilds the list for the conversion context. It keeps inventory rows that are occupied (code
    * above -1), belong to group 2 and have column 5 set, copying each row into a fresh array.
    */
   private static void buildVisibleItems() {
      visibleCount = 0;

      for(int slot = 0; slot < GameData.inventory.length; ++slot) {
         if (GameData.inventory[slot][0] > -1 && GameData.inventory[slot][0] / 100 == 2 && GameData.inventory[slot][5] != -1) {
            visibleItems[visibleCount] = new short[GameData.inventory[slot].length];
            System.arraycopy(GameData.inventory[slot], 0, visibleItems[visibleCount], 0, GameData.inventory[slot].length);
            ++visibleCount;
         }
      }

   }

   /**
    * System page input; pageIndex 0 is the entry list and 1 an opened entry.
    */
   private static void handleTopMenuInput() {
      switch(pageIndex) {
      case 0:
         if (SwordGameCanvas.consumeKey(262144)) {
            setMode(0);
         } else if (SwordGameCanvas.consumeKey(131072) | SwordGameCanvas.consumeKey(65568)) {
            switch(topMenuIds[cursorCol]) {
            case 76:
               updateStatusText();
               break;
            case 78:
               // Entry 78 fills the help list before it opens; entry 76 refreshes the save text.
               // Every entry then switches to pageIndex 1.
               loadTopMenu();
               break;
            default:
               break;
            }

            pageIndex = 1;
         } else if (SwordGameCanvas.consumeKey(33024)) {
            if (cursorCol < topMenuIds.length - 1) {
               ++cursorCol;
            }
         } else if (SwordGameCanvas.consumeKey(16388)) {
            if (cursorCol > 0) {
               --cursorCol;
            } else if (cursorCol == 0) {
               setMode(0);
            }
         }
         break;
      case 1:
         // Back returns to the entry list but does not end this pass, so the entry switch below
         // still reads keys in the same frame.
         if (SwordGameCanvas.consumeKey(262144)) {
            pageIndex = 0;
         }

         switch(topMenuIds[cursorCol]) {
         case 76:
            // After a save the result stays up until any key. Without a result on screen, confirm
            // saves into the selected slot through openConfirm.
            if (messageVisible) {
               if (SwordGameCanvas.consumeAnyKey()) {
                  pageIndex = 0;
               }
            } else if (SwordGameCanvas.consumeKey(196640)) {
               openConfirm((byte)SwordGameCanvas.selectedSlot);
            }
            break;
         case 77:
            // Volume moves within 0..8, and the current music is restarted after each step.
            if (SwordGameCanvas.consumeKey(8256)) {
               if (GameWorld.volume < 8) {
                  ++GameWorld.volume;
                  GameWorld.playMusic(GameWorld.currentMusic);
               }
            } else if (SwordGameCanvas.consumeKey(4112)) {
               if (GameWorld.volume > 0) {
                  --GameWorld.volume;
                  GameWorld.playMusic(GameWorld.currentMusic);
               }
            } else if (SwordGameCanvas.consumeKey(196640)) {
               pageIndex = 0;
            }
            break;
         case 78:
            // Scrolling reads isKeyDown rather than consumeKey, so holding the key moves one line
            // per frame, kept between 0 and scrollMax - 1.
            if (SwordGameCanvas.isKeyDown(16388)) {
               if (scrollPos > 0) {
                  --scrollPos;
               }
            } else if (SwordGameCanvas.isKeyDown(33024)) {
               if (scrollPos < scrollMax - 1) {
                  ++scrollPos;
               }
            } else if (SwordGameCanvas.consumeKey(196640)) {
               pageIndex = 0;
            }
            break;
         case 79:
            // Quitting fades to state 13 and closes the menu through exitMenu, which also hands
            // returnScreen back to SwordGameCanvas.
            if (SwordGameCanvas.consumeKey(196640)) {
               SwordGameCanvas.fadeToState(13);
               exitMenu();
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Record list input: pageIndex is the selected row, capped at partyCount - 1, and moving up
    * from row 0 returns to the tab row.
    */
   private static void handleTabInput() {
      if (SwordGameCanvas.consumeKey(262144)) {
         setMode(0);
      } else if (SwordGameCanvas.consumeKey(131072) | SwordGameCanvas.consumeKey(65568)) {
         // Confirm passes the row index to SwordGameCanvas.showHint.
         SwordGameCanvas.showHint(pageIndex);
      } else if (SwordGameCanvas.consumeKey(33024)) {
         if (pageIndex < partyCount - 1) {
            ++pageIndex;
         }
      } else if (SwordGameCanvas.consumeKey(16388)) {
         if (pageIndex > 0) {
            --pageIndex;
         } else if (pageIndex == 0) {
            setMode(0);
         }
      }

   }

   /**
    * Per-frame input entry point. Nothing runs while UiRenderer.popupVisible is set, so animTick
    * also stops under a popup.
    */
   public static void update() {
      if (!UiRenderer.popupVisible) {
         ++animTick;
         if (animTick > 15) {
            animTick = 0;
         }

         // The overlays are checked in this order, and only the first open one handles the frame;
         // the page handlers below run only when none is open.
         if (detailOpen) {
            handleDetailInput();
         } else if (optionMenuOpen) {
            handleOptionInput();
         } else if (quantityOpen) {
            handleQuantityInput();
         } else if (detailPanelOpen) {
            handleSelectInput();
         } else if (equipMenuOpen) {
            handleEquipInput();
         } else if (upgradeOpen) {
            handleUseInput();
         } else if (useMenuOpen) {
            handleSellInput();
         } else if (statsPanelOpen) {
            handleStatsPanel();
         } else {
            switch(menuMode) {
            case 0:
               handleMemberTab();
               break;
            case 1:
               handleMemberList();
               break;
            case 2:
               handleUpgradeInput();
               break;
            case 3:
               handleItemInput();
               break;
            case 4:
               handleTabInput();
               break;
            case 5:
               handleTopMenuInput();
               break;
            default:
               break;
            }
         }

      }
   }

   /**
    * Opens the quantity prompt with quantity 1. The option menu is closed first because update
    * checks it before quantityOpen and would otherwise keep taking the input.
    */
   private static void openQuantityPrompt(byte mode, int max, int itemId, int price) {
      optionMenuOpen = false;
      quantityOpen = true;
      quantityMode = mode;
      quantity = 1;
      quantityMax = max;
      selectedItemId = itemId;
      unitPrice = price;
      SwordGameCanvas.clearKeys();
   }

   /**
    * Same prompt with pendingCost recorded. The type-35 shop path passes the entry's column 0 here
    * and its column 1 as the item id.
    */
   private static void openQuantityPromptAt(byte mode, int max, int itemId, int cost, int price) {
      pendingCost = cost;
      openQuantityPrompt(mode, max, itemId, price);
   }

   /**
    * Entry point: remembers the caller's state for exitMenu, switches to state 11 and
    * reinitialises the shared fields through resetMenu.
    */
   public static void openMenu(int kind) {
      returnScreen = SwordGameCanvas.currentState;
      menuKind = kind;
      SwordGameCanvas.setState(11);
      resetMenu();
   }

   /**
    * Fills visibleItems with copies of inventory rows whose code is occupied and whose hundreds
    * digit equals category, so category 1 keeps codes 100..199. Only types 56, 57 and 133 list
    * anything; any other type leaves visibleCount at 0.
    */
   private static void buildItemList(int typeIndex, byte category) {
      visibleCount = 0;
      switch(itemTypes[typeIndex]) {
      case 56:
      case 57:
      case 133:
         for(int slot = 0; slot < GameData.inventory.length; ++slot) {
            if (GameData.inventory[slot][0] > -1 && GameData.inventory[slot][0] / 100 == category) {
               visibleItems[visibleCount] = new short[GameData.inventory[slot].length];
               System.arraycopy(GameData.inventory[slot], 0, visibleItems[visibleCount], 0, GameData.inventory[slot].length);
               ++visibleCount;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Same filter over a list of {code, value} rows, matched by group only. Type 35 copies just the
    * two values; the other types build {code, 1, item table row}, so column 2 onward mirrors the
    * table row, and handleItemInput reads column 2 as the price.
    */
   private static void buildItemListFrom(int typeIndex, byte category, short[][] source) {
      visibleCount = 0;
      switch(itemTypes[typeIndex]) {
      case 35:
         for(int entry = 0; entry < source.length; ++entry) {
            if (source[entry][0] / 100 == category) {
               visibleItems[visibleCount] = new short[2];
               visibleItems[visibleCount][0] = source[entry][0];
               visibleItems[visibleCount][1] = source[entry][1];
               ++visibleCount;
            }
         }
         break;
      case 56:
      case 57:
      case 133:
         for(int entry = 0; entry < source.length; ++entry) {
            if (source[entry][0] / 100 == category) {
               visibleItems[visibleCount] = new short[getItemArray(source[entry][0]).length + 2];
               visibleItems[visibleCount][0] = source[entry][0];
               visibleItems[visibleCount][1] = 1;
               System.arraycopy(getItemArray(source[entry][0]), 0, visibleItems[visibleCount], 2, getItemArray(source[entry][0]).length);
               ++visibleCount;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Applies a group-1 item to each party slot 0..GameData.partyMax. Column 4 of the row picks the
    * target (0 health, 1 mana, 2 spirit, 3 speed bonus, 7 experience) and column 5 times count is
    * the amount, so amount 5 with count 3 adds 15 to each member.
    */
   public static void applyItemBonus(int itemCode, int count) {
      for(int member = 0; member < GameData.partyMax + 1; ++member) {
         // Only itemCode % 100 is used; the row comes from group 1 whatever the code's hundreds
         // digit is.
         switch(GameData.itemTable[1][itemCode % 100][4]) {
         case 0:
            bonusHealth[GameData.party[member]] += GameData.itemTable[1][itemCode % 100][5] * count;
            break;
         case 1:
            bonusMana[GameData.party[member]] += GameData.itemTable[1][itemCode % 100][5] * count;
            break;
         case 2:
            bonusSpirit[GameData.party[member]] += GameData.itemTable[1][itemCode % 100][5] * count;
            break;
         case 3:
            bonusSpeed[GameData.party[member]] += GameData.itemTable[1][itemCode % 100][5] * count;
            break;
         case 7:
            GameData.addExp(GameData.party[member], GameData.itemTable[1][itemCode % 100][5] * count);
            break;
         default:
            break;
         }

         // Each member is refreshed and recalculated right after its bonus, even when the target
         // type matched no case.
         GameData.refreshMember(GameData.party[member]);
         GameData.recalcStats(GameData.party[member]);
      }

   }

   public static void applyEquipBonus(int member, int itemCode, int count) {
      // Row length sets the pair count. Shift binds looser than minus, so length - 2 >> 1 is
      // (length - 2) / 2, and a row of 8 holds three pairs at columns 2/3, 4/5 and 6/7.
      int length = GameData.itemTable[2][itemCode % 100].length;

      // attributes are stored as (type, amount) pairs after the first two entries
      for(int attr = 0; attr < length - 2 >> 1; ++attr) {
         // Types 9 and 10 raise GameData.stats columns 2 and 3 directly, while types 11 and 12 go
         // into bonusAttack and bonusDefense; each amount is multiplied by count, and other types
         // are ignored.
         switch(GameData.itemTable[2][itemCode % 100][(attr << 1) + 2]) {
         case 9:
            GameData.stats[member][2] += GameData.itemTable[2][itemCode % 100][(attr << 1) + 2 + 1] * count;
            break;
         case 10:
            GameData.stats[member][3] += GameData.itemTable[2][itemCode % 100][(attr << 1) + 2 + 1] * count;
            break;
         case 11:
            bonusAttack[member] += GameData.itemTable[2][itemCode % 100][(attr << 1) + 2 + 1] * count;
            break;
         case 12:
            bonusDefense[member] += GameData.itemTable[2][itemCode % 100][(attr << 1) + 2 + 1] * count;
            break;
         default:
            break;
         }
      }

      GameData.refreshMember(member);
      GameData.recalcStats(member);
   }

   /**
    * Draws one frame: background, the page for menuMode (in mode 0 the page of the highlighted
    * tab), then the overlays in a fixed order so later ones cover earlier ones, with particles
    * last.
    */
   public static void drawMenu(o graphics) {
      UiRenderer.clearScreen(graphics);
      drawBackground(graphics);
      UiRenderer.drawButtons(graphics, true, true);
      switch(menuMode) {
      case 0:
         switch(tabIds[tabIndex]) {
         case 0:
            drawEquipScreen(graphics);
            break;
         case 30:
            drawStatsScreen(graphics);
            break;
         case 55:
            drawItemPage(graphics);
            break;
         case 74:
            drawRecordList(graphics);
            break;
         case 75:
            drawSystemMenu(graphics);
            break;
         default:
            break;
         }
         break;
      case 1:
         drawEquipScreen(graphics);
         break;
      case 2:
         drawStatsScreen(graphics);
         break;
      case 3:
         drawItemPage(graphics);
         break;
      case 4:
         drawRecordList(graphics);
         break;
      case 5:
         drawSystemMenu(graphics);
         break;
      default:
         break;
      }

      drawTabs(graphics);
      drawOptionMenu(graphics);
      drawOptionsPopup(graphics);
      drawConfirmPanel(graphics, popupData);
      drawStatsPanel(graphics);
      drawPopupPanel(graphics);
      drawDetailOverlay(graphics);
      drawCursorOverlay(graphics);
      UiRenderer.updateParticles(graphics);
   }

   private static void drawMemberCard(o graphics, int member) {
      UiRenderer.clearScreen(graphics);
      // The portrait's y is shifted by portraitInfo[0] for this member.
      graphics.a(portraits[member], 60, portraitInfo[0][member] + 160, 20);
      graphics.setColor(68633);
      graphics.f(153, 198, 54, 18);
      // The two arrows beside the name strip move apart by one pixel when animTick >> 3 becomes 1:
      // x 141 and 201 turn into 140 and 202.
      UiRenderer.drawImageRotated(graphics, uiSheet, 43, 33, 17, 17, 0, 141 - (animTick >> 3), 198);
      UiRenderer.drawImageRotated(graphics, uiSheet, 43, 33, 17, 17, 2, (animTick >> 3) + 201, 198);
      UiRenderer.drawImageRotated(graphics, uiSheet, 131, portraitInfo[1][member], 25, 12, 0, 167, 201);
   }

   /**
    * Draws a 6 by 3 grid with a 30-pixel pitch; cell 7 lands at column 1, row 1, that is (x + 32,
    * y + 32).
    */
   private static void drawAttributeGrid(o graphics, int x, int y) {
      for(int cell = 0; cell < 18; ++cell) {
         int cellX = cell % 6 * 30 + x + 2;
         int cellY = cell / 6 * 30 + y + 2;
         // A cell is highlighted when the selection's on-screen index equals it. pageIndex 0
         // counts as row -1, so while the category row is active no cell lights up.
         UiRenderer.drawBoxStyle(graphics, cellX, cellY, 24, 24, ((pageIndex == 0 ? -1 : pageIndex - 1) - scrollRow) * 6 + cursorCol == cell ? 9 : 8);
         // Icons are drawn only with a live selection (cursorCol and listIndex not negative) and
         // only for cells backed by a row from scrollRow * 6 onward.
         if (visibleCount > scrollRow * 6 + cell && cursorCol >= 0 && listIndex >= 0) {
            short itemCode = visibleItems[scrollRow * 6 + cell][0];
            // Codes above 300 have no row of their own and reuse the icon of group 1, row 0.
            if (itemCode > 300) {
               UiRenderer.drawImageRotated(graphics, iconImage, GameData.itemTable[1][0][1] % columnCount * 20, GameData.itemTable[1][0][1] / columnCount * 20, 20, 20, 0, cellX + 2, cellY + 2);
            } else {
               UiRenderer.drawImageRotated(graphics, iconImage, GameData.itemTable[itemCode / 100][itemCode % 100][1] % columnCount * 20, GameData.itemTable[itemCode / 100][itemCode % 100][1] / columnCount * 20, 20, 20, 0, cellX + 2, cellY + 2);
               // The stack count is left out when BattleScreen.selectedItem is 3 or 8 and at shop
               // icon 110.
               if (BattleScreen.selectedItem != 3 && BattleScreen.selectedItem != 8 && SwordGameCanvas.shopIcons[SwordGameCanvas.shopCursor] != 110) {
                  UiRenderer.drawNumber(graphics, visibleItems[scrollRow * 6 + cell][1], cellX + 24, cellY + 24, 2, 40);
               }
            }
         }
      }

      // The scroll bar gets the selected row, pageIndex - 1, or 0 on the category row.
      UiRenderer.drawScrollBar(graphics, x + 180 + 6, y + 2, 82, 16, pageIndex == 0 ? 0 : pageIndex - 1, 0, 4941954);
   }

   /**
    * Seven slot boxes for the selected member; box n starts at left + n * (slotSize + 6), so slot
    * 2 is at left + 62.
    */
   private static void drawSlotRow(o graphics, int x, int y, int selected) {
      int left = x + 6;

      for(int slot = 0; slot < 7; ++slot) {
         UiRenderer.drawBoxStyle(graphics, slotSize * slot + (slot * 6 + left), y, slotSize, slotSize, selected == slot ? 6 : 2);
         // A filled slot (column 2 not -1) draws that item's icon from group 0; an empty slot
         // whose column 1 is -1 draws a fixed mark from uiSheet instead.
         if (GameData.slotTable[GameData.party[memberIndex] * 7 + slot][2] != -1) {
            UiRenderer.drawImageRotated(graphics, iconImage, GameData.itemTable[0][GameData.slotTable[GameData.party[memberIndex] * 7 + slot][2]][1] % columnCount * 20, GameData.itemTable[0][GameData.slotTable[GameData.party[memberIndex] * 7 + slot][2]][1] / columnCount * 20, 20, 20, 0, (slotSize + 6) * slot + (left + 2), y + 2);
         } else if (GameData.slotTable[GameData.party[memberIndex] * 7 + slot][1] == -1) {
            UiRenderer.drawImageRotated(graphics, uiSheet, 147, 102, 15, 15, 0, (slotSize + 6) * slot + (left + 4), y + 4);
         }
      }

   }

   /**
    * Draws the lines of equipCompareData: entry 0 at (x, y + 79) and entry 1 shifted right by 86
    * pixels.
    */
   private static void drawCompareInfo(o graphics, int x, int y, int itemIndex, byte layout) {
      if (equipCompareData[0] != null) {
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[elementIndexes[getItemData(0, itemIndex, 6)]], x, y + 55 + 24, 12758616, 20);
         // The arrow's source x follows the direction: 14 for 0, 36 for 2 and 25 for any other
         // value.
         if (equipCompareData[0][1] == 0) {
            UiRenderer.drawImageRotated(graphics, GameWorld.arrowImage, 14, 0, 11, 11, 0, x + 36, y + 55 + 24);
         } else if (equipCompareData[0][1] == 2) {
            UiRenderer.drawImageRotated(graphics, GameWorld.arrowImage, 36, 0, 11, 11, 0, x + 36, y + 55 + 24);
         } else {
            UiRenderer.drawImageRotated(graphics, GameWorld.arrowImage, 25, 0, 11, 11, 0, x + 36, y + 55 + 24);
         }

         UiRenderer.drawNumber(graphics, equipCompareData[0][2], x + 36 + 30, y + 55 + 24 + 2, 2, 24);
         // An extra glyph follows the number when the incoming item's column 7 is nonzero.
         if (GameData.itemTable[0][itemIndex % 100][7] != 0) {
            UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 70, 0, 5, 7, 0, x + 36 + 30, y + 55 + 24 + 2);
         }
      }

      if (equipCompareData[1] != null) {
         if (layout == 1) {
            x -= 86;
            y += 15;
         }

         UiRenderer.drawGlyphs(graphics, GameWorld.texts[elementIndexes[getItemData(0, GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2], 6)]], x + 36 + 50, y + 55 + 24, 12758616, 20);
         if (equipCompareData[1][1] == 0) {
            UiRenderer.drawImageRotated(graphics, GameWorld.arrowImage, 14, 0, 11, 11, 0, x + 36 + 50 + 36, y + 55 + 24);
         } else if (equipCompareData[1][1] == 2) {
            UiRenderer.drawImageRotated(graphics, GameWorld.arrowImage, 36, 0, 11, 11, 0, x + 36 + 50 + 36, y + 55 + 24);
         } else {
            UiRenderer.drawImageRotated(graphics, GameWorld.arrowImage, 25, 0, 11, 11, 0, x + 36 + 50 + 36, y + 55 + 24);
         }

         UiRenderer.drawNumber(graphics, equipCompareData[1][2], x + 36 + 50 + 36 + 30, y + 55 + 24 + 2, 2, 24);
         // For the outgoing item the extra glyph is drawn when its attribute type (column 6) is 4
         // or in 6..10.
         if (getItemData(0, GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2], 6) == 4 || getItemData(0, GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2], 6) == 6 || getItemData(0, GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2], 6) == 7 || getItemData(0, GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2], 6) == 8 || getItemData(0, GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2], 6) == 9 || getItemData(0, GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2], 6) == 10) {
            UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 70, 0, 5, 7, 0, x + 36 + 50 + 36 + 30, y + 55 + 24 + 2);
         }
      }

   }

   /**
    * Frames a 217-wide info box and fills it by kind. Kinds 0 to 2 take the item's group number, 3
    * is a type-35 entry, 4 and 5 the slot and socket details, 6 and 7 empty frames, and any other
    * kind draws nothing.
    */
   private static void drawDetailPanel(o graphics, int x, int y, int kind, int index) {
      switch(kind) {
      case 0:
         UiRenderer.drawWindowFrame(graphics, x, y, 217, 80, 931914, 3);
         drawGemInfo(graphics, x, y - 8, kind, index);
         break;
      case 1:
         UiRenderer.drawWindowFrame(graphics, x, y, 217, 80, 931914, 3);
         drawMedicineInfo(graphics, x, y, kind, index);
         break;
      case 2:
         UiRenderer.drawWindowFrame(graphics, x, y, 217, 80, 931914, 3);
         drawEquipStats(graphics, x, y, kind, index);
         break;
      case 3:
         UiRenderer.drawWindowFrame(graphics, x, y, 217, 80, 931914, 3);
         drawFixedPriceInfo(graphics, x, y);
         break;
      case 4:
         UiRenderer.drawWindowFrame(graphics, x, y, 217, 72, 931914, 3);
         drawSlotDetail(graphics, x + 15, y);
         break;
      case 5:
         UiRenderer.drawWindowFrame(graphics, x, y, 217, 51, 931914, 3);
         drawSocketInfo(graphics, x, y);
         break;
      case 6:
         UiRenderer.drawWindowFrame(graphics, x, y, 217, 72, 931914, 3);
         break;
      case 7:
         UiRenderer.drawWindowFrame(graphics, x, y, 217, 51, 931914, 3);
         break;
      default:
         break;
      }

   }

   private static void drawConfirmPanel(o graphics, short[][] lines) {
      if (detailPanelOpen) {
         UiRenderer.drawWindowFrame(graphics, 98, 250, 162, 105, 931914, 4);

         for(int row = 0; row < lines.length - 1; ++row) {
            int offset = 0;

            for(int part = 0; part < lines[row].length; ++part) {
               // Text runs left to right, each part moving x by its length times 12 pixels; row 1
               // starts 15 pixels further left.
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[lines[row][part]], offset + 140 - (row == 1 ? 1 : 0) * 15, row * 15 + 260, 12758616, 20);
               offset += GameWorld.texts[lines[row][part]].length * 12;
               // the last line holds a single number drawn after the text
               if (row == lines.length - 2 && part == lines[row].length - 1 && lines[row + 1].length == 1) {
                  UiRenderer.drawNumber(graphics, lines[row + 1][0], offset + 140 - (row == 1 ? 1 : 0) * 20, row * 15 + 260 + 2, 2, 0);
               }
            }
         }

         // Both slot flows also show the comparison lines, in layout 1.
         if (upgradeOpen || equipMenuOpen) {
            drawCompareInfo(graphics, 140, 210, selectedItemCode, (byte)1);
         }

         // Two buttons (texts 65 and 66) sit 80 pixels apart; subState picks the highlighted one
         // and where the cursor goes.
         for(int button = 0; button < 2; ++button) {
            UiRenderer.drawFrame(graphics, button * 80 + 114, 320, 50, subState == button ? 2 : 1);
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[button + 65], button * 80 + 134, 325, 12758616, 20);
         }

         drawCursor(graphics, subState * 80 + 114, 330);
      }
   }

   /**
    * Replaces the category arrays and spaces the buttons. With 3 categories and tabOffsetX 22 the
    * gap is (240 - 108 - 44) / 4 = 22. listIndex goes back to 0, but the list itself is not
    * rebuilt here.
    */
   private static void setItems(int[] types, byte[] codes) {
      itemTypes = new int[types.length];
      itemCodes = new byte[codes.length];
      System.arraycopy(types, 0, itemTypes, 0, types.length);
      System.arraycopy(codes, 0, itemCodes, 0, codes.length);
      itemTypeCount = itemTypes.length;
      itemSpacing = (240 - itemTypeCount * 36 - (tabOffsetX << 1)) / (itemTypeCount + 1);
      listIndex = 0;
   }

   private static void handleMemberTab() {
      if (SwordGameCanvas.consumeKey(262144)) {
         exitMenu();
         GameWorld.playMusic(GameWorld.currentMusic);
      } else if (SwordGameCanvas.consumeKey(33024) | SwordGameCanvas.consumeKey(65568) | SwordGameCanvas.consumeKey(131072)) {
         setMode(tabIndex + 1);
      } else if (SwordGameCanvas.consumeKey(8256)) {
         // Compares the value before the increment: with 5 tabs, 4 wraps to 0 while 2 becomes 3.
         // The decrement branch below wraps 0 to tabCount - 1 the same way.
         tabIndex = tabIndex++ >= tabCount - 1 ? 0 : tabIndex;
         pageIndex = 0;
         // Landing on the items tab (55) restores the three default categories.
         if (tabIds[tabIndex] == 55) {
            setItems(new int[]{56, 57, 133}, new byte[]{2, 1, 0});
         }

         memberIndex = 0;
      } else if (SwordGameCanvas.consumeKey(4112)) {
         tabIndex = tabIndex-- <= 0 ? tabCount - 1 : tabIndex;
         pageIndex = 0;
         if (tabIds[tabIndex] == 55) {
            setItems(new int[]{56, 57, 133}, new byte[]{2, 1, 0});
         }

         memberIndex = 0;
      }

   }

   /**
    * Member selection for mode 1, kept between 0 and GameData.partyMax.
    */
   private static void handleMemberList() {
      if (SwordGameCanvas.consumeKey(16388) | SwordGameCanvas.consumeKey(262144)) {
         setMode(0);
      } else if (SwordGameCanvas.consumeKey(4112)) {
         if (memberIndex > 0) {
            --memberIndex;
         }
      } else if (SwordGameCanvas.consumeKey(8256) && memberIndex < GameData.partyMax) {
         ++memberIndex;
      }

   }

   /**
    * Slot upgrade flow of mode 2: step 0 picks a member, step 1 a slot, step 2 applies the chosen
    * option.
    */
   private static void handleUpgradeInput() {
      switch(pageIndex) {
      case 0:
         if (SwordGameCanvas.consumeKey(262144) | SwordGameCanvas.consumeKey(16388)) {
            setMode(0);
         } else if (SwordGameCanvas.consumeKey(131072) | SwordGameCanvas.consumeKey(65568) | SwordGameCanvas.consumeKey(33024)) {
            // The slot step opens only when godSoldierUnlocked is set; slotIndex restarts at 0 and
            // maxIndex becomes 7.
            if (godSoldierUnlocked) {
               ++pageIndex;
               slotIndex = 0;
               maxIndex = 7;
            } else {
               UiRenderer.showPopup("\u795e\u5175\u7cfb\u7edf\u5c1a\u672a\u5f00\u542f", 12758616);
            }
         } else if (SwordGameCanvas.consumeKey(8256)) {
            if (memberIndex < maxIndex) {
               ++memberIndex;
            }
         } else if (SwordGameCanvas.consumeKey(4112) && memberIndex > 0) {
            --memberIndex;
         }
         break;
      case 1:
         if (SwordGameCanvas.consumeKey(262144) | SwordGameCanvas.consumeKey(16388)) {
            --pageIndex;
            maxIndex = GameData.partyMax;
         } else if (SwordGameCanvas.consumeKey(131072) | SwordGameCanvas.consumeKey(65568)) {
            // A slot whose column 1 equals 3 offers only the socket option; otherwise upgrade (36)
            // is listed too. Column 2 decides between socketing into an empty slot (37) and
            // replacing (38).
            if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] != 3) {
               if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] != -1) {
                  openOptions(new int[]{36, 38}, slotIndex);
               } else {
                  openOptions(new int[]{36, 37}, slotIndex);
               }
            } else if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] != -1) {
               openOptions(new int[]{38}, slotIndex);
            } else {
               openOptions(new int[]{37}, slotIndex);
            }
         } else if (SwordGameCanvas.consumeKey(8256)) {
            if (slotIndex < 6) {
               ++slotIndex;
            }
         } else if (SwordGameCanvas.consumeKey(4112) && slotIndex > 0) {
            --slotIndex;
         }
         break;
      case 2:
         if (SwordGameCanvas.consumeKey(262144)) {
            setMode(0);
         } else if (SwordGameCanvas.consumeKey(131072) | SwordGameCanvas.consumeKey(65568)) {
            switch(subState) {
            case 0:
               switch(optionIds[optionIndex]) {
               case 36:
                  // Raises the slot level in column 1. For a skill slot (column 3 equal to 1) the
                  // value in slot column level * 2 + 5 is written to column 2 of the skill named
                  // by column 4, so level 2 reads column 9.
                  GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][1] = (short)(GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][1] + 1);
                  if (GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][3] == 1) {
                     GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][4]][9] = 1;
                     switch(GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][1]) {
                     case 0:
                        GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][4]][2] = GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][5];
                        break;
                     case 1:
                        GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][4]][2] = GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][7];
                        break;
                     case 2:
                        GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][4]][2] = GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][9];
                        break;
                     case 3:
                        GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][4]][2] = GameData.slotTable[GameData.party[memberIndex] * 7 + cursorCol][11];
                        break;
                     default:
                        break;
                     }

                     UiRenderer.showPopup("\u5347\u7ea7\u6210\u529f\uff0c\u4e60\u5f97\u6280\u80fd", 12758616);
                     pageIndex = 1;
                     subState = 0;
                  } else {
                     // Non-skill slots only need the member's stats recalculated after the level
                     // rises.
                     GameData.recalcStats(GameData.party[memberIndex]);
                     UiRenderer.showPopup("\u5347\u7ea7\u6210\u529f\uff0c\u5c5e\u6027\u52a0\u6210", 12758616);
                     pageIndex = 1;
                     subState = 0;
                  }
                  break;
               default:
                  break;
               }
               break;
            case 1:
               setMode(0);
               break;
            default:
               break;
            }
         } else if (SwordGameCanvas.consumeKey(8256)) {
            if (subState == 0) {
               ++subState;
            }
         } else if (SwordGameCanvas.consumeKey(4112) && subState == 1) {
            --subState;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Item page input (mode 3); pageIndex 0 is the category row, any higher value a grid row.
    */
   private static void handleItemInput() {
      switch(pageIndex) {
      case 0:
         if (SwordGameCanvas.consumeKey(262144) | SwordGameCanvas.consumeKey(16388)) {
            // Back leaves by context: the full menu returns to the tab row, kinds 1, 2 and 4 close
            // the menu, other kinds stay.
            switch(menuKind) {
            case 0:
               setMode(0);
               break;
            case 1:
            case 2:
            case 4:
               exitMenu();
               break;
            default:
               break;
            }
         } else if (SwordGameCanvas.consumeKey(131072) | SwordGameCanvas.consumeKey(65568) | SwordGameCanvas.consumeKey(33024)) {
            ++pageIndex;
            scrollRow = 0;
            cursorCol = 0;
         } else if (SwordGameCanvas.consumeKey(8256)) {
            // Changing category rebuilds the list from GameData.shopItems at shop icon 110, from
            // GameData.battleItems when BattleScreen.selectedItem is 3 or 8, and from the
            // inventory otherwise.
            if (listIndex < itemTypeCount - 1 && itemTypeCount > 1) {
               ++listIndex;
               if (SwordGameCanvas.shopIcons[SwordGameCanvas.shopCursor] == 110) {
                  buildItemListFrom(listIndex, itemCodes[listIndex], GameData.shopItems);
               } else if (BattleScreen.selectedItem != 3 && BattleScreen.selectedItem != 8) {
                  buildItemList(listIndex, itemCodes[listIndex]);
               } else {
                  buildItemListFrom(listIndex, itemCodes[listIndex], GameData.battleItems);
               }
            }
         } else if (SwordGameCanvas.consumeKey(4112) && listIndex > 0 && itemTypeCount > 1) {
            --listIndex;
            if (SwordGameCanvas.shopIcons[SwordGameCanvas.shopCursor] == 110) {
               buildItemListFrom(listIndex, itemCodes[listIndex], GameData.shopItems);
            } else if (BattleScreen.selectedItem != 3 && BattleScreen.selectedItem != 8) {
               buildItemList(listIndex, itemCodes[listIndex]);
            } else {
               buildItemListFrom(listIndex, itemCodes[listIndex], GameData.battleItems);
            }
         }
         break;
      default:
         // In the grid, back returns kinds 0 and 1 to the category row and closes the menu for
         // kinds 2 and 4.
         if (SwordGameCanvas.consumeKey(262144)) {
            switch(menuKind) {
            case 0:
            case 1:
               pageIndex = 0;
               break;
            case 2:
            case 4:
               exitMenu();
               break;
            default:
               break;
            }
         } else if (SwordGameCanvas.consumeKey(131072) | SwordGameCanvas.consumeKey(65568)) {
            // Confirm acts only on a cell that has a list row behind it.
            if (visibleCount - 1 >= (pageIndex - 1) * 6 + cursorCol) {
               switch(itemTypes[listIndex]) {
               case 35:
                  // Type-35 entries cost a fixed 200 each, up to 9 at once; column 1 goes in as
                  // the item id and column 0 as pendingCost.
                  openQuantityPromptAt((byte)1, 9, visibleItems[(pageIndex - 1) * 6 + cursorCol][1], visibleItems[(pageIndex - 1) * 6 + cursorCol][0], 200);
                  break;
               case 56:
                  switch(menuKind) {
                  case 0:
                     short optionItem = visibleItems[(pageIndex - 1) * 6 + cursorCol][0];
                     // In the full menu, group-2 items whose column 2 is -1 open no options.
                     if (GameData.itemTable[optionItem / 100][optionItem % 100][2] != -1) {
                        openOptions(new int[]{61, 62}, visibleItems[(pageIndex - 1) * 6 + cursorCol][0]);
                     }
                     break;
                  case 1:
                  case 4:
                     // Outside shop icon 110 and selectedItem 3 or 8 the item is sold at column 2
                     // halved (120 becomes 60), up to the stack count. Otherwise it is bought, up
                     // to 9, at column 2, doubled when selectedItem is 3 or 8 (120 becomes 240).
                     if (SwordGameCanvas.shopIcons[SwordGameCanvas.shopCursor] != 110 && BattleScreen.selectedItem != 3 && BattleScreen.selectedItem != 8) {
                        openQuantityPrompt((byte)2, visibleItems[(pageIndex - 1) * 6 + cursorCol][1], visibleItems[(pageIndex - 1) * 6 + cursorCol][0], visibleItems[(pageIndex - 1) * 6 + cursorCol][2] >> 1);
                     } else {
                        int price = visibleItems[(pageIndex - 1) * 6 + cursorCol][2];
                        openQuantityPrompt((byte)1, 9, visibleItems[(pageIndex - 1) * 6 + cursorCol][0], BattleScreen.selectedItem == 3 || BattleScreen.selectedItem == 8 ? price << 1 : price);
                     }
                     break;
                  case 2:
                     short itemCode = visibleItems[(pageIndex - 1) * 6 + cursorCol][0];
                     // Types 7, 11 and 12 are refused with a popup. Any other item becomes
                     // BattleScreen.selectedSkill and the menu closes, where exitMenu checks
                     // selectedSkill.
                     if (GameData.itemTable[itemCode / 100][itemCode % 100][2] != 7 && GameData.itemTable[itemCode / 100][itemCode % 100][2] != 11 && GameData.itemTable[itemCode / 100][itemCode % 100][2] != 12) {
                        BattleScreen.selectedSkill = itemCode;
                        exitMenu();
                     } else {
                        UiRenderer.showPopup("\u6218\u6597\u4e2d\u65e0\u6cd5\u4f7f\u7528", 65280);
                     }
                     break;
                  case 5:
                     short herbCode = visibleItems[(pageIndex - 1) * 6 + cursorCol][0];
                     // The conversion prompt allows up to the stack count and prices each unit at
                     // column 6 for its displayed total; handleQuantityInput charges the same
                     // column in gold.
                     openQuantityPrompt((byte)3, visibleItems[(pageIndex - 1) * 6 + cursorCol][1], herbCode, GameData.itemTable[herbCode / 100][herbCode % 100][6]);
                     break;
                  default:
                     break;
                  }
                  break;
               case 57:
                  switch(menuKind) {
                  case 0:
                     openOptions(new int[]{61, 62}, visibleItems[(pageIndex - 1) * 6 + cursorCol][0]);
                     break;
                  case 1:
                  case 4:
                     if (SwordGameCanvas.shopIcons[SwordGameCanvas.shopCursor] != 110 && BattleScreen.selectedItem != 3 && BattleScreen.selectedItem != 8) {
                        openQuantityPrompt((byte)2, visibleItems[(pageIndex - 1) * 6 + cursorCol][1], visibleItems[(pageIndex - 1) * 6 + cursorCol][0], visibleItems[(pageIndex - 1) * 6 + cursorCol][2] >> 1);
                     } else {
                        openQuantityPrompt((byte)1, 9, visibleItems[(pageIndex - 1) * 6 + cursorCol][0], BattleScreen.selectedItem != 3 && BattleScreen.selectedItem != 8 ? visibleItems[(pageIndex - 1) * 6 + cursorCol][2] : visibleItems[(pageIndex - 1) * 6 + cursorCol][2] << 1);
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               case 133:
                  switch(menuKind) {
                  case 0:
                     openOptions(new int[]{61, 62}, visibleItems[(pageIndex - 1) * 6 + cursorCol][0]);
                     break;
                  case 1:
                  case 4:
                     if (SwordGameCanvas.shopIcons[SwordGameCanvas.shopCursor] != 110 && BattleScreen.selectedItem != 3 && BattleScreen.selectedItem != 8) {
                        openQuantityPrompt((byte)2, visibleItems[(pageIndex - 1) * 6 + cursorCol][1], visibleItems[(pageIndex - 1) * 6 + cursorCol][0], visibleItems[(pageIndex - 1) * 6 + cursorCol][2] >> 1);
                     } else {
                        openQuantityPrompt((byte)1, 9, visibleItems[(pageIndex - 1) * 6 + cursorCol][0], BattleScreen.selectedItem != 3 && BattleScreen.selectedItem != 8 ? visibleItems[(pageIndex - 1) * 6 + cursorCol][2] : visibleItems[(pageIndex - 1) * 6 + cursorCol][2] << 1);
                     }
                     break;
                  case 2:
                     openOptions(new int[]{61, 62}, visibleItems[(pageIndex - 1) * 6 + cursorCol][0]);
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }
            }
         } else if (SwordGameCanvas.consumeKey(8256)) {
            // cursorCol stays in 0..5 without wrapping to the next row.
            if (cursorCol < 5) {
               ++cursorCol;
            }
         } else if (SwordGameCanvas.consumeKey(4112)) {
            if (cursorCol > 0) {
               --cursorCol;
            }
         } else if (SwordGameCanvas.consumeKey(16388)) {
            // Moving up stops at grid row 1 when there is only one category, keeping such a menu
            // on the grid.
            if (pageIndex > 0 && (pageIndex != 1 || itemTypeCount != 1)) {
               --pageIndex;
            }

            // Moving above the first shown row scrolls the grid up by one.
            if (pageIndex > 0 && pageIndex - 1 < scrollRow) {
               --scrollRow;
            }
         } else if (SwordGameCanvas.consumeKey(33024)) {
            // Rows stop at 16, that is 96 cells, the size of visibleItems.
            if (pageIndex < 16) {
               ++pageIndex;
            }

            // Reaching a fourth on-screen row scrolls down: scrollRow 0 with pageIndex 4 gives row
            // 3 ≥ 0 + 3, so scrollRow becomes 1.
            if (scrollRow + 3 <= pageIndex - 1) {
               ++scrollRow;
            }
         }
         break;
      }

   }

   /**
    * Any of the three keys closes the detail view; || stops at the first key found, so later keys
    * stay queued.
    */
   private static void handleDetailInput() {
      if (SwordGameCanvas.consumeKey(65568) || SwordGameCanvas.consumeKey(131072) || SwordGameCanvas.consumeKey(262144)) {
         detailOpen = false;
      }

   }

   /**
    * Direct table lookup with no bounds check; callers pass the code's hundreds digit as category
    * and the rest as index.
    */
   public static short getItemData(int category, int index, int field) {
      return GameData.itemTable[category][index][field];
   }

   /**
    * Returns the shared fields to a start state, loads the sheets, then sets tabs and categories
    * by menuKind.
    */
   private static void resetMenu() {
      visibleCount = 0;
      animTick = 0;
      optionMenuOpen = false;
      quantityOpen = false;
      UiRenderer.popupVisible = false;
      tabIndex = 0;
      listIndex = -1;
      scrollRow = 0;
      partyCount = SwordGameCanvas.countUsedSlots();
      menuMode = 0;
      cursorCol = -1;
      pageIndex = 0;
      subState = 0;
      memberIndex = 0;
      uiSheet = GameWorld.loadImage("/u/ui");
      statusSheet = GameWorld.loadImage("/u/status");
      iconImage = GameWorld.loadImage("/h/icon");
      scrollImage = GameWorld.loadImage("/u/scroll");
      // Portraits and the head sheet are loaded only for the full menu, and exitMenu releases them
      // under the same test.
      if (menuKind == 0) {
         portraits[0] = GameWorld.loadImage("/u/ganjiang");
         portraits[1] = GameWorld.loadImage("/u/moxie");
         portraits[2] = GameWorld.loadImage("/u/longyuan");
         headImage = GameWorld.loadImage("/h/head");
      }

      switch(menuKind) {
      case 0:
         tabIds = new int[]{0, 30, 55, 74, 75};
         tabCount = tabIds.length;
         // Centers the tab strip: (240 - 5 * 35) >> 1 = 32.
         tabOffsetX = 240 - tabCount * 35 >> 1;
         break;
      case 1:
         tabIds = new int[]{55};
         tabCount = tabIds.length;
         tabOffsetX = 22;
         // Shop icon 110 lists two categories (groups 2 and 0) and icon 111 all three; setMode(3)
         // then builds the first list.
         if (SwordGameCanvas.shopIcons[SwordGameCanvas.shopCursor] == 110) {
            setItems(new int[]{56, 133}, new byte[]{2, 0});
         } else if (SwordGameCanvas.shopIcons[SwordGameCanvas.shopCursor] == 111) {
            setItems(new int[]{56, 57, 133}, new byte[]{2, 1, 0});
         }

         setMode(3);
         break;
      case 2:
         tabOffsetX = 22;
         tabIds = new int[]{55};
         tabCount = tabIds.length;
         // Battle contexts narrow the categories before setMode builds the list.
         updateEquipPage();
         setMode(3);
         menuMode = 3;
         break;
      case 3:
         updateStatusText();
         break;
      case 4:
         tabOffsetX = 22;
         tabIds = new int[]{55};
         tabCount = tabIds.length;
         updateEquipPage();
         setMode(3);
         menuMode = 3;
         break;
      default:
         break;
      }

      // Menus with a single tab open straight onto the first grid row, overriding the pageIndex 0
      // that setMode left.
      if (tabIds.length <= 1) {
         pageIndex = 1;
      }

      // Kinds 6 and 7 go back to the category row.
      if (menuKind == 6 || menuKind == 7) {
         pageIndex = 0;
      }

   }

   /**
    * Opens the gem picker for the current member and slot. Categories go back to the defaults, but
    * the list is built from group 0 whatever listIndex holds, and when it is not empty the first
    * entry is previewed through updateEquipCompare.
    */
   private static void enterTab(int mode) {
      menuMode = (byte)mode;
      setItems(new int[]{56, 57, 133}, new byte[]{2, 1, 0});
      scrollRow = 0;
      tabIndex = 2;
      listIndex = 0;
      pageIndex = 1;
      cursorCol = 0;
      buildItemList(listIndex, (byte)0);
      if (visibleCount > 0) {
         updateEquipCompare(GameData.party[memberIndex], slotIndex, visibleItems[0][0]);
      }

      // From here on update sends input to handleEquipInput.
      equipMenuOpen = true;
   }

   /**
    * Record list with a six-row window over GameData.recordNames.
    */
   private static void drawRecordList(o graphics) {
      UiRenderer.drawWindowFrame(graphics, 68, 190, 223, 240, 931914, 0);
      // With 3 or fewer used rows, rows 0..5 are drawn from the top.
      if (partyCount <= visibleRows >> 1) {
         for(int row = 0; row < visibleRows; ++row) {
            UiRenderer.drawFrame(graphics, 130, row * 28 + 229, 120, cursorCol == -1 || pageIndex != row ? 1 : 2);
            // Rows past partyCount show placeholder text 89; used rows show a marker chosen by the
            // sign of SwordGameCanvas.itemSlots, then the record name.
            if (row < partyCount) {
               UiRenderer.clearScreen(graphics);
               graphics.a(statusSheet, 110, row * 28 + 240, 3);
               if (SwordGameCanvas.itemSlots[row] < 0) {
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[132], 110, row * 28 + 240, 10373963, 3);
               } else if (SwordGameCanvas.itemSlots[row] > 0) {
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[71], 110, row * 28 + 240, 5228652, 3);
               }

               UiRenderer.drawGlyphs(graphics, GameData.recordNames[row], 190, row * 28 + 240, 12758616, 3);
            } else {
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[89], 190, row * 28 + 240, 12758616, 3);
            }
         }
      } else if (pageIndex >= GameData.recordNames.length - (visibleRows >> 1)) {
         int first = GameData.recordNames.length - visibleRows;

         for(int row = first; row < GameData.recordNames.length; ++row) {
            UiRenderer.drawFrame(graphics, 130, (row - first) * 28 + 229, 120, cursorCol == -1 || pageIndex != row ? 1 : 2);
            if (row < partyCount) {
               UiRenderer.clearScreen(graphics);
               graphics.a(statusSheet, 110, (row - first) * 28 + 240, 3);
               if (SwordGameCanvas.itemSlots[row] < 0) {
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[132], 110, (row - first) * 28 + 240, 10373963, 3);
               } else if (SwordGameCanvas.itemSlots[row] > 0) {
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[71], 110, (row - first) * 28 + 240, 5228652, 3);
               }

               UiRenderer.drawGlyphs(graphics, GameData.recordNames[row], 190, (row - first) * 28 + 240, 12758616, 3);
            } else {
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[89], 190, (row - first) * 28 + 240, 12758616, 3);
            }
         }
      } else {
         // Otherwise the window starts three rows above the selection: pageIndex 5 shows rows
         // 2..7.
         int first;
         if (pageIndex <= visibleRows >> 1) {
            first = 0;
         } else {
            first = pageIndex - (visibleRows >> 1);
         }

         for(int row = first; row < visibleRows + first; ++row) {
            UiRenderer.drawFrame(graphics, 130, (row - first) * 28 + 229, 120, cursorCol == -1 || pageIndex != row ? 1 : 2);
            if (row < partyCount) {
               UiRenderer.clearScreen(graphics);
               graphics.a(statusSheet, 110, (row - first) * 28 + 240, 3);
               if (SwordGameCanvas.itemSlots[row] < 0) {
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[132], 110, (row - first) * 28 + 240, 10373963, 3);
               } else if (SwordGameCanvas.itemSlots[row] > 0) {
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[71], 110, (row - first) * 28 + 240, 5228652, 3);
               }

               UiRenderer.drawGlyphs(graphics, GameData.recordNames[row], 190, (row - first) * 28 + 240, 12758616, 3);
            } else {
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[89], 190, (row - first) * 28 + 240, 12758616, 3);
            }
         }
      }

      UiRenderer.drawScrollBar(graphics, 260, 232, visibleRows * 28 - 12, GameData.recordNames.length, pageIndex, 0, 4941954);
   }

   private static void drawMemberStats(o graphics, int member) {
      drawLevelLine(graphics, 200, 205, member);
      UiRenderer.drawDualBar(graphics, 180, 220, member, 100);
      UiRenderer.drawGauge(graphics, 180, 260, member);
      drawHpLine(graphics, 180, 280, member);
      drawMpLine(graphics, 180, 295, member);
      UiRenderer.drawWindowFrame(graphics, 68, 316, 224, 63, 931914, 3);

      // Six stats in two columns: even indexes at x 85, odd at x 185, and row stat / 2 in 14-pixel
      // steps, so stat 3 lands at (185, 336).
      for(int stat = 0; stat < statNameIds.length; ++stat) {
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[statNameIds[stat]], (stat % 2 == 0 ? 0 : 1) * 100 + 85, stat / 2 * 14 + 322, 12758616, 20);
         // Stat 2 shows maxStats column 5 as a plain number; the others show a
         // BattleScreen.memberBonus value with the style-2 suffix.
         if (stat == 2) {
            UiRenderer.drawNumber(graphics, GameData.maxStats[member][5], (stat % 2 == 0 ? 0 : 1) * 100 + 85 + 36, stat / 2 * 14 + 322 + 2, 2, 20);
         } else {
            drawTagBadge(graphics, BattleScreen.memberBonus[member][statIndexes[stat]], (stat % 2 == 0 ? 0 : 1) * 100 + 85 + 36, stat / 2 * 14 + 322, 2);
         }
      }

      // The skill list of the member follows in its own frame below the stats.
      drawSlotRoster(graphics, member);
   }

   /**
    * The price 200 drawn here matches the fixed price handleItemInput charges for type-35 entries.
    */
   private static void drawFixedPriceInfo(o graphics, int x, int y) {
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[35], 180, y + 55 - 35, 12758616, 3);
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[87], x + 15, y + 40, 12758616, 20);
      UiRenderer.drawNumber(graphics, 200, x + 15 + 36, y + 40 + 2, 2, 0);
   }

   private static void drawLevelLine(o graphics, int x, int y, int member) {
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[4], x, y, 12758616, 20);
      drawTagBadge(graphics, GameData.getLevel(member), x + 36, y, 0);
   }

   /**
    * Draws a number 3 pixels below y with optional glyphs: style 1 adds a prefix, 2 a suffix, 3
    * both, 4 uses the large digits with a large prefix, any other style the number alone.
    */
   public static void drawTagBadge(o graphics, int value, int x, int y, int style) {
      int top = y + 3;
      int width;
      switch(style) {
      case 1:
         UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 65, 0, 5, 7, 0, x, top);
         UiRenderer.drawNumber(graphics, value, x + 6, top, 2, 0);
         break;
      case 2:
         // The suffix is placed from drawNumber's return value at 5 pixels per unit, so a return
         // of 3 puts it at x + 16.
         width = UiRenderer.drawNumber(graphics, value, x, top, 2, 0);
         UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 70, 0, 5, 7, 0, x + 1 + width * 5, top);
         break;
      case 3:
         UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 65, 0, 5, 7, 0, x, top);
         width = UiRenderer.drawNumber(graphics, value, x + 6, top, 2, 0);
         UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 70, 0, 5, 7, 0, x + 7 + width * 5, top);
         break;
      case 4:
         UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[3], 150, 0, 15, 23, 0, x, top);
         UiRenderer.drawNumber(graphics, value, x + 17, top, 3, 0);
         break;
      default:
         UiRenderer.drawNumber(graphics, value, x, top, 2, 0);
         break;
      }

   }

   /**
    * Opens the option menu on its first entry and stores the code its actions use.
    */
   private static void openOptions(int[] ids, int itemCode) {
      optionMenuOpen = true;
      optionIndex = 0;
      optionIds = ids;
      optionCount = optionIds.length;
      selectedItemCode = itemCode;
      SwordGameCanvas.clearKeys();
   }

   /**
    * Stats panel input: left and right choose the member, confirm applies the item, back closes.
    */
   private static void handleStatsPanel() {
      if (!SwordGameCanvas.consumeKey(65568) && !SwordGameCanvas.consumeKey(131072)) {
         if (SwordGameCanvas.consumeKey(262144)) {
            statsPanelOpen = false;
            // When opened from the option menu the panel returns there; with subState 2 it closes
            // fully and clears subState.
            if (subState != 2) {
               optionMenuOpen = true;
            } else {
               optionMenuOpen = false;
               subState = 0;
            }

            quantity = 1;
            memberIndex = 0;
         } else if (SwordGameCanvas.consumeKey(4112)) {
            if (memberIndex > 0) {
               --memberIndex;
            }
         } else if (SwordGameCanvas.consumeKey(8256) && memberIndex < GameData.partyMax) {
            ++memberIndex;
         }
      } else {
         // One item is applied unless subState is 2, which applies quantity. In the normal case
         // the item in the grid cell is consumed and the group-2 list rebuilt.
         applyEquipBonus(GameData.party[memberIndex], selectedItemCode, subState != 2 ? 1 : quantity);
         if (subState != 2) {
            GameData.consumeItemAt((pageIndex - 1) * 6 + cursorCol);
            buildItemList(listIndex, (byte)2);
         } else {
            subState = 0;
         }

         UiRenderer.showPopup("\u4f7f\u7528\u6210\u529f", 12758616);
         optionMenuOpen = false;
         statsPanelOpen = false;
         quantity = 1;
         memberIndex = 0;
      }

   }

   /**
    * Builds popupData for drawConfirmPanel. For a slot upgrade (kind 1) the cost is slot column
    * (level + 1) * 2 + 6: column 8 at level 0 and 10 at level 1, the same column handleSelectInput
    * charges. Kinds 2 and 3 read group as a grid page and position as a column, so (group - 1) * 6
    * + position finds the item, whose column 5 is the cost.
    */
   private static void setPopupData(int group, int position, int kind) {
      if (popupData != null) {
         popupData = null;
      }

      switch(kind) {
      case 1:
         popupData = new short[][]{{127, (short)(GameData.slotTable[group * 7 + position][1] + 51), 128, (short)(GameData.slotTable[group * 7 + position][1] + 51 + 1)}, {67, 26}, {GameData.slotTable[group * 7 + position][(GameData.slotTable[group * 7 + position][1] + 1) * 2 + 6]}};
         break;
      case 2:
         short gemCode = visibleItems[(group - 1) * 6 + position][0];
         popupData = new short[][]{{37, 133}, {67, 26}, {GameData.itemTable[gemCode / 100][gemCode % 100][5]}};
         break;
      case 3:
         short replaceCode = visibleItems[(group - 1) * 6 + position][0];
         popupData = new short[][]{{38, 133}, {67, 26}, {GameData.itemTable[replaceCode / 100][replaceCode % 100][5]}};
         break;
      default:
         break;
      }

   }

   /**
    * Slot pages: step 0 shows blank info frames, step 1 the slot and socket details, step 2 only
    * the card and the slot row.
    */
   private static void drawStatsScreen(o graphics) {
      UiRenderer.drawButtons(graphics, true, true);
      drawStatusBar(graphics);
      switch(pageIndex) {
      case 0:
         drawMemberCard(graphics, GameData.party[memberIndex]);
         drawSlotRow(graphics, 77, 224, slotIndex);
         drawDetailPanel(graphics, 71, 305, 6, GameData.party[memberIndex]);
         drawDetailPanel(graphics, 71, 385, 7, GameData.party[memberIndex]);
         break;
      case 1:
         drawMemberCard(graphics, GameData.party[memberIndex]);
         drawSlotRow(graphics, 77, 224, slotIndex);
         drawDetailPanel(graphics, 71, 305, 4, GameData.party[memberIndex]);
         drawDetailPanel(graphics, 71, 385, 5, GameData.party[memberIndex]);
         break;
      case 2:
         drawMemberCard(graphics, GameData.party[memberIndex]);
         drawSlotRow(graphics, 77, 224, slotIndex);
         break;
      default:
         break;
      }

   }

   /**
    * Lists the member's skills whose column 12 is 1 and whose id is below 8, one per 14-pixel
    * line; skill column 0 (-2, -1, 1 or 2) picks the trailing text, and other values draw none.
    */
   private static void drawSlotRoster(o graphics, int member) {
      UiRenderer.drawWindowFrame(graphics, 68, 380, 224, 60, 931914, 3);
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[114], 180, 391, 12758616, 3);
      int row = 0;

      for(byte skill = 0; skill < GameData.skillLists[member].length; ++skill) {
         if (GameData.skills[GameData.skillLists[member][skill]][12] == 1 && GameData.skillLists[member][skill] < 8) {
            UiRenderer.drawGlyphs(graphics, GameData.skillNames[GameData.skillLists[member][skill]], 85, row * 14 + 398, 12758616, 20);
            UiRenderer.drawNumber(graphics, GameData.skills[GameData.skillLists[member][skill]][5], 162, row * 14 + 398 + 2, 2, 24);
            UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 70, 0, 5, 7, 0, 162, row * 14 + 398 + 2);
            switch(GameData.skills[GameData.skillLists[member][skill]][0]) {
            case -2:
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[125], 172, row * 14 + 398, 12758616, 20);
               break;
            case -1:
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[124], 172, row * 14 + 398, 12758616, 20);
               break;
            case 1:
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[122], 172, row * 14 + 398, 12758616, 20);
               break;
            case 2:
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[123], 172, row * 14 + 398, 12758616, 20);
               break;
            default:
               break;
            }

            ++row;
         }
      }

   }

   private static void drawSlotDetail(o graphics, int x, int y) {
      if (memberIndex >= 0) {
         UiRenderer.drawGlyphs(graphics, GameData.slotNames[GameData.party[memberIndex] * 7 + slotIndex], 168, y + 55 - 45, 12758616, 20);
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[GameData.party[memberIndex] + 19], 210, y + 55 - 45, 12758616, 20);
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[119], x, y + 55 - 30, 12758616, 20);
         // typeNameIds is indexed by level + 1, so level -1 reads entry 0.
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[typeNameIds[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] + 1]], x + 40, y + 55 - 30, 12758616, 20);
         if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] < 0) {
            y -= 15;
         } else {
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[39], x, y + 55 - 15, 12758616, 20);
            // Column 3 equal to 0 marks an attribute slot, named through itemNameIds[column 4];
            // other values name a skill from GameData.skillNames.
            if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][3] == 0) {
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[itemNameIds[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]]], x + 60, y + 55 - 15, 12758616, 20);
               UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 65, 0, 5, 7, 0, x + 60 + GameWorld.texts[itemNameIds[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]]].length * 12 + 5, y + 55 + 2 - 15);
               // The current value is slot column level * 2 + 5; the next-level line reads column
               // (level + 1) * 2 + 5, so level 1 shows columns 7 and 9.
               UiRenderer.drawNumber(graphics, GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] * 2 + 5], x + 60 + GameWorld.texts[itemNameIds[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]]].length * 12 + 15, y + 55 + 2 - 15, 2, 0);
            } else {
               UiRenderer.drawGlyphs(graphics, GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]], x + 48, y + 55 - 15, 12758616, 20);
               UiRenderer.drawNumber(graphics, GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] * 2 + 5], x + 48 + GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]].length * 12 + 10, y + 55 + 2 - 15, 2, 0);
               UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 70, 0, 5, 7, 0, x + 48 + GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]].length * 12 + 10 + 15, y + 55 + 2 - 15);
               switch(GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]][0]) {
               case -2:
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[125], x + 48 + GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]].length * 12 + 10 + 15 + 5, y + 55 - 15, 12758616, 20);
                  break;
               case -1:
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[124], x + 48 + GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]].length * 12 + 10 + 15 + 5, y + 55 - 15, 12758616, 20);
                  break;
               case 1:
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[122], x + 48 + GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]].length * 12 + 10 + 15 + 5, y + 55 - 15, 12758616, 20);
                  break;
               case 2:
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[123], x + 48 + GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]].length * 12 + 10 + 15 + 5, y + 55 - 15, 12758616, 20);
                  break;
               default:
                  break;
               }
            }
         }

         // The next-level line appears only up to level 2.
         if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] <= 2) {
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[40], x, y + 55, 12758616, 20);
            if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][3] == 0) {
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[itemNameIds[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]]], x + 60, y + 55, 12758616, 20);
               UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 65, 0, 5, 7, 0, x + 60 + GameWorld.texts[itemNameIds[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]]].length * 12 + 5, y + 55 + 2);
               UiRenderer.drawNumber(graphics, GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][(GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] + 1) * 2 + 5], x + 60 + GameWorld.texts[itemNameIds[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]]].length * 12 + 15, y + 55 + 2, 2, 0);
            } else if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] < 0) {
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[121], x + 48, y + 55, 12758616, 20);
               UiRenderer.drawGlyphs(graphics, GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]], x + 48 + 60, y + 55, 12758616, 20);
               UiRenderer.drawNumber(graphics, GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][(GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] + 1) * 2 + 5], x + 40, y + 55 + 2 + 15, 2, 0);
               UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 70, 0, 5, 7, 0, x + 55, y + 55 + 2 + 15);
               switch(GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]][0]) {
               case -2:
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[125], x + 60, y + 55 + 15, 12758616, 20);
                  break;
               case -1:
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[124], x + 60, y + 55 + 15, 12758616, 20);
                  break;
               case 1:
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[122], x + 60, y + 55 + 15, 12758616, 20);
                  break;
               case 2:
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[123], x + 60, y + 55 + 15, 12758616, 20);
                  break;
               default:
                  break;
               }
            } else {
               UiRenderer.drawGlyphs(graphics, GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]], x + 48, y + 55, 12758616, 20);
               UiRenderer.drawNumber(graphics, GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][(GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] + 1) * 2 + 5], x + 48 + GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]].length * 12 + 10, y + 55 + 2, 2, 0);
               UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 70, 0, 5, 7, 0, x + 48 + GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]].length * 12 + 10 + 15, y + 55 + 2);
               switch(GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]][0]) {
               case -2:
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[125], x + 48 + GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]].length * 12 + 10 + 15 + 5, y + 55, 12758616, 20);
                  break;
               case -1:
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[124], x + 48 + GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]].length * 12 + 10 + 15 + 5, y + 55, 12758616, 20);
                  break;
               case 1:
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[122], x + 48 + GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]].length * 12 + 10 + 15 + 5, y + 55, 12758616, 20);
                  break;
               case 2:
                  UiRenderer.drawGlyphs(graphics, GameWorld.texts[123], x + 48 + GameData.skillNames[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]].length * 12 + 10 + 15 + 5, y + 55, 12758616, 20);
                  break;
               default:
                  break;
               }
            }
         }
      }

   }

   /**
    * Draws one button per category, using that category's itemCodes entry as the row: with codes
    * {2, 1, 0} and selection 0, the first button reads highlighted row 6.
    */
   private static void drawItemPanel(o graphics, int selected, int x, int y) {
      for(int type = 0; type < itemTypeCount; ++type) {
         if (type == selected) {
            UiRenderer.drawImageRotated(graphics, uiSheet, buttonRects[itemCodes[type] + 4][0], buttonRects[itemCodes[type] + 4][1], buttonRects[itemCodes[type] + 4][2], 12, 0, x + buttonRects[itemCodes[type] + 4][3], y);
         } else {
            UiRenderer.drawImageRotated(graphics, uiSheet, buttonRects[itemCodes[type] + 0][0], buttonRects[itemCodes[type] + 0][1], buttonRects[itemCodes[type] + 0][2], 12, 0, x + buttonRects[itemCodes[type] + 0][3], y);
         }
      }

   }

   /**
    * Lists the row's (type, amount) pairs two per line: the offset grows by 15 before each even
    * pair, so five pairs use offsets 30, 30, 45, 45, 60.
    */
   private static void drawEquipStats(o graphics, int x, int y, int category, int index) {
      int length = GameData.itemTable[category][index].length;
      UiRenderer.drawGlyphs(graphics, GameData.itemNames[category][index], 180, y + 15 + 0, 12758616, 3);
      int offset = 15;

      for(int attr = 0; attr < length - 2 >> 1; ++attr) {
         if (attr % 2 == 0) {
            offset += 15;
         }

         switch(GameData.itemTable[category][index][(attr << 1) + 2]) {
         case 7:
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[115], attr % 2 * 95 + (x + 15), y + 5 + offset, 12758616, 20);
            drawTagBadge(graphics, GameData.itemTable[category][index][(attr << 1) + 2 + 1], x + 48 + attr % 2 * 95 + 20, y + offset + 6, 1);
            break;
         case 9:
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[117], attr % 2 * 95 + (x + 15), y + 5 + offset, 12758616, 20);
            drawTagBadge(graphics, GameData.itemTable[category][index][(attr << 1) + 2 + 1], x + 48 + attr % 2 * 95 + 20, y + offset + 6, 1);
            break;
         case 10:
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[118], attr % 2 * 95 + (x + 15), y + 5 + offset, 12758616, 20);
            drawTagBadge(graphics, GameData.itemTable[category][index][(attr << 1) + 2 + 1], x + 48 + attr % 2 * 95 + 20, y + offset + 6, 1);
            break;
         case 11:
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[105], attr % 2 * 95 + (x + 15), y + 5 + offset, 12758616, 20);
            drawTagBadge(graphics, GameData.itemTable[category][index][(attr << 1) + 2 + 1], x + 48 + attr % 2 * 95 + 20, y + offset + 6, 1);
            break;
         case 12:
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[106], attr % 2 * 95 + (x + 15), y + 5 + offset, 12758616, 20);
            drawTagBadge(graphics, GameData.itemTable[category][index][(attr << 1) + 2 + 1], x + 48 + attr % 2 * 95 + 20, y + offset + 6, 1);
            break;
         default:
            break;
         }
      }

      // Shop price is column 0, halved at shop icon 111 (81 becomes 40) and doubled when
      // BattleScreen.selectedItem is 3 or 8.
      if (SwordGameCanvas.shopOpen) {
         int priceOffset = offset + 15;
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[87], x + 15, y + 5 + priceOffset, 12758616, 20);
         int price = GameData.itemTable[category][index][0];
         if (BattleScreen.selectedItem != 3 && BattleScreen.selectedItem != 8) {
            if (SwordGameCanvas.shopIcons[SwordGameCanvas.shopCursor] == 111) {
               price >>= 1;
            }
         } else {
            price <<= 1;
         }

         UiRenderer.drawNumber(graphics, price, x + 15 + 36, y + priceOffset + 8, 2, 0);
      }

   }

   /**
    * Deducts amount from gold only when the balance covers it: gold 50 pays 40 and keeps 10, while
    * a cost of 60 returns false and leaves gold as it was.
    */
   public static boolean spendGold(int amount) {
      boolean paid;
      if (gold >= amount) {
         gold = (short)(gold - amount);
         paid = true;
      } else {
         paid = false;
      }

      return paid;
   }

   /**
    * A group-1 item whose use costs no star power (column 3) is applied to the party at once
    * instead of going to the inventory.
    */
   public static boolean isEquipType(int useCost) {
      return useCost <= 0;
   }

   /**
    * Returns the first of 96 inventory slots holding the same code as list entry visibleIndex, or
    * 0 when no slot does.
    */
   public static int findItemIndex(int visibleIndex) {
      for(int slot = 0; slot < 96; ++slot) {
         if (GameData.inventory[slot][0] == visibleItems[visibleIndex][0]) {
            return slot;
         }
      }

      return 0;
   }

   /**
    * When BattleScreen.selectedItem is 3, 8, 5 or 10 the item page is narrowed to group 2 only.
    */
   private static void updateEquipPage() {
      switch(BattleScreen.selectedItem) {
      case 3:
      case 8:
         setItems(new int[]{56}, new byte[]{2});
         break;
      case 5:
      case 10:
         setItems(new int[]{56}, new byte[]{2});
         break;
      default:
         break;
      }

   }

   /**
    * Saves the purchase counts, then for slot 0 or 1 saves a record under a per-slot name and sets
    * the result text; other slot numbers leave statusTextId unchanged.
    */
   private static void openConfirm(byte slot) {
      messageVisible = true;
      SwordGameCanvas.savePurchaseCounts();
      switch(slot) {
      case 0:
         if (SwordGameCanvas.saveRecord("gjxcb_l1")) {
            statusTextId = 84;
         } else {
            statusTextId = 85;
         }
         break;
      case 1:
         if (SwordGameCanvas.saveRecord("gjxcb_l2")) {
            statusTextId = 84;
         } else {
            statusTextId = 85;
         }
         break;
      default:
         break;
      }

   }

   // fills equipCompareData with the stat change of socketing gem itemIndex; slot contents are restored afterwards
   private static void updateEquipCompare(int memberPos, int slot, int itemIndex) {
      if (equipCompareData != null) {
         for(int entry = 0; entry < equipCompareData.length; ++entry) {
            equipCompareData[entry] = null;
         }
      }

      // newType is the incoming item's attribute in column 6. Above 6 its gain is the fixed column
      // 7; otherwise the gain is measured.
      short newType = GameData.itemTable[0][itemIndex][6];
      if (GameData.slotTable[GameData.party[memberPos] * 7 + slot][2] == -1) {
         if (newType > 6) {
            short bonus = GameData.itemTable[0][itemIndex][7];
            equipCompareData[0] = new short[]{newType, 0, bonus};
         } else {
            // Measured by trial: maxStats before, the item written into the slot, recalcStats,
            // maxStats after. Values 120 and 135 give {type, 0, 15}.
            short before = GameData.maxStats[GameData.party[memberPos]][newType];
            GameData.slotTable[GameData.party[memberPos] * 7 + slot][2] = (short)itemIndex;
            GameData.recalcStats(GameData.party[memberPos]);
            short after = GameData.maxStats[GameData.party[memberPos]][newType];
            equipCompareData[0] = new short[]{newType, 0, (short)(after - before)};
         }

         // The slot is emptied again and stats recalculated, so the preview leaves the member as
         // it found it.
         GameData.slotTable[GameData.party[memberPos] * 7 + slot][2] = -1;
         GameData.recalcStats(GameData.party[memberPos]);
      } else {
         short oldIndex = GameData.slotTable[GameData.party[memberPos] * 7 + slot][2];
         short oldType = GameData.itemTable[0][oldIndex][6];
         // Different attributes give two lines: what the old item stops giving (entry 1) and what
         // the new one adds (entry 0).
         if (oldType != newType) {
            if (oldType > 6) {
               short bonus = GameData.itemTable[0][oldIndex][7];
               equipCompareData[1] = new short[]{oldType, 1, bonus};
            } else {
               // The old item's share is found by emptying the slot and recalculating; the slot
               // stays empty while the new item is measured.
               short withOld = GameData.maxStats[GameData.party[memberPos]][oldType];
               GameData.slotTable[GameData.party[memberPos] * 7 + slot][2] = -1;
               GameData.recalcStats(GameData.party[memberPos]);
               short withoutOld = GameData.maxStats[GameData.party[memberPos]][oldType];
               equipCompareData[1] = new short[]{oldType, 1, (short)(withOld - withoutOld)};
            }

            if (newType > 6) {
               short bonus = GameData.itemTable[0][itemIndex][7];
               equipCompareData[0] = new short[]{newType, 0, bonus};
            } else {
               short before = GameData.maxStats[GameData.party[memberPos]][newType];
               GameData.slotTable[GameData.party[memberPos] * 7 + slot][2] = (short)itemIndex;
               GameData.recalcStats(GameData.party[memberPos]);
               short after = GameData.maxStats[GameData.party[memberPos]][newType];
               equipCompareData[0] = new short[]{newType, 0, (short)(after - before)};
            }
         } else if (oldType > 6) {
            short oldBonus = GameData.itemTable[0][oldIndex][7];
            short newBonus = GameData.itemTable[0][itemIndex][7];
            if (oldBonus > newBonus) {
               equipCompareData[0] = new short[]{oldType, 1, (short)(oldBonus - newBonus)};
            } else if (oldBonus == newBonus) {
               equipCompareData[0] = new short[]{oldType, 2, 0};
            } else {
               equipCompareData[0] = new short[]{oldType, 0, (short)(newBonus - oldBonus)};
            }
         } else {
            // Same measured attribute: stats with the old item are set against stats with the new
            // one in its place.
            short before = GameData.maxStats[GameData.party[memberPos]][oldType];
            GameData.slotTable[GameData.party[memberPos] * 7 + slot][2] = (short)itemIndex;
            GameData.recalcStats(GameData.party[memberPos]);
            short after = GameData.maxStats[GameData.party[memberPos]][newType];
            if (before > after) {
               equipCompareData[0] = new short[]{oldType, 1, (short)(before - after)};
            } else if (before == after) {
               equipCompareData[0] = new short[]{oldType, 2, 0};
            } else {
               equipCompareData[0] = new short[]{oldType, 0, (short)(after - before)};
            }
         }

         // Puts the old item back and recalculates; every branch of this else reaches this
         // restore.
         GameData.slotTable[GameData.party[memberPos] * 7 + slot][2] = oldIndex;
         GameData.recalcStats(GameData.party[memberPos]);
      }

   }

   private static void drawEquipScreen(o graphics) {
      UiRenderer.drawButtons(graphics, true, true);
      drawStatusBar(graphics);
      drawMemberHeader(graphics, GameData.party[memberIndex]);
      drawMemberStats(graphics, GameData.party[memberIndex]);
   }

   private static void drawPortrait(o graphics, int member) {
      // The source rectangle comes from memberSlots for this member, drawn at a fixed spot.
      UiRenderer.drawImageRotated(graphics, headImage, memberSlots[member][0], memberSlots[member][1], memberSlots[member][2], memberSlots[member][3], 0, 74, 200);
   }

   private static void drawSocketInfo(o graphics, int x, int y) {
      if (memberIndex >= 0) {
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[41], x + 15, y + 8, 12758616, 20);
         if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] == -1) {
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[126], x + 15 + 48 + 15, y + 8, 12758616, 20);
         } else {
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[GameData.itemTable[0][GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2]][2] + 57], x + 15 + 48 + 15, y + 8, 12758616, 20);
            // Ranks 1..7 index rankNameIds; when column 3 minus 1 is 7 or more the rank line is
            // skipped and the rest lifted 15 pixels.
            if (GameData.itemTable[0][GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2]][3] - 1 >= 7) {
               y -= 15;
            } else {
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[4], x + 15, y + 8 + 15, 12758616, 20);
               UiRenderer.drawGlyphs(graphics, GameWorld.texts[rankNameIds[GameData.itemTable[0][GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2]][3] - 1]], x + 15 + 36 + 15, y + 8 + 15, 12758616, 20);
            }

            UiRenderer.drawGlyphs(graphics, GameWorld.texts[elementIndexes[GameData.itemTable[0][GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2]][6]]], x + 15, y + 8 + 30, 12758616, 20);
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[64], x + 15 + 36 + 15, y + 8 + 30, 12758616, 20);
            // The value shown is column 7 with a suffix glyph, or column 8 when column 7 is 0.
            if (GameData.itemTable[0][GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2]][7] != 0) {
               UiRenderer.drawNumber(graphics, GameData.itemTable[0][GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2]][7], x + 15 + 36 + 15 + 24 + 20, y + 8 + 30 + 3, 2, 24);
               UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 70, 0, 5, 7, 0, x + 15 + 36 + 15 + 24 + 20, y + 8 + 30 + 3);
            } else {
               UiRenderer.drawNumber(graphics, GameData.itemTable[0][GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2]][8], x + 15 + 48 + 24 + 20, y + 8 + 30 + 3, 2, 24);
            }
         }
      }

   }

   /**
    * Draws the highlighted button of the first category centered on x (x - 20 for a 40-wide
    * button) when code is 0 or 2; code 1 draws nothing.
    */
   private static void drawSimpleRow(o graphics, int code, int x, int y) {
      switch(code) {
      case 0:
         UiRenderer.drawImageRotated(graphics, uiSheet, buttonRects[itemCodes[0] + 4][0], buttonRects[itemCodes[0] + 4][1], buttonRects[itemCodes[0] + 4][2], 12, 0, x - buttonRects[itemCodes[0] + 4][2] / 2, y);
         break;
      case 2:
         UiRenderer.drawImageRotated(graphics, uiSheet, buttonRects[itemCodes[0] + 4][0], buttonRects[itemCodes[0] + 4][1], buttonRects[itemCodes[0] + 4][2], 12, 0, x - buttonRects[itemCodes[0] + 4][2] / 2, y);
         break;
      default:
         break;
      }

   }

   /**
    * Info for group-1 items: the name, the target (column 4 through elementIndexes), the amount
    * (column 5) and, in a shop, the price with the same halving and doubling as drawEquipStats.
    */
   private static void drawMedicineInfo(o graphics, int x, int y, int category, int index) {
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[57], 180, y + 55 - 35, 12758616, 3);
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[70], x + 15, y + 55 - 20, 12758616, 20);
      UiRenderer.drawGlyphs(graphics, GameData.itemNames[category][index], x + 15 + 36 + 10, y + 55 - 20, 12758616, 20);
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[elementIndexes[GameData.itemTable[category][index][4]]], x + 15, y + 55 - 5, 12758616, 20);
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[64], x + 15 + 36 + 10, y + 55 - 5, 12758616, 20);
      UiRenderer.drawNumber(graphics, GameData.itemTable[category][index][5], x + 15 + 36 + 10 + 24 + 5, y + 55 - 2, 2, 0);
      if (SwordGameCanvas.shopOpen) {
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[87], x + 15, y + 55 + 9, 12758616, 20);
         int price = GameData.itemTable[category][index][0];
         if (BattleScreen.selectedItem != 3 && BattleScreen.selectedItem != 8) {
            if (SwordGameCanvas.shopIcons[SwordGameCanvas.shopCursor] == 111) {
               price >>= 1;
            }
         } else {
            price <<= 1;
         }

         UiRenderer.drawNumber(graphics, price, x + 15 + 36 + 10, y + 55 + 9 + 2, 2, 0);
      }

   }

   /**
    * Closes the menu: clears the shop flag, hands results to the battle scene for battle contexts,
    * releases the sheets and returns to returnScreen.
    */
   private static void exitMenu() {
      SwordGameCanvas.shopOpen = false;
      switch(BattleScreen.selectedItem) {
      case 3:
      case 8:
         break;
      case 4:
      case 9:
         // For selectedItem 4/9 or 5/10 the battle action and scene mode change only when a skill
         // was chosen (selectedSkill not -1).
         if (BattleScreen.selectedSkill != -1) {
            BattleScreen.actionType = 0;
            Midlet.gameLoop.battleScene.setMode(2);
         }
         break;
      case 5:
      case 10:
         if (BattleScreen.selectedSkill != -1) {
            BattleScreen.actionType = -1;
            Midlet.gameLoop.battleScene.setMode(0);
         }
         break;
      case 6:
      case 11:
         Midlet.gameLoop.battleScene.initSprites(true);
         break;
      case 15:
         // Context 15 sets state 10 and opens the purchase screen; setState(returnScreen) still
         // runs at the end.
         SwordGameCanvas.currentState = 10;
         SwordGameCanvas.openPurchase(1, true);
         break;
      default:
         // Contexts not listed restart the current music.
         GameWorld.playMusic(GameWorld.currentMusic);
         break;
      }

      uiSheet = null;
      statusSheet = null;
      iconImage = null;
      // Portraits are released only for menuKind 0, the kind resetMenu loaded them for.
      if (menuKind == 0) {
         portraits[0] = null;
         portraits[1] = null;
         portraits[2] = null;
         headImage = null;
      }

      scrollImage = null;
      tabIds = null;
      SwordGameCanvas.shopCursor = 0;
      SwordGameCanvas.setState(returnScreen);
   }

   private static void drawItemPage(o graphics) {
      drawItemScreen(graphics);
   }

   private static void drawMemberHeader(o graphics, int member) {
      UiRenderer.drawWindowFrame(graphics, 68, 191, 224, 122, 931914, 1);
      drawPortrait(graphics, member);
      UiRenderer.drawFrame(graphics, 71, 288, 94, 1);
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[member + 1], 118, 298, 12758616, 3);
      // The arrows beside the portrait shift by animTick >> 3, moving one pixel apart every other
      // eight frames.
      UiRenderer.drawImageRotated(graphics, uiSheet, 43, 33, 17, 17, 0, (animTick >> 3) + 63, 245);
      UiRenderer.drawImageRotated(graphics, uiSheet, 43, 33, 17, 17, 2, 63 - (animTick >> 3) + 93, 245);
   }

   private static void drawCursor(o graphics, int x, int y) {
      // Clips to the 27 by 28 cursor sprite before drawing it.
      UiRenderer.setClip(graphics, x, y, 27, 28);
      UiRenderer.drawImageRotated(graphics, uiSheet, 0, 21, 27, 28, 0, x, y);
   }

   private static void drawHpLine(o graphics, int x, int y, int member) {
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[8], x, y, 12758616, 20);
      UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 65, 0, 5, 7, 0, x + 48 + 12, y + 3);
      // Draws the value from GameData.statAt at the member's level, then, after a separator glyph,
      // maxStats column 0 minus that value.
      UiRenderer.drawNumber(graphics, GameData.statAt(GameData.levels[member], member, 0), x + 48 + 12, y + 3, 2, 24);
      UiRenderer.drawNumber(graphics, GameData.maxStats[member][0] - GameData.statAt(GameData.levels[member], member, 0), x + 48 + 12 + 5, y + 3, 2, 20);
   }

   /**
    * Item info: category text from column 2 + 57, rank from column 3, attribute from column 6,
    * bonus from column 7 (or column 8 when 7 is 0) and column 4 under text 63; during gem picking
    * it adds the comparison lines, and in a shop the price.
    */
   private static void drawGemInfo(o graphics, int x, int y, int category, int index) {
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[GameData.itemTable[category][index][2] + 57], 180, y + 55 - 35, 12758616, 3);
      int top = y - 5;
      if (getItemData(category, index, 3) - 1 >= 7) {
         top -= 15;
      } else {
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[4], x + 15, top + 55 - 20, 12758616, 20);
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[rankNameIds[getItemData(category, index, 3) - 1]], x + 15 + 36, top + 55 - 20, 12758616, 20);
      }

      UiRenderer.drawGlyphs(graphics, GameWorld.texts[elementIndexes[getItemData(category, index, 6)]], x + 15, top + 55 - 6, 12758616, 20);
      UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 65, 0, 5, 7, 0, x + 15 + 48 + 24, top + 55 - 3);
      if (GameData.itemTable[category][index][7] != 0) {
         UiRenderer.drawNumber(graphics, GameData.itemTable[category][index][7], x + 15 + 48 + 24 + 20, top + 55 - 3, 2, 24);
         UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 70, 0, 5, 7, 0, x + 15 + 48 + 24 + 20, top + 55 - 3);
      } else {
         UiRenderer.drawNumber(graphics, GameData.itemTable[category][index][8], x + 15 + 48 + 24 + 20, top + 55 - 3, 2, 24);
      }

      UiRenderer.drawGlyphs(graphics, GameWorld.texts[63], x + 15, top + 55 + 9, 12758616, 20);
      UiRenderer.drawNumber(graphics, GameData.itemTable[category][index][4], x + 15 + 48 + 24 + 20, top + 55 + 15 - 3, 2, 24);
      UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 70, 0, 5, 7, 0, x + 15 + 48 + 24 + 20, top + 55 + 15 - 3);
      if (equipMenuOpen) {
         drawCompareInfo(graphics, x + 15, top, index, (byte)0);
      }

      if (SwordGameCanvas.shopOpen) {
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[87], x + 15, top + 55 + 24, 12758616, 20);
         int price = GameData.itemTable[category][index][0];
         if (BattleScreen.selectedItem != 3 && BattleScreen.selectedItem != 8) {
            if (SwordGameCanvas.shopIcons[SwordGameCanvas.shopCursor] == 111) {
               price >>= 1;
            }
         } else {
            price <<= 1;
         }

         UiRenderer.drawNumber(graphics, price, x + 15 + 36, top + 55 + 24 + 2, 2, 0);
      }

   }

   /**
    * Opens the group-1 use popup on its quantity row with quantity 1 and the stack count as the
    * maximum; handleSellInput then drives it.
    */
   private static void openPopup(int itemCode, int max) {
      useMenuOpen = true;
      optionMenuOpen = false;
      selectedItemCode = itemCode;
      quantity = 1;
      quantityMax = max;
   }

   /**
    * Item page: the category buttons, or one highlighted row when picking gems or in battle
    * contexts, then the grid and an info panel for the selection.
    */
   private static void drawItemScreen(o graphics) {
      UiRenderer.drawButtons(graphics, true, true);
      drawStatusBar(graphics);
      UiRenderer.drawWindowFrame(graphics, 68, 191, 224, 143, 931914, 2);
      switch(menuKind) {
      case 0:
         if (equipMenuOpen) {
            drawSimpleRow(graphics, itemCodes[0], 180, 203);
         } else {
            drawItemPanel(graphics, listIndex, 60, 203);
         }
         break;
      case 1:
         drawItemPanel(graphics, listIndex, 60, 203);
         break;
      case 2:
      case 4:
         drawSimpleRow(graphics, itemCodes[0], 180, 203);
         break;
      default:
         break;
      }

      drawAttributeGrid(graphics, 85, 236);
      // The info panel is filled only when a grid row is selected and has a list row behind it;
      // code 215 opens kind 2 with index 15.
      if (pageIndex > 0 && visibleCount > (pageIndex - 1) * 6 + cursorCol) {
         short itemCode = visibleItems[(pageIndex - 1) * 6 + cursorCol][0];
         drawDetailPanel(graphics, 70, 348, itemCode / 100, itemCode % 100);
      } else {
         UiRenderer.drawWindowFrame(graphics, 70, 348, 217, 80, 931914, 3);
      }

   }

   private static void drawMpLine(o graphics, int x, int y, int member) {
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[9], x, y, 12758616, 20);
      UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 65, 0, 5, 7, 0, x + 48 + 12, y + 3);
      // Same layout as drawHpLine, for column 1.
      UiRenderer.drawNumber(graphics, GameData.statAt(GameData.levels[member], member, 1), x + 48 + 12, y + 3, 2, 24);
      UiRenderer.drawNumber(graphics, GameData.maxStats[member][1] - GameData.statAt(GameData.levels[member], member, 1), x + 48 + 12 + 5, y + 3, 2, 20);
   }

   private static void drawSystemMenu(o graphics) {
      UiRenderer.drawWindowFrame(graphics, 68, 190, 223, 240, 931914, 0);
      switch(pageIndex) {
      case 0:
         for(int entry = 0; entry < topMenuIds.length; ++entry) {
            // Entries are centered on y 320: y = 320 - 2 * 38 + entry * 38 + 10, so entry 0 sits
            // at 254 and entry 3 at 368.
            UiRenderer.drawFrame(graphics, 135, 320 - (topMenuIds.length >> 1) * 38 + entry * 38 + 10, 90, cursorCol == -1 || cursorCol != entry ? 1 : 2);
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[topMenuIds[entry]], 180, 320 - (topMenuIds.length >> 1) * 38 + entry * 38 + 10 + 11, 12758616, 3);
         }
         break;
      case 1:
         // An opened entry draws its own sub-page, chosen by the entry's text index.
         switch(topMenuIds[cursorCol]) {
         case 76:
            UiRenderer.drawButtons(graphics, true, true);
            UiRenderer.drawWindowFrame(graphics, 100, 290, 160, 60, 931914, 4);
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[statusTextId], 180, 320, 12758616, 3);
            break;
         case 77:
            UiRenderer.drawButtons(graphics, true, false);
            drawSpendInfo(graphics);
            break;
         case 78:
            UiRenderer.drawButtons(graphics, true, true);
            drawScrollList(graphics);
            break;
         case 79:
            UiRenderer.drawButtons(graphics, true, true);
            UiRenderer.drawWindowFrame(graphics, 100, 290, 160, 60, 931914, 4);
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[80], 180, 320, 12758616, 3);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws scrollCount help lines starting at scrollPos, 24 pixels apart.
    */
   private static void drawScrollList(o graphics) {
      UiRenderer.drawScrollBar(graphics, 249, 248, 139, scrollMax, scrollPos, 0, 4941954);

      for(int line = 0; line < scrollCount; ++line) {
         UiRenderer.drawText(graphics, SwordGameCanvas.listEntries[scrollPos + line], 172, line * 24 + 248, 17, 12758616);
      }

   }

   public static void drawSpendInfo(o graphics) {
      UiRenderer.drawWindowFrame(graphics, 110, 290, 140, 60, 2634042, 4);
      UiRenderer.drawGlyphs(graphics, GameWorld.texts[77], 180, 318, 12758616, 33);

      // Eight volume bars grow by 2 pixels each and share a bottom edge at 337: top (7 - bar) * 2
      // + 321 plus height (bar + 1) * 2. Bars below GameWorld.volume get a color, the rest 0.
      for(int bar = 0; bar < 8; ++bar) {
         UiRenderer.fillColorRect(graphics, bar * 10 + 140, (7 - bar) * 2 + 321, 9, (bar + 1) * 2, bar < GameWorld.volume ? 8487610 : 0);
      }

      UiRenderer.drawCoinPair(graphics, 119, 321, 105, animTick >> 3);
   }

   private static void drawOptionsPopup(o graphics) {
      if (quantityOpen) {
         // A short frame for mode 0; other modes get a taller one with a price box showing
         // quantity * unitPrice.
         UiRenderer.drawWindowFrame(graphics, 120, 290, 120, quantityMode == 0 ? 60 : 100, 931914, 4);
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[quantityLabelIds[quantityMode]], 180, 300, 12758616, 24);
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[86], 180, 300, 12758616, 20);
         UiRenderer.drawNumber(graphics, quantity, 180, 320, 2, 17);
         // The coin pair beside the count is shown only when more than one can be chosen.
         if (quantityMax > 1) {
            UiRenderer.drawCoinPair(graphics, 152, 315, 40, animTick >> 3);
         }

         if (quantityMode != 0) {
            UiRenderer.drawWindowFrame(graphics, 140, 340, 80, 40, 931914, 4);
            UiRenderer.drawImageRotated(graphics, uiSheet, 79, 0, 20, 20, 0, 155, 350);
            int price = unitPrice;
            UiRenderer.drawNumber(graphics, quantity * price, 190, 360, 2, 0);
         }
      }

   }

   /**
    * Option menu centered on y 320: with two options the window starts at 320 - ((2 * 32 + 30) >>
    * 1) = 273 and rows fall at 293 and 325. Any exception thrown while drawing is caught and ends
    * this menu's drawing for the frame.
    */
   private static void drawOptionMenu(o graphics) {
      try {
         if (optionMenuOpen) {
            UiRenderer.clearScreen(graphics);
            UiRenderer.drawWindowFrame(graphics, 120, 320 - (optionCount * 32 + 30 >> 1), 120, optionCount * 32 + 25, 931914, 4);

            for(int option = 0; option < optionCount; ++option) {
               if (optionIndex == option) {
                  UiRenderer.drawFrame(graphics, 150, 320 - (optionCount * 32 + 30 >> 1) + 20 + option * 32, 60, 2);
               } else {
                  UiRenderer.drawFrame(graphics, 150, 320 - (optionCount * 32 + 30 >> 1) + 20 + option * 32, 60, 1);
               }

               UiRenderer.drawGlyphs(graphics, GameWorld.texts[optionIds[option]], 180, 320 - (optionCount * 32 + 30 >> 1) + 20 + option * 32 + 10, 12758616, 3);
            }

            drawCursor(graphics, 140, 320 - (optionCount * 32 + 30 >> 1) + 20 + optionIndex * 32 + 10);
         }
      } catch (Exception ignored) {
      }

   }

   /**
    * Preview for applying a group-2 item. It starts from the member's stats columns 2 and 3 and
    * maxStats columns 2 and 3 and adds each pair times the count (quantity when subState is 2,
    * otherwise 1); nothing changes until handleStatsPanel confirms.
    */
   private static void drawStatsPanel(o graphics) {
      if (statsPanelOpen) {
         UiRenderer.drawWindowFrame(graphics, 98, 230, 162, 160, 931914, 4);
         int firstValue = GameData.stats[GameData.party[memberIndex]][2];
         int secondValue = GameData.stats[GameData.party[memberIndex]][3];
         int firstLimit = GameData.maxStats[GameData.party[memberIndex]][2];
         int secondLimit = GameData.maxStats[GameData.party[memberIndex]][3];
         UiRenderer.drawFrame(graphics, 150, 245, 60, 1);
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[GameData.party[memberIndex] + 1], 180, 255, 12758616, 3);
         UiRenderer.drawCoinPair(graphics, 131, 247, 80, animTick >> 3);
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[71], 180, 280, 12758616, 3);
         UiRenderer.drawDualBar(graphics, 130, 283, GameData.party[memberIndex], 80);
         int length = GameData.itemTable[2][selectedItemCode % 100].length;

         for(int attr = 0; attr < length - 2 >> 1; ++attr) {
            short amount;
            switch(GameData.itemTable[2][selectedItemCode % 100][(attr << 1) + 2]) {
            case 9:
               amount = GameData.itemTable[2][selectedItemCode % 100][(attr << 1) + 2 + 1];
               firstValue += (subState != 2 ? 1 : quantity) * amount;
               break;
            case 10:
               amount = GameData.itemTable[2][selectedItemCode % 100][(attr << 1) + 2 + 1];
               secondValue += (subState != 2 ? 1 : quantity) * amount;
               break;
            case 11:
               amount = GameData.itemTable[2][selectedItemCode % 100][(attr << 1) + 2 + 1];
               firstLimit += (subState != 2 ? 1 : quantity) * amount;
               break;
            case 12:
               amount = GameData.itemTable[2][selectedItemCode % 100][(attr << 1) + 2 + 1];
               secondLimit += (subState != 2 ? 1 : quantity) * amount;
               break;
            default:
               break;
            }
         }

         UiRenderer.drawGlyphs(graphics, GameWorld.texts[90], 180, 332, 12758616, 3);
         UiRenderer.drawStatRow(graphics, 130, 340, firstValue, firstLimit, 80, 0);
         UiRenderer.drawStatRow(graphics, 130, 340, secondValue, secondLimit, 80, 1);
      }

   }

   /**
    * Slot flow opened from the item list (upgradeOpen): step 0 picks a member, step 1 a slot;
    * nothing happens while a popup shows.
    */
   private static void handleUseInput() {
      if (!UiRenderer.popupVisible) {
         switch(pageIndex) {
         case 0:
            if (SwordGameCanvas.consumeKey(262144) | SwordGameCanvas.consumeKey(16388)) {
               upgradeOpen = false;
               // Back from the member step returns to the gem category of the item grid.
               setMenuModeAndReturn(3);
               return;
            }

            // Confirm moves to the slot step and, through the break, refreshes the comparison at
            // the end.
            if (SwordGameCanvas.consumeKey(131072) | SwordGameCanvas.consumeKey(65568) | SwordGameCanvas.consumeKey(33024)) {
               ++pageIndex;
               slotIndex = 0;
               maxIndex = 7;
               break;
            }

            if (SwordGameCanvas.consumeKey(8256)) {
               if (memberIndex < maxIndex) {
                  ++memberIndex;
               }

               return;
            }

            if (SwordGameCanvas.consumeKey(4112) && memberIndex > 0) {
               --memberIndex;
            }

            return;
         case 1:
            if (SwordGameCanvas.consumeKey(262144) | SwordGameCanvas.consumeKey(16388)) {
               --pageIndex;
               maxIndex = GameData.partyMax;
               return;
            }

            if (SwordGameCanvas.consumeKey(131072) | SwordGameCanvas.consumeKey(65568)) {
               // Confirm opens the confirm panel: kind 2 for an empty slot (column 2 of -1), kind
               // 3 to replace what is there.
               detailPanelOpen = true;
               if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] == -1) {
                  setPopupData(pageIndex, cursorCol, 2);
                  return;
               }

               setPopupData(pageIndex, cursorCol, 3);
               return;
            }

            // Moving right refreshes the comparison here; moving left breaks out of the switch to
            // the same call at the end.
            if (SwordGameCanvas.consumeKey(8256)) {
               if (slotIndex < 6) {
                  ++slotIndex;
               }

               updateEquipCompare(GameData.party[memberIndex], slotIndex, selectedItemCode);
               return;
            }

            if (SwordGameCanvas.consumeKey(4112)) {
               if (slotIndex > 0) {
                  --slotIndex;
               }
               break;
            }

            return;
         default:
            return;
         }

         updateEquipCompare(GameData.party[memberIndex], slotIndex, selectedItemCode);
      }
   }

   /**
    * Use popup: the quantity, the total cost (column 3 times quantity) beside gold, the attribute
    * from column 4 and the total effect (column 5 times quantity).
    */
   private static void drawPopupPanel(o graphics) {
      if (useMenuOpen) {
         UiRenderer.drawWindowFrame(graphics, 98, 240, 162, 150, 931914, 4);
         UiRenderer.drawNumber(graphics, quantity, 180, 270, 2, 17);

         for(int button = 0; button < 2; ++button) {
            UiRenderer.drawFrame(graphics, button * 80 + 114, 360, 50, subPage != 1 || subState != button ? 1 : 2);
            UiRenderer.drawGlyphs(graphics, GameWorld.texts[button + 65], button * 80 + 134, 365, 12758616, 20);
         }

         UiRenderer.drawGlyphs(graphics, GameWorld.texts[67], 120, 300, 12758616, 20);
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[26], 156, 300, 12758616, 20);
         short cost = GameData.itemTable[1][selectedItemCode % 100][3];
         UiRenderer.drawNumber(graphics, quantity * cost, 229, 303, 2, 24);
         UiRenderer.drawImageRotated(graphics, GameWorld.digitImages[2], 60, 0, 5, 7, 0, 229, 303);
         UiRenderer.drawNumber(graphics, gold, 234, 303, 2, 20);
         UiRenderer.drawGlyphs(graphics, GameWorld.texts[elementIndexes[GameData.itemTable[1][selectedItemCode % 100][4]]], 140, 320, 12758616, 20);
         UiRenderer.drawImageRotated(graphics, GameWorld.arrowImage, 14, 0, 11, 11, 0, 176, 320);
         short bonus = GameData.itemTable[1][selectedItemCode % 100][5];
         UiRenderer.drawNumber(graphics, quantity * bonus, 196, 323, 2, 20);
         UiRenderer.drawCoinPair(graphics, 151, 265, 40, animTick >> 3);
         // The cursor sits on the quantity for subPage 0 and on a button for subPage 1.
         if (subPage == 0) {
            drawCursor(graphics, 150, 280);
         } else if (subPage == 1) {
            drawCursor(graphics, subState * 80 + 114, 375);
         }
      }

   }

   /**
    * Footer with the money balance and gold.
    */
   private static void drawStatusBar(o graphics) {
      UiRenderer.clearScreen(graphics);
      UiRenderer.drawImageRotated(graphics, uiSheet, 79, 0, 20, 20, 0, 119, 457);
      UiRenderer.drawNumber(graphics, GameData.getMoney(), 160, 472, 2, 33);
      UiRenderer.drawImageRotated(graphics, uiSheet, 102, 0, 20, 20, 0, 191, 457);
      UiRenderer.drawNumber(graphics, gold, 235, 472, 2, 33);
   }

   /**
    * Draws the tab strip only for menus with more than four tabs, 40 pixels per tab.
    */
   private static void drawTabs(o graphics) {
      if (tabCount > 4) {
         for(int tab = 0; tab < tabCount; ++tab) {
            if (tabIndex == tab) {
               UiRenderer.drawImageRotated(graphics, uiSheet, 39, 0, 39, 20, 0, tab * 40 + 71, 175);
            } else {
               UiRenderer.drawImageRotated(graphics, uiSheet, 0, 0, 39, 20, 0, tab * 40 + 71, 175);
            }

            UiRenderer.drawGlyphs(graphics, GameWorld.texts[tabIds[tab]], tab * 40 + 76, 181, 12758616, 20);
         }
      }

   }

   private static void drawCursorOverlay(o graphics) {
      // The page cursor is hidden while any of these overlays or a popup is open.
      if (!optionMenuOpen && !useMenuOpen && !statsPanelOpen && !quantityOpen && !UiRenderer.popupVisible && !helpOpen && !detailPanelOpen) {
         switch(menuMode) {
         case 0:
            drawCursor(graphics, tabIndex * 40 + 60, 185);
            break;
         case 1:
            drawCursor(graphics, 70, 300);
            break;
         case 2:
            switch(pageIndex) {
            case 0:
               drawCursor(graphics, 148, 210);
               break;
            case 1:
               drawCursor(graphics, slotIndex * 6 + 63 + slotSize * slotIndex, 239);
               break;
            default:
               break;
            }
            break;
         case 3:
            if (pageIndex == 0) {
               // On the category row the cursor x is itemSpacing + 60 + tabOffsetX + (itemSpacing
               // + 36) * listIndex - 10, which is 152 for spacing 22, offset 22 and listIndex 1;
               // on the grid it follows cursorCol and the on-screen row pageIndex - 1 - scrollRow.
               drawCursor(graphics, itemSpacing + 60 + tabOffsetX + (itemSpacing + 36) * listIndex - 10, 213);
            } else {
               drawCursor(graphics, cursorCol * 30 + 70, (pageIndex - 1 - scrollRow) * 30 + 48 + 45 + 160);
            }
            break;
         case 4:
            // Uses the same three windowing cases as drawRecordList so the cursor lands on the
            // highlighted row.
            if (partyCount <= visibleRows >> 1) {
               drawCursor(graphics, tabOffsetX + 60 + 25, pageIndex * 28 + 48 + 33 + 160);
            } else if (pageIndex >= GameData.recordNames.length - (visibleRows >> 1)) {
               int first = GameData.recordNames.length - visibleRows;
               drawCursor(graphics, tabOffsetX + 60 + 25, (pageIndex - first) * 28 + 48 + 33 + 160);
            } else {
               int first = pageIndex <= visibleRows >> 1 ? 0 : pageIndex - (visibleRows >> 1);
               drawCursor(graphics, tabOffsetX + 60 + 25, (pageIndex - first) * 28 + 48 + 33 + 160);
            }
            break;
         case 5:
            if (pageIndex == 0) {
               drawCursor(graphics, 123, 320 - (topMenuIds.length >> 1) * 38 + cursorCol * 38 + 20);
            }
            break;
         default:
            break;
         }

      }
   }

   /**
    * Loads the help texts into the list. listScrollMax = length - 6 + 1 counts the six-line
    * windows, 5 for 10 lines; at 5 lines or fewer it is 0 or less, and one window then shows every
    * line.
    */
   private static void loadTopMenu() {
      SwordGameCanvas.listEntries = GameText.helpTexts;
      scrollPos = 0;
      SwordGameCanvas.listScrollMax = SwordGameCanvas.listEntries.length - 6 + 1;
      if (SwordGameCanvas.listScrollMax > 0) {
         scrollMax = (short)SwordGameCanvas.listScrollMax;
         scrollCount = 6;
      } else {
         scrollMax = 1;
         scrollCount = (short)SwordGameCanvas.listEntries.length;
      }

   }

   private static void drawBackground(o graphics) {
      UiRenderer.clearScreen(graphics);
      UiRenderer.drawImageRotated(graphics, uiSheet, 1, 91, 120, 30, 0, 60, 160);
      UiRenderer.drawImageRotated(graphics, uiSheet, 1, 91, 120, 30, 2, 180, 160);
      UiRenderer.setClip(graphics, 60, 160, 240, 320);
      int width = scrollImage.getWidth();

      // Repeats the scroll image across 240 pixels: a width of 50 takes 240 / 50 + 1 = 5 copies,
      // covering 250 pixels.
      for(int tile = 0; tile < 240 / width + 1; ++tile) {
         graphics.a(scrollImage, tile * width + 60, 190, 20);
      }

      UiRenderer.clearScreen(graphics);
      // The lower border goes just below the scroll image, placed by its height.
      UiRenderer.drawImageRotated(graphics, uiSheet, 1, 52, 120, 38, 0, 60, scrollImage.getHeight() + 190);
      UiRenderer.drawImageRotated(graphics, uiSheet, 1, 52, 120, 38, 2, 180, scrollImage.getHeight() + 190);
   }

   /**
    * Confirm panel input: left and right move between the two buttons, back or the second button
    * closes it, and the first button runs the action.
    */
   private static void handleSelectInput() {
      if (SwordGameCanvas.consumeKey(262144)) {
         subState = 0;
         detailPanelOpen = false;
      } else if (SwordGameCanvas.consumeKey(131072) | SwordGameCanvas.consumeKey(65568)) {
         selection:
         switch(subState) {
         case 0:
            // Socketing from the item list (upgradeOpen) needs slot column 1 above -1.
            if (upgradeOpen) {
               if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] > -1) {
                  if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] == -1) {
                     // An item whose column 3 is 8 needs slot level 3 or more; otherwise the panel
                     // closes at no cost.
                     if (GameData.itemTable[0][selectedItemCode % 100][3] == 8 && GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] < 3) {
                        UiRenderer.showPopup("\u8bf7\u5c06\u5f53\u524d\u63d2\u69fd\u5347\u7ea7\u5230\u9ad8\u9636", 12758616);
                        subState = 0;
                        detailPanelOpen = false;
                        return;
                     }

                     // Payment in gold (column 5) comes first. Success needs
                     // MathUtil.randomBetween(0, 100) to be at most column 4, so with 60 a roll of
                     // 60 succeeds and 61 fails; once paid, the item is consumed either way.
                     if (spendGold(GameData.itemTable[0][selectedItemCode % 100][5])) {
                        if (MathUtil.randomBetween(0, 100) <= GameData.itemTable[0][selectedItemCode % 100][4]) {
                           GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] = (short)(selectedItemCode % 100);
                           GameData.recalcStats(GameData.party[memberIndex]);
                           BattleScreen.applyEquipBonus(GameData.party[memberIndex]);
                           GameData.removeItem(selectedItemCode, 1, GameData.inventory, GameData.inventory.length);
                           GameData.sortInventory();
                           UiRenderer.showPopup("\u9576\u5d4c\u6210\u529f", 12758616);
                        } else {
                           GameData.removeItem(selectedItemCode, 1, GameData.inventory, GameData.inventory.length);
                           GameData.sortInventory();
                           UiRenderer.showPopup("\u9576\u5d4c\u5931\u8d25", 12758616);
                        }
                     } else {
                        UiRenderer.showPopup("\u661f\u8fb0\u539f\u529b\u4e0d\u8db3", 12758616);
                     }
                  } else {
                     if (GameData.itemTable[0][selectedItemCode % 100][3] == 8 && GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] < 3) {
                        UiRenderer.showPopup("\u8bf7\u5c06\u5f53\u524d\u63d2\u69fd\u5347\u7ea7\u5230\u9ad8\u9636", 12758616);
                        subState = 0;
                        detailPanelOpen = false;
                        return;
                     }

                     if (spendGold(GameData.itemTable[0][selectedItemCode % 100][5])) {
                        if (MathUtil.randomBetween(0, 100) <= GameData.itemTable[0][selectedItemCode % 100][4]) {
                           GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] = (short)(selectedItemCode % 100);
                           GameData.recalcStats(GameData.party[memberIndex]);
                           BattleScreen.applyEquipBonus(GameData.party[memberIndex]);
                           GameData.removeItem(selectedItemCode, 1, GameData.inventory, GameData.inventory.length);
                           GameData.sortInventory();
                           UiRenderer.showPopup("\u9576\u5d4c\u6210\u529f", 12758616);
                        } else if (SwordGameCanvas.guardianEnabled) {
                           UiRenderer.showPopup("\u9576\u5d4c\u5931\u8d25\uff0c\u539f\u6709\u661f\u8fb0\u77f3\u5b8c\u597d", 12758616);
                           GameData.removeItem(selectedItemCode, 1, GameData.inventory, GameData.inventory.length);
                           GameData.sortInventory();
                        } else {
                           GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] = -1;
                           GameData.recalcStats(GameData.party[memberIndex]);
                           BattleScreen.applyEquipBonus(GameData.party[memberIndex]);
                           GameData.removeItem(selectedItemCode, 1, GameData.inventory, GameData.inventory.length);
                           GameData.sortInventory();
                           UiRenderer.showPopup("\u9576\u5d4c\u5931\u8d25\uff0c\u539f\u6709\u661f\u8fb0\u77f3\u635f\u6bc1", 12758616);
                        }
                     } else {
                        UiRenderer.showPopup("\u661f\u8fb0\u539f\u529b\u4e0d\u8db3", 12758616);
                     }
                  }

                  // Attempts past the rank check end back on the item grid at the gem category
                  // (listIndex 2 is type 133, group 0).
                  upgradeOpen = false;
                  pageIndex = 1;
                  menuMode = 3;
                  setItems(new int[]{56, 57, 133}, new byte[]{2, 1, 0});
                  scrollRow = 0;
                  tabIndex = 2;
                  listIndex = 2;
                  cursorCol = 0;
                  buildItemList(listIndex, (byte)0);
               } else {
                  UiRenderer.showPopup("\u5c01\u5370\u72b6\u6001\u4e0d\u53ef\u9576\u5d4c", 12758616);
               }
               break;
            }

            // From the slot upgrade flow, the action depends on the option chosen earlier.
            switch(optionIds[optionIndex]) {
            case 36:
               // The upgrade cost is slot column (level + 1) * 2 + 6, the value setPopupData
               // showed; a failed payment falls out of the switch to the shortage popup below.
               if (spendGold(GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][(GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] + 1) * 2 + 6])) {
                  GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1]++;
                  // A skill slot marks the skill in column 12, copies the new level's value from
                  // slot column level * 2 + 5 into skill column 5 and stores the level in column
                  // 11; other slots recalculate stats and battle bonuses.
                  if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][3] == 1) {
                     GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]][12] = 1;
                     switch(GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1]) {
                     case 0:
                        GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]][5] = GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][5];
                        break;
                     case 1:
                        GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]][5] = GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][7];
                        break;
                     case 2:
                        GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]][5] = GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][9];
                        break;
                     case 3:
                        GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]][5] = GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][11];
                        break;
                     default:
                        break;
                     }

                     GameData.skills[GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][4]][11] = GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1];
                     UiRenderer.showPopup("\u5347\u7ea7\u6210\u529f\uff0c\u4e60\u5f97\u65b0\u6280\u80fd", 12758616);
                     pageIndex = 1;
                     subState = 0;
                     break selection;
                  }

                  GameData.recalcStats(GameData.party[memberIndex]);
                  BattleScreen.applyEquipBonus(GameData.party[memberIndex]);
                  UiRenderer.showPopup("\u5347\u7ea7\u6210\u529f", 12758616);
                  pageIndex = 1;
                  subState = 0;
                  break selection;
               }

               pageIndex = 1;
               break;
            case 37:
               if (GameData.itemTable[0][selectedItemCode % 100][3] == 8 && GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] < 3) {
                  UiRenderer.showPopup("\u8bf7\u5c06\u5f53\u524d\u63d2\u69fd\u5347\u7ea7\u5230\u9ad8\u9636", 12758616);
                  subState = 0;
                  detailPanelOpen = false;
                  return;
               }

               if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] == -1) {
                  // Socketing reads the item from the grid cell, pays its column 5 and rolls
                  // against its column 4. Success returns to mode 2; failure still consumes the
                  // item and rebuilds the gem list.
                  short gemCode = visibleItems[(pageIndex - 1) * 6 + cursorCol][0];
                  if (spendGold(GameData.itemTable[gemCode / 100][gemCode % 100][5])) {
                     if (MathUtil.randomBetween(0, 100) <= GameData.itemTable[gemCode / 100][gemCode % 100][4]) {
                        GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] = (short)(gemCode % 100);
                        GameData.recalcStats(GameData.party[memberIndex]);
                        BattleScreen.applyEquipBonus(GameData.party[memberIndex]);
                        GameData.removeItem(gemCode, 1, GameData.inventory, GameData.inventory.length);
                        GameData.sortInventory();
                        UiRenderer.showPopup("\u9576\u5d4c\u6210\u529f", 12758616);
                        pageIndex = 1;
                        subState = 0;
                        selectMode(2);
                        break selection;
                     }

                     GameData.removeItem(gemCode, 1, GameData.inventory, GameData.inventory.length);
                     GameData.sortInventory();
                     subState = 0;
                     buildItemList(listIndex, (byte)0);
                     UiRenderer.showPopup("\u9576\u5d4c\u5931\u8d25", 12758616);
                     break selection;
                  }

                  subState = 0;
                  UiRenderer.showPopup("\u661f\u8fb0\u539f\u529b\u4e0d\u8db3", 12758616);
                  break selection;
               }

               // With the slot already filled, option 37 returns and leaves the panel open.
               return;
            case 38:
               if (GameData.itemTable[0][selectedItemCode % 100][3] == 8 && GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][1] < 3) {
                  UiRenderer.showPopup("\u8bf7\u5c06\u5f53\u524d\u63d2\u69fd\u5347\u7ea7\u5230\u9ad8\u9636", 12758616);
                  subState = 0;
                  detailPanelOpen = false;
                  return;
               }

               if (GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] != -1) {
                  short gemCode = visibleItems[(pageIndex - 1) * 6 + cursorCol][0];
                  if (spendGold(GameData.itemTable[gemCode / 100][gemCode % 100][5])) {
                     if (MathUtil.randomBetween(0, 100) <= GameData.itemTable[gemCode / 100][gemCode % 100][4]) {
                        GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] = (short)(gemCode % 100);
                        GameData.recalcStats(GameData.party[memberIndex]);
                        BattleScreen.applyEquipBonus(GameData.party[memberIndex]);
                        GameData.removeItem(gemCode, 1, GameData.inventory, GameData.inventory.length);
                        GameData.sortInventory();
                        UiRenderer.showPopup("\u9576\u5d4c\u6210\u529f", 12758616);
                        pageIndex = 1;
                        subState = 0;
                        selectMode(2);
                        break selection;
                     }

                     // A failed replacement with guardianEnabled keeps the old item; otherwise the
                     // slot is emptied first. Both refresh the comparison and consume the new
                     // item.
                     if (SwordGameCanvas.guardianEnabled) {
                        updateEquipCompare(GameData.party[memberIndex], slotIndex, selectedItemCode);
                        GameData.removeItem(gemCode, 1, GameData.inventory, GameData.inventory.length);
                        GameData.sortInventory();
                        UiRenderer.showPopup("\u9576\u5d4c\u5931\u8d25\uff0c\u539f\u6709\u661f\u8fb0\u77f3\u5b8c\u597d", 12758616);
                     } else {
                        GameData.slotTable[GameData.party[memberIndex] * 7 + slotIndex][2] = -1;
                        GameData.recalcStats(GameData.party[memberIndex]);
                        BattleScreen.applyEquipBonus(GameData.party[memberIndex]);
                        updateEquipCompare(GameData.party[memberIndex], slotIndex, selectedItemCode);
                        GameData.removeItem(gemCode, 1, GameData.inventory, GameData.inventory.length);
                        GameData.sortInventory();
                        UiRenderer.showPopup("\u9576\u5d4c\u5931\u8d25\uff0c\u539f\u6709\u661f\u8fb0\u77f3\u635f\u6bc1", 12758616);
                     }

                     pageIndex = 1;
                     subState = 0;
                     selectMode(2);
                     break selection;
                  }
                  break;
               }

               return;
            default:
               // Options with no action skip the shortage popup and only close the panel.
               break selection;
            }

            subState = 0;
            UiRenderer.showPopup("\u661f\u8fb0\u539f\u529b\u4e0d\u8db3", 12758616);
            break;
         case 1:
            subState = 0;
            break;
         default:
            break;
         }

         // Reached by every branch that does not return, so each of them closes the panel.
         detailPanelOpen = false;
      } else if (SwordGameCanvas.consumeKey(8256)) {
         if (subState == 0) {
            ++subState;
         }
      } else if (SwordGameCanvas.consumeKey(4112) && subState == 1) {
         --subState;
      }

   }

   /**
    * Detail view: the socket panel in mode 2, and in mode 3 a panel chosen by the category type,
    * both indexed by selectedItemCode % 100.
    */
   private static void drawDetailOverlay(o graphics) {
      if (detailOpen) {
         switch(menuMode) {
         case 2:
            drawDetailPanel(graphics, 93, 278, 5, selectedItemCode % 100);
            break;
         case 3:
            switch(itemTypes[listIndex]) {
            case 35:
               drawDetailPanel(graphics, 93, 278, 3, selectedItemCode % 100);
               break;
            case 56:
               drawDetailPanel(graphics, 93, 278, 2, selectedItemCode % 100);
               break;
            case 57:
               drawDetailPanel(graphics, 93, 278, 1, selectedItemCode % 100);
               break;
            case 133:
               drawDetailPanel(graphics, 93, 278, 0, selectedItemCode % 100);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Use popup input (useMenuOpen), opened by openPopup.
    */
   private static void handleSellInput() {
      // subPage 0 edits the quantity, wrapping within 1..quantityMax, and 33024 moves down to the
      // buttons.
      if (subPage == 0) {
         if (SwordGameCanvas.consumeKey(262144)) {
            useMenuOpen = false;
            quantity = 1;
            memberIndex = 0;
            subPage = 0;
         } else if (SwordGameCanvas.consumeKey(4112)) {
            --quantity;
            if (quantity < 1) {
               quantity = quantityMax;
            }
         } else if (SwordGameCanvas.consumeKey(8256)) {
            ++quantity;
            if (quantity > quantityMax) {
               quantity = 1;
            }
         } else if (SwordGameCanvas.consumeKey(33024)) {
            if (subPage < 1) {
               ++subPage;
            }
         } else if (SwordGameCanvas.consumeKey(16388) && subPage > 0) {
            --subPage;
         }
      } else if (!SwordGameCanvas.consumeKey(65568) && !SwordGameCanvas.consumeKey(131072)) {
         if (SwordGameCanvas.consumeKey(262144)) {
            useMenuOpen = false;
            quantity = 1;
            memberIndex = 0;
            subState = 0;
            subPage = 0;
         } else if (SwordGameCanvas.consumeKey(4112)) {
            if (subState > 0) {
               --subState;
            }
         } else if (SwordGameCanvas.consumeKey(8256)) {
            if (subState < 1) {
               ++subState;
            }
         } else if (SwordGameCanvas.consumeKey(33024)) {
            if (subPage < 1) {
               ++subPage;
            }
         } else if (SwordGameCanvas.consumeKey(16388)) {
            if (subPage > 0) {
               --subPage;
            }

            subState = 0;
         }
      } else if (subState == 0) {
         // The first button pays column 3 times quantity in gold (cost 20 at quantity 3 takes 60),
         // applies the item to the whole party through applyItemBonus, consumes that many from the
         // grid cell and rebuilds the group-1 list; a failed payment changes nothing.
         if (spendGold(GameData.itemTable[1][selectedItemCode % 100][3] * quantity)) {
            applyItemBonus(visibleItems[(pageIndex - 1) * 6 + cursorCol][0], quantity);
            GameData.consumeItemsAt((pageIndex - 1) * 6 + cursorCol, quantity);
            buildItemList(listIndex, (byte)1);
            UiRenderer.showPopup("\u4f7f\u7528\u6210\u529f", 12758616);
         } else {
            UiRenderer.showPopup("\u661f\u8fb0\u539f\u529b\u4e0d\u8db3", 12758616);
         }

         optionMenuOpen = false;
         useMenuOpen = false;
         quantity = 1;
         memberIndex = 0;
         subState = 0;
         subPage = 0;
      } else {
         useMenuOpen = false;
         quantity = 1;
         memberIndex = 0;
         subState = 0;
         subPage = 0;
      }

   }

   /**
    * Gem picker input (equipMenuOpen): the grid navigation of handleItemInput, with the comparison
    * refreshed after every move that lands on a list entry.
    */
   private static void handleEquipInput() {
      if (!UiRenderer.popupVisible) {
         if (SwordGameCanvas.consumeKey(8256)) {
            if (cursorCol < 5) {
               ++cursorCol;
            }

            if (visibleCount - 1 >= (pageIndex - 1) * 6 + cursorCol) {
               updateEquipCompare(GameData.party[memberIndex], slotIndex, visibleItems[(pageIndex - 1) * 6 + cursorCol][0]);
            }
         } else if (SwordGameCanvas.consumeKey(4112)) {
            if (cursorCol > 0) {
               --cursorCol;
            }

            if (visibleCount - 1 >= (pageIndex - 1) * 6 + cursorCol) {
               updateEquipCompare(GameData.party[memberIndex], slotIndex, visibleItems[(pageIndex - 1) * 6 + cursorCol][0]);
            }
         } else if (SwordGameCanvas.consumeKey(16388)) {
            if (pageIndex > 0 && (pageIndex != 1 || itemTypeCount != 1)) {
               --pageIndex;
            }

            if (pageIndex > 0 && pageIndex - 1 < scrollRow) {
               --scrollRow;
            }

            if (visibleCount - 1 >= (pageIndex - 1) * 6 + cursorCol) {
               updateEquipCompare(GameData.party[memberIndex], slotIndex, visibleItems[(pageIndex - 1) * 6 + cursorCol][0]);
            }
         } else if (SwordGameCanvas.consumeKey(33024)) {
            if (pageIndex < 16) {
               ++pageIndex;
            }

            if (scrollRow + 3 <= pageIndex - 1) {
               ++scrollRow;
            }

            if (visibleCount - 1 >= (pageIndex - 1) * 6 + cursorCol) {
               updateEquipCompare(GameData.party[memberIndex], slotIndex, visibleItems[(pageIndex - 1) * 6 + cursorCol][0]);
            }
         } else if (SwordGameCanvas.consumeKey(262144)) {
            // Back clears the comparison and returns to the slot step of mode 2.
            equipMenuOpen = false;
            pageIndex = 1;
            if (equipCompareData != null) {
               for(int entry = 0; entry < equipCompareData.length; ++entry) {
                  equipCompareData[entry] = null;
               }
            }

            selectMode(2);
         } else if (SwordGameCanvas.consumeKey(196640) && visibleCount - 1 >= (pageIndex - 1) * 6 + cursorCol) {
            selectedItemCode = visibleItems[(pageIndex - 1) * 6 + cursorCol][0];
            detailPanelOpen = true;
            subState = 0;
            // Confirm opens the panel for socketing (kind 2) when the earlier option was 37, and
            // for replacement (kind 3) otherwise.
            if (optionIds[optionIndex] == 37) {
               setPopupData(pageIndex, cursorCol, 2);
            } else {
               setPopupData(pageIndex, cursorCol, 3);
            }
         }

      }
   }

   /**
    * Switches page, marks tab 1 and closes the gem picker.
    */
   private static void selectMode(int mode) {
      menuMode = (byte)mode;
      tabIndex = 1;
      equipMenuOpen = false;
   }

   /**
    * Returns to the item grid on the gem category (listIndex 2, group 0) and rebuilds that list.
    */
   private static void setMenuModeAndReturn(int mode) {
      pageIndex = 1;
      menuMode = (byte)mode;
      setItems(new int[]{56, 57, 133}, new byte[]{2, 1, 0});
      scrollRow = 0;
      tabIndex = 2;
      listIndex = 2;
      cursorCol = 0;
      buildItemList(listIndex, (byte)0);
   }

   private static void openStatsPanel(int itemCode) {
      statsPanelOpen = true;
      optionMenuOpen = false;
      selectedItemCode = itemCode;
   }

   /**
    * Table row for a code: 215 gives GameData.itemTable[2][15].
    */
   private static short[] getItemArray(int itemCode) {
      return GameData.itemTable[itemCode / 100][itemCode % 100];
   }

   /**
    * Sets menuMode and prepares its page; every path ends at pageIndex 0, including the labelled
    * breaks, which jump to that line.
    */
   private static void setMode(int mode) {
      menuMode = (byte)mode;
      modeSwitch:
      switch(mode) {
      case 0:
         cursorCol = -1;
         listIndex = -1;
         break;
      case 1:
         cursorCol = 0;
         break;
      case 2:
         cursorCol = 0;
         maxIndex = GameData.partyMax;
         break;
      // Modes 4 and 5 reset quantity, set maxIndex to 1 and start the cursor at 0.
      case 4:
      case 5:
         quantity = 1;
         maxIndex = 1;
         cursorCol = 0;
         break;
      default:
         // Mode 3 and any other value reset the grid to the first category; a list is built only
         // while subState is 0.
         scrollRow = 0;
         listIndex = 0;
         cursorCol = 0;
         switch(subState) {
         case 0:
            switch(menuKind) {
            case 0:
               // The full menu sets maxIndex 5 and falls through to build the group-2 inventory
               // list below.
               maxIndex = 5;
               break;
            case 1:
               // Shop icon 110 lists GameData.shopItems; other shops list the inventory.
               if (SwordGameCanvas.shopIcons[SwordGameCanvas.shopCursor] == 110) {
                  buildItemListFrom(listIndex, (byte)2, GameData.shopItems);
                  break modeSwitch;
               }

               buildItemList(listIndex, (byte)2);
               break modeSwitch;
            case 2:
               // Kind 2 builds the inventory list only when BattleScreen.selectedItem is 5 or 10;
               // other values leave the list as it was.
               maxIndex = 1;
               switch(BattleScreen.selectedItem) {
               case 5:
               case 10:
                  break;
               default:
                  break modeSwitch;
               }
               break;
            case 4:
               // Kind 4 lists GameData.battleItems.
               buildItemListFrom(listIndex, (byte)2, GameData.battleItems);
               break modeSwitch;
            default:
               break modeSwitch;
            }

            buildItemList(listIndex, (byte)2);
            break;
         default:
            break;
         }
         break;
      }

      pageIndex = 0;
   }
}
