/*
 * MyBatis mapper that inserts one suspicious_user row per call; the speed_kbs column is bound from
 * the record's speedKBs property.
 */
package com.example.myproject.mapper;

import com.example.myproject.entity.SuspiciousUser;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SuspiciousUserMapper {
    @Insert("INSERT INTO suspicious_user (user_id, reason, speed_kbs, create_time) VALUES (#{userId}, #{reason}, #{speedKBs}, #{createTime})")
    void insert(SuspiciousUser user);
}
