package com.valteren.client.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valteren.client.config.ClientConfig;
import com.valteren.client.platform.ClientApi;
import com.valteren.client.platform.NoticeSpec;
import com.valteren.client.platform.Platform;
import com.valteren.client.util.Log;

/**
 * 上报前的"信息采集说明"确认门。
 * <p>
 * 挑战中带有说明及其 hash，且该 hash 与已接受的 hash 不同时，拉起说明页并暂停上报，
 * 等待玩家选择。接受后记录 hash 并存盘，再重新握手；拒绝则断开连接；稍后再决定只关闭说明页。
 */
public final class NoticeGate {

    private static final String TITLE = "ValteRen — 信息采集说明";
    private static final String ACCEPT = "我已充分阅读并接受上述全部内容";
    private static final String DECLINE = "不同意并退出服务器";
    private static final String DECLINE_REASON = "你未接受本服务器的信息采集说明，已断开连接。";

    private static volatile boolean screenOpen;

    /** 最近一次挑战中的 {@code requireAccept} 标志（由 checkConsent 更新）。 */
    private static volatile boolean serverRequiresAccept;

    private NoticeGate() {
    }

    public static boolean serverRequiresAccept() {
        return serverRequiresAccept;
    }

    /** @return true 可以上报；false 本次暂停上报等待用户选择。 */
    public static boolean checkConsent(JsonObject challenge) {
        JsonElement req = challenge.get("requireAccept");
        serverRequiresAccept = req != null && !req.isJsonNull() && req.getAsBoolean();
        String notice = asString(challenge, "notice");
        String hash = asString(challenge, "noticeHash");
        if (notice == null || notice.isEmpty() || hash == null || hash.isEmpty()) {
            return true; // 服务端无说明 → 无需确认，直接上报
        }
        ClientConfig config = ClientConfig.get();
        if (hash.equals(config.acceptedNoticeHash)) {
            return true; // 已接受过本说明，不再弹窗
        }
        open(notice, hash);
        return false;
    }

    /** 是否记录过任何已接受的说明 hash。 */
    public static boolean hasAccepted() {
        return ClientConfig.get().acceptedNoticeHash != null
                && !ClientConfig.get().acceptedNoticeHash.isEmpty();
    }

    private static void open(String notice, String hash) {
        if (screenOpen) {
            return;
        }
        screenOpen = true;
        Log.info("需要玩家先阅读并接受信息采集说明（未接受前不会上报任何数据）");
        ClientApi client = Platform.client();
        client.runOnClient(() -> {
            if (client.noticeScreenOpen()) {
                screenOpen = false;
                return;
            }
            client.openNoticeScreen(new NoticeSpec(TITLE, notice, ACCEPT, DECLINE,
                    true,
                    () -> accept(hash),
                    NoticeGate::decline,
                    NoticeGate::dismiss));
        });
    }

    /** 接受：记录 hash 与时间并存盘，关闭说明页后重新握手。 */
    private static void accept(String hash) {
        screenOpen = false;
        ClientConfig config = ClientConfig.get();
        config.acceptedNoticeHash = hash;
        config.acceptedNoticeAt = System.currentTimeMillis();
        ClientConfig.save();
        Log.info("已记录玩家接受信息采集说明，开始上报");
        Platform.client().closeScreen();
        Handshake.start();
    }

    /** 拒绝：关闭说明页并断开连接，不记录接受。 */
    private static void decline() {
        screenOpen = false;
        Log.info("玩家拒绝信息采集说明，断开连接");
        ClientApi client = Platform.client();
        client.closeScreen();
        client.disconnect(DECLINE_REASON);
        Log.info("已退出到标题界面；若仍在服务器中请手动退出");
    }

    /** 稍后再决定：本次只关闭，不断连也不接受。 */
    private static void dismiss() {
        screenOpen = false;
        Log.info("玩家选择了稍后再决定，本次不会上报任何数据");
    }

    private static String asString(JsonObject parent, String key) {
        JsonElement element = parent.get(key);
        return (element == null || element.isJsonNull()) ? null : element.getAsString();
    }
}
