/*
 * Builds the uniform response envelope: the ok variants set code 0 with a fixed success message
 * and attach data, optionally with the paging map from PageUtil.getPage, while error sets code 1
 * with the caller's message.
 */
package com.example.myproject.common.base;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 统一返回结果：code 为 0 表示成功
 */
@Data
public class Result {

    private int code;

    private String msg;

    private Object data;

    private Map<String, Object> page;

    public static Result ok() {
        // Passing null leaves data null in the serialized body.
        return ok(null);
    }

    public static Result ok(Object data) {
        Result result = success("操作成功");
        result.setData(data);
        return result;
    }

    /**
     * Used for list endpoints: data holds the rows and page holds the metadata built after the
     * paged query.
     */
    public static Result ok(List<?> list, Map<String, Object> page) {
        Result result = ok(list);
        result.setPage(page);
        return result;
    }

    public static Result success(String msg) {
        Result result = new Result();
        result.setCode(0);
        result.setMsg(msg);
        return result;
    }

    public static Result error(String msg) {
        Result result = new Result();
        // Only 1 is produced for failures here; callers test against 0 for success.
        result.setCode(1);
        result.setMsg(msg);
        return result;
    }
}
