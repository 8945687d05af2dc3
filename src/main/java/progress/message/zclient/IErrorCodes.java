package progress.message.zclient;

/**
 * The error codes that a connection acts on.
 */
public interface IErrorCodes
{
    int ERR_LOAD_BALANCING_REDIRECT = -34;
    int ERR_FAILOVER_STANDBY_REDIRECT = -37;
}
