/*
 * MyBatis mapper that inserts one banned_user row per call from the given record's userId, reason
 * and createTime.
 */
package com.example.myproject.mapper;

import com.example.myproject.entity.BannedUser;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface BannedUserMapper {
    @Insert("INSERT INTO banned_user (user_id, reason, create_time) VALUES (#{userId}, #{reason}, #{createTime})")
    void insert(BannedUser user);
}
