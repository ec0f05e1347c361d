// 替身（stand-in）：Minecraft 的 StreamDecoder（Mojang 名），只含本模组调用的成员。
package net.minecraft.network.codec;

/** 从缓冲读出一个值。 */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buf);
}
