package com.drabenix.tlapi.boa.dataobjects;

/**
 * The tables and views of an SQL data source: &lt;call-function&gt;&lt;table-and-view-names&gt;&lt;name .../&gt;...&lt;/table-and-view-names&gt;&lt;/call-function&gt;.
 */
public class CallFunction {
    private TableAndViewNames _tableAndViewNames;

    public TableAndViewNames getTableAndViewNames() {
        return _tableAndViewNames;
    }

    public void setTableAndViewNames(TableAndViewNames value) {
        _tableAndViewNames = value;
    }
}
