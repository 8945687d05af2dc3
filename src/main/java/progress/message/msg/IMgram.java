package progress.message.msg;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.OutputStream;

import progress.message.zclient.IMessageProtection;

public interface IMgram
{
    byte getVersion();
    byte getSessionVersion();
    void setSessionVersion(byte v);
    byte getType();
    int getChannel();
    void setChannel(int c);

    boolean isRequest();
    void setRequest();
    boolean isReply();
    void setReply();
    boolean isGuarenteed();
    long getGuarenteedTrackingNum();
    void setGuarenteed(long trackingNum);
    boolean isReliable();
    void setReliable();
    /** Same field as the guaranteed tracking number. */
    long getTrackingNum();
    void setTrackingNum(long t);

    boolean isCompressionEnabled();
    void setCompressionEnabled(boolean b);
    byte getCompressionId();
    void setCompressionId(byte id);
    boolean hasStreamVersion();
    byte getStreamVersion();
    /** Also sets the has-stream-version flag. */
    void setStreamVersion(byte v);
    byte getStreamFlags();
    void setStreamFlags(byte f);
    boolean isSecure();
    void setSecure(boolean b);

    long getExpiration();
    void setExpiration(long e);
    String getSubject();
    void setSubject(String s);
    boolean hasSidebandData();
    SidebandData getSidebandData();
    void createSidebandDataIfNeeded();
    byte[] getRawBody();
    void setBody(byte[] b);

    ErrorHandle getErrorHandle();
    OperationHandle getOperationHandle();
    BatchHandle getBatchHandle();
    FailoverStatusHandle getFailoverStatusNotificationHandle();
    /** Over the operation payload. */
    ObjectInput getPayloadInputStreamHandle();

    /** Writes only, no flush. */
    void writeMgramToStream(OutputStream out) throws IOException;
    /** Sender of a secure body: SECURE set, body as one frame encrypted by mp (see Mgram). */
    void writeMgramToStream(OutputStream out, IMessageProtection mp, byte[] digestKey) throws IOException;
    /** Multi-line dump to the session log. */
    void dump();
}
