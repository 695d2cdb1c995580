/*
 * Wraps streams in buffered UTF-8 readers and writers for Gson's streaming JsonReader and
 * JsonWriter. Closing the result also closes the given stream.
 */
package de.mirorix.api;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Gson readers and writers over the stored and downloaded UTF-8 JSON files.
 */
final class JsonReaders {

    private JsonReaders() {
    }

    static JsonReader createReader(InputStream in) {
        return new JsonReader(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
    }

    static JsonWriter createWriter(OutputStream out) {
        // Output is buffered, so it reaches the stream only after a flush or close.
        return new JsonWriter(new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8)));
    }
}
