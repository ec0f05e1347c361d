package com.valteren.client.platform;

import com.mojang.blaze3d.platform.Window;
import com.valteren.client.ui.NoticeScreen;
import com.valteren.client.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;

/**
 * {@link ClientApi} 的 MC 26 实现（Mojang 命名）：仅在此处读 Minecraft 客户端 / LWJGL，
 * 说明弹窗用同包版本的 {@link NoticeScreen}。
 */
public final class ModernClientApi implements ClientApi {

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    @Override
    public String gameVersion() {
        try {
            return mc().getLaunchedVersion();
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public String userName() {
        try {
            return mc().getUser() == null ? null : mc().getUser().getName();
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String userUuid() {
        try {
            return mc().getUser() != null && mc().getUser().getProfileId() != null
                    ? mc().getUser().getProfileId().toString() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String languageCode() {
        try {
            return mc().options.languageCode;
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public File gameDir() {
        try {
            return mc().gameDirectory;
        } catch (Throwable t) {
            return new File(".");
        }
    }

    @Override
    public boolean singleplayer() {
        try {
            return mc().isLocalServer();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean connected() {
        try {
            // 有网络连接且不是单人游戏才算连上服务器。
            return mc().getConnection() != null && !mc().isLocalServer();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public String serverAddress() {
        try {
            ServerData info = mc().getCurrentServer();
            return info == null ? null : info.ip;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public List<String> enabledResourcePacks() {
        List<String> out = new ArrayList<>();
        try {
            for (String id : mc().getResourcePackRepository().getSelectedIds()) {
                if (id != null) out.add(id);
            }
        } catch (Throwable t) {
            Log.debug("读取资源包列表失败: {}", t.toString());
        }
        return out;
    }

    @Override
    public WindowInfo window() {
        try {
            Window w = mc().getWindow();
            return new WindowInfo(w.getScreenWidth(), w.getScreenHeight(),
                    w.getWidth(), w.getHeight(), w.isFullscreen(), mc().options.guiScale().get());
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public Displays displays() {
        try {
            Integer count = null;
            GLFWVidMode vm = null;
            try {
                PointerBuffer monitors = GLFW.glfwGetMonitors();
                count = monitors == null ? 0 : monitors.remaining();
                vm = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
            } catch (Throwable t) {
                Log.debug("枚举显示器失败: {}", t.toString());
            }
            if (vm == null) {
                return count == null ? null : new Displays(count, null, null, null, null, null, null);
            }
            return new Displays(count, vm.width(), vm.height(), vm.refreshRate(),
                    vm.redBits(), vm.greenBits(), vm.blueBits());
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public void runOnClient(Runnable task) {
        mc().execute(task);
    }

    @Override
    public void disconnect(String reason) {
        try {
            if (mc().getConnection() != null) {
                mc().getConnection().getConnection().disconnect(Component.literal(reason));
            }
        } catch (Throwable t) {
            Log.debug("主动断开连接失败：{}", t.toString());
        }
    }

    @Override
    public boolean noticeScreenOpen() {
        try {
            return mc().screen instanceof NoticeScreen;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void openNoticeScreen(NoticeSpec spec) {
        NoticeScreen screen = new NoticeScreen(spec, null);
        mc().setScreen(screen);
        Log.debug("说明弹窗排版：{}", screen.describeLayout());
    }

    @Override
    public void closeScreen() {
        mc().setScreen(null);
    }
}
