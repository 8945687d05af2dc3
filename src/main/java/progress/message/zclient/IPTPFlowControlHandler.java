package progress.message.zclient;

import progress.message.msg.IMgram;

/**
 * Takes the point-to-point flow control mgrams (types 18, 19 and 37).
 */
public interface IPTPFlowControlHandler
{
    void handlePTPFlowControlMgram(IMgram m);
}
