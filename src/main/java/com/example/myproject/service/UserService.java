/*
 * Handles user accounts: issuing invite codes, registering with an unused code, logging in through
 * a Sa-Token session, changing passwords, reading and editing profiles, recomputing share rate and
 * storing avatar files. Results are returned as Chinese status strings or as maps with a "status"
 * entry, and most failures return a value instead of throwing. Registration spends an invite code,
 * links the new user and the code's owner as friends in both directions, and marks the code used.
 * Login and password change share passwordMatches, which checks BCrypt hashes and rewrites a
 * matching plaintext password as a hash. Avatars are written under a relative directory, and the
 * returned path is stored on the user.
 */
package com.example.myproject.service;

import cn.dev33.satoken.secure.BCrypt;
import cn.dev33.satoken.stp.StpUtil;

import com.example.myproject.entity.FriendRelation;
import com.example.myproject.entity.UserInviteCode;
import com.example.myproject.entity.Users;
import com.example.myproject.repository.FriendRelationRepository;
import com.example.myproject.repository.UserInviteCodeRepository;
import com.example.myproject.repository.UserRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class UserService {

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private UserInviteCodeRepository userInviteCodeRepository;

    @Autowired
    private FriendRelationRepository friendRelationRepository;

    /**
     * The path is relative, so it resolves against the process working directory; saveAvatar
     * returns the same path with a leading slash as the stored URL.
     */
    private static final String AVATAR_DIR = "uploads/avatarUrl/";

    // 生成邀请码逻辑
    public Map<String, Object> generateInviteCode(Long userId) {
        // 获取用户信息
        Users user = userRepository.findById(userId)
                .orElse(null);

        // A missing user and a used-up quota both return "failure" maps before any code is
        // generated or saved.
        if (user == null) {
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("status", "failure");  // 失败标志
            errorResponse.put("message", "用户不存在");  // 错误消息
            return errorResponse;
        }

        // 检查邀请码是否足够
        if (user.getInviteCount() <= 0) {
            // A count of zero or below blocks generation, so a user who starts with 3 can create
            // exactly three codes.
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("status", "failure");  // 失败标志
            errorResponse.put("message", "没有剩余的邀请码");  // 错误消息
            return errorResponse;
        }

        // 生成随机邀请码
        String inviteCode = generateUniqueInviteCode();

        // 创建一个新的UserInviteCode记录
        UserInviteCode userInviteCode = new UserInviteCode();
        // The code row stores the issuing user's id, which registerUser later reads to pick the
        // new user's friend.
        userInviteCode.setUserId(userId);
        userInviteCode.setInviteCode(inviteCode);
        userInviteCode.setCreatedAt(LocalDateTime.now());

        // 保存邀请码到数据库
        userInviteCodeRepository.save(userInviteCode);

        // 将用户的邀请码数量减一
        user.setInviteCount(user.getInviteCount() - 1);
        // The decrement is saved after the code row, so each successful call lowers the quota by
        // one, for example 3 to 2.
        userRepository.save(user);

        // 返回邀请码信息
        Map<String, Object> response = new HashMap<>();
        response.put("status", "success");  // 成功标志
        response.put("message", "邀请码生成成功");  // 成功消息
        response.put("invite_code", inviteCode);  // 返回生成的邀请码
        return response;
    }

    // 生成随机邀请码（可以根据需求自己调整生成算法）
    private String generateUniqueInviteCode() {
        // 这是一个简单的随机字符串生成方法，可以替换为更复杂的生成逻辑
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        // Each of the 10 positions is drawn from 52 upper and lower case letters using
        // SecureRandom, so there are 52^10 possible codes and they contain no digits.
        StringBuilder inviteCode = new StringBuilder();
        Random random = new SecureRandom();
        for (int i = 0; i < 10; i++) {  // 生成一个长度为10的随机字符串
            inviteCode.append(characters.charAt(random.nextInt(characters.length())));
        }
        return inviteCode.toString();
    }

    /**
     * The checks run in order: email, then username, then invite code, and the first failure's
     * message is returned. Only "用户注册成功" means anything was saved.
     */
    public String registerUser(String username, String email, String password, String role, String inviteCode) {
        // 检查邮箱是否已经被注册
        Optional<Users> existingEmailUser = userRepository.findByEmail(email);
        if (existingEmailUser.isPresent()) {
            return "该邮箱已被注册";
        }

        // 检查用户名是否已经被注册
        Optional<Users> existingUsernameUser = userRepository.findByUsername(username);
        if (existingUsernameUser.isPresent()) {
            return "该用户名已被注册";
        }

        // 检查邀请码是否有效
        if (inviteCode == null || inviteCode.isEmpty()) {
            return "邀请码不能为空";
        }

        Optional<UserInviteCode> invite = userInviteCodeRepository.findByInviteCode(inviteCode);
        // A code is rejected if it is unknown or already flagged used. Because of this order, a
        // duplicate email or username is reported before a bad code.
        if (invite.isEmpty() || invite.get().getIsUsed()) {
            return "邀请码无效或已被使用";
        }

        // 邀请码有效，继续注册逻辑
        // 设置默认等级为2
        Long level = 2L;
        String avatarUrl = "https://example.com/default-avatar.jpg";

        // 获取邀请码对应的用户ID
        UserInviteCode inviteEntity = invite.get();
        Long inviteUserId = inviteEntity.getUserId();

        // 注册新用户
        Users newUser = new Users();
        newUser.setUsername(username);
        newUser.setEmail(email);
        newUser.setPassword(BCrypt.hashpw(password));  // 存 BCrypt 摘要
        newUser.setRole(role);
        // New users get no invite quota, so generateInviteCode fails for them until the count is
        // raised elsewhere.
        newUser.setInviteCount(0);  // 新用户默认没有邀请名额
        newUser.setLevel(level);
        newUser.setAvatarUrl(avatarUrl);
        newUser.setRegistrationDate(new Date());
        newUser.setCurrentExperience(0);
        newUser.setCurrentSeedingHours(0f);
        newUser.setRegistrationTime(new Date());
        // The friend rows below read newUser.getUserId(), so the user must be saved first for the
        // id to be set.
        userRepository.save(newUser);

        // 新用户与邀请人互为好友
        FriendRelation newFriendRelation = new FriendRelation();
        // Two rows are written, one per direction, so each user appears in the other's friend
        // relations.
        newFriendRelation.setUserId(newUser.getUserId());
        newFriendRelation.setCreateTime(new Date());
        newFriendRelation.setFriendId(inviteUserId);

        FriendRelation newFriendRelations = new FriendRelation();
        newFriendRelations.setUserId(inviteUserId);
        newFriendRelations.setCreateTime(new Date());
        newFriendRelations.setFriendId(newUser.getUserId());
        friendRelationRepository.save(newFriendRelation);
        friendRelationRepository.save(newFriendRelations);
        // The code is marked used only after the user and both friend rows are saved.
        inviteEntity.setIsUsed(true);
        userInviteCodeRepository.save(inviteEntity);

        return "用户注册成功";
    }

    public String loginUser(String username, String password) {
        // 根据用户名查找用户
        Optional<Users> userOptional = userRepository.findByUsername(username);

        if (userOptional.isEmpty()) {
            return "用户名不存在";  // 如果用户名不存在，返回错误信息
        }

        // After the password matches, StpUtil.login opens a Sa-Token session keyed by the user id;
        // the error paths return without creating a session.
        Users user = userOptional.get();

        // 验证密码是否正确
        if (!passwordMatches(user, password)) {
            return "密码错误";  // 如果密码不正确，返回错误信息
        }

        // 使用 Sa-Token 进行会话管理，标记用户已登录
        StpUtil.login(user.getUserId());  // 登录用户

        return "登录成功";  // 登录成功
    }

    /**
     * The checks run in order: the user exists, the old password matches, then new and confirm are
     * equal; the stored password changes only after all three pass.
     */
    public String changePassword(Long userId, String oldPassword, String newPassword, String confirmPassword) {
        // 根据用户 ID 查找用户
        Users user = userRepository.findById(userId).orElse(null);

        if (user == null) {
            return "用户不存在";  // 如果用户不存在，返回错误信息
        }

        // 验证旧密码是否正确
        if (!passwordMatches(user, oldPassword)) {
            return "旧密码错误";  // 如果旧密码不正确，返回错误信息
        }

        // 检查新密码和确认密码是否一致
        if (!newPassword.equals(confirmPassword)) {
            return "新密码与确认密码不一致";  // 如果新密码和确认密码不一致，返回错误信息
        }

        // 更新密码
        user.setPassword(BCrypt.hashpw(newPassword));  // 设置新的密码（BCrypt 摘要）
        userRepository.save(user);  // 保存更新后的用户信息

        return "密码修改成功";  // 密码修改成功
    }

    // 密码存的是 BCrypt 摘要；旧数据里的明文密码比对成功后改存摘要
    private boolean passwordMatches(Users user, String password) {
        // A stored value starting with "$2" is treated as a BCrypt hash. Any other value is
        // compared as plaintext, and on a match it is re-hashed and saved, so later checks use
        // checkpw.
        if (user.getPassword().startsWith("$2")) {
            return BCrypt.checkpw(password, user.getPassword());
        }
        if (!user.getPassword().equals(password)) {
            return false;
        }
        user.setPassword(BCrypt.hashpw(password));
        userRepository.save(user);
        return true;
    }

    /**
     * Returns null, not an error map, for an unknown id, so callers must null-check. Keys are
     * returned as written, including "Experience".
     */
    public Map<String,Object> getProfile(Long userId) {
        // 根据用户ID查找用户
        Optional<Users> userOptional = userRepository.findById(userId);

        if (userOptional.isEmpty()) {
            return null;  // 如果用户不存在，返回null
        }

        Users user = userOptional.get();

        // 使用Map封装返回的个人主页信息
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("avatarUrl", user.getAvatarUrl());
        profile.put("username", user.getUsername());
        profile.put("email", user.getEmail());
        profile.put("gender", user.getGender());
        profile.put("description", user.getDescription());
        profile.put("hobbies", user.getHobbies());
        profile.put("level", user.getLevel());
        profile.put("Experience", user.getCurrentExperience());
        profile.put("uploadCount", user.getUploadCount());
        profile.put("downloadCount", user.getDownloadCount());
        profile.put("shareRate", user.getShareRate());
        profile.put("registrationTime", user.getRegistrationTime());

        return profile;  // 返回封装的个人主页信息
    }

    public boolean editProfile(Long userId, String nickname, String gender, String description, String hobbies) {
        // 根据用户ID查找用户
        Optional<Users> userOptional = userRepository.findById(userId);

        if (userOptional.isEmpty()) {
            return false;  // 用户不存在
        }

        Users user = userOptional.get();

        // Only non-null arguments overwrite fields, so null leaves a value unchanged while an
        // empty string clears it. nickname is written into the username field.
        if (nickname != null) {
            user.setUsername(nickname);
        }
        if (gender != null) {
            user.setGender(gender);
        }
        if (description != null) {
            user.setDescription(description);
        }
        if (hobbies != null) {
            user.setHobbies(hobbies);
        }

        // 保存更新后的用户信息
        userRepository.save(user);

        return true;  // 更新成功
    }

    public Map<String, Object> calculateShareRate(Long userId) {
        // 获取用户信息
        Users user = userRepository.findById(userId).orElse(null);
        if (user == null) {
            // Map.of returns an immutable map, so callers cannot add entries to this result.
            return Map.of("status", "error", "message", "用户不存在");
        }

        // 获取用户的上传和下载次数
        Float uploadCount = user.getUploadCount();
        Float downloadCount = user.getDownloadCount();

        // 计算分享率
        Float shareRate = 0.0f;
        // downloadCount is unboxed for the comparison; uploads 30 and downloads 20 give 1.5, and
        // zero downloads store 0.0 instead of dividing.
        if (downloadCount != 0) {
            shareRate = uploadCount / downloadCount;
        }

        // 更新用户的分享率
        user.setShareRate(shareRate);
        userRepository.save(user);

        // 返回成功的响应
        return Map.of("status", "success", "message", "分享率计算成功", "shareRate", shareRate);
    }

    /**
     * Unlike the other methods, an unknown user throws a RuntimeException here, and an IOException
     * from saving is rethrown wrapped with its message.
     */
    public Map<String, Object> uploadUserAvatar(Long userId, MultipartFile file) {
        // 通过用户ID查找用户实体
        Users user = userRepository.findById(userId)
                .orElseThrow(() -> new RuntimeException("用户不存在"));

        // The file is written before the user row is updated, so a failed write leaves the stored
        // avatar URL unchanged.
        try {
            // 保存头像文件并获取其访问URL
            String avatarUrl = saveAvatar(file, userId);

            // 更新用户实体的头像URL
            user.setAvatarUrl(avatarUrl);
            userRepository.save(user);  // 保存用户更新后的数据

            // 返回结果
            Map<String, Object> response = new HashMap<>();
            response.put("status", "success");              // 成功标志
            response.put("message", "头像上传成功");          // 返回成功消息
            response.put("userId", user.getUserId());        // 添加 userId
            response.put("avatarUrl", avatarUrl);            // 添加 avatarUrl
            return response;  // 返回Map数据

        } catch (IOException e) {
            throw new RuntimeException("头像上传失败: " + e.getMessage());
        }
    }

    public String saveAvatar(MultipartFile file, Long userId) throws IOException {
        // 获取文件的原始扩展名，没有扩展名时为空
        String originalFilename = file.getOriginalFilename();
        // The extension is everything from the last dot, so "me.photo.png" gives ".png" and a name
        // without a dot gives "". The file is named after the user id, for example user 42 gets
        // "42.png". Files.write truncates an existing file, so a re-upload with the same extension
        // replaces the old one, while a new extension creates a second file beside it.
        int dotIndex = originalFilename.lastIndexOf('.');
        String extension = dotIndex >= 0 ? originalFilename.substring(dotIndex) : ""; // .jpg, .png, 等

        // 创建唯一的文件名，使用用户ID和扩展名
        String fileName = userId + extension;

        // 定义文件存储路径，存储在 "uploads/avatarUrl/" 目录下
        Path path = Paths.get(AVATAR_DIR + fileName);

        // 确保目录存在，如果不存在则创建
        Files.createDirectories(path.getParent());

        // 保存文件到指定路径
        Files.write(path, file.getBytes());

        // 返回文件的访问URL
        return "/uploads/avatarUrl/" + fileName;
    }

}
