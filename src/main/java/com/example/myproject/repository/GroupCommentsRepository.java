/*
 * Spring Data JPA repository that gives only the inherited CRUD operations for GroupComments,
 * keyed by Long.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.GroupComments;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface GroupCommentsRepository extends JpaRepository<GroupComments, Long> {
}
