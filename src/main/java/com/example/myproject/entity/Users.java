/*
 * Maps the full user row for JPA: account fields, profile, invite count, level, experience,
 * seeding hours, traffic totals, share rate, points and tracker passkey. User maps the same
 * upload_count and download_count columns as Double, while this class holds them as Float, so both
 * views read one set of values at different precision.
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

/**
 * 用户（JPA），与 MyBatis-Plus 的 User 映射同一张 user 表
 */
@Data
@Entity
@Table(name = "user")
public class Users {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "user_id")
    private Long userId;

    /**
     * Non-null in the mapping, so username, email and password must all be set before inserting.
     */
    @Column(name = "username", nullable = false)
    private String username;

    @Column(name = "email", nullable = false)
    private String email;

    @Column(name = "password", nullable = false)
    private String password;

    @Column(name = "role")
    private String role;

    /**
     * Field initializers give new objects zero counters; rows loaded from the database overwrite
     * them.
     */
    @Column(name = "invite_count")
    private Integer inviteCount = 0;

    @Column(name = "level")
    private Long level;

    @Column(name = "avatar_url")
    private String avatarUrl;

    @Column(name = "registration_date")
    private Date registrationDate;

    /**
     * Registration date and time are separate Date columns, each set independently.
     */
    @Column(name = "registration_time")
    private Date registrationTime;

    @Column(name = "gender")
    private String gender;

    @Column(name = "description")
    private String description;

    @Column(name = "hobbies")
    private String hobbies;

    @Column(name = "current_experience")
    private Integer currentExperience = 0;

    @Column(name = "current_seeding_hours")
    private Float currentSeedingHours = 0f;

    @Column(name = "upload_count")
    private Float uploadCount = 0f;

    @Column(name = "download_count")
    private Float downloadCount = 0f;

    /**
     * Stored column; this class does not compute it from the upload and download counts.
     */
    @Column(name = "share_rate")
    private Float shareRate = 0f;

    @Column(name = "user_points")
    private Integer userPoints = 0;

    // 种子 announce 地址里的 passkey，第一次下载种子时生成
    @Column(name = "passkey")
    private String passkey;
}
