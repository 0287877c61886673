/*
 * Maps image mime types to PNG, GIF or JPEG. JPEG accepts both image/jpeg and image/jpg, and
 * getByMimeType returns null for any other or null type.
 */
package com.cyvevo.opds.model;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public enum ImageType {
    PNG("image/png"),
    GIF("image/gif"),
    JPEG("image/jpeg", "image/jpg");

    private final Set<String> mimeTypes;

    private ImageType(String... mimeTypes) {
        this.mimeTypes = new LinkedHashSet<String>(Arrays.asList(mimeTypes));
    }

    public static ImageType getByMimeType(String mimeType) {
        for (ImageType imageType : ImageType.values()) {
            if (imageType.mimeTypes.contains(mimeType)) {
                return imageType;
            }
        }
        return null;
    }
}
