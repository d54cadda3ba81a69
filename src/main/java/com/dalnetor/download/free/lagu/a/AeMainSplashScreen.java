/*
 * Runs the launch sequence as a chain of asynchronous network calls, where each step starts the
 * next only from its callback: connectivity and device checks, a country lookup, a server ping,
 * the storage permission, the remote configuration and a token request, and finally the main page.
 * The country lookup goes on to the ping whether it succeeds or fails, while every later step
 * stops at an error dialog. All steps share the fields created in onCreate, so those must be set
 * before getLocal runs. showDialog can offer a retry that re-enters the chain at either the
 * permission step or the configuration step, depending on its type code.
 */
package com.dalnetor.download.free.lagu.a;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetor.download.free.R;
import com.dalnetor.download.free.lagu.c.CbJsonMod;
import com.dalnetor.download.free.lagu.c.CcNetMod;
import com.dalnetor.download.free.lagu.c.CdSmartMod;
import com.dalnetor.download.free.lagu.d.DbAturan;
import com.dalnetor.download.free.lagu.d.DcInterceptorNett;
import com.dalnetor.download.free.lagu.d.DdNetInterface;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AeMainSplashScreen extends AaActiHead {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so that
     * only this activity's storage request is handled there.
     */
    private static final int STORAGE_PERMISSION_CODE = 112;
    private Resources resources;
    private CcNetMod netUtils;
    /**
     * Runs the device check, signs the timestamp for the config request and decrypts the
     * credential fields of the config response.
     */
    private AdMainSecures nganjukSaktis;
    /**
     * Receives the country code, the remote configuration and the token pair; getToken also reads
     * the X-Client-Version value from it.
     */
    private DbAturan preference;
    private CbJsonMod jsonMod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        resources = this.getResources();
        netUtils = new CcNetMod(this);
        nganjukSaktis = new AdMainSecures(this);
        preference = new DbAturan(this);
        jsonMod = new CbJsonMod();

        ImageView logo = findViewById(R.id.logo);
        logo.startAnimation(CdSmartMod.rotate());

        TextView version = findViewById(R.id.version);
        // The version label comes from a format string filled with the app title and the fixed
        // text "1.0".
        String ver = resources.getString(R.string.mt_versi,
                resources.getString(R.string.s6_app_title), "1.0");
        version.setText(ver);

        // A type 0 dialog only offers exit, so a failed connectivity or device check ends the
        // launch here; the network chain starts only when both checks pass.
        if (!netUtils.isOnline())
            showDialog(resources.getString(R.string.xrn_tanpa_internet), 0);
        else if (!nganjukSaktis.devSakti())
            showDialog(resources.getString(R.string.n7g_unautorized), 0);
        else getLocal();
    }

    /**
     * Looks up the country of the device's public IP and stores it lower-cased, so "ID" becomes
     * "id". A null body, bad JSON or a network failure only skips updateLocal, and the chain still
     * goes on to checkServer.
     */
    private void getLocal() {
        final TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new DcInterceptorNett(params));

        DdNetInterface service = netUtils.retrofit("http://ip-api.com", builder)
                .create(DdNetInterface.class);

        Call<String> call = service.fourApi("http://ip-api.com/json");
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                String content = netUtils.getBody(response);
                if (content != null){
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // The has check guards getString, which throws JSONException when the key
                        // is missing.
                        if (jsonMod.has(jsonObject, "countryCode")){
                            String code = jsonObject.getString("countryCode");
                            preference.updateLocal(StringUtils.lowerCase(code));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                checkServer();
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                checkServer();
            }
        });
    }

    /**
     * Pings the server and goes on only when the trimmed body is exactly PONG, matched
     * case-sensitively: " PONG\n" passes, "pong" does not. An empty body, any other text or a
     * network failure shows the exit-only dialog.
     */
    private void checkServer(){
        OkHttpClient.Builder builder = netUtils.builder();
        DdNetInterface service = netUtils.retrofit(netUtils.serverUrl(), builder)
                .create(DdNetInterface.class);
        Call<String> call = service.checkServer();

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                String content = netUtils.getBody(response);

                if (content == null || content.isEmpty()){
                    showDialog(resources.getString(R.string.zps_server_blocked), 0);
                    return;
                }

                if (StringUtils.equals(content.trim(), "PONG"))
                    requestPermission();
                else showDialog(resources.getString(R.string.zps_server_blocked), 0);
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                showDialog(resources.getString(R.string.zps_server_blocked), 0);
            }
        });
    }

    /**
     * Below API 23, storage permissions are granted at install time, so the code goes straight to
     * appConfig. Otherwise the answer to the request arrives later in onRequestPermissionsResult,
     * which continues the chain.
     */
    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cekWrite = ContextCompat.checkSelfPermission(this,
                    WRITE_EXTERNAL_STORAGE);
            int cekRead = ContextCompat.checkSelfPermission(this,
                    READ_EXTERNAL_STORAGE);

            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both
            // are granted. One denial gives -1 and two give -2, and in either case both
            // permissions are asked for again.
            if (cekWrite + cekRead != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{
                        WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE
                }, STORAGE_PERMISSION_CODE);
            else appConfig();
        } else appConfig();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If any entry is denied, the type 1 dialog appears and its retry calls requestPermission
        // again. A different request code, or an empty grantResults (as when the request is
        // interrupted), leaves isDenied false, so the code proceeds to appConfig.
        boolean isDenied = false;
        if (requestCode == STORAGE_PERMISSION_CODE && grantResults.length > 0)
            for (int grant: grantResults)
                if (grant == PackageManager.PERMISSION_DENIED) {
                    isDenied = true;
                    showDialog(resources.getString(R.string.n0j_permission_rejected), 1);
                    break;
                }
        if (!isDenied) appConfig();
    }

    private void appConfig(){
        // Unix time in seconds: 1234567890123 ms becomes "1234567890". The same string is both
        // signed and sent next to the signature.
        String timestamp = String.valueOf(System.currentTimeMillis()/1000L);

        String secureKey = nganjukSaktis.sign(timestamp);
        final TreeMap<String, String> headers = netUtils.params();
        headers.put("User-Agent", netUtils.ua());
        headers.put("X-Client-Name", this.getPackageName());
        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new DcInterceptorNett(headers));

        DdNetInterface service = netUtils.retrofit(netUtils.configUrl(), builder)
                .create(DdNetInterface.class);
        Call<String> call = service.appConfig(secureKey, timestamp);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // gagal stays true unless the credentials were read and getToken was started. Any
                // JSONException, such as a missing email or pwd key, leads to the type 2 dialog,
                // whose retry reruns appConfig.
                boolean gagal = true;

                try {
                    String content = netUtils.getBody(response);
                    if (content != null && !content.isEmpty()){
                        JSONObject object = new JSONObject(content);
                        // The configuration is stored before the credential fields are read, so it
                        // is kept even when reading them throws.
                        preference.configuration(object);

                        String email = nganjukSaktis.decrypt(object.getString("email"));
                        String pwd = nganjukSaktis.decrypt(object.getString("pwd"));

                        // getToken is asynchronous, so clearing gagal only means the request was
                        // started; a failure there shows getToken's own dialog.
                        getToken(email, pwd);
                        gagal = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (gagal) showDialog(resources.getString(R.string.cza_json_kosong), 2);
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                showDialog(resources.getString(R.string.cza_json_kosong), 2);
            }
        });
    }

    /**
     * Builds the token URL with URL-encoded credentials and passes the finished URL to
     * netUtils.oauth for the Authorization header. Any change to the query must therefore be made
     * before that call.
     */
    private void getToken(String email, String pwd){
        final String link = netUtils.serverUrl() + "/oauth/token" +
                "?sauth_login=" + encodeQueryValue(email) +
                "&sauth_password=" + encodeQueryValue(pwd) +
                "&locale=en-US";
        String oauth = netUtils.oauth(link);
        final TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);

        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new DcInterceptorNett(params));

        DdNetInterface service = netUtils.retrofit(netUtils.serverUrl(), builder)
                .create(DdNetInterface.class);
        Call<String> call = service.fourApi(link);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                boolean gagal = true;

                String content = netUtils.getBody(response);
                if (content != null && !content.isEmpty() && StringUtils.contains(content, "oauth_token")
                        && StringUtils.contains(content, "oauth_token_secret")){
                    // response is a form-encoded "key=value&key=value" string
                    String[] split = content.trim().split("[&=]");
                    Map<String, String> parsed = new HashMap<>();
                    // Parts are taken in key-then-value pairs:
                    // "oauth_token=abc&oauth_token_secret=xyz" splits into four parts, which gives
                    // oauth_token→abc and oauth_token_secret→xyz. The length - 1 bound drops an
                    // odd trailing part.
                    for (int i = 0; i < split.length - 1; i+=2)
                        parsed.put(split[i], split[i+1]);

                    String token = parsed.get("oauth_token").trim();

                    String tokenSecret = parsed.get("oauth_token_secret").trim();

                    // The splash hands off to the main page only after the token pair is stored.
                    preference.updateToken(token, tokenSecret);
                    gagal = false;
                    goToMain();
                }

                // The type 2 retry reruns appConfig, which fetches the credentials again rather
                // than repeating only the token request.
                if (gagal) showDialog(resources.getString(R.string.cza_json_kosong), 2);
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                showDialog(resources.getString(R.string.cza_json_kosong), 2);
            }
        });
    }

    /**
     * String.valueOf turns null into the text "null", and URLEncoder turns spaces into "+". UTF-8
     * is a charset every Java platform must support, so the catch is not expected to run.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void goToMain() {
        Intent intent = new Intent(AeMainSplashScreen.this, AcMainPage.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        // finish removes the splash from the back stack, so pressing back on the main page does
        // not return here.
        finish();
    }

    /**
     * tipe 0 gives only the exit button, 1 adds a retry that asks for storage permission again,
     * and 2 adds a retry that reruns appConfig; any other value acts like 0.
     */
    private void showDialog(String msg, int tipe){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setNeutralButton(resources.getString(R.string.qej_metu),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                exit();
            }
        });
        switch (tipe){
            case 1:
                builder.setPositiveButton(resources.getString(R.string.igd_coba_lagi),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        requestPermission();
                    }
                });
                break;
            case 2:
                builder.setPositiveButton(resources.getString(R.string.igd_coba_lagi),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                appConfig();
                            }
                        });
                break;
            default:
                break;
        }
        AlertDialog dialog = builder.create();
        // The listener returns true for every key, so keys never dismiss the dialog by themselves,
        // and back calls exit.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    exit();
                return true;
            }
        });
        // Network callbacks can arrive after the activity has closed, and showing a dialog for a
        // finishing or destroyed activity fails with a window token error, so the dialog is
        // skipped then.
        if (!isDestroyed() && !isFinishing())
            dialog.show();
    }

    /**
     * Back during the launch calls exit instead of the default finish.
     */
    @Override
    public void onBackPressed() {
        exit();
    }


}
