// 替身（stand-in）：Minecraft 的 ServerData（Mojang 名），只含本模组调用的成员；即 class_642。
package net.minecraft.client.multiplayer;

import net.minecraft.class_642;

/** 服务器条目的 Mojang 名。 */
public class ServerData extends class_642 {
    /** 地址；与 field_3761 同值。 */
    public String ip;

    public ServerData(String ip) {
        super(ip);
        this.ip = ip;
    }
}
