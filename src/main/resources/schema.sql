-- 启动时执行；表已存在时不改动
ALTER DATABASE CHARACTER SET utf8mb4;

CREATE TABLE IF NOT EXISTS user (
    user_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(100) NOT NULL,
    email VARCHAR(255) NOT NULL,
    password VARCHAR(255) NOT NULL,
    role VARCHAR(50),
    invite_count INT NOT NULL DEFAULT 0,
    level BIGINT NOT NULL DEFAULT 2,
    avatar_url VARCHAR(500),
    registration_date DATETIME,
    registration_time DATETIME,
    gender VARCHAR(20),
    description TEXT,
    hobbies VARCHAR(500),
    current_experience INT NOT NULL DEFAULT 0,
    current_seeding_hours FLOAT NOT NULL DEFAULT 0,
    upload_count DOUBLE NOT NULL DEFAULT 0,
    download_count DOUBLE NOT NULL DEFAULT 0,
    share_rate FLOAT NOT NULL DEFAULT 0,
    user_points INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS user_invite_code (
    invite_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    invite_code VARCHAR(64) NOT NULL,
    is_used BOOLEAN NOT NULL DEFAULT FALSE,
    created_at DATETIME
);

CREATE TABLE IF NOT EXISTS friend_relation (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    friend_id BIGINT NOT NULL,
    create_time DATETIME
);

CREATE TABLE IF NOT EXISTS user_follow (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    follower_id BIGINT NOT NULL,
    followed_id BIGINT NOT NULL,
    follow_time DATETIME
);

CREATE TABLE IF NOT EXISTS user_messages (
    message_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    sender_id BIGINT NOT NULL,
    receiver_id BIGINT NOT NULL,
    content TEXT,
    time DATETIME
);

CREATE TABLE IF NOT EXISTS post (
    post_no BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    title VARCHAR(255),
    post_content TEXT,
    image_url TEXT,
    post_time DATETIME,
    post_like_num INT NOT NULL DEFAULT 0,
    post_collect_num INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS comments (
    comment_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    post_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL,
    content TEXT,
    is_anonymous BOOLEAN,
    likes_count INT,
    reply_count INT,
    comment_time DATETIME,
    parent_comment BIGINT
);

CREATE TABLE IF NOT EXISTS likes (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    post_no BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS collections (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    post_no BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS user_dynamic (
    dynamic_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    title VARCHAR(255),
    content TEXT,
    image_url TEXT,
    time DATETIME,
    likes_count INT NOT NULL DEFAULT 0,
    comments_count INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS dynamic_comment (
    comment_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    dynamic_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL,
    comment_content TEXT,
    comment_time DATETIME,
    parent_comment_id BIGINT
);

CREATE TABLE IF NOT EXISTS dynamic_likes (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    dynamic_id BIGINT NOT NULL,
    like_time DATETIME
);

CREATE TABLE IF NOT EXISTS `group` (
    group_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    group_name VARCHAR(255),
    description TEXT,
    create_time DATETIME,
    user_id BIGINT,
    member_count INT NOT NULL DEFAULT 0,
    category VARCHAR(100),
    cover_image VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS group_members (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    group_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS group_post (
    group_post_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    group_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL,
    title VARCHAR(255),
    content TEXT,
    image TEXT,
    time DATETIME,
    like_count INT NOT NULL DEFAULT 0,
    comment_count INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS group_comments (
    comment_id BIGINT AUTO_INCREMENT PRIMARY KEY,
    group_post_id BIGINT NOT NULL,
    user_id BIGINT,
    content TEXT,
    time DATETIME
);

CREATE TABLE IF NOT EXISTS level (
    level_id BIGINT PRIMARY KEY,
    level_name VARCHAR(100) NOT NULL,
    required_experience BIGINT NOT NULL,
    required_share_ratio FLOAT,
    required_upload_gb FLOAT,
    required_seeding_hours FLOAT,
    permissions VARCHAR(500)
);

CREATE TABLE IF NOT EXISTS experience_history (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    experience_change INT,
    source VARCHAR(255),
    update_time DATETIME
);

CREATE TABLE IF NOT EXISTS task (
    task_id VARCHAR(64) PRIMARY KEY,
    title VARCHAR(255),
    description TEXT,
    reward_experience INT NOT NULL DEFAULT 0,
    reward_points INT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS user_task_status (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT NOT NULL,
    task_id VARCHAR(64) NOT NULL,
    status VARCHAR(50),
    current_progress FLOAT NOT NULL DEFAULT 0,
    current_experience INT,
    current_points INT,
    is_reward_claimed BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS torrent (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    info_hash VARCHAR(64) NOT NULL,
    file_name VARCHAR(255),
    title VARCHAR(255),
    description TEXT,
    category VARCHAR(100),
    tags VARCHAR(255),
    image_url VARCHAR(500),
    size BIGINT,
    uploader VARCHAR(64),
    torrent_file LONGBLOB,
    upload_count DOUBLE NOT NULL DEFAULT 0,
    download_count DOUBLE NOT NULL DEFAULT 0
);

-- TorrentMapper.selectByInfoHash 读的是 torrents
CREATE OR REPLACE VIEW torrents AS SELECT * FROM torrent;

CREATE TABLE IF NOT EXISTS torrent_favorite (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    torrent_id BIGINT NOT NULL,
    user_id BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS TorrentReport (
    id INT AUTO_INCREMENT PRIMARY KEY,
    userId INT,
    torrentId BIGINT,
    peerId VARCHAR(255),
    infoHash VARCHAR(64),
    uploaded BIGINT,
    downloaded BIGINT,
    reportTime DATETIME
);

CREATE TABLE IF NOT EXISTS promotion (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    description TEXT,
    start_time DATETIME,
    end_time DATETIME,
    discount_percentage DOUBLE,
    applicable_torrent_ids JSON,
    create_time DATETIME,
    update_time DATETIME,
    is_deleted BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE IF NOT EXISTS audit_record (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    torrent_id BIGINT,
    upload DOUBLE,
    download DOUBLE,
    create_time DATETIME
);

CREATE TABLE IF NOT EXISTS banned_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    reason VARCHAR(255),
    create_time DATETIME
);

CREATE TABLE IF NOT EXISTS suspicious_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id BIGINT,
    reason VARCHAR(255),
    speed_kbs DOUBLE,
    create_time DATETIME
);

CREATE TABLE IF NOT EXISTS verification_token (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    token VARCHAR(255),
    email VARCHAR(255)
);

-- 后加的约束：新库和旧库（表已存在）都在这里补上；MySQL 没有 ADD ... IF NOT EXISTS，先查再执行
-- 同一个种子只能上传一次
SET @ddl = IF(EXISTS (SELECT 1 FROM information_schema.statistics WHERE table_schema = DATABASE()
        AND table_name = 'torrent' AND index_name = 'info_hash'),
    'DO 0', 'ALTER TABLE torrent ADD UNIQUE KEY info_hash (info_hash)');
PREPARE ddl FROM @ddl;
EXECUTE ddl;

-- 删帖子时连同它的评论一起删（先清掉已删帖子留下的评论）
DELETE FROM comments WHERE post_id NOT IN (SELECT post_no FROM post);
SET @ddl = IF(EXISTS (SELECT 1 FROM information_schema.table_constraints WHERE table_schema = DATABASE()
        AND table_name = 'comments' AND constraint_name = 'fk_comments_post'),
    'DO 0', 'ALTER TABLE comments ADD CONSTRAINT fk_comments_post FOREIGN KEY (post_id) REFERENCES post (post_no) ON DELETE CASCADE');
PREPARE ddl FROM @ddl;
EXECUTE ddl;

-- 用户的 passkey（下载的种子里带着它，/seeds/announce 凭它认人）
SET @ddl = IF(EXISTS (SELECT 1 FROM information_schema.columns WHERE table_schema = DATABASE()
        AND table_name = 'user' AND column_name = 'passkey'),
    'DO 0', 'ALTER TABLE user ADD COLUMN passkey VARCHAR(32) UNIQUE');
PREPARE ddl FROM @ddl;
EXECUTE ddl;
