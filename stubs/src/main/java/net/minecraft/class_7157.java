// 替身（stand-in）：Minecraft 的 class_7157（CommandRegistryAccess），只含本模组调用的成员（本模组不调用它的任何方法）。
package net.minecraft;

/** 命令注册时可查的注册表（替身没有注册表）。 */
public final class class_7157 {
}
