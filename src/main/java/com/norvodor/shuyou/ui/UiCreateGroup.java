/*
 * Lets the user create a group with an avatar, a name, a type and an introduction. An avatar
 * chosen from the gallery (request 1) or taken with the camera (request 2) is compressed to a
 * file, and onResume then opens CropImage (request 3). The cropped result is shown and saved as
 * shangchuangroupface.jpg, which makes submitting possible. isCropImage carries the hand-off from
 * onActivityResult to onResume. The header button checks each field, then sends task 1117, and
 * onTaskComplete maps the reply code to a toast. Each exit path deletes the saved avatar file.
 */
package com.norvodor.shuyou.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.base.C;
import com.norvodor.shuyou.util.ImageUtil;
import com.norvodor.shuyou.widget.CircleImageView;

import java.io.File;
import java.util.HashMap;

public class UiCreateGroup extends BaseUi {
	private ImageView img_head_ico = null; 
	private TextView tv_head_title = null;
	private Button head_button = null;
	private CircleImageView img_touxiang = null;
	private EditText group_name = null;
	private TextView group_type = null;
	private EditText introduction = null;
	private RelativeLayout loading = null;
	/**
	 * Set only by setImageToView. It gates the submit check and adds the image entry to the
	 * request.
	 */
	private boolean isUploadImage = false;
	/**
	 * Set in onActivityResult and consumed in onResume, which runs after the result is delivered,
	 * so the crop screen is started from there.
	 */
	private boolean isCropImage = false;
	/**
	 * Path of the compressed copy that is handed to CropImage.
	 */
	private String picturePath = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.create_group);
		initHeadView();
		setHeadTitle("创建小组");
		findId();
		ClickListener();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(isCropImage){
			// Cleared before the launch, so later resumes do not open the crop screen again.
			isCropImage = false;
			Bundle params = new Bundle();
			params.putString("picturePath",picturePath );
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			intent.setClass(this, CropImage.class);
			intent.putExtras(params);
			this.startActivityForResult(intent, 3);
		}
	}
	
	/**
	 * 初始化头部控件视图
	 */
	private void initHeadView(){
		MyClickListener clickListener = new MyClickListener(); 
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		head_button = (Button) findViewById(R.id.head_button);
		head_button.setOnClickListener(clickListener);
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}
	
	/**
	 * 设置头部标题
	 * @param title 标题内容
	 */
	private void setHeadTitle(String title){
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}
	
	private void findId(){
		File dir = new File(C.dir.faces);
		// mkdir creates only the last folder level, so this works only when the parent folder
		// already exists.
		if (!dir.exists()) {
			dir.mkdir();
		}
		head_button = (Button)findViewById(R.id.head_button);
		img_touxiang = (CircleImageView)findViewById(R.id.touxiang);
		group_name = (EditText)findViewById(R.id.group_name);
		group_type = (TextView)findViewById(R.id.group_type);
		introduction = (EditText)findViewById(R.id.introduction);
		loading = (RelativeLayout) findViewById(R.id.loading);
	}
	
	private void ClickListener(){
		img_touxiang.setOnClickListener(new ImageListener());
		group_type.setOnClickListener(new EditListener());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bitmap;
		// temp is the file the camera writes to (set in ImageListener); imgFile is the compressed
		// copy that is passed to the cropper.
		File temp = new File(Environment.getExternalStorageDirectory() + "/group_face.jpg");
		File imgFile = new File(Environment.getExternalStorageDirectory() + "/shuyou/faces/group_face_rotation.jpg");
		// Cancelled results skip all branches; any other result code is treated as success.
		if (resultCode != RESULT_CANCELED) {
			String thePath;
			switch (requestCode) {
			// 如果是直接从相册获取
			case 1:
				Uri myUri = data.getData();
				thePath = ImageUtil.mediaPath(this, myUri);
				bitmap = ImageUtil.getBitmap(thePath);
				ImageUtil.compressBmpToFile(bitmap, imgFile);
				picturePath = imgFile.getPath();
				isCropImage = true;
				break;
			// 如果是调用相机拍照时
			case 2:
				// If the camera left no file, nothing is set and no crop follows.
				if (temp.exists()) {
					thePath = temp.getPath();
					bitmap = ImageUtil.getBitmap(thePath);
					ImageUtil.compressBmpToFile(bitmap, imgFile);
					temp.delete();
					picturePath = imgFile.getPath();
					isCropImage = true;
				}
				break;
			case 3: {
				// After cropping, the pre-crop copy is removed and the cropped image is read from
				// picture_temp.jpg on external storage.
				if (imgFile.exists()) {
					imgFile.delete();
				}
				File temp1 = new File(Environment.getExternalStorageDirectory() + "/picture_temp.jpg");
				if (temp1.exists()) {
					thePath = temp1.getPath();
					bitmap = ImageUtil.getBitmap(thePath);
					setImageToView(bitmap);
					temp1.delete();
				}
				break;
			}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void setImageToView(Bitmap bitmap) {
		// doCreateGroupTask uploads the file with this same name under C.dir.faces.
		File imgFile = new File(Environment.getExternalStorageDirectory() + "/shuyou/faces/", "shangchuangroupface.jpg");
		img_touxiang.setImageBitmap(bitmap);
		ImageUtil.compressBmpToFile(bitmap, imgFile);
		isUploadImage = true;
	}
	
	/**
	 * 创建小组接口
	 */
	private void doCreateGroupTask(){
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("groupName", this.group_name.getText().toString().trim());
		urlParams.put("groupType", this.group_type.getText().toString().trim());
		urlParams.put("introduction", this.introduction.getText().toString().trim());
		if(this.isUploadImage){
			// Added only after an avatar has been saved; the value is a file path, not image data.
			urlParams.put("file-image/pjpeg", C.dir.faces + "/shangchuangroupface.jpg");
		}
		try{
			// Exceptions from starting the task are only printed.
			this.doTaskAsync(1117, "http://groups.example:6001/group/groupCreate", urlParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		switch (taskId) {
		case 1117:
			// The spinner is hidden for every reply. Codes without a branch below show nothing and
			// leave the screen open.
			loading.setVisibility(View.GONE);
			String resultCode = message.getCode().trim();
			if (resultCode.equals("10000")) {
				// On success the reply message holds the number of groups still allowed, shown in
				// the toast; the avatar file is deleted before finishing.
				toast("创建成功,还可以创建"+ message.getMessage().trim() + "个小组");
				File imgFile = new File(Environment.getExternalStorageDirectory() + "/shuyou/faces/shangchuangroupface.jpg");
				if (imgFile.exists()) {
					imgFile.delete();
				}
				finish();
			} else if (resultCode.equals("10001")) {
				toast("创建失败，再试一次");
			}else if (resultCode.equals("13001")) {
				toast("您创建小组数达到上限");
			}else if (resultCode.equals("14402")) {
				toast("该组名已经存在,修改后再试一次");
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat count of 0 stops a held back key from acting more than once; the event still
		// goes to super afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			File imgFile = new File(Environment.getExternalStorageDirectory() + "/shuyou/faces/", "shangchuangroupface.jpg");
			if (imgFile.exists()) {
				imgFile.delete();
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				File imgFile = new File(Environment.getExternalStorageDirectory() + "/shuyou/faces/", "shangchuangroupface.jpg");
				if (imgFile.exists()) {
					imgFile.delete();
				}
				finish();
				break;
			case R.id.head_button:
				// Checks run in order, and only the first missing item gets a toast.
				if(!isUploadImage){
					toast("请设置小组头像");
				}else if(group_name.getText().toString().trim().length() <= 0){
					toast("给小组起个响亮的名字吧");
				}else if(group_type.getText().toString().trim().length() <= 0){
					toast("请选择小组分类");
				}else if(introduction.getText().toString().trim().length() <= 0){
					toast("请输入小组简介");
				}else {
					loading.setVisibility(View.VISIBLE);
					doCreateGroupTask();
				}
				break;
			}
		}
	}
	
	//touxiang
	private class ImageListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			AlertDialog.Builder dialog = new AlertDialog.Builder(
					UiCreateGroup.this);
			dialog.setTitle("设置头像...");
			// 选择本地头像
			dialog.setNegativeButton("相册",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(intent, 1);

						}
					});
			dialog.setPositiveButton("拍照",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes to group_face.jpg on external storage, the same
							// file case 2 reads back as temp.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
									.fromFile(new File(
											Environment
													.getExternalStorageDirectory(),
											"group_face.jpg")));
							startActivityForResult(intent, 2);
						}
					}).show();
		}		
	}
	
	private class EditListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// Keeps the soft keyboard hidden while the type dialog is open.
			UiCreateGroup.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			AlertDialog.Builder builder = new AlertDialog.Builder(UiCreateGroup.this);  
			builder.setTitle("选择小组分类:");  
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The index refers to the same string array that supplies the dialog
						// items, so the chosen label is copied as is.
						group_type.setText(getResources().getStringArray(R.array.group_type)[i]);
					}
				};
			builder.setItems(R.array.group_type, listener);  
			builder.create(); 			  
			builder.show(); 
		}
	}
}
