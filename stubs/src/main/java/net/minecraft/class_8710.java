// 替身（stand-in）：Minecraft 的 class_8710（CustomPayload），只含本模组调用的成员（外加取 id 的 id()）。
package net.minecraft;

/** 自定义载荷：每种载荷有一个类型（id）。 */
public interface class_8710 {
    /** 本载荷的类型。 */
    class_9154<? extends class_8710> method_56479();

    /** 载荷类型：一个 id。 */
    class class_9154<T extends class_8710> {
        private final class_2960 id;

        public class_9154(class_2960 id) {
            this.id = id;
        }

        public class_2960 id() {
            return id;
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }
}
