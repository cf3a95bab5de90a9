/*
 * Maps a task definition keyed by a string id, with a title, description and the experience and
 * points it rewards.
 */
package com.example.myproject.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

@Data
@Entity
@Table(name = "task")
public class Task {

    /**
     * No generated value, so the id must be set before saving.
     */
    @Id
    @Column(name = "task_id")
    private String taskId;

    @Column(name = "title")
    private String title;

    @Column(name = "description")
    private String description;

    @Column(name = "reward_experience")
    private Integer rewardExperience;

    @Column(name = "reward_points")
    private Integer rewardPoints;
}
