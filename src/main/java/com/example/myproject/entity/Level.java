/*
 * JPA entity mapped to the level table, one row per level, holding the thresholds tied to that
 * level (experience, share ratio, uploaded GB, seeding hours) and a permissions string. The
 * persistence provider fills and reads the fields through the getters and setters below. The key
 * has no generation strategy, so the caller must assign levelId before saving.
 */
package com.example.myproject.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity // 标记为 JPA 实体类
@Table(name = "level") // 指定映射的数据库表名
public class Level {

    @Id // 标记为主键
    @Column(name = "level_id") // 映射数据库字段 level_id
    private Long levelId;

    @Column(name = "level_name", nullable = false) // 映射数据库字段 level_name，不允许为空
    private String levelName;

    /**
     * The boxed Long can hold null in memory even though the column is declared not null, so set
     * it before saving.
     */
    @Column(name = "required_experience", nullable = false) // 映射数据库字段 required_experience，不允许为空
    private Long requiredExperience;

    /**
     * None of the three Float thresholds is declared not null, so a level may leave any of them
     * null; callers comparing against them must check for null before unboxing.
     */
    @Column(name = "required_share_ratio") // 映射数据库字段 required_share_ratio
    private Float requiredShareRatio;

    @Column(name = "required_upload_gb") // 映射数据库字段 required_upload_gb
    private Float requiredUploadGb;

    @Column(name = "required_seeding_hours") // 映射数据库字段 required_seeding_hours
    private Float requiredSeedingHours;

    /**
     * Kept as one free-form string; nothing here parses or checks its format.
     */
    @Column(name = "permissions") // 映射数据库字段 permissions
    private String permissions;

    // getters 和 setters 方法

    public Long getLevelId() {
        return levelId;
    }

    public void setLevelId(Long levelId) {
        this.levelId = levelId;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public Long getRequiredExperience() {
        return requiredExperience;
    }

    public void setRequiredExperience(Long requiredExperience) {
        this.requiredExperience = requiredExperience;
    }

    public Float getRequiredShareRatio() {
        return requiredShareRatio;
    }

    public void setRequiredShareRatio(Float requiredShareRatio) {
        this.requiredShareRatio = requiredShareRatio;
    }

    public Float getRequiredUploadGb() {
        return requiredUploadGb;
    }

    public void setRequiredUploadGb(Float requiredUploadGb) {
        this.requiredUploadGb = requiredUploadGb;
    }

    public Float getRequiredSeedingHours() {
        return requiredSeedingHours;
    }

    public void setRequiredSeedingHours(Float requiredSeedingHours) {
        this.requiredSeedingHours = requiredSeedingHours;
    }

    public String getPermissions() {
        return permissions;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }
}
