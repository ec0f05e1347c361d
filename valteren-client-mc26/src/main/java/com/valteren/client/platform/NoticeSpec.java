package com.valteren.client.platform;

/** 说明弹窗的内容与三个回调（接受 / 拒绝 / 稍后再决定）。 */
public record NoticeSpec(String title, String body, String acceptLabel, String declineLabel, boolean showDecline,
        Runnable onAccept, Runnable onDecline, Runnable onDismiss) {
}
