/*
 * Builds mgrams from an input stream, with settings set up first by initializeConverter.
 */
package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;

public interface IMgramConverter
{
    /** Takes the settings keyed by MgramConstants. */
    void initializeConverter(Hashtable props);

    /**
     * Throws EMgramVersionMismatch for a version it does not read and EMgramFormatError for a bad
     * layout.
     */
    IMgram createMgram(InputStream in) throws EMgramVersionMismatch, EMgramFormatError, IOException;
}
