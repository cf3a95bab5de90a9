/*
 * MyBatis-Plus mapper for verification tokens; findByTokenAndEmail has no annotation, so its SQL
 * must come from the XML mapping.
 */
package com.example.myproject.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.example.myproject.entity.VerificationToken;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface VerificationTokenMapper extends BaseMapper<VerificationToken> {

    // 根据验证码和邮箱查询
    VerificationToken findByTokenAndEmail(String token, String email);
}
