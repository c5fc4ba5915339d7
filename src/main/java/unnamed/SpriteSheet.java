/*
 * Builds a sprite definition from a packed resource. load reads and unpacks the bytes. parseStream
 * then reads cell rectangles grouped per image, composite units made of placed cells, a tile size
 * and actions, and loads one image per resource name. drawUnit draws a unit's parts from those
 * images, flipping them horizontally when mirrored is set. Parsing returns null on any read error,
 * and load returns null on an IOException. actionTypes is static, so each parse overwrites the
 * kinds left by the previous sheet.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *
 * SpriteSheet Engine
 *
 */
public final class SpriteSheet {

    private int groupCount;

    private int[] groupLengths;

    /**
     * cells[g][c] is the source rectangle of cell c in image g; drawUnit uses the same g to index
     * images.
     */
    private IntBuffer[][] cells;

    public int unitCount;

    public ItemStore[] units;

    private int actionCount;

    public AnimPart[] actions;

    public int tileWidth;

    public int tileHeight;

    public Image[] images;

    private static int[] actionTypes;

    /**
     * When true, drawUnit flips each part around the unit's x position.
     */
    public boolean mirrored;

    private static SpriteSheet fromBytes(byte[] bs, String[] resources) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bs);
        SpriteSheet sheet = parseStream(bais, resources);
        try {
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sheet;
    }

    private static SpriteSheet parseStream(InputStream is, String[] resources) {
        SpriteSheet sheet = new SpriteSheet();
        try {
            DataInputStream dis = new DataInputStream(is);
            // 读取精灵单元组合
            sheet.groupCount = dis.readByte();
            // Layout: a byte group count, then per group a short cell count, then per cell a short
            // x, a short y and an unsigned byte width and height.
            sheet.groupLengths = new int[sheet.groupCount];
            sheet.cells = new IntBuffer[sheet.groupCount][];
            for (int i = 0; i < sheet.groupCount; i++) {
                sheet.groupLengths[i] = dis.readShort();
                sheet.cells[i] = new IntBuffer[sheet.groupLengths[i]];
                for (int j = 0; j < sheet.groupLengths[i]; j++) {
                    sheet.cells[i][j] = new IntBuffer();
                    sheet.cells[i][j].srcX = dis.readShort();
                    sheet.cells[i][j].srcY = dis.readShort();
                    // & 0xff reads the byte as unsigned, so a stored 200 stays 200 instead of -56.
                    sheet.cells[i][j].width = dis.readByte() & 0xff;
                    sheet.cells[i][j].height = dis.readByte() & 0xff;
                }
            }

            // 读取元素布局
            sheet.unitCount = dis.readShort();
            // Per unit: an unsigned byte part count, then per part an image index, short cell
            // index, transform and short x and y offsets. After the parts come a flag with an
            // optional four-short primary rectangle, then a four-short bounds rectangle.
            sheet.units = new ItemStore[sheet.unitCount];
            for (int i = 0; i < sheet.unitCount; i++) {
                int size = (int) (dis.readByte() & 0xff);
                sheet.units[i] = new ItemStore(size);
                ItemStore unit = sheet.units[i];
                for (int j = 0; j < unit.size; j++) {
                    unit.imageIds[j] = dis.readByte() & 0xff;
                    unit.cellIds[j] = dis.readShort();
                    unit.transforms[j] = dis.readByte() & 0xff;
                    unit.offsetXs[j] = dis.readShort();
                    unit.offsetYs[j] = dis.readShort();
                }
                unit.hasPrimary = dis.readBoolean();
                if (unit.hasPrimary) {
                    unit.primary.srcX = dis.readShort();
                    unit.primary.srcY = dis.readShort();
                    unit.primary.width = dis.readShort();
                    unit.primary.height = dis.readShort();
                }
                unit.bounds.srcX = dis.readShort();
                unit.bounds.srcY = dis.readShort();
                unit.bounds.width = dis.readShort();
                unit.bounds.height = dis.readShort();
            }

            // 读取图元库
            sheet.tileWidth = dis.readByte() & 0xff;
            sheet.tileHeight = dis.readByte() & 0xff;

            // 读取图元帧
            sheet.actionCount = dis.readShort();
            // Per action: an unsigned byte count of short values, then an unsigned byte kind.
            sheet.actions = new AnimPart[sheet.actionCount];
            actionTypes = new int[sheet.actionCount];
            for (int i = 0; i < sheet.actionCount; i++) {
                int count = dis.readByte() & 0xff;
                sheet.actions[i] = new AnimPart(count);
                AnimPart action = sheet.actions[i];
                for (int j = 0; j < action.count; j++) {
                    action.values[j] = dis.readShort();
                }
                action.kind = dis.readByte() & 0xff;
                actionTypes[i] = action.kind;
                // This flag is read only to advance the stream; its value is not kept.
                dis.readBoolean();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On any read error no images are loaded and the caller gets null.
            return null;
        }
        // Images load only after a full parse, one per resource name in order, so image indices in
        // units are positions in resources.
        sheet.images = new Image[resources.length];
        for (int i = 0; i < resources.length; i++) {
            sheet.images[i] = GameCanvas.loadImage(resources[i], 3);
        }
        return sheet;
    }

    /**
     * Reads the whole resource, unpacks it with StreamUtil and parses the result; an IOException
     * gives null.
     */
    public static SpriteSheet load(String packName, String[] rawNames) {
        try {
            InputStream is = packName.getClass().getResourceAsStream(packName);
            byte[] bs = StreamUtil.unpack(GfxUtil.readStream(is));
            return fromBytes(bs, rawNames);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void drawUnit(Graphics g, int unitId, int x, int y) {
        ItemStore unit;
        // Draws nothing when the unit slot is null or no images were loaded.
        if ((unit = units[unitId]) == null || (images == null)) {
            return;
        }
        for (int i = 0; i < unit.size; i++) {
            int image = unit.imageIds[i];//	组合索引
            int cell = unit.cellIds[i];//	组合元素	显示每个部份的索引
            // Parts whose cell index is past the end of their group are skipped.
            if (cell >= groupLengths[image]) {
                continue;
            }
            IntBuffer u = cells[image][cell];
            int sx = u.srcX;
            int sy = u.srcY;
            int sw = u.width;
            int sh = u.height;
            int transform = unit.transforms[i];
            int offsetX = unit.offsetXs[i];
            int offsetY = unit.offsetYs[i];

            if (mirrored) {
                // Swaps each transform code with its partner: 0 with 2, 1 with 3, 4 with 6 and 5
                // with 7. Other codes pass unchanged.
                switch (transform) {
                    case 0:
                        transform = 2;
                        break;
                    case 1:
                        transform = 3;
                        break;
                    case 2:
                        transform = 0;
                        break;
                    case 3:
                        transform = 1;
                        break;
                    case 4:
                        transform = 6;
                        break;
                    case 5:
                        transform = 7;
                        break;
                    case 6:
                        transform = 4;
                        break;
                    case 7:
                        transform = 5;
                        break;
                    default:
                        break;
                }
                // The offset is reflected about x so the part's span flips: offsetX 4 with width
                // 10 becomes -14, drawing from x-14 to x-4 instead of x+4 to x+14.
                offsetX += sw;
                offsetX = -offsetX;
            }
            // Parts whose image is null are skipped.
            if (images[image] != null)
                GfxUtil.drawRotatedRegion(g, images[image], sx, sy, sw, sh, transform, x + offsetX, y + offsetY);
        }
    }
}
