// 替身（stand-in）：Fabric API 的 PayloadTypeRegistry，只含本模组调用的成员（外加按 id 取编解码器的 codec）。
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * 自定义载荷类型表：每个方向一张，id → 编解码器。playC2S / serverboundPlay 是同一张表的
 * 两个名字（MC 1.21 与 MC 26 的叫法），playS2C / clientboundPlay 同理。
 */
public final class PayloadTypeRegistry<B extends class_2540> {
    private static final Map<String, class_9139<?, ?>> C2S = new ConcurrentHashMap<>();
    private static final Map<String, class_9139<?, ?>> S2C = new ConcurrentHashMap<>();

    private final Map<String, class_9139<?, ?>> codecs;

    private PayloadTypeRegistry(Map<String, class_9139<?, ?>> codecs) {
        this.codecs = codecs;
    }

    public static PayloadTypeRegistry<class_9129> playC2S() {
        return new PayloadTypeRegistry<>(C2S);
    }

    public static PayloadTypeRegistry<class_9129> playS2C() {
        return new PayloadTypeRegistry<>(S2C);
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return new PayloadTypeRegistry<>(C2S);
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return new PayloadTypeRegistry<>(S2C);
    }

    /** @throws IllegalArgumentException 这个 id 已经注册过 */
    public <T extends class_8710> class_8710.class_9154<T> register(class_8710.class_9154<T> id,
            class_9139<? super B, T> codec) {
        if (codecs.putIfAbsent(id.id().toString(), codec) != null) {
            throw new IllegalArgumentException("载荷类型 " + id.id() + " 已经注册过");
        }
        return id;
    }

    /**
     * 替身内部（本模组不调用）：取某个 id 的编解码器，没有时为 null。
     * 两种叫法注册的编解码器都能读写 RegistryFriendlyByteBuf，收发时都用它。
     */
    @SuppressWarnings("unchecked")
    public class_9139<? super B, class_8710> codec(class_2960 id) {
        return (class_9139<? super B, class_8710>) codecs.get(id.toString());
    }
}
