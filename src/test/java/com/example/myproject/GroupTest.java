/*
 * Tests the group endpoints: creating a group, joining and leaving, the member list, group posts
 * with images, likes, comments and the paged group search. Answers come back as JSON with status
 * or message fields and are checked against the group, group_members, group_post and
 * group_comments tables. createGroup posts the name, description, owner and category and returns
 * the new group_id, which the other calls use in their paths.
 */
package com.example.myproject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

class GroupTest extends ApiTestBase {

    private long createGroup(long owner, String name, String category) throws Exception {
        return call(postJson("/echo/groups/createGroup", Map.of("groupName", name, "description", "d",
                "userId", owner, "category", category))).get("group_id").asLong();
    }

    @Test
    void joinLeaveAndMembers() throws Exception {
        long owner = register(unique("o"), "user");
        long member = register(unique("m"), "user");
        long group = createGroup(owner, unique("g"), "影视");

        // A repeated join by the same user answers failure instead of adding a second membership,
        // so member_count stays at 2: the owner plus the member.
        assertEquals("success", call(postJson("/echo/groups/" + group + "/join", Map.of("user_id", member))).get("status").asText());
        assertEquals("failure", call(postJson("/echo/groups/" + group + "/join", Map.of("user_id", member))).get("status").asText());
        assertEquals(2, jdbc.queryForObject("SELECT member_count FROM `group` WHERE group_id = ?", Integer.class, group));
        // the creator is a stored member too, and can't join a second time
        assertEquals("用户已经是该小组的成员", call(postJson("/echo/groups/" + group + "/join", Map.of("user_id", owner))).get("message").asText());
        // Clearing the member's avatar_url shows that the member list fills in a default avatar
        // URL when none is stored.
        jdbc.update("UPDATE user SET avatar_url = NULL WHERE user_id = ?", member);
        JsonNode members = getJson("/echo/groups/" + group + "/members").get("members");
        // Members come back with the owner first and the joined member second.
        assertEquals(List.of(String.valueOf(owner), String.valueOf(member)), members.findValuesAsText("user_id"));
        assertEquals("https://example.com/default-avatar.jpg", members.get(1).get("avatar_url").asText());

        assertEquals("success", call(postJson("/echo/groups/" + group + "/leave", Map.of("user_id", member))).get("status").asText());
        // Leaving drops both the membership row and member_count, so only the owner remains; a
        // second leave is refused with a not-a-member message.
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM group_members WHERE group_id = ?", Integer.class, group));
        assertEquals(1, jdbc.queryForObject("SELECT member_count FROM `group` WHERE group_id = ?", Integer.class, group));
        assertEquals("用户不是该小组的成员", call(postJson("/echo/groups/" + group + "/leave", Map.of("user_id", member))).get("message").asText());
    }

    @Test
    void postLikeUnlikeAndComment() throws Exception {
        long owner = register(unique("o"), "user");
        long group = createGroup(owner, unique("g"), "音乐");
        // The image file name includes the group id, which differs from run to run, so the
        // expected suffix below is unique to this post.
        long postId = call(multipart("/echo/groups/" + group + "/createPost")
                .file(new MockMultipartFile("images", "cover-" + group + ".jpg", "image/jpeg", new byte[] {9}))
                .param("user_id", String.valueOf(owner)).param("content", "内容").param("title", "标题")).get("post_id").asLong();
        String image = jdbc.queryForObject("SELECT image FROM group_post WHERE group_post_id = ?", String.class, postId);
        assertTrue(image.startsWith("/images/") && image.endsWith("_cover-" + group + ".jpg"), image);
        // a later image of the same name is kept apart
        long laterId = call(multipart("/echo/groups/" + group + "/createPost")
                .file(new MockMultipartFile("images", "cover-" + group + ".jpg", "image/jpeg", new byte[] {8}))
                .param("user_id", String.valueOf(owner)).param("content", "内容").param("title", "标题")).get("post_id").asLong();
        String later = jdbc.queryForObject("SELECT image FROM group_post WHERE group_post_id = ?", String.class, laterId);
        // Each post serves back its own bytes, 9 and 8, even though both uploads used the same
        // file name.
        assertArrayEquals(new byte[] {9}, mvc.perform(get(image)).andReturn().getResponse().getContentAsByteArray());
        assertArrayEquals(new byte[] {8}, mvc.perform(get(later)).andReturn().getResponse().getContentAsByteArray());
        assertEquals("标题", getJson("/echo/groups/" + group + "/getAllPosts").get("posts").get(0).get("title").asText());

        // Like and unlike take no user in the request. After one like and one unlike the count is
        // back at 0, and a further unlike answers failure.
        assertEquals("success", call(post("/echo/groups/" + postId + "/like")).get("status").asText());
        assertEquals("success", call(post("/echo/groups/" + postId + "/unlike")).get("status").asText());
        assertEquals("failure", call(post("/echo/groups/" + postId + "/unlike")).get("status").asText());
        assertEquals(0, jdbc.queryForObject("SELECT like_count FROM group_post WHERE group_post_id = ?", Integer.class, postId));

        // The comment adds a group_comments row for the post and raises comment_count to 1.
        call(postJson("/echo/groups/" + postId + "/comment", Map.of("userId", owner, "content", "评论")));
        assertEquals("评论", jdbc.queryForObject("SELECT content FROM group_comments WHERE group_post_id = ?", String.class, postId));
        assertEquals(1, jdbc.queryForObject("SELECT comment_count FROM group_post WHERE group_post_id = ?", Integer.class, postId));
    }

    @Test
    void searchByNameCategoryPageAndSort() throws Exception {
        long owner = register(unique("o"), "user");
        long joiner = register(unique("j"), "user");
        String category = unique("cat");
        String prefix = unique("n");
        // Two groups share a unique prefix and category; bee is created first and then gets a
        // second member, so the orderings below tell creation order, name and member count apart.
        long bee = createGroup(owner, prefix + "b", category);
        long ant = createGroup(owner, prefix + "a", category);
        call(postJson("/echo/groups/" + bee + "/join", Map.of("user_id", joiner)));

        // Searching by the prefix plus a matches only ant, because bee's name ends in b.
        JsonNode byName = call(postJson("/echo/groups/getAllGroups", Map.of("name", prefix + "a")));
        assertEquals(1, byName.get("total").asInt());
        assertEquals(ant, byName.get("items").get(0).get("groupId").asLong());

        // With no sort_by, bee comes first; it has two members against ant's one.
        JsonNode byMembers = call(postJson("/echo/groups/getAllGroups", Map.of("category", category)));
        assertEquals(bee, byMembers.get("items").get(0).get("groupId").asLong());
        // sort_by groupName with size 1 splits the two groups over 2 pages, and name order puts
        // the a group first.
        JsonNode byName2 = call(postJson("/echo/groups/getAllGroups", Map.of("category", category, "sort_by", "groupName", "size", 1)));
        assertEquals(2, byName2.get("total_pages").asInt());
        assertEquals(ant, byName2.get("items").get(0).get("groupId").asLong());
        // Sorted by createTime, page 2 of size 1 holds ant, the second one created, so page 1
        // holds bee.
        JsonNode second = call(postJson("/echo/groups/getAllGroups", Map.of("category", category, "sort_by", "createTime", "page", 2, "size", 1)));
        assertEquals(ant, second.get("items").get(0).get("groupId").asLong());
    }
}
