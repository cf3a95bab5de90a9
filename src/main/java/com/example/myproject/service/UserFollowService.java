/*
 * Manages one-way follow relations between users and reports each result as a string-keyed map
 * whose "status" entry is "success" or "error". follow and unfollow first look up the ordered
 * (follower, followed) pair, so a repeated follow or a missing relation gives an error map instead
 * of a write. getFollowers and getFollowing read relation rows in one direction, then load the
 * other user for each row one at a time from the user repository, skipping rows whose user record
 * is gone.
 */
package com.example.myproject.service;

import com.example.myproject.entity.UserFollow;
import com.example.myproject.entity.Users;
import com.example.myproject.repository.UserFollowRepository;
import com.example.myproject.repository.UserRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserFollowService {

    @Autowired
    private UserFollowRepository userFollowRepository;
    @Autowired
    private UserRepository userRepository;



    // 添加关注
    public Map<String, Object> follow(Long followerId, Long followedId) {
        // 检查关注目标是否是自己
        if (followerId.equals(followedId)) {
            // The self-follow check runs before any repository call, so following yourself reads
            // and writes nothing.
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("status", "error");
            response.put("message", "不能关注自己");
            return response;
        }

        // 检查是否已经关注
        UserFollow existingFollow = userFollowRepository.findByFollowerIdAndFollowedId(followerId, followedId);
        // The lookup is ordered, so an existing A→B row does not block creating B→A; a null result
        // is the only case that saves.
        if (existingFollow == null) {
            // 创建新的关注关系
            UserFollow userFollow = new UserFollow();
            userFollow.setFollowerId(followerId);
            userFollow.setFollowedId(followedId);
            // The follow time is the server clock at the moment of saving.
            userFollow.setFollowTime(new Date());

            userFollowRepository.save(userFollow);

            Map<String, Object> response = new LinkedHashMap<>();
            response.put("status", "success");
            response.put("message", "关注成功");
            return response;
        } else {
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("status", "error");
            response.put("message", "已经关注该用户");
            return response;
        }
    }

    // 取消关注
    public Map<String, Object> unfollow(Long followerId, Long followedId) {
        UserFollow userFollow = userFollowRepository.findByFollowerIdAndFollowedId(followerId, followedId);
        // Only an exact ordered pair is deleted; if no row matches, nothing is written and an
        // error map is returned.
        if (userFollow != null) {
            // 删除关注关系
            userFollowRepository.delete(userFollow);

            Map<String, Object> response = new LinkedHashMap<>();
            response.put("status", "success");
            response.put("message", "取消关注成功");
            return response;
        } else {
            Map<String, Object> response = new LinkedHashMap<>();
            response.put("status", "error");
            response.put("message", "未找到关注关系");
            return response;
        }
    }
    public Map<String, Object> getFollowers(Long userId) {
        // 查找关注该用户的所有关系记录
        List<UserFollow> followers = userFollowRepository.findByFollowedId(userId);
        List<Map<String, Object>> followersList = new ArrayList<>();

        // 遍历关系记录，获取粉丝的详细信息
        for (UserFollow follow : followers) {
            // 根据粉丝的ID查询粉丝的详细信息
            Users follower = userRepository.findById(follow.getFollowerId()).orElse(null);
            // Rows whose follower has no user record are dropped silently, so "total" can be lower
            // than the number of relation rows: three rows with one deleted user give total 2.
            if (follower != null) {
                Map<String, Object> followerInfo = new LinkedHashMap<>();
                followerInfo.put("user_id", follower.getUserId());
                followerInfo.put("username", follower.getUsername());
                followerInfo.put("avatar_url", follower.getAvatarUrl());
                followersList.add(followerInfo);
            }
        }

        // 构建返回结果
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", "success");
        // "total" is always the size of the built list, not a separate count query.
        response.put("total", followersList.size());
        response.put("followers", followersList);
        return response;
    }

    public Map<String, Object> getFollowing(Long userId) {
        List<UserFollow> following = userFollowRepository.findByFollowerId(userId);
        List<Map<String, Object>> followingList = new ArrayList<>();

        // Each relation row costs one findById, so n followed users mean n user lookups after the
        // list query.
        for (UserFollow follow : following) {
            // 获取被关注用户的 ID
            Long followedUserId = follow.getFollowedId();

            // 根据用户 ID 查询被关注用户的信息
            Users followedUser = userRepository.findById(followedUserId).orElse(null);
            if (followedUser != null) {
                // HashMap is used here and for the response, so key order is not insertion order,
                // unlike the LinkedHashMap output of getFollowers.
                Map<String, Object> followingInfo = new HashMap<>();
                followingInfo.put("user_id", followedUser.getUserId());
                followingInfo.put("username", followedUser.getUsername());
                followingInfo.put("avatar_url", followedUser.getAvatarUrl());
                followingList.add(followingInfo);
            }
        }

        Map<String, Object> response = new HashMap<>();
        response.put("status", "success");
        response.put("total", followingList.size());
        response.put("following", followingList);
        return response;
    }

}
