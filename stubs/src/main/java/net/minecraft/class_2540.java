// 替身（stand-in）：Minecraft 的 class_2540（PacketByteBuf），只含本模组调用的成员。
package net.minecraft;

import io.netty.buffer.ByteBuf;

/** 包缓冲：包着一个 netty ByteBuf，读写都落到它上面。 */
public class class_2540 {
    private final ByteBuf source;

    public class_2540(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    /** 读出 length 个字节，放进一个新缓冲。 */
    public ByteBuf readBytes(int length) {
        return source.readBytes(length);
    }

    /** 读满 dst。 */
    public class_2540 readBytes(byte[] dst) {
        source.readBytes(dst);
        return this;
    }

    public class_2540 writeBytes(byte[] src) {
        source.writeBytes(src);
        return this;
    }

    /** 读满 dst（MC 1.21 的名字）。 */
    public class_2540 method_52979(byte[] dst) {
        return readBytes(dst);
    }

    /** 写入 src（MC 1.21 的名字）。 */
    public class_2540 method_52983(byte[] src) {
        return writeBytes(src);
    }
}
