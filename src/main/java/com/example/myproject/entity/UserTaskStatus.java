/*
 * Maps a user's progress on one task: status text, fractional progress, experience and points so
 * far, and whether the reward was claimed.
 */
package com.example.myproject.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "user_task_status")
public class UserTaskStatus {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "task_id")
    private String taskId;

    @Column(name = "status")
    private String status;

    /**
     * A Float, while TaskController parses progress as Integer, so only whole values arrive
     * through that endpoint.
     */
    @Column(name = "current_progress")
    private Float currentProgress;

    @Column(name = "current_experience")
    private Integer currentExperience;

    @Column(name = "current_points")
    private Integer currentPoints;

    /**
     * New rows built in Java start unclaimed.
     */
    @Column(name = "is_reward_claimed")
    private Boolean isRewardClaimed = false;
}
