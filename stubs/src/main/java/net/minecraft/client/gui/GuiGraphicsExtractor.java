// 替身（stand-in）：Minecraft 的 GuiGraphicsExtractor（Mojang 名），只含本模组调用的成员；即 class_332。
package net.minecraft.client.gui;

import net.minecraft.class_332;
import net.minecraft.network.chat.Component;

/** 绘制上下文的 Mojang 名。 */
public class GuiGraphicsExtractor extends class_332 {
    public void fill(int x1, int y1, int x2, int y2, int color) {
        method_25294(x1, y1, x2, y2, color);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        method_51433(font, text.getString(), x, y, color, shadow);
    }
}
