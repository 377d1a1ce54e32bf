/*
 * Collects a deposit registration for the customer report passed in the launching Intent and posts
 * it to the server. init loads the signed-in user, asks for camera and storage permissions, fills
 * the known customer fields and fetches the project's house types. Every network reply lands in
 * the one httpCallback, which branches on request code 1 (house types), 2 (contract upload) or 3
 * (submit). The contract picture goes from camera or gallery to a crop screen (request 200), then
 * to a saved file and an upload; the returned path is kept for the later submit. Dialogs set the
 * house type, loan flag and sign date, which the submit handler reads.
 */
package com.cysator.open.activity.personal.rob;

import android.Manifest;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cysator.open.R;
import com.cysator.open.util.BitmapFileUtils;
import com.cysator.open.util.JsonUtils;
import com.cysator.open.util.StringUtils;
import com.cysator.open.AppManager;
import com.cysator.open.activity.BaseActivity;
import com.cysator.open.activity.account.LoginActivity;
import com.cysator.open.entity.CmlUser;
import com.cysator.open.entity.HouseType;
import com.cysator.open.entity.Register;
import com.cysator.open.nohttp.JsonRequest;
import com.cysator.open.nohttp.RequestManager;
import com.cysator.open.nohttp.ResultCallback;
import com.cysator.open.permission.PermissionCallback;
import com.cysator.open.permission.PermissionHelper;
import com.cysator.open.view.adapter.CommonAdapter;
import com.cysator.open.view.adapter.ViewHolder;
import com.cysator.open.view.datepicker.DatePicker;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function 定金登记
 */
public class EarnestRegisterActivity extends BaseActivity implements View.OnTouchListener {
	@ViewInject(R.id.meet_time)
	private TextView meetTime;
	@ViewInject(R.id.earnest_price)
	private EditText earnestPrice;
	@ViewInject(R.id.loan_yes_no)
	private TextView loanYesNo;
	@ViewInject(R.id.earnest_contract)
	private ImageView earnestContract;

	/**
	 * Null means no one is signed in; otherwise it supplies the token and userId sent with the
	 * submit request.
	 */
	private CmlUser currentUser;
	/**
	 * Read from the "register" Intent extra; its number, name, tel, villageId and id (sent as
	 * bookId) feed the form and the requests.
	 */
	private Register register;
	/**
	 * Built by onDatePick as year-month-day; onTouch reads it back at fixed positions 0–4, 5–7 and
	 * 8–10, so month and day must each be two characters wide.
	 */
	private String signTime;//签单时间
	private CommonAdapter<HouseType> houseTypeAdapter;//户型列表适配器
	/**
	 * Shared by the loan dialog and the house-type dialog; their click handlers dismiss whichever
	 * dialog was stored here last.
	 */
	private AlertDialog dialog;
	/**
	 * Set only by the house-type dialog; its id is sent as houseId.
	 */
	private HouseType selectedHouseType;
	/**
	 * Set just before the camera starts and read again when request 2 returns, so the camera
	 * writes its picture to this file.
	 */
	private Uri photoUri;//拍照后临时照片本地Uri
	private File contractFile;//定金合同图片File
	/**
	 * Stays null until an upload reply (what 2) carries msg "ok"; the submit sends whatever value
	 * it holds then.
	 */
	private String uploadedContractUrl;//上传定金合同后返回的路径
	/**
	 * This field and the ones below hold a trimmed copy of the inputs, taken each time submit is
	 * pressed.
	 */
	private String customerName;
	private String customerTel;
	private String customerIdCard;
	private String houseArea;
	private String totalPrice;
	private String building;
	private String unit;
	private String room;
	private String earnestMoney;

	@ViewInject(R.id.mScrollView)
	private ScrollView scrollView; //滚动所在的控件

	@ViewInject(R.id.custom_system_num)
	private TextView customSystemNumView;//客户报备编号
	@ViewInject(R.id.order_table_style)
	private TextView houseStyleView;//户型
	@ViewInject(R.id.order_table_square)
	private EditText houseAreaInput;//户型面积
	@ViewInject(R.id.order_table_price)
	private EditText totalPriceInput;//总价
	@ViewInject(R.id.building_num)
	private EditText buildingInput;//楼栋号
	@ViewInject(R.id.unit_num)
	private EditText unitInput;//单元号
	@ViewInject(R.id.room_num)
	private EditText roomInput;//房间号
	@ViewInject(R.id.custom_name)
	private EditText customerNameInput;//客户姓名
	@ViewInject(R.id.custom_phone)
	private EditText customerTelInput;//客户手机
	@ViewInject(R.id.custom_id_card)
	private EditText customerIdCardInput;//客户身份证信息

	/**
	 * Backs the house-type list; reply 1 appends to it with addAll, so a repeated reply would add
	 * the entries again.
	 */
	private List<HouseType> houseTypes = new ArrayList<>();
	/**
	 * Holds the index chosen in the {"否","是"} dialog, so index 0 sends 0 and index 1 sends 1.
	 */
	private int isLend = 0;//是否贷款 0否 1是


	@Override
	protected int getLayoutId() {
		return R.layout.activity_earnest_rigister;
	}

	@Override
	public void init(Bundle savedInstanceState) {
		ViewUtils.inject(this);
		initTitleBar();
		getTitleBar().setTitle("定金登记");
		// Without a user it only opens LoginActivity; register, the permission request and the
		// house-type request are then all skipped.
		currentUser = userManager.getUser();
		if (currentUser == null) {
			startActivityIfNotSame(LoginActivity.class);
		} else {
			// Code 105 is matched in permissionCallback, where a denial opens this app's system
			// settings page.
			PermissionHelper.with(this).requestCode(105)
					.permissions(Manifest.permission.VIBRATE,
							Manifest.permission.CAMERA,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.request();
			// The launching Intent must carry a Register under "register"; the three lines after
			// this one read from it.
			register = (Register) getIntent().getSerializableExtra("register");
			customSystemNumView.setText(register.getNumber());
			customerNameInput.setText(register.getName());
			customerTelInput.setText(register.getTel());

			meetTime.setOnTouchListener(this);
			// The base URL comes from the url string resource; the reply is handled as what 1 in
			// httpCallback.
			String houseTypeUrl = getResources().getString(R.string.url)
					+ "House/listHouseByVillageId?villageId=" + register.getVillageId();
			JsonRequest request = new JsonRequest(houseTypeUrl, RequestMethod.GET);
			RequestManager.getInstance().execute(this, request, httpCallback, 1, true, true);

			// A touch anywhere on the scroll area hides the keyboard; returning false leaves the
			// touch for the ScrollView so scrolling still works.
			scrollView.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {

					InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); //收起键盘

					if (mInputMethodManager.isActive()) {

						mInputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
					}
					return false;
				}
			});
		}
	}


	/**
	 * xUtils binds this handler to the four view ids listed.
	 */
	@OnClick({R.id.sure_commit, R.id.order_table_style, R.id.loan_yes_no, R.id.earnest_contract})
	public void onClick(View view) {
		switch (view.getId()) {
			// The inputs are copied first and then checked in order; the first empty one shows its
			// toast and stops the submit.
			case R.id.sure_commit://提交
				houseArea = houseAreaInput.getText().toString().trim();
				totalPrice = totalPriceInput.getText().toString().trim();
				building = buildingInput.getText().toString().trim();
				unit = unitInput.getText().toString().trim();
				room = roomInput.getText().toString().trim();
				customerName = customerNameInput.getText().toString().trim();
				customerTel = customerTelInput.getText().toString().trim();
				customerIdCard = customerIdCardInput.getText().toString().trim();
				earnestMoney = earnestPrice.getText().toString().trim();
				// The house type is checked by comparing the label with its placeholder text, not
				// by testing selectedHouseType.
				if ("请选择户型".equals(houseStyleView.getText().toString().trim())) {
					showToast("请选择户型");
					return;
				}
				if (StringUtils.isEmpty(houseArea)) {
					showToast("请输入户型面积");
					return;
				}
				if (StringUtils.isEmpty(totalPrice)) {
					showToast("请输入总价");
					return;
				}
				if (StringUtils.isEmpty(building)) {
					showToast("请输入楼栋");
					return;
				}
				if (StringUtils.isEmpty(unit)) {
					showToast("请输入单元");
					return;
				}
				if (StringUtils.isEmpty(room)) {
					showToast("请输入房号");
					return;
				}
				if (StringUtils.isEmpty(customerName)) {
					showToast("请输入客户姓名");
					return;
				}
				if (StringUtils.isEmpty(customerTel)) {
					showToast("请输入客户手机号码");
					return;
				}
				if (StringUtils.isEmpty(earnestMoney)) {
					showToast("请输入定金金额");
					return;
				}
				String bookUrl = getResources().getString(R.string.url)
						+ "Book/earnestBook";
				JsonRequest request = new JsonRequest(bookUrl, RequestMethod.POST);
				request.add("token", currentUser.getToken());
				request.add("userId", currentUser.getUserId());
				request.add("bookId", register.getId());
				// The total price is sent as "money"; the deposit amount goes separately as
				// "earnestMoney".
				request.add("money", totalPrice);
				request.add("earnestMoney", earnestMoney);
				request.add("houseId", selectedHouseType.getId());
				request.add("area", houseArea);
				request.add("building", building);
				request.add("unit", unit);
				request.add("room", room);
				request.add("name", customerName);
				request.add("tel", customerTel);
				// The ID card and the sign date are optional and are only added when present; the
				// contract path is not checked before sending.
				if (!StringUtils.isEmpty(customerIdCard)) {
					request.add("idcode", customerIdCard);
				}
				request.add("isLend", isLend);
				request.add("earnestContract", uploadedContractUrl);
				if (!StringUtils.isEmpty(signTime)) {
					request.add("signtime", signTime);
				}
				// The reply is handled as what 3 in httpCallback.
				RequestManager.getInstance().execute(this, request, httpCallback, 3, true, true);

				break;
			case R.id.order_table_style://选择户型
				showHouseTypeDialog();
				break;
			case R.id.loan_yes_no://是否贷款
				final String[] items = new String[]{"否", "是"};
				dialog = new AlertDialog.Builder(this).setItems(
						items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int index) {
								loanYesNo.setText(items[index]);
								isLend = index;
								// The parameter named dialog hides the field, so the field has to
								// be reached through the outer instance.
								if (EarnestRegisterActivity.this.dialog != null) {
									EarnestRegisterActivity.this.dialog.dismiss();
								}
							}
						}).create();
				dialog.show();
				break;
			case R.id.earnest_contract://定金合同拍照
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				//	设置列表
				String[] stringArray = getResources().getStringArray(R.array.ItemArray);
				builder.setItems(stringArray, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.out.println(which);
						// Index 0 of R.array.ItemArray starts the camera and index 1 the gallery;
						// any other index only closes the dialog.
						if (which == 0) {
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// Only the one /house folder is created, directly under the external
							// storage root.
							File file = new File(Environment.getExternalStorageDirectory() + "/house");
							if (!file.exists()) {
								file.mkdir();
							}
							// Naming the file after the current milliseconds gives each shot a new
							// file.
							photoUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/house/", String.valueOf(System.currentTimeMillis()) + ".jpg"));
							intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
							intent.putExtra("return-data", true);
							startActivityForResult(intent, 2);
						} else if (which == 1) {
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							// Gallery results come back as request 1, which sends the chosen image
							// on to cropping.
							startActivityForResult(intent, 1);
						}
						dialog.dismiss();
					}
				});
				builder.show();
				break;
		}
	}

	/**
	 * Builds a new adapter over the shared houseTypes list each time it opens; if reply 1 has not
	 * arrived yet, the list shows empty.
	 */
	private void showHouseTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = getLayoutInflater().inflate(R.layout.house_style_dialog,
				null);
		builder.setView(dialogView);
		RecyclerView rvBrokerGather = dialogView.findViewById(R.id.broker_gather);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);    //设置竖直
		rvBrokerGather.setLayoutManager(layoutManager);
		houseTypeAdapter = new CommonAdapter<HouseType>(this,
				houseTypes, R.layout.item_demand_option) {
			@Override
			public void convert(ViewHolder holder, HouseType houseType) {
				holder.setText(R.id.demand_option, houseType.getName());
			}
		};
		rvBrokerGather.setAdapter(houseTypeAdapter);
		houseTypeAdapter.notifyDataSetChanged();
		houseTypeAdapter.setOnItemClickLitener(new CommonAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View view, int position) {
				// The clicked position indexes houseTypes directly, because the adapter shows that
				// same list.
				selectedHouseType = houseTypes.get(position);
				houseStyleView.setText(selectedHouseType.getName());
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		});
		// The dialog is stored after the listener is set, but the listener reads the field only at
		// click time, so it dismisses this dialog.
		dialog = builder.create();
		dialog.show();
	}

	/**
	 * All three requests share this callback and tell their replies apart by the what code.
	 */
	private ResultCallback<String> httpCallback = new ResultCallback<String>() {
		@Override
		public void onSuccess(int what, Response<String> response) {

			try {
				// Each reply is parsed twice for its "msg" and "data" keys; a body without either
				// key throws JSONException and shows the parse-error toast.
				String result = new JSONObject(response.get()).getString("msg");
				String data = new JSONObject(response.get()).getString("data");
				if (what == 1) {
					if ("ok".equals(result)) {
						List<HouseType> houseTypeList = JsonUtils.parseList(data, HouseType.class);
						if (houseTypeList != null) {
							houseTypes.addAll(houseTypeList);
						}
					}
				} else if (what == 2) {
					if ("ok".equals(result)) {
						// On success "data" is the server-side path of the uploaded contract
						// image.
						uploadedContractUrl = data;
					} else {
						showToast(data);
					}
				} else if (what == 3) {
					if ("ok".equals(result)) {
						// A successful registration closes every activity tracked by AppManager
						// but MainActivity, not only this screen.
						AppManager.getInstance().finishAllActivities();
					} else {
						showToast(data);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showToast(getString(R.string.error_parse_data_error));
			}
		}

		@Override
		public void onFailure(int what, Response<String> response) {

		}
	};

	/**
	 * Registered only on meetTime. The keyboard is hidden on every touch event, but the picker
	 * opens only on ACTION_DOWN, so one tap opens one picker.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Calendar calendar = Calendar.getInstance();
			switch (view.getId()) {
				case R.id.meet_time://签单日期
					DatePicker datePicker = new DatePicker(this);
					datePicker.setYearRange(2000, 2099);
					if (signTime == null) {
						// Calendar.MONTH counts from 0, so 1 is added; in March, for example, get
						// returns 2 and the picker receives 3.
						datePicker.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
					} else {
						// Reopening the picker starts it at the date chosen earlier by reading
						// year, month and day back out of signTime.
						datePicker.setDate(StringUtils.parseInt(signTime.substring(0, 4)), StringUtils.parseInt(signTime.substring(5, 7)), StringUtils.parseInt(signTime.substring(8, 10)));
					}
					datePicker.setOnDatePickListener(new DatePicker.OnDatePickListener() {

						@Override
						public void onDatePick(String year, String month, String day) {
							StringBuffer buffer = new StringBuffer();
							buffer.append(year).append("-").append(month).append("-").append(day);
							signTime = buffer.toString();
							meetTime.setText(signTime);
						}
					});
					datePicker.show();
					break;
			}
		}

		// Returning false lets the TextView go on handling the touch.
		return false;
	}


	/**
	 * Requests 1 (gallery) and 2 (camera) both lead to the crop screen under request 200, and 200
	 * uploads the result; requests 1 and 2 do not check resultCode.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

			case 1:
				// 读取相册缩放图片

				if (data != null) {

					Intent intent = new Intent();
					intent.setAction("com.android.camera.action.CROP");
					// The crop asks for a 1:1, 250×250 image; return-data puts the bitmap in the
					// "data" extra that request 200 reads.
					intent.setDataAndType(data.getData(), "image/*");

					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1); //剪裁比例
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 250); //输出宽高
					intent.putExtra("outputY", 250);
					intent.putExtra("return-data", true);
					startActivityForResult(intent, 200);

				}
				break;
			case 2:
				// 调用照相机返回图片文件
				String status = Environment.getExternalStorageState();
				Log.v("bmp_selectedPhoto",
						"bmp_selectedPhoto");
				// The picture is read back from photoUri only when external storage is mounted;
				// otherwise the method returns without cropping.
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					ContentResolver contentResolver = this.getContentResolver();
					Bitmap bmp_selectedPhoto = null;
					try {
						InputStream in = contentResolver.openInputStream(photoUri);
						bmp_selectedPhoto = BitmapFactory.decodeStream(in);
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (bmp_selectedPhoto != null) {

						// insertImage copies the bitmap into the media store, and the crop screen
						// is given that content Uri instead of the file Uri.
						Uri savePhotoUri = Uri.parse(android.provider.MediaStore.Images.Media.insertImage(getContentResolver(), bmp_selectedPhoto, null, null));
						Intent intent = new Intent();
						intent.setAction("com.android.camera.action.CROP");
						intent.setDataAndType(savePhotoUri, "image/*");

						intent.putExtra("crop", "true");
						intent.putExtra("aspectX", 1); //剪裁比例
						intent.putExtra("aspectY", 1);
						intent.putExtra("outputX", 250); //输出宽高
						intent.putExtra("outputY", 250);
						intent.putExtra("return-data", true);
						startActivityForResult(intent, 200);
					}
				} else {
					Log.i("TestFile",
							"SD card is not avaiable/writeable right now.");
					return;
				}
				break;
			case 200:
				//设置图片
				if (resultCode == RESULT_OK) {
					// The cropped bitmap comes back in the "data" extra because return-data was
					// set when cropping started.
					Bitmap corpbitmap = data.getParcelableExtra("data");
					earnestContract.setImageBitmap(corpbitmap);//设置被裁减的图片
					// The bitmap is written to a file so it can be sent as the multipart field
					// "pic"; the reply is handled as what 2.
					String imgPath = BitmapFileUtils.saveBitmap(corpbitmap);
					contractFile = new File(imgPath);
					Request<String> uploadRequest = NoHttp.createStringRequest(getResources().getString(R.string.url)
							+ "Book/uploadPic", RequestMethod.POST);
					uploadRequest.add("pic", new FileBinary(contractFile));
					RequestManager.getInstance().execute(this, uploadRequest,
							httpCallback, 2, true, true);
				}
				break;

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		// Passes the result to PermissionHelper, which reports it through permissionCallback.
		PermissionHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults, permissionCallback);


	}

	private PermissionCallback permissionCallback = new PermissionCallback() {
		@Override
		public void onPermissionGranted(int requestCode) {

		}

		@Override
		public void onPermissionDenied(int requestCode) {


			// Only the startup request (code 105) reacts to a denial, by opening this app's
			// details page in system settings.
			if (requestCode == 105) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", EarnestRegisterActivity.this.getPackageName(), null));
				EarnestRegisterActivity.this.startActivity(intent);
			}

		}
	};

}
