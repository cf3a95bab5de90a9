/*
 * JPA repository for paged group searches with an optional category filter.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.Group;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface GroupRepository extends JpaRepository<Group, Long> {

    /**
     * Wraps name as %name% for a contains match, and a null category turns off that filter; for
     * example, name "go" with a null category pages through every group whose name contains "go".
     */
    @Query("SELECT g FROM Group g WHERE g.groupName LIKE %:name% AND (:category IS NULL OR g.category = :category)")
    Page<Group> searchGroups(@Param("name") String name, @Param("category") String category, Pageable pageable);

    /**
     * Applies the same category filter with no name condition; the pageable sets page, size and
     * sort.
     */
    @Query("SELECT g FROM Group g WHERE (:category IS NULL OR g.category = :category)")
    Page<Group> searchWithFilters(@Param("category") String category, Pageable pageable);
}
