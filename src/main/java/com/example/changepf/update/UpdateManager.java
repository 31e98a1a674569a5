/*
 * Checks a remote service for a newer build of this app, offers it to the user, downloads the
 * package with a progress dialog and hands it to the system installer. checkUpdateInfo reads the
 * installed version, posts the id to one endpoint and then a fallback, reads XML whose root text
 * is a JSON array, fills model from its first element and posts a code to the handler. Worker
 * threads only post message codes. The handler, bound to the thread that constructs this object,
 * shows the dialogs, progress, toasts and the install. model, curProgress and dialog are shared
 * between threads, so model must be filled before either dialog method runs.
 */
package com.example.changepf.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.changepf.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateManager {
    private Context context;

    // 提示语
    private String message = "检测到本程序有新版本发布，建议您更新！";
    /**
     * Not read anywhere in the code shown here.
     */
    private String spec = "";
    // 服务器返回的更新信息
    private UpdateModel model;

    /**
     * Sent as the id form value, so every check request body has the form id= followed by this
     * string.
     */
    private String IDstr = "83";//这个数值需要和发到服务器上的apk文件和服务器端文件，都要有这个id
    /**
     * Fallback endpoint, tried only when the primary endpoint's reply is null or empty.
     */
    private String CHECK_URL ="http://203.0.113.10:8080/schedule.asmx/ApkUpdateService";
    private String CHECK_URL_New ="http://appupdate.example:8091/schedule.asmx/ApkUpdateService";
    /**
     * Filled by checkUpdateInfo and shown as the current version in the notice dialog; it stays
     * empty if the package lookup fails.
     */
    private String appVersion= "";
    /**
     * Stays 0 if the lookup fails, so any server version code above 0 then brings up the update
     * dialog.
     */
    private int versionCode= 0;

    /**
     * The folder is created by downloadApp with mkdir, which makes only the last directory level.
     */
    private static final String FILE_PATH = Environment.getExternalStorageDirectory() + "/autoupdate/";
    /**
     * One fixed file that each download overwrites; installApp reads and checks this same path.
     */
    private static final String FILE_NAME = FILE_PATH + "autoupdate.apk";

    private static final String FILE_SEPARATOR = "/";

    //下载状态
    private final static int UPDARE_TOKEN = 0x29;
    private final static int INSTALL_TOKEN = 0x31;
    private final static int IS_NEED_UPDATE = 0x35;
    private final static int MISS_SERVICE = 0x36;
    private final static int DOWNLOAD_FAILED = 0x37;

    private  boolean isCancel;
    private ProgressBar progressBar;
    private Dialog dialog;
    private int curProgress;

    /**
     * A Handler built with no Looper argument uses the Looper of the constructing thread, so this
     * object must be created on a thread that has one, normally the UI thread.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDARE_TOKEN:
                    // Reads curProgress when the message is handled, so several queued messages
                    // can show the same latest value.
                    progressBar.setProgress(curProgress);
                    break;
                case INSTALL_TOKEN:
                    installApp();
                    break;
                case IS_NEED_UPDATE:
                    // A null model means no reply was parsed, and an empty code cannot be
                    // compared; either way no dialog appears.
                    if(model!=null&&!(model.versionCode.isEmpty())){
                        // Example: server code "12" with installed code 11 shows the dialog; "11"
                        // with 11 does nothing.
                        if(Integer.parseInt(model.versionCode)>versionCode){
                            showNoticeDialog();
                        }
                    }
                    break;
                case MISS_SERVICE:
                    Toast.makeText(context,"更新服务器丢失",Toast.LENGTH_SHORT).show();
                    break;
                case DOWNLOAD_FAILED:
                    Toast.makeText(context,"下载失败",Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * 检查App更新
     *
     */
    public void checkUpdateInfo() {
        // The two lookups below are separate, so a failure in one leaves only its own field at the
        // default.
        PackageManager manager = context.getPackageManager();
        try {
            appVersion = manager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            versionCode = manager.getPackageInfo(context.getPackageName(), 0).versionCode;//0代表是获取版本信息
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                StringBuilder params = new StringBuilder();
                params.append("id=");
                params.append(IDstr);
                // A null or empty reply from the primary endpoint is retried once on the fallback,
                // using the same parameters.
                String responseMsg = ZhouCommunicatorTools.getInstance(context).DoPost(CHECK_URL_New, params);
                if(responseMsg==null||responseMsg.isEmpty()){
                    responseMsg = ZhouCommunicatorTools.getInstance(context).DoPost(CHECK_URL, params);
                }

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // 不解析DOCTYPE和外部实体
                factory.setExpandEntityReferences(false);
                try {
                    // If the parser does not support this feature, the exception is printed and
                    // parsing goes on without the restriction.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                // MISS_SERVICE is posted only when both endpoints gave a null or empty reply.
                if(responseMsg!=null&&!(responseMsg.isEmpty())){
                    try {
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        ByteArrayInputStream in = new ByteArrayInputStream(responseMsg.getBytes("UTF-8"));
                        Document doc = builder.parse(in);
                        Element root = doc.getDocumentElement();
                        // getTextContent joins all text under the root element; that text must be
                        // a JSON array for the next line to succeed.
                        String jsonstring = root.getTextContent();
                        JSONArray jsonArray = new JSONArray(jsonstring);
                        // An empty array leaves model untouched and posts nothing, so the check
                        // ends silently. Only element 0 is read.
                        if(jsonArray.length() != 0){
                            model=new UpdateModel();
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            // getString throws JSONException on a missing key, which jumps to the
                            // catch before IS_NEED_UPDATE is posted, so no dialog appears.
                            model.FileName = jsonObject.getString("filename");
                            model.description = jsonObject.getString("description");
                            model.fileSize = jsonObject.getString("filesize");
                            model.fileUrl = jsonObject.getString("fileurl");
                            model.versionCode = jsonObject.getString("versioncode");
                            model.version = jsonObject.getString("version");
                            model.versionDescription = jsonObject.getString("versiondescription");
                            model.publishDate = jsonObject.getString("publishdate");
                            model.appName = jsonObject.getString("appname");
                            handler.sendEmptyMessage(IS_NEED_UPDATE);//需要更新
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    handler.sendEmptyMessage(MISS_SERVICE);
                }
            }
        }).start();
    }

    private void showNoticeDialog() {
        // Rebuilds message from scratch, replacing the default text assigned at construction.
        message = "应用名称：" + model.appName + "\n";
        message += "最新版本：" + model.version + "\n";
        message += "当前版本：" + appVersion + "\n";
        message += "更新大小：" + model.fileSize + "\n";
        message += "发布时间：" + model.publishDate + "\n";
        message += "更新日志：" + model.description + "\n";

        Dialog dialog = new AlertDialog.Builder(context).setTitle("软件版本更新")
                .setMessage(message)
                // 更新
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 显示下载对话框
                        dialog.dismiss();
                        showDownloadDialog();
                    }
                }).setCancelable(false).create();// 创建对话框
        dialog.show();
    }

    private void showDownloadDialog() {
        // 创建软件下载对话框
        // 使用自定义layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent; the layout must contain the progressBar id or the next line
        // yields null.
        View v = inflater.inflate(R.layout.dialog_progressbar, null);
        progressBar = v.findViewById(R.id.progressBar); // 更新进度
        // 构造softdialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("软件版本更新");
        builder.setView(v);
        dialog = builder.create();
        dialog.show();
        // The user cannot close this dialog; only downloadApp dismisses it, on completion or on
        // failure.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // 下载apk
        downloadApp();
    }

    private void downloadApp() {
        // 启动新线程下载软件
        new Thread() {
            @Override
            public void run() {
                URL url;
                HttpURLConnection conn = null;
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    url = new URL(model.fileUrl);
                    conn = (HttpURLConnection) url.openConnection(); // 建立连接
                    conn.connect();
                    // 1.将文件写到sdcard上
                    // 文件总大小, -1 when the server sends no length
                    long totalSize = conn.getContentLength();
                    // 文件当前下载大小
                    long currentSize = 0;
                    //创建存储文件目录
                    is = conn.getInputStream();
                    File file = new File(FILE_PATH);
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    //开始下载
                    fos = new FileOutputStream(new File(FILE_NAME));
                    byte[] bytes = new byte[1024];
                    int temp = 0;
                    while ((temp = is.read(bytes)) != -1&&!isCancel) {
                        fos.write(bytes, 0, temp);
                        currentSize += temp;
                        // Percent done, e.g. 1024 of 2048 bytes gives 50. The float division
                        // avoids integer truncation to 0 before the multiply.
                        curProgress = (int) ((float) currentSize / totalSize * 100);
                        // One message per chunk read of up to 1024 bytes; the handler applies the
                        // latest curProgress.
                        handler.sendEmptyMessage(UPDARE_TOKEN);
                        // With a reported length, install is posted when the byte count reaches it.
                        if (totalSize > 0 && currentSize >= totalSize) {
                            dialog.dismiss();// 取消下载对话框显示
                            handler.sendEmptyMessage(INSTALL_TOKEN);
                            // Stops reading once the reported length is reached, so the check
                            // after the loop sees currentSize >= totalSize and neither branch
                            // runs.
                            break;
                        }
                    }
                    fos.flush();
                    // Example: a reported total of 5000 with the stream ending at 4096 throws
                    // below, so the catch reports a failed download instead of installing.
                    if (totalSize <= 0 && temp == -1) {
                        // Without a reported length the whole stream is the package.
                        dialog.dismiss();
                        handler.sendEmptyMessage(INSTALL_TOKEN);
                    } else if (currentSize < totalSize) {
                        throw new IOException("stream ended at " + currentSize + " of " + totalSize + " bytes");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The progress dialog is closed on every failure, because the user has no
                    // other way to dismiss it.
                    dialog.dismiss();
                    handler.sendEmptyMessage(DOWNLOAD_FAILED);
                } finally {
                    // Streams are closed in reverse order of opening and the connection is
                    // released last; each close failure is only printed.
                    if (null != fos) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (null != conn) {
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }


    /**
     * 安装新版本
     */
    private void installApp() {
        File appFile = new File(FILE_NAME);
        if (!appFile.exists()) {
            // Nothing was downloaded, so the install ends quietly.
            return;
        }
        if (!isSignedLikeThisApp(appFile)) {
            // A package whose signature check fails is deleted so it cannot be picked up later.
            appFile.delete();
            return;
        }

        //区分Android7.0（api24）以上版本和以下版本，区别在于7.0以上版本的Uri地址必须通过FileProvider获得：
        //如果targetSdkVersion设置的是24或以上，而测试机安卓7.0及以上则使用FileProvider方法，其他则使用原来的方法
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //判读版本是否在7.0以上
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", appFile);//在AndroidManifest中的android:authorities值
            // The start below casts the context to Activity, so this manager must be built with an
            // Activity context or installing throws ClassCastException.
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Lets the installer read the content URI, which is otherwise private to this app.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            ((Activity)context).startActivity(install);
        } else {
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(appFile), "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((Activity)context).startActivity(install);
        }

    }

    /**
     * Returns true only when the archive parses, has at least one signature, declares this app's
     * package name and carries the same signature set as the installed app. Sets are compared, so
     * order is ignored. Example: an archive with another package name fails before any signature
     * is compared.
     */
    private boolean isSignedLikeThisApp(File appFile) {
        PackageManager manager = context.getPackageManager();
        PackageInfo archiveInfo = manager.getPackageArchiveInfo(appFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            Signature[] installed = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return installed != null && installed.length != 0
                    && new HashSet<Signature>(Arrays.asList(installed)).equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package info cannot be read, there is nothing to compare against,
            // so the archive is rejected.
            return false;
        }
    }

}
