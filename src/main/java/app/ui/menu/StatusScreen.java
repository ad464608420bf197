/*
 * Holds an ordered list of Label widgets for a status menu. The build methods append labels to the
 * list, and the setters reach them by list position. draw renders the visible labels in list
 * order, and refresh updates each one. The order of build calls therefore matters: setTitle uses
 * index 0, setRowValues uses indexes 4 and 5, setValues maps vals by position, and buildStats lays
 * out everything from index 3 onward.
 */
package app.ui.menu;

import RenroNex.Font;
import RenroNex.Graphics;

import widget.Label;

import game.PartyMember;

import game.menu.MainGame;

import java.util.Vector;

public final class StatusScreen {

	/**
	 * Insertion order is the index that the setters and the buildStats layout loop depend on.
	 */
	private Vector items;

	public StatusScreen() {
		items = new Vector();
	}

	public final Label getItem(int index) {
		return (Label) items.elementAt(index);
	}

	public final int count() {
		return items.size();
	}

	/**
	 * Appends ten labels: three header labels with explicit positions, then seven stat rows (HP,
	 * MP, EXP, ATK, DEF, AGI, LUCK) whose positions are set by the closing loop.
	 */
	public final void buildStats(PartyMember member) {
		Font font = MainGame.fontMain;
		int i = 0;
		
		Label iconOff = new Label();
        iconOff.init(font, 0, i, 25, 13);
        iconOff.setPosition(79, 10);
        iconOff.setTextPosition(125, 8);
        add(iconOff);
        i += 13;
        
        Label lblAvatar = new Label();
        lblAvatar.init(font, 0, i, 25, 13);
        lblAvatar.setText(String.valueOf(member.getLevel()));
        lblAvatar.setPosition(79, 30);
        lblAvatar.setTextPosition(129, 33);
        add(lblAvatar);
        
        Label lblCelectial = new Label();
        lblCelectial.init(font, 0, 117, 25, 13);
        lblCelectial.setText(String.valueOf(PartyMember.gold));
        lblCelectial.setPosition(79, 50);
        lblCelectial.setTextPosition(119, 53);
        add(lblCelectial);

		Label lbSP = new Label();
		lbSP.init(font, 0, 39, 25, 13);
		lbSP.setText(String.valueOf(member.getHp()) + "/" + String.valueOf(member.getMaxHp()));
		add(lbSP);

		Label label9 = new Label();
		label9.init(font, 0, 52, 25, 13);
		label9.setText(String.valueOf(member.getMp()) + "/" + String.valueOf(member.getMaxMp()));
		add(label9);

		// experience required for the next level
		int maxExp = 10 + member.getLevel() * member.getLevel() * (3 + (member.getLevel() - 1) / 15 * 2);

		Label label12 = new Label();
		label12.init(font, 0, 26, 25, 13);
		label12.setText(String.valueOf(member.getExp()) + "/" + String.valueOf(maxExp));
		add(label12);

		Label label13 = new Label();
		label13.init(font, 0, 65, 25, 13);
		label13.setText(String.valueOf(member.getAtk()));
		add(label13);

		Label label14 = new Label();
		label14.init(font, 0, 78, 25, 13);
		label14.setText(String.valueOf(member.getDef()));
		add(label14);

		Label label15 = new Label();
		label15.init(font, 0, 91, 25, 13);
		label15.setText(String.valueOf(member.getAgi()));
		add(label15);

		Label label16 = new Label();
		label16.init(font, 0, 104, 25, 13);
		label16.setText(String.valueOf(member.getLuck()));
		add(label16);

		// lay out the stat rows (from the fourth item on) in a column
		for (int i16 = 3; i16 < items.size(); i16++) {
			Label label18 = (Label) items.elementAt(i16);
			label18.setPosition(25, 74 + 20 * (i16 - 3));
			label18.setTextPosition(75, 77 + 20 * (i16 - 3));
		}
		        
	}

	/**
	 * vals needs at least items.size() entries, or elementAt-style indexing of the array throws.
	 * Entry 0 becomes the heading and every other entry becomes label text.
	 */
	public final void setValues(String[] vals) {
		for (int i = 0; i < items.size(); i ++) {
			Label label = (Label) items.elementAt(i);
			if (i == 0) {
				label.setHeading(vals[i]);
			} else {
				label.setText(vals[i]);
			}
		}
	}

	public final void setFont(Font font) {
		int count = items.size();
		for (int i = 0; i < count; i++) {
			Label label = (Label) items.elementAt(i);
			label.init(font);
		}
	}

	public final void buildHeader(PartyMember member) {
		
		Label lblLabel = new Label();
		lblLabel.init(MainGame.fontMain, 0, 0, 25, 13);
		lblLabel.setPosition(83, 20);
		lblLabel.setTextPosition(128, 19);
		add(lblLabel);
		
		lblLabel = new Label();
		lblLabel.init(MainGame.fontMain, 0, 13, 25, 13);
		lblLabel.setPosition(83, 40);
		lblLabel.setText(String.valueOf(member.getLevel()));
		lblLabel.setTextPosition(133, 43);
		add(lblLabel);
		
	}

	public final void buildLabels(String s1, String s2) {
		Font font = MainGame.fontAlt;

		Label label = new Label();
		label.init(font, 0, 0, 25, 13);
		label.setPosition(12, 8);
		add(label);

		label = new Label();
		label.init(font, 0, 13, 25, 13);
		label.setPosition(80, 8);
		add(label);

		label = new Label();
		label.init(font, 0, 26, 25, 13);
		label.setPosition(110, 8);
		add(label);

		label = new Label();
		label.init(font, 0, 39, 25, 13);
		label.setPosition(142, 8);
		add(label);

		label = new Label();
		label.init(font, 0, 65, 25, 13);
		label.setPosition(100, 130);
		label.setTextPosition(130, 133);
		label.setText(s1);
		add(label);

		label = new Label();
		label.init(font, 0, 52, 25, 13);
		label.setPosition(15, 130);
		label.setTextPosition(45, 133);
		label.setText(s2);
		add(label);
	}

	/**
	 * Needs at least six items. When visible is false, the sixth label is hidden and its old text
	 * is left in place.
	 */
	public final void setRowValues(String s, String s2, boolean visible) {
		Label label = (Label) items.elementAt(4);
		label.setText(s);

		label = (Label) items.elementAt(5);
		label.visible = visible;
		if (visible) {
			label.setText(s2);
		}
	}

	public final void buildMessage(String s) {
		Label label = new Label();
		label.init(MainGame.fontMain, 0, 52, 25, 13);
		label.setText(s);
		label.setPosition(80, 147);
		label.setTextPosition(107, 150);
		add(label);
	}

	/**
	 * Throws on an empty list, so at least one build call must come first.
	 */
	public final void setTitle(String title) {
		Label label = (Label) items.elementAt(0);
		label.setLabel(title);
	}

	/**
	 * Uses the same position as buildMessage but the alternate font, so adding both stacks them at
	 * one spot.
	 */
	public final void buildHint(String hint) {
		Label label = new Label();
		label.init(MainGame.fontAlt, 0, 26, 25, 13);
		label.setText(hint);
		label.setPosition(80, 147);
		label.setTextPosition(107, 150);
		add(label);
	}

	/**
	 * A null title leaves the label's text untouched. The color is opaque white.
	 */
	public final void addItem(String title, int x, int y, int align) {
		Label label = new Label();
		if (title != null) {
			label.setLabel(title);
		}
		label.setColor(0xffffffff);
		label.setPosition(x, y);
		label.setAlign(align);
		add(label);
	}

	public final void add(Label button) {
		items.addElement(button);
	}

	/**
	 * Labels are drawn in list order, so a later label is painted after, and over, an earlier one
	 * at the same spot.
	 */
	public final void draw(Graphics g) {
		g.reset();
		for (int count = this.items.size(), i = 0; i < count; i++)
		{
			Label label = (Label) this.items.elementAt(i);
			if (label.visible)
				label.draw(g, 0, 0);
		}
	}

	public final void refresh() {
		for (int count = this.items.size(), i = 0; i < count; i++)
		{
			Label label = (Label)this.items.elementAt(i);
			label.update();
		}
	}
}
