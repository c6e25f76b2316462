/*
 * Parses theme XML, a theme element holding style elements with name and extends attributes and
 * item children, into a list of TangramNode styles per document name, kept in a single shared
 * instance. Each style becomes a node holding its name and extends; the text of each following
 * item is stored as an attribute when the item's name is one of a fixed set of keys. After
 * parsing, each style with extends takes in the attributes of the style it names through
 * mergeAttributes. getStyle then finds a style by document name and style name.
 */
package com.gallenia.libs.tangram.parser;

import com.gallenia.libs.tangram.TangramNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析XML中的主题样式数据
 */
public class ThemeParser extends XmlLoader {
	private static ThemeParser instance = null;

	/**
	 * Document name to its styles in document order; parseDocument skips a name already present.
	 */
	private Map<String, List<TangramNode>> themeLists = new HashMap<String, List<TangramNode>>();

	private ThemeParser() {

	}

	public static ThemeParser getInstance() {
		if (null == instance) {
			instance = new ThemeParser();
		}
		return instance;
	}
	
	@Override
	protected void parseDocument(String name, XmlPullParser parser) {
		if (themeLists.containsKey(name)) {
			return;
		}
		try {
			int xmlEvent = parser.getEventType();
			List<TangramNode> list = null;
			TangramNode cfg=null;
			// Name of the most recent item tag; it is not reset, so it applies to each text event
			// until the next item tag.
			String attName = null;
			while (xmlEvent != XmlPullParser.END_DOCUMENT) {
				switch (xmlEvent) {
				case XmlPullParser.START_TAG:
					if ("theme".equals(parser.getName())) {
						list = new ArrayList<TangramNode>();
						themeLists.put(name, list);
					} else if ("style".equals(parser.getName())) {						
						String styleName=parser.getAttributeValue(null, "name");
						// Null when the style has no extends attribute; the merge step below skips
						// a null value.
						String extendsName=parser.getAttributeValue(null, "extends");
						cfg = new TangramNode();
						cfg.setName(styleName);
						cfg.putAttribute("name", styleName);
						cfg.putAttribute("extends", extendsName);
						list.add(cfg);
					}
					else if ("item".equals(parser.getName())) {
						attName = parser.getAttributeValue(null, "name");
					}
					break;
				case XmlPullParser.TEXT:
					String content = parser.getText();
					if (!parser.isWhitespace()) {
						// Only single-line text is taken; multi-line content is ignored.
						if ((!content.contains("\n"))) {
							// Each known key is copied under the same name, and an item whose name
							// is not listed here is dropped, so a new style property needs its own
							// branch.
							if ("backgroundColor".equals(attName)) {
								cfg.putAttribute("backgroundColor", content);
							}
							if ("backgroundResource".equals(attName)) {
								cfg.putAttribute("backgroundResource", content);
							}
							if ("textSize".equals(attName)) {
								cfg.putAttribute("textSize", content);
							}
							if ("textColor".equals(attName)) {
								cfg.putAttribute("textColor", content);
							}
							if ("textBold".equals(attName)) {
								cfg.putAttribute("textBold", content);
							}
							if ("itemSelectedTextColor".equals(attName)) {
								cfg.putAttribute("itemSelectedTextColor",content);
							}
							if ("itemTextColor".equals(attName)) {
								cfg.putAttribute("itemTextColor", content);
							}
							if ("itemTextSize".equals(attName)) {
								cfg.putAttribute("itemTextSize", content);
							}
							if ("itemPaddingLeft".equals(attName)) {
								cfg.putAttribute("itemPaddingLeft", content);
							}
							if ("itemPaddingRight".equals(attName)) {
								cfg.putAttribute("itemPaddingRight", content);
							}
							if ("itemPaddingTop".equals(attName)) {
								cfg.putAttribute("itemPaddingTop", content);
							}
							if ("itemPaddingBottom".equals(attName)) {
								cfg.putAttribute("itemPaddingBottom", content);
							}
							if ("paddingLeft".equals(attName)) {
								cfg.putAttribute("paddingLeft", content);
							}
							if ("paddingRight".equals(attName)) {
								cfg.putAttribute("paddingRight", content);
							}
							if ("paddingTop".equals(attName)) {
								cfg.putAttribute("paddingTop", content);
							}
							if ("paddingBottom".equals(attName)) {
								cfg.putAttribute("paddingBottom", content);
							}
							if ("maxCount".equals(attName)) {
								cfg.putAttribute("maxCount", content);
							}
							// Like the other values, "data" is kept as raw text; nothing is parsed
							// or checked here.
							if ("data".equals(attName)) {
								cfg.putAttribute("data", content);
							}
							if ("lineColor".equals(attName)) {
								cfg.putAttribute("lineColor", content);
							}
							if ("lineWidth".equals(attName)) {
								cfg.putAttribute("lineWidth", content);
							}
							if ("dividerColor".equals(attName)) {
								cfg.putAttribute("dividerColor", content);
							}
							if ("dividerWidth".equals(attName)) {
								cfg.putAttribute("dividerWidth", content);
							}
							if ("dividerResource".equals(attName)) {
								cfg.putAttribute("dividerResource", content);
							}
							if ("columnWidth".equals(attName)) {
								cfg.putAttribute("columnWidth", content);
							}
							if ("columnColor".equals(attName)) {
								cfg.putAttribute("columnColor", content);
							}
							if ("maxValue".equals(attName)) {
								cfg.putAttribute("maxValue", content);
							}
							if ("minValue".equals(attName)) {
								cfg.putAttribute("minValue", content);
							}
							if ("axisCount".equals(attName)) {
								cfg.putAttribute("axisCount", content);
							}
							if ("space".equals(attName)) {
								cfg.putAttribute("space", content);
							}
							if ("minColumnWidth".equals(attName)) {
								cfg.putAttribute("minColumnWidth", content);
							}
							if ("maxColumnWidth".equals(attName)) {
								cfg.putAttribute("maxColumnWidth", content);
							}
							if ("maxSpace".equals(attName)) {
								cfg.putAttribute("maxSpace", content);
							}
							if ("minSpace".equals(attName)) {
								cfg.putAttribute("minSpace", content);
							}
							if ("fixMaxCount".equals(attName)) {
								cfg.putAttribute("fixMaxCount", content);
							}
							if ("checkColor".equals(attName)) {
								cfg.putAttribute("checkColor", content);
							}
							if ("checkWidth".equals(attName)) {
								cfg.putAttribute("checkWidth", content);
							}
							if ("strokeWidth".equals(attName)) {
								cfg.putAttribute("strokeWidth", content);
							}
							if ("strokeColor".equals(attName)) {
								cfg.putAttribute("strokeColor", content);
							}
							if ("checkMode".equals(attName)) {
								cfg.putAttribute("checkMode", content);
							}
							if ("radius".equals(attName)) {
								cfg.putAttribute("radius", content);
							}
							if ("borderColor".equals(attName)) {
								cfg.putAttribute("borderColor", content);
							}
							if ("borderWidth".equals(attName)) {
								cfg.putAttribute("borderWidth", content);
							}
							if ("leftImageResource".equals(attName)) {
								cfg.putAttribute("leftImageResource", content);
							}
							if ("rightImageResource".equals(attName)) {
								cfg.putAttribute("rightImageResource", content);
							}
							
							// Layout keys from here on are stored the same way, as raw strings.
							if ("gravity".equals(attName)) {
								cfg.putAttribute("gravity", content);
							}
							
							if ("columns".equals(attName)) {
								cfg.putAttribute("columns", content);
							}
							
							if ("rows".equals(attName)) {
								cfg.putAttribute("rows", content);
							}
							
							if ("itemSpace".equals(attName)) {
								cfg.putAttribute("itemSpace", content);
							}
							
							if ("floorValue".equals(attName)) {
								cfg.putAttribute("floorValue", content);
							}
							
							if ("includeFloor".equals(attName)) {
								cfg.putAttribute("includeFloor", content);
							}
							
							if ("show".equals(attName)) {
								cfg.putAttribute("show", content);
							}
							
							if ("itemVertical".equals(attName)) {
								cfg.putAttribute("itemVertical", content);
							}
							
							if ("textAlign".equals(attName)) {
								cfg.putAttribute("textAlign", content);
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

		// Styles are processed in list order and each child merges once, so with A extends B
		// extends C listed in that order, A merges B before B has merged C.
		List<TangramNode> cfgs=themeLists.get(name);
		//样式继承处理，将父样式的属性合并到子样式节点
		for(int i=0;i<cfgs.size();i++){
			TangramNode cfg0=cfgs.get(i);
			if(cfg0.hasAttribute("extends")){
				String extName=cfg0.getAttribute("extends",null);
				if(extName!=null){
					for(int j=0;j<cfgs.size();j++){
						TangramNode cfg1=cfgs.get(j);
						// Only the first style with the given name is used.
						if(extName.equals(cfg1.getName())){
							cfg0.mergeAttributes(cfg1);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * 获取指定样式
	 * 
	 * @param name
	 *            文档名称
	 * @param style
	 *            <style>节点的名字
	 */
	public TangramNode getStyle(String name, String style) {
		// Returns null for an unknown document or style name; style must not be null.
		List<TangramNode> list = themeLists.get(name);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				TangramNode cfg = list.get(i);
				if (style.equals(cfg.getName())) {
					return cfg;
				}
			}
		} else {
			return null;
		}
		return null;
	}
}
