// 替身（stand-in）：Fabric Loader 的 ModEnvironment，只含本模组调用的成员。
package net.fabricmc.loader.api.metadata;

/** fabric.mod.json 的 environment："client"、"server" 或 "*"。 */
public enum ModEnvironment {
    CLIENT, SERVER, UNIVERSAL
}
