/*
 * Holds one entry's six parameters exactly as passed to the constructor. IsOriginalData and
 * IsBitPos classify the entry using only m_cCode.
 */
package cn.ixrira.data.zip;

class Simplebitstream
{
	public Simplebitstream(byte wCodeBits,byte nCodeLen,byte nDataLen,byte cCode,int dwCodeData,int dwDataBias)
	{
		m_wCodeBits=wCodeBits;
		m_nCodeLen=nCodeLen;
		m_nDataLen=nDataLen;
		m_cCode=cCode;
		m_dwCodeData=dwCodeData;
		m_dwDataBias=dwDataBias;
	}
	public boolean IsOriginalData(){return (m_cCode==0x44||m_cCode==0x4D);}
	public boolean IsBitPos(){return (m_cCode==0x50);}
	public byte m_wCodeBits;
	public byte m_nCodeLen;
	public byte m_nDataLen;
	public byte m_cCode;
	public int m_dwCodeData;
	public int m_dwDataBias;
}
