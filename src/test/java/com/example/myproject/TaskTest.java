/*
 * Tests the task endpoints over HTTP: listing tasks with their status and reward, the next pending
 * step, progress updates, marking a task completed, and checking and claiming the reward. seedTask
 * writes a task worth 30 experience and 5 points straight into the database, with a pending status
 * for one user. The other helpers post a user and task id, post a progress value, or read one
 * column of the user row. The user's points and experience are then compared with those rewards to
 * show what was paid.
 */
package com.example.myproject;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;

class TaskTest extends ApiTestBase {

    /** One task and one pending status for the user, as the README's SQL inserts them. */
    private String seedTask(long user) {
        String task = unique("task");
        jdbc.update("INSERT INTO task (task_id, title, description, reward_experience, reward_points) VALUES (?, '上传', '上传一个种子', 30, 5)", task);
        jdbc.update("INSERT INTO user_task_status (user_id, task_id, status) VALUES (?, ?, 'pending')", user, task);
        return task;
    }

    private JsonNode post(String url, long user, String task) throws Exception {
        return call(postJson(url, Map.of("user_id", user, "task_id", task)));
    }

    private JsonNode progress(long user, String task, int progress) throws Exception {
        return call(postJson("/echo/task/updateProgress", Map.of("user_id", user, "task_id", task, "progress", progress)));
    }

    private int userColumn(String column, long user) {
        return jdbc.queryForObject("SELECT " + column + " FROM user WHERE user_id = ?", Integer.class, user);
    }

    @Test
    void everyTaskJobOverHttp() throws Exception {
        long user = register(unique("u"), "user");
        String task = seedTask(user);

        JsonNode listed = null;
        // The task list can hold tasks seeded by other tests, so the seeded one is picked out by
        // its id.
        for (JsonNode t : getJson("/echo/task/all?user_id=" + user).get("tasks")) {
            if (t.get("task_id").asText().equals(task)) listed = t;
        }
        assertEquals("pending", listed.get("status").asText());
        assertEquals(30, listed.get("reward").get("experience").asInt());
        assertEquals(task, getJson("/echo/task/getNewStep?user_id=" + user).get("current_step").asText());

        // Progress 100 is stored as 100.0, and it is what lets updateStatus mark the task
        // completed and report the 5 reward points.
        assertEquals("success", progress(user, task, 100).get("status").asText());
        assertEquals(100f, jdbc.queryForObject("SELECT current_progress FROM user_task_status WHERE task_id = ?", Float.class, task));
        assertEquals(5, post("/echo/task/updateStatus", user, task).get("current_reward").get("current_points").asInt());
        assertEquals("completed", jdbc.queryForObject("SELECT status FROM user_task_status WHERE task_id = ?", String.class, task));
        // The reward check reports not issued after completion and issued only once the claim
        // succeeds.
        assertEquals("reward_not_issued", getJson("/echo/task/rewardCheck?user_id=" + user + "&task_id=" + task).get("status").asText());
        assertEquals("success", post("/echo/task/rewardClaim", user, task).get("status").asText());
        assertEquals("reward_issued", getJson("/echo/task/rewardCheck?user_id=" + user + "&task_id=" + task).get("status").asText());

        JsonNode experience = getJson("/echo/task/getExperience?user_id=" + user);
        // After the claim the user has 30 experience, 1 completed task and 5 points, the values
        // seedTask set.
        assertEquals(30, experience.get("current_experience").asInt());
        assertEquals(1, experience.get("tasks_completed").asInt());
        assertEquals(5, experience.get("reward").get("points").asInt());
    }

    @Test
    void progressBelowHundredBlocksCompletionAndClaim() throws Exception {
        long user = register(unique("u"), "user");
        String task = seedTask(user);
        // At progress 99 both completion and claiming are refused, each with its own message; the
        // status stays pending and no points are paid.
        progress(user, task, 99);
        assertEquals("任务未完成，无法更新状态", post("/echo/task/updateStatus", user, task).get("message").asText());
        assertEquals("任务未完成，无法领取奖励", post("/echo/task/rewardClaim", user, task).get("message").asText());
        assertEquals("pending", jdbc.queryForObject("SELECT status FROM user_task_status WHERE task_id = ?", String.class, task));
        assertEquals(0, userColumn("user_points", user));
    }

    @Test
    void rewardIsPaidOnce() throws Exception {
        long user = register(unique("u"), "user");
        String task = seedTask(user);
        progress(user, task, 100);
        // claims sent at the same time are paid once
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<JsonNode>> answers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            answers.add(pool.submit(() -> post("/echo/task/rewardClaim", user, task)));
        }
        int paid = 0;
        for (Future<JsonNode> answer : answers) {
            paid += "success".equals(answer.get().get("status").asText()) ? 1 : 0;
        }
        pool.shutdown();
        assertEquals(1, paid);
        assertEquals("奖励已经领取过了", post("/echo/task/rewardClaim", user, task).get("message").asText());
        // Points and experience equal one payout of 5 and 30; the claim works here without an
        // earlier updateStatus, once progress is 100.
        assertEquals(5, userColumn("user_points", user));
        assertEquals(30, userColumn("current_experience", user));
    }

    @Test
    void noPendingStepAndNoStatusForProgress() throws Exception {
        long user = register(unique("u"), "user");
        // The task belongs to another user, so this user has no pending step, and both the
        // progress update and the status update are refused.
        String task = seedTask(register(unique("other"), "user"));
        assertEquals("用户当前没有未完成的任务", getJson("/echo/task/getNewStep?user_id=" + user).get("message").asText());
        assertEquals("任务不存在或该任务不属于用户", progress(user, task, 50).get("message").asText());
        assertEquals("任务状态不存在", post("/echo/task/updateStatus", user, task).get("message").asText());
        // The owner's row keeps current_progress at 0, showing that the refused update wrote
        // nothing.
        assertEquals(0f, jdbc.queryForObject("SELECT current_progress FROM user_task_status WHERE task_id = ?", Float.class, task));
    }
}
