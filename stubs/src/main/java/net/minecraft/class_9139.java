// 替身（stand-in）：Minecraft 的 class_9139（PacketCodec），只含本模组调用的成员。
package net.minecraft;

import java.util.function.Function;

/** 包编解码器：从缓冲 B 读出 / 向它写入一个 V。 */
public interface class_9139<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /** 单字段组合：用 codec 读写字段，from 从值取字段，to 由字段造值。 */
    static <B, C, T1> class_9139<B, C> method_56434(class_9139<? super B, T1> codec, Function<C, T1> from,
            Function<T1, C> to) {
        return new class_9139<B, C>() {
            @Override
            public C decode(B buf) {
                return to.apply(codec.decode(buf));
            }

            @Override
            public void encode(B buf, C value) {
                codec.encode(buf, from.apply(value));
            }
        };
    }
}
