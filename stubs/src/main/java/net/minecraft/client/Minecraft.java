// 替身（stand-in）：Minecraft 的 Minecraft（Mojang 名），只含本模组调用的成员；与 class_310 是同一个客户端。
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;

import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.server.packs.repository.PackRepository;

/** 游戏客户端的 Mojang 名：方法都转到 class_310 的同一份状态上。 */
public class Minecraft extends class_310 {
    public final Options options;
    public final File gameDirectory;
    /** 当前界面；与 field_1755 同步（不是 Screen 的界面记为 null）。 */
    public Screen screen;

    public Minecraft(String gameVersion, User user, Options options, File gameDirectory, Window window,
            PackRepository resourcePacks) {
        super(gameVersion, user, options, gameDirectory, window, resourcePacks, new Font());
        this.options = options;
        this.gameDirectory = gameDirectory;
    }

    public static Minecraft getInstance() {
        return (Minecraft) method_1551();
    }

    public String getLaunchedVersion() {
        return method_1515();
    }

    public User getUser() {
        return (User) method_1548();
    }

    public boolean isLocalServer() {
        return method_1542();
    }

    public ClientPacketListener getConnection() {
        return (ClientPacketListener) method_1562();
    }

    public ServerData getCurrentServer() {
        return (ServerData) method_1558();
    }

    public PackRepository getResourcePackRepository() {
        return (PackRepository) method_1520();
    }

    public Window getWindow() {
        return (Window) method_22683();
    }

    public void setScreen(Screen screen) {
        method_1507(screen);
    }

    @Override
    public void method_1507(class_437 screen) {
        super.method_1507(screen);
        this.screen = field_1755 instanceof Screen current ? current : null;
    }
}
