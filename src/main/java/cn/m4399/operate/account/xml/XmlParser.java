/*
 * Walks a compiled XML resource. Each start tag that has a resource-valued attribute with the
 * matched name is passed to every handler that accepts that resource id. parse catches
 * XmlPullParserException and IOException and prints them instead of throwing. A broken resource
 * therefore ends the walk quietly, and handlers see only the tags read before the error.
 */
package cn.m4399.operate.account.xml;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.ResourceUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParser {
    // Resource id held by the first attribute with the matching name, or 0
    static int getAttributeResId(XmlResourceParser parser) {
        final int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            String name = parser.getAttributeName(i);
            if (name.equals("")) {
                return parser.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    private void parseXml(int xmlRes, XmlHandler... handlers) throws XmlPullParserException, IOException {
        XmlResourceParser parser = ResourceUtils.getResources().getXml(xmlRes);
        try {
            // The loop starts at the parser's initial event and advances one event per pass until
            // the end of the document.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    int id = getAttributeResId(parser);
                    // 0 means the attribute is missing or holds no resource, so the tag is
                    // skipped.
                    if (id != 0) {
                        for (XmlHandler handler : handlers) {
                            if (handler.accepts(id)) {
                                // Several handlers may process the same tag, and each gets the
                                // parser positioned there; a handler that advances it changes
                                // where this loop resumes.
                                handler.handle(parser);
                            }
                        }
                    }
                }
                parser.next();
            }
        } finally {
            // Closed in finally, so the parser is released even when a handler or the parser
            // throws.
            parser.close();
        }
    }

    public void parse(int xmlRes, XmlHandler... handlers) {
        try {
            parseXml(xmlRes, handlers);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
