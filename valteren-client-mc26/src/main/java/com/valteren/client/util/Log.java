package com.valteren.client.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模组日志：经游戏自带的 SLF4J 输出，记录器名 {@code ValteRen}，消息用 {@code {}} 占位。
 */
public final class Log {

    private static final Logger LOGGER = LoggerFactory.getLogger("ValteRen");

    private Log() {
    }

    public static void debug(String message, Object... args) {
        LOGGER.debug(message, args);
    }

    public static void info(String message, Object... args) {
        LOGGER.info(message, args);
    }

    public static void warn(String message, Object... args) {
        LOGGER.warn(message, args);
    }

    /** 记录错误及其堆栈。 */
    public static void error(String message, Throwable error) {
        LOGGER.error(message, error);
    }
}
