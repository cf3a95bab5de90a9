/*
 * Plain JPA CRUD repository for Task, whose id type is String.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.Task;

import org.springframework.data.jpa.repository.JpaRepository;

public interface TaskRepository extends JpaRepository<Task, String> {
}
