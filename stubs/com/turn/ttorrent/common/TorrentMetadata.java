/*
 * Stand-in for ttorrent 2.x's TorrentMetadata, which no registry here serves. It is a parsed
 * ttorrent-core 1.5 Torrent that also lists its files; only the members this project calls.
 */
package com.turn.ttorrent.common;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class TorrentMetadata extends Torrent {

    public TorrentMetadata(byte[] torrent) throws IOException, NoSuchAlgorithmException {
        super(torrent, false);
    }

    public List<TorrentFile> getFiles() {
        return files;
    }

    // 1.5 drops the leading zeros; this gives two digits a byte
    @Override
    public String getHexInfoHash() {
        return TorrentUtils.byteArrayToHexString(getInfoHash());
    }
}
