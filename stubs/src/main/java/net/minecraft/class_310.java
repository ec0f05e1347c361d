// 替身（stand-in）：Minecraft 的 class_310（MinecraftClient），只含本模组调用的成员（外加宿主驱动它用的几个方法）。
package net.minecraft;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * 游戏客户端：会话、选项、窗口、资源包、当前界面、到服务器的连接，以及客户端线程的任务队列。
 * 替身没有内置服务端（不能单人游戏）。实例由宿主（net.minecraft.client.main.Main）创建。
 */
public class class_310 implements Executor {
    private static volatile class_310 instance;

    /** 选项。 */
    public final class_315 field_1690;
    /** 游戏目录。 */
    public final File field_1697;
    /** 当前界面；null 表示没有界面。 */
    public class_437 field_1755;

    final class_327 font;
    private final String gameVersion;
    private final class_320 session;
    private final class_1041 window;
    private final class_3283 resourcePacks;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private volatile class_634 connection;
    private volatile class_642 server;

    protected class_310(String gameVersion, class_320 session, class_315 options, File runDir, class_1041 window,
            class_3283 resourcePacks, class_327 font) {
        this.gameVersion = gameVersion;
        this.session = session;
        this.field_1690 = options;
        this.field_1697 = runDir;
        this.window = window;
        this.resourcePacks = resourcePacks;
        this.font = font;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    /** 游戏版本。 */
    public String method_1515() {
        return gameVersion;
    }

    /** 登录会话。 */
    public class_320 method_1548() {
        return session;
    }

    /** 是否在单人游戏（内置服务端）：替身没有内置服务端。 */
    public boolean method_1542() {
        return false;
    }

    /** 到服务器的网络处理器；未连接时为 null。 */
    public class_634 method_1562() {
        return connection;
    }

    /** 当前服务器条目；未连接时为 null。 */
    public class_642 method_1558() {
        return server;
    }

    /** 资源包管理器。 */
    public class_3283 method_1520() {
        return resourcePacks;
    }

    /** 窗口。 */
    public class_1041 method_22683() {
        return window;
    }

    /** 把任务交给客户端线程：总是排队，由客户端循环稍后执行。 */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** 切换界面：新界面按窗口缩放后的尺寸初始化；换下的界面不会收到关闭回调。 */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            int scale = window.scaleFactor(field_1690.method_42474().method_41753());
            screen.init(this, window.scaledWidth(scale), window.scaledHeight(scale));
        }
    }

    // ---- 替身内部（本模组不调用）：宿主的客户端循环 ----

    /** 执行排队的任务，直到队列为空（执行中新排入的也算）。 */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            run(task);
        }
    }

    /** 在给定的毫秒数内等着，随到随执行任务。 */
    public void runTasksFor(long millis) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        long left;
        while ((left = deadline - System.nanoTime()) > 0) {
            Runnable task = tasks.poll(left, TimeUnit.NANOSECONDS);
            if (task != null) {
                run(task);
            }
        }
        runTasks();
    }

    private static void run(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            System.out.println("[错误] 客户端任务出错：" + t);
            t.printStackTrace();
        }
    }

    /** 进服：记下服务器条目与网络处理器。 */
    public void connect(class_642 server, class_634 connection) {
        this.server = server;
        this.connection = connection;
    }

    /**
     * 连接已关闭：打印原因，触发 Fabric API 的 DISCONNECT，清掉连接；
     * 像游戏离开服务器时一样换下当前界面（不调用它的关闭回调）。
     */
    void disconnected(class_2535 closed, class_2561 reason) {
        class_634 handler = connection;
        if (handler == null || handler.method_48296() != closed) {
            return;
        }
        System.out.println("[断开] " + reason.getString());
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(handler, this);
        connection = null;
        server = null;
        method_1507(null);
    }
}
