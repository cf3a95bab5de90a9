/*
 * Manages user posts called dynamics: creating them with images saved to local disk, deleting
 * them, commenting, liking and unliking, and assembling feeds. getAllUserDynamics builds one
 * user's list with author details, likers and comments. getAllUserAndFriendsDynamics concatenates
 * those lists for a caller-supplied set of user IDs, such as one built from getAllFriendIds.
 * likeDynamic and unlikeDynamic change a like row first and then adjust the dynamic's stored likes
 * counter by one.
 */
package com.example.myproject.service;

import com.example.myproject.entity.DynamicComment;
import com.example.myproject.entity.DynamicLikes;
import com.example.myproject.entity.FriendRelation;
import com.example.myproject.entity.UserDynamic;
import com.example.myproject.entity.Users;
import com.example.myproject.repository.DynamicCommentRepository;
import com.example.myproject.repository.DynamicLikesRepository;
import com.example.myproject.repository.FriendRelationRepository;
import com.example.myproject.repository.UserDynamicRepository;
import com.example.myproject.repository.UserRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Service
public class DynamicService {

    @Autowired
    private UserDynamicRepository userDynamicRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private DynamicCommentRepository dynamicCommentRepository;

    @Autowired
    private DynamicLikesRepository dynamicLikesRepository;

    @Autowired
    private FriendRelationRepository friendRelationRepository;

    // 图片存储的目录
    private static final String IMAGE_DIR = "uploads/post/";



    // 创建动态
    public Map<String, Object> createDynamic(Long userId, String title, String content, MultipartFile[] imageFiles) {
        // 查找用户
        Users user = userRepository.findById(userId).orElseThrow(() -> new RuntimeException("User not found"));

        // 创建新的动态
        UserDynamic userDynamic = new UserDynamic();
        // The user lookup above serves only as an existence check: a missing user throws before
        // anything is written.
        userDynamic.setUserId(userId);

        // 设置默认标题，如果没有传递标题就设置为"默认标题"
        userDynamic.setTitle(title != null ? title : "默认标题");

        userDynamic.setContent(content);  // 设置内容
        userDynamic.setTime(new Date());  // 设置当前时间
        userDynamic.setLikesCount(0);     // 默认点赞为 0
        userDynamic.setCommentsCount(0);  // 默认评论为 0

        // 处理多个图片并保存路径，用逗号分割
        StringBuilder imageUrlsBuilder = new StringBuilder();
        // Images are written to disk one by one before the dynamic is saved, and an IOException on
        // any of them aborts creation with a RuntimeException. Example: three files give
        // "/images/a_x.png,/images/b_y.png,/images/c_z.png". With no files the stored value is an
        // empty string, not null.
        if (imageFiles != null && imageFiles.length > 0) {
            for (int i = 0; i < imageFiles.length; i++) {

                // 如果不是第一个图片，则前面加上逗号
                if (i > 0) {
                    imageUrlsBuilder.append(",");
                }

                try {
                    String imageUrl = saveImage(imageFiles[i]);  // 保存图片并返回URL
                    imageUrlsBuilder.append(imageUrl);  // 拼接图片URL
                } catch (IOException e) {
                    throw new RuntimeException("Image upload failed: " + e.getMessage());
                }
            }
        }
        userDynamic.setImageUrl(imageUrlsBuilder.toString());  // 存储所有图片路径

        // 保存动态
        UserDynamic savedUserDynamic = userDynamicRepository.save(userDynamic);

        // 返回动态创建成功信息
        Map<String, Object> response = new HashMap<>();
        response.put("dynamicId", savedUserDynamic.getDynamicId());
        response.put("message", "动态创建成功");
        return response;
    }

    // 保存图片并返回可访问的 URL
    public String saveImage(MultipartFile imageFile) throws IOException {
        // 只保留文件名部分，防止路径穿越
        String fileName = UUID.randomUUID().toString() + "_"
                + StringUtils.getFilename(StringUtils.cleanPath(imageFile.getOriginalFilename()));
        // The UUID prefix keeps stored names distinct when uploads share a filename; two
        // "photo.jpg" files become "<uuid1>_photo.jpg" and "<uuid2>_photo.jpg". The returned URL
        // uses the /images/ prefix, not the uploads/post/ disk directory.
        Path path = Paths.get(IMAGE_DIR + fileName);
        Files.createDirectories(path.getParent());
        Files.write(path, imageFile.getBytes());
        return "/images/" + fileName;  // 返回图片的 URL
    }

    // 删除动态
    public void deleteDynamic(Long dynamicId) {
        // Checking existence first turns a missing ID into a RuntimeException that names the ID,
        // rather than a silent no-op. Related comments and likes are not touched here.
        if (userDynamicRepository.existsById(dynamicId)) {
            userDynamicRepository.deleteById(dynamicId);
        } else {
            throw new RuntimeException("Dynamic with id " + dynamicId + " not found");
        }
    }

    /**
     * The user and the dynamic are looked up only so that a missing one fails fast.
     * parentCommentId is stored as given, null included, and is not checked against existing
     * comments; the response echoes the saved value.
     */
    public Map<String, Object> addComment(Long userId, Long dynamicId, String commentContent, Long parentCommentId) {
        // 查找用户
        Users user = userRepository.findById(userId).orElseThrow(() -> new RuntimeException("User not found"));

        // 查找动态
        UserDynamic dynamic = userDynamicRepository.findById(dynamicId).orElseThrow(() -> new RuntimeException("Dynamic not found"));

        // 创建新的评论
        DynamicComment comment = new DynamicComment();
        comment.setDynamicId(dynamicId);  // 设置动态ID
        comment.setUserId(userId);        // 设置用户ID
        comment.setCommentContent(commentContent);  // 设置评论内容
        comment.setCommentTime(new Date());  // 设置评论时间

        // 设置父评论ID（如果是子评论）
        comment.setParentCommentId(parentCommentId);

        // 保存评论
        DynamicComment savedComment = dynamicCommentRepository.save(comment);

        // 返回成功信息
        Map<String, Object> response = new HashMap<>();
        response.put("comment_id", savedComment.getCommentId());
        response.put("parent_comment_id", savedComment.getParentCommentId());  // 返回父评论ID
        response.put("message", "评论成功");
        return response;
    }




    /**
     * Builds one user's feed: each dynamic becomes an ordered map holding author info, the raw
     * comma-separated images string, a list of likers and a list of comments. Missing users fall
     * back to "Unknown" and a placeholder avatar. Comments are listed flat, without their parent
     * IDs. Lookups grow with content: one user query per dynamic, plus one per like and one per
     * comment.
     */
    public Map<String, Object> getAllUserDynamics(Long userId) {
        // 查找该用户的所有动态
        List<UserDynamic> userDynamics = userDynamicRepository.findByUserId(userId);

        Map<Long, Object> dynamicMap = new LinkedHashMap<>();
        List<Map<String, Object>> dynamicList = new ArrayList<>();

        for (UserDynamic dynamic : userDynamics) {
            // 创建一个包含动态信息的Map
            Map<String, Object> dynamicData = new LinkedHashMap<>();
            dynamicData.put("dynamic_id", dynamic.getDynamicId());
            dynamicData.put("user_id", dynamic.getUserId());

            // 获取用户信息并将其添加到动态中
            Users user = userRepository.findById(dynamic.getUserId()).orElse(null);
            if (user != null) {
                dynamicData.put("username", user.getUsername());  // 获取用户名
                dynamicData.put("avatar_url", user.getAvatarUrl());  // 获取用户头像
            } else {
                dynamicData.put("username", "Unknown");  // 如果找不到用户，设置默认值
                dynamicData.put("avatar_url", "http://example.com/default-avatar.jpg");  // 默认头像
            }

            dynamicData.put("title", dynamic.getTitle());
            dynamicData.put("content", dynamic.getContent());
            dynamicData.put("images", dynamic.getImageUrl());  // 多个图片URL用逗号分开
            dynamicData.put("time", dynamic.getTime());

            // 获取点赞信息
            List<DynamicLikes> likes = dynamicLikesRepository.findByDynamicId(dynamic.getDynamicId());
            List<Map<String, Object>> likeList = new ArrayList<>();
            for (DynamicLikes like : likes) {
                Map<String, Object> likeData = new HashMap<>();
                likeData.put("user_id", like.getUserId());

                // 获取点赞用户的信息（例如用户名）
                Users likeUser = userRepository.findById(like.getUserId()).orElse(null);
                if (likeUser != null) {
                    likeData.put("username", likeUser.getUsername());
                } else {
                    likeData.put("username", "Unknown");
                }
                likeList.add(likeData);
            }
            dynamicData.put("likes", likeList);  // 将点赞信息添加到动态中

            // 获取评论信息
            List<DynamicComment> comments = dynamicCommentRepository.findByDynamicId(dynamic.getDynamicId());
            List<Map<String, Object>> commentList = new ArrayList<>();
            for (DynamicComment comment : comments) {
                // This is a plain HashMap, as is each like map, so unlike dynamicData these maps
                // have no fixed key order.
                Map<String, Object> commentData = new HashMap<>();
                commentData.put("comment_id", comment.getCommentId());
                commentData.put("user_id", comment.getUserId());

                // 获取评论用户的信息（例如用户名）
                Users commentUser = userRepository.findById(comment.getUserId()).orElse(null);
                if (commentUser != null) {
                    commentData.put("username", commentUser.getUsername());  // 获取评论者用户名
                } else {
                    commentData.put("username", "Unknown");
                }

                commentData.put("content", comment.getCommentContent());
                commentData.put("time", comment.getCommentTime());
                commentList.add(commentData);
            }
            dynamicData.put("comments", commentList);  // 将评论信息添加到动态中

            // 将动态数据添加到列表
            dynamicList.add(dynamicData);
        }

        // 返回封装好的动态数据
        Map<String, Object> response = new HashMap<>();
        // The response is always a one-key map, even when the user has no dynamics; the list is
        // then empty.
        response.put("dynamic", dynamicList);  // 直接返回动态列表，而不嵌套更多层
        return response;
    }





    /**
     * 获取指定用户所有好友的用户 ID
     *
     * @param userId 用户ID，表示查询与该用户相关的好友
     * @return 返回一个包含所有好友用户 ID 的集合
     */
    public List<Long> getAllFriendIds(Long userId) {
        // 查询与该用户相关的所有好友关系
        List<FriendRelation> friendRelations = friendRelationRepository.findByUserId(userId);

        // 存储所有好友的用户ID
        List<Long> friendIds = new ArrayList<>();

        // 遍历所有的好友关系，提取好友的用户ID
        for (FriendRelation relation : friendRelations) {
            // 仅提取好友的用户ID
            if (!friendIds.contains(relation.getFriendId())) {
                // Calling contains() on the list drops duplicate friend IDs while keeping
                // first-seen order; relations to 4, 9, 4 give [4, 9]. Only the relations returned
                // by findByUserId are read, and only their friendId side is taken.
                friendIds.add(relation.getFriendId());
            }
        }

        return friendIds;  // 返回所有好友用户ID的集合
    }

    /**
     * Concatenates the per-user lists in the order of userIds, without sorting by time or removing
     * duplicates, so passing the same ID twice repeats its dynamics. getAllFriendIds does not add
     * the user's own ID, so the caller must include it if that user's own dynamics are wanted.
     */
    public Map<String, Object> getAllUserAndFriendsDynamics(List<Long> userIds) {
        // 存储所有动态的列表
        List<Map<String, Object>> allDynamics = new ArrayList<>();

        // 遍历所有用户ID，使用 getAllUserDynamics 获取每个用户的动态
        for (Long userId : userIds) {
            // 调用 getAllUserDynamics 方法获取当前用户的所有动态
            Map<String, Object> userDynamics = getAllUserDynamics(userId);

            // 如果动态数据不为空，则将其添加到 allDynamics 列表中
            if (userDynamics != null && !userDynamics.isEmpty()) {
                // The unchecked cast relies on getAllUserDynamics storing a List of maps under the
                // "dynamic" key.
                allDynamics.addAll((List<Map<String, Object>>) userDynamics.get("dynamic"));
            }
        }

        // 将所有动态合并到一个返回结果中
        Map<String, Object> response = new HashMap<>();
        response.put("dynamic", allDynamics);  // 所有用户和好友的动态合并成一个列表
        return response;
    }

    /**
     * Returns false without writing when a like row for this user and dynamic already exists.
     * Otherwise the like row is saved and the counter is incremented only if the dynamic is found.
     * A like on an unknown dynamic ID is still saved and still returns true.
     */
    public boolean likeDynamic(Long userId, Long dynamicId) {
        // 检查用户是否已经点赞过该动态
        DynamicLikes existingLike = dynamicLikesRepository.findByUserIdAndDynamicId(userId, dynamicId);

        if (existingLike != null) {
            // 如果用户已经点赞过该动态，不能重复点赞
            return false;  // 返回false，表示点赞失败
        }

        // 如果没有点赞记录，表示可以点赞
        DynamicLikes newLike = new DynamicLikes();
        newLike.setUserId(userId);
        newLike.setDynamicId(dynamicId);
        newLike.setLikeTime(new Date());  // 设置点赞时间

        // 保存点赞信息
        dynamicLikesRepository.save(newLike);

        // 更新动态的点赞数
        UserDynamic dynamic = userDynamicRepository.findById(dynamicId).orElse(null);
        if (dynamic != null) {
            // This is a read-modify-write of the stored count: for example, 12 becomes 13 and the
            // whole entity is saved back.
            dynamic.setLikesCount(dynamic.getLikesCount() + 1);  // 点赞数加1
            userDynamicRepository.save(dynamic);  // 保存更新后的动态
        }

        return true;  // 返回true，表示点赞成功
    }

    /**
     * Mirrors likeDynamic. Returns false when there is no like to remove; otherwise the row is
     * deleted and the stored count is reduced by one if the dynamic is found.
     */
    public boolean unlikeDynamic(Long userId, Long dynamicId) {
        // 检查用户是否已经点赞该动态
        DynamicLikes existingLike = dynamicLikesRepository.findByUserIdAndDynamicId(userId, dynamicId);

        if (existingLike == null) {
            // 如果没有点赞记录，不能取消点赞
            return false;  // 返回false，表示取消点赞失败
        }

        // 删除点赞记录
        dynamicLikesRepository.delete(existingLike);

        // 更新动态的点赞数
        UserDynamic dynamic = userDynamicRepository.findById(dynamicId).orElse(null);
        if (dynamic != null) {
            dynamic.setLikesCount(dynamic.getLikesCount() - 1);  // 点赞数减1
            userDynamicRepository.save(dynamic);  // 保存更新后的动态
        }

        return true;  // 返回true，表示取消点赞成功
    }


}
