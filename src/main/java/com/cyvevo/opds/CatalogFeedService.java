/*
 * Background worker that fills in a catalog row's missing icon, OpenSearch template and term
 * search link. Each intent carries the catalog id, feed url and optional link values. When force
 * load is set, the feed is first downloaded and parsed, and its values replace those from the
 * intent. The row is then read through the content resolver, and only columns that are still null
 * get filled: the icon becomes bytes, the OpenSearch description becomes a template, and the term
 * search link is stored as given. Download and parse errors are caught inside the helpers, so the
 * handler carries on with what it got.
 */
package com.cyvevo.opds;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.cyvevo.opds.db.catalog.CatalogTable;
import com.cyvevo.opds.model.HrefType;
import com.cyvevo.opds.model.parser.CatalogFeedHandler;
import com.cyvevo.opds.model.parser.CatalogFeedResult;
import com.cyvevo.opds.model.parser.ForceStopThreadException;
import com.cyvevo.opds.model.parser.OpenSearchDescriptionHandler;
import com.cyvevo.opds.util.LinkUtil;
import com.cyvevo.opds.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class CatalogFeedService extends IntentService {
    public static final String ACTION = "com.cyvevo.opds.intent.action.CATALOG_FEED_SERVICE";

    public static final String EXTRA_CATALOG_ID = "extra.catalogId";
    public static final String EXTRA_URL = "extra.url";
    public static final String EXTRA_ICON = "extra.icon";
    public static final String EXTRA_OPEN_SEARCH = "extra.openSearch";
    public static final String EXTRA_TERM_SEARCH = "extra.termSearch";
    public static final String EXTRA_FORCE_LOAD = "extra.forceLoad";

    private static final String TAG = CatalogFeedService.class.getSimpleName();

    public CatalogFeedService() {
        super(CatalogFeedService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without the extra the id defaults to -1, and the row query below is made against that
        // id.
        long catalogId = intent.getLongExtra(EXTRA_CATALOG_ID, -1);
        String url = intent.getStringExtra(EXTRA_URL);
        String icon = intent.getStringExtra(EXTRA_ICON);
        String openSearch = intent.getStringExtra(EXTRA_OPEN_SEARCH);
        String termSearch = intent.getStringExtra(EXTRA_TERM_SEARCH);
        boolean forceLoad = intent.getBooleanExtra(EXTRA_FORCE_LOAD, false);

        // A non-null feed result overwrites all three values, nulls included, so an intent value
        // is dropped if the feed lacks it; a null result keeps the intent values.
        if(forceLoad) {
            CatalogFeedResult result = forceLoadCatalogFeed(url);
            if(result != null) {
                icon = result.icon;
                termSearch = result.termSearch;
                openSearch = result.openSearch;
            }
        }

        Uri catalogUri = ContentUris.withAppendedId(CatalogTable.CONTENT_URI, catalogId);

        // The column order here fixes the cursor indexes 0, 1 and 2 read below.
        String[] projection = new String[] {
                "icon", "openSearch", "termSearch"
        };

        Cursor cursor = getContentResolver().query(catalogUri, projection, null, null, null);
        
        try {
            if(cursor != null && cursor.moveToFirst()) {
                // The icon is read as a blob; it is only loaded when the stored one is empty. If
                // loading fails, loadIcon returns null and that null is written back.
                if(cursor.getBlob(0) == null && icon != null) {
                    byte[] iconData = loadIcon(icon);
                    saveIcon(catalogUri, iconData);
                }
                if(cursor.getString(1) == null && openSearch != null) {
                    // The feed url is passed on as the base the description handler is built with.
                    // A null template is not saved, so the column stays empty for a later attempt.
                    String openSearchTemplate = loadOpenSearch(openSearch, url);
                    if(openSearchTemplate != null) {
                        saveOpenSearch(catalogUri, openSearchTemplate);
                    }
                }
                // The term search link needs no download and is stored as received.
                if(cursor.getString(2) == null && termSearch != null) {
                    saveTermSearch(catalogUri, termSearch);
                }
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A base64 href is decoded in place with no network access; any other href is read fully from
     * a stream. Any exception while reading is logged and gives a null result.
     */
    private byte[] loadIcon(String url) {
        InputStream istream = null;
        byte[] result = null;
        if(HrefType.BASE64.equals(HrefType.getType(url))) {
            result = LinkUtil.getBytesFromBase64String(url);
        } else {
            try {
                istream = StreamUtil.getInputStream(url);
                if(istream != null) {
                    result = StreamUtil.readBytes(istream);
                }
            } catch (Exception e) {
                Log.e(TAG, "loadIcon - url: " + url + " " + e.getClass().getName());
                e.printStackTrace();
            } finally {
                if(istream != null) {
                    try {
                        istream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each save method writes one column with its own update on the row uri and no selection, so
     * the three columns are updated separately.
     */
    private void saveIcon(Uri catalogUri, byte[] iconData) {
        ContentValues values = new ContentValues();
        values.put("icon", iconData);
        getContentResolver().update(catalogUri, values, null, null);
    }

    /**
     * Returns null when no stream could be opened or an IO error occurs; the stream is closed in
     * every case.
     */
    private String loadOpenSearch(String url, String base) {
        InputStream istream = null;
        String result = null;
        try {
            istream = StreamUtil.getInputStream(url);
            if(istream != null) {
                result = parseOpenSearhTemplate(istream, base);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(istream != null) {
                try {
                    istream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private void saveOpenSearch(Uri catalogUri, String href) {
        ContentValues values = new ContentValues();
        values.put("openSearch", href);
        getContentResolver().update(catalogUri, values, null, null);
    }


    private void saveTermSearch(Uri catalogUri, String href) {
        ContentValues values = new ContentValues();
        values.put("termSearch", href);
        getContentResolver().update(catalogUri, values, null, null);
    }

    // Turns off external entity resolution where the parser supports it; unsupported features are ignored.
    private static void disableExternalEntities(SAXParserFactory spf) {
        // Both features are set in one try, so if the first call throws, the second is never
        // attempted.
        try {
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
        }
    }


    /**
     * A fresh factory and handler are made for each call, so no parser state carries over between
     * descriptions.
     */
    private String parseOpenSearhTemplate(InputStream is, String base) {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        disableExternalEntities(spf);
        OpenSearchDescriptionHandler osdh = new OpenSearchDescriptionHandler(base);

        try {
            SAXParser sp = spf.newSAXParser();
            sp.parse(is, osdh);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch (ForceStopThreadException e) {
            // the handler stops parsing early once it has what it needs
        }

        // The template is read whatever happened during parsing, so a parse error still yields
        // whatever the handler had gathered before it.
        return osdh.getTemplate();
    }


    /**
     * Returns null when no stream opens or anything throws, which makes the caller keep the
     * intent's values.
     */
    private CatalogFeedResult forceLoadCatalogFeed(String url) {
        InputStream istream = null;
        CatalogFeedResult result = null;
        try {
            istream = StreamUtil.getInputStream(url);
            if(istream != null) {
                result = forceParseCatalogFeed(istream, url);
            }
        } catch (Exception e) {
            Log.e(TAG, "forceLoadCatalogFeed - url: " + url + " " + e.getClass().getName());
            e.printStackTrace();
        } finally {
            if(istream != null) {
                try {
                    istream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    private CatalogFeedResult forceParseCatalogFeed(InputStream is, String base) {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        disableExternalEntities(spf);
        CatalogFeedHandler cfh = new CatalogFeedHandler(getApplicationContext(), base);

        try {
            SAXParser sp = spf.newSAXParser();
            sp.parse(is, cfh);
        }catch (ForceStopThreadException e) {
            // the handler stops parsing early once it has what it needs
        } catch (Exception e) {
            Log.e(TAG, "forceParseCatalogFeed - url: " + base + " " + e.getClass().getName());
            e.printStackTrace();
        }

        // As with the template, the result is returned even after a logged parse error and may
        // hold only part of the feed's data.
        return cfh.getResult();
    }

}
