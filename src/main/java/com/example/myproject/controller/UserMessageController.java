/*
 * Sends a message from one user to another, and reads either a user's messages or a single message
 * by its ID. Each handler delegates to UserMessageService and wraps its map in an HTTP 200
 * response. No handler here consults the Sa-Token login, so sender_id is used exactly as given in
 * the body.
 */
package com.example.myproject.controller;

import com.example.myproject.service.UserMessageService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/echo/message")
public class UserMessageController {

    @Autowired
    private UserMessageService userMessageService;

    // 发送消息
    @PostMapping("/sendMessages")
    public ResponseEntity<Map<String, Object>> sendMessage(@RequestBody Map<String, Object> params) {
        // IDs go through toString and then Long.valueOf, so both JSON numbers and numeric strings
        // are accepted. A missing key throws NullPointerException, and a non-numeric value throws
        // NumberFormatException. content is cast, so it must be a string or absent.
        Long senderId = Long.valueOf(params.get("sender_id").toString());
        Long receiverId = Long.valueOf(params.get("receiver_id").toString());
        String content = (String) params.get("content");


        // 调用 service 层方法发送消息
        Map<String, Object> response = userMessageService.sendMessage(senderId, receiverId, content);
        return ResponseEntity.ok(response);  // 使用 ResponseEntity 包装返回结果
    }

    // 获取用户消息
    @GetMapping("/{user_id}/getUserMessages")
    public ResponseEntity<Map<String, Object>> getUserMessages(@PathVariable("user_id") Long userId) {
        // Whether the lookup succeeded is carried only inside the body, since the HTTP status is
        // always 200.
        Map<String, Object> response = userMessageService.getUserMessages(userId);
        return ResponseEntity.ok(response); // 返回消息列表
    }

    // 获取消息详情
    @GetMapping("/{message_id}/getAMessage")
    public ResponseEntity<Map<String, Object>> getMessage(@PathVariable("message_id") Long messageId) {
        // 调用 service 层方法获取消息详情
        Map<String, Object> response = userMessageService.getMessage(messageId);
        return ResponseEntity.ok(response);  // 返回 ResponseEntity 封装的消息详情
    }



}
