package com.example.myproject;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.turn.ttorrent.common.Torrent;
import com.turn.ttorrent.common.TorrentUtils;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/**
 * Starts the whole application against the test database (myproject_test) and calls it through
 * MockMvc. Each test makes its own users, so the tests do not depend on one another.
 */
@SpringBootTest(properties = "DB_NAME=myproject_test")
@AutoConfigureMockMvc
public abstract class ApiTestBase {

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected JdbcTemplate jdbc;

    protected final ObjectMapper json = new ObjectMapper();

    protected static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    protected JsonNode call(RequestBuilder request) throws Exception {
        String body = mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return body.isEmpty() ? null : json.readTree(body);
    }

    protected MockHttpServletRequestBuilder postJson(String url, Object body) throws Exception {
        return post(url).contentType(MediaType.APPLICATION_JSON).content(json.writeValueAsString(body));
    }

    /** The seeded first user, as the README inserts it, with an unused invite code. */
    protected long seedInviter(String inviteCode) {
        String name = unique("seed");
        jdbc.update("INSERT INTO user (username, email, password, role, invite_count) VALUES (?, ?, 'pw', 'admin', 5)",
                name, name + "@example.com");
        long id = jdbc.queryForObject("SELECT user_id FROM user WHERE username = ?", Long.class, name);
        jdbc.update("INSERT INTO user_invite_code (user_id, invite_code) VALUES (?, ?)", id, inviteCode);
        jdbc.update("INSERT IGNORE INTO level (level_id, level_name, required_experience) VALUES "
                + "(1, '新手', 0), (2, '入门', 0), (3, '进阶', 100), (4, '高手', 500), (5, '大师', 2000)");
        return id;
    }

    /** Registers a new user through the service, with a code of a new inviter, and returns its id. */
    protected long register(String username, String role) throws Exception {
        String code = unique("code");
        seedInviter(code);
        call(postJson("/echo/user/register", Map.of("username", username, "email", username + "@example.com",
                "password", "secret", "role", role, "inviteCode", code)));
        return jdbc.queryForObject("SELECT user_id FROM user WHERE username = ?", Long.class, username);
    }

    /** Logs in through /echo/user/login and returns the Sa-Token token. */
    protected String login(String username) throws Exception {
        return mvc.perform(postJson("/echo/user/login", Map.of("username", username, "password", "secret")))
                .andReturn().getResponse().getCookie("satoken").getValue();
    }

    /** Logs in as the user with this id (registered with the password "secret"). */
    protected String login(long userId) throws Exception {
        return login(jdbc.queryForObject("SELECT username FROM user WHERE user_id = ?", String.class, userId));
    }

    protected JsonNode getJson(String url) throws Exception {
        return call(get(url));
    }

    /** A real .torrent, made with ttorrent over random content of the given size. */
    protected Torrent makeTorrent(int size) throws Exception {
        File content = File.createTempFile("content", ".bin");
        content.deleteOnExit();
        byte[] bytes = new byte[size];
        new Random().nextBytes(bytes);
        Files.write(content.toPath(), bytes);
        return Torrent.create(content, URI.create("http://example.invalid/announce"), "test");
    }

    /** Uploads the torrent through /seeds/upload as the logged-in uploader, with a cover image, and returns its row id. */
    protected long upload(Torrent torrent, long uploader, String title) throws Exception {
        mvc.perform(multipart("/seeds/upload")
                .file(new MockMultipartFile("file", title + ".torrent", "application/x-bittorrent", torrent.getEncoded()))
                .file(new MockMultipartFile("coverImage", "cover.png", "image/png", new byte[] {1}))
                .header("satoken", login(uploader)).param("uploader", String.valueOf(uploader)).param("title", title).param("category", "movie").param("tags", "hd"));
        return jdbc.queryForObject("SELECT id FROM torrent WHERE info_hash = ?", Long.class,
                TorrentUtils.byteArrayToHexString(torrent.getInfoHash()));
    }
}
