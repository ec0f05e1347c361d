package com.valteren.client.net;

/**
 * LG 上报频道常量。
 */
public final class ReportProtocol {
    private ReportProtocol() {
    }

    public static final String NAMESPACE = "valteren";

    public static final String CHANNEL_ANNOUNCE = "announce";
    public static final String CHANNEL_CHALLENGE = "challenge";
    public static final String CHANNEL_REPORT = "report";

    /** 协议版本。 */
    public static final int VERSION = 1;

    /** 上报格式标识。 */
    public static final int FORMAT = 2;

    /** 单个上报分块的最大字符数。 */
    public static final int CHUNK_CHARS = 16_000;
    /** 单次上报的最大分块数。 */
    public static final int MAX_CHUNKS = 128;

    /** 上报 JSON 的最大字符数。 */
    public static final int MAX_JSON_CHARS = 1_048_576;
}
