// 替身（stand-in）：Minecraft 的 KeyEvent（Mojang 名），只含本模组调用的成员。
package net.minecraft.client.input;

/** 一次按键：GLFW 键码、扫描码与修饰键。 */
public record KeyEvent(int key, int scancode, int modifiers) {
}
