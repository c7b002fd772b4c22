package com.quavifen.util;

import com.google.common.io.ByteStreams;
import com.google.common.io.CountingOutputStream;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

/**
 * Estimates the size of an object as the length of its Java serialized form.
 */
public enum Sizer {
    INSTANCE;

    public long getSize(Object object) {
        CountingOutputStream counter = new CountingOutputStream(ByteStreams.nullOutputStream());
        try (ObjectOutputStream out = new ObjectOutputStream(counter)) {
            out.writeObject(object);
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to size " + object.getClass().getName(), e);
        }
        return counter.getCount();
    }
}
