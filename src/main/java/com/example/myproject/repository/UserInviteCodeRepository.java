/*
 * JPA repository for invite codes. findByUserIdAndIsUsedFalse keeps only a user's codes whose
 * isUsed is false, and findByInviteCode returns an empty Optional for an unknown code.
 */
package com.example.myproject.repository;

import com.example.myproject.entity.UserInviteCode;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface UserInviteCodeRepository extends JpaRepository<UserInviteCode, Long> {

    // 根据用户ID查询邀请码
    List<UserInviteCode> findByUserId(Long userId);

    // 根据邀请码查询
    Optional<UserInviteCode> findByInviteCode(String inviteCode);

    // 查询未使用的邀请码
    List<UserInviteCode> findByUserIdAndIsUsedFalse(Long userId);
}
