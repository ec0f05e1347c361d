// 替身（stand-in）：Minecraft 的 class_634（ClientPlayNetworkHandler），只含本模组调用的成员。
package net.minecraft;

/** 游戏阶段的网络处理器。 */
public class class_634 {
    private final class_2535 connection;

    public class_634(class_2535 connection) {
        this.connection = connection;
    }

    /** 底层连接。 */
    public class_2535 method_48296() {
        return connection;
    }
}
