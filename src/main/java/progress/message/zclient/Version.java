/*
 * Holds this build's release constants in static fields and exposes them through static getters.
 * ClientConnectParms copies the major, minor, point and build values into every connection request
 * it builds. Running main prints the major version, the minor and point versions together, the
 * build number and the revision.
 */
package progress.message.zclient;

public final class Version
{
  
  final static byte SESSION_VER = 32;
  final static short MAJOR_VERSION = 10;
  final static byte MINOR_VERSION = 0;
  final static byte POINT_VERSION = 5;
  final static int PATCH_ID = 0;
  final static int BUILD_NUMBER = 156;
  final static int REVISION_NUMBER = 9292;
  /**
   * This is built by string concatenation when the class is initialized, which gives "10.0.5" with
   * the values above.
   */
  static String RELEASE_NAME = MAJOR_VERSION + "." + MINOR_VERSION + "." + POINT_VERSION;
  
  // absolute BROKER_DB_VERSION of this release
  final static int ABS_BROKER_DB_VERSION = 702000;
  // relative BROKER_DB_VERSION of this release
  final static int REL_BROKER_DB_VERSION = 0;
   
  public static void main( String[] args )
  {
    System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
    System.out.println("MINOR_VERSION=" + MINOR_VERSION + "." + POINT_VERSION);
    System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);
    System.out.println("REVISION=" + REVISION_NUMBER);
  }
  
  public static short getMajorVersion()
  {
    return MAJOR_VERSION;
  }
  
  public static short getMinorVersion()
  {
    return MINOR_VERSION;
  }
  
  public static short getPointVersion()
  {
    return POINT_VERSION;
  }
  
  public static int getPatchId()
  {
    return PATCH_ID;
  }
  
  /**
   * BUILD_NUMBER is declared as an int but returned here as a short.
   */
  public static short getBuildNumber()
  {
    return BUILD_NUMBER;
  }
  
  public static int getRevisionNumber()
  {
    return REVISION_NUMBER;
  }
  
  public static String getReleaseName()
  {
    return RELEASE_NAME;
  }
  
}
