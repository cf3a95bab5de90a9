/*
 * Maps one entry of a user's experience log, recording the amount of change, a source label and
 * the time of the update.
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
@Table(name = "experience_history")
public class ExperienceHistory {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "experience_change")
    private Integer experienceChange;

    /**
     * Free text label of what caused the change; no fixed set of values is enforced in this class.
     */
    @Column(name = "source")
    private String source;

    @Column(name = "update_time")
    private Date updateTime;
}
