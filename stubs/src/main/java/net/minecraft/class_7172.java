// 替身（stand-in）：Minecraft 的 class_7172（SimpleOption），只含本模组调用的成员。
package net.minecraft;

/** 一个选项的值。 */
public class class_7172<T> {
    private final T value;

    public class_7172(T value) {
        this.value = value;
    }

    /** 当前值。 */
    public T method_41753() {
        return value;
    }
}
