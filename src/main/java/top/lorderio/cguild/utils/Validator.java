package top.lorderio.cguild.utils;

import java.util.regex.Pattern;

/**
 * 名称校验工具
 *
 * 工会名、显示名称和分组名都存入 VARCHAR(32) 列，并放进会翻译 & 颜色代码的聊天消息中
 */
public class Validator {

    // 任意文字的字母、数字或下划线
    private static final Pattern NAME = Pattern.compile("[\\p{L}\\p{Nd}_]+");

    /**
     * 检查名称是否合法：1 到 32 个字母（包括中文）、数字或下划线
     *
     * @param name 要检查的名称
     * @return 是否合法
     */
    public static boolean isValidName(String name) {
        return name != null && name.length() <= 32 && NAME.matcher(name).matches();
    }
}
