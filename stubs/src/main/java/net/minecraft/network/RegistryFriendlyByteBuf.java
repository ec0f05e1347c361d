// 替身（stand-in）：Minecraft 的 RegistryFriendlyByteBuf（Mojang 名），只含本模组调用的成员；即 class_9129。
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.class_9129;

/** 带注册表的包缓冲的 Mojang 名。 */
public class RegistryFriendlyByteBuf extends class_9129 {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
