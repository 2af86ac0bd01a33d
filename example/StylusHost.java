/*
 * Drives a Stylus file-system plug-in the way a host would. It loads the implementation class by
 * reflection and connects with the first argument. It then walks the roots, their children and
 * their grandchildren, printing each path indented by depth. It remembers the first entry found at
 * the second and third levels, prints that document's bytes as UTF-8, and copies the local file
 * named by the second argument into that collection under its own file name before disconnecting.
 */
import com.exln.stylus.io.StylusFile;
import com.exln.stylus.io.StylusFileSystem;

import java.io.File;
import java.io.InputStream;

/**
 * Does the IDE's part for the file-system plug-in: loads it by name, connects, browses the server down to the
 * documents, prints one document, saves a local file as a new document and disconnects.
 * Usage: StylusHost user:password@host:port localFile
 */
public class StylusHost
{
    public static void main(String[] args) throws Exception
    {
        // The plug-in is loaded by class name, so it only has to be on the class path at run time.
        StylusFileSystem fs = (StylusFileSystem)
            Class.forName("com.drabenix.tlapi.stylusstudio.TLStylusFileSystem").getDeclaredConstructor().newInstance();
        if (!fs.connectServer(args[0]))
            throw new IllegalStateException("cannot connect to " + args[0]);
        StylusFile firstDocument = null, firstCollection = null;
        for (StylusFile db : fs.listRoots())
        {
            System.out.println(db.getPath() + "/");
            for (StylusFile coll : db.listFiles())
            {
                System.out.println("  " + coll.getPath() + "/");
                if (firstCollection == null)
                    firstCollection = coll;
                for (StylusFile doc : coll.listFiles())
                {
                    System.out.println("    " + doc.getPath());
                    if (firstDocument == null)
                        firstDocument = doc;
                }
            }
        }
        if (firstDocument != null)
        {
            System.out.println("--- " + firstDocument.getPath());
            try (InputStream in = firstDocument.getInputStream())
            {
                System.out.println(new String(in.readAllBytes(), "UTF-8"));
            }
        }
        if (firstCollection != null)
        {
            String url = fs.getURLForPathName(firstCollection.getPath() + "/" + new File(args[1]).getName());
            // The target's class comes from getFileClassName() and must have a public constructor
            // that takes the URL string.
            StylusFile target = (StylusFile) Class.forName(fs.getFileClassName())
                .getConstructor(String.class).newInstance(url);
            target.copyFromFile(args[1]);
            System.out.println("saved " + args[1] + " as " + url + ": " + fs.exists(url));
        }
        System.out.println("disconnected: " + fs.disconnectServer());
    }
}
