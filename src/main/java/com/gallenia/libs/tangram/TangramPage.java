/*
 * Builds an Android page's view tree from a ComponentNode description and relays network callbacks
 * to overridable hooks. setPageDescriber supplies the root node. beforeCreate then reads the
 * root's theme, direction, scroll and keyboard attributes, builds the root container and hands
 * each child node to createView. createView picks a builder by node name (bars, page switchers,
 * lists, grids, charts, drawers, forms, tables), and each builder gets its layout params from the
 * helper that matches the parent container type. The request methods store an
 * AbstractNetworkHelper under a string key and post every HttpClient callback as a Message. Three
 * Handlers look the helper up by the same key, call the matching empty on* hook and then notify
 * the helper.
 */
package com.gallenia.libs.tangram;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuIconItem;
import com.gallenia.libs.bar.BarMenuImgItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.NavigateBar;
import com.gallenia.libs.bar.TitleBar;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.ChartLayer;
import com.gallenia.libs.chart.layers.ColumnarLayer;
import com.gallenia.libs.chart.layers.GroupLayer;
import com.gallenia.libs.chart.layers.ImageLayer;
import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.chart.layers.LineLayer;
import com.gallenia.libs.chart.layers.NinePointsLayer;
import com.gallenia.libs.chart.layers.PieLayer;
import com.gallenia.libs.chart.layers.StackLayer;
import com.gallenia.libs.chart.layers.SwitchLayer;
import com.gallenia.libs.chart.layers.TeamLayer;
import com.gallenia.libs.chart.layers.TextLayer;
import com.gallenia.libs.chart.layers.ToolLayer;
import com.gallenia.libs.chart.layers.XAxisLayer;
import com.gallenia.libs.chart.layers.YAxisLayer;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.jigsaw.JigsawPage;
import com.gallenia.libs.network.HttpClient;
import com.gallenia.libs.network.HttpClientFactory;
import com.gallenia.libs.network.HttpDataResponseHandler;
import com.gallenia.libs.network.HttpImageResponseHandler;
import com.gallenia.libs.network.HttpJSONResponseHandler;
import com.gallenia.libs.network.HttpTextResponseHandler;
import com.gallenia.libs.network.HttpUploadResponseHandler;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.network.model.UploadModel;
import com.gallenia.libs.network.pkg.DataHeadImpl;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.Page;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.slidelistview.ActionSlideListView;
import com.gallenia.libs.tangram.adapter.CommonAdapter;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;
import com.gallenia.libs.tangram.helper.DataRenderHelper;
import com.gallenia.libs.tangram.parser.TangramParser;
import com.gallenia.libs.tangram.parser.ThemeParser;
import com.gallenia.libs.widget.DragdropGridView;
import com.gallenia.libs.widget.DragdropListView;
import com.gallenia.libs.widget.EnhancedScrollView;
import com.gallenia.libs.widget.FixedListView;
import com.gallenia.libs.widget.IndexableListView;
import com.gallenia.libs.widget.LoopPageSwitcher;
import com.gallenia.libs.widget.OptimizedGridView;
import com.gallenia.libs.widget.OptimizedListView;
import com.gallenia.libs.widget.PageFlipper;
import com.gallenia.libs.widget.PageStateSwitcher;
import com.gallenia.libs.widget.PageSwitcher;
import com.gallenia.libs.widget.PinnedListView;
import com.gallenia.libs.widget.RefreshListView;
import com.gallenia.libs.widget.RevisedDrawerLayout;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base for description-driven pages. Subclasses receive results by overriding the empty
 * on* hooks and initListViewBeforeSetAdapter, and start traffic through the protected request*
 * methods. Every widget is built inside beforeCreate, so a subclass must call setPageDescriber
 * before the page is created.
 */
public abstract class TangramPage extends JigsawPage {
    /**
     * Message codes for binary data requests. Only mDataHandler reads them, so they just have to
     * match the values set by the HttpDataResponseHandler in requestData.
     */
    private static final int MSG_DATA_START = 0;
    private static final int MSG_DATA_SUCCESS = 1;
    private static final int MSG_DATA_FAILURE = 2;
    private static final int MSG_DATA_DECODE_ERROR = 3;
    private static final int MSG_DATA_FINISH = 4;
    private static final int MSG_DATA_TRAFFIC_IN = 5;
    private static final int MSG_DATA_TRAFFIC_OUT = 6;

    /**
     * Message codes for text, image and JSON requests. They reuse numbers from the data and upload
     * groups, which is harmless because each group is sent only to its own Handler and each
     * Handler switches only on its own group.
     */
    private static final int MSG_HTTP_START = 0;
    private static final int MSG_HTTP_SUCCESS = 1;
    private static final int MSG_HTTP_FAILURE = 2;
    private static final int MSG_HTTP_FINISH = 3;
    private static final int MSG_HTTP_TRAFFIC_IN = 5;
    private static final int MSG_HTTP_TRAFFIC_OUT = 6;

    /**
     * Message codes for uploads. requestUpload's callbacks set them and mUploadHandler reads them,
     * so the two sides must change together.
     */
    private static final int MSG_UPLOAD_START = 0;
    private static final int MSG_UPLOAD_SUCCESS = 1;
    private static final int MSG_UPLOAD_FAILURE = 2;
    private static final int MSG_UPLOAD_FINISH = 3;
    private static final int MSG_UPLOAD_TRAFFIC_IN = 4;
    private static final int MSG_UPLOAD_TRAFFIC_OUT = 5;

    /**
     * 页面参数解析器
     */
    private TangramParser mPageConfigParser = null;

    /**
     * 页面样式解析器
     */
    private ThemeParser mStyleConfigParser = null;

    /**
     * 视图描述器
     */
    private ComponentNode mViewDescriber = null;

    /**
     * 描述器列表
     */
    private List<ComponentNode> mLstDescribers = null;

    /**
     * 网络对象实例
     */
    private HttpClient mHttpClient = null;

    /**
     * 样式主题Id
     */
    private int mThemeId = 0;

    /**
     * 键盘视图
     */
    private KeyboardView mKeyboardView = null;

    /**
     * 网络请求处理器
     */
    private Map<String, AbstractNetworkHelper> mLstNetworkHelpers = new HashMap<String, AbstractNetworkHelper>();

    /**
     * 上传响应
     */
    private Handler mUploadHandler = new Handler() {
        // Runs on the thread whose Looper the no-argument Handler constructor captured, which is
        // the thread that created the page, so the upload hooks never run on the HTTP client's
        // threads. msg.obj must be the UploadModel because its source URL is the helper key.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int cmd = msg.what;
            UploadModel model = (UploadModel) msg.obj;
            String key = model.getSourceUrl();
            AbstractNetworkHelper helper = null;
            if (mLstNetworkHelpers.containsKey(key)) {
                helper = mLstNetworkHelpers.get(key);
            }
            Bundle bundle = msg.getData();
            // The page hook always runs before the helper is told, so a helper sees whatever state
            // the subclass set in its hook.
            switch (cmd) {
            case MSG_UPLOAD_START:
                onUploadStart(model);
                if (helper != null) {
                    helper.requestStart();
                }
                break;
            case MSG_UPLOAD_SUCCESS:
                onUploadResponse(model, bundle);
                if (helper != null) {
                    helper.requestSuccess();
                }
                break;
            case MSG_UPLOAD_FAILURE:
                // If the failure message carries no "msg" entry, the hook gets code 0 and a null
                // message rather than values read from the bundle.
                if (bundle.containsKey("msg")) {
                    onUploadResponseError(model, bundle.getInt("code"), bundle.getString("msg"));
                } else {
                    onUploadResponseError(model, 0, null);
                }
                if (helper != null) {
                    helper.requestFailure();
                }
                break;
            case MSG_UPLOAD_FINISH:
                onUploadFinish(model);
                if (helper != null) {
                    helper.requestFinish();
                }
                break;
            case MSG_UPLOAD_TRAFFIC_IN:
                // A traffic message without a "traffic" entry is reported as 0 bytes, not skipped.
                if (bundle != null && bundle.containsKey("traffic")) {
                    onTrafficIn(bundle.getLong("traffic"), model);
                } else {
                    onTrafficIn(0, model);
                }
                break;
            case MSG_UPLOAD_TRAFFIC_OUT:
                if (bundle != null && bundle.containsKey("traffic")) {
                    onTrafficOut(bundle.getLong("traffic"), model);
                } else {
                    onTrafficOut(0, model);
                }
                break;
            }
        }
    };

    /**
     * HTTP请求响应
     */
    private Handler mHttpHandler = new Handler() {
        // Same dispatch as the upload handler, but for text, image and JSON requests. The helper
        // is found by HttpModel.getSourceUrl(), which is the key that requestText, requestImage
        // and requestJson store under.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int cmd = msg.what;
            HttpModel model = (HttpModel) msg.obj;
            String key = model.getSourceUrl();
            AbstractNetworkHelper helper = null;
            if (mLstNetworkHelpers.containsKey(key)) {
                helper = mLstNetworkHelpers.get(key);
            }
            Bundle bundle = msg.getData();
            switch (cmd) {
            case MSG_HTTP_START:
                onHttpStart(model);
                if (helper != null) {
                    helper.requestStart();
                }
                break;
            case MSG_HTTP_SUCCESS:
                // The bundle is passed through unchanged. It holds "data" (a String, byte[] or
                // JsonData, depending on the request method) and, for text and JSON, a "cache"
                // flag.
                onHttpResponse(model, bundle);
                if (helper != null) {
                    helper.requestSuccess();
                }
                break;
            case MSG_HTTP_FAILURE:
                if (bundle.containsKey("msg")) {
                    onHttpResponseError(model, bundle.getInt("code"), bundle.getString("msg"));
                } else {
                    onHttpResponseError(model, 0, null);
                }
                if (helper != null) {
                    helper.requestFailure();
                }
                break;
            case MSG_HTTP_FINISH:
                onHttpFinish(model);
                if (helper != null) {
                    helper.requestFinish();
                }
                break;
            case MSG_HTTP_TRAFFIC_IN:
                if (bundle != null && bundle.containsKey("traffic")) {
                    onTrafficIn(bundle.getLong("traffic"), model);
                } else {
                    onTrafficIn(0, model);
                }
                break;
            case MSG_HTTP_TRAFFIC_OUT:
                if (bundle != null && bundle.containsKey("traffic")) {
                    onTrafficOut(bundle.getLong("traffic"), model);
                } else {
                    onTrafficOut(0, model);
                }
                break;
            }
        }
    };


    /**
     * Dispatch for binary package requests. The key is the package's request type as a decimal
     * string. On success, msg.obj is the response package from the client, not the request, so its
     * request type decides which helper is found.
     */
    private Handler mDataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int cmd = msg.what;
            DataPackageImpl pakcage = (DataPackageImpl) msg.obj;
            // Example: requestData(url, req, helper, 7) stores the helper under "7". The helper is
            // called only when the package in the message reports request type 7. Otherwise the
            // hooks still run, but no helper is notified.
            String key = String.valueOf(pakcage.getRequestType());
            AbstractNetworkHelper helper = null;
            if (mLstNetworkHelpers.containsKey(key)) {
                helper = mLstNetworkHelpers.get(key);
            }
            Bundle bundle = msg.getData();
            switch (cmd) {
            case MSG_DATA_START:
                onDataStart(pakcage);
                if (helper != null) {
                    helper.requestStart();
                }
            	break;
            case MSG_DATA_SUCCESS:
                onDataResponse(pakcage);
                if (helper != null) {
                    helper.requestSuccess();
                }
                break;
            case MSG_DATA_FAILURE:
                if (bundle != null && bundle.containsKey("msg")) {
                    onDataResponseError(pakcage, bundle.getInt("code"), bundle.getString("msg"));
                } else {
                    onDataResponseError(pakcage, 0, null);
                }
                if (helper != null) {
                    helper.requestFailure();
                }
                break;
            // Decode errors go to helper.decodeFailure rather than requestFailure, so a helper can
            // tell a bad payload from a transport failure.
            case MSG_DATA_DECODE_ERROR:
                if (bundle != null && bundle.containsKey("msg")) {
                    onDataDecodeError(pakcage, bundle.getString("msg"));
                } else {
                    onDataDecodeError(pakcage, null);
                }
                if (helper != null) {
                    helper.decodeFailure();
                }
                break;
            case MSG_DATA_FINISH:
                onDataFinish(pakcage);
                if (helper != null) {
                    helper.requestFinish();
                }
                break;
            case MSG_DATA_TRAFFIC_IN:
                if (bundle != null && bundle.containsKey("traffic")) {
                    onTrafficIn(bundle.getLong("traffic"), pakcage);
                } else {
                    onTrafficIn(0, pakcage);
                }
                break;
            case MSG_DATA_TRAFFIC_OUT:
                if (bundle != null && bundle.containsKey("traffic")) {
                    onTrafficOut(bundle.getLong("traffic"), pakcage);
                } else {
                    onTrafficOut(0, pakcage);
                }
                break;
            }
        }
    };
    
    /**
     * 滚动视图
     */
    private EnhancedScrollView mScrollView = null;

    /**
     * 模板渲染助手
     */
    private DataRenderHelper mRenderHelper = new DataRenderHelper();

    public TangramPage() {
        super();
    }

    /**
     * Must be called before beforeCreate. That method reads the node once, and later changes are
     * not rebuilt.
     */
    public void setPageDescriber(ComponentNode describer) {
        mViewDescriber = describer;
    }

    /**
     * Builds the whole content view from mViewDescriber in one pass. First it optionally loads the
     * theme, so styles can be resolved. It then builds the root container and optionally wraps it
     * in a scroll view and/or an overlay with a bottom keyboard, sets the content view, and
     * finally creates and adds each child node.
     */
    @Override
    public void beforeCreate() {
        // With no describer the page shows a centred red error text naming the page class. No
        // children are built and mLstDescribers stays null.
        if (mViewDescriber == null) {
            TextView tip = new TextView(getContext());
            tip.setText("ERROR:未找到或未正确配置[" + this.getClass().getName() + "]对应的资源!");
            tip.setTextColor(Color.RED);
            tip.setGravity(Gravity.CENTER);
            tip.setBackgroundColor(Color.WHITE);
            setContentView(tip);
        } else {

            // The raw attribute string picks the loader. A value containing "xml" goes to the XML
            // loader and any other value to the raw loader. A resource id of 0 skips theme
            // loading, so every later style lookup uses theme key "0".
            String theme = mViewDescriber.getAttribute("theme", null);
            if (theme != null) {
                mThemeId = mViewDescriber.getResourceIdAttribute(getContext(), "theme");
                if (mThemeId != 0) {
                    // xml资源与其它资源分别使用不同的方式解析主题;
                    if (theme.contains("xml")) {
                        getThemeParser().loadXmlResource(getContext(), mThemeId);
                    } else {
                        getThemeParser().loadRawResource(getContext(), mThemeId);
                    }
                }
            }

            // Kept so onCreatePageBarMenu can later find bar nodes by id. Only the top-level
            // children are stored.
            mLstDescribers = mViewDescriber.getChildren();

            // "R" gives a RelativeLayout and "S" a FrameLayout. "H" gives a horizontal
            // LinearLayout, and any other value, including the default "V", gives a vertical one.
            // The root type later chooses which layout-params builder each child uses.
            String direction = mViewDescriber.getAttribute("direction", "V");
            ViewGroup root = null;
            if (direction.equals("R")) {
                root = new RelativeLayout(getContext());
            } else if (direction.equals("S")) {
                root = new FrameLayout(getContext());
            } else {
                root = new LinearLayout(getContext());
                if (direction.equals("H")) {
                    ((LinearLayout) root).setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    ((LinearLayout) root).setOrientation(LinearLayout.VERTICAL);
                }
            }

            boolean scroll = mViewDescriber.getBooleanAttribute("scroll", false);
            int backgroundColor = mViewDescriber.getColorAttribute(getContext(), "backgroundColor", Color.TRANSPARENT);
            boolean keyboard = mViewDescriber.getBooleanAttribute("keyboard", false);
            if (scroll) {
                // Returning 0 stops the ScrollView from scrolling by itself to bring a newly
                // focused child on screen, so focusing an input field does not move the page.
                mScrollView = new EnhancedScrollView(getContext()) {
                    @Override
                    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
                        return 0;
                    }
                };

                int scrollId = mViewDescriber.getResourceIdAttribute(getContext(), "scrollId");
                if (scrollId != 0) {
                    mScrollView.setId(scrollId);
                }

                // setFillViewport(true) stretches the root to at least the viewport height, so
                // match-parent or weighted children still fill the screen when the content is
                // short.
                mScrollView.setFillViewport(true);
                LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                mScrollView.addView(root, contentParams);
                // In scroll mode the background goes on the scroll view, not the root. This
                // differs from the non-scroll branch below.
                mScrollView.setBackgroundColor(backgroundColor);

                // The scroll view is added first and the KeyboardView second, aligned to the
                // parent bottom, so the keyboard is drawn over the content rather than pushing it
                // up.
                if (keyboard) {
                    RelativeLayout relativeLayout = new RelativeLayout(getContext());
                    relativeLayout.addView(mScrollView);

                    RelativeLayout.LayoutParams keyboardViewParams = new RelativeLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    keyboardViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mKeyboardView = new KeyboardView(getContext(), null);
                    relativeLayout.addView(mKeyboardView, keyboardViewParams);

                    setContentView(relativeLayout);
                } else {
                    setContentView(mScrollView);
                }
            } else {
                // The root's gravity ("left" by default) is mapped by getGravityByString. It only
                // takes effect when the root is a LinearLayout, because only that branch calls
                // setGravity. Scroll mode never reads the attribute.
                root.setBackgroundColor(backgroundColor);
                String gravity = mViewDescriber.getAttribute("gravity", "left");
                int g = getGravityByString(gravity);
                if (root instanceof LinearLayout) {
                    ((LinearLayout) root).setGravity(g);
                }

                // Same overlay as in the scroll branch, but here the root itself fills the
                // RelativeLayout under the bottom-aligned keyboard.
                if (keyboard) {
                    RelativeLayout relativeLayout = new RelativeLayout(getContext());
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                    relativeLayout.addView(root, layoutParams);

                    RelativeLayout.LayoutParams keyboardViewParams = new RelativeLayout.LayoutParams(
                            LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    keyboardViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    mKeyboardView = new KeyboardView(getContext(), null);
                    relativeLayout.addView(mKeyboardView, keyboardViewParams);

                    setContentView(relativeLayout);
                } else {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
                    root.setLayoutParams(layoutParams);

                    setContentView(root);
                }
            }
            // For each top-level node, a node whose id already matches a view in the content view
            // reuses that view and is not added again (canAdd false). Otherwise a new view is
            // created and given the resolved id.
            for (int i = 0; i < mLstDescribers.size(); i++) {
                View child = null;
                ComponentNode childdescriber = mLstDescribers.get(i);
                String id = childdescriber.getAttribute("id", null);
                int resId = 0;
                boolean canAdd = true;
                if (id != null) {
                    resId = getPageParser().resolveResourceId(getContext(), id);
                    child = findViewById(resId);
                    if (child == null) {
                        // The child's own resolved id is passed as parentId. Builders use it to
                        // bind title bars, attach embedded pages and identify lists in
                        // initListViewBeforeSetAdapter.
                        child = createView(mContentView, resId, childdescriber);
                        if (child != null) {
                            child.setId(resId);
                        }
                    } else {
                        canAdd = false;
                    }
                } else {
                    child = createView(mContentView, 0, childdescriber);
                }

                // Layout params come from the root type: LinearLayout uses its orientation and the
                // node's width and height as sizes or weights, while FrameLayout and
                // RelativeLayout get margins and, for RelativeLayout, alignment rules.
                if (child != null && canAdd) {
                    ViewGroup.MarginLayoutParams params = null;
                    if (root instanceof LinearLayout) {
                        params = createLayoutParams(((LinearLayout) root).getOrientation(), childdescriber);
                    } else if (root instanceof FrameLayout) {
                        params = createFrameParams(childdescriber);
                    } else if (root instanceof RelativeLayout) {
                        params = createRelativeParams(childdescriber);
                    }

                    // With a containerId, the child is wrapped in a FrameLayout that carries that
                    // id and the computed params, and the child fills the wrapper. Code can then
                    // find the slot by containerId and the inner view by its own id.
                    int containerId = childdescriber.getResourceIdAttribute(getContext(), "containerId");
                    if (containerId == 0) {
                        root.addView(child, params);
                    } else {
                        FrameLayout fl = new FrameLayout(getContext());
                        fl.setId(containerId);
                        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
                        fl.addView(child, flp);
                        root.addView(fl, params);
                    }
                }
            }
        }
    }

    /**
     * Theme key for ThemeParser.getStyle. It is the decimal theme resource id, or "0" when no
     * theme was loaded.
     */
    protected String getTheme() {
        return String.valueOf(this.mThemeId);
    }

    /**
     * Created on first use and reused by every request method. The activity serves as the context
     * when getContext() is still null.
     */
    public HttpClient getHttpClient() {
        if (mHttpClient == null) {
            if (getContext() == null) {
                mHttpClient = HttpClientFactory.getInstance().createHttpClient(this.getActivity());
            } else {
                mHttpClient = HttpClientFactory.getInstance().createHttpClient(this.getContext());
            }
        }
        return mHttpClient;
    }

    /**
     * Caches TangramParser's shared instance. All resource-id resolution for "id", "source" and
     * the bar item "source" goes through it.
     */
    public TangramParser getPageParser() {
        if (mPageConfigParser == null) {
            mPageConfigParser = TangramParser.getInstance();
        }
        return mPageConfigParser;
    }

    /**
     * Caches ThemeParser's shared instance. beforeCreate loads the theme into it, and every
     * builder reads named styles from it with getTheme() as the key.
     */
    public ThemeParser getThemeParser() {
        if (mStyleConfigParser == null) {
            mStyleConfigParser = ThemeParser.getInstance();
        }
        return mStyleConfigParser;
    }

    /**
     * Builds one view from a node, chosen by the node name. Names this method does not handle
     * return null, and the null makes every caller skip the node. A "backgroundColor" attribute is
     * applied last to any view that was created, so it overrides backgrounds set by the builders.
     */
    private View createView(View parent, int parentId, ComponentNode describer) {
        View child = null;
        String cmd = describer.getName();
        if ("Bar".equals(cmd)) {
            // barType "navigate" and "title" pick those bars. Any other value, including the
            // default "tool", builds a ToolBar.
            String barType = describer.getAttribute("barType", "tool");
            if ("navigate".equals(barType)) {
                NavigateBar bar = new NavigateBar(getContext());
                child = bar;
                initBar(bar, describer);
            } else if ("title".equals(barType)) {
                TitleBar bar = new TitleBar(getContext());
                child = bar;
                initBar(bar, describer);
                // Only title bars are bound under the id they get. Their menu items are not built
                // in initBar but later through onCreatePageBarMenu.
                bindBar(parentId);
            } else {
                ToolBar bar = new ToolBar(getContext());
                child = bar;
                initBar(bar, describer);
            }
        } else if ("PageSwitcher".equals(cmd)) {
            // switchType "state" and "loop" create pages lazily through factories, while "flipper"
            // and the default "normal" create every page at once.
            String pageSwitcherType = describer.getAttribute("switchType", "normal");
            if ("state".equals(pageSwitcherType)) {
                PageStateSwitcher pageSwitcher = new PageStateSwitcher(getContext());
                child = pageSwitcher;
                initStateSwitcher(pageSwitcher, describer);
            } else if ("loop".equals(pageSwitcherType)) {
                LoopPageSwitcher pageSwitcher = new LoopPageSwitcher(getContext());
                child = pageSwitcher;
                initLoopSwitcher(pageSwitcher, describer);
            } else if ("flipper".equals(pageSwitcherType)) {
                PageFlipper pageFlipper = new PageFlipper(getContext());
                child = pageFlipper;
                initFlipper(pageFlipper, describer);
            } else {
                PageSwitcher pageSwitcher = new PageSwitcher(getContext());
                child = pageSwitcher;
                initSwitcher(pageSwitcher, describer);
            }
        } else if ("Layout".equals(cmd)) {
            // Inflates the layout named by "source". If the name does not resolve (id 0), child
            // stays null and the node is dropped.
            String source = describer.getAttribute("source", null);
            int resId = getPageParser().resolveResourceId(getContext(), source);
            if (resId != 0) {
                child = View.inflate(getContext(), resId, null);
                String data = describer.getAttribute("data", null);
                if (data != null) {
                    // A malformed JSON "data" string is printed and skipped, so the inflated
                    // layout is still returned, just not filled.
                    try {
                        JSONObject obj = new JSONObject(data);
                        mRenderHelper.renderTo(obj, child);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if ("View".equals(cmd)) {
            child = new View(getContext());
            // A plain View only gets a background resource when the node names one. Otherwise it
            // is an empty spacer sized by its layout params.
            if (describer.hasAttribute("backgroundResource")) {
                child.setBackgroundResource(describer.getResourceIdAttribute(getContext(), "backgroundResource"));
            }
        } else if ("Keyboard".equals(cmd)) {
            child = new KeyboardView(getContext(), null);
        } else if ("Chart".equals(cmd)) {
            ChartView chart = new ChartView(getContext());
            child = chart;
            initChartView(chart, describer);
        } else if ("Page".equals(cmd)) {
            // The page comes from the class in the node's style class or, when that is null, from
            // its "source" resource, and is passed to joint with parentId. createView itself
            // returns only an empty FrameLayout for this node. If the class fails to load, joint
            // is not called.
            Page page = null;
            String className = describer.getStyleClass();
            if (className != null) {
                try {
                    page = (Page) Class.forName(className).newInstance();
                    joint(parentId, page);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                page = createPageFromSource(describer);
                joint(parentId, page);
            }
            if (page != null) {
                page.needPringLog(describer.getBooleanAttribute("log", false));
            }
            child = new FrameLayout(getContext());
        } else if ("Table".equals(cmd)) {
            // Uses the same direction codes as the page root. initTable then fills the container
            // with one LinearLayout per child node.
            String direction = describer.getAttribute("direction", "V");
            ViewGroup root = null;
            if (direction.equals("R")) {
                root = new RelativeLayout(getContext());
            } else if (direction.equals("S")) {
                root = new FrameLayout(getContext());
            } else {
                root = new LinearLayout(getContext());
                if (direction.equals("H")) {
                    ((LinearLayout) root).setOrientation(LinearLayout.HORIZONTAL);
                } else {
                    ((LinearLayout) root).setOrientation(LinearLayout.VERTICAL);
                }
            }
            initTable(root, describer.getChildren());
            child = root;
        } else if ("ListView".equals(cmd)) {
            // listType picks the ListView subclass; unknown values fall back to OptimizedListView.
            // scroll defaults to true. Pinned lists receive setScroll before initListView as well
            // as after the branch.
            String listType = describer.getAttribute("listType", "normal");
            boolean scroll = describer.getBooleanAttribute("scroll", true);
            if ("fixed".equals(listType)) {
                FixedListView listView = new FixedListView(getContext());
                child = listView;
                initListView(parentId, parent, listView, describer);
            } else if ("refresh".equals(listType)) {
                RefreshListView listView = new RefreshListView(getContext());
                child = listView;
                initListView(parentId, parent, listView, describer);
            } else if ("pinned".equals(listType)) {
                PinnedListView listView = new PinnedListView(getContext());
                child = listView;
                listView.setScroll(scroll);
                initListView(parentId, parent, listView, describer);
            } else if ("dragdrop".equals(listType)) {
                DragdropListView listView = new DragdropListView(getContext());
                child = listView;
                initListView(parentId, parent, listView, describer);
            } else if ("slide".equals(listType)) {
                ActionSlideListView actionListView = new ActionSlideListView(getContext());
                child = actionListView;
                initListView(parentId, parent, actionListView, describer);
            } else if ("index".equals(listType)) {
                IndexableListView indexListView = new IndexableListView(getContext());
                child = indexListView;
                initListView(parentId, parent, indexListView, describer);
            } else {
                OptimizedListView listView = new OptimizedListView(getContext());
                child = listView;
                initListView(parentId, parent, listView, describer);
            }
            ((OptimizedListView) child).setScroll(scroll);
        } else if ("GridView".equals(cmd)) {
            // "dragdrop" picks DragdropGridView; any other gridType builds an OptimizedGridView.
            // scroll is applied after the grid has been initialised.
            String gridType = describer.getAttribute("gridType", "normal");
            boolean scroll = describer.getBooleanAttribute("scroll", true);
            if ("dragdrop".equals(gridType)) {
                DragdropGridView gridView = new DragdropGridView(getContext());
                child = gridView;
                initGridView(parent, gridView, describer);
            } else {
                OptimizedGridView gridView = new OptimizedGridView(getContext());
                child = gridView;
                initGridView(parent, gridView, describer);
            }
            ((OptimizedGridView) child).setScroll(scroll);
        } else if ("Drawer".equals(cmd)) {
            RevisedDrawerLayout drawerLayout = new RevisedDrawerLayout(getContext());
            child = drawerLayout;
            initDrawer(drawerLayout, describer);
        } else if ("Form".equals(cmd)) {
            // A form only takes "H" as horizontal; every other direction is vertical. The
            // orientation is set before initForm, which reads it to size its optional scroll view.
            FormView form = new FormView(getContext());
            child = form;
            String direction = describer.getAttribute("direction", "V");
            if (direction.equals("H")) {
                form.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                form.setOrientation(LinearLayout.VERTICAL);
            }
            initForm(form, describer);
        }

        if (child != null && describer.hasAttribute("backgroundColor")) {
            child.setBackgroundColor(describer.getColorAttribute(getContext(), "backgroundColor", Color.TRANSPARENT));
        }
        return child;
    }

    /**
     * 从节点属性中获取资源地址，并创建页面对象
     * @param describer 节点
     * @return 页面
     */
    private Page createPageFromSource(ComponentNode describer) {
        Page page = null;
        String source = describer.getAttribute("source", null);
        if (source.contains("xml")) {
            // xml配置文件方式;
            int resId = describer.getResourceIdAttribute(getContext(), "source");
            page = PageUri.parseFromXml(getContext(), resId);
        } else if (source.contains("raw")) {
            // raw配置文件方式;
            int resId = describer.getResourceIdAttribute(getContext(), "source");
            page = PageUri.parseFromRaw(getContext(), resId);
        }
        return page;
    }

    /**
     * 从指定资源地址并创建页面对象
     * @param source 资源地址
     * @return 页面
     */
    private Page createPageFromSource(String source) {
        Page page = null;
        if (source != null && source.contains("@")) {
            String[] array = source.split("/");
            String resName = array[1];
            String resType = array[0].substring(1).replaceAll("\\+", "");
            int resId = getResources().getIdentifier(resName, resType, getContext().getPackageName());
            if (source.contains("xml")) {
                // xml配置文件方式;
                page = PageUri.parseFromXml(getContext(), resId);
            } else if (source.contains("raw")) {
                // raw配置文件方式;
                page = PageUri.parseFromRaw(getContext(), resId);
            }
        }
        return page;
    }

    /**
     * Each child node becomes a LinearLayout whose direction, gravity and id come from that node.
     * Its own children are built with createView and get linear params for that container's
     * orientation. The container, or a scroll view wrapping it, is then sized for the table's root
     * type and added.
     */
    private void initTable(ViewGroup root, List<ComponentNode> children) {

        for (int i = 0; i < children.size(); i++) {
            ComponentNode child = children.get(i);
            LinearLayout parent = createContainer(child);

            String gravity = child.getAttribute("gravity", null);
            if (gravity != null) {
                int g = getGravityByString(gravity);
                parent.setGravity(g);
            }

            String id = child.getAttribute("id", null);
            if (id != null) {
                int resId = getPageParser().resolveResourceId(getContext(), id);
                parent.setId(resId);
            }

            List<ComponentNode> lst = child.getChildren();
            for (int j = 0; j < lst.size(); j++) {
                ComponentNode describer = lst.get(j);
                String childId = describer.getAttribute("id", null);
                int resId = 0;
                if (childId != null) {
                    resId = getPageParser().resolveResourceId(getContext(), childId);
                }
                // The container is passed as parent, so lists inside a table look up their empty
                // view and fixed header inside that container only.
                View view = createView(parent, resId, describer);
                if (view != null) {
                    parent.addView(view, createLayoutParams(parent.getOrientation(), describer));
                    // The id is set after adding, and a child without an "id" gets id 0.
                    view.setId(resId);
                }
            }

            boolean isScroll = child.getBooleanAttribute("scroll", false);
            ViewGroup.MarginLayoutParams params = null;
            if (root instanceof LinearLayout) {
                // 计算表格的布局;
                params = createLayoutParams(((LinearLayout) root).getOrientation(), child);
            } else if (root instanceof FrameLayout) {
                params = createFrameParams(child);
            } else if (root instanceof RelativeLayout) {
                params = createRelativeParams(child);
            }

            // When the row scrolls, the scroll view takes the computed params and the row fills
            // it, so the size rules apply to the visible viewport and not to the content.
            if (isScroll) {
                EnhancedScrollView scrollView = new EnhancedScrollView(getContext());
                int scrollId = child.getResourceIdAttribute(getContext(), "scrollId");
                if (scrollId != 0) {
                    scrollView.setId(scrollId);
                }
                scrollView.setFillViewport(true);
                scrollView.setLayoutParams(params);
                scrollView.addView(parent, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                root.addView(scrollView);
            } else {
                parent.setLayoutParams(params);
                root.addView(parent);
            }
        }
    }

    /**
     * 初始化列表视图
     * @param parentId 列表容器的Id
     * @param parent 列表容器
     * @param listView 列表视图
     * @param describer 描述器
     */
    private void initListView(int parentId, View parent, ListView listView, ComponentNode describer) {
        // 获取子节点描述器
        List<ComponentNode> children = describer.getChildren();
        // 模板布局Id列表
        List<Integer> templates = new ArrayList<Integer>();
        // A resource id of 0 means the attribute is missing, and each of these three features is
        // skipped in that case.
        int emptyId = describer.getResourceIdAttribute(getContext(), "emptyId");
        int header = describer.getResourceIdAttribute(getContext(), "header");
        int footer = describer.getResourceIdAttribute(getContext(), "footer");

        // 缓存颜色透明
        listView.setCacheColorHint(Color.TRANSPARENT);
        // A divider resource wins over dividerColor when both are given. With neither, the list
        // keeps its default divider.
        if (describer.hasAttribute("dividerResource")) {
            int dividerResource = describer.getResourceIdAttribute(getContext(), "dividerResource");
            listView.setDivider(getContext().getResources().getDrawable(dividerResource));
        } else if (describer.hasAttribute("dividerColor")) {
            int dividerColor = describer.getColorAttribute(getContext(), "dividerColor", Color.WHITE);
            listView.setDivider(new ColorDrawable(dividerColor));
        }

        if (describer.hasAttribute("dividerWidth")) {
            // The divider thickness from getDimension2 is cut to whole pixels; for example 1.5
            // becomes 1.
            int dividerWidth = (int) describer.getDimension2(getContext(), "dividerWidth", 1);
            listView.setDividerHeight(dividerWidth);
        }

        if (describer.hasAttribute("listSelector")) {
            listView.setSelector(describer.getResourceIdAttribute(getContext(), "listSelector"));
        }

        // One layout id per child node, in document order. A row's template is chosen by its index
        // in this list, so child order matters.
        for (int i = 0; i < children.size(); i++) {
            ComponentNode child = children.get(i);
            int layout = child.getResourceIdAttribute(getContext(), "source");
            templates.add(layout);
        }

        // 构造数据
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        int templateSize = templates.size();

        // "data" is a count of empty placeholder rows, not real data. With exactly two templates,
        // rows 0, 5, 10 and so on get group 0 and every other row gets group 1. For count 7 the
        // groups are 0,1,1,1,1,0,1. With any other number of templates the rows carry no group
        // key.
        int count = describer.getIntAttribute("data", 0);
        for (int i = 0; i < count; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            // 视图模板为2个时需要为数据指定分组，否则无法确定使用哪个布局
            if (templateSize == 2) {
                if (i % 5 == 0) {
                    map.put("CommonAdapter_group", 0);
                } else {
                    map.put("CommonAdapter_group", 1);
                }
            }
            data.add(map);
        }

        // The fixed header is searched for only inside the list's parent view, so it must already
        // exist there when the list is built.
        if (listView instanceof FixedListView) {
            FixedListView fixedListView = (FixedListView) listView;
            int fixedHeaderId = describer.getResourceIdAttribute(getContext(), "fixedHeaderId");
            ViewGroup fixedHeader = (ViewGroup) parent.findViewById(fixedHeaderId);
            fixedListView.bindFixedHeader(fixedHeader);
        }

        if (header != 0) {
            // A RefreshListView takes the header layout id directly. Other lists inflate it and
            // add it as an ordinary header view.
            if (listView instanceof RefreshListView) {
                RefreshListView refreshListView = (RefreshListView) listView;
                refreshListView.initWithHeader(header);
            } else {
                View headerView = View.inflate(getContext(), header, null);
                listView.addHeaderView(headerView);
            }
        }
        if (footer != 0) {
            View footerView = View.inflate(getContext(), footer, null);
            // The footer is added with null data and isSelectable false, so it cannot be clicked
            // like a row.
            listView.addFooterView(footerView, null, false);
        }
        // The empty view is also looked up in the parent. It is only connected when a view with
        // that id is already in the parent's tree.
        if (emptyId != 0) {
            View emptyView = parent.findViewById(emptyId);
            listView.setEmptyView(emptyView);
        }

        // 设置适配器前的回调
        initListViewBeforeSetAdapter(parentId, listView);
        // Indexable lists use their own ContentAdapter. Slide lists also receive the toggle and
        // slide view ids. Every other list gets a plain CommonAdapter over the placeholder rows
        // and templates.
        if (listView instanceof IndexableListView) {
            IndexableListView indexListView = (IndexableListView) listView;
            indexListView.setAdapter(new IndexableListView.ContentAdapter(getContext(), data, templates));
        } else {
            CommonAdapter adapter = new CommonAdapter(getContext(), data, templates);
            if (listView instanceof ActionSlideListView) {
                int toggleId = describer.getResourceIdAttribute(getContext(), "toggleId");
                int listId = describer.getResourceIdAttribute(getContext(), "slideId");
                ((ActionSlideListView) listView).setAdapter(adapter, toggleId, listId);
            } else {
                listView.setAdapter(adapter);
            }
        }
    }

    /**
     * <p>Title: initListViewBeforeSetAdapter</p>
     * <p>Description:设置适配器前的回调函数;</p>
     * @param parentId  列表容器Id
     * @param listView 列表视图
     */
    protected void initListViewBeforeSetAdapter(final int parentId, final ListView listView) {

    }

    /**
     * Sets up a grid the same way as a list but without dividers, headers or template groups. A
     * column count of 0 or less keeps the grid's own setting. The empty view is connected after
     * the adapter is set.
     */
    private void initGridView(View parent, GridView gridView, ComponentNode describer) {
        int columns = describer.getIntAttribute("columns", 0);
        if (columns > 0) {
            gridView.setNumColumns(columns);
        }

        List<ComponentNode> children = describer.getChildren();
        List<Integer> templates = new ArrayList<Integer>();

        // "rowSpace" is the gap between rows and so becomes vertical spacing; "colSpace" becomes
        // horizontal spacing. The local names are the other way round.
        int horizontalSpace = (int) describer.getDimension2(getContext(), "rowSpace", 0);
        int verticalSpace = (int) describer.getDimension2(getContext(), "colSpace", 0);

        if (describer.hasAttribute("listSelector")) {
            gridView.setSelector(describer.getResourceIdAttribute(getContext(), "listSelector"));
        }

        gridView.setVerticalSpacing(horizontalSpace);
        gridView.setHorizontalSpacing(verticalSpace);
        int emptyId = describer.getResourceIdAttribute(getContext(), "emptyId");

        for (int i = 0; i < children.size(); i++) {
            ComponentNode child = children.get(i);
            int layout = child.getResourceIdAttribute(getContext(), "source");
            templates.add(layout);
        }

        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        int count = describer.getIntAttribute("data", 0);
        for (int i = 0; i < count; i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            data.add(map);
        }

        CommonAdapter adapter = new CommonAdapter(getContext(), data, templates);
        gridView.setAdapter(adapter);
        if (emptyId != 0) {
            View emptyView = parent.findViewById(emptyId);
            gridView.setEmptyView(emptyView);
        }
    }

    /**
     * Inflates one FormItem per child node. Each item is registered with form.addItem but added as
     * a view to root, which is the form itself or, in scroll mode, a fresh container inside a
     * scroll view. Dividers are placed between items.
     */
    private void initForm(FormView form, ComponentNode describer) {
        List<ComponentNode> children = describer.getChildren();
        String styleName = describer.getAttribute("style", null);
        if (styleName != null) {
            TangramNode style = getThemeParser().getStyle(getTheme(), styleName);
            form.onApplyStyle(style);
        }

        boolean isScroll = describer.getBooleanAttribute("scroll", false);
        ViewGroup root = form;
        int count = 0;
        LinearLayout.LayoutParams params = null;

        if (isScroll) {
            // The scroll view takes params computed from the form node's own size and the form's
            // orientation, and the new inner container fills it.
            LinearLayout.LayoutParams rootLayoutParams = createLayoutParams(form.getOrientation(), describer);
            EnhancedScrollView scrollView = new EnhancedScrollView(getContext());
            int scrollId = describer.getResourceIdAttribute(getContext(), "scrollId");
            if (scrollId != 0) {
                scrollView.setId(scrollId);
            }

            scrollView.setFillViewport(true);
            scrollView.setLayoutParams(rootLayoutParams);
            LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            root = createContainer(describer);
            scrollView.addView(root, contentLayoutParams);
            form.addView(scrollView);
        }

        // 列表分割条
        int dividerDrawableResource = 0;
        int dividerColor = 0;
        // A divider resource wins over dividerColor. dividerColor falls back to white only when
        // the attribute is present but has no usable value.
        if (describer.hasAttribute("dividerResource")) {
            dividerDrawableResource = describer.getResourceIdAttribute(getContext(), "dividerResource");
        } else if (describer.hasAttribute("dividerColor")) {
            dividerColor = describer.getColorAttribute(getContext(), "dividerColor", Color.WHITE);
        }

        float dividerWidth = 0;
        if (describer.hasAttribute("dividerWidth")) {
            dividerWidth = describer.getDimension2(getContext(), "dividerWidth", 1);
        }
        // Dividers need a positive thickness and either a drawable or a non-zero colour, so a
        // colour value of 0 counts as no divider.
        boolean hasDivider = (dividerWidth > 0 && (dividerDrawableResource != 0 || dividerColor != 0));
        count = children.size();
        if (hasDivider) {
            // This one LayoutParams object is shared by every divider view this form creates.
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) dividerWidth);
        }

        for (int i = 0; i < count; i++) {
            ComponentNode child = children.get(i);
            int layout = child.getResourceIdAttribute(getContext(), "source");
            String idStr = child.getAttribute("id", null);
            String dataStr = child.getAttribute("data", null);
            int itemId = 0;
            if (idStr != null) {
                itemId = getPageParser().resolveResourceId(getContext(), idStr);
            }
            String tag = child.getAttribute("tag", null);
            // A child without a resolvable "source" layout is skipped entirely: no item, no id, no
            // divider.
            if (layout != 0) {
                FormItem item = new FormItem(getContext());
                View.inflate(getContext(), layout, item);
                if (itemId != 0) {
                    item.setId(itemId);
                }
                if (tag != null) {
                    item.setTag(tag);
                }
                // The "data" string is handed to the item's render after its layout has been
                // inflated into it.
                if (dataStr != null) {
                    item.render(dataStr);
                }
                form.addItem(item);
                root.addView(item);
                // No divider follows the last child. Example: three children with layouts give
                // item, divider, item, divider, item.
                if (i != count - 1 && hasDivider) {
                    View divider = new View(getContext());
                    root.addView(divider, params);
                    if (dividerDrawableResource != 0) {
                        divider.setBackgroundResource(dividerDrawableResource);
                    } else {
                        divider.setBackgroundColor(dividerColor);
                    }
                }
            }
        }
    }

    /**
     * <p>Title: initDrawer</p>
     * <p>Description: 初始化抽屉</p>
     * @param drawer 抽屉对象
     * @param root 根节点
     */
    private void initDrawer(DrawerLayout drawer, ComponentNode root) {
        List<ComponentNode> children = root.getChildren();
        for (int i = 0; i < children.size(); i++) {
            View child = null;
            ComponentNode childdescriber = children.get(i);
            String id = childdescriber.getAttribute("id", null);
            int resId = 0;
            if (id != null) {
                resId = getPageParser().resolveResourceId(getContext(), id);
            }

            // The drawer is passed as parent, so lists inside a panel look up their empty view and
            // fixed header inside the drawer.
            child = createView(drawer, resId, childdescriber);
            if (child != null) {
                DrawerLayout.LayoutParams params = createDrawerLayoutParams(childdescriber);
                if (i >= 1) {
                    // 第一个子视图之后的为抽屉视图
                    String pos = root.getAttribute("drawerPosition", "left");
                    if ("right".equals(pos)) {
                        // 抽屉位于右侧
                        params.gravity = Gravity.END;
                    } else {
                        // 抽屉位于左侧
                        params.gravity = Gravity.START;
                    }
                }
                drawer.addView(child, params);
                child.setId(resId);
            }
        }
    }

    /**
     * 创建抽屉布局对象
     * @param describer 描述器
     * @return 抽屉布局对象
     */
    private DrawerLayout.LayoutParams createDrawerLayoutParams(ComponentNode describer) {
        // Width 0 gives WRAP_CONTENT and exactly 1 gives MATCH_PARENT. Any other value is cast to
        // whole pixels. Height is always MATCH_PARENT so panels span the drawer's full height.
        DrawerLayout.LayoutParams params = null;
        float width = describer.getPercentOrDimension(getContext(), "width", 0);
        if (width == 0) {
            params = new DrawerLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        } else if (width == 1) {
            params = new DrawerLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        } else {
            params = new DrawerLayout.LayoutParams((int) width, LayoutParams.MATCH_PARENT);
        }
        params.leftMargin = (int) describer.getDimension2(getContext(), "marginLeft", 0);
        params.rightMargin = (int) describer.getDimension2(getContext(), "marginRight", 0);
        params.topMargin = (int) describer.getDimension2(getContext(), "marginTop", 0);
        params.bottomMargin = (int) describer.getDimension2(getContext(), "marginBottom", 0);
        return params;
    }

    /**
     * Only exactly 0 (WRAP_CONTENT) and exactly 1 (MATCH_PARENT) are treated specially for width
     * and height. Other values are cast to int pixels, so a fraction below 1 does not act as a
     * weight here.
     */
    private FrameLayout.LayoutParams createFrameParams(ComponentNode describer) {
        float width = describer.getPercentOrDimension(getContext(), "width", 0);
        float height = describer.getPercentOrDimension(getContext(), "height", 0);

        int w = LayoutParams.WRAP_CONTENT;
        if (width == 0) {
            w = LayoutParams.WRAP_CONTENT;
        } else if (width == 1) {
            w = LayoutParams.MATCH_PARENT;
        } else {
            w = (int) width;
        }

        int h = LayoutParams.WRAP_CONTENT;
        if (height == 0) {
            h = LayoutParams.WRAP_CONTENT;
        } else if (height == 1) {
            h = LayoutParams.MATCH_PARENT;
        } else {
            h = (int) height;
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.leftMargin = (int) describer.getDimension2(getContext(), "marginLeft", 0);
        params.rightMargin = (int) describer.getDimension2(getContext(), "marginRight", 0);
        params.topMargin = (int) describer.getDimension2(getContext(), "marginTop", 0);
        params.bottomMargin = (int) describer.getDimension2(getContext(), "marginBottom", 0);
        return params;
    }

    /**
     * Sizes follow the same 0 / 1 / pixels rule as createFrameParams. Each boolean attribute adds
     * one parent-relative rule, and each sibling attribute resolves a resource id and anchors the
     * view to that sibling.
     */
    private RelativeLayout.LayoutParams createRelativeParams(ComponentNode describer) {
        float width = describer.getPercentOrDimension(getContext(), "width", 0);
        float height = describer.getPercentOrDimension(getContext(), "height", 0);

        int w = LayoutParams.WRAP_CONTENT;
        if (width == 0) {
            w = LayoutParams.WRAP_CONTENT;
        } else if (width == 1) {
            w = LayoutParams.MATCH_PARENT;
        } else {
            w = (int) width;
        }

        int h = LayoutParams.WRAP_CONTENT;
        if (height == 0) {
            h = LayoutParams.WRAP_CONTENT;
        } else if (height == 1) {
            h = LayoutParams.MATCH_PARENT;
        } else {
            h = (int) height;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.leftMargin = (int) describer.getDimension2(getContext(), "marginLeft", 0);
        params.rightMargin = (int) describer.getDimension2(getContext(), "marginRight", 0);
        params.topMargin = (int) describer.getDimension2(getContext(), "marginTop", 0);
        params.bottomMargin = (int) describer.getDimension2(getContext(), "marginBottom", 0);

        boolean alignParentLeft = describer.getBooleanAttribute("alignParentLeft", false);
        boolean alignParentRight = describer.getBooleanAttribute("alignParentRight", false);
        boolean alignParentTop = describer.getBooleanAttribute("alignParentTop", false);
        boolean alignParentBottom = describer.getBooleanAttribute("alignParentBottom", false);

        boolean centerVertical = describer.getBooleanAttribute("centerVertical", false);
        boolean centerHorizontal = describer.getBooleanAttribute("centerHorizontal", false);
        boolean centerInParent = describer.getBooleanAttribute("centerInParent", false);

        if (alignParentLeft) {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        if (alignParentRight) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        if (alignParentTop) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
        if (alignParentBottom) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        if (centerVertical) {
            params.addRule(RelativeLayout.CENTER_VERTICAL);
        }
        if (centerHorizontal) {
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        }
        if (centerInParent) {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

        // A sibling anchor only works if a view with that id is in the same RelativeLayout. Since
        // children are added in document order, the anchor is normally declared earlier.
        if (describer.hasAttribute("belowId")) {
            int belowId = describer.getResourceIdAttribute(getContext(), "belowId");
            params.addRule(RelativeLayout.BELOW, belowId);
        }

        if (describer.hasAttribute("aboveId")) {
            int aboveId = describer.getResourceIdAttribute(getContext(), "aboveId");
            params.addRule(RelativeLayout.ABOVE, aboveId);
        }

        if (describer.hasAttribute("alignLeft")) {
            int alignLeftId = describer.getResourceIdAttribute(getContext(), "alignLeft");
            params.addRule(RelativeLayout.ALIGN_LEFT, alignLeftId);
        }

        if (describer.hasAttribute("alignRight")) {
            int alignRightId = describer.getResourceIdAttribute(getContext(), "alignRight");
            params.addRule(RelativeLayout.ALIGN_RIGHT, alignRightId);
        }

        if (describer.hasAttribute("alignTop")) {
            int alignTopId = describer.getResourceIdAttribute(getContext(), "alignTop");
            params.addRule(RelativeLayout.ALIGN_TOP, alignTopId);
        }

        if (describer.hasAttribute("alignBottom")) {
            int alignBottomId = describer.getResourceIdAttribute(getContext(), "alignBottom");
            params.addRule(RelativeLayout.ALIGN_BOTTOM, alignBottomId);
        }

        if (describer.hasAttribute("leftOf")) {
            int leftOfId = describer.getResourceIdAttribute(getContext(), "leftOf");
            params.addRule(RelativeLayout.LEFT_OF, leftOfId);
        }

        if (describer.hasAttribute("rightOf")) {
            int rightOfId = describer.getResourceIdAttribute(getContext(), "rightOf");
            params.addRule(RelativeLayout.RIGHT_OF, rightOfId);
        }

        return params;
    }

    /**
     * Along the layout's axis, a value in (0,1] becomes a weight with size 0; across the axis it
     * means MATCH_PARENT. 0 means WRAP_CONTENT and larger values are pixels. Example, horizontal:
     * width 0.3 gives width 0 with weight 0.3, and height 48 gives 48 px. Negative values pass
     * through unchanged, so -1 and -2 act as MATCH_PARENT and WRAP_CONTENT.
     */
    private LinearLayout.LayoutParams createLayoutParams(int orientation, ComponentNode describer) {
        float width = describer.getPercentOrDimension(getContext(), "width", 0);
        float height = describer.getPercentOrDimension(getContext(), "height", 0);
        LinearLayout.LayoutParams params = null;
        if (orientation == LinearLayout.HORIZONTAL) {
            // 水平布局模式下，需要优先检查高度;
            int h = height == 0 ? LayoutParams.WRAP_CONTENT : (height > 0 && height <= 1) ? LayoutParams.MATCH_PARENT : (int) height;
            if (width == 0) {
                params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, h);
            } else if (width > 0 && width <= 1) {
                // 按比例分配
                params = new LinearLayout.LayoutParams(0, h);
                params.weight = width;
            } else {
                params = new LinearLayout.LayoutParams((int) width, h);
            }
        } else {
            int w = width == 0 ? LayoutParams.WRAP_CONTENT : (width > 0 && width <= 1) ? LayoutParams.MATCH_PARENT : (int) width;
            if (height == 0) {
                params = new LinearLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT);
            } else if (height > 0 && height <= 1) {
                params = new LinearLayout.LayoutParams(w, 0);
                params.weight = height;
            } else {
                params = new LinearLayout.LayoutParams(w, (int) height);
            }
        }

        // Margins are read the same way in all four params builders and default to 0.
        params.leftMargin = (int) describer.getDimension2(getContext(), "marginLeft", 0);
        params.rightMargin = (int) describer.getDimension2(getContext(), "marginRight", 0);
        params.topMargin = (int) describer.getDimension2(getContext(), "marginTop", 0);
        params.bottomMargin = (int) describer.getDimension2(getContext(), "marginBottom", 0);

        return params;
    }

    /**
     * Only "H" produces a horizontal container; a missing or any other direction gives vertical.
     * Used for table rows and the scrolling form body.
     */
    private LinearLayout createContainer(ComponentNode describer) {
        String direction = describer.getAttribute("direction", "V");
        LinearLayout parent = new LinearLayout(getContext());
        if (direction.equals("H")) {
            parent.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            parent.setOrientation(LinearLayout.VERTICAL);
        }
        return parent;
    }

    /**
     * Creates one chart layer by type name. An unknown or null type returns null, which callers
     * skip. Every layer created gets the node's optional tag and its teamId, which defaults to -1.
     * Container types build their children by recursion, then apply each child's style and data
     * before adding it.
     */
    private ChartLayer createLayer(String type, ComponentNode describer) {
        ChartLayer chartLayer = null;
        float width = describer.getPercentOrDimension(getContext(), "width", 0);
        float height = describer.getPercentOrDimension(getContext(), "height", 0);
        String tag = describer.getAttribute("tag", null);
        int teamId = describer.getIntAttribute("teamId", -1);
        if ("columnar".equals(type)) {
            chartLayer = new ColumnarLayer(getContext());
            chartLayer.setWidthPercent(width);
            chartLayer.setHeightPercent(height);
        } else if ("line".equals(type)) {
            chartLayer = new LineLayer(getContext());
            chartLayer.setWidthPercent(width);
            chartLayer.setHeightPercent(height);
        } else if ("group".equals(type)) {
            GroupLayer groupLayer = new GroupLayer(getContext());
            groupLayer.setWidthPercent(width);
            groupLayer.setHeightPercent(height);
            List<ComponentNode> children = describer.getChildren();
            for (int i = 0; i < children.size(); i++) {
                ComponentNode child = children.get(i);
                String cType = child.getAttribute("type", null);
                // 需要先从样式列表中获取对应的样式信息;
                String styleName = child.getAttribute("style", null);

                // Recursion lets a group, stack, switch or team layer hold other containers to any
                // depth. A child whose type builds nothing is skipped.
                ChartLayer layer = createLayer(cType, child);

                // 读取data数据;
                String data = child.getAttribute("data", null);

                if (layer != null) {
                    TangramNode layerStyle = null;
                    if (styleName != null) {
                        layerStyle = getThemeParser().getStyle(getTheme(), styleName);
                    }

                    // The "data" attribute is put on layerStyle.copy() rather than on the node
                    // from the theme parser, so other layers that name the same style do not
                    // receive this layer's data.
                    if (data != null) {
                        if (layerStyle == null) {
                            layerStyle = new TangramNode();
                        } else {
                            layerStyle = layerStyle.copy();
                        }
                        layerStyle.putAttribute("data", data);
                    }
                    // onApplyStyle may get null when the child names neither a style nor data.
                    layer.onApplyStyle(layerStyle);
                    groupLayer.addLayer(layer);
                }
            }
            chartLayer = groupLayer;
        } else if ("stack".equals(type)) {
            StackLayer stackLayer = new StackLayer(getContext());
            stackLayer.setWidthPercent(width);
            stackLayer.setHeightPercent(height);
            List<ComponentNode> children = describer.getChildren();
            for (int i = 0; i < children.size(); i++) {
                ComponentNode child = children.get(i);
                String cType = child.getAttribute("type", null);
                // 需要先从样式列表中获取对应的样式信息;
                String styleName = child.getAttribute("style", null);

                ChartLayer layer = createLayer(cType, child);

                // 读取data数据;
                String data = child.getAttribute("data", null);

                if (layer != null) {
                    TangramNode layerStyle = null;
                    if (styleName != null) {
                        layerStyle = getThemeParser().getStyle(getTheme(), styleName);
                    }

                    if (data != null) {
                        if (layerStyle == null) {
                            layerStyle = new TangramNode();
                        } else {
                            layerStyle = layerStyle.copy();
                        }
                        layerStyle.putAttribute("data", data);
                    }
                    layer.onApplyStyle(layerStyle);
                    stackLayer.addLayer(layer);
                }
            }
            chartLayer = stackLayer;
        } else if ("switch".equals(type)) {
            SwitchLayer switchLayer = new SwitchLayer(getContext());
            switchLayer.setWidthPercent(width);
            switchLayer.setHeightPercent(height);
            List<ComponentNode> children = describer.getChildren();
            for (int i = 0; i < children.size(); i++) {
                ComponentNode child = children.get(i);
                String cType = child.getAttribute("type", null);
                // 需要先从样式列表中获取对应的样式信息;
                String styleName = child.getAttribute("style", null);

                ChartLayer layer = createLayer(cType, child);

                // 读取data数据;
                String data = child.getAttribute("data", null);

                if (layer != null) {
                    TangramNode layerStyle = null;
                    if (styleName != null) {
                        layerStyle = getThemeParser().getStyle(getTheme(), styleName);
                    }

                    if (data != null) {
                        if (layerStyle == null) {
                            layerStyle = new TangramNode();
                        } else {
                            layerStyle = layerStyle.copy();
                        }
                        layerStyle.putAttribute("data", data);
                    }
                    layer.onApplyStyle(layerStyle);

                    switchLayer.addLayer(layer);
                }
            }
            chartLayer = switchLayer;
        } else if ("team".equals(type)) {
            TeamLayer teamLayer = new TeamLayer(getContext());
            teamLayer.setWidthPercent(width);
            teamLayer.setHeightPercent(height);
            List<ComponentNode> children = describer.getChildren();
            for (int i = 0; i < children.size(); i++) {
                ComponentNode child = children.get(i);
                String cType = child.getAttribute("type", null);
                // 需要先从样式列表中获取对应的样式信息;
                String styleName = child.getAttribute("style", null);

                ChartLayer layer = createLayer(cType, child);

                // 读取data数据;
                String data = child.getAttribute("data", null);

                if (layer != null) {
                    TangramNode layerStyle = null;
                    if (styleName != null) {
                        layerStyle = getThemeParser().getStyle(getTheme(), styleName);
                    }

                    if (data != null) {
                        if (layerStyle == null) {
                            layerStyle = new TangramNode();
                        } else {
                            layerStyle = layerStyle.copy();
                        }
                        layerStyle.putAttribute("data", data);
                    }
                    layer.onApplyStyle(layerStyle);

                    teamLayer.addLayer(layer);
                }
            }
            chartLayer = teamLayer;
        } else if ("xaxis".equals(type)) {
            chartLayer = new XAxisLayer(getContext());
            chartLayer.setWidthPercent(width);
            chartLayer.setHeightPercent(height);
        } else if ("yaxis".equals(type)) {
            // Y axes treat "width" as a minimum width instead of a percentage. gravity "left" and
            // "center" map to those alignments, and any other non-null value aligns right.
            String gravity = describer.getAttribute("gravity", null);
            YAxisLayer yaxisLayer = new YAxisLayer(getContext());
            chartLayer = yaxisLayer;
            yaxisLayer.setMinWidth(width);
            yaxisLayer.setHeightPercent(height);
            if (gravity != null) {
                yaxisLayer.setAlign(gravity.equals("left") ? Paint.Align.LEFT : gravity.equals("center") ? Paint.Align.CENTER : Paint.Align.RIGHT);
            }
        } else if ("kvtext".equals(type)) {
            chartLayer = new KVTextLayer(getContext());
            chartLayer.setWidthPercent(width);
            chartLayer.setHeightPercent(height);
        } else if ("text".equals(type)) {
            chartLayer = new TextLayer(getContext());
            chartLayer.setWidthPercent(width);
            chartLayer.setHeightPercent(height);
        } else if ("pie".equals(type)) {
            chartLayer = new PieLayer(getContext());
            chartLayer.setWidthPercent(width);
            chartLayer.setHeightPercent(height);
        } else if ("tool".equals(type)) {
            chartLayer = new ToolLayer(getContext());
            chartLayer.setWidthPercent(width);
            chartLayer.setHeightPercent(height);
        } else if ("image".equals(type)) {
            chartLayer = new ImageLayer(getContext());
            chartLayer.setWidthPercent(width);
            chartLayer.setHeightPercent(height);
        } else if ("ninepoints".equals(type)) {
            chartLayer = new NinePointsLayer(getContext());
            chartLayer.setWidthPercent(width);
            chartLayer.setHeightPercent(height);
        } else if ("custom".equals(type)) {
            // A custom layer class must have a public constructor taking a Context. Any reflection
            // failure is printed and leaves chartLayer null, so no layer is returned.
            String className = describer.getAttribute("class", null);
            if (className != null) {
                try {
                    Class<?> clazz = Class.forName(className);
                    Constructor<?> constructor = clazz.getConstructor(Context.class);
                    Object obj = constructor.newInstance(getContext());
                    chartLayer = (ChartLayer) obj;
                    chartLayer.setWidthPercent(width);
                    chartLayer.setHeightPercent(height);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        if (chartLayer != null) {
            if (tag != null) {
                chartLayer.setTag(tag);
            }
            chartLayer.setTeamId(teamId);
        }
        return chartLayer;
    }

    /**
     * Each child node becomes a layer that is added to the chart before its style and data are
     * applied. Its border flag defaults to the layer's own setting. A group layer stacks
     * vertically unless its node says "H". The chart's own direction sets the layer mode, and the
     * chart style is applied last.
     */
    private void initChartView(final ChartView chartView, ComponentNode describer) {
        List<ComponentNode> children = describer.getChildren();
        for (int i = 0; i < children.size(); i++) {
            ComponentNode child = children.get(i);
            String type = child.getAttribute("type", null);
            // 需要先从样式列表中获取对应的样式信息;
            String styleName = child.getAttribute("style", null);
            String direction = child.getAttribute("direction", "V");
            ChartLayer layer = createLayer(type, child);
            if (layer == null) {
                continue;
            }
            layer.setBorder(child.getBooleanAttribute("border", layer.hasBorder()));
            if (layer instanceof GroupLayer) {
                GroupLayer group = (GroupLayer) layer;
                if ("H".equals(direction)) {
                    group.setVertical(false);
                } else {
                    group.setVertical(true);
                }
            }
            chartView.addLayer(layer);

            // 读取data数据;
            String data = child.getAttribute("data", null);

            if (layer != null) {
                TangramNode layerStyle = null;
                if (styleName != null) {
                    layerStyle = getThemeParser().getStyle(getTheme(), styleName);
                }

                if (data != null) {
                    if (layerStyle == null) {
                        layerStyle = new TangramNode();
                    } else {
                        layerStyle = layerStyle.copy();
                    }
                    layerStyle.putAttribute("data", data);
                }
                layer.onApplyStyle(layerStyle);
            }
        }
        String styleName = describer.getAttribute("style", null);
        String layerMode = describer.getAttribute("direction", "V");
        chartView.setLayerMode(layerMode);
        if (styleName != null) {
            TangramNode layerStyle = getThemeParser().getStyle(getTheme(), styleName);
            chartView.onApplyStyle(layerStyle);
        }
    }

    /**
     * Classes named by children are loaded now, but pages are created lazily by position through
     * the factory. If any class loaded, only class pages are used and "source" children are
     * ignored; otherwise the sources are used.
     */
    private void initStateSwitcher(final PageStateSwitcher pageSwitcher, ComponentNode describer) {
        List<ComponentNode> children = describer.getChildren();
        String styleName = describer.getAttribute("style", null);
        if (styleName != null) {
            TangramNode style = getThemeParser().getStyle(getTheme(), styleName);
            pageSwitcher.onApplyStyle(style);
        }

        pageSwitcher.setSwitchable(describer.getBooleanAttribute("switchable", pageSwitcher.isSwitchable()));
        pageSwitcher.setPreload(describer.getBooleanAttribute("preloadable", pageSwitcher.isPreload()));
        final List<Class<?>> classes = new ArrayList<Class<?>>();
        // Keyed by class, so two children naming the same class share the log flag of the later
        // one.
        final Map<Class<?>, Boolean> logs = new HashMap<Class<?>, Boolean>();
        final List<String> sources = new ArrayList<String>();
        final List<Boolean> sourceLogs = new ArrayList<Boolean>();

        for (int i = 0; i < children.size(); i++) {
            ComponentNode child = children.get(i);
            String className = child.getAttribute("class", null);
            boolean needLog = child.getBooleanAttribute("log", false);
            if (className != null) {
                try {
                    Class<?> clazz = Class.forName(className);
                    logs.put(clazz, needLog);
                    classes.add(clazz);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                String source = child.getAttribute("source", null);
                if (source != null) {
                    sources.add(source);
                    sourceLogs.add(needLog);
                }
            }
        }
        if (classes.size() > 0) {
            pageSwitcher.setPageFactory(new PageStateSwitcher.IPageFactory() {

                @Override
                public Page createPage(int position) {
                    Class<?> clazz = classes.get(position);
                    Page page = null;
                    try {
                        page = (Page) clazz.newInstance();
                        // Class pages need a public no-argument constructor. A failure is printed
                        // and the factory returns null for that position.
                        page.needPringLog(logs.get(clazz));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    }
                    return page;
                }
                
            });
            // The page count equals the number of classes that loaded, so positions line up with
            // the classes list and not with the child node order.
            pageSwitcher.setPageCount(classes.size());
        } else if (sources.size() > 0) {
            pageSwitcher.setPageFactory(new PageStateSwitcher.IPageFactory() {

                @Override
                public Page createPage(int position) {
                    String source = sources.get(position);
                    // Source pages are parsed again each time the factory is asked for that
                    // position. The log flag is applied only when parsing succeeds.
                    Page page = createPageFromSource(source);
                    if (page != null) {
                        page.needPringLog(sourceLogs.get(position));
                    }
                    return page;
                }
                
            });
            pageSwitcher.setPageCount(sources.size());
        }
        registViewWithPage(pageSwitcher);
    }

    private void initLoopSwitcher(final LoopPageSwitcher pageSwitcher, ComponentNode describer) {
        List<ComponentNode> children = describer.getChildren();
        String styleName = describer.getAttribute("style", null);
        if (styleName != null) {
            TangramNode style = getThemeParser().getStyle(getTheme(), styleName);
            pageSwitcher.onApplyStyle(style);
        }

        // Without the attribute the switcher decides by its page count.
        if (describer.hasAttribute("switchable")) {
            pageSwitcher.setSwitchable(describer.getBooleanAttribute("switchable", pageSwitcher.isSwitchable()));
        }
        // Builds the looping switcher the same way as the state switcher. Here, though, the
        // "switchable" flag is only set when the attribute is present.
        pageSwitcher.setPreload(describer.getBooleanAttribute("preloadable", pageSwitcher.isPreload()));
        final List<Class<?>> classes = new ArrayList<Class<?>>();
        final Map<Class<?>, Boolean> logs = new HashMap<Class<?>, Boolean>();
        final List<String> sources = new ArrayList<String>();
        final List<Boolean> sourceLogs = new ArrayList<Boolean>();
        for (int i = 0; i < children.size(); i++) {
            ComponentNode child = children.get(i);
            String className = child.getAttribute("class", null);
            boolean needLog = child.getBooleanAttribute("log", false);
            if (className != null) {
                try {
                    Class<?> clazz = Class.forName(className);
                    logs.put(clazz, needLog);
                    classes.add(clazz);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                String source = child.getAttribute("source", null);
                if (source != null) {
                    sources.add(source);
                    sourceLogs.add(needLog);
                }
            }
        }
        if (classes.size() > 0) {
            pageSwitcher.setPageFactory(new LoopPageSwitcher.IPageFactory() {

                @Override
                public Page createPage(int position) {
                    Class<?> clazz = classes.get(position);
                    Page page = null;
                    try {
                        page = (Page) clazz.newInstance();
                        page.needPringLog(logs.get(clazz));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (java.lang.InstantiationException e) {
                        e.printStackTrace();
                    }
                    return page;
                }
                
            });
            pageSwitcher.setPageCount(classes.size());
        } else if (sources.size() > 0) {
            pageSwitcher.setPageFactory(new LoopPageSwitcher.IPageFactory() {

                @Override
                public Page createPage(int position) {
                    String source = sources.get(position);
                    Page page = createPageFromSource(source);
                    if (page != null) {
                        page.needPringLog(sourceLogs.get(position));
                    }
                    return page;
                }
                
            });
            pageSwitcher.setPageCount(sources.size());
        }
        registViewWithPage(pageSwitcher);
    }

    /**
     * Unlike the factory-based switchers, every page is created at once and added in child order.
     * A child whose class or source fails to build is left out, which shifts the positions of
     * later pages.
     */
    private void initFlipper(PageFlipper flipper, ComponentNode describer) {
        List<ComponentNode> children = describer.getChildren();
        String styleName = describer.getAttribute("style", null);
        if (styleName != null) {
            TangramNode style = getThemeParser().getStyle(getTheme(), styleName);
            flipper.onApplyStyle(style);
        }

        for (int i = 0; i < children.size(); i++) {
            ComponentNode child = children.get(i);
            Page page = null;
            String className = child.getAttribute("class", null);
            if (className != null) {
                try {
                    page = (Page) (Class.forName(className).newInstance());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                page = createPageFromSource(child);
            }

            if (page != null) {
                page.needPringLog(child.getBooleanAttribute("log", false));
                flipper.addPage(page);
            }
        }

        registViewWithPage(flipper);
    }

    /**
     * Pages are created at once like the flipper's, after the style and the switchable flag are
     * applied. Children that yield no page are skipped.
     */
    private void initSwitcher(PageSwitcher pageSwitcher, ComponentNode describer) {
        List<ComponentNode> children = describer.getChildren();
        String styleName = describer.getAttribute("style", null);
        if (styleName != null) {
            TangramNode style = getThemeParser().getStyle(getTheme(), styleName);
            pageSwitcher.onApplyStyle(style);
        }

        pageSwitcher.setSwitchable(describer.getBooleanAttribute("switchable", pageSwitcher.isSwitchable()));
        for (int i = 0; i < children.size(); i++) {
            ComponentNode child = children.get(i);
            Page page = null;
            String className = child.getAttribute("class", null);
            if (className != null) {
                try {
                    page = (Page) (Class.forName(className).newInstance());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                page = createPageFromSource(child);
            }
            if (page != null) {
                page.needPringLog(child.getBooleanAttribute("log", false));
                pageSwitcher.addPage(page);
            }
        }
        registViewWithPage(pageSwitcher);
    }

    /**
     * direction, gravity and itemSelectable take effect only when the bar names a style, because
     * they are written onto the style node before it is applied. Title bars skip item creation
     * here; their items come from onCreatePageBarMenu. Other bars add items in child order and are
     * then refreshed once.
     */
    private void initBar(Bar bar, ComponentNode describer) {
        List<ComponentNode> lst = describer.getChildren();
        String actions = describer.getAttribute("actions", null);

        String style = describer.getAttribute("style", null);
        if (style != null) {
            String direction = describer.getAttribute("direction", null);
            String gravity = describer.getAttribute("gravity", null);
            bar.setItemSelectable(describer.getBooleanAttribute("itemSelectable", bar.isItemSelectable()));
            TangramNode tangramNode = getThemeParser().getStyle(getTheme(), style);

            if (direction != null) {
                tangramNode.putAttribute("direction", direction);
            }

            if (gravity != null) {
                tangramNode.putAttribute("gravity", gravity);
            }
            bar.onApplyStyle(tangramNode);
        }

        if (!(bar instanceof TitleBar)) {
            for (int i = 0; i < lst.size(); i++) {
                ComponentNode child = lst.get(i);
                BarMenuItem item = createBarMenuItem(bar, child);
                // A per-item background resource is set before a background colour, so when both
                // are given the colour call comes last.
                if (item != null && child.hasAttribute("backgroundResource")) {
                    item.setItemBackgroundResource(child.getResourceIdAttribute(getContext(), "backgroundResource"));
                }

                if (item != null && child.hasAttribute("backgroundColor")) {
                    item.setItemBackgroundColor(child.getColorAttribute(getContext(), "backgroundColor", 0));
                }
                if (item != null) {
                    bar.addMenuItem(item);
                }
            }
            // Called once after all items are added, so the bar rebuilds a single time instead of
            // once per item.
            bar.notifyBarSetChanged();
        }
    }

    /**
     * Maps a child node to a bar item by "type": text, image, icon or custom. Any other type, or a
     * custom item whose layout does not resolve, returns null. itemId must be a decimal integer;
     * Integer.parseInt throws NumberFormatException otherwise, and a missing itemId gives -1.
     */
    private BarMenuItem createBarMenuItem(Bar bar, ComponentNode describer) {
        String type = describer.getAttribute("type", null);
        BarMenuItem item = null;
        String itemId = describer.getAttribute("itemId", null);
        int _id = -1;
        if (itemId != null) {
            _id = Integer.parseInt(itemId);
        }
        String _name = describer.getAttribute("name", null);
        if ("text".equals(type)) {
            BarMenuTextItem textItem = new BarMenuTextItem(_id, _name);
            // Only title bars place items, using the node's "position" value. Other bar types
            // ignore that attribute.
            if (bar instanceof TitleBar) {
                String pos = describer.getAttribute("position", null);
                textItem.setItemPosition(pos);
            }
            item = textItem;
        } else if ("image".equals(type)) {
            String source = describer.getAttribute("source", null);
            int resId = getPageParser().resolveResourceId(getContext(), source);

            BarMenuImgItem imgItem = new BarMenuImgItem(_id, resId);
            if (bar instanceof TitleBar) {
                String pos = describer.getAttribute("position", null);
                imgItem.setItemPosition(pos);
            }
            item = imgItem;
        } else if ("icon".equals(type)) {
            String source = describer.getAttribute("source", null);
            String iconPos = describer.getAttribute("iconPosition", null);
            int resId = getPageParser().resolveResourceId(getContext(), source);
            BarMenuIconItem iconItem = new BarMenuIconItem(_id, iconPos, _name, resId);
            if (bar instanceof TitleBar) {
                String pos = describer.getAttribute("position", null);
                iconItem.setItemPosition(pos);
            }
            item = iconItem;
        } else if ("custom".equals(type)) {
            String source = describer.getAttribute("source", null);
            int resId = getPageParser().resolveResourceId(getContext(), source);
            if (resId != 0) {
                View view = View.inflate(getContext(), resId, null);
                BarMenuCustomItem customItem = new BarMenuCustomItem(_id, view);
                // The item's own fill setting is the default when the node has no "fill"
                // attribute.
                boolean isFill = describer.getBooleanAttribute("fill", customItem.isFill());
                customItem.setFill(isFill);
                if (bar instanceof TitleBar) {
                    String pos = describer.getAttribute("position", null);
                    customItem.setItemPosition(pos);
                }
                item = customItem;
            }
        }
        return item;
    }

    /**
     * Looks for a top-level node whose resolved id equals barId and builds its children into menu.
     * It returns true only when such a node was found. Nodes nested inside tables, drawers or
     * forms are not searched. The result depends on beforeCreate having filled mLstDescribers.
     */
    @Override
    public boolean onCreatePageBarMenu(int barId, BarMenu menu) {
        boolean isCustom = false;
        for (int i = 0; i < mLstDescribers.size(); i++) {
            ComponentNode describer = mLstDescribers.get(i);
            String id = describer.getAttribute("id", null);

            if (id != null && barId == getPageParser().resolveResourceId(getContext(), id)) {
                Bar bar = (Bar) findViewById(barId);
                List<ComponentNode> children = describer.getChildren();
                for (int j = 0; j < children.size(); j++) {
                    ComponentNode child = children.get(j);
                    BarMenuItem item = createBarMenuItem(bar, child);
                    if (item != null) {
                        menu.addItem(item);
                    }
                }
                isCustom = true;
                break;
            }
        }
        return isCustom;
    }

    /**
     * Registers the helper under the model's URL, then starts the request. Each callback is turned
     * into a Message for mHttpHandler, so hooks run on the page's thread. Network and cache
     * successes both send MSG_HTTP_SUCCESS; only the "cache" flag in the bundle tells them apart.
     */
    protected void requestText(HttpModel model, AbstractNetworkHelper helper) {
        if (helper != null) {
            String key = model.getSourceUrl();
            mLstNetworkHelpers.put(key, helper);
        }
        getHttpClient().requestTextData(model, new HttpTextResponseHandler() {

            @Override
            public void onRequestStart() {
                // Start, finish and traffic messages carry the model passed to requestText.
                // Success messages carry the model the client hands back.
                Message message = new Message();
                message.obj = model;
                message.what = MSG_HTTP_START;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestSuccess(HttpModel model, String text) {
                Message message = new Message();
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putString("data", text);
                bundle.putBoolean("cache", false);
                message.setData(bundle);
                message.what = MSG_HTTP_SUCCESS;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestSuccessFromCache(HttpModel model, String text) {
                Message message = new Message();
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putString("data", text);
                bundle.putBoolean("cache", true);
                message.setData(bundle);
                message.what = MSG_HTTP_SUCCESS;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestFinish() {
                Message message = new Message();
                message.obj = model;
                message.what = MSG_HTTP_FINISH;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestFailure(int statusCode, String error) {
                Message message = new Message();
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putString("msg", error);
                bundle.putInt("code", statusCode);
                message.setData(bundle);
                message.what = MSG_HTTP_FAILURE;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onTrafficIn(long length) {
                Message message = new Message();
                message.what = MSG_HTTP_TRAFFIC_IN;
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putLong("traffic", length);
                message.setData(bundle);
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onTrafficOut(long length) {
                Message message = new Message();
                message.what = MSG_HTTP_TRAFFIC_OUT;
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putLong("traffic", length);
                message.setData(bundle);
                mHttpHandler.sendMessage(message);
            }
        });
    }

    /**
     * Image bytes travel in the bundle as a byte array under "data", with no "cache" flag.
     */
    protected void requestImage(HttpModel model, AbstractNetworkHelper helper) {
        if (helper != null) {
            String key = model.getSourceUrl();
            mLstNetworkHelpers.put(key, helper);
        }
        getHttpClient().requestImageData(model, new HttpImageResponseHandler() {

            @Override
            public void onRequestStart() {
                Message message = new Message();
                message.obj = model;
                message.what = MSG_HTTP_START;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestSuccess(HttpModel model, byte[] data) {
                Message message = new Message();
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", data);
                message.setData(bundle);
                message.what = MSG_HTTP_SUCCESS;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestFinish() {
                Message message = new Message();
                message.obj = model;
                message.what = MSG_HTTP_FINISH;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestFailure(int statusCode, String error) {
                Message message = new Message();
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putString("msg", error);
                bundle.putInt("code", statusCode);
                message.setData(bundle);
                message.what = MSG_HTTP_FAILURE;
                mHttpHandler.sendMessage(message);
            }

            // Image traffic stays with the base handler and is not posted to mHttpHandler, so the
            // HttpModel traffic hooks are not called for image requests.
            @Override
            public void onTrafficIn(long length) {
                super.onTrafficIn(length);
            }

            @Override
            public void onTrafficOut(long length) {
                super.onTrafficOut(length);
            }
        });
    }

    /**
     * Same flow as requestText, but a successful result is put into the bundle as a Parcelable
     * JsonData under "data", with the "cache" flag.
     */
    protected void requestJson(JsonModel model, AbstractNetworkHelper helper) {
        if (helper != null) {
            String key = model.getSourceUrl();
            mLstNetworkHelpers.put(key, helper);
        }
        getHttpClient().requestJsonData(model, new HttpJSONResponseHandler() {

            @Override
            public void onRequestStart() {
                Message message = new Message();
                message.obj = model;
                message.what = MSG_HTTP_START;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestSuccess(JsonModel model, JsonData data) {
                Message message = new Message();
                message.what = MSG_HTTP_SUCCESS;
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", data);
                bundle.putBoolean("cache", false);
                message.setData(bundle);
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestSuccessFromCache(JsonModel model, JsonData data) {
                Message message = new Message();
                message.what = MSG_HTTP_SUCCESS;
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", data);
                bundle.putBoolean("cache", true);
                message.setData(bundle);
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestFinish() {
                Message message = new Message();
                message.obj = model;
                message.what = MSG_HTTP_FINISH;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onRequestFailure(int statusCode, String error) {
                Message message = new Message();
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putString("msg", error);
                bundle.putInt("code", statusCode);
                message.setData(bundle);
                message.what = MSG_HTTP_FAILURE;
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onTrafficIn(long length) {
                Message message = new Message();
                message.what = MSG_HTTP_TRAFFIC_IN;
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putLong("traffic", length);
                message.setData(bundle);
                mHttpHandler.sendMessage(message);
            }

            @Override
            public void onTrafficOut(long length) {
                Message message = new Message();
                message.what = MSG_HTTP_TRAFFIC_OUT;
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putLong("traffic", length);
                message.setData(bundle);
                mHttpHandler.sendMessage(message);
            }
        });
    }

    /**
     * With reqCmd -1, the helper is stored under the request's type, and only when it is non-null.
     * Any other reqCmd is stored under that number even when helper is null; mDataHandler then
     * finds a null helper and calls only the hooks. Every message except success carries the
     * original request package.
     */
    protected void requestData(String url, final DataPackageImpl request, AbstractNetworkHelper helper,final int reqCmd) {
        if(reqCmd == -1){
            if (helper != null) {
                String key = String.valueOf(request.getRequestType());
                mLstNetworkHelpers.put(key, helper);
            }
        }else{
            String key = String.valueOf(reqCmd);
            mLstNetworkHelpers.put(key, helper);
        }
        getHttpClient().requestBinaryData(url, request, new HttpDataResponseHandler() {

            @Override
            public void onRequestSuccess(DataPackageImpl pakcage) {
                Message message = new Message();
                message.obj = pakcage;
                message.what = MSG_DATA_SUCCESS;
                mDataHandler.sendMessage(message);
            }

            @Override
            public void onTrafficIn(long length) {
                Message message = new Message();
                message.what = MSG_DATA_TRAFFIC_IN;
                message.obj = request;
                Bundle bundle = new Bundle();
                bundle.putLong("traffic", length);
                message.setData(bundle);
                mDataHandler.sendMessage(message);
            }

            @Override
            public void onTrafficOut(long length) {
                Message message = new Message();
                message.what = MSG_DATA_TRAFFIC_OUT;
                message.obj = request;
                Bundle bundle = new Bundle();
                bundle.putLong("traffic", length);
                message.setData(bundle);
                mDataHandler.sendMessage(message);
            }

            @Override
            public void onRequestStart() {
                Message message = new Message();
                message.what = MSG_DATA_START;
                message.obj = request;
                mDataHandler.sendMessage(message);
            }

            @Override
            public void onRequestFinish() {
                Message message = new Message();
                message.what = MSG_DATA_FINISH;
                message.obj = request;
                mDataHandler.sendMessage(message);
            }

            @Override
            public void onRequestFailure(int statusCode, String error) {
                Message message = new Message();
                message.obj = request;
                Bundle bundle = new Bundle();
                bundle.putString("msg", error);
                bundle.putInt("code", statusCode);
                message.setData(bundle);
                message.what = MSG_DATA_FAILURE;
                mDataHandler.sendMessage(message);
            }

            @Override
            public void onDecodeFailure(String error, DataHeadImpl head) {
                Message message = new Message();
                message.obj = request;
                Bundle bundle = new Bundle();
                bundle.putString("msg", error);
                message.setData(bundle);
                message.what = MSG_DATA_DECODE_ERROR;
                mDataHandler.sendMessage(message);
            }
            
        });
    }

    /**
     * Registers the helper under the request's own type; see the four-argument overload.
     */
    protected void requestData(String url, DataPackageImpl request, AbstractNetworkHelper helper) {
        requestData(url, request, helper, -1);
    }

    /**
     * Registers the helper under the upload model's URL. Every callback, success included, carries
     * the same model, and the response text travels as "data" in the bundle.
     */
    protected void requestUpload(final UploadModel model, AbstractNetworkHelper helper) {
        if (helper != null) {
            String key = model.getSourceUrl();
            mLstNetworkHelpers.put(key, helper);
        }
        getHttpClient().requestUpload(model, new HttpUploadResponseHandler() {

            @Override
            public void onRequestStart() {
                Message message = new Message();
                message.obj = model;
                message.what = MSG_UPLOAD_START;
                mUploadHandler.sendMessage(message);
            }

            @Override
            public void onRequestSuccess(String data) {
                Message message = new Message();
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putString("data", data);
                message.setData(bundle);
                message.what = MSG_UPLOAD_SUCCESS;
                mUploadHandler.sendMessage(message);
            }

            @Override
            public void onRequestFinish() {
                Message message = new Message();
                message.obj = model;
                message.what = MSG_UPLOAD_FINISH;
                mUploadHandler.sendMessage(message);
            }

            @Override
            public void onRequestFailure(int statusCode, String error) {
                Message message = new Message();
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putString("msg", error);
                bundle.putInt("code", statusCode);
                message.setData(bundle);
                message.what = MSG_UPLOAD_FAILURE;
                mUploadHandler.sendMessage(message);
            }

            @Override
            public void onTrafficIn(long length) {
                Message message = new Message();
                message.what = MSG_UPLOAD_TRAFFIC_IN;
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putLong("traffic", length);
                message.setData(bundle);
                mUploadHandler.sendMessage(message);
            }

            @Override
            public void onTrafficOut(long length) {
                Message message = new Message();
                message.what = MSG_UPLOAD_TRAFFIC_OUT;
                message.obj = model;
                Bundle bundle = new Bundle();
                bundle.putLong("traffic", length);
                message.setData(bundle);
                mUploadHandler.sendMessage(message);
            }
        });
    }

    /**
     * Called on the page's thread with the response package before any helper's requestSuccess.
     * Empty by default.
     */
    protected void onDataResponse(DataPackageImpl request) {

    }

    /**
     * errorCode is 0 and error is null when the failure carried no message.
     */
    protected void onDataResponseError(DataPackageImpl request, int errorCode, String error) {

    }

    protected void onDataStart(DataPackageImpl request) {
        
    }

    protected void onDataFinish(DataPackageImpl request) {

    }

    /**
     * Called before the helper's decodeFailure; error may be null.
     */
    protected void onDataDecodeError(DataPackageImpl request, String error) {

    }

    /**
     * The bundle holds the server's response text under "data".
     */
    protected void onUploadResponse(UploadModel model, Bundle bundle) {

    }

    /**
     * Receives the HTTP status code and error text, or 0 and null when the failure carried no
     * message.
     */
    protected void onUploadResponseError(UploadModel model, int statusCode, String error) {

    }

    protected void onUploadStart(UploadModel model) {

    }

    protected void onUploadFinish(UploadModel model) {

    }

    /**
     * The bundle holds "data" as a String, byte[] or JsonData depending on which request method
     * started the call, and "cache" for text and JSON.
     */
    protected void onHttpResponse(HttpModel model, Bundle bundle) {

    }

    /**
     * Shared by text, image and JSON requests; the model tells which request failed.
     */
    protected void onHttpResponseError(HttpModel model, int statusCode, String error) {

    }

    protected void onHttpStart(HttpModel model) {

    }

    protected void onHttpFinish(HttpModel model) {

    }

    /**
     * The traffic hooks are overloaded by model type, so a subclass overrides each kind of request
     * separately. The byte count is 0 when the message carried none.
     */
    protected void onTrafficIn(long traffic, DataPackageImpl model) {

    }

    protected void onTrafficOut(long traffic, DataPackageImpl model) {

    }

    protected void onTrafficIn(long traffic, HttpModel model) {

    }

    protected void onTrafficOut(long traffic, HttpModel model) {

    }

    protected void onTrafficIn(long traffic, UploadModel model) {

    }

    protected void onTrafficOut(long traffic, UploadModel model) {

    }

    /**
     * Non-null only when the root node set keyboard="true"; a KeyboardView built from a "Keyboard"
     * child node is not returned here.
     */
    public KeyboardView getKeyboardView() {
        return mKeyboardView;
    }

    /**
     * Returns the root scroll view from beforeCreate, or null when the root does not scroll. Table
     * and form scroll views are not reachable through it.
     */
    public ScrollView getScrollView() {
        return mScrollView;
    }
    
    /**
     * Maps a gravity name to Gravity flags. Any unrecognised name, including "left", gives
     * Gravity.LEFT. The argument must not be null; both callers pass either a default or a checked
     * value.
     */
    private int getGravityByString(String gravity) {
        int g = Gravity.LEFT;
        if (gravity.equals("top")) {
            g = Gravity.TOP;
        } else if (gravity.equals("top_left")) {
            g = Gravity.TOP | Gravity.LEFT;
        } else if (gravity.equals("top_right")) {
            g = Gravity.TOP | Gravity.RIGHT;
        } else if (gravity.equals("top_center")) {
            g = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        } else if (gravity.equals("bottom")) {
            g = Gravity.BOTTOM;
        } else if (gravity.equals("bottom_left")) {
            g = Gravity.BOTTOM | Gravity.LEFT;
        } else if (gravity.equals("bottom_right")) {
            g = Gravity.BOTTOM | Gravity.RIGHT;
        } else if (gravity.equals("bottom_center")) {
            g = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        } else if (gravity.equals("center")) {
            g = Gravity.CENTER;
        } else if (gravity.equals("right")) {
            g = Gravity.RIGHT;
        }
        return g;
    }
}
