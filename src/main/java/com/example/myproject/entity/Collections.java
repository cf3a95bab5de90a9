/*
 * Maps a collections row linking a user id to a collected post's post_no. Shares its simple name
 * with java.util.Collections, so code using both must qualify one.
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
@Table(name = "collections")
public class Collections {

    /**
     * IDENTITY lets the database assign the id on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "post_no")
    private Long postNo;
}
