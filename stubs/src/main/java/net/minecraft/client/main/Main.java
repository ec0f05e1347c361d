// 替身（stand-in）：Minecraft 客户端的启动类 Main：启动类路径上的 Fabric 客户端入口，再按标准输入的事件驱动客户端。
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4185;
import net.minecraft.class_634;
import net.minecraft.class_7157;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.Connection;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * 替身宿主。每行一个事件：
 * join HOST[:PORT] | challenge JSON | command TEXT | tick | screen | key CODE | scroll AMOUNT |
 * click LABEL|N | esc | wait MS | disconnect。每行之后执行客户端排队的任务；读到 EOF 结束进程。
 * 设置（系统属性）：stub.player、stub.uuid、stub.window（宽x高）、stub.lang、stub.guiScale（0 = 自动）。
 */
public final class Main {
    private static final class_2960 CHALLENGE = new class_2960("valteren", "challenge");

    /** 坏事件或坏参数：打印一行错误，会话继续。 */
    private static final class BadEvent extends RuntimeException {
        BadEvent(String message) {
            super(message);
        }
    }

    private static Minecraft client;
    private static CommandDispatcher<FabricClientCommandSource> commands;
    private static final FabricClientCommandSource SOURCE = message -> print("[反馈] " + message.getString());

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        try {
            String version = FabricLoader.getInstance().getModContainer("minecraft")
                    .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("unknown");
            client = createClient(version);
            List<ClientModInitializer> entrypoints =
                    FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class);
            for (ClientModInitializer entrypoint : entrypoints) {
                entrypoint.onInitializeClient();
            }
            client.runTasks();
            print("[就绪] Minecraft " + version + "（替身），已启动 " + entrypoints.size() + " 个客户端入口");
        } catch (BadEvent e) {
            print("[错误] 启动失败：" + e.getMessage());
            System.exit(1);
        } catch (RuntimeException e) {
            print("[错误] 启动失败：" + e);
            e.printStackTrace();
            System.exit(1);
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                handle(line.strip());
            } catch (BadEvent e) {
                print("[错误] " + e.getMessage());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable t) {
                print("[错误] 处理「" + line.strip() + "」时出错：" + t);
                t.printStackTrace();
            }
            client.runTasks();
        }
        System.exit(0);
    }

    /** 按系统属性造出客户端；游戏目录是工作目录。 */
    private static Minecraft createClient(String version) {
        String player = System.getProperty("stub.player", "Player");
        String uuidText = System.getProperty("stub.uuid");
        UUID uuid;
        try {
            uuid = uuidText == null
                    ? UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8))
                    : UUID.fromString(uuidText);
        } catch (IllegalArgumentException e) {
            throw new BadEvent("stub.uuid 不是 UUID：" + uuidText);
        }
        String window = System.getProperty("stub.window", "854x480");
        String[] size = window.split("x", -1);
        int width = size.length == 2 ? positive(size[0]) : -1;
        int height = size.length == 2 ? positive(size[1]) : -1;
        if (width < 0 || height < 0) {
            throw new BadEvent("stub.window 应为 宽x高：" + window);
        }
        int guiScale;
        try {
            guiScale = Integer.parseInt(System.getProperty("stub.guiScale", "0"));
        } catch (NumberFormatException e) {
            guiScale = -1;
        }
        if (guiScale < 0) {
            throw new BadEvent("stub.guiScale 应为不小于 0 的整数（0 = 自动）");
        }
        File gameDir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        return new Minecraft(version, new User(player, uuid),
                new Options(System.getProperty("stub.lang", "en_us"), guiScale), gameDir,
                new Window(width, height), new PackRepository(gameDir));
    }

    private static void handle(String line) throws InterruptedException {
        if (line.isEmpty()) {
            return;
        }
        int space = line.indexOf(' ');
        String event = space < 0 ? line : line.substring(0, space);
        String arg = space < 0 ? "" : line.substring(space + 1).strip();
        switch (event) {
            case "join" -> join(arg);
            case "challenge" -> challenge(arg);
            case "command" -> command(arg);
            case "tick" -> {
                noArgument(event, arg);
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
            }
            case "screen" -> {
                noArgument(event, arg);
                screen();
            }
            case "key" -> key(number(arg, "键码"));
            case "scroll" -> scroll(arg);
            case "click" -> click(arg);
            case "esc" -> {
                noArgument(event, arg);
                key(256);
            }
            case "wait" -> client.runTasksFor(number(arg, "毫秒数"));
            case "disconnect" -> {
                noArgument(event, arg);
                connection().method_48296().method_10747(class_2561.method_43470("已退出服务器"));
            }
            default -> throw new BadEvent("未知事件：" + event);
        }
    }

    /** 进服：服务器条目与连接，再像游戏进服时那样注册客户端命令，最后触发 JOIN。 */
    private static void join(String address) {
        if (client.method_1562() != null) {
            throw new BadEvent("已连着 " + client.method_1558().field_3761 + "，先 disconnect");
        }
        int colon = address.lastIndexOf(':');
        if (address.isEmpty() || address.contains(" ") || colon == 0
                || colon > 0 && !validPort(address.substring(colon + 1))) {
            throw new BadEvent("join 的参数应为 HOST:PORT：" + address);
        }
        ClientPacketListener listener = new ClientPacketListener(new Connection());
        client.connect(new ServerData(address), listener);
        commands = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(commands, new class_7157());
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, new PacketSender() { }, client);
    }

    private static void challenge(String json) {
        if (json.isEmpty()) {
            throw new BadEvent("challenge 缺少 JSON");
        }
        connection();
        try {
            ClientPlayNetworking.receive(client, CHALLENGE, json.getBytes(StandardCharsets.UTF_8));
        } catch (IllegalStateException e) {
            throw new BadEvent(e.getMessage());
        }
    }

    private static void command(String text) {
        if (text.isEmpty()) {
            throw new BadEvent("command 缺少命令");
        }
        connection();
        try {
            commands.execute(text, SOURCE);
        } catch (IllegalArgumentException e) {
            throw new BadEvent(e.getMessage());
        }
    }

    /** 绘制当前界面，按顺序打印画出的文字与按钮。 */
    private static void screen() {
        class_437 screen = client.field_1755;
        if (screen == null) {
            print("[界面] 无");
            return;
        }
        class_332 graphics = new GuiGraphicsExtractor();
        screen.method_25394(graphics, 0, 0, 0f);
        print("[界面] " + screen.getClass().getSimpleName() + " " + screen.field_22789 + "x" + screen.field_22790
                + " " + screen.getTitle().getString());
        for (Object drawn : graphics.drawn()) {
            if (drawn instanceof class_332.DrawnText text) {
                print("[文字] " + text.x() + "," + text.y() + " " + String.format("#%08X", text.color()) + " "
                        + text.text());
            } else if (drawn instanceof class_4185 button) {
                print("[按钮 " + (screen.widgets().indexOf(button) + 1) + "] " + button.getX() + "," + button.getY()
                        + " " + button.getWidth() + "x" + button.getHeight() + " " + button.getMessage().getString());
            }
        }
    }

    private static void key(long code) {
        currentScreen().method_25404((int) code, 0, 0);
    }

    private static void scroll(String amount) {
        double vertical;
        try {
            vertical = Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            throw new BadEvent("scroll 的参数应为数字：" + amount);
        }
        if (!Double.isFinite(vertical)) {
            throw new BadEvent("scroll 的参数应为有限的数：" + amount);
        }
        class_437 screen = currentScreen();
        screen.method_25401(screen.field_22789 / 2.0, screen.field_22790 / 2.0, 0.0, vertical);
    }

    /** 按标签（或从 1 起的序号）点按钮。 */
    private static void click(String which) {
        if (which.isEmpty()) {
            throw new BadEvent("click 缺少按钮标签或序号");
        }
        List<class_4185> buttons = currentScreen().widgets();
        for (int i = 0; i < buttons.size(); i++) {
            if (which.equals(String.valueOf(i + 1)) || which.equals(buttons.get(i).getMessage().getString())) {
                buttons.get(i).onPress();
                return;
            }
        }
        throw new BadEvent("界面上没有按钮：" + which);
    }

    private static class_437 currentScreen() {
        if (client.field_1755 == null) {
            throw new BadEvent("没有打开的界面");
        }
        return client.field_1755;
    }

    private static class_634 connection() {
        class_634 handler = client.method_1562();
        if (handler == null) {
            throw new BadEvent("未连接服务器");
        }
        return handler;
    }

    private static void noArgument(String event, String arg) {
        if (!arg.isEmpty()) {
            throw new BadEvent(event + " 不带参数：" + arg);
        }
    }

    private static long number(String text, String what) {
        try {
            long value = Long.parseLong(text);
            if (value >= 0 && value <= Integer.MAX_VALUE) {
                return value;
            }
        } catch (NumberFormatException ignored) {
            // 下面统一报错
        }
        throw new BadEvent("应为不小于 0 的整数" + what + "：" + text);
    }

    private static int positive(String text) {
        try {
            int value = Integer.parseInt(text);
            return value > 0 ? value : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean validPort(String port) {
        try {
            int value = Integer.parseInt(port);
            return value >= 1 && value <= 65535;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
