/*
 * Holds the descriptive torrent fields an update request may change.
 */
package com.example.myproject.dto;

import lombok.Data;

@Data
public class TorrentUpdateDTO {

    private String title;

    private String description;

    private String category;

    private String tags;

    private String imageUrl;
}
