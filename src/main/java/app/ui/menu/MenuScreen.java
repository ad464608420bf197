package app.ui.menu;

import RenroNex.SpriteSheet;

import game.menu.MainGame;

import widget.Container;
import widget.ItemFrame;
import widget.Button;
import widget.Widget;

import game.Level;
import game.TextSource;
import game.PartyMember;
import game.EquipDb;
import game.IconTable;

import gfx.BackgroundFrame;
import model.ItemModel;
import model.HeroDetail;

import javax.microedition.lcdui.Font;

/**
 * Screen/widget-builder for the in-game menu. Every show* method appends a
 * set of widgets to the list and wires up their up/down/left/right neighbours
 * so that the selection can be moved between them.
 */
public final class MenuScreen extends Container {

    /** 0 = single key presses move the selection, 1 = held keys repeat. */
    private int state = 0;

    /** Frames a key has been held in state 1; used for auto-repeat. */
    private int repeatTimer;

    /** Y of the first list row. */
    public int listTop;

    /** Pixels between rows. */
    public int rowSpacing;

    /** Y of the first row's detail text. */
    public int headerY;

    /** How many rows are visible at first (set by the list builders). */
    public int visibleCount = 0;

    /**
     * Switches to held-key repeat. n is not read, and no shown method sets state back to 0.
     */
    public final void activate(int n) {
        this.state = 1;
    }

    /** Gives every child the frame and the sprite sheet. */
    public final void renderItems(ItemFrame itemFrame, SpriteSheet sheet) {
        // Every child must be a Button, or the cast throws ClassCastException.
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Button item = (Button) items.elementAt(i);
            item.setSprite(sheet);
            item.setFrame(itemFrame);
        }
    }

    /**
     * Shows a panel centred on the screen with a single sprite button below
     * the existing children.
     *
     * @param sheet  sprite sheet of the button
     * @param width  button width
     * @param height button height
     * @param frame  sprite frame of the button
     * @param id     button id
     */
    public final void showPopup(SpriteSheet sheet, int width, int height, int frame, int id) {
        int xsx = RenroNex.Screen.getWidth() / 2 - width / 2;
        // Space is reserved at 20 px per existing child. With two children and height 13, the
        // panel at y 30 is 73 px high and the button sits at y 80.
        int count = items.size() * 20;
        setPanel(MainGame.panelSkin, xsx, 30, 69, count + height + 20, 1);
        ItemFrame f = new ItemFrame();
        f.setStyle(-3832970, 6, 3, 61, 20);

        Button tf = new Button();
        tf.setSpriteRegion(sheet, 0, frame, width, height);
        tf.setId(id);
        tf.setPosition(xsx + 10, count + 40);
        tf.setFrame(f);
        add(tf);
        linkItems();
    }

    /**
     * Shows three button rows linked in a ring (first one selected).
     *
     * @param info      source of the labels, values and details of the rows
     * @param firstRowY first row baseline
     * @param rowGp     vertical gap between rows
     */
    public final void showInfoRows(TextSource info, int firstRowY, int rowGp) {
        // The label, value and detail arrays must each hold at least three entries, or the lookups
        // below throw.
        String[] k = info.getLabels();
        String[] v = info.getValues();
        rowSpacing = rowGp;

        Button r0 = new Button();
        r0.setText(new StringBuffer().append(k[0]).append(" ").append(v[0]).toString());
        r0.setId(10);
        r0.setPosition(50, firstRowY);
        r0.setDetail(info.getDetails()[0]);
        r0.setDetailPosition(50, firstRowY + 22);
        r0.setColors(-16372414, -461387);
        add(r0);

        Button r1 = new Button();
        r1.setText(new StringBuffer().append(k[1]).append(" ").append(v[1]).toString());
        r1.setId(11);
        r1.setPosition(50, firstRowY + rowSpacing);
        r1.setDetail(info.getDetails()[1]);
        r1.setDetailPosition(50, firstRowY + rowSpacing + 22);
        r1.setColors(-16372414, -461387);
        add(r1);

        Button r2 = new Button();
        r2.setText(new StringBuffer().append(k[2]).append(" ").append(v[2]).toString());
        r2.setId(12);
        r2.setPosition(50, firstRowY + (rowSpacing << 1));
        r2.setDetail(info.getDetails()[2]);
        r2.setDetailPosition(50, firstRowY + (rowSpacing << 1) + 22);
        r2.setColors(-16372414, -461387);
        add(r2);

        // Up/down form a ring: up from r0 goes to r2, and down from r2 goes back to r0.
        r0.setNeighbors(r2, r1, null, null);
        r1.setNeighbors(r0, r2, null, null);
        r2.setNeighbors(r1, r0, null, null);

        select(r0);
    }

    /**
     * Sets every child's text to "label value" and its detail text.
     *
     * @param info source of the labels, values and details
     */
    public final void setRowTexts(TextSource info) {
        // Each array must have at least childCount() entries. Child i takes entry i.
        String[] k = info.getLabels();
        String[] v = info.getValues();
        for (int i = 0; i < childCount(); i++) {
            Button w = childAt(i);
            w.setText(new StringBuffer().append(k[i]).append(" ").append(v[i]).toString());
            w.setDetail(info.getDetails()[i]);
        }
    }

    /**
     * Shows two vertically stacked sprite buttons (ids 60 and 61) on a small panel.
     */
    public final void showConfirm() {
        SpriteSheet a = MainGame.menuSprites;
        // This is the screen centre less 12 px, roughly half of the 25 px sprite, so the buttons
        // appear centred.
        int xmid = RenroNex.Screen.getWidth() / 2 - 12;

        BackgroundFrame b = new BackgroundFrame();
        b.setColors(new int[]{-6077613, -1513321, -6077613}, -16270);
        setPanel(b, xmid - 19, 80, 64, 54, 1);

        ItemFrame f = new ItemFrame();
        f.setStyle(-6077613, 17, 3, 59, 20);

        Button yes = new Button();
        yes.setSpriteRegion(a, 0, 5, 25, 13);
        yes.setId(60);
        yes.setFrame(f);
        yes.setPosition(xmid, 90);
        add(yes);

        Button no = new Button();
        no.setSpriteRegion(a, 0, 4, 25, 13);
        no.setId(61);
        no.setFrame(f);
        no.setPosition(xmid, 110);
        add(no);

        // With only two buttons, up and down both lead to the other one.
        yes.setNeighbors(no, no, null, null);
        no.setNeighbors(yes, yes, null, null);

        select(yes);
    }

    /**
     * Shows a vertical list of the model's entries; the first one is a header row.
     *
     * @param model container of HeroDetail rows (index 0 is header)
     */
    public final void showItemList(ItemModel model) {
        ItemFrame f = new ItemFrame();
        BackgroundFrame b = new BackgroundFrame(MainGame.panelSkin);
        b.style = 4;
        f.setBackground(b, RenroNex.Screen.getWidth() / 2 - 10, 3, 156, 24);

        HeroDetail[] entries = model.getEntries();
        Button headerBtn = new Button();
        headerBtn.setTag(entries[0].getId());
        headerBtn.setText(entries[0].getName());
        headerBtn.setColors(-14804952, -461387);
        headerBtn.setId(99);
        headerBtn.setPosition(RenroNex.Screen.getWidth() / 2, 15);
        headerBtn.setAnchor(17, 0);
        headerBtn.setFrame(f);
        add(headerBtn);

        listTop = 41;
        rowSpacing = 26;

        // Row i sits at 41 + 26 * (i - 1), so the first row (id 101) is at 41 and the sixth at
        // 171. Rows after the sixth start hidden. entries[0] is read even when getCount() is 0, so
        // the model must hold at least the header.
        for (int i = 1; i < model.getCount(); i++) {
            Button row = new Button();
            row.setTag(entries[i].getId());
            row.setText(entries[i].getName());
            row.setColors(-14804952, -461387);
            row.setId(100 + i);
            row.setPosition(RenroNex.Screen.getWidth() / 2, listTop + rowSpacing * (i - 1));
            row.setAnchor(17, 0);
            row.setFrame(f);
            if (i > 6) {
                row.hide();
            } else {
                visibleCount++;
            }
            add(row);
        }

        int count = items.size();
        // These lists are linked in a line, not a ring: the first row has no up and the last has
        // no down. count covers every child, including any added before this call.
        if (count > 1) {
            ((Button) items.elementAt(0)).setNeighbors(null, (Button) items.elementAt(1), null, null);
            ((Button) items.elementAt(count - 1)).setNeighbors((Button) items.elementAt(count - 2), null, null, null);
        } else if (count == 1) {
            ((Button) items.elementAt(0)).setNeighbors(null, null, null, null);
        }

        for (int i = 1; i < count - 1; i++) {
            ((Button) items.elementAt(i)).setNeighbors((Button) items.elementAt(i - 1), (Button) items.elementAt(i + 1), null, null);
        }

        if (count > 0) {
            select((Button) items.elementAt(0));
        }
    }

    /**
     * Shows a list of level names; the first three rows are visible.
     *
     * @param levelIds level ids of the rows
     */
    public final void showOptionList(int[] levelIds) {
        BackgroundFrame b = new BackgroundFrame();
        b.setColors(new int[]{-204148}, -204148);
        ItemFrame f = new ItemFrame();
        f.setBackground(b, RenroNex.Screen.getWidth() / 2 - 17, 2, 141, 20);

        listTop = 79;
        rowSpacing = 22;

        // Rows are placed at 79 + 22 * i, so only the first three (79, 101, 123) start visible.
        // Ids are 100 + i.
        for (int i = 0; i < levelIds.length; i++) {
            Button row = new Button();
            row.setTag(levelIds[i]);
            row.setText(Level.getName(levelIds[i]));
            row.setColors(-14804952, -461387);
            row.setId(100 + i);
            row.setPosition(RenroNex.Screen.getWidth() / 2, listTop + rowSpacing * i);
            row.setAnchor(17, 0);
            row.setFrame(f);
            if (i >= 3) {
                row.hide();
            } else {
                visibleCount++;
            }
            add(row);
        }
        linkItems();
    }

    /**
     * Shows one slot per party member on the slot panel.
     */
    public final void showSlots(PartyMember[] party) {
        setPanel(MainGame.slotSkin, 20, 40, 110, 145, 3);

        for (int i = 0; i < party.length; i++) {
            Button slot = new Button();
            slot.setId(30 + i);
            // Slots are 45 px apart from y 48, with ids 30 + i. linkItems then rings all children,
            // including earlier ones.
            slot.setPosition(28, 48 + i * 45);
            add(slot);
        }
        linkItems();
    }

    /**
     * Gives every child a new frame: mode 1 plain, mode 2 highlights the row
     * after index (wrapping to the first), mode 3 highlights every row.
     */
    public final void styleByMode(int mode, int index) {
        for (int i = 0; i < childCount(); i++) {
            Widget row = childAt(i);
            ItemFrame f = new ItemFrame();
            if (mode == 1) {
                f.setStyle(-204148, 3, 3, 100, 45);
            } else if (mode == 2) {
                if (index == childCount() - 1) {
                    index = -1;
                }
                if (i == index + 1) {
                    f.setStyle(-204148, 3, 3, 100, 45);
                    f.setHighlight(-204148);
                } else {
                    f.setStyle(-204148, 3, 3, 100, 45);
                }
            } else if (mode == 3) {
                f.setStyle(-204148, 3, 3, 100, 45);
                f.setHighlight(-204148);
            }
            row.setFrame(f);
        }
    }

    /**
     * Tags each child with the member's item id and shows the item's name as detail.
     */
    public final void setIcons(PartyMember pack) {
        // The member must have no more item ids than there are children, or childAt runs past the
        // list.
        int[] icons = pack.getItemIds();
        for (int i = 0; i < icons.length; i++) {
            Button row = childAt(i);
            row.setTag(icons[i]);
            row.setDetail(IconTable.getName(icons[i]));
        }
    }

    /**
     * Shows a header sprite row followed by one row per id, each with a detail text.
     *
     * @param levelIds ids of the rows (parallel to levelNames)
     * @param levelNames detail text for each row
     */
    public final void showLabeledList(int[] levelIds, String[] levelNames) {
        BackgroundFrame b = new BackgroundFrame();
        b.setColors(new int[]{-204148}, -204148);

        ItemFrame f = new ItemFrame();
        f.setBackground(b, 8, 2, 151, 20);

        listTop = 15;
        headerY = 17;
        rowSpacing = 22;

        Button headerBtn = new Button();
        headerBtn.setSpriteRegion(MainGame.titleSprites, 0, 7, 49, 13);
        headerBtn.setTag(-1);
        headerBtn.setFrame(f);
        headerBtn.setId(99);
        headerBtn.setPosition(20, listTop);
        add(headerBtn);

        for (int i = 0; i < levelIds.length; i++) {
            Button row = new Button();
            row.setTag(levelIds[i]);
            row.setText(IconTable.getName(levelIds[i]));
            row.setColors(-14804952, -461387);
            row.setFrame(f);
            row.setDetail(levelNames[i]);
            // Row i is placed one slot below the header: y = 15 + 22 * (i + 1), which is 37 for
            // the first row, with its detail 2 px lower at 39. levelNames must be at least as long
            // as levelIds.
            row.setDetailPosition(150, headerY + rowSpacing * (i + 1));
            row.setAnchor(0, 24);
            row.setId(100 + (i + 1));
            row.setPosition(20, listTop + rowSpacing * (i + 1));
            if (i >= 6) {
                row.hide();
            } else {
                visibleCount++;
            }
            add(row);
        }

        int count = items.size();
        if (count > 1) {
            Button first = (Button) items.elementAt(0);
            Button last = (Button) items.elementAt(count - 1);
            first.setNeighbors(null, (Button) items.elementAt(1), null, null);
            last.setNeighbors((Button) items.elementAt(count - 2), null, null, null);
        } else if (count == 1) {
            ((Button) items.elementAt(0)).setNeighbors(null, null, null, null);
        }

        for (int i = 1; i < count - 1; i++) {
            ((Button) items.elementAt(i)).setNeighbors((Button) items.elementAt(i - 1), (Button) items.elementAt(i + 1), null, null);
        }

        if (count > 0) {
            select((Button) items.elementAt(0));
        }
    }

    /**
     * Shows a list of rows with a name and a detail text; the first five rows are visible.
     *
     * @param level   selects the name source (0, 1 or 2)
     * @param rows    primary ids
     * @param subData row detail texts (parallel to rows)
     * @param mode    not used
     */
    public final void showGridList(int level, int[] rows, String[] subData, int mode) {
        BackgroundFrame b = new BackgroundFrame();
        b.setColors(new int[]{-1520010}, -1520010);
        ItemFrame f = new ItemFrame();
        f.setBackground(b, 8, 3, 151, 20);

        listTop = 43;
        headerY = 45;
        rowSpacing = 20;

        for (int i = 0; i < rows.length; i++) {
            Button row = new Button();
            int id = rows[i];
            row.setTag(id);
            // A level other than 0, 1 or 2 leaves the row without text. subData must be at least
            // as long as rows.
            if (level == 0) {
                row.setText(EquipDb.getName(id));
            } else if (level == 1) {
                row.setText(IconTable.getName(id));
            } else if (level == 2) {
                row.setText(EquipDb.getShortName(id));
            }
            row.setDetail(subData[i]);
            row.setColors(-14804952, -461387);
            row.setDetailPosition(150, headerY + rowSpacing * i);
            row.setAnchor(0, 24);
            row.setId(100 + i);
            row.setPosition(20, listTop + rowSpacing * i);
            row.setFrame(f);
            if (i >= 5) {
                row.hide();
            } else {
                visibleCount++;
            }
            add(row);
        }
        linkItems();
    }

    /**
     * Adds one hidden row per member, linked left/right in a ring, and shows
     * and selects the first.
     */
    public final void linkCircular(PartyMember[] pkgs) {
        // Rows are linked only left/right and all but the first stay hidden. An empty array throws
        // at rowLabels[0], so at least one member is required.
        Button[] rowLabels = new Button[pkgs.length];
        for (int i = 0; i < pkgs.length; i++) {
            rowLabels[i] = new Button();
            rowLabels[i].setId(i);
            rowLabels[i].setPosition(0, 10);
            rowLabels[i].hide();
            add(rowLabels[i]);
        }
        for (int i = 0; i < pkgs.length; i++) {
            // The first row's left is the last row and the last row's right is the first. With one
            // member, prev and next are both 0, so the row links to itself.
            int prev = (i - 1 >= 0) ? i - 1 : pkgs.length - 1;
            int next = (i + 1 <= pkgs.length - 1) ? i + 1 : 0;
            rowLabels[i].setNeighbors(null, null, rowLabels[prev], rowLabels[next]);
        }
        rowLabels[0].show();
        select(rowLabels[0]);
    }

    /**
     * Shows a list of names with a count and a price divided by divisor.
     *
     * @param level   0 = equipment prices, else item prices
     * @param keys    primary ids
     * @param vals    parallel values shown next to the names
     * @param divisor divisor applied to the prices
     */
    public final void showValueList(int level, int[] keys, int[] vals, int divisor) {
        ItemFrame f = new ItemFrame();
        BackgroundFrame b = new BackgroundFrame(MainGame.panelSkin);
        b.style = 4;
        f.setBackground(b, 5, 3, 156, 24);

        String[] details = new String[keys.length];
        for (int i = 0; i < details.length; i++) {
            if (level == 0) {
                // Integer division truncates, so a price of 250 with divisor 100 shows "2". A
                // divisor of 0 throws ArithmeticException.
                details[i] = String.valueOf(EquipDb.getPrice(keys[i]) / divisor);
            } else {
                details[i] = String.valueOf(IconTable.getPrice(keys[i]) / divisor);
            }
        }

        listTop = 29;
        headerY = 30;
        rowSpacing = 25;

        // Four rows are visible, at 29 + 25 * i, with the price detail at x 115 one pixel lower.
        for (int i = 0; i < keys.length; i++) {
            Button row = new Button();
            row.setTag(keys[i]);
            if (level == 0) {
                row.setText(EquipDb.getName(keys[i]));
            } else {
                row.setText(IconTable.getName(keys[i]));
            }
            row.setColors(-14804952, -461387);
            row.setNote(String.valueOf(vals[i]), 45);
            row.setDetail(details[i]);
            row.setAnchor(0, 24);
            row.setFrame(f);
            row.setDetailPosition(115, headerY + rowSpacing * i);
            row.setId(100 + i);
            row.setPosition(15, listTop + rowSpacing * i);
            if (i >= 4) {
                row.hide();
            } else {
                visibleCount++;
            }
            add(row);
        }
        linkItems();
    }

    /**
     * Shows a panel with the wrapped message and two buttons (yes/no).
     */
    public final void showYesNoMessage(int baseId, String msg) {
        Font f1 = Font.getFont(0, 0, 8);
        char[] chars = msg.toCharArray();
        int count = chars.length;
        int lineW = 0;
        int height = f1.getHeight() + 1;
        int totalH = height;

        // This estimates the number of wrapped lines with the same 130 px limit given to
        // setWrapWidth below. When a character reaches the limit, a line is counted and the new
        // line starts with that character's width.
        for (int i = 0; i < count; i++) {
            lineW += f1.charWidth(chars[i]);
            if (lineW >= 130) {
                totalH += height;
                lineW = f1.charWidth(chars[i]);
            }
        }

        // Panel height is the text lines plus one extra line and 17 px for the buttons. For
        // example, with a 13 px line (font height 12) and two text lines, it is 26 + 17 + 13 = 56.
        setPanel(MainGame.panelSkin, 15, 60, 146, totalH + 17 + height, 1);

        ItemFrame f = new ItemFrame();
        f.setStyle(-1513321, 1, 1, height + 1, height + 1);

        Button yes = new Button();
        yes.setText("\u662f");
        yes.setColors(-16372414, -461387);
        yes.setId(baseId);
        yes.setPosition(120, totalH + 70);
        yes.setFrame(f);
        add(yes);

        Button no = new Button();
        no.setText("\u5426");
        no.setColors(-16372414, -461387);
        no.setId(baseId + 1);
        no.setPosition(140, totalH + 70);
        no.setFrame(f);
        add(no);

        Button msgBtn = new Button();
        msgBtn.setText(msg);
        msgBtn.setColors(-1, -1);
        msgBtn.setId(baseId + 2);
        msgBtn.setWrapWidth(130);
        msgBtn.setPosition(23, 68);
        add(msgBtn);

        // Only the two buttons are linked, as a left/right pair. The message row (baseId + 2) can
        // never be reached by moving the selection.
        yes.setNeighbors(null, null, no, no);
        no.setNeighbors(null, null, yes, yes);

        select(yes);
    }

    /**
     * Shows a simple message panel, centred when the text fits on one line.
     *
     * @param msg text message
     */
    public final void showMessage(String msg) {
        Font f1 = Font.getFont(0, 0, 8);
        // This is the text width that leaves a 30 px margin plus 6 px padding on each side, for
        // example 168 px on a 240 px screen.
        int textW = RenroNex.Screen.getWidth() - 60 - 12;
        char[] chars = msg.toCharArray();
        int lineW = 0;
        // Panel height starts at 30 px for one line and grows by one line height for each counted
        // wrap.
        int n = 30;
        int count = chars.length;
        int lineH = f1.getHeight() + 1;
        int xOff, boxW;

        // Text that fits in one line gets a box just as wide as the text, centred. For example, on
        // a 240 px screen with 100 px of text, xOff = (240 - 112) / 2 = 64.
        if (textW >= f1.stringWidth(msg)) {
            boxW = f1.stringWidth(msg);
            xOff = (RenroNex.Screen.getWidth() - (boxW + 12)) / 2;
        } else {
            for (int i = 0; i < count; i++) {
                lineW += f1.charWidth(chars[i]);
                if (lineW >= textW) {
                    n += lineH;
                    lineW = f1.charWidth(chars[i]);
                }
            }
            xOff = 30;
            boxW = textW;
        }

        setPanel(MainGame.panelSkin, xOff, 68, boxW + 12, n, 1);
        Button msgBtn = new Button();
        msgBtn.setText(msg);
        msgBtn.setWrapWidth(textW);
        msgBtn.setId(30);
        msgBtn.setPosition(xOff + 6, 74);
        msgBtn.setColors(-198, -198);
        add(msgBtn);
        select(msgBtn);
    }

    /**
     * Updates the detail texts of existing buttons in the list; missing entries become empty.
     */
    public final void setItemTexts(String[] so) {
        // A null array changes nothing. Children past the end of the array, or with a null entry,
        // get an empty detail.
        if (so != null) {
            for (int i = 0; i < items.size(); i++) {
                if (i < so.length && so[i] != null) {
                    ((Button) items.elementAt(i)).setDetail(so[i]);
                } else {
                    ((Button) items.elementAt(i)).setDetail("");
                }
            }
        }
    }

    /**
     * Shows the labels as a two-column grid; with mode 0, ids of type 3 are skipped.
     */
    public final void showNamedList(String[] labels, int[] ids, int mode) {
        for (int i = 0; i < labels.length; i++) {
            if (mode != 0 || EquipDb.getType(ids[i]) != 3) {
                Button row = new Button();
                row.setTag(ids[i]);
                row.setText(labels[i]);
                row.setColors(-1930, -5643521);
                add(row);
            }
        }

        rowSpacing = 23;
        // Ids and layout are given after filtering, so ids stay contiguous (100, 101, ...) even
        // when type 3 entries were skipped. Any existing children are laid out too.
        int count = items.size();
        for (int i = 0; i < count; i++) {
            Button row = (Button) items.elementAt(i);
            if (i > 3) {
                row.hide();
            } else {
                visibleCount++;
            }
            row.setId(100 + i);
            // Even indices go in the left column (x 11) and odd ones in the right column (x 91).
            // Rows are 23 px apart from y 168, and only indices 0 to 3 (two grid rows) stay
            // visible.
            row.setPosition(11 + 80 * (i % 2), 168 + (rowSpacing * (i / 2)));
            // Up/down move two items, which is one grid row. Left/right follow list order, so
            // right from a right-column cell goes to the left cell of the next row.
            Button up = (i - 2 < 0) ? null : (Button) items.elementAt(i - 2);
            Button left = (i - 1 < 0) ? null : (Button) items.elementAt(i - 1);
            Button right = (i + 1 >= count) ? null : (Button) items.elementAt(i + 1);
            Button down = (i + 2 >= count) ? null : (Button) items.elementAt(i + 2);
            row.setNeighbors(up, down, left, right);
        }

        if (count > 0) {
            select((Button) items.elementAt(0));
        }
    }

    /**
     * Per-frame input handler: direction keys move the selection to the
     * neighbour, the confirm keys report the current widget.
     *   state 0: reacts to fresh key presses only.
     *   state 1: held direction keys repeat once they were held more than 12 frames.
     */
    public final void handleInput() {
        Button row = (Button) selected;
        if (selected == null) {
            return;
        }

        if (state == 0) {
            if (RenroNex.Screen.isKeyPressed(8200)) {
                showSelection(2, row.getUp());
            } else if (RenroNex.Screen.isKeyPressed(16896)) {
                showSelection(3, row.getDown());
            } else if (RenroNex.Screen.isKeyPressed(32800)) {
                showSelection(4, row.getLeft());
            } else if (RenroNex.Screen.isKeyPressed(65664)) {
                showSelection(5, row.getRight());
            } else if (RenroNex.Screen.isKeyPressed(131136) || RenroNex.Screen.isKeyPressed(262144)) {
                showSelection(1, row);
            }
        } else if (state == 1) {
            // In state 1 a direction acts on the first frame a key is down (timer 0), then not for
            // timer values 1 to 12, then every frame from 13 on. So a held key moves once, pauses
            // 12 frames, then repeats each frame.
            if (repeatTimer == 0 || repeatTimer > 12) {
                if (RenroNex.Screen.isKeyDown(8200)) {
                    showSelection(2, row.getUp());
                } else if (RenroNex.Screen.isKeyDown(16896)) {
                    showSelection(3, row.getDown());
                } else if (RenroNex.Screen.isKeyDown(32800)) {
                    showSelection(4, row.getLeft());
                } else if (RenroNex.Screen.isKeyDown(65664)) {
                    showSelection(5, row.getRight());
                } else if (RenroNex.Screen.isKeyPressed(131136) || RenroNex.Screen.isKeyPressed(262144)) {
                    showSelection(1, row);
                }
            }
            // The timer counts frames while any key is down and returns to 0 only on a release
            // frame. Repeat timing is therefore shared by all keys, not kept per key.
            if (RenroNex.Screen.isAnyKeyDown()) {
                repeatTimer++;
            } else if (RenroNex.Screen.isAnyKeyReleased()) {
                repeatTimer = 0;
            }
        }
    }

    /** Selects w if there is one and reports the action at the selected widget's position. */
    private void showSelection(int sel, Widget w) {
        // A missing neighbour does not stop the report. The action code (1 confirm, 2 up, 3 down,
        // 4 left, 5 right) is still sent, with the position of the unchanged selection.
        if (w == null) {
            hud.onAction(sel, selected.getX(), selected.getY());
        } else {
            select(w);
            hud.onAction(sel, selected.getX(), selected.getY());
        }
    }

    /** Updates every child widget. */
    public final void refreshItems() {
        for (int i = 0; i < items.size(); i++) {
            Button item = (Button) items.elementAt(i);
            item.update();
        }
    }

    /**
     * Links every child up/down in a ring (first and last wrap around) and
     * selects the first one.
     */
    public final void linkItems() {
        int count = items.size();
        // With two children, each one's up and down both point to the other. A single child gets
        // no neighbours, so moving only reports the action.
        if (count > 1) {
            ((Button) items.elementAt(0)).setNeighbors(
                    (Button) items.elementAt(count - 1),
                    (Button) items.elementAt(1), null, null);
            ((Button) items.elementAt(count - 1)).setNeighbors(
                    (Button) items.elementAt(count - 2),
                    (Button) items.elementAt(0), null, null);
        } else if (count == 1) {
            ((Button) items.elementAt(0)).setNeighbors(null, null, null, null);
        }
        for (int i = 1; i < count - 1; i++) {
            ((Button) items.elementAt(i)).setNeighbors(
                    (Button) items.elementAt(i - 1),
                    (Button) items.elementAt(i + 1), null, null);
        }
        // Selection always goes to the first child. An empty list leaves the current selection
        // untouched.
        if (count > 0) {
            select((Button) items.elementAt(0));
        }
    }
}
