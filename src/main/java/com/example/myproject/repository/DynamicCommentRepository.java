/*
 * JPA repository for comments on a dynamic; findByDynamicId returns every comment with that
 * dynamicId, or an empty list.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.DynamicComment;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DynamicCommentRepository extends JpaRepository<DynamicComment, Long> {
    List<DynamicComment> findByDynamicId(Long dynamicId);
}
