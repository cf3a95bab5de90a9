/*
 * Registers the Sa-Token interceptor on every path so its login annotations are checked, and maps
 * upload URLs straight onto the uploads directory under the working directory.
 */
package com.example.myproject.config;

import cn.dev33.satoken.interceptor.SaInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class WebConfig implements WebMvcConfigurer {

    /**
     * Built once at class load from user.dir, so files resolve relative to where the JVM was
     * started; the file: prefix and trailing slash make Spring treat it as a directory location.
     */
    private static final String UPLOAD_DIR = "file:" + System.getProperty("user.dir") + "/uploads/";

    // 让 @SaCheckLogin 等注解生效
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(new SaInterceptor()).addPathPatterns("/**");
    }

    // 上传的文件：/uploads/** 直接对应 uploads 目录，/images/** 对应动态和小组帖子的图片目录
    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        registry.addResourceHandler("/uploads/**").addResourceLocations(UPLOAD_DIR);
        // Locations are tried in order, so a request for /images/a.png is looked up first in
        // uploads/post/ and then in uploads/groupPost/, and the first file found is served.
        registry.addResourceHandler("/images/**").addResourceLocations(UPLOAD_DIR + "post/", UPLOAD_DIR + "groupPost/");
    }
}
