package com.zennotec.com.open.util;

/**
 * 类 名: OpenUtils.java <br>
 * 说 明: 开放平台工具方法 <br>
 */
public class OpenUtils {

	/**
	 * 拼接基础地址和路径
	 * @param base	不带任何路径的基础地址, 结尾可带'/'
	 * @param path	以'/'开头的路径
	 * @return 完整URL
	 */
	public static String urlConcat(String base, String path) {
		return base.endsWith("/") ? base.substring(0, base.length() - 1) + path : base + path;
	}
}
