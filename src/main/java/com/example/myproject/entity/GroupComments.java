/*
 * Maps a comment on a group post, linking to the post and the author by plain ids.
 */
package com.example.myproject.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "group_comments")
public class GroupComments {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "comment_id")
    private Long commentId;

    /**
     * Holds a GroupPost's group_post_id without a JPA relation, so loading a comment does not load
     * the post.
     */
    @Column(name = "group_post_id")
    private Long groupPostId;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "content")
    private String content;

    @Column(name = "time")
    private Date time;
}
