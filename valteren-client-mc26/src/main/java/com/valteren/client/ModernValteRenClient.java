package com.valteren.client;

import com.valteren.client.collect.GpuCollector;
import com.valteren.client.collect.HardwareProbe;
import com.valteren.client.collect.ModCollector;
import com.valteren.client.collect.ReportBuilder;
import com.valteren.client.config.ClientConfig;
import com.valteren.client.integrity.RuntimeIntegrity;
import com.valteren.client.net.Handshake;
import com.valteren.client.net.ModernNetApi;
import com.valteren.client.platform.FabricLoaderApi;
import com.valteren.client.platform.ModernClientApi;
import com.valteren.client.platform.Platform;
import com.valteren.client.util.ClientStatus;
import com.valteren.client.util.Log;
import com.valteren.client.util.SelfInfo;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.network.chat.Component;

/**
 * MC 26 的 Fabric 客户端入口（Mojang 命名）。
 *
 * <p>把 {@link FabricLoaderApi} + {@link ModernClientApi} + {@link ModernNetApi} 装进 {@link Platform}，
 * 生命周期打点与 /valteren 命令同 1.20.1 / 1.21 的入口。
 */
public class ModernValteRenClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        Platform.install(new FabricLoaderApi(), new ModernClientApi(), new ModernNetApi());
        // 启动时先取一次客户端适配。
        Platform.client();

        ClientConfig.load();
        Log.info("{} v{} 已加载（服务端对应插件：ValteRen (Plugin)）",
                SelfInfo.LABEL, SelfInfo.version());
        ClientConfig cfg = ClientConfig.get();
        String source = cfg.isSecretFromBuild() ? "构建期注入"
                : cfg.isDefaultSecret() ? "内置默认值" : "配置文件";
        Log.info("通信密钥：{}，指纹 {}（服务端日志里应出现同一个指纹）",
                source, SelfInfo.secretFingerprint(cfg.effectiveSecret()));
        // 与公开的默认通信密钥比较
        if (cfg.isDefaultSecret()) {
            Log.info("用的是公开的默认通信密钥：默认配置的服务端插件直接可用。"
                    + "若该服务端已改成自己的密钥，本客户端需要用同一串重新构建");
        } else if (cfg.isConfigSecretIgnored()) {
            Log.warn("config 里填的 secret 与模组内置的不同，已忽略配置值、改用内置密钥");
        }

        RuntimeIntegrity.start();
        ModCollector.startAsyncScan();
        HardwareProbe.warmUp(Handshake::refreshIfConnected);
        Platform.net().registerChallengeReceiver(ReportBuilder::onChallenge);

        ClientPlayConnectionEvents.JOIN.register((listener, sender, mc) -> {
            ModCollector.startAsyncScan();
            Handshake.start();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, mc) -> Handshake.reset());

        ClientTickEvents.END_CLIENT_TICK.register(mc -> GpuCollector.captureOnce());

        // /valteren 客户端自家命令：查模组状态 / 重报 / 写配置。
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
                ClientCommandManager.literal("valteren")
                        .executes(ctx -> { ctx.getSource().sendFeedback(Component.literal(ClientStatus.line())); return 1; })
                        .then(ClientCommandManager.literal("report")
                                .executes(ctx -> {
                                    Handshake.start();
                                    ctx.getSource().sendFeedback(Component.literal("[ValteRen] 已重新向服务器上报客户端信息"));
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("config")
                                .executes(ctx -> {
                                    ClientConfig.save();
                                    ctx.getSource().sendFeedback(Component.literal("[ValteRen] 配置已写入 " + ClientConfig.file()));
                                    return 1;
                                }))));
    }
}
