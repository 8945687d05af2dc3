package progress.message.zclient;

/**
 * A sent message that a ping reply confirms.
 */
public class Publication extends Job
{
}
