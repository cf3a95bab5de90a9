/*
 * Exposes the task and experience endpoints under /echo/task as thin adapters: GET endpoints take
 * user_id and task_id as query parameters, POST endpoints read them from a JSON body map, and each
 * call goes straight to TaskService, whose returned map is written as the response body unchanged.
 * No validation or error mapping happens here, so any check on the user or task lives in the
 * service.
 */
package com.example.myproject.controller;

import com.example.myproject.service.TaskService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RequestMapping("/echo/task")
@RestController
public class TaskController {
    /**
     * Field injection by Spring; the controller holds no other state.
     */
    @Autowired
    private TaskService taskService;

    // 查询用户所有任务
    @GetMapping("/all")
    public Map<String, Object> getAllTasks(@RequestParam Long user_id) {
        return taskService.getAllTasksForUser(user_id);
    }

    // 更新任务状态为完成
    @PostMapping("/updateStatus")
    public Map<String, Object> updateTaskStatus(@RequestBody Map<String, Object> request) {
        // A JSON number or string both work because the value is turned into text before parsing;
        // a missing key throws NullPointerException and non-numeric text throws
        // NumberFormatException, neither caught here.
        Long userId = Long.valueOf(request.get("user_id").toString());
        // Kept as a string because Task is keyed by a string id.
        String taskId = request.get("task_id").toString();
        return taskService.updateTaskStatus(userId, taskId);
    }

    // 查询用户经验及累计奖励
    @GetMapping("/getExperience")
    public Map<String, Object> getUserExperience(@RequestParam Long user_id) {
        return taskService.getUserExperience(user_id);
    }

    // 获取当前新手步骤
    @GetMapping("/getNewStep")
    public Map<String, Object> getNewStep(@RequestParam Long user_id) {
        return taskService.getNewStep(user_id);
    }

    // 更新任务进度
    @PostMapping("/updateProgress")
    public Map<String, Object> updateTaskProgress(@RequestBody Map<String, Object> request) {
        Long userId = Long.valueOf(request.get("user_id").toString());
        String taskId = request.get("task_id").toString();
        // Must be whole-number text: 40 or "40" parse, while 0.5 fails Integer.valueOf with
        // NumberFormatException.
        Integer progress = Integer.valueOf(request.get("progress").toString());
        return taskService.updateTaskProgress(userId, taskId, progress);
    }

    // 领取任务奖励
    @PostMapping("/rewardClaim")
    public Map<String, Object> claimReward(@RequestBody Map<String, Object> request) {
        Long userId = Long.valueOf(request.get("user_id").toString());
        String taskId = request.get("task_id").toString();
        return taskService.claimReward(userId, taskId);
    }

    // 检查任务奖励是否已领取
    @GetMapping("/rewardCheck")
    public Map<String, Object> checkRewardStatus(@RequestParam Long user_id, @RequestParam String task_id) {
        // Both query parameters are required, so omitting either gets a 400 from Spring before the
        // service runs.
        return taskService.checkRewardStatus(user_id, task_id);
    }
}
