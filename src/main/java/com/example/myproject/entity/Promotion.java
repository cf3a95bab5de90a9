/*
 * Maps a promotion row through MyBatis-Plus, with its validity window, signed percentage,
 * applicable torrent ids as JSON text, timestamps and a deletion flag.
 */
package com.example.myproject.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * 促销活动；discountPercentage 为正是上传加成，为负是下载折扣
 */
@Data
@TableName("promotion")
public class Promotion {

    /**
     * AUTO uses the database's auto-increment for the id.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    private String name;

    private String description;

    private LocalDateTime startTime;

    private LocalDateTime endTime;

    private Double discountPercentage;

    // 适用种子 ID 的 JSON 数组
    private String applicableTorrentIds;

    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    private Boolean isDeleted;
}
