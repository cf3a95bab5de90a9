/*
 * Spring Data JPA repository for post likes, addressed by userId and postNo pairs.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.Likes;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * The delete runs as a bulk JPQL statement in its own transaction, removing every matching row
 * without loading the entities.
 */
@Repository
public interface LikesRepository extends JpaRepository<Likes, Long> {

    // 根据用户ID和帖子编号删除点赞记录的自定义查询
    @Modifying
    @Transactional
    @Query("DELETE FROM Likes l WHERE l.userId = :userId AND l.postNo = :postNo")
    void deleteLikeByUserIdAndPostNo(Long userId, Long postNo);

    /**
     * Derived exists query on the pair, for example to check before saving a new like.
     */
    boolean existsByUserIdAndPostNo(Long userId, Long postNo);
}
