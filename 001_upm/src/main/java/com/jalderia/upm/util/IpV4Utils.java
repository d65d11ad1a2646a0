/*
 * Checks dotted-quad IPv4 text with a regular expression and turns valid addresses into 32-bit
 * values held in a long. The segment check masks these values and the comparison subtracts them.
 * Invalid input yields false from the segment check but an exception from the comparison.
 */
package com.jalderia.upm.util;

import java.util.regex.Pattern;

/**
 * Descri : IPv4地址处理工具类
 */
public class IpV4Utils {

	/**默认子网掩码（网段为IP的前3段）*/
	public static final String DEFAULT_MASK = "255.255.255.0";

	/**IPv4地址：4段0~255的十进制数，不带前导0*/
	private static final Pattern IPV4_PATTERN = Pattern.compile(
			"^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

	/**
	 * 验证IPv4地址格式，为空时返回false
	 */
	public static boolean ipV4Validate(String ip) {
		return ip != null && IPV4_PATTERN.matcher(ip).matches();
	}

	/**
	 * 按默认子网掩码（255.255.255.0）判断两个IP是否在同一网段，任一IP格式错误时返回false
	 */
	public static boolean checkSameSegmentByDefault(String ip1, String ip2) {
		if(!ipV4Validate(ip1) || !ipV4Validate(ip2)) {
			return false;
		}
		long mask = ipV4ToLong(DEFAULT_MASK);
		return (ipV4ToLong(ip1) & mask) == (ipV4ToLong(ip2) & mask);
	}

	/**
	 * 比较两个IP的大小：ip1小于ip2返回-1，相等返回0，大于返回1
	 * 任一IP格式错误时抛出IllegalArgumentException
	 */
	public static int compareIpV4s(String ip1, String ip2) {
		if(!ipV4Validate(ip1) || !ipV4Validate(ip2)) {
			throw new IllegalArgumentException("IP地址格式错误: " + ip1 + ", " + ip2);
		}
		// Both values lie in 0 to 4294967295, so the long difference cannot overflow before signum
		// reduces it to -1, 0 or 1.
		return Long.signum(ipV4ToLong(ip1) - ipV4ToLong(ip2));
	}

	/**
	 * IP转换为无符号的数值，如 10.0.0.1 为 167772161
	 */
	private static long ipV4ToLong(String ip) {
		// Callers validate first, so there are exactly four parts, each 0 to 255, and shifting by
		// 8 per part fills 32 bits.
		String[] parts = ip.split("\\.");
		long value = 0;
		for(String part : parts) {
			value = (value << 8) | Long.parseLong(part);
		}
		return value;
	}
}
