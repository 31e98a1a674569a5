/*
 * Drives a vehicle-licence capture screen: a tap on the photo button asks the server whether a
 * scan is still allowed today, then opens a camera screen that writes to a file path numbered by
 * zhukey2. When the photo comes back, the image is uploaded and, at the same time, sent for
 * recognition; recognized fields fill ten text views and are saved to the "text" preferences
 * store. Those saved plate and VIN values then drive a vehicle-info query whose first record is
 * shown in a bottom popup, and the scan is recorded on the server. onActivityCreated must run
 * before any click or result, because it creates mProgress and mSp and loads zhukey2, which the
 * later steps share.
 */
package com.example.changepf.add;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.baidu.ocr.ui.camera.CameraActivity;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.bumptech.glide.Glide;
import com.example.changepf.R;
import com.example.changepf.baidutool.FileUtil;
import com.example.changepf.baidutool.RecognizeService;
import com.example.changepf.home.Bean_is_update;
import com.example.changepf.home_serch.Bean_add_xingshizheng;
import com.example.changepf.home_serch.Bean_get_statusWithUpdata;
import com.example.changepf.utils.CustomPopWindow;
import com.example.changepf.utils.HttpUtils1;
import com.example.changepf.utils.HttpUtils2;
import com.example.changepf.utils.zhu_progress;
import com.google.gson.Gson;

import java.util.List;

import org.json.JSONObject;

public class AddFagment2 extends Fragment {

    /**
     * Path of the last captured photo; it stays empty until a camera result arrives, and sendPic
     * returns early while it is empty.
     */
    private String filestr="";
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult, so only
     * results from this camera launch are processed.
     */
    private static final int REQUEST_CODE_VEHICLE_LICENSE = 120;
    private String imgurl;
    /**
     * These view fields are filled by ButterKnife.bind in onCreateView and released by
     * unbinder.unbind in onDestroyView.
     */
    @BindView(R.id.mainac)
    LinearLayout mMainac;
    @BindView(R.id.imgLin)
    LinearLayout mImgLin;
    @BindView(R.id.paizao)
    Button mPaizao;
    @BindView(R.id.nextTip)
    Button mNextTip;
    @BindView(R.id.nextTip2)
    Button mNextTip2;
    @BindView(R.id.img)
    ImageView mImg;
    /**
     * mXip1 to mXip10 show, in order, plate number, vehicle type, owner, address, use type, brand
     * and model, VIN, engine number, registration date and issue date from recognition, each
     * mirrored to the store under its own field name.
     */
    @BindView(R.id.xip1)
    TextView mXip1;
    @BindView(R.id.xip2)
    TextView mXip2;
    @BindView(R.id.xip3)
    TextView mXip3;
    @BindView(R.id.xip4)
    TextView mXip4;
    @BindView(R.id.xip5)
    TextView mXip5;
    @BindView(R.id.xip6)
    TextView mXip6;
    @BindView(R.id.xip7)
    TextView mXip7;
    @BindView(R.id.xip8)
    TextView mXip8;
    @BindView(R.id.xip9)
    TextView mXip9;
    @BindView(R.id.xip10)
    TextView mXip10;

    Unbinder unbinder;
    /**
     * Progress indicator shared by the three server requests; each request shows it and its
     * callback dismisses it when non-null.
     */
    private zhu_progress mProgress;
    private Bean_add_xingshizheng mBean_add_xingshizheng;
    /**
     * Preferences store named "text", used for the user's phone and id, the counter and every
     * recognized or queried value.
     */
    private SPUtils mSp;
    /**
     * Counter passed to FileUtil.getSaveFile to choose the photo path; it is read from the store
     * with default 10000 and written back after each recognition result.
     */
    public int zhukey2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_add1, null);
        // Binding to the inflated view here is what makes the @BindView fields and the @OnClick
        // handler live.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mProgress = new zhu_progress(getActivity());
        mBean_add_xingshizheng = new Bean_add_xingshizheng();
        mSp = SPUtils.getInstance("text");
        // On first use nothing is stored, so zhukey2 starts at 10000; after one recognition result
        // the store holds 10001.
        zhukey2 = mSp.getInt("zhukey2", 10000);
    }

    @OnClick({R.id.img, R.id.nextTip, R.id.nextTip2, R.id.paizao})
    public void onClick(View view) {
        SPUtils.getInstance("text");
        // Of the ids routed here, only paizao starts any work; the img and nextTip branches return
        // without action, and nextTip2 falls to the empty default.
        switch (view.getId()) {
            case R.id.img:
                break;
            case R.id.paizao:
                getIsUpdateCount();
                break;
            case R.id.nextTip:

                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    //检测今日是否能上传
    private void getIsUpdateCount() {
        mProgress.showProgress();
        SPUtils mSp = SPUtils.getInstance("text");
        String userId = mSp.getString("phone");
        String[] strkeys = new String[]{"phone"};
        Object[] values = new Object[]{userId};
        // The callback offers only a success method, so every outcome, including an empty reply,
        // is handled inside it.
        new HttpUtils1(getActivity()).send_request("IsScanXingShiZheng", strkeys, values, new HttpUtils1.callBack() {
            @Override
            public void sucess(String httpResult) {
                if(mProgress!=null){
                    mProgress.dissmissProgress();
                }
                // A null or empty reply shows a generic failure toast instead of being parsed.
                if (httpResult != null&&!httpResult.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpResult);
                        String result = jsonObject.getString("result");
                        String errorMsg = jsonObject.getString("errorMsg");
                        if (result.equals("success")) {
                            Bean_is_update mBean_is_update = new Gson().fromJson(httpResult, Bean_is_update.class);
                            //跳转到拍照页面
                            String type = mBean_is_update.getData().getType();
                            // Any type other than "1", including null, is treated as no scans left
                            // today and shows a toast instead of opening the camera.
                            if ("1".equals(type)) {
                                Intent intent = new Intent(getActivity(), CameraActivity.class);
                                intent.putExtra("outputFilePath",
                                        FileUtil.getSaveFile(getActivity().getApplicationContext(), zhukey2).getAbsolutePath());
                                intent.putExtra("contentType",
                                        "general");
                                // The result comes back through onActivityResult with this request
                                // code.
                                startActivityForResult(intent, REQUEST_CODE_VEHICLE_LICENSE);
                            } else {
                                ToastUtils.showLong("今日识别次数已用完");
                            }
                        } else {
                            ToastUtils.showShort( "失败信息:" + errorMsg);
                        }
                    } catch (Exception e) {
                        // A reply missing "result" or "errorMsg", or invalid JSON, lands here, and
                        // so does a Gson reply whose data object is absent.
                        ToastUtils.showShort("失败!");
                    }
                } else {
                    ToastUtils.showShort("失败!");
                }
            }
        });
    }

    //记录一次行驶证识别
    private void UpdateCount() {
        mProgress.showProgress();
        SPUtils mSp = SPUtils.getInstance("text");
        String userId = mSp.getString("phone");
        String key = "YOUR_SCAN_RECORD_KEY";
        String[] strkeys = new String[]{"phone", "key"};
        Object[] values = new Object[]{userId, key};
        new HttpUtils1(getActivity()).send_request("AddScanXingShiZhengRecord", strkeys, values, new HttpUtils1.callBack() {
            @Override
            public void sucess(String httpResult) {
                if(mProgress!=null){
                    mProgress.dissmissProgress();
                }
                if (httpResult != null&&!httpResult.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpResult);
                        String result = jsonObject.getString("result");
                        String errorMsg = jsonObject.getString("errorMsg");
                        if (result.equals("success")) {

                        } else {
                            ToastUtils.showShort( "行驶证正页上传失败,请重新传");
                        }
                    } catch (Exception e) {
                        ToastUtils.showShort( "行驶证正页上传失败,请重新传");
                    }
                } else {
                    ToastUtils.showShort("失败!");
                }
            }
        });
    }

    //上传行驶证照片
    private void sendPic() {
        // Returns with no upload and no message when no photo path has been set yet.
        if(filestr==null||filestr.isEmpty()){
            return;
        }
        // The photo file is turned into the value sent as imgBase64, with image type "1" and the
        // stored user id.
        String zhuImage = FileUtil.GetPotoshopBase64(1, filestr, getActivity());
        String userId = "" + mSp.getString("userid");
        String[] strkeys2 = new String[]{"imgBase64", "imgType", "userID"};
        Object[] values2 = new Object[]{zhuImage, "1", userId};
        // This upload shows no progress indicator and is not awaited; recognition starts right
        // after it in onActivityResult and runs independently.
        new HttpUtils1(getActivity()).send_request("AddVehImage", strkeys2, values2, new HttpUtils1.callBack() {
            @Override
            public void sucess(String httpResult) {
                if (httpResult != null&&!httpResult.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(httpResult);
                        String result = jsonObject.getString("result");
                        String errorMsg = jsonObject.getString("errorMsg");
                        if (result.equals("success")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String imgurl = data.getString("imgurl");
                            // Only the image URL returned in the reply's data object is kept,
                            // under "mIconPath2".
                            mSp.put("mIconPath2", imgurl);
                        } else {
                            ToastUtils.showShort( "行驶证正页上传失败,请重新传");
                        }
                    } catch (Exception e) {
                        ToastUtils.showShort( "行驶证正页上传失败,请重新传");
                    }
                } else {
                    ToastUtils.showShort( "行驶证正页上传失败,请重新传");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures and other request codes are ignored with no message.
        if (requestCode == REQUEST_CODE_VEHICLE_LICENSE && resultCode == Activity.RESULT_OK) {
            //申请行驶证核验数据
            filestr=FileUtil.getSaveFile(getActivity().getApplicationContext(), zhukey2).getAbsolutePath();
            imgurl = filestr;
            // Upload and recognition are both started from here; neither waits for the other, so
            // either can fail alone.
            sendPic();

            //开始核验行驶证
            RecognizeService.recVehicleLicense(2,getActivity(),filestr, new RecognizeService.ServiceListener() {
                @Override
                public void onResult(String result) {
                    try {
                        // The counter is advanced before any parsing, so even a reply that fails
                        // to parse still moves to a new photo number, for example from 10000 to
                        // 10001.
                        zhukey2 = 1 + zhukey2;
                        mSp.put("zhukey2", zhukey2);
                        // The captured photo is shown from the local path, not from the uploaded
                        // URL.
                        Glide.with(getActivity()).load(filestr).into(mImg);

                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject != null) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("words_result");
                            if (jsonObject1 != null) {
                                // Each field comes from its entry under words_result;
                                // getJSONObject and getString throw on a missing key, so one
                                // absent field skips all later fields and the follow-up calls.
                                JSONObject jsonObject2 = jsonObject1.getJSONObject("号牌号码");
                                String tempXip1 = jsonObject2.getString("words").trim();
                                mXip1.setText(tempXip1);
                                mSp.put("mXip1", "" + tempXip1);

                                JSONObject jsonObject3 = jsonObject1.getJSONObject("车辆类型");
                                tempXip1 = jsonObject3.getString("words").trim();
                                // From this field on, the text view gets the untrimmed words while
                                // the store gets the trimmed copy.
                                mXip2.setText(jsonObject3.getString("words"));
                                mSp.put("mXip2", "" + tempXip1);

                                JSONObject jsonObject4 = jsonObject1.getJSONObject("所有人");
                                tempXip1 = jsonObject4.getString("words").trim();
                                mXip3.setText(jsonObject4.getString("words"));
                                mSp.put("mXip3", "" + tempXip1);

                                JSONObject jsonObject5 = jsonObject1.getJSONObject("住址");
                                tempXip1 = jsonObject5.getString("words").trim();
                                mXip4.setText(jsonObject5.getString("words"));
                                mSp.put("mXip4", "" + tempXip1);

                                JSONObject jsonObject6 = jsonObject1.getJSONObject("使用性质");
                                tempXip1 = jsonObject6.getString("words").trim();
                                mXip5.setText(jsonObject6.getString("words"));
                                mSp.put("mXip5", "" + tempXip1);

                                JSONObject jsonObject7 = jsonObject1.getJSONObject("品牌型号");
                                tempXip1 = jsonObject7.getString("words").trim();
                                mXip6.setText(jsonObject7.getString("words"));
                                mSp.put("mXip6", "" + tempXip1);

                                JSONObject jsonObject8 = jsonObject1.getJSONObject("车辆识别代号");
                                tempXip1 = jsonObject8.getString("words").trim();
                                mXip7.setText(jsonObject8.getString("words"));
                                mSp.put("mXip7", "" + tempXip1);

                                JSONObject jsonObject9 = jsonObject1.getJSONObject("发动机号码");
                                tempXip1 = jsonObject9.getString("words").trim();
                                mXip8.setText(jsonObject9.getString("words"));
                                mSp.put("mXip8", "" + tempXip1);

                                JSONObject jsonObject10 = jsonObject1.getJSONObject("注册日期");
                                tempXip1 = jsonObject10.getString("words").trim();
                                String strDate = "";
                                // Dates are reformatted only when longer than seven characters:
                                // "20150312" becomes "2015-03-12"; a shorter value leaves both
                                // view and store empty, and any characters after the eighth stay
                                // in the day part.
                                if (tempXip1.length() > 7) {
                                    String year = tempXip1.substring(0, 4);
                                    String month = tempXip1.substring(4, 6);
                                    String mday = tempXip1.substring(6);
                                    strDate = year + "-" + month + "-" + mday;
                                }
                                mXip9.setText(strDate);
                                mSp.put("mXip9", "" + strDate);

                                JSONObject jsonObject11 = jsonObject1.getJSONObject("发证日期");
                                tempXip1 = jsonObject11.getString("words").trim();
                                // strDate is reset so a short issue date cannot reuse the
                                // registration date computed above.
                                strDate = "";
                                if (tempXip1.length() > 7) {
                                    String year = tempXip1.substring(0, 4);
                                    String month = tempXip1.substring(4, 6);
                                    String mday = tempXip1.substring(6);
                                    strDate = year + "-" + month + "-" + mday;
                                }
                                mXip10.setText(strDate);
                                mSp.put("mXip10", "" + strDate);

                                //查询
                                send_mes();
                                //更新次数
                                UpdateCount();
                            } else {
                                ToastUtils.showShort( "识别行驶证失败，请重试");
                            }
                        } else {
                            ToastUtils.showShort( "识别行驶证失败，请重试");
                        }
                    } catch (Exception e) {
                        // A missing field, or a screen already gone, ends the recognition here.
                        ToastUtils.showShort( "识别行驶证失败，请重试");
                    }
                }
                @Override
                public void onResultError(String msg) {
                    // A null error message produces no toast at all.
                    if (msg != null) {
                        ToastUtils.showShort( "识别失败" + ":建议重新识别;");
                    }
                }
            });
        }
    }

    /**
     * Queries vehicle information by the recognized plate and VIN, then passes the reply to
     * handleVehInfo.
     */
    private void send_mes() {
        String phY1 = mSp.getString("mXip1");
        String phY7 = mSp.getString("mXip7");
        // The previous vehicle id and type are cleared first, so a failed or empty query leaves
        // them blank rather than stale.
        mSp.put("wcarId", "");
        mSp.put("wvehType", "");

        // An empty plate or VIN stops the query before the progress indicator is shown, so there
        // is nothing to dismiss.
        if (phY1.isEmpty()) {
            ToastUtils.showShort( "请输入车牌号 ");
            return;
        }

        if (phY7.isEmpty()) {
            ToastUtils.showShort("请输入vin后8位号");
            return;
        }

        mProgress.showProgress();
        //查询车辆信息
        String dataJson = "{";
        // JSONObject.quote adds quotes and escapes the values; the result looks like
        // {"License":"P","vin":"V","LicenseType":"","fdjbh":""}, with the last two always empty.
        dataJson += "\"License\":" + JSONObject.quote(phY1) + ",";
        dataJson += "\"vin\":" + JSONObject.quote(phY7) + ",";
        dataJson += "\"LicenseType\":" + "\"" + "\",";
        dataJson += "\"fdjbh\":" + "\"" + "\"";
        dataJson += "}";
        String[] strkeys = new String[]{"dataJson"};
        Object[] values = new Object[]{dataJson};
        // This query goes through HttpUtils2, a different client from the HttpUtils1 calls above.
        new HttpUtils2(getActivity()).send_request("GetVehInfoData", strkeys, values, new HttpUtils2.callBack() {
            @Override
            public void sucess(String httpResult) {
                if(mProgress!=null){
                    mProgress.dissmissProgress();
                }
                handleVehInfo(httpResult);
            }
        });
    }

    /**
     * Parses the vehicle-info reply, stores the first record's id and data type, and opens the
     * details popup.
     */
    private void handleVehInfo(String httpResult) {
        try {
            // Gson returns null for a null reply, so that case and any malformed reply end in the
            // catch with the plate and VIN hint.
            Bean_getIsCarCanzai mBean_getIsCarCanzai = new Gson().fromJson(httpResult, Bean_getIsCarCanzai.class);
            List<Bean_getIsCarCanzai.ContentBean> mlist = mBean_getIsCarCanzai.getContent();

            if (mlist == null || mlist.size() == 0) {
                ToastUtils.showShort( "没有记录");
                return;
            } else {
                // Only the first returned record is used. It must be stored before creatpop1,
                // because handlePopView1 reads mContentBean to fill the popup.
                mContentBean = mlist.get(0);
                String ID = "" + mContentBean.getID();
                String DATA_TYPE = mContentBean.getDATA_TYPE();
                // An id whose text contains "E" is saved as "0"; any other id text is saved
                // unchanged under "wcarId".
                if (ID.contains("E")) {
                    mSp.put("wcarId", "0");
                } else {
                    mSp.put("wcarId", ID);
                }
                mSp.put("wvehType", DATA_TYPE);
                // The popup is shown only when at least one record came back.
                creatpop1(R.layout.zhu_pop_view_st_1);
                return;
            }
        } catch (Exception e) {
            ToastUtils.showShort("请检查车牌和vin后8位是否正确");
            e.printStackTrace();
        }
    }

    //实现pop方法
    private void creatpop1(final int layID) {
        View contentView = LayoutInflater.from(getActivity()).inflate(layID, null);
        CustomPopWindow popWindow = new CustomPopWindow.PopupWindowBuilder(getActivity())
                .setView(contentView)
                .size(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
                .setFocusable(true)//是否可以获取焦点
                .setOutsideTouchable(true)//是否可以外部点击
                .create()//创建PopupWindow
                .showAtLocation(mMainac, Gravity.BOTTOM, 0, 0);
        // The popup is already visible when its views are filled, so values appear right after it
        // opens.
        handlePopView1(popWindow, contentView);
    }

    /**
     * Record picked by handleVehInfo; handlePopView1 reads it and runs only after it is set.
     */
    private Bean_getIsCarCanzai.ContentBean mContentBean;

    /**
     * Fills eight popup text views from mContentBean and wires two buttons; prefixing "" turns
     * each value, null included, into text.
     */
    private void handlePopView1(final CustomPopWindow popWindow, View v) {
        TextView mp_text1 = v.findViewById(R.id.p_text1);
        TextView mp_text2 = v.findViewById(R.id.p_text2);
        TextView mp_text3 = v.findViewById(R.id.p_text3);
        TextView mp_text4 = v.findViewById(R.id.p_text4);
        TextView mp_text5 = v.findViewById(R.id.p_text5);
        TextView mp_text6 = v.findViewById(R.id.p_text6);
        TextView mp_text7 = v.findViewById(R.id.p_text7);
        TextView mp_text8 = v.findViewById(R.id.p_text8);
        Button mp_btn1 = v.findViewById(R.id.btn1);
        Button mp_btn2 = v.findViewById(R.id.btn2);
        mp_text1.setText("" + mContentBean.getLICENSE());
        mp_text2.setText("" + mContentBean.getSTANDARDT());
        mp_text3.setText("" + mContentBean.getOWNER());
        mp_text4.setText("" + mContentBean.getUSETYPET());
        // Brand and model are joined with no separator into one line.
        mp_text5.setText(mContentBean.getSB() + mContentBean.getVEHICLEMODEL());
        mp_text6.setText("" + mContentBean.getVIN());
        mp_text7.setText("" + mContentBean.getFDJBH());
        mp_text8.setText("" + mContentBean.getFUELTYPET());

        mp_btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first button only closes the popup, leaving this screen open for another
                // scan.
                popWindow.dismiss();
            }
        });

        mp_btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second button closes the popup and then finishes the host activity.
                popWindow.dismiss();
                getActivity().finish();
            }
        });
    }


    public void getInfo(Bean_get_statusWithUpdata bean_get_statusWithUpdata,int is) {

    }

}
