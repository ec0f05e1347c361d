// 替身（stand-in）：Minecraft 的 class_1041（Window），只含本模组调用的成员（外加界面缩放的计算）。
package net.minecraft;

/** 游戏窗口：窗口模式，没有高 DPI 缩放，帧缓冲与窗口一样大。 */
public class class_1041 {
    private final int width;
    private final int height;

    public class_1041(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** 窗口宽。 */
    public int method_4480() {
        return width;
    }

    /** 窗口高。 */
    public int method_4507() {
        return height;
    }

    /** 帧缓冲宽。 */
    public int method_4489() {
        return width;
    }

    /** 帧缓冲高。 */
    public int method_4506() {
        return height;
    }

    /** 是否全屏。 */
    public boolean method_4498() {
        return false;
    }

    // ---- 替身内部（本模组不调用）：界面缩放，同游戏的算法 ----

    /** 界面缩放倍数：选项值为 0（自动）时取让缩放后仍不小于 320x240 的最大倍数，否则不超过选项值。 */
    public int scaleFactor(int guiScale) {
        int scale = 1;
        while (scale != guiScale && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public int scaledWidth(int scale) {
        return (width + scale - 1) / scale;
    }

    public int scaledHeight(int scale) {
        return (height + scale - 1) / scale;
    }
}
