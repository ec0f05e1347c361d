// 替身（stand-in）：Minecraft 的 ClientPacketListener（Mojang 名），只含本模组调用的成员；即 class_634。
package net.minecraft.client.multiplayer;

import net.minecraft.class_634;
import net.minecraft.network.Connection;

/** 游戏阶段网络处理器的 Mojang 名。 */
public class ClientPacketListener extends class_634 {
    public ClientPacketListener(Connection connection) {
        super(connection);
    }

    public Connection getConnection() {
        return (Connection) method_48296();
    }
}
