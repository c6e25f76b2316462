/*
 * Fills bracketed placeholders in a text template with values from an XML config resource.
 * parseMatches must run first: it keeps the template text and records each distinct name written
 * as [name]. getTargetString then loads the resource's items through the shared ConfigManager,
 * substitutes each recorded name, and rejects any result that still holds a placeholder.
 */
package com.gallenia.libs.template;

import android.content.Context;

import com.gallenia.libs.template.config.ConfigManager;
import com.gallenia.libs.template.config.ConfigManager.ConfigItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

	/**
	 * Captures the text of one bracket pair that holds no inner bracket; "Hi [user]" captures
	 * "user", and "[[a]]" captures only "a".
	 */
	private final String S_PATTERN = "\\[([^\\[\\]]+)\\]";
	private List<String> mLstMatches = new ArrayList<String>();
	private StringBuffer mTemplateString = new StringBuffer();

	public void parseMatches(String inputString) {
		mTemplateString = new StringBuffer();
		mTemplateString.append(inputString);

		Pattern r = Pattern.compile(S_PATTERN);
		Matcher m = r.matcher(inputString);
		while (m.find()) {
			String matchString = m.group(1);
			if (!mLstMatches.contains(matchString))
				mLstMatches.add(matchString);
		}
	}

	public String getTargetString(Context context, int resourceId) {
		String mRet = mTemplateString.toString();
		ConfigManager configManager = ConfigManager.getInstance();
		configManager.loadXmlResource(context, resourceId);
		List<ConfigItem> lstItems = configManager.getItems(String
				.valueOf(resourceId));
		for (int i = 0; i < lstItems.size(); i++) {
			ConfigItem item = lstItems.get(i);
			String key = item.getName();
			String value = item.getValue();
			if (value != null && key != null && mLstMatches.contains(key)) {
				// literal replacement, so '$' or '\' in values and regex characters in keys are safe
				mRet = mRet.replace("[" + key + "]", value);
			}
		}

		// The filled text is scanned again, so a leftover [x] fails the call, including one
		// brought in by a substituted value.
		Pattern r = Pattern.compile(S_PATTERN);
		Matcher m = r.matcher(mRet);
		if (m.find()) {
			throw new IllegalArgumentException(
					"some patterns has not been replaced yet!");
		}
		return mRet;
	}
}
