package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;

/**
 * One query of the catalogue: its name and its numbered lines.
 */
public class Query {
    private String _name;
    private final ArrayList _lineList = new ArrayList();

    public String getName() {
        return _name;
    }

    public void setName(String value) {
        _name = value;
    }

    public Line[] getLine() {
        return (Line[]) _lineList.toArray(new Line[_lineList.size()]);
    }

    public void addLine(Line value) {
        _lineList.add(value);
    }
}
