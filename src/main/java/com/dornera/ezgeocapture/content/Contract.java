package com.dornera.ezgeocapture.content;

import android.net.Uri;

/**
 * Names of the image content provider: its authority, table and uris.
 */
public final class Contract {

    public static final String CONTENT_AUTHORITY = "com.dornera.ezgeocapture.provider";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private Contract() {
    }

    /**
     * One row per captured photo or video. Columns: IID, imageName, caseId, rowData, captureTime,
     * uploadTime, isUploaded, isDeleted, isVideo.
     */
    public static final class ImageData {

        public static final String TABLE_NAME = "ImageData";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(TABLE_NAME).build();

        public static Uri buildImageDataUri(String imageId) {
            return CONTENT_URI.buildUpon().appendPath(imageId).build();
        }
    }
}
