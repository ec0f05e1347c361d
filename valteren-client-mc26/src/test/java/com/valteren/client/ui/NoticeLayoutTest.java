package com.valteren.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NoticeLayoutTest {

    /** 每个码点 6 像素，粗体多 1 像素。 */
    private static final NoticeLayout.Metrics METRICS = (s, bold) -> s.codePointCount(0, s.length()) * (bold ? 7 : 6);

    private static List<String> render(NoticeLayout layout) {
        List<String> texts = new ArrayList<>();
        layout.render(new NoticeLayout.Canvas() {
            @Override public void fill(int x1, int y1, int x2, int y2, int color) { }
            @Override public void text(String text, int x, int y, int color, boolean bold) {
                texts.add(String.format("%d %08X %s%s", x, color, bold ? "B " : "", text));
            }
        });
        return texts;
    }

    private static NoticeLayout laidOut(String body, int width) {
        NoticeLayout layout = new NoticeLayout("标题", body, "接受", "拒绝", true);
        layout.layout(width, 240, METRICS);
        return layout;
    }

    @Test
    void formatCodesSetColourAndBoldAndCarryAcrossWrappedLines() {
        List<String> texts = render(laidOut("§cRed&#00FF00Green§lBold§rPlain§kX\n§9  " + "a".repeat(100), 427));
        assertTrue(texts.contains("31 FFFF5555 Red"));
        assertTrue(texts.contains("49 FF00FF00 Green"));
        assertTrue(texts.contains("79 FF00FF00 B Bold"));
        assertTrue(texts.contains("107 FFE8E8E8 PlainX"), "§r 复位，§k 丢弃");
        // 正文宽 358 像素：首行 2 空格 + 57 个 a，续行重复缩进、保留颜色
        assertTrue(texts.contains("31 FF5555FF   " + "a".repeat(57)));
        assertTrue(texts.contains("31 FF5555FF   " + "a".repeat(43)));
    }

    @Test
    void scrollingStaysInRangeAndTheHintSaysWhereYouAre() {
        StringBuilder body = new StringBuilder("L1");
        for (int i = 2; i <= 30; i++) {
            body.append("\nL").append(i);
        }
        NoticeLayout layout = laidOut(body.toString(), 427);
        assertTrue(layout.maxScroll() > 0);
        assertTrue(render(layout).stream().anyMatch(t -> t.contains("还剩")));
        assertTrue(layout.scrollBy(1000));
        List<String> end = render(layout);
        assertTrue(end.contains("31 FFE8E8E8 L30") && end.stream().anyMatch(t -> t.contains("已到底")));
        assertTrue(layout.handle(NoticeLayout.ScrollAction.HOME));
        assertTrue(render(layout).contains("31 FFE8E8E8 L1"));
        assertTrue(layout.handle(NoticeLayout.ScrollAction.PAGE_DOWN));
        assertFalse(render(layout).contains("31 FFE8E8E8 L1"));

        NoticeLayout shortBody = laidOut("L1", 427);
        assertFalse(shortBody.scrollBy(1));
        assertFalse(shortBody.handle(NoticeLayout.ScrollAction.END));
        assertTrue(render(shortBody).stream().anyMatch(t -> t.contains("按 ESC 可稍后再决定")));
    }

    @Test
    void buttonsStackWhenTheyDoNotFitSideBySide() {
        NoticeLayout wide = laidOut("L1", 427);
        assertEquals(wide.acceptButton().y(), wide.declineButton().y());
        assertEquals(192, wide.acceptButton().y(), "200 高的面板在 240 高的界面里垂直居中");
        NoticeLayout narrow = new NoticeLayout("标题", "L1", "我已充分阅读并接受", "不同意并退出服务器", true);
        narrow.layout(120, 240, METRICS);
        assertTrue(narrow.declineButton().y() > narrow.acceptButton().y());
        NoticeLayout single = new NoticeLayout("标题", "L1", "接受", "拒绝", false);
        single.layout(427, 240, METRICS);
        assertEquals(null, single.declineButton());
    }
}
