package com.valteren.client.ui;

import java.util.ArrayList;
import java.util.List;

/**
 * Notice panel layout, renderer-independent (pure Java, no Minecraft import), so different screen implementations can reuse it.
 *
 * The body is wrapped by pixel width and scrolled vertically line by line.
 * Supports the color codes § x / & x (0-9, a-f), &#RRGGBB 24-bit colors (alpha is filled in as opaque),
 * bold §l and reset §r; §k, §m, §o and §n are dropped silently.
 * Wrapping keeps the current color and bold state across line breaks.
 */
public final class NoticeLayout {
    /** Drawing primitives supplied by the screen implementation. */
    public interface Canvas {
        void fill(int x1, int y1, int x2, int y2, int colorArgb);

        /** Draws a single piece of text; colorArgb carries its own alpha. */
        void text(String text, int x, int y, int colorArgb, boolean bold);
    }

    /** Text width measurement supplied by the screen implementation. */
    public interface Metrics {
        int textWidth(String s, boolean bold);
    }

    public record ButtonRect(int x, int y, int width, int height) {
    }

    // ---- dimensions ----
    private static final int MARGIN = 10;
    private static final int PADDING = 8;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 4;
    private static final int LINE_HEIGHT = 10;   // body row height
    private static final int TITLE_HEIGHT = 16;
    private static final int HINT_HEIGHT = 12;
    private static final int MAX_PANEL_WIDTH = 380;
    // Panel height cap: longer bodies scroll instead of growing the panel
    private static final int MAX_PANEL_HEIGHT = 200;
    private static final int SCROLLBAR_WIDTH = 6;

    /** Colors of panel, frame and scrollbar, as ARGB. */
    private static final int COLOR_PANEL = 0xC8_101018;
    private static final int COLOR_BORDER_DARK = 0xFF_3A3A55;
    private static final int COLOR_BORDER_LIGHT = 0xFF_6A6A8A;
    private static final int COLOR_BODY = 0xFF_E8E8E8;
    private static final int COLOR_TITLE = 0xFF_FFFFFF;
    private static final int COLOR_HINT = 0xFF_E0B060;
    private static final int COLOR_TRACK = 0x50FFFFFF;
    private static final int COLOR_THUMB = 0xFF_B0B0C0;

    // ---- vanilla color codes 0-9, a-f ----
    private static final int[] LEGACY_COLORS = {
            0xFF_000000, 0xFF_0000AA, 0xFF_00AA00, 0xFF_00AAAA,
            0xFF_AA0000, 0xFF_AA00AA, 0xFF_FFAA00, 0xFF_AAAAAA,
            0xFF_555555, 0xFF_5555FF, 0xFF_55FF55, 0xFF_55FFFF,
            0xFF_FF5555, 0xFF_FF55FF, 0xFF_FFFF55, 0xFF_FFFFFF};

    private final String title;
    private final String noticeText;
    private final String acceptLabel;
    private final String declineLabel;
    private final boolean showDecline;
    /** Metrics from the last layout pass, reused by render(). */
    private Metrics metrics;

    /** One contiguous run of text sharing the same color and bold state. */
    private record Run(String text, int colorArgb, boolean bold) {
    }

    private List<List<Run>> lines = List.of();     // wrapped body lines, each a list of runs
    private int linesPerPage = 1;
    private int maxScroll;
    private int scrollOffset;

    private int screenWidth, screenHeight;
    private int panelWidth, panelX, panelY, panelHeight;
    private int contentLeft, contentWidth;
    private int contentTop;      // Y of the first body row
    private int bodyBottom;      // bottom of the body area (above hint and buttons)
    private boolean buttonsStacked;
    private ButtonRect acceptButton;
    private ButtonRect declineButton;
    private String displayTitle = "";
    private String escHint = "";

    public NoticeLayout(final String title, final String body, final String acceptLabel, final String declineLabel,
                        final boolean showDecline) {
        this.title = title == null ? "" : title;
        this.noticeText = body == null ? "" : body;
        this.acceptLabel = acceptLabel;
        this.declineLabel = declineLabel;
        this.showDecline = showDecline;
    }

    /**
     * Computes panel size and position, wraps the body, and places the buttons.
     * Buttons are stacked vertically when they don't fit side by side; the scroll offset is clamped to the new range.
     */
    public void layout(final int screenWidth, final int screenHeight, final Metrics metrics) {
        this.metrics = metrics;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        final int maxWidth = Math.max(120, screenWidth - MARGIN * 2);
        this.panelWidth = Math.min(maxWidth, MAX_PANEL_WIDTH);
        this.panelX = (screenWidth - panelWidth) / 2;
        this.contentLeft = panelX + PADDING;
        // Leave room on the right for the scrollbar
        this.contentWidth = Math.max(40, panelWidth - PADDING * 2 - SCROLLBAR_WIDTH);

        this.lines = parseLines(noticeText, contentWidth, metrics);

        this.displayTitle = truncate(title, panelWidth - PADDING * 2, metrics);
        this.escHint = truncate("\u6309 ESC \u53ef\u7a0d\u540e\u518d\u51b3\u5b9a\uff08\u672c\u6b21\u4e0d\u4f1a\u4e0a\u62a5\u4efb\u4f55\u6570\u636e\uff09",
                panelWidth - PADDING * 2, metrics);

        final int primaryBtnWidth = buttonWidth(acceptLabel, metrics);
        final int secondaryBtnWidth = showDecline ? buttonWidth(declineLabel, metrics) : 0;
        this.buttonsStacked = showDecline && (primaryBtnWidth + GAP + secondaryBtnWidth > contentWidth);
        final int buttonRows = buttonsStacked ? 2 : 1;
        final int buttonBlock = buttonRows * BUTTON_HEIGHT + (buttonRows - 1) * GAP;

        final int reserved = buttonBlock + HINT_HEIGHT;
        final int minPanel = PADDING * 2 + TITLE_HEIGHT + HINT_HEIGHT + reserved + PADDING;
        this.panelHeight = Math.min(Math.max(minPanel, screenHeight - MARGIN * 2), MAX_PANEL_HEIGHT);
        this.panelY = Math.max(0, (screenHeight - panelHeight) / 2);
        this.contentTop = panelY + PADDING + TITLE_HEIGHT;
        this.bodyBottom = panelY + panelHeight - PADDING - reserved;

        final int bodyHeight = Math.max(LINE_HEIGHT, bodyBottom - contentTop);
        this.linesPerPage = Math.max(1, bodyHeight / LINE_HEIGHT);
        this.maxScroll = Math.max(0, lines.size() - linesPerPage);
        this.scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));

        final int bottom = panelY + panelHeight - PADDING - BUTTON_HEIGHT;
        if (buttonsStacked) {
            final int primaryY = bottom - BUTTON_HEIGHT - GAP;
            this.acceptButton = new ButtonRect(panelX + (panelWidth - primaryBtnWidth) / 2, primaryY,
                    primaryBtnWidth, BUTTON_HEIGHT);
            this.declineButton = new ButtonRect(panelX + (panelWidth - secondaryBtnWidth) / 2, bottom,
                    secondaryBtnWidth, BUTTON_HEIGHT);
        } else {
            final int totalWidth = primaryBtnWidth + (showDecline ? GAP + secondaryBtnWidth : 0);
            final int groupX = panelX + (panelWidth - totalWidth) / 2;
            this.acceptButton = new ButtonRect(groupX, bottom, primaryBtnWidth, BUTTON_HEIGHT);
            this.declineButton = showDecline
                    ? new ButtonRect(groupX + primaryBtnWidth + GAP, bottom, secondaryBtnWidth, BUTTON_HEIGHT)
                    : null;
        }
    }

    private int buttonWidth(final String label, final Metrics metrics) {
        return Math.min(contentWidth, metrics.textWidth(label, false) + 16);
    }

    /**
     * Splits the body into paragraphs on '\n', parses format codes and wraps each paragraph by code point
     * against maxWidth. Continuation lines repeat the paragraph's leading indent when it fits.
     */
    private static List<List<Run>> parseLines(final String text, final int maxWidth, final Metrics metrics) {
        final List<List<Run>> out = new ArrayList<>();
        if (text.isEmpty()) {
            return out;
        }
        // Color and bold carry over from one paragraph to the next until reset
        int colorArgb = COLOR_BODY;
        boolean bold = false;
        for (final String paragraph : text.split("\n", -1)) {
            List<Run> line = new ArrayList<>();
            int lineWidth = 0;
            final String indent = leadingIndent(paragraph);
            int i = 0;
            while (i < paragraph.length()) {
                final char c = paragraph.charAt(i);
                if ((c == '&' || c == '\u00A7') && i + 1 < paragraph.length()) {
                    final char next = Character.toLowerCase(paragraph.charAt(i + 1));
                    if (next == '#' && i + 8 <= paragraph.length()) {
                        final Integer rgb = parseHex(paragraph.substring(i + 2, i + 8));
                        if (rgb != null) {
                            colorArgb = rgb;
                            i += 8;
                            continue;
                        }
                    } else if ((next >= '0' && next <= '9') || (next >= 'a' && next <= 'f')) {
                        // 0-9 map to indices 0-9, a-f to 10-15
                        colorArgb = LEGACY_COLORS[next <= '9' ? next - '0' : next - 'a' + 10];
                        i += 2;
                        continue;
                    } else if (next == 'r') {
                        colorArgb = COLOR_BODY; // back to the body color
                        bold = false;
                        i += 2;
                        continue;
                    } else if (next == 'l') {
                        bold = true;
                        i += 2;
                        continue;
                    } else if ("kmon".indexOf(next) >= 0) {
                        i += 2;     // obfuscated/strikethrough/italic/underline are dropped
                        continue;
                    }
                    // Anything else is shown as literal text
                }
                final int cp = paragraph.codePointAt(i);
                final String ch = new String(Character.toChars(cp));
                final int chW = metrics.textWidth(ch, bold);
                if (lineWidth > 0 && lineWidth + chW > maxWidth) {
                    out.add(line);
                    line = new ArrayList<>();
                    lineWidth = 0;
                    if (!indent.isEmpty() && metrics.textWidth(indent, bold) + chW <= maxWidth) {
                        appendRun(line, indent, colorArgb, bold);
                        lineWidth = metrics.textWidth(indent, bold);
                    }
                }
                appendRun(line, ch, colorArgb, bold);
                lineWidth += chW;
                i += Character.charCount(cp);
            }
            out.add(line);
        }
        return out;
    }

    /** Appends text to the line, merging with the last run when color and bold match. */
    private static void appendRun(final List<Run> line, final String text, final int colorArgb, final boolean bold) {
        if (text.isEmpty()) {
            return;
        }
        if (!line.isEmpty()) {
            Run last = line.get(line.size() - 1);
            if (last.colorArgb() == colorArgb && last.bold() == bold) {
                line.set(line.size() - 1, new Run(last.text() + text, colorArgb, bold));
                return;
            }
        }
        line.add(new Run(text, colorArgb, bold));
    }

    /** Leading spaces and tabs of a paragraph, after skipping any format codes at its start. */
    private static String leadingIndent(final String paragraph) {
        int i = 0;
        while (i + 1 < paragraph.length() && (paragraph.charAt(i) == '&' || paragraph.charAt(i) == '\u00A7')) {
            char next = Character.toLowerCase(paragraph.charAt(i + 1));
            if (next == '#' && i + 8 <= paragraph.length()) {
                i += 8;
            } else if ((next >= '0' && next <= '9') || (next >= 'a' && next <= 'z')) {
                i += 2;
            } else {
                break;
            }
        }
        final int keep = i;
        while (i < paragraph.length() && (paragraph.charAt(i) == ' ' || paragraph.charAt(i) == '\t')) {
            i++;
        }
        return paragraph.substring(keep, i);
    }

    /** Opaque ARGB color from six hex digits, or null when they don't parse. */
    private static Integer parseHex(final String hex) {
        try {
            return 0xFF << 24 | Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Shortens a single line to maxWidth, ending it with an ellipsis when cut. */
    private static String truncate(final String s, final int maxWidth, final Metrics metrics) {
        if (s == null || metrics.textWidth(s, false) <= maxWidth) {
            return s == null ? "" : s;
        }
        final String suffix = "\u2026";
        final int suffixWidth = metrics.textWidth(suffix, false);
        final StringBuilder acc = new StringBuilder();
        for (int i = 0; i < s.length(); ) {
            final int cp = s.codePointAt(i);
            final String ch = new String(Character.toChars(cp));
            if (metrics.textWidth(acc + ch, false) + suffixWidth > maxWidth) {
                break;
            }
            acc.append(ch);
            i += Character.charCount(cp);
        }
        return acc + suffix;
    }

    /* ---------- scrolling (buttons stay fixed) ---------- */

    public int maxScroll() {
        return maxScroll;
    }

    /** Scrolls by the given number of lines (negative is up); returns false when there is nothing to scroll. */
    public boolean scrollBy(final int lines) {
        if (maxScroll <= 0) {
            return false;
        }
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + lines));
        return true;
    }

    public enum ScrollAction {HOME, END, PAGE_UP, PAGE_DOWN, LINE_UP, LINE_DOWN}

    /** Applies a keyboard scroll action: jump to start/end, move a page or a line. */
    public boolean handle(final ScrollAction action) {
        if (maxScroll <= 0) {
            return false;
        }
        return switch (action) {
            case HOME -> {
                scrollOffset = 0;
                yield true;
            }
            case END -> {
                scrollOffset = maxScroll;
                yield true;
            }
            case PAGE_UP -> scrollBy(-linesPerPage);
            case PAGE_DOWN -> scrollBy(linesPerPage);
            case LINE_UP -> scrollBy(-1);
            case LINE_DOWN -> scrollBy(1);
        };
    }

    /* ---------- rendering: panel with 1px frame ---------- */
    public void render(final Canvas g) {
        g.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, COLOR_PANEL);
        g.fill(panelX, panelY, panelX + panelWidth, panelY + 1, COLOR_BORDER_LIGHT);             // top
        g.fill(panelX, panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight, COLOR_BORDER_DARK); // bottom
        g.fill(panelX, panelY, panelX + 1, panelY + panelHeight, COLOR_BORDER_DARK);             // left
        g.fill(panelX + panelWidth - 1, panelY, panelX + panelWidth, panelY + panelHeight, COLOR_BORDER_DARK); // right

        // title
        g.text(displayTitle, panelX + (panelWidth - metrics.textWidth(displayTitle, true)) / 2,
                panelY + PADDING, COLOR_TITLE, true);

        // body: only the visible page of lines
        final int from = scrollOffset;
        final int to = Math.min(lines.size(), from + linesPerPage);
        int y = contentTop;
        for (int i = from; i < to; i++) {
            int cursorX = contentLeft;
            for (Run run : lines.get(i)) {
                g.text(run.text(), cursorX, y, run.colorArgb(), run.bold());
                cursorX += metrics.textWidth(run.text(), run.bold());
            }
            y += LINE_HEIGHT;
        }

        // scrollbar, only when the body doesn't fit
        if (maxScroll > 0) {
            final int trackX = panelX + panelWidth - SCROLLBAR_WIDTH + 2;
            final int trackY = contentTop;
            final int trackH = Math.max(1, bodyBottom - contentTop);
            g.fill(trackX, trackY, trackX + 2, trackY + trackH, COLOR_TRACK);
            final int thumbH = Math.max(12, (int) ((long) trackH * linesPerPage / Math.max(1, lines.size())));
            final int thumbY = trackY + (int) ((long) (trackH - thumbH) * scrollOffset / Math.max(1, maxScroll));
            g.fill(trackX, thumbY, trackX + 2, thumbY + thumbH, COLOR_THUMB);
        }

        // hint: ESC hint, "reached the end", or remaining line count
        final int hintY = bodyBottom + 2;
        String hint;
        if (maxScroll == 0) {
            hint = escHint;
        } else if (scrollOffset >= maxScroll) {
            hint = "\u5df2\u5230\u5e95 \u00b7 " + escHint;
        } else {
            hint = "\u6eda\u8f6e\u4e0b\u6ed1\u67e5\u770b\u5b8c\u6574\u5185\u5bb9 \u00b7 \u8fd8\u5269 "
                    + (lines.size() - to) + " \u884c";
        }
        hint = truncate(hint, panelWidth - PADDING * 2, metrics);
        g.text(hint, panelX + (panelWidth - metrics.textWidth(hint, true)) / 2, hintY, COLOR_HINT, true);
        // Buttons are drawn by the screen's own widgets.
    }

    /* ---------- accessors for the screen and logging ---------- */

    public ButtonRect acceptButton() {
        return acceptButton;
    }

    public ButtonRect declineButton() {
        return declineButton;
    }

    public String describe() {
        final int styledRuns = lines.stream().mapToInt(List::size).sum();
        return "size=" + screenWidth + "x" + screenHeight + " panel=" + panelWidth + "x" + panelHeight
                + " lines=" + lines.size() + "（颜色段 " + styledRuns + "）" + " perScreen=" + linesPerPage
                + " scrollMax=" + maxScroll + " stacked=" + buttonsStacked;
    }
}
