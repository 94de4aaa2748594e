/*
 * Shows the images waiting for upload as one row per case, grouped under capture-date headers, and
 * lets the user tick rows and upload whole cases. A loader supplies the image records. A content
 * observer on the image table restarts that loader on every change. Each load result flows through
 * onLoadFinished, prepareList and prepareSections, which rebuild m_unsentImageList. UploadAdapter
 * reads that list directly and SectionedListAdapter wraps it with date headers. imagesMap, rebuilt
 * on each non-empty load, holds every image per case id and is shared by the context menu, the row
 * counts, the thumbnail click and the upload. Ticked rows collect in m_checkedImageList; the
 * upload result is written back to the provider in one batch.
 */
package com.dornera.ezgeocapture.home;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.squareup.picasso.Picasso;
import com.dornera.ezgeocapture.app.MyApplication;
import com.dornera.ezgeocapture.backgroundtask.ImageUploadTask1;
import com.dornera.ezgeocapture.content.AsyncImageDataLoader;
import com.dornera.ezgeocapture.content.Contract;
import com.dornera.ezgeocapture.map.ShowOnMapActivity;
import com.dornera.ezgeocapture.model.ImageObject;
import com.dornera.ezgeocapture.ui.widgets.FloatingActionButton;
import com.dornera.ezgeocapture.ui.widgets.SectionedListAdapter;
import com.dornera.ezgeocapture.utils.LogUtils;
import com.dornera.ezgeocapture.utils.MultiMap;
import com.dornera.ezgeocapture.utils.NetworkUtils;
import com.dornera.ezgeocapture.utils.Utils;
import com.dornera.ezgeocapture.widget.dialog.AcknowledgementDialog;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

public class UploadFragement extends BaseFragment implements View.OnClickListener, ImageUploadTask1.ImageUploadTaskListener, LoaderManager.LoaderCallbacks<ArrayList<ImageObject>> {
    /**
     * Gates all debug and error logging in this class except the batch-size message in
     * onUploadTaskFinished, which logs unconditionally.
     */
    private static final boolean LOG = true;
    private static final String LOG_TAG = LogUtils.makeLogTag("UploadFragement");
    /**
     * Identifies the single loader this fragment owns; startLoader and onDestroy both look it up
     * by this id.
     */
    private static final int LOADER_ID = 112;
    private ListView m_listView;
    private SectionedListAdapter m_sectionAdapter;
    private FloatingActionButton m_buttonUpload;
    /**
     * Rows the user has ticked, in tick order. It is created in initUi and emptied on every
     * rebuild in prepareSections, so a reload drops any selection.
     */
    private ArrayList<UploadItem> m_checkedImageList;
    /**
     * One UploadItem per distinct case, in loader order, after duplicates and missing files are
     * removed. UploadAdapter positions index straight into it, and it is replaced on each load.
     */
    private ArrayList<UploadItem> m_unsentImageList;
    private UploadAdapter m_uploadAdapter;
    /**
     * Every loaded image keyed by case id, including the duplicates dropped from the list. It is
     * rebuilt only when a load returns data, so after an empty load it keeps the previous map or
     * stays null.
     */
    MultiMap<String, ImageObject> imagesMap;

    /**
     * Uses a Handler built on the looper of the thread that constructs the fragment, so change
     * callbacks run there. Both overloads simply reload, so any change under the watched URI
     * refreshes the list.
     */
    private final ContentObserver m_contentObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            startLoader();
        }

        // Overriding this overload as well keeps the reload in place whichever overload the
        // platform delivers.
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            startLoader();
        }
    };

    public UploadFragement() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (LOG) {
            LogUtils.LOGD(LOG_TAG, "onCreateView");
        }

        // Inflated with no parent, so layout params on the XML root are not applied; initUi later
        // searches this m_rootView for its views.
        m_rootView = inflater.inflate(R.layout.unsent_layout, null);
        return m_rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (LOG) {
            LogUtils.LOGD(LOG_TAG, "onActivityCreated");
        }

        // initUi must run first, because the load callbacks write into the adapters and lists it
        // creates.
        initUi();
        startLoader();
        // Observes the image table and its descendants, so any change there reloads the list, until
        // this view is destroyed.
        getActivity()
                .getContentResolver().registerContentObserver(
                Contract.ImageData.CONTENT_URI, true, m_contentObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        MyApplication.getInstance().trackScreenView("UploadFragmentTask");
        if (LOG) {
            LogUtils.LOGD(LOG_TAG, "onResume");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (LOG) {
            LogUtils.LOGD(LOG_TAG, "onPause");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (LOG) {
            LogUtils.LOGD(LOG_TAG, "onDestroyView");
        }
        // Pairs with the registration in onActivityCreated; otherwise changes would keep
        // restarting the loader after the view is gone.
        getActivity()
                .getContentResolver().unregisterContentObserver(m_contentObserver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (LOG) {
            LogUtils.LOGD(LOG_TAG, "onDestroy");
        }
        // Tears down the loader; the observer registered in onActivityCreated went with the view.
        getLoaderManager().destroyLoader(LOADER_ID);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Actions run only while the list has rows. Both paths return false, so the menu event is
        // never reported as consumed.
        if (m_unsentImageList != null && m_unsentImageList.size() != 0) {
            try {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                // The row id is used as a position into UploadAdapter, whose getItemId returns the
                // position itself.
                int lid = (int) info.id;
                UploadItem ui = m_uploadAdapter.getItem(lid);
                switch (item.getItemId()) {
                    case R.id.ShowOnMap:
                        if (NetworkUtils.isConnected(getActivity())) {
                            Intent intent = new Intent(getActivity(), ShowOnMapActivity.class);
                            Bundle bundle = new Bundle();
                            // Passes every image of the row's case, not only the one shown. The
                            // cast requires MultiMap.get to return a Serializable list; otherwise
                            // the ClassCastException lands in the generic catch below.
                            bundle.putSerializable("imgList", (Serializable) imagesMap.get(ui.m_image.getCaseId()));
                            intent.putExtra("CaseData", bundle);
                            startActivity(intent);
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), "" +
                                    "You are not connected to any Wi-fi/Gprs connection.", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.delete:
                        // Deletes the whole case directory from disk first. The list, the
                        // selection and the database rows change only if that deletion reports
                        // success.
                        File caseDir = new File("/sdcard/ezGeoCapture/" + ui.m_image.getCaseId());
                        if (Utils.deleteDirectory(caseDir)) {
                            if (ui.m_isChecked) {
                                m_checkedImageList.remove(ui);
                            }
                            // The int argument removes by index here, unlike the remove(ui) just
                            // above, which removes that exact object.
                            m_unsentImageList.remove(lid);
                            ui.m_image.setIsDeleted(true);

                            // Each image of the case is flagged isDeleted=1 with its own update on
                            // its id URI, not just the image shown in the row.
                            if (imagesMap.containsKey(ui.m_image.getCaseId())) {
                                List<ImageObject> sameCaseIds = imagesMap.get(ui.m_image.getCaseId());
                                for (int i = 0; i < sameCaseIds.size(); i++) {
                                    ContentValues cv = new ContentValues();
                                    cv.put("isDeleted", 1);
                                    Uri uri = Contract.ImageData.buildImageDataUri(String.valueOf(sameCaseIds.get(i).getId()));
                                    getContentResolver().update(uri, cv, null, null);
                                }
                            }
                            m_sectionAdapter.notifyDataSetChanged();
                        }

                        break;
                }
            } catch (IndexOutOfBoundsException e) {
                if (LOG) {
                    LogUtils.LOGE(LOG_TAG, e.getLocalizedMessage());
                }
            } catch (Exception e) {
                if (LOG) {
                    LogUtils.LOGE(LOG_TAG, e.getLocalizedMessage());
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Reuses the existing loader by calling startLoading. On the first call initLoader creates it
     * through onCreateLoader. Runs from onActivityCreated and from every observer change.
     */
    private void startLoader() {
        if (getLoaderManager().getLoader(LOADER_ID) != null) {
            getLoaderManager().getLoader(LOADER_ID).startLoading();
        } else {
            getLoaderManager().initLoader(LOADER_ID, null, this);
        }
    }

    private void initUi() {
        m_listView = (ListView) m_rootView.findViewById(R.id.unsentListView);
        TextView emptyView = (TextView) m_rootView.findViewById(R.id.empty_view_unsent);
        m_listView.setEmptyView(emptyView);
        // Long-pressing a row opens the context menu whose items onContextItemSelected handles.
        m_listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle("Options");
                getActivity().getMenuInflater().inflate(
                        R.menu.contextmenu, menu);

            }
        });

        // wrap the item adapter with date section headers and attach it to the list view.
        m_uploadAdapter = new UploadAdapter(getActivity());

        // Section positions passed later through setSections refer to positions in
        // m_uploadAdapter.
        m_sectionAdapter = new SectionedListAdapter(getActivity(), R.layout.list_header, m_uploadAdapter);

        m_listView.setAdapter(m_sectionAdapter);

        m_buttonUpload = (FloatingActionButton) m_rootView.findViewById(R.id.btn_UploadUnsent);
        m_buttonUpload.setOnClickListener(this);
        // Stays hidden until a load returns data; setupUploadButton toggles it after each load.
        m_buttonUpload.setVisibility(View.GONE);

        m_checkedImageList = new ArrayList<>();
    }

    /**
     * Every new row starts unchecked, which is why a rebuild cannot carry selections over.
     */
    private UploadItem uploadItemForImageObject(ImageObject imgIbj) {
        UploadItem item = new UploadItem();
        item.m_image = imgIbj;
        item.m_isChecked = false;
        return item;
    }

    /**
     * The TreeSet with ImageComparator treats images sharing a case id as equal, so add returns
     * false for all but the first. Only that first image per case, in load order, reaches the
     * list, while imagesMap gets all of them. Example: loaded [A1, B1, A2] gives map {A: [A1, A2],
     * B: [B1]} and list [A1, B1]. Null or empty input skips this and goes straight to
     * prepareSections.
     */
    private void prepareList(ArrayList<ImageObject> cdpArrayList) {
        if (cdpArrayList != null && cdpArrayList.size() > 0) {
            imagesMap = new MultiMap<>();
            ArrayList<ImageObject> copyOfCdpArrayList = new ArrayList<>();
            Set<ImageObject> copy = new TreeSet<>(new ImageComparator());
            for (ImageObject cdp : cdpArrayList) {
                imagesMap.put(cdp.getCaseId(), cdp);
                if (copy.add(cdp)) {
                    copyOfCdpArrayList.add(cdp);
                }
            }
            prepareSections(copyOfCdpArrayList);
        } else {
            prepareSections(cdpArrayList);
        }
    }

    /**
     * Removes, in place, images whose file under the home directory, case-id folder and image name
     * does not exist. imagesMap is built before this and is not filtered, so a row's count can
     * include missing files. If an exception is caught, the filtering stops at that point and
     * leaves the list partly filtered.
     */
    private void removeDeletedEntriesFromCapturedList(ArrayList<ImageObject> list) {
        try {
            if (list != null) {
                Iterator<ImageObject> iter = list.iterator();
                while (iter.hasNext()) {
                    ImageObject image = iter.next();
                    File imageFile = new File(Utils.getHomeDirectoryPath() + File.separator + image.getCaseId(), image.getImageName());
                    if (!imageFile.exists()) {
                        iter.remove();
                    }
                }
            }
        } catch (NoSuchElementException ex) {
            if (LOG)
                LogUtils.LOGE(LOG_TAG, ex.getLocalizedMessage());
        } catch (UnsupportedOperationException ex) {
            if (LOG)
                LogUtils.LOGE(LOG_TAG, ex.getLocalizedMessage());
        } catch (IllegalStateException ex) {
            if (LOG)
                LogUtils.LOGE(LOG_TAG, ex.getLocalizedMessage());
        } catch (Exception ex) {
            if (LOG)
                LogUtils.LOGE(LOG_TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Splits the rows into date sections. A header is added only the first time a capture day is
     * seen, at the index of that row. Example: capture days Mon, Tue, Mon give sections (0, Mon)
     * and (1, Tue), and the third row sits below the Tue header.
     */
    private void prepareSections(ArrayList<ImageObject> cdpArrayList) {
        if (m_unsentImageList != null) {
            m_unsentImageList.clear();
            // Nulling the list makes UploadAdapter report zero rows if the new data is null.
            m_unsentImageList = null;
        }
        if (m_checkedImageList != null) {
            m_checkedImageList.clear();
        }

        if (cdpArrayList != null) {
            // Filtering happens before the count is taken, so section indexes match positions in
            // the filtered list.
            removeDeletedEntriesFromCapturedList(cdpArrayList);
            ArrayList<SectionedListAdapter.Section> sections = new ArrayList<SectionedListAdapter.Section>();

            int count = cdpArrayList.size();
            m_unsentImageList = new ArrayList<UploadItem>(count);

            ArrayList<Long> uniqueDates = new ArrayList<Long>();
            long cdpTime;
            String day;
            for (int j = 0; j < count; j++) {
                int _count = uniqueDates.size();
                cdpTime = cdpArrayList.get(j).getCaputeTime();
                boolean found = false;
                for (int i = 0; i < _count; i++) {
                    // Each known day is compared with Utils.isSameDay, so times on the same day
                    // share one header whatever their hour.
                    if (uniqueDates.get(i) != null) {
                        if (Utils.isSameDay(cdpTime, uniqueDates.get(i).longValue())) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    uniqueDates.add(cdpTime);
                    // The header text is the capture millis formatted as a medium-length date in
                    // the default locale.
                    day = DateFormat.getDateInstance(DateFormat.MEDIUM).format(cdpTime);
                    if (LOG)
                        LogUtils.LOGD(LOG_TAG, ("new header date " + day));

                    sections.add(new SectionedListAdapter.Section(j, day));
                }

                UploadItem ui = uploadItemForImageObject(cdpArrayList.get(j));
                m_unsentImageList.add(ui);
            }

            if (m_unsentImageList.size() > 0) {
                m_uploadAdapter.notifyDataSetChanged();
            }

            SectionedListAdapter.Section[] dummy = new SectionedListAdapter.Section[sections.size()];
            // Sections are replaced wholesale on every load, and the section adapter is refreshed
            // after the item adapter.
            m_sectionAdapter.setSections(sections.toArray(dummy));
            m_sectionAdapter.notifyDataSetChanged();
        } else {
            m_sectionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Registered only on the upload button. Images are grouped by case: each ticked row
     * contributes a copy of all of its case's images from imagesMap. Ticked rows that share a case
     * id collapse into one key.
     */
    @Override
    public void onClick(View v) {
        if (m_checkedImageList != null && m_checkedImageList.size() > 0) {
            HashMap<String, ArrayList<ImageObject>> hashMap = new HashMap<>();
            ImageObject[] imgObjs = new ImageObject[m_checkedImageList.size()];

            for (int i = 0; i < m_checkedImageList.size(); i++) {
                String caseId = m_checkedImageList.get(i).m_image.getCaseId();
                ArrayList<ImageObject> imgOjsList = new ArrayList<ImageObject>();
                imgOjsList.addAll(imagesMap.get(caseId));
                hashMap.put(caseId, imgOjsList);
                imgObjs[i] = m_checkedImageList.get(i).m_image;
            }

            // The connection is checked only after the grouping. Without a connection a dialog is
            // shown and no task starts.
            if (NetworkUtils.isConnected(getActivity())) {
                // Connected to internet
                ImageUploadTask1 _uTask = new ImageUploadTask1(getActivity(), this, hashMap.size());
                _uTask.execute(hashMap);
            } else {
                // Not connected to Internet
                AcknowledgementDialog dialog = new AcknowledgementDialog(
                        getActivity(),
                        R.drawable.ic_warning_black_24dp,
                        R.string.ackNetworkErrorDialogTitle,
                        Utils.getStringForResource(getActivity(), R.string.ackNetworkErrorDialogMessage),
                        null);
                dialog.show();
            }

        } else {
            Toast.makeText(getActivity(), "Select image(s) to upload", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Visibility follows the raw loaded data, before duplicates and missing files are removed.
     */
    private void setupUploadButton(ArrayList<ImageObject> data) {
        if (data != null && data.size() > 0) {
            m_buttonUpload.setVisibility(View.VISIBLE);
        } else {
            m_buttonUpload.setVisibility(View.GONE);
        }
    }

    /**
     * Called back with the task's results. Only images flagged uploaded get an update, which sets
     * isUploaded=1 and their upload time. All updates go in one applyBatch on the contract
     * authority, and a result count different from the operation count is logged.
     */
    @Override
    public void onUploadTaskFinished(ArrayList<ImageObject> uploadedImages) {
        if (uploadedImages != null && uploadedImages.size() > 0) {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>(uploadedImages.size());
            for (ImageObject temp : uploadedImages) {
                if (temp.getIsUploaded()) {
                    ContentValues cv = new ContentValues();
                    cv.put("isUploaded", 1);
                    cv.put("uploadTime", temp.getUploadeTime());
                    Uri uri = Contract.ImageData.buildImageDataUri(String.valueOf(temp.getId()));
                    operations.add(ContentProviderOperation.newUpdate(uri).withValues(cv).build());
                }
            }

            if (operations.size() > 0) {
                try {
                    ContentProviderResult results[] = getContentResolver().applyBatch(Contract.CONTENT_AUTHORITY, operations);
                    if (results == null || results.length != operations.size()) {
                        LogUtils.LOGD(LOG_TAG, (operations.size() - results.length) + ("images not saved."));
                    }
                } catch (RemoteException e) {
                    if (LOG) {
                        LogUtils.LOGE(LOG_TAG, e.getLocalizedMessage());
                    }
                } catch (OperationApplicationException e) {
                    if (LOG) {
                        LogUtils.LOGE(LOG_TAG, e.getLocalizedMessage());
                    }
                }
            }

        }
    }

    @Override
    public Loader<ArrayList<ImageObject>> onCreateLoader(int id, Bundle args) {
        // Builds the loader with the activity context and the fixed argument shown; startLoader
        // and initLoader reach this only when no loader with LOADER_ID exists.
        return new AsyncImageDataLoader(getActivity(), 202);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ImageObject>> loader, ArrayList<ImageObject> data) {
        // The list is rebuilt before the button state is set, and both run on every load,
        // including empty or null results.
        prepareList(data);
        setupUploadButton(data);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ImageObject>> loader) {
    }

    /**
     * Holds no data of its own; every call reads the fragment's current m_unsentImageList, so
     * replacing that list only shows after a notifyDataSetChanged.
     */
    private class UploadAdapter extends BaseAdapter {
        private final LayoutInflater m_inflater;

        public UploadAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            m_inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return m_unsentImageList == null ? 0 : m_unsentImageList.size();
        }

        @Override
        public UploadItem getItem(int position) {
            // Returns null past the end; getView dereferences the item, so it expects positions
            // below getCount only.
            return (m_unsentImageList == null || m_unsentImageList.size() <= position) ? null
                    : m_unsentImageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, which onContextItemSelected reads back as an index.
            return position;
        }

        @Override
        public boolean isEmpty() {
            return m_unsentImageList == null || m_unsentImageList.isEmpty();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            final UploadItem item = getItem(position);
            Holder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) {
                holder = new Holder();
                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                convertView = m_inflater.inflate(R.layout.unsent_adapter_layout, null);
                holder.imageThumb = (ImageView) convertView.findViewById(R.id.img);
                holder.imageName = (TextView) convertView.findViewById(R.id.title);
                holder.imgCount = (TextView) convertView.findViewById(R.id.count);
                holder.captureTime = (TextView) convertView.findViewById(R.id.img_capture_time);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (Holder) convertView.getTag();
            }

            // checkbox drawable reflects the item's checked state
            if (item.m_isChecked) {
                // The ticked state is shown by swapping the button drawable rather than through
                // the CheckBox's own checked flag.
                holder.checkBox.setButtonDrawable(R.drawable.btn_check_on_holo_light);
            } else {
                holder.checkBox
                        .setButtonDrawable(R.drawable.btn_check_off_holo_light);
            }

            // The listener is replaced on every bind, because a recycled row view must toggle the
            // item it now shows.
            holder.checkBox
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            // Toggles from the item's own flag rather than the isChecked argument,
                            // keeping the item and m_checkedImageList in step.
                            if (item.m_isChecked) {
                                // checked;
                                item.m_isChecked = false;
                                m_checkedImageList.remove(item);
                                buttonView
                                        .setButtonDrawable(R.drawable.btn_check_off_holo_light);
                            } else {
                                // unchecked
                                item.m_isChecked = true;
                                m_checkedImageList.add(item);
                                buttonView
                                        .setButtonDrawable(R.drawable.btn_check_on_holo_light);
                            }

                        }
                    });

            // Bind the data efficiently with the holder.
            if (item.m_image.isVideo()) {
                // Video thumbnails are built on the calling thread at micro size, while still
                // images are loaded from the same file path by Picasso.
                String path = "/sdcard/ezGeoCapture/" + item.m_image.getCaseId() + File.separator + item.m_image.getImageName();
                Bitmap bThumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
                holder.imageThumb.setImageBitmap(bThumb);
            } else {
                String path = "/sdcard/ezGeoCapture/" + item.m_image.getCaseId() + File.separator + item.m_image.getImageName();
                Picasso.with(getActivity()).load(new File(path)).into(holder.imageThumb);
            }
            holder.imageName.setText(item.m_image.getImageName());
            if (imagesMap != null && imagesMap.size() > 0) {
                // Shows how many images the row's case has in imagesMap, which can exceed one
                // because duplicates were dropped from the list.
                holder.imgCount.setText("" + imagesMap.get(item.m_image.getCaseId()).size());
            }
            holder.captureTime.setText(Utils.getDateTimeStringForMillis(item.m_image.getCaputeTime()));

            // Tapping the thumbnail opens CaseInfoActivity with all images of the case and its
            // case id.
            holder.imageThumb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CaseInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("imgList", (Serializable) imagesMap.get(item.m_image.getCaseId()));
                    bundle.putString("caseId", item.m_image.getCaseId());
                    intent.putExtra("CaseData", bundle);
                    startActivity(intent);
                }
            });

            return convertView;
        }

    }

    /**
     * Row view references stored as the row's tag, so recycled rows skip findViewById.
     */
    private static class Holder {
        public ImageView imageThumb;
        public TextView imageName;
        public TextView imgCount;
        public TextView captureTime;
        public CheckBox checkBox;
    }

    /**
     * Pairs an image with its ticked state. It declares no equals, so remove(item) on the lists
     * removes that exact instance.
     */
    class UploadItem {
        ImageObject m_image;
        boolean m_isChecked;
    }

    /**
     * Orders by case id alone, so images sharing a case id compare as equal; a null case id throws
     * NullPointerException from compareTo.
     */
    public class ImageComparator implements Comparator<ImageObject>{
        @Override
        public int compare(ImageObject cdp1, ImageObject cdp2) {
            return cdp1.getCaseId().compareTo(cdp2.getCaseId());
        }
    }
}
