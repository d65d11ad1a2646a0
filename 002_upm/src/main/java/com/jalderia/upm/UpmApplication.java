/*
 * Boots the application and, acting as its own WebMvcConfigurer, adds two interceptors in a fixed
 * order and defines a bounded executor bean.
 */
package com.jalderia.upm;

import com.jalderia.upm.interceptor.AuthInterceptor;
import com.jalderia.upm.interceptor.LoginInterceptor;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Starts the console: MyBatis mappers, caches, AOP with the proxy exposed (the caches call
 * AopContext.currentProxy()), the request interceptors and the task thread pool.
 */
@SpringBootApplication
@MapperScan("com.jalderia.upm.dao")
@EnableCaching
@EnableScheduling
@EnableAspectJAutoProxy(proxyTargetClass = true, exposeProxy = true)
public class UpmApplication implements WebMvcConfigurer {

    public static void main(String[] args) {
        SpringApplication.run(UpmApplication.class, args);
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // These interceptors are created with new, so Spring injects nothing into them.
        // /v1.0/login is excluded here, so logging in needs no session.
        registry.addInterceptor(new LoginInterceptor()).addPathPatterns("/v1.0/**").excludePathPatterns("/v1.0/login");
        // Registered second, so for each /v1.0 request it runs after the login check, and it still
        // sees /v1.0/login.
        registry.addInterceptor(new AuthInterceptor()).addPathPatterns("/v1.0/**");
    }

    // BaseService runs tasks on this executor, looked up by name
    @Bean(name = "threadPool")
    public ThreadPoolTaskExecutor threadPool() {
        // Threads beyond the 10 core ones start only once the 1000-slot queue is full. When 50
        // threads are busy and the queue is full, further tasks are rejected with
        // TaskRejectedException. Example: 600 slow tasks submitted at once run 10 and queue 590.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(10);
        executor.setMaxPoolSize(50);
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix("upm-task-");
        return executor;
    }
}
