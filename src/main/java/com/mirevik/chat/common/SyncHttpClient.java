/*
 * Provides an HTTP client subclass of AbstractHttpClient whose constructors pass a connect timeout
 * and a read timeout up to the superclass. It supplies its own overrides of the superclass's post
 * operations for binary, JSON, multipart, form-parameter, text and translate requests.
 */
package com.mirevik.chat.common;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 同步Http Client
 */
public class SyncHttpClient extends AbstractHttpClient {

    public SyncHttpClient(int connectTimeout, int readTimeout) {
        super(connectTimeout, readTimeout);
    }

    /**
     * The default timeouts are 8000 for connect and 20000 for read, in whatever unit
     * AbstractHttpClient uses, and the call chains through the two-argument constructor.
     */
    public SyncHttpClient() {
        this(8000, 20000);
    }

    @Override
    public void postBinary(final String url, final Map<String, String> header, final byte[] data,
                           final String mimeType, final HttpResponseHandler handler) {

    }

    @Override
    public void postJSON(final String url, final JSONObject json, final String charset, final HttpResponseHandler handler) {

    }

    @Override
    public void postMultiparts(final String url, final Multiparts data, final String charset, final HttpResponseHandler handler) {

    }

    @Override
    public void postParams(final String url, final RequestParams params, final String charset, final HttpResponseHandler handler) {

    }

    @Override
    public void postText(final String url, final Map<String, String> header, final String text, final HttpResponseHandler handler) {

    }

    @Override
    public void postTranslate(String url, RequestParams params, String charset, HttpResponseHandler handler) {

    }
}
