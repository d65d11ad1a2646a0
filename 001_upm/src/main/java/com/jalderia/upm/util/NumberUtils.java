package com.jalderia.upm.util;

import java.math.BigDecimal;

/**
 * Descri : 数值处理工具类
 */
public class NumberUtils {
    
    /**
     * 保留指定位小数（四舍五入）
     * @param dValue 数值
     * @param digits 保留位数
     */
    public static double retainDigits(double dValue, int digits) {
        // valueOf goes through the double's decimal string, so 2.675 kept to 2 digits gives 2.68
        // rather than 2.67.
        BigDecimal bg = BigDecimal.valueOf(dValue).setScale(digits, BigDecimal.ROUND_HALF_UP);
        return bg.doubleValue();
    }
    
    /**
     * 默认保留2位小数
     */
    public static double retainDigits(double dValue) {
        return retainDigits(dValue, 2);
    }
}
