package com.jalderia.upm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.springframework.boot.web.servlet.ServletContextInitializer;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Component;

/**
 * The controllers read their Excel templates from the web application's WEB-INF/file/
 * (ServletContext.getRealPath). Run from the jar, the document root is an empty directory, so at
 * start the files kept in the classpath under META-INF/resources/WEB-INF/file/ are copied there.
 */
@Component
public class WebFiles implements ServletContextInitializer {

    @Override
    public void onStartup(ServletContext servletContext) throws ServletException {
        String dir = servletContext.getRealPath("WEB-INF/file/");
        try {
            for (Resource template : new PathMatchingResourcePatternResolver()
                    .getResources("classpath*:META-INF/resources/WEB-INF/file/*")) {
                File file = new File(dir, template.getFilename());
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    try (InputStream in = template.getInputStream()) {
                        Files.copy(in, file.toPath());
                    }
                }
            }
        } catch (IOException e) {
            throw new ServletException(e);
        }
    }
}
