/*
 * Draws a rectangular frame in one of three styles, chosen by kind. The image style comes from a
 * config resource read by load: corner pieces are cut from one image, edge pieces are tiled
 * between them, and an optional solid interior uses a colour slot. setPattern switches to nested
 * outline rings drawn from a colour array. Every draw narrows the clip for its pieces, puts the
 * colour back and finally resets the clip to the full screen. drawWithFill lets a caller change
 * the fill slot for one draw.
 */
package app.ui;

import RenroNex.Config;
import RenroNex.Game;
import RenroNex.GameImage;
import RenroNex.Graphics;
import RenroNex.ResourcePack;
import RenroNex.StringUtil;

public final class FrameSkin
{
    // 0 = image frame, 1 = nested outlines, 2 = two-colour outline with cut corners
    private byte kind = 0;
    private GameImage image;
    /**
     * Four corner pieces, with rows top-left, bottom-left, top-right and bottom-right as draw
     * places them. The columns are source x and y in the image, then width and height.
     */
    private short[][] margins;
    /**
     * Screen positions of the four corners, recomputed on every image-style draw.
     */
    private short x0;
    private short y0;
    private short x1;
    private short y1;
    private short x2;
    private short y2;
    private short x3;
    private short y3;
    /**
     * Four edge tiles, with rows left, top, right and bottom. The columns are source x, source y,
     * tile width, tile height and the inset of that edge from the frame's outer side.
     */
    private short[][] slices;
    /**
     * Whole tiles per edge, recomputed on each draw. The remainder is covered by one clipped
     * partial tile.
     */
    private short leftTiles;
    private short topTiles;
    private short bottomTiles;
    private short rightTiles;
    /**
     * In image style this is a 1-based colour slot for the interior fill, with 0 meaning no fill.
     * In outline styles any nonzero value turns on the fillColor fill.
     */
    public byte fillSlot = 1;
    /**
     * Per-slot colour components filled by load. The copy constructor shares these arrays rather
     * than copying them.
     */
    private int[] red;
    private int[] green;
    private int[] blue;
    /**
     * Number of outline rings drawn from pattern in style 1.
     */
    private byte length;
    private int[] pattern = new int[0];
    private int fillColor;
    public FrameSkin()
    {
    }
    /**
     * Copies by reference: the image and all arrays are shared with other, so changing one skin's
     * arrays changes both.
     */
    public FrameSkin(FrameSkin other)
    {
        if (other.kind == 0)
        {
            kind = 0;
            image = other.image;
            margins = other.margins;
            slices = other.slices;
            
            fillSlot = other.fillSlot;
        }
        else if (other.kind == 1)
        {
            kind = 1;
            length = other.length;
            pattern = other.pattern;
            
            fillSlot = other.fillSlot;
            fillColor = other.fillColor;
        }
        else if (other.kind == 2)
        {
            kind = 2;
            length = other.length;
            pattern = other.pattern;
            
            fillSlot = other.fillSlot;
            fillColor = other.fillColor;
        }
        
        red = other.red;
        green = other.green;
        blue = other.blue;
    }
    /**
     * Switches to image style before loading. When loadFiles returns null, Config parses a single
     * empty byte array and every setting takes its default.
     */
    public final void load(String skinName)
    {
        kind = 0;
        String[] path = new String[]{skinName};
        byte[][] config = new byte[][]{new byte[0]};
        byte[][] loaded;
        if ((loaded = ResourcePack.loadFiles(path)) != null)
            config = loaded;
        
        Config cfg;
        // Without an image the method returns with kind already 0, leaving the old margins, slices
        // and colours in place.
        if ((image = StringUtil.loadImage((cfg = new Config(path[0], config[0])).getString("Image", ""))) == null)
            return;
        
        // Key names are the letter followed by the row and then the column, so A12 holds
        // margins[1][2].
        margins = new short[4][4];
        for (int i = 0; i < margins.length; i++)
            for (int k = 0; k < 4; k++)
                margins[i][k] = (short)cfg.getInt("A" + i + k, 0);
        
        slices = new short[4][5];
        for (int i = 0; i < slices.length; i++)
            for (int k = 0; k < 5; k++)
                slices[i][k] = (short)cfg.getInt("B" + i + k, 0);
        
        fillSlot = (byte)cfg.getInt("ISGROUND", 0);
        red = new int[4];
        green = new int[4];
        blue = new int[4];
        for (int i = 0; i < 4; i++)
        {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, which leaves
            // the skin partly loaded.
            red[i] = Integer.parseInt(cfg.getString("R" + i, "0"));
            green[i] = Integer.parseInt(cfg.getString("G" + i, "0"));
            blue[i] = Integer.parseInt(cfg.getString("B" + i, "0"));
        }
        cfg.clear();
    }
    /**
     * Keeps the array itself, not a copy. length is a byte, so more than 127 colours wrap.
     */
    public final void setPattern(int[] colors, int fill)
    {
        kind = 1;
        length = (byte)colors.length;
        pattern = colors;
        fillSlot = 1;
        fillColor = fill;
    }
    public final void draw(Graphics g, int x, int y, int width, int height)
    {
        int oldColor = g.getColor();
        // Each branch narrows the clip, and the end of draw resets it to the whole screen rather
        // than to the caller's earlier clip.
        g.setClip(x, y, width, height);
        if (kind == 0)
        {
            x0 = (short)x;
            y0 = (short)y;
            x1 = (short)x;
            y1 = (short)(y + height - margins[1][3]);
            x2 = (short)(x + width - margins[2][2]);
            y2 = (short)y;
            x3 = (short)(x + width - margins[3][2]);
            y3 = (short)(y + height - margins[3][3]);
            
            // A zero slice width or height throws ArithmeticException here. For example, height
            // 100, corner heights 16 and 16 and a left tile height of 10 give (100-32)/10 = 6
            // tiles, leaving 8 pixels.
            leftTiles = (short)((height - margins[0][3] - margins[1][3]) / slices[0][3]);
            topTiles = (short)((width - margins[0][2] - margins[2][2]) / slices[1][2]);
            bottomTiles = (short)((width - margins[1][2] - margins[3][2]) / slices[3][2]);
            rightTiles = (short)((height - margins[2][3] - margins[3][3]) / slices[2][3]);
            
            // fillSlot is a 1-based index into the four colour slots, so it must stay within
            // 1..4. Zero skips the fill.
            if (fillSlot != 0)
            {
                // The interior rectangle starts past each edge's inset plus its thickness on all
                // four sides.
                g.setColor(red[fillSlot - 1], green[fillSlot - 1], blue[fillSlot - 1]);
                if (fillSlot != 5)
                    g.fillRect(x + slices[0][4] + slices[0][2], y + slices[1][4] + slices[1][3], width - slices[0][2] - slices[0][4] - slices[2][2] - slices[2][4], height - slices[1][3] - slices[1][4] - slices[3][3] - slices[3][4]);
            }
            
            int vx = x;
            int vy = y;
            vx += slices[0][4];
            vy += margins[0][3];
            
            // Each tile clips to its target cell and draws the whole image, offset by the tile's
            // source position, so only that piece shows.
            for (int i = 0; i < leftTiles; i++)
            {
                g.setClip(vx, vy, slices[0][2], slices[0][3]);
                g.drawImage(image, vx - slices[0][0], vy - slices[0][1], 20);
                
                vy += slices[0][3];
            }
            
            // The partial tile runs from the last whole tile to the bottom-left corner, which is 8
            // pixels high in the example above.
            g.setClip(vx, vy, slices[0][2], y1 - vy);
            g.drawImage(image, vx - slices[0][0], vy - slices[0][1], 20);
            
            vx = x;
            vy = y;
            
            vy += slices[1][4];
            
            vx += margins[0][2];
            
            for (int i = 0; i < topTiles; i++)
            {
                g.setClip(vx, vy, slices[1][2], slices[1][3]);
                g.drawImage(image, vx - slices[1][0], vy - slices[1][1], 20);
                
                vx += slices[1][2];
            }
            
            g.setClip(vx, vy, x2 - vx, slices[1][3]);
            g.drawImage(image, vx - slices[1][0], vy - slices[1][1], 20);
            
            vx = x;
            vy = y;
            
            // The bottom and right edges are placed from the far side, at height minus tile height
            // minus inset.
            vy -= slices[3][4];
            
            vx += margins[1][2];
            
            for (int i = 0; i < bottomTiles; i++)
            {
                g.setClip(vx, vy + height - slices[3][3], slices[3][2], slices[3][3]);
                g.drawImage(image, vx - slices[3][0], vy + height - slices[3][3] - slices[3][1], 20);
                
                vx += slices[3][2];
            }
            
            g.setClip(vx, vy + height - slices[3][3], x3 - vx, slices[3][3]);
            g.drawImage(image, vx - slices[3][0], vy + height - slices[3][3] - slices[3][1], 20);
            
            vy = y;
            
            vx = x;
            
            vx -= slices[2][4];
            
            vy += margins[2][3];
            
            for (int i = 0; i < rightTiles; i++)
            {
                g.setClip(vx + width - slices[2][2], vy, slices[2][2], slices[2][3]);
                g.drawImage(image, vx + width - slices[2][2] - slices[2][0], vy - slices[2][1], 20);
                
                vy += slices[2][3];
            }
            g.setClip(vx + width - slices[2][2], vy, slices[2][2], y3 - vy);
            g.drawImage(image, vx + width - slices[2][2] - slices[2][0], vy - slices[2][1], 20);
            
            // Corners are drawn last so they cover any edge tile that runs past a corner.
            g.setClip(x0, y0, margins[0][2], margins[0][3]);
            g.drawImage(image, x0 - margins[0][0], y0 - margins[0][1], 20);
            
            g.setClip(x1, y1, margins[1][2], margins[1][3]);
            g.drawImage(image, x1 - margins[1][0], y1 - margins[1][1], 20);
            g.setClip(x2, y2, margins[2][2], margins[2][3]);
            g.drawImage(image, x2 - margins[2][0], y2 - margins[2][1], 20);
            g.setClip(x3, y3, margins[3][2], margins[3][3]);
            g.drawImage(image, x3 - margins[3][0], y3 - margins[3][1], 20);
        }
        else if (kind == 1)
        {
            g.setClip(x, y, width + 1, height + 1);
            if (fillSlot != 0)
            {
                g.setColor(fillColor);
                // The fill starts inside the rings and reaches the frame's right and bottom sides.
                g.fillRect(x + length, y + length, width - length, height - length);
            }
            for (int i = 0; i < length; i++)
            {
                g.setColor(pattern[i]);
                // Ring i is inset i pixels on each side. With width 20, ring 2 is drawn at x+2
                // with width 15.
                g.drawRect(x + i, y + i, width - 1 - (i << 1), height - 1 - (i << 1));
            }
        }
        else if (kind == 2)
        {
            if (fillSlot != 0)
            {
                g.setColor(fillColor);
                g.fillRect(x + 1, y + 1, width - 2, height - 2);
            }
            // This style reads pattern[0] and pattern[1], so pattern needs at least two colours.
            g.setColor(pattern[0]);
            g.drawRect(x, y + 1, width - 1, height - 3);
            g.setColor(pattern[1]);
            g.drawRect(x + 1, y, width - 3, height - 1);
        }
        g.setColor(oldColor);
        g.setClip(0, 0, Game.getScreenWidth(), Game.getScreenHeight());
    }
    /**
     * Overrides fillSlot only for this call. It is not restored if draw throws.
     */
    public final void drawWithFill(Graphics g, int x, int y, int width, int height, int slot)
    {
        byte savedSlot = fillSlot;
        fillSlot = (byte)slot;
        draw(g, x, y, width, height);
        fillSlot = savedSlot;
    }
    public final void releaseImage()
    {
        // Drops only this skin's image reference; copies made earlier keep theirs.
        image = null;
    }
}
