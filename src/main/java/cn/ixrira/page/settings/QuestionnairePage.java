/*
 * Loads a questionnaire for this device and shows each question as a list row with radio buttons,
 * checkboxes or a text field, chosen by the question's type description. It then posts the
 * collected answers back. The first resume calls requestData, and its JSON response fills
 * mLstQuestions and the row maps and sets mIsLoaded. Row views read and write answers directly on
 * the Question objects held in mLstQuestions, so the answers outlive recycled rows. The submit bar
 * item requires every question to be answered, marking the first gap through firstUnansweredIndex,
 * and only then shows a blocking dialog and sends the answers. The text response and any HTTP
 * error both end in notifySubmitResult, which closes that dialog and shows the outcome.
 */
package cn.ixrira.page.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.QuestionnaireJson;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.HttpModelParams;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.utils.MetricsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnairePage extends PageImpl {

	/**
	 * Keys of the submit JSON built by createSubmitJSON: a top-level object holding the device id
	 * and a Questions array of entries with QuestionId, QuestionType and a QuestionAnswer array.
	 */
	private static final String SUBMIT_DEVICE_ID = "DeviceId";
	private static final String SUBMIT_QUESTIONS = "Questions";
	private static final String SUBMIT_QUESTION_ID = "QuestionId";
	private static final String SUBMIT_QUESTION_TYPE = "QuestionType";
	private static final String SUBMIT_QUESTION_ANSWER = "QuestionAnswer";
	
	/**
	 * Values of the "State" field in the submit response, turned into messages by
	 * notifySubmitResult; any other value gives an empty message.
	 */
	private static final int SUBMIT_SUCCESS = 1;
	private static final int SUBMIT_FAILURE = 0;
	private static final int SUBMIT_DUPLICATE = 2;
	
	private TextView mTvName;
	private ListView mLvQuestionList = null;
	
	private Wrapper mQuestionListWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	
	private List<QuestionnaireJson.Question> mLstQuestions;
	private List<Map<String, Object>> mLstQuestionMap = new ArrayList<Map<String,Object>>();
	
	/**
	 * Position of the essay row last touched, so that a rebuilt row at that position takes focus
	 * again; -1 means none.
	 */
	private int focusedIndex = -1;
	/**
	 * Set on submit to the first unanswered question; the row at that position shows its warning
	 * text until answered.
	 */
	private int firstUnansweredIndex = -1;
	private String mDeviceId;
	/**
	 * Gates the submit item; false while a load is in flight and after a questionnaire that was
	 * already done.
	 */
	private boolean mIsLoaded;
	private boolean isFirstEnter = true;
	private AlertDialog mSubmitDialog;
	
    private int mBGOddOption;
    private int mBGEvenOption;
    private int mOptionTxtColor;
	private int mOptionSpacing;
	/**
	 * One LayoutParams instance is shared by every RadioButton added.
	 */
	private RadioGroup.LayoutParams mOptionViewLayout = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
	
	private final String MSG_SUBMIT_DUPLICATE = "您已经参与过此次问卷调查";
	private final String MSG_SUBMIT_SUCCESS = "问卷提交成功，感谢您参与本次调查！";
	private final String MSG_SUBMIT_FAILURE = "提交失败，请稍候再试";
	
	@Override
	protected void initPage() {
		mLvQuestionList = (ListView) findViewById(R.id.questionnaire_listview);
		// Any scroll-state change hides the keyboard, so typing into an essay row ends once the
		// list moves.
		mLvQuestionList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				hideSoftKeyboard();
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		mTvName = (TextView) findViewById(R.id.questionnaire_head_tv_name);
		
		// getView runs per row with that row's map from mLstQuestionMap and rebuilds the input
		// widgets each time. Because rows are recycled, removeAllViews drops widgets left from
		// another question, and the checked state is restored from the Question's answers rather
		// than from the old widgets.
		mQuestionListWrapper = new Wrapper(mLvQuestionList.getAdapter()) {
			@Override
			public View getView(final int position, Map<String, Object> dataMap, int viewId, View baseView) {
				baseView.setBackgroundResource(mItemSelector);
				
				final QuestionnaireJson.Question q = mLstQuestions.get(position);
				TextView tvCaption = (TextView) baseView.findViewWithTag("Caption");
				tvCaption.setTextColor(mTextColor);
				
				FrameLayout flOptions = (FrameLayout) baseView.findViewById(R.id.questionnaire_fl_options);
				flOptions.removeAllViews();
				
				// Options list stored under "Htquestoptions" in onHttpResponse; the single-choice
				// listener relies on child i of the RadioGroup matching options.get(i).
				final List<QuestionnaireJson.Option> options = (List<QuestionnaireJson.Option>) dataMap.get("Htquestoptions");
				int count = options.size();
				
				String strType = q.getQuestionTypeDesc(); // 当前题的类型
				final TextView tvWarning = (TextView) baseView.findViewById(R.id.questionnaire_tv_warning);
				final boolean isAnswered = q.isAnswered(); // 当前题是否已回答
				tvWarning.setVisibility((position == firstUnansweredIndex) && !isAnswered ? View.VISIBLE : View.GONE); // 只有当该题是第一个未回答的问题且仍未回答时，才显示warning文字
				
				// The type description picks the widget; a type matching none of the three strings
				// gets no input at all.
				if("单选题".equals(strType)) {
					// 创建RadioButton
					RadioGroup rgOptions = new RadioGroup(getContext());
					// 为RadioGroup添加监听事件，以添加选择的答案
					rgOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
						// Walks every child instead of only the checked one, so the previously
						// selected option's answer is removed when another is picked.
						@Override
						public void onCheckedChanged(RadioGroup group, int checkedId) {
							// 遍历单选框中的选项，找出被选中的，并设置答案
							for (int i = 0; i < group.getChildCount(); i++) {
								RadioButton rb = (RadioButton) group.getChildAt(i);
								String optId = options.get(i).getId();
								if(rb.getId() == checkedId) {
									// 选中某项时，添加答案
									q.addAnswer(optId);
								} else {
									// 取消选中某项时，移除答案
									q.removeAnswer(optId);
								}
								// 根据该题当前是否已回答，更新warning文字的可见性
								tvWarning.setVisibility((position == firstUnansweredIndex) && !q.isAnswered() ? View.VISIBLE : View.GONE);
							}
						}
					});
					for (int i = 0; i < count; i++) {
						RadioButton option = new RadioButton(getContext());
						rgOptions.addView(option, mOptionViewLayout);
						QuestionnaireJson.Option o = options.get(i);
						// Label joins code and value, e.g. code "A" and value "Yes" give "A.Yes".
						String strOption = o.getQuestOptionCode() + "." + o.getOptionValue();
						option.setText(strOption);
						// A transparent button drawable hides the default indicator; the selector
						// drawable on the left takes its place.
						option.setButtonDrawable(android.R.color.transparent);
						option.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selector_questionnaire_radiobutton), null, null, null);
						option.setCompoundDrawablePadding(mOptionSpacing);
						option.setPadding(mOptionSpacing, mOptionSpacing, 0, mOptionSpacing);
						option.setTextColor(mOptionTxtColor);
						// Alternating stripes: indices 0, 2, 4 use the even color, 1, 3, 5 the odd
						// one.
						option.setBackgroundResource((i%2==0)?(mBGEvenOption):(mBGOddOption));
						// 检查该选项在该题的所有回答中，是否存在。若已存在，则将其选中
						option.setChecked(q.containsAnswer(o.getId()));
					}
					
					flOptions.addView(rgOptions);
				} else if("多选题".equals(strType)) {
					LinearLayout llOptions = new LinearLayout(getContext());
					llOptions.setOrientation(LinearLayout.VERTICAL);
					// 创建CheckBox
					for (int i = 0; i < count; i++) {
						CheckBox option = new CheckBox(getContext());
						final QuestionnaireJson.Option o = options.get(i);
						String strOption = o.getQuestOptionCode() + "." + o.getOptionValue();
						option.setText(strOption);
						option.setPadding(mOptionSpacing, mOptionSpacing, 0, mOptionSpacing);
						// 检查该选项在该题的所有回答中，是否存在。若已存在，则将其选中
						option.setChecked(q.containsAnswer(o.getId()));
						option.setTextColor(mOptionTxtColor);
						option.setButtonDrawable(android.R.color.transparent);
						option.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.selector_questionnaire_checkbox), null, null, null);
						option.setCompoundDrawablePadding(mOptionSpacing);
						option.setBackgroundResource((i%2==0)?(mBGEvenOption):(mBGOddOption));
						// 为CheckBox添加监听事件，以添加相应的答案
						option.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								if(isChecked) {
									// 选中某项时，添加答案
									q.addAnswer(o.getId());
								} else {
									// 取消选中某项时，移除答案
									q.removeAnswer(o.getId());
								}
								// 每次点击后重新判断该题是否已回答，并设置warning文字的可见性
								tvWarning.setVisibility((position == firstUnansweredIndex) && !q.isAnswered() ? View.VISIBLE : View.GONE);
							}
						});
						
						llOptions.addView(option);
					}
					
					flOptions.addView(llOptions);
				} else if("问答题".equals(strType)) {
					// Essay question: the typed text itself is the answer, not an option id.
					EditText et = new EditText(getContext());
					et.setLines(3);
					et.setHint("请在此输入您的回答");
					et.setGravity(Gravity.TOP);
					flOptions.addView(et);
					
					// 手指触摸EditText时，记录当前位置，以便刷新后为EditText请求焦点
					et.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							// 令父View不拦截触摸事件，以免影响EditText的滚动
							v.getParent().requestDisallowInterceptTouchEvent(true);
							if(event.getAction() == MotionEvent.ACTION_UP) {
								// 记录输入问答题的索引
								focusedIndex = position;
							}
							// Returning false lets the EditText still handle the touch itself
							// (cursor, focus, scrolling).
							return false;
						}
					});
					// 为EditText添加文本监听器，以为输入的问答题添加答案
					et.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
							// Passes the whole current text on every change, not just the edited
							// part.
							q.addAnswer(s.toString());
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
							
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							
						}
					});
					
					// The watcher is already attached, so restoring the stored text also calls
					// addAnswer with it.
					et.setText(q.getAnswers().isEmpty() ? "" : q.getAnswers().get(0));
					// Focus is cleared and then requested only on the touched row, so after a
					// refresh the focus returns to the field being typed into rather than to a
					// recycled one.
					et.clearFocus();
					// 此时若记录的焦点索引不为-1，且与当前位置相等，则为当前的EditText请求焦点
					if(focusedIndex != -1 && focusedIndex == position) {
						et.requestFocus();
					}
				}
				
				return super.getView(position, dataMap, viewId, baseView);
			}
		};
		// Retry on the empty/error view reloads the questionnaire.
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}

	@Override
	protected void initData() {
		// 8dp in pixels, used for option padding and the gap beside the indicator drawable.
		mOptionSpacing = MetricsUtils.dip2px(getContext(), 8);
		mBGOddOption= R.color.bg_option_odd;
		mBGEvenOption = R.color.bg_option_even;
		mOptionTxtColor = getResources().getColor(R.color.txt_option);
		ConfigInfo config = ConfigInfo.getInstance();
		// Device id goes into both the load URL and the submit JSON.
		mDeviceId = config.getDeviceId();
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Only the first resume loads; later resumes keep the answers already entered.
		if(isFirstEnter) {
			// 只要当前问卷页是首次进入，就请求数据
			isFirstEnter = false;
			requestData();
		}
	}
	
	@Override
	protected void onPageDestroy() {
		super.onPageDestroy();
		hideSoftKeyboard();
	}

	@Override
	public void requestData() {
		requestQuestionnaire();
	}

	// 请求问卷
	private void requestQuestionnaire() {
		mIsLoaded = false;
		// Fills the URL template with an empty string and the device id.
		String url = String.format(UrlConstant.URL_QUESTIONNAIRE_REQUEST, "", mDeviceId);
		JsonModel model = new JsonModel(url);
		model.setCacheType(0);
		// Names the JsonData subclass to parse into, which onHttpResponse then checks with
		// instanceof.
		model.clazz = QuestionnaireJson.class.getName();
		requestJson(model, mEmptyHelper);
	}
	
	@Override
	protected void onHttpResponse(HttpModel model, Bundle data) {
		// JsonModel responses are questionnaire loads; any other model here is the submit response
		// sent through requestText.
		if(data != null) {
			if(model instanceof JsonModel) {
				JsonData jsonData = (JsonData) data.getParcelable("data");
				if(jsonData instanceof QuestionnaireJson) {
					QuestionnaireJson qnjs = (QuestionnaireJson) jsonData;
					// An already answered questionnaire shows the duplicate message and closes the
					// page on dismiss; mIsLoaded stays false, so submit stays inert.
					boolean isDone = qnjs.isDone();
					if(!isDone) {
						// 只有在问卷数据，且并未回答过此问卷时，才处理相关业务
						mTvName.setText(qnjs.getQuestionaryName());
						mLstQuestions = qnjs.getQuestions();
						int size = mLstQuestions.size();
						mLstQuestionMap.clear();
						for (int i = 0; i < size; i++) {
							Map<String, Object> dataMap = new HashMap<String, Object>();
							QuestionnaireJson.Question q = mLstQuestions.get(i);
							// E.g. a first question "Age" of type 单选题 gives "1. Age 【单选题】".
							dataMap.put("Caption", (i+1) + ". " 
												+ q.getCaption() + " 【" + q.getQuestionTypeDesc() + "】");
							dataMap.put("QuesttopicCode", q.getQuestTopicCode());
							dataMap.put("QuesttopicType", q.getQuestTopicType());
							dataMap.put("Htquestoptions", q.getHtQuestOptions());
							
							mLstQuestionMap.add(dataMap);
						}
						
						// The maps are rebuilt from scratch each time, since retry can load again.
						mQuestionListWrapper.updateData(mLstQuestionMap);
						mQuestionListWrapper.notifyDataSetChanged();
						mIsLoaded = true;
					} else {
						// 提示用户无需重复答题
						showAlert(MSG_SUBMIT_DUPLICATE, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface arg0) {
								finish();
							}
						});
					}
				}
			} else {
				String result = data.getString("data");
				// A response that fails to parse keeps SUBMIT_FAILURE, and optInt returns 0 (also
				// failure) when "State" is absent.
				int resultCode = SUBMIT_FAILURE; // 默认提交结果为“失败”
				try {
					resultCode = new JSONObject(result).optInt("State"); // 后台通过“State”标识，1=成功，0=失败，2=已参与过此次调查
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				notifySubmitResult(resultCode);
			}
		}
	}
	
	@Override
	public boolean onCreatePageBarMenu(int barId, BarMenu menu) {
		// Item id 2 is the one handled as submit in onPageBarMenuItemSelected.
		BarMenuTextItem submit = new BarMenuTextItem(2, " 提交 ");
		submit.setTextColor(getResources().getColor(R.color.txt_orange));
		submit.setItemPosition("right");
		menu.addItem(submit);
		return super.onCreatePageBarMenu(barId, menu);
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int id = menuitem.getItemId();
		switch (id) {
		case 0:
			finish();
			break;
		
		case 2:
			// Submit does nothing until a questionnaire is loaded.
			if(mIsLoaded) {
				hideSoftKeyboard();
				boolean allAnswered = true;
				int size = mLstQuestions.size();
				// Stops at the first gap, e.g. questions 0 and 1 answered and 2 not gives index 2;
				// the list scrolls there and that row shows its warning. If all are answered, the
				// index keeps its previous value.
				for (int i = 0; i < size; i++) {
					QuestionnaireJson.Question q = mLstQuestions.get(i);
					boolean isAnswered = q.isAnswered();
					if(!isAnswered) {
						allAnswered = false;
						firstUnansweredIndex = i;
						break;
					}
				}
				// Redraw so every row re-evaluates its warning against the new index.
				mQuestionListWrapper.notifyDataSetChanged();
				mLvQuestionList.setSelection(firstUnansweredIndex);
				if(allAnswered) {
					submitQuestionnaire();
				}
			}
			break;
		}
	}
	
	// 提交问卷
	private void submitQuestionnaire() {
		// Non-cancelable progress dialog; it stays up until notifySubmitResult dismisses it.
		mSubmitDialog = new AlertDialog.Builder(getActivity()).create();
		View dlgView = View.inflate(getContext(), R.layout.layout_questionnaire_submit_dlgview, null);
		mSubmitDialog.setView(dlgView, 0, 0, 0, 0);
		mSubmitDialog.setCancelable(false);
		mSubmitDialog.show();
		
		String json = createSubmitJSON();
		HttpModel model = new HttpModel(UrlConstant.URL_QUESTIONNAIRE_SUBMIT);
		HttpModelParams params = new HttpModelParams();
		params.addParam("questJson", json);
		model.setRequestParams(params);
		model.setCacheType(0);
		model.setMethod(1);
		// The text response arrives in onHttpResponse's non-JSON branch.
		requestText(model, null);
	}
	
	@Override
	protected void onHttpResponseError(HttpModel model, String message) {
		super.onHttpResponseError(model, message);
		// 提示用户提交失败
		notifySubmitResult(SUBMIT_FAILURE);
	}
	
	/**
	 * Builds e.g.
	 * {"DeviceId":id,"Questions":[{"QuestionId":q,"QuestionType":t,"QuestionAnswer":["opt1","opt3"]}]};
	 * choice questions carry option ids, essay questions their text.
	 */
	private String createSubmitJSON() {
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put(SUBMIT_DEVICE_ID, mDeviceId);
			JSONArray jsonArray = new JSONArray();
			int size = mLstQuestions.size();
			for (int i = 0; i < size; i++) {
				JSONObject jsonObject = new JSONObject();
				QuestionnaireJson.Question q = mLstQuestions.get(i);
				jsonObject.put(SUBMIT_QUESTION_ID, q.getId());
				jsonObject.put(SUBMIT_QUESTION_TYPE, q.getQuestTopicType());

				List<String> optionIDs = q.getAnswers();
				int optionCount = optionIDs.size();
				JSONArray jsonOptionIds = new JSONArray();
				for (int j = 0; j < optionCount; j++) {
					jsonOptionIds.put(optionIDs.get(j));
				}
				jsonObject.put(SUBMIT_QUESTION_ANSWER, jsonOptionIds);
				
				jsonArray.put(jsonObject);
			}
			
			json.put(SUBMIT_QUESTIONS, jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
			// Reports failure itself and returns null.
			notifySubmitResult(SUBMIT_FAILURE);
			return null;
		}
		
		return json.toString();
	}
	
	/**
	 * The page closes only on success; on failure or duplicate it stays open with the answers
	 * kept.
	 */
	private void notifySubmitResult(final int resultCode) {
		// 关闭进度框
		if(mSubmitDialog != null && mSubmitDialog.isShowing()) {
			mSubmitDialog.dismiss();
		}
		// 显示用户操作结果
		String resultMsg = "";
		switch (resultCode) {
		case SUBMIT_FAILURE:
			resultMsg = MSG_SUBMIT_FAILURE;
			break;
		case SUBMIT_SUCCESS:
			resultMsg = MSG_SUBMIT_SUCCESS;
			break;
		case SUBMIT_DUPLICATE:
			resultMsg = MSG_SUBMIT_DUPLICATE;
			break;
		}
		showAlert(resultMsg, new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if(resultCode == SUBMIT_SUCCESS) {
					finish(); // 只有提交成功时，才需要关闭本页
				}
			}
		});
	}
	
	private void hideSoftKeyboard() {
		InputMethodManager mInputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden through the content view's window only when an input method is
		// active.
		if (mInputMethodManager.isActive()) {
			mInputMethodManager.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
		}
	}
	
	@Override
	public void onChangeTheme(int theme) {
		// Reads the global DataModule.G_THEME, not the theme argument; 1 picks the dark stripes,
		// which apply to rows built after the change.
		if(DataModule.G_THEME == 1) {
    		mBGOddOption = R.color.bg_option_odd_dark;
    		mBGEvenOption = R.color.bg_option_even_dark;
    	} else {
    		mBGOddOption = R.color.bg_option_odd;
    		mBGEvenOption = R.color.bg_option_even;
    	}
	}
}
