/*
 * Carries the request body for creating a promotion; the NotNull checks apply only where the
 * controller validates the object, and name and description stay optional.
 */
package com.example.myproject.dto;

import java.time.LocalDateTime;
import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.Data;

@Data
public class PromotionCreateDTO {

    private String name;

    private String description;

    @NotNull(message = "开始时间不能为空")
    private LocalDateTime startTime;

    @NotNull(message = "结束时间不能为空")
    private LocalDateTime endTime;

    // 正数为上传加成百分比，负数为下载折扣百分比
    @NotNull(message = "折扣比例不能为空")
    private Double discountPercentage;

    /**
     * Plain list here, while Promotion keeps the same ids as JSON array text.
     */
    private List<Long> applicableTorrentIds;
}
