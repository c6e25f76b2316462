/*
 * Wraps text, image, JSON, upload and binary-package requests for a module: each request method
 * can record an AbstractNetworkHelper under a key, hands the request to a lazily created
 * HttpClient, and turns each client callback into a Message. Three Handlers, one per request
 * family, receive those Messages on the thread whose Looper they were bound to when the module was
 * constructed. Each Handler calls the matching overridable hook first and then the helper stored
 * under the request's key. The helper map, the client and the network-availability flag are shared
 * by all requests of one instance. A ConnectionChangeReceiver is registered in beforeCreate and
 * unregistered in onDestroy; it keeps the availability flag current, reports changes through
 * onNetworkStatusChanged, and sets the client's default route to the system proxy on mobile data
 * or clears it on wifi.
 */
package com.gallenia.libs.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.HttpClient;
import com.gallenia.libs.network.HttpClientFactory;
import com.gallenia.libs.network.HttpDataResponseHandler;
import com.gallenia.libs.network.HttpImageResponseHandler;
import com.gallenia.libs.network.HttpJSONResponseHandler;
import com.gallenia.libs.network.HttpTextResponseHandler;
import com.gallenia.libs.network.HttpUploadResponseHandler;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.network.model.UploadModel;
import com.gallenia.libs.network.pkg.DataHeadImpl;
import com.gallenia.libs.network.pkg.DataPackageImpl;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

/**
 * <p>
 * 网络请求模块，用来对网络请求发送的统一封装
 * </p>
 *
 */
public abstract class NettingModule extends Module
{
    // 网络管理实例
    private HttpClient mHttpClient = null;
    // 网络变化广播
    private ConnectionChangeReceiver mConnectionChangeReceiver = null;
    // 是否已经联网
    private boolean mIsNetworkAvailable = false;
    // 用来存储网络监听回调对象，使用String作为key
    private Map<String, AbstractNetworkHelper> mLstNetworkHelpers = new HashMap<String, AbstractNetworkHelper>();

    // 数据传输请求开始
    private static final int MSG_DATA_START = 0;
    // 数据传输请求成功
    private static final int MSG_DATA_SUCCESS = 1;
    // 数据传输请求失败
    private static final int MSG_DATA_FAILURE = 2;
    // 数据解码失败
    private static final int MSG_DATA_DECODE_ERROR = 3;
    // 数据传输请求完成，不管成功失败都会执行
    private static final int MSG_DATA_FINISH = 4;
    // 下载流量增长
    private static final int MSG_DATA_TRAFFIC_IN = 5;
    // 上传流量增长
    private static final int MSG_DATA_TRAFFIC_OUT = 6;

    // HTTP请求开始
    private static final int MSG_HTTP_START = 0;
    // HTTP请求成功
    private static final int MSG_HTTP_SUCCESS = 1;
    // HTTP请求失败
    private static final int MSG_HTTP_FAILURE = 2;
    // HTTP请求结束，不管成功失败都会执行
    private static final int MSG_HTTP_FINISH = 3;

    // 上传开始
    private static final int MSG_UPLOAD_START = 0;
    // 上传成功
    private static final int MSG_UPLOAD_SUCCESS = 1;
    // 上传失败
    private static final int MSG_UPLOAD_FAILURE = 2;
    // 上传结束，不管成功失败都会执行
    private static final int MSG_UPLOAD_FINISH = 3;

    /**
     * 上传请求UI回调
     */
    private Handler mUploadHandler = new Handler()
    {
        // Dispatches upload events posted by requestUpload. The upload codes reuse the values 0 to
        // 3 that the HTTP codes also use, which works only because each family has its own
        // Handler; an upload code posted to mHttpHandler would run the wrong branch. Each branch
        // runs the module's hook before the helper, so a helper sees state the subclass has
        // already updated.
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            int what = msg.what;
            // Every message built by requestUpload carries the captured UploadModel as obj, so
            // this cast holds; a message with a null obj would fail at getSourceUrl.
            UploadModel reqModel = (UploadModel) msg.obj;
            String sourceUrl = reqModel.getSourceUrl();
            AbstractNetworkHelper helper = null;

            // Helpers are looked up by source URL, the key requestUpload stored them under; a
            // request sent with a null helper still reaches a helper registered earlier for the
            // same URL, because a map entry is only replaced and never cleared here.
            if (mLstNetworkHelpers.containsKey(sourceUrl))
            {
                helper = mLstNetworkHelpers.get(sourceUrl);
            }

            Bundle data = msg.getData();

            switch (what)
            {
                case MSG_UPLOAD_START:
                {
                    onUploadStart(reqModel);

                    if (helper != null)
                    {
                        helper.requestStart();
                    }

                    break;
                }
                case MSG_UPLOAD_SUCCESS:
                {
                    onUploadResponse(reqModel, data);

                    if (helper != null)
                    {
                        helper.requestSuccess();
                    }

                    break;
                }
                case MSG_UPLOAD_FAILURE:
                {
                    // requestUpload's failure callback always puts both "msg" and "code", and
                    // putString maps the key even when the error text is null, so this branch is
                    // taken and the real code is passed on; the code 0 branch applies only to a
                    // failure message without a "msg" key.
                    if (data.containsKey("msg"))
                    {
                        onUploadResponseError(reqModel, data.getInt("code"), data.getString("msg"));
                    }
                    else
                    {
                        onUploadResponseError(reqModel, 0, null);
                    }

                    if (helper != null)
                    {
                        helper.requestFailure();
                    }

                    break;
                }
                case MSG_UPLOAD_FINISH:
                {
                    // Posted for every upload whatever its outcome, so this is the place to
                    // release per-request UI state; for one Handler, messages sent in order are
                    // handled in that order, so finish comes after the success or failure the
                    // client reported first.
                    onUploadFinish(reqModel);

                    if (helper != null)
                    {
                        helper.requestFinish();
                    }

                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    };

    /**
     * HTTP请求UI回调
     */
    private Handler mHttpHandler = new Handler()
    {
        // Dispatches the start, success, failure and finish events of requestText, requestImage
        // and requestJson, which share this Handler and these codes. The success Bundle differs by
        // request kind: "data" is a String for text, a byte array for images and a parcelable
        // JsonData for JSON, so onHttpResponse must read "data" with the getter that fits the
        // request it receives.
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            int what = msg.what;
            // For success the model is the one the client passes back; for start, finish and
            // failure it is the model captured by the request method, so both must report the same
            // source URL for the helper lookup to find the same helper.
            HttpModel reqModel = (HttpModel) msg.obj;
            String sourceUrl = reqModel.getSourceUrl();
            AbstractNetworkHelper helper = null;

            if (mLstNetworkHelpers.containsKey(sourceUrl))
            {
                helper = mLstNetworkHelpers.get(sourceUrl);
            }

            Bundle data = msg.getData();

            switch (what)
            {
                case MSG_HTTP_START:
                {
                    onHttpStart(reqModel);

                    if (helper != null)
                    {
                        helper.requestStart();
                    }

                    break;
                }
                case MSG_HTTP_SUCCESS:
                {
                    // onHttpResponse receives the message's own Bundle, so the keys set by the
                    // request method ("data" and, for text and JSON, "cache") are what it can
                    // read.
                    onHttpResponse(reqModel, data);

                    if (helper != null)
                    {
                        helper.requestSuccess();
                    }

                    break;
                }
                case MSG_HTTP_FAILURE:
                {
                    // The HTTP failure callbacks always put "msg", so onHttpResponseError gets the
                    // client's error text, which may itself be null; the numeric code given to
                    // those callbacks is not forwarded to this hook.
                    if (data.containsKey("msg"))
                    {
                        onHttpResponseError(reqModel, data.getString("msg"));
                    }
                    else
                    {
                        onHttpResponseError(reqModel, null);
                    }

                    if (helper != null)
                    {
                        helper.requestFailure();
                    }

                    break;
                }
                case MSG_HTTP_FINISH:
                {
                    onHttpFinish(reqModel);

                    if (helper != null)
                    {
                        helper.requestFinish();
                    }

                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    };

    /**
     * 数据传输UI回调
     */
    private Handler mDataHandler = new Handler()
    {
        // Dispatches binary-package events from requestData. Unlike the other two Handlers it keys
        // helpers by the package's request type as text, for example type 12 becomes "12", so
        // concurrent packages of the same type share one helper. Decode errors reach the helper as
        // decodeFailure rather than requestFailure, and traffic counts go only to the hooks, never
        // to the helper.
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            int what = msg.what;
            DataPackageImpl reqModel = (DataPackageImpl) msg.obj;
            // On success obj is the package the client received, not the one sent, so the helper
            // is found only if the received package reports the same request type; a reply of type
            // 13 to a request of type 12 would skip the helper stored under "12".
            String key = String.valueOf(reqModel.getRequestType());
            AbstractNetworkHelper helper = null;

            if (mLstNetworkHelpers.containsKey(key))
            {
                helper = mLstNetworkHelpers.get(key);
            }

            Bundle data = msg.getData();

            switch (what)
            {
                case MSG_DATA_START:
                {
                    onDataStart(reqModel);

                    if (helper != null)
                    {
                        helper.requestStart();
                    }

                    break;
                }
                case MSG_DATA_SUCCESS:
                {
                    onDataResponse(reqModel);

                    if (helper != null)
                    {
                        helper.requestSuccess();
                    }

                    break;
                }
                case MSG_DATA_FAILURE:
                {
                    // Message.getData creates an empty Bundle when none was set, as for the
                    // success message, so the null check passes on messages from requestData and
                    // the containsKey test decides which call is made.
                    if (data != null && data.containsKey("msg"))
                    {
                        onDataResponseError(reqModel, data.getString("msg"));
                    }
                    else
                    {
                        onDataResponseError(reqModel, null);
                    }

                    if (helper != null)
                    {
                        helper.requestFailure();
                    }

                    break;
                }
                case MSG_DATA_DECODE_ERROR:
                {
                    if (data != null && data.containsKey("msg"))
                    {
                        onDataDecodeError(reqModel, data.getString("msg"));
                    }
                    else
                    {
                        onDataDecodeError(reqModel, null);
                    }

                    // This branch notifies the helper through decodeFailure only and posts no
                    // finish message itself; whether a finish event follows depends on which
                    // callbacks the client calls.
                    if (helper != null)
                    {
                        helper.decodeFailure();
                    }

                    break;
                }
                case MSG_DATA_FINISH:
                {
                    onDataFinish(reqModel);

                    if (helper != null)
                    {
                        helper.requestFinish();
                    }

                    break;
                }
                case MSG_DATA_TRAFFIC_IN:
                {
                    // Traffic values are forwarded as given, one message per client callback; a
                    // missing "traffic" key still calls the hook, with 0.
                    if (data != null && data.containsKey("traffic"))
                    {
                        onTrafficIn(data.getLong("traffic"), reqModel);
                    }
                    else
                    {
                        onTrafficIn(0L, reqModel);
                    }

                    break;
                }
                case MSG_DATA_TRAFFIC_OUT:
                {
                    if (data != null && data.containsKey("traffic"))
                    {
                        onTrafficOut(data.getLong("traffic"), reqModel);
                    }
                    else
                    {
                        onTrafficOut(0L, reqModel);
                    }

                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    };

    /**
     * <p>
     * 获得HTTP网络请求管理实例
     * </p>
     *
     * @return HTTP网络请求管理实例
     */
    protected HttpClient getHttpClient()
    {
        // Created on the first call with this module as context and then cached, so all request
        // methods, setHttpProxy and onDestroy use the same client; if the factory returns null,
        // the next call asks it again.
        if (mHttpClient == null)
        {
            mHttpClient = HttpClientFactory.getInstance().createHttpClient(this);
        }

        return mHttpClient;
    }

    /**
     * Registers the connectivity receiver before the module is created, at most once per instance
     * since the field is checked first. If registerReceiver throws, the exception is dropped while
     * the field still holds the receiver, so no retry happens and the unregister in onDestroy runs
     * inside its own catch.
     */
    @Override
    protected void beforeCreate(Bundle savedInstanceState)
    {
        if (null == mConnectionChangeReceiver)
        {
            mConnectionChangeReceiver = new ConnectionChangeReceiver();
            IntentFilter filter = new IntentFilter();
            // Only CONNECTIVITY_ACTION is listened for; the receiver queries wifi and mobile state
            // itself on each broadcast and never reads the intent's extras.
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            try
            {
                // 注册一个广播接收器，用来监听网络变化
                registerReceiver(mConnectionChangeReceiver, filter);
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * <p>
     * 发送文本数据请求
     * </p>
     *
     * @param requestModel 请求参数实例
     * @param helper       回调句柄
     */
    protected void requestText(final HttpModel requestModel, AbstractNetworkHelper helper)
    {
        // The helper is stored under this request's URL, so one helper can serve several URLs. A
        // new helper for a URL that is already mapped replaces the old one.
        if (helper != null)
        {
            String key = requestModel.getSourceUrl();
            mLstNetworkHelpers.put(key, helper);
        }

        // The callbacks below only build Messages and post them, so the hooks and the helper run
        // on mHttpHandler's thread rather than on whichever thread the client calls back on.
        // Start, finish and failure reuse the captured requestModel, while success posts the model
        // the client returns.
        getHttpClient().requestTextData(requestModel, new HttpTextResponseHandler()
        {
            @Override
            public void onRequestSuccess(HttpModel request, String xml)
            {
                Message msg = new Message();
                msg.obj = request;
                Bundle bundle = new Bundle();
                bundle.putString("data", xml);
                // cache false marks text fetched from the network; the cache callback below sends
                // the same success code with cache true, so both paths reach onHttpResponse and
                // only this flag tells them apart.
                bundle.putBoolean("cache", false);
                msg.setData(bundle);
                msg.what = MSG_HTTP_SUCCESS;
                mHttpHandler.sendMessage(msg);
            }

            @Override
            public void onRequestSuccessFromCache(HttpModel request, String xml)
            {
                Message msg = new Message();
                msg.obj = request;
                Bundle bundle = new Bundle();
                bundle.putString("data", xml);
                bundle.putBoolean("cache", true);
                msg.setData(bundle);
                msg.what = MSG_HTTP_SUCCESS;
                mHttpHandler.sendMessage(msg);
            }

            @Override
            public void onRequestStart()
            {
                Message msg = new Message();
                msg.obj = requestModel;
                msg.what = MSG_HTTP_START;
                mHttpHandler.sendMessage(msg);
            }

            @Override
            public void onRequestFinish()
            {
                Message msg = new Message();
                msg.obj = requestModel;
                msg.what = MSG_HTTP_FINISH;
                mHttpHandler.sendMessage(msg);
            }

            @Override
            public void onRequestFailure(int code, String error)
            {
                Message msg = new Message();
                msg.obj = requestModel;
                Bundle bundle = new Bundle();
                // The code argument is dropped here; only the error string reaches
                // onHttpResponseError.
                bundle.putString("msg", error);
                msg.setData(bundle);
                msg.what = MSG_HTTP_FAILURE;
                mHttpHandler.sendMessage(msg);
            }

        });
    }

    /**
     * <p>
     * 发送图片请求
     * </p>
     *
     * @param requestModel 请求参数实例
     * @param helper       回调句柄
     */
    protected void requestImage(final HttpModel requestModel, AbstractNetworkHelper helper)
    {
        // Same keying and replacement rule as requestText: the helper goes under the source URL,
        // replacing any helper already stored for that URL.
        if (helper != null)
        {
            String key = requestModel.getSourceUrl();
            mLstNetworkHelpers.put(key, helper);
        }

        getHttpClient().requestImageData(requestModel, new HttpImageResponseHandler()
        {
            @Override
            public void onRequestSuccess(HttpModel request, byte[] data)
            {
                Message msg = new Message();

                msg.obj = request;

                // The image bytes travel under "data" with no "cache" flag, so getBoolean("cache")
                // in onHttpResponse yields its default false for images.
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", data);
                msg.setData(bundle);

                msg.what = MSG_HTTP_SUCCESS;
                mHttpHandler.sendMessage(msg);
            }

            @Override
            public void onRequestStart()
            {
                Message msg = new Message();
                msg.obj = requestModel;
                msg.what = MSG_HTTP_START;
                mHttpHandler.sendMessage(msg);
            }

            @Override
            public void onRequestFinish()
            {
                Message msg = new Message();
                msg.obj = requestModel;
                msg.what = MSG_HTTP_FINISH;
                mHttpHandler.sendMessage(msg);
            }

            @Override
            public void onRequestFailure(int code, String error)
            {
                Message msg = new Message();
                msg.obj = requestModel;
                Bundle bundle = new Bundle();
                bundle.putString("msg", error);
                msg.setData(bundle);
                msg.what = MSG_HTTP_FAILURE;
                mHttpHandler.sendMessage(msg);
            }

        });
    }

    /**
     * <p>
     * 发送JSON请求
     * </p>
     *
     * @param requestModel 请求参数实例
     * @param helper       回调句柄
     */
    protected void requestJson(final JsonModel requestModel, AbstractNetworkHelper helper)
    {
        // Keyed by URL like the other HTTP requests, so a text and a JSON request to one URL share
        // a single helper slot and the later call replaces the earlier helper.
        if (helper != null)
        {
            String key = requestModel.getSourceUrl();
            mLstNetworkHelpers.put(key, helper);
        }

        getHttpClient().requestJsonData(requestModel, new HttpJSONResponseHandler()
        {

            @Override
            public void onRequestSuccess(JsonModel request, JsonData jsonData)
            {
                Message msg = new Message();
                msg.what = MSG_HTTP_SUCCESS;
                msg.obj = request;
                Bundle bundle = new Bundle();
                // JsonData goes into the Bundle as a Parcelable, so the hook reads it back with
                // getParcelable("data").
                bundle.putParcelable("data", jsonData);
                bundle.putBoolean("cache", false);
                msg.setData(bundle);
                mHttpHandler.sendMessage(msg);
            }

            @Override
            public void onRequestSuccessFromCache(JsonModel request, JsonData jsonData)
            {
                Message msg = new Message();
                msg.what = MSG_HTTP_SUCCESS;
                msg.obj = request;
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", jsonData);
                bundle.putBoolean("cache", true);
                msg.setData(bundle);
                mHttpHandler.sendMessage(msg);
            }

            @Override
            public void onRequestStart()
            {
                Message msg = new Message();
                msg.obj = requestModel;
                msg.what = MSG_HTTP_START;
                mHttpHandler.sendMessage(msg);
            }

            @Override
            public void onRequestFinish()
            {
                Message msg = new Message();
                msg.obj = requestModel;
                msg.what = MSG_HTTP_FINISH;
                mHttpHandler.sendMessage(msg);
            }

            @Override
            public void onRequestFailure(int code, String error)
            {
                Message msg = new Message();
                msg.obj = requestModel;
                Bundle bundle = new Bundle();
                bundle.putString("msg", error);
                msg.setData(bundle);
                msg.what = MSG_HTTP_FAILURE;
                mHttpHandler.sendMessage(msg);
            }

        });
    }

    /**
     * <p>
     * 发送文件上传请求
     * </p>
     *
     * @param requestModel 请求参数实例
     * @param helper       回调句柄
     */
    protected void requestUpload(final UploadModel requestModel, AbstractNetworkHelper helper)
    {
        // Upload results go to mUploadHandler, not mHttpHandler, so they reach the onUpload hooks;
        // the helper is still keyed by source URL, so an upload and an HTTP request to the same
        // URL replace each other's helper.
        if (helper != null)
        {
            String key = requestModel.getSourceUrl();
            mLstNetworkHelpers.put(key, helper);
        }

        getHttpClient().requestUpload(requestModel, new HttpUploadResponseHandler()
        {
            @Override
            public void onRequestSuccess(String data)
            {
                // The client passes only the response text here, so every upload message, success
                // included, carries the captured requestModel.
                Message msg = new Message();
                msg.obj = requestModel;
                Bundle bundle = new Bundle();
                bundle.putString("data", data);
                msg.setData(bundle);
                msg.what = MSG_UPLOAD_SUCCESS;
                mUploadHandler.sendMessage(msg);
            }

            @Override
            public void onRequestFailure(int code, String error)
            {
                Message msg = new Message();
                msg.obj = requestModel;
                Bundle bundle = new Bundle();
                bundle.putString("msg", error);
                // The code is kept for uploads, unlike the HTTP and data failures, because
                // onUploadResponseError takes it as a parameter.
                bundle.putInt("code", code);
                msg.setData(bundle);
                msg.what = MSG_UPLOAD_FAILURE;
                mUploadHandler.sendMessage(msg);
            }

            @Override
            public void onRequestStart()
            {
                Message msg = new Message();
                msg.obj = requestModel;
                msg.what = MSG_UPLOAD_START;
                mUploadHandler.sendMessage(msg);
            }

            @Override
            public void onRequestFinish()
            {
                Message msg = new Message();
                msg.obj = requestModel;
                msg.what = MSG_UPLOAD_FINISH;
                mUploadHandler.sendMessage(msg);
            }

        });
    }

    /**
     * <p>
     * 发送数据传输请求
     * </p>
     *
     * @param urlString 请求地址
     * @param reqPkg    请求数据包
     * @param helper    回调句柄
     */
    protected void requestData(String urlString, final DataPackageImpl reqPkg, AbstractNetworkHelper helper)
    {
        // Binary packages are keyed by request type rather than URL, so urlString plays no part in
        // helper lookup; two calls with the same type and different URLs share one helper, and the
        // later one replaces it.
        if (helper != null)
        {
            String key = String.valueOf(reqPkg.getRequestType());
            mLstNetworkHelpers.put(key, helper);
        }

        getHttpClient().requestBinaryData(urlString, reqPkg, new HttpDataResponseHandler()
        {
            @Override
            public void onDecodeFailure(String message, DataHeadImpl header)
            {
                // The DataHeadImpl header is not forwarded; the message carries only the sent
                // package and the decode text.
                Message msg = new Message();
                msg.obj = reqPkg;
                Bundle bundle = new Bundle();
                bundle.putString("msg", message);
                msg.setData(bundle);
                msg.what = MSG_DATA_DECODE_ERROR;
                mDataHandler.sendMessage(msg);
            }

            @Override
            public void onRequestSuccess(DataPackageImpl client_received_pkg)
            {
                Message msg = new Message();
                // The received package replaces reqPkg as obj, so onDataResponse gets the reply;
                // no Bundle is attached to this message.
                msg.obj = client_received_pkg;
                msg.what = MSG_DATA_SUCCESS;
                mDataHandler.sendMessage(msg);
            }

            @Override
            public void onRequestStart()
            {
                Message msg = new Message();
                msg.what = MSG_DATA_START;
                msg.obj = reqPkg;
                mDataHandler.sendMessage(msg);
            }

            @Override
            public void onRequestFinish()
            {
                Message msg = new Message();
                msg.what = MSG_DATA_FINISH;
                msg.obj = reqPkg;
                mDataHandler.sendMessage(msg);
            }

            @Override
            public void onRequestFailure(int errorCode, String errorString)
            {
                Message msg = new Message();
                msg.obj = reqPkg;
                Bundle bundle = new Bundle();
                bundle.putString("msg", errorString);
                msg.setData(bundle);
                msg.what = MSG_DATA_FAILURE;
                mDataHandler.sendMessage(msg);
            }

            @Override
            public void onTrafficIn(long traffic)
            {
                // Each traffic callback posts its own message, so many small increments become as
                // many onTrafficIn calls on the handler thread.
                Message msg = new Message();
                msg.what = MSG_DATA_TRAFFIC_IN;
                msg.obj = reqPkg;
                Bundle bundle = new Bundle();
                bundle.putLong("traffic", traffic);
                msg.setData(bundle);
                mDataHandler.sendMessage(msg);
            }

            @Override
            public void onTrafficOut(long traffic)
            {
                Message msg = new Message();
                msg.what = MSG_DATA_TRAFFIC_OUT;
                msg.obj = reqPkg;
                Bundle bundle = new Bundle();
                bundle.putLong("traffic", traffic);
                msg.setData(bundle);
                mDataHandler.sendMessage(msg);
            }

        });
    }

    /**
     * <p>
     * http请求成功时执行
     * </p>
     *
     * @param requestModel    请求参数实例
     * @param backgroundBundle 请求结果
     */
    protected void onHttpResponse(HttpModel requestModel, Bundle backgroundBundle)
    {

    }

    /**
     * <p>
     * http请求失败时执行
     * </p>
     *
     * @param requestModel 请求参数实例
     * @param message     错误描述
     */
    protected void onHttpResponseError(HttpModel requestModel, String message)
    {

    }

    /**
     * <p>
     * http开始请求时执行
     * </p>
     *
     * @param requestModel 请求参数实例
     */
    protected void onHttpStart(HttpModel requestModel)
    {

    }

    /**
     * <p>
     * http完成请求时执行
     * </p>
     *
     * @param requestModel 请求参数实例
     */
    protected void onHttpFinish(HttpModel requestModel)
    {

    }

    /**
     * <p>
     * 当下载流量变更时执行
     * </p>
     *
     * @param traffic 流量变化值
     * @param pkg     网络数据传输包
     */
    protected void onTrafficIn(long traffic, DataPackageImpl pkg)
    {

    }

    /**
     * <p>
     * 当上传流量变更时执行
     * </p>
     *
     * @param traffic 流量变化值
     * @param pkg     网络数据传输包
     */
    protected void onTrafficOut(long traffic, DataPackageImpl pkg)
    {

    }

    /**
     * <p>
     * 当网络状态发生变更时执行
     * </p>
     *
     * @param available   网络是否可用
     * @param networkType 网络类型
     */
    protected abstract void onNetworkStatusChanged(boolean available, int networkType);

    /**
     * <p>
     * 上传文件成功执行
     * </p>
     *
     * @param requestModel 请求参数实例
     * @param bundle      回调消息包
     */
    protected void onUploadResponse(UploadModel requestModel, Bundle bundle)
    {

    }

    /**
     * <p>
     * 上传文件失败时执行
     * </p>
     *
     * @param requestModel 请求参数实例
     * @param code        错误码
     * @param message     错误描述
     */
    protected void onUploadResponseError(UploadModel requestModel, int code, String message)
    {

    }

    /**
     * <p>
     * 上传请求开始时执行
     * </p>
     *
     * @param requestModel 请求参数实例
     */
    protected void onUploadStart(UploadModel requestModel)
    {

    }

    /**
     * <p>
     * 上传请求结束时执行，不管失败、成功均会执行
     * </p>
     *
     * @param requestModel 请求参数实例
     */
    protected void onUploadFinish(UploadModel requestModel)
    {

    }

    /**
     * <p>
     * 自定义数据请求成功时回调函数
     * </p>
     *
     * @param pkg 传输包
     */
    protected void onDataResponse(DataPackageImpl pkg)
    {

    }

    /**
     * <p>
     * 自定义数据请求失败时回调函数
     * </p>
     *
     * @param pkg     传输包
     * @param message 错误描述
     */
    protected void onDataResponseError(DataPackageImpl pkg, String message)
    {

    }

    /**
     * <p>
     * 自定义数据请求开始执行
     * </p>
     *
     * @param pkg 传输包
     */
    protected void onDataStart(DataPackageImpl pkg)
    {

    }

    /**
     * <p>
     * 自定义数据请求结束时执行，不管失败、成功均会执行
     * </p>
     *
     * @param pkg 传输包
     */
    protected void onDataFinish(DataPackageImpl pkg)
    {

    }

    /**
     * <p>
     * 自定义数据解码失败执行
     * </p>
     *
     * @param pkg     传输包
     * @param message 错误描述
     */
    protected void onDataDecodeError(DataPackageImpl pkg, String message)
    {

    }

    /**
     * Unregisters the receiver, lets the base class finish its teardown, then asks the client's
     * proxy to cancel requests for this module. Messages already posted to the three Handlers are
     * not removed here, so hooks may still run after this method returns. Calling getHttpClient
     * here creates a client when no request was ever made, so the null check only matters when the
     * factory returns null.
     */
    @Override
    protected void onDestroy()
    {
        try
        {
            // 卸载网络状态监听广播
            if (mConnectionChangeReceiver != null)
            {
                // Unregistering a receiver that was never registered, as when registration failed
                // in beforeCreate, throws; the catch swallows it so super.onDestroy and the
                // cancellation still run.
                unregisterReceiver(mConnectionChangeReceiver);
            }
        }
        catch (Exception e)
        {
        }

        super.onDestroy();

        HttpClient httpClient = getHttpClient();
        
        if (httpClient != null)
        {
            httpClient.getHttpClientProxy().cancelRequests(this, true);
        }
    }

    /**
     * <p>
     * 检测网络是否可用
     * </p>
     *
     * @return 网络状态
     */
    public boolean isNetworkAvailable()
    {
        // Reflects the last broadcast the receiver handled; it starts false, stays false until the
        // first connectivity broadcast arrives, and is not reset when the receiver is
        // unregistered.
        return this.mIsNetworkAvailable;
    }

    /**
     * <p>
     * 当网络发生变化后设置代理
     * </p>
     */
    private void setHttpProxy(boolean isWifi)
    {
        // Any failure, including a DefaultHttpClient that is null, is caught and printed, so a
        // proxy update never throws out of onReceive.
        try
        {
            // 加载HTTP请求管理实例
            HttpClient httpClient = getHttpClient();
            DefaultHttpClient defaultHttpClient = httpClient.getDefaultHttpClient();

            if (defaultHttpClient == null)
            {
                // Caught by the catch below and printed; the proxy parameter stays as it was.
                throw new RuntimeException("YMHttpClient.setHttpProxy httpClient is null.");
            }

            // 加载网络变化后的HOST地址，如果当前没有使用代理，将显示空
            String host = Proxy.getDefaultHost();
            // 加载网络变化后的端口号，如果当前没有使用代理，将显示-1
            int port = Proxy.getDefaultPort();
            // 加载网络变化后之前代理设置的参数，设置其中的代理
            HttpParams param = defaultHttpClient.getParams();

            if (param != null)
            {
                // "http.route.default-proxy" is Apache HttpClient's default-proxy route parameter.
                // The proxy applies only off wifi and only when the system reports a host.
                // Example: on mobile with host h and port 8080, the route becomes HttpHost(h,
                // 8080); on wifi, or with a null host and port -1, the parameter is set to null
                // and requests go direct.
                if (host != null && !isWifi)
                {
                    // 当前使用代理，将代理设置到网络访问对象
                    param.setParameter("http.route.default-proxy", new HttpHost(host, port));
                }
                else
                {
                    // 当前使用WIFI网络或没有代理，取消代理设置
                    param.setParameter("http.route.default-proxy", null);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * <p>
     * 广播接收器，用来监听网络状态变化
     * </p>
     */
    class ConnectionChangeReceiver extends BroadcastReceiver
    {
        // Logcat关键字
        final String TAG = "ConnectionChangeReceiver";

        /**
         * Runs for each connectivity broadcast on the thread the receiver was registered for and
         * reads the live wifi and mobile NetworkInfo, wifi first, so with both connected the
         * module reports wifi. The type passed on is 1 for wifi and 0 for mobile, the same values
         * as ConnectivityManager.TYPE_WIFI and TYPE_MOBILE; a lost connection also reports 0.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Tracer.D(TAG, "网络状态改变");

            // 获取系统通信对象
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // getNetworkInfo can return null on devices without that radio. A missing mobile radio
            // counts as not connected; for wifi the resulting exception is caught, and the
            // availability flag keeps its previous value.
            try
            {
                // 加载WIFI网络状态
                NetworkInfo.State wifiState = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();

                if (NetworkInfo.State.CONNECTED == wifiState)
                {
                    Tracer.D(TAG, "正在使用WIFI网络...");
                    mIsNetworkAvailable = true;
                    // The subclass is told before setHttpProxy runs, so a request started inside
                    // onNetworkStatusChanged is handed to the client before the proxy parameter
                    // changes.
                    onNetworkStatusChanged(true, 1);
                    setHttpProxy(true);
                }
                else
                {
                    // 加载运营商网络状态
                    NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    NetworkInfo.State mobileState = mobileInfo != null ? mobileInfo.getState() : null;

                    if (NetworkInfo.State.CONNECTED == mobileState)
                    {
                        Tracer.D(TAG, "正在使用手机网络...");
                        mIsNetworkAvailable = true;
                        onNetworkStatusChanged(true, 0);
                        setHttpProxy(false);
                    }
                    else
                    {
                        // With neither network connected the proxy parameter is left as it was; it
                        // changes again only when wifi or mobile next connects.
                        mIsNetworkAvailable = false;
                        onNetworkStatusChanged(false, 0);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
}
