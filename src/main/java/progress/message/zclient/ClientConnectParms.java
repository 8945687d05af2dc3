/*
 * Holds the connection settings a client sends in a STARTUP packet and converts them to and from a
 * versioned binary layout. The constructor stamps the product name and the build constants from
 * Version, and unserialize fills a blank instance field by field. m_version controls the layout:
 * serialize and both unserialize methods write or read the same fields in the same order, and each
 * section past the base fields is present only when the version is high enough. length estimates
 * the encoded size, clone gives a field-for-field copy, and getProductVersion reports the peer's
 * product information when it was sent.
 */
package progress.message.zclient;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.util.VersionData;

/**
 * The ClientConnectParms class holds the client session connection parameters
 * for a STARTUP packet.
 */
public final class ClientConnectParms implements IResumeCredentials, Cloneable
{    
   /**
    * Layout version 2 adds the product name and version numbers, 3 adds the flag word, and 4 adds
    * the flow control monitor interval; each level includes all earlier sections.
    */
   final static byte CURRENT_VERSION = 4;

   /**
    * Lowering this with setVersion drops the later sections from serialize, so a version 2 object
    * writes neither flags nor the monitor interval.
    */
   private short m_version = CURRENT_VERSION;

   ///////////////////////////////
   // Attribute
   ///////////////////////////////
   
   /**
    * The size of the sender's transaction buffer.
    */
   private long   m_clientTransactionBufferSize;
   
   /**
    * The length of time to wait for a fault-tolerant reconnection attempt.
    */
   private long   m_faultTolerantReconnectTimeout;
   
   /**
    * The length of time that a connection shall pend to the broker after
    * sending a startup packet waiting for a startack packet.
    */
   private long   m_initialConnectTimeout;
   
   /**
    * The sequence number of the socket this client session wants to
    * resume.
    */
   private long   m_resumeSocketId;
      
   /**
    * The sequence number of the client used when resuming a session.
    */
   private long   m_clientResumeSeqNr;

   /**
    * These five fields are set by the full constructor, or read from the stream only when its
    * version is 2 or higher; otherwise they stay null or zero, which getProductVersion relies on.
    */
   private String      m_name;
   private short  m_majorVersion; 
   private byte   m_minorVersion;
   private byte   m_pointVersion;
   private int  m_buildNumber;

   /**
    * The only bit defined here is BROKER_FC_EVENTS_MASK; a stream below version 3 leaves the word
    * at 0, so supportsBrokerFcEvents returns false.
    */
   private short m_flags;
   public static final short BROKER_FC_EVENTS_MASK = (short)0x1;

   /**
    * The value -999 survives when the default constructor is used, or when a stream of version 3
    * or lower is read, because no interval is present then.
    */
   private int   m_clientFCMonitorInterval = -999;
   
   /**
    * unserialize starts from this blank instance, so fields whose sections are absent from the
    * stream keep their defaults.
    */
   public ClientConnectParms()
   {
      //required default constructor
   }
   
   public ClientConnectParms(long clientTransactionBufferSize,
                             long faultTolerantReconnectTimeout,
                             long resumeSocketId,
                             long clientResumeSeqNr,
                             int clientFCMonitorInterval)
   {
      m_clientTransactionBufferSize = clientTransactionBufferSize;
      m_faultTolerantReconnectTimeout = faultTolerantReconnectTimeout;
      m_resumeSocketId = resumeSocketId;
      m_clientResumeSeqNr = clientResumeSeqNr;
      // Unlike the other fields, the product name is fixed here and cannot be set through a
      // setter.
      m_name = "SonicMQ/Java";
      m_majorVersion = Version.MAJOR_VERSION;
      m_minorVersion = Version.MINOR_VERSION;
      m_pointVersion = Version.POINT_VERSION; 
      m_buildNumber = Version.BUILD_NUMBER; 
      // Every instance built this way advertises broker flow control event support.
      m_flags |= BROKER_FC_EVENTS_MASK;
      m_clientFCMonitorInterval = clientFCMonitorInterval;
   }
   
   public long   getClientTransactionBufferSize()
   {
      return m_clientTransactionBufferSize;
   }
   
   public long   getFaultTolerantReconnectTimeout()
   {
      return m_faultTolerantReconnectTimeout;
   }
   
   public long   getInitialConnectTimeout()
   {
      return m_initialConnectTimeout;
   }
   
   public long   getResumeSocketId()
   {
      return m_resumeSocketId;
   }
      
   public long getClientResumeSeqNr()
   {
      return m_clientResumeSeqNr;
   }
   
   public void setClientTransactionBufferSize(long clientTransactionBufferSize)
   {
      m_clientTransactionBufferSize = clientTransactionBufferSize;
   }
   
   public void setFaultTolerantReconnectTimeout(long faultTolerantReconnectTimeout)
   {
      m_faultTolerantReconnectTimeout = faultTolerantReconnectTimeout;
   }
   
   public void setInitialConnectTimeout(long initialConnectTimeout)
   {
      m_initialConnectTimeout = initialConnectTimeout;
   }
   
   public void setResumeSocketId(long resumeSocketId)
   {
      m_resumeSocketId = resumeSocketId;
   }
      
   public void setClientResumeSeqNr(long clientResumeSeqNr)
   {
      m_clientResumeSeqNr = clientResumeSeqNr;
   }

   public short getVersion()
   {
      return m_version;
   }
   
   public void setVersion(short vers)
   {
      m_version = vers;
   }
 
   public boolean supportsBrokerFcEvents()
   {
      // The mask is 0x1, so a flag word such as 0x3 yields true and 0x2 yields false.
      return (m_flags & BROKER_FC_EVENTS_MASK) > 0;
   }
   
   public int getClientFCMonitorInterval()
   {
      return m_clientFCMonitorInterval;
   }
   
   /**
    * Set the Broker Flow Control Monitor Interval requested by the client.
    * 
    * @param seconds Desired Flow Control Interval in seconds.
    */
   public void setClientFCMonitorInterval(int seconds)
   {
      m_clientFCMonitorInterval = seconds;
   }

   ///////////////////////////////
   // Utilities
   ///////////////////////////////
   
   public static ClientConnectParms unserialize(DataInput in) throws IOException
   {
      ClientConnectParms parms = new ClientConnectParms();

      // The version must be read first, because the checks below use it to decide how many more
      // fields the stream holds.
      parms.m_version = in.readShort();
      parms.m_clientTransactionBufferSize = in.readLong();
      parms.m_faultTolerantReconnectTimeout = in.readLong();
      parms.m_resumeSocketId = in.readLong();
      parms.m_clientResumeSeqNr = in.readLong();

      if (parms.m_version >= 2)
      {
         parms.m_name = in.readUTF();
         parms.m_majorVersion = in.readShort();
         parms.m_minorVersion = in.readByte();
         parms.m_pointVersion = in.readByte();
         parms.m_buildNumber = in.readInt();
      }
      
      if (parms.m_version >= 3)
      {
          parms.m_flags = in.readShort();
      }
      
      if (parms.m_version >= 4)
      {
          parms.m_clientFCMonitorInterval = in.readInt();         
      }

      return parms;
   }

   /**
    * The write order must match both unserialize methods exactly, because the reader finds fields
    * by position. m_initialConnectTimeout is never written, so it does not survive a round trip.
    */
   public void serialize(OutputStream os) throws IOException
   {    
      StreamUtil.writeShort(m_version, os);
      StreamUtil.writeLong(m_clientTransactionBufferSize, os);
      StreamUtil.writeLong(m_faultTolerantReconnectTimeout, os);
      StreamUtil.writeLong(m_resumeSocketId, os);
      StreamUtil.writeLong(m_clientResumeSeqNr, os);

      // add the client session level product information
      if (m_version >= 2)
      {
         if (m_name == null)
         {
            // A null name goes out as an empty string, so the receiver gets "" rather than null.
            StreamUtil.writeUTF("", os);
         }
         else
         {
            StreamUtil.writeUTF(m_name, os);
         }

         StreamUtil.writeShort(m_majorVersion, os);
         StreamUtil.writeByte(m_minorVersion, os);
         StreamUtil.writeByte(m_pointVersion, os);
         StreamUtil.writeInt(m_buildNumber, os);
      }
        
      if (m_version >= 3)
      {
        StreamUtil.writeShort(m_flags, os);
      }
        
      if (m_version >= 4)
      {
          StreamUtil.writeInt(m_clientFCMonitorInterval, os);        
      }
   }
   
   /**
    * This reads the same layout as the DataInput variant, taking each value through StreamUtil
    * from a raw stream.
    */
   public static ClientConnectParms unserialize(InputStream in) throws IOException
   {
      ClientConnectParms parms = new ClientConnectParms();

      parms.m_version = StreamUtil.readShort(in);
      parms.m_clientTransactionBufferSize = StreamUtil.readLong(in);
      parms.m_faultTolerantReconnectTimeout = StreamUtil.readLong(in);
      parms.m_resumeSocketId = StreamUtil.readLong(in);
      parms.m_clientResumeSeqNr = StreamUtil.readLong(in);

      if (parms.m_version >= 2)
      {
         parms.m_name = StreamUtil.readUTF(in);
         parms.m_majorVersion = StreamUtil.readShort(in);
         parms.m_minorVersion = StreamUtil.readByte(in);
         parms.m_pointVersion = StreamUtil.readByte(in);
         parms.m_buildNumber = StreamUtil.readInt(in);
      }
      
      if (parms.m_version >= 3)
      {
          parms.m_flags = StreamUtil.readShort(in);
      }
      
      if (parms.m_version >= 4)
      {
          parms.m_clientFCMonitorInterval = StreamUtil.readInt(in);          
      }
      return parms;
   }

   public int length()
   {
      // The base is 32 bytes for the four longs, 2 for the version, and 8 for the product numbers
      // (a 2-byte short, two 1-byte bytes and a 4-byte int), giving 42.
      int size = 8 + // long: m_clientTransactionBufferSize
                 8 + // long: m_faultTolerantReconnectTimeout
                 8 + // long: m_resumeSocketId
                 8 + // long: m_clientResumeSeqNr
                 2 + // short: m_version;
                 8;  // from: client session product information

      if (m_name != null)
         size += StringUtil.lengthUTF(m_name);
      else
         size += StringUtil.lengthUTF("");

       // The 2-byte flag word and the 4-byte monitor interval are added whatever m_version is, so
       // the total is 48 plus StringUtil.lengthUTF of the name.
       size+=2;
       size+=4;
       
       return size;
   }

   public String toString()
   {
      StringBuffer sb = new StringBuffer();

      sb.append("Version=" + m_version);
      sb.append(",TX Buffer=" + m_clientTransactionBufferSize);
      sb.append(",FT Reconnect=" + m_faultTolerantReconnectTimeout);
      sb.append(",Init connect=" + m_initialConnectTimeout);
      sb.append(",Resume sockid=" + m_resumeSocketId);
      sb.append(",Resume seqnr=" + m_clientResumeSeqNr);
      sb.append(",Name=" + m_name);
      sb.append(",pdtVers= " + m_majorVersion + "." + m_minorVersion + "."
            + m_pointVersion + " B " + m_buildNumber);
      sb.append(",Flags=" + m_flags);
      sb.append(",FCMonitorInt=" + m_clientFCMonitorInterval);
      
      return sb.toString();
   }

  public Object clone()
  {
    try
    {
      // Every field is a primitive or a String, so the shallow copy from Object.clone is
      // independent of the original.
      return super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      // The class implements Cloneable, so this branch is reached only if super.clone throws
      // anyway.
      throw new InternalError();
    }
  }

  ///////////////////////////////
  // Utilities
  ///////////////////////////////
  public VersionData getProductVersion()
  {
    // if we got version info from the other side, return it
    if (m_majorVersion == 0)
    {
      // A major version of 0 means no product section arrived, either because the stream version
      // was below 2 or because the default constructor was used.
      return null;
    }
    else {
      return new VersionData(m_name, m_majorVersion, m_minorVersion,
        m_pointVersion, m_buildNumber);
    }
  }
}
