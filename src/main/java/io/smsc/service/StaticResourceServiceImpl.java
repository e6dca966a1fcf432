/*
 * Resolves a location string to a Spring Resource and reads it as a stream, as raw bytes, or as
 * UTF-8 text, each form built on the one below it. Read failures become UncheckedIOException, with
 * the location in the message.
 */
package io.smsc.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * Reads resources through Spring's ResourceLoader, so classpath:, file: and URL forms all work.
 */
@Service
public class StaticResourceServiceImpl implements StaticResourceService {

    private final ResourceLoader resourceLoader;

    public StaticResourceServiceImpl(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Override
    public String getContent(String uri) {
        // Always decodes as UTF-8, whatever the resource's own encoding; bytes that are not valid
        // UTF-8 are replaced, not rejected.
        return new String(getBinarayContent(uri), StandardCharsets.UTF_8);
    }

    @Override
    public byte[] getBinarayContent(String uri) {
        // Try-with-resources closes the stream even when copying fails.
        try (InputStream inputStream = getInputStream(uri)) {
            return StreamUtils.copyToByteArray(inputStream);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read resource " + uri, e);
        }
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    @Override
    public InputStream getInputStream(String uri) {
        try {
            // Resolving a location does not check that it exists; a missing resource shows up here
            // as an IOException.
            return getResource(uri).getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read resource " + uri, e);
        }
    }

    @Override
    public Resource getResource(String uri) {
        return resourceLoader.getResource(uri);
    }
}
