/*
 * Shows the signed-in reader's profile and saves each field to the server as soon as it changes.
 * Task 1017 loads the profile and onTaskComplete fills the views. Each edit either opens a dialog
 * here or starts a child screen whose result comes back through onActivityResult, and both paths
 * send a map of changed fields to task 1022. A new avatar takes several steps: the camera (request
 * 5) or the gallery (request 4) produces a compressed file, onResume then starts CropImage
 * (request 6), and the cropped image is shown, recompressed and uploaded. The fields isCropImage
 * and picturePath carry that hand-off from onActivityResult to onResume.
 */
package com.norvodor.shuyou.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.app.PushApplication;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseHandler;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.util.ImageUtil;
import com.norvodor.shuyou.widget.CircleImageView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class UiEditReaderInfo extends BaseUi {

	private ImageView img_head_ico, img_head_link_1, img_head_link_2; // 头部布局
	private TextView tv_head_title;

	private CircleImageView edit_pic; // 头像
	private TextView edit_username; // 用户帐号
	private TextView edit_nickname; // 昵称
	private TextView edit_sign; // 签名
	private TextView edit_sex; // 性别
	private TextView edit_birth; // 生日
	private TextView edit_city; // 地点
	private TextView edit_type; // 类型书籍
	private RelativeLayout pic_lay, username_lay, nick_lay, sign_lay, sex_lay,
			birth_lay, city_lay, type_lay; // 个人信息的各项布局
	private LinearLayout password_lay;// 修改密码布局
	private Button btn_submit; // 提交按钮

	private Intent intent;
	private Bundle param;
	private ReaderInfo reader; // 读者信息的实体类对象
	private String[] sex = { "男", "女" }; // 性别数组
	/**
	 * Only the date dialog's OK button sets this to 1, and it is reset to 0 before each show;
	 * MyDatePickerDialog.onStop delivers the date only when it is 1.
	 */
	private int done; // 日期对话框是否点击了确定
	/**
	 * Each chosen item is followed by a 、, so picking A and then B gives "A、B、"; the OK and cancel
	 * buttons both clear it.
	 */
	private String book = ""; // 多选对话框里面选择的结果存入book字符串里面

	private String faceUrl = null;
	private boolean isUploadImage = false;
	private boolean isNeedSubmit = false;
    /**
     * Set together with picturePath in onActivityResult for requests 5 and 4, and consumed by
     * onResume.
     */
    private boolean isCropImage=false;//是否需要执行裁剪操作
    private String picturePath=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.edit_readerinfo);
		// The bar is hidden only when task 1017 answers with code 10000; on any other code it
		// stays up and the server message is toasted.
		showLoadBar("努力加载");
		initHeadView();
		setHeadTitle("个人信息");
		setHandler(new EditReaderHandler(this));
		findViewId();
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When a child screen returns, onActivityResult runs before onResume, so the crop screen
		// is started here from the flag set there; clearing the flag first stops a later resume
		// from opening it again.
		if(isCropImage){
			isCropImage=false;
			Bundle bundle = new Bundle();
			bundle.putString("picturePath", picturePath);
			Intent intentCrop = new Intent(Intent.ACTION_VIEW);
			intentCrop.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intentCrop.setClass(this, CropImage.class);
			intentCrop.putExtras(bundle);
			startActivityForResult(intentCrop, 6);
		}
	}
	
	private class EditReaderHandler extends BaseHandler {

		public EditReaderHandler(BaseUi ui) {
			super(ui);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				switch (msg.what) {
				// what 5 carries the decoded avatar Bitmap in obj; an exception here is printed
				// and shown as a toast instead of leaving the handler.
				case 5: // 头像图片加载完成
					Bitmap face = (Bitmap) msg.obj;
					edit_pic.setImageBitmap(face);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				ui.toast(e.getMessage());
			}
		}

	}

	private void initHeadView() {
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		img_head_link_1 = (ImageView) findViewById(R.id.img_head_bar_1);
		img_head_link_1.setOnClickListener(clickListener);
		// Only the back icon and the title are used on this screen, and both finish it.
		img_head_link_1.setVisibility(View.GONE);
		img_head_link_2 = (ImageView) findViewById(R.id.img_head_bar_2);
		img_head_link_2.setOnClickListener(clickListener);
		img_head_link_2.setVisibility(View.GONE);
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}

	/* 设置头部信息 */
	private void setHeadTitle(String title) {
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}

	/* 头部事件响应 */
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				finish();
				break;
			}
		}
	}

	/* 找出所有控件的id */
	private void findViewId() {
		edit_pic = (CircleImageView) findViewById(R.id.edit_pic);
		edit_username = (TextView) findViewById(R.id.edit_username);
		edit_nickname = (TextView) findViewById(R.id.edit_nickname);
		edit_sign = (TextView) findViewById(R.id.edit_sign);
		edit_sex = (TextView) findViewById(R.id.edit_sex);
		edit_birth = (TextView) findViewById(R.id.edit_birth);
		edit_city = (TextView) findViewById(R.id.edit_city);
		edit_type = (TextView) findViewById(R.id.edit_type);

		username_lay = (RelativeLayout) findViewById(R.id.username_lay);
		nick_lay = (RelativeLayout) findViewById(R.id.nick_lay);
		sign_lay = (RelativeLayout) findViewById(R.id.sign_lay);
		sex_lay = (RelativeLayout) findViewById(R.id.sex_lay);
		birth_lay = (RelativeLayout) findViewById(R.id.birth_lay);
		city_lay = (RelativeLayout) findViewById(R.id.city_lay);
		type_lay = (RelativeLayout) findViewById(R.id.type_lay);

		password_lay = (LinearLayout) findViewById(R.id.password_lay);
		password_lay.setVisibility(View.GONE);

		btn_submit = (Button) findViewById(R.id.btn_submit);

		// 监听函数
		ClickListener lis = new ClickListener();
		// username_lay gets no listener, so the account name can only be viewed.
		edit_pic.setOnClickListener(lis);

		nick_lay.setOnClickListener(lis);
		sign_lay.setOnClickListener(lis);
		sex_lay.setOnClickListener(lis);
		birth_lay.setOnClickListener(lis);
		city_lay.setOnClickListener(lis);
		type_lay.setOnClickListener(lis);
		btn_submit.setOnClickListener(lis);

	}

	/* 读入一个用户信息 */
	private void initView() {

		param = this.getIntent().getExtras(); // Activity之间的传值
		HashMap<String, String> urlParams = new HashMap<String, String>();// 定义hashmap存键值对
		// The launching intent must carry a "readerid" extra, which becomes the readerId request
		// parameter.
		urlParams.put("readerId", param.getString("readerid"));// 存入读者id

		try {
			doTaskAsync(1017,
					"http://reader-service.example:6001/reader/readerView", urlParams);// 获取网络的数据，也就是数据库中的读者的信息
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The account name comes at once from the locally cached reader, while the other fields
		// wait for task 1017, which replaces reader with the server copy.
		reader = BaseAuth.getReader();
		edit_username.setText(reader.getUsername());
	}
	
	/* 更新读者信息 */
	private void doTaskUpdateReaderInfo(HashMap<String, String> params){
		try {
			// params holds only the fields that changed, or the avatar file; the answer arrives in
			// onTaskComplete under 1022.
			doTaskAsync(1022,
					"http://reader-service.example:6001/reader/readerEdit", params);// 提交修改后的读者信息
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}

	/* 处理各界面返回的结果 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		HashMap<String, String> readerParams=new HashMap<String, String>();
		// touxiang.jpg is where the camera intent is told to write; reader_face_rotation.jpg is
		// the compressed copy that is handed to CropImage.
		File temp = new File(Environment.getExternalStorageDirectory()+ "/touxiang.jpg");// 读取照相生成的文件
		File imgFile=new File(Environment.getExternalStorageDirectory()+ "/shuyou/faces/reader_face_rotation.jpg");
		// A cancelled child screen changes nothing; any other result code is handled, not only
		// RESULT_OK.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 0x5:
				// If the camera wrote no file, no crop is started.
				if (temp.exists()) {//如果文件存在，裁剪之前经过压缩处理
					String tempPath=temp.getPath();
					Bitmap bitmap = ImageUtil.getBitmap(tempPath);//读取图片
					ImageUtil.compressBmpToFile(bitmap, imgFile);// 进行图片压缩
					temp.delete();//删除文件
					
					picturePath=imgFile.getPath();
				    isCropImage=true;	
				}
				break;
			case 0x4:
				// For a gallery pick, ImageUtil.mediaPath turns the content Uri into a file path;
				// data is read without a null check.
				Uri uri = data.getData();// 获取相册文件路径，自定义方法
				String picPath = ImageUtil.mediaPath(this, uri);
				ImageUtil.compressBmpToFile(ImageUtil.getBitmap(picPath),imgFile);// 进行图片压缩
				
				picturePath=imgFile.getPath();
			    isCropImage=true;

				break;
			case 0x6:
				// The pre-crop copy is no longer needed once CropImage has returned.
				if(imgFile.exists()){//删除上次使用的图片
					imgFile.delete();
				}
				//裁剪后的图片显示在图片控件中
				File temp1 = new File(Environment.getExternalStorageDirectory()+ "/picture_temp.jpg");
				// The cropped image is expected at picture_temp.jpg; if that file is absent,
				// nothing is shown or uploaded.
				if (temp1.exists()) {
					String tempPath=temp1.getPath();
					Bitmap bitmap = ImageUtil.getBitmap(tempPath);
					setImageToView(bitmap);
					temp1.delete();//删除文件
					
					//上传头像
					readerParams.put("file-image/pjpeg", Environment.getExternalStorageDirectory().getPath()+"/shuyou/faces/shangchuangtouxiang.jpg");
					doTaskUpdateReaderInfo(readerParams);
					
				}
				break;
			case 1:// 昵称：获得返回值
				param = data.getExtras();
				String nickname = param.getString("nickname");
				// A blank returned value keeps the current text, but the update is still sent with
				// whatever the view shows.
				if (nickname.trim().length() > 0) {
					edit_nickname.setText(nickname);
				}
				readerParams.put("nickname",edit_nickname.getText().toString());
				doTaskUpdateReaderInfo(readerParams);
				break;
			case 2:// 个人签名：获得要修改的个人签名
				param = data.getExtras();
				String sign = param.getString("sign");
				if (sign.trim().length() > 0) {
					edit_sign.setText(sign);
				}
				readerParams.put("personalitySign",edit_sign.getText().toString());
				doTaskUpdateReaderInfo(readerParams);
				break;
			case 3:// 城市选择：取回选择的城市
				param = data.getExtras();
				String city = param.getString("city");
				if (city.trim().length() > 0) {
					edit_city.setText(city);
				}
				readerParams.put("city",edit_city.getText().toString());
				doTaskUpdateReaderInfo(readerParams);
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Shows the cropped bitmap and writes a compressed copy to shangchuangtouxiang.jpg, which the
	 * request-6 branch then uploads.
	 */
	private void setImageToView(Bitmap bitmap) {
		File imgFile=new File(Environment.getExternalStorageDirectory()+ "/shuyou/faces", "shangchuangtouxiang.jpg");
		edit_pic.setImageBitmap(bitmap);// 控件显示图片
		ImageUtil.compressBmpToFile(bitmap, imgFile);// 进行图片压缩
		
		isUploadImage = true;
	}

	/* 菜单项的处理函数 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	/* 返回键的处理函数 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so all key events stop here; only Back finishes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return true;
	}

	// 单击事件
	private class ClickListener implements View.OnClickListener {

		/**
		 * These hold the parsed birthday between clicks; if parsing fails they keep their last
		 * values, which start at 0.
		 */
		int day, month, year; // 定义日期月份和年份
		/**
		 * One map lasts as long as the listener, so fields put by earlier dialog edits stay in it
		 * and are sent again with each later update.
		 */
		HashMap<String, String> readerParams=new HashMap<String, String>();

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The gallery button starts request 4 and the camera button starts request 0x5;
			// onActivityResult tells the two apart by those codes.
			case R.id.edit_pic: // 头像
				// 单击显示Dialog对话框
				new AlertDialog.Builder(UiEditReaderInfo.this)
						.setTitle("更换头像...")
						.setNegativeButton("相册",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										Intent intent = new Intent(
												Intent.ACTION_PICK, null);// 意图为跳转到相册
										intent.setDataAndType(
												MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
												"image/*");// 按类型过滤打开列表
										startActivityForResult(intent, 4);// 进入相册
									}
								})
						.setPositiveButton("拍照",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
										Intent intent = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);// 跳转照相界面
										// This path must match the temp file that the request-5
										// branch of onActivityResult reads.
										intent.putExtra(MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(
														Environment
																.getExternalStorageDirectory(),
														"touxiang.jpg")));// 将拍摄的照片存在指定的路径下
										startActivityForResult(intent, 0x5);// 进入照相
									}
								}).show();

				break;
			case R.id.nick_lay: // 昵称
				intent = new Intent();// 跳转到昵称设置界面
				intent.setClass(UiEditReaderInfo.this, UiEditnickname.class);
				startActivityForResult(intent, 1);// 跳转后传回区别值为1

				break;
			case R.id.sign_lay: // 个性签名
				intent = new Intent();// 跳转到签名设置界面
				intent.setClass(UiEditReaderInfo.this, UiEditsign.class);
				startActivityForResult(intent, 2);

				break;
			case R.id.sex_lay: // 性别
				// 弹出对话框
				new AlertDialog.Builder(UiEditReaderInfo.this).setTitle("性别设置")
						.setItems(sex, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which indexes the sex array, so 0 gives 男 and 1 gives 女.
								edit_sex.setText(sex[which]);
								readerParams.put("sex", edit_sex.getText().toString());
								doTaskUpdateReaderInfo(readerParams);
							}
						}).show();
				break;
			case R.id.birth_lay: // 生日
				String birthday = edit_birth.getText().toString(); // 获取edit_birth的时间日期
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// 格式化方法
				try {

					Date date = format.parse(birthday); // 将日期更换过来
					// Date.getYear counts from 1900 and getMonth from 0; for example, "1990-05-03"
					// gives 90, 4 and 3, and the dialog opens at 1900 + 90 = 1990, month index 4,
					// day 3.
					year = date.getYear(); // 年
					month = date.getMonth(); // 月
					day = date.getDate(); // 日

				} catch (ParseException e) {
					e.printStackTrace();
				}
				// 跳出选择时间的对话框
				MyDatePickerDialog birthDialog = new MyDatePickerDialog(
						UiEditReaderInfo.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// monthOfYear is 0-based, so index 4 prints as 1990-5-3, and month
								// and day are not zero padded.
								edit_birth.setText(year + "-" + (monthOfYear+1)
										+ "-" + dayOfMonth);
								readerParams.put("birthday", edit_birth.getText().toString());
								doTaskUpdateReaderInfo(readerParams);
							}
						}, 1900 + year, month, day);
				// 对话框的按钮显示确定和取消
				birthDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								done = 1;
							}
						});
				birthDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								done = 0;
							}
						});

				done = 0; // 上次确定留下的标记不算这次
				birthDialog.show();
				break;
			case R.id.city_lay: // 选择城市

				intent = new Intent();
				intent.setClass(UiEditReaderInfo.this, UiCityList.class); // 跳转到城市界面
				startActivityForResult(intent, 3); // 进行区别参数传值为3

				break;
			case R.id.type_lay: // 选择类型

				// 创建一个多选的对话框

				new AlertDialog.Builder(UiEditReaderInfo.this)
						.setIcon(R.drawable.ic_launcher)
						.setTitle("请选择您喜欢的书的种类...")
						// 定义确定按钮
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 存放选择的结果
										String result = new String();
										// The choice is moved into the view and book is cleared,
										// so the next opening starts from an empty string.
										result = book;
										book = "";
										edit_type.setText(result.toString()); // 将结果通过点击在edit_type里面显示
										readerParams.put("interest_type", edit_type.getText().toString());
										doTaskUpdateReaderInfo(readerParams);
									}
								})
						// 定义取消按钮
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										book = "";
									}
								})
						// 创建多选按钮，getResources().getStringArray()表示得到资源文件中的字符串数组adult_class_2
						.setMultiChoiceItems(
								getResources().getStringArray(
										R.array.adult_class_2), null,
								new DialogInterface.OnMultiChoiceClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which, boolean isChecked) { // which是点击的哪一个，isChecked是true/false,表示选择/取消

										// Only the pass where x equals which does anything, so
										// each click appends or removes exactly one item.
										for (int x = 0; x < getResources()
												.getStringArray(
														R.array.adult_class_2).length; x++) {
											if (x == which && isChecked == true) { // 循环读数组中的元素
												book = book
														+ getResources()
																.getStringArray(
																		R.array.adult_class_2)[which]
														+ "、"; // 如果选中就赋值到book里面去
											}
											if (x == which
													&& isChecked == false
													&& book != null) { // 如果取消的话，从book中减去此值
												String s = book;
												String temp = getResources()
														.getStringArray(
																R.array.adult_class_2)[which];
												// Removes the first occurrence of the item together
												// with the one character after it, the 、 separator;
												// for example, book "A、B、" with A unchecked gives
												// index 0 and the result "B、".
												int i = s.indexOf(temp); // 第几个位置开始
												s = s.substring(0, i)
														+ s.substring(i
																+ temp.length()
																+ 1);
												book = s;
											}
										}
									}
								}).show();

				break;
			}
		}
	}

	
	
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		switch (taskId) {
		case 1017: // 读取读者信息
			// Code 10000 means success for both tasks.
			String resultCode = message.getCode().trim();
			if (resultCode.equals("10000")) {
				hideLoadBar(null);
				try {
					// If the result can't be read as a ReaderInfo, reader stays the cached one
					// from BaseAuth and the fields below are filled from it.
					reader = (ReaderInfo) message.getResult("ReaderInfo");
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (!reader.getUser_type().equals("0")) {
					username_lay.setVisibility(View.GONE);
					password_lay.setVisibility(View.GONE);
				} else {
					username_lay.setVisibility(View.GONE);
					password_lay.setVisibility(View.GONE);
				}
				// Absent values arrive as the literal string "null", so each field is checked
				// against it and keeps its layout text when missing; sex is set without this
				// check.
				if (reader.getFace_image().equals("null")) { // 头像为空的情况
					edit_pic.setImageDrawable(getResources().getDrawable(R.drawable.default_touxiang));
				} else {
					// Only the file name comes from the server; the base URL for small images is
					// fixed here.
					faceUrl="http://reader-service.example:6002/images/small/reader_face/" + reader.getFace_image();
					loadImage(faceUrl);
				}
				if (reader.getNickname() != null && !reader.getNickname().equals("null")) { // 昵称不为空的情况
					edit_nickname.setText(reader.getNickname());
				}
				if (reader.getPersonality_sign() != null && !reader.getPersonality_sign().equals("null")) { // 签名不为空的情况
					edit_sign.setText(reader.getPersonality_sign());
				}
				edit_sex.setText(reader.getSex());
				if (reader.getBirthday() != null && !reader.getBirthday().equals("null")) { // 生日不为空的情况
					edit_birth.setText(reader.getBirthday());
				}
				if (reader.getCity() != null && !reader.getCity().equals("null")) { // 城市不为空的情况
					edit_city.setText(reader.getCity());
				}
				if (reader.getInterest_type() != null && !reader.getInterest_type().equals("null")) { // 喜好类型不为空的情况
					edit_type.setText(reader.getInterest_type());
				}
				break;
			} else {
				toast(message.getMessage());
				break;
			}
		case 1022: // 更新读者信息
			if (message.getCode().trim().equals("10000")) {
				toast("信息更新成功！");
				// Sets the main activity's refresh flag after each successful save.
				PushApplication.getInstance().getMainActivity().setNeedRefresh(true);
			}else{
				toast("信息更是失败！");
			}
			break;
		}
	}
	
	/**
	 * Keeps its own reference to the listener and calls it from onStop instead of from a button,
	 * so the date is delivered when the dialog stops after OK has set done to 1.
	 */
	class MyDatePickerDialog extends DatePickerDialog {
		OnDateSetListener mCallback;

		public MyDatePickerDialog(Context context, OnDateSetListener callBack,
				int year, int monthOfYear, int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
			mCallback = callBack;
		}

		@Override
		protected void onStop() {
			if (done == 1) {
				if (mCallback != null) {
					DatePicker dataPick = this.getDatePicker();
					// clearFocus commits any value still being typed into the picker before it is
					// read.
					dataPick.clearFocus();
					mCallback.onDateSet(dataPick, dataPick.getYear(),
							dataPick.getMonth(), dataPick.getDayOfMonth());
				}
			}
		}
	}
}
