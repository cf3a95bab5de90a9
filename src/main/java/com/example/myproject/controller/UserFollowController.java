/*
 * Lets a logged-in user follow or unfollow another user, and returns a user's followers or
 * followees. All storage work is delegated to UserFollowService. The follow and unfollow handlers
 * accept the follower ID from the request body only when it equals the Sa-Token login ID; the two
 * read handlers carry no login annotation. Every response, error or not, is sent with HTTP 200, so
 * callers must read the status field in the body.
 */
package com.example.myproject.controller;

import cn.dev33.satoken.annotation.SaCheckLogin;
import cn.dev33.satoken.stp.StpUtil;

import com.example.myproject.service.UserFollowService;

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
@RequestMapping("/echo/users")
public class UserFollowController {

    @Autowired
    private UserFollowService userFollowService;

    // 粉丝关注用户（只能是当前登录的用户）
    @SaCheckLogin
    @PostMapping("/{followed_id}/follow")
    public ResponseEntity<Map<String, Object>> follow(@PathVariable("followed_id") Long followedId, @RequestBody Map<String, Long> request) {
        // A missing follower_id gives null, which never equals the boxed login ID, so it is
        // rejected as a mismatch rather than failing later in the service.
        Long followerId = request.get("follower_id");
        if (!Long.valueOf(StpUtil.getLoginIdAsLong()).equals(followerId)) {
            return ResponseEntity.ok(Map.of("status", "error", "message", "当前登录账号异常"));
        }
        Map<String, Object> response = userFollowService.follow(followerId, followedId);
        return ResponseEntity.ok(response);
    }

    // 粉丝取消关注（只能是当前登录的用户）
    @SaCheckLogin
    @PostMapping("/{followed_id}/unfollow")
    public ResponseEntity<Map<String, Object>> unfollow(
            @PathVariable("followed_id") Long followedId, @RequestBody Map<String, Long> request) {
        // Same ownership rule as follow: the body's follower_id must be the logged-in user.
        Long followerId = request.get("follower_id");
        if (!Long.valueOf(StpUtil.getLoginIdAsLong()).equals(followerId)) {
            return ResponseEntity.ok(Map.of("status", "error", "message", "当前登录账号异常"));
        }
        Map<String, Object> response = userFollowService.unfollow(followerId, followedId);
        return ResponseEntity.ok(response);
    }

    // 查看某个用户的所有粉丝
    @GetMapping("/{user_id}/followers")
    public ResponseEntity<Map<String, Object>> getFollowers(@PathVariable("user_id") Long userId) {
        // The service's map is passed through unchanged; any failure it reports still goes out as
        // HTTP 200.
        Map<String, Object> response = userFollowService.getFollowers(userId);
        return ResponseEntity.ok(response);
    }

    // 查看用户关注的所有对象
    @GetMapping("/{user_id}/following")
    public ResponseEntity<Map<String, Object>> getFollowing(@PathVariable("user_id") Long userId) {
        Map<String, Object> response = userFollowService.getFollowing(userId);
        return ResponseEntity.ok(response);
    }


}
