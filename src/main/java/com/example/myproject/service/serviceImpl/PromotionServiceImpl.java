/*
 * Creates, reads and soft-deletes promotions, and turns the percentages of promotions active for a
 * torrent into traffic multipliers. Creation checks the end time and that every listed torrent id
 * exists, then stores the id list as a JSON string along with timestamps. Deletion goes through
 * getPromotionById, so a row already flagged as deleted counts as missing. getUploadBonus and
 * getDownloadDiscount each query the promotions active for the torrent at call time; positive
 * percentages feed the upload bonus and negative ones feed the download discount.
 */
package com.example.myproject.service.serviceImpl;

import com.example.myproject.dto.PromotionCreateDTO;
import com.example.myproject.entity.Promotion;
import com.example.myproject.mapper.PromotionMapper;
import com.example.myproject.service.PromotionService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PromotionServiceImpl implements PromotionService {

    @Autowired
    private PromotionMapper promotionMapper;

    @Override
    @Transactional
    public Promotion createPromotion(PromotionCreateDTO promotionDTO) {
        LocalDateTime now = LocalDateTime.now();
        // Rejects a promotion whose end time has already passed, before any torrent lookups run.
        if (promotionDTO.getEndTime().isBefore(now)) {
            throw new RuntimeException("结束时间不能早于当前时间");
        }
        validateTorrentIds(promotionDTO.getApplicableTorrentIds());
        Promotion promotion = new Promotion();
        promotion.setName(promotionDTO.getName());
        promotion.setDescription(promotionDTO.getDescription());
        promotion.setStartTime(promotionDTO.getStartTime());
        promotion.setEndTime(promotionDTO.getEndTime());
        promotion.setDiscountPercentage(promotionDTO.getDiscountPercentage());
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // The id list is written as a JSON array, so ids 3 and 7 are stored as "[3,7]".
            String applicableTorrentIdsJson = objectMapper.writeValueAsString(promotionDTO.getApplicableTorrentIds());
            promotion.setApplicableTorrentIds(applicableTorrentIdsJson);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("适用种子ID序列化失败", e);
        }
        // The same instant is used for the end-time check and for both timestamps, so createTime
        // and updateTime are equal on a new row.
        promotion.setCreateTime(now);
        promotion.setUpdateTime(now);
        promotion.setIsDeleted(false);
        promotionMapper.insert(promotion);

        return promotion;
    }

    @Override
    public List<Promotion> getAllActivePromotions() {
        LocalDateTime now = LocalDateTime.now();
        // Which promotions count as active is decided by the mapper query, evaluated at the
        // current time.
        return promotionMapper.findActivePromotions(now);
    }

    @Override
    public Promotion getPromotionById(Long promotionId) {
        Promotion promotion = promotionMapper.selectById(promotionId);
        // A row flagged as deleted also yields null, so callers cannot tell a missing promotion
        // from a deleted one.
        if (promotion != null && !promotion.getIsDeleted()) {
            return promotion;
        }
        return null;
    }

    @Override
    @Transactional
    public void deletePromotion(Long promotionId) {
        // Because the lookup goes through getPromotionById, deleting an already-deleted promotion
        // throws just like an unknown id.
        Promotion promotion = getPromotionById(promotionId);
        if (promotion != null) {
            // Soft delete: the row is kept and only flagged, and the flag filters it out of
            // getPromotionById.
            promotion.setIsDeleted(true);
            promotion.setUpdateTime(LocalDateTime.now());
            promotionMapper.updateById(promotion);
        } else {
            throw new RuntimeException("促销活动不存在");
        }
    }

    /**
     * A null or empty list is rejected. Each id costs one existence query, and all unknown ids are
     * collected so the error message lists every one of them.
     */
    private void validateTorrentIds(List<Long> torrentIds) {
        if (torrentIds == null || torrentIds.isEmpty()) {
            throw new RuntimeException("适用种子列表不能为空");
        }

        List<Long> invalidIds = torrentIds.stream()
                .filter(id -> promotionMapper.checkTorrentExists(id) == 0)
                .collect(Collectors.toList());

        if (!invalidIds.isEmpty()) {
            throw new RuntimeException("以下种子ID不存在: " + invalidIds);
        }
    }

    @Override
    public double getUploadBonus(Long torrentId) {
        double uploadBonusPercentage = getUploadBonusPercentage(torrentId);
        // A best bonus of 50 gives a factor of 1.5. With no positive promotion the percentage is 0
        // and the factor is 1.0.
        return 1 + uploadBonusPercentage / 100.0;
    }

    @Override
    public double getDownloadDiscount(Long torrentId) {
        double downloadDiscountPercentage = getDownloadDiscountPercentage(torrentId);
        // The percentage here is negative or zero, so -50 gives 0.5 and -100 gives 0.0, which
        // means downloads are not counted.
        return 1 + downloadDiscountPercentage / 100.0;
    }

    private double getUploadBonusPercentage(Long torrentId) {
        LocalDateTime now = LocalDateTime.now();
        List<Promotion> activePromotions = promotionMapper.findActivePromotionsForTorrent(torrentId, now);

        // Takes the largest positive percentage and ignores zero and negative ones. For active
        // promotions of 20, 50 and -30 the result is 50.
        return activePromotions.stream()
                .mapToDouble(Promotion::getDiscountPercentage)
                .filter(p -> p > 0)
                .max()
                .orElse(0.0);
    }

    private double getDownloadDiscountPercentage(Long torrentId) {
        LocalDateTime now = LocalDateTime.now();
        List<Promotion> activePromotions = promotionMapper.findActivePromotionsForTorrent(torrentId, now);

        // Takes the most negative percentage, so for -30 and -100 the result is -100. This runs
        // its own query, separate from the upload lookup.
        return activePromotions.stream()
                .mapToDouble(Promotion::getDiscountPercentage)
                .filter(p -> p < 0)
                .min()
                .orElse(0.0);
    }
}
