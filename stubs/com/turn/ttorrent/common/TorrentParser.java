/*
 * Stand-in for ttorrent 2.x's TorrentParser, which no registry here serves. It parses .torrent
 * bytes with ttorrent-core 1.5; only the members this project calls.
 */
package com.turn.ttorrent.common;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class TorrentParser {

    public TorrentMetadata parse(byte[] torrent) throws IOException {
        try {
            return new TorrentMetadata(torrent);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
