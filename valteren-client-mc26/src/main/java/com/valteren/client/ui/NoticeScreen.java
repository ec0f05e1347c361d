package com.valteren.client.ui;

import com.valteren.client.platform.NoticeSpec;
import com.valteren.client.util.Log;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Notice screen showing a NoticeSpec with accept and optional decline buttons.
 * <p>
 * Layout logic lives in NoticeLayout; this class only adapts it to Screen:
 * init() runs the layout and adds the buttons, extractRenderState() draws through GuiGraphicsExtractor,
 * and mouse wheel / keyboard input is forwarded to NoticeLayout scrolling.
 */
public final class NoticeScreen extends Screen {
    private final NoticeLayout layout;
    private final NoticeSpec spec;
    private final Runnable onClosed;

    /**
     * @param onClosed callback run after the screen closes; may be null
     */
    public NoticeScreen(final NoticeSpec spec, final Runnable onClosed) {
        super(Component.literal(spec.title()));
        this.spec = spec;
        this.layout = new NoticeLayout(spec.title(), spec.body(), spec.acceptLabel(), spec.declineLabel(), spec.showDecline());
        this.onClosed = onClosed;
    }

    private final class ModernMetrics implements NoticeLayout.Metrics {
        @Override
        public int textWidth(final String s, final boolean bold) {
            int w = font.width(s);
            // Bold text is one pixel wider per code point
            if (bold && !s.isEmpty()) {
                w += s.codePointCount(0, s.length());
            }
            return w;
        }
    }

    private final class ModernCanvas implements NoticeLayout.Canvas {
        private final GuiGraphicsExtractor graphics;

        ModernCanvas(final GuiGraphicsExtractor graphics) {
            this.graphics = graphics;
        }

        @Override
        public void fill(final int x1, final int y1, final int x2, final int y2, final int colorArgb) {
            graphics.fill(x1, y1, x2, y2, colorArgb);
        }

        @Override
        public void text(final String text, final int x, final int y, final int colorArgb, final boolean bold) {
            graphics.text(font, Component.literal(bold ? "\u00A7l" + text : text), x, y, colorArgb, true);
        }
    }

    @Override
    protected void init() {
        super.init();
        layout.layout(this.width, this.height, new ModernMetrics());
        final NoticeLayout.ButtonRect primary = layout.acceptButton();
        this.addRenderableWidget(button(spec.acceptLabel(), primary, spec.onAccept()));
        final NoticeLayout.ButtonRect secondary = layout.declineButton();
        if (secondary != null) {
            this.addRenderableWidget(button(spec.declineLabel(), secondary, spec.onDecline()));
        }
    }

    private Button button(final String label, final NoticeLayout.ButtonRect rect, final Runnable action) {
        return Button.builder(Component.literal(label), b -> action.run())
                .bounds(rect.x(), rect.y(), rect.width(), rect.height())
                .build();
    }

    /** Draws the panel first, then the widgets on top of it. */
    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        layout.render(new ModernCanvas(graphics));
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double horizontalAmount, final double verticalAmount) {
        // Wheel up (positive) scrolls one line up, wheel down one line down
        if (verticalAmount != 0 && layout.scrollBy(verticalAmount > 0 ? -1 : 1)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        NoticeLayout.ScrollAction action = switch (event.key()) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_HOME -> NoticeLayout.ScrollAction.HOME;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_UP -> NoticeLayout.ScrollAction.PAGE_UP;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_END -> NoticeLayout.ScrollAction.END;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_PAGE_DOWN -> NoticeLayout.ScrollAction.PAGE_DOWN;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> NoticeLayout.ScrollAction.LINE_DOWN;
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> NoticeLayout.ScrollAction.LINE_UP;
            default -> null;
        };
        return (action != null && layout.handle(action)) || super.keyPressed(event);
    }

    /** ESC closes the screen, which runs the dismiss callback through onClose(). */
    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        if (spec.onDismiss() != null) {
            spec.onDismiss().run();
        }
        if (onClosed != null) {
            onClosed.run();
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Layout description for debugging; "n/a" if it fails. */
    public String describeLayout() {
        try {
            return layout.describe();
        } catch (Throwable t) {
            Log.debug("描述排版失败：{}", t.toString());
            return "n/a";
        }
    }
}
