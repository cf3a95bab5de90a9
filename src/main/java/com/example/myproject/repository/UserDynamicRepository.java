/*
 * JPA repository for user dynamics; findByUserId returns every dynamic of one user, or an empty
 * list.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.UserDynamic;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserDynamicRepository extends JpaRepository<UserDynamic,Long> {
    List<UserDynamic> findByUserId(Long userId);
}
