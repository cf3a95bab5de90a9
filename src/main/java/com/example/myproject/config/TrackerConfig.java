/*
 * Creates an embedded ttorrent tracker listening on port 6969 as a Spring bean, which Spring
 * starts after creation and stops at context shutdown.
 */
package com.example.myproject.config;

import com.turn.ttorrent.tracker.Tracker;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class TrackerConfig {

    // 内置 Tracker，/announce 转发到这里（localhost:6969）
    @Bean(initMethod = "start", destroyMethod = "stop")
    public Tracker tracker() throws IOException {
        return new Tracker(new InetSocketAddress(6969));
    }
}
