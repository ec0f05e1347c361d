// 替身（stand-in）：Minecraft 的 Connection（Mojang 名），只含本模组调用的成员；即 class_2535。
package net.minecraft.network;

import net.minecraft.class_2535;
import net.minecraft.network.chat.Component;

/** 连接的 Mojang 名。 */
public class Connection extends class_2535 {
    public void disconnect(Component reason) {
        method_10747(reason);
    }
}
