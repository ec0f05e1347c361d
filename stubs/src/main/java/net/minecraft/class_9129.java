// 替身（stand-in）：Minecraft 的 class_9129（RegistryByteBuf），只含本模组调用的成员。
package net.minecraft;

import io.netty.buffer.ByteBuf;

/** 带注册表的包缓冲（替身没有注册表，只是包缓冲）。 */
public class class_9129 extends class_2540 {
    public class_9129(ByteBuf source) {
        super(source);
    }
}
