/*
 * Holds the reading settings taken from the property table and passes itself to Mgram.read so the
 * mgram reader can use them. initializeConverter must run before createMgram to fill the fields; a
 * key absent from the table leaves its field null.
 */
package progress.message.msg;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EMgramVersionMismatch;
import progress.message.zclient.IMessageProtection;

/** Reads version 26 mgrams with the settings of initializeConverter. */
public final class MgramConverter implements IMgramConverter
{
    InputStream m_secureStream;
    IMessageProtection m_mp;
    ClientSecurityContext m_csc;
    boolean m_tteToTtl;

    public void initializeConverter(Hashtable props)
    {
        m_secureStream = (InputStream)props.get(MgramConstants.SECURE_INPUT_STREAM);
        m_mp = (IMessageProtection)props.get(MgramConstants.MESSAGE_PROTECTION);
        m_csc = (ClientSecurityContext)props.get(MgramConstants.CLIENT_SECURITY_CONTEXT);
        // Only a Boolean TRUE value turns conversion on; a missing key, Boolean.FALSE or the
        // string "true" leaves it off.
        m_tteToTtl = Boolean.TRUE.equals(props.get(MgramConstants.TTE_TTL_CONVERT));
    }

    public IMgram createMgram(InputStream in) throws EMgramVersionMismatch, EMgramFormatError, IOException
    {
        return Mgram.read(in, this);
    }
}
