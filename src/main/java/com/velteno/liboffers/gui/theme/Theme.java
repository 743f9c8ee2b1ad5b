/*
 * Holds a named theme and loads its files: assets live under a folder named after the theme, and
 * raw resources are named with the theme as a prefix. openAsset builds the asset path and, on a
 * retina display, switches to an "@2x" copy of the file when the folder lists one.
 * hashMapWithContentsOfXMLFile opens such an asset and reads a flat list of key/typed-value pairs
 * from it into a map. openRawResource looks up a raw resource by its prefixed name and returns
 * null when there is none. The constructor requires a non-empty name, so every path and resource
 * name has a theme part.
 */
package com.velteno.liboffers.gui.theme;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.velteno.liboffers.utils.DeviceUtils;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Theme {
    /**
     * Used both as the asset folder name and as the raw resource name prefix; the constructor
     * guarantees it is neither null nor empty.
     */
    private String themeName;
    /**
     * Starts empty; hasCapability only reads it.
     */
    private ArrayList<String> capabilities;

    public Theme(String theme) throws IllegalArgumentException {
        super();

        // Validate the name
        if(theme==null)
            throw new IllegalArgumentException("Offers Error: Invalid theme name specified");
        // Tested after the null check, so isEmpty is never called on null.
        if(theme.isEmpty())
            throw new IllegalArgumentException("Offers Error: Empty theme name specified");

        themeName = theme;
        capabilities = new ArrayList<String>(2);

        // Runs last, once themeName and capabilities are set.
        setup();
    }

    int rawResourceId(String fileName, Resources resources, String packageName) {
        // Joins the names with an underscore, e.g. "dark" and "bg" give "dark_bg". getIdentifier
        // returns 0 when no raw resource matches.
        String resourceName = themeName + "_" + fileName;

        return resources.getIdentifier(resourceName, "raw", packageName);
    }

    void setup() {
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    /**
     * Reads key/value pairs such as <key>speed</key><float>1.5</float>, which gives "speed" ->
     * Float 1.5. Any error stops the parse but is caught, so the caller gets the entries read
     * before it, possibly none. When a key appears twice, the later value replaces the earlier
     * one.
     */
    public HashMap<String, Object> hashMapWithContentsOfXMLFile(String pListName, Context context, String theme) {

        if((pListName==null) || (pListName.isEmpty()))
            throw new IllegalArgumentException("Invalid assetName specified");
        if(context==null)
            throw new IllegalArgumentException("Invalid context specified");

        HashMap<String, Object> dictionary = new HashMap<String, Object>(10);

        try {

            // The theme argument adds a subfolder to the path, and the retina "@2x" lookup applies
            // here too.
            InputStream is = openAsset(pListName, context, theme);

            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);

            XmlPullParser xmlResourceParser = pullParserFactory.newPullParser();
            // InputStreamReader without a charset decodes with the platform default.
            xmlResourceParser.setInput(new InputStreamReader(is));

            int eventType = xmlResourceParser.getEventType();

            String currentName = null;
            String currentType = null;
            boolean parsingKey = false;

            OffersLog.d("Theme","Begin parsing document: " + pListName);

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:

                        // Any other tag, including container tags, becomes the current value type.
                        // parsingKey stays set until the next start tag, so the text inside <key>
                        // is read as the name.
                        if (xmlResourceParser.getName().equals("key")) {
                            parsingKey = true;
                        } else {
                            currentType = xmlResourceParser.getName();
                            parsingKey = false;
                        }
                        break;

                    case XmlPullParser.TEXT:

                        // The indentation between elements is neither a name nor a value.
                        if (xmlResourceParser.isWhitespace())
                            break;

                        Object value = null;

                        // Text seen before any typed tag leaves currentType null, and the equals
                        // call below then throws; the outer catch ends the parse.
                        if (parsingKey) {
                            // Get the name of the value
                            currentName = xmlResourceParser.getText();
                        }
                        else {
                            // Get the value

                            if (currentType.equals("string")) {
                                value = xmlResourceParser.getText();
                            } else if (currentType.equals("integer")) {
                                // Non-numeric text throws NumberFormatException here and ends the
                                // parse through the outer catch.
                                value = Integer.valueOf(xmlResourceParser.getText());
                            } else if (currentType.equals("float")) {
                                value = Float.valueOf(xmlResourceParser.getText());
                            } else if (currentType.equals("boolean")) {
                                // Boolean.valueOf gives true only for "true" in any letter case;
                                // any other text gives false.
                                value = Boolean.valueOf(xmlResourceParser.getText());
                            } else {
                                // Non-blank text inside an untyped container tag, for example a
                                // dict, lands here.
                                throw new IllegalStateException("Invalid type found when parsing document - " + currentType);
                            }

                            OffersLog.d("Theme", "Parsed key '" + currentName + "' and object '" + value.toString() + "' (type = " + currentType + ")");
                            dictionary.put(currentName, value);
                            // Cleared after each value, so a value with no key before it is stored
                            // under a null key.
                            currentName = null;
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;

                    default:
                        OffersLog.d("Theme","Unknown type");
                        break;
                }

                eventType = xmlResourceParser.next();
            }
            is.close();
            OffersLog.d("Theme","Finished parsing document");

        } catch(Throwable t) {

            t.printStackTrace();

        }

        return(dictionary);
    }

    public String name() {
        return themeName;
    }

    /**
     * Opens from the theme's own folder, with no subfolder.
     */
    public InputStream openAsset(String filename, Context context) throws IOException {
        return openAsset(filename, context, null);
    }

    public InputStream openAsset(String filename, Context context, String theme) throws IOException {
        String path = themeName;

        // if a specific theme has been passed in then use it for the path
        if(theme!=null) {
            path +="/" + theme;
        }

        AssetManager assetManager = context.getAssets();

        // If this is a retina device then get the named retina asset
        if(DeviceUtils.isRetinaDisplay(context)) {

            // A filename without a dot gives -1, and substring(0, -1) then throws
            // StringIndexOutOfBoundsException. The extension keeps its dot, e.g. ".png".
            int index = filename.lastIndexOf('.');
            String name = filename.substring(0,index);
            String extension = filename.substring(index);

            // A name that starts with its only dot, such as ".png", leaves an empty name and ends
            // in the IllegalStateException below.
            if((name!=null) && (name.length()>0)) {
                if((extension!=null) && (extension.length()>0)) {

                    // Construct the retina filename
                    String retinaName = name + "@2x" + extension;

                    // Fetch the contents of the folder for the current theme
                    String[] fileList = assetManager.list(path);

                    // See if the retina filename exists in the list
                    if(Arrays.asList(fileList).contains(retinaName)) {
                        // Use the retina name for grabbing the asset
                        filename = retinaName;
                    }

                } else {
                    throw new IllegalStateException("Failed to obtain extension from asset string");
                }
            } else {
                throw new IllegalStateException("Failed to obtain name from asset string");
            }
        }

        // Open and return the asset from the existing assets
        return assetManager.open(path + "/" + filename);
    }

    /**
     * Looks up "<themeName>_<filename>" as a raw resource and returns null when none exists, so
     * callers must check the result.
     */
    public InputStream openRawResource(String filename, Context context) {
        Resources resources = context.getResources();
        final String packageName = context.getPackageName();
        int resourceIdentifier = rawResourceId(filename, resources, packageName);
        InputStream stream = null;
        if(resourceIdentifier!=0) {
            stream = resources.openRawResource(resourceIdentifier);
        }
        return stream;
    }
}
