/*
 * MyBatis-Plus mapper for promotions that adds time-window queries to the inherited BaseMapper
 * operations. A promotion counts as active when is_deleted is false and the given now lies between
 * start_time and end_time, with both ends inclusive.
 */
package com.example.myproject.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.toolkit.Constants;
import com.example.myproject.entity.Promotion;

import java.time.LocalDateTime;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * findActivePromotionsForTorrent also requires the JSON column applicable_torrent_ids to contain
 * the torrent id cast to JSON, using MySQL's JSON_CONTAINS; for example, id 42 matches [7, 42] but
 * not [4, 2]. checkTorrentExists returns a row count, so 0 means the torrent is absent.
 */
@Mapper
public interface PromotionMapper extends BaseMapper<Promotion> {

    //根据ID查
    Promotion selectById(@Param("id") Long id);

    //更新
    @Override
    int updateById(@Param(Constants.ENTITY) Promotion promotion);


    // 获取当前所有活跃促销
    @Select("SELECT * FROM promotion " +
            "WHERE is_deleted = false " +
            "AND start_time <= #{now} AND end_time >= #{now}")
    List<Promotion> findActivePromotions(@Param("now") LocalDateTime now);

    // 获取特定种子的当前活跃促销
    @Select("SELECT p.* FROM promotion p " +
            "WHERE p.is_deleted = false " +
            "AND p.start_time <= #{now} AND p.end_time >= #{now} " +
            "AND JSON_CONTAINS(p.applicable_torrent_ids, CAST(#{torrentId} AS JSON))")
    List<Promotion> findActivePromotionsForTorrent(@Param("torrentId") Long torrentId, @Param("now") LocalDateTime now);

    // 检查种子是否存在
    @Select("SELECT COUNT(*) FROM torrent WHERE id = #{torrentId}")
    int checkTorrentExists(@Param("torrentId") Long torrentId);
}
