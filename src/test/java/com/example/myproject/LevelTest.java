/*
 * Tests the level endpoints: reading a user's level and experience, the upgrade check, adding
 * experience and upgrading, and the refusal at the top level.
 */
package com.example.myproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.junit.jupiter.api.Test;

class LevelTest extends ApiTestBase {

    @Test
    void experienceAndUpgrade() throws Exception {
        long id = register(unique("u"), "user");
        // A freshly registered user starts at the 入门 level and needs 100 experience for the next,
        // so the check is false and the upgrade is refused even with can_upgrade true.
        JsonNode level = getJson("/echo/level/getExperience?user_id=" + id);
        assertEquals("入门", level.get("level").asText());
        assertEquals(100, level.get("next_level_experience").asLong());
        assertFalse(getJson("/echo/level/upgrade-check?user_id=" + id).get("can_upgrade").asBoolean());
        assertEquals("用户不满足升级条件", call(postJson("/echo/level/upgrades", Map.of("user_id", id, "can_upgrade", true))).get("message").asText());

        // Adding 120 experience, above the 100 needed, is logged in experience_history and makes
        // the check pass; the upgrade then stores level 3.
        call(postJson("/echo/level/updateExperience", Map.of("user_id", id, "experience", 120, "source", "签到")));
        assertEquals(120, jdbc.queryForObject("SELECT experience_change FROM experience_history WHERE user_id = ?", Integer.class, id));
        assertTrue(getJson("/echo/level/upgrade-check?user_id=" + id).get("can_upgrade").asBoolean());
        JsonNode upgraded = call(postJson("/echo/level/upgrades", Map.of("user_id", id, "can_upgrade", true)));
        assertEquals("进阶", upgraded.get("new_level").asText());
        assertEquals(3, jdbc.queryForObject("SELECT level FROM user WHERE user_id = ?", Integer.class, id));
    }

    @Test
    void noUpgradePastTheTopLevel() throws Exception {
        long id = register(unique("u"), "user");
        // The user row is set directly to level 5 with a large experience, so the only thing left
        // to block the upgrade is the top-level rule.
        jdbc.update("UPDATE user SET level = 5, current_experience = 99999 WHERE user_id = ?", id);
        assertEquals("用户已达到最高等级", call(postJson("/echo/level/upgrades", Map.of("user_id", id, "can_upgrade", true))).get("message").asText());
        assertEquals(5, jdbc.queryForObject("SELECT level FROM user WHERE user_id = ?", Integer.class, id));
    }
}
