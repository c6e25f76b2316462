package com.gallenia.libs.network.model;

import com.gallenia.libs.http.f;

public class UploadModel extends AbstractModel {
    private static final long serialVersionUID = 5701718456901811677L;

    /**Http服务器地址*/
    private String		mSourceUrl = "";

    /**Http请求参数*/
    private f mRequestParams = new f();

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
    public void setRequestParams(f inParams){
        this.mRequestParams = inParams;
    }

    public f getRequestParams(){
        return this.mRequestParams;
    }

}
