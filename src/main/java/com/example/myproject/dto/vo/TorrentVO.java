/*
 * Describes one torrent list item for API documentation, a subset of TorrentEntity without the
 * file bytes or traffic counters.
 */
package com.example.myproject.dto.vo;

import lombok.Data;

/**
 * 种子列表项（接口文档用）
 */
@Data
public class TorrentVO {

    private Long id;

    private String title;

    private String category;

    private String tags;

    private String fileName;

    private Long size;

    private String uploader;

    private String imageUrl;

    private String infoHash;
}
