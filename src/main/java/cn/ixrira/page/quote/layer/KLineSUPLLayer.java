/*
 * Draws each chart segment as the base line layer does, then adds a coloured vertical marker at
 * the segment's right end whose direction follows the sign of num1 minus num0.
 */
package cn.ixrira.page.quote.layer;

import android.content.Context;
import android.graphics.Canvas;

import cn.ixrira.utils.FontUtils;

import com.gallenia.libs.chart.layers.LineLayer;

/**
 * K线涨跌里的线型类。
 *
 */
public class KLineSUPLLayer extends LineLayer
{

	public KLineSUPLLayer(Context c)
	{
		super(c);
	}

    @Override
    protected void drawOneLine(int index, float x0, float y0, float x1, float y1, Canvas canvas, float num0, float num1)
    {
    	super.drawOneLine(index, x0, y0, x1, y1, canvas, num0, num1);
    	    	
    	float diff = num1-num0;
    	int color = FontUtils.COLOR_EQUAL;
    	// h is the segment's vertical span. With y0=100 and y1=120, h=20, so a rise draws from 80
    	// to 60 and a fall from 120 to 140; an unchanged value draws no marker.
    	float h = y1-y0;
    	if(h<0)
    		h = -h;
    	
    	if(diff>0)
    	{    	
    		color = FontUtils.COLOR_RISE;
    		getPaint().setColor(color);
    		canvas.drawLine(x1, y0-h, x1, y0-h*2, getPaint());
    	}
    	else if(diff<0)
    	{
    		color = FontUtils.COLOR_FALL;
    		getPaint().setColor(color);
    		canvas.drawLine(x1, y0+h, x1, y0+h*2, getPaint());
    	}
    }
}
