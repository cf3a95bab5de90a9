/*
 * JPA repository for likes on dynamics, listed per dynamic or looked up per user and dynamic pair.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.DynamicLikes;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface DynamicLikesRepository extends JpaRepository<DynamicLikes, Long> {
    List<DynamicLikes> findByDynamicId(Long dynamicId);
    /**
     * Returns null when the pair has no like; if more than one row matches, Spring Data throws.
     */
    DynamicLikes findByUserIdAndDynamicId(Long userId, Long dynamicId);
}
