/*
 * Loads the title table from the title.tbd resource: a record count, then for each record a short
 * id, a UTF title and seven ints stored in stats[i]. Any failure is only printed.
 */
package unnamed;

import com.solmevo.client.GameMidlet;

import java.io.DataInputStream;
import java.io.IOException;

public final class TitleData {

    private static short[] ids;
    private static String[] titles;
    public static int[][] stats;

    public static void load() {
        DataInputStream input = null;
        try {
            input = new DataInputStream(GameMidlet.instance.getClass().getResourceAsStream("/title.tbd"));
            int count = input.readInt();
            ids = new short[count];
            titles = new String[count];
            stats = new int[count][7];

            for (int i = 0; i < count; i++) {
                ids[i] = input.readShort();
                titles[i] = input.readUTF();
                // The seven values are read in a fixed order, so stats[i][s] keeps the column
                // order of the file.
                for (int s = 0; s < 7; s++) {
                    stats[i][s] = input.readInt();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
