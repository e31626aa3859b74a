/*
 * Stands in for ksoap2-android's org.ksoap2.SoapFault: a SOAP 1.2 Fault read from a response
 * (Code/Value and Reason/Text). Only what the app's SOAP client needs.
 */
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;

    /** At the Fault element; leaves the parser at its end tag. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        for (int depth = 1; depth > 0; ) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
                if ("Value".equals(parser.getName()) && faultcode == null) {
                    faultcode = parser.nextText().trim();
                    depth--;
                } else if ("Text".equals(parser.getName()) && faultstring == null) {
                    faultstring = parser.nextText().trim();
                    depth--;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "'";
    }
}
