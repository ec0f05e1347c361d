// 替身（stand-in）：Minecraft 的 Options（Mojang 名），只含本模组调用的成员；即 class_315。
package net.minecraft.client;

import net.minecraft.class_315;

/** 游戏选项的 Mojang 名。 */
public class Options extends class_315 {
    /** 语言代码；与 field_1883 同值。 */
    public String languageCode;

    public Options(String languageCode, int guiScale) {
        super(languageCode, new OptionInstance<>(guiScale));
        this.languageCode = languageCode;
    }

    public OptionInstance<Integer> guiScale() {
        return (OptionInstance<Integer>) method_42474();
    }
}
