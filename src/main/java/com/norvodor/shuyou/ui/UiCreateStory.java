/*
 * Lets a user compose a story from text, up to three images and an optional location, then sends
 * it as request 1072. Images from the gallery (request 1) or camera (request 2) go through
 * setImageToView into the first ImageView whose tag is 0, and each filled slot is also saved as
 * image1.jpg, image2.jpg or image3.jpg under C.dir.story_images. Those files, not the views, are
 * what doCreateStoryTask uploads, so tags and files must stay in step: long-press deletion shifts
 * later images down a slot, and exits through back, the head icon or title, or a successful post
 * call deleteFile to clear them. The loading view is shown on submit and hidden by the answer or a
 * network error.
 */
package com.norvodor.shuyou.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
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
 * Slot occupancy is kept in each image view's tag (0 empty, 1 filled), not in a field.
 */
@SuppressLint({ "SdCardPath", "HandlerLeak" })
public class UiCreateStory extends BaseUi {
	// Sits in create_title_lay, which findId hides; doCreateStoryTask never reads it.
	private EditText title = null;
	// Its trimmed text becomes textContent, and it or a visible image_1 is required before submit.
	private EditText comment = null;
	
	// Slots fill in order 1, 2, 3; a filled slot has a matching file in the images folder.
	private ImageView image_1 = null;
	private ImageView image_2 = null;
	private ImageView image_3 = null;
	// Opens the gallery or camera chooser; hidden once image_3 is filled and shown again when a
	// slot frees up.
	private ImageButton image_button = null;
	
	private ImageView dingwei_check = null;
	private TextView locat = null;
	private ImageView dingwei  = null;
	private TextView hint = null;
	// True while the location toggle is on; decides whether locat's text or an empty location is
	// sent.
	private boolean d_checked = false;
	// Overlay shown while the create request is in flight.
	private RelativeLayout loading = null;
	
	private ImageView img_head_ico;
	private Button head_button;
	private TextView tv_head_title;
	
	private LinearLayout title_lay;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.comment);
		initHeadView();
		setHeadTitle("发故事");
		
		// findId must run before ClickListener, which attaches listeners to the views it looks up.
		findId();
		ClickListener();
		
	}
	private void initHeadView() {
		// One listener serves the back icon and the title (both discard and close) and the submit
		// button, switching on view id.
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) this.findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		
		head_button = (Button) this.findViewById(R.id.head_button);
		head_button.setOnClickListener(clickListener);
		
		tv_head_title = (TextView) this.findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	
	}
	private void setHeadTitle(String title) {
		tv_head_title= (TextView) this.findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}
	/**
	 *@Des初始布局
	 */
	private void findId(){
		
		
		//创建文件夹
		String saveDir = C.dir.story_images;
		// The folder holds the three slot files and the camera's temporary image.jpg.
		File dir1 = new File(saveDir);
		if (!dir1.exists()) {
			dir1.mkdir();
		}
		
		image_1 = (ImageView) findViewById(R.id.image_1);
		image_2 = (ImageView) findViewById(R.id.image_2);
		image_3 = (ImageView) findViewById(R.id.image_3);
		
		image_button = (ImageButton) findViewById(R.id.image_Button);
		
		
		// All slots start empty. setImageToView and the delete handlers read these tags as
		// Integer, so each view needs one before any click. Slot files an earlier screen left
		// behind go with them.
		image_1.setTag(0);
		image_2.setTag(0);
		image_3.setTag(0);
		deleteFile();
		
		comment = (EditText) findViewById(R.id.comment);
		
		dingwei_check = (ImageView) findViewById(R.id.dingwei_check);
		locat = (TextView) findViewById(R.id.locat);
		dingwei = (ImageView) findViewById(R.id.dingwei);
		hint = (TextView) findViewById(R.id.hint);
		
		title = (EditText) findViewById(R.id.create_title);
		title_lay = (LinearLayout) findViewById(R.id.create_title_lay);
		// With the title row hidden, this screen posts no title.
		title_lay.setVisibility(View.GONE);
		
		loading = (RelativeLayout) findViewById(R.id.loading);
	}
	
	/**
	 *@Des点击监听
	 */
	private void ClickListener(){
		// A tap opens the slot's saved file full-size; a long press offers deletion.
		image_1.setOnClickListener(new BigClickListener());
		image_2.setOnClickListener(new BigClickListener());
		image_3.setOnClickListener(new BigClickListener());
		
		image_1.setOnLongClickListener(new LongClickListener());
		image_2.setOnLongClickListener(new LongClickListener());
		image_3.setOnLongClickListener(new LongClickListener());
		
		
		image_button.setOnClickListener(new ImageClickListener());
		
		dingwei_check.setOnClickListener(new AddressCheckClickListener());
	}
	
	private class AddressCheckClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Turning on fills locat with the address the reader from BaseAuth holds at this
			// moment; turning off hides locat but leaves its old text.
			if (!d_checked) {
				dingwei.setImageDrawable(getResources().getDrawable(R.drawable.default_dingwei));
				dingwei_check.setImageDrawable(getResources().getDrawable(R.drawable.checked));
				locat.setVisibility(View.VISIBLE);
				hint.setVisibility(View.GONE);
				locat.setText(BaseAuth.getReader().getAddress());
				d_checked  = true;
			} else {
				dingwei.setImageDrawable(getResources().getDrawable(R.drawable.dingwei));
				dingwei_check.setImageDrawable(getResources().getDrawable(R.drawable.check_no));
				locat.setVisibility(View.GONE);
				hint.setVisibility(View.VISIBLE);
				d_checked  = false;
			}
		}
		
	}
	
	/**
	 *@Des显示大图
	 */
	private class  BigClickListener implements OnClickListener{

		public void onClick(View v) {
			// Each slot maps to its own file, so the preview shows what will be uploaded rather
			// than the bitmap in the view.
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
	
	private void GotoUiImage(String image) {
		// image starts with '/', so plain concatenation joins it to the folder path.
		File file = new File(C.dir.story_images + image);
		String filepath = file.getPath();
		Bundle param = new Bundle();
		param.putString("path", filepath);
		// UiImageBig receives the file path under the key "path".
		overlay(UiImageBig.class, param);
	}
	
	private class LongClickListener implements OnLongClickListener{

		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.image_1:
				new AlertDialog.Builder(UiCreateStory.this)
				.setTitle("删除？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("删除", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Only the case matching the current tags runs; since slots fill in order,
						// with image_1 filled the tags are 1-0-0, 1-1-0 or 1-1-1. Later ifs see
						// the tags an earlier one left, but none of them matches again.
						if(((Integer) image_1.getTag()) == 1&&((Integer) image_2.getTag()) == 0&&((Integer) image_3.getTag()) == 0){
							deleteImage(image_1,"/image1.jpg");
							image_1.setVisibility(View.GONE);
							dialog.dismiss();
							}
						// Example 1-1-0: deleteImage clears slot 1, then changeImage moves
						// image2.jpg through setImageToView into the now empty slot 1, rewrites
						// image1.jpg and frees slot 2, which is then hidden, leaving 1-0-0.
						if(((Integer) image_1.getTag()) == 1&&((Integer) image_2.getTag()) == 1&&((Integer) image_3.getTag()) == 0){
							deleteImage(image_1,"/image1.jpg");
							changeImage(image_2,"/image2.jpg");
							image_2.setVisibility(View.GONE);
						    dialog.dismiss();
							}
						// Example 1-1-1: slot 2 moves into slot 1, then slot 3 moves into slot 2
						// (the first tag that is 0), and setImageToView shows the add button
						// again, ending at 1-1-0.
						if(((Integer) image_1.getTag()) == 1&&((Integer) image_2.getTag()) == 1&&((Integer) image_3.getTag()) == 1){
							deleteImage(image_1,"/image1.jpg");
							changeImage(image_2,"/image2.jpg");
							changeImage(image_3,"/image3.jpg");
							image_3.setVisibility(View.GONE);
							dialog.dismiss();
							}
					}
				}).show();
				break;
			case R.id.image_2:
				new AlertDialog.Builder(UiCreateStory.this)
				.setTitle("删除？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("删除", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Same shifting rule as for image_1, but only the slot after image_2 can
						// move.
						if(((Integer) image_2.getTag()) == 1&&((Integer) image_3.getTag()) == 0){
						    deleteImage(image_2,"/image2.jpg");
						    image_2.setVisibility(View.GONE);
						    dialog.dismiss();
							}
						if(((Integer) image_2.getTag()) == 1&&((Integer) image_3.getTag()) == 1){
							deleteImage(image_2,"/image2.jpg");
							changeImage(image_3,"/image3.jpg");
							image_3.setVisibility(View.GONE);
							dialog.dismiss();
							}
					}
				}).show();
				break;
			case R.id.image_3:
				new AlertDialog.Builder(UiCreateStory.this)
				.setTitle("删除？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).setPositiveButton("删除", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if(((Integer) image_3.getTag()) == 1){
						    deleteImage(image_3,"/image3.jpg");
						    image_3.setVisibility(View.GONE);
						    // Freeing the third slot brings the add button back.
						    image_button.setVisibility(View.VISIBLE);
						    dialog.dismiss();
							}
					}
				}).show();
				break;
			default:
				break;
			}
			// Returning true consumes the long press, so the view's click handler doesn't also run
			// when the finger lifts.
			return true;
		}
		
	}
	
	/**
	 *@Des更换图片
	 */
	private void changeImage(ImageView imageview, String imagefile){
		
		// Moves a slot down: reads its file, places the bitmap in the first empty slot via
		// setImageToView (which writes that slot's file), then deletes the old file and marks the
		// source empty. The caller must clear the target slot first.
		File imagegetFile = new File(C.dir.story_images + imagefile);
		String imagePath = imagegetFile.getPath();
		Bitmap bitmap = ImageUtil.getBitmap(imagePath);
		setImageToView(bitmap);
		if(imagegetFile != null){
			imagegetFile.delete();
		}
		// The tag is cleared only after setImageToView, so the bitmap can't land back in its own
		// slot.
		imageview.setTag(0);
		
	}
	
	private void deleteImage(ImageView imageview, String imagefile){
		// Unlike changeImage, this leaves the view's bitmap and visibility alone; callers hide the
		// view.
		File imagegetFile = new File(C.dir.story_images + imagefile);
		if(imagegetFile != null){
			imagegetFile.delete();
		}
		imageview.setTag(0);
	}
	
	/**
	 *@Des点击弹出选择框
	 */
	private class ImageClickListener implements OnClickListener{

		public void onClick(View v) {
			// The negative button is the gallery and the positive one the camera; request codes 1
			// and 2 tell onActivityResult which source answered.
			new AlertDialog.Builder(UiCreateStory.this)
			.setTitle("上传图片")
			.setNegativeButton("相册", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss(); 
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			        startActivityForResult(intent, 1);
			        
				}
			})
			.setPositiveButton("拍照", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,int whichButton) {
					// 让对话框消失
					dialog.dismiss(); 
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			        // The camera writes its full photo to this temporary file instead of returning
			        // it in the result Intent.
			        intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(C.dir.story_images, "image.jpg")));
			        startActivityForResult(intent,2);
				}
			}).show();
		}
		
	}
	
	/**
	 *@Des返回图片
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	    // A cancelled pick or capture leaves the slots unchanged.
	    if (resultCode != RESULT_CANCELED) {
	         switch (requestCode) {   
	             case 1:   
	                 Uri uri = data.getData();
	                 // The gallery returns a content Uri; ImageUtil.mediaPath turns it into a file
	                 // path that getBitmap can load.
	                 String picturePath = ImageUtil.mediaPath(UiCreateStory.this, uri);
	                 Bitmap bitmap1 = ImageUtil.getBitmap(picturePath);
	                 setImageToView(bitmap1);
	                 break;   
	             case 2:   
	            	 // Same file the camera intent was told to write; once copied into a slot it
	            	 // is deleted, so the next capture starts fresh.
	            	 File imagegetFile = new File(C.dir.story_images+"/image.jpg");
	 				 if(imagegetFile != null){
	 				    String imagePath = imagegetFile.getPath();
	 				    Bitmap bitmap2 = ImageUtil.getBitmap(imagePath);
	 				    setImageToView(bitmap2);
	 				    imagegetFile.delete();
	 				 }
	 			     break;
	             default:   
	                 break;   
	         }   
	     }   
	     super.onActivityResult(requestCode, resultCode, data);   
	}

	/**
	 *@DesImageView 设置照片
	 *@param bitmap
	 */
	private void setImageToView(Bitmap bitmap){
		
		// Picks the first slot whose tag is 0, e.g. tags 1-0-0 put the bitmap in image_2 and write
		// image2.jpg. When all three are 1 the bitmap is dropped; the add button is hidden in that
		// state.
		if((Integer) image_1.getTag() == 0){
			image_1.setImageBitmap(bitmap);
			image_1.setVisibility(View.VISIBLE);
			image_1.setTag(1);
			image_button.setVisibility(View.VISIBLE);
			File imgFile = new File(C.dir.story_images,
				"image1.jpg");
			// The compressed copy on disk, not the bitmap, is what the upload and the full-size
			// view use.
			ImageUtil.compressBmpToFile(bitmap, imgFile);
			
		}else{
			if((Integer) image_2.getTag() == 0){
				image_2.setImageBitmap(bitmap);
				image_2.setVisibility(View.VISIBLE);
				image_2.setTag(1);
				image_button.setVisibility(View.VISIBLE);
				File imgFile = new File(C.dir.story_images,
					"image2.jpg");
				ImageUtil.compressBmpToFile(bitmap, imgFile);
			}else{
				if((Integer) image_3.getTag() == 0){
					image_3.setImageBitmap(bitmap);
					image_3.setVisibility(View.VISIBLE);
					image_3.setTag(1);
					// The last free slot is now used, so no more images can be added.
					image_button.setVisibility(View.GONE);
					File imgFile = new File(C.dir.story_images,
						"image3.jpg");
					ImageUtil.compressBmpToFile(bitmap, imgFile);
				}
			}
		}
	}
	
	/**
	 *@Des创建话题网络请求
	 */
	private void doCreateStoryTask(){
		
		// Collects the slot files that exist, separated by ';'.
		StringBuffer filesBuf = new StringBuffer("");
		HashMap<String, String> urlParams = new HashMap<String, String>();
		// textContent starts empty so the key is sent even with no text; voiceLength is always 0
		// here.
		urlParams.put("textContent", "");
		urlParams.put("voiceLength", "0");
		
		// Toggle on with an empty locat sends no location key at all; toggle off sends an empty
		// one.
		if (d_checked) {
			String location = locat.getText().toString().trim();
			if (!location.equals("")) {
				urlParams.put("location", location);
			}
		} else {
			urlParams.put("location", "");
		}
		
		
		String com1 = comment.getText().toString().trim();
		if (com1.length() > 0) {
			urlParams.put("textContent", com1);
		}
		
		File imagefile1 = new File(C.dir.story_images+"/image1.jpg");
		if(imagefile1.exists()){
			// Example with two images: the value becomes <dir>/image1.jpg;<dir>/image2.jpg.
			filesBuf.append(C.dir.story_images + "/image1.jpg");
		}
		
		File imagefile2 = new File(C.dir.story_images+"/image2.jpg");
		if(imagefile2.exists()){
			filesBuf.append(";");
			filesBuf.append(C.dir.story_images + "/image2.jpg");
		}
		
		File imagefile3 = new File(C.dir.story_images+"/image3.jpg");
		if(imagefile3.exists()){
			filesBuf.append(";");
			filesBuf.append(C.dir.story_images + "/image3.jpg");
		}
		
		if(!filesBuf.toString().equals("")){
			// The key carries a field name and the image/pjpeg MIME type; with no image files the
			// key is left out.
			urlParams.put("file[]-image/pjpeg", filesBuf.toString());
		}
		
		try {
			// The answer arrives in onTaskComplete under the same id 1072.
			this.doTaskAsync(1072, "http://www.story-app.example:6001/story/storyAdd", urlParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);

		switch (taskId) {
		
		case 1072:
			// The code is trimmed before comparing; any code other than these two leaves the
			// overlay up.
			String resultCode = message.getCode().trim();
			// Codes "10000" and "10001" hide the loading view, as does a network error.
			if (resultCode.equals("10000")) {
				// 发表成功
				loading.setVisibility(View.GONE);
				try {
					// Slot files are removed only on success, so after a failure the same images
					// can be sent again.
					deleteFile();
					toast("发表成功，下拉刷新");
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (resultCode.equals("10001")) {
				// 发表失败
				loading.setVisibility(View.GONE);
				toast("发表失败！");
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onTaskComplete(int taskId, String httpResult) {
		// Nothing extra is done for the raw-string callback; BaseUi's handling is kept.
		super.onTaskComplete(taskId, httpResult);
		
	}

	@Override
	public void onTaskComplete(int taskId) {
		super.onTaskComplete(taskId);
	}

	@Override
	public void onNetworkError(int taskId) {
		// Hides the overlay so the user can try again; slot files stay in place.
		super.onNetworkError(taskId);
		loading.setVisibility(View.GONE);
	}
	
	/**
	 *@Des删除评论图片
	 */
	private void deleteFile() {
		// Clears all three slot files without touching the views or tags, so it is used at startup
		// and before leaving the screen.
		File imagefile1 = new File(C.dir.story_images+"/image1.jpg");
		File imagefile2 = new File(C.dir.story_images+"/image2.jpg");
		File imagefile3 = new File(C.dir.story_images+"/image3.jpg");
		
		if(imagefile1.exists()){
			imagefile1.delete();
		}
		if(imagefile2.exists()){
			imagefile2.delete();
		}
		if(imagefile3.exists()){
			imagefile3.delete();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		switch(keyCode){
		case KeyEvent.KEYCODE_BACK:
			// Back discards the draft images before closing, like the head icon and title.
			deleteFile();
			finish();
			break;
		default:
			break;
		}
	
		// Back is consumed here; every other key goes on to the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}
	
	private class MyClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				deleteFile();
				finish();
				break;
			case R.id.head_button:
				// Needs trimmed text or a visible image_1; otherwise nothing is sent and the
				// overlay stays hidden.
				if(comment.getText().toString().trim().length()<=0&&image_1.getVisibility()==View.GONE){
					toast("您还没有对话题进行描述哦~");
					return;
				}
				
				// The loading view stays visible until task 1072 is answered or meets a network error.
				loading.setVisibility(View.VISIBLE);
				
				// Runs only after the check above passes and the overlay is shown.
				doCreateStoryTask();
			
				break;
			default:
				break;
			}
		
		}
	
	}
}
