/*
 * Reads and writes flat XML settings as a map from element name to text. parseXml keeps only the
 * root's direct children, and saveXml writes a map back under a config root, so a map that is
 * saved and then parsed comes back with the same entries.
 */
package com.os88.oursClient;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The settings file oursClient.xml and the update descriptor version.xml: the root element's
 * child elements, name -> text.
 */
public class ParseXmlConfig
{
    public HashMap<String, String> parseXml(InputStream inStream) throws Exception
    {
        HashMap<String, String> hashMap = new HashMap<String, String>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inStream, "UTF-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            // Depth 2 is a direct child of the root; deeper elements and the root's own text are
            // skipped.
            if (eventType == XmlPullParser.START_TAG && parser.getDepth() == 2)
            {
                // nextText moves to the element's end tag, and a repeated name keeps its last
                // value; an element that holds child tags makes nextText throw.
                hashMap.put(parser.getName(), parser.nextText());
            }
            eventType = parser.next();
        }
        return hashMap;
    }

    public static void saveXml(HashMap<String, String> hashMap, OutputStream outStream) throws Exception
    {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(outStream, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "config");
        // HashMap order is not fixed, so the child elements can come out in any order.
        for (Map.Entry<String, String> entry : hashMap.entrySet())
        {
            serializer.startTag(null, entry.getKey());
            serializer.text(entry.getValue());
            serializer.endTag(null, entry.getKey());
        }
        serializer.endTag(null, "config");
        serializer.endDocument();
        outStream.flush();
    }
}
