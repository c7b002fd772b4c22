package com.quavifen.gsonmapper;

/**
 * How {@link GsonObjectMapper} writes JSON.
 */
public class GsonConfig {

    final boolean writeRoot;
    final boolean prettyPrint;
    final boolean serializeNulls;

    private GsonConfig(Builder builder) {
        this.writeRoot = builder.writeRoot;
        this.prettyPrint = builder.prettyPrint;
        this.serializeNulls = builder.serializeNulls;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean writeRoot;
        private boolean prettyPrint;
        private boolean serializeNulls;

        /** Wrap the written object in an object keyed by its type name. */
        public Builder setWriteRoot(boolean writeRoot) {
            this.writeRoot = writeRoot;
            return this;
        }

        public Builder setPrettyPrint(boolean prettyPrint) {
            this.prettyPrint = prettyPrint;
            return this;
        }

        /** Write null values rather than leaving them out. */
        public Builder setSerializeNulls(boolean serializeNulls) {
            this.serializeNulls = serializeNulls;
            return this;
        }

        public GsonConfig build() {
            return new GsonConfig(this);
        }
    }
}
