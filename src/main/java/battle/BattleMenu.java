/*
 * Runs the player's command menu in battle as a state machine held in state. Each frame, update
 * reads keys and render draws the screen for the current state. onTrigger receives callbacks from
 * every MenuScreen this class registers itself with. open builds the five-button main menu for one
 * hero, and each choice leads to enemy targeting, a skill list, an item list, a shop or the
 * special-skill path. Chosen targets sit in options, with arrow positions in arrowX and arrowY.
 * Each finished command goes through finishAction, which queues the action and drops the menu
 * objects, so open must run again for the next hero.
 */
package battle;

import RenroNex.GameImage;
import RenroNex.Graphics;
import RenroNex.StringUtil;

import app.menu.GraphicsUtil;
import app.menu.MainGame;
import app.menu.TextTable;

import app.menu2.InfoPanel;
import app.menu2.MenuScreen;

import app.stats.PhysicData;
import app.stats.Role;
import app.stats.SpellLevel;

import scene2.Group;
import scene2.TriggerListener;

import java.util.Vector;

public final class BattleMenu
	implements TriggerListener
{

	//处于何种状态(state)
	//1  选择按钮(主指令)
	//  选择攻击,技能,物品,商店,特技
	//2  选择怪物(攻击)
	//3  选择技能
	//4  选择物品
	//5  商店
	//6  购买提示
	
	private int[] itemIds = {6, 7, 8, 9, 10};
	/**
	 * Quantity to buy for each entry of itemIds, at the same index; onTrigger keeps each value
	 * within 0 to 9 and initShop zeroes them.
	 */
	private int[] itemCounts;
	/**
	 * Cost of the quantities in itemCounts at current prices. It is compared with Role.BASE_VALUE
	 * before buying and subtracted from it when the purchase goes through.
	 */
	private int spentMoney;
	
	MenuScreen currentMenu;
	/**
	 * Menu restored when backing out of a submenu; the main menu is saved here before a submenu
	 * replaces currentMenu.
	 */
	MenuScreen previousMenu;
	/**
	 * Message or yes/no box. While it is non-null it takes input ahead of currentMenu in states 1,
	 * 3 and 5, and it is drawn on top.
	 */
	MenuScreen popupMenu;
	
	/**
	 * Description panel for the focused skill or item; in the shop it holds the money line
	 * instead.
	 */
	InfoPanel infoText;
	/**
	 * Second panel: the skill's loadDuration value, the item's stock count, or the shop item's
	 * note.
	 */
	InfoPanel subText;

	GameImage arrowImage = StringUtil.loadImage("/fightUI/zhandoujiantou.png");
	
	/**
	 * Shared by all instances; open hands it to each new main menu, so it holds whatever
	 * loadSprites last stored.
	 */
	private static RenroNex.Sprite cursorSprite;
	
	/**
	 * In states 3 and 4, true while choosing targets and false while browsing the list. setTarget
	 * also sets it, and render uses it to pick the clip height.
	 */
	private boolean targetMode;
	
	/**
	 * True when state 3 was entered from the special button, where there is no skill list behind
	 * it to go back to.
	 */
	private boolean fromSpecial;
	
	/**
	 * In states 3 and 4, the id whose description is showing, so a repeated trigger on the same
	 * entry does not rebuild the panels. In the shop, the focused row index used to index
	 * itemCounts.
	 */
	private int part;
	
	/**
	 * Set when the shop's not-enough-money prompt is accepted; while true, state 5 forwards update
	 * and render to MainGame.noteMenu.
	 */
	private boolean smsPending;
	
	/**
	 * Arrow positions, one per entry of options at the same index. render nudges arrowY each frame
	 * to make the arrows bob.
	 */
	private int[] arrowX;
	private int[] arrowY;
	/**
	 * Frame counter advanced only by render, used to time the arrow bob.
	 */
	private int tick;
	/**
	 * Origin of the names and labels drawn in the text strip; the constructor sets both
	 * coordinates to 2.
	 */
	private int textX;
	private int textY;
	
	
	/**
	 * Index of the main button in state 1 (copied from k in onTrigger), or index into
	 * battleView.enemies or heroes while a target is chosen. render treats 4 as the special
	 * button.
	 */
	private int cursor;
	
	/**
	 * Role whose command is being chosen; finishAction sets it to null.
	 */
	Role hero;
	/**
	 * Skill whose loadCellW picks the side and whose loadCellH picks the target count while
	 * targeting in state 3.
	 */
	private int currentSkillID;
	private int currentItemID;
	
	/**
	 * Current screen, numbered as in the list above; update, render and onTrigger all switch on
	 * it.
	 */
	private int state;
	
	BattleScene battleView;
	
	/**
	 * Current targets as Entity objects. Element 0 is the single target, and the whole vector is
	 * the group for multi-target actions.
	 */
	Vector options;

	//shopPanel
	GameImage leftHighlight;
	/**
	 * Arrow images beside the focused shop row. They switch to the B images when a count changes
	 * and back to the A images on any key release.
	 */
	GameImage rightHighlight;
	GameImage leftIconA;
	GameImage leftIconB;
	GameImage rightIconA;
	GameImage rightIconB;
	
	/**
	 * Id of the hero passed to open; unlike hero, finishAction does not clear it.
	 */
	public int heroId;
	
	public BattleMenu(BattleScene battleView)
	{
		textX = 2;
		textY = 2;
		leftIconA = StringUtil.loadImage("/menu/left1.png");
		leftIconB = StringUtil.loadImage("/menu/left2.png");
		rightIconA = StringUtil.loadImage("/menu/right1.png");
		rightIconB = StringUtil.loadImage("/menu/right2.png");
		this.battleView = battleView;
	}

	/**
	 * Must run before open so the menu cursor has a sprite.
	 */
	public static void loadSprites()
	{
		cursorSprite = app.menu.MapScene.createSprite("/fightUI/panzhi.sprite", "/fightUI/panzhi.png");
	}

	
	/**
	 * Resets to state 1 with the arrow over the acting hero and builds a fresh main menu.
	 * setTarget already turns targetMode on; the assignment above it has the same effect.
	 */
	public final void open(Role hero)
	{
		cursor = 0;
		targetMode = true;
		this.hero = hero;
		setTarget(hero);
		heroId = hero.getId();

		currentMenu = new MenuScreen();

		currentMenu.setCursor(cursorSprite, RenroNex.Game.getScreenWidth() / 2, RenroNex.Game.getScreenHeight() - 75);
		
		Group attackGroup;
		//普通攻击
		(attackGroup = new Group()).setFrameIndex(1, 0);
		// The anchor values 0 to 4 match the k values onTrigger handles in state 1, and render
		// reads cursor 4 as the helpGroup button.
		attackGroup.setAnchorX(0);
		currentMenu.addElement(attackGroup);
		
		Group specialGroup;
		//技能
		(specialGroup = new Group()).setFrameIndex(0, 0);
		specialGroup.setAnchorX(1);
		currentMenu.addElement(specialGroup);
		
		Group itemGroup;
		//物品
		(itemGroup = new Group()).setFrameIndex(3, 0);
		itemGroup.setAnchorX(2);
		currentMenu.addElement(itemGroup);
		
		Group shopGroup;
		//商店
		(shopGroup = new Group()).setFrameIndex(4, 0);
		shopGroup.setAnchorX(3);
		currentMenu.addElement(shopGroup);
		
		Group helpGroup;
		//特技
		(helpGroup = new Group()).setFrameIndex(2, 0);
		helpGroup.setAnchorX(4);
		currentMenu.addElement(helpGroup);

		// The last two setParts arguments link each button to its neighbours, so focus moves in a
		// ring: attackGroup, specialGroup, shopGroup, itemGroup, helpGroup, then back to
		// attackGroup.
		attackGroup.setParts(null, null, specialGroup, helpGroup);

		specialGroup.setParts(null, null, shopGroup, attackGroup);

		itemGroup.setParts(null, null, helpGroup, shopGroup);

		shopGroup.setParts(null, null, itemGroup, specialGroup);

		helpGroup.setParts(null, null, attackGroup, itemGroup);

		currentMenu.setFocus(attackGroup);
		
		currentMenu.setListener(this);
		// A new empty options vector is needed because finishAction sets it to null.
		options = new Vector();
		
		state = 1;
		battleView.setRefresh(true);
	}
	
	
	/**
	 * Points a single arrow at target without touching options, so the arrow can rest on the hero
	 * while options still holds the last targets. It resets arrowY, which drops any bob offset.
	 */
	private void setTarget(Entity target)
	{
		arrowX = new int[1];
		arrowY = new int[1];
		// The arrow sits 6 pixels left of getX and 14 above getY minus
		// getHeight. setTargets uses the same offsets.
		arrowX[0] = target.getX() - 6;
		arrowY[0] = target.getY() - target.getHeight() - 14;
		
		targetMode = true;
	}
	
	private void setSingleTarget(Entity target)
	{
		options.removeAllElements();
		options.addElement(target);
		
		setTarget(target);
	}
	
	/**
	 * Replaces options with targets and builds one arrow per target. Unlike setTarget, it leaves
	 * targetMode unchanged.
	 */
	private void setTargets(Entity[] targets)
	{
		options.removeAllElements();
		
		for(int i = 0; i < targets.length; i++)
			options.addElement(targets[i]);
		
		arrowX = new int[targets.length];
		arrowY = new int[targets.length];
		for(int i = 0; i < targets.length; i++)
		{
			arrowX[i] = targets[i].getX() - 6;
			arrowY[i] = targets[i].getY() - targets[i].getHeight() - 14;
		}
	}
	
	private Entity[] getTargets()
	{
		Entity[] targets = new Entity[options.size()];
		options.copyInto(targets);
		return targets;
	}
	
	/**
	 * Reads element 0, so options must hold at least one entry.
	 */
	private Entity getCurrentTarget()
	{	
		return (Entity)options.elementAt(0);
	}
	
	/**
	 * Called once per frame. Several branches end in finishAction, after which hero and options
	 * are null until open runs again.
	 */
	public final void update()
	{
		switch(state)
		{
		case 1:
			// Any key only dismisses the popup; the main menu gets no input in that frame.
			if(popupMenu != null)
			{
				if(RenroNex.Game.isAnyKeyPressed() )
					popupMenu = null;
			}
			else if(currentMenu != null)
				currentMenu.handleInput();
			break;
		case 2:
			// Key 8200 moves cursor back and 16896 moves it forward, wrapping around. With three
			// enemies, stepping back from 0 lands on 2. Enemies are not filtered by hp here.
			if(RenroNex.Game.isKeyPressed(8200))
			{
				cursor--;
				if(cursor < 0)
					cursor = battleView.enemies.length - 1;
				setSingleTarget(battleView.enemies[cursor]);
			}
			else if(RenroNex.Game.isKeyPressed(16896))
			{
				cursor++;
				if(cursor >= battleView.enemies.length)
					cursor = 0;
				setSingleTarget(battleView.enemies[cursor]);
			}
			else if(RenroNex.Game.isKeyPressed(131136) || RenroNex.Game.isKeyPressed(262144))
			{
				// In this class, queue code 1 goes with a plain attack, 2 with skills and 6 with
				// items.
				hero.pushQueue(1);
				battleView.pushTarget(getCurrentTarget());

				finishAction();
			}
			
			if(RenroNex.Game.isKeyPressed(524288) )
			{
				// Returns to the saved main menu and moves the arrow back to the hero.
				currentMenu = previousMenu;
				infoText = null;
				setTarget(hero);
				
				state = 1;
				battleView.setRefresh(true);
			}

			break;
		case 3:
			// cell_w picks the side (1 heroes, 2 enemies, matching how onTrigger filled options)
			// and cell_h the count: 1 is a single cycling target, 2 a sliding pair, and any other
			// value a fixed group that is only confirmed.
			if(targetMode)
			{
				int id = currentSkillID;
				
				int cell_h = SpellLevel.loadCellH(id);
				int cell_w = SpellLevel.loadCellW(id);					
				
				switch(cell_w)
				{
				case 1:
					if(cell_h == 1)
						navigateSingle(battleView.heroes);
					else if(cell_h == 2)
						navigatePair(battleView.heroes);
					else if(RenroNex.Game.isKeyPressed(131136) || RenroNex.Game.isKeyPressed(262144))
					{
						
						battleView.pushTargetGroup(getTargets());
						hero.pushQueue(2);
						hero.addAction(currentSkillID);
						finishAction();
					}
				
					break;
				case 2:
					if(cell_h == 1)
						navigateSingle(battleView.enemies);
					else if(cell_h == 2)
						navigatePair(battleView.enemies);
					else if(RenroNex.Game.isKeyPressed(131136) || RenroNex.Game.isKeyPressed(262144))
					{
						battleView.pushTargetGroup(getTargets());
						hero.pushQueue(2);
						hero.addAction(currentSkillID);
						finishAction();
					}
					break;
				}
				
				
				if(RenroNex.Game.isKeyPressed(524288) )
				{
					// From the special button, currentMenu is still the main menu, so going back
					// needs only state 1. Otherwise it returns to the skill list, which is still
					// in currentMenu.
					if(fromSpecial)
					{
						targetMode = false;
						state = 1;
						setTarget(hero);
						fromSpecial = false;
					}
					else
					{
						targetMode = false;
						battleView.setRefresh(false);
					}
					break;
				}
				break;
			}
			else
			{
				// An open popup takes all input until it closes.
				if(popupMenu != null)
				{
					popupMenu.handleInput();
					break;
				}
				currentMenu.handleInput();

				if(RenroNex.Game.isKeyPressed(524288))
				{
					currentMenu = previousMenu;
					infoText = null;
					setTarget(hero);
					
					state = 1;
					battleView.setRefresh(true);
				}
				break;
			}
		case 4:
			if(targetMode)
			{
				int itemId = currentItemID;
				
				int pk = PhysicData.lookupPhysicKind(itemId);

				
				// For kind 9, onTrigger already put every hero in options, so this branch has no
				// cursor movement, only confirm.
				if(pk == 9)
				{
					if(RenroNex.Game.isKeyPressed(131136) || RenroNex.Game.isKeyPressed(262144))
					{
						battleView.pushTargetGroup(getTargets());
						hero.pushQueue(6);
						hero.queueItem(currentItemID);
						MainGame.itemStore.subtractSecond(currentItemID, 1);
						
						// A lookupPhysicCategory of 2 pauses the battle. Any other value clears the
						// pause.
						if(PhysicData.lookupPhysicCategory(currentItemID) == 2)
							battleView.setPaused(true);
						else
							battleView.setPaused(false);
						
						finishAction();
					}
				}
					
				else if(RenroNex.Game.isKeyPressed(8200))
				{
					cursor--;
					if(cursor < 0)
						cursor = battleView.heroes.length - 1;
					setSingleTarget(battleView.heroes[cursor]);
				}
				else if(RenroNex.Game.isKeyPressed(16896))
				{
					cursor++;
					if(cursor >= battleView.heroes.length)
						cursor = 0;
					setSingleTarget(battleView.heroes[cursor]);
				}
				else if(RenroNex.Game.isKeyPressed(131136) || RenroNex.Game.isKeyPressed(262144))
				{
					battleView.pushTarget(getCurrentTarget());
					hero.pushQueue(6);
					
					MainGame.itemStore.subtractSecond(currentItemID, 1);
					hero.queueItem(currentItemID);
					
					if(PhysicData.lookupPhysicCategory(currentItemID) == 2)
						battleView.setPaused(true);
					else
						battleView.setPaused(false);
					
					finishAction();
				}
				
				if(RenroNex.Game.isKeyPressed(524288))
				{
					// Returns to the item list, which is still in currentMenu.
					targetMode = false;
					battleView.setRefresh(false);
					break;
				}
			}
			else
			{
				currentMenu.handleInput();
				if(RenroNex.Game.isKeyPressed(524288) )
				{
					currentMenu = previousMenu;
					infoText = null;
					setTarget(hero);
					
					state = 1;
					battleView.setRefresh(true);
				}
			}
			
			
			break;
		case 5:
			
			
			// While the noteMenu prompt is up, the shop list gets no input.
			if(smsPending)
			{
				// When noteMenu reports state 5, any key ends the prompt and redraws the money
				// line with the current Role.BASE_VALUE and spentMoney.
				if(MainGame.noteMenu.getState() == 5)
				{
					if(RenroNex.Game.isAnyKeyPressed())
					{
						smsPending = false;
						MainGame.noteMenu.clearState();
						int money = Role.BASE_VALUE;
						int spendings = spentMoney;
						String m = String.valueOf(money);
						String s = String.valueOf(spendings);
						infoText.updateMoney(m, s, true);
						break;
					}
				}
				else if(RenroNex.Game.isKeyPressed(524288))
				{
					smsPending = false;
					MainGame.noteMenu.clearState();
					break;
				}
				
				// Reached when neither exit fired this frame.
				MainGame.noteMenu.update();
			}
			else
			{
				
				if(popupMenu == null)
				{
					
					currentMenu.handleInput();
					
					if(RenroNex.Game.isKeyPressed(524288) )
					{
						// Leaving the shop restores the main menu and calls setAutoEnabled(true),
						// undoing initShop's setAutoEnabled(false). Counts not yet bought are
						// dropped, because initShop zeroes them on the next visit.
						currentMenu = null;
						subText = null;
						infoText = null;
						currentMenu = previousMenu;
						state = 1;
						battleView.setRefresh(true);
						battleView.setAutoEnabled(true);
					}
					
					if(RenroNex.Game.isAnyKeyReleased())
					{
						leftHighlight = leftIconA;
						rightHighlight = rightIconA;
						
						break;
					}
				}
				else
				{
					popupMenu.handleInput();
				}
			}
			break;
		case 6:
			// State 6 follows the special button when the hero has no lives left. noteMenu runs
			// until it reports state 12 and a key is pressed, or until key 524288 backs out.
			MainGame.noteMenu.update();
			if(MainGame.noteMenu.getState() == 12)
			{
				if(RenroNex.Game.isAnyKeyPressed())
				{
					state = 1;
					MainGame.noteMenu.clearState();
					infoText = null;
					break;
				}
			}
			else if(RenroNex.Game.isKeyPressed(524288))
			{
				state = 1;
				MainGame.noteMenu.clearState();
				infoText = null;
			}
			break;
		
		}
	}
	
	/**
	 * Uses the same wrapping cursor as state 2, over the given side. Confirming pushes options
	 * element 0 as the single target and queues currentSkillID.
	 */
	private void navigateSingle(Entity[] targets)
	{	
		if(RenroNex.Game.isKeyPressed(8200))
		{
			cursor--;
			if(cursor < 0)
				cursor = targets.length - 1;
			setSingleTarget(targets[cursor]);
		}
		else if(RenroNex.Game.isKeyPressed(16896))
		{
			cursor++;
			if(cursor >= targets.length)
				cursor = 0;
			setSingleTarget(targets[cursor]);
		}
		else if(RenroNex.Game.isKeyPressed(131136) || RenroNex.Game.isKeyPressed(262144))
		{
			battleView.pushTarget(getCurrentTarget());
			hero.pushQueue(2);
			hero.addAction(currentSkillID);
			finishAction();
		}
	}
	
	/**
	 * Moves a two-wide window over targets, wrapping around. With four targets and cursor 3, the
	 * pair is targets[3] and targets[0]. With two or fewer targets, the pair onTrigger built stays
	 * fixed and only confirm does anything.
	 */
	private void navigatePair(Entity[] targets)
	{
		if(targets.length > 2)
		{
			Entity[] pair;
			
			if(RenroNex.Game.isKeyPressed(8200))
			{
				cursor--;
				if(cursor < 0)
					cursor = targets.length - 1;
				
				int cursor2;
				if((cursor2 = cursor + 1) >= targets.length)
					cursor2 = 0;

				(pair = new Entity[2])[0] = targets[cursor];
				pair[1] = targets[cursor2];
				setTargets(pair);
			}
			else if(RenroNex.Game.isKeyPressed(16896))
			{
				cursor++;
				if(cursor >= targets.length)
					cursor = 0;
				
				int cursor2;
				if((cursor2 = cursor + 1) >= targets.length)
					cursor2 = 0;
				
				(pair = new Entity[2])[0] = targets[cursor];
				pair[1] = targets[cursor2];
				setTargets(pair);
			}
		}
		
		if(RenroNex.Game.isKeyPressed(131136) || RenroNex.Game.isKeyPressed(262144))
		{
			battleView.pushTargetGroup(getTargets());
			hero.pushQueue(2);
			hero.addAction(currentSkillID);
			finishAction();
		}
	}
	
	/**
	 * Returns control to battleView and frees the menu state. The hero is added as an actor unless
	 * BattleScene.mode is 1, and battleView.setState(2) runs when turnOrder has exactly one entry
	 * and enemyList is non-empty.
	 */
	private void finishAction()
	{
		battleView.setActing(false);
		battleView.setRefresh(true);
		
		if(BattleScene.mode != 1)
			battleView.addActor(hero);
		
		if(battleView.turnOrder.size() == 1 && battleView.enemyList.length != 0)
		{
			battleView.setState(2);
		}
		
		//放空内存
		currentMenu = null;
		previousMenu = null;
		infoText = null;
		subText = null;
		hero = null;
		options = null;
		TextTable.close();
	}
	
	/**
	 * Draws the background under the text strip, then the screen for the current state.
	 */
	public final void render(Graphics g)
	{
		tick++;
		// Each arrow moves up one pixel when tick % 20 is 9 and back down when it is 19, so it
		// bobs with a 20-frame period and never drifts.
		for(int i = 0; i < arrowY.length; i++)
		{
			if(tick % 20 == 20 - 1)
				arrowY[i]++;
			else if(tick % 10 == 10 - 1)
				arrowY[i]--;
		}
		
		// Only the text strip is repainted from the background: one line tall while targeting, and
		// two lines when cursor is 4 or a list's description panel is shown.
		if(targetMode)
		{
			if(cursor != 4)
				g.setClip(0, textY,RenroNex.Game.getScreenWidth(), battleView.lineHeight + 1);
			else
				g.setClip(0, textY,RenroNex.Game.getScreenWidth(), (battleView.lineHeight << 1) + 2);
		}
		else
		{
			g.setClip(0, textY,  RenroNex.Game.getScreenWidth(), (battleView.lineHeight << 1) + 2);
		}
		
		//背景
		g.drawImage(battleView.background, 0, 2, 0);
		
		// The clip is reset so the rest of the screen draws unclipped.
		g.setClip(0, 0, RenroNex.Game.getScreenWidth(), RenroNex.Game.getScreenHeight());

		
		switch(state)
		{
		case 1:
		{
			if(currentMenu != null)
				currentMenu.render(g);

			if(cursor == 4)
			{

				// The special-skill panel is built once and then reused; going back from a submenu
				// and finishAction both clear it.
				if(infoText == null)
				{
					boolean hasLives = hero.hasLives();
					infoText = new InfoPanel();
					
					if(hasLives)
					{
						
						String skillNote = SpellLevel.loadDescription(hero.getSpecialSpellId());
						
						infoText.addText(skillNote + ",剩余次数" + String.valueOf(hero.getLives() ), textX, textY,  236);
					}
					else
						infoText.addText("技能次数为0,点击购买", textX, textY,  236);
					
				}
				infoText.draw(g);
				
			}
			else
			{
				g.setColor(-1);
				
				String itemName = "";
			
				if(cursor == 0)
					itemName = "普通攻击";
				else if(cursor == 1)
					itemName = "技能";
				else if(cursor == 2)
					itemName = "物品";
				else if(cursor == 3)
					itemName = "商店";
				
				
				g.drawString(itemName, textX, textY, 0);		
					
				
				// The arrow uses the hero's x and the bobbing arrowY[0]; setTarget filled arrowY
				// from the hero in open.
				g.drawImage(arrowImage, hero.getX() - 6, arrowY[0], 0);
				
				g.drawString(hero.getName(),  RenroNex.Game.getScreenWidth() - textX, textY,  24);
			}

			if(popupMenu != null)
				popupMenu.render(g);
			
			break;
		}
		case 2:
		{
			g.drawImage(arrowImage, getCurrentTarget().getX() - 6, arrowY[0], 0);
			
			g.setColor(-1);
			
			g.drawString(getCurrentTarget().getName() + " 等级" + getCurrentTarget().getLevel(), textX, textY, 0);
			break;	
		}
		case 3:
			if(targetMode)
			{
				renderSkillTargets(g);
				break;
			}
			else
			{
				currentMenu.render(g);

				//箭头
				if(currentMenu.getCount() > 0 )
				{

					Group el = currentMenu.getElement(0);
					if(!el.isEnabled())
						g.drawImage(MainGame.upImage, 220, RenroNex.Game.getScreenHeight() - 86 +  11, 0);
					el = currentMenu.getElement(currentMenu.getCount() - 1);
					if(!el.isEnabled())
						g.drawImage(MainGame.downImage, 220, 304, 0);
				}
				
				if(infoText != null)
				{
					infoText.draw(g);
					if(subText != null)
						subText.draw(g);
				}

				if(popupMenu != null)
					popupMenu.render(g);
			}
			break;
		case 4:
			if(targetMode)
				renderItemTargets(g);
			else
			{
				currentMenu.render(g);

				//箭头
				if(currentMenu.getCount() > 0 )
				{
					Group el = currentMenu.getElement(0);
					if(el.isEnabled() == false)
						g.drawImage(MainGame.upImage, 220, RenroNex.Game.getScreenHeight() - 86 +  11, 0);
					el = currentMenu.getElement(currentMenu.getCount() - 1);
					if(el.isEnabled() == false)
						g.drawImage(MainGame.downImage, 220, 304, 0);
				}
				
				if(infoText != null)
				{
					infoText.draw(g);
					if(subText != null)
						subText.draw(g);
				}
			}
			break;
		case 5:
			renderShop(g);
			if(smsPending)
				MainGame.noteMenu.render(g);
			break;
		case 6:
			MainGame.noteMenu.render(g);
			break;
		
		}
	}
	
	//draw menu
	private void renderShop(Graphics g)
	{
		// Covers the whole screen: six row frames, the note box, scroll markers, the list, the
		// money and note panels, then a buy count beside each visible row.
		int screenWidth = RenroNex.Game.getScreenWidth();
		int screenHeight =RenroNex.Game.getScreenHeight();

		MainGame.outerSkin.draw(g,  0, 0,  screenWidth,  screenHeight);
	
		
		g.drawImage(MainGame.confirmImage, 6, screenHeight - 10, 36);
		g.drawImage(MainGame.cancelImage, screenWidth - 6, screenHeight - 10, 40);
		
		
		for(int i = 0; i < 6; i++)
			MainGame.highlightSkin.draw(g,  20,  52 + i * 30, 200,  20);
		MainGame.dialogSkin.draw(g,  20,  250, 200,  60);

		//箭头
		if(currentMenu.getCount() > 0 )
		{
			Group el = currentMenu.getElement(0);
			if(el.isEnabled() == false)
				g.drawImage(MainGame.upImage, RenroNex.Game.getScreenWidth()  / 2 - 8, 42, 0);
			el = currentMenu.getElement(currentMenu.getCount() - 1);
			if(el.isEnabled() == false)
				g.drawImage(MainGame.downImage, RenroNex.Game.getScreenWidth()  / 2 - 8, 228, 0);
		}
		
		//物品选项
		currentMenu.render(g);
		
		//意义,价格,数量等
		infoText.draw(g);
		subText.draw(g);
		
		//各物品数量
		int x, y;
		// Counts are drawn only for enabled (visible) rows, in a second colour for the focused
		// row. Menu elements are read by the same index as itemCounts, so the menu needs at least
		// itemIds.length elements.
		for(int i = 0; i < itemCounts.length; i++)
		{
			x = 164;
			y = currentMenu.getElement(i).getOffsetY();
			
			if(currentMenu.getElement(i).isEnabled())
			{
				g.setColor(-461387);
				if(currentMenu.getElement(i) == currentMenu.getFocus())
					g.setColor(-16372414);
				g.drawString(String.valueOf(itemCounts[i]), x, y,  0);
			}
		}
		
		if(currentMenu.getFocus() != null)
		{
			g.drawImage(leftHighlight, 158, currentMenu.getFocus().getY() + 5, 0);
			g.drawImage(rightHighlight, 174, currentMenu.getFocus().getY() + 5, 0);
		}
			
		if(popupMenu != null)
			popupMenu.render(g);

	}
	
	private void renderItemTargets(Graphics g)
	{
		int itemID = currentItemID;
		// Kind 9 draws an arrow per target, matching the group set in onTrigger; any other kind
		// shows one arrow and the target's name.
		int g2 = PhysicData.lookupPhysicKind(itemID);

		g.setColor(-1);
		
			if(g2 == 9)
			{
				for(int i = 0; i < getTargets().length; i++)
				{
					g.drawImage(arrowImage, arrowX[i], arrowY[i], 0);
				}
			}
			else
			{
				g.drawImage(arrowImage, arrowX[0], arrowY[0], 0);
				g.drawString(getCurrentTarget().getName(), textX, textY, 0);
			}
		
	}
	
	/**
	 * Follows the same cell_w and cell_h cases as update. A single target shows one arrow and a
	 * name. A group shows one arrow per target, with the names listed when there are fewer than
	 * three and a fixed label otherwise.
	 */
	private void renderSkillTargets(Graphics g)
	{
		int id = currentSkillID;
		int cell_w = SpellLevel.loadCellW(id);
		int cell_h = SpellLevel.loadCellH(id);		
		
		g.setColor(-1);
		
		switch(cell_w)
		{
		case 1:
			if(cell_h == 1)
			{
				g.drawImage(arrowImage, getCurrentTarget().getX() - 6, arrowY[0], 0);
				g.drawString(getCurrentTarget().getName(), textX, textY, 0);
			}
			else
			{
				String repeat = "";
				int len = getTargets().length;
				for(int i = 0; i < len; i++)
				{
					g.drawImage(arrowImage, getTargets()[i].getX() - 6, arrowY[i], 0);
					repeat += getTargets()[i].getName() + " ";
				}
					
				if(len < 3)
					g.drawString(repeat, textX, textY, 0);
				else
					g.drawString("全体", textX, textY, 0);
					
			}
			break;
		case 2:
			if(cell_h == 1)
			{
				g.drawImage(arrowImage, getCurrentTarget().getX() - 6, arrowY[0], 0);
				g.drawString(getCurrentTarget().getName() + " 等级" + getCurrentTarget().getLevel(), textX, textY, 0);
			}
			else
			{
				String repeat = "";
				int len = getTargets().length;
				for(int i = 0; i < len; i++)
				{
					// Targets whose getState is 7 get no arrow and no name, but they still
					// count toward len.
					if(getTargets()[i].getState() != 7)
					{
						g.drawImage(arrowImage, getTargets()[i].getX() - 6, arrowY[i], 0);
						repeat += getTargets()[i].getName() + " ";
					}	
				}
					
				if(len < 3)
					g.drawString(repeat, textX, textY, 0);
				else
					g.drawString("全体", textX, textY, 0);
			}
			break;
		}
	}
	
	/**
	 * Callback from MenuScreen. c is the event code: 1 acts on an entry, 2 to 5 go to scrolling,
	 * and in the shop 4 and 5 change counts. k is the element key; in lists, values from 100 up
	 * are entries at index k - 100 with d as the skill or item id. Small k values answer popups.
	 */
	public final void onTrigger(int c, int k, int d)
	{
		switch(state)
		{
		case 1:
			// cursor follows the pressed button, so render shows its label or the special panel.
			cursor = k;

			if(c == 1)
			{
				targetMode = false;
				battleView.setPaused(false);
				
				//0==攻击
				if(k == 0)
				{
					previousMenu = currentMenu;
					currentMenu = null;
					
					boolean flag = false;
					
					// Selects the first enemy with hp above 0. If none is alive, state stays 1.
					for(int i = 0; i < battleView.enemies.length; i++)
					{
						//第一个存活的敌人,选择
						if(battleView.enemies[i].getHp() > 0)
						{
							setSingleTarget(battleView.enemies[i]);
							cursor = i;
							flag = true;
							break;
						}
					}
					
					if(flag)
					{
						state = 2;
						targetMode = true;
					}
				}
				else if(k == 1)			//1==技能
				{
					
					// When hero.isVisible() is false, a message popup opens instead of the skill
					// list.
					if(hero.isVisible())
					{
						
						int[] skillIDs = hero.getDeckArray();
						String skillNames[] = new String[skillIDs.length];
						for(int i = 0; i < skillNames.length; i++)
							skillNames[i] = SpellLevel.loadName(skillIDs[i]);
						
						part = 0;
						previousMenu = currentMenu;
						fromSpecial = false;
						currentMenu = new MenuScreen();
	
						currentMenu.showMenuItems(skillNames, skillIDs, 1);
						currentMenu.setListener(this);
	

						infoText = null;
						subText = null;

						// With no skills, only a fallback panel is shown. The list stays empty, so
						// only going back does anything.
						if(skillNames.length > 0)
						{
							String tmp = SpellLevel.loadDescription(skillIDs[0]);
							
							infoText = new InfoPanel();
							infoText.addText(tmp, textX, textY, 236);
							
							String t = String.valueOf(SpellLevel.loadDuration(skillIDs[0]));
							
							subText = new InfoPanel();
							subText.addTitle(t);
						}
						else
						{
							infoText = new InfoPanel();
							infoText.addText("没有学习魔法", textX, textY, 236);
						}
						
						state = 3;
						battleView.setRefresh(false);
					
						
					}
					else
					{
						popupMenu = new MenuScreen();

						popupMenu.showMessage("禁魔状态无法使用魔法");
						
						popupMenu.setListener(this);
					}
				}
				else if(k == 2)			//2==物品
				{
					part = 0;
					// Names and ids come from the store in matching order, so itemIDs[0] describes
					// the first row.
					String[] items = MainGame.itemStore.keyNames();
					int[] itemIDs = MainGame.itemStore.getSecondKeys();
					
					previousMenu = currentMenu;
					currentMenu = new MenuScreen();
					currentMenu.showMenuItems(items, itemIDs, 0);
					currentMenu.setListener(this);
					
					infoText = null;
					subText = null;
					
					if(currentMenu.getCount() > 0)
					{
						String tmp = PhysicData.lookupPhysicNote(itemIDs[0]);
						
						infoText = new InfoPanel();
						infoText.addText(tmp, textX, textY, 236);
						
						int[] counts = MainGame.itemStore.getSecondCounts();
						
						String t = String.valueOf(counts[0]);
						
						subText = new InfoPanel();
						subText.addSubtitle(t);
					}
					else
					{
						infoText = new InfoPanel();
						infoText.addText("没有药品", textX, textY, 236);
					}
					
					
					battleView.setRefresh(false);
					state = 4;
				}
				else if(k == 3)
				{
					previousMenu = currentMenu;
					
					// initShop replaces currentMenu and moves to state 5; previousMenu keeps the
					// main menu for the return.
					initShop();
				}
				else if(k == 4)
				{
					if(hero.hasLives())
					{
						currentSkillID = hero.getSpecialSpellId();
						
						int cell_h = SpellLevel.loadCellH(currentSkillID);
						
						// A cell_h of 1 starts single-enemy targeting at enemies[0] in state 3.
						// Any other value fires at every enemy at once with no targeting step.
						if(cell_h == 1)
						{
							setSingleTarget(battleView.enemies[0]);
							cursor = 0;
							state = 3;
							targetMode = true;
							fromSpecial = true;
						}
						else
						{
							
							battleView.pushTargetGroup(battleView.enemies);
							
							hero.addAction(hero.getSpecialSpellId());
							hero.pushQueue(2);
							finishAction();
						}
							
					}
					else
					{
						// Without lives, noteMenu.startFight takes over and state 6 waits for it.
						MainGame.noteMenu.startFight(hero.getId());
						state = 6;
					}
					
				}
			}
			
			break;
			
		case 3:
			// c values 2 to 5 go to the scroll branch below. A c of 1 on an entry picks the skill,
			// with d as its id.
			if(c != 3 && c != 2 && c != 4 && c != 5)
			{
				if(c == 1)
				{
					if(k >= 100)
					{
						int cell_w = SpellLevel.loadCellW(d);
						currentSkillID = d;
						
						// The skill's loadDuration value, the same number subText shows, must not
						// exceed hero.getMp(); otherwise a message popup opens and no targeting
						// starts.
						if(hero.getMp() < SpellLevel.loadDuration(d))
						{
							popupMenu = new MenuScreen();
							popupMenu.showMessage("内力不足");
							popupMenu.setListener(this);
							break;
						}
						
						int cell_h = SpellLevel.loadCellH(d);
						
						switch(cell_w)
						{
						case 1:
							// cell_h 0 targets the hero itself and commits at once, with no target
							// selection.
							if(cell_h == 0)
							{
								battleView.pushTarget(hero);
								hero.pushQueue(2);
								hero.addAction(currentSkillID);
								finishAction();
								cursor = 0;
								break;
							}
							if(cell_h == 1)
							{
								setSingleTarget(battleView.heroes[0]);
								cursor = 0;
								break;
							}
							if(cell_h == 2)
							{
								// Two targets are requested but clamped to the side's size, so a
								// side with one member yields a one-element group.
								if(cell_h > battleView.heroes.length)
									cell_h = battleView.heroes.length;
								Role[] group = new Role[cell_h];
								for(int i = 0; i < cell_h; i++)
									group[i] = battleView.heroes[i];
								setTargets(group);
								cursor = 0;
								break;
							}
							// Any other cell_h targets the whole side.
							setTargets(battleView.heroes);
							cursor = 0;
							break;
						case 2:
							if(cell_h == 1)
							{
								setSingleTarget(battleView.enemies[0]);
								cursor = 0;
								break;
							}
							if(cell_h == 2)
							{
								if(cell_h > battleView.enemies.length)
									cell_h = battleView.enemies.length;
								BattleUnit[] group = new BattleUnit[cell_h];
								for(int i = 0; i < cell_h; i++)
									group[i] = battleView.enemies[i];
								setTargets(group);
								cursor = 0;
								break;
							}
							setTargets(battleView.enemies);
							cursor = 0;
							break;
						}
						
						targetMode = true;
						battleView.setRefresh(true);
					}
					else if(k == 30)
					{
						popupMenu = null;
					}
				}
			}
			else if(k >= 100 && d != part)
			{
				applyHighlight(c, k - 100);
				
				String skillNote = SpellLevel.loadDescription(d);
				
				part = d;
				
				infoText = new InfoPanel();
				infoText.addText(skillNote, textX, textY, 236);
				
				String s = String.valueOf(SpellLevel.loadDuration(d));
				
				subText = new InfoPanel();
				subText.addTitle(s);

			}
			
			break;
			
		case 4:
			if(c != 3 && c != 2 && c != 4 && c != 5)
			{
				if(c == 1 && k >= 100)
				{
					currentItemID = d;
					
					// Kind 9 targets every hero; other items start on heroes[0] and cycle in
					// update.
					if(PhysicData.lookupPhysicKind(d) == 9)
					{
						setTargets(battleView.heroes);
						cursor = 0;
					}
					else
					{
						setSingleTarget(battleView.heroes[0]);
						cursor = 0;
					}
					
					targetMode = true;
					battleView.setRefresh(true);
				}
			}
			else if(k >= 100 && d != part)
			{
				applyHighlight(c, k - 100);
				
				String itemNote = PhysicData.lookupPhysicNote(d);
				
				infoText = new InfoPanel();
				infoText.addText(itemNote, textX, textY, 236);
				
				String s = String.valueOf(MainGame.itemStore.secondCountOf(d));
				
				subText = new InfoPanel();
				subText.addSubtitle(s);
				
				part = d;
			}
			break;
			
		case 5:
			// In the shop, c 1 handles buying and popup answers, c 4 and 5 change the focused
			// row's count, and c 2 or 3 scroll the list.
			if(c != 3 && c != 2)
			{
				if(c != 4 && c != 5)
				{
					if(c == 1)
					{
						if(k >= 100)
						{
							// If spentMoney exceeds Role.BASE_VALUE, no purchase happens; the
							// yes/no prompt answered by k 50 or 51 opens instead.
							if(Role.BASE_VALUE - spentMoney < 0)
							{
								popupMenu = new MenuScreen();
								popupMenu.showYesNo(50, "银两不够,是否发短信购买");
								popupMenu.setListener(this);
								return;
							}
							
							// With every count at zero, pressing an entry does nothing.
							boolean flag = false;
							for(int i = 0; i < itemCounts.length; i++)
							{
								if(itemCounts[i] > 0)
								{
									flag = true;
									break;
								}
							}
							
							if(flag)
							{
								popupMenu = new MenuScreen();
								popupMenu.showYesNo(20, "确定购买所选物品吗?");
								popupMenu.setListener(this);
							}
							return;
						}
						
						// k 20 confirms the purchase. Each nonzero count is added to the store and
						// spentMoney is deducted. initShop then resets counts, cost and the menu
						// before the success message.
						if(k == 20)
						{
							for(int i = 0; i < itemCounts.length; i++)
							{
								if(itemCounts[i] > 0)
									MainGame.itemStore.addSecond(itemIds[i], itemCounts[i]);
							}
							
							Role.BASE_VALUE -= spentMoney;
							initShop();
							
							popupMenu = new MenuScreen();
							popupMenu.showMessage("购买成功");
							popupMenu.setListener(this);
							return;
						}
						
						// k 21 and k 30 close the popup and reset its cursor so it starts fresh
						// next time.
						if(k == 21)
						{
							if(popupMenu != null)
							{
								popupMenu.resetCursor();
								popupMenu = null;
								return;
							}
							break;
						}
						
						if(k == 30)
						{
							if(popupMenu != null)
							{
								popupMenu.resetCursor();
								popupMenu = null;
								return;
							}
							break;
						}
						
						// k 50 starts the noteMenu flow that update watches through smsPending.
						if(k == 50)
						{
							MainGame.noteMenu.startBattle();
							MainGame.noteMenu.isAtMap = false;
							smsPending = true;
							popupMenu = null;
							return;
						}
						
						if(k == 51)
							popupMenu = null;
					}
					break;
				}
				
				//调整购买数量(0~9循环)
				if(k >= 100)
				{
					// Counts cycle from 0 to 9 and back, with spentMoney kept equal to the sum of
					// count times price. At price 30, decrementing from 0 gives -1, which becomes
					// 9: the cost goes -30, +30, +270, a net +270. Incrementing from 9 reverses
					// this for a net -270.
					int price = PhysicData.lookupPhysicPrice(d);
					
					if(c == 4)
					{
						spentMoney -= price;
						itemCounts[part]--;
						if(itemCounts[part] < 0)
						{
							spentMoney += price;
							itemCounts[part] = 9;
							spentMoney += price * 9;
						}
						infoText.updateMoney(String.valueOf(Role.BASE_VALUE), String.valueOf(spentMoney), true);
						leftHighlight = leftIconB;
						break;
					}
					
					if(c == 5)
					{
						spentMoney += price;
						itemCounts[part]++;
						if(itemCounts[part] > 9)
						{
							spentMoney -= price;
							itemCounts[part] = 0;
							spentMoney -= price * 9;
						}
						infoText.updateMoney(String.valueOf(Role.BASE_VALUE), String.valueOf(spentMoney), true);
						rightHighlight = rightIconB;
					}
					return;
				}
				break;
			}
			
			// c 2 or 3 scrolls: part takes the new row index before the note is updated.
			if(k >= 100)
			{
				part = k - 100;
				GraphicsUtil.scrollItems(currentMenu, c, part);
				
				String itemNote = PhysicData.lookupPhysicNote(d);
				
				subText.setTitle(itemNote);
				return;
			}
			break;
		}
		
	}
	
	/**
	 * Opens the shop fresh, zeroing cost and counts. The list shows each entry of itemIds with the
	 * quantity already in the store.
	 */
	private void initShop()
	{
		smsPending = false;

		spentMoney = 0;
		
		part = 0;
		
		// owned grows by one per item, ending with one store count per entry of itemIds in the
		// same order.
		int[] owned = new int[0];
		
		for(int i = 0; i < itemIds.length; i++)
		{
			owned = GraphicsUtil.growArray(owned, 1);
			owned[owned.length - 1] = MainGame.itemStore.secondCountOf(itemIds[i]);
		}
		
		itemCounts = new int[itemIds.length];
		
		currentMenu = new MenuScreen();
		
		currentMenu.showPriceList(0, itemIds, owned, 1);
		
		currentMenu.setListener(this);
		// Key repeat is enabled only for the shop list.
		currentMenu.enableKeyRepeat(1);
		
		infoText = new InfoPanel();
		infoText.buildMoneyPanel(String.valueOf(Role.BASE_VALUE), String.valueOf(spentMoney));
		infoText.updateMoney(String.valueOf(Role.BASE_VALUE), String.valueOf(spentMoney), true);
		
		subText = new InfoPanel();
		
		String skillNote = String.valueOf(PhysicData.lookupPhysicNote(itemIds[0]));
		
		subText.addText(skillNote, 24, 254, 192); 
		
		battleView.setRefresh(false);
		// Auto is turned off until update leaves the shop and turns it back on.
		battleView.setAutoEnabled(false);
		
		leftHighlight = leftIconA;
		rightHighlight = rightIconA;
		
		

		state = 5;
	}
	

	//滚动列表: 显示当前行, 隐藏移出的行
	private void applyHighlight(int c, int k)
	{
		
		// Scrolls only when the newly focused element k is hidden. Elements move in pairs (even k
		// with k + 1, odd k with k - 1), and six elements stay visible.
		int numSize = currentMenu.getCount();

		
		if(!currentMenu.getElement(k).isEnabled())
		{
			// For c 3 or 5, k's pair is shown, the pair six places back is hidden and every
			// element moves up by itemGap. Example: with k = 6 hidden, elements 6 and 7 are shown
			// and 0 and 1 are hidden.
			if( c == 3 || c== 5)
			{
				if(k % 2 == 0)
				{
					currentMenu.getElement(k).enable();
					if(k < numSize - 1)
						currentMenu.getElement(k + 1).enable();
					if(k - 6 >= 0)
					{
						currentMenu.getElement(k - 6 + 1).disable();
						currentMenu.getElement(k - 6).disable();
					}
				}
				else
				{	
					currentMenu.getElement(k).enable();
					currentMenu.getElement(k - 1).enable();
					
					if(k - 6 - 1 >= 0)
					{
						currentMenu.getElement(k - 6).disable();
						currentMenu.getElement(k - 6 - 1).disable();
					}
					
				}

				for(int i = 0; i < numSize; i++)
					currentMenu.getElement(i).setPosition(currentMenu.getElement(i).getX(), currentMenu.getElement(i).getY() - currentMenu.itemGap );
				
			}
			else if(c == 2 || c == 4)
			{
				// For c 2 or 4, the mirror case: the pair six places ahead is hidden and every
				// element moves down by itemGap. With k = 0 hidden and twelve elements, 0 and 1
				// are shown and 6 and 7 are hidden.
				if(k % 2 == 0)
				{
					currentMenu.getElement(k).enable();
					currentMenu.getElement(k + 1).enable();
					if(k + 6 < numSize)
						currentMenu.getElement(k + 6).disable();
					if(k + 6 + 1 < numSize)
						currentMenu.getElement(k + 6 + 1).disable();
				}
				else
				{
					currentMenu.getElement(k).enable();
					currentMenu.getElement(k - 1).enable();
					
					if(k + 6 - 1 < numSize)
						currentMenu.getElement(k + 6 - 1).disable();
					if(k + 6 < numSize)
						currentMenu.getElement(k + 6).disable();
					
				}
				
				for(int i = 0; i < numSize; i++)
					currentMenu.getElement(i).setPosition(currentMenu.getElement(i).getX(), currentMenu.getElement(i).getY() + currentMenu.itemGap);
			}
			
		}
		
	}
}
