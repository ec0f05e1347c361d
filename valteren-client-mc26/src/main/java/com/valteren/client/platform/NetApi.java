package com.valteren.client.platform;

import java.util.function.Consumer;

/** 频道收发适配：valteren:announce / valteren:challenge / valteren:report。 */
public interface NetApi {

    /** 注册挑战接收器，收到的 JSON 交给 handler。 */
    void registerChallengeReceiver(Consumer<String> handler);

    void sendAnnounce(String json);

    void sendReportChunk(String json);
}
