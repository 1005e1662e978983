package com.f1j.paint;

import com.seldelor.util.LockableBase;

import java.util.Hashtable;

/**
    An HTML image map: a tree of maps whose children are the areas and nested
    maps of the items drawn, each with a type code and an id. The root is
    written as a map element with its name and default URL.
*/
public class ImageMap extends LockableBase {
    private short type;
    private String id;
    private String name;
    private String defaultUrl;
    private PointArray area;
    private int offsetX, offsetY;
    private Hashtable attributes = new Hashtable();

    public ImageMap() {
    }

    /**
        Makes the node of an item drawn: its type code, its id and its outline.
    */
    public ImageMap(short type, String id, PointArray area) {
        this.type = type;
        this.id = id;
        this.area = area;
    }

    /**
        Returns the tag of this node: "area" for an area, otherwise "map".
    */
    public String getTagName() {
        return area != null ? "area" : "map";
    }

    /**
        Refreshes the HTML attributes from the fields of this node.
    */
    public void updateAttributes() {
        attributes.clear();
        if (name != null) {
            attributes.put("name", name);
        }
        if (defaultUrl != null) {
            attributes.put("href", defaultUrl);
        }
        if (area != null) {
            StringBuffer coords = new StringBuffer();
            for (int i = 0; i < area.count; i++) {
                if (i > 0) {
                    coords.append(',');
                }
                coords.append(area.x[i] + offsetX).append(',').append(area.y[i] + offsetY);
            }
            attributes.put("shape", "poly");
            attributes.put("coords", coords.toString());
            attributes.put("id", id);
        }
    }

    public boolean hasAttributes() {
        return !attributes.isEmpty();
    }

    public Hashtable getAttributes() {
        return attributes;
    }

    public boolean hasChildren() {
        return count > 0;
    }

    public ImageMap getChild(int i) {
        return (ImageMap) items[i];
    }

    /**
        Returns the area of the child of a type and id, or null when there is
        none.
    */
    public PointArray getArea(short type, String id) {
        ImageMap child = find(type, id);
        return child != null ? child.area : null;
    }

    /**
        Returns the child map of a type and id, or null when there is none.
    */
    public ImageMap getMap(short type, String id) {
        return find(type, id);
    }

    private ImageMap find(short type, String id) {
        for (int i = 0; i < count; i++) {
            ImageMap child = getChild(i);
            if (child.type == type && id.equals(child.id)) {
                return child;
            }
        }
        return null;
    }

    /**
        Shifts every coordinate written by dx, dy; unit 0 is pixels.
    */
    public void setOffset(short unit, int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
        for (int i = 0; i < count; i++) {
            getChild(i).setOffset(unit, dx, dy);
        }
    }

    /**
        Adds a child, which takes the offset of this node.
    */
    public void addChild(ImageMap child) {
        child.setOffset((short) 0, offsetX, offsetY);
        add(child);
    }

    public void setDefaultUrl(String url) {
        defaultUrl = url;
    }

    public void setName(String name) {
        this.name = name;
    }
}
