/*
 * Builds a tree of ComponentNode objects from a Tangram layout document read through an
 * XmlPullParser, and caches one tree per key. parseDocument walks the pull events once. For each
 * recognized start tag it creates a node, copies a fixed list of attributes chosen by the tag
 * name, and attaches the node to a target picked from four local references: root, node, parent
 * and container. Three boolean flags track LayerItem nesting, so that each LayerItem end tag
 * clears the right reference. The finished root is stored in the nodes map under the key and read
 * back through getNode. The single instance from getInstance holds that map for all callers.
 */
package com.gallenia.libs.tangram.parser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.gallenia.libs.tangram.ComponentNode;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extends XmlLoader by overriding parseDocument. Trees stay in memory for the life of the
 * instance, since nothing in this class removes an entry from nodes.
 */
public class TangramParser extends XmlLoader {

    /**
     * Stays null until the first getInstance call creates the parser.
     */
    private static TangramParser instance = null;

    /**
     * Maps a document key to the root node built from that document's Tangram element. An entry is
     * added as soon as the Tangram start tag is read, before any of its children, and
     * parseDocument never parses again for a key that is already present.
     */
    private Map<String, ComponentNode> nodes = new HashMap<>();

    /**
     * Private, so getInstance is the only way to get a parser and all callers share one nodes
     * cache.
     */
    private TangramParser() {
    }

    /**
     * Creates the parser on the first call. Every later call returns the same object, and so the
     * same cache of parsed trees.
     */
    public static TangramParser getInstance() {
        if (instance == null) {
            instance = new TangramParser();
        }
        return instance;
    }

    /**
     * Builds the tree for one document and stores it under key. It starts from the parser's
     * current event and calls next until END_DOCUMENT, so anything the parser has already passed
     * is not seen. Tag and attribute names are matched exactly and case-sensitively. Unrecognized
     * tags are skipped, but their child elements are still handled.
     */
    @Override
    protected void parseDocument(String key, XmlPullParser parser) {
        // The early return looks only at the key, so a different document passed with a key
        // already in use is never parsed. A document whose walk never reached a Tangram start tag
        // left no entry, so it is parsed again on the next call with its key.
        if (nodes.containsKey(key)) {
            return;
        }
        try {
            // The document must open with a Tangram element. Until then root is null, and any
            // top-level component, Layout, View, Keyboard or Page calls addChild on null and
            // throws NullPointerException. Neither catch block below handles that exception.
            ComponentNode root = null;
            // Set by TableItem, by the first level of LayerItem, and by a component placed inside
            // a Drawer. It is cleared to null when a TableItem, a Drawer or an outer LayerItem ends.
            ComponentNode parent = null; // open TableItem, LayerItem or Drawer child
            // Set by a component opened inside a TableItem and by a second-level LayerItem. It is
            // cleared when that TableItem or that second-level LayerItem ends.
            ComponentNode container = null; // component nested in a TableItem or LayerItem
            // Holds the most recent component attached to root, which can be one of the eight
            // component kinds, a Layout, View, Keyboard or Page. It is the fallback target for
            // items, LayerItems and TableItems that find no more specific target. Only the Drawer
            // end tag sets it back to null.
            ComponentNode node = null;

            // The three flags record which LayerItem level opened last, so the matching end tag
            // can undo it. layerItemFlag marks a first-level item held in parent, parentLayerFlag
            // a second-level item held in container, and nestedLayerItemFlag any deeper item.
            boolean layerItemFlag = false; // indicate whether
            // component of "LayerItem"
            // has been created
            boolean nestedLayerItemFlag = false; // indicate whether
            // component of "LayerItem"
            // has been nested
            boolean parentLayerFlag = false; // indicate whether parent node
            // has been added
            int eventType = parser.getEventType();
            // Each pass handles the current event and then advances with next() at the bottom,
            // which is the only place the loop moves forward. An XML or IO error raised by next()
            // leaves the loop through the catch blocks.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    // Each start tag goes by its name to one branch that builds a node. Every
                    // branch reads attributes with a null namespace. An absent attribute yields
                    // null from getAttributeValue, and that null is passed to putAttribute as it
                    // is.
                    case XmlPullParser.START_TAG: {

                        // A second Tangram start tag in the same document makes a new root and
                        // replaces the cached entry under key. Components after it attach to the
                        // new root, while node still points at the last component of the old tree
                        // until a new one replaces it.
                        if ("Tangram".equals(parser.getName())) {
                            String componentName = parser.getName();
                            String namespace = parser.getAttributeValue(null, "class");
                            String tag = parser.getAttributeValue(null, "tag");
                            String direction = parser.getAttributeValue(null, "direction");
                            String theme = parser.getAttributeValue(null, "theme");
                            String scroll = parser.getAttributeValue(null, "scroll");
                            String scrollId = parser.getAttributeValue(null, "scrollId");
                            String gravity = parser.getAttributeValue(null, "gravity");
                            String backgroundColor = parser.getAttributeValue(null, "backgroundColor");
                            String keyboard = parser.getAttributeValue(null, "keyboard");
                            root = new ComponentNode();
                            root.setName(componentName);

                            // The root is registered before its attributes and children are added.
                            // The cached object is the same one the rest of the walk fills in, so
                            // a parse that stops early leaves a partial tree under key.
                            nodes.put(key, root);

                            root.putAttribute("class", namespace);
                            root.putAttribute("tag", tag);
                            root.putAttribute("direction", direction);
                            root.putAttribute("theme", theme);
                            root.putAttribute("scroll", scroll);
                            root.putAttribute("scrollId", scrollId);
                            root.putAttribute("gravity", gravity);
                            root.putAttribute("backgroundColor", backgroundColor);
                            root.putAttribute("keyboard", keyboard);
                        } else if ("Bar".equals(parser.getName())
                                || "PageSwitcher".equals(parser.getName())
                                || "Chart".equals(parser.getName())
                                || "Table".equals(parser.getName())
                                || "ListView".equals(parser.getName())
                                || "GridView".equals(parser.getName())
                                || "Drawer".equals(parser.getName())
                                || "Form".equals(parser.getName())) {

                            // All eight component kinds share the attributes read here, including
                            // size, ids, margins and the relative-layout rules. Attributes
                            // specific to one kind are added by the chain further down.
                            String componentName = parser.getName();
                            ComponentNode parserNode = new ComponentNode();
                            parserNode.setName(componentName);

                            String width = parser.getAttributeValue(null, "width");
                            String height = parser.getAttributeValue(null, "height");
                            String tag = parser.getAttributeValue(null, "tag");
                            String style = parser.getAttributeValue(null, "style");

                            String actions = parser.getAttributeValue(null, "actions");
                            String id = parser.getAttributeValue(null, "id");
                            String containerId = parser.getAttributeValue(null, "containerId");
                            String backgroundColor = parser.getAttributeValue(null, "backgroundColor");
                            // margin
                            String marginLeft = parser.getAttributeValue(null, "marginLeft");
                            String marginTop = parser.getAttributeValue(null, "marginTop");
                            String marginRight = parser.getAttributeValue(null, "marginRight");
                            String marginBottom = parser.getAttributeValue(null, "marginBottom");

                            // relationship
                            String alignParentRight = parser.getAttributeValue(null,
                                    "alignParentRight");
                            String alignParentLeft = parser.getAttributeValue(null,
                                    "alignParentLeft");
                            String alignParentTop = parser.getAttributeValue(null, "alignParentTop");
                            String alignParentBottom = parser.getAttributeValue(null,
                                    "alignParentBottom");

                            String belowId = parser.getAttributeValue(null, "belowId");
                            String aboveId = parser.getAttributeValue(null, "aboveId");
                            String alignRight = parser.getAttributeValue(null, "alignRight");
                            String alignLeft = parser.getAttributeValue(null, "alignLeft");
                            String alignTop = parser.getAttributeValue(null, "alignTop");
                            String alignBottom = parser.getAttributeValue(null, "alignBottom");

                            String centerVertical = parser.getAttributeValue(null, "centerVertical");
                            String centerHorizontal = parser.getAttributeValue(null,
                                    "centerHorizontal");
                            String centerInParent = parser.getAttributeValue(null, "centerInParent");

                            String leftOf = parser.getAttributeValue(null, "leftOf");
                            String rightOf = parser.getAttributeValue(null, "rightOf");

                            parserNode.putAttribute("width", width);
                            parserNode.putAttribute("height", height);
                            parserNode.putAttribute("tag", tag);
                            parserNode.putAttribute("style", style);

                            parserNode.putAttribute("actions", actions);
                            parserNode.putAttribute("id", id);
                            parserNode.putAttribute("containerId", containerId);
                            parserNode.putAttribute("backgroundColor", backgroundColor);
                            // margin
                            parserNode.putAttribute("marginLeft", marginLeft);
                            parserNode.putAttribute("marginTop", marginTop);
                            parserNode.putAttribute("marginRight", marginRight);
                            parserNode.putAttribute("marginBottom", marginBottom);

                            // relationship
                            parserNode.putAttribute("alignParentLeft", alignParentLeft);
                            parserNode.putAttribute("alignParentRight", alignParentRight);
                            parserNode.putAttribute("alignParentTop", alignParentTop);
                            parserNode.putAttribute("alignParentBottom", alignParentBottom);

                            parserNode.putAttribute("aboveId", aboveId);
                            parserNode.putAttribute("belowId", belowId);
                            parserNode.putAttribute("alignLeft", alignLeft);
                            parserNode.putAttribute("alignRight", alignRight);
                            parserNode.putAttribute("alignTop", alignTop);
                            parserNode.putAttribute("alignBottom", alignBottom);

                            parserNode.putAttribute("centerVertical", centerVertical);
                            parserNode.putAttribute("centerHorizontal", centerHorizontal);
                            parserNode.putAttribute("centerInParent", centerInParent);

                            parserNode.putAttribute("leftOf", leftOf);
                            parserNode.putAttribute("rightOf", rightOf);

                            // At most one of these branches adds extra attributes, chosen by the
                            // tag name. Drawer adds only drawerPosition; its special role comes
                            // from the placement step below, where later components attach to it
                            // while it is node.
                            if ("Table".equals(componentName)) {
                                String scroll = parser.getAttributeValue(null, "scroll");
                                String direction = parser.getAttributeValue(null, "direction");

                                parserNode.putAttribute("direction", direction);
                                parserNode.putAttribute("scroll", scroll);

                            } else if ("Chart".equals(parser.getName())) {
                                String direction = parser.getAttributeValue(null, "direction");
                                parserNode.putAttribute("direction", direction);
                            } else if ("ListView".equals(componentName)) {
                                String header = parser.getAttributeValue(null, "header");
                                String footer = parser.getAttributeValue(null, "footer");
                                String listType = parser.getAttributeValue(null, "listType");
                                String emptyId = parser.getAttributeValue(null, "emptyId");
                                String data = parser.getAttributeValue(null, "data");
                                String scroll = parser.getAttributeValue(null, "scroll");
                                String listSelector = parser.getAttributeValue(null, "listSelector");
                                String fixedHeaderId = parser.getAttributeValue(null, "fixedHeaderId");
                                String dividerWidth = parser.getAttributeValue(null, "dividerWidth");
                                String dividerColor = parser.getAttributeValue(null, "dividerColor");
                                String dividerResource = parser.getAttributeValue(null, "dividerResource");

                                String toggleId = parser.getAttributeValue(null, "toggleId");
                                String slideId = parser.getAttributeValue(null, "slideId");
                                String backViewId = parser.getAttributeValue(null, "backViewId");
                                String frontViewId = parser.getAttributeValue(null, "frontViewId");

                                parserNode.putAttribute("header", header);
                                parserNode.putAttribute("footer", footer);
                                parserNode.putAttribute("listType", listType);
                                parserNode.putAttribute("emptyId", emptyId);
                                parserNode.putAttribute("data", data);
                                parserNode.putAttribute("scroll", scroll);
                                parserNode.putAttribute("listSelector", listSelector);
                                parserNode.putAttribute("fixedHeaderId", fixedHeaderId);
                                parserNode.putAttribute("dividerWidth", dividerWidth);
                                parserNode.putAttribute("dividerColor", dividerColor);
                                parserNode.putAttribute("dividerResource", dividerResource);

                                parserNode.putAttribute("toggleId", toggleId);
                                parserNode.putAttribute("slideId", slideId);
                                parserNode.putAttribute("backViewId", backViewId);
                                parserNode.putAttribute("frontViewId", frontViewId);

                            } else if ("GridView".equals(componentName)) {
                                String columns = parser.getAttributeValue(null, "columns");
                                String data = parser.getAttributeValue(null, "data");
                                String scroll = parser.getAttributeValue(null, "scroll");
                                String gridType = parser.getAttributeValue(null, "gridType");
                                String colSpace = parser.getAttributeValue(null, "colSpace");
                                String rowSpace = parser.getAttributeValue(null, "rowSpace");
                                String listSelector = parser.getAttributeValue(null, "listSelector");
                                String emptyId = parser.getAttributeValue(null, "emptyId");

                                parserNode.putAttribute("columns", columns);
                                parserNode.putAttribute("data", data);
                                parserNode.putAttribute("scroll", scroll);
                                parserNode.putAttribute("gridType", gridType);
                                parserNode.putAttribute("colSpace", colSpace);
                                parserNode.putAttribute("rowSpace", rowSpace);
                                parserNode.putAttribute("listSelector", listSelector);
                                parserNode.putAttribute("emptyId", emptyId);
                            } else if ("PageSwitcher".equals(componentName)) {
                                String switchType = parser.getAttributeValue(null, "switchType");
                                String animIn = parser.getAttributeValue(null, "animIn");
                                String animOut = parser.getAttributeValue(null, "animOut");
                                String switchable = parser.getAttributeValue(null, "switchable");
                                String preloadable = parser.getAttributeValue(null, "preloadable");

                                parserNode.putAttribute("switchType", switchType);
                                parserNode.putAttribute("animIn", animIn);
                                parserNode.putAttribute("animOut", animOut);
                                parserNode.putAttribute("switchable", switchable);
                                parserNode.putAttribute("preloadable", preloadable);

                            } else if ("Bar".equals(componentName)) {
                                String direction = parser.getAttributeValue(null, "direction");
                                String gravity = parser.getAttributeValue(null, "gravity");
                                String barType = parser.getAttributeValue(null, "barType");
                                String itemSelectable = parser.getAttributeValue(null,
                                        "itemSelectable");

                                parserNode.putAttribute("direction", direction);
                                parserNode.putAttribute("gravity", gravity);
                                parserNode.putAttribute("barType", barType);
                                parserNode.putAttribute("itemSelectable", itemSelectable);

                            } else if ("Drawer".equals(componentName)) {
                                String drawerPosition = parser.getAttributeValue(null,
                                        "drawerPosition");

                                parserNode.putAttribute("drawerPosition", drawerPosition);
                            } else if ("Form".equals(componentName)) {
                                String direction = parser.getAttributeValue(null, "direction");
                                String scroll = parser.getAttributeValue(null, "scroll");
                                String dividerWidth = parser.getAttributeValue(null, "dividerWidth");
                                String dividerColor = parser.getAttributeValue(null, "dividerColor");
                                String dividerResource = parser.getAttributeValue(null, "dividerResource");

                                parserNode.putAttribute("direction", direction);
                                parserNode.putAttribute("scroll", scroll);
                                parserNode.putAttribute("dividerWidth", dividerWidth);
                                parserNode.putAttribute("dividerColor", dividerColor);
                                parserNode.putAttribute("dividerResource", dividerResource);
                            }

                            // The order of checks matters: an open TableItem wins over an open
                            // Drawer, which wins over root. Inside a TableItem the component
                            // becomes container; inside a Drawer it becomes parent; otherwise it
                            // goes to root and replaces node. Example with Table, TableItem,
                            // ListView, ListItem: the Table goes to root and becomes node, the
                            // TableItem is added to the Table and becomes parent, the ListView is
                            // added to the TableItem and becomes container, and the ListItem is
                            // added to the ListView.
                            if (parent != null && parent.isNamed("TableItem")) {
                                parent.addChild(parserNode);

                                container = parserNode;
                            } else if (node != null && node.isNamed("Drawer")) {
                                node.addChild(parserNode);
                                // parent now holds the Drawer's child, which is where a PageItem
                                // finds a PageSwitcher placed in a Drawer. The next component in
                                // the same Drawer replaces parent, and the Drawer end tag clears
                                // it.
                                parent = parserNode;
                            } else {
                                // This branch is the one that needs root: a Tangram element must
                                // already have opened.
                                root.addChild(parserNode);

                                node = parserNode;
                            }

                        } else if ("BarItem".equals(parser.getName())) {
                            String componentName = parser.getName();
                            ComponentNode parserNode = new ComponentNode();
                            parserNode.setName(componentName);

                            String name = parser.getAttributeValue(null, "name");
                            String type = parser.getAttributeValue(null, "type");
                            String position = parser.getAttributeValue(null, "position");
                            String iconPosition = parser.getAttributeValue(null, "iconPosition");

                            String itemId = parser.getAttributeValue(null, "itemId");
                            String source = parser.getAttributeValue(null, "source");
                            String backgroundResource = parser.getAttributeValue(null,
                                    "backgroundResource");
                            String backgroundColor = parser.getAttributeValue(null,
                                    "backgroundColor");

                            String fill = parser.getAttributeValue(null, "fill");

                            parserNode.putAttribute("name", name);
                            parserNode.putAttribute("type", type);
                            parserNode.putAttribute("position", position);
                            parserNode.putAttribute("itemId", itemId);
                            parserNode.putAttribute("source", source);
                            parserNode.putAttribute("iconPosition", iconPosition);
                            parserNode.putAttribute("backgroundResource", backgroundResource);
                            parserNode.putAttribute("backgroundColor", backgroundColor);
                            parserNode.putAttribute("fill", fill);

                            // The check is on the name only. A Bar opened inside the current
                            // TableItem receives the item.
                            if (container != null && container.isNamed("Bar")) {
                                container.addChild(parserNode);
                            } else {
                                // Without a Bar in container, the item goes to node, the current
                                // top-level component. node is null before any top-level component
                                // and after a Drawer closes, and in those cases addChild throws
                                // NullPointerException.
                                node.addChild(parserNode);
                            }
                        } else if ("LayerItem".equals(parser.getName())) {

                            String componentName = parser.getName();
                            ComponentNode parserNode = new ComponentNode();
                            parserNode.setName(componentName);

                            String name = parser.getAttributeValue(null, "name");
                            String type = parser.getAttributeValue(null, "type");
                            String tag = parser.getAttributeValue(null, "tag");
                            String style = parser.getAttributeValue(null, "style");
                            String width = parser.getAttributeValue(null, "width");
                            String height = parser.getAttributeValue(null, "height");

                            String direction = parser.getAttributeValue(null, "direction");
                            String data = parser.getAttributeValue(null, "data");
                            String teamId = parser.getAttributeValue(null, "teamId");
                            String clazz = parser.getAttributeValue(null, "class");
                            String gravity = parser.getAttributeValue(null, "gravity");
                            String textAlign = parser.getAttributeValue(null, "textAlign");
                            String border = parser.getAttributeValue(null, "border");

                            parserNode.putAttribute("name", name);
                            parserNode.putAttribute("type", type);
                            parserNode.putAttribute("tag", tag);
                            parserNode.putAttribute("style", style);
                            parserNode.putAttribute("width", width);
                            parserNode.putAttribute("height", height);

                            parserNode.putAttribute("direction", direction);
                            parserNode.putAttribute("data", data);
                            parserNode.putAttribute("teamId", teamId);
                            parserNode.putAttribute("class", clazz);
                            parserNode.putAttribute("gravity", gravity);
                            parserNode.putAttribute("textAlign", textAlign);
                            parserNode.putAttribute("border", border);

                            // LayerItems nested inside LayerItems are chained level by level
                            if (parent != null
                                    && (parent == null || parent.isNamed("LayerItem"))) {

                                // Second level: the first LayerItem inside a first-level one is
                                // added to it and held in container. The test above comes down to
                                // parent being a LayerItem, because its inner null check is never
                                // reached with parent null. Deeper LayerItems take the else branch
                                // and are all added to container, so third and later levels hang
                                // side by side under the second-level item.
                                if (container == null) {
                                    parentLayerFlag = true;
                                    parent.addChild(parserNode);
                                    container = parserNode;
                                } else {

                                    container.addChild(parserNode);
                                    nestedLayerItemFlag = true;
                                }
                            } else {
                                // First level: the item is added to node and held in parent, so
                                // its own LayerItem children can find it. This also replaces a
                                // TableItem or Drawer child held in parent. node must be non-null
                                // here.
                                layerItemFlag = true;
                                node.addChild(parserNode);

                                parent = parserNode;
                            }
                        } else if ("PageItem".equals(parser.getName())) {
                            String componentName = parser.getName();
                            ComponentNode parserNode = new ComponentNode();
                            parserNode.setName(componentName);

                            String namespace = parser.getAttributeValue(null, "class");
                            String itemName = parser.getAttributeValue(null, "name");
                            String source = parser.getAttributeValue(null, "source");
                            String log = parser.getAttributeValue(null, "log");

                            parserNode.putAttribute("class", namespace);
                            parserNode.putAttribute("name", itemName);
                            parserNode.putAttribute("source", source);
                            parserNode.putAttribute("log", log);

                            // The PageItem looks first for a PageSwitcher in container (inside a
                            // TableItem), then in parent (inside a Drawer), then falls back to
                            // node. A top-level PageSwitcher is node itself, so its PageItems take
                            // the last branch.
                            if (container != null && container.isNamed("PageSwitcher")) {
                                container.addChild(parserNode);
                            } else if (parent != null && parent.isNamed("PageSwitcher")) {
                                parent.addChild(parserNode);
                            } else {
                                node.addChild(parserNode);
                            }
                        } else if ("ListItem".equals(parser.getName())) {
                            String componentName = parser.getName();
                            ComponentNode parserNode = new ComponentNode();
                            parserNode.setName(componentName);

                            String source = parser.getAttributeValue(null, "source");
                            String name = parser.getAttributeValue(null, "name");

                            parserNode.putAttribute("source", source);
                            parserNode.putAttribute("name", name);

                            // A ListView directly under root is node, so its ListItems reach it
                            // through the fallback. container matters only when the ListView sits
                            // in a TableItem. parent is not checked here.
                            if (container != null && container.isNamed("ListView")) {
                                container.addChild(parserNode);
                            } else {
                                node.addChild(parserNode);
                            }
                        } else if ("GridItem".equals(parser.getName())) {
                            String componentName = parser.getName();
                            ComponentNode parserNode = new ComponentNode();
                            parserNode.setName(componentName);

                            String source = parser.getAttributeValue(null, "source");
                            String name = parser.getAttributeValue(null, "name");

                            parserNode.putAttribute("source", source);
                            parserNode.putAttribute("name", name);

                            // Placed the same way as ListItem, but the match is on a GridView.
                            if (container != null && container.isNamed("GridView")) {
                                container.addChild(parserNode);
                            } else {
                                node.addChild(parserNode);
                            }
                        } else if ("TableItem".equals(parser.getName())) {
                            // A TableItem goes straight into parent, replacing whatever parent
                            // held. The branch leaves container as it is and counts on the
                            // previous TableItem's end tag having cleared it.
                            String componentName = parser.getName();
                            parent = new ComponentNode();
                            parent.setName(componentName);

                            String width = parser.getAttributeValue(null, "width");
                            String height = parser.getAttributeValue(null, "height");
                            String direction = parser.getAttributeValue(null, "direction");
                            String id = parser.getAttributeValue(null, "id");
                            String scroll = parser.getAttributeValue(null, "scroll");
                            String scrollId = parser.getAttributeValue(null, "scrollId");
                            String gravity = parser.getAttributeValue(null, "gravity");

                            parent.putAttribute("width", width);
                            parent.putAttribute("height", height);
                            parent.putAttribute("direction", direction);
                            parent.putAttribute("id", id);
                            parent.putAttribute("scroll", scroll);
                            parent.putAttribute("scrollId", scrollId);
                            parent.putAttribute("gravity", gravity);

                            // Attached to node, which is normally the Table that is the current
                            // top-level component. node must be non-null: a TableItem before any
                            // top-level component, or after a Drawer closed, throws
                            // NullPointerException here.
                            node.addChild(parent);

                        } else if ("Layout".equals(parser.getName())) {

                            // Layout, View and Page are placed with the same three checks as the
                            // component branch, but never become container or parent. At top level
                            // they become node, so items and TableItems with no better target are
                            // added to them.
                            String width = parser.getAttributeValue(null, "width");
                            String height = parser.getAttributeValue(null, "height");

                            String tag = parser.getAttributeValue(null, "tag");
                            String source = parser.getAttributeValue(null, "source");

                            String id = parser.getAttributeValue(null, "id");
                            String data = parser.getAttributeValue(null, "data");

                            // relationship
                            String alignParentRight = parser.getAttributeValue(null,
                                    "alignParentRight");
                            String alignParentLeft = parser.getAttributeValue(null,
                                    "alignParentLeft");
                            String alignParentTop = parser.getAttributeValue(null, "alignParentTop");
                            String alignParentBottom = parser.getAttributeValue(null,
                                    "alignParentBottom");

                            String belowId = parser.getAttributeValue(null, "belowId");
                            String aboveId = parser.getAttributeValue(null, "aboveId");
                            String alignRight = parser.getAttributeValue(null, "alignRight");
                            String alignLeft = parser.getAttributeValue(null, "alignLeft");
                            String alignTop = parser.getAttributeValue(null, "alignTop");
                            String alignBottom = parser.getAttributeValue(null, "alignBottom");

                            String centerVertical = parser.getAttributeValue(null, "centerVertical");
                            String centerHorizontal = parser.getAttributeValue(null,
                                    "centerHorizontal");
                            String centerInParent = parser.getAttributeValue(null, "centerInParent");

                            String leftOf = parser.getAttributeValue(null, "leftOf");
                            String rightOf = parser.getAttributeValue(null, "rightOf");

                            ComponentNode componentNode = new ComponentNode();
                            componentNode.setName(parser.getName());

                            componentNode.putAttribute("id", id);
                            componentNode.putAttribute("width", width);
                            componentNode.putAttribute("height", height);

                            componentNode.putAttribute("tag", tag);
                            componentNode.putAttribute("source", source);

                            componentNode.putAttribute("data", data);

                            // 依赖自身其他属性的、以及相关RelativeLayout中的其他组件的属性
                            componentNode.putAttribute("alignParentLeft", alignParentLeft);
                            componentNode.putAttribute("alignParentRight", alignParentRight);
                            componentNode.putAttribute("alignParentTop", alignParentTop);
                            componentNode.putAttribute("alignParentBottom", alignParentBottom);

                            componentNode.putAttribute("aboveId", aboveId);
                            componentNode.putAttribute("belowId", belowId);
                            componentNode.putAttribute("alignLeft", alignLeft);
                            componentNode.putAttribute("alignRight", alignRight);
                            componentNode.putAttribute("alignTop", alignTop);
                            componentNode.putAttribute("alignBottom", alignBottom);
                            componentNode.putAttribute("centerVertical", centerVertical);
                            componentNode.putAttribute("centerHorizontal", centerHorizontal);
                            componentNode.putAttribute("centerInParent", centerInParent);

                            componentNode.putAttribute("leftOf", leftOf);
                            componentNode.putAttribute("rightOf", rightOf);

                            // Inside a TableItem a Layout is added without becoming container, so
                            // a later item element still sees whatever container held before the
                            // Layout.
                            if (parent != null && parent.isNamed("TableItem")) {
                                parent.addChild(componentNode);
                            } else if (node != null && node.isNamed("Drawer")) {
                                node.addChild(componentNode);
                            } else {
                                String componentName = parser.getName();
                                // At top level the Layout replaces node, so later TableItems,
                                // first-level LayerItems and unmatched items are added to it.
                                root.addChild(componentNode);

                                node = componentNode;;
                            }
                        } else if ("View".equals(parser.getName())) {
                            // View stores background color and resource instead of source and
                            // data; otherwise it follows the Layout branch.
                            String width = parser.getAttributeValue(null, "width");
                            String height = parser.getAttributeValue(null, "height");

                            String tag = parser.getAttributeValue(null, "tag");
                            String backgroundColor = parser.getAttributeValue(null,
                                    "backgroundColor");
                            String backgroundResource = parser.getAttributeValue(null,
                                    "backgroundResource");

                            String id = parser.getAttributeValue(null, "id");

                            // relationship
                            String alignParentRight = parser.getAttributeValue(null,
                                    "alignParentRight");
                            String alignParentLeft = parser.getAttributeValue(null,
                                    "alignParentLeft");
                            String alignParentTop = parser.getAttributeValue(null, "alignParentTop");
                            String alignParentBottom = parser.getAttributeValue(null,
                                    "alignParentBottom");

                            String belowId = parser.getAttributeValue(null, "belowId");
                            String aboveId = parser.getAttributeValue(null, "aboveId");
                            String alignRight = parser.getAttributeValue(null, "alignRight");
                            String alignLeft = parser.getAttributeValue(null, "alignLeft");
                            String alignTop = parser.getAttributeValue(null, "alignTop");
                            String alignBottom = parser.getAttributeValue(null, "alignBottom");

                            String centerVertical = parser.getAttributeValue(null, "centerVertical");
                            String centerHorizontal = parser.getAttributeValue(null,
                                    "centerHorizontal");
                            String centerInParent = parser.getAttributeValue(null, "centerInParent");

                            String leftOf = parser.getAttributeValue(null, "leftOf");
                            String rightOf = parser.getAttributeValue(null, "rightOf");

                            ComponentNode componentNode2 = new ComponentNode();
                            componentNode2.setName(parser.getName());

                            componentNode2.putAttribute("id", id);
                            componentNode2.putAttribute("width", width);
                            componentNode2.putAttribute("height", height);

                            componentNode2.putAttribute("tag", tag);
                            componentNode2.putAttribute("backgroundColor", backgroundColor);
                            componentNode2.putAttribute("backgroundResource", backgroundResource);

                            // 依赖自身其他属性的、以及相关RelativeLayout中的其他组件的属性
                            componentNode2.putAttribute("alignParentLeft", alignParentLeft);
                            componentNode2.putAttribute("alignParentRight", alignParentRight);
                            componentNode2.putAttribute("alignParentTop", alignParentTop);
                            componentNode2.putAttribute("alignParentBottom", alignParentBottom);

                            componentNode2.putAttribute("aboveId", aboveId);
                            componentNode2.putAttribute("belowId", belowId);
                            componentNode2.putAttribute("alignLeft", alignLeft);
                            componentNode2.putAttribute("alignRight", alignRight);
                            componentNode2.putAttribute("alignTop", alignTop);
                            componentNode2.putAttribute("alignBottom", alignBottom);
                            componentNode2.putAttribute("centerVertical", centerVertical);
                            componentNode2.putAttribute("centerHorizontal", centerHorizontal);
                            componentNode2.putAttribute("centerInParent", centerInParent);

                            componentNode2.putAttribute("leftOf", leftOf);
                            componentNode2.putAttribute("rightOf", rightOf);

                            if (parent != null && parent.isNamed("TableItem")) {
                                parent.addChild(componentNode2);
                            } else if (node != null && node.isNamed("Drawer")) {
                                node.addChild(componentNode2);
                            } else {
                                String componentName = parser.getName();
                                root.addChild(componentNode2);

                                node = componentNode2;
                            }
                        } else if ("Keyboard".equals(parser.getName())) {

                            String width = parser.getAttributeValue(null, "width");
                            String height = parser.getAttributeValue(null, "height");
                            String id = parser.getAttributeValue(null, "id");

                            ComponentNode componentNode2 = new ComponentNode();
                            componentNode2.setName(parser.getName());

                            componentNode2.putAttribute("id", id);
                            componentNode2.putAttribute("width", width);
                            componentNode2.putAttribute("height", height);

                            // Only the TableItem check is made here. Outside a TableItem a
                            // Keyboard goes to root and becomes node, even while a Drawer is node.
                            if (parent != null && parent.isNamed("TableItem")) {
                                parent.addChild(componentNode2);
                            } else {
                                String componentName = parser.getName();
                                root.addChild(componentNode2);
                                node = componentNode2;
                            }
                        } else if ("Page".equals(parser.getName())) {

                            // Page stores class, name, source and log like PageItem, plus size and
                            // id, but is placed like a top-level component, not inside a
                            // PageSwitcher.
                            String width = parser.getAttributeValue(null, "width");
                            String height = parser.getAttributeValue(null, "height");
                            String id = parser.getAttributeValue(null, "id");
                            String namespace = parser.getAttributeValue(null, "class");
                            String itemName = parser.getAttributeValue(null, "name");
                            String source = parser.getAttributeValue(null, "source");
                            String log = parser.getAttributeValue(null, "log");
                            ComponentNode componentNode2 = new ComponentNode();
                            componentNode2.setName(parser.getName());

                            componentNode2.putAttribute("class", namespace);
                            componentNode2.putAttribute("width", width);
                            componentNode2.putAttribute("height", height);
                            componentNode2.putAttribute("id", id);
                            componentNode2.putAttribute("name", itemName);

                            componentNode2.putAttribute("source", source);

                            componentNode2.putAttribute("log", log);

                            if (parent != null && parent.isNamed("TableItem")) {
                                parent.addChild(componentNode2);
                            } else if (node != null && node.isNamed("Drawer")) {
                                node.addChild(componentNode2);
                            } else {
                                String componentName = parser.getName();
                                root.addChild(componentNode2);

                                node = componentNode2;
                            }
                        } else if ("FormItem".equals(parser.getName())) {
                            String source = parser.getAttributeValue(null, "source");
                            String id = parser.getAttributeValue(null, "id");
                            String tag = parser.getAttributeValue(null, "tag");
                            String data = parser.getAttributeValue(null, "data");

                            ComponentNode componentNode2 = new ComponentNode();
                            componentNode2.setName(parser.getName());
                            componentNode2.putAttribute("id", id);
                            componentNode2.putAttribute("source", source);
                            componentNode2.putAttribute("tag", tag);
                            componentNode2.putAttribute("data", data);
                            // A Form is found in container only when it sits in a TableItem. A
                            // top-level Form is node, and its FormItems reach it through the
                            // fallback.
                            if (container != null && container.isNamed("Form")) {
                                container.addChild(componentNode2);
                            } else {
                                node.addChild(componentNode2);
                            }
                        }

                    }
                    break;

                    case XmlPullParser.TEXT:
                        String str = parser.getText();
                        if (!parser.isWhitespace() && str.contains("\n")) {
                        }
                        break;

                    // Only the LayerItem, TableItem and Drawer end tags change state. Other end
                    // tags, including Tangram and Table, leave every reference as it is, so node
                    // keeps pointing at the last top-level component until a new one replaces it.
                    case XmlPullParser.END_TAG:
                        if ("Tangram".equals(parser.getName())) {

                        } else if ("LayerItem".equals(parser.getName())) {

                            // The flags are checked deepest level first, and at most one is
                            // cleared per end tag. Example with LayerItem A containing B
                            // containing C: the end of C clears nestedLayerItemFlag, the end of B
                            // clears parentLayerFlag and container, and the end of A clears
                            // layerItemFlag and parent.
                            if (nestedLayerItemFlag) {
                                nestedLayerItemFlag = false;
                            } else if (parentLayerFlag) {
                                parentLayerFlag = false;
                                // With container cleared, the next LayerItem inside the same
                                // first-level item starts a new second-level item instead of being
                                // added to the one that just ended.
                                container = null;
                            } else if (layerItemFlag) {
                                layerItemFlag = false;
                                // With parent cleared, the next LayerItem becomes a new
                                // first-level item attached to node.
                                parent = null;
                            }
                        } else if ("Table".equals(parser.getName())) {
                        } else if ("TableItem".equals(parser.getName())) {
                            // Closing a TableItem clears parent and the component opened inside
                            // it held by container.
                            parent = null;
                            container = null;
                        } else if ("Drawer".equals(parser.getName())) {
                            // Closing a Drawer clears node and the Drawer child held by parent, so
                            // the next top-level component sets node again.
                            if (node != null && node.isNamed("Drawer")) {
                                parent = null;
                            }
                            node = null;
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            // The error is printed and not rethrown, so the method returns normally with whatever
            // part of the tree was built. If the Tangram tag had been read, that partial tree
            // stays cached under key and later calls return early.
            e.printStackTrace();
        } catch (IOException e) {
            // IO failures from next() are handled the same way: printed, not rethrown, with the
            // partial tree kept.
            e.printStackTrace();
        }
    }

    /**
     * Returns the root cached under name, the same string passed as key to parseDocument. The
     * result is null when no document with a Tangram element has been parsed under that name. The
     * node returned is the cached object, so changes to it are seen by later callers.
     */
    public ComponentNode getNode(String name) {
        return nodes.get(name);
    }
}
