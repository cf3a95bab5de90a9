package com.example.myproject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.myproject.service.TaskService;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** TaskService has no HTTP caller yet, so it is called as a bean. */
class TaskTest extends ApiTestBase {

    @Autowired
    private TaskService taskService;

    @Test
    void progressCompletionAndRewardOnce() throws Exception {
        long user = register(unique("u"), "user");
        String task = unique("task");
        jdbc.update("INSERT INTO task (task_id, title, description, reward_experience, reward_points) VALUES (?, '上传', '上传一个种子', 30, 5)", task);
        jdbc.update("INSERT INTO user_task_status (user_id, task_id, status) VALUES (?, ?, 'pending')", user, task);

        assertEquals(task, taskService.getNewStep(user).get("current_step"));
        assertEquals("failure", taskService.claimReward(user, task).get("status"));
        assertEquals("success", taskService.updateTaskProgress(user, task, 100).get("status"));
        assertEquals("success", taskService.updateTaskStatus(user, task).get("status"));
        assertEquals("success", taskService.claimReward(user, task).get("status"));
        assertEquals("奖励已经领取过了", taskService.claimReward(user, task).get("message"));
        assertEquals("reward_issued", taskService.checkRewardStatus(user, task).get("status"));

        Map<String, Object> experience = taskService.getUserExperience(user);
        assertEquals(30, experience.get("current_experience"));
        assertEquals(1, experience.get("tasks_completed"));
        assertEquals(5, jdbc.queryForObject("SELECT user_points FROM user WHERE user_id = ?", Integer.class, user));
    }
}
