/*
 * Shared singleton for URL form encoding and decoding in UTF-8, e.g. "a b&c" encodes to "a+b%26c"
 * and decodes back.
 */
package de.mirorix.actions;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Encodes and decodes URL parameters as UTF-8.
 */
public class TextProcessor {

    private static final String CHARSET = "UTF-8";
    private static TextProcessor instance;

    private TextProcessor() {
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized TextProcessor getInstance() {
        if (instance == null) {
            instance = new TextProcessor();
        }
        return instance;
    }

    public String encode(String text) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, CHARSET);
    }

    /**
     * A "+" decodes to a space.
     */
    public String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, CHARSET);
    }
}
