/*
 * Maps an invite code owned by a user, with a used flag and the time it was created.
 */
package com.example.myproject.entity;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "user_invite_code")
public class UserInviteCode {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "invite_id")
    private Long inviteId;

    @Column(name = "user_id")
    private Long userId;

    /**
     * No uniqueness is declared in this mapping.
     */
    @Column(name = "invite_code")
    private String inviteCode;

    /**
     * New objects built in Java start unused; loaded rows take the column's value.
     */
    @Column(name = "is_used")
    private Boolean isUsed = false;

    @Column(name = "created_at")
    private LocalDateTime createdAt;
}
