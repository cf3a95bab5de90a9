package com.example.myproject.dto;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class PromotionCreateDTO {

    private String name;

    private String description;

    private LocalDateTime startTime;

    private LocalDateTime endTime;

    // 正数为上传加成百分比，负数为下载折扣百分比
    private Double discountPercentage;

    private List<Long> applicableTorrentIds;
}
