// 替身（stand-in）：Brigadier 的 CommandDispatcher，只含本模组调用的成员（外加宿主分派命令用的 execute）。
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.ArrayList;
import java.util.List;

/** 命令表：只有字面量节点，命令行以单个空格分隔。 */
public final class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new ArrayList<>();

    /** 同名的顶层命令后注册的替换先注册的。 */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.removeIf(root -> root.getLiteral().equals(command.getLiteral()));
        roots.add(command);
    }

    /**
     * 执行一行命令（不带斜杠）。
     * @throws IllegalArgumentException 未知或不完整的命令
     */
    public int execute(String input, S source) {
        List<LiteralArgumentBuilder<S>> level = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.split(" ", -1)) {
            node = find(level, word);
            if (node == null) {
                throw new IllegalArgumentException("未知或不完整的命令：" + input);
            }
            level = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new IllegalArgumentException("未知或不完整的命令：" + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }

    private static <S> LiteralArgumentBuilder<S> find(List<LiteralArgumentBuilder<S>> level, String word) {
        for (LiteralArgumentBuilder<S> node : level) {
            if (node.getLiteral().equals(word)) {
                return node;
            }
        }
        return null;
    }
}
