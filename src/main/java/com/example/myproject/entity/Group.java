/*
 * Maps an interest group row with its name, description, category, cover image, creating user id
 * and member count.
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
 * 兴趣小组；group 是 SQL 保留字，所以表名加引号
 */
@Data
@Entity
@Table(name = "`group`")
public class Group {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "group_id")
    private Long groupId;

    @Column(name = "group_name")
    private String groupName;

    @Column(name = "description")
    private String description;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "user_id")
    private Long userId;

    /**
     * A stored number kept apart from the GroupMembers rows; nothing in this class keeps the two
     * in step.
     */
    @Column(name = "member_count")
    private Integer memberCount;

    @Column(name = "category")
    private String category;

    /**
     * Image location stored as text.
     */
    @Column(name = "cover_image")
    private String coverImage;
}
