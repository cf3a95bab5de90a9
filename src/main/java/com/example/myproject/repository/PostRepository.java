/*
 * JPA repository for posts; findByPostNo returns an empty Optional when no post has that postNo.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.Post;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PostRepository extends JpaRepository<Post, Long> {
    Optional<Post> findByPostNo(Long postNo);
}
