/*
 * Plain Spring Data JPA repository for Level rows keyed by their manually assigned Long levelId.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.Level;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface LevelRepository extends JpaRepository<Level, Long> {
}
