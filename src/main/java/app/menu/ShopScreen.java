/*
 * Runs a shop screen with a three-entry main menu, a buy list and a sell list, driven as a state
 * machine through onTrigger callbacks from MenuScreen listeners. loadItemsInRange fills the shop's
 * stock for one shop type from price ranges in the game database tables. openBuyList and
 * openSellList each build a tradeMenu with one row per id and a parallel counts array, and paint
 * draws the open list with any dialog on top. In the buy list the chosen quantities add up in
 * gold, and money leaves Role.BASE_VALUE only on confirmation. In the sell list Role.BASE_VALUE is
 * credited at one fifth of the price as each quantity changes, and confirmation removes the goods
 * from the stores.
 */
package app.menu;

import RenroNex.GameImage;
import RenroNex.Game;
import RenroNex.Graphics;
import RenroNex.StringUtil;
import app.menu2.InfoPanel;
import app.menu2.MenuScreen;
import app.stats.EquipData;
import app.stats.PhysicData;
import app.stats.Role;
import scene2.Frame;
import scene2.Group;
import scene2.Scene;
import scene2.TriggerListener;
import script.Interpreter;

/**
 * Registered as listener on menu, tradeMenu and every dialog, so selections, scrolls, focus
 * changes and arrow presses from all of them arrive in onTrigger, where the current state decides
 * what they mean.
 */
public final class ShopScreen implements TriggerListener {

   /**
    * Values of state; onTrigger has no case for STATE_EXIT, so once exit is chosen its events are
    * ignored until buildMenu sets STATE_MENU again.
    */
   private static final int STATE_MENU = 0, STATE_BUY = 1, STATE_SELL = 2, STATE_EXIT = 3;

   /**
    * Codes for shopType: TYPE_ITEM uses itemIds, TYPE_TASK uses taskItemIds, and the three
    * equipment codes share equipIds and sellEquipIds, split by equipment slot.
    */
   private static final int TYPE_ITEM = 0, TYPE_WEAPON = 1, TYPE_ARMOR = 2, TYPE_ACCESSORY = 3, TYPE_TASK = 4;

   /**
    * Event codes passed to onTrigger; scroll and focus change are handled alike, and the two
    * presses step the focused row's count up or down.
    */
   private static final int EVENT_SELECT = 1, EVENT_SCROLL = 2, EVENT_FOCUS_CHANGE = 3, EVENT_DECREASE_PRESS = 4, EVENT_INCREASE_PRESS = 5;

   /**
    * Public, so code outside this class can read and set it; this class sets STATE_EXIT but never
    * acts on it.
    */
   public int state;

   /**
    * 1次性买卖操作多项道具
    * */

   //商店可出售道具
   private int[] itemIds = {0, 1, 2, 3, 4, 5, 6, 7, 8};
   /**
    * Stays null until loadItemsInRange runs with an equipment type, as taskItemIds does until it
    * runs with TYPE_TASK; itemIds starts with ids 0 to 8, so the item shop has stock without that
    * call.
    */
   private int[] equipIds;

   //玩家可出售道具
   private int[] sellItemIds, sellEquipIds, taskItemIds, sellTaskIds;

   //商店类型
   private int shopType;

   /**
    * menu is the buy/sell/exit list, built once and kept across reset; tradeMenu is the open buy
    * or sell list; dialog is a yes/no or message box drawn over it.
    */
   MenuScreen menu, tradeMenu, dialog;

   //显示当前银两和总价
   InfoPanel moneyDisplay;

   //显示物品介绍
   private String infoText;
   /**
    * Text box placed inside the dialog skin that paint draws at x 20, y 250, width 200.
    */
   private int infoX = 23, infoY = 253, infoWidth = 194;

   //每项物品选择的数量
   private int[] counts;

   //购买或者出售的总价格
   int gold;

   //当前选中的物品的索引
   private int selectedIndex;

   //对游戏状态进行引用
   MainGame game;

   Interpreter caller;

   //左右箭头按下和未按下的图片
   GameImage leftArrowIcon, rightArrowIcon, leftArrowImage;
   /**
    * Plain and pressed arrow images; leftArrowIcon and rightArrowIcon point at one of them, switch
    * to pressed on each press, and within this class go back to plain only when a list is
    * reopened.
    */
   private GameImage leftArrowPressedImage;
   GameImage rightArrowImage;
   private GameImage rightArrowPressedImage;

   /**
    * Set when the low-money prompt is accepted and cleared by openBuyList; nothing in this class
    * reads it.
    */
   public boolean notePromptShown;

   /**
    * gold is still 0 here, so the panel starts with the player's money and a zero total; buildMenu
    * then creates menu, which loadImages needs.
    */
   public ShopScreen(MainGame game) {

      this.game = game;

      moneyDisplay = new InfoPanel();
      moneyDisplay.buildMoneyPanel(String.valueOf(Role.BASE_VALUE), String.valueOf(gold));

      buildMenu();
   }

   /**
    * Must run after the constructor, since it focuses the first entry of menu, and again after
    * reset, which nulls these images; the list openers copy them into the icons drawn beside the
    * count.
    */
   public final void loadImages() {

      leftArrowImage = StringUtil.loadImage("/menu/left1.png");
      leftArrowPressedImage = StringUtil.loadImage("/menu/left2.png");
      rightArrowImage = StringUtil.loadImage("/menu/right1.png");
      rightArrowPressedImage = StringUtil.loadImage("/menu/right2.png");

      Frame frame = new Frame();
      frame.setFill(0xFF954E2C, 8, 3, 42, 20);

      menu.focusAt(0);
   }

   /**
    * Returns to the main menu: an open list or dialog has its cursor reset and is dropped, and
    * menu is created only on the first call, so later calls keep its groups.
    */
   public final void buildMenu() {

      if (tradeMenu != null) {
         tradeMenu.resetCursor();
         tradeMenu = null;
      }

      if (dialog != null) {
         dialog.resetCursor();
         dialog = null;
      }

      infoText = null;

      if (menu == null) {

         menu = new MenuScreen();

         Scene scene = menu;
         GameImage img = MainGame.textImage4;
         // x lies 12 left of the screen centre and the groups are placed at x + 12, the centre, in
         // rows 20 pixels apart at y 110, 130 and 150.
         int x = Game.getScreenWidth() / 2 - 12;

         scene.setEffect(MainGame.menuSkin, x, 100, 50, 76, 1);

         // Create sprite frame.
         Frame frame = new Frame();
         // One frame object is shared by all three groups.
         frame.setFill(0xFFC58376, 8, 3, 42, 20);

         Group enlargeGroup = new Group();
         enlargeGroup.setFrame(img, 0, 0, 25, 13);
         enlargeGroup.setAnchorX(0);
         enlargeGroup.setPosition(x + 12, 110);
         enlargeGroup.setFrame(frame);
         scene.addElement(enlargeGroup);

         Group sellGroup = new Group();
         sellGroup.setFrame(img, 0, 1, 25, 13);
         sellGroup.setAnchorX(1);
         sellGroup.setPosition(x + 12, 130);
         sellGroup.setFrame(frame);
         scene.addElement(sellGroup);

         Group exitGroup = new Group();
         exitGroup.setFrame(img, 0, 2, 25, 13);
         exitGroup.setAnchorX(2);
         exitGroup.setPosition(x + 12, 150);
         exitGroup.setFrame(frame);
         scene.addElement(exitGroup);

         // Link elements to make focus cycle.
         enlargeGroup.setParts(exitGroup, sellGroup, null, null);
         // With the line above, each group is linked to the other two in a ring, so focus can move
         // from the last entry back to the first and the other way.
         sellGroup.setParts(enlargeGroup, exitGroup, null, null);
         exitGroup.setParts(sellGroup, enlargeGroup, null, null);

         scene.setFocus(enlargeGroup);

         // Selections from these three groups reach the STATE_MENU case of onTrigger.
         menu.setListener(this);
      }

      // Set even when menu already existed, so returning from a list or from STATE_EXIT routes
      // events to the main-menu case again.
      state = STATE_MENU;
   }

   /**
    * Keeps the ids of rows whose price lies in minValue to maxValue, both ends included, reading a
    * price column and the id column of one table by row index; with range 10 to 50, rows priced 10
    * and 50 are kept and 51 is not. Only the list for the given type is replaced, and a shopType
    * outside the five codes leaves equipIds empty. A non-numeric cell makes Integer.parseInt throw
    * NumberFormatException.
    */
   public final void loadItemsInRange(int shopType, int minValue, int maxValue) {

      this.shopType = shopType;

      if (shopType == TYPE_ITEM) {

         // Prices of physic.db come from column 7 and ids from column 0; row i of both columns
         // must describe the same entry.
         String prices[] = TextTable.readColumn("/gamedb/physic.db", 7);

         String[] itemIdArray = TextTable.readColumn("/gamedb/physic.db", 0);

         int[] tempIds = new int[0];

         for (int i = 0; i < prices.length; i++)
            if (Integer.parseInt(prices[i]) >= minValue && Integer.parseInt(prices[i]) <= maxValue) {

               // The array is grown by one slot and the id is written into its last slot, so ids
               // keep table order.
               tempIds = GraphicsUtil.growArray(tempIds, 1);

               tempIds[tempIds.length - 1] = Integer.parseInt(itemIdArray[i]);
            }

         itemIds = tempIds;


      } else if (shopType == TYPE_TASK) {

         // task.db keeps its price in column 3.
         String prices[] = TextTable.readColumn("/gamedb/task.db", 3);

         String[] taskIdArray = TextTable.readColumn("/gamedb/task.db", 0);

         int[] tempIds = new int[0];

         for (int i = 0; i < prices.length; i++)
            if (Integer.parseInt(prices[i]) >= minValue && Integer.parseInt(prices[i]) <= maxValue) {

               tempIds = GraphicsUtil.growArray(tempIds, 1);

               tempIds[tempIds.length - 1] = Integer.parseInt(taskIdArray[i]);
            }

         taskItemIds = tempIds;

      } else {

         // equip.db also keeps its price in column 3; its ids are then split by slot per shop
         // type.
         String prices[] = TextTable.readColumn("/gamedb/equip.db", 3);

         String[] eidArray = TextTable.readColumn("/gamedb/equip.db", 0);

         int[] tempIds = new int[0];
         for (int i = 0; i < prices.length; i++) {

            // Weapons are entries in slot 0, armor entries are in any other slot, and
            // accessories take every entry in range.
            if (shopType == TYPE_WEAPON) {
               int eid = Integer.parseInt(eidArray[i]);
               int slot = EquipData.lookupSlot(eid);

               if (slot == 0)
                  if (Integer.parseInt(prices[i]) >= minValue && Integer.parseInt(prices[i]) <= maxValue) {

                     tempIds = GraphicsUtil.growArray(tempIds, 1);

                     tempIds[tempIds.length - 1] = eid;
                  }

            } else if (shopType == TYPE_ARMOR) {

               int eid = Integer.parseInt(eidArray[i]);
               int slot = EquipData.lookupSlot(eid);

               if (slot != 0)
                  if (Integer.parseInt(prices[i]) >= minValue && Integer.parseInt(prices[i]) <= maxValue) {

                     tempIds = GraphicsUtil.growArray(tempIds, 1);

                     tempIds[tempIds.length - 1] = eid;
                  }

            } else if (shopType == TYPE_ACCESSORY) {
               int eid = Integer.parseInt(eidArray[i]);

               if (Integer.parseInt(prices[i]) >= minValue && Integer.parseInt(prices[i]) <= maxValue) {

                  tempIds = GraphicsUtil.growArray(tempIds, 1);

                  tempIds[tempIds.length - 1] = eid;
               }
            }
         }

         equipIds = tempIds;
      }
   }

   /**
    * tradeMenu and counts are used without checks, and buildMenu, reset and the exit choice all
    * set tradeMenu to null, so this must only run in STATE_BUY or STATE_SELL.
    */
   public final void paint(Graphics g) {

      int currWidth = Game.getScreenWidth(),
              currHeight = Game.getScreenHeight();

      MainGame.outerSkin.draw(g, 0, 0, currWidth, currHeight);

      // Six row backgrounds 30 pixels apart, from y 52 to y 202.
      for (int i = 0; i < 6; i++)
         MainGame.highlightSkin.draw(g, 20, 52 + i * 30, 200, 20);

      MainGame.dialogSkin.draw(g, 20, 250, 200, 60);

      //左右软键图标
      g.drawImage(MainGame.confirmImage, 6, currHeight - 10, 36);
      g.drawImage(MainGame.cancelImage, currWidth - 6, currHeight - 10, 40);

      // An arrow goes above the list when its first row is not enabled and below it when its last
      // row is not; the count loop below skips rows that are not enabled in the same way.
      if (tradeMenu.getCount() > 0) {

         Group group = tradeMenu.getElement(0);
         if (!group.isEnabled())
            g.drawImage(MainGame.upImage, Game.getScreenWidth() / 2 - 8, 42, 0);

         group = tradeMenu.getElement(tradeMenu.getCount() - 1);
         if (!group.isEnabled())
            g.drawImage(MainGame.downImage, Game.getScreenWidth() / 2 - 8, 228, 0);
      }

      // Drawn in order, so the money panel and text sit over the list background.
      tradeMenu.render(g);

      moneyDisplay.draw(g);

      GraphicsUtil.drawScrollingText(g, infoText, infoX, infoY, infoWidth, 0, 3, 0xFFFFFFFF);

      //对购买和出售的物品进行状态额外的绘制，前面的循环结合counts数组的状态来重新绘制带数量的选中效果
      for (int i = 0; i < counts.length; i++) {

         // counts and the rows of tradeMenu have equal length, since both list openers size counts
         // from tradeMenu.getCount().
         int y = tradeMenu.getElement(i).getOffsetY();

         if (tradeMenu.getElement(i).isEnabled()) {

            g.setColor(0xFFF8F5B5);
            if (tradeMenu.getElement(i) == tradeMenu.getFocus())
               g.setColor(0xFF062D42);

            // The count sits at x 164, between the left arrow at 158 and the right arrow at 174;
            // the focused row is drawn in the dark colour.
            g.drawString(String.valueOf(counts[i]), 164, y, 0);
         }
      }

      //焦点位置
      if (tradeMenu.getFocus() != null) {

         g.drawImage(leftArrowIcon, 158, tradeMenu.getFocus().getY() + 5, 0);
         g.drawImage(rightArrowIcon, 174, tradeMenu.getFocus().getY() + 5, 0);
      }

      // Drawn last so an open dialog covers the list.
      if (dialog != null)
         dialog.render(g);
   }

   /**
    * Rows of tradeMenu send sources of 100 and up, so source 103 is row 3, and param is used as
    * that row's id in the lookups; smaller sources come from dialogs, where 20 confirms, 21 and 30
    * close, and 50 and 51 answer the low-money prompt.
    */
   @Override
   public final void onTrigger(int event, int source, int param) {

      switch (state) {

         case STATE_MENU:

            // Only selection matters here; source 2 drops tradeMenu and moves to STATE_EXIT.
            if (event == EVENT_SELECT) {
               //PURCHASEMENU (0) SELL (1) EXIT (2)
               if (source == 0) {

                  openBuyList();

               } else if (source == 1) {

                  openSellList();

               } else if (source == 2) {
                  tradeMenu = null;
                  state = STATE_EXIT;
               }
            }
            break;

         case STATE_BUY:

            // A focus change records the row index, lets GraphicsUtil.scrollItems move the list,
            // and shows the entry's text chosen by shopType.
            if (event == EVENT_FOCUS_CHANGE || event == EVENT_SCROLL) {

               if (source >= 100) {
                  selectedIndex = source - 100;
                  GraphicsUtil.scrollItems(tradeMenu, event, selectedIndex);

                  String note = null;

                  if (shopType == TYPE_ITEM)
                     note = PhysicData.lookupPhysicNote(param);
                  else if (shopType == TYPE_TASK)
                     note = PhysicData.lookupTaskDescription(param);
                  else
                     note = EquipData.lookupDescription(param);

                  infoText = note;
               }

            } else if (event == EVENT_INCREASE_PRESS || event == EVENT_DECREASE_PRESS) {

               if (source >= 100) {

                  //根据按键的切换来显示箭头并对counts数组状态进行操作
                  int pInt = 0;

                  // pInt is the full price of one unit of the focused entry.
                  if (shopType == TYPE_ITEM)
                     pInt = PhysicData.lookupPhysicPrice(param);
                  else if (shopType == TYPE_TASK)
                     pInt = PhysicData.lookupTaskPrice(param);
                  else
                     pInt = EquipData.lookupPrice(param);

                  // gold is the total cost of all counts in the open buy list; counts run 0 to 9
                  // and wrap. With price 20 and a count of 9 (180 in gold) a press makes 200, then
                  // 180, then 0, so the row's whole cost leaves the total.
                  if (event == EVENT_INCREASE_PRESS) {

                     gold += pInt;

                     //value增长或者减少的个数为10个
                     counts[selectedIndex]++;
                     if (counts[selectedIndex] > 9) {

                        //超过9则归零并退回对应的价格
                        gold -= pInt;
                        counts[selectedIndex] = 0;
                        gold -= pInt * 9;
                     }

                     // Only the displayed total changes; Role.BASE_VALUE is untouched until the
                     // purchase is confirmed.
                     moneyDisplay.updateMoney(String.valueOf(Role.BASE_VALUE), String.valueOf(gold), true);

                     rightArrowIcon = rightArrowPressedImage;

                  } else {

                     // Stepping below 0 wraps to 9: with price 20 and count 0, gold goes to -20,
                     // back to 0, then up by 180, so the row is charged for 9 units.
                     gold -= pInt;
                     counts[selectedIndex]--;
                     if (counts[selectedIndex] < 0) {

                        gold += pInt;
                        counts[selectedIndex] = 9;
                        gold += pInt * 9;
                     }

                     moneyDisplay.updateMoney(String.valueOf(Role.BASE_VALUE), String.valueOf(gold), true);

                     leftArrowIcon = leftArrowPressedImage;
                  }
               }

            } else if (event == EVENT_SELECT) {

               if (source >= 100) {

                  // If the total exceeds the player's money, the prompt with id 50 opens;
                  // otherwise the confirm dialog opens only when some row has a count above zero,
                  // so selecting with nothing chosen does nothing.
                  if (Role.BASE_VALUE - gold < 0) {

                     dialog = new MenuScreen();
                     dialog.showYesNo(50, "银两不够,是否发短信购买");
                     dialog.setListener(this);

                  } else {

                     boolean visible = false;
                     for (int i = 0; i < counts.length; i++)
                        if (counts[i] > 0) {

                           visible = true;
                           break;
                        }

                     if (visible) {
                        dialog = new MenuScreen();
                        dialog.showYesNo(20, "确定购买所选物品吗?");
                        dialog.setListener(this);
                     }
                  }

               } else if (source == 20) {

                  // Each row with a count is added to the store matching shopType, items through
                  // addSecond and tasks through add, using the id array the list was built from so
                  // index i matches row i.
                  tradeMenu = null;
                  infoText = null;

                  for (int i = 0; i < counts.length; i++)
                     if (counts[i] > 0)
                        if (shopType == TYPE_ITEM)
                           MainGame.itemStore.addSecond(itemIds[i], counts[i]);
                        else if (shopType == TYPE_TASK)
                           MainGame.itemStore.add(taskItemIds[i], counts[i]);
                        else
                           MainGame.equipStore.addEquip(equipIds[i], counts[i]);

                  // Money is taken before openBuyList, which sets gold back to 0; the stores are
                  // updated first as well, so the rebuilt list shows the new owned counts.
                  Role.BASE_VALUE -= gold;

                  openBuyList();

                  // Created after the rebuild so the success message appears over the fresh list.
                  dialog = new MenuScreen();
                  dialog.showMessage("购买成功");
                  dialog.setListener(this);

               } else if (source == 21) {

                  // Declining keeps the chosen counts and gold so the player can keep adjusting
                  // them.
                  if (dialog != null) {
                     dialog.resetCursor();
                     dialog = null;
                  }

               } else if (source == 30) {

                  // Closes the dialog the same way as source 21, leaving the list as it is.
                  if (dialog != null) {
                     dialog.resetCursor();
                     dialog = null;
                  }

               } else if (source == 50) {

                  // Answer 50 opens the note menu's money page over the shop and sets notePromptShown
                  // for MainGame, which then shows it. openBuyList clears the flag again.
                  MainGame.noteMenu.startBattle();
                  MainGame.noteMenu.isAtMap = false;

                  notePromptShown = true;

                  dialog = null;

               } else if (source == 51) {

                  // Drops the prompt without resetting its cursor, unlike sources 21 and 30.
                  dialog = null;
               }
            }

            break;

         case STATE_SELL:

            // Handled the same way as in the buy list.
            if (event == EVENT_FOCUS_CHANGE || event == EVENT_SCROLL) {

               if (source >= 100) {
                  selectedIndex = source - 100;
                  GraphicsUtil.scrollItems(tradeMenu, event, selectedIndex);

                  String note = null;

                  if (shopType == TYPE_ITEM)
                     note = PhysicData.lookupPhysicNote(param);
                  else if (shopType == TYPE_TASK)
                     note = PhysicData.lookupTaskDescription(param);
                  else
                     note = EquipData.lookupDescription(param);

                  infoText = note;

               }

            } else if (event == EVENT_INCREASE_PRESS) {

               if (source >= 100) {

                  //出售价格为原价的五分之一
                  int sellInt = 0;

                  if (shopType == TYPE_ITEM)
                     sellInt = PhysicData.lookupPhysicPrice(param) / 5;
                  else if (shopType == TYPE_TASK)
                     sellInt = PhysicData.lookupTaskPrice(param) / 5;
                  else
                     sellInt = EquipData.lookupPrice(param) / 5;

                  // Unlike buying, the player's money changes at once with each step; confirmation
                  // only removes the goods.
                  Role.BASE_VALUE += sellInt;

                  counts[selectedIndex]++;

                  int maxCount = 0;

                  if (shopType == TYPE_ITEM)
                     maxCount = MainGame.itemStore.secondCountOf(param);
                  else if (shopType == TYPE_TASK)
                     maxCount = MainGame.itemStore.countOf(param);
                  else
                     maxCount = MainGame.equipStore.countOf(param);

                  // A count above what is owned wraps the row to 0 and takes back every credit for
                  // it: owning 3 with sellInt 10, the fourth press adds 10, then removes 10 and
                  // 30, leaving money as it was before the row was touched.
                  if (counts[selectedIndex] > maxCount) {

                     counts[selectedIndex] = maxCount;
                     Role.BASE_VALUE -= sellInt;
                     Role.BASE_VALUE -= sellInt * counts[selectedIndex];

                     counts[selectedIndex] = 0;
                  }

                  // When more than 9 are owned the row wraps above 9 instead, removing the ten
                  // credits given for it.
                  if (counts[selectedIndex] > 9) {

                     Role.BASE_VALUE -= sellInt;
                     Role.BASE_VALUE -= sellInt * 9;

                     counts[selectedIndex] = 0;
                  }

                  moneyDisplay.updateMoney(String.valueOf(Role.BASE_VALUE), "0", false);

                  rightArrowIcon = rightArrowPressedImage;
               }

            } else if (event == EVENT_DECREASE_PRESS) {

               if (source >= 100) {

                  int sellInt = 0;

                  if (shopType == TYPE_ITEM)
                     sellInt = PhysicData.lookupPhysicPrice(param) / 5;
                  else if (shopType == TYPE_TASK)
                     sellInt = PhysicData.lookupTaskPrice(param) / 5;
                  else
                     sellInt = EquipData.lookupPrice(param) / 5;

                  Role.BASE_VALUE -= sellInt;

                  counts[selectedIndex]--;
                  // Stepping below 0 wraps to the smaller of 9 and the owned count and credits
                  // that many units: owning 3 with sellInt 10, the first 10 is undone and 30 is
                  // added, with count 3.
                  if (counts[selectedIndex] < 0) {

                     Role.BASE_VALUE += sellInt;
                     counts[selectedIndex] = 9;

                     if (shopType == TYPE_ITEM) {
                        if (counts[selectedIndex] > MainGame.itemStore.secondCountOf(param))
                           counts[selectedIndex] = MainGame.itemStore.secondCountOf(param);
                     } else if (shopType == TYPE_TASK) {
                        if (counts[selectedIndex] > MainGame.itemStore.countOf(param))
                           counts[selectedIndex] = MainGame.itemStore.countOf(param);
                     } else {
                        if (counts[selectedIndex] > MainGame.equipStore.countOf(param))
                           counts[selectedIndex] = MainGame.equipStore.countOf(param);
                     }

                     Role.BASE_VALUE += sellInt * counts[selectedIndex];
                  }

                  moneyDisplay.updateMoney(String.valueOf(Role.BASE_VALUE), "0", false);

                  leftArrowIcon = leftArrowPressedImage;
               }

            } else if (event == EVENT_SELECT) {

               // No money check is needed here, so the confirm dialog opens whenever some count is
               // above zero.
               if (source >= 100) {

                  boolean visible = false;
                  for (int i = 0; i < counts.length; i++)
                     if (counts[i] > 0) {

                        visible = true;
                        break;
                     }

                  if (visible) {
                     dialog = new MenuScreen();
                     dialog.showYesNo(20, "确定出售所选物品吗?");
                     dialog.setListener(this);
                  }

               } else if (source == 20) {

                  // Goods leave the stores per row through the sell id arrays openSellList built
                  // in row order; the money was already credited while the counts were set.
                  tradeMenu = null;
                  infoText = null;

                  for (int i = 0; i < counts.length; i++)
                     if (counts[i] > 0)
                        if (shopType == TYPE_ITEM)
                           MainGame.itemStore.subtractSecond(sellItemIds[i], counts[i]);
                        else if (shopType == TYPE_TASK)
                           MainGame.itemStore.subtract(sellTaskIds[i], counts[i]);
                        else
                           MainGame.equipStore.remove(sellEquipIds[i], counts[i]);

                  // gold is a copy of the player's money in the sell list; openSellList sets it
                  // the same way.
                  gold = Role.BASE_VALUE;

                  openSellList();

                  dialog = new MenuScreen();
                  dialog.showMessage("出售成功");
                  dialog.setListener(this);

               } else if (source == 21) {

                  // Declining keeps the counts and the money already credited for them; stepping a
                  // count back down returns that money.
                  if (dialog != null) {
                     dialog.resetCursor();
                     dialog = null;
                  }

               } else if (source == 30) {

                  if (dialog != null) {
                     dialog.resetCursor();
                     dialog = null;
                  }

               }
            }

            break;
      }
   }

   /**
    * Builds the sell list from what the player owns, filtered by shopType, and keeps the matching
    * sell id array in row order so confirmation removes the right goods.
    */
   public final void openSellList() {

      selectedIndex = 0;
      gold = 0;

      gold = Role.BASE_VALUE;

      tradeMenu = new MenuScreen();

      // The locals itemIds and counts hide the fields of the same names, so the counts field is
      // written as this.counts below and the itemIds field is left unchanged here.
      int[] temp = new int[0], itemIds, counts;

      // All three sell arrays are reset, so only the one for the current shopType holds ids
      // afterwards.
      sellItemIds = new int[0];
      sellEquipIds = new int[0];
      sellTaskIds = new int[0];

      if (shopType == TYPE_ITEM) {

         // Keys and counts are read as parallel arrays, index i of one matching index i of the
         // other.
         itemIds = MainGame.itemStore.getSecondKeys();

         counts = MainGame.itemStore.getSecondCounts();

         for (int i = 0; i < itemIds.length; i++) {

            int type = PhysicData.lookupPhysicCategory(itemIds[i]);

            // Items whose lookupPhysicCategory is 3 are left out together with their counts, so temp
            // stays parallel to sellItemIds.
            if (type != 3) {

               sellItemIds = GraphicsUtil.growArray(sellItemIds, 1);

               sellItemIds[sellItemIds.length - 1] = itemIds[i];

               temp = GraphicsUtil.growArray(temp, 1);

               temp[temp.length - 1] = counts[i];
            }
         }

         itemIds = sellItemIds;

      } else if (shopType == TYPE_TASK) {

         // Tasks are listed without filtering, and the store's count array is passed on as it is.
         sellTaskIds = MainGame.itemStore.getKeys();

         counts = MainGame.itemStore.getCounts();

         itemIds = sellTaskIds;

         temp = counts;

      } else {

         itemIds = MainGame.equipStore.getEquipIds();

         counts = MainGame.equipStore.getEquipCounts();

         for (int i = 0; i < itemIds.length; i++) {

            if (shopType == TYPE_WEAPON) {

               int slot = EquipData.lookupSlot(itemIds[i]);

               // Only slot-0 equipment is listed here, and entries whose lookupRestriction is 7 are
               // left out.
               if (slot == 0)
                  if (EquipData.lookupRestriction(itemIds[i]) != 7) {

                     sellEquipIds = GraphicsUtil.growArray(sellEquipIds, 1);

                     sellEquipIds[sellEquipIds.length - 1] = itemIds[i];

                     temp = GraphicsUtil.growArray(temp, 1);

                     temp[temp.length - 1] = counts[i];
                  }

            } else if (shopType == TYPE_ARMOR) {

               int slot = EquipData.lookupSlot(itemIds[i]);

               // Armor is any entry outside slot 0, with no restriction check.
               if (slot != 0) {

                  sellEquipIds = GraphicsUtil.growArray(sellEquipIds, 1);

                  sellEquipIds[sellEquipIds.length - 1] = itemIds[i];

                  temp = GraphicsUtil.growArray(temp, 1);

                  temp[temp.length - 1] = counts[i];
               }

            } else if (shopType == TYPE_ACCESSORY) {

               // Entries whose lookupRestriction is 7 are left out of the accessory list as well.
               if (EquipData.lookupRestriction(itemIds[i]) != 7) {

                  sellEquipIds = GraphicsUtil.growArray(sellEquipIds, 1);

                  sellEquipIds[sellEquipIds.length - 1] = itemIds[i];

                  temp = GraphicsUtil.growArray(temp, 1);

                  temp[temp.length - 1] = counts[i];
               }
            }
         }

         itemIds = sellEquipIds;
      }

      // Owned counts go in as temp; the last argument is 5 here and 1 in openBuyList, while
      // onTrigger credits one fifth of the price per unit sold.
      tradeMenu.showPriceList(shopType, itemIds, temp, 5);

      tradeMenu.setListener(this);

      tradeMenu.enableKeyRepeat(1);

      // One zero count per row, so paint and the confirm loop index rows and counts alike.
      this.counts = new int[this.tradeMenu.getCount()];

      moneyDisplay.updateMoney(String.valueOf(Role.BASE_VALUE), "0", false);

      // An empty list gets a fixed text, one for items and tasks and one for equipment, in place
      // of a lookup on a first id that does not exist.
      if (this.counts.length > 0) {

         String note = null;

         if (shopType == TYPE_ITEM)
            note = PhysicData.lookupPhysicNote(itemIds[0]);
         else if (shopType == TYPE_TASK)
            note = PhysicData.lookupTaskDescription(itemIds[0]);
         else
            note = EquipData.lookupDescription(itemIds[0]);

         infoText = note;

      } else {

         if (shopType == TYPE_ITEM || shopType == TYPE_TASK)
            infoText = "没有物品";
         else
            infoText = "没有装备";
      }

      // Plain arrows again; these are null if reset has run since the last loadImages.
      leftArrowIcon = leftArrowImage;
      rightArrowIcon = rightArrowImage;

      state = STATE_SELL;
   }

   /**
    * Rebuilds the buy list from the stock for the current shopType, showing beside each id how
    * many the player already owns, with every count and gold at zero.
    */
   public final void openBuyList() {

      // Cleared each time the list is built, including after the purchase that follows the
      // low-money prompt.
      notePromptShown = false;

      selectedIndex = 0;
      gold = 0;

      int[] ids = null;

      int[] temp = new int[0];

      if (shopType == TYPE_ITEM) {

         // Uses the stock loadItemsInRange filled for this type; taskItemIds and equipIds stay
         // null until it has run for a task or equipment shop.
         ids = itemIds;

         for (int i = 0; i < ids.length; i++) {

            temp = GraphicsUtil.growArray(temp, 1);

            temp[temp.length - 1] = MainGame.itemStore.secondCountOf(ids[i]);
         }

      } else if (shopType == TYPE_TASK) {

         ids = taskItemIds;

         for (int i = 0; i < ids.length; i++) {

            temp = GraphicsUtil.growArray(temp, 1);

            temp[temp.length - 1] = MainGame.itemStore.countOf(ids[i]);
         }

      } else {

         ids = equipIds;

         for (int i = 0; i < ids.length; i++) {

            temp = GraphicsUtil.growArray(temp, 1);

            temp[temp.length - 1] = MainGame.equipStore.countOf(ids[i]);
         }

      }

      tradeMenu = new MenuScreen();

      tradeMenu.showPriceList(shopType, ids, temp, 1);

      tradeMenu.setListener(this);

      tradeMenu.enableKeyRepeat(1);

      counts = new int[tradeMenu.getCount()];

      // The total starts at 0 beside the player's money.
      moneyDisplay.updateMoney(String.valueOf(Role.BASE_VALUE), String.valueOf(gold), true);

      String note = null;

      // Unlike openSellList, this needs at least one id in the stock list, since ids[0] is read
      // directly.
      if (shopType == TYPE_ITEM)
         note = PhysicData.lookupPhysicNote(ids[0]);
      else if (shopType == TYPE_TASK)
         note = PhysicData.lookupTaskDescription(ids[0]);
      else
         note = EquipData.lookupDescription(ids[0]);

      infoText = note;

      leftArrowIcon = leftArrowImage;
      rightArrowIcon = rightArrowImage;

      state = STATE_BUY;
   }

   /**
    * Leaves the shop at the main menu but keeps menu itself, closes TextTable, and nulls the four
    * arrow images, so loadImages must run again before a list is opened and painted.
    */
   public final void reset() {

      if (tradeMenu != null) {
         tradeMenu.resetCursor();
         tradeMenu = null;
      }

      if (dialog != null) {
         dialog.resetCursor();
         dialog = null;
      }

      TextTable.close();

      infoText = null;

      state = STATE_MENU;

      leftArrowImage = null;
      leftArrowPressedImage = null;
      rightArrowImage = null;
      rightArrowPressedImage = null;
   }

}
