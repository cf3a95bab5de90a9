/*
 * Maps one like on a user dynamic, recording who liked it, which dynamic and when.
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
@Table(name = "dynamic_likes")
public class DynamicLikes {

    /**
     * IDENTITY lets the database assign the id on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "dynamic_id")
    private Long dynamicId;

    /**
     * Set by the caller before saving; no default is given here.
     */
    @Column(name = "like_time")
    private Date likeTime;
}
