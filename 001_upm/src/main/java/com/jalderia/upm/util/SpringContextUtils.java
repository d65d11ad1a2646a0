/*
 * Keeps the ApplicationContext that Spring passes in when it creates this component, so code
 * outside the container can fetch beans by name. getBeanById returns Object, so callers must cast
 * the result. A lookup made before Spring creates this component, for example from a bean built
 * earlier, fails with IllegalStateException.
 */
package com.jalderia.upm.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Descri : Spring上下文工具类，供非Spring管理的代码按名称获取Bean
 */
@Component
public class SpringContextUtils implements ApplicationContextAware {

	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		SpringContextUtils.applicationContext = applicationContext;
	}

	/**
	 * 按Bean名称（id）获取Bean，不存在时抛出NoSuchBeanDefinitionException
	 */
	public static Object getBeanById(String id) {
		if(applicationContext == null) {
			throw new IllegalStateException("SpringContextUtils尚未由Spring初始化");
		}
		return applicationContext.getBean(id);
	}
}
