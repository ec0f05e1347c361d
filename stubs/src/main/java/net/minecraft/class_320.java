// 替身（stand-in）：Minecraft 的 class_320（Session），只含本模组调用的成员。
package net.minecraft;

import java.util.UUID;

/** 登录会话：玩家名与 UUID。 */
public class class_320 {
    private final String name;
    private final UUID uuid;

    public class_320(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    /** 玩家名。 */
    public String method_1676() {
        return name;
    }

    /** 玩家 UUID。 */
    public UUID method_44717() {
        return uuid;
    }
}
