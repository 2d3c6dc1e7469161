// Stand-in for the Bukkit API (not served by any registry here): Minecraft's sixteen chat colours.
package org.bukkit;

import java.util.regex.Pattern;

public enum ChatColor {
    BLACK('0'), DARK_BLUE('1'), DARK_GREEN('2'), DARK_AQUA('3'), DARK_RED('4'), DARK_PURPLE('5'),
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), BLUE('9'), GREEN('a'), AQUA('b'), RED('c'),
    LIGHT_PURPLE('d'), YELLOW('e'), WHITE('f');

    /** The character that starts a colour or format code in chat. */
    public static final char COLOR_CHAR = '\u00A7';

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** The chat code, such as "§6" for GOLD. */
    @Override
    public String toString() {
        return String.valueOf(COLOR_CHAR) + code;
    }

    /**
     * Turns each altColorChar that stands before a colour (0-9, a-f) or format (k-o, r) code into
     * the chat code character; any other use of altColorChar is kept.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate) {
        Pattern code = Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "([0-9a-fk-or])",
                Pattern.CASE_INSENSITIVE);
        return code.matcher(textToTranslate).replaceAll(m -> COLOR_CHAR + m.group(1).toLowerCase());
    }
}
