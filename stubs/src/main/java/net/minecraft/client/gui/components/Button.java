// 替身（stand-in）：Minecraft 的 Button（Mojang 名），只含本模组调用的成员；即 class_4185。
package net.minecraft.client.gui.components;

import net.minecraft.class_4185;
import net.minecraft.network.chat.Component;

/** 按钮的 Mojang 名。 */
public class Button extends class_4185 {
    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, button -> onPress.onPress((Button) button));
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    /** 构造器：默认 150x20，位于 (0,0)。 */
    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;
        private int height = 20;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(x, y, width, height, message, onPress);
        }
    }
}
