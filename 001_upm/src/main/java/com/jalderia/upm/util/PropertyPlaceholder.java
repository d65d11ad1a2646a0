/*
 * Spring hands over the Environment when it creates this component, and the static field then lets
 * code outside the container read any key from all of the Environment's property sources. A bean
 * that Spring builds before this one and calls getProperty during its own setup hits the
 * IllegalStateException.
 */
package com.jalderia.upm.util;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Descri : 读取应用配置（application.properties等Spring配置）的工具类
 * Spring启动时注入Environment并保存在静态变量中，之后可通过静态方法getProperty读取
 */
@Component
public class PropertyPlaceholder implements EnvironmentAware {

	private static Environment environment;

	@Override
	public void setEnvironment(Environment environment) {
		PropertyPlaceholder.environment = environment;
	}

	/**
	 * 读取配置项，不存在时返回null（Spring容器启动前调用时抛出IllegalStateException）
	 */
	public static String getProperty(String key) {
		if(environment == null) {
			throw new IllegalStateException("PropertyPlaceholder尚未由Spring初始化");
		}
		return environment.getProperty(key);
	}
}
