/*
 * Maps one announce report from a client, holding the user, torrent, peer, info hash, the client's
 * reported byte totals and the report time.
 */
package com.example.myproject.entity;

import java.time.LocalDateTime;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 客户端的一次 announce 汇报；列名与 TorrentReportRepository 的原生 SQL 一致
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "TorrentReport")
public class TorrentReport {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Integer, matching TrackerProtocol.userId so copyProperties can copy it.
     */
    private Integer userId;

    private Long torrentId;

    private String peerId;

    private String infoHash;

    private Long uploaded;

    private Long downloaded;

    // 汇报时间，计算上传速度时与上一次汇报比较
    @Builder.Default
    private LocalDateTime reportTime = LocalDateTime.now();
}
