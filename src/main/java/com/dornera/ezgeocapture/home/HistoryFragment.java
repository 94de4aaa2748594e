/*
 * Shows captured images as one row per case, grouped under date headers, and offers delete or
 * upload for a whole case from a long-press menu. onActivityCreated builds the adapters, starts a
 * loader and registers a content observer, and each observer notification restarts that same
 * loader. Each load result goes through prepareList, which indexes all images by case id into
 * imagesMap and keeps the first image of each case. It then goes through prepareSections, which
 * drops entries whose file is missing and computes date headers. HistoryAdapter reads
 * m_sentImageList and imagesMap directly, so both must be rebuilt before the adapters are
 * notified.
 */
package com.dornera.ezgeocapture.home;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.squareup.picasso.Picasso;
import com.dornera.ezgeocapture.backgroundtask.ImageUploadTask1;
import com.dornera.ezgeocapture.content.AsyncImageDataLoader;
import com.dornera.ezgeocapture.content.Contract;
import com.dornera.ezgeocapture.model.ImageObject;
import com.dornera.ezgeocapture.ui.widgets.SectionedListAdapter;
import com.dornera.ezgeocapture.utils.LogUtils;
import com.dornera.ezgeocapture.utils.MultiMap;
import com.dornera.ezgeocapture.utils.NetworkUtils;
import com.dornera.ezgeocapture.utils.Utils;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

public class HistoryFragment extends BaseFragment implements ImageUploadTask1.ImageUploadTaskListener,
        LoaderManager.LoaderCallbacks<ArrayList<ImageObject>> {

    /**
     * Controls whether removeDeletedEntriesFromCapturedList writes its error logs.
     */
    private static final boolean LOG = true;

    private static final String LOG_TAG = LogUtils.makeLogTag("HistoryFragment");

    /**
     * startLoader uses this id to find or create the loader, and onDestroy uses it to destroy the
     * loader.
     */
    private static final int LOADER_ID = 111;

    private HistoryAdapter m_historyAdapter;

    /**
     * The list rows: one image per case after prepareList, minus any whose file no longer exists.
     * It is replaced on every load and read by HistoryAdapter and by the context menu.
     */
    private ArrayList<ImageObject> m_sentImageList;

    private ListView m_listView;

    private SectionedListAdapter m_sectionAdapter;

    /**
     * Every loaded image keyed by case id, including images not shown as rows. It supplies the
     * per-case count in each row and the full set of images to delete or upload. It is rebuilt
     * only when a load returns at least one image.
     */
    MultiMap<String, ImageObject> imagesMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_rootView = inflater.inflate(R.layout.history_layout, null);
        m_listView = (ListView) m_rootView.findViewById(R.id.list_history);
        m_listView.setEmptyView(m_rootView.findViewById(R.id.empty_view_history));
        return  m_rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogUtils.LOGD(LOG_TAG, "onActivityCreated");
        initUi();
        m_isInitialized = true;

        startLoader();

        // Descendant notifications are on, so updates to single-image URIs also trigger a reload.
        // This registration is undone in onDestroyView, as this runs again for each new view.
        getActivity().getContentResolver().registerContentObserver(
                Contract.ImageData.CONTENT_URI, true, m_contentObserver);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.LOGD(LOG_TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.LOGD(LOG_TAG, "onResume");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LogUtils.LOGD(LOG_TAG, "onDestroyView");
        // Pairs with the registration in onActivityCreated, so content changes stop restarting the
        // loader once the view is gone.
        getActivity().getContentResolver().unregisterContentObserver(m_contentObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.LOGD(LOG_TAG, "onDestroy");
        // Tears down the loader that onActivityCreated started.
        getLoaderManager().destroyLoader(LOADER_ID);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LogUtils.LOGD(LOG_TAG, "onDetach");
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Only the two history menu items are handled, and only while rows exist; anything else
        // returns false and is left to other handlers.
        if (m_sentImageList == null || m_sentImageList.size() == 0
                || (item.getItemId() != R.id.history_upload && item.getItemId() != R.id.history_delete)) {
            return false;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu info's id is used directly as an index into m_sentImageList.
        int index = (int) info.id;
        final ImageObject image = m_sentImageList.get(index);

        switch (item.getItemId()) {

            case R.id.history_delete:
                // The whole case directory is removed, so every image of the case goes, not only
                // the pressed row.
                File caseDir = new File("/sdcard/ezGeoCapture/" + image.getCaseId());
                // Rows are flagged only after the directory was deleted. The flag is set through
                // the provider with one update per image URI, using each image id from imagesMap.
                if (Utils.deleteDirectory(caseDir)) {
                    if (imagesMap.containsKey(image.getCaseId())) {
                        List<ImageObject> cases = imagesMap.get(image.getCaseId());
                        for (int i = 0; i < cases.size(); i++) {
                            ContentValues values = new ContentValues();
                            values.put("isDeleted", 1);
                            Uri uri = Contract.ImageData.buildImageDataUri(String.valueOf(cases.get(i).getId()));
                            getContentResolver().update(uri, values, null, null);
                        }
                    }
                    // The row stays in m_sentImageList until the next load, where
                    // removeDeletedEntriesFromCapturedList drops it because its file no longer
                    // exists.
                    m_historyAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.history_upload:
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(getString(R.string.UploadAlertDialogTitle));
                dialog.setMessage(getString(R.string.UploadAlertDialogMessage));
                dialog.setPositiveButton(getString(R.string.UploadAlertDialogBtnYes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The upload task takes a map of case id to images. Here the map holds a
                        // single key, so passing.size() is 1.
                        HashMap<String, ArrayList<ImageObject>> passing = new HashMap<String, ArrayList<ImageObject>>();
                        String key = image.getCaseId();
                        ArrayList<ImageObject> list = new ArrayList<ImageObject>();
                        // addAll copies references, so setting the upload time below also changes
                        // the same objects held in imagesMap and m_sentImageList.
                        list.addAll(imagesMap.get(key));
                        for (int i = 0; i < list.size(); i++) {
                            list.get(i).setUploadTime(System.currentTimeMillis());
                        }
                        passing.put(key, list);
                        // Without a connection the upload times set above stay on the objects, but
                        // nothing is sent.
                        if (NetworkUtils.isConnected(getActivity())) {
                            ImageUploadTask1 uploadTask = new ImageUploadTask1(getActivity(), HistoryFragment.this, passing.size());
                            uploadTask.execute(passing);
                        } else {
                            Utils.showToast(getActivity(), "No Wifi/GPRS connection available!.");
                        }
                    }
                });
                dialog.setNegativeButton(getString(R.string.UploadAlertDialogBtnNo), null);
                dialog.show();
                break;
            default:
                break;
        }
        return false;

    }

    private void initUi() {
        // Each long-press opens the history menu, whose item ids onContextItemSelected checks.
        m_listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle("Options");
                getActivity().getMenuInflater().inflate(R.menu.historymenu, menu);
            }
        });

        m_historyAdapter = new HistoryAdapter(getActivity());
        // The ListView gets the sectioned wrapper, not HistoryAdapter itself; prepareSections sets
        // the sections on it later.
        m_sectionAdapter = new SectionedListAdapter(getActivity(), R.layout.list_header, m_historyAdapter);
        m_listView.setAdapter(m_sectionAdapter);
    }

    private void startLoader() {
        // restart an existing loader, else create it and start the background data loading
        Loader<Object> loader = getLoaderManager().getLoader(LOADER_ID);
        if (loader != null) {
            // This method also runs on every content change, so an existing loader is started
            // again rather than a second one being created.
            getLoaderManager().getLoader(LOADER_ID).startLoading();
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    private void prepareList(ArrayList<ImageObject> images) {
        // A null or empty result skips the indexing, so imagesMap keeps whatever the previous load
        // put into it.
        if (images != null && images.size() > 0) {
            imagesMap = new MultiMap<String, ImageObject>();
            ArrayList<ImageObject> newList = new ArrayList<ImageObject>();
            // The comparator treats images with the same case id as equal, so add returns false
            // for every image after the first of a case. Example: A and B of case 1, then C of
            // case 2, give newList [A, C] and imagesMap {1: [A, B], 2: [C]}.
            Set<ImageObject> set = new TreeSet<ImageObject>(new ImageComparator());

            for (ImageObject c : images) {
                imagesMap.put(c.getCaseId(), c);
                if (set.add(c)) {
                    newList.add(c);
                }
            }
            prepareSections(newList);
        } else {
            prepareSections(images);
        }
    }

    private void prepareSections(ArrayList<ImageObject> images) {

        if (m_sentImageList != null) {
            m_sentImageList.clear();
            m_sentImageList = null;
        }
        m_sentImageList = images;

        if (m_sentImageList != null) {
            // Filtering runs before headers are computed, so section positions match the filtered
            // list.
            removeDeletedEntriesFromCapturedList(m_sentImageList);

            ArrayList<SectionedListAdapter.Section> sections = new ArrayList<SectionedListAdapter.Section>();

            int size = m_sentImageList.size();

            ArrayList<Long> uploadedDates = new ArrayList<Long>();

            // A row gets a header only if its capture day differs from every day seen so far; rows
            // keep load order and are not sorted by date. Example: days D1, D2, D1 give sections
            // at positions 0 and 1 and none at 2.
            for (int i = 0; i < size; i++) {

                boolean hasHeader = false;

                int headerSize = uploadedDates.size();

                final long captureTime = m_sentImageList.get(i).getCaputeTime();
                for (int k = 0; k < headerSize; k++) {
                    if (uploadedDates.get(k) != null && Utils.isSameDay(captureTime, uploadedDates.get(k))) {
                        hasHeader = true;
                        break;
                    }
                }
                if (!hasHeader) {
                    uploadedDates.add(captureTime);
                    // The header text uses the medium date style of the device's default locale.
                    String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(captureTime);
                    LogUtils.LOGD(LOG_TAG, "new header date " + date);
                    sections.add(new SectionedListAdapter.Section(i, date));
                }
            }

            if (m_sentImageList.size() > 0) {
                m_historyAdapter.notifyDataSetChanged();
            }

            SectionedListAdapter.Section[] dummy = new SectionedListAdapter.Section[sections.size()];
            // Sections are replaced even when the list is empty, which clears the old headers.
            m_sectionAdapter.setSections(sections.toArray(dummy));
            m_sectionAdapter.notifyDataSetChanged();
        } else {
            m_sectionAdapter.notifyDataSetChanged();
        }
    }

    private void removeDeletedEntriesFromCapturedList(ArrayList<ImageObject> loadedImages) {

        if(loadedImages != null) {
            try {
                // An entry stays only while its file at the home directory path, then case id,
                // then image name exists. Removal goes through the iterator so the list can shrink
                // during the loop. An exception stops the filtering part-way and leaves the list
                // as filtered up to that point.
                Iterator<ImageObject> iterator = loadedImages.iterator();
                while (iterator.hasNext()) {
                    ImageObject imageObject = iterator.next();
                    File imageFile = new File(Utils.getHomeDirectoryPath()
                            + File.separator + imageObject.getCaseId(), imageObject.getImageName());
                    if (!imageFile.exists()) {
                        iterator.remove();
                    }
                }
            } catch (NoSuchElementException ex) {
                if(LOG) LogUtils.LOGE(LOG_TAG, "No elements to iterate - " + ex.getLocalizedMessage());
            } catch (UnsupportedOperationException ex) {
                if(LOG) LogUtils.LOGE(LOG_TAG, "Removing operation is not supported by the collection - " + ex.getLocalizedMessage());
            } catch (IllegalStateException ex) {
                if(LOG) LogUtils.LOGE(LOG_TAG, "Illegal state to remvoe an item - " + ex.getLocalizedMessage());
            } catch (Exception ex) {
                if(LOG) LogUtils.LOGE(LOG_TAG, ex.getLocalizedMessage());
            }
        }
    }


    @Override
    public void onUploadTaskFinished(ArrayList<ImageObject> uploadedImages) {

    }

    @Override
    public Loader<ArrayList<ImageObject>> onCreateLoader(int id, Bundle args) {
        // Reached only when startLoader finds no existing loader; the id and args parameters are
        // not read.
        return new AsyncImageDataLoader(getActivity(), 201);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ImageObject>> loader, ArrayList<ImageObject> images) {
        // Each delivered result rebuilds the rows and the headers.
        prepareList(images);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ImageObject>> loader) {

    }

    /**
     * Caches a row's child views in its tag, so recycled rows skip findViewById.
     */
    private static class Holder {
        ImageView imageThumb;
        TextView imageName;
        TextView imgCount;
        TextView uploadTime;
    }

    /**
     * Holds no copy of its own; it reads the fragment's m_sentImageList and imagesMap, so it
     * reflects whatever the last load set.
     */
    private class HistoryAdapter extends BaseAdapter {

        private final LayoutInflater m_inflater;

        public HistoryAdapter(final Context context) {
            m_inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return m_sentImageList == null ? 0 : m_sentImageList.size();
        }

        @Override
        public ImageObject getItem(int position) {
            if (m_sentImageList != null
                    && m_sentImageList.size() > position) {
                return m_sentImageList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the row position.
            return position;
        }

        @Override
        public boolean isEmpty() {
            return m_sentImageList == null || m_sentImageList.isEmpty();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageObject imageObject = getItem(position);
            Holder holder;
            // A new row view is inflated only when there is no recycled view to reuse.
            if (convertView == null) {
                holder = new Holder();
                convertView = m_inflater.inflate(R.layout.row_layout, null);
                holder.imageThumb = (ImageView) convertView.findViewById(R.id.image_thumb);
                holder.imageName = (TextView) convertView.findViewById(R.id.image_name);
                holder.imgCount = (TextView) convertView.findViewById(R.id.count);
                holder.uploadTime = (TextView) convertView.findViewById(R.id.upload_time);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Picasso loads the thumbnail asynchronously from the case directory under
            // /sdcard/ezGeoCapture.
            Picasso.with(getActivity())
                    .load(new File("/sdcard/ezGeoCapture/" + imageObject.getCaseId()
                            + File.separator + imageObject.getImageName())).into(holder.imageThumb);
            holder.imageName.setText(imageObject.getImageName());
            // The count is the number of images in the row's whole case, not just this row.
            if(imagesMap != null && imagesMap.size() > 0) {
                holder.imgCount.setText(""
                        + imagesMap.get(imageObject.getCaseId()).size());
            }
            holder.uploadTime.setText(Utils.getDateTimeStringForMillis(imageObject.getUploadeTime()));
            return convertView;
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
     * callbacks are delivered there. Both onChange overloads restart the loader whichever URI
     * changed.
     */
    private final ContentObserver m_contentObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            startLoader();
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            startLoader();
        }

    };

    // item within the list
    class HistoryItem {
        String header;
        ImageObject imageObject;
    }

    /**
     * Orders only by case id, so images of one case compare equal; a null case id throws
     * NullPointerException.
     */
    public class ImageComparator implements Comparator<ImageObject> {
        @Override
        public int compare(ImageObject c1, ImageObject c2) {
            return c1.getCaseId().compareTo(c2.getCaseId());
        }
    }


}
