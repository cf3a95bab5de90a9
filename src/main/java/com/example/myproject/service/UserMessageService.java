/*
 * Stores private messages between two user ids and reads them back as maps with a "status" entry.
 * sendMessage stamps the current time, saves the message and returns the id taken from the saved
 * entity. getUserMessages and getMessage add sender and receiver usernames to stored messages,
 * looking each user up per message. A user id with no record is shown as "Unknown" rather than
 * failing the read. sendMessage writes the given ids without looking either user up.
 */
package com.example.myproject.service;

import com.example.myproject.entity.UserMessages;
import com.example.myproject.repository.UserMessagesRepository;
import com.example.myproject.repository.UserRepository;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserMessageService {

    @Autowired
    private UserMessagesRepository userMessagesRepository;
    @Autowired
    private UserRepository userRepository;



    /**
     * content and ids are stored exactly as passed; no length or emptiness rule is applied here.
     */
    public Map<String, Object> sendMessage(Long senderId, Long receiverId, String content) {
        // 创建新的消息
        UserMessages message = new UserMessages();
        message.setSenderId(senderId);      // 设置发送者ID
        message.setReceiverId(receiverId);  // 设置接收者ID
        message.setContent(content);        // 设置消息内容
        message.setTime(new Date());        // 设置消息时间

        // 保存消息
        UserMessages savedMessage = userMessagesRepository.save(message);

        // 返回结果
        Map<String, Object> response = new HashMap<>();
        response.put("status", "success");        // 成功标志
        response.put("message", "私信发送成功");    // 成功消息
        // The id is read from the entity returned by save, not from the one built above.
        response.put("message_id", savedMessage.getMessageId());  // 返回消息ID
        return response;
    }

    public Map<String, Object> getUserMessages(Long userId) {
        // 获取与该用户相关的私信（发件人或收件人为该用户）
        List<UserMessages> messages = userMessagesRepository.findBySenderIdOrReceiverId(userId, userId);

        // 构建响应数据
        List<Map<String, Object>> messageDetails = messages.stream().map(message -> {
            // Every message triggers two user lookups, so a list of n messages costs 2n lookups on
            // top of the message query.
            Map<String, Object> messageMap = new HashMap<>();
            messageMap.put("message_id", message.getMessageId());
            messageMap.put("sender_id", message.getSenderId());
            messageMap.put("receiver_id", message.getReceiverId());
            messageMap.put("content", message.getContent());
            messageMap.put("timestamp", message.getTime());

            // 获取发送者和接收者的用户名
            String senderUsername = userRepository.findById(message.getSenderId())
                    .map(user -> user.getUsername()).orElse("Unknown");

            // A missing sender record yields "Unknown" instead of an exception, and the rest of
            // the list is still built.
            messageMap.put("sender_username", senderUsername);

            String receiverUsername = userRepository.findById(message.getReceiverId())
                    .map(user -> user.getUsername()).orElse("Unknown");

            messageMap.put("receiver_username", receiverUsername);
            return messageMap;
        }).collect(Collectors.toList());

        // 返回响应数据
        Map<String, Object> response = new HashMap<>();
        // With no messages, "messages" is an empty list and status is still "success".
        response.put("status", "success");
        response.put("messages", messageDetails);
        return response;
    }

    public Map<String, Object> getMessage(Long messageId) {
        // 通过消息ID查询私信
        Optional<UserMessages> optionalMessage = userMessagesRepository.findById(messageId);

        // On success "message" holds a nested map of details; on failure the same key holds a
        // plain error string, so callers must check "status" before treating it as a map.
        if (optionalMessage.isPresent()) {
            UserMessages message = optionalMessage.get();

            // 获取发送者和接收者的用户名
            String senderUsername = userRepository.findById(message.getSenderId())
                    .map(user -> user.getUsername()).orElse("Unknown");

            String receiverUsername = userRepository.findById(message.getReceiverId())
                    .map(user -> user.getUsername()).orElse("Unknown");

            // 构建响应数据
            Map<String, Object> response = new HashMap<>();
            Map<String, Object> messageDetails = new HashMap<>();
            messageDetails.put("message_id", message.getMessageId());
            messageDetails.put("sender_id", message.getSenderId());
            messageDetails.put("sender_username", senderUsername);
            messageDetails.put("receiver_id", message.getReceiverId());
            messageDetails.put("receiver_username", receiverUsername);
            messageDetails.put("content", message.getContent());
            messageDetails.put("timestamp", message.getTime());

            response.put("status", "success");
            response.put("message", messageDetails);
            return response;
        } else {
            // 如果找不到对应的消息
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("status", "error");
            errorResponse.put("message", "Message not found");
            return errorResponse;
        }
    }
}
