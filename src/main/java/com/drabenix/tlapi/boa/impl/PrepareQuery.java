package com.drabenix.tlapi.boa.impl;

import com.drabenix.tlapi.boa.dataobjects.Line;
import com.drabenix.tlapi.boa.dataobjects.Queries;
import com.drabenix.tlapi.boa.dataobjects.Query;
import com.drabenix.util.CharString;
import com.drabenix.util.MessageFormat;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.XMLEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;

/**
 * All queries load once, when the class is initialised. A missing or unreadable resource makes
 * class initialisation fail.
 */
public final class PrepareQuery
{
    // looks for a query resource which ends in "-inline"
    private static final String INLINE = "-inline";

    private static final String NEWLINE= "\n";

    private static final String QUERY_RESOURCE_PATH = "/com/drabenix/tlapi/boa/impl/queries.xml";

    /**
     * Keys are stored lower-cased and every lookup lower-cases its id, so query names are
     * case-insensitive. Names that differ only in case overwrite each other.
     */
    private static final Map m_queryLookup  = new HashMap();

    static
    {
        // first generate an inputstream of the xml and create unmarshal the queries.xml document
        InputStream is = 
            PrepareQuery.class.getResourceAsStream(QUERY_RESOURCE_PATH);

        Queries qryObj = null;
        // Any failure, including a null stream when the resource is absent, is reported as
        // MissingResourceException. Thrown from a static initialiser, it surfaces as
        // ExceptionInInitializerError.
        try
        {
            qryObj = 
                Queries.unmarshalQueries(new InputStreamReader(is));
        }
        catch(Exception ioe)
        {
            throw new MissingResourceException("Unable to locate query xml file: "+QUERY_RESOURCE_PATH, QUERY_RESOURCE_PATH, null);
        }
        finally
        {
            if(is != null)
            {
                try
                {
                    is.close();
                }
                catch(IOException e)
                {
                }
            }
        }

        Query[] queryArray = qryObj.getQuery();
        Line next;
        // load the file into our hastable keyed by the "name" of the query
        for (int i=0; i< queryArray.length; i++)
        {
            StringBuffer sb = new StringBuffer();
            // since the lines of a query can be out of order, we sort the lines 
            // according to the "number" attribute in the "line" object
            Line[] linesArray = queryArray[i].getLine();
            // Line numbers are 1-based and should cover 1..n. A number above the line count throws
            // ArrayIndexOutOfBoundsException, a gap is appended as "null", and a duplicate number
            // overwrites. A query with no lines fails at the first append.
            String[] sortedLines = new String[linesArray.length];
            
            for (int j=0; j<linesArray.length; j++)
            {
                next = linesArray[j];
                sortedLines[next.getNumber()-1] = next.getValue();
            }

            //in this process, we put all the lines into one buffer
            sb.append(sortedLines[0]);
            // Lines are joined with "\n" and no trailing newline, e.g. line 2 "b" and line 1 "a"
            // give "a\nb".
            for (int j=1; j<sortedLines.length; j++)
            {
                sb.append(NEWLINE);
                sb.append(sortedLines[j]);
            }
            m_queryLookup.put(queryArray[i].getName().toLowerCase(),sb.toString());
        }
    }

    /**
     *  Main method that prepares a query and returns it as a String
     * 
     * @param id - id to be used (required)
     * 
     * @return String - the query 
     */
    public final String prepare(String id)
    {
        return prepare(id, 
                       (String[])null);
    }

    /**
     *  Main method that prepares a query and returns it as a String
     * 
     * @param id - id to be used (required)
     * @param prepend - lines placed before the pre-built query (optional)
     * 
     * @return String - the query 
     */
    public final String prepare(String id, String[] prepend)
    {
        UnsyncStringBuffer usb = new UnsyncStringBuffer();

        if(prepend!=null)
        {
            int siz = prepend.length; 

            for(int i=0; i<siz; i++)
            {
                usb.append(prepend[i]);  // build in the variable values appended before the query
                usb.append(NEWLINE);
            }
            
        }
        // Each prepended line ends with a newline, so the query starts on its own line: {"x","y"}
        // gives "x\ny\n" followed by the query.
        usb.append(m_queryLookup.get(id.toLowerCase()));
        return usb.toString();
    }

    /**
     *  Main method that prepares a query and returns it as a String
     * 
     * @param id - id to be used (required)
     * @param variables - fillers for the query, used as indicated in the query (optional)
     * @param prepend - lines placed before the pre-built query (optional)
     * 
     * @return String - the query 
     */
    public final String prepare(String id, String[] variables, String[] prepend)
    {
        UnsyncStringBuffer usb = new UnsyncStringBuffer();

        if(prepend!=null)
        {
            int siz = prepend.length; 

            for(int i=0; i<siz; i++)
            {
                usb.append(prepend[i]);  // build in the variable values appended before the query
                usb.append(NEWLINE);
            }
        }

        // Looks up the "-inline" variant, e.g. id "getDocs" reads key "getdocs-inline".
        String unformatted = (String)m_queryLookup.get((id+INLINE).toLowerCase());
        String formatted;
        // The template is formatted only when there are variables; otherwise it is appended
        // unchanged.
        if(variables!=null && variables.length>0)
        {
            formatted = MessageFormat.format(unformatted, variables);
        }
        else
        {
            formatted = unformatted;
        }

        usb.append(formatted);

        return usb.toString();
    }

    /**
     *  Returns a String[] of id's that may be used
     * 
     * @return Returns a String[] of id's that may be used
     */
    public final String[] getQueryIDs()
    {
        // The ids come back lower-cased and include the "-inline" entries.
        Set keySet = m_queryLookup.keySet();
        String[] idArray = new String[m_queryLookup.size()];
        return (String[])keySet.toArray(idArray);
    }

    /**
     * Returns the shared static map itself, not a copy.
     */
    final Map getLookupTable()
    {
        return m_queryLookup;
    }
        // prints the loaded queries as a queries XML document
        private final void createFile()
            throws Exception
        {
            StringWriter stringWriter = new StringWriter();
            PrintWriter  pWriter      = new PrintWriter(stringWriter) ;
            pWriter.println("<queries>") ;

            Set keySet      = m_queryLookup.entrySet() ;
            Iterator iter   = keySet.iterator() ;

            // Skips "-inline" entries and prints the resulting XML to standard output.
            while(iter != null && iter.hasNext())
            {
                Map.Entry entry = (Map.Entry)iter.next() ;
                String qname = (String)entry.getKey() ;
                if(qname.endsWith(INLINE))
                    continue ;
                String qval = (String)entry.getValue() ;
                pWriter.println("<query id = \""+qname+"\">") ;
                CharString cs = new CharString(qval);
                XMLEncoder.encodeXMLValue(pWriter, cs) ;
                pWriter.println() ;
                pWriter.println("</query>") ;
                pWriter.println() ;     
            }
            pWriter.println("</queries>") ;
            System.out.println(stringWriter.toString()) ;
        }

    public static final void main(String args[])
        throws Exception
    {
        PrepareQuery pq = new PrepareQuery();
        pq.createFile();
    }


}
