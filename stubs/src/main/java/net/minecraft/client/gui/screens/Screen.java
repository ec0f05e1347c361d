// 替身（stand-in）：Minecraft 的 Screen（Mojang 名），只含本模组调用的成员；即 class_437。
package net.minecraft.client.gui.screens;

import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_4185;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * 界面的 Mojang 名：class_437 的各入口转到这里的 Mojang 名方法，
 * 这些方法的默认实现再回到 class_437 的默认行为。
 */
public abstract class Screen extends class_437 {
    public int width;
    public int height;
    protected Font font;

    protected Screen(Component title) {
        super(title);
    }

    protected void init() {
        super.method_25426();
    }

    protected <T extends class_4185> T addRenderableWidget(T widget) {
        return method_37063(widget);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    public boolean keyPressed(KeyEvent event) {
        return super.method_25404(event.key(), event.scancode(), event.modifiers());
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    public boolean shouldCloseOnEsc() {
        return super.method_25422();
    }

    public void onClose() {
        super.method_25419();
    }

    public boolean isPauseScreen() {
        return super.method_25421();
    }

    // ---- class_437 的入口转到上面的方法 ----

    @Override
    protected final void method_25426() {
        width = field_22789;
        height = field_22790;
        font = (Font) field_22793;
        init();
    }

    /** 宿主总是用 GuiGraphicsExtractor 作绘制上下文。 */
    @Override
    public final void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        extractRenderState((GuiGraphicsExtractor) context, mouseX, mouseY, delta);
    }

    @Override
    public final boolean method_25404(int keyCode, int scanCode, int modifiers) {
        return keyPressed(new KeyEvent(keyCode, scanCode, modifiers));
    }

    @Override
    public final boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public final boolean method_25422() {
        return shouldCloseOnEsc();
    }

    @Override
    public final void method_25419() {
        onClose();
    }

    @Override
    public final boolean method_25421() {
        return isPauseScreen();
    }
}
