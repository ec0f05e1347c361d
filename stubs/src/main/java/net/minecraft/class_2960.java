// 替身（stand-in）：Minecraft 的 class_2960（Identifier），只含本模组调用的成员。
package net.minecraft;

import java.util.regex.Pattern;

/** 命名空间 id，形如 ns:path；只允许小写字母、数字与 _ - .（路径还可有 /）。 */
public class class_2960 {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    private final String namespace;
    private final String path;

    public class_2960(String namespace, String path) {
        if (!NAMESPACE.matcher(namespace).matches() || !PATH.matcher(path).matches()) {
            throw new IllegalArgumentException("非法的 id：" + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    /** MC 1.21 的构造方式。 */
    public static class_2960 method_60655(String namespace, String path) {
        return new class_2960(namespace, path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2960 other && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
