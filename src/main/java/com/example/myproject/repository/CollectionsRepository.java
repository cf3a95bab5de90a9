/*
 * Spring Data JPA repository for posts a user has saved, addressed by userId and postNo pairs.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.Collections;

import javax.transaction.Transactional;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CollectionsRepository extends JpaRepository<Collections, Long> {

    // 根据用户ID和帖子编号删除收藏记录的自定义查询
    @Modifying
    @Transactional
    @Query("DELETE FROM Collections l WHERE l.userId = :userId AND l.postNo = :postNo")
    void deleteCollectionByUserIdAndPostNo(Long userId, Long postNo);

    /**
     * Derived exists query on the same pair, for example to check before saving a new record.
     */
    boolean existsByUserIdAndPostNo(Long userId, Long postNo);

    // 查询用户收藏的所有文章
    List<Collections> findByUserId(Long userId);


}
