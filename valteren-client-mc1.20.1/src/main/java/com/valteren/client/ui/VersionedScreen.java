/*
 * Screen base offering key presses and vertical scrolls to subclass hooks before the inherited
 * handlers.
 */
package com.valteren.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/** 兼容适配层：把滚轮和按键入口统一转交给子类的 onScroll / onKey。 */
public abstract class VersionedScreen extends class_437 {
    protected VersionedScreen(class_2561 title) {
        super(title);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // A true onKey result skips the inherited handler; scan code and modifiers reach only the
        // superclass.
        return onKey(keyCode) || super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double verticalAmount) {
        return onScroll(verticalAmount) || super.method_25401(mouseX, mouseY, verticalAmount);
    }

    protected boolean onKey(int keyCode) {
        return false;
    }

    /**
     * Hooks decline by default, so unhandled events fall through to the superclass.
     */
    protected boolean onScroll(double verticalAmount) {
        return false;
    }
}
