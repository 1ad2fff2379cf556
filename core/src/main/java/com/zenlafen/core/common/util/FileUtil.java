package com.zenlafen.core.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil
{
    /**
     * Copies source to target, replacing any existing target.
     */
    public static void copyFile(File source, File target) throws IOException
    {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Deletes the directory and everything under it; a missing directory is left as it is.
     */
    public static void deleteDirectory(File directory) throws IOException
    {
        // listFiles gives null for a missing path or a plain file, so the loop is skipped and
        // deleteIfExists below handles it.
        File[] children = directory.listFiles();
        if (children != null)
        {
            for (File child : children)
            {
                if (child.isDirectory()) deleteDirectory(child);
                else Files.delete(child.toPath());
            }
        }
        // This runs only after the children are gone, because a directory that is not empty cannot
        // be deleted.
        Files.deleteIfExists(directory.toPath());
    }
}
