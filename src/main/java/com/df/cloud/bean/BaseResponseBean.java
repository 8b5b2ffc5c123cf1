package com.df.cloud.bean;

/**
 * An answer that the server sends as XML, decoded by HttpUtil.xml2obj: the root element
 * (response) becomes the response field, and its child elements the fields of T.
 */
public class BaseResponseBean<T> {
    private T response;

    public T getResponse() {
        return response;
    }

    /**
     * The error fields every XML answer carries: error_code 0 is success, -2 an ended session.
     */
    public static class Response {
        private int error_code;
        private String error_info;

        public int getError_code() {
            return error_code;
        }

        public String getError_info() {
            return error_info;
        }
    }
}
