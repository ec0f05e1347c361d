// 替身（stand-in）：Minecraft 的 Font（Mojang 名），只含本模组调用的成员；即 class_327。
package net.minecraft.client.gui;

import net.minecraft.class_327;

/** 字体的 Mojang 名。 */
public class Font extends class_327 {
    public int width(String text) {
        return method_1727(text);
    }
}
