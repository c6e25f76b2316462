/*
 * Builds and parses the head of a trade packet, which is a common head followed by a sub-head, and
 * keeps protocol state shared by every packet in the process. read() parses the common head, and
 * only if it is recognised does it copy out the sub-head, run it through Des3Code with the header
 * key and verify its CRC. It then saves the session id and timestamp, runs the body through
 * Des3Code in place when needed, and verifies the body CRC. The static serial number, session id
 * and timestamp are read by TradePackageImpl for every request it writes, and are reset when it
 * writes function 1001. The static key and type fields act as global crypto settings for JSON
 * requests.
 */
package cn.ixrira.data.pkg.trade;

import cn.ixrira.data.encrypt.Des3Code;

import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.network.pkg.DataHeadImpl;

import java.io.DataOutputStream;

/**
 * write is empty because TradePackageImpl.writeData encodes both heads itself; this class only
 * supplies lengths, state and response parsing.
 */
public class TradeHead extends DataHeadImpl {

    private final int HTTAG_ERROR_GETSESSIONKEY = 0x2001;

    private final int HTTAG_ERROR_INTETRACET = 0x3000;

    //默认码流类型：二进制
    public final static byte        RPOT_TYPE_BINARY = 'B';
    //默认码流类型：JSON
    public final static byte        RPOT_TYPE_JSON = 'J';
    //默认码流类型：无
    public final static byte        RPOT_TYPE_NULL = 0;

    /**
     * Parsed first by read; its length fixes the offset where the sub-head starts.
     */
    public TradeCommHead mCommHead;
    /**
     * Holds the function id, crypto types, lengths, serial number and CRCs; read overwrites it
     * from decrypted response bytes, and writeData fills it before encoding a request.
     */
    public TradeSubHead mSubHead;

    /**
     * readData compares the sub-head code to this value to choose between the success parser and
     * the error parsers.
     */
    public final static int HTTradeResponseOK  = 0;

    public final static int HTTradeNONextPkgFlag  = 0;

    public final static int HTTradeNextPkgFlag  = 1;

    public final static int HTTradeHeaderVersion  = 1;

    public final static byte FUNCTYPE_QRY = 0;

    public final static byte FUNCTYPE_COMMIT = 1;

    public static final byte BIZTYPE_NULL = 0;

    public static final byte BIZTYPE_COMM = 1;

    public static final byte BIZTYPE_OF = 2;

    public static final byte BIZTYPE_FINANCE = 3;

    public static final byte BIZTYPE_BUY_BACK = 4;

    public static final byte BIZTYPE_PLEDGE = 5;

    public static final byte BIZTYPE_OTC = 6;

    public static final byte BIZTYPE_HH = 7;

    public static final byte BIZTYPE_3TH_DEPOSITE = 8;

    public static final byte BIZTYPE_SHORTSELL = 9;

    /**
     * Digest types are single-bit values, so MD5_TYPE_SHA256 is 1 << 4 = 16.
     */
    public final static short MD5_TYPE_NULL = 0;

    public final static short MD5_TYPE_24 = 1;

    public final static short MD5_TYPE_32 = 1 << 1;

    public final static short MD5_TYPE_SHA1 = 1 << 2;

    public final static short MD5_TYPE_SHA224 = 1 << 3;

    public final static short MD5_TYPE_SHA256 = 1 << 4;

    public final static short MD5_TYPE_SHA384 = 1 << 5;

    public final static short MD5_TYPE_SHA512 = 1 << 6;

    /**
     * read and writeData only act on ENCRYPT_TYPE_DES3_DEF (2) and ENCRYPT_TYPE_DES3 (4), and they
     * compare the value for equality rather than testing it as a bit mask.
     */
    public final static short ENCRYPT_TYPE_NULL = 0;

    public final static short ENCRYPT_TYPE_DES = 1;

    public final static short ENCRYPT_TYPE_DES3_DEF = 2;

    public final static short ENCRYPT_TYPE_DES3 = 1 << 2;

    public final static short ENCRYPT_TYPE_AES_ECB = 1 << 3;

    public final static short ENCRYPT_TYPE_AES_CBC = 1 << 4;

    public final static short ENCRYPT_TYPE_AES_CTR = 1 << 5;

    public final static short ENCRYPT_TYPE_AES_CFB = 1 << 6;

    public final static short ENCRYPT_TYPE_AES_OFB = 1 << 7;

    /**
     * writeData only distinguishes 0 and ASYM_CRYPT_RSA (1); any other value produces no
     * signature.
     */
    public final static byte ASYM_CRYPT_NULL = 0;

    public final static byte ASYM_CRYPT_RSA = 1;

    public final static byte ASYM_CRYPT_ELG = 1 << 1;

    public final static byte ASYM_CRYPT_RABIN = 1 << 2;

    public final static byte ASYM_CRYPT_D_H = 1 << 3;

    public final static byte ASYM_CRYPT_ECC = 1 << 4;

    public final static byte ASYM_CRYPT_BAG = 1 << 5;

    public final static byte COMMPRESS_NO = 0;

    public final static byte COMMPRESS_ZIP = 1;

    public final static byte NET_CAT_NULL = 0;

    public final static byte NET_CAT_WIFI = 1;

    public final static byte NET_CAT_MOBILE = 1 << 1;

    /**
     * The POS constants number each kind as its bit index plus one, e.g. ENCRYPT_TYPE_AES_ECB is 1
     * << 3 and POS_AES_ECB_CRYPT is 4.
     */
    public final static int POS_PLAINTEX_CRYPT = 0;  //明文

    public final static int POS_SIM_DES_CRYPT = 1;      //DES

    public final static int POS_DEF_DES3_CRYPT = 2; //默认 triple DES

    public final static int POS_DES3_CRYPT = 3;         //triple DES

    public final static int POS_AES_ECB_CRYPT = 4;  //密钥加密模式，ECB模式

    public final static int POS_AES_CBC_CRYPT = 5;  //密钥加密模式

    public final static int POS_AES_CTR_CRYPT = 6;  //密钥加密模式

    public final static int POS_AES_CFB_CRYPT = 7;  //密钥加密模式

    public final static int POS_AES_OFB_CRYPT = 8;  //密钥加密模式

    /**
     * Same bit-index-plus-one numbering, e.g. ASYM_CRYPT_ECC is 1 << 4 and POS_ASYM_CRYPT_ECC is
     * 5.
     */
    public final static int POS_ASYM_CRYPT_NULL = 0;    //非对称加密模式，明文

    public final static int POS_ASYM_CRYPT_RSA = 1;     //非对称加密模式，RSA

    public final static int POS_ASYM_CRYPT_ELG = 2;     //非对称加密模式，ELG

    public final static int POS_ASYM_CRYPT_RABIN = 3;   //非对称加密模式，RABIN

    public final static int POS_ASYM_CRYPT_D_H = 4; //非对称加密模式，D_H

    public final static int POS_ASYM_CRYPT_ECC = 5; //非对称加密模式，ECC

    public final static int POS_ASYM_CRYPT_BAG = 6; //非对称加密模式，BAG

    public final static int POS_MD5_TYPE_NULL = 0;

    public final static int POS_MD5_TYPE_24 = 1;

    public final static int POS_MD5_TYPE_32 = 2;

    public final static int POS_MD5_TYPE_SHA1 = 3;

    public final static int POS_MD5_TYPE_SHA224 = 4;

    public final static int POS_MD5_TYPE_SHA256 = 5;

    public final static int POS_MD5_TYPE_SHA384 = 6;

    public final static int POS_MD5_TYPE_SHA512 = 7;

    /**
     * Shared by all packets: getNextSerialNo increments it once per written request, and
     * decodeData requires the response to carry the same value.
     */
    private static int mSerialNo;

    /**
     * Copied only from a response sub-head whose CRC matched, then stamped into every later
     * request until a function 1001 request resets it to 0.
     */
    private static long mSessionId;

    /**
     * Follows the same cycle as mSessionId: saved from verified responses, sent with requests,
     * cleared on function 1001.
     */
    private static long mTimeStamp;

    // define bizdata rsa N
    public static byte[] KEY_N = null;
    // define bizdata rsa E
    public static byte[] KEY_E = null;
    // define bizdata key pre value
    public static byte[] KEY_PRE = null;
    // define bizdata check code
    public static byte[] CHECKCODE = null;
    // define MD5 type
    public static byte S_MD5_TYPE = (byte)0x00;
    // define encrypt type
    public static byte S_KEY_ENCRYPTTYPE = (byte)0x00;
    // define encrypt type
    public static byte S_ENCRYPTTYPE = (byte)0x02;
    // define rsa encrypt type
    public static byte S_ASYM_ENCRYPTTYPE = (byte)0x00;
    // define random data to be signed
    public static byte[] RANDDATA = null;
    // define encrypt key
    public static byte[] KEY = null;

    /**
     * wType becomes both the base-class type and the sub-head function id, which is what
     * getDataType returns; both heads start with type 0.
     */
    public TradeHead(short wType) {
        super(wType);
        mCommHead = new TradeCommHead((short)0);
        mSubHead = new TradeSubHead((short)0);
        mSubHead.mFuncId = wType;
    }

    /* (non-Javadoc)
     * @see com.gallenia.libs.network.pkg.DataHeadImpl#write(java.io.DataOutputStream)
     */
    @Override
    public void write(DataOutputStream dos) {
    }

    /* (non-Javadoc)
     * @see com.gallenia.libs.network.pkg.DataHeadImpl#read(byte[], int, int)
     */
    @Override
    public void read(byte[] byData, int offset, int lenth) {
        // The common head is always read at offset; the lenth argument is unused, because each
        // head supplies its own length.
        mCommHead.read(byData, offset, mCommHead.getHeadLength());
        //判断是否合法包头
        if(mCommHead.isHTCommHead()){
            // The sub-head starts right after the common head and is copied out, so the caller's
            // buffer is not changed when it goes through Des3Code.
            byte[] subHeadData = new byte[mSubHead.getHeadLength()];
            System.arraycopy(byData, offset + mCommHead.getHeadLength(), subHeadData, 0, mSubHead.getHeadLength());
            // A fresh array is passed to GetHeadEncryptKey before each use, and the fields are
            // then read back from the same subHeadData array.
            byte key[] = getDefaultKey();
            Des3Code.GetHeadEncryptKey(key);
            Des3Code.NewBufferDzyjm(subHeadData, 0, mSubHead.getHeadLength() , key);
            mSubHead.read(subHeadData, 0, mSubHead.getHeadLength());

            //包头CRC校验
            int hsCrc = mSubHead.mCrc;//获取赋值CRC
            // Cleared before hashing so the stored value does not feed into its own check; it is
            // restored only on a match.
            mSubHead.mCrc = 0; //清空head crc  
            byte[] headData = mSubHead.toByteArrayForCrc();
            // intValue keeps the low 32 bits of the Long, which matches the int field that
            // writeData stored.
            Long calCrc = Crc32.cyg_crc32(headData, mSubHead.getHeadLength());
            int crcVal = calCrc.intValue();
            if(hsCrc == crcVal) {
                mSubHead.mCrc = crcVal;
                // Only a head that passes verification updates the shared session id and timestamp
                // that later requests send.
                mSessionId = mSubHead.mSessionId;
                mTimeStamp = mSubHead.mTimeStamp;
                Tracer.V("ZYL", "包头CRC校验成功!");
            } else {
                Tracer.V("ZYL", "包头CRC校验失败!");
                // decodeData catches this exception and reports the packet as not decoded.
                throw new IllegalStateException("包头CRC校验失败");
            }
            //获取协议压缩的类型
            byte m_byCompressType = mSubHead.mCompressType; //0 不压缩
            //RSA非对称加密时的服务器签名长度
            if(((byte)0x00 != mSubHead.mAsymEncryptType) && ((byte)0x01 == mSubHead.mAsymEncryptType))
            {
                short m_wSignatureLen = mSubHead.mSignatureLen;
            }
            //包体解密
            if((byte)0x00 != mSubHead.mEncryptType)
            {
                // The body starts at offset plus both head lengths, and mEncryptLen bytes are
                // processed in place in the caller's buffer.
                if(ENCRYPT_TYPE_DES3_DEF == mSubHead.mEncryptType)
                {//默认密钥解密
                    key = getDefaultKey();
                    Des3Code.GetHeadEncryptKey(key);
                    Des3Code.NewBufferDzyjm(byData, offset + getHeadLength(), mSubHead.mEncryptLen, key);
                }
                else if(ENCRYPT_TYPE_DES3 == mSubHead.mEncryptType)
                {//会话密钥解密
                    // Uses the static KEY, so KEY must be set before a response of this type is
                    // parsed.
                    Des3Code.NewBufferDzyjm(byData, offset + getHeadLength(), mSubHead.mEncryptLen, KEY);
                }
            }
            //做包体crc校验
            int bodyCrc = mSubHead.mCrcData;
            // Only mSrcLen bytes, the length before padding, are checked, so the padding writeData
            // adds up to a multiple of 24 stays out of the CRC.
            byte[] respData = new byte[mSubHead.mSrcLen];
            System.arraycopy(byData, offset + getHeadLength(), respData, 0, respData.length);

            Long calBodyCrc = Crc32.cyg_crc32(respData, respData.length);
            int bodyCrcInt = calBodyCrc.intValue();
            if(bodyCrc == bodyCrcInt) {
                Tracer.V("ZYL", "包体CRC校验成功!");
            } else {
                Tracer.V("ZYL", "包体CRC校验失败!");
                throw new IllegalStateException("包体CRC校验失败");
            }
		}else {
            // No exception is thrown here, so decodeData continues with the sub-head fields the
            // TradeHead was constructed with.
            Tracer.V("ZYL", "未识别星河通用包头!");
        }
    }

    /**
     * 将前4个字节按大端序转换为int
     */
    public static int ByteToInt(byte[] b) {
        // Needs at least 4 bytes; masking with 0xff stops sign extension, so {0x00,0x00,0x01,0x02}
        // gives 258 and a leading 0xFF gives a negative result.
        int n = 0;
        for (int i=0; i<4; i++) {
            n <<= 8;
            int temp = b[i] & 0xff;
            n |= temp;
        }
        return n;
    }


    /* (non-Javadoc)
     * @see com.gallenia.libs.network.pkg.DataHeadImpl#getHeadLength()
     */
    @Override
    public short getHeadLength() {
        // Also the body offset used by read and decodeData.
        return (short) (mCommHead.getHeadLength() + mSubHead.getHeadLength());
    }

    /* (non-Javadoc)
     * @see com.gallenia.libs.network.pkg.DataHeadImpl#getDataType()
     */
    @Override
    public short getDataType() {
        // Returns the function id from the constructor, unless read has since replaced it with the
        // response's id.
        return (short)mSubHead.mFuncId;
    }

    /**
     * Returns a new 24-byte array on every call, so the key preparation done by each caller never
     * touches an array another caller holds.
     */
    public static byte[] getDefaultKey() {
        byte key[]=new byte[24];
        return key;
    }

    /**
     * 获取下一个流水号
     *
     * @return
     */
    public static synchronized int getNextSerialNo() {
        // Increments before returning, so after resetSerialNo the first request gets 1.
        mSerialNo++;
        return mSerialNo;
    }

    /**
     * 重置流水号为0
     *
     */
    public static void resetSerialNo() {
        mSerialNo = 0;
    }

    /**
     * 获取交易时间戳
     *
     * @return
     */
    public static long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * 重置时间戳为0
     *
     */
    public static void resetTimeStamp() {
        mTimeStamp = 0;
    }

    /**
     * 重置sessionId为0
     *
     */
    public static void resetSessionId() {
        // Called by writeData for function 1001, so that request and the ones after it send 0
        // until a verified response sets a new value.
        mSessionId = 0;
    }

    /**
     * 获取sessionId
     *
     * @return
     */
    public static long getSessionId() {
        return mSessionId;
    }
}
