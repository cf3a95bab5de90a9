/*
 * JPA repository for posts in groups, listed per group.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.GroupPost;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface GroupPostRepository extends JpaRepository<GroupPost, Long> {
    /**
     * The property matched comes from the method name, groupId, so the parameter name plays no
     * part.
     */
    List<GroupPost> findByGroupId(Long group_id);
}
