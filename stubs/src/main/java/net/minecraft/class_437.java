// 替身（stand-in）：Minecraft 的 class_437（Screen），只含本模组调用的成员（外加宿主初始化、列出按钮用的方法）。
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 界面：标题、尺寸、字体与按钮；默认处理 ESC 关闭与绘制按钮。 */
public abstract class class_437 {
    private final class_2561 title;
    private final List<class_4185> widgets = new ArrayList<>();
    private class_310 client;
    /** 字体。 */
    protected class_327 field_22793;
    /** 宽（缩放后）。 */
    public int field_22789;
    /** 高（缩放后）。 */
    public int field_22790;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    /** 初始化钩子：子类在这里排版、加按钮。 */
    protected void method_25426() {
    }

    /** 加一个按钮（既画也可点）。 */
    protected <T extends class_4185> T method_37063(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** 绘制：默认把按钮画上去。 */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_4185 widget : widgets) {
            widget.method_25394(context, mouseX, mouseY, delta);
        }
    }

    /** 按键：ESC（256）且 method_25422() 为真时关闭界面。 */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    /** 滚轮（MC 1.20.1 形式）：默认不处理。 */
    public boolean method_25401(double mouseX, double mouseY, double amount) {
        return false;
    }

    /** 滚轮（MC 1.21 形式）：默认交给 1.20.1 形式处理竖直量。 */
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return method_25401(mouseX, mouseY, verticalAmount);
    }

    /** ESC 是否关闭界面。 */
    public boolean method_25422() {
        return true;
    }

    /** 关闭：回到没有界面。 */
    public void method_25419() {
        client.method_1507(null);
    }

    /** 是否暂停游戏。 */
    public boolean method_25421() {
        return true;
    }

    // ---- 替身内部（本模组不调用） ----

    /** 游戏切换到本界面时调用：记下尺寸与字体，清掉旧按钮，再调初始化钩子。 */
    public final void init(class_310 client, int width, int height) {
        this.client = client;
        this.field_22793 = client.font;
        this.field_22789 = width;
        this.field_22790 = height;
        widgets.clear();
        method_25426();
    }

    public class_2561 getTitle() {
        return title;
    }

    /** 已加的按钮，按加入顺序。 */
    public List<class_4185> widgets() {
        return Collections.unmodifiableList(widgets);
    }
}
