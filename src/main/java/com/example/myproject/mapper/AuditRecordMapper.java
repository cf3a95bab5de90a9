/*
 * MyBatis mapper that writes one audit_record row per call, binding torrentId, upload, download
 * and createTime from the given record.
 */
package com.example.myproject.mapper;

import com.example.myproject.entity.AuditRecord;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AuditRecordMapper {
    @Insert("INSERT INTO audit_record (torrent_id, upload, download, create_time) VALUES (#{torrentId}, #{upload}, #{download}, #{createTime})")
    void insert(AuditRecord record);
}
