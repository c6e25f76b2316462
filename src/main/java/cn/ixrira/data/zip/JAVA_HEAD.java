/*
 * A head record whose size of 9 equals 4+2+1+2 bytes, counting the char field as one byte.
 */
package cn.ixrira.data.zip;

class JAVA_HEAD{  
	    public static int size = 9;  
	      
	    public JAVA_HEAD()  
	    {  
	    }  
	    public int length; //包长度  
	    public short type; //业务逻辑包  
	    public char cSparate;//分类转发大类  
	    public short attrs; //业务扩展类型  
	}
