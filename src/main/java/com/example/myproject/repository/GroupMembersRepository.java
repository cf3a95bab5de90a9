/*
 * Spring Data JPA repository for group membership rows, queried by groupId alone or by groupId and
 * userId pairs.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.GroupMembers;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * The derived delete loads the matching entities and removes them one at a time, so the caller
 * must provide a transaction.
 */
@Repository
public interface GroupMembersRepository extends JpaRepository<GroupMembers, Long> {
    // 检查用户是否已加入组
    boolean existsByGroupIdAndUserId(Long groupId, Long userId);

    // 根据组ID和用户ID删除成员
    void deleteByGroupIdAndUserId(Long groupId, Long userId);

    // 根据组ID查询所有成员
    List<GroupMembers> findByGroupId(Long groupId);
}
