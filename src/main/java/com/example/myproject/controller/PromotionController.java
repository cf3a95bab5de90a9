/*
 * Exposes login-protected REST endpoints under /seeds for editing or deleting a torrent and for
 * creating, listing, reading and deleting promotions. Each handler takes the caller from the
 * Sa-Token session, checks permission where needed, delegates the work to TorrentService or
 * PromotionService and wraps the outcome in a Result. Torrent edits rely on per-torrent checks in
 * TorrentService. Promotion creation and deletion use the private isAdmin lookup against
 * UserRepository, while listing and details need only a login. Every handler catches any exception
 * and returns a Result.error carrying the exception message, so failures reach the client as error
 * results rather than HTTP errors.
 */
package com.example.myproject.controller;

import cn.dev33.satoken.annotation.SaCheckLogin;
import cn.dev33.satoken.stp.StpUtil;

import com.example.myproject.common.base.Result;
import com.example.myproject.dto.PromotionCreateDTO;
import com.example.myproject.dto.TorrentUpdateDTO;
import com.example.myproject.entity.Promotion;
import com.example.myproject.entity.Users;
import com.example.myproject.repository.UserRepository;
import com.example.myproject.service.PromotionService;
import com.example.myproject.service.TorrentService;
import com.example.myproject.service.UserService;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/seeds")
public class PromotionController {

    private static final Logger log = LoggerFactory.getLogger(PromotionController.class);

    @Autowired
    private TorrentService torrentService;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private PromotionService promotionService;
    @Autowired
    private UserService userService;

    @SaCheckLogin
    @Operation(summary = "删除种子")
    @DeleteMapping("/{torrentId}")
    public Result deleteTorrent(
            @PathVariable Long torrentId) {
        // The permission check and the delete share one try, so a failure in either comes back as
        // an error Result prefixed with the failure text.
        try {
            // 获取当前登录用户ID
            Long userId = StpUtil.getLoginIdAsLong();

            // 检查用户是否有权删除种子
            if (!torrentService.canUserDeleteTorrent(torrentId, userId)) {
                // Returning here means deleteTorrent is never called when the check fails.
                return Result.error("没有权限删除此种子");
            }

            // 删除种子
            torrentService.deleteTorrent(torrentId);

            return Result.ok();
        } catch (Exception e) {
            // String concatenation turns a null message into the text null, e.g. 删除失败: null.
            return Result.error("删除失败: " + e.getMessage());
        }
    }

    @SaCheckLogin
    @Operation(summary = "修改种子信息")
    @PutMapping("/{torrentId}")
    public Result updateTorrent(
            @PathVariable Long torrentId,
            @RequestBody @Validated TorrentUpdateDTO updateDTO) {
        try {
            // 获取当前登录用户ID
            Long userId = StpUtil.getLoginIdAsLong();

            // 检查用户是否有权修改种子
            if (!torrentService.canUserUpdateTorrent(torrentId, userId)) {
                // Returning early keeps updateTorrent from running for a user who fails
                // canUserUpdateTorrent.
                return Result.error("没有权限修改此种子");
            }

            // 更新种子信息
            torrentService.updateTorrent(torrentId, updateDTO);

            return Result.ok();
        } catch (Exception e) {
            return Result.error("更新失败: " + e.getMessage());
        }
    }

    @SaCheckLogin
    @Operation(summary = "创建促销活动")
    @PostMapping("/promotions")
    public Result createPromotion(
            @RequestBody @Validated PromotionCreateDTO promotionDTO) {
        try {
            // 仅管理员可创建
            if (!isAdmin()) {
                return Result.error("没有权限创建促销活动");
            }

            // 创建促销活动
            Promotion promotion = promotionService.createPromotion(promotionDTO);
            // The Promotion returned by the service becomes the result payload, so the client sees
            // what was stored.
            return Result.ok(promotion);
        } catch (Exception e) {
            return Result.error("创建促销失败: " + e.getMessage());
        }
    }

    @SaCheckLogin
    @Operation(summary = "获取促销活动列表")
    @GetMapping("/promotions")
    public Result getPromotions() {
        try {
            // 获取所有有效的促销活动
            List<Promotion> promotions = promotionService.getAllActivePromotions();
            return Result.ok(promotions);
        } catch (Exception e) {
            return Result.error("获取促销列表失败: " + e.getMessage());
        }
    }

    @SaCheckLogin
    @Operation(summary = "获取促销详情")
    @GetMapping("/promotions/{promotionId}")
    public Result getPromotionDetails(@PathVariable Long promotionId) {
        try {
            // 获取促销详情
            Promotion promotion = promotionService.getPromotionById(promotionId);
            // A null from the service becomes an explicit not-found error instead of an ok result
            // with empty data.
            if (promotion == null) {
                return Result.error("促销活动不存在");
            }
            return Result.ok(promotion);
        } catch (Exception e) {
            return Result.error("获取促销详情失败: " + e.getMessage());
        }
    }

    @SaCheckLogin
    @Operation(summary = "删除促销活动")
    @DeleteMapping("/promotions/{promotionId}")
    public Result deletePromotion(@PathVariable Long promotionId) {
        try {
            // 查询用户权限，仅管理员可删除
            if (!isAdmin()) {
                // Non-admins stop here, so deletePromotion below only ever runs for an admin
                // session.
                return Result.error("没有权限删除促销活动");
            }

            // Any exception from the service, such as one for an unknown id, becomes the error
            // result below.
            promotionService.deletePromotion(promotionId);
            return Result.ok();
        } catch (Exception e) {
            return Result.error("删除促销失败: " + e.getMessage());
        }
    }

    // 当前登录用户是否管理员
    private boolean isAdmin() {
        Optional<Users> userOpt = userRepository.findById(StpUtil.getLoginIdAsLong()); // 获取当前登录用户
        // A missing user yields false, and the role is read only when the user is present. The
        // literal comes first, so a null role also yields false, and the match is case-sensitive,
        // so Admin does not count.
        return userOpt.isPresent() && "admin".equals(userOpt.get().getRole());
    }
}
