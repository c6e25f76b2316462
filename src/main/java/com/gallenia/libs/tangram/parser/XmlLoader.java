/*
 * Base for the XML parsers: it turns a string, a stream, a raw resource or a compiled XML resource
 * into an XmlPullParser and passes it, with a cache name, to the subclass's parseDocument.
 * Resource loads use the resource id as a string for that name, so later lookups pass
 * String.valueOf(resId). resolveResourceId turns a textual resource reference into an id.
 */
package com.gallenia.libs.tangram.parser;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.InputStream;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * XML文档解析的基类，具体的文档内容由子类解析
 */
public abstract class XmlLoader {
	protected XmlLoader() {

	}

	/**
	 * 解析字符串形式的XML文档
	 */
	public void parseString(String name, String document) {
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			StringReader reader = new StringReader(document);
			// Parser setup errors are printed and not rethrown, so callers get no result either
			// way.
			parser.setInput(reader);
			parseDocument(name,parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析输入流中的XML文档
	 */
	public void parseStream(String name, InputStream stream, String encoding) {
		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(stream, encoding);
			parseDocument(name,parser);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	public void parseUtf8Stream(String name, InputStream stream) {
		parseStream(name, stream, "utf-8");
	}

	public void loadRawResource(Context context, int resId) {
		InputStream input = context.getResources().openRawResource(resId);
		parseUtf8Stream(String.valueOf(resId), input);
	}

	public void loadXmlResource(Context context, int resId) {
		XmlResourceParser parser = context.getResources().getXml(resId);
		// A compiled XML resource already comes as a pull parser and goes straight to
		// parseDocument.
		parseDocument(String.valueOf(resId),parser);
	}

	/**
	 * 将资源标识符转换为ID值
	 */
	public int resolveResourceId(Context context, String ref) {
		// Expects a reference such as "@+id/title": the part after the slash is the name and the
		// part before it, without the @ and any +, is the type, giving type id and name title.
		// Returns 0 for null or text without @, and getIdentifier also returns 0 when nothing
		// matches.
		if (ref != null && ref.contains("@")) {
			String[] strs = ref.split("/");
			String attName = strs[1];
			String attType = strs[0].substring(1).replaceAll("\\+", "");

			int resId = context.getResources().getIdentifier(attName, attType, context.getPackageName());
			return resId;
		}
		return 0;
	}

	protected abstract void parseDocument(String name, XmlPullParser parser);
}
