// 替身（stand-in）：Fabric Loader 的 CustomValue，只含本模组调用的成员。
package net.fabricmc.loader.api.metadata;

import com.google.gson.JsonElement;

/** fabric.mod.json 的 custom 段里的一个值。 */
public final class CustomValue {
    private final JsonElement value;

    public CustomValue(JsonElement value) {
        this.value = value;
    }

    /** 值不是字符串时抛 ClassCastException，与加载器一致。 */
    public String getAsString() {
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return value.getAsString();
        }
        throw new ClassCastException("custom 值不是字符串：" + value);
    }
}
