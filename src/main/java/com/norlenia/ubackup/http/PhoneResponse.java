/*
 * Same envelope shape as BaseResponse, with status, code, message, typed data and paging counters,
 * kept as a separate generic type.
 */
package com.norlenia.ubackup.http;

//平台返回数据
public class PhoneResponse<T> {
    public String status;
    public int code;
    public String message;
    public T data;
    public Page page;

    public class Page {
        public int pageSize;
        public int totalPage;
        public int startRow;
        public int currentPage;
        public int totalRow;
    }

}
