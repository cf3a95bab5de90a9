/*
 * Carries the form fields of a torrent upload, bound from the multipart request parameters.
 */
package com.example.myproject.dto.param;

import lombok.Data;

@Data
public class TorrentUploadParam {

    // 上传者的 user_id
    private String uploader;

    private String title;

    private String category;

    private String tags;

    // 封面图片地址，由上传接口保存封面后填入
    private String imageUrl;
}
