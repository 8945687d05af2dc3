package progress.message.zclient;

/**
 * Per-connection state that the received messages refer to.
 */
public final class ConnectionInfo
{
    private final IPTPFlowControlHandler m_ptpFlowControlHandler = new PTPFlowControlHandler();

    public IPTPFlowControlHandler getPTPFlowControlHandler()
    {
        return m_ptpFlowControlHandler;
    }
}
