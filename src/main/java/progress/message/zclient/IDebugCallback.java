package progress.message.zclient;

/**
 * Receives the callbacks of a DebugObject whose debug flags ask for them.
 */
public interface IDebugCallback
{
    void callback(String text, int method, Object params);
}
