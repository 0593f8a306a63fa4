/*
 * Lets a parser pick handlers by resource id. accepts answers whether this handler takes an id,
 * and handle reads from the parser, passing on pull-parser and I/O errors.
 */
package cn.m4399.operate.account.xml;

import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Handles the XmlParser's start tags whose resource id it accepts.
 */
public interface XmlHandler {
    boolean accepts(int resId);

    void handle(XmlResourceParser parser) throws XmlPullParserException, IOException;
}
