package com.valteren.client.platform;

/** 显示器数量与主显示器的视频模式；读不到的项为 null。 */
public record Displays(Integer count, Integer width, Integer height, Integer refreshRate, Integer redBits,
        Integer greenBits, Integer blueBits) {
}
