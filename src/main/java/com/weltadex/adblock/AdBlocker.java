/*
 * Decides whether a WebView request is an ad by combining host, URL-fragment, regex and referer
 * rules. init loads the host and domain lists on background tasks, from the bundled asset when no
 * cached hosts file exists and otherwise from both cached files. At the same time it fetches a
 * remote JSON config with Volley. That config supplies the regex and offsite list, and names gzip
 * list files that are downloaded into the cache for the next init. The lists and the
 * isAdListsReady flag are static, so they are shared by every instance. isAd passes every request
 * until a loader has handed AD_HOSTS to ActAPI.actSetAdBlockArray and set the flag.
 */
package com.weltadex.adblock;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.weltadex.common.util.TinyDB;
import com.weltadex.dash.actclient.ActAPI;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import okhttp3.HttpUrl;

import org.json.JSONObject;

public class AdBlocker {

    private final static String TAG = "ADBLOCKER";
    private RequestQueue requestQueue;

    private final static String BASE_CONTENT_URL = "http://content.example/resources/";
    private final static String CONTENT_CONFIG_FILE = "adblock_config.json";
    private final static String AD_HOSTS_FILE = "ad_host_list.txt";
    private final static String AD_DOMAINS_FILE = "ad_domain_list.txt";

    /**
     * Holds exact host names. isAdHost matches a request host against this set and also against
     * its parent domains.
     */
    private static final Set<String> AD_HOSTS = new HashSet<>();
    /**
     * Lines are stored as read. Matching strips the first and last character of each entry, so a
     * line such as "ads.x" wrapped in quotes matches the text ads.x.
     */
    private static final Set<String> URL_LIST = new HashSet<>();
    /**
     * Reset to false by init and set to true only by a loader after ActAPI accepts the host array.
     * isAd returns false while it is false.
     */
    private static boolean isAdListsReady = false;

    private TinyDB tinyDB;
    private String REGEX_PATTERN;
    Pattern regexPattern;
    /**
     * Entries keep the quote characters from the config string. isOffsiteURL strips one character
     * from each end before matching.
     */
    private ArrayList<String> OFFSITE_LIST = new ArrayList<>();
    private ArrayList<String> EXCEPTIONS_LIST = new ArrayList<>();

    private Context mContext;
    /**
     * Assigned by init, so getInstance returns null until some instance has been initialised.
     */
    private static AdBlocker mInstance;

    // ---
    // basic functions
    // ---
    private RequestQueue getRequestQueue() {
        // Created lazily with mContext, so this works only after init has stored a context.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(mContext);
        }
        return requestQueue;
    }

    private void addToRequestQueue(Request req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }

    private static String[] getAD_HOSTS() {
        return AD_HOSTS.toArray(new String[0]);
    }

    private static String[] getURL_LIST() {
        return URL_LIST.toArray(new String[0]);
    }

    public String[] getExceptionsArray() {
        return new String[]{};
    }

    /**
     * Restores the last saved regex and offsite list first, so filtering can use them before the
     * network config arrives.
     */
    public void init(Context context) {
        tinyDB = new TinyDB(context);
        mContext = context;
        mInstance = this;
        isAdListsReady = false;
        REGEX_PATTERN = tinyDB.getString("saved_regex_pattern");
        OFFSITE_LIST = tinyDB.getListString("saved_offsite_list");
        // With no saved pattern, regexPattern keeps its current value, which is null on a fresh
        // instance, and isMatchesRegex then returns false.
        if(!REGEX_PATTERN.equalsIgnoreCase("")) {
            regexPattern = Pattern.compile(REGEX_PATTERN);
        }

        // init hosts file
        boolean doUpdateAdBlocker = false;
        try {
            File localFile = new File(mContext.getCacheDir().toString()+"/"+AD_HOSTS_FILE);
            // A cached hosts file exists only after an updateFromServer download has finished.
            // Until then the bundled asset is used.
            doUpdateAdBlocker = !localFile.exists();
        } catch(Exception e) {
            doUpdateAdBlocker = true;
        }

        if(doUpdateAdBlocker) {
            new fetchFromAssets(mContext).execute();
        } else {
            // Type 0 loads the hosts file into AD_HOSTS. Type 1 loads the domains file into
            // URL_LIST and sets the ready flag.
            new fetchFromLocal(mContext, 0).execute();
            new fetchFromLocal(mContext, 1).execute();
        }

        //fetch latest configuration / hosts if possible
        String url = BASE_CONTENT_URL + CONTENT_CONFIG_FILE;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    REGEX_PATTERN = obj.getString("URLRegEx");
                    // The value is a bracketed list in string form. The outer characters are cut
                    // off and the rest is split on commas. For example, a config value holding
                    // ["a.com","b.org"] gives two entries that each still carry their quotes.
                    OFFSITE_LIST = new ArrayList<>(Arrays.asList(obj.getString("OffsiteHostArray").substring(1, obj.getString("OffsiteHostArray").length() - 1).split(",")));
                    // REGEX_PATTERN and OFFSITE_LIST are already replaced at this point. If
                    // compiling throws, regexPattern keeps its old value, and the persistence and
                    // downloads below are skipped.
                    regexPattern = Pattern.compile(REGEX_PATTERN);

                    // persist regex pattern and offsite array
                    tinyDB.putString("saved_regex_pattern",REGEX_PATTERN);
                    tinyDB.putListString("saved_offsite_list",OFFSITE_LIST);

                    // fetch new urls and asynchronously store them
                    new updateFromServer(mContext, obj.getString("HostsFile")).execute();
                    new updateFromServer(mContext, obj.getString("DomainsFile")).execute();
                } catch(Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        addToRequestQueue(request,"config");

    }

    public static AdBlocker getInstance() {
        return mInstance;
    }

    /**
     * Walks parent domains by cutting at each dot. "a.ads.com" checks a.ads.com, then ads.com. The
     * remaining "com" has no dot, so the method returns false for it. A host with no dot is never
     * matched.
     */
    private boolean isAdHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        int index = host.indexOf(".");
        return index >= 0 && (AD_HOSTS.contains(host) || index + 1 < host.length() && isAdHost(host.substring(index + 1)));
    }

    /**
     * Matches on substring containment anywhere in the full URL, not only in the host.
     */
    private boolean isInUrlList(String url) {
        if(URL_LIST.size() == 0) {
            return false;
        }
        boolean matched = false;
        for (String entry : URL_LIST) {
            String host = entry.substring(1,entry.length()-1);
            if(url.contains(host)) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    /**
     * Uses find, so the pattern may match any part of the URL. With no compiled pattern, the
     * result is false.
     */
    private boolean isMatchesRegex(String url) {
        if(!REGEX_PATTERN.equalsIgnoreCase("") && regexPattern != null) {
            return regexPattern.matcher(url).find();
        } else if (regexPattern == null) {
            return false;
        } else {
            return false;
        }
    }

    /**
     * If the Referer contains an offsite host, the request counts as an ad unless its own URL also
     * contains an offsite host. For example, with a.com in the list, a page on a.com requesting
     * tracker.net is blocked, while a.com/img.png is allowed. Requests without a Referer are never
     * matched here.
     */
    private boolean isOffsiteURL(WebResourceRequest request) {

        // referer head can be used to check if we want the ad to show
        if(request.getRequestHeaders().containsKey("Referer")) {
            String referer = request.getRequestHeaders().get("Referer");
            ArrayList<String> offsite = new ArrayList<>(OFFSITE_LIST);
            boolean matched = false;
            for(String entry : offsite) {
                String host = entry.substring(1,entry.length()-1);
                if(referer.contains(host)) {
                    matched = true;
                    break;
                }
            }

            if(matched) {
                // the request itself goes to an offsite host,
                // so we are not going to block this request
                for(String exception : offsite) {
                    String host = exception.substring(1,exception.length()-1);
                    if(request.getUrl().toString().contains(host)) {
                        matched = false;
                        break;
                    }
                }
            }

            return matched;

        } else {
            return false;
        }
    }

    /**
     * Checks run in this order: offsite referer, regex, URL list, then host suffix. An unparseable
     * URL gives the empty host, which isAdHost rejects.
     */
    public boolean isAd(WebResourceRequest request) {

        if(!isAdListsReady) {
            return false;
        }

        String url = request.getUrl().toString();
        HttpUrl parsedUrl = HttpUrl.parse(url);
        if (isOffsiteURL(request)) {
            return true;
        }
        else if (isMatchesRegex(url) || isInUrlList(url)) {
            return true;
        }
        else if (isAdHost(parsedUrl != null ? parsedUrl.host() : "")) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isAdBlockInit() {
        return isAdListsReady;
    }

    /**
     * Gives the WebView an empty plain-text body to use in place of a blocked resource.
     */
    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    // ---
    // Asynctasks file loaders
    // ---

    static class updateFromServer extends AsyncTask<Void, Void, Void> {

        private String filename;
        private WeakReference<Context> contextRef;

        updateFromServer(Context contextn, String filen) {
            contextRef = new WeakReference<>(contextn);
            filename = filen;

        }

        /**
         * Downloads BASE_CONTENT_URL plus the file name and gunzips it. The result is saved in the
         * cache under the same name with ".tz" replaced by ".txt", so a server name like
         * ad_host_list.tz lands where loadFromLocal reads. If the context has been collected,
         * get() returns null and the exception is swallowed.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            try {
                String full_url = BASE_CONTENT_URL+filename;

                String newFileName = filename.replace(".tz", ".txt");
                File cacheDir = contextRef.get().getCacheDir();
                File file = new File(cacheDir.toString() + "/" + newFileName);
                // Rejects any name whose canonical path leaves the cache directory, such as one
                // containing "../".
                if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                    return null;
                }

                URL url1 = new URL(full_url);
                URLConnection urlConnection1 = url1.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(urlConnection1.getInputStream())));

                // The list is written beside the cache and replaces it only once complete.
                File part = new File(file.getPath() + ".part");
                if (!part.exists()) {
                    part.createNewFile();
                }

                FileWriter writer = new FileWriter(part);
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        writer.append(line).append("\n");
                    }
                } finally {
                    // The writer is closed before the rename, so all appended lines are flushed to
                    // the part file first.
                    writer.close();
                    reader.close();
                }
                part.renameTo(file);

            }  catch(Exception e) {
            }
            return null;
        }
    }

    /**
     * Runs loadFromAssets off the main thread. Used by init when no cached hosts file exists.
     */
    static class fetchFromAssets extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> contextRef;

        fetchFromAssets(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                loadFromAssets(contextRef.get());
            }  catch(IOException e) {
            }
            return null;
        }
    }

    /**
     * Runs loadFromLocal off the main thread. type 0 means the hosts file and type 1 the domains
     * file.
     */
    static class fetchFromLocal extends AsyncTask<Void, Void, Void> {

        private WeakReference<Context> contextRef;
        int type = 0;

        fetchFromLocal(Context context, int type) {
            contextRef = new WeakReference<>(context);
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                loadFromLocal(contextRef.get(), type);
            }  catch(IOException e) {
            }
            return null;
        }
    }



    /**
     * Reads the bundled hosts list line by line into AD_HOSTS and passes the whole set to ActAPI.
     * If that call throws, isAdListsReady stays false and isAd keeps passing every request.
     */
    private static void loadFromAssets(Context context) throws IOException
    {
        InputStream hostsIS = context.getAssets().open(AD_HOSTS_FILE);

        BufferedReader hostsReader = new BufferedReader(new InputStreamReader(hostsIS));

        for (String line; (line = hostsReader.readLine()) != null; ) {
            AD_HOSTS.add(line);
        }
        hostsReader.close();
        hostsIS.close();
        try {
            ActAPI.actSetAdBlockArray(getAD_HOSTS(), 0,0);
            isAdListsReady = true;
        }
        catch (Exception e) {
        }
    }

    /**
     * Reads one cached list, chosen by type. Missing files and read errors are swallowed, leaving
     * the lists and ready flag unchanged.
     */
    private static void loadFromLocal(Context context, int type) throws IOException
    {

        try {
            String local_file = context.getCacheDir().toString() + "/" + AD_HOSTS_FILE;
            if(type == 1) {
                local_file = context.getCacheDir().toString() + "/" + AD_DOMAINS_FILE;
            }
            BufferedReader hostsReader = new BufferedReader(new FileReader(local_file));

            for (String line; (line = hostsReader.readLine()) != null; ) {
                if(type == 0) {
                    AD_HOSTS.add(line);
                } else {
                    URL_LIST.add(line);
                }
            }
            hostsReader.close();

            try {
                if(type == 0) {
                     // The hosts task stops here. Publishing to ActAPI and setting readiness are
                     // left to the domains task.
                     return;
                }
                // Adds two fixed entries to the host set before it is published.
                AD_HOSTS.add("AQmR6L3");
                AD_HOSTS.add("JFcCZ7M");
                ActAPI.actSetAdBlockArray(getAD_HOSTS(), 0,0);
                isAdListsReady = true;
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

    }

}
