package com.example.myproject.service;

import com.example.myproject.dto.PromotionCreateDTO;
import com.example.myproject.entity.Promotion;

import java.util.List;

/**
 * This is a contract only. Bonus and discount are returned per torrent as doubles.
 */
public interface PromotionService {

  // 创建促销活动
  Promotion createPromotion(PromotionCreateDTO promotionCreateDTO);

  // 获取当前所有未过期的促销活动
  List<Promotion> getAllActivePromotions();

  // 根据促销活动ID获取促销活动信息
  Promotion getPromotionById(Long id);

  // 删除促销活动
  void deletePromotion(Long id);

  double getUploadBonus(Long torrentId);

  double getDownloadDiscount(Long torrentId);

}
