package com.bradetec.sdf;

/**
 * Version information for this release of SonicDiagnosticsFramework.
 */
public final class Version
{
   /**
    * With these values RELEASE_NAME is "8.6.0" and getVersionText() gives "Release 8.6.0 Build
    * Number 300".
    */
   final static short MAJOR_VERSION = 8;
   final static byte MINOR_VERSION = 6;
   final static byte POINT_VERSION = 0;
   final static int BUILD_NUMBER = 300;

   final static String PRODUCT_NAME = "SDF";

   public static void main(String[] args)
   {
      System.out.println("MAJOR_VERSION=" + MAJOR_VERSION);
      // The left side is already a String, so '.' is appended as a character, printing
      // "MINOR_VERSION=6.0".
      System.out.println("MINOR_VERSION=" + MINOR_VERSION + '.' + POINT_VERSION);
      System.out.println("BUILD_NUMBER=" + BUILD_NUMBER);
   }

    static String RELEASE_NAME = MAJOR_VERSION + "." + MINOR_VERSION + "." + POINT_VERSION;


    // return the version text in the form "Release 8.0.1 Build Number 123"
    public static String getVersionText() {
        return "Release " + RELEASE_NAME + " Build Number " + BUILD_NUMBER;
    }

    // return the major version number
    public static int getMajorVersion() {
        return MAJOR_VERSION;
    }

    // return the minor version number
    public static int getMinorVersion() {
        return MINOR_VERSION;
    }

    // return the point version number
    public static String getPointVersion() {
        // Unlike the other getters, the point version is returned as text, here "0".
        return String.valueOf(POINT_VERSION);
    }

    // return the build number
    public static int getBuildNumber() {
        return BUILD_NUMBER;
    }

    // return the product name
    public static String getProductName() {
        return PRODUCT_NAME;
    }
}
