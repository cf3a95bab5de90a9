/*
 * Records a user flagged as suspicious, with the reason, measured speed and time.
 */
package com.example.myproject.entity;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class SuspiciousUser {

    private Long userId;

    private String reason;

    private Double speedKBs;

    private LocalDateTime createTime;
}
