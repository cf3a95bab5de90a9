/*
 * Stand-in for ttorrent 2.x's TorrentUtils, which no registry here serves. It hands on to
 * ttorrent-core 1.5; only the members this project calls.
 */
package com.turn.ttorrent.common;

public final class TorrentUtils {

    private TorrentUtils() {
    }

    public static String byteArrayToHexString(byte[] bytes) {
        return Torrent.byteArrayToHexString(bytes);
    }
}
