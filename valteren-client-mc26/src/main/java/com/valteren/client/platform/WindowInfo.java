package com.valteren.client.platform;

/** 游戏窗口尺寸、帧缓冲尺寸、是否全屏与界面缩放。 */
public record WindowInfo(int width, int height, int framebufferWidth, int framebufferHeight, boolean fullscreen,
        int guiScale) {
}
