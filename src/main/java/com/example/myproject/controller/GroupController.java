/*
 * Maps the /echo/groups endpoints: creating, joining, leaving and searching groups, listing
 * members, and posting, liking and commenting inside a group. Every handler only extracts its
 * inputs and calls GroupService. Create, join, leave and members return the service's
 * ResponseEntity unchanged, so the service picks their status code. The other handlers wrap the
 * service map in a 200 response, so a failure there shows only in the map's content or as a thrown
 * exception.
 */
package com.example.myproject.controller;

import com.example.myproject.entity.Group;
import com.example.myproject.entity.GroupComments;
import com.example.myproject.service.GroupService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/echo/groups")
public class GroupController {

    @Autowired
    private GroupService groupService;

    /**
     * 创建群组的POST请求
     * @param groupRequest 包含群组名称的请求体
     */
    @PostMapping("/createGroup")
    public ResponseEntity<Map<String, Object>> createGroup(@RequestBody Group groupRequest) {
        // 打印接收到的数据以确认是否正确
        System.out.println("Received group name: " + groupRequest.getGroupName());

        return groupService.createGroup(groupRequest);
    }

    /**
     * 用户加入群聊
     */
    @PostMapping("/{group_id}/join")
    public ResponseEntity<Map<String, Object>> joinGroup(@PathVariable("group_id") Long groupId,
                                                         @RequestBody Map<String, Long> requestBody) {
        // Only the user_id key of the body is read; if it is missing, null goes to the service.
        Long userId = requestBody.get("user_id"); // 从请求体中获取 user_id
        return groupService.joinGroup(groupId, userId);
    }

    /**
     * 用户离开群聊
     */
    @PostMapping("/{group_id}/leave")
    public ResponseEntity<Map<String, Object>> leaveGroup(@PathVariable("group_id") Long groupId,
                                                          @RequestBody Map<String, Long> requestBody) {
        Long userId = requestBody.get("user_id"); // 从请求体中获取 user_id
        return groupService.leaveGroup(groupId, userId);
    }
    // 查询某个群组的所有成员信息
    @GetMapping("/{group_id}/members")
    public ResponseEntity<Map<String, Object>> getGroupMembers(@PathVariable("group_id") Long groupId) {
        return groupService.getGroupMembers(groupId);
    }


    @PostMapping("/{group_id}/createPost")
    public ResponseEntity<Map<String, Object>> createPost(
            @PathVariable("group_id") Long groupId,
            @RequestParam("user_id") Long userId,
            @RequestParam("content") String content,
            @RequestParam("title") String title,
            @RequestParam(value="images",required = false) MultipartFile[] imageFiles) {

        // Unlike the dynamic and forum post endpoints, title is required here. images is optional
        // and arrives as null when no file part is sent.
        Map<String, Object> response = groupService.createPost(groupId, userId, content, title,imageFiles);
        return ResponseEntity.ok(response);
    }

    // 查询某个群组的所有帖子
    @GetMapping("/{group_id}/getAllPosts")
    public ResponseEntity<Map<String, Object>> getAllPosts(@PathVariable("group_id") Long groupId) {
        Map<String, Object> response = groupService.getAllPosts(groupId);
        return ResponseEntity.ok(response);
    }
    // 根据条件筛选群聊
    @PostMapping("/getAllGroups")
    public ResponseEntity<Map<String, Object>> searchGroups(@RequestBody Map<String, Object> params) {
        // The filter map is passed through without being read, so searchGroups alone decides which
        // keys count.
        Map<String, Object> response = groupService.searchGroups(params);
        return ResponseEntity.ok(response);
    }
    // 帖子点赞
    @PostMapping("/{group_post_id}/like")
    public ResponseEntity<Map<String, Object>> likePost(@PathVariable("group_post_id") Long groupPostId) {
        // The first path segment is a group post id here, not a group id as in the routes above;
        // only the suffix tells the two apart. Only this id reaches the service, and no user id is
        // sent.
        Map<String, Object> response = groupService.likePost(groupPostId);
        return ResponseEntity.ok(response);
    }
    // 帖子取消赞
    @PostMapping("/{group_post_id}/unlike")
    public ResponseEntity<Map<String, Object>> unlikePost(@PathVariable("group_post_id") Long groupPostId) {
        Map<String, Object> response = groupService.unlikePost(groupPostId);
        return ResponseEntity.ok(response);
    }
    // 评论
    @PostMapping("/{group_post_id}/comment")
    public ResponseEntity<Map<String, Object>> addComment(@PathVariable("group_post_id") Long postId,
                                                          @RequestBody GroupComments comment) {
        // The body is bound to GroupComments, and the post id from the path is passed to the
        // service as a separate argument next to it.
        Map<String, Object> response = groupService.addComment(postId, comment);
        return ResponseEntity.ok(response);
    }



}
