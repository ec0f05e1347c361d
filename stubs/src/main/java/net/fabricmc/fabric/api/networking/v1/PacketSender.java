// 替身（stand-in）：Fabric API 的 PacketSender，只含本模组调用的成员（本模组只接收它，不调用它的任何方法）。
package net.fabricmc.fabric.api.networking.v1;

/** 回包发送器：作为参数交给接收器与 JOIN 监听器。 */
public interface PacketSender {
}
