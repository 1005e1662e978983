package com.f1j.paint;

/**
    A record of one drawn item (chart, plot, legend, legend entry, title,
    series or point, by kind) that a recording context collects: its index,
    name, value, outline and the object it stands for.
*/
public class DrawCommand {
    public short kind;
    public int index;
    public String name;
    public String value;
    public PointArray points;
    public BoundsSink area;
    public Object source;

    public DrawCommand(short kind) {
        this.kind = kind;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setPoints(PointArray points) {
        this.points = points;
    }

    public void setArea(BoundsSink area) {
        this.area = area;
    }

    public void setSource(Object source) {
        this.source = source;
    }
}
