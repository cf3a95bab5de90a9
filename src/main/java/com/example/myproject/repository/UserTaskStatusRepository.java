package com.example.myproject.repository;

import com.example.myproject.entity.UserTaskStatus;

import java.util.List;
import java.util.Optional;

import javax.persistence.LockModeType;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;

/**
 * The list query returns every match. findFirst returns one matching row, which is arbitrary
 * because no order is given, and is empty when nothing matches.
 */
public interface UserTaskStatusRepository extends JpaRepository<UserTaskStatus, Long> {

    // 根据 userId 和 taskId 查找用户任务状态
    Optional<UserTaskStatus> findByUserIdAndTaskId(Long userId, String taskId);

    // 同上，但加行锁（SELECT ... FOR UPDATE），要在事务里调用
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    Optional<UserTaskStatus> findWithLockByUserIdAndTaskId(Long userId, String taskId);

    // 根据 userId 和 status 查找任务状态
    List<UserTaskStatus> findByUserIdAndStatus(Long userId, String status);

    // 根据 userId 和 status 查找第一个匹配的任务状态
    Optional<UserTaskStatus> findFirstByUserIdAndStatus(Long userId, String status);
}
