/*
 * Reads two hexadecimal settings from an XML configuration, either from a file path or from an
 * open stream. Each load call builds a new SAX reader and turns off external entities. It then
 * attaches an inner handler that writes straight into this instance's fields. An item whose first
 * attribute is userkey0 sets the upgrade behaviour, and userkey1 sets the confirmation method.
 * Values stay 0 (unknown) until a matching item is parsed or a setter is called.
 */
package com.alvafen.app.ota;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UserKeyConfiguration {

    /**
     * load does not check parsed values against these constants; any hex number is stored as read.
     */
    public static final int UpgradeMethodUnknown = 0x00;
    public static final int UpgradeMethod1 = 0x01;
    public static final int UpgradeMethod2 = 0x02;
    public static final int UpgradeMethod3 = 0x03;
    public static final int UpgradeMethod4 = 0x04;

    public static final int ConfirmationMethodUnknown = 0x00;
    public static final int ConfirmationMethod1 = 0x01;
    public static final int ConfirmationMethod2 = 0x02;
    public static final int ConfirmationMethod3 = 0x03;
    public static final int ConfirmationMethod4 = 0x04;

    /**
     * Both fields are changed only by the handler during load or by the public setters.
     */
    private int mUpgradeBehaviour = UpgradeMethodUnknown;
    private int mConfirmationMethod = ConfirmationMethodUnknown;

    public UserKeyConfiguration() {
    }

    /**
     * A non-static inner class, so it needs an outer instance and writes that instance's fields
     * directly.
     */
    public class ConfigXMLHandler extends DefaultHandler {

        public ConfigXMLHandler() {
            super();
        }

        @Override
        public void startElement(final String aUri, final String aLocalName, final String aQName, final Attributes attrs) {
            if (aLocalName.equals("item")) {
                // Attributes are read by position: the first is the key name and the second is the
                // hex value. For example, item name="userkey0" value="0A" sets mUpgradeBehaviour
                // to 10. A missing or non-hex second attribute makes parseInt throw, which is
                // caught, so the field keeps its earlier value.
                if (attrs.getValue(0) != null) {
                    if (attrs.getValue(0).equalsIgnoreCase("userkey0")) {

                        try {
                            mUpgradeBehaviour = Integer.parseInt(attrs.getValue(1), 16);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Checked separately so each item can match either key. A later item with the same
                // key overwrites an earlier one.
                if (attrs.getValue(0) != null) {
                    if (attrs.getValue(0).equalsIgnoreCase("userkey1")) {

                        try {
                            mConfirmationMethod = Integer.parseInt(attrs.getValue(1), 16);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        @Override
        public void endElement(final String aUri, final String aLocalName, final String aQName) throws SAXException {
            super.endElement(aUri, aLocalName, aQName);
        }
    }

    // Turns off external entity resolution where the parser supports it
    private static void disableExternalEntities(final XMLReader xr) {
        // Each feature is set on its own, and an unsupported-feature SAXException is ignored, so
        // parsing still goes ahead with the parser's default for that feature.
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (SAXException ignored) {
        }
        try {
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
        }
    }

    /**
     * Returns false when the file does not exist or on a configuration, parse or IO error. It
     * returns true only after a full parse. Fields set by items read before a parse error keep
     * their new values.
     */
    public boolean load(final String fname) {
        try {
            File config = new File(fname);
            if (config.exists()) {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                disableExternalEntities(xr);

                ConfigXMLHandler xmlHandler = new ConfigXMLHandler();
                xr.setContentHandler(xmlHandler);

                // A missing file here throws FileNotFoundException, an IOException, which the
                // outer catch handles.
                InputStream inputStream = new FileInputStream(config);
                try {
                    InputSource is = new InputSource(inputStream);

                    xr.parse(is);
                    // The finally block still closes the stream after this return and when parse
                    // throws. Close errors are ignored.
                    return true;
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (ParserConfigurationException e) {
            Log.e("UserConfiguration", "sax parse error", e);
        } catch (SAXException e) {
            Log.e("UserConfiguration", "sax error", e);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getConfirmationMethod() {
        return mConfirmationMethod;
    }

    public int getUpgradeBehaviour() {
        return mUpgradeBehaviour;
    }

    /**
     * Same parse as the file version, but this method never closes input; the caller keeps
     * ownership of the stream.
     */
    public boolean load(final InputStream input) {
        if (input == null)
            return false;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            disableExternalEntities(xr);

            ConfigXMLHandler xmlHandler = new ConfigXMLHandler();
            xr.setContentHandler(xmlHandler);

            InputSource is = new InputSource(input);

            xr.parse(is);
            return true;
        } catch (ParserConfigurationException e) {
            Log.e("UserConfiguration", "sax parse error", e);
        } catch (SAXException e) {
            Log.e("UserConfiguration", "sax error", e);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * No range check; any int is stored.
     */
    public void setConfirmationMethod(int mConfirmationMethod) {
        this.mConfirmationMethod = mConfirmationMethod;
    }

    public void setUpgradeBehaviour(int mUpgradeBehaviour) {
        this.mUpgradeBehaviour = mUpgradeBehaviour;
    }
}
