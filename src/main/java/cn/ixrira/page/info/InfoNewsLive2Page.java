/*
 * Shows a live news feed under a row of three tappable column images. Each image opens a detail
 * page for a fixed link. Resuming the page, or tapping retry, starts a self-repeating task that
 * fetches the latest items at once and then every three minutes until the page pauses. Each
 * response is turned into plain text and an hour:minute time, then replaces the list. A fading
 * hint counts the items above the previously shown top item, but only for network responses.
 */
package cn.ixrira.page.info;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixrira.data.QuoteConfig;
import cn.ixrira.data.json.InfoWSLiveJson;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.cache.ImageLoader;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.utils.MetricsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快讯列表<br>
 */
public class InfoNewsLive2Page extends PageImpl {

	/**
	 * Refresh period in milliseconds; 180000 ms is three minutes between fetches.
	 */
	public static final int LIVE_NEWS_REFRESH_TIME = 180000;

	// html ADD_KEYS
	public static final String KEY_ID = "id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_SUMMARY = "summary";
	public static final String KEY_CONTENTHTML = "contentHtml";

	public static final String KEY_CREATEDAT = "createdAt";
	public static final String KEY_CREATEDDATE = "createdDate";
	public static final String KEY_CREATEDTIME = "createdTime";

	public static final String KEY_IMAGEURL = "imageUrl";
	public static final String KEY_LINKURL = "url";

	// column head
	private LinearLayout mColumnHeader = null;
	private LinearLayout mColumnGroup = null;
	// live news head
	private LinearLayout mLiveHeader = null;
	private LinearLayout mLiveGroup = null;
	// live refresh hint
	private LinearLayout mLiveRefreshHintRoot = null;
	private TextView mTvLiveRefreshHint = null;

	private View mDivider1;
	private LinearLayout mColumnGalleryContent = null;
	private HorizontalScrollView mInfoGallery = null;
	/**
	 * Holds the column image views built by initColumns; adjustGallerySize reads its size to
	 * decide whether the gallery is shown.
	 */
	private List<ImageView> mLstColumnViews = new ArrayList<ImageView>();
	/**
	 * Design width and height of a column image; only their ratio is used, to derive the gallery
	 * height from the actual column width.
	 */
	private static final int S_COLUMN_WIDTH = 202;
	private static final int S_COLUMN_HEIGHT = 134;
	/**
	 * Serves both as the number of columns per screen and as the margin in dip that is converted
	 * to pixels for S_COLUMN_MARGINS.
	 */
	private static final float S_COUNT_COLUMN = 3.0f;
	/**
	 * Static, so the measured screen width and margin are shared by every instance; 480 is used
	 * until initData measures the display.
	 */
	private static int S_SCREENWIDTH = 480;
	private static int S_COLUMN_MARGINS = 0;

	// live news list
	private ListView mLvNewsLive = null;
	private Wrapper mNewsLiveWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;

	// 定时刷新直播快讯
	private Handler mHandler = new Handler();
	/**
	 * Fetches, then re-posts itself, so one post starts an endless chain that only removeCallbacks
	 * stops.
	 */
	private Runnable mLiveRefreshTask = new Runnable() {

		@Override
		public void run() {
			requestLive();
			mHandler.postDelayed(this, LIVE_NEWS_REFRESH_TIME);
		}
	};

	private ImageLoader.Options mNewsLiveOptions = new ImageLoader.Options();

	/**
	 * Parallel arrays indexed together by initColumns: image, link and title of each column.
	 */
	private final int[] COLUMN_IMGS = { R.drawable.img_column_consult,
			R.drawable.img_column_hkstrategy,
			R.drawable.img_column_market };
	private final String[] COLUMN_URLS = {
			"http://203.0.113.10/app/view/index.html?r=3",
			"http://203.0.113.11/hkstrategy/html/index.html",
			"http://moer.jiemian.com/wapHotArticleList_HT.htm?from=HT"
			};
	private final String[] COLUMN_NAMES = { "彩虹内参", "港股策略", "界面•摩尔金融" };

	/**
	 * 快讯界面
	 */
	public InfoNewsLive2Page() {
		super();
	}

	/**
	 * 启动直播快讯刷新任务
	 */
	public void startLiveRefreshTask() {
		// Removing any pending run first keeps repeated starts from stacking several refresh
		// chains on the handler.
		cancelLiveRefreshTask();
		// post, not postDelayed, so the first fetch runs right away and the delay applies only to
		// later ones.
		mHandler.post(mLiveRefreshTask);
	}

	/**
	 * 停止直播快讯刷新任务
	 */
	protected void cancelLiveRefreshTask() {
		mHandler.removeCallbacks(mLiveRefreshTask);
	}

	@Override
	protected void initPage() {
		// 1.直播快讯列表
		mLvNewsLive = (ListView) findViewById(R.id.newslivelist_listview);
		// Wraps the list's adapter so each row is recoloured with the inherited theme selector and
		// text colour before the base class binds its data.
		mNewsLiveWrapper = new Wrapper(mLvNewsLive.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map,
					int layoutId, View convertView) {
				convertView.getParent();
				convertView.setBackgroundResource(mItemSelector);
				
				// Rows are looked up by tag, and the tags match the keys that onHttpResponse adds
				// to each item; a layout without such a tag is left alone.
				TextView tvCreatedTime = (TextView)convertView.findViewWithTag(KEY_CREATEDTIME);
				if(tvCreatedTime != null){
					tvCreatedTime.setTextColor(mTextColor);
				}
				TextView tvContent = (TextView)convertView.findViewWithTag(KEY_CONTENT);
				if(tvContent != null){
					tvContent.setTextColor(mTextColor);
				}
				
				return super.getView(position, map, layoutId, convertView);
			}
		};
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		// Retry runs the same path as resume, restarting the refresh chain.
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				requestData();
			}
		});

		// 栏目
		mColumnHeader = (LinearLayout) findViewById(R.id.info_ll_columnheader);
		mColumnGroup = (LinearLayout) mColumnHeader
				.findViewById(R.id.item_ll_groupname);

		mLiveHeader = (LinearLayout) findViewById(R.id.info_ll_liveheader);
		mLiveGroup = (LinearLayout) mLiveHeader
				.findViewById(R.id.item_ll_groupname);

		TextView columnHeaderMore = (TextView) mColumnHeader
				.findViewById(R.id.item_tv_more);
		columnHeaderMore.setVisibility(View.GONE);
		TextView liveHeaderMore = (TextView) mLiveHeader
				.findViewById(R.id.item_tv_more);
		// Only the live header offers a link to the full live list; the column header's link is
		// hidden.
		liveHeaderMore.setText("进入直播间>");
		liveHeaderMore.setVisibility(View.VISIBLE);
		liveHeaderMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoWSLiveNewsList();
			}
		});

		mDivider1 = findViewById(R.id.info_newslive_divider1); // 间隔条1

		mColumnGalleryContent = (LinearLayout) findViewById(R.id.info_ll_gallerycontent);
		mInfoGallery = (HorizontalScrollView) findViewById(R.id.info_ll_column);

		mLiveRefreshHintRoot = (LinearLayout) findViewById(R.id.info_newslive_ll_refreshhint);
		// INVISIBLE, not GONE, keeps the hint's space reserved so the layout does not jump when it
		// fades in.
		mLiveRefreshHintRoot.setVisibility(View.INVISIBLE);
		mTvLiveRefreshHint = (TextView) findViewById(R.id.info_newslive_tv_refreshhint);
	}

	@Override
	protected void initData() {
		mNewsLiveOptions.imageDownloader = getImageDownloader();

		// 0.计算分辨率
		S_SCREENWIDTH = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay().getWidth();
		S_COLUMN_MARGINS = MetricsUtils.dip2px(getContext(), S_COUNT_COLUMN);

		// 1.加载列表
		loadModuleList();

		// 2.栏目
		initColumns();
	}

	private void initColumns() {
		mColumnGalleryContent.removeAllViews();// 清空
		mLstColumnViews.clear();// 清空

		// Subtracts both margins of all three columns. For example, a 480 px screen with a 5 px
		// margin leaves 480 - 2*3*5 = 450 px, so each column is 150 px wide.
		final int width = (int) (S_SCREENWIDTH - 2 * S_COUNT_COLUMN * S_COLUMN_MARGINS);
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) (width / S_COUNT_COLUMN), LinearLayout.LayoutParams.MATCH_PARENT);
		params.weight = 1;
		params.leftMargin = S_COLUMN_MARGINS;
		params.rightMargin = S_COLUMN_MARGINS;

		String columnUrl = null;
		// The loop runs over COLUMN_IMGS, so COLUMN_URLS and COLUMN_NAMES must be at least as
		// long.
		for (int i = 0; i < COLUMN_IMGS.length; i++) {

			columnUrl = COLUMN_URLS[i];
			final String url = columnUrl;
			final String name = COLUMN_NAMES[i];
			
			final ImageView iv = new ImageView(getContext());
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// If decoding the image runs out of memory, the column is still added and clickable,
			// just without a picture.
			try {
				iv.setImageResource(COLUMN_IMGS[i]);
			} catch (OutOfMemoryError error) {
				error.printStackTrace();
			}
		
			iv.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View arg0) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("LinkUrl", url);
					map.put("TypeCode", "1");
					// TypeCode "1" goes to the detail page along with the column's link and title.
					gotoInfoDetail2(R.id.ixrira_frame, map, name);
				}
			});

			mLstColumnViews.add(iv);

			mColumnGalleryContent.addView(iv, params);
		}
		
		// 重置Gallery大小/其它属性等
		adjustGallerySize();
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}

	@Override
	protected void onPagePause() {
		super.onPagePause();
		// Stops the refresh chain while the page is not visible; resume restarts it through
		// requestData.
		cancelLiveRefreshTask();

		if (mLiveRefreshHintRoot != null) {
			mLiveRefreshHintRoot.clearAnimation();
		}
	}

	/**
	 * 加载直播快讯数据
	 */
	@Override
	public void requestData() {
		requestNewsLive();
	}

	private void requestNewsLive() {
		startLiveRefreshTask();
	}

	/**
	 * 请求直播快讯数据
	 */
	private void requestLive() {
		JsonModel model = new JsonModel("http://api.wallstreetcn.com/v2/livenews?status=published&order=-created_at&limit=12&channelId=1");
		model.setCacheType(QuoteConfig.getCacheInfoFlag());
		model.clazz = InfoWSLiveJson.class.getName();
		// The clazz name makes the response come back as InfoWSLiveJson, which onHttpResponse
		// tests for. mEmptyHelper goes along with the request, and its retry listener leads back
		// to requestData.
		requestJson(model, mEmptyHelper);
	}

	@Override
	protected void onHttpResponse(HttpModel httpModel, Bundle reqData) {
		httpModel.getSourceUrl();
		JsonData data = reqData.getParcelable("data");

		if (data instanceof InfoWSLiveJson) {
			InfoWSLiveJson newsListJson = (InfoWSLiveJson) data;

			String jsonStr = data.getJsonString();
			// An empty body leaves the current list and hint untouched.
			if (jsonStr == null || jsonStr.length() == 0) {
				return;
			}

			boolean isCache = reqData.getBoolean("cache");
			JSONArray newsListArray = newsListJson.getNewsListArray();
			if (newsListArray != null) {
				JSONArray newArray = new JSONArray();
				Map<String, Object> lastNews = null;
				String lastId = null;
				try {
					// Each item gains plain-text content and an hour:minute time under the keys
					// the row views are tagged with. Any JSONException drops the whole batch and
					// keeps the old list.
					for (int i = 0; i < newsListArray.length(); i++) {
						JSONObject newsObj = newsListArray.getJSONObject(i);

						// html转文本内容
						String contentHtml = newsObj.getString(KEY_CONTENTHTML);
						String content = InfoNewsLivePage.htmlToPlain(contentHtml);
						String createdTime = (String) DateFormat.format("kk:mm",
								InfoWSLiveJson.getTimestamp(newsObj));
						newsObj.put(KEY_CONTENT, content);
						newsObj.put(KEY_CREATEDTIME, createdTime);
						newArray.put(newsObj);
					}

					int updatedNewsCount = 0;
					// Counts the new items that come before the id currently at the top of the
					// list. For example, a top id of B and new ids [D, C, B, A] give 2. If B is
					// absent, every new item counts.
					if (mNewsLiveWrapper.getDataCount() > 0) {
						lastNews = mNewsLiveWrapper.getItem(0);
					}
					if (lastNews != null) {
						lastId = (String) lastNews.get(KEY_ID);
						for (int i = 0; i < newArray.length(); i++) {
							JSONObject newNews = newArray.getJSONObject(i);
							String newId = newNews.getString(KEY_ID);
							if (lastId.equals(newId)) {
								break;
							}
							++updatedNewsCount;
						}

					} else { // 第一次请求
						updatedNewsCount = newArray.length();
					}

					// The list is replaced by the whole new batch, not prepended; a count of zero
					// means nothing new, so the list and hint are left alone.
					if (updatedNewsCount > 0) {
						mNewsLiveWrapper.updateData(newArray);
						mNewsLiveWrapper.notifyDataSetChanged();
						// Cached responses update the list silently; only network results announce
						// a count.
						if (!isCache) {
							showRefreshHint(updatedNewsCount); // 刷新提示
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * @param updatedNewsCount
	 *            更新条目数
	 */
	private void showRefreshHint(int updatedNewsCount) {
		mTvLiveRefreshHint.setText("成功为您更新" + updatedNewsCount + "条直播新闻");
		mLiveRefreshHintRoot.setVisibility(View.VISIBLE);

		// The hint fades in over the first second, holds, then fades out from 3000 to 4000 ms,
		// after which the listener hides it again.
		Animation alphaAnimation1 = createAlphaAnimation(0, 1, 1000, 0);
		Animation alphaAnimation2 = createAlphaAnimation(1, 0, 1000, 3000);
		// false lets each alpha animation keep its own interpolator instead of sharing the set's.
		AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(alphaAnimation1);
		animSet.addAnimation(alphaAnimation2);
		animSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mLiveRefreshHintRoot.clearAnimation();
				mLiveRefreshHintRoot.setVisibility(View.INVISIBLE);
			}
		});
		mLiveRefreshHintRoot.startAnimation(animSet);
	}

	private AlphaAnimation createAlphaAnimation(int fromAlpha, int toAlpha,
			int duration, int startOffset) {
		AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
		anim.setDuration(duration);
		anim.setStartOffset(startOffset);
		return anim;
	}

	/**
	 * @param htmlStr
	 *            带html标签的字符串
	 * @return 纯文本
	 */
	public static String htmlToPlain(String htmlStr) {
		// Null or empty input is returned unchanged. Otherwise tags are removed first, then
		// entities such as &nbsp; are deleted rather than decoded, so "<p>A&nbsp;B</p>" becomes
		// "AB". If a step throws, the result is "".
		if (!TextUtils.isEmpty(htmlStr)) {
			String plainStr = "";
			// 定义HTMl标签的正则表达式
			String regEx_html = "<[^>]+>";
			// 定义一些特殊字符的正则表达式 如：&nbsp;
			String regEx_special = "\\&[a-zA-Z]{1,10};";

			try {
				Pattern p_html = Pattern.compile(regEx_html,
						Pattern.CASE_INSENSITIVE);
				htmlStr = p_html.matcher(htmlStr).replaceAll(""); // 过滤html标签

				Pattern p_special = Pattern.compile(regEx_special,
						Pattern.CASE_INSENSITIVE);
				htmlStr = p_special.matcher(htmlStr).replaceAll(""); // 过滤特殊字符

				plainStr = htmlStr;
			} catch (Exception e) {
				e.printStackTrace();
			}

			htmlStr = plainStr;
		}

		return htmlStr;
	}

	// 原样返回位图,不做圆角处理
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		// Returns the same bitmap object; no copy or change is made.
		return bitmap;
	}

	/**
	 * 调整Gallery相关尺寸(主要是高度/高宽比)
	 */
	private void adjustGallerySize() {

		int size = mLstColumnViews.size();
		// With no column views the gallery is hidden and keeps its old size.
		if (size > 0) {

			mInfoGallery.setVisibility(View.VISIBLE);

			// 重设Gallery的大小
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mInfoGallery
					.getLayoutParams();
			params.width = S_SCREENWIDTH;

			int leftW = (int) (S_SCREENWIDTH - 2 * S_COUNT_COLUMN * S_COLUMN_MARGINS);
			// Height keeps the 202:134 design ratio per column. Using 450 px of usable width gives
			// 450*134/(202*3) = 60300/606.0 ≈ 99.5, truncated to 99, plus 2*5 px of margin for a
			// 109 px gallery.
			int height = (int) (leftW * S_COLUMN_HEIGHT / (S_COLUMN_WIDTH * S_COUNT_COLUMN));
			params.height = height + 2 * S_COLUMN_MARGINS;
			mInfoGallery.setLayoutParams(params);
		} else {
			mInfoGallery.setVisibility(View.GONE);
		}
	}

	@Override
	public void onChangeTheme(int newTheme) {
		if (mLiveGroup != null) {
			mLiveGroup.setBackgroundResource(mItemSelector);
		}
		if (mColumnGroup != null) {
			mColumnGroup.setBackgroundResource(mItemSelector);
		}
		if (mInfoGallery != null) {
			mInfoGallery.setBackgroundResource(mItemSelector);
		}

		// space
		if (newTheme == 1) {
			if (mDivider1 != null) {
				mDivider1.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
		} else {
			if (mDivider1 != null) {
				mDivider1.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
		}

		if (mNewsLiveWrapper != null) {
			// Rebinding the rows makes the wrapper's getView apply the new selector and text
			// colour to rows already on screen.
			mNewsLiveWrapper.notifyDataSetChanged();
		}
	}
}
