/*
 * Holds the app's server and storage settings and wraps a shared asynchronous HTTP client. The
 * server URL comes from the system property "empe.server" or falls back to a local default, and
 * the API and file base URLs are derived from it. post appends an endpoint name to the API base,
 * while get uses its URL as given. Also provides download and extraction folders under external
 * storage, a mapping from status codes to user messages, and a dp-to-pixel conversion.
 */
package com.quanoren.empe.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

public class EMPERestClient {

    /**
     * Read once when the class loads. The two base URLs below are built from it at that moment, so
     * assigning serverURL later doesn't change them.
     */
    public static String serverURL = System.getProperty("empe.server", "http://localhost:8080/");
    public static String allBaseURL = serverURL + "api/";
    public static String imageBaseURL = serverURL + "files/";

    public static String supportEmail = "support@quanoren.com";

    // endpoints
    public static String getAllPosts = "getAllPosts";
    public static String checkAnyPendingUploads = "checkAnyPendingUploads";
    public static String checkUpdate = "checkUpdate";
    public static String checkLogin = "checkLogin";
    public static String getUserInfo = "getUserInfo";
    public static String getUserItems = "getUserItems";
    public static String getUserLikedItems = "getUserLikedItems";
    public static String getUserBookmarkedItems = "getUserBookmarkedItems";
    public static String createComment = "createComment";
    public static String deleteComment = "deleteComment";
    public static String getItemComment = "getItemComment";
    public static String getGenericData = "getGenericData";
    public static String postItemData = "postItemData";
    public static String getItemDetails = "getItemDetails";

    // folders on external storage
    static String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
    static String mojangFolder = externalStorage + "/games/com.mojang/";

    /**
     * Downloaded zips go to one folder per content type in the app's folder, and the extraction
     * targets below sit in a games folder. Maps and seeds extract to the same place.
     */
    public static String tempFolder = externalStorage + "/EMPE/temp/";
    public static String mapsZipFilePath = externalStorage + "/EMPE/Maps/";
    public static String seedsZipFilePath = externalStorage + "/EMPE/Seeds/";
    public static String modsZipFilePath = externalStorage + "/EMPE/Mods/";
    public static String texturesZipFilePath = externalStorage + "/EMPE/Textures/";
    public static String skinsZipFilePath = externalStorage + "/EMPE/Skins/";

    public static String mapUnZipLocation = mojangFolder + "minecraftWorlds/";
    public static String seedsUnZipLocation = mojangFolder + "minecraftWorlds/";
    public static String modsUnZipLocation = mojangFolder + "behavior_packs/";
    public static String texturesUnZipLocation = mojangFolder + "resource_packs/";
    public static String skinsUnZipLocation = mojangFolder + "skins/";
    /**
     * Skins have a second extraction target besides the one above.
     */
    public static String skinsUnZipLocationNewer = mojangFolder + "skin_packs/";

    /**
     * One client serves every caller. Requests are tagged with the context passed in, which is
     * what cancel uses.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * For example, post(ctx, getItemDetails, ...) sends to allBaseURL + "getItemDetails".
     */
    public static void post(Context context, String endpoint, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.post(context, allBaseURL + endpoint, params, responseHandler);
    }

    /**
     * The URL is used as given, without the API base prefix.
     */
    public static void get(Context context, String url, RequestParams params, ResponseHandlerInterface responseHandler) {
        client.get(context, url, params, responseHandler);
    }

    /**
     * true allows requests that are already running to be interrupted, in addition to queued ones.
     */
    public static void cancel(Context context) {
        client.cancelRequests(context, true);
    }

    /**
     * Status 0 means no HTTP response arrived. 404 and 500 get their own messages, and any other
     * code is embedded in a general message, for example 403 gives "Unexpected error occurred
     * (403), please retry."
     */
    public static String getGenericErrorMessage(int statusCode) {
        if (statusCode == 0)
            return "No connection! Server unreachable, please check your internet.";
        else if (statusCode == 404)
            return "Requested resource not found (404).";
        else if (statusCode == 500)
            return "Something went wrong at server end (500).";
        return "Unexpected error occurred (" + statusCode + "), please retry.";
    }

    public static int dpToPx(int dp) {
        // Multiplies by the system display density and truncates: 10 dp at density 1.5 gives 15,
        // and 11 dp at 2.5 gives 27 (27.5 truncated).
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
