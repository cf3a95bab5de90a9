/*
 * Maps a forum post row with title, content, image URL, posting time and stored like and collect
 * counters; Comments refers to it through post_no.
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
@Table(name = "post")
public class Post {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "post_no")
    private Long postNo;

    /**
     * Because the field is named user_id, Lombok generates getUser_id and setUser_id rather than
     * getUserId.
     */
    @Column(name = "user_id")
    private Long user_id;

    @Column(name = "title")
    private String title;

    @Column(name = "post_content")
    private String postContent;

    @Column(name = "image_url")
    private String imageUrl;

    @Column(name = "post_time")
    private Date postTime;

    @Column(name = "post_like_num")
    private Integer postLikeNum;

    @Column(name = "post_collect_num")
    private Integer postCollectNum;
}
