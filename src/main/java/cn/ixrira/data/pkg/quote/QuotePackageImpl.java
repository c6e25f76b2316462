/*
 * Base for quote request and response packages. Subclasses supply StructRequest objects through
 * createRequests, and writeData frames them with toByteArray. On a reply, decodeData fills the
 * frame head and readData copies the body into a flag-delimited array. analysisData then splits
 * that array into per-type payloads in hash and hashTab, and the readResponse hook lets a subclass
 * take its payload with getResponseData. The stock code and paging fields are shared state that
 * subclasses write into their requests, so their setters must run before the package is written.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.GoodsManager;
import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.zip.CSimpleBitStream;
import cn.ixrira.data.zip.SockInputStreamReader;
import cn.ixrira.data.zip.StructRequest;
import cn.ixrira.data.zip.StructResponse;

import com.gallenia.libs.network.pkg.DataHeadImpl;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.network.pkg.ExDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public abstract class QuotePackageImpl extends DataPackageImpl implements QuoteInterface {
	
	public static final int S_PAGE_COUNT = 30;		//列表页面每页数据量
	
	/**行情解析数据*/
	public Hashtable<String, byte[]> hash = new Hashtable<String, byte[]>();
	/**
	 * Keyed like hash by the decimal type string, this holds the dataFlag of the same struct as a
	 * string; getTab parses it back.
	 */
	public Hashtable<String, String> hashTab = new Hashtable<String, String>();
	
	private boolean test = false;
	
	/**股票代码*/
	protected String mGoodsCode = null;
	/**对于列表数据页面的起始记录*/
	protected int mStartPage = 0;
	/**在列表数据中每页预取多少条*/
	protected int PAGE_COUNT = S_PAGE_COUNT;			//每页记录量
	
	private GoodsManager mGoodsManager = null;
	
	private boolean mRequestMore = false; //是否需要加取额外的数据
	
	/**
	 * 构造函数
	 */
	public QuotePackageImpl(DataHeadImpl frameHead) {
		super(frameHead);
	}
	
	/**
	 * 创建请求
	 * @return 具体请求，基类只是虚函数，子类实现
	 */
	public abstract StructRequest[] createRequests();
	
	@Override
	public void writeData(ExDataOutputStream dos) {
		// An IOException is only printed, so nothing is written for this package and the caller is
		// not told.
		try {
			dos.write(toByteArray(createRequests()));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public GoodsManager getGoodsManager(){
		// Fetched from the singleton on first use and cached for later calls.
		if(mGoodsManager == null){
			mGoodsManager = GoodsManager.getInstance();
		}
		
		return mGoodsManager;
	}
	
	/**
	 * 设置股票代码
	 * @param goodsCode 股票代码
	 */
	public void setGoodsCode(String goodsCode){
		mGoodsCode = goodsCode;
	}
	
	public String getGoodsCode(){
		return mGoodsCode;
	}
	
	@Override
	public boolean readData(byte[] byData, int offset, int length) {
		byte[] result = readResponsedata(byData);
		// The result is true whatever parsing found; a failed parse only leaves hash without the
		// missing entries.
		analysisData(result,true);
		
		// Runs after analysisData so a subclass sees this reply's payloads in hash.
		readResponse();
		
		return true;
	}
	
	/**
	 * 在readData()时执行，进而子类覆盖此方法才能使此方法生效
	 */
	protected void readResponse(){
	}
	
	@Override
	public boolean decodeData(byte[] binaryData) {
		mFrameHead.getDataType();
		
		// The frame head is read from the first getHeadLength bytes before the body is parsed.
		mFrameHead.read(binaryData, 0, mFrameHead.getHeadLength());
		
		return readData(binaryData, mFrameHead.getHeadLength(), binaryData.length - mFrameHead.getHeadLength());
	}
	
	public int getTab(int type) {
		// Returns the dataFlag recorded for the type, or 0 when that type was not in the reply.
		String tmp = hashTab.get(Integer.toString(type));
		int tab = 0;

		tab = tmp == null ? 0 : Integer.parseInt(tmp);
		return tab;
	}
	
	/**
	 * Copies the body struct by struct into a new buffer, keeping each flag byte, type, data flag
	 * and data, so analysisData can re-read the same layout. Copying stops after END_FLAG, or
	 * right after a START_WARNING_FLAG struct. It returns null on any other flag byte or on a read
	 * exception.
	 */
	private byte[] readResponsedata(byte[] byData) {
		byte[] _data = null;
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(byData);
			SockInputStreamReader sockStream = new SockInputStreamReader(byteStream);

			StructRequest bodyStruct = new StructRequest();
			while (true) {
				int headFlag = sockStream.readByte();// 头标志
				// 添加到BODY结构体中区
				bodyStruct.writeByte(headFlag);
				if (headFlag == QuoteConfig.END_FLAG) {//返回请求体
					break;
				} else if (headFlag == QuoteConfig.START_FLAG || headFlag == QuoteConfig.OTHER_FLAG || headFlag == QuoteConfig.START_WARNING_FLAG) {

				} else {//头标志出错
					return _data;
				}

				int nType = sockStream.readShort();// 读类型
				int dataFlag = sockStream.readShort();//压缩标志
				bodyStruct.writeShort(nType);
				bodyStruct.writeShort(dataFlag);

				// The 8 bit of dataFlag, or type 2956, selects the int-sized width instead of the
				// short one for the data read below.
				int isZipType = dataFlag & 8;
				boolean isZip = (dataFlag & 4) == 4 ? true : false;
				int len = QuoteConfig.STRUCT_LENGTH_SHORT;
				if (isZipType == 8 || nType == 2956) {//判断是长度/短循环
					len = QuoteConfig.STRUCT_LENGTH_INT;
				}

				byte[] barray = sockStream.readByteArray(len);
				bodyStruct.writeByteArray(barray, len);	

				if (headFlag == QuoteConfig.START_WARNING_FLAG) {
					break;
				}
			}

			_data = bodyStruct.getBytes();
		} catch (Exception e) {
		}

		return _data;
	}
	
	/**
	 * Parses one struct and recurses on the rest. With isFirst set it skips bytes until a start,
	 * other or warning flag, and a -1 byte aborts. It then reads the type, flag and data, and
	 * stores them under the type key when the next byte is END_FLAG or OTHER_FLAG. Type 0 is
	 * stored only after a warning flag, and a repeated type overwrites the earlier entry. Any
	 * error is swallowed, and entries stored so far remain.
	 */
	public void analysisData(byte[] _data,boolean isFirst){
		try{
			StructResponse uipack=new StructResponse(_data);
			int headFlag = -2;
			if(isFirst)
				headFlag=uipack.readByte();
			while(isFirst){
				if (headFlag == -1) {
					throw new IOException(" DATA");
				}
				if(headFlag==QuoteConfig.START_FLAG||headFlag==QuoteConfig.OTHER_FLAG||headFlag==QuoteConfig.START_WARNING_FLAG){
					break;
				}
				headFlag=uipack.readByte();
			}
			int nType=uipack.readShort();
			int dataFlag=uipack.readShort();
			
			int isZipType=dataFlag&8;
			boolean isZip=(dataFlag&4)==4?true:false;
			int len=QuoteConfig.STRUCT_LENGTH_SHORT;
			if(isZipType==8||nType==2956)//判断是长度/短循环
				len=QuoteConfig.STRUCT_LENGTH_INT;
			
			byte[] data=uipack.readByteArray(len);
					
			// After a warning struct no trailing flag byte is read, since readResponsedata stops
			// copying there.
			if (headFlag != QuoteConfig.START_WARNING_FLAG) {
				byte dim = uipack.readByte();
				if (dim == QuoteConfig.END_FLAG) {
					if (nType != 0) {
						hash.put(String.valueOf(nType), data);
						hashTab.put(String.valueOf(nType), String.valueOf(dataFlag));
					}
				} else if (dim == QuoteConfig.OTHER_FLAG) {
					if (nType != 0) {
						hash.put(String.valueOf(nType), data);
						hashTab.put(String.valueOf(nType), String.valueOf(dataFlag));
					}
					
					// With isFirst false the flag scan is skipped, so headFlag stays -2 and the
					// next struct is read straight from its type field.
					analysisData(uipack.getOthers(),false);
				} else {
					throw new IOException("BAD DATA");
				}
			} else {
				hash.put(String.valueOf(nType), data);
				hashTab.put(String.valueOf(nType), String.valueOf(dataFlag));
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * Expands the payload for types 2942, 2944 and 2933 only when the recorded flag is exactly 2.
	 * G_ZIPSIGN is a shared static set to 2 in that case and to 0 otherwise, so it reflects the
	 * last call. A failed expansion returns null, and so does an absent type.
	 */
	public byte[] getResponseData(int type) {
		byte[] data = hash.get(Integer.toString(type));

		QuoteConfig.G_ZIPSIGN = 0;
		if(getTab(type)==2){
			QuoteConfig.G_ZIPSIGN = 2;
			try{
			if(type==2942){
				data=CSimpleBitStream.ExpandMinData(data);		//解压压缩的数据附加分时数据
			}else if(type==2944){
				data=CSimpleBitStream.ExpandKLineData(data);	//解压压缩的数据附加K线数据
			}else if(type==2933){
				data=CSimpleBitStream.ExpandBSData(data);	//解压压缩的数据附加买五卖五
			}
			}catch (Exception e) {
				return null;
			}
		}
		
		try {
			return data;
		} catch (Exception e) {
		}
		return null;
	}
	
	/**
	 * Writes START_FLAG, then for each struct the type low byte, type high byte, a flag byte, a
	 * reserved 0, the payload length low and high bytes and the payload. OTHER_FLAG goes between
	 * structs and END_FLAG goes last. For example, type 2943 is written as 0x7F then 0x0B. Lengths
	 * above 65535 keep only their low 16 bits. Any exception stops writing and returns the bytes
	 * written so far.
	 */
	public byte[] toByteArray(StructRequest[] proData) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] temp_data = null;
		try {
			out.write(QuoteConfig.START_FLAG);// 发送头部标志
			for (int i = 0; i < proData.length; i++) {

				out.write(proData[i].getType() & 0xFF);// 类型1
				out.write((proData[i].getType() >>> 8) & 0xFF);// 类型二

				if((proData[i].getType()==2942)||(proData[i].getType()==2944)||(proData[i].getType()==2933)||(proData[i].getType()==2951))
				{//2942分时压缩 2944K线压缩 2933买卖五
					out.write(2);
				}
				else if(proData[i].getType()==3000){//3000请求按包体内容决定标志
					byte structData[] = proData[i].getBytes();
					short rs1=structData[2];
					short rs2=structData[1];
					if(rs1<0)
						rs1=(short)(rs1+256);
					if(rs2<0)
						rs2=(short)(rs2+256);
					int rs=(rs1<<16|rs2<<8);
					if((rs>>>8)==104)
						out.write(16);
					else
						out.write(0);
				}else {
					out.write(0);
				}

				out.write(0);// 预留位

				out.write(proData[i].getBytes().length & 0xFF);// 长度大小
				out.write((proData[i].getBytes().length >>> 8) & 0xFF);// 长度大小

				// 将数据拷贝进去
				out.write(proData[i].getBytes());

				if (i < proData.length - 1) {
					out.write(QuoteConfig.OTHER_FLAG);// 结构分隔符
				}
			}
			out.write(QuoteConfig.END_FLAG);// 结束符
			
		} catch (Exception e) {
		}
		temp_data = out.toByteArray();
		try {out.close();} catch (IOException e) {}
		
		return temp_data;
	}
	
	/**
	 * TradeDetailPackage writes this value into its request as the starting record.
	 */
	public void setStartPage(int start){
		mStartPage = start;
	}
	
	public int getStartPage(){
		return mStartPage;
	}
	
	public void setPageCount(int count){
		PAGE_COUNT = count;
	}
	
	
	public void setRequestMore(boolean requestMore){
		mRequestMore = requestMore;
	}
	
	public boolean isRequestMore(){
		return mRequestMore;
	}
}
