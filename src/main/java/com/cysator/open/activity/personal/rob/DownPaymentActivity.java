/*
 * Collects a down payment registration for a record passed in through the launching Intent: an ID
 * number, amounts, a bank and a repayment card number, plus photos of up to seven documents. Each
 * photo button opens a camera or gallery picker, then a system crop step, then uploads the cropped
 * image at once. The server's returned string for that image is kept in a matching field. Commit
 * checks the text inputs and the five required image fields, then posts everything in one request.
 * All uploads and the commit share one callback, which tells them apart by the `what` code: 1 to 7
 * for images, 8 for commit.
 */
package com.cysator.open.activity.personal.rob;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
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
import com.cysator.open.util.BitmapFileUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.Register;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.permission.PermissionCallback;
import com.cysator.open.permission.PermissionHelper;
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

public class DownPaymentActivity extends BaseActivity{

	/**
	 * Set from the "register" Intent extra only when a user is logged in; its id and number are
	 * sent or shown.
	 */
	private Register register;
	private CmlUser user;
	
	// 自定义系统编号
	@ViewInject(R.id.custom_system_num)
	private TextView customSystemNum;
	// 身份证上传
	@ViewInject(R.id.custom_id_card)
	private ImageView customIdCardImage;
	// 户口本
	@ViewInject(R.id.household_register)
	private ImageView householdRegisterImage;
	// 结婚证
	@ViewInject(R.id.marriage_certificate)
	private ImageView marriageCertificateImage;
	// 银行流水
	@ViewInject(R.id.bank_stream)
	private ImageView bankStreamImage;
	// 公司公积金
	@ViewInject(R.id.company_reserve)
	private ImageView companyReserveImage;
	// 收入证明
	@ViewInject(R.id.proof_of_income)
	private ImageView proofOfIncomeImage;
	// 合同
	@ViewInject(R.id.contract)
	private ImageView contractImage;
	// 滚动视图
	@ViewInject(R.id.mScrollView)
	private ScrollView scrollView;
	
	// 拍照
	private Uri photoUri;
	/**
	 * File written from the cropped bitmap just before each upload; it is replaced on every new
	 * crop result.
	 */
	private File photoFile;
	
	// 当前上传的图片类型
	private int imageType = 0;
	
	// 上传的数据
    private String idCardPic;//身份证
    /**
     * Each ...Pic field holds the `data` string the server returned for one image upload, so the
     * image must be uploaded before commit. Commit needs all of them except marriageCertPic and
     * pafPic, which are sent only when set.
     */
    private String familyRegisterPic;//户口本
    private String marriageCertPic;//结婚证（可选）
    private String bankStatementPic;//银行流水
    private String pafPic;//个人公积金（可选）
    private String earningProfPic;//收入证明
    private String contractPic;//合同
    
    // 身份证号码
    @ViewInject(R.id.id_card)
    private EditText idCardInput;
    // 首付输入框
    @ViewInject(R.id.down_payment)
    private EditText downPaymentInput;
    // 贷款金额
    @ViewInject(R.id.loan)
    private EditText loanInput;
    // 贷款银行
    @ViewInject(R.id.loan_bank)
    private EditText loanBankInput;
    // 还款卡号
    private String repaymentCardNo;
    @ViewInject(R.id.loan_bank_num)
    private EditText loanBankNumInput;
    /**
     * Text inputs copied and trimmed at commit time; they are not read anywhere else.
     */
    private String idCode;
    private String downMoney;
    private String loanMoney;
    private String bank;
    
	@Override
	protected int getLayoutId() {
		return R.layout.activity_dowm_payment;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		// Must run first: it fills every @ViewInject field and binds the @OnClick handler, so the
		// views used below are null without it.
		ViewUtils.inject(this);
		initTitleBar();
		getTitleBar().setTitle("首付登记");
		user = userManager.getUser();
		// With no logged-in user, register is never read and the system number is not shown;
		// commit repeats this check.
		if (user == null) {
			startActivityIfNotSame(LoginActivity.class);	
		} else {
			register = (Register) getIntent().getSerializableExtra("register");
			// 初始化系统编号
			customSystemNum.setText(register.getNumber());
			
			// 实现点击空白处，输入法隐藏
			scrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					//获取InputMethodManager，隐藏软键盘
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					// Only asks to hide the keyboard when an input method is active for this
					// window.
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					// Returning false leaves the touch unconsumed, so the ScrollView still scrolls
					// after the keyboard is hidden.
					return false;
				}
			});
		}
	}
	
	@OnClick({R.id.custom_id_card,R.id.household_register,R.id.marriage_certificate,
		R.id.bank_stream,R.id.company_reserve,R.id.proof_of_income,R.id.contract,
		R.id.sure_commit})
	public void onClick (View view) {
		// Each image button gets a gallery code n*2-1 and a camera code n*2, and onActivityResult
		// maps both back to imageType n. For example, household_register uses 3 and 4, which both
		// become imageType 2.
		int REQUEST_GALLERY = 0,REQUEST_CAMERA = 0;
		switch (view.getId()) {
			// 确认登记
			case R.id.sure_commit:
				if (user == null) {
					startActivityIfNotSame(LoginActivity.class);
					return;
				}
				idCode = idCardInput.getText().toString().trim();
				downMoney = downPaymentInput.getText().toString().trim();
				loanMoney = loanInput.getText().toString().trim();
				bank = loanBankInput.getText().toString().trim();
				repaymentCardNo = loanBankNumInput.getText().toString().trim();
				
				// Checks run in this order, and only the first missing value is reported, by
				// toast. Nothing is sent until every text field and every required upload result
				// is present.
				if (StringUtils.isEmpty(idCode)) {
					showToast("请输入身份证号码");
				} else if (StringUtils.isEmpty(downMoney)) {
					showToast("请输入首付金额");
				} else if (StringUtils.isEmpty(loanMoney)) {
					showToast("请输入贷款金额");
				} else if (StringUtils.isEmpty(bank)) {
					showToast("请输入贷款银行");
				} else if (StringUtils.isEmpty(repaymentCardNo)) {
					showToast("请输入还款卡号");
				} else if (StringUtils.isEmpty(idCardPic)) {
					showToast("请重新上传身份证");
				} else if (StringUtils.isEmpty(familyRegisterPic)) {
					showToast("请重新上传户口本");
				} else if (StringUtils.isEmpty(bankStatementPic)) {
					showToast("请重新上传银行流水");
				} else if (StringUtils.isEmpty(earningProfPic)) {
					showToast("请重新上传收入证明");
				} else if (StringUtils.isEmpty(contractPic)) {
					showToast("请重新上传合同");
				} else {
					// 提交图片和字符串数据
					String url = getResources().getString(R.string.url) + "Book/downpayBook";
					// Sends the stored upload strings, not the images themselves; bookId comes
					// from the register extra.
					JsonRequest jsonRequest = new JsonRequest(url, RequestMethod.POST);
					jsonRequest.add("token", user.getToken());
					jsonRequest.add("userId", user.getUserId());
					jsonRequest.add("bookId", register.getId());
					jsonRequest.add("idcode", idCode);
					jsonRequest.add("idcodePic", idCardPic);
					jsonRequest.add("bank", bank);
					jsonRequest.add("repaymentCardNo", repaymentCardNo);
					jsonRequest.add("downMoney", downMoney);
					jsonRequest.add("loanMoney", loanMoney);
					jsonRequest.add("familyRegister", familyRegisterPic);
					// Optional documents are left out of the request entirely when their upload
					// never succeeded.
					if (!StringUtils.isEmpty(marriageCertPic)) {
						jsonRequest.add("marriageCert", marriageCertPic);
					}
					jsonRequest.add("bankStatement", bankStatementPic);
					if (!StringUtils.isEmpty(pafPic)) {
						jsonRequest.add("paf", pafPic);
					}
					jsonRequest.add("earningProf", earningProfPic);
					jsonRequest.add("contract", contractPic);
					// What code 8 lets uploadCallback tell the commit reply apart from image
					// replies 1 to 7.
					RequestManager.getInstance().execute(DownPaymentActivity.this, jsonRequest, uploadCallback, 8, true, true);
				}
				break;
			case R.id.custom_id_card:
				REQUEST_GALLERY = 1;
				REQUEST_CAMERA = 2;
				showPhotoPicker(REQUEST_GALLERY,REQUEST_CAMERA);
				break;
			case R.id.household_register:
				REQUEST_GALLERY = 3;
				REQUEST_CAMERA = 4;
				showPhotoPicker(REQUEST_GALLERY,REQUEST_CAMERA);
				break;
			case R.id.marriage_certificate:
				REQUEST_GALLERY = 5;
				REQUEST_CAMERA = 6;
				showPhotoPicker(REQUEST_GALLERY,REQUEST_CAMERA);
				break;
			case R.id.bank_stream:
				REQUEST_GALLERY = 7;
				REQUEST_CAMERA = 8;
				showPhotoPicker(REQUEST_GALLERY,REQUEST_CAMERA);
				break;
			case R.id.company_reserve:
				REQUEST_GALLERY = 9;
				REQUEST_CAMERA = 10;
				showPhotoPicker(REQUEST_GALLERY,REQUEST_CAMERA);
				break;
			case R.id.proof_of_income:
				REQUEST_GALLERY = 11;
				REQUEST_CAMERA = 12;
				showPhotoPicker(REQUEST_GALLERY,REQUEST_CAMERA);
				break;
			case R.id.contract:
				REQUEST_GALLERY = 13;
				REQUEST_CAMERA = 14;
				showPhotoPicker(REQUEST_GALLERY,REQUEST_CAMERA);
				break;
		}
	}
	
	/**
	 * 显示选择图片的弹出框
	 * 
	 * @param REQUEST_GALLERY 从相册选择的请求码
	 * @param REQUEST_CAMERA 拍照的请求码
	 */
	private void showPhotoPicker(final int REQUEST_GALLERY, final int REQUEST_CAMERA) {

		// The first item of R.array.ItemArray (index 0) starts the camera and the second (index 1)
		// opens the gallery; other indexes only close the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(getResources().getStringArray(R.array.ItemArray),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println(which);
						if (which == 0) {
							// 调用相机拍照
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// Photos go under a "house" folder on external storage, which is
							// created on first use.
							File dir = new File(Environment
									.getExternalStorageDirectory() + "/house");
							// 如果路径不存在
							if (!dir.exists()) {
								dir.mkdir();
							}
							// The target file is named by the current time in milliseconds. Its
							// Uri is kept in a field because cropPhoto reads the photo back from
							// photoUri when the camera result arrives.
							photoUri = Uri.fromFile(new File(Environment
									.getExternalStorageDirectory() + "/house/",
									String.valueOf(System.currentTimeMillis())
											+ ".jpg"));
							intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
							intent.putExtra("return-data", true);
							startActivityForResult(intent, REQUEST_CAMERA);
						} else if (which == 1) {
							// 打开本地图库
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							startActivityForResult(intent, REQUEST_GALLERY); //打开相册
						}
						// The dialog closes after any choice, whether or not an activity was
						// started.
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("resultCode", "onActivityResult: "+resultCode);
		Log.i("requestCode", "onActivityResult: 请求"+requestCode);
		
        // Odd codes come from the gallery and carry the picked image in `data`; even codes come
        // from the camera and rely on photoUri. imageType is stored here and read only when crop
        // result 200 arrives, so it always belongs to the latest request.
        switch (requestCode) {

		case 1:
			// 从相册选择后剪切
			imageType = 1;
			cropImage(data);
			break;
		case 2:
			// 相机拍照后剪切
			imageType = 1;
			// Passes null because cropPhoto loads the bitmap from photoUri itself.
			cropPhoto(null);
			break;
		case 3:
			// 从相册选择后剪切
			imageType = 2;
			cropImage(data);
			break;
		case 4:
			// 相机拍照后剪切
			imageType = 2;
			cropPhoto(null);
			break;
		case 5:
			// 从相册选择后剪切
			imageType = 3;
			cropImage(data);
			break;
		case 6:
			// 相机拍照后剪切
			imageType = 3;
			cropPhoto(null);
			break;
		case 7:
			// 从相册选择后剪切
			imageType = 4;
			cropImage(data);
			break;
		case 8:
			// 相机拍照后剪切
			imageType = 4;
			cropPhoto(null);
			break;
		case 9:
			// 从相册选择后剪切
			imageType = 5;
			cropImage(data);
			break;
		case 10:
			// 相机拍照后剪切
			imageType = 5;
			cropPhoto(null);
			break;
		case 11:
			// 从相册选择后剪切
			imageType = 6;
			cropImage(data);
			break;
		case 12:
			// 相机拍照后剪切
			imageType = 6;
			cropPhoto(null);
			break;
		case 13:
			// 从相册选择后剪切
			imageType = 7;
			cropImage(data);
			break;
		case 14:
			// 相机拍照后剪切
			imageType = 7;
			cropPhoto(null);
			break;
		case 200:

			// A cancelled crop leaves the preview and the stored upload fields unchanged.
			if (resultCode == RESULT_OK) {
				// 取出剪切得到的图片
				Bitmap currentImage = data.getParcelableExtra("data");
				// 获取图片保存路径
				String imagePath = BitmapFileUtils.saveBitmap(currentImage);
				Log.i("图片的url", imagePath);
				photoFile = new File(imagePath);
				
				// 上传图片
				String url = getResources().getString(R.string.url) + "Book/uploadPic";
				Request request = NoHttp.createStringRequest(url, RequestMethod.POST);
				FileBinary binary = new FileBinary(photoFile);
				request.add("pic", binary);
				// The preview is shown before the upload finishes. A failed upload still shows it,
				// but the matching ...Pic field stays empty.
				switch (imageType) {
					case 1:
						customIdCardImage.setImageBitmap(currentImage);
						break;
					case 2:
						householdRegisterImage.setImageBitmap(currentImage);
						break;
					case 3:
						marriageCertificateImage.setImageBitmap(currentImage);
						break;
					case 4:
						bankStreamImage.setImageBitmap(currentImage);
						break;
					case 5:
						companyReserveImage.setImageBitmap(currentImage);
						break;
					case 6:
						proofOfIncomeImage.setImageBitmap(currentImage);
						break;
					case 7:
						contractImage.setImageBitmap(currentImage);
						break;
				}
				// imageType, from 1 to 7, becomes the `what` code the callback uses to choose
				// which ...Pic field gets the result.
				RequestManager.getInstance().execute(DownPaymentActivity.this, request, uploadCallback, imageType, true, true);
			}
			break;
		}
    }
	
	
	/**
	 * 相机拍照后的剪切功能
	 * @param bmp
	 */
	private void cropPhoto(Bitmap bmp) {
		Bitmap bmp_selectedPhoto = bmp;
		Log.v("bmp_selectedPhoto", "bmp_selectedPhoto");

		String status = Environment.getExternalStorageState();
		// Without mounted external storage, this only logs and no crop is started.
		if (!status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
			Log.i("TestFile", "SD card is not avaiable/writeable right now.");
		} else {

			ContentResolver cr = this.getContentResolver();
			
			try {
				// 加载到内存中
				InputStream in = cr.openInputStream(photoUri);
				// If opening the stream throws, the trace is printed and bmp_selectedPhoto keeps
				// the passed-in value. That is null from every caller here, so the crop step is
				// skipped.
				bmp_selectedPhoto = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
					e.printStackTrace();
			}

			if (bmp_selectedPhoto != null) {
				// 调用方法把bitmap转换为uri
				Uri bmpUri = Uri.parse(MediaStore.Images.Media.insertImage(
						getContentResolver(), bmp_selectedPhoto, null, null));
				Intent intent = new Intent();
				intent.setAction("com.android.camera.action.CROP");
				intent.setDataAndType(bmpUri, "image/*");
				intent.putExtra("crop", "true");
				// Asks for a square 1:1 crop scaled to 250 by 250 pixels, returned inline under
				// request code 200.
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 250);
				intent.putExtra("outputY", 250);
				intent.putExtra("return-data", true);
				// 开启系统包含的剪切应用程序，并且设置一个200的标识，方便在onActivityResult()中进行判断
				startActivityForResult(intent, 200);
			}
		}
	}

	/**
	 * 图片剪切功能
	 * 
	 * @param data
	 */
	private void cropImage(Intent data) {
		// A gallery pick that returns no Intent, such as a cancelled pick, starts no crop.
		if (data != null) {
			// 创建一个开启系统的裁剪的意图
			Intent intent = new Intent();
			// 设置为系统裁剪动作
			intent.setAction("com.android.camera.action.CROP");
			intent.setDataAndType(data.getData(), "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 250);
			intent.putExtra("outputY", 250);
			intent.putExtra("return-data", true);
			// 开启系统包含的剪切应用程序，并且设置一个200的标识，方便在onActivityResult()中进行判断
			startActivityForResult(intent, 200);
		}
	}
	
	/* 图片上传及登记提交回调 */
    private ResultCallback<String> uploadCallback = new ResultCallback<String>() {

        @Override
        public void onSuccess(int what, Response<String> response) {
        	try {
    			// Every reply is expected to be JSON with "msg" and "data" strings. "ok" means
    			// success, and otherwise `data` is shown to the user as the message.
    			String msg = new JSONObject(response.get()).getString("msg");
    			String data = new JSONObject(response.get()).getString("data");
    			// Codes 1 to 7 follow imageType: ID card, household register, marriage
    			// certificate, bank statement, fund, income proof, contract.
    			if (what == 1) {
    				if ("ok".equals(msg)) {
    					idCardPic = data;
    				} else {
    					showToast(data);
    				}
    			} else if (what == 2) {
    				if ("ok".equals(msg)) {
    					familyRegisterPic = data;
    				} else {
    					showToast(data);
    				}
    			} else if (what == 3) {
    				if ("ok".equals(msg)) {
    					marriageCertPic = data;
    				} else {
    					showToast(data);
    				}
    			} else if (what == 4) {
    				if ("ok".equals(msg)) {
    					bankStatementPic = data;
    				} else {
    					showToast(data);
    				}
    			} else if (what == 5) {
    				if ("ok".equals(msg)) {
    					pafPic = data;
    				} else {
    					showToast(data);
    				}
    			} else if (what == 6) {
    				if ("ok".equals(msg)) {
    					earningProfPic = data;
    				} else {
    					showToast(data);
    				}
    			} else if (what == 7) {
    				if ("ok".equals(msg)) {
    					contractPic = data;
    				} else {
    					showToast(data);
    				}
    			}
    			// Code 8 is the commit; on "ok" the current activity is closed through AppManager.
    			if (what == 8) {
    				if ("ok".equals(msg)) {
    					AppManager.getInstance().finishCurrentActivity();
    				} else {
    					showToast(data);
    				}
    			}
    		} catch (JSONException e) {
    			// A reply that isn't valid JSON prints the stack trace and shows the parse error; no
    			// field changes.
    			e.printStackTrace();
    			showToast(getString(R.string.error_parse_data_error));
    		}
        }

        // Nothing happens on failure, so the ...Pic field for that upload keeps its previous
        // value.
        @Override
        public void onFailure(int what, Response<String> response) {
        }
    };
    
    // 权限回调
  	private PermissionCallback permissionCallback = new PermissionCallback() {
  		@Override
  		public void onPermissionGranted(int requestCode) {

  		}

  		@Override
  		public void onPermissionDenied(int requestCode) {
  			// Only a denial with request code 105 opens this app's system details settings page;
  			// other denials do nothing.
  			if (requestCode == 105) {
  				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
  			    Uri uri = Uri.fromParts("package",
  			            getPackageName(), null);
  			    intent.setData(uri);
  			    startActivity(intent);// 打开应用详情设置页
  			}
  		}
  	};
  	
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results are handed to PermissionHelper, which reports back through
        // permissionCallback.
        PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, permissionCallback);
    }
}
