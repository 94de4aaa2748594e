/*
 * Shows the details of one case: a swipeable pager of its photos and videos read from the case
 * folder, the file name of the current page, and a latitude and longitude read from one photo's
 * EXIF data. onCreate unpacks the item list and case id from the launching intent. initUI then
 * builds the views and location rows, and iniListeners wires the floating button and page
 * indicator, in that order because the listeners use views that initUI looks up. When a network
 * connection exists, the floating button passes the same item list on to the map screen.
 * onUploadTaskFinished receives upload results, marks the uploaded items in the content provider
 * in one batch and closes the screen.
 */
package com.dornera.ezgeocapture.home;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.dornera.ezgeocapture.home.R;
import com.dornera.ezgeocapture.backgroundtask.ImageUploadTask;
import com.dornera.ezgeocapture.content.Contract;
import com.dornera.ezgeocapture.map.ShowOnMapActivity;
import com.dornera.ezgeocapture.model.ImageObject;
import com.dornera.ezgeocapture.ui.widgets.CirclePageIndicator;
import com.dornera.ezgeocapture.ui.widgets.FloatingActionButton;
import com.dornera.ezgeocapture.utils.GeoExifData;
import com.dornera.ezgeocapture.utils.LogUtils;
import com.dornera.ezgeocapture.utils.NetworkUtils;
import com.dornera.ezgeocapture.utils.Utils;
import com.dornera.ezgeocapture.widget.dialog.AcknowledgementDialog;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CaseInfoActivity extends AppCompatActivity implements ImageUploadTask.ImageUploadTaskListener
{
    private static final String LOG_TAG = LogUtils.makeLogTag("CaseInfoActivity");
    private final static boolean LOG = true;
    private Toolbar mToolbar;
    private LinearLayout m_infoContainerLayout;

    private ViewPager m_headerPager;
    private TextView m_txtImgName;
    private FloatingActionButton m_buttonUpload;

    private ImageObject m_imgObject;
    /**
     * Path of the file whose EXIF supplies the location rows, and the case folder name under the
     * fixed /sdcard/ezGeoCapture root.
     */
    private String m_imagePath,m_caseId;
    /**
     * Stays null when the file cannot be opened, and initUI checks for that before reading tags.
     */
    private ExifInterface m_exif;
    private GeoExifData m_geoData;
    /**
     * Items of the case in pager order; the adapter, the title on page change and the map screen
     * all read this list.
     */
    List<ImageObject> imgList;
    ImagesPagerAdapter imgAdapter;
    CirclePageIndicator indicator;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_info);
        // Extras are expected as a nested bundle under "CaseData" holding "imgList" and "caseId".
        // initUI calls imgList.size(), so any launch of this screen has to carry the list.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            //get data via the key
            bundle = bundle.getBundle("CaseData");
            imgList = (ArrayList<ImageObject>)bundle.getSerializable("imgList");
            m_caseId  = bundle.getString("caseId");
        }
        // initUI must run before iniListeners because the listeners attach to the button and
        // indicator that it looks up.
        initUI();
        iniListeners();
    }

    private void initUI() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        setSupportActionBar(mToolbar);
        mToolbar.setBackgroundColor(Color.TRANSPARENT);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Case Details");

        m_infoContainerLayout = (LinearLayout) findViewById(R.id.container);
        m_headerPager = (ViewPager) findViewById(R.id.pager);
        m_txtImgName = (TextView) findViewById(R.id.img_name);
        m_buttonUpload = (FloatingActionButton) findViewById(R.id.fab);

        // The adapter reads imgList directly, so the list must already be set from the intent.
        imgAdapter = new ImagesPagerAdapter(this);

        m_headerPager.setAdapter(imgAdapter);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(m_headerPager);

        // Use the first non-video item for the location details
        int temp = 0;
        // Example: for video, video, photo the loop stops at j = 2. If every item is a video, temp
        // stays 0 and the first video's file is used for the EXIF read.
        for (int j = 0; j < imgList.size(); j++) {
            if (!imgList.get(j).isVideo()) {
                temp = j;
                break;
            }
        }
        // Builds the path from the fixed root, the case id folder and the item's file name.
        m_imagePath = "/sdcard/ezGeoCapture/"+m_caseId + File.separator + imgList.get(temp).getImageName();

        try {
            // A read failure is only printed; m_exif stays null and the rows below fall back to
            // "---".
            m_exif = new ExifInterface(m_imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // GeoExifData is built from m_exif even when the ExifInterface constructor above threw; it
        // then holds no position.
        m_geoData = new GeoExifData(m_exif);
        // The title shows the file name with its folder and extension removed.
        m_txtImgName.setText(Utils.removeExtension(new File(m_imagePath).getName()));

        // A coordinate is shown only when the EXIF was read and holds its tag, otherwise "---". The
        // value is stored times 1E6, so 12971598 is shown as 12.971598. Icon id 0 leaves the row
        // without an icon.
        m_infoContainerLayout.addView(getItemView(0, "Lattitude",
                m_exif == null || m_exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) ==null?"---":String.valueOf(m_geoData.getLatitudeE6() / 1E6)));
        m_infoContainerLayout.addView(getItemView(0, "Longitude",
                m_exif == null || m_exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) ==null?"---":String.valueOf(m_geoData.getLongitudeE6() / 1E6)));

    }

    private void iniListeners()
    {
        // The button opens the map screen with the whole item list, in the same "CaseData" bundle
        // layout this screen reads. When offline it only shows a toast.
        m_buttonUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (NetworkUtils.isConnected(CaseInfoActivity.this)) {
                    Intent showMapIntent = new Intent(getApplicationContext(), ShowOnMapActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("imgList" ,(Serializable) imgList );
                    showMapIntent.putExtra("CaseData", bundle);
                    startActivity(showMapIntent);
                } else {
                    Toast.makeText(CaseInfoActivity.this, "You are not connected to any Wi-fi/Gprs connection.", Toast.LENGTH_SHORT).show();

                }
            }
        });
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int pos) {
                // Rebuilds the name for the selected page from m_caseId and that item's file name,
                // so the title follows the pager; File only serves to strip the folder part.
                m_txtImgName.setText(Utils.removeExtension(new File("/sdcard/ezGeoCapture/"
                        + m_caseId + File.separator  + imgList.get(pos).getImageName()).getName()));

            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    /**
     * Wraps m_imgObject in a one-element array for the background upload task. This activity is
     * both the context and the listener, so results come back in onUploadTaskFinished. When
     * offline, an acknowledgement dialog with no callback is shown instead.
     */
    private void onUploadClick()
    {
        ImageObject[] images = new ImageObject[1];
        images[0] = m_imgObject;

        if(NetworkUtils.isConnected(this)) {
            final ImageUploadTask uploadTask = new ImageUploadTask(this, this, images.length);
            uploadTask.execute(images);
        }
        else
        {
            final AcknowledgementDialog acknowledgeDialog = new AcknowledgementDialog(this,
                    R.drawable.ic_warning_black_24dp,
                    R.string.ackNetworkErrorDialogTitle,
                    Utils.getStringForResource(this, R.string.ackNetworkErrorDialogMessage),
                    null);
            acknowledgeDialog.show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The toolbar's up arrow behaves like the back key.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private View getItemView(final int id, final String key, final String value)
    {
        // Inflated without a parent, so the row takes its layout parameters from the container it
        // is added to.
        final View infoItemView = getLayoutInflater().inflate(R.layout.detail_section_item, null, false);

        final ImageView icon = (ImageView) infoItemView.findViewById(R.id.icon);
        final TextView txtKey = (TextView) infoItemView.findViewById(R.id.key);
        final TextView txtValue = (TextView) infoItemView.findViewById(R.id.value);

        icon.setImageResource(id);
        txtKey.setText(key);
        txtValue.setText(value);

        // Only rows whose key matches one of these contact labels get clickable links; the
        // location rows added in initUI do not match.
        if(key.equals("Email") || key.endsWith("WebPage") || key.equals("Mobile") || key.equals("Work") || key.equals("Home"))
            Linkify.addLinks(txtValue, Linkify.ALL);

        return infoItemView;
    }

    @Override
    public void onUploadTaskFinished(final ArrayList<ImageObject> images) {
        // A null or empty result does nothing and leaves the screen open.
        if(images != null && images.size() > 0)
        {
            final ArrayList<ContentProviderOperation> batchOperation = new ArrayList<>(images.size());

            for ( ImageObject o : images) {
                // Only items the task reports as uploaded get an update, which sets isUploaded to
                // 1 and stores the upload time on the row addressed by the item id.
                if (o.getIsUploaded()) {
                    final ContentValues values = new ContentValues();
                    values.put("isUploaded", 1);
                    values.put("uploadTime", o.getUploadeTime());
                    Uri uri = Contract.ImageData.buildImageDataUri(String.valueOf(o.getId()));
                    final ContentProviderOperation op = ContentProviderOperation.newUpdate(uri).withValues(values).build();
                    batchOperation.add(op);
                }
            }
            if (batchOperation.size( ) > 0) {
                try {
                    // All updates go to the provider in one applyBatch call. A shorter result
                    // array is logged with the number of missing updates: 3 operations with 2
                    // results logs 1.
                    final ContentProviderResult [ ] result = getContentResolver( ).
                            applyBatch(Contract.CONTENT_AUTHORITY, batchOperation);
                    if (result == null || result.length != batchOperation.size( ))
                        LogUtils.LOGD(LOG_TAG, ( batchOperation.size( ) - result.length ) + "images not saved.");
                } catch (final RemoteException e) {
                    // Batch failures are only logged and do not prevent finish below.
                    LogUtils.LOGE(LOG_TAG, e.getLocalizedMessage( ));
                } catch (final OperationApplicationException e) {
                    LogUtils.LOGE(LOG_TAG, e.getLocalizedMessage( ));
                }
            }

            // Closes the screen whenever a non-empty result arrived, whether or not the batch
            // succeeded.
            finish();
        }
    }

    /**
     * Pages one view per entry of imgList. instantiateItem adds the inflated view to the pager and
     * returns it as the page key; isViewFromObject compares that key by identity, and destroyItem
     * removes it.
     */
    class ImagesPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        public ImagesPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public int getCount() {
            return imgList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The cast requires the root of the pager_item layout to be a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);

            ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView);
            ImageView imgPlay = (ImageView)itemView.findViewById(R.id.VideoPreviewPlayButton);
            // Videos show a micro-size thumbnail built from the item's own case id folder, with
            // the play button visible. Photos are loaded by Picasso from the m_caseId folder, and
            // the button is hidden.
            if ( imgList.get(position).isVideo() ) {
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail("/sdcard/ezGeoCapture/"+imgList.get(position).getCaseId()
                        + File.separator + imgList.get(position).getImageName(), MediaStore.Images.Thumbnails.MICRO_KIND);
                imageView.setImageBitmap(bitmap);
                imgPlay.setVisibility(View.VISIBLE);
            }else {
                Picasso.with(mContext).load(new File("/sdcard/ezGeoCapture/" +m_caseId+ File.separator  + imgList.get(position).getImageName())).into(imageView);
                imgPlay.setVisibility(View.GONE);
            }

            // The listener is set on every page, but the button is only visible for videos.
            imgPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String videoPath = "/sdcard/ezGeoCapture/" + imgList.get(position).getCaseId()
                            + File.separator + imgList.get(position).getImageName();
                    playVideo(videoPath);
                }
            });
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }
    }
    /**
     * Hands the video file path to the player screen under the "videoPath" extra.
     */
    private void playVideo(String videoPath) {
        Intent videoPlaybackActivity = new Intent(CaseInfoActivity.this, VideoPlayerActivity.class);
        videoPlaybackActivity.putExtra("videoPath", videoPath);
        startActivity(videoPlaybackActivity);
    }

}
