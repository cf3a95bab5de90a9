/*
 * Holds a torrent's upload and download figures together with the time they were recorded.
 */
package com.example.myproject.entity;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class AuditRecord {

    private Long torrentId;

    private Double upload;

    private Double download;

    private LocalDateTime createTime;
}
