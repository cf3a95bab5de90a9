/*
 * JPA repository for direct messages between users.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.UserMessages;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserMessagesRepository extends JpaRepository<UserMessages, Long> {
    /**
     * The two conditions are joined with OR, so passing the same id twice returns every message
     * the user sent or received.
     */
    List<UserMessages> findBySenderIdOrReceiverId(Long senderId, Long receiverId);
}
