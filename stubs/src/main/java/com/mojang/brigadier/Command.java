// 替身（stand-in）：Brigadier 的 Command，只含本模组调用的成员。
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

/** 命令的执行体；返回值是结果数。 */
@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
