/*
 * Exposes user-account endpoints under /echo/user: friend linking, invite codes, registration,
 * login, password change, profile read and edit, share rate, friend listing and avatar upload.
 * Most handlers unpack a loosely typed JSON map and pass the values to UserService. They return
 * its map, or wrap its message string under a "msg" or "message" key. The repositories serve
 * lookups the controller makes itself, and DynamicService supplies friend IDs. addFriend,
 * editProfile and uploadAvatar compare the target user ID with the Sa-Token login ID before
 * writing, so in those handlers a caller can act only on their own account.
 */
package com.example.myproject.controller;

import cn.dev33.satoken.annotation.SaCheckLogin;
import cn.dev33.satoken.stp.StpUtil;

import com.example.myproject.entity.FriendRelation;
import com.example.myproject.entity.Users;
import com.example.myproject.repository.FriendRelationRepository;
import com.example.myproject.repository.UserRepository;
import com.example.myproject.service.DynamicService;
import com.example.myproject.service.UserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/echo/user")
public class UserController {

    // 自动注入 UserService
    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private DynamicService dynamicService;

    /**
     * Used only by addFriend, to store the two relation rows it creates.
     */
    @Autowired
    private FriendRelationRepository friendRelationRepository;

    /**
     * Marked with the Sa-Token login annotation. Both email and userid must be present in the
     * body, since toString is called on each. The friend is looked up by email before the caller's
     * identity is checked, so an unknown email gets the not-found message even when userid is
     * wrong.
     */
    @SaCheckLogin
    @PostMapping("/addFriend")
    public Map<String, Object> addFriend(@RequestBody Map<String, Object> param) {
        // 查找好友是否存在
        Optional<Users> friend = userRepository.findByEmail(param.get("email").toString());
        if (friend.isEmpty()) {
            return Map.of("msg", "没有找到该用户");
        }

        // 获取当前用户的信息
        Long userId = Long.parseLong(param.get("userid").toString());
        // A null profile counts as a missing user and gets the same rejection as a userid that
        // differs from the logged-in ID.
        Map<String, Object> user = userService.getProfile(userId);


        // 只能以当前登录的账号添加好友
        if (user == null || !userId.equals(StpUtil.getLoginIdAsLong())) {
            return Map.of("msg", "当前登录账号异常");
        }

        // 创建好友关系对象
        FriendRelation newFriendRelation = new FriendRelation();
        newFriendRelation.setUserId(userId);
        newFriendRelation.setCreateTime(new Date());
        newFriendRelation.setFriendId(friend.get().getUserId());

        FriendRelation newFriendRelations = new FriendRelation();
        newFriendRelations.setCreateTime(new Date());
        newFriendRelations.setUserId(friend.get().getUserId());
        newFriendRelations.setFriendId(userId);




        // 保存好友关系到数据库
        friendRelationRepository.save(newFriendRelation);
        friendRelationRepository.save(newFriendRelations);

        return Map.of("msg", "添加成功");
    }

    /**
     * Reads the key user_id, unlike userid in addFriend, and passes it to the service, whose map
     * is returned as is.
     */
    @PostMapping("/getInviteCode")
    public Map<String, Object> generateInviteCode(@RequestBody Map<String, Object> param) {
        Long user_id = Long.parseLong(param.get("user_id").toString());
        return userService.generateInviteCode(user_id);
    }


    @PostMapping("/register")
    public Map<String, Object> register(@RequestBody Map<String, Object> param) {
        // Values are cast, not converted, so a non-string JSON value such as a number in any of
        // these fields throws ClassCastException. Absent keys become null and reach the service as
        // null.
        String username = (String) param.get("username");
        String email = (String) param.get("email");
        String password = (String) param.get("password");
        String role = (String) param.get("role");
        String inviteCode = (String) param.get("inviteCode");


        String result = userService.registerUser(username, email, password,role,inviteCode);
        return Map.of("msg", result);
    }

    @PostMapping("/login")
    public Map<String, Object> login(@RequestBody Map<String, Object> param ) {
        String username = (String) param.get("username");
        String password = (String) param.get("password");

        String result = userService.loginUser(username, password);

        // 如果登录成功，返回用户信息
        if (result.equals("登录成功")) {
            Optional<Users> user = userRepository.findByUsername(username);
            if (user.isPresent()) {
                return Map.of("msg", result, "user", user.get());  // 返回用户信息
            } else {
                // Reached only when the service reported success but the username lookup finds no
                // row.
                return Map.of("msg", "用户信息查询失败");
            }
        }

        // 如果登录失败，返回错误信息
        return Map.of("msg", result);  // 只返回错误信息
    }


    @PostMapping("/password")
    public Map<String, Object> changePassword(@RequestBody Map<String, Object> param) {

        Long user_id = Long.parseLong(param.get("user_id").toString());
        String old_password = (String) param.get("old_password");
        String new_password =(String) param.get("new_password");

        String confirm_password = (String) param.get("confirm_password") ;

        String result = userService.changePassword(user_id, old_password, new_password, confirm_password);

        // Status is success only for the exact success text; every other service message,
        // including validation failures, maps to error.
        return Map.of(
                "message", result,
                "status", result.equals("密码修改成功") ? "success" : "error"
        );
    }



    @GetMapping("/{userId}/getProfile")
    public Map<String, Object> getProfile(@PathVariable("userId") Long userId) {
        return userService.getProfile(userId);
    }


    @SaCheckLogin
    @PutMapping("/{userId}/editProfile")
    public Map<String, String> editProfile(@PathVariable("userId") Long userId, @RequestBody Map<String, Object> profileData) {
        // 获取提交的数据
        String nickname = (String) profileData.get("nickname");
        String gender = (String) profileData.get("gender");
        String description = (String) profileData.get("description");
        String hobbies = (String) profileData.get("hobbies");
        // Only the logged-in user may edit their own profile; the casts above run first and throw
        // on non-string values before this check is reached.
        if (!userId.equals(StpUtil.getLoginIdAsLong())) {
            return Map.of("message", "没有权限修改该用户资料");
        }
        // 用户名不能与别的用户重复
        if (nickname != null && userRepository.findByUsername(nickname).filter(u -> !u.getUserId().equals(userId)).isPresent()) {
            return Map.of("message", "该用户名已被注册");
        }

        // A false result from the service is reported as a missing user.
        boolean updated = userService.editProfile(userId, nickname, gender, description, hobbies);
        if (updated) {
            return Map.of("message", "用户资料更新成功");
        } else {
            return Map.of("message", "用户不存在");
        }
    }




    // 计算用户的分享率
    @GetMapping("/{user_id}/calculate-share-rate")
    public Map<String, Object> calculateShareRate(@PathVariable("user_id") Long userId) {
        return userService.calculateShareRate(userId);
    }

    @GetMapping("/{userId}/friends")
    public List<Map<String, Object>> getUserFriends(@PathVariable("userId") Long userId) {
        // 获取用户所有好友的ID
        List<Long> friendIds = dynamicService.getAllFriendIds(userId);

        // 查询每个好友的详细信息
        List<Map<String, Object>> friends = new ArrayList<>();
        // IDs whose user row no longer exists are skipped, so the result can be shorter than
        // friendIds.
        for (Long friendId : friendIds) {
            Optional<Users> userOpt = userRepository.findById(friendId);
            if (userOpt.isPresent()) {
                Users user = userOpt.get();
                // 创建一个 Map 来存放好友信息
                Map<String, Object> friendInfo = Map.of(
                        "id", user.getUserId(),
                        "avatar", user.getAvatarUrl() != null ? user.getAvatarUrl() : "https://example.com/default-avatar.jpg", // 用户头像URL，如果没有则使用默认头像
                        "nickname", user.getUsername() != null ? user.getUsername() : "未知用户",  // 用户名，默认显示
                        "email", user.getEmail() != null ? user.getEmail() : "未填写"  // 邮箱，默认显示
                );
                friends.add(friendInfo);
            }
        }
        return friends;
    }

    // 自己修改头像
    @SaCheckLogin
    @PostMapping("/{userId}/uploadAvatar")
    public Map<String, Object> uploadAvatar(@PathVariable Long userId, @RequestParam("file") MultipartFile file) {
        // Only the logged-in user may replace their own avatar; storing the file and building the
        // reply are left entirely to the service.
        if (!userId.equals(StpUtil.getLoginIdAsLong())) {
            return Map.of("status", "error", "message", "没有权限修改该用户头像");
        }
        return userService.uploadUserAvatar(userId, file);
    }



}
