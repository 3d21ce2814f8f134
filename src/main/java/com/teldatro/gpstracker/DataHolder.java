/*
 * Shared, mutable static strings hold the server addresses, relative request paths and salt values
 * that other classes read. When the JVM property tracker.server is set, the static initializer
 * swaps the scheme-and-host prefix of each absolute address for that value once, at class load, so
 * every later reader sees the rewritten form.
 */
package com.teldatro.gpstracker;

public class DataHolder {
    public static String url1 = "http://203.0.113.1:82/BarcodeApp/apiTest.php?type=login";
    public static String url2 = "http://203.0.113.1:82/barcodeapp/api117.php?type=login";
    public static String url3 = "http://203.0.113.2:82/";
    public static String url4 = "http://203.0.113.3/mt";

    public static String salt117 = "SALT_117_PLACEHOLDER";
    public static String salt202 = "SALT_202_PLACEHOLDER";



    public static String LoginUrl ="BarcodeApp/apiTest.php?type=login";
   public static String FetchUrl = "BarcodeApp/apiTest.php?type=fetchDevice";
   public static String GetImageUrl ="http://203.0.113.1:82/barcodeapp/api117.php?type=getImage";


    public static String imagePre = "http://203.0.113.3:7777/";

    // The setting tracker.server (e.g. http://127.0.0.1:8080/) points every address at that server, keeping its path
    static {
        String server = System.getProperty("tracker.server");
        if (server != null) {
            String host = "^http://[^/]+/";
            url1 = url1.replaceFirst(host, server);
            url2 = url2.replaceFirst(host, server);
            url3 = url3.replaceFirst(host, server);
            url4 = url4.replaceFirst(host, server);
            GetImageUrl = GetImageUrl.replaceFirst(host, server);
            imagePre = imagePre.replaceFirst(host, server);
        }
    }

}
