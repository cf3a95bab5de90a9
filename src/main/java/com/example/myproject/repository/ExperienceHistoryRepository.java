/*
 * Plain Spring Data JPA CRUD repository for ExperienceHistory records with Long ids.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.ExperienceHistory;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ExperienceHistoryRepository extends JpaRepository<ExperienceHistory, Long> {
}
