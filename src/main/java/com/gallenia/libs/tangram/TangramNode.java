/*
 * A named style node whose attributes can be filled in from another style and which can be copied
 * together with its whole subtree.
 */
package com.gallenia.libs.tangram;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TangramNode extends AttributeSet2 {
    private String name = null;
    private List<TangramNode> children = new ArrayList<TangramNode>();

    public TangramNode() {

    }

    /**
     * 设置样式名
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void addChild(TangramNode node) {
        if (node != null) {
            children.add(node);
        }
    }

    /**
     * 将其它样式的属性集合合并到自身
     * 
     * @param node
     */
    public void mergeAttributes(TangramNode node) {
        if (node != null) {
            for (Map.Entry<String, String> entry : node.getAttributes().entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Keys already present win and "name" is never taken, so only gaps are filled: own
                // color red, merged with color blue and size 12, gives red and 12.
                if (!key.equals("name") && !this.hasAttribute(key)) {
                    attributes.put(key, value);
                }
            }
        }
    }

    /**
     * 复制对象
     * 
     * @return
     */
    public TangramNode copy() {
        TangramNode node = new TangramNode();
        for (Map.Entry<String, String> attr : this.attributes.entrySet()) {
            // Goes through putAttribute, so any null value is left out of the copy.
            node.putAttribute(attr.getKey(), attr.getValue());
        }
        node.name = this.name;

        // Children are copied recursively, so the copy shares no nodes with the original.
        for (int i = 0; i < children.size(); i++) {
            node.addChild(children.get(i).copy());
        }
        return node;
    }
}
