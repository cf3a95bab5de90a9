/*
 * Maps a verification token row through MyBatis-Plus, pairing a token string with the email it was
 * issued for.
 */
package com.example.myproject.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Data;

@Data
@TableName("verification_token")
public class VerificationToken {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String token;

    private String email;
}
