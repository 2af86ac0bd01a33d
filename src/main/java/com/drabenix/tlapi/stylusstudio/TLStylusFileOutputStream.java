package com.drabenix.tlapi.stylusstudio;

import com.drabenix.tlapi.xql.XQLException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *    An OutputStream that writes to a TLStylusFile.
 *
 *    @see TLStylusFile
 */

public final class TLStylusFileOutputStream extends OutputStream {
   private ByteArrayOutputStream m_outputStream;
   private TLStylusFile m_tlStylusFile;
   private boolean m_closed;

   /**
    *   Constructs a TLStylusFileOutputStream around a given StylusFile object.
    *
    *   @param tlStylusFile The TLStylusFile to be bound to the
    *                    TLStylusFileOutputStream instance.
    */
   TLStylusFileOutputStream(TLStylusFile tlStylusFile) {
      // Each stream writes to exactly one file, fixed at construction.
      assert tlStylusFile != null : "TLStylusFileOutputStream::<init>: tlStylusFile is null.";

      m_tlStylusFile = tlStylusFile;
   }

   /**
    *    Write one byte to the stream.
    *
    *    @param b The byte to write.
    *
    *    @exception IOException  Thrown if the stream is closed.
    */
   public void write(int b) throws IOException {
      if (m_closed) {
         throw new IOException();
      }

      // The buffer is created on the first write. Only single-byte writes are overridden, so array
      // writes go through here one byte at a time.
      if (m_outputStream == null) {
         m_outputStream = new ByteArrayOutputStream();
      }

      m_outputStream.write(b);
   }

   /**
    *  Close the stream and write the buffered contents to the file.
    *
    *    @exception IOException  Thrown if:
    *     <ul>
    *          <li>The stream has already been closed</li>
    *          <li>The update in the database failed</li>
    *     </ul>
    */
   public void close() throws IOException {
      if (m_closed) {
         throw new IOException();
      }

      super.close();

      // The whole buffered content replaces the file's cached results before the database update.
      m_tlStylusFile.setResults(m_outputStream == null ? new byte[0] : m_outputStream.toByteArray());
      try {
         m_tlStylusFile.update();
      }
      catch (XQLException xqlE) {
         throw new IOException("Update failed: " + xqlE.getMessage());
      }

      // Set only after a successful update, so a close that failed can be called again. A second
      // close after success throws.
      m_closed = true;
   }
}
