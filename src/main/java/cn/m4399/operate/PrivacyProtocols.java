/*
 * An ordered list of agreements, each a title and a URL, in link order.
 */
package cn.m4399.operate;

import java.util.ArrayList;

/**
 * The agreements a one-key login page links to from its privacy text.
 */
public class PrivacyProtocols extends ArrayList<PrivacyProtocols.Protocol> {

    /**
     * Immutable title and URL pair for one agreement.
     */
    public static class Protocol {
        private final String title;
        private final String url;

        public Protocol(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
