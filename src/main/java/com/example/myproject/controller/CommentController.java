/*
 * Exposes comment endpoints for forum posts under /echo/forum/posts, the same prefix
 * PostController maps, so new paths here must not clash with its routes. Both methods take the
 * post id from the path and hand the work to CommentService.
 */
package com.example.myproject.controller;

import com.example.myproject.entity.Comments;
import com.example.myproject.service.CommentService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/echo/forum/posts")
public class CommentController {

    @Autowired
    private CommentService commentService;

    // 添加评论或回复
    @PostMapping("/{post_id}/comments")
    public String addComment(@PathVariable("post_id") Long postId, @RequestBody Comments comment) {
        // The confirmation string is returned only if the service call returns normally; an
        // exception from it propagates instead.
        commentService.addComment(postId, comment);
        return "Comment added successfully!";
    }

    // 获取某个帖子的评论及回复
    @GetMapping("/{post_id}/getAllComments")
    public List<Map<String, Object>> getCommentsByPostId(@PathVariable("post_id") Long postId) {
        return commentService.getCommentsByPostId(postId);
    }
}
