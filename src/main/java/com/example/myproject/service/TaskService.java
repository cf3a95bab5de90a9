/*
 * Builds map-shaped responses for a user's task list, task progress, task completion, reward
 * claiming and experience summary. Each public method reads UserTaskStatus records keyed by user
 * id and task id, joins them with the reward values stored on Task, and reports problems through a
 * map whose "status" entry says failure instead of throwing. Progress is stored as a float, and a
 * task counts as complete only when it equals exactly 100. updateTaskProgress writes that
 * progress, updateTaskStatus and claimReward act on it, and of these methods only claimReward
 * changes the Users record.
 */
package com.example.myproject.service;

import com.example.myproject.entity.Level;
import com.example.myproject.entity.Task;
import com.example.myproject.entity.UserTaskStatus;
import com.example.myproject.entity.Users;
import com.example.myproject.repository.LevelRepository;
import com.example.myproject.repository.TaskRepository;
import com.example.myproject.repository.UserRepository;
import com.example.myproject.repository.UserTaskStatusRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

// 任务服务类
@Service
public class TaskService {

    /**
     * Tasks supply reward amounts, status records hold per-user progress and the claim flag, and
     * users hold the running points and experience totals.
     */
    @Autowired
    private TaskRepository taskRepository;

    @Autowired
    private UserTaskStatusRepository userTaskStatusRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private LevelRepository levelRepository;

/**
 * 查询所有用户任务列表
 *
 * @param userId 用户 ID
 * @return 用户任务的响应数据
 */
public Map<String, Object> getAllTasksForUser(Long userId) {
  // 1. 查询所有任务
  List<Task> tasks = taskRepository.findAll();

  // 2. 查询用户的任务状态
  List<Map<String, Object>> taskList = new ArrayList<>();
  // Each task costs one status lookup, so the number of queries grows with the task count; tasks
  // with no record for this user are still listed, using defaults.
  for (Task task : tasks) {
    Optional<UserTaskStatus> userTaskStatus = userTaskStatusRepository.findByUserIdAndTaskId(userId, task.getTaskId());

    Map<String, Object> taskData = new LinkedHashMap<>();
    taskData.put("task_id", task.getTaskId());
    taskData.put("title", task.getTitle());
    taskData.put("description", task.getDescription());

    // 如果用户有任务状态，则返回对应的状态和进度，否则默认为pending并进度为0
    taskData.put("status", userTaskStatus.isPresent() ? userTaskStatus.get().getStatus() : "pending");
    // A user with no status record is shown as pending with zero progress, and no record is
    // created by this read.
    taskData.put("progress", userTaskStatus.isPresent() ? userTaskStatus.get().getCurrentProgress() : 0.0f);

    // 奖励部分
    Map<String, Integer> reward = new LinkedHashMap<>();
    // These are the task's configured rewards, not what this user has earned or claimed.
    reward.put("experience", task.getRewardExperience());
    reward.put("points", task.getRewardPoints());
    taskData.put("reward", reward);

    taskList.add(taskData);
  }

  // 3. 封装响应数据
  Map<String, Object> response = new LinkedHashMap<>();
  // LinkedHashMap keeps keys in insertion order, and the list keeps the order returned by findAll.
  response.put("tasks", taskList);

  return response;
}


/**
 * 修改任务状态
 *
 * @param userId 用户 ID
 * @param taskId 任务 ID
 * @return 更新状态后的响应数据
 */
public Map<String, Object> updateTaskStatus(Long userId, String taskId) {
  // 1. 查找该用户与任务的状态记录
  Optional<UserTaskStatus> userTaskStatusOpt = userTaskStatusRepository.findByUserIdAndTaskId(userId, taskId);
  // A missing record gives a failure map and writes nothing; this method never creates status
  // records.
  if (!userTaskStatusOpt.isPresent()) {
    Map<String, Object> errorResponse = new HashMap<>();
    errorResponse.put("status", "failure");
    errorResponse.put("message", "任务状态不存在");
    return errorResponse;
  }
  // The completion test below uses exact float equality, so a progress of 99.9 or 100.5 counts as
  // unfinished.
  UserTaskStatus userTaskStatus = userTaskStatusOpt.get();

  // 2. 检查任务是否完成
  if (userTaskStatus.getCurrentProgress() == 100.0f) { // 进度为 100 表示任务完成
    // 3. 查询任务的奖励信息
    Optional<Task> taskOpt = taskRepository.findById(taskId);
    if (!taskOpt.isPresent()) {
      Map<String, Object> errorResponse = new HashMap<>();
      errorResponse.put("status", "failure");
      errorResponse.put("message", "任务不存在");
      return errorResponse;
    }
    Task task = taskOpt.get();

    // 4. 更新任务状态为完成，并设置当前的经验和积分
    userTaskStatus.setStatus("completed");
    // Copies the full task reward into the status record only; the user's totals stay unchanged
    // until claimReward runs. A repeat call writes the same values again.
    userTaskStatus.setCurrentExperience(task.getRewardExperience());
    userTaskStatus.setCurrentPoints(task.getRewardPoints());

    // 5. 保存更新后的状态
    userTaskStatusRepository.save(userTaskStatus);

    // 6. 返回成功响应
    Map<String, Object> response = new HashMap<>();
    // This response uses HashMap, so its key order is not fixed, unlike the LinkedHashMap
    // responses in the other methods.
    response.put("status", "success");
    response.put("message", "任务状态已更新");
    Map<String, Integer> currentReward = new HashMap<>();
    currentReward.put("current_experience", task.getRewardExperience());
    currentReward.put("current_points", task.getRewardPoints());
    response.put("current_reward", currentReward);
    return response;
  } else {
    // 如果任务未完成，则返回失败响应
    Map<String, Object> errorResponse = new HashMap<>();
    errorResponse.put("status", "failure");
    errorResponse.put("message", "任务未完成，无法更新状态");
    return errorResponse;
  }
}


  // 查询用户经验及等级，以及积累的奖励
  public Map<String, Object> getUserExperience(Long userId) {
    // An unknown user returns failure before any level or task lookup is made.
    Optional<Users> userOpt = userRepository.findById(userId);
    if (!userOpt.isPresent()) {
      Map<String, Object> errorResponse = new LinkedHashMap<>();
      errorResponse.put("status", "failure");
      errorResponse.put("message", "用户不存在");
      return errorResponse;
    }

    Users user = userOpt.get();
    Integer currentExperience = user.getCurrentExperience();

    // 查询用户的等级
    Optional<Level> levelOpt = levelRepository.findById(user.getLevel());
    // The level id comes from the user's level field; a missing level row yields a placeholder
    // name rather than a failure.
    String levelName = levelOpt.isPresent() ? levelOpt.get().getLevelName() : "未知等级";

    // 查询用户已完成的任务
    List<UserTaskStatus> completedTasks = userTaskStatusRepository.findByUserIdAndStatus(userId, "completed");
    // Totals are recomputed from task rewards for records with status "completed"; for example,
    // two completed tasks worth 10 and 20 experience give 30. This can differ from
    // current_experience, which only claimReward raises.
    int totalExperience = 0;
    int totalPoints = 0;
    for (UserTaskStatus taskStatus : completedTasks) {
      Optional<Task> taskOpt = taskRepository.findById(taskStatus.getTaskId());
      // A completed record whose task no longer exists still counts toward tasks_completed but
      // adds nothing to the totals.
      if (taskOpt.isPresent()) {
        Task task = taskOpt.get();
        totalExperience += task.getRewardExperience();
        totalPoints += task.getRewardPoints();
      }
    }

    // 构造响应数据
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("user_id", userId);
    response.put("current_experience", currentExperience);
    response.put("level", levelName);
    response.put("tasks_completed", completedTasks.size());

    Map<String, Integer> reward = new LinkedHashMap<>();
    reward.put("experience", totalExperience);
    reward.put("points", totalPoints);
    response.put("reward", reward);

    return response;
  }

  // 获取当前新手步骤
  public Map<String, Object> getNewStep(Long userId) {
    // 1. 根据用户ID查找当前进行的任务状态
    Optional<UserTaskStatus> userTaskStatusOpt = userTaskStatusRepository.findFirstByUserIdAndStatus(userId, "pending");
    // Uses whichever pending record the repository returns first; records with other status values
    // are never chosen.
    if (!userTaskStatusOpt.isPresent()) {
      Map<String, Object> errorResponse = new LinkedHashMap<>();
      errorResponse.put("status", "failure");
      errorResponse.put("message", "用户当前没有未完成的任务");
      return errorResponse;
    }

    UserTaskStatus userTaskStatus = userTaskStatusOpt.get();

    // 2. 查找任务信息
    String taskId = userTaskStatus.getTaskId();
    Optional<Task> taskOpt = taskRepository.findById(taskId);

    if (!taskOpt.isPresent()) {
      Map<String, Object> errorResponse = new LinkedHashMap<>();
      errorResponse.put("status", "failure");
      errorResponse.put("message", "任务不存在");
      return errorResponse;
    }

    Task task = taskOpt.get();

    // 3. 获取任务总数（新手任务步骤总数）
    long totalTasks = taskRepository.count(); // 获取所有任务的数量

    // 4. 生成并返回新手步骤信息
    Map<String, Object> response = new LinkedHashMap<>();
    // current_step holds the task id string, not a position number in the sequence.
    response.put("current_step", taskId);
    response.put("total_steps", totalTasks);
    response.put("step_description", task.getDescription());

    return response;
  }

  // 任务进度更新接口
  public Map<String, Object> updateTaskProgress(Long userId, String taskId, Integer progress) {
    // 查询指定的任务状态记录
    Optional<UserTaskStatus> userTaskStatusOpt = userTaskStatusRepository.findByUserIdAndTaskId(userId, taskId);
    // Only an existing record is updated, and no record is created for a new pairing of user and
    // task.
    if (!userTaskStatusOpt.isPresent()) {
      Map<String, Object> errorResponse = new LinkedHashMap<>();
      errorResponse.put("status", "failure");
      errorResponse.put("message", "任务不存在或该任务不属于用户");
      return errorResponse;
    }

    // 更新任务进度
    UserTaskStatus userTaskStatus = userTaskStatusOpt.get();
    // The value is stored without a range check; for example, 100 becomes 100.0f, which is exactly
    // what the completion checks compare against.
    userTaskStatus.setCurrentProgress(progress.floatValue());
    userTaskStatusRepository.save(userTaskStatus);

    // 构造响应数据
    Map<String, Object> response = new LinkedHashMap<>();
    response.put("status", "success");
    response.put("message", "进度已更新");

    return response;
  }


  /**
   * Pays a completed task's reward once. It first marks the status record as claimed, then adds
   * the points and experience to the user. The record is read under a row lock inside one
   * transaction, so concurrent claims of the same record run one after another.
   */
  @Transactional
  public Map<String, Object> claimReward(Long userId, String taskId) {
    // 1. 查找用户任务状态记录（加锁）
    Optional<UserTaskStatus> userTaskStatusOpt = userTaskStatusRepository.findWithLockByUserIdAndTaskId(userId, taskId);
    // Each failure return before the save below leaves the status record and the user unchanged.
    if (!userTaskStatusOpt.isPresent()) {
      Map<String, Object> errorResponse = new LinkedHashMap<>();
      errorResponse.put("status", "failure");
      errorResponse.put("message", "任务状态不存在");
      return errorResponse;
    }

    UserTaskStatus userTaskStatus = userTaskStatusOpt.get();

    // 2. 检查任务是否完成
    if (userTaskStatus.getCurrentProgress() == 100.0f) { // 进度为 100 表示任务完成
      // 3. 检查奖励是否已被领取
      if (!userTaskStatus.getIsRewardClaimed()) {
        // 4. 查询任务的奖励信息
        Optional<Task> taskOpt = taskRepository.findById(taskId);
        // Returning here leaves the claim flag unset, so the same claim can be tried again later.
        if (!taskOpt.isPresent()) {
          Map<String, Object> errorResponse = new LinkedHashMap<>();
          errorResponse.put("status", "failure");
          errorResponse.put("message", "任务不存在");
          return errorResponse;
        }

        Task task = taskOpt.get();

        // 5. 标记奖励为已领取
        userTaskStatus.setIsRewardClaimed(true);
        userTaskStatus.setCurrentExperience(task.getRewardExperience());
        userTaskStatus.setCurrentPoints(task.getRewardPoints());
        userTaskStatusRepository.save(userTaskStatus);

        // 6. 更新用户经验和积分
        Optional<Users> userOpt = userRepository.findById(userId);
        if (!userOpt.isPresent()) {
          Map<String, Object> errorResponse = new LinkedHashMap<>();
          errorResponse.put("status", "failure");
          errorResponse.put("message", "用户不存在");
          return errorResponse;
        }

        Users user = userOpt.get();
        // Rewards are added to the user's running totals; for example, 50 points plus a reward of
        // 10 leaves 60.
        user.setUserPoints(user.getUserPoints() + task.getRewardPoints()); // 发放积分
        user.setCurrentExperience(user.getCurrentExperience() + task.getRewardExperience()); // 发放经验
        userRepository.save(user);

        // 7. 返回成功响应
        Map<String, Object> response = new LinkedHashMap<>();
        // The reward echoes the task's configured amounts, which are the same values just added to
        // the user.
        response.put("status", "success");
        response.put("message", "奖励已领取");
        Map<String, Integer> reward = new LinkedHashMap<>();
        reward.put("experience", task.getRewardExperience());
        reward.put("points", task.getRewardPoints());
        response.put("reward", reward);
        return response;
      } else {
        // 如果奖励已被领取，返回错误
        Map<String, Object> errorResponse = new LinkedHashMap<>();
        errorResponse.put("status", "failure");
        errorResponse.put("message", "奖励已经领取过了");
        return errorResponse;
      }
    } else {
      // 如果任务未完成，返回错误
      Map<String, Object> errorResponse = new LinkedHashMap<>();
      errorResponse.put("status", "failure");
      errorResponse.put("message", "任务未完成，无法领取奖励");
      return errorResponse;
    }
  }


  /**
   * Reads without a lock and looks only at the claim flag. Progress is not checked, so an
   * unfinished task reports reward_not_issued, and "status" here carries the reward state rather
   * than success.
   */
  public Map<String, Object> checkRewardStatus(Long userId, String taskId) {
    // 1. 查找用户任务状态记录
    Optional<UserTaskStatus> userTaskStatusOpt = userTaskStatusRepository.findByUserIdAndTaskId(userId, taskId);
    if (!userTaskStatusOpt.isPresent()) {
      Map<String, Object> errorResponse = new LinkedHashMap<>();
      errorResponse.put("status", "failure");
      errorResponse.put("message", "任务状态不存在");
      return errorResponse;
    }

    // 2. 获取任务状态记录
    UserTaskStatus userTaskStatus = userTaskStatusOpt.get();

    // 3. 检查奖励是否已领取
    if (userTaskStatus.getIsRewardClaimed()) {
      Map<String, Object> response = new LinkedHashMap<>();
      response.put("status", "reward_issued");
      response.put("message", "任务奖励已被领取");
      return response;
    } else {
      Map<String, Object> response = new LinkedHashMap<>();
      response.put("status", "reward_not_issued");
      response.put("message", "任务奖励未被领取");
      return response;
    }
  }




}
