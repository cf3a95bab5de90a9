/*
 * Relays BitTorrent announce requests received at /announce to a tracker on localhost port 6969
 * and returns its reply. The raw query string is appended unchanged, and the downstream tracker's
 * bytes are passed back as the response body.
 */
package com.example.myproject.controller;

import com.example.myproject.dto.param.AnnounceRequest;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
public class TrackerController {

    private static final Logger log = LoggerFactory.getLogger(TrackerController.class);

    /**
     * One RestTemplate is created with the controller and reused for every forwarded request.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    //收集客户端上报信息，并转发给另一个 Tracker
    @GetMapping("/announce")
    public ResponseEntity<byte[]> announce(
            HttpServletRequest request,
            @ModelAttribute  AnnounceRequest announceRequest,
            @RequestHeader(name = "User-Agent") String ua,
            @RequestHeader(name = "want-digest", required = false) String wantDigest) {

        // User-Agent is a required header, so Spring rejects a request without it before this
        // runs.
        String queryStrings = request.getQueryString();
        log.info("收到announce汇报："+queryStrings);
        // 下游 Tracker 的地址
        String trackerUrl = "http://localhost:6969/announce"+(queryStrings != null ? "?" + queryStrings : "");

        // 用 URI 原样转发，String 形式会把二进制 info_hash 的 % 再编码一次
        ResponseEntity<byte[]> trackerResponse = restTemplate.getForEntity(URI.create(trackerUrl), byte[].class);

        // The reply is always labelled text/plain and only the downstream body is kept.
        // RestTemplate's default handling throws on a 4xx or 5xx downstream status, so no reply is
        // relayed in that case.
        return ResponseEntity
                .ok()
                .header(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_PLAIN_VALUE)
                .body(trackerResponse.getBody());
               // 原样返回下游 Tracker 的响应
    }
}
