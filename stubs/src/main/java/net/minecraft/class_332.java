// 替身（stand-in）：Minecraft 的 class_332（DrawContext），只含本模组调用的成员（外加记下所画内容的方法）。
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 绘制上下文：替身没有像素，按顺序记下画出的文字与按钮，由宿主打印。 */
public class class_332 {
    /** 画出的一段文字：位置与 ARGB 颜色。 */
    public record DrawnText(String text, int x, int y, int color) {
    }

    private final List<Object> drawn = new ArrayList<>();

    /** 填充矩形：替身没有像素缓冲，填充不留下可打印的内容。 */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    /** 画文字；返回画完后的 x（带阴影时多 1 像素）。 */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        drawn.add(new DrawnText(text, x, y, color));
        return x + font.method_1727(text) + (shadow ? 1 : 0);
    }

    // ---- 替身内部（本模组不调用） ----

    /** 按钮把自己画上来。 */
    public void button(class_4185 button) {
        drawn.add(button);
    }

    /** 按顺序画出的内容：DrawnText 或 class_4185。 */
    public List<Object> drawn() {
        return Collections.unmodifiableList(drawn);
    }
}
