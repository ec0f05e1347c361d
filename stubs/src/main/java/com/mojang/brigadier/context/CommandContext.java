// 替身（stand-in）：Brigadier 的 CommandContext，只含本模组调用的成员。
package com.mojang.brigadier.context;

/** 一次命令执行的上下文。 */
public final class CommandContext<S> {
    private final S source;

    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
