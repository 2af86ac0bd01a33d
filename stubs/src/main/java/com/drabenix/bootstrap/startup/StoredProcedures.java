// Stand-in server (the host's XML database): saving the stored procedures that callable statements run.
package com.drabenix.bootstrap.startup;

/** tig:save-stored-procedure($name, $query): keeps the query under the name (replacing one of that name). */
final class StoredProcedures extends Area {
    void define() {
        define(TIG, "save-stored-procedure", 2, 2, a -> {
            if (str(a[0]) == null || str(a[1]) == null) {
                throw error("A stored procedure needs a name and a query.");
            }
            TigerLogic.area(Core.class).procedures.put(str(a[0]), str(a[1]));
            return null;
        });
    }
}
