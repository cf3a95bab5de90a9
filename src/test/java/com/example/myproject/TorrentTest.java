/*
 * Tests the /seeds torrent endpoints with the sa-token login header. It covers upload checks and
 * storage, the paged and sorted list, downloads with a per-user announce, favourites, edit and
 * delete rights, and promotions, and it calls the PromotionMapper lookup directly. Torrents come
 * from makeTorrent with a given total size and are uploaded through helpers that log the uploader
 * in; the stored torrent and promotion rows are then read back through jdbc. Calls made without a
 * token are expected to throw out of MockMvc with NotLoginException as the cause, rather than
 * return a JSON error.
 */
package com.example.myproject;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import cn.dev33.satoken.exception.NotLoginException;

import com.example.myproject.mapper.PromotionMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.turn.ttorrent.bcodec.BDecoder;
import com.turn.ttorrent.bcodec.BEValue;
import com.turn.ttorrent.common.Torrent;
import com.turn.ttorrent.common.TorrentUtils;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

class TorrentTest extends ApiTestBase {

    @Autowired
    private PromotionMapper promotionMapper;

    /**
     * Uploads any file and cover as the logged-in uploader and returns the JSON answer, so the
     * rejection cases can read its msg field.
     */
    private JsonNode upload(MockMultipartFile file, MockMultipartFile cover, long uploader) throws Exception {
        return call(multipart("/seeds/upload").file(file).file(cover).header("satoken", login(uploader))
                .param("uploader", String.valueOf(uploader)).param("title", "t"));
    }

    @Test
    void uploadStoresTheParsedTorrent() throws Exception {
        long uploader = register(unique("up"), "user");
        Torrent torrent = makeTorrent(70000);
        // The three-argument upload returns the new row id; size is the total length the torrent
        // was made with, and the exact encoded bytes are kept in torrent_file.
        long id = upload(torrent, uploader, unique("t"));
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM torrent WHERE id = ?", id);
        assertEquals(70000L, ((Number) row.get("size")).longValue());
        assertEquals(String.valueOf(uploader), row.get("uploader"));
        assertArrayEquals(torrent.getEncoded(), (byte[]) row.get("torrent_file"));
        // image_url is stored as an absolute URL; the scheme and host are cut off so MockMvc can
        // fetch the path, which serves the one-byte cover.
        String cover = row.get("image_url").toString().replaceFirst("^http://[^/]+", "");
        assertArrayEquals(new byte[] {1}, mvc.perform(get(cover)).andReturn().getResponse().getContentAsByteArray());

        MockMultipartFile png = new MockMultipartFile("coverImage", "c.png", "image/png", new byte[] {1});
        // Each rejection checks one rule in turn: a name that is not .torrent, an empty torrent
        // file, and a cover that is neither JPG nor PNG.
        assertEquals("只支持.torrent文件", upload(new MockMultipartFile("file", "a.txt", "text/plain", new byte[] {1}), png, uploader).get("msg").asText());
        assertEquals("文件大小不符合要求", upload(new MockMultipartFile("file", "a.torrent", "application/x-bittorrent", new byte[0]), png, uploader).get("msg").asText());
        assertEquals("仅支持 JPG/PNG 格式的封面图片", upload(new MockMultipartFile("file", "a.torrent", "application/x-bittorrent",
                makeTorrent(100).getEncoded()), new MockMultipartFile("coverImage", "c.gif", "image/gif", new byte[] {1}), uploader).get("msg").asText());
        // The same torrent under another file name has the same info hash, so the upload fails and
        // the table still holds one row for that hash.
        String again = upload(new MockMultipartFile("file", "again.torrent", "application/x-bittorrent", torrent.getEncoded()), png, uploader).get("msg").asText();
        assertTrue(again.startsWith("种子上传失败: "), again);
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM torrent WHERE info_hash = ?", Integer.class, row.get("info_hash")));

        // the uploader is the logged-in user, whatever the form names; without login nothing is stored
        long other = register(unique("up"), "user");
        Torrent second = makeTorrent(100);
        // Here the form's uploader field names the first user while the token belongs to the
        // second.
        mvc.perform(multipart("/seeds/upload").file(new MockMultipartFile("file", "s.torrent", "application/x-bittorrent", second.getEncoded()))
                .file(png).header("satoken", login(other)).param("uploader", String.valueOf(uploader)).param("title", "s"));
        assertEquals(String.valueOf(other), jdbc.queryForObject("SELECT uploader FROM torrent WHERE info_hash = ?", String.class,
                TorrentUtils.byteArrayToHexString(second.getInfoHash())));
        Exception noLogin = assertThrows(Exception.class, () -> mvc.perform(multipart("/seeds/upload").file(new MockMultipartFile("file",
                "n.torrent", "application/x-bittorrent", makeTorrent(100).getEncoded())).file(png).param("uploader", String.valueOf(uploader))));
        assertInstanceOf(NotLoginException.class, noLogin.getCause());
    }

    @Test
    void listIsPagedFilteredAndSortedBehindLogin() throws Exception {
        String name = unique("lister");
        long uploader = register(name, "user");
        String token = login(name);
        String keyword = unique("kw");
        // Two titles share the keyword and a third does not, so the keyword filter leaves two
        // rows, one per page at size 1.
        long small = upload(makeTorrent(1000), uploader, keyword + "-small");
        long large = upload(makeTorrent(5000), uploader, keyword + "-large");
        upload(makeTorrent(3000), uploader, unique("other"));

        // Sorting ascending by size puts the 1000-byte torrent on page 1 and the 5000-byte one on
        // page 2.
        JsonNode bySize = call(get("/seeds/list").header("satoken", token).param("page", "1").param("size", "1")
                .param("keyword", keyword).param("orderKey", "size").param("orderType", "asc"));
        assertEquals(2, bySize.get("page").get("total").asInt());
        assertEquals(2, bySize.get("page").get("pages").asInt());
        assertEquals(small, bySize.get("data").get(0).get("id").asLong());
        JsonNode second = call(get("/seeds/list").header("satoken", token).param("page", "2").param("size", "1")
                .param("keyword", keyword).param("orderKey", "size").param("orderType", "asc"));
        assertEquals(large, second.get("data").get(0).get("id").asLong());

        // An orderKey carrying extra SQL text is refused with an IllegalArgumentException.
        Exception badKey = assertThrows(Exception.class, () -> mvc.perform(get("/seeds/list").header("satoken", token)
                .param("page", "1").param("size", "1").param("orderKey", "size;drop")));
        assertInstanceOf(IllegalArgumentException.class, badKey.getCause());
        Exception noLogin = assertThrows(Exception.class, () -> mvc.perform(get("/seeds/list").param("page", "1").param("size", "1")));
        assertInstanceOf(NotLoginException.class, noLogin.getCause());

        // The info endpoint is a POST and returns the torrent's title under data.
        assertEquals(keyword + "-large", call(post("/seeds/info/" + large).header("satoken", token)).get("data").get("title").asText());
    }

    @Test
    void downloadRewritesTheAnnounce() throws Exception {
        Torrent torrent = makeTorrent(2000);
        long id = upload(torrent, register(unique("up"), "user"), unique("t"));
        String name = unique("down");
        long downloader = register(name, "user");
        // The passkey parameter sent here plays no part in the result: the announce uses the
        // downloader's stored 32-character passkey and user id.
        byte[] file = mvc.perform(get("/seeds/" + id + "/download").header("satoken", login(name)).param("passkey", "pk1"))
                .andReturn().getResponse().getContentAsByteArray();
        Map<String, BEValue> decoded = BDecoder.bdecode(new java.io.ByteArrayInputStream(file)).getMap();
        String passkey = jdbc.queryForObject("SELECT passkey FROM user WHERE user_id = ?", String.class, downloader);
        assertEquals(32, passkey.length());
        assertEquals("http://localhost:5011/seeds/announce?passkey=" + passkey + "&userId=" + downloader, decoded.get("announce").getString());
        // Only the announce is rewritten; it lies outside the BitTorrent info dictionary, so the
        // info hash is unchanged.
        assertEquals(torrent.getHexInfoHash(), new Torrent(file, false).getHexInfoHash());
        Exception noLogin = assertThrows(Exception.class, () -> mvc.perform(get("/seeds/" + id + "/download").param("passkey", "pk1")));
        assertInstanceOf(NotLoginException.class, noLogin.getCause());
    }

    @Test
    void favouriteToggleAddsThenRemoves() throws Exception {
        String name = unique("fav");
        long user = register(name, "user");
        String token = login(name);
        long id = upload(makeTorrent(1000), user, unique("t"));

        // user_id 0 is sent, yet the favourite lands in the logged-in user's list, so the token
        // decides whose favourites change.
        assertEquals("收藏成功", call(post("/seeds/" + id + "/favorite-toggle").header("satoken", token).param("user_id", "0")).get("msg").asText());
        assertEquals(id, call(get("/seeds/my-favorite").header("satoken", token).param("user_id", "0")).get("data").get(0).get("id").asLong());
        // A second toggle on the same torrent removes it again and leaves an empty list.
        assertEquals("取消收藏成功", call(post("/seeds/" + id + "/favorite-toggle").header("satoken", token).param("user_id", "0")).get("msg").asText());
        assertEquals(0, call(get("/seeds/my-favorite").header("satoken", token).param("user_id", "0")).get("data").size());
    }

    @Test
    void onlyUploaderOrAdminUpdatesAndDeletes() throws Exception {
        String ownerName = unique("own");
        String otherName = unique("oth");
        String adminName = unique("adm");
        long owner = register(ownerName, "user");
        register(otherName, "user");
        register(adminName, "admin");
        long id = upload(makeTorrent(1000), owner, unique("t"));
        String update = "{\"title\":\"新标题\",\"description\":\"说明\"}";

        // A user who is neither the uploader nor an admin gets permission messages for both update
        // and delete; the owner's update then answers code 0 and stores the new description.
        assertEquals("没有权限修改此种子", call(put("/seeds/" + id).header("satoken", login(otherName))
                .contentType(MediaType.APPLICATION_JSON).content(update)).get("msg").asText());
        assertEquals("没有权限删除此种子", call(delete("/seeds/" + id).header("satoken", login(otherName))).get("msg").asText());
        assertEquals(0, call(put("/seeds/" + id).header("satoken", login(ownerName))
                .contentType(MediaType.APPLICATION_JSON).content(update)).get("code").asInt());
        assertEquals("说明", jdbc.queryForObject("SELECT description FROM torrent WHERE id = ?", String.class, id));
        // An admin can delete a torrent it did not upload.
        assertEquals(0, call(delete("/seeds/" + id).header("satoken", login(adminName))).get("code").asInt());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM torrent WHERE id = ?", Integer.class, id));
    }

    @Test
    void promotionsCreateListShowAndDelete() throws Exception {
        String adminName = unique("adm");
        String userName = unique("usr");
        long admin = register(adminName, "admin");
        register(userName, "user");
        String adminToken = login(adminName);
        long torrentId = upload(makeTorrent(1000), admin, unique("t"));
        LocalDateTime now = LocalDateTime.now();
        // The promotion runs from one day before now to one day after and covers only the uploaded
        // torrent.
        Map<String, Object> body = Map.of("name", "双倍上传", "startTime", now.minusDays(1).toString(),
                "endTime", now.plusDays(1).toString(), "discountPercentage", 100, "applicableTorrentIds", List.of(torrentId));

        long id = call(postJson("/seeds/promotions", body).header("satoken", adminToken)).get("data").get("id").asLong();
        // applicable_torrent_ids is stored as a bracketed list of ids, here with one element.
        assertEquals("[" + torrentId + "]", jdbc.queryForObject("SELECT applicable_torrent_ids FROM promotion WHERE id = ?", String.class, id));
        assertEquals("双倍上传", call(get("/seeds/promotions/" + id).header("satoken", adminToken)).get("data").get("name").asText());
        // The list is searched for this id, since promotions from other tests can be present.
        assertEquals(1, call(get("/seeds/promotions").header("satoken", adminToken)).findValuesAsText("id").stream()
                .filter(String.valueOf(id)::equals).count());

        // A plain user's create is refused, and counting rows with this name at or after the new
        // id shows that no second row was added.
        assertEquals("没有权限创建促销活动", call(postJson("/seeds/promotions", body).header("satoken", login(userName))).get("msg").asText());
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM promotion WHERE name = '双倍上传' AND id >= ?", Integer.class, id));
        assertEquals("没有权限删除促销活动", call(delete("/seeds/promotions/" + id).header("satoken", login(userName))).get("msg").asText());
        // After the admin deletes it, the promotion is reported missing and no longer appears in
        // the list.
        assertEquals(0, call(delete("/seeds/promotions/" + id).header("satoken", adminToken)).get("code").asInt());
        assertEquals("促销活动不存在", call(get("/seeds/promotions/" + id).header("satoken", adminToken)).get("msg").asText());
        assertEquals(0, call(get("/seeds/promotions").header("satoken", adminToken)).findValuesAsText("id").stream()
                .filter(String.valueOf(id)::equals).count());

        // An end time two days in the past is refused with the create-failure prefix and the
        // reason.
        Map<String, Object> past = Map.of("name", "p", "startTime", now.minusDays(3).toString(), "endTime", now.minusDays(2).toString(),
                "discountPercentage", 10, "applicableTorrentIds", List.of(torrentId));
        assertEquals("创建促销失败: 结束时间不能早于当前时间", call(postJson("/seeds/promotions", past).header("satoken", adminToken)).get("msg").asText());
        // A torrent id that does not exist is named, as a list, in the failure message.
        Map<String, Object> unknown = Map.of("name", "p", "startTime", now.toString(), "endTime", now.plusDays(2).toString(),
                "discountPercentage", 10, "applicableTorrentIds", List.of(-1));
        assertEquals("创建促销失败: 以下种子ID不存在: [-1]", call(postJson("/seeds/promotions", unknown).header("satoken", adminToken)).get("msg").asText());
        // Leaving out discountPercentage gives HTTP 400, and the unique name shows that no row was
        // stored.
        Map<String, Object> noDiscount = Map.of("name", unique("p"), "startTime", now.toString(), "endTime", now.plusDays(2).toString(),
                "applicableTorrentIds", List.of(torrentId));
        assertEquals(400, mvc.perform(postJson("/seeds/promotions", noDiscount).header("satoken", adminToken)).andReturn().getResponse().getStatus());
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM promotion WHERE name = ?", Integer.class, noDiscount.get("name")));
    }

    @Test
    void activePromotionLookupMatchesListAndWindow() {
        // A random id in a high range makes matches with torrents from other tests unlikely, and
        // the one-day window is fixed from a set start so the lookups below are timed against it.
        long inside = ThreadLocalRandom.current().nextLong(1_000_000, 1_000_000_000);
        LocalDateTime start = LocalDateTime.of(2030, 1, 1, 0, 0);
        // The id is stored second in the list, after a comma and space, so the lookup must match
        // an element that is not first; for example, inside = 5000000 gives "[5000001, 5000000]".
        jdbc.update("INSERT INTO promotion (name, start_time, end_time, discount_percentage, applicable_torrent_ids, is_deleted) "
                + "VALUES ('p', ?, ?, 50, ?, false)", start, start.plusDays(1), "[" + (inside + 1) + ", " + inside + "]");

        // One hour into the window the id matches; an id not in the list, a time an hour before
        // the start, and a time a day past the end each give no result.
        assertEquals(1, promotionMapper.findActivePromotionsForTorrent(inside, start.plusHours(1)).size());
        assertEquals(0, promotionMapper.findActivePromotionsForTorrent(inside + 2, start.plusHours(1)).size());
        assertEquals(0, promotionMapper.findActivePromotionsForTorrent(inside, start.minusHours(1)).size());
        assertEquals(0, promotionMapper.findActivePromotionsForTorrent(inside, start.plusDays(2)).size());
    }
}
