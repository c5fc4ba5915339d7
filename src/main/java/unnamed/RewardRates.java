/*
 * Each rate is 2 raised to a count held in AppHost.bought slots 11 to 13. For example, a count of
 * 2 gives ×4.
 */
package unnamed;

/**
 *
 * 奖励倍率, 随短信购买提高; mode 记下等级解封是从哪里购买的: 0 战斗, 1 商城, 2 提升五级的提示
 *
 */
public final class RewardRates {

    static byte mode;

    public static void setMode(byte from) {
        mode = from;
    }

    public static int expRate() {
        return 1 << AppHost.bought[11];
    }

    public static int cultivationRate() {
        return 1 << AppHost.bought[12];
    }

    public static int moneyRate() {
        return 1 << AppHost.bought[13];
    }
}
