// 替身（stand-in）：Minecraft 的 CustomPacketPayload（Mojang 名），只含本模组调用的成员；即 class_8710。
package net.minecraft.network.protocol.common.custom;

import net.minecraft.class_8710;
import net.minecraft.resources.Identifier;

/** 自定义载荷的 Mojang 名：实现 type()，method_56479() 由它给出。 */
public interface CustomPacketPayload extends class_8710 {
    Type<? extends CustomPacketPayload> type();

    @Override
    default class_9154<? extends class_8710> method_56479() {
        return type();
    }

    /** 载荷类型的 Mojang 名。 */
    final class Type<T extends CustomPacketPayload> extends class_8710.class_9154<T> {
        public Type(Identifier id) {
            super(id);
        }
    }
}
