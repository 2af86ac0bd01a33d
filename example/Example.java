/*
 * Runs one XQuery given on the command line: it builds a data source from the URL, connects as the
 * user, executes the query on a new statement and prints each result item on its own line.
 */
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.DataSource;
import com.drabenix.tlapi.xql.DataSourceFactory;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.XQLException;

/**
 * The library's short example: connects, runs one XQuery and prints each item of the result.
 * Usage: Example xql:rdtaxql://host:port user password xquery
 */
public class Example
{
    public static void main(String[] args)
    {
        if (args.length != 4)
        {
            System.err.println("usage: Example <url> <user> <password> <xquery>");
            System.exit(2);
        }
        try
        {
            DataSource dataSource = DataSourceFactory.getDataSource(args[0], null);
            Connection connection = dataSource.getConnection(args[1], args[2]);
            ResultSet result = connection.createStatement().execute(args[3]);
            while (result.next())
                System.out.println(result.getString());
            // Reached only when no XQLException was thrown; if one is, the process exits with 1
            // without logging off or closing.
            connection.logoff();
            connection.close();
        }
        catch (XQLException e)
        {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
