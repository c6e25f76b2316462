/*
 * Upload request settings: a target URL and a loopj RequestParams object, plus the inherited cache
 * options. Unlike the other models it is not a Parcelable. The params start as an empty
 * RequestParams, so callers can add to getRequestParams() without setting it first.
 */
package com.gallenia.libs.network.model;

import com.loopj.android.http.RequestParams;

public class UploadModel extends AbstractModel {
    private static final long serialVersionUID = 5701718456901811677L;

    /**Http服务器地址*/
    private String		mSourceUrl = "";

    /**Http请求参数*/
    private RequestParams mRequestParams = new RequestParams();

    public UploadModel(){
        super();
    }

    public UploadModel(String inSourceUrl){
        super();
        this.mSourceUrl = inSourceUrl;
    }
    public String getSourceUrl(){
        return mSourceUrl;
    }
    public void setSourceUrl(String inSourceUrl){
        this.mSourceUrl = inSourceUrl;
    }
    public void setRequestParams(RequestParams inParams){
        this.mRequestParams = inParams;
    }

    public RequestParams getRequestParams(){
        return this.mRequestParams;
    }

}
