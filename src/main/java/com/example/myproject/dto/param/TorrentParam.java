/*
 * Holds torrent list filters and turns a requested sort into a PageHelper ORDER BY clause:
 * getOrderKey maps a field name to its column, validOrder checks that result and writes orderBy,
 * and buildLike wraps the keyword for a LIKE match.
 */
package com.example.myproject.dto.param;

import cn.hutool.core.util.ReflectUtil;
import cn.hutool.core.util.StrUtil;

import com.example.myproject.common.base.PageParam;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 种子列表查询条件：关键字、分类、排序和分页
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TorrentParam extends PageParam {

    // 关键字，模糊匹配标题、文件名和标签
    private String keyword;

    private String category;

    // 排序字段，实体的属性名
    private String orderKey;

    // asc 或 desc，默认 desc
    private String orderType;

    /**
     * 排序字段对应的列名：没有排序字段时为 null，不是该实体的属性时为空串
     */
    public String getOrderKey(Class<?> entityClass) {
        if (StrUtil.isBlank(orderKey)) {
            return null;
        }
        // Example: uploadCount on TorrentEntity gives upload_count, while an unknown name gives an
        // empty string that validOrder rejects, so only real field names reach SQL.
        return ReflectUtil.hasField(entityClass, orderKey) ? StrUtil.toUnderlineCase(orderKey) : "";
    }

    public void validOrder(String column) {
        if (column == null) {
            this.orderBy = null;
            return;
        }
        if (column.isEmpty()) {
            throw new IllegalArgumentException("不支持的排序字段: " + orderKey);
        }
        // Any orderType other than asc, null included, sorts descending: upload_count DESC.
        this.orderBy = column + ("asc".equalsIgnoreCase(orderType) ? " ASC" : " DESC");
    }

    public void buildLike() {
        // Example: hd becomes %hd%; a blank keyword is left unchanged.
        if (StrUtil.isNotBlank(keyword)) {
            keyword = "%" + keyword + "%";
        }
    }
}
