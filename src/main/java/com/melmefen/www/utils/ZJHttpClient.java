/*
 * Runs HTTP POST and GET requests off the calling thread and delivers each result on the main
 * thread. A lazily created singleton owns a task executor, a pooled Apache HttpClient and a
 * main-looper Handler, all built by init. execute and executeGet wrap a request in a Runnable that
 * runs the blocking post or get on the executor, then posts the body text and a code to the
 * callback. Code 0 means success; otherwise it holds the non-2xx status or -1. The static context
 * must be set before init, and release tears everything down so the next execute rebuilds it.
 */
package com.melmefen.www.utils;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * 高级网络.
 */
public class ZJHttpClient {

    private static final String TAG = "ZJHttpClient";
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ZJHttpClient instance;
    public static Context context;
    public interface ZJHttpCallback {
        /**
         * response is the body text on success and null on failure; code is 0 on success, else the
         * HTTP status or -1; both tasks here pass null for errorMsg.
         */
        void onResponse(String response, int code, String errorMsg);
    }

    // 连接管理器
    private ClientConnectionManager connManager;
    // HttpClient
    private HttpClient client;
    // 异步请求部分
    private ZJTaskExecutor executor;
    private ZJHttpClient() {
    }

    /**
     * synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized ZJHttpClient getInstance() {
        if (instance == null) {
            instance = new ZJHttpClient();
        }

        return instance;
    }

    /**
     * Guards init so the executor, connection manager, client and handler are built once, until
     * release clears the flag.
     */
    private boolean is_inited_ = false;

    public void init() {
        if (!is_inited_) {
            executor = new ZJTaskExecutor("NIM_HTTP_TASK_EXECUTOR", new ZJTaskExecutor.Config(1, 3, 10 * 1000, true));
            HttpParams httpParams = new BasicHttpParams();
            // 最大连接数
            ConnManagerParams.setMaxTotalConnections(httpParams, MAX_CONNECTIONS);
            // 获取连接超时
            ConnManagerParams.setTimeout(httpParams, WAIT_TIMEOUT);
            // 每个路由的最大连接数(最大连接数的子集)
            ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(MAX_ROUTE_CONNECTIONS));
            // 连接超时
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
            // 请求超时
            HttpConnectionParams.setSoTimeout(httpParams, READ_TIMEOUT);
            // The thread-safe manager lets the executor threads share one client. Its limits are
            // 10 connections in total, 10 per route, 5 s to get a pooled connection, 5 s to
            // connect and 10 s of socket read timeout.
            connManager = new ThreadSafeClientConnManager(httpParams, SchemeRegistryFactory.createDefault());
            client = new DefaultHttpClient(connManager, httpParams);
            // 回调处理handler
            uiHandler = new Handler(context.getMainLooper());
            // Set last, so if anything above throws (for example with a null context) the next
            // execute tries init again.
            is_inited_ = true;
        }
    }

    /**
     * Shuts down the executor and closes all pooled connections; the old objects stay referenced
     * but unusable until init replaces them.
     */
    public void release() {
        if (executor != null) {
            executor.shutdown();
        }

        if (connManager != null) {
            connManager.shutdown();
        }

        client = null;
        // The next request initializes again.
        is_inited_ = false;
    }

    // 所有任务在ui线程中回调
    private Handler uiHandler;

    /**
     * 异步提交网络请求,数据存放在jsonBody的实现类中.
     */
    public void execute(String url, Map<String, String> headers, List<? extends NameValuePair> jsonBody, ZJHttpCallback callback) {
        // Lazy initialisation: the first POST, or the first one after release, builds the client
        // before submitting.
        if (!is_inited_) {
            init();
        }

        executor.execute(new ZJHttpTask(url, headers, jsonBody, callback));
    }

    public void executeGet(String url, Map<String, String> headers, ZJHttpCallback callback) {
        // Does not call init. Unless init or execute has already run with no release since, the
        // request is not submitted and the callback never fires.
        if (is_inited_)
            executor.execute(new ZJHttpTaskGet(url, headers, callback));
    }

    public class ZJHttpTaskGet implements Runnable {
        private String url;
        private Map<String, String> headers;
        private ZJHttpCallback callback;

        public ZJHttpTaskGet(String url, Map<String, String> headers, ZJHttpCallback callback) {
            this.url = url;
            this.headers = headers;
            this.callback = callback;
        }

        @Override
        public void run() {
            String response = null;
            // response stays null and the code stays 0 unless get returns a body or throws.
            int errorCode = 0;
            try {
                response = get(url, headers);
            } catch (ZJHttpException e) {
                // get turns every failure into ZJHttpException, so this catch sees status codes
                // and -1 errors alike.
                errorCode = e.getHttpCode();
            } finally {
                // Copied into final locals for the anonymous Runnable; because this is the finally
                // block, a callback is posted on success and on failure.
                final String res = response;
                final int code = errorCode;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null callback is allowed: the request still runs and its result is
                        // dropped.
                        if (callback != null) {
                            callback.onResponse(res, code, null);
                        }
                    }
                });
            }
        }
    }


    /**
     * 异步任务,提交网络请求并通知回调
     */
    public class ZJHttpTask implements Runnable {
        private String url;
        private Map<String, String> headers;
        private List<? extends NameValuePair> jsonBody;
        private ZJHttpCallback callback;

        public ZJHttpTask(String url, Map<String, String> headers, List<? extends NameValuePair> jsonBody, ZJHttpCallback callback) {
            this.url = url;
            this.headers = headers;
            this.jsonBody = jsonBody;
            this.callback = callback;
        }

        @Override
        public void run() {
            String response = null;
            int errorCode = 0;
            try {
                // Same flow as ZJHttpTaskGet.run, but calling post instead of get.
                response = post(url, headers, jsonBody);
            } catch (ZJHttpException e) {
                errorCode = e.getHttpCode();
            } finally {
                final String res = response;
                final int code = errorCode;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResponse(res, code, null);
                        }
                    }
                });
            }
        }
    }

    // 最大连接数
    public static final int MAX_CONNECTIONS = 10;

    // 获取连接超时
    public static final int WAIT_TIMEOUT = 5 * 1000;

    // 每个路由的最大连接数
    public static final int MAX_ROUTE_CONNECTIONS = 10;

    // 连接超时
    public static final int CONNECT_TIMEOUT = 5 * 1000;

    // 请求超时
    public static final int READ_TIMEOUT = 10 * 1000;


    /**
     * 同步提交post请求,这是一个全局方法,注意缓存.
     */
    private String post(String url, Map<String, String> headers, List<? extends NameValuePair> jsonBody) {
        // The catch at the end turns any exception in here into ZJHttpException, so callers handle
        // one unchecked type.
        try {

            HttpPost request = new HttpPost(url);
            // Sent as a plain header named charset, separate from Content-Type.
            request.addHeader("charset", "utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    request.addHeader(entry.getKey(), entry.getValue());
                }
            }

            HttpEntity entity = null;

            // Every form body starts with ts (current epoch milliseconds) and appkey, placed
            // before the caller's pairs.
            long ts = System.currentTimeMillis();
            String appkey = "YOUR_APP_KEY";
            List<NameValuePair> jsonParams = new ArrayList<>();

            jsonParams.add(new BasicNameValuePair("ts", ts + ""));
            jsonParams.add(new BasicNameValuePair("appkey", appkey));

            // 仅在有请求体时才发送表单
            if (jsonBody != null) {
                jsonParams.addAll(jsonBody);
                // Example: jsonBody [(id, 5)] gives the url-encoded body
                // ts=<millis>&appkey=<key>&id=5 in that order. A null jsonBody builds no entity,
                // so ts and appkey are not sent.
                entity = new UrlEncodedFormEntity(jsonParams, "utf-8");
            }


            if (entity != null) {
                request.setEntity(entity);
            }
            // Blocks the executor thread until the response arrives; a timeout from init becomes
            // an exception wrapped with code -1.
            HttpResponse response = client.execute(request);
            StatusLine status = response.getStatusLine();
            if (status == null) {
                LogUtils.e(TAG, "StatusLine is null");
                // With no status line the response cannot be classified, so it is reported with
                // code -1.
                throw new ZJHttpException();
            }

            int code = status.getStatusCode();

            // Only 2xx counts as success: 204 returns the body, while 304 or 500 throws with that
            // status as the code.
            if (code < 200 || code > 299) {
                // Reading the entity to its end releases the connection back to the pool before
                // the throw, so the connection can be reused.
                EntityUtils.consume(response.getEntity());
                throw new ZJHttpException(code);
            }
            // Decodes the body as UTF-8 when the response declares no charset.
            return EntityUtils.toString(response.getEntity(), "utf-8");
        } catch (Exception e) {
            // Status exceptions are rethrown as they are, so their code survives. Anything else
            // (I/O error, timeout, bad URL) is logged with its stack trace and wrapped with code
            // -1.
            if (e instanceof ZJHttpException) {
                throw (ZJHttpException) e;
            } else {
                LogUtils.e(TAG, "Post data error", e);
                throw new ZJHttpException(e);
            }
        }
    }

    /**
     * 同步提交get请求,这是一个全局方法,注意缓存.
     */
    private String get(String uri, Map<String, String> headers) {
        try {

            // Same header handling as post but with no body, so a GET carries no ts or appkey
            // parameters.
            HttpGet request = new HttpGet(uri);
            request.addHeader("charset", "utf-8");
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    request.addHeader(entry.getKey(), entry.getValue());
                }
            }


            HttpResponse response = client.execute(request);
            StatusLine status = response.getStatusLine();
            if (status == null) {
                LogUtils.e(TAG, "StatusLine is null");
                throw new ZJHttpException();
            }

            int code = status.getStatusCode();

            if (code < 200 || code > 299) {
                EntityUtils.consume(response.getEntity());
                throw new ZJHttpException(code);
            }
            return EntityUtils.toString(response.getEntity(), "utf-8");
        } catch (Exception e) {
            // Same conversion as in post, including its "Post data error" log text.
            if (e instanceof ZJHttpException) {
                throw (ZJHttpException) e;
            } else {
                LogUtils.e(TAG, "Post data error", e);
                throw new ZJHttpException(e);
            }
        }
    }
}
