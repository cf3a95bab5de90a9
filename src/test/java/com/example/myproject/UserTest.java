/*
 * Drives the user, social and message endpoints through MockMvc and checks both the JSON replies
 * and the rows they leave in the database. Registration spends an invite code and links the new
 * user and the inviter as friends in both directions. Login checks passwords with BCrypt and turns
 * a stored plain-text password into a hash on its first successful login. Endpoints that act for a
 * user compare the satoken of the logged-in account with the user named in the path or body, and
 * refuse when they differ. The reply text sits under "msg", "message" or "status" depending on the
 * endpoint, so each assertion reads the key its endpoint uses.
 */
package com.example.myproject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import cn.dev33.satoken.secure.BCrypt;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class UserTest extends ApiTestBase {

    @Test
    void registerThenLogIn() throws Exception {
        String code = unique("code");
        // Creates an inviter who owns this code and returns the inviter's id.
        long inviter = seedInviter(code);
        String name = unique("u");
        JsonNode reg = call(postJson("/echo/user/register", Map.of("username", name, "email", name + "@example.com",
                "password", "secret", "role", "user", "inviteCode", code)));
        assertEquals("用户注册成功", reg.get("msg").asText());
        long id = jdbc.queryForObject("SELECT user_id FROM user WHERE username = ?", Long.class, name);
        // Registering marks the invite code as used.
        assertTrue(jdbc.queryForObject("SELECT is_used FROM user_invite_code WHERE invite_code = ?", Boolean.class, code));
        // A count of 2 means one friend row in each direction between the new user and the
        // inviter.
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM friend_relation WHERE (user_id = ? AND friend_id = ?) "
                + "OR (user_id = ? AND friend_id = ?)", Integer.class, id, inviter, inviter, id));

        JsonNode login = call(postJson("/echo/user/login", Map.of("username", name, "password", "secret")));
        assertEquals("登录成功", login.get("msg").asText());
        assertEquals(id, login.get("user").get("userId").asLong());
        // The login reply reports level 2 for a freshly registered user.
        assertEquals(2, login.get("user").get("level").asLong());
    }

    @Test
    void registrationAndLoginRules() throws Exception {
        String code = unique("code");
        seedInviter(code);
        String first = unique("u");
        call(postJson("/echo/user/register", Map.of("username", first, "email", first + "@x.org", "password", "secret",
                "role", "user", "inviteCode", code)));
        String second = unique("u");
        // The same code cannot register a second user.
        assertEquals("邀请码无效或已被使用", call(postJson("/echo/user/register", Map.of("username", second,
                "email", second + "@x.org", "password", "secret", "role", "user", "inviteCode", code))).get("msg").asText());
        // An unknown code fails with the same message as a used one.
        assertEquals("邀请码无效或已被使用", call(postJson("/echo/user/register", Map.of("username", second,
                "email", second + "@x.org", "password", "secret", "role", "user", "inviteCode", unique("none")))).get("msg").asText());
        // An unknown username and a wrong password give different messages.
        assertEquals("用户名不存在", call(postJson("/echo/user/login",
                Map.of("username", unique("nobody"), "password", "secret"))).get("msg").asText());
        assertEquals("密码错误", call(postJson("/echo/user/login",
                Map.of("username", first, "password", "wrong"))).get("msg").asText());
        // Only a BCrypt hash of the password is stored.
        assertTrue(BCrypt.checkpw("secret", jdbc.queryForObject("SELECT password FROM user WHERE username = ?", String.class, first)));

        // a password stored before hashing (the seeded user's) still logs in, and is then kept as a hash
        long seeded = seedInviter(unique("code"));
        String seededName = jdbc.queryForObject("SELECT username FROM user WHERE user_id = ?", String.class, seeded);
        // The first login compares against the plain "pw" stored for the seeded user.
        assertEquals("登录成功", call(postJson("/echo/user/login", Map.of("username", seededName, "password", "pw"))).get("msg").asText());
        // After that login the stored value is a hash of "pw".
        assertTrue(BCrypt.checkpw("pw", jdbc.queryForObject("SELECT password FROM user WHERE user_id = ?", String.class, seeded)));
        // A second login succeeds against the new hash.
        assertEquals("登录成功", call(postJson("/echo/user/login", Map.of("username", seededName, "password", "pw"))).get("msg").asText());
    }

    @Test
    void inviteCodeLowersTheRemainingCount() throws Exception {
        long inviter = seedInviter(unique("code"));
        // The body uses the snake_case key user_id, and the reply holds status and invite_code.
        JsonNode answer = call(postJson("/echo/user/getInviteCode", Map.of("user_id", inviter)));
        assertEquals("success", answer.get("status").asText());
        String code = answer.get("invite_code").asText();
        // The issued code is stored under the requesting user.
        assertEquals(inviter, jdbc.queryForObject("SELECT user_id FROM user_invite_code WHERE invite_code = ?", Long.class, code));
        // Issuing one code leaves the seeded inviter with 4.
        assertEquals(4, jdbc.queryForObject("SELECT invite_count FROM user WHERE user_id = ?", Integer.class, inviter));

        long newcomer = register(unique("u"), "user");
        // A user made with register has no codes left, and this endpoint returns its text under
        // "message".
        assertEquals("没有剩余的邀请码", call(postJson("/echo/user/getInviteCode", Map.of("user_id", newcomer))).get("message").asText());
    }

    @Test
    void friendsPasswordAndProfile() throws Exception {
        String aliceName = unique("a");
        long alice = register(aliceName, "user");
        String bobName = unique("b");
        long bob = register(bobName, "user");
        String aliceToken = login(alice);
        String bobToken = login(bob);
        assertEquals("添加成功", call(postJson("/echo/user/addFriend", Map.of("email", bobName + "@example.com", "userid", alice))
                .header("satoken", aliceToken)).get("msg").asText());
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM friend_relation WHERE (user_id = ? AND friend_id = ?) "
                + "OR (user_id = ? AND friend_id = ?)", Integer.class, alice, bob, bob, alice));
        // The friend list shows each friend's nickname, which here equals the username.
        JsonNode friends = getJson("/echo/user/" + alice + "/friends");
        assertTrue(friends.findValuesAsText("nickname").contains(bobName));
        // A userid of -1, like any userid that is not the token's account, is refused.
        assertEquals("当前登录账号异常", call(postJson("/echo/user/addFriend", Map.of("email", bobName + "@example.com", "userid", -1))
                .header("satoken", aliceToken)).get("msg").asText());
        long carol = register(unique("c"), "user");
        assertEquals("当前登录账号异常", call(postJson("/echo/user/addFriend", Map.of("email", bobName + "@example.com", "userid", carol))
                .header("satoken", aliceToken)).get("msg").asText());
        // The refused request for carol adds no row.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM friend_relation WHERE user_id = ? AND friend_id = ?", Integer.class, carol, bob));

        // The password change is sent without a token and needs the current password "secret".
        JsonNode changed = call(postJson("/echo/user/password", Map.of("user_id", bob, "old_password", "secret",
                "new_password", "next", "confirm_password", "next")));
        assertEquals("success", changed.get("status").asText());
        String stored = jdbc.queryForObject("SELECT password FROM user WHERE user_id = ?", String.class, bob);
        // The stored value must not contain the new password in plain text and must verify as its
        // hash; the second argument prints it if the check fails.
        assertTrue(!stored.contains("next") && BCrypt.checkpw("next", stored), stored);
        assertEquals("登录成功", call(postJson("/echo/user/login", Map.of("username", bobName, "password", "next"))).get("msg").asText());

        // Alice's token cannot edit Bob's profile.
        assertEquals("没有权限修改该用户资料", call(put("/echo/user/" + bob + "/editProfile").header("satoken", aliceToken)
                .contentType(MediaType.APPLICATION_JSON).content("{\"description\":\"x\"}")).get("message").asText());
        // A nickname equal to another user's username is refused as already registered.
        assertEquals("该用户名已被注册", call(put("/echo/user/" + bob + "/editProfile").header("satoken", bobToken)
                .contentType(MediaType.APPLICATION_JSON).content("{\"nickname\":\"" + aliceName + "\"}")).get("message").asText());
        // The refused edit leaves Bob's username unchanged.
        assertEquals(bobName, jdbc.queryForObject("SELECT username FROM user WHERE user_id = ?", String.class, bob));
        // A partial JSON body that updates only gender, description and hobbies.
        call(put("/echo/user/" + bob + "/editProfile").header("satoken", bobToken).contentType(MediaType.APPLICATION_JSON)
                .content("{\"gender\":\"女\",\"description\":\"喜欢电影\",\"hobbies\":\"music\"}"));
        JsonNode profile = getJson("/echo/user/" + bob + "/getProfile");
        assertEquals("女", profile.get("gender").asText());
        assertEquals("喜欢电影", profile.get("description").asText());
        // A new user's upload count is 0.
        assertEquals(0.0, profile.get("uploadCount").asDouble());

        jdbc.update("UPDATE user SET upload_count = 300, download_count = 200 WHERE user_id = ?", bob);
        // Share rate is upload over download: 300 / 200 = 1.5.
        assertEquals(1.5, getJson("/echo/user/" + bob + "/calculate-share-rate").get("shareRate").asDouble(), 1e-6);
        // The computed rate is also saved on the user row.
        assertEquals(1.5, jdbc.queryForObject("SELECT share_rate FROM user WHERE user_id = ?", Double.class, bob), 1e-6);
    }

    @Test
    void uploadedAvatarIsServed() throws Exception {
        long id = register(unique("u"), "user");
        byte[] image = {1, 2, 3, 4};
        // The multipart part must be named "file", and the token must belong to the user in the
        // path.
        JsonNode answer = call(multipart("/echo/user/" + id + "/uploadAvatar")
                .file(new MockMultipartFile("file", "me.png", "image/png", image)).header("satoken", login(id)));
        String url = answer.get("avatarUrl").asText();
        // The file is saved under the user's id, keeping the .png extension of the uploaded name.
        assertEquals("/uploads/avatarUrl/" + id + ".png", url);
        assertEquals(url, jdbc.queryForObject("SELECT avatar_url FROM user WHERE user_id = ?", String.class, id));
        // The stored bytes are served back unchanged at that URL.
        assertArrayEquals(image, mvc.perform(get(url)).andReturn().getResponse().getContentAsByteArray());

        long other = register(unique("u"), "user");
        // Another user's token is refused.
        assertEquals("没有权限修改该用户头像", call(multipart("/echo/user/" + id + "/uploadAvatar")
                .file(new MockMultipartFile("file", "x.png", "image/png", new byte[] {9})).header("satoken", login(other))).get("message").asText());
        // After the refusal both the stored URL and the served bytes stay the same.
        assertEquals(url, jdbc.queryForObject("SELECT avatar_url FROM user WHERE user_id = ?", String.class, id));
        assertArrayEquals(image, mvc.perform(get(url)).andReturn().getResponse().getContentAsByteArray());
    }

    @Test
    void followAndUnfollow() throws Exception {
        long fan = register(unique("f"), "user");
        long star = register(unique("s"), "user");
        String token = login(fan);
        // The path names who is followed and follower_id who follows, which must be the token's
        // account; here follower_id is star, so fan's token is refused.
        assertEquals("当前登录账号异常", call(postJson("/echo/users/" + fan + "/follow", Map.of("follower_id", star))
                .header("satoken", token)).get("message").asText());
        assertEquals(0, getJson("/echo/users/" + fan + "/followers").get("total").asInt());
        assertEquals("关注成功", call(postJson("/echo/users/" + star + "/follow", Map.of("follower_id", fan)).header("satoken", token)).get("message").asText());
        // Following twice is refused as already followed.
        assertEquals("已经关注该用户", call(postJson("/echo/users/" + star + "/follow", Map.of("follower_id", fan)).header("satoken", token)).get("message").asText());
        // A user cannot follow themselves.
        assertEquals("不能关注自己", call(postJson("/echo/users/" + fan + "/follow", Map.of("follower_id", fan)).header("satoken", token)).get("message").asText());
        // The followers and following lists mirror the same single relation.
        assertEquals(fan, getJson("/echo/users/" + star + "/followers").get("followers").get(0).get("user_id").asLong());
        assertEquals(star, getJson("/echo/users/" + fan + "/following").get("following").get(0).get("user_id").asLong());

        // Star's token cannot remove a follow made by fan.
        assertEquals("当前登录账号异常", call(postJson("/echo/users/" + star + "/unfollow", Map.of("follower_id", fan))
                .header("satoken", login(star))).get("message").asText());
        assertEquals(1, getJson("/echo/users/" + star + "/followers").get("total").asInt());
        // Unfollowing succeeds once and drops the follower total to 0.
        assertEquals("success", call(postJson("/echo/users/" + star + "/unfollow", Map.of("follower_id", fan)).header("satoken", token)).get("status").asText());
        assertEquals(0, getJson("/echo/users/" + star + "/followers").get("total").asInt());
        // A second unfollow of the same relation reports an error.
        assertEquals("error", call(postJson("/echo/users/" + star + "/unfollow", Map.of("follower_id", fan)).header("satoken", token)).get("status").asText());
    }

    @Test
    void messages() throws Exception {
        String senderName = unique("s");
        long sender = register(senderName, "user");
        long receiver = register(unique("r"), "user");
        // The send reply returns the new message's id.
        long messageId = call(postJson("/echo/message/sendMessages", Map.of("sender_id", sender, "receiver_id", receiver,
                "content", "你好"))).get("message_id").asLong();
        assertEquals("你好", jdbc.queryForObject("SELECT content FROM user_messages WHERE message_id = ?", String.class, messageId));

        JsonNode inbox = getJson("/echo/message/" + receiver + "/getUserMessages").get("messages");
        // The receiver's inbox holds only this message, with the sender's username attached.
        assertEquals(1, inbox.size());
        assertEquals(senderName, inbox.get(0).get("sender_username").asText());
        assertEquals("你好", getJson("/echo/message/" + messageId + "/getAMessage").get("message").get("content").asText());
    }
}
