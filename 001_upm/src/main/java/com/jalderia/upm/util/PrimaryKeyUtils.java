/*
 * Each key comes from UUID.randomUUID; dropping its four hyphens leaves 32 characters.
 */
package com.jalderia.upm.util;

import java.util.UUID;

/**
 * Descri : 主键生成工具类
 */
public class PrimaryKeyUtils {

	/**
	 * 生成唯一主键：去掉“-”的随机UUID，32位小写十六进制字符
	 */
	public static String uniqueId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
