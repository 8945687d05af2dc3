package progress.message.zclient;

import java.util.Hashtable;

import progress.message.msg.IMgram;

/**
 * Keeps, per queue (the mgram's subject), the type of the last flow control mgram.
 */
public final class PTPFlowControlHandler implements IPTPFlowControlHandler
{
    private final Hashtable m_states = new Hashtable();

    public void handlePTPFlowControlMgram(IMgram m)
    {
        m_states.put(m.getSubject(), new Byte(m.getType()));
    }

    /**
     * @return the last flow control type of the queue, or 0 when none came
     */
    public byte getState(String queue)
    {
        Byte state = (Byte)m_states.get(queue);
        return state == null ? 0 : state.byteValue();
    }
}
