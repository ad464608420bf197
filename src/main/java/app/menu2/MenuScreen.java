/*
 * Builds menu layouts on a Scene and moves a focus cursor through them. Each show or build method
 * creates Group elements, gives them position, text, colours, a frame and numeric anchors, adds
 * them with addElement, and links neighbours through setParts in up, down, left, right order.
 * Lists are joined as a wrapping column by layoutRing, as an open column in showTasks and
 * showLabeledList, as a grid in showMenuItems, or as a left-right ring in buildRing. The first
 * element then takes focus. handleInput is called per update: it follows those links from the
 * focused element and passes every move or selection to listener.onTrigger with an event code and
 * the focused element's anchors.
 */
package app.menu2;

import RenroNex.Game;
import RenroNex.GameImage;

import app.menu.MainGame;

import app.stats.EquipData;
import app.stats.PhysicData;
import app.stats.Role;
import app.stats.SaveManager;
import app.stats.SpellLevel;

import app.ui.FrameSkin;

import scene2.Entity;
import scene2.Frame;
import scene2.Group;
import scene2.Scene;

import tasks.Task;
import tasks.TaskList;

import javax.microedition.lcdui.Font;

public final class MenuScreen extends Scene {

    /**
     * 0 reads input on key press; 1 (set by enableKeyRepeat) reads direction keys on trigger and
     * rate-limits repeats with holdCounter.
     */
    private int state = 0;

    /**
     * Used only in state 1: grows on each call while a key is held and returns to 0 on release.
     * Held keys act when it is 0 or above 12. A held direction acts once, is ignored for the next
     * 12 calls, then acts on every call from the 13th on.
     */
    private int holdCounter;

    /**
     * Layout values written by the list builders. Row i is normally drawn at itemTop + itemGap *
     * i, and the subtitle at subtitleTop + itemGap * i.
     */
    public int itemTop;
    public int itemGap;
    public int subtitleTop;

    public int visibleCount = 0; // number of added items that were not disabled

    /**
     * Switches handleInput to held-key reading with repeat delay. Nothing in this class sets state
     * back to 0.
     */
    public final void enableKeyRepeat(int mode) {
        state = 1;
    }

    /**
     * Centres an image of the given size below the existing list, allowing 20 pixels per element
     * already added. With 3 elements, listHeight is 60, the panel at y 70 is 60 + height + 20
     * tall, and the image sits at y 140. layoutRing then relinks every element, including the new
     * one, and puts focus back on element 0.
     */
    public final void showPopup(GameImage image, int width, int height, int srcY, int id) {
        int x = Game.getScreenWidth() / 2 - width / 2;
        int listHeight = elements.size() * 20;
        setEffect(MainGame.menuSkin, x, 70, 69, listHeight + height + 20, 1);
        Frame frame;
        (frame = new Frame()).setFill(-3832970, 6, 3, 61, 20);
        Group group = new Group();
        Entity entity = group;
        group.setFrame(image, 0, srcY, width, height);
        entity.setAnchorX(id);
        entity.setPosition(x + 10, listHeight + 80);
        entity.setFrame(frame);
        addElement(entity);
        layoutRing();
    }

    /**
     * Lays out three fixed save slots 82 pixels apart with the name 22 pixels under each label.
     * Indices 0 to 2 are read from every label array, so each must hold at least three entries.
     * Slots report anchorX 10, 11 and 12.
     */
    public final void showSaveSlots(SaveManager saves, int top) {
        String[] levels = saves.getLevelLabels();
        String[] times = saves.getTimeLabels();

        Group group;
        (group = new Group()).setText(new StringBuffer().append(levels[0]).append(" ").append(times[0]).toString());
        group.setAnchorX(10);
        group.setPosition(89, top);
        group.setSubtitle(saves.getNames()[0]);
        group.setOffset(89, top + 22);
        group.setColor(-16372414, -461387);
        addElement(group);

        Group group2;
        (group2 = new Group()).setText(new StringBuffer().append(levels[1]).append(" ").append(times[1]).toString());
        group2.setAnchorX(11);
        group2.setPosition(89, top + 82);
        group2.setSubtitle(saves.getNames()[1]);
        group2.setOffset(89, top + 82 + 22);
        group2.setColor(-16372414, -461387);
        addElement(group2);

        Group group3;
        (group3 = new Group()).setText(new StringBuffer().append(levels[2]).append(" ").append(times[2]).toString());
        group3.setAnchorX(12);
        group3.setPosition(89, top + 164);
        group3.setSubtitle(saves.getNames()[2]);
        group3.setOffset(89, top + 164 + 22);
        group3.setColor(-16372414, -461387);
        addElement(group3);
        // Wrapping vertical links: up from the first slot reaches the third, and down from the
        // third returns to the first. Left and right are null.
        group.setParts(group3, group2, null, null);
        group2.setParts(group, group3, null, null);
        group3.setParts(group2, group, null, null);
        setFocus(group);
    }

    /**
     * Assumes the elements are exactly the slots from showSaveSlots, in order, and the label arrays
     * hold at least getCount() entries.
     */
    public final void refreshSaveSlots(SaveManager saves) {
        // Only text and subtitle change here. Positions, links and focus stay as showSaveSlots set
        // them.
        String[] levels = saves.getLevelLabels();
        String[] times = saves.getTimeLabels();
        for (int i = 0; i < this.getCount(); ++i) {
            Group group;
            (group = (Group) this.getElement(i)).setText(new StringBuffer().append(levels[i]).append(" ").append(times[i]).toString());
            group.setSubtitle(saves.getNames()[i]);
        }

    }

    /**
     * Two image buttons at y 155 and 175 with anchorX 60 and 61 share one frame. Up and down from
     * each lead to the other, so either direction toggles between them.
     */
    public final void showLoadConfirm() {
        GameImage image = MainGame.textImage2;
        int x = Game.getScreenWidth() / 2 - 12;
        FrameSkin skin = new FrameSkin();
        skin.setPattern(new int[]{-6077613, -1513321, -6077613}, -16270);
        setEffect(skin, x - 19, 145, 64, 54, 1);
        Frame frame;
        (frame = new Frame()).setFill(-6077613, 17, 3, 59, 20);
        Group group;
        (group = new Group()).setFrame(image, 0, 5, 25, 13);
        group.setAnchorX(60);
        group.setFrame(frame);
        group.setPosition(x, 155);
        addElement(group);
        Group group2;
        (group2 = new Group()).setFrame(image, 0, 4, 25, 13);
        group2.setAnchorX(61);
        group2.setFrame(frame);
        group2.setPosition(x, 175);
        addElement(group2);
        group.setParts(group2, group2, null, null);
        group2.setParts(group, group, null, null);
        setFocus(group);
    }

    /**
     * tasks[0] is read without a check, so the list needs at least one task. It becomes a header
     * at y 40 with anchorX 99. The rest go to y 70 + 30 * (i - 1), so task 3 lands at y 130, and
     * tasks from index 8 on are disabled. Only tasks 1 to 7 add to visibleCount.
     */
    public final void showTasks(TaskList taskList) {
        Frame frame = new Frame();
        FrameSkin skin;
        (skin = new FrameSkin(MainGame.menuSkin)).fillSlot = 4;
        frame.setEffect(skin, Game.getScreenWidth() / 2 - 15, 5, 210, 27);
        Task[] tasks = taskList.getTasks();
        Group group;
        (group = new Group()).setAnchorY(tasks[0].getId());
        group.setText(tasks[0].getName());
        group.setColor(-14804952, -461387);
        group.setAnchorX(99);
        group.setPosition(Game.getScreenWidth() / 2, 40);
        group.setTextAnchors(17, 0);
        group.setFrame(frame);
        addElement(group);
        itemTop = 70;
        itemGap = 30;
        for (int i = 1; i < taskList.getCount(); ++i) {
            Group item;
            (item = new Group()).setAnchorY(tasks[i].getId());
            item.setText(tasks[i].getName());
            item.setColor(-14804952, -461387);
            item.setAnchorX(i + 100);
            item.setPosition(Game.getScreenWidth() / 2, itemTop + itemGap * (i - 1));
            item.setTextAnchors(17, 0);
            item.setFrame(frame);
            if (i >= 8) {
                item.disable();
            } else {
                visibleCount++;
            }
            addElement(item);
        }
        int count;
        // Links cover every element in the scene, not only those added here. They form an open
        // column: the first has no up and the last has no down, so pressing past either end
        // reports the event without moving focus.
        if ((count = elements.size()) > 1) {
            ((Group) elements.elementAt(0)).setParts(null, (Group) elements.elementAt(1), null, null);
            ((Group) elements.elementAt(count - 1)).setParts((Group) elements.elementAt(count - 2), null, null, null);
        } else if (count == 1) {
            Group only = (Group) elements.elementAt(0);
            only.setParts(null, null, null, null);
        }
        for (int i = 1; i < count - 1; ++i) {
            Group current = (Group) elements.elementAt(i);
            Group prev = (Group) elements.elementAt(i - 1);
            Group next = (Group) elements.elementAt(i + 1);
            current.setParts(prev, next, null, null);
        }
        if (count > 0) {
            setFocus((Group) elements.elementAt(0));
        }
    }

    /**
     * Spell row i sits at y 132 + 30 * i with anchorX 100 + i and the spell id as anchorY. Rows
     * from index 4 on are disabled, and layoutRing wraps the column.
     */
    public final void showSpells(int[] ids) {
        FrameSkin skin;
        (skin = new FrameSkin()).setPattern(new int[]{-204148}, -204148);
        Frame frame;
        (frame = new Frame()).setEffect(skin, Game.getScreenWidth() / 2 - 22, 2, 196, 20);
        itemTop = 132;
        itemGap = 30;
        for (int i = 0; i < ids.length; ++i) {
            Group group;
            (group = new Group()).setAnchorY(ids[i]);
            group.setText(SpellLevel.loadName(ids[i]));
            group.setColor(-14804952, -461387);
            group.setAnchorX(i + 100);
            group.setPosition(Game.getScreenWidth() / 2, itemTop + itemGap * i);
            group.setTextAnchors(17, 0);
            group.setFrame(frame);
            if (i >= 4) {
                group.disable();
            } else {
                ++visibleCount;
            }

            addElement(group);
        }

        layoutRing();
    }

    /**
     * Only the length of roles is used. It adds one empty Group per role, with anchorX 30 + i, at
     * x 30 and y 66 + 60 * i; three roles give y 66, 126 and 186.
     */
    public final void showTargets(Role[] roles) {
        setEffect(MainGame.menuSkin, 22, 58, 158, 188, 3);

        for (int i = 0; i < roles.length; ++i) {
            Entity bar = new Group();
            bar.setAnchorX(i + 30);
            int cx = 30;
            int cy = 66 + i * 60;
            bar.setPosition(cx, cy);
            addElement(bar);
        }

        layoutRing();
    }

    /**
     * Replaces every element's frame with a new one. Mode 1 fills without tint, and mode 3 fills
     * with tint. Mode 2 fills all and tints only the element after index, wrapping at the end:
     * with 3 elements, index 0 tints element 1 and index 2 becomes -1, which tints element 0. Any
     * other mode leaves the frames empty.
     */
    public final void applyHighlight(int mode, int index) {
        for (int i = 0; i < this.getCount(); ++i) {
            Entity element = this.getElement(i);
            Frame frame = new Frame();
            if (mode == 1) {
                frame.setFill(-204148, 3, 3, 148, 58);
            } else if (mode == 2) {
                if (index == this.getCount() - 1) {
                    index = -1;
                }
                if (i == index + 1) {
                    frame.setFill(-204148, 3, 3, 148, 58);
                    frame.setTint(-204148);
                } else {
                    frame.setFill(-204148, 3, 3, 148, 58);
                }
            } else if (mode == 3) {
                frame.setFill(-204148, 3, 3, 148, 58);
                frame.setTint(-204148);
            }

            element.setFrame(frame);
        }

    }

    /**
     * Rewrites existing elements in place. Element i gets equip slot i's id as anchorY and its
     * name as subtitle, so the scene must already hold at least as many elements as slots.
     */
    public final void showEquipment(Role role) {
        int[] item = role.getEquipSlots();
        for (int i = 0; i < item.length; ++i) {
            Group bar;
            (bar = (Group) this.getElement(i)).setAnchorY(item[i]);
            bar.setSubtitle(EquipData.lookupName(item[i]));
        }
    }

    /**
     * A header image with anchorX 99 and anchorY -1 takes the first row at y 27. Each item is
     * pushed down one row: item i sits at y 27 + 25 * (i + 1) with its subtitle at x 215, y 29 +
     * 25 * (i + 1), so item 0 is at 52 and 54. subtitles needs at least ids.length entries. Items
     * from index 7 on are disabled.
     */
    public final void showLabeledList(int[] ids, String[] subtitles) {
        FrameSkin skin;
        (skin = new FrameSkin()).setPattern(new int[]{-204148}, -204148);
        Frame frame;
        (frame = new Frame()).setEffect(skin, 6, 2, 196, 20);
        itemTop = 27;
        subtitleTop = 29;
        this.itemGap = 25;
        Group header = new Group();
        Entity entity = header;
        header.setFrame(MainGame.textImage3, 0, 7, 49, 13);
        entity.setAnchorY(-1);
        entity.setFrame(frame);
        entity.setAnchorX(99);
        entity.setPosition(28, itemTop);
        this.addElement(entity);

        for (int i = 0; i < ids.length; ++i) {
            Group bar;
            (bar = new Group()).setAnchorY(ids[i]);
            bar.setText(EquipData.lookupName(ids[i]));
            bar.setColor(-14804952, -461387);
            bar.setFrame(frame);
            bar.setSubtitle(subtitles[i]);
            bar.setOffset(215, subtitleTop + this.itemGap * (i + 1));
            bar.setTextAnchors(0, 24);
            bar.setAnchorX(100 + (i + 1));
            bar.setPosition(28, itemTop + this.itemGap * (i + 1));

            if (i >= 7) {
                bar.disable();
            } else {
                ++visibleCount;
            }

            this.addElement(bar);
        }

        int count;
        // Same linear, non-wrapping links as showTasks.
        if ((count = this.elements.size()) > 1) {
            Group first = (Group) elements.elementAt(0);
            first.setParts(null, (Group) elements.elementAt(1), null, null);
            Group last = (Group) elements.elementAt(count - 1);
            Group prev = (Group) elements.elementAt(count - 2);
            last.setParts(prev, null, null, null);
        } else if (count == 1) {

            ((Group) elements.elementAt(0)).setParts(
                    null,
                    null,
                    null,
                    null);
        }

        for (int i = 1; i < count - 1; ++i) {
            ((Group) elements.elementAt(i)).setParts(
                    ((Group) elements.elementAt(i - 1)),
                    ((Group) elements.elementAt(i + 1)),
                    null,
                    null);
        }

        if (count > 0) {
            setFocus(((Group) elements.elementAt(0)));
        }

    }

    /**
     * Mode picks the name table: 0 item names, 1 equipment names, 2 task titles. Other modes leave
     * the text unset. Row i is at y 63 + 25 * i. Rows at or past limit are disabled, so limit sets
     * how many add to visibleCount.
     */
    public final void showSelectableList(int mode, int[] ids, String[] subtitles, int limit) {
        FrameSkin skin;
        (skin = new FrameSkin()).setPattern(new int[]{-1520010}, -1520010);
        Frame frame;
        (frame = new Frame()).setEffect(skin, 6, 2, 196, 20);
        itemTop = 63;
        subtitleTop = 65;
        itemGap = 25;
        for (int i = 0; i < ids.length; ++i) {
            Group item;
            (item = new Group()).setAnchorY(ids[i]);
            if (mode == 0) {
                item.setText(PhysicData.lookupPhysicName(ids[i]));
            } else if (mode == 1) {
                item.setText(EquipData.lookupName(ids[i]));
            } else if (mode == 2) {
                item.setText(PhysicData.lookupTaskTitle(ids[i]));
            }

            item.setSubtitle(subtitles[i]);
            item.setColor(-14804952, -461387);
            item.setOffset(215, subtitleTop + itemGap * i);
            item.setTextAnchors(0, 24);
            item.setAnchorX(i + 100);
            item.setPosition(28, itemTop + itemGap * i);
            item.setFrame(frame);
            if (i >= limit) {
                item.disable();
            } else {
                ++visibleCount;
            }

            addElement(item);
        }

        layoutRing();
    }

    /**
     * Every role gets a Group at (0, 10) with anchorX i. All start disabled and only the first is
     * enabled and focused. Links are left and right only, wrapping at both ends: with 3 roles,
     * element 0 goes left to 2 and right to 1. An empty roles array fails at ring[0].
     */
    public final void buildRing(Role[] roles) {
        Group[] ring = new Group[roles.length];

        for (int i = 0; i < roles.length; ++i) {
            ring[i] = new Group();
            ring[i].setAnchorX(i);
            ring[i].setPosition(0, 10);
            ring[i].disable();
            addElement(ring[i]);
        }

        for (int i = 0; i < roles.length; ++i) {
            int left = i - 1;
            int right = i + 1;
            if (left < 0) {
                left = roles.length - 1;
            }

            if (right > roles.length - 1) {
                right = 0;
            }

            ring[i].setParts(null, null, ring[left], ring[right]);
        }

        ring[0].enable();
        setFocus(ring[0]);
    }

    /**
     * Integer division: a divisor of 0 throws ArithmeticException. A price of 250 with divisor 10
     * shows "25".
     */
    public final void showPriceList(int mode, int[] ids, int[] values, int divisor) {
        Frame frame = new Frame();
        FrameSkin skin;
        (skin = new FrameSkin(MainGame.menuSkin)).fillSlot = 4;
        frame.setEffect(skin, 10, 6, 204, 30);
        // Prices are divided and turned into strings before any element is built, so a zero
        // divisor throws before the scene changes.
        String[] prices = new String[ids.length];

        for (int i = 0; i < prices.length; ++i) {
            // Mode 0 reads the item price, mode 4 the task item price, every other mode the equip
            // price; names come from the same table.
            if (mode == 0) {
                prices[i] = String.valueOf(PhysicData.lookupPhysicPrice(ids[i]) / divisor);
            } else if (mode == 4) {
                prices[i] = String.valueOf(PhysicData.lookupTaskPrice(ids[i]) / divisor);
            } else {
                prices[i] = String.valueOf(EquipData.lookupPrice(ids[i]) / divisor);
            }
        }

        itemTop = 53;
        subtitleTop = 54;
        itemGap = 30;

        for (int i = 0; i < ids.length; ++i) {
            Group pane = new Group();
            pane.setAnchorY(ids[i]);
            if (mode == 0) {
                pane.setText(PhysicData.lookupPhysicName(ids[i]));
            } else if (mode == 4) {
                pane.setText(PhysicData.lookupTaskTitle(ids[i]));
            } else {
                pane.setText(EquipData.lookupName(ids[i]));
            }

            pane.setColor(-14804952, -461387);
            // values[i] is drawn as shadow text at offset 60, next to the name. The divided price
            // becomes the subtitle at x 150.
            pane.setShadowText(String.valueOf(values[i]), 60);
            pane.setSubtitle(prices[i]);
            pane.setTextAnchors(0, 24);
            pane.setFrame(frame);
            pane.setOffset(150, subtitleTop + itemGap * i);
            pane.setAnchorX(i + 100);
            pane.setPosition(28, itemTop + itemGap * i);
            // Rows 0 to 5 stay enabled, so six rows are shown at y 53 + 30 * i. Later rows are
            // disabled.
            if (i > 5) {
                pane.disable();
            } else {
                ++visibleCount;
            }

            addElement(pane);
        }

        layoutRing();
    }

    /**
     * Sizes the panel by estimating wrapped lines. Widths are added character by character against
     * a limit of 170 pixels. When a character makes the running width reach the limit, another
     * line height is added and the new line starts with that character's width. Font.getFont(0, 0,
     * 8) is the system face, plain style, small size.
     */
    public final void showYesNo(int code, String message) {
        int maxLineWidth = 160 + 10;
        Font font = Font.getFont(0, 0, 8);
        char[] chars;
        int length = (chars = message.toCharArray()).length;
        int titleHeight = font.getHeight() + 1;
        int lineWidth = 0;
        int totalHeight = titleHeight;

        // count wrapped lines to size the panel
        for (int idx = 0; idx < length; ++idx) {
            if ((lineWidth += font.charWidth(chars[idx])) >= maxLineWidth) {
                totalHeight += titleHeight;
                lineWidth = font.charWidth(chars[idx]);
            }
        }

        // Panel height is the wrapped text height plus 17 plus one more line height, which leaves
        // room for the button row at totalHeight + 90.
        setEffect(MainGame.menuSkin, 25, 80, 190, totalHeight + 17 + titleHeight, 1);

        Frame okFrame;
        (okFrame = new Frame()).setFill(-1513321, 1, 1, titleHeight + 1, titleHeight + 1);

        Group okGroup;
        (okGroup = new Group()).setText("\u662f");
        okGroup.setColor(-16372414, -461387);
        okGroup.setAnchorX(code);
        okGroup.setPosition(150, totalHeight + 90);
        okGroup.setFrame(okFrame);
        addElement(okGroup);

        Group cancelGroup;
        (cancelGroup = new Group()).setText("\u5426");
        cancelGroup.setColor(-16372414, -461387);
        cancelGroup.setAnchorX(code + 1);
        cancelGroup.setPosition(180, totalHeight + 90);
        cancelGroup.setFrame(okFrame);
        addElement(cancelGroup);

        Group textGroup;
        (textGroup = new Group()).setText(message);
        textGroup.setColor(-1, -1);
        textGroup.setAnchorX(code + 2);
        textGroup.setMaxWidth(170);
        textGroup.setPosition(35, 89);
        addElement(textGroup);

        // Left and right swap between the two buttons in either direction. Up and down are null,
        // so they only report the event.
        okGroup.setParts(null, null, cancelGroup, cancelGroup);
        cancelGroup.setParts(null, null, okGroup, okGroup);
        setFocus(okGroup);
    }

    /**
     * Text that fits within screen width minus 72 stays on one line, centred. With a 240-pixel
     * screen, maxWidth is 168 and a 100-pixel message gets left = (240 - 112) / 2 = 64. Longer
     * text is pinned at x 30 and wrapped, and each extra line adds a line height to the base
     * height of 30.
     */
    public final void showMessage(String message) {
        Font font = Font.getFont(0, 0, 8);
        int maxWidth = Game.getScreenWidth() - 60 - 12;
        char[] chars = message.toCharArray();
        int lineWidth = 0;
        int height = 30;
        int length = chars.length;
        int lineHeight = font.getHeight() + 1;
        int width;
        int left;
        if (maxWidth >= font.stringWidth(message)) {
            width = font.stringWidth(message);
            left = (Game.getScreenWidth() - (width + 12)) / 2;
        } else {
            for (int i = 0; i < length; ++i) {
                if ((lineWidth += font.charWidth(chars[i])) >= maxWidth) {
                    height += lineHeight;
                    lineWidth = font.charWidth(chars[i]);
                }
            }
            width = maxWidth;
            left = 30;
        }

        setEffect(MainGame.menuSkin, left, 98, width + 12, height, 1);
        Group group;
        (group = new Group()).setText(message);
        group.setMaxWidth(maxWidth);
        group.setAnchorX(30);
        group.setPosition(left + 6, 104);
        group.setColor(-198, -198);
        addElement(group);
        // The single focused element has no links, so any direction reports anchorX 30 without
        // moving focus.
        setFocus(group);
    }

    /**
     * A null array leaves every subtitle alone. Elements past the array's end, or with a null
     * entry, get an empty subtitle.
     */
    public final void setItemTexts(String[] texts) {
        int i;
        if (texts != null) {
            Group group;
            for (i = 0; i < elements.size(); ++i) {
                if (i < texts.length && texts[i] != null) {
                    (group = (Group) elements.elementAt(i)).setSubtitle(texts[i]);
                } else {
                    (group = (Group) elements.elementAt(i)).setSubtitle("");
                }
            }
        }

    }

    public final void showMenuItems(String[] labels, int[] item, int mode) {
        for (int i = 0; i < labels.length; ++i) {
            // In mode 0, items whose category is 3 are skipped. Positions are assigned afterwards
            // by element index, so the remaining items fill the grid without gaps.
            if (mode != 0 || PhysicData.lookupPhysicCategory(item[i]) != 3) {
                Group group;
                (group = new Group()).setAnchorY(item[i]);
                group.setText(labels[i]);
                group.setColor(-1930, -5643521);
                this.addElement(group);
            }
        }

        this.itemGap = 24;
        int count = elements.size();

        // two-column grid: neighbours above, below, left and right
        for (int i = 0; i < count; ++i) {
            Group group = (Group) elements.elementAt(i);
            if (i > 5) {
                group.disable();
            } else {
                ++visibleCount;
            }
            group.setAnchorX(i + 100);
            // Two columns at x 20 and 115, with rows 24 pixels apart from y 248; element 3 goes to
            // x 115, y 272. Elements past index 5 are disabled, so three rows are shown.
            group.setPosition(20 + 95 * (i % 2), 248 + this.itemGap * (i / 2));
            Group up;
            if (i - 2 < 0) {
                up = null;
            } else {
                up = (Group) elements.elementAt(i - 2);
            }
            Group left;
            if (i - 1 < 0) {
                left = null;
            } else {
                // Left and right step by one index, so left from the start of a row reaches the
                // end of the row above.
                left = (Group) elements.elementAt(i - 1);
            }
            Group right;
            if (i + 1 >= count) {
                right = null;
            } else {
                right = (Group) elements.elementAt(i + 1);
            }
            Group down;
            if (i + 2 >= count) {
                down = null;
            } else {
                down = (Group) elements.elementAt(i + 2);
            }
            group.setParts(up, down, left, right);
        }

        if (count > 0) {
            setFocus((Group) elements.elementAt(0));
        }

    }

    public final void handleInput() {
        // The cast of a null focus does not throw, so the null check that follows still guards the
        // calls below.
        Group focused = (Group) this.focus;
        if (focus == null) {
            return;
        }

        // Up, down, left, right follow the direction keys; mode 1 re-selects the focused element.
        if (this.state == 0) {
            if (Game.isKeyPressed(8200)) {
                moveFocus(2, focused.getUp());
                return;
            }

            if (Game.isKeyPressed(16896)) {
                moveFocus(3, focused.getDown());
                return;
            }

            if (Game.isKeyPressed(32800)) {
                moveFocus(4, focused.getLeft());
                return;
            }

            if (Game.isKeyPressed(65664)) {
                moveFocus(5, focused.getRight());
                return;
            }

            if (Game.isKeyPressed(131136) || Game.isKeyPressed(262144)) {
                moveFocus(1, focused);
                return;
            }
        } else if (this.state == 1) {
            // Directions use held state and act only when holdCounter allows. Selection uses a
            // fresh press and is gated the same way.
            if (this.holdCounter == 0 || this.holdCounter > 12) {
                if (Game.isKeyHeld(8200)) {
                    moveFocus(2, focused.getUp());
                } else if (Game.isKeyHeld(16896)) {
                    moveFocus(3, focused.getDown());
                } else if (Game.isKeyHeld(32800)) {
                    moveFocus(4, focused.getLeft());
                } else if (Game.isKeyHeld(65664)) {
                    moveFocus(5, focused.getRight());
                } else if (Game.isKeyPressed(131136) || Game.isKeyPressed(262144)) {
                    moveFocus(1, focused);
                }
            }

            // The counter keeps growing while any key is held, whether or not an action happened
            // this call. It clears only when a release is seen.
            if (Game.isHeld()) {
                ++this.holdCounter;
            } else if (Game.isAnyKeyReleased()) {
                this.holdCounter = 0;
            }
        }

    }

    /**
     * A null link keeps focus where it is but still reports the event with the current element's
     * anchors. The listener therefore hears edge presses and selections as well as real moves.
     */
    private void moveFocus(int event, Entity target) {
        if (target == null) {
            this.listener.onTrigger(event, this.focus.getAnchorX(), this.focus.getAnchorY());
            return;
        }
        this.setFocus(target);
        this.listener.onTrigger(event, this.focus.getAnchorX(), this.focus.getAnchorY());
    }

    public final void resetCursor() {
        // The superclass reset runs first, then every element is released. The cast assumes the
        // scene holds only Group elements.
        super.resetCursor();

        for (int i = 0; i < elements.size(); ++i) {
            ((Group) elements.elementAt(i)).release();
        }
    }

    /**
     * Joins all elements into a wrapping vertical ring and focuses element 0. With 3 elements,
     * element 0 goes up to 2 and down to 1, and element 2 goes up to 1 and down to 0. A single
     * element gets no links, and an empty scene is left unchanged.
     */
    public final void layoutRing() {
        int count;
        if ((count = elements.size()) > 1) {
            ((Group) elements.elementAt(0)).setParts((Group) elements.elementAt(count - 1), (Group) elements.elementAt(1), null, null);
            ((Group) elements.elementAt(count - 1)).setParts((Group) elements.elementAt(count - 2), (Group) elements.elementAt(0), null, null);
        } else if (count == 1) {
            ((Group) elements.elementAt(0)).setParts(null, null, null, null);
        }

        for (int i = 1; i < count - 1; ++i) {
            ((Group) elements.elementAt(i)).setParts((Group) elements.elementAt(i - 1), (Group) elements.elementAt(i + 1), null, null);
        }

        if (count > 0) {
            setFocus((Group) elements.elementAt(0));
        }

    }
}
