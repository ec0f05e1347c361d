// 替身（stand-in）：Fabric API 的 ClientPlayNetworking，只含本模组调用的成员（外加宿主投递服务端载荷用的 receive）。
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2535;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * 客户端游戏阶段的自定义频道收发，两种形式：MC 1.20.1 的「频道 + 字节缓冲」，
 * MC 1.21 / 26 的「载荷类型 + 载荷」（经 PayloadTypeRegistry 里注册的编解码器读写）。
 */
public final class ClientPlayNetworking {
    /** 频道 id → PlayChannelHandler 或 PlayPayloadHandler。 */
    private static final Map<String, Object> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /** MC 1.20.1 形式；在网络线程上调用。 */
    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }

    /** MC 1.21 / 26 形式；在客户端主线程上调用。 */
    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    /** 载荷接收时的上下文（本模组不调用它的任何方法）。 */
    public interface Context {
    }

    /** @return false 表示这个频道已有接收器（不替换） */
    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel.toString(), handler) == null;
    }

    /** @return false 表示这个载荷类型已有接收器（不替换） */
    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type,
            PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id().toString(), handler) == null;
    }

    public static void send(class_2960 channel, class_2540 buf) {
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        connection().send(channel, data);
    }

    public static void send(class_8710 payload) {
        class_2960 id = payload.method_56479().id();
        class_9139<? super RegistryFriendlyByteBuf, class_8710> codec = PayloadTypeRegistry.serverboundPlay().codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("载荷类型 " + id + " 没有注册（C2S）");
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buf, payload);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        connection().send(id, data);
    }

    private static class_2535 connection() {
        class_634 handler = class_310.method_1551().method_1562();
        if (handler == null) {
            throw new IllegalStateException("未连接服务器，不能发包");
        }
        return handler.method_48296();
    }

    /**
     * 替身内部（本模组不调用）：宿主把服务端在 channel 上发来的字节交给为它注册的接收器。
     * @throws IllegalStateException 没有接收器，或载荷形式下没有注册 S2C 编解码器
     */
    @SuppressWarnings("unchecked")
    public static void receive(class_310 client, class_2960 channel, byte[] data) {
        Object receiver = RECEIVERS.get(channel.toString());
        if (receiver == null) {
            throw new IllegalStateException("频道 " + channel + " 没有接收器");
        }
        if (receiver instanceof PlayChannelHandler handler) {
            handler.receive(client, client.method_1562(), new class_2540(Unpooled.wrappedBuffer(data)),
                    new PacketSender() { });
            return;
        }
        class_9139<? super RegistryFriendlyByteBuf, class_8710> codec = PayloadTypeRegistry.clientboundPlay().codec(channel);
        if (codec == null) {
            throw new IllegalStateException("载荷类型 " + channel + " 没有注册（S2C），无法解码");
        }
        class_8710 payload = codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(data)));
        ((PlayPayloadHandler<class_8710>) receiver).receive(payload, new Context() { });
    }
}
