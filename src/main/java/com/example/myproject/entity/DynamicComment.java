/*
 * Maps a comment on a user dynamic, referring to the dynamic and the author by plain ids rather
 * than entity relations.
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
@Table(name = "dynamic_comment")
public class DynamicComment {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "comment_id")
    private Long commentId;

    /**
     * Holds UserDynamic's dynamic_id value without a JPA relation, so loading a comment does not
     * load the dynamic.
     */
    @Column(name = "dynamic_id")
    private Long dynamicId;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "comment_content")
    private String commentContent;

    @Column(name = "comment_time")
    private Date commentTime;

    /**
     * Points a reply at another comment in this table.
     */
    @Column(name = "parent_comment_id")
    private Long parentCommentId;
}
