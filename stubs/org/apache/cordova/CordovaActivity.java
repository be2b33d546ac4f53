/*
 * Stand-in for Apache Cordova's host activity. It reads res/xml/config.xml (features, preferences,
 * content src), shows the start page in a CordovaWebView, and creates each plugin on its first use
 * with initialize(cordova, webView), as the page's bridge would before execute.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class CordovaActivity extends Activity implements CordovaInterface {
    public CordovaWebView appView;
    protected String launchUrl;
    private final Map<String, String> preferences = new HashMap<String, String>();
    private final Map<String, String> pluginClasses = new HashMap<String, String>();
    private final Map<String, CordovaPlugin> plugins = new HashMap<String, CordovaPlugin>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadConfig();
        appView = new CordovaWebView(this);
        setContentView(appView);
    }

    private void loadConfig() {
        int id = getResources().getIdentifier("config", "xml", getPackageName());
        XmlResourceParser xml = getResources().getXml(id);
        try {
            String feature = null;
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                String tag = xml.getName();
                if (tag.equals("feature")) {
                    feature = xml.getAttributeValue(null, "name");
                } else if (tag.equals("param") && "android-package".equals(xml.getAttributeValue(null, "name"))) {
                    pluginClasses.put(feature, xml.getAttributeValue(null, "value"));
                } else if (tag.equals("preference")) {
                    preferences.put(xml.getAttributeValue(null, "name").toLowerCase(), xml.getAttributeValue(null, "value"));
                } else if (tag.equals("content")) {
                    // Here src is always prefixed. Cordova's own config parser keeps a src that
                    // has a URL scheme as it is, and falls back to index.html when config.xml has
                    // no content tag; here launchUrl stays null.
                    launchUrl = "file:///android_asset/www/" + xml.getAttributeValue(null, "src");
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("config.xml", ex);
        } finally {
            xml.close();
        }
    }

    public String getStringPreference(String name, String defaultValue) {
        String value = preferences.get(name.toLowerCase());
        return value == null ? defaultValue : value;
    }

    public int getIntegerPreference(String name, int defaultValue) {
        String value = preferences.get(name.toLowerCase());
        // Cordova's own preferences use Integer.decode, which also accepts hex values such as
        // colours written as 0xFF000000. parseInt here throws NumberFormatException on them.
        return value == null ? defaultValue : Integer.parseInt(value);
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }

    /** The plugin of a config.xml feature, created and initialized on first use; null if none. */
    public CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = plugins.get(service);
        String className = pluginClasses.get(service);
        if (plugin == null && className != null) {
            try {
                plugin = (CordovaPlugin) Class.forName(className).newInstance();
            } catch (Exception ex) {
                throw new RuntimeException(className, ex);
            }
            plugin.initialize(this, appView);
            plugins.put(service, plugin);
        }
        return plugin;
    }

    public Activity getActivity() {
        return this;
    }

    @Override
    protected void onDestroy() {
        for (CordovaPlugin plugin : plugins.values()) {
            plugin.onDestroy();
        }
        super.onDestroy();
    }
}
