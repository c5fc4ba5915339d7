/*
 * Reads a UTF-8 text resource of key=value lines into static fields. Each line is split at its
 * first '='. Unknown keys are ignored, and a later line with the same key overrides an earlier
 * one. If the resource cannot be read, every field keeps its default.
 */
package unnamed;

import java.io.InputStream;

/**
 *
 * 配置: /bin/sms.txt, 每行 key=value, 列表以 ',' 分隔, 颜色为十六进制
 *
 */
public final class Config {

    /**
     * The three splash lists are matched by index, and their lengths are not compared here.
     */
    public static String[] splashPaths;
    public static int[] splashDurations;
    public static int[] splashColors;
    public static String startPrompt = "";
    public static String openWapUrl = "";
    public static String serviceCode = "";
    public static String aboutText = "";
    public static String channelCode = "";
    public static String channelSuffix = "00";
    public static String channelId = "1";
    public static int mode;
    public static String prefix = "";
    public static String code = "";
    public static String defaultMessage = "";
    public static String smsNumber = "";

    public Config() {
    }

    public static void load(String path) {
        String[] lines;
        try {
            InputStream is = "".getClass().getResourceAsStream(path);
            // The whole stream is decoded and split on '\n'. A trailing '\r' from CRLF line
            // endings is removed later by trim.
            lines = GfxUtil.split(new String(GfxUtil.readStream(is), "UTF-8"), '\n');
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            int eq = lines[i].indexOf('=');
            // A value of -1 means the line has no '='. A value of 0 means the key would be empty.
            if (eq <= 0) {
                continue;
            }
            String key = lines[i].substring(0, eq).trim();
            // The value is everything after the first '=', so a value may itself contain '='.
            String value = lines[i].substring(eq + 1).trim();
            if (key.equals("splash")) {
                // An empty value gives null rather than an empty array.
                splashPaths = value.length() == 0 ? null : GfxUtil.split(value, ',');
            } else if (key.equals("splashTime")) {
                splashDurations = parseInts(value, 10);
            } else if (key.equals("splashColor")) {
                splashColors = parseInts(value, 16);
            } else if (key.equals("startPrompt")) {
                startPrompt = value;
            } else if (key.equals("openWapUrl")) {
                openWapUrl = value;
            } else if (key.equals("serviceCode")) {
                serviceCode = value;
            } else if (key.equals("aboutText")) {
                aboutText = value;
            } else if (key.equals("channelCode")) {
                channelCode = value;
            } else if (key.equals("channelSuffix")) {
                channelSuffix = value;
            } else if (key.equals("channelId")) {
                channelId = value;
            } else if (key.equals("mode")) {
                // A non-numeric value throws NumberFormatException, which is not caught here, so
                // lines after it are not read.
                mode = Integer.parseInt(value);
            } else if (key.equals("prefix")) {
                prefix = value;
            } else if (key.equals("code")) {
                code = value;
            } else if (key.equals("defaultMessage")) {
                defaultMessage = value;
            } else if (key.equals("smsNumber")) {
                smsNumber = value;
            }
        }
    }

    /**
     * Splits on commas, then trims and parses each part. With radix 16, "ff0000,00ff00" gives
     * {16711680, 65280}.
     */
    private static int[] parseInts(String value, int radix) {
        String[] parts = GfxUtil.split(value, ',');
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim(), radix);
        }
        return result;
    }
}
