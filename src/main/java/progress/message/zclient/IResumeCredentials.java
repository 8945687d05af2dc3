package progress.message.zclient;

/**
 * What a session needs to resume on a new socket.
 */
public interface IResumeCredentials
{
    long getResumeSocketId();

    long getClientResumeSeqNr();
}
