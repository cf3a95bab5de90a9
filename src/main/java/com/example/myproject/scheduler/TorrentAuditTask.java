/*
 * Once an hour, loads every torrent and compares its total upload figure with its total download
 * figure. Each torrent whose gap exceeds the threshold is logged and handed to AuditService, which
 * records it for manual review. No state is kept between runs.
 */
package com.example.myproject.scheduler;

import com.example.myproject.entity.TorrentEntity;
import com.example.myproject.mapper.TorrentMapper;
import com.example.myproject.service.AuditService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TorrentAuditTask {

    private static final Logger log = LoggerFactory.getLogger(TorrentAuditTask.class);
    // 允许差值：50MB，超过即触发人工审核
    private static final long THRESHOLD = 52428800L;

    private final TorrentMapper torrentMapper;
    private final AuditService auditService;

    public TorrentAuditTask(TorrentMapper torrentMapper, AuditService auditService) {
        this.torrentMapper = torrentMapper;
        this.auditService = auditService;
    }

    /**
     * 每小时全量校验：种子总上传量 与 总下载量
     */
    @Scheduled(fixedRate = 60 * 60 * 1000)
    public void checkTorrentUploadDownloadConsistency() {
        List<TorrentEntity> torrents = torrentMapper.findAllTorrents();

        for (TorrentEntity torrent : torrents) {
            double upload = torrent.getUploadCount();
            double download = torrent.getDownloadCount();

            // Taking the absolute value makes the check symmetric: 100 MB up against 30 MB down,
            // or the reverse, both give a 70 MB gap.
            double delta = Math.abs(upload - download);

            if (delta > THRESHOLD) {
                log.warn("【总量核验】种子 {} 上传量={} 下载量={} 差值={}，已触发人工审核",
                        torrent.getInfoHash(), upload, download, delta);

                auditService.flagTorrentForReview(torrent.getId(), upload, download);
            }
        }
    }
}
