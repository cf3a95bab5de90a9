/*
 * Spring service behind interest groups: it creates groups, manages membership, publishes posts
 * with uploaded images, lists and searches groups, and counts likes and comments. Each group keeps
 * a stored memberCount that the membership methods adjust by one whenever they insert or delete a
 * GroupMembers row, so the counter and the rows move together. Posts likewise carry likeCount and
 * commentCount counters, updated by read, change and save. Membership methods answer with
 * ResponseEntity and HTTP 400 on failure, while post methods return bare maps and signal a missing
 * post or author by throwing RuntimeException. Uploaded images are written under IMAGE_DIR, and
 * their public paths are joined with commas into the post's image column.
 */
package com.example.myproject.service;

import com.example.myproject.entity.Group;
import com.example.myproject.entity.GroupComments;
import com.example.myproject.entity.GroupMembers;
import com.example.myproject.entity.GroupPost;
import com.example.myproject.entity.Users;
import com.example.myproject.repository.GroupCommentsRepository;
import com.example.myproject.repository.GroupMembersRepository;
import com.example.myproject.repository.GroupPostRepository;
import com.example.myproject.repository.GroupRepository;
import com.example.myproject.repository.UserRepository;

import javax.transaction.Transactional;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class GroupService {
    @Autowired
    private GroupRepository groupRepository;
    @Autowired
    private GroupMembersRepository groupMembersRepository;
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private GroupPostRepository groupPostRepository;
    @Autowired
    private GroupCommentsRepository groupCommentsRepository;

    /**
     * Relative path, so it is resolved against the process working directory; saveImage creates it
     * when missing.
     */
    private static final String IMAGE_DIR = "uploads/groupPost/";

    // 创建小组
    @Transactional
    public ResponseEntity<Map<String, Object>> createGroup(Group groupRequest) {
        try {
            // A fresh entity is built instead of saving groupRequest, so only the copied fields
            // reach the database, and the create time and member count are set here rather than by
            // the client.
            Group newGroup = new Group();
            newGroup.setGroupName(groupRequest.getGroupName());
            newGroup.setDescription(groupRequest.getDescription());
            newGroup.setCreateTime(new Date());
            newGroup.setUserId(groupRequest.getUserId());
            newGroup.setMemberCount(1);  // 默认设置为1，包括创建者
            newGroup.setCategory(groupRequest.getCategory());
            newGroup.setCoverImage(groupRequest.getCoverImage());
            // 保存到数据库
            Group createdGroup = groupRepository.save(newGroup);
            // 创建者也存为成员，与成员数一致
            GroupMembers creator = new GroupMembers();
            // Uses createdGroup because the group id is read from the entity returned by the save
            // above.
            creator.setGroupId(createdGroup.getGroupId());
            creator.setUserId(createdGroup.getUserId());
            groupMembersRepository.save(creator);
            // 返回响应体
            Map<String, Object> response = new HashMap<>();
            response.put("status", "success");
            response.put("message", "兴趣小组创建成功");
            response.put("group_id", createdGroup.getGroupId());
            return ResponseEntity.ok(response);
        } catch (Exception e) {
            // 异常处理
            Map<String, Object> errorResponse = new HashMap<>();
            // HashMap is used here because it accepts the null group_id, where Map.of would throw
            // NullPointerException. Any exception from either save ends here as a 400 response
            // instead of propagating.
            errorResponse.put("status", "error");
            errorResponse.put("message", "小组创建失败");
            errorResponse.put("group_id", null);
            return ResponseEntity.status(400).body(errorResponse);
        }
    }

    // 加入小组
    @Transactional
    public ResponseEntity<Map<String, Object>> joinGroup(Long groupId, Long userId) {
        // 检查小组是否存在
        Optional<Group> groupOptional = groupRepository.findById(groupId);
        // A missing group is reported as 400 with status failure rather than 404; leaveGroup and
        // getGroupMembers use the same response shape.
        if (!groupOptional.isPresent()) {
            return ResponseEntity.status(400).body(Map.of("status", "failure", "message", "小组不存在"));
        }
        Group group = groupOptional.get();
        // 检查用户是否已经加入小组
        if (groupMembersRepository.existsByGroupIdAndUserId(groupId, userId)) {
            return ResponseEntity.status(400).body(Map.of("status", "failure", "message", "用户已经是该小组的成员"));
        }
        // 将用户添加到小组成员中
        GroupMembers groupMembers = new GroupMembers();
        // The duplicate check above keeps one row per user and group, so the counter below is
        // raised only for a real new member.
        groupMembers.setGroupId(groupId);
        groupMembers.setUserId(userId);
        groupMembersRepository.save(groupMembers);
        // 更新小组的成员数量
        group.setMemberCount(group.getMemberCount() + 1);
        // The incremented count is saved in the same transaction as the new member row; for
        // example, a group storing 5 stores 6 after this.
        groupRepository.save(group);
        return ResponseEntity.ok().body(Map.of("status", "success", "message", "成功加入小组"));
    }
    @Transactional
    public ResponseEntity<Map<String, Object>> leaveGroup(Long groupId, Long userId) {
        // 检查小组是否存在
        Optional<Group> groupOptional = groupRepository.findById(groupId);
        if (!groupOptional.isPresent()) {
            return ResponseEntity.status(400).body(Map.of("status", "failure", "message", "小组不存在"));
        }
        Group group = groupOptional.get();
        // 检查用户是否已在小组中
        if (!groupMembersRepository.existsByGroupIdAndUserId(groupId, userId)) {
            return ResponseEntity.status(400).body(Map.of("status", "failure", "message", "用户不是该小组的成员"));
        }
        // 将用户从小组成员中移除
        groupMembersRepository.deleteByGroupIdAndUserId(groupId, userId);
        // 更新小组的成员数量
        group.setMemberCount(group.getMemberCount() - 1);
        // Deletes the row and then decrements, mirroring joinGroup, so the counter stays in step
        // with the member rows when changes go through these methods.
        groupRepository.save(group);
        return ResponseEntity.ok().body(Map.of("status", "success", "message", "成功退出小组"));
    }
    @Transactional
    public ResponseEntity<Map<String, Object>> getGroupMembers(Long groupId) {
        // 检查小组是否存在
        Optional<Group> groupOptional = groupRepository.findById(groupId);
        if (!groupOptional.isPresent()) {
            return ResponseEntity.status(400).body(Map.of("status", "failure", "message", "小组不存在"));
        }
        Group group = groupOptional.get();

        // 获取小组成员信息
        List<GroupMembers> groupMembersList = groupMembersRepository.findByGroupId(groupId);

        // Members whose user record is not found are skipped, so this list can hold fewer entries
        // than memberCount.
        List<Map<String, Object>> members = new ArrayList<>();
        for (GroupMembers groupMember : groupMembersList) {
            Optional<Users> userOptional = userRepository.findById(groupMember.getUserId());
            if (userOptional.isPresent()) {
                Users user = userOptional.get();
                // Map.of rejects null values, which is why the avatar gets a fallback; user_id and
                // username must be non-null here.
                members.add(Map.of(
                        "user_id", user.getUserId(),
                        "username", user.getUsername(),
                        "avatar_url", user.getAvatarUrl() != null ? user.getAvatarUrl() : "https://example.com/default-avatar.jpg" // 没有头像时用默认头像
                ));
            }
        }

        // 返回成功响应，包含小组成员信息
        return ResponseEntity.ok().body(Map.of("status", "success", "members", members));
    }

    // 创建帖子
    public Map<String, Object> createPost(Long groupId, Long userId, String postContent, String title, MultipartFile[] imageFiles) {
        // Counters start at zero; likePost, unlikePost and addComment change them later. The image
        // column gets comma-joined URLs, or what handleImages returns when no files were sent.
        GroupPost post = new GroupPost();
        post.setGroupId(groupId);
        post.setUserId(userId);
        post.setContent(postContent);
        post.setTitle(title);
        post.setTime(new Date());
        post.setLikeCount(0);
        post.setCommentCount(0);

        // 处理存进表里的图片的URL
        String imageUrls = handleImages(imageFiles);
        post.setImage(imageUrls);

        // 保存帖子到数据库
        GroupPost savedPost = groupPostRepository.save(post);

        // 返回成功响应
        Map<String, Object> response = new LinkedHashMap<>();
        // The id is read from the entity returned by save, not from the unsaved post object.
        response.put("post_id", savedPost.getGroupPostId());
        response.put("message", "帖子创建成功");

        return response;
    }

    /**
     * Saves each file in order and joins the returned URLs with commas, e.g. two uploads yield
     * "/images/<uuid>_a.png,/images/<uuid>_b.png". An IOException from any file is rethrown
     * unchecked, which ends createPost before the post is saved.
     */
    private String handleImages(MultipartFile[] imageFiles) {
        // 检查 imageFiles 是否为空
        if (imageFiles == null || imageFiles.length == 0) {
            return ""; // 如果没有图片，返回空字符串
        }

        StringBuilder imageUrlsBuilder = new StringBuilder();

        // 遍历每个图片文件
        for (int i = 0; i < imageFiles.length; i++) {
            // The separator is written before every entry except the first, so no trailing comma
            // remains.
            if (i > 0) imageUrlsBuilder.append(","); // 如果是多张图片，加上逗号分隔
            try {
                // 保存每张图片并获取 URL
                String imageUrl = saveImage(imageFiles[i]);
                imageUrlsBuilder.append(imageUrl);
            } catch (IOException e) {
                // 如果图片上传失败，抛出异常
                throw new RuntimeException("图片上传失败: " + e.getMessage());
            }
        }

        // 返回拼接后的图片 URL 字符串
        return imageUrlsBuilder.toString();
    }
    // 保存图片并返回 URL
    private String saveImage(MultipartFile imageFile) throws IOException {
        // 确保图片文件不为空
        if (imageFile == null) {
            // A null element in the array reaches here and fails the whole upload through
            // handleImages.
            throw new IOException("图片文件为空");
        }

        String fileName = imageFile.getOriginalFilename();
        // Keeps only the part after the last / or \; e.g. "a/b\c.png" gives max(1, 3) + 1 = 4 and
        // so "c.png", while a name with neither gives max(-1, -1) + 1 = 0 and stays whole.
        if (fileName != null) {
            // 去掉客户端文件名中的路径部分，防止写到上传目录之外
            fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
        }
        // 加 UUID 前缀，同名图片不会互相覆盖；没有文件名时只用 UUID
        fileName = UUID.randomUUID() + (fileName != null ? "_" + fileName : "");
        // The file is stored as <uuid>_<name>, or as just <uuid> when the client sent no name, and
        // the returned URL uses the same file name.
        Path path = Path.of(IMAGE_DIR + fileName);

        // 确保上传目录存在
        Files.createDirectories(path.getParent());

        // 保存文件
        Files.write(path, imageFile.getBytes());

        // 返回文件的 URL
        return "/images/" + fileName;
    }

    /**
     * Lists every post of the group with its author's username, doing one user lookup per post. A
     * post whose author is missing throws RuntimeException and aborts the whole listing, unlike
     * getGroupMembers, which skips such users. Image and counters are not included.
     */
    public Map<String, Object> getAllPosts(Long groupId) {
        List<GroupPost> posts = groupPostRepository.findByGroupId(groupId);  // 获取所有帖子

        List<Map<String, Object>> postList = new ArrayList<>();
        for (GroupPost post : posts) {
            // HashMap gives each post's keys no fixed order, while the outer LinkedHashMap keeps
            // status before posts.
            Map<String, Object> postData = new HashMap<>();
            Users user = userRepository.findById(post.getUserId()).orElseThrow(() -> new RuntimeException("User not found"));

            postData.put("group_post_id", post.getGroupPostId());
            postData.put("user_id", post.getUserId());
            postData.put("username", user.getUsername());
            postData.put("title", post.getTitle());
            postData.put("content", post.getContent());
            postData.put("time", post.getTime());

            postList.add(postData);
        }

        // 返回所有帖子的内容
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", "success");
        response.put("posts", postList);

        return response;
    }
    // 根据条件搜索兴趣小组
    public Map<String, Object> searchGroups(Map<String, Object> params) {
        // 从params中提取筛选条件
        String name = (String) params.get("name");  // 小组名称
        String category = (String) params.get("category");  // 小组分类
        // The casts require Integer and String values; another type, such as a Long page, throws
        // ClassCastException. page is 1-based here and is converted to 0-based below.
        Integer page = (Integer) params.getOrDefault("page", 1);  // 默认为第1页
        Integer size = (Integer) params.getOrDefault("size", 10);  // 默认为每页10条
        String sortBy = (String) params.getOrDefault("sort_by", "memberCount");  // 默认按成员数排序

        // 根据排序规则构建分页请求
        PageRequest pageRequest;
        // Only createTime and groupName are recognised; any other sort_by, misspelled or absent,
        // falls back to memberCount descending. Example: page 1 and size 10 give PageRequest.of(0,
        // 10); page 0 gives index -1, which PageRequest rejects with IllegalArgumentException.
        if ("createTime".equals(sortBy)) {
            pageRequest = PageRequest.of(page - 1, size, Sort.by(Sort.Order.asc("createTime")));  // 按创建时间排序
        } else if ("groupName".equals(sortBy)) {
            pageRequest = PageRequest.of(page - 1, size, Sort.by(Sort.Order.asc("groupName")));  // 按名称排序
        } else {
            pageRequest = PageRequest.of(page - 1, size, Sort.by(Sort.Order.desc("memberCount")));  // 默认按成员数量排序
        }

        // 从仓库查询符合条件的兴趣小组
        Page<Group> groups;
        // A null or empty name selects searchWithFilters, which is given only the category;
        // category may be null in either call.
        if (name != null && !name.isEmpty()) {
            groups = groupRepository.searchGroups(name, category, pageRequest);
        } else {
            groups = groupRepository.searchWithFilters(category, pageRequest);
        }

        // 构建返回的响应
        return buildResponse(groups);
    }

    // 构建响应结果
    private Map<String, Object> buildResponse(Page<Group> groups) {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("status", "success");
        response.put("total", groups.getTotalElements());
        response.put("total_pages", groups.getTotalPages());
        // Converts Spring's 0-based page number back to the 1-based numbering callers send, e.g.
        // index 0 is reported as page 1.
        response.put("current_page", groups.getNumber()+1 );
        // The Group entities themselves are returned, so items carry the entity fields as the
        // serializer renders them.
        response.put("items", groups.getContent());  // 存储当前页的兴趣小组
        return response;
    }
    // 点赞帖子
    public Map<String, Object> likePost(Long groupPostId) {
        // The count is a plain counter with no record of who liked; each call adds exactly one.
        Optional<GroupPost> postOpt = groupPostRepository.findById(groupPostId);
        if (!postOpt.isPresent()) {
            throw new RuntimeException("Post not found");
        }

        GroupPost post = postOpt.get();
        post.setLikeCount(post.getLikeCount() + 1);
        groupPostRepository.save(post);

        // 返回点赞成功的信息
        Map<String, Object> response = new HashMap<>();
        response.put("status", "success");
        response.put("message", "点赞成功");

        return response;
    }

    // 取消点赞帖子
    public Map<String, Object> unlikePost(Long groupPostId) {
        Optional<GroupPost> postOpt = groupPostRepository.findById(groupPostId);
        if (!postOpt.isPresent()) {
            throw new RuntimeException("Post not found");
        }

        GroupPost post = postOpt.get();
        // Decrements only from a positive count, so likeCount never drops below zero through this
        // method; at zero nothing is saved and a failure map is returned.
        if (post.getLikeCount()>0){
            post.setLikeCount(post.getLikeCount() - 1);
            groupPostRepository.save(post);
            // 返回取消点赞成功的信息
            Map<String, Object> response = new HashMap<>();
            response.put("status", "success");
            response.put("message", "取消点赞成功");

            return response;
        }
        // 点赞数已为0，返回取消点赞失败的信息
        Map<String, Object> response = new HashMap<>();
        response.put("status", "failure");
        response.put("message", "无法取消点赞，点赞数已经为0");
        return response;
    }

    // 评论帖子
    public Map<String, Object> addComment(Long postId, GroupComments comment) {
        Optional<GroupPost> postOpt = groupPostRepository.findById(postId);
        if (!postOpt.isPresent()) {
            throw new RuntimeException("Post not found");
        }

        GroupPost post = postOpt.get();
        // The post id and time on the caller's comment are overwritten, so values sent for them
        // are ignored; the comment is saved before commentCount is raised by one.
        comment.setGroupPostId(postId);
        comment.setTime(new Date());
        groupCommentsRepository.save(comment);

        post.setCommentCount(post.getCommentCount() + 1);
        groupPostRepository.save(post);

        // 返回评论成功的信息
        Map<String, Object> response = new HashMap<>();
        response.put("status", "success");
        response.put("message", "评论成功");

        return response;
    }
}
