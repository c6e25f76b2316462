/*
 * Base for trade packages: writeData turns a subclass's request into an encoded packet, and
 * decodeData/readData send a response to subclass hooks. Function id 1001 is written as a binary
 * body from writeReqData and resets TradeHead's shared serial number, timestamp and session id.
 * Every other id is written as GB2312 JSON from writeReqJsonData, with user account fields added
 * for ids above 3001. The body is padded to a multiple of 24 and may be followed by an RSA
 * signature; the sub-head gets CRCs, goes through Des3Code with the header key, and the body is
 * written either plain or through Des3Code. A response is accepted only if TradeHead.read verifies
 * it and its serial number and function id match the request.
 */
package cn.ixrira.data.pkg.trade;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.LoginAccountInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.encrypt.Des3Code;

import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.pkg.DataHeadImpl;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.network.pkg.ExDataOutputStream;
import com.gallenia.libs.security.Rsa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TradePackageImpl extends DataPackageImpl implements TradeInterface {
    /**用户返回的代码*/
    protected int mCode;//返回代码

    /**用户返回的信息*/
    protected String mMsg;//返回信息

    /**
     * Set only by the two error readers and returned by getResponseMsg; mCode and mMsg are left
     * for subclasses to fill.
     */
    private String mErrorMsg;//返回信息

    /**用户返回的扩展信息*/
    protected String mExtendData;//返回扩展信息

    /**
     * mCode starts at -1, so getResultCode reports a nonzero value until a subclass sets it.
     */
    public TradePackageImpl(DataHeadImpl head) {
        super(head);
        mCode = -1;
        mMsg = "";
        mErrorMsg = "";
        mExtendData = "";
    }

    /* (non-Javadoc)
     * @see com.gallenia.libs.network.pkg.DataPackageImpl#writeData(com.gallenia.libs.network.pkg.ExDataOutputStream)
     */
    @Override
    public final void writeData(ExDataOutputStream dos) {
        // mFrameHead must be a TradeHead; any other head type throws ClassCastException here.
        TradeHead pkgHead = (TradeHead)mFrameHead;
        TradeSubHead mSubHead = pkgHead.mSubHead;
        TradeCommHead mCommHead = pkgHead.mCommHead;

        byte[] requestData;
        // Starts at both head lengths, then grows by the padded body and signature lengths before
        // it is stored as the package length.
        int totalLen = pkgHead.getHeadLength();

        // Empty by default, so a JSON encoding failure sends a zero-length body.
        requestData = new byte[0];
        // Function 1001 sends a binary body and resets the shared counters, so this request
        // carries serial 1 with session id and timestamp 0.
        if(mSubHead.mFuncId == 1001){
            //协议类型：二进制
            mSubHead.mProtoType = TradeHead.RPOT_TYPE_BINARY;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ExDataOutputStream edos = new ExDataOutputStream(baos);
            writeReqData(edos);

            //提交包体数据
            requestData = baos.toByteArray();
            try {
                baos.close();
                edos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            //重置流水号为0
            TradeHead.resetSerialNo();

            //重置timeStamp为0
            TradeHead.resetTimeStamp();

            //重置sessionId为0
            TradeHead.resetSessionId();
        }
        else {
            //协议类型：JSON
            mSubHead.mProtoType = TradeHead.RPOT_TYPE_JSON;

            //JSON格式协议的加密方式与非对称加密方式取全局配置
            mSubHead.mEncryptType = TradeHead.S_ENCRYPTTYPE;
            // These global settings override any encrypt types a subclass set on the sub-head for
            // JSON requests.
            mSubHead.mAsymEncryptType = TradeHead.S_ASYM_ENCRYPTTYPE;

            //构造json字符串
            JSONObject jsObj = new JSONObject();

            AbstractUserInfo userInfo;
            LoginAccountInfo loginAccountInfo ;

            // Above 3001 the request carries the fields of getUser(2) for short-sell business and
            // of getUser(1) otherwise; ids up to 3001 send only what writeReqJsonData adds.
            if(mSubHead.mFuncId > 3001) {
                if (mSubHead.mBizType == TradeHead.BIZTYPE_SHORTSELL) {
                    userInfo = UserInfo.getInstance().getUser(2);
                } else {
                    userInfo = UserInfo.getInstance().getUser(1);
                }
                loginAccountInfo = userInfo.getCurrLoginAccount();
                try {
                    //获取登陆用户的账号
                    if (loginAccountInfo != null) {
                        // A missing current login account sends an empty string instead of leaving
                        // the key out.
                        jsObj.put("login_account", loginAccountInfo.getAccount());
                    } else {
                        jsObj.put("login_account", "");
                    }

                    //获取登陆用户相关信息
                    jsObj.put("client_id", userInfo.getClientId());
                    jsObj.put("trade_pwd", userInfo.getTradePwd());
                    jsObj.put("main_fund_account", userInfo.getMainFundAccount());
                    jsObj.put("branch_no", userInfo.getBranchNo());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Subclass fields are put after the common ones, so a subclass key with the same name
            // replaces the common value.
            writeReqJsonData(jsObj);
            String jsonString = jsObj.toString();
            if(jsonString != null){
                try {
                    // GB2312 matches the charset byte2JsonString and readRecDataError use on
                    // responses.
                    requestData = jsonString.getBytes("GB2312");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        int srcLen = requestData.length;//记录包体原始长度
        int iInLen = srcLen;
        // Rounds up to a multiple of 24: 50 bytes becomes (50/24 + 1) * 24 = 72, while 48 and 0
        // stay the same.
        if (iInLen % 24 != 0){
            iInLen = (iInLen/24 + 1) * 24;
        }
        totalLen += iInLen;

        //进行RSA加密并获取签名
        byte bySignature[] = null;
        // Only 0 and 1 are handled; any other value leaves bySignature null.
        if((byte)0x00 == mSubHead.mAsymEncryptType)
        {
            //所有文档都不需要使用非对称加密
        }
        else if ((byte)0x01 == mSubHead.mAsymEncryptType)
        {
            //数据做RSA加密，生成签名数据
            bySignature = RSA_Crypt(TradeHead.RANDDATA);
        }

        // RSA_Crypt returns null on failure or when the result is not 128 bytes, so signLen is 0
        // and nothing is appended.
        int signLen = bySignature == null?0:bySignature.length;
        mSubHead.mSignatureLen = (short) signLen;
        totalLen += signLen;

        //设置包长
        mCommHead.mPkgLen = totalLen;

        //写包头
        mCommHead.write(dos);
        short commHeadFlag = mCommHead.mExtFlag;

        // The reader checks the body CRC over exactly this many bytes, so it must be the length
        // before padding.
        mSubHead.mSrcLen = (short) srcLen;//业务体原始长度，加密前长度
        //获取全局的sessionID号 
        long sessionId = TradeHead.getSessionId();
        mSubHead.mSessionId = sessionId;
        //获取包头加密时间
        long timeStamp = TradeHead.getTimeStamp();
        mSubHead.mTimeStamp = timeStamp;
        //获取流水号
        int serialNo = TradeHead.getNextSerialNo();
        // Every write uses up a new serial number, and decodeData later requires the response to
        // echo it.
        mSubHead.mSerialNo = serialNo;
        // Equal to the padded length, which TradeHead.read uses as the length to process with
        // Des3Code.
        mSubHead.mEncryptLen = iInLen;//加密后的长度

        //计算包体crc，若包体为空，则crc为0
        if(srcLen > 0)
        {
            // Covers only the unpadded bytes, matching the range TradeHead.read checks.
            Long bodyCRC = Crc32.cyg_crc32(requestData, srcLen);
            int crcData = bodyCRC.intValue();
            mSubHead.mCrcData = crcData;
        }

        //包头crc校验
        byte headData[] =mSubHead.toByteArrayForCrc() ;
        // Computed after every other sub-head field is set, because any later change would make
        // the stored head CRC wrong.
        Long calCrc = Crc32.cyg_crc32(headData, mSubHead.getHeadLength());
        int crcVal = calCrc.intValue();
        mSubHead.mCrc = crcVal;

        // Re-encoded after mCrc is set so that the bytes written carry the CRC.
        headData = mSubHead.toByteArray();
        //加密包头
        byte key[] = TradeHead.getDefaultKey();
        Des3Code.GetHeadEncryptKey(key);
        // The same key array is used again below for ENCRYPT_TYPE_DES3_DEF bodies and for
        // ENCRYPT_TYPE_DES3 bodies without a signature.
        Des3Code.NewBufferZyjm(headData, 0, mSubHead.getHeadLength(), key);

        try {
            dos.write(headData);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        //加密
        if(srcLen > 0)
        {
            byte m_byCompressType = mSubHead.mCompressType; //0 不压缩

            // The plain body is followed by iInLen - srcLen zero bytes (22 for a 50-byte body), so
            // the written length still equals mEncryptLen.
            if(TradeHead.ENCRYPT_TYPE_NULL == mSubHead.mEncryptType)
            {//明文传输
                try {
                    dos.write(requestData);
                    dos.write(new byte[iInLen - srcLen]);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if(TradeHead.ENCRYPT_TYPE_DES3_DEF == mSubHead.mEncryptType)
            {
                //对请求数据进行des加密
                byte[] newByData = new byte[iInLen];
                // newByData is iInLen long and zero-filled after requestData, so the padding is
                // zeros before it is processed.
                System.arraycopy(requestData, 0, newByData, 0, requestData.length);
                Des3Code.NewBufferZyjm(newByData, 0, iInLen, key);
                try {
                    dos.write(newByData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if(TradeHead.ENCRYPT_TYPE_DES3 == mSubHead.mEncryptType)
            {
                //对请求数据进行des加密，有签名时用会话密钥加密并附加签名
                byte[] newByData = new byte[iInLen+signLen];
                System.arraycopy(requestData, 0, newByData, 0, requestData.length);
                // Without a signature the header key is used; with one, the static KEY is used and
                // the signature is appended after the padded body, matching the signLen already
                // counted in totalLen.
                if(signLen == 0)
                {
                    Des3Code.NewBufferZyjm(newByData, 0, iInLen, key);
                }
                else
                {
                    Des3Code.NewBufferZyjm(newByData, 0, iInLen, TradeHead.KEY);
                    System.arraycopy(bySignature, 0, newByData, iInLen, signLen);
                }
                try {
                    dos.write(newByData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }



    /* (non-Javadoc)
     * @see com.gallenia.libs.network.pkg.DataPackageImpl#readData(byte[], int, int)
     */
    @Override
    public final boolean readData(byte[] byData, int offset, int length) {
        // offset and length come from decodeData: the body start after both heads and the unpadded
        // length mSrcLen.
        boolean flag = false;
        TradeHead pkgHead = (TradeHead)mFrameHead;
        TradeSubHead mSubHead = pkgHead.mSubHead;
        if(mSubHead.mProtoType == TradeHead.RPOT_TYPE_BINARY){
            //判断是否返回成功
            if(mSubHead.mCode == TradeHead.HTTradeResponseOK){
                flag = readRecData(byData, offset, length);
            }
            else {//返回失败的两种情况：二进制、json
                // A binary error body begins with a 2-byte length; if it is negative or srcLen is
                // not that length plus 2, the body is parsed as JSON, e.g. srcLen 12 with msgLen
                // 10 is binary but msgLen 50 is JSON.
                byte[] msgLenData = new byte[2];
                System.arraycopy(byData, offset, msgLenData, 0, 2);
                short msgLen = ByteConvert.bytesToShort(msgLenData);
                int srcLen = mSubHead.mSrcLen;
                if(msgLen < 0 || srcLen != (msgLen + 2)){//json格式协议
                    String jsonString = byte2JsonString(byData, offset, length);
                    flag = readRecJsonDataError(jsonString);
                }
                else{//二进制格式协议
                    flag = readRecDataError(byData, offset, length);
                }
            }
        }
        else{//JSON格式协议
            String jsonString = byte2JsonString(byData, offset, length);
            //判断是否返回成功
            if(mSubHead.mCode == TradeHead.HTTradeResponseOK){
                flag = readRecJsonData(jsonString);
            }
            else {//返回失败的两种情况：二进制、json
                // Trimmed so surrounding whitespace does not send a JSON error body down the
                // binary path.
                jsonString = jsonString.trim();
                if(jsonString.startsWith("{") && jsonString.endsWith("}")){//json格式协议
                    flag = readRecJsonDataError(jsonString);
                }
                else{//二进制格式协议
                    flag = readRecDataError(byData, offset, length);
                }
            }
        }

        return flag;
    }

    //创建Json字符串
    private String byte2JsonString(byte[] data, int offset, int length){
        // If GB2312 is unavailable, the slice is copied and decoded with the platform default
        // charset.
        String jsonString;
        try {
            jsonString = new String(data, offset, length,"GB2312");
        } catch (UnsupportedEncodingException e) {
            byte[] newData = new byte[length];
            System.arraycopy(data, offset, newData, 0, length);
            jsonString = new String(newData);
        }

        return jsonString;
    }

    /* (non-Javadoc)
     * @see com.gallenia.libs.network.pkg.DataPackageImpl#decodeData(byte[])
     */
    @Override
    public boolean decodeData(byte[] binaryData) {
        boolean result = false;
        // The response is parsed into a new TradeHead so the request head, whose serial number is
        // compared below, stays unchanged until a match.
        TradeHead header = new TradeHead((short)0);
        //解析包头，包头或包体CRC校验失败时不算解包成功
        try {
            // A head or body CRC mismatch throws IllegalStateException, which this turns into
            // false.
            header.read(binaryData, 0, mFrameHead.getHeadLength());
        } catch (IllegalStateException e) {
            return false;
        }
        //解析包体
        int serialNo1 = ((TradeHead) mFrameHead).mSubHead.mSerialNo;
        int serialNo2 = header.mSubHead.mSerialNo;
        // Both the serial number and the function id must match the request; otherwise result
        // stays false and mFrameHead stays the request head.
        if (serialNo1 == serialNo2 && header.mSubHead.mFuncId == this.getRequestType()) {
            //包头流水号校验成功
            mFrameHead = header;
            Tracer.V("ZYL", "成功解包:" + this.getRequestType());

            // Passes only mSrcLen bytes after both heads, so padding and any appended signature
            // are left out.
            result = readData(binaryData, header.getHeadLength(), header.mSubHead.mSrcLen);
        }

        return result;
    }

    /**
     * 子类覆盖此方法来提交请求参数
     *
     * @param edos
     */
    public void writeReqData(ExDataOutputStream edos) {
        // to be overrided
    }

    /**
     * 子类覆盖此方法来提交请求的JSON参数
     *
     * @param jsObj
     */
    public abstract void writeReqJsonData(JSONObject jsObj);

    /**
     * 子类覆盖此方法来读取响应数据
     *
     * @param byData
     *            响应数据
     * @param offset
     *            响应数据包体起始位置
     * @param length
     *            响应数据包体长度
     * @return
     */
    public boolean readRecData(byte[] byData, int offset, int length) {
        // to be overrided
        return false;
    }

    /**
     * 子类覆盖此方法来读取响应的JSON数据
     *
     * @param jsonString
     *            响应的Json数据
     * @return
     */
    public abstract boolean readRecJsonData(String jsonString);

    /**
     * 子类覆盖此接口来读取响应错误信息
     *
     * @param byData
     * @param offset
     * @param length
     * @return
     */
    public boolean readRecDataError(byte[] byData, int offset, int length) {
        // Always returns true, even if parsing throws; in that case mErrorMsg keeps its previous
        // value, which is empty by default.
        boolean result = false;

        ByteArrayInputStream bais = new ByteArrayInputStream(byData, offset, length);
        DataInputStream dis = new DataInputStream(bais);
        try {
            // Reads a big-endian 2-byte length followed by that many GB2312 bytes; a negative
            // length throws, and the catch below absorbs it.
            short msgLen = dis.readShort();
            byte[] msg = new byte[msgLen];
            dis.read(msg);
            mErrorMsg = new String(msg, "GB2312");
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            try {
                bais.close();
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Tracer.V("ZYL", "readRecDataError:" + mErrorMsg);
        result = true;// 设置业务包解包成功
        return result;
    }

    /**
     * 子类覆盖此方法来解析响应的JSON错误数据
     *
     * @param jsonString
     *            响应的Json数据
     * @return
     */
    public boolean readRecJsonDataError(String jsonString) {
        // extend_data is optional but msg is required; if msg is missing, getString throws and
        // mErrorMsg is left unchanged, yet true is still returned.
        boolean result = false;
        JSONObject jsObj;
        try {
            jsObj = new JSONObject(jsonString);
            if(jsObj.has("extend_data")){
                mExtendData = jsObj.getString("extend_data");
            }
            mErrorMsg = jsObj.getString("msg");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Tracer.V("ZYL", "readRecDataError:" + mErrorMsg);
        result = true;// 设置业务包解包成功
        return result;
    }

    /**
     * 获取返回错误代码
     *
     * @return 错误代码 ,0 表达成功，非0表达失败
     */
    public int getResponseCode() {
        // Reads from mFrameHead, so it gives the response's code only after decodeData has swapped
        // in the response head.
        TradeHead pkgHead = (TradeHead)mFrameHead;
        TradeSubHead mSubHead = pkgHead.mSubHead;

        return mSubHead.mCode;
    }

    /**
     * 获取错误信息
     *
     * @return 错误信息
     */
    public String getResponseMsg() {
        return mErrorMsg;
    }


    /**
     * Remains -1 unless a subclass sets mCode.
     */
    public int getResultCode() {
        return mCode;
    }

    public String getResultMsg() {
        return mMsg;
    }

    //RSA加密并获取签名
    public byte[] RSA_Crypt(byte[] abyData)
    {
        // Builds a public key from the static KEY_N and KEY_E strings and encrypts abyData with
        // the default RSA transformation; any exception gives null.
        byte[] bySignature = null;
        try
        {
            Rsa rsa = new Rsa();

            PublicKey publicKey2 = rsa.getPublicKey(new String(TradeHead.KEY_N), new String(TradeHead.KEY_E), false);
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey2);

            bySignature = cipher.doFinal(abyData);
            //验证签名正确性
            if(bySignature != null && bySignature.length != 128){
                // A result of any length other than 128 bytes is dropped, so writeData sends no
                // signature.
                bySignature = null;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            bySignature = null;
        }

        return bySignature;
    }

    /**
     * Writes into the request sub-head; call it before writeData, because for ids above 3001 it
     * decides which user's fields are sent.
     */
    public void setBIZType(byte bizType){
        TradeHead pkgHead = (TradeHead)mFrameHead;
        TradeSubHead mSubHead = pkgHead.mSubHead;

        mSubHead.mBizType = bizType;
    }

    /**
     * After a successful decodeData this returns the response's biz type rather than the
     * request's.
     */
    public byte getBIZType(){
        TradeHead pkgHead = (TradeHead)mFrameHead;
        TradeSubHead mSubHead = pkgHead.mSubHead;

        return mSubHead.mBizType;
    }

}
