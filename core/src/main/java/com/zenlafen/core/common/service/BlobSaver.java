package com.zenlafen.core.common.service;

import com.zenlafen.core.common.interfaces.IStreamWithLength;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * The blob store of the connectors: a directory, the connector's blobUri (a path or a file: URI),
 * holding each saved blob under blobUri/domain/context. The store kind and credentials are not
 * needed by a file store.
 */
public class BlobSaver
{
    /**
     * Copies the content of source into the store and returns the URI of the copy.
     */
    public static URI saveBlobStream(String domain, String context, String blobUri, String blobStore, String blobCredentials, URI source, String contentType) throws IOException
    {
        // A file: URI is parsed as a URI so escapes such as %20 are decoded; any other value is a
        // plain path.
        File base = blobUri.startsWith("file:") ? new File(URI.create(blobUri)) : new File(blobUri);
        File directory = new File(new File(base, domain), context);
        // The result is ignored. If the directory cannot be made, the copy below throws.
        directory.mkdirs();
        // A random UUID name keeps blobs from colliding, so REPLACE_EXISTING matters only on a
        // repeated UUID.
        File target = new File(directory, UUID.randomUUID().toString());
        try (InputStream in = source.toURL().openStream())
        {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // An absolute file: URI, the form findBlobStreamWithLength and removeBlob take back.
        return target.getAbsoluteFile().toURI();
    }

    /**
     * Opens the blob at uri with its length in bytes.
     */
    public static IStreamWithLength findBlobStreamWithLength(String blobStore, String uri) throws IOException
    {
        URLConnection connection = URI.create(uri).toURL().openConnection();
        return new IStreamWithLength(connection.getContentLengthLong(), connection.getInputStream());
    }

    public static boolean removeBlob(String blobStore, String uri, String blobCredentials) throws IOException
    {
        // Needs a file: URI; any other scheme throws IllegalArgumentException. Returns false when
        // the file is already gone.
        return Files.deleteIfExists(new File(URI.create(uri)).toPath());
    }
}
