/*
 * JPA repository for friend relations; findByUserId lists the rows stored with the given userId,
 * or an empty list.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.FriendRelation;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FriendRelationRepository extends JpaRepository<FriendRelation, Long> {
    // 自定义查询方法
    List<FriendRelation> findByUserId(Long userId);
}
