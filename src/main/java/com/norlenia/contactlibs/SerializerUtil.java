/*
 * Writes one XML element with text content, and optionally one attribute, to an XmlSerializer,
 * printing any IOException.
 */
package com.norlenia.contactlibs;

import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class SerializerUtil {
    //这里就不用返回对象了，直接写到文件
    public static void serializeData(XmlSerializer serializer, String text, String tag, String attributeTag, String attribute) {
        try {
            serializer.startTag(null, tag);
            if (!TextUtils.isEmpty(attribute)) {
                serializer.attribute(null, attributeTag, attribute);
            }
            // Null text becomes "", so the element is still written, empty.
            text = text == null ? "" : text;
            serializer.text(text);
            serializer.endTag(null, tag);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void serializeData(XmlSerializer serializer, String text, String tag) {
        try {
            serializer.startTag(null, tag);
            text = text == null ? "" : text;
            serializer.text(text);
            serializer.endTag(null, tag);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
