package com.valteren.client.platform;

import java.io.File;
import java.util.List;

/** 游戏客户端适配：各 Minecraft 版本各有一份实现，其余代码不 import MC。 */
public interface ClientApi {

    String gameVersion();

    String userName();

    String userUuid();

    String languageCode();

    File gameDir();

    boolean singleplayer();

    /** 已连上服务器（不含单人游戏）。 */
    boolean connected();

    /** 当前服务器地址（HOST[:PORT]）；未连服时为 null。 */
    String serverAddress();

    List<String> enabledResourcePacks();

    WindowInfo window();

    Displays displays();

    /** 把任务交给客户端主线程执行。 */
    void runOnClient(Runnable task);

    void disconnect(String reason);

    boolean noticeScreenOpen();

    void openNoticeScreen(NoticeSpec spec);

    void closeScreen();
}
