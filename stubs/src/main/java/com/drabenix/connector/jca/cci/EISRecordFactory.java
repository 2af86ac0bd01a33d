// Stand-in for the connector's record factory (outside library): makes the logon, query and response records.
package com.drabenix.connector.jca.cci;

import java.io.InputStream;

public class EISRecordFactory {
    public EISRecordFactory() {
    }

    public RequestRecord.Logon createLogonRequestRecord(String user, String password, String databaseURI) {
        return new RequestRecord.Logon(user, password, databaseURI);
    }

    public RequestRecord.Query createQueryRequestRecord(String statement, InputStream[] data) {
        RequestRecord.Query query = new RequestRecord.Query();
        query.setStatement(statement);
        query.setData(data);
        return query;
    }

    public ResponseRecord createResponseRecord(String name) {
        return new ResponseRecord(name);
    }
}
