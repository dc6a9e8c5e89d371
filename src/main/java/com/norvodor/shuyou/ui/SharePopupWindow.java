/*
 * Shows a full-width popup of five share targets and sends the book's title, summary, cover image
 * URL and web link to QQ, Qzone, WeChat chat, WeChat moments or Weibo. A click builds the request
 * for the chosen target and dismisses the popup at once. QQ and Qzone shares call the SDK on a new
 * thread and, on completion, ask the hosting BaseUi to run task 1088 with the reader id. WeChat
 * and Weibo first download the cover on a worker thread, then pass the bitmap through mHandler,
 * which stores it in the shared bitmap field before building and sending the request.
 */
package com.norvodor.shuyou.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.norvodor.shuyou.R;
import com.norvodor.shuyou.base.BaseUi;
import com.norvodor.shuyou.model.ReaderInfo;
import com.norvodor.shuyou.util.DensityUtil;
import com.norvodor.shuyou.util.IOUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.exception.WeiboShareException;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;
import java.util.HashMap;

public class SharePopupWindow extends PopupWindow
{
	  private Context mContext; 
	  // 界面控件  
	  private View mMenuView;
	  private LinearLayout qq_lay,qzone_lay,friend_lay,weixin_lay,sina_lay;
	  /**
	   * The share payload is fixed at construction; getTextObj calls summary.length(), so the
	   * Weibo path needs a non-null summary.
	   */
	  private String title,imageurl,summary,weburl;
	  Tencent tencent;
	  QQShare mQQShare;
	  private IWeiboShareAPI mWeiboShareAPI = null;
	  /**
	   * Read once when the popup is built, so the reader id reported after a QQ or Qzone share is
	   * the one current at construction.
	   */
	  String readerId = ReaderInfo.getInstance().getReader_id();
	  private int shareType;
	  private IWXAPI wxApi;
    /**
     * The context must be an Activity, because it is cast to one for the display width and for the
     * QQ calls. It must also be a BaseUi for share completions to report back. The SDK handles are
     * used as given and are not created here.
     */
    @SuppressWarnings("deprecation")
	public SharePopupWindow(Context context,String name,String bookcover,String brief,String url,Tencent ten,QQShare share, IWeiboShareAPI mWeiboShare,IWXAPI wxapi) {
        mContext = context;
        title = name;
        imageurl = bookcover;
        summary = brief;
        weburl=url;
        tencent = ten;
        mQQShare =share;
        mWeiboShareAPI = mWeiboShare;
        wxApi = wxapi;
         // 利用layoutInflater获得View  
         LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.share_pop, null);
        // 获取控件  
        qq_lay = (LinearLayout) mMenuView.findViewById(R.id.qq_lay);
        qzone_lay = (LinearLayout) mMenuView.findViewById(R.id.qzone_lay);
        friend_lay = (LinearLayout) mMenuView.findViewById(R.id.weixinfriend_lay);
        weixin_lay = (LinearLayout) mMenuView.findViewById(R.id.weixin_lay);
        sina_lay = (LinearLayout) mMenuView.findViewById(R.id.sina_lay);
         // 设置按钮监听  
        qq_lay.setOnClickListener(itemsOnClick);
        qzone_lay.setOnClickListener(itemsOnClick);
        friend_lay.setOnClickListener(itemsOnClick);
        weixin_lay.setOnClickListener(itemsOnClick);
        sina_lay.setOnClickListener(itemsOnClick);
        
        // 取得窗口属性  
        WindowManager wm = ((Activity) mContext).getWindowManager();
        // Width is the full default display width; the height is 230 dp passed through
        // DensityUtil.dip2px.
        int width = wm.getDefaultDisplay().getWidth();
        // 设置SelectPicPopupWindow的View  
        this.setContentView(mMenuView);
        // 设置SelectPicPopupWindow弹出窗体的宽  
        this.setWidth(width);
        // 设置SelectPicPopupWindow弹出窗体的高  
        this.setHeight(DensityUtil.dip2px(context, 230));
        // 实例化一个ColorDrawable颜色为白色  
        ColorDrawable dw = new ColorDrawable(Color.WHITE);
        //设置弹窗背景色
        this.setBackgroundDrawable(dw);
        
        // 设置SelectPicPopupWindow弹出窗体可点击  
        this.setFocusable(true);
        // 设置SelectPicPopupWindow弹出窗体动画效果  
        this.setAnimationStyle(R.style.PopupAnimation);
        update();
    }
     // 为弹出窗口实现监听类      
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {  
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.qq_lay://分享到QQ
				// QQ gets the cover as a single URL string, while the Qzone branch below puts a
				// list under the same key.
				shareType = QQShare.SHARE_TO_QQ_TYPE_DEFAULT;//1
				Bundle qqparams = new Bundle();
				qqparams.putString(QQShare.SHARE_TO_QQ_TITLE, title);// 标题
				qqparams.putString(QQShare.SHARE_TO_QQ_TARGET_URL,weburl);
				qqparams.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);
				qqparams.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageurl);
				qqparams.putString(QQShare.SHARE_TO_QQ_APP_NAME, "书友");
				qqparams.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, shareType);
				qqparams.putInt(QQShare.SHARE_TO_QQ_EXT_INT, 0);
				doShareToQQ(qqparams);
				break;
			case R.id.qzone_lay://分享到QQ空间
				shareType = QQShare.SHARE_TO_QQ_TYPE_DEFAULT;//1
				final Bundle params = new Bundle();
				params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, shareType);
				params.putString(QQShare.SHARE_TO_QQ_TITLE, title);// 标题
				params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);
				params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, weburl);// 内容地址
				ArrayList<String> imageUrls = new ArrayList<String>();
				imageUrls.add(imageurl);
				// Qzone takes the cover as a one-element list of URLs.
				params.putStringArrayList(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrls);
				doShareToQzone(params);
				break;
			case R.id.weixinfriend_lay://分享到朋友圈
				// The WeChat app is registered before the request, which is sent later from
				// mHandler once the cover has downloaded.
				wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
				new Thread(){
					public void run() {
						// With a null imageurl no message is posted and nothing is shared; what 1
						// makes mHandler send to the moments scene.
						if(imageurl!=null){
							Bitmap bitmap = IOUtil.getBitmapRemote(mContext,imageurl);
							Message msg = new Message();
							msg.obj = bitmap;
							msg.what = 1 ;
							mHandler.sendMessage(msg);
						}
					};
				}.start();
				
				
				break;
			case R.id.weixin_lay://分享到微信
				wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
				new Thread(){
					public void run() {
						if(imageurl!=null){
							Bitmap bitmap = IOUtil.getBitmapRemote(mContext,imageurl);
							Message msg = new Message();
							msg.obj = bitmap;
							// what 0 makes mHandler send to a WeChat chat session.
							msg.what = 0 ;
							mHandler.sendMessage(msg);
						}
					};
				}.start();
				
				break;
			case R.id.sina_lay://分享到微博
				// what 2 makes mHandler check the Weibo environment and send text plus image.
				mWeiboShareAPI.registerApp();
				new Thread(){
					public void run() {
						if(imageurl!=null){
							Bitmap bitmap = IOUtil.getBitmapRemote(mContext,imageurl);
							Message msg = new Message();
							msg.obj = bitmap;
							msg.what = 2 ;
							mHandler.sendMessage(msg);
						}
					};
				}.start();
				
				break;
			default:
				break;
			}
			// Runs for every click, before any background thread finishes; the threads and
			// mHandler keep their own references and carry on after the popup closes.
			dismiss();
		}       
    };
    
    /**
     * Created on the thread that builds the popup, so handleMessage runs there, normally the UI
     * thread. Each branch stores the downloaded cover in bitmap first, because wechatShare and the
     * Weibo builders read that field rather than the message.
     */
    Handler mHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
        	//微博分享
        	if(msg.what==2){
        		bitmap = (Bitmap) msg.obj;
        		try {
					// checkEnvironment(true) may throw WeiboShareException, whose message is shown
					// as a long toast; a false result sends nothing.
					if(mWeiboShareAPI.checkEnvironment(true)){
						sendMessage(true, true);
					}
				} catch (WeiboShareException e) {
					e.printStackTrace();
					Toast.makeText(mContext, e.getMessage(), Toast.LENGTH_LONG).show();
				}
        	}
        	//微信好友分享
        	if(msg.what==0){
        		bitmap = (Bitmap) msg.obj;
        		wechatShare(0);
        	}
        	//微信朋友圈
        	if(msg.what==1){
        		bitmap = (Bitmap) msg.obj;
        		wechatShare(1);
        	}
        	
        };
   
        /**
         * 发送消息
         *
         * @param hasText 是否分享文本
         * @param hasImage 是否分享图片
         */
        private void sendMessage(boolean hasText, boolean hasImage) {
            if (mWeiboShareAPI.isWeiboAppSupportAPI()) {
                int supportApi = mWeiboShareAPI.getWeiboAppSupportAPI();
                // Clients reporting a support level of 10351 or more get the combined
                // text-and-image message; lower levels get the single-object message.
                if (supportApi >= 10351) {
                    sendMultiMessage(hasText, hasImage);
                } else {
                    sendSingleMessage(hasText, hasImage);
                }
            } else {
                Toast.makeText(mContext, "微博客户端不支持 SDK 分享或微博客户端未安装或微博客户端是非官方版本。", Toast.LENGTH_SHORT).show();
            }
        }

    };

	/**
	 * Runs shareToQQ on a fresh thread. On completion it posts task 1088 with readerId through the
	 * host BaseUi, and any exception from that cast or call is only printed. Cancel and error are
	 * ignored.
	 */
	private void doShareToQQ(final Bundle params) {
		final Activity activity  = (Activity)mContext;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mQQShare.shareToQQ(activity, params, new IUiListener(){

					@Override
					public void onCancel() {
						
						
					}

					@Override
					public void onComplete(Object response) {
						 HashMap<String, String> Params = new HashMap<String, String>();
						 Params.put("readerId", readerId);
						try {
							// 调用ui接口,传url和param
							((BaseUi) mContext).doTaskAsync(
									1088,
									"http://api.bookshare.example:6001/reader/addReaderLevel",
									Params);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onError(UiError e) {

					}});
			}
		}).start();;
			
	}
	
	/**
	 * Same flow as doShareToQQ but through tencent.shareToQzone; cancel and error are only logged
	 * under the tag qmr.
	 */
	public void doShareToQzone(final Bundle params) {
		final Activity activity  = (Activity)mContext;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				tencent.shareToQzone(activity, params, new IUiListener() {
					
					@Override
					public void onCancel() {
						Log.i("qmr", "cancle");
					}
					
					@Override
					public void onError(UiError e) {
						Log.i("qmr", "error");
					}
					
					@Override
					public void onComplete(Object response) {
						 HashMap<String, String> Params = new HashMap<String, String>();
						 Params.put("readerId", readerId);
							try {
								// 调用ui接口,传url和param
								((BaseUi) mContext).doTaskAsync(
										1088,
										"http://api.bookshare.example:6001/reader/addReaderLevel",
										Params);

							} catch (Exception e) {
								e.printStackTrace();
							}
					}
				});
				
			}
		}).start();
	}
	/**
	 * 微信分享
	 * @param flag (0:分享到微信好友，1：分享到微信朋友圈)
	 */
	
	private void wechatShare(int flag)
	{
	    // Builds a webpage message whose thumbnail is the bitmap last stored by mHandler. Flag 0
	    // sends to a chat session and any other value to the timeline. The transaction string is
	    // the current time in milliseconds, so each request gets its own id.
	    WXWebpageObject webpage = new WXWebpageObject();
	    webpage.webpageUrl = weburl;
	    WXMediaMessage msg = new WXMediaMessage(webpage);
	    msg.title = title;
	    msg.description = summary;
	    
	    msg.setThumbImage(bitmap);
	    SendMessageToWX.Req req = new SendMessageToWX.Req();
	    req.transaction = String.valueOf(System.currentTimeMillis());
	    req.message = msg;
	    req.scene = flag==0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
	    wxApi.sendReq(req);
	}
	
	/**
	 * Cover bitmap shared between mHandler and the message builders; each download overwrites it,
	 * so when two shares run close together, each request uses whichever bitmap was stored last.
	 */
	private Bitmap bitmap; 
	
	 /**
     * 第三方应用发送请求消息到微博，唤起微博分享界面。
     */
    private void sendMultiMessage(boolean hasText, boolean hasImage) {

        // 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        if (hasText) {
            weiboMessage.textObject = getTextObj();
        }
        if (hasImage) {
            weiboMessage.imageObject = getImageObj();
        }
        
        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
        mWeiboShareAPI.sendRequest(request);
    }


    /**
     * 发送单一消息（微博分享消息结构体内只有 文本、图片、多媒体（音乐、视频）中的一种，不能组合）到微博，
     *
     * @param hasText 分享的内容是否有文本
     * @param hasImage 分享的内容是否有图片
     */
    private void sendSingleMessage(boolean hasText, boolean hasImage) {

        // 1. 初始化微博的分享消息
        WeiboMessage weiboMessage = new WeiboMessage();
        if (hasText) {
            weiboMessage.mediaObject = getTextObj();
        }
        // WeiboMessage holds only one media object, so with both flags set the image, assigned
        // last, is what gets sent.
        if (hasImage) {
            weiboMessage.mediaObject = getImageObj();
        }
       

        // 2. 初始化从第三方到微博的消息请求
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面
        mWeiboShareAPI.sendRequest(request);
    }
    /**
     * 创建文本消息对象。
     *
     * @return 文本消息对象。
     */
    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        // Example: title T and an 80-character summary give "#T#", the first 50 summary
        // characters, "..." and weburl. A summary of 50 characters or fewer is used whole and is
        // still followed by "...".
        if(summary.length()>50){
        	textObject.text = "#"+title+"#"+summary.substring(0, 50)+"..."+weburl;
        }else{
        	 textObject.text = "#"+title+"#"+summary+"..."+weburl;
        }
       
        return textObject;
    }

    /**
     * 创建图片消息对象。
     *
     * @return 图片消息对象。
     */
    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        // Wraps the shared bitmap as it stands when the Weibo message is built.
        imageObject.setImageObject(bitmap);
        return imageObject;
    }
}
