/*
 * An Android screen for composing a comment on a topic, or a reply to an existing review, with
 * text, up to three photos, one voice clip and an optional location. Photos are written as
 * image1.jpg to image3.jpg in the reply image directory, and the voice clip is written as
 * record.amr under PATH. The ImageView tags record which photo slots are filled. On submit,
 * doReplyPostTask attaches whichever of these files exist and posts the form. On success,
 * onTaskComplete sends a notification message (task 1089), then deletes the draft files and closes
 * the screen.
 */
package com.norvodor.shuyou.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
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

/**
 * 发表话题评论
 */
@SuppressLint({ "SdCardPath", "HandlerLeak" }) 
public class UiTopicReply extends BaseUi {

    // Header views. The icon and title act as back, and head_button submits the comment.
    private Button head_button;
    private TextView tv_head_title;
    private ImageView img_head_ico;
    private RelativeLayout loading;

	// Three photo slots, filled in order. Each tag is 0 while the slot is empty and 1 once
	// setImageToView has placed a bitmap and written the matching imageN.jpg.
	private EditText comment = null;
	private ImageView image_1 = null;
	private ImageView image_2 = null;
	private ImageView image_3 = null;
	// dingwei_check toggles whether the reader's address is sent. dingwei and hint swap their
	// appearance with the locat text.
	private ImageView dingwei_check;
	private ImageView dingwei;
	private ImageButton delete_voice;
	private ImageButton image_button;
	private ImageButton voice;
	private LinearLayout speak_layout;
	private LinearLayout voice_lay;
	
	private TextView locat;
	private TextView hint;

	// Directory for the recording. It is joined directly with "record.amr", so it must end with a
	// separator.
	private static final String PATH = C.dir.replyrecord;
	// Recording limits in seconds. Releasing at or under MIN_TIME discards the clip, and the timer
	// thread stops recording once MAX_TIME is reached.
	private static final int MIN_TIME = 2;
	private static final int MAX_TIME = 60;
	// Recording states. mRecord_State moves NO -> ING on press, and ING -> ED on release or at
	// MAX_TIME. It drops back to NO only when a clip is discarded as too short.
	private static final int RECORD_NO = 0;
	private static final int RECORD_ING = 1;
	private static final int RECORD_ED = 2;

	private Button mRecord;
	private LinearLayout mDisplayVoiceLayout;
	private ImageView mDisplayVoicePlay;
	private ProgressBar mDisplayVoiceProgressBar;
	private TextView mDisplayVoiceTime;

	private RelativeLayout mRecordLayout;
	private ImageView mRecordVolume;
	private ImageView mRecordLight_1;
	private ImageView mRecordLight_2;
	private ImageView mRecordLight_3;
	private TextView mRecordTime;
	private ProgressBar mRecordProgressBar;

	private RecordUtil mRecordUtil;
	// mRecord_State and mRecord_Time are written by the timer thread and by the main thread, and
	// each side polls the other's changes.
	private int mRecord_State = RECORD_NO; 
	// Elapsed recording time in seconds. The timer thread adds 0.2 every 200 ms, so it is only
	// approximate after float rounding.
	private float mRecord_Time;
	// Latest amplitude read from RecordUtil. mRecordHandler maps it to the height of the volume
	// bar.
	private double mRecord_Volume;
	private String mRecordPath;
	private boolean mPlayState;
	private MediaPlayer mMediaPlayer;
	private int mPlayCurrentPosition;

	// Volume bar heights in pixels, converted from dp in initVolume. MINVolume is one step, and
	// MAXVolume is the cap above the top band.
	private int MINVolume;
	private int MAXVolume;
	private Animation mRecordLight_1_Animation;
	private Animation mRecordLight_2_Animation;
	private Animation mRecordLight_3_Animation;
	
	// True while the location box is checked. doReplyPostTask then sends the text of locat.
	private boolean d_checked = false;
	
    // Read from the launching Intent in onCreate. topicReviewID and nickname are set only when
    // type is "huifu". replyContent is saved by doReplyPostTask for the follow-up notification.
    private String topicId="";
    private String topicReviewID="";
    private String reader_id;
    private String nickname = null;
    private String type;
    private String replyContent;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before findId and the listeners look up views. The extras are
        // read last, after comment exists so its hint can be set.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.comment);
        this.initHeadView();
        this.setHeadTitle("发表评论");
        this.findId();
        this.ClickListener();
        this.initVolume();
        // getExtras is dereferenced at once, so the Intent must carry "readerid", "topicId" and
        // "type". When type is "huifu", it must also carry "topic_review_id" and "nickname".
        Bundle Params = this.getIntent().getExtras();
        reader_id = Params.getString("readerid");
        topicId=Params.getString("topicId");
        type = Params.getString("type");
        if(type.equals("huifu")){
        	topicReviewID = Params.getString("topic_review_id");
        	nickname = Params.getString("nickname");
        	// A nickname equal to the literal text "null" gets no hint. Any other nickname gets a
        	// hint such as "回复 Alice:".
        	if(!nickname.equals("null")){
        		comment.setHint("回复 "+nickname+":\n");
        	}
        }
 
    }

    /**
     * 定义头部View
     */
    private void initHeadView() {

        // A single MyClickListener serves all three header views and tells them apart by view id.
        MyClickListener clickListener = new MyClickListener();
        img_head_ico = (ImageView) this.findViewById(R.id.img_head_bar_icon);
        img_head_ico.setOnClickListener(clickListener);

        head_button = (Button) this.findViewById(R.id.head_button);
        head_button.setOnClickListener(clickListener);

        tv_head_title = (TextView) this
                .findViewById(R.id.tv_head_bar_title);
        tv_head_title.setOnClickListener(clickListener);
    }

    /**
     * 设置关于头部的信息
     * @param head_title
     */
    private void setHeadTitle(String head_title) { 
        // Looks the title view up again rather than relying on initHeadView having run first.
        tv_head_title = (TextView) this.findViewById(R.id.tv_head_bar_title);
        tv_head_title.setText(head_title);
    }
    
    private void findId() {
    	// mkdir creates only the last directory level, so the parent of the reply image directory
    	// has to exist already.
    	File dir = new File(C.dir.topicreply_images);
    	if(!dir.exists()){
    		dir.mkdir();
    	}
		image_1 = (ImageView) findViewById(R.id.image_1);
		image_2 = (ImageView) findViewById(R.id.image_2);
		image_3 = (ImageView) findViewById(R.id.image_3);
		image_button = (ImageButton) findViewById(R.id.image_Button);
		voice = (ImageButton) findViewById(R.id.voice);
		
		// Tag 0 marks every slot empty at start. setImageToView and the long-click handlers cast
		// the tag to Integer, so it must never stay null.
		image_1.setTag(0);
		image_2.setTag(0);
		image_3.setTag(0);
		
		speak_layout = (LinearLayout) findViewById(R.id.speak_layout);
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
		
		comment = (EditText) findViewById(R.id.comment);
		delete_voice = (ImageButton) findViewById(R.id.delete_voice);
		
		dingwei_check = (ImageView) findViewById(R.id.dingwei_check);
		locat = (TextView) findViewById(R.id.locat);
		dingwei = (ImageView) findViewById(R.id.dingwei);
		hint = (TextView) findViewById(R.id.hint);
		voice_lay = (LinearLayout) findViewById(R.id.voice_lay);
		// The voice area starts visible. The speak panel inside it stays hidden until the voice
		// button is pressed.
		voice_lay.setVisibility(View.VISIBLE);
		loading = (RelativeLayout) findViewById(R.id.loading);
		
		
	}
    
    private void ClickListener() {

		// A tap on a photo opens it full size. A long press offers to delete it.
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
    
 	private void initVolume() {
 		// Converts dp to pixels for the current screen density. At density 2.0, MINVolume is (int)
 		// 9.0 = 9 px and MAXVolume is 130 px.
 		MINVolume = (int) TypedValue.applyDimension(
 				TypedValue.COMPLEX_UNIT_DIP, 4.5F, getResources()
 						.getDisplayMetrics());
 		MAXVolume = (int) TypedValue.applyDimension(
 				TypedValue.COMPLEX_UNIT_DIP, 65.0F, getResources()
 						.getDisplayMetrics());
 	}
 	
 	// The image argument carries its own leading slash, such as "/image2.jpg". UiImageBig receives
 	// the full file path under the "path" key.
 	private void GotoUiImage(String image) {
 		File file = new File(C.dir.topicreply_images+image);
		String filepath = file.getPath();
		
		Bundle param = new Bundle();
		param.putString("path", filepath);
				
		this.overlay(UiImageBig.class, param);
	}
    
	// Moves a photo down one slot. It reads imageN.jpg and hands the bitmap to setImageToView,
	// which places it in the lowest slot whose tag is 0 and rewrites it there. Then it deletes the
	// old file and frees this slot. The caller must free the lower slot first, or the bitmap lands
	// in the wrong place.
	private void changeImage(ImageView imageview, String image) {
		File file = new File(C.dir.topicreply_images+image);
		Bitmap bitmap = ImageUtil.getBitmap(file.getPath());
		setImageToView(bitmap);
        if (file != null) {
			file.delete();
		}
		imageview.setTag(0);
	}

	// Frees a slot by deleting its file and resetting the tag. Hiding the view is left to the
	// caller.
	private void deleteImage(ImageView imageview, String image) {
		File file = new File(C.dir.topicreply_images+image);
        if (file != null) {
			file.delete();
		}
		imageview.setTag(0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or capture changes nothing. Request 1
		// is the gallery and 2 is the camera, matching ImageClickListener.
		if (resultCode != RESULT_CANCELED) {
			Bitmap bitmap;
			String picturePath;
			switch (requestCode) {
			case 1:
				// For a gallery pick, the content Uri is resolved to a file path before decoding.
				// The original file is left untouched; only its compressed copy is stored.
				Uri uri = data.getData();
				picturePath = ImageUtil.mediaPath(this, uri);
				bitmap = ImageUtil.getBitmap(picturePath);
				setImageToView(bitmap);
				break;
			case 2:
				// The camera was told to write image.jpg (see ImageClickListener). The photo is
				// copied into a slot and then removed, so image.jpg only ever holds the latest
				// capture.
				File file = new File(C.dir.topicreply_images+"/image.jpg");
				if (file != null) {
					bitmap = ImageUtil.getBitmap(file.getPath());
					setImageToView(bitmap);
					file.delete();
				}
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Places the bitmap in the first empty slot, shows it, marks it filled and writes the
	// compressed copy to the matching imageN.jpg. Filling the third slot hides the add button, and
	// filling either of the first two shows it. When all three tags are 1, the bitmap is dropped.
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
			image_button.setVisibility(View.GONE);
			File imgFile = new File(C.dir.topicreply_images, "image3.jpg");
			ImageUtil.compressBmpToFile(bitmap, imgFile);
		}
	}
	
	// Drives the three pulsing lights shown while recording. Messages 0-2 each light one lamp, and
	// message 3 clears them all.
	@SuppressLint("HandlerLeak")
	Handler mRecordLightHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// A light message can arrive after recording has stopped. The state check keeps a
				// late message from lighting a lamp once the recording is over.
				if (mRecord_State == RECORD_ING) {
					mRecordLight_1.setVisibility(View.VISIBLE);
					mRecordLight_1_Animation = AnimationUtils.loadAnimation(
							UiTopicReply.this, R.animator.voice_anim);
					mRecordLight_1.setAnimation(mRecordLight_1_Animation);
					mRecordLight_1_Animation.startNow();
				}
				break;
			case 1:
				if (mRecord_State == RECORD_ING) {
					mRecordLight_2.setVisibility(View.VISIBLE);
					mRecordLight_2_Animation = AnimationUtils.loadAnimation(
							UiTopicReply.this, R.animator.voice_anim);
					mRecordLight_2.setAnimation(mRecordLight_2_Animation);
					mRecordLight_2_Animation.startNow();
				}
				break;
			case 2:
				if (mRecord_State == RECORD_ING) {
					mRecordLight_3.setVisibility(View.VISIBLE);
					mRecordLight_3_Animation = AnimationUtils.loadAnimation(
							UiTopicReply.this, R.animator.voice_anim);
					mRecordLight_3.setAnimation(mRecordLight_3_Animation);
					mRecordLight_3_Animation.startNow();
				}
				break;
			case 3:
				// Only lights whose animation has been created are cleared. A lamp that never
				// started has a null animation and is skipped.
				if (mRecordLight_1_Animation != null) {
					mRecordLight_1.clearAnimation();
					mRecordLight_1_Animation.cancel();
					mRecordLight_1.setVisibility(View.GONE);
				}
				if (mRecordLight_2_Animation != null) {
					mRecordLight_2.clearAnimation();
					mRecordLight_2_Animation.cancel();
					mRecordLight_2.setVisibility(View.GONE);
				}
				if (mRecordLight_3_Animation != null) {
					mRecordLight_3.clearAnimation();
					mRecordLight_3_Animation.cancel();
					mRecordLight_3.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		}

	};

	// Lights come on one by one, at 0 s, 1 s and 2 s after the press.
	private void startRecordLightAnimation() {
		mRecordLightHandler.sendEmptyMessageDelayed(0, 0);
		mRecordLightHandler.sendEmptyMessageDelayed(1, 1000);
		mRecordLightHandler.sendEmptyMessageDelayed(2, 2000);
	}

	private void stopRecordLightAnimation() {
		mRecordLightHandler.sendEmptyMessage(3);
	}

	@SuppressLint("HandlerLeak")
	Handler mRecordHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// The timer thread keeps posting 0 while the state is RECORD_ING. Only the first
				// message finds that state, and setting RECORD_ED here ends the thread's loop.
				if (mRecord_State == RECORD_ING) {
					stopRecordLightAnimation();
					mRecord_State = RECORD_ED;
					try {
						mRecordUtil.stop();
						mRecord_Volume = 0;
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Unlike a normal release, this path also hides the record button and leaves
					// the speak panel and voice button as they are.
					mRecordLayout.setVisibility(View.GONE);
					mRecord.setVisibility(View.GONE);
					mDisplayVoiceLayout.setVisibility(View.VISIBLE);
					mDisplayVoicePlay
							.setImageResource(R.drawable.player_btn_play);
					mDisplayVoiceProgressBar.setMax((int) mRecord_Time);
					mDisplayVoiceProgressBar.setProgress(0);
					mDisplayVoiceTime.setText((int) mRecord_Time + "″");
					
				}
				break;
			case 1:
				mRecordProgressBar.setProgress((int) mRecord_Time);
				mRecordTime.setText((int) mRecord_Time + "″");
				ViewGroup.LayoutParams params = mRecordVolume
						.getLayoutParams();
				// Amplitude bands roughly double in width, each one MINVolume taller than the
				// last. For example, 900 falls in 800-1600, giving 4 × MINVolume, which is 36 px
				// at density 2.
				if (mRecord_Volume < 200.0)
					params.height = MINVolume;
				else if (mRecord_Volume > 200.0 && mRecord_Volume < 400.0)
					params.height = MINVolume * 2;
				else if (mRecord_Volume > 400.0 && mRecord_Volume < 800.0)
					params.height = MINVolume * 3;
				else if (mRecord_Volume > 800.0 && mRecord_Volume < 1600.0)
					params.height = MINVolume * 4;
				else if (mRecord_Volume > 1600.0 && mRecord_Volume < 3200.0)
					params.height = MINVolume * 5;
				else if (mRecord_Volume > 3200.0 && mRecord_Volume < 5000.0)
					params.height = MINVolume * 6;
				else if (mRecord_Volume > 5000.0 && mRecord_Volume < 7000.0)
					params.height = MINVolume * 7;
				else if (mRecord_Volume > 7000.0 && mRecord_Volume < 10000.0)
					params.height = MINVolume * 8;
				else if (mRecord_Volume > 10000.0 && mRecord_Volume < 14000.0)
					params.height = MINVolume * 9;
				else if (mRecord_Volume > 14000.0 && mRecord_Volume < 17000.0)
					params.height = MINVolume * 10;
				else if (mRecord_Volume > 17000.0 && mRecord_Volume < 20000.0)
					params.height = MINVolume * 11;
				else if (mRecord_Volume > 20000.0 && mRecord_Volume < 24000.0)
					params.height = MINVolume * 12;
				else if (mRecord_Volume > 24000.0 && mRecord_Volume < 28000.0)
					params.height = MINVolume * 13;
				else if (mRecord_Volume > 28000.0)
					params.height = MAXVolume;
				mRecordVolume.setLayoutParams(params);
				break;
			}
		}

	};
	
	
	
	// Builds the form for the comment or reply and starts it as an async task. The result comes
	// back through onTaskComplete with taskID 1086 or 1052.
	private void doReplyPostTask() {
		
		StringBuffer filesBuf = new StringBuffer("");
		/* 上传的图片;隔开 */
		
		HashMap<String, String> urlParams = new HashMap<String, String>();
		/* 设定请求参数 */
		String taskUrl=null;
		int taskID=0;
		// A "huifu" reply goes to topicReply keyed by reviewId, with task 1086. Anything else is a
		// review of the topic itself, keyed by topicId, with task 1052.
		if(type.equals("huifu")){
			urlParams.put("reviewId", topicReviewID);
			taskUrl="http://server.example:6001/topic/topicReply";
			taskID=1086;
		}
		else{
			taskUrl="http://server.example:6001/topic/topicReview";
			taskID=1052;
			urlParams.put("topicId", topicId);
		}
	
		// Defaults so the server always receives these keys. They are overwritten below when text
		// or a voice clip exists.
		urlParams.put("textContent", "");
		urlParams.put("voice_length", "0");
		
		// When the box is checked but locat is empty, no location key is sent at all. When it is
		// unchecked, an empty location is sent.
		if(d_checked){
			String location = locat.getText().toString().trim();
			if(!location.equals(""))
				urlParams.put("location", location);
		}else{
			urlParams.put("location", "");
		}
		
		String com = comment.getText().toString().trim();
		if(type.equals("huifu")){
			// Reply text is wrapped in grey HTML naming the nickname, with both parts
			// HTML-escaped. An empty comment keeps textContent as "".
			String htmlString = "<font color=#b3b3b3>"+"回复 "+TextUtils.htmlEncode(String.valueOf(nickname))+":\n</font>"+"<br>"+TextUtils.htmlEncode(com);
			if(com.length()>0){
				urlParams.put("textContent", htmlString);
			}
		}else{
			if(com.length()>0){
				urlParams.put("textContent", com);
			}
		}
		
		// The server's notification gets the plain comment text, without the HTML wrapper. "no
		// content" is used for posts made only of a photo or voice clip.
		if(com.length()>0){
			replyContent=com;
		}else{
			replyContent="no content";
		}

		// Slots fill from image1 upward, and deletions shift later photos down, so the files form
		// a run starting at image1. The ";" separators then never lead the list.
		File imagefile1 = new File(C.dir.topicreply_images +"/image1.jpg");
		if(imagefile1.exists()){
			filesBuf.append(C.dir.topicreply_images+"/image1.jpg");
		}
		File imagefile2 = new File(C.dir.topicreply_images +"/image2.jpg");
		if(imagefile2.exists()){
			filesBuf.append(";");
			filesBuf.append(C.dir.topicreply_images+"/image2.jpg");
		}
		File imagefile3 = new File(C.dir.topicreply_images +"/image3.jpg");
		if(imagefile3.exists()){
			filesBuf.append(";");
			filesBuf.append(C.dir.topicreply_images+"/image3.jpg");
		}
		if(!filesBuf.toString().equals("")){
			// The list is sent only when at least one file exists. The key string, such as
			// "file[]-image/pjpeg", is passed to doTaskAsync unchanged.
			urlParams.put("file[]-image/pjpeg", filesBuf.toString());
		}
		
		
		File voicefile = new File(PATH + "record.amr");
		if(voicefile.exists()){
			urlParams.put("file[]-audio/amr", PATH + "record.amr");
			// voice_length is the displayed duration text, such as "12″", not a bare number.
			urlParams.put("voice_length", mDisplayVoiceTime.getText().toString().trim());
		}
		
		try {
			doTaskAsync(taskID, taskUrl, urlParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		String resultCode;
		switch (taskId) {
		//回复主题
		case 1086:
			// Code 10000 moves on to the notification task, and 10001 reports failure. Any other
			// code leaves the loading overlay showing.
			resultCode = message.getCode().trim();
			if (resultCode.equals("10000")) {
				doTaskAddReplyMessage(3,replyContent); 
			}
			if (resultCode.equals("10001")) {
				loading.setVisibility(View.GONE);
				toast("提交失败！");
			}
			break;
		case 1052:
			resultCode = message.getCode().trim();
			if (resultCode.equals("10000")) {
				// A topic review notifies with message type 4, and a reply with type 3 (see
				// doTaskAddReplyMessage).
				doTaskAddReplyMessage(4,replyContent); 
			}
			if (resultCode.equals("10001")) {
				loading.setVisibility(View.GONE);
				toast("提交失败！");
			}
			break;
			
		case 1089:
			// The post has already succeeded by this point, so a failed notification only shows a
			// toast. The draft files are cleared and the screen closes either way.
			if(!message.getCode().trim().equals("10000")){
				toast("发送提醒消息失败！");
			}
			loading.setVisibility(View.GONE);
			deleteFile();
			finish();
			break;
		}
	}

	//发送消息提醒
	private void doTaskAddReplyMessage(int type,String content) {
	
		// The type parameter hides the String field of the same name. Here it is the numeric
		// message type, 3 or 4.
		HashMap<String, String> urlParams = new HashMap<String, String>();
		
		urlParams.put("receiverId", reader_id);// 消息接收者的id
		urlParams.put("type", Integer.toString(type));// 消息类型
		// For type 3, reviewId names the review being answered. Otherwise it repeats the topic id,
		// and keyId always carries the topic.
		if(type==3){
			urlParams.put("reviewId", topicReviewID);// 该回复id
		}else{
			urlParams.put("reviewId", topicId);// 该主题id
		}
		urlParams.put("keyId", topicId);// 该主题id
		urlParams.put("text_content", content);// 消息内容
		
		try {
			doTaskAsync(1089, "http://server.example:6001/message/addMessage",
					urlParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	// doReplyPostTask attaches whatever of these files exist. So the back, exit and post-complete
	// paths all call this, to keep an abandoned draft from reaching the next post.
	private void deleteFile(){
		File imagefile1 = new File(C.dir.topicreply_images +"/image1.jpg");
		File imagefile2 = new File(C.dir.topicreply_images +"/image2.jpg");
		File imagefile3 = new File(C.dir.topicreply_images +"/image3.jpg");
		if(imagefile1.exists()){
			imagefile1.delete();
		}
		if(imagefile2.exists()){
			imagefile2.delete();
		}
		if(imagefile3.exists()){
			imagefile3.delete();
		}
		
		File voicefile =new File(PATH + "record.amr");
		if(voicefile.exists()){
			voicefile.delete();
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the speak panel if it is open. Only a second press discards the draft
		// and finishes. Both cases consume the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(speak_layout.getVisibility()==View.VISIBLE){
				speak_layout.setVisibility(View.GONE);
			}else{
				deleteFile();
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
		// Hides the loading overlay that the submit button showed, so the user can try again.
		super.onNetworkError(taskId);
		loading.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Frees the player created by StartClickListener. The progress thread's catch handles the
		// state exception this can cause.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		super.onDestroy();
	}
	
	private class AddressCheckClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Checking fills locat with the current reader's address and swaps the hint for it.
			// Unchecking restores the hint but leaves the old text in locat.
			if (!d_checked) {
				dingwei.setImageDrawable(getResources()
						.getDrawable(R.drawable.default_dingwei));
				dingwei_check.setImageDrawable(getResources()
						.getDrawable(R.drawable.checked));
				locat.setVisibility(View.VISIBLE);
				hint.setVisibility(View.GONE);
				locat.setText(BaseAuth.getReader().getAddress());
				d_checked = true;
			} else {
				dingwei.setImageDrawable(getResources().getDrawable(
						R.drawable.dingwei));
				dingwei_check.setImageDrawable(getResources()
						.getDrawable(R.drawable.check_no));
				locat.setVisibility(View.GONE);
				hint.setVisibility(View.VISIBLE);
				d_checked = false;
			}
		}
	}
	
	private class BigClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Each slot opens its own file. Only filled slots are visible, so only they can be
			// tapped.
			switch(v.getId()){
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


	private class MyClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The header icon and title behave like the back key in onKeyDown.
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				if (speak_layout.getVisibility() == View.VISIBLE)
					speak_layout.setVisibility(View.GONE);
				else{
					deleteFile();
					finish();
				}
				break;
			case R.id.head_button:
				// A post needs text, a photo or a voice clip. image_1 is shown whenever any photo
				// exists, because slots fill from the first one.
				if (comment.getText().toString().trim().length()>0
						|| image_1.getVisibility()!=View.GONE || mDisplayVoiceLayout.getVisibility()!=View.GONE) {
					loading.setVisibility(View.VISIBLE);
					doReplyPostTask();
				} else {
					toast("您还没有评论哦~");
				}
				break;
			}
		}
	}
	

	private class ImageClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(UiTopicReply.this)
			.setTitle("上传图片")
			.setNegativeButton("相册", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Request code 1 tells onActivityResult that the Intent data holds a gallery
					// Uri.
					Intent intent = new Intent(Intent.ACTION_PICK);// 跳转到相册
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(intent, 1);
				}
			})
			.setPositiveButton("拍照",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes straight to image.jpg, and request code 2 makes
							// onActivityResult load it from there.
							intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(C.dir.topicreply_images, "image.jpg")));
							startActivityForResult(intent, 2);
						}
					}).show();
		}
	}

	private class LongClickListener implements OnLongClickListener{

		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
			case R.id.image_1:
				new AlertDialog.Builder(UiTopicReply.this)
				.setTitle("删除？")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// These checks run in sequence against the live tags. After the
								// two-photo case runs, the tags are 1,0,0. That no longer matches
								// the later checks, and the first check has already passed, so one
								// block runs per delete.
								if ((Integer) image_1.getTag() == 1
										&& (Integer) image_2.getTag() == 0
										&& (Integer) image_3.getTag() == 0) {
									deleteImage(image_1, "/image1.jpg");
									image_1.setVisibility(View.GONE);
									dialog.dismiss();
								}
								if ((Integer) image_1.getTag() == 1
										&& (Integer) image_2.getTag() == 1
										&& (Integer) image_3.getTag() == 0) {
									// Deleting the first of two: image1.jpg is removed, then
									// image2's bitmap moves into slot 1 and is rewritten as
									// image1.jpg, and slot 2 is hidden.
									deleteImage(image_1, "/image1.jpg");
									changeImage(image_2, "/image2.jpg");
									image_2.setVisibility(View.GONE);
									dialog.dismiss();
								}
								if ((Integer) image_1.getTag() == 1
										&& (Integer) image_2.getTag() == 1
										&& (Integer) image_3.getTag() == 1) {
									// With three photos, photo 2 moves into slot 1 and then photo
									// 3 into slot 2, in that order, so the freed slots fill from
									// the bottom. Slot 3 is then hidden, and setImageToView shows
									// the add button again.
									deleteImage(image_1, "/image1.jpg");
									changeImage(image_2, "/image2.jpg");
									changeImage(image_3, "/image3.jpg");
									image_3.setVisibility(View.GONE);
									dialog.dismiss();
								}
							}
						}).show();
				break;
			case R.id.image_2:
				new AlertDialog.Builder(UiTopicReply.this)
				.setTitle("删除？")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// Deleting photo 2 while photo 3 exists moves photo 3 into slot 2
								// and hides slot 3.
								if ((Integer) image_2.getTag() == 1
										&& (Integer) image_3.getTag() == 0) {
									deleteImage(image_2, "/image2.jpg");
									image_2.setVisibility(View.GONE);
									dialog.dismiss();
								}
								if ((Integer) image_2.getTag() == 1
										&& (Integer) image_3.getTag() == 1) {
									deleteImage(image_2, "/image2.jpg");
									changeImage(image_3, "/image3.jpg");
									image_3.setVisibility(View.GONE);
									dialog.dismiss();
								}
							}
						}).show();
				break;
			case R.id.image_3:
				new AlertDialog.Builder(UiTopicReply.this)
				.setTitle("删除？")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						})
				.setPositiveButton("删除",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {
								// The last slot needs no shifting. Freeing it brings back the add
								// button that filling it had hidden.
								if ((Integer) image_3.getTag() == 1) {
									deleteImage(image_3, "/image3.jpg");
									image_3.setVisibility(View.GONE);
									image_button.setVisibility(View.VISIBLE);
									dialog.dismiss();
								}
							}
						}).show();
				break;
			}
			// Returning true consumes the long press, so the click listener does not also open the
			// photo.
			return true;
		}
		
	}
	
	private class VoiceClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			speak_layout.setVisibility(View.VISIBLE);
		}
	}
	
	private class RecordTouchListener implements OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			// Pressing starts a new recording only when none is running. A clip already recorded
			// (state ED) is overwritten at the same path.
			case MotionEvent.ACTION_DOWN:
				mRecordLayout.setVisibility(View.VISIBLE);
				if (mRecord_State != RECORD_ING) {
					startRecordLightAnimation();
					mRecord_State = RECORD_ING;
					mRecordPath = PATH + "record.amr";
					mRecordUtil = new RecordUtil(mRecordPath);
					try {
						mRecordUtil.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A timer thread that advances mRecord_Time every 200 ms and reads the
					// amplitude. UI updates are passed to mRecordHandler, and the thread ends once
					// the state leaves RECORD_ING.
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
										// The state is checked again after sleeping, because a
										// release during the sleep may already have stopped the
										// recorder.
										if (mRecord_State == RECORD_ING) {
											mRecord_Volume = mRecordUtil
													.getAmplitude();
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
				if (mRecord_State == RECORD_ING) {
					stopRecordLightAnimation();
					mRecord_State = RECORD_ED;
					try {
						mRecordUtil.stop();
						mRecord_Volume = 0;
					} catch (IOException e) {
						e.printStackTrace();
					}
					// For example, holding for 2.4 s keeps the clip and shows "2″". Releasing at
					// 1.8 s discards it, deletes the file and resets the timer and volume bar.
					if (mRecord_Time > MIN_TIME) {
						mRecordLayout.setVisibility(View.GONE);
						speak_layout.setVisibility(View.GONE);
						voice.setVisibility(View.GONE);
						mDisplayVoiceLayout.setVisibility(View.VISIBLE);
						mDisplayVoicePlay
								.setImageResource(R.drawable.player_btn_play);
						mDisplayVoiceProgressBar.setMax((int) mRecord_Time);
						mDisplayVoiceProgressBar.setProgress(0);
						mDisplayVoiceTime.setText((int) mRecord_Time + "″");
					} else {
						Toast.makeText(UiTopicReply.this, "录音时间过短",
								Toast.LENGTH_SHORT).show();
						// Back to RECORD_NO, so the next press can record from scratch.
						mRecord_State = RECORD_NO;
						mRecord_Time = 0;
						new File(mRecordPath).delete();
						mRecordTime.setText("0″");
						mRecordProgressBar.setProgress(0);
						ViewGroup.LayoutParams params = mRecordVolume
								.getLayoutParams();
						params.height = 0;
						mRecordVolume.setLayoutParams(params);
					}
				}
				break;
			}
			// Returns false so the button's own touch handling still runs.
			return false;
		}
		
	}
	
	private class DeleteClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Removing the clip file is what keeps doReplyPostTask from sending it. The voice
			// button returns so a new clip can be recorded.
			File voicefile = new File(PATH + "record.amr");
			if (voicefile.exists()) {
				voicefile.delete();
				voice.setVisibility(View.VISIBLE);
				mDisplayVoiceLayout.setVisibility(View.GONE);
			}
		}
		
	}
	
	private class StartClickListener implements OnClickListener{
		@Override
		public void onClick(View v) {
			// mPlayState toggles between starting and stopping. A new MediaPlayer is created for
			// each start, and the previous one is released.
			if (!mPlayState) {
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
				}
				// mRecordPath is set only by a press on the record button. Playback therefore
				// relies on a recording having been made on this screen.
				mMediaPlayer = new MediaPlayer();
				try {
					mMediaPlayer.setDataSource(mRecordPath);
					mMediaPlayer.prepare();
					mMediaPlayer.start();
					new Thread(new Runnable() {

						@Override
						public void run() {
							// A polling thread copies the position in whole seconds into the
							// progress bar, whose max is the recorded length. It exits when
							// playback stops.
							mDisplayVoiceProgressBar
									.setMax((int) mRecord_Time);
							mPlayCurrentPosition = 0;
							try {
								while (mMediaPlayer.isPlaying()) {
									mPlayCurrentPosition = mMediaPlayer
											.getCurrentPosition() / 1000;
									mDisplayVoiceProgressBar
											.setProgress(mPlayCurrentPosition);
								}
							} catch (IllegalStateException e) {
								// released when the screen closed
							}
						}
					}).start();
					mPlayState = true;
					mDisplayVoicePlay
							.setImageResource(R.drawable.player_btn_stop);

					mMediaPlayer
							.setOnCompletionListener(new OnCompletionListener() {

								// When playback ends on its own, the button and progress bar
								// reset, so the next tap starts playback again.
								@Override
								public void onCompletion(MediaPlayer mp) {
									mMediaPlayer.stop();
									mPlayState = false;
									mDisplayVoicePlay
											.setImageResource(R.drawable.player_btn_play);
									mPlayCurrentPosition = 0;
									mDisplayVoiceProgressBar
											.setProgress(mPlayCurrentPosition);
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
				// Whether the player is still playing or has already finished, the toggle returns
				// to the play state with progress at zero.
				if (mMediaPlayer != null) {
					if (mMediaPlayer.isPlaying()) {
						mPlayState = false;
						mMediaPlayer.stop();
						mDisplayVoicePlay
								.setImageResource(R.drawable.player_btn_play);
						mPlayCurrentPosition = 0;
						mDisplayVoiceProgressBar
								.setProgress(mPlayCurrentPosition);
					} else {
						mPlayState = false;
						mDisplayVoicePlay
								.setImageResource(R.drawable.player_btn_play);
						mPlayCurrentPosition = 0;
						mDisplayVoiceProgressBar
								.setProgress(mPlayCurrentPosition);
					}
				}
			}
		}
		
	}


}
