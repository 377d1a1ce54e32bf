/*
 * Collects an ID number and photos of four documents for a full-payment booking, uploads each
 * photo as soon as it is cropped, then submits the returned picture URLs. Tapping a document image
 * opens a camera-or-gallery dialog with a pair of request codes. onActivityResult records the
 * document in picType and sends the image through the system crop screen. The crop result, request
 * 200, is saved to a file, shown, and uploaded with picType as its what. requestListener stores
 * each returned URL in the matching field, and the submit button sends them once the required ones
 * are set.
 */
package com.cysator.open.activity.personal.rob;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cysator.open.AppManager;
import com.cysator.open.R;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.Register;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.permission.PermissionCallback;
import com.cysator.open.permission.PermissionHelper;
import com.cysator.open.util.BitmapFileUtils;
import com.cysator.open.util.StringUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.yolanda.nohttp.FileBinary;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:抢房 全款信息登记
 */
public class PaidFullRegisterActivity extends BaseActivity {
    /**
     * Logged-in user that supplies the token and userId for the final submit. When it is null, the
     * user is sent to LoginActivity.
     */
    private CmlUser user;
    /**
     * Booking from the "register" intent extra. Its number is shown and its id is sent as bookId.
     */
    private Register register;

    private String idCardNumber;
    /**
     * Server URLs of the uploaded pictures, set by requestListener for what 1–4. Each stays empty
     * until its upload succeeds, and the submit checks rely on that.
     */
    private String idCardPicUrl;
    private String familyRegisterPicUrl;
    private String marriageCertPicUrl;
    private String contractPicUrl;

    @ViewInject(R.id.mScrollView)
    private ScrollView scrollView;

    @ViewInject(R.id.custom_system_num)
    private TextView systemNumView;     //系统编号
    @ViewInject(R.id.id_card)
    private EditText idCardEdit;        //身份证号
    @ViewInject(R.id.custom_id_card)
    private ImageView idCardImage;      //身份证正面
    @ViewInject(R.id.household_register)
    private ImageView familyRegisterImage;  //户口本
    @ViewInject(R.id.marriage_certificate)
    private ImageView marriageCertImage;    //结婚证
    @ViewInject(R.id.contract)
    private ImageView contractImage;    //合同

    /**
     * Target of the latest camera capture, set in showPickDialog and read back in cropPhotoFromUri
     * after the camera returns.
     */
    private Uri photoUri;
    /**
     * File holding the cropped bitmap that is uploaded.
     */
    private File photoFile;

    /**
     * Marks the document the pending crop belongs to: 1 ID card, 2 household register, 3 marriage
     * certificate, 4 contract. It is set when a pick or capture returns and read when the crop
     * returns, because every crop uses request code 200.
     */
    private int picType = 0;

    @Override // 载入视图
    protected int getLayoutId() {
        return R.layout.activity_paid_full_register;
    }

    @Override // 初始化控件
    public void init(Bundle savedInstanceState) {
        // Must run first so the views and the @OnClick handler are bound.
        ViewUtils.inject(this);

        initTitleBar();
        getTitleBar().setTitle("全款登记");

        user = userManager.getUser();
        // Returning here skips the permission request and the booking setup.
        if (null == user) {
            startActivityIfNotSame(LoginActivity.class);
            return;
        }
        // Request code 105 must match the case handled in permissionListener.onPermissionDenied.
        PermissionHelper.with(this)
                .requestCode(105)
                .permissions(
                        Manifest.permission.VIBRATE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request();

        register = (Register) getIntent().getSerializableExtra("register");
        // The caller must supply a Register. It is read without a null check.
        systemNumView.setText(register.getNumber());

        // Touching the scroll area hides the keyboard when it is active. Returning false lets
        // scrolling continue.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                }
                return false;
            }
        });


    }

    /**
     * Bound by ViewUtils.inject, so it is live even when init returns early.
     */
    @OnClick({R.id.custom_id_card, R.id.household_register, R.id.sure_commit, R.id.marriage_certificate, R.id.contract})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.custom_id_card: //身份证
                // Each document gets an odd gallery code and the next even camera code.
                // onActivityResult maps both codes of a pair to one picType, for example 3 and 4
                // both to 2.
                showPickDialog(1, 2);
                break;
            case R.id.household_register: //户口本
                showPickDialog(3, 4);
                break;
            case R.id.marriage_certificate: //结婚证
                showPickDialog(5, 6);
                break;
            case R.id.contract: //合同
                showPickDialog(7, 8);
                break;
            case R.id.sure_commit: //提交登记
                if (null == user) {
                    startActivityIfNotSame(LoginActivity.class);
                    return;
                }


                // Trimmed so a number made only of spaces counts as empty.
                idCardNumber = idCardEdit.getText().toString().trim();


                // Checks run in this order, and the first failure shows its toast and sends
                // nothing. The marriage certificate is the one optional picture.
                if (StringUtils.isEmpty(idCardNumber)) {
                    showToast("请输入身份证");
                } else if (StringUtils.isEmpty(idCardPicUrl)) {
                    showToast("请重新上传身份证");
                } else if (StringUtils.isEmpty(familyRegisterPicUrl)) {
                    showToast("请重新上传户口本");
                } else if (StringUtils.isEmpty(contractPicUrl)) {
                    showToast("请重新合同");
                } else {

                    // Sends the stored server URLs rather than images, since each picture was
                    // uploaded when it was cropped.
                    String url = getResources().getString(R.string.url) + "Book/downpayBook";
                    JsonRequest request = new JsonRequest(url, RequestMethod.POST);
                    request.add("token", user.getToken());
                    request.add("userId", user.getUserId());
                    request.add("bookId", register.getId());
                    request.add("idcode", idCardNumber);
                    request.add("idcodePic", idCardPicUrl);
                    request.add("familyRegister", familyRegisterPicUrl);
                    if (!StringUtils.isEmpty(marriageCertPicUrl)) {
                        request.add("marriageCert", marriageCertPicUrl);
                    }
                    request.add("contract", contractPicUrl);
                    // what 5 keeps the submit reply apart from the picture uploads, which use what
                    // 1–4.
                    RequestManager.getInstance().execute(this, request, requestListener, 5, true, true);
                }


                break;
        }
    }

    /**
     * Shows the choices from R.array.ItemArray: item 0 starts the camera with captureRequestCode,
     * and item 1 starts the gallery with pickRequestCode. Any other index only closes the dialog.
     */
    private void showPickDialog(final int pickRequestCode, final int captureRequestCode) {

        AlertDialog.Builder builder = new AlertDialog.Builder(PaidFullRegisterActivity.this);
        builder.setItems(getResources().getStringArray(R.array.ItemArray), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                System.out.println(i);
                if (i == 0) { // 打开摄像头
                    // 激活相机

                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // mkdir creates only this last directory, and its result is not checked before
                    // the capture file is placed inside.
                    File file = new File(Environment.getExternalStorageDirectory() + "/house");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // The file name is the current time in milliseconds. photoUri is kept in a
                    // field because cropPhotoFromUri reads the photo from it, not from the
                    // returned intent.
                    photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/house/", String.valueOf(System.currentTimeMillis()) + ".jpg"));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    intent.putExtra("return-data", true);
                    // 设置图片的存取路径、名称
                    startActivityForResult(intent, captureRequestCode);
                } else if (i == 1) { // 打开相册
                    // 激活系统图库，选择一张图片
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    // 开启一个带有返回值的Activity
                    startActivityForResult(intent, pickRequestCode);
                }

                // Dismisses the dialog after any choice.
                dialogInterface.dismiss();
            }
        });
        builder.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("resultCode", "onActivityResult: " + resultCode);
        Log.i("requestCode", "onActivityResult: 请求" + requestCode);

        // resultCode is not checked for codes 1–8. cropImage does nothing for a null intent, and
        // cropPhotoFromUri does nothing when no bitmap can be read.
        switch (requestCode) {
            // 将保存在本地的图片取出并缩小后显示在界面上
            case 1: //身份证
                // Gallery results pass the returned intent to cropImage. Camera results go to
                // cropPhotoFromUri, which reads photoUri instead.
                picType = 1;
                cropImage(data);
                break;
            case 2: //身份证照相
                picType = 1;
                cropPhotoFromUri(null);
                break;
            case 3: //户口本
                picType = 2;
                cropImage(data);
                break;
            case 4: //户口本照相
                picType = 2;
                cropPhotoFromUri(null);
                break;
            case 5: //结婚证
                picType = 3;
                cropImage(data);
                break;
            case 6: //结婚证照相
                picType = 3;
                cropPhotoFromUri(null);
                break;
            case 7: //合同
                picType = 4;
                cropImage(data);
                break;
            case 8: //合同照相
                picType = 4;
                cropPhotoFromUri(null);
                break;
            // All four crops return here, and picType tells which document the bitmap belongs to.
            case 200:
                if (resultCode == RESULT_OK) {
                    // The crop intents ask for return-data, so the cropped bitmap arrives in the
                    // "data" extra.
                    Bitmap bitmap = data.getParcelableExtra("data");

                    // 将bitmap保存到本地
                    String url = BitmapFileUtils.saveBitmap(bitmap);
                    Log.i("图片的url", url);

                    // 激活nohttp
                    photoFile = new File(url);

                    // The saved file is sent as the multipart field "pic" to Book/uploadPic.
                    Request<String> request = NoHttp.createStringRequest(getResources().getString(R.string.url) + "Book/uploadPic", RequestMethod.POST);
                    request.add("pic", new FileBinary(photoFile));

                    // 将bitmap显示在界面上
                    if (picType == 1) {
                        // The bitmap is shown before the upload finishes, so the image appears
                        // whatever the upload's outcome.
                        idCardImage.setImageBitmap(bitmap);
                    } else if (picType == 2) {
                        familyRegisterImage.setImageBitmap(bitmap);
                    } else if (picType == 3) {
                        marriageCertImage.setImageBitmap(bitmap);
                    } else if (picType == 4) {
                        contractImage.setImageBitmap(bitmap);
                    }

                    // picType is passed as what so requestListener stores the returned URL in the
                    // matching field.
                    RequestManager.getInstance().execute(this, request, requestListener, picType, true, true);

                }
                break;
        }
    }

    /**
     * 读取拍照保存的图片，再调用系统裁剪功能
     */
    private void cropPhotoFromUri(Bitmap bmp) {

        Log.v("bmp_selectedPhoto", "bmp_selectedPhoto");
        // Without mounted external storage, nothing is read and no crop starts.
        String sdState = Environment.getExternalStorageState();
        if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
            Log.i("TestFile", "SD card is not avaiable/writeable right now.");
            return;
        }
        ContentResolver resolver = getContentResolver();

        try {
            // If the photo cannot be opened, the IOException is caught and bmp keeps the null that
            // callers pass, so no crop starts.
            InputStream in = resolver.openInputStream(photoUri);
            bmp = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (bmp != null) {

            // insertImage copies the bitmap into the media store and returns its content URI as a
            // string, which the crop screen then opens.
            Uri imageUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bmp, null, null));

            // Asks for a square 250 by 250 crop returned inline. Request 200 lands in the upload
            // branch of onActivityResult.
            Intent intent = new Intent();
            intent.setAction("com.android.camera.action.CROP");
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1); // 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 250);// 输出图片大小
            intent.putExtra("outputY", 250);
            intent.putExtra("return-data", true);

            startActivityForResult(intent, 200);

        }
    }

    /**
     * 调用系统裁剪功能
     */
    private void cropImage(Intent data) {
        // Crops the image the gallery returned in data.getData(), with the same settings as
        // cropPhotoFromUri.
        if (data != null) {
            Intent intent = new Intent();
            intent.setAction("com.android.camera.action.CROP");
            intent.setDataAndType(data.getData(), "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1); // 裁剪框比例
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 250);// 输出图片大小
            intent.putExtra("outputY", 250);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 200);
        }
    }

    /**
     * what values 1–4 store the uploaded picture URL taken from "data". The value 5 is the final
     * submit, which on "ok" finishes every activity tracked by AppManager but MainActivity.
     */
    private ResultCallback<String> requestListener = new ResultCallback<String>() {
        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                // msg holds the status and data holds the URL or error text. getString throws
                // JSONException when either key is missing, and the catch then shows the
                // parse-error string.
                String code = new JSONObject(response.get()).getString("msg");
                String data = new JSONObject(response.get()).getString("data");

                if (what == 1) {
                    // A failed upload leaves the earlier URL in place and shows the server's data
                    // text.
                    if ("ok".equals(code)) {
                        idCardPicUrl = data;
                    } else {
                        showToast(data);
                    }
                }
                if (what == 2) {
                    if ("ok".equals(code)) {
                        familyRegisterPicUrl = data;
                    } else {
                        showToast(data);
                    }
                }
                if (what == 3) {
                    if ("ok".equals(code)) {
                        marriageCertPicUrl = data;
                    } else {
                        showToast(data);
                    }
                }
                if (what == 4) {
                    if ("ok".equals(code)) {
                        contractPicUrl = data;
                    } else {
                        showToast(data);
                    }
                }
                if (what == 5) {
                    if ("ok".equals(code)) {
                        AppManager.getInstance().finishAllActivities();
                    } else {
                        showToast(data);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure is reported to the user as well as logged.
                showToast(getString(R.string.error_parse_data_error));
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Hands the system's result and permissionListener to PermissionHelper.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, permissionListener);
    }

    /**
     * Nothing happens on grant. A denial of request 105 opens this app's system settings page,
     * built from the package name, where the permissions can be granted by hand.
     */
    private PermissionCallback permissionListener = new PermissionCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {
        }

        @Override
        public void onPermissionDenied(int requestCode) {
            switch (requestCode) {
                case 105: //处理失败
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivity(intent);
                    break;
            }
        }
    };
}
