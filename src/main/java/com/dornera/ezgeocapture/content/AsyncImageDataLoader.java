package com.dornera.ezgeocapture.content;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import com.dornera.ezgeocapture.model.ImageObject;

import java.util.ArrayList;

/**
 * Loads the rows not deleted, newest capture first: the uploaded ones (201) or the unsent ones
 * (202).
 */
public class AsyncImageDataLoader extends AsyncTaskLoader<ArrayList<ImageObject>> {

    private static final int LOAD_UPLOADED = 201;

    private final int m_forWhich;

    public AsyncImageDataLoader(Context context, int forWhich) {
        super(context);
        m_forWhich = forWhich;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public ArrayList<ImageObject> loadInBackground() {
        String uploaded = m_forWhich == LOAD_UPLOADED ? "1" : "0";
        Cursor c = getContext().getContentResolver().query(Contract.ImageData.CONTENT_URI, null,
                "isDeleted=0 AND isUploaded=?", new String[]{uploaded}, "captureTime DESC");
        ArrayList<ImageObject> images = new ArrayList<>();
        if (c == null) {
            return images;
        }
        try {
            while (c.moveToNext()) {
                ImageObject image = new ImageObject(c.getInt(c.getColumnIndexOrThrow("IID")));
                image.setImageName(c.getString(c.getColumnIndexOrThrow("imageName")));
                image.setCaseId(c.getString(c.getColumnIndexOrThrow("caseId")));
                image.setRowData(c.getString(c.getColumnIndexOrThrow("rowData")));
                image.setCaputeTime(c.getLong(c.getColumnIndexOrThrow("captureTime")));
                image.setUploadTime(c.getLong(c.getColumnIndexOrThrow("uploadTime")));
                image.setIsUploaded(c.getInt(c.getColumnIndexOrThrow("isUploaded")) == 1);
                image.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("isDeleted")) == 1);
                image.setVideo(c.getInt(c.getColumnIndexOrThrow("isVideo")) == 1);
                images.add(image);
            }
        } finally {
            c.close();
        }
        return images;
    }
}
