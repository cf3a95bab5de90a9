/*
 * Maps a torrent row through MyBatis-Plus: info hash, display metadata, size, uploader id, the raw
 * .torrent bytes and traffic totals.
 */
package com.example.myproject.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

/**
 * 种子（MyBatis-Plus），表 torrent
 */
@Data
@TableName("torrent")
public class TorrentEntity {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String infoHash;

    private String fileName;

    private String title;

    private String description;

    private String category;

    private String tags;

    private String imageUrl;

    private Long size;

    // 上传者的 user_id
    private String uploader;

    /**
     * The whole .torrent file lives in the row, so selecting all columns loads its bytes.
     */
    private byte[] torrentFile;

    private Double uploadCount;

    private Double downloadCount;
}
