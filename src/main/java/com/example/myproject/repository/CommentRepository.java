/*
 * Spring Data JPA repository that gives only the inherited CRUD operations for Comments, keyed by
 * Long.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.Comments;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CommentRepository extends JpaRepository<Comments, Long> {
}
