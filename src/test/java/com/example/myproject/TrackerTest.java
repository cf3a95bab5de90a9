/*
 * Drives the tracker's announce endpoints end to end through MockMvc and checks their effects in
 * the database with plain JDBC. The helpers build the announce requests: infoHash percent-encodes
 * the raw hash bytes, passkey gives the user a key, report sends a full /seeds/announce with byte
 * counters and left=0, and ageReports moves a peer's stored reports into the past. Most tests
 * follow the same order. A first report sets a baseline, ageReports fakes the elapsed time, and a
 * second report is measured against the first. Each test builds its own users and torrents with
 * unique names, so tests share only the database.
 */
package com.example.myproject;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.example.myproject.scheduler.TorrentAuditTask;
import com.example.myproject.service.serviceImpl.TorrentServiceImpl;
import com.turn.ttorrent.bcodec.BDecoder;
import com.turn.ttorrent.bcodec.BEValue;
import com.turn.ttorrent.common.Torrent;
import com.turn.ttorrent.common.TorrentUtils;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class TrackerTest extends ApiTestBase {

    /**
     * 1024 * 1024 = 1,048,576 bytes, computed in int arithmetic but well inside its range.
     */
    private static final long MB = 1024 * 1024;

    /**
     * Injected so the audit check can be called directly instead of on its schedule.
     */
    @Autowired
    private TorrentAuditTask auditTask;

    /**
     * The concrete service is injected because trackStoredTorrents is called on it.
     */
    @Autowired
    private TorrentServiceImpl torrentService;

    private static String infoHash(Torrent torrent) {
        // ISO-8859-1 maps each byte 0–255 to exactly one char, so decoding and then encoding with
        // the same charset percent-encodes every raw hash byte, e.g. byte 0x9F becomes %9F; UTF-8
        // would change bytes that are not valid UTF-8.
        return URLEncoder.encode(new String(torrent.getInfoHash(), StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
    }

    private Map<String, BEValue> announce(String path, String query) throws Exception {
        // Passing a ready URI sends the query as built, so the %XX escapes from infoHash are not
        // encoded a second time.
        byte[] body = mvc.perform(get(URI.create(path + "?" + query)).header("User-Agent", "test"))
                .andReturn().getResponse().getContentAsByteArray();
        // Both normal answers and failures come back as bencoded dictionaries; a failure carries a
        // "failure reason" entry.
        return BDecoder.bdecode(new ByteArrayInputStream(body)).getMap();
    }

    /** The user's passkey, as the first download would set it. */
    private String passkey(long user) {
        // The IS NULL guard sets a key only once, so repeated calls for the same user keep
        // returning the same passkey.
        jdbc.update("UPDATE user SET passkey = ? WHERE user_id = ? AND passkey IS NULL", unique("pk"), user);
        return jdbc.queryForObject("SELECT passkey FROM user WHERE user_id = ?", String.class, user);
    }

    private Map<String, BEValue> report(Torrent torrent, long user, String peer, long up, long down) throws Exception {
        // No event parameter is sent and left is always 0, so each call is a plain periodic report
        // from a finished peer.
        return announce("/seeds/announce", "passkey=" + passkey(user) + "&userId=" + user + "&info_hash=" + infoHash(torrent)
                + "&peer_id=" + peer + "&port=6881&uploaded=" + up + "&downloaded=" + down + "&left=0");
    }

    /** Moves the peer's stored reports into the past, as if the last one came that many seconds ago. */
    private void ageReports(String peer, int seconds) {
        // MySQL interval arithmetic; every stored report of this peer is shifted, so the next
        // report sees at least that many seconds since the last one.
        jdbc.update("UPDATE TorrentReport SET reportTime = reportTime - INTERVAL ? SECOND WHERE peerId = ?", seconds, peer);
    }

    /** Two peers announce the torrent through /announce; returns the answer to the second. */
    private Map<String, BEValue> twoForwardedAnnounces(Torrent torrent) throws Exception {
        // compact=1 asks for peers as one byte string with 6 bytes per peer (4 address bytes, then
        // the port). No passkey is sent on this path.
        String query = "info_hash=" + infoHash(torrent) + "&uploaded=0&downloaded=0&left=1000&event=started&compact=1";
        announce("/announce", query + "&peer_id=-TT0001-aaaaaaaaaaaa&port=6881");
        // Different peer ids and ports, so the second announcer can be told apart from the first
        // and sees it as a peer.
        return announce("/announce", query + "&peer_id=-TT0001-bbbbbbbbbbbb&port=6882");
    }

    private double userCount(long user, String column) {
        // The column name is joined into the SQL, so it must be one of the fixed literals the
        // tests pass.
        return jdbc.queryForObject("SELECT " + column + " FROM user WHERE user_id = ?", Double.class, user);
    }

    @Test
    void twoReportsAddTheOffsetsToUserAndTorrent() throws Exception {
        long user = register(unique("u"), "user");
        Torrent torrent = makeTorrent(1000);
        long id = upload(torrent, user, unique("t"));
        String peer = unique("-TT0001-peer");

        Map<String, BEValue> first = report(torrent, user, peer, 1 * MB, 1 * MB);
        // The tracker asks clients to announce again every 30 seconds.
        assertEquals(30, first.get("interval").getInt());
        assertNotNull(jdbc.queryForObject("SELECT reportTime FROM TorrentReport WHERE peerId = ?", Object.class, peer));
        // The first report only records a baseline, so nothing is credited yet.
        assertEquals(0, userCount(user, "upload_count"));

        // 100 seconds keeps the speed low: 4 MB in 100 s is about 41 KB/s, far below the 3072 KB/s
        // flagged in fastUploadsFlagThenBan.
        ageReports(peer, 100);
        report(torrent, user, peer, 5 * MB, 3 * MB);
        // Offsets from the baseline: upload 5 MB − 1 MB = 4 MB, download 3 MB − 1 MB = 2 MB, added
        // to both the user and the torrent.
        assertEquals(4 * MB, userCount(user, "upload_count"));
        assertEquals(2 * MB, userCount(user, "download_count"));
        assertEquals(4.0 * MB, jdbc.queryForObject("SELECT upload_count FROM torrent WHERE id = ?", Double.class, id));
        assertEquals(2.0 * MB, jdbc.queryForObject("SELECT download_count FROM torrent WHERE id = ?", Double.class, id));

        // another user's passkey, or none, does not count for this user
        ageReports(peer, 100);
        // A 50 MB upload that would be credited if either request were accepted.
        String rest = "&info_hash=" + infoHash(torrent) + "&peer_id=" + peer + "&port=6881&uploaded=" + 50 * MB + "&downloaded=0";
        // The passkey belongs to a freshly registered second user while userId names the first, so
        // the request is refused with the invalid-passkey reason.
        assertEquals("passkey 无效", announce("/seeds/announce", "passkey=" + passkey(register(unique("u"), "user"))
                + "&userId=" + user + rest).get("failure reason").getString("UTF-8"));
        assertEquals("passkey 无效", announce("/seeds/announce", "userId=" + user + rest).get("failure reason").getString("UTF-8"));
        // Neither rejected report changed the credited upload.
        assertEquals(4 * MB, userCount(user, "upload_count"));
    }

    @Test
    void peersAreKeptPerTorrentAndDroppedWhenStopped() throws Exception {
        long user = register(unique("u"), "user");
        Torrent first = makeTorrent(1000);
        Torrent second = makeTorrent(1000);
        upload(first, user, unique("t"));
        upload(second, user, unique("t"));

        report(first, user, unique("-TT0001-peer"), 0, 0);
        // The second peer on the first torrent gets back the one peer already there.
        assertEquals(1, report(first, user, unique("-TT0001-peer"), 0, 0).get("peers").getList().size());
        // A peer on the second torrent sees none of the first torrent's peers.
        assertEquals(0, report(second, user, unique("-TT0001-peer"), 0, 0).get("peers").getList().size());
        // A stopped event for the first torrent, sent without a left value.
        announce("/seeds/announce", "passkey=" + passkey(user) + "&userId=" + user + "&info_hash=" + infoHash(first)
                + "&peer_id=-TT0001-stopped0000&port=6881&uploaded=0&downloaded=0&event=stopped");
        // After the stopped event, a new peer on the first torrent is given an empty peer list.
        assertEquals(0, report(first, user, unique("-TT0001-peer"), 0, 0).get("peers").getList().size());
    }

    @Test
    void infoHashWithLeadingZeroKeepsFortyDigits() throws Exception {
        String name = unique("u");
        long user = register(name, "user");
        Torrent torrent = makeTorrent(1000);
        // Redraws until the first hash byte is below 0x10, so its hex form starts with '0', a
        // digit that would be lost if the hash were handled as a number.
        while ((torrent.getInfoHash()[0] & 0xf0) != 0) {
            torrent = makeTorrent(1000);
        }
        long id = upload(torrent, user, unique("t"));
        // The torrent detail endpoint needs the owner's token in the satoken header.
        String listed = call(post("/seeds/info/" + id).header("satoken", login(name))).get("data").get("infoHash").asText();
        assertEquals(TorrentUtils.byteArrayToHexString(torrent.getInfoHash()), listed);
        // 20 hash bytes give 40 hex digits, with the leading zero kept.
        assertEquals(40, listed.length());

        String peer = unique("-TT0001-peer");
        report(torrent, user, peer, 0, 0);
        ageReports(peer, 100);
        report(torrent, user, peer, 2 * MB, 0);
        // Reports for this hash are still matched to the torrent and credit 2 MB.
        assertEquals(2 * MB, userCount(user, "upload_count"));
    }

    @Test
    void activePromotionAddsItsBonus() throws Exception {
        long user = register(unique("u"), "user");
        Torrent torrent = makeTorrent(1000);
        long id = upload(torrent, user, unique("t"));
        jdbc.update("INSERT INTO promotion (name, start_time, end_time, discount_percentage, applicable_torrent_ids, is_deleted) "
                + "VALUES ('p', NOW() - INTERVAL 1 DAY, NOW() + INTERVAL 1 DAY, 50, ?, false)", "[" + id + "]");
        String peer = unique("-TT0001-peer");

        report(torrent, user, peer, 0, 0);
        ageReports(peer, 100);
        report(torrent, user, peer, 2 * MB, 2 * MB);
        // The 2 MB upload plus the 50 % bonus of 1 MB gives 3 MB for the user.
        assertEquals(3 * MB, userCount(user, "upload_count"));
        // The promotion leaves the credited download unchanged.
        assertEquals(2 * MB, userCount(user, "download_count"));
        // The torrent itself counts only the raw 2 MB without the bonus.
        assertEquals(2.0 * MB, jdbc.queryForObject("SELECT upload_count FROM torrent WHERE id = ?", Double.class, id));
    }

    @Test
    void fastUploadsFlagThenBan() throws Exception {
        long user = register(unique("u"), "user");
        Torrent torrent = makeTorrent(1000);
        upload(torrent, user, unique("t"));
        String peer = unique("-TT0001-peer");

        report(torrent, user, peer, 0, 0);
        ageReports(peer, 10);
        report(torrent, user, peer, 30 * MB, 0);
        // the report time is stored in whole seconds, so 10 or 11 seconds have passed: 3072 or 2793 KB/s
        assertEquals(3072.0, jdbc.queryForObject("SELECT speed_kbs FROM suspicious_user WHERE user_id = ?", Double.class, user), 300.0);
        assertNotNull(jdbc.queryForObject("SELECT create_time FROM suspicious_user WHERE user_id = ?", Object.class, user));
        // A flagged report is still credited.
        assertEquals(30 * MB, userCount(user, "upload_count"));

        ageReports(peer, 10);
        // 200 MB more in about 10 s is about 20,480 KB/s, which bans the user.
        report(torrent, user, peer, 230 * MB, 0);
        assertNotNull(jdbc.queryForObject("SELECT create_time FROM banned_user WHERE user_id = ?", Object.class, user));
        // The upload from the banned report is not credited, so the total stays at 30 MB.
        assertEquals(30 * MB, userCount(user, "upload_count"));
    }

    @Test
    void unknownInfoHashAnswersAFailureReason() throws Exception {
        // The torrent is built but never uploaded, so its hash is unknown to the tracker.
        Map<String, BEValue> answer = report(makeTorrent(10), register(unique("u"), "user"), unique("-TT0001-peer"), 0, 0);
        assertEquals("种子不存在", answer.get("failure reason").getString("UTF-8"));
    }

    @Test
    void forwardedAnnounceGetsTheEmbeddedTrackersPeers() throws Exception {
        Torrent torrent = makeTorrent(1000);
        upload(torrent, register(unique("u"), "user"), unique("t"));
        Map<String, BEValue> second = twoForwardedAnnounces(torrent);
        byte[] peers = second.get("peers").getBytes();
        // Six bytes in compact form means exactly one peer, the first announcer.
        assertEquals(6, peers.length);
        // The port is stored big-endian in bytes 4 and 5, and 6881 is the first announcer's port.
        assertEquals(6881, ((peers[4] & 0xff) << 8) | (peers[5] & 0xff));
        // Both announcers sent left=1000, so both count as incomplete.
        assertEquals(2, second.get("incomplete").getInt());
    }

    @Test
    void torrentsStoredBeforeTheStartAreTracked() throws Exception {
        Torrent torrent = makeTorrent(1000);
        // The row is written straight to the table with a hex hash and the encoded file, bypassing
        // the upload endpoint.
        jdbc.update("INSERT INTO torrent (info_hash, torrent_file) VALUES (?, ?)",
                TorrentUtils.byteArrayToHexString(torrent.getInfoHash()), torrent.getEncoded());
        // Loads the stored torrents so that /announce accepts their hashes.
        torrentService.trackStoredTorrents();
        // A single 6-byte peer shows the stored torrent is now tracked.
        assertEquals(6, twoForwardedAnnounces(torrent).get("peers").getBytes().length);
    }

    @Test
    void auditFlagsTorrentsOverFiftyMegabytes() throws Exception {
        long user = register(unique("u"), "user");
        long over = upload(makeTorrent(1000), user, unique("t"));
        long under = upload(makeTorrent(1000), user, unique("t"));
        // 60 MB uploaded against nothing downloaded.
        jdbc.update("UPDATE torrent SET upload_count = ?, download_count = 0 WHERE id = ?", 60 * MB, over);
        // 40 MB uploaded against nothing downloaded.
        jdbc.update("UPDATE torrent SET upload_count = ?, download_count = 0 WHERE id = ?", 40 * MB, under);

        auditTask.checkTorrentUploadDownloadConsistency();
        assertEquals(60.0 * MB, jdbc.queryForObject("SELECT upload FROM audit_record WHERE torrent_id = ?", Double.class, over));
        assertNotNull(jdbc.queryForObject("SELECT create_time FROM audit_record WHERE torrent_id = ?", Object.class, over));
        // The 40 MB torrent gets no audit record.
        assertEquals(0, jdbc.queryForObject("SELECT COUNT(*) FROM audit_record WHERE torrent_id = ?", Integer.class, under));
    }
}
