/*
 * Lets a user write a new topic for a group (a title, an optional description, up to three
 * pictures and an optional location) and posts it as one async request. Pictures are kept as files
 * image1.jpg to image3.jpg in C.dir.topicreply_images, and each slot ImageView's tag (0 empty, 1
 * filled) mirrors whether its file holds a picture. setImageToView always fills the first empty
 * slot, and deleting a picture shifts the later ones left, so filled slots stay contiguous from
 * slot 1. Submitting builds the request parameters from the fields and those files. A success
 * reply returns RESULT_OK to the caller, and the slot files are deleted when the user leaves by
 * back, by the header or after a successful post.
 */
package com.norvodor.shuyou.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.base.C;
import com.norvodor.shuyou.util.ImageUtil;

import java.io.File;
import java.util.HashMap;

/**
 * 创建新话题
 */
@SuppressLint({ "SdCardPath", "HandlerLeak" })
public class UiCreateTopic extends BaseUi {
	private Button head_button;
	private ImageView img_head_ico;
	private TextView tv_head_title;
	private EditText title = null;
	private EditText comment = null;
	// Picture slots 1 to 3; each tag is 0 while empty and 1 once setImageToView has filled the
	// slot and written its file.
	private ImageView image_1 = null;
	private ImageView image_2 = null;
	private ImageView image_3 = null;
	// Add-picture button; it is hidden only while all three slots are filled.
	private ImageButton image_button = null;
	private ImageView dingwei_check;
	private ImageView dingwei;
	// True while the location row is checked; doCreateTopicTask reads it to decide what location
	// value is sent.
	private boolean d_checked = false;
	private TextView locat;
	private TextView hint;
	private RelativeLayout loading;
	// Group the topic is created in; read from the launching intent's extras and sent as groupId.
	private String groupId;
	private LinearLayout title_lay;
	

	// Handles the header bar: the icon and the title both leave without posting, and the header
	// button submits.
	private class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				// Slot files are removed before leaving so no picture files outlive the screen.
				deleteFile();
				finish();
				break;
			case R.id.head_button:
				// A blank or whitespace-only title blocks submission.
				if(title.getText().toString().trim().length()<=0){
					toast("标题不能为空~");
					return;
				}
				// A description may be empty only when a picture is attached; image_1 being GONE
				// is taken to mean none is.
				if(comment.getText().toString().trim().length()<=0 && image_1.getVisibility()==View.GONE){
					toast("您还没有对话题进行描述哦~");
					return;
				}
				// The loading overlay stays up until onTaskComplete hides it.
				loading.setVisibility(View.VISIBLE);
				doCreateTopicTask();
				break;
			default:
				break;
			}
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		initHeadView();
		setHeadTitle("创建话题");
		findId();
		ClickListener();
		// A recreated screen shows again the slot files it had, since they are what is uploaded; a
		// new screen starts without any.
		for (int i = 1; i <= 3; i++) {
			File slot = new File(C.dir.topicreply_images, "image" + i + ".jpg");
			if (savedInstanceState != null && slot.exists())
				setImageToView(ImageUtil.getBitmap(slot.getPath()));
			else
				slot.delete();
		}
		// getExtras() must be non-null here, so callers have to start this screen with a groupId
		// extra.
		groupId = getIntent().getExtras().getString("groupId");
	}

	private void initHeadView() {
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		head_button = (Button) findViewById(R.id.head_button);
		head_button.setOnClickListener(clickListener);
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}

	private void setHeadTitle(String title) {
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}

	// Binds the form views, marks all three picture slots empty and makes sure the image directory
	// exists before any slot file is written.
	private void findId() {
		File dir = new File(C.dir.topicreply_images);
		if (!dir.exists()) {
			dir.mkdir();
		}
		image_1 = (ImageView) findViewById(R.id.image_1);
		image_2 = (ImageView) findViewById(R.id.image_2);
		image_3 = (ImageView) findViewById(R.id.image_3);
		image_button = (ImageButton) findViewById(R.id.image_Button);
		image_1.setTag(0);
		image_2.setTag(0);
		image_3.setTag(0);
		comment = (EditText) findViewById(R.id.comment);
		dingwei_check = (ImageView) findViewById(R.id.dingwei_check);
		locat = (TextView) findViewById(R.id.locat);
		dingwei = (ImageView) findViewById(R.id.dingwei);
		hint= (TextView) findViewById(R.id.hint);
		title = (EditText) findViewById(R.id.create_title);
		title_lay = (LinearLayout) findViewById(R.id.create_title_lay);
		// A title is required at submit, so its row is forced visible.
		title_lay.setVisibility(View.VISIBLE);
		loading = (RelativeLayout) findViewById(R.id.loading);
	}

	private void ClickListener() {
		image_1.setOnClickListener(new BigClickListener());
		image_2.setOnClickListener(new BigClickListener());
		image_3.setOnClickListener(new BigClickListener());
		image_1.setOnLongClickListener(new LongClickListener());
		image_2.setOnLongClickListener(new LongClickListener());
		image_3.setOnLongClickListener(new LongClickListener());
		image_button.setOnClickListener(new ImageClickListener());
		dingwei_check.setOnClickListener(new AddressCheckClickListener());
	}

	// Opens UiImageBig on one slot file; the name passed in starts with a slash because it is
	// appended straight to the directory path.
	private void GotoUiImage(String image) {

		File file = new File(C.dir.topicreply_images + image);
		String filepath = file.getPath();
		Bundle param = new Bundle();
		param.putString("path", filepath);
		overlay(UiImageBig.class, param);
	}

	// Moves a slot's picture one place left: its bitmap goes through setImageToView into the first
	// empty slot (the one just cleared), then its own file is deleted and the slot is tagged
	// empty. For example, with slots 1 and 2 filled and slot 1 cleared, image2.jpg is rewritten as
	// image1.jpg.
	private void changeImage(ImageView imageview, String image) {

		File file = new File(C.dir.topicreply_images + image);
		Bitmap bitmap = ImageUtil.getBitmap(file.getPath());
		setImageToView(bitmap);
		if (file != null) {
			file.delete();
		}
		imageview.setTag(0);
	}

	// Clears one slot by deleting its file and tagging it empty; hiding the view is left to the
	// caller.
	private void deleteImage(ImageView imageview, String image) {
		File file = new File(C.dir.topicreply_images + image);
		if (file != null) {
			file.delete();
		}
		imageview.setTag(0);
	}

	// Tapping a picture shows that slot's file at full size.
	private class BigClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_1:
				GotoUiImage("/image1.jpg");
				break;

			case R.id.image_2:
				GotoUiImage("/image2.jpg");
				break;
			case R.id.image_3:
				GotoUiImage("/image3.jpg");
				break;
			default:
				break;
			}

		}

	}

	// A long press asks before deleting a picture, then shifts the later pictures left. Returning
	// true consumes the press, so the tap handler does not also open the viewer.
	private class LongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.image_1:
				new AlertDialog.Builder(UiCreateTopic.this)
						.setTitle("删除？")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The three checks run in sequence rather than as else-if,
										// but each empties slots it matched on, so at most one of
										// them applies. Example with all three filled: slot 1 is
										// cleared, slot 2's picture moves to slot 1, slot 3's
										// moves to slot 2, and slot 3 is hidden.
										if ((Integer) image_1.getTag() == 1
												&& (Integer) image_2.getTag() == 0
												&& (Integer) image_3.getTag() == 0) {
											deleteImage(image_1,
													"/image1.jpg");
											image_1.setVisibility(View.GONE);
											dialog.dismiss();
										}
										if ((Integer) image_1.getTag() == 1
												&& (Integer) image_2.getTag() == 1
												&& (Integer) image_3.getTag() == 0) {
											deleteImage(image_1,
													"/image1.jpg");
											changeImage(image_2, "/image2.jpg");
											// The remaining pictures now sit one slot lower, so
											// the last filled view is the one to hide.
											image_2.setVisibility(View.GONE);
											dialog.dismiss();
										}
										if ((Integer) image_1.getTag() == 1
												&& (Integer) image_2.getTag() == 1
												&& (Integer) image_3.getTag() == 1) {
											deleteImage(image_1,
													"/image1.jpg");
											changeImage(image_2, "/image2.jpg");
											changeImage(image_3, "/image3.jpg");
											image_3.setVisibility(View.GONE);
											dialog.dismiss();
										}

									}
								}).show();
				break;
			case R.id.image_2:
				new AlertDialog.Builder(UiCreateTopic.this)
						.setTitle("删除？")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// With slot 3 filled, its picture moves into slot 2 before
										// slot 3 is hidden.
										if ((Integer) image_2.getTag() == 1
												&& (Integer) image_3.getTag() == 0) {
											deleteImage(image_2,
													"/image2.jpg");
											image_2.setVisibility(View.GONE);
											dialog.dismiss();
										}
										if ((Integer) image_2.getTag() == 1
												&& (Integer) image_3.getTag() == 1) {
											deleteImage(image_2,
													"/image2.jpg");
											changeImage(image_3, "/image3.jpg");
											image_3.setVisibility(View.GONE);
											dialog.dismiss();
										}
									}
								}).show();
				break;
			case R.id.image_3:
				new AlertDialog.Builder(UiCreateTopic.this)
						.setTitle("删除？")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								})
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if ((Integer) image_3.getTag() == 1) {
											deleteImage(image_3,
													"/image3.jpg");
											image_3.setVisibility(View.GONE);
											// Freeing the third slot makes room again, so the add
											// button returns.
											image_button
													.setVisibility(View.VISIBLE);
											dialog.dismiss();
										}
									}
								}).show();
				break;
			default:
				break;
			}
			return true;
		}

	}

	// Offers the gallery (request 1) or the camera (request 2); both results arrive in
	// onActivityResult.
	private class ImageClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(UiCreateTopic.this).setTitle("上传图片")
					.setNegativeButton("相册", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent intent = new Intent(Intent.ACTION_PICK);
							intent.setDataAndType(
									android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									"image/*");
							startActivityForResult(intent, 1);
						}
					}).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							Intent intent = new Intent(
									"android.media.action.IMAGE_CAPTURE");
							// The camera writes to a scratch file image.jpg rather than to a slot
							// file; onActivityResult copies it into the next free slot.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
									.fromFile(new File(
											C.dir.topicreply_images,
											"image.jpg")));
							startActivityForResult(intent, 2);
						}
					}).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than cancel is handled, and the gallery case reads its picture from
		// data.
		if (resultCode != Activity.RESULT_CANCELED) {
			switch (requestCode) {
			case 1:
				Uri uri = data.getData();
				// The gallery returns a content Uri, which ImageUtil.mediaPath turns into a file
				// path for decoding.
				String picturePath = ImageUtil.mediaPath(this, uri);
				Bitmap bitmap = ImageUtil.getBitmap(picturePath);
				setImageToView(bitmap);
				break;

			case 2:
				File file = new File(C.dir.topicreply_images + "/image.jpg");
				if (file != null) {
					bitmap = ImageUtil.getBitmap(file.getPath());
					setImageToView(bitmap);
					// The scratch file is removed once its picture has been stored in a slot file.
					file.delete();
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Puts a picture into the first empty slot, marks the slot filled and writes a compressed copy
	// to that slot's file, which is the file that gets uploaded. Example: with slot 1 filled, the
	// bitmap lands in slot 2 as image2.jpg. When all three are filled nothing happens, and the add
	// button is already hidden by then.
	private void setImageToView(Bitmap bitmap) {
		if ((Integer) image_1.getTag() == 0) {
			image_1.setImageBitmap(bitmap);
			image_1.setVisibility(View.VISIBLE);
			image_1.setTag(1);
			image_button.setVisibility(View.VISIBLE);
			File imgFile = new File(C.dir.topicreply_images, "image1.jpg");
			ImageUtil.compressBmpToFile(bitmap, imgFile);
		} else if ((Integer) image_2.getTag() == 0) {
			image_2.setImageBitmap(bitmap);
			image_2.setVisibility(View.VISIBLE);
			image_2.setTag(1);
			image_button.setVisibility(View.VISIBLE);
			File imgFile = new File(C.dir.topicreply_images, "image2.jpg");
			ImageUtil.compressBmpToFile(bitmap, imgFile);
		} else if ((Integer) image_3.getTag() == 0) {
			image_3.setImageBitmap(bitmap);
			image_3.setVisibility(View.VISIBLE);
			image_3.setTag(1);
			// Filling the third slot reaches the limit, so the add button is hidden.
			image_button.setVisibility(View.GONE);
			File imgFile = new File(C.dir.topicreply_images, "image3.jpg");
			ImageUtil.compressBmpToFile(bitmap, imgFile);
		}
	}

	// Toggles the location row between checked, which shows the saved address, and unchecked,
	// which shows the hint.
	private class AddressCheckClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (d_checked == false) {
				dingwei.setImageDrawable(getResources().getDrawable(
						R.drawable.default_dingwei));
				dingwei_check.setImageDrawable(getResources().getDrawable(
						R.drawable.checked));
				locat.setVisibility(View.VISIBLE);
				hint.setVisibility(View.GONE);
				// The address is copied into locat once, at check time; that text is what gets
				// sent.
				locat.setText(BaseAuth.getReader().getAddress());
				d_checked = true;
			} else {
				dingwei.setImageDrawable(getResources().getDrawable(
						R.drawable.dingwei));
				dingwei_check.setImageDrawable(getResources().getDrawable(
						R.drawable.check_no));
				locat.setVisibility(View.GONE);
				hint.setVisibility(View.VISIBLE);
				d_checked = false;
			}
		}

	}

	// Builds the create request from the form and the slot files and starts it as async task 1056,
	// whose reply comes to onTaskComplete.
	private void doCreateTopicTask() {

		StringBuffer filesBuf = new StringBuffer("");
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put("groupId", this.groupId);
		// textContent and voice_length get defaults so they are always sent; textContent is
		// replaced below when a description exists.
		urlParams.put("textContent", "");
		urlParams.put("voice_length", "0");
		// A checked row with an empty address sends no location key at all; an unchecked row sends
		// an empty one.
		if (d_checked == true) {
			String location = locat.getText().toString().trim();
			if (!location.equals("")) {
				urlParams.put("location", location);
			}
		} else {
			urlParams.put("location", "");
		}
		String titles = title.getText().toString().trim();
		String com = comment.getText().toString().trim();
		if (titles.length() > 0) {
			urlParams.put("title", titles);
		}
		if (com.length() > 0) {
			urlParams.put("textContent", com);
		}

		// Existing slot files are joined with semicolons; because slots fill from 1 upward, two
		// pictures give dir/image1.jpg;dir/image2.jpg.
		File imagefile1 = new File(C.dir.topicreply_images + "/image1.jpg");
		if (imagefile1.exists()) {
			filesBuf.append(C.dir.topicreply_images + "/image1.jpg");
		}
		File imagefile2 = new File(C.dir.topicreply_images + "/image2.jpg");
		if (imagefile2.exists()) {
			filesBuf.append(";");
			filesBuf.append(C.dir.topicreply_images + "/image2.jpg");
		}
		File imagefile3 = new File(C.dir.topicreply_images + "/image3.jpg");
		if (imagefile3.exists()) {
			filesBuf.append(";");
			filesBuf.append(C.dir.topicreply_images + "/image3.jpg");
		}
		// The key joins a field name and a MIME type with a dash, and it is added only when at
		// least one picture exists.
		if(!filesBuf.toString().equals(""))
			urlParams.put("file[]-" + "image/pjpeg", filesBuf.toString());

		try {
			doTaskAsync(1056, "http://api.example:6001/topic/topicCreate", urlParams);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Handles the reply for task 1056 by its trimmed result code, acting only on 10000 and 10001.
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		switch (taskId) {
		case 1056:
			String resultCode = message.getCode().trim();
			// On 10000 the caller gets RESULT_OK with an extra OK set to 1, added to this screen's
			// launching intent, and the slot files are removed before finishing.
			if (resultCode.equals("10000")) {
				loading.setVisibility(View.GONE);
				try {
					Bundle param = new Bundle();
					param.putInt("OK", 1);
					setResult(Activity.RESULT_OK, ((getIntent()).putExtras(param)));
					deleteFile();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// On 10001 the form is kept as it is so the user can submit again.
			if (resultCode.equals("10001")) {
				loading.setVisibility(View.GONE);
				toast("创建失败，再试一次");
			}
			break;

		default:
			break;
		}
	}

	// Removes the three slot files; the tags are left unchanged, and every caller finishes the
	// screen right after.
	private void deleteFile() {
		File imagefile1 = new File(C.dir.topicreply_images + "/image1.jpg");
		File imagefile2 = new File(C.dir.topicreply_images + "/image2.jpg");
		File imagefile3 = new File(C.dir.topicreply_images + "/image3.jpg");
		if(imagefile1.exists())
			imagefile1.delete();
		if(imagefile2.exists())
			imagefile2.delete();
		if(imagefile3.exists())
			imagefile3.delete();
	}

	// Back is consumed here so the slot files are deleted before finishing, instead of the default
	// back handling running.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			deleteFile();
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// This and the two overrides below only call the BaseUi version.
	@Override
	public void onTaskComplete(int taskId, String httpResult) {
		super.onTaskComplete(taskId, httpResult);
	}

	@Override
	public void onTaskComplete(int taskId) {
		super.onTaskComplete(taskId);
	}

	@Override
	public void onNetworkError(int taskId) {
		super.onNetworkError(taskId);
	}

}
