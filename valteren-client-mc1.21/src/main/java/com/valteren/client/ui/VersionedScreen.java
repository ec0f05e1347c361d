/*
 * Base screen that hands key presses and vertical scroll to two hooks before default handling.
 * Subclasses override only the hooks they need; the defaults return false, so unhandled input
 * reaches the parent screen as before.
 */
package com.valteren.client.ui;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/**
 * 让 Screen 子类只需实现 onKey/onScroll，并通过本基类把它们接进 MC 的输入管线。
 *
 * - onKey(int keyCode)：返回 true 表示已处理（不再转发给父类）
 * - onScroll(double verticalAmount)：返回 true 表示已处理（不再转发给父类）
 */
public abstract class VersionedScreen extends class_437 {

    protected VersionedScreen(class_2561 title) {
        super(title);
    }

    // ===== 输入转接 =====

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // The parent handler runs only when onKey returns false; scanCode and modifiers are not
        // passed, so a hook cannot tell Shift+A from A.
        return onKey(keyCode) || super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the vertical amount reaches the hook; horizontal scroll and pointer position go to
        // the parent handler alone.
        return onScroll(verticalAmount) || super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    // ===== 子类覆盖点 =====

    protected boolean onKey(int keyCode) {
        return false;
    }

    protected boolean onScroll(double verticalAmount) {
        return false;
    }
}
