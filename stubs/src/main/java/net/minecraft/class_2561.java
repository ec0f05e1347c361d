// 替身（stand-in）：Minecraft 的 class_2561（Text），只含本模组调用的成员（外加取字符串的 getString）。
package net.minecraft;

import java.util.Objects;

/** 一段文本（替身只有纯文字）。 */
public class class_2561 {
    private final String text;

    protected class_2561(String text) {
        this.text = Objects.requireNonNull(text);
    }

    /** 字面文本。 */
    public static class_2561 method_43470(String text) {
        return new class_2561(text);
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
