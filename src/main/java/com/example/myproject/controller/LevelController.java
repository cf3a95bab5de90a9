/*
 * Maps /echo/level endpoints for reading experience, adding experience, checking whether a user
 * can upgrade, and upgrading. Each endpoint delegates to LevelService and returns its map as the
 * body.
 */
package com.example.myproject.controller;

import com.example.myproject.service.LevelService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/echo/level")
@RestController
public class LevelController {
    @Autowired
    private LevelService levelService;

    // 查询用户等级信息
    @GetMapping("/getExperience")
    public Map<String, Object> getExperience(@RequestParam Long user_id) {
        // The query parameter is named user_id, taken from the Java parameter name because no
        // explicit name is given.
        return levelService.getUserExperience(user_id);
    }

    // 更新经验值
    @PostMapping("/updateExperience")
    public Map<String, Object> updateExperience(@RequestBody Map<String, Object> params) {
        // Each value goes through toString, so JSON numbers and numeric strings both work; for
        // example, 50 and "50" both give 50. A missing key throws NullPointerException, and
        // non-numeric text throws NumberFormatException.
        Long userId = Long.valueOf(params.get("user_id").toString());
        Integer experience = Integer.valueOf(params.get("experience").toString());
        String source = params.get("source").toString();

        return levelService.updateExperience(userId, experience, source);
    }

    // 判断是否可以升级
    @GetMapping("/upgrade-check")
    public Map<String, Object> checkUpgrade(@RequestParam Long user_id) {
        return levelService.checkUpgrade(user_id);
    }

    // 升级用户
    @PostMapping("/upgrades")
    public Map<String, Object> upgradeUserLevel(@RequestBody Map<String, Object> request) {
        Long userId = Long.valueOf(request.get("user_id").toString());
        // can_upgrade must be a JSON boolean: the string "true" fails the cast, and a missing key
        // passes null.
        Boolean canUpgrade = (Boolean) request.get("can_upgrade");
        return levelService.upgradeUserLevel(userId, canUpgrade);
    }
}
