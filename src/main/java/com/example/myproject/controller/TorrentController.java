/*
 * Serves the torrent side of /seeds: paged search, detail lookup, upload with an optional cover
 * image, .torrent download, favorites and a BitTorrent tracker announce endpoint. Most handlers
 * take the user from the Sa-Token login and hand the work to TorrentService. The announce handler
 * is the stateful part. It resolves the torrent from the raw info_hash, checks the passkey against
 * the reported userId, records traffic through TorrentService and a TorrentReport row, then keeps
 * an in-memory peer list per info hash, which it returns bencoded to clients. That peer map lives
 * only in this controller instance, and announce changes it while synchronized on the controller.
 */
package com.example.myproject.controller;

import cn.dev33.satoken.annotation.SaCheckLogin;
import cn.dev33.satoken.stp.StpUtil;
import cn.hutool.core.util.StrUtil;

import com.example.myproject.common.base.PageUtil;
import com.example.myproject.common.base.Result;
import com.example.myproject.dto.TrackerProtocol;
import com.example.myproject.dto.param.TorrentParam;
import com.example.myproject.dto.param.TorrentUploadParam;
import com.example.myproject.dto.vo.TorrentVO;
import com.example.myproject.entity.TorrentEntity;
import com.example.myproject.entity.TorrentReport;
import com.example.myproject.entity.Users;
import com.example.myproject.mapper.UserMapper;
import com.example.myproject.repository.TorrentReportRepository;
import com.example.myproject.repository.UserRepository;
import com.example.myproject.service.PromotionService;
import com.example.myproject.service.TorrentService;
import com.example.myproject.service.UserService;
import com.turn.ttorrent.bcodec.BEValue;
import com.turn.ttorrent.bcodec.BEncoder;
import com.turn.ttorrent.common.TorrentUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/seeds")
public class TorrentController {

    private static final Logger log = LoggerFactory.getLogger(TorrentController.class);

    @Autowired
    private TorrentService torrentService;

    /**
     * Set only through the constructor, unlike the field-injected dependencies.
     */
    private final TorrentReportRepository torrentReportRepository;
    @Autowired
    private PromotionService promotionService;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private UserService userService;

    // 每个种子（info_hash）各自的 peers
    private final Map<String, List<BEValue>> peers = new ConcurrentHashMap<>();
    /**
     * Used by announce to resolve the passkey query parameter to the user who owns it.
     */
    @Autowired
    private UserRepository userRepository;


    @SaCheckLogin
    @Operation(summary = "种子列表查询", description = "种子列表条件查询-分页-排序")
    @ApiResponse(responseCode = "0", description = "操作成功",
            content = @Content(mediaType = "application/json",
                    schema = @Schema(implementation = TorrentVO.class)
            )
    )
    @GetMapping("/list")
    public Result list(TorrentParam param) {
        // The requested ordering is checked using a key derived from TorrentEntity, then the
        // like-match filters are built on the same param.
        param.validOrder(param.getOrderKey(TorrentEntity.class));
        param.buildLike();
        // startPage is called on the param immediately before search, and the returned list is
        // then passed to PageUtil.getPage to build the page info sent alongside the rows.
        PageUtil.startPage(param);
        List<TorrentEntity> list = torrentService.search(param);
        return Result.ok(list, PageUtil.getPage(list));
    }

    @SaCheckLogin
    @Operation(summary = "种子详情查询")
    @ApiResponse(responseCode = "0", description = "操作成功",
            content = @Content(mediaType = "application/json",
                    schema = @Schema(implementation = TorrentEntity.class)
            )
    )
    @PostMapping("/info/{id}")
    public Result info(@PathVariable("id") Long id) {
        // Unlike the download handler, this does not turn a null entity into an error.
        TorrentEntity entity = torrentService.selectBySeedId(id);
        return Result.ok(entity);
    }

    @SaCheckLogin
    @Operation(summary = "上传种子")
    @PostMapping("/upload")
    public Result uploadTorrent(
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "coverImage", required = false) MultipartFile coverImage,
            @ModelAttribute @Validated TorrentUploadParam param,
            HttpServletRequest request) throws IOException {

        try {
            // The uploader is overwritten with the session id after form binding, so a value sent
            // in the form is replaced.
            String userId = String.valueOf(StpUtil.getLoginIdAsLong());
            param.setUploader(userId);
            // 1. 基础参数校验
            if (file.isEmpty() || file.getSize() > 10 * 1024 * 1024L) {
                // Reached for an empty file or one over 10 * 1024 * 1024 = 10485760 bytes. A file
                // of exactly 10485760 bytes still passes.
                return Result.error("文件大小不符合要求");
            }

            // The check is case-insensitive, so a.TORRENT passes. It looks only at the
            // client-supplied name, not at the content.
            if (!file.getOriginalFilename().toLowerCase().endsWith(".torrent")) {
                return Result.error("只支持.torrent文件");
            }
            //封面图片
            if(coverImage != null && !coverImage.isEmpty()) {
                String originalFilename = coverImage.getOriginalFilename();
                // After lowercasing, the name must end in .jpg, .jpeg or .png, so cover.JPEG
                // matches and cover.gif is rejected.
                if (!originalFilename.toLowerCase().matches(".*\\.(jpg|jpeg|png)$")) {
                    return Result.error("仅支持 JPG/PNG 格式的封面图片");
                }
                // The suffix comes from the last dot of the original, not lowercased, name, so
                // cover.PNG keeps .PNG. The stored name is the current time in milliseconds
                // followed by that suffix.
                String suffix = originalFilename.substring(originalFilename.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + suffix;

                // 保存文件
                String uploadDir = System.getProperty("user.dir") + "/uploads/torrents/";
                // Files go under uploads/torrents in the process working directory, and mkdirs
                // creates any missing parent folders first.
                File dir = new File(uploadDir);
                if (!dir.exists()) dir.mkdirs();

                File dest = new File(uploadDir + fileName);
                coverImage.transferTo(dest);

                String imageUrl = request.getScheme() + "://" +
                        request.getServerName() + ":" + request.getServerPort() +
                        "/uploads/torrents/" + fileName;

                param.setImageUrl(imageUrl);
            }
            // The .torrent is handed to the service only after any cover image is stored and
            // imageUrl is set on the param.
            torrentService.uploadTorrent(file, param);
            return Result.ok();

        } catch (Exception e) {
            return Result.error("种子上传失败: " + e.getMessage());
        }
    }
    @SaCheckLogin
    @GetMapping("/{seed_id}/download")
    public void downloadTorrent(@PathVariable("seed_id") Long seedId,
                                @RequestParam("passkey") String passkey,
                                HttpServletResponse response) throws IOException {

        // 1. 查询种子信息
        TorrentEntity entity = torrentService.selectBySeedId(seedId);
        // Checked before fetch, so an unknown seed id gives a 404 without calling fetch.
        if (entity == null) {
            response.sendError(HttpStatus.NOT_FOUND.value(), "种子不存在");
            return;
        }

        // 2. 获取 torrent 文件内容（字节数组）
        byte[] torrentBytes = torrentService.fetch(seedId, passkey);

        // 3. 处理文件名
        String filename = entity.getFileName();
        // A blank name falls back to the seed id, so seed 42 becomes 42.torrent.
        if (filename == null || filename.isBlank()) {
            filename = seedId + ".torrent";
        }
        // Appends the extension when it is missing, so readme becomes readme.torrent. The name is
        // then form-encoded, which writes spaces as +, and the replaceAll turns those into %20, so
        // my file.torrent becomes my%20file.torrent.
        if (!filename.toLowerCase().endsWith(".torrent")) {
            filename += ".torrent";
        }

        // 4. URL 编码（避免中文乱码）
        filename = URLEncoder.encode(filename, StandardCharsets.UTF_8)
                .replaceAll("\\+", "%20");

        // 5. 设置响应头（关键是 attachment）
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        // The length is the fetched byte count, which matches exactly what is written below.
        response.setContentLength(torrentBytes.length);
        response.setContentType("application/x-bittorrent");
        // attachment makes browsers save the file rather than display it, and the filename is the
        // percent-encoded name built above.
        response.setHeader("Content-Disposition", "attachment;filename=" + filename);

        // 6. 写入响应流
        response.getOutputStream().write(torrentBytes);
        // Flushing pushes the bytes to the client, and the stream is left for the container to
        // close.
        response.getOutputStream().flush();
    }
    @PostMapping("/{seed_id}/favorite-toggle")
    public Result favorite(@PathVariable("seed_id") Long seedId,
                           @RequestParam("user_id")Long userId){
         // The favorite is recorded against the session user, and the service builds the Result
         // itself. Without a login, getLoginIdAsLong throws and the caller gets the generic
         // failure result with no message.
         try {
             Long currentUserId = StpUtil.getLoginIdAsLong();
             return torrentService.favorite(seedId,currentUserId);
         }
         catch (Exception e){
             return  Result.error("失败: ");
         }
    }
    @GetMapping("/my-favorite")
    public Result getMyFavorite(@RequestParam("user_id")Long userId){
        // The favorites are read for the session user, and any exception, including a missing
        // login, collapses into the same generic failure.
        try {
            Long currentUserId = StpUtil.getLoginIdAsLong();
            return torrentService.getMyfavorite(currentUserId);
        }
        catch (Exception e){
            return  Result.error("失败: ");
        }

    }


    /**
     * As the only constructor, Spring uses it to create the controller, so the report repository
     * is set before any handler runs.
     */
    public TorrentController(final TorrentReportRepository torrentReportRepository) { // Spring 会自动注入 final 字段
        this.torrentReportRepository = torrentReportRepository;
    }
    /**
     *通过Tracker接收客户端的汇报
     * 本质还是http get请求（http://tracker.example.com/announce?info_hash=...&peer_id=...&port=...）
     * 服务器需要与客户端通过http协议交互
     */
    @GetMapping("/announce")
    public ResponseEntity<byte[]> announce(TrackerProtocol tp, HttpServletRequest request, @RequestParam("info_hash") String encodedInfoHash) {
        log.info("client report: {}", tp);
        // The success reply and the failure reply are built in this same map.
        HashMap<String, BEValue> map = new HashMap<>();
        // A blank reported ip falls back to the connection's remote address, which is then used to
        // match and advertise this peer.
        if (StrUtil.isBlank(tp.getIp())) {
            tp.setIp(request.getRemoteAddr());
        }
        // The info_hash is cut from the raw query string and decoded as ISO-8859-1, which maps
        // each byte 0-255 to one char, so getBytes gives back the original bytes. For example,
        // %12%ab becomes bytes 0x12 0xAB, which are then written as a hex string for lookup.
        try {
            //解码info_hash参数并进行处理
             //获取原始请求数据 获取查询字符串的部分。
            String info_hash = request.getQueryString().split("info_hash=")[1].split("&")[0];
            //使用 URLDecoder.decode 对 info_hash 进行解码
            info_hash = URLDecoder.decode(info_hash, StandardCharsets.ISO_8859_1);
            //解码后的字符串转换为 字节数组（byte[]），并使用 TorrentUtils.byteArrayToHexString 方法将字节数组转换为 16 进制字符串
            info_hash = TorrentUtils.byteArrayToHexString(info_hash.getBytes(StandardCharsets.ISO_8859_1));
            // The hex form replaces the raw value on tp, and the torrent is looked up by it next.
            tp.setInfo_hash(info_hash);

            //实现上传、下载、保种时间  计算各种值 参数一 userId;
                                 //参数二 peer_id 客户端会为每个用户分配一个唯一的随机字符串
                                 //参数三 info_hash
                                 //参数四 torrentId
                                 //参数五 up
                                 //参数六 down

            TorrentEntity torrent = torrentService.selectByInfoHash(tp.getInfo_hash());
            // An unknown hash throws, and the catch turns that into a bencoded failure reason.
            if (torrent == null) {
                throw new RuntimeException("种子不存在");
            }

            Long torrentId = torrent.getId();
            String peerId = tp.getPeer_id();

            // 2. 获取用户上传/下载量
            Integer userId = tp.getUserId();
            // passkey 必须是这个 userId 的（下载时写进 announce 地址），否则谁都能改别人的上传下载量
            Optional<Users> owner = Optional.ofNullable(request.getParameter("passkey")).flatMap(userRepository::findByPasskey);
            // The owner's id must equal the reported userId, so user 7's passkey sent with
            // userId=8 fails. A missing passkey, an unknown passkey and a missing userId all fail
            // the same way.
            if (owner.isEmpty() || userId == null || owner.get().getUserId() != userId.longValue()) {
                throw new RuntimeException("passkey 无效");
            }
            double uploaded = tp.getUploaded(); // 当前累计上传（字节）
            double downloaded = tp.getDownloaded(); // 当前累计下载（字节）

            // 3. 调用 TorrentService 计算并保存数据
            torrentService.processUploadDownload(
                    userId.longValue(),
                    peerId,
                    info_hash,
                    torrentId,
                    uploaded,
                    downloaded
            );

            //将 客户端的信息放入汇报数据表格
            //属性赋值 userId  torrentId
            TorrentReport logEntry = TorrentReport.builder()
                    .userId(tp.getUserId())
                    .torrentId(torrent.getId())
                    .peerId(tp.getPeer_id())
                    .infoHash(tp.getInfo_hash())
                    .build();

            // copyProperties runs after the builder and copies every matching tp property onto the
            // entry, so where names match, tp's values replace the builder's.
            BeanUtils.copyProperties(tp,logEntry);  //复制属性值
            // The report row is saved before the peer list is touched, so a failure here skips the
            // peer update and goes straight to the failure reply.
            torrentReportRepository.save(logEntry);

            // Locking on the controller makes announces for all torrents wait on each other, not
            // just those for one info hash.
            synchronized (this) {   //确保在多线程环境下对 peers 的操作是同步的，避免并发问题。
                // Each info hash gets its own list, created on its first announce.
                List<BEValue> peers = this.peers.computeIfAbsent(info_hash, k -> new Vector<>());
                // A stored peer matches when its ip and port equal the reported ones, whatever its
                // peer id. An entry that cannot be read counts as no match.
                Predicate<BEValue> isSelf = m-> {
                    try{
                        Map<String, BEValue> map1 = m.getMap();
                        return map1.get("ip").getString().equals(tp.getIp()) && map1.get("port").getInt() == tp.getPort();
                    }
                    catch (Exception e){
                        return false;
                    }
                };
                boolean isAdded = peers.stream().anyMatch(isSelf);
                log.info("client report: {}", tp);

                //构建响应报文
                map.put("interval", new BEValue(30));
                // Peers are sent as a list of dictionaries holding ip, peer id and port, not in
                // the compact byte form.
                map.put("peers", new BEValue(peers));
                peers.forEach(p -> {
                    try{
                        Map<String, BEValue> map1 = p.getMap();
                        log.info("Peer info: ip={}, port={}, id={}",
                                map1.get("ip").getString(),map1.get("port").getInt(),map1.get("peer id").getString());

                    }
                    catch(Exception e){
                        log.error("Print Peer info error",e);
                    }
                });

                //返回 peers 列表给客户端
                ByteBuffer bencode = BEncoder.bencode(map);
                // A stopped event removes every entry with this ip and port.
                if ("stopped".equals(request.getParameter("event"))) {
                    peers.removeIf(isSelf);   // 停止的客户端不再发给别人
                } else if (!isAdded) {
                    // Only peers not already listed are added, so repeated announces do not create
                    // duplicate entries.
                    log.info("New peer added.");
                    // The keys ip, peer id and port are the dictionary names the tracker protocol
                    // uses, and isSelf reads the same keys back.
                    Map<String, BEValue> p = new HashMap<>(3);
                    p.put("ip", new BEValue(tp.getIp()));
                    p.put("peer id", new BEValue(tp.getPeer_id()));
                    p.put("port", new BEValue(tp.getPort()));
                    peers.add(new BEValue(p));
                }

                return ResponseEntity.ok(bencode.array());
            }

        } catch (Exception e) {
            // A second try guards the error reply itself, since building or encoding it can throw
            // as well.
            try {
                String message = e.getMessage();
                // Replacing null with an empty string means the failure reason always has a value.
                message = (message == null) ? "" : message;
                log.error("announce error", e);
                // The reason is encoded as UTF-8 so that Chinese messages such as the passkey
                // error keep their characters. The map may already hold interval and peers if the
                // failure came after they were added.
                map.put("failure reason", new BEValue(message, "UTF-8"));
                return ResponseEntity.ok(BEncoder.bencode(map).array());
            } catch (Exception ex) {
                log.error("announce error ", ex);
            }
        }

        // Reached only when building the failure reply failed as well.
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body("Internal Server Error".getBytes());
    }

}
