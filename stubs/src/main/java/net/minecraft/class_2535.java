// 替身（stand-in）：Minecraft 的 class_2535（ClientConnection），只含本模组调用的成员（外加发包用的 send）。
package net.minecraft;

import java.nio.charset.StandardCharsets;

/** 到服务器的连接：发出的包打印到标准输出，形如 "[发送] 频道 文本"。 */
public class class_2535 {
    private volatile boolean open = true;

    /** 断开：关闭连接；客户端线程随后处理断开（打印原因、触发 DISCONNECT）。 */
    public void method_10747(class_2561 reason) {
        if (!open) {
            return;
        }
        open = false;
        class_310 client = class_310.method_1551();
        client.execute(() -> client.disconnected(this, reason));
    }

    /** 替身内部（本模组不调用）：发出一个自定义载荷包；连接已关闭时包被丢弃。 */
    public void send(class_2960 channel, byte[] data) {
        if (open) {
            System.out.println("[发送] " + channel + " " + new String(data, StandardCharsets.UTF_8));
        }
    }
}
