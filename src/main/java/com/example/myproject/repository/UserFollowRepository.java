/*
 * JPA repository for follow rows from followerId to followedId. The pair lookup returns null when
 * absent, findByFollowedId lists who follows a user, and findByFollowerId lists whom a user
 * follows.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.UserFollow;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserFollowRepository extends JpaRepository<UserFollow, Long> {
    UserFollow findByFollowerIdAndFollowedId(Long followerId, Long followedId);
    List<UserFollow> findByFollowedId(Long followedId);
    List<UserFollow> findByFollowerId(Long followerId);
}
