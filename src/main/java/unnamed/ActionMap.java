/*
 * Loads a tile map from a binary resource, answers walkability queries in cells or pixels, and
 * draws its tile layers. The constructor reads the whole file. A later call to load with reload
 * true only fetches the images again and rebuilds the cache, so passable cells changed through
 * setTileFlag are kept. buildCache sizes a wrap-around cache image that is one tile larger than
 * the view in each direction. drawTiles fills that cache at positions taken modulo its size.
 * paintLayer instead draws a layer straight to a Graphics, shifted by offsetX and offsetY.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * 地图: "/action" + 地图名, 如 /action/youzhou.m
 *
 * 格式 (DataInputStream, 大端):
 *   short columns, short rows, byte tileW, byte tileH, int bgColor, byte mode
 *   UTF tileset       图块图 (loadImage(name, 2) 读 "/action" + name), 图块横向排列
 *   columns*rows byte 地面层, 图块序号, -1 为空
 *   columns*rows byte 前景层 (屋顶、树冠), 图块序号, -1 为空
 *   columns*rows byte 1 可通行, 0 不可通行
 *   short n, n × {short cell (row*columns+col), UTF script}   踩上即运行 /script/ + script
 *   mode == 1 时另有自由摆放的图片:
 *   byte m, m × UTF image; short k, k × {byte code (高四位为图片序号, 低三位为翻转), short x, short y}
 *
 */
public final class ActionMap {

    public int columns;
    public int rows;
    public int tileW;
    public int tileH;
    /**
     * Pixel size of the whole map: columns*tileW by rows*tileH. For example, 40 columns of
     * 16-pixel tiles give a width of 640.
     */
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    /**
     * Scroll position, which paintLayer subtracts from every tile's screen position.
     */
    public short offsetX;
    public short offsetY;
    public int drawX;
    public int drawY;
    public int bgColor;
    public int mode;

    /**
     * Kept so that a reload can fetch the tileset again. An empty name leaves tileset null, and
     * drawTile then draws nothing.
     */
    private String tilesetName = "";
    private String[] imageNames;
    public Image tileset;
    /**
     * One signed byte per cell, indexed row*columns+col. A negative value draws nothing, because
     * drawTile skips tiles below zero.
     */
    public byte[] ground;
    public byte[] foreground;
    public boolean[] passable;
    /**
     * Parallel arrays: a cell index paired with the script name for that cell.
     */
    public int[] cellIds;
    public String[] cellNames;

    /**
     * Parallel arrays with one entry per free-placed image. They are filled only when mode is 1
     * and are null otherwise.
     */
    public byte[] tileCodes;
    public Image[] tileImages;
    public int[] tileXs;
    public int[] tileYs;

    public boolean cached;
    public Image cacheImage;
    public Graphics cacheGraphics;
    public int cacheWidth;
    public int cacheHeight;
    /**
     * One more than fits fully, so that a partly shown column or row at the edge also fits. For
     * example, a 176-pixel view with 16-pixel tiles gives 176/16+1 = 12.
     */
    public int visibleCols;
    public int visibleRows;
    public int cachedLeft;
    public int cachedRight;
    public int cachedTop;
    public int cachedBottom;
    public boolean dirty;

    public ActionMap(String path, int viewWidth, int viewHeight, boolean cached) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.cached = cached;
        // viewWidth, viewHeight and cached must already be set here, because buildCache reads them
        // at the end of load.
        load(path, false);
    }

    // reload: 战斗后只重建图块图与缓存, 保留脚本改过的通行格
    public final void load(String path, boolean reload) {
        // Nothing is read from the stream on this path, so the layers, the passable flags and the
        // size stay as they are.
        if (reload) {
            tileset = tilesetName.length() == 0 ? null : GameCanvas.loadImage(tilesetName, 2);
            // tileImages is null unless mode was 1, so the null test keeps this loop from running
            // in that case.
            for (int i = 0; tileImages != null && i < tileImages.length; i++) {
                tileImages[i] = GameCanvas.loadImage(imageNames[i], 2);
            }
            buildCache();
            return;
        }
        // If reading throws, the exception is printed and reading stops there. The size and the
        // cache below are still computed from whatever fields were read.
        DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(path));
        try {
            columns = in.readShort();
            rows = in.readShort();
            tileW = in.readByte();
            tileH = in.readByte();
            bgColor = in.readInt();
            mode = in.readByte();
            tilesetName = in.readUTF();
            tileset = tilesetName.length() == 0 ? null : GameCanvas.loadImage(tilesetName, 2);
            // Each layer holds one byte per cell. A 40 by 30 map reads 1200 bytes per layer.
            int cells = columns * rows;
            ground = new byte[cells];
            foreground = new byte[cells];
            passable = new boolean[cells];
            in.readFully(ground);
            in.readFully(foreground);
            // Any nonzero byte marks the cell as passable.
            for (int i = 0; i < cells; i++) {
                passable[i] = in.readByte() != 0;
            }
            int n = in.readShort();
            cellIds = new int[n];
            cellNames = new String[n];
            for (int i = 0; i < n; i++) {
                cellIds[i] = in.readShort();
                cellNames[i] = in.readUTF();
            }
            if (mode == 1) {
                tileImages = new Image[in.readByte()];
                imageNames = new String[tileImages.length];
                for (int i = 0; i < tileImages.length; i++) {
                    imageNames[i] = in.readUTF();
                    tileImages[i] = GameCanvas.loadImage(imageNames[i], 2);
                }
                // In each code, the high four bits select an entry of tileImages and the low three
                // bits are the transform returned by transformOf.
                int k = in.readShort();
                tileCodes = new byte[k];
                tileXs = new int[k];
                tileYs = new int[k];
                for (int i = 0; i < k; i++) {
                    tileCodes[i] = in.readByte();
                    tileXs[i] = in.readShort();
                    tileYs[i] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        width = columns * tileW;
        height = rows * tileH;
        buildCache();
    }

    private void buildCache() {
        visibleCols = viewWidth / tileW + 1;
        visibleRows = viewHeight / tileH + 1;
        cacheImage = null;
        cacheGraphics = null;
        // 地图不小于屏幕时才用环形缓存
        if (cached && width >= viewWidth && height >= viewHeight) {
            cacheWidth = visibleCols * tileW;
            cacheHeight = visibleRows * tileH;
            cacheImage = Image.createImage(cacheWidth, cacheHeight);
            cacheGraphics = cacheImage.getGraphics();
        }
        dirty = true;
    }

    /**
     * Keeps the low three bits, a value from 0 to 7. For example, code 0x23 gives transform 3,
     * while its high four bits select image 2.
     */
    public static int transformOf(byte code) {
        return code & 7;
    }

    /**
     * Any cell outside the map counts as not passable, so callers need no bounds check of their
     * own.
     */
    public final boolean isPassable(int col, int row) {
        return col >= 0 && row >= 0 && col < columns && row < rows && passable[row * columns + col];
    }

    /**
     * Converts pixels to a cell by integer division. With 16-pixel tiles, x = 35 falls in column
     * 2.
     */
    public final boolean isWalkable(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height && isPassable(x / tileW, y / tileH);
    }

    /**
     * No bounds check is done here. A column past the right edge, with a valid row, writes into
     * the next row's cell.
     */
    public final void setTileFlag(int col, int row, boolean walkable) {
        passable[row * columns + col] = walkable;
    }

    /**
     * Tiles are read from the tileset in rows of perRow tiles. With a 128-pixel-wide tileset and
     * 16-pixel tiles, perRow is 8, so tile 10 is column 2 of row 1 and the image is drawn at x-32,
     * y-16. The clip then shows only that tile and is reset to clipW×clipH afterwards.
     */
    private void drawTile(Graphics g, int tile, int x, int y, int clipW, int clipH) {
        if (tile >= 0 && tileset != null) {
            int perRow = tileset.getWidth() / tileW;
            g.setClip(x, y, tileW, tileH);
            g.drawImage(tileset, x - tile % perRow * tileW, y - tile / perRow * tileH, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, clipW, clipH);
        }
    }

    // 画格子 [left..right]×[top..bottom] 到环形缓存
    public final void drawTiles(int left, int top, int right, int bottom) {
        for (int row = Math.max(top, 0); row <= bottom && row < rows; row++) {
            for (int col = Math.max(left, 0); col <= right && col < columns; col++) {
                int x = col * tileW % cacheWidth;
                int y = row * tileH % cacheHeight;
                cacheGraphics.setColor(bgColor);
                cacheGraphics.fillRect(x, y, tileW, tileH);
                drawTile(cacheGraphics, ground[row * columns + col], x, y, cacheWidth, cacheHeight);
            }
        }
    }

    /**
     * Visits every cell but draws only those that overlap the view. The test sx > -tileW keeps
     * tiles that are partly visible on the left or top edge.
     */
    private void paintLayer(Graphics g, byte[] layer, int x, int y) {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < columns; col++) {
                int sx = x + col * tileW - offsetX;
                int sy = y + row * tileH - offsetY;
                if (sx > -tileW && sy > -tileH && sx < viewWidth && sy < viewHeight) {
                    drawTile(g, layer[row * columns + col], sx, sy, viewWidth, viewHeight);
                }
            }
        }
    }

    /**
     * Draws the ground layer directly through paintLayer, without using the cache.
     */
    public final void paintTiles(Graphics g, int x, int y, boolean unused) {
        paintLayer(g, ground, x, y);
    }

    /**
     * Uses the same per-cell walk as the ground layer, but reads the foreground bytes.
     */
    public final void paintForeground(Graphics g, int x, int y) {
        paintLayer(g, foreground, x, y);
    }
}
