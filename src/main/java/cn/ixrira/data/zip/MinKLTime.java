package cn.ixrira.data.zip;

class MinKLTime
{
	public int m_nDate;
	// 分钟
	public int getMin() 
	{
		return m_nDate & 0x0000003F;
	}

	public void setMin(int nMin) 
	{
		// The value is not masked, so a minute above 63 spills into the hour bits.
		m_nDate = ( m_nDate & 0xFFFFFFC0 ) | nMin;
	}

	// 小时
	public int getHour() 
	{
		return ( m_nDate >> 6 ) & 0x0000001F;
	}

	public void setHour(int nHour) {
		m_nDate = ( m_nDate & 0xFFFFF83F ) | ( nHour << 6 );
	}

	// 天
	public int getDay() {
		return ( m_nDate >> 11 ) & 0x0000001F;
	}

	public void setDay(int nDay) 
	{
		// Day, month and year setters clear their own bits before setting the new value.
		m_nDate = ( m_nDate & 0xFFFF07FF ) | ( nDay << 11 );
	}

	// 月
	public int getMonth() 
	{
		return ( m_nDate >> 16 ) & 0x0000000F;
	}

	public void setMonth(int nMonth) 
	{
		m_nDate = ( m_nDate & 0xFFF0FFFF ) | ( nMonth << 16 );
	}

	// 年
	public int getYear() 
	{
		return ( m_nDate >> 20 ) & 0x00000FFF;
	}

	public void setYear(int nYear) {
		m_nDate = ( m_nDate & 0x000FFFFF ) | ( nYear << 20 );
	}

}
