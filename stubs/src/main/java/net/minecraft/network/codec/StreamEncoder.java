// 替身（stand-in）：Minecraft 的 StreamEncoder（Mojang 名），只含本模组调用的成员。
package net.minecraft.network.codec;

/** 向缓冲写入一个值。 */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
