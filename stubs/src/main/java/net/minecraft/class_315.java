// 替身（stand-in）：Minecraft 的 class_315（GameOptions），只含本模组调用的成员。
package net.minecraft;

/** 游戏选项：语言与界面缩放（0 = 自动）。 */
public class class_315 {
    /** 语言代码，如 zh_cn。 */
    public String field_1883;
    private final class_7172<Integer> guiScale;

    public class_315(String language, class_7172<Integer> guiScale) {
        this.field_1883 = language;
        this.guiScale = guiScale;
    }

    /** 界面缩放选项。 */
    public class_7172<Integer> method_42474() {
        return guiScale;
    }
}
