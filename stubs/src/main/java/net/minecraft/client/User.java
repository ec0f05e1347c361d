// 替身（stand-in）：Minecraft 的 User（Mojang 名），只含本模组调用的成员；即 class_320。
package net.minecraft.client;

import java.util.UUID;

import net.minecraft.class_320;

/** 登录会话的 Mojang 名。 */
public class User extends class_320 {
    public User(String name, UUID profileId) {
        super(name, profileId);
    }

    public String getName() {
        return method_1676();
    }

    public UUID getProfileId() {
        return method_44717();
    }
}
