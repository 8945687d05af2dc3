package progress.message.zclient;

/**
 * The error codes that a connection reports.
 */
public interface IErrorCodes
{
    int ERR_INTEGRITY_COMPROMISED = -3;
    int ERR_CONNECTION_DROPPED = -5;
    int ERR_MGRAM_VERSION_MISMATCH = -15;
    int ERR_UNEXPECTED_MGRAM = -19;
    int ERR_MGRAM_FORMAT_ERROR = -20;
    int ERR_GENERAL_CONNECT_FAILURE = -22;
    int ERR_INAUTHENTIC_CLIENT = -25;
    int ERR_INAUTHENTIC_BROKER = -26;
    int ERR_LOAD_BALANCING_REDIRECT = -34;
    int ERR_FAULT_TOLERANCE_NOT_SUPPORTED = -36;
    int ERR_FAILOVER_STANDBY_REDIRECT = -37;
    int ERR_CONNECT_TIMEOUT = -44;
}
