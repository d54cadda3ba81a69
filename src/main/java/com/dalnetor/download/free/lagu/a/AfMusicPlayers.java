/*
 * Plays either one audio file or a stored playlist through one ExoPlayer instance, and mirrors its
 * state into an on-screen controller and a media-style notification. onCreate builds the views,
 * the player, the notification channel and builder and the player listener, then picks the
 * single-file route (fileId extra) or the playlist route (playlistId extra). Both routes reach
 * getLocalSource, which tries a stored path, then a preview URL, then a signed server request
 * whose Location header becomes the stream URL; setPlayer turns that string into a media source
 * and initPlayer prepares it. Notification buttons start DhServiceMpthree with an action, and the
 * activity acts on ACTION_UPDATE broadcasts whose "action" extra names play, pause, next or
 * previous. position, playArray and the has* flags decide which entry plays and when the activity
 * closes, while updateProgress keeps the seek bar and notification current by reposting itself on
 * handler.
 */
package com.dalnetor.download.free.lagu.a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.upstream.ContentDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.Util;
import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.c.CcNetMod;
import com.dalnetor.download.free.lagu.d.DaAdmobAd;
import com.dalnetor.download.free.lagu.d.DbAturan;
import com.dalnetor.download.free.lagu.d.DcInterceptorNett;
import com.dalnetor.download.free.lagu.d.DdNetInterface;
import com.dalnetor.download.free.lagu.d.DfPector;
import com.dalnetor.download.free.lagu.d.DhServiceMpthree;
import com.dalnetor.download.free.lagu.e.EfSaveMod;
import com.dalnetor.download.free.lagu.f.FePlaylistDataBase;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class AfMusicPlayers extends AppCompatActivity {

    static {
        // Runs once when the class loads, before any instance inflates its layout, so vector
        // drawables referenced from resources can be used on older platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Serves as the notification id, as the channel id (through String.valueOf) and as the request
     * code of the content PendingIntent, so the channel created on API 26+ and the builder's
     * channel id stay in step as long as both read this field.
     */
    private int NOTIFICATION_ID = 9595;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Filled from playlistDB only on the playlist route; each map is read by playPosition through
     * the keys "fileID", "title" and "thumb", and position indexes into it.
     */
    private ArrayList<HashMap<String, String>> playArray;

    private Resources resources;
    private ImageView imageTrack, shuffle, mPauseButton, mRewButton, mFfwdButton, mPrevButton, mNextButton;
    private TextView nameTrack, mCurrentTime, mEndTime;
    private Handler handler;
    private SeekBar mProgress;
    private SimpleExoPlayer player;
    private MediaSessionCompat mediaSession;
    private Context context;
    /**
     * Seek steps in milliseconds for the rewind and fast-forward buttons set up in RewFfwd.
     */
    public static final int DEFAULT_REWIND_MS = 5000;
    public static final int DEFAULT_FAST_FORWARD_MS = 15000;
    /**
     * Shared by every stringForTime call, which clears the builder first; each call returns a new
     * String, so earlier results are not changed by later calls.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private Drawable playIcon, pauseIcon;
    private CircularProgressBar progressBar;

    /**
     * Set when the player reports STATE_ENDED and cleared by playPosition when an entry in range
     * starts. While it is set, updatePausePlay and updateProgress skip their work, and a PLAY
     * broadcast restarts through playPosition unless this is the single-file route.
     */
    private boolean hasFinished = false;
    /**
     * Set once in onCreate; the else-if there means at most one of hasPlaylist and hasFileId is
     * true.
     */
    private boolean hasPlaylist = false;
    private boolean hasFileId = false;
    /**
     * Index of the playlist entry now playing; next and previous change it before calling
     * playPosition, which checks it against playArray's size.
     */
    private int position = 0;
    /**
     * Tracks whether playArray was loaded in shuffled order; setShuffle flips it each time it
     * reloads the list.
     */
    private boolean hasShuffle = false;

    private CcNetMod netUtils;
    private DbAturan preferences;
    private DaAdmobAd adSakti;
    private EfSaveMod downloadUtils;
    private FePlaylistDataBase playlistDB;

    /**
     * Decoded once in onCreate and used as the album art in the media session metadata and as the
     * large icon whenever no thumbnail bitmap is available.
     */
    private Bitmap iconBitmap;
    /**
     * One shared animation object, started on imageTrack while playback is wanted and cleared on
     * pause, end or idle.
     */
    private RotateAnimation animation;

    /**
     * Posted by updateProgress to itself, so this runnable drives the periodic refresh until
     * updateProgress stops reposting it.
     */
    private Runnable updateData = new Runnable() {
        public void run() {
            updateProgress();
        }
    };

    /**
     * Registered in onCreate through initBroadcastReceiver and unregistered in onDestroy; it turns
     * notification actions relayed as ACTION_UPDATE broadcasts into player calls.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(DhServiceMpthree.ACTION_UPDATE)) {
                    String actions = intent.getStringExtra("action");

                    if (player != null) {
                        if (actions.equals(DhServiceMpthree.ACTION_PAUSE)) {
                            player.setPlayWhenReady(false);
                        } else if (actions.equals(DhServiceMpthree.ACTION_PLAY)) {
                            // After the end, a single file just resumes the same player, while the
                            // playlist route runs playPosition again with the current position.
                            if (hasFinished) {
                                if (hasFileId) {
                                    player.setPlayWhenReady(true);
                                } else {
                                    playPosition();
                                }
                            } else {
                                player.setPlayWhenReady(true);
                            }
                        } else if (actions.equals(DhServiceMpthree.ACTION_NEXT)) {
                            // Next has no upper bound check here. playPosition finishes the
                            // activity, or shows an ad, once position passes the last entry.
                            if (hasPlaylist) {
                                position++;
                                playPosition();
                            }
                        } else if (actions.equals(DhServiceMpthree.ACTION_PREVIOUS)) {
                            // Previous is bounded at index 0, so position cannot go negative
                            // through this path.
                            if (hasPlaylist && position > 0) {
                                position--;
                                playPosition();
                            }
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.omusic_player);

        // Kept for showInfo and for the color lookups inside the shuffle click listener.
        context = this;
        resources = getResources();

        netUtils = new CcNetMod(this);
        preferences = new DbAturan(this);
        downloadUtils = new EfSaveMod(this);
        playlistDB = new FePlaylistDataBase(this);

        animation = rotateAnimation();

        mPauseButton = findViewById(R.id.pause);
        mFfwdButton = findViewById(R.id.ffwd);
        mRewButton = findViewById(R.id.rew);
        mNextButton = findViewById(R.id.next);
        mPrevButton = findViewById(R.id.prev);

        mProgress = findViewById(R.id.mediacontroller_progress);
        // The seek bar works in thousandths of the track: updateProgress maps position/duration
        // onto 0..1000 and the seek listener maps it back, so both must change together if this
        // maximum changes.
        mProgress.setMax(1000);
        mEndTime = findViewById(R.id.time);
        mCurrentTime = findViewById(R.id.time_current);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        LinearLayout bannerView = findViewById(R.id.adView);
        progressBar = findViewById(R.id.progressBar);
        nameTrack = findViewById(R.id.nameTrack);
        imageTrack = findViewById(R.id.imageTrack);
        shuffle = findViewById(R.id.shuffle);
        ImageView minimize = findViewById(R.id.minimize);

        // adSakti is given the banner container and asked for its interstitial here, so that
        // showAds can later call showInterstitial.
        adSakti = new DaAdmobAd(this);
        adSakti.smartBanner(bannerView);
        adSakti.getInterstitial();

        initBroadcastReceiver();
        // Icons are resolved once and reused by updatePausePlay on every state change.
        iconBitmap = BitmapFactory.decodeResource(resources, R.drawable.music_icon);
        playIcon = new DfPector().getDrawable(this, resources, R.drawable.ic_play);
        pauseIcon = new DfPector().getDrawable(this, resources, R.drawable.ic_pause);

        handler = new Handler();
        ExoTrackSelection.Factory track = new AdaptiveTrackSelection.Factory();
        // The player is created before notificationBuilder and playerListener run, since the
        // listener is attached to it and the notification code reads its state.
        player = new SimpleExoPlayer.Builder(this).setTrackSelector(new DefaultTrackSelector(this, track)).build();

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the channel id matches the one the builder
        // uses, and low importance keeps updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notifChannel = new NotificationChannel(
                    String.valueOf(NOTIFICATION_ID), "MUSIC_PLAYER", NotificationManager.IMPORTANCE_LOW);
            notifChannel.enableVibration(false);
            notifChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notifChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notifChannel);
        }

        // The builder must exist before setTitle, setThumb and the listener's updatePausePlay run,
        // because all of them write to it and updatePausePlay reads its second action.
        notificationBuilder = notificationBuilder();
        playerListener();

        minimize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the user to the home screen without finishing this activity, so the player
                // and notification stay in place.
                Intent setIntents = new Intent(Intent.ACTION_MAIN);
                setIntents.addCategory(Intent.CATEGORY_HOME);
                startActivity(setIntents);
            }
        });

        Intent intent = getIntent();
        String fileId = intent.getStringExtra("fileId");
        String thumbnailUrl = intent.getStringExtra("thumbnailUrl");
        String tittle = intent.getStringExtra("title");
        String previewUrl = intent.getStringExtra("previewUrl");
        String playlistId = intent.getStringExtra("playlistId");

        // A non-empty fileId takes precedence over playlistId; when neither extra is present
        // nothing is prepared and the screen stays idle.
        if (fileId != null && !fileId.isEmpty()) {
            hasFileId = true;
            setTitle(tittle);
            setThumb(thumbnailUrl);
            getLocalSource(fileId, previewUrl);
        } else if (playlistId != null && !playlistId.isEmpty()) {
            hasPlaylist = true;
            // playlistId must be a decimal integer string, as Integer.parseInt throws
            // NumberFormatException otherwise; the false argument asks for the unshuffled order.
            playArray = playlistDB.playlist(Integer.parseInt(playlistId), false);
            position = 0;
            playPosition();
        }

        // The listener captures playlistId, which is null on the single-file route, and setShuffle
        // rejects that case with a toast.
        shuffle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShuffle(playlistId);
            }
        });
    }

    /**
     * Picks the first source available, in a fixed order: a stored copy from downloadUtils, then
     * the preview URL, then a server lookup. For example, a file with no stored copy and an empty
     * preview URL falls through to getSources.
     */
    private void getLocalSource(String fileId, String previewUrl) {
        // A non-null result is passed on as a URI string; setPlayer decides how to read it from
        // its scheme.
        String path = downloadUtils.path(fileId);

        if (path != null) {
            setPlayer(path);
        } else if (previewUrl != null && !previewUrl.isEmpty()) {
            setPlayer(previewUrl);
        } else {
            getSources(fileId);
        }
    }

    /**
     * Builds a signed request for the file's preview, shows the spinner while it runs, and on
     * success hands the redirect target to setPlayer.
     */
    private void getSources(String fileId) {
        progressBar.setVisibility(View.VISIBLE);

        String url = netUtils.serverUrl() + "/v1_2/files/" + fileId + "/preview?locale=en-US";
        // The Authorization value is computed from the exact URL that is requested, so the two
        // must be built from the same string.
        String dataSigns = netUtils.oauth(url);
        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preferences.getXclient());
        params.put("Authorization", dataSigns);
        OkHttpClient.Builder okhttp = netUtils.builder();
        // The header map is applied to the request by DcInterceptorNett rather than on the call
        // itself.
        okhttp.addInterceptor(new DcInterceptorNett(params));
        // Redirects are not followed so the stream URL can be read from the Location header
        okhttp.followRedirects(false);
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), okhttp);

        DdNetInterface applicationInterface = retrofit.create(DdNetInterface.class);
        Call<String> call = applicationInterface.fourApi(url);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                // Only the Location header is used; the response body is ignored whatever it
                // holds.
                String locations = response.headers().get("Location");
                if (locations != null && !locations.isEmpty()) {
                    setPlayer(locations);
                } else {
                    // On the playlist route a missing stream is silent: the spinner hides and
                    // position is left as it is.
                    if (hasFileId) {
                        showInfo(resources.getString(R.string.l9v_url_mp_telu_error));
                        // Stops the progress loop and removes the notification before releasing
                        // the player, so no later update reposts the notification or reads a
                        // released player.
                        handler.removeCallbacks(updateData);
                        notificationManager.cancel(NOTIFICATION_ID);
                        finishPlaying();
                        finish();
                        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable throwable) {
                progressBar.setVisibility(View.GONE);
                if (hasFileId) {
                    showInfo(resources.getString(R.string.l9v_url_mp_telu_error));
                    handler.removeCallbacks(updateData);
                    notificationManager.cancel(NOTIFICATION_ID);
                    finishPlaying();
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
            }
        });
    }

    /**
     * Reloads the playlist in shuffled or stored order and restarts from its first entry. For
     * example, with shuffle off, a tap loads playlist(id, true), sets position to 0, plays that
     * first entry and tints the icon with dwhite; a second tap reloads the stored order and tints
     * it with foff.
     */
    private void setShuffle(String playlistId) {
        if (playlistId != null) {
            if (hasPlaylist) {
                if (hasShuffle) {
                    position = 0;
                    playArray = playlistDB.playlist(Integer.parseInt(playlistId), false);
                    playPosition();
                    // The flag flips after playPosition, so the reload above uses the order chosen
                    // from the old value.
                    hasShuffle = false;
                    shuffle.setColorFilter(ContextCompat.getColor(context, R.color.foff), PorterDuff.Mode.SRC_IN);
                } else {
                    position = 0;
                    playArray = playlistDB.playlist(Integer.parseInt(playlistId), true);
                    playPosition();
                    hasShuffle = true;
                    shuffle.setColorFilter(ContextCompat.getColor(context, R.color.dwhite), PorterDuff.Mode.SRC_IN);
                }
            } else {
                showInfo(resources.getString(R.string.oi7_music_player_shuffle_invalid));
            }
        } else {
            showInfo(resources.getString(R.string.oi7_music_player_shuffle_invalid));
        }
    }

    private void setPlayer(String url) {
        // Runs first so the next and previous buttons match the current position before the new
        // source loads.
        setNextPref();

        MediaSource mediaSource = null;
        // file:// is read through FileDataSource, content:// through ContentDataSource. Everything
        // else goes over HTTP.
        boolean startsOf = url.startsWith("file://") || url.startsWith("content://");
        Uri mediaUri = Uri.parse(url);

        if (startsOf) {
            try {
                DataSpec dataSpec = new DataSpec(mediaUri);
                // ContentDataSource needs the activity to reach the content resolver; file paths
                // are read directly.
                final DataSource localDataSource = url.startsWith("content://") ? new ContentDataSource(this) : new FileDataSource();
                // The data source is opened and closed here as a check, and the factory hands out
                // that same instance. If opening fails, mediaSource stays null and nothing is prepared.
                localDataSource.open(dataSpec);
                localDataSource.close();
                // Every call returns the same data source instance that was opened as a check
                // above.
                DataSource.Factory factory = new DataSource.Factory() {
                    @Override
                    public DataSource createDataSource() {
                        return localDataSource;
                    }
                };
                DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                mediaSource = new ProgressiveMediaSource.Factory(factory, extractorsFactory).createMediaSource(MediaItem.fromUri(mediaUri));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            DefaultBandwidthMeter bandwidthMeter = DefaultBandwidthMeter.getSingletonInstance(this);
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(this, "Android"))
                    .setTransferListener(bandwidthMeter).setConnectTimeoutMs(50000).setReadTimeoutMs(50000).setAllowCrossProtocolRedirects(true);
            DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(mediaUri));
        }

        initPlayer(mediaSource);
    }

    /**
     * Prepares the source and starts playback at once; a null source, such as a local file that
     * failed to open, leaves the player as it was.
     */
    private void initPlayer(MediaSource mediaSource) {
        if (mediaSource != null) {
            player.prepare(mediaSource);
            player.setPlayWhenReady(true);
            // The seek and step listeners are attached only once a source has been prepared.
            RewFfwd();
            updatePausePlay();
        }
    }

    /**
     * Loads the thumbnail asynchronously and updates both the on-screen image and the
     * notification's large icon when it arrives; anything not starting with "http" gets the
     * default image right away.
     */
    private void setThumb(String thumbnailUrl) {
        if (thumbnailUrl != null && !thumbnailUrl.isEmpty() && StringUtils.startsWith(thumbnailUrl, "http")) {
            try {
                // Cropped to a circle to fit the rotating image, and cached on disk in both
                // original and transformed form.
                RequestOptions options = new RequestOptions().circleCrop().diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(this).asBitmap().load(thumbnailUrl).apply(options).into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        if (bitmap != null) {
                            imageTrack.setImageBitmap(bitmap);
                            notificationBuilder.setLargeIcon(bitmap);
                        } else {
                            imageTrack.setImageResource(R.drawable.ic_hard_disk);
                            notificationBuilder.setLargeIcon(iconBitmap);
                        }
                        setNotif(notificationBuilder);
                    }
                });
            } catch (IllegalArgumentException ignored) {
                imageTrack.setImageResource(R.drawable.ic_hard_disk);
                notificationBuilder.setLargeIcon(iconBitmap);
                setNotif(notificationBuilder);
            }
        } else {
            imageTrack.setImageResource(R.drawable.ic_hard_disk);
            notificationBuilder.setLargeIcon(iconBitmap);
            setNotif(notificationBuilder);
        }
    }

    /**
     * Enables next and previous according to where position sits in the list. For example, with
     * three entries, index 0 enables only next, index 2 only previous and index 1 both; a
     * one-entry list or the single-file route disables both.
     */
    private void setNextPref() {
        if (hasPlaylist) {
            if (playArray.size() > 1) {
                if (position == 0) {
                    mNextButton.setClickable(true);
                    mNextButton.setEnabled(true);
                    mPrevButton.setClickable(false);
                    mPrevButton.setEnabled(false);
                } else if (position == playArray.size() - 1) {
                    mNextButton.setClickable(false);
                    mNextButton.setEnabled(false);
                    mPrevButton.setClickable(true);
                    mPrevButton.setEnabled(true);
                } else {
                    mNextButton.setClickable(true);
                    mNextButton.setEnabled(true);
                    mPrevButton.setClickable(true);
                    mPrevButton.setEnabled(true);
                }
            } else {
                mNextButton.setClickable(false);
                mNextButton.setEnabled(false);
                mPrevButton.setClickable(false);
                mPrevButton.setEnabled(false);
            }
        } else {
            mNextButton.setClickable(false);
            mNextButton.setEnabled(false);
            mPrevButton.setClickable(false);
            mPrevButton.setEnabled(false);
        }

        // The listeners are replaced on each call; a disabled button does not deliver clicks, so
        // the enabled state set above is what bounds position for these two buttons.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position++;
                playPosition();
            }
        });
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position--;
                playPosition();
            }
        });
    }

    private void playerListener() {
        // Attached once in onCreate; state changes drive the play/pause icon, the progress loop,
        // the spinner, the rotation and the end-of-track handling.
        player.addListener(new Player.Listener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                updateProgress();
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                updatePausePlay();
                updateProgress();

                if (playWhenReady) {
                    // Starting only when no animation is attached keeps repeated callbacks from
                    // restarting the spin at zero degrees.
                    if (imageTrack.getAnimation() == null) {
                        imageTrack.startAnimation(animation);
                    }
                } else {
                    imageTrack.clearAnimation();
                }

                switch (playbackState) {
                    // At the end of a track the playlist route advances to the next entry, while
                    // the single-file route shows an ad or closes the activity.
                    case ExoPlayer.STATE_ENDED:
                        hasFinished = true;
                        imageTrack.clearAnimation();
                        if (hasPlaylist) {
                            position++;
                            playPosition();
                        } else {
                            if (!showAds()) {
                                finishPlaying();
                                finish();
                                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                            }
                        }
                        break;
                    case ExoPlayer.STATE_READY:
                        // The spinner is shown while buffering and hidden once the player is
                        // ready.
                        progressBar.setVisibility(View.GONE);
                        break;
                    case ExoPlayer.STATE_BUFFERING:
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    case ExoPlayer.STATE_IDLE:
                        imageTrack.clearAnimation();
                        break;
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onPlayerError(PlaybackException error) {
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                updateProgress();
            }
        });
    }

    /**
     * Swaps the main button icon and its click action, and also updates the notification's
     * play/pause action to match. It does nothing after hasFinished is set.
     */
    private void updatePausePlay() {
        if (player != null) {
            if (!hasFinished) {

                boolean playWhenReady = player.getPlayWhenReady();
                // Index 1 is the play/pause action because notificationBuilder adds previous, play
                // and next in that order; the action object is edited in place and the
                // notification is then rebuilt.
                NotificationCompat.Action playPause = notificationBuilder.mActions.get(1);

                if (playWhenReady) {
                    mPauseButton.setImageDrawable(pauseIcon);
                    mPauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            player.setPlayWhenReady(false);
                        }
                    });
                    // While playing, the notification button shows pause and sends request code 1,
                    // ACTION_PAUSE; while paused it shows play and sends code 0, ACTION_PLAY.
                    playPause.icon = R.drawable.pause_nofication;
                    playPause.actionIntent = playbackAction(1);
                    playPause.title = "ic_pause";
                } else {
                    mPauseButton.setImageDrawable(playIcon);
                    mPauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            player.setPlayWhenReady(true);
                        }
                    });
                    playPause.icon = R.drawable.play_nofication;
                    playPause.actionIntent = playbackAction(0);
                    playPause.title = "ic_play";
                }

                setNotif(notificationBuilder);
            }
        }
    }

    /**
     * Attaches the rewind, fast-forward and seek bar listeners, each of which moves the player
     * directly and refreshes the display.
     */
    private void RewFfwd() {
        if (player != null) {
            mRewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position moves by a fixed step; for example, at 12000 ms rewind seeks to
                    // 7000 and fast-forward to 27000.
                    int currentPos = (int) player.getCurrentPosition() - DEFAULT_REWIND_MS;
                    player.seekTo(currentPos);
                    updateProgress();
                }
            });

            mFfwdButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentPos = (int) player.getCurrentPosition() + DEFAULT_FAST_FORWARD_MS;
                    player.seekTo(currentPos);
                    updateProgress();
                }
            });

            // Because mProgress is declared as SeekBar, this test only filters out null.
            if (mProgress instanceof SeekBar) {
                mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                        // Changes made by updateProgress calling setProgress are ignored here, so
                        // refreshing the bar does not trigger a seek.
                        if (!fromuser) {
                            return;
                        }

                        // Maps the 0..1000 bar back to milliseconds; for example, a duration of
                        // 200000 ms and progress 250 seek to 50000 ms.
                        long newPosition = (player.getDuration() * progress) / 1000L;
                        player.seekTo(newPosition);
                        mCurrentTime.setText(stringForTime((int) newPosition));
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
            }
        }
    }

    /**
     * An empty or null title falls back to the app title, and the same text goes to the screen and
     * the notification.
     */
    private void setTitle(String tittle) {
        if (tittle == null || tittle.isEmpty()) {
            tittle = resources.getString(R.string.s6_app_title);
        }
        nameTrack.setText(tittle);
        notificationBuilder.setContentTitle(tittle);
        setNotif(notificationBuilder);
    }

    /**
     * Plays the entry at position. The preview URL is null, so playlist entries use a local file
     * or the server lookup. An index past the end ends playback, as a finished single file does.
     */
    private void playPosition() {
        // Any position from 0 up to size - 1 plays; anything past the end takes the ad-or-finish
        // path.
        if (playArray.size() > position) {
            hasFinished = false;
            HashMap<String, String> map = playArray.get(position);
            String fileId = map.get("fileID");
            String titles = map.get("title");
            String thumbs = map.get("thumb");
            setTitle(titles);
            setThumb(thumbs);
            getLocalSource(fileId, null);
        } else {
            if (!showAds()) {
                finishPlaying();
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
        }
    }

    /**
     * Refreshes the seek bar, time labels and notification, then schedules itself again. It does
     * nothing once hasFinished is set, and stops rescheduling when the player is idle or ended.
     */
    private void updateProgress() {
        if (player != null) {
            if (!hasFinished) {
                int playbackState = player.getPlaybackState();

                // A negative duration, as reported before the length is known, is shown as zero.
                int durationSeek = (int) Math.max(player.getDuration(), 0);
                int seekPositionBuffered = player.getBufferedPercentage();
                int currentPositionSeek = (int) player.getCurrentPosition();

                mEndTime.setText(stringForTime(durationSeek));
                // Buffered percentage 0..100 is multiplied by 10 to fit the bar's 0..1000 range;
                // for example, 40 percent becomes 400.
                mProgress.setSecondaryProgress(seekPositionBuffered * 10);

                // The positive check avoids dividing by zero or by an unknown duration (read as 0)
                // before the media is prepared.
                if (durationSeek > 0) {
                    // For example, position 45000 ms of a 180000 ms track gives 250, a quarter of
                    // the bar.
                    long pos = 1000L * currentPositionSeek / durationSeek;
                    mProgress.setProgress((int) pos);
                }

                mCurrentTime.setText(stringForTime(currentPositionSeek));
                // The notification shows the total length as content info and the elapsed time as
                // content text.
                notificationBuilder.setContentInfo(stringForTime(durationSeek));

                notificationBuilder.setContentText(stringForTime(currentPositionSeek));

                // Any pending refresh is dropped before a new one may be posted, so at most one is
                // queued however often this is called.
                handler.removeCallbacks(updateData);

                if (playbackState != ExoPlayer.STATE_IDLE && playbackState != ExoPlayer.STATE_ENDED) {

                    long delayMs;
                    if (player.getPlayWhenReady() && playbackState == ExoPlayer.STATE_READY) {
                        // The notification is marked ongoing only while actually playing, so it
                        // can be dismissed when paused, buffering or stopped.
                        notificationBuilder.setOngoing(true);

                        // Waits until the next whole second of playback so the time label changes
                        // on the second. For example, at 12350 ms the delay is 650; at 12900 ms it
                        // would be 100, which is below 200, so it becomes 1100.
                        delayMs = 1000 - (currentPositionSeek % 1000);

                        if (delayMs < 200) {
                            delayMs += 1000;
                        }
                    } else {
                        notificationBuilder.setOngoing(false);

                        delayMs = 1000;
                    }
                    handler.postDelayed(updateData, delayMs);
                } else {
                    notificationBuilder.setOngoing(false);
                }

                setNotif(notificationBuilder);
            }
        }
    }

    /**
     * Creates an active media session with default metadata and returns a builder with a media
     * style, a content intent to AeMainSplashScreen and three actions, in the order previous, play
     * and next.
     */
    private NotificationCompat.Builder notificationBuilder() {
        mediaSession = new MediaSessionCompat(this, "DhServiceMpthree");
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        MediaMetadataCompat mediaMetadataCompat = new MediaMetadataCompat.Builder()
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, iconBitmap)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, resources.getString(R.string.s6_app_title))
                .build();
        mediaSession.setMetadata(mediaMetadataCompat);

        // Indexes 0, 1 and 2 place all three actions in the compact view.
        MediaStyle mediaStyle = new MediaStyle().setShowActionsInCompactView(0, 1, 2).setMediaSession(mediaSession.getSessionToken());

        Intent intentActivity = new Intent(this, AeMainSplashScreen.class);
        intentActivity.setAction(Intent.ACTION_MAIN);
        intentActivity.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, NOTIFICATION_ID, intentActivity, 0);

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, String.valueOf(NOTIFICATION_ID));
        notifBuilder.setShowWhen(false)
                .setStyle(mediaStyle)
                .setLargeIcon(iconBitmap)
                .setSmallIcon(R.drawable.music_notif)
                .setContentTitle(resources.getString(R.string.s6_app_title))
                .setContentText(stringForTime(0))
                .setContentInfo(stringForTime(0))
                .setContentIntent(pendingIntent)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .addAction(R.drawable.prev_notification, "prev", playbackAction(3))
                .addAction(R.drawable.play_nofication, "ic_play", playbackAction(0))
                .addAction(R.drawable.next_notification, "next", playbackAction(2));

        return notifBuilder;
    }

    /**
     * Posting under the same id replaces the earlier notification instead of adding a new one.
     */
    private void setNotif(NotificationCompat.Builder notifBuilder) {
        notificationManager.notify(NOTIFICATION_ID, notifBuilder.build());
    }

    /**
     * Codes map 0 to play, 1 to pause, 2 to next and 3 to previous; the code is also the request
     * code, so the four PendingIntents stay distinct. Any other code returns null.
     */
    private PendingIntent playbackAction(int action) {
        Intent actionIntent = new Intent(this, DhServiceMpthree.class);
        switch (action) {
            case 0:
                actionIntent.setAction(DhServiceMpthree.ACTION_PLAY);
                return PendingIntent.getService(this, action, actionIntent, 0);
            case 1:
                actionIntent.setAction(DhServiceMpthree.ACTION_PAUSE);
                return PendingIntent.getService(this, action, actionIntent, 0);
            case 2:
                actionIntent.setAction(DhServiceMpthree.ACTION_NEXT);
                return PendingIntent.getService(this, action, actionIntent, 0);
            case 3:
                actionIntent.setAction(DhServiceMpthree.ACTION_PREVIOUS);
                return PendingIntent.getService(this, action, actionIntent, 0);
            default:
                break;
        }

        return null;
    }

    /**
     * Only ACTION_UPDATE broadcasts reach broadcastReceiver.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DhServiceMpthree.ACTION_UPDATE);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Formats milliseconds as m:ss with hours only when needed. For example, 65000 gives "01:05"
     * and 3725000 gives "1:02:05" (3725 s is 1 hour, 2 minutes and 5 seconds).
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    private RotateAnimation rotateAnimation() {
        // Turns a full circle around the view's center every 10 seconds at constant speed and
        // repeats without end.
        RotateAnimation rotate = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setDuration(10000);
        rotate.setRepeatCount(RotateAnimation.INFINITE);

        return rotate;
    }

    private void showInfo(String messages) {
        Toast.makeText(context, messages, Toast.LENGTH_LONG).show();
    }

    /**
     * Pauses, stops and releases the player; the same player instance cannot be prepared again
     * after release.
     */
    private void finishPlaying() {
        player.setPlayWhenReady(false);
        player.stop();
        player.release();
    }

    /**
     * Returns true when an interstitial was shown, after pausing playback, and callers finish the
     * activity only when it returns false.
     */
    private boolean showAds() {
        if (adSakti.showInterstitial()) {
            player.setPlayWhenReady(false);
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Undoes the receiver, the progress loop, the notification and the media session created
        // in onCreate and its helpers.
        unregisterReceiver(broadcastReceiver);
        handler.removeCallbacks(updateData);
        notificationManager.cancel(NOTIFICATION_ID);
        adSakti.onDestroy();
        // Also when the system destroys the activity without finishPlaying having run.
        player.release();
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The notification is removed even when an ad keeps the activity open, after the ad's pause
        // has updated it.
        boolean ads = showAds();
        handler.removeCallbacks(updateData);
        notificationManager.cancel(NOTIFICATION_ID);

        // When an ad was shown the activity stays open with the player paused.
        if (!ads) {
            finishPlaying();
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
