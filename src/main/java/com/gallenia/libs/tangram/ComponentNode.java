/*
 * A named tree node with its own attributes and child nodes kept in the order added; its style
 * class is read from the "class" attribute.
 */
package com.gallenia.libs.tangram;

import java.util.ArrayList;
import java.util.List;

/**
 * @category 组件节点
 */
public class ComponentNode extends AttributeSet2 {

    private String name = null;
    private List<ComponentNode> children = new ArrayList<ComponentNode>();

    public ComponentNode() {

    }

    
    public boolean isNamed(String name){
    	return this.name.equals(name);
    }
    /**
     * 设置节点名
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getStyleClass() {
        return getAttribute("class", null);
    }

    /**
     * Null children are ignored.
     */
    public void addChild(ComponentNode node) {
        if (node != null) {
            children.add(node);
        }
    }

    public List<ComponentNode> getChildren() {
        return children;
    }

}
