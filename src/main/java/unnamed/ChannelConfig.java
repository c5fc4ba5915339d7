/*
 * Builds a static message string from several sources: Config values loaded from a resource, the
 * application properties and an optional sub-channel resource. In mode 1 the message is assembled
 * from those parts; other modes use Config's default text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.wireless.messaging.MessageConnection;

public final class ChannelConfig {
    Config config;
    static String channel = null;//  渠道代码
    static String message = null;
    String prompt;
    private static MessageConnection connection = null;
    private int state;
    private int phase = 2;

    public static byte defaultCode() {
        return (0);
    }

    public final void setStatus(byte status) {
        // Only status -1 changes state, to an index picked by GfxUtil.randomIndex.
        if (status == -1)
            state = GfxUtil.randomIndex(10, true);
    }

    public final void show(String text) {
        prompt = text;
    }

    public final void buildMessage(String channel, String appVersion) {
        config = new Config();
        Config.load("/bin/sms.txt");
        ChannelConfig.channel = Config.channelCode;

        String cid = AppHost.instance.midlet.getAppProperty("cid");
        String sid = AppHost.instance.midlet.getAppProperty("sid");
        // A cid property becomes the channel suffix only when it is exactly two characters long.
        if ((cid != null) && (cid.length() == 2)) {
            Config.channelSuffix = cid;
        }
        // cid is then reused for the sub-channel: the sid property wins, else the sub-channel
        // resource text, else an empty string.
        if (sid != null)
            cid = sid;
        else if (loadSubChannels() != null)
            cid = loadSubChannels();
        else
            cid = "";

        if (Config.mode == 1) {
            // Here channel is the parameter, which shadows the static field set above.
            message = Config.prefix + "D" + Config.code + Config.channelSuffix + "12S" + channel + appVersion + cid;
        } else {
            message = Config.defaultMessage;
        }
    }


    /**
     * Returns the whole resource as UTF-8 text, or null if it is absent. If reading fails it
     * returns a fixed error text, which then goes into the message.
     */
    private static String loadSubChannels() {
        InputStream is = "".getClass().getResourceAsStream("/bin/subChannels.txt");
        System.out.println("is == " + is);
        if (is == null)
            return null;
        DataInputStream dios = new DataInputStream(is);
        try {
            byte[] bs = new byte[dios.available()];
            dios.read(bs);
            return new String(bs, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return "读提示出错!";
    }
}
