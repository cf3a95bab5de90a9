/*
 * Maps forum post endpoints under /echo/forum/posts for creating, editing, deleting, liking,
 * collecting and reading posts. Handlers delegate to PostService. The write endpoints return a
 * fixed confirmation string once the service call returns, while the read endpoints return the
 * service's data as the JSON body. The prefix is shared with CommentController, so only the path
 * suffixes keep the two apart.
 */
package com.example.myproject.controller;

import com.example.myproject.entity.Post;
import com.example.myproject.service.PostService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/echo/forum/posts")
public class PostController {

    @Autowired
    private PostService postService;

    // 发布新帖子
    @PostMapping("/{user_id}/createPost")
    public Map<String, Object> createPost(
            @PathVariable("user_id") Long userId,
            @RequestParam("postContent") String postContent,
            @RequestParam(value = "title", required = false) String title,
            @RequestParam("imageUrl") MultipartFile[] imageFiles) {

        // imageUrl is a required multipart part here, so a request without it is rejected before
        // the service is called; title, by contrast, may be null.
        return postService.createPost(userId, postContent, title,imageFiles);
    }

    // 编辑帖子内容
    @PutMapping("/{post_id}/editPost")
    public String updatePost(@PathVariable("post_id") Long postId, @RequestBody Post post) {
        // The post id comes from the path and the edited fields come from the body.
        postService.updatePost(postId, post);
        return "Post updated successfully!";
    }

    // 删除帖子
    @DeleteMapping("/{post_id}/deletePost")
    public String deletePost(@PathVariable("post_id") Long postId) {
        postService.deletePost(postId);
        return "Post deleted successfully!";
    }

    // 给帖子点赞
    @PostMapping("/{post_id}/like")
    public String likePost(@PathVariable("post_id") Long postId, @RequestBody Map<String, Long> requestBody) {
        // Both the path's post id and the body's user_id go to the service; a missing key sends
        // null.
        Long userId = requestBody.get("user_id"); // 从请求体中获取 user_id
        postService.likePost(postId, userId);
        return "Post liked successfully!";
    }

    // 取消点赞
    @PostMapping("/{post_id}/unlike")
    public String unlikePost(@PathVariable("post_id") Long postId, @RequestBody Map<String, Long> requestBody) {
        Long userId = requestBody.get("user_id"); // 从请求体中获取 user_id
        postService.unlikePost(postId, userId);
        return "Post unliked successfully!";
    }
    // 查询所有帖子
    @GetMapping("/getAllPosts")
    public Map<String, Object> getAllPosts() {
        // No paging or filter is applied here; the service decides what the map holds.
        return postService.getAllPosts();
    }

    // 根据帖子ID查询帖子内容
    @GetMapping("/{postId}/getPost")
    public Map<String, Object> getPostById(@PathVariable Long postId) {
        return postService.getPostById(postId);
    }


    // 收藏帖子
    @PostMapping("/{post_id}/collect")
    public String collectPost(@PathVariable("post_id") Long postId, @RequestBody Map<String, Long> requestBody) {
        Long userId = requestBody.get("user_id");
        postService.collectPost(postId, userId);
        return "Post collected successfully!";
    }

    // 取消收藏帖子
    @DeleteMapping("/{post_id}/uncollect")
    public String uncollectPost(@PathVariable("post_id") Long postId, @RequestBody Map<String, Long> requestBody) {
        // This DELETE reads user_id from a JSON body, so callers must send a body with the delete
        // request.
        Long userId = requestBody.get("user_id");
        postService.uncollectPost(postId, userId);
        return "Post uncollected successfully!";
    }

    // 查询某个用户收藏的所有帖子内容
    @GetMapping("/{userId}/getAllcollections")
    public List<Map<String, Object>> getAllCollections(@PathVariable("userId") Long userId) {
        // The service's list is returned directly and serialized as a JSON array.
        return postService.getAllCollections(userId);
    }

}
