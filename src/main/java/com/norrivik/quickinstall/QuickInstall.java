/*
 * Collects the device's screen size and density, posts them with an app key to a remote endpoint,
 * and passes the "param" string from the server's response to a caller-supplied callback. One
 * lazily created instance holds the context, app key and request parameters that the static
 * methods share. init must run before getInstall, which checks that state, fills in the parameters
 * and starts the asynchronous request.
 */
package com.norrivik.quickinstall;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class QuickInstall {
    /**
     * Created on first use by getInstance without synchronization.
     */
    private static QuickInstall instance;
    private Context appContext = null;
    /**
     * Starts as a single space, not empty, so only a null or empty appId passed to init fails the
     * appId check in getInstall.
     */
    private String appId=" ";
    /**
     * One instance reused by every call, so repeated getInstall calls overwrite the same keys
     * instead of starting fresh.
     */
    private RequestParams params = new RequestParams();


    private static QuickInstall getInstance()
    {
        if (instance==null) instance=new QuickInstall();
        return instance;
    }
   public static void init(Context context ,String appId)
    {
        QuickInstall qck = getInstance();
        qck.appId=appId;
        qck.appContext=context;
    }

    /**
     * Always returns an empty string, and the real result arrives later through call. A failed
     * check only logs and returns, and call is never invoked.
     */
    public static String getInstall(final QuickInstallCallback call)
    {
        QuickInstall qt = getInstance();
        if (qt.appContext==null) {Log.e("QuickInstall","上下文为空：context is null, please invoke QuickInstall.init(context ,active ,appId ) first."); return "";}
        if (qt.appId==null || qt.appId.isEmpty()) {Log.e("QuickInstall","AppId 为空 ，AppId  is null, please invoke QuickInstall.init(context ,active,appId ) first."); return "";}
        if (call==null){Log.e("QuickInstall","回调为空：callback is null, please invoke  QuickInstall.getInstall(callback: QuickInstallCallback ).");return "";}
        Log.d("QuickInstall","density");
        Resources resources = qt.appContext.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        float density = dm.density;

        Log.d("QuickInstall","WindowManager");
        WindowManager wm= (WindowManager)qt.appContext.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point(0,0);
        Log.d("QuickInstall","size ");
        // getRealSize includes system decorations but needs API 17
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wm.getDefaultDisplay().getSize(size);
        }
        else {
            wm.getDefaultDisplay().getRealSize(size);
        }
        Log.d("QuickInstall","json2 calculate ");
        // Dividing pixels by density gives dp, rounded up: 1080 px at density 2.75 gives 392.7,
        // which becomes 393.
        int dpw = (int)Math.ceil(size.x / density);
        int dph = (int)Math.ceil(size.y/ density);
        qt.params.put("dpw", dpw);
        qt.params.put("dph",dph);
        qt.params.put("w",size.x);
        qt.params.put("h",size.y);
        qt.params.put("density",density);
        qt.params.put("version","2.0");
        qt.requestServer(call);
        return "";
    }

    private void requestServer(final QuickInstallCallback call)
    {
        // A system property can override the base address, and appId is appended unescaped as a
        // path segment.
        String url = System.getProperty("quickinstall.server", "https://api.tracker.example")+"/Trace/cTrace/appKey/"+ this.appId+"/";
        AsyncHttpClient client =new AsyncHttpClient();

        // post returns at once, and the handler methods below invoke call later.
        client.post(url, this.params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart(){
                super.onStart();
                Log.d("QuickInstall", "start =   ");
            }

            @Override
            public void onFinish(){
                super.onFinish();
                Log.d("QuickInstall", "finish =   ");
            }

            @Override
            public void onUserException(Throwable t)
            {
                super.onUserException(t);
                Log.d("QuickInstall", "onUserException =   ");
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the bytes with the platform default charset.
                String data = new String(responseBody);
                Log.d("QuickInstall", "response =  "+ data);
                try {
                    JSONObject json = new JSONObject(data);
                    // get throws if "param" is missing, and the cast throws if it is not a string.
                    // Both cases land in the catch along with JSON parse errors.
                    String res=(String) json.get("param");
                    call.onSuccess(res);
                }
                catch (Exception e)
                {
                    call.onFail(100,"return error: (json needed ) "+data);
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("QuickInstall","onFail"+(responseBody == null ? "" : new String(responseBody)));
                // Both failure paths report code 100, so the message is the only way to tell them
                // apart.
                call.onFail(100,"onRequest Failed");
            }

        });

    }



}
