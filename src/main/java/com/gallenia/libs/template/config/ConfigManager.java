/*
 * Parses config XML into lists of name/value items, kept per resource id in a process-wide
 * singleton. The template code calls the inherited loadXmlResource before getItems. parseDocument
 * fills the map the first time an id is seen: a config tag starts a fresh list stored under the
 * id, each item tag adds an entry named by its name attribute, and the item's text becomes its
 * value.
 */
package com.gallenia.libs.template.config;

import com.gallenia.libs.tangram.parser.XmlLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConfigManager extends XmlLoader {

	private static ConfigManager instance = null;
	/**
	 * Keyed by the resource id as a string; getItems returns null for an id that was never stored.
	 */
	private Map<String, List<ConfigItem>> configMap = new HashMap<String, List<ConfigItem>>();

	private ConfigManager() {

	}

	public static ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}

	@Override
	protected void parseDocument(String resourceId, XmlPullParser parser) {

		List<ConfigItem> configItems = null;

		// Once an id is in the map, later loads keep the first result and parse nothing.
		if (configMap.containsKey(resourceId))
			return;
		try {
			int eventType = parser.getEventType();
			String tagName = null;
			ConfigItem currentItem = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					String startName = parser.getName();
					if ("config".equals(startName)) {
						// A second config tag in the same document replaces the stored list, so
						// only the items after it remain.
						configItems = new ArrayList<ConfigItem>();
						configMap.put(resourceId, configItems);
					} else if ("item".equals(startName)) {
						// only item tags update the current tag name
						tagName = startName;
						String itemName = parser.getAttributeValue(null,
								"name");
						currentItem = new ConfigItem();
						currentItem.setName(itemName);
						// An item tag must sit inside a config tag, since configItems is still
						// null until one is seen.
						configItems.add(currentItem);
					}
					break;
				case XmlPullParser.TEXT:
					String text = parser.getText();
					// Text that is all whitespace or contains a newline is dropped, so a value
					// written across lines leaves the value null. END_TAG resets neither tagName
					// nor currentItem, so a later one-line text, even after the closing tag,
					// overwrites the last item's value.
					if (!parser.isWhitespace() && !text.contains("\n")) {
						// Text met before the first item tag leaves tagName null and is ignored.
						if ("item".equals(tagName)) {
							if (currentItem != null)
								currentItem.setValue(text);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}
				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			// Parsing stops here, but a list already stored keeps the items read so far, and the
			// id then counts as parsed.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public List<ConfigItem> getItems(String resourceId) {
		return configMap.get(resourceId);
	}

	public static class ConfigItem {

		private String name = null;
		private String value = null;

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
