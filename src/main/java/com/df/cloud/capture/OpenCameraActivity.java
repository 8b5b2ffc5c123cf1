/*
 * Starts the camera app once, on a fresh creation, and takes the thumbnail Bitmap that it returns
 * in the "data" result extra. It compresses the picture to JPEG at quality 90 and posts it, with
 * the goods' ids, through RestClient to the address held in preferences. Results go out only as
 * sticky EventBus messages, because the screen finishes right after starting the request. A
 * cancelled capture or a missing bitmap uploads nothing and posts no message.
 */
package com.df.cloud.capture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;

import com.df.cloud.MyApplication;
import com.df.cloud.RestClient;
import com.df.cloud.bean.EventMsg;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.PreferenceUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import cz.msebera.android.httpclient.Header;

/**
 * Takes a picture of the goods in the extra "take_picture_goods" (a GoodsWarehouse) with the
 * device's camera app and uploads it as the goods' picture ("wdgj.pda.goodspic.upload": goods_id,
 * spec_id, and the JPEG in Base64 as pic). The screen closes once the picture is taken; the goods
 * query screen follows the upload through EventBus: "upload_picture" (text of its progress
 * dialog), then "refresh_goods" on success or "error" with the reason.
 */
public class OpenCameraActivity extends Activity {

    private static final int REQUEST_CAMERA = 1;

    /**
     * Read in every onCreate, including one after recreation, so it is set again before
     * onActivityResult uses it.
     */
    private GoodsWarehouse goods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        goods = getIntent().getParcelableExtra("take_picture_goods");
        // Only on a fresh start: after recreation the camera is already running, and launching it
        // again would open a second capture.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) {
            return;
        }
        Bitmap picture = null;
        // Checks the result code, the intent and the extras in turn, since a cancelled capture
        // returns no data.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            picture = (Bitmap) data.getExtras().get("data");
        }
        if (picture != null) {
            upload(picture);
        }
        // Reached for every camera result, with or without a picture.
        finish();
    }

    private static void post(String action, String text) {
        // Sticky, so a subscriber that registers after this post still receives the most recent
        // EventMsg.
        EventBus.getDefault().postSticky(new EventMsg(action, text));
    }

    private void upload(Bitmap picture) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        HashMap<String, String> params = HttpUtil.getBasicMap(MyApplication.context);
        params.put("method", "wdgj.pda.goodspic.upload");
        params.put("goods_id", goods.getGoods_id());
        params.put("spec_id", goods.getSpec_id());
        // NO_WRAP keeps the Base64 on one line, with no line breaks inside the form field.
        params.put("pic", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        // Posted before the request, so the progress text goes out before any answer can replace
        // it.
        post("upload_picture", "图片上传中...");
        RestClient.post(PreferenceUtils.getPrefString(MyApplication.context, "address", ""), requestParams,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        // optInt gives 0 when error_code is missing, so an answer without it
                        // counts as success.
                        if (response.optInt("error_code") == 0) {
                            post("refresh_goods", "");
                        } else {
                            post("error", response.optString("error_info"));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Both failure forms, with a text body or a JSON body, post the same
                        // network message.
                        super.onFailure(statusCode, headers, responseString, throwable);
                        post("error", "图片上传失败，请检查网络");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        post("error", "图片上传失败，请检查网络");
                    }
                });
    }
}
