/*
 * Opens a stream for either a classpath location or a filesystem location.
 */
package com.torrorex.websocket.utils;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * 资源读取
 */
public class ResourceUtils {

    /**
     * @param path classpath:开头的类路径资源，或文件路径
     * @return 资源的输入流，资源不存在时返回 null
     */
    public static InputStream readToInputStream(String path) throws IOException {
        // Only the exact classpath: prefix selects the classpath; any other string, relative paths
        // included, is treated as a filesystem path.
        Resource resource = path.startsWith(ResourceLoader.CLASSPATH_URL_PREFIX)
                ? new DefaultResourceLoader().getResource(path) : new FileSystemResource(path);
        // Callers must handle null, and the returned stream is theirs to close.
        return resource.exists() ? resource.getInputStream() : null;
    }

}
