/*
 * Shows a notice whose body scrolls, with an accept button and an optional decline button; all
 * placement, drawing and scroll state live in a NoticeLayout built from the constructor arguments.
 * method_25426 lays that layout out for the current field_22789 and field_22790 sizes, using
 * LegacyMetrics, and then builds the buttons from the rectangles it computed. method_25394 draws
 * the layout through a LegacyCanvas. Wheel and key input are turned into layout scroll calls.
 */
package com.valteren.client.ui;

import com.valteren.client.util.Log;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** 提示界面：可滚动的正文，以及接受和可选的拒绝按钮。 */
public final class NoticeScreen extends VersionedScreen {
    /**
     * Holds the computed positions and scroll state, so it must be laid out before its button
     * rectangles are read.
     */
    private final NoticeLayout layout;
    private final String acceptLabel;
    private final String declineLabel;
    private final Runnable onAccept;
    private final Runnable onDecline;
    private final Runnable onDismiss;

    public NoticeScreen(String title, String noticeText, String acceptLabel, String declineLabel, boolean showDecline,
            Runnable onAccept, Runnable onDecline, Runnable onDismiss) {
        super(class_2561.method_43470(title));
        this.layout = new NoticeLayout(title, noticeText, acceptLabel, declineLabel, showDecline);
        this.acceptLabel = acceptLabel;
        this.declineLabel = declineLabel;
        this.onAccept = onAccept;
        this.onDecline = onDecline;
        this.onDismiss = onDismiss;
    }

    private final class LegacyMetrics implements NoticeLayout.Metrics {
        @Override
        public int textWidth(String text, boolean bold) {
            int width = field_22793.method_1727(text);
            // Counts code points, not chars, so a character stored as a surrogate pair adds one
            // pixel, not two; for example, bold "ab" measures its plain width plus 2.
            if (bold && !text.isEmpty()) {
                // 粗体每个字符多占 1 像素
                width += text.codePointCount(0, text.length());
            }
            return width;
        }
    }

    private final class LegacyCanvas implements NoticeLayout.Canvas {
        private final class_332 context;
        LegacyCanvas(class_332 context) { this.context = context; }
        @Override public void fill(int x1, int y1, int x2, int y2, int color) {
            context.method_25294(x1, y1, x2, y2, color);
        }
        @Override public void text(String text, int x, int y, int color, boolean bold) {
            context.method_51433(field_22793, bold ? "\u00A7l" + text : text, x, y, color, true);
        }
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        // This runs before the buttons are built, because acceptButton and declineButton return
        // the rectangles this call computed.
        layout.layout(field_22789, field_22790, new LegacyMetrics());
        method_37063(button(acceptLabel, layout.acceptButton(), onAccept));
        NoticeLayout.ButtonRect decline = layout.declineButton();
        // A null rectangle means no decline button was placed, so none is added.
        if (decline != null) {
            method_37063(button(declineLabel, decline, onDecline));
        }
    }

    private class_4185 button(String label, NoticeLayout.ButtonRect rect, Runnable action) {
        // The press handler ignores the pressed button and just runs the given action.
        return class_4185.method_46430(class_2561.method_43470(label), b -> action.run())
                .method_46434(rect.x(), rect.y(), rect.width(), rect.height()).method_46431();
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        // The layout is drawn before super, so anything super draws lands on top of it.
        layout.render(new LegacyCanvas(context));
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    protected boolean onScroll(double verticalAmount) {
        // A positive amount scrolls up one step and a negative one down; zero returns false
        // without touching the layout.
        return verticalAmount != 0.0 && layout.scrollBy(verticalAmount > 0 ? -1 : 1);
    }

    @Override
    protected boolean onKey(int keyCode) {
        NoticeLayout.ScrollAction action = switch (keyCode) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> NoticeLayout.ScrollAction.LINE_UP;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> NoticeLayout.ScrollAction.LINE_DOWN;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> NoticeLayout.ScrollAction.PAGE_UP;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> NoticeLayout.ScrollAction.PAGE_DOWN;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> NoticeLayout.ScrollAction.HOME;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> NoticeLayout.ScrollAction.END;
            default -> null;
        };
        // Unmapped keys return false so they are not consumed; mapped keys report what handle
        // returns.
        return action != null && layout.handle(action);
    }

    @Override public boolean method_25422() { return true; }
    @Override public void method_25419() {
        // onDismiss is optional and, when present, runs before super's handling.
        if (onDismiss != null) onDismiss.run();
        super.method_25419();
    }
    @Override public boolean method_25421() { return false; }

    /**
     * Any Throwable from describe, errors included, is logged at debug level and replaced by
     * "n/a", so no exception reaches the caller.
     */
    public String describeLayout() {
        try { return layout.describe(); }
        catch (Throwable t) {
            Log.debug("描述排版失败：{}", t.toString());
            return "n/a";
        }
    }
}
