/*
 * Holds the query parameters of a BitTorrent tracker announce, together with the remote address,
 * the user agent, and the user and torrent entities associated with the request. Lombok @Data
 * generates accessors for every field. The explicit getters written below take the place of the
 * generated ones for their fields.
 */
package com.example.myproject.dto.param;

import com.example.myproject.entity.TorrentEntity;
import com.example.myproject.entity.User;

import java.util.Arrays;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class AnnounceRequest
{
  private static final Logger log = LoggerFactory.getLogger(AnnounceRequest.class);
  private String passkey;
  private byte[] infoHash;
  private String peer_id;
  private byte[] peerId;
  private String peerIdHex;
  private String event = "";
  private String ipv6;
  private String ipv4;
  private String ip;
  private String key;
  private Integer port;
  private Integer numwant = 200;
  /**
   * -1 is the default for these counters, which lets code tell a value that was never set from a
   * reported 0.
   */
  private Long downloaded = -1L;
  private Long uploaded = -1L;
  private Long left = -1L;
  private Long redundant = 0L;
  private Integer compact;
  private Integer no_peer_id;
  private Boolean seeder;
  private String remoteAddr;
  private String userAgent;
  
  public boolean isNoPeerId() {
    // True only when no_peer_id is exactly 1; null or any other value gives false. Calling equals
    // on Integer.valueOf(1) avoids unboxing a null field.
    return Integer.valueOf(1).equals(getNo_peer_id());
  }






  private String wantDigest;
  private User user;
  private TorrentEntity torrent;

  /**
   * 二进制的info_hash参数
   */
  public byte[] getInfoHash() {
    return this.infoHash;
  }
  
  /**
   * passkey查询参数
   */
  public String getPasskey() {
    return this.passkey;
  }
  
  /**
   * 下载数量，默认-1
   */
  public Long getDownloaded() {
    return this.downloaded;
  }
  
  /**
   * 上传数量，默认-1
   */
  public Long getUploaded() {
    return this.uploaded;
  }
  
  /**
   * key 参数
   */
  public String getKey() {
    return this.key;
  }

  /**
   * Interface constants are implicitly public static final; empty matches the default value of
   * event.
   */
  public interface EventType {
    
    String started   = "started";
    
    String completed = "completed";
    
    String stopped   = "stopped";
    
    String paused    = "paused";
    
    String empty     = "";
  }
}
