/*
 * Base activity that sets up the shared preference store, a Volley request queue and a
 * connectivity check when it is created, and gives subclasses helpers to call. The helpers cover
 * click navigation, view lookup, date and time formatting, contacting the admin, and reading or
 * writing preferences. The preference store, its editor and the application context are static
 * fields assigned in onCreate. Static helpers such as getShared, putShared and
 * Send_Push_Notification therefore work only after some instance has run onCreate. Push
 * notifications are posted with OkHttp on a background task, and received ones are shown by
 * Show_Notification with a downloaded picture or, failing that, the launcher icon.
 */
package com.obsanix.onlyo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obsanix.onlyo.Account.Acc_MPIN_Change;
import com.obsanix.onlyo.Account.Acc_PassChange;
import com.obsanix.onlyo.Account.Acc_Splash;
import com.obsanix.onlyo.Adapter.BannersModel;
import com.obsanix.onlyo.History.History_Add;
import com.obsanix.onlyo.History.History_Bid;
import com.obsanix.onlyo.History.History_Referral;
import com.obsanix.onlyo.History.History_Reward;
import com.obsanix.onlyo.History.History_Win;
import com.obsanix.onlyo.History.History_Withdraw;
import com.obsanix.onlyo.History.Histry_Notifications;
import com.obsanix.onlyo.History.Histry_ResultChart2;
import com.obsanix.onlyo.History.Histry_Winners;
import com.obsanix.onlyo.Info.Info_How;
import com.obsanix.onlyo.Info.Info_Rate;
import com.obsanix.onlyo.Info.Info_Referal;
import com.obsanix.onlyo.Info.Info_Settings;
import com.obsanix.onlyo.Point.Point_1;
import com.obsanix.onlyo.Point.Point_Share;
import com.obsanix.onlyo.Point.Point_Withdraw;
import com.obsanix.onlyo.Screen.Screen_NoInternet;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the last toast so sendToast can cancel it before showing the next one, so rapid
     * messages replace each other instead of queueing.
     */
    Toast toastMessage;
    public ViewStub viewStub;
    public RequestQueue mRequestQueue;
    /**
     * Static so that Send_Push_Notification can read a string resource from its background task;
     * it stays null until an onCreate has run.
     */
    public static Context contextOfApplication;
    /**
     * This is a preference key, not an address: My_Balance reads the server base URL stored under
     * this key and appends the script name to it.
     */
    public static String HOST = "host";
    public static String PLAY_LINK = "https://play.google.com/store/apps/details?id=";
    /**
     * Shared by every instance; each onCreate reassigns both fields to the same "label" file, so
     * all screens see one store.
     */
    static SharedPreferences mPrefs;
    public static SharedPreferences.Editor mEditor;
    static Gson gson = new Gson();
    DrawerLayout drawerLayout;
    TextView textView;
    EditText editText;
    ImageView imageView;
    CheckBox checkBox;
    /**
     * Topic paths in the form used by Firebase messaging; generateFCM subscribes to UA_ALL and
     * UA_RESULTS.
     */
    public static String UA_ALL = "/topics/ALL2";
    public static String UA_RESULTS = "/topics/RESULTS2";
    public static String UA_ACTIVE = "/topics/ACTIVE2";
    public static String UA_LOWB = "/topics/LOWB2";
    public static String UA_ADMIN = "/topics/ADMIN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        // The store must be assigned before anything calls getShared, which dereferences mPrefs
        // directly.
        mPrefs = getSharedPreferences("label", Context.MODE_PRIVATE);
        mEditor = mPrefs.edit();
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        contextOfApplication = getApplicationContext();
        // Created on the main thread in onCreate, so the polling runnable below runs on the UI
        // thread and may start activities.
        Handler handler = new Handler();
        // Check connectivity every 500 ms, until the screen closes, and show the offline screen when focused
        handler.postDelayed(new Runnable() {
            public void run() {
                if (isFinishing() || isDestroyed()) return;
                // Rescheduling before the check keeps polling alive after the offline screen
                // opens. The NF start keeps this activity in the back stack, and the
                // hasWindowFocus test stops it relaunching that screen every 500 ms while it is in
                // front.
                handler.postDelayed(this, 500);
                if (!isConnected() && hasWindowFocus()) {
                    startActivityFadeNF(Screen_NoInternet.class);
                }
            }
        }, 50);
    }

    /**
     * Click dispatcher shared by many layouts: each id is looked up in the current layout and
     * compared by identity. An id missing from the layout yields null, which never equals the
     * clicked view, so only ids present can match. Most targets replace this screen via
     * startActivityFade, while the help screen opens on top of it.
     */
    public void action(View v) {
        if (v == findViewById(R.id.nav1)) {
            startActivityFade(Home.class);
        } else if (v == findViewById(R.id.nav2)) {
            startActivityFade(Point_1.class);
        } else if (v == findViewById(R.id.nav3)) {
            startActivityFade(Point_Withdraw.class);
        } else if (v == findViewById(R.id.nav4)) {
            startActivityFade(Histry_ResultChart2.class);
        } else if (v == findViewById(R.id.bell)) {
            startActivityFade(Histry_Notifications.class);
        } else if (v == findViewById(R.id.top_ll3)) {
            startActivityFade(Point_1.class);
        } else if (v == findViewById(R.id.addh)) {
            startActivityFade(History_Add.class);
        } else if (v == findViewById(R.id.bhistory)) {
            startActivityFade(History_Bid.class);
        } else if (v == findViewById(R.id.resulth)) {
            startActivityFade(Histry_ResultChart2.class);
        } else if (v == findViewById(R.id.winn)) {
            startActivityFade(Histry_Winners.class);
        } else if (v == findViewById(R.id.winh)) {
            startActivityFade(History_Win.class);
        } else if (v == findViewById(R.id.rewardh)) {
            startActivityFade(History_Reward.class);
        } else if (v == findViewById(R.id.refferalh)) {
            startActivityFade(History_Referral.class);
        } else if (v == findViewById(R.id.withdrawalh)) {
            startActivityFade(History_Withdraw.class);
        } else if (v == findViewById(R.id.addpoints)) {
            startActivityFade(Point_1.class);
        } else if (v == findViewById(R.id.sharep)) {
            startActivityFade(Point_Share.class);
        } else if (v == findViewById(R.id.referearn)) {
            startActivityFade(Info_Referal.class);
        } else if (v == findViewById(R.id.withdrawpoints)) {
            startActivityFade(Point_Withdraw.class);
        } else if (v == findViewById(R.id.gamerates)) {
            startActivityFade(Info_Rate.class);
        } else if (v == findViewById(R.id.how)) {
            startActivityFadeNF(Info_How.class);
        } else if (v == findViewById(R.id.security)) {
            startActivityFade(Info_Settings.class);
        } else if (v == findViewById(R.id.changepassword)) {
            startActivityFade(Acc_PassChange.class);
        } else if (v == findViewById(R.id.changempin)) {
            startActivityFade(Acc_MPIN_Change.class);
        } else if (v == findViewById(R.id.feedback)) {
            AdminShare("Hi Admin, Feedback for you");
        } else if (v == findViewById(R.id.rateapp)) {
            gotoUrl(PLAY_LINK + getPackageName());
        } else if (v == findViewById(R.id.share)) {
            shareText(getShared("sharetext"));
        } else if (v == findViewById(R.id.logout)) {
            // Clearing wipes every stored value, including the session, the HOST base URL and
            // FCM_KEY, not just login data.
            mEditor.clear();
            mEditor.apply();
            // Closes every activity in this task before the splash screen starts fresh;
            // startActivityFade then also calls finish on this already finishing activity.
            finishAffinity();
            startActivityFade(Acc_Splash.class);
        }
    }

    /**
     * Needs the current layout to contain top_ic1, drawer_layout, uname, unumber, balance and
     * bell, since tv, im and dl return null for missing ids.
     */
    public void setup_sidemenu() {
        findViewById(R.id.top_ic1).setOnClickListener(view -> dl(R.id.drawer_layout).openDrawer(Gravity.START));
        setUserData(R.id.uname, R.id.unumber);
        setBalance(R.id.balance);
        // The counts are compared as strings with "0" as default, so a missing unseen count and a
        // missing seen count are treated as equal and the bell keeps its normal icon.
        if (!getShared("SeenNotificationCount", "0").equals(getShared("UnseenNotificationCount", "0")))
            setImgSource(R.id.bell, R.drawable.ic_bells);
    }

    /**
     * Token fetching is asynchronous; on failure nothing is stored and no topic subscription is
     * made, so the next call tries again.
     */
    protected void generateFCM() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) return;
            putShared("user_fcm_token", task.getResult());
            FirebaseMessaging.getInstance().subscribeToTopic(UA_ALL);
            FirebaseMessaging.getInstance().subscribeToTopic(UA_RESULTS);
        });
    }

    /**
     * Builds a body of the form {"message":{"token":…,"notification":{"title":…,"body":…}}} and
     * posts it to the URL in the fcm_url string resource. The call carries a bearer token read
     * from the FCM_KEY preference. It runs on an AsyncTask thread and swallows every exception, so
     * callers get no result or error back.
     */
    public static void Send_Push_Notification(final String fcmToken, final String Title, final String Message) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    OkHttpClient client = new OkHttpClient();
                    JSONObject notificationJson = new JSONObject();
                    notificationJson.put("title", Title);
                    notificationJson.put("body", Message);

                    JSONObject messageJson = new JSONObject();
                    messageJson.put("token", fcmToken);
                    messageJson.put("notification", notificationJson);

                    JSONObject rootJson = new JSONObject();
                    rootJson.put("message", messageJson);

                    // Uses the okhttp3 RequestBody.create overload that takes the media type first
                    // and a String body.
                    RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), rootJson.toString());
                    String url = contextOfApplication.getString(R.string.fcm_url);

                    Request request = new Request.Builder()
                            .header("Authorization", "Bearer " + getShared("FCM_KEY"))
                            .url(url)
                            .post(body)
                            .build();

                    Response response = client.newCall(request).execute();
                    // The response body is only logged, so a rejected send is visible only in the
                    // log.
                    log(response.body().string());
                } catch (Exception e) {
                }
                return null;
            }
        }.execute();
    }

    /**
     * Registering the channel on every call does no harm because creating a channel with an
     * existing id does not duplicate it. The picture at url is fetched with a blocking stream. Any
     * exception there, including a null url failing at url.toString(), falls through to the Glide
     * branch that shows the launcher icon instead.
     */
    public static void Show_Notification(Context context, String title, String message, Uri url) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel("my_channel", "Notifications", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Intent resultIntent = new Intent(context, Acc_Splash.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(resultIntent);
            // Tapping the notification opens the splash screen; request code 0 and FLAG_IMMUTABLE
            // make later notifications reuse the same pending intent.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
            try (InputStream in = new URL(url.toString()).openStream()) {
                Bitmap bmp = BitmapFactory
                        .decodeStream(in);
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "my_channel")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bmp))
                        .setContentTitle(Html.fromHtml(title)).setAutoCancel(true).setSound(defaultSoundUri)
                        .setContentText(Html.fromHtml(message));
                notificationBuilder.setContentIntent(resultPendingIntent);
                // A random id in 0 to 9998 lets successive notifications usually appear side by
                // side instead of replacing one another; equal draws replace the earlier one.
                notificationManager.notify(new Random().nextInt(9999), notificationBuilder.build());
            } catch (Exception e) {
                // Image could not be loaded: use the launcher icon as large icon instead
                Glide.with(context).asBitmap().load(R.drawable.ic_launcher).fitCenter().into(new SimpleTarget<Bitmap>(100, 100) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "my_channel")
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setLargeIcon(resource)
                                .setContentTitle(Html.fromHtml(title)).setAutoCancel(true).setSound(defaultSoundUri)
                                .setContentText(Html.fromHtml(message));
                        notificationBuilder.setContentIntent(resultPendingIntent);
                        notificationManager.notify(new Random().nextInt(9999), notificationBuilder.build());

                    }
                });
            }
        } catch (Exception e) {
        }
    }

    public void setUserData(int id1, int id2) {
        // The opening bold tag is left unclosed, and Html.fromHtml bolds the rest of the text, the
        // whole user name.
        tv(id1).setText(Html.fromHtml("<b>" + getShared("Username")));
        tv(id2).setText(Html.fromHtml("" + getShared("Number")));
    }

    public void setBalance(int id) {
        // Prefixes the rupee sign (U+20B9) to the stored balance, showing "0" when none has been
        // fetched yet.
        tv(id).setText(Html.fromHtml("\u20B9" + getShared("Balance", "0")));
    }

    public static Context getContextOfApplication() {
        return contextOfApplication;
    }

    /**
     * Sends a GET to the stored base URL with the user id and URL-encoded user name. It stores the
     * Balance field from the JSON reply and then refreshes the balance view, so the store and the
     * screen agree. A network error goes through retry, and a reply that is not JSON is only
     * logged.
     */
    public void My_Balance() {
        String url = getShared(HOST) + "findBalance.php?a=" + getShared("userID") + "&b=" + Uri.encode(getShared("Username"));
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url, response -> {
            try {
                JSONObject result = new JSONObject(new JSONTokener(response));
                try {
                    putShared("Balance", result.get("Balance").toString());
                    setBalance(R.id.balance);
                } catch (Throwable tx) {
                    Log.e("ERROR_BAL", tx.toString());
                }
            } catch (Exception e) {
                Log.e("VOLLEY_HOME", "Error :LINE " + e.getStackTrace()[0] + " : " + e.getMessage());
            }
        }, error -> retry(this::My_Balance));
        mRequestQueue.add(stringRequest);
    }

    /**
     * One counter per activity instance, shared by every request passed to retry and never reset
     * here. For example, two failures of one request plus one of another use up all three
     * attempts.
     */
    int retries = 0;

    /** Sends a failed request again after 3 s while the screen is open, three times at most, then tells the user. */
    public void retry(Runnable request) {
        // The postfix increment compares the old value, so counts 0, 1 and 2 retry and the fourth
        // failure shows the toast; the guard skips the rerun if the screen closed during the 3 s
        // wait.
        if (retries++ < 3) new Handler().postDelayed(() -> { if (!isFinishing() && !isDestroyed()) request.run(); }, 3000);
        else sendToast("Network Error, Please Try Again");
    }

    /**
     * Returns true only when an active network exists and reports both available and connected;
     * any exception while asking counts as offline.
     */
    public boolean isConnected() {
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected();
        } catch (Exception e) {
            Log.e("Connectivity Exception", e.getMessage());
        }
        return false;
    }

    public void sendSnackBarS(String str, View view) {
        Snackbar.make(view, str, Snackbar.LENGTH_SHORT).show();
    }

    public void sendToast(String str) {
        if (toastMessage != null) toastMessage.cancel();
        toastMessage = Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT);
        toastMessage.show();
    }

    public void cancelToast() {
        if (toastMessage != null) toastMessage.cancel();
    }

    public void setImgSource(int id, int res) {
        im(id).setImageResource(res);
    }

    public void setTxtTint(int id, int res) {
        tv(id).setTextColor(getResources().getColor(res));
    }

    public static void log(String str) {
        Log.e("LOG", str);
    }

    public static void log(String tag, String str) {
        Log.e(tag, str);
    }

    /**
     * Pads a numeric string below 10 with a leading zero: "7" becomes "07" and "12" stays as is; a
     * non-numeric input throws NumberFormatException and "-3" becomes "0-3".
     */
    public String twoDigits(String dd) {
        if (Integer.parseInt(dd) < 10)
            dd = "0" + dd;
        return dd;
    }

    /**
     * These lookup helpers also store the found view in the matching field, replacing the previous
     * one; they return null when the id is not in the current layout.
     */
    public DrawerLayout dl(int id) {
        drawerLayout = findViewById(id);
        return drawerLayout;
    }

    public TextView tv(int id) {
        textView = findViewById(id);
        return textView;
    }

    public TextView tv(TextView tv) {
        textView = tv;
        return tv;
    }

    /**
     * Same lookup as tv but also makes the view visible before returning it.
     */
    public TextView vtv(int id) {
        textView = findViewById(id);
        textView.setVisibility(View.VISIBLE);
        return textView;
    }

    public EditText edt(int id) {
        editText = findViewById(id);
        return editText;
    }

    protected ImageView im(int id) {
        imageView = findViewById(id);
        return imageView;
    }

    ImageView im(ImageView iv) {
        imageView = iv;
        return iv;
    }

    public CheckBox chk(int id) {
        checkBox = findViewById(id);
        return checkBox;
    }

    /**
     * Expects text starting with yyyy-MM-dd. Index 0 repeats January so that month numbers 1 to 12
     * index the array directly, e.g. "03" maps to March. Everything from position 8 on, including
     * any time part, becomes the day text, and the bold tag is left open.
     */
    public String inmonthdate(String date) {
        String[] month = {"January", "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        return "<b>" + date.substring(8) + " " + month[Integer.parseInt(date.substring(5, 7))] + ", " + date.substring(0, 4);
    }

    /**
     * Reorders yyyy-MM-dd into dd-MM-yyyy by fixed positions; input shorter than 10 characters
     * throws StringIndexOutOfBoundsException.
     */
    public String indate(String date) {
        return date.substring(8, 10) + "-" + date.substring(5, 7) + "-" + date.substring(0, 4);
    }

    /**
     * Inverse of indate: reads dd-MM-yyyy by fixed positions and returns yyyy-MM-dd.
     */
    public String outdate(String date) {
        return date.substring(6, 10) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2);
    }

    /**
     * Converts HH:mm text to a 12-hour clock: "13:45" gives "1:45 PM", "12:00" gives "12:00 PM"
     * (12 minus 12 is 0, shown as 12), and "00:10" gives "12:10 AM"; only characters 2 to 4 are
     * kept after the hour.
     */
    public String intime(String time) {
        int h = Integer.parseInt(time.substring(0, 2));
        String am = "AM";
        if (Integer.parseInt(time.substring(0, 2)) > 11) {
            am = "PM";
            h = h - 12;
        }
        if (h == 0) h = 12;
        return h + time.substring(2, 5) + " " + am;
    }

    /**
     * Maps "Y" and "N" to their labels and any other code to "Pending"; a null argument throws
     * NullPointerException.
     */
    public String status(String s) {
        if (s.equals("Y")) return "Success";
        else if (s.equals("N")) return "Failure";
        else return "Pending";
    }

    /**
     * Parses a JSON array of strings with the shared Gson instance; input that is not such an
     * array throws a Gson parsing exception.
     */
    public static List<String> strToList(String str) {
        return gson.fromJson(str, new TypeToken<List<String>>() {
        }.getType());
    }

    /**
     * Formats the current time with the device's default locale and time zone.
     */
    public String genDate(String dateformat) {
        return new SimpleDateFormat(dateformat).format(new Date());
    }

    public static void putShared(String s1, String s2) {
        // apply writes to disk asynchronously, but a getShared right after it already sees the new
        // value in memory.
        mEditor.putString(s1, s2).apply();
    }

    public static String getShared(String s1, String s2) {
        return mPrefs.getString(s1, s2);
    }

    public static String getShared(String s1) {
        return mPrefs.getString(s1, "");
    }

    /**
     * A missing key reads as "0" and gives 0; a stored non-numeric value throws
     * NumberFormatException.
     */
    public static int getSharedInt(String s1) {
        return Integer.parseInt(getShared(s1, "0"));
    }

    public static List<BannersModel> stringToBannersModel(String str) {
        return gson.fromJson(str, new TypeToken<List<BannersModel>>() {
        }.getType());
    }

    /**
     * The Fade variants finish this screen after starting the next; the NF variants keep it in the
     * back stack. The transition override comes after startActivity so that it applies to the
     * switch just started.
     */
    public void startActivityFade(Class cls) {
        startActivity(new Intent(getApplicationContext(), cls));
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void startActivityFadeNF(Class cls) {
        startActivity(new Intent(getApplicationContext(), cls));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void startActivityFade(Intent i) {
        startActivity(i);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void startActivityFadeNF(Intent i) {
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void gotoUrl(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Without an app for the URI, startActivity throws ActivityNotFoundException, which is
        // turned into a toast.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            sendToast("No Supported Browsers Installed");
        }
    }

    public void whatsAppShare(String msg) {
        // Prepends country code 91 to the stored contact and pre-fills the chat text with the user
        // name, the number, a blank line and then msg, all URL-encoded.
        gotoUrl("https://wa.me/91" + getShared("comp_whatsapp") + "?text=" + Uri.encode(getShared("Username") + "\n" + getShared("Number") + "\n\n" + msg));
    }

    public void telegramShare(String msg) {
        // Opens the Telegram chat named by the same stored contact; the message text is not passed
        // along.
        gotoUrl("tg://resolve?domain=" + getShared("comp_whatsapp"));
    }

    /**
     * Shows a bottom sheet with call, WhatsApp and Telegram options for the stored contact; which
     * options stay visible is decided after show, from the form of that contact.
     */
    public void AdminShare(String msg) {
        BottomSheetDialog bd = new BottomSheetDialog(this);
        bd.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        bd.setContentView(R.layout.bottomdialog_adminshare);
        bd.getBehavior().setState(BottomSheetBehavior.STATE_COLLAPSED);
        bd.show();
        bd.findViewById(R.id.cntct1).setOnClickListener(view -> {
            try {
                // Dialling failures, such as a device without a dialer, are silently ignored.
                startActivityFadeNF(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", getShared("comp_whatsapp"), null)));
            } catch (Exception e) {
            }
        });
        bd.findViewById(R.id.cntct2).setOnClickListener(view -> whatsAppShare(msg));
        bd.findViewById(R.id.cntct3).setOnClickListener(view -> telegramShare(msg));
        // A numeric contact is a phone number: hide Telegram; otherwise hide call and WhatsApp
        try {
            // Long.parseLong accepts digits with an optional leading sign, so "9876543210" counts
            // as a number. An empty or alphabetic contact throws, which hides the call and
            // WhatsApp options.
            Long.parseLong(getShared("comp_whatsapp"));
            bd.findViewById(R.id.cntct3).setVisibility(View.GONE);
        } catch (Exception e) {
            bd.findViewById(R.id.cntct1).setVisibility(View.GONE);
            bd.findViewById(R.id.cntct2).setVisibility(View.GONE);
        }
    }

    /**
     * Closes the screen with the same fade used when opening screens.
     */
    public void Finish() {
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Wraps a plain-text send in a chooser so the user picks the target app each time; an empty
     * message is still sent as empty text.
     */
    public void shareText(String message) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, "Select App to share"));
    }

    /**
     * Returns its argument unchanged.
     */
    public String clockDigits(String s) {
        return s;
    }
}
