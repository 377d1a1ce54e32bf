/*
 * Lets the signed-in user view and edit their profile: name, sex, age and avatar. init fills the
 * views from the stored user. Sex is chosen in a dialog, age in a 15–75 option picker, and the
 * avatar comes from the camera or the gallery, goes through a square crop and is uploaded. The
 * profile save (what 3) and the avatar upload (what 2) share responseCallback, which picks its
 * branch by the what code and writes the accepted values back into the stored user. A permission
 * request runs on every init, and a denial opens this app's system settings page.
 */
package com.cysator.open.activity.personal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cysator.open.R;
import com.cysator.open.util.BitmapFileUtils;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.SexFormatter;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.permission.PermissionCallback;
import com.cysator.open.permission.PermissionHelper;
import com.cysator.open.view.RoundImageView;
import com.cysator.open.view.datepicker.BaseOptionPicker;
import com.cysator.open.view.datepicker.OptionPicker;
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

public class PersonalMessageActivity extends BaseActivity implements View.OnTouchListener {
    @ViewInject(R.id.personal_photo)
    private RoundImageView avatarView;
    @ViewInject(R.id.user_name)
    private EditText nameInput;
    @ViewInject(R.id.user_phone)
    private TextView phoneText;
    @ViewInject(R.id.personal_sex)
    private TextView sexText;
    @ViewInject(R.id.personal_age_layout)
    private LinearLayout ageLayout;
    @ViewInject(R.id.personal_age)
    private TextView ageText;
    @ViewInject(R.id.user_company)
    private TextView companyText;
    /**
     * File that the cropped avatar bitmap is written to before it is sent as the "pic" part of the
     * upload.
     */
    private File photoFile;
    private Uri photoUri;
    /**
     * Kept in a field so the dialog's own item listener can dismiss it.
     */
    private AlertDialog sexDialog;
    /**
     * Sent as "sex": the stored user's sex at first, then the index (0 男, 1 女) of a choice in the
     * sex dialog.
     */
    private int selectedSex;
    private CmlUser user;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_message;
    }

    @Override
    public void init(Bundle savedInstanceState) {
        ViewUtils.inject(this);
        initTitleBar();
        getTitleBar().setTitle("个人资料");
        // A camera capture may return to a recreated screen; see onSaveInstanceState.
        photoUri = savedInstanceState == null ? null : savedInstanceState.getParcelable("photoUri");
        // Request code 103 ties this request to permissionCallback, whose denial branch only
        // reacts to 103. The request runs before the user check, so it is made even when the login
        // screen is about to open.
        PermissionHelper.with(this).requestCode(103).permissions(Manifest.permission.VIBRATE,
                Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request();
        user = userManager.getUser();
        if (user == null) {
            startActivityIfNotSame(LoginActivity.class);
        } else {
            avatarView.setRectAdius(140.0f);
            Glide.with(getApplicationContext()).load(user.getPic())
                    .placeholder(R.mipmap.register_head_portrait).into(avatarView);
            nameInput.setText(user.getName());
            phoneText.setText(user.getTel());
            sexText.setText(SexFormatter.getSexText(user.getSex()));
            selectedSex = user.getSex();
            // The age is shown as plain digits, for example 28 becomes "28"; saveProfile, onTouch
            // and the what 3 branch all read it back with Integer.parseInt, so this text must stay
            // numeric.
            ageText.setText(user.getAge() + "");
            companyText.setText(user.getCompanyName());
            // Age is never typed; touching its row opens the picker in onTouch.
            ageLayout.setOnTouchListener(this);
        }
    }

    /**
     * The avatar and its surrounding row both open the same source dialog.
     */
    @OnClick({R.id.personal_photo, R.id.personal_photo_layout,R.id.sure_change, R.id.personal_sex_layout})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.personal_photo_layout://跳转到头像选择页面
                showPhotoPickerDialog();
                break;
            case R.id.personal_photo:
                showPhotoPickerDialog();
                break;
            case R.id.sure_change:
                saveProfile();
                break;
            case R.id.personal_sex_layout:
                // The option's index is the value stored as the sex code: picking "女" at index 1
                // sets selectedSex to 1.
                final String[] sexOptions = new String[]{"男", "女"};
                sexDialog = new AlertDialog.Builder(this).setItems(sexOptions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sexText.setText(sexOptions[which]);
                        selectedSex = which;
                        sexDialog.dismiss();
                    }
                }).create();
                sexDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the current screen values (trimmed name, selectedSex and the age text parsed as an
     * int) with the user's token and id. If the age text is not a number, Integer.parseInt throws
     * before any request is made.
     */
    private void saveProfile() {
        String url = getResources().getString(R.string.url) + "User/profile";
        JsonRequest request = new JsonRequest(url, RequestMethod.POST);
        request.add("token", user.getToken());
        request.add("userId", user.getUserId());
        request.add("name", nameInput.getText().toString().trim());
        request.add("sex", selectedSex);
        request.add("age", Integer.parseInt(ageText.getText().toString().trim()));
        // The what code 3 routes the reply to the branch that copies these same values into the
        // stored user.
        RequestManager.getInstance().execute(this, request, responseCallback, 3, true, true);
    }

    private ResultCallback<String> responseCallback = new ResultCallback<String>() {
        @Override
        public void onSuccess(int what, Response<String> response) {
            try {
                Log.e("修改个人信息",response.get());
                // Both keys must be present; a missing one makes getString throw, and the
                // exception is only printed, so no toast appears.
                String msg = new JSONObject(response.get()).getString("msg");
                String data = new JSONObject(response.get()).getString("data");
                if (what == 1) {
                    if ("ok".equals(msg)) {
                        CmlUser user = JsonUtils.parseObject(data, CmlUser.class);
                        if (user != null) {
                            userManager.deleteUser();
                            user.setUserId(user.getId());
                            userManager.saveUser(user);
                            avatarView.setRectAdius(140.0f);
                            Glide.with(getApplicationContext()).load(user.getPic())
                                    .placeholder(R.mipmap.register_head_portrait).into(avatarView);
                        }
                    }
                } else if (what == 2) {
                    if ("ok".equals(msg)) {
                        PersonalMessageActivity.this.user.setPic(data);
                        userManager.saveUser(PersonalMessageActivity.this.user);
                        avatarView.setRectAdius(140.0f);
                        Glide.with(getApplicationContext()).load(data)
                                .placeholder(R.mipmap.register_head_portrait).into(avatarView);
                    } else {
                        showToast(data);
                    }
                } else if (what == 3) {
                    if ("ok".equals(msg)) {
                        PersonalMessageActivity.this.user.setName(nameInput.getText().toString().trim());
                        PersonalMessageActivity.this.user.setAge(Integer.parseInt(ageText.getText().toString().trim()));
                        PersonalMessageActivity.this.user.setSex(selectedSex);
                        userManager.saveUser(PersonalMessageActivity.this.user);
                        showToast(data);
                    } else {
                        showToast(data);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int what, Response<String> response) {
            showToast("系统繁忙，请稍后重试");
        }
    };

    /**
     * The order of R.array.ItemArray decides the action: index 0 starts the camera with request
     * code 2, index 1 opens the gallery with request code 1, and any other index only closes the
     * dialog.
     */
    private void showPhotoPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] photoOptions = getResources().getStringArray(R.array.ItemArray);
        builder.setItems(photoOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.out.println(which);
                if (which == 0) {//拍照
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // mkdir creates only this last level, a "house" folder directly under external
                    // storage.
                    File file = new File(Environment.getExternalStorageDirectory() + "/house");
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // The camera writes the full image to this file, named by the current time in
                    // milliseconds. photoUri must still be set when request code 2 returns,
                    // because that branch reads it back; it is kept in the saved state.
                    photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/house/", String.valueOf(System.currentTimeMillis()) + ".jpg"));
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                    // Asks the camera to also return a bitmap in the result; the code 2 branch,
                    // however, reads the full image back from photoUri.
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, 2);
                } else if (which == 1) {
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 1);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * On a finger-down on the age row, opens a picker over ages 15 to 75 that starts at the
     * current age; a chosen option only changes ageText, and the age is sent when the profile is
     * saved.
     */
    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean onTouch(View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            OptionPicker picker = new OptionPicker(this);
            picker.setOffset(2);
            picker.setRange(15, 75);
            // The picker starts at the age currently shown, parsed from the text.
            picker.setSelectedItem(Integer.parseInt(ageText.getText().toString().trim()));
            picker.setLabel("");
            picker.setOnOptionPickListener(new BaseOptionPicker.OnOptionPickListener() {
                @Override
                public void onOptionPicked(int position, String option) {
                    ageText.setText(option);
                }
            });
            picker.show();
        }
        // Returning false leaves the touch unconsumed, so the row still gets its normal handling
        // of the event.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result codes form a chain: 1 (gallery pick) and 2 (camera capture) each start a crop
        // with code 200, and 200 uploads the cropped image.
        switch (requestCode) {
            case 1:
                // A cancelled pick returns no data and ends the chain here; resultCode is not
                // checked in this branch.
                if (data != null) {
                    Intent intent = new Intent();
                    // The crop asks for a 1:1 area scaled to 250 by 250 and returned as a bitmap
                    // under the "data" extra, which the code 200 branch reads.
                    intent.setAction("com.android.camera.action.CROP");
                    intent.setDataAndType(data.getData(), "image/*");
                    intent.putExtra("crop", "true");//可裁剪
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 250);
                    intent.putExtra("outputY", 250);
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, 200);
                }
                break;
            case 2:
                Log.v("bmp_selectedPhoto", "bmp_selectedPhoto");
                // The photo was written to external storage, so nothing is read when that storage
                // is not mounted.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    Log.i("TestFile",
                            "SD card is not avaiable/writeable right now.");
                    return;
                }
                Bitmap photoBit = null;
                ContentResolver resolver = getContentResolver();
                try {
                    // photoUri was set when the camera was launched, or restored from the saved
                    // state if the screen was recreated.
                    InputStream in = resolver.openInputStream(photoUri);
                    photoBit = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (photoBit != null) {
                    ContentResolver cr = getContentResolver();
                    // The decoded photo is copied into the media store, and the returned content
                    // address is what the crop activity is given.
                    String insertImage = MediaStore.Images.Media.insertImage(cr, photoBit, null, null);
                    Uri imageUri = Uri.parse(insertImage);
                    Intent intent = new Intent();
                    intent.setAction("com.android.camera.action.CROP");
                    intent.setDataAndType(imageUri, "image/*");
                    intent.putExtra("crop", "true");//可裁剪
                    intent.putExtra("aspectX", 1);
                    intent.putExtra("aspectY", 1);
                    intent.putExtra("outputX", 250);
                    intent.putExtra("outputY", 250);
                    intent.putExtra("return-data", true);
                    startActivityForResult(intent, 200);
                }
                break;
            case 200:
                // Only a completed crop continues; its bitmap is taken from the "data" extra set
                // up by the crop intent.
                if (resultCode == RESULT_OK) {
                    final Bitmap bmp = data.getParcelableExtra("data");
                    avatarView.setImageBitmap(bmp);
                    String path = BitmapFileUtils.saveBitmap(bmp);
                    photoFile = new File(path);
                    // Multipart POST carrying the saved file plus userId and token; what 2 sends
                    // the reply to the avatar branch of responseCallback.
                    Request request = NoHttp.createStringRequest(getResources().getString(R.string.url) + "User/uploadUserHead", RequestMethod.POST);
                    request.add("pic", new FileBinary(photoFile));
                    request.add("userId", user.getUserId());
                    request.add("token", user.getToken());
                    RequestManager.getInstance().execute(PersonalMessageActivity.this, request, responseCallback, 2, true, true);
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the camera target across recreation, paired with the restore at the start of init.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results are handed to PermissionHelper, which reports back through permissionCallback.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults,permissionCallback);
    }

    private PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {

        }

        @Override
        public void onPermissionDenied(int requestCode) {
            // Only a denial of request 103 reacts, by opening this app's details page in system
            // settings, where permissions can be granted by hand.
            if (requestCode == 103) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        }
    };
}
