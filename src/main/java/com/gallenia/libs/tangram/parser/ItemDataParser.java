/*
 * Parses XML of the form data > item name="..." > text into lists of name/text Items, kept per
 * document name in a single shared instance. Each item start tag appends a new Item, and the next
 * non-whitespace, single-line text sets its text. A document name that is already stored is not
 * parsed again.
 */
package com.gallenia.libs.tangram.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析XML中的键值对数据
 */
public class ItemDataParser extends XmlLoader {
	private static ItemDataParser instance = null;

	/**
	 * Document name to its items; documents loaded from resources through XmlLoader are keyed by
	 * the resource id as a string.
	 */
	private Map<String, List<Item>> itemLists = new HashMap<String, List<Item>>();

	private ItemDataParser() {

	}

	public static ItemDataParser getInstance() {
		if (null == instance) {
			instance = new ItemDataParser();
		}
		return instance;
	}
	
	@Override
	protected void parseDocument(String name, XmlPullParser parser) {
		if (itemLists.containsKey(name)) {
			return;
		}
		try {
			int xmlEvent = parser.getEventType();
			String tagName = null;
			List<Item> list = null;
			Item item=null;
			while (xmlEvent != XmlPullParser.END_DOCUMENT) {
				switch (xmlEvent) {
				case XmlPullParser.START_TAG:
					if ("data".equals(parser.getName())) {
						list = new ArrayList<Item>();
						itemLists.put(name, list);
					} else if ("item".equals(parser.getName())) {						
						// tagName stays "item" after the first item tag, so later text goes to the
						// most recent Item.
						tagName = parser.getName();
						
						String type=parser.getAttributeValue(null, "name");
						item = new Item();
						item.setName(type);
						list.add(item);
					}
					break;
				case XmlPullParser.TEXT:
					String content = parser.getText();
					if (!parser.isWhitespace()) {
						// Text that contains a newline is ignored.
						if ((!content.contains("\n")) && ("item".equals(tagName))) {
							if(item!=null){
								item.setText(content);
							}
						}
					}
					break;
				}
				xmlEvent = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * 根据文件名称获取对应的键值对列表
	 */
	public List<Item> getItems(String name){
		// Null for a name that was never parsed.
		return itemLists.get(name);
	}

	public static class Item{
		private String name=null;
		private String text=null;
		
		public void setName(String name){
			this.name=name;
		}
		
		public void setText(String text){
			this.text=text;
		}
		
		public String getName(){
			return name;
		}
		
		public String getText(){
			return text;
		}
	}
}
