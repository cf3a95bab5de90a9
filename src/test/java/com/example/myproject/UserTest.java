package com.example.myproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

class UserTest extends ApiTestBase {

    @Test
    void registerThenLogIn() throws Exception {
        String code = unique("code");
        long inviter = seedInviter(code);
        String name = unique("u");
        JsonNode reg = call(postJson("/echo/user/register", Map.of("username", name, "email", name + "@example.com",
                "password", "secret", "role", "user", "inviteCode", code)));
        assertEquals("用户注册成功", reg.get("msg").asText());
        long id = jdbc.queryForObject("SELECT user_id FROM user WHERE username = ?", Long.class, name);
        assertTrue(jdbc.queryForObject("SELECT is_used FROM user_invite_code WHERE invite_code = ?", Boolean.class, code));
        assertEquals(2, jdbc.queryForObject("SELECT COUNT(*) FROM friend_relation WHERE (user_id = ? AND friend_id = ?) "
                + "OR (user_id = ? AND friend_id = ?)", Integer.class, id, inviter, inviter, id));

        JsonNode login = call(postJson("/echo/user/login", Map.of("username", name, "password", "secret")));
        assertEquals("登录成功", login.get("msg").asText());
        assertEquals(id, login.get("user").get("userId").asLong());
        assertEquals(2, login.get("user").get("level").asLong());
    }
}
