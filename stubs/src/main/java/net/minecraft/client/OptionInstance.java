// 替身（stand-in）：Minecraft 的 OptionInstance（Mojang 名），只含本模组调用的成员；即 class_7172。
package net.minecraft.client;

import net.minecraft.class_7172;

/** 选项值的 Mojang 名。 */
public class OptionInstance<T> extends class_7172<T> {
    public OptionInstance(T value) {
        super(value);
    }

    public T get() {
        return method_41753();
    }
}
