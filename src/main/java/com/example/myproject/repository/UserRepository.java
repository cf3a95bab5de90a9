/*
 * JPA repository for Users with single-result lookups by email, username or passkey, each
 * returning an empty Optional when nothing matches.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.Users;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserRepository extends JpaRepository<Users, Long> {
    Optional<Users> findByEmail(String email);
    Optional<Users> findByUsername(String username);
    Optional<Users> findByPasskey(String passkey);
}
