/*
 * Shows one download's progress in a dialog. While started, it listens for the download service's
 * broadcasts and drops any whose fileID differs. On every start, and on each finish or failure
 * broadcast, it reloads the stored entry from EdSaveDataBase. onCreate has to run before onStart,
 * because the receiver and showState write to the views and resources that onCreate looks up.
 * Running updates move the bar and size text straight from the broadcast extras, with no database
 * read.
 */
package com.dalnetor.download.free.lagu.e;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnetor.download.free.R;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Progress of one download. The state stored in EdSaveDataBase is shown when the dialog opens, and
 * EbManagerSaver's broadcasts for the same fileID move it on while it is showing.
 */
public class EgSaveProses extends Dialog {

    private final Activity activity;
    private final String fileID;
    private final EdSaveDataBase downloadDB;
    private Resources resources;
    private TextView txtName, txtStatus, txtSize;
    private ProgressBar progressSave;
    private Button btnCancel;

    /**
     * Only broadcasts carrying this dialog's fileID get through, so a missing extra or another
     * download's id is ignored. Initialising and running change only the status text, while an
     * update also moves the bar.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!StringUtils.equals(intent.getStringExtra("fileID"), fileID)) return;
            String action = intent.getAction();
            if (StringUtils.equals(action, EhSavingServices.DOWNLOAD_INITIALING)) {
                txtStatus.setText(resources.getString(R.string.e_status_init));
            } else if (StringUtils.equals(action, EhSavingServices.DOWNLOAD_RUNNING)) {
                txtStatus.setText(resources.getString(R.string.e_status_run));
            } else if (StringUtils.equals(action, EhSavingServices.DOWNLOAD_UPDATE)) {
                txtStatus.setText(resources.getString(R.string.e_status_run));
                // A missing size extra arrives as -1, which setProgress treats as an unknown size:
                // the bar goes to 0 and only the bytes done are shown.
                setProgress(intent.getLongExtra("downloaded", 0), intent.getLongExtra("size", -1));
            } else if (StringUtils.equals(action, EhSavingServices.DOWNLOAD_FINISH)
                    || StringUtils.equals(action, EhSavingServices.DOWNLOAD_FAILED)) {
                // The end state is read back from the entry (finished, failed or stopped).
                showState();
            }
        }
    };

    /**
     * Only the arguments and the database helper are kept here; views are looked up later in
     * onCreate, so nothing in the constructor may touch them.
     */
    public EgSaveProses(@NonNull Activity activity, String fileID) {
        super(activity);
        this.activity = activity;
        this.fileID = fileID;
        downloadDB = new EdSaveDataBase(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, or the window rejects the
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gsave_proses);
        // Stretches the window across the screen width while its height follows the layout.
        if (getWindow() != null) getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        resources = activity.getResources();
        txtName = findViewById(R.id.txtName);
        txtStatus = findViewById(R.id.txtStatus);
        txtSize = findViewById(R.id.txtSize);
        progressSave = findViewById(R.id.progressSave);
        // Progress is kept as a percentage, so the bar runs from 0 to 100 whatever the file size.
        progressSave.setMax(100);
        btnCancel = findViewById(R.id.cancel);
        Button btnClose = findViewById(R.id.close);

        // Cancel asks the service to stop this download (with no download running, the service
        // removes the entry) and closes the dialog.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent service = new Intent(activity, EhSavingServices.class);
                service.setAction(EhSavingServices.DOWNLOAD_STOP);
                service.putExtra("fileID", fileID);
                activity.startService(service);
                dismiss();
            }
        });
        // Close sends nothing to the service, so the download goes on and only the dialog goes
        // away.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(EhSavingServices.DOWNLOAD_INITIALING);
        filter.addAction(EhSavingServices.DOWNLOAD_RUNNING);
        filter.addAction(EhSavingServices.DOWNLOAD_UPDATE);
        filter.addAction(EhSavingServices.DOWNLOAD_FINISH);
        filter.addAction(EhSavingServices.DOWNLOAD_FAILED);
        // Registering before showState reads the entry means a broadcast sent just after that read
        // is still handled. The filter lists the same five actions the receiver checks.
        activity.registerReceiver(receiver, filter);
        showState();
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart, so the activity stops delivering broadcasts to
        // this dialog once it is hidden.
        activity.unregisterReceiver(receiver);
        super.onStop();
    }

    /**
     * Shows the stored entry. Cancel stays only while it waits or runs.
     */
    private void showState() {
        HashMap<String, String> map = downloadDB.get(fileID);
        // The entry can be gone, for example after Cancel removed a waiting download. The fileID
        // is then shown as the name, and there is nothing left to cancel.
        if (map == null) {
            txtName.setText(fileID);
            txtStatus.setText(resources.getString(R.string.e_status_missing));
            btnCancel.setVisibility(View.GONE);
            return;
        }
        txtName.setText(map.get("filename"));
        String status = map.get("status");
        txtStatus.setText(resources.getString(statusText(status)));
        btnCancel.setVisibility(StringUtils.equals(status, EdSaveDataBase.STATUS_WAIT)
                || StringUtils.equals(status, EdSaveDataBase.STATUS_RUN) ? View.VISIBLE : View.GONE);
        // Missing or unparsable numbers become 0, and a size of 0 takes the unknown-size branch of
        // setProgress.
        setProgress(NumberUtils.toLong(map.get("progress"), 0), NumberUtils.toLong(map.get("size"), 0));
    }

    /**
     * With a known size, the percentage is done*100/size in integer division: 524288 bytes of
     * 2097152 gives 52428800/2097152 = 25. Without a size, the bar is reset to 0 and only the
     * formatted bytes done appear.
     */
    private void setProgress(long done, long size) {
        if (size > 0) {
            progressSave.setProgress((int) (done * 100 / size));
            txtSize.setText(resources.getString(R.string.e_progress_size,
                    Formatter.formatFileSize(activity, done), Formatter.formatFileSize(activity, size)));
        } else {
            progressSave.setProgress(0);
            txtSize.setText(Formatter.formatFileSize(activity, done));
        }
    }

    /**
     * The string that names a stored status; EcDownloadAdapter uses it too.
     */
    static int statusText(String status) {
        if (StringUtils.equals(status, EdSaveDataBase.STATUS_RUN)) return R.string.e_status_run;
        if (StringUtils.equals(status, EdSaveDataBase.STATUS_FINISH)) return R.string.e_status_finish;
        if (StringUtils.equals(status, EdSaveDataBase.STATUS_FAILED)) return R.string.e_status_failed;
        if (StringUtils.equals(status, EdSaveDataBase.STATUS_STOP)) return R.string.e_status_stop;
        // Any other value, null included, reads as waiting.
        return R.string.e_status_wait;
    }

}
