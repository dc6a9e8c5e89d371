/*
 * Runs a screen where the user writes a comment or, when the "type" extra is "huifu", an answer to
 * an existing review, with up to three pictures, one voice clip and the reader's address attached.
 * Pictures from the gallery or camera are saved as image1.jpg to image3.jpg under
 * C.dir.activityreply_images, and each slot's ImageView tag (0 or 1) marks whether it is filled.
 * The voice clip is recorded to record.amr under C.dir.activityrecord while a background thread
 * feeds time and amplitude to a Handler on the UI thread. The head button builds a request from
 * the text, the location toggle and whichever draft files exist, then sends it with doTaskAsync;
 * onTaskComplete clears the drafts and closes the screen, after first posting a notice message in
 * "huifu" mode. Files on disk and the views' tags and visibility must stay in step, since upload
 * reads the files while the delete handlers read the tags.
 */
package com.norvodor.shuyou.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseAuth;
import com.norvodor.shuyou.base.BaseMessage;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.base.C;
import com.norvodor.shuyou.util.ImageUtil;
import com.norvodor.shuyou.util.RecordUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

@SuppressLint({ "SdCardPath", "HandlerLeak" })
public class UiActivityReply extends BaseUi {

	// Folder prefix for the voice draft. Recording, upload and both delete paths append
	// "record.amr" to it with no separator, so the file lands inside the folder only if this value
	// ends with one.
	private static final String PATH = C.dir.activityrecord;

	private EditText comment = null;
	
	// Read once in onCreate and required there. The value "huifu" selects the reply endpoint, the
	// reviewId parent field and the follow-up message; any other value selects the add endpoint
	// keyed by activityId.
	private String type;
	// These three are filled only in "huifu" mode: the reader who gets the follow-up message, the
	// name shown in the hint and the HTML prefix, and the review used as parentId and in the
	// message.
	private String reply_reader_id = null;
	private String reviewId;
	private String nickname = null;
	
	// Three picture slots filled from the left. Each tag is Integer 0 (empty) or 1 (holds the
	// bitmap saved as the matching imageN.jpg).
	private ImageView image_1 = null;
	private ImageView image_2 = null;
	private ImageView image_3 = null;


	private Button mRecord;
	private RelativeLayout mRecordLayout,loading;
	private LinearLayout voice_lay;
	private LinearLayout mDisplayVoiceLayout;
	private ImageView mDisplayVoicePlay;
	private ProgressBar mDisplayVoiceProgressBar;
	private TextView mDisplayVoiceTime;
	
	private ImageView mRecordVolume;
	private ImageView mRecordLight_1;
	private ImageView mRecordLight_2;
	private ImageView mRecordLight_3;
	private TextView mRecordTime;
	
	private ProgressBar mRecordProgressBar;
	
	private Animation mRecordLight_1_Animation;
	private Animation mRecordLight_2_Animation;
	private Animation mRecordLight_3_Animation;
	
	// RECORD_NO means nothing is kept, or a clip was just rejected as too short; RECORD_ING lasts
	// while the button is held; RECORD_ED follows a kept clip. Leaving RECORD_ING is also what
	// ends the timing thread's loop.
	private static final int RECORD_NO = 0; 
	private static final int RECORD_ING = 1;
	private static final int RECORD_ED = 2;
	
	private int mRecord_State = RECORD_NO;	
	
	private RecordUtil mRecordUtil;
	
	// Set on each press; StartClickListener plays from it, so playback needs at least one press
	// first.
	private String mRecordPath;
	// Seconds recorded, raised by 0.2 on each 200 ms tick of the timing thread and read on the UI
	// thread for the labels and the MIN_TIME and MAX_TIME checks.
	private float mRecord_Time;
	
	// Last amplitude sampled by the timing thread; mRecordHandler turns it into the meter height.
	private double mRecord_Volume;
	
	// Limits in seconds: a clip is stopped automatically once it reaches MAX_TIME, and one of
	// MIN_TIME or less is thrown away on release.
	private static final int MAX_TIME = 60;
	private static final int MIN_TIME = 2;
	// Meter heights in pixels set by initVolume: each amplitude band adds one MINVolume step, and
	// the top band jumps to MAXVolume.
	private int MINVolume;
	private int MAXVolume;
	
	// True from the moment StartClickListener starts playback until it completes or is stopped;
	// the play button reads it to decide between starting and stopping.
	private boolean mPlayState;
	private MediaPlayer mMediaPlayer;
	// Playback position in whole seconds, on the same scale as the progress bar's max.
	private int mPlayCurrentPosition;

	private ImageView dingwei_check,dingwei;
	// Address toggle state; doReplyPostTask reads it to decide what goes in the "location" field.
	private boolean d_checked = false ;
	private TextView locat,hint;
	
	private String activityId;

	// Plain comment text, or "no content" when the box was empty, set in "huifu" mode and passed
	// on to the follow-up message.
	private String replyContent;
	
	private ImageButton image_button,voice;
	private LinearLayout speak_layout;

	private ImageButton delete_voice;

	private ImageView img_head_ico;
	private Button head_button;
	private TextView tv_head_title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: findId must run before ClickListener attaches listeners to the views
		// it looks up, and both must run before the intent hint is applied to comment.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		initHeadView();
		setHeadTitle("发表评论");
		findId();
		ClickListener();
		initVolume();
		
		//接收传递过来的activityId等参数
		Bundle Params = this.getIntent().getExtras();
		// getExtras() must not be null and must carry "type", because type.equals below is called
		// on it directly.
		activityId = Params.getString("activityId");
		type = Params.getString("type");
		
		if (type.equals("huifu")) {
			reply_reader_id = Params.getString("readerid");
			nickname = Params.getString("nickname");
			reviewId = Params.getString("reviewId");
			// A nickname of the literal text "null" leaves the default hint in place.
			if(!nickname.equals("null")){
				comment.setHint("回复 "+nickname + ":\n");
			}
		} 
	}

	private void initHeadView() {
		// All three head views share one listener, which tells them apart by view id.
		MyClickListener clickListener = new MyClickListener();
		img_head_ico = (ImageView) findViewById(R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);
		head_button = (Button) findViewById(R.id.head_button);
		head_button.setOnClickListener(clickListener);
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
	}

	private void setHeadTitle(String title){
		// Looks the title view up again, so it also works if called before initHeadView.
		tv_head_title = (TextView) findViewById(R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}
	// Find Ids
	private void findId() {
		// Makes sure the image folder exists before the camera is told to write into it and before
		// setImageToView saves slot files; mkdir creates only the last level of the path.
		String saveDir = C.dir.activityreply_images;
		File dir = new File(saveDir);
			if (!dir.exists()) {
				dir.mkdir();
			}
		image_1 = (ImageView) this.findViewById(R.id.image_1);
		image_2 = (ImageView) this.findViewById(R.id.image_2);
		image_3 = (ImageView) this.findViewById(R.id.image_3);
		image_button = (ImageButton) this.findViewById(R.id.image_Button);
		voice = (ImageButton) this.findViewById(R.id.voice);
		
		// All slots start empty. setImageToView and the delete handlers rely on these tags being
		// Integer 0 or 1. Draft files an earlier screen left behind go with them.
		image_1.setTag(0);
		image_2.setTag(0);
		image_3.setTag(0);
		deleteFile();
		
		speak_layout = (LinearLayout) this.findViewById(R.id.speak_layout);
		
		mRecord = (Button) findViewById(R.id.voice_button);
		mDisplayVoiceLayout = (LinearLayout) findViewById(R.id.voice_layout);
		mDisplayVoicePlay = (ImageView) findViewById(R.id.voice_display_voice_play);
		mDisplayVoiceProgressBar = (ProgressBar) findViewById(R.id.voice_display_voice_progressbar);
		mDisplayVoiceTime = (TextView) findViewById(R.id.voice_display_voice_time);
		mRecordLayout = (RelativeLayout) findViewById(R.id.voice_record_layout);
		mRecordVolume = (ImageView) findViewById(R.id.voice_recording_volume);
		mRecordLight_1 = (ImageView) findViewById(R.id.voice_recordinglight_1);
		mRecordLight_2 = (ImageView) findViewById(R.id.voice_recordinglight_2);
		mRecordLight_3 = (ImageView) findViewById(R.id.voice_recordinglight_3);
		mRecordTime = (TextView) findViewById(R.id.voice_record_time);
		mRecordProgressBar = (ProgressBar) findViewById(R.id.voice_record_progressbar);
		
		comment = (EditText) this.findViewById(R.id.comment);
		delete_voice = (ImageButton) this.findViewById(R.id.delete_voice);
		
		dingwei_check = (ImageView) this.findViewById(R.id.dingwei_check);
		locat = (TextView) this.findViewById(R.id.locat);
		dingwei = (ImageView) this.findViewById(R.id.dingwei);
		hint = (TextView) this.findViewById(R.id.hint);
	
		voice_lay = (LinearLayout) this.findViewById(R.id.voice_lay);
		// The voice row is shown as soon as the views are found.
		voice_lay.setVisibility(View.VISIBLE);
		
		loading = (RelativeLayout) this.findViewById(R.id.loading);
		
	}

	private void ClickListener() {
		// Each slot opens a full-size view on tap and offers deletion on long press.
		image_1.setOnClickListener(new BigClickListener());
		image_2.setOnClickListener(new BigClickListener());
		image_3.setOnClickListener(new BigClickListener());
		image_1.setOnLongClickListener(new LongClickListener());
		image_2.setOnLongClickListener(new LongClickListener());
		image_3.setOnLongClickListener(new LongClickListener());
		
		image_button.setOnClickListener(new ImageClickListener());
		voice.setOnClickListener(new VoiceClickListener());
		mRecord.setOnTouchListener(new RecordTouchListener());
		mDisplayVoicePlay.setOnClickListener(new StartClickListener());
		dingwei_check.setOnClickListener(new AddressCheckClickListener());
		delete_voice.setOnClickListener(new DeleteClickListener());
	}

	private class AddressCheckClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Each tap flips between showing the reader's address with the checked icon and
			// showing the hint with the unchecked icon.
			if (!d_checked) {
				dingwei.setImageDrawable(getResources().getDrawable(
						R.drawable.default_dingwei));
				dingwei_check.setImageDrawable(getResources().getDrawable(
						R.drawable.checked));
				locat.setVisibility(View.VISIBLE);
				hint.setVisibility(View.GONE);
				// The address shown here is the text doReplyPostTask later sends as "location".
				locat.setText(BaseAuth.getReader().getAddress());
				d_checked = true;
			}else {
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

	private void initVolume() {
		// applyDimension scales dp by screen density: at density 2.0, 4.5 dp gives 9 px and 65 dp
		// gives 130 px.
		MINVolume = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, getResources().getDisplayMetrics());
		MAXVolume = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65f, getResources().getDisplayMetrics());
	}
	// 大图查看的跳转
	private void GotoUiImage(String image) {
		// The name passed in starts with "/", so it is joined straight onto the folder path.
		File file = new File(C.dir.activityreply_images
				+image);
		String filepath = file.getPath();
		Bundle param = new Bundle();
		param.putString("path", filepath);
		overlay(UiImageBig.class, param);
	}

	private class BigClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The slot id picks which saved file the full-size screen opens.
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
	// 长按事件
	private class LongClickListener implements View.OnLongClickListener{
		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.image_1:
				// Each slot gets its own confirm dialog; the negative button only dismisses it.
				new AlertDialog.Builder(UiActivityReply.this)
				.setTitle("删除？")
				.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}
						)
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						// Slots fill from the left, so these three patterns cover the cases where
						// slot 1 holds a picture. Files are shifted left: for 1,1,1 the image1
						// file is deleted and its tag cleared, then changeImage moves image2 into
						// slot 1 and image3 into slot 2, and slot 3 is hidden.
						if((Integer) image_1.getTag() == 1
										&& (Integer) image_2.getTag() == 0
										&& (Integer) image_3.getTag() == 0){
							// Only slot 1 is in use: its file and tag are cleared and the view
							// hidden.
							deleteImage(image_1,"/image1.jpg");
							image_1.setVisibility(View.GONE);
							dialog.dismiss();
						}
						if((Integer) image_1.getTag() == 1
										&& (Integer) image_2.getTag() == 1
										&& (Integer) image_3.getTag() == 0){
							// deleteImage has to run first: changeImage places the bitmap in the
							// first slot whose tag is 0, and that must be slot 1 for the picture
							// to move left.
							deleteImage(image_1,"/image1.jpg");
							changeImage(image_2,"/image2.jpg");
							image_2.setVisibility(View.GONE);
							dialog.dismiss();
						}
						if((Integer) image_1.getTag() == 1
										&& (Integer) image_2.getTag() == 1
										&& (Integer) image_3.getTag() == 1){
							deleteImage(image_1,"/image1.jpg");
							changeImage(image_2,"/image2.jpg");
							changeImage(image_3,"/image3.jpg");
							image_3.setVisibility(View.GONE);
							dialog.dismiss();
						}
					}
				})
				.show();
				break;
			case R.id.image_2:
				new AlertDialog.Builder(UiActivityReply.this)
				.setTitle("删除？")
				.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}
						)
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						// Same left shift, starting from slot 2: a picture in slot 3 moves into
						// slot 2 and slot 3 is hidden.
						if((Integer) image_2.getTag() == 1
										&& (Integer) image_3.getTag() == 0){
							deleteImage(image_2,"/image2.jpg");
							image_2.setVisibility(View.GONE);
							dialog.dismiss();
						}
						if((Integer) image_2.getTag() == 1
										&& (Integer) image_3.getTag() == 1){
							deleteImage(image_2,"/image2.jpg");
							changeImage(image_3,"/image3.jpg");
							image_3.setVisibility(View.GONE);
							dialog.dismiss();
						}
					}
				})
				.show();
				
				break;
			case R.id.image_3:
				new AlertDialog.Builder(UiActivityReply.this)
				.setTitle("删除？")
				.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										dialog.dismiss();
									}
								}
						)
						.setPositiveButton("删除",
								new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						// setImageToView hid the add button when slot 3 was filled, so freeing
						// slot 3 shows it again.
						if((Integer) image_3.getTag() == 1){
							deleteImage(image_3,"/image3.jpg");
							image_3.setVisibility(View.GONE);
							image_button.setVisibility(View.VISIBLE);
							dialog.dismiss();
						}
					}
				})
				.show();
				break;
			default:
				break;
			}
			return true;
		}
		
	}
	
	private class VoiceClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Opens the panel that holds the record button; back and the head icon close it before
			// they close the screen.
			speak_layout.setVisibility(View.VISIBLE);
		}
	}
		
	private class ImageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The negative button picks from the gallery (request 1) and the positive button
			// starts the camera (request 2); onActivityResult tells them apart by that code.
			new AlertDialog.Builder(UiActivityReply.this)
			        .setTitle("上传图片")
					.setNegativeButton("相册",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent(
											Intent.ACTION_PICK);
									intent.setDataAndType(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											"image/*");
									startActivityForResult(intent, 1);
								}
							}
					)
					.setPositiveButton("拍照",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// 指定调用相机拍照后照片的储存路径
									intent.putExtra(
											MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(new File(
													C.dir.activityreply_images,
													"image.jpg")));
									startActivityForResult(intent, 2);
								}
							})
							.show();
		}
	}

	//改变图片控件
		private void changeImage(ImageView imageview,String image) {
			// Moves a picture one slot left: the file is read, setImageToView saves it into the
			// first empty slot under that slot's name, and the old file is deleted. Reading has to
			// come before the delete, and the caller must have emptied an earlier slot first.
			File file =new File(C.dir.activityreply_images +image);
			String filepath = file.getPath();
			Bitmap bitmap = ImageUtil.getBitmap(filepath);
			setImageToView(bitmap);
			if(file !=null){
				file.delete();
			}
			imageview.setTag(0);
		}
		
	//删除图片控件
	private void deleteImage(ImageView imageview,String image) {
			// Clears the file and the tag only; the caller decides which view to hide afterwards.
			File file =new File(C.dir.activityreply_images +image);
			if(file !=null){
				file.delete();
			}
			imageview.setTag(0);
		}
	
	// 图像
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result except cancel is handled, sorted by the request codes set in
		// ImageClickListener.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 1:
				// The gallery returns a content URI, which ImageUtil.mediaPath turns into a file
				// path that ImageUtil.getBitmap can load.
				Uri uri = data.getData();
				String picturePath = ImageUtil.mediaPath(this, uri);
				Bitmap bitmap = ImageUtil.getBitmap(picturePath);
				setImageToView(bitmap);
				break;
			case 2:
				// The camera output is copied into a slot and the temp file deleted, so the next
				// photo reuses the same name.
				File file = new File(C.dir.activityreply_images+"/image.jpg");
				if (file != null) {
					String filepath = file.getPath();
					Bitmap bitmap2 = ImageUtil.getBitmap(filepath);
					setImageToView(bitmap2);
					file.delete();
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void setImageToView(Bitmap bitmap) {
		// Fills the first empty slot from the left and saves a compressed copy as that slot's
		// imageN.jpg, which is the file doReplyPostTask uploads. With all three tags at 1 the
		// bitmap is not placed anywhere.
		if ((Integer) image_1.getTag() == 0) {
			image_1.setImageBitmap(bitmap);
			image_1.setVisibility(View.VISIBLE);
			image_1.setTag(1);
			image_button.setVisibility(View.VISIBLE);
			File imgFile = new File(C.dir.activityreply_images, "image1.jpg");
			ImageUtil.compressBmpToFile(bitmap, imgFile);
		} else if ((Integer) image_2.getTag() == 0) {
			image_2.setImageBitmap(bitmap);
			image_2.setVisibility(View.VISIBLE);
			image_2.setTag(1);
			image_button.setVisibility(View.VISIBLE);
			File imgFile = new File(C.dir.activityreply_images, "image2.jpg");
			ImageUtil.compressBmpToFile(bitmap, imgFile);
		} else if ((Integer) image_3.getTag() == 0) {
			image_3.setImageBitmap(bitmap);
			image_3.setVisibility(View.VISIBLE);
			image_3.setTag(1);
			// Filling the last slot hides the add button, so no fourth picture can be chosen.
			image_button.setVisibility(View.GONE);
			File imgFile = new File(C.dir.activityreply_images, "image3.jpg");
			ImageUtil.compressBmpToFile(bitmap, imgFile);
		}
	}
	private class RecordTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Press starts recording and release ends it; only these two actions are handled.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mRecordLayout.setVisibility(View.VISIBLE);
				
				// A press while already recording is ignored, so only one recorder and one timing
				// thread run at a time.
				if (mRecord_State != RECORD_ING) {
					startRecordLightAnimation();	
					mRecord_State = RECORD_ING;
					// Every recording reuses the same file, so a new one replaces the old draft.
					mRecordPath = PATH + "record" + ".amr";
					mRecordUtil = new RecordUtil(mRecordPath);
					try {
						mRecordUtil.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Timing thread: every 200 ms it adds 0.2 s and posts an update (message 1).
					// Once MAX_TIME is reached it posts message 0, and the handler for that leaves
					// RECORD_ING, which ends the loop.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							mRecord_Time = 0;
							while (mRecord_State == RECORD_ING) {
								if (mRecord_Time >= MAX_TIME) {
									mRecordHandler.sendEmptyMessage(0);
								} else {
									try {
										Thread.sleep(200);
										mRecord_Time += 0.2;
										
										// The state is checked again after the sleep because the
										// button may have been released meanwhile, and then the
										// recorder has already been stopped.
										if (mRecord_State == RECORD_ING) {
											mRecord_Volume = mRecordUtil.getAmplitude();
											mRecordHandler.sendEmptyMessage(1);
										}
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}).start();
				}
				break;
			case MotionEvent.ACTION_UP:
				// Release only acts while recording, so a release after an automatic stop at
				// MAX_TIME does nothing.
				if (mRecord_State == RECORD_ING) {
					stopRecordLightAnimation();
					mRecord_State = RECORD_ED;
					try {
						mRecordUtil.stop();
						mRecord_Volume = 0;
					} catch (IOException e) {
						e.printStackTrace();
					}
				
					// Recordings of MIN_TIME seconds or less are rejected and their file removed. The
					// state returns to RECORD_NO so the next press starts a new recording, and the
					// meter is reset to zero.
					if (mRecord_Time <= MIN_TIME) {
						Toast.makeText(UiActivityReply.this, "录音时间过短", Toast.LENGTH_SHORT).show();
						new File(mRecordPath).delete();
						mRecord_State = RECORD_NO;
						mRecord_Time = 0;
						mRecordTime.setText("0″");
						mRecordProgressBar.setProgress(0);
						ViewGroup.LayoutParams params = mRecordVolume.getLayoutParams();
						params.height = 0;
						mRecordVolume.setLayoutParams(params);
						
					} else {
						// Kept clip: the recording panel and the voice button are hidden and the
						// player row is shown. For example, about 3.2 s gives a progress max of 3
						// and a label of 3″.
						mRecordLayout.setVisibility(View.GONE);
						speak_layout.setVisibility(View.GONE);
						voice.setVisibility(View.GONE);
						mDisplayVoiceLayout.setVisibility(View.VISIBLE);
						mDisplayVoicePlay.setImageResource(R.drawable.player_btn_play);
						mDisplayVoiceProgressBar.setMax((int)mRecord_Time);
						mDisplayVoiceProgressBar.setProgress(0);
						mDisplayVoiceTime.setText((int)mRecord_Time + "″");
					}
											
				}
				break;
			}
			// Returning false passes each event on to the Button's own touch handling; because
			// that handling takes the press, the later ACTION_UP still reaches this listener.
			return false;
		}
		
	}
	
	private void startRecordLightAnimation() {
		// The three lights start 0, 1 and 2 seconds after the press; each is shown only if
		// recording is still going when its message arrives.
		mRecordLightHandler.sendEmptyMessageDelayed(0, 0);
		mRecordLightHandler.sendEmptyMessageDelayed(1, 1000);
		mRecordLightHandler.sendEmptyMessageDelayed(2, 2000);

		}

		private void stopRecordLightAnimation() {
			// Message 3 stops and hides the lights. Delayed messages 1 and 2 that are still queued
			// find the state is no longer RECORD_ING and do nothing.
			mRecordLightHandler.sendEmptyMessage(3);

		}
		
		@SuppressLint("HandlerLeak")
		Handler mRecordLightHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				switch (msg.what) {
				case 0:
					// A press shorter than a second shows only the first light, since the later
					// messages see the state has already changed.
					if (mRecord_State == RECORD_ING) {
						(UiActivityReply.this).mRecordLight_1.setVisibility(View.VISIBLE);
						mRecordLight_1_Animation = AnimationUtils.loadAnimation(
								UiActivityReply.this, R.animator.voice_anim);
						(UiActivityReply.this).mRecordLight_1
								.setAnimation(mRecordLight_1_Animation);
						mRecordLight_1_Animation.startNow();
	

					}
					break;
				case 1:
					if (mRecord_State == RECORD_ING) {
						(UiActivityReply.this).mRecordLight_2.setVisibility(View.VISIBLE);
						mRecordLight_2_Animation = AnimationUtils.loadAnimation(
								UiActivityReply.this, R.animator.voice_anim);
						(UiActivityReply.this).mRecordLight_2
								.setAnimation(mRecordLight_2_Animation);
						mRecordLight_2_Animation.startNow();

					}
					break;
				case 2:
					if (mRecord_State == RECORD_ING) {
						(UiActivityReply.this).mRecordLight_3.setVisibility(View.VISIBLE);
						mRecordLight_3_Animation = AnimationUtils.loadAnimation(
								UiActivityReply.this, R.animator.voice_anim);
						(UiActivityReply.this).mRecordLight_3
								.setAnimation(mRecordLight_3_Animation);
						mRecordLight_3_Animation.startNow();

					}
					break;
				case 3:
					// Animations that never started are still null and are skipped.
					if (mRecordLight_1_Animation != null) {
						(UiActivityReply.this).mRecordLight_1.clearAnimation();
						mRecordLight_1_Animation.cancel();
						(UiActivityReply.this).mRecordLight_1.setVisibility(View.GONE);

					}
					if (mRecordLight_2_Animation != null) {
						(UiActivityReply.this).mRecordLight_2.clearAnimation();
						mRecordLight_2_Animation.cancel();
						(UiActivityReply.this).mRecordLight_2.setVisibility(View.GONE);

					}
					if (mRecordLight_3_Animation != null) {
						(UiActivityReply.this).mRecordLight_3.clearAnimation();
						mRecordLight_3_Animation.cancel();
						(UiActivityReply.this).mRecordLight_3.setVisibility(View.GONE);

					}
					break;
				}
			}
		};
		
		// Runs on the UI thread for the timing thread: message 0 stops at MAX_TIME and message 1
		// refreshes the meter.
		Handler mRecordHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					// Automatic stop: unlike a release, this hides the record button itself and
					// leaves the speak panel and the voice button as they are, then shows the
					// player row with the length in whole seconds.
					if (mRecord_State == RECORD_ING) {
						stopRecordLightAnimation();
						mRecord_State = RECORD_ED;
						try {
							mRecordUtil.stop();
							mRecord_Volume = 0;
						} catch (IOException e) {
							e.printStackTrace();
						}
							mRecordLayout.setVisibility(View.GONE);
							mRecord.setVisibility(View.GONE);
							mDisplayVoiceLayout
									.setVisibility(View.VISIBLE);
							mDisplayVoicePlay.setImageResource(R.drawable.player_btn_play);
							mDisplayVoiceProgressBar.setMax((int)mRecord_Time);
							mDisplayVoiceProgressBar.setProgress(0);
							mDisplayVoiceTime.setText((int) mRecord_Time + "″");

					}
					break;
				case 1:
							// Progress and label use whole seconds, so 2.6 s shows 2″.
							mRecordProgressBar.setProgress((int) mRecord_Time);
							mRecordTime.setText((int) mRecord_Time + "″");
							ViewGroup.LayoutParams params = mRecordVolume.getLayoutParams();
							// The amplitude is mapped to a band, and each band adds one MINVolume
							// step. At density 2.0 (MINVolume 9 px), an amplitude of 1000 falls
							// between 800 and 1600 and gives a bar 36 px high; above 28000 the bar
							// gets MAXVolume.
							if (mRecord_Volume < 200) {
								params.height = MINVolume;
							} else if (mRecord_Volume > 200 && mRecord_Volume < 400) {
								params.height = MINVolume * 2;
							} else if (mRecord_Volume > 400 && mRecord_Volume < 800) {
								params.height = MINVolume * 3;
							} else if (mRecord_Volume > 800 && mRecord_Volume < 1600) {
								params.height = MINVolume * 4;
							} else if (mRecord_Volume > 1600 && mRecord_Volume < 3200) {
								params.height = MINVolume * 5;
							} else if (mRecord_Volume > 3200 && mRecord_Volume < 5000) {
								params.height = MINVolume * 6;
							} else if (mRecord_Volume > 5000 && mRecord_Volume < 7000) {
								params.height = MINVolume * 7;
							} else if (mRecord_Volume > 7000 && mRecord_Volume < 10000) {
								params.height = MINVolume * 8;
							} else if (mRecord_Volume > 10000 && mRecord_Volume < 14000) {
								params.height = MINVolume * 9;
							} else if (mRecord_Volume > 14000 && mRecord_Volume < 17000) {
								params.height = MINVolume * 10;
							} else if (mRecord_Volume > 17000 && mRecord_Volume < 20000) {
								params.height = MINVolume * 11;
							} else if (mRecord_Volume > 20000 && mRecord_Volume < 24000) {
								params.height = MINVolume * 12;
							} else if (mRecord_Volume > 24000 && mRecord_Volume < 28000) {
								params.height = MINVolume * 13;
							} else if (mRecord_Volume > 28000) {
								params.height = MAXVolume;
							}

							mRecordVolume.setLayoutParams(params);

						
						break;
				}
				
			}

		};
		
		private class StartClickListener implements View.OnClickListener {
			
			@Override
			public void onClick(View v) {
				// One button toggles playback: when nothing is playing, a new player is built;
				// otherwise the current one is stopped.
				if (!mPlayState) {
					if (mMediaPlayer != null) {
						// The previous player is released before a new one is made, so only one
						// holds the file.
						mMediaPlayer.release();
					}
					mMediaPlayer = new MediaPlayer();
					try {
						mMediaPlayer.setDataSource(mRecordPath);
						mMediaPlayer.prepare();
						mMediaPlayer.start();
						// Polls the player on a separate thread until playback ends and copies the
						// position into the progress bar.
						new Thread(new Runnable() {
		
							@Override
							public void run() {
								mDisplayVoiceProgressBar.setMax((int) mRecord_Time);
								mPlayCurrentPosition = 0;
								try {
									while (mMediaPlayer.isPlaying()) {
										// The position comes in milliseconds and is turned into
										// whole seconds, so 2500 ms gives 2 and matches the bar's
										// max set from mRecord_Time.
										mPlayCurrentPosition = mMediaPlayer.getCurrentPosition() / 1000;
										mDisplayVoiceProgressBar.setProgress(mPlayCurrentPosition);
									}
								} catch (IllegalStateException e) {
									// released when the screen closed
								}
							}
						}).start();
						mPlayState = true;
						mDisplayVoicePlay.setImageResource(R.drawable.player_btn_stop);
						// On natural end the state and the bar are reset, so the next tap plays
						// the clip again from the start.
						mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								mMediaPlayer.stop();
								mPlayState = false;
								mDisplayVoicePlay.setImageResource(R.drawable.player_btn_play);
								mPlayCurrentPosition = 0;
								mDisplayVoiceProgressBar.setProgress(mPlayCurrentPosition);
							}
						});
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
		
				} else {
					// Stopping resets the same state as completion; the inner else covers a player
					// that has already finished.
					if (mMediaPlayer != null) {
						if (mMediaPlayer.isPlaying()) {
							mPlayState = false;
							mMediaPlayer.stop();
							mDisplayVoicePlay.setImageResource(R.drawable.player_btn_play);
							mPlayCurrentPosition = 0;
							mDisplayVoiceProgressBar.setProgress(mPlayCurrentPosition);
						} else {
							mPlayState = false;
							mDisplayVoicePlay.setImageResource(R.drawable.player_btn_play);
							mPlayCurrentPosition = 0;
							mDisplayVoiceProgressBar.setProgress(mPlayCurrentPosition);
						}
					}
					
				}
			}
		}
		
		private void doReplyPostTask() {
			// Builds the request for either endpoint. Task id 1087 goes with the "huifu" form and
			// 1068 with the add form, and onTaskComplete switches on those ids.
			StringBuffer filesBuf = new StringBuffer("");
			HashMap<String, String> urlParams = new HashMap<String, String>();
			String taskUrl;
			int taskId;
			// The "huifu" form is sent to the reply endpoint with the review as parentId; any
			// other type goes to the add endpoint with activityId.
			if(type.equals("huifu")){
				taskUrl = "http://www.reading-app.example:6001/activity/activityReviewReply";
				taskId = 1087;
				urlParams.put("parentId", reviewId);
			}else{
				taskUrl = "http://www.reading-app.example:6001/activity/activityReviewAdd";
				taskId = 1068;
				urlParams.put("activityId", activityId);
			}
			// These defaults are sent unless a comment or a voice file replaces them below.
			urlParams.put("textContent", "");// 内容，文字
			urlParams.put("voiceLength", "0");// 如果无语音为0
			// With the toggle on, the shown address is sent only when it is not blank, so a blank
			// address leaves the key out; with the toggle off, an empty location is sent.
			if(d_checked){
				String location = locat.getText().toString().trim();
				if(!location.equals("")){
					urlParams.put("location", location);// 地址
				}
			}else{
				urlParams.put("location", "");// 地址
			}
			String com1 = comment.getText().toString().trim();
			if(type.equals("huifu")){
				// In "huifu" mode the sent text is wrapped in a grey prefix naming the nickname,
				// while replyContent keeps the bare text for the follow-up message.
				String htmlString = "<font color=#b3b3b3>回复 "+nickname + ":\n</font><br>"+com1;
				if (com1.length()> 0) {
					urlParams.put("textContent", htmlString);// 内容，文字
					replyContent = com1;
				} else {
					replyContent = "no content";
				}
			}else{
				if (com1.length()> 0) {
					urlParams.put("textContent", com1);// 内容，文字
				} 
			}
			// 图片
			File imagefile1 = new File(
					C.dir.activityreply_images+"/image1.jpg");
			// Paths of the slot files that exist are joined with ";", so two pictures give
			// ".../image1.jpg;.../image2.jpg" under the key naming the image type.
			if (imagefile1.exists()) {
				filesBuf.append(C.dir.activityreply_images
						+"/image1.jpg");
			}
			File imagefile2 = new File(
					C.dir.activityreply_images+"/image2.jpg");
			if (imagefile2.exists()) {
				filesBuf.append(";");
				filesBuf.append(C.dir.activityreply_images
						+"/image2.jpg");
			}
			File imagefile3 = new File(
					C.dir.activityreply_images+"/image3.jpg");
			if (imagefile3.exists()) {
				filesBuf.append(";");
				filesBuf.append(C.dir.activityreply_images
						+"/image3.jpg");
			}
			// The image key is added only when at least one picture file exists.
			if (!filesBuf.toString().equals("")) {
				urlParams.put("file[]-image/pjpeg",
						filesBuf.toString());// 图片
			}
			// 语音
			File voicefile = new File(PATH + "record" + ".amr");
			// The voice file is attached only if it exists; DeleteClickListener and deleteFile
			// remove it.
			if (voicefile.exists()) {
				urlParams.put("file[]-audio/amr",
						PATH +  "record" + ".amr");
			// The length is the displayed label text, so a 5 s clip sends "5″" including the mark.
			urlParams.put("voiceLength", mDisplayVoiceTime.getText().toString().trim());// 如果无语音为0
			}
			try {
				// The result comes back through onTaskComplete with the same task id.
				this.doTaskAsync(taskId, taskUrl, urlParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onTaskComplete(int taskId, BaseMessage message) {
			// The loading overlay shown by the head button stays up until one of these branches,
			// or onNetworkError, hides it.
			super.onTaskComplete(taskId, message);
			String resultCode;
			switch(taskId){
			// Only code 10000 clears the draft files and closes the screen; 10001 lifts the overlay
			// for a retry.
			case 1068:
				resultCode = message.getCode().trim();
				if (resultCode.equals("10000")) {
					loading.setVisibility(View.GONE);
					try {
						deleteFile();
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (resultCode.equals("10001")) {
					loading.setVisibility(View.GONE);
					toast("提交失败！");
				}
				break;
			case 1087:
				resultCode = message.getCode().trim();
				if (resultCode.equals("10000")) {
		    		// A successful reply chains task 1089, the notice to the reader being
		    		// answered; the overlay stays up until that task completes.
		    		doTaskAddReplyMessage(replyContent);
				}
				if (resultCode.equals("10001")) {
					loading.setVisibility(View.GONE);
					toast("提交失败！");
				}
				break;
			case 1089:
				// Task 1089 closes the screen whatever its code, since the reply itself was
				// already saved; a failed notice only adds a toast.
				if (!message.getCode().trim().equals("10000")){
					toast("发送提醒消息失败！");
				}
				loading.setVisibility(View.GONE);
				deleteFile();
				finish();
				break;
			}
		}

	    // 发送回复消息(类型为1)
		private void doTaskAddReplyMessage(String textContent) {
			// Notice parameters: type "1", the review and activity ids, and the bare reply text or
			// "no content".
			HashMap<String, String> urlParams = new HashMap<String, String>();
			urlParams.put("receiverId", reply_reader_id);
			urlParams.put("type", "1");
			urlParams.put("reviewId", reviewId);
			urlParams.put("keyId", activityId);
			urlParams.put("text_content", textContent);
			try {
				this.doTaskAsync(1089,
				"http://www.reading-app.example:6001/message/addMessage", urlParams);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// Removes all draft files. It runs on open (dropping files left by an earlier screen),
		// after a successful post and on every exit, so drafts do not carry over to the next
		// screen.
		private void deleteFile(){
			File imagefile1 = new File(
					C.dir.activityreply_images+"/image1.jpg");
			File imagefile2 = new File(
					C.dir.activityreply_images+"/image2.jpg");
			File imagefile3 = new File(
					C.dir.activityreply_images+"/image3.jpg");
			if (imagefile1.exists()) {
				imagefile1.delete();
			}
			if (imagefile2.exists()) {
				imagefile2.delete();
			}
			if (imagefile3.exists()) {
				imagefile3.delete();
			}
			File voicefile = new File(PATH + "record" + ".amr");
			if (voicefile.exists()) {
				voicefile.delete();
			}
		}
		
		private class DeleteClickListener implements View.OnClickListener {
			
			@Override
			public void onClick(View v) {
				// Deleting the clip brings back the voice button and hides the player; with no
				// file on disk, nothing changes.
				File voicefile = new File(PATH + "record" + ".amr");
				if (voicefile.exists()) {
					voicefile.delete();
					voice.setVisibility(View.VISIBLE);
					mDisplayVoiceLayout
							.setVisibility(View.GONE);
				}
			}
		}
		// 标题栏返回和提交按钮
		private class MyClickListener implements View.OnClickListener{
			@Override
			public void onClick(View v) {
				switch(v.getId()){
				case R.id.img_head_bar_icon:
				case R.id.tv_head_bar_title:
					// An open speak panel is closed first; otherwise the drafts are deleted and
					// the screen is closed.
					if (speak_layout.getVisibility() == View.VISIBLE) {
						speak_layout.setVisibility(View.GONE);
					} else {
						deleteFile();
						finish();
					}
					break;
				case R.id.head_button:
					// Sending needs at least one of: non-blank text, a visible first image slot,
					// or a visible player row. Otherwise a toast is shown and nothing is sent.
					if(!(comment.getText().toString().trim().length() > 0
							|| image_1.getVisibility() != View.GONE
							|| mDisplayVoiceLayout.getVisibility() != View.GONE)){
						toast("您还没有评论哦~");
					}else{
						// The overlay stays shown until onTaskComplete or onNetworkError hides it.
						loading.setVisibility(View.VISIBLE);
						doReplyPostTask();
					}
					break;
				}
			}
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Same order as the head icon: an open speak panel is closed first, otherwise the
			// drafts are deleted and the screen is closed.
			if(keyCode == KeyEvent.KEYCODE_BACK){ 
				if (speak_layout.getVisibility() == View.VISIBLE) {
					speak_layout.setVisibility(View.GONE);
				} else {
					deleteFile();
					finish();
				}
			}
			// Back is consumed, so the system's own back handling never runs; other keys go on to it.
			return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
		}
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
			// Hiding the overlay after a network error lets the user press send again.
			loading.setVisibility(View.GONE);
		}

		@Override
		protected void onDestroy() {
			// Frees the player when the screen goes away; the polling thread stops through the
			// IllegalStateException it then catches.
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
			super.onDestroy();
		}
		
}
