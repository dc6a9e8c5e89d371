/*
 * Lets a reader write either a new book comment or, when the intent's type is "huifu", a reply to
 * a review, with text, up to three pictures, an optional voice clip, a privacy flag and a
 * location. The shared state is the ImageView tags (0 empty, 1 filled), the slot files
 * image1..image3.jpg under C.dir.images and record.amr under C.dir.record. doCommentPostTask
 * uploads whichever of these files exist. For that reason, the exit paths handled here call
 * deleteFile, so leftovers are not attached to a later post. Recording runs from a touch listener
 * that starts RecordUtil and a worker thread, which drives two Handlers for timer, volume bar and
 * lights. onTaskComplete closes the screen on success, and chains a message task after a
 * successful reply.
 */
package com.norvodor.shuyou.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.text.TextUtils;
import android.util.Log;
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

/**
 * 评论界面
 * 
 * 应用于书籍评论 与 对评论回复
 * 
 * 图片上传：
 * 目前最多上传三张
 * 将图片按顺序存放在Images文件夹下，即分别为image1.jpg  image2.jpg  image3.jpg 
 * 在上传时，判断以上图片是否存在，若存在则随请求一起上传，所以评论界面不允许存在有空间距
 * 选取图片时，将选取的图片存放至Images文件夹下
 * 压缩操作在 com.norvodor.shuyou.util.ImageUtil 中  
 */
@SuppressLint({ "SdCardPath", "HandlerLeak" })
public class UiBookComment extends BaseUi {
	
	// Comment text; in reply mode its hint names the addressee.
	private EditText comment = null;
	
	// Preview slots. A tag of 1 on slot N means imageN.jpg has been written by setImageToView; 0
	// means the slot is free.
	private ImageView image_1 = null;
	
	private ImageView image_2 = null;
	
	private ImageView image_3 = null;
	
	// Opens the gallery or camera chooser; hidden while all three slots are filled, which caps the
	// count.
	private ImageButton image_button;
	
	// Opens speak_layout; hidden after a clip is kept and shown again when the clip is deleted.
	private ImageButton voice;
	
	private LinearLayout speak_layout;
	
	private Button head_button;
	private ImageView img_head_ico;
	private TextView tv_head_title;
	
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
	
	// Path the recorder writes and the player reads; assigned only on ACTION_DOWN.
	private String mRecordPath;
	private MediaPlayer mMediaPlayer;
	
	private ImageButton delete_voice;
	
	// Directory that record.amr is appended to; the recorder, doCommentPostTask, deleteFile and
	// DeleteClickListener all build the same path from it.
	private static final String PATH = C.dir.record;
	
	// Recording bounds in seconds, compared with mRecord_Time: a release must come after more than
	// 2 s to keep the clip, and at 60 s the worker asks mRecordHandler to stop.
	private static final int MIN_TIME = 2;
	private static final int MAX_TIME = 60;
	
	// Shared by the UI thread and the timing thread: RECORD_NO before recording or after a
	// rejected short clip, RECORD_ING while capturing, RECORD_ED once stopped. Leaving RECORD_ING
	// ends the worker loop and makes pending light messages do nothing.
	private int mRecord_State = RECORD_NO;
	private static final int RECORD_NO = 0;
	private static final int RECORD_ING = 1;
	private static final int RECORD_ED = 2;
	
	// Volume bar sizes in pixels set by initVolume; the bar height is a multiple of MINVolume,
	// capped at MAXVolume.
	private int MINVolume;
	private int MAXVolume;
	
	private RecordUtil mRecordUtil;
	// Elapsed recording time in seconds; the worker thread resets it to 0 and adds 0.2 after every
	// 200 ms sleep.
	private float mRecord_Time;
	// Last amplitude read from RecordUtil, which mRecordHandler maps to a bar height; reset to 0
	// when recording stops.
	private double mRecord_Volume;
	// Playback position in whole seconds, shown on the display progress bar.
	private int mPlayCurrentPosition;
	
	// True from a successful start of playback until completion or a stop tap; StartClickListener
	// uses it to choose between start and stop.
	private boolean mPlayState;
	
	private Animation mRecordLight_1_Animation; 
	private Animation mRecordLight_2_Animation; 
	private Animation mRecordLight_3_Animation; 
	
	private ImageView private_check;
	private LinearLayout isprivate;
	// Sent as isPrivate "1" or "0". The row is hidden in reply mode, so replies keep it false and
	// send "0".
	private boolean p_checked = false;
	// When set, the text shown in locat is sent as location.
	private boolean d_checked = false;
	
	private LinearLayout voice_lay;
	private RelativeLayout loading;
	private ImageView dingwei;
	private ImageView dingwei_check;
	private TextView locat;
	private TextView hint;
	private String bookId;
	private String type;
	// Reply target data, read from the intent only in "huifu" mode and null otherwise.
	private String reply_reader_id = null;
	private String nickname = null;
	private String review_id = null;
	// Plain reply text, kept for the follow-up message task 1089 that runs after the reply task
	// succeeds.
	private String replyContent;
	
	// Views and listeners are set up before the extras are read, because reply mode changes the
	// privacy row and the comment hint.
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		initHeadView();
		setHeadTitle("发表评论");
		findId();
		ClickListener();
		initVolume();
		
		// Extras are used without null checks, so the caller must pass bookID and type, plus
		// readerid, nickname and reviewid in "huifu" mode.
		Bundle Params = getIntent().getExtras(); // 获取传入参数
		bookId = Params.getString( "bookID" );
		Log.i( "zyt", bookId );
		type = Params.getString("type");
		// Reply mode hides the privacy row, so p_checked cannot be toggled there.
		if(type.equals("huifu")){
			reply_reader_id = Params.getString("readerid");
			nickname = Params.getString("nickname");
			review_id = Params.getString("reviewid");
			isprivate.setVisibility(View.GONE);
			// The nickname extra is compared with the literal string "null"; only another value
			// puts the addressee into the hint.
			if(!nickname.equals("null")){
				comment.setHint("回复 " + nickname + ":\n");
			}
		}else{
			isprivate.setVisibility(View.VISIBLE);
		}
		
		
	}
	
	// Header icon, title and button share one MyClickListener, which dispatches by view id.
	private void initHeadView() {
		MyClickListener clickListener = new MyClickListener();
		
		img_head_ico = (ImageView) findViewById(
				R.id.img_head_bar_icon);
		img_head_ico.setOnClickListener(clickListener);

		head_button = (Button) findViewById(
				R.id.head_button);
		head_button.setOnClickListener(clickListener);
		
		
		tv_head_title = (TextView)findViewById(
				R.id.tv_head_bar_title);
		tv_head_title.setOnClickListener(clickListener);
		
	}

	/**
	 * 设置头部标题
	 * @param title 标题名称
	 */
	private void setHeadTitle( String title )
	{
		// The title view is looked up again here, so this works independently of initHeadView.
		tv_head_title = (TextView)findViewById(
				R.id.tv_head_bar_title);
		tv_head_title.setText(title);
	}
	
	private void findId(){
		// Creates the image directory before any slot file is written; mkdir creates only the last
		// path level, so its parent must already exist.
		String saveDir = C.dir.images;
		File dir1 = new File(saveDir);
		if(!dir1.exists()){
			dir1.mkdir();
		}
		image_1 = (ImageView)findViewById(R.id.image_1);
		image_2 = (ImageView)findViewById(R.id.image_2);
		image_3 = (ImageView)findViewById(R.id.image_3);
		image_button = (ImageButton)findViewById(R.id.image_Button);
		voice = (ImageButton)findViewById(R.id.voice);
		isprivate = (LinearLayout) findViewById(R.id.isprivate);
		private_check = (ImageView) findViewById(R.id.private_check);
		
		// Every slot starts with tag 0. Later code unboxes these tags as Integer, so each slot
		// needs a tag before the first click or pick.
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
		mRecordVolume = (ImageView) findViewById(R.id.voice_recording_volume );
		mRecordLight_1 = (ImageView) findViewById(R.id.voice_recordinglight_1);
		mRecordLight_2 = (ImageView) findViewById(R.id.voice_recordinglight_2);
		mRecordLight_3 = (ImageView) findViewById(R.id.voice_recordinglight_3);
		mRecordTime = (TextView) findViewById(R.id.voice_record_time);
		mRecordProgressBar = (ProgressBar) findViewById(R.id.voice_record_progressbar);
		
		comment = (EditText)findViewById(R.id.comment);
		
		delete_voice = (ImageButton)findViewById(R.id.delete_voice);
		
		dingwei_check = (ImageView)findViewById(R.id.dingwei_check);
		locat = (TextView)findViewById(R.id.locat);
		dingwei = (ImageView)findViewById(R.id.dingwei);
		hint = (TextView)findViewById(R.id.hint);
		
		voice_lay = (LinearLayout)findViewById(R.id.voice_lay);
		voice_lay.setVisibility(View.VISIBLE);
		
		loading = (RelativeLayout)findViewById(R.id.loading);
		
	}
	
	// Click and long-click listeners both switch on the view id to find which slot file to use.
	private void ClickListener(){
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
		
		private_check.setOnClickListener(new PrivateCheckClickListener());
		dingwei_check.setOnClickListener(new AddressCheckClickListener());
		
		delete_voice.setOnClickListener(new DeleteClickListener());
		
	}
	
	// Converts the bar sizes from dp to pixels for this screen; at density 2.0, MINVolume becomes
	// 9 px and MAXVolume 130 px.
	private void initVolume(){
		MINVolume = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.5f, getResources().getDisplayMetrics());
		MAXVolume = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65.0f, getResources().getDisplayMetrics());
	}
	
	// Opens UiImageBig for a slot file; the name includes its leading slash, e.g. "/image2.jpg".
	private void GotoUiImage(String image){
		File file = new File(C.dir.images+image);
		String filepath = file.getPath();
		Bundle param = new Bundle();
		param.putString("path", filepath);
		overlay( UiImageBig.class, param );
	}
	
	// Moves a slot one place forward. The file is decoded and setImageToView places it in the
	// first free slot, which the caller has just freed, writing it under that slot's name. The old
	// file is then deleted and this slot marked free. The caller hides the view afterwards.
	private void changeImage(ImageView imageview,String image){
		File file = new File(C.dir.images+image);
		String filepath = file.getPath();
		Bitmap bitmap = ImageUtil.getBitmap(filepath);
		setImageToView(bitmap);
		if(file!=null) {   
            file.delete(); 
		}
		imageview.setTag(0);
	}
	
	// Deletes a slot's file and marks it free without touching visibility; callers hide or refill
	// the view.
	private void deleteImage(ImageView imageview,String image){
		File file = new File(C.dir.images+image);
		if(file!=null) {   
            file.delete(); 
		}
		imageview.setTag(0);
	}
	
	// 从相册或者相机取回图片
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the gallery pick and request 2 the camera capture started by
		// ImageClickListener. A cancelled result is ignored; any other result puts the bitmap into
		// the next free slot.
		if (resultCode != Activity.RESULT_CANCELED) {
			Bitmap bitmap;
			switch (requestCode) {
				// 从图库里选择图片
				case 1:
					// 读取内存卡的图片
					Uri uri = data.getData();
					// The content Uri is resolved to a file path before ImageUtil decodes it.
					String picturePath = ImageUtil.mediaPath(UiBookComment.this, uri);
					bitmap = ImageUtil.getBitmap(picturePath);
					setImageToView(bitmap);
					break;
				// 照相、摄像返回
				case 2:
					// The camera was told to write image.jpg in the images directory. After it has
					// been copied into a slot file, the temporary capture is removed.
					File file = new File(C.dir.images+"/image.jpg");
					if (file != null) {
						String filepath = file.getPath();
				        bitmap = ImageUtil.getBitmap(filepath);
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
		
	// Checks slots 1, 2, 3 in order and fills the first with tag 0: it shows the bitmap, sets the
	// tag and writes a compressed copy as that slot's upload file. Filling slot 3 hides the add
	// button; if all tags are 1 the bitmap is dropped. Example: with slot 1 filled, a new picture
	// goes to image_2 and image2.jpg.
	private void setImageToView(Bitmap bitmap) {
		if( (Integer)image_1.getTag() == 0) {
			image_1.setImageBitmap(bitmap);
			image_1.setVisibility(View.VISIBLE);
			image_1.setTag(1);
			image_button.setVisibility(View.VISIBLE);
			File imgFile = new File(C.dir.images , "image1.jpg");
			ImageUtil.compressBmpToFile(bitmap, imgFile);
		} else if( (Integer)image_2.getTag() == 0) {
			image_2.setImageBitmap(bitmap);
			image_2.setVisibility(View.VISIBLE);
			image_2.setTag(1);
			image_button.setVisibility(View.VISIBLE);
			File imgFile = new File(C.dir.images , "image2.jpg");
			ImageUtil.compressBmpToFile(bitmap, imgFile);
		} else if( (Integer)image_3.getTag() == 0) {
			image_3.setImageBitmap(bitmap);
			image_3.setVisibility(View.VISIBLE);
			image_3.setTag(1);
			image_button.setVisibility(View.GONE);
			File imgFile = new File(C.dir.images , "image3.jpg");
			ImageUtil.compressBmpToFile(bitmap, imgFile);
		}
	}
	
	// Queues the three lights at 0, 1 and 2 seconds. Each message checks the state when it runs,
	// so a recording released at 1.5 s lights only the first two.
	private void startRecordLightAnimation() {
		mRecordLightHandler.sendEmptyMessageDelayed(0, 0);
		mRecordLightHandler.sendEmptyMessageDelayed(1, 1000);
		mRecordLightHandler.sendEmptyMessageDelayed(2, 2000);
	}
	
	// Message 3 cancels and hides every light created so far. Pending start messages stay queued
	// and skip themselves once the state has left RECORD_ING.
	private void stopRecordLightAnimation() {
		mRecordLightHandler.sendEmptyMessage(3);
	}

	// Runs on the UI thread; each light loads its own voice_anim instance, so each can be
	// cancelled separately.
	@SuppressLint("HandlerLeak")
	Handler mRecordLightHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				if(mRecord_State == RECORD_ING) {
					mRecordLight_1.setVisibility(View.VISIBLE);
					mRecordLight_1_Animation = AnimationUtils.loadAnimation(UiBookComment.this, R.animator.voice_anim);
					mRecordLight_1.setAnimation(mRecordLight_1_Animation);
					mRecordLight_1_Animation.startNow();
				}
				break;
			case 1:
				if(mRecord_State == RECORD_ING) {
					mRecordLight_2.setVisibility(View.VISIBLE);
					mRecordLight_2_Animation = AnimationUtils.loadAnimation(UiBookComment.this, R.animator.voice_anim);
					mRecordLight_2.setAnimation(mRecordLight_2_Animation);
					mRecordLight_2_Animation.startNow();
				}
				break;
			case 2:
				if(mRecord_State == RECORD_ING) {
					mRecordLight_3.setVisibility(View.VISIBLE);
					mRecordLight_3_Animation = AnimationUtils.loadAnimation(UiBookComment.this, R.animator.voice_anim);
					mRecordLight_3.setAnimation(mRecordLight_3_Animation);
					mRecordLight_3_Animation.startNow();
				}
				break;
			case 3:
				// A null animation means that light was never started, so there is nothing to
				// clear.
				if(mRecordLight_1_Animation != null) {
					mRecordLight_1.clearAnimation();
					mRecordLight_1_Animation.cancel();
					mRecordLight_1.setVisibility(View.GONE);
				}
				if(mRecordLight_2_Animation != null) {
					mRecordLight_2.clearAnimation();
					mRecordLight_2_Animation.cancel();
					mRecordLight_2.setVisibility(View.GONE);
				}
				if(mRecordLight_3_Animation != null) {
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
	
	// Receives the worker thread's signals on the UI thread. Message 0 stops a recording that
	// reached MAX_TIME and switches to the playback display. Message 1 redraws timer, progress and
	// volume bar.
	Handler mRecordHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// The state check makes repeated 0 messages harmless: only the first stops the
				// recorder, and the move to RECORD_ED ends the worker loop.
				if(mRecord_State == RECORD_ING) {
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
					mDisplayVoiceLayout.setVisibility(View.VISIBLE);
					
					mDisplayVoicePlay.setImageResource(R.drawable.player_btn_play);
					// The display bar counts whole seconds, matching playback progress in seconds;
					// a 60.0 s clip gives max 60.
					mDisplayVoiceProgressBar.setMax((int) mRecord_Time);
					mDisplayVoiceProgressBar.setProgress(0);
					mDisplayVoiceTime.setText((int) mRecord_Time + "″");
				}
				break;
			case 1:
				mRecordProgressBar.setProgress((int) mRecord_Time);
				mRecordTime.setText((int) mRecord_Time + "″");
				ViewGroup.LayoutParams params = mRecordVolume.getLayoutParams();
				// Amplitude is mapped to bar height in steps of MINVolume, with band widths
				// roughly doubling at the low end; above 28000 the bar takes MAXVolume. Example:
				// amplitude 900 falls in the 800 to 1600 band, giving 4 × MINVolume, 36 px at
				// density 2.0.
				if( mRecord_Volume < 200.0 ) {
					params.height = MINVolume * 1;
				} else if( mRecord_Volume > 200.0 && mRecord_Volume < 400  ) {
					params.height = MINVolume * 2;
				} else if( mRecord_Volume > 400.0 && mRecord_Volume < 800  ) {
					params.height = MINVolume * 3;
				} else if( mRecord_Volume > 800.0 && mRecord_Volume < 1600  ) {
					params.height = MINVolume * 4;
				} else if( mRecord_Volume > 1600.0 && mRecord_Volume < 3200  ) {
					params.height = MINVolume * 5;
				} else if( mRecord_Volume > 3200.0 && mRecord_Volume < 5000  ) {
					params.height = MINVolume * 6;
				} else if( mRecord_Volume > 5000.0 && mRecord_Volume < 7000  ) {
					params.height = MINVolume * 7;
				} else if( mRecord_Volume > 7000.0 && mRecord_Volume < 10000  ) {
					params.height = MINVolume * 8;
				} else if( mRecord_Volume > 10000.0 && mRecord_Volume < 14000  ) {
					params.height = MINVolume * 9;
				} else if( mRecord_Volume > 14000.0 && mRecord_Volume < 17000  ) {
					params.height = MINVolume * 10;
				} else if( mRecord_Volume > 17000.0 && mRecord_Volume < 20000  ) {
					params.height = MINVolume * 11;
				} else if( mRecord_Volume > 20000.0 && mRecord_Volume < 24000  ) {
					params.height = MINVolume * 12;
				} else if( mRecord_Volume > 24000.0 && mRecord_Volume < 28000  ) {
					params.height = MINVolume * 13;
				} else if(mRecord_Volume > 28000.0) {
					params.height = MAXVolume;
				}
				mRecordVolume.setLayoutParams(params);
				break;

			default:
				break;
			}
		}
	};
	
	// Builds the form for either the reply task 1085, keyed by parentId, or the comment task 1018,
	// keyed by bookId, and sends it through doTaskAsync. The result arrives in onTaskComplete.
	private void doCommentPostTask(){
		StringBuffer filesBuf = new StringBuffer("");
		HashMap<String,String> urlParams;
		String taskUrl;
		int taskID;
		if(type.equals("huifu")){
			urlParams = new HashMap<String, String>();
			urlParams.put("parentId",review_id );
			taskUrl = "http://www.shuyou.example:6001/bookReview/bookReivewReply";
			taskID = 1085;
		}else{
			urlParams = new HashMap<String, String>();
			urlParams.put("bookId", bookId );
			taskUrl = "http://www.shuyou.example:6001/bookReview/bookReviewCreate";
			taskID = 1018;
		}
		// Defaults that are overwritten below when content exists, so both keys are always
		// present.
		urlParams.put("textContent", "");
		urlParams.put("voiceLength", "0");
		// If location is checked but its text is blank, no location key is sent; if unchecked, an
		// empty one is.
		if(d_checked){
			String location = locat.getText().toString().trim();
			if(!location.equals("")){
				urlParams.put("location", location);
			}
		}else{
			urlParams.put("location", "");
		}
		if(p_checked){
			urlParams.put("isPrivate", "1");
		}else{
			urlParams.put("isPrivate", "0");
		}
		
		// In reply mode the text is HTML-escaped and prefixed with a gray addressee line;
		// String.valueOf turns a null nickname into "null". An empty reply leaves textContent
		// empty and stores "no content" for the follow-up message.
		String com1 = comment.getText().toString().trim();
		if(type.equals("huifu")){
			String htmlString = "<font color=#b3b3b3>回复 "+TextUtils.htmlEncode(String.valueOf(nickname))+":\n</font><br>"+TextUtils.htmlEncode(com1);   
			if(com1.length()>0){
				urlParams.put("textContent", htmlString);
				replyContent = com1;
			}else{
				replyContent = "no content";
			}
		}else{
			if(com1.length()>0){
				urlParams.put("textContent", com1);
			}
		}
		
		// Image paths are joined with ";" in slot order. Deletes shift images forward, so
		// image1.jpg exists whenever another slot file does and the list never starts with a
		// separator. Two images give "…/image1.jpg;…/image2.jpg".
		File imagefile1 = new File(C.dir.images+"/image1.jpg");
		if(imagefile1.exists()){
			filesBuf.append(C.dir.images+"/image1.jpg");
		}
		File imagefile2 = new File(C.dir.images+"/image2.jpg");
		if(imagefile2.exists()){
			filesBuf.append(";");
			filesBuf.append(C.dir.images+"/image2.jpg");
		}
		File imagefile3 = new File(C.dir.images+"/image3.jpg");
		if(imagefile3.exists()){
			filesBuf.append(";");
			filesBuf.append(C.dir.images+"/image3.jpg");
		}
		// The image key is added only when at least one slot file was found.
		if(!filesBuf.toString().equals("")){
			urlParams.put("file[]-image/pjpeg", filesBuf.toString());
		}
		
		// An existing record.amr is attached. voiceLength comes from the displayed time text,
		// which keeps its ″ mark, e.g. "12″".
		File voicefile = new File(PATH+"record.amr");
		if(voicefile.exists()){
			urlParams.put("file[]-audio/amr",PATH+"record.amr" );
			urlParams.put("voiceLength",mDisplayVoiceTime.getText().toString().trim());
		}
		
		try {
			doTaskAsync(
					taskID,taskUrl,
					urlParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// Routes results by task id. A successful comment hides loading, clears draft files and
	// closes. A successful reply keeps loading visible and chains task 1089, which closes the
	// screen whatever its code. Other codes hide loading so the user can try again, and "10001"
	// also shows a failure toast.
	@Override
	public void onTaskComplete(int taskId, BaseMessage message) {
		super.onTaskComplete(taskId, message);
		
		String resultCode;
		switch (taskId) {
		case 1018:
			resultCode = message.getCode().trim();
			if (resultCode.equals( "10000" )) {
				try {
					loading.setVisibility(View.GONE);
					deleteFile();
					finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				loading.setVisibility(View.GONE);
			}
			if (resultCode.equals( "10001" )) {
				toast("提交失败！");
			}
			break;
		
		case 1085:
			resultCode = message.getCode().trim();
			if (resultCode.equals( "10000" )) {
				doTaskAddReplyMessage(replyContent);
				toast("回复成功！");
			} else {
				loading.setVisibility(View.GONE);
			}
			if (resultCode.equals( "10001" )) {
				toast("回复失败！");
			}
			break;
		
		case 1089:
			// 无论结果如何都结束界面
			resultCode = message.getCode().trim();
			loading.setVisibility(View.GONE);
			deleteFile();
			finish();
			break;
		default:
			break;
		}
	}
	
	// Sends the follow-up message for a successful reply, addressed to reply_reader_id with the
	// review and book ids; its result comes back as task 1089.
	private void doTaskAddReplyMessage(String content) 
	{
		HashMap<String, String> urlParams = new HashMap<String, String>();
		
		urlParams.put("receiverId", reply_reader_id );
		urlParams.put("type", "2");
		urlParams.put("reviewId", review_id);
		urlParams.put("keyId", bookId );
		urlParams.put("text_content", content);
		
		
		try {
			doTaskAsync(1089
					,"http://www.shuyou.example:6001/message/addMessage", urlParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Removes every draft file this screen can create so a later post does not upload leftovers;
	// missing files are skipped.
	private void deleteFile(){
		File imagefile1 = new File(C.dir.images+"/image1.jpg");
		File imagefile2 = new File(C.dir.images+"/image2.jpg");
		File imagefile3 = new File(C.dir.images+"/image3.jpg");
		if(imagefile1.exists()){
			imagefile1.delete();
		}
		if(imagefile2.exists()){
			imagefile2.delete();
		}
		if(imagefile3.exists()){
			imagefile3.delete();
		}
		File voicefile = new File(PATH+"record.amr");
		if(voicefile.exists()){
			voicefile.delete();
		}
	}
	
	
	// Back closes speak_layout first, then the record layout. Only when neither is showing does it
	// discard drafts and finish; the key is always consumed.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(speak_layout.getVisibility() == View.VISIBLE){
				speak_layout.setVisibility(View.GONE);
			}else if(mRecordLayout.getVisibility() == View.VISIBLE){
				mRecordLayout.setVisibility(View.GONE);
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
	
	// A network failure only hides loading; text and files stay, so the post can be sent again.
	@Override
	public void onNetworkError(int taskId) {
		super.onNetworkError(taskId);
		loading.setVisibility(View.GONE);
	}
	
	
	// Header actions: icon or title discards drafts and leaves, the button submits.
	private class MyClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.img_head_bar_icon:
			case R.id.tv_head_bar_title:
				deleteFile();
				finish();
				break;
				
			case R.id.head_button:
				// Submitting needs some content: text, a visible image_1 (slots fill from the
				// first, so this covers any picture) or a kept voice clip.
				if( comment.getText().toString().trim().length() > 0 
						|| image_1.getVisibility() != View.GONE
						|| mDisplayVoiceLayout.getVisibility() != View.GONE) {
					loading.setVisibility(View.VISIBLE);
					doCommentPostTask();
				} else {
					toast("您还没有评论哦~");
				}
				break;
			}
		}
	}
	
	// Tapping a preview opens its slot file full screen.
	private class BigClickListener implements View.OnClickListener{     //大图展示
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
			}
		}
	}
	
	// A long press asks before deleting. Each branch deletes the pressed slot, shifts later slots
	// forward through changeImage and hides the last filled view, so filled slots stay contiguous.
	private class LongClickListener implements View.OnLongClickListener{    //删除
		@Override
		public boolean onLongClick(View v) {
			switch (v.getId()) {
				case R.id.image_1:
					new AlertDialog.Builder(UiBookComment.this).setTitle("删除？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					    	@Override
							public void onClick(DialogInterface dialog, int which) {
					    		dialog.dismiss();
							}
					}).setPositiveButton("删除", new DialogInterface.OnClickListener() {
					    	@Override
							public void onClick(DialogInterface dialog, int which) {
								// The order of these tests matters: after the two-image branch the
								// tags read 1,0,0, which would match the one-image test if it came
								// later. With three images, image2 moves to slot 1 and image3 to
								// slot 2; refilling slot 2 through setImageToView shows the add
								// button again.
								if((Integer)image_1.getTag() == 1 && (Integer)image_2.getTag() == 0 && (Integer)image_3.getTag() == 0) {
									deleteImage(image_1,"/image1.jpg");
									image_1.setVisibility(View.GONE);
									dialog.dismiss();
								}
								if((Integer)image_1.getTag() == 1 && (Integer)image_2.getTag() == 1 && (Integer)image_3.getTag() == 0) {
									deleteImage(image_1,"/image1.jpg");
									changeImage(image_2,"/image2.jpg");
									image_2.setVisibility(View.GONE);
									dialog.dismiss();
								}
								if((Integer)image_1.getTag() == 1 && (Integer)image_2.getTag() == 1 && (Integer)image_3.getTag() == 1) {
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
					new AlertDialog.Builder(UiBookComment.this).setTitle("删除？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					    	@Override
							public void onClick(DialogInterface dialog, int which) {
					    		dialog.dismiss();
							}
					}).setPositiveButton("删除", new DialogInterface.OnClickListener() {
					    	@Override
							public void onClick(DialogInterface dialog, int which) {
								// Same shift for slot 2: with three images, image3 moves into slot
								// 2 and image_3 is hidden.
								if((Integer)image_2.getTag() == 1 && (Integer)image_3.getTag() == 0) {
									deleteImage(image_2,"/image2.jpg");
									image_2.setVisibility(View.GONE);
									dialog.dismiss();
								}
								if((Integer)image_2.getTag() == 1 && (Integer)image_3.getTag() == 1) {
									deleteImage(image_2,"/image2.jpg");
									changeImage(image_3,"/image3.jpg");
									image_3.setVisibility(View.GONE);
									dialog.dismiss();
								}
								
							}
					   }).show();
					break;
					
				case R.id.image_3:
					new AlertDialog.Builder(UiBookComment.this).setTitle("删除？")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					    	@Override
							public void onClick(DialogInterface dialog, int which) {
					    		dialog.dismiss();
							}
					}).setPositiveButton("删除", new DialogInterface.OnClickListener() {
					    	@Override
							public void onClick(DialogInterface dialog, int which) {
								// Nothing follows slot 3, so it is simply removed, and the add
								// button returns because a slot is free again.
								if((Integer)image_3.getTag() == 1) {
									deleteImage(image_3,"/image3.jpg");
									image_3.setVisibility(View.GONE);
									image_button.setVisibility(View.VISIBLE);
									dialog.dismiss();
								}
							}
					   }).show();
					break;
					
			}
			return false;
		}
	}
	
	// Offers gallery (request 1) or camera (request 2); the camera writes image.jpg in the images
	// directory, which onActivityResult reads back.
	private class ImageClickListener implements View.OnClickListener{    //插入图片
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(UiBookComment.this).setTitle("上传图片")
			.setNegativeButton("相册", new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // 激活系统图库，选择一张图片
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(intent, 1);
                }
            }).setPositiveButton("拍照", new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // 激活相机
                    Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(C.dir.images, "image.jpg")));
                    startActivityForResult(intent, 2);
                }
            }).show();
		}
	}
	
	// Shows the hold-to-record panel.
	private class VoiceClickListener implements View.OnClickListener{		//语音弹出发送框
		@Override
		public void onClick(View v) {
			speak_layout.setVisibility(View.VISIBLE);
		}
	}
	
	// Hold to record. ACTION_DOWN starts RecordUtil on record.amr and a worker thread that every
	// 200 ms adds 0.2 s, samples amplitude and posts message 1, or posts message 0 once MAX_TIME
	// is reached. ACTION_UP stops recording and keeps the clip only if more than MIN_TIME has
	// passed.
	private class RecordTouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mRecordLayout.setVisibility(View.VISIBLE);
				// Only a press made outside an active recording starts the recorder; during a
				// recording a press just shows the layout.
				if(mRecord_State != RECORD_ING) {
					startRecordLightAnimation();
					mRecord_State = RECORD_ING;
					mRecordPath = PATH + "record.amr";
					
					mRecordUtil = new RecordUtil(mRecordPath);
					try {
						mRecordUtil.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The worker resets the clock itself, so each recording counts from
							// zero.
							mRecord_Time = 0;
							while(mRecord_State == RECORD_ING) {
								if(mRecord_Time >= MAX_TIME) {
									mRecordHandler.sendEmptyMessage(0);
								} else {
									try {
										Thread.sleep(200);
										mRecord_Time += 0.2;
										// The state is checked again after the sleep, so no volume
										// update is posted after release.
										if(mRecord_State == RECORD_ING) {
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
				if(mRecord_State == RECORD_ING) {
					stopRecordLightAnimation();
					mRecord_State = RECORD_ED;
					try {
						mRecordUtil.stop();
						mRecord_Volume = 0;
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Strictly greater: a release at 2.4 s keeps a clip shown as 2″, while one at
					// 1.8 s is rejected.
					if(mRecord_Time > MIN_TIME) {
						mRecordLayout.setVisibility(View.GONE);
						speak_layout.setVisibility(View.GONE);
						voice.setVisibility(View.GONE);
						mDisplayVoiceLayout.setVisibility(View.VISIBLE);
						
						mDisplayVoicePlay.setImageResource(R.drawable.player_btn_play);
						mDisplayVoiceProgressBar.setMax((int) mRecord_Time);
						mDisplayVoiceProgressBar.setProgress(0);
						mDisplayVoiceTime.setText((int) mRecord_Time + "″");
					} else {
						// A rejected clip resets state, timer, progress and volume bar, so the
						// next press starts fresh.
						Toast.makeText(UiBookComment.this, "录音时间过短", Toast.LENGTH_SHORT).show();
						mRecord_State = RECORD_NO;
						mRecord_Time = 0;
						mRecordTime.setText("0″");
						mRecordProgressBar.setProgress(0);
						ViewGroup.LayoutParams params = mRecordVolume.getLayoutParams();
						params.height = 0;
						mRecordVolume.setLayoutParams(params);
					}
				}
				break;
			default:
				break;
			}
			return false;
		}
	}
	
	// Toggles playback of mRecordPath. Starting releases any previous MediaPlayer, creates a new
	// one and starts a thread that copies the position in seconds to the progress bar while
	// playing. Completion or a second tap resets the icon and progress.
	private class StartClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(!mPlayState) {
				if(mMediaPlayer != null) {
					mMediaPlayer.release();
				}
				mMediaPlayer = new MediaPlayer();
				try {
					mMediaPlayer.setDataSource(mRecordPath);
					mMediaPlayer.prepare();  
					mMediaPlayer.start();  
					new Thread( new Runnable() {
						@Override
						public void run() {
							mDisplayVoiceProgressBar.setMax((int) mRecord_Time);
							mPlayCurrentPosition = 0;
							while ( mMediaPlayer.isPlaying() == true) {
								mPlayCurrentPosition = mMediaPlayer.getCurrentPosition() / 1000;
								mDisplayVoiceProgressBar.setProgress(mPlayCurrentPosition);
							}
						}
					}).start(); 
					
					mPlayState = true;
					mDisplayVoicePlay.setImageResource(R.drawable.player_btn_stop);
					// Completion stops the player and returns the button to its play state.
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
			} else if(mMediaPlayer != null) {
				if(mMediaPlayer.isPlaying()) {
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
	
	// Flips the privacy flag and its check icon.
	private class PrivateCheckClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(!p_checked){
				private_check.setImageDrawable(getResources().getDrawable(R.drawable.checked));
				p_checked=true;
			}else{
				private_check.setImageDrawable(getResources().getDrawable(R.drawable.check_no));
				p_checked=false;
			}
		}
	}
	
	// Checking shows locat, filled with the reader's address from BaseAuth, in place of hint.
	// Unchecking hides it, and doCommentPostTask then sends an empty location.
	private class AddressCheckClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(!d_checked){
				dingwei.setImageDrawable(getResources().getDrawable(R.drawable.default_dingwei));
				dingwei_check.setImageDrawable(getResources().getDrawable(R.drawable.checked));
				locat.setVisibility(View.VISIBLE);
				hint.setVisibility(View.GONE);
				locat.setText(BaseAuth.getReader().getAddress());
				d_checked=true;
			}else{
				dingwei.setImageDrawable(getResources().getDrawable(R.drawable.dingwei));
				dingwei_check.setImageDrawable(getResources().getDrawable(R.drawable.check_no));
				locat.setVisibility(View.GONE);
				hint.setVisibility(View.VISIBLE);
				d_checked=false;
			}
		}
	}
	
	// Deletes the clip and brings back the voice button; if no record.amr exists, nothing changes
	// and the display stays visible.
	private class DeleteClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			File voicefile = new File(PATH+"record.amr");
			if(voicefile.exists()){
				voicefile.delete();
				voice.setVisibility(View.VISIBLE);
				mDisplayVoiceLayout.setVisibility(View.GONE);
			}
		}
	}

}
