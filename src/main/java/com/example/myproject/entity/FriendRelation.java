/*
 * Maps one friendship row pairing a user id with a friend id and the creation time.
 */
package com.example.myproject.entity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "friend_relation")
public class FriendRelation {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "user_id")
    private Long userId;

    /**
     * A row holds one direction only; nothing here requires a mirrored row or blocks duplicate
     * pairs.
     */
    @Column(name = "friend_id")
    private Long friendId;

    @Column(name = "create_time")
    private Date createTime;
}
