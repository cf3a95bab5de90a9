/*
 * Drives the dynamic endpoints end to end through MockMvc, checking the parsed JSON answers and
 * the stored rows through jdbc. The first test covers creation with and without an image, the
 * friend feed, commenting and deletion. The second checks that a like and an unlike are each
 * accepted once per user and keep likes_count in step.
 */
package com.example.myproject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class DynamicTest extends ApiTestBase {

    @Test
    void createCommentListAndDelete() throws Exception {
        long me = register(unique("me"), "user");
        long friend = register(unique("fr"), "user");
        // Makes the two users friends before anything is posted, so the friend's dynamic appears
        // in me's feed; the friend's email is read back from the user table, and the call carries
        // me's login token.
        call(postJson("/echo/user/addFriend", Map.of("email", jdbc.queryForObject(
                "SELECT email FROM user WHERE user_id = ?", String.class, friend), "userid", me)).header("satoken", login(me)));

        // The image part is named image_url; its bytes come back unchanged later, when the stored
        // path is fetched.
        long withImage = call(multipart("/echo/dynamic/" + me + "/createDynamic")
                .file(new MockMultipartFile("image_url", "pic.jpg", "image/jpeg", new byte[] {5, 6})).param("content", "有图")).get("dynamicId").asLong();
        long plain = call(multipart("/echo/dynamic/" + friend + "/createDynamic").param("content", "无图")
                .param("title", "标题")).get("dynamicId").asLong();

        JsonNode mine = getJson("/echo/dynamic/" + me + "/getAdynamic").get("dynamic").get(0);
        // No title was sent for this dynamic, so the stored default title is expected.
        assertEquals("默认标题", mine.get("title").asText());
        String image = mine.get("images").asText();
        // The stored path keeps the uploaded file name after a prefix and an underscore.
        assertTrue(image.startsWith("/images/") && image.endsWith("_pic.jpg"), image);
        assertArrayEquals(new byte[] {5, 6}, mvc.perform(get(image)).andReturn().getResponse().getContentAsByteArray());

        JsonNode comment = call(postJson("/echo/dynamic/" + me + "/feeds/" + plain + "/comments", Map.of("content", "评论")));
        assertEquals("评论成功", comment.get("message").asText());
        JsonNode feed = getJson("/echo/dynamic/" + me + "/getAllDynamics").get("dynamic");
        assertEquals(2, feed.size());
        // The feed holds both dynamics: the friend's later one at index 0, which carries the
        // comment, and me's at index 1.
        assertEquals(withImage, feed.get(1).get("dynamic_id").asLong());
        assertEquals("评论", feed.get(0).get("comments").get(0).get("content").asText());

        mvc.perform(delete("/echo/dynamic/me/deleteDynamic/" + plain));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM user_dynamic WHERE dynamic_id = ?", Integer.class, plain));
    }

    @Test
    void likeOnceThenUnlike() throws Exception {
        long me = register(unique("me"), "user");
        long dynamicId = call(multipart("/echo/dynamic/" + me + "/createDynamic").param("content", "x")).get("dynamicId").asLong();
        String like = json.writeValueAsString(Map.of("userId", me, "dynamicId", dynamicId));

        // The same body is sent twice: the first like gives 200, the repeat gives 400, and
        // likes_count ends at 1, not 2.
        assertEquals(200, mvc.perform(post("/echo/dynamic/like").contentType(MediaType.APPLICATION_JSON).content(like)).andReturn().getResponse().getStatus());
        assertEquals(400, mvc.perform(post("/echo/dynamic/like").contentType(MediaType.APPLICATION_JSON).content(like)).andReturn().getResponse().getStatus());
        assertEquals(1, jdbc.queryForObject("SELECT likes_count FROM user_dynamic WHERE dynamic_id = ?", Integer.class, dynamicId));

        // Unlike mirrors like: 200 once, 400 when there is nothing left to remove, and the count
        // returns to 0.
        assertEquals(200, mvc.perform(delete("/echo/dynamic/unlike").contentType(MediaType.APPLICATION_JSON).content(like))
                .andReturn().getResponse().getStatus());
        assertEquals(400, mvc.perform(delete("/echo/dynamic/unlike").contentType(MediaType.APPLICATION_JSON).content(like))
                .andReturn().getResponse().getStatus());
        assertEquals(0, jdbc.queryForObject("SELECT likes_count FROM user_dynamic WHERE dynamic_id = ?", Integer.class, dynamicId));
    }
}
