/*
 * Maps the /echo/dynamic endpoints for user dynamics: creating with an optional title and images,
 * deleting, commenting, liking and listing. Each handler pulls ids from the path, form parameters
 * or a JSON body and delegates to DynamicService, then turns the result into an HTTP response. The
 * list endpoints answer 204 with no body when the service returns null or an empty map. The like
 * endpoints answer 400 when the service reports false.
 */
package com.example.myproject.controller;

import com.example.myproject.service.DynamicService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/echo/dynamic")
public class DynamicController {

    @Autowired
    private DynamicService dynamicService;

    @PostMapping("/{user_id}/createDynamic")
    public Map<String, Object> createDynamic(
            @PathVariable("user_id") Long userId,
            @RequestParam(value = "title", required = false) String title,
            @RequestParam("content") String content,
            @RequestParam(value = "image_url", required = false) MultipartFile[] imageFiles) {

        // This is a multipart form request. When image_url is absent, imageFiles is null; a
        // missing content is rejected before this method runs.
        return dynamicService.createDynamic(userId, title, content, imageFiles);
    }

    @DeleteMapping("/me/deleteDynamic/{dynamic_id}")
    public ResponseEntity<String> deleteDynamic(@PathVariable("dynamic_id") Long dynamicId) {
        // Only the dynamic id reaches the service; the me segment of the path is literal text and
        // carries no value.
        dynamicService.deleteDynamic(dynamicId);
        return ResponseEntity.ok("动态删除成功");
    }
    @PostMapping("/{user_id}/feeds/{dynamic_id}/comments")
    public ResponseEntity<Map<String, Object>> addComment(@PathVariable("user_id") Long userId,
                                                          @PathVariable("dynamic_id") Long dynamicId,
                                                          @RequestBody Map<String, Object> content) {

        // content must be a JSON string: a number or an object under that key fails the cast, and
        // a missing key gives null.
        String commentContent = (String) content.get("content");
        // parent_comment_id may arrive as a number or a string because it goes through toString
        // before parsing, so 7 and "7" both become 7L. An absent or null value stays null, and
        // non-numeric text throws NumberFormatException.
        Long parentCommentId = content.containsKey("parent_comment_id") && content.get("parent_comment_id") != null ?
                Long.parseLong(content.get("parent_comment_id").toString()) : null;

        Map<String, Object> response = dynamicService.addComment(userId, dynamicId, commentContent, parentCommentId);

        return ResponseEntity.ok(response);
    }

    // 获取某个用户的所有动态信息
    @GetMapping("/{user_id}/getAdynamic")
    public ResponseEntity<Map<String, Object>> getAllUserDynamics(@PathVariable("user_id") Long userId) {
        Map<String, Object> response = dynamicService.getAllUserDynamics(userId);

        if (response != null && !response.isEmpty()) {
            return ResponseEntity.ok(response);
        } else {
            return ResponseEntity.noContent().build();
        }
    }
    // 获取用户和用户好友的所有动态信息
    @GetMapping("/{user_id}/getAllDynamics")
    public ResponseEntity<Map<String, Object>> getAllUserAndFriendsDynamics(@PathVariable("user_id") Long userId) {
        // The list returned by the service is appended to, so it must be mutable. The user's own
        // id is added so their own dynamics are fetched together with their friends'.
        List<Long> friendIds = dynamicService.getAllFriendIds(userId);  // 获取用户所有好友的ID列表
        friendIds.add(userId);  // 将自己的ID也加入列表
        Map<String, Object> response = dynamicService.getAllUserAndFriendsDynamics(friendIds);

        if (response != null && !response.isEmpty()) {
            return ResponseEntity.ok(response);
        } else {
            return ResponseEntity.noContent().build();
        }
    }


    @PostMapping("/like")
    public ResponseEntity<String> likeDynamic(@RequestBody Map<String, Long> request) {
        // The body keys here are camelCase, unlike the snake_case keys used elsewhere; a missing
        // key yields null, which is passed on unchanged.
        Long userId = request.get("userId");
        Long dynamicId = request.get("dynamicId");

        boolean success = dynamicService.likeDynamic(userId, dynamicId);

        if (success) {
            return ResponseEntity.ok("Like successful");
        } else {
            return ResponseEntity.badRequest().body("Like failed");
        }
    }

    @DeleteMapping("/unlike")
    public ResponseEntity<String> unlikeDynamic(@RequestBody Map<String, Long> request) {
        Long userId = request.get("userId");
        Long dynamicId = request.get("dynamicId");

        boolean success = dynamicService.unlikeDynamic(userId, dynamicId);

        if (success) {
            return ResponseEntity.ok("Unlike successful");
        } else {
            return ResponseEntity.badRequest().body("Unlike failed");
        }
    }
}
