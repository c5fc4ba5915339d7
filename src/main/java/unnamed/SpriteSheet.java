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

    private IntBuffer[][] cells;

    public int unitCount;

    public ItemStore[] layers;

    private int itemCount;

    public AnimPart[] items;

    public int tileWidth;

    public int tileHeight;

    public Image[] images;

    private static int[] itemTypes;

    public boolean mirrored;

    private static SpriteSheet fromBytes(byte[] bs, String[] resources) {
        ByteArrayInputStream bais = new ByteArrayInputStream(bs);
        SpriteSheet format = parseStream(bais, resources);
        try {
            bais.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return format;
    }

    private static SpriteSheet parseStream(InputStream is, String[] resources) {
        SpriteSheet format = new SpriteSheet();
        try {
            DataInputStream dis = new DataInputStream(is);
            // 读取精灵单元组合
            format.groupCount = dis.readByte();
            format.groupLengths = new int[format.groupCount];
            format.cells = new IntBuffer[format.groupCount][];
            for (int i = 0; i < format.groupCount; i++) {
                format.groupLengths[i] = dis.readShort();
                format.cells[i] = new IntBuffer[format.groupLengths[i]];
                for (int j = 0; j < format.groupLengths[i]; j++) {
                    format.cells[i][j] = new IntBuffer();
                    format.cells[i][j].srcX = dis.readShort();
                    format.cells[i][j].srcY = dis.readShort();
                    format.cells[i][j].width = dis.readByte() & 0xff;
                    format.cells[i][j].height = dis.readByte() & 0xff;
                }
            }

            // 读取元素布局
            format.unitCount = dis.readShort();
            format.layers = new ItemStore[format.unitCount];
            for (int i = 0; i < format.unitCount; i++) {
                int size = (int) (dis.readByte() & 0xff);
                format.layers[i] = new ItemStore(size);
                ItemStore unit = format.layers[i];
                for (int j = 0; j < unit.size; j++) {
                    unit.ids[j] = dis.readByte() & 0xff;
                    unit.counts[j] = dis.readShort();
                    unit.slots[j] = dis.readByte() & 0xff;
                    unit.timers[j] = dis.readShort();
                    unit.links[j] = dis.readShort();
                }
                unit.dirty = dis.readBoolean();
                if (unit.dirty) {
                    unit.primary.srcX = dis.readShort();
                    unit.primary.srcY = dis.readShort();
                    unit.primary.width = dis.readShort();
                    unit.primary.height = dis.readShort();
                }
                unit.secondary.srcX = dis.readShort();
                unit.secondary.srcY = dis.readShort();
                unit.secondary.width = dis.readShort();
                unit.secondary.height = dis.readShort();
            }

            // 读取图元库
            format.tileWidth = dis.readByte() & 0xff;
            format.tileHeight = dis.readByte() & 0xff;

            // 读取图元帧
            format.itemCount = dis.readShort();
            format.items = new AnimPart[format.itemCount];
            itemTypes = new int[format.itemCount];
            for (int i = 0; i < format.itemCount; i++) {
                int count = dis.readByte() & 0xff;
                format.items[i] = new AnimPart(count);
                AnimPart item = format.items[i];
                for (int j = 0; j < item.count; j++) {
                    item.values[j] = dis.readShort();
                }
                item.kind = dis.readByte() & 0xff;
                itemTypes[i] = item.kind;
                dis.readBoolean();
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        format.images = new Image[resources.length];
        for (int i = 0; i < resources.length; i++) {
            format.images[i] = GameCanvas.loadImage(resources[i], 3);
        }
        return format;
    }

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

    public final void drawUnit(javax.microedition.lcdui.Graphics g, int unitId, int x, int y) {
        ItemStore unit;
        if ((unit = layers[unitId]) == null || (images == null)) {
            return;
        }
        for (int i = 0; i < unit.size; i++) {
            int idx = unit.ids[i];//	组合索引
            int di = unit.counts[i];//	组合元素	显示每个部份的索引
            if (di >= groupLengths[idx]) {
                continue;
            }
            IntBuffer u = cells[idx][di];
            int sx = u.srcX;
            int sy = u.srcY;
            int sw = u.width;
            int sh = u.height;
            int transform = unit.slots[i];
            int u_x = unit.timers[i];
            int u_flip = unit.links[i];

            if (mirrored) {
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
                u_x += sw;
                u_x = -u_x;
            }
            if (images[idx] != null)
                GfxUtil.drawRotatedRegion(g, images[idx], sx, sy, sw, sh, transform, x + u_x, y + u_flip);
        }
    }
}
