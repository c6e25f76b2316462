/*
 * Base dialog fragment that lets subclasses build their view, take arguments and load data, then
 * run text, image, JSON, binary and upload requests through one lazily created HttpClient. Each
 * request method can register an AbstractNetworkHelper in mLstNetworkHelpers. It then gives the
 * client a response handler that turns each callback into a Message carrying the request model or
 * data package and a Bundle. Three Handler fields are created with the dialog, so they are bound
 * to the Looper of the constructing thread. They receive those messages, look the helper up again
 * by the same key, call the matching overridable on* hook and then notify the helper. Lifecycle
 * hooks (onDialogResume, onDialogDestory) and optional dismiss and cancel listeners sit on top of
 * the DialogFragment callbacks.
 */
package com.gallenia.libs.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.module.Module;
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
import com.gallenia.libs.page.PageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses implement initDialog to set a content view and initData to fill it; every other hook
 * defaults to doing nothing.
 */
public abstract class CustomDialog extends DialogFragment
{
    /**
     * View that onCreateView returns; it stays null unless a subclass calls setContentView, and
     * findViewById and findViewByTag dereference it without a check.
     */
    protected View mContentView = null;

    /**
     * Gate for printLog; false by default and changed through needPrintLog.
     */
    private boolean mNeedPrintLog = false;

    /**
     * Captured in onCreateView so setContentView(int) can inflate; null before the first
     * onCreateView.
     */
    private LayoutInflater mInflater = null;

    /**
     * Parent passed to onCreateView, reused as the inflation root in setContentView(int).
     */
    private ViewGroup mPageContainer = null;

    /**
     * Optional listeners forwarded from onDismiss and onCancel; either may stay null.
     */
    private DialogInterface.OnDismissListener mDismissListener = null;
    private DialogInterface.OnCancelListener  mCancelListener  = null;

    /**
     * Set only by the Fragment or FragmentActivity constructors and used by show(); the
     * no-argument constructor leaves it null.
     */
    private FragmentManager mFragmentManager = null;

    /**
     * Created on first use by getHttpClient and shared by every later request of this dialog.
     */
    private HttpClient mHttpClient = null;

    // keyed by source url, or by request type for binary data requests
    private Map<String, AbstractNetworkHelper> mLstNetworkHelpers = new HashMap<String, AbstractNetworkHelper>();

    /**
     * Leaves mFragmentManager null, so a dialog built this way needs show(FragmentManager, String)
     * with an explicit manager.
     */
    public CustomDialog()
    {
    }

    /**
     * The manager is read once, here; an unattached fragment reports null, which leaves show()
     * without a manager.
     */
    public CustomDialog(final Fragment fragment)
    {
        mFragmentManager = fragment.getFragmentManager();
    }

    /**
     * Uses the activity's support FragmentManager for later calls to show().
     */
    public CustomDialog(final FragmentActivity activity)
    {
        mFragmentManager = activity.getSupportFragmentManager();
    }

    /**
     * Relies on the inflater stored by onCreateView, so it works only from initDialog onward;
     * before that mInflater is null.
     */
    public void setContentView(final int layoutId)
    {
        mContentView = mInflater.inflate(layoutId, mPageContainer);
    }

    /**
     * Lets a subclass supply a view it built itself; whatever is set when initData returns is the
     * view onCreateView hands back.
     */
    public void setContentView(final View view)
    {
        mContentView = view;
    }

    /**
     * Searches only inside mContentView, not the whole dialog window.
     */
    public View findViewById(final int id)
    {
        return mContentView.findViewById(id);
    }

    public View findViewByTag(final Object tag)
    {
        return mContentView.findViewWithTag(tag);
    }

    /**
     * Falls back to the host activity before a content view exists; the result is null when there
     * is neither a view nor an attached activity.
     */
    public Context getContext()
    {
        return null == mContentView ? getActivity() : mContentView.getContext();
    }

    /**
     * Final, so subclasses customise creation through initDialog, receiveData and initData rather
     * than by overriding this.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mInflater = inflater;
        // Window features must be requested before content is added to the dialog window, so the
        // title bar is removed ahead of initDialog building the view.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mPageContainer = container;
        // initDialog runs first so the views exist before receiveData and initData fill them.
        initDialog();
        // getArguments is null when no arguments Bundle was set; the default receiveData ignores
        // its input either way.
        receiveData(getArguments());
        initData();
        printLog("onCreateDialog");
        // Null when the subclass never set a content view.
        return mContentView;
    }

    /**
     * Hook for the arguments Bundle, called once per onCreateView after initDialog and before
     * initData.
     */
    protected void receiveData(final Bundle data)
    {

    }

    /**
     * Logs under the subclass's simple class name, so a subclass FooDialog logs as "FooDialog",
     * and only after needPrintLog(true).
     */
    private void printLog(final String msg)
    {
        if (mNeedPrintLog)
        {
            Tracer.V(this.getClass().getSimpleName(), msg);
        }
    }

    /**
     * The host activity must implement Module; a non-Module host throws IllegalArgumentException,
     * and so does a detached dialog, because a null activity fails instanceof.
     */
    public Module getModule()
    {
        final FragmentActivity activity = this.getActivity();
        if (activity instanceof Module)
        {
            return (Module) activity;
        }
        throw new IllegalArgumentException("not available module!");
    }

    /**
     * Tag used by show(), taken from this instance's hash code so separate dialog instances
     * normally get separate tags in the FragmentManager.
     */
    public String getStackKey()
    {
        return String.valueOf(this.hashCode());
    }

    /**
     * Inherits the Module requirement of getModule and throws the same exception.
     */
    public PageManager getPageManager()
    {
        return getModule().getPageManager();
    }

    public void show()
    {
        // Dispatches to the overridden show(FragmentManager, String), so any failure, including a
        // null mFragmentManager, is discarded and the dialog simply does not appear.
        show(mFragmentManager, getStackKey());
    }

    /**
     * Called from onCreateView; an implementation has to call setContentView here for onCreateView
     * to return a view.
     */
    protected abstract void initDialog();

    /**
     * Called after receiveData, when both the arguments and the views are available.
     */
    protected abstract void initData();

    /**
     * Called from onDismiss after the DialogFragment has handled the dismissal and before the
     * external dismiss listener.
     */
    protected void onDialogDestory()
    {
        printLog("onDialogDestory");
    }

    /**
     * Called from the final onResume after the superclass has resumed.
     */
    protected void onDialogResume()
    {
        printLog("onDialogResume");
    }

    @Override
    public final void onResume()
    {
        super.onResume();
        onDialogResume();
    }

    /**
     * Order: superclass dismissal, then the onDialogDestory hook, then the listener registered
     * with setOnDismissListener.
     */
    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        super.onDismiss(dialog);
        onDialogDestory();
        if (null != mDismissListener)
        {
            mDismissListener.onDismiss(dialog);
        }
    }

    /**
     * Only forwards to the registered cancel listener; the Dialog follows a cancel with a dismiss,
     * so onDismiss and its listener run as well.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (null != mCancelListener)
        {
            mCancelListener.onCancel(dialog);
        }
    }

    /**
     * Plain dismiss, which leads on to onDismiss and the dismiss hooks.
     */
    public void finish()
    {
        this.dismiss();
    }

    public void setOnDismissListener(final DialogInterface.OnDismissListener dismissListener)
    {
        this.mDismissListener = dismissListener;
    }

    public void setOnCancelListener(final DialogInterface.OnCancelListener cancelListener)
    {
        mCancelListener = cancelListener;
    }

    /**
     * Turns printLog output on or off for messages logged after the call.
     */
    public void needPrintLog(final boolean need)
    {
        mNeedPrintLog = need;
    }

    /**
     * Returns the back-stack id from the superclass, or -1 when it throws IllegalStateException;
     * the exception itself is discarded.
     */
    @Override
    public int show(final FragmentTransaction transaction, final String tag)
    {
        int result = -1;
        try
        {
            result = super.show(transaction, tag);
        } catch (final IllegalStateException e)
        {

        }
        return result;
    }

    /**
     * Any exception from the superclass is discarded, so callers get no signal that the dialog
     * failed to show.
     */
    @Override
    public void show(FragmentManager manager, String tag)
    {
        try
        {
            super.show(manager, tag);
        } catch (Exception e)
        {
        }
    }

    /**
     * Created once and then returned unchanged, even if the context changes later; getContext
     * already prefers the content view's context and falls back to the activity.
     */
    public HttpClient getHttpClient()
    {
        if (null == mHttpClient)
        {
            if (null == getContext())
            {
                mHttpClient = HttpClientFactory.getInstance().createHttpClient(getActivity());
            } else
            {
                mHttpClient = HttpClientFactory.getInstance().createHttpClient(getContext());
            }
        }
        return mHttpClient;
    }


    /**
     * Registers the helper under the request's source URL, then starts the request; each callback
     * becomes a message for mHttpHandler, which runs the onHttp* hooks. A second request to the
     * same URL replaces the first helper in the map, so both requests then report to the later
     * one.
     */
    protected void requestText(final HttpModel requestModel, final AbstractNetworkHelper networkHelper)
    {
        if (null != networkHelper)
        {
            final String key = requestModel.getSourceUrl();
            mLstNetworkHelpers.put(key, networkHelper);
        }

        // The anonymous handler captures requestModel: start, finish and failure messages carry
        // that captured model, while the success callbacks send the model the client passes back.
        getHttpClient().requestTextData(requestModel, new HttpTextResponseHandler()
        {
            // Success Bundle: "data" holds the text and "cache" is false; onHttpResponse receives
            // this Bundle unchanged.
            @Override
            public void onRequestSuccess(final HttpModel requestModel, final String strData)
            {
                final Message message = new Message();
                message.obj = requestModel;
                final Bundle bundle = new Bundle();
                bundle.putString("data", strData);
                bundle.putBoolean("cache", false);
                message.setData(bundle);
                message.what = MSG_HTTP_SUCCESS;
                mHttpHandler.sendMessage(message);
            }

            // Same message as a network success but with "cache" true, so onHttpResponse can tell
            // a cached answer apart.
            @Override
            public void onRequestSuccessFromCache(final HttpModel requestModel, final String strData)
            {
                final Message message = new Message();
                message.obj = requestModel;
                final Bundle bundle = new Bundle();
                bundle.putString("data", strData);
                bundle.putBoolean("cache", true);
                message.setData(bundle);
                message.what = MSG_HTTP_SUCCESS;
                mHttpHandler.sendMessage(message);
            }

            // No Bundle is attached; getData on the receiving side then yields an empty Bundle.
            @Override
            public void onRequestStart()
            {
                final Message message = new Message();
                message.obj = requestModel;
                message.what = MSG_HTTP_START;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestFinish()
            {
                final Message message = new Message();
                message.obj = requestModel;
                message.what = MSG_HTTP_FINISH;
                mHttpHandler.sendMessage(message);
            }

            // Failure Bundle: "msg" holds the content and "code" the error code; mHttpHandler
            // reads both back when "msg" is present.
            @Override
            public void onRequestFailure(final int code, final String content)
            {
                final Message message = new Message();
                message.obj = requestModel;
                final Bundle bundle = new Bundle();
                bundle.putString("msg", content);
                bundle.putInt("code", code);
                message.setData(bundle);
                message.what = MSG_HTTP_FAILURE;
                mHttpHandler.sendMessage(message);
            }
        });
    }

    /**
     * Image variant of requestText with the same helper keying and mHttpHandler routing. Success
     * carries the bytes under "data" and sets no "cache" key, so bundle.getBoolean("cache") in
     * onHttpResponse reads false.
     */
    protected void requestImage(final HttpModel requestModel, final AbstractNetworkHelper networkHelper)
    {
        if (null != networkHelper)
        {
            final String key = requestModel.getSourceUrl();
            mLstNetworkHelpers.put(key, networkHelper);
        }
        getHttpClient().requestImageData(requestModel, new HttpImageResponseHandler()
        {
            @Override
            public void onRequestSuccess(final HttpModel requestModel, final byte[] content)
            {
                final Message message = new Message();
                message.obj = requestModel;
                final Bundle bundle = new Bundle();
                bundle.putByteArray("data", content);
                message.setData(bundle);
                message.what = MSG_HTTP_SUCCESS;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestStart()
            {
                final Message message = new Message();
                message.obj = requestModel;
                message.what = MSG_HTTP_START;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestFinish()
            {
                final Message message = new Message();
                message.obj = requestModel;
                message.what = MSG_HTTP_FINISH;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestFailure(final int code, final String content)
            {
                final Message message = new Message();
                message.obj = requestModel;
                final Bundle bundle = new Bundle();
                bundle.putString("msg", content);
                bundle.putInt("code", code);
                message.setData(bundle);
                message.what = MSG_HTTP_FAILURE;
                mHttpHandler.sendMessage(message);
            }
        });
    }

    /**
     * JSON variant whose messages go to the same mHttpHandler and onHttp* hooks; the JsonData
     * travels as a Parcelable under "data" with the same "cache" flag as text.
     */
    protected void requestJson(final JsonModel requestModel, final AbstractNetworkHelper networkHelper)
    {
        if (null != networkHelper)
        {
            final String key = requestModel.getSourceUrl();
            mLstNetworkHelpers.put(key, networkHelper);
        }

        getHttpClient().requestJsonData(requestModel, new HttpJSONResponseHandler()
        {
            @Override
            public void onRequestSuccess(final JsonModel requestModel, final JsonData jsonData)
            {
                final Message message = new Message();
                message.what = MSG_HTTP_SUCCESS;
                message.obj = requestModel;
                final Bundle bundle = new Bundle();
                bundle.putParcelable("data", jsonData);
                bundle.putBoolean("cache", false);
                message.setData(bundle);
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestSuccessFromCache(final JsonModel requestModel, final JsonData jsonData)
            {
                final Message message = new Message();
                message.what = MSG_HTTP_SUCCESS;
                message.obj = requestModel;
                final Bundle bundle = new Bundle();
                bundle.putParcelable("data", jsonData);
                bundle.putBoolean("cache", true);
                message.setData(bundle);
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestStart()
            {
                final Message message = new Message();
                message.obj = requestModel;
                message.what = MSG_HTTP_START;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestFinish()
            {
                final Message message = new Message();
                message.obj = requestModel;
                message.what = MSG_HTTP_FINISH;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestFailure(final int code, final String content)
            {
                final Message message = new Message();
                message.obj = requestModel;
                final Bundle bundle = new Bundle();
                bundle.putString("msg", content);
                bundle.putInt("code", code);
                message.setData(bundle);
                message.what = MSG_HTTP_FAILURE;
                mHttpHandler.sendMessage(message);
            }
        });
    }

    /**
     * Binary request keyed by the package's request type as a string, not by URL: for request type
     * 7 the helper is stored under "7", and any other package of type 7 shares that slot. Every
     * callback goes to mDataHandler with a DataPackageImpl as obj.
     */
    protected void requestData(final String url, final DataPackageImpl dataPackage, final AbstractNetworkHelper networkHelper)
    {
        if (null != networkHelper)
        {
            final String key = String.valueOf(dataPackage.getRequestType());
            mLstNetworkHelpers.put(key, networkHelper);
        }
        getHttpClient().requestBinaryData(url, dataPackage, new HttpDataResponseHandler()
        {
            // The parameter shadows the captured dataPackage, so success sends the package the
            // client returns, and onDataResponse receives that one.
            @Override
            public void onRequestSuccess(final DataPackageImpl dataPackage)
            {
                final Message message = new Message();
                message.obj = dataPackage;
                message.what = MSG_DATA_SUCCESS;
                mDataHandler.sendMessage(message);
            }

            // Byte counts travel under "traffic"; these messages reach onTrafficIn and
            // onTrafficOut but never the helper.
            @Override
            public void onTrafficIn(final long traffic)
            {
                final Message message = new Message();
                message.what = MSG_DATA_TRAFFIC_IN;
                message.obj = dataPackage;
                final Bundle bundle = new Bundle();
                bundle.putLong("traffic", traffic);
                message.setData(bundle);
                mDataHandler.sendMessage(message);
            }

            @Override
            public void onTrafficOut(final long traffic)
            {
                final Message message = new Message();
                message.what = MSG_DATA_TRAFFIC_OUT;
                message.obj = dataPackage;
                final Bundle bundle = new Bundle();
                bundle.putLong("traffic", traffic);
                message.setData(bundle);
                mDataHandler.sendMessage(message);
            }

            @Override
            public void onRequestStart()
            {
                final Message message = new Message();
                message.what = MSG_DATA_START;
                message.obj = dataPackage;
                mDataHandler.sendMessage(message);
            }

            @Override
            public void onRequestFinish()
            {
                final Message message = new Message();
                message.what = MSG_DATA_FINISH;
                message.obj = dataPackage;
                mDataHandler.sendMessage(message);
            }

            @Override
            public void onRequestFailure(final int errorCode, final String errorMsg)
            {
                final Message message = new Message();
                message.obj = dataPackage;
                final Bundle bundle = new Bundle();
                bundle.putString("msg", errorMsg);
                bundle.putInt("code", errorCode);
                message.setData(bundle);
                message.what = MSG_DATA_FAILURE;
                mDataHandler.sendMessage(message);
            }

            // Only the message text is forwarded; readHead is not put in the Bundle, so
            // onDataDecodeError never receives it.
            @Override
            public void onDecodeFailure(final String msg, final DataHeadImpl readHead)
            {
                final Message message = new Message();
                message.obj = dataPackage;
                final Bundle bundle = new Bundle();
                bundle.putString("msg", msg);
                message.setData(bundle);
                message.what = MSG_DATA_DECODE_ERROR;
                mDataHandler.sendMessage(message);
            }
        });
    }

    /**
     * Upload path with the helper keyed by source URL, as in requestText; messages go to
     * mUploadHandler and the onUpload* hooks.
     */
    protected void requestUpload(final UploadModel uploadModel, final AbstractNetworkHelper helper)
    {
        if (null != helper)
        {
            String key = uploadModel.getSourceUrl();
            mLstNetworkHelpers.put(key, helper);
        }
        getHttpClient().requestUpload(uploadModel, new HttpUploadResponseHandler()
        {
            // The reply text goes under "data"; uploads have no cache flag.
            @Override
            public void onRequestSuccess(final String result)
            {
                final Message message = new Message();
                message.obj = uploadModel;
                final Bundle bundle = new Bundle();
                bundle.putString("data", result);
                message.setData(bundle);
                message.what = MSG_UPLOAD_SUCCESS;
                mUploadHandler.sendMessage(message);
            }

            @Override
            public void onRequestStart()
            {
                final Message message = new Message();
                message.obj = uploadModel;
                message.what = MSG_UPLOAD_START;
                mUploadHandler.sendMessage(message);
            }

            @Override
            public void onRequestFinish()
            {
                final Message message = new Message();
                message.obj = uploadModel;
                message.what = MSG_UPLOAD_FINISH;
                mUploadHandler.sendMessage(message);
            }

            @Override
            public void onRequestFailure(final int code, final String message)
            {
                final Message msg = new Message();
                msg.obj = uploadModel;
                final Bundle bundle = new Bundle();
                bundle.putString("msg", message);
                bundle.putInt("code", code);
                msg.setData(bundle);
                msg.what = MSG_UPLOAD_FAILURE;
                mUploadHandler.sendMessage(msg);
            }
        });
    }

    // //////////////////////////////////////////////////////////////////////////
    // UploadStatus
    // //////////////////////////////////////////////////////////////////////////
    protected void onUploadStart(final UploadModel uploadModel)
    {
    }

    /**
     * Runs on mUploadHandler's thread for MSG_UPLOAD_FINISH, before the helper's requestFinish.
     */
    protected void onUploadFinish(final UploadModel uploadModel)
    {
    }

    /**
     * The Bundle holds the reply text under "data".
     */
    protected void onUploadResponse(final UploadModel uploadModel, final Bundle bundle)
    {
    }

    /**
     * code is 0 and message null only when the failure message carried no "msg" key.
     */
    protected void onUploadResponseError(final UploadModel uploadModel, final int code, final String message)
    {
    }

    /**
     * Upload message codes; the values overlap with the HTTP and data codes, which is harmless
     * because each group is sent only to its own Handler.
     */
    private static final int MSG_UPLOAD_START   = 0;
    private static final int MSG_UPLOAD_SUCCESS = 1;
    private static final int MSG_UPLOAD_FAILURE = 2;
    private static final int MSG_UPLOAD_FINISH  = 3;
    /**
     * Built when the dialog is constructed, so the no-argument Handler binds to that thread's
     * Looper, and upload hooks run there whatever thread the HttpClient calls back on.
     */
    private Handler mUploadHandler = new Handler()
    {
        @Override
        public void handleMessage(final android.os.Message msg)
        {
            super.handleMessage(msg);
            final int what = msg.what;
            // obj is the UploadModel set by requestUpload; its source URL recovers the helper
            // registered there.
            final UploadModel uploadModel = (UploadModel) msg.obj;

            final String key = uploadModel.getSourceUrl();
            final AbstractNetworkHelper helper;
            // Requests made with a null helper have no entry and run only the hooks; entries are
            // never removed, so a helper stays registered after its request ends.
            if (mLstNetworkHelpers.containsKey(key))
            {
                helper = mLstNetworkHelpers.get(key);
            } else
            {
                helper = null;
            }
            // getData does not return null; messages sent without a Bundle yield an empty one.
            Bundle bundle = msg.getData();
            switch (what)
            {
                // Each case calls the subclass hook first and only then the helper.
                case MSG_UPLOAD_START:
                    onUploadStart(uploadModel);
                    if (null != helper)
                    {
                        helper.requestStart();
                    }
                    break;
                case MSG_UPLOAD_FINISH:
                    onUploadFinish(uploadModel);
                    if (null != helper)
                    {
                        helper.requestFinish();
                    }
                    break;
                case MSG_UPLOAD_SUCCESS:
                    onUploadResponse(uploadModel, bundle);
                    if (null != helper)
                    {
                        helper.requestSuccess();
                    }
                    break;
                case MSG_UPLOAD_FAILURE:
                    // containsKey is true even when the stored message is null, so failures sent
                    // by requestUpload take the first branch; the fallback passes code 0 and null.
                    if (bundle.containsKey("msg"))
                    {
                        onUploadResponseError(uploadModel, bundle.getInt("code"), bundle.getString("msg"));
                    } else
                    {
                        onUploadResponseError(uploadModel, 0, null);
                    }
                    if (null != helper)
                    {
                        helper.requestFailure();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // //////////////////////////////////////////////////////////////////////////
    // HTTP Request and Response
    // //////////////////////////////////////////////////////////////////////////
    protected void onHttpStart(final HttpModel requestModel)
    {
    }

    protected void onHttpFinish(final HttpModel requestModel)
    {
    }

    /**
     * bundle holds "data" (a String, byte array or JsonData, depending on the request) and, for
     * text and JSON, "cache".
     */
    protected void onHttpResponse(final HttpModel responseModel, final Bundle bundle)
    {
    }

    /**
     * code is 0 and message null only for failure messages without "msg".
     */
    protected void onHttpResponseError(final HttpModel responseModel, final int code, final String message)
    {
    }

    /**
     * HTTP message codes 0 to 3, declared out of numeric order; they match the upload values but
     * go to a different Handler.
     */
    private static final int MSG_HTTP_START = 0;
    private static final int MSG_HTTP_FAILURE = 2;
    private static final int MSG_HTTP_FINISH = 3;
    private static final int MSG_HTTP_SUCCESS = 1;
    /**
     * Shared by requestText, requestImage and requestJson, and bound to the constructing thread's
     * Looper like the upload handler.
     */
    private Handler mHttpHandler = new Handler()
    {
        @Override
        public void handleMessage(android.os.Message msg)
        {
            super.handleMessage(msg);
            int what = msg.what;
            HttpModel requestModel = (HttpModel) msg.obj;

            // Lookup by source URL, matching how the three HTTP request methods register their
            // helpers.
            String key = requestModel.getSourceUrl();
            AbstractNetworkHelper helper;
            if (mLstNetworkHelpers.containsKey(key))
            {
                helper = mLstNetworkHelpers.get(key);
            } else
            {
                helper = null;
            }
            Bundle bundle = msg.getData();
            switch (what)
            {
                case MSG_HTTP_START:
                    onHttpStart(requestModel);
                    if (null != helper)
                    {
                        helper.requestStart();
                    }
                    break;
                case MSG_HTTP_FINISH:
                    onHttpFinish(requestModel);
                    if (null != helper)
                    {
                        helper.requestFinish();
                    }
                    break;
                case MSG_HTTP_SUCCESS:
                    onHttpResponse(requestModel, bundle);
                    if (null != helper)
                    {
                        helper.requestSuccess();
                    }
                    break;
                case MSG_HTTP_FAILURE:
                    // Reads back the "code" and "msg" keys set by the failure callbacks of the
                    // HTTP request methods.
                    if (bundle.containsKey("msg"))
                    {
                        onHttpResponseError(requestModel, bundle.getInt("code"), bundle.getString("msg"));
                    } else
                    {
                        onHttpResponseError(requestModel, 0, null);
                    }
                    if (null != helper)
                    {
                        helper.requestFailure();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // //////////////////////////////////////////////////////////////////////////
    // Binary data Request and Response
    // //////////////////////////////////////////////////////////////////////////
    protected void onTrafficIn(final long value, final DataPackageImpl sendPacket)
    {

    }

    /**
     * Receives the byte count from "traffic", or 0 if it is missing; sendPacket is the package
     * given to requestData.
     */
    protected void onTrafficOut(final long value, final DataPackageImpl sendPacket)
    {

    }

    /**
     * Start, finish, failure and decode hooks receive the package given to requestData, while
     * onDataResponse receives the one the client returned.
     */
    protected void onDataStart(final DataPackageImpl sendPacket)
    {

    }

    protected void onDataFinish(final DataPackageImpl sendPacket)
    {

    }

    protected void onDataResponse(final DataPackageImpl readPacket)
    {

    }

    /**
     * errorCode is 0 and errorMsg null when the message had no Bundle or no "msg" key.
     */
    protected void onDataResponseError(final DataPackageImpl sendPacket, final int errorCode, final String errorMsg)
    {

    }

    protected void onDataDecodeError(final DataPackageImpl sendPacket, final String errorMsg)
    {

    }

    /**
     * Data message codes 0 to 6, unique only within this group.
     */
    private static final int MSG_DATA_DECODE_ERROR = 3;
    private static final int MSG_DATA_FAILURE      = 2;
    private static final int MSG_DATA_FINISH       = 4;
    private static final int MSG_DATA_START        = 0;
    private static final int MSG_DATA_SUCCESS      = 1;
    private static final int MSG_DATA_TRAFFIC_IN   = 5;
    private static final int MSG_DATA_TRAFFIC_OUT  = 6;
    /**
     * Routes requestData messages and looks helpers up by request type, mirroring how requestData
     * stored them.
     */
    private Handler          mDataHandler          = new Handler()
                                                   {
                                                       @Override
                                                       public void handleMessage(final android.os.Message msg)
                                                       {
                                                           super.handleMessage(msg);
                                                           int what = msg.what;
                                                           // For success this is the package returned by the
                                                           // client, so its request type, not that of the sent
                                                           // package, drives the lookup.
                                                           DataPackageImpl sendPacket = (DataPackageImpl) msg.obj;

                                                           String key = String.valueOf(sendPacket.getRequestType());
                                                           AbstractNetworkHelper helper;
                                                           if (mLstNetworkHelpers.containsKey(key))
                                                           {
                                                               helper = mLstNetworkHelpers.get(key);
                                                           } else
                                                           {
                                                               helper = null;
                                                           }
                                                           Bundle bundle = msg.getData();
                                                           switch (what)
                                                           {
                                                               case MSG_DATA_START:
                                                                   onDataStart(sendPacket);
                                                                   if (null != helper)
                                                                   {
                                                                       helper.requestStart();
                                                                   }
                                                                   break;
                                                               case MSG_DATA_FINISH:
                                                                   onDataFinish(sendPacket);
                                                                   if (null != helper)
                                                                   {
                                                                       helper.requestFinish();
                                                                   }
                                                                   break;
                                                               case MSG_DATA_SUCCESS:
                                                                   onDataResponse(sendPacket);
                                                                   if (null != helper)
                                                                   {
                                                                       helper.requestSuccess();
                                                                   }
                                                                   break;
                                                               case MSG_DATA_FAILURE:
                                                                   // Unlike the upload and HTTP handlers, this one also
                                                                   // checks for a null Bundle.
                                                                   if (null != bundle && bundle.containsKey("msg"))
                                                                   {
                                                                       onDataResponseError(sendPacket,
                                                                               bundle.getInt("code"), bundle.getString("msg"));
                                                                   } else
                                                                   {
                                                                       onDataResponseError(sendPacket, 0, null);
                                                                   }

                                                                   if (null != helper)
                                                                   {
                                                                       helper.requestFailure();
                                                                   }
                                                                   break;
                                                               // Decode errors notify the helper through
                                                               // decodeFailure rather than requestFailure.
                                                               case MSG_DATA_DECODE_ERROR:
                                                                   if (null != bundle && bundle.containsKey("msg"))
                                                                   {
                                                                       onDataDecodeError(sendPacket, bundle.getString("msg"));
                                                                   } else
                                                                   {
                                                                       onDataDecodeError(sendPacket, null);
                                                                   }
                                                                   if (null != helper)
                                                                   {
                                                                       helper.decodeFailure();
                                                                   }
                                                                   break;
                                                               // Traffic updates reach only the hooks; the helper
                                                               // is not notified.
                                                               case MSG_DATA_TRAFFIC_IN:
                                                                   if (null != bundle && bundle.containsKey("traffic"))
                                                                   {
                                                                       onTrafficIn(bundle.getLong("traffic"), sendPacket);
                                                                   } else
                                                                   {
                                                                       onTrafficIn(0, sendPacket);
                                                                   }
                                                                   break;
                                                               case MSG_DATA_TRAFFIC_OUT:
                                                                   if (null != bundle && bundle.containsKey("traffic"))
                                                                   {
                                                                       onTrafficOut(bundle.getLong("traffic"), sendPacket);
                                                                   } else
                                                                   {
                                                                       onTrafficOut(0, sendPacket);
                                                                   }
                                                                   break;
                                                               default:
                                                                   break;
                                                           }
                                                       };
                                                   };
}
