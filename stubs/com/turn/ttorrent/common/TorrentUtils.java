/*
 * Stand-in for ttorrent 2.x's TorrentUtils, which no registry here serves. It hands on to
 * hutool; only the members this project calls.
 */
package com.turn.ttorrent.common;

import cn.hutool.core.util.HexUtil;

public final class TorrentUtils {

    private TorrentUtils() {
    }

    public static String byteArrayToHexString(byte[] bytes) {
        // two digits a byte, leading zeros kept
        return HexUtil.encodeHexStr(bytes);
    }
}
