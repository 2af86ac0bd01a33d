package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;

import java.util.Map;

/**
 * A Java function registered with the server.
 **/
public interface JavaFunction extends BusinessObject {
    /**
     * The map is raw, so keys and values are unchecked at compile time. All constants in this
     * interface are implicitly public static final. The FIELD_ names pair with IDX_ numbers in a
     * block starting at 2700. For example, FIELD_JF_DESCRIPTOR "jfDescriptor" goes with
     * IDX_JF_DESCRIPTOR 2701, and FIELD_JF_ARGMODE goes with 2715. FIELD_JF_ID, FIELD_JF_AUTHOR,
     * FIELD_JF_NAMESPACE, FIELD_JF_DESC and the two FIELD_JF_REG_ keys have no IDX_ partner.
     * IDX_JAVA_ARG_TYPE 0 and IDX_JAVA_ARG_MODE 1 lie outside that block.
     */
    public void setDataObject(Map dataObject);
    /**
     * FIELD_JF_PKG_URL equals FD_URL ("url") and FIELD_JF_PKG_NAME equals FD_PACKAGE ("package").
     * A string comparison cannot tell a hierarchy field from a descriptor element of the same
     * text.
     */
    public void register() throws BusinessObjectException;
    /**
     * Takes the registration ids as an array of strings, several per call.
     */
    public void unregister(String[] jfRegIds) throws BusinessObjectException;

    /**
     * Java Functions XMLSchema
     **/
    public final String FD_ROOT = "function-descriptor";

    /**
     * Java Function Definition Element
     **/
    public final String FD_ID = "id";

    /**
     * Java Function Definition Element
     **/
    public final String FD_TARGET_NAMESPACE = "targetNamespace";

    /**
     * Java Function Definition Element
     **/
    public final String FD_AUTHOR = "author";

    /**
     * Java Function Definition Element
     **/
    public final String FD_DOCUMENTATION = "documentation";

    /**
     * Java Function Definition Element
     **/
    public final String FD_POLICY = "policy";

    /**
     * Java Function Definition Element
     **/
    public final String FD_CLASSPATH = "classpath";

    /**
     * Java Function Definition Element
     **/
    public final String FD_PACKAGE = "package";

    /**
     * Java Function Definition Element
     **/
    public final String FD_CLASS = "class";

    /**
     * Java Function Definition Element
     **/
    public final String FD_NAME = "name";

    /**
     * Java Function Definition Element
     **/
    public final String FD_FUNCTION = "function";

    /**
     * Java Function Definition Element
     **/
    public final String FD_BOUND_NAME = "bound-name";

    /**
     * Java Function Definition Element
     **/
    public final String FD_HREF = "href";

    /**
     * Java Function Definition Element
     **/
    public final String FD_JAVA = "java";

    /**
     * Java Function Definition Element
     **/
    public final String FD_RETURN = "return";

    /**
     * Java Function Definition Element
     **/
    public final String FD_PERMISSIONS = "permiss";

    /**
     * Java Function Definition Element
     **/
    public final String FD_GROUP = "group";

    /**
     * Java Function Definition Element
     **/
    public final String FD_URL = "url";

    /**
     * Java Function Definition Element
     **/
    public final String FD_ARG = "arg";

    /**
     * Java Function Definition Element
     **/
    public final String FD_TYPE = "type";

    /**
     * Java Function Definition Element
     **/
    public final String FD_MODE = "mode";

    /**
     * Java Function Define Arguments
     **/
    public final int IDX_JAVA_ARG_TYPE = 0;

    /**
     * Java Function Define Arguments
     **/
    public final int IDX_JAVA_ARG_MODE = 1;

    /**
     * SQL-Level Correspondences and "at-a-glance" index to JF enums
     **/
    public final String FIELD_JF = "javaFunctions";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF = 2700;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_DESCRIPTOR = "jfDescriptor";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_DESCRIPTOR = 2701;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_REGISTER = "jfReg";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_REGISTER = 2702;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_CLASSPATHS = "jfReg.2_classpath";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_CLASSPATH = 2703;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_POLICIES = "jfReg.1_policies";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_POLICIES = 2704;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_PERMISSIONS = "jfReg.1_permiss";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_PERMISSIONS = 2705;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_PACKAGES = "jfReg.2_pkg";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_PACKAGE = 2706;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_CLASSES = "jfReg.2_class";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_CLASS = 2707;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_NAME = "jfReg.2_name";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_NAME = 2708;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_BOUNDNAME = "jfReg.2_binding";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_BOUNDNAME = 2709;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_POLICYREFS = "jfReg.2_policies";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_POLICYREFS = 2710;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_FUNCTIONS = "jfSignature";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_FUNCTIONS = 2711;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_RETURN = "jfReg.2_return";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_RETURN = 2712;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_RETURNMODE = "jfReg.2_returnMode";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_RETURNMODE = 2713;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_ARGS = "jfReg.2_args";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_ARGS = 2714;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_ARGMODE = "jfReg.2_argMode";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final int IDX_JF_ARGMODE = 2715;

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_ID = "jfReg.1_id";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_AUTHOR = "jfReg.1_author";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_NAMESPACE = "jfReg.1_ns";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_DESC = "jfReg.1_desc";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_REG_1_2 = "jfReg.1.2";

    /**
     * SQL-Level Correspondences and index to JF enums
     **/
    public final String FIELD_JF_REG_2 = "jfReg.2";

    /**
     * Java Function Hierarchy Fields
     **/
    public final String FIELD_JF_HIERARCHY = "hierarchy";

    /**
     * URL Node
     **/
    public final String FIELD_JF_PKG_URL = "url";

    /**
     * Package Node
     **/
    public final String FIELD_JF_PKG_NAME = "package";

    /**
     * Class Name Node
     **/
    public final String FIELD_JF_CLASS_NAME = "class_name";

    /**
     * Java Function Hierarchy Fields
     **/
    public final String FIELD_JF_FUNCTION_NAMES = "jfFunctionNames";

    /**
     * Java Function Hierarchy Fields
     **/
    public final String FIELD_JF_FUNCTION_ARGS = "jfArguments";

    /**
     * Java Function Hierarchy Fields
     **/
    public final String FIELD_JF_FUNCTION_RETURNS = "jfReturns";

    /**
     * Java Function Hierarchy Fields
     **/
    public final String FIELD_JF_POLICY_REFS_NAME = "jfPolicyRefs";

    /**
     * Java Function Hierarchy Dataset
     **/
    public final String FIELD_JF_CLASSHIERARCHY = "jfClassHierarchy";

    /**
     * Selection Table Names
     **/
    public final String FIELD_JF_CLASS_SELECTION = "JFClassSelection";

    /**
     * Selection Table Names
     **/
    public final String FIELD_JF_CLASS_TABLE = "JFClassSelectionTable";

    /**
     * Selection Table Names
     **/
    public final String FIELD_JF_FUNCTION_SELECTION = "JFFunctionSelection";

    /**
     * Selection Table Names
     **/
    public final String FIELD_JF_FUNCTION_TABLE = "JFFunctionSelectionTable";

    /**
     * Selection Table Names
     **/
    public final String FIELD_JF_GROUP_SELECTION = "JFGroupSelection";

    /**
     * Groups Table
     **/
    public final String FIELD_JF_GROUP_TABLE = "groupsTable";

    /**
     * Policy References Table
     **/
    public final String FIELD_JF_POLICYREF_SELECTION = "JFPolicyRefSelection";
}
