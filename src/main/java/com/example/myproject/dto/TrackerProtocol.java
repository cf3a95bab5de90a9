/*
 * Binds announce query parameters; info_hash and peer_id do not match TorrentReport's infoHash and
 * peerId, so copyProperties leaves those unset.
 */
package com.example.myproject.dto;

import lombok.Data;

/**
 * announce 请求的查询参数；uploaded、downloaded、userId 与 TorrentReport 同名，由 BeanUtils.copyProperties 复制
 */
@Data
public class TrackerProtocol {

    private String info_hash;

    private String peer_id;

    private Integer userId;

    private String ip;

    private Integer port;

    private Long uploaded;

    private Long downloaded;
}
