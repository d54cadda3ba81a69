/*
 * Shows the details of one remote audio file whose ID arrives in the "fileID" intent extra, and
 * offers playlist, playback and download actions for it. When the device is online, onCreate wires
 * the views and helpers and then calls getFileInfo, which fetches the file's JSON metadata.
 * parseInfo checks that the file is audio/mpeg, fills the two info tables, builds a sanitized
 * filename and adds the floating menu buttons. The preview and thumbnail URLs come from separate
 * signed requests that read a redirect's Location header, and setThumb expands the app bar and
 * tints the system bars from the image. previewUrl, title, filename, thumbnailUrl and mimeType are
 * shared between these asynchronous callbacks and the button handlers, and any failure to load or
 * validate the metadata closes the screen with a toast.
 */
package com.dalnetor.download.free.lagu.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.c.CbJsonMod;
import com.dalnetor.download.free.lagu.c.CcNetMod;
import com.dalnetor.download.free.lagu.c.CdSmartMod;
import com.dalnetor.download.free.lagu.d.DbAturan;
import com.dalnetor.download.free.lagu.d.DcInterceptorNett;
import com.dalnetor.download.free.lagu.d.DdNetInterface;
import com.dalnetor.download.free.lagu.d.DfPector;
import com.dalnetor.download.free.lagu.d.DgRowTab;
import com.dalnetor.download.free.lagu.e.EdSaveDataBase;
import com.dalnetor.download.free.lagu.e.EfSaveMod;
import com.dalnetor.download.free.lagu.e.EgSaveProses;
import com.dalnetor.download.free.lagu.e.EhSavingServices;
import com.dalnetor.download.free.lagu.f.FaDilogSelectPlaylis;
import com.dalnetor.download.free.lagu.f.FePlaylistDataBase;
import com.dalnetor.download.free.lagu.g.GcUtamaPlaylistDatabase;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.InputStream;
import java.util.Iterator;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AjViewMusic extends AaActiHead
{
    private ImageView imageThumb;
    /**
     * context and activity both hold this activity, so anonymous listeners and callbacks can reach
     * it without writing AjViewMusic.this.
     */
    private Context context;
    private Activity activity;
    private DisplayMetrics metrics;
    /**
     * tableLayout takes the general rows (name, date, type), while tableLayoutid3 stays hidden
     * unless the response carries an "id3" object.
     */
    private TableLayout tableLayout,tableLayoutid3;
    private DgRowTab tabRow;
    /**
     * formatter and timeZone come from CdSmartMod in onCreate, and parseInfo uses them to parse
     * and print the "modified" timestamp.
     */
    private DateTimeFormatter formatter;
    private DateTimeZone timeZone;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private Toolbar toolbar;
    private AppBarLayout appbarLayout;
    private FloatingActionMenu optionMenu;
    private CoordinatorLayout coordinatorLayout;
    private Resources resources;
    private NestedScrollView nestedScroll;
    private LinearLayout adtop,adbottom;
    private TextView txtTitle,id3;
    private CircularProgressBar progressBar;
    /**
     * previewUrl is set either straight from the metadata JSON or later by getPreview's callback,
     * so it can still be null when a menu button is tapped. filename is only built when the
     * metadata has a "name".
     */
    private String previewUrl,title="",filename,fileID,mimeType;
    /**
     * Defaults to an empty string rather than null, so the playlist row, the player intent and the
     * download record get "" when the metadata has no thumbnail.
     */
    private String thumbnailUrl="";
    private CcNetMod netUtils;
    private DbAturan preference;
    private CbJsonMod jUtil;
    private FePlaylistDataBase playlistDB;
    private EfSaveMod downloadUtils;
    private EdSaveDataBase downloadDB;
    private GcUtamaPlaylistDatabase mainPlayListDB;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call below, or every lookup returns
        // null.
        setContentView(R.layout.vview_music);
        context = this;activity = this;resources = getResources();
        toolbar = findViewById(R.id.toolbar);
        // The title is set before setSupportActionBar so the support action bar starts with it.
        // The file's real name replaces it once the metadata arrives.
        toolbar.setTitle(resources.getString(R.string.aob_page_music_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        metrics = new DisplayMetrics();
        // The real screen size is captured here because setThumb later uses a third of
        // heightPixels as the scroll offset for tall images.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        netUtils = new CcNetMod(this);
        preference = new DbAturan(this);
        jUtil = new CbJsonMod();
        CdSmartMod smartMod = new CdSmartMod(this);
        downloadUtils = new EfSaveMod(this);
        downloadDB = new EdSaveDataBase(this);
        playlistDB = new FePlaylistDataBase(this);
        mainPlayListDB = new GcUtamaPlaylistDatabase(this);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // The app bar starts collapsed without animation, and only setThumb expands it once a
        // thumbnail bitmap is available.
        appbarLayout = findViewById(R.id.appbarLayout);appbarLayout.setExpanded(false, false);
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        collapsingToolbarLayout.setTitleEnabled(false);
        View connection = findViewById(R.id.connection);
        imageThumb = findViewById(R.id.imageThumb);nestedScroll = findViewById(R.id.nestedScroll);
        LinearLayout adView = findViewById(R.id.adView);progressBar = findViewById(R.id.progressBar);
        txtTitle = findViewById(R.id.txtTitle);adtop = findViewById(R.id.adtop);
        adbottom = findViewById(R.id.adbottom);tableLayout = findViewById(R.id.tableLayout);
        tableLayoutid3 = findViewById(R.id.tableLayoutid3);
        id3 = findViewById(R.id.id3);
        ViewGroup infoCard = findViewById(R.id.cardViewInfo);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        optionMenu = findViewById(R.id.optionMenu);optionMenu.setAnimated(false);optionMenu.setClosedOnTouchOutside(true);
        Drawable menuIcon = new DfPector().getDrawable(this,resources, R.drawable.ic_option_menu);
        optionMenu.getMenuIconView().setImageDrawable(menuIcon);
        // The formatter depends on the time zone, so the time zone has to be obtained first.
        timeZone = smartMod.timeZone();formatter = smartMod.formatter(timeZone);
        tabRow = new DgRowTab(inflater,infoCard);
        // When offline, only the connection view is shown, the scroll content is hidden, and no
        // request is ever made, so nothing else on the screen fills in.
        if (!netUtils.isOnline()) {connection.setVisibility(View.VISIBLE);nestedScroll.setVisibility(View.GONE);}
        else
        {
            adSaktis.smartBanner(adView);
            adSaktis.getInterstitial();
            // fileID must be read before getFileInfo, because every request path and database key
            // in this class is built from it.
            fileID = getIntent().getStringExtra("fileID");
            getFileInfo();
        }
    }

    private void getFileInfo()
    {
        progressBar.setVisibility(View.VISIBLE);
        // The addFields query asks for exif and id3 blocks. parseInfo reads only "id3" and ignores
        // the rest.
        String path = "/v1_1/files/"+fileID+"?addFields=exif,id3&locale=en-US";
        String serverUrl = netUtils.serverUrl();
        String url = serverUrl+path;
        // The Authorization value is computed over the full URL, path and query included, so url
        // must be complete before oauth is called.
        String oAuth = netUtils.oauth(url);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version",preference.getXclient());
        params.put("Authorization",oAuth);
        OkHttpClient.Builder builder = netUtils.builder();
        // DcInterceptorNett receives the header map (client version plus authorization) and is
        // added to a builder that netUtils creates for this call alone.
        builder.addInterceptor(new DcInterceptorNett(params));
        // Redirects are not followed, so a redirect response reaches onResponse as it is and is
        // not silently replaced by its target.
        builder.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(),builder);
        DdNetInterface api = retrofit.create(DdNetInterface.class);
        // The absolute url is handed to fourApi, while the Retrofit base URL is only the server
        // root.
        Call<String> retroCall = api.fourApi(url);
        retroCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                // netUtils.getBody may return null. In that case isFail stays true and the screen
                // closes with an empty detail message.
                String info = "",jBody = netUtils.getBody(response);
                boolean isFail = true;
                if (jBody != null)
                {
                    try {
                        JSONObject jsonObject = new JSONObject(jBody);
                        // An "id" key is what marks a successful metadata body. Anything else is
                        // treated as an error object.
                        if (jUtil.has(jsonObject,"id"))
                        {
                            parseInfo(jsonObject);
                            isFail = false;
                        }
                        else
                        {
                            // Builds the error detail from "message" and "code". For example, a
                            // body with message "Not found" and code 404 gives "Not found\nCode :
                            // 404", which is put into the invalid-file message.
                            if (jUtil.has(jsonObject,"message")) info += jsonObject.getString("message");
                            if (jUtil.has(jsonObject,"code")) info += "\nCode : "+jsonObject.getString("code");
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                }
                // isFail is also left true when the JSON is malformed, because the catch block
                // only prints the stack trace.
                if (isFail)
                {
                    showInfo(resources.getString(R.string.joi_page_music_invalid,info));
                    finish();
                    overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
                }
            }
            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                showInfo(resources.getString(R.string.joi_page_music_invalid,""));
                finish();
                overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
            }
        });
    }
    /**
     * Everything here runs on the main thread inside the Retrofit callback, so views can be
     * changed directly. Any JSONException falls through to the catch block, which closes the
     * screen.
     */
    private void parseInfo(JSONObject jsonObject)
    {
        try {
            if (jUtil.has(jsonObject,"mimeType"))
            {
                mimeType = jsonObject.getString("mimeType");
                // Only audio/mpeg, in any letter case, is accepted. Any other MIME type is named
                // in the toast and the activity finishes before any view is made visible.
                if (!StringUtils.equalsIgnoreCase(mimeType,"audio/mpeg"))
                {
                    showInfo(resources.getString(R.string.joi_page_music_invalid,mimeType));
                    finish();
                    overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
                    return;
                }
            }
            else
            {
                showInfo(resources.getString(R.string.joi_page_music_invalid,""));
                finish();
                overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
                return;
            }

            // The content and the floating menu are made visible only after the MIME check has
            // passed.
            nestedScroll.setVisibility(View.VISIBLE);
            optionMenu.setVisibility(View.VISIBLE);
            adSaktis.fbBanner50(adtop);
            if (jUtil.has(jsonObject,"name"))
            {
                title = jsonObject.getString("name");
                toolbar.setTitle(title);txtTitle.setText(title);
                tableLayout.addView(tabRow.add(resources.getString(R.string.yt9_page_music_name),title));
                // The extension is taken from the original name before sanitizing, so characters
                // inside it are kept as they are and are not replaced with underscores.
                String extension = FilenameUtils.getExtension(title);
                filename = FilenameUtils.getBaseName(title);
                filename = filename.replaceAll("[|?*<\":>+\\[\\]/']","_");
                // The second pattern replaces everything except ASCII letters, digits, dot and
                // hyphen, so spaces and non-Latin letters also become "_". For example, fileID
                // "ABC" and name "My Song (Live).mp3" give "ABC_My_Song__Live_.mp3".
                filename = filename.replaceAll("[^a-zA-Z0-9.-]", "_");
                filename = fileID+"_"+filename;
                // The 100-character limit covers the fileID prefix plus the base name only. The
                // dot and extension are added after truncation, so the final name can be longer
                // than 100.
                if (filename.length() > 100)
                {
                    filename = filename.substring(0,100);
                }
                filename = filename+"."+extension;
            }
            if (jUtil.has(jsonObject,"thumbnailUrl"))
            {
                thumbnailUrl = jsonObject.getString("thumbnailUrl");
                // setUpThumb starts an asynchronous lookup, so the thumbnail appears after the
                // rest of this method has finished.
                setUpThumb();
            }
            if (jUtil.has(jsonObject,"modified"))
            {
                // Joda's DateTime parses the "modified" string as an ISO-8601 value and shows it
                // in the zone from CdSmartMod.
                DateTime dateTime = new DateTime(jsonObject.getString("modified"), timeZone);
                tableLayout.addView(tabRow.add(resources.getString(R.string.w2o_page_music_date),formatter.print(dateTime)));
            }
            // The type row is added unconditionally. mimeType is guaranteed non-null here by the
            // check at the top of this method.
            tableLayout.addView(tabRow.add(resources.getString(R.string.rdi_page_music_type),mimeType));
            boolean hasId3 = false;
            if (jUtil.has(jsonObject,"id3"))
            {
                id3.setVisibility(View.VISIBLE);
                id3.setText(resources.getString(R.string.kdz_page_music_id3));
                tableLayoutid3.setVisibility(View.VISIBLE);
                JSONObject jsonId3 = jsonObject.getJSONObject("id3");
                // Rows follow the order in which JSONObject returns the id3 keys, and that order
                // is not guaranteed to match the server's order.
                Iterator<String> iter = jsonId3.keys();
                while (iter.hasNext())
                {
                    String key = iter.next();
                    String value = jsonId3.getString(key);
                    // Empty values and the literal "0" are skipped, so fields the server reports
                    // as unset produce no row.
                    if (value.length() != 0)
                    {
                        if (!StringUtils.equals(value,"0"))
                        {
                            // Key names are shown with only the first letter upper-cased, so
                            // "artist" becomes "Artist". Only samplerate is renamed, to "Sample
                            // Rate".
                            String k = StringUtils.capitalize(key);
                            String v = value;
                            if ("bitrate".equals(key))
                            {
                                v += " kbps";
                            }
                            // A year shorter than four characters, such as "98", is blanked, and
                            // the isEmpty check below then drops the row.
                            if ("year".equals(key) && value.length() < 4)
                            {
                                v = "";
                            }
                            if ("samplerate".equals(key))
                            {
                                k = "Sample Rate";
                            }
                            if ("length".equals(key))
                            {
                                // "length" is read as milliseconds and shown as elapsed time. For
                                // example, 245000 becomes 245 seconds and is displayed as "04:05".
                                v = DateUtils.formatElapsedTime(Long.parseLong(v) / 1000);
                            }
                            if (!TextUtils.isEmpty(v))
                            {
                                tableLayoutid3.addView(tabRow.add(k,v));
                            }
                        }
                    }
                }
                hasId3 = true;
            }
            // The bottom slot always becomes visible. It gets fbBanner250 when there is no id3
            // table and fbBanner50 when there is one.
            if (!hasId3)
            {
                adbottom.setVisibility(View.VISIBLE);
                adSaktis.fbBanner250(adbottom);
            }
            else
            {
                adbottom.setVisibility(View.VISIBLE);
                adSaktis.fbBanner50(adbottom);
            }
            if (jUtil.has(jsonObject,"previewUrl"))
            {
                previewUrl = jsonObject.getString("previewUrl");
            }
            else
            {
                // getPreview fills previewUrl asynchronously, so the buttons built below can run
                // before it finishes. They each check previewUrl and show the not-found toast
                // while it is still null or empty.
                getPreview();
            }
            FloatingActionButton play_to_list = new FloatingActionButton(this);
            Drawable playlsit = new DfPector().getDrawable(this,resources,R.drawable.ic_playlist_add);
            play_to_list.setImageDrawable(playlsit);
            play_to_list.setButtonSize(FloatingActionButton.SIZE_MINI);
            play_to_list.setColorNormal(ContextCompat.getColor(this, R.color.efab));
            play_to_list.setLabelText(resources.getString(R.string.csg_page_music_add_pls));
            play_to_list.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The menu action runs only when showInterstitial returns false. When it
                    // returns true, the tap does nothing else and the user has to tap again.
                    if (!adSaktis.showInterstitial())
                    {
                        optionMenu.close(true);
                        if (previewUrl == null || previewUrl.isEmpty())
                        {
                            showInfo(resources.getString(R.string.d2i_page_music_download_url_not_found));
                        }
                        else
                        {
                            // The playlist picker reports the chosen ID back through onSelect,
                            // which passes it to savePlaylist.
                            FaDilogSelectPlaylis playlist = new FaDilogSelectPlaylis(context);
                            playlist.setSelectListener(new FaDilogSelectPlaylis.SelectListener() {
                                @Override
                                public void onSelect(int playlistID)
                                {
                                    savePlaylist(playlistID);
                                }
                            });
                            playlist.show();
                        }
                    }
                }
            });
            optionMenu.addMenuButton(play_to_list);
            FloatingActionButton playPreview = new FloatingActionButton(this);
            Drawable play = new DfPector().getDrawable(this,resources,R.drawable.ic_play);
            playPreview.setImageDrawable(play);
            playPreview.setButtonSize(FloatingActionButton.SIZE_MINI);
            playPreview.setColorNormal(ContextCompat.getColor(this, R.color.efab));
            playPreview.setLabelText(resources.getString(R.string.wjd_page_music_play));
            playPreview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (!adSaktis.showInterstitial())
                    {
                        optionMenu.close(true);
                        if (previewUrl == null || previewUrl.isEmpty())
                        {
                            showInfo(resources.getString(R.string.d2i_page_music_download_url_not_found));
                        }
                        else
                        {
                            // The player gets the ID under the key "fileId" (lowercase d), unlike
                            // the "fileID" key this activity reads, so the key must match what
                            // AfMusicPlayers expects. The player is given no previewUrl, only the
                            // ID, title and thumbnail.
                            Intent intent = new Intent(context,AfMusicPlayers.class);
                            intent.putExtra("fileId",fileID);
                            intent.putExtra("title",title);
                            intent.putExtra("thumbnailUrl",thumbnailUrl);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
                        }
                    }
                }
            });
            optionMenu.addMenuButton(playPreview);
            // The download button is added only when preference.isGhost() is false. The playlist
            // and play buttons are always added.
            if (!preference.isGhost())
            {
                FloatingActionButton downloadMusic = new FloatingActionButton(this);
                Drawable down = new DfPector().getDrawable(this,resources,R.drawable.ic_download_white);
                downloadMusic.setImageDrawable(down);
                downloadMusic.setButtonSize(FloatingActionButton.SIZE_MINI);
                downloadMusic.setColorNormal(ContextCompat.getColor(this, R.color.efab));
                downloadMusic.setLabelText(resources.getString(R.string.lw4_page_music_download));
                optionMenu.addMenuButton(downloadMusic);
                downloadMusic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!adSaktis.showInterstitial())
                        {
                            optionMenu.close(true);
                            // setDownload itself checks for an existing download and for a missing
                            // previewUrl.
                            setDownload();
                        }
                    }
                });
            }
            // The menu is opened once all buttons are in place, so the user sees the available
            // actions at once.
            optionMenu.open(true);
            new AhRatings(this);
        }
        catch (JSONException e)
        {
            showInfo(resources.getString(R.string.joi_page_music_invalid,""));
            finish();
            overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
        }
    }
    /**
     * Adds the current file to the chosen playlist unless the fileID is already in it. If the
     * insert succeeds and the playlist has no thumbnail yet, this track's thumbnailUrl becomes the
     * playlist cover, so the first track added sets the cover.
     */
    private void savePlaylist(int playlistID)
    {
        if (playlistDB.exists(fileID,playlistID))
        {
            showInfo(resources.getString(R.string.vfm_page_music_exists_in_pls));
        }
        else
        {
            boolean addrow = playlistDB.add(playlistID,fileID,title,thumbnailUrl);
            if (addrow)
            {
                showInfo(resources.getString(R.string.t1p_page_music_pls_success));
                String thumb = mainPlayListDB.getThumb(playlistID);
                // A null or empty stored thumb both mean "no cover", so an existing cover is never
                // overwritten.
                if (thumb == null || thumb.isEmpty())
                {
                    mainPlayListDB.updateThumb(playlistID,thumbnailUrl);
                }
            }
            else
            {
                showInfo(resources.getString(R.string.a17_page_music_pls_failed));
            }
        }
    }
    /**
     * When downloadUtils already knows this fileID, the EgSaveProses dialog is shown without
     * starting anything. Otherwise a record is written to downloadDB first, and the service is
     * started only if downloadUtils.validator accepts that record. The dialog is shown in both
     * branches.
     */
    private void setDownload()
    {
        boolean downloadExist = downloadUtils.exists(fileID);
        if (downloadExist)
        {
            new EgSaveProses(activity,fileID).show();
        }
        else
        {
            if (previewUrl == null || previewUrl.isEmpty())
            {
                showInfo(resources.getString(R.string.d2i_page_music_download_url_not_found));
                return;
            }
            // The record holds the sanitized filename from parseInfo, the preferred save path and
            // tree URI, the thumbnail and the MIME type, so this must run after parseInfo.
            downloadDB.add(fileID, filename, previewUrl, preference.getSavePath(), preference.getTreeUri(), 0L, thumbnailUrl, mimeType);
            boolean isValid = downloadUtils.validator(fileID);
            if (isValid)
            {
                Intent service = new Intent(context, EhSavingServices.class);
                // The service is started with the DOWNLOAD_START action and the fileID, and reads
                // the rest from the record written above.
                service.setAction(EhSavingServices.DOWNLOAD_START);
                service.putExtra("fileID", fileID);
                startService(service);
            }
            new EgSaveProses(activity,fileID).show();
        }
    }
    /**
     * Resolves the audio URL when the metadata has no "previewUrl". The preview endpoint answers
     * with a redirect, and because redirects are not followed, its Location header holds the
     * target.
     */
    private void getPreview()
    {
        progressBar.setVisibility(View.VISIBLE);
        String path = "/v1_2/files/"+fileID+"/preview?locale=en-US";
        String serverUrl = netUtils.serverUrl();
        String url = serverUrl+path;
        String oAuth = netUtils.oauth(url);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version",preference.getXclient());
        params.put("Authorization",oAuth);
        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new DcInterceptorNett(params));
        builder.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(),builder);
        DdNetInterface api = retrofit.create(DdNetInterface.class);
        Call<String> retroCall = api.fourApi(url);
        retroCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                String value = response.headers().get("Location");
                // Only an absolute http or https Location is accepted. In every other case, a
                // failed call included, previewUrl stays unset and the buttons keep showing the
                // not-found message.
                if (value != null && !value.isEmpty() && StringUtils.startsWith(value,"http"))
                {
                    previewUrl = value;
                }
            }
            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Asks the thumbnails endpoint for the small ("sm") image in the same signed, non-redirecting
     * way as getPreview, and passes the Location target to getThumb.
     */
    private void setUpThumb()
    {
        progressBar.setVisibility(View.VISIBLE);
        String path = "/v1_2/files/"+fileID+"/thumbnails/sm";
        String serverUrl = netUtils.serverUrl();
        String url = serverUrl+path;
        String oAuth = netUtils.oauth(url);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version",preference.getXclient());
        params.put("Authorization",oAuth);
        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new DcInterceptorNett(params));
        builder.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(),builder);
        DdNetInterface api = retrofit.create(DdNetInterface.class);
        Call<String> retroCall = api.fourApi(url);
        retroCall.enqueue(new retrofit2.Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                String value = response.headers().get("Location");
                if (value != null && !value.isEmpty() && StringUtils.startsWith(value,"http"))
                {
                    getThumb(value);
                }
                else
                {
                    // If there is no usable Location, or the call fails, getThumb falls back to
                    // the thumbnailUrl from the metadata.
                    getThumb(thumbnailUrl);
                }
            }
            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                getThumb(thumbnailUrl);
            }
        });
    }
    /**
     * Loads url into a bitmap with Glide, caching both source and decoded data on disk. A
     * successful load goes to setThumb, and a failed one triggers getThumbSecond.
     */
    public void getThumb(String url)
    {
        try
        {
            RequestOptions requestOption = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL);
            Glide.with(this)
                    .asBitmap()
                    .load(url)
                    .apply(requestOption)
                    .listener(new RequestListener<Bitmap>()
                    {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e,
                                                    Object model, Target<Bitmap> target,
                                                    boolean isFirstResource)
                        {
                            getThumbSecond();
                            // Returning false lets Glide go on with its normal failure handling
                            // after the fallback has been started.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model,
                                                       Target<Bitmap> target, DataSource dataSource,
                                                       boolean isFirstResource)
                        {
                            // Returning false lets the SimpleTarget below receive the bitmap.
                            return false;
                        }
                    }).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition)
                {
                    setThumb(resource);
                }
            });
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Second attempt for the metadata thumbnailUrl: it is fetched directly with Retrofit, without
     * the signing interceptor, and decoded with BitmapFactory.
     */
    private void getThumbSecond()
    {
        Uri uri = Uri.parse(thumbnailUrl);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Retrofit needs a base URL, so only the scheme and host are taken from thumbnailUrl,
        // while the full absolute URL is passed to api.image.
        String url = scheme+"://"+host;
        OkHttpClient.Builder builder = netUtils.builder();
        Retrofit retrofit = netUtils.retrofit(url,builder);
        DdNetInterface api = retrofit.create(DdNetInterface.class);
        Call<ResponseBody> call = api.image(thumbnailUrl);
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response)
            {
                if (response.isSuccessful())
                {
                    if (response.body() != null)
                    {
                        InputStream inputStream = response.body().byteStream();
                        if (inputStream != null)
                        {
                            // The body is closed right after decoding to release the connection. A
                            // null bitmap, meaning undecodable data, leaves the header image
                            // unchanged.
                            Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                            response.body().close();
                            if (bmp != null)
                            {
                                setThumb(bmp);
                            }
                        }
                    }
                }
            }
            @Override
            public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {

            }
        });
    }
    /**
     * Shows the bitmap in the collapsing header, expands the app bar, and ties the status and
     * navigation bar colours to the collapse state through a Palette-derived colour.
     */
    private void setThumb(final Bitmap bmp)
    {
        imageThumb.setImageBitmap(bmp);
        collapsingToolbarLayout.setTitleEnabled(true);
        int imageWidth = bmp.getWidth(),imageHeight = bmp.getHeight();
        // For square or portrait images the expanded header would be very tall, so a posted
        // pre-scroll moves the app bar up by a third of the screen height, for example 640 px on a
        // 1920-pixel-high display.
        if (imageWidth <= imageHeight)
        {
            // Posting delays the pre-scroll until the app bar is laid out, after the setExpanded
            // call below has been issued.
            appbarLayout.post(new Runnable() {
                @Override
                public void run()
                {
                    int pixH = metrics.heightPixels / 3;
                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams();
                    AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) params.getBehavior();
                    if (behavior != null) {behavior.onNestedPreScroll(coordinatorLayout, appbarLayout, null, 0,pixH, new int[]{0, 0}, 0);}
                }
            });
        }
        appbarLayout.setExpanded(true, true);
        // Palette works off the main thread and calls back later. The muted swatch colour falls
        // back to black when none is found.
        Palette.from(bmp).generate(new Palette.PaletteAsyncListener() {
            @Override
            public void onGenerated(Palette palette)
            {
                final int rgb = palette.getMutedColor(ContextCompat.getColor(activity,android.R.color.black));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    Window window = getWindow();
                    window.setStatusBarColor(rgb);
                    window.setNavigationBarColor(rgb);
                }
                // A single space keeps the collapsing title blank while expanded. An empty string
                // can make CollapsingToolbarLayout show the toolbar title again.
                collapsingToolbarLayout.setTitle(" ");
                appbarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
                {
                    // The total scroll range is read on the first offset callback and cached,
                    // because it is only valid after layout.
                    int scrollRange = -1;
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
                    {
                        if (scrollRange == -1)
                        {
                            scrollRange = appBarLayout.getTotalScrollRange();
                        }
                        // verticalOffset goes from 0 when expanded down to minus the range when
                        // collapsed, so the sum is the number of pixels still expanded. For
                        // example, a range of 600 with an offset of -450 leaves 150, which is
                        // below 160, so the title appears and the bars switch to the primary dark
                        // colour.
                        if (scrollRange + verticalOffset < 160)
                        {
                            collapsingToolbarLayout.setTitle(title);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Window window = getWindow();
                                window.setStatusBarColor(ContextCompat.getColor(activity,R.color.bcolorPrimaryDark));
                                window.setNavigationBarColor(ContextCompat.getColor(activity,R.color.bcolorPrimaryDark));
                            }
                        }
                        else
                        {
                            // While more than 160 px of the header remain visible, the title stays
                            // blank and the bars keep the image colour.
                            collapsingToolbarLayout.setTitle(" ");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Window window = getWindow();
                                window.setStatusBarColor(rgb);
                                window.setNavigationBarColor(rgb);
                            }
                        }
                    }
                });
            }
        });
    }
    private void showInfo(String string)
    {
        Toast.makeText(this,string,Toast.LENGTH_LONG).show();
    }
    @Override
    public void onBackPressed()
    {
        // Back closes the screen with the slide-out animation only when showInterstitial returns
        // false. Otherwise the press does nothing further.
        if (!adSaktis.showInterstitial())
        {
            finish();
            overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow behaves like Back and reports the event as handled even when
            // the screen is not closed.
            case android.R.id.home:
            {
                if (!adSaktis.showInterstitial())
                {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left,R.anim.slide_to_right);
                }
                return true;
            }
            default:return super.onOptionsItemSelected(item);
        }
    }
}
