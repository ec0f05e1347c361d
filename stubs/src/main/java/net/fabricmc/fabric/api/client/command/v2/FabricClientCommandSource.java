// 替身（stand-in）：Fabric API 的 FabricClientCommandSource，只含本模组调用的成员。
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_2561;

/** 客户端命令的执行者：反馈显示给玩家。 */
public interface FabricClientCommandSource {
    void sendFeedback(class_2561 message);
}
