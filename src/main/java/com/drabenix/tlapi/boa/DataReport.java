package com.drabenix.tlapi.boa;

import com.drabenix.error.boa.ResultNotReturnedException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * DataReport collects data and error information for all
 * stages of XML document processing. It contains 
 * the data object for storing data in a List, and the error object 
 * for storing errors in a HashMap.
 */ 
public class DataReport {

    /**
     * The data object.
     */
    private final List m_data;
    
    /**
     * The error object.
     */
    private final ErrorReport m_errors;
    
    /**
     * A HashMap for the error object.
     */
    public static class ErrorReport extends HashMap {

        /**
         * Returns an int array for the error map object.
         * 
         * @return the indices that have an error.
         */
        public int[] getErrorIndices() {
            // Indices come out in HashMap key order, not ascending; an empty report gives a
            // zero-length array. Every key must be an Integer, or the cast throws
            // ClassCastException.
            int size = size();
            int[] errorIndices = new int[size];
            int index = 0;
            for (Iterator list = keySet().iterator(); list.hasNext();) {
                Integer key = (Integer) list.next();
                errorIndices[index++] = key.intValue();
            } 
            return errorIndices;
        }

        /**
         * Adds an error at the given index in the map.
         * 
         * @param error     a java.lang.Throwable object.
         * @param pos       the index position for the error in the map.
         * 
         * @throws IndexOutOfBoundsException
         */
        public void addErrorAtIndex(Throwable error, Integer pos) 
                                                throws IndexOutOfBoundsException {
            // Only negative positions are rejected; there is no upper bound. A null pos throws
            // NullPointerException, and a second error at the same position replaces the first.
            if(pos.intValue() < 0) {
                throw new IndexOutOfBoundsException("Invalid Error Index: " + 
                                                    pos);
            } 
            put(pos, error);
        }

        /**
         * Returns an error object for the given index.
         * 
         * @param index             the index position of the error object in the 
         *                          map for the error object.
         * 
         * @return error            the error object at the specified index position.
         */
        public Throwable getErrorAt(int index) {
            // Returns null when no error is recorded at that index.
            return (Throwable) get(new Integer(index));
        }
    }

    /**
     * The constructor for both data and error objects.
     * 
     * @param data              a Java data object of type array.
     * @param errorSet          the ErrorReport for the data.
     */
    public DataReport(Object[] data, ErrorReport errorSet) {
        assert (data != null && data.getClass().isArray()) : "non-null array required";
        // Arrays.asList gives a fixed-size list backed by data, so writes through getDataRecords
        // reach the caller's array and size-changing calls such as clear are unsupported.
        m_data = Arrays.asList(data);
        m_errors = errorSet;
    }

    /**
     * The constructor for both data and error objects .
     * 
     * @param data              a Java List object for data.
     * @param errorSet          the ErrorReport for the data.
     */
    public DataReport(List data, ErrorReport errorSet) {
        assert (data != null) : "non-null List object required";
        // The list is kept, not copied; later changes by the caller show through getDataRecords.
        m_data = data;
        m_errors = errorSet;
    }

    /**
     * Returns the ErrorReport object.
     * 
     * @return errors           an ErrorReport object.
     */
    public ErrorReport getErrorReport() {
        return m_errors;
    }

    /**
     * Returns a data object.
     * 
     * @return the data record.
     */
    public Object[] getData() {
        // Returns a new array, so changing it leaves the report untouched.
        return m_data.toArray();
    }
    
    /**
     * Gets a list of data objects.
     * 
     * @return the list of data records.
     */
    public List getDataRecords() {
        return m_data;
    }

    /**
     * Clears the data object and refill it with null values with 
     * corresponding errors.
     * 
     */
    public DataReport init() {
        // The size is read before resetting, so each former record gets a null slot and an error at
        // the same index. For example, 3 records become [null, null, null] with errors at 0, 1 and
        // 2. One exception instance is shared by all positions, and errors already stored at other
        // indices stay.
        int records = m_data.size();
        ResultNotReturnedException error = new ResultNotReturnedException();
        for (int i =0; i < records; i++) {
            m_data.set(i, null);
            m_errors.addErrorAtIndex(error, new Integer(i));
        }
        return this;
    }
}
