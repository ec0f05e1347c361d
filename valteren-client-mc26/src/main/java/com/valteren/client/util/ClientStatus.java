/*
 * Builds a single status message for the player by reading the handshake challenge flag and the
 * notice-consent flags afresh on each call.
 */
package com.valteren.client.util;

import com.valteren.client.net.Handshake;
import com.valteren.client.net.NoticeGate;

/**
 * Client-side status summary used for user feedback.
 */
public final class ClientStatus {

    private ClientStatus() {}

    public static String line() {
        boolean challenge = Handshake.isChallengeReceived();
        // The note that the server requires acceptance is appended only after the player has
        // accepted.
        String consent = NoticeGate.hasAccepted()
                ? "已接受信息采集说明" + (NoticeGate.serverRequiresAccept() ? "（服务器要求必须接受）" : "")
                : "尚未接受信息采集说明（首次进服会弹窗）";
        return "[ValteRen] 状态："
                + (challenge ? "已收到服务器挑战码" : "尚未收到服务器响应")
                + "；" + consent
                + "（服务器未安装 ValteRen 插件时无需理会）";
    }
}
