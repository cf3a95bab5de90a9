/*
 * MyBatis-Plus mapper for torrents. Annotated methods carry their own SQL, while search and the
 * favorite methods have no annotation and so need statements with matching ids in the XML mapping.
 * updateTorrentUploadDownload adds its deltas inside the UPDATE, so concurrent reports accumulate
 * without a read-modify-write; for example, uploaded 1.5 raises upload_count by 1.5.
 */
package com.example.myproject.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.example.myproject.dto.param.TorrentParam;
import com.example.myproject.entity.TorrentEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface TorrentMapper extends BaseMapper<TorrentEntity> {
    /**
     * Returns the row whose info_hash equals the argument, or null if none; if more than one row
     * matches, MyBatis throws TooManyResultsException.
     */
    @Select("SELECT * FROM torrents WHERE info_hash = #{infoHash}")
    TorrentEntity selectByInfoHash(String infoHash);

    // 使用 XML 映射复杂查询
    List<TorrentEntity> search(@Param("param") TorrentParam param);


    // 检查是否已收藏
    boolean checkFavorite(@Param("seedId") Long seedId, @Param("userId") Long userId);

    // 添加收藏
    void addFavorite(@Param("seedId") Long seedId, @Param("userId") Long userId);

    // 取消收藏
    void removeFavorite(@Param("seedId") Long seedId, @Param("userId") Long userId);

    // 我的收藏
    List<TorrentEntity> selectMyFavorite(@Param("userId") Long userId);

    /**
     * Loads every row with no paging or filter.
     */
    @Select("SELECT * FROM torrent")
    List<TorrentEntity> findAllTorrents();

    // 更新 Torrent 实体中的上传和下载量
    @Update("UPDATE torrent SET upload_count = upload_count + #{uploaded}, download_count = download_count + #{downloaded} WHERE id = #{torrentId}")
    void updateTorrentUploadDownload(@Param("torrentId") Long torrentId, @Param("uploaded") double uploaded, @Param("downloaded") double downloaded);

}
