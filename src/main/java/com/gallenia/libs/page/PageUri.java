/*
 * Builds a page from a Tangram document resource. The parser is asked for the node keyed by the
 * resource id, and the resource is loaded only when that node is missing. The root node's class
 * attribute then names the page class to instantiate, and a TangramPage also receives the node.
 */
package com.gallenia.libs.page;

import android.content.Context;

import com.gallenia.libs.tangram.ComponentNode;
import com.gallenia.libs.tangram.TangramPage;
import com.gallenia.libs.tangram.parser.TangramParser;

/**
 * 页面描述资源：Tangram文档（res/xml或res/raw）的根节点的class属性指明页面类，
 * 解析得到该类的页面实例，Tangram页面同时得到文档的节点树
 */
public class PageUri {

    private PageUri() {
    }

    /**
     * 由res/xml中的Tangram文档创建页面
     */
    public static Page parseFromXml(Context context, int resId) {
        TangramParser parser = TangramParser.getInstance();
        String key = String.valueOf(resId);
        // The decimal resource id is the cache key, so a resource is parsed once per parser and
        // later calls reuse its node.
        if (parser.getNode(key) == null) {
            parser.loadXmlResource(context, resId);
        }
        return createPage(parser.getNode(key));
    }

    /**
     * 由res/raw中的Tangram文档创建页面
     */
    public static Page parseFromRaw(Context context, int resId) {
        TangramParser parser = TangramParser.getInstance();
        String key = String.valueOf(resId);
        if (parser.getNode(key) == null) {
            parser.loadRawResource(context, resId);
        }
        return createPage(parser.getNode(key));
    }

    private static Page createPage(ComponentNode node) {
        if (node == null) {
            throw new IllegalArgumentException("no Tangram document");
        }
        // A missing class attribute gives null, which makes Class.forName fail inside the try and
        // come out as an IllegalArgumentException.
        String className = node.getAttribute("class", null);
        Page page;
        try {
            // Needs a public no-argument constructor; any failure, including a class that is not a
            // Page, is wrapped in the exception below.
            page = (Page) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("can not create page " + className, e);
        }
        if (page instanceof TangramPage) {
            ((TangramPage) page).setPageDescriber(node);
        }
        return page;
    }
}
