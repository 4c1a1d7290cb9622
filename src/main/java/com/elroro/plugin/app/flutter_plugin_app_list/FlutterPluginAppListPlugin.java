/*
 * Serves a Flutter method channel named "flutter_plugin_app_list" that answers calls about
 * installed apps through the attached Activity's PackageManager. The channel is created on engine
 * attach and its handler cleared on detach, while the Activity field is set and cleared by the
 * ActivityAware callbacks and read by each named call other than getPlatformVersion. getAppList
 * and getAppListPackageName build JSON strings on a new thread and post the reply through a
 * Handler on the Activity's main looper. launcherApp, getVersionName and getChannelID reply at
 * once on the calling thread.
 */
package com.elroro.plugin.app.flutter_plugin_app_list;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.mcxiaoke.packer.helper.PackerNg;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** FlutterPluginAppListPlugin */
public class FlutterPluginAppListPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  private Activity activity;
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_plugin_app_list");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(MethodCall call, final MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + Build.VERSION.RELEASE);
    } else if(call.method.equals("getAppList")){
      // The argument is cast unchecked to a list of package names, so a wrong element type fails
      // only when an element is read.
      final List<String> list = (List<String>) call.arguments;
      // Package lookups and icon writing happen off the calling thread; the reply is posted back
      // to the main looper, since Flutter results are sent from the platform thread.
      new Thread(new Runnable() {
        @Override
        public void run() {
          File cacheDir = activity.getCacheDir();
          final String appList = getAppList(cacheDir,list);
          Handler handler = new Handler(activity.getMainLooper());
          // Message.obtain with a Runnable sets it as the message callback, so the handler runs it
          // instead of handleMessage.
          Message message = Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
              result.success(appList);
            }
          });
          handler.sendMessage(message);
        }
      }).start();
    } else if (call.method.equals("getAppListPackageName")){
      new Thread(new Runnable() {
        @Override
        public void run() {
          final String packageName = getAppListPackageName();
          Handler handler = new Handler(activity.getMainLooper());
          Message message = Message.obtain(handler, new Runnable() {
            @Override
            public void run() {
              result.success(packageName);
            }
          });
          handler.sendMessage(message);
        }
      }).start();
    } else if(call.method.equals("launcherApp")){
      // Replies true when a launch intent was found and started, false otherwise.
      result.success(launcherApp((String)call.arguments));
    } else if(call.method.equals("getVersionName")){
      result.success(getVersionName());
    } else if(call.method.equals("getChannelID")){
      result.success(PackerNg.getChannel(activity));
    }else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }


  /**
   * Builds {"appList":[…]} with one object per installed package, in input order, holding
   * package_name, name (the app label) and icon (absolute path of a cached image file); names that
   * are not installed are skipped, so an empty list gives {"appList":[]}.
   */
  private String getAppList(File cacheDir,List<String> packageNames) {
    JSONArray jsonArray = new JSONArray();
    PackageManager pm = activity.getPackageManager();
    for(String packageName : packageNames){
      PackageInfo packageInfo = null;
      try {
        packageInfo = pm.getPackageInfo(packageName,0);
      } catch (PackageManager.NameNotFoundException e) {
      }
      if(packageInfo == null){
        continue;
      }
      JSONObject jsonObject = new JSONObject();
      try {
        jsonObject.put("package_name",packageInfo.packageName);
        jsonObject.put("name",packageInfo.applicationInfo.loadLabel(pm));
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // 图标缓存在 cacheDir 下，已存在则直接返回路径
      File iconFile = new File(cacheDir, packageInfo.packageName+".jpg");
      if (iconFile.exists()){
        try {
          jsonObject.put("icon",iconFile.getAbsolutePath());
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        Bitmap bitmap = null;
        FileOutputStream out = null;
        ByteArrayOutputStream stream = null;
        Drawable drawable = packageInfo.applicationInfo.loadIcon(pm);
        try {
          bitmap = getBitmapFromDrawable(drawable);
          stream = new ByteArrayOutputStream();
          // The whole image is encoded as PNG into memory, where the quality 100 has no effect
          // since PNG is lossless, then written to the file in one go.
          bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
          byte[] data = stream.toByteArray();

          out = new FileOutputStream(iconFile);
          out.write(data);
          try {
            // The icon key is added only after the write succeeded; on an IO error the entry is
            // still listed, without an icon.
            jsonObject.put("icon",iconFile.getAbsolutePath());
          } catch (JSONException e) {
            e.printStackTrace();
          }
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } finally {
          // The bitmap is recycled after its bytes are copied, and both streams are closed even
          // when encoding or writing failed.
          if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
          }
          if (out != null) {
            try {
              out.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          if (stream != null){
            try {
              stream.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
      jsonArray.put(jsonObject);
    }
    try {
      return new JSONObject().put("appList",jsonArray).toString();
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Reached only if building the outer object throws JSONException.
    return null;
  }

  private Bitmap getBitmapFromDrawable(Drawable drawable) {
    // The bitmap takes the drawable's intrinsic size, or 1 pixel where it has none (-1, as for a
    // colour), and the drawable is stretched to fill it.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
    drawable.draw(canvas);
    return bitmap;
  }

  /**
   * Returns a JSON array of {packageName, versionName} for each non-system installed package;
   * org.json drops a key whose value is null, so a package without a versionName yields only
   * packageName.
   */
  private String getAppListPackageName(){
    JSONArray jsonArray = new JSONArray();
    PackageManager pm = activity.getPackageManager();
    List<PackageInfo> packageInfos = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);
    for (PackageInfo packageInfo : packageInfos){
      if (!isSystemApp(packageInfo)){
        JSONObject jsonObject = new JSONObject();
        try {
          jsonObject.put("packageName",packageInfo.packageName);
          jsonObject.put("versionName",packageInfo.versionName );
        } catch (JSONException e){
          e.printStackTrace();
        }
        jsonArray.put(jsonObject);
      }
    }
    return jsonArray.toString();
  }

  private boolean isSystemApp(PackageInfo packageInfo){
    // Either flag marks a package as system, so an updated preinstalled app is excluded too.
    int mask = ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
    return (packageInfo.applicationInfo.flags&mask) != 0;
  }

  private boolean launcherApp(String packageName){
    // Null when the package is not installed or has no launcher activity, which the caller sees as
    // false.
    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
    if (intent == null) {
      return false;
    }
    activity.startActivity(intent);
    return true;
  }

  private String getVersionName(){
    PackageManager pm = activity.getPackageManager();
    try {
      // Looks up this app's own package; if the lookup fails, the exception is printed and null is
      // returned.
      PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(),0);
      return packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    this.activity = binding.getActivity();
  }

  /**
   * The Activity reference is kept through a configuration change until reattachment replaces it.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    this.activity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivity() {
    // After this, calls that read the Activity fail until the plugin is attached to an Activity
    // again.
    this.activity = null;
  }
}
