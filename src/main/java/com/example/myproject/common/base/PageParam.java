/*
 * Carries paging input for list queries, checked by Bean Validation when the object is validated:
 * page and size are both required, page must be at least 1, and size must lie between 1 and 200.
 */
package com.example.myproject.common.base;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

public class PageParam {

    /**
     * 查询第几页
     */
    @NotNull(message = "page参数不能为空")
    @Min(value = 1, message = "page参数必须是数字或数值小于限制")
    protected Integer page;
    /**
     * 每页查询多少
     */
    @NotNull(message = "参数不能为空")
    @Min(value = 1, message = "参数必须是数字或数值小于限制")
    @Max(value = 200, message = "参数必须是数字或数值大于限制")
    protected Integer size;
    /**
     * 排序（列名和方向），只由子类在校验排序字段后设置
     */
    protected String orderBy;

    public PageParam() {
    }

    public Integer getPage() {
        return this.page;
    }

    public Integer getSize() {
        return this.size;
    }

    /**
     * orderBy has no setter here, so it can only be written through the protected field.
     */
    public String getOrderBy() {
        return this.orderBy;
    }

    public void setPage(final Integer page) {
        this.page = page;
    }

    public void setSize(final Integer size) {
        this.size = size;
    }

    /**
     * orderBy is left out of this text.
     */
    public String toString() {
        return "PageParam(page=" + this.getPage() + ", size=" + this.getSize() + ")";
    }
}
