// 替身（stand-in）：Fabric Loader 的 Version，只含本模组调用的成员。
package net.fabricmc.loader.api;

/** 模组版本：替身不解析语义化版本，原样保存 fabric.mod.json 里的字符串。 */
public final class Version {
    private final String text;

    public Version(String text) {
        this.text = text;
    }

    public String getFriendlyString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
