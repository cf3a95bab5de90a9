/*
 * Stores post comments and reads them back as ordered maps for display. addComment checks that the
 * post, the author and any parent comment exist, then stamps the time and saves; a parent ID of
 * null or 0 is normalized to 0, meaning a top-level comment. getCommentsByPostId turns each
 * comment of a post into a map with the author's name and avatar. It attaches the comment's chain
 * of ancestors, built by getParentCommentData, which follows parent IDs up to the first one that
 * is 0, null or not found.
 */
package com.example.myproject.service;

import com.example.myproject.entity.Comments;
import com.example.myproject.entity.Post;
import com.example.myproject.entity.Users;
import com.example.myproject.repository.CommentRepository;
import com.example.myproject.repository.PostRepository;
import com.example.myproject.repository.UserRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommentService {

    @Autowired
    private CommentRepository commentRepository;  // 用于存储评论
    @Autowired
    private PostRepository postRepository;  // 用于获取帖子信息
    @Autowired
    private UserRepository userRepository;  // 用于获取用户信息

    // 添加评论
    public void addComment(Long postId, Comments comment) {
        // Every failure inside, including the not-found cases, is printed and rethrown as a new
        // RuntimeException whose message is a generic prefix followed by the original message.
        try {
            // 获取帖子信息
            Post post = postRepository.findById(postId).orElseThrow(() -> {
                throw new RuntimeException("Post with ID " + postId + " not found");
            });

            // 获取用户信息
            Users user = userRepository.findById(comment.getUserId()).orElseThrow(() -> {
                throw new RuntimeException("User with ID " + comment.getUserId() + " not found");
            });

            // 设置帖子和用户
            comment.setPost(post);
            comment.setUserId(user.getUserId());  // 使用 user_id 而不是 user.getId()

            // 设置其他信息
            comment.setCommentTime(new Date());  // 设置评论时间
            // 检查 parentComment 是否为零，如果不为零则查询父评论
            if (comment.getParentComment() != null && comment.getParentComment() != 0) {
                // 获取父评论信息，使用 ID 查询
                Comments parentComment = commentRepository.findById(comment.getParentComment())
                        .orElseThrow(() -> new RuntimeException("Parent comment with ID " + comment.getParentComment() + " not found"));
                // 如果父评论存在，设置父评论 ID
                comment.setParentComment(parentComment.getCommentId());
            } else {
                // 如果 parentComment 是 0，表示没有父评论
                comment.setParentComment(0L);
            }


            // 保存评论
            commentRepository.save(comment);
        } catch (Exception e) {
            // The stack trace is printed here because the rethrown exception carries only the
            // message, not the original cause.
            e.printStackTrace();
            // 更精确的错误信息
            throw new RuntimeException("An error occurred while adding the comment: " + e.getMessage());
        }
    }




    /**
     * 查找指定帖子的所有评论
     * @param postId 帖子 ID
     * @return 评论列表
     */
    public List<Map<String, Object>> getCommentsByPostId(Long postId) {
        // 获取所有该帖子的评论
        List<Comments> comments = commentRepository.findAll().stream()
                .filter(comment -> comment.getPost().getPostNo().equals(postId))  // 过滤属于该帖子的评论
                .collect(Collectors.toList());

        // 如果没有评论，返回空列表
        if (comments.isEmpty()) {
            // The filter above loads every stored comment and keeps those whose post number equals
            // postId. The result order is therefore whatever findAll returns, and callers get an
            // empty list, never null.
            return new ArrayList<>();
        }

        // 创建结果列表
        List<Map<String, Object>> result = new ArrayList<>();

        // 对每个评论进行处理
        for (Comments comment : comments) {
            // LinkedHashMap keeps keys in insertion order, so serialized output lists the fields
            // exactly as they are put below.
            Map<String, Object> commentData = new LinkedHashMap<>();
            commentData.put("commentId", comment.getCommentId());
            commentData.put("post_id", comment.getPost().getPostNo());
            commentData.put("userId", comment.getUserId());

            // 获取用户信息
            Users user = userRepository.findById(comment.getUserId()).orElse(null);
            // A comment whose author cannot be found still appears, with nickname and avatar_url
            // set to null.
            commentData.put("nickname", user != null ? user.getUsername() : null);
            commentData.put("avatar_url", user != null ? user.getAvatarUrl() : null);

            commentData.put("content", comment.getContent());
            commentData.put("isAnonymous", comment.getIsAnonymous());
            commentData.put("likesCount", comment.getLikesCount());
            commentData.put("replyCount", comment.getReplyCount());
            commentData.put("commentTime", comment.getCommentTime());
            commentData.put("parentComment", comment.getParentComment());

            // 递归获取父评论信息，并添加到当前评论数据中
            Map<String, Object> parentCommentData = getParentCommentData(comment.getParentComment());
            // Top-level comments get an empty map here, not null. Example: comment 7 replies to 5,
            // and 5 replies to 2, whose parent is 0. Then 7's parentCommentData holds 5, whose
            // parentCommentData holds 2, whose parentCommentData is empty.
            commentData.put("parentCommentData", parentCommentData);

            // 添加到结果列表中
            result.add(commentData);
        }

        return result;
    }

    /**
     * 递归获取父评论信息，并将所有父评论信息组织到一个嵌套的 Map 中
     * @param parentCommentId 当前评论的父评论 ID
     * @return 包含父评论及其所有父评论的数据
     */
    private Map<String, Object> getParentCommentData(Long parentCommentId) {
        // Each level adds two repository lookups, one for the comment and one for its author, so a
        // reply chain n deep costs 2n lookups per listed comment.
        Map<String, Object> parentCommentData = new LinkedHashMap<>();

        // 如果父评论 ID 为 0 或 null，返回空数据
        if (parentCommentId == null || parentCommentId == 0) {
            return parentCommentData;  // 返回空数据
        }

        // 获取父评论
        Comments parentComment = commentRepository.findById(parentCommentId).orElse(null);

        // A parent ID that matches no stored comment yields an empty map, which also ends the
        // recursion.
        if (parentComment != null) {
            // 设置父评论的基本信息
            parentCommentData.put("commentId", parentComment.getCommentId());
            parentCommentData.put("content", parentComment.getContent());
            parentCommentData.put("userId", parentComment.getUserId());

            // 获取父评论的用户信息
            Users user = userRepository.findById(parentComment.getUserId()).orElse(null);
            parentCommentData.put("nickname", user != null ? user.getUsername() : null);
            parentCommentData.put("avatar_url", user != null ? user.getAvatarUrl() : null);

            // 递归获取父评论的父评论
            Map<String, Object> grandParentData = getParentCommentData(parentComment.getParentComment());
            parentCommentData.put("parentCommentData", grandParentData);
        }

        return parentCommentData;
    }


}
