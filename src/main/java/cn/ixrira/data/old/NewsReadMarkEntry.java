/*
 * Names the read_marks table and columns that RmsAdapter uses to remember which news items were
 * read.
 */
package cn.ixrira.data.old;

import android.provider.BaseColumns;

/**
 * 已阅读的新闻id 
 */
public class NewsReadMarkEntry implements BaseColumns {
	/**
	 * cleanExpiredRecord keeps only this many newest rows for each news type.
	 */
	public static final int MAX_COUNT_PER_TYPE = 300;
	
	//新闻类型 1.头条 0.首页动态
	public static final int TYPE_MAIN_DYNAMIC = 0;
	public static final int TYPE_HEADLINE = 1;
	
	
    public static final String TABLE_NAME = "read_marks";
    public static final String TYPE = "news_type";
    public static final String ITEM_ID= "item_id";
    public static final String TIME = "time";
}
