// 替身（stand-in）：Minecraft 的 Identifier（Mojang 名），只含本模组调用的成员；即 class_2960。
package net.minecraft.resources;

import net.minecraft.class_2960;

/** 命名空间 id 的 Mojang 名。 */
public class Identifier extends class_2960 {
    private Identifier(String namespace, String path) {
        super(namespace, path);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }
}
