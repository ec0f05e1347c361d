// 替身（stand-in）：Minecraft 的 Window（Mojang 名），只含本模组调用的成员；即 class_1041。
package com.mojang.blaze3d.platform;

import net.minecraft.class_1041;

/** 窗口的 Mojang 名：Screen 尺寸是窗口，Width/Height 是帧缓冲。 */
public class Window extends class_1041 {
    public Window(int width, int height) {
        super(width, height);
    }

    public int getScreenWidth() {
        return method_4480();
    }

    public int getScreenHeight() {
        return method_4507();
    }

    public int getWidth() {
        return method_4489();
    }

    public int getHeight() {
        return method_4506();
    }

    public boolean isFullscreen() {
        return method_4498();
    }
}
