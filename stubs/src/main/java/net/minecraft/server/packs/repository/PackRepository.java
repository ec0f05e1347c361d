// 替身（stand-in）：Minecraft 的 PackRepository（Mojang 名），只含本模组调用的成员；即 class_3283。
package net.minecraft.server.packs.repository;

import java.io.File;
import java.util.Collection;

import net.minecraft.class_3283;

/** 资源包管理器的 Mojang 名。 */
public class PackRepository extends class_3283 {
    public PackRepository(File gameDir) {
        super(gameDir);
    }

    public Collection<String> getSelectedIds() {
        return method_29210();
    }
}
