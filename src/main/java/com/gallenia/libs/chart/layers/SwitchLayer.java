/*
 * Selects which child layer is shown by passing the index straight to TeamLayer's showLayers.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;

/**
 * 切换图层：子图层画在同一区域，每次只显示其中一个。
 * 每个子图层是TeamLayer里的一组（未分组的图层以自己的序号为组号）。
 */
public class SwitchLayer extends TeamLayer {

	public SwitchLayer(Context context) {
		super(context);
	}

	/**
	 * 显示第index个子图层
	 */
	public void showLayer(int index) {
		showLayers(index);
	}
}
