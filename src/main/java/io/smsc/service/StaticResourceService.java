package io.smsc.service;

import java.io.InputStream;

import org.springframework.core.io.Resource;

/**
 * Reads a static resource addressed by uri in four forms: text, raw bytes, an input stream, or the
 * Spring Resource itself.
 */
public interface StaticResourceService {

    /**
     * Get text content.
     *
     * @param uri of resource
     * @return content
     */
    String getContent(String uri);

    /**
     * Get binary content.
     *
     * @param uri of resource
     * @return content
     */
    byte[] getBinarayContent(String uri);

    /**
     * Get resource input stream.
     *
     * @param uri of resource
     * @return input stream
     */
    InputStream getInputStream(String uri);

    /**
     * Get resource.
     *
     * @param uri of resource
     * @return resource
     */
    Resource getResource(String uri);
}
