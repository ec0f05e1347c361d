// 替身（stand-in）：Minecraft 的 class_4185（ButtonWidget），只含本模组调用的成员（外加宿主点按它用的方法）。
package net.minecraft;

/** 按钮：位置、大小、标签与按下时的动作。 */
public class class_4185 {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final class_2561 message;
    private final class_4241 onPress;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
        this.onPress = onPress;
    }

    /** 按钮构造器。 */
    public static class_7840 method_46430(class_2561 message, class_4241 onPress) {
        return new class_7840(message, onPress);
    }

    /** 画按钮。 */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.button(this);
    }

    // ---- 替身内部（本模组不调用） ----

    public void onPress() {
        onPress.onPress(this);
    }

    public class_2561 getMessage() {
        return message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** 按下时的动作。 */
    @FunctionalInterface
    public interface class_4241 {
        void onPress(class_4185 button);
    }

    /** 构造器：默认 150x20，位于 (0,0)。 */
    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        class_7840(class_2561 message, class_4241 onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /** 位置与大小。 */
        public class_7840 method_46434(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        /** 造出按钮。 */
        public class_4185 method_46431() {
            return new class_4185(x, y, width, height, message, onPress);
        }
    }
}
