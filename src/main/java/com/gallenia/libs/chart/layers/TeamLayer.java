/*
 * Groups child chart layers into numbered teams and shows, scales, draws and routes touches to
 * only the team selected by mCurrTeamId. prepareBeforeDraw gives ungrouped children a team, sets
 * their visibility, forwards this layer's paddings and prepares each one; calMinAndMaxValue then
 * merges the ranges of the shown current-team layers into one shared min and max and pushes it
 * back so they plot on a common scale. Drawing, re-preparation and touch events go through
 * getCurrentLayers, while setters such as rate, space, column width and listeners fan out to every
 * child regardless of team.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.tangram.TangramNode;

import java.util.ArrayList;
import java.util.List;

public class TeamLayer extends ChartLayer implements ChartView.IGroupLayer {
	/**
	 * Holds all children in insertion order; membership is read from each child's team id, and
	 * list position matters only for ungrouped layers in prepareBeforeDraw.
	 */
	protected List<ChartLayer> mLstLayers=new ArrayList<ChartLayer>();
	/**
	 * Shared range; it keeps its previous value when no current-team layer reports one.
	 */
	protected float mMinValue=0;
	protected float mMaxValue=0;
	
	private int mCurrTeamId=0;//显示第几组图层:默认为第一组
	
	public TeamLayer(Context context) {
		super(context);
	}

	@Override
	public RectF prepareBeforeDraw(RectF rect){
		for(int i=0;i<mLstLayers.size();i++){
			ChartLayer layer=mLstLayers.get(i);
			// An ungrouped layer takes its list index as its team id. Three ungrouped layers
			// become teams 0, 1 and 2, so with the default team 0 only the first is shown, and the
			// id stays set on later passes.
			if(layer.getTeamId()==-1)//-1表示未分组,此处自动生成一个分组
			{
				layer.setTeamId(i);
			}
			layer.show(mCurrTeamId==layer.getTeamId());//根据分组ID执行显示动作
			// Paddings are copied down here because setPaddings only stores them on this layer.
			layer.setPaddings(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			// Each child prepares against the same rect; its returned rect is ignored and the
			// input rect is returned unchanged.
			layer.prepareBeforeDraw(rect);
		}
		
		// Runs after show() has been set on every child, because only layers marked shown
		// contribute to the range.
		calMinAndMaxValue();//预先计算最大值与最小值
		mLeft=rect.left;
		mRight=rect.right;
		mTop=rect.top;
		mBottom=rect.bottom;
		return rect;
	}
	
	@Override
	public float[] calMinAndMaxValue(){
		float[] extreme2 = null;
		int validcount = 0;
		List<ChartLayer> lstValidLayer = getCurrentLayers();
		//获取当前分组中所有图层的最大值与最小值
		for (int i = 0; i < lstValidLayer.size(); i++) {
			ChartLayer layer = lstValidLayer.get(i);
			// Ignored layers neither contribute to the range nor receive it.
			if(layer.isIgnore()){
				continue;
			}
			float[] extreme3= layer.calMinAndMaxValue();
			// The first shown layer that returns a range seeds both bounds. For example, ranges
			// [2,5] then [1,4] give min 1 and max 5.
			if(extreme3!=null && layer.isShow()){
				if(validcount<=0){
					mMinValue=extreme3[0];
					mMaxValue=extreme3[1];
				}else{
					if(mMinValue>extreme3[0]){
						mMinValue=extreme3[0];
					}
					if(mMaxValue<extreme3[1]){
						mMaxValue=extreme3[1];
					}
				}
				validcount++;
			}
		}
		
		//用筛选得到的最大值与最小值赋给所有图层
		for (int i = 0; i < lstValidLayer.size(); i++) {
			ChartLayer layer = lstValidLayer.get(i);
			if(layer.isIgnore()){
				continue;
			}
			// The merged range reaches every non-ignored current-team layer, including hidden ones
			// and ones that returned null.
			layer.setMaxValue(mMaxValue);
			layer.setMinValue(mMinValue);
		}
		
		
		extreme2 = new float[] { mMinValue, mMaxValue };
		return extreme2;
	}
	
	@Override
	public List<ChartLayer> getLayers(){
		return mLstLayers;
	}
	@Override
	public int getLayersCount(){
		return mLstLayers.size();
	}
	public int getTeamCount(){
		// Counts distinct team ids. Before prepareBeforeDraw assigns ids, all ungrouped layers
		// share -1 and count as a single team.
		List<Integer> list=new ArrayList<>();
		for(int i=0;i<mLstLayers.size();i++){
			ChartLayer layer=mLstLayers.get(i);
			int teamid=layer.getTeamId();
			if(!list.contains(teamid)){
				list.add(teamid);
			}
		}
		return list.size();
	}
	
	@Override
	public void doDraw(Canvas canvas) {
		List<ChartLayer> lstValidLayer=getCurrentLayers();
		for (int i = 0; i < lstValidLayer.size(); i++) {
			// Only shown current-team layers draw, in list order, so later layers paint over
			// earlier ones.
			if (lstValidLayer.get(i).isShow()) {
				lstValidLayer.get(i).doDraw(canvas);
			}
		}
	}

	@Override
	public void rePrepareWhenDrawing(RectF rect) {
		List<ChartLayer> lstValidLayer=getCurrentLayers();
		// Visibility and team ids are not recomputed here, only paddings and layout for the
		// current team.
		for(int i=0;i<lstValidLayer.size();i++){
			ChartLayer layer=lstValidLayer.get(i);
			layer.setPaddings(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			layer.rePrepareWhenDrawing(rect);
		}
	}

	public float getMaxValue() {
		return mMaxValue;
	}

	public float getMinValue() {
		return mMinValue;
	}
	
	@Override
	public void setMaxValue(float max) {
		this.mMaxValue=max;
		// Unlike calMinAndMaxValue, this reaches the non-ignored layers of every team.
		for(int i=0;i<mLstLayers.size();i++){
			ChartLayer layer=mLstLayers.get(i);
			if(layer.isIgnore()){
				continue;
			}
			layer.setMaxValue(max);
		}
	}
	
	@Override
	public void setMinValue(float min) {
		this.mMinValue=min;
		for(int i=0;i<mLstLayers.size();i++){
			ChartLayer layer=mLstLayers.get(i);
			if(layer.isIgnore()){
				continue;
			}
			layer.setMinValue(min);
		}
	}
	
	public void addLayer(ChartLayer layer) {
		mLstLayers.add(layer);
	}
	@Override
	public boolean onActionPress(MotionEvent e) {
		boolean success=false;
		List<ChartLayer> lstValidLayer=getCurrentLayers();
		for(int i=0;i<lstValidLayer.size();i++){
			// Every current-team layer receives the event with no short circuit; the result is
			// true if any layer consumed it.
			if(lstValidLayer.get(i).onActionPress(e)){
				success=true;
			}
		}
		return success;
	}

	@Override
	public void onActionUp(MotionEvent e) {
		List<ChartLayer> lstValidLayer=getCurrentLayers();
		for(int i=0;i<lstValidLayer.size();i++){
			lstValidLayer.get(i).onActionUp(e);
		}
	}

	@Override
	public void onActionMove(MotionEvent e) {
		List<ChartLayer> lstValidLayer=getCurrentLayers();
		for(int i=0;i<lstValidLayer.size();i++){
			lstValidLayer.get(i).onActionMove(e);
		}
	}

	@Override
	public boolean onActionDown(MotionEvent e) {
		boolean success=false;
		List<ChartLayer> lstValidLayer=getCurrentLayers();
		for(int i=0;i<lstValidLayer.size();i++){
			if(lstValidLayer.get(i).onActionDown(e)){
				success=true;
			}
		}
		return success;
	}
	
	@Override
	public void setChartView(ChartView chartView){
		for(int i=0;i<mLstLayers.size();i++){
			mLstLayers.get(i).setChartView(chartView);
		}
	}

	@Override
	public void setCheckPos(int pos){
		for(int i=0;i<mLstLayers.size();i++){
			mLstLayers.get(i).setCheckPos(pos);
		}
	}
	
	public int getCurrentTeamId(){
		return mCurrTeamId;
	}
	
	public List<ChartLayer> getCurrentLayers(){
		// Matches by exact team id, so layers still at -1 are included only when mCurrTeamId is
		// -1.
		List<ChartLayer> lstLayers=new ArrayList<>();
		for(int i=0;i<mLstLayers.size();i++){
			ChartLayer layer=mLstLayers.get(i);
			int nid=layer.getTeamId();
			if(mCurrTeamId==nid){
				lstLayers.add(layer);
			}
		}
		return lstLayers;
	}
	
	/**
	 * 显示
	 * @param iTeamIndex--显示第几组图层：默认为0
	 */
	public void showLayers(int iTeamIndex){
		// Only visibility changes here; the shared range is recomputed on the next
		// prepareBeforeDraw.
		this.mCurrTeamId=iTeamIndex;
		for(int i=0;i<mLstLayers.size();i++){
			ChartLayer layer=mLstLayers.get(i);
			mLstLayers.get(i).show(mCurrTeamId==layer.getTeamId());
		}
	}

	@Override
	public ChartLayer getLayerByTag(String tag) {
		ChartLayer result=null;
		for(int i=0;i<mLstLayers.size();i++){
			ChartLayer layer=mLstLayers.get(i);
			// Nested group layers are searched before their own tag is compared, and the first
			// match in list order wins across all teams.
			if(layer instanceof ChartView.IGroupLayer){
				result=((ChartView.IGroupLayer)layer).getLayerByTag(tag);
				if(result!=null){
					break;
				}
			}
			
			if(tag.equals(layer.getTag())){
				result=layer;
				break;
			}
		}
		return result;
	}

	@Override
	public void setRate(float rate){
		for(int i=0;i<mLstLayers.size();i++){
			mLstLayers.get(i).setRate(rate);
		}
	}

	@Override
	public void setSpace(float space){
		for(int i=0;i<mLstLayers.size();i++){
			mLstLayers.get(i).setSpace(space);
		}
	}

	@Override
	public void setColumnWidth(float width){
		for(int i=0;i<mLstLayers.size();i++){
			mLstLayers.get(i).setColumnWidth(width);
		}
	}

	@Override
	public void setStartPos(int pos){
		for(int i=0;i<mLstLayers.size();i++){
			mLstLayers.get(i).setStartPos(pos);
		}
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener){
		for(int i=0;i<mLstLayers.size();i++){
			mLstLayers.get(i).setOnScrollListener(listener);
		}
	}

	@Override
	public void setOnActionListener(OnActionListener listener){
		for(int i=0;i<mLstLayers.size();i++){
			mLstLayers.get(i).setOnActionListener(listener);
		}
	}

	@Override
	public void setPaddings(float pl,float pt,float pr,float pb){
		// Stored only; children get these values in prepareBeforeDraw and rePrepareWhenDrawing.
		this.mPaddingLeft=pl;
		this.mPaddingTop=pt;
		this.mPaddingRight=pr;
		this.mPaddingBottom=pb;
	}

	@Override
	public void onApplyStyle(TangramNode node){
		super.onApplyStyle(node);
	}
}
