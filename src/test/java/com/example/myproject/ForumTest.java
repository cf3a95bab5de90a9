/*
 * Tests the forum post endpoints: creating posts with an image, listing, editing and deleting
 * them, likes, collections, and comments with replies. Each test registers its own users and uses
 * unique titles, then checks the JSON answers and the post, likes, collections and comments tables
 * through jdbc. The createPost helper uploads a two-byte PNG named after the title and returns the
 * new postNo, which later URLs and queries use as the key.
 */
package com.example.myproject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class ForumTest extends ApiTestBase {

    private long createPost(long userId, String title) throws Exception {
        // The file part must be named imageUrl; postContent and title go as form fields.
        return call(multipart("/echo/forum/posts/" + userId + "/createPost")
                .file(new MockMultipartFile("imageUrl", title + ".png", "image/png", new byte[] {7, 7}))
                .param("postContent", "正文").param("title", title)).get("postNo").asLong();
    }

    @Test
    void createEditAndDeletePost() throws Exception {
        long author = register(unique("a"), "user");
        String title = unique("t");
        long postNo = createPost(author, title);
        String imageUrl = jdbc.queryForObject("SELECT image_url FROM post WHERE post_no = ?", String.class, postNo);
        // The stored URL sits under the post upload path and ends with an underscore, the title
        // and .png, so the part before the underscore tells apart files of the same name.
        assertTrue(imageUrl.startsWith("/uploads/post/") && imageUrl.endsWith("_" + title + ".png"), imageUrl);
        // another user's image of the same name is kept apart
        long other = call(multipart("/echo/forum/posts/" + register(unique("b"), "user") + "/createPost")
                .file(new MockMultipartFile("imageUrl", title + ".png", "image/png", new byte[] {8}))
                .param("postContent", "正文").param("title", title)).get("postNo").asLong();
        String otherUrl = jdbc.queryForObject("SELECT image_url FROM post WHERE post_no = ?", String.class, other);
        // Both files are fetched back by their stored URLs; the first post still serves its own
        // bytes even though the second upload used the same file name.
        assertArrayEquals(new byte[] {7, 7}, mvc.perform(get(imageUrl)).andReturn().getResponse().getContentAsByteArray());
        assertArrayEquals(new byte[] {8}, mvc.perform(get(otherUrl)).andReturn().getResponse().getContentAsByteArray());

        JsonNode all = getJson("/echo/forum/posts/getAllPosts").get("posts");
        // findValuesAsText returns titles and postNos in the same document order, so the index of
        // this postNo in one list picks its title from the other.
        assertEquals(title, all.findValuesAsText("title").get(all.findValuesAsText("postNo").indexOf(String.valueOf(postNo))));

        // The edit sends only a title; the checks below show that postContent is left as it was
        // and post_time is still set.
        mvc.perform(put("/echo/forum/posts/" + postNo + "/editPost").contentType(MediaType.APPLICATION_JSON)
                .content("{\"title\":\"新标题\"}"));
        JsonNode post = getJson("/echo/forum/posts/" + postNo + "/getPost");
        assertEquals("新标题", post.get("title").asText());
        assertEquals("正文", post.get("postContent").asText());
        assertNotNull(jdbc.queryForObject("SELECT post_time FROM post WHERE post_no = ?", Object.class, postNo));

        mvc.perform(delete("/echo/forum/posts/" + postNo + "/deletePost"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM post WHERE post_no = ?", Integer.class, postNo));
    }

    @Test
    void likeAndCollect() throws Exception {
        long author = register(unique("a"), "user");
        long reader = register(unique("r"), "user");
        long postNo = createPost(author, unique("t"));

        // a second like or collect by the same user counts once; an unlike or uncollect by a user who did neither changes nothing
        for (int i = 0; i < 2; i++) {
            mvc.perform(postJson("/echo/forum/posts/" + postNo + "/like", Map.of("user_id", reader)));
            mvc.perform(postJson("/echo/forum/posts/" + postNo + "/collect", Map.of("user_id", reader)));
        }
        mvc.perform(postJson("/echo/forum/posts/" + postNo + "/unlike", Map.of("user_id", author)));
        mvc.perform(delete("/echo/forum/posts/" + postNo + "/uncollect").contentType(MediaType.APPLICATION_JSON)
                .content("{\"user_id\":" + author + "}"));
        JsonNode post = getJson("/echo/forum/posts/" + postNo + "/getPost");
        // postLikeNum and postCollectNum on the post must agree with the single likes and
        // collections rows for the reader.
        assertEquals(1, post.get("postLikeNum").asInt());
        assertEquals(1, post.get("postCollectNum").asInt());
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM likes WHERE user_id = ? AND post_no = ?", Integer.class, reader, postNo));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM collections WHERE user_id = ? AND post_no = ?", Integer.class, reader, postNo));
        // getAllcollections returns a bare array, so its first element is read directly and size()
        // counts the collections.
        JsonNode collections = getJson("/echo/forum/posts/" + reader + "/getAllcollections");
        assertEquals(postNo, collections.get(0).get("postNo").asLong());

        // Now the reader undoes both, which must bring each count and the reader's rows back to 0.
        mvc.perform(postJson("/echo/forum/posts/" + postNo + "/unlike", Map.of("user_id", reader)));
        mvc.perform(delete("/echo/forum/posts/" + postNo + "/uncollect").contentType(MediaType.APPLICATION_JSON)
                .content("{\"user_id\":" + reader + "}"));
        post = getJson("/echo/forum/posts/" + postNo + "/getPost");
        assertEquals(0, post.get("postLikeNum").asInt());
        assertEquals(0, post.get("postCollectNum").asInt());
        // This count spans all posts, which holds because the reader is a fresh user who liked
        // only this one.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM likes WHERE user_id = ?", Integer.class, reader));
        assertEquals(0, getJson("/echo/forum/posts/" + reader + "/getAllcollections").size());
    }

    @Test
    void commentAndReplyCarryTheParentChain() throws Exception {
        String authorName = unique("a");
        long author = register(authorName, "user");
        long postNo = createPost(author, unique("t"));
        mvc.perform(postJson("/echo/forum/posts/" + postNo + "/comments", Map.of("userId", author, "content", "第一条")));
        // queryForObject expects exactly one row; at this point only the first comment exists on
        // this new post.
        long first = jdbc.queryForObject("SELECT comment_id FROM comments WHERE post_id = ?", Long.class, postNo);
        // The reply names the first comment through parentComment.
        mvc.perform(postJson("/echo/forum/posts/" + postNo + "/comments",
                Map.of("userId", author, "content", "回复", "parentComment", first)));

        JsonNode comments = getJson("/echo/forum/posts/" + postNo + "/getAllComments");
        assertEquals(2, comments.size());
        JsonNode reply = comments.get(1);
        assertEquals("回复", reply.get("content").asText());
        // The reply's parentCommentData carries the parent's content and the author's nickname,
        // which is the name given at registration.
        assertEquals(first, reply.get("parentComment").asLong());
        assertEquals("第一条", reply.get("parentCommentData").get("content").asText());
        assertEquals(authorName, reply.get("parentCommentData").get("nickname").asText());
        // A top-level comment still has a parentCommentData node, only without a content field.
        assertFalse(comments.get(0).get("parentCommentData").has("content"));

        // A second post with one comment shows that deleting a post also removes its comments,
        // while the first post keeps its two.
        long deleted = createPost(author, unique("t"));
        mvc.perform(postJson("/echo/forum/posts/" + deleted + "/comments", Map.of("userId", author, "content", "随帖删除")));
        mvc.perform(delete("/echo/forum/posts/" + deleted + "/deletePost"));
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM comments WHERE post_id = ?", Integer.class, deleted));
        assertEquals(2, getJson("/echo/forum/posts/" + postNo + "/getAllComments").size());
    }
}
