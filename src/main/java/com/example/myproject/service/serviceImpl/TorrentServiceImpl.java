/*
 * Stores uploaded torrent files, registers them with the in-process tracker, and serves them back
 * with a per-user announce URL. It also handles favorites, edit and delete permission checks, the
 * upload ratio check, and accounting of traffic reports. On upload the bytes are parsed for total
 * size and info hash, inserted, then registered; once the application is ready, every stored
 * torrent is registered again. processUploadDownload compares each report with the peer's latest
 * stored report. It bans or flags uploads that are too fast through AuditService, and otherwise
 * credits the user and the torrent with the differences, with the user's share scaled by the
 * PromotionService multipliers.
 */
package com.example.myproject.service.serviceImpl;

import cn.dev33.satoken.stp.StpUtil;
import cn.hutool.core.util.IdUtil;

import com.example.myproject.common.base.Result;
import com.example.myproject.dto.TorrentUpdateDTO;
import com.example.myproject.dto.param.TorrentParam;
import com.example.myproject.dto.param.TorrentUploadParam;
import com.example.myproject.entity.TorrentEntity;
import com.example.myproject.entity.TorrentReport;
import com.example.myproject.entity.User;
import com.example.myproject.entity.Users;
import com.example.myproject.mapper.BannedUserMapper;
import com.example.myproject.mapper.SuspiciousUserMapper;
import com.example.myproject.mapper.TorrentMapper;
import com.example.myproject.mapper.UserMapper;
import com.example.myproject.repository.TorrentReportRepository;
import com.example.myproject.repository.UserRepository;
import com.example.myproject.service.AuditService;
import com.example.myproject.service.PromotionService;
import com.example.myproject.service.TorrentService;
import com.turn.ttorrent.bcodec.BDecoder;
import com.turn.ttorrent.bcodec.BEValue;
import com.turn.ttorrent.bcodec.BEncoder;
import com.turn.ttorrent.common.TorrentMetadata;
import com.turn.ttorrent.common.TorrentParser;
import com.turn.ttorrent.tracker.TrackedTorrent;
import com.turn.ttorrent.tracker.Tracker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 种子服务实现类
 */
@Service
public class TorrentServiceImpl implements TorrentService {

    private static final Logger log = LoggerFactory.getLogger(TorrentServiceImpl.class);
    @Autowired
    private Tracker tracker;

    @Autowired
    private TorrentMapper torrentMapper;
    @Autowired
    private TorrentReportRepository torrentReportRepository; // Direct injection of Repository
    // Registry to keep track of torrents by their info hash
    private final Map<String, TrackedTorrent> torrentRegistry = new HashMap<>();

    @Autowired
    private UserMapper userMapper; // 注入 UserMapper
    @Autowired
    private UserRepository userRepository;

    @Autowired
    private PromotionService promotionService; // 注入 PromotionService

    @Autowired
    SuspiciousUserMapper suspiciousUserMapper;

    @Autowired
    BannedUserMapper bannedUserMapper;

    @Autowired
    AuditService auditService;

    /**
     * A user must have uploaded at least half of what they downloaded to pass
     * checkUserUploadRatio.
     */
    private static final double MIN_UPLOAD_RATIO = 0.5;

    // 本服务的地址，写进下载的种子文件的 announce
    @Value("${tracker.announce-base}")
    private String announceBase;

    @Override
    public List<TorrentEntity> search(TorrentParam param) {
        return torrentMapper.search(param);
    }

    @Override
    public TorrentEntity selectBySeedId(Long seedId) {
        return torrentMapper.selectById(seedId);
    }

    private final ExecutorService seederExecutor = Executors.newCachedThreadPool();

    @Override
    @Transactional
    public void uploadTorrent(MultipartFile file,TorrentUploadParam param) throws IOException {

        // 查询上传用户是否存在
        User user = userMapper.selectByUserId(Long.valueOf(param.getUploader()));
        // The uploader id arrives as a string and is parsed with Long.valueOf just above, so a
        // non-numeric value fails with NumberFormatException before this check.
        if (user == null) {
            throw new RuntimeException("用户不存在");
        }

        byte[] torrentBytes = file.getBytes();

        // 解析 torrent 文件
        TorrentMetadata metadata = new TorrentParser().parse(torrentBytes);
        // Total size is the sum over all files in the torrent, so files of 100 and 250 bytes give
        // 350.
        Long size = metadata.getFiles().stream().map(f -> f.size).reduce(0L, Long::sum);

        // 创建并保存 TorrentEntity
        TorrentEntity entity = new TorrentEntity();
        entity.setUploader(param.getUploader());
        entity.setFileName(file.getOriginalFilename());
        entity.setSize(size);
        entity.setCategory(param.getCategory());
        entity.setTags(param.getTags());
        entity.setTitle(param.getTitle());
        entity.setImageUrl(param.getImageUrl());
        entity.setTorrentFile(torrentBytes);
        // The hex info hash stored here is the key later used by selectByInfoHash.
        entity.setInfoHash(metadata.getHexInfoHash());
        torrentMapper.insert(entity);
        // Registration happens after the insert. Under default @Transactional rules a checked
        // IOException thrown here does not roll the insert back.
        track(metadata);
    }

    // 启动时（schema.sql 已执行）把库里已有的种子登记到内置 Tracker
    @EventListener(ApplicationReadyEvent.class)
    public void trackStoredTorrents() throws IOException {
        // selectList(null) loads every row together with its file bytes. A single parse failure
        // ends the loop, so the remaining torrents are not registered.
        for (TorrentEntity torrent : torrentMapper.selectList(null)) {
            track(new TorrentParser().parse(torrent.getTorrentFile()));
        }
    }

    // 登记到内置 Tracker，/announce 转发过去的汇报才能拿到 peers
    private void track(TorrentMetadata metadata) throws IOException {
        try {
            // NoSuchAlgorithmException is wrapped so that callers only deal with IOException.
            tracker.announce(new TrackedTorrent(metadata));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    @Override
    public byte[] fetch(Long seedId, String passkey) {
        TorrentEntity torrent = selectBySeedId(seedId);
        if (torrent == null) {
            throw new RuntimeException("种子不存在");
        }

        byte[] torrentBytes = torrent.getTorrentFile();

        try {
            // 将字节数组解码为 Map
            Map<String, BEValue> decoded = BDecoder.bdecode(new ByteArrayInputStream(torrentBytes)).getMap();

            // 修改 announce 字段：写入下载者自己的 passkey（announce 凭它核对 userId），没有就先生成
            Users user = userRepository.findById(StpUtil.getLoginIdAsLong()).orElseThrow(() -> new RuntimeException("用户不存在"));
            // The passkey is created on the first download and saved, so later downloads by the
            // same user reuse it. This requires a logged-in user.
            if (user.getPasskey() == null) {
                user.setPasskey(IdUtil.simpleUUID());
                userRepository.save(user);
            }
            // The result has the form announceBase + "/seeds/announce?passkey=<encoded
            // passkey>&userId=<id>".
            String announce = announceBase + "/seeds/announce?passkey="
                    + URLEncoder.encode(user.getPasskey(), "UTF-8") + "&userId=" + user.getUserId();
            // Only the top-level announce key is replaced. The info dictionary is left untouched,
            // so the info hash of the served file matches the stored one.
            decoded.put("announce", new BEValue(announce));

            // 将修改后的 Map 重新编码为字节数组
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            BEncoder.bencode(decoded, out);
            return out.toByteArray();
        } catch (Exception e) {
            // Every failure in the block, including a missing user or a missing login, surfaces as
            // this wrapped exception.
            throw new RuntimeException("处理 torrent 文件失败", e);
        }
    }

    @Override
    @Transactional
    public Result favorite(Long seedId, Long userId) {
        // The call toggles the favorite: an existing one is removed, otherwise one is added.
        // Exceptions become an error Result instead of propagating, so they do not trigger a
        // rollback.
        try {
            // 检查是否已收藏
            boolean exists = torrentMapper.checkFavorite(seedId, userId);

            if (exists) {
                // 如果已收藏，则取消收藏
                torrentMapper.removeFavorite(seedId, userId);
                return Result.success("取消收藏成功");
            } else {
                // 如果未收藏，则添加收藏
                torrentMapper.addFavorite(seedId, userId);
                return Result.success("收藏成功");
            }
        } catch (Exception e) {
            return Result.error("失败: " + e.getMessage());
        }
    }

    @Override
    public Result getMyfavorite(Long userId) {
        List<TorrentEntity> favorites = torrentMapper.selectMyFavorite(userId);
        return Result.ok(favorites);
    }

    @Override
    @Transactional
    public void deleteTorrent(Long seedId) {
        // Deletes only the database row; this method does not touch the tracker registration.
        torrentMapper.deleteById(seedId);
    }

    @Override
    @Transactional
    public void updateTorrent(Long seedId, TorrentUpdateDTO updateDTO) {
        TorrentEntity torrent = selectBySeedId(seedId);
        if (torrent == null) {
            throw new RuntimeException("种子不存在");
        }

        // All five fields are overwritten from the DTO, so a null in the DTO clears the stored
        // value.
        torrent.setDescription(updateDTO.getDescription());
        torrent.setCategory(updateDTO.getCategory());
        torrent.setTitle(updateDTO.getTitle());
        torrent.setTags(updateDTO.getTags());
        torrent.setImageUrl(updateDTO.getImageUrl());
        torrentMapper.updateById(torrent);
    }

    @Override
    public boolean canUserDeleteTorrent(Long seedId, Long userId) {
        TorrentEntity torrent = selectBySeedId(seedId);
        if (torrent == null) {
            return false;
        }

        // The uploader is stored as a string, so the user id is compared in string form: uploader
        // "42" and userId 42 match. Admins pass regardless of ownership.
        return torrent.getUploader().equals(String.valueOf(userId)) || userMapper.hasRole(userId, "admin");
    }

    @Override
    public boolean canUserUpdateTorrent(Long seedId, Long userId) {
        // Editing uses exactly the same rule as deleting.
        return canUserDeleteTorrent(seedId, userId);
    }

    @Override
    public boolean checkUserUploadRatio(Long userId) {
        User user = userMapper.selectById(userId);
        if (user == null) {
            return false;
        }
        // Users who have downloaded nothing always pass, which also avoids dividing by zero.
        if (user.getDownloaded() == 0) {
            return true;
        }
        // For 300 uploaded and 1000 downloaded the ratio is 0.3, which is below 0.5, so the check
        // fails.
        double uploadRatio = (double) user.getUploaded() / user.getDownloaded();
        return uploadRatio >= MIN_UPLOAD_RATIO;
    }

    @Override
    @Transactional
    public TorrentEntity selectByInfoHash(String infoHash) {
        return torrentMapper.selectByInfoHash(infoHash);
    }

    //    处理进度上传和下载
    @Override
    public void processUploadDownload(Long userId, String peerId, String infoHash, Long torrentId, double uploaded, double downloaded) {
        // The uploaded and downloaded values are the client's cumulative totals for this peer and
        // torrent. This method only reads TorrentReport rows and writes none.
        log.info("开始处理上传和下载");
        // 查询上一次上报的进度
        Optional<TorrentReport> lastReportOpt = torrentReportRepository.findLatestByPeerIdAndInfoHash(peerId, infoHash);
        double lastUploaded = 0;
        double lastDownloaded = 0;
        LocalDateTime lastTime = null;
        // With no earlier report the baselines stay at zero and lastTime stays null, so a peer's
        // first report is neither speed-checked nor credited.
        if (lastReportOpt.isPresent()) {
            lastUploaded = lastReportOpt.get().getUploaded();
            lastDownloaded = lastReportOpt.get().getDownloaded();
            lastTime = lastReportOpt.get().getReportTime();
        }
        // With a last total of 1000 and a new one of 1500 the offset is 500. A client that
        // restarts and reports 200 would give -800, which is clamped to 0 below.
        double uploadedOffset = uploaded - lastUploaded;
        double downloadedOffset = downloaded - lastDownloaded;

        // 防止客户端进度异常（如重启归零、伪造进度等）
        if (uploadedOffset < 0) uploadedOffset = 0;
        if (downloadedOffset < 0) downloadedOffset = 0;

        // 仅在存在上一次上报时检查速率并累计进度
        if (lastTime != null) {
            // 使用 getSeconds() 来获取 Duration 的秒数
            long seconds = Duration.between(lastTime, LocalDateTime.now()).getSeconds();
            // getSeconds truncates, so reports less than a second apart skip the speed check but
            // are still credited.
            if (seconds > 0) {
                // This assumes byte counts. For example, 31457280 bytes over 2 seconds is 15360
                // KB/s, which is above 10240 and leads to a ban.
                double speedKBs = uploadedOffset / 1024.0 / seconds; // KB/s
                // 速度阈值
                final double MAX_SPEED_KB = 10 * 1024; // 10MB/s
                final double SUSPICIOUS_SPEED_KB = 2 * 1024; // 2MB/s
                final int MIN_EXPECTED_LEECHERS = 5; // 示例：最少期望的leecher数

                if (speedKBs > MAX_SPEED_KB) {
                    log.warn("用户 {} 上传速度 {} KB/s 超过限制，执行封禁处理", userId, speedKBs);
                    // 执行封禁逻辑，不再累计本次进度
                    auditService.banUser(userId, "上传速度超过最大限速");
                    // After a ban the method returns early, so nothing from this report is
                    // credited to the user or the torrent.
                    return;
                } else if (speedKBs > SUSPICIOUS_SPEED_KB) {
                    // A suspicious speed is only recorded, and the traffic is still credited
                    // below.
                    log.warn("用户 {} 上传速度异常 {} KB/s, 加入怀疑名单", userId, speedKBs);
                    // 加入怀疑名单
                    auditService.addSuspiciousUser(userId, "上传速度异常：", speedKBs);
                }
            }

            // 获取优惠比例
            double uploadBonus = promotionService.getUploadBonus(torrentId);
            // Each multiplier lookup queries the torrent's active promotions separately.
            log.info("上传优惠比例" + uploadBonus);
            double downloadDiscount = promotionService.getDownloadDiscount(torrentId);

            // 应用优惠比例
            double bonusUploaded = uploadedOffset * uploadBonus;
            // An upload offset of 1000 with a bonus of 1.5 credits 1500. A download offset of 1000
            // with a discount of 0.5 counts as 500.
            double bonusDownloaded = downloadedOffset * downloadDiscount;

            // 更新用户的上传和下载进度
            userMapper.updateUserUploadDownload(userId, bonusUploaded, bonusDownloaded);
            // The torrent's own totals receive the raw offsets; only the user's totals are scaled
            // by promotions.
            torrentMapper.updateTorrentUploadDownload(torrentId, uploadedOffset, downloadedOffset);
        }

    }

}
