/*
 * Wraps PageHelper so a caller calls startPage with the request's page, size and ordering, runs
 * exactly one query, then passes the returned list to getPage to turn its paging totals into a
 * response map.
 */
package com.example.myproject.common.base;

import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * PageHelper 分页：startPage 之后的第一条查询被分页
 */
public class PageUtil {

    public static void startPage(PageParam param) {
        PageHelper.startPage(param.getPage(), param.getSize(), param.getOrderBy());
    }

    public static Map<String, Object> getPage(List<?> list) {
        // PageInfo reads the page number, size and total from the list that the paged query
        // returned.
        PageInfo<?> info = new PageInfo<>(list);
        // LinkedHashMap keeps insertion order, so the JSON lists page, size, total and pages in
        // that order.
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("page", info.getPageNum());
        page.put("size", info.getPageSize());
        page.put("total", info.getTotal());
        page.put("pages", info.getPages());
        return page;
    }
}
