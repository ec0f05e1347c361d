// 替身（stand-in）：Minecraft 的 Component（Mojang 名），只含本模组调用的成员；即 class_2561。
package net.minecraft.network.chat;

import net.minecraft.class_2561;

/** 文本的 Mojang 名。 */
public class Component extends class_2561 {
    protected Component(String text) {
        super(text);
    }

    public static Component literal(String text) {
        return new Component(text);
    }
}
