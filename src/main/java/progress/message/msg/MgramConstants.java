package progress.message.msg;

/** Keys of the properties given to IMgramConverter.initializeConverter. */
public interface MgramConstants
{
    /** An ISecureInputStream that secure bodies are read from. */
    String SECURE_INPUT_STREAM = "SECURE_INPUT_STREAM";
    /** The IMessageProtection that checks digests. */
    String MESSAGE_PROTECTION = "MESSAGE_PROTECTION";
    /** The ClientSecurityContext holding the digest key. */
    String CLIENT_SECURITY_CONTEXT = "CLIENT_SECURITY_CONTEXT";
    /** Boolean: turn expiration times into times to live. */
    String TTE_TTL_CONVERT = "TTE_TTL_CONVERT";
}
