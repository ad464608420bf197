package app.menu;

import RenroNex.GameImage;
import RenroNex.Graphics;
import app.menu2.MenuScreen;
import scene2.Group;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Text and digit drawing helpers and small array helpers shared by the screens. Text is measured
 * with the game font, Font.getFont(0, 0, 8).
 */
public final class GraphicsUtil {

    /** Lines drawn by the last drawWrappedText call. */
    public static int lineCount;

    /** Pixel height of the text drawn by the last drawWrappedText call. */
    public static int textHeight;

    /** Characters of a digit strip, one cell each, left to right. */
    private static final String DIGITS = "0123456789/";

    /** Text shown by drawScrollingText and the time it was first shown. */
    private static String scrollText;
    private static long scrollStart;

    /**
     * Splits s into lines no wider than width; a line ends before the character that brings its
     * width to width or more, and at '\n' or the break marker "/n". Always gives at least one line.
     */
    public static String[] wrapLines(String s, int width) {
        Font font = Font.getFont(0, 0, 8);
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n' || s.startsWith("/n", i)) {
                lines.addElement(s.substring(start, i));
                i += c == '\n' ? 0 : 1;
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int cw = font.charWidth(c);
            if (lineWidth + cw >= width && i > start) {
                lines.addElement(s.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += cw;
        }
        lines.addElement(s.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Draws s wrapped to width, one font height per line; sets lineCount and textHeight. */
    public static void drawWrappedText(Graphics g, String s, int x, int y, int width, int anchor) {
        String[] lines = wrapLines(s, width);
        int lineHeight = Font.getFont(0, 0, 8).getHeight();
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * lineHeight, anchor);
        }
        lineCount = lines.length;
        textHeight = lineCount * lineHeight;
    }

    /**
     * Draws s wrapped to width in a window of maxLines lines. Longer text steps down one line a
     * second and starts again from the top after its last line.
     */
    public static void drawScrollingText(Graphics g, String s, int x, int y, int width, int anchor,
                                         int maxLines, int color) {
        if (s == null) {
            return;
        }
        String[] lines = wrapLines(s, width);
        int top = 0;
        if (lines.length > maxLines) {
            long now = System.currentTimeMillis();
            if (!s.equals(scrollText)) {
                scrollText = s;
                scrollStart = now;
            }
            top = (int) ((now - scrollStart) / 1000 % (lines.length - maxLines + 1));
        }
        int lineHeight = Font.getFont(0, 0, 8).getHeight();
        g.setColor(color);
        for (int i = 0; i < maxLines && top + i < lines.length; i++) {
            g.drawString(lines[top + i], x, y + i * lineHeight, anchor);
        }
    }

    /**
     * Draws cell digit of a strip of w x h cells at (x, y), inside the current clip. A cell outside
     * the strip draws nothing.
     */
    public static void drawDigit(GameImage img, Graphics g, int digit, int x, int y, int w, int h) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(img, x - digit * w, y, 20);
        g.setClip(cx, cy, cw, ch);
    }

    /** Draws s from a digit strip ("0123456789/"), left edge at x; other characters leave a gap. */
    public static void drawDigits(GameImage img, Graphics g, String s, int x, int y, int w, int h) {
        for (int i = 0; i < s.length(); i++) {
            int cell = DIGITS.indexOf(s.charAt(i));
            if (cell >= 0) {
                drawDigit(img, g, cell, x + i * w, y, w, h);
            }
        }
    }

    /** Same as drawDigits with the right edge at x. */
    public static void drawDigitsRight(GameImage img, Graphics g, String s, int x, int y, int w, int h) {
        drawDigits(img, g, s, x - s.length() * w, y, w, h);
    }

    /** A copy of a with n more zero entries at the end. */
    public static int[] growArray(int[] a, int n) {
        int[] b = new int[a.length + n];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }

    public static String[] toStrings(int[] a) {
        String[] s = new String[a.length];
        for (int i = 0; i < a.length; i++) {
            s[i] = String.valueOf(a[i]);
        }
        return s;
    }

    /**
     * Keeps the focused row of a list inside its window of visibleCount rows after the focus moved
     * to row slot: event 3 (down) and 2 (up) scroll the rows by itemGap, and a wrap to the first or
     * last row lays the window out again from that end. Other events change nothing.
     */
    public static void scrollItems(MenuScreen menu, int event, int slot) {
        int count = menu.getCount();
        int visible = menu.visibleCount;
        Group item;
        Group focused;
        if (event == 3) {
            if (slot == 0) {
                int end = visible >= count ? count : visible;
                for (int i = 0; i < count; i++) {
                    (item = menu.getElement(i)).setPosition(item.getX(), menu.itemTop + menu.itemGap * i);
                    item.setOffset(item.getOffsetX(), menu.subtitleTop + menu.itemGap * i);
                    item.enable();
                    if (i >= end) {
                        item.disable();
                    }
                }
            } else if (!(focused = menu.getElement(slot)).isEnabled()) {
                focused.enable();
                item = menu.getElement(slot - 1);
                focused.setPosition(item.getX(), item.getY());
                focused.setOffset(item.getOffsetX(), item.getOffsetY());
                menu.getElement(slot - visible).disable();
                for (int i = slot - visible; i < slot; i++) {
                    (item = menu.getElement(i)).setPosition(item.getX(), item.getY() - menu.itemGap);
                    item.setOffset(item.getOffsetX(), item.getOffsetY() - menu.itemGap);
                }
            }
        } else if (event == 2) {
            if (slot == count - 1) {
                int start = count - visible > 0 ? count - visible : 0;
                for (int i = 0; i < count; i++) {
                    (item = menu.getElement(i)).setPosition(item.getX(), menu.itemTop + menu.itemGap * (i - start));
                    item.setOffset(item.getOffsetX(), menu.subtitleTop + menu.itemGap * (i - start));
                    item.enable();
                    if (i < start) {
                        item.disable();
                    }
                }
            } else if (!(focused = menu.getElement(slot)).isEnabled()) {
                focused.enable();
                menu.getElement(slot + visible).disable();
                item = menu.getElement(slot + 1);
                focused.setPosition(item.getX(), item.getY());
                focused.setOffset(item.getOffsetX(), item.getOffsetY());
                for (int i = slot + 1; i < slot + visible; i++) {
                    (item = menu.getElement(i)).setPosition(item.getX(), item.getY() + menu.itemGap);
                    item.setOffset(item.getOffsetX(), item.getOffsetY() + menu.itemGap);
                }
            }
        }
    }
}
