// 替身（stand-in）：Minecraft 的 class_327（TextRenderer），只含本模组调用的成员。
package net.minecraft;

/** 字体：替身的度量是窄字符 6 像素、东亚宽字符 9 像素；§ 加一个字符的格式码不占宽度。 */
public class class_327 {
    /** 文本宽度（像素）。 */
    public int method_1727(String text) {
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00A7' && i < text.length()) {
                i += Character.charCount(text.codePointAt(i));
                continue;
            }
            width += isWide(cp) ? 9 : 6;
        }
        return width;
    }

    /** 东亚宽字符：谚文字母、中日韩符号与文字、全角形式等。 */
    private static boolean isWide(int cp) {
        return (cp >= 0x1100 && cp <= 0x115F) || (cp >= 0x2E80 && cp <= 0xA4CF && cp != 0x303F)
                || (cp >= 0xAC00 && cp <= 0xD7A3) || (cp >= 0xF900 && cp <= 0xFAFF)
                || (cp >= 0xFE30 && cp <= 0xFE4F) || (cp >= 0xFF00 && cp <= 0xFF60)
                || (cp >= 0xFFE0 && cp <= 0xFFE6) || (cp >= 0x20000 && cp <= 0x3FFFD);
    }
}
