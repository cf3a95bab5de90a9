/*
 * Tracks user experience and levels. Levels are looked up by id, and each method takes the next
 * level as the current level id plus one, so level ids must run consecutively and a missing id
 * marks the top level. updateExperience only adds to the stored experience and logs an
 * ExperienceHistory row. The level itself changes only in upgradeUserLevel, which takes a
 * canUpgrade flag like the one checkUpgrade returns and rechecks the experience itself.
 */
package com.example.myproject.service;

import com.example.myproject.entity.ExperienceHistory;
import com.example.myproject.entity.Level;
import com.example.myproject.entity.Users;
import com.example.myproject.repository.ExperienceHistoryRepository;
import com.example.myproject.repository.LevelRepository;
import com.example.myproject.repository.UserRepository;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LevelService {
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private LevelRepository levelRepository;
    @Autowired
    private ExperienceHistoryRepository experienceHistoryRepository;

    // 查询用户当前经验值及等级信息
    public Map<String, Object> getUserExperience(Long userId) {
        // 获取用户信息
        Users user = userRepository.findById(userId).orElseThrow(() -> new RuntimeException("User not found"));
        // 获取当前等级信息
        Level currentLevel = levelRepository.findById(user.getLevel())
                .orElseThrow(() -> new RuntimeException("Level not found"));

        // 获取下一个等级的经验要求
        Level nextLevel = levelRepository.findById(currentLevel.getLevelId() + 1L).orElse(null);

        // 构建返回的结果
        Map<String, Object> response = new HashMap<>();
        response.put("current_experience", user.getCurrentExperience());
        response.put("level", currentLevel.getLevelName());
        // Reports 0 when no next level exists, e.g. for a user on level 5 when there is no level 6
        // row.
        response.put("next_level_experience", nextLevel != null ? nextLevel.getRequiredExperience().longValue() : 0L);

        return response;
    }

    /**
     * 更新当前用户的经验值并记录经验变更历史
     * @param userId 用户ID
     * @param experience 经验值变化
     * @param source 增加经验的来源
     */
    public Map<String, Object> updateExperience(Long userId, Integer experience, String source) {
        // 获取当前用户信息
        Users user = userRepository.findById(userId)
                .orElseThrow(() -> new RuntimeException("用户不存在"));

        // 更新用户经验
        user.setCurrentExperience(user.getCurrentExperience() + experience);
        // A negative value subtracts, since nothing checks the sign, and a null value fails on
        // unboxing before anything is saved. The level is not adjusted here even when the new
        // total passes the next threshold.
        userRepository.save(user); // 更新经验值

        // 记录经验变化历史
        ExperienceHistory experienceHistory = new ExperienceHistory();
        // Each call adds one history row holding the signed change, not the new total.
        experienceHistory.setUserId(userId);  // 当前用户ID
        experienceHistory.setExperienceChange(experience);  // 经验变化值
        experienceHistory.setSource(source);  // 经验来源
        experienceHistory.setUpdateTime(new Date());  // 当前时间
        experienceHistoryRepository.save(experienceHistory);

        // 构建返回的响应
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", "success");
        response.put("message", "经验更新成功");
        response.put("current_experience", user.getCurrentExperience());

        return response;
    }

    /**
     * 检查当前用户是否满足升级条件
     * @param userId 用户ID
     * @return 返回是否满足升级条件及当前经验等级等信息
     */
    public Map<String, Object> checkUpgrade(Long userId) {
        // 1. 获取当前用户
        Users user = userRepository.findById(userId)
                .orElseThrow(() -> new RuntimeException("用户不存在"));

        // 2. 获取当前等级和下一个等级
        Level currentLevel = levelRepository.findById(user.getLevel())
                .orElseThrow(() -> new RuntimeException("用户等级信息不存在"));
        Level nextLevel = levelRepository.findById(currentLevel.getLevelId() + 1L)
                .orElse(null);  // 没有下一等级时为 null

        // 3. 构建响应结果
        Map<String, Object> response = new LinkedHashMap<>();

        // 判断是否可以升级
        boolean canUpgrade = nextLevel != null && user.getCurrentExperience() >= nextLevel.getRequiredExperience().longValue();  // 比较经验值与下一等级所需经验，没有下一等级不能升级
        // Example: 120 experience against a next level needing 100 gives true; with no next level
        // the result is false and next_level_experience is 0.
        response.put("can_upgrade", canUpgrade);
        response.put("next_level_experience", nextLevel != null ? nextLevel.getRequiredExperience().longValue() : 0L);  // 下一等级所需经验
        response.put("current_experience", user.getCurrentExperience());  // 用户当前经验

        return response;
    }

    /**
     * 升级当前用户等级
     * @param userId 用户ID
     * @param canUpgrade 是否满足升级条件
     * @return 返回升级结果及新等级名称
     */
    public Map<String, Object> upgradeUserLevel(Long userId, Boolean canUpgrade) {
        // 1. 查询当前用户
        Users user = userRepository.findById(userId).orElseThrow(() -> new RuntimeException("User not found"));
        Map<String, Object> response = new HashMap<>();
        // canUpgrade is unboxed, so a null argument throws NullPointerException; false returns an
        // error without any level lookup.
        if (canUpgrade) {
            // 2. 查询用户所在等级
            Level currentLevel = levelRepository.findById(user.getLevel())
                    .orElseThrow(() -> new RuntimeException("Level not found"));
            Level nextLevel = levelRepository.findById(currentLevel.getLevelId() + 1L)
                    .orElse(null);
            // The caller's flag is not enough on its own, so experience is compared again; e.g. 80
            // against a requirement of 100 yields the error.
            if (nextLevel != null && user.getCurrentExperience() < nextLevel.getRequiredExperience().longValue()) {
                // 经验值不足下一等级要求
                response.put("message", "用户不满足升级条件");
                response.put("status", "error");
            } else if (nextLevel != null) {
                // 3. 获取下一个等级，并升级
                user.setLevel(user.getLevel() + 1L);
                // Raises exactly one level per call even if experience covers several. For
                // example, with level 3 needing 100 and level 4 needing 300, a level-2 user with
                // 500 experience reaches level 3 and needs a second call for level 4. Experience
                // is not deducted.
                userRepository.save(user); // 更新用户等级

                // 4. 获取更新后的等级名称
                Level newLevel = levelRepository.findById(user.getLevel())
                        .orElseThrow(() -> new RuntimeException("Level not found"));

                // 5. 构建返回结果
                response.put("message", "升级成功");
                response.put("status", "success");
                response.put("new_level", newLevel.getLevelName());  // 新等级名称
            } else {
                // Reached when no row exists for the next id, meaning the current level is the
                // highest.
                response.put("message", "用户已达到最高等级");
                response.put("status", "error");
            }
        } else {
            // 用户不满足升级条件
            response.put("message", "用户不满足升级条件");
            response.put("status", "error");
        }
        return response;
    }
}
