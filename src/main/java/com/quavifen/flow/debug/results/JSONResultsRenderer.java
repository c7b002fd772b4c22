/*
 * Renders debug trace data as a compact JSON string through one shared Gson mapper, set to write
 * the root, skip nulls and not pretty-print. render(Object) caps string values at 10,000
 * characters, and the protected overload lets a subclass pick another cap. A TruncatingJsonWriter
 * passes every string value through StringUtils.abbreviate with that cap, and a cap of zero or
 * less turns truncation off. Null data gives an empty string, and so does any failure while
 * writing, which is logged instead of thrown.
 */
package com.quavifen.flow.debug.results;

import com.quavifen.debug.session.ActionResultsRenderer;
import com.quavifen.gsonmapper.GsonConfig;
import com.quavifen.gsonmapper.GsonObjectMapper;
import com.quavifen.gsonmapper.GsonObjectWriter;
import com.quavifen.logging.Logger;
import com.quavifen.logging.LoggerFactory;
import com.quavifen.util.StringUtils;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class JSONResultsRenderer implements ActionResultsRenderer {
    private static final Logger logger = LoggerFactory.getLogger(JSONResultsRenderer.class);
    private static final GsonConfig gsonConfig;
    private static final GsonObjectMapper mapper;

    static {
        // Built once in the static block and shared by every renderer instance, so every render
        // uses the same settings.
        gsonConfig = GsonConfig.builder().setWriteRoot(true).setPrettyPrint(false).setSerializeNulls(false).build();
        mapper = GsonObjectMapper.generateFromConfig(gsonConfig);
    }

    @Override
    public boolean isJson() {
        return true;
    }

    private String toJson(Object data, int maxValueSize) {
        // This empty default is what the caller gets both for null data and for any exception
        // caught below.
        String result = "";
        try {
            if (data != null) {
                byte[] bytes = writeToByteArray(data, maxValueSize);
                result = new String(bytes, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            logger.atSevere().withCause(e).log("Unable to render trace data");
        }

        return result;
    }

    protected String render(Object data, int maxValueSize) {
        return toJson(data, maxValueSize);
    }

    @Override
    public String render(Object data) {
        return render(data, 10_000);
    }

    private byte[] writeToByteArray(Object data, int maxValueSize) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GsonObjectWriter writer = mapper.writer();
        // Try-with-resources closes the JsonWriter, which closes the OutputStreamWriter and
        // flushes its buffered characters into baos. Without that close, toByteArray could miss
        // the tail of the output.
        try (JsonWriter jsonWriter = new TruncatingJsonWriter(new OutputStreamWriter(baos, StandardCharsets.UTF_8), maxValueSize)) {
            writer.writeValue(jsonWriter, baos, data, data.getClass());
        }
        return baos.toByteArray();
    }


    private static class TruncatingJsonWriter extends JsonWriter {

        private final int maxValueSize;

        public TruncatingJsonWriter(Writer out, int maxValueSize) {
            super(out);
            this.maxValueSize = maxValueSize;
        }

        @Override
        public JsonWriter value(String value) throws IOException {
            // Only string values go through this override. Property names and numbers are written
            // unchanged, so the cap never shortens keys.
            if (maxValueSize > 0) {
                return super.value(StringUtils.abbreviate(value, maxValueSize));
            } else {
                return super.value(value);
            }
        }
    }


}
