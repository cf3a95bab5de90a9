/*
 * Maps only the traffic totals of the user table for MyBatis-Plus, reading upload_count and
 * download_count into fields with different names.
 */
package com.example.myproject.entity;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 用户（MyBatis-Plus），与 JPA 的 Users 是同一张 user 表
 */
@Data
@TableName("user")
public class User {

    /**
     * Named explicitly because the column user_id differs from the field name.
     */
    @TableId("user_id")
    private Long userId;

    // 累计上传量
    @TableField("upload_count")
    private Double uploaded;

    // 累计下载量
    @TableField("download_count")
    private Double downloaded;
}
