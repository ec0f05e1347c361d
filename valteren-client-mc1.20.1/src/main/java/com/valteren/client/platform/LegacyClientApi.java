/*
 * Implements ClientApi by reading the Minecraft client instance and GLFW. Each getter catches
 * Throwable and returns a fallback, such as "", null, false, an empty list or new File("."), so
 * callers see a default instead of an exception. The resource-pack list is read by reflection,
 * trying several method names in turn. runOnClient, disconnect-free screen actions
 * openNoticeScreen and closeScreen have no catch, so failures in them reach the caller.
 */
package com.valteren.client.platform;

import com.valteren.client.ui.NoticeScreen;
import com.valteren.client.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_642;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;

/**
 * {@link ClientApi} 的旧版实现：仅在此处读 Minecraft 客户端 / LWJGL，
 * 以便 {@code client/} 其他类型不必 import MC。
 */
public final class LegacyClientApi implements ClientApi {

    /** 资源包管理器上可能存在的方法名；依次尝试，第一个返回集合的生效。 */
    private static final String[] ENABLED_PACK_METHODS = {"method_29210", "getEnabledIds", "getEnabledNames"};

    /**
     * The client instance is fetched again on every call rather than cached.
     */
    private static class_310 mc() {
        return class_310.method_1551();
    }

    @Override
    public String gameVersion() {
        try {
            // Fails to "" rather than null, unlike the user getters below.
            return mc().method_1515();
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public String userName() {
        try {
            // Returns null both when method_1548() is null and when the read throws.
            return mc().method_1548() == null ? null : mc().method_1548().method_1676();
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String userUuid() {
        try {
            // Both method_1548() and its method_44717() are null-checked before toString, so
            // either missing gives null.
            return mc().method_1548() != null && mc().method_1548().method_44717() != null
                    ? mc().method_1548().method_44717().toString() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public String languageCode() {
        try {
            return mc().field_1690.field_1883;
        } catch (Throwable t) {
            return "";
        }
    }

    @Override
    public File gameDir() {
        try {
            return mc().field_1697;
        } catch (Throwable t) {
            // Falls back to a path relative to the working directory.
            return new File(".");
        }
    }

    @Override
    public boolean singleplayer() {
        try {
            return mc().method_1542();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public boolean connected() {
        try {
            // 有网络连接且不是单人游戏才算连上服务器。
            return mc().method_1562() != null && !mc().method_1542();
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public String serverAddress() {
        try {
            class_642 info = mc().method_1558();
            // A null method_1558() result means there is no address, so null is returned.
            return info == null ? null : info.field_3761;
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public List<String> enabledResourcePacks() {
        // The same list is returned on every path, so callers get an empty list, never null. If
        // iteration throws midway, it may hold only part of the entries.
        List<String> out = new ArrayList<>();
        try {
            Object mgr = mc().method_1520();
            if (mgr == null) return out;
            for (String m : ENABLED_PACK_METHODS) {
                // Only NoSuchMethodException moves on to the next name. Any other failure, such as
                // an exception thrown by the invoked method, goes to the outer catch and stops the
                // search.
                try {
                    Method method = mgr.getClass().getMethod(m);
                    Object v = method.invoke(mgr);
                    // A method that exists but returns a non-Collection is skipped as well. For
                    // example, if method_29210 is missing and getEnabledIds returns two ids, both
                    // are added and the search stops.
                    if (v instanceof Collection<?> col) {
                        for (Object o : col) if (o != null) out.add(String.valueOf(o));
                        return out;
                    }
                } catch (NoSuchMethodException ignored) {
                    // 没有这个方法，试下一个名字
                }
            }
        } catch (Throwable t) {
            Log.debug("读取资源包列表失败: {}", t.toString());
        }
        return out;
    }

    @Override
    public WindowInfo window() {
        try {
            class_1041 w = mc().method_22683();
            // If reading the window or the GUI scale fails, the whole result is null.
            int guiScale = mc().field_1690.method_42474().method_41753();
            return new WindowInfo(w.method_4480(), w.method_4507(),
                    w.method_4489(), w.method_4506(), w.method_4498(), guiScale);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public Displays displays() {
        try {
            // A null count means enumeration threw, while 0 means GLFW returned no monitor buffer.
            Integer count = null;
            GLFWVidMode vm = null;
            try {
                PointerBuffer monitors = GLFW.glfwGetMonitors();
                count = monitors == null ? 0 : monitors.remaining();
                vm = GLFW.glfwGetVideoMode(GLFW.glfwGetPrimaryMonitor());
            } catch (Throwable t) {
                Log.debug("枚举显示器失败: {}", t.toString());
            }
            // If glfwGetMonitors throws, count and vm are both null and the result is null. If
            // only the video mode is missing, a Displays holding just the count is returned.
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
        // There is no catch here; the task is handed to the client's execute.
        mc().execute(task);
    }

    @Override
    public void disconnect(String reason) {
        try {
            // Does nothing when method_1562() is null; errors are only logged at debug level.
            if (mc().method_1562() != null) {
                mc().method_1562().method_48296().method_10747(class_2561.method_43470(reason));
            }
        } catch (Throwable t) {
            Log.debug("主动断开连接失败：{}", t.toString());
        }
    }

    @Override
    public boolean noticeScreenOpen() {
        try {
            // True only when the current screen is a NoticeScreen. Any other screen, or none,
            // gives false.
            return mc().field_1755 instanceof NoticeScreen;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void openNoticeScreen(NoticeSpec spec) {
        // All labels and callbacks from the spec are passed through unchanged.
        NoticeScreen screen = new NoticeScreen(
                spec.title(), spec.body(),
                spec.acceptLabel(), spec.declineLabel(), spec.showDecline(),
                spec.onAccept(), spec.onDecline(), spec.onDismiss());
        mc().method_1507(screen);
        // The layout is logged only after the screen has been set on the client.
        Log.debug("说明弹窗排版：{}", screen.describeLayout());
    }

    @Override
    public void closeScreen() {
        // Uses the same setter as openNoticeScreen, with null meaning no screen.
        mc().method_1507(null);
    }
}
