/*
 * Records a banned user with the ban reason and creation time.
 */
package com.example.myproject.entity;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class BannedUser {

    private Long userId;

    private String reason;

    private LocalDateTime createTime;
}
