/*
 * Maps a post comment row; the post is loaded as a Post entity through the post_id foreign key,
 * while the author is kept as a plain user id. Replies live in the same table and point to their
 * parent by id.
 */
package com.example.myproject.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;

/**
 * 帖子评论，parentComment 为 0 表示不是回复
 */
@Data
@Entity
@Table(name = "comments")
public class Comments {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "comment_id")
    private Long commentId;

    /**
     * ManyToOne is eagerly fetched by default in JPA, so loading a comment also loads its Post.
     */
    @ManyToOne
    @JoinColumn(name = "post_id")
    private Post post;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "content")
    private String content;

    @Column(name = "is_anonymous")
    private Boolean isAnonymous;

    @Column(name = "likes_count")
    private Integer likesCount;

    /**
     * Stored counter columns; nothing in this class derives them from the rows they count.
     */
    @Column(name = "reply_count")
    private Integer replyCount;

    @Column(name = "comment_time")
    private Date commentTime;

    @Column(name = "parent_comment")
    private Long parentComment;
}
