// 替身（stand-in）：Fabric Loader 的 ClientModInitializer，只含本模组调用的成员。
package net.fabricmc.api;

/** 客户端入口：fabric.mod.json 的 entrypoints.client 里列出的类。 */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
