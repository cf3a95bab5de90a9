package com.example.myproject.service;

import com.example.myproject.common.base.Result;
import com.example.myproject.dto.TorrentUpdateDTO;
import com.example.myproject.dto.param.TorrentParam;
import com.example.myproject.dto.param.TorrentUploadParam;
import com.example.myproject.entity.TorrentEntity;

import java.io.IOException;
import java.util.List;

import org.springframework.scheduling.annotation.Async;
import org.springframework.web.multipart.MultipartFile;

public interface TorrentService {


    List<TorrentEntity> search(TorrentParam torrentParam);

    TorrentEntity selectBySeedId(Long seedId);

    /**
     * 上传种子文件
     *
     * @param torrentFile 种子文件
     * @param uploadParam 上传参数
     * @throws IOException
     */
    void uploadTorrent(MultipartFile torrentFile, TorrentUploadParam uploadParam) throws IOException;

    /**
     * Returns the stored torrent bytes for the seed. Its announce URL carries the logged-in downloader's
     * own passkey and id, not the given passkey.
     */
    byte[] fetch(Long seedId, String passkey) throws IOException;


    Result favorite(Long seedId, Long userId);

    Result getMyfavorite(Long userId);

    // 删除种子
    void deleteTorrent(Long torrentId);

    // 更新种子
    void updateTorrent(Long torrentId, TorrentUpdateDTO updateDTO);

    // 判定用户是否可以删除种子
    boolean canUserDeleteTorrent(Long torrentId, Long userId);

    // 判定用户是否可以更新种子
    boolean canUserUpdateTorrent(Long torrentId, Long userId);

    boolean checkUserUploadRatio(Long userId);

    TorrentEntity selectByInfoHash(String seedHash);

    @Async
    void processUploadDownload(Long userId, String peerId, String infoHash, Long torrentId, double uploaded, double downloaded);
}
