/*
 * Writes three kinds of audit rows: torrent review flags, suspicious users and bans. Each row is
 * built from the caller's arguments, stamped with the current local time and inserted through its
 * own mapper. Nothing is read back, and no existing row is looked up before inserting.
 */
package com.example.myproject.service;

import com.example.myproject.entity.AuditRecord;
import com.example.myproject.entity.BannedUser;
import com.example.myproject.entity.SuspiciousUser;
import com.example.myproject.mapper.AuditRecordMapper;
import com.example.myproject.mapper.BannedUserMapper;
import com.example.myproject.mapper.SuspiciousUserMapper;

import java.time.LocalDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AuditService {

    @Autowired
    AuditRecordMapper auditRecordMapper;
    @Autowired
    SuspiciousUserMapper suspiciousUserMapper;
    @Autowired
    BannedUserMapper bannedUserMapper;

    /**
     * Called by the hourly torrent check. The raw upload and download totals are stored so a
     * reviewer can see the gap that triggered the flag, not just the fact that it was flagged.
     */
    public void flagTorrentForReview(Long torrentId, double upload, double download) {
        AuditRecord record = new AuditRecord();
        record.setTorrentId(torrentId);
        record.setUpload(upload);
        record.setDownload(download);
        record.setCreateTime(LocalDateTime.now());
        auditRecordMapper.insert(record);
    }
    public void addSuspiciousUser(Long userId, String reason, double speedKBs) {
        SuspiciousUser user = new SuspiciousUser();
        user.setUserId(userId);
        user.setReason(reason);
        user.setSpeedKBs(speedKBs);
        user.setCreateTime(LocalDateTime.now());

        suspiciousUserMapper.insert(user);
    }
    /**
     * Only inserts a ban record; no earlier ban for the same user is looked up first.
     */
    public void banUser(Long userId, String reason) {
        BannedUser bannedUser = new BannedUser();
        bannedUser.setUserId(userId);
        bannedUser.setReason(reason);
        bannedUser.setCreateTime(LocalDateTime.now());

        bannedUserMapper.insert(bannedUser);
    }

}
