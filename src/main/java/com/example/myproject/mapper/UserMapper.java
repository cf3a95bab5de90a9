/*
 * MyBatis-Plus mapper for User rows. The unannotated finders and hasRole depend on XML statements,
 * while the two counter updates are annotated and add their deltas inside SQL, so concurrent calls
 * accumulate.
 */
package com.example.myproject.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.example.myproject.entity.User;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface UserMapper extends BaseMapper<User> {

    User selectByUsername(@Param("username") String username);

    /**
     * Matches the password exactly as passed, so the caller must supply it in the same form that
     * the column stores.
     */
    User selectByUsernameAndPassword(@Param("username") String username, @Param("password") String password);

    User selectByEmail(@Param("email") String email);

    List<User> selectByUsernameContaining(@Param("name") String name);

    /**
     * Adds size to downloaded in a single UPDATE keyed by the id column; for example, size 2.5 on
     * a row holding 10 leaves 12.5.
     */
    @Update("UPDATE user SET downloaded = downloaded + #{size} WHERE id = #{userId}")
    void increaseDownloaded(@Param("userId") Long userId, @Param("size") double size);

    // 检查用户是否有特定角色
    boolean hasRole(@Param("userId") Long userId, @Param("role") String role);

    // 根据 userId 查询用户信息
    @Select("SELECT * FROM user WHERE user_id = #{userId}")
    User selectByUserId(@Param("userId") Long userId);

    // 更新用户的 upload_count 和 download_count
    @Update("UPDATE user SET upload_count = upload_count + #{bonusUploaded}, download_count = download_count + #{bonusDownloaded} WHERE user_id = #{userId}")
    int updateUserUploadDownload(@Param("userId") Long userId, @Param("bonusUploaded") double bonusUploaded, @Param("bonusDownloaded") double bonusDownloaded);
}
