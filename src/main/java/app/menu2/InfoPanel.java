/*
 * Builds and draws screen panels made of Label objects kept in one ordered list. Each build or add
 * method appends labels with fixed image regions from MainGame.textImage5 or textImage6 and fixed
 * screen coordinates. draw paints every visible label in the order it was added. setTexts,
 * setTitle and updateMoney reach labels by index (0, 4 and 5), so they depend on which build
 * method filled the panel and on the panel having started empty. Nothing removes labels, so
 * calling a build method twice stacks a second set after the first.
 */
package app.menu2;

import RenroNex.GameImage;
import RenroNex.Graphics;

import app.menu.MainGame;
import app.stats.Role;
import scene2.Label;

import java.util.Vector;

public final class InfoPanel {

    /**
     * Insertion order is the only key to a label; the index-based accessors assume the layout
     * produced by the build methods.
     */
    private Vector labels = new Vector();
    /**
     *
     * @param i
     * @return
     * 得到第i个label
     */
    public final Label getLabel(int i) {
        // Throws ArrayIndexOutOfBoundsException for i outside 0 to count()-1.
        return (Label) labels.elementAt(i);
    }

    public final int count() {
        return labels.size();
    }
    /**
     * 生成人物属性面板
     * @param mainRole
     */
    public final void buildPlayerInfo(Role mainRole) {
        Label tl = null;
        {
            GameImage gi = MainGame.textImage5;
            tl = new Label();
            // Each label takes a 25 by 13 region of textImage5 at x 0, with the row picked by the
            // multiplier of 13. This first label gets no icon text here; setTexts later fills it
            // through setText, since it is index 0.
            tl.setImage(gi, 0 * 25, 0, 25, 13); //等级,名称
            tl.setPosition(128, 64-18);
            tl.setTextPosition(257-64, 44);
            addLabel(tl);
            tl = new Label();
            tl.setImage(gi, 0 * 25, 1 * 13, 25, 13); //攻击力
            // Shows getDefense() beside this icon; buildBadge shows the same value in its second
            // label.
            tl.setIconText(String.valueOf(mainRole.getDefense()));
            tl.setPosition(128, 71);
            tl.setTextPosition(356-178, 145-73);
            addLabel(tl);
            tl = new Label();
            tl.setImage(gi, 0 * 25, 9 * 13, 25, 13); //普通防御力
            // Shows the constant Role.BASE_VALUE rather than a value read from mainRole.
            tl.setIconText(String.valueOf(Role.BASE_VALUE));
            tl.setPosition(128, 96);
            tl.setTextPosition(347-174, 195-98);
            addLabel(tl);
            tl = new Label();
            tl.setImage(gi, 0 * 25, 3 * 13, 25, 13); //生命
            // HP and MP get no position here; the loop below places them.
            tl.setIconText(mainRole.getHp() +
                           "/" + mainRole.getMaxHp());
            addLabel(tl);
            tl = new Label();
            tl.setImage(gi, 0 * 25, 4 * 13, 25, 13); //法力
            tl.setIconText(mainRole.getMp() +
                           "/" + mainRole.getMaxMp());
            addLabel(tl);
            tl = new Label();
            // The experience target grows with getDefense() d: nL is 3 for d up to 15, 5 for 16 to
            // 30, 7 for 31 to 45, and so on, and the target is nL*d*d+10. For d=16: (15/15)<<1 =
            // 2, so nL = 5 and the target is 5*256+10 = 1290.
            final int nL = (((mainRole.getDefense() - 1) / 15) << 1) + 3;
            final int expNeeded =
                    (nL * mainRole.getDefense() * mainRole.getDefense() + 10);
            tl.setImage(gi, 0 * 25, 2 * 13, 25, 13); //经验
            tl.setIconText(String.valueOf(mainRole.getExp()) + "/" + String.valueOf(expNeeded));
            addLabel(tl);
            tl = new Label();
            tl.setImage(gi, 0 * 25, 5 * 13, 25, 13); //攻击
            tl.setIconText(String.valueOf(mainRole.getAttackTotal()));
            addLabel(tl);
            tl = new Label();
            tl.setImage(gi, 0 * 25, 6 * 13, 25, 13); //敏捷
            tl.setIconText(String.valueOf(mainRole.getAgilityTotal()));
            addLabel(tl);
            tl = new Label();
            tl.setImage(gi, 0 * 25, 7 * 13, 25, 13); //耐久
            tl.setIconText(String.valueOf(mainRole.getStamina()));
            addLabel(tl);
            tl = new Label();
            tl.setImage(gi, 0 * 25, 8 * 13, 25, 13); //格挡率
            tl.setIconText(String.valueOf(mainRole.getBlockRate()));
            addLabel(tl);
        }
        // 从第4个起按行排列
        for (int i = 3; i < labels.size(); i++) {
            Label l = (Label) labels.elementAt(i);
            // Rows are 25 pixels apart, starting at y 134, with the icon at x 30 and the text at x
            // 100 one pixel lower. Of the ten labels built here, index 3 (HP) lands at y 134 and
            // index 9 at y 284. Indices are absolute, so every label at index 3 or above,
            // including any added before this call, is moved into this grid.
            l.setPosition(64 - 34, 134 + 25 * (i - 3));
            l.setTextPosition(257 - 157, 134 + 25 * (i - 3) + 1);
        }
    }
    public final void setTexts(String[] strs){
        // strs needs at least count() entries. Index 0 goes through setText and every other index
        // through setIconText, which matches the first label of buildPlayerInfo and buildBadge,
        // the only one without icon text.
        for (int i = 0; i < labels.size(); i++) {
            Label l = (Label) labels.elementAt(i);
            if(i==0){
                l.setText(strs[i]);
            }else{
                l.setIconText(strs[i]);
            }
        }
    }
    public final void buildBadge(Role mainRole) {
        Label l = new Label();
        // Builds the same two labels as the top of buildPlayerInfo at slightly different
        // coordinates: index 0 for setTexts or setTitle, and index 1 showing getDefense().
        l.setImage(MainGame.textImage5, 0, 0, 25, 13); //等级,名称
        l.setPosition(129, 45);
        l.setTextPosition(320-129, 44-1);
        addLabel(l);
        l = new Label();
        l.setImage(MainGame.textImage5, 0 , 1 * 13, 25, 13); //攻击力
        l.setPosition(129, 70);
        l.setIconText(String.valueOf(mainRole.getDefense()));
        l.setTextPosition(179, 145-73);
        addLabel(l);
    }
    public final void buildMoneyPanel(String money, String cost) {
        // Appends six labels from textImage6. The first four are header icons along y 20 with no
        // text; index 4 is the money label and index 5 the cost label, the order updateMoney
        // relies on. The money label uses image row 5 and the cost label row 4, so rows do not
        // follow index order.
        GameImage gi = MainGame.textImage6;
        Label l = new Label();
        l.setImage(gi, 0, 0, 25, 13);
        l.setPosition(35, 20);
        addLabel(l);
        l = new Label();
        l.setImage(gi, 0, 1 * 13, 25, 13);
        l.setPosition(113, 20);
        addLabel(l);
        l = new Label();
        l.setImage(gi, 0, 2 * 13, 25, 13);
        l.setPosition(153, 20);
        addLabel(l);
        l = new Label();
        l.setImage(gi, 0, 3 * 13, 25, 13);
        l.setPosition(192, 20);
        addLabel(l);
        l = new Label();
        l.setImage(gi, 0, 5 * 13, 25, 13);
        l.setPosition(140, 230);
        l.setTextPosition(170, 233);
        l.setIconText(money);
        addLabel(l);
        l = new Label();
        l.setImage(gi, 0, 4 * 13, 25, 13);
        l.setPosition(40, 230);
        l.setTextPosition(70, 233);
        l.setIconText(cost);
        addLabel(l);

    }
    public final void updateMoney(String money, String cost,boolean showCost){
         // Needs at least six labels. After buildMoneyPanel, indices 4 and 5 are the labels showing
         // money and cost.
         Label tl = (Label) labels.elementAt(4);
         tl.setIconText(money);
         tl=(Label) labels.elementAt(5);
         // Hiding the cost label makes draw skip it; while it is hidden, its text keeps the last
         // value set.
         tl.visible = showCost;
         if (showCost) {
             tl.setIconText(cost);
         }
    }
    public final void addTitle(String title) {
        // addTitle and addSubtitle put their label at the same coordinates and differ only in
        // image and row, so adding both overlaps them.
        Label l = new Label();
        l.setImage(MainGame.textImage5, 0, 4 * 13, 25, 13);
        l.setIconText(title);
        l.setPosition(102 , 220);
        l.setTextPosition(103+26, 217+6);
        addLabel(l);
    }
    public final void setTitle(String title){
        // Needs a non-empty panel. It sets alt text on whichever label is first, which after
        // buildPlayerInfo or buildBadge is the level and name label.
        Label l = (Label) labels.elementAt(0);
        l.setAltText(title);
    }
    public final void addSubtitle(String title) {
        Label l = new Label();
        l.setImage(MainGame.textImage6, 0, 2 * 13, 25, 13);
        l.setIconText(title);
        l.setPosition(102 , 220);
        l.setTextPosition(103+26, 217+6);
        addLabel(l);
    }
 /**
     * 添加文本
     * @param text
     * @param x 屏幕左上角为原点
     * @param y
     */
    public final void addText(String text, int x, int y, int wrapWidth) {
        Label tl = new Label();
        // Makes a text-only label with no image; a null text leaves the alt text unset rather than
        // passing null on.
        if(text!=null)
        tl.setAltText(text);
        tl.setTextColor(0xffffffff);
        tl.setPosition(x, y);
        tl.setWrapWidth(wrapWidth);
        addLabel(tl);
    }
    public final void addLabel(Label p) {
        labels.addElement(p);
    }
    public final void draw(Graphics g) {
        Label panel;
        // The size is read once. Labels are drawn in insertion order with offsets 0, 0, so a later
        // label is drawn after an earlier one at the same spot.
        for (int i = 0, s =labels.size(); i < s; i++){
        if ((panel = (Label) labels.elementAt(i)).visible)panel.draw(g, 0, 0);
        }
    }
}
